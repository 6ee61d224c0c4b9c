package com.dalrolia.collaboration.certexchange;

import java.util.EnumSet;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * Enumeration of Certificate Exchange Protocol Certificate Usages.
 * Certificates that are being exchanged using CXP can have multiple usages.
 */
public enum CertExchangeCertificateUsage {
	/**
	 * Certificate can be used for outbound TLS connections.
	 */
	TLS_CLIENT,
	/**
	 * Certificate can be used for inbound TLS connections.
	 */
	TLS_SERVER,
	/**
	 * Certificate can decrypt messages sent to me using my public key.
	 */
	KEY_ENCIPHERMENT,
	/**
	 * Certificate can be used to verify signatures that I created using my private key.
	 */
	DIGITAL_SIGNATURE;

	/** Local logger */
	private static final Logger logger = Logger.getLogger(CertExchangeCertificateUsage.class);
	
	/**
	 * Convert a string into a set of CertExchangeCertificateUsage items.
	 * Accepts a string that is a space-delimited sequence of values from the enumeration, which may also include redundant whitespace.
	 * @param certUsageString - String constructed out of the toString() of a CertExchangeCertificateUsage enum, delimited by whitespace
	 * @return a Set of CertExchangeCertificateUsage objects built from the supplied string
	 */
	public static Set<CertExchangeCertificateUsage> setFromString(String certUsageString) {
		// An EnumSet keeps declaration order and drops duplicates, so repeated tokens collapse to
		// a single entry.
		Set<CertExchangeCertificateUsage> certUsageSet = EnumSet.noneOf(CertExchangeCertificateUsage.class);
		// A null string gives an empty set, and so does a string holding only whitespace.
		if (certUsageString != null) {
			// The default delimiters are space, tab, newline, carriage return and form feed, so
			// any run of them separates tokens.
			StringTokenizer tok = new StringTokenizer(certUsageString);
			while (tok.hasMoreTokens()) {
				// valueOf is case-sensitive and throws IllegalArgumentException for an unknown
				// token such as "tls_client", so no set is returned.
				certUsageSet.add(CertExchangeCertificateUsage.valueOf(tok.nextToken()));
			}
			if (logger.isDebugEnabled()) {
				logger.debug("Built " + certUsageSet + " from \"" + certUsageString + '"');
			}
		}
		return certUsageSet;
	}
	
	/**
	 * Convert a set of CertExchangeCertificateUsage items into a string.
	 * Returns a space-delimited sequence of values from the enumeration.  All whitespace is kept to a minimum.
	 * @param certUsageSet - Set of CertExchangeCertificateUsage objects
	 * @return a String constructed out of the toString() of a CertExchangeCertificateUsage enum, delimited by whitespace
	 */
	public static String setToString(Set<CertExchangeCertificateUsage> certUsageSet) {
		StringBuilder sb = new StringBuilder();
		// A null set throws NullPointerException here, and the output follows the set's iteration
		// order.
		for (CertExchangeCertificateUsage usage : certUsageSet) {
			sb.append(usage.toString()).append(' ');
		}
		// trim drops the trailing space, and an empty set gives "". For example, {TLS_CLIENT,
		// KEY_ENCIPHERMENT} gives "TLS_CLIENT KEY_ENCIPHERMENT".
		String certUsageString = sb.toString().trim();
		if (logger.isDebugEnabled()) {
			logger.debug("Built \"" + certUsageString + "\" from " + certUsageSet);
		}
		return certUsageString;
	}
}
