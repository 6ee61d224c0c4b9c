package com.elronor.rosettanet.standards.v1_1;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.UnpackagedMessageState;

import org.apache.log4j.Logger;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * RNIF 1.1 <code>ActionControl</code> header element.
 */
public class ActionControl extends Control {
	/**
	 * Used only to warn when the related message for a reply cannot be found.
	 */
	private static final Logger logger = Logger.getLogger(ActionControl.class);
	public static final String ROOT_NAME = "ActionControl";
	private String globalBusinessActionCode;
	private String instanceIdentifier;
	private String versionIdentifier;
	private String globalDocumentFunctionCode;
	private InResponseTo inResponseToAction;

	/**
	 * Creates a new instance of <code>ActionControl</code>.
	 */
	public ActionControl() {
		super();
	}

	/**
	 * Creates a new instance of <code>ActionControl</code> from XML.
	 * @param element the XML <code>Element</code>
	 */
	public ActionControl(Element element) {
		// The superclass reads PartnerRoute first. ActionIdentity with its three children and
		// GlobalDocumentFunctionCode are required; if any is absent, the chained call throws
		// NullPointerException.
		super(element);
		Element actionIdentity = element.element("ActionIdentity");
		globalBusinessActionCode = actionIdentity.element("GlobalBusinessActionCode").getStringValue();
		instanceIdentifier = actionIdentity.element("InstanceIdentifier").getStringValue();
		versionIdentifier = actionIdentity.element("VersionIdentifier").getStringValue();
		globalDocumentFunctionCode = element.element("GlobalDocumentFunctionCode").getStringValue();
		// The element name is lowercase inResponseTo. It is optional; when absent the field stays
		// null and both buildElement and populateMessage skip it.
		Element inResponseToElem = element.element("inResponseTo");
		if (inResponseToElem != null) {
			inResponseToAction = new InResponseTo(inResponseToElem);
		}
	}

	/**
	 * Creates a new instance of <code>ActionControl</code> from a CI message.
	 * @param message the <code>Message</code>
	 */
	public ActionControl(Message message) {
		super(message);
		// Metadata keys differ from the XML names: InstanceIdentifier is MessageTrackingId and
		// VersionIdentifier is PipVersion. populateMessage writes back the same keys.
		globalBusinessActionCode = message.getMetadata("GlobalBusinessActionCode");
		instanceIdentifier = message.getMetadata("MessageTrackingId");
		versionIdentifier = message.getMetadata("PipVersion");
		globalDocumentFunctionCode = message.getMetadata("GlobalDocumentFunctionCode");
		// Reply data is built only when InReplyToTrackingId is non-blank. A missing
		// InReplyToActionCode is filled in from the related message first, because InResponseTo is
		// built from this same message afterwards. If no related message is found, null is stored.
		if (!StringUtil.isNullEmptyOrBlank(message.getMetadata("InReplyToTrackingId"))) {
			if (StringUtil.isNullEmptyOrBlank(message.getMetadata("InReplyToActionCode"))) {
				message.setMetadata("InReplyToActionCode",
					getGlobalBusinessActionCodeFromRelatedMessage(message));
			}
			inResponseToAction = new InResponseTo(message);
		}
	}

	/* (non-Javadoc)
	 * @see com.elronor.rosettanet.standards.v1_1.Control#populateMessage(com.elronor.collaboration.Message)
	 */
	@Override
	public void populateMessage(Message message) {
		// The superclass sets routing and party ids. If it rejects the message it returns
		// normally, so the action metadata below is still written.
		super.populateMessage(message);
		message.setType(1);
		message.setMetadata("DocumentType", "Action");
		message.setMetadata("GlobalBusinessActionCode", globalBusinessActionCode);
		message.setMetadata("MessageTrackingId", instanceIdentifier);
		message.setMetadata("PipVersion", versionIdentifier);	
		message.setMetadata("GlobalDocumentFunctionCode", globalDocumentFunctionCode);	
		
		if (inResponseToAction != null) {
			inResponseToAction.populateMessage(message);
		}
	}
	
	/**
	 * Gets the <code>globalBusinessActionCode</code> field.
     * @return Returns the globalBusinessActionCode.
     */
    public String getGlobalBusinessActionCode() {
        return globalBusinessActionCode;
    }

