/*
 * Stores the identification of a VDA routing id as an entity joined to its parent table by OID,
 * and serializes it after the superclass state. routingId gives the identification, or null when
 * it is blank. buildUniqueIdentifier passes the identification as the only parameter to
 * MessagingProfilesApi.buildRoutingId under the type "VDA".
 */
package com.elronor.collaboration.messagingprofile;

import com.dalrolia.util.StringUtil;

import java.io.Externalizable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

/**
 * Represents a VDA type messaging profile ids which can be associated to a {@link Message}.
 */

@SuppressWarnings("nls")
@Entity
@Table(name = "MessagingProfileIdsVDA")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class VDAMessagingProfileRoutingId extends MessagingProfileRoutingId implements Externalizable{

    public static final String TYPE = "VDA";

	/**
	 * The identification from the VDA message.
	 */
	@Column(name = "Identification")
	private String identification;

	/**
	 * Default constructor for a VDAMessagingProfileRoutingId.
	 */
	public VDAMessagingProfileRoutingId() {
		super();
	}

    /**
     * Takes no argument and always sets the type to TYPE.
     */
    public void setType(){
        super.setType(TYPE);
    }

	/**
	 * @return the identification
	 */
	public String getIdentification() {
		return identification;
	}

	/**
	 * @param identification the identification to set
	 */
	public void setIdentification(String identification) {
		this.identification = identification;
	}

	@Override
	public String routingId() {
		// A null, empty or blank identification yields null, not the blank string.
		return (StringUtil.isNullEmptyOrBlank(identification)) ? null : identification;
	}

	public void buildUniqueIdentifier() {
		String[] params = {identification};
		setUniqueIdentifier(MessagingProfilesApi.buildRoutingId(TYPE, params));
	}

	@Override
    @SuppressWarnings("cast")
    public void readExternal(java.io.ObjectInput in) throws java.io.IOException, java.lang.ClassNotFoundException {
      super.readExternal(in);
      // Reads must follow the order of writeExternal: superclass state first, then the
      // identification.
      identification=(String)in.readObject();
    }
    
    public void writeExternal(java.io.ObjectOutput out) throws java.io.IOException {
      super.writeExternal(out);
      out.writeObject(identification);
    }
}
