/*
 * Maps a pluggable server's configuration, a class name plus a map of setting names to values, as
 * a JPA entity joined to its ServerSettings parent, with the map kept in its own container table.
 * The public accessors go through private static pc helpers. These helpers touch the fields
 * directly when no StateManager is attached, and otherwise report each read or write to it so
 * OpenJPA can load and track the field. Each field's managed index is its local number (0 for
 * className, 1 for settings) plus the count inherited from ServerSettings. The replace, provide
 * and copy methods subtract that same offset and pass lower indexes to the superclass. The
 * Externalizable methods write and read the inherited fields and these two in one fixed order,
 * which both sides must share.
 */
package com.elronor.collaboration.transport.pluggable.server;

import com.dalrolia.dmznode.DmzZone;
import com.elronor.collaboration.Credentials;
import com.elronor.collaboration.transport.NetworkSettings;
import com.elronor.collaboration.transport.ServerSettings;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * Settings of a pluggable server: a class name and a map of setting names to values.
 */
@javax.persistence.Entity
@javax.persistence.Table(name = "PluggableServerSettings")
@javax.persistence.PrimaryKeyJoinColumn(name = "OID")
@javax.persistence.Inheritance(strategy = javax.persistence.InheritanceType.JOINED)
public class PluggableServerSettings extends ServerSettings implements PersistenceCapable, Externalizable
{

	/**
	 * This is the identifying constant for this server type.
	 */
	public static final String SERVER_TYPE = "PLUGGABLE_SERVER";

	/**
	 * The default port of a pluggable server.
	 */
	public static final int DEFAULT_PORT = 0;

	/**
	 * Managed field with local number 0; the public getter, setter and copyInto reach it only
	 * through pcGetclassName and pcSetclassName.
	 */
	@javax.persistence.Column(name = "ClassName")
	private String className;

	/**
	 * Managed field with local number 1, fetched lazily, with each entry stored as a
	 * KeyName/KeyValue row in PluggableServerSettingValues. It starts as an empty map, but
	 * pcClearFields sets it to null, which is why the readers below test for null.
	 */
	@org.apache.openjpa.persistence.ElementDependent(true)
	@org.apache.openjpa.persistence.PersistentMap(elementType = String.class, keyType = String.class, keyCascade = javax.persistence.CascadeType.PERSIST, elementCascade = javax.persistence.CascadeType.PERSIST, fetch = javax.persistence.FetchType.LAZY)
	@org.apache.openjpa.persistence.jdbc.KeyColumn(name = "KeyName")
	@org.apache.openjpa.persistence.jdbc.ElementJoinColumn(name = "KeyValue")
	@org.apache.openjpa.persistence.jdbc.ContainerTable(name = "PluggableServerSettingValues", joinColumns = { @org.apache.openjpa.persistence.jdbc.XJoinColumn(name = "PluggableServerSettingsOID") })
	private HashMap<String, String> settings = new HashMap<String, String>();

	/**
	 * Creates a new, empty settings object.
	 */
	public static PluggableServerSettings getInstance()
	{
		// The new object has no StateManager, so its setters assign the fields directly until it
		// becomes managed.
		return new PluggableServerSettings();
	}

	/**
	 * Looks up the server settings with the given name in the database.
	 * 
	 * @param interfaceName The name of the server settings.
	 * @return The first server settings found with that name, or <code>null</code> if there is none.
	 */
	public static PluggableServerSettings getInstance( String interfaceName )
	{
		// Queries PluggableServerSettings rows through the current entity manager, filtered by
		// equality on the name property.
		LegacyQuery query = PersistenceUtil.createLegacyQuery( PersistenceUtil.currentEntityManager(),
																								PluggableServerSettings.class );
		query.appendEQ( "name", interfaceName );

		@SuppressWarnings( "unchecked" )
		List<PluggableServerSettings> serverSettingsList = query.execute();
		// When several rows share the name, only the first in the query's result order is
		// returned; no rows gives null.
		return serverSettingsList.size() > 0 ? serverSettingsList.get( 0 ) : null;
	}

	/**
	 * Gets the server type.
	 * 
	 * @return This server's type.
	 */
	@Override
	public String getServerType()
	{
		return SERVER_TYPE;
	}

