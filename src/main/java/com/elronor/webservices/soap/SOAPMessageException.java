/*
 * Wraps a SOAPException so that printing its stack trace also prints the trace of its cause. The
 * no-argument print sends the cause's trace to the class logger as one error entry, while the
 * stream and writer overloads write it to the same target right after this exception's own trace.
 */
package com.elronor.webservices.soap;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.xml.soap.SOAPException;

import org.apache.log4j.Logger;

/**
 * A custom SOAPException class that includes a log4j logger and prints the stack
 * trace of its cause along with its own.
 */
public class SOAPMessageException extends SOAPException {

  private static final Logger logger = Logger.getLogger(SOAPMessageException.class.getName());

  public SOAPMessageException() {
    super();
  }

  public SOAPMessageException(String reason) {
    super(reason);
  }

  public SOAPMessageException(Throwable cause) {
    super(cause);
  }

  public SOAPMessageException(String reason, Throwable cause) {
    super(reason, cause);
  }

  @Override
  public void printStackTrace() {
    super.printStackTrace();
    Throwable cause = getCause();
    if (cause != null) {
      // The cause's trace is captured in a string so it is logged as one message rather than
      // written to standard error.
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      cause.printStackTrace(pw);
      logger.error(sw.toString());
    }
  }

  @Override
  public void printStackTrace(PrintStream s) {
    super.printStackTrace(s);
    Throwable cause = getCause();
    if (cause != null) {
      cause.printStackTrace(s);
    }
  }

  @Override
  public void printStackTrace(PrintWriter s) {
    super.printStackTrace(s);
    Throwable cause = getCause();
    if (cause != null) {
      cause.printStackTrace(s);
    }
  }

}
