package com.elronor.crossworks.pkix;

import com.elronor.crossworks.asn1.ASN1Choice;
import com.elronor.crossworks.asn1.ASN1ChoiceMap;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.BIT_STRING;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.INTEGER;

import java.math.BigInteger;

/**
 * <code>POPOPrivKey</code> is an ASN1Choice.
 *
 * <pre>
 * POPOPrivKey ::= CHOICE {
 *         thisMessage       [0]  BIT STRING,         -- possession is proven in this message
 *                                                    -- (contains a MAC of the DER encoded 
 *                                                    -- encryptedPrivKeyInfo structure)
 *         subsequentMessage [1]  SubsequentMessage,  -- possession will be proven in a subsequent message
 *         dhMAC             [2]  BIT STRING,         -- for keys only usable for key agreement 
 *                                                    -- (contains a MAC of the DER encoded 
 *                                                    -- encryptedPrivKeyInfo structure)
 *         agreeMAC         [3]   PKMACValue }
 *
 * SubsequentMessage ::= INTEGER {
 *         encrCert      (0),   -- requests that resulting certificate be encrypted for the
 *                             -- end entity (following which, POP will be proven in a
 *                             -- confirmation message)
 *         challengeResp (1) }  -- may the challenge contained in the CertReqMessage
 *                             -- returned from the CA)
 * </pre>
 *
 * The agreeMAC choice is not supported.
 */
public class POPOPrivKey extends ASN1Choice {

    /**
     * Values carried by the subsequentMessage choice (tag 1).
     */
    public interface SubsequentMessage {

        int encrCert = 0;
        int challengeResp = 1;
    }

    /**
     * Default constructor; creates a SubsequentMessage.encrCert.
     */
    public POPOPrivKey( ) {
        // Tag 1 is subsequentMessage; the default asks for the resulting certificate to be
        // encrypted (encrCert, 0).
        super.setChoice( 1, new INTEGER(SubsequentMessage.encrCert) );
    }


    /**
     * Constructs a <code>POPOPrivKey</code> value from a decoded ASN.1 object.
     *
     * @throws CodingException if an error occurs while decoding
     *
     */
    public POPOPrivKey( ASN1Object asnObj ) throws CodingException {
        decode( asnObj );
    }


    protected ASN1ChoiceMap getDefaultChoiceMap( ) {
        // Each array position is the context tag of that choice: 0 and 2 are BIT STRINGs, 1 is
        // INTEGER, and 3 (agreeMAC) has no type.
        return new ASN1ChoiceMap( null, new Class[] {
                                                        BIT_STRING.class,           // thisMessage [0] BIT STRING,
                                                        INTEGER.class,              // subsequentMessage [1] INTEGER, 
                                                        BIT_STRING.class,           // dhMAC [2] BIT STRING
                                                        null, },                    // agreeMAC [3] not supported

                    true );
    }


    /**
     * Return an <code>int</code> representing the value of this IMPLICIT INTEGER,
     * which is itself a SubsequentMessage.
     */
    public int getSubsequentMessage( ) {
        // Throws ClassCastException unless the current choice is tag 1; check isSubsequentMessage
        // first.
        INTEGER subMsg = (INTEGER) super.getChoice( );
        BigInteger bi = (BigInteger)subMsg.getValue( ); 

        return bi.intValue( );
    }


    /**
     * Returns true if this is a SubsequentMessage choice
     */
    public boolean isSubsequentMessage( ) {
        // Tag 1 is the subsequentMessage alternative; tags 0 and 2 are BIT STRING MACs.
        return (super.getTag( ) == 1);
    }


    /**
     * Set the value of this IMPLICIT INTEGER from one of the
     * SubsequentMessage variants.
     */
    public void setSubsequentMessage( int value ) {
        // Any int is accepted; only 0 (encrCert) and 1 (challengeResp) are defined.
        super.setChoice( 1, new INTEGER(value) );
    }


    /**
     * Returns a human-readable <code>String</code> representation
     * of this object.
     */
    public String toString( ) {
        StringBuffer buf = new StringBuffer( );
        buf.append( "\nthisMessage: " );

        return buf.toString( );
    }


}
