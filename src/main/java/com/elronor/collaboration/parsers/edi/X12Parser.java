package com.elronor.collaboration.parsers.edi;

import com.dalrolia.util.StringUtil;
import com.elronor.clustercontroller.license.LicenseManager;
import com.elronor.collaboration.parsers.InvalidFormatException;
import com.elronor.collaboration.parsers.Parser;
import com.elronor.collaboration.parsers.PropertyDescriptor;
import com.elronor.collaboration.parsers.UnableToParseException;
import com.elronor.util.CharacterFormatInputStream;
import com.elronor.util.io.IoUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This class represents parsing logic for X12 documents. Note that there are no properties settable here. If you attempt to set them, we will
 * throw UnsupportedOperationException
 */
public class X12Parser implements Parser {

    // cyclone data ids we can export
    private static final String[] SUPPORTED_METADATA = {
        "SenderRoutingId", "SenderRoutingIdType", "EnhancedSenderRoutingId", "ReceiverRoutingId", "ReceiverRoutingIdType",
        "EnhancedReceiverRoutingId", "EdiControlId", "ediint.DocumentType",
        "ediint.DocumentVersion"
    };
    private static final byte CR = 0x0D;
    private static final byte LF = 0x0A;
    /**
     * This cap applies only to GS08 on the ISA path; the GS-only path uses 6.
     */
    private static int DOC_VERSION_MAX_LEN = 20;
    /**
     * This holds the int returned by read(), the byte after the ISA or GS tag. parse stores
     * per-document state in these fields, so one instance should parse one stream at a time.
     */
    private int elementSeparator;
    private boolean unwrapped = false;
    /**
     * This holds the bytes after ISA16's subelement separator once an ISA header has been parsed.
     */
    private byte[] segmentTerminator = new byte[] { '*' };
    private boolean foundGS = false;
    private static final Logger logger = Logger.getLogger("com.elronor.collaboration.parsers.edi.X12Parser");

    /**
     * This method is unsupported because there are no configurable properties. Throws UnsupportedOperationException.
     *
     * @param property
     * @param value
     * @throws InvalidFormatException
     */
    @Override
    public String setProperty(String property, String value) throws InvalidFormatException {
        throw new UnsupportedOperationException("No properties to configure for X12 parsers");
    }

    /**
     * This method returns null because there are no configurable properties.
     *
     * @param property
     * @return null
     */
    @Override
    public String getProperty(String property) {
        return null;
    }

    /**
     * See Parser.getMetaDataIdentifiers().
     *
     * @return An array of metadata ids we can parse from X12 docs.
     */
    @Override
    public String[] getMetaDataIdentifiers() {
        // A copy is returned so callers cannot change the shared array.
        return SUPPORTED_METADATA.clone();
    }

    /**
     * Returns an empty array because there are no configurable properties.
     *
     * @return PropertyDescriptor[], just an empty one
     */
    @Override
    public PropertyDescriptor[] getConfigurableProperties() {
        return new PropertyDescriptor[0];
    }

