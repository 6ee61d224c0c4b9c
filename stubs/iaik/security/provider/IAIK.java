// Replacement for the unserved IAIK-JCE security provider: a JCA provider named "IAIK" whose services are the
// JRE's and BouncyCastle's implementations of the algorithms the application asks of it by that name, with two
// few small SPIs for what those do not offer: RSA under the block type modes "1" (signing) and "2" (encryption),
// PBKDF2 as a key generator initialised with a PBEKeyAndParameterSpec, and a generator of PBE parameters.
package iaik.security.provider;

import iaik.security.cipher.SecretKey;
import iaik.security.spec.PBEKeyAndParameterSpec;

import java.security.AlgorithmParameterGeneratorSpi;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.PBEParameterSpec;

import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;

public final class IAIK extends Provider {

    private static final long serialVersionUID = 1L;

    private static final String BC = "org.bouncycastle.jcajce.provider.";

    public IAIK() {
        super("IAIK", 5.0, "Replacement of the IAIK JCE provider on the JRE's and BouncyCastle's algorithms");
        String[][] services = {
            {"MessageDigest.MD2", BC + "digest.MD2$Digest"},
            {"MessageDigest.MD4", BC + "digest.MD4$Digest"},
            {"MessageDigest.MD5", BC + "digest.MD5$Digest"},
            {"MessageDigest.SHA1", BC + "digest.SHA1$Digest"},
            {"MessageDigest.SHA256", BC + "digest.SHA256$Digest"},
            {"MessageDigest.SHA384", BC + "digest.SHA384$Digest"},
            {"MessageDigest.SHA512", BC + "digest.SHA512$Digest"},
            {"MessageDigest.RIPEMD160", BC + "digest.RIPEMD160$Digest"},
            {"MessageDigest.TIGER192", BC + "digest.Tiger$Digest"},
            {"Mac.HmacMD5", BC + "digest.MD5$HashMac"},
            {"Mac.HmacSHA1", BC + "digest.SHA1$HashMac"},
            {"Mac.HmacSHA256", BC + "digest.SHA256$HashMac"},
            {"Mac.HmacSHA384", BC + "digest.SHA384$HashMac"},
            {"Mac.HmacSHA512", BC + "digest.SHA512$HashMac"},
            {"Signature.MD2withRSA", BC + "asymmetric.rsa.DigestSignatureSpi$MD2"},
            {"Signature.MD4withRSA", BC + "asymmetric.rsa.DigestSignatureSpi$MD4"},
            {"Signature.MD5withRSA", BC + "asymmetric.rsa.DigestSignatureSpi$MD5"},
            {"Signature.SHA1withRSA", BC + "asymmetric.rsa.DigestSignatureSpi$SHA1"},
            {"Signature.SHA256withRSA", BC + "asymmetric.rsa.DigestSignatureSpi$SHA256"},
            {"Signature.SHA384withRSA", BC + "asymmetric.rsa.DigestSignatureSpi$SHA384"},
            {"Signature.SHA512withRSA", BC + "asymmetric.rsa.DigestSignatureSpi$SHA512"},
            {"Signature.SHA1withDSA", BC + "asymmetric.dsa.DSASigner$stdDSA"},
            {"Signature.RawDSA", BC + "asymmetric.dsa.DSASigner$noneDSA"},
            {"KeyFactory.RSA", BC + "asymmetric.rsa.KeyFactorySpi"},
            {"KeyFactory.DSA", BC + "asymmetric.dsa.KeyFactorySpi"},
            {"KeyFactory.ElGamal", BC + "asymmetric.elgamal.KeyFactorySpi"},
            {"AlgorithmParameters.DSA", BC + "asymmetric.dsa.AlgorithmParametersSpi"},
            {"AlgorithmParameters.Iv", BC + "symmetric.util.IvAlgorithmParameters"},
            {"AlgorithmParameters.RC2", BC + "symmetric.RC2$AlgParams"},
            {"AlgorithmParameters.PBE", BC + "symmetric.PBEPKCS12$AlgParams"},
            // the block ciphers take their mode and padding from the transformation
            {"Cipher.AES", BC + "symmetric.AES$ECB"},
            {"Cipher.DES", BC + "symmetric.DES$ECB"},
            {"Cipher.DESede", BC + "symmetric.DESede$ECB"},
            {"Cipher.Blowfish", BC + "symmetric.Blowfish$ECB"},
            // takes the PBEKey of the JRE's PBEWithMD5AndDES key factory
            {"Cipher.PBEWithMD5AndDES", "com.sun.crypto.provider.PBEWithMD5AndDESCipher"},
            {"Cipher.RSA", RSA.class.getName()},
            {"KeyGenerator.PBKDF2", PBKDF2.class.getName()},
            {"AlgorithmParameterGenerator.PBE", PBEParameterGenerator.class.getName()},
        };
        for (String[] service : services) {
            put(service[0], service[1]);
        }
    }

