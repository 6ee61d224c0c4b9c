package com.elronor.packager.mime.content;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataContentHandler;
import javax.activation.DataSource;

/**
 * Deals with application/x-gzip data.
 *
 */
public class ApplicationGzipDch implements DataContentHandler {
	/**
	 * This is the only flavor offered. It is shared by all instances and matched by equals.
	 */
	private static ActivationDataFlavor myDF = new ActivationDataFlavor(GzipContent.class, "application/x-gzip", "gzip Compressed Data");
	
	/**
	 * Return a GzipContent Object built from the DataSource given.
	 */
    public Object getContent(DataSource ds) throws IOException {
        // An IOException is rethrown unchanged. Other failures are wrapped with the original as
        // cause.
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

    /**
     * Return the Transfer Data of type DataFlavor from DataSource.
     */
    public Object getTransferData(DataFlavor df, DataSource ds)
            throws IOException {
    	if(myDF.equals(df))
    		return getContent(ds);
    	// Any flavor but myDF returns null.
    	return null;
    }

    /**
     * Return the DataFlavor
     */
    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] { myDF };
    }

    /**
     * Write object obj of MIME typem where the <i>mimeType</i>
     * parameter has already been turned into the actual <b>os</b>
     * Stream
     *
     * @param obj GzipContent Object
     * @param mimeType Parameter not used in this case
     * @param os OutputStream
     * @throws IOException
     */
    public void writeTo(Object obj, String mimeType, OutputStream os)
            throws IOException {
    	// Only GzipContent is accepted, and mimeType is ignored.
    	if(!(obj instanceof GzipContent))
            throw new IOException("\"application/x-gzip\" DataContentHandler requires GzipContent object, was given object of type " + obj.getClass().toString());
    	
        try {
            // The content is compressed on the way out, because its bytes pass through the zipper
            // and never go straight to os.
            GZIPOutputStream zipper = new GZIPOutputStream(os) {
                // Releases the native deflater only; os is left open.
                public void close() {
                    def.end();
                }
            };
            try {
                ((GzipContent)obj).writeTo(zipper);
                // finish() writes the last deflated data and the gzip trailer but leaves os open.
                // Without it the output would be truncated. Closing os is left to the caller.
                zipper.finish();
            } finally {
                zipper.close();
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            IOException ioe = new IOException("Unable to write application/x-gzip data content");
            ioe.initCause(e);
            throw ioe;
        }

    }
}
