/*
 * Chooses the concrete Identity for either an element or a signal code. buildIdentity dispatches
 * on the element name and, for SignalIdentity elements, on the GlobalBusinessSignalCode text,
 * throwing IllegalArgumentException for anything it does not recognize.
 * createIdentityFromSignalCode maps a code to a new, empty identity and returns null for null or
 * unknown codes.
 */
package com.elronor.rosettanet.standards.v2_0_1;

import org.dom4j.Element;

public class IdentityFactory
{
  public static Identity buildIdentity(Element element)
  {
    if (element.getName().equals(ActionIdentity.ROOT_NAME))
    {
      return new ActionIdentity(element);
    }
    else if (element.getName().equals("SignalIdentity"))
    {
      Element globalBusinessSigElem = element.element("GlobalBusinessSignalCode");
      if (globalBusinessSigElem == null)
      {
        throw new IllegalArgumentException("GlobalBusinessSignalCode must be present");
      }

      // The expected codes come from throwaway instances, so the comparison follows whatever each
      // class returns from getGlobalBusinessSignalCode; for ExceptionIdentity that is "Exception".
      // The match is exact and case-sensitive.
      if (globalBusinessSigElem.getStringValue().equals(new ReceiptAcknowledgmentIdentity().getGlobalBusinessSignalCode()))
      {
        return new ReceiptAcknowledgmentIdentity(element);
      }
      else if (globalBusinessSigElem.getStringValue().equals(new ExceptionIdentity().getGlobalBusinessSignalCode()))
      {
        return new ExceptionIdentity(element);
      }
      else
      {
        throw new IllegalArgumentException("Invalid global business signal code: " +
            globalBusinessSigElem.getStringValue());
      }
    }
    else
    {
      throw new IllegalArgumentException("Element " + element.getName() + " is not valid identity");
    }
  }

  /**
   * Returns a new identity with no parsed fields, so callers must handle a null result for null or
   * unmatched codes.
   */
  public static Identity createIdentityFromSignalCode(String globalBusinessSignalCode)
  {
    if (globalBusinessSignalCode == null)
    {
      return null;
    }
    else if (globalBusinessSignalCode.equals(new ReceiptAcknowledgmentIdentity().getGlobalBusinessSignalCode()))
    {
      return new ReceiptAcknowledgmentIdentity();
    }
    else if (globalBusinessSignalCode.equals(new ExceptionIdentity().getGlobalBusinessSignalCode()))
    {
      return new ExceptionIdentity();
    }
    else
    {
      return null;
    }
  }
}
