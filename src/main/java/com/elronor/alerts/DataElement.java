/*
 * Models one named, typed value carried in a SourceData message and persists it as a JPA entity
 * through OpenJPA. The live value is a transient Object; preStore turns it into the dbValue string
 * before a write, and postLoad rebuilds it from dbValue and dataType after a read. Every
 * persistent field is read and written through static pcGet/pcSet helpers. When a StateManager is
 * attached, those helpers report each access or change to it; otherwise they touch the field
 * directly. Fields are addressed by index in pcFieldNames order, and the same order is used by
 * replace/provide/copy and by Externalizable serialization.
 */
package com.elronor.alerts;

import com.elronor.lang.Copyable;
import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.util.UnitOfTime;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.Externalizer;
import org.apache.openjpa.persistence.Factory;
import org.apache.openjpa.persistence.Persistent;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * Class DataElement encapsulates information ("data elements") which may be contained within the
 * messages received by or transmitted on behalf of a Host.
 *
 */
@Entity
@Table(name="alertsSourceDataElements")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value={"DMI_NONSERIALIZABLE_OBJECT_WRITTEN", "UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL",}, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class DataElement
   extends AbstractPersistableObject
   implements Copyable, PersistenceCapable, Externalizable {
	// Primary key, filled by the persistence engine on insert or copied in from a LongId object
	// id; stays 0 until then.
	@Id
	@Column(name="OID")
	@GeneratedValue
	private long jpaId;
	// Optimistic-lock version kept by the engine; a non-zero value is one of the signs
	// pcIsDetached uses to treat an unmanaged instance as detached.
	@Version
	@Column(name = "JdoVersion")
	private int jpaVersion;

   /// The name of the data element.
	@Column(name="Name")
   private String name;

   /// The data type of the data element.
	@Externalizer("toString")
	@Factory("com.elronor.alerts.DataType.fromString")
	@Persistent
	@Column(name="DataType")
   private DataType dataType;

   /// The object value of the data element.
   private transient Object value;

   /// The string persisted representation of the object value of the data element.
	@Column(name="jdoValue")
   private String dbValue;

   /// A reference to the SourceData which contains the DataElement.
	@ManyToOne(cascade=CascadeType.PERSIST, fetch=FetchType.LAZY)
	@JoinColumn(name="SourceDataOID")
   private SourceData parent;
   
   /// If the name is only holding an internal ID, instead of a human readable name.
   /// It keeps track of the fact that the name is an encoded ID.
	@Column(name = "IsNameInternalId")
   private boolean isNameInternalId = false;
   

   //------------------------------------------------------------------------------------------------------------
   /// Empty constructor.
   //---
   public DataElement() {
      // Leaves every field at its default; used by copy(), by pcNewInstance and as the prototype
      // passed to PCRegistry.
      super();
   }
   

   //------------------------------------------------------------------------------------------------------------
   /// Construct a DataElement with the specified name, type, and value.
   ///
   /// @param name  The name of the DataElement
   /// @param type  The data type of the DataElement
   /// @param value  The value of the DataElement
   //---
   DataElement(String name, DataType type, Object value) {
      // Delegates with a null parent, so the element belongs to no SourceData until setParent is
      // called.
      this(null, name, type, value);
   }
   

   //------------------------------------------------------------------------------------------------------------
   /// Construct a DataElement with the specified parent, name, type, and value.
   ///
   /// @param parent  The SourceData data element parent
   /// @param name  The name of the DataElement
   /// @param type  The data type of the DataElement
   /// @param value  The value of the DataElement
   //---
   DataElement(SourceData parent, String name, DataType type, Object value) {
      // A new object has no state manager yet, so the fields are assigned directly instead of
      // through the pcSet helpers; dbValue stays null until preStore derives it from value.
      super();
      this.name = name;
      this.dataType = type;
      this.value = value;
      this.parent = parent;
   }
   

   /**
    * {@inheritDoc}
    */
	public long getJpaId() {
		// Read goes through the field-access helper so a managed instance reports the access to
		// its state manager.
		return pcGetjpaId(this);
	}
	
   /**
    * {@inheritDoc}
    */
	public int getJpaVersion() {
		return pcGetjpaVersion(this);
	}

   //------------------------------------------------------------------------------------------------------------
   /// Get if the name is only holding an internal ID, instead of a human readable
   /// name.
   /// 
   /// @return  returns true if name is just an internal ID
   //---
   public boolean isNameInternalId() {
      // Routed through the helper so a managed instance can load the flag before it is returned.
      return pcGetisNameInternalId(this);
   }
   

   //------------------------------------------------------------------------------------------------------------
   /// Set that the name is only holding an internal ID, instead of a human readable
   /// name.
   //---
   public void setNameIsInternalId() {
      // Only ever sets the flag to true; this class has no method that clears it again.
      pcSetisNameInternalId(this, true);
   }
   

   //------------------------------------------------------------------------------------------------------------
   /// Get the name of the data element.
   ///
   /// @return  String containing the name of the data element
   //---
   public String getName() {
      return pcGetname(this);
   }
   

   //------------------------------------------------------------------------------------------------------------
   /// Get the data type of the data element.
   ///
   /// @return  DataType containing the data type of the data element
   //---
   public DataType getDataType() {
      return pcGetdataType(this);
   }
   

   //------------------------------------------------------------------------------------------------------------
   /// Get the value of the data element.
   ///
   /// @return  Object containing the value of the data element
   //---
   public Object getValue() {
      // value is transient and not one of the seven managed fields, so it is read directly with no
      // state-manager call; after a load it is whatever postLoad built from dbValue.
      return this.value;
   }
   

   //------------------------------------------------------------------------------------------------------------
   /// Set the data element's parent.
   ///
   /// @param parent  SourceData containing the data element
   //---
   public void setParent(SourceData parent) {
      // With a state manager attached, the change is passed to it as a set of the parent field
      // (index 6) rather than assigned here.
      pcSetparent(this, parent);
   }
   

   //------------------------------------------------------------------------------------------------------------
   /// Invoked by the persistence engine immediately after data member values have been read from the data
   /// store.
   //---
   protected void postLoad() {
      // The superclass hook runs first; then value is rebuilt from the stored string, since value
      // itself is never persisted.
      super.postLoad();
      // DataType.convert receives the persisted string and its type; for example a Date stored as
      // "1000" comes back from whatever convert produces for that string and DataType.Date.
      value = DataType.convert(pcGetdbValue(this), pcGetdataType(this));
   }
   

   //------------------------------------------------------------------------------------------------------------
   /// Invoked by the persistence engine immediately before data member values are written to the data store.
   //---
   protected void preStore() {
      // When value is null the if-block is skipped, so dbValue keeps whatever it held before (null
      // for a new element).
      super.preStore();
      if (value != null) {
         // A Date is stored as its epoch milliseconds: a value whose getTime() is 1000 becomes the
         // string "1000".
         if (pcGetdataType(this).equals(DataType.Date)) {
            pcSetdbValue(this, String.valueOf(((Date) value).getTime()));
         } else if (pcGetdataType(this).equals(DataType.TimeSpan)) {
            // A TimeSpan is stored as whole seconds from UnitOfTime.toSeconds; for example a value
            // of 2 minutes would be written as "120" if toSeconds returns 120.
            pcSetdbValue(this, String.valueOf(((UnitOfTime) value).toSeconds()));
         } else {
            // Any other type is stored with toString, so the type's string form must be something
            // DataType.convert can parse again in postLoad.
            pcSetdbValue(this, value.toString());
         }
      }
   }
   

   /**
    * {@inheritDoc}
    */
   public Object copy() {
      // Builds a fresh unmanaged element and fills it through copyInto, so the copy gets no id,
      // version or dbValue.
      DataElement de = new DataElement();
      copyInto(de);
      return de;
   }
   

   /**
    * {@inheritDoc}
    */
   public void copyInto(Object o) {
      // A null target is ignored; a target that is not a DataElement fails with ClassCastException
      // at the cast below.
      if (o == null) {
         return;
      }
      
      DataElement copy = (DataElement) o;
      
      // Reads go through this object's helpers and writes through the copy's, so both sides tell
      // their own state managers when they have one.
      pcSetname(copy, pcGetname(this));
      
      // immutable identity types
      pcSetdataType(copy, pcGetdataType(this));
      // value is not managed, so it is assigned directly; the copy shares the same value object
      // reference.
      copy.value = this.value;
      
      // external mutable objects
      pcSetparent(copy, pcGetparent(this));
      // Copies the internal-ID flag as well, so a copied element keeps the same meaning for its
      // name; jpaId, jpaVersion and dbValue are left at their defaults.
      pcSetisNameInternalId(copy, pcGetisNameInternalId(this));
   }

   // Detached-state marker stored and returned by pcSetDetachedState/pcGetDetachedState and
   // checked by pcIsDetached.
   private transient Object pcDetachedState;
   // The OpenJPA state manager attached to this instance; null means unmanaged, and then every
   // helper reads and writes the fields directly.
   protected transient StateManager pcStateManager;
   
    // Offset added to every local field index; with no persistent superclass it is 0, so local
    // index j equals the absolute index i.
    private static int pcInheritedFieldCount = 0;
    // The names are in alphabetical order, and this order gives every field its index (dataType 0
    // through parent 6) in every switch and helper below.
    private static String[] pcFieldNames = new String[] {"dataType", "dbValue", "isNameInternalId", "jpaId", "jpaVersion", "name", "parent"};
    // Each entry gives the Java type of the field at the same index in pcFieldNames; the class
    // references are cached in static fields the first time they are looked up.
    private static Class[] pcFieldTypes = new Class[] {DataElement.dataTypeClass != null ? DataElement.dataTypeClass : (DataElement.dataTypeClass = DataElement.loadClass("com.elronor.alerts.DataType")), DataElement.stringClass != null ? DataElement.stringClass : (DataElement.stringClass = DataElement.loadClass("java.lang.String")), Boolean.TYPE, Long.TYPE, Integer.TYPE, DataElement.stringClass != null ? DataElement.stringClass : (DataElement.stringClass = DataElement.loadClass("java.lang.String")), DataElement.sourceDataClass != null ? DataElement.sourceDataClass : (DataElement.sourceDataClass = DataElement.loadClass("com.elronor.alerts.SourceData"))};
    private static byte[] pcFieldFlags = new byte[] {10, 26, 26, 26, 21, 26, 21};
    // Never assigned, so it stays null and PCRegistry is told this class has no persistent
    // superclass.
    private static Class pcPCSuperclass;
    
    // Reports to OpenJPA which version of the PersistenceCapable contract this class follows.
    public int pcGetEnhancementContractVersion()
    {
        return 2;
    }
    
    // Resolves class references for the metadata arrays and the LongId object ids.
    static Class loadClass(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch(ClassNotFoundException e)
        {
            // A missing class is turned into an Error, so a failure during static initialization
            // stops the class from loading.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
    // Resets the seven managed fields to Java defaults; value and the state-manager fields are
    // left untouched.
    protected void pcClearFields()
    {
        dataType = null;
        dbValue = null;
        isNameInternalId = false;
        jpaId = 0L;
        jpaVersion = 0;
        name = null;
        parent = null;
    }
    
    // Creates a managed instance for an existing object id: it optionally clears fields, attaches
    // the given state manager, then copies the id's long key into jpaId.
    public PersistenceCapable pcNewInstance(StateManager stateManager, Object oid, boolean clearFields)
    {
        DataElement element = new DataElement();
        if(clearFields)
        {
            element.pcClearFields();
        }
        element.pcStateManager = stateManager;
        // The oid must be a LongId, otherwise the cast inside pcCopyKeyFieldsFromObjectId throws
        // ClassCastException.
        element.pcCopyKeyFieldsFromObjectId(oid);
        return element;
    }
    
    // Same as the overload above, except that no key is copied, so jpaId stays 0.
    public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clearFields)
    {
        DataElement element = new DataElement();
        if(clearFields)
        {
            element.pcClearFields();
        }
        element.pcStateManager = stateManager;
        return element;
    }
    
    // These class caches are declared without initializers, so the values assigned earlier while
    // pcFieldTypes was being built are not reset when static initialization reaches them.
    static Class dataTypeClass;
    
    static Class stringClass;
    static Class sourceDataClass;
    protected transient boolean pcVersionInit;
    static Class dataElementClass;
    
    static 
    {
        // Registers field names, types, flags and a prototype instance with PCRegistry when the
        // class is initialized; pcFieldNames and pcFieldTypes are declared above this block, so
        // they are already filled in.
        PCRegistry.register(DataElement.dataElementClass != null ? DataElement.dataElementClass : (DataElement.dataElementClass = DataElement.loadClass("com.elronor.alerts.DataElement")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "DataElement", new DataElement());
    }

	// Must equal the length of pcFieldNames and the number of cases in the switches below.
	protected static int pcGetManagedFieldCount() {
		return 7;
	}

    // Pulls a new value for one field from the state manager; a negative local index or one past 6
    // throws IllegalArgumentException.
    public void pcReplaceField(int i)
    {
        int j = i - pcInheritedFieldCount;
        if(j < 0)
        {
            throw new IllegalArgumentException();
        }
        switch(j)
        {
        case 0:
            dataType = (DataType)pcStateManager.replaceObjectField(this, i);
            return;

        case 1:
            dbValue = pcStateManager.replaceStringField(this, i);
            return;

        case 2:
            isNameInternalId = pcStateManager.replaceBooleanField(this, i);
            return;

        case 3:
            jpaId = pcStateManager.replaceLongField(this, i);
            return;

        case 4:
            jpaVersion = pcStateManager.replaceIntField(this, i);
            // Marks that a version has been loaded, which pcIsDetached treats as evidence of
            // detachment even when the version is 0.
            pcVersionInit = true;
            return;

        case 5:
            name = pcStateManager.replaceStringField(this, i);
            return;

        case 6:
            parent = (SourceData)pcStateManager.replaceObjectField(this, i);
            return;
        }
        throw new IllegalArgumentException();
    }
    
    // Applies pcReplaceField to each index in order; an invalid index part way through leaves the
    // earlier fields already replaced.
    public void pcReplaceFields(int fieldIndices[])
    {
        for(int i = 0; i < fieldIndices.length; i++)
        {
            pcReplaceField(fieldIndices[i]);
        }
    }
    
    // The reverse of pcReplaceField: hands the current raw value of one field to the state manager
    // without triggering any access callback.
    public void pcProvideField(int i)
    {
        int j = i - pcInheritedFieldCount;
        if(j < 0)
        {
            throw new IllegalArgumentException();
        }
        switch(j)
        {
        case 0:
            pcStateManager.providedObjectField(this, i, dataType);
            return;

        case 1:
            pcStateManager.providedStringField(this, i, dbValue);
            return;

        case 2:
            pcStateManager.providedBooleanField(this, i, isNameInternalId);
            return;

        case 3:
            pcStateManager.providedLongField(this, i, jpaId);
            return;

        case 4:
            pcStateManager.providedIntField(this, i, jpaVersion);
            return;

        case 5:
            pcStateManager.providedStringField(this, i, name);
            return;

        case 6:
            pcStateManager.providedObjectField(this, i, parent);
            return;
        }
        throw new IllegalArgumentException();
    }
    
    // Applies pcProvideField to each index in the given order.
    public void pcProvideFields(int fieldIndices[])
    {
        for(int i = 0; i < fieldIndices.length; i++)
        {
            pcProvideField(fieldIndices[i]);
        }
    }
    
    // Copies one raw field from another instance, with no state-manager notification; indices
    // follow the pcFieldNames order.
    protected void pcCopyField(DataElement element, int i)
    {
        int j = i - pcInheritedFieldCount;
        if(j < 0)
        {
            throw new IllegalArgumentException();
        }
        switch(j)
        {
        case 0:
            dataType = element.dataType;
            return;

        case 1:
            dbValue = element.dbValue;
            return;

        case 2:
            isNameInternalId = element.isNameInternalId;
            return;

        case 3:
            jpaId = element.jpaId;
            return;

        case 4:
            jpaVersion = element.jpaVersion;
            return;

        case 5:
            name = element.name;
            return;

        case 6:
            parent = element.parent;
            return;
        }
        throw new IllegalArgumentException();
    }
    
    public void pcCopyFields(Object other, int fieldIndices[])
    {
        DataElement element = (DataElement)other;
        // Both instances must share the same state manager, and it must be non-null, before any
        // field is copied.
        if(element.pcStateManager != pcStateManager)
        {
            throw new IllegalArgumentException();
        }
        if(pcStateManager == null)
        {
            throw new IllegalStateException();
        }
        for(int i = 0; i < fieldIndices.length; i++)
        {
            pcCopyField(element, fieldIndices[i]);
        }
    }
    
    // Each of these state queries returns null or false for an unmanaged instance and otherwise
    // asks the state manager.
    public Object pcGetGenericContext()
    {
        if(pcStateManager == null)
        {
            return null;
        } else
        {
            return pcStateManager.getGenericContext();
        }
    }
    
    public Object pcFetchObjectId()
    {
        if(pcStateManager == null)
        {
            return null;
        } else
        {
            return pcStateManager.fetchObjectId();
        }
    }
    
    public boolean pcIsDeleted()
    {
        if(pcStateManager == null)
        {
            return false;
        } else
        {
            return pcStateManager.isDeleted();
        }
    }
    
    public boolean pcIsDirty()
    {
        if(pcStateManager == null)
        {
            return false;
        } else
        {
            StateManager stateManager = pcStateManager;
            // Lets OpenJPA compare the current field values before asking whether the instance is
            // dirty.
            RedefinitionHelper.dirtyCheck(stateManager);
            return stateManager.isDirty();
        }
    }
    
    public boolean pcIsNew()
    {
        if(pcStateManager == null)
        {
            return false;
        } else
        {
            return pcStateManager.isNew();
        }
    }
    
    public boolean pcIsPersistent()
    {
        if(pcStateManager == null)
        {
            return false;
        } else
        {
            return pcStateManager.isPersistent();
        }
    }
    
    public boolean pcIsTransactional()
    {
        if(pcStateManager == null)
        {
            return false;
        } else
        {
            return pcStateManager.isTransactional();
        }
    }
    
    public boolean pcSerializing()
    {
        if(pcStateManager == null)
        {
            return false;
        } else
        {
            return pcStateManager.serializing();
        }
    }
    
    // Without a state manager the dirty mark is dropped, since there is nothing to record it.
    public void pcDirty(String fieldName)
    {
        if(pcStateManager == null)
        {
            return;
        } else
        {
            pcStateManager.dirty(fieldName);
            return;
        }
    }
    
    public StateManager pcGetStateManager()
    {
        return pcStateManager;
    }
    
    // A managed instance asks the state manager for its version; otherwise the raw jpaVersion is
    // boxed.
    public Object pcGetVersion()
    {
        if(pcStateManager == null)
        {
            return new Integer(jpaVersion);
        } else
        {
            return pcStateManager.getVersion();
        }
    }
    
    // Synchronized so that concurrent replacements are serialized; an existing state manager
    // decides what replaces it.
    public synchronized void pcReplaceStateManager(StateManager stateManager)
        throws SecurityException
    {
        if(pcStateManager != null)
        {
            pcStateManager = pcStateManager.replaceStateManager(stateManager);
            return;
        } else
        {
            pcStateManager = stateManager;
            return;
        }
    }
    
    // Both overloads that copy key fields into an object id always throw InternalException.
    public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object oid)
    {
        throw new InternalException();
    }
    
    public void pcCopyKeyFieldsToObjectId(Object oid)
    {
        throw new InternalException();
    }
    
    // Index pcInheritedFieldCount + 3 is jpaId, so the id's long value goes to the consumer as
    // that field.
    public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer, Object oid)
    {
        LongId longId = (LongId)oid;
        consumer.storeLongField(pcInheritedFieldCount + 3, longId.getId());
    }
    
    // Assigns the LongId's value directly to jpaId, with no state-manager call.
    public void pcCopyKeyFieldsFromObjectId(Object oid)
    {
        LongId longId = (LongId)oid;
        jpaId = longId.getId();
    }
    
    public Object pcNewObjectIdInstance(Object key)
    {
        // Builds an object id from a String key; any other key type fails at the cast.
        return new LongId(DataElement.dataElementClass != null ? DataElement.dataElementClass : (DataElement.dataElementClass = DataElement.loadClass("com.elronor.alerts.DataElement")), (String)key);
    }
    
    public Object pcNewObjectIdInstance()
    {
        // Wraps the current jpaId, so for an element not yet persisted the id holds 0.
        return new LongId(DataElement.dataElementClass != null ? DataElement.dataElementClass : (DataElement.dataElementClass = DataElement.loadClass("com.elronor.alerts.DataElement")), jpaId);
    }
    
    // Each pcGet helper first calls accessingField with the field's index when managed, so the
    // state manager can load the field (for example the lazy parent) before the raw value is
    // returned.
    private static final DataType pcGetdataType(DataElement element)
    {
        if(element.pcStateManager == null)
        {
            return element.dataType;
        } else
        {
            int i = pcInheritedFieldCount + 0;
            element.pcStateManager.accessingField(i);
            return element.dataType;
        }
    }
    
    // Each pcSet helper, when managed, hands the old and new values to the state manager and does
    // not assign the field itself; only an unmanaged instance is written directly.
    private static final void pcSetdataType(DataElement element, DataType dataType)
    {
        if(element.pcStateManager == null)
        {
            element.dataType = dataType;
            return;
        } else
        {
            element.pcStateManager.settingObjectField(element, pcInheritedFieldCount + 0, element.dataType, dataType, 0);
            return;
        }
    }
    
    private static final String pcGetdbValue(DataElement element)
    {
        if(element.pcStateManager == null)
        {
            return element.dbValue;
        } else
        {
            int i = pcInheritedFieldCount + 1;
            element.pcStateManager.accessingField(i);
            return element.dbValue;
        }
    }
    
    private static final void pcSetdbValue(DataElement element, String dbValue)
    {
        if(element.pcStateManager == null)
        {
            element.dbValue = dbValue;
            return;
        } else
        {
            element.pcStateManager.settingStringField(element, pcInheritedFieldCount + 1, element.dbValue, dbValue, 0);
            return;
        }
    }
    
    private static final boolean pcGetisNameInternalId(DataElement element)
    {
        if(element.pcStateManager == null)
        {
            return element.isNameInternalId;
        } else
        {
            int i = pcInheritedFieldCount + 2;
            element.pcStateManager.accessingField(i);
            return element.isNameInternalId;
        }
    }
    
    private static final void pcSetisNameInternalId(DataElement element, boolean isNameInternalId)
    {
        if(element.pcStateManager == null)
        {
            element.isNameInternalId = isNameInternalId;
            return;
        } else
        {
            element.pcStateManager.settingBooleanField(element, pcInheritedFieldCount + 2, element.isNameInternalId, isNameInternalId, 0);
            return;
        }
    }
    
    private static final long pcGetjpaId(DataElement element)
    {
        if(element.pcStateManager == null)
        {
            return element.jpaId;
        } else
        {
            int i = pcInheritedFieldCount + 3;
            element.pcStateManager.accessingField(i);
            return element.jpaId;
        }
    }
    
    private static final void pcSetjpaId(DataElement element, long jpaId)
    {
        if(element.pcStateManager == null)
        {
            element.jpaId = jpaId;
            return;
        } else
        {
            element.pcStateManager.settingLongField(element, pcInheritedFieldCount + 3, element.jpaId, jpaId, 0);
            return;
        }
    }
    
    private static final int pcGetjpaVersion(DataElement element)
    {
        if(element.pcStateManager == null)
        {
            return element.jpaVersion;
        } else
        {
            int i = pcInheritedFieldCount + 4;
            element.pcStateManager.accessingField(i);
            return element.jpaVersion;
        }
    }
    
    private static final void pcSetjpaVersion(DataElement element, int jpaVersion)
    {
        // Besides setting the version, an unmanaged write sets pcVersionInit, the same mark
        // pcReplaceField sets for index 4.
        if(element.pcStateManager == null)
        {
            element.jpaVersion = jpaVersion;
            element.pcVersionInit = true;
            return;
        } else
        {
            element.pcStateManager.settingIntField(element, pcInheritedFieldCount + 4, element.jpaVersion, jpaVersion, 0);
            return;
        }
    }
    
    private static final String pcGetname(DataElement element)
    {
        if(element.pcStateManager == null)
        {
            return element.name;
        } else
        {
            int i = pcInheritedFieldCount + 5;
            element.pcStateManager.accessingField(i);
            return element.name;
        }
    }
    
    private static final void pcSetname(DataElement element, String name)
    {
        if(element.pcStateManager == null)
        {
            element.name = name;
            return;
        } else
        {
            element.pcStateManager.settingStringField(element, pcInheritedFieldCount + 5, element.name, name, 0);
            return;
        }
    }
    
    private static final SourceData pcGetparent(DataElement element)
    {
        if(element.pcStateManager == null)
        {
            return element.parent;
        } else
        {
            int i = pcInheritedFieldCount + 6;
            element.pcStateManager.accessingField(i);
            return element.parent;
        }
    }
    
    private static final void pcSetparent(DataElement element, SourceData parent)
    {
        if(element.pcStateManager == null)
        {
            element.parent = parent;
            return;
        } else
        {
            element.pcStateManager.settingObjectField(element, pcInheritedFieldCount + 6, element.parent, parent, 0);
            return;
        }
    }
    
    // A managed instance answers from its state manager; an unmanaged one is checked, in order,
    // for a detached-state marker, a non-zero version and a loaded version, and null means the
    // state cannot be decided.
    public Boolean pcIsDetached()
    {
        if(pcStateManager != null)
        {
            if(pcStateManager.isDetached())
            {
                return Boolean.TRUE;
            } else
            {
                return Boolean.FALSE;
            }
        }
        // The DESERIALIZED marker alone does not count as detached; any other non-null marker
        // does.
        if(pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED)
        {
            return Boolean.TRUE;
        }
        if(jpaVersion != 0)
        {
            return Boolean.TRUE;
        }
        if(pcVersionInit)
        {
            return Boolean.TRUE;
        } else
        {
            return null;
        }
    }
    
    public Object pcGetDetachedState()
    {
        return pcDetachedState;
    }
    
    public void pcSetDetachedState(Object detachedState)
    {
        pcDetachedState = detachedState;
    }

	// Must read in exactly the order writeExternal writes: detached state, state manager, then the
	// seven fields in pcFieldNames order.
	@Override
	public void readExternal(ObjectInput stream) throws IOException,
			ClassNotFoundException {
		pcReadUnmanaged(stream);
		pcSetDetachedState(stream.readObject());
		pcReplaceStateManager((StateManager) stream.readObject());
		dataType = (DataType) stream.readObject();
		// Once dataType is read, a restored state manager is told that the detached instance was
		// deserialized.
		if (pcStateManager != null)
			pcStateManager.proxyDetachedDeserialized(0);
		dbValue = (String) stream.readObject();
		isNameInternalId = stream.readBoolean();
		jpaId = stream.readLong();
		jpaVersion = stream.readInt();
		name = (String) stream.readObject();
		// value is not part of the stream, so after this method it holds whatever it had before,
		// until postLoad rebuilds it.
		parent = (SourceData) stream.readObject();
	}

	protected void pcReadUnmanaged(ObjectInput stream) throws IOException,
			ClassNotFoundException {
	}

	// When a state manager is attached and writeDetached reports that it wrote the instance,
	// nothing more is written here.
	@Override
	public void writeExternal(ObjectOutput stream) throws IOException {
		pcWriteUnmanaged(stream);
		if (pcStateManager != null) {
			if (pcStateManager.writeDetached(stream))
				return;
		} else {
			// An unmanaged instance writes its detached state and then null where the state
			// manager would go, matching the two objects readExternal reads first.
			stream.writeObject(pcGetDetachedState());
			stream.writeObject(null);
		}
		// Writes the seven managed fields in pcFieldNames order; readExternal depends on this
		// exact order and on the primitive write methods used for the flag, id and version.
		stream.writeObject(dataType);
		stream.writeObject(dbValue);
		stream.writeBoolean(isNameInternalId);
		stream.writeLong(jpaId);
		stream.writeInt(jpaVersion);
		stream.writeObject(name);
		stream.writeObject(parent);
	}

	protected void pcWriteUnmanaged(ObjectOutput stream) throws IOException {
	}
}
