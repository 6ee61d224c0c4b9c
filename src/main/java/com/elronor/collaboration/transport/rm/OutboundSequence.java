package com.elronor.collaboration.transport.rm;

import java.io.Externalizable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;

/**
 * A bean container to hold data about an outbound reliable-messaging sequence.
 */
@Entity
@Table(name="OutboundSequence")
@PrimaryKeyJoinColumn(name="OID")
@Inheritance(strategy=InheritanceType.JOINED)
public class OutboundSequence extends RMSequence implements PersistenceCapable, Externalizable {

	/**
	 * Values stored in status. A new or cleared instance holds NOT_INITIALIZED.
	 */
	public static final int NOT_INITIALIZED = 0;
	public static final int IN_PROCESS = 1;
	public static final int WAITING_ACK = 2;
	public static final int RESENDING_UNACKED_MESSAGES = 3;

	/**
	 * Equal to the name of the sequenceKey field as listed in pcFieldNames.
	 */
	public static final String SEQUENCE_KEY = "sequenceKey";

	/** 
	 * The key of this sequence.
	 */
    @Column(name="SequenceKey")
	public String sequenceKey = null;
	
	/**
	 * The messages completed by the server for this sequence.
	 */
    @Column(name="ServerCompletedMessages")
	public String serverCompletedMessages = null; 

	/**
	 * The messages completed by the client for this sequence.
	 */
    @Column(name="ClientCompletedMessages")
	public String clientCompletedMessages = null; 

	/** 
	 * The messages in this sequence that are awaiting acknowledgments.
	 */
    @Column(name="WaitingAckForMessages")
	public String waitingAckForMessages = null;

	/** 
	 * The messages to be resent over this sequence.  
	 */
    @Column(name="ResentMessages")
	public String resentMessages = null;

	/**
	 * The number of the "last sent" message in this sequence.
	 */
    @Column(name="LastOutMessage")
	public long lastOutMessage = 0;

	/**
	 * The highest number of the messages sent in this sequence.
	 */
    @Column(name="HighestOutMessageNumber")
	public long highestOutMessageNumber = 0;

	/**
	 * Whether the sequence is closed on the client side.
	 */
    @Column(name="SequenceClosedClient")
	public boolean sequenceClosedClient = false;

	/**
	 * The status of the sequence with respect to the whole process of processing 
	 * the messages in this sequence.
	 */
    @Column(name="Status")
	public int status = NOT_INITIALIZED;					

    /**
     * Absolute index of this class's first managed field: fields of RMSequence take indexes below
     * it and the nine fields here follow. If RMSequence manages 10 fields, clientCompletedMessages
     * is index 10 and waitingAckForMessages is 18. Static fields initialize in textual order, so
     * this is set before any index arithmetic below uses it.
     */
    private static int pcInheritedFieldCount = RMSequence.pcGetManagedFieldCount();

	/**
	 * Creates a new sequence container.
	 * @param s the key of this sequence.
	 */
	public OutboundSequence(String s) {
		// A null key leaves sequenceKey at its default of null.
		if (s != null) 
			sequenceKey = s; 
	}

	/**
	 * Returns the sequence completed by the server.
	 * 
	 * @return String
	 */
	public String getServerCompletedMessages() {
		// Access goes through the state manager hook rather than the field, so a managed instance
		// can load and track the value. This holds for every getter and setter below.
		return pcGetserverCompletedMessages(this);
	}

	/**
	 * Sets the sequence completed by the server.
	 * 
	 */
	public void setServerCompletedMessages(String str) {
		pcSetserverCompletedMessages(this, str);
	}

	/**
	 * Returns the sequence completed by the client.
	 * 
	 * @return String
	 */
	public String getClientCompletedMessages() {
		return pcGetclientCompletedMessages(this);
	}

	/**
	 * Sets the sequence completed by the client.
	 * 
	 */
	public void setClientCompletedMessages(String str) {
		pcSetclientCompletedMessages(this, str);
	}

