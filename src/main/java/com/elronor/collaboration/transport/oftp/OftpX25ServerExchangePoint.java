/*
 * Narrows an OFTP server exchange point to OftpX25ServerSettings. The setter rejects other
 * settings types, the getter casts, and the fingerprint mixes the transport type with the local
 * NUA of those settings. The rest implements OpenJPA's PersistenceCapable contract for a subclass
 * that adds no persistent fields of its own: field callbacks pass inherited indices to the
 * superclass and reject any others, and a static block registers the class with PCRegistry when it
 * loads. Serialization goes through readExternal and writeExternal, which handle every inherited
 * field in one fixed order, so those two methods must change together.
 */
package com.elronor.collaboration.transport.oftp;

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
import com.elronor.collaboration.transport.ServerExchangePoint;
import com.elronor.collaboration.transport.ServerSettings;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class OftpX25ServerExchangePoint extends OftpServerExchangePoint implements PersistenceCapable, Externalizable {

	protected OftpX25ServerExchangePoint(final String version) {
		super(version);
	}

	/**
	 * Taken from the enum constant's name, so it always equals
	 * ExchangePointType.OFTP_X25_SERVER.name(); createFingerprint hashes this same value.
	 */
	public static final String TRANSPORT_TYPE = ExchangePointType.OFTP_X25_SERVER.name();

	/**
	 * The public no-argument constructor is the one used by Externalizable deserialization, the
	 * PCRegistry template in the static block, copy() and both pcNewInstance methods.
	 */
	public OftpX25ServerExchangePoint() {

	}

	public OftpX25ServerExchangePoint(boolean requiresSecureAuth, String version) {
		super(requiresSecureAuth, version);
	}

	@Override
	public String getTransportType() {
		return TRANSPORT_TYPE;
	}

	@Override
	public OftpX25ServerExchangePoint copy() {
		OftpX25ServerExchangePoint theCopy = new OftpX25ServerExchangePoint();
		// Fields reach the copy through the inherited copyInto, not through constructor arguments,
		// so the copy holds exactly what copyInto transfers.
		copyInto(theCopy);
		return theCopy;
	}

	@Override
	public OftpX25ServerSettings getServerSettings() {
		// Reads through ServerExchangePoint's static accessor instead of the raw field. The cast
		// holds for values passed through setServerSettings, which admits only
		// OftpX25ServerSettings or null.
		return (OftpX25ServerSettings) ServerExchangePoint.pcGetserverSettings(this);
	}

	@Override
	public void setServerSettings(OftpServerSettings serverSettings) {
		// Null passes this check and reaches the superclass, so settings can be cleared. Any other
		// OftpServerSettings subtype is rejected, with its class name in the message.
		if (serverSettings != null && !(serverSettings instanceof OftpX25ServerSettings)) {
			throw new IllegalArgumentException("Invalid OftpServerSettings type; got "
					+ serverSettings.getClass().getCanonicalName());
		}
		super.setServerSettings(serverSettings);
	}

	@Override
	public void accept(ExchangePointVisitor visitor) throws VisitException {
		// Double dispatch: the visitor runs its X25-server-specific handler for this object.
		visitor.visitOftpX25ServerExchangePoint(this);

	}

	@Override
	protected int createFingerprint() {
		// Hashes the transport type first, then the local NUA when both the settings and their
		// network settings exist. Two X25 server points with the same local NUA therefore get the
		// same fingerprint, and one without network settings hashes the type alone.
		HashCodeBuilder builder = new HashCodeBuilder().append(TRANSPORT_TYPE);

		if ((getServerSettings() != null) && (getServerSettings().getNetworkSettings() != null)) {
			builder.append(getServerSettings().getNetworkSettings().getLocalNUA());
		}

		return builder.toHashCode();
	}

	@Override
	public boolean equals(final Object object) {
		if (this == object) {
			return true;
		}

		// Objects that are not this class or a subclass are rejected before the superclass
		// comparison runs.
		if (!(object instanceof OftpX25ServerExchangePoint)) {
			return false;
		}

		return super.equals(object);
	}

	@Override
	public int hashCode() {
		// Scales the superclass hash, so a superclass hash of 10 becomes 290. Because equals also
		// defers to the superclass, equal objects still get equal hashes.
		return 29 * super.hashCode();
	}


	/**
	 * Converts the checked ClassNotFoundException into NoClassDefFoundError, so the method can be
	 * called from static field initializers.
	 */
	static Class loadClass(final String str) {
		try {
			return Class.forName(str);
		} catch (final ClassNotFoundException exception) {
			throw new NoClassDefFoundError(exception.getMessage());
		}
	}


	/**
	 * Count of managed fields declared in the superclasses; every pc* field index below this
	 * number belongs to a superclass.
	 */
	private static int pcInheritedFieldCount = OftpServerExchangePoint.pcGetManagedFieldCount();
	/**
	 * Empty metadata arrays, since this class declares no persistent fields of its own.
	 */
	private static String[] pcFieldNames = {};
	private static Class[] pcFieldTypes = {};
	private static byte[] pcFieldFlags = {};
	/**
	 * Loads and caches the superclass reference in oftpServerExchangePointClass. That field is
	 * declared further down with no initializer, so the value stored here is not reset.
	 */
	private static Class pcPCSuperclass = OftpX25ServerExchangePoint.oftpServerExchangePointClass != null ? OftpX25ServerExchangePoint.oftpServerExchangePointClass
			: (oftpServerExchangePointClass = OftpX25ServerExchangePoint.loadClass("com.elronor.collaboration.transport.oftp.OftpServerExchangePoint"));

	protected transient boolean pcVersionInit;
	static Class oftpServerExchangePointClass;
	static Class oftpX25ServerExchangePointClass;

	@Override
	public int pcGetEnhancementContractVersion() {
		return 2;
	}

	static {
		// Runs at class load, after the static fields above are set. It registers the class, its
		// empty field metadata, its superclass and the alias "OftpX25ServerExchangePoint", with a
		// fresh instance as the template.
		PCRegistry.register(
				oftpX25ServerExchangePointClass != null ? oftpX25ServerExchangePointClass : (oftpX25ServerExchangePointClass = OftpX25ServerExchangePoint
						.loadClass("com.elronor.collaboration.transport.oftp.OftpX25ServerExchangePoint")), pcFieldNames, pcFieldTypes, pcFieldFlags,
				pcPCSuperclass, "OftpX25ServerExchangePoint", new OftpX25ServerExchangePoint());
	}


	@Override
	protected void pcClearFields() {
		super.pcClearFields();
	}


	@Override
	public PersistenceCapable pcNewInstance(final StateManager stateManager, final Object oid, final boolean clear) {

		final OftpX25ServerExchangePoint entity = new OftpX25ServerExchangePoint();

		// With clear set, the fields start cleared rather than at the constructor's defaults.
		if (clear) {
			entity.pcClearFields();
		}

		entity.pcStateManager = stateManager;
		// Identity fields are filled from the object id only after the state manager is attached.
		entity.pcCopyKeyFieldsFromObjectId(oid);

		return entity;

	}


	@Override
	public PersistenceCapable pcNewInstance(final StateManager stateManager, final boolean clear) {

		// Same as the variant above but without an object id, so the identity fields stay as
		// construction or clearing left them.
		final OftpX25ServerExchangePoint entity = new OftpX25ServerExchangePoint();

		if (clear) {
			entity.pcClearFields();
		}

		entity.pcStateManager = stateManager;

		return entity;

	}

	protected static int pcGetManagedFieldCount() {

		int iReturn = 0;
		// Adds zero fields of its own to the superclass count, so any subclass offsets its indices
		// from the same number.
		iReturn += OftpServerExchangePoint.pcGetManagedFieldCount();
		return iReturn;

	}

	@Override
	public void pcReplaceField(final int index) {

		// For example, if the superclasses manage 40 fields, index 39 gives -1 and is delegated,
		// while index 40 gives 0 and throws, since no own field exists.
		final int fieldIndex = index - pcInheritedFieldCount;

		if (fieldIndex < 0) {
			super.pcReplaceField(index);
			return;
		} else {
			throw new IllegalArgumentException();
		}

	}

	@Override
	public void pcReplaceFields(final int[] indices) {

		for (int i = 0; i < indices.length; i++) {
			pcReplaceField(indices[i]);
		}

	}

	@Override
	public void pcProvideField(final int index) {

		final int fieldIndex = index - pcInheritedFieldCount;

		if (fieldIndex < 0) {
			super.pcProvideField(index);
			return;
		} else {
			throw new IllegalArgumentException();
		}

	}

	@Override
	public void pcProvideFields(final int[] indices) {

		for (int i = 0; i < indices.length; i++) {
			pcProvideField(indices[i]);
		}

	}

	protected void pcCopyField(final OftpX25ServerExchangePoint entity, final int index) {

		// Same split as pcReplaceField: only inherited indices are copied, and any other index
		// throws.
		final int fieldIndex = index - pcInheritedFieldCount;

		if (fieldIndex < 0) {
			super.pcCopyField(entity, index);
			return;
		} else {
			throw new IllegalArgumentException();
		}

	}

	@Override
	public void pcCopyFields(final Object fromEntity, final int[] indices) {

		// The cast throws ClassCastException for any other type before the checks below run.
		final OftpX25ServerExchangePoint entity = (OftpX25ServerExchangePoint) fromEntity;

		// Copying is allowed only between instances under the same state manager, and that manager
		// must not be null.
		if (entity.pcStateManager != pcStateManager) {
			throw new IllegalArgumentException();
		}

		if (pcStateManager == null) {
			throw new IllegalStateException();
		}

		for (int i = 0; i < indices.length; i++) {
			pcCopyField(entity, indices[i]);
		}

	}


	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {

		// Reads the unmanaged part first, because writeExternal writes it first.
		pcReadUnmanaged(in);

		pcSetDetachedState(in.readObject());

		// If the writer had no state manager, null was written here, so the manager is replaced
		// with null.
		pcReplaceStateManager((StateManager) in.readObject());

		// From here on, the order and the read method used for each field must match writeExternal
		// exactly; a single mismatch shifts every later value.
		className = (java.lang.String) in.readObject();

		consumptionProps = (ConsumptionProperties) in.readObject();

		dmzZone = (DmzZone) in.readObject();

		doBackup = in.readBoolean();

		documentService = (DocumentService) in.readObject();

		enabled = in.readBoolean();

		fingerprint = in.readInt();

		friendlyName = (java.lang.String) in.readObject();

		friendlyUrl = (java.lang.String) in.readObject();

		holdMessagesForPickup = in.readBoolean();

		inlinePostProcessors = (InlineProcessorList) in.readObject();

		inlineProcessors = (InlineProcessorList) in.readObject();

		integration = in.readBoolean();

		isSequenced = in.readBoolean();

		jpaId = in.readLong();

		jpaVersion = in.readInt();

		maxConcurrentConnections = in.readInt();

		maxConsumableFileSize = in.readLong();

		maxMessagesPerConnection = in.readInt();

		metadataTemplateConsumption = (MetadataTemplateConsumptionProperties) in.readObject();

		notifyListeners = in.readBoolean();

		owningProtocol = (BusinessProtocol) in.readObject();

		party = (Party) in.readObject();

		postProcessingScript = (java.lang.String) in.readObject();

		privateExchangePoint = (ExchangePoint) in.readObject();

		remoteUrl = (java.lang.String) in.readObject();

		restrictConsumableFileSize = in.readBoolean();

		retries = in.readInt();

		schedule = (java.util.List) in.readObject();

		if (pcStateManager != null) {
			// 28 is schedule's zero-based position in this read sequence, with className counted
			// as 0.
			pcStateManager.proxyDetachedDeserialized(28);
		}

		security = (ExchangePointSecurity) in.readObject();

		sequenceTimeout = in.readLong();

		url = (java.lang.String) in.readObject();

		useCommunityMessageDelivery = in.readBoolean();

		// Read as a plain ServerSettings; the OftpX25ServerSettings check in setServerSettings is
		// not applied here.
		serverSettings = (ServerSettings) in.readObject();

		backendGenerateReceipt = in.readBoolean();

		creditCounter = in.readInt();

		dataExchangeBuffer = in.readInt();

		requiresSecureAuth = in.readBoolean();

		useRFC2204 = in.readBoolean();

		version = (java.lang.String) in.readObject();

		return;
	}


	protected void pcReadUnmanaged(final ObjectInput in) throws IOException, ClassNotFoundException {
		super.pcReadUnmanaged(in);
		return;
	}


	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {

		// Unmanaged state is written first so that readExternal can read it first.
		pcWriteUnmanaged(out);

		if (pcStateManager != null) {
			// When writeDetached returns true, the method returns at once and none of the fields
			// below are written.
			if (pcStateManager.writeDetached(out)) {
				return;
			}
		} else {
			// With no state manager, writes the detached state and then null in place of the
			// manager; these are the two objects readExternal reads before the fields.
			out.writeObject(pcGetDetachedState());
			out.writeObject(null);
		}

		// The field order below is the exact order readExternal reads them in.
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

		out.writeObject(serverSettings);

		out.writeBoolean(backendGenerateReceipt);

		out.writeInt(creditCounter);

		out.writeInt(dataExchangeBuffer);

		out.writeBoolean(requiresSecureAuth);

		out.writeBoolean(useRFC2204);

		out.writeObject(version);

		return;
	}


	protected void pcWriteUnmanaged(final ObjectOutput out) throws IOException {
		super.pcWriteUnmanaged(out);
		return;
	}

}
