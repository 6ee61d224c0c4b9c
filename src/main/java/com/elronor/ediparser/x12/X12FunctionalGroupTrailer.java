/*
 * Two static, non-final numbers, 1 and 2, naming X12 functional group trailer fields.
 */
package com.elronor.ediparser.x12;

import com.elronor.ediparser.FunctionalGroupTrailer;

public class X12FunctionalGroupTrailer
    extends FunctionalGroupTrailer {
  public static int transactionSetsCount = 1;

  public static int groupControlNumber = 2;
}
