/*
 * Serves a fixed in-memory object through the DataContentHandler interface. A non-null delegate
 * handles flavors, transfer data and writing. Without one, the object is the only content, under
 * one flavor made from its runtime class and the MIME type given at construction. getContent
 * returns the held object either way.
 */
package com.elronor.webservices.soap.util;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataContentHandler;
import javax.activation.DataSource;
import javax.activation.UnsupportedDataTypeException;

/**
 * Binds a DataContentHandler, which may be null, to the object it serves. Without a handler only
 * byte arrays and strings can be written.
 */
public class ObjectDataContentHandler implements DataContentHandler {

	protected DataContentHandler dch;

	protected Object object;

	protected String mimeType;

	protected DataFlavor[] transferFlavors;

	public ObjectDataContentHandler(DataContentHandler dch, Object object, String mimeType) {
		this.dch = dch;
		this.object = object;
		this.mimeType = mimeType;
	}

	public DataContentHandler getDCH() {
		return dch;
	}

	public DataFlavor[] getTransferDataFlavors() {
		// Built on the first call and cached; without a delegate the flavor uses
		// object.getClass(), so the object must not be null.
		if(transferFlavors == null) {
			if(dch != null)
				transferFlavors = dch.getTransferDataFlavors();
			else
				transferFlavors = new DataFlavor[] { new ActivationDataFlavor(object.getClass(), mimeType, mimeType) };
		}
		return transferFlavors;
	}

	public Object getTransferData(DataFlavor flavor, DataSource source) throws UnsupportedFlavorException, IOException {
		if(dch != null)
			return dch.getTransferData(flavor, source);
		// Only the single fallback flavor is accepted; a flavor of another class or MIME type is
		// rejected.
		if(flavor.equals(getTransferDataFlavors()[0]))
			return object;
		throw new UnsupportedFlavorException(flavor);
	}

	/**
	 * Ignores both the source and the delegate and returns the held object as is.
	 */
	public Object getContent(DataSource source) {
		return object;
	}

	public void writeTo(Object obj, String type, OutputStream os) throws IOException {
		if(dch != null) {
			dch.writeTo(obj, type, os);
		}
		else if(obj instanceof byte[]) {
			os.write((byte[])obj);
		}
		else if(obj instanceof String) {
			// The writer encodes with the platform default charset; flush pushes its buffered
			// characters into os without closing os, which stays open for the caller.
			Writer writer = new OutputStreamWriter(os);
			writer.write((String)obj);
			writer.flush();
		}
		else {
			// Any other type has no fallback writer; the message names the MIME type given at
			// construction, not the type argument.
			throw new UnsupportedDataTypeException("no object DataContentHandler for MIME type " + mimeType);
		}
	}
}
