package com.elronor.cyclone.services.profileManagementService.legacy.cmapi.beans;

import com.elronor.cyclone.services.profileManagementService.legacy.bapi.beans.BapiConstants;
import com.elronor.cyclone.services.profileManagementService.legacy.bapi.beans.Cursor;

import java.util.ArrayList;
import java.util.Iterator;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * One page of subscription query results with an optional cursor, mapped to a
 * SubscriptionQueryResult element.
 */
public class SubscriptionQueryResult
{
	// bean members
	private Cursor cursor;
	private Subscription[] subscriptions;

	/**
	 * create a new empty SubscriptionQueryResult object
	 */
	public SubscriptionQueryResult()
	{
	}

	/**
	 * create a SubscriptionQueryResult object from its xml representation
	 *
	 * @param root the dom4j representation of the xml for this entity
	 */
	public SubscriptionQueryResult( Element root )
	{
		// get cursor
		Element cursorElem = root.element( BapiConstants.QN_CURSOR );
		// Only the first cursor child is read. Without one, the cursor stays null.
		if ( cursorElem != null )
		{
			setCursor( new Cursor( cursorElem ) );
		}

		// find all subscriptions
		ArrayList<Subscription> list = new ArrayList<Subscription>();
		// Children keep document order. With no Subscription children the array is empty, not
		// null.
		Iterator it = root.elementIterator( CmapiConstants.SUBSCRIPTION );
		while ( it.hasNext() )
		{
			list.add( new Subscription( (Element)it.next() ) );
		}

		Subscription[] array = new Subscription[ list.size() ];
		list.toArray( array );
		setSubscriptions( array );
	}

	/**
	 * return the cursor to the result set
	 *
	 * @return the cursor to the result set
	 */
	public Cursor getCursor()
	{
		return( cursor );
	}
	/**
	 * set the cursor to the result set
	 *
	 * @param cursor the cursor to the result set
	 */
	public void setCursor( Cursor cursor )
	{
		this.cursor = cursor;
	}
	/**
	 * return the subscriptions in this list
	 *
	 * @return the subscriptions in this list
	 */
	public Subscription[] getSubscriptions()
	{
		return( subscriptions );
	}
	/**
	 * set the subscriptions in this list
	 *
	 * @param subscriptions the subscriptions in this list
	 */
	public void setSubscriptions( Subscription[] subscriptions )
	{
		this.subscriptions = subscriptions;
	}
	/**
	 * return the dom4j element for this object
	 * ( in Cyclone CMAPI schema format )
	 *
	 * @return the dom4j element for this object
	 */
	public Element toElement()
	{
		QName qname = new QName( CmapiConstants.SUBSCRIPTION_QUERY_RESULT, CmapiConstants.NS_UNQUAL );
		Element root = DocumentHelper.createElement( qname );

		if ( cursor != null )
		{
			root.add( cursor.toElement() );
		}

		// A null array writes no Subscription children. Each entry must be non-null.
		if ( subscriptions != null )
		{
			int num = subscriptions.length;
			for ( int i = 0; i < num; i++ )
			{
				root.add( subscriptions[i].toElement() );
			}
		}

		return( root );
	}
}