	/**
	 * Sets the <code>globalBusinessActionCode</code> field.
	 *
	 * @param globalBusinessActionCode The globalBusinessActionCode to set.
	 */
	public void setGlobalBusinessActionCode(String globalBusinessActionCode) {
		this.globalBusinessActionCode = globalBusinessActionCode;
	}

	/**
	 * Gets the <code>instanceIdentifier</code> field.
     * @return Returns the instanceIdentifier.
     */
    public String getInstanceIdentifier() {
        return instanceIdentifier;
    }

	/**
	 * Sets the <code>instanceIdentifier</code> field.
	 *
	 * @param instanceIdentifier The instanceIdentifier to set.
	 */
	public void setInstanceIdentifier(String instanceIdentifier) {
		this.instanceIdentifier = instanceIdentifier;
	}

	/**
	 * Gets the <code>versionIdentifier</code> field.
     * @return Returns the versionIdentifier.
     */
    public String getVersionIdentifier() {
        return versionIdentifier;
    }

	/**
	 * Sets the <code>versionIdentifier</code> field.
	 *
	 * @param versionIdentifier The versionIdentifier to set.
	 */
	public void setVersionIdentifier(String versionIdentifier) {
		this.versionIdentifier = versionIdentifier;
	}

	/**
	 * Gets the <code>globalDocumentFunctionCode</code> field.
     * @return Returns the globalDocumentFunctionCode.
     */
    public String getGlobalDocumentFunctionCode() {
        return globalDocumentFunctionCode;
    }

	/**
	 * Sets the <code>globalDocumentFunctionCode</code> field.
	 *
	 * @param globalDocumentFunctionCode The globalDocumentFunctionCode to set.
	 */
	public void setGlobalDocumentFunctionCode(String globalDocumentFunctionCode) {
		this.globalDocumentFunctionCode = globalDocumentFunctionCode;
	}

	/**
	 * Gets the <code>inResponseToAction</code> field.
     * @return Returns the inResponseToAction.
     */
    public InResponseTo getInResponseToAction() {
        return inResponseToAction;
    }

	/**
	 * Sets the <code>inResponseToAction</code> field.
	 *
	 * @param inResponseToAction The inResponseToAction to set.
	 */
	public void setInResponseToAction(InResponseTo inResponseToAction) {
		this.inResponseToAction = inResponseToAction;
	}
	
	/**
	 * Gets the Global Business Action Code from the message that this message is in reply to
	 * @param message the inbound message
	 * @return the Global Business Action Code, or <code>null</code> if no related message is found
	 */
	private String getGlobalBusinessActionCodeFromRelatedMessage(Message message) {
		// Looks up the stored message by the reply tracking id. A null result means no match and
		// is logged, not thrown.
		UnpackagedMessageState unpackagedState = UnpackagedMessageState.find(
			message.getMetadata("InReplyToTrackingId"), "RosettaNet_1_1", "1.0", null);
		if (unpackagedState == null) {
			logger.warn("No related message found for message tracking id: " + 
				message.getMetadata("InReplyToTrackingId"));
			return null;
		}
		return unpackagedState.getMessage().getMetadata("GlobalBusinessActionCode");
	}

    /* (non-Javadoc)
     * @see com.elronor.rosettanet.standards.HeaderElement#buildElement()
     */
    @Override
    public Element buildElement() {
		// Child order is ActionIdentity, GlobalDocumentFunctionCode, the optional inResponseTo,
		// then PartnerRoute last.
		Element root = DocumentFactory.getInstance().createElement(ROOT_NAME);
		Element actionIdentity = root.addElement("ActionIdentity");
		actionIdentity.addElement("GlobalBusinessActionCode").setText(globalBusinessActionCode);
		actionIdentity.addElement("InstanceIdentifier").setText(instanceIdentifier);
		actionIdentity.addElement("VersionIdentifier").setText(versionIdentifier);
		root.addElement("GlobalDocumentFunctionCode").setText(globalDocumentFunctionCode);
		if (inResponseToAction != null) {
			root.add(inResponseToAction.buildElement());
		}
		root.add(buildPartnerRouteElement());
		return root;
    }

}
