package com.elronor.collaboration.events;
import com.elronor.events2.metadata.MetadataEventContent;
import com.elronor.persistence.AbstractPersistableObject;

import java.io.Externalizable;
import java.io.Serializable;

import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Version;
import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * Persistent snapshot of message event metadata, stored in MessageEventSnapshots and excluded from
 * the JPA shared cache. Each persistent String field has a numbered slot, pcInheritedFieldCount
 * plus an offset, that must match in its getter, its setter and the key-copy methods.
 */
@Entity
@Cacheable(false)
@Table(name="MessageEventSnapshots")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "SE_TRANSIENT_FIELD_NOT_RESTORED",
        "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL" },
justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class MessageSnapshot extends AbstractPersistableObject implements MetadataEventContent, Serializable, PersistenceCapable, Externalizable
{
  // Database-generated key. The LongId built by pcNewObjectIdInstance() carries this value.
  @Id
  @Column(name="OID")
  @GeneratedValue
  private long jpaId;              // The JPA OID value.
  // JPA optimistic-lock version. pcGetVersion() returns it directly when no state manager is
  // attached.
  @Version
  @Column(name="JdoVersion")
  private int jpaVersion;          // The JPA version.
  @Column(name="CoreID")
  private String coreId;
  @Column(name="DocumentID")
  private String documentId;
  @Column(name="ContentMimeType")
  private String contentMimeType;
  @Column(name="BusinessProtocolType")
  private String businessProtocolType;
  @Column(name="BusinessProtocolVersion")
  private String businessProtocolVersion;
  @Column(name="EncryptionAlgorithm")
  private String encryptionAlgorithm;
  @Column(name="DigestAlgorithm")
  private String digestAlgorithm;
  @Column(name="ContentMic")
  private String contentMic;
  // Only this column widens its length, to 2000 characters.
  @Column(name="Disposition", length=2000)
  private String disposition;
  @Column(name="EbxmlService")
  private String ebxmlService;
  @Column(name="EbxmlAction")
  private String ebxmlAction;
  @Column(name="EbxmlCpaId")
  private String ebxmlCpaId;
  @Column(name="EbxmlConversationId")
  private String ebxmlConversationId;
  @Column(name="EbxmlRefToMessageId")
  private String ebxmlRefToMessageId;
  // The field name is spelled ebmxl while the column is EbxmlMessageId. Renaming the field changes
  // its sorted slot order, and the offset in its accessors would then be wrong.
  @Column(name="EbxmlMessageId")
  private String ebmxlMessageId;
  @Column(name="CompressionType")
  private String compressionType;
  @Column(name="BackupFilename")
  private String backupFilename;
  @Column(name="ConsumptionFilename")
  private String consumptionFilename;
  @Column(name="Direction")
  private String direction;
  // Base for every slot number in this class. The shown offsets follow the field names in sorted
  // order, not declaration order (backupFilename is 0, encryptionAlgorithm is 18), so adding or
  // renaming a field shifts every later offset.
  private static int pcInheritedFieldCount;
  // A null state manager means the object is unmanaged, and every pc method below then falls back
  // to plain field access or a fixed answer. It is transient, so a deserialized copy starts
  // unmanaged.
  protected transient StateManager pcStateManager;
  // Cached class literal for this type, filled lazily through class$.
  static Class class$Lcom$elronor$collaboration$events$MessageSnapshot;

  @Override
public void pcCopyFields(Object other, int[] fieldIndices) {
      // A non-MessageSnapshot argument fails here with ClassCastException.
      MessageSnapshot source = (MessageSnapshot) other;
      // Both objects must share one state manager. A mismatch throws IllegalArgumentException. Two
      // unmanaged objects pass this check and throw IllegalStateException on the next one.
      if (source.pcStateManager != this.pcStateManager)
        throw new IllegalArgumentException();
      if (this.pcStateManager == null)
        throw new IllegalStateException();
      // Each index is an absolute slot, inherited count included. An empty array copies nothing.
      for (int i = 0; i < fieldIndices.length; i++)
        pcCopyField(source, fieldIndices[i]);
  }
  @Override
public Object pcGetGenericContext() {
      if (this.pcStateManager == null)
        return null;
      return this.pcStateManager.getGenericContext();
  }
  @Override
public Object pcFetchObjectId() {
      if (this.pcStateManager == null)
        return null;
      return this.pcStateManager.fetchObjectId();
  }
  @Override
public boolean pcIsDeleted() {
      if (this.pcStateManager == null)
        return false;
      return this.pcStateManager.isDeleted();
  }
  @Override
public boolean pcIsDirty() {
    if (this.pcStateManager == null)
      return false;
    // The dirty check runs before isDirty() so that the state it reports is current.
    StateManager stateManager = this.pcStateManager;
    RedefinitionHelper.dirtyCheck(stateManager);
    return stateManager.isDirty();
  }
  @Override
public boolean pcIsNew() {
      if (this.pcStateManager == null)
        return false;
      return this.pcStateManager.isNew();
  }
  @Override
public boolean pcIsPersistent() {
      if (this.pcStateManager == null)
        return false;
      return this.pcStateManager.isPersistent();
  }
  @Override
public boolean pcIsTransactional() {
      if (this.pcStateManager == null)
        return false;
      return this.pcStateManager.isTransactional();
  }
  @Override
public boolean pcSerializing() {
      if (this.pcStateManager == null)
        return false;
      return this.pcStateManager.serializing();
  }
  @Override
public void pcDirty(String fieldName)
  {
      if (this.pcStateManager == null)
        return;
      this.pcStateManager.dirty(fieldName);
  }
  @Override
public StateManager pcGetStateManager() { return this.pcStateManager; }
  @Override
public Object pcGetVersion()
  {
      // When unmanaged, the version comes from the field, boxed as Integer.
      if (this.pcStateManager == null)
        return new Integer(this.jpaVersion);
      return this.pcStateManager.getVersion();
  }
  // Synchronized so two callers cannot both see the old manager and overwrite each other. An
  // attached manager picks its own successor, and only an unmanaged object takes the argument as
  // is.
  @Override
public synchronized void pcReplaceStateManager(StateManager stateManager) throws SecurityException
  {
      if (this.pcStateManager != null)
          this.pcStateManager = this.pcStateManager.replaceStateManager(stateManager);
      else
          this.pcStateManager = stateManager;
  }
  @Override
public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object oid) {
      // Copying keys into an existing id is unsupported for this class. Both overloads always
      // throw, so callers must build ids with pcNewObjectIdInstance.
      throw new InternalException();
  }
  @Override
