package com.elronor.api.messaging;

import com.elronor.util.io.IoUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.log4j.Logger;

/**
 * Implementation of a simple payload.
 * 
 * <p>
 * Can hold content in memory or refer to it through a URL. Subclasses can
 * transform the content by overriding {@link #contentBeingSet(byte[])} and
 * {@link #contentBeingGot(byte[])}.
 * </p>
 */

public class SimplePayload extends AbstractPayload {

  /** Default constructor */
  public SimplePayload() {
    // - nothing
  }

  /**
   * Constructor taking in the content.
   * 
   * @param content
   *          the content of the message
   * @throws ApiPayloadContentException
   *           in case of problems processing the provided content
   */
  public SimplePayload(byte[] content) throws ApiPayloadContentException {
    // Goes through setContent, so a subclass's contentBeingSet transforms the bytes even here.
    this.setContent(content);
  }

  /**
   * Constructor taking in the content as an {@link InputStream}.
   * 
   * @param is
   *          InputStream to read the content from; it is closed afterwards
   * @throws ApiPayloadContentException
   *           in case of problems processing the provided content
   * @throws IOException
   *           in case of I/O problems while loading from an {@link InputStream}
   */
  public SimplePayload(InputStream is) 
      throws ApiPayloadContentException, 
             IOException {
    try {
      this.loadFrom(is);
    } finally {
      // The stream is handed to IoUtil.close whether loading succeeds or throws.
      IoUtil.close(is);
    }
  }

  /**
   * Constructor taking in the URL of the payload data. This implies
   * that payload is located remotely.
   * 
   * @param urlSpec
   *          the URL spec pointing to the location of the payload
   * @throws MalformedURLException
   */
  public SimplePayload(String urlSpec) throws MalformedURLException {
    // URL form only: content stays null, so getContent returns null and size() returns 0 until
    // content is set.
    this.payloadUrl = new URL(urlSpec);
  }

  /**
   * Constructor taking in the URL of the payload data. This implies
   * that payload is located remotely.
   * 
   * @param url
   *          the URL pointing to the location of the payload
   */
  public SimplePayload(URL url) {
    this.payloadUrl = url;
  }

  /**
   * Sets the content of the message.
   * 
   * @param content
   *          the content to apply
   * @throws ApiPayloadContentException
   *           in case of problems processing the provided content
   */
  public void setContent(byte[] content) throws ApiPayloadContentException {
    // Stores the transformed form; getContent reverses it through contentBeingGot.
    this.content = contentBeingSet(content);
  }

  /**
   * Returns the payload content, or null if no content is held in memory.
   * 
   * @return byte[] of bytes representing content of the message
   * @throws ApiPayloadAccessException
   *           in case of problems accessing the backing data
   * @throws ApiPayloadContentException
   *           in case of problems getting/reading the backing data in the apt
   *           transformed format
   */
  @Override
  public byte[] getContent() 
      throws ApiPayloadAccessException, 
             ApiPayloadContentException {
    // A URL alone does not fill content, so this returns null rather than fetching from the URL.
    return (this.content == null) ? null : contentBeingGot(this.content);
  }

  /**
   * Returns the payload url if present. Users should first check if a url is
   * present.
   * 
   * @return String representation of the payload's externally accessible url
   */
  @Override
  public String getUrl() {
    return (payloadUrl != null) ? payloadUrl.toExternalForm() : null;
  }

  /**
   * Sets the payload's url.
   * 
   * @param urlSpec
   *          URL spec pointing to the location of the payload
   * @throws ApiPayloadException
   *           in case of a malformed URL
   */
  public void setUrl(String urlSpec) 
      throws ApiPayloadException {
    try {
      this.payloadUrl = new URL(urlSpec);
    } catch (Exception mue) {
      // Any failure from the URL constructor becomes ApiPayloadException. Only its message text is
      // kept, not the cause.
      throw (new ApiPayloadException("Malformed URL = " + urlSpec
          + " encountered: " + mue.getMessage()));
    }
  }

  /**
   * Sets the payload's url.
   * 
   * @param url
   *          URL pointing to the location of the payload
   * @throws MalformedURLException
   *           in case of a MalformedURLException
   */
  public void setUrl(URL url) throws MalformedURLException {
    this.payloadUrl = url;
  }