    /**
     * This should be given an X12 doc InputStream. It will find the ISA, GS, ST and BEG segment tags (or only the GS tag)
     * and create a metadata map from their elements.
     *
     * @param content The X12 doc InputStream to pull metadata out of
     * @return A Map of the type Map<String, String> containing metadata
     * @throws UnableToParseException
     */
    @Override
    public Map parse(InputStream content) throws UnableToParseException {
        if (logger.isDebugEnabled()) {
            logger.debug("Parsing X12 document input stream");
        }
        InputStream inputStream = null;
        if (content == null) {
            String error = "Unable to parse null X12 document input stream";
            logger.error(error);
            throw new IllegalArgumentException(error);
        }
        // foundGS is only set during format detection and picks the parse path below, so it must
        // be cleared before each stream is examined.
        foundGS = false;
        try {
            // Get a CharacterFormatInputStream to handle possible EBCDIC
            // character format, and wrap it in a BufferedInputStream if it
            // doesn't support mark().
            inputStream = getFormatInputStream(content);
            // readElement and the segment searches rely on mark()/reset() to rewind after partial
            // matches, so the stream must support marking.
            if (!inputStream.markSupported()) {
                inputStream = new BufferedInputStream(inputStream);
            }
            // Read in the ISA, GS, ST and BEG headers, or only the GS header
            // if no ISA header is present, to get metadata.
            elementSeparator = inputStream.read();
            if (logger.isDebugEnabled()) {
                logger.debug("Read X12 document element separator: " + elementSeparator);
            }
            HashMap<String, String> metadata = new HashMap<String, String>();
            // The GS-only path never reads ISA16, so segmentTerminator and unwrapped are
            // restored to their initial values before each document.
            segmentTerminator = new byte[] { '*' };
            unwrapped = false;
            if (foundGS) {
                parseOnlyGS(inputStream, metadata);
            } else {
                parseInterchangeControlHeader(inputStream, metadata);
                parseGroupHeader(inputStream, metadata);
                parseTransactionSetHeader(inputStream, metadata);
                parseBeginningHeader(inputStream, metadata);
            }
            return metadata;
        } catch (IOException e) {
            String error = "Unable to parse X12 document input stream due to I/O error";
            logger.error(error, e);
            throw new UnableToParseException(error, e);
        } finally {
            // close stream
            IoUtil.close(inputStream);
        }
    }

    private CharacterFormatInputStream getFormatInputStream(InputStream inputStream) throws UnableToParseException {
        CharacterFormatInputStream cfis;
        try {
            // Check first for the "ISA" tag in ASCII or EBCDIC to
            // determine character format.
            byte[] data = new byte[] { 0, 0, 0 };
            if (!inputStream.markSupported()) {
                inputStream = new BufferedInputStream(inputStream);
            }
            inputStream.mark(data.length);
            // read() may fill fewer than 3 bytes. The unread slots stay 0, so a short stream fails
            // both ISA checks instead of matching.
            int numRead = inputStream.read(data);
            if (numRead == -1) {
                throw new UnableToParseException("InputStream.read() method returned -1");
            }
            if (isAscIsa(data)) {
                // ASCII ISA
                cfis = new CharacterFormatInputStream(inputStream, 0);
            } else if (isEbcdicIsa(data)) {
                // EBCDIC ISA
                cfis = new CharacterFormatInputStream(inputStream, 1);
            } else {
                // Check next for the "GS" tag in ASCII or EBCDIC if ISA
                // tag doesn't exist
                data = new byte[] { 0, 0 };
                // This rewinds the stream to the mark set above so the first two bytes can be
                // tested as a GS tag.
                inputStream.reset();
                inputStream.read(data);
                if (isAscGs(data)) {
                    // ASCII
                    cfis = new CharacterFormatInputStream(inputStream, 0);
                    foundGS = true;
                } else if (isEbcdicGs(data)) {
                    // EBCDIC
                    cfis = new CharacterFormatInputStream(inputStream, 1);
                    foundGS = true;
                } else {
                    String error = String.format(
                        "X12 document ASCII or EBCDIC ISA/GS header tag not found in document, first 2 bytes: [%C%C]"
                            + " hex values:[%02X %02X]",
                        data[0], data[1], data[0], data[1]);
                    logger.error(error);
                    throw new UnableToParseException(error);
                }
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Constructed " + cfis.getFormatAsString() + " CharacterFormatInputString");
            }
            return cfis;
        } catch (Exception e) {
            String error = "Unable to determine or build proper X12 document CharacterFormatInputStream";
            logger.error(error, e);
            throw new UnableToParseException(error, e);
        }
    }

    private boolean isAscIsa(byte[] data) {
        return (data.length == 3 && data[0] == 'I' && data[1] == 'S' && data[2] == 'A');
    }

    private boolean isEbcdicIsa(byte[] data) {
        return (data.length == 3 && data[0] == -55 && data[1] == -30 && data[2] == -63);
    }

