package com.elronor.rosettanet.standards.v1_1;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.PackagedMessageState;
import com.elronor.rosettanet.standards.HeaderElement;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * Class to implement the &lt;inResponseTo&gt; element from the message
 * header guideline.  This identifies the action that this message
 * responds to.
 *
 */
public class InResponseTo implements HeaderElement {

    /** Root element name of the document. */
    public static final String ROOT_NAME = "inResponseTo";

    /** The GlobalBusinessActionCode for the request action. */
    private String globalBusinessActionCode;

    /** The unique identifier of the business activity. */
    private String instanceIdentifier;

    /**
     * Zero-argument constructor.
     */
    public InResponseTo() {
        super();
    }

    /**
     * Constructor that initializes the communication information by parsing
     * the specified element.
     *
     * @param element An &lt;inResponseTo&gt; element to be parsed.
     */
    public InResponseTo(Element element) {
        // Every element on this path is required. If ActionIdentity or either child is missing,
        // element() returns null and the next call throws NullPointerException.
        super();

        Element actionIdentity = element.element("ActionIdentity");
        globalBusinessActionCode = actionIdentity
                .element("GlobalBusinessActionCode")
                .getStringValue();
        instanceIdentifier = actionIdentity
                .element("InstanceIdentifier")
                .getStringValue();
    }

    /**
     * Constructor that extracts InResponseTo information from the
     * metadata of a message.
     * @param msg The message to be read.
     */
    public InResponseTo(Message msg) {
        super();

        // These metadata keys must match the ones written in populateMessage(), so the values
        // survive a trip through Message metadata.
        globalBusinessActionCode = msg.getMetadata(
        	"InReplyToActionCode");
        instanceIdentifier = msg.getMetadata(
        	"InReplyToTrackingId");
    }

    /**
     * Accessor for GlobalBusinessActionCode.
     *
     * @return The code for the action that this message responds to
     */
    public String getGlobalBusinessActionCode () {
        return globalBusinessActionCode;
    }

    /**
     * Mutator for GlobalBusinessActionCode.
     *
     * @param code The code for the action that this message responds to
     */
    public void setGlobalBusinessActionCode (String code) {
        globalBusinessActionCode = code;
    }

    /**
     * Accessor for InstanceIdentifier.
     * @return The InstanceIdentifier of the original action.
     */
    public String getInstanceIdentifier () {
        return instanceIdentifier;
    }

    /**
     * Mutator for InstanceIdentifier.
     * @param id The InstanceIdentifier of the original action.
     */
    public void setInstanceIdentifier (String id) {
        instanceIdentifier = id;
    }

    /**
     * {@inheritDoc}
     */
    public Element buildElement() {

        // This builds the same ActionIdentity structure that the Element constructor reads.
        Element root = DocumentFactory.getInstance().createElement(ROOT_NAME);

        Element actionIdentity = root.addElement("ActionIdentity");

        actionIdentity.addElement("GlobalBusinessActionCode")
                .setText(globalBusinessActionCode);

        actionIdentity.addElement("InstanceIdentifier")
                .setText(instanceIdentifier);

        return root;
    }

    /**
     * Populates the values for this object into the given Message object.
     * @param msg The message object to be populated.
     */
    public void populateMessage(Message msg) {
        // These use the same keys the Message constructor reads. A null field is passed through as
        // the metadata value.
        msg.setMetadata("InReplyToActionCode", globalBusinessActionCode);
        msg.setMetadata("InReplyToTrackingId", instanceIdentifier);
    }

    /**
     * Utility method for looking up the original message and retrieving all
     * the Message information (header metadata and payload).
     *
     * @return The original Message object or <code>null</code> if not found.
     */
    public Message getOriginalMessage() {
        // The first lookup looks only for an undelivered original, keyed by these protocol name
        // and version strings. The plain lookup by instance identifier runs only when that finds
        // nothing.
        PackagedMessageState pms =
        	PackagedMessageState.findOriginalUndeliveredMessage(
        	instanceIdentifier, "RosettaNet_1_1", "1.0");
        if(pms == null) {
            pms = PackagedMessageState.find(instanceIdentifier);
        }

        // This returns null when neither lookup finds a packaged message.
        return (pms == null) ? null : pms.getMessage();
    }

    /**
     * Provides a string representation of the object's data.  
     *
     * @return String representation of object (never null).
     */
    public String toString() {
        // Null fields are appended as the text "null", so the result is never null, e.g.
        // "InResponseTo(action=null,instanceId=null)".
        StringBuffer buf = new StringBuffer();
        buf.append("InResponseTo(");
        buf.append("action=");
        buf.append(globalBusinessActionCode);
        buf.append(",instanceId=");
        buf.append(instanceIdentifier);
        buf.append(")");
        return buf.toString();
    }
}
