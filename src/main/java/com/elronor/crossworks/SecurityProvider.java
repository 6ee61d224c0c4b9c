/*
 * Builds a fixed catalogue of SecurityAlgorithm descriptors and hands them out, and turns a few of
 * them into live JCA engines. Each descriptor holds a transformation or type name and a provider
 * name. Some also hold a parameter algorithm, that algorithm's provider, a parameter spec class
 * name and a default parameter object. The constructor calls createDefaults once to fill every
 * descriptor field, and most public methods just return one of those fields. The keystore, cert
 * path, certificate factory and cert store methods each read a name and a provider from a
 * descriptor, log the class loaders at debug level, call the matching getInstance, and on failure
 * log before throwing. getCapabilities builds a CryptoCapabilities summary on first use and caches
 * it in the capabilities field.
 */
package com.elronor.crossworks;

import com.elronor.crossworks.certmgmt.JDBCCertificateStore;
import com.elronor.crossworks.jce.Cast5MACParameterSpec;
import com.elronor.crossworks.provider.PBMParameterSpec;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchProviderException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.CertStoreParameters;
import java.security.cert.CertificateFactory;

import org.apache.log4j.Logger;

/**
 * The descriptor fields and createDefaults are protected, so a subclass can replace the catalogue.
 * Because the constructor calls createDefaults, an override runs before the subclass's own field
 * initializers and cannot rely on them.
 */
public class SecurityProvider {
    // all of the algorithms the application needs.
    protected SecurityAlgorithm cipherAES_CBC;
    protected SecurityAlgorithm cipherCast5CBC;
    protected SecurityAlgorithm cipherDES_CBC;
    protected SecurityAlgorithm cipherDES_ECB;
    protected SecurityAlgorithm cipherDESedeCBC;
    protected SecurityAlgorithm cipherPBEWithHmacSHA1AndDESede;
    protected SecurityAlgorithm cipherPBEWithMD5AndDES_CBC;
    protected SecurityAlgorithm cipherPBEWithSHAAnd128BitRC2_CBC;
    protected SecurityAlgorithm cipherPBEWithSHAAndDESedeCBC;
    protected SecurityAlgorithm cipherPBEWithSHAAnd40BitRC2_CBC;
    protected SecurityAlgorithm cipherRawDSASign;
    protected SecurityAlgorithm cipherRawRSASign;
    protected SecurityAlgorithm cipherRC2_CBC;
    protected SecurityAlgorithm cipherRC4; // note the lack of a mode: RC4 has no mode
    protected SecurityAlgorithm cipherBlowfish;
    protected SecurityAlgorithm cipherRSADecrypt;
    protected SecurityAlgorithm cipherRSAEncrypt;
    protected SecurityAlgorithm cipherRSASign;
    protected SecurityAlgorithm cipherRSAVerify;
    /**
     * Password-based scheme whose cipher has no fixed provider; see createDefaults.
     */
    protected SecurityAlgorithm cipherPBES2;
    protected SecurityAlgorithm keyGeneratorPBKDF2;

    protected SecurityAlgorithm digestMD2;
    protected SecurityAlgorithm digestMD4;
    protected SecurityAlgorithm digestMD5;
    protected SecurityAlgorithm digestSHA1;
    protected SecurityAlgorithm digestSHA256;
    protected SecurityAlgorithm digestSHA384;
    protected SecurityAlgorithm digestSHA512;
    protected SecurityAlgorithm digestRIPEMD160;
    protected SecurityAlgorithm digestTIGER192;

    protected SecurityAlgorithm cast5Mac;
    protected SecurityAlgorithm hmacSHA1;
    protected SecurityAlgorithm hmacSHA256;
    protected SecurityAlgorithm hmacSHA384;
    protected SecurityAlgorithm hmacSHA512;
    protected SecurityAlgorithm hmacMD5;
    protected SecurityAlgorithm passwordBasedMac;

    protected SecurityAlgorithm keyExchangeDSA;
    protected SecurityAlgorithm keyExchangeRSA;