    private boolean isAscGs(byte[] data) {
        return (data[0] == 'G' && data[1] == 'S');
    }

    private boolean isEbcdicGs(byte[] data) {
        return (data[0] == -57 && data[1] == -30);
    }

    private void parseInterchangeControlHeader(InputStream inputStream, Map<String, String> metadata)
    throws UnableToParseException, IOException {

        if (logger.isDebugEnabled()) {
            logger.debug("Parsing X12 document Interchange Control Header");
        }
        String temp;
        byte[] buffer = new byte[512];
        // elementIndex matches the ISA element number. The stream starts just past "ISA" and its
        // separator, so the first call reads ISA01.
        for (int elementIndex = 1; elementIndex <= 16; ++elementIndex) {
            // isSubelementSeparator if reading elements 16
            int length;
            // ISA16 is read in a special mode. The returned buffer holds the subelement separator
            // at index 0, then the segment terminator, then any CR/LF bytes that follow it. For
            // example, "...*>~\r\nGS*" yields ">~\r\n" with length 4.
            length = readInterchangeControlHeaderElement(inputStream, buffer, elementIndex == 16);
            switch (elementIndex) {
                case 5 : // Interchange Sender ID Qualifier
                    // These values are decoded with the platform file.encoding, while readElement
                    // uses StringUtil.getEncodingName().
                    temp = new String(buffer, 0, length, System.getProperty("file.encoding"));
                    if (logger.isDebugEnabled()) {
                        logger.debug("Parsed X12 document Interchange Sender ID Qualifier: \"" + temp + '"');
                    }
                    metadata.put("SenderRoutingIdType", temp);
                    break;
                case 6 : // Interchange Sender ID
                    temp = new String(buffer, 0, length, System.getProperty("file.encoding"));
                    if (logger.isDebugEnabled()) {
                        logger.debug("Parsed X12 document Interchange Sender ID : \"" + temp + '"');
                    }
                    // ISA IDs are fixed-width and space-padded, so the IDs and the control number
                    // are trimmed. The qualifiers are stored as read.
                    metadata.put("SenderRoutingId", temp.trim());
                    break;
                case 7 : // Interchange Receiver ID Qualifier
                    temp = new String(buffer, 0, length, System.getProperty("file.encoding"));
                    if (logger.isDebugEnabled()) {
                        logger.debug("Parsed X12 document Interchange Receiver ID Qualifier: \"" + temp + '"');
                    }
                    metadata.put("ReceiverRoutingIdType", temp);
                    break;
                case 8 : // Interchange Receiver ID
                    temp = new String(buffer, 0, length, System.getProperty("file.encoding"));
                    if (logger.isDebugEnabled()) {
                        logger.debug("Parsed X12 document Interchange Receiver ID: \"" + temp + '"');
                    }
                    metadata.put("ReceiverRoutingId", temp.trim());
                    break;
                case 13 : // Interchange Control Number
                    temp = new String(buffer, 0, length, System.getProperty("file.encoding"));
                    if (logger.isDebugEnabled()) {
                        logger.debug("Parsed X12 document Interchange Control Number: \"" + temp + '"');
                    }
                    metadata.put("EdiControlId", temp.trim());
                    break;
                case 16 : // Segment Terminator
                    if (length > 0) {
                        // Byte 0 is the subelement separator, so it is dropped; the rest becomes
                        // the terminator. In the example above, segmentTerminator becomes "~\r\n".
                        // In subelement mode the reader only returns once it holds at least two
                        // bytes, so the terminator always has at least one byte.
                        segmentTerminator = new byte[length - 1];
                        System.arraycopy(buffer, 1, segmentTerminator, 0, length - 1);
                    } else {
                        segmentTerminator = new byte[0];
                        break;
                    }
                    if (logger.isDebugEnabled()) {
                        logger.debug("Parsed X12 document Segment Terminator: " + Arrays.toString(segmentTerminator));
                    }
                    // Find out if this doc has segment terminator that indicates a doc w/o CR/LFs
                    for (int index = 0; !unwrapped && index < segmentTerminator.length; index++) {
                        unwrapped = (segmentTerminator[index] == CR || segmentTerminator[index] == LF);
                    }
                    break;
            }
        }
    }

