/*
 * Reading wraps the data source's input stream in an EdiintCemContent, and writing accepts only
 * EdiintCemContent and delegates to that object's own writeTo. In both directions an IOException
 * passes through unchanged, and any other exception is wrapped in an IOException that keeps it as
 * the cause.
 */
package com.elronor.ediintmsg.cem.content;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.OutputStream;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataContentHandler;
import javax.activation.DataSource;

/**
 * This is a MIME DataContentHandler for EDIINT CEM data. It handles MIME
 * content with the 'application/ediint-cert-exchange+xml' content type.
 */
public class EdiintCemContentDch implements DataContentHandler {

    /**
     * The single flavor this handler offers, pairing the MIME type with the EdiintCemContent
     * class; getTransferData compares requests against it.
     */
    private static ActivationDataFlavor myDF = new ActivationDataFlavor(
        EdiintCemContent.class,
        "application/ediint-cert-exchange+xml",
        "EDIINT CEM XML Data");

    public EdiintCemContentDch() {
        super();
    }

    public Object getContent(DataSource dataSource) throws IOException {
        try {
            return new EdiintCemContent(dataSource.getInputStream());
        } catch (IOException e) {
            throw e;
        } catch (Exception le) {
            IOException ioe = new IOException(
                "Unable to get application/ediint-cert-exchange+xml data content");
            ioe.initCause(le);
            throw ioe;
        }
    }

    public Object getTransferData(DataFlavor dataFlavor, DataSource dataSource)
        throws IOException {
        // Any other flavor yields null instead of an exception.
        return (myDF.equals(dataFlavor)) ? getContent(dataSource) : null;
    }

    public DataFlavor[] getTransferDataFlavors() {
        // A new one-element array is built on each call.
        return new DataFlavor[] { myDF };
    }

    public void writeTo(Object obj, String mimeType, OutputStream out)
        throws IOException {

        // Anything other than EdiintCemContent is refused before writing, with its class named in
        // the message.
        if (!(obj instanceof EdiintCemContent)) {
            throw new IOException(
                "\"application/ediint-cert-exchange+xml\" DataContentHandler requires EdiintCemContent object, was given object of type "
                    + obj.getClass().toString());
        }

        try {
            ((EdiintCemContent) obj).writeTo(out);
        } catch (IOException e) {
            throw e;
        } catch (Exception le) {
            IOException ioe = new IOException(
                "Unable to write application/ediint-cert-exchange+xml data content");
            ioe.initCause(le);
            throw ioe;
        }
    }
}
