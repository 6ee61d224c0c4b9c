package com.elronor.packager.mime.content;

import com.elronor.packager.content.RawContent;
import com.elronor.util.VirtualData;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class represents the MIME "application/EDI-X12" data content type
 */
public class X12Content extends DocumentContent {

	/**
	 * Creates a new, empty "application/EDI-X12" data content
	 */
	public X12Content() {
		super();
	}

	/**
	 * Creates a new "application/EDI-X12" data content based on the given byte array
	 * (This byte array is wrapped, and NOT copied in the interests of efficiency.)
	 *
	 * @param content byte array representing an EDI-X12 document
	 */
	public X12Content(byte[] content) {
		super(content);
	}

	/**
	 * Creates a new "application/EDI-X12" data content based on the given data content
	 *
	 * @param content a data content containing an X12 document
	 */
	public X12Content(RawContent content) {
		super(content);
	}

	/**
	 * Creates a new "application/EDI-X12" data content based on the given virtual data
	 *
	 * @param content virtual data containing an X12 document
	 */
	public X12Content(VirtualData content) {
		super(content);
	}

	/**
	 * Creates a new "application/EDI-X12" data content using data from the given file.
	 * This constructor does not load the file at this time.
	 *
	 * @param file file from which to load "application/EDI-X12" data content
	 */
	public X12Content(File file) {
		super(file);
	}

	/**
	 * Creates a new "application/EDI-X12" data content using data from the given input stream
	 * This constructor loads the data from the stream
	 *
	 * @param iStream input stream from which to load "application/EDI-X12" data content
	 */
	public X12Content(InputStream iStream) throws IOException {
		super(iStream);
	}

	/**
	 * Creates a new "application/EDI-X12" data content based on the given string
	 *
	 * @param content string containing an X12 document
	 */
	public X12Content(String content) {
		super(content);
	}

	/**
	 * Returns the default content transfer encoding
	 */
	protected String defaultContentTransferEncoding() {
		// base64 carries every byte of the document, control characters and segment terminators
		// included, unchanged through transports that alter line endings or non-printable bytes.
		return "base64";
	}

	/**
	 * Returns the MIME subtype for this data content type (here, "EDI-X12")
	 *
	 * @return the MIME subtype for this data content type
	 */
	public String getSubType() {
		// Forms the part after the slash in "application/EDI-X12". The mixed case is returned
		// exactly as written.
		return "EDI-X12";
	}
}