public void pcCopyKeyFieldsToObjectId(Object oid) {
      throw new InternalException();
  }
  @Override
public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer, Object oid)
  {
      // Only LongId ids are accepted; any other id type throws ClassCastException. Slot 23 past
      // the inherited fields is the key slot, and it must stay in step with the accessor offsets.
      LongId id = (LongId)oid;
      consumer.storeLongField(pcInheritedFieldCount + 23, id.getId());
  }
  @Override
public void pcCopyKeyFieldsFromObjectId(Object oid) {
      LongId id = (LongId)oid;
      // Writes the key straight into the field, bypassing any state manager.
      this.jpaId = id.getId(); }
  @Override
public Object pcNewObjectIdInstance(Object key) {
      // The key must be a String here. Any other type throws ClassCastException before the id is
      // built.
      return new LongId((class$Lcom$elronor$collaboration$events$MessageSnapshot != null) ? class$Lcom$elronor$collaboration$events$MessageSnapshot :
          (class$Lcom$elronor$collaboration$events$MessageSnapshot = class$("com.elronor.collaboration.events.MessageSnapshot")),
          (String)key);
  }
  @Override
public Object pcNewObjectIdInstance() {
      // The class literal is resolved once and cached in the static field. A concurrent first call
      // only repeats the lookup.
      return new LongId((class$Lcom$elronor$collaboration$events$MessageSnapshot != null) ? class$Lcom$elronor$collaboration$events$MessageSnapshot :
          (class$Lcom$elronor$collaboration$events$MessageSnapshot = class$("com.elronor.collaboration.events.MessageSnapshot")),
          this.jpaId);
  }

  private static final String pcGetbackupFilename(MessageSnapshot objectRef)
  {
    // Unmanaged objects read the field directly. Managed ones report the access first so the
    // manager can load the value before it is returned.
    if (objectRef.pcStateManager == null) return objectRef.backupFilename;
    int fieldIndex = (pcInheritedFieldCount + 0); objectRef.pcStateManager.accessingField(fieldIndex); return objectRef.backupFilename;
  }
  private static final void pcSetbackupFilename(MessageSnapshot objectRef, String val)
  {
      if (objectRef.pcStateManager == null)
      {
          objectRef.backupFilename = val;
      }
      else
      {
          // The field is not assigned here. The manager receives the old and new values together
          // with the slot and decides how to store and track the change. Every setter below
          // follows this rule.
          objectRef.pcStateManager.settingStringField(objectRef, pcInheritedFieldCount + 0, objectRef.backupFilename, val, 0);
      }
  }
  private static final String pcGetbusinessProtocolType(MessageSnapshot objectRef)
  {
      if (objectRef.pcStateManager == null)
        return objectRef.businessProtocolType;
      // Slot 1 must match the setter below and the sorted field order.
      int fieldIndex = (pcInheritedFieldCount + 1); objectRef.pcStateManager.accessingField(fieldIndex);
      return objectRef.businessProtocolType;
  }
  private static final void pcSetbusinessProtocolType(MessageSnapshot objectRef, String val)
  {
      if (objectRef.pcStateManager == null) {
        objectRef.businessProtocolType = val;
      } else {
        objectRef.pcStateManager.settingStringField(objectRef, pcInheritedFieldCount + 1, objectRef.businessProtocolType, val, 0);
      }
  }
  private static final String pcGetbusinessProtocolVersion(MessageSnapshot objectRef) {
      if (objectRef.pcStateManager == null)
        return objectRef.businessProtocolVersion;
      int fieldIndex = (pcInheritedFieldCount + 2); objectRef.pcStateManager.accessingField(fieldIndex);
      return objectRef.businessProtocolVersion;
  }
  private static final void pcSetbusinessProtocolVersion(MessageSnapshot objectRef, String val)
  {
      if (objectRef.pcStateManager == null) {
        objectRef.businessProtocolVersion = val;
      } else {
        objectRef.pcStateManager.settingStringField(objectRef, pcInheritedFieldCount + 2, objectRef.businessProtocolVersion, val, 0);
      }
  }
  private static final String pcGetcompressionType(MessageSnapshot objectRef) {
      if (objectRef.pcStateManager == null)
        return objectRef.compressionType;
      int fieldIndex = (pcInheritedFieldCount + 3); objectRef.pcStateManager.accessingField(fieldIndex);
      return objectRef.compressionType;
  }
  private static final void pcSetcompressionType(MessageSnapshot objectRef, String val) {
      if (objectRef.pcStateManager == null) {
        objectRef.compressionType = val;
      } else {
        objectRef.pcStateManager.settingStringField(objectRef, pcInheritedFieldCount + 3, objectRef.compressionType, val, 0);
      }
  }
  private static final String pcGetconsumptionFilename(MessageSnapshot objectRef) {
      if (objectRef.pcStateManager == null)
        return objectRef.consumptionFilename;
      int fieldIndex = (pcInheritedFieldCount + 4); objectRef.pcStateManager.accessingField(fieldIndex);
      return objectRef.consumptionFilename;
  }
  private static final void pcSetconsumptionFilename(MessageSnapshot objectRef, String val) {
      if (objectRef.pcStateManager == null) {
        objectRef.consumptionFilename = val;
      } else {
        objectRef.pcStateManager.settingStringField(objectRef, pcInheritedFieldCount + 4, objectRef.consumptionFilename, val, 0);
      }
  }
  private static final String pcGetcontentMic(MessageSnapshot objectRef) {
      if (objectRef.pcStateManager == null)
        return objectRef.contentMic;
      int fieldIndex = (pcInheritedFieldCount + 5); objectRef.pcStateManager.accessingField(fieldIndex);
      return objectRef.contentMic;
  }
  private static final void pcSetcontentMic(MessageSnapshot objectRef, String val) {
      if (objectRef.pcStateManager == null) {
        objectRef.contentMic = val;
      } else {
        objectRef.pcStateManager.settingStringField(objectRef, pcInheritedFieldCount + 5, objectRef.contentMic, val, 0);
      }
  }
  private static final String pcGetcontentMimeType(MessageSnapshot objectRef) {
      if (objectRef.pcStateManager == null)
        return objectRef.contentMimeType;
      int fieldIndex = (pcInheritedFieldCount + 6); objectRef.pcStateManager.accessingField(fieldIndex);
      return objectRef.contentMimeType;
  }
  private static final void pcSetcontentMimeType(MessageSnapshot objectRef, String val) {
      if (objectRef.pcStateManager == null) {
        objectRef.contentMimeType = val;
      } else {
        objectRef.pcStateManager.settingStringField(objectRef, pcInheritedFieldCount + 6, objectRef.contentMimeType, val, 0);
      }
  }
  private static final String pcGetcoreId(MessageSnapshot objectRef) {
      if (objectRef.pcStateManager == null)
        return objectRef.coreId;
      int fieldIndex = (pcInheritedFieldCount + 7); objectRef.pcStateManager.accessingField(fieldIndex);
      return objectRef.coreId;
  }
  private static final void pcSetcoreId(MessageSnapshot objectRef, String val) {
      if (objectRef.pcStateManager == null) {
        objectRef.coreId = val;
      } else {
        objectRef.pcStateManager.settingStringField(objectRef, pcInheritedFieldCount + 7, objectRef.coreId, val, 0);
      }
  }
  private static final String pcGetdigestAlgorithm(MessageSnapshot objectRef) {
      if (objectRef.pcStateManager == null)
        return objectRef.digestAlgorithm;
      int fieldIndex = (pcInheritedFieldCount + 8); objectRef.pcStateManager.accessingField(fieldIndex);
      return objectRef.digestAlgorithm;
  }
  private static final void pcSetdigestAlgorithm(MessageSnapshot objectRef, String val) {
      if (objectRef.pcStateManager == null) {
        objectRef.digestAlgorithm = val;
      } else {
        objectRef.pcStateManager.settingStringField(objectRef, pcInheritedFieldCount + 8, objectRef.digestAlgorithm, val, 0);
      }
  }
  private static final String pcGetdirection(MessageSnapshot objectRef) {
      if (objectRef.pcStateManager == null)
        return objectRef.direction;
      int fieldIndex = (pcInheritedFieldCount + 9); objectRef.pcStateManager.accessingField(fieldIndex);
      return objectRef.direction;
  }
  private static final void pcSetdirection(MessageSnapshot objectRef, String val) {
      if (objectRef.pcStateManager == null) {
        objectRef.direction = val;
      } else {
        objectRef.pcStateManager.settingStringField(objectRef, pcInheritedFieldCount + 9, objectRef.direction, val, 0);
      }
  }
  private static final String pcGetdisposition(MessageSnapshot objectRef) {
      if (objectRef.pcStateManager == null)
        return objectRef.disposition;
      int fieldIndex = (pcInheritedFieldCount + 10); objectRef.pcStateManager.accessingField(fieldIndex);
      return objectRef.disposition;
  }
  private static final void pcSetdisposition(MessageSnapshot objectRef, String val) {
      if (objectRef.pcStateManager == null) {
        objectRef.disposition = val;
      } else {
        objectRef.pcStateManager.settingStringField(objectRef, pcInheritedFieldCount + 10, objectRef.disposition, val, 0);
      }
  }
  private static final String pcGetdocumentId(MessageSnapshot objectRef) {
      if (objectRef.pcStateManager == null)
        return objectRef.documentId;
      int fieldIndex = (pcInheritedFieldCount + 11); objectRef.pcStateManager.accessingField(fieldIndex);
      return objectRef.documentId;
  }
  private static final void pcSetdocumentId(MessageSnapshot objectRef, String val) {
      if (objectRef.pcStateManager == null) {
        objectRef.documentId = val;
      } else {
        objectRef.pcStateManager.settingStringField(objectRef, pcInheritedFieldCount + 11, objectRef.documentId, val, 0);
      }
  }
  private static final String pcGetebmxlMessageId(MessageSnapshot objectRef) {
      if (objectRef.pcStateManager == null)
        return objectRef.ebmxlMessageId;
      // Slot 12 belongs to the field spelled ebmxlMessageId, which sorts before the ebxml fields.
      int fieldIndex = (pcInheritedFieldCount + 12); objectRef.pcStateManager.accessingField(fieldIndex);
      return objectRef.ebmxlMessageId;
  }
  private static final void pcSetebmxlMessageId(MessageSnapshot objectRef, String val) {
      if (objectRef.pcStateManager == null) {
        objectRef.ebmxlMessageId = val;
      } else {
        objectRef.pcStateManager.settingStringField(objectRef, pcInheritedFieldCount + 12, objectRef.ebmxlMessageId, val, 0);
      }
  }
  private static final String pcGetebxmlAction(MessageSnapshot objectRef) {
      if (objectRef.pcStateManager == null)
        return objectRef.ebxmlAction;
      int fieldIndex = (pcInheritedFieldCount + 13); objectRef.pcStateManager.accessingField(fieldIndex);
      return objectRef.ebxmlAction;
  }
  private static final void pcSetebxmlAction(MessageSnapshot objectRef, String val) {
      if (objectRef.pcStateManager == null) {
        objectRef.ebxmlAction = val;
      } else {
        objectRef.pcStateManager.settingStringField(objectRef, pcInheritedFieldCount + 13, objectRef.ebxmlAction, val, 0);
      }
  }
  private static final String pcGetebxmlConversationId(MessageSnapshot objectRef) {
      if (objectRef.pcStateManager == null)
        return objectRef.ebxmlConversationId;
      int fieldIndex = (pcInheritedFieldCount + 14); objectRef.pcStateManager.accessingField(fieldIndex);
      return objectRef.ebxmlConversationId;
  }
  private static final void pcSetebxmlConversationId(MessageSnapshot objectRef, String val) {
      if (objectRef.pcStateManager == null) {
        objectRef.ebxmlConversationId = val;
      } else {
        objectRef.pcStateManager.settingStringField(objectRef, pcInheritedFieldCount + 14, objectRef.ebxmlConversationId, val, 0);
      }
  }
  private static final String pcGetebxmlCpaId(MessageSnapshot objectRef) {
      if (objectRef.pcStateManager == null)
        return objectRef.ebxmlCpaId;
      int fieldIndex = (pcInheritedFieldCount + 15); objectRef.pcStateManager.accessingField(fieldIndex);
      return objectRef.ebxmlCpaId;
  }
  private static final void pcSetebxmlCpaId(MessageSnapshot objectRef, String val) {
      if (objectRef.pcStateManager == null) {
        objectRef.ebxmlCpaId = val;
      } else {
        objectRef.pcStateManager.settingStringField(objectRef, pcInheritedFieldCount + 15, objectRef.ebxmlCpaId, val, 0);
      }
  }
  private static final String pcGetebxmlRefToMessageId(MessageSnapshot objectRef) {
      if (objectRef.pcStateManager == null)
        return objectRef.ebxmlRefToMessageId;
      int fieldIndex = (pcInheritedFieldCount + 16); objectRef.pcStateManager.accessingField(fieldIndex);
      return objectRef.ebxmlRefToMessageId;
  }
  private static final void pcSetebxmlRefToMessageId(MessageSnapshot objectRef, String val) {
      if (objectRef.pcStateManager == null) {
        objectRef.ebxmlRefToMessageId = val;
      } else {
        objectRef.pcStateManager.settingStringField(objectRef, pcInheritedFieldCount + 16, objectRef.ebxmlRefToMessageId, val, 0);
      }
  }
  private static final String pcGetebxmlService(MessageSnapshot objectRef) {
      if (objectRef.pcStateManager == null)
        return objectRef.ebxmlService;
      int fieldIndex = (pcInheritedFieldCount + 17); objectRef.pcStateManager.accessingField(fieldIndex);
      return objectRef.ebxmlService;
  }
  private static final void pcSetebxmlService(MessageSnapshot objectRef, String val) {
      if (objectRef.pcStateManager == null) {
        objectRef.ebxmlService = val;
      } else {
        objectRef.pcStateManager.settingStringField(objectRef, pcInheritedFieldCount + 17, objectRef.ebxmlService, val, 0);
      }
  }
  private static final String pcGetencryptionAlgorithm(MessageSnapshot objectRef)
  {
    if (objectRef.pcStateManager == null)
      return objectRef.encryptionAlgorithm;
    // Slot 18 is the highest offset among these accessors.
    int fieldIndex = (pcInheritedFieldCount + 18); objectRef.pcStateManager.accessingField(fieldIndex); return objectRef.encryptionAlgorithm;
  }
  private static final void pcSetencryptionAlgorithm(MessageSnapshot objectRef, String val)
  {
      if (objectRef.pcStateManager == null) {
        objectRef.encryptionAlgorithm = val;
      } else {
        objectRef.pcStateManager.settingStringField(objectRef, pcInheritedFieldCount + 18, objectRef.encryptionAlgorithm, val, 0);
      }
  }
}
