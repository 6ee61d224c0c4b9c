/*
 * Stores the X.25-specific part of a network settings entity: a list of bricks plus window and
 * packet sizes, kept in their own table and joined to the parent by OID. Public accessors never
 * touch the fields directly; they go through the static pcGet/pcSet helpers, which notify the
 * attached StateManager, if any, so that loading and change tracking happen. isComplete, equals,
 * hashCode and copyInto are built on those accessors. The remaining methods map each field to an
 * absolute index (inherited count plus 0, 1 or 2) for the persistence runtime and write or read
 * the fields in one fixed order for Externalizable.
 */
package com.elronor.collaboration.transport;

import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.OneToMany;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.UserException;

/**
 * Settings specific to X.25 network transports.  Inherits from NetworkSettings.
 */
@Entity
@Table(name = "X25NetworkSettings")
@PrimaryKeyJoinColumn(name="OID")
@Inheritance(strategy=InheritanceType.JOINED)
public abstract class X25NetworkSettings extends NetworkSettings implements PersistenceCapable, Externalizable {

   /**
    * Attribute name used both in the containment query and as the label in toString, so it must
    * match the field name bricks.
    */
   private static final String ATTR_BRICKS = "bricks";

   /**
    * Bricks are linked through a join table rather than a foreign key on Brick; only PERSIST
    * cascades, so removing a brick from this list deletes the link row, not the brick.
    */
   @JoinTable(name="X25NetworkSettingsBricks",
         joinColumns={
            @JoinColumn(name="X25NetworkSettingsOID")
         },
         inverseJoinColumns={
            @JoinColumn(name="BrickOID")
         }
   )
   @OneToMany(cascade=CascadeType.PERSIST, fetch=FetchType.LAZY)
   List<Brick> bricks = new ArrayList<Brick>();

   /**
    * Defaults of 2 and 128 apply only to newly constructed objects; pcClearFields resets both to
    * 0.
    */
   @Column(name="WindowSize")
   int windowSize = 2;

   @Column(name="PacketSize")
   int packetSize = 128;

   /**
    * Gets all X.25 network settings that contain the given brick.
    *
    * @param brick brick containing X.25 transport information
    * @return Collection<X25NetworkSettings>  The list of X.25 network settings
    */
   public static Collection<X25NetworkSettings> getNetworkSettingsForBrick(Brick brick) {
      // Held outside the try so the finally block can close it; it stays null if createLegacyQuery
      // throws, hence the null check below.
      LegacyQuery query = null;
      try {
         query = PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(), X25NetworkSettings.class);
         // Restricts the query to settings whose bricks collection contains the given brick, so a
         // brick shared by several settings returns each of them.
         query.appendCollectionContains(ATTR_BRICKS, brick);
         return query.execute();
      } finally {
         if (query != null) {
            query.close();
         }
      }
   }

// *********************************************************************
// * Run time property methods
// *********************************************************************

   /**
    * Adds a brick.  Has no effect if the brick is null or if the brick is
    * already in the list.
    *
    * @param brick a brick
    */
   public void addBrick(Brick brick) {
      // contains relies on Brick.equals, so an equal but distinct brick counts as already present;
      // the scan is linear in the list size.
      if (brick != null && !pcGetbricks(this).contains(brick)) {
         pcGetbricks(this).add(brick);
      }
   }

   /**
    * Removes a brick.  Has no effect if the brick is null or if the brick does
    * not exist in the list.
    *
    * @param brick a brick
    */
   public void removeBrick(Brick brick) {
      // A null brick is ignored rather than passed to List.remove.
      if (brick == null) return;
      pcGetbricks(this).remove(brick);
   }

   /**
    * Removes all bricks from this setting's bricks list.
    */
   public void removeAllBricks() {
      pcGetbricks(this).clear();
   }

   /**
    * The list of X.25 Bricks associated with this network settings entry.
    *
    * @return List<Brick>  The list of bricks
    */
   public List<Brick> getBricks() {
      // The wrapper is a read-only live view: callers see later changes but must use addBrick,
      // removeBrick or removeAllBricks to make them.
      return Collections.unmodifiableList(pcGetbricks(this));
   }

   /** the window size */
   public final int getWindowSize() {
      return pcGetwindowSize(this);
   }

   /** the window size */
   public final void setWindowSize(int windowSize) {
      pcSetwindowSize(this, windowSize);
   }

   /** the packet size */
   public final int getPacketSize() {
      return pcGetpacketSize(this);
   }

   /** the packet size */
   public final void setPacketSize(int packetSize) {
      pcSetpacketSize(this, packetSize);
   }

   /**
    * Returns <code>true</code> if and only if the network settings are
    * complete.
    *
    * @return whether the settings are complete
    */
   @Override
   public boolean isComplete() {

      // there must be at least one brick
      if (getBricks().size() == 0) return false;

      // all bricks must be complete and X25 enabled
      for (Brick brick : getBricks()) {
         // One incomplete or non-X.25 brick fails the whole check. Example: bricks = [complete,
         // X.25 enabled], packetSize 128, windowSize 2 gives true; the same with packetSize 0
         // gives false; an empty list gives false before the loop.
         if (!(brick.isComplete() && brick.isX25Enabled())) return false;
      }

      // the packet and window sizes must be valid
      return pcGetpacketSize(this) > 0 && pcGetwindowSize(this) > 0;

   }

