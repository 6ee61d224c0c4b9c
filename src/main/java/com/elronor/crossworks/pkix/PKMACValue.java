package com.elronor.crossworks.pkix;

import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.ASN1Type;
import com.elronor.crossworks.asn1.BIT_STRING;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.SEQUENCE;
import com.elronor.crossworks.util.Util;

import java.util.Arrays;

/**
 * <code>PKMACValue</code> is the output of a MAC used in
 * the Password-Based MAC scheme.
 */
public class PKMACValue implements ASN1Type {

    /**
     * the algorithm for generating the MAC
     */
    protected AlgorithmIdentifier algId;

    /**
     * the generated MAC value
     */
    protected byte[] value;

    //------------------------------------------------
    // Constructors
    //------------------------------------------------


    /**
     * Constructs an empty <code>PKMACValue</code> object.
     */
    public PKMACValue() {
    }

    
    /**
     * Construct a <code>PKMACValue</code> instance.
     *
     * @param value    generated MAC value
     * @param algId    algorithm identifier used to generate the MAC
     */
    public PKMACValue( byte[] value,  AlgorithmIdentifier algId ) {
        // setValue copies the array, so later changes to the caller's array do not alter this MAC.
        this.setValue( value );
        this.setAlgId( algId );
    }

    //------------------------------------------------
    // ASN1Type interface
    //------------------------------------------------


    /**
     * (ASN1Type)
     *
     * @throws CodingException  if an error occurs while decoding
     *
     * @see com.elronor.crossworks.asn1.ASN1Type#decode
     */
    public void decode( ASN1Object asnObj ) throws CodingException {
        // Component 0 is the algorithm and component 1 the BIT STRING, matching the order written
        // by toASN1Object.
        this.algId = new AlgorithmIdentifier( asnObj.getComponentAt( 0 ) );
        // Assigned directly rather than through setValue.
        this.value = (byte[]) asnObj.getComponentAt( 1 ).getValue();
    }


    /**
     * (ASN1Type)
     *
     * @throws CodingException  if an error occurs while encoding
     *
     * @see com.elronor.crossworks.asn1.ASN1Type#toASN1Object
     */
    public ASN1Object toASN1Object() throws CodingException {
        // The algorithm goes first and the MAC bytes second; decode depends on this order.
        SEQUENCE pkMACValue = new SEQUENCE();

        // The algId
        pkMACValue.addComponent( algId );

        // The BIT_STRING which holds the bytes.
        pkMACValue.addComponent( new BIT_STRING( value ) );

        return pkMACValue;
    }


    /**
     * Standard <code>equals</code> method.
     */
    public boolean equals( Object obj ) {
        // instanceof also accepts subclasses of PKMACValue.
        if( obj == null || !(obj instanceof PKMACValue) )
            return false;

        PKMACValue pkMACValue = (PKMACValue)obj;

        // Check the AlgorithmIdentifiers are equal
        if( !algId.equals( pkMACValue.algId ) ) {
            return false;
        }

        // Ensure the bytes are equal.
        if( !Arrays.equals( value, pkMACValue.value ) ) {
            return false;
        }
        return true;
    }


    /**
     * @exception AssertionError always; this class does not support the use
     * of its instances as keys in <code>Hashtables</code>.
     */
    public int hashCode() {
        // Fails only when assertions are enabled; otherwise every instance hashes to 42, which is
        // consistent with equals.
        assert false : "hashCode not designed";
        return 42; // any arbitrary constant will do 
    }


    /**
     * Return the AlgorithmIdentifier used to generate the MAC.
     */
    public AlgorithmIdentifier getAlgId( ) {
        return algId;
    }


    /**
     * Set the AlgorithmIdentifier used to generate the MAC.
     */
    public void setAlgId( AlgorithmIdentifier value ) {
        algId = value;
    }


    /**
     * Return the value of the MAC.
     */
    public byte[] getValue( ) {
        // A copy, so callers cannot change the stored MAC through the returned array.
        return (null == value) ? null : value.clone();
    }


    /**
     * Set the value of the MAC.
     */
    public void setValue( byte[] value ) {
        this.value = (null == value) ? null : value.clone();
    }


    /**
     * Returns a human-readable <code>String</code> representation
     * of this object.
     */
    public String toString( ) {
        StringBuffer buf = new StringBuffer( );

        buf.append( "PKMACValue.algId: " );
        // Requires algId to be set.
        buf.append( algId.toString( ) );
        buf.append( "\n" );
        
        buf.append( "PKMACValue.value: " );
        buf.append( Util.toString( this.value ) );
        buf.append( "\n" );

        return buf.toString( );
    }
  
}
