/*
 * Certificate factory service provider that turns streams into X.509 certificates, CRLs and
 * certificate paths using the library's own parsers. The parsing methods close their input stream
 * in a finally block. They rethrow parser IOException, CodingException and
 * CrossworksMessageException as the matching JCA exception. Certificate collections come back in
 * chain order when X509CertificatePath keeps every input certificate. Certificate paths default to
 * the PKCS7 encoding and also accept PkiPath.
 */
package com.elronor.crossworks.provider;

import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.message.CertificatesOnly;
import com.elronor.crossworks.message.CrossworksMessageException;
import com.elronor.crossworks.x509.PkiPath;
import com.elronor.crossworks.x509.X509CRL;
import com.elronor.crossworks.x509.X509Certificate;
import com.elronor.crossworks.x509.X509CertificatePath;
import com.elronor.util.io.IoUtil;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactorySpi;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class X509Factory extends CertificateFactorySpi {

	/** Identifier for PKCS7 path */
	private static String ENCODING_NAME_PKCS7 = "PKCS7";

	/** Identifier for PKI path */
	private static String ENCODING_NAME_PKIPATH = "PkiPath";

	public X509Factory() {
		super();
	}

	@Override
	public Certificate engineGenerateCertificate(InputStream inStream) throws CertificateException {
		try {
			// Exactly one certificate is parsed; the stream is closed afterwards even on success,
			// so further certificates cannot be read from the same stream.
			return new X509Certificate(inStream);
		} catch (IOException e) {
			throw new CertificateException(e.getMessage());
		} catch (CodingException e) {
			throw new CertificateException(e.getMessage());
		} finally {
			IoUtil.close(inStream);
		}
	}

	@Override
	public Collection<? extends Certificate> engineGenerateCertificates(InputStream is) throws CertificateException {
		try {
			CertificatesOnly certsOnly = new CertificatesOnly(is);
			X509Certificate[] certificates = certsOnly.getCertificates();
			// A message with no certificates gives an empty list rather than null, while a
			// non-empty result starts as a fixed-size view of the parsed array.
			Collection<X509Certificate> certs = (certificates == null) ? new ArrayList<X509Certificate>(0)
					: Arrays.asList(certificates);

			// Use the chained order only if every certificate made it into the path.
			if (certificates != null && certificates.length > 0) {
				X509CertificatePath path = new X509CertificatePath(certificates);

				List<X509Certificate> orderedCerts = path.getCertificates();
				// For example, if three certificates are parsed but the path keeps only two, the
				// size check fails and all three are returned in message order.
				if (orderedCerts.size() == certificates.length) {
					certs = orderedCerts;
				}
			}

			return certs;
		} catch (CodingException e) {
			throw (CertificateException) new CertificateException(
					"Unable to generate certificates from a stream").initCause(e);
		} catch (IOException e) {
			throw (CertificateException) new CertificateException(
					"Unable to generate certificates from a stream").initCause(e);
		} catch (CrossworksMessageException e) {
			throw (CertificateException) new CertificateException(
					"Unable to generate certificates from a stream").initCause(e);
		} finally {
			// Closing here also runs after a successful return, so the caller's stream is always
			// consumed and closed.
			IoUtil.close(is);
		}
	}

	@Override
	public CRL engineGenerateCRL(InputStream inStream) throws CRLException {
		try {
			return new X509CRL(inStream);
		} catch (IOException e) {
			throw (CRLException) new CRLException("Unable to create CRL from input stream").initCause(e);
		} catch (CodingException e) {
			throw (CRLException) new CRLException("Unable to create CRL from input stream").initCause(e);
		} finally {
			IoUtil.close(inStream);
		}
	}

	@Override
	public Collection<? extends CRL> engineGenerateCRLs(InputStream inStream) throws CRLException {
		throw new CRLException("engineGenerateCRLs not implemented");
	}

	@Override
	public CertPath engineGenerateCertPath(InputStream inStream) throws CertificateException {
		// Without an explicit encoding the stream is read as a PKCS7 certificates-only message.
		return engineGenerateCertPath(inStream, ENCODING_NAME_PKCS7);
	}

	@Override
	public CertPath engineGenerateCertPath(InputStream inStream, String encoding) throws CertificateException {
		try {
			// Encoding names match case-insensitively, so "pkcs7" and "PKIPATH" are accepted; a
			// null encoding raises NullPointerException here, which none of the catch blocks
			// handle.
			if (encoding.equalsIgnoreCase(ENCODING_NAME_PKCS7)) {
				CertificatesOnly certsOnly = new CertificatesOnly(inStream);

				// A message without certificates yields an empty path instead of failing.
				return certsOnly.getCertificates() == null ? new X509CertPathImpl() : new X509CertPathImpl(
						certsOnly.getCertificates());
			} else if (encoding.equalsIgnoreCase(ENCODING_NAME_PKIPATH)) {
				PkiPath pkiPath = new PkiPath(inStream);
				return new X509CertPathImpl(pkiPath.getCertificates());
			} else {
				// CertificateEncodingException is not one of the caught types, so it reaches the
				// caller unwrapped, though the finally block still closes the stream.
				throw new CertificateEncodingException("Unsupported certificate path encoding: " + encoding);
			}
		} catch (CodingException e) {
			throw (CertificateException) new CertificateException(
					"Unable to generate certificate path from a stream").initCause(e);
		} catch (IOException e) {
			throw (CertificateException) new CertificateException(
					"Unable to generate certificate path from a stream").initCause(e);
		} catch (CrossworksMessageException e) {
			throw (CertificateException) new CertificateException(
					"Unable to generate certificate path from a stream").initCause(e);
		} finally {
			IoUtil.close(inStream);
		}
	}

	@Override
	public CertPath engineGenerateCertPath(List<? extends Certificate> certificates) throws CertificateException {
		// The certificates are passed as given, with no stream to read or close.
		return new X509CertPathImpl(certificates);
	}
}
