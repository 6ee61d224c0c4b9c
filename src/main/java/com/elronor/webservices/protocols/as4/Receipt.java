package com.elronor.webservices.protocols.as4;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.rules.CollaborationManagerException;

import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.impl.llom.util.AXIOMUtil;

/**
 * The Receipt class is responsible for structuring signal messages
 * for receipt support for non-repudiation.
 */
public class Receipt extends SignalMessage {
    /**
     * The constructor corresponding to this class.
     * 
     * @param messageContainer the message container
     */
    public Receipt(AS4SOAPHeader messageContainer) {
        // The signal type is set on the message at construction, before create runs.
        super(messageContainer);
        messageContainer.getMessage().setMetadata("ebXML.SignalType", "ebXML.Receipt");
    }
    
    /** 
     * Create the SignalMessage containing the Receipt.
     * 
     * @return the created SignalMessage in form of a OM element
     * @throws PartyManagerException if a PartyManagerException occurs
     * @throws CollaborationManagerException if a CollaborationManagerException occurs
     * @throws XMLStreamException if a XMLStreamException occurs
     * @throws AS4Exception if a AS4Exception occurs
     */
    @Override
    protected OMElement create() throws PartyManagerException, CollaborationManagerException, XMLStreamException, AS4Exception {
        // The SignalMessage wrapper is built by super.create, and the Receipt is appended after
        // it.
        OMElement signalMessageElement = super.create();
        signalMessageElement.addChild(createReceipt());
        return signalMessageElement;
    }
    
    /** 
     * Create the Receipt signal.
     * 
     * @return the created Receipt in form of a OM element
     * @throws CollaborationManagerException if a CollaborationManagerException occurs
     * @throws PartyManagerException if a PartyManagerException occurs
     * @throws XMLStreamException if a XMLStreamException occurs
     * @throws AS4Exception if a AS4Exception occurs
     */
    private OMElement createReceipt() throws CollaborationManagerException, PartyManagerException, XMLStreamException, AS4Exception {
        OMElement receipt = fac.createOMElement("Receipt", eb);
        // A direct reference to the original message is preferred; the lookup by RefToMessageId is
        // used only when there is none.
        Message originalMessage = messageContainer.getMessage().getRefToMessage();
        if (originalMessage == null) {
            String refMessageId = getRefToMessageId();
            originalMessage = AS4Util.findOriginalMessageByMessageId(messageContainer.getMessage(), refMessageId, false);
        }
            
        // A non-blank NonRepudiationInformation, as stored by NonRepudiationManager, produces a
        // non-repudiation receipt. Otherwise the receipt carries a copy of the original
        // UserMessage.
        String sourceNonRepudiation = originalMessage.getMetadata("NonRepudiationInformation");
        if (!StringUtil.isNullEmptyOrBlank(sourceNonRepudiation))
            structureReceiptForNonRepudiationOfReceipt(receipt, sourceNonRepudiation);
        else {
            String userMessageCopy = originalMessage.getMetadata("UserMessage");
            includeOriginalUserMessageInTheReceipt(receipt, userMessageCopy);
        }
            
        return receipt;
    }
    
    /** 
     * Include a copy of the original UserMessage in the Receipt signal.
     * 
     * @param receipt the receipt element
     * @param userMessageCopy the copy of the original UserMessage
     * @throws XMLStreamException if a XMLStreamException occurs
     * @throws AS4Exception if a AS4Exception occurs
     */
    private void includeOriginalUserMessageInTheReceipt(OMElement receipt, String userMessageCopy) throws XMLStreamException, AS4Exception {
        // The stored UserMessage string must parse as a single XML element, which becomes a child
        // of the receipt.
        OMElement userMessage = AXIOMUtil.stringToOM(userMessageCopy);
        receipt.addChild(userMessage);
    }
    
    /** 
     * Create the Receipt signal for the case of non-repudiation of receipt.
     * 
     * @param receipt the receipt element
     * @param sourceNonRepudiation the source non-repudiation information
     * @throws XMLStreamException if a XMLStreamException occurs
     * @throws AS4Exception if a AS4Exception occurs
     */
    private void structureReceiptForNonRepudiationOfReceipt(OMElement receipt, String sourceNonRepudiation) throws XMLStreamException, AS4Exception {
        OMElement nonRepudiationInformation = createNonRepudiationInformation(sourceNonRepudiation);
        receipt.addChild(nonRepudiationInformation);
    }

    /** 
     * Create the NonRepudiationInformation element.
     * 
     * @param sourceNonRepudiation the source non-repudiation information
     * @return the NonRepudiationInformation element
     * @throws XMLStreamException if a XMLStreamException occurs
     * @throws AS4Exception if a AS4Exception occurs
     */
    private OMElement createNonRepudiationInformation(String sourceNonRepudiation) throws XMLStreamException, AS4Exception {
        // Parses the stored ebbpsig NonRepudiationInformation string back into an element, so it
        // must be well-formed XML with one root.
        return AXIOMUtil.stringToOM(sourceNonRepudiation);
    }
}