	/**
	 * Returns the lastOutMessage.
	 * 
	 * @return long
	 */
	public long getLastOutMessage() {
		return pcGetlastOutMessage(this);
	}

	/**
	 * Sets the lastOutMessage.
	 * 
	 */
	public void setLastOutMessage(long lastOutMessage) {
		pcSetlastOutMessage(this, lastOutMessage);
	}

	/**
	 * Returns the highestOutMessageNumber.
	 * 
	 * @return long
	 */
	public long getHighestOutMessageNumber() {
		return pcGethighestOutMessageNumber(this);
	}

	/**
	 * Sets the highestOutMessageNumber.
	 * 
	 */
	public void setHighestOutMessageNumber(long highestOutMessageNumber) {
		pcSethighestOutMessageNumber(this, highestOutMessageNumber);
	}

	/**
	 * Returns the sequenceClosedClient.
	 * 
	 * @return boolean
	 */
	public boolean isSequenceClosedClient() {
		return pcGetsequenceClosedClient(this);
	}

	/**
	 * Sets the sequenceClosedClient.
	 * 
	 */	public void setSequenceClosedClient(boolean sequenceClosedClient) {
		pcSetsequenceClosedClient(this, sequenceClosedClient);
	}

	/**
	 * Returns the sequenceKey.
	 * 
	 * @return String
	 */
	public String getSequenceKey() {
		return pcGetsequenceKey(this);
	}

	/**
	 * Returns the waitingAckForMessages.
	 * 
	 * @return String
	 */
	public String getWaitingAckForMessages() {
		return pcGetwaitingAckForMessages(this);
	}

	/**
	 * Sets the waitingAckForMessages.
	 * 
	 */
	public void setWaitingAckForMessages(String waitingAckForMessages) {
		pcSetwaitingAckForMessages(this, waitingAckForMessages);
	}

	/**
	 * Returns the resentMessages.
	 * 
	 * @return String
	 */
	public String getResentMessages() {
		return pcGetresentMessages(this);
	}

	/**
	 * Sets the resentMessages.
	 * 
	 */
	public void setResentMessages(String resentMessages) {
		pcSetresentMessages(this, resentMessages);
	}

	/**
	 * Returns the status.
	 * 
	 * @return int
	 */
	public int getStatus() {
		return pcGetstatus(this);
	}

	/**
	 * Sets the status.
	 * 
	 */
	public void setStatus(int status) {
		pcSetstatus(this, status);
	}

//////////////// enhanced methods //////////////
public int pcGetEnhancementContractVersion() { return 2; }
/**
 * Needed by pcNewInstance and by the registry prototype. Fields keep their declared defaults, so
 * sequenceKey stays null.
 */
public OutboundSequence() {}
/**
 * Method loadClass
 *
 * @param    className           a  String
 *
 * @return   a Class
 *
 */
static Class loadClass(String className) {
   // A missing class surfaces as NoClassDefFoundError. This is an Error, so a failure during
   // static initialization aborts loading this class.
   try {
      return Class.forName(className);
   } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
   }
}
    static Class rmSequenceClass;
    static Class stringClass;
    static Class outboundSequenceClass;
/**
 * Position in this array is the field's local index. It must agree with pcFieldTypes,
 * pcFieldFlags, every switch case and every pcInheritedFieldCount + n offset in the accessors.
 * Adding or reordering a field means changing all of them together.
 */
private static final String[] pcFieldNames = new String[] { "clientCompletedMessages", "highestOutMessageNumber", "lastOutMessage", "resentMessages", "sequenceClosedClient", "sequenceKey", "serverCompletedMessages", "status", "waitingAckForMessages" };
/**
 * String is resolved once through loadClass and cached in stringClass. The remaining entries reuse
 * the cached value.
 */
private static final Class[] pcFieldTypes = new Class[] { (stringClass != null) ? stringClass : (stringClass = loadClass("java.lang.String")), Long.TYPE, Long.TYPE, (stringClass != null) ? stringClass : (stringClass = loadClass("java.lang.String")), Boolean.TYPE, (stringClass != null) ? stringClass : (stringClass = loadClass("java.lang.String")), (stringClass != null) ? stringClass : (stringClass = loadClass("java.lang.String")), Integer.TYPE, (stringClass != null) ? stringClass : (stringClass = loadClass("java.lang.String")) };
/**
 * One entry per field, in the same order as pcFieldNames.
 */
