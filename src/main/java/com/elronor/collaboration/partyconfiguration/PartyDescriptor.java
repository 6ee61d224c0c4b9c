/*
 * Mutable holder for one party's name, data-store identity, PartyId and local flag, filled either
 * all at once by the four-argument constructor or field by field through setters, with no
 * validation.
 */
package com.elronor.collaboration.partyconfiguration;

import com.elronor.collaboration.PartyId;
import com.elronor.persistence.DataStoreIdentity;

/** A simple data transfer object that details the state of a party.
 **/

public class PartyDescriptor {

    /** Default constructor **/
    public PartyDescriptor()  {
    }

    /** Constructor which sets internal attributes to inputs **/
    public PartyDescriptor(String partyName, DataStoreIdentity identity, PartyId partyId, boolean isLocalParty) {
        // Arguments are stored as given with no null checks, so any of the three references may be
        // null.
        this.partyName = partyName;
        this.identity = identity;
        this.partyId = partyId;
        this.isLocalParty = isLocalParty;
    }

    public String getPartyName() {return partyName;}

    public void setPartyName(String partyName) {
        this.partyName = partyName;
    }

    public DataStoreIdentity getIdentity() {
        return identity;
    }

    public void setIdentity(DataStoreIdentity identity) {
        this.identity = identity;
    }

    public PartyId getPartyId() {
        return partyId;
    }

    public void setPartyId(PartyId partyId) {
        this.partyId = partyId;
    }

    public boolean isLocalParty() {
        return isLocalParty;
    }

    /**
     * With the no-argument constructor this flag stays false until this setter is called.
     */
    public void setIsLocalParty(boolean localParty) {
        isLocalParty = localParty;
    }


    // Attributes
    private DataStoreIdentity identity;
    private PartyId partyId;
    private String partyName;
    private boolean isLocalParty;
}