    int readInterchangeControlHeaderElement(InputStream inputStream, byte[] buffer, boolean isSubelementSeparator)
    throws IOException, UnableToParseException {

        if (logger.isDebugEnabled()) {
            logger.debug("Reading element from X12 document Interchange Control Header: isSubelementSeparator="
                         + isSubelementSeparator);
        }
        int bufferIndex;
        int numRead;
        byte b;
        for (bufferIndex = 0; true; ) {
            // mark and read in key sequences
            inputStream.mark(1);
            numRead = inputStream.read();
            if (numRead == -1) {
                String error = "Incomplete X12 document ISA Header: premature EOF";
                logger.error(error);
                throw new UnableToParseException(error);
            }
            b = (byte)numRead;
            if (!isSubelementSeparator) {
                // if only reading elements (not subelement separator) then done
                // once the element separator is read; it stays consumed
                if (b == (byte)elementSeparator) {
                    // Outside subelement mode the separator ends the element, and CR/LF bytes
                    // never become part of the value.
                    return bufferIndex;
                }
                // add the data to the buffer unless it's a CR or LF.
                if (b != CR && b != LF) {
                    ensureCapacity(buffer, bufferIndex);
                    buffer[bufferIndex++] = b;
                }
            } else if (bufferIndex <= 0) {
                // Have to deal with random carriage returns and line feeds
                // from possibly unwrapped, poorly formatted documents.
                if ((elementSeparator == CR) || (elementSeparator == LF)) {
                    if (b != CR && b != LF) {
                        buffer[bufferIndex++] = b;
                    }
                } else {
                    buffer[bufferIndex++] = b;
                }
            } else if (bufferIndex == 1) {
                // Consecutive CR/LF bytes after a CR/LF subelement separator are dropped, so index
                // 1 receives the real terminator byte.
                if (((buffer[0] == CR) || (buffer[0] == LF)) && ((b == CR) || (b == LF))) {
                    // If the last element in our buffer and current read
                    // were both CRs/LFs then we can just ignore them.
                } else {
                    buffer[bufferIndex++] = b;
                }
            } else {
                // Quit at the first char after the segment terminator that
                // is not a CR/LF; keep any trailing CR/LFs.
                if ((b != CR) && (b != LF)) {
                    break;
                }
                ensureCapacity(buffer, bufferIndex);
                buffer[bufferIndex++] = b;
            }
        }
        // Reset input so it will again read the char we pulled out of the
        // stream before exiting loop.
        inputStream.reset();
        return bufferIndex;
    }

