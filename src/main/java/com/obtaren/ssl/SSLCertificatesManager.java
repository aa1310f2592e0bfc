/*
 * Builds a TLS socket factory once and reuses it; the factory's only trust decision is made by
 * SystemTrustManager. That manager wraps the first X509 trust manager of the JVM's default trust
 * store, adds its own checks on the system's chain, and turns every rejection into
 * MsmsCertificateException carrying that chain. Callers get the single instance from instance()
 * and the cached factory from getSSLSocketFactory; both are synchronized, so concurrent callers
 * build at most one of each.
 */
package com.obtaren.ssl;

import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.log4j.Logger;

/**
 * Gives the socket factory for the TLS sessions with the systems. A system's certificate is
 * checked against the trust store the JVM is given (javax.net.ssl.trustStore, else the JVM's own);
 * an untrusted, expired or unreadable one fails the handshake with MsmsCertificateException.
 */
public class SSLCertificatesManager {
    private static final Logger log = Logger.getLogger(SSLCertificatesManager.class);

    private static SSLCertificatesManager instance = null;

    /**
     * Stays null until a build succeeds, so a failed build is tried again on the next call.
     */
    private SSLSocketFactory socketFactory = null;

    /**
     * A system certificate that is not trusted: the chain it came with, and the reason as the
     * cause.
     */
    public static class MsmsCertificateException extends CertificateException {
        private static final long serialVersionUID = 3260416021707354873L;

        /**
         * The array is stored as passed, not copied, and is null when the system sent no chain.
         */
        private final X509Certificate[] chain;

        public MsmsCertificateException(X509Certificate[] chain, Throwable cause) {
            super("Certificate not accepted: " + cause.getMessage(), cause);
            this.chain = chain;
        }

        public X509Certificate[] getChain() {
            return chain;
        }
    }

    private SSLCertificatesManager() {
    }

    public static synchronized SSLCertificatesManager instance() {
        if (instance == null) {
            instance = new SSLCertificatesManager();
        }
        return instance;
    }

    public synchronized SSLSocketFactory getSSLSocketFactory() {
        if (socketFactory == null) {
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null key store makes the factory use the JVM's default trust store.
                tmf.init((KeyStore) null);
                X509TrustManager trusted = null;
                // The first X509 trust manager the factory returns makes the final trust decision
                // in check.
                for (TrustManager tm : tmf.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        trusted = (X509TrustManager) tm;
                        break;
                    }
                }
                SSLContext context = SSLContext.getInstance("TLS");
                // No key managers are given, so this side presents no certificate of its own;
                // SystemTrustManager is the only trust manager the context uses.
                context.init(null, new TrustManager[] { new SystemTrustManager(trusted) }, new SecureRandom());
                socketFactory = context.getSocketFactory();
            } catch (GeneralSecurityException e) {
                log.error("Failed to set up the SSL context.", e);
                // The error is logged and rethrown unchecked, so callers of getSSLSocketFactory
                // handle no checked exception.
                throw new IllegalStateException("Failed to set up the SSL context.", e);
            }
        }
        return socketFactory;
    }

    /**
     * Checks the system's chain: each certificate readable, the system's own one in its validity
     * period, and the chain trusted by the trust store.
     */
    private static class SystemTrustManager extends X509ExtendedTrustManager {
        private final X509TrustManager trusted;

        SystemTrustManager(X509TrustManager trusted) {
            this.trusted = trusted;
        }

        private void check(X509Certificate[] chain, String authType) throws CertificateException {
            try {
                // The empty-chain exception is caught below like the others, so it also arrives as
                // MsmsCertificateException.
                if (chain == null || chain.length == 0) {
                    throw new CertificateException("No certificate from the system.");
                }
                for (X509Certificate c : chain) {
                    // getEncoded throws a CertificateException subclass when a certificate cannot
                    // be encoded, which rejects the chain before any trust check.
                    c.getEncoded();
                }
                // Only the first certificate, the system's own, is checked for its dates; an
                // expired or not yet valid one throws a CertificateException subclass.
                chain[0].checkValidity();
                // The wrapped default trust manager does the path check against the trust store
                // last, so only a readable, in-date chain reaches it.
                trusted.checkServerTrusted(chain, authType);
            } catch (CertificateException e) {
                log.warn("System certificate not accepted: " + e);
                // Every rejection is logged as a warning and rethrown wrapped, with the chain
                // attached for the caller.
                throw new MsmsCertificateException(chain, e);
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            check(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
            // All three server variants run the same check.
            check(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            check(chain, authType);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // This manager serves only the client side of a connection, so every client chain is
            // refused.
            throw new CertificateException("No client certificates are accepted.");
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
            throw new CertificateException("No client certificates are accepted.");
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            throw new CertificateException("No client certificates are accepted.");
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // Reports the issuers of the wrapped default trust manager.
            return trusted.getAcceptedIssuers();
        }
    }
}
