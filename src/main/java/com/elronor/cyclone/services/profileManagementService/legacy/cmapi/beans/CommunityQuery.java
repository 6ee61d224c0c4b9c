package com.elronor.cyclone.services.profileManagementService.legacy.cmapi.beans;

import com.elronor.cyclone.services.profileManagementService.legacy.bapi.beans.BapiConstants;
import com.elronor.cyclone.services.profileManagementService.legacy.bapi.beans.Cursor;

import java.io.Serializable;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Query for communities by name, with an optional result limit and starting cursor.
 */
public class CommunityQuery implements Serializable
{
	// bean members
	private Integer max;
	private Cursor cursor;
	private String communityName;

	/**
	 * create a new empty CommunityQuery object
	 */
	public CommunityQuery()
	{
	}

	/**
	 * create a CommunityQuery object from its xml representation
	 *
	 * @param root the dom4j representation of the xml for this entity
	 */
	public CommunityQuery( Element root )
	{
		// get max
		String sMax = root.attributeValue( "max" );
		if ( sMax != null )
		{
			// A value that is not a decimal int is dropped, and max stays null. For example, "10"
			// gives 10, while "ten", " 10" or "3000000000" give null.
			try
			{
				setMax( new Integer( sMax ) );
			}
			catch ( NumberFormatException ignore )
			{
			}
		}

		// get cursor
		Element cursorElem = root.element( BapiConstants.QN_CURSOR );
		if ( cursorElem != null )
		{
			setCursor( new Cursor( cursorElem ) );
		}

		// This is null when the Name child is missing, and toElement then writes no Name.
		setCommunityName( root.elementText( CmapiConstants.NAME ) );
	}

	/**
	 * return the maximum number of results to return
	 *
	 * @return the maximum number of results to return
	 */
	public Integer getMax()
	{
		return( max );
	}
	/**
	 * set the maximum number of results to return
	 *
	 * @param max the maximum number of results to return
	 */
	public void setMax( Integer max )
	{
		this.max = max;
	}
	/**
	 * return the cursor for the query to start at
	 *
	 * @return the cursor for the query to start at
	 */
	public Cursor getCursor()
	{
		return( cursor );
	}
	/**
	 * set the cursor for the query to start at
	 *
	 * @param cursor the cursor for the query to start at
	 */
	public void setCursor( Cursor cursor )
	{
		this.cursor = cursor;
	}
	/**
	 * return the name of the community to query for
	 *
	 * @return the name of the community to query for
	 */
	public String getCommunityName()
	{
		return( communityName );
	}
	/**
	 * set the name of the community to query for
	 *
	 * @param communityName the name of the community to query for
	 */
	public void setCommunityName( String communityName )
	{
		this.communityName = communityName;
	}
	/**
	 * return the dom4j element for this object
	 * ( in Cyclone CMAPI schema format )
	 *
	 * @return the dom4j element for this object
	 */
	public Element toElement()
	{
		QName qname = new QName( CmapiConstants.COMMUNITY_QUERY, CmapiConstants.NS_UNQUAL );
		Element root = DocumentHelper.createElement( qname );

		// Max is written as a plain decimal, so it parses back to the same number.
		if ( max != null )
		{
			root.addAttribute( "max", max.toString() );
		}

		if ( cursor != null )
		{
			root.add( cursor.toElement() );
		}

		if ( communityName != null )
		{
			root.addElement( CmapiConstants.NAME ).setText( communityName );
		}

		return( root );
	}
}
