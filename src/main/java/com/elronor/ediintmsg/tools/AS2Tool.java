package com.elronor.ediintmsg.tools;

import com.elronor.ediintmsg.EdiintMessage;
import com.elronor.ediintmsg.EdiintReceiptRequest;
import com.elronor.ediintmsg.as2.AS2Message;

/**
 * An implementation of {@link EdiintTool} for AS2 messages.
 * 
 */
public class AS2Tool extends EdiintTool
{
  /**
   * Creates a new AS2Tool
   * 
   * @param args Command-line arguments
   * @throws Exception if an unrecoverable error occurs while parsing the
   * arguments or processing the message.
   */
  public AS2Tool(String[] args) throws Exception
  {
    super(args);
  }

  @Override
  protected EdiintMessage createMessage()
  {
    return new AS2Message();
  }

  @Override
  protected EdiintReceiptRequest getReceiptRequest(EdiintMessage message)
  {
    // The cast holds only for messages built by createMessage above; any other EdiintMessage type
    // throws ClassCastException here.
    AS2Message msg = (AS2Message) message;
    return msg.getReceiptRequest();
  }

  public static void main(String[] args)
  {
    try
    {
      // All work runs inside the constructor, so any exception from it skips exitNormal and goes
      // to exitError.
      new AS2Tool(args);
      exitNormal();      
    }
    catch (Exception e)
    {
      exitError(e);
    }
  }
}
