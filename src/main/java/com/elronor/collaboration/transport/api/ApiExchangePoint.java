/*
 * Holds the persisted settings of an API exchange point: every HTTP exchange point setting plus
 * one flag, sendPayloadUrl. The flag is read and written only through pcGetsendPayloadUrl and
 * pcSetsendPayloadUrl, so that an attached OpenJPA state manager can see each access, while a
 * detached object reads and writes the plain field. The class registers its one managed field with
 * PCRegistry when it loads, and it maps field indices past those of HttpExchangePoint to that
 * flag. It also supports copying, visitor dispatch and Externalizable serialization, whose write
 * order must match its read order exactly.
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
import com.elronor.collaboration.transport.http.HttpExchangePoint;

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

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * This class defines configuration data for an API exchange point, an HTTP
 * exchange point that can optionally send the payload URL.
 * 
 */
@Entity
@Table(name="ApiExchangePoints")
@PrimaryKeyJoinColumn(name="OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class ApiExchangePoint extends HttpExchangePoint implements PersistenceCapable, Externalizable {

    /**
     * Derived from the API constant of ExchangePointType, so the reported transport type follows
     * that enum's name.
     */
    public static final String TRANSPORT_TYPE = ExchangePointType.API.name();

    @Override
    public String getTransportType() {
        return TRANSPORT_TYPE;
    }

    public ApiExchangePoint() {
		super();
	}

    /**
     * Stored in the SendPayloadURL column; a new object starts with false.
     */
    @Column(name="SendPayloadURL")
	private boolean sendPayloadUrl = false;
	
    /**
	 * @return Returns the sendPayloadUrl.
	 */
	public boolean sendPayloadUrl() {
		// Goes through the static accessor rather than the field so that a managed instance
		// notifies its state manager first.
		return pcGetsendPayloadUrl(this);
	}

	/**
	 * @param sendPayloadUrl The sendPayloadUrl to set.
	 */
	public void setSendPayloadUrl(boolean sendPayloadUrl) {
		// With a state manager attached, the accessor leaves the assignment to the state manager
		// instead of writing the field directly.
		pcSetsendPayloadUrl(this, sendPayloadUrl);
	}

    /**
     * Creates a new API exchange point and copies the settings of this
     * object into it.
     */
    @Override
    public Object copy() {
        ApiExchangePoint theCopy = new ApiExchangePoint();
        copyInto(theCopy);
        return theCopy;
    }

    /**
     * Copies the settings of this object into the given API exchange point.
     */
    @Override
    public void copyInto(Object destination) {
        // A null destination is silently ignored. Any other object that is not an ApiExchangePoint
        // fails the cast below, but only after super.copyInto has already run on it.
        if(destination == null) return;

        super.copyInto(destination);
        ApiExchangePoint theCopy = (ApiExchangePoint) destination;
        pcSetsendPayloadUrl(theCopy, pcGetsendPayloadUrl(this));
    }
    
    /**
     * Method to create fingerprint for this object
     */
    @Override
    protected int createFingerprint() {
        // Built from the URL alone, so two points with the same URL get the same fingerprint
        // whatever their sendPayloadUrl value.
        HashCodeBuilder builder = new HashCodeBuilder();
        builder.append(getUrl());
        return builder.toHashCode();
    }

	@Override
	public void accept(ExchangePointVisitor exchangePointVisitor) throws VisitException {
		exchangePointVisitor.visitApiExchangePoint(this);
	}

	@Override
	public int pcGetEnhancementContractVersion() {
		return 2;
	}

	/**
	 * Turns the checked ClassNotFoundException into an Error, so the lookup can be used in static
	 * field initializers, which cannot throw checked exceptions.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	@Override
	protected void pcClearFields() {
		super.pcClearFields();
		// Runs after the inherited fields are cleared and resets the flag to its declared default.
		sendPayloadUrl = false;
	}

	@Override
	public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clearFields) {
		ApiExchangePoint result = new ApiExchangePoint();
		if (clearFields) {
			result.pcClearFields();
		}
		// The state manager is assigned directly, without the replace call used elsewhere.
		result.pcStateManager = stateManager;
		// Only this overload fills the key fields, taking them from the given object id.
		result.pcCopyKeyFieldsFromObjectId(objectId);
		return result;
	}

	@Override
	public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clearFields) {
		ApiExchangePoint result = new ApiExchangePoint();
		if (clearFields) {
			result.pcClearFields();
		}
		result.pcStateManager = stateManager;
		return result;
	}

	// Cached class objects, resolved lazily by name.
	static Class httpExchangePointClass;
	static Class apiExchangePointClass;

	/**
	 * Offset that splits absolute field indices between this class and HttpExchangePoint. For
	 * example, if the parent manages 40 fields, index 40 is sendPayloadUrl, 39 goes to super, and
	 * 41 throws.
	 */
	private static int pcInheritedFieldCount = HttpExchangePoint.pcGetManagedFieldCount();
	private static String[] pcFieldNames = { "sendPayloadUrl", };
	private static Class[] pcFieldTypes = { Boolean.TYPE, };
	private static byte[] pcFieldFlags = { 26, };
	/**
	 * Static initializers run in text order, so this line resolves the superclass before the
	 * static block below uses pcPCSuperclass.
	 */
	private static Class pcPCSuperclass = httpExchangePointClass != null ?
			httpExchangePointClass :
			(httpExchangePointClass = classForName("com.elronor.collaboration.transport.http.HttpExchangePoint"));

	// Registers the persistent field metadata of this class with OpenJPA.
	static {
		// Hands OpenJPA this class's field names, types and flags, its superclass, its alias and a
		// prototype instance created by the no-argument constructor.
		PCRegistry.register(
		apiExchangePointClass != null ?
		apiExchangePointClass :
		(apiExchangePointClass =
		classForName("com.elronor.collaboration.transport.api.ApiExchangePoint")), pcFieldNames,
		pcFieldTypes, pcFieldFlags, pcPCSuperclass, "ApiExchangePoint", new ApiExchangePoint());
	}

	protected transient boolean pcVersionInit;

	protected static int pcGetManagedFieldCount() {
		// One more than the parent's count, for sendPayloadUrl.
		return 1 + HttpExchangePoint.pcGetManagedFieldCount();
	}

	@Override
	public void pcReplaceField(int fieldIndex) {
		int i = fieldIndex - ApiExchangePoint.pcInheritedFieldCount;
		if (i < 0) {
			super.pcReplaceField(fieldIndex);
			return;
		}
		switch (i) {
			case 0:
			// Pulls the new value from the state manager and stores it in the field.
			this.sendPayloadUrl = this.pcStateManager.replaceBooleanField(this, fieldIndex);
			return;
		}
		// Reached for any index beyond this class's single field.
		throw (new IllegalArgumentException());
	}

	@Override
	public void pcReplaceFields(int[] fieldIndices) {
		for (int i = 0; i < fieldIndices.length; i++) {
			pcReplaceField(fieldIndices[i]);
		}
	}

	@Override
	public void pcProvideField(int fieldIndex) {
		int i = fieldIndex - ApiExchangePoint.pcInheritedFieldCount;
		if (i < 0) {
			super.pcProvideField(fieldIndex);
			return;
		}
		switch (i) {
			case 0:
			// Pushes the current value to the state manager, which is the reverse of
			// pcReplaceField.
			this.pcStateManager.providedBooleanField(this, fieldIndex, this.sendPayloadUrl);
			return;
		}
		throw (new IllegalArgumentException());
	}

	@Override
	public void pcProvideFields(int[] fieldIndices) {
		for (int i = 0; i < fieldIndices.length; i++) {
			pcProvideField(fieldIndices[i]);
		}
	}

	protected void pcCopyField(ApiExchangePoint source, int fieldIndex) {
		int i = fieldIndex - ApiExchangePoint.pcInheritedFieldCount;
		if (i < 0) {
			super.pcCopyField(source, fieldIndex);
			return;
		}
		switch (i) {
			case 0:
			// Reads the source's field directly, bypassing both accessors and the state manager.
			this.sendPayloadUrl = source.sendPayloadUrl;
			return;
		}
		throw (new IllegalArgumentException());
	}

	@Override
	public void pcCopyFields(Object source, int[] fieldIndices) {
		final ApiExchangePoint other = (ApiExchangePoint) source;
		// Both objects must share one state manager, and that state manager must be non-null. The
		// checks throw IllegalArgumentException and IllegalStateException respectively, before any
		// field is copied.
		if (other.pcStateManager != this.pcStateManager) {
			throw (new IllegalArgumentException());
		}
		if (this.pcStateManager == null) {
			throw (new IllegalStateException());
		}
		for (int i = 0; i < fieldIndices.length; i++) {
			pcCopyField(other, fieldIndices[i]);
		}
	}

	private static final boolean pcGetsendPayloadUrl(ApiExchangePoint instance) {
		if (instance.pcStateManager == null) {
			return instance.sendPayloadUrl;
		}
		// The index passed is the absolute one: the inherited count plus this field's offset of
		// zero.
		instance.pcStateManager.accessingField(pcInheritedFieldCount + 0);
		return instance.sendPayloadUrl;
	}

	private static final void pcSetsendPayloadUrl(ApiExchangePoint instance, boolean value) {
		if (instance.pcStateManager == null) {
			instance.sendPayloadUrl = value;
			return;
		}
		// The old value and the new value are both passed, so the state manager can compare them
		// before storing.
		instance.pcStateManager.settingBooleanField(instance, pcInheritedFieldCount + 0,
				instance.sendPayloadUrl, value, 0);
	}
	
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Must mirror writeExternal step by step: unmanaged data, then detached state and state
		// manager, then every field in the same order, with sendPayloadUrl last.
		pcReadUnmanaged(in);
		pcSetDetachedState(in.readObject());
		// On the path where writeExternal had no state manager, this reads back the null that it
		// wrote, so the object is left without one.
		pcReplaceStateManager((StateManager) in.readObject());
		className = (String) in.readObject();
		consumptionProps = (ConsumptionProperties) in.readObject();
		dmzZone = (DmzZone) in.readObject();
		doBackup = in.readBoolean();
		documentService = (DocumentService) in.readObject();
		enabled = in.readBoolean();
		fingerprint = in.readInt();
		friendlyName = (String) in.readObject();
		friendlyUrl = (String) in.readObject();
		holdMessagesForPickup = in.readBoolean();
		inlinePostProcessors = (InlineProcessorList) in.readObject();
		inlineProcessors = (InlineProcessorList) in.readObject();
		integration = in.readBoolean();
		isSequenced = in.readBoolean();
		this.jpaId = in.readLong();
		this.jpaVersion = in.readInt();
		maxConcurrentConnections = in.readInt();
		maxConsumableFileSize = in.readLong();
		maxMessagesPerConnection = in.readInt();
		metadataTemplateConsumption = (MetadataTemplateConsumptionProperties) in.readObject();
		notifyListeners = in.readBoolean();
		owningProtocol = (BusinessProtocol) in.readObject();
		party = (Party) in.readObject();
		postProcessingScript = (String) in.readObject();
		privateExchangePoint = (ExchangePoint) in.readObject();
		remoteUrl = (String) in.readObject();
		restrictConsumableFileSize = in.readBoolean();
		retries = in.readInt();
		schedule = (List) in.readObject();
		if (pcStateManager != null) {
			// Called right after schedule is read, so the state manager can act on that collection
			// before the remaining fields follow.
			pcStateManager.proxyDetachedDeserialized(28);
		}
		security = (ExchangePointSecurity) in.readObject();
		sequenceTimeout = in.readLong();
		url = (String) in.readObject();
		useCommunityMessageDelivery = in.readBoolean();
		this.attemptRestarts = in.readBoolean();
		this.connectTimeoutMs = in.readLong();
		this.customType = in.readInt();
		this.dynamicResponseTimeoutMsPerMB = in.readLong();
		this.enable102Processing = in.readBoolean();
		this.readTimeoutMs = in.readLong();
		this.responseTimeoutMs = in.readLong();
		this.sendChunked = in.readBoolean();
		this.sendChunkedIfLarge = in.readBoolean();
		this.useDynamicResponseTimeout = in.readBoolean();
		// Read last because writeExternal writes it last, after all inherited HTTP settings.
		sendPayloadUrl = in.readBoolean();
	}

	/**
	 * Adds nothing of its own, since this class keeps no unmanaged state beyond its parent's.
	 */
	@Override
	protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException {
		super.pcReadUnmanaged(in);
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		pcWriteUnmanaged(out);
		if (pcStateManager != null) {
			// When the state manager reports that it wrote the detached form itself, nothing more
			// is written here.
			if (pcStateManager.writeDetached(out)) {
				return;
			}
		} else {
			// Without a state manager, the detached state is written followed by a null
			// placeholder for the state manager. readExternal consumes both in that order.
			out.writeObject(pcGetDetachedState());
			out.writeObject(null);
		}
		// Fields are written in a fixed order that readExternal repeats exactly; adding, removing
		// or reordering one on only one side shifts every later value.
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
		out.writeBoolean(attemptRestarts);
		out.writeLong(connectTimeoutMs);
		out.writeInt(customType);
		out.writeLong(dynamicResponseTimeoutMsPerMB);
		out.writeBoolean(enable102Processing);
		out.writeLong(readTimeoutMs);
		out.writeLong(responseTimeoutMs);
		out.writeBoolean(sendChunked);
		out.writeBoolean(sendChunkedIfLarge);
		out.writeBoolean(useDynamicResponseTimeout);
		// Written last to match the final read in readExternal.
		out.writeBoolean(sendPayloadUrl);
	}

	@Override
	protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
		super.pcWriteUnmanaged(out);
	}
	

}