private static final byte[] pcFieldFlags = new byte[] { 26, 26, 26, 26, 26, 26, 26, 26, 26 };
private static final Class pcPCSuperclass = (rmSequenceClass != null) ? rmSequenceClass : (rmSequenceClass = loadClass("com.elronor.collaboration.transport.rm.RMSequence"));
protected transient boolean pcVersionInit;
/**
 * Method pcClearFields
 *
 */
protected void pcClearFields() {
   // Inherited fields are cleared first, then the fields declared here.
   super.pcClearFields();
   clientCompletedMessages = null;
   highestOutMessageNumber = 0L;
   lastOutMessage = 0L;
   resentMessages = null;
   sequenceClosedClient = false;
   sequenceKey = null;
   serverCompletedMessages = null;
   // 0 is NOT_INITIALIZED, the same as the declared default.
   status = 0;
   waitingAckForMessages = null;
}
/**
 * Method pcNewInstance
 *
 * @return   a PersistenceCapable
 *
 */
public PersistenceCapable pcNewInstance(org.apache.openjpa.enhance.StateManager pc, Object oid, boolean clear) {
   // The oid-based form also copies key fields from the given id. The other form leaves them as
   // set by the constructor or by clearing.
   OutboundSequence result = new OutboundSequence();
   if (clear) {
      // Resets every managed field, inherited ones included, to its default before the state
      // manager is attached.
      result.pcClearFields();
   }
   result.pcStateManager = pc;
   result.pcCopyKeyFieldsFromObjectId(oid);
   return result;
}
/**
 * Method pcNewInstance
 *
 * @return   a PersistenceCapable
 *
 */
public PersistenceCapable pcNewInstance(org.apache.openjpa.enhance.StateManager pc, boolean clear) {
   OutboundSequence result = new OutboundSequence();
   if (clear) {
      result.pcClearFields();
   }
   result.pcStateManager = pc;
   return result;
}
/**
 * Method pcGetManagedFieldCount
 *
 * @return   an int
 *
 */
protected static int pcGetManagedFieldCount() {
   // The 9 must equal the length of pcFieldNames. A mismatch would shift the indexes of any
   // subclass.
   return 9 + RMSequence.pcGetManagedFieldCount();
}
/**
 * Method pcReplaceField
 *
 * @param    index               an int
 *
 */
public void pcReplaceField(int index) {
   // A negative local index belongs to RMSequence and is handled there.
   int i = index - pcInheritedFieldCount;
   if (i < 0) {
      super.pcReplaceField(index);
      return;
   }
   switch (i) {
      case 0:
         clientCompletedMessages = pcStateManager.replaceStringField(this, index);
         return;
      case 1:
         highestOutMessageNumber = pcStateManager.replaceLongField(this, index);
         return;
      case 2:
         lastOutMessage = pcStateManager.replaceLongField(this, index);
         return;
      case 3:
         resentMessages = pcStateManager.replaceStringField(this, index);
         return;
      case 4:
         sequenceClosedClient = pcStateManager.replaceBooleanField(this, index);
         return;
      case 5:
         sequenceKey = pcStateManager.replaceStringField(this, index);
         return;
      case 6:
         serverCompletedMessages = pcStateManager.replaceStringField(this, index);
         return;
      case 7:
         status = pcStateManager.replaceIntField(this, index);
         return;
      case 8:
         waitingAckForMessages = pcStateManager.replaceStringField(this, index);
         return;
      default:
         // Indexes past the nine local fields are rejected.
         throw new IllegalArgumentException();
   }
}
/**
 * Method pcReplaceFields
 *
 * @param    range               an int[]
 *
 */