// *********************************************************************
// Abstract Class Implementation
// *********************************************************************

   @Override
   public void copyInto(Object destination) {

      // instanceof is false for null, so a null destination also lands here and the message names
      // it separately.
      if (!(destination instanceof X25NetworkSettings)) {
         throw new IllegalArgumentException("Cannot copy into " +
             ((destination == null) ? "null destination" :
               "object of type " + destination.getClass().getCanonicalName()));
      }

      X25NetworkSettings that = (X25NetworkSettings) destination;

      for (Brick brick : this.getBricks()) {
         // Writes through pcGetbricks because getBricks on the destination is unmodifiable; each
         // brick is copied, not shared, and the destination's existing bricks are kept, so the
         // copies are appended after them.
         pcGetbricks(that).add(brick.copy());
      }

      that.setPacketSize(this.getPacketSize());
      that.setWindowSize(this.getWindowSize());
   }

   /** {@inheritDoc } */
   @Override
   public boolean equals(Object obj) {

      if (this == obj) return true;
      if (!(obj instanceof X25NetworkSettings)) return false;

      X25NetworkSettings src = (X25NetworkSettings) obj;

      // check for same size
      if (this.getBricks().size() != (src.getBricks().size())) {
         // Size check first so the containment loop below can stop early on a length mismatch.
         return false;
      }

      // Bricks Check
      for (Brick b : src.getBricks()) {
         // Containment ignores order, so [a, b] and [b, a] compare equal.
         if (!this.getBricks().contains(b)) {
            return false;
         }
      }

      // Other Check
      return (new EqualsBuilder()
         .append(this.getWindowSize(), src.getWindowSize())
         .append(this.getPacketSize(), src.getPacketSize())).isEquals();
   }

    /** {@inheritDoc } */
    @Override
    public int hashCode() {

       // Hashing a HashSet of the bricks makes the result independent of list order, matching
       // equals, which also ignores order.
       HashCodeBuilder hashCodeBuilder = new HashCodeBuilder()
          .append(pcGetbricks(this) == null ? null : new HashSet<Brick>(pcGetbricks(this)))
          .append(pcGetwindowSize(this))
          .append(pcGetpacketSize(this));
       return hashCodeBuilder.toHashCode();
    }

   /**
    * Returns a String with the values of all fields.
    *
    * @return a string representation
    */
   @Override
   public String toString() {
      // Reads raw values through the pc accessors rather than getBricks, so the list is printed as
      // stored.
      return (new ToStringBuilder(this))
          .append(ATTR_BRICKS, pcGetbricks(this))
          .append("windowSize", pcGetwindowSize(this))
          .append("packetSize", pcGetpacketSize(this))
          .toString();
   }