    private void parseGroupHeader(InputStream inputStream, Map<String, String> metadata)
    throws UnableToParseException, IOException {

        if (logger.isDebugEnabled()) {
            logger.debug("Parsing X12 document Group Header");
        }
        // Find GS tag and skip over the 1st element for this tag;
        // we want elements 2 and 3.
        findSegmentTag(inputStream, "GS");
        // findSegmentTag consumed "GS" and its separator, so this read returns GS01, which is
        // discarded.
        readElement(inputStream);
        // Get Application Sender's Code (element 2)
        String gsSenderCode = readElement(inputStream);
        // Get Application Receiver's Code (element 3)
        String gsReceiverCode = readElement(inputStream);
        if (logger.isDebugEnabled()) {
            logger.debug("Parsed X12 document GS Application Sender's Code : \"" + gsSenderCode + '"');
            logger.debug("Parsed X12 document GS Application Receiver's Code : \"" + gsReceiverCode + '"');
        }
        // Enhanced licensing fields
        String sendRoutingIDType = metadata.get("SenderRoutingIdType");
        String sendRoutingID = metadata.get("SenderRoutingId");
        String recvRoutingIDType = metadata.get("ReceiverRoutingIdType");
        String recvRoutingID = metadata.get("ReceiverRoutingId");
        // Find if we are enhanced licensed
        LicenseManager licenseMan = LicenseManager.getInstance();
        // Build the fields
        if (licenseMan.isB2BiLicensed()) {
            // Both IDs have the form qualifier:id:application code. For example, "ZZ", "ACME" and
            // "APP1" give "ZZ:ACME:APP1". The sender uses ISA05, ISA06 and GS02; the receiver uses
            // ISA07, ISA08 and GS03.
            String enhancedSenderRoutingId = buildEnhancedRoutingId(sendRoutingIDType, sendRoutingID, gsSenderCode.trim());
            String enhancedReceiverRoutingId = buildEnhancedRoutingId(recvRoutingIDType, recvRoutingID, gsReceiverCode.trim());

            metadata.put("EnhancedSenderRoutingId", enhancedSenderRoutingId);
            metadata.put("EnhancedReceiverRoutingId", enhancedReceiverRoutingId);
        }
        // Get Version/Release/Industry Identifier Code (element 8)
        // Skip elements 4 to 7 first
        for (int i = 0; i < 4; ++i) {
            findElementSeparator(inputStream);
        }
        String version = readElement(inputStream);
        if (version == null) {
            String error = "Incomplete X12 document Group Header: EOF encountered reading Version";
            logger.error(error);
            throw new UnableToParseException(error);
        }
        // GS08 is capped at DOC_VERSION_MAX_LEN (20) characters; shorter values are kept whole.
        int length = Math.min(DOC_VERSION_MAX_LEN, version.length());
        version = version.substring(0, length);
        if (logger.isDebugEnabled()) {
            logger.debug("Parsed Version/Release/Industry Identifier Code from Group Header: \"" + version + '"');
        }
        metadata.put("ediint.DocumentVersion", version);
    }

    private void parseOnlyGS(InputStream inputStream, Map<String, String> metadata)
    throws UnableToParseException, IOException {

        if (logger.isDebugEnabled()) {
            logger.debug("Parsing X12 document Group Header");
        }
        // Get Functional Group Header
        // (element 1)
        String gsFunctionalGroupHeader = readElement(inputStream);
        // Get Application Sender's Code (element 2)
        String gsSender = readElement(inputStream);
        // Get Application Receiver's Code (element 3)
        String gsReceiver = readElement(inputStream);
        // Get Date (element 4)
        String gsDate = readElement(inputStream);
        // Get Time (element 5)
        String gsTime = readElement(inputStream);
        // Get Group Control Number (element 6)
        String gsGroupControlNumber = readElement(inputStream);
        // Get Responsible Agency Code (element 7)
        String gsAgencyCode = readElement(inputStream);
        // Get Version/Release/Industry Identifier Code (element 8)
        String gsVersion = readElement(inputStream);
        // Get Identifier Code (element 9)
        String gsDocumentType = readElement(inputStream);
        if (logger.isDebugEnabled()) {
            logger.debug("Only GS segment found. Parsing the following elements - " + gsFunctionalGroupHeader + ", " + gsSender + ", "
                         + gsReceiver + ", " + gsDate + ", " + gsTime + ", " + gsGroupControlNumber + ", " + gsAgencyCode + ", "
                         + gsVersion + ", " + gsDocumentType);
        }
        // Version/Release/Industry Identifier Code (element 8)
        if (gsVersion == null) {
            String error = "Incomplete X12 document Group Header: EOF encountered reading Version";
            logger.error(error);
            throw new UnableToParseException(error);
        }
        final int MAX_LENGTH = 6;
        // On this path GS08 is capped at 6 characters, and shorter values are kept with a warning.
        int length = Math.min(MAX_LENGTH, gsVersion.length());
        if (length < MAX_LENGTH) {
            logger.warn("Got " + length + " characters from Version/Release/Industry Identifier Code element in GS segment: expected at " + "least 6 characters");
        }
        gsVersion = gsVersion.substring(0, length);
        if (logger.isDebugEnabled()) {
            logger.debug("Parsed Version/Release/Industry Identifier Code from Group Header: \"" + gsVersion + '"');
        }
        metadata.put("ediint.DocumentVersion", gsVersion);
        // Get Identifier Code (element 9)
        if (gsDocumentType == null) {
            String error = "Incomplete X12 document Transaction Set Header: EOF encountered reading identifier code";
            logger.error(error);
            throw new UnableToParseException(error);
        }
        gsDocumentType = gsDocumentType.trim();
        if (logger.isDebugEnabled()) {
            logger.debug("Parsed X12 document Identifier Code from Transaction Set header: \"" + gsDocumentType + '"');
        }
        metadata.put("ediint.DocumentType", gsDocumentType);
        //SenderRoutingId
        metadata.put("SenderRoutingId", gsSender.trim());
        //ReceiverRoutingId
        metadata.put("ReceiverRoutingId", gsReceiver.trim());
    }

