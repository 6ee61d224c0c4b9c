package com.elronor.webservices.protocols.as4;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.rules.CollaborationManagerException;

import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMElement;

/**
 * The PullRequest class is responsible for generating PullRequest of the SignalMessage.
 */
public class PullRequest extends SignalMessage {
    /**
     * The constructor corresponding to this class.
     * 
     * @param messageContainer the message container
     */
    public PullRequest(AS4SOAPHeader messageContainer) {
        // Constructing the object already alters the message's metadata and type, even if create
        // is never called.
        super(messageContainer);
        messageContainer.getMessage().setMetadata("ebXML.SignalType", "ebXML.PullRequest");
        messageContainer.getMessage().setType(4);
    }

    /** 
     * Create the SignalMessage containing the PullRequest.
     * 
     * @return the created SignalMessage element
     * @throws PartyManagerException if PartyManagerException occurs
     * @throws CollaborationManagerException if CollaborationManagerException occurs
     * @throws XMLStreamException if XMLStreamException occurs
     * @throws AS4Exception if AS4Exception occurs
     */
    @Override
    protected OMElement create() throws PartyManagerException, CollaborationManagerException, XMLStreamException, AS4Exception {
        // super.create builds the SignalMessage wrapper first, and PullRequest is appended as its
        // last child.
        OMElement signalMessageElement = super.create();
        signalMessageElement.addChild(createPullRequest());
        return signalMessageElement;
    }

    /** 
     * Create the PullRequest.
     * 
     * @return the created PullRequest element
     * @throws CollaborationManagerException if CollaborationManagerException occurs
     * @throws XMLStreamException if XMLStreamException occurs
     * @throws AS4Exception if AS4Exception occurs
     */
    private OMElement createPullRequest() throws CollaborationManagerException, XMLStreamException, AS4Exception {
        OMElement pullRequest = fac.createOMElement("PullRequest", eb);
        // A blank or absent partition channel leaves out the mpc attribute, which is written
        // without a namespace.
        String mpc = messageContainer.getMessage().getMetadata("ebXML.MessagePartitionChannel");
        if (!StringUtil.isNullEmptyOrBlank(mpc))
            pullRequest.addAttribute("mpc", mpc, null);
            
        return pullRequest;
    }
}
