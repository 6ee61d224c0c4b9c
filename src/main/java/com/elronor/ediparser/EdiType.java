package com.elronor.ediparser;

/**
 * Identifies the various types of EDI an {@link EdiDocument} may represent.
 *
 * @see EdiDocument
 */
public class EdiType
{
  /**
   * The document is X12 EDI.
   */
  public static final EdiType X12 = new EdiType("X12");

  /**
   * The document is EDIFACT EDI.
   */
  public static final EdiType EDIFACT = new EdiType("EDIFACT");

  /**
   * The document is Tradacom EDI.
   */
  public static final EdiType Tradacom = new EdiType("Tradacom");

  private final String type;

  /**
   * The constructor is private, so the three constants are the only instances and can be compared
   * with ==.
   */
  private EdiType(String name)
  {
    type = name;
  }
}
