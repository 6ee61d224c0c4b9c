package com.elronor.ediintmsg.tools;

import com.elronor.ediintmsg.EdiintMessage;
import com.elronor.ediintmsg.EdiintReceiptRequest;
import com.elronor.ediintmsg.asx.ASxMessage;

/**
 * An implementation of {@link EdiintTool} for ASx messages.
 * 
 */
public class ASxTool extends EdiintTool
{
  /**
   * Creates a new ASxTool
   * 
   * @param args Command-line arguments
   * @throws Exception if an unrecoverable error occurs while parsing the
   * arguments or processing the message.
   */
  public ASxTool(String[] args) throws Exception
  {
    super(args);
  }

  @Override
  protected EdiintMessage createMessage()
  {
    return new ASxMessage();
  }

  @Override
  protected EdiintReceiptRequest getReceiptRequest(EdiintMessage message)
  {
    // The cast holds only for messages built by createMessage above; any other EdiintMessage type
    // throws ClassCastException here.
    ASxMessage msg = (ASxMessage) message;
    return msg.getReceiptRequest();
  }

  public static void main(String[] args)
  {
    try
    {
      // All work runs inside the constructor, so any exception from it skips exitNormal and goes
      // to exitError.
      new ASxTool(args);
      exitNormal();
    }
    catch (Exception e)
    {
      exitError(e);
    }
  }
}
