/*
 * Splits a stream of Tradacoms interchanges into separate outputs, each copied from its STX=
 * header through the end of its END= segment. split() loops: getFormatInputStream probes for an
 * STX marker in one of two byte patterns and reports format 0 or 1, setEncoding switches the
 * marker tables to ASCII or EBCDIC to match, getSTXSegment buffers the header, and parseSTXSegment
 * fills the sender and receiver fields before the body is streamed out. A five-byte sliding window
 * over the copied bytes detects the END= trailer. The loop ends when no further STX marker is
 * found.
 */
package com.elronor.splitter;

import com.elronor.api.splitter.SplitterException;
import com.elronor.util.CharacterConvert;
import com.elronor.util.CharacterFormatInputStream;
import com.elronor.util.VirtualData;

import java.io.EOFException;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * The marker tables and separators are instance fields that setEncoding reassigns for each
 * interchange, so they always reflect the most recently detected encoding.
 */
public class TradacomsSplitter extends EdiSplitter {
	private static final Logger logger =
			Logger.getLogger("com.elronor.splitter.TradacomsSplitter");
	// constants for parsing headers
	private static final int ASCII_SEGMENT_TERMINATOR = 0x27;
	private static final int ASCII_DATA_ELEMENT_SEPARATOR = 0x2b;
	private static final int ASCII_COMPOSITE_DATA_ELEMENT_SEPARATOR = 0x3a;
	private static final int ASCII_RELEASE_CHARACTER = 0x3f;

	private static final int EBCDIC_SEGMENT_TERMINATOR = CharacterConvert.asciiToEbcdic(ASCII_SEGMENT_TERMINATOR);
	private static final int EBCDIC_RELEASE_CHARACTER = CharacterConvert.asciiToEbcdic(ASCII_RELEASE_CHARACTER);

	private static final int ASCII_LF = 0x0a;
	private static final int EBCDIC_LF = 0x25;
	private static final int ASCII_CR = 0x0d;
	private static final int EBCDIC_CR = 0x0d;

	/**
	 * Start as ASCII values and are replaced by setEncoding. Bytes equal to either are kept out of
	 * the END= window, so line breaks cannot hide a trailer.
	 */
	private int _LF = ASCII_LF;
	private int _CR = ASCII_CR;

	private int SEGMENT_TERMINATOR = ASCII_SEGMENT_TERMINATOR;
	private int RELEASE_CHARACTER = ASCII_RELEASE_CHARACTER;

	/**
	 * Stays null until setEncoding runs; split calls setEncoding before anything compares bytes
	 * against it.
	 */
	private int[] _ENDSTX = null;

	/**
	 * A segment terminator followed by END=, so the trailer matches only where END starts a new
	 * segment.
	 */
	private static final int[] ASCII_ENDSTX = {ASCII_SEGMENT_TERMINATOR, 0x45, /* E */
					   0x4e, /* N */ 0x44, /* D */ 0x3d /* = */ };
	private static final int[] EBCDIC_ENDSTX = {CharacterConvert.asciiToEbcdic(ASCII_SEGMENT_TERMINATOR),
                                 CharacterConvert.asciiToEbcdic(0x45),
                                 CharacterConvert.asciiToEbcdic(0x4e),
                                 CharacterConvert.asciiToEbcdic(0x44),
                                 CharacterConvert.asciiToEbcdic(0x3d) };

	/**
	 * Null until setEncoding runs, so writeBeginningOfFile needs setEncoding to have been called
	 * first.
	 */
	private int[] _STX = null;

	/**
	 * I/O error raised while looking for the next STX marker, or null.
	 */
	private IOException _probeError = null;

	private static final int[] ASCII_STX = {0x53, 0x54, 0x58, 0x3d}; //STX=

	private static final int[] EBCDIC_STX = {CharacterConvert.asciiToEbcdic(0x53),
					   CharacterConvert.asciiToEbcdic(0x54),
					   CharacterConvert.asciiToEbcdic(0x58),
					   CharacterConvert.asciiToEbcdic(0x3d)};

	//////////////
	protected void logTagCounters() {
		// Always use info for switch history and counts
		logger.info(" segment counts:  user=" + _numUserTags);
	}

