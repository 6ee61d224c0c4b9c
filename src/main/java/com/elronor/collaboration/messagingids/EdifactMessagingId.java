/*
 * Holds the EDIFACT interchange identification of a messaging id: syntax group, partner id, id
 * code qualifier, internal id and internal sub id. The values live in their own joined table keyed
 * by OID, on top of the MessagingId columns. isComplete needs only the partner id to be non-blank.
 * buildRoutingId passes all five fields, syntax group first, to MessagingIdApi.buildRoutingId
 * under the EDIFACT type and stores the result through setRoutingId. The fields also go through
 * Java externalization after the superclass state, so readExternal and writeExternal must keep one
 * order.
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
 * An EDIFACT messaging id: the syntax group and the interchange partner id, id code qualifier and internal id and sub id of the UNB segment.
 */
@Entity
@Table(name="MessagingIdsEdifact")
@PrimaryKeyJoinColumn(name="OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class EdifactMessagingId
	extends MessagingId
	implements Externalizable
{
	/**
	 * Returned by getType; typeEquals compares against it case-insensitively, so "edifact" matches
	 * as well.
	 */
	public static final String	TYPE	= "EDIFACT";

	@Column(name="IdCodeQualifier")
	protected String	idCodeQualifier;

	@Column(name="InterchangeInternalId")
	protected String	interchangeInternalId;

	@Column(name="InterchangeInternalSubId")
	protected String	interchangeInternalSubId;

	@Column(name="InterchangePartnerId")
	protected String	interchangePartnerId;

	@Column(name="SyntaxGroup")
	protected String	syntaxGroup;

	public EdifactMessagingId()
	{
		super();
	}

	public EdifactMessagingId(final String name, final MessagingIdExtension owningMessagingIdExtension)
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
		// Only the partner id counts: the qualifier, the internal ids and the syntax group may all
		// be null or blank and the id is still complete.
		return !StringUtil.isNullEmptyOrBlank(this.interchangePartnerId);
	}

	@Override
	public void buildRoutingId()
	{
		// The position of each value in this array is what the builder receives, and null fields
		// are passed as null rather than dropped, so keep the order when adding fields.
		final String[] params = { this.syntaxGroup, this.interchangePartnerId, this.idCodeQualifier, this.interchangeInternalId, this.interchangeInternalSubId };
		setRoutingId(MessagingIdApi.buildRoutingId(TYPE, params));
	}

	public String getIdCodeQualifier()
	{
		return this.idCodeQualifier;
	}

	public void setIdCodeQualifier(final String idCodeQualifier)
	{
		this.idCodeQualifier = idCodeQualifier;
	}

	public String getInterchangeInternalId()
	{
		return this.interchangeInternalId;
	}

	public void setInterchangeInternalId(final String interchangeInternalId)
	{
		this.interchangeInternalId = interchangeInternalId;
	}

	public String getInterchangeInternalSubId()
	{
		return this.interchangeInternalSubId;
	}

	public void setInterchangeInternalSubId(final String interchangeInternalSubId)
	{
		this.interchangeInternalSubId = interchangeInternalSubId;
	}

	public String getInterchangePartnerId()
	{
		return this.interchangePartnerId;
	}

	public void setInterchangePartnerId(final String interchangePartnerId)
	{
		this.interchangePartnerId = interchangePartnerId;
	}

	public String getSyntaxGroup()
	{
		return this.syntaxGroup;
	}

	public void setSyntaxGroup(final String syntaxGroup)
	{
		this.syntaxGroup = syntaxGroup;
	}

	/**
	 * Syntax group 3 has no internal sub id.
	 */
	public boolean isSyntaxGroup3()
	{
		// Exact, case-sensitive match on the stored string; a null syntax group gives false rather
		// than an exception, because the literal is the receiver of equals.
		return "Version Group 3".equals(this.syntaxGroup);
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{
		// The superclass state was written first, so it is read first; the five strings then
		// follow in the exact order writeExternal writes them, and a null field comes back as
		// null.
		super.readExternal(input);
		this.idCodeQualifier = (String) input.readObject();
		this.interchangeInternalId = (String) input.readObject();
		this.interchangeInternalSubId = (String) input.readObject();
		this.interchangePartnerId = (String) input.readObject();
		this.syntaxGroup = (String) input.readObject();
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException
	{
		super.writeExternal(output);
		output.writeObject(this.idCodeQualifier);
		output.writeObject(this.interchangeInternalId);
		output.writeObject(this.interchangeInternalSubId);
		output.writeObject(this.interchangePartnerId);
		output.writeObject(this.syntaxGroup);
	}
}
