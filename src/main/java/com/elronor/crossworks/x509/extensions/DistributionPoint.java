/*
 * Models one CRL distribution point entry: an ASN.1 SEQUENCE of optional context-tagged fields.
 * Tag [0] holds a name that is either GeneralNames or an X500Name, [1] holds a one-byte
 * ReasonFlags value, and [2] holds the CRL issuer's GeneralNames. decode or the setters fill these
 * fields. toASN1Object writes back only the fields that are set, in tag order. The value -1 in
 * reason means no reasons, and getFirstUrl and toString read the same fields.
 */
package com.elronor.crossworks.x509.extensions;

import com.elronor.crossworks.asn1.ASN;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.ASN1Type;
import com.elronor.crossworks.asn1.BIT_STRING;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.ContextSpecific;
import com.elronor.crossworks.asn1.SEQUENCE;
import com.elronor.crossworks.util.InternalErrorException;
import com.elronor.crossworks.x509.GeneralNames;
import com.elronor.crossworks.x509.X500Name;

import java.net.URL;

public class DistributionPoint implements ASN1Type {

    // ReasonFlags bit constants
    public static final int unused = 128;
    /**
     * Bit n of the ReasonFlags BIT STRING is 0x80 >> n in its first byte, so keyCompromise (bit 1)
     * is 64 and certificateHold (bit 6) is 2. Values can be OR-ed together, for example 64|8 = 72.
     */
    public static final int keyCompromise = 64;
    public static final int cACompromise = 32;
    public static final int affiliationChanged = 16;
    public static final int superseded = 8;
    public static final int cessationOfOperation = 4;
    public static final int certificateHold = 2;

    private ASN1Type name; // GeneralNames or Name
    /**
     * -1 means the reasons field is absent. Any other value is treated as the first ReasonFlags
     * byte.
     */
    private int reason;
    private GeneralNames cRLIssuer;

    public DistributionPoint( ) {
        reason = -1;
    }

    public DistributionPoint( ASN1Object distributionPoint ) throws CodingException {
        decode( distributionPoint );
    }

    public void decode( ASN1Object distributionPoint ) throws CodingException {
        // The reason field is reset before parsing, so an encoding without a [1] field leaves
        // reason at -1 and it is not re-emitted.
        reason = -1;
        if( !distributionPoint.isA( ASN.SEQUENCE ) ) {
            throw new CodingException( "Invalid DistributionPoint encoding." );
        }

        for( int i = 0 ; i < distributionPoint.countComponents() ; i++ ) {
            ASN1Object obj = distributionPoint.getComponentAt( i );
            // Every field of the sequence must be context-specific. A bare universal element ends
            // decoding with a CodingException.
            if( !obj.isA( ASN.ContextSpecific ) ) {
                throw new CodingException( "Invalid DistributionPoint encoding of element." );
            }
            ContextSpecific conSpec = (ContextSpecific)obj;
            switch( conSpec.getTag() ) {
                case 0:
                    // Tag [0] wraps a further context-specific choice, which
                    // decodeDistributionPointName resolves into GeneralNames or X500Name.
                    decodeDistributionPointName( (ContextSpecific)conSpec.getValue() );
                    break;
                case 1:
                    ASN1Object o = (ASN1Object)conSpec.getValue();
                    if( o.isA( ASN.BIT_STRING ) ) {
                        // Only the first byte of the bit string is kept, so any flags in later
                        // bytes are dropped.
                        reason = ((byte[])((BIT_STRING)o).getValue())[0];
                    } else {
                        throw new CodingException( "DistributionPoint expected BIT_STRING for ReasonFlags, got " +
                            o.getClass().getName() );
                    }
                    break;
                case 2:
                    cRLIssuer = new GeneralNames( conSpec.getValueAsSequence() );
                    break;
                default:
                    // Unknown tags are reported on stderr and skipped, so decoding continues with
                    // the next field.
                    System.err.println( "Unsupported DistributionPoint type: " + conSpec.getTag() );
                    break;
            }
        }
    }