public void pcReplaceFields(int[] range) {
   // Each index is replaced in the given order. Inherited indexes are delegated through
   // pcReplaceField.
   for (int i = 0; i < range.length; ++i) {
         pcReplaceField(range[i]);
   }
}
/**
 * Method pcProvideField
 *
 * @param    index               an int
 *
 */
public void pcProvideField(int index) {
   // Uses the same index split as pcReplaceField. Each case hands the current value to the state
   // manager instead of taking one from it.
   int i = index - pcInheritedFieldCount;
   if (i < 0) {
      super.pcProvideField(index);
      return;
   }
   switch (i) {
      case 0:
         pcStateManager.providedStringField(this, index, clientCompletedMessages);
         return;
      case 1:
         pcStateManager.providedLongField(this, index, highestOutMessageNumber);
         return;
      case 2:
         pcStateManager.providedLongField(this, index, lastOutMessage);
         return;
      case 3:
         pcStateManager.providedStringField(this, index, resentMessages);
         return;
      case 4:
         pcStateManager.providedBooleanField(this, index, sequenceClosedClient);
         return;
      case 5:
         pcStateManager.providedStringField(this, index, sequenceKey);
         return;
      case 6:
         pcStateManager.providedStringField(this, index, serverCompletedMessages);
         return;
      case 7:
         pcStateManager.providedIntField(this, index, status);
         return;
      case 8:
         pcStateManager.providedStringField(this, index, waitingAckForMessages);
         return;
      default:
         throw new IllegalArgumentException();
   }
}
/**
 * Method pcProvideFields
 *
 * @param    range               an int[]
 *
 */
public void pcProvideFields(int[] range) {
   for (int i = 0; i < range.length; ++i) {
         pcProvideField(range[i]);
   }
}
/**
 * Method pcCopyField
 *
 * @param    from                an OutboundSequence
 * @param    index               an int
 *
 */
protected void pcCopyField(OutboundSequence from, int index) {
   // Copies the raw field from the other instance without going through the state manager hooks.
   int i = index - pcInheritedFieldCount;
   if (i < 0) {
      super.pcCopyField(from, index);
      return;
   }
   switch (i) {
      case 0:
         clientCompletedMessages = from.clientCompletedMessages;
         return;
      case 1:
         highestOutMessageNumber = from.highestOutMessageNumber;
         return;
      case 2:
         lastOutMessage = from.lastOutMessage;
         return;
      case 3:
         resentMessages = from.resentMessages;
         return;
      case 4:
         sequenceClosedClient = from.sequenceClosedClient;
         return;
      case 5:
         sequenceKey = from.sequenceKey;
         return;
      case 6:
         serverCompletedMessages = from.serverCompletedMessages;
         return;
      case 7:
         status = from.status;
         return;
      case 8:
         waitingAckForMessages = from.waitingAckForMessages;
         return;
      default:
         throw new IllegalArgumentException();
   }
}
/**
 * Method pcCopyFields
 *
 * @param    fromObject          an Object
 * @param    range               an int[]
 *
 */
public void pcCopyFields(Object fromObject, int[] range) {
   // Any object that is not an OutboundSequence fails here with ClassCastException.
   OutboundSequence other = (OutboundSequence) fromObject;
   // Both instances must share one state manager, or this throws IllegalArgumentException. Two
   // unmanaged instances pass this check and then fail the next one with IllegalStateException.
   if (other.pcStateManager != pcStateManager) {
      throw new IllegalArgumentException();
   }
   if (pcStateManager == null) {
      throw new IllegalStateException();
   }
   for (int i = 0; i < range.length; ++i) {
         pcCopyField(other, range[i]);
   }
}
/**
 * Method pcGetclientCompletedMessages
 *
 * @param    inst                an OutboundSequence
 *
 * @return   a String
 *
 */
private static final String pcGetclientCompletedMessages(OutboundSequence inst) {
   // With no state manager the field is read directly and the access is not tracked.
   if (inst.pcStateManager == null) {
      return inst.clientCompletedMessages;
   }
   int i = pcInheritedFieldCount + 0;
   // Reports the read before returning, so the state manager can supply the value first.
   inst.pcStateManager.accessingField(i);
   return inst.clientCompletedMessages;
}
/**
 * Method pcSetclientCompletedMessages
 *
 * @param    inst                an OutboundSequence
 * @param    value               a  String
 *
 */