	/**
	 * Returns <code>null</code>.
	 * 
	 * @return <code>null</code> 
	 */
	@Override
	protected String getGlobalName()
	{
		return null;
	}

	/**
	 * Gets the default port for the pluggable server. 
	 * 
	 * @return The default port.
	 */
	@Override
	public int getDefaultPort()
	{
		return DEFAULT_PORT;
	}

	/**
	 * Gets the class name.
	 * 
	 * @return The className.
	 */
	public String getClassName()
	{
		// Going through pcGetclassName lets an attached StateManager see the access before the
		// field is read.
		return pcGetclassName( this );
	}

	/**
	 * Sets the class name.
	 * 
	 * @param className The class name.
	 */
	public void setClassName( String className )
	{
		pcSetclassName( this, className );
	}

	/**
	 * Returns the settings.
	 * 
	 * @return The settings.
	 */
	public HashMap<String, String> getSettings()
	{
		// Returns the held map itself, not a copy, so changes a caller makes to it are changes to
		// this entity's settings.
		return pcGetsettings( this );
	}

	/**
	 * Sets the map of setting names and values.
	 * 
	 * @param settings The setting names and values.
	 */
	public void setSettings( HashMap<String, String> settings )
	{
		// With a StateManager attached, the new map is handed to it through settingObjectField
		// rather than assigned here.
		pcSetsettings( this, settings );
	}

	/**
	 * Gets an array of the settings names sorted alphabetically.
	 * 
	 * @return The setting names.
	 */
	public String[] getSortedSettingNames()
	{
		// The empty array covers both a null map (after pcClearFields) and a map with no keys.
		String[] sortedSettingNames = new String[0];
		if ( pcGetsettings( this ) == null )
		{
			return sortedSettingNames;
		}

		Set<String> settingNamesSet = pcGetsettings( this ).keySet();
		if ( settingNamesSet.isEmpty() )
		{
			return sortedSettingNames;
		}
		// Arrays.sort uses String natural order, which compares UTF-16 code units, so upper case
		// sorts first: keys {"b", "A", "a"} give ["A", "a", "b"].
		sortedSettingNames = settingNamesSet.toArray( new String[settingNamesSet.size()] );
		Arrays.sort( sortedSettingNames );
		return sortedSettingNames;
	}

	/**
	 * Gets the values for the settings that are keys in an array sorted by alphabetical order of the key.
	 * 
	 * @return The values.
	 */
	public String[] getSortedSettingValues()
	{
		// This null check also guards the get calls in the loop below.
		if ( pcGetsettings( this ) == null )
		{
			return new String[0];
		}

		// Values follow the order of getSortedSettingNames, so index i here pairs with index i of
		// that array; a key mapped to null yields a null element.
		String[] sortedKeys = getSortedSettingNames();
		ArrayList<String> sortedValues = new ArrayList<String>();
		for ( String key : sortedKeys )
		{
			( (ArrayList)sortedValues ).add( pcGetsettings( this ).get( key ) );
		}
		// The list can only be empty here when the map has no keys.
		if ( sortedValues.isEmpty() )
		{
			return new String[0];
		}
		return sortedValues.toArray( new String[sortedValues.size()] );
	}

	/**
	 * Replaces the settings with an empty map.
	 */
	public void clearSettings()
	{
		// A fresh map is installed instead of emptying the old one, so a map obtained earlier from
		// getSettings keeps its entries.
		pcSetsettings( this, new HashMap<String, String>() );
	}

	@Override
	public Object copy()
	{
		// The new instance has no StateManager, so copyInto assigns its fields directly.
		PluggableServerSettings newSettings = new PluggableServerSettings();
		copyInto( newSettings );
		return newSettings;
	}

	/**
	 * Does a copy of this object's fields into o.
	 * 
	 * @param o Copy this instance into the provided object.
	 */
	@Override
	public void copyInto( Object o )
	{
		if ( o == null )
		{
			return;
		}
		// The superclass copies the inherited fields first; the cast below then assumes o is a
		// PluggableServerSettings.
		super.copyInto( o );

		PluggableServerSettings copy = (PluggableServerSettings)o;

		pcSetclassName( copy,
		                pcGetclassName( this ) );
		// The clone is shallow: the copy gets its own map, but the keys and values are the same
		// immutable String objects.
		pcSetsettings( copy,
		               (HashMap)pcGetsettings( this ).clone() );
	}

