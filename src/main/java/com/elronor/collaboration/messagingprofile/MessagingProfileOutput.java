/*
 * Maps one messaging profile output row in MessagingProfileOutputs and implements OpenJPA's
 * PersistenceCapable contract by hand so the runtime can track it. Each public accessor calls a
 * static pc helper. With no StateManager attached, the helper reads or writes the field directly;
 * otherwise it reports the read or change to the StateManager under the field's managed index.
 * That index is the field's alphabetical position in pcFieldNames plus pcInheritedFieldCount, and
 * the replace, provide and copy switches use the same index. Externalizable writes the detached
 * state and StateManager before the fields, and readExternal must read them back in that order.
 */
package com.elronor.collaboration.messagingprofile;

import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.persistence.AbstractPersistableObject;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

@Entity
@Table(name = "MessagingProfileOutputs")
@edu.umd.cs.findbugs.annotations.SuppressWarnings( value = { "UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR",
	"NP_BOOLEAN_RETURN_NULL" }, justification = "these findbugs are in the OpenJPA code, not fixable from our code." )
public class MessagingProfileOutput extends AbstractPersistableObject implements PersistenceCapable, Externalizable
{

  // Primary key generated when the row is stored. It is the key field at managed index 3, and
  // pcNewObjectIdInstance and pcCopyKeyFieldsFromObjectId carry it in a LongId.
  @Id
  @Column(name = "OID")
  @GeneratedValue
  private long jpaId;

  // Optimistic-lock version kept in the JdoVersion column. When no StateManager is attached,
  // pcIsDetached treats a nonzero value as proof that the instance was loaded and then detached.
  @Version
  @Column(name = "JdoVersion")
  private int jpaVersion;

  // Managed index 5. Both named constructors set it.
  @Column(name = "Name")
  private String name;

  // Managed index 7. It is false unless a constructor or setter sets it.
  @Column(name = "UseEnvelopingProfile")
  private boolean useEnvelopingProfile;
  
  // Managed index 2. It is stored as a plain string column, with no link to any other entity.
  @Column(name = "DeliveryProfile")
  private String deliveryProfile;
  
  // Managed index 6. Both flags default to false under the single-argument and no-argument
  // constructors.
  @Column(name = "SpecifyDeliveryExchange")
  private boolean specifyDeliveryExchange;
  // Only persist cascades, so persisting a new output also persists a new ExchangePoint, while
  // merge and remove do not reach it. With lazy fetch the value may be absent until it is read
  // through getDeliveryExchange.
  @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
  @JoinColumn(name = "ExchangePointOID")
  private ExchangePoint deliveryExchange;
  
  // Managed index 1. It is stored as a string column next to the ExchangePointOID foreign key.
  @Column(name = "DeliveryExchangeOverrideId")
  private String deliveryExchangeOverrideId;

  // Only the name is set. The flags stay false, and deliveryProfile, deliveryExchange and
  // deliveryExchangeOverrideId stay null.
  public MessagingProfileOutput(String name)
  {
    this.name = name;
  }

  // Assigns fields directly instead of using the pc setters. A freshly built instance has no
  // StateManager yet, so nothing needs to be told about these values.
  public MessagingProfileOutput(String name, boolean useEnvelopingProfile,
		  String deliveryProfile, boolean specifyDeliveryExchange,
		  ExchangePoint deliveryExchange, String deliveryExchangeOverrideId)
  {
    this.name = name;
    this.useEnvelopingProfile = useEnvelopingProfile;
    this.deliveryProfile = deliveryProfile;
    this.specifyDeliveryExchange = specifyDeliveryExchange;
    this.deliveryExchange = deliveryExchange;
    this.deliveryExchangeOverrideId = deliveryExchangeOverrideId;
  }

  // Goes through pcGetjpaId, so a managed instance reports the read before the id is returned.
  public long getJpaId()
  {
    return pcGetjpaId(this);
  }

  // On a managed instance the StateManager is told about the read first; unmanaged instances
  // return the raw field.
  public int getJpaVersion()
  {
    return pcGetjpaVersion(this);
  }

  public String getName()
  {
    return pcGetname(this);
  }

  // When the instance is managed, the field is not assigned here. The old and new values go to the
  // StateManager, which decides how the change is stored.
  public void setName(String name)
  {
    pcSetname(this, name);
  }

