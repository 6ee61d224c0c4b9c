/*
 * Models an HTTP exchange point that answers synchronously and is not meant to be stored, while
 * still meeting the OpenJPA persistence contract through its superclass HttpExchangePoint. Its own
 * behaviour is a handful of fixed answers: no display URL, the SYNC transport type, no concurrency
 * tracking or producer coordinator, and an error log whenever a store is attempted. It declares no
 * persistent fields, so each field-index callback subtracts the inherited field count, hands
 * negative results to HttpExchangePoint and rejects the rest. Externalization writes and reads the
 * detached state, the state manager and every inherited field in one fixed sequence, which both
 * directions must keep in step.
 */
package com.elronor.collaboration.transport.http;

import com.dalrolia.dmznode.DmzZone;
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

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * Synchronous HTTP exchange point. Instances of this type are not meant to be stored.
 */
@Entity
@Inheritance(strategy=InheritanceType.SINGLE_TABLE)
public class SynchronousExchangePoint extends HttpExchangePoint implements PersistenceCapable, Externalizable {
	
	/**
	 * Shared by all instances, and used only by preStore.
	 */
	private static final Logger logger = Logger.getLogger(SynchronousExchangePoint.class.getName());
	
	/** Type of Exchange Point that is returned from getTransportType.	 */
	public static final String TRANSPORT_TYPE = ExchangePointType.SYNC.name();
	
	/**
	 * This exchange point has no url for display.
	 * 
	 * @return an empty string
	 * @see com.elronor.collaboration.transport.ExchangePoint#getUrlForDisplay()
	 */
	@Override
	public String getUrlForDisplay(){
		// Every instance answers with the empty string whatever url or remoteUrl it holds, so
		// callers always get a non-null value.
		return "";
	}
	
	/**
	 * Returns the SYNC transport type
	 * 
	 * @return String the constant value "SYNC"
	 * @see com.elronor.collaboration.transport.ExchangePoint#getTransportType()
	 */
	@Override
    public String getTransportType() {
    	return TRANSPORT_TYPE; 
    }
	
	/**
	 * @return false
	 */
	@Override
    public boolean shouldTrackMaxConcurrent(){
		return false;
		
	}
	
	/**
	 * @return false
	 */
	@Override
	public boolean shouldUseProducerCoordinator(){
		return false;
	}

	/**
	 * Fixed at true for every instance, unlike the other capability answers in this class, which
	 * are all false.
	 */
	@Override
	public boolean isSynchronous(){
		return true;
	}
	
	@Override
	public Object copy(){
		// A fresh instance is built here and handed to the inherited copyInto, so the copy has
		// this runtime type rather than that of a superclass.
		Object synchExchangePoint = new SynchronousExchangePoint();
		copyInto(synchExchangePoint);
		return synchExchangePoint;
	}
	