	// if the separator char is a '?' (part of an Escape sequence),
	// it will be skipped and the NEXT occurrence
	// of the desired char will be returned.
	private int findNextSeparator(String stringToSearch, int charToFind, int startIndex) {
		// Returns the index of the next charToFind at or after startIndex, or -1 if there is none,
		// skipping any match directly preceded by '?'. Example: searching "A?+B+C" for '+' from 0
		// finds index 2, sees '?' at 1, resumes at 3 and returns 4. A match at index 0 is never
		// treated as released.
		int index=0;

		while (true)
		{
			index = stringToSearch.indexOf( (char)charToFind, startIndex);
			if (index > 0)
			{
				if (stringToSearch.charAt(index-1) == '?')
				{
					startIndex = index + 1;
					continue;
				}
			}
			return index;
		}
	}

    /////////////
	///   conversion routines
	//////////////
    protected char toEBCDICChar(int intChar) {
        // Converts only when _encoding is 2; for any other value the int is cast to a char
        // unchanged.
        return (2 == _encoding ? (char) CharacterConvert.asciiToEbcdic(intChar) : (char)intChar);
    }

    protected char toAsciiChar(int intChar) {
        return (2 == _encoding ? (char) CharacterConvert.ebcdicToAscii(intChar) : (char)intChar);
    }

    //////////////
	// reset the tag counters
	//////////////
	protected void resetTagCounters() {
        _numUserTags = 0;
    }

	////////////
	// EDIStreamSplitter Interface Implementation
	////////////
	protected void setEncoding(int encoding) {
		// Encoding 1 selects the ASCII tables; any other value selects the EBCDIC tables.
		super.setEncoding(encoding);
		if (1 == encoding) {
			_STX = ASCII_STX;
			_ENDSTX = ASCII_ENDSTX;
			_CR = ASCII_CR;
			_LF = ASCII_LF;
			SEGMENT_TERMINATOR = ASCII_SEGMENT_TERMINATOR;
			RELEASE_CHARACTER = ASCII_RELEASE_CHARACTER;
		} else {
			_STX = EBCDIC_STX;
			_ENDSTX = EBCDIC_ENDSTX;
			_CR = EBCDIC_CR;
			_LF = EBCDIC_LF;
			SEGMENT_TERMINATOR = EBCDIC_SEGMENT_TERMINATOR;
			RELEASE_CHARACTER = EBCDIC_RELEASE_CHARACTER;
		}
	}