	// OpenJPA enhancement: managed field access and detached serialization.

	@Override
	public int pcGetEnhancementContractVersion()
	{
		return 2;
	}

	/**
	 * Loads a class by name for the enhancement class constants.
	 */
	static Class loadClass( String className )
	{
		// A missing class is turned into NoClassDefFoundError, an unchecked Error, so the static
		// initializer that calls this needs no checked-exception handling and the class fails to
		// load.
		try
		{
			return Class.forName( className );
		}
		catch ( ClassNotFoundException e )
		{
			throw new NoClassDefFoundError( e.getMessage() );
		}
	}

	@Override
	protected void pcClearFields()
	{
		// Inherited managed fields are cleared first, then both local fields become null.
		super.pcClearFields();
		this.className = null;
		this.settings = null;
	}

	/**
	 * Builds a fresh instance, optionally cleared, binds it to sm and fills its key fields from
	 * oid. The overload below does the same but skips the key copy.
	 */
	@Override
	public PersistenceCapable pcNewInstance( StateManager sm,
	                                         Object oid,
	                                         boolean clear )
	{
		PluggableServerSettings result = new PluggableServerSettings();
		if ( clear )
		{
			result.pcClearFields();
		}
		// The StateManager is bound only after pcClearFields, so the clearing works on an
		// unmanaged object.
		result.pcStateManager = sm;
		result.pcCopyKeyFieldsFromObjectId( oid );
		return result;
	}

	@Override
	public PersistenceCapable pcNewInstance( StateManager sm,
	                                         boolean clear )
	{
		PluggableServerSettings result = new PluggableServerSettings();
		if ( clear )
		{
			result.pcClearFields();
		}
		result.pcStateManager = sm;
		return result;
	}

	protected static int pcGetManagedFieldCount()
	{
		// Counts the managed fields up to this class: the inherited count plus className and
		// settings.
		return 2 + ServerSettings.pcGetManagedFieldCount();
	}

	@Override
	public void pcReplaceField( int index )
	{
		// Turns the global index into a local one. With N inherited fields, index N is className
		// and N+1 is settings. An index below N goes to the superclass, and N+2 or more throws.
		int i = index - pcInheritedFieldCount;
		if ( i < 0 )
		{
			super.pcReplaceField( index );
			return;
		}
		switch ( i )
		{
		case 0:
			// Takes the field's new value from the StateManager and stores it directly, with no
			// change notification.
			this.className = this.pcStateManager.replaceStringField( this,
			                                                                   index );
			return;
		case 1:
			this.settings = ( (HashMap)this.pcStateManager.replaceObjectField( this,
			                                                                   index ) );
			return;
		}
		throw new IllegalArgumentException();
	}

	@Override
	public void pcReplaceFields( int[] fields )
	{
		// Indexes are handled one at a time in array order; an unknown index throws partway,
		// leaving earlier fields already replaced.
		for ( int i = 0; i < fields.length; i++ )
		{
			pcReplaceField( fields[i] );
		}
	}

	@Override
	public void pcProvideField( int index )
	{
		int i = index - pcInheritedFieldCount;
		if ( i < 0 )
		{
			super.pcProvideField( index );
			return;
		}
		switch ( i )
		{
		case 0:
			// Hands the current raw field value to the StateManager without triggering an access
			// notification.
			this.pcStateManager.providedStringField( this,
			                                         index,
			                                         this.className );
			return;
		case 1:
			this.pcStateManager.providedObjectField( this,
			                                         index,
			                                         this.settings );
			return;
		}
		throw new IllegalArgumentException();
	}

	@Override
	public void pcProvideFields( int[] fields )
	{
		for ( int i = 0; i < fields.length; i++ )
		{
			pcProvideField( fields[i] );
		}
	}

	protected void pcCopyField( PluggableServerSettings source,
	                            int index )
	{
		int i = index - pcInheritedFieldCount;
		if ( i < 0 )
		{
			super.pcCopyField( source,
			                   index );
			return;
		}
		switch ( i )
		{
		case 0:
			// Copies the references, so after copying settings both instances share one map.
			this.className = source.className;
			return;
		case 1:
			this.settings = source.settings;
			return;
		}
		throw new IllegalArgumentException();
	}

