/*
 * Lets a DataContentHandler stand in for a DataSource whose content type may have no handler of
 * its own. When a delegate is set, every call goes to it. Otherwise the content is exposed under a
 * single flavor built from the bound source's content type, and writing is refused.
 */
package com.elronor.webservices.soap.util;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataContentHandler;
import javax.activation.DataSource;
import javax.activation.UnsupportedDataTypeException;

/**
 * Binds a DataContentHandler, which may be null, to the DataSource it serves. Without a handler
 * the content is the source's raw input stream.
 */
public class DataSourceDataContentHandler implements DataContentHandler {

	protected DataContentHandler dch;

	protected DataSource dataSource;

	/**
	 * Null until the first getTransferDataFlavors call, which fills it; later calls reuse the same
	 * array.
	 */
	protected DataFlavor[] transferFlavors;

	public DataSourceDataContentHandler(DataContentHandler dch, DataSource dataSource) {
		this.dch = dch;
		this.dataSource = dataSource;
	}

	public DataContentHandler getDCH() {
		return dch;
	}

	public DataFlavor[] getTransferDataFlavors() {
		if(transferFlavors == null) {
			if(dch != null) {
				transferFlavors = dch.getTransferDataFlavors();
			}
			else {
				String contentType = dataSource.getContentType();
				// The representation class is InputStream, matching what getTransferData and
				// getContent return; the MIME type and the human-readable name are both the
				// content type.
				transferFlavors = new DataFlavor[] { new ActivationDataFlavor(InputStream.class, contentType, contentType) };
			}
		}
		return transferFlavors;
	}

	public Object getTransferData(DataFlavor flavor, DataSource source) throws UnsupportedFlavorException, IOException {
		if(dch != null)
			return dch.getTransferData(flavor, source);
		// Accepts only the single flavor built from the bound source's content type; the stream
		// itself is then read from the source argument.
		if(flavor.equals(getTransferDataFlavors()[0]))
			return source.getInputStream();
		throw new UnsupportedFlavorException(flavor);
	}

	public Object getContent(DataSource source) throws IOException {
		if(dch != null)
			return dch.getContent(source);
		// Without a delegate the content is the source argument's stream, not one from the bound
		// source.
		return source.getInputStream();
	}

	public void writeTo(Object obj, String mimeType, OutputStream os) throws IOException {
		// Without a delegate there is no way to turn an object into bytes, so writing fails, with
		// the bound source's content type in the message.
		if(dch == null)
			throw new UnsupportedDataTypeException("no DataContentHandler for content type " + dataSource.getContentType());
		dch.writeTo(obj, mimeType, os);
	}
}
