package com.elronor.ediparser.edifact;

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

import org.apache.log4j.Logger;

/**
 * An extension of the EdiParser class specialized to parse EDIFACT
 * interchanges.
 */
public class EdifactParser extends EdiParser {
  private static Logger logger = Logger.getLogger(EdifactParser.class);

  /**
   * Initialize a new instance of this class and parse the input stream.
   * 
   * @param inp An InputStream, presumably containing EDI data.
   * @return The created parser if successful, otherwise null
   * @throws IOException If a read error occurs.
   * @throws EdiParseException If parsing fails.
   */
  public static EdifactParser createParser(InputStream inp)
      throws IOException, EdiParseException {
    // Read first 3 chars to make sure we have something like "UNA" or "UNB"
    int char1 = inp.read();
    // Each read consumes a byte of inp, and at end of stream returns -1, which matches no branch
    // below.
    int char2 = inp.read();
    int char3 = inp.read();

    // ASCII is tried first; the second branch compares against the same letters converted to
    // EBCDIC codes.
    if (char1 == 'U'
        && char2 == 'N'
        && (char3 == 'A' || char3 == 'B')) {

      // 0 selects ASCII
      return new EdifactParser(
          new CharacterFormatInputStream(
              inp, 0));

    } else if (char1 == CharacterConvert.asciiToEbcdic('U')
        && char2 == CharacterConvert.asciiToEbcdic('N')
        && (char3 == CharacterConvert.asciiToEbcdic('A')
        || char3 == CharacterConvert.asciiToEbcdic('B'))) {

      // 1 selects EBCDIC
      return new EdifactParser(
          new CharacterFormatInputStream(
              inp, 1));
    }

    // Null means the prefix is neither UNA nor UNB in either encoding; the bytes already read are
    // not put back.
    return null;
  }

  /**
   * Constructor.
   * 
   * @param input The input stream to parse.
   * @throws IOException If a read error occurs.
   * @throws EdiParseException If parsing fails.
   */
  public EdifactParser(
      InputStream input)
      throws IOException, EdiParseException {
    super(input);
  }

  /** Returns null; EDIFACT functional groups are not supported. */
  public Iterator functionalGroups() {
    return null;
  }

  public EdiType getEdiType() {
    return EdiType.EDIFACT;
  }

  /** Returns null; EDIFACT interchange headers are not implemented. */
  public InterchangeHeader getInterchangeHeader() {
    return null;
  }

  /** Returns null; EDIFACT interchange trailers are not implemented. */
  public InterchangeTrailer getInterchangeTrailer() {
    return null;
  }

  public String getMimeType() {
    return "application/EDIFACT";
  }

  public SegmentIdentifiers getSegmentIdentifiers() {
    return new EdifactSegmentIdentifiers();
  }

  protected void initDelimiterChars(InputStream input)
      throws IOException {
    // These defaults apply when no UNA service string advice is present; the UNA branch below
    // replaces them.
    elementSeparator = '+';
    componentSeparator = ':';
    segmentTerminator = '\'';

    // Skipping two bytes passes "UN", so the next byte tells UNA from UNB. A short skip is only
    // logged.
    if (input.skip(2) != 2) {
      logger.debug("Unable to skip 2 bytes");
    }
    // a UNA service string advice overrides the default delimiters
    if (input.read() == 'A') {
      // Bytes are taken in the order the UNA string lays them out; the third and fifth are read
      // and discarded.
      componentSeparator = input.read();
      elementSeparator = input.read();
      input.read();
      releaseIndicator = input.read();
      input.read();
      segmentTerminator = input.read();
    }
  }
}
