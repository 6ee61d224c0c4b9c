package com.elronor.collaboration;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.events2.metadata.MetadataEventContent;
import com.elronor.persistence.AbstractPersistableObject;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.Version;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.DataCache;
import org.apache.openjpa.persistence.ElementDependent;
import org.apache.openjpa.persistence.Externalizer;
import org.apache.openjpa.persistence.Factory;
import org.apache.openjpa.persistence.Persistent;

/**
 * Persistent message record in the Messages table, cached in the "messages" data cache. Every
 * managed field has a fixed index in alphabetical order, from allStates at 0 to type at 41. The
 * accessors and readExternal/writeExternal all depend on that numbering, so adding or renaming a
 * field shifts every index after it.
 */
@Entity
@Table(name="Messages")
@DataCache(name="messages")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "DMI_NONSERIALIZABLE_OBJECT_WRITTEN", "UWF_UNWRITTEN_FIELD",  "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL" } , justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class Message extends AbstractPersistableObject
  implements MetadataEventContent, PersistenceCapable, Externalizable
{

  // Database-generated key. It is 0 until the row has been assigned one.
  @Id
  @Column(name="OID")
  @GeneratedValue
  private long jpaId;
  // Optimistic-lock version. pcIsDetached treats any nonzero value as proof that the object was
  // loaded or flushed before.
  @Version
  @Column(name="JdoVersion")
  private int jpaVersion;
  @Column(name="Type")
  private int type;
  @Column(name="CoreID")
  private String coreId;
  @Column(name="IsChild")
  private boolean isChild;
  // Lazy reference to another message. Persisting this message cascades to it, but removing this
  // one never removes it.
  @OneToOne(cascade=CascadeType.PERSIST, fetch=FetchType.LAZY)
  @JoinColumn(name="RefToOID")
  private Message refToMessage;
  @Column(name="IntegrationID")
  private String integrationId;
  @Column(name="CurrentMessageId")
  private String currentMessageId;
  @Column(name="SenderPartyID")
  private String senderPartyId;
  @Column(name="ReceiverPartyID")
  private String receiverPartyId;

  // Tracks if this message is a duplicate of another message
  @Column(name="IsDuplicate")
  private boolean duplicate;

  @Column(name="ContentMimeType")
  private String contentMimeType;

  //
  // Document classification
  @Column(name="DocumentClass")
  private String documentClass;

  /**
   * The EDI control id for the transactions.
   */
  @Column(name="EdiControlId")
  private String ediControlId;

  @Column(name="ConsumptionFilename")
  private String consumptionFilename;

  @Column(name="ProductionFilename")
  private String productionFilename;

  @Column(name="Direction")
  private String direction;

  @Column(name="ProductionUrl")
  private String productionUrl ;

  @Column(name="ConsumptionUrl")
  private String consumptionUrl;

  @Column(name="DmzZone")
  private String dmzZone;

  @Column(name="RestartID")
  private String restartId;

  @Column(name="ProducedCount")
  private int producedCount;

  // number of resubmissions.
  @Column(name="ResubmitCount")
  private int resubmitCount;

  //
  // Time values
  @Column(name="OriginationTime")
  private long originationTime;
  @Column(name="DeliveredTime")
  private long deliveredTime;
  @Column(name="ExpirationTime")
  private long expirationTime;

  // Stored in one column: getMemento produces the value on write and ResubmitInfo.fromMemento
  // rebuilds it on read.
  @Persistent
  @Column(name="ResubmitInfo")
  @Externalizer("getMemento")
  @Factory("com.elronor.collaboration.ResubmitInfo.fromMemento")
  private ResubmitInfo resubmitInfo;

  // Starts null, unlike customData and events. Element-dependent, so a row dropped from this set
  // is deleted, not just unlinked.
  @OneToMany(cascade={CascadeType.PERSIST, CascadeType.REMOVE}, fetch=FetchType.LAZY, mappedBy="owningMessage")
  @ElementDependent(true)
  private Set<ResubmitData> resubmitMetadata;

  @OneToOne(cascade=CascadeType.PERSIST, fetch=FetchType.LAZY)
  @JoinColumn(name="SenderPartyOID")
  private Party senderParty;
  @Column(name="SenderRoutingID")
  private String senderRoutingId;
  @Column(name="SenderRoutingIDType")
  private String senderRoutingIdType;

  @OneToOne(cascade=CascadeType.PERSIST, fetch=FetchType.LAZY)
  @JoinColumn(name="ReceiverPartyOID")
  private Party receiverParty;
  @Column(name="ReceiverRoutingID")
  private String receiverRoutingId;
  @Column(name="ReceiverRoutingIDType")
  private String receiverRoutingIdType;

  @OneToOne(cascade=CascadeType.PERSIST, fetch=FetchType.LAZY)
  @JoinColumn(name="ConsumptionExchangePointOID")
  private ExchangePoint consumptionExchangePoint;

  //
  // Hash code of this collaboration
  @Column(name="BinaryCollaborationHashCode")
  private int binaryCollaborationHashCode;

  //
  // State information
  @OneToOne(cascade=CascadeType.PERSIST, fetch=FetchType.LAZY)
  @JoinColumn(name="CurrentStateOID")
  private MessageState currentState;
  @Column(name="CurrentStateType")
  private String currentStateType;
  // Starts null. It holds every state owned through MessageState.message, while currentState
  // points at one of them by its own column.
  @OneToMany(cascade={CascadeType.PERSIST, CascadeType.REMOVE}, fetch=FetchType.LAZY, mappedBy="message")
  @ElementDependent(true)
  private List<MessageState> allStates;
  @OneToOne(cascade=CascadeType.PERSIST, fetch=FetchType.LAZY)
  @JoinColumn(name="CurrentPackagingStateOID")
  private PackagingMessageState currentPackagingState;

  // Starts as an empty set so callers can add before the object is persisted. Rows removed from it
  // are deleted.
  @OneToMany(cascade={CascadeType.PERSIST, CascadeType.REMOVE}, fetch=FetchType.LAZY, mappedBy="owningMessage")
  @ElementDependent(true)
  private Set<CustomData> customData = new HashSet<>();

  // The event table carries a non-null MessageOID and a Sequence column, so list order is
  // persisted and an event cannot exist without its message.
  @JoinColumn(name="MessageOID", nullable=false)
  @OneToMany(cascade={CascadeType.PERSIST, CascadeType.REMOVE}, fetch=FetchType.LAZY)
  @OrderColumn(name="Sequence")
  @ElementDependent(true)
  private List<MessageEvent> events = new LinkedList<>();

  // Number of managed fields declared by superclasses. Each local index below is added to it to
  // form the absolute field number.
  private static int pcInheritedFieldCount;
  protected transient boolean pcVersionInit;
  // Null while the object is unmanaged. In that case every accessor below reads or writes the
  // field directly, with no tracking.
  protected transient StateManager pcStateManager;
  // Detached-state token. PersistenceCapable.DESERIALIZED marks an object that came from a stream
  // without real detached state.
  private transient Object pcDetachedState;

  // Every pcSet method follows this pattern. With no state manager it assigns directly. Otherwise
  // it hands the old and new value to the state manager, which performs the assignment and records
  // the change. Bypassing it leaves the change unflushed.
  private static final void pcSetoriginationTime(Message message, long originationTime) {
    if (message.pcStateManager == null) {
      message.originationTime = originationTime;
      return;
    }
    message.pcStateManager.settingLongField(message, pcInheritedFieldCount + 24, message.originationTime,
        originationTime, 0);
  }

  // Every pcGet method follows this pattern. With a state manager, accessingField runs first so a
  // lazy or unloaded field can be fetched before the raw value is returned.
  private static final int pcGetproducedCount(Message message) {
    if (message.pcStateManager == null) {
      return message.producedCount;
    }
    // The index must equal the field's alphabetical position. For example, if the superclasses
    // contribute 2 fields, producedCount is reported as 2 + 25 = 27.
    int fieldIndex = pcInheritedFieldCount + 25;
    message.pcStateManager.accessingField(fieldIndex);
    return message.producedCount;
  }

  private static final void pcSetproducedCount(Message message, int producedCount) {
    if (message.pcStateManager == null) {
      message.producedCount = producedCount;
      return;
    }
    message.pcStateManager.settingIntField(message, pcInheritedFieldCount + 25, message.producedCount,
        producedCount, 0);
  }

  private static final String pcGetproductionFilename(Message message) {
    if (message.pcStateManager == null) {
      return message.productionFilename;
    }
    int fieldIndex = pcInheritedFieldCount + 26;
    message.pcStateManager.accessingField(fieldIndex);
    return message.productionFilename;
  }

  private static final void pcSetproductionFilename(Message message, String productionFilename) {
    if (message.pcStateManager == null) {
      message.productionFilename = productionFilename;
      return;
    }
    message.pcStateManager.settingStringField(message, pcInheritedFieldCount + 26, message.productionFilename,
        productionFilename, 0);
  }

  private static final String pcGetproductionUrl(Message message) {
    if (message.pcStateManager == null) {
      return message.productionUrl;
    }
    int fieldIndex = pcInheritedFieldCount + 27;
    message.pcStateManager.accessingField(fieldIndex);
    return message.productionUrl;
  }

  private static final void pcSetproductionUrl(Message message, String productionUrl) {
    if (message.pcStateManager == null) {
      message.productionUrl = productionUrl;
      return;
    }
    message.pcStateManager.settingStringField(message, pcInheritedFieldCount + 27, message.productionUrl,
        productionUrl, 0);
  }

  private static final Party pcGetreceiverParty(Message message) {
    if (message.pcStateManager == null) {
      return message.receiverParty;
    }
    int fieldIndex = pcInheritedFieldCount + 28;
    message.pcStateManager.accessingField(fieldIndex);
    return message.receiverParty;
  }

  private static final void pcSetreceiverParty(Message message, Party receiverParty) {
    if (message.pcStateManager == null) {
      message.receiverParty = receiverParty;
      return;
    }
    message.pcStateManager.settingObjectField(message, pcInheritedFieldCount + 28, message.receiverParty,
        receiverParty, 0);
  }

  private static final String pcGetreceiverPartyId(Message message) {
    if (message.pcStateManager == null) {
      return message.receiverPartyId;
    }
    int fieldIndex = pcInheritedFieldCount + 29;
    message.pcStateManager.accessingField(fieldIndex);
    return message.receiverPartyId;
  }

  private static final void pcSetreceiverPartyId(Message message, String receiverPartyId) {
    if (message.pcStateManager == null) {
      message.receiverPartyId = receiverPartyId;
      return;
    }
    message.pcStateManager.settingStringField(message, pcInheritedFieldCount + 29, message.receiverPartyId,
        receiverPartyId, 0);
  }

  private static final String pcGetreceiverRoutingId(Message message) {
    if (message.pcStateManager == null) {
      return message.receiverRoutingId;
    }
    int fieldIndex = pcInheritedFieldCount + 30;
    message.pcStateManager.accessingField(fieldIndex);
    return message.receiverRoutingId;
  }

  private static final void pcSetreceiverRoutingId(Message message, String receiverRoutingId) {
    if (message.pcStateManager == null) {
      message.receiverRoutingId = receiverRoutingId;
      return;
    }
    message.pcStateManager.settingStringField(message, pcInheritedFieldCount + 30, message.receiverRoutingId,
        receiverRoutingId, 0);
  }

  private static final String pcGetreceiverRoutingIdType(Message message) {
    if (message.pcStateManager == null) {
      return message.receiverRoutingIdType;
    }
    int fieldIndex = pcInheritedFieldCount + 31;
    message.pcStateManager.accessingField(fieldIndex);
    return message.receiverRoutingIdType;
  }

  private static final void pcSetreceiverRoutingIdType(Message message, String receiverRoutingIdType) {
    if (message.pcStateManager == null) {
      message.receiverRoutingIdType = receiverRoutingIdType;
      return;
    }
    message.pcStateManager.settingStringField(message, pcInheritedFieldCount + 31, message.receiverRoutingIdType,
        receiverRoutingIdType, 0);
  }

  private static final Message pcGetrefToMessage(Message message) {
    if (message.pcStateManager == null) {
      return message.refToMessage;
    }
    int fieldIndex = pcInheritedFieldCount + 32;
    message.pcStateManager.accessingField(fieldIndex);
    return message.refToMessage;
  }

  private static final void pcSetrefToMessage(Message message, Message refToMessage) {
    if (message.pcStateManager == null) {
      message.refToMessage = refToMessage;
      return;
    }
    message.pcStateManager.settingObjectField(message, pcInheritedFieldCount + 32, message.refToMessage,
        refToMessage, 0);
  }

  private static final String pcGetrestartId(Message message) {
    if (message.pcStateManager == null) {
      return message.restartId;
    }
    int fieldIndex = pcInheritedFieldCount + 33;
    message.pcStateManager.accessingField(fieldIndex);
    return message.restartId;
  }

  private static final void pcSetrestartId(Message message, String restartId) {
    if (message.pcStateManager == null) {
      message.restartId = restartId;
      return;
    }
    message.pcStateManager.settingStringField(message, pcInheritedFieldCount + 33, message.restartId, restartId, 0);
  }

  private static final int pcGetresubmitCount(Message message) {
    if (message.pcStateManager == null) {
      return message.resubmitCount;
    }
    int fieldIndex = pcInheritedFieldCount + 34;
    message.pcStateManager.accessingField(fieldIndex);
    return message.resubmitCount;
  }

  private static final void pcSetresubmitCount(Message message, int resubmitCount) {
    if (message.pcStateManager == null) {
      message.resubmitCount = resubmitCount;
      return;
    }
    message.pcStateManager.settingIntField(message, pcInheritedFieldCount + 34, message.resubmitCount,
        resubmitCount, 0);
  }

  private static final ResubmitInfo pcGetresubmitInfo(Message message) {
    if (message.pcStateManager == null) {
      return message.resubmitInfo;
    }
    int fieldIndex = pcInheritedFieldCount + 35;
    message.pcStateManager.accessingField(fieldIndex);
    return message.resubmitInfo;
  }

  private static final void pcSetresubmitInfo(Message message, ResubmitInfo resubmitInfo) {
    if (message.pcStateManager == null) {
      message.resubmitInfo = resubmitInfo;
      return;
    }
    message.pcStateManager.settingObjectField(message, pcInheritedFieldCount + 35, message.resubmitInfo,
        resubmitInfo, 0);
  }

  private static final Set pcGetresubmitMetadata(Message message) {
    if (message.pcStateManager == null) {
      return message.resubmitMetadata;
    }
    int fieldIndex = pcInheritedFieldCount + 36;
    message.pcStateManager.accessingField(fieldIndex);
    return message.resubmitMetadata;
  }

  private static final void pcSetresubmitMetadata(Message message, Set resubmitMetadata) {
    if (message.pcStateManager == null) {
      message.resubmitMetadata = resubmitMetadata;
      return;
    }
    message.pcStateManager.settingObjectField(message, pcInheritedFieldCount + 36, message.resubmitMetadata,
        resubmitMetadata, 0);
  }

  private static final Party pcGetsenderParty(Message message) {
    if (message.pcStateManager == null) {
      return message.senderParty;
    }
    int fieldIndex = pcInheritedFieldCount + 37;
    message.pcStateManager.accessingField(fieldIndex);
    return message.senderParty;
  }

  private static final void pcSetsenderParty(Message message, Party senderParty) {
    if (message.pcStateManager == null) {
      message.senderParty = senderParty;
      return;
    }
    message.pcStateManager.settingObjectField(message, pcInheritedFieldCount + 37, message.senderParty, senderParty,
        0);
  }

  private static final String pcGetsenderPartyId(Message message) {
    if (message.pcStateManager == null) {
      return message.senderPartyId;
    }
    int fieldIndex = pcInheritedFieldCount + 38;
    message.pcStateManager.accessingField(fieldIndex);
    return message.senderPartyId;
  }

  private static final void pcSetsenderPartyId(Message message, String senderPartyId) {
    if (message.pcStateManager == null) {
      message.senderPartyId = senderPartyId;
      return;
    }
    message.pcStateManager.settingStringField(message, pcInheritedFieldCount + 38, message.senderPartyId,
        senderPartyId, 0);
  }

  private static final String pcGetsenderRoutingId(Message message) {
    if (message.pcStateManager == null) {
      return message.senderRoutingId;
    }
    int fieldIndex = pcInheritedFieldCount + 39;
    message.pcStateManager.accessingField(fieldIndex);
    return message.senderRoutingId;
  }

  private static final void pcSetsenderRoutingId(Message message, String senderRoutingId) {
    if (message.pcStateManager == null) {
      message.senderRoutingId = senderRoutingId;
      return;
    }
    message.pcStateManager.settingStringField(message, pcInheritedFieldCount + 39, message.senderRoutingId,
        senderRoutingId, 0);
  }

  private static final String pcGetsenderRoutingIdType(Message message) {
    if (message.pcStateManager == null) {
      return message.senderRoutingIdType;
    }
    int fieldIndex = pcInheritedFieldCount + 40;
    message.pcStateManager.accessingField(fieldIndex);
    return message.senderRoutingIdType;
  }

  private static final void pcSetsenderRoutingIdType(Message message, String senderRoutingIdType) {
    if (message.pcStateManager == null) {
      message.senderRoutingIdType = senderRoutingIdType;
      return;
    }
    message.pcStateManager.settingStringField(message, pcInheritedFieldCount + 40, message.senderRoutingIdType,
        senderRoutingIdType, 0);
  }

  private static final int pcGettype(Message message) {
    if (message.pcStateManager == null) {
      return message.type;
    }
    int fieldIndex = pcInheritedFieldCount + 41;
    message.pcStateManager.accessingField(fieldIndex);
    return message.type;
  }

  private static final void pcSettype(Message message, int type) {
    if (message.pcStateManager == null) {
      message.type = type;
      return;
    }
    message.pcStateManager.settingIntField(message, pcInheritedFieldCount + 41, message.type, type, 0);
  }

  // Returns TRUE or FALSE when the answer is known, and null when it cannot be decided. Callers
  // must handle all three results.
  public Boolean pcIsDetached() {
    if (pcStateManager != null) {
      if (pcStateManager.isDetached()) {
        return Boolean.TRUE;
      }
      return Boolean.FALSE;
    }
    // A real detached-state token means the object was detached. The DESERIALIZED marker alone
    // does not prove it.
    if (pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED) {
      return Boolean.TRUE;
    }
    // A nonzero version only comes from an earlier load or flush, so the object is treated as
    // detached rather than new.
    if (jpaVersion != 0) {
      return Boolean.TRUE;
    }
    // Covers the case where the version was initialized but the value is still 0.
    if (pcVersionInit) {
      return Boolean.TRUE;
    }
    // detachment state cannot be determined
    return null;
  }

  public Object pcGetDetachedState() {
    return pcDetachedState;
  }

  public void pcSetDetachedState(Object pcDetachedState) {
    this.pcDetachedState = pcDetachedState;
  }

  // Fields are read in the same order writeExternal writes them.
  @Override
  public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
    // Subclass hook that must mirror pcWriteUnmanaged. It runs before the managed fields, matching
    // the write order.
    pcReadUnmanaged(input);
    // These two reads match the detached state and the state-manager slot that writeExternal
    // writes. Without a state manager that slot is written as null.
    pcSetDetachedState(input.readObject());
    pcReplaceStateManager((StateManager) input.readObject());
    allStates = (List) input.readObject();
    // After each collection or mutable field is restored (indexes 0, 11, 18, 35 and 36), the state
    // manager is told, by that field's index, that it came from the stream. Other fields need no
    // such call.
    if (pcStateManager != null) {
      pcStateManager.proxyDetachedDeserialized(0);
    }
    binaryCollaborationHashCode = input.readInt();
    consumptionExchangePoint = (ExchangePoint) input.readObject();
    consumptionFilename = (String) input.readObject();
    consumptionUrl = (String) input.readObject();
    contentMimeType = (String) input.readObject();
    coreId = (String) input.readObject();
    currentMessageId = (String) input.readObject();
    currentPackagingState = (PackagingMessageState) input.readObject();
    currentState = (MessageState) input.readObject();
    currentStateType = (String) input.readObject();
    customData = (Set) input.readObject();
    if (pcStateManager != null) {
      pcStateManager.proxyDetachedDeserialized(11);
    }
    deliveredTime = input.readLong();
    direction = (String) input.readObject();
    dmzZone = (String) input.readObject();
    documentClass = (String) input.readObject();
    duplicate = input.readBoolean();
    ediControlId = (String) input.readObject();
    events = (List) input.readObject();
    if (pcStateManager != null) {
      pcStateManager.proxyDetachedDeserialized(18);
    }
    expirationTime = input.readLong();
    integrationId = (String) input.readObject();
    isChild = input.readBoolean();
    // jpaId and jpaVersion are restored with the rest of the fields, so a deserialized copy still
    // has the key and version that pcIsDetached checks.
    jpaId = input.readLong();
    jpaVersion = input.readInt();
    originationTime = input.readLong();
    producedCount = input.readInt();
    productionFilename = (String) input.readObject();
    productionUrl = (String) input.readObject();
    receiverParty = (Party) input.readObject();
    receiverPartyId = (String) input.readObject();
    receiverRoutingId = (String) input.readObject();
    receiverRoutingIdType = (String) input.readObject();
    refToMessage = (Message) input.readObject();
    restartId = (String) input.readObject();
    resubmitCount = input.readInt();
    resubmitInfo = (ResubmitInfo) input.readObject();
    if (pcStateManager != null) {
      pcStateManager.proxyDetachedDeserialized(35);
    }
    resubmitMetadata = (Set) input.readObject();
    if (pcStateManager != null) {
      pcStateManager.proxyDetachedDeserialized(36);
    }
    senderParty = (Party) input.readObject();
    senderPartyId = (String) input.readObject();
    senderRoutingId = (String) input.readObject();
    senderRoutingIdType = (String) input.readObject();
    type = input.readInt();
  }

  protected void pcReadUnmanaged(ObjectInput input) throws IOException, ClassNotFoundException {}

  @Override
  public void writeExternal(ObjectOutput output) throws IOException {
    // Unmanaged data goes first so readExternal can consume it before anything else.
    pcWriteUnmanaged(output);
    if (pcStateManager != null) {
      // When the state manager serializes the detached form itself, none of the fields below are
      // written. This method therefore never writes both forms.
      if (pcStateManager.writeDetached(output)) {
        return;
      }
    } else {
      // Writes the detached-state token plus a null placeholder for the state manager, keeping the
      // stream layout that readExternal expects.
      output.writeObject(pcGetDetachedState());
      output.writeObject(null);
    }
    // Field order from here must stay identical to readExternal, which reads positionally.
    // Primitives use writeInt, writeLong and writeBoolean, matching the typed reads.
    output.writeObject(allStates);
    output.writeInt(binaryCollaborationHashCode);
    output.writeObject(consumptionExchangePoint);
    output.writeObject(consumptionFilename);
    output.writeObject(consumptionUrl);
    output.writeObject(contentMimeType);
    output.writeObject(coreId);
    output.writeObject(currentMessageId);
    output.writeObject(currentPackagingState);
    output.writeObject(currentState);
    output.writeObject(currentStateType);
    output.writeObject(customData);
    output.writeLong(deliveredTime);
    output.writeObject(direction);
    output.writeObject(dmzZone);
    output.writeObject(documentClass);
    output.writeBoolean(duplicate);
    output.writeObject(ediControlId);
    output.writeObject(events);
    output.writeLong(expirationTime);
    output.writeObject(integrationId);
    output.writeBoolean(isChild);
    output.writeLong(jpaId);
    output.writeInt(jpaVersion);
    output.writeLong(originationTime);
    output.writeInt(producedCount);
    output.writeObject(productionFilename);
    output.writeObject(productionUrl);
    output.writeObject(receiverParty);
    output.writeObject(receiverPartyId);
    output.writeObject(receiverRoutingId);
    output.writeObject(receiverRoutingIdType);
    output.writeObject(refToMessage);
    output.writeObject(restartId);
    output.writeInt(resubmitCount);
    output.writeObject(resubmitInfo);
    output.writeObject(resubmitMetadata);
    output.writeObject(senderParty);
    output.writeObject(senderPartyId);
    output.writeObject(senderRoutingId);
    output.writeObject(senderRoutingIdType);
    output.writeInt(type);
  }

  protected void pcWriteUnmanaged(ObjectOutput output) throws IOException {}

}
