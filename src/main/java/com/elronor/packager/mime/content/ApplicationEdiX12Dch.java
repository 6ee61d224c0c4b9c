package com.elronor.packager.mime.content;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.OutputStream;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataContentHandler;
import javax.activation.DataSource;

/**
 * Deals with application/EDI-X12 data.
 *
 */
public class ApplicationEdiX12Dch implements DataContentHandler {
	/**
	 * This is the only flavor this handler serves. It is shared by all instances and matched with
	 * equals in getTransferData.
	 */
	private static ActivationDataFlavor myDF = new ActivationDataFlavor(X12Content.class, "application/EDI-X12", "EDI X12 Data");
	
	/**
	 * Return an X12Content Object containing the stream obtained
	 * from the DataSource given.
	 */
    public Object getContent(DataSource ds) throws IOException {
        // An IOException is rethrown as is. Anything else is wrapped, so callers only ever see
        // IOException, with the original kept as cause.
        try {
            return new X12Content(ds.getInputStream());
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            IOException ioe = new IOException("Unable to get application/EDI-X12 data content");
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
    	// Any flavor other than myDF yields null rather than an exception.
    	return null;
    }

    /**
     * Return the DataFlavor
     */
    public DataFlavor[] getTransferDataFlavors() {
        // A new array is built on each call, so a caller changing it does not affect other
        // callers.
        return new DataFlavor[] { myDF };
    }

    /**
     * Write object obj of MIME typem where the <i>mimeType</i>
     * parameter has already been turned into the actual <b>os</b>
     * Stream
     *
     * @param obj X12Content Object
     * @param mimeType Parameter not used in this case
     * @param os OutputStream
     * @throws IOException
     */
    public void writeTo(Object obj, String mimeType, OutputStream os)
            throws IOException {
    	// Only X12Content is accepted, and mimeType is ignored.
    	if(!(obj instanceof X12Content))
            throw new IOException("\"application/EDI-X12\" DataContentHandler requires X12Content object, was given object of type " + obj.getClass().toString());
    	
        try {
            ((X12Content)obj).writeTo(os);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            IOException ioe = new IOException("Unable to write application/EDI-X12 data content");
            ioe.initCause(e);
            throw ioe;
        }

    }
}
