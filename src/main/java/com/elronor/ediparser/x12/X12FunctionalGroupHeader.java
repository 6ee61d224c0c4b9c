/*
 * Numeric constants, one per named X12 functional group header field, running from 1 to 8; being
 * public, static and not final, any code may reassign them.
 */
package com.elronor.ediparser.x12;

import com.elronor.ediparser.FunctionalGroupHeader;

public class X12FunctionalGroupHeader extends FunctionalGroupHeader {
  public static int FunctionalIdentifierCode = 1;

  public static int ApplicationSendersCode = 2;

  public static int ApplicationReceiverCode = 3;

  public static int Date = 4;

  public static int Time = 5;

  public static int GroupControlNumber = 6;

  public static int ResponsibleAgencyCode = 7;

  public static int VersionReleaseIndustryIdentifierCode = 8;
}
