/*
 * Persists a PESIT delivery, which adds one required, lazily loaded identification-settings
 * association to the inherited delivery state. Public accessors, equality, hashing and copying all
 * reach the field through the static pcGet/pcSet helpers, which notify an attached OpenJPA
 * StateManager when one is present and touch the field directly otherwise. The pcReplaceField,
 * pcProvideField and pcCopyField methods number the field after the parent's managed fields, so
 * parent indexes are passed up the hierarchy. Externalization writes the parent's fields and then
 * this one, and readExternal must read them back in the same order.
 */
package com.elronor.collaboration.transport.pesit;

import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.transport.IntegrationDelivery;
import com.elronor.collaboration.transport.IntegrationDeliveryCriteria;
import com.elronor.lang.Copyable;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.Dependent;

/**
 * PESIT integration delivery.
 * <P>
 * Extends the base delivery with the PESIT local identification settings
 * and provides accessors to them.
 * 
 */
@Entity
@Inheritance(strategy=InheritanceType.SINGLE_TABLE)
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value="DMI_NONSERIALIZABLE_OBJECT_WRITTEN",
        justification="warning comes from OpenJpa code, unfixable from our code.")
public class PesitIntegrationDelivery
        extends IntegrationDelivery
        implements Copyable, PersistenceCapable, Externalizable {

    // The PESIT local identification settings.
    @OneToOne(cascade={CascadeType.PERSIST, CascadeType.REMOVE}, fetch=FetchType.LAZY)
    @JoinColumn(name="LocalIdentificationOID", nullable=false)
    @Dependent
    private PesitIdentificationSettings localIdentification;
    
    /**
     * Constructor with parameters.
     * 
     * @param localParty The local party for this integration.
     * @param businessProtocol The business protocol for this integration.
     */
    public PesitIntegrationDelivery(LocalParty localParty,
            BusinessProtocol businessProtocol) {
        // Only the inherited state is set, so localIdentification stays null until
        // setLocalIdentification is called, although the join column is declared non-nullable.
        super(localParty, businessProtocol);
    }
    
    /**
     * Default constructor.
     */
    public PesitIntegrationDelivery() {
        // The no-argument form is what copy, both pcNewInstance variants and the registry
        // prototype use to build instances.
        super();
    }
    
    /**
     * Returns the PESIT identification settings for this integration.
     * 
     * @return The local identification settings.
     */
    public PesitIdentificationSettings getLocalIdentification() {
        // Reading through the helper lets an attached state manager load the lazily fetched
        // association before it is returned.
        return pcGetlocalIdentification(this);
    }
    
    /**
     * Sets PESIT identification settings for this integration.
     * 
     * @param localIdentification The PESIT identification settings.
     */
    public void setLocalIdentification(
            PesitIdentificationSettings localIdentification) {
        // With a state manager attached, the helper passes the old and new values to it rather
        // than assigning the field directly.
        pcSetlocalIdentification(this, localIdentification);
    }
    
    /***************************************************************************
     * Object Methods
     **************************************************************************/
    
    /**
     * Evaluates this pesit integration for equality with another object. 
     * 
     * @param obj The object to compare with for equality.
     * 
     * @return <code>true</code> if the objects are equal.
     */
    @Override
    public boolean equals(Object obj) {
        // Identity short-circuits, then type and inherited equality must hold before the
        // identification settings are compared.
        if (this == obj) {
            return true;
        } else if (!(obj instanceof PesitIntegrationDelivery)) {
            return false;
        } else if (!super.equals(obj)) {
            return false;
        }
        PesitIntegrationDelivery delivery = (PesitIntegrationDelivery) obj;
        // Null-safe comparison: two deliveries with null settings are equal here, while null
        // against non-null is unequal.
        if (pcGetlocalIdentification(this) != null ?
                !pcGetlocalIdentification(this).equals(pcGetlocalIdentification(delivery)) :
                pcGetlocalIdentification(delivery) != null) {
            return false;
        }
        return true;
    }

    /**
     * This will get our hash code.
     * 
     * @return The int representing our hashcode.
     */
    @Override
    public int hashCode() {
        // Combines the parent hash with the settings hash in the usual 31-multiplier style; for
        // example, a parent hash of 7 with null settings gives 31 * 7 + 0 = 217.
        int result = super.hashCode();
        result = 31 * result + (pcGetlocalIdentification(this) != null ?
                pcGetlocalIdentification(this).hashCode() : 0);
        return result;
    }
    
    /***************************************************************************
     * Copyable Interface Methods
     **************************************************************************/

    /**
     * @see com.elronor.lang.Copyable#copy()
     */
    public Object copy() {
        // A fresh instance is filled by copyInto, so subclass and parent copy rules are applied in
        // one place.
        Object theCopy = new PesitIntegrationDelivery();
        copyInto(theCopy);
        return theCopy;
    }
    
    /**
     * @see com.elronor.lang.Copyable#copyInto(java.lang.Object)
     */
    public void copyInto(Object obj) {
        // A null target is ignored silently; any other non-PesitIntegrationDelivery target fails
        // at the cast after the parent copy has run.
        if (obj == null) {
            return;
        }
        super.copyInto(obj);
        PesitIntegrationDelivery theCopy = (PesitIntegrationDelivery) obj;
        // The settings are deep-copied via their own copy(); when this instance has none, the
        // target keeps whatever settings it already held.
        if (pcGetlocalIdentification(this) != null) {
            pcSetlocalIdentification(theCopy,
                (PesitIdentificationSettings) pcGetlocalIdentification(this).copy());
        }
    }

  public  int pcGetEnhancementContractVersion() {
    return 2;
  }

  /**
   * The checked lookup failure is turned into an error, because the callers are static
   * initializers that cannot throw checked exceptions.
   */
  static  Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  protected  void pcClearFields() {
    // The parent's fields are cleared first, then the one field this class adds.
    super.pcClearFields();
    localIdentification = null;
  }

  /**
   * When clear is true, fields are cleared before the state manager is attached. This variant also
   * takes its key fields from the object id oid.
   */
  public  PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
    // Optionally clears fields, attaches the given state manager and then fills key fields from
    // the object id, in that order.
    PesitIntegrationDelivery result = new PesitIntegrationDelivery();
    if (clear)
      result.pcClearFields();
    result.pcStateManager = sm;
    result.pcCopyKeyFieldsFromObjectId(oid);
    return result;
  }

  public  PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
    PesitIntegrationDelivery result = new PesitIntegrationDelivery();
    if (clear)
      result.pcClearFields();
    result.pcStateManager = sm;
    return result;
  }

  /**
   * The count is the parent's managed fields plus the single localIdentification field.
   */
  protected static  int pcGetManagedFieldCount() {
    return 1
      + IntegrationDelivery.pcGetManagedFieldCount();
  }

  public  void pcReplaceField(int index) {
    // Absolute field indexes are made relative to this class; for example, if the parent manages 6
    // fields, index 6 gives i = 0 (localIdentification), while index 3 gives a negative i and is
    // handed to the parent.
    int i = index - pcInheritedFieldCount;
    if (i < 0) {
      super.pcReplaceField(index);
      return;
    }
    switch (i) {
    case 0:
      // The state manager supplies the value that replaces the current field.
      localIdentification = (PesitIdentificationSettings) pcStateManager.replaceObjectField(this, index);
      break;
    default:
      // Only one relative index exists, so any other non-negative value is rejected.
      throw new IllegalArgumentException();
    }
  }

  public  void pcReplaceFields(int[] fields) {
    for (int i = 0; i < fields.length; i++)
      pcReplaceField(fields[i]);
  }

  public  void pcProvideField(int index) {
    int i = index - pcInheritedFieldCount;
    if (i < 0) {
      super.pcProvideField(index);
      return;
    }
    switch (i) {
    case 0:
      // Hands the raw field value to the state manager without triggering any load.
      pcStateManager.providedObjectField(this, index, localIdentification);
      break;
    default:
      throw new IllegalArgumentException();
    }
  }

  public  void pcProvideFields(int[] fields) {
    for (int i = 0; i < fields.length; i++)
      pcProvideField(fields[i]);
  }

  protected  void pcCopyField(PesitIntegrationDelivery source, int index) {
    int i = index - pcInheritedFieldCount;
    if (i < 0) {
      super.pcCopyField(source, index);
      return;
    }
    switch (i) {
    case 0:
      // Unlike copyInto, this copies the reference, so both instances share one settings object.
      localIdentification = source.localIdentification;
      break;
    default:
      throw new IllegalArgumentException();
    }
  }

  public  void pcCopyFields(Object obj, int[] fields) {
    PesitIntegrationDelivery other = (PesitIntegrationDelivery) obj;
    // Field copying is allowed only between instances managed by the same, non-null state manager.
    if (other.pcStateManager != pcStateManager)
      throw new IllegalArgumentException();
    if (pcStateManager == null)
      throw new IllegalStateException();
    for (int i = 0; i < fields.length; i++)
      pcCopyField(other, fields[i]);
  }

  private static final PesitIdentificationSettings pcGetlocalIdentification(PesitIntegrationDelivery instance) {
    // Detached or new instances have no state manager, so the field is read as is.
    if (instance.pcStateManager == null)
      return instance.localIdentification;
    int field = pcInheritedFieldCount + 0;
    // Telling the manager which field is accessed lets it fetch the lazy association first.
    instance.pcStateManager.accessingField(field);
    return instance.localIdentification;
  }

  private static final void pcSetlocalIdentification(PesitIntegrationDelivery instance, PesitIdentificationSettings val) {
    if (instance.pcStateManager == null) {
      instance.localIdentification = val;
      return;
    }
    // The manager receives the current and new values, which lets it track the change.
    instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 0, instance.localIdentification, val, 0);
  }

  public  void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    // Reads must mirror writeExternal exactly: detached state, state manager, parent fields, then
    // localIdentification.
    pcReadUnmanaged(in);
    pcSetDetachedState(in.readObject());
    pcReplaceStateManager((StateManager) in.readObject());
    businessProtocol = (BusinessProtocol) in.readObject();
    criteria = (IntegrationDeliveryCriteria) in.readObject();
    enabled = in.readBoolean();
    jpaId = in.readLong();
    jpaVersion = in.readInt();
    owningParty = (LocalParty) in.readObject();
    sequence = in.readInt();
    localIdentification = (PesitIdentificationSettings) in.readObject();
  }

  protected  void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException {
    super.pcReadUnmanaged(in);
  }

  public  void writeExternal(ObjectOutput out) throws IOException {
    pcWriteUnmanaged(out);
    // When an attached manager reports that it wrote the detached form itself, nothing else is
    // written; otherwise the detached state and a null manager precede the field values.
    if (pcStateManager != null) {if ((pcStateManager.writeDetached(out))) return;} else {
      out.writeObject(pcGetDetachedState());
      out.writeObject(null);
    }
    out.writeObject(businessProtocol);
    out.writeObject(criteria);
    out.writeBoolean(enabled);
    out.writeLong(jpaId);
    out.writeInt(jpaVersion);
    out.writeObject(owningParty);
    out.writeInt(sequence);
    out.writeObject(localIdentification);
  }

  protected  void pcWriteUnmanaged(ObjectOutput out) throws IOException {
    super.pcWriteUnmanaged(out);
  }

  static  Class integrationDeliveryClass;

  static  Class identificationSettingsClass;

  static  Class pesitIntegrationDeliveryClass;

  /**
   * Static fields initialize in textual order, so this count and the lookups below are set before
   * the registration block runs.
   */
  private static int pcInheritedFieldCount = IntegrationDelivery.pcGetManagedFieldCount();

  private static String[] pcFieldNames = {"localIdentification"};

  /**
   * The class reference is cached in a static field so the lookup runs only once.
   */
  private static Class[] pcFieldTypes = {identificationSettingsClass != null ?
      identificationSettingsClass : (identificationSettingsClass = classForName(
      "com.elronor.collaboration.transport.pesit.PesitIdentificationSettings"))};

  private static byte[] pcFieldFlags = {21};

  private static Class pcPCSuperclass = integrationDeliveryClass != null ?
      integrationDeliveryClass : (integrationDeliveryClass = classForName(
      "com.elronor.collaboration.transport.IntegrationDelivery"));

  static {
    // Registers field names, types, flags, superclass, the alias and a prototype instance with
    // PCRegistry when the class loads.
    PCRegistry.register(pesitIntegrationDeliveryClass != null ?
      pesitIntegrationDeliveryClass : (pesitIntegrationDeliveryClass = classForName(
      "com.elronor.collaboration.transport.pesit.PesitIntegrationDelivery")),
      pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "PesitIntegrationDelivery",
      new PesitIntegrationDelivery());
  }

  protected transient boolean pcVersionInit;
}
