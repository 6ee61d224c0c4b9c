package com.elronor.crossworks.pki;

import com.elronor.crossworks.asn1.CodingException;
import com.elronor.crossworks.pkix.PKIMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Transport used to exchange messages with a CA/RA.<br>
 */
public interface CATransport
{
  /**
   * Set the properties
   */
  void initialize(CATransportParameters params);

  /**
   * Get the address used by this transport
   */
  String getAddress();

  /**
   * Set the transport to read from a different InputStream. <br>
   * This could be useful when setting up on the server side. <br>
   *
   * @param inputStream new input stream to read from
   */
  void setInputStream(InputStream inputStream);

  /**
   * Set the transport to write to a different OutputStream. <br>
   * This could be useful when setting up on the server side. <br>
   *
   * @param outputStream new outputStream to write to
   */
  void setOutputStream(OutputStream outputStream);

  /**
   * Open the transport. <br>
   * @exception IOException if cannot get input and output streams to server
   */
  void open() throws IOException;

  /**
   * Close the transport. <br>
   * If I/O streams to server are open, close them and disconnect. <br>
   */
  void close();

  /**
   * Send a message to the CA/RA. <br>
   *
   * @param message the message to send
   * @exception IOException if cannot send message
   */
  void send(byte[] message) throws IOException;

  /**
   * Receive a message from the CA/RA. <br>
   *
   * @return response message as a byte[]
   * @exception IOException if cannot receive message
   */
  byte[] receive() throws IOException;

  /**
   * Take a PKIMessage, encode it, and send it to the CA/RA. <br>
   *
   * @param message PKIMessage to send
   * @exception IOException if cannot send message
   * @exception CodingException if cannot encode message
   */
  void sendPKIMessage(PKIMessage message) throws IOException, CodingException;

  /**
   * Receive a message from the CA/RA and return it as a PKIMessage. <br>
   *
   * @return response message as a PKIMessage
   * @exception IOException if cannot receive message
   * @exception CodingException if cannot create message
   */
  PKIMessage receivePKIMessage() throws IOException, CodingException;
}
