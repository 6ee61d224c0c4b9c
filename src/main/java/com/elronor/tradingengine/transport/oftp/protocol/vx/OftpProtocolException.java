/*
 * Signals a failure in the OFTP session exchange; AbstractState's release helpers throw it when
 * isFatalError returns false. Its constructors only forward message and cause to
 * TransportException.
 */
package com.elronor.tradingengine.transport.oftp.protocol.vx;

import com.elronor.tradingengine.transport.TransportException;

/**
 * OftpProtocolException is a descendant of TransportException.
 */
public class OftpProtocolException extends TransportException{
   
   public OftpProtocolException()
   {
      super();
   }
   
   public OftpProtocolException(String message)
   {
      super(message);
   }
   
   public OftpProtocolException(String message, Throwable cause)
   {
      super(message, cause);
   }
   
   public OftpProtocolException(Throwable cause)
   {
      super(cause);
   }
}