    private void parseTransactionSetHeader(InputStream inputStream, Map<String, String> metadata)
    throws UnableToParseException, IOException {
        if (logger.isDebugEnabled()) {
            logger.debug("Parsing X12 document Transaction Set Header");
        }

        // Find ST tag and read the element for Transaction Set Identifier Code
        findSegmentTag(inputStream, "ST");
        String documentType = readElement(inputStream);
        if (documentType == null) {
            String error = "Incomplete X12 document Transaction Set Header: EOF encountered reading identifier code";
            logger.error(error);
            throw new UnableToParseException(error);
        }
        documentType = documentType.trim();
        if (logger.isDebugEnabled()) {
            logger.debug("Parsed X12 document Identifier Code from Transaction Set header: \"" + documentType + '"');
        }
        metadata.put("ediint.DocumentType", documentType);
        // The rest of ST is skipped so that findSegmentTagBEG starts exactly at the next segment.
        findSegmentTerminator(inputStream);
    }

    private void parseBeginningHeader(InputStream inputStream, Map<String, String> metadata)
    throws UnableToParseException, IOException {
        if (logger.isDebugEnabled()) {
            logger.debug("Parsing X12 document Beginning Segment Header");
        }

        // Find BEG tag, if it follows, and read the Date element (element 5)
        boolean foundBegSegment = findSegmentTagBEG(inputStream);
        if (foundBegSegment) {
            // Skip elements 1 to 4 first
            for (int i = 0; i < 4; ++i) {
                findElementSeparator(inputStream);
            }
            String date = readElement(inputStream);
            if (date == null) {
                String error = "Incomplete X12 document BEG Header: EOF encountered reading Version";
                logger.error(error);
                throw new UnableToParseException(error);
            }
            final int MAX_LENGTH = 8;
            // The BEG05 value is capped at 8 characters.
            int length = Math.min(MAX_LENGTH, date.length());
            if (length < MAX_LENGTH) {
                logger.warn("Got " + length + " characters from Date element in BEG segment: expected at " + "least 6 characters");
            }
            date = date.substring(0, length);
            if (logger.isDebugEnabled()) {
                logger.debug("Parsed Date from BEG Header: \"" + date + '"');
            }
            metadata.put("date", date);
            findSegmentTerminator(inputStream);
        }
    }