private static final void pcSetclientCompletedMessages(OutboundSequence inst, String value) {
   if (inst.pcStateManager == null) {
      inst.clientCompletedMessages = value;
      return;
   }
   // When managed, the field is not assigned here. The old and new values go to the state manager,
   // and the new value reaches the field only through it.
   inst.pcStateManager.settingStringField(inst, pcInheritedFieldCount + 0, inst.clientCompletedMessages, value, 0);
}
/**
 * Method pcGethighestOutMessageNumber
 *
 * @param    inst                an OutboundSequence
 *
 * @return   a long
 *
 */
private static final long pcGethighestOutMessageNumber(OutboundSequence inst) {
   if (inst.pcStateManager == null) {
      return inst.highestOutMessageNumber;
   }
   int i = pcInheritedFieldCount + 1;
   inst.pcStateManager.accessingField(i);
   return inst.highestOutMessageNumber;
}
/**
 * Method pcSethighestOutMessageNumber
 *
 * @param    inst                an OutboundSequence
 * @param    value               a long
 *
 */
private static final void pcSethighestOutMessageNumber(OutboundSequence inst, long value) {
   if (inst.pcStateManager == null) {
      inst.highestOutMessageNumber = value;
      return;
   }
   inst.pcStateManager.settingLongField(inst, pcInheritedFieldCount + 1, inst.highestOutMessageNumber, value, 0);
}
/**
 * Method pcGetlastOutMessage
 *
 * @param    inst                an OutboundSequence
 *
 * @return   a long
 *
 */
private static final long pcGetlastOutMessage(OutboundSequence inst) {
   if (inst.pcStateManager == null) {
      return inst.lastOutMessage;
   }
   int i = pcInheritedFieldCount + 2;
   inst.pcStateManager.accessingField(i);
   return inst.lastOutMessage;
}
/**
 * Method pcSetlastOutMessage
 *
 * @param    inst                an OutboundSequence
 * @param    value               a long
 *
 */
private static final void pcSetlastOutMessage(OutboundSequence inst, long value) {
   if (inst.pcStateManager == null) {
      inst.lastOutMessage = value;
      return;
   }
   inst.pcStateManager.settingLongField(inst, pcInheritedFieldCount + 2, inst.lastOutMessage, value, 0);
}
/**
 * Method pcGetresentMessages
 *
 * @param    inst                an OutboundSequence
 *
 * @return   a String
 *
 */
private static final String pcGetresentMessages(OutboundSequence inst) {
   if (inst.pcStateManager == null) {
      return inst.resentMessages;
   }
   int i = pcInheritedFieldCount + 3;
   inst.pcStateManager.accessingField(i);
   return inst.resentMessages;
}
/**
 * Method pcSetresentMessages
 *
 * @param    inst                an OutboundSequence
 * @param    value               a  String
 *
 */
private static final void pcSetresentMessages(OutboundSequence inst, String value) {
   if (inst.pcStateManager == null) {
      inst.resentMessages = value;
      return;
   }
   inst.pcStateManager.settingStringField(inst, pcInheritedFieldCount + 3, inst.resentMessages, value, 0);
}
/**
 * Method pcGetsequenceClosedClient
 *
 * @param    inst                an OutboundSequence
 *
 * @return   a boolean
 *
 */
private static final boolean pcGetsequenceClosedClient(OutboundSequence inst) {
   if (inst.pcStateManager == null) {
      return inst.sequenceClosedClient;
   }
   int i = pcInheritedFieldCount + 4;
   inst.pcStateManager.accessingField(i);
   return inst.sequenceClosedClient;
}
/**
 * Method pcSetsequenceClosedClient
 *
 * @param    inst                an OutboundSequence
 * @param    value               a boolean
 *
 */
