/*
 * Defines a JPA entity for a secure API exchange point that adds one persisted boolean,
 * sendPayloadUrl, to HttpsExchangePoint and stores it in the ApiExchangePoints table, joined to
 * the parent row by OID. Reads and writes of the flag go through static helpers that notify an
 * attached OpenJPA StateManager, or touch the field directly when none is attached. Persistence
 * callbacks address fields by absolute index: indices below the inherited count go to the
 * superclass, and the next index is this class's single field. Externalization writes the detached
 * state, a state manager slot, a fixed list of inherited fields and then the flag in one order, so
 * writeExternal and readExternal must be changed together.
 */
package com.elronor.collaboration.transport.api;

import com.dalrolia.dmznode.DmzZone;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.VisitException;
import com.elronor.collaboration.inlineprocessing.InlineProcessorList;
import com.elronor.collaboration.messagingprofile.DocumentService;
import com.elronor.collaboration.transport.ConsumptionProperties;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointSecurity;
import com.elronor.collaboration.transport.ExchangePointType;
import com.elronor.collaboration.transport.ExchangePointVisitor;
import com.elronor.collaboration.transport.MetadataTemplateConsumptionProperties;
import com.elronor.collaboration.transport.http.HttpsExchangePoint;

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
 * SecureApiExchangePoint extends HttpsExchangePoint and has just one more field: sendPayloadUrl
 */
@Entity
@Table(name="ApiExchangePoints")
@PrimaryKeyJoinColumn(name="OID")
@Inheritance(strategy=InheritanceType.JOINED)
public class SecureApiExchangePoint extends HttpsExchangePoint implements PersistenceCapable, Externalizable {
    private static final org.apache.log4j.Logger logger
	            = org.apache.log4j.Logger.getLogger(SecureApiExchangePoint.class.getName());

	/**
	 * Built from the SECURE_API enum constant's name and returned by getTransportType, overriding
	 * the inherited transport type.
	 */
	public static final String TRANSPORT_TYPE_SECURE_API = 
		ExchangePointType.SECURE_API.name();

	@Override
	public String getTransportType() {
		return TRANSPORT_TYPE_SECURE_API;
	}

	// -- Instance Variables -----------------------------------------------
	
	/** Whether to send url to the backend in the message header. */
	@Column(name="SendPayloadURL")
	private boolean sendPayloadUrl;

	/**
	 * Returns whether the payload URL is sent to the backend application.
	 * @return the send-payload-URL flag.
	 */
	public boolean sendPayloadUrl() {
		// Reads through the static accessor so that an attached state manager is told the field is
		// being accessed before the value is returned.
		return pcGetsendPayloadUrl(this);
	}

	/**
	 * Sets whether the payload URL is sent to the backend application.
	 * @param sendPayloadUrl The flag to set.
	 */
	public void setSendPayloadUrl(boolean sendPayloadUrl) {
		// Routes through pcSetsendPayloadUrl because, with a state manager attached, that helper
		// does not assign the field itself; assigning it directly would leave the state manager
		// unaware of the change.
		pcSetsendPayloadUrl(this, sendPayloadUrl);	
	}

	/* (non-Javadoc)
	 * Returns a copy of this exchange point.
	 */
	public Object copy() {
		// A fresh instance from the no-arg constructor has no state manager, so copyInto fills it
		// by plain field writes.
		SecureApiExchangePoint theCopy = new SecureApiExchangePoint();
		copyInto(theCopy);

		return theCopy;
	}

	/**
	 * Inherited fields are copied first by the superclass, then the flag; the flag is read through
	 * the accessor, so this object's state manager, if any, sees the access.
	 */
	public void copyInto(Object destination) {
		// A null destination is ignored; any other type fails with ClassCastException at the cast.
		if (destination == null) return;

		super.copyInto(destination);
		pcSetsendPayloadUrl((SecureApiExchangePoint) destination, pcGetsendPayloadUrl(this));
	}

	/**
	 * Calls the visitor method specific to this type rather than an inherited visit method.
	 */
	public void accept(ExchangePointVisitor visitor) throws VisitException {
		visitor.visitSecureApiExchangePoint(this);
	}
	
	// -- Enhanced Fields and Constructors ---------------------------------
	
	// ----field-names----
    private static String[] pcFieldNames = { "sendPayloadUrl" };

	// ----field-types----
    private static Class[] pcFieldTypes = { Boolean.TYPE };
    
	// ----field-flags----
    private static byte[] pcFieldFlags = { 26 };
    
