package com.elronor.crossworks.pkix;

import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.asn1.ASN1;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.ASN1Type;
import com.elronor.crossworks.asn1.BIT_STRING;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.ContextSpecific;
import com.elronor.crossworks.asn1.DerCoder;
import com.elronor.crossworks.asn1.SEQUENCE;
import com.elronor.crossworks.x509.PublicKeyInfo;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Arrays;

/**
 * <code>POPOSigningKey</code> contains the signing input
 * fields, the signature algorithm identifier,
 * and the signature.
 *
 * <pre>
 *     POPOSigningKey ::= SEQUENCE {
 *         poposkInput           [0] IMPLICIT POPOSigningKeyInput OPTIONAL,
 *         algorithmIdentifier   AlgorithmIdentifier,
 *         signature             BIT STRING }
 * </pre>
 *
 * The signature (using <code>algorithmIdentifier</code>) is on the
 * DER-encoded value of <code>poposkInput</code>.  NOTE: If the
 * <code>subject</code> field in the <code>certTemplate</code> is
 * not present, <code>poposkInput</code> must be present and
 * <code>sender</code> must contain a <code>GeneralName</code>
 * representation of the sender's name.
 *
 * NOTES:<br>
 *
 * <ol>
 *      <li>This class actually reflects the abstract POPOSigningKey 
 *      type used as a superclass, from which either direct or indirect 
 *      POPO methods are subclasses.
 *
 *      <li>This class should not be instantiated.
 * </ol>
 */
public abstract class POPOSigningKey implements ASN1Type {

    protected ASN1 _popoSigningKey;

    /**
     * the REQUIRED object containing the signing key information.
     */
    protected POPOSigningKeyInput _poposkInput;

    /**
     * the Algorithm Identifier of the Signature algorithm.  Note This
     * structure does not use a signature structure to perform the signature, it
     * performs the signature directly.
     */
    protected AlgorithmIdentifier _algorithmIdentifier;

    /**
     * the signature BIT STRING.
     */
    protected byte[] _signature;


    //
    // Constructors
    // 

    protected POPOSigningKey() {}

    /**
     * The input and its public key must be set; the signature algorithm follows from the key type,
     * and unsupported keys throw IllegalArgumentException.
     */
    protected POPOSigningKey( final POPOSigningKeyInput poposkInput ) {
        setPopoSigningKeyInput( poposkInput );
        setAlgorithmFromKey( poposkInput.getPublicKey() );
    }

    protected POPOSigningKey( final ASN1Object obj )
                                             throws CodingException {
        // decode calls the abstract createPOPOSigningKeyInput before the subclass constructor body
        // runs, so that factory must not depend on subclass fields.
        decode( obj );
    }

    /**
     * Supplies the version-specific input object that decode fills.
     */
    abstract protected POPOSigningKeyInput createPOPOSigningKeyInput();


    //
    // ASN1Type interface methods
    // 

    /**
     * (ASN1Type)
     *
     * @exception CodingException if an error occurs while decoding
     *
     * @see ASN1Type#decode
     */
    public void decode( final ASN1Object obj )
                                       throws CodingException {
        // decode expects three components in fixed positions; component 0 is the [0] wrapper,
        // whose value is the inner input structure.
        _poposkInput = createPOPOSigningKeyInput();
        _poposkInput.decode((ASN1Object) obj.getComponentAt( 0 ).getValue());

        _algorithmIdentifier = new AlgorithmIdentifier( obj.getComponentAt( 1 ) );

        // Taken from the BIT STRING value as a byte array.
        _signature = (byte [])obj.getComponentAt( 2 ).getValue();
    }


    /**
     * Chooses IMPLICIT or EXPLICIT tagging for the [0] wrapper written by toASN1Object.
     */
    abstract boolean isSigningKeyInputImplicit();

    
    /**
     * (ASN1Type)
     *
     * @exception CodingException if an error occurs while encoding
     *
     * @see ASN1Type#toASN1Object
     */
    public ASN1Object toASN1Object() throws CodingException {
        final SEQUENCE ci = new SEQUENCE();

        // Always writes the [0] input, so _poposkInput must be set before encoding.
        ci.addComponent( new ContextSpecific(0, _poposkInput.toASN1Object(), 
                                             isSigningKeyInputImplicit()) );
        // The algorithm follows the input and precedes the signature, matching decode's indices 1
        // and 2.
        ci.addComponent( _algorithmIdentifier.toASN1Object() );
        ci.addComponent( new BIT_STRING( _signature ) );

        return ci;
    }

    // Get/Set methods
    // 

    /**
     * Retrieve the POPOSigningKeyInput.
     * @return the POPOSigningKeyInput
     */
    public POPOSigningKeyInput getPopoSigningKeyInput( ) {
        return this._poposkInput;
    }


    /**
     * Set the POPOSigningKeyInput.
     * 
     * @param poposkInput the POPOSigningKeyInput 
     */
    public void setPopoSigningKeyInput( POPOSigningKeyInput poposkInput ) {
        this._poposkInput = poposkInput;
    }


    /**
     * Get the AlgorithmIdentifier.
     * @return the AlgorithmIdentifier
     */
    public AlgorithmIdentifier getAlgorithm( ) {
        return _algorithmIdentifier;
    }


