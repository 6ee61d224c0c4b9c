/*
 * Data content handler that turns a DataSource into a GzipContent and writes a GzipContent to a
 * stream as-is, with no GZIPOutputStream around it, unlike ApplicationGzipDch. Flavor queries
 * throw UnsupportedOperationException, so getContent and writeTo are the only usable methods.
 */
package com.elronor.packager.mime.content;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.OutputStream;

import javax.activation.DataContentHandler;
import javax.activation.DataSource;

/**
 * Deals with AlreadyGzipped
 *
 */
public class AlreadyGzippedDch implements DataContentHandler {
    public AlreadyGzippedDch() {
        super();
    }

    public Object getContent(DataSource ds) throws IOException {
        try {
            return new GzipContent(ds);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            IOException ioe = new IOException("Unable to get application/x-gzip data content");
            ioe.initCause(e);
            throw ioe;
        }
    }

    public DataFlavor[] getTransferDataFlavors() {
        throw new UnsupportedOperationException("getTransferDataFlavors is not supported on this class.");
    }

    public Object getTransferData(DataFlavor df, DataSource ds)
            throws UnsupportedFlavorException, IOException {
        throw new UnsupportedOperationException("getTransferData is not supported on this class.");
    }

    public void writeTo(Object obj, String mimeType, OutputStream os)
            throws IOException {
        if (!(obj instanceof GzipContent)) {
            throw new IOException("\"application/gzip\" DataContentHandler requires GzipContent object, was given object of type " + obj.getClass().toString());
        }
        // GzipContent writes its own bytes straight to os; this handler adds no compression layer
        // of its own.
        try {
            ((GzipContent)obj).writeTo(os);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            IOException ioe = new IOException(
                    "Unable to write application/gzip data content");
            ioe.initCause(e);
            throw ioe;
        }
    }
}
