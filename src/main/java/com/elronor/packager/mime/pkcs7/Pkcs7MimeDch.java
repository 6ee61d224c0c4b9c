/*
 * Connects the Activation Framework to the PKCS #7 content classes for application/pkcs7-mime.
 * Reading goes through Pkcs7MimeContent.createContent, which picks a concrete class from the
 * smime-type and name parameters. Writing hands the stream to the object's own writeTo. On both
 * paths, a failure surfaces as an IOException with the original exception kept as its cause.
 */
package com.elronor.packager.mime.pkcs7;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.OutputStream;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataContentHandler;
import javax.activation.DataSource;

public class Pkcs7MimeDch implements DataContentHandler {
  /**
   * This is the only flavor offered, and its representation class is Pkcs7MimeContent.
   */
  protected static final ActivationDataFlavor myDF = new ActivationDataFlavor(Pkcs7MimeContent.class, "application/pkcs7-mime", "PKCS#7 Object");

  public Object getContent(DataSource ds) throws IOException {
    try {
      return Pkcs7MimeContent.createContent(ds);
    } // try
    catch (Exception e) {
      IOException ioe = new IOException("Unable to get application/pkcs7-mime data content");
      ioe.initCause(e);
      throw ioe;
    } // catch (Exception e)
  } // getContent(DataSource)

  public Object getTransferData(DataFlavor df, DataSource ds) throws IOException {
    // A request for any other flavor returns null instead of throwing.
    if (myDF.equals(df)) {
      return getContent(ds);
    } // if (myDF.equals(df))
    return null;
  } // getTransferData(DataFlavor, DataSource)

  public DataFlavor[] getTransferDataFlavors() {
    return new DataFlavor[] { myDF };
  } // getTransferDataFlavors()

  public void writeTo(Object obj, String type, OutputStream os) throws IOException {
    if (!(obj instanceof Pkcs7Content)) {
      throw new IOException("\"application/pkcs7-mime\" DataContentHandler requires Pkcs7Content object, was given object of type " + obj.getClass().toString());
    } // if (!(obj instanceof Pkcs7Content))

    try {
      ((Pkcs7Content) obj).writeTo(os);
    } // try
    catch (IOException e) {
      // An IOException is rethrown as is so it is not wrapped a second time.
      throw e;
    } // catch (IOException e)
    catch (Exception e) {
      IOException ioe = new IOException("Unable to write application/pkcs7-mime data content");
      ioe.initCause(e);
      throw ioe;
    } // catch (Exception e)
  } // writeTo(Object, String, OutputStream)
} // class Pkcs7MimeDch
