package com.elronor.collaboration;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.events2.metadata.MetadataEventContent;
import com.elronor.persistence.AbstractPersistableObject;

import java.io.Externalizable;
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
import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.DataCache;
import org.apache.openjpa.persistence.ElementDependent;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

@Entity
@Table(name = "Messages")
@DataCache(name = "messages")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"DMI_NONSERIALIZABLE_OBJECT_WRITTEN", "UWF_UNWRITTEN_FIELD",
        "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"}, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class Message extends AbstractPersistableObject implements MetadataEventContent, PersistenceCapable,
        Externalizable {

    // Generated key. A primitive long, so it reads 0 rather than null until the store assigns one.
    @Column(name = "OID")
    @Id
    @GeneratedValue
    private long jpaId;

    // Optimistic lock counter, kept in the JdoVersion column.
    @Column(name = "JdoVersion")
    @Version
    private int jpaVersion;

    @Column(name = "CoreID")
    private String coreId;

    @Column(name = "IsChild")
    private boolean isChild;

    @Column(name = "IntegrationID")
    private String integrationId;

    @Column(name = "CurrentMessageId")
    private String currentMessageId;

    @Column(name = "ContentMimeType")
    private String contentMimeType;

    @Column(name = "DocumentClass")
    private String documentClass;

    @Column(name = "EdiControlId")
    private String ediControlId;

    @Column(name = "ConsumptionFilename")
    private String consumptionFilename;

    @Column(name = "Direction")
    private String direction;

    @Column(name = "ConsumptionUrl")
    private String consumptionUrl;

    @Column(name = "DmzZone")
    private String dmzZone;

    @Column(name = "OriginationTime")
    private long originationTime;

    @Column(name = "DeliveredTime")
    private long deliveredTime;

    @Column(name = "ExpirationTime")
    private long expirationTime;

    @Column(name = "IsDuplicate")
    private boolean duplicate;

    // Cascades persist only, so a new exchange point is saved with the message but not deleted
    // with it.
    @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinColumn(name = "ConsumptionExchangePointOID")
    private ExchangePoint consumptionExchangePoint;

    @Column(name = "BinaryCollaborationHashCode")
    private int binaryCollaborationHashCode;

    // Cascades persist only. Removing the message does not remove the current state through this
    // field. Remove reaches states only through allStates.
    @OneToOne(fetch = FetchType.LAZY, cascade = CascadeType.PERSIST)
    @JoinColumn(name = "CurrentStateOID")
    private MessageState currentState;

    @Column(name = "CurrentStateType")
    private String currentStateType;

    // MessageState.message owns this relationship, so the foreign key is written from the state
    // side. The list starts null on a new instance, unlike customData and events.
    @OneToMany(mappedBy = "message", fetch = FetchType.LAZY, cascade = { CascadeType.PERSIST, CascadeType.REMOVE })
    @ElementDependent(value = true)
    private List<MessageState> allStates;

    @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinColumn(name = "CurrentPackagingStateOID")
    private PackagingMessageState currentPackagingState;

    // Dependent elements: a CustomData taken out of this set is deleted rather than left orphaned.
    // Initialised empty so callers can add without a null check.
    @OneToMany(mappedBy = "owningMessage", fetch = FetchType.LAZY, cascade = { CascadeType.PERSIST, CascadeType.REMOVE })
    @ElementDependent(value = true)
    private Set<CustomData> customData = new HashSet<CustomData>();

    // Unidirectional one-to-many. MessageOID on the event rows points back here and may not be
    // null. Sequence stores each event's list position, so the list order survives a reload.
    @JoinColumn(name = "MessageOID", nullable = false)
    @OneToMany(fetch = FetchType.LAZY, cascade = { CascadeType.PERSIST, CascadeType.REMOVE })
    @OrderColumn(name = "Sequence")
    @ElementDependent(value = true)
    private List<MessageEvent> events = new LinkedList<MessageEvent>();

    // Offset added to every local field index below, so the absolute index of a field here is this
    // count plus its local index. It stays 0 unless assigned elsewhere.
    private static int pcInheritedFieldCount;

    protected transient boolean pcVersionInit;

    protected transient StateManager pcStateManager;

    // cached class reference, resolved lazily through class$
    static Class class$Lcom$elronor$collaboration$Message;

    // Copies the listed absolute field indices from another instance. Both instances must share
    // the same state manager and it must be non-null. Two unmanaged instances pass the first check
    // and then fail with IllegalStateException.
    public void pcCopyFields(Object other, int[] indices) {
        Message source = (Message) other;
        // Checked before the null test, so a mismatch reports IllegalArgumentException even when
        // one side is unmanaged.
        if (source.pcStateManager != pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (pcStateManager == null) {
            throw new IllegalStateException();
        }
        for (int i = 0; i < indices.length; i++) {
            pcCopyField(source, indices[i]);
        }
    }

    public Object pcGetGenericContext() {
        if (pcStateManager == null) {
            return null;
        }
        return pcStateManager.getGenericContext();
    }

    @Override
    public Object pcFetchObjectId() {
        if (pcStateManager == null) {
            return null;
        }
        return pcStateManager.fetchObjectId();
    }

    @Override
    public boolean pcIsDeleted() {
        if (pcStateManager == null) {
            return false;
        }
        return pcStateManager.isDeleted();
    }

    // The dirty check runs before isDirty so the state manager can notice field changes made
    // without the setters below.
    public boolean pcIsDirty() {
        if (pcStateManager == null) {
            return false;
        }
        StateManager stateManager = pcStateManager;
        RedefinitionHelper.dirtyCheck(stateManager);
        return stateManager.isDirty();
    }

    public boolean pcIsNew() {
        if (pcStateManager == null) {
            return false;
        }
        return pcStateManager.isNew();
    }

    public boolean pcIsPersistent() {
        if (pcStateManager == null) {
            return false;
        }
        return pcStateManager.isPersistent();
    }

    public boolean pcIsTransactional() {
        if (pcStateManager == null) {
            return false;
        }
        return pcStateManager.isTransactional();
    }

    public boolean pcSerializing() {
        if (pcStateManager == null) {
            return false;
        }
        return pcStateManager.serializing();
    }

    public void pcDirty(String fieldName) {
        if (pcStateManager == null) {
            return;
        }
        pcStateManager.dirty(fieldName);
    }

    @Override
    public StateManager pcGetStateManager() {
        return pcStateManager;
    }

    // Unmanaged instances report the raw jpaVersion, boxed. Managed ones report whatever the state
    // manager tracks.
    public Object pcGetVersion() {
        if (pcStateManager == null) {
            return new Integer(jpaVersion);
        }
        return pcStateManager.getVersion();
    }

    // Synchronized so two threads cannot attach managers at once. An existing manager decides what
    // replaces it and may return itself or throw. Only an unmanaged instance takes the argument
    // directly.
    public synchronized void pcReplaceStateManager(StateManager stateManager) throws SecurityException {
        if (pcStateManager != null) {
            pcStateManager = pcStateManager.replaceStateManager(stateManager);
            return;
        }
        pcStateManager = stateManager;
    }

    // Never supported for this class; both overloads always throw.
    public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object objectId) {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsToObjectId(Object objectId) {
        throw new InternalException();
    }

    // 22 must stay equal to the local index of jpaId used in pcGetjpaId and pcSetjpaId. Otherwise
    // the identity value lands in another field.
    public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer, Object objectId) {
        LongId id = (LongId) objectId;
        consumer.storeLongField(22 + pcInheritedFieldCount, id.getId());
    }

    public void pcCopyKeyFieldsFromObjectId(Object objectId) {
        jpaId = ((LongId) objectId).getId();
    }

    // The argument must be a String or the cast fails. The id is built from that string form
    // against the cached class.
    public Object pcNewObjectIdInstance(Object objectId) {
        return new LongId(class$Lcom$elronor$collaboration$Message != null
                ? class$Lcom$elronor$collaboration$Message
                : (class$Lcom$elronor$collaboration$Message = class$("com.elronor.collaboration.Message")),
                (String) objectId);
    }

    // Wraps the current jpaId, which is 0 for a new instance until a value is generated.
    public Object pcNewObjectIdInstance() {
        return new LongId(class$Lcom$elronor$collaboration$Message != null
                ? class$Lcom$elronor$collaboration$Message
                : (class$Lcom$elronor$collaboration$Message = class$("com.elronor.collaboration.Message")),
                jpaId);
    }

    // Managed field accessors; field indices are relative to pcInheritedFieldCount.

    private static final List pcGetallStates(Message _this) {
        // With no state manager the instance is transient or detached, so the field is read
        // directly and lazy loading never happens.
        if (_this.pcStateManager == null) {
            return _this.allStates;
        }
        // Lets the state manager load a lazy field before it is read.
        _this.pcStateManager.accessingField(pcInheritedFieldCount + 0);
        return _this.allStates;
    }

    private static final void pcSetallStates(Message _this, List val) {
        if (_this.pcStateManager == null) {
            _this.allStates = val;
            return;
        }
        // When managed, the field is not written here. The state manager receives the old and new
        // values and decides the assignment and dirty tracking.
        _this.pcStateManager.settingObjectField(_this, pcInheritedFieldCount + 0,
            _this.allStates, val, 0);
    }

    private static final int pcGetbinaryCollaborationHashCode(Message _this) {
        if (_this.pcStateManager == null) {
            return _this.binaryCollaborationHashCode;
        }
        _this.pcStateManager.accessingField(pcInheritedFieldCount + 1);
        return _this.binaryCollaborationHashCode;
    }

    private static final void pcSetbinaryCollaborationHashCode(Message _this, int val) {
        if (_this.pcStateManager == null) {
            _this.binaryCollaborationHashCode = val;
            return;
        }
        _this.pcStateManager.settingIntField(_this, pcInheritedFieldCount + 1,
            _this.binaryCollaborationHashCode, val, 0);
    }

    private static final ExchangePoint pcGetconsumptionExchangePoint(Message _this) {
        if (_this.pcStateManager == null) {
            return _this.consumptionExchangePoint;
        }
        _this.pcStateManager.accessingField(pcInheritedFieldCount + 2);
        return _this.consumptionExchangePoint;
    }

    private static final void pcSetconsumptionExchangePoint(Message _this, ExchangePoint val) {
        if (_this.pcStateManager == null) {
            _this.consumptionExchangePoint = val;
            return;
        }
        _this.pcStateManager.settingObjectField(_this, pcInheritedFieldCount + 2,
            _this.consumptionExchangePoint, val, 0);
    }

    private static final String pcGetconsumptionFilename(Message _this) {
        if (_this.pcStateManager == null) {
            return _this.consumptionFilename;
        }
        _this.pcStateManager.accessingField(pcInheritedFieldCount + 3);
        return _this.consumptionFilename;
    }

    private static final void pcSetconsumptionFilename(Message _this, String val) {
        if (_this.pcStateManager == null) {
            _this.consumptionFilename = val;
            return;
        }
        _this.pcStateManager.settingStringField(_this, pcInheritedFieldCount + 3,
            _this.consumptionFilename, val, 0);
    }

    private static final String pcGetconsumptionUrl(Message _this) {
        if (_this.pcStateManager == null) {
            return _this.consumptionUrl;
        }
        _this.pcStateManager.accessingField(pcInheritedFieldCount + 4);
        return _this.consumptionUrl;
    }

    private static final void pcSetconsumptionUrl(Message _this, String val) {
        if (_this.pcStateManager == null) {
            _this.consumptionUrl = val;
            return;
        }
        _this.pcStateManager.settingStringField(_this, pcInheritedFieldCount + 4,
            _this.consumptionUrl, val, 0);
    }

    private static final String pcGetcontentMimeType(Message _this) {
        if (_this.pcStateManager == null) {
            return _this.contentMimeType;
        }
        _this.pcStateManager.accessingField(pcInheritedFieldCount + 5);
        return _this.contentMimeType;
    }

    private static final void pcSetcontentMimeType(Message _this, String val) {
        if (_this.pcStateManager == null) {
            _this.contentMimeType = val;
            return;
        }
        _this.pcStateManager.settingStringField(_this, pcInheritedFieldCount + 5,
            _this.contentMimeType, val, 0);
    }

    private static final String pcGetcoreId(Message _this) {
        if (_this.pcStateManager == null) {
            return _this.coreId;
        }
        _this.pcStateManager.accessingField(pcInheritedFieldCount + 6);
        return _this.coreId;
    }

    private static final void pcSetcoreId(Message _this, String val) {
        if (_this.pcStateManager == null) {
            _this.coreId = val;
            return;
        }
        _this.pcStateManager.settingStringField(_this, pcInheritedFieldCount + 6,
            _this.coreId, val, 0);
    }

    private static final String pcGetcurrentMessageId(Message _this) {
        if (_this.pcStateManager == null) {
            return _this.currentMessageId;
        }
        _this.pcStateManager.accessingField(pcInheritedFieldCount + 7);
        return _this.currentMessageId;
    }

    private static final void pcSetcurrentMessageId(Message _this, String val) {
        if (_this.pcStateManager == null) {
            _this.currentMessageId = val;
            return;
        }
        _this.pcStateManager.settingStringField(_this, pcInheritedFieldCount + 7,
            _this.currentMessageId, val, 0);
    }

    private static final PackagingMessageState pcGetcurrentPackagingState(Message _this) {
        if (_this.pcStateManager == null) {
            return _this.currentPackagingState;
        }
        _this.pcStateManager.accessingField(pcInheritedFieldCount + 8);
        return _this.currentPackagingState;
    }

    private static final void pcSetcurrentPackagingState(Message _this, PackagingMessageState val) {
        if (_this.pcStateManager == null) {
            _this.currentPackagingState = val;
            return;
        }
        _this.pcStateManager.settingObjectField(_this, pcInheritedFieldCount + 8,
            _this.currentPackagingState, val, 0);
    }

    private static final MessageState pcGetcurrentState(Message _this) {
        if (_this.pcStateManager == null) {
            return _this.currentState;
        }
        _this.pcStateManager.accessingField(pcInheritedFieldCount + 9);
        return _this.currentState;
    }

    private static final void pcSetcurrentState(Message _this, MessageState val) {
        if (_this.pcStateManager == null) {
            _this.currentState = val;
            return;
        }
        _this.pcStateManager.settingObjectField(_this, pcInheritedFieldCount + 9,
            _this.currentState, val, 0);
    }

    private static final String pcGetcurrentStateType(Message _this) {
        if (_this.pcStateManager == null) {
            return _this.currentStateType;
        }
        _this.pcStateManager.accessingField(pcInheritedFieldCount + 10);
        return _this.currentStateType;
    }

    private static final void pcSetcurrentStateType(Message _this, String val) {
        if (_this.pcStateManager == null) {
            _this.currentStateType = val;
            return;
        }
        _this.pcStateManager.settingStringField(_this, pcInheritedFieldCount + 10,
            _this.currentStateType, val, 0);
    }

    private static final Set pcGetcustomData(Message _this) {
        if (_this.pcStateManager == null) {
            return _this.customData;
        }
        _this.pcStateManager.accessingField(pcInheritedFieldCount + 11);
        return _this.customData;
    }

    private static final void pcSetcustomData(Message _this, Set val) {
        if (_this.pcStateManager == null) {
            _this.customData = val;
            return;
        }
        _this.pcStateManager.settingObjectField(_this, pcInheritedFieldCount + 11,
            _this.customData, val, 0);
    }

    private static final long pcGetdeliveredTime(Message _this) {
        if (_this.pcStateManager == null) {
            return _this.deliveredTime;
        }
        _this.pcStateManager.accessingField(pcInheritedFieldCount + 12);
        return _this.deliveredTime;
    }

    private static final void pcSetdeliveredTime(Message _this, long val) {
        if (_this.pcStateManager == null) {
            _this.deliveredTime = val;
            return;
        }
        _this.pcStateManager.settingLongField(_this, pcInheritedFieldCount + 12,
            _this.deliveredTime, val, 0);
    }

    private static final String pcGetdirection(Message _this) {
        if (_this.pcStateManager == null) {
            return _this.direction;
        }
        _this.pcStateManager.accessingField(pcInheritedFieldCount + 13);
        return _this.direction;
    }

    private static final void pcSetdirection(Message _this, String val) {
        if (_this.pcStateManager == null) {
            _this.direction = val;
            return;
        }
        _this.pcStateManager.settingStringField(_this, pcInheritedFieldCount + 13,
            _this.direction, val, 0);
    }

    private static final String pcGetdmzZone(Message _this) {
        if (_this.pcStateManager == null) {
            return _this.dmzZone;
        }
        _this.pcStateManager.accessingField(pcInheritedFieldCount + 14);
        return _this.dmzZone;
    }

    private static final void pcSetdmzZone(Message _this, String val) {
        if (_this.pcStateManager == null) {
            _this.dmzZone = val;
            return;
        }
        _this.pcStateManager.settingStringField(_this, pcInheritedFieldCount + 14,
            _this.dmzZone, val, 0);
    }

    private static final String pcGetdocumentClass(Message _this) {
        if (_this.pcStateManager == null) {
            return _this.documentClass;
        }
        _this.pcStateManager.accessingField(pcInheritedFieldCount + 15);
        return _this.documentClass;
    }

    private static final void pcSetdocumentClass(Message _this, String val) {
        if (_this.pcStateManager == null) {
            _this.documentClass = val;
            return;
        }
        _this.pcStateManager.settingStringField(_this, pcInheritedFieldCount + 15,
            _this.documentClass, val, 0);
    }

    private static final boolean pcGetduplicate(Message _this) {
        if (_this.pcStateManager == null) {
            return _this.duplicate;
        }
        _this.pcStateManager.accessingField(pcInheritedFieldCount + 16);
        return _this.duplicate;
    }

    private static final void pcSetduplicate(Message _this, boolean val) {
        if (_this.pcStateManager == null) {
            _this.duplicate = val;
            return;
        }
        _this.pcStateManager.settingBooleanField(_this, pcInheritedFieldCount + 16,
            _this.duplicate, val, 0);
    }

    private static final String pcGetediControlId(Message _this) {
        if (_this.pcStateManager == null) {
            return _this.ediControlId;
        }
        _this.pcStateManager.accessingField(pcInheritedFieldCount + 17);
        return _this.ediControlId;
    }

    private static final void pcSetediControlId(Message _this, String val) {
        if (_this.pcStateManager == null) {
            _this.ediControlId = val;
            return;
        }
        _this.pcStateManager.settingStringField(_this, pcInheritedFieldCount + 17,
            _this.ediControlId, val, 0);
    }

    private static final List pcGetevents(Message _this) {
        if (_this.pcStateManager == null) {
            return _this.events;
        }
        _this.pcStateManager.accessingField(pcInheritedFieldCount + 18);
        return _this.events;
    }

    private static final void pcSetevents(Message _this, List val) {
        if (_this.pcStateManager == null) {
            _this.events = val;
            return;
        }
        _this.pcStateManager.settingObjectField(_this, pcInheritedFieldCount + 18,
            _this.events, val, 0);
    }

    private static final long pcGetexpirationTime(Message _this) {
        if (_this.pcStateManager == null) {
            return _this.expirationTime;
        }
        _this.pcStateManager.accessingField(pcInheritedFieldCount + 19);
        return _this.expirationTime;
    }

    private static final void pcSetexpirationTime(Message _this, long val) {
        if (_this.pcStateManager == null) {
            _this.expirationTime = val;
            return;
        }
        _this.pcStateManager.settingLongField(_this, pcInheritedFieldCount + 19,
            _this.expirationTime, val, 0);
    }

    private static final String pcGetintegrationId(Message _this) {
        if (_this.pcStateManager == null) {
            return _this.integrationId;
        }
        _this.pcStateManager.accessingField(pcInheritedFieldCount + 20);
        return _this.integrationId;
    }

    private static final void pcSetintegrationId(Message _this, String val) {
        if (_this.pcStateManager == null) {
            _this.integrationId = val;
            return;
        }
        _this.pcStateManager.settingStringField(_this, pcInheritedFieldCount + 20,
            _this.integrationId, val, 0);
    }

    private static final boolean pcGetisChild(Message _this) {
        if (_this.pcStateManager == null) {
            return _this.isChild;
        }
        _this.pcStateManager.accessingField(pcInheritedFieldCount + 21);
        return _this.isChild;
    }

    private static final void pcSetisChild(Message _this, boolean val) {
        if (_this.pcStateManager == null) {
            _this.isChild = val;
            return;
        }
        _this.pcStateManager.settingBooleanField(_this, pcInheritedFieldCount + 21,
            _this.isChild, val, 0);
    }

    private static final long pcGetjpaId(Message _this) {
        if (_this.pcStateManager == null) {
            return _this.jpaId;
        }
        _this.pcStateManager.accessingField(pcInheritedFieldCount + 22);
        return _this.jpaId;
    }

    private static final void pcSetjpaId(Message _this, long val) {
        if (_this.pcStateManager == null) {
            _this.jpaId = val;
            return;
        }
        _this.pcStateManager.settingLongField(_this, pcInheritedFieldCount + 22,
            _this.jpaId, val, 0);
    }

    private static final int pcGetjpaVersion(Message _this) {
        if (_this.pcStateManager == null) {
            return _this.jpaVersion;
        }
        _this.pcStateManager.accessingField(pcInheritedFieldCount + 23);
        return _this.jpaVersion;
    }

    // Only the unmanaged path marks the version as initialised. A managed version change goes
    // through the state manager like any other field.
    private static final void pcSetjpaVersion(Message _this, int val) {
        if (_this.pcStateManager == null) {
            _this.jpaVersion = val;
            _this.pcVersionInit = true;
            return;
        }
        _this.pcStateManager.settingIntField(_this, pcInheritedFieldCount + 23,
            _this.jpaVersion, val, 0);
    }

    private static final long pcGetoriginationTime(Message _this) {
        if (_this.pcStateManager == null) {
            return _this.originationTime;
        }
        _this.pcStateManager.accessingField(pcInheritedFieldCount + 24);
        return _this.originationTime;
    }
}
