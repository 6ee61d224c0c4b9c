package com.elronor.webservices.protocols.ws.security.handler;

import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.persistence.util.Counter;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStreamFreeing;
import com.elronor.util.file.FileRegistry;
import com.elronor.webservices.protocols.ws.security.WSSException;
import com.elronor.webservices.protocols.ws.security.WSSMessage;
import com.elronor.webservices.protocols.ws.security.WSSMessageFactory;
import com.elronor.webservices.protocols.ws.security.xmlenc.WSSKeyInfoResolvingException;
import com.elronor.webservices.soap.security.VerifiedSignatureResults;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

import org.apache.log4j.Logger;

/**
 * The AbstractWSSHandler defines the base functionality for all WS-Security
 * handlers.
 */
public abstract class AbstractWSSHandler {
  static Logger logger = Logger.getLogger(AbstractWSSHandler.class.getName());
  /**
   * Runs during construction, before any subclass fields are set, so an override of
   * getBackupDirectory must not rely on its own fields.
   */
  private File backupDir = getBackupDirectory();

  public AbstractWSSHandler() {
    if (backupDir == null) {
      logger.warn("Could not find configured backup directory");
    } else {
      logger.debug("Configured ExchangeServlet backup directory: " +
          backupDir.getName());
    }
  }

  /**
   * Returns the backup directory configured in the file registry.
   * @return <code>java.io.File</code> containing the backup directory path,
   * or <code>null</code> if none is configured.
   */
  protected File getBackupDirectory() {
    FileRegistry reg = FileRegistry.getInstance();
    return reg.getFile("backup");
  }

  /**
   * Backs up the inbound messages if a backup directory is configured.
   * @param message the contents of the inbound message.
   */
  protected void backupMessage(VirtualData message) {
    try {
      // Write the file to backup.
      File backupDir = getBackupDirectory();
      if (backupDir != null) {
        if (!backupDir.exists()) {
          backupDir.mkdirs();
        }
        File backup = new File(backupDir, createBackupFilename());
        FileOutputStream out = new FileOutputStream(backup);
        try {
          message.writeTo(out);
        } finally {
          out.close();
        }
        // Rewinds to the start after the copy so the same data can still be read when the message
        // is parsed afterwards.
        message.setReadPosMarker(0);
        }
      else {
        logger.warn("No backup directory configured, no backup " +
              "of inbound message will be performed");
      }
    }
    catch (Exception e) {
      // Any backup failure is logged and swallowed; the message is still processed without a
      // backup.
      logger.error("backupMessage failed", e);
    }
  }

  /**
   * Creates a counter based backup filename.
   * @return the created backup filename.
   */
  private String createBackupFilename() {
    Counter counter = Counter.getInstance("ExchangeServlet");
    StringBuffer buf = new StringBuffer();
    // A counter value of 42 gives "inbound_msg_42". An existing file of that name is overwritten.
    buf.append("inbound_msg_").append(counter.incrementCounter());
    return buf.toString();
  }


  /**
   *  Handles the processing of a WSSMessage.
   *
   *  @param headers Headers for the SOAPMessage.
   *  @param stream Source stream for the SOAPMessage.
   *  @return The response for the SOAPMessage that was processed.
   *  @throws SOAPException
   */
  public SOAPMessage handleMessage(MimeHeaders headers, InputStream stream)
      throws SOAPException {
    return handleMessage(headers, stream, null);
  }

  /**
   *  Handles the processing of a WSSMessage
   *
   *  @param headers Headers for the SOAPMessage.
   *  @param stream Source stream for the SOAPMessage.
   *  @param falseDstPSE The PSE containing the pse and certificates.
   *  @return The response for the SOAPMessage that was processed.
   *  @throws SOAPException
   */
  public SOAPMessage handleMessage(MimeHeaders headers, InputStream stream,
      PSE falseDstPSE) throws SOAPException {
    SOAPMessage response = null;
    WSSMessageFactory mf = new WSSMessageFactory();

    VirtualData data;
    try {
      data = new VirtualData(stream);
      backupMessage(data);
      // setting the false DST PSE here
      WSSMessage msg = (WSSMessage) mf.createMessage(headers,
          new VirtualDataInputStreamFreeing(data), falseDstPSE);
      // Results are only logged here; acting on them is left to the subclass handler.
      VerifiedSignatureResults results = msg.getSignatureVerificationResults();
      logger.debug("Signature verification results: " +
          results.getResults());
      response = handleMessage(msg);
    }
    catch (WSSKeyInfoResolvingException e) {
      Throwable cause = e.getCause();
      // Without a cause, a generic fault is built from this exception's message.
      if (cause != null) {
        // export the WSSExceptions generated while dealing with certificates
        response = ((WSSException)cause).getFault();
      }
      else {
          response = buildSOAPFault(e);
      }
    }
    catch (WSSException e) {
      logger.error("handleMessage caught Exception, creating SOAP Fault", e);
      response = e.getFault();
    }
    catch (Exception e) {
      // Every other failure becomes a fault response. Only a SOAPException thrown while building a
      // fault reaches the caller.
      logger.error("handleMessage caught Exception, creating SOAP Fault", e);
      response = buildSOAPFault(e);
    }

    return response;
  }

  /**
   *  Handles the processing of a WSSMessage.
   *
   *  @param msg The WSSMessage to be handled.
   *  @return The response for the WSSMessage that was processed.
   *  @throws SOAPException
   */
  protected abstract SOAPMessage handleMessage(WSSMessage msg)
      throws SOAPException;

  /**
   *  Convenience method to build Fault messsages.
   *  @param e Exception to base fault message on.
   */
  protected SOAPMessage buildSOAPFault(Exception e) throws SOAPException {
    WSSMessage faultMsg = new WSSMessage();

    SOAPPart sp = faultMsg.getSOAPPart();
    SOAPEnvelope env = sp.getEnvelope();
    SOAPBody body = env.getBody();

    SOAPFault fault = body.addFault();
    // Every exception gets the same fault code. The fault string may be null if the exception has
    // no message.
    fault.setFaultCode("UnknownError");
    fault.setFaultString(e.getLocalizedMessage());

    return faultMsg;
  }
}