	@Override
	public void pcCopyFields( Object obj,
	                          int[] fields )
	{
		PluggableServerSettings other = (PluggableServerSettings)obj;
		// Copying is allowed only between instances that share a StateManager. Two unmanaged
		// instances pass this check but are then rejected by the next one.
		if ( other.pcStateManager != this.pcStateManager )
		{
			throw new IllegalArgumentException();
		}
		if ( this.pcStateManager == null )
		{
			throw new IllegalStateException();
		}
		for ( int i = 0; i < fields.length; i++ )
		{
			pcCopyField( other,
			             fields[i] );
		}
	}

	/**
	 * With no StateManager this is a plain read. Otherwise accessingField is called with the
	 * global index before the field is returned.
	 */
	private static final String pcGetclassName( PluggableServerSettings instance )
	{
		if ( instance.pcStateManager == null )
		{
			return instance.className;
		}
		instance.pcStateManager.accessingField( pcInheritedFieldCount + 0 );
		return instance.className;
	}

	private static final void pcSetclassName( PluggableServerSettings instance,
	                                          String val )
	{
		if ( instance.pcStateManager == null )
		{
			instance.className = val;
			return;
		}
		// The field is not assigned here; the StateManager receives the old and new values and is
		// left to store the value and record the change.
		instance.pcStateManager.settingStringField( instance,
		                                                                pcInheritedFieldCount + 0,
		                                                                instance.className,
		                                                                val,
		                                                                0 );
	}

	private static final HashMap pcGetsettings( PluggableServerSettings instance )
	{
		if ( instance.pcStateManager == null )
		{
			return instance.settings;
		}
		instance.pcStateManager.accessingField( pcInheritedFieldCount + 1 );
		return instance.settings;
	}

	private static final void pcSetsettings( PluggableServerSettings instance,
	                                         HashMap val )
	{
		if ( instance.pcStateManager == null )
		{
			instance.settings = val;
			return;
		}
		instance.pcStateManager.settingObjectField( instance,
		                                                                pcInheritedFieldCount + 1,
		                                                                instance.settings,
		                                                                val,
		                                                                0 );
	}

	@Override
	public void readExternal( ObjectInput in ) throws IOException,
	                                                                ClassNotFoundException
	{
		// Reads in the same order writeExternal writes: unmanaged data, detached state,
		// StateManager, then the inherited fields in name order, then className and settings.
		pcReadUnmanaged( in );
		pcSetDetachedState( in.readObject() );
		// The StateManager is restored before the fields so the proxyDetachedDeserialized calls
		// below can reach it; it is null when the writer had none.
		pcReplaceStateManager( (StateManager)in.readObject() );
		this.bindAddresses = ( (SortedSet)in.readObject() );
		if ( this.pcStateManager != null )
		{
			// Called, when a StateManager is present, after each collection-typed field
			// (bindAddresses, forwardingRules, settings) is read, with the argument passed as
			// given.
			this.pcStateManager.proxyDetachedDeserialized( 0 );
		}
		this.credentials = ( (Credentials)in.readObject() );
		this.dmzZone = ( (DmzZone)in.readObject() );
		this.forwardingEnabled = in.readBoolean();
		this.forwardingRules = ( (List)in.readObject() );
		if ( this.pcStateManager != null )
		{
			this.pcStateManager.proxyDetachedDeserialized( 4 );
		}
		this.id = ( (String)in.readObject() );
		this.isIpAddressCheckEnabled = in.readBoolean();
		this.isIpAddressPartnerMatchEnabled = in.readBoolean();
		this.isSecurityTerminationEnabled = in.readBoolean();
		this.jpaId = in.readLong();
		this.jpaVersion = in.readInt();
		this.localPort = in.readInt();
		this.name = ( (String)in.readObject() );
		this.networkSettings = ( (NetworkSettings)in.readObject() );
		this.readTimeout = in.readLong();
		this.className = ( (String)in.readObject() );
		this.settings = ( (HashMap)in.readObject() );
		if ( this.pcStateManager != null )
		{
			this.pcStateManager.proxyDetachedDeserialized( 16 );
		}
	}

