/*
 * Generates one self-signed certificate and its key pair. The settings start from field defaults,
 * and initialize or the setters can override them. register makes sure an extensions object exists
 * and adds a KeyUsage extension from the keyUsage mask if none is present and the mask is
 * positive. It then calls the inherited generateCertificate and returns a one-element collection.
 * All failures come out as CertificateAuthorityException.
 */
package com.elronor.crossworks.pki;

import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.CertificateAndPrivateKey;
import com.elronor.crossworks.asn1.ObjectID;
import com.elronor.crossworks.certmgmt.CertificateUsage;
import com.elronor.crossworks.certmgmt.PersonalCertificateParameters;
import com.elronor.crossworks.certmgmt.SelfIssuedCertificateParameters;
import com.elronor.crossworks.certmgmt.ValidityPeriod;
import com.elronor.crossworks.x509.extensions.KeyUsage;
import com.elronor.crossworks.x509.extensions.X509Extensions;

import java.util.ArrayList;
import java.util.Collection;

/**
 * <p>
 * Generate a single self-signed certificate.
 * </p>
 */
public class SingleSelfCertificateAuthority
    extends SelfCertificateAuthority
{
    // Defaults

    private int keyLength = 2048;
    private AlgorithmIdentifier signatureAlg =
        (AlgorithmIdentifier) AlgorithmIdentifier.sha256WithRSAEncryption.clone();
    /**
     * keyAlg is derived from signatureAlg only here and in initialize. setSignatureAlgorithm
     * changes signatureAlg alone.
     */
    private AlgorithmIdentifier keyAlg = getKeyAlgorithmFrom(signatureAlg);
    /**
     * Given as (value, field), the same order that setKeyLifetime builds, so this is value 2 in
     * field 1.
     */
    private ValidityPeriod keyLifetime = new ValidityPeriod(2, 1);
    /**
     * A KeyUsage bit mask. Zero or negative means register adds no KeyUsage extension.
     */
    private int keyUsage = 224;
    private X509Extensions extensions;


    public void initialize(PersonalCertificateParameters params)
        throws CertificateAuthorityException
    {
        // A null argument fails instanceof and reaches the else branch, where params.getClass()
        // throws NullPointerException.
        if (params instanceof SelfIssuedCertificateParameters)
        {
            SelfIssuedCertificateParameters p = (SelfIssuedCertificateParameters) params;
            keyLifetime = p.getValidityPeriod();
            keyLength = p.getKeyLength();
            CertificateUsage certUsage = p.getCertUsage();
            // A missing certificate usage becomes -1, which the keyUsage > 0 check in register
            // skips.
            keyUsage = (certUsage == null) ? -1 : certUsage.toKeyUsage().get();
            extensions = p.getExtensions();
            signatureAlg = AlgorithmIdentifier.getInstance(p.getSigAlg());
            keyAlg = AlgorithmIdentifier.getKeyAlgorithmFrom(signatureAlg);
            setUserName(p.getSubjectName());
        }
        else
        {
            throw new IllegalArgumentException(
                "Expected SelfIssuedCertificateParameters instead of " + params.getClass().getName());
        }
    }


    public Collection<CertificateAndPrivateKey> register()
        throws CertificateAuthorityException {
        try {
            if (extensions == null) {
                extensions = new X509Extensions();
            }
            // A KeyUsage extension that is already present wins over the keyUsage field. Calling
            // register again does not add a second one.
            if (extensions.getExtension(ObjectID.keyUsage) == null && keyUsage > 0) {
                extensions.addExtension(new KeyUsage(keyUsage));
            }
            // A subject with this common name gets a certificate without extensions
            if ("Certificate Without Extensions".equals(getUserName().getCommonName())) {
                // This runs after the KeyUsage step, so it also drops any extensions supplied
                // through initialize or setExtensions.
                extensions = null;
            }

            CertificateAndPrivateKey pair =
                generateCertificate(keyAlg, keyLength, keyLifetime, getUserName(), signatureAlg, extensions);
            Collection<CertificateAndPrivateKey> results = new ArrayList<CertificateAndPrivateKey>(1);
            results.add(pair);
            return results;
        } catch (Exception e) {
            throw (CertificateAuthorityException) new CertificateAuthorityException(
                "Unable to generate self-signed certificate").initCause(e);
        }
    }


    public void setExtensions(X509Extensions value)
    {
        extensions = value;
    }


    public void setKeyLength(int value)
    {
        keyLength = value;
    }


    /**
     * The parameters arrive as (field, value) but the constructor takes (value, field). For
     * example, setKeyLifetime(1, 2) gives the same period as the default.
     */
    public void setKeyLifetime(int field, int value)
    {
        keyLifetime = new ValidityPeriod(value, field);
    }


    /**
     * Only these five RSA signature algorithms are accepted. A null value throws
     * NullPointerException from the first equals call.
     */
    public void setSignatureAlgorithm(AlgorithmIdentifier value)
    {
        if (!value.equals(AlgorithmIdentifier.sha1WithRSAEncryption)
            && !value.equals(AlgorithmIdentifier.sha256WithRSAEncryption)
            && !value.equals(AlgorithmIdentifier.sha384WithRSAEncryption)
            && !value.equals(AlgorithmIdentifier.sha512WithRSAEncryption)
            && !value.equals(AlgorithmIdentifier.md5WithRSAEncryption))
        {
            throw new IllegalArgumentException("Invalid signature algorithm: " + value);
        }
        signatureAlg = value;
    }
}
