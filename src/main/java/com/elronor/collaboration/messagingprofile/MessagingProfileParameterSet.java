/*
 * A JPA entity holding a set of parameters that belongs to exactly one MessagingProfile, with the
 * OpenJPA enhancement contract written out by hand. Its one managed field, the owning profile, is
 * numbered after all fields managed by ProcessingStepParameterSet, so each pc method subtracts
 * pcInheritedFieldCount and passes negative indexes up to the superclass. When a StateManager is
 * attached, reads and writes of the owner go through it; otherwise they touch the field directly.
 * A static initializer registers the field metadata with PCRegistry, and readExternal must consume
 * values in exactly the order writeExternal produces them.
 */
package com.elronor.collaboration.messagingprofile;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * ParameterSet for use with MessagingProfile components.
 */

@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class MessagingProfileParameterSet extends ProcessingStepParameterSet implements PersistenceCapable,
        Externalizable {

    /** Owning component constant. */
    public static final String OWNING_TYPE = "MessagingProfile";

    /**
     * Only persist cascades, so persisting this set also persists a new owning profile. The
     * non-null join column means an owner must be set before the row is written.
     */
    @ManyToOne(cascade = { CascadeType.PERSIST }, fetch = FetchType.LAZY)
    @JoinColumn(name = "OwningComponentOID", nullable = false)
    private MessagingProfile owningMessagingProfile;

    protected transient boolean pcVersionInit;


    /**
     * Constructor for a MessagingProfileParameterSet.
     * @param pName The name of the ParameterSet.
     * @param pType The type of the ParameterSet.
     * @param pDescription Description of the parameter set.
     */

    public MessagingProfileParameterSet(String pName, String pType, String pDescription) {
        super(pName, pType, pDescription);
    }
    
    

    /**
     * Zero arg constructor for enhancement
     */

    public MessagingProfileParameterSet() {
        super();
    }


    /**
     * Gets the owning component for this parameter set.
     * 
     * @return The owning component.
     */

    public MessagingProfile getOwningComponent() {
        // Going through the static accessor lets an attached state manager see the access, so a
        // lazily fetched owner can be loaded first.
        return pcGetowningMessagingProfile(this);
    }


    /**
     * Sets the owning component for this parameter set.
     * 
     * @param pOwningComponent The owning messaging profile component.
     */

    public void setOwningComponent(Object pOwningComponent) {
        // instanceof is false for null, so null is rejected here too and the owner cannot be
        // cleared through this method.
        if (!(pOwningComponent instanceof MessagingProfile)) {
            throw new IllegalArgumentException( "Invalid component type.  "
                    + "Owning component must be of type com.elronor.collaboration.messagingprofile.MessagingProfile");
        }

        pcSetowningMessagingProfile(this, (MessagingProfile)pOwningComponent);
    }


    /**
     * Returns the owning type.
     * 
     * @return A string value of the owning type.
     */

    public String getOwningType() {
        return OWNING_TYPE;
    }


    /**
     * Returns a copy of this parameter set.
     * 
     * @return A copy of this parameter set.
     */

    public Object copy() {
        // The copy starts from the no-arg constructor, and copyInto fills it in.
        MessagingProfileParameterSet pset = new MessagingProfileParameterSet();
        copyInto(pset);
        return pset;
    }


    protected static int pcGetManagedFieldCount()
    {
      // For example, if the superclass manages 6 fields, this returns 7 and the owner field gets
      // absolute index 6.
      return 1 + ProcessingStepParameterSet.pcGetManagedFieldCount();
    }


    protected void pcCopyField(MessagingProfileParameterSet paramSet, int field)
    {
      // Converts the absolute index to a local one. With 6 inherited fields, field 6 gives 0, the
      // owner; field 7 gives 1 and ends in IllegalArgumentException.
      int i = field - pcInheritedFieldCount;
      if (i < 0)
      {
        super.pcCopyField(paramSet, field);
        return;
      }
      switch (i)
      {
      case 0: 
        this.owningMessagingProfile = paramSet.owningMessagingProfile;
        return;
      }
      throw new IllegalArgumentException();
    }


    @Override
    public void pcCopyFields(Object other, int[] fields)
    {
      MessagingProfileParameterSet otherSet = (MessagingProfileParameterSet)other;
      // Copying is allowed only between instances that share the same non-null state manager.
      if (otherSet.pcStateManager != this.pcStateManager) {
        throw new IllegalArgumentException();
      }
      if (this.pcStateManager == null) {
        throw new IllegalStateException();
      }
      for (int i = 0; i < fields.length; i++) {
        pcCopyField(otherSet, fields[i]);
      }
    }


    @Override
    protected void pcClearFields()
    {
      // The superclass clears its fields first, then this class clears its own.
      super.pcClearFields();
      this.owningMessagingProfile = null;
    }


    @Override
    public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clearFields) {
      MessagingProfileParameterSet instance = new MessagingProfileParameterSet();
      // Clearing happens before the state manager is attached, so the reset does not go through
      // it.
      if (clearFields) {
        instance.pcClearFields();
      }
      instance.pcStateManager = stateManager;
      // This overload also fills key fields from the given object id; the one below leaves them as
      // the constructor set them.
      instance.pcCopyKeyFieldsFromObjectId(objectId);
      return instance;
    }


    @Override
    public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clearFields) {
      MessagingProfileParameterSet instance = new MessagingProfileParameterSet();
      if (clearFields) {
        instance.pcClearFields();
      }
      instance.pcStateManager = stateManager;
      return instance;
    }


    @Override
    public void pcProvideField(int field)
    {
      int i = field - pcInheritedFieldCount;
      if (i < 0)
      {
        super.pcProvideField(field);
        return;
      }
      switch (i)
      {
      case 0: 
        // Hands the current owner to the state manager, which asked for it by index.
        StateManager stateManager = this.pcStateManager; stateManager.providedObjectField(this, field, this.owningMessagingProfile);return;
      }
      throw new IllegalArgumentException();
    }


    @Override
    public void pcProvideFields(int[] fields)
    {
      for (int i = 0; i < fields.length; i++)
        pcProvideField(fields[i]);
    }


    @Override
    public void pcReplaceField(int field)
    {
      int i = field - pcInheritedFieldCount;
      if (i < 0)
      {
        super.pcReplaceField(field);
        return;
      }
      switch (i)
      {
      case 0: 
        // The state manager supplies the new value, which is cast to MessagingProfile before it is
        // stored.
        this.owningMessagingProfile = ((MessagingProfile)this.pcStateManager.replaceObjectField(this, field)); return;
      }
      throw new IllegalArgumentException();
    }


    @Override
    public void pcReplaceFields(int[] fields)
    {
      for (int i = 0; i < fields.length; i++)
        pcReplaceField(fields[i]);
    }


    private static final MessagingProfile pcGetowningMessagingProfile(MessagingProfileParameterSet paramSet)
    {
      // With no state manager, as for a new or detached instance, the field is read directly.
      if (paramSet.pcStateManager == null) {
        return paramSet.owningMessagingProfile;
      }
      paramSet.pcStateManager.accessingField(pcInheritedFieldCount + 0); return paramSet.owningMessagingProfile;
    }


    private static final void pcSetowningMessagingProfile(MessagingProfileParameterSet paramSet, MessagingProfile profile)
    {
      if (paramSet.pcStateManager == null) {
        paramSet.owningMessagingProfile = profile; return;
      }
      // The field is not assigned here; the state manager gets the old and new values and does the
      // store itself.
      paramSet.pcStateManager.settingObjectField(paramSet, pcInheritedFieldCount + 0, paramSet.owningMessagingProfile, profile, 0);
    }


    /**
     * Class references cached on first use by the lazy lookups below.
     */
    static Class processingStepParameterSetClass;
    static Class messagingProfileClass;
    static Class messagingProfileParameterSetClass;

    /**
     * Parallel arrays indexed by local field number: names, types and flags, one entry each for
     * the owner.
     */
    private static String[] pcFieldNames = { "owningMessagingProfile" };

    private static Class[] pcFieldTypes = { messagingProfileClass != null ? messagingProfileClass : (messagingProfileClass = classForName("com.elronor.collaboration.messagingprofile.MessagingProfile")) };

    private static byte[] pcFieldFlags = { 21 };

    private static int pcInheritedFieldCount;
    private static Class pcPCSuperclass;

    static
    {
      // The inherited count must be set before registration and before any field index is
      // computed.
      pcInheritedFieldCount = ProcessingStepParameterSet.pcGetManagedFieldCount();
      pcPCSuperclass = processingStepParameterSetClass != null ? processingStepParameterSetClass : (processingStepParameterSetClass = classForName("com.elronor.collaboration.messagingprofile.ProcessingStepParameterSet"));
      // Registers this class's metadata, its persistence-capable superclass and a prototype
      // instance that OpenJPA can use to create new ones.
      PCRegistry.register(messagingProfileParameterSetClass != null ? messagingProfileParameterSetClass : (messagingProfileParameterSetClass = classForName("com.elronor.collaboration.messagingprofile.MessagingProfileParameterSet")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "MessagingProfileParameterSet", new MessagingProfileParameterSet());
    }


    static Class classForName(String className)
    {
      try {
        return Class.forName(className); } catch (ClassNotFoundException e) {
        // Turns a lookup failure into an Error, so a missing class fails class initialization and
        // does not return null.
        throw new NoClassDefFoundError(e.getMessage());
      }
    }


    @Override
    protected void pcReadUnmanaged(ObjectInput input) throws IOException, ClassNotFoundException
    {
      super.pcReadUnmanaged(input);
    }


    @Override
    public void readExternal(ObjectInput input)
      throws IOException, ClassNotFoundException
    {
      pcReadUnmanaged(input);
      pcSetDetachedState(input.readObject());
      // The second object is the state manager written earlier, or null when none was attached at
      // write time.
      pcReplaceStateManager((StateManager)input.readObject());
      this.arguments = ((ArrayList) input.readObject());
      if (this.pcStateManager != null)
        this.pcStateManager.proxyDetachedDeserialized(0);
      this.description = ((String) input.readObject());
      this.jpaId = input.readLong();
      this.jpaVersion = input.readInt();
      this.name = ((String) input.readObject());
      this.type = ((String) input.readObject());
      // The order must match writeExternal one for one: arguments, description, id, version, name,
      // type, owner.
      this.owningMessagingProfile = ((MessagingProfile) input.readObject());
    }


    @Override
    protected void pcWriteUnmanaged(ObjectOutput output)
      throws IOException
    {
      super.pcWriteUnmanaged(output);
    }


    @Override
    public void writeExternal(ObjectOutput output)
      throws IOException
    {
      pcWriteUnmanaged(output);
      if (this.pcStateManager != null)
      {
        // If the state manager writes the detached form itself, it returns true and the field
        // writes below are skipped.
        boolean detached = this.pcStateManager.writeDetached(output);
        if (detached)
          return;
      }
      else {
        // Without a state manager, the detached state and a null placeholder are written so
        // readExternal's two readObject calls still line up.
        output.writeObject(pcGetDetachedState());
        output.writeObject(null);
      }
      output.writeObject(this.arguments);
      output.writeObject(this.description);
      // jpaId is written as a long and jpaVersion as an int; readExternal must use readLong and
      // readInt at the same positions.
      output.writeLong(this.jpaId);
      output.writeInt(this.jpaVersion);
      output.writeObject(this.name);
      output.writeObject(this.type);
      output.writeObject(this.owningMessagingProfile);
    }


    @Override
    public int pcGetEnhancementContractVersion()
    {
      // Tells OpenJPA which version of the enhancement contract this class implements.
      return 2;
    }
}
