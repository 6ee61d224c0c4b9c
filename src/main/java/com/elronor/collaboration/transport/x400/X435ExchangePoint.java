/*
 * Persists an X.435 exchange point: the X.400 exchange point plus three string fields (modulus,
 * public exponent and key info), stored in their own table and joined to the parent rows by OID.
 * The public accessors go through the static pcGet/pcSet helpers, which touch the field directly
 * when no OpenJPA StateManager is attached and otherwise report the access or change to that state
 * manager. The other pc* methods fulfil the PersistenceCapable contract by placing these three
 * fields after all inherited managed fields. readExternal and writeExternal stream every inherited
 * and own field in one fixed order that both must keep.
 */
package com.elronor.collaboration.transport.x400;

import com.dalrolia.dmznode.DmzZone;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.inlineprocessing.InlineProcessorList;
import com.elronor.collaboration.messagingprofile.DocumentService;
import com.elronor.collaboration.transport.ConsumptionProperties;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointSecurity;
import com.elronor.collaboration.transport.ExchangePointType;
import com.elronor.collaboration.transport.MetadataTemplateConsumptionProperties;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 *
 * The x.435 exchange point.
 *
 **/
@Entity
@Table(name = "X435ExchangePoints")
@PrimaryKeyJoinColumn(name="OID")
@Inheritance(strategy=InheritanceType.JOINED)
public class X435ExchangePoint extends X400ExchangePoint implements PersistenceCapable, Externalizable {
   
   /**
    * Taken from the X435 enum constant's name, so the type string shown by getTransportType and
    * toString follows that constant.
    */
   public static final String TRANSPORT_TYPE = ExchangePointType.X435.name();

   /**
    * The public key is held as two separate strings, modulus and public exponent, and hasPublicKey
    * needs both of them to be present.
    */
   @Column(name="Modulus")
   private String modulus;

   @Column(name="PublicExponent")
   private String publicExponent;

   @Column(name="KeyInfo")
   private String keyInfo;

   /**
    * Returns the type of this exchange point.
    *
    * @return the type of this exchange point
    */
   public String getTransportType() {
      // Returns the shared constant rather than a per-instance value, so every instance reports
      // the same type.
      return TRANSPORT_TYPE;
   }

   /**
    * Returns copy of this exchange point instance.
    *
    * @return the copy
    */
   public Object copy() {
      // Builds an empty instance and fills it through copyInto, so the inherited fields and this
      // class's fields are copied by one code path.
      Object theCopy = new X435ExchangePoint();
      copyInto(theCopy);
      return theCopy;
   }

   /**
    * Copies the values of this exchange point instance into the
    * specified object.
    *
    * @param theCopy  the object the values of this exchange point will be copied into
    */
   public void copyInto(Object theCopy) {
      // A null target is ignored without an error, and nothing is copied.
      if (theCopy == null) {
         return;
      }
      // The superclass copies the inherited fields first, and then this class adds its own three.
      super.copyInto(theCopy);
      ((X435ExchangePoint)theCopy).setModulus(this.getModulus());
      ((X435ExchangePoint)theCopy).setPublicExponent(this.getPublicExponent());
      // keyInfo is copied through the pc helpers rather than the public accessors; with no state
      // manager attached this is the same as calling the setter.
      pcSetkeyInfo((X435ExchangePoint)theCopy, pcGetkeyInfo(this));
   }

   /**
    * Returns the modulus.
    *
    * @return the modulus
    */
   final public String getModulus() {
      // Goes through pcGetmodulus, so a managed instance notifies its state manager before the
      // value is read.
      return pcGetmodulus(this);
   }

   /**
    * Sets the modulus.
    *
    * @param modulus the modulus
    */
   final public void setModulus(String modulus) {
      // With a state manager attached, the new value is handed to it instead of being written to
      // the field here.
      pcSetmodulus(this, modulus);
   }

   /**
    * Returns the public exponent.
    *
    * @return the public exponent
    */
   final public String getPublicExponent() {
      return pcGetpublicExponent(this);
   }

   /**
    * Sets the public exponent.
    *
    * @param publicExponent the public exponent
    */
   final public void setPublicExponent(String publicExponent) {
      pcSetpublicExponent(this, publicExponent);
   }