    protected SecurityAlgorithm signatureSHA1WithDSA;
    protected SecurityAlgorithm signatureMd2WithRSA;
    protected SecurityAlgorithm signatureMd4WithRSA;
    protected SecurityAlgorithm signatureMd5WithRSA;
    protected SecurityAlgorithm signatureSHA1WithRSA;
    protected SecurityAlgorithm signatureSHA256WithRSA;
    protected SecurityAlgorithm signatureSHA384WithRSA;
    protected SecurityAlgorithm signatureSHA512WithRSA;
    protected SecurityAlgorithm signatureRawRSA;
    protected SecurityAlgorithm signatureRawDSA;

    protected SecurityAlgorithm x509CertificateFactory;
    protected SecurityAlgorithm x509CertStore;
    protected SecurityAlgorithm x509CertPathBuilder;
    protected SecurityAlgorithm x509CertPathValidator;

    protected SecurityAlgorithm pkcs12Keystore;

    /**
     * Provider names written into descriptors; getInstance calls receive them as the provider
     * argument.
     */
    protected static final String providerCrossworksJCE = "CrossworksJCE";
    protected static final String providerCrossworks = "Crossworks";
    protected static final String providerIAIK = "IAIK";
    /**
     * A null provider name: getPkcs12Keystore compares a descriptor's provider against this with
     * == and then uses the provider-less getInstance, so the JCA picks whichever registered
     * provider supports the type.
     */
    protected static final String noProvider = null;
    
    /**
     * Null until the first getCapabilities call, which builds the value and stores it here.
     */
    private CryptoCapabilities capabilities;

    /**
     * Every engine lookup logs through this logger; the debug lines include class loaders, which
     * helps when a provider class is loaded by a different loader than the JCA classes.
     */
    private static final Logger logger = Logger.getLogger(SecurityProvider.class.getName());

