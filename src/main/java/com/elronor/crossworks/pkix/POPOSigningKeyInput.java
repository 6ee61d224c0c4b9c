package com.elronor.crossworks.pkix;

import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.x509.GeneralName;
import com.elronor.crossworks.x509.PublicKeyInfo;

import java.security.GeneralSecurityException;
import java.security.PublicKey;

import javax.crypto.SecretKey;

/**
 * <code>POPOSigningKeyInput</code> is an ASN.1 type part of the
 * <code>POPOSigningKey</code> type.
 *
 * <pre>
      POPOSigningKeyInput ::= SEQUENCE {
           authInfo            CHOICE {
           sender              [0] GeneralName,
           publicKeyMAC        [1] PKMACValue },   
           publicKey           SubjectPublicKeyInfo }  -- from CertTemplate
  </pre>

  * @see POPOSigningKeyInputVersionOne
 */
public abstract class POPOSigningKeyInput {

    /**
     * the <code>SubjectPublicKeyInfo</code> containing the
     * public key portion of the end-entity key pair
     */
    protected PublicKeyInfo _publicKey;

    /**
     * a representation of the sender's name
     */
    protected GeneralName _sender;

    /**
     * a MAC of the DER-encoded public key, based on a shared secret value
     */
    protected byte[] _publicKeyMac;

    /**
     * the AlgorithmIdentifier of the MAC algorithm
     */
    protected AlgorithmIdentifier _publicKeyMacAlg;


    /**
     * Used when the fields are filled later by decode, as POPOSigningKey does through
     * createPOPOSigningKeyInput.
     */
    public POPOSigningKeyInput() {}


    /**
     * Constructs a <code>POPOSigningKeyInput</code> object from 
     * a public key and a MAC of the public key including on the
     * DER-encoding of the public key.
     *
     * @param publicKey  the public key 
     * @param macAlg   the algorithm identifier representing the MAC
     *                 algorithm and its parameters
     * @param sharedSecret  the secret value shared by sender and recipient
     */
    public POPOSigningKeyInput( final PublicKey publicKey,
                                final AlgorithmIdentifier macAlg,
                                final SecretKey sharedSecret )
                                    throws CodingException, GeneralSecurityException {
        // The public key must be set first because macPublicKey reads it back through
        // getPublicKey.
        setPublicKey( new PublicKeyInfo( publicKey ) );
        macPublicKey( macAlg, sharedSecret );
    }


    /**
     * Constructs a <code>POPOSigningKeyInput</code> object from
     * a <code>PublicKey</code> structure and a GeneralName
     * representing the subject's X.500 name.
     *
     * @param publicKey  the public key 
     * @param sender  a name representation of the sender of the request
     */
    public POPOSigningKeyInput( final PublicKey publicKey,
                                final GeneralName sender )
                                    throws CodingException {
        // The sender path sets no MAC, so encoders choose the sender alternative.
        setPublicKey( new PublicKeyInfo( publicKey ) );
        setSender( sender );
    }


    /**
     * Constructs a <code>POPOSigningKeyInput</code> object from a decoded
     * ASN.1 element.
     *
     * @param obj  the ASN.1 object to be parsed into
     *             a POPOSigningKeyInput object
     *
     * @throws CodingException if an error occurs while decoding
     */
    public POPOSigningKeyInput( final ASN1Object obj )
                                            throws CodingException {
        // decode is abstract, so it runs in the subclass before that subclass's own field
        // initializers.
        decode( obj );
    }


    /**
     * (ASN1Type)
     *
     * @param obj the ASN1Object to decode
     *
     * @exception CodingException if an error occurs while decoding
     *
     * @see ASN1Type#decode
     */
    public abstract void decode( final ASN1Object obj )
                                       throws CodingException;

    
    /**
     * (ASN1Type)
     *
     * @exception CodingException if an error occurs while encoding
     *
     * @see ASN1Type#toASN1Object
     */
    public abstract ASN1Object toASN1Object() throws CodingException;

    
    /**
     * Return the subject's PublicKey, if any.
     *
     * @return PublicKey
     */
    public PublicKeyInfo getPublicKey( ) {
        return _publicKey;
    }


    /**
     * Return the public key MAC, if any.
     *
     * @return the MAC bytes
     */
    public byte[] getPublicKeyMAC( ) {
        // Returns the stored array itself, not a copy.
        return _publicKeyMac;
    }


    /**
     * Return the AlgorithmIdentifier, if any.
     *
     * @return AlgorithmIdentifier
     */
    public AlgorithmIdentifier getPublicKeyMACAlgorithm( ) {
        return _publicKeyMacAlg;
    }


    /**
     * Return the GeneralName representation of the sender's name, if any.
     *
     * @return GeneralName
     */
    public GeneralName getSender( ) {
        return _sender;
    }


    /**
     * Set the sender name for the POPOSigningKeyInput.
     *
     * @param name the sender name
     */
    public void setSender( GeneralName name ) {
        this._sender = name;
    }


    /**
     * Set the public key to be proven.
     *
     * @param publicKey the public key
     */
    public void setPublicKey( PublicKeyInfo publicKey ) {
        this._publicKey = publicKey;
    }


    /**
     * Set the Public Key MAC.
     *
     * @param publicKeyMAC the public key MAC
     */
    public void setPublicKeyMAC( byte[] publicKeyMAC ) {
        this._publicKeyMac = publicKeyMAC;
    }


    /**
     * Set the Public Key MAC Algorithm.
     *
     * @param algID the algorithm identifier
     */
    public void setPublicKeyMACAlgorithm( AlgorithmIdentifier algID ) {
        this._publicKeyMacAlg = algID;
    }


    /**
     * Set the public key MAC for Proof of Possession of Signing Key.
     *
     * @param macAlg        the MAC algorithm and its parameters
     * @param sharedSecret  the password authentication key.
     *
     */
    public void macPublicKey( final AlgorithmIdentifier macAlg,
                                     SecretKey sharedSecret )
                              throws GeneralSecurityException {
        // Calculate the MAC of the PublicKeyInfo
        PasswordBasedMac pbMac = new PasswordBasedMac();

        // The MAC parameters come from macAlg, so the same identifier must accompany the MAC for
        // the receiver to recompute it.
        pbMac.init( sharedSecret, macAlg.getAlgorithmParameterSpec() );

        // The MAC covers the encoded SubjectPublicKeyInfo, so the public key must be set before
        // this call.
        byte[] rawBytes = getPublicKey().getEncoded();

        // Both fields change only if calculate succeeds; on an exception the earlier MAC and
        // algorithm stay in place.
        _publicKeyMac = pbMac.calculate( rawBytes );
        _publicKeyMacAlg = macAlg;
    }


    /**
     * Get a <code>String</code> representation of this
     * object.  The <code>String</code> is formated for
     * human-readable output.
     *
     * @return String  people output.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append( "\nPublic Key: " );
        // Requires the public key to be set.
        buf.append( _publicKey.toString() );
        return buf.toString();
    }

}
