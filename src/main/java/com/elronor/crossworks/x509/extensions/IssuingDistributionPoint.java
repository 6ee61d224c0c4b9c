/*
 * Decodes and re-encodes the CRL issuing distribution point extension, a SEQUENCE of optional
 * context-tagged fields: [0] a distribution point name, [1] onlyContainsUserCerts, [2]
 * onlyContainsCACerts, [3] reason flags and [4] indirectCRL. The three booleans each carry a Valid
 * flag that records whether the field was present. toASN1Object writes back only present fields,
 * so the output follows what decode read. toASN1Object also caches the rebuilt sequence in
 * _issuingDistributionPoint.
 */
package com.elronor.crossworks.x509.extensions;

import com.elronor.crossworks.asn1.ASN;
import com.elronor.crossworks.asn1.ASN1;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.BOOLEAN;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.ContextSpecific;
import com.elronor.crossworks.asn1.ObjectID;
import com.elronor.crossworks.asn1.SEQUENCE;
import com.elronor.crossworks.x509.GeneralNames;
import com.elronor.crossworks.x509.RDN;

public class IssuingDistributionPoint extends V3Extension {

  private ASN1 _issuingDistributionPoint;
  /**
   * A [0] name is held here as GeneralNames, or in the RDN field below.
   */
  private GeneralNames _gDistributionPoint = null;
  private RDN _rDistributionPoint = null;
  private boolean _onlyContainsUserCerts;
  /**
   * The Valid flags start false, and only decode sets them, so a freshly built instance encodes as
   * an empty SEQUENCE.
   */
  private boolean _onlyUserCertsValid = false;
  private boolean _onlyContainsCACerts;
  private boolean _onlyCACertsValid = false;
  private ReasonCode _onlySomeReasons;
  private boolean _indirectCRL;
  private boolean _indirectCRLValid = false;

  public IssuingDistributionPoint(){
  } 

  public void decode( ASN1Object obj ) throws CodingException {
    _issuingDistributionPoint = new ASN1(obj);
    for ( int i = 0; i < _issuingDistributionPoint.countComponents(); i++ ) {
      // Each component is cast to ContextSpecific, so an untagged component fails with
      // ClassCastException.
      ContextSpecific o = (ContextSpecific)_issuingDistributionPoint.getComponentAt(i);
      if ( o.getAsnType().getTag() == 0 ) {
        ContextSpecific name = (ContextSpecific)o.getValue();
        if( name.getAsnType().getTag() == 0 ) {
          ASN1Object nameValue = (ASN1Object) name.getValue();
          // The full name may arrive wrapped in another context-specific layer, which is read as a
          // sequence. Otherwise the value itself is passed to GeneralNames.
          _gDistributionPoint = nameValue.isA(ASN.ContextSpecific) ? new GeneralNames( name.getValueAsSequence() )
              : new GeneralNames( nameValue );
        }
        else if ( name.getAsnType().getTag() == 1 ) {
          _rDistributionPoint = new RDN( (ASN1Object)name.getValue() );
        }
      }
      else if ( o.getAsnType().getTag() == 1 ) {
        // Presence is recorded before the value is read, so toASN1Object re-emits the field even
        // when it is false.
        _onlyUserCertsValid = true;
        BOOLEAN bool = (BOOLEAN)o.getValueAs(ASN.BOOLEAN);
        _onlyContainsUserCerts = ((Boolean)bool.getValue()).booleanValue();
      }
      else if ( o.getAsnType().getTag() == 2 ) {
        _onlyCACertsValid = true;
        BOOLEAN bool = (BOOLEAN)o.getValueAs(ASN.BOOLEAN);
        _onlyContainsCACerts = ((Boolean)bool.getValue()).booleanValue();
      }
      else if ( o.getAsnType().getTag() == 3 ) {
        _onlySomeReasons = new ReasonCode( (ASN1Object)o.getValue() );
      }
      else if ( o.getAsnType().getTag() == 4 ) {
        _indirectCRLValid = true;
        BOOLEAN bool = (BOOLEAN)o.getValueAs(ASN.BOOLEAN);
        _indirectCRL = ((Boolean)bool.getValue()).booleanValue();
      }
      else {
        // Tags above 4 stop decoding with a CodingException instead of being skipped.
        throw new CodingException( "Unsupported IssuingDistributionPoint field: " + o );
      }
    }
  }

  public ASN1Object toASN1Object() throws CodingException {
    SEQUENCE seq = new SEQUENCE();

    // If both name forms were set, only the GeneralNames form is written, because the else-if
    // skips the RDN.
    if( _gDistributionPoint != null ) {
      // The inner tag selects the name choice (0 for GeneralNames, 1 for RDN), and the outer [0]
      // marks the distributionPoint field.
      seq.addComponent( new ContextSpecific( 0, new ContextSpecific(0, _gDistributionPoint.toASN1Object() )));
    } else if( _rDistributionPoint != null ) {
      seq.addComponent( new ContextSpecific( 0, new ContextSpecific(1, _rDistributionPoint.toASN1Object() )));
    }

    if ( _onlyUserCertsValid ) {
      seq.addComponent( new ContextSpecific( 1, new BOOLEAN(_onlyContainsUserCerts, true) ));
    }
    if ( _onlyCACertsValid ) {
      seq.addComponent( new ContextSpecific( 2, new BOOLEAN(_onlyContainsCACerts, true) ));
    }
    if ( _onlySomeReasons != null ) {
      seq.addComponent( new ContextSpecific( 3, _onlySomeReasons.toASN1Object() ));
    }
    if ( _indirectCRLValid ) {
      seq.addComponent( new ContextSpecific( 4, new BOOLEAN(_indirectCRL, true) ));
    }

    _issuingDistributionPoint = new ASN1(seq);
    return seq;
  }

  public ObjectID getObjectID() {
    return ObjectID.issuingDistributionPoint;
  }

  public String toString() {
    StringBuffer buf = new StringBuffer();
    if ( _gDistributionPoint != null ) {
      buf.append("\n").append("Distribution Point: ").append(_gDistributionPoint.toString());
    }
    if ( _rDistributionPoint != null ) {
      buf.append("\n").append("Distribution Point: ").append(_rDistributionPoint.toString());
    }
    if ( _onlyUserCertsValid ) {
      buf.append("\n").append( "onlyContainsUserCerts: ").append( _onlyContainsUserCerts );
    }
    if ( _onlyCACertsValid ) {
      buf.append("\n").append( "onlyContainsCACerts: ").append( _onlyContainsCACerts );
    }
    if ( _onlySomeReasons != null ) {
      buf.append("\n").append( "ReasonFlags: ").append( _onlySomeReasons.toString() );
    }
    if ( _indirectCRLValid ) {
      buf.append("\n").append( "indirectCRL: " ).append( _indirectCRL );
    }
    return buf.toString();
  }

}
