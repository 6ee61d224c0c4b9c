package com.elronor.packager.mime.content;

import com.elronor.packager.content.RawContent;
import com.elronor.util.VirtualData;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class represents the MIME "application/xml" data content type
 */
public class XmlContent extends TextXmlContent {

	/**
	 * Creates a new, empty "application/xml" data content
	 */
	public XmlContent() {
		// Do nothing
	}

	/**
	 * Creates a new "application/xml" data content based on the given byte array
	 * (This byte array is wrapped, and NOT copied in the interests of efficiency.)
	 *
	 * @param content byte array representing an XML data content
	 */
	public XmlContent(byte[] content) {
		super(content);
	}

	/**
	 * Creates a new "application/xml" data content based on the given data content
	 *
	 * @param content a data content containing an XML data content
	 */
	public XmlContent(RawContent content) {
		super(content);
	}

	/**
	 * Creates a new "application/xml" data content based on the given virtual data
	 *
	 * @param content virtual data containing an XML data content
	 */
	public XmlContent(VirtualData content) {
		super(content);
	}

	/**
	 * Creates a new "application/xml" data content using data from the given file.
	 * This constructor does not load the file at this time.
	 *
	 * @param file file from which to load "application/xml" data content
	 */
	public XmlContent(File file) {
		super(file);
	}

	/**
	 * Creates a new "application/xml" data content using data from the given input stream
	 * This constructor loads the data from the stream
	 *
	 * @param iStream input stream from which to load "application/xml" data content
	 */
	public XmlContent(InputStream iStream) throws IOException {
		super(iStream);
	}

	/**
	 * Creates a new "application/xml" data content based on the given string
	 *
	 * @param content string containing an XML content
	 */
	public XmlContent(String content) {
		super(content);
	}

	/**
	 * Returns the MIME type for this data content type (e.g. "application" for "application/xml")
	 *
	 * @return the MIME type for this data content type
	 */
	public String getPrimaryType() {
		// Only the primary type changes. getSubType is inherited as "xml", giving
		// "application/xml". Since this class is a TextXmlContent, TextXmlDch.writeTo accepts it,
		// and any instanceof TextXmlContent test matches it too.
		return "application";
	}
}
