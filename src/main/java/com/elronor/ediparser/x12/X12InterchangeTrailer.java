/*
 * Passes a trailer segment to the superclass and adds two static, non-final field numbers, 1 and
 * 2.
 */
package com.elronor.ediparser.x12;

import com.elronor.ediparser.InterchangeTrailer;
import com.elronor.ediparser.Segment;

public class X12InterchangeTrailer
    extends InterchangeTrailer {
  public static int functionalGroupCount = 1;

  public static int interchangeControlNumber = 2;

  public X12InterchangeTrailer(Segment trailer) {
    super(trailer);
  }
}