    // - Enhanced-Constructor Related Fields
    
    protected transient boolean pcVersionInit; 
    
    // - Inherited Superclass Field Tracker
    
	// ----pcInheritedFieldCount----
	private static int pcInheritedFieldCount = 
		HttpsExchangePoint.pcGetManagedFieldCount();

	// ----pcPCSuperclass----
    private static Class pcPCSuperclass = HttpsExchangePoint.class;

	// ----static-initializer----
    // static initializer block run when this class is defined/loaded by the VM
	static {
		// register the PersistenceCapable metadata as specific fields of this class
		PCRegistry.register(SecureApiExchangePoint.class, pcFieldNames, pcFieldTypes, pcFieldFlags,
			pcPCSuperclass, "SecureApiExchangePoint", new SecureApiExchangePoint()); 		
	}
	
	// ----emptyConstructor----
	public SecureApiExchangePoint() {
		super();
	}

	/**
	 * Declares version 2 of the OpenJPA enhancement contract to the persistence runtime.
	 */
	public int pcGetEnhancementContractVersion() {
		return 2;
	} 
	   
	// ----fields-identification-methods----
	/**
	 * {@inheritDoc} 
	 */
	protected void pcClearFields() {
        // Parent fields are reset first, then the flag is set back to false, its Java default.
        super.pcClearFields();
        sendPayloadUrl = false;        
    }

	// pcNewInstance and variants
	/**
	 * {@inheritDoc} 
	 */
    public PersistenceCapable pcNewInstance(StateManager pcStateManager, Object key, boolean pcUseNew) {
        // Returns a new instance bound to the given state manager whose key fields are filled from
        // the object id; with pcUseNew the fields are cleared before binding.
        SecureApiExchangePoint result = new SecureApiExchangePoint();
        if (pcUseNew) {
            result.pcClearFields();
        }
        result.pcStateManager = pcStateManager;
        result.pcCopyKeyFieldsFromObjectId(key);
        return result;
    }
    
    /**
     * {@inheritDoc} 
     */
    public PersistenceCapable pcNewInstance(StateManager pcStateManager, boolean pcUseNew) {
        // Same as the keyed variant but copies no key fields from an object id.
        SecureApiExchangePoint result = new SecureApiExchangePoint();
        if (pcUseNew) {
            result.pcClearFields();
        }
        result.pcStateManager = pcStateManager;
        return result;
    }
                     
	// ----getEnhancedFieldCount----
    // is declared static so that other Persistence Capable classes can
    // call this method to determine how many fields they inherit from
    // this class, and this provides the internal offset used to identify
    // this class's fields from others.
	protected static int pcGetManagedFieldCount() {
		// One own field plus everything HttpsExchangePoint manages; if the parent reported 10,
		// this returns 11, and a subclass would start its own indices at 11.
		return (1 + HttpsExchangePoint.pcGetManagedFieldCount());
	}
	
