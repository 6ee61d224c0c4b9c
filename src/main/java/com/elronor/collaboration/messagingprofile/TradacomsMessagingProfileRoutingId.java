/*
 * Holds the TRADACOMS routing identity of a messaging profile and turns it into routing strings
 * through MessagingProfilesApi.buildRoutingId. routingId and buildUniqueIdentifier both build from
 * the same four fields via params, so the two strings are equal whenever routingId is not null.
 * identification is stored and serialized but is not part of either string. setType stamps the
 * TRADACOMS type on the superclass, which the constructor does not do.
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
 * Represents a TRADACOMS type messaging profile id: the transmission code, name and reference
 * of the STX segment, an application id and an identification.
 */

@SuppressWarnings("nls")
@Entity
@Table(name = "MessagingProfileIdsTradacoms")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class TradacomsMessagingProfileRoutingId extends MessagingProfileRoutingId implements Externalizable{

    public static final String TYPE = "TRADACOMS";

	@Column(name = "TransmissionCode")
	private String transmissionCode;

	@Column(name = "TransmissionName")
	private String transmissionName;

	@Column(name = "TransmissionRef")
	private String transmissionRef;

	@Column(name = "ApplicationId")
	private String applicationId;

	@Column(name = "Identification")
	private String identification;

	public TradacomsMessagingProfileRoutingId() {
		super();
	}

    public void setType(){
        super.setType(TYPE);
    }

	public String getTransmissionCode() {
		return transmissionCode;
	}

	public void setTransmissionCode(String transmissionCode) {
		this.transmissionCode = transmissionCode;
	}

	public String getTransmissionName() {
		return transmissionName;
	}

	public void setTransmissionName(String transmissionName) {
		this.transmissionName = transmissionName;
	}

	public String getTransmissionRef() {
		return transmissionRef;
	}

	public void setTransmissionRef(String transmissionRef) {
		this.transmissionRef = transmissionRef;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

	public String getIdentification() {
		return identification;
	}

	public void setIdentification(String identification) {
		this.identification = identification;
	}

	/**
	 * The transmission code, name, reference and application id joined by colons, in the form
	 * that MessagingProfilesApi parses back; null when all of them are blank.
	 */
	@Override
	public String routingId() {
		// If the built string is nothing but colons and whitespace, for example ":::", removing
		// the colons leaves a blank string and null is returned instead of an empty id.
		String routingId = MessagingProfilesApi.buildRoutingId(TYPE, params());
		return (StringUtil.isNullEmptyOrBlank(routingId.replace(":", ""))) ? null : routingId;
	}

	public void buildUniqueIdentifier() {
		// Unlike routingId, this sets the built string even when all four fields are blank.
		setUniqueIdentifier(MessagingProfilesApi.buildRoutingId(TYPE, params()));
	}

	private String[] params() {
		// The order transmission code, name, reference, application id fixes the position of each
		// value in the built string; identification is left out.
		return new String[] {transmissionCode, transmissionName, transmissionRef, applicationId};
	}

	@Override
    @SuppressWarnings("cast")
    public void readExternal(java.io.ObjectInput in) throws java.io.IOException, java.lang.ClassNotFoundException {
      // Reads must follow the write order of writeExternal, after the superclass data, or the
      // fields receive each other's values.
      super.readExternal(in);
      transmissionCode=(String)in.readObject();
      transmissionName=(String)in.readObject();
      transmissionRef=(String)in.readObject();
      applicationId=(String)in.readObject();
      identification=(String)in.readObject();
    }

    public void writeExternal(java.io.ObjectOutput out) throws java.io.IOException {
      super.writeExternal(out);
      out.writeObject(transmissionCode);
      out.writeObject(transmissionName);
      out.writeObject(transmissionRef);
      out.writeObject(applicationId);
      out.writeObject(identification);
    }
}
