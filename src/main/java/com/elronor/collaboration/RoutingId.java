package com.elronor.collaboration;

import com.dalrolia.util.StringUtil;
import com.elronor.lang.Copyable;
import com.elronor.lang.Refreshable;
import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.persistence.util.PersistenceUtil;
import com.fortify.annotations.FortifyNotPrivate;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.TypedQuery;
import javax.persistence.Version;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * Persistent routing ID: a type and id pair, optionally owned by a Party. Lookups by id ignore
 * case through idLowercased, while equality compares id and type exactly.
 */
@Entity
@Table(name="RoutingIds")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value={"DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"}, justification="these findbugs are in the OpenJPA code, not fixable from our code.")
public class RoutingId extends AbstractPersistableObject implements Copyable, Refreshable, PersistenceCapable, Externalizable {
    /**
     * The ID identifier.
     */
    @FortifyNotPrivate
    public static final String idIdentifier = "id";

    /**
     * The type of id.
     */
    @FortifyNotPrivate
    public static final String typeIdentifier = "type";

    /**
     * The id stored in persistence
     */
    @Id
    @GeneratedValue
    @Column(name="OID")
    private long jpaId;

    // Stays 0 until the first persist. pcIsDetached treats a nonzero value as proof of an earlier
    // persist.
    @Version
    @Column(name="JdoVersion")
    private int jpaVersion;

    @Column(name="Type")
    private String type = "";

    @Column(name="RoutingId")
    private String id;

    /**
     * lowercased copy of the id to ensure case independent queries.
     */
    @Column(name="RoutingIdLowercased")
    private String idLowercased;

    // Persisting a new RoutingId also persists a new owning Party. The party loads lazily, so it
    // is read through pcGetowningParty.
    @ManyToOne(cascade={CascadeType.PERSIST}, fetch = FetchType.LAZY)
    @JoinColumn(name="PartyOID")
    private Party owningParty;

    // This class is Externalizable, so stream compatibility also depends on the field order in
    // readExternal and writeExternal.
    private static final long serialVersionUID = 2116350626157589970L;

	/**
	 * Retrieves the first routing ID in the current persistence manager
	 * that matches the provided id and type.
	 * 
	 * @param id the id to match in the query
	 * @param type the type to match in the query
	 * @return the first match, or null if there is none
	 */
	@SuppressWarnings("unchecked")
    public static RoutingId getRoutingId(String id, String type) {
	    EntityManager entityManager = PersistenceUtil.currentEntityManager();
        TypedQuery<RoutingId> query = entityManager.createNamedQuery("RoutingId.findRoutingIdByIdType", RoutingId.class);
        // Lookups compare against the lowercased id, so matching ignores case. This relies on
        // idLowercased being kept alongside id by the constructor and setId.
        query.setParameter("id", id == null ? null : id.toLowerCase());
        // A null type is queried as "", the same value the constructor stores for a null type.
        if(type == null) type = "";
        query.setParameter("type", type);
        List<RoutingId> routingIds = query.getResultList();
        // Only the first row is returned. Any further matches are ignored, and which one comes
        // first depends on the named query.
        if(routingIds != null && routingIds.size() > 0) {
            return routingIds.get(0);
        }
        return null;
	}
	
	/**
	 * Retrieves the first routing ID with an owning party in the current
	 * persistence manager that matches the provided id.
	 * 
	 * @param id the id to match in the query
	 * @return the first match, or null if there is none
	 */
	@SuppressWarnings("unchecked")
    public static RoutingId getRoutingId(String id) {
	    return getRoutingId(id, PersistenceUtil.currentEntityManager());
	}
	
	public static RoutingId getRoutingId(String id, EntityManager currentEntityManager) {
	    // This overload takes the entity manager from the caller instead of the current one. It
	    // uses the owning-party query described above.
	    TypedQuery<RoutingId> query = currentEntityManager.createNamedQuery("RoutingId.findRoutingIdByIdOwningPartyNotNull", RoutingId.class);
        query.setParameter("id", id == null ? null : id.toLowerCase());
        List<RoutingId> routingIds = query.getResultList();
        if(routingIds != null && routingIds.size() > 0) {
            return routingIds.get(0);
        }
        return null;
	}
	
