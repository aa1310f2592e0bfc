package com.obtaren.core.common.util;

import java.io.Serializable;

import org.apache.log4j.Logger;

public class MachineCommunicationInfo {

	private static Logger log = Logger.getLogger(MachineCommunicationInfo.class);

	/**
	 * equals and hashCode both use the "ip:port" text, so instances with the same address and port
	 * are equal and hash alike.
	 */
	public static class CommInfo implements Serializable {
		public String ip;
		public int port;

		public CommInfo(String address, int port) {
			this.ip = address;
			this.port = port;
		}

		public String toString() {
			return ip + ":" + port;
		}
		
		public boolean equals(Object o) {
			return o instanceof CommInfo && toString().equals(o.toString());
		}
		
		public int hashCode() {
			return toString().hashCode();
		}
		
	}

	/**
	 * "host:80" gives "host" and "[::1]:80" gives "::1". An IPv6 address without brackets, such as
	 * "fe80::1", is returned unchanged because its last colon is not read as a port separator.
	 */
	public static String getMachineFromAddress(String fullAddress) {
		int lastColon = fullAddress.lastIndexOf(":");

		// there is no machine only a port. Return the given address
		if (lastColon <= 0) {
			return fullAddress;
		}

		// this is not a legal IPV6 address hence port exist
		if (fullAddress.indexOf(":") == lastColon || fullAddress.charAt(lastColon-1) == ']' ) {
			String removePort = fullAddress.replaceAll(":[^:]*$", "");
			return removePort.replace("[" , "").replace("]", ""); // makes sure that in case a URL is passed - it would
																  // be stripped of the square brakets []
		}

		return fullAddress;
	}
	
	/**
	 * Follows the same rules as getMachineFromAddress: "host:80" and "[::1]:80" give "80". No
	 * colon, a trailing colon or a bracketless IPv6 address gives "0". The port text is not
	 * checked to be a number.
	 */
	public static String getPortFromAddress(String fullAddress) {
		int lastColon = fullAddress.lastIndexOf(":");

		// there is no port in the address. Return "0"
		if (lastColon <= 0) {
			return "0";
		}

		try {
			// this is not a legal IPV6 address hence port exist
			if (fullAddress.indexOf(":") == lastColon || fullAddress.charAt(lastColon-1) == ']') {
				if (lastColon < fullAddress.length() -1) {
					return fullAddress.substring(lastColon+1); // should take the sub string to the right of the
																	  // colon
				} else {
					return "0";
				}
			}
		} catch (Exception e) {
			log.error("Failed to get port from address - " + fullAddress, e);
			return "0";
		}

		return "0";
	}

}