    /**
     * createDefaults creates the default SecurityAlgorithm objects for all
     * algorithm requests.
     */
    protected void createDefaults() {
        // Every entry that passes defaultProvider follows this one local, so changing it moves all
        // of them at once; entries that name providerCrossworks or providerCrossworksJCE directly
        // are unaffected.
        String defaultProvider = providerIAIK;

        // The five-argument form pairs the cipher with a parameter algorithm name ("Iv"), that
        // algorithm's provider and the parameter spec class name; CBC needs an IV, so the spec is
        // IvParameterSpec.
        cipherAES_CBC = new SecurityAlgorithm("AES/CBC/PKCS5Padding", defaultProvider,
                "Iv", defaultProvider, "javax.crypto.spec.IvParameterSpec");

        // The cipher comes from CrossworksJCE but its parameters from Crossworks, so both
        // providers must be registered for this algorithm to work end to end.
        cipherCast5CBC = new SecurityAlgorithm("CAST5/CBC/PKCS5Padding", providerCrossworksJCE,
                "Cast5CBC", providerCrossworks, "com.elronor.crossworks.provider.Cast5CBCParameterSpec");

        cipherDES_CBC = new SecurityAlgorithm("DES/CBC/PKCS5Padding", defaultProvider,
                "Iv", defaultProvider, "javax.crypto.spec.IvParameterSpec");

        // ECB takes no IV, so only the two-argument form is used and no parameter algorithm is
        // recorded.
        cipherDES_ECB = new SecurityAlgorithm("DES/ECB/PKCS5Padding", defaultProvider);

        cipherDESedeCBC = new SecurityAlgorithm("DESede/CBC/PKCS5Padding", defaultProvider,
                "Iv", defaultProvider, "javax.crypto.spec.IvParameterSpec");

        cipherPBEWithMD5AndDES_CBC = new SecurityAlgorithm("PBEWithMD5AndDES", defaultProvider,
                "PBE", defaultProvider, "javax.crypto.spec.PBEParameterSpec");
        
        // These three PBE ciphers come from CrossworksJCE with PBE parameters from Crossworks. The
        // transformation strings say SHA1 where the field names say SHA, so search by the string
        // when tracing a provider lookup.
        cipherPBEWithSHAAnd128BitRC2_CBC = new SecurityAlgorithm("PBEWithSHA1And128BitRC2_CBC", providerCrossworksJCE,
                "PBE", providerCrossworks, "javax.crypto.spec.PBEParameterSpec");
        cipherPBEWithSHAAndDESedeCBC = new SecurityAlgorithm("PBEWithSHA1And3_KeyTripleDES_CBC", providerCrossworksJCE,
                "PBE", providerCrossworks, "javax.crypto.spec.PBEParameterSpec");
        cipherPBEWithSHAAnd40BitRC2_CBC = new SecurityAlgorithm("PBEWithSHA1And40BitRC2_CBC", providerCrossworksJCE,
                "PBE", providerCrossworks, "javax.crypto.spec.PBEParameterSpec");

        // Same PBEParameterSpec parameter wiring as the other PBE ciphers, but here both the
        // cipher and its parameters come from the default provider.
        cipherPBEWithHmacSHA1AndDESede = new SecurityAlgorithm("PBEWithHmacSHA1AndDESede", defaultProvider,
                "PBE", defaultProvider, "javax.crypto.spec.PBEParameterSpec");

        // cipherRawDSASign carries the same "RawDSA" name and provider as signatureRawDSA below;
        // they are separate objects, so changing one does not change the other.
        cipherRawDSASign = new SecurityAlgorithm("RawDSA", defaultProvider);
        cipherRawRSASign = new SecurityAlgorithm("RawRSA", defaultProvider);

        // RC2 in CBC mode takes its parameters as an RC2ParameterSpec rather than a plain IV spec.
        cipherRC2_CBC = new SecurityAlgorithm("RC2/CBC/PKCS5Padding", providerCrossworksJCE,
                "RC2", providerCrossworks, "javax.crypto.spec.RC2ParameterSpec");

        cipherRC4 = new SecurityAlgorithm("RC4", providerCrossworksJCE);

        cipherBlowfish = new SecurityAlgorithm("Blowfish", defaultProvider);

        // The four RSA cipher descriptors differ only in the middle part of the transformation
        // string. Sign and verify use the identical string "RSA/1/PKCS1Padding" but remain two
        // separate descriptors.
        cipherRSADecrypt = new SecurityAlgorithm("RSA/ECB/PKCS1Padding", defaultProvider);
        cipherRSAEncrypt = new SecurityAlgorithm("RSA/2/PKCS1Padding", defaultProvider);
        cipherRSASign = new SecurityAlgorithm("RSA/1/PKCS1Padding", defaultProvider);
        cipherRSAVerify = new SecurityAlgorithm("RSA/1/PKCS1Padding", defaultProvider);

        // noProvider leaves the cipher's provider null while its parameters are pinned to
        // Crossworks, so only the parameter lookup names a provider.
        cipherPBES2 = new SecurityAlgorithm("PBES2", noProvider, "PBES2", providerCrossworks,
                "com.elronor.crossworks.provider.pkcs5.PBES2ParameterSpec");

        // A key generator descriptor, not a cipher, though it reuses the PBE parameter wiring of
        // the PBE ciphers.
        keyGeneratorPBKDF2 = new SecurityAlgorithm("PBKDF2", defaultProvider,
                "PBE", defaultProvider, "javax.crypto.spec.PBEParameterSpec");
        
        // Digest descriptors carry only a name and a provider; none has parameters.
        digestMD2 = new SecurityAlgorithm("MD2", defaultProvider);
        digestMD4 = new SecurityAlgorithm("MD4", defaultProvider);
        digestMD5 = new SecurityAlgorithm("MD5", defaultProvider);
        digestSHA1 = new SecurityAlgorithm("SHA1", defaultProvider);
        digestSHA256 = new SecurityAlgorithm("SHA256", defaultProvider);
        digestSHA384 = new SecurityAlgorithm("SHA384", defaultProvider);
        digestSHA512 = new SecurityAlgorithm("SHA512", defaultProvider);
        digestRIPEMD160 = new SecurityAlgorithm("RIPEMD160", defaultProvider);
        digestTIGER192 = new SecurityAlgorithm("TIGER192", defaultProvider);

        // The six-argument form also stores a ready-made default parameter object; here the MAC,
        // its parameters and that default all come from CrossworksJCE.
        cast5Mac = new SecurityAlgorithm("Cast5MAC", providerCrossworksJCE,
                "Cast5MAC", providerCrossworksJCE, "com.elronor.crossworks.jce.Cast5MACParameterSpec",
                new Cast5MACParameterSpec(8, 10));

        hmacSHA1 = new SecurityAlgorithm("HmacSHA1", defaultProvider);
        hmacSHA256 = new SecurityAlgorithm("HmacSHA256", defaultProvider);
        hmacSHA384 = new SecurityAlgorithm("HmacSHA384", defaultProvider);
        hmacSHA512 = new SecurityAlgorithm("HmacSHA512", defaultProvider);
        hmacMD5 = new SecurityAlgorithm("HmacMD5", defaultProvider);

        // Password-based MAC with a default-constructed PBMParameterSpec stored as its default
        // parameters; both the MAC and its parameters come from Crossworks.
        passwordBasedMac = new SecurityAlgorithm("PBM", providerCrossworks, "PBM", providerCrossworks,
                "com.elronor.crossworks.provider.PBMParameterSpec", new PBMParameterSpec());

        //keyexchanges
        keyExchangeDSA = new SecurityAlgorithm("DSA", defaultProvider, "DSA", defaultProvider,
                "java.security.spec.DSAParameterSpec");
        keyExchangeRSA = new SecurityAlgorithm("RSA", defaultProvider);

        // Signature descriptors carry only a name and a provider.
        signatureMd2WithRSA = new SecurityAlgorithm("MD2withRSA", defaultProvider);
        signatureMd4WithRSA = new SecurityAlgorithm("MD4withRSA", defaultProvider);
        signatureMd5WithRSA = new SecurityAlgorithm("MD5withRSA", defaultProvider);
        signatureSHA1WithDSA = new SecurityAlgorithm("SHA1withDSA", defaultProvider);
        signatureSHA1WithRSA = new SecurityAlgorithm("SHA1withRSA", defaultProvider);
        signatureSHA256WithRSA = new SecurityAlgorithm("SHA256withRSA", defaultProvider);
        signatureSHA384WithRSA = new SecurityAlgorithm("SHA384withRSA", defaultProvider);
        signatureSHA512WithRSA = new SecurityAlgorithm("SHA512withRSA", defaultProvider);
        // Raw RSA signing uses the "Raw/RSA" name from Crossworks, unlike cipherRawRSASign, which
        // uses "RawRSA" from the default provider.
        signatureRawRSA = new SecurityAlgorithm("Raw/RSA", providerCrossworks);
        signatureRawDSA = new SecurityAlgorithm("RawDSA", defaultProvider);

        // The three X.509 entries share one name and provider; what differs is which engine class
        // each getter passes them to.
        x509CertificateFactory = new SecurityAlgorithm("X.509", providerCrossworks);
        x509CertPathBuilder = new SecurityAlgorithm("X.509", providerCrossworks);
        x509CertPathValidator = new SecurityAlgorithm("X.509", providerCrossworks);

        // The cert store has no parameter algorithm (the three nulls). Its
        // DummyCertStoreParameters default is what getX509CertStore casts and passes to
        // CertStore.getInstance.
        x509CertStore = new SecurityAlgorithm("JDBC", providerCrossworks, null, null,
                null, new JDBCCertificateStore.DummyCertStoreParameters());

        // getPkcs12Keystore uses this descriptor's name as the KeyStore type and asks Crossworks
        // for it.
        pkcs12Keystore = new SecurityAlgorithm("pkcs12", providerCrossworks);
    }

