package com.elronor.packager.content;

import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.packager.digester.MessageDigestProvider;
import com.elronor.packager.digester.MessageDigester;
import com.elronor.packager.mime.util.CanonicalTextInputStream;
import com.elronor.util.VirtualData;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Represents binary content without any MIME or S/MIME information.
 * This class provides the contract necessary for an object to retrieve
 * raw binary content from a file, byte array, stream, a string or any 
 * other source.
 * <p>
 * Although all of the getters have default implementations,
 * all but <code>getRawInputStream()</code> merely call it
 * and assume it's the one that needs to have the designated content
 * source type forced on the implementation.
 *
 */
public abstract class RawContent implements MessageDigestProvider {
  /**
   * Only used for debug logging of stream opening and closing.
   */
  private static final Logger logger =
    Logger.getLogger("com.elronor.packager.content.RawContent");

  /** The digester associated with this RawContent object. */
  protected MessageDigester messageDigester = new MessageDigester();

  /** The InputStreams this instance gives out. */
  protected Vector openInputStreams = new Vector();

  /**
   * Closes this RawContent.
   */
  public void close(){
    // Closes every stream handed out so far. Streams opened after this call are tracked again and
    // need another close().
    if ( logger.isDebugEnabled() ) {
      logger.debug("closed: " + objectIdentity(this) + " with " +
                   openInputStreams.size() + " input streams.");
    }
    closeInputStreams();
  }

  /**
   * Streams are never removed from openInputStreams, so the list grows with every getInputStream
   * call and a second close() closes the same streams again. An exception from one stream is
   * swallowed so the rest still get closed.
   */
  protected void closeInputStreams(){
    Iterator streams = openInputStreams.iterator();
    while ( streams.hasNext() ) {
      try {
        InputStream is = (InputStream) streams.next();
        if ( logger.isDebugEnabled() ) {
          logger.debug("Closing " + objectIdentity(is));
        }
        is.close();

      }  catch ( Exception x ) {
        // ignore
      }
    }
  }

  /*
   * Closes any input streams still handed out when this object is collected.
   */
  protected void finalize() {
    // Runs only when the garbage collector collects this object. It is a last resort for streams
    // the caller did not close.
    if (logger.isDebugEnabled()){
      logger.debug("Finalizing " + objectIdentity(this) + " with " +
                   openInputStreams.size() + " input streams.");
    }
    closeInputStreams();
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
    // MessageDigest.digest() resets the digest, so call this once after the data has been read
    // through getInputStream or writeTo. A second call returns the digest of empty input.
    return messageDigester.getDigest();
  }

  /**
   * Gets this content's message digest algorithm.
   *
   * @return the MessageDigest algorithm used to generate a digest from
   *         this content's data or null if no message digester has been set.
   */
  public AlgorithmIdentifier getDigestAlgorithm() {
    return messageDigester.getDigestAlgorithm();
  }

  /**
   * Gets the File backing this content, if the content is backed by
   * a File.
   *
   * @return the File represented by this RawContent, or null if this
   *         RawContent is not backed by a File.
   */
  public File getFile() {
    return null;
  }

  /**
   * Gets the file name to use to represent this content.
   * Default implementation returns null.
   *
   * @return  the name of the file to use to represent this raw content.
   */
  public String getFileName() {
    return null;
  }

  /**
   * Gets an InputStream from this content.  If a digest algorithm has been
   * set using setDigestAlgorithm, then this stream will be an instance of a
   * DigestInputStream.
   *
   * @return  the InputStream from this content.
   * @exception  IOException  thrown if anything goes wrong acquiring
   *                          the stream or initializing it.
   */
  public InputStream getInputStream() throws IOException {
    // The raw stream is registered for close() before it is wrapped. Each call resets the shared
    // digest, so only the most recently opened stream contributes to getDigest.
    return messageDigester.getDigestedStream(
                    openInputStream(getRawInputStream()));
  }

  /**
   * Gets an instance of RawContent based on a byte[].
   *
   * @param byteArray  the byte[] from which to read raw data with which
   *                   to associate the RawContent returned by this method
   *
   * @return the newly created RawContent
   *
   * @exception IllegalArgumentException if null is passed in
   */
  public static RawContent getInstance(byte[] byteArray) {
    // Each factory rejects null up front, so the subclasses never hold a null source through this
    // path.
    if (byteArray == null)
      throw new IllegalArgumentException("Tried to get instance of " +
      "RawContent with null byte[]");

    return new ByteArrayContent(byteArray);
  }

  /**
   * Gets an instance of RawContent based on a VirtualData.
   *
   * @param vd  the VirtualData from which to read raw data 
   *
   * @return the newly created RawContent
   *
   * @exception IllegalArgumentException if null is passed in
   */
  public static RawContent getInstance(VirtualData vd) {
    if (vd == null)
      throw new IllegalArgumentException("Tried to get instance of " +
      "RawContent with null VirtualData");

    return new VirtualDataContent(vd);
  }

  /**
   * Gets an instance of RawContent based on a File.
   *
   * @param file  the File from which to read raw data with which
   *              to associate the RawContent returned by this method
   *
   * @return the newly created RawContent
   *
   * @exception IllegalArgumentException if null is passed in
   */
  public static RawContent getInstance(File file) {
    if (file == null)
      throw new IllegalArgumentException("Tried to get instance of " +
      "RawContent with null File");

    return new FileContent(file);
  }

