package com.elronor.packager.util;

import com.dalrolia.util.StringUtil;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.pse.CycloneKeyStore;
import com.elronor.util.GINetUtil;

import java.security.KeyStoreException;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;

import org.apache.log4j.Logger;

public class PackagerUtility {

	private static final Logger logger = Logger
			.getLogger(PackagerUtility.class.getName());

	/**
	 * Each row pairs an AlgorithmIdentifier with one MIME name, and an identifier may have several
	 * rows. Both lookups scan from the top and stop at the first match, so row order decides the
	 * name produced: sha1 yields "sha1", never "sha" or "sha-1". Rows with a null name make that
	 * identifier map to null. Repeated rows never change a result.
	 */
	private static final Object[][] digestAlgorithmMap = {
	// AlgorithmIdentifier, MIME string
		{ AlgorithmIdentifier.hmacSha1, null },
		{ AlgorithmIdentifier.md2, null },
		{ AlgorithmIdentifier.md4, null },
		{ AlgorithmIdentifier.md5, "md5", },
		{ AlgorithmIdentifier.md5, "md5", },
		{ AlgorithmIdentifier.md5, "rsa-md5" },
		{ AlgorithmIdentifier.sha1, "sha1" },
		{ AlgorithmIdentifier.sha1, "sha" },
		{ AlgorithmIdentifier.sha1, "sha1" },
		{ AlgorithmIdentifier.sha1, "sha-1" },
		{ AlgorithmIdentifier.sha1, "rsa-sha1" },
		{ AlgorithmIdentifier.sha256, "sha-256" },
		{ AlgorithmIdentifier.sha256, "sha256" },
		{ AlgorithmIdentifier.sha256, "sha-256" },
		{ AlgorithmIdentifier.sha384, "sha-384" },
		{ AlgorithmIdentifier.sha384, "sha384" },
		{ AlgorithmIdentifier.sha384, "sha-384" },
		{ AlgorithmIdentifier.sha512, "sha-512" },
		{ AlgorithmIdentifier.sha512, "sha512" },
		{ AlgorithmIdentifier.sha512, "sha-512" } };

	/**
	 * Column of the AlgorithmIdentifier in each digestAlgorithmMap row.
	 */
	private static final int ALGORITHM_IDENTIFIER_INDEX = 0;

	/**
	 * Column of the MIME name in each digestAlgorithmMap row; it may be null.
	 */
	private static final int ALGORITHM_MIME_INDEX = 1;

	/**
	 * Given a certificate, get its certificate id.
	 * 
	 * @param certificate
	 *            certificate
	 * 
	 * @return CertificateId
	 * 
	 * @throws CertStoreException
	 */
	public static CertificateId getCertificateId(Certificate certificate)
			throws CertStoreException {
		if (logger.isDebugEnabled()) {
			logger.debug("Getting id for certificate: " + certificate);
		}

		// A null certificate gives a null id without touching the certificate store. Otherwise the
		// certificate is added to the store to obtain its id.
		CertificateId id = (certificate == null)
				? null
				: Crossworks.getInstance().getCertificateStore()
						.addCertificate(certificate).getId();

		if (logger.isDebugEnabled()) {
			logger.debug("Returning certificate id " + id);
		}

		return id;
	}

	/**
	 * @param storeName
	 * @param userName
	 * @param password
	 * @return CycloneKeyStore
	 * @throws KeyStoreException
	 */
	public static CycloneKeyStore getCycloneKeyStore(String storeName,
			String userName, String password) throws KeyStoreException {

		if (logger.isDebugEnabled()) {
			logger.debug("CreatingKeyStore: " + storeName + ", " + userName);
		}

		// Store and user names must be non-empty, but an empty password is accepted; only null is
		// rejected.
		if (StringUtil.isNullOrEmpty(storeName)) {
			throw new KeyStoreException("No key store file name supplied");
		}
		if (StringUtil.isNullOrEmpty(userName)) {
			throw new KeyStoreException("No key store user name supplied");
		}
		if (password == null) {
			throw new KeyStoreException("No key store user password supplied");
		}

		return CycloneKeyStore.getInstance(storeName, userName,
				password.toCharArray());
	}