    /**
     * Every descriptor field is set here, so the getters never return null for a plain
     * SecurityProvider.
     */
    public SecurityProvider() {
        createDefaults();
    }

    //accessors
    public SecurityAlgorithm getKeyExchangeDSA() {
        // Each accessor returns the field itself, so all callers of one instance share the same
        // descriptor object.
        return keyExchangeDSA;
    }

    public SecurityAlgorithm getKeyExchangeRSA() {
        return keyExchangeRSA;
    }

    public SecurityAlgorithm getDigestMD2() {
        return digestMD2;
    }

    public SecurityAlgorithm getDigestMD4() {
        return digestMD4;
    }

    public SecurityAlgorithm getDigestMD5() {
        return digestMD5;
    }

    public SecurityAlgorithm getDigestSHA1() {
        return digestSHA1;
    }

    public SecurityAlgorithm getDigestSHA256() {
        return digestSHA256;
    }

    public SecurityAlgorithm getDigestSHA384() {
        return digestSHA384;
    }

    public SecurityAlgorithm getDigestSHA512() {
        return digestSHA512;
    }

    public SecurityAlgorithm getHmacSHA1() {
        return hmacSHA1;
    }

    public SecurityAlgorithm getDigestRipemd160() {
        return digestRIPEMD160;
    }

