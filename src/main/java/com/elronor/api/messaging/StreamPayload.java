package com.elronor.api.messaging;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream-based payload.
 */
public interface StreamPayload extends Payload {

  /**
   * Return InputStream of the payload.
   * 
   * @return InputStream of the payload
   * 
   * @throws ApiPayloadAccessException
   *           in case of problems using/accessing the underlying data
   *           (read/access)
   */
  public InputStream getInputStream() 
      throws ApiPayloadAccessException;

  /**
   * Writes the payload to the supplied stream.
   * 
   * @param ostr
   *          payload destination
   * @return number of bytes in the moved payload
   * 
   * @throws ApiPayloadAccessException
   *           in case of problems using/accessing the underlying data
   *           (read/access)
   * @throws ApiPayloadContentException
   *           in case of problems getting/reading the backing data in the apt
   *           transformed format
   */
  public int unloadTo(OutputStream ostr) 
      throws ApiPayloadAccessException, 
      	ApiPayloadContentException;

}