	/**
	 * Logs an error with the current stack trace, since this type should never be stored.
	 */
	@Override
	protected void preStore() {
		// The superclass hook runs first. Afterwards, the new Throwable makes the log entry carry
		// the calling stack. Nothing is thrown, so the store carries on after the error is logged.
		super.preStore();
		logger.error("ExchangePoints of this type should never be stored", new Throwable());
	}


/* (non-Javadoc)
 * @see org.apache.openjpa.enhance.PersistenceCapable#pcGetEnhancementContractVersion()
 */
public int pcGetEnhancementContractVersion () { 
    return 2;
}
private static String[] pcFieldNames;
private static Class[] pcFieldTypes;
private static byte[] pcFieldFlags;
static Class httpExchangePointClass;

/**
 * Turns the checked ClassNotFoundException into NoClassDefFoundError, an unchecked Error. That
 * lets the static field initializers and the static block call this without a try block.
 */
static Class classForName (String name) {
    try {
        return Class.forName (name);
    } catch (ClassNotFoundException e) {
    	throw new java.lang.NoClassDefFoundError(e.getMessage());
    }
}
/**
 * Only delegates, because this class adds no managed fields of its own to reset.
 */
protected void pcClearFields () {
    super.pcClearFields();
}
/**
 * Caches the superclass in httpExchangePointClass on first use. In textual order this runs before
 * the static block that passes it to PCRegistry.
 */
private static Class pcPCSuperclass = httpExchangePointClass != null ? 
 httpExchangePointClass : (httpExchangePointClass = classForName ("com.elronor.collaboration.transport.http.HttpExchangePoint"));
/* (non-Javadoc)
 * @see org.apache.openjpa.enhance.PersistenceCapable#pcNewInstance(org.apache.openjpa.enhance.StateManager, java.lang.Object, boolean)
 */
public PersistenceCapable pcNewInstance (StateManager sm, Object obj, boolean clear) {
    // Builds a blank instance bound to the given state manager. When clear is true, the fields are
    // reset first. The key fields are then filled from the object id obj.
    SynchronousExchangePoint result = new SynchronousExchangePoint();
    if (clear) result.pcClearFields(); 
    result.pcStateManager = sm;
    result.pcCopyKeyFieldsFromObjectId(obj);
    return result;
}
/* (non-Javadoc)
 * @see org.apache.openjpa.enhance.PersistenceCapable#pcNewInstance(org.apache.openjpa.enhance.StateManager, boolean)
 */
public PersistenceCapable pcNewInstance (StateManager sm, boolean clear) {
    // Same as the other overload, but it takes no object id, so no key fields are copied.
    SynchronousExchangePoint result = new SynchronousExchangePoint();
    if (clear) result.pcClearFields(); 
    result.pcStateManager = sm;
    return result;
}
protected static int pcGetManagedFieldCount () {
    // The added 0 means this class owns no managed fields. Its total therefore equals
    // HttpExchangePoint's count, and a subclass would start numbering its own fields from that
    // value.
    return 0  + HttpExchangePoint.pcGetManagedFieldCount();
}
/* (non-Javadoc)
 * @see org.apache.openjpa.enhance.PersistenceCapable#pcReplaceField(int)
 */
public void pcReplaceField (int fieldIndex) {
        // Turns a global field index into one local to this class. For example, if the superclass
        // reports 40 fields, index 39 gives -1 and goes to super, while index 40 gives 0.
        int i = fieldIndex - pcInheritedFieldCount;
        if (i < 0) {
            super.pcReplaceField(fieldIndex); return;
        }
        // There are no local cases, so any index at or past the inherited count is rejected.
        switch (i) { // all inherited
            default:
            throw new IllegalArgumentException();
        }
}
/* (non-Javadoc)
 * @see org.apache.openjpa.enhance.PersistenceCapable#pcReplaceFields(int[])
 */
public void pcReplaceFields (int[] fields) {
        // Runs through the indexes in array order. An unknown index throws partway, after the
        // earlier indexes have already been replaced.
        for (int j = 0; j < fields.length; j++)
            pcReplaceField(fields[j]);
}
/* (non-Javadoc)
 * @see org.apache.openjpa.enhance.PersistenceCapable#pcProvideField(int)
 */
public void pcProvideField (int fieldIndex) {
        // Same index split as pcReplaceField: a negative offset belongs to the superclass.
        int i = fieldIndex - pcInheritedFieldCount;
        if (i < 0) {
            super.pcProvideField(fieldIndex); return;
        }
        switch (i) { // all inherited
            default:
                throw new IllegalArgumentException();
        }
}
/* (non-Javadoc)
 * @see org.apache.openjpa.enhance.PersistenceCapable#pcProvideFields(int[])
 */
public void pcProvideFields (int[] fields) {
        // Provides each listed field in order, through pcProvideField.
        for (int j = 0; j < fields.length; j++)
            pcProvideField(fields[j]);
}
protected void pcCopyField (SynchronousExchangePoint fromObject, int fieldIndex) {
        // Same index split, copying from a source already cast to this type.
        int i = fieldIndex - pcInheritedFieldCount;
        if (i < 0) {
            super.pcCopyField(fromObject, fieldIndex); return;
        }
        switch (i) { // all inherited
            default:
                throw new IllegalArgumentException();
        }
}
/* (non-Javadoc)
 * @see org.apache.openjpa.enhance.PersistenceCapable#pcCopyFields(java.lang.Object, int[])
 */
public void pcCopyFields (Object fromObject, int[] fields) {
        // A source of another type fails here with ClassCastException before any check runs.
        SynchronousExchangePoint other = (SynchronousExchangePoint)fromObject;
        // Both objects must be managed by the very same state manager instance; the comparison is
        // by reference.
        if (other.pcStateManager != pcStateManager)
            throw new IllegalArgumentException();
		  // field corresponding to pcStateManager must be in the managed state
		if (this.pcStateManager == null) {
			// This check is reached only when both state managers are equal, so it rejects the
			// case where both are null, that is, unmanaged objects.
			throw new IllegalStateException();
		}
        // Fields are copied one index at a time, in the order of the array.
        for (int i = 0; i < fields.length; i++)
            pcCopyField(other, fields[i]);
}
protected transient boolean pcVersionInit;
/* (non-Javadoc)
 * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
 */
public void readExternal (ObjectInput input)
        throws IOException, ClassNotFoundException {
        // The first three reads match the first writes of writeExternal: the unmanaged data, the
        // detached state, then the state manager.
        pcReadUnmanaged (input);
        pcSetDetachedState(input.readObject());
        pcReplaceStateManager((StateManager) input.readObject());

        // From here to the end, each read must match the type and position of the matching write
        // in writeExternal. Adding, removing or reordering a field in only one method shifts every
        // later value and corrupts the object.
        this.className = (java.lang.String)input.readObject();
        	
        this.consumptionProps = (ConsumptionProperties)input.readObject();
        	
        this.dmzZone = (DmzZone)input.readObject();
        this.doBackup = input.readBoolean();
        this.documentService = (DocumentService)input.readObject();
        this.enabled = input.readBoolean();
        this.fingerprint = input.readInt();
        this.friendlyName = (java.lang.String)input.readObject();
        this.friendlyUrl = (java.lang.String)input.readObject();
        this.holdMessagesForPickup = input.readBoolean();
        this.inlinePostProcessors = (InlineProcessorList)input.readObject();
        this.inlineProcessors = (InlineProcessorList)input.readObject();
        this.integration = input.readBoolean();
        this.isSequenced = input.readBoolean();
        this.jpaId = input.readLong();
        this.jpaVersion = input.readInt();
        this.maxConcurrentConnections = input.readInt();
        this.maxConsumableFileSize = input.readLong();
        this.maxMessagesPerConnection = input.readInt();
        this.metadataTemplateConsumption = (MetadataTemplateConsumptionProperties)input.readObject();
        this.notifyListeners = input.readBoolean();
        this.owningProtocol = (BusinessProtocol)input.readObject();
        this.party = (Party)input.readObject();
        this.postProcessingScript = (java.lang.String)input.readObject();
        this.privateExchangePoint = (ExchangePoint)input.readObject();
	this.remoteUrl = (java.lang.String)input.readObject();
        this.restrictConsumableFileSize = input.readBoolean();
        this.retries = input.readInt();
        this.schedule = (List)input.readObject();
            // This call is made only when a state manager came back from the stream, and it sits
            // directly after schedule is read, so it must stay next to that field.
            if (this.pcStateManager != null) this.pcStateManager.proxyDetachedDeserialized(28);
        this.security = (ExchangePointSecurity)input.readObject();
        this.sequenceTimeout = input.readLong();
        this.url = (java.lang.String)input.readObject();
        this.useCommunityMessageDelivery = input.readBoolean();
        this.attemptRestarts = input.readBoolean();
        this.connectTimeoutMs = input.readLong();
        this.customType = input.readInt();
        this.dynamicResponseTimeoutMsPerMB = input.readLong();
        this.enable102Processing = input.readBoolean();
        this.readTimeoutMs = input.readLong();
        this.responseTimeoutMs = input.readLong();
        this.sendChunked = input.readBoolean();
        this.sendChunkedIfLarge = input.readBoolean();
        this.useDynamicResponseTimeout = input.readBoolean();
}
protected void pcReadUnmanaged (ObjectInput input)
        throws IOException, ClassNotFoundException {
        super.pcReadUnmanaged(input);
}
/* (non-Javadoc)
 * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
 */
public void writeExternal (ObjectOutput output)
        throws IOException {
        // Unmanaged data is always written first, matching pcReadUnmanaged at the start of
        // readExternal.
        pcWriteUnmanaged (output);
        if (this.pcStateManager != null) {
            // When the state manager reports that it wrote the object itself, the method returns
            // and none of the field writes below happen.
            if (this.pcStateManager.writeDetached(output)) return;
        } else {
            // With no state manager, the detached state and a null state manager are written.
            // These fill the two slots that readExternal reads before the fields.
            output.writeObject(pcGetDetachedState());
            output.writeObject(null);
        }

        // Field writes follow the exact order that readExternal reads them, with primitives
        // written through the matching writeInt, writeLong or writeBoolean calls.
        output.writeObject(this.className);
        	
        output.writeObject(this.consumptionProps);
        	
        output.writeObject(this.dmzZone);
        output.writeBoolean(this.doBackup);
        output.writeObject(this.documentService);
        output.writeBoolean(this.enabled);
        output.writeInt(this.fingerprint);
        output.writeObject(this.friendlyName);
        output.writeObject(this.friendlyUrl);
        output.writeBoolean(this.holdMessagesForPickup);
        output.writeObject(this.inlinePostProcessors);
        output.writeObject(this.inlineProcessors);
        output.writeBoolean(this.integration);
        output.writeBoolean(this.isSequenced);
        output.writeLong(this.jpaId);
        output.writeInt(this.jpaVersion);
        output.writeInt(this.maxConcurrentConnections);
        output.writeLong(this.maxConsumableFileSize);
        output.writeInt(this.maxMessagesPerConnection);
        output.writeObject(this.metadataTemplateConsumption);
        output.writeBoolean(this.notifyListeners);
        output.writeObject(this.owningProtocol);
        output.writeObject(this.party);
        output.writeObject(this.postProcessingScript);
        output.writeObject(this.privateExchangePoint);
        output.writeObject(this.remoteUrl);
        output.writeBoolean(this.restrictConsumableFileSize);
        output.writeInt(this.retries);
        output.writeObject(this.schedule);
        output.writeObject(this.security);
        output.writeLong(this.sequenceTimeout);
        output.writeObject(this.url);
        output.writeBoolean(this.useCommunityMessageDelivery);
        output.writeBoolean(this.attemptRestarts);
        output.writeLong(this.connectTimeoutMs);
        output.writeInt(this.customType);
        output.writeLong(this.dynamicResponseTimeoutMsPerMB);
        output.writeBoolean(this.enable102Processing);
        output.writeLong(this.readTimeoutMs);
        output.writeLong(this.responseTimeoutMs);
        output.writeBoolean(this.sendChunked);
        output.writeBoolean(this.sendChunkedIfLarge);
        output.writeBoolean(this.useDynamicResponseTimeout);
}
protected void pcWriteUnmanaged (ObjectOutput output)
        throws IOException {
        super.pcWriteUnmanaged(output);
}

/** This field was added by Open JPA.	 */
private static int pcInheritedFieldCount = HttpExchangePoint.pcGetManagedFieldCount();
static {
    // The arrays are empty because this class adds no persistent fields; all field metadata comes
    // from the superclass passed alongside.
    SynchronousExchangePoint.pcFieldNames = new String [] { } ;
    SynchronousExchangePoint.pcFieldTypes = new Class [] { } ;
    SynchronousExchangePoint.pcFieldFlags = new byte [] { } ;
    // Registers the class under the alias SynchronousExchangePoint, together with a prototype
    // instance. That means the constructor runs once while the class is being initialized. The
    // class object is cached in synchronousExchangePointClass on first use.
    PCRegistry.register(
        SynchronousExchangePoint.synchronousExchangePointClass != null ? SynchronousExchangePoint.synchronousExchangePointClass : (SynchronousExchangePoint.synchronousExchangePointClass = classForName ("com.elronor.collaboration.transport.http.SynchronousExchangePoint")),
        pcFieldNames,
        pcFieldTypes,
        pcFieldFlags,
        pcPCSuperclass,
        "SynchronousExchangePoint",
        new SynchronousExchangePoint ()
    );
}
/** This field was added by Open JPA.	 */
static Class synchronousExchangePointClass;
}