   /**
    * Returns the key info.
    *
    * @return the key info
    */
   public String getKeyInfo() {
      return pcGetkeyInfo(this);
   }

   /**
    * Sets the key info.
    *
    * @param keyInfo  the key info
    */
   public void setKeyInfo(String keyInfo) {
      pcSetkeyInfo(this, keyInfo);
   }

   /**
    * Indicates if this exchange point has both the modulus and
    * public exponent set.
    *
    * @return  true if both the modulus and public exponent
    *          are set; false otherwise.
    */
   public boolean hasPublicKey() {
      // Null, empty and blank values count as unset, so a modulus of "AB" with a blank exponent
      // gives false.
      return !StringUtil.isNullEmptyOrBlank(pcGetmodulus(this))
             && !StringUtil.isNullEmptyOrBlank(pcGetpublicExponent(this));
   }

   /**
    * Returns a concatenated String grouping the modulus and public
    * exponent.
    *
    * @return  modulus#publicExponent  a concatenated String
    *                                  grouping the modulus and
    *                                  public exponent
    */
   public String getModulusAndExponent() {
      // Joins the two values with '#': a modulus of "AB" and an exponent of "3" give "AB#3". An
      // unset part appears as "null", because Java string concatenation turns null into that text.
      return pcGetmodulus(this) + "#" + pcGetpublicExponent(this);
   }


   /**
    * Returns a pattern/formatted String representation of
    * this exchange point.
    *
    * @return a string representation of this exchange point
    */
   public String toString() {
      // The result of getInExchange is appended with no separator after the port.
      return TRANSPORT_TYPE + " server on host " + getHost()
             + " at port " + getPort() + getInExchange();
   }


   /**
    * {@inheritDoc}
    */
   public int pcGetEnhancementContractVersion() {
      // Reports which version of the OpenJPA PersistenceCapable contract this class follows.
      return 2;
   }

   /**
    * These Class references start out null; class$ fills each one the first time it is needed, and
    * later uses reuse it.
    */
   static Class class$com$elronor$collaboration$transport$x400$X400ExchangePoint;
   static Class class$java$lang$String;
   static Class class$com$elronor$collaboration$transport$x400$X435ExchangePoint;

   /**
    * The number of managed fields declared above this class. It is the base offset for this
    * class's field indexes; if it is 40, for example, keyInfo is 40, modulus is 41 and
    * publicExponent is 42.
    */
   private static int pcInheritedFieldCount = X400ExchangePoint.pcGetManagedFieldCount();
   private static Class pcPCSuperclass = (class$com$elronor$collaboration$transport$x400$X400ExchangePoint != null) ? class$com$elronor$collaboration$transport$x400$X400ExchangePoint : (class$com$elronor$collaboration$transport$x400$X400ExchangePoint = X435ExchangePoint.class$("com.elronor.collaboration.transport.x400.X400ExchangePoint"));
   /**
    * The order in this array sets the relative indexes (keyInfo 0, modulus 1, publicExponent 2)
    * that every switch and pc helper below relies on.
    */
   private static String[] pcFieldNames = new String[] { "keyInfo", "modulus", "publicExponent" };
   private static Class[] pcFieldTypes = new Class[] { (class$java$lang$String != null) ? class$java$lang$String : (class$java$lang$String = X435ExchangePoint.class$("java.lang.String")), (class$java$lang$String != null) ? class$java$lang$String : (class$java$lang$String = X435ExchangePoint.class$("java.lang.String")), (class$java$lang$String != null) ? class$java$lang$String : (class$java$lang$String = X435ExchangePoint.class$("java.lang.String")) };
   private static byte[] pcFieldFlags = new byte[] { 26, 26, 26 };

   protected transient boolean pcVersionInit;

   static {
      // Registers this class's field metadata, its persistent superclass and a prototype instance
      // with OpenJPA's PCRegistry when the class is initialised.
      PCRegistry.register((class$com$elronor$collaboration$transport$x400$X435ExchangePoint != null) ? class$com$elronor$collaboration$transport$x400$X435ExchangePoint : (class$com$elronor$collaboration$transport$x400$X435ExchangePoint = X435ExchangePoint.class$("com.elronor.collaboration.transport.x400.X435ExchangePoint")), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "X435ExchangePoint", new X435ExchangePoint());
   }