    protected void decodeDistributionPointName( ContextSpecific distPointName ) throws CodingException {
        // Inner tag 0 is the full name as GeneralNames, and inner tag 1 is an X500Name. Any other
        // tag is rejected.
        if( distPointName.getTag() == 0 ) {
            name = new GeneralNames( distPointName.getValueAsSequence() );
        } else if( distPointName.getTag() == 1 ) {
            name = new X500Name( (ASN1Object)distPointName.getValue() );
        } else {
            throw new CodingException( "Unknown choice for DistributionPointName: " + distPointName.getTag() );
        }
    }

    public ASN1Object toASN1Object() throws CodingException {
        SEQUENCE distribution_point = new SEQUENCE();

        if( name != null ) {
            int tag = -1;

            // This class assigns name only GeneralNames or X500Name, through
            // decodeDistributionPointName and the checked setter. The inner choice tag is taken
            // from that type.
            if( name instanceof GeneralNames ) {
                tag = 0;
            } else if( name instanceof X500Name ) {
                tag = 1;
            } else {
                throw new InternalErrorException( "DistributionPointName: Unknown type [create]!" );
            }

            ASN1Object distribution_point_name =
                new ContextSpecific( tag, name.toASN1Object() );
            // The value is wrapped twice: the inner tag selects the name choice, and the outer [0]
            // marks the distributionPoint field.
            distribution_point.addComponent( new ContextSpecific( 0, distribution_point_name ) );
        }
        if( reason != -1 ) {
            // The int is narrowed to one byte. For example, 72 becomes 0x48, a one-byte bit string
            // with keyCompromise and superseded set.
            byte[] reasonFlags = new byte[] { (byte) reason };
            distribution_point.addComponent( new ContextSpecific( 1, new BIT_STRING( reasonFlags ) ) );
        }
        if( cRLIssuer != null ) {
            distribution_point.addComponent( new ContextSpecific( 2, cRLIssuer.toASN1Object() ) );
        }

        return distribution_point;
    }

    public void setDistributionPointName( ASN1Type distributionPointName )
        throws IllegalArgumentException {
        if( distributionPointName instanceof GeneralNames || distributionPointName instanceof X500Name ) {
            // Save reference
            name = distributionPointName;
        } else {
            throw new IllegalArgumentException( "Only instances of GeneralNames or Name are accepted!" );
        }
    }

    public void setReasons( int reasons ) {
        reason = reasons;
    }

    public void setCrlIssuer( GeneralNames crlIssuer ) {
        cRLIssuer = crlIssuer;
    }

    public ASN1Type getDistributionPointName() {
        return name;
    }

    public int getReasons() {
        return reason;
    }

    public GeneralNames getCrlIssuer() {
        return cRLIssuer;
    }

    public URL getFirstUrl() {
        ASN1Type t = getDistributionPointName();
        // An X500Name or an absent name gives null here. Only a GeneralNames name is asked for its
        // first URL.
        if (t instanceof GeneralNames) {
          return ((GeneralNames)t).getFirstUrl();
        } else return null;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        if( name != null ) {
            buf.append( name.toString() );
        }
        // Each matching flag appends its name followed by '|'. For reason 72 this gives
        // "keyCompromise|superseded|".
        if( (reason > 0) ) {
            buf.append( "\nreason: " );
            if( (reason & keyCompromise) > 0 ) {
                buf.append( "keyCompromise|");
            }
            if( (reason & cACompromise) > 0 ) {
                buf.append( "cACompromise|");
            }
            if( (reason & affiliationChanged) > 0 ) {
                buf.append( "affiliationChanged|" );
            }
            if( (reason & superseded) > 0 ) {
                buf.append( "superseded|" );
            }
            if( (reason & cessationOfOperation) > 0 ) {
                buf.append( "cessationOfOperation|" );
            }
            if( (reason & certificateHold) > 0 ) {
                buf.append( "certificateHold|" );
            }
            // Drops the last character, which is the trailing '|' of the last flag name appended.
            buf.setLength( buf.length() - 1 );
        }
        if( cRLIssuer != null ) {
            buf.append( "CRL Issuer=" ).append( cRLIssuer.toString() );
        }

        return buf.toString();
    }
}
