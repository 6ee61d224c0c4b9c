package com.elronor.packager.mime.content;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.OutputStream;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataContentHandler;
import javax.activation.DataSource;
import javax.mail.internet.ContentType;

/**
 * This class is the Data Content Handler for all GenericContent objects.
 * The content of a GenericContent object may be of any MIME type.
 *
 * @see com.elronor.packager.mime.content.GenericContent
 */
public class GenericContentDch implements DataContentHandler
{
    /**
     * Any MIME type mapped to this handler resolves to GenericContent through its public no-arg
     * constructor in DocumentContent.getContentClass.
     */
    private static ActivationDataFlavor myDF =
            new ActivationDataFlavor(
                    GenericContent.class,
                    "application/generic",
                    "Generic Data");

/**
     * Return the transfer data flavors AKA an object of this type.
     *
     * @param ds  The DataSource.
     * @return    The GenericContent object.
     * @exception IOException  If unable to read in the data.
     */
    public Object getContent(DataSource ds) throws IOException
    {
        try
        {
            final GenericContent gc = new GenericContent(ds.getInputStream());

            // Only the base type is stored. For example, "application/pdf; name=x" is stored as
            // "application/pdf".
            gc.setMimeType(new ContentType(ds.getContentType()).getBaseType());
            return(gc);
        }
        catch (IOException e) { throw(e); }
        catch (Exception e)
        {
            // A ParseException, or an IllegalArgumentException from setMimeType, is wrapped with
            // its cause, since this method may throw only IOException.
            final IOException ioe =
                    new IOException("Unable to get generic data content");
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
        // Any other flavor yields null rather than an exception.
        if (myDF.equals(df)) return(getContent(ds));
        return(null);
    }

/**
     * Get ALL of the transfer data flavors from the GenericContent.
     *
     * @return This should always be a length ONE array ActivationDataFlavor.
     */
    public DataFlavor[] getTransferDataFlavors()
    {
        return(new DataFlavor[] {myDF});
    }

/**
     * Have the GenericContent object write itself to the stream.
     *
     * @param obj The GenericContent object.
     * @param type The data flavor type.
     * @param os The OutputStream to stream to.
     * @exception IOException If there is an error writing.
     */
    public void writeTo(Object obj, String type, OutputStream os)
            throws IOException
    {
        if (!(obj instanceof GenericContent))
        {
            throw(new IOException("\"application/generic\" DataContentHandler" +
                                  " requires GenericContent object, was given" +
                                  " object of type " +
                                  obj.getClass().toString()));
        }
        // The object writes its own raw content. Non-IO failures are wrapped as IOException.
        try { ((GenericContent)obj).writeTo(os); }
        catch (IOException e) { throw(e); }
        catch (Exception e)
        {
            final IOException ioe =
                    new IOException("Unable to write generic data content");
            ioe.initCause(e);
            throw(ioe);
        }
    }
}
