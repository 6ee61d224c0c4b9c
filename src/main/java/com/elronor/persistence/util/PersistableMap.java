/*
 * Stores a string-keyed map whose values are Strings or persistence-capable objects, keeping an
 * in-memory HashMap for reads and a set of ProxiedKeyValue entities, one per key, as the persisted
 * form. Writes through put, putAll, remove and clear update both structures, while reads such as
 * get, size and the key and value views consult only the in-memory map. After deserialization,
 * postLoad rebuilds the in-memory map from the proxies, and preStore gives an unnamed map a name
 * derived from its data store identity. The persistent fields are reached through static pcGet and
 * pcSet helpers that notify the OpenJPA state manager when one is attached and touch the field
 * directly otherwise. The pcProvide, pcReplace and pcCopy methods, along with writeExternal and
 * readExternal, all rely on the same fixed field order.
 */
package com.elronor.persistence.util;

import com.elronor.lang.Copyable;
import com.elronor.lang.Refreshable;
import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.LegacyQuery;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * The persistence implementation of a Map. This implementation is very
 * simplistic and should only be used when an embedded map is required. Most
 * cases a OneToMany relationship should be used or when a single value is needed
 * a simple String field.
 * <ul>
 * <li>If no name is set, a name is generated from the data store identity
 * before the map is stored.</li>
 * <li>Keys are restricted to be Strings.</li>
 * <li>Values are either Strings or persistence objects.</li>
 * </ul>
 */
@javax.persistence.Entity
@javax.persistence.Table(name="PersistableMaps")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(
        value={"DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"}, 
        justification="these findbugs are in the OpenJPA code, not fixable from our code.")