    /**
     * RSA with PKCS #1 padding whose mode names the block type: "1" for signing with the private
     * key, "2" for encryption with the public key; "ECB" and "NONE" are taken as well. The block
     * type follows the key, so all modes hand on to another installed provider's RSA/ECB cipher.
     */
    public static final class RSA extends CipherSpi {

        private String padding = "PKCS1Padding";
        private Cipher cipher;

        protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
            if (!mode.matches("(?i)1|2|ECB|NONE")) {
                throw new NoSuchAlgorithmException("Unsupported RSA mode " + mode);
            }
        }

        protected void engineSetPadding(String padding) throws NoSuchPaddingException {
            this.padding = padding;
        }

        /**
         * The RSA work is handed to the first other installed provider that offers RSA/ECB with
         * the chosen padding, and an IllegalStateException follows when none does, whereas
         * IAIK-JCE carries its own RSA implementation and needs no second provider for it.
         */
        private Cipher cipher() {
            if (cipher == null) {
                for (Provider provider : Security.getProviders()) {
                    if (provider instanceof IAIK) {
                        continue;
                    }
                    try {
                        cipher = Cipher.getInstance("RSA/ECB/" + padding, provider);
                        break;
                    } catch (GeneralSecurityException e) { // not offered by this provider
                    }
                }
                if (cipher == null) {
                    throw new IllegalStateException("No installed provider offers RSA/ECB/" + padding);
                }
            }
            return cipher;
        }

        protected int engineGetBlockSize() {
            return 0;
        }

        protected int engineGetOutputSize(int inputLen) {
            return cipher().getOutputSize(inputLen);
        }

        protected byte[] engineGetIV() {
            return null;
        }

        protected AlgorithmParameters engineGetParameters() {
            return null;
        }

        protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
            cipher().init(opmode, key, random);
        }

        protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            cipher().init(opmode, key, params, random);
        }

        protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            cipher().init(opmode, key, params, random);
        }

        protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
            return cipher.update(input, inputOffset, inputLen);
        }

        protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
                throws ShortBufferException {
            return cipher.update(input, inputOffset, inputLen, output, outputOffset);
        }

        protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
                throws IllegalBlockSizeException, BadPaddingException {
            return cipher.doFinal(input, inputOffset, inputLen);
        }

        protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
                throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
            return cipher.doFinal(input, inputOffset, inputLen, output, outputOffset);
        }
    }

    /**
     * PBKDF2 (PKCS #5 v2, HMAC-SHA1) as a key generator: the password, salt, iteration count and
     * key length come from a PBEKeyAndParameterSpec. An 8 octet key is named DES, a longer one
     * DESede, the ciphers PBES2 is used with here.
     */
    public static final class PBKDF2 extends KeyGeneratorSpi {

        private PBEKeyAndParameterSpec spec;

        protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("PBKDF2 needs a PBEKeyAndParameterSpec");
        }

        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof PBEKeyAndParameterSpec)) {
                throw new InvalidAlgorithmParameterException("PBKDF2 needs a PBEKeyAndParameterSpec");
            }
            spec = (PBEKeyAndParameterSpec) params;
        }

        protected void engineInit(int keysize, SecureRandom random) {
            engineInit(random);
        }

        protected javax.crypto.SecretKey engineGenerateKey() {
            PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator();
            generator.init(spec.getPassword(), spec.getSalt(), spec.getIterationCount());
            int length = spec.getDerivedKeyLength();
            byte[] key = ((KeyParameter) generator.generateDerivedParameters(length * 8)).getKey();
            return new SecretKey(key, length == 8 ? "DES" : "DESede");
        }
    }

    /**
     * PBE parameters (PKCS #5: salt and iteration count) with a random salt of the size given
     * (8 octets by default) and 2000 iterations.
     */
    public static final class PBEParameterGenerator extends AlgorithmParameterGeneratorSpi {

        private int saltSize = 8;
        private SecureRandom random;

        protected void engineInit(int size, SecureRandom random) {
            this.saltSize = size;
            this.random = random;
        }

        protected void engineInit(AlgorithmParameterSpec genParamSpec, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            throw new InvalidAlgorithmParameterException("PBE parameters take only a salt size");
        }

        protected AlgorithmParameters engineGenerateParameters() {
            byte[] salt = new byte[saltSize];
            (random == null ? new SecureRandom() : random).nextBytes(salt);
            try {
                AlgorithmParameters parameters = AlgorithmParameters.getInstance("PBE", "IAIK");
                parameters.init(new PBEParameterSpec(salt, 2000));
                return parameters;
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("IAIK provider not installed", e);
            }
        }
    }
}
