/*
 * Signal identity for exception signals: its signal code is fixed at "Exception" and it always
 * reports a negative response.
 */
package com.elronor.rosettanet.standards.v2_0_1;

import org.dom4j.Element;

/**
 * ELEMENTS
 *  SignalIdentity
 *      GlobalBusinessSignalCode (ieSignal)
 */
public class ExceptionIdentity extends SignalIdentity
{
  public static final String SIGNAL_CODE = "Exception";

  public ExceptionIdentity()
  { }

  public ExceptionIdentity(Element element)
  {
    super(element);
  }

  public boolean isPositiveResponse()
  {
    return false;
  }

  /**
   * Returns the constant regardless of the element passed to the constructor.
   */
  public String getGlobalBusinessSignalCode()
  {
    return SIGNAL_CODE;
  }
}
