/*
 * Sets the Entrust provider's algorithm defaults by overriding createDefaults from
 * SecurityProvider. It runs the base defaults first, then replaces the cipher, digest, HMAC, key
 * exchange and signature fields with SecurityAlgorithm entries. Most entries name "Entrust" as
 * their provider. A few use the inherited noProvider, and some CBC ciphers fetch their parameters
 * from "IAIK".
 */
package com.elronor.crossworks;

/**
 * Provides security algorithm defaults for Entrust.
 * <p>
 * This class is responsible for setting the defaults for cipher, digest,
 * HMAC, signature and key exchange algorithms.
 */
public class EntrustSecurityProvider extends SecurityProvider {
    @Override
    protected void createDefaults() {
        final String providerEntrust = "Entrust";
        // The base defaults run first, so only the fields reassigned below are overridden and any
        // others keep their base values. Moving this call after the assignments would overwrite
        // them.
        super.createDefaults();

        // For IV-based CBC ciphers, getParameters asks "IAIK" for "Iv" parameters, and
        // getParameterSpecClass loads IvParameterSpec with Class.forName.
        cipherAES_CBC                = new SecurityAlgorithm("AES/CBC/PKCS5Padding", providerEntrust, "Iv", "IAIK", "javax.crypto.spec.IvParameterSpec");
        // Both the cipher and its parameters use noProvider here, and the spec class lives in this
        // project's provider package.
        cipherCast5CBC               = new SecurityAlgorithm("CAST5/CBC/PKCS5Padding", noProvider, "Cast5CBC", noProvider, "com.elronor.crossworks.provider.Cast5CBCParameterSpec");
        cipherDES_CBC                = new SecurityAlgorithm("DES/CBC/PKCS5Padding", providerEntrust, "Iv", "IAIK", "javax.crypto.spec.IvParameterSpec");
        cipherDES_ECB                = new SecurityAlgorithm("DES/ECB/PKCS5Padding", providerEntrust);
        cipherDESedeCBC              = new SecurityAlgorithm("DESede/CBC/PKCS5Padding", providerEntrust, "Iv", "IAIK", "javax.crypto.spec.IvParameterSpec");
        // Unlike the CBC ciphers, the PBE parameters come from the Entrust provider itself.
        cipherPBEWithMD5AndDES_CBC   = new SecurityAlgorithm("PBEWithMD5AndDES", providerEntrust, "PBE", providerEntrust, "javax.crypto.spec.PBEParameterSpec");
        cipherPBEWithSHAAnd128BitRC2_CBC 
                                     = new SecurityAlgorithm("PBEWithSHA1And128BitRC2_CBC", providerEntrust, "PBE", providerEntrust, "javax.crypto.spec.PBEParameterSpec");
        cipherRawDSASign             = new SecurityAlgorithm("RawDSA", providerEntrust);
        cipherRawRSASign             = new SecurityAlgorithm("RawRSA", providerEntrust);
        cipherRC2_CBC                = new SecurityAlgorithm("RC2/CBC/PKCS5Padding", providerEntrust, "RC2", "IAIK", "javax.crypto.spec.RC2ParameterSpec");
        cipherRC4                    = new SecurityAlgorithm("RC4", providerEntrust);
        // getAlgorithm yields "RSA" for all four RSA entries, because it keeps only the text
        // before the first slash.
        cipherRSADecrypt             = new SecurityAlgorithm("RSA/ECB/PKCS1Padding/Decrypt", providerEntrust);
        cipherRSAEncrypt             = new SecurityAlgorithm("RSA/2/PKCS1Padding", providerEntrust);
        cipherRSASign                = new SecurityAlgorithm("RSA/1/PKCS1Padding", providerEntrust);
        // Verify uses exactly the same transformation string as sign.
        cipherRSAVerify              = new SecurityAlgorithm("RSA/1/PKCS1Padding", providerEntrust);

        // These entries use the two-argument constructor, so getParameters returns null for them.
        digestMD2                    = new SecurityAlgorithm("MD2", providerEntrust);
        digestMD4                    = new SecurityAlgorithm("MD4", providerEntrust);
        digestMD5                    = new SecurityAlgorithm("MD5", providerEntrust);
        digestSHA1                   = new SecurityAlgorithm("SHA1", providerEntrust);
        digestSHA256                 = new SecurityAlgorithm("SHA256", providerEntrust);
        digestSHA384                 = new SecurityAlgorithm("SHA384", providerEntrust);
        digestSHA512                 = new SecurityAlgorithm("SHA512", providerEntrust);

        hmacSHA256                   = new SecurityAlgorithm("HmacSHA256", providerEntrust);
        hmacSHA384                   = new SecurityAlgorithm("HmacSHA384", providerEntrust);
        hmacSHA512                   = new SecurityAlgorithm("HmacSHA512", providerEntrust);
        
        // getKeyFactory looks up "DSA" from Entrust, while the "DSA" parameters use noProvider.
        keyExchangeDSA               = new SecurityAlgorithm("DSA", providerEntrust, "DSA", noProvider, "java.security.spec.DSAParameterSpec");
        keyExchangeRSA               = new SecurityAlgorithm("RSA", providerEntrust);

        signatureMd2WithRSA          = new SecurityAlgorithm("MD2withRSA", providerEntrust);
        signatureMd4WithRSA          = new SecurityAlgorithm("MD4withRSA", providerEntrust);
        signatureMd5WithRSA          = new SecurityAlgorithm("MD5withRSA", providerEntrust);
        signatureSHA1WithDSA         = new SecurityAlgorithm("SHA1withDSA", providerEntrust);
        signatureSHA1WithRSA         = new SecurityAlgorithm("SHA1withRSA", providerEntrust);
        // The SHA-2 RSA signatures use names ending in "withRSAEncryption", whereas SHA1withRSA
        // does not.
        signatureSHA256WithRSA       = new SecurityAlgorithm("SHA256withRSAEncryption", providerEntrust);
        signatureSHA384WithRSA       = new SecurityAlgorithm("SHA384withRSAEncryption", providerEntrust);
        signatureSHA512WithRSA       = new SecurityAlgorithm("SHA512withRSAEncryption", providerEntrust);
        // For "Raw/RSA", getAlgorithm returns "Raw" because it cuts at the slash.
        signatureRawRSA              = new SecurityAlgorithm("Raw/RSA", noProvider);
        // This uses the same transformation string as cipherRawDSASign.
        signatureRawDSA              = new SecurityAlgorithm("RawDSA", providerEntrust);
    }
    
    @Override
    public String getName() {
        // This repeats the literal held in providerEntrust, so changing one does not change the
        // other.
        return "Entrust";
    }
}
