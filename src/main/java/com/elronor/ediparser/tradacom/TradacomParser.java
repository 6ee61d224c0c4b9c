package com.elronor.ediparser.tradacom;

import com.elronor.ediparser.EdiParseException;
import com.elronor.ediparser.EdiParser;
import com.elronor.ediparser.EdiType;
import com.elronor.ediparser.InterchangeHeader;
import com.elronor.ediparser.InterchangeTrailer;
import com.elronor.ediparser.SegmentIdentifiers;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * An extension of the EdiParser class specialized to parse Tradacom
 * interchanges.
 */
public class TradacomParser extends EdiParser {
  /**
   * Initialize a new instance of this class and parse the input stream.
   * 
   * @param inp An InputStream, presumably containing EDI data.
   * @return The created parser if successful, otherwise null
   * @throws IOException If a read error occurs.
   * @throws EdiParseException If parsing fails.
   */
  public static TradacomParser createParser(InputStream inp)
      throws IOException, EdiParseException {
    // Read first 4 chars to make sure we have something like "STX="
    int char1 = inp.read();
    // All four reads consume bytes of inp; -1 at end of stream matches nothing, so a short stream
    // yields null.
    int char2 = inp.read();
    int char3 = inp.read();
    int char4 = inp.read();

    // Only the ASCII form of "STX=" is accepted, and inp goes to the constructor unwrapped, unlike
    // the X12 and EDIFACT parsers.
    if (char1 == 'S' && char2 == 'T' && char3 == 'X' && char4 == '=') {
      return new TradacomParser(inp);
    }

    return null;
  }

  /**
   * Constructor.
   * 
   * @param input The input stream to parse.
   * @throws IOException If a read error occurs.
   * @throws EdiParseException If parsing fails.
   */
  public TradacomParser(
      InputStream input)
      throws IOException, EdiParseException {
    super(input);
  }

  /** Returns null; Tradacom functional groups are not supported. */
  public Iterator functionalGroups() {
    return null;
  }

  public EdiType getEdiType() {
    return EdiType.Tradacom;
  }

  /** Returns null; Tradacom interchange headers are not implemented. */
  public InterchangeHeader getInterchangeHeader() {
    return null;
  }

  /** Returns null; Tradacom interchange trailers are not implemented. */
  public InterchangeTrailer getInterchangeTrailer() {
    return null;
  }

  public String getMimeType() {
    return "application/EDI-consent";
  }

  public SegmentIdentifiers getSegmentIdentifiers() {
    return new TradacomSegmentIdentifiers();
  }

  protected void initDelimiterChars(InputStream input)
      throws IOException {
    // Delimiters are fixed and nothing is read here, so the stream position is left unchanged.
    elementSeparator = '+';
    componentSeparator = ':';
    segmentTerminator = '\'';
  }
}