    private String readElement(InputStream inputStream) throws IOException, UnableToParseException {
        if (logger.isDebugEnabled()) {
            logger.debug("Reading X12 document element");
        }
        byte[] buffer = new byte[512];
        int numRead = 0;
        int bufferIndex = 0;
        int segmentTerminatorIndex = 0;
        // The loop ends at the element separator or after the whole terminator, so neither is left
        // in the stream. Checking the index before read() stops it from consuming the byte after a
        // complete terminator.
        while (segmentTerminatorIndex < segmentTerminator.length
               && (numRead = inputStream.read()) != -1) {
            if (numRead == elementSeparator) {
                // copy over the segment terminator we have read so far
                for (int i = 0; i < segmentTerminatorIndex; i++) {
                    // add only non-CR/LF characters to buffer
                    if (unwrapped || (segmentTerminator[i] != CR && segmentTerminator[i] != LF)) {
                        ensureCapacity(buffer, bufferIndex);
                        buffer[bufferIndex++] = segmentTerminator[i];
                    }
                }
                // finished reading element
                break;
            }
            byte b = (byte)numRead;
            // Multi-byte terminators are matched one byte at a time. The mark is taken after the
            // first terminator byte, so a later mismatch rewinds to just after that byte.
            if (b == segmentTerminator[segmentTerminatorIndex]) {
                // get mark to reset to if mismatch later
                if (segmentTerminatorIndex++ == 0) {
                    inputStream.mark(segmentTerminator.length);
                }
            } else {
                // if we had previous matching segment terminator
                // characters but somewhere along the way we got
                // a mismatch
                if (segmentTerminatorIndex > 0) {
                    // then reset to beginning and deal with first character
                    inputStream.reset();
                    segmentTerminatorIndex = 0;
                    // On a partial match, only the first terminator byte is kept as data; the
                    // bytes after it are read again. For example, with terminator "~\r\n" and
                    // input "~X", '~' is stored and 'X' is then read normally.
                    b = segmentTerminator[0];
                }
                // if we're not unwrapped, then ignore CR/LF chars
                // otherwise, add this characters to our buffer
                if (unwrapped || (b != CR && b != LF)) {
                    ensureCapacity(buffer, bufferIndex);
                    buffer[bufferIndex++] = b;
                }
            }
        }
        // Any data read before EOF is discarded; callers treat null as a truncated segment.
        if (numRead == -1) {
            logger.error("Premature EOF while parsing X12 document element: returning null");
            return null;
        }
        String element = new String(buffer, 0, bufferIndex, StringUtil.getEncodingName());
        if (logger.isDebugEnabled()) {
            logger.debug("Parsed X12 document element terminated by "
                         + (segmentTerminatorIndex >= segmentTerminator.length ? "segment terminator" : "element separator")
                         + ": \""
                         + element
                         + '"');
        }
        return element;
    }

    // Skips whole segments until one starts with the given tag followed by the element separator.
    private void findSegmentTag(InputStream inputStream, String tag) throws IOException, UnableToParseException {
        if (logger.isDebugEnabled()) {
            logger.debug("Finding X12 document segment tag \"" + tag + '"');
        }
        int numRead = 0;
        int numCharsFound = 0;
        byte[] temp = tag.getBytes(StringUtil.getEncodingName());
        // The pattern is the tag plus the element separator, so "GS" matches "GS*" but not a tag
        // that merely starts with GS.
        byte[] match = new byte[temp.length + 1];
        System.arraycopy(temp, 0, match, 0, temp.length);
        match[temp.length] = (byte)elementSeparator;
        // set mark
        inputStream.mark(match.length);
        // read through bytes
        while (numCharsFound < match.length && (numRead = inputStream.read()) != -1) {
            byte b = (byte) numRead;
            // skip CR/LFs unless they are the element separator
            if (unwrapped || (b != CR && b != LF) || b == elementSeparator) {
                // compare tag and reset mark when match become inconsistent
                if (b == match[numCharsFound]) {
                    ++numCharsFound;
                } else {
                    // On a mismatch the stream goes back to the segment start and the whole
                    // segment is skipped. The next comparison then starts at the next segment's
                    // tag.
                    inputStream.reset();
                    findSegmentTerminator(inputStream);
                    // reset mark
                    inputStream.mark(match.length);
                    numCharsFound = 0;
                }
            }
        }
        // Reaching EOF before a full match is an error, so a document without the tag cannot
        // return normally.
        if (numRead == -1) {
            String error = "Incomplete X12 document segment tag \"" + tag + "\": premature EOF";
            logger.error(error);
            throw new UnableToParseException(error);
        }
    }

