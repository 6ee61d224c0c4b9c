/*
 * Persists a named key store as a JPA entity whose entries map aliases to KeyStoreEntry rows, and
 * implements OpenJPA's PersistenceCapable contract by hand. Every read or write of a managed field
 * goes through a static pcGet/pcSet accessor. Once a StateManager is attached, that accessor
 * reports the access or hands the change to the manager instead of touching the field. The manager
 * in turn pushes and pulls field values by index through pcReplaceField and pcProvideField, where
 * 0 is entries, 1 jpaId, 2 jpaVersion and 3 name, matching pcFieldNames. The static initializer
 * registers this field metadata with PCRegistry when the class loads.
 */
package com.elronor.crossworks.provider;

import com.elronor.persistence.DataStoreUtil;

import java.io.IOException;
import java.util.HashMap;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.KeyDependent;
import org.apache.openjpa.persistence.PersistentMap;
import org.apache.openjpa.persistence.jdbc.ContainerTable;
import org.apache.openjpa.persistence.jdbc.ElementJoinColumn;
import org.apache.openjpa.persistence.jdbc.KeyColumn;
import org.apache.openjpa.persistence.jdbc.XJoinColumn;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * Rows go to KeyStores, while the map entries live in a separate KeyStoreMaps table linked back
 * through KeyStoreOID.
 */
