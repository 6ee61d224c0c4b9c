/*
 * Creates a local party (community) with a contact and an optional routing id, unless a party of
 * that name already exists. harvestParameters validates the required name and contact name and
 * fills the fields. execute then publishes the name to the shared context under LocalParty_Name
 * before it checks for an existing party, so later chores can find the party whether this chore
 * creates it or skips. A lookup that throws PartyManagerException is treated as not found.
 */
package com.elronor.provisioning.runtime.chores;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Contact;
import com.elronor.collaboration.PartyHelper;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.jobengine.AbstractChore;
import com.elronor.jobengine.ErrorStatus;
import com.elronor.jobengine.FinalStatus;
import com.elronor.jobengine.SuccessStatus;

import org.apache.log4j.Logger;

public class CreateCommunityChore extends AbstractChore {
	
	private final static Logger logger = Logger.getLogger(CreateCommunityChore.class);
	
	String communityName;
	String contactName;
	String phoneNumber;
	String emailAddress;
	/**
	 * Optional; when blank, the party is created with a null RoutingId.
	 */
	String routingId;
		
	/* (non-Javadoc)
	 * @see com.elronor.jobengine.AbstractChore#execute()
	 */
	public FinalStatus execute() {
		FinalStatus status = harvestParameters();
		if(status.isError()) {
			logger.error("Unable to get required/valid parameters to create community: " + status.getMessage());
			return status;
		}
		
		// set the parameters into the context for other chores
		getContext().put("LocalParty_Name", communityName);
		
		try {
			// make sure doesn't exist yet
			if(PartyManagerFactory.getPartyManager().getPartyByName(communityName) != null) {
				logger.info("community \"" + communityName + "\" already exists...skipping this chore");
				// Returns the harvest status, which is a success at this point, so an existing
				// community counts as done rather than as an error.
				return status;
			}
		} catch (PartyManagerException pme) {
			// exception is okay since it means it doesn't exist
		}
		
		Contact contact = new Contact();
		contact.setName(contactName);
		
		// Phone and email are set only when non-blank; otherwise the contact keeps whatever it was
		// constructed with.
		if(!StringUtil.isNullEmptyOrBlank(phoneNumber)) 
			contact.setPhone(phoneNumber);
		
		if(!StringUtil.isNullEmptyOrBlank(emailAddress)) 
			contact.setEmail(emailAddress);
		
		RoutingId routingID = null;
		if(!StringUtil.isNullEmptyOrBlank(routingId))
			routingID = new RoutingId("",routingId);
		
		try {
			
			PartyHelper.createLocalParty(communityName, routingID, contact, true);
			
		} catch(Exception e) {
			logger.error("Error creating community", e);
			
			// The message appends the exception's toString, so it includes the exception's class
			// name as well as its message.
			return new ErrorStatus("Error creating Community: " + e);
		}
		
		
		return new SuccessStatus();
	}
	
	/**
	 * The name and contact name are checked before the optional fields are read. On failure no
	 * field is assigned.
	 */
	protected FinalStatus harvestParameters() {
		String communityName = getValueFromParametersOrContext("LocalParty_Name");
		String contactName = getValueFromParametersOrContext("LocalParty_Contact_Name");
		
		if(StringUtil.isNullEmptyOrBlank(communityName)) {
			return new ErrorStatus("Community Name is required");
		}
		
		if(StringUtil.isNullEmptyOrBlank(contactName)) {
			return new ErrorStatus("Contact Name is required");
		}

		String phoneNumber = getValueFromParametersOrContext("LocalParty_Phone_Number");
		String emailAddress = getValueFromParametersOrContext("LocalParty_Email_Address");
		String routingId = getValueFromParametersOrContext("LocalParty_Routing_ID");
		
		this.communityName = communityName;
		this.contactName = contactName;
		this.phoneNumber = phoneNumber;
		this.emailAddress = emailAddress;
		this.routingId = routingId;
		
		return new SuccessStatus();
	}
}