  public boolean isUseEnvelopingProfile()
  {
    return pcGetuseEnvelopingProfile(this);
  }

  public void setUseEnvelopingProfile(boolean useEnvelopingProfile)
  {
    pcSetuseEnvelopingProfile(this, useEnvelopingProfile);
  }

	public String getDeliveryProfile() {
		return pcGetdeliveryProfile(this);
	}
	
	public void setDeliveryProfile(String deliveryProfile) {
		pcSetdeliveryProfile(this, deliveryProfile);
	}

	public boolean isSpecifyDeliveryExchange() {
		return pcGetspecifyDeliveryExchange(this);
	}
	
	public void setSpecifyDeliveryExchange(boolean specifyDeliveryExchange) {
		pcSetspecifyDeliveryExchange(this, specifyDeliveryExchange);
	}
	
	// Because the relation is lazy, the accessingField call inside pcGetdeliveryExchange gives the
	// StateManager a chance to load the ExchangePoint. Reading the field directly could see null
	// on an instance whose relation has not been fetched.
	public ExchangePoint getDeliveryExchange()
	{
		return pcGetdeliveryExchange(this);
	}
	
	public void setDeliveryExchange(ExchangePoint deliveryExchange) {
		pcSetdeliveryExchange(this, deliveryExchange);
	}
	    public String getDeliveryExchangeOverrideId() {
	    	return pcGetdeliveryExchangeOverrideId(this);	
	    }
	    
	    public void setDeliveryExchangeOverrideId(String deliveryExchangeOverrideId) {
			pcSetdeliveryExchangeOverrideId(this, deliveryExchangeOverrideId);	
		}

	

// PersistenceCapable implementation
//

  /**
   * Return enhancement contract version.
   *
   * @return <code>2</code>
   */
  public int pcGetEnhancementContractVersion () {
    return 2;
  }

// Externalizable implementation

  /**
   * {@inheritDoc}
   *
   * @param   in   the stream to read data from in order to restore the object.
   * @exception   IOException   if I/O errors occur.
   * @exception   ClassNotFoundException   If the class for an object being
   * restored cannot be found.
   */
  @Override
  public void readExternal (ObjectInput in)
    throws IOException, ClassNotFoundException {
    // Reads in exactly the order writeExternal writes: unmanaged data, detached state,
    // StateManager, then the eight fields sorted by name. Changing one side alone shifts every
    // later read onto the wrong value.
    pcReadUnmanaged (in);
    pcSetDetachedState (in.readObject ());
    // This is null when the writer had no StateManager. On a fresh instance pcReplaceStateManager
    // then simply stores null.
    StateManager sm = (StateManager) in.readObject ();
    pcReplaceStateManager (sm);
    // [[[ Begin generated persistence code ]]]
    deliveryExchange = (ExchangePoint) in.readObject ();
    deliveryExchangeOverrideId = (String) in.readObject ();
    deliveryProfile = (String) in.readObject ();
    jpaId = in.readLong ();
    jpaVersion = in.readInt ();
    name = (String) in.readObject ();
    specifyDeliveryExchange = in.readBoolean ();
    useEnvelopingProfile = in.readBoolean ();
    // [[[ End generated persistence code ]]]
  }

  /**
   * This method is a no op.
   *
   * @param in the <code>ObjectInput</code> to read unmanaged fields from
   * @throws IOException general input/output exception
   * @throws ClassNotFoundException class not found during deserialization
   */
  protected void pcReadUnmanaged (ObjectInput in)
    throws IOException, ClassNotFoundException {
    // do nothing by default
  }

  /**
   * {@inheritDoc}
   *
   * @param   out   the stream to write the object to.
   * @exception   IOException   if I/O errors occur.
   */
  @Override
  public void writeExternal (ObjectOutput out) throws IOException {
    // Unmanaged data goes first, so pcReadUnmanaged finds it at the start of the stream.
    pcWriteUnmanaged (out);
    if (pcStateManager != null) {
      // When the attached StateManager writes the detached form itself and returns true, the field
      // values below are not written at all.
      if (pcStateManager.writeDetached (out))
        return;
    } else {
      // With no StateManager, the stream receives the detached state followed by a null in the
      // slot that readExternal reads back as the StateManager.
      Object detachedState = pcGetDetachedState ();
      out.writeObject (detachedState);
      out.writeObject (null);
    }
    // [[[ Begin generated persistence code ]]]
    out.writeObject (deliveryExchange);
    out.writeObject (deliveryExchangeOverrideId);
    out.writeObject (deliveryProfile);
    out.writeLong (jpaId);
    out.writeInt (jpaVersion);
    out.writeObject (name);
    out.writeBoolean (specifyDeliveryExchange);
    out.writeBoolean (useEnvelopingProfile);
    // [[[ End generated persistence code ]]]
  }

