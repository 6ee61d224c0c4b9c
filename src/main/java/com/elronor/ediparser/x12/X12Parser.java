package com.elronor.ediparser.x12;

import com.elronor.ediparser.EdiParseException;
import com.elronor.ediparser.EdiParser;
import com.elronor.ediparser.EdiType;
import com.elronor.ediparser.InterchangeHeader;
import com.elronor.ediparser.InterchangeTrailer;
import com.elronor.ediparser.SegmentIdentifiers;
import com.elronor.util.CharacterConvert;
import com.elronor.util.CharacterFormatInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class X12Parser extends EdiParser {

  private static final Logger logger = Logger.getLogger(X12Parser.class);

  /**
   * Initialize a new instance of this class and parse the input stream.
   * 
   * @param inp An InputStream, presumably containing EDI data.
   * @return The created parser if successful, otherwise null
   * @throws IOException If a read error occurs.
   * @throws EdiParseException If parsing fails.
   */
  public static X12Parser createParser(InputStream inp)
      throws IOException, EdiParseException {
    // Read first three chars to make sure we have something like "ISA"
    int char1 = inp.read();
    int char2 = inp.read();
    int char3 = inp.read();

    // ASCII is checked before EBCDIC; the three bytes read above are consumed either way.
    if (char1 == 'I' && char2 == 'S' && char3 == 'A') {
      // 0 selects ASCII
      return new X12Parser(
          new CharacterFormatInputStream(
              inp, 0));

    } else if (char1 == CharacterConvert.asciiToEbcdic('I')
        && char2 == CharacterConvert.asciiToEbcdic('S')
        && char3 == CharacterConvert.asciiToEbcdic('A')) {

      // 1 selects EBCDIC
      return new X12Parser(
          new CharacterFormatInputStream(
              inp, 1));
    }

    // Null for any other prefix, including a stream shorter than three bytes.
    return null;
  }

  /**
   * Constructor.
   * 
   * @param input The input stream to parse.
   * @throws IOException If a read error occurs.
   * @throws EdiParseException If parsing fails.
   */
  public X12Parser(InputStream input)
      throws IOException, EdiParseException {
    super(input);
  }

  /** Returns null; functional groups are not supported. */
  public Iterator functionalGroups() {
    return null;
  }

  public EdiType getEdiType() {
    return EdiType.X12;
  }

  public InterchangeHeader getInterchangeHeader() {
    // Built from the first ISA segment found; the trailer below likewise uses the first IEA.
    return new X12InterchangeHeader(getFirstSegmentWithId("ISA"));
  }

  public InterchangeTrailer getInterchangeTrailer() {
    return new X12InterchangeTrailer(getFirstSegmentWithId("IEA"));
  }

  public String getMimeType() {
    return "application/EDI-X12";
  }

  public SegmentIdentifiers getSegmentIdentifiers() {
    return new X12SegmentIdentifiers();
  }

  protected void initDelimiterChars(InputStream input)
      throws IOException, EdiParseException {
    // Offsets fit a fixed-width ISA segment read from its first byte: skipping 3 lands on byte 3,
    // the element separator; a further skip of 100 lands on byte 104, the component separator; and
    // byte 105 is the segment terminator.
    if (input.skip(3) != 3) {
      // A short skip is only logged; the read below then takes whatever byte comes next.
      logger.warn("Unable to advance input stream 3 bytes");
    }

    elementSeparator = input.read();

    if (elementSeparator == -1) {
      // read returns -1 at end of stream, so a header cut short fails here.
      throw new EdiParseException("Failed to read X12 element separator");
    }

    if (IOUtils.skip(input, 100) != 100) {
      logger.warn("Unable to advance input stream 100 bytes");
    }

    componentSeparator = input.read();

    if (componentSeparator == -1) {
      throw new EdiParseException("Failed to read X12 component separator");
    }

    segmentTerminator = input.read();

    if (segmentTerminator == -1) {
      throw new EdiParseException("Failed to read X12 segment terminator");
    }
  }
}
