/*
 * Reports WebDAV server failures as a kind of SshServerException, so handlers catching that type
 * also catch this; each constructor passes its arguments unchanged to the superclass.
 */
package com.elronor.collaboration.transport.http;

import com.elronor.collaboration.transport.ssh.server.SshServerException;

public class WebDAVServerException
  extends SshServerException
{
  public WebDAVServerException() {}
  
  public WebDAVServerException(String message)
  {
    super(message);
  }
  
  public WebDAVServerException(String message, Throwable cause)
  {
    super(message, cause);
  }
  
  public WebDAVServerException(Throwable cause)
  {
    super(cause);
  }
}