    // Checks whether the next segment is a BEG segment; the stream is reset if it isn't.
    private boolean findSegmentTagBEG(InputStream inputStream) throws IOException, UnableToParseException {
        String tag = "BEG";
        if (logger.isDebugEnabled()) {
            logger.debug("Finding X12 document segment tag \"" + tag + '"');
        }
        int numRead = 0;
        int numCharsFoundForTag = 0;
        byte[] temp = tag.getBytes(StringUtil.getEncodingName());
        byte[] match = new byte[temp.length + 1];
        System.arraycopy(temp, 0, match, 0, temp.length);
        match[temp.length] = (byte)elementSeparator;
        // set mark
        inputStream.mark(match.length);
        // read through bytes
        while (numCharsFoundForTag < match.length && (numRead = inputStream.read()) != -1) {
            byte b = (byte) numRead;
            // skip CR/LFs unless they are the element separator
            if (unwrapped || (b != CR && b != LF) || b == elementSeparator) {
                // reset stream and return false when bytes do not match "BEG"
                if (b != match[numCharsFoundForTag]) {
                    // don't skip these characters and return false since BEG segment was NOT found
                    inputStream.reset();
                    return false;
                }
                numCharsFoundForTag += 1;
            }
        }
        return true;
    }

    private void findElementSeparator(InputStream inputStream) throws IOException, UnableToParseException {
        if (logger.isDebugEnabled()) {
            logger.debug("Finding X12 document element separator");
        }
        int numRead = 0;
        // Everything up to and including the next element separator is consumed, including any
        // segment terminators in between.
        while (numRead != -1 && numRead != elementSeparator) {
            numRead = inputStream.read();
        }

        if (numRead == -1) {
            String error = "Unable to find X12 document element separator: premature EOF";
            logger.error(error);
            throw new UnableToParseException(error);
        }
    }

    private void findSegmentTerminator(InputStream inputStream) throws UnableToParseException, IOException {

        if (logger.isDebugEnabled()) {
            logger.debug("Finding X12 document segment terminator");
        }

        int numRead = 0;
        int numCharsFound = 0;
        // read through bytes
        while (numCharsFound < segmentTerminator.length && (numRead = inputStream.read()) != -1) {
            byte c = (byte) numRead;
            if (numCharsFound == 0) {
                // get mark to reset to if mismatch later
                inputStream.mark(segmentTerminator.length);
            }
            // compare tag and reset mark when match become inconsistent
            if (c == segmentTerminator[numCharsFound]) {
                ++numCharsFound;
            } else {
                inputStream.reset();
                numCharsFound = 0;
            }
        }
        if (numRead == -1) {
            String error = "Unable to find X12 document segment terminator: premature EOF";
            logger.error(error);
            throw new UnableToParseException(error);
        }
    }

    private static void ensureCapacity(byte[] buffer, int index) throws UnableToParseException {
        // Elements are limited to the 512-byte buffers used here. Longer input fails parsing
        // instead of growing the buffer.
        if (index >= buffer.length) {
            String error = "X12 document element exceeds " + buffer.length + " bytes";
            logger.error(error);
            throw new UnableToParseException(error);
        }
    }

    private String buildEnhancedRoutingId(String idQualifier, String id, String gsApplCode) {
        // Build the Interchange ISA+[06/07|05/08]+GS+2
        StringBuilder routingId = new StringBuilder();
        // Append either the IDQualifer or nothing
        if (!StringUtil.isNullEmptyOrBlank(idQualifier)) {
            routingId.append(idQualifier);
        }
        // Add the colon
        routingId.append(":");
        // Append the ID or nothing
        if (!StringUtil.isNullEmptyOrBlank(id)) {
            routingId.append(id);
        }
        // Add another colon
        routingId.append(":");
        // Append the gs2 if exists
        if (!StringUtil.isNullEmptyOrBlank(gsApplCode)) {
            routingId.append(gsApplCode);
        }
        return (routingId.toString());
    }
}
