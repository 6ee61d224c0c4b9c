package com.elronor.packager.digester;

import com.elronor.crossworks.AlgorithmIdentifier;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A class to simplify the integration of message digests for
 * rawcontent classes.
 *
 */
public class MessageDigester implements MessageDigestProvider {
  /** The message digest algorithm used by this content object. */
  protected AlgorithmIdentifier digestAlgorithm;

  /** The MessageDigest to associate with content read from this RawContent. */
  protected MessageDigest messageDigest;

  /**
   * Creates a new MessageDigester with no default digest algorithm.
   */
  public MessageDigester(){
  }


  /**
   * Creates a new MessageDigester with the indicated default digest algorithm.
   */
  public MessageDigester(AlgorithmIdentifier digestAlgorithm)
    throws NoSuchAlgorithmException {
    // The lookup happens here, so an unknown algorithm fails at construction rather than at first
    // use.
    this();
    setDigestAlgorithm(digestAlgorithm);
  }

  /**
   * Gets the digest of the raw content.  The digest must have been
   * calculated previously (i.e., after the content is constructed) such
   * as during a call to writeTo().
   *
   * @return  the digest of the previously calculated digest or null if
   *          the digest had not previously been set or <CODE>messageDigest</CODE>
   *          is null.
   */
  public byte[] getDigest() {
    // digest() finishes the computation and resets it, so a second call returns the digest of no
    // data.
    return getMessageDigest() == null? null : getMessageDigest().digest();
  }

  /**
   * Gets this message digester's message digest algorithm.
   *
   * @return the MessageDigest algorithm used by this message digester or null.
   */
  public AlgorithmIdentifier getDigestAlgorithm() {
    return digestAlgorithm;
  }

  /**
   * Gets an InputStream that digests the data from the passed InputStream.
   * If this content has an associated message digester, then this stream will
   * be an instance of a DigestInputStream.  If not, then the raw InputStream
   * passed in will be returned.
   *
   * @return  a stream to calculate a digest from the passed stream.
   */
  public InputStream getDigestedStream(InputStream is){
    MessageDigest messageDigest = getMessageDigest();

    // If message digester associated,
    // return a DigestInputStream instead.
    if (messageDigest != null) {
      // Every stream shares one MessageDigest. Resetting it means that opening a new stream
      // discards whatever an earlier stream had digested, and two streams read at once would mix
      // their bytes into one digest.
      messageDigest.reset();
      is = new DigestInputStream(is, messageDigest);
    }

    return is;
  }

  /**
   * Gets an OutputStream that digests the data it's supplied, passing it
   * to the given OutputStream.
   * If this content has an associated message digester, then this stream will
   * be an instance of a DigestOutputStream.  If not, then the target OutputStream
   * passed in will be returned.
   *
   * @return  a stream to calculate a digest from the data written to the passed stream.
   */
  public OutputStream getDigestedStream(OutputStream os){
    MessageDigest messageDigest = getMessageDigest();

    // If message digester associated,
    // return a DigestOutputStream instead.
    if (messageDigest != null) {
      // Same reset rule as for input streams: the digest covers only bytes written through the
      // most recently returned stream.
      messageDigest.reset();
      os = new DigestOutputStream(os, messageDigest);
    }
    return os;
  }

  /**
   * Gets the message digest associated with this message digester.
   *
   * @return the message digest encapsulated by this message digester
   */
  protected MessageDigest getMessageDigest() {
    return messageDigest;
  }

  /**
   * Sets the message digest algorithm to use during an exchange transaction
   * to generate a digest from this content's data.
   *
   * @param digestAlgorithm the MessageDigest algorithm to use (i.e. "SHA-1").
   * @exception NoSuchAlgorithmException thrown if the digest algorithm
   *     cannot be resolved to an available digest algorithm
   */
  public void setDigestAlgorithm(final AlgorithmIdentifier digestAlgorithm)
    throws NoSuchAlgorithmException
  {
    this.digestAlgorithm = digestAlgorithm;
    if ( digestAlgorithm == null ) {
      // null clears the digest, so getDigest returns null and streams pass through unwrapped.
      setMessageDigest(null);
    } else {
      MessageDigest messageDigest =
        MessageDigest.getInstance(getDigestAlgorithm().getName());
      setMessageDigest(messageDigest);
    }
  }

  /**
   * Sets the message digest to use to generate a digest from this content's data.
   *
   * @param messageDigest the MessageDigest algorithm to set
   */
  protected void setMessageDigest(MessageDigest messageDigest) {
    this.messageDigest = messageDigest;
  }
}
