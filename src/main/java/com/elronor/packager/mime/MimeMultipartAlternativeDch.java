/*
 * Lets the JavaBeans Activation Framework turn a multipart/alternative DataSource into a
 * MimeMultipartAlternative and write one back to a stream, under a single data flavor.
 */
package com.elronor.packager.mime;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.OutputStream;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataContentHandler;
import javax.activation.DataSource;

public class MimeMultipartAlternativeDch implements DataContentHandler {
    private ActivationDataFlavor myDF =
        new ActivationDataFlavor(
                MimeMultipartAlternative.class,
                "multipart/alternative",
                "Multipart Alternative");

    public Object getContent( DataSource ds ) throws IOException {
        try {
            // Any failure here, an IOException included, is wrapped in a new IOException with the
            // original attached as its cause.
            return new MimeMultipartAlternative(ds);
        } catch(Exception ex) {
            IOException ioex = new IOException("Unable to get multipart/alternative data content");
            ioex.initCause(ex);
            throw ioex;
        }
    }

    public Object getTransferData( DataFlavor df, DataSource ds )
        throws IOException {
        // A flavor other than myDF yields null rather than an exception.
        return myDF.equals(df) ? getContent(ds) : null;
    }


    public DataFlavor[] getTransferDataFlavors() {
        // A new array is built on each call, so a caller can change it without affecting myDF.
        DataFlavor[] flavors = {myDF};
        return flavors;
    }

    public void writeTo( Object obj, String mimeType, OutputStream os )
        throws IOException
    {
        // A null obj fails this test, so obj.getClass() in the else branch throws
        // NullPointerException instead of the IOException.
        if (obj instanceof MimeMultipartAlternative) {
            try {
                ((MimeMultipartAlternative) obj).writeTo(os);
            } catch(IOException ioex) {
                // Unlike getContent, an IOException raised while writing passes through unwrapped.
                throw ioex;
            } catch(Exception ex) {
                IOException ioex = new IOException("Unable to write multipart/alternative data content");
                ioex.initCause(ex);
                throw ioex;
            }
        } else {
            throw new IOException(
                "\"multipart/alternative\" DataContentHandler requires MimeMultipartAlternative object, was given object of type "
                + obj.getClass().toString());
        }
    }
}
