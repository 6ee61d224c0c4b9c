package com.elronor.crossworks.pkcs.pkcs8;

import com.dalrolia.util.StringUtil;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.asn1.ASN1;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.DerCoder;
import com.elronor.crossworks.asn1.OCTET_STRING;
import com.elronor.crossworks.asn1.SEQUENCE;
import com.elronor.crossworks.pkcs.pkcs12.SafeBagContent;
import com.elronor.crossworks.provider.pkcs12.PKCS12PBEKeySpec;
import com.elronor.crossworks.provider.pkcs5.PBES2ParameterSpec;
import com.elronor.crossworks.util.Util;

import iaik.security.spec.PBEKeyAndParameterSpec;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * This class partially implements the EncryptedPrivateKeyInfo type from PKCS #8.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(
    value = "SE_BAD_FIELD",
    justification = "This class is never serialized so we can safely ignore serialization warnings."
)
public class EncryptedPrivateKeyInfo implements PrivateKey, Serializable, SafeBagContent {

    ASN1 _encryptedPrivateKeyInfo;
    PrivateKey _privateKey;
    AlgorithmIdentifier _encryptionAlgorithm;
    byte[] _encryptedData;
    static Class _PBEParameterSpecClass;
    
    static {
    	try{
    	    _PBEParameterSpecClass = Class.forName("javax.crypto.spec.PBEParameterSpec");
    	}catch(ClassNotFoundException e){
    	    throw new NoClassDefFoundError(e.getMessage());
    	}
    }
    
    /**
     * Generate a new instance, for the purpose of wrapping a private key and then encrypting it.
     */
    public EncryptedPrivateKeyInfo() {
        _encryptionAlgorithm = AlgorithmIdentifier.pbeWithSHAAnd3_KeyTripleDES_CBC;
    }

    /**
     * Wrap the PrivateKey provided and then encrypted it.
     * 
     * @param privateKey a PrivateKeyInfo to encrypt
     */
    public EncryptedPrivateKeyInfo(PrivateKey privateKey) {
        this();
        _privateKey = privateKey;
    }

    /**
     * Decode from ASN.1 form.
     * 
     * @param in an InputStream containing DER encoded data
     * @exception com.elronor.crossworks.asn1.CodingException data is not correct DER encoded
     *            ASN.1
     * @exception java.io.IOException error reading from the InputStream
     */
    public EncryptedPrivateKeyInfo(InputStream in) throws CodingException, IOException {
        decode(DerCoder.decode(in));
    }

    /**
     * Decode from ASN.1 form.
     * 
     * @param encodedInfo an DER encoded array of bytes holding the DER encoded form (ASN.1)
     * @exception com.elronor.crossworks.asn1.CodingException data is not correct DER encoded
     *            ASN.1
     */
    public EncryptedPrivateKeyInfo(byte[] encodedInfo) throws CodingException {
        decode(DerCoder.decode(encodedInfo));
    }

    /** 
     * Constructs this object from its ASN1 encoding.
     *
     * @param asnObj The ASN1Object holding the data for the new object
     */
    @Override
    public void decode(ASN1Object asnObj) throws CodingException {
        _encryptedPrivateKeyInfo = new ASN1(asnObj);

        _encryptionAlgorithm = new AlgorithmIdentifier(_encryptedPrivateKeyInfo
            .getComponentAt(0));

        _encryptedData = (byte[])_encryptedPrivateKeyInfo.getComponentAt(1)
            .getValue();
    }

    /**
     * Encrypt with the given algorith and password.
     * 
     * @param password the password used to encrypt the private key
     * @param encryptionID the algorithm with which to protect the private key
     * @param random the SecureRandom to be used during key generation
     * @exception java.security.GeneralSecurityException while accessing crypto service providers
     */
    public void encrypt(char[] password, AlgorithmIdentifier encryptionID, SecureRandom random)
            throws GeneralSecurityException {

        _encryptionAlgorithm = (AlgorithmIdentifier)encryptionID.clone();

        AlgorithmParameterGenerator algParamGen = AlgorithmParameterGenerator.getInstance("PBE");
        int size = 8;
        algParamGen.init(size, random);
        AlgorithmParameters algParams = algParamGen.generateParameters();

        PBEParameterSpec pbeParamSpec =
            (PBEParameterSpec)algParams.getParameterSpec(_PBEParameterSpecClass);

        _encryptionAlgorithm.setAlgorithmParameters(algParams);

        Cipher cipher = Cipher.getInstance(_encryptionAlgorithm.getTransformation());
        cipher.init(Cipher.ENCRYPT_MODE, createKey(password), pbeParamSpec, random);

        byte[] encodedPrivateKeyInfo = _privateKey.getEncoded();
        _encryptedData = cipher.doFinal(encodedPrivateKeyInfo);
    }

    private SecretKey createKey(char[] password) throws GeneralSecurityException {
        SecretKey pbeKey;

        if (_encryptionAlgorithm.equals(AlgorithmIdentifier.pbeWithMD5AndDES_CBC)) {
            PBEKeySpec keySpec = new PBEKeySpec(password);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
            pbeKey = keyFactory.generateSecret(keySpec);
        }
        else if (_encryptionAlgorithm.equals(AlgorithmIdentifier.pbes2)) {
            PBES2ParameterSpec pbes2ParamSpec =
                (PBES2ParameterSpec)_encryptionAlgorithm.getAlgorithmParameterSpec();
            PBEParameterSpec pbeParamSpec =
                (PBEParameterSpec)pbes2ParamSpec.getKeyDerivationFunc()
                    .getAlgorithmParameterSpec();
            PBEKeyAndParameterSpec pbeKeyAndParamSpec =
                new PBEKeyAndParameterSpec(toByteArray(password), pbeParamSpec.getSalt(), pbeParamSpec
                    .getIterationCount(), getKeyLength(pbes2ParamSpec.getEncryptionScheme()));
            KeyGenerator keyGenerator = KeyGenerator.getInstance("PBKDF2");
            keyGenerator.init(pbeKeyAndParamSpec);
            pbeKey = keyGenerator.generateKey();
        }
        else {
            pbeKey = new PKCS12PBEKeySpec(password);
        }

        return pbeKey;

    }

