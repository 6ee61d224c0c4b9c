package com.elronor.rosettanet.standards.v2_0_1;

import org.dom4j.Element;

/**
 * Class representing a RosettaNet ReceiptAcknowledgementIdentity element.
 */
public class ReceiptAcknowledgmentIdentity
  extends SignalIdentity
{

  /**
   * Constructor for ReceiptAcknowledgmentIdentity.
   */
  public ReceiptAcknowledgmentIdentity()
  {
  }

  /**
   * Constructor for ReceiptAcknowledgmentIdentity.
   * @param element ReceiptAcknowledgmentIdentity element.
   */
  public ReceiptAcknowledgmentIdentity(final Element element)
  {
    super(element);
  }

  @Override
  public String getGlobalBusinessSignalCode()
  {
    // This text becomes GlobalBusinessSignalCode in both the built SignalIdentity element and the
    // message metadata.
    return("Receipt Acknowledgment");
  }

  @Override
  public boolean isPositiveResponse()
  {
    // A receipt acknowledgment always counts as a positive response to the original action.
    return(true);
  }

}
