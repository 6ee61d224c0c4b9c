/*
 * Holds the sending application and facility of an HL7 v2 messaging id, each as a namespace id, a
 * universal id and a universal id type. The values live in a joined table keyed by OID beneath
 * MessagingId. isComplete asks for either application identifier. buildRoutingId passes the six
 * fields, application first, to MessagingIdApi.buildRoutingId under the HL7v2 type and stores the
 * result through setRoutingId. Externalization writes the superclass state and then the six
 * strings, and reads them back in that same order.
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
 * An HL7 v2 messaging id: the namespace id, universal id and universal id type of the sending application and facility.
 */
@Entity
@Table(name="MessagingIdsHL7")
@PrimaryKeyJoinColumn(name="OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class HL7MessagingId
	extends MessagingId
	implements Externalizable
{
	/**
	 * typeEquals compares against this case-insensitively, so "hl7V2" matches too.
	 */
	public static final String	TYPE	= "HL7v2";

	@Column(name="AppNamespaceID")
	protected String	appNamespaceID;

	@Column(name="AppUniversalID")
	protected String	appUniversalID;

	@Column(name="AppUniversalIDType")
	protected String	appUniversalIDType;

	@Column(name="FacNamespaceID")
	protected String	facNamespaceID;

	@Column(name="FacUniversalID")
	protected String	facUniversalID;

	@Column(name="FacUniversalIDType")
	protected String	facUniversalIDType;

	public HL7MessagingId()
	{
		super();
	}

	public HL7MessagingId(final String name, final MessagingIdExtension owningMessagingIdExtension)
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
		// Either application identifier is enough. For example, an id with only appUniversalID set
		// is complete, while one with only facility fields or only appUniversalIDType set is not,
		// whatever those other fields hold.
		return (!StringUtil.isNullEmptyOrBlank(this.appNamespaceID) || !StringUtil.isNullEmptyOrBlank(this.appUniversalID));
	}

	@Override
	public void buildRoutingId()
	{
		// Application fields come before facility fields, each group as namespace id, universal id
		// and type; unset fields are passed as null and keep their position.
		final String[] params = { this.appNamespaceID, this.appUniversalID, this.appUniversalIDType, this.facNamespaceID, this.facUniversalID, this.facUniversalIDType };
		setRoutingId(MessagingIdApi.buildRoutingId(TYPE, params));
	}

	public String getAppNamespaceID()
	{
		return this.appNamespaceID;
	}

	public void setAppNamespaceID(final String appNamespaceID)
	{
		this.appNamespaceID = appNamespaceID;
	}

	public String getAppUniversalID()
	{
		return this.appUniversalID;
	}

	public void setAppUniversalID(final String appUniversalID)
	{
		this.appUniversalID = appUniversalID;
	}

	public String getAppUniversalIDType()
	{
		return this.appUniversalIDType;
	}

	public void setAppUniversalIDType(final String appUniversalIDType)
	{
		this.appUniversalIDType = appUniversalIDType;
	}

	public String getFacNamespaceID()
	{
		return this.facNamespaceID;
	}

	public void setFacNamespaceID(final String facNamespaceID)
	{
		this.facNamespaceID = facNamespaceID;
	}

	public String getFacUniversalID()
	{
		return this.facUniversalID;
	}

	public void setFacUniversalID(final String facUniversalID)
	{
		this.facUniversalID = facUniversalID;
	}

	public String getFacUniversalIDType()
	{
		return this.facUniversalIDType;
	}

	public void setFacUniversalIDType(final String facUniversalIDType)
	{
		this.facUniversalIDType = facUniversalIDType;
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{
		// Must mirror writeExternal field for field: a field added to one method and not the other
		// shifts every later string in the stream.
		super.readExternal(input);
		this.appNamespaceID = (String) input.readObject();
		this.appUniversalID = (String) input.readObject();
		this.appUniversalIDType = (String) input.readObject();
		this.facNamespaceID = (String) input.readObject();
		this.facUniversalID = (String) input.readObject();
		this.facUniversalIDType = (String) input.readObject();
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException
	{
		// Superclass state goes first so that readExternal can rebuild it before the HL7 fields.
		super.writeExternal(output);
		output.writeObject(this.appNamespaceID);
		output.writeObject(this.appUniversalID);
		output.writeObject(this.appUniversalIDType);
		output.writeObject(this.facNamespaceID);
		output.writeObject(this.facUniversalID);
		output.writeObject(this.facUniversalIDType);
	}
}