public class PersistableMap extends AbstractPersistableObject
implements Map, Copyable, Refreshable, PersistenceCapable, Externalizable {

	// Used for debug tracing; the get and put messages are skipped when the key or value text
	// contains "password" in any letter case.
	private static final Logger logger = Logger.getLogger(PersistableMap.class);

	/** The internal unique OID. */
	@javax.persistence.Id
	@javax.persistence.Column(name="OID")
	@javax.persistence.GeneratedValue
	private long jpaId;

	/** The version field used for optimistic concurrency control. */
        @javax.persistence.Version
	@javax.persistence.Column(name="JdoVersion")
        private int jpaVersion;


	/** The name of the map. */
	@javax.persistence.Column(name="Name")
	private String name;
	
	/** Reference to all of the proxied values. */
	@javax.persistence.OneToMany(
                cascade=javax.persistence.CascadeType.PERSIST,
	        fetch=javax.persistence.FetchType.LAZY,
	        mappedBy="owner"
	)
	private Set<ProxiedKeyValue> proxyValues = new HashSet<ProxiedKeyValue>();

	/** True if contained values are to be deleted when they are removed. */
	@javax.persistence.Column(name="CascadeValueDeletions")
	private boolean deleteValues = false;
	
	/** Used to store the key-value pairs in the map. */
	private transient HashMap /* <String, Object> */ keyValues = new HashMap();

/* This next section of code was added by the bytecode enhancer */
static {
  // Managed field names in the index order used by every switch below: deleteValues 0, jpaId 1,
  // jpaVersion 2, name 3, proxyValues 4, each offset by pcInheritedFieldCount; the types array
  // passed next must follow the same order.
  String[] cfn = {"deleteValues", "jpaId", "jpaVersion", "name", "proxyValues"};
  pcFieldNames = cfn;
    // Registers the class, its field names, types and flags, and a template instance with
    // OpenJPA's PCRegistry; class references are loaded through loadClass on first use and cached
    // in the static fields.
    PCRegistry.register(
        (PersistableMap.persistableMapClass != null) ? PersistableMap.persistableMapClass : (PersistableMap.persistableMapClass = loadClass("com.elronor.persistence.util.PersistableMap")),
        cfn,
        pcFieldTypes = new Class[]{Boolean.TYPE, Long.TYPE, Integer.TYPE, (PersistableMap.stringClass != null) ? PersistableMap.stringClass : (PersistableMap.stringClass = loadClass("java.lang.String")), (PersistableMap.setClass != null) ? PersistableMap.setClass : (PersistableMap.setClass = loadClass("java.util.Set"))},
        pcFieldFlags = new byte[]{26, 26, 21, 26, 5},
        PersistableMap.pcPCSuperclass,
        "PersistableMap",
        new PersistableMap());
}
       
// Detached state returned by pcGetDetachedState and written by writeExternal when no state manager
// is attached; pcIsDetached treats a non-null value other than PersistenceCapable.DESERIALIZED as
// detached.
private transient Object pcDetachedState;
// Each static pcSet helper writes the field directly while unmanaged; when a state manager is
// attached it instead reports the old and new values under the field's absolute index so the
// change is tracked.
private static final void pcSetproxyValues(PersistableMap map, Set value) {
  if (map.pcStateManager == null) {
    map.proxyValues = value;
    return;
  }
  map.pcStateManager.settingObjectField(map, pcInheritedFieldCount + 4, map.proxyValues, value, 0);
}
       
// Each static pcGet helper returns the field directly while unmanaged; otherwise it first calls
// accessingField, giving the state manager the chance to load a lazily fetched field such as
// proxyValues before it is read.
private static final Set pcGetproxyValues(PersistableMap map) {
  if (map.pcStateManager == null)
    return map.proxyValues;
  map.pcStateManager.accessingField(pcInheritedFieldCount + 4);
  return map.proxyValues;
}
       
private static final void pcSetname(PersistableMap map, String value) {
  if (map.pcStateManager == null) {
    map.name = value;
    return;
  }
  map.pcStateManager.settingStringField(map, pcInheritedFieldCount + 3, map.name, value, 0);
}
       
private static final String pcGetname(PersistableMap map) {
  if (map.pcStateManager == null)
    return map.name;
  map.pcStateManager.accessingField(pcInheritedFieldCount + 3);
  return map.name;
}
       
// Unlike the other setters, the unmanaged path also sets pcVersionInit, which pcIsDetached then
// treats as meaning detached.
private static final void pcSetjpaVersion(PersistableMap map, int value) {
  if (map.pcStateManager == null) {
    map.jpaVersion = value;
    map.pcVersionInit = true;
    return;
  }
  map.pcStateManager.settingIntField(map, pcInheritedFieldCount + 2, map.jpaVersion, value, 0);
}
       
private static final int pcGetjpaVersion(PersistableMap map) {
  if (map.pcStateManager == null)
    return map.jpaVersion;
  map.pcStateManager.accessingField(pcInheritedFieldCount + 2);
  return map.jpaVersion;
}
       
private static final void pcSetjpaId(PersistableMap map, long value) {
  if (map.pcStateManager == null) {
    map.jpaId = value;
    return;
  }
  map.pcStateManager.settingLongField(map, pcInheritedFieldCount + 1, map.jpaId, value, 0);
}
       
private static final long pcGetjpaId(PersistableMap map) {
  if (map.pcStateManager == null)
    return map.jpaId;
  map.pcStateManager.accessingField(pcInheritedFieldCount + 1);
  return map.jpaId;
}
       
private static final void pcSetdeleteValues(PersistableMap map, boolean value) {
  if (map.pcStateManager == null) {
    map.deleteValues = value;
    return;
  }
  map.pcStateManager.settingBooleanField(map, pcInheritedFieldCount + 0, map.deleteValues, value, 0);
}
       
private static final boolean pcGetdeleteValues(PersistableMap map) {
  if (map.pcStateManager == null)
    return map.deleteValues;
  map.pcStateManager.accessingField(pcInheritedFieldCount + 0);
  return map.deleteValues;
}
       
// Copies the identity from an OpenJPA LongId into jpaId; any other id type fails with
// ClassCastException.
public void pcCopyKeyFieldsFromObjectId(Object objectId) {
  this.jpaId = ((LongId)objectId).getId();
  return; }
       
public void pcCopyKeyFieldsToObjectId(Object objectId) { throw new InternalException(); }
       
// Hands the id to a FieldConsumer under jpaId's absolute index instead of setting the field.
public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer, Object objectId)
{
  LongId id = (LongId)objectId;
  consumer.storeLongField(pcInheritedFieldCount + 1, id.getId());
}
       
public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object objectId) { throw new InternalException(); }
       