   /**
    * Loads the named class, rethrowing a missing class as an error.
    */
   static Class class$(String className) {
      try {
         // Called only to resolve the cached Class references above.
         return Class.forName(className);
      }
      catch (ClassNotFoundException e) {
         // A checked ClassNotFoundException becomes an unchecked error, which lets the lookup run
         // inside static initialisers.
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

   /**
    * {@inheritDoc}
    */
   protected void pcClearFields() {
      // The inherited fields are cleared first, then this class's three fields are set to null.
      super.pcClearFields();
      this.keyInfo = null;
      this.modulus = null;
      this.publicExponent = null;
   }

   /**
    * {@inheritDoc}
    */
   public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
      // Builds an instance for the given state manager and then fills its key fields from the
      // object id.
      X435ExchangePoint result = new X435ExchangePoint();
      if (clear) {
         result.pcClearFields();
      }
      result.pcStateManager = sm;
      // Runs after the state manager is attached, so the copied key fields belong to the new
      // managed instance.
      result.pcCopyKeyFieldsFromObjectId(oid);
      return result;
   }

   /**
    * {@inheritDoc}
    */
   public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
      // Same as the overload above, but no object id is applied.
      X435ExchangePoint result = new X435ExchangePoint();
      if (clear) {
         result.pcClearFields();
      }
      result.pcStateManager = sm;
      return result;
   }

   /**
    * Returns the number of managed fields, including the inherited ones.
    */
   protected static int pcGetManagedFieldCount() {
      // The three fields here are added to the superclass count; this must match the length of
      // pcFieldNames.
      return 3 + X400ExchangePoint.pcGetManagedFieldCount();
   }

   /**
    * {@inheritDoc}
    */
   public void pcReplaceField(int fieldIndex) {
      // An index below the inherited count belongs to a superclass field and is passed up;
      // otherwise the difference picks a field here.
      int relativeFieldIndex = fieldIndex - pcInheritedFieldCount;
      if (relativeFieldIndex < 0) {
         super.pcReplaceField(fieldIndex);
         return;
      }
      switch (relativeFieldIndex) {
         case 0:
            // The state manager supplies the value, which is written straight to the field without
            // going through pcSet.
            this.keyInfo = pcStateManager.replaceStringField(this, fieldIndex);
            return;
         case 1:
            this.modulus = pcStateManager.replaceStringField(this, fieldIndex);
            return;
         case 2:
            this.publicExponent = pcStateManager.replaceStringField(this, fieldIndex);
            return;
      }
      // Any relative index beyond 2 is not a field of this class and is rejected.
      throw new IllegalArgumentException();
   }

   /**
    * {@inheritDoc}
    */
   public void pcReplaceFields(int[] fields) {
      // Each index is handled on its own by pcReplaceField, so one array can mix inherited and own
      // fields.
      for (int i = 0; i < fields.length; i++) {
         pcReplaceField(fields[i]);
      }
   }

   /**
    * {@inheritDoc}
    */
   public void pcProvideField(int fieldIndex) {
      // Uses the same index split as pcReplaceField, but in the other direction: values are handed
      // to the state manager.
      int relativeFieldIndex = fieldIndex - pcInheritedFieldCount;
      if (relativeFieldIndex < 0) {
         super.pcProvideField(fieldIndex);
         return;
      }
      switch (relativeFieldIndex) {
         case 0:
            pcStateManager.providedStringField(this, fieldIndex, this.keyInfo);
            return;
         case 1:
            pcStateManager.providedStringField(this, fieldIndex, this.modulus);
            return;
         case 2:
            pcStateManager.providedStringField(this, fieldIndex, this.publicExponent);
            return;
      }
      throw new IllegalArgumentException();
   }

   /**
    * {@inheritDoc}
    */
   public void pcProvideFields(int[] fields) {
      // Applies pcProvideField to each index in turn.
      for (int i = 0; i < fields.length; i++) {
         pcProvideField(fields[i]);
      }
   }