  /**
   * Returns a stream on the payload: opened from the URL if set, otherwise
   * over the stored content (empty if there is none).
   * 
   * @return InputStream of the payload
   * @throws ApiPayloadAccessException
   *           in case of problems using/accessing the underlying data
   *           (read/access)
   * @see StreamPayload#getInputStream()
   */
  public InputStream getInputStream() throws ApiPayloadAccessException {
    try {
      logger
          .debug("getInputStream returning InputStream from "
              + ((this.payloadUrl != null) ? ("URL " + payloadUrl
                  .toExternalForm()) : "embedded byte[] payload"));
      // The URL wins when both are set. The embedded branch goes through contentBeingGot, like
      // getContent, so a transforming subclass yields the content as set.
      return (this.payloadUrl != null) ? this.payloadUrl.openStream()
          : new ByteArrayInputStream(this.content == null ?  new byte[0] : contentBeingGot(this.content));
    } catch (Exception e) {
      throw new ApiPayloadAccessException(e);
    }
  }

  /**
   * Constructs the payload's content based off the content of the provided
   * {@link InputStream}.
   * 
   * @param is
   *          InputStream to read contents from which will be used as this
   *          payload's backing content
   * @return number of bytes read from the stream
   * @throws ApiPayloadContentException
   *           in case of problems processing the provided content
   * @throws IOException
   *           in case of I/O problems while loading from an {@link InputStream}
   */
  public int loadFrom(InputStream is) 
      throws ApiPayloadContentException, 
             IOException {
    // - read in content since setContent/the derived class may want to
    // intercept the contents
    ByteArrayOutputStream baos = new ByteArrayOutputStream(CONTENT_BUFFER_SIZE);

    // - load input bytes
    int bytesWritten = moveBytes(is, baos);

    // - make sure that streamed content goes through set logic
    setContent(baos.toByteArray());
    baos.close();
    // This is the raw count read from the stream, which can differ from size() when
    // contentBeingSet shrinks the data, as compression does.
    return bytesWritten;
  }

  /**
   * Writes the payload content to a {@link OutputStream}.
   * 
   * @param os
   *          OutputStream to write payload data/content to
   * @return int number of bytes that were unloaded in this process
   * @throws ApiPayloadAccessException
   *           in case of problems using/accessing the underlying data
   *           (read/access)
   * @throws ApiPayloadContentException
   *           in case of problems getting/reading the backing data in the apt
   *           transformed format
   * @see StreamPayload#unloadTo(OutputStream)
   */
  public int unloadTo(OutputStream os) 
      throws ApiPayloadAccessException, 
             ApiPayloadContentException {

    try {
      // - reflect on new content if subclassing modifies get behavior
      byte[] payloadContent = getContent();
      if (payloadContent == null) {
        return 0;
      }
      // Writes getContent's result, the form after contentBeingGot, so the returned count is of
      // those bytes.
      os.write(payloadContent);
      return payloadContent.length;
    } catch (IOException ioe) {
      throw new ApiPayloadAccessException(
          "Unable to write payload to OutputStream", ioe);
    }
  }

  /** {@inheritDoc} */
  @Override
  public int size() {
    // Counts the stored form, which for CompressedPayload is the compressed length. A result of 0
    // also covers URL-only payloads with no in-memory content.
    return this.content == null ? 0 : this.content.length;
  }

  /**
   * Identifies whether or not the implementor of this class is using a
   * stream-based approach.
   * 
   * @return boolean flag that is set to true if this payload implementation is
   *         implementing stream-based model and false if payload is being held
   *         in memory as byte[].
   */
  public boolean isStreamBased() {
    // AbstractStreamPayload overrides this to return true.
    return false;
  }

  /**
   * Implemented to intercept {@link #setContent(byte[])} payload data.
   * 
   * @param content
   *          the new content of payload
   * @return byte[] with content or transformed content
   * @throws ApiPayloadContentException
   *           in case of problems processing the provided content
   */
  protected byte[] contentBeingSet(byte[] content) 
      throws ApiPayloadContentException {
    // The default is identity. This method and contentBeingGot must stay inverses so getContent
    // returns what was set.
    return content;
  }

  /**
   * Implemented to intercept {@link #getContent()} payload data.
   * 
   * @param content
   *          the stored content of payload
   * @return byte[] with content or transformed content
   * @throws ApiPayloadContentException
   *           in case of problems processing the provided content
   */
  protected byte[] contentBeingGot(byte[] content) 
      throws ApiPayloadContentException {
    return content;
  }

  /** The logger instance. */
  private static final Logger logger = Logger.getLogger(SimplePayload.class
      .getName());

  /**
   * Initial buffer size when loading content from a stream.
   */
  private static final int CONTENT_BUFFER_SIZE = 64 * 1024;

  /**
   * In-memory content, as returned by {@link #contentBeingSet(byte[])}.
   */
  protected byte[] content;

  /**
   * If set the url holds the payload's location.
   */
  protected URL payloadUrl;

}