private static final void pcSetsequenceClosedClient(OutboundSequence inst, boolean value) {
   if (inst.pcStateManager == null) {
      inst.sequenceClosedClient = value;
      return;
   }
   inst.pcStateManager.settingBooleanField(inst, pcInheritedFieldCount + 4, inst.sequenceClosedClient, value, 0);
}
/**
 * Method pcGetsequenceKey
 *
 * @param    inst                an OutboundSequence
 *
 * @return   a String
 *
 */
private static final String pcGetsequenceKey(OutboundSequence inst) {
   if (inst.pcStateManager == null) {
      return inst.sequenceKey;
   }
   int i = pcInheritedFieldCount + 5;
   inst.pcStateManager.accessingField(i);
   return inst.sequenceKey;
}
/**
 * Method pcSetsequenceKey
 *
 * @param    inst                an OutboundSequence
 * @param    value               a  String
 *
 */
private static final void pcSetsequenceKey(OutboundSequence inst, String value) {
   if (inst.pcStateManager == null) {
      inst.sequenceKey = value;
      return;
   }
   inst.pcStateManager.settingStringField(inst, pcInheritedFieldCount + 5, inst.sequenceKey, value, 0);
}
/**
 * Method pcGetserverCompletedMessages
 *
 * @param    inst                an OutboundSequence
 *
 * @return   a String
 *
 */
private static final String pcGetserverCompletedMessages(OutboundSequence inst) {
   if (inst.pcStateManager == null) {
      return inst.serverCompletedMessages;
   }
   int i = pcInheritedFieldCount + 6;
   inst.pcStateManager.accessingField(i);
   return inst.serverCompletedMessages;
}
/**
 * Method pcSetserverCompletedMessages
 *
 * @param    inst                an OutboundSequence
 * @param    value               a  String
 *
 */
private static final void pcSetserverCompletedMessages(OutboundSequence inst, String value) {
   if (inst.pcStateManager == null) {
      inst.serverCompletedMessages = value;
      return;
   }
   inst.pcStateManager.settingStringField(inst, pcInheritedFieldCount + 6, inst.serverCompletedMessages, value, 0);
}
/**
 * Method pcGetstatus
 *
 * @param    inst                an OutboundSequence
 *
 * @return   an int
 *
 */
private static final int pcGetstatus(OutboundSequence inst) {
   if (inst.pcStateManager == null) {
      return inst.status;
   }
   int i = pcInheritedFieldCount + 7;
   inst.pcStateManager.accessingField(i);
   return inst.status;
}
/**
 * Method pcSetstatus
 *
 * @param    inst                an OutboundSequence
 * @param    value               an int
 *
 */
private static final void pcSetstatus(OutboundSequence inst, int value) {
   if (inst.pcStateManager == null) {
      inst.status = value;
      return;
   }
   inst.pcStateManager.settingIntField(inst, pcInheritedFieldCount + 7, inst.status, value, 0);
}
/**
 * Method pcGetwaitingAckForMessages
 *
 * @param    inst                an OutboundSequence
 *
 * @return   a String
 *
 */
private static final String pcGetwaitingAckForMessages(OutboundSequence inst) {
   if (inst.pcStateManager == null) {
      return inst.waitingAckForMessages;
   }
   int i = pcInheritedFieldCount + 8;
   inst.pcStateManager.accessingField(i);
   return inst.waitingAckForMessages;
}
/**
 * Method pcSetwaitingAckForMessages
 *
 * @param    inst                an OutboundSequence
 * @param    value               a  String
 *
 */
private static final void pcSetwaitingAckForMessages(OutboundSequence inst, String value) {
   if (inst.pcStateManager == null) {
      inst.waitingAckForMessages = value;
      return;
   }
   inst.pcStateManager.settingStringField(inst, pcInheritedFieldCount + 8, inst.waitingAckForMessages, value, 0);
}
/**
 * Method readExternal
 *
 * @param    in                  an ObjectInput
 *
 */
