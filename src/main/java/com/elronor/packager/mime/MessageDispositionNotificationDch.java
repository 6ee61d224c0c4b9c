package com.elronor.packager.mime;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.OutputStream;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataContentHandler;
import javax.activation.DataSource;

/**
 * A DataContentHandler for the "message/disposition-notification" MIME type.
 */
public class MessageDispositionNotificationDch implements DataContentHandler {
    
    /** ActivationDataFlavor which this DCH supports. */
    protected static final ActivationDataFlavor myDF =
        new ActivationDataFlavor(MessageDispositionNotification.class,
            "message/disposition-notification", "Message Disposition Notification");

    /**
     * Get content from the DataSource by returning an appropriate
     * object that represents the DataSource. This implementation returns a
     * MessageDispositionNotification object that represents the data in the
     * DataSource.
     *
     * @param ds The DataSource whose content will be turned into a
     * MessageDispositionNotification.
     * @return a {@link Object}
     * @throws java.io.IOException a {@link java.io.IOException} object.
     */
    public Object getContent(DataSource ds) throws IOException {
        // IOExceptions from reading the stream pass through unchanged. Any other failure is
        // wrapped in an IOException with the original kept as its cause, because getContent may
        // only throw IOException.
        try {
            return (Object) new MessageDispositionNotification(ds.getInputStream(),
                true);
        } catch (IOException ioex) {
            throw ioex;
        } catch (Exception ex) {
            IOException ioex =
                new IOException("Unable to get message/disposition-notification data content");
            ioex.initCause(ex);
            throw ioex;
        }
    }

    /**
     * Get the transfer data that this DataContentHandler represents.
     *
     * @param df The DataFlavor.
     * @param ds The DataSource
     * @return a {@link Object}
     * @throws java.io.IOException a {@link java.io.IOException} object.
     */
    public Object getTransferData(DataFlavor df, DataSource ds)
        throws IOException 
    {
        // Only the one flavor this handler registers yields content. Any other flavor gets null
        // rather than an exception.
        if (myDF.equals(df)) {
            return getContent(ds);
        }
        return null;
    }

    /**
     * Get the DataFlavors that this DataContentHandler supports.
     *
     * @return DataFlavors.
     */
    public DataFlavor[] getTransferDataFlavors() {
        // A new array is built on each call, so a caller that alters the returned array does not
        // change what later calls return.
        DataFlavor[] flavors = {myDF};
        return flavors;
    }

    /**
     * Write the Object to an OutputStream.
     *
     * @param obj the Object to be written.
     * @param mimeType the MIME type of the stream to be written to the
     * OutputStream.
     * @param os the OutputStream.
     * @exception IOException if it cannot write obj to OutputStream.
     */
    public void writeTo(Object obj, String mimeType, OutputStream os)
        throws IOException {
            
        // Anything other than a MessageDispositionNotification is rejected with an IOException
        // that names the class it was given. Write failures other than IOException are wrapped, as
        // in getContent.
        if (obj instanceof MessageDispositionNotification) {
            try {                
                ((MessageDispositionNotification) obj).writeTo(os);
            } catch (IOException ioex) {
                throw ioex;
            } catch (Exception ex) {
                IOException ioex =
                    new IOException("Unable to write message/disposition-notification data content");
                ioex.initCause(ex);
                throw ioex;
            }
        } else {
            throw new IOException(
                "\"message/disposition-notification\" DataContentHandler requires MessageDispositionNotification object, was given object of type "
                + obj.getClass().toString());
        }
    }
}
