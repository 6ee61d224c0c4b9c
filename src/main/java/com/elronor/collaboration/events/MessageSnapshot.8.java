package com.elronor.collaboration.events;
import com.elronor.events2.metadata.MetadataEventContent;
import com.elronor.persistence.AbstractPersistableObject;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Version;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * Persisted snapshot of one message's event data in the MessageEventSnapshots table, kept out of
 * the shared second-level cache. Being Externalizable, it is serialized only through readExternal
 * and writeExternal, so any field left out of those two methods is lost on a round trip.
 */
@Entity
@Cacheable(value = false)
@Table(name = "MessageEventSnapshots")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"SE_TRANSIENT_FIELD_NOT_RESTORED", "DM_NUMBER_CTOR",
        "NP_BOOLEAN_RETURN_NULL"}, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class MessageSnapshot extends AbstractPersistableObject implements MetadataEventContent,
        Serializable, PersistenceCapable, Externalizable {
    @Column(name = "EbxmlMessageId")
    private String ebmxlMessageId;
    @Column(name = "ReceivedContentMic")
    private String receivedContentMic;
    @Column(name = "ResponseCoreId")
    private String responseCoreId;
    @Column(name = "EbxmlRefToMessageId")
    private String ebxmlRefToMessageId;
    @Column(name = "EbxmlCpaId")
    private String ebxmlCpaId;
    @Column(name = "SenderPartyName")
    private String senderPartyName;
    @Column(name = "MessageId")
    private String messageId;
    @Column(name = "MessageState")
    private String messageState;
    // The column lengths here and on RejectedDescription set the size of the mapped column. Other
    // string columns take the provider's default length.
    @Column(name = "Disposition", length = 2000)
    private String disposition;
    @Column(name = "EbxmlAction")
    private String ebxmlAction;
    @Column(name = "ProductionFilename")
    private String productionFilename;
    @Column(name = "ConsumptionFilename")
    private String consumptionFilename;
    @Column(name = "IntegrationID")
    private String integrationId;
    @Column(name = "BackupFilename")
    private String backupFilename;
    @Column(name = "DigestAlgorithm")
    private String digestAlgorithm;
    @Column(name = "ReceiptMicAlgorithm")
    private String receiptMicAlgorithm;
    @Column(name = "CompressionType")
    private String compressionType;
    @Column(name = "BusinessProtocolType")
    private String businessProtocolType;
    @Column(name = "DocumentID")
    private String documentId;
    @Column(name = "EncryptionAlgorithm")
    private String encryptionAlgorithm;
    @Column(name = "ReceiverPartyName")
    private String receiverPartyName;
    @Column(name = "RejectedDescription", length = 4000)
    private String rejectedDescription;
    @Column(name = "ExchangePointName")
    private String exchangePointName;
    @Column(name = "SenderRoutingIDType")
    private String senderRoutingIdType;
    @Column(name = "TransportType")
    private String transportType;
    @Column(name = "ContentMimeType")
    private String contentMimeType;
    @Column(name = "EbxmlService")
    private String ebxmlService;
    @Column(name = "EbxmlConversationId")
    private String ebxmlConversationId;
    @Column(name = "PeerAddress")
    private String peerAddress;
    @Column(name = "RefToMessageId")
    private String refToMessageId;
    @Column(name = "ReceiverRoutingIDType")
    private String receiverRoutingIdType;
    @Column(name = "RefToCoreID")
    private String refToCoreId;
    @Column(name = "ReceiptRequested")
    private String receiptRequested;
    @Column(name = "BusinessProtocolVersion")
    private String businessProtocolVersion;
    @Column(name = "SenderRoutingID")
    private String senderRoutingId;
    @Column(name = "CoreID")
    private String coreId;
    @Column(name = "MessageContentSize")
    private long messageContentSize;
    @Column(name = "ReceiverRoutingID")
    private String receiverRoutingId;
    @Column(name = "ContentMic")
    private String contentMic;
    @Column(name = "ResendInterval")
    private long resendInterval;
    @Column(name = "Direction")
    private String direction;
    @Column(name = "NextRetryTime")
    private long nextRetryTime;
    @Column(name = "SendAttempt")
    private int sendAttempt;
    @Column(name = "MaxRetries")
    private int maxRetries;
    @Column(name = "MaxSendAttempts")
    private int maxSendAttempts;
    @Column(name = "MicCheckFailed")
    private boolean micCheckFailed;
    @Column(name = "FinalState")
    private boolean isFinalState;
    @Column(name = "NextRetryNum")
    private int nextRetryNum;
    @Column(name = "ResponsePositive")
    private boolean isResponsePositive;
    @Column(name = "MessageType")
    private int messageType;
    // Number of persistent fields declared above this class. The pc accessors add it to a local
    // offset to get the absolute field index the state manager uses.
    private static int pcInheritedFieldCount;
    protected transient boolean pcVersionInit;
    protected transient StateManager pcStateManager;
    private transient Object pcDetachedState;
       
    // Returns TRUE, FALSE or null, where null means detachment cannot be decided. The checks run
    // in order of trust: an attached state manager answers outright, then detached state, then the
    // version. The DESERIALIZED marker does not count as detached state.
    public Boolean pcIsDetached()
    {
	if (pcStateManager != null)
	    return (pcStateManager.isDetached ()) ? Boolean.TRUE
		    : Boolean.FALSE;
	if (pcGetDetachedState () != null && pcGetDetachedState () 
		!= PersistenceCapable.DESERIALIZED)
	    return Boolean.TRUE;
	// A nonzero version means the instance was loaded or flushed at least once, so with no state
	// manager it must be detached.
	if (jpaVersion != 0)
	    return Boolean.TRUE;
	if (pcVersionInit)
	    return Boolean.TRUE;
	return null;
    }

    public Object pcGetDetachedState()
    {
	return pcDetachedState;
    }

    public void pcSetDetachedState(Object pcDetachedState)
    {
	this.pcDetachedState = pcDetachedState;
    }
    
    // Each pcGet/pcSet pair follows one pattern. With no state manager the field is read or
    // written directly. Otherwise the manager is told first, so it can load the field lazily or
    // record the change. The local offsets follow the name-sorted field order that the stream
    // layout also uses: refToMessageId is entry 44 of 52, so its offset is 43. Renaming or adding
    // a field shifts every later offset.
    private static final void pcSetrefToMessageId(MessageSnapshot dis, 
	    String val)
    {
	if (dis.pcStateManager == null)
	{
	    dis.refToMessageId = val;
	    return;
	}
	dis.pcStateManager.settingStringField(dis, pcInheritedFieldCount + 43,
		dis.refToMessageId, val, 0);
	return;
    }

    private static final String pcGetrejectedDescription(MessageSnapshot dis)
    {
	if (dis.pcStateManager == null)
	    return dis.rejectedDescription;
	// The access is announced before the read, so a lazily loaded value is in place by the time
	// the field is returned.
	int field = pcInheritedFieldCount + 44;
	dis.pcStateManager.accessingField(field);
	return dis.rejectedDescription;
    }

    private static final void pcSetrejectedDescription(MessageSnapshot dis,
	    String val)
    {
	if (dis.pcStateManager == null)
	{
	    dis.rejectedDescription = val;
	    return;
	}
	dis.pcStateManager.settingStringField(dis, pcInheritedFieldCount + 44,
		dis.rejectedDescription, val, 0);
	return;
    }

    private static final long pcGetresendInterval(MessageSnapshot dis)
    {
	if (dis.pcStateManager == null)
	    return dis.resendInterval;
	int field = pcInheritedFieldCount + 45;
	dis.pcStateManager.accessingField(field);
	return dis.resendInterval;
    }

    private static final void pcSetresendInterval(MessageSnapshot dis,
	    long val)
    {
	if (dis.pcStateManager == null)
	{
	    dis.resendInterval = val;
	    return;
	}
	dis.pcStateManager.settingLongField(dis, pcInheritedFieldCount + 45,
		dis.resendInterval, val, 0);
	return;
    }

    private static final String pcGetresponseCoreId(MessageSnapshot dis)
    {
	if (dis.pcStateManager == null)
	    return dis.responseCoreId;
	int field = pcInheritedFieldCount + 46;
	dis.pcStateManager.accessingField(field);
	return dis.responseCoreId;
    }

    private static final void pcSetresponseCoreId(MessageSnapshot dis,
	    String val)
    {
	if (dis.pcStateManager == null)
	{
	    dis.responseCoreId = val;
	    return;
	}
	dis.pcStateManager.settingStringField(dis, pcInheritedFieldCount + 46,
		dis.responseCoreId, val, 0);
	return;
    }

    private static final int pcGetsendAttempt(MessageSnapshot dis)
    {
	if (dis.pcStateManager == null)
	    return dis.sendAttempt;
	int field = pcInheritedFieldCount + 47;
	dis.pcStateManager.accessingField(field);
	return dis.sendAttempt;
    }

    private static final void pcSetsendAttempt(MessageSnapshot dis, int val)
    {
	if (dis.pcStateManager == null)
	{
	    dis.sendAttempt = val;
	    return;
	}
	dis.pcStateManager.settingIntField(dis, pcInheritedFieldCount + 47,
		dis.sendAttempt, val, 0);
	return;
    }

    private static final String pcGetsenderPartyName(MessageSnapshot dis)
    {
	if (dis.pcStateManager == null)
	    return dis.senderPartyName;
	int field = pcInheritedFieldCount + 48;
	dis.pcStateManager.accessingField(field);
	return dis.senderPartyName;
    }

    private static final void pcSetsenderPartyName(MessageSnapshot dis,
	    String val)
    {
	if (dis.pcStateManager == null)
	{
	    dis.senderPartyName = val;
	    return;
	}
	dis.pcStateManager.settingStringField(dis, pcInheritedFieldCount + 48,
		dis.senderPartyName, val, 0);
	return;
    }

    private static final String pcGetsenderRoutingId(MessageSnapshot dis)
    {
	if (dis.pcStateManager == null)
	    return dis.senderRoutingId;
	int field = pcInheritedFieldCount + 49;
	dis.pcStateManager.accessingField(field);
	return dis.senderRoutingId;
    }

    private static final void pcSetsenderRoutingId(MessageSnapshot dis,
	    String val)
    {
	if (dis.pcStateManager == null)
	{
	    dis.senderRoutingId = val;
	    return;
	}
	dis.pcStateManager.settingStringField(dis, pcInheritedFieldCount + 49,
		dis.senderRoutingId, val, 0);
	return;
    }

    private static final String pcGetsenderRoutingIdType(MessageSnapshot dis)
    {
	if (dis.pcStateManager == null)
	    return dis.senderRoutingIdType;
	int field = pcInheritedFieldCount + 50;
	dis.pcStateManager.accessingField(field);
	return dis.senderRoutingIdType;
    }

    private static final void pcSetsenderRoutingIdType(MessageSnapshot dis,
	    String val)
    {
	if (dis.pcStateManager == null)
	{
	    dis.senderRoutingIdType = val;
	    return;
	}
	dis.pcStateManager.settingStringField(dis, pcInheritedFieldCount + 50,
		dis.senderRoutingIdType, val, 0);
	return;
    }

    private static final String pcGettransportType(MessageSnapshot dis)
    {
	if (dis.pcStateManager == null)
	    return dis.transportType;
	int field = pcInheritedFieldCount + 51;
	dis.pcStateManager.accessingField(field);
	return dis.transportType;
    }

    private static final void pcSettransportType(MessageSnapshot dis,
	    String val)
    {
	if (dis.pcStateManager == null)
	{
	    dis.transportType = val;
	    return;
	}
	dis.pcStateManager.settingStringField(dis, pcInheritedFieldCount + 51,
		dis.transportType, val, 0);
	return;
    }
    
    // Zero until the provider assigns a key on persist. It is written to and read from the stream
    // like any other field.
    @Id
    @GeneratedValue
    @Column(name = "OID")
    private long jpaId; // JPA-specific id
    
    // Optimistic-lock counter kept by the provider. pcIsDetached treats a nonzero value as proof
    // of earlier persistence.
    @Version
    @Column(name = "JdoVersion")
    private int jpaVersion; // JPA-specific version

    /**
     * Reads the detached state, the state manager and then every persistent
     * field value, in the order written by writeExternal.
     */
    @Override
    public void readExternal (ObjectInput objectInput_) throws IOException, 
    ClassNotFoundException
    {
        // The unmanaged hook runs first, mirroring writeExternal. A subclass must read exactly
        // what its pcWriteUnmanaged writes, or every later value is misaligned.
        pcReadUnmanaged (objectInput_);
        pcSetDetachedState (objectInput_.readObject ());
        // This slot holds null when the writer had no state manager, so the instance is rebuilt
        // unmanaged.
        pcReplaceStateManager ((StateManager) objectInput_.readObject ());
        // Fields are assigned directly, bypassing the pc setters, so no state manager sees these
        // as changes. The read order and types must match writeExternal one for one. Adding a
        // field means inserting it at the same position in both methods.
        backupFilename = (String) objectInput_.readObject ();
        businessProtocolType = (String) objectInput_.readObject ();
        businessProtocolVersion = (String) objectInput_.readObject ();
        compressionType = (String) objectInput_.readObject ();
        consumptionFilename = (String) objectInput_.readObject ();
        contentMic = (String) objectInput_.readObject ();
        contentMimeType = (String) objectInput_.readObject ();
        coreId = (String) objectInput_.readObject ();
        digestAlgorithm = (String) objectInput_.readObject ();
        direction = (String) objectInput_.readObject ();
        disposition = (String) objectInput_.readObject ();
        documentId = (String) objectInput_.readObject ();
        ebmxlMessageId = (String) objectInput_.readObject ();
        ebxmlAction = (String) objectInput_.readObject ();
        ebxmlConversationId = (String) objectInput_.readObject ();
        ebxmlCpaId = (String) objectInput_.readObject ();
        ebxmlRefToMessageId = (String) objectInput_.readObject ();
        ebxmlService = (String) objectInput_.readObject ();
        encryptionAlgorithm = (String) objectInput_.readObject ();
        exchangePointName = (String) objectInput_.readObject ();
        integrationId = (String) objectInput_.readObject ();
        // These primitives use readBoolean, readLong and readInt rather than readObject. Changing
        // a field's type means changing the call on both sides.
        isFinalState = objectInput_.readBoolean ();
        isResponsePositive = objectInput_.readBoolean ();
        jpaId = objectInput_.readLong ();
        jpaVersion = objectInput_.readInt ();
        maxRetries = objectInput_.readInt ();
        maxSendAttempts = objectInput_.readInt ();
        messageContentSize = objectInput_.readLong ();
        messageId = (String) objectInput_.readObject ();
        messageState = (String) objectInput_.readObject ();
        messageType = objectInput_.readInt ();
        micCheckFailed = objectInput_.readBoolean ();
        nextRetryNum = objectInput_.readInt ();
        nextRetryTime = objectInput_.readLong ();
        peerAddress = (String) objectInput_.readObject ();
        productionFilename = (String) objectInput_.readObject ();
        receiptMicAlgorithm = (String) objectInput_.readObject ();
        receiptRequested = (String) objectInput_.readObject ();
        receivedContentMic = (String) objectInput_.readObject ();
        receiverPartyName = (String) objectInput_.readObject ();
        receiverRoutingId = (String) objectInput_.readObject ();
        receiverRoutingIdType = (String) objectInput_.readObject ();
        refToCoreId = (String) objectInput_.readObject ();
        refToMessageId = (String) objectInput_.readObject ();
        rejectedDescription = (String) objectInput_.readObject ();
        resendInterval = objectInput_.readLong ();
        responseCoreId = (String) objectInput_.readObject ();
        sendAttempt = objectInput_.readInt ();
        senderPartyName = (String) objectInput_.readObject ();
        senderRoutingId = (String) objectInput_.readObject ();
        senderRoutingIdType = (String) objectInput_.readObject ();
        transportType = (String) objectInput_.readObject ();
    }
    
    /**
     * This is callback method for additional unmanaged field state.  The
     * subclass overrides this method to read additional unmanaged field
     * values using the passed object's methods.
     */
    protected void pcReadUnmanaged (ObjectInput objectInput_)
            throws IOException, ClassNotFoundException
    {
    }
    
    /**
     * Writes the detached state and every persistent field value, unless the
     * state manager writes the detached instance itself.
     */
    @Override
    public void writeExternal (ObjectOutput objectOutput_) throws IOException
    {
        pcWriteUnmanaged (objectOutput_);
        // With a state manager attached, it may serialize the instance itself. When writeDetached
        // returns true, nothing more is written here.
        if (pcStateManager != null)
        {
            if (pcStateManager.writeDetached (objectOutput_))
                return;
        }
        else
        {
            // The detached state and a null state-manager placeholder are written so the stream
            // has the two leading objects that readExternal always consumes.
            objectOutput_.writeObject (pcGetDetachedState ());
            objectOutput_.writeObject (null);
        }
        // Same field order as readExternal. Null strings are written as null objects and come back
        // as null.
        objectOutput_.writeObject (backupFilename);
        objectOutput_.writeObject (businessProtocolType);
        objectOutput_.writeObject (businessProtocolVersion);
        objectOutput_.writeObject (compressionType);
        objectOutput_.writeObject (consumptionFilename);
        objectOutput_.writeObject (contentMic);
        objectOutput_.writeObject (contentMimeType);
        objectOutput_.writeObject (coreId);
        objectOutput_.writeObject (digestAlgorithm);
        objectOutput_.writeObject (direction);
        objectOutput_.writeObject (disposition);
        objectOutput_.writeObject (documentId);
        objectOutput_.writeObject (ebmxlMessageId);
        objectOutput_.writeObject (ebxmlAction);
        objectOutput_.writeObject (ebxmlConversationId);
        objectOutput_.writeObject (ebxmlCpaId);
        objectOutput_.writeObject (ebxmlRefToMessageId);
        objectOutput_.writeObject (ebxmlService);
        objectOutput_.writeObject (encryptionAlgorithm);
        objectOutput_.writeObject (exchangePointName);
        objectOutput_.writeObject (integrationId);
        objectOutput_.writeBoolean (isFinalState);
        objectOutput_.writeBoolean (isResponsePositive);
        objectOutput_.writeLong (jpaId);
        objectOutput_.writeInt (jpaVersion);
        objectOutput_.writeInt (maxRetries);
        objectOutput_.writeInt (maxSendAttempts);
        objectOutput_.writeLong (messageContentSize);
        objectOutput_.writeObject (messageId);
        objectOutput_.writeObject (messageState);
        objectOutput_.writeInt (messageType);
        objectOutput_.writeBoolean (micCheckFailed);
        objectOutput_.writeInt (nextRetryNum);
        objectOutput_.writeLong (nextRetryTime);
        objectOutput_.writeObject (peerAddress);
        objectOutput_.writeObject (productionFilename);
        objectOutput_.writeObject (receiptMicAlgorithm);
        objectOutput_.writeObject (receiptRequested);
        objectOutput_.writeObject (receivedContentMic);
        objectOutput_.writeObject (receiverPartyName);
        objectOutput_.writeObject (receiverRoutingId);
        objectOutput_.writeObject (receiverRoutingIdType);
        objectOutput_.writeObject (refToCoreId);
        objectOutput_.writeObject (refToMessageId);
        objectOutput_.writeObject (rejectedDescription);
        objectOutput_.writeLong (resendInterval);
        objectOutput_.writeObject (responseCoreId);
        objectOutput_.writeInt (sendAttempt);
        objectOutput_.writeObject (senderPartyName);
        objectOutput_.writeObject (senderRoutingId);
        objectOutput_.writeObject (senderRoutingIdType);
        objectOutput_.writeObject (transportType);
    }
    
    /**
     * This is a callback method for additional unmanaged field state.  The
     * subclass overrides this method to explicitly write unmanaged field
     * values to the passed object as needed.
     */
    protected void pcWriteUnmanaged (ObjectOutput objectOutput_)
            throws IOException
    {
    }

    // Named bag of attributes. Keys are unique: adding an existing key replaces its value.
    public static class MessageSnapshotState {
    	
        private Map<String, Object> attributes = new HashMap<String, Object>(); 
    	private String name;
    	
    	public MessageSnapshotState(String name) {
    	    this.name = name;
    	}
    	
    	/**
    	 * Null keys and values are accepted by the HashMap.
    	 */
    	public void add(String key, Object attribute) {
    	    attributes.put(key, attribute);
    	}
    	
    	/**
    	 * Returns null both for an absent key and for a key stored with a null value. The two
    	 * cases cannot be told apart here.
    	 */
    	public Object get(String key) {
    		return attributes.get(key);
    	}

		public void setName(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}
}