	@Override
	protected void pcReadUnmanaged( ObjectInput in ) throws IOException,
	                                                              ClassNotFoundException
	{
		super.pcReadUnmanaged( in );
	}

	@Override
	public void writeExternal( ObjectOutput out )
	                                                           throws IOException
	{
		// With a StateManager attached, writeDetached gets the stream first; a true result ends
		// the method, so this class then writes none of the fields below.
		pcWriteUnmanaged( out );
		if ( this.pcStateManager != null )
		{
			if ( this.pcStateManager.writeDetached( out ) )
			{
				return;
			}
		}
		else
		{
			// With no StateManager, the detached state and a null fill the two slots that
			// readExternal reads as detached state and StateManager.
			out.writeObject( pcGetDetachedState() );
			out.writeObject( null );
		}
		// The order and type of each write here must match readExternal exactly; adding, removing
		// or reordering a field on one side only breaks deserialization.
		out.writeObject( this.bindAddresses );
		out.writeObject( this.credentials );
		out.writeObject( this.dmzZone );
		out.writeBoolean( this.forwardingEnabled );
		out.writeObject( this.forwardingRules );
		out.writeObject( this.id );
		out.writeBoolean( this.isIpAddressCheckEnabled );
		out.writeBoolean( this.isIpAddressPartnerMatchEnabled );
		out.writeBoolean( this.isSecurityTerminationEnabled );
		out.writeLong( this.jpaId );
		out.writeInt( this.jpaVersion );
		out.writeInt( this.localPort );
		out.writeObject( this.name );
		out.writeObject( this.networkSettings );
		out.writeLong( this.readTimeout );
		out.writeObject( this.className );
		out.writeObject( this.settings );
	}

	@Override
	protected void pcWriteUnmanaged( ObjectOutput out ) throws IOException
	{
		super.pcWriteUnmanaged( out );
	}

	/**
	 * These cached Class references are filled on first use by the loadClass conditionals below.
	 */
	static Class serverSettingsClass;
	static Class stringClass;
	static Class hashMapClass;
	static Class pluggableServerSettingsClass;
	protected transient boolean pcVersionInit;
	/**
	 * Computed once at class initialization; every global index in this class is this offset plus
	 * 0 or 1.
	 */
	private static int pcInheritedFieldCount = ServerSettings.pcGetManagedFieldCount();
	private static String[] pcFieldNames;
	private static Class[] pcFieldTypes;
	private static byte[] pcFieldFlags;
	/**
	 * Static initializers run in textual order, so this field is set before the static block below
	 * passes it to PCRegistry.register.
	 */
	private static Class pcPCSuperclass = serverSettingsClass != null ? serverSettingsClass
	                                                                 : ( serverSettingsClass = loadClass( "com.elronor.collaboration.transport.ServerSettings" ) );

	static
	{
		// The arrays are parallel and indexed by local field number: entry 0 describes className
		// and entry 1 describes settings, matching the switch cases above.
		String[] fieldNames = new String[2];
		fieldNames[0] = "className";
		fieldNames[1] = "settings";
		pcFieldNames = fieldNames;
		Class[] fieldTypes = new Class[2];
		fieldTypes[0] = ( stringClass != null ? stringClass : ( stringClass = loadClass( "java.lang.String" ) ) );

		fieldTypes[1] = ( hashMapClass != null ? hashMapClass : ( hashMapClass = loadClass( "java.util.HashMap" ) ) );

		pcFieldTypes = fieldTypes;
		byte[] fieldFlags = new byte[2];
		fieldFlags[0] = 26;
		fieldFlags[1] = 21;
		pcFieldFlags = fieldFlags;

		// Registers this class's field metadata, superclass, the alias "PluggableServerSettings"
		// and a prototype instance with OpenJPA's PCRegistry when the class is loaded.
		PCRegistry.register( pluggableServerSettingsClass != null ? pluggableServerSettingsClass
		                                                         : ( pluggableServerSettingsClass = loadClass( "com.elronor.collaboration.transport.pluggable.server.PluggableServerSettings" ) ),
		                     pcFieldNames,
		                     pcFieldTypes,
		                     pcFieldFlags,
		                     pcPCSuperclass,
		                     "PluggableServerSettings",
		                     new PluggableServerSettings() );
	}

}
