package com.elronor.rosettanet.standards.v2_0_1;

import com.elronor.collaboration.Message;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * Class representing a RosettaNet SignalIdentity element.
 */
public abstract class SignalIdentity
  implements Identity
{
  /**
   * Name for the root element of this object.
   */
  static public final String ROOT_NAME = "SignalIdentity";

  /**
   * Signal-specific tag for business signal.
   */
  public static final String GLOBAL_BUSINESS_SIGNAL_CODE =
    "GlobalBusinessSignalCode";

  /**
   * Constructor for SignalIdentity.
   */
  public SignalIdentity()
  {
  }

  /**
   * Constructor for SignalIdentity.
   * @param element SignalIdentity element.
   */
  public SignalIdentity(final Element element)
  {
    if(element == null)
    {
      throw new IllegalArgumentException("Element cannot be null");
    }
    // Only the element name is checked. The content is not read, so the signal code comes from the
    // subclass and not from the parsed GlobalBusinessSignalCode.
    if(!element.getName().equals(ROOT_NAME))
    {
      throw new IllegalArgumentException(
        "Cannot create signal identity from " +
        element.getName());
    }
  }

  /**
   * The version is always V02.00, and the signal code comes from the subclass.
   */
  @Override
  public Element buildElement()
  {
    // Make root element
    final Element element =
      DocumentFactory.getInstance().createElement(ROOT_NAME);

    // Set global business signal code
    element.addElement(GLOBAL_BUSINESS_SIGNAL_CODE)
      .setText(getGlobalBusinessSignalCode());

    // Set version (2.0)
    element
      .addElement("VersionIdentifier")
      .setText("V02.00");

    return(element);
  }

  @Override
  public void processMessage(final Message message)
  {
    // Every signal subclass sets the same message type; only the GlobalBusinessSignalCode metadata
    // differs between them.
    message.setType(2);

    // Populate message
    message.setMetadata("DocumentType", "Signal");

    message.setMetadata("GlobalBusinessSignalCode",
      getGlobalBusinessSignalCode());
  }

  /**
   * Get the signal name.
   * @return Signal name.
   */
  public abstract String getGlobalBusinessSignalCode();

  /**
   * Is there a positive response to the original action?
   * @return true if the original action completed successfully.
   */
  public abstract boolean isPositiveResponse();

}