// *********************************************************************
// * Enhancement generated code
// *********************************************************************
   
   @Override
   public int pcGetEnhancementContractVersion() {
      return 2;
   }
   
   /**
    * Turns a missing class into NoClassDefFoundError so it can be called from static field
    * initializers, which cannot throw checked exceptions.
    */
   static Class loadClass(String name) {
      Class cls;
      try {
         cls = Class.forName(name);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
      return cls;
   }
   
   @Override
   protected void pcClearFields() {
      super.pcClearFields();
      // Fields go to null and 0, not to the declared defaults, so after clearing the runtime must
      // supply every value.
      this.bricks = null;
      this.packetSize = 0;
      this.windowSize = 0;
   }
   
   /**
    * Offset that turns this class's local field numbers into absolute indices; if NetworkSettings
    * manages N fields, bricks is N, packetSize N+1 and windowSize N+2.
    */
   private static int pcInheritedFieldCount = NetworkSettings.pcGetManagedFieldCount();
   
   /**
    * Order here fixes the local numbers 0, 1, 2 and must match pcFieldTypes, pcFieldFlags and
    * every switch below; note packetSize is 1 and windowSize is 2, unlike the declaration order.
    */
   private static String[] pcFieldNames = {"bricks", "packetSize", "windowSize"};


   private static Class[] pcFieldTypes = {java.util.List.class, Integer.TYPE, Integer.TYPE};


   private static byte[] pcFieldFlags = {5, 26, 26};


   private static Class pcPCSuperclass = loadClass("com.elronor.collaboration.transport.NetworkSettings");


   @Override
   public PersistenceCapable pcNewInstance(StateManager sm, Object oid, 
      boolean clear) {
      // The class is abstract, so no instance can be created here; both overloads refuse.
      throw new UserException();
   }

   @Override
   public PersistenceCapable pcNewInstance(StateManager sm, 
      boolean clear) {
      throw new UserException();
   }

   protected static int pcGetManagedFieldCount() {
      // Three local fields plus everything NetworkSettings manages; subclasses build their own
      // offsets on this value.
      return 3 + NetworkSettings.pcGetManagedFieldCount();
   }

   @Override
   public void pcReplaceField(int idx) {
      // Negative local numbers belong to the superclass and are handed up; a local number above 2
      // falls through to IllegalArgumentException.
      int field = idx - pcInheritedFieldCount;
      if (field < 0) {
         super.pcReplaceField(idx);
         return;
      }
      switch (field) {
         case 0:
            // Assigns the list the state manager supplies directly to the field, without going
            // through pcSetbricks, so no change is recorded.
            this.bricks = (java.util.List) pcStateManager.
               replaceObjectField(this, idx);
            return;
         case 1:
            this.packetSize = pcStateManager.replaceIntField(this, idx);
            return;
         case 2:
            this.windowSize = pcStateManager.replaceIntField(this, idx);
            return;
      }
      throw new IllegalArgumentException();
   }

   @Override
   public void pcReplaceFields(int[] fields) {
      for (int i = 0; i < fields.length; i++) {
         pcReplaceField(fields[i]);
      }
   }

   @Override
   public void pcProvideField(int idx) {
      // Same index split as pcReplaceField, but pushes the current raw value out to the state
      // manager.
      int field = idx - pcInheritedFieldCount;
      if (field < 0) {
         super.pcProvideField(idx);
         return;
      }
      switch (field) {
         case 0:
            pcStateManager.providedObjectField(this, idx, this.bricks);
            return;
         case 1:
            pcStateManager.providedIntField(this, idx, this.packetSize);
            return;
         case 2:
            pcStateManager.providedIntField(this, idx, this.windowSize);
            return;
      }
      throw new IllegalArgumentException();
   }

   @Override
   public void pcProvideFields(int[] fields) {
      for (int i = 0; i < fields.length; i++) {
         pcProvideField(fields[i]);
      }
   }

   /**
    * Copies raw field values from another instance by absolute index, with the same delegation and
    * range rule.
    */
   protected void pcCopyField(X25NetworkSettings x25networkSettings, int idx) {
      int field = idx - pcInheritedFieldCount;
      if (field < 0) {
         super.pcCopyField(x25networkSettings, idx);
         return;
      }
      switch (field) {
         case 0:
            this.bricks = x25networkSettings.bricks;
            return;
         case 1:
            this.packetSize = x25networkSettings.packetSize;
            return;
         case 2:
            this.windowSize = x25networkSettings.windowSize;
            return;
      }
      throw new IllegalArgumentException();
   }

   @Override
   public void pcCopyFields(Object source, int[] fields) {
      X25NetworkSettings x25networkSettings = (X25NetworkSettings) source;
      // Both objects must be under the same state manager, and that manager must exist, before any
      // field is copied.
      if (x25networkSettings.pcStateManager != this.pcStateManager) {
         throw new IllegalArgumentException();
      }
      if (this.pcStateManager == null) {
         throw new IllegalStateException();
      }
      for (int i = 0; i < fields.length; i++) {
         pcCopyField(x25networkSettings, fields[i]);
      }
   }

   private static final List pcGetbricks(X25NetworkSettings objectX25NetworkSettings) {
      // With no state manager the object is new or detached, so the raw field is returned without
      // any notification.
      if (objectX25NetworkSettings.pcStateManager == null) {
         return objectX25NetworkSettings.bricks;
      }
      int fieldIndex = 0 + pcInheritedFieldCount;
      // Notifying first lets the state manager load the lazily fetched list before it is read.
      objectX25NetworkSettings.pcStateManager.
         accessingField(fieldIndex);
      return objectX25NetworkSettings.bricks;
   }

   private static final void pcSetbricks(X25NetworkSettings objectX25NetworkSettings, List value) {
      if (objectX25NetworkSettings.pcStateManager == null) {
         objectX25NetworkSettings.bricks = value;
         return;
      }
      // Passes the old and new value so the state manager can record the change; the field itself
      // is not assigned here.
      objectX25NetworkSettings.pcStateManager.
         settingObjectField(objectX25NetworkSettings, pcInheritedFieldCount + 0, 
         objectX25NetworkSettings.bricks, value, 0);
   }

   /**
    * Same pattern as pcGetbricks for packetSize, absolute index inherited count plus 1.
    */
   private static final int pcGetpacketSize(X25NetworkSettings objectX25NetworkSettings) {
      if (objectX25NetworkSettings.pcStateManager == null) {
         return objectX25NetworkSettings.packetSize;
      }
      int fieldIndex = 1 + pcInheritedFieldCount;
      objectX25NetworkSettings.pcStateManager.
         accessingField(fieldIndex);
      return objectX25NetworkSettings.packetSize;
   }

   /**
    * Same pattern as pcSetbricks for packetSize, routed through settingIntField.
    */
   private static final void pcSetpacketSize(X25NetworkSettings objectX25NetworkSettings, int value) {
      if (objectX25NetworkSettings.pcStateManager == null) {
         objectX25NetworkSettings.packetSize = value;
         return;
      }
      objectX25NetworkSettings.pcStateManager.
         settingIntField(objectX25NetworkSettings, pcInheritedFieldCount + 1, 
         objectX25NetworkSettings.packetSize, value, 0);
   }

   /**
    * Same pattern again for windowSize, absolute index inherited count plus 2.
    */
   private static final int pcGetwindowSize(X25NetworkSettings objectX25NetworkSettings) {
      if (objectX25NetworkSettings.pcStateManager == null) {
         return objectX25NetworkSettings.windowSize;
      }
      int fieldIndex = 2 + pcInheritedFieldCount;
      objectX25NetworkSettings.pcStateManager.
         accessingField(fieldIndex);
      return objectX25NetworkSettings.windowSize;
   }

   /**
    * Same pattern again for windowSize, absolute index inherited count plus 2.
    */
   private static final void pcSetwindowSize(X25NetworkSettings objectX25NetworkSettings, int value) {
      if (objectX25NetworkSettings.pcStateManager == null) {
         objectX25NetworkSettings.windowSize = value;
         return;
      }
      objectX25NetworkSettings.pcStateManager.
         settingIntField(objectX25NetworkSettings, pcInheritedFieldCount + 2, 
         objectX25NetworkSettings.windowSize, value, 0);
   }

   @Override
   public void readExternal(ObjectInput in) throws IOException, 
      java.lang.ClassNotFoundException {
      // Reads in exactly the order writeExternal writes: unmanaged data, detached state, state
      // manager, jpaId, bricks, packetSize, windowSize; changing one side requires the same change
      // on the other.
      pcReadUnmanaged(in);
      Object detachedState = in.readObject();
      pcSetDetachedState(detachedState);
      pcReplaceStateManager((StateManager) in.
         readObject());
      jpaId = in.readLong();
      this.bricks = (java.util.List) in.readObject();
      // Called only after bricks is read, and only when a state manager came back with the stream.
      if (pcStateManager != null) {
         pcStateManager.proxyDetachedDeserialized(1);
      }
      this.packetSize = in.readInt();
      this.windowSize = in.readInt();
   }

   @Override
   protected void pcReadUnmanaged(ObjectInput in)
      throws IOException, ClassNotFoundException {
      super.pcReadUnmanaged(in);
   }

   @Override
   public void writeExternal(ObjectOutput out)
      throws IOException {
      pcWriteUnmanaged(out);
      // If the attached state manager writes the detached form itself and returns true, nothing
      // further is written here.
      if (this.pcStateManager != null) {
         if (this.pcStateManager.writeDetached(out)) {
            return;
         }
      } else {
         // Without a state manager, the detached state and a null state manager are written so
         // readExternal still finds two objects in those positions.
         out.writeObject(pcGetDetachedState());
         out.writeObject(null);
      }
      out.writeLong(this.jpaId);
      out.writeObject(this.bricks);
      out.writeInt(this.packetSize);
      out.writeInt(this.windowSize);
   }

   @Override
   protected void pcWriteUnmanaged(ObjectOutput out)
      throws IOException {
      super.pcWriteUnmanaged(out);
   }

   /**
    * Declared after the other static fields so the field name, type and flag arrays and the
    * superclass are already set when the static block below registers them.
    */
   static Class x25NetworkSettingsClass = loadClass("com.elronor.collaboration.transport.X25NetworkSettings");
   
   static {
      PCRegistry.register(x25NetworkSettingsClass, pcFieldNames, pcFieldTypes, 
         pcFieldFlags, pcPCSuperclass, "X25NetworkSettings", 
         null);
   }

}