	/**
	 * return a list of RoutingIds that match the provided ID.
	 *
	 * @param value the value to match in the query
	 * @return the matches list
	 */
	@SuppressWarnings("unchecked")
	public static Collection<RoutingId> getRoutingIds(String value) {
		EntityManager entityManager = PersistenceUtil.currentEntityManager();
        TypedQuery<RoutingId> query = entityManager.createNamedQuery("RoutingId.findRoutingIdById", RoutingId.class);
        query.setParameter("id", value == null ? null : value.toLowerCase());
        return query.getResultList();
	}
	
    /**
     * get a list of all RoutingIds.
     *
     * @return the matches list
     */
    @SuppressWarnings("unchecked")
    public static Collection<RoutingId> getAllRoutingIds() {
        EntityManager entityManager = PersistenceUtil.currentEntityManager();
        TypedQuery<RoutingId> query = entityManager.createNamedQuery("RoutingId.findAllRoutingIds", RoutingId.class);
        return query.getResultList();
    }
	
	/**
	 * Constructor.
	 */
	public RoutingId() {
		super();
	}

	/**
	 * Constructor.
	 * 
	 * @param type the type of id
	 * @param id the id
	 */
	public RoutingId(String type, String id) {
		super();
		// The type is never null after this constructor. setType, in contrast, stores null as
		// given.
		this.type = StringUtil.emptyIfNull(type);
		this.id = id;
        // For a null id, idLowercased stays null, and the case-insensitive queries cannot match
        // this row.
        if (id != null) {
            this.idLowercased = id.toLowerCase();
        }
	}

	public long getJpaId() {
		return pcGetjpaId(this);
	}

	public int getJpaVersion() {
		return pcGetjpaVersion(this);
	}
		
    /**
     * Returns a copy of this object.
     *
     * @return
     *     the requested copy
     */
	@Override
    public Object copy()
    {
        Object theCopy = new RoutingId(pcGettype(this), pcGetid(this));
        // Only type, id and idLowercased are carried over. The copy has no jpaId, no version and
        // no owning party.
        copyInto(theCopy);
        return theCopy;
    }
    
    /**
     * The copyInto() operation copies the values of the fields in this instance into "destination".
     *
     * @param   destination
     *     an instance of the object to be copied into
     */
	@Override
    @SuppressWarnings("unchecked")
    public void copyInto(final Object destination)
    {
        if (destination == null)
            return;

        // A destination that is not a RoutingId fails here with ClassCastException.
        final RoutingId theCopy = (RoutingId)destination;

        pcSettype(theCopy, pcGettype(this));
        pcSetid(theCopy, pcGetid(this));
        pcSetidLowercased(theCopy, pcGetidLowercased(this));

    }
    
	/**
	 * return true if and only if a RoutingId with an owning party exists with the same id.
	 * 
	 * @return true if dup id.
	 */
	public boolean isDuplicateID() {
		// The id is matched ignoring case, and only against routing IDs that have an owning party.
		return getRoutingId(pcGetid(this)) != null;
	}
	/**
	 * check if an id exists.
	 * 
	 * @param id The id to look for.
	 * @return True if the id exists.
	 */
	public static boolean exists(final String id) {
		return getRoutingId(id) != null;
	}
	/**
     * Purges (re-retrieves from the persistence store) this object
     * and all of its child objects, synchronizing the state of
     * each deeply respectively with the persistence store.
     *
     * @warning
     *     any changes made to this instance or any of its child
     *     objects prior to this operation will be reverted, thereby
     *     performing a rollback of those changes
     */
    @Override
    public void refreshDeep() { refresh(); }

	/**
	 * Retrieves the type of id.
	 * 
	 * @return the type
	 */
	public String getType() {
        // TODO - do we want to remove a trailing number from the type here? I.e. "DUNS(1)" becomes "DUNS".
        return pcGettype(this);
    }

	/**
	 * Sets the type of id.
	 * 
	 * @param type the type
	 */
	public void setType(String type) {
		pcSettype(this, type);
	}

	/**
	 * Gets the actual id.
	 * 
	 * @return the id
	 */
	public String getId() {
		return pcGetid(this);
	}

	/**
	 * Provides the id properly encoded for the UI.
	 *
	 * @return the URL-encoded id, or null if there is no id
	 */
	public String getIdForUI() {
		try {
			// For example, "a b/c" becomes "a+b%2Fc".
			return pcGetid(this) != null ? URLEncoder.encode(pcGetid(this), "UTF-8") : null;
		} catch (UnsupportedEncodingException uee) {
			// If UTF-8 is refused, the raw id is returned unencoded.
			return pcGetid(this);
		}
	}
	
