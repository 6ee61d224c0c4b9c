/*
 * Identifies a persisted object by its Long database id plus its Java class, and converts that
 * pair to and from a semicolon-separated text form. getDataStoreIdentity builds one from a live
 * object through PersistenceUtil, toString and toExternalForm write the text, fromExternalForm
 * parses it back, and find loads the object through an EntityManager. Equality uses both the id
 * and the class, so the same id under two classes gives two different identities.
 */
package com.elronor.persistence;

import com.elronor.persistence.util.PersistenceUtil;
import com.fortify.annotations.FortifyNotPrivate;

import java.io.Serializable;
import java.util.StringTokenizer;

import javax.persistence.EntityManager;

public class DataStoreIdentity<T> implements Serializable
{

	
	public static final String CLASS = "class";
	public static final String OBJECT_ID = "objectId";
	public static final String TYPE = "type";
	
	
	@FortifyNotPrivate
	private Long objectId;
	
	private Class<T> type;
	
	public static <T> DataStoreIdentity fromExternalForm(String externalForm)
	{
		if (externalForm == null)
		{
			return null;
		}

		String strObjectId = null;
		String strType = null;

		// Example: "class=com.elronor.persistence.DataStoreIdentity;objectId=5;type=com.x.Foo"
		// splits into three tokens. The first starts with neither key and is skipped, and the
		// other two give "5" and "com.x.Foo".
		StringTokenizer st = new StringTokenizer(externalForm,";");
		while (st.hasMoreElements())
		{
			String keyValue = (String)st.nextElement();
			if (keyValue.startsWith(OBJECT_ID))
			{
				strObjectId = parseField(keyValue);
			}
			else if (keyValue.startsWith(TYPE))
			{
				strType = parseField(keyValue);
			}
		}

		// A missing key, or a token that parseField rejects, leaves its value null and fails here.
		// A non-numeric id also fails with IllegalArgumentException, while a class name that
		// cannot be loaded becomes a RuntimeException.
		if (strObjectId == null)
		{
			throw new IllegalArgumentException("Unable to parse objectId field");
		}
		if (strType == null)
		{
			throw new IllegalArgumentException("Unable to parse type field");
		}

		Long objectId;
		try
		{
			objectId = new Long(strObjectId);
		}
		catch (NumberFormatException e)
		{
			throw new IllegalArgumentException("Unable to parse objectId field."  
					+ "  Invalid Long value [" + strObjectId + "]");
		}

		Class<T> type;
		try
		{
			type = (Class<T>)Class.forName(strType);
		}
		catch (ClassNotFoundException e)
		{
			throw new RuntimeException("Unable to parse type field.",e);
		}

		return new DataStoreIdentity<T>(objectId,type);
	}
	
	/**
	 * Returns null while PersistenceUtil has no id for the object. The type is the object's
	 * runtime class, so a subclass instance records the subclass.
	 */
	public static <T> DataStoreIdentity<T> getDataStoreIdentity(T persistentObject)
	{
		Long id = PersistenceUtil.getId(persistentObject);
		if (id == null) {
			return null;
		}
		return new DataStoreIdentity<T>(id, (Class<T>) persistentObject.getClass());
	}
	
	

	/**
	 * Constructs a new DataStoreIdentity.
	 *
	 * @param objectId database id for the object.
	 * @param type Type of the object.
	 */
	public DataStoreIdentity(Long objectId, Class<T> type)
	{
		this.objectId = objectId;
		this.type = type;
	}
	
	/**
	 * Constructs a new DataStoreIdentity.
	 *
	 * @param objectId database id for the object.
	 * @param type Type of the object.
	 */
	@SuppressWarnings("unchecked")
	public DataStoreIdentity(Object objectId, String type)
	{
		// Only a Long id is accepted; any other id type is rejected with a message naming its
		// class.
		if (objectId instanceof Long) {
			this.objectId = (Long) objectId;
		} else {
			throw new IllegalArgumentException("ID file is not a long integer instead it is a "
					+ objectId.getClass().getName() + ".");
		}
		try {
			this.type = (Class<T>) Class.forName(type);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException("Unable to parse type field.",e);
		}
	}

	private static String parseField(String keyValue)
	{
		// Only exactly two '='-separated parts give a value. "objectId=" yields one token and
		// "a=b=c" yields three, and both return null.
		StringTokenizer st = new StringTokenizer(keyValue,"=");
		if (st.countTokens() == 2)
		{
			st.nextElement();
			return (String)st.nextElement();
		}
		else
		{
			return null;
		}
	}

	/**
	 * Gets the objects database id.
	 *
	 * @return The database id.
	 */
	public Long getObjectId()
	{
		return objectId;
	}

	/**
	 * Gets the objects type.
	 *
	 * @return The object's type.
	 */
	public Class<T> getType()
	{
		return type;
	}

	/**
	 * Gets the object represented by this DataStoreIdentity, from the database.
	 *
	 * @param em {@link EntityManager} used to find the object
	 * @return Object represented by this DataStoreIdentity
	 */
	public T find(EntityManager em)
	{
		return em.find(getType(), getObjectId());
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if ( !(o instanceof DataStoreIdentity) )
		{
			return false;
		}

		final DataStoreIdentity objectIdentity = (DataStoreIdentity)o;

		if ( !objectId.equals( objectIdentity.objectId ) )
		{
			return false;
		}
		if ( !type.equals( objectIdentity.type ) )
		{
			return false;
		}

		return true;
	}

	@Override
	public int hashCode()
	{
		int result;
		result = objectId.hashCode();
		// Mixes both fields with multiplier 29, matching equals, which also compares both. For id
		// 5 the result is 145 plus the class's hash code.
		result = 29 * result + type.hashCode();
		return result;
	}

	@Override
	public String toString()
	{
		// This is the external form. fromExternalForm parses it back to an equal identity as long
		// as the class can be loaded by name.
		return "class=com.elronor.persistence.DataStoreIdentity"
				+";objectId=" + objectId
				+ ";"
				+ TYPE + "=" + type.getName();
	}

	public String toExternalForm()
	{
		return toString();
	}

}
