/*
 * Activation Framework content handler for "multipart/mixed". It offers one flavor bound to
 * MimeMultipartMixed, parses a DataSource by constructing a MimeMultipartMixed from it, and writes
 * such an object to a stream. Errors that are not IOExceptions are wrapped in an IOException that
 * keeps the original as cause.
 */
package com.elronor.packager.mime;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.OutputStream;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataContentHandler;
import javax.activation.DataSource;

public class MimeMultipartMixedDch
  implements DataContentHandler
{
  private ActivationDataFlavor myDF;

  public MimeMultipartMixedDch()
  {
    myDF = new ActivationDataFlavor(MimeMultipartMixed.class, "multipart/mixed", "Multipart Mixed");
  }

  public Object getContent(DataSource ds)
    throws IOException
  {
    try
    {
      // Every failure, checked or runtime, is wrapped in the same IOException type.
      return new MimeMultipartMixed(ds);
    }
    catch (Exception e)
    {
      IOException ioe = new IOException("Unable to get multipart/mixed data content");
      ioe.initCause(e);
      throw ioe;
    }
  }

  public Object getTransferData(DataFlavor df, DataSource ds)
    throws IOException
  {
    // A flavor that does not match returns null rather than throwing.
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
    // Only MimeMultipartMixed or a subclass such as MimeMultipartRelated is accepted; anything
    // else is refused before writing.
    if (!(obj instanceof MimeMultipartMixed))
    {
      throw new IOException("\"multipart/mixed\" DataContentHandler requires MimeMultipartMixed object, was given object of type " +
                            obj.getClass().toString());
    }

    try
    {
      ((MimeMultipartMixed)obj).writeTo(os);
    }
    catch (IOException ioe)
    {
      throw ioe;
    }
    catch (Exception e)
    {
      IOException ioe = new IOException("Unable to write multipart/mixed data content");
      ioe.initCause(e);
      throw ioe;
    }
  }
}