   /**
    * Copies a single managed field from the given instance.
    */
   protected void pcCopyField(X435ExchangePoint from, int fieldIndex) {
      // Copies the raw field value straight from the other instance, with no state manager
      // notification; indexes for inherited fields are passed up.
      int relativeFieldIndex = fieldIndex - pcInheritedFieldCount;
      if (relativeFieldIndex < 0) {
         super.pcCopyField(from, fieldIndex);
         return;
      }
      switch (relativeFieldIndex) {
         case 0:
            this.keyInfo = from.keyInfo;
            return;
         case 1:
            this.modulus = from.modulus;
            return;
         case 2:
            this.publicExponent = from.publicExponent;
            return;
      }
      throw new IllegalArgumentException();
   }

   /**
    * {@inheritDoc}
    */
   public void pcCopyFields(Object fromObject, int[] fields) {
      X435ExchangePoint from = (X435ExchangePoint)fromObject;
      // Both instances must share the same state manager, and that state manager must not be null;
      // otherwise nothing is copied.
      if (from.pcStateManager != pcStateManager) {
         throw new IllegalArgumentException();
      }
      if (pcStateManager == null) {
         throw new IllegalStateException();
      }
      for (int i = 0; i < fields.length; i++) {
         pcCopyField(from, fields[i]);
      }
   }

   private static final String pcGetkeyInfo(X435ExchangePoint that) {
      // Not managed: the field is read as it is.
      if (that.pcStateManager == null) {
         return that.keyInfo;
      }
      int fieldIndex = pcInheritedFieldCount + 0;
      // Notifies the state manager before returning the field, so it sees the read while the
      // instance is managed.
      that.pcStateManager.accessingField(fieldIndex);
      return that.keyInfo;
   }

   private static final void pcSetkeyInfo(X435ExchangePoint that, String val) {
      if (that.pcStateManager == null) {
         that.keyInfo = val;
         return;
      }
      // Passes the old and new values to the state manager, which stores the change; the field is
      // not assigned directly here.
      that.pcStateManager.settingStringField(that, pcInheritedFieldCount + 0, that.keyInfo, val, 0);
   }

   private static final String pcGetmodulus(X435ExchangePoint that) {
      if (that.pcStateManager == null) {
         return that.modulus;
      }
      // Relative index 1 matches modulus's position in pcFieldNames.
      int fieldIndex = pcInheritedFieldCount + 1;
      that.pcStateManager.accessingField(fieldIndex);
      return that.modulus;
   }

   private static final void pcSetmodulus(X435ExchangePoint that, String val) {
      if (that.pcStateManager == null) {
         that.modulus = val;
         return;
      }
      that.pcStateManager.settingStringField(that, pcInheritedFieldCount + 1, that.modulus, val, 0);
   }

   private static final String pcGetpublicExponent(X435ExchangePoint that) {
      if (that.pcStateManager == null) {
         return that.publicExponent;
      }
      // Relative index 2 matches publicExponent's position in pcFieldNames.
      int fieldIndex = pcInheritedFieldCount + 2;
      that.pcStateManager.accessingField(fieldIndex);
      return that.publicExponent;
   }

   private static final void pcSetpublicExponent(X435ExchangePoint that, String val) {
      if (that.pcStateManager == null) {
         that.publicExponent = val;
         return;
      }
      that.pcStateManager.settingStringField(that, pcInheritedFieldCount + 2, that.publicExponent, val, 0);
   }