	/**
	 * Sets the actual id.
	 * 
	 * @param id the id
	 */
	public void setId(String id) {
		// The lowercased copy is updated together with the id so that the case-insensitive queries
		// find the new value.
		pcSetid(this, id);
        pcSetidLowercased(this, id == null ? null : id.toLowerCase());
	}

	/**
     * gets the owning Party for this RoutingId. Can be null.
     * 
     * @return the Party that owns this RoutingId
     */
    public Party getOwningParty() {
        return pcGetowningParty(this);
    }

    /**
     * sets the owning Party of this RoutingId.
     * 
     * @param owningParty the Party owning the RoutingId
     */
    public void setOwningParty(Party owningParty) {
        pcSetowningParty(this, owningParty);
    }

    /**
	 * Generates a HashMap of strings containing the id and type of this routing id
	 * @return the HashMap
	 */
	public HashMap<String, String> getRoutingIdAsStringHashMap()
	{
		final HashMap<String, String> retval = new HashMap<String, String>();
		// Either value may be null.
		retval.put(idIdentifier, getId());
		retval.put(typeIdentifier, getType());
		return retval;
	}

	/**
	 * Compares two routing IDs by type and id, rather than jpaId.
	 * @param o the routing ID to compare to
	 * @return is the provided routing id equal to the current routing id?
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof RoutingId))
			return false;
				
		final RoutingId routingId = (RoutingId)o;
		
		// Equality compares id and type exactly, case included. jpaId and owningParty are ignored.
		// IDs differing only in case are therefore unequal here, yet the lookups treat them as the
		// same.
		return (getId() != null ? getId().equals(routingId.getId()) : routingId.getId() == null) &&
			(getType() != null ? getType().equals(routingId.getType()) : routingId.getType() == null);
	}
	
	/**
	 * The hashcode for this object, generated using the type and id fields.
	 * @return the hash code
	 */
	@Override
	public int hashCode() 
	{
		// The type is hashed first, then the id. A null type contributes 0; an empty or blank type
		// contributes the hash code of an empty string.
		int result = getType() != null ? 
				(StringUtil.isNullEmptyOrBlank(getType()) ? "".hashCode() : getType().hashCode()) : 0;
		// Example: a type of "" hashes to 0, so the result is just the id's hash code.
		result = 29 * result + (getId() != null ? getId().hashCode() : 0);
		return result;
	}
	
	/**
	 * @return the string representation of the routing id
	 */
	@Override
	public String toString() {
		// Null when no id is set.
		return getId();
	}

  protected void pcClearFields()
  {
    id = null;
    idLowercased = null;
    jpaId = 0L;
    jpaVersion = 0;
    owningParty = null;
    // Cleared to null, not to the "" default the field declaration gives.
    type = null;
  }
  
  public int pcGetEnhancementContractVersion() {
    return 2;
  }
  
