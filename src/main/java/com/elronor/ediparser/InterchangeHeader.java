package com.elronor.ediparser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Interchange header object base class.  Applications should only
 * refer to this object so that EDI parsers can easily be used
 * interchangeably with minimal coding changes.
 */
public abstract class InterchangeHeader
{
  /**
   * These are 1-based element positions within the header segment. Because they are static, they
   * are shared by every subclass and instance.
   */
  public static int InterchangeControlNumber = -1;
  public static int InterchangeSenderIdQualifier = -1;
  public static int InterchangeSenderId = -1;
  public static int InterchangeReceiverIdQualifier = -1;
  public static int InterchangeReceiverId = -1;
  public static int InterchangeDate = -1;
  public static int InterchangeTime = -1;
  private Segment header;

  protected InterchangeHeader(Segment header)
  {
    this.header = header;
  }

  /**
   * Get the ICN for the interchange.
   *
   * @return The interchange control number
   */
  public String getControlNumber()
  {
    // Converts a 1-based position to Segment's 0-based index: position 13 reads getElement(12). A
    // position left at -1 asks for index -2, which throws.
    return header.getElement(InterchangeControlNumber - 1).toString();
  }

  /**
   * Get the sender ID for the interchange.
   *
   * @return The sender ID.
   */
  public String getSenderId()
  {
    return header.getElement(InterchangeSenderId - 1).toString();
  }

  /**
   * Get the receiver ID for the interchange.
   *
   * @return The receiver ID.
   */
  public String getReceiverId()
  {
    return header.getElement(InterchangeReceiverId - 1).toString();
  }

  /**
   * Get the date in the header.
   *
   * @return The date from the header
   * @exception com.elronor.ediparser.EdiParseException
   *            If the date can't be parsed and formatted correctly
   */
  public Date getDate() throws EdiParseException
  {
    String date = header.getElement(InterchangeDate - 1).toString();
    String time = header.getElement(InterchangeTime - 1).toString();
    try
    {
      // The date and time elements are concatenated into one string for this pattern, six digits
      // plus four. Lenient parsing rolls out-of-range fields over instead of failing. Two-digit
      // years are resolved relative to the current time.
      SimpleDateFormat formatter = new SimpleDateFormat("yyMMddHHmm");
      formatter.setLenient(true);

      return formatter.parse(date + time);
    }
    catch (ParseException e)
    {
      throw new EdiParseException("Failed to parse and format the date", e);
    }
  }
}
