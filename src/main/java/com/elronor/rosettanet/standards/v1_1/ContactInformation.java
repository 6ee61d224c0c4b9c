package com.elronor.rosettanet.standards.v1_1;

import com.elronor.rosettanet.standards.HeaderElement;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * RNIF 1.1 <code>ContactInformation</code> header element.
 */
public class ContactInformation implements HeaderElement {
	public static final String ROOT_NAME = "ContactInformation";
	private String contactName;
	private String emailAddress;
	private String telephoneNumber;

	/**
	 * Creates a new instance of <code>ContactInformation</code>.
	 */
	public ContactInformation() {
		super();
	}

	/**
	 * Creates a new instance of <code>ContactInformation</code> from XML.
	 * @param element the <code>ContactInformation</code> {@link Element} 
	 */
	public ContactInformation(Element element) {
		super();
		// EmailAddress holds its text directly, while contactName and telephoneNumber wrap theirs
		// in FreeFormText and CommunicationsNumber. All three are required; a missing one throws
		// NullPointerException.
		contactName = element.element("contactName").element("FreeFormText").getStringValue();
		emailAddress = element.element("EmailAddress").getStringValue();
		telephoneNumber = element.element("telephoneNumber").element("CommunicationsNumber").getStringValue();
	}

	/**
	 * Gets the <code>contactName</code> field.
     * @return Returns the contactName.
     */
    public String getContactName() {
        return contactName;
    }

	/**
	 * Sets the <code>contactName</code> field.
	 *
	 * @param contactName The contactName to set.
	 */
	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	/**
	 * Gets the <code>emailAddress</code> field.
     * @return Returns the emailAddress.
     */
    public String getEmailAddress() {
        return emailAddress;
    }

	/**
	 * Sets the <code>emailAddress</code> field.
	 *
	 * @param emailAddress The emailAddress to set.
	 */
	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	/**
	 * Gets the <code>telephoneNumber</code> field.
     * @return Returns the telephoneNumber.
     */
    public String getTelephoneNumber() {
        return telephoneNumber;
    }

	/**
	 * Sets the <code>telephoneNumber</code> field.
	 *
	 * @param telephoneNumber The telephoneNumber to set.
	 */
	public void setTelephoneNumber(String telephoneNumber) {
		this.telephoneNumber = telephoneNumber;
	}

    /* (non-Javadoc)
     * @see com.elronor.rosettanet.standards.HeaderElement#buildElement()
     */
    @Override
    public Element buildElement() {
		// Writes the same nesting and order the XML constructor reads: contactName, EmailAddress,
		// telephoneNumber. Null fields are passed straight to setText.
		Element root = DocumentFactory.getInstance().createElement(ROOT_NAME);
		root.addElement("contactName").addElement("FreeFormText").setText(contactName);
		root.addElement("EmailAddress").setText(emailAddress);
		root.addElement("telephoneNumber").addElement("CommunicationsNumber").setText(telephoneNumber);
		return root;
    }
}
