/*
 * Converts a SignalControl part between its dom4j XML element and Message metadata. An instance is
 * filled either from a parsed element or from a Message; populateMessage then copies the fields
 * into a Message, and buildElement writes them back out as XML. The Control superclass takes the
 * same element or message at construction and supplies the partner route element used during
 * building.
 */
package com.elronor.rosettanet.standards.v1_1;

import com.elronor.collaboration.Message;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * Represents the SignalControl Part Message defined in legacy RosettaNet 
 * message guidelines.
 *
 */
public class SignalControl extends Control
{
    public static final String RECEIPT_ACKNOWLEDGE = "Receipt Acknowledge";
    public static final String ACCEPTANCE_ACKNOWLEDGE = "Acceptance Acknowledge";
    public static final String RECEIPT_ACKNOWLEDGEMENT_EXCEPTION = "Receipt Acknowledgement Exception";
    public static final String ACCEPTANCE_ACKNOWLEDGEMENT_EXCEPTION = "Acceptance Acknowledgement Exception";
    public static final String GENERAL_EXCEPTION = "General Exception";
    
    public static final String ROOT_NAME = "SignalControl";
    
    private InResponseTo inResponseTo;
    private String instanceIdentifier;
    private String globalBusinessSignalCode;
    /**
     * Only the element constructor replaces this default, so objects built empty or from a Message
     * always emit version 1.1.
     */
    private String versionIdentifier = "1.1";
    
    /**
     * Creates an empty SignalControl object.
     */
    public SignalControl()
    {
        super();
    }

    /**
     * Creates a SignalControl object based on the specified dom4j Element object.
     * 
     * @param element The SignalControl element to parse.
     */
    public SignalControl(Element element)
    {
        super(element);
        // dom4j returns null for a missing child, so a SignalControl element lacking inResponseTo,
        // InstanceIdentifier or SignalIdentity fails here with a NullPointerException instead of
        // leaving a field unset.
        inResponseTo = new InResponseTo(element.element("inResponseTo"));
        instanceIdentifier = element.element("InstanceIdentifier").getStringValue();
        Element signalIdentity = element.element("SignalIdentity");
        globalBusinessSignalCode = signalIdentity.element("GlobalBusinessSignalCode")
            .getStringValue();
        versionIdentifier = signalIdentity.element(
            "VersionIdentifier").getStringValue();
    }
    
    /**
     * Creates a SignalControl object using the information in the specified
     * Message object.
     * 
     * @param message The message containing confirmation data.
     */
    public SignalControl(Message message)
    {
        super(message);
        inResponseTo = new InResponseTo(message);
        globalBusinessSignalCode = message.getMetadata("GlobalBusinessSignalCode");
        // The instance identifier is read from the MessageTrackingId key, and populateMessage
        // writes it back under the same key, so a Message-to-object-to-Message round trip keeps
        // it.
        instanceIdentifier = message.getMetadata("MessageTrackingId");
    }
    
    public void populateMessage(Message message)
    {
        super.populateMessage(message);
        message.setType(2);
        message.setMetadata("DocumentType", "Signal");
        // inResponseTo is null after the no-argument constructor, so callers must set it before
        // calling this method or buildElement.
        inResponseTo.populateMessage(message);
        message.setMetadata("GlobalBusinessSignalCode", globalBusinessSignalCode);
        message.setMetadata("MessageTrackingId", instanceIdentifier);
    }
    
    public InResponseTo getInResponseTo()
    {
        return inResponseTo;
    }

    public void setInResponseTo(InResponseTo inResponseTo)
    {
        this.inResponseTo = inResponseTo;
    }

    public String getInstanceIdentifier()
    {
        return instanceIdentifier;
    }

    public void setInstanceIdentifier(String instanceIdentifier)
    {
        this.instanceIdentifier = instanceIdentifier;
    }

    public String getGlobalBusinessSignalCode()
    {
        return globalBusinessSignalCode;
    }

    public void setGlobalBusinessSignalCode(String globalBusinessSignalCode)
    {
        this.globalBusinessSignalCode = globalBusinessSignalCode;
    }

    public String getVersionIdentifier()
    {
        return versionIdentifier;
    }

    public void setVersionIdentifier(String versionIdentifier)
    {
        this.versionIdentifier = versionIdentifier;
    }
    
    public Element buildElement()
    {
        Element root = DocumentFactory.getInstance().createElement("SignalControl");
        // Children are added in this order, which fixes their order in the output; the element
        // constructor looks children up by name, so reading does not depend on it.
        root.add(inResponseTo.buildElement());
        root.addElement("InstanceIdentifier").setText(instanceIdentifier);
        root.add(buildPartnerRouteElement());
        Element signalIdentity = root.addElement("SignalIdentity");
        signalIdentity.addElement("GlobalBusinessSignalCode").setText(
            globalBusinessSignalCode);
        signalIdentity.addElement("VersionIdentifier").setText(versionIdentifier);
        return root;
    }
}
