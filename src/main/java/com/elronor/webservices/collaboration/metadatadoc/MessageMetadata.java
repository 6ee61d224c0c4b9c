package com.elronor.webservices.collaboration.metadatadoc;

import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.transport.filesystem.FileSystemExchangePoint;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

/**
 * This class defines a Business Protocol for processing Message Metadata Document, version 1.0.
 */
@Entity
@Inheritance(strategy=InheritanceType.SINGLE_TABLE)
public class MessageMetadata extends	BusinessProtocol {

	/** The protocol version of the BusinessProtocol. */
	public static final String PROTOCOL_VERSION = "1.0";

	/**
	 * Shared by all instances; only the file system transport type is listed, so it is the single
	 * valid exchange point type.
	 */
	private	static final Set<String> validExchangePointTypes = new HashSet<String>();
	
	static {
		validExchangePointTypes.add(FileSystemExchangePoint.TRANSPORT_TYPE);
	}
	
	/**
	 * Constructor
	 */
	public MessageMetadata() {
		// Every instance, including those made by copy, starts at PROTOCOL_VERSION.
		setVersion(PROTOCOL_VERSION);
	}

	/**
	 * Creates a copy of this protocol.
	 * @return	A new instance of the MessageMetadata class.
	 */
	public Object copy() {
		MessageMetadata theCopy = new MessageMetadata();
		// No fields of its own, so copyInto delegates entirely to the parent.
		copyInto(theCopy);
		return theCopy;
	} // End: public Object copy()

	/**
	 * Gets the default protocol type.
	 */
	protected String getDefaultProtocolType() {
		return "MessageMetadata";
	} // End: protected String getDefaultProtocolType()

	/**
	 * Overrides BusinessProtocol 
	 */
	protected Set getValidExchangePointTypes() {
		return validExchangePointTypes;
	}


    /**
     * Always return true. This protocol is intended to be invoked by default.
     */
    public boolean isDefaultRouted() {
    	return true;
    }

	@Override
	public void copyInto(Object updateable) {
		// A null target is ignored rather than passed to the parent.
		if (updateable == null) {
			return;
		} 
		super.copyInto(updateable);
	}
}
