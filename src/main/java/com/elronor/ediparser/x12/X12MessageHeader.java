/*
 * Three static, non-final field numbers, 1 to 3, for the X12 message header.
 */
package com.elronor.ediparser.x12;

public class X12MessageHeader {
  public static int transactionSetIdentifierCode = 1;

  public static int transactionSetControlNumber = 2;

  public static int implementationConventionReference = 3;
}
