package com.elronor.webservices.soap.security;

import com.dalrolia.util.StringUtil;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.ValidatedCertificate;

/**
 * This class represents the results of a signature verification against a
 * SOAP Message.
 */
public class VerifiedSignatureResults {
    /**
     * Certificate used to verify the SOAP Message
     * signature.
     */
    protected ValidatedCertificate validCert;

    /**
     * Digest Algorithm used by the signature verifier to validate the
     * SOAP message signature
     */
    protected com.elronor.crossworks.AlgorithmIdentifier
            digestAlgorithm;

    /**
     * Digest of SOAP Part of the message, calculated during signature
     * verification and returned for convenience.
     */
    protected String soapDigest;

    /**
     * Description of the signature verification results.
     */
    protected String results;

    /**
     * Construct a new VerifiedSignatureResults object.
     *
     * @param validCert A certificate that was used to verify the
     * signature.  This may be null.
     * @param results A description of the signature verification results.
     */
    public VerifiedSignatureResults(ValidatedCertificate validCert,
                                    String results) {
            // Stored as given; a null certificate is allowed and toString prints "No certificate"
            // for it.
            this.validCert = validCert;
            // A missing or blank description is treated as "not signed", so getResults never
            // returns null or an empty string.
            if (StringUtil.isNullEmptyOrBlank(results))
                results = "Message not signed";
            this.results = results;
            }

    /**
     * Return a ValidatedCertificate object that represents the certificate
     * used to verify the signature.  Note that this may be null.
     *
     * @return Validated certificate used during signature verification.
     */
    public ValidatedCertificate getValidatedCertificate() {
            return validCert;
            }

    /**
     * Return a string that describes the results of the signature
     * verification process.
     *
     * @return Results of the signature verification.
     */
    public String getResults() {
            return results;
            }

    /**
     * Sets the DigestAlgorithm identifier used by the signature validator to
     * validate the SOAP Message signature.
     *
     * @param alg Algorithm identifier used to digest the SOAP Part.
     */
    public void setDigestAlgorithm(AlgorithmIdentifier alg) {
            // No check is made; the digest algorithm stays null until this is called, and toString
            // then prints "null" for it.
            digestAlgorithm = alg;
            }

    /**
     * Gets the DigestAlgorithm identifier used by the signature validator to
     * validate the SOAP Message signature.
     *
     * @return Algorithm identifier used to digest the SOAP Part.
     */
    public AlgorithmIdentifier getDigestAlgorithm() {
            return digestAlgorithm;
            }

    /**
     * Sets the digest of the SOAP Part of the message, calculated during
     * signature verification.
     *
     * @param digest Digest of the SOAP part of the message.
     */
    public void setSOAPPartDigest(String digest) {
            // Not set by the constructor; stays null unless the verifier calls this.
            this.soapDigest = digest;
            }

    /**
     * Gets the digest of the SOAP Part of the message. This will only be
     * set if the digest was calculated during signature verification.
     *
     * @return Digest of the SOAP Part of the message used during signature
     * verification.
     */
    public String getSOAPPartDigest() {
            return soapDigest;
            }

    /**
     * Returns a text description of this object.
     *
     * @return Description of this VerifiedSignatureResults object.
     */
    @Override
    public String toString() {
            // Builds three newline-terminated lines: the certificate text, the digest algorithm
            // name, and the results. A null algorithm is printed as the word "null" by string
            // concatenation.
            return (new StringBuffer().append((validCert != null) ?
                            validCert.toString() : "No certificate")
                            .append("\n")
                .append("SignatureMethod Algorithm: " +
                    ((digestAlgorithm != null) ? digestAlgorithm.getName()
                        : null) + "\n")
                .append("Signature verification results: " + results + "\n")
                .toString());
            }
    }
