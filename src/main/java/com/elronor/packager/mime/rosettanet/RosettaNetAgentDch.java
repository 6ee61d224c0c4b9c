/*
 * Lets the JavaBeans Activation Framework convert application/x-rosettanet-agent data to and from
 * RosettaNetAgent objects. getContent builds an agent from the DataSource, so a rejected version
 * surfaces here as a wrapped MessagingException. writeTo has the agent write its content. Any
 * exception other than IOException is wrapped in a new IOException that carries the original as
 * the cause, because the interface declares only IOException.
 */
package com.elronor.packager.mime.rosettanet;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.OutputStream;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataContentHandler;
import javax.activation.DataSource;

/**
 * Provides handling for the MIME type "application/x-rosettanet-agent".
 */
public class RosettaNetAgentDch implements DataContentHandler {
  /**
   * The only flavor this handler supports; getTransferData(DataFlavor, DataSource)
   * compares its DataFlavor param with myDF.equals().
   */
  private static ActivationDataFlavor myDF =
      new ActivationDataFlavor(RosettaNetAgent.class, "application/x-rosettanet-agent",
                               "RosettaNet Agent Data");

  /**
   * The DataContentHandler interface.
   */
  @Override
  public Object getContent(DataSource ds)
      throws IOException {
    try {
      return new RosettaNetAgent(ds);
    }
    catch (IOException ioe) {
      throw ioe;
    }
    catch (Exception e) {
      IOException ioe =
      new IOException("Unable to get application/x-rosettanet-agent data content");
      ioe.initCause(e);
      throw ioe;
    }
  }

  /**
   * The DataContentHandler interface.
   */
  @Override
  public Object getTransferData(DataFlavor df, DataSource ds)
      throws IOException {
    // Only a flavor equal to myDF returns content; any other flavor gets null.
    if (myDF.equals(df))
      return getContent(ds);
    return null;
  }

  /**
   * The DataContentHandler interface.
   */
  @Override
  public DataFlavor[] getTransferDataFlavors() {
    // A new array is built on each call, so a caller cannot change the handler's list.
    return new DataFlavor[] {myDF};
  }

  /**
   * The DataContentHandler interface.
   */
  @Override
  public void writeTo(Object obj, String mimeType, OutputStream os)
      throws IOException {
    // The mimeType argument plays no part; an object of another class is rejected before anything
    // is written.
    if (!(obj instanceof RosettaNetAgent))
      throw(new IOException("\"application/x-rosettanet-agent\" DataContentHandler "
                            + "requires RosettaNetAgent object, was given "
                            + "object of type " + obj.getClass().toString()));

    try {
      ((RosettaNetAgent)obj).writeTo(os);
    }
    catch (IOException ioe) {
      throw ioe;
    }
    catch (Exception e) {
      // This catches the MessagingException or CrossworksMessageException that the agent's writeTo
      // may throw.
      IOException ioe =
      new IOException("Unable to write application/x-rosettanet-agent data content");
      ioe.initCause(e);
      throw ioe;
    }
  }
}
