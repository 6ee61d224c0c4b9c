/*
 * Activation Framework content handler for "multipart/report". It offers one flavor bound to
 * MimeMultipartReport, builds one from a DataSource, and writes a MimeMultipartReport to a stream.
 * Failures other than IOException are wrapped in an IOException that keeps the cause.
 */
package com.elronor.packager.mime;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.OutputStream;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataContentHandler;
import javax.activation.DataSource;

public class MimeMultipartReportDch
  implements DataContentHandler
{
  protected ActivationDataFlavor myDF;

  public MimeMultipartReportDch()
  {
    myDF = new ActivationDataFlavor(com.elronor.packager.mime.MimeMultipartReport.class,
                                    "multipart/report",
                                    "Multipart Report");
  }

  public Object getContent(DataSource ds)
    throws IOException
  {
    try
    {
      // The constructor also reads the report-type parameter from the source's Content-Type, so a
      // malformed header shows up here as a wrapped error.
      return new MimeMultipartReport(ds);
    }
    catch (Exception e)
    {
      IOException ioe = new IOException("Unable to get multipart/report data content");
      ioe.initCause(e);
      throw ioe;
    }
  }

  public Object getTransferData(DataFlavor df, DataSource ds)
    throws IOException
  {
    // Flavors other than this handler's own give null.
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
    // Objects of any other type are refused before anything is written.
    if (!(obj instanceof MimeMultipartReport))
    {
      throw new IOException("\"multipart/report\" DataContentHandler requires MimeMultipartReport object, was given object of type " +
                            obj.getClass().toString());
    }

    try
    {
      ((MimeMultipartReport)obj).writeTo(os);
    }
    catch (IOException ioe)
    {
      throw ioe;
    }
    catch (Exception e)
    {
      IOException ioe = new IOException("Unable to write multipart/report data content");
      ioe.initCause(e);
      throw ioe;
    }
  }
}
