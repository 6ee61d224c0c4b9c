package com.elronor.collaboration;

import com.dalrolia.util.StringUtil;
import com.elronor.lang.Copyable;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.util.FortifyValidator;
import com.fortify.annotations.FortifyNotPrivate;

/**
 * PartyId is used to get to the DataStoreIdentity of the Party it references.
 * 
 */
public class PartyId implements Copyable {
    @FortifyNotPrivate
    String idString = null;

    /**
     * @param idString
     *            String identifier of the Party with the same value returned by
     *            DataStoreIdentity.getObjectId()
     */
    public PartyId(String idString) {
        this.idString = idString;
    }

    public PartyId(DataStoreIdentity party) {
        if (party != null) {
            // Keeps the object id's string form so toDataStoreIdentity can parse it back as a
            // long; a null party leaves idString null.
            idString = party.getObjectId().toString();
        }
    }

    /**
     * @return DataStoreIdentity which points to the Party resource
     */
    public DataStoreIdentity<Party> toDataStoreIdentity() {
        // A null, empty or blank id yields null rather than an identity.
        if (StringUtil.isNullEmptyOrBlank(idString)) {
            return null;
        }

        // converting PartyId to DataStoreIdentity
        // idString --> id
        Long decodedId = FortifyValidator.getValidLong(idString);
        // id --> DataStoreIdentity
        return new DataStoreIdentity<Party>(decodedId, Party.class);
    }

    /**
     * @return A deep copy of this object
     */
    public Object copy() {
        // The constructor already sets idString; copyInto assigns the same value again.
        Object theCopy = new PartyId(idString);
        this.copyInto(theCopy);
        return theCopy;

    }

    /**
     * Copies this object into the destination parameter
     */
    public void copyInto(Object destination) {
        if (destination == null) {
            return;
        }

        // The destination must be a PartyId, or this cast throws ClassCastException.
        PartyId theCopy = (PartyId) destination;
        theCopy.idString = this.idString;
        return;
    }

    public String toString() {
        return idString;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PartyId)) return false;

        final PartyId partyId = (PartyId) o;

        // Equality rests on idString alone, so two PartyIds with null ids are equal.
        if (idString != null ? !idString.equals(partyId.idString) : partyId.idString != null) return false;

        return true;
    }

    public int hashCode() {
        return (idString != null ? idString.hashCode() : 0);
    }
}
