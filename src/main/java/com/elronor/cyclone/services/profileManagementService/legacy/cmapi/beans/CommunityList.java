package com.elronor.cyclone.services.profileManagementService.legacy.cmapi.beans;

import com.elronor.cyclone.services.profileManagementService.legacy.bapi.beans.BapiConstants;
import com.elronor.cyclone.services.profileManagementService.legacy.bapi.beans.Cursor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * One page of communities plus an optional cursor, mapped to a CommunityList element.
 */
public class CommunityList implements Serializable
{
	// bean properties
	private Cursor cursor;
	private Community[] communities;

	/**
	 * create a new empty CommunityList object
	 */
	public CommunityList()
	{
	}

	/**
	 * create a CommunityList object from its xml representation
	 *
	 * @param root the dom4j representation of the xml for this entity
	 */
	public CommunityList( Element root )
	{
		// get cursor
		Element cursorElem = root.element( BapiConstants.QN_CURSOR );
		// Only the first cursor child is read. Without one, the cursor stays null.
		if ( cursorElem != null )
		{
			setCursor( new Cursor( cursorElem ) );
		}

		// get communities
		ArrayList<Community> list = new ArrayList<Community>();
		// Children keep document order. With no Community children the array is empty, not null.
		Iterator it = root.elementIterator( CmapiConstants.COMMUNITY );
		while ( it.hasNext() )
		{
			list.add( new Community( (Element)it.next() ) );
		}

		Community[] array = new Community[ list.size() ];
		list.toArray( array );
		setCommunities( array );
	}

	/**
	 * return the cursor for the query
	 *
	 * @return the cursor for the query
	 */
	public Cursor getCursor()
	{
		return( cursor );
	}
	/**
	 * set the cursor for the query
	 *
	 * @param cursor the cursor for the query
	 */
	public void setCursor( Cursor cursor )
	{
		this.cursor = cursor;
	}
	/**
	 * return the list of communities found
	 *
	 * @return the list of communities found
	 */
	public Community[] getCommunities()
	{
		return( communities );
	}
	/**
	 * set the list of communities found
	 *
	 * @param communities the list of communities found
	 */
	public void setCommunities( Community[] communities )
	{
		this.communities = communities;
	}
	/**
	 * return the dom4j element for this object
	 * ( in Cyclone CMAPI schema format )
	 *
	 * @return the dom4j element for this object
	 */
	public Element toElement()
	{
		QName qname = new QName( CmapiConstants.COMMUNITY_LIST, CmapiConstants.NS_UNQUAL );
		Element root = DocumentHelper.createElement( qname );

		if ( cursor != null )
		{
			root.add( cursor.toElement() );
		}

		// A null array, left by the default constructor, writes no Community children. Each entry
		// must be non-null.
		if ( communities != null )
		{
			int num = communities.length;
			for ( int i = 0; i < num; i++ )
			{
				root.add( communities[i].toElement() );
			}
		}

		return( root );
	}

}