// Builds a LongId from this class and the current jpaId.
public Object pcNewObjectIdInstance() {
  return new LongId((persistableMapClass != null) ? persistableMapClass : (persistableMapClass = loadClass("com.elronor.persistence.util.PersistableMap")), this.jpaId);
}
       
// Builds a LongId from a string form of the id; key must be a String or the cast fails.
public Object pcNewObjectIdInstance(Object key) {
  return new LongId((persistableMapClass != null) ? persistableMapClass : (persistableMapClass = loadClass("com.elronor.persistence.util.PersistableMap")), (String)key);
}
// Synchronized so concurrent replacements see a consistent field; an already attached manager
// decides its successor through replaceStateManager, and only an instance without one takes the
// argument directly.
public synchronized void pcReplaceStateManager(StateManager stateManager) throws SecurityException { if (this.pcStateManager != null) {
    this.pcStateManager = this.pcStateManager.replaceStateManager(stateManager);
    return;
  }
  this.pcStateManager = stateManager; }
       
public StateManager pcGetStateManager() { return this.pcStateManager; }
       
// The state queries from here through pcGetGenericContext return false, or null for the context,
// whenever no state manager is attached.
public boolean pcIsPersistent()
{
  if (this.pcStateManager == null) {
    return false;
  }
  return this.pcStateManager.isPersistent(); }
       
public boolean pcSerializing() {
  if (this.pcStateManager == null) {
    return false;
  }
  return this.pcStateManager.serializing(); }
       
public boolean pcIsNew() {
  if (this.pcStateManager == null) {
    return false;
  }
  return this.pcStateManager.isNew(); }
       
public boolean pcIsDeleted() {
  if (this.pcStateManager == null) {
    return false;
  }
  return this.pcStateManager.isDeleted(); }
       
public boolean pcIsTransactional() {
  if (this.pcStateManager == null) {
    return false;
  }
  return this.pcStateManager.isTransactional(); }
       
public boolean pcIsDirty() {
  if (this.pcStateManager == null) {
    return false;
  }
  StateManager stateManager = this.pcStateManager;
  RedefinitionHelper.dirtyCheck(stateManager);
  return stateManager.isDirty(); }
       
public Object pcGetGenericContext() {
  if (this.pcStateManager == null) {
    return null;
  }
  return this.pcStateManager.getGenericContext(); }
       
public void pcReplaceFields(int[] fieldIndices) {
  for (int i = 0; i < fieldIndices.length; i++) {
    pcReplaceField(fieldIndices[i]);
  }
}
       
// Without a state manager the version is boxed from jpaVersion; otherwise the manager's own
// version object is returned.
public Object pcGetVersion()
{
  if (this.pcStateManager == null) {
    return new Integer(this.jpaVersion);
  }
  return this.pcStateManager.getVersion();
}
       
public void pcProvideFields(int[] fieldIndices) {
  for (int i = 0; i < fieldIndices.length; i++) {
    pcProvideField(fieldIndices[i]);
  }
}
       
// Pushes one field's current value to the state manager; fieldIndex is absolute, so subtracting
// pcInheritedFieldCount gives the local case, and an index outside 0 to 4 throws
// IllegalArgumentException. Requires an attached state manager.
public void pcProvideField(int fieldIndex) {
  int i = fieldIndex - pcInheritedFieldCount;
  switch (i)
  {
  case 0:
    this.pcStateManager.providedBooleanField(this, fieldIndex, this.deleteValues);
    return;
  case 1:
    this.pcStateManager.providedLongField(this, fieldIndex, this.jpaId);
    return;
  case 2:
    this.pcStateManager.providedIntField(this, fieldIndex, this.jpaVersion);
    return;
  case 3:
    this.pcStateManager.providedStringField(this, fieldIndex, this.name);
    return;
  case 4:
    this.pcStateManager.providedObjectField(this, fieldIndex, this.proxyValues);
    return;
  }
  throw new IllegalArgumentException(); }
       
public Object pcFetchObjectId() {
  if (this.pcStateManager == null) {
    return null;
  }
  return this.pcStateManager.fetchObjectId(); }
       