    /**
     * Set the AlgorithmIdentifier.
     * @param algorithmIdentifier the alg id
     */
    public void setAlgorithm( AlgorithmIdentifier algorithmIdentifier ) {
        this._algorithmIdentifier = algorithmIdentifier;
    }


    /**
     * Determine the correct signature algorithm to use, given a
     * public key.
     *
     * @param keyInfo info on the sender's public key
     *
     * @throws IllegalArgumentException if the public key algorithm is
     *           not supported for use in certification requests
     */
    public void setAlgorithmFromKey( PublicKeyInfo keyInfo ) {
        // The key type decides the signature algorithm: RSA or rsaEncryption gives
        // sha1WithRSAEncryption, DSA gives dsaWithSHA1, and anything else throws.
        AlgorithmIdentifier keyAlg = keyInfo.getAlgorithm();

        if( keyAlg.equals( AlgorithmIdentifier.rsa ) ||
            keyAlg.equals( AlgorithmIdentifier.rsaEncryption ) ) {
            _algorithmIdentifier = AlgorithmIdentifier.sha1WithRSAEncryption;
        } else if( keyAlg.equals( AlgorithmIdentifier.dsa ) ) {
            _algorithmIdentifier = AlgorithmIdentifier.dsaWithSHA1;
        } else {
            final String message = "Unsupported public key algorithm for PKIX";
            throw new IllegalArgumentException( message );
        }
    }


    /**
     * Retrieve the signature;
     * @return the signature
     */
    public byte[] getSignature( ) {
        // Returns the stored array itself, so changes by the caller alter this object.
        return _signature;
    }


    /**
     * Set the signature.
     *
     * @param signature the signature
     */
    public void setSignature( byte[] signature ) {
        this._signature = signature;
    }


    /**
     * Set this signature from a BIT_STRING.
     *
     * @param signature the signature
     */
    public void setSignature( BIT_STRING signature ) {
        // The BIT STRING's value is cast to a byte array.
        _signature = (byte[]) signature.getValue();
    }


    //
    // Signing methods
    //

    /**
     * Sign the DER encoding of the POPOSigningKeyInput.
     */
    public void sign( final PrivateKey privateKey )
                                    throws GeneralSecurityException {
        // Checked first so a missing input is reported before any JCE lookup.
        if( _poposkInput == null ) {
            throw new GeneralSecurityException(
                "Nothing to sign for proof of possession of the signing key." );
        }
        //
        // Find the JCE transformation representing the
        // algorithm identifier
        //
        final String transform = _algorithmIdentifier.getTransformation();
        // Throws NoSuchAlgorithmException if no installed provider supports the transformation.
        final Signature signature = Signature.getInstance( transform );
        signature.initSign( privateKey );
        //
        // Get the DER encoding of the POPOSigningKeyInput
        // 

        final ASN1Object signData = _poposkInput.toASN1Object();
        // The signed bytes are the DER encoding of the input, which verify re-creates; any change
        // to the input's encoding breaks verification of existing signatures.
        final byte[] encodedPoposkInput = DerCoder.encode( signData );
        signature.update( encodedPoposkInput );

        // Replaces any earlier signature.
        setSignature( signature.sign() );
    }


    /**
     * Verify this signature on the POPOSigningKey.
     *
     * @throws GeneralSecurityException    if the signature is invalid
     */
    public void verify( )
                    throws GeneralSecurityException {
        // Checked before the key is read from the input.
        if( _poposkInput == null ) {
            throw new GeneralSecurityException(
                "Nothing to verify for proof of possession of the signing key." );
        }
        // Get the signing public key.
        final PublicKey verificationKey = _poposkInput.getPublicKey().toPublicKey();

        // Find the JCE transformation representing the
        // algorithm identifier
        //
        final String transform = _algorithmIdentifier.getTransformation();
        final Signature signature = Signature.getInstance( transform );
        signature.initVerify( verificationKey );

        // Get the DER encoding of the POPOSigningKeyInput
        // 
        final ASN1Object signData = _poposkInput.toASN1Object();
        // Must produce the same bytes sign produced, or verification fails.
        final byte[] encodedPoposkInput = DerCoder.encode( signData );
        signature.update( encodedPoposkInput );

        // A false result becomes a SignatureException; a malformed signature can also make verify
        // throw one itself.
        if( !signature.verify( _signature ) ) {
            throw new SignatureException( "Signing key proof of possession failed" );
        }
    }


    //
    // Output
    //

    public String toString() {
        return toString( false );
    }


    /**
     * Return a list of the containing field contents in a
     * nicely formatted list for diagnostic printouts.
     *
     * @return  String formatted for diagnostics
     */
    public String toString( boolean detailed ) {
        // Requires the input and algorithm to be set; Arrays.toString prints "null" for a missing
        // signature.
        final StringBuilder buf = new StringBuilder();

        buf.append( "\nPOPOSigningKeyInput: " ); 
        buf.append( _poposkInput.toString() );

        buf.append( "\nAlgorithmIdentifier: " ); 
        buf.append( _algorithmIdentifier.toString() );

        buf.append( "\nSignature: " );
        buf.append( Arrays.toString( _signature ) );

        return buf.toString();
    }

}