  /**
   * This method is a no op.
   *
   * @param out the <code>ObjectOutput</code> to write unmanaged fields to
   * @throws IOException general input/output exception
   */
  protected void pcWriteUnmanaged (ObjectOutput out)
    throws IOException {
    // do nothing by default
  }

// Generated persistence code follows.  Do not modify!

// [[[ Begin generated persistence code ]]]
      
      /**
       * The name of each managed field.
       */
      private static String[] pcFieldNames = {
          "deliveryExchange", "deliveryExchangeOverrideId", "deliveryProfile", "jpaId",
          "jpaVersion", "name", "specifyDeliveryExchange", "useEnvelopingProfile",
      };
      
      /**
       * The type of each managed field.
       */
      private static Class[] pcFieldTypes = {
          (MessagingProfileOutput.class$com$elronor$collaboration$transport$ExchangePoint == null ? (MessagingProfileOutput.class$com$elronor$collaboration$transport$ExchangePoint = class$(
              "com.elronor.collaboration.transport.ExchangePoint")) : MessagingProfileOutput.class$com$elronor$collaboration$transport$ExchangePoint), (MessagingProfileOutput.class$java$lang$String == null ? (MessagingProfileOutput.class$java$lang$String = class$(
              "java.lang.String")) : MessagingProfileOutput.class$java$lang$String), (MessagingProfileOutput.class$java$lang$String == null ? (MessagingProfileOutput.class$java$lang$String = class$(
              "java.lang.String")) : MessagingProfileOutput.class$java$lang$String), Long.TYPE,
          Integer.TYPE,
          (MessagingProfileOutput.class$java$lang$String == null ? (MessagingProfileOutput.class$java$lang$String = class$(
              "java.lang.String")) : MessagingProfileOutput.class$java$lang$String), Boolean.TYPE,
          Boolean.TYPE,
      };
      
      /**
       * The flags of each managed field.
       */
      private static byte[] pcFieldFlags = {
          21, 26, 26, 26, 21, 26, 26, 26,
      };
  
      // Never assigned in this class, so it stays 0 and each relative index equals the absolute
      // one. Every index check still subtracts it before choosing a field.
      private static int pcInheritedFieldCount;
      // Left null and passed to PCRegistry.register, so no persistence-capable superclass is
      // recorded for this type.
      private static Class pcPCSuperclass;
      // Set once jpaVersion has been stored through pcReplaceField or through pcSetjpaVersion
      // without a StateManager. This lets pcIsDetached answer TRUE even when the version value is
      // still 0.
      protected transient boolean pcVersionInit;
      // Null while the object is transient or detached without a manager. Every pc helper and
      // query branches on it.
      protected transient StateManager pcStateManager;
      // Class caches filled on first need through class$ and then reused by the type table, the
      // registration call and the object-id code.
      static Class class$com$elronor$collaboration$transport$ExchangePoint;
      static Class class$java$lang$String;
      static Class class$com$elronor$collaboration$messagingprofile$MessagingProfileOutput;
      static {
        // Registers the field metadata and a blank instance with PCRegistry when the class
        // initializes. The name, type and flag arrays are declared above this block, so they are
        // already filled when it runs; they must stay in the same order the switch statements use.
        PCRegistry.register((class$com$elronor$collaboration$messagingprofile$MessagingProfileOutput == null
            ? (class$com$elronor$collaboration$messagingprofile$MessagingProfileOutput = class$(
                "com.elronor.collaboration.messagingprofile.MessagingProfileOutput"))
            : class$com$elronor$collaboration$messagingprofile$MessagingProfileOutput),
            pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "MessagingProfileOutput",
            new MessagingProfileOutput());
      }
      
