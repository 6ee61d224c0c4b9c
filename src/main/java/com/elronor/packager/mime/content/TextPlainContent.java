package com.elronor.packager.mime.content;

import com.elronor.packager.content.RawContent;
import com.elronor.util.VirtualData;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.mail.internet.ContentType;

/**
 * This class represents the MIME "text/plain" data content type
 */
public class TextPlainContent extends TextContent {

	/**
	 * Creates a new, empty "text/plain" data content
	 */
	public TextPlainContent() {
		// Do nothing
	}

	/**
	 * Creates a new "text/plain" data content based on the given byte array
	 * (This byte array is wrapped, and NOT copied in the interests of efficiency.)
	 *
	 * @param content byte array representing a "text/plain" data content
	 */
	public TextPlainContent(byte[] content) {
		super(content);
	}

	/**
	 * Creates a new "text/plain" data content based on the given data content
	 *
	 * @param content a data content containing a "text/plain" content
	 */
	public TextPlainContent(RawContent content) {
		super(content);
	}

	/**
	 * Creates a new "text/plain" data content based on the given virtual data
	 *
	 * @param content virtual data containing a "text/plain" data content
	 */
	public TextPlainContent(VirtualData content) {
		super(content);
	}

	/**
	 * Creates a new "text/plain" data content using data from the given file.
	 * This constructor does not load the file at this time.
	 *
	 * @param file file from which to load "text/plain" data content
	 */
	public TextPlainContent(File file) {
		super(file);
	}

	/**
	 * Creates a new "text/plain" data content using data from the given input stream
	 * This constructor loads the data from the stream
	 *
	 * @param iStream input stream from which to load "text/plain" data content
	 */
	public TextPlainContent(InputStream iStream) throws IOException {
		super(iStream);
	}

	/**
	 * Creates a new "text/plain" data content based on the given string
	 *
	 * @param content string containing a "text/plain" content
	 */
	public TextPlainContent(String content) {
		super(content);
	}

	/**
	 * Compare this "text/plain" data content to the given object. The objects are considered
	 * equal if the given object's String value is logically equal to the String value for
	 * this "text/plain" data content.
	 *
	 * @param object object to which this "text/plain" data content is to be compared
	 * @return true if the given object is logically equal to this "text/plain" data content.
	 */
	public boolean equals(Object object) {
		// Any object whose toString() yields the same text counts as equal, so a String holding
		// the same characters compares equal to this content.
		if (object != null) {
			String sVal = toString();
			return sVal != null && sVal.equals(object.toString());
		}
		return false;
	}

	/**
	 * Returns the MIME subtype for this data content type (e.g. "html" for "text/html")
	 *
	 * @return the MIME subtype for this data content type
	 */
	public String getSubType() {
		return "plain";
	}

	/**
	 * Sets this "text/plain" data content to the data in the given file. This method does
	 * not load the file at this time.
	 *
	 * @param file file from which to load this "text/plain" data content
	 */
	public void setContent(File file) {
		super.setContent(file);
		// Besides handing the file to the superclass, the file's name is kept as this content's
		// file name.
		this.setFileName(file.getName());
	}

	/**
	 * Returns the string representation of this "text/plain" data content
	 *
	 * @return the string representation of this "text/plain" data content
	 */
	public String toString() {
		// Loads lazily. When no string is held yet, the bytes are decoded using the content type's
		// "charset" parameter. The result is stored back through setContent, so later calls return
		// it directly. An IOException is swallowed and null is returned.
		String sVal = super.toString();
		if (sVal == null) {
			try {
				InputStream iStream = super.getInputStream();

				if (iStream != null) {
					try {
						ContentType fileContentType = getInternetContentType();
						// A missing charset parameter gives null, and the reader then decodes with the
						// platform default charset.
						String charset = fileContentType.getParameter("charset");
						sVal = stringFromInputStream(iStream, charset);
						setContent(sVal);
					} finally {
						iStream.close();
					}
				}
			} catch (IOException ioe) {
				// Do nothing
			}
		}
		return sVal;
	}

	/**
	 * Reads the specified input stream into a String and returns that String.
	 * 
	 * @param inputStream Input stream to read from
	 * @param charset Character set the data is in, <code>null</code> lets Java guess
	 * @return String representing the data in the input stream.
	 * @throws IOException if there is a problem reading the data
	 */
	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "SR_NOT_CHECKED", justification = "don't care about the return from skip")
	protected String stringFromInputStream(InputStream inputStream, String charset)
		throws IOException {

		if (inputStream == null) {
			return null;
		}

		// mark/reset below needs a buffered stream, so an existing BufferedInputStream is reused
		// rather than wrapped again.
		BufferedInputStream bufIn = (inputStream instanceof BufferedInputStream)
			? (BufferedInputStream) inputStream
			: new BufferedInputStream(inputStream);

		// Check for UTF-8 byte-order marks
		bufIn.mark(3);
		// mark(3) lets reset() rewind over the peeked bytes, so data without a byte-order mark is
		// decoded from its first byte.
		byte[] bom = new byte[3];
		int bytesRead = bufIn.read(bom);
		bufIn.reset();

		// Check for UTF-8 BOM
		if (bytesRead >= 3 && bom[0] == (byte) 0xef && bom[1] == (byte) 0xbb && bom[2] == (byte) 0xbf) {

			// Without this skip the reader would return the UTF-8 byte-order mark as a leading
			// U+FEFF character. The mark is skipped whatever charset is given.
			bufIn.skip(3); // skip the 3 bytes
		}

		InputStreamReader ir;
		if (charset != null) {
			ir = new InputStreamReader(bufIn, charset);
		} else { // must be null
			ir = new InputStreamReader(bufIn);
		}

		char[] buf = new char[1024];
		StringBuilder sb = new StringBuilder(1024);

		int charsRead = ir.read(buf, 0, 1024);
		// An empty stream yields "" and not null. Null comes back only for a null stream.
		if (charsRead == -1) {
			return "";
		}

		sb.append(buf, 0, charsRead);
		while ((charsRead = ir.read(buf, 0, 1024)) != -1) {
			sb.append(buf, 0, charsRead);
		}

		return sb.toString();
	}
}