@Entity
@Table(name="KeyStores")
/**
 * KeyStore persistence class
 *
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL" },
		justification = "these findbugs are in the OpenJPA code, not fixable from our code.") public class KeyStoreMap implements PersistenceCapable
{
	// Database-generated key, and also the value wrapped in the LongId object id.
	@Id
	@GeneratedValue
	@Column(name="OID")
	private  long jpaId;
	// Reads through pcGetjpaId so an attached state manager sees the access.
	public long getJpaId() {
		return pcGetjpaId(this);
	}

	// Optimistic-lock version kept by JPA in JdoVersion; a nonzero value also makes pcIsDetached
	// treat an unmanaged object as detached.
	@Version
	@Column(name="JdoVersion")
	private  int jpaVersion;
	public int getJpaVersion() {
		return pcGetjpaVersion(this);
	}

	@Column(name="Name")
	private  String name;

	// Map keyed by alias (Alias column) whose values are KeyStoreEntry rows joined through
	// KeyStoreEntryOID; persisting the store cascades to keys and entries, and the map is fetched
	// lazily.
	@PersistentMap(
			elementType=KeyStoreEntry.class,
			keyType=String.class,
			keyCascade={CascadeType.PERSIST},
			elementCascade={CascadeType.PERSIST}, 
			fetch=FetchType.LAZY
	)
	@ElementJoinColumn(name="KeyStoreEntryOID")
	@KeyColumn(name="Alias")
	@ContainerTable(name="KeyStoreMaps", joinColumns=@XJoinColumn(name="KeyStoreOID"))
	@KeyDependent(true)
	private  HashMap entries;
	// Going through pcGetentries tells an attached state manager the lazily fetched map is being
	// accessed before it is returned.
	public HashMap getEntries() {
		return pcGetentries(this);
	}

	// A new instance has no state manager yet, so the fields are written directly and the map
	// starts empty rather than null.
	public KeyStoreMap(String n)
	{
		name = n;
		entries = new HashMap();
	}

	/**
	 * Persists this key store, taking the given name if none is set yet.
	 */
	public void store(String name) throws IOException
	{
		// The name check runs before any transaction begins, so a store with no name anywhere
		// fails with IOException without touching the entity manager; an existing name always wins
		// over the argument.
		if (pcGetname(this) == null && name == null)
			throw new IOException ("No KeyStore name given");

		// The transaction begun next covers both the name assignment and the persist.
		EntityManager em = DataStoreUtil.getEntityManager(this);
		em.getTransaction().begin();
		try {
			if (pcGetname(this) == null)
				pcSetname(this, name);

			em.persist(this);
			em.getTransaction().commit();
		} finally {
			// After a successful commit no transaction is active, so a rollback happens only when
			// persist or commit threw, and that exception still propagates.
			if (em.getTransaction().isActive())
				em.getTransaction().rollback();
		}
	}

	public int pcGetEnhancementContractVersion(){
		return 2;
	}
	// The no-argument constructor is used by pcNewInstance and the static registration, and leaves
	// entries null.
	public KeyStoreMap(){
	}
	// Resolves a class by name, turning ClassNotFoundException into NoClassDefFoundError so it can
	// be called from static field initializers.
	static Class class$(String className){
		try{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e){
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	// Resets every managed field to its Java default; pcNewInstance calls it when asked for a
	// cleared instance.
	protected void pcClearFields(){
		entries = null;
		jpaId = 0;
		jpaVersion = 0;
		name = null;
	}
	// When clear is set, fields are reset to defaults before the state manager is attached. jpaId
	// is then taken from oid, which must be a LongId.
	public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear){
		KeyStoreMap keystoremap = new KeyStoreMap();
		if (clear)
			keystoremap.pcClearFields();
		keystoremap.pcStateManager = sm;
		keystoremap.pcCopyKeyFieldsFromObjectId(oid);
		return (PersistenceCapable) (keystoremap);
	}
	// Same as the id-taking variant but does not set jpaId, which is 0 either way after
	// construction or clearing.
	public PersistenceCapable pcNewInstance(StateManager sm, boolean clear){
		KeyStoreMap keystoremap = new KeyStoreMap();
		if (clear)
			keystoremap.pcClearFields();
		keystoremap.pcStateManager = sm;
		return (PersistenceCapable) (keystoremap);
	}
	// Zero because there is no persistent superclass, so absolute and local field indexes
	// coincide.
	private static int pcInheritedFieldCount = 0;
	private static String[] pcFieldNames = { "entries", "jpaId", "jpaVersion", "name"};
	// Types follow the order of pcFieldNames; the lookups are cached in hashMapClass and
	// stringClass, which have no initializers of their own, so the values stored here are not
	// reset when those later declarations are reached.
	private static Class[] pcFieldTypes = {
			((KeyStoreMap.hashMapClass != null) ? KeyStoreMap.hashMapClass :
				(KeyStoreMap.hashMapClass = class$ ("java.util.HashMap"))),
				Long.TYPE, Integer.TYPE,
				((KeyStoreMap.stringClass != null) ? KeyStoreMap.stringClass :
					(KeyStoreMap.stringClass = class$ ("java.lang.String")))
	};
	private static byte[] pcFieldFlags = { 21, 26, 21, 26 };
	private static Class pcPCSuperclass = null;
	static Class hashMapClass;
	static Class stringClass;
	// Null until OpenJPA attaches a manager; every pc* accessor falls back to plain field access
	// while it is null.
	protected transient StateManager pcStateManager;
	// Set when jpaVersion is assigned without a manager or replaced by one, letting pcIsDetached
	// treat an object with version 0 as detached.
	protected transient boolean pcVersionInit;
	private transient Object pcDetachedState;
	protected static int pcGetManagedFieldCount(){
		return 4;
	}

	// Pulls the value for absolute index i from the state manager into the field; for example i =
	// 2 gives j = 2, loads jpaVersion and records that the version was initialized. Negative or
	// out-of-range indexes throw IllegalArgumentException.
	public void pcReplaceField(int i){
		int j = i - pcInheritedFieldCount;
		if (j < 0)
			throw new IllegalArgumentException();
		switch (j){
		case 0:
			entries = (HashMap) pcStateManager.replaceObjectField(this, i);
			return;

		case 1:
			jpaId = pcStateManager.replaceLongField(this, i);
			return;

		case 2:
			jpaVersion = pcStateManager.replaceIntField(this, i);
			pcVersionInit = true;
			return;

		case 3:
			name = pcStateManager.replaceStringField(this, i);
			return;
		}
		throw new IllegalArgumentException();
	}

	public void pcReplaceFields(final int fields[]){
		for (int i = 0; i < fields.length; i++)
			pcReplaceField(fields[i]);
	}

	// Mirror of pcReplaceField: pushes the current field value for index i out to the state
	// manager using the same index mapping.
	public void pcProvideField(int i){
		int j = i - pcInheritedFieldCount;
		if (j < 0)
			throw new IllegalArgumentException();
		switch (j){
		case 0:
			pcStateManager.providedObjectField(this, i, entries);
			return;

		case 1:
			pcStateManager.providedLongField(this, i, jpaId);
			return;

		case 2:
			pcStateManager.providedIntField(this, i, jpaVersion);
			return;

		case 3:
			pcStateManager.providedStringField(this, i, name);
			return;
		}
		throw new IllegalArgumentException();
	}

	public void pcProvideFields(int fields[]){
		for (int i = 0; i < fields.length; i++)
			pcProvideField(fields[i]);
	}

	// Copies one field from another instance by the same index mapping; the copy is by reference,
	// so entries ends up sharing the source's map.
	protected void pcCopyField(KeyStoreMap keystoremap, int i){
		int j = i - pcInheritedFieldCount;
		if (j < 0)
			throw new IllegalArgumentException();
		switch (j){
		case 0:
			entries = keystoremap.entries;
			return;

		case 1:
			jpaId = keystoremap.jpaId;
			return;

		case 2:
			jpaVersion = keystoremap.jpaVersion;
			return;

		case 3:
			name = keystoremap.name;
			return;
		}
		throw new IllegalArgumentException();
	}

	// Both objects must share the same non-null state manager, otherwise IllegalArgumentException
	// or IllegalStateException is thrown before anything is copied.
	public void pcCopyFields(Object obj, int fields[]){
		KeyStoreMap keystoremap = (KeyStoreMap) obj;
		if (keystoremap.pcStateManager != pcStateManager)
			throw new IllegalArgumentException();
		if (pcStateManager == null)
			throw new IllegalStateException();
		for (int i = 0; i < fields.length; i++)
			pcCopyField(keystoremap, fields[i]);
	}

	public Object pcGetGenericContext(){
		if (pcStateManager == null)
			return null;
		else
			return pcStateManager.getGenericContext();
	}

	public Object pcFetchObjectId(){
		if (pcStateManager == null)
			return null;
		else
			return pcStateManager.fetchObjectId();
	}

	public boolean pcIsDeleted(){
		if (pcStateManager == null)
			return false;
		else
			return pcStateManager.isDeleted();
	}

	// The dirty check runs before isDirty so changes that bypassed the pcSet accessors can be
	// noticed.
	public boolean pcIsDirty(){
		if (pcStateManager == null)
		{
			return false;
		}
		else
		{
			StateManager sm = pcStateManager;
			RedefinitionHelper.dirtyCheck(sm);
			return sm.isDirty();
		}
	}

	public boolean pcIsNew(){
		if (pcStateManager == null)
			return false;
		else
			return pcStateManager.isNew();
	}

	public boolean pcIsPersistent(){
		if (pcStateManager == null)
			return false;
		else
			return pcStateManager.isPersistent();
	}

	public boolean pcIsTransactional(){
		if (pcStateManager == null)
			return false;
		else
			return pcStateManager.isTransactional();
	}

	public boolean pcSerializing(){
		if (pcStateManager == null)
			return false;
		else
			return pcStateManager.serializing();
	}

	public void pcDirty(String fieldName){
		if (pcStateManager == null)
		{
			return;
		}
		else
		{
			pcStateManager.dirty(fieldName);
			return;
		}
	}

	public StateManager pcGetStateManager(){
		return pcStateManager;
	}

	// Without a manager the object's own field is reported, boxed; for example jpaVersion 3 gives
	// Integer 3.
	public Object pcGetVersion(){
		if (pcStateManager == null)
			return new Integer(jpaVersion);
		else
			return pcStateManager.getVersion();
	}

	// When a manager is already attached it decides the replacement, so the stored value is
	// whatever replaceStateManager returns rather than sm itself.
	public synchronized void pcReplaceStateManager(
			StateManager sm) throws SecurityException{
		if (pcStateManager != null)
			pcStateManager = pcStateManager.replaceStateManager(sm);
		else
			pcStateManager = sm;
	}

	public void pcCopyKeyFieldsToObjectId(FieldSupplier fs, Object oid){
		throw new InternalException();
	}

	public void pcCopyKeyFieldsToObjectId(Object oid){
		throw new InternalException();
	}

	// Index pcInheritedFieldCount + 1 is jpaId; oid must be a LongId or the cast throws
	// ClassCastException.
	public void pcCopyKeyFieldsFromObjectId(FieldConsumer fc, Object oid){
		LongId _id = (LongId) oid;
		fc.storeLongField(pcInheritedFieldCount + 1, _id.getId());
	}

	public void pcCopyKeyFieldsFromObjectId(Object oid){
		LongId _id = (LongId) oid;
		jpaId = _id.getId();
	}

	public Object pcNewObjectIdInstance(Object oid){
		// oid must be a String holding the id in string form. Any other type fails the cast.
		return ((Object) (new LongId((  keyStoreMapClass!=null)?keyStoreMapClass:(keyStoreMapClass=class$("com.elronor.crossworks.provider.KeyStoreMap")), (String) oid)));
	}

	// Builds the id from the current jpaId, so for jpaId 42 it returns a LongId for this class
	// holding 42.
	public Object pcNewObjectIdInstance(){
		return ((Object) (new LongId((  keyStoreMapClass!=null)?keyStoreMapClass:(keyStoreMapClass=class$("com.elronor.crossworks.provider.KeyStoreMap")), jpaId)));
	}

	private static final HashMap pcGetentries(KeyStoreMap keystoremap){
		if (keystoremap.pcStateManager == null)
			return keystoremap.entries;
		keystoremap.pcStateManager.accessingField(pcInheritedFieldCount + 0);
		return keystoremap.entries;
	}

	// With a manager attached the field is not written here: old and new values go to
	// settingObjectField, which decides how to apply them.
	private static final void pcSetentries(KeyStoreMap keystoremap, HashMap val){
		if (keystoremap.pcStateManager == null)
		{
			keystoremap.entries = val;
			return;
		}
		else
		{
			keystoremap.pcStateManager.settingObjectField(((PersistenceCapable) (keystoremap)), pcInheritedFieldCount + 0, ((Object) (keystoremap.entries)), val, 0);
			return;
		}
	}

	private static final long pcGetjpaId(KeyStoreMap keystoremap){
		if (keystoremap.pcStateManager == null)
			return keystoremap.jpaId;
		keystoremap.pcStateManager.accessingField(pcInheritedFieldCount + 1);
		return keystoremap.jpaId;
	}

	private static final void pcSetjpaId(KeyStoreMap keystoremap, long val){
		if (keystoremap.pcStateManager == null)
		{
			keystoremap.jpaId = val;
			return;
		}
		else
		{
			keystoremap.pcStateManager.settingLongField(((PersistenceCapable) (keystoremap)), pcInheritedFieldCount + 1, keystoremap.jpaId, val, 0);
			return;
		}
	}

	private static final int pcGetjpaVersion(KeyStoreMap keystoremap){
		if (keystoremap.pcStateManager == null)
			return keystoremap.jpaVersion;
		keystoremap.pcStateManager.accessingField(pcInheritedFieldCount + 2);
		return keystoremap.jpaVersion;
	}

	// Without a manager the version write also sets pcVersionInit, which pcIsDetached uses.
	private static final void pcSetjpaVersion(KeyStoreMap keystoremap, int val){
		if (keystoremap.pcStateManager == null)
		{
			keystoremap.jpaVersion = val;
			keystoremap.pcVersionInit = true;
			return;
		}
		else
		{
			keystoremap.pcStateManager.settingIntField(((PersistenceCapable) (keystoremap)), pcInheritedFieldCount + 2, keystoremap.jpaVersion, val, 0);
			return;
		}
	}

	// Same pattern as the other getters, reporting index 3 before the read.
	private static final String pcGetname(KeyStoreMap keystoremap){
		if (keystoremap.pcStateManager == null)
			return keystoremap.name;
		keystoremap.pcStateManager.accessingField(pcInheritedFieldCount + 3);
		return keystoremap.name;
	}

	private static final void pcSetname(KeyStoreMap keystoremap, String val){
		if (keystoremap.pcStateManager == null)
		{
			keystoremap.name = val;
			return;
		}
		else
		{
			keystoremap.pcStateManager.settingStringField(((PersistenceCapable) (keystoremap)), pcInheritedFieldCount + 3, keystoremap.name, val, 0);
			return;
		}
	}

	// Attached objects get TRUE or FALSE from the manager; otherwise detached state other than
	// DESERIALIZED, a nonzero version or pcVersionInit each yield TRUE, and null means
	// undetermined. For example an object just built with new KeyStoreMap("x") yields null.
	public Boolean pcIsDetached(){
		if (pcStateManager != null)
		{
			if (pcStateManager.isDetached())
				return Boolean.TRUE;
			else
				return Boolean.FALSE;
		}
		else if(pcGetDetachedState() != null 
				&& pcGetDetachedState() != PersistenceCapable.DESERIALIZED)
			{
				return Boolean.TRUE;
			}
			else if (jpaVersion != 0)
				return Boolean.TRUE;
			else if (pcVersionInit)
				return Boolean.TRUE;
			else
				return null;
	}

	public Object pcGetDetachedState(){
		return pcDetachedState;
	}

	public void pcSetDetachedState(Object state){
		pcDetachedState = state;
	}

	// Like the other class caches it has no initializer, so the value set during registration
	// below stays.
	static Class keyStoreMapClass;
	static{
		// Registers field names, types, flags and a blank instance with PCRegistry at class load,
		// in the same order as the index mapping used throughout.
		PCRegistry.register((keyStoreMapClass != null) ? keyStoreMapClass : (keyStoreMapClass = class$ (
				"com.elronor.crossworks.provider.KeyStoreMap")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "KeyStoreMap", (PersistenceCapable) (new KeyStoreMap()));
	}
}
