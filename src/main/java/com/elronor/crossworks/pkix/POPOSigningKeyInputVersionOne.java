package com.elronor.crossworks.pkix;

import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.asn1.ASN1Choice;
import com.elronor.crossworks.asn1.ASN1ChoiceMap;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.BIT_STRING;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.SEQUENCE;
import com.elronor.crossworks.x509.GeneralName;
import com.elronor.crossworks.x509.PublicKeyInfo;

import java.security.GeneralSecurityException;
import java.security.PublicKey;

import javax.crypto.SecretKey;

/**
 * <code>POPOSigningKeyInputVersionOne</code> is an ASN.1 type part of the
 * <code>POPOSigningKey</code> type.
 *
 * <pre>
      <!-- SEQUENCE is implied -->
    authInfo      CHOICE {
         sender      [0] Name,
         publicKeyMac   PasswordBasedMac [1] PKMacValue },
         publicKey      SubjectPublicKeyInfo }
  </pre>
 *
 */
public class POPOSigningKeyInputVersionOne extends POPOSigningKeyInput {

    /** 
     * The CMP v1 AuthorizationInfo type is a choice between:<br>
     *  <code>GeneralName</code> for [0] <br>
     *  <code>BIT_STRING</code> holding the public key MAC for [1] <br>
     */
    protected static class AuthInfo extends ASN1Choice {

        /**
         * Decodes an existing authInfo choice.
         */
        public AuthInfo( ASN1Object obj ) throws CodingException {
            super( obj );
        }

        /**
         * Builds a choice from a tag (0 sender, 1 MAC) and its value.
         */
        public AuthInfo( int aTag, Object anASN1ObjectOrType ) {
            super( aTag, anASN1ObjectOrType );
        }

        protected ASN1ChoiceMap getDefaultChoiceMap( ) {
            // Registration order gives the tags: GeneralName is [0] and BIT_STRING is [1],
            // matching the casts in decode.
            ASN1ChoiceMap map = new ASN1ChoiceMap();
            map.addContextSpecific( GeneralName.class );
            map.addContextSpecific( BIT_STRING.class );
            return map; 
        } 

    }


    /**
     * Constructs a <code>POPOSigningKeyInputVersionOne</code> object.
     */
    public POPOSigningKeyInputVersionOne() {}


    /**
     * Constructs a <code>POPOSigningKeyInputVersionOne</code> object from
     * a public key and a MAC of the public key including on the
     * DER-encoding of the public key.
     *
     * @param publicKey  the public key 
     * @param macAlg   the algorithm identifier representing the MAC
     *                 algorithm and its parameters
     * @param sharedSecret  the secret value shared by sender and recipient
     */
    public POPOSigningKeyInputVersionOne( final PublicKey publicKey,
                                          final AlgorithmIdentifier macAlg,
                                          final SecretKey sharedSecret )
                                               throws CodingException, GeneralSecurityException {
        super( publicKey, macAlg, sharedSecret );
    }


    /**
     * Constructs a <code>POPOSigningKeyInputVersionOne</code> object from
     * a <code>PublicKey</code> structure and a GeneralName
     * representing the subject's X.500 name.
     *
     * @param publicKey  the public key 
     * @param sender  a name representation of the sender of the request
     */
    public POPOSigningKeyInputVersionOne( final PublicKey publicKey,
                                          final GeneralName sender )
                                               throws CodingException {
        super( publicKey, sender );
    }


    /**
     * Constructs a <code>POPOSigningKeyInputVersionOne</code> object from a decoded
     * ASN.1 element.
     *
     * @param obj  the ASN.1 object to be parsed into
     *             a POPOSigningKeyInputVersionOne object
     *
     * @throws CodingException if an error occurs while decoding
     */
    public POPOSigningKeyInputVersionOne( final ASN1Object obj )
                                             throws CodingException {
        super( obj );
    }


    /**
     * (ASN1Type)
     *
     * @exception CodingException if an error occurs while decoding
     *
     * @see ASN1Type#decode
     */
    public void decode( final ASN1Object obj ) throws CodingException {
        final AuthInfo authInfo = new AuthInfo( obj.getComponentAt( 0 ) );
        // Tag 0 carries the sender name.
        if( authInfo.getTag() == 0 ) {
            setSender( (GeneralName) authInfo.getChoice() );
        } else if( authInfo.getTag() == 1 ) {
            BIT_STRING mac = (BIT_STRING) authInfo.getChoice();
            // Only the MAC bytes are carried here, so after decode the MAC algorithm stays unset.
            setPublicKeyMAC( (byte[]) mac.getValue() );
        } else {
            // Any tag other than 0 or 1 is rejected.
            throw new CodingException( "Invalid tag " + authInfo.getTag()
                                       + " for authInfo in POPOSigningKeyInputVersionOne." );
        }
        
        // Component 1 is always the public key.
        setPublicKey( new PublicKeyInfo( obj.getComponentAt( 1 ) ) );
    }

    
    public ASN1Object toASN1Object() throws CodingException {
        final SEQUENCE popInput = new SEQUENCE();

        // When both are set the MAC takes precedence over the sender; when neither is set, only
        // the public key is written.
        if( getPublicKeyMAC() != null ) {
            popInput.addComponent( new AuthInfo( 1, new BIT_STRING( getPublicKeyMAC() ) ) );
        } else if( getSender() != null ) {
            popInput.addComponent( new AuthInfo( 0, getSender() ) );
        }
        // Requires _publicKey to be set.
        popInput.addComponent( _publicKey.toASN1Object() );

        return popInput;
    }



}
