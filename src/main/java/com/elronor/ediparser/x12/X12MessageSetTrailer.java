/*
 * Adds two static, non-final field numbers, 1 and 2, to the trailer superclass.
 */
package com.elronor.ediparser.x12;

import com.elronor.ediparser.MessageSetTrailer;

public class X12MessageSetTrailer extends MessageSetTrailer {
  public static int segmentCount = 1;

  public static int messageSetControlNumber = 2;
}
