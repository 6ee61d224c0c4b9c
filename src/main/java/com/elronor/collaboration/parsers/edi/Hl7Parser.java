package com.elronor.collaboration.parsers.edi;

import com.elronor.collaboration.parsers.InvalidFormatException;
import com.elronor.collaboration.parsers.Parser;
import com.elronor.collaboration.parsers.PropertyDescriptor;
import com.elronor.collaboration.parsers.UnableToParseException;
import com.elronor.util.CharacterConvert;
import com.elronor.util.CharacterFormatInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * Parses the metadata found in the MSH header segment of an HL7 message.
 */
public class Hl7Parser implements Parser {
	
	private static final Logger logger =
		Logger.getLogger("com.cyclonecomemrce.collaboration.parsers.other.Hl7Parser");
	
	public static final String SENDING_FACILITY = "Hl7SendingFacility";
	public static final String RECEIVING_FACILITY = "Hl7ReceivingFacility";
	public static final String MESSAGE_TYPE = "Hl7MessageType";
	public static final String MESSAGE_ID = "Hl7MessageId";
	public static final String VERSION = "Hl7Version";
	
	/**
	 * EBCDIC codes of the MSH letters, compared with the first three bytes to detect an EBCDIC
	 * message.
	 */
	private static final int HL7_M =
			CharacterConvert.asciiToEbcdic( 'M' );
	private static final int HL7_S =
			CharacterConvert.asciiToEbcdic( 'S' );
	private static final int HL7_H =
			CharacterConvert.asciiToEbcdic( 'H' );
	
	private static final String[] SUPPORTED_METADATA = new String[] {
			SENDING_FACILITY,
			RECEIVING_FACILITY,
			MESSAGE_TYPE,
			MESSAGE_ID,
			VERSION
	};
	
	/**
	 * Set by each parse call and read by getNextField, so one instance must not parse two streams
	 * at the same time.
	 */
	private int fieldSeparator;
	
	public Hl7Parser() {
		super();
	}
	
	/**
	 * This parser has no configurable properties, so this method always throws
	 * an <code>IllegalArgumentException</code>.
	 */
	public String setProperty(String property, String value) throws InvalidFormatException {
		throw new IllegalArgumentException("No configurable properties for HL7 parser");
	}
	
	/**
	 * This method does not support property inspection so it returns null since no properties
	 * can be defined.
	 */
	public String getProperty(String property) {
		return null;
	}
	
	/**
	 * Get a list of metadata values that are parsed by this class.
	 */
	public String[] getMetaDataIdentifiers() {
		return SUPPORTED_METADATA ;
	}
	
	public PropertyDescriptor[] getConfigurableProperties() {
		return new PropertyDescriptor[] { };
	}
	
	/**
	 * Given an <code>InputStream</code> return a <code>Map</code> of metadata
	 * parsed from the stream.
	 */
	public Map parse(InputStream content) throws UnableToParseException {
		if (content == null) throw new IllegalArgumentException("content cannot be null");

		InputStream inputStream = null;
		try {
			// This consumes the three MSH bytes, so the next read returns the field separator.
			inputStream = getFormatInputStream(content);
			// the character following "MSH" is the field separator
			fieldSeparator = inputStream.read();
			return parseHeaderSegment(inputStream);
		} catch (IOException e) {
			throw new UnableToParseException("Unable to parse input stream due to I/O error", e);
		} finally {
			try {
				if (inputStream != null) inputStream.close();
			} catch (IOException ignore) {}
		}				
	}
	
	private Map parseHeaderSegment(InputStream inputStream) throws UnableToParseException, IOException {
		HashMap metadata = new HashMap();
		String delimeters = ""; //The encoding characters (or field separators)
		// Index 1 holds the encoding characters, so each index is one less than the standard MSH
		// field number: index 3 is MSH-4 and index 11 is MSH-12. Indexes 2, 4, 6, 7 and 10 reach
		// the default branch and log a warning on every message. Eleven separators must follow
		// MSH, or getNextField throws Incomplete Header.
		for (int fieldIndex = 1; fieldIndex < 12; fieldIndex++) {
			String field = getNextField(inputStream);
			if (fieldIndex == 1) { //The first field holds the encoding characters of the message
				delimeters = field;
				if (logger.isDebugEnabled()) logger.debug("Encoding characters: " + delimeters);
			} else {
				parseField(metadata, delimeters, fieldIndex, field);
			}
		}
		return metadata;
	}
	
