package com.elronor.crossworks.pkix;

import com.elronor.crossworks.asn1.ASN;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.ASN1Type;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.SEQUENCE;

/**
 * <code>PKIStatusInfo</code> is defined as:
 * <pre>
 * PKIStatusInfo ::= SEQUENCE {
 *    status         PKIStatus,
 *    statusString   PKIFreeText    OPTIONAL,
 *    failInfo       PKIFailureInfo OPTIONAL
 * }
 * </pre>
 * where:
 * <ul>
 * <li><code>status</code> is a mandatory field which must be present in all responses
 * <li><code>statusString</code> is an optional description of the status
 * <li><code>failInfo</code> is an optional indication of which checks failed in a request
 * </ul>
 */
public class PKIStatusInfo implements ASN1Type {

    /**
     * the RFC2510 version of this instance (DO NOT EDIT THIS VALUE!)
     */
    protected int _specVersion;

    /**
     * status indicator
     */
    protected PKIStatus _status;

    /**
     * optional textual description of status
     */
    protected PKIFreeText _statusString;

    /**
     * optional indication of failure(s)
     */
    protected PKIFailureInfo _failureInfo;


    /**
     * Constructs a <code>PKIStatusInfo</code> object all of whose fields are
     * set to defaults.
     */
    public PKIStatusInfo() {
        _specVersion = 0;
    }


    /**
     * Constructs a <code>PKIStatusInfo</code> object from the mandatory
     * status indicator.
     */
    public PKIStatusInfo( final PKIStatus status ) {
        this();
        _status = status;
    }


    /**
     * Constructs a <code>PKIStatusInfo</code> object from its three
     * constituent parts.  You may pass null for any of the parts except
     * the status indicator.
     */
    public PKIStatusInfo( final PKIStatus status, final PKIFreeText statusString,
                                                final PKIFailureInfo failureInfo ) {
        this();
        _status        = status;
        _statusString  = statusString;
        _failureInfo   = failureInfo;
    }


    /**
     * Constructs a <code>PKIStatusInfo</code> object from a decoded ASN.1
     * object.
     *
     * @throws CodingException if an error occurs while decoding
     */
    public PKIStatusInfo( final ASN1Object obj ) throws CodingException {
        decode( obj );
    }


    /**
     * Decodes the fields of this object from an ASN1Object.
     *
     * @throws CodingException if the object is malformed
     *
     * @see com.elronor.crossworks.asn1.ASN1Type#decode
     */
    public void decode( final ASN1Object asnObj ) throws CodingException {
        // first component is mandatory PKIStatus info
        _status = new PKIStatus( asnObj.getComponentAt( 0 ) );

        for ( int i = 1; i < asnObj.countComponents(); i++ ) {
            final ASN1Object component = asnObj.getComponentAt( i );
            if( component.isA( ASN.BIT_STRING ) ) {

                // we now have failure info
                _failureInfo = new PKIFailureInfo( component );
            } else {
                // We have a PKIFreeText object
                _statusString = new PKIFreeText( component );
            }
        }
    }


    /**
     * Generates ASN.1 representation for this object.  The encoded value
     * requires the status indicator and omits optional fields which are
     * null.
     *
     * @throws CodingException if an error occurs while encoding
     *
     * @see com.elronor.crossworks.asn1.ASN1Type#toASN1Object
     */
    public ASN1Object toASN1Object() throws CodingException {
        final SEQUENCE ci = new SEQUENCE();

        // First component; mandatory PKIStatus
        // (We don't need to check _specVersion because it has no effect as
        // yet.)
        ci.addComponent( _status );

        // Second component; optional PKIFreeText statusString
        if( _statusString != null )
            ci.addComponent( _statusString );

        // Third component; optional PKIFailureInfo
        if( _failureInfo != null )
            ci.addComponent( _failureInfo );

        return ci;
    }


    /**
     * Returns the indication of success or failure.
     */
    public PKIStatus getStatus() {
        return _status;
    }


    /**
     * Sets the indication of success or failure.
     */
    public void setStatus( final PKIStatus status ) {
        _status = status;
    }


    /**
     * Returns the failure information, which may be null.
     */
    public PKIFailureInfo getFailureInfo() {
        return _failureInfo;
    }


    /**
     * Sets an optional indication of the point(s) at which a request failed.
     * this may be null.
     */
    public void setFailureInfo( final PKIFailureInfo value ) {
        _failureInfo = value;
    }


    /**
     * Returns a textual representation of this object.  The return value
     * is suitable for human viewing.
     */
    @Override
    public String toString() {
        final StringBuffer buf = new StringBuffer();
        buf.append( _status.toString() );
        if( _failureInfo != null ) {
            buf.append( ", " ).append( _failureInfo.toString() );
        }

        if( _statusString != null ) {
            buf.append( ", " ).append( _statusString.toString() );
        }

        return buf.toString();
    }
}
