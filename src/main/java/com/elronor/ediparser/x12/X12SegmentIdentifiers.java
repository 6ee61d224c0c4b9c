/*
 * Fills the inherited identifier fields with X12 envelope segment names each time an instance is
 * created.
 */
package com.elronor.ediparser.x12;

import com.elronor.ediparser.SegmentIdentifiers;

public class X12SegmentIdentifiers extends SegmentIdentifiers {
  {
    // Set for each instance.
    InterchangeStart = "ISA";
    InterchangeEnd = "IEA";
    GroupStart = "GS";
    GroupEnd = "GE";
    MessageStart = "ST";
    MessageEnd = "SE";
  }
}
