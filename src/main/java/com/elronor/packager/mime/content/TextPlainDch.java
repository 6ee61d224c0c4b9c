/*
 * Converts between "text/plain" data sources and TextPlainContent objects for the activation
 * framework. getContent loads the source's stream into a new TextPlainContent and copies each
 * content-type parameter, such as a charset, onto it. getTransferData answers only for the single
 * flavor this handler offers. writeTo accepts either a TextPlainContent or a String and lets the
 * content write itself. Failures other than IOException are wrapped in an IOException with the
 * original as its cause.
 */
package com.elronor.packager.mime.content;

import java.awt.datatransfer.DataFlavor;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.activation.ActivationDataFlavor;
import javax.activation.DataContentHandler;
import javax.activation.DataSource;
import javax.mail.internet.ContentType;
import javax.mail.internet.ParameterList;

/**
 * This class provides a standard DataContentHandler interface for "text/plain" data contents
 */
public class TextPlainDch implements DataContentHandler {
	// static member fields
	private static ActivationDataFlavor myDF =
		new ActivationDataFlavor(TextPlainContent.class, "text/plain", "Text String");

	public Object getContent(DataSource dataSource) throws IOException {
		try {
			TextPlainContent textPlainContent = new TextPlainContent(dataSource.getInputStream());
			// A malformed content-type string throws here and reaches the general catch below,
			// which wraps it in an IOException.
			ContentType contentType = new ContentType(dataSource.getContentType());
			ParameterList pList = contentType.getParameterList();
			if (pList != null) {
				Enumeration pNames = pList.getNames();
				while (pNames.hasMoreElements()) {
					String name = (String) pNames.nextElement();
					String pValue = pList.get(name);
					textPlainContent.setContentTypeParameter(name, pValue);
				}
			}
			return textPlainContent;
		} catch (IOException ioe) {
			// Rethrown unchanged so that it is not wrapped again by the general catch.
			throw ioe;
		} catch (Exception e) {
			IOException ioe = new IOException("Unable to get text/plain content");
			ioe.initCause(e);
			throw ioe;
		}
	}

	public Object getTransferData(DataFlavor dataFlavor, DataSource dataSource)
		throws IOException {
		// Any other flavor yields null instead of an exception.
		if (myDF.equals(dataFlavor))
			return getContent(dataSource);
		else
			return null;
	}

	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] { myDF };
	}

	public void writeTo(Object content, String mimeType, OutputStream os) throws IOException {
		TextPlainContent textPlainContent = null;

		if (content instanceof TextPlainContent)
			textPlainContent = (TextPlainContent) content;

		else if (content instanceof String)
			textPlainContent = new TextPlainContent((String) content);

		else
			throw new IOException(
				"\"text/plain\" DataContentHandler requires TextPlainContent or String object, was given object of type "
					+ content.getClass().toString());

		try {
			textPlainContent.writeTo(os);
		} catch (IOException ioe) {
			throw ioe;
		} catch (Exception e) {
			IOException ioe = new IOException("Unable to write text/plain content");
			ioe.initCause(e);
			throw ioe;
		}
	}
}