  /**
   * Gets an instance of RawContent based on an InputStream.
   *
   * @param inputStream  the InputStream from which to read raw data with which
   *                     to associate the RawContent returned by this method
   *
   * @return the newly created RawContent
   *
   * @exception IllegalArgumentException if null is passed in
   */
  public static RawContent getInstance(InputStream inputStream) {
    if (inputStream == null)
      throw new IllegalArgumentException("Tried to get instance of " +
      "RawContent with null InputStream");

    return new InputStreamContent(inputStream);
  }

  /**
   * Gets an instance of RawContent based on a String.
   *
   * @return the newly created RawContent
   *
   * @param string  the String from which to read raw data with which
   *                to associate the RawContent returned by this method
   *
   * @exception IllegalArgumentException if null is passed in
   */
  public static RawContent getInstance(String string) {
    if (string == null)
      throw new IllegalArgumentException("Tried to get instance of " +
      "RawContent with null String");

    return new StringContent(string);
  }

  /**
   * Gets an InputStream from this content.
   *
   * @return  the raw InputStream from this content.
   * @exception  IOException  thrown if anything goes wrong acquiring
   *                          the stream or initializing it
   */
  public abstract InputStream getRawInputStream() throws IOException;

  /**
   * Gets the size of this content, or -1 if it cannot be determined.
   *
   * @return the number of bytes in this content's data stream
   */
  public long getSize() {
    // -1 means unknown. Only subclasses that can cheaply count their bytes override this.
    return -1;
  }

  /**
   * Gets a VirtualData from this content. 
   *
   * @return  the VirtualData from this content.
   * @exception  IOException  thrown if anything goes wrong acquiring
   *                          the VirtualData 
   */
  public VirtualData getVirtualData() throws IOException {
    // Reads through getInputStream, so the digest is updated as a side effect when an algorithm is
    // set.
    VirtualData vd = new VirtualData();
    vd.readFrom(getInputStream());
    return vd;
  }

  /**
   * Registers the stream so close() and finalize() can close it, then returns the same object
   * unchanged.
   */
  protected InputStream openInputStream(InputStream is){
    if ( logger.isDebugEnabled() ) {
      logger.debug("Opened: " + objectIdentity(this) + " with " +
                   openInputStreams.size() + " input streams.");
      logger.debug("InputStream: " + objectIdentity(is));
    }
    openInputStreams.add(is);
    return is;
  }

  /**
   * Sets the message digest algorithm to use to generate a digest from this
   * content's data.
   *
   * @param digestAlgorithm the MessageDigest algorithm to use (i.e. "SHA-1").
   * @exception NoSuchAlgorithmException thrown if the digest algorithm
   *     cannot be resolved to an available digest algorithm
   */
  public void setDigestAlgorithm(final AlgorithmIdentifier digestAlgorithm)
    throws NoSuchAlgorithmException
  {
    // Passing null turns digesting off; later streams are then returned unwrapped.
    messageDigester.setDigestAlgorithm(digestAlgorithm);
  }

  /**
   * Gets the String representing this object. This default
   * implementation returns null.
   *
   * @return  the String representing this object.
   */
  @edu.umd.cs.findbugs.annotations.SuppressWarnings(value="NP_TOSTRING_COULD_RETURN_NULL", justification="This is on purpose")
  public String toString() {
    // Callers must handle null; only subclasses backed by text or bytes return a value.
    return null;
  }

  /**
   * Writes the raw data of this RawContent to an OutputStream.
   *
   * @param  os  the OutputStream to which to write the raw data.
   * @exception  IOException  thrown if anything goes wrong.
   * @see #getInputStream
   * @see #getRawInputStream
   */
  public void writeTo(OutputStream os) throws IOException {
    // Copies through getInputStream, so writing also computes the digest when an algorithm is set.
    copyStream(getInputStream(), os);
  }

  /**
   * Gets a canonical-text InputStream from this content.  If a digest algorithm
   * has been set using setDigestAlgorithm, then this stream will be an instance of a
   * DigestInputStream.
   *
   * @return  the InputStream from this content.
   * @exception  IOException  thrown if anything goes wrong acquiring
   *                          the stream or initializing it.
   */
  public InputStream getCanonicalTextInputStream() throws IOException {
    // Here the canonical-text wrapper is what gets registered for close(), not the raw stream
    // beneath it. The digest covers the canonical bytes, not the raw ones.
    return  messageDigester.getDigestedStream(
         openInputStream(CanonicalTextInputStream.getInstance(
                          getRawInputStream())));
  }

  /**
   * Writes canonical text form of the raw data within this RawContent
   * to an OutputStream.
   *
   * @param  os  the OutputStream to which to write the raw data.
   * @exception  IOException  thrown if anything goes wrong.
   * @see #getCanonicalTextInputStream
   * @see #getInputStream
   * @see #getRawInputStream
   */
  public void writeCanonicalTextTo(OutputStream os) throws IOException {
    copyStream(getCanonicalTextInputStream(), os);
  }

  protected void copyStream(InputStream is, OutputStream os)
      throws IOException {
    // count can be smaller than the buffer on any read, so only the first count bytes are written
    // each time.
    byte[] data = new byte[4096];
    int count;

    while ((count = is.read(data)) != -1) {
      os.write(data, 0, count);
    }

    // Only the input is closed; the caller still owns the output stream. If write throws, the
    // input stays open until close() is called.
    is.close();
  }

  private static final String objectIdentity(Object obj) {
    // Uses hashCode, which subclasses may override, so this is a label for log lines only.
    return obj.getClass().getName() + ':' + obj.hashCode();
  }
}
