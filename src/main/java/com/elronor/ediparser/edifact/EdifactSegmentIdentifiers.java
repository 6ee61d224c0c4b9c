package com.elronor.ediparser.edifact;

import com.elronor.ediparser.SegmentIdentifiers;

/**
 * The segment identifiers for Edifact interchanges.
 */
public class EdifactSegmentIdentifiers extends SegmentIdentifiers {
  static {
    // Runs once, when this class is initialized, setting the inherited static identifier fields.
    InterchangeStart = "UNB";
    InterchangeEnd = "UNZ";
    GroupStart = "UNG";
    GroupEnd = "UNE";
    MessageStart = "UNH";
    MessageEnd = "UNT";
  }
}
