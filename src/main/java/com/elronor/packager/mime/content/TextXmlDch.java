/*
 * Converts between "text/xml" data sources and TextXmlContent objects for the activation
 * framework. Reading loads the whole stream into a new TextXmlContent without copying content-type
 * parameters, and writing accepts a String or a TextXmlContent. Any failure other than an
 * IOException is rethrown as one, with the original as its cause.
 */
package com.elronor.packager.mime.content;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.OutputStream;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataContentHandler;
import javax.activation.DataSource;

public class TextXmlDch implements DataContentHandler {
	private static ActivationDataFlavor myDF =
		new ActivationDataFlavor(TextXmlContent.class, "text/xml", "XML Text Data");

	public Object getContent(DataSource dataSource) throws IOException {
		try {
			return new TextXmlContent(dataSource.getInputStream());
		} catch (IOException ioe) {
			throw ioe;
		} catch (Exception e) {
			IOException ioe = new IOException("Unable to get text/xml data content");
			ioe.initCause(e);
			throw ioe;
		}
	}

	public Object getTransferData(DataFlavor dataFlavor, DataSource dataSource)
		throws IOException {

		// Only the one flavor from getTransferDataFlavors is served; any other gives null.
		if (myDF.equals(dataFlavor)) {
			return getContent(dataSource);
		}

		return null;
	}

	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] { myDF };
	}

	public void writeTo(Object content, String mimeType, OutputStream os) throws IOException {
		TextXmlContent xmlContent = null;

		// A String is wrapped in a new TextXmlContent so that both accepted types are written by
		// the same call.
		if (content instanceof String) {
			xmlContent = new TextXmlContent((String) content);
		} else if (content instanceof TextXmlContent) {
			xmlContent = (TextXmlContent) content;
		} else {
			throw new IOException(
				"\"text/xml\" DataContentHandler requires TextXmlContent or String object, was given object of type "
					+ content.getClass().toString());
		}

		try {
			xmlContent.writeTo(os);
		} catch (IOException ioe) {
			throw ioe;
		} catch (Exception e) {
			IOException ioe = new IOException("Unable to write text/xml data content");
			ioe.initCause(e);
			throw ioe;
		}
	}
}