   /**
    * {@inheritDoc}
    */
   public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
      // The read order must mirror writeExternal exactly: the unmanaged data, the detached state,
      // the state manager, the base exchange point fields, then the X.400 fields, then this
      // class's three fields.
      pcReadUnmanaged(in);
      pcSetDetachedState(in.readObject());
      pcReplaceStateManager((StateManager)in.readObject());
      className = (String)in.readObject();
      consumptionProps = (ConsumptionProperties)in.readObject();
      dmzZone = (DmzZone)in.readObject();
      doBackup = in.readBoolean();
      documentService = (DocumentService)in.readObject();
      enabled = in.readBoolean();
      fingerprint = in.readInt();
      friendlyName = (String)in.readObject();
      friendlyUrl = (String)in.readObject();
      holdMessagesForPickup = in.readBoolean();
      inlinePostProcessors = (InlineProcessorList)in.readObject();
      inlineProcessors = (InlineProcessorList)in.readObject();
      integration = in.readBoolean();
      isSequenced = in.readBoolean();
      jpaId = in.readLong();
      jpaVersion = in.readInt();
      maxConcurrentConnections = in.readInt();
      maxConsumableFileSize = in.readLong();
      maxMessagesPerConnection = in.readInt();
      metadataTemplateConsumption = (MetadataTemplateConsumptionProperties)in.readObject();
      notifyListeners = in.readBoolean();
      owningProtocol = (BusinessProtocol)in.readObject();
      party = (Party)in.readObject();
      postProcessingScript = (String)in.readObject();
      privateExchangePoint = (ExchangePoint)in.readObject();
      remoteUrl = (String)in.readObject();
      restrictConsumableFileSize = in.readBoolean();
      retries = in.readInt();
      schedule = (List)in.readObject();
      // This runs right after schedule is read and before security, only when a state manager was
      // restored from the stream.
      if (pcStateManager != null) {
         pcStateManager.proxyDetachedDeserialized(28);
      }
      security = (ExchangePointSecurity)in.readObject();
      sequenceTimeout = in.readLong();
      url = (String)in.readObject();
      useCommunityMessageDelivery = in.readBoolean();
      connectTimeout = in.readLong();
      host = (String)in.readObject();
      port = in.readInt();
      readTimeout = in.readLong();
      remoteMTA = (RemoteMessageTransferAgent)in.readObject();
      userAlias = (String)in.readObject();
      x400Address = (X400Address)in.readObject();
      x400SubsystemSettings = (X400SubsystemSettings)in.readObject();
      // This class's fields are read last, in the same order in which writeExternal writes them.
      this.keyInfo = (String)in.readObject();
      this.modulus = (String)in.readObject();
      this.publicExponent = (String)in.readObject();
   }

   /**
    * {@inheritDoc}
    */
   protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException {
      super.pcReadUnmanaged(in);
   }

   /**
    * {@inheritDoc}
    */
   public void writeExternal(ObjectOutput out) throws IOException {
      pcWriteUnmanaged(out);
      // With no state manager attached, the detached state is written, followed by a null where
      // the state manager would go.
      if (pcStateManager == null) {
         out.writeObject(pcGetDetachedState());
         out.writeObject(null);
      }
      else if (pcStateManager.writeDetached(out)) {
         // When the state manager reports that it has written the detached form itself, no field
         // values are written here.
         return;
      }
      out.writeObject(className);
      out.writeObject(consumptionProps);
      out.writeObject(dmzZone);
      out.writeBoolean(doBackup);
      out.writeObject(documentService);
      out.writeBoolean(enabled);
      out.writeInt(fingerprint);
      out.writeObject(friendlyName);
      out.writeObject(friendlyUrl);
      out.writeBoolean(holdMessagesForPickup);
      out.writeObject(inlinePostProcessors);
      out.writeObject(inlineProcessors);
      out.writeBoolean(integration);
      out.writeBoolean(isSequenced);
      out.writeLong(jpaId);
      out.writeInt(jpaVersion);
      out.writeInt(maxConcurrentConnections);
      out.writeLong(maxConsumableFileSize);
      out.writeInt(maxMessagesPerConnection);
      out.writeObject(metadataTemplateConsumption);
      out.writeBoolean(notifyListeners);
      out.writeObject(owningProtocol);
      out.writeObject(party);
      out.writeObject(postProcessingScript);
      out.writeObject(privateExchangePoint);
      out.writeObject(remoteUrl);
      out.writeBoolean(restrictConsumableFileSize);
      out.writeInt(retries);
      out.writeObject(schedule);
      out.writeObject(security);
      out.writeLong(sequenceTimeout);
      out.writeObject(url);
      out.writeBoolean(useCommunityMessageDelivery);
      out.writeLong(connectTimeout);
      out.writeObject(host);
      out.writeInt(port);
      out.writeLong(readTimeout);
      out.writeObject(remoteMTA);
      out.writeObject(userAlias);
      out.writeObject(x400Address);
      out.writeObject(x400SubsystemSettings);
      // Adding a field means writing it here and reading it in readExternal at the same position,
      // or the two sides will read mismatched values.
      out.writeObject(this.keyInfo);
      out.writeObject(this.modulus);
      out.writeObject(this.publicExponent);
   }

   /**
    * {@inheritDoc}
    */
   protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
      // No unmanaged state of this class's own is written; only the superclass's is.
      super.pcWriteUnmanaged(out);
   }

}
