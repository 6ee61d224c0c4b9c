/*
 * Wraps a single identifier as a messaging id, stored in the Identification column of a joined
 * table keyed by OID. The id is complete exactly when StringUtil.isNullEmptyOrBlank returns false
 * for that identifier. buildRoutingId passes the identifier as the only part to
 * MessagingIdApi.buildRoutingId under the INHOUSE type and stores the result through setRoutingId.
 */
package com.elronor.collaboration.messagingids;

import com.dalrolia.util.StringUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

/**
 * An in-house messaging id: a single identifier.
 */
@Entity
@Table(name="MessagingIdsInHouse")
@PrimaryKeyJoinColumn(name="OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class InHouseMessagingId
	extends MessagingId
	implements Externalizable
{
	public static final String	TYPE	= "INHOUSE";

	/**
	 * Mapped to the Identification column, not to a column named id; the accessors keep the short
	 * name.
	 */
	@Column(name="Identification")
	protected String	id;

	public InHouseMessagingId()
	{
		super();
	}

	public InHouseMessagingId(final String name, final MessagingIdExtension owningMessagingIdExtension)
	{
		super(name, owningMessagingIdExtension);
	}

	@Override
	public  String getType()
	{
		return TYPE;
	}

	@Override
	public  boolean typeEquals(final String type)
	{
		return TYPE.equalsIgnoreCase(type);
	}

	@Override
	public  boolean isComplete()
	{
		return !StringUtil.isNullEmptyOrBlank(this.id);
	}

	@Override
	public void buildRoutingId()
	{
		final String[] params = { this.id };
		setRoutingId(MessagingIdApi.buildRoutingId(TYPE, params));
	}

	public String getId()
	{
		return this.id;
	}

	public void setId(final String id)
	{
		this.id = id;
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{
		// Superclass state first, then the identifier, matching writeExternal.
		super.readExternal(input);
		this.id = (String) input.readObject();
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException
	{
		super.writeExternal(output);
		output.writeObject(this.id);
	}
}
