package com.elronor.ediparser.tradacom;

import com.elronor.ediparser.SegmentIdentifiers;

/**
 * The static initializer sets the inherited static identifier fields when this class is
 * initialized.
 */
public class TradacomSegmentIdentifiers extends SegmentIdentifiers {
  static {
    // the same identifiers as used for X12
    InterchangeStart = "ISA";
    InterchangeEnd = "IEA";
    GroupStart = "GS";
    GroupEnd = "GE";
    MessageStart = "ST";
    MessageEnd = "SE";
  }
}
