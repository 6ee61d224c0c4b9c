package com.elronor.ediparser.tradacom;

import com.elronor.ediparser.SegmentIdentifiers;

/**
 * The initializer sets the inherited identifier fields of each instance.
 */
public class TradacomSegmentIdentifiers extends SegmentIdentifiers {
  {
    // the envelope identifiers used by Tradacom
    InterchangeStart = "STX";
    InterchangeEnd = "END";
    GroupStart = "BAT";
    GroupEnd = "EOB";
    MessageStart = "MHD";
    MessageEnd = "MTR";
  }
}