    public SecurityAlgorithm getDigestTiger192() {
        return digestTIGER192;
    }

    public SecurityAlgorithm getHmacSHA256() {
        return hmacSHA256;
    }

    public SecurityAlgorithm getHmacSHA384() {
        return hmacSHA384;
    }

    public SecurityAlgorithm getHmacSHA512() {
        return hmacSHA512;
    }

    public SecurityAlgorithm getHmacMD5() {
        return hmacMD5;
    }

    public SecurityAlgorithm getCast5Mac() {
        return cast5Mac;
    }

    public SecurityAlgorithm getPasswordBasedMac() {
        return passwordBasedMac;
    }

    public SecurityAlgorithm getSignatureSHA1WithDSA() {
        return signatureSHA1WithDSA;
    }

    public SecurityAlgorithm getSignatureMd2WithRSA() {
        return signatureMd2WithRSA;
    }

    public SecurityAlgorithm getSignatureMd4WithRSA() {
        return signatureMd4WithRSA;
    }

    public SecurityAlgorithm getSignatureMd5WithRSA() {
        return signatureMd5WithRSA;
    }

    public SecurityAlgorithm getSignatureSHA1WithRSA() {
        return signatureSHA1WithRSA;
    }

    public SecurityAlgorithm getSignatureSHA256WithRSA() {
        return signatureSHA256WithRSA;
    }

    public SecurityAlgorithm getSignatureSHA384WithRSA() {
        return signatureSHA384WithRSA;
    }

    public SecurityAlgorithm getSignatureSHA512WithRSA() {
        return signatureSHA512WithRSA;
    }

    public SecurityAlgorithm getSignatureRawRSA() {
        return signatureRawRSA;
    }

    public SecurityAlgorithm getSignatureRawDSA() {
        return signatureRawDSA;
    }

    public SecurityAlgorithm getCipherRawDSASign() {
        return cipherRawDSASign;
    }

    public SecurityAlgorithm getCipherRawRSASign() {
        return cipherRawRSASign;
    }

    public SecurityAlgorithm getCipherRSAEncrypt() {
        return cipherRSAEncrypt;
    }

    public SecurityAlgorithm getCipherRSADecrypt() {
        return cipherRSADecrypt;
    }

    public SecurityAlgorithm getCipherRSASign() {
        return cipherRSASign;
    }

    public SecurityAlgorithm getCipherRSAVerify() {
        return cipherRSAVerify;
    }

    public SecurityAlgorithm getCipherRC2_CBC() {
        return cipherRC2_CBC;
    }

