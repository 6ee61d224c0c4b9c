/*
 * Signals that a message template could not be read or parsed; as a SOAPException subclass,
 * callers can handle it together with other SOAP errors.
 */
package com.elronor.webservices.protocols.ws.template;

import javax.xml.soap.SOAPException;

public class WSMessageTemplateException extends SOAPException {

  public WSMessageTemplateException() {
    super();
  }

  public WSMessageTemplateException(String reason) {
    super(reason);
  }

  public WSMessageTemplateException(String reason, Throwable cause) {
    super(reason, cause);
  }

  public WSMessageTemplateException(Throwable cause) {
    super(cause);
  }
}
