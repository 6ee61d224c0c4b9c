/*
 * Passes a header segment to the superclass; its static block reassigns inherited static field
 * numbers, which are shared with every other user of that superclass.
 */
package com.elronor.ediparser.x12;

import com.elronor.ediparser.InterchangeHeader;
import com.elronor.ediparser.Segment;

public class X12InterchangeHeader
    extends InterchangeHeader {
  static {
    InterchangeControlNumber = 13;
    InterchangeSenderIdQualifier = 5;
    InterchangeSenderId = 6;
    InterchangeReceiverIdQualifier = 7;
    InterchangeReceiverId = 8;
    InterchangeDate = 9;
    InterchangeTime = 10;
  }

  public X12InterchangeHeader(Segment header) {
    super(header);
  }
}
