package com.elronor.ediparser.x12;

import com.elronor.ediparser.SegmentIdentifiers;

public class X12SegmentIdentifiers extends SegmentIdentifiers {
  static {
    // Set when this class is initialized.
    InterchangeStart = "ISA";
    InterchangeEnd = "IEA";
    GroupStart = "GS";
    GroupEnd = "GE";
    MessageStart = "ST";
    MessageEnd = "SE";
  }
}