	/**
	 * Reads up to the next field separator and returns the text trimmed. Segment terminators get
	 * no special handling, so a short MSH segment runs on into the next segment. End of stream
	 * before a separator throws Incomplete Header, and a field longer than 512 bytes throws Header
	 * field too long.
	 */
	private String getNextField(InputStream inputStream) throws IOException, UnableToParseException {
		byte[] buffer = new byte[512];
		int bufferIndex = 0;
		for (;;) {
			int nextByte = inputStream.read();
			if (nextByte == -1) {
				throw new UnableToParseException("Incomplete Header"); //non-existent field
			}
			// Both sides are cut to their low byte so the int from read compares with the stored
			// separator.
			if ((byte) nextByte == (byte) fieldSeparator) {
				// Decoded with the JVM file.encoding property rather than a fixed charset.
				return new String(buffer, 0, bufferIndex, System.getProperty("file.encoding")).trim();
			}
			if (bufferIndex >= buffer.length) {
				throw new UnableToParseException("Header field too long");
			}
			buffer[bufferIndex] = (byte) nextByte;
			bufferIndex++;
		}
	}
	
	private void parseField(Map metadata, String delimeters, int fieldNum, String field)
		throws UnableToParseException {
		switch (fieldNum) {
				case 3: setSendingFacility(metadata, field); break;
				case 5: setReceivingFacility(metadata, field); break;
				case 8: setMessageType(metadata, field, delimeters); break;
				case 9: setMessageId(metadata, field); break;
				case 11: setVersion(metadata, field); break;
				default: logger.warn("Unknown fieldNum: " + fieldNum ); break;
		}
	}
	
	private void setSendingFacility(Map metadata, String sendingFacility) {
		if (logger.isDebugEnabled()) logger.debug("Sender id: " + sendingFacility);
		metadata.put(SENDING_FACILITY, sendingFacility);
	}
	
	private void setReceivingFacility(Map metadata, String receivingFacility) {
		if (logger.isDebugEnabled()) logger.debug("Receiver id: " + receivingFacility);
		metadata.put(RECEIVING_FACILITY, receivingFacility);
	}
	
	private void setMessageType(Map metadata, String messageType, String delimeters)
		throws UnableToParseException {
		// Every encoding character acts as a delimiter, and empty tokens are skipped. With
		// delimiters ^~\& the value ADT^A01^ADT_A01 yields ADT_A01, while ADT^A01 has only two
		// tokens and throws.
		StringTokenizer tokenizer = new StringTokenizer(messageType, delimeters);
			
		if (tokenizer.countTokens() < 3) {
			throw new UnableToParseException("Incomplete Header");
		}
		tokenizer.nextToken(); //skip the first token, second token not needed
		tokenizer.nextToken();
		messageType = tokenizer.nextToken().trim();
		if (logger.isDebugEnabled()) logger.debug("messageType: " + messageType);
		metadata.put(MESSAGE_TYPE, messageType);
	}
	
	private void setMessageId(Map metadata, String messageId) {
		if (logger.isDebugEnabled()) logger.debug("MessageId: " + messageId);
		metadata.put(MESSAGE_ID, messageId);
	}
	
	private void setVersion(Map metadata, String hl7Version) {
		if (logger.isDebugEnabled()) logger.debug("Version: " + hl7Version);
		metadata.put(VERSION, hl7Version);		
	}
	
	/**
	 * Utility method that will look at the current byte position 
	 * in the given InputStream determine if it is EBCDIC or ASCII
	 * and send back the correct CharacterFormatInputStream.
	 */
	private CharacterFormatInputStream getFormatInputStream(InputStream inputStream)
		throws UnableToParseException {
		
		// check if is EBCDIC or ASCII
		try { 
			byte[] data = new byte[3];
			// A short read leaves trailing zero bytes in data, so neither marker test matches and
			// MSH Marker not found is thrown.
			int numRead = inputStream.read(data);
			if (numRead == -1) {
				throw new UnableToParseException(
					"InputStream.read() method returned -1" );
			}
			if (isAscMsh(data)) {
				// conversion mode 0 for ASCII content
				return new CharacterFormatInputStream(inputStream, 0);	
			}
			if (isEbcdicMsh(data)) {
				// conversion mode 1 for EBCDIC content
				return new CharacterFormatInputStream(inputStream, 1);
			}
			//We did not find a proper MSH segement, so return a exception indicating 
			//that the document does not have a proper MSH segment
			throw new UnableToParseException("MSH Marker not found.");
		} catch (Exception e) {
			throw new UnableToParseException(e);
		}
	}
	
	private boolean isAscMsh(byte[] data) {
		return data.length == 3 && 
			   data[0] == 'M' && 
			   data[1] == 'S' && 
			   data[2] == 'H';
	}
	
	private boolean isEbcdicMsh(byte[] data) {
		return data.length == 3 && data[0] == HL7_M && 
				data[1] == HL7_S && data[2] == HL7_H;
	}
}
