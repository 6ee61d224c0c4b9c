package com.elronor.cyclone.services.profileManagementService.legacy.cmapi.beans;

import com.elronor.cyclone.services.profileManagementService.legacy.bapi.beans.BapiConstants;
import com.elronor.cyclone.services.profileManagementService.legacy.bapi.beans.Cursor;

import java.util.ArrayList;
import java.util.Iterator;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Query for subscriptions filtered by community ids, subscription states and organization ids,
 * with an optional result limit and starting cursor.
 */
public class SubscriptionQuery
{
	// bean properties
	private Integer max;
	private Cursor cursor;
	private String[] communityIds;
	private String[] subscriptionStates;
	private String[] organizationIds;

	/**
	 * create a new empty SubscriptionQuery object
	 */
	public SubscriptionQuery()
	{
	}

	/**
	 * create a SubscriptionQuery object from its xml representation
	 *
	 * @param root the dom4j representation of the xml for this entity
	 */
	public SubscriptionQuery( Element root )
	{
		// get max
		String sMax = root.attributeValue( "max" );
		if ( sMax != null )
		{
			// A value that is not a decimal int, such as "ten" or "3000000000", is dropped, and
			// max stays null.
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

		// The two id lists are looked up in the BAPI namespace, and the state list by its bare
		// name. A missing list gives an empty array, so all three arrays are non-null after
		// parsing.
		ArrayList<String> tempList = new ArrayList<String>();
		QName qname = new QName( CmapiConstants.COMMUNITY_ID_LIST, BapiConstants.NS_BAPI );
		Element elem = root.element( qname );
		if ( elem != null )
		{
			Iterator it = elem.elementIterator( CmapiConstants.COMMUNITY_ID );
			while ( it.hasNext() )
			{
				tempList.add( ((Element)it.next()).getText() );
			}
		}
		String[] array = new String[ tempList.size() ];
		tempList.toArray( array );
		setCommunityIds( array );

		tempList = new ArrayList<String>();
		elem = root.element( CmapiConstants.SUBSCRIPTION_STATE_LIST );
		if ( elem != null )
		{
			Iterator it = elem.elementIterator( CmapiConstants.SUBSCRIPTION_STATE );
			while ( it.hasNext() )
			{
				tempList.add( ((Element)it.next()).getText() );
			}
		}
		array = new String[ tempList.size() ];
		tempList.toArray( array );
		setSubscriptionStates( array );

		tempList = new ArrayList<String>();
		qname = new QName( CmapiConstants.ORGANIZATION_ID_LIST, BapiConstants.NS_BAPI );
		elem = root.element( qname );
		if ( elem != null )
		{
			Iterator it = elem.elementIterator( CmapiConstants.ORGANIZATION_ID );
			while ( it.hasNext() )
			{
				tempList.add( ((Element)it.next()).getText() );
			}
		}
		array = new String[ tempList.size() ];
		tempList.toArray( array );
		setOrganizationIds( array );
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
	 * return the ids for the communities involved in the query
	 *
	 * @return the ids for the communities involved in the query
	 */
	public String[] getCommunityIds()
	{
		return( communityIds );
	}
	/**
	 * set the ids for the communities involved in the query
	 *
	 * @param communityIds the ids for the communities involved in the query
	 */
	public void setCommunityIds( String[] communityIds )
	{
		this.communityIds = communityIds;
	}
	/**
	 * return the ids for the subscription states involved in the query
	 *
	 * @return the ids for the subscription states involved in the query
	 */
	public String[] getSubscriptionStates()
	{
		return( subscriptionStates );
	}
	/**
	 * set the ids for the subscription states involved in the query
	 *
	 * @param subscriptionStates the ids for the subscription states involved in
	 * the query
	 */
	public void setSubscriptionStates( String[] subscriptionStates )
	{
		this.subscriptionStates = subscriptionStates;
	}
	/**
	 * return the ids for the organizations involved in the query
	 *
	 * @return the ids for the organizations involved in the query
	 */
	public String[] getOrganizationIds()
	{
		return( organizationIds );
	}
	/**
	 * set the ids for the organizations involved in the query
	 *
	 * @param organizationIds the ids for the organizations involved in the
	 * query
	 */
	public void setOrganizationIds( String[] organizationIds )
	{
		this.organizationIds = organizationIds;
	}
	/**
	 * return the dom4j element for this object
	 * ( in Cyclone CMAPI schema format )
	 *
	 * @return the dom4j element for this object
	 */
	public Element toElement()
	{
		QName qname = new QName( CmapiConstants.SUBSCRIPTION_QUERY, CmapiConstants.NS_UNQUAL );
		Element root = DocumentHelper.createElement( qname );

		if ( max != null )
		{
			root.addAttribute( "max", max.toString() );
		}

		if ( cursor != null )
		{
			root.add( cursor.toElement() );
		}

		// An empty array still writes an empty list element. Because parsing always sets all three
		// arrays, a query read from XML writes all three lists back, even ones absent from the
		// input.
		if ( communityIds != null )
		{
			// This is the BAPI-qualified name the constructor looks up, so the list reads back.
			qname = new QName( CmapiConstants.COMMUNITY_ID_LIST, BapiConstants.NS_BAPI );
			Element elem = root.addElement( qname );
			for ( String id : communityIds )
			{
				elem.addElement( CmapiConstants.COMMUNITY_ID ).setText( id );
			}
		}

		if ( subscriptionStates != null )
		{
			// The state list has no namespace, which matches the bare-name lookup in the
			// constructor.
			Element elem = root.addElement( CmapiConstants.SUBSCRIPTION_STATE_LIST );
			int num = subscriptionStates.length;
			for ( int i = 0; i < num; i++ )
			{
				String state = subscriptionStates[i];
				elem.addElement( CmapiConstants.SUBSCRIPTION_STATE ).setText( state );
			}
		}

		if ( organizationIds != null )
		{
			// This is the BAPI-qualified name the constructor looks up, so the list reads back.
			qname = new QName( CmapiConstants.ORGANIZATION_ID_LIST, BapiConstants.NS_BAPI );
			Element elem = root.addElement( qname );
			int num = organizationIds.length;
			for ( int i = 0; i < num; i++ )
			{
				String id = organizationIds[i];
				elem.addElement( CmapiConstants.ORGANIZATION_ID ).setText( id );
			}
		}

		return( root );
	}
}