    public SecurityAlgorithm getCipherDES_CBC() {
        return cipherDES_CBC;
    }

    public SecurityAlgorithm getCipherDES_ECB() {
        return cipherDES_ECB;
    }

    public SecurityAlgorithm getCipherDESedeCBC() {
        return cipherDESedeCBC;
    }

    public SecurityAlgorithm getCipherRC4() {
        return cipherRC4;
    }

    public SecurityAlgorithm getCipherAES_CBC() {
        return cipherAES_CBC;
    }

    public SecurityAlgorithm getCipherCast5CBC() {
        return cipherCast5CBC;
    }

    public SecurityAlgorithm getCipherBlowfish() {
        return cipherBlowfish;
    }

    public SecurityAlgorithm getCipherPBEWithMD5AndDES_CBC() {
        return cipherPBEWithMD5AndDES_CBC;
    }

    public SecurityAlgorithm getCipherPBEWithSHAAndDESedeCBC() {
        return cipherPBEWithSHAAndDESedeCBC;
    }

    public SecurityAlgorithm getCipherPBEWithSHAAnd128BitRC2_CBC() {
        return cipherPBEWithSHAAnd128BitRC2_CBC;
    }

    public SecurityAlgorithm getCipherPBEWithSHAAnd40BitRC2_CBC() {
        return cipherPBEWithSHAAnd40BitRC2_CBC;
    }

    public SecurityAlgorithm getCipherPBES2() {
        return cipherPBES2;
    }

    public SecurityAlgorithm getKeyGeneratorPBKDF2() {
        return keyGeneratorPBKDF2;
    }

    /**
     * Returns the default KeyStore instance.
     * @return the default PKCS#12 KeyStore instance.
     * @throws KeyStoreException
     */
    public KeyStore getPkcs12Keystore() throws KeyStoreException {

        // The descriptor's transformation is used as the KeyStore type, e.g. "pkcs12".
        String keyStoreType = pkcs12Keystore.getTransformation();
        String keyStoreProvider = pkcs12Keystore.getProvider();
        if (logger.isDebugEnabled()) {
            logger.debug("KeyStore class loader is " + KeyStore.class.getClassLoader());
            logger.debug("Getting KeyStore for " + keyStoreType + fromProvider(keyStoreProvider));
        }
        try {
            // The only engine getter that honours noProvider. With the default descriptor the
            // provider is "Crossworks", so the two-argument overload is taken.
            KeyStore keyStore = (keyStoreProvider == noProvider
                    ? KeyStore.getInstance(keyStoreType)
                    : KeyStore.getInstance(keyStoreType, keyStoreProvider));
            if (logger.isDebugEnabled()) {
                logger.debug("Got KeyStore for " + keyStoreType + " (" + keyStore.getClass().getName() + ") from "
                        + keyStore.getProvider().getName() + " using class loader " + keyStore.getClass().getClassLoader());
            }
            return keyStore;
        } catch (NoSuchProviderException e) {
            String error = "Unable to get KeyStore for " + keyStoreType + fromProvider(keyStoreProvider);
            logger.error(error, e);
            KeyStoreException e2 = new KeyStoreException(error);
            // initCause returns Throwable, so the cast is needed to throw the wrapper with the
            // original exception attached as its cause.
            throw (KeyStoreException) e2.initCause(e);
        }
    }