    /**
     * Decrypt with the given password.
     * 
     * @param password the password used to decrypt the private key
     * @return the PrivateKey unencrypted
     * @exception java.security.GeneralSecurityException while accessing crypto service providers
     */
    public PrivateKey decrypt(char[] password) throws GeneralSecurityException {
        return decrypt(createKey(password));
    }

    /**
     * Decrypt with the given key.
     * 
     * @param key the key used to decrypt the private key
     * @return the PrivateKey unencrypted
     * @exception java.security.GeneralSecurityException while accessing crypto service providers
     */
    public PrivateKey decrypt(SecretKey key) throws GeneralSecurityException {
        // Have we already done this?
        if (_privateKey != null) return _privateKey;

        Cipher cipher;

        if (_encryptionAlgorithm.equals(AlgorithmIdentifier.pbes2)) {
            PBES2ParameterSpec pbes2ParamSpec =
                (PBES2ParameterSpec)_encryptionAlgorithm.getAlgorithmParameterSpec();
            AlgorithmIdentifier encryptionScheme = pbes2ParamSpec.getEncryptionScheme();
            cipher = Cipher.getInstance(encryptionScheme.getTransformation());
            AlgorithmParameters ivParameters = encryptionScheme.getAlgorithmParameters();

            cipher.init(Cipher.DECRYPT_MODE, key, ivParameters);

        }
        else {
            PBEParameterSpec pbeParamSpec =
                (PBEParameterSpec)_encryptionAlgorithm.getAlgorithmParameterSpec();
            cipher = Cipher.getInstance(_encryptionAlgorithm.getTransformation());
            cipher.init(Cipher.DECRYPT_MODE, key, pbeParamSpec, null);
        }

        // decrypt the contents
        byte[] encryptedData =
            (byte[])_encryptedPrivateKeyInfo.getComponentAt(1).getValue();

        byte[] encodedPrivateKeyInfo = cipher.doFinal(encryptedData);

        _privateKey = new PrivateKeyInfo(encodedPrivateKeyInfo).getPrivateKeyWithoutAttributes();

        return _privateKey;
    }

    /**
     * Return the ASN.1 form.
     * 
     * @return the ASN.1 form of this object
     * @exception com.elronor.crossworks.asn1.CodingException data is not correct DER encoded
     *            ASN.1
     */
    @Override
    public ASN1Object toASN1Object() throws CodingException {
        SEQUENCE sequence = new SEQUENCE();
        sequence.addComponent(_encryptionAlgorithm.toASN1Object());
        sequence.addComponent(new OCTET_STRING(_encryptedData));

        return sequence;
    }

    /**
     * Return the DER encoded form of this encrypted private key info.
     * 
     * @return the DER encoded form, or null if encoding fails
     */
    @Override
    public byte[] getEncoded() {
        byte[] encodedKeyInfo = null;

        try {
            encodedKeyInfo = DerCoder.encode(this.toASN1Object());
        }
        catch (CodingException ignored) {
        }

        return encodedKeyInfo;
    }

    /**
     * Return the name of the algorithm.
     * 
     * @return the name of the algorithm.
     */
    @Override
    public String getAlgorithm() {
        return "ENCRYPTED";
    }

    /**
     * Return the format of data.
     * 
     * @return the format of data.
     */
    @Override
    public String getFormat() {
        return "PKCS#8";
    }

    /**
     * Return a human-readable description of this EncryptedPrivateKeyInfo.
     * 
     * @return a human-readable char string which describes this EncryptedPrivateKeyInfo
     */
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder("EncryptedPrivateKeyInfo: [\n");
        if (_encryptionAlgorithm != null) {
            buf.append(" encryptionAlgorithm: ").append(_encryptionAlgorithm.getName()).append("\n");
            buf.append(" encryptedData : \n").append(StringUtil.wrapLine(Util.toString(_encryptedData)))
                .append("\n");
        } else{
            buf.append(_privateKey.getAlgorithm()).append(" private key is not encrypted yet.")
                .append("\n");
        }
        return buf.append("]").toString();
    }
    
    /**
     * Convert password char array into byte array.
     * 
     * @return the byte representation of the char array.
     */
    private byte[] toByteArray(char[] chars) {
        byte[] bytes = new byte[chars.length];

        for (int i = 0; i < chars.length; i++) {
            bytes[i] = (byte)chars[i];
        }

        return bytes;
    }

    /**
     * Returns key length for given algorithm.
     * 
     * @return the key length
     * @exception java.security.GeneralSecurityException if the algorithm is not supported
     */
    private int getKeyLength(AlgorithmIdentifier algorithm) throws GeneralSecurityException {
        if (algorithm.equals(AlgorithmIdentifier.des_CBC)) {
            return 8;
        }
        else if (algorithm.equals(AlgorithmIdentifier.des_EDE3_CBC)) {
            return 24;
        }
        else {
            throw new GeneralSecurityException("Unsupported encryption algorithm: " + algorithm);
        }
    }

}
