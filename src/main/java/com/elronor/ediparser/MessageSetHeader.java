package com.elronor.ediparser;

/**
 * The MessageSetHeader class represents a message header containing
 * information about all the messages it contains.  The classes
 * derived from this represent the corresponding segments for their
 * EDI type.
 */
public abstract class MessageSetHeader
{
  private Segment header;

  MessageSetHeader(Segment header)
  {
    this.header = header;
  }

  /**
   * These are fixed 0-based positions: element 0 is the message ID and element 1 is the control
   * number.
   */
  public String getControlNumber()
  {
    return header.getElement(1).toString();
  }

  public String getMessageId()
  {
    return header.getElement(0).toString();
  }
}