// Copies only between instances sharing the same non-null state manager: a different manager
// throws IllegalArgumentException and a shared null throws IllegalStateException.
public void pcCopyFields(Object source, int[] fieldIndices) {
  PersistableMap other = (PersistableMap)source;
  if (other.pcStateManager != this.pcStateManager) {
    throw new IllegalArgumentException();
  }
  if (this.pcStateManager == null) {
    throw new IllegalStateException();
  }
  int i = 0;
  for (; i < fieldIndices.length; i++)
    pcCopyField(other, fieldIndices[i]);
}
       
// Turns ClassNotFoundException into NoClassDefFoundError so the static initializer and id builders
// need no checked-exception handling.
static Class loadClass(String className)
{
  try {
    return Class.forName(className);
  } catch (ClassNotFoundException e) {
    throw new NoClassDefFoundError(e.getMessage());
  }
}
       
// Creates a fresh instance for the state manager, optionally resetting every managed field, then
// attaches the manager and takes jpaId from the given LongId.
public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clearFields) { PersistableMap instance = new PersistableMap();
  if (clearFields)
    instance.pcClearFields();
  instance.pcStateManager = stateManager;
  instance.pcCopyKeyFieldsFromObjectId(objectId);
  return instance; 
}
       
// Must match the five entries in pcFieldNames and the five switch cases.
protected static int pcGetManagedFieldCount() { return 5; }
       
public Object pcGetDetachedState() { return this.pcDetachedState; }
       
// Resets managed fields to Java defaults; proxyValues becomes null rather than an empty set, so
// getProxyValues returns null until the state manager replaces the field.
protected void pcClearFields() {
  this.deleteValues = false;
  this.jpaId = 0L;
  this.jpaVersion = 0;
  this.name = null;
  this.proxyValues = null; }
       
public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clearFields) { PersistableMap instance = new PersistableMap();
  if (clearFields)
    instance.pcClearFields();
  instance.pcStateManager = stateManager;
  return instance; 
}
       
// Same index mapping as pcProvideField; copies the raw field with no state-manager notification.
protected void pcCopyField(PersistableMap source, int fieldIndex) {
  int i = fieldIndex - pcInheritedFieldCount;
  switch (i)
  {
  case 0:
    this.deleteValues = source.deleteValues;
    return;
  case 1:
    this.jpaId = source.jpaId;
    return;
  case 2:
    this.jpaVersion = source.jpaVersion;
    return;
  case 3:
    this.name = source.name;
    return;
  case 4:
    this.proxyValues = source.proxyValues;
    return;
  }
  throw new IllegalArgumentException(); }
       
// Three-valued answer: with a state manager it reports isDetached; without one it returns TRUE
// when a detached state other than DESERIALIZED exists, jpaVersion is non-zero or pcVersionInit is
// set, and null otherwise. For example, a new PersistableMap() with no manager returns null.
public Boolean pcIsDetached() {
  if (this.pcStateManager != null) {
    if (this.pcStateManager.isDetached()) {
      return Boolean.TRUE;
    }
    return Boolean.FALSE;
  }

  if ((pcGetDetachedState() != null) && (pcGetDetachedState() != PersistenceCapable.DESERIALIZED))
  {
    return Boolean.TRUE;
  }

  if (this.jpaVersion != 0) {
    return Boolean.TRUE;
  }

  if (this.pcVersionInit) {
    return Boolean.TRUE;
  }
  return null; }
       
// Pulls each field's new value from the state manager; replacing jpaVersion also sets
// pcVersionInit, matching pcSetjpaVersion.
public void pcReplaceField(int fieldIndex)
{
  int i = fieldIndex - pcInheritedFieldCount;
  switch (i)
  {
  case 0:
    this.deleteValues = this.pcStateManager.replaceBooleanField(this, fieldIndex);
    return;
  case 1:
    this.jpaId = this.pcStateManager.replaceLongField(this, fieldIndex);
    return;
  case 2:
    this.jpaVersion = this.pcStateManager.replaceIntField(this, fieldIndex);
    this.pcVersionInit = true;
    return;
  case 3:
    this.name = this.pcStateManager.replaceStringField(this, fieldIndex);
    return;
  case 4:
    this.proxyValues = ((Set)this.pcStateManager.replaceObjectField(this, fieldIndex));
    return;
  }
  throw new IllegalArgumentException(); 
}

