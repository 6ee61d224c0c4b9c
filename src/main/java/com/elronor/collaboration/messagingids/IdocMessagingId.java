/*
 * Holds an IDoc partner's number, port and type as a messaging id, persisted in a joined table
 * keyed by OID beneath MessagingId. The partner number alone decides completeness. buildRoutingId
 * passes number, port and type, in that order, to MessagingIdApi.buildRoutingId under the IDOC
 * type and stores the result through setRoutingId. Externalization writes the superclass state
 * first and then the three strings in a fixed order.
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
 * An IDoc messaging id: the partner number, port and type.
 */
@Entity
@Table(name="MessagingIdsIdoc")
@PrimaryKeyJoinColumn(name="OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class IdocMessagingId
	extends MessagingId
	implements Externalizable
{
	public static final String	TYPE	= "IDOC";

	@Column(name="PartnerNumber")
	protected String	partnerNumber;

	@Column(name="PartnerPort")
	protected String	partnerPort;

	@Column(name="PartnerType")
	protected String	partnerType;

	public IdocMessagingId()
	{
		super();
	}

	public IdocMessagingId(final String name, final MessagingIdExtension owningMessagingIdExtension)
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
		// The comparison ignores case, so "idoc" matches the IDOC type.
		return TYPE.equalsIgnoreCase(type);
	}

	@Override
	public  boolean isComplete()
	{
		// Port and type are not checked, so an id that has only a partner number is complete.
		return !StringUtil.isNullEmptyOrBlank(this.partnerNumber);
	}

	@Override
	public void buildRoutingId()
	{
		// Unset port or type are passed as null in their positions, so the array always holds
		// three entries.
		final String[] params = { this.partnerNumber, this.partnerPort, this.partnerType };
		setRoutingId(MessagingIdApi.buildRoutingId(TYPE, params));
	}

	public String getPartnerNumber()
	{
		return this.partnerNumber;
	}

	public void setPartnerNumber(final String partnerNumber)
	{
		this.partnerNumber = partnerNumber;
	}

	public String getPartnerPort()
	{
		return this.partnerPort;
	}

	public void setPartnerPort(final String partnerPort)
	{
		this.partnerPort = partnerPort;
	}

	public String getPartnerType()
	{
		return this.partnerType;
	}

	public void setPartnerType(final String partnerType)
	{
		this.partnerType = partnerType;
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{
		// Reads the superclass state and then number, port and type, the exact order in which
		// writeExternal writes them.
		super.readExternal(input);
		this.partnerNumber = (String) input.readObject();
		this.partnerPort = (String) input.readObject();
		this.partnerType = (String) input.readObject();
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException
	{
		super.writeExternal(output);
		output.writeObject(this.partnerNumber);
		output.writeObject(this.partnerPort);
		output.writeObject(this.partnerType);
	}
}
