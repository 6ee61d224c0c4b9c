package com.elronor.packager.mime.content;

import com.elronor.packager.content.RawContent;
import com.elronor.util.VirtualData;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Represents the MIME "text/xml" data content type. Text handling comes from TextContent, and only
 * the subtype is set here. XmlContent extends this class, so changes here also reach
 * "application/xml" content.
 */
public class TextXmlContent extends TextContent {

	/**
	 * Creates a new, empty "text/xml" data content
	 */
	public TextXmlContent() {
		// Do nothing
	}

	/**
	 * Creates a new "text/xml" data content based on the given byte array
	 * (This byte array is wrapped, and NOT copied in the interests of efficiency.)
	 *
	 * @param content byte array representing an XML data content
	 */
	public TextXmlContent(byte[] content) {
		super(content);
	}

	/**
	 * Creates a new "text/xml" data content based on the given data content
	 *
	 * @param content a data content containing an XML data content
	 */
	public TextXmlContent(RawContent content) {
		super(content);
	}

	/**
	 * Creates a new "text/xml" data content based on the given virtual data
	 *
	 * @param content virtual data containing an XML data content
	 */
	public TextXmlContent(VirtualData content) {
		super(content);
	}

	/**
	 * Creates a new "text/xml" data content using data from the given file.
	 * This constructor does not load the file at this time.
	 *
	 * @param file file from which to load "text/xml" data content
	 */
	public TextXmlContent(File file) {
		super(file);
	}

	/**
	 * Creates a new "text/xml" data content using data from the given input stream
	 * This constructor loads the data from the stream
	 *
	 * @param iStream input stream from which to load "text/xml" data content
	 */
	public TextXmlContent(InputStream iStream) throws IOException {
		super(iStream);
	}

	/**
	 * Creates a new "text/xml" data content based on the given string
	 *
	 * @param content string containing an XML content
	 */
	public TextXmlContent(String content) {
		super(content);
	}

	/**
	 * Returns the MIME subtype for this data content type (i.e. "xml")
	 *
	 * @return the MIME subtype for this data content type
	 */
	public String getSubType() {
		// XmlContent inherits this value, so changing it alters both "text/xml" and
		// "application/xml".
		return "xml";
	}
}
