package com.elronor.crossworks.cms;

import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.asn1.ASN1;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.ASN1Type;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.DerCoder;
import com.elronor.crossworks.asn1.OCTET_STRING;
import com.elronor.crossworks.asn1.SEQUENCE;
import com.elronor.crossworks.util.Util;

/*
 * Represents a DigestInfo: a SEQUENCE of the digest algorithm
 * and the digest as an OCTET STRING.
 */
public class DigestInfo implements ASN1Type {

    private AlgorithmIdentifier digestAlgorithm;
    private byte[] digest;
    /**
     * This is set only by the decoding constructors. The constructor taking an algorithm and a
     * digest leaves it null, and encoding never uses it.
     */
    private ASN1 digestInfo;

    public DigestInfo(AlgorithmIdentifier digestAlgorithm, byte[] digest) {
      this.digestAlgorithm = digestAlgorithm;
      // The array is kept, not copied, so later changes by the caller show in the encoding.
      this.digest = digest;
    }

    /** Initializes a DigestInfo object from its encoded bytes. 
    */
    public DigestInfo( byte[] encodedDigest ) throws CodingException {
      digestInfo = new ASN1( encodedDigest );
      if ( digestInfo != null ) {
        init();
      }
    }

    /** Initializes a DigestInfo object from an ASN1Object object. 
    */
    public DigestInfo( ASN1Object obj ) throws CodingException {
      
      decode(obj);
    }

  public void decode (ASN1Object obj) throws CodingException {
   
      // Decoding replaces both the algorithm and the digest.
      digestInfo = new ASN1( obj );
      if ( digestInfo != null ) {
        init();
      }
  }
    
    /**
     * Expects the algorithm at index 0 and the digest OCTET STRING at index 1.
     */
    public void init() throws CodingException {
      digestAlgorithm = new AlgorithmIdentifier(
        digestInfo.getComponentAt( 0 ));

      digest = ( byte[] )
        digestInfo.getComponentAt( 1 ).getValue();

    }

  /** Returns an ASN1Object object corresponding to this DigestInfo object. */
  public ASN1Object toASN1Object() throws CodingException {

    SEQUENCE sequence = new SEQUENCE();

    sequence.addComponent(digestAlgorithm.toASN1Object());
    // Encoding rebuilds the SEQUENCE from the fields, not from the decoded form.
    sequence.addComponent(new OCTET_STRING(digest));

    return sequence;

  }

  /** Returns the BER/DER-encoded form of this DigestInfo object.
    * @return the encoded bytes of the object
    */
  public byte[] toByteArray() throws CodingException {
    return DerCoder.encode( toASN1Object() );
  }

    public AlgorithmIdentifier getDigestAlgorithm() {
    return digestAlgorithm;
  }

  /** Returns the Digest data. */
  public byte[] getDigest() {
    return digest;
  }

  public String toString() {
    return this.toString( false);
  }

  
  /** Returns a string representation of this DigestInfo object. */
  public String toString( boolean verbose ) {
    StringBuffer stringbuffer = new StringBuffer();
    
    stringbuffer.append("digestAlgorithm: " + digestAlgorithm + "\n" );
    stringbuffer.append("digest: " + digest.length+" Bytes"+" ["+Util.toString(digest,0,5)+"...]" + "\n");
    return stringbuffer.toString();
  }


}