      // Needed by JPA, by Externalizable restoration, by both pcNewInstance variants and by the
      // registry instance above.
      public MessagingProfileOutput() {
      }
      // Must equal the length of pcFieldNames and the number of switch cases, 0 through 7.
      protected static int pcGetManagedFieldCount() {
        return 8;
      }
      // Resets every managed field to its Java default but leaves pcVersionInit and
      // pcDetachedState as they are.
      protected void pcClearFields() {
        jpaId = 0l;
        jpaVersion = 0;
        name = null;
        useEnvelopingProfile = false;
        deliveryProfile = null;
        specifyDeliveryExchange = false;
        deliveryExchange = null;
        deliveryExchangeOverrideId = null;
      }
      // Binds a fresh instance to sm. With clear false the fields keep what the no-argument
      // constructor left, which here are the same defaults that pcClearFields sets.
      public PersistenceCapable pcNewInstance(StateManager sm,
          boolean clear) {
        MessagingProfileOutput result = new MessagingProfileOutput();
        if (clear) {
          result.pcClearFields();
        }
        result.pcStateManager = sm;
        return result;
      }
      
      // Also copies the id into jpaId. oid must be a LongId, or the cast in
      // pcCopyKeyFieldsFromObjectId throws ClassCastException.
      public PersistenceCapable pcNewInstance(StateManager sm, Object oid,
          boolean clear) {
        MessagingProfileOutput result = new MessagingProfileOutput();
        if (clear) {
          result.pcClearFields();
        }
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
      }
      // Both variants throw InternalException unconditionally, so ids for this type can only come
      // from pcNewObjectIdInstance.
      public void pcCopyKeyFieldsToObjectId(FieldSupplier fs, Object oid) {
        throw new InternalException();
      }
      public void pcCopyKeyFieldsToObjectId(Object o) {
        throw new InternalException();
      }
      // Hands the id's long value to the consumer under index 3 plus pcInheritedFieldCount, which
      // is jpaId. With the count at 0 that is index 3.
      public void pcCopyKeyFieldsFromObjectId(FieldConsumer fm,
          Object obj) {
        LongId oid = (LongId) obj;
        fm.storeLongField(3 + pcInheritedFieldCount, oid.getId());
      }
      public void pcCopyKeyFieldsFromObjectId(Object obj) {
        LongId oid = (LongId) obj;
        jpaId = oid.getId();
      }
      // Builds a LongId for this class from the id's string form. An oid that is not a String
      // fails the cast with ClassCastException.
      public Object pcNewObjectIdInstance(Object oid) {
        return new LongId((class$com$elronor$collaboration$messagingprofile$MessagingProfileOutput == null
            ? (class$com$elronor$collaboration$messagingprofile$MessagingProfileOutput = class$(
                "com.elronor.collaboration.messagingprofile.MessagingProfileOutput"))
            : class$com$elronor$collaboration$messagingprofile$MessagingProfileOutput), (String) oid);
      }
      // Wraps whatever jpaId currently holds, which is 0 until a value has been assigned.
      public Object pcNewObjectIdInstance() {
        return new LongId((class$com$elronor$collaboration$messagingprofile$MessagingProfileOutput == null
            ? (class$com$elronor$collaboration$messagingprofile$MessagingProfileOutput = class$(
                "com.elronor.collaboration.messagingprofile.MessagingProfileOutput"))
            : class$com$elronor$collaboration$messagingprofile$MessagingProfileOutput), jpaId);
      }
      // Pulls one field's value from the StateManager and stores it directly. For example,
      // fieldIndex 5 with no inherited fields gives relativeIndex 5, which is name. A negative
      // relative index or one above 7 throws IllegalArgumentException.
      public void pcReplaceField(int fieldIndex) {
        int relativeIndex = fieldIndex - pcInheritedFieldCount;
        if (relativeIndex < 0) {
          throw new IllegalArgumentException();
        }
        switch (relativeIndex) {
          case 0:
            this.deliveryExchange = (ExchangePoint) pcStateManager.replaceObjectField(this, fieldIndex);
            return;
          case 1:
            this.deliveryExchangeOverrideId = pcStateManager.replaceStringField(this, fieldIndex);
            return;
          case 2:
            this.deliveryProfile = pcStateManager.replaceStringField(this, fieldIndex);
            return;
          case 3:
            this.jpaId = pcStateManager.replaceLongField(this, fieldIndex);
            return;
          case 4:
            this.jpaVersion = pcStateManager.replaceIntField(this, fieldIndex);
            // Records that the version was loaded even when its value is 0, which pcIsDetached
            // relies on.
            this.pcVersionInit = true;
            return;
          case 5:
            this.name = pcStateManager.replaceStringField(this, fieldIndex);
            return;
          case 6:
            this.specifyDeliveryExchange = pcStateManager.replaceBooleanField(this, fieldIndex);
            return;
          case 7:
            this.useEnvelopingProfile = pcStateManager.replaceBooleanField(this, fieldIndex);
            return;
          default:
            throw new IllegalArgumentException();
        }
      }
      // Stops at the first invalid index with IllegalArgumentException, leaving the earlier fields
      // already replaced.
      public void pcReplaceFields(int[] fields) {
        for (int i = 0; i < fields.length; i++) {
          pcReplaceField(fields[i]);
        }
      }
      // Works in the opposite direction from pcReplaceField: it pushes one field's current value
      // to the StateManager, using the same index mapping and the same bounds checks.
      public void pcProvideField(int fieldIndex) {
        int relativeIndex = fieldIndex - pcInheritedFieldCount;
        if (relativeIndex < 0) {
          throw new IllegalArgumentException();
        }
        switch (relativeIndex) {
          case 0:
            pcStateManager.providedObjectField(this, fieldIndex, this.deliveryExchange);
            return;
          case 1:
            pcStateManager.providedStringField(this, fieldIndex, this.deliveryExchangeOverrideId);
            return;
          case 2:
            pcStateManager.providedStringField(this, fieldIndex, this.deliveryProfile);
            return;
          case 3:
            pcStateManager.providedLongField(this, fieldIndex, this.jpaId);
            return;
          case 4:
            pcStateManager.providedIntField(this, fieldIndex, this.jpaVersion);
            return;
          case 5:
            pcStateManager.providedStringField(this, fieldIndex, this.name);
            return;
          case 6:
            pcStateManager.providedBooleanField(this, fieldIndex, this.specifyDeliveryExchange);
            return;
          case 7:
            pcStateManager.providedBooleanField(this, fieldIndex, this.useEnvelopingProfile);
            return;
          default:
            throw new IllegalArgumentException();
        }
      }
      public void pcProvideFields(int[] fields) {
        for (int i = 0; i < fields.length; i++) {
          pcProvideField(fields[i]);
        }
      }
      // Copies one field straight from source without telling any StateManager. References such as
      // deliveryExchange end up shared between the two objects rather than duplicated.
      protected void pcCopyField(MessagingProfileOutput source, int fieldIndex) {
        int relativeIndex = fieldIndex - pcInheritedFieldCount;
        if (relativeIndex < 0) {
          throw new IllegalArgumentException();
        }
        switch (relativeIndex) {
          case 0:
            this.deliveryExchange = source.deliveryExchange;
            return;
          case 1:
            this.deliveryExchangeOverrideId = source.deliveryExchangeOverrideId;
            return;
          case 2:
            this.deliveryProfile = source.deliveryProfile;
            return;
          case 3:
            this.jpaId = source.jpaId;
            return;
          case 4:
            this.jpaVersion = source.jpaVersion;
            return;
          case 5:
            this.name = source.name;
            return;
          case 6:
            this.specifyDeliveryExchange = source.specifyDeliveryExchange;
            return;
          case 7:
            this.useEnvelopingProfile = source.useEnvelopingProfile;
            return;
          default:
            throw new IllegalArgumentException();
        }
      }
      // Both instances must share one StateManager, and it must not be null. A mismatch throws
      // IllegalArgumentException; two unmanaged instances pass that check and then throw
      // IllegalStateException.
      public void pcCopyFields(Object other, int[] fields) {
        if (this.pcStateManager != ((MessagingProfileOutput) other).pcStateManager) {
          throw new IllegalArgumentException();
        }
        if (this.pcStateManager == null) {
          throw new IllegalStateException();
        }
        for (int i = 0; i < fields.length; i++) {
          pcCopyField((MessagingProfileOutput) other, fields[i]);
        }
      }
      private static final void pcSetjpaId(MessagingProfileOutput instance, long val) {
        if (instance.pcStateManager == null) {
          instance.jpaId = val;
        } else {
          instance.pcStateManager.settingLongField(instance, pcInheritedFieldCount + 3, instance.jpaId, val, 0);
        }
      }
      // Every pc getter follows this pattern: read directly when unmanaged, otherwise call
      // accessingField first so the StateManager can load the value before the raw field is
      // returned.
      private static final long pcGetjpaId(MessagingProfileOutput instance) {
        if (instance.pcStateManager == null) {
          return instance.jpaId;
        }
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 3);
        return instance.jpaId;
      }
      // Every pc setter follows this pattern: unmanaged instances assign directly, while managed
      // ones pass the index, the old value, the new value and 0 to the StateManager without
      // assigning the field themselves.
      private static final void pcSetuseEnvelopingProfile(MessagingProfileOutput instance, boolean val) {
        if (instance.pcStateManager == null) {
          instance.useEnvelopingProfile = val;
        } else {
          instance.pcStateManager.settingBooleanField(instance, pcInheritedFieldCount + 7, instance.useEnvelopingProfile, val, 0);
        }
      }
      private static final boolean pcGetuseEnvelopingProfile(MessagingProfileOutput instance) {
        if (instance.pcStateManager == null) {
          return instance.useEnvelopingProfile;
        }
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 7);
        return instance.useEnvelopingProfile;
      }
      private static final void pcSetname(MessagingProfileOutput instance, String val) {
        if (instance.pcStateManager == null) {
          instance.name = val;
        } else {
          instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 5, instance.name, val, 0);
        }
      }
      private static final String pcGetname(MessagingProfileOutput instance) {
        if (instance.pcStateManager == null) {
          return instance.name;
        }
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 5);
        return instance.name;
      }
      private static final void pcSetdeliveryExchangeOverrideId(MessagingProfileOutput instance, String val) {
        if (instance.pcStateManager == null) {
          instance.deliveryExchangeOverrideId = val;
        } else {
          instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 1, instance.deliveryExchangeOverrideId, val, 0);
        }
      }
      private static final String pcGetdeliveryExchangeOverrideId(MessagingProfileOutput instance) {
        if (instance.pcStateManager == null) {
          return instance.deliveryExchangeOverrideId;
        }
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 1);
        return instance.deliveryExchangeOverrideId;
      }
      private static final void pcSetspecifyDeliveryExchange(MessagingProfileOutput instance, boolean val) {
        if (instance.pcStateManager == null) {
          instance.specifyDeliveryExchange = val;
        } else {
          instance.pcStateManager.settingBooleanField(instance, pcInheritedFieldCount + 6, instance.specifyDeliveryExchange, val, 0);
        }
      }
      private static final boolean pcGetspecifyDeliveryExchange(MessagingProfileOutput instance) {
        if (instance.pcStateManager == null) {
          return instance.specifyDeliveryExchange;
        }
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 6);
        return instance.specifyDeliveryExchange;
      }
      // Uses index 0 plus the inherited count. The offset in each helper must match the field's
      // position in pcFieldNames and in the switch cases, or reads and writes get reported for the
      // wrong field.
      private static final void pcSetdeliveryExchange(MessagingProfileOutput instance, ExchangePoint val) {
        if (instance.pcStateManager == null) {
          instance.deliveryExchange = val;
        } else {
          instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 0, instance.deliveryExchange, val, 0);
        }
      }
      private static final ExchangePoint pcGetdeliveryExchange(MessagingProfileOutput instance) {
        if (instance.pcStateManager == null) {
          return instance.deliveryExchange;
        }
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 0);
        return instance.deliveryExchange;
      }
      private static final void pcSetjpaVersion(MessagingProfileOutput instance, int val) {
        if (instance.pcStateManager == null) {
          instance.jpaVersion = val;
          instance.pcVersionInit = true;
        } else {
          instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 4, instance.jpaVersion, val, 0);
        }
      }
      private static final int pcGetjpaVersion(MessagingProfileOutput instance) {
        if (instance.pcStateManager == null) {
          return instance.jpaVersion;
        }
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 4);
        return instance.jpaVersion;
      }
      private static final void pcSetdeliveryProfile(MessagingProfileOutput instance, String val) {
        if (instance.pcStateManager == null) {
          instance.deliveryProfile = val;
        } else {
          instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 2, instance.deliveryProfile, val, 0);
        }
      }
      private static final String pcGetdeliveryProfile(MessagingProfileOutput instance) {
        if (instance.pcStateManager == null) {
          return instance.deliveryProfile;
        }
        instance.pcStateManager.accessingField(pcInheritedFieldCount + 2);
        return instance.deliveryProfile;
      }
      
      // Converts ClassNotFoundException into NoClassDefFoundError with the same message, so a
      // missing class makes the static tables and registration fail at once.
      static Class class$(String className) {
        try {
          return Class.forName(className);
        } catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
        }
      }
