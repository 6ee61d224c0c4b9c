package com.elronor.crossworks.pkcs.pkcs8;

import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.asn1.ASN;
import com.elronor.crossworks.asn1.ASN1;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.Attribute;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.ContextSpecific;
import com.elronor.crossworks.asn1.DerCoder;
import com.elronor.crossworks.asn1.INTEGER;
import com.elronor.crossworks.asn1.OCTET_STRING;
import com.elronor.crossworks.asn1.SEQUENCE;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * This class implements the PrivateKeyInfo, as defined in PKCS #8, the basic
 * syntax for private-key information:
 * <pre>
PrivateKeyInfo ::= SEQUENCE {
  version                   Version,
  privateKeyAlgorithm       PrivateKeyAlgorithmIdentifier,
  privateKey                PrivateKey,
  attributes           [0]  IMPLICIT Attributes OPTIONAL }

Version ::= INTEGER

PrivateKeyAlgorithmIdentifier ::= AlgorithmIdentifier

PrivateKey ::= OCTET STRING

Attributes ::= SET OF Attribute
 * </pre>
 */

public class PrivateKeyInfo implements PrivateKey {


    /**
     * For use by subclasses when adding additional data and functionality.
     */
    protected PrivateKeyInfo() {
    }

    /**
     * Generate a new instance, with brute force decoding.
     *
     * @param obj an ASN1Object holding data.
     * @exception com.elronor.crossworks.asn1.CodingException
     *            data is not correct DER encoded ASN.1
     */
    public PrivateKeyInfo(ASN1Object obj) throws CodingException {
        _privateKeyInfo = new ASN1(obj);
        init();
    }

    /**
     * Decode from ASN.1 form.
     *
     * @param in an InputStream containing DER encoded data
     * @exception com.elronor.crossworks.asn1.CodingException
     *            data is not correct DER encoded ASN.1
     * @exception java.io.IOException error reading from the InputStream
     */
    public PrivateKeyInfo(InputStream in) throws CodingException, IOException {
        _privateKeyInfo = new ASN1(in);
        init();
    }

    /**
     * Decode from ASN.1 form.
     *
     * @param encodedInfo an DER encoded array of bytes holding the DER
     *		encoded form (ASN.1)
     * @exception com.elronor.crossworks.asn1.CodingException
     *            data is not correct DER encoded ASN.1
     */
    public PrivateKeyInfo(byte[] encodedInfo) throws CodingException  {
        _privateKeyInfo = new ASN1(encodedInfo);
        init();
    }

    /**
     * Provide a string holding the name of the algorithm with which
     * the key subclass is intended to be used.
     *
     * @return the name of the algorithm associated with this key
     */
    @Override
    public String getAlgorithm() {
        return _privateKeyAlgorithm.getTransformationAlgorithm();
    }

    /**
     * Returns an array of Attributes associated with this PrivateKeyInfo. May
     * be null, if there are no such attributes available.
     *
     * @return An array of Attributes
     */
    public Attribute[] getAttributes() {
        return _attributes;
    }

    /**
     * Return the DER encoded form of this private key
     *
     * @return the DER encoded form of this private key
     */
    @Override
    public byte[] getEncoded() {
        return _privateKeyInfo.getBytes();
    }


    /**
     * Provide a string holding the name of the externnal encoding
     * format for this key.
     *
     * @return the name of the customary external encoding format
     */
    @Override
    public String getFormat() {
        return "PKCS#8";
    }


    /**
     * Returns the PrivateKey ignoring any additional attributes.
     * This is useful when the attributes are not used. This call
     * will fail if the PrivateKeyInfo object does not supply enough data.
     *
     * @return the actual private key
     * @exception java.security.GeneralSecurityException security problems
     */
    public PrivateKey getPrivateKeyWithoutAttributes()
        throws GeneralSecurityException {
        byte[] encodedKey = DerCoder.encode(this.toASN1ObjectWithoutAttributes());
        PKCS8EncodedKeySpec encodedKeySpec = new PKCS8EncodedKeySpec(encodedKey);

        // Map rsaEncryption to the rsa algorithm for the key factory lookup
        AlgorithmIdentifier algorithm = _privateKeyAlgorithm;
        if (algorithm.equals(AlgorithmIdentifier.rsaEncryption)) {
            algorithm = (AlgorithmIdentifier)AlgorithmIdentifier.rsa.clone();
        }
        KeyFactory keyFactory =
            algorithm.getSecurityAlgorithm().getKeyFactory();
        return keyFactory.generatePrivate(encodedKeySpec);
    }


    /**
     * Return the ASN.1 form.
     *
     * @return the ASN.1 form of this object
     * @exception com.elronor.crossworks.asn1.CodingException
     *            data is not correct DER encoded ASN.1
     */
    public ASN1Object toASN1Object() throws CodingException {
        return _privateKeyInfo.toASN1Object();
    }

    /**
     * Return a human-readable, single line description of this PrivateKeyInfo.
     *
     * @return a human-readable description which this PrivateKeyInfo
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();

        buf.append("This PrivateKeyInfo contains a ");
        buf.append(_privateKeyAlgorithm.getName()).append(" key.");

        return buf.toString();
    }


    protected ASN1Object toASN1ObjectWithoutAttributes()
        throws CodingException {
        SEQUENCE sequence = new SEQUENCE();
        sequence.addComponent(new INTEGER(_version));
        sequence.addComponent(_privateKeyAlgorithm.toASN1Object());
        sequence.addComponent(new OCTET_STRING(_encodedPrivateKey));
        return sequence;
    }


    protected void decode(byte[] encodedKey) throws CodingException {
    }

    protected byte[] encode() {
        return null;
    }

    protected void init() throws CodingException {
        _version = ((BigInteger)_privateKeyInfo.getComponentAt(0)
                        .getValue()).intValue();

        _privateKeyAlgorithm = new AlgorithmIdentifier(_privateKeyInfo.getComponentAt(1));

        _encodedPrivateKey = (byte[])_privateKeyInfo.getComponentAt(2).getValue();

        // The PrivateKeyInfo might be extended by attributes,
        if (_privateKeyInfo.countComponents()>3) {
            ASN1Object attributesComponent = _privateKeyInfo.getComponentAt(3);
            if (attributesComponent.isA(ASN.ContextSpecific)) {
                ASN1Object asnAttrs = ((ContextSpecific)attributesComponent).getValueAsSequence();
                _attributes = (Attribute[])asnAttrs.parseSequenceOf(Attribute.class);
            }
        }

        decode(_encodedPrivateKey);

    }

    protected int _version;
    protected AlgorithmIdentifier _privateKeyAlgorithm;
    protected byte[] _encodedPrivateKey;
    protected ASN1 _privateKeyInfo;
    protected Attribute[] _attributes;
}
