package com.elronor.rosettanet.standards.v1_1;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.ProducedMessageState;
import com.elronor.rosettanet.standards.HeaderElement;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * Represents the TransactionControl structure defined in RosettaNet
 * legacy message guidelines.
 *
 */
public class TransactionControl implements HeaderElement
{
    public static final String ROOT_NAME = "TransactionControl";
    
    private int attemptCount;
    private Control control;
    /**
     * Pre-created so the string role setters and the Message constructor can set codes without a
     * null check; the Element constructor replaces both instances.
     */
    private PartnerRoleDescription fromRole = new PartnerRoleDescription();
    private PartnerRoleDescription toRole = new PartnerRoleDescription();
    private String globalTransactionCode;
    private String instanceIdentifier;

    /**
     * Creates an empty TransactionControl object.
     */
    public TransactionControl()
    {
        super();
    }

    /**
     * Creates a TransactionControl from the given TransactionControl element.
     * 
     * @param element The element that represents the TransactionControl portion
     * of a RosettaNet document.
     */
    public TransactionControl(Element element)
    {
        // Integer.parseInt does not trim, so a blank, padded or non-numeric AttemptCount throws
        // NumberFormatException.
        attemptCount = Integer.parseInt(element.element("AttemptCount").getStringValue());
        Element transactionIdentity = element.element("TransactionIdentity");
        globalTransactionCode = transactionIdentity.element("GlobalTransactionCode")
            .getStringValue();
        instanceIdentifier = transactionIdentity.element("InstanceIdentifier")
            .getStringValue();
        
        // Determine whether TransactionControl contains an ActionControl or 
        // SignalControl and parse XML accordingly.
        if (element.element("ActionControl") != null)
            control = new ActionControl(element.element("ActionControl"));
        else
            control = new SignalControl(element.element("SignalControl"));
        
        // Parse PartnerRoleRoute element.
        Element partnerRoleRoute = element.element("PartnerRoleRoute");
        fromRole = new PartnerRoleDescription(
            partnerRoleRoute.element("fromRole").element("PartnerRoleDescription"));
        toRole = new PartnerRoleDescription(partnerRoleRoute.element("toRole")
            .element("PartnerRoleDescription"));
    }

    /**
     * Creates a TransactionControl from the given Message.
     * 
     * @param message A Message that can be used to represent transaction
     * control information.
     */
    public TransactionControl(Message message)
    {
        // Set the attempt count.
        attemptCount = getSendAttempt(message);
        
        // Build either SignalControl or ActionControl depending on
        // whether or not the associated message is a receipt.
        if (message.isReceipt())
            control = new SignalControl(message);
        else
            control = new ActionControl(message);
        
        // Set the partner roles.
        fromRole.setGlobalPartnerRoleClassificationCode(message.getMetadata(
            "FromRole"));
        toRole.setGlobalPartnerRoleClassificationCode(message.getMetadata(
            "ToRole"));

        // Set the transaction identity.
        globalTransactionCode = message.getMetadata(
            "BusinessActivityIdentifier");
        instanceIdentifier = message.getMetadata("TransactionIdentity");
    }
    
    /**
     * Copies the information contained in this TransactionControl element
     * into the given message.
     * 
     * @param message The message to populate.
     */
    public void populateMessage(Message message)
    {
        // control must be non-null; only the blank constructor leaves it unset.
        control.populateMessage(message);
        message.setMetadata("FromRole", fromRole.
            getGlobalPartnerRoleClassificationCode());
        message.setMetadata("ToRole", toRole.
            getGlobalPartnerRoleClassificationCode());
        message.setMetadata("BusinessActivityIdentifier",
            globalTransactionCode);
        message.setMetadata("TransactionIdentity",
            instanceIdentifier);
    }
    
    public int getAttemptCount()
    {
        return attemptCount;
    }
    
    public void setAttemptCount(int attemptCount)
    {
        this.attemptCount = attemptCount;
    }
    
    public Control getControl()
    {
        return control;
    }
    
    public void setControl(Control control)
    {
        this.control = control;
    }
    
    /**
     * Changes only the classification code on the existing description; any other content of
     * fromRole is kept.
     */
    public void setFromRole(String role)
    {
        fromRole.setGlobalPartnerRoleClassificationCode(role);
    }
    
    public String getFromRole()
    {
        return fromRole.getGlobalPartnerRoleClassificationCode();
    }
    
    public void setToRole(String role)
    {
        toRole.setGlobalPartnerRoleClassificationCode(role);
    }
    
    public String getToRole()
    {
        return toRole.getGlobalPartnerRoleClassificationCode();
    }
    
    public String getGlobalTransactionCode()
    {
        return globalTransactionCode;
    }
    
    public void setGlobalTransactionCode(String globalTransactionCode)
    {
        this.globalTransactionCode = globalTransactionCode;
    }
    
    public String getInstanceIdentifier()
    {
        return instanceIdentifier;
    }
    
    public void setInstanceIdentifier(String instanceIdentifier)
    {
        this.instanceIdentifier = instanceIdentifier;
    }

    /**
     * Output order is AttemptCount, PartnerRoleRoute, TransactionIdentity, then the control
     * element; the Element constructor reads by name, so it does not depend on this order.
     */
    public Element buildElement()
    {
        Element root = DocumentFactory.getInstance().createElement("TransactionControl");
        root.addElement("AttemptCount").setText(Integer.toString(attemptCount));
        Element partnerRoleRoute = root.addElement("PartnerRoleRoute");
        partnerRoleRoute.addElement("fromRole").add(fromRole.buildElement());
        partnerRoleRoute.addElement("toRole").add(toRole.buildElement());
        Element transactionIdentity = root.addElement("TransactionIdentity");
        transactionIdentity.addElement("GlobalTransactionCode").setText(
            globalTransactionCode);
        transactionIdentity.addElement("InstanceIdentifier").setText(
            instanceIdentifier);
        root.add(control.buildElement());
        return root;
    }
    
    /**
     * Extract the number of attempts to send this document to the partner from
     * the specified message.
     */
    private int getSendAttempt(Message message)
    {
        // A message with no "Produced" state has not been sent yet, so it counts as attempt 1;
        // otherwise the stored attempt number is used as is.
        ProducedMessageState state = (ProducedMessageState)message.getState("Produced");
        if (state == null)
            return 1;
        else
            return state.getSendAttempt();
    }
}
