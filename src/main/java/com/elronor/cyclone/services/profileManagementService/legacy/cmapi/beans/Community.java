package com.elronor.cyclone.services.profileManagementService.legacy.cmapi.beans;

import java.io.Serializable;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Bean for one community, mapped to a Community element. The id, name and visibility are
 * attributes, and the broker is the text of a Broker child.
 */
public class Community implements Serializable
{
	// bean properties
	private String communityId;
	private String communityName;
	private String brokerId;
	private boolean publicCommunity;

	/**
	 * create a new empty Community object
	 */
	public Community()
	{
	}

	/**
	 * create a Community object from its xml representation
	 *
	 * @param root the dom4j representation of the xml for this entity
	 */
	public Community( Element root )
	{
		// A missing attribute or Broker child leaves its field null, and toElement then leaves it
		// out.
		setCommunityId( root.attributeValue( CmapiConstants.COMMUNITY_ID_ATT ) );
		setCommunityName( root.attributeValue( CmapiConstants.NAME_ATT ) );
		setBrokerId( root.elementText( CmapiConstants.BROKER ) );

		String visiblity = root.attributeValue( CmapiConstants.VISIBILITY );
		// The match is exact and case-sensitive, so "public" or a missing attribute both give
		// false.
		setPublicCommunity( CmapiConstants.PUBLIC.equals( visiblity ) );
	}

	/**
	 * return the community id of the community
	 *
	 * @return the community id of the community
	 */
	public String getCommunityId()
	{
		return communityId;
	}
	/**
	 * set the community id of the community
	 *
	 * @param communityId the community id of the community
	 */
	public void setCommunityId( String communityId )
	{
		this.communityId = communityId;
	}
	/**
	 * return the name of the community
	 *
	 * @return the name of the community
	 */
	public String getCommunityName()
	{
		return communityName;
	}
	/**
	 * set the name of the community
	 *
	 * @param communityName the name of the community
	 */
	public void setCommunityName( String communityName )
	{
		this.communityName = communityName;
	}
	/**
	 * return the broker for the community
	 *
	 * @return the broker for the community
	 */
	public String getBrokerId()
	{
		return brokerId;
	}
	/**
	 * set the broker for the community
	 *
	 * @param brokerId the broker of the community
	 */
	public void setBrokerId( String brokerId )
	{
		this.brokerId = brokerId;
	}
	/**
	 * return if this community is publically visible or not
	 *
	 * @return if this community is publically visible or not
	 */
	public boolean isPublicCommunity()
	{
		return publicCommunity;
	}
	/**
	 * set this communtiy to be publically visible or not
	 *
	 * @param publicCommunity sets this community to be publically visible or
	 * not
	 */
	public void setPublicCommunity( boolean publicCommunity )
	{
		this.publicCommunity = publicCommunity;
	}
	/**
	 * return the dom4j element for this object
	 * ( in Cyclone CMAPI schema format )
	 *
	 * @return the dom4j element for this object
	 */
	public Element toElement()
	{
		QName qname = new QName( CmapiConstants.COMMUNITY, CmapiConstants.NS_UNQUAL );
		Element root = DocumentHelper.createElement( qname );

		if ( communityId != null )
		{
			root.addAttribute( CmapiConstants.COMMUNITY_ID_ATT, communityId );
		}

		if ( communityName != null )
		{
			root.addAttribute( CmapiConstants.NAME_ATT, communityName );
		}

		if ( brokerId != null )
		{
			root.addElement( CmapiConstants.BROKER ).setText( brokerId );
		}

		// Visibility is always written, so a community read without the attribute is written back
		// as PRIVATE.
		String visiblity = (isPublicCommunity() ? CmapiConstants.PUBLIC : CmapiConstants.PRIVATE);
		root.addAttribute( CmapiConstants.VISIBILITY, visiblity );

		return( root );
	}
}
