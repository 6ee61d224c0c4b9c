package com.elronor.cyclone.services.profileManagementService.legacy.cmapi.beans;

import com.elronor.cyclone.services.profileManagementService.legacy.bapi.beans.BapiConstants;
import com.elronor.cyclone.services.profileManagementService.legacy.bapi.beans.Disposition;

import java.io.Serializable;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Bean for one subscription of an organization to a community, mapped to a Subscription element.
 * Every field except the disposition is an attribute.
 */
public class Subscription implements Serializable
{
	// bean members
	private String communityId;
	private String communityName;
	private String organizationId;
	private String organizationName;
	private String state;
	private Disposition disposition;

	/**
	 * create a new empty Subscription object
	 */
	public Subscription()
	{
	}

	/**
	 * create a Subscription object from its xml representation
	 *
	 * @param root the dom4j representation of the xml for this entity
	 */
	public Subscription( Element root )
	{
		// Each missing attribute leaves its field null.
		setCommunityId( root.attributeValue( CmapiConstants.COMMUNITY_ID_ATT ) );
		setCommunityName( root.attributeValue( CmapiConstants.COMMUNITY_NAME_ATT ) );
		setOrganizationId( root.attributeValue( CmapiConstants.ORGANIZATION_ID_ATT ) );
		setOrganizationName( root.attributeValue( CmapiConstants.ORGANIZATION_NAME_ATT ) );
		// The state is kept as given. It is not checked against PENDING, APPROVED, ACTIVE or
		// REVOKED.
		setState( root.attributeValue( CmapiConstants.STATE_ATT ) );

		// The disposition is looked up by its BAPI qualified name. Without one, it stays null.
		Element dispostionElem = root.element( BapiConstants.QN_DISPOSITION );
		if ( dispostionElem != null )
		{
			setDisposition( new Disposition( dispostionElem ) );
		}
	}

	/**
	 * return the community's id that the subscription is to
	 *
	 * @return the community's id that the subscription is to
	 */
	public String getCommunityId()
	{
		return( communityId );
	}
	/**
	 * set the community's id that the subscription is to
	 *
	 * @param communityId the community's id that the subscription is to
	 */
	public void setCommunityId( String communityId )
	{
		this.communityId = communityId;
	}
	/**
	 * return the community name that the subscription is to
	 *
	 * @return the community name that the subscription is to
	 */
	public String getCommunityName()
	{
		return( communityName );
	}
	/**
	 * set the community name that the subscription is to
	 *
	 * @param communityName the community name that the subscription is to
	 */
	public void setCommunityName( String communityName )
	{
		this.communityName = communityName;
	}
	/**
	 * return the organization's id that the subscription is from
	 *
	 * @return the organization's id that the subscription is from
	 */
	public String getOrganizationId()
	{
		return( organizationId );
	}
	/**
	 * set the organization's id that the subscription is from
	 *
	 * @param organizationId the organization's id that the subscription is from
	 */
	public void setOrganizationId( String organizationId )
	{
		this.organizationId = organizationId;
	}
	/**
	 * return the organization's name that the subscription is from
	 *
	 * @return the organization's name that the subscription is from
	 */
	public String getOrganizationName()
	{
		return( organizationName );
	}
	/**
	 * set the organization's name that the subscription is from
	 *
	 * @param organizationName the organization's name that the subscription is
	 * from
	 */
	public void setOrganizationName( String organizationName )
	{
		this.organizationName = organizationName;
	}
	/**
	 * return the state of the subscription
	 *
	 * @return the state of the subscription
	 */
	public String getState()
	{
		return( state );
	}
	/**
	 * set the state of the subscription
	 *
	 * @param state the state of the subscription
	 */
	public void setState( String state )
	{
		this.state = state;
	}
	/**
	 * return the disposition of the subscription
	 *
	 * @return the disposition of the subscription
	 */
	public Disposition getDisposition()
	{
		return( disposition );
	}
	/**
	 * set the disposition of the subscription
	 *
	 * @param disposition the disposition of the subscription
	 */
	public void setDisposition( Disposition disposition )
	{
		this.disposition = disposition;
	}
	/**
	 * return the dom4j element for this object
	 * ( in Cyclone CMAPI schema format )
	 *
	 * @return the dom4j element for this object
	 */
	public Element toElement()
	{
		QName qname = new QName( CmapiConstants.SUBSCRIPTION, CmapiConstants.NS_UNQUAL );
		Element root = DocumentHelper.createElement( qname );

		// Each attribute is written only when its field is set, so a null field leaves no
		// attribute at all.
		if ( communityId != null )
		{
			root.addAttribute( CmapiConstants.COMMUNITY_ID_ATT, communityId );
		}

		if ( communityName != null )
		{
			root.addAttribute( CmapiConstants.COMMUNITY_NAME_ATT, communityName );
		}

		if ( organizationId != null )
		{
			root.addAttribute( CmapiConstants.ORGANIZATION_ID_ATT, organizationId );
		}

		if ( organizationName != null )
		{
			root.addAttribute( CmapiConstants.ORGANIZATION_NAME_ATT, organizationName );
		}

		if ( state != null )
		{
			root.addAttribute( CmapiConstants.STATE_ATT, state );
		}

		if ( disposition != null )
		{
			// The BAPI namespace is declared on the root only when a disposition child is added.
			root.add( BapiConstants.NS_BAPI );
			root.add( disposition.toElement() );
		}

		return( root );
	}
}
