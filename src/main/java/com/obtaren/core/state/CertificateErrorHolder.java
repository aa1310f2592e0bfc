/*
 * Records a certificate problem per IP address. It classifies SSL failures by the type of their
 * underlying cause. It also remembers which certificates were already recorded, so a certificate
 * seen for one IP is not added again for another. All public methods synchronize on the holder, so
 * the set and the map change together.
 */
package com.obtaren.core.state;

import com.obtaren.ssl.SSLCertificatesManager;

import java.io.Serializable;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * holds certificate problems per ip
 */
public class CertificateErrorHolder {
	
	public enum CERTIFICATE_PROBLEM{
		CERTIFICATE_EXPIRED,
		CERTIFICATE_NOT_TRUSTED,
		CERTIFICATE_INVALID,
		INVALID_PRIVATE_KEY
	}

	public static class CertificateError implements Serializable{
			
			private static final long serialVersionUID = -5245850489570814888L;
			private Certificate certificate;
			private String ip;
			private CERTIFICATE_PROBLEM error;
			
			CertificateError(String ip,Certificate certificate,CERTIFICATE_PROBLEM error){
				this.certificate = certificate;
				this.ip = ip;
				this.error = error;
			}
			
			public Certificate getCertificate() {
				return certificate;
			}
			

			public String getIp() {
				return ip;
			}
			
			
			public CERTIFICATE_PROBLEM getError() {
				return error;
			}

			@Override
			public String toString() {
				return ip + " " + error + " " + certificate;
			}
		}
	
	/**
	 * Certificates already recorded, used only to reject repeats; null certificates are never
	 * stored here.
	 */
	private HashSet<Certificate> certificates = new HashSet<Certificate>();
	/**
	 * One entry per IP; a later call for the same IP with an unrecorded certificate replaces the
	 * earlier entry.
	 */
	private HashMap<String, CertificateError> ipsToCertificates = new HashMap<String, CertificateError>();

	public synchronized void reset(){
		certificates.clear();
		ipsToCertificates.clear();
	}
	
	public synchronized void addCertificateError(String ip, SSLCertificatesManager.MsmsCertificateException ce){
		Throwable origException = ce.getCause();
		CERTIFICATE_PROBLEM certError = CERTIFICATE_PROBLEM.CERTIFICATE_NOT_TRUSTED; 
		// Classes are compared exactly, so subclasses of these exceptions stay
		// CERTIFICATE_NOT_TRUSTED; for example, a CertificateExpiredException cause maps to
		// CERTIFICATE_EXPIRED.
		if (origException.getClass() == CertificateEncodingException.class || origException.getClass() == CertificateParsingException.class){
			certError = CERTIFICATE_PROBLEM.CERTIFICATE_INVALID;
		}else if(origException.getClass() == CertificateExpiredException.class || origException.getClass() == CertificateNotYetValidException.class){
			certError =  CERTIFICATE_PROBLEM.CERTIFICATE_EXPIRED;
		}
		
		// Only the first certificate of the chain is recorded.
		addCertificate(ip, ce.getChain()[0], certError);
	}
	
	public synchronized void addCertificate(String ip,Certificate certificate,CERTIFICATE_PROBLEM error){
		// don't enter same certificate twice
		if (certificate == null || !certificates.contains(certificate)){
			ipsToCertificates.put(ip, new CertificateError(ip, certificate, error));
			if (certificate != null){
				certificates.add(certificate);
			}
		}
	}
	
	public synchronized List<CertificateError> getCertificates(){
		List<CertificateError> certificatesError= new LinkedList<CertificateError>();
		for (CertificateError certError: ipsToCertificates.values()){
			certificatesError.add(certError);
		}
		return certificatesError;
	}
	
	public synchronized boolean isEmpty(){
		return ipsToCertificates.isEmpty();
	}
}
