package com.elronor.packager.mime.content;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataContentHandler;
import javax.activation.DataSource;
import javax.mail.internet.ContentType;
import javax.mail.internet.ParameterList;

/**
 * This class is the Data Content Handler for all TextHtmlContent objects.
 *
 * @see com.elronor.packager.mime.content.TextHtmlContent
 */
public class TextHtmlDch implements DataContentHandler
{
    /**
     * The handler maps to TextHtmlContent through its public no-arg constructor when "text/html"
     * is looked up in DocumentContent.getContentClass.
     */
    private static ActivationDataFlavor myDF =
            new ActivationDataFlavor(
                    TextHtmlContent.class,
                    "text/html",
                    "Text HTML");

/**
     * Return the transfer data flavors AKA an object of this type.
     *
     * @param ds  The DataSource.
     * @return    The TextHtmlContent object of the content.
     * @exception IOException  If unable to read in the data.
     */
    public Object getContent(DataSource ds) throws IOException
    {
        try
        {
            final TextHtmlContent thc =
                    new TextHtmlContent(ds.getInputStream());
            // A malformed content type throws ParseException, which is wrapped as IOException
            // below.
            final ContentType ct = new ContentType(ds.getContentType());
            final ParameterList plist = ct.getParameterList();

            // Each parameter is copied onto the content. For example, "text/html; charset=utf-8"
            // sets charset to utf-8. setMimeType is not called, because the subtype is fixed.
            if (plist != null)
            {
                final Enumeration e = plist.getNames();
                String key, value;

                while (e.hasMoreElements())
                {
                    key = (String)e.nextElement();
                    value = plist.get(key);
                    thc.setContentTypeParameter(key, value);
                }
            }
            return(thc);
        }
        catch (IOException e) { throw(e); }
        catch (Exception e)
        {
            final IOException ioe =
                    new IOException("Unable to get text/html content");
            ioe.initCause(e);
            throw(ioe);
        }
    }

/**
     * Return the object for the specified data flavor.
     *
     * @param df Data flavor request.
     * @param ds DataSource to read content from.
     * @return Object
     * @exception IOException If unable to get the data.
     */
    public Object getTransferData(DataFlavor df, DataSource ds)
            throws IOException
    {
        if (myDF.equals(df)) return(getContent(ds));
        return(null);
    }

/**
     * Get ALL of the transfer data flavors from the TextHtmlContent.
     *
     * @return This should always be a length ONE array ActivationDataFlavor.
     */
    public DataFlavor[] getTransferDataFlavors()
    {
        return(new DataFlavor[] {myDF});
    }

/**
     * Have the TextHtmlContent object write itself to the stream.
     *
     * @param obj The TextHtmlContent or String object.
     * @param type The data flavor type.
     * @param os The OutputStream to stream to.
     * @exception IOException If there is an error writing.
     */
    public void writeTo(Object obj, String type, OutputStream os)
            throws IOException
    {
        TextHtmlContent thc;

        // A String is wrapped in a new TextHtmlContent, so it is written with the same line-ending
        // handling as stored content.
        if (obj instanceof TextHtmlContent) thc = (TextHtmlContent)obj;
        else if (obj instanceof String)
        {
            thc = new TextHtmlContent((String)obj);
        }
        else
        {
            throw(new IOException("\"text/html\" DataContentHandler requires" +
                                  " TextHtmlContent or String object, was" +
                                  " given object of type " +
                                  obj.getClass().toString()));
        }
        // Non-IO failures are wrapped as IOException with their cause, since writeTo may throw
        // only IOException.
        try { thc.writeTo(os); }
        catch (IOException e) { throw(e); }
        catch (Exception e)
        {
            final IOException ioe =
                    new IOException("Unable to write text/html content");
            ioe.initCause(e);
            throw(ioe);
        }
    }
}
