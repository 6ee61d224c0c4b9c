package com.elronor.packager.mime.content;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.OutputStream;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataContentHandler;
import javax.activation.DataSource;

/**
 * Deals with application/EDIFACT data.
 *
 */
public class ApplicationEdifactDch implements DataContentHandler {
	/**
	 * This is the single flavor served. It is shared by all instances and compared by equals in
	 * getTransferData.
	 */
	private static ActivationDataFlavor myDF = new ActivationDataFlavor(EdifactContent.class, "application/EDIFACT", "EDIFACT Data");
	
	/**
	 * Return an EdifactContent Object containing the stream obtained
	 * from the DataSource given.
	 */
    public Object getContent(DataSource ds) throws IOException {
        // An IOException passes through untouched. Other exceptions become an IOException with the
        // original as cause, so callers handle a single type.
        try {
            return new EdifactContent(ds.getInputStream());
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            IOException ioe = new IOException("Unable to get application/EDIFACT data content");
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
    	// Unknown flavors give null, not an exception.
    	return null;
    }

    /**
     * Return the DataFlavor
     */
    public DataFlavor[] getTransferDataFlavors() {
        // A fresh array is returned on each call, so callers cannot alter what later callers
        // receive.
        return new DataFlavor[] { myDF };
    }

    /**
     * Write object obj of MIME typem where the <i>mimeType</i>
     * parameter has already been turned into the actual <b>os</b>
     * Stream
     *
     * @param obj EdifactContent Object
     * @param mimeType Parameter not used in this case
     * @param os OutputStream
     * @throws IOException
     */
    public void writeTo(Object obj, String mimeType, OutputStream os)
            throws IOException {
    	// Anything other than EdifactContent is refused before any byte is written. mimeType plays
    	// no part.
    	if(!(obj instanceof EdifactContent))
            throw new IOException("\"application/EDIFACT\" DataContentHandler requires EdifactContent object, was given object of type " + obj.getClass().toString());
    	
        try {
            ((EdifactContent)obj).writeTo(os);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            IOException ioe = new IOException("Unable to write application/EDIFACT data content");
            ioe.initCause(e);
            throw ioe;
        }

    }
}