	/**
	 * Do a best effort at converting an arbitrary file location, an SMTP
	 * address, a URL, etc. into a URL.
	 * 
	 * @param address
	 *            the string address
	 * @return the URL
	 */
	public static String addressToURL(String address) {
		// Null, empty or blank input is returned as given, untrimmed.
		if (StringUtil.isNullEmptyOrBlank(address)) {
			return address;
		}

		address = address.trim();
		String lcAddress = address.toLowerCase();
		// The scheme test ignores case, but the trimmed input is returned in its own case.
		if (lcAddress.startsWith("http:") || lcAddress.startsWith("https:")
				|| lcAddress.startsWith("mailto:")
				|| lcAddress.startsWith("ftp:") || lcAddress.startsWith("file:")) {
			// already a URL
			return address;
		}

		// should be a mailbox
		if (address.indexOf('@') > 0) {
			// Only reached when '@' follows at least one character, so "joe@host" becomes
			// "mailto:joe@host". A leading '@' falls through to the file case.
			return "mailto:" + address;
		}

		// should be a file
		return "file:" + address;
	}

	/**
	 * Do a best effort at "unraveling" a URL with arbitrary protocol into a
	 * local address like a filename or SMTP address that is somewhat human
	 * readable.
	 * 
	 * @param url
	 *            the string url
	 * @return the address
	 */
	public static String urlToAddress(String url) {
		// Null, empty or blank input is returned as given, untrimmed.
		if (StringUtil.isNullEmptyOrBlank(url)) {
			return url;
		}

		url = url.trim();
		String lcUrl = url.toLowerCase();
		if (lcUrl.startsWith("http:") || lcUrl.startsWith("https:")) {
			// full URL
			return url;
		}
		else if (lcUrl.startsWith("mailto:")) {
			// mailbox
			return url.substring(7);
		}
		else if (lcUrl.startsWith("ftp:")) {
			// FTP URL, drops the "ftp:" prefix and the two characters after it
			return url.substring(6);
		}
		else if (lcUrl.startsWith("file:")) {
			// full filename, keep the leading /
			return url.substring(5);
		}
		else {
			// Unknown schemes and plain text come back trimmed but otherwise unchanged.
			return url;
		}
	}

	/**
	 * @return String
	 */
	public static String getHostName() {

		return GINetUtil.getInstance().getNetworkName();
	}

	/**
	 * Convert from an AlgorithmIdentifier to a String suitable for HTTP and
	 * S/MIME attributes.
	 * 
	 * @param algId
	 *            the AlgorithmIdentifier
	 * @return null if the algorithm cannot be mapped and should be resolved
	 *         elsewhere
	 */
	public static String digestAlgorithmIdentifierToMime(
			AlgorithmIdentifier algId) {
		// Returns the name from the first matching row. It returns null for a null id, an unlisted
		// id, or hmacSha1, md2 and md4, whose rows hold null.
		return findAlgorithmIdentifierReturnString(digestAlgorithmMap,
				algId, ALGORITHM_IDENTIFIER_INDEX, ALGORITHM_MIME_INDEX);
	}

	/**
	 * Convert from an String as it would appear in a HTTP or S/MIME attribute
	 * to a AlgorithmIdentifier. The comparison ignores case.
	 * 
	 * @param algorithm
	 *            the algorithm name
	 * @return null if the algorithm cannot be mapped and should be resolved
	 *         elsewhere
	 */
	public static AlgorithmIdentifier digestAlgorithmMimeToIdentifier(
			String algorithm) {
		// Case is ignored, so "SHA-1", "sha1" and "sha" all give sha1. Rows with a null name can
		// never match.
		return findStringReturnAlgorithmIdentifier(
				digestAlgorithmMap, algorithm, ALGORITHM_MIME_INDEX,
				ALGORITHM_IDENTIFIER_INDEX);
	}

	// Find an AlgorithmIdentifier in map and return its other object.
	private static String findAlgorithmIdentifierReturnString(Object[][] map,
			AlgorithmIdentifier findAlgorithmIdentifier, int findIndex,
			int returnIndex) {

		if (findAlgorithmIdentifier == null) {
			return null;
		}

		for (int i = 0; i < map.length; i++) {
			// The first row for the identifier wins; later rows for it are never reached here.
			if (findAlgorithmIdentifier.equals(map[i][findIndex])) {
				return (String) map[i][returnIndex];
			}
		}

		return null;
	}

	// Find a String in map and return its other object.
	private static AlgorithmIdentifier findStringReturnAlgorithmIdentifier(
			Object[][] map, String findString, int findIndex, int returnIndex) {

		if (findString == null) {
			return null;
		}

		for (int i = 0; i < map.length; i++) {
			// equalsIgnoreCase is false for a null cell, so null-named rows are skipped.
			if (findString.equalsIgnoreCase((String) map[i][findIndex])) {
				return (AlgorithmIdentifier) map[i][returnIndex];
			}
		}

		return null;
	}

}
