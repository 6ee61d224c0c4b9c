/*
 * Holds the settings for a new party and builds it in one transaction using a template method.
 * createParty begins a transaction on the current entity manager and asks the subclass for an
 * empty party object. It copies the common fields onto it, persists it, lets the subclass add
 * type-specific parts, and then commits. Any failure rolls back, clears theParty and surfaces as
 * PartyBuilderException. After a successful commit the party is cloned through PeerNetwork when it
 * is cloneable and autocloneNow is set. Fields must be set through constructors or setters before
 * createParty is called.
 */
package com.elronor.collaboration.partyBuilders;

import com.dalrolia.haboob.util.CollectionUtil;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Contact;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.peernetwork.PeerNetwork;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.DBC;

import java.util.LinkedList;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public abstract class PartyBuilder<T extends Party> {
  
    private static Logger logger = Logger.getLogger(PartyBuilder.class);
  
    private String partyName;
    private Contact contact;
    /**
     * Starts empty and is only appended to, so repeated setContacts calls accumulate contacts.
     */
    private List<Contact> contacts = new LinkedList<Contact>();
    private String notes;
    private RoutingId routingId;
    private boolean cloneable = true;
    private boolean autocloneNow = false;
    private boolean enabled = true;
    private String userId;
    protected boolean isImported;
    private String countryCode;
    
    /**
     * Holds the party from the latest createParty call, or null after a failed one; subclasses
     * read it in addSpecialPartyBits.
     */
    protected T theParty = null; 
  
    protected PartyBuilder() {
    }
    
    protected PartyBuilder(String partyName, RoutingId RoutingId) {
        this.partyName = partyName;
        this.routingId = RoutingId;
    }
    
    protected PartyBuilder(String partyName, RoutingId routingId, Contact contact) {
        this.contact = contact;
        this.partyName = partyName;
        this.routingId = routingId;
    }
    
    protected abstract T createPartyObject() throws PartyBuilderException;
    protected abstract void addSpecialPartyBits() throws PartyBuilderException;

    @SuppressWarnings("unchecked")
    public T createParty() throws PartyBuilderException
    {
        EntityManager dsm = PersistenceUtil.currentEntityManager();
        // The transaction is begun and ended here, so subclass hooks run inside it and must not
        // commit it themselves.
        dsm.getTransaction().begin();
        try{
        	theParty = createPartyObject();
            if (theParty == null)
                throw new PartyBuilderException("The party object was not created.");
            // Common fields and the name check are applied before persist, so an unnamed party
            // never reaches the entity manager.
            addCommonPartyBits();
            dsm.persist(theParty);
            // Runs after persist so subclass work such as tree nodes and authorizations refers to
            // a managed party.
            addSpecialPartyBits();
            dsm.getTransaction().commit();
        }catch(PartyBuilderException ex){
        	logger.error("An unexpected error occurred while trying to build a party.",
                        ex);
            dsm.getTransaction().rollback();
			theParty = null;
            throw ex;
        }catch(Throwable ex){
			logger.error("An unexpected error occurred while trying to build a party.",
                         ex);
            dsm.getTransaction().rollback();
        	theParty = null;
            throw new PartyBuilderException(ex);
		}
        
		//Send an CloneParty if the party is new, cloneable and autocloneNow is set.
		if (theParty.isCloneable() && autocloneNow)
		{
            PeerNetwork.cloneParty(theParty);
		}
		
        return theParty;
    }

    private void addCommonPartyBits() throws PartyBuilderException {
        DBC.require( theParty != null, "The party object was not created.", PartyBuilderException.class);
        // The party name must be non-blank.
        DBC.require( ! StringUtil.isNullEmptyOrBlank( partyName ), "The party name cannot be null.", PartyBuilderException.class);
        if (theParty != null) {
            theParty.setPartyName( partyName );
            if (routingId != null)
                theParty.addRoutingId(routingId);
            theParty.setEnabled(true);
            // The builder's own list is handed to the party.
            theParty.setContacts(contacts);
            setContact();
            theParty.setCloneable(cloneable);
            theParty.setEnabled(enabled);
            theParty.setCountryCode(countryCode);
        }
    }

    private Contact createDummyContactInfo() {
        Contact dummy = new Contact();
        dummy.setName("empty");
        return dummy;
    }

    /**
     * Chooses the primary contact: an explicit contact wins, otherwise the first entry of
     * contacts, otherwise a new contact named "empty". For example, with contact null and contacts
     * [A, B], A is chosen. The choice is written back into the builder's contact field, so later
     * builds with the same builder reuse it.
     */
    private void setContact() {
        if (contact == null) {
            contact = !CollectionUtil.isNullOrEmpty(contacts) ? contacts.get(0) : createDummyContactInfo();
        }
        theParty.setContact(contact);
    }

    public void setContacts(List<Contact> contacts) {
        if(CollectionUtil.isNullOrEmpty(contacts)) {
            return;
        }
        for(Contact contact : contacts) {
            this.contacts.add(contact);
        }
    }
    
    public boolean isCloneable()
    {
        return cloneable;
    }

    public void setCloneable(boolean cloneable)
    {
        this.cloneable = cloneable;
    }

    public void setAutocloneNow(boolean autocloneNow)
    {
        this.autocloneNow = autocloneNow;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public String getUserId()
    {
        return userId;
    }

    public void setUserId(String userId)
    {
        this.userId = userId;
    }

    public Contact getContact()
    {
        return contact;
    }

    public void setContact(Contact contact)
    {
        this.contact = contact;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getPartyName()
    {
        return partyName;
    }

    public void setPartyName(String partyName)
    {
        this.partyName = partyName;
    }

    public RoutingId getRoutingId() {
        return routingId;
    }

    public void setRoutingId(RoutingId routingId) {
        this.routingId = routingId;
    }
    
    public boolean isImported()
    {
    	return isImported;    	
    }
    
    public void setImported(boolean isImported)
    {
    	this.isImported = isImported; 
    }

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}
    
}