public void pcSetDetachedState(Object detachedState) {
	pcDetachedState = detachedState;
}
    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    // Marks the named field dirty; ignored while unmanaged.
    public void pcDirty(String fieldName) {
        if (pcStateManager == null)
            return;

        pcStateManager.dirty(fieldName);
    }

    // Class objects cached on first use by the static initializer and the id builders.
    static Class /* <String> */ stringClass;
    static Class /* <Set> */ setClass;
    static Class /* <PersistableMap> */ persistableMapClass;
    private static  /* <String> */ Class[] pcFieldTypes;
    private static byte[] pcFieldFlags;
    // Offset from the local field indexes 0 to 4 to the absolute indexes the state manager uses.
    private static int pcInheritedFieldCount;
    private static Class pcPCSuperclass;
    private static String[] pcFieldNames;
    // Set whenever jpaVersion is assigned while unmanaged or replaced by the state manager; read
    // by pcIsDetached.
    protected transient boolean pcVersionInit;
    protected transient StateManager pcStateManager;
/* End added by the bytecode enhancer */


	/**
	 * Finds a PersistableMap by the name. This method will use the current
	 * entity manager obtained using
	 * {@link PersistenceUtil#currentEntityManager()}.
	 * 
	 * @param name
	 *            The unique name of the map to find.
	 * @return Returns the PersistableMap with a name that matches the
	 *         parameter.
	 * 
	 * @see EntityManager
	 * @see PersistenceUtil#currentEntityManager()
	 */
	public static PersistableMap getPersistableMap(String name) {
		// Runs a legacy query for name equal to the argument in the current entity manager and
		// returns the single match cast to PersistableMap.
		EntityManager entityManager = PersistenceUtil.currentEntityManager();
		LegacyQuery q = PersistenceUtil.createLegacyQuery(entityManager,
		        PersistableMap.class);
		q.appendEQ("name", name);
		return (PersistableMap) q.findOnly();
	}

	// The name stays null, so preStore generates one before the map is stored.
	public PersistableMap() {
		this(null);
	}

	public PersistableMap(String name) {
		this.name = name;
	}

	public PersistableMap(boolean deleteOnRemove) {
		this.deleteValues = deleteOnRemove;
	}

	public PersistableMap(String name, boolean deleteOnRemove) {
		this.name = name;
		this.deleteValues = deleteOnRemove;
	}

        public long getJpaId() {
                return pcGetjpaId(this);
	}

        public int getJpaVersion() {
                return pcGetjpaVersion(this);
	}

	/**
	 * @see com.elronor.lang.Copyable#copy()
	 */
	public Object copy() {
		// copy always starts from an unnamed map, so the copy receives a generated name when
		// stored.
		Object theCopy = new PersistableMap();
		copyInto(theCopy);
		return theCopy;
	}

	/**
	 * @see com.elronor.lang.Copyable#copyInto(java.lang.Object)
	 */
	public void copyInto(Object destination) {
		// A null destination is ignored; a destination that is not a PersistableMap fails with
		// ClassCastException.
		if (destination == null) {
			return;
		}

		// Copy this into the destination object.
		PersistableMap theCopy = (PersistableMap) destination;

		// Only deleteValues and the entries are copied; the destination keeps its own name, id and
		// version.
		pcSetdeleteValues(theCopy, pcGetdeleteValues(this));

		Iterator iter = this.keySet().iterator();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			Object value = get(key);

			// Copyable values are copied deeply and others shared; each entry goes through put, so
			// the destination gets its own ProxiedKeyValue for every key.
			if (value instanceof Copyable) {
				theCopy.put(key, ((Copyable) value).copy());
			} else {
				theCopy.put(key, value);
			}
		}
	}

	/**
	 * Refreshes this object from the persistence store if an entity manager
	 * is available for it; otherwise the call is ignored.
	 * 
	 * @see com.elronor.lang.Refreshable#refresh()
	 */
	public void refresh() {
		EntityManager manager = PersistenceUtil.getEntityManager(this);
		if (manager != null) {
			manager.refresh(this);
		}
	}

	/**
	 * @see com.elronor.lang.Refreshable#refreshDeep()
	 */
	public void refreshDeep() {
		refresh();

		// Now that the outer object is up do date deep refresh all of the
		// embedded objects.
		Iterator iter = this.values().iterator();
		// After refreshing itself, walks the in-memory values and deep-refreshes each Refreshable
		// one; String values are skipped.
		while (iter.hasNext()) {
			Object obj = iter.next();

			if (obj instanceof Refreshable) {
				Refreshable r = (Refreshable) obj;
				r.refreshDeep();
			}
		}
	}

	/**
	 * Returns true if contained values are to be deleted when they are
	 * removed.
	 * 
	 * @return True if contained values are to be deleted when they are
	 *         removed.
	 * @see #setDeleteOnRemove(boolean)
	 */
	public boolean isDeleteOnRemove() {
                return pcGetdeleteValues(this);
	}

	/**
	 * Sets whether contained values are to be deleted when they are removed.
	 * 
	 * @param deleteValues
	 *            True if contained values are to be deleted when they are
	 *            removed.
	 * 
	 * @see #isDeleteOnRemove()
	 */
	public void setDeleteOnRemove(boolean deleteValues) {
		pcSetdeleteValues(this, deleteValues);
	}

	/**
	 * @see java.util.Map#size()
	 */
	public int size() {
		// size, isEmpty, containsKey and containsValue read only the in-memory keyValues map, so
		// on a deserialized instance they reflect the proxies once postLoad has run.
		return keyValues.size();
	}

	/**
	 * @see java.util.Map#isEmpty()
	 */
	public boolean isEmpty() {
		return keyValues.isEmpty();
	}

	/**
	 * @see java.util.Map#containsKey(java.lang.Object)
	 */
	public boolean containsKey(Object key) {
		return keyValues.containsKey(key);
	}

	/**
	 * @see java.util.Map#containsValue(java.lang.Object)
	 */
	public boolean containsValue(Object value) {
		return keyValues.containsValue(value);
	}

	/**
	 * @see java.util.Map#get(java.lang.Object)
	 */
	public Object get(Object key) {
		// Reads only the in-memory map; since put rejects null values, a null result means the key
		// is absent.
		Object value = keyValues.get(key);

		// Debug output is suppressed when either the key or the value text contains "password" in
		// any case, for example the key "dbPassword".
		if (logger.isDebugEnabled() && !StringUtils.containsIgnoreCase(String.valueOf(key), "password")
		        && !StringUtils.containsIgnoreCase(String.valueOf(value), "password")) {
			String valueType = null;
			if (value != null) {
				valueType = value.getClass().getName();
				logger.debug("Getting: key=" + key + ", valueType="
				        + valueType + ", value=" + value);
			} else {
				logger.debug("Getting: key=" + key + ", valueType=null, value=null");
			}
		}

		return value;
	}

	/**
	 * @see java.util.Map#put(java.lang.Object, java.lang.Object)
	 */
	@SuppressWarnings("unchecked")
        public Object put(Object key, Object value) {
		if (logger.isDebugEnabled() && (!StringUtils.containsIgnoreCase(String.valueOf(value), "password"))
		        && !StringUtils.containsIgnoreCase(String.valueOf(key), "password")) {
			logger.debug("Entered: key=" + key + ", value=" + value);
		}

		// Special case the key because it must be a string.
		if (!(key instanceof String)) {
			throw new IllegalArgumentException(
			        "Key argument must be of type java.lang.String but is "
			                + "of type " + key.getClass().getName());
		}

		// Special case the value.
		if (!(value instanceof PersistenceCapable)
		        && !(value instanceof String)) {

			// Only Strings and PersistenceCapable objects pass; null fails here too, and the
			// message then reports the type as null.
			String valueType = null;
			if (value != null) {
				valueType = value.getClass().getName();
			}

			throw new IllegalArgumentException(
			        "Value argument must be a persistable object or a "
			                + "java.lang.String but is of type " + valueType);
		}

		// Proxy the key and value.
		ProxiedKeyValue proxy = this.findProxy(key);
		// An existing proxy for the key is updated in place, so each key keeps a single
		// ProxiedKeyValue; otherwise a new one owned by this map is added to proxyValues, where
		// cascade PERSIST stores it along with the map.
		if (proxy != null) {
			// Set the new value.
			proxy.setValue(value);
		} else {
			proxy = new ProxiedKeyValue(this, (String) key);
			proxy.setValue(value);

			this.getProxyValues().add(proxy);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Exit");
		}

		// The in-memory map is updated last and its previous value returned, so put("a","x") then
		// put("a","y") returns "x" and leaves one proxy holding "y".
		return keyValues.put(key, value);
	}

	/**
	 * @see java.util.Map#putAll(java.util.Map)
	 */
	public void putAll(Map source) {
		if (logger.isDebugEnabled()) {
			logger.debug("Entered");
		}
		// A null source is treated as empty.
		if (source == null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Exit");
			}
			return;
		}

		Iterator iter = source.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			// Each entry goes through put, so one invalid key or value throws partway through and
			// leaves the earlier entries already added.
			put(entry.getKey(), entry.getValue());
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Exit");
		}
	}

	/**
	 * Removes a single value from the map that matches the supplied key. The
	 * proxied key-value pair entity for the key is removed as well.
	 * 
	 * @see java.util.Map#remove(java.lang.Object)
	 */
	public Object remove(Object key) {
		if (logger.isDebugEnabled()) {
			logger.debug("Entered");
		}
		// The proxy leaves the set before proxy.remove() runs; a key without a proxy is still
		// removed from the in-memory map, returning its value or null.
		ProxiedKeyValue proxy = this.findProxy(key);
		if (proxy != null) {
			this.getProxyValues().remove(proxy);
			proxy.remove();
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Exit");
		}

		return keyValues.remove(key);
	}

	/**
	 * @see java.util.Map#clear()
	 */
	public void clear() {
		if (logger.isDebugEnabled()) {
			logger.debug("Entered");
		}

		Collection proxyValues = this.getProxyValues();
		// The set is cleared only after the loop, because removing from it while its iterator runs
		// would throw ConcurrentModificationException.
		Iterator iter = proxyValues.iterator();
		while (iter.hasNext()) {
			ProxiedKeyValue proxy = (ProxiedKeyValue) iter.next();
			proxy.remove();
		}

		this.getProxyValues().clear();
		keyValues.clear();

		if (logger.isDebugEnabled()) {
			logger.debug("Exit");
		}
	}

	/**
	 * @see java.util.Map#keySet()
	 */
	public Set keySet() {
		// keySet, values and entrySet are live views of the in-memory map only; changes made
		// through them do not reach proxyValues, so persistent edits must go through put, remove
		// or clear.
		return keyValues.keySet();
	}

	/**
	 * @see java.util.Map#values()
	 */
	public Collection values() {
		return keyValues.values();
	}

	/**
	 * @see java.util.Map#entrySet()
	 */
	public Set entrySet() {
		return keyValues.entrySet();
	}

	/**
	 * Searches for a proxy object.
	 * 
	 * @param key
	 *            The key to search for.
	 * @return The found key-value proxied pair or null if no pair with the
	 *         supplied key was found.
	 */
	private ProxiedKeyValue findProxy(Object key) {
		if (logger.isDebugEnabled()) {
			logger.debug("Entered");
		}
		// Search for the matching key in the set.
		Iterator iter = this.getProxyValues().iterator();
		// keyValue is reset to null after each miss, so the loop ends with null when no proxy's
		// key equals the argument; the scan is linear in the number of entries.
		ProxiedKeyValue keyValue = null;
		while (iter.hasNext()) {
			keyValue = (ProxiedKeyValue) iter.next();

			if (keyValue.getKey().equals(key)) {
				// Found a match stop searching.
				return keyValue;
			}

			keyValue = null;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Exit");
		}
		// Key not found.
		return keyValue;
	}

	/**
	 * Returns the proxy values variable.
	 * 
	 * @return Returns the collection holding all of the proxied key-value
	 *         pairs.
	 */
	private Collection getProxyValues() {
                // Goes through pcGetproxyValues so a lazily fetched set is loaded before use.
                return pcGetproxyValues(this);
	}

	// Rebuilds keyValues from scratch with one entry per ProxiedKeyValue; readExternal calls it
	// after deserialization because keyValues is not persisted.
	public void postLoad() {
		// Load up the key values map.
		keyValues.clear();
		// Load up all of the values.
		Iterator iter = this.getProxyValues().iterator();
		while (iter.hasNext()) {
			ProxiedKeyValue proxy = (ProxiedKeyValue) iter.next();
			keyValues.put(proxy.getKey(), proxy.getValue());
		}
	}

	public void preStore() {
		if (logger.isDebugEnabled()) {
			logger.debug("Entered");
		}
		// Only a map without a name gets one; an explicitly set name is kept.
		if (pcGetname(this) == null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Generating name.");
			}
			DataStoreIdentity addId = DataStoreIdentity
			        .getDataStoreIdentity(this);
			// The pattern adds the literal prefix PM- and pads the id to eighteen digits, so an
			// object id of 42 becomes PM-000000000000000042.
			DecimalFormat fmt = new DecimalFormat("PM-000000000000000000");
			pcSetname(this, fmt.format(addId.getObjectId().longValue()));
			if (logger.isDebugEnabled()) {
				logger.debug("Generated name = " + pcGetname(this));
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Exit");
		}
	}

	// Deletes every proxy in proxyValues through the map's entity manager.
	public void preRemove() {
		// Remove all of the proxy objects that are now orphaned.
		PersistenceUtil.removeAll(getEntityManager(), getProxyValues());
	}

        @SuppressWarnings("unchecked")
	public String toString() {
		// Entries are listed in sorted key order, which works because put only accepts String
		// keys; a map named n holding "a" to "x" prints MAP name=n values: (key=a,
		// valueType=java.lang.String, value=x)).
		StringBuilder sb = new StringBuilder();

		sb.append("MAP name=").append(pcGetname(this)).append(" values: ");

		List mapKeys = new ArrayList(this.keySet());
		Collections.sort(mapKeys);
		
		Iterator iter = mapKeys.iterator();
		while (iter.hasNext()) {
			Object obj = iter.next();
			Object value = keyValues.get(obj);

			if (value == null) {
				sb.append("(").append("key=").append(obj).append(
				        ", value=null)");
			} else {
				String valueType = null;
				if (obj != null) {
					valueType = value.getClass().getName();
				}

				sb.append("(").append("key=").append(obj).append(
				        ", valueType=").append(valueType).append(", value=")
				        .append(value).append(")");
			}
		}
		sb.append(")");

		return sb.toString();
	}

	/**
	 * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
	 */
	public void readExternal(java.io.ObjectInput in) throws java.io.IOException,
	        ClassNotFoundException {
		// Reads in exactly the order writeExternal writes: detached state, state manager, then
		// deleteValues, jpaId, jpaVersion, name and proxyValues; a change on one side needs the
		// same change on the other.
		pcReadUnmanaged(in);
		pcSetDetachedState(in.readObject());
		pcReplaceStateManager((StateManager) in.readObject());
		this.deleteValues = in.readBoolean();
		this.jpaId = in.readLong();
		this.jpaVersion = in.readInt();
		this.name = (String) in.readObject();
		this.proxyValues = (Set) in.readObject();
		if (pcStateManager != null) {
			// Lets the attached state manager handle the deserialized proxyValues field, local
			// index 4.
			pcStateManager.proxyDetachedDeserialized(4);
		}
		// keyValues is transient, so rebuild it from the deserialized proxies.
		if (this.proxyValues != null) {
			postLoad();
		}
	}

	// Hook for state outside the managed fields, read before them; empty here.
	protected void pcReadUnmanaged(ObjectInput in) throws IOException,
	        ClassNotFoundException {
	}

	/**
	 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
	 */
	public void writeExternal(java.io.ObjectOutput out) throws java.io.IOException {
		// With a state manager, a true result from writeDetached means the manager wrote the
		// object and nothing more is written; without one, the detached state and a null state
		// manager are written ahead of the fields.
		pcWriteUnmanaged(out);
		if (pcStateManager != null) {
			if (pcStateManager.writeDetached(out)) {
				return;
			}
		} else {
			out.writeObject(pcGetDetachedState());
			out.writeObject(null);
		}
		out.writeBoolean(this.deleteValues);
		out.writeLong(this.jpaId);
		out.writeInt(this.jpaVersion);
		out.writeObject(this.name);
		out.writeObject(this.proxyValues);
	}

	// Counterpart of pcReadUnmanaged; writes nothing.
	protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
	}
}