public void readExternal(java.io.ObjectInput in) throws java.io.IOException, java.lang.ClassNotFoundException {
    // Every read must match writeExternal in order and type, inherited fields first and then the
    // nine fields here in pcFieldNames order. Reordering either side corrupts every later value.
    pcReadUnmanaged(in);
    pcSetDetachedState(in.readObject());
    // Reads back the slot written by writeExternal, which is null for an instance that had no
    // state manager.
    pcReplaceStateManager((org.apache.openjpa.enhance.StateManager) in.readObject());
    acksTo = (java.lang.String) in.readObject();
    closed = in.readBoolean();
    creationTime = in.readLong();
    expirationTime = in.readLong();
    expired = in.readBoolean();
    incompleteSequenceBehavior = in.readInt();
    jpaId = in.readLong();
    jpaVersion = in.readInt();
    lastMessageNum = in.readLong();
    replyTo = (java.lang.String) in.readObject();
    sequenceId = (java.lang.String) in.readObject();
    terminated = in.readBoolean();
    to = (java.lang.String) in.readObject();
    clientCompletedMessages = (java.lang.String) in.readObject();
    highestOutMessageNumber = in.readLong();
    lastOutMessage = in.readLong();
    resentMessages = (java.lang.String) in.readObject();
    sequenceClosedClient = in.readBoolean();
    sequenceKey = (java.lang.String) in.readObject();
    serverCompletedMessages = (java.lang.String) in.readObject();
    status = in.readInt();
    waitingAckForMessages = (java.lang.String) in.readObject();
}
/**
 * Method pcReadUnmanaged
 *
 * @param    in                  an ObjectInput
 *
 */
protected void pcReadUnmanaged(java.io.ObjectInput in) throws java.io.IOException, java.lang.ClassNotFoundException {
    // Runs before any managed state is read. This mirrors pcWriteUnmanaged, which runs first in
    // writeExternal.
    super.pcReadUnmanaged(in);
}
/**
 * Method writeExternal
 *
 * @param    out                 an ObjectOutput
 *
 */
public void writeExternal(java.io.ObjectOutput out) throws java.io.IOException{
    pcWriteUnmanaged(out);
    // When writeDetached returns true, nothing more is written here. When it returns false, the
    // field values below follow whatever it wrote.
    if (pcStateManager != null) {
        if (pcStateManager.writeDetached(out))
            return;
    }
    else {
        // An unmanaged instance writes its detached state and then a null in place of the state
        // manager. This keeps the stream aligned with the two readObject calls in readExternal.
        out.writeObject(pcGetDetachedState());
        out.writeObject(null);
    }
    out.writeObject(acksTo);
    out.writeBoolean(closed);
    out.writeLong(creationTime);
    out.writeLong(expirationTime);
    out.writeBoolean(expired);
    out.writeInt(incompleteSequenceBehavior);
    out.writeLong(jpaId);
    out.writeInt(jpaVersion);
    out.writeLong(lastMessageNum);
    out.writeObject(replyTo);
    out.writeObject(sequenceId);
    out.writeBoolean(terminated);
    out.writeObject(to);
    out.writeObject(clientCompletedMessages);
    out.writeLong(highestOutMessageNumber);
    out.writeLong(lastOutMessage);
    out.writeObject(resentMessages);
    out.writeBoolean(sequenceClosedClient);
    out.writeObject(sequenceKey);
    out.writeObject(serverCompletedMessages);
    out.writeInt(status);
    out.writeObject(waitingAckForMessages);
}
/**
 * Method pcWriteUnmanaged
 *
 * @param    out                 an ObjectOutput
 *
 */
protected void pcWriteUnmanaged(java.io.ObjectOutput out) throws java.io.IOException{
    // Delegates entirely to RMSequence. This class adds no unmanaged data to the stream.
    super.pcWriteUnmanaged(out);
}
    static {
        // Runs after every static array above is assigned, so the registry receives non-null
        // metadata. The prototype instance comes from the no-argument constructor.
        PCRegistry.register((outboundSequenceClass != null) ? outboundSequenceClass : (outboundSequenceClass = loadClass("com.elronor.collaboration.transport.rm.OutboundSequence")),
            pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass,
            "OutboundSequence", new OutboundSequence());
    }
}
