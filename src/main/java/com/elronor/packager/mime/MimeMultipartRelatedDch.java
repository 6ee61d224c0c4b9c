/*
 * Activation Framework content handler for "multipart/related". It offers one flavor bound to
 * MimeMultipartRelated, builds that object from a DataSource through
 * MimeMultipartRelated.createContent, and writes multipart objects to a stream. Failures other
 * than IOException are wrapped in an IOException that keeps the cause.
 */
package com.elronor.packager.mime;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.OutputStream;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataContentHandler;
import javax.activation.DataSource;
import javax.mail.internet.MimeMultipart;

public class MimeMultipartRelatedDch
  implements DataContentHandler
{
  protected ActivationDataFlavor myDF;

  public MimeMultipartRelatedDch()
  {
    myDF = new ActivationDataFlavor(com.elronor.packager.mime.MimeMultipartRelated.class,
                                    "multipart/related",
                                    "Multipart Related");
  }

  public Object getContent(DataSource ds)
    throws IOException
  {
    try
    {
      // createContent also parses the type, start and start-info parameters, so a malformed
      // Content-Type fails here as well.
      return MimeMultipartRelated.createContent(ds);
    }
    catch (Exception e)
    {
      IOException ioe = new IOException("Unable to get multipart/related data content");
      ioe.initCause(e);
      throw ioe;
    }
  }

  public Object getTransferData(DataFlavor df, DataSource ds)
    throws IOException
  {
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
    // Any javax.mail MimeMultipart is accepted too, and writing goes through MimeMultipart.writeTo
    // rather than a type-specific method.
    if (!(obj instanceof MimeMultipartRelated) &&
        !(obj instanceof MimeMultipart))
    {
      throw new IOException("\"multipart/related\" DataContentHandler requires MimeMultipartRelated object, was given object of type " +
                            obj.getClass().toString());
    }

    try
    {
      ((MimeMultipart)obj).writeTo(os);
    }
    catch (IOException ioe)
    {
      // Rethrown as is so that the general catch below does not wrap it.
      throw ioe;
    }
    catch (Exception e)
    {
      IOException ioe = new IOException("Unable to write multipart/related data content");
      ioe.initCause(e);
      throw ioe;
    }
  }
}
