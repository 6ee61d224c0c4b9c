package com.elronor.crossworks.pki;

import com.elronor.crossworks.pkix.PKIMessage;

import java.security.GeneralSecurityException;
import java.util.Collection;

/**
 * Interface that must be implemented by all CMPMessages. <br>
 * <br>
 */
public interface CMPMessage
{
  /**
   * Build an outgoing CMPMessage. <br>
   *
   * @return the message to send
   * @exception GeneralSecurityException if there is a security-related problem
   */
  PKIMessage buildRequest() throws GeneralSecurityException;

  /**
   * Process the incoming PKIMessage. <br>
   *
   * @param pkiMessage the received message
   * @return any results, e.g. cert/key pairs
   * @exception GeneralSecurityException if there is a security-related problem
   */
  Collection handleResponse(PKIMessage pkiMessage) throws GeneralSecurityException;

  /**
   * Set the protocol which owns this message. <br>
   *
   * @param protocol owning protocol
   */
  void setProtocol(CMPProtocol protocol);
}