  public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clearFields) {
    RoutingId instance = new RoutingId();
    if (clearFields) {
      instance.pcClearFields();
    }
    // The state manager is attached before the key is copied from the object id.
    instance.pcStateManager = stateManager;
    instance.pcCopyKeyFieldsFromObjectId(objectId);
    return instance;
  }
  
  static Class class$(String className) {
    try {
      return Class.forName(className); 
    } catch (ClassNotFoundException e) {
      // A missing class surfaces as an error while the class is initialised.
      throw new NoClassDefFoundError(e.getMessage()); 
      }
  }
  
  public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clearFields) {
    RoutingId instance = new RoutingId();
    if (clearFields)
      instance.pcClearFields();
    instance.pcStateManager = stateManager;
    return instance;
  }
  static { PCRegistry.register(class$("com.elronor.collaboration.RoutingId"), 
      new String[] { "id", "idLowercased", "jpaId", "jpaVersion", "owningParty", "type" }, 
      new Class[] { class$("java.lang.String"), class$("java.lang.String"), Long.TYPE, Integer.TYPE, 
      class$("com.elronor.collaboration.Party"), class$("java.lang.String") }, new byte[] { 26, 26, 26, 21, 21, 26 }, null, 
      "RoutingId", new RoutingId()); }
  
  // Six managed fields, at offsets 0 to 5 in the order registered with PCRegistry above: id,
  // idLowercased, jpaId, jpaVersion, owningParty, type. Every switch below and every pcGet/pcSet
  // helper uses these same offsets, so adding or reordering a field means changing all of them
  // together.
  protected static int pcGetManagedFieldCount() { return 6; }
  
  // Offsets are relative to pcInheritedFieldCount, which is 0 here. A negative result belongs to
  // no field of this class and is rejected.
  public void pcReplaceField(int fieldIndex) { int i = fieldIndex - pcInheritedFieldCount;
    if (i < 0) throw new IllegalArgumentException(); 
    switch (i) { case 0:
      this.id = this.pcStateManager.replaceStringField(this, fieldIndex); break;
    case 1:
      this.idLowercased = this.pcStateManager.replaceStringField(this, fieldIndex); break;
    case 2:
      this.jpaId = this.pcStateManager.replaceLongField(this, fieldIndex); break;
    case 3:
      this.jpaVersion = this.pcStateManager.replaceIntField(this, fieldIndex);
      // Setting the version from the state manager also sets pcVersionInit, which pcIsDetached
      // later reads.
      this.pcVersionInit = true; break;
    case 4:
      this.owningParty = ((Party)this.pcStateManager.replaceObjectField(this, fieldIndex)); break;
    case 5:
      this.type = this.pcStateManager.replaceStringField(this, fieldIndex); break;
    default:
      throw new IllegalArgumentException();
    } }
  
  public void pcReplaceFields(int[] fieldIndices) { for (int i = 0; i < fieldIndices.length; i++)
      pcReplaceField(fieldIndices[i]); 
  }
  
  public void pcProvideField(int fieldIndex) {
    int i = fieldIndex - pcInheritedFieldCount;
    if (i < 0) throw new IllegalArgumentException(); 
    switch (i) { case 0:
      this.pcStateManager.providedStringField(this, fieldIndex, this.id); break;
    case 1:
      this.pcStateManager.providedStringField(this, fieldIndex, this.idLowercased); break;
    case 2:
      this.pcStateManager.providedLongField(this, fieldIndex, this.jpaId); break;
    case 3:
      this.pcStateManager.providedIntField(this, fieldIndex, this.jpaVersion); break;
    case 4:
      this.pcStateManager.providedObjectField(this, fieldIndex, this.owningParty); break;
    case 5:
      this.pcStateManager.providedStringField(this, fieldIndex, this.type); break;
    default:
      throw new IllegalArgumentException();
    } }
  
  public void pcProvideFields(int[] fieldIndices) { for (int i = 0; i < fieldIndices.length; i++)
      pcProvideField(fieldIndices[i]);
  }
  
  protected void pcCopyField(RoutingId source, int fieldIndex) {
    int i = fieldIndex - pcInheritedFieldCount;
    if (i < 0) throw new IllegalArgumentException(); 
    switch (i) { case 0:
      this.id = source.id; break;
    case 1:
      this.idLowercased = source.idLowercased; break;
    case 2:
      this.jpaId = source.jpaId; break;
    case 3:
      this.jpaVersion = source.jpaVersion; break;
    case 4:
      this.owningParty = source.owningParty; break;
    case 5:
      this.type = source.type; break;
    default:
      throw new IllegalArgumentException();
    } }
  
  public void pcCopyFields(Object sourceObject, int[] fieldIndices) {
    RoutingId source = (RoutingId)sourceObject;
    // Both instances must share the same non-null state manager. Otherwise the copy is refused.
    if (source.pcStateManager != this.pcStateManager) throw new IllegalArgumentException(); 
    if (this.pcStateManager == null) throw new IllegalStateException(); 
    for (int i = 0; i < fieldIndices.length; i++)
      pcCopyField(source, fieldIndices[i]);
  }
  
  public Object pcGetGenericContext()
  {
    if (this.pcStateManager == null) {
      return null;
    }
    return this.pcStateManager.getGenericContext();
  }
  

  @Override
  public Object pcFetchObjectId()
  {
    if (this.pcStateManager == null) {
      return null;
    }
    return this.pcStateManager.fetchObjectId();
  }
  

  @Override
  public boolean pcIsDeleted()
  {
    if (this.pcStateManager == null) {
      return false;
    }
    return this.pcStateManager.isDeleted();
  }
  
  public boolean pcIsDirty()
  {
    if (this.pcStateManager == null) {
      return false;
    }
    StateManager stateManager = this.pcStateManager;
    RedefinitionHelper.dirtyCheck(stateManager);
    return stateManager.isDirty();
  }
  

  public boolean pcIsNew()
  {
    if (this.pcStateManager == null) {
      return false;
    }
    return this.pcStateManager.isNew();
  }
  

  public boolean pcIsPersistent()
  {
    if (this.pcStateManager == null) {
      return false;
    }
    return this.pcStateManager.isPersistent();
  }
  

  public boolean pcIsTransactional()
  {
    if (this.pcStateManager == null) {
      return false;
    }
    return this.pcStateManager.isTransactional();
  }
  

  public boolean pcSerializing()
  {
    if (this.pcStateManager == null) {
      return false;
    }
    return this.pcStateManager.serializing();
  }
  

  public void pcDirty(String fieldName)
  {
    if (this.pcStateManager == null) {
      return;
    }
    this.pcStateManager.dirty(fieldName);
  }
  

  @Override
  public StateManager pcGetStateManager()
  {
    return this.pcStateManager;
  }
  

  public Object pcGetVersion()
  {
    if (this.pcStateManager == null)
      return new Integer(this.jpaVersion);
    return this.pcStateManager.getVersion();
  }
  

  public synchronized void pcReplaceStateManager(StateManager stateManager)
    throws SecurityException
  {
    // An existing state manager decides on its own replacement. Only a bare instance takes the new
    // one directly.
    if (this.pcStateManager != null) {
      this.pcStateManager = this.pcStateManager.replaceStateManager(stateManager);
    } else {
      this.pcStateManager = stateManager;
    }
  }
  
  public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object objectId) {
    // Not supported for this class. Both overloads always throw.
    throw new InternalException();
  }
  
  public void pcCopyKeyFieldsToObjectId(Object objectId) { throw new InternalException(); }
  
  public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer, Object objectId) {
    LongId longId = (LongId)objectId;
    // The key goes into jpaId, managed field offset 2.
    consumer.storeLongField(2 + pcInheritedFieldCount, longId.getId());
  }
  
  public void pcCopyKeyFieldsFromObjectId(Object objectId) {
    this.jpaId = ((LongId)objectId).getId();
  }
  

  public Object pcNewObjectIdInstance(Object key)
  {
    // The string key is turned into a LongId for this class.
    return new LongId(class$("com.elronor.collaboration.RoutingId"), (String)key);
  }
  

  public Object pcNewObjectIdInstance()
  {
    return new LongId(class$("com.elronor.collaboration.RoutingId"), this.jpaId);
  }
  


  private final static String pcGetid(RoutingId routingId)
  {
    // With no state manager the field is read directly. With one, accessingField runs first so the
    // manager can load the field, for example the lazily fetched owningParty, before it is
    // returned.
    if (routingId.pcStateManager == null) {
      return routingId.id;
    }
    
    int i = pcInheritedFieldCount + 0;
    routingId.pcStateManager.accessingField(i);
    return routingId.id;
  }
  

  private final static void pcSetid(RoutingId routingId, String value)
  {
    if (routingId.pcStateManager == null) {
      routingId.id = value;
    } else {
      // Writes go through the state manager so it sees the old and new values and can track the
      // field as dirty.
      routingId.pcStateManager.settingStringField(routingId, pcInheritedFieldCount + 0, routingId.id, value, 0);
    }
  }
  


  private final static String pcGetidLowercased(RoutingId routingId)
  {
    if (routingId.pcStateManager == null) {
      return routingId.idLowercased;
    }
    
    int i = pcInheritedFieldCount + 1;
    routingId.pcStateManager.accessingField(i);
    return routingId.idLowercased;
  }
  

  private final static void pcSetidLowercased(RoutingId routingId, String value)
  {
    if (routingId.pcStateManager == null) {
      routingId.idLowercased = value;
    } else {
      routingId.pcStateManager.settingStringField(routingId, pcInheritedFieldCount + 1, routingId.idLowercased, value, 0);
    }
  }
  


  private final static long pcGetjpaId(RoutingId routingId)
  {
    if (routingId.pcStateManager == null) {
      return routingId.jpaId;
    }
    
    int i = pcInheritedFieldCount + 2;
    routingId.pcStateManager.accessingField(i);
    return routingId.jpaId;
  }
  

  private final static void pcSetjpaId(RoutingId routingId, long value)
  {
    if (routingId.pcStateManager == null) {
      routingId.jpaId = value;
    } else {
      routingId.pcStateManager.settingLongField(routingId, pcInheritedFieldCount + 2, routingId.jpaId, value, 0);
    }
  }
  


  private final static int pcGetjpaVersion(RoutingId routingId)
  {
    if (routingId.pcStateManager == null) {
      return routingId.jpaVersion;
    }
    
    int i = pcInheritedFieldCount + 3;
    routingId.pcStateManager.accessingField(i);
    return routingId.jpaVersion;
  }
  

  private final static void pcSetjpaVersion(RoutingId routingId, int value)
  {
    if (routingId.pcStateManager == null) {
      routingId.jpaVersion = value;
      // A direct version write also marks the version as initialised, as pcReplaceField does for
      // offset 3.
      routingId.pcVersionInit = true;
    } else {
      routingId.pcStateManager.settingIntField(routingId, pcInheritedFieldCount + 3, routingId.jpaVersion, value, 0);
    }
  }
  


  private final static Party pcGetowningParty(RoutingId routingId)
  {
    if (routingId.pcStateManager == null) {
      return routingId.owningParty;
    }
    
    int i = pcInheritedFieldCount + 4;
    routingId.pcStateManager.accessingField(i);
    return routingId.owningParty;
  }
  

  private final static void pcSetowningParty(RoutingId routingId, Party party)
  {
    if (routingId.pcStateManager == null) {
      routingId.owningParty = party;
    } else {
      routingId.pcStateManager.settingObjectField(routingId, pcInheritedFieldCount + 4, routingId.owningParty, party, 0);
    }
  }
  


  private final static String pcGettype(RoutingId routingId)
  {
    if (routingId.pcStateManager == null) {
      return routingId.type;
    }
    
    int i = pcInheritedFieldCount + 5;
    routingId.pcStateManager.accessingField(i);
    return routingId.type;
  }
  

  private final static void pcSettype(RoutingId routingId, String value)
  {
    if (routingId.pcStateManager == null) {
      routingId.type = value;
    } else {
      routingId.pcStateManager.settingStringField(routingId, pcInheritedFieldCount + 5, routingId.type, value, 0);
    }
  }
  


  protected transient StateManager pcStateManager;
  

  private static int pcInheritedFieldCount = 0;
  private transient Object pcDetachedState;
  protected transient boolean pcVersionInit;
  
  // Returns a three-way answer: TRUE or FALSE when a state manager decides, TRUE when detached
  // state, a nonzero version or pcVersionInit shows the object was once persisted, and null when
  // none of these can tell.
  public Boolean pcIsDetached() { Boolean result = null;
    if (this.pcStateManager != null)
    {
      if (this.pcStateManager.isDetached()) {
        result = Boolean.TRUE;
      } else {
        result = Boolean.FALSE;
      }
      
    }
    else if ((pcGetDetachedState() != null) && (pcGetDetachedState() != PersistenceCapable.DESERIALIZED)) {
      result = Boolean.TRUE;
    }
    else if (this.jpaVersion != 0) {
      result = Boolean.TRUE;
    }
    else if (this.pcVersionInit) {
      result = Boolean.TRUE;
    }
    
    return result;
  }
  
  public Object pcGetDetachedState() {
    return this.pcDetachedState;
  }
  
  public void pcSetDetachedState(Object detachedState) { this.pcDetachedState = detachedState; }
  

  @Override
  public void readExternal(ObjectInput in)
    throws IOException, ClassNotFoundException
  {
    // Reads must follow exactly the order writeExternal uses: detached state, state manager, then
    // id, idLowercased, jpaId, jpaVersion, owningParty, type.
    pcReadUnmanaged(in);
    pcSetDetachedState(in.readObject());
    pcReplaceStateManager((StateManager)in.readObject());
    this.id = ((String)in.readObject());
    this.idLowercased = ((String)in.readObject());
    this.jpaId = in.readLong();
    this.jpaVersion = in.readInt();
    this.owningParty = ((Party)in.readObject());
    this.type = ((String)in.readObject());
  }
  
  protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException
  {}
  
  @Override
  public void writeExternal(ObjectOutput out) throws IOException
  {
    pcWriteUnmanaged(out);
    if (this.pcStateManager != null) {
      // When the state manager writes the detached form itself, the fields are not written again
      // here.
      if (this.pcStateManager.writeDetached(out)) {
        return;
      }
    }
    else {
      // With no state manager, the detached state and a null state manager are written first, so
      // the two readObject calls at the start of readExternal line up.
      out.writeObject(pcGetDetachedState());
      out.writeObject(null);
    }
    out.writeObject(this.id);
    out.writeObject(this.idLowercased);
    out.writeLong(this.jpaId);
    out.writeInt(this.jpaVersion);
    out.writeObject(this.owningParty);
    out.writeObject(this.type);
  }
  
  protected void pcWriteUnmanaged(ObjectOutput oos) throws IOException {}
}