	// ----fields-accessor-methods----
	/**
	 * {@inheritDoc} 
	 */
    public void pcReplaceField(int index) {
        // Converts the absolute index to a local one; with 10 inherited fields, index 3 gives i =
        // -3 and goes to the superclass, index 10 gives i = 0 and the flag, and index 11 gives i =
        // 1 and throws.
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            super.pcReplaceField(index);
            return;
        }
        switch (i) {
            case 0:
                // The state manager supplies the value to store in the flag.
                this.sendPayloadUrl = pcStateManager.replaceBooleanField(this,
                        index);
                break;
            default:
                // Any index past this class's single field is rejected.
                throw new IllegalArgumentException();
        }
    }

	/**
	 * {@inheritDoc} 
	 */
    public void pcReplaceFields(int[] indices) {
        // Each index is handled on its own; an empty array does nothing and a null array throws
        // NullPointerException.
        for (int i = 0; i < indices.length; i++) {
            pcReplaceField(indices[i]);
        }
    }    

	/**
	 * {@inheritDoc} 
	 */
    public void pcProvideField(int index) {
        // Same index split as pcReplaceField, but here values flow from the object to the state
        // manager.
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            super.pcProvideField(index);
            return;
        }
        switch (i) {
            case 0:
                // Hands the current raw value to the state manager without calling accessingField.
                pcStateManager.providedBooleanField(this, index, this.sendPayloadUrl);
                break;
            default:
                throw new IllegalArgumentException();
        }        
    }

	/**
	 * {@inheritDoc} 
	 */
    public void pcProvideFields(int[] indices) {
        for (int i = 0; i < indices.length; i++) {
        	pcProvideField(indices[i]);
        }
    }    
    
	/**
	 * {@inheritDoc} 
	 */
    protected void pcCopyField(SecureApiExchangePoint obj, int index) {
        // Same index split, copying the flag straight from obj's field without involving any state
        // manager.
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            super.pcCopyField(obj, index);
            return;
        }
        switch (i) {
            case 0:
                this.sendPayloadUrl = obj.sendPayloadUrl;
                break;
            default:
                throw new IllegalArgumentException();
        }        
    }
    
	/**
	 * {@inheritDoc} 
	 */
    public void pcCopyFields(Object o, int[] indices) {
        // An argument that is not a SecureApiExchangePoint fails here with ClassCastException.
        SecureApiExchangePoint obj = (SecureApiExchangePoint) o;
        // Both objects must share the same state manager and it must be non-null; otherwise an
        // exception is thrown before any field is copied.
        if (obj.pcStateManager != this.pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (pcStateManager == null) {
            throw new IllegalStateException();
        }
        for (int i = 0; i < indices.length; i++) {
            pcCopyField(obj, indices[i]);
        }
    }

    private static final boolean pcGetsendPayloadUrl(SecureApiExchangePoint instance) {
        // With no state manager attached, the field is read directly with no notification.
        if (instance.pcStateManager == null) {
            return instance.sendPayloadUrl;
        }
        // The flag's absolute index is the inherited count plus its local index 0.
        int i = pcInheritedFieldCount + 0;
        instance.pcStateManager.accessingField(i);
        return instance.sendPayloadUrl;
    }
    private static final void pcSetsendPayloadUrl(SecureApiExchangePoint instance, boolean newValue) {
    	if (instance.pcStateManager == null) {
            instance.sendPayloadUrl = newValue;
            return;
        }
        // The state manager is given the old and new values and is responsible for storing
        // newValue; the field is not assigned here.
        instance.pcStateManager.settingBooleanField(instance,
                pcInheritedFieldCount + 0,
                instance.sendPayloadUrl, newValue, 0);
    }
    
	// ----external-methods-and-classes----
    @SuppressWarnings("deprecation")
	public void readExternal(ObjectInput in) throws IOException,
    ClassNotFoundException
    {
    // Superclass unmanaged data is read first, mirroring pcWriteUnmanaged at the start of
    // writeExternal.
    pcReadUnmanaged(in);

        // The detached state and then the state manager are read in the same order that
        // writeExternal writes them.
        pcSetDetachedState(in.readObject());
        pcReplaceStateManager((StateManager) in.readObject());

        // Every read must match the type and position of the matching write in writeExternal;
        // reading an int where a boolean was written would shift every later value.
        this.className=(String)in.readObject();
        this.consumptionProps=(ConsumptionProperties)in.readObject();
        this.dmzZone=(DmzZone)in.readObject();
        this.doBackup=in.readBoolean();
        this.documentService=(DocumentService)in.readObject();
        this.enabled=in.readBoolean();
        this.fingerprint=in.readInt();
        this.friendlyName=(String)in.readObject();
        this.friendlyUrl=(String)in.readObject();
        this.holdMessagesForPickup=in.readBoolean();
        this.inlinePostProcessors=(InlineProcessorList)in.readObject();
        this.inlineProcessors=(InlineProcessorList)in.readObject();
        this.integration=in.readBoolean();
        this.isSequenced=in.readBoolean();
        this.jpaId=in.readLong();
        this.jpaVersion=in.readInt();
        this.maxConcurrentConnections=in.readInt();
        this.maxConsumableFileSize=in.readLong();
        this.maxMessagesPerConnection=in.readInt();
        this.metadataTemplateConsumption=(MetadataTemplateConsumptionProperties)in.readObject();
        this.notifyListeners=in.readBoolean();
        this.owningProtocol=(BusinessProtocol)in.readObject();
        this.party=(Party)in.readObject();
        this.postProcessingScript=(String)in.readObject();
        this.privateExchangePoint=(ExchangePoint)in.readObject();
        this.remoteUrl=(String)in.readObject();
        this.restrictConsumableFileSize=in.readBoolean();
        this.retries=in.readInt();
        this.schedule = (List) in.readObject();
        // Runs only when a state manager was restored, immediately after the schedule list is
        // read; the same call follows the cipherSuites list further down.
        if (this.pcStateManager != null) { this.pcStateManager
           .proxyDetachedDeserialized(28); };
        this.security=(ExchangePointSecurity)in.readObject();
        this.sequenceTimeout=in.readLong();
        this.url=(String)in.readObject();
        this.useCommunityMessageDelivery=in.readBoolean();
        this.attemptRestarts=in.readBoolean();
        this.connectTimeoutMs=in.readLong();
        this.customType=in.readInt();
        this.dynamicResponseTimeoutMsPerMB=in.readLong();
        this.enable102Processing=in.readBoolean();
        this.readTimeoutMs=in.readLong();
        this.responseTimeoutMs=in.readLong();
        this.sendChunked=in.readBoolean();
        this.sendChunkedIfLarge=in.readBoolean();
        this.useDynamicResponseTimeout=in.readBoolean();
        this.cipherSuites=(List)in.readObject();
        if (this.pcStateManager != null) { this.pcStateManager
           .proxyDetachedDeserialized(43); };
        this.overrideSSL=in.readBoolean();
        // The flag is the last value in the stream, and any field added later must be appended
        // here and in writeExternal in the same position.
        this.sendPayloadUrl=in.readBoolean();
    }

    /**
     * Adds no unmanaged data of its own and only defers to the superclass.
     */
    protected void pcReadUnmanaged(ObjectInput in) throws IOException,
            ClassNotFoundException
    {
            super.pcReadUnmanaged(in);
    }

        /**
         * {@inheritDoc} 
         */
    
    public void writeExternal(ObjectOutput out) throws IOException {
        // Unmanaged superclass data goes first so that readExternal can consume it before anything
        // else.
        pcWriteUnmanaged(out);
        if (this.pcStateManager != null) {
            // When the state manager reports that it wrote the detached form itself, the field
            // list below is skipped entirely.
            if (this.pcStateManager.writeDetached(out)) {
                return;
            }
        } else {
            // Without a state manager, the detached state is written followed by a null
            // placeholder for the state manager slot, which readExternal reads back and passes to
            // pcReplaceStateManager.
            out.writeObject(pcGetDetachedState());
            out.writeObject(null);
        }

        // Fields are written in exactly the order readExternal reads them, inherited fields first
        // and the flag last.
        out.writeObject(this.className);
        out.writeObject(this.consumptionProps);
        out.writeObject(this.dmzZone);
        out.writeBoolean(this.doBackup);
        out.writeObject(this.documentService);
        out.writeBoolean(this.enabled);
        out.writeInt(this.fingerprint);
        out.writeObject(this.friendlyName);
        out.writeObject(this.friendlyUrl);
        out.writeBoolean(this.holdMessagesForPickup);
        out.writeObject(this.inlinePostProcessors);
        out.writeObject(this.inlineProcessors);
        out.writeBoolean(this.integration);
        out.writeBoolean(this.isSequenced);
        out.writeLong(this.jpaId);
        out.writeInt(this.jpaVersion);
        out.writeInt(this.maxConcurrentConnections);
        out.writeLong(this.maxConsumableFileSize);
        out.writeInt(this.maxMessagesPerConnection);
        out.writeObject(this.metadataTemplateConsumption);
        out.writeBoolean(this.notifyListeners);
        out.writeObject(this.owningProtocol);
        out.writeObject(this.party);
        out.writeObject(this.postProcessingScript);
        out.writeObject(this.privateExchangePoint);
        out.writeObject(this.remoteUrl);
        out.writeBoolean(this.restrictConsumableFileSize);
        out.writeInt(this.retries);
        out.writeObject(this.schedule);
        out.writeObject(this.security);
        out.writeLong(this.sequenceTimeout);
        out.writeObject(this.url);
        out.writeBoolean(this.useCommunityMessageDelivery);
        out.writeBoolean(this.attemptRestarts);
        out.writeLong(this.connectTimeoutMs);
        out.writeInt(this.customType);
        out.writeLong(this.dynamicResponseTimeoutMsPerMB);
        out.writeBoolean(this.enable102Processing);
        out.writeLong(this.readTimeoutMs);
        out.writeLong(this.responseTimeoutMs);
        out.writeBoolean(this.sendChunked);
        out.writeBoolean(this.sendChunkedIfLarge);
        out.writeBoolean(this.useDynamicResponseTimeout);
        out.writeObject(this.cipherSuites);
        out.writeBoolean(this.overrideSSL);
        out.writeBoolean(this.sendPayloadUrl);
    }

	/**
	 * This class writes nothing extra of its own and delegates wholly to the superclass.
	 */
	protected void pcWriteUnmanaged(ObjectOutput stream) throws IOException {
		super.pcWriteUnmanaged(stream);	
	}
}
