package com.elronor.ediparser;

/**
 * The interface for an object to represent an EDI message.
 */
public class Message
{
  public MessageSetHeader getMessageSetHeader()
  {
    // Always returns null here, so callers must handle null.
    return null;
  }
}
