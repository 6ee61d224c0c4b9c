package com.elronor.ediintmsg.tools;

import com.elronor.ediintmsg.EdiintMessage;
import com.elronor.ediintmsg.EdiintReceiptRequest;
import com.elronor.ediintmsg.as3.AS3Message;

/**
 * An implementation of {@link EdiintTool} for AS3 messages.
 * 
 */
public class AS3Tool extends EdiintTool
{
  /**
   * Creates a new AS3Tool
   * 
   * @param args Command-line arguments
   * @throws Exception if an unrecoverable error occurs while parsing the
   * arguments or processing the message.
   */
  public AS3Tool(String[] args) throws Exception
  {
    super(args);
  }

  @Override
  protected EdiintMessage createMessage()
  {
    return new AS3Message();
  }

  @Override
  protected EdiintReceiptRequest getReceiptRequest(EdiintMessage message)
  {
    // The cast holds only for messages built by createMessage above; any other EdiintMessage type
    // throws ClassCastException here.
    AS3Message msg = (AS3Message) message;
    return msg.getReceiptRequest();
  }

  public static void main(String[] args)
  {
    try
    {
      // All work runs inside the constructor, so any exception from it skips exitNormal and goes
      // to exitError.
      new AS3Tool(args);
      exitNormal();
    }
    catch (Exception e)
    {
      exitError(e);
    }
  }
}
