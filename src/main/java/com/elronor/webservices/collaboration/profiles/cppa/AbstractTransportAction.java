/*
 * Stores one transport action of a collaboration protocol agreement: a protocol name, a protocol
 * version and an ordered list of access authentication token strings, which JPA maps to one table
 * with a class-name discriminator plus a collection table ordered by Sequence. The public
 * accessors and the parse routine never touch the fields directly. Each goes through a static pc
 * get/set helper that uses the raw field when no StateManager is attached, and otherwise first
 * reports the access or change to the OpenJPA StateManager. The other pc methods implement the
 * PersistenceCapable contract with field indexes 0 to 4 in pcFieldNames order. readExternal and
 * writeExternal stream the same fields in one fixed order.
 */
package com.elronor.webservices.collaboration.profiles.cppa;

import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.types.AccessAuthenticationType;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.ElementDependent;
import org.apache.openjpa.persistence.jdbc.DiscriminatorStrategy;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;
import org.apache.openjpa.util.UserException;

/** 
 * This class represents an abstract cppa transport action.
 */
@Entity
@Table(name = "CpaTransportActions")
@DiscriminatorColumn(name = "Class")
@DiscriminatorStrategy("class-name")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {
    "UWF_UNWRITTEN_FIELD",
    "DM_NUMBER_CTOR",
    "NP_BOOLEAN_RETURN_NULL"},
    justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public abstract class AbstractTransportAction 
      extends AbstractPersistableObject
      implements PersistenceCapable, Externalizable
{

    /**
     * The JPA Id.
     */
    @Id
    @Column(name="OID" )
    @GeneratedValue
    long jpaId;
    
    /**
     * The JPA managed field used to implement optimistic locking.
     */
    @Version
    @Column(name ="JdoVersion")
    int jpaVersion;

    /**
     * The name of the transport protocol.
     */
    @Column(name = "Protocol")
    String transportProtocol;
    /**
     * The version of the transport protocol.
     */
    @Column(name = "ProtocolVersion")
    String transportProtocolVersion;
    /**
     * The tokens that identify the access authentication tokens.
     */
    @ElementCollection(targetClass = java.lang.String.class, fetch = FetchType.LAZY)
    @Column(name = "AuthToken")
    @CollectionTable(name = "TransportAccessAuthTokens", joinColumns=@JoinColumn(name="CpaTransportActionOID"))
    @OrderColumn(name="Sequence")
    @ElementDependent(true)
    java.util.List accessAuthenticationTokens = new ArrayList<>();
    
    /**
     * Constructor.
     */
    public AbstractTransportAction() 
    {
        // No StateManager is attached during construction, so the setter helper that init() uses
        // assigns the token list directly.
        super();
        // set the default values for fields of this base class
        init();
    }
    
    /**
     * Construcor with parsing of a base transport action.
     *
     * @param or The object repository.
     * @param action The base transport action to parse.
     *
     * @exception CpaException Base transport action parsing failure.
     */
    public AbstractTransportAction(CpaObjectRepository or,
        com.elronor.webservices.collaboration.profiles.cppa.v20b.AbstractTransportAction action)
        throws CpaException
    {
        // this() runs init() first, so the tokens parsed next are appended to a fresh empty list.
        this();
        parseAbstractTransportAction(or, action);
    }
    
    /**
     * Retrieves the JPA ID.
     * Has the value 0, if this instance is transient. 
     * @return The JPA id of this AbstractTransportAction. 
     */
    public long getJpaId() 
    {
        // Reading through the helper lets an attached StateManager see the access to index 1
        // before the raw value is returned.
        return pcGetjpaId(this);
    }
    /**
     * Retrieves the JPA version field. 
     * This value is managed by JPA itself. 
     * @return The value of the JPA version field. 
     */
    public int getJpaVersion() 
    {
        // The value is read through the helper, so an attached StateManager is told of the access
        // to index 2 first.
        return pcGetjpaVersion(this);
    }
    /**
     * Inits the default values.
     */
    protected void init()
     {
        // set the defaults
        pcSetaccessAuthenticationTokens(this, new ArrayList<>());
        
    }

    /**
     * Method "getTransportProtocol".
     * The getter method for this field. 
     * @return The transport protocol.
     */
    public String getTransportProtocol()
    {
        // Index 3 access is reported to an attached StateManager before the string is returned.
        return pcGettransportProtocol(this);
    }

    /**
     * Method "setTransportProtocol".
     *
     * The setter method for this field. 
     * 
     * @param transportProtocol The transport protocol.
     */
    public void setTransportProtocol(String transportProtocol)
    {
        // When managed, the new value is handed to the StateManager together with the old one
        // instead of being assigned here.
        pcSettransportProtocol(this, transportProtocol);
    }

    /**
     * Method "getTransportProtocolVersion".
     *
     * The getter method for this field. 
     * 
     * @return The transport protocol version.
     */
    public String getTransportProtocolVersion()
    {
        // Index 4 access is reported to an attached StateManager before the string is returned.
        return pcGettransportProtocolVersion(this);
    }

    /**
     * Method "setTransportProtocolVersion".
     *
     * The setter method for this field. 
     * 
     * @param transportProtocolVersion The transport protocol version.
     */
    public void setTransportProtocolVersion(String transportProtocolVersion)
    {
        // When managed, the field change goes through settingStringField rather than a direct
        // assignment.
        pcSettransportProtocolVersion(this, transportProtocolVersion);
    }

    /**
     * Method "setAccessAuthenticationTokens".
     *
     * The setter method for this field.
     * 
     * @param tokens List of access authentication tokens.
     */
    public void setAccessAuthenticationTokens(java.util.List tokens)
    {
        // With no StateManager attached, the caller's list itself becomes the field, so later
        // changes the caller makes to that list show up in this object.
        pcSetaccessAuthenticationTokens(this, tokens);
    }
    /**
     * Method "getAccessAuthenticationTokens".
     *
     * The getter method for this field. The access authentication tokens are available
     * as unmodifiable collection.
     * 
     * @return Collection of access authentication tokens.
     */
    public Collection getAccessAuthenticationTokens()
    {
        // The view wraps the live list, so it reflects later adds and removes, but any mutation
        // through it throws UnsupportedOperationException; if the list was set to null,
        // unmodifiableCollection throws NullPointerException.
        return (Collections.unmodifiableCollection(pcGetaccessAuthenticationTokens(this)));
    }

    /**
     * This method adds the value of the passed accessAuthenticationToken to the internal
     * collection which stores the access authentication tokens. 
     *
     * @param token The token to add.
     *
     * @return <code>true</code> if token was added, otherwise <code>false</code>. 
     */
    public boolean addAccessAuthenticationToken(AccessAuthenticationType token)
    {
        // Stays false for a null token, so the list is not touched.
        boolean result = false;

        if (token != null) 
        {
            // Only the token's string value is stored, not the AccessAuthenticationType; on the
            // ArrayList from init() add returns true and a value already present is appended
            // again.
            result = (pcGetaccessAuthenticationTokens(this).add(token.getValue()));
        }

        return result;
    }    
    /**
     * This method adds the value of the passed accessAuthenticationToken to the internal
     * collection which stores the access authentication tokens at the
     * specified position.
     *
     * @param token  the authentication token
     * @param index  the index at which the authentication token is added
     *
     * @return <code>true</code> if token was added, otherwise <code>false</code>. 
     */
    public boolean addAccessAuthenticationToken(AccessAuthenticationType token, int index)
    {
        // Reports false only for a null token.
        boolean rc = false;
        if (token != null) {
            // The index must lie between 0 and the list size inclusive, or add throws
            // IndexOutOfBoundsException before rc is set; with [a, b] and index 1 the list becomes
            // [a, new, b].
            pcGetaccessAuthenticationTokens(this).add(index, token.getValue());
            rc = true;
        }
        return rc;
    }

    /**
     * This method removes the passed accessAuthenticationToken from the internal
     * collection which stores the access authentication tokens. Use getAccessAuthenticationTokens()
     * to check if the passed accessAuthenticationToken is present.
     *
     * @param token The token which should be removed.
     *
     * @return <code>true</code> if token was removed, otherwise <code>false</code>.
     */
    public boolean removeAccessAuthenticationToken(AccessAuthenticationType token)
    {
        // Stays false for a null token or when no equal string is in the list.
        boolean result = false;

        // List.remove(Object) removes only the first element equal to the token's value, so a
        // duplicated value stays once in [a, x, x] after removing x.
        if (token != null) 
        {
            /* Remove the token value if present. */
            result = pcGetaccessAuthenticationTokens(this).remove(token.getValue());
        }

        return result;
    }

    /**
    * Removes all accessAuthenticationTokens of this AbstractTransportAction.
    */
    public void removeAllAccessAuthenticationTokens()
    {
        // Goes through the getter helper so a managed instance reports the access first; clearing
        // the live list empties it in place.
        pcGetaccessAuthenticationTokens(this).clear();
    }
    
    /**
    * Reads the information of the passed AbstractTransportAction STAX Bean and sets
    * the coresponding AbstractTransportAction fields. 
    * @param or The object repository.
    * @param absTransportAction The STAX Bean containing the data for parsing.
    * @exception CpaException Parsing failed.
    */
     protected void parseAbstractTransportAction(CpaObjectRepository or, 
                                                com.elronor.webservices.collaboration.profiles.cppa.v20b.AbstractTransportAction absTransportAction)
        throws CpaException 
    {
        // Protocol and version are copied as given, including null.
        pcSettransportProtocol(this, absTransportAction.getTransportProtocol());
        pcSettransportProtocolVersion(this, absTransportAction.getTransportProtocolVersion());
        // A null token collection would fail on iterator() with NullPointerException.
        java.util.Collection tokens = absTransportAction.getAccessAuthenticationTokens();
        Iterator it = tokens.iterator();
        while (it.hasNext()) 
        {
            // Each element must be an AccessAuthenticationType, or the cast throws
            // ClassCastException.
            AccessAuthenticationType token = (AccessAuthenticationType)it.next();
            // Reuses the add method, so null entries are skipped and the tokens keep their source
            // order, which the Sequence order column stores.
            this.addAccessAuthenticationToken(token);
        }
    }
    
    // Persistence-capable support used by the OpenJPA runtime.
    private static int pcInheritedFieldCount;
    // The position of each name is its field index: 0 tokens, 1 jpaId, 2 jpaVersion, 3
    // transportProtocol, 4 transportProtocolVersion; every switch and helper below uses these
    // numbers.
    private static String[] pcFieldNames = { "accessAuthenticationTokens",
     "jpaId", "jpaVersion", "transportProtocol", "transportProtocolVersion" };
    // Types align by position with pcFieldNames; the class caches declared further down have no
    // initializers, so values stored here during static initialization are kept.
    private static Class[] pcFieldTypes = { (AbstractTransportAction.listClass != null ?
      AbstractTransportAction.listClass :
      (AbstractTransportAction.listClass = AbstractTransportAction.classForName ("java.util.List"))),
      Long.TYPE, Integer.TYPE, (AbstractTransportAction.
      stringClass == null ? (AbstractTransportAction.stringClass =
      AbstractTransportAction.classForName ("java.lang.String")) :
      AbstractTransportAction.stringClass), (AbstractTransportAction.
      stringClass == null ? (AbstractTransportAction.stringClass =
      AbstractTransportAction.classForName ("java.lang.String")) :
      AbstractTransportAction.stringClass) };
    // One flag byte per field, by the same position as pcFieldNames, passed unchanged to
    // PCRegistry.
    private static byte[] pcFieldFlags = { 5, 26, 21, 26, 26 };
    // Never assigned in this class, so null is what gets registered.
    private static Class pcPCSuperclass;
    // Set when the version is loaded by the StateManager or set without one; pcIsDetached treats
    // it as a sign that a version was known even if it is 0.
    protected transient boolean pcVersionInit;
    // Null means the instance is unmanaged; every helper and status method branches on this.
    protected transient StateManager pcStateManager;
    // Class objects filled on first use by classForName and reused afterwards.
    static Class listClass;
    static Class stringClass;
    static Class abstractTransportActionClass;
    // Read by pcIsDetached and written out by writeExternal when no StateManager is attached.
    private transient Object pcDetachedState;
    
    // Runs once at class initialization, so OpenJPA knows the field metadata before any instance
    // is managed.
    static 
    {
      PCRegistry.register (((AbstractTransportAction.abstractTransportActionClass != null) ?
      AbstractTransportAction.abstractTransportActionClass :
      (AbstractTransportAction.abstractTransportActionClass =
      AbstractTransportAction.classForName ("com.elronor.webservices.collaboration.profiles.cppa.AbstractTransportAction"))), pcFieldNames,
      pcFieldTypes, pcFieldFlags, pcPCSuperclass, "AbstractTransportAction", null);
    }
    
    public int pcGetEnhancementContractVersion ()
    {
      return 2;
    }
    
    // Turns the checked ClassNotFoundException into NoClassDefFoundError, an Error, so the static
    // initializers can call it without a try block; the message is kept but the cause is not.
    static Class classForName (String className)
    {
      try
      {
        return Class.forName (className);
      }
      catch (ClassNotFoundException e)
      {
        throw new NoClassDefFoundError (e.getMessage ());
      }
    }
    
    // Resets all five fields to Java defaults; unlike init(), the token list becomes null, not
    // empty.
    protected void pcClearFields ()
    {
      this.accessAuthenticationTokens = null;
      this.jpaId = 0L;
      this.jpaVersion = 0;
      this.transportProtocol = null;
      this.transportProtocolVersion = null;
    }
    
    // The class is abstract, so there is no instance to create and any call ends in UserException.
    public PersistenceCapable pcNewInstance (StateManager stateManager, 
      Object objectId, boolean clearFields)
    {
      throw new UserException ();
    }
    
    // Any call ends in UserException for the same reason as the overload above.
    public PersistenceCapable pcNewInstance (StateManager stateManager,
       boolean clearFields)
    {
      throw new UserException ();
    }
    
    // Equals the five entries of pcFieldNames.
    protected static int pcGetManagedFieldCount ()
    {
      return 5;
    }
    
    public void pcReplaceField (int fieldIndex)
    {
      // The absolute index minus pcInheritedFieldCount gives the local index;
      // pcInheritedFieldCount is never assigned and stays 0, so fieldIndex 3 selects
      // transportProtocol.
      switch (fieldIndex - pcInheritedFieldCount)
      {
        case 0:
          this.accessAuthenticationTokens = ((List) this.pcStateManager.replaceObjectField (this,
            fieldIndex));
          return;
        case 1:
          this.jpaId = this.pcStateManager.replaceLongField (this, fieldIndex);
          return;
        case 2:
          this.jpaVersion = this.pcStateManager.replaceIntField (this, fieldIndex);
          // Records that a version value was loaded, which pcIsDetached relies on.
          this.pcVersionInit = true;
          return;
        case 3:
          this.transportProtocol = this.pcStateManager.replaceStringField (this,
            fieldIndex);
          return;
        case 4:
          this.transportProtocolVersion = this.pcStateManager.replaceStringField (this,
            fieldIndex);
          return;
      }
      // Any index outside 0 to 4 ends here.
      throw new IllegalArgumentException ();
    }
    
    // Indexes are applied in array order; a bad index throws after the earlier ones were already
    // replaced.
    public void pcReplaceFields (int[] fieldIndices) {
      for (int i = 0; i < fieldIndices.length; i += 1) 
      {
        this.pcReplaceField (fieldIndices[i]);
      }
    }
    
    // Hands the raw field value to the StateManager without calling accessingField.
    public void pcProvideField (int fieldIndex)
    {
      switch (fieldIndex - pcInheritedFieldCount)
      {
        case 0:
          this.pcStateManager.providedObjectField (this, fieldIndex,  this.accessAuthenticationTokens);
          return;
        case 1:
          this.pcStateManager.providedLongField (this, fieldIndex,
          this.jpaId);
          return;
        case 2:
          this.pcStateManager.providedIntField (this, fieldIndex,  this.jpaVersion);
          return;
        case 3:
          this.pcStateManager.providedStringField (this, fieldIndex,  this.transportProtocol);
          return;
        case 4:
          this.pcStateManager.providedStringField (this, fieldIndex,  this.transportProtocolVersion);
          return;
      }
      throw new IllegalArgumentException ();
    }
    
    public void pcProvideFields (int[] fieldIndices)
    {
      for (int i = 0; i < fieldIndices.length; i += 1) 
      {
        this.pcProvideField (fieldIndices[i]);
      }
    }
    
    // Copies references, so after index 0 both objects share one token list.
    protected void pcCopyField (AbstractTransportAction source, int fieldIndex)
    {
      switch (fieldIndex - pcInheritedFieldCount)
      {
      case 0:
          this.accessAuthenticationTokens = source.accessAuthenticationTokens;
          return;
      case 1:
          this.jpaId = source.jpaId;
          return;
      case 2:
          this.jpaVersion = source.jpaVersion;
          return;
      case 3:
          this.transportProtocol = source.transportProtocol;
          return;
      case 4:
          this.transportProtocolVersion = source.transportProtocolVersion;
          return;
      }
      throw new IllegalArgumentException ();
    }
    
    public void pcCopyFields (Object other, int[] fieldIndices)
    {
        // A non-AbstractTransportAction argument fails here with ClassCastException.
        AbstractTransportAction source = (AbstractTransportAction) other;
        // Both objects must share the same StateManager: different ones give
        // IllegalArgumentException, and both unmanaged gives IllegalStateException.
        if (source.pcStateManager != this.pcStateManager)
        {
        throw new IllegalArgumentException ();
        }
        else if (this.pcStateManager == null)
        {
            throw new IllegalStateException ();
        }
        else
        {
        for (int i = 0; i < fieldIndices.length; i += 1) 
        {
          this.pcCopyField (source, fieldIndices[i]);
        }
        return;
        }
    }
    
    // Returns null when unmanaged.
    public Object pcGetGenericContext ()
    {
      if (this.pcStateManager == null)
      {
          return null;
      }
      else
      {
           return this.pcStateManager.getGenericContext ();
      }
    }
    
    public Object pcFetchObjectId ()
    {
      if (this.pcStateManager == null)
      {
          return null;
      }
      else
      {
           return this.pcStateManager.fetchObjectId ();
      }
    }
    
    // This and the status queries below return false for an unmanaged instance and otherwise ask
    // the StateManager.
    public boolean pcIsDeleted ()
    {
      if (this.pcStateManager == null)
      {
          return false;
      }
      else
      {
           return this.pcStateManager.isDeleted ();
      }
    }
    
    public boolean pcIsDirty ()
    {
      if (this.pcStateManager == null)
      {
          return false;
      }
      else
      {
        StateManager stateManager = this.pcStateManager;
         // RedefinitionHelper.dirtyCheck is called on the StateManager before isDirty is read.
         RedefinitionHelper.dirtyCheck (stateManager);
          return stateManager.isDirty ();
      }
    }
    
    public boolean pcIsNew ()
    {
      if (this.pcStateManager == null)
      {
          return false;
      }
      else
      {
           return this.pcStateManager.isNew ();
      }
    }
    
    public boolean pcIsPersistent ()
    {
      if (this.pcStateManager == null)
      {
          return false;
      }
      else
      {
           return this.pcStateManager.isPersistent ();
      }
    }
    
    public boolean pcIsTransactional ()
    {
      if (this.pcStateManager == null)
      {
          return false;
      }
      else
      {
           return this.pcStateManager.isTransactional ();
      }
    }
    
    public boolean pcSerializing ()
    {
      if (this.pcStateManager == null)
      {
          return false;
      }
      else
      {
           return this.pcStateManager.serializing ();
      }
    }
    
    // A dirty mark on an unmanaged instance is silently dropped.
    public void pcDirty (String fieldName)
    {
      if (this.pcStateManager == null)
      {
          return;
      }
      else
      {
           this.pcStateManager.dirty (fieldName);
      }
    }
    
    public StateManager pcGetStateManager ()
    {
      return this.pcStateManager;
    }
    
    // An unmanaged instance boxes its raw jpaVersion; a managed one returns whatever object the
    // StateManager holds as version.
    public Object pcGetVersion ()
    {
      if (this.pcStateManager == null)
      {
        return new Integer (this.jpaVersion);
      }
      else
      {
           return this.pcStateManager.getVersion ();
      }
    }
    
    // Synchronized so two threads cannot swap the manager at once; an attached manager decides the
    // replacement through replaceStateManager, otherwise the argument is stored directly.
    public synchronized void pcReplaceStateManager (StateManager stateManager)
      throws SecurityException
    {
      if (this.pcStateManager != null)
      {
        this.pcStateManager = this.pcStateManager.replaceStateManager (stateManager);
      }
      else
      {
        this.pcStateManager = stateManager;
      }
    }
    
    // Any call ends in InternalException; the LongId is built from jpaId in pcNewObjectIdInstance.
    public void pcCopyKeyFieldsToObjectId (FieldSupplier supplier, Object objectId) {
      throw new InternalException ();
    }
    
    // Any call ends in InternalException, like the overload above.
    public void pcCopyKeyFieldsToObjectId (Object objectId) {
      throw new InternalException ();
    }
    
    // Field 1 plus pcInheritedFieldCount is jpaId's index, so the consumer receives the id long;
    // an id that is not a LongId throws ClassCastException.
    public void pcCopyKeyFieldsFromObjectId (FieldConsumer consumer, Object objectId)
    {
      LongId id = (LongId) objectId;
      consumer.storeLongField (1 + pcInheritedFieldCount, id.getId ());
    }
    
    public void pcCopyKeyFieldsFromObjectId (Object objectId)
    {
      // Assigns the raw field directly, bypassing any StateManager.
      LongId id = (LongId) objectId;
      this.jpaId = id.getId ();
    }
    
    // The key must be a String or the cast throws ClassCastException.
    public Object pcNewObjectIdInstance (Object key)
    {
      return new LongId  (((AbstractTransportAction.abstractTransportActionClass != null) ?
      AbstractTransportAction.abstractTransportActionClass :
      (AbstractTransportAction.abstractTransportActionClass =
      AbstractTransportAction.classForName ("com.elronor.webservices.collaboration.profiles.cppa.AbstractTransportAction"))),
      (String) key);
    }
    
    // Uses the raw jpaId without notifying the StateManager, so an instance with no id yet yields
    // a LongId of 0.
    public Object pcNewObjectIdInstance ()
    {
        return new LongId ((AbstractTransportAction.abstractTransportActionClass != null ?
      AbstractTransportAction.abstractTransportActionClass :
      (AbstractTransportAction.abstractTransportActionClass =
      AbstractTransportAction.classForName ("com.elronor.webservices.collaboration.profiles.cppa.AbstractTransportAction"))),
      this.jpaId);
    }
    
    // The tokens collection is fetched lazily, so accessingField gives the StateManager a chance
    // to load it before the raw list is returned.
    private static final List pcGetaccessAuthenticationTokens (AbstractTransportAction action)
    {
      if (action.pcStateManager == null)
      {
          return action.accessAuthenticationTokens;
      }
      else
      {
        int fieldIndex = pcInheritedFieldCount + 0;
        action.pcStateManager.accessingField (fieldIndex);
        return action.accessAuthenticationTokens;
      }
    }
    
    // When managed, the field is not assigned here; the old and new lists go to settingObjectField
    // with index 0.
    private static final void pcSetaccessAuthenticationTokens (AbstractTransportAction action, List value)
    {
      if (action.pcStateManager == null)
      {
        action.accessAuthenticationTokens = value;
      }
      else
      {
        action.pcStateManager.settingObjectField (action, pcInheritedFieldCount + 0,
        action.accessAuthenticationTokens, value, 0);
      }
    }
    
    // Same pattern for index 1.
    private static final long pcGetjpaId (AbstractTransportAction action)
    {
      if (action.pcStateManager == null)
      {
          return action.jpaId;
      }
      else
      {
        int fieldIndex = pcInheritedFieldCount + 1;
        action.pcStateManager.accessingField (fieldIndex);
        return action.jpaId;
      }
    }
    
    // Unmanaged writes go straight to the field; managed ones go to settingLongField with old and
    // new values.
    private static final void pcSetjpaId (AbstractTransportAction action, long value)
    {
      if (action.pcStateManager == null)
      {
        action.jpaId = value;
      }
      else
      {
        action.pcStateManager.settingLongField (action, pcInheritedFieldCount + 1, action.jpaId,
        value, 0);
      }
    }
    
    // Same pattern for index 2.
    private static final int pcGetjpaVersion (AbstractTransportAction action)
    {
      if (action.pcStateManager == null)
      {
          return action.jpaVersion;
      }
      else
      {
        int fieldIndex = pcInheritedFieldCount + 2;
        action.pcStateManager.accessingField (fieldIndex);
        return action.jpaVersion;
      }
    }
    
    // Unlike the StateManager path, a direct write also sets pcVersionInit.
    private static final void pcSetjpaVersion (AbstractTransportAction action, int value)
    {
      if (action.pcStateManager == null)
      {
        action.jpaVersion = value;
        action.pcVersionInit = true;
      }
      else
      {
        action.pcStateManager.settingIntField(action, pcInheritedFieldCount
        + 2, action.jpaVersion, value, 0);
      }
    }
    
    // Same pattern for index 3.
    private static final String pcGettransportProtocol (AbstractTransportAction action)
    {
      if (action.pcStateManager == null)
      {
          return action.transportProtocol;
      }
      else
      {
        int fieldIndex = pcInheritedFieldCount + 3;
        action.pcStateManager.accessingField (fieldIndex);
        return action.transportProtocol;
      }
    }
    
    private static final void pcSettransportProtocol (AbstractTransportAction action, String value)
    {
      if (action.pcStateManager == null)
      {
        action.transportProtocol = value;
      }
      else
      {
        action.pcStateManager.settingStringField (action, pcInheritedFieldCount + 3,
        action.transportProtocol, value, 0);
      }
    }
    
    // Same pattern for index 4.
    private static final String pcGettransportProtocolVersion (AbstractTransportAction action)
    {
      if (action.pcStateManager == null)
      {
          return action.transportProtocolVersion;
      }
      else
      {
        int fieldIndex = pcInheritedFieldCount + 4;
        action.pcStateManager.accessingField (fieldIndex);
        return action.transportProtocolVersion;
      }
    }
    
    private static final void pcSettransportProtocolVersion (AbstractTransportAction action,
    String value)
    {
      if (action.pcStateManager == null)
      {
        action.transportProtocolVersion = value;
      }
      else
      {
        action.pcStateManager.settingStringField (action, pcInheritedFieldCount + 4,
        action.transportProtocolVersion, value, 0);
      }
    }
    
    // The checks run in this order: the StateManager's answer; a detached state other than the
    // DESERIALIZED marker; a non-zero version; a version flag. Otherwise null means unknown, so a
    // fresh object with version 0 and no detached state gives null.
    public Boolean pcIsDetached ()
    {
      if (this.pcStateManager != null)
      {
        if (this.pcStateManager.isDetached ())
        {
            return Boolean.TRUE;
        }
        else
        {
            return Boolean.FALSE;
        }
      } else if ((this.pcGetDetachedState () != null) && (this.pcGetDetachedState () !=
      PersistenceCapable.DESERIALIZED)) 
      {
        return Boolean.TRUE;
      } else if (this.jpaVersion != 0) 
      {
        return Boolean.TRUE;
      } else if (this.pcVersionInit) 
      {
        return Boolean.TRUE;
      } else 
      {
         return null;
      }
    }
    
    public Object pcGetDetachedState ()
    {
      return this.pcDetachedState;
    }
    
    public void pcSetDetachedState (Object detachedState)
    {
      this.pcDetachedState = detachedState;
    }
    
    // Reads in exactly the order writeExternal writes: unmanaged hook, detached state,
    // StateManager, tokens, id, version, protocol, protocol version.
    public void readExternal (ObjectInput in)
      throws IOException, ClassNotFoundException 
    {
      this.pcReadUnmanaged (in);
      this.pcSetDetachedState (in.readObject ());
      // When the writer was unmanaged, a null was written here, so the instance stays unmanaged.
      this.pcReplaceStateManager ((StateManager) in.readObject ());
      this.accessAuthenticationTokens = ((List) in.readObject ());
      if (this.pcStateManager != null)
      {
        // Index 0 is the token list just read, so the StateManager gets it right after
        // deserialization.
        this.pcStateManager.proxyDetachedDeserialized (0);
      }
      this.jpaId = in.readLong ();
      this.jpaVersion = in.readInt ();
      this.transportProtocol = ((String) in.readObject ());
      this.transportProtocolVersion = ((String) in.readObject ());
    }
    
    // Empty hook that subclasses can override; it runs first so both directions stay aligned.
    protected void pcReadUnmanaged (ObjectInput in)
      throws IOException, ClassNotFoundException 
    {
    }
    
    public void writeExternal (ObjectOutput out) 
      throws IOException 
    {
      this.pcWriteUnmanaged (out);
      // If writeDetached returns true, the StateManager has written the object and nothing more is
      // written here.
      if (this.pcStateManager != null) 
      {
        if (this.pcStateManager.writeDetached(out)) 
        {
            return;
        }
      } else 
      {
        // Writes the detached state plus a null in the StateManager slot, so readExternal restores
        // an unmanaged instance.
        out.writeObject (this.pcGetDetachedState ());
        out.writeObject (null);
      }
      out.writeObject (this.accessAuthenticationTokens);
      out.writeLong (this.jpaId);
      out.writeInt (this.jpaVersion);
      out.writeObject (this.transportProtocol);
      out.writeObject (this.transportProtocolVersion);
    }
    
    // Empty hook matching pcReadUnmanaged; it runs first on write as the other does on read.
    protected void pcWriteUnmanaged (ObjectOutput out)
      throws IOException 
    {
    }
}