    /**
     * Returns the default CertPathBuilder instance.
     * @return the default X.509 CertPathBuilder instance.
     * @throws GeneralSecurityException
     */
    public CertPathBuilder getX509CertPathBuilder() throws GeneralSecurityException {

        // For the default catalogue this yields "X.509" from "Crossworks".
        String builderType = x509CertPathBuilder.getTransformation();
        String builderProvider = x509CertPathBuilder.getProvider();
        if (logger.isDebugEnabled()) {
            logger.debug("CertPathBuilder class loader is " + CertPathBuilder.class.getClassLoader());
            logger.debug("Getting CertPathBuilder for " + builderType + fromProvider(builderProvider));
        }
        try {
            // Unlike getPkcs12Keystore, this always calls the overload that takes a provider name
            // and has no branch for noProvider.
            CertPathBuilder certPathBuilder = CertPathBuilder.getInstance(builderType, builderProvider);
            if (logger.isDebugEnabled()) {
                logger.debug("Got CertPathBuilder for " + builderType + " (" + certPathBuilder.getClass().getName() + ") from "
                        + certPathBuilder.getProvider().getName() + " using class loader " + certPathBuilder.getClass().getClassLoader());
            }
            return certPathBuilder;
        } catch (GeneralSecurityException e) {
            String error = "Unable to get CertPathBuilder of type " + builderType + fromProvider(builderProvider);
            logger.error(error, e);
            throw e;
        }

    }

    /**
     * Returns the default CertPathValidator instance.
     * @return the default X.509 CertPathValidator instance.
     * @throws GeneralSecurityException
     */
    public CertPathValidator getX509CertPathValidator() throws GeneralSecurityException {

        // Same lookup pattern as getX509CertPathBuilder, against the validator descriptor.
        String certPathType = x509CertPathValidator.getTransformation();
        String certPathProvider = x509CertPathValidator.getProvider();
        if (logger.isDebugEnabled()) {
            logger.debug("CertPathValidator class loader is " + CertPathValidator.class.getClassLoader());
            logger.debug("Getting CertPathValidator for " + certPathType + fromProvider(certPathProvider));
        }
        try {
            // Always passes the provider name; there is no provider-less branch here.
            CertPathValidator certPathValidator = CertPathValidator.getInstance(certPathType, certPathProvider);
            if (logger.isDebugEnabled()) {
                logger.debug("Got CertPathValidator for " + certPathType + " (" + certPathValidator.getClass().getName() + ") from "
                        + certPathValidator.getProvider().getName() + " using class loader " + certPathValidator.getClass().getClassLoader());
            }
            return certPathValidator;
        } catch (GeneralSecurityException e) {
            String error = "Unable to get CertPathValidator of type " + certPathType + fromProvider(certPathProvider);
            logger.error(error, e);
            throw e;
        }

    }

    /**
     * Returns the default CertificateFactory instance.
     * @return the default X.509 CertificateFactory instance.
     * @throws GeneralSecurityException
     */
    public CertificateFactory getX509CertificateFactory() throws GeneralSecurityException {

        // Same lookup pattern, against the certificate factory descriptor.
        String factoryType = x509CertificateFactory.getTransformation();
        String factoryProvider = x509CertificateFactory.getProvider();
        if (logger.isDebugEnabled()) {
            logger.debug("CertificateFactory class loader is " + CertificateFactory.class.getClassLoader());
            logger.debug("Getting CertificateFactory for " + factoryType + fromProvider(factoryProvider));
        }
        try {
            // CertificateFactory.getInstance with a provider name declares CertificateException
            // and NoSuchProviderException, both GeneralSecurityExceptions, so the catch below
            // covers them.
            CertificateFactory certificateFactory = CertificateFactory.getInstance(factoryType, factoryProvider);
            if (logger.isDebugEnabled()) {
                logger.debug("Got CertificateFactory for " + factoryType + " (" + certificateFactory.getClass().getName() + ") from "
                        + certificateFactory.getProvider().getName() + " using class loader " + certificateFactory.getClass().getClassLoader());
            }
            return certificateFactory;
        } catch (GeneralSecurityException e) {
            // Logs and rethrows unchanged.
            String error = "Unable to get CertificateFactory of type " + factoryType + fromProvider(factoryProvider);
            logger.error(error, e);
            throw e;
        }

    }

