package com.elronor.ediparser.edifact;

import com.elronor.ediparser.SegmentIdentifiers;

/**
 * The segment identifiers for Edifact interchanges.
 */
public class EdifactSegmentIdentifiers extends SegmentIdentifiers {
  {
    // Runs for each instance, setting its inherited identifier fields.
    InterchangeStart = "UNB";
    InterchangeEnd = "UNZ";
    GroupStart = "UNG";
    GroupEnd = "UNE";
    MessageStart = "UNH";
    MessageEnd = "UNT";
  }
}
