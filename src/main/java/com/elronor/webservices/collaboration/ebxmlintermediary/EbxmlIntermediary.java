package com.elronor.webservices.collaboration.ebxmlintermediary;

import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.transport.http.HttpExchangePoint;
import com.elronor.collaboration.transport.http.HttpServerExchangePoint;
import com.elronor.collaboration.transport.http.HttpsExchangePoint;
import com.elronor.collaboration.transport.http.HttpsServerExchangePoint;
import com.elronor.collaboration.transport.smtp.SmtpExchangePoint;
import com.elronor.collaboration.transport.smtp.SmtpServerExchangePoint;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

/**
 * This class defines the ebXML intermediary Business Protocol, version 1.0.
 */
@Entity
@Inheritance(strategy=InheritanceType.SINGLE_TABLE)
public class EbxmlIntermediary extends BusinessProtocol {

	
	/** This variable is used to identify the protocol version. */
	public static final String PROTOCOL_VERSION = "1.0";
	
	/**
	 * Every instance shares this one set, filled once when the class loads;
	 * getValidExchangePointTypes hands out this same object.
	 */
	private	static final Set<String> validExchangePointTypes = new HashSet<String>();
	
	static {
		// Both the client and server variants of SMTP, HTTP and HTTPS are listed, six types in
		// all.
		validExchangePointTypes.add(SmtpExchangePoint.TRANSPORT_TYPE);
		validExchangePointTypes.add(SmtpServerExchangePoint.TRANSPORT_TYPE);
		validExchangePointTypes.add(HttpExchangePoint.TRANSPORT_TYPE);
		validExchangePointTypes.add(HttpServerExchangePoint.TRANSPORT_TYPE);
		validExchangePointTypes.add(HttpsExchangePoint.TRANSPORT_TYPE);
		validExchangePointTypes.add(HttpsServerExchangePoint.TRANSPORT_TYPE);
	}
	
	/**
	 * Constructor
	 */
	public EbxmlIntermediary() {
		// Every instance, including those made by copy, starts at PROTOCOL_VERSION.
		setVersion(PROTOCOL_VERSION);
	}

	/**
	 * Creates a copy of this protocol.
	 * @return	A new instance of the EbxmlIntermediary class.
	 */
	public Object copy() {
		EbxmlIntermediary theCopy = new EbxmlIntermediary();
		// This class adds no fields of its own, so the parent's copyInto carries all state into
		// the copy.
		copyInto(theCopy);
		return theCopy;
	} // End: public Object copy()

	/**
	 * Gets the default protocol type.
	 */
	protected String getDefaultProtocolType() {
		return "ebXMLIntermediary";
	} // End: protected String getDefaultProtocolType()

	/**
	 * Overrides BusinessProtocol 
	 */
	protected Set getValidExchangePointTypes() {
		return validExchangePointTypes;
	}

    /**
     * Overrides BusinessProtocol 
     */
    public boolean isDefaultRouted() {
    	// Returns true for every instance regardless of its state.
    	return true;
    }

	/**
	 * Copies the values of this EbxmlIntermediary into the updateable parameter.
	 */
	public void copyInto(Object updateable) {
		// Is the parameter null?
		if (updateable == null) return;

		// Let the parent copy its fields.
		super.copyInto(updateable);

	} // End: public void copyInto(Object)

}
