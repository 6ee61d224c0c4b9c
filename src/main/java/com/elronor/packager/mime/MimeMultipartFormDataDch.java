/*
 * Adapts MimeMultipartFormData to the JavaBeans Activation Framework as the content handler for
 * "multipart/form-data". It offers one flavor bound to that class, turns a DataSource into an
 * object through MimeMultipartFormData.createContent, and writes such an object out through its
 * own writeTo. Any failure that is not already an IOException is wrapped in one that keeps the
 * original as cause, because DataContentHandler methods may only throw IOException.
 */
package com.elronor.packager.mime;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.OutputStream;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataContentHandler;
import javax.activation.DataSource;

public class MimeMultipartFormDataDch
    implements DataContentHandler
{
  protected ActivationDataFlavor myDF;

  public MimeMultipartFormDataDch()
  {
    myDF = new ActivationDataFlavor(com.elronor.packager.mime.MimeMultipartFormData.class,
                                    "multipart/form-data",
                                    "Multipart Form Data");
  }

  public Object getContent(DataSource ds)
    throws IOException
  {
    try
    {
      return MimeMultipartFormData.createContent(ds);
    }
    catch (IOException ioe)
    {
      // IOExceptions pass through unchanged so the general catch below does not wrap them a second
      // time.
      throw ioe;
    }
    catch (Exception e)
    {
      IOException ioe = new IOException("Unable to get multipart/form-data data content");
      ioe.initCause(e);
      throw ioe;
    }
  }

  public Object getTransferData(DataFlavor df, DataSource ds)
    throws IOException
  {
    // Any flavor other than the one built in the constructor gives null instead of an error.
    if (myDF.equals(df))
    {
      return getContent(ds);
    }

    return null;
  }

  public DataFlavor[] getTransferDataFlavors()
  {
    return new DataFlavor[] { myDF };
  }

  public void writeTo(Object obj, String mimeType, OutputStream os)
    throws IOException
  {
    if (!(obj instanceof MimeMultipartFormData))
    {
      throw new IOException("\"multipart/form-data\" DataContentHandler requires MimeMultipartFormData object, was given object of type " +
                            obj.getClass().toString());
    }

    try
    {
      ((MimeMultipartFormData)obj).writeTo(os);
    }
    catch (IOException ioe)
    {
      throw ioe;
    }
    catch (Exception e)
    {
      IOException ioe = new IOException("Unable to write multipart/form-data data content");
      ioe.initCause(e);
      throw ioe;
    }
  }
}
