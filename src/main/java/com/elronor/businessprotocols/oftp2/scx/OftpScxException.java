package com.elronor.businessprotocols.oftp2.scx;

import com.dalrolia.collaboration.certexchange.CertExchangeException;

/**
 * OFTP SCX exceptions.
 */
public class OftpScxException
    extends CertExchangeException
{


  /**
   * No argument constructor.
   */
  public OftpScxException()
  {
  }

  /**
   * Constructor with a message explaining the cause.
   *
   * @param message the detailed message.
   */
  public OftpScxException( final String message )
  {
    // Every constructor only delegates, so code that catches CertExchangeException also catches
    // this exception with its message and cause intact.
    super( message );
  }


  /**
   * Constructor with a message.
   *
   * @param message the detailed message.
   * @param cause the root cause.
   */
  public OftpScxException( final String message,
                                final Throwable cause )
  {
    super( message, cause );
  }


  /**
   * Constructor with a root cause.
   *
   * @param cause the root cause.
   */
  public OftpScxException( final Throwable cause )
  {
    super( cause );
  }
}
