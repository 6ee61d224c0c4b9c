package com.elronor.cyclone.services.profileManagementService.legacy.cmapi.beans;

import java.util.ArrayList;
import java.util.Iterator;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Plain list of subscriptions, mapped to a SubscriptionList element. Unlike
 * SubscriptionQueryResult, it has no cursor.
 */
public class SubscriptionList
{
	// bean members
	private Subscription[] subscriptions;

	/**
	 * create a new empty SubscriptionList object
	 */
	public SubscriptionList()
	{
	}

	/**
	 * create a SubscriptionList object from its xml representation
	 *
	 * @param root the dom4j representation of the xml for this entity
	 */
	public SubscriptionList( Element root )
	{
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
		QName qname = new QName( CmapiConstants.SUBSCRIPTION_LIST, CmapiConstants.NS_UNQUAL );
		Element root = DocumentHelper.createElement( qname );

		// A null array writes an empty SubscriptionList. Each entry must be non-null.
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