    /**
     * Returns the default CertStore instance.
     * @return the default X.509 CertStore instance.
     * @throws GeneralSecurityException
     */
    public CertStore getX509CertStore() throws GeneralSecurityException {

        // createDefaults always sets this field, but a subclass may clear it; callers then receive
        // null instead of an exception and must check for it.
        if (x509CertStore == null) {
            logger.debug("No x509CertStore SecurityAlgorithm, returning null CertStore");
            return null;
        }
        
        String storeType = x509CertStore.getTransformation();
        String storeProvider = x509CertStore.getProvider();
        if (logger.isDebugEnabled()) {
            logger.debug("CertStore class loader is " + CertStore.class.getClassLoader());
            logger.debug("Getting CertStore for " + storeType + fromProvider(storeProvider));
        }
        try {
            // The stored default parameters are cast to CertStoreParameters. A ClassCastException
            // from a wrong default would not be caught below, because the catch covers only
            // GeneralSecurityException; an InvalidAlgorithmParameterException would be caught.
            CertStore certStore = CertStore.getInstance(storeType,
                    (CertStoreParameters) x509CertStore.getDefaultParameters(),
                    storeProvider);
            if (logger.isDebugEnabled()) {
                logger.debug("Got CertStore for " + storeType + " (" + certStore.getClass().getName() + ") from "
                        + certStore.getProvider().getName() + " using class loader " + certStore.getClass().getClassLoader());
            }
            return certStore;
        } catch (GeneralSecurityException e) {
            String error = "Unable to get CertStore of type " + storeType + fromProvider(storeProvider);
            logger.error(error, e);
            throw e;
        }

    }

    /**
     * Returns the CryptoCapabilities for this provider
     * @return the CryptoCapabilities for this provider.
     */
    public CryptoCapabilities getCapabilities() {
        // The first call builds the summary and stores it; later calls return that same object, so
        // changes made to it through the returned reference stay for the life of this provider.
        if (capabilities != null) {
            return capabilities;
        }

        // provide details regarding our cryptographic capabilities
        // hashdetails
        String[] supportedHashAlgs = {
            "MD5",
            "SHA1",
            "SHA256",
            "SHA384",
            "SHA512"
        };

        // symmetric cipher details
        int[] lengths = { 40, 64, 128 };
        // RC2 and ARCFour receive the same lengths array instance, while AES gets its own array.
        int[] aesLengths = {128, 192, 256};
        // CipherCapabilities is built with several overloads: a name with one number, a name plus
        // an identifier string with one number, and forms with two numbers and a lengths array,
        // with or without an identifier.
        CipherCapabilities[] supportedSymCiphers = {
            new CipherCapabilities("RC2", 1, 1024, lengths),
            new CipherCapabilities("ARCFour", "RC4", 1, 2048, lengths),
            new CipherCapabilities("DES", 56),
            new CipherCapabilities("Triple DES", "TRIPLE_DES", 168),
            new CipherCapabilities("AES", 128, 256, aesLengths)
        };

        // asym cipher details
        int[] rsaLengths = {384, 512, 1024, 2048};
        // RSA encryption is the only asymmetric entry.
        CipherCapabilities[] supportedAsymCiphers = {
            new CipherCapabilities("RSA Encryption",
                               "RSA_ENCRYPTION", 368, 2048, rsaLengths)
        };

        // The three arrays are passed to the CryptoCapabilities constructor in this order: hashes,
        // symmetric ciphers, asymmetric ciphers.
        capabilities = new CryptoCapabilities(supportedHashAlgs,
                             supportedSymCiphers,
                             supportedAsymCiphers);
        return capabilities;
    }

    /**
     *  Get the name of this provider
     *
     *  @return the name of this provider
     */
    public String getName() {
        // Returns the literal "IAIK" whatever the descriptors say, even though several of them
        // name Crossworks or CrossworksJCE.
        return "IAIK";
    }

    /**
     * Builds the log suffix for a provider name. For example, "Crossworks" gives " from
     * Crossworks", so a debug line reads "Getting KeyStore for pkcs12 from Crossworks"; a null
     * name gives an empty suffix.
     */
    private String fromProvider(String name) {
        return name == null ? "" : " from " + name;
    }

}