	/////
	// split()  takes a stream of data and tries to reduce it into individual
	// messages.  Each message found in the stream is copied into an outgoing
	// stream as is.  No changes are made.
	// Returns true if at least one STX marker was found.
/////
	public boolean split() throws SplitterException, IOException {
		prepareToSplit();
		VirtualData data = new VirtualData();
		int temp;
		int lasttemp;
		CharacterFormatInputStream cfisDocument;
		boolean rc = false;
		initReadWrite();
		try {
			while (true) {
				try {
					// A SplitterException here means no further STX marker and ends the loop
					// normally, unless the probe stored an I/O error, which is rethrown instead.
					cfisDocument = getFormatInputStream(data);
				} catch (SplitterException asd) {
					if (_probeError != null)
						throw _probeError;
					break;
				}
				rc = true;
				// Format 0 maps to encoding 1 and any other format to encoding 2. This must run
				// before any of the marker tables are read below.
				if (0 == cfisDocument.getFormat()) {
					setEncoding(1);
				} else {
					setEncoding(2);
				}
				openSplit();
				String stxSegment;
				try {
					stxSegment = getSTXSegment(cfisDocument, data);
					parseSTXSegment(stxSegment);

					// A blank receiver ID falls back to its qualifier, and the interchange is
					// rejected if both are blank. A blank sender ID falls back to its qualifier
					// without any check, so it may end up null.
					if (_receiverID == null || _receiverID.trim().length() <= 0) {
						if (_receiverIDQualifier == null || _receiverIDQualifier.trim().length() <= 0) {
							throw new SplitterException("Unable to parse receiver ID or Name");
						} else
							_receiverID = _receiverIDQualifier;
					}
					if (_senderID == null || _senderID.trim().length() <= 0)
						_senderID = _senderIDQualifier;
					// ID is ready
					// at this point we have our mock UNH, go ahead and write it out
					for (int i = 0; i < stxSegment.length(); i++) {
						_c = stxSegment.charAt(i);
						splitDestination.write(toEBCDICChar(_c));
					}
				} catch (EOFException g) {
					break;
				}
				// pastCh holds the last five bytes that were not line breaks. A byte that directly
				// follows the release character is not shifted in, so a released terminator cannot
				// begin a false END= match.
				int[] pastCh = {0, 0, 0, 0, 0};
				lasttemp = 0;
				_controlNum = "MOCK#";
				while (cfisDocument.read() != -1) {
					temp = cfisDocument.readLastOriginal();
					// Each byte is written before the check, so the matched trailer bytes are
					// already in the output when the loop breaks.
					splitDestination.write(temp); // write now so easy break

					if (temp != _CR && temp != _LF) {
						if (lasttemp != RELEASE_CHARACTER) {
							pastCh[0] = pastCh[1];
							pastCh[1] = pastCh[2];
							pastCh[2] = pastCh[3];
							pastCh[3] = pastCh[4];
							pastCh[4] = temp;
						}
					}
					if (pastCh[0] == _ENDSTX[0] && pastCh[1] == _ENDSTX[1] && pastCh[2] == _ENDSTX[2] && pastCh[3] == _ENDSTX[3] && pastCh[4] == _ENDSTX[4]) {
						_trailerControlNum = "MOCK#";
						break;
					} // end of if END matches

					lasttemp = temp;
				} // end of while

				// copy the rest of the END segment up to its terminator
				processToNextMarker(cfisDocument, SEGMENT_TERMINATOR);

				closeSplit(false);

			}

		} catch (EOFException f) {
			closeSplit(false);
			throw f;
		} finally {
			finished();

		}
		return rc;
	}

	/**
	 * Copies bytes up to and including the first byte equal to marker, or up to the end of the
	 * stream if no such byte appears.
	 */
	private void processToNextMarker(CharacterFormatInputStream cfisDocument, int marker) throws IOException, EOFException {
		int temp;
		while (cfisDocument.read() != -1) {
			temp = cfisDocument.readLastOriginal();
			splitDestination.write(temp);
			if (temp == marker) {
				break;
			}
		}
	}

	protected int[] trailerSegment() {
		return _ENDSTX;
	}

	protected void writeBeginningOfFile() throws IOException {
		for (int i = 0; i < _STX.length; i++)
			splitDestination.write(_STX[i]);
	}

	/**
	 * Reads from just after the four marker bytes into both vData and a string, stopping at a
	 * segment terminator that is not preceded by the release character; the terminator is
	 * included. Reaching the end of the stream first throws an IOException.
	 */
	private String getSTXSegment(CharacterFormatInputStream cfis, VirtualData vData) throws IOException {
		StringBuffer stxBuffer = new StringBuffer();
		int lastChar = 0;
		int thisChar = 0;
		do {
			lastChar = thisChar;
			thisChar = cfis.read();
			if (thisChar == -1)
				throw new IOException("Unexpected EOF");
			vData.write(thisChar);
			stxBuffer.append((char)thisChar);
		} while (!(thisChar == ASCII_SEGMENT_TERMINATOR && lastChar != ASCII_RELEASE_CHARACTER));

		return stxBuffer.toString();
	}