// [[[ End generated persistence code ]]]

// OpenJPA runtime added code follows.  Do not modify!

// [[[ Begin OpenJPA added persistence code ]]]
    public Object pcGetGenericContext () {
    // This query and the ones after it return a neutral null or false when no StateManager is
    // attached, rather than throwing.
    if (pcStateManager == null)
            return null;
    return pcStateManager.getGenericContext ();
}
  @Override
  public Object pcFetchObjectId () {
    if (pcStateManager == null)
      return null;
    return pcStateManager.fetchObjectId();
  }
  @Override
  public boolean pcIsDeleted () {
    if (pcStateManager == null)
      return false;
    return pcStateManager.isDeleted ();
  }
  // Copies the manager to a local so both calls use the same one. dirtyCheck gives it a chance to
  // detect changes before isDirty is read.
  public boolean pcIsDirty () {
    if (pcStateManager == null)
      return false;
    StateManager sm = pcStateManager;
    RedefinitionHelper.dirtyCheck (sm);
    return sm.isDirty ();
  }
  public boolean pcIsNew () {
    if (pcStateManager == null)
      return false;
    return pcStateManager.isNew ();
  }
  public boolean pcIsPersistent () {
    if (pcStateManager == null)
      return false;
    return pcStateManager.isPersistent ();
  }
  public boolean pcIsTransactional () {
    if (pcStateManager == null)
      return false;
    return pcStateManager.isTransactional ();
  }
  public boolean pcSerializing () {
    if (pcStateManager == null)
      return false;
    return pcStateManager.serializing ();
  }
  // Silently ignored on an unmanaged instance.
  public void pcDirty (String member) {
    if (pcStateManager == null)
      return;
    pcStateManager.dirty (member);
  }
  @Override
  public StateManager pcGetStateManager () {
    return pcStateManager;
  }
  // Unmanaged instances box their own jpaVersion, so 3 becomes Integer 3; managed ones defer to
  // the StateManager.
  public Object pcGetVersion () {
    if (pcStateManager == null)
      return new Integer (jpaVersion);
    return pcStateManager.getVersion ();
  }
  // Synchronized so concurrent swaps cannot interleave. An existing StateManager chooses what
  // replaces it through replaceStateManager, and only an empty field takes sm directly.
  public synchronized void pcReplaceStateManager (StateManager sm)
    throws SecurityException {
    if (pcStateManager != null)
      pcStateManager = pcStateManager.replaceStateManager (sm);
    else
      pcStateManager = sm;
  }
  // A StateManager's own answer comes first. Otherwise TRUE results from detached state that is
  // neither null nor DESERIALIZED, from a nonzero version, or from a loaded version. Failing all
  // of these the result is null. For example, a new object with version 0 that was never loaded
  // returns null.
  public Boolean pcIsDetached () {
    if (pcStateManager != null)
      return (pcStateManager.isDetached ()) ? Boolean.TRUE : Boolean.FALSE;
    if (pcGetDetachedState() != null
        && pcGetDetachedState() != PersistenceCapable.DESERIALIZED)
      return Boolean.TRUE;
    if (jpaVersion != 0)
      return Boolean.TRUE;
    if (pcVersionInit)
        return Boolean.TRUE;
    return null;
  }
 // Carried across serialization only by the explicit write in writeExternal and the matching read
 // in readExternal.
 private transient Object pcDetachedState;
  public Object pcGetDetachedState() {
    return pcDetachedState;
  }
  public void pcSetDetachedState(Object state) {
    pcDetachedState = state;
  }
// [[[ End OpenJPA added persistence code ]]]
  
}
