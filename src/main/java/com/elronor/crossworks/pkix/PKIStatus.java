package com.elronor.crossworks.pkix;

import com.elronor.crossworks.asn1.ASN;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.ASN1Type;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.INTEGER;

import java.math.BigInteger;

/**
 * The value of a PKI status (indication of success or failure).
 * <pre>
 * PKIStatus ::= INTEGER {
 *      granted                (0),
 *          -- you got exactly what you asked for
 *      grantedWithMods        (1),
 *          -- you got something like what you asked for; the
 *          -- requester is responsible for checking the rest
 *      rejection              (2),
 *          -- you don't get it, more information elsewhere in the message
 *      waiting                (3),
 *          -- the request body part has not yet been processed, expect to
 *          -- hear more later
 *      revocationWarning      (4),
 *          -- this message contains a warning that a revocation is
 *          -- imminent
 *      revocationNotification (5),
 *          -- notification that a revocation has occurred
 *      keyUpdateWarning       (6)
 *          -- update already done for the oldCertId specified in
 *          -- CertReqMsg
 * }
 * </pre>
 *
 * @see PKIStatusInfo
 */
public class PKIStatus implements ASN1Type {

    /**
     * constant for a granted status value
     */
    public static final PKIStatus granted         = new PKIStatus(PKIStatus.GRANTED);
    /**
     * constant for a grantedWithMods status value
     */
    public static final PKIStatus grantedWithMods = new PKIStatus(PKIStatus.GRANTED_WITH_MODS);
    /**
     * constant for a rejection status value
     */
    public static final PKIStatus rejection       = new PKIStatus(PKIStatus.REJECTION);
    /**
     * constant for a waiting status value
     */
    public static final PKIStatus waiting         = new PKIStatus(PKIStatus.WAITING);
    /**
     * constant for a revocationWarning status value
     */
    public static final PKIStatus revocationWarning     = new PKIStatus(PKIStatus.REVOCATION_WARNING);
    /**
     * constant for a revocationNotification status value
     */
    public static final PKIStatus revocationNotification = new PKIStatus(PKIStatus.REVOCATION_NOTIFICATION);
    /**
     * constant for a keyUpdateWarning status value
     */
    public static final PKIStatus keyUpdateWarning = new PKIStatus(PKIStatus.KEYUPDATE_WARNING);

    /**
     * integer value of a granted status
     */
    protected static final int GRANTED                 = 0;
    /**
     * integer value of a grantedWithMods status
     */
    protected static final int GRANTED_WITH_MODS       = 1;
    /**
     * integer value of a rejection status
     */
    protected static final int REJECTION               = 2;
    /**
     * integer value of a waiting status
     */
    protected static final int WAITING                 = 3;
    /**
     * integer value of a revocationWarning status
     */
    protected static final int REVOCATION_WARNING      = 4;
    /**
     * integer value of a revocationNotification status
     */
    protected static final int REVOCATION_NOTIFICATION = 5;
    /**
     * integer value of a keyUpdateWarning status
     */
    protected static final int KEYUPDATE_WARNING       = 6;
    /**
     * minimum legal integer value of a PKI status
     */
    protected static final int MIN_STATUS_VALUE        = 0;
    /**
     * maximum legal integer value of a PKI status
     */
    protected static final int MAX_STATUS_VALUE        = 6;


    /*
     * integer value of this PKI status
     */
    protected int _status;
    
    
    /**
     * Indexed directly by status value, so the order must match the constants 0 through 6; adding
     * a status means adding a name here and raising MAX_STATUS_VALUE.
     */
    private static final String[] DESCRIPTIONS = { "granted", "grantedWithMods",
       "rejection", "waiting", "revocationWarning", "revocationNotification",
       "keyUpdateWarning" };



    /**
     * Leaves _status at the int default of 0, so an instance built this way reads as granted.
     */
    protected PKIStatus() {}

    /**
     * Constructs a <code>PKIStatus</code> value from an integer.  You can't
     * use this constructor to create invalid status values.
     */
    protected PKIStatus( final int status ) {
        // Rejecting out-of-range values here keeps getDescription's array index within
        // DESCRIPTIONS.
        if( !isValid( status ) ) {
            throw new IllegalArgumentException( "Invalid PKIStatus: " + status );
        }
        _status = status;
    }

    
    /**
     * Constructs a <code>PKIStatus</code> value from a decoded ASN.1 object.
     *
     * @throws CodingException if the ASN.1 object does not contain a valid PKI
     * status
     */
    public PKIStatus( final ASN1Object asnObj ) throws CodingException {
        decode( asnObj );
    }

    /**
     * Decodes a value from an ASN.1 object.
     *
     * @throws NullPointerException if {@code asnObj} is null
     * @throws CodingException if the value in <code>asnObj</code> is not a valid PKI status
     */
    public void decode( final ASN1Object asnObj )
                                            throws CodingException {
        if( !asnObj.isA( ASN.INTEGER ) ) {
            throw new CodingException( "Expected an INTEGER for a PKIStatus value" );
        }

        // The range check runs after the value is narrowed to an int.
        _status = ((BigInteger) asnObj.getValue()).intValue();

        // On failure _status already holds the rejected value, so a caller that catches the
        // exception must not keep using this object.
        if( !isValid( _status ) ) {
            throw new CodingException( "Decoded invalid PKIStatus: " + _status );
        }
    }


    /**
     * Encodes this value in its ASN.1 representation
     */
    public ASN1Object toASN1Object() throws CodingException {
        // Encoded as a plain INTEGER, which decode reads back through the ASN.INTEGER check.
        return new INTEGER( _status );
    }


    /**
     * Returns true if the argument is a PKIStatus object
     * representing the same status value as this object,
     * false otherwise
     */
    @Override
    public boolean equals( final Object obj ) {
        if (obj == null) return false;
        if( obj == this ) return true;
        // Exact class match, so an instance of a subclass never equals one of the shared
        // constants, even with the same status value.
        if( !getClass().equals( obj.getClass() ) ) return false;
        return( _status == ((PKIStatus) obj)._status );
    }


    /**
     * @exception AssertionError always; this class does not support the use
     * of it instances as keys in <code>Hashtables</code>.
     */
    @Override
    public int hashCode() {
        // Fails only when assertions are enabled; otherwise every instance hashes to 42, which
        // stays consistent with equals.
        assert false : "hashCode not designed";
        return 42; // any arbitrary constant will do 
    }


    /**
     * Returns a textual description of this status
     */
    public String getDescription() {
        // Safe only while _status is within 0..6, which the constructors and decode enforce.
        return DESCRIPTIONS[ _status ];
    }


    /**
     * Returns the integer value of this status.
     */
    public int getValue() {
        return _status;
    }


    /**
     * Checks whether an integer is a valid PKI status value (in the range MIN_STATUS_VALUE
     * through MAX_STATUS_VALUE, inclusive).
     */
    public boolean isValid( final int status ) {
        // Reads only the constants, so the constructor can call it before _status is assigned.
        return( (status >= MIN_STATUS_VALUE) && (status <= MAX_STATUS_VALUE) );
    }


    /**
     * Returns a textual dump of this object
     */
    @Override
    public String toString() {
        final StringBuffer buf = new StringBuffer( "PKIStatus: ");
        buf.append( getDescription() );
        return buf.toString();
    }
}
