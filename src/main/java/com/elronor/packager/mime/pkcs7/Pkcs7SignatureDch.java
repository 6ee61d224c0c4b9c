/*
 * Lets the JavaBeans Activation Framework turn application/pkcs7-signature data into
 * Pkcs7Signature objects and write them back out. Reading builds a Pkcs7Signature from the
 * DataSource, and writing calls the signature's own writeTo. The interface declares only
 * IOException, so both directions rethrow IOException unchanged and wrap any other exception in a
 * new IOException that carries it as the cause.
 */
package com.elronor.packager.mime.pkcs7;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.OutputStream;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataContentHandler;
import javax.activation.DataSource;

/**
 * Provides handling for the Pkcs7 MIME type "application/pkcs7-signature".
 */
public class Pkcs7SignatureDch implements DataContentHandler {
  /**
   * The only flavor this handler supports; getTransferData(DataFlavor, DataSource)
   * compares its DataFlavor param with myDF.equals().
   */
  protected static final ActivationDataFlavor myDF =
      new ActivationDataFlavor(Pkcs7Signature.class, "application/pkcs7-signature", "PKCS#7 Signature Object");

  /**
   * The DataContentHandler interface.
   */
  @Override
  public Object getContent(DataSource ds)
    throws IOException {
    try {
      // Decoding the signature can fail with coding or message exceptions as well as I/O errors.
      return new Pkcs7Signature(ds);
    }
    catch (IOException ioe) {
      throw ioe;
    }
    catch (Exception e) {
      IOException ioe =
      new IOException("Unable to get application/pkcs7-signature data content");
      ioe.initCause(e);
      throw ioe;
    }
  }
  
  /**
   * The DataContentHandler interface.
   */
  @Override
  public Object getTransferData(DataFlavor df,
                                DataSource ds)
      throws IOException {
    // A flavor not equal to myDF yields null, not content.
    if (myDF.equals(df)) {
      return getContent(ds);
    }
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

  @Override
  public void writeTo(Object obj,
                      String mimeType,
                      OutputStream outStream)
      throws IOException {
    // The mimeType argument is never consulted; only the object's class decides whether it can be
    // written.
    if (!(obj instanceof Pkcs7Signature))
      throw(new IOException("\"application/pkcs7-signature\" DataContentHandler "
                            + "requires Pkcs7Signature object, was given object of type "
                            + obj.getClass().toString()));
    try {
      ((Pkcs7Signature)obj).writeTo(outStream);
    }
    catch (IOException ioe) {
      throw ioe;
    }
    catch (Exception e) {
      // This catches any non-I/O exception raised while the signature writes itself.
      IOException ioe =  new IOException("Unable to write application/pkcs7-signature data content");
      ioe.initCause(e);
      throw ioe;
    }
  }
}