	/**
	* Extracts the sender and receiver IDs (and their qualifiers) from the STX segment.
	*/
	private void parseSTXSegment(String stxSegment) {

		// Worked example: for "ANA:1+5000:SHOP+5001:SUPP+'", the first '+' is at 5, ':' at 10 and
		// the next '+' at 15, which gives sender "5000" with qualifier "SHOP". Resuming from 15
		// gives ':' at 20 and '+' at 25, which gives receiver "5001" with qualifier "SUPP".
		int startOfThisDataElement = findNextSeparator(stxSegment, ASCII_DATA_ELEMENT_SEPARATOR, 0);
		int compositeSeparatorIndex = findNextSeparator(stxSegment, ASCII_COMPOSITE_DATA_ELEMENT_SEPARATOR, startOfThisDataElement + 1);
		int startOfNextDataElement = findNextSeparator(stxSegment, ASCII_DATA_ELEMENT_SEPARATOR, startOfThisDataElement + 1);
		// A ':' before the next '+' splits the element into an ID and a qualifier; otherwise the
		// whole element becomes the ID.
		if (compositeSeparatorIndex <= startOfNextDataElement && compositeSeparatorIndex != -1) {
			_senderID = stxSegment.substring(startOfThisDataElement + 1, compositeSeparatorIndex);
			_senderIDQualifier = stxSegment.substring(compositeSeparatorIndex + 1, startOfNextDataElement);
		} else
			_senderID = stxSegment.substring(startOfThisDataElement + 1, startOfNextDataElement);

		startOfThisDataElement = startOfNextDataElement;
		compositeSeparatorIndex = findNextSeparator(stxSegment, ASCII_COMPOSITE_DATA_ELEMENT_SEPARATOR, startOfThisDataElement + 1);
		startOfNextDataElement = findNextSeparator(stxSegment, ASCII_DATA_ELEMENT_SEPARATOR, startOfThisDataElement + 1);

		if (compositeSeparatorIndex <= startOfNextDataElement && compositeSeparatorIndex != -1) {
			_receiverID = stxSegment.substring(startOfThisDataElement + 1, compositeSeparatorIndex);
			_receiverIDQualifier = stxSegment.substring(compositeSeparatorIndex + 1, startOfNextDataElement);
		} else
			_receiverID = stxSegment.substring(startOfThisDataElement + 1, startOfNextDataElement);

		startOfNextDataElement = findNextSeparator(stxSegment, ASCII_DATA_ELEMENT_SEPARATOR, startOfNextDataElement + 1);
		startOfThisDataElement = startOfNextDataElement;
		startOfNextDataElement = findNextSeparator(stxSegment, ASCII_DATA_ELEMENT_SEPARATOR, startOfThisDataElement + 1);
		if (startOfNextDataElement == -1)
			return;
		startOfNextDataElement = findNextSeparator(stxSegment, ASCII_DATA_ELEMENT_SEPARATOR, startOfNextDataElement + 1);
		if (startOfNextDataElement == -1)
			return;
		startOfThisDataElement = startOfNextDataElement;
		startOfNextDataElement = findNextSeparator(stxSegment, ASCII_DATA_ELEMENT_SEPARATOR, startOfThisDataElement + 1);
		if (startOfNextDataElement == -1)
			return;
	}

	// throws SplitterException if no STX marker starts the remaining data
	private CharacterFormatInputStream getFormatInputStream(VirtualData data) throws SplitterException {

		// Cleared so that an error from an earlier probe is not rethrown by split. The mark lets a
		// failed probe rewind the source, so the bytes it checked remain unread.
		_probeError = null;
		splitSource.mark(10);
		try {
			byte[] STXTest = new byte[4];
			STXTest[0] = (byte)readNextAlphaNumCharacter();
			STXTest[1] = (byte)readAndCount();
			STXTest[2] = (byte)readAndCount();
			STXTest[3] = (byte)readAndCount();
			// The first pattern selects format 0 and the second selects format 1. In both cases
			// the four bytes are also copied into data.
			if (STXTest[0] == (byte)'S' && STXTest[1] == (byte)'T' && STXTest[2] == (byte)'X' && STXTest[3] == (byte)'=') {
				data.write(STXTest);
				return new CharacterFormatInputStream(splitSource, 0);
			} else if (STXTest[0] == (byte)'\342' && STXTest[1] == (byte)'\343' && STXTest[2] == (byte)'\347' && STXTest[3] == (byte)'\176') {
				data.write(STXTest);
				return new CharacterFormatInputStream(splitSource, 1);
			}
		} catch (EOFException f) {
			throw new SplitterException("STX marker not found");
		} catch (IOException e) {
			_probeError = e;
			throw new SplitterException("Unable to read STX marker: " + e);
		} catch (Exception e) {
			logger.debug("Invalid EDI Document");
		}
		try {
			splitSource.reset();
		} catch (IOException e) {
			logger.debug("Unexpected exception during reset of stream: " + e);
		}
		throw new SplitterException("STX marker not found");
	}

}
