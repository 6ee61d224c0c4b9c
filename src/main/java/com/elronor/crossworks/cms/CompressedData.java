/*
 * Reads and writes CMS CompressedData. Decoding from a stream checks three components in order:
 * the version must be 0, the algorithm must be zlib, and the encapsulated content must be present.
 * Encoding emits the same three components in an indefinite-length SEQUENCE. Content set by the
 * caller is deflated as it is read, and the content returned to callers is inflated as it is read.
 */
package com.elronor.crossworks.cms;

import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.crossworks.asn1.ASN1InputStream;
import com.elronor.crossworks.asn1.ASN1Object;
import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.asn1.INTEGER;
import com.elronor.crossworks.asn1.ObjectID;
import com.elronor.crossworks.asn1.SEQUENCE;
import com.elronor.util.DeflaterInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

/**
 * Represents the CompressedData type building block of Cryptographic Message Syntax (CMS) logic.
 */
public class CompressedData
	extends Content {

  /**
   * Defaults to zlib; decodeCompressionAlgorithm overwrites it and throws for any other algorithm.
   */
  protected AlgorithmIdentifier compressionAlgorithm = AlgorithmIdentifier.zlibCompression;
  protected int version = 0;

  protected EncapsulatedContentInfo encapContentInfo;

  protected InputStream uncompressedDataStream;

  /**
   * Stream over the body of the decoded SEQUENCE, shared by the three decode steps; each step
   * reads the next component from it.
   */
  protected ASN1InputStream compressedDataStream;

  /** Not supported; CompressedData can only be decoded from a stream. */
  public void decode(ASN1Object anASN1Object) throws CodingException {
    throw new CodingException("CompressedData.decode(ASN1Object) not supported");

  }

  public void decodeFrom(ASN1InputStream in) throws CodingException,
                                                  IOException {

    // The order of the calls below must match the encoding (version, then algorithm, then
    // encapsulated content), because each call consumes one component from compressedDataStream.
    compressedDataStream = in.getSequenceStream();
    decodeVersion();
    decodeCompressionAlgorithm();
    decodeEncapContentInfo();
  }

  public ObjectID getContentType() {
    return ObjectID.pkcs9_compressedData;
  }

  public ASN1Object toASN1Object() throws CodingException {
    SEQUENCE sequence = new SEQUENCE();
    // The outer SEQUENCE is always marked indefinite length, matching the indefinite-length
    // EncapsulatedContentInfo built by setEncapsulatedContentStream.
    sequence.addComponent(new INTEGER(version))
		.addComponent(compressionAlgorithm)
		.addComponent(encapContentInfo.toASN1Object()).
		setIndefiniteLength(true);
    return sequence;
  }

  public String toString(boolean isDetailed) {
    StringBuffer buf = new StringBuffer();
    buf.append("Version: "+version+ "\n").
      append("CompressionAlgorithm: "+compressionAlgorithm + "\n").
      append("EncapContentInfo: " + encapContentInfo.toString(isDetailed));
    return buf.toString();
  }

  /**
   * Returns the encapsulated content, decompressed.
   * @return a stream inflating the encapsulated content
   */
  public InputStream getEncapsulatedContentStream() {
    // The encapsulated data is stored compressed, so it is inflated here as the caller reads; each
    // call wraps the same underlying data stream.
    return new InflaterInputStream(encapContentInfo.getDataStream());
  }

  /**
   * Set the Encapsulated Content Stream
   * @param encapContentStream the new encapsulated content stream
   */
  public void setEncapsulatedContentStream(InputStream encapContentStream) {
    // Wraps the plain input in a deflating stream, so compression happens only as the content is
    // read during encoding.
    encapContentInfo = new EncapsulatedContentInfo(ObjectID.pkcs7_data,
                                new DeflaterInputStream(encapContentStream));
    encapContentInfo.setIndefiniteLength(true);
  }

  protected void decodeCompressionAlgorithm() throws CodingException,
                                                   IOException {
    compressionAlgorithm = new AlgorithmIdentifier(
        compressedDataStream.readSequence());

    if (!AlgorithmIdentifier.zlibCompression.equals(compressionAlgorithm)) {
      throw new CodingException(
          "Unsupported compression algorithm in CompressedData: " +
          compressionAlgorithm);
    }
  }

  protected void decodeEncapContentInfo() throws CodingException, IOException {
    encapContentInfo = new EncapsulatedContentInfo(compressedDataStream);

    // Compressed data with no content field is rejected, since there would be nothing to inflate.
    if (!encapContentInfo.hasContent()) {
      throw new CodingException(
          "encapContentInfo in CompressedData does not contain content");
    }
  }

  protected void decodeVersion() throws CodingException, IOException {
    version = compressedDataStream.readInteger().intValue();

    // Only version 0 is accepted; for example, an encoded version of 1 fails here before the
    // algorithm is read.
    if (version != 0) {
      throw new CodingException(
          "Unsupported version in CompressedData: " + version);
    }
  }



}
