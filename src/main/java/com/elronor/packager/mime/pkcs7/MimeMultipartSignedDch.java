/*
 * Acts as the JavaBeans Activation Framework content handler for "multipart/signed". Reading
 * parses a data source into a MimeMultipartSigned, and writing hands output to that object's own
 * writeTo. Only myDF is offered as a flavor; asking for any other flavor returns null. Non-I/O
 * failures are rethrown as IOException with the original as cause, because the handler methods may
 * only throw IOException.
 */
package com.elronor.packager.mime.pkcs7;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.OutputStream;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataContentHandler;
import javax.activation.DataSource;

public class MimeMultipartSignedDch implements DataContentHandler
{
    protected ActivationDataFlavor myDF =
            new ActivationDataFlavor(
                    MimeMultipartSigned.class,
                    "multipart/signed",
                    "Multipart Signed"
            );

    @Override
    public Object getContent(DataSource ds)
            throws IOException
    {
        try
        {
            return new MimeMultipartSigned(ds);
        }
        catch (Exception e)
        {
            // Parse failures such as a missing or unsupported protocol parameter surface here,
            // with the MessagingException kept as the cause.
            IOException ioe = new IOException("Unable to get multipart/signed data content");
            ioe.initCause(e);
            throw ioe;
        }
    }


    @Override
    public Object getTransferData(DataFlavor df, DataSource ds)
            throws IOException
    {
        if (myDF.equals(df))
            return getContent(ds);

        return null;
    }


    @Override
    public DataFlavor[] getTransferDataFlavors()
    {
        return new DataFlavor[]{ myDF };
    }


    @Override
    public void writeTo(Object obj, String mimeType, OutputStream os)
            throws IOException
    {
        // The type is checked first, so a wrong object gets a message naming its class instead of
        // a ClassCastException.
        if (!(obj instanceof MimeMultipartSigned))
        {
            throw new IOException("\""+ "multipart/signed" +
                    "\" DataContentHandler requires MimeMultipartSigned object, " +
                    "was given object of type "+ obj.getClass().toString());
        }

        try
        {
            ((MimeMultipartSigned)obj).writeTo(os);
        }
        catch (IOException e) {
            // I/O errors are rethrown unchanged, so only other exception types get wrapped below.
            throw e;
        }
        catch (Exception e)
        {
            IOException ioe = new IOException("Unable to write multipart/signed data content");
            ioe.initCause(e);
            throw ioe;
        }
    }
}
