package com.elronor.ediparser.tradacom;

import com.elronor.ediparser.SegmentIdentifiers;

/**
 * The static initializer sets the inherited static identifier fields when this class is
 * initialized.
 */
public class TradacomSegmentIdentifiers extends SegmentIdentifiers {
  static {
    // the envelope identifiers used by Tradacom
    InterchangeStart = "STX";
    InterchangeEnd = "END";
    GroupStart = "BAT";
    GroupEnd = "EOB";
    MessageStart = "MHD";
    MessageEnd = "MTR";
  }
}
