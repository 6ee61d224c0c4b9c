package com.elronor.ediintmsg.tools;

import com.elronor.ediintmsg.EdiintMessage;
import com.elronor.ediintmsg.EdiintReceiptRequest;
import com.elronor.ediintmsg.as1.AS1Message;

/**
 * An implementation of {@link EdiintTool} for AS1 messages.
 * 
 */
public class AS1Tool extends EdiintTool
{
  /**
   * Creates a new AS1Tool
   * 
   * @param args Command-line arguments
   * @throws Exception if an unrecoverable error occurs while parsing the
   * arguments or processing the message.
   */
  public AS1Tool(String[] args) throws Exception
  {
    super(args);
  }

  @Override
  protected EdiintMessage createMessage()
  {
    return new AS1Message();
  }

  @Override
  protected EdiintReceiptRequest getReceiptRequest(EdiintMessage message)
  {
    // The cast holds only for messages built by createMessage above; any other EdiintMessage type
    // throws ClassCastException here.
    AS1Message msg = (AS1Message) message;
    return msg.getReceiptRequest();
  }

  public static void main(String[] args)
  {
    try
    {
      // All work runs inside the constructor, so any exception from it skips exitNormal and goes
      // to exitError.
      new AS1Tool(args);
      exitNormal();      
    }
    catch (Exception e)
    {
      exitError(e);
    }
  }
}
