/*
 * Maps a PeSIT exchange point whose isSsl always reports true onto its own joined table, adding a
 * CFT compatibility flag, a cipher-suite override flag and an ordered list of restricted cipher
 * suites to the fields inherited from PesitExchangePoint. Reads and writes of those three fields
 * go through static pcGet/pcSet helpers, which defer to an OpenJPA StateManager when one is
 * attached and touch the field directly otherwise. Local field indices start at
 * pcInheritedFieldCount: lower indices go to the superclass, and the next three follow the order
 * of pcFieldNames. Externalization writes and reads every inherited and local field in one fixed
 * sequence, so those two methods must change together.
 */
package com.elronor.collaboration.transport.pesit;

import com.dalrolia.dmznode.DmzZone;
import com.elronor.clustercontroller.ciphersuites.CipherSuite;
import com.elronor.clustercontroller.ciphersuites.CipherSuiteConfigurable;
import com.elronor.clustercontroller.ciphersuites.RestrictedAvailableCipherSuite;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.Credentials;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.VisitException;
import com.elronor.collaboration.X509CertificateCredentials;
import com.elronor.collaboration.inlineprocessing.InlineProcessorList;
import com.elronor.collaboration.messagingprofile.DocumentService;
import com.elronor.collaboration.transport.ConsumptionProperties;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointSecurity;
import com.elronor.collaboration.transport.ExchangePointType;
import com.elronor.collaboration.transport.ExchangePointVisitor;
import com.elronor.collaboration.transport.MetadataTemplateConsumptionProperties;
import com.elronor.crossworks.certmgmt.CertificateId;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * PesitTLSExchangePoint.
 *
 */
@Entity
@Table(name = "PesitTLSExchangePoints")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
@SuppressWarnings("javadoc")
public class PesitTLSExchangePoint extends PesitExchangePoint implements CipherSuiteConfigurable, PersistenceCapable,
		Externalizable
{
	/**
	 * TRANSPORT_TYPE.
	 */
	public static final String TRANSPORT_TYPE = ExchangePointType.PESIT_TLS.name();
	
	/**
	 * Stored behind both isOverrideSSL and the CipherSuiteConfigurable alias
	 * isOverrideCipherSuites, so either pair of accessors changes the same column.
	 */
	@Column(name = "OverrideSSL")
	private boolean overrideSSL;
	
	/**
	 * The column and field name keep this spelling. pcFieldNames, the generated accessors and the
	 * externalized stream all refer to the field by it, so renaming it means changing all of them
	 * together.
	 */
	@Column(name = "CFTComptatibilityEnabled")
	private boolean cftComptatibilityEnabled;
	
	/**
	 * The Sequence order column persists list position, so the order in which suites are added
	 * survives a reload. Only persist cascades, and the lazy fetch means the list is loaded on
	 * first access through pcGetcipherSuites. New instances start with an empty list, but
	 * pcClearFields sets it to null.
	 */
	@JoinTable(name = "SelectedCipherSuites", joinColumns = @JoinColumn(name = "ServerOID"), inverseJoinColumns = @JoinColumn(name = "SSLCipherOID"))
	@OneToMany(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
	@OrderColumn(name = "Sequence")
	private List<RestrictedAvailableCipherSuite> cipherSuites = new ArrayList<RestrictedAvailableCipherSuite>();

	/**
	 * @return transport type
	 * @see com.elronor.collaboration.transport.ExchangePoint#getTransportType()
	 */
	@Override
	public String getTransportType()
	{
		// Derived from the enum constant's name, so it always equals
		// ExchangePointType.PESIT_TLS.name().
		return TRANSPORT_TYPE;
	}

	/**
	 * @see com.elronor.collaboration.transport.ExchangePoint#isSsl()
	 */
	@Override
	public boolean isSsl()
	{
		// Unconditional, because every instance of this type carries TLS settings; there is no
		// per-instance switch.
		return true;
	}

	/**
	 * @see com.elronor.clustercontroller.ciphersuites.CipherSuiteConfigurable#setOverrideCipherSuites(boolean)
	 */
	@Override
	public void setOverrideCipherSuites(boolean overrideSSL)
	{
		// Goes through the state-manager-aware setter rather than assigning overrideSSL, so a
		// managed instance records the change and it is persisted.
		pcSetoverrideSSL(this, overrideSSL);
	}

	/**
	 * @see com.elronor.clustercontroller.ciphersuites.CipherSuiteConfigurable#isOverrideCipherSuites()
	 */
	@Override
	public boolean isOverrideCipherSuites()
	{
		// Alias for isOverrideSSL, so the interface view and the class's own getter can never
		// disagree.
		return isOverrideSSL();
	}

	/**
	 * Returns true if the local SSL cipher suite settings are overridden.
	 * 
	 * @return True if the local SSL cipher suite settings are overridden
	 */
	public boolean isOverrideSSL()
	{
		// For a managed instance this notifies the state manager first, which lets it load the
		// field before the value is read.
		return pcGetoverrideSSL(this);
	}

	/**
	 * Returns the list of restricted SSL cipher suites.
	 * 
	 * @return List of restricted SSL cipher suites
	 */
	public List<RestrictedAvailableCipherSuite> getCipherSuites()
	{
		// Returns the live list, not a copy, so callers that modify it change the entity's
		// persisted collection.
		return pcGetcipherSuites(this);
	}

	/**
	 * Returns the list of restricted SSL cipher suites names as array of string.
	 * 
	 * @return Returns the list of restricted SSL cipher suites names as array of string.
	 */
	public String[] getCiphersAsArray()
	{
		// Collects names in list order. For suites [A, null, B] the result is {nameA, nameB},
		// because null entries are skipped.
		ArrayList<String> restrictedCipherSuites = new ArrayList<String>();
		
		// Uses the field accessor so that a lazily fetched list is loaded before it is iterated.
		for (RestrictedAvailableCipherSuite restrictedAvailableCipherSuite : (List<RestrictedAvailableCipherSuite>) pcGetcipherSuites(this)) {
			if(restrictedAvailableCipherSuite != null){
				restrictedCipherSuites.add(restrictedAvailableCipherSuite.getCipherSuitesName());
			}
		}
		// Passing a presized array lets toArray fill it in place. An empty list yields a
		// zero-length array, not null.
		return restrictedCipherSuites.toArray(new String[restrictedCipherSuites.size()]);
	}
	
	/**
	 * Adds a new SSL cipher suite.
	 * 
	 * @param cipherSuite
	 * @return true if successful.
	 */
	@Override
	public boolean addCipherSuite(CipherSuite cipherSuite)
	{
		// Null is rejected before the cast, so a null argument fails with a clear message instead
		// of adding a null element.
		if(cipherSuite == null){
			throw new IllegalArgumentException("The Cipher cannot be null");
		}
		// The cast means only RestrictedAvailableCipherSuite instances are accepted; any other
		// CipherSuite implementation fails with ClassCastException. Duplicates are allowed,
		// because List.add does not check for them.
		return pcGetcipherSuites(this).add((RestrictedAvailableCipherSuite)cipherSuite);
	}

	/**
	 * Removes an SSL cipher suite from the list.
	 * 
	 * @param cipherSuite
	 * @return true if successful.
	 */
	@Override
	public boolean removeCipherSuite(final CipherSuite cipherSuite)
	{
		// Uses List.remove(Object), so it removes only the first element equal to the argument and
		// returns false if none matches.
		return pcGetcipherSuites(this).remove(cipherSuite);
	}

	/**
	 * Clears the SSL cipher suite list.
	 */
	@Override
	public void clearCipherSuites() {
		// Empties the existing list in place, so the persisted collection ends up with no rows
		// rather than being replaced by a new list.
		pcGetcipherSuites(this).clear();
	}

	/**
	 * Copies the configuration of this exchange point.
	 */
	@Override
	public Object copy()
	{
		// The fresh instance already has an empty cipher-suite list, which copyInto relies on when
		// it appends copies.
		final PesitTLSExchangePoint theCopy = new PesitTLSExchangePoint();
		// copyInto chains to the superclass first, so inherited settings are copied as well as the
		// TLS ones.
		copyInto(theCopy);
		return theCopy;
	}
	
	/**
	 * @see com.elronor.collaboration.transport.pesit.PesitExchangePoint#copyInto(java.lang.Object)
	 */
	@Override
	public void copyInto(final Object destination) {
		
		// A null destination is silently ignored rather than raising an exception.
		if (destination == null){
			return;
		}
		
		// Inherited fields are copied first. The cast that follows means a destination that is not
		// a PesitTLSExchangePoint fails with ClassCastException after the superclass has already
		// written to it.
		super.copyInto(destination);
		PesitTLSExchangePoint theCopy = (PesitTLSExchangePoint) destination;
		
		pcSetoverrideSSL(theCopy, pcGetoverrideSSL(this));
		
		// The list can be null after pcClearFields, in which case no suites are copied.
		if (pcGetcipherSuites(this) != null) {
			for (RestrictedAvailableCipherSuite ciphers : (List<RestrictedAvailableCipherSuite>) pcGetcipherSuites(this)) {
				// Each suite is copied through its own copy method, so the destination gets
				// separate suite objects, appended after any it already holds.
				pcGetcipherSuites(theCopy).add((RestrictedAvailableCipherSuite)ciphers.copy());
			}
		}
		pcSetcftComptatibilityEnabled(theCopy, pcGetcftComptatibilityEnabled(this));
	}
	
	/**
	 * @see com.elronor.collaboration.transport.ExchangePoint#accept(com.elronor.collaboration.transport.ExchangePointVisitor)
	 */
	@Override
	public void accept(ExchangePointVisitor visitor) throws VisitException
	{
		// Double dispatch: the visitor's TLS-specific method is chosen by this class, not by the
		// caller.
		visitor.visitPesitTLSExchangePoint(this);
		return;
	}
	
	/**
	 * @return whether the CFT Compatibilty is enabled for this exchange point.
	 */
	public boolean isCFTCompatibilityEnabled()
	{
		// Read through the state-manager-aware getter so that a managed instance reports its
		// loaded value.
		return pcGetcftComptatibilityEnabled(this);
	}

	/**
	 * Method  sets the desired CFT Compatibilty setting.
	 * @param newCftComptatibilityEnabled whether this CFT Compatibilty is enabled.
	 */
	public void setCFTCompatibilityEnabled(boolean newCftComptatibilityEnabled)
	{
		// Routes through the generated setter so that a managed instance registers the change.
		pcSetcftComptatibilityEnabled(this, newCftComptatibilityEnabled);
	}

	/**
	 * @see com.elronor.collaboration.transport.ExchangePoint#isComplete()
	 */
	@Override
	public boolean isComplete()
	{
		// For an integration exchange point, a certificate must be configured. The chain security,
		// then credentials, then X.509 credentials, then certificate id is followed, and a null at
		// any link counts as missing.
		if (isIntegration()) {
			ExchangePointSecurity eps = getExchangePointSecurity();
			Credentials creds = (eps != null ? eps.getCredentials() : null);
			X509CertificateCredentials x509 = (creds != null ? creds.getX509CertificateCredentials() : null);
			CertificateId cid = (x509 != null ? x509.getCertificateId() : null);
	
			// Any missing link makes the point incomplete without consulting the superclass's
			// checks.
			if (cid == null) {
				return false;
			}
		}

		// Non-integration points, and integration points that have a certificate id, are judged by
		// the inherited rules.
		return super.isComplete();
	}

/**
 * Generated by OpenJPA
 */

	@Override
	public int pcGetEnhancementContractVersion() {
		// Reports which enhancement contract these pc methods follow to the OpenJPA runtime.
		return 2;
	}

	/**
	 * Turns a missing class into NoClassDefFoundError, an Error, so the static initializer fails
	 * loudly instead of needing a checked exception.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException exception) {
			throw new NoClassDefFoundError(exception.getMessage());
		}
	}

	/**
	 * Resets the three local fields to Java defaults after the superclass clears its own. The
	 * cipher-suite list becomes null, not empty.
	 */
	@Override
	protected void pcClearFields() {
		super.pcClearFields();
		this.cftComptatibilityEnabled = false;
		this.cipherSuites = null;
		this.overrideSSL = false;
	}

	/**
	 * Builds a managed instance for the given state manager and then fills its key fields from the
	 * object id. With clearFields false, the new instance keeps its constructor defaults,
	 * including the empty list.
	 */
	@Override
	public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clearFields) {
		PesitTLSExchangePoint result = new PesitTLSExchangePoint();
		if (clearFields)
			result.pcClearFields();
		result.pcStateManager = stateManager;
		result.pcCopyKeyFieldsFromObjectId(objectId);
		return result;
	}

	/**
	 * Same as the overload above, but without copying key fields from an object id.
	 */
	@Override
	public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clearFields) {
		PesitTLSExchangePoint result = new PesitTLSExchangePoint();
		if (clearFields)
			result.pcClearFields();
		result.pcStateManager = stateManager;
		return result;
	}

	/**
	 * The superclass count plus the three local fields. Subclasses use this total as their own
	 * inherited offset.
	 */
	protected static int pcGetManagedFieldCount() {
		return 3 + PesitExchangePoint.pcGetManagedFieldCount();
	}

	/**
	 * Pulls a value from the state manager into the field with the given absolute index. The local
	 * offset i selects cftComptatibilityEnabled at 0, cipherSuites at 1 and overrideSSL at 2,
	 * matching pcFieldNames. An index of pcInheritedFieldCount + 3 or higher throws.
	 */
	@Override
	public void pcReplaceField(int fieldIndex) {
		// indices below the inherited count belong to the superclass
		int i = fieldIndex - PesitTLSExchangePoint.pcInheritedFieldCount;
		// A negative offset means the index belongs to an ancestor class, so the superclass
		// resolves it.
		if (i < 0) {
			super.pcReplaceField(fieldIndex);
		} else {
			switch (i) {
				case 0 : {
					this.cftComptatibilityEnabled = this.pcStateManager.replaceBooleanField(this, fieldIndex);
					break;
				}
				case 1 : {
					this.cipherSuites = (List) this.pcStateManager.replaceObjectField(this, fieldIndex);
					break;
				}
				case 2 : {
					this.overrideSSL = this.pcStateManager.replaceBooleanField(this, fieldIndex);
					break;
				}
				default : {
					throw new IllegalArgumentException();
				}
			}
		}
	}

	/**
	 * Applies pcReplaceField to each index in array order.
	 */
	@Override
	public void pcReplaceFields(int[] fieldIndices) {
		for (int i = 0; i < fieldIndices.length; i++)
			this.pcReplaceField(fieldIndices[i]);
	}

	/**
	 * The reverse of pcReplaceField: hands the current field value to the state manager, using the
	 * same offset mapping and the same out-of-range failure.
	 */
	@Override
	public void pcProvideField(int fieldIndex) {
		int i = fieldIndex - PesitTLSExchangePoint.pcInheritedFieldCount;
		if (i < 0) {
			super.pcProvideField(fieldIndex);
		} else {
			switch (i) {
				case 0 : {
					this.pcStateManager.providedBooleanField(this, fieldIndex, this.cftComptatibilityEnabled);
					break;
				}
				case 1 : {
					this.pcStateManager.providedObjectField(this, fieldIndex, this.cipherSuites);
					break;
				}
				case 2 : {
					this.pcStateManager.providedBooleanField(this, fieldIndex, this.overrideSSL);
					break;
				}
				default : {
					throw new IllegalArgumentException();
				}
			}
		}
	}

	/**
	 * Applies pcProvideField to each index in array order.
	 */
	@Override
	public void pcProvideFields(int[] fieldIndices) {
		for (int i = 0; i < fieldIndices.length; i++)
			this.pcProvideField(fieldIndices[i]);
	}

	/**
	 * Copies one field from another instance of this type. The cipher-suite case assigns the same
	 * list reference, so both instances then share one list.
	 */
	protected void pcCopyField(PesitTLSExchangePoint source, int fieldIndex) {
		int i = fieldIndex - PesitTLSExchangePoint.pcInheritedFieldCount;
		if (i < 0) {
			super.pcCopyField(source, fieldIndex);
		} else {
			switch (i) {
				case 0 : {
					this.cftComptatibilityEnabled = source.cftComptatibilityEnabled;
					break;
				}
				case 1 : {
					this.cipherSuites = source.cipherSuites;
					break;
				}
				case 2 : {
					this.overrideSSL = source.overrideSSL;
					break;
				}
				default : {
					throw new IllegalArgumentException();
				}
			}
		}
	}

	/**
	 * Both instances must share the same, non-null state manager. A mismatch throws
	 * IllegalArgumentException, and a shared null throws IllegalStateException.
	 */
	@Override
	public void pcCopyFields(Object source, int[] fieldIndices) {
		PesitTLSExchangePoint temp = (PesitTLSExchangePoint) source;
		if (temp.pcStateManager != this.pcStateManager)
			throw new IllegalArgumentException();
		if (this.pcStateManager == null)
			throw new IllegalStateException();
		for (int i = 0; i < fieldIndices.length; i++)
			this.pcCopyField(temp, fieldIndices[i]);
	}

	/**
	 * Detached or new instances have no state manager and read the field directly. Managed ones
	 * first report the access at absolute index pcInheritedFieldCount + 0.
	 */
	private static final boolean pcGetcftComptatibilityEnabled(PesitTLSExchangePoint point) {
		if (point.pcStateManager == null)
			return point.cftComptatibilityEnabled;
		int i = PesitTLSExchangePoint.pcInheritedFieldCount + 0;
		point.pcStateManager.accessingField(i);
		return point.cftComptatibilityEnabled;
	}

	/**
	 * On a managed instance the field is not assigned here. The state manager receives the old and
	 * new values under the field's absolute index.
	 */
	private static final void pcSetcftComptatibilityEnabled(PesitTLSExchangePoint point, boolean value) {
		if (point.pcStateManager == null) {
			point.cftComptatibilityEnabled = value;
		} else {
			point.pcStateManager.settingBooleanField(point, PesitTLSExchangePoint.pcInheritedFieldCount + 0, point.cftComptatibilityEnabled, value, 0);
		}
	}

	/**
	 * The access notice matters most for this field, because it is fetched lazily.
	 */
	private static final List pcGetcipherSuites(PesitTLSExchangePoint point) {
		if (point.pcStateManager == null)
			return point.cipherSuites;
		int i = PesitTLSExchangePoint.pcInheritedFieldCount + 1;
		point.pcStateManager.accessingField(i);
		return point.cipherSuites;
	}

	/**
	 * Not called by the code shown here. It follows the same managed and unmanaged split as the
	 * other setters.
	 */
	private static final void pcSetcipherSuites(PesitTLSExchangePoint point, List value) {
		if (point.pcStateManager == null) {
			point.cipherSuites = value;
		} else {
			point.pcStateManager.settingObjectField(point, PesitTLSExchangePoint.pcInheritedFieldCount + 1, point.cipherSuites, value, 0);
		}
	}

	/**
	 * Local offset 2, the last of this class's three managed fields.
	 */
	private static final boolean pcGetoverrideSSL(PesitTLSExchangePoint point) {
		if (point.pcStateManager == null)
			return point.overrideSSL;
		int i = PesitTLSExchangePoint.pcInheritedFieldCount + 2;
		point.pcStateManager.accessingField(i);
		return point.overrideSSL;
	}

	/**
	 * Same pattern as the other setters, at absolute index pcInheritedFieldCount + 2.
	 */
	private static final void pcSetoverrideSSL(PesitTLSExchangePoint point, boolean value) {
		if (point.pcStateManager == null) {
			point.overrideSSL = value;
		} else {
			point.pcStateManager.settingBooleanField(point, PesitTLSExchangePoint.pcInheritedFieldCount + 2, point.overrideSSL, value, 0);
		}
	}

	/**
	 * Static field initializers run in textual order, so this is set before the static block below
	 * registers the class. Every index calculation in the accessors depends on it.
	 */
	private static int pcInheritedFieldCount = PesitExchangePoint.pcGetManagedFieldCount();

	/**
	 * Local managed field names, in the order that defines the local offsets 0, 1 and 2.
	 */
	private static String[] pcFieldNames;

	private static Class[] pcFieldTypes;

	private static byte[] pcFieldFlags;

	private static Class pcPCSuperclass;

	protected transient boolean pcVersionInit;

	static Class pesitExchangePointClass;

	static Class listClass;

	static Class pesitTLSExchangePointClass;

	static {
		PesitTLSExchangePoint.pcFieldNames = new String[]{"cftComptatibilityEnabled", "cipherSuites", "overrideSSL"};
		// The List class is looked up once and cached in listClass. The two booleans use
		// Boolean.TYPE, the primitive type.
		PesitTLSExchangePoint.pcFieldTypes = new Class[]{Boolean.TYPE, (PesitTLSExchangePoint.listClass != null ? PesitTLSExchangePoint.listClass : (PesitTLSExchangePoint.listClass = PesitTLSExchangePoint.classForName("java.util.List"))), Boolean.TYPE};
		PesitTLSExchangePoint.pcFieldFlags = new byte[]{26, 5, 26};
		// Registers this class with OpenJPA along with its field metadata, its persistent
		// superclass and a prototype instance that is created during class initialization.
		PCRegistry.register((PesitTLSExchangePoint.pesitTLSExchangePointClass != null ? PesitTLSExchangePoint.pesitTLSExchangePointClass : (PesitTLSExchangePoint.pesitTLSExchangePointClass = PesitTLSExchangePoint.classForName("com.elronor.collaboration.transport.pesit.PesitTLSExchangePoint"))), PesitTLSExchangePoint.pcFieldNames, PesitTLSExchangePoint.pcFieldTypes, PesitTLSExchangePoint.pcFieldFlags, PesitTLSExchangePoint.pcPCSuperclass = (PesitTLSExchangePoint.pesitExchangePointClass != null ? PesitTLSExchangePoint.pesitExchangePointClass : (PesitTLSExchangePoint.pesitExchangePointClass = PesitTLSExchangePoint.classForName("com.elronor.collaboration.transport.pesit.PesitExchangePoint"))), "PesitTLSExchangePoint", new PesitTLSExchangePoint());
	}

	/**
	 * Must read values in exactly the order writeExternal writes them: unmanaged data, detached
	 * state, state manager, then each inherited field, then the three local fields.
	 */
	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		pcReadUnmanaged(input);
		pcSetDetachedState(input.readObject());
		// This slot holds the null that writeExternal writes when no state manager is attached.
		pcReplaceStateManager((StateManager) input.readObject());
		this.className = (String) input.readObject();
		this.consumptionProps = (ConsumptionProperties) input.readObject();
		this.dmzZone = (DmzZone) input.readObject();
		this.doBackup = input.readBoolean();
		this.documentService = (DocumentService) input.readObject();
		this.enabled = input.readBoolean();
		this.fingerprint = input.readInt();
		this.friendlyName = (String) input.readObject();
		this.friendlyUrl = (String) input.readObject();
		this.holdMessagesForPickup = input.readBoolean();
		this.inlinePostProcessors = (InlineProcessorList) input.readObject();
		this.inlineProcessors = (InlineProcessorList) input.readObject();
		this.integration = input.readBoolean();
		this.isSequenced = input.readBoolean();
		this.jpaId = input.readLong();
		this.jpaVersion = input.readInt();
		this.maxConcurrentConnections = input.readInt();
		this.maxConsumableFileSize = input.readLong();
		this.maxMessagesPerConnection = input.readInt();
		this.metadataTemplateConsumption = (MetadataTemplateConsumptionProperties) input.readObject();
		this.notifyListeners = input.readBoolean();
		this.owningProtocol = (BusinessProtocol) input.readObject();
		this.party = (Party) input.readObject();
		this.postProcessingScript = (String) input.readObject();
		this.privateExchangePoint = (ExchangePoint) input.readObject();
		this.remoteUrl = (String) input.readObject();
		this.restrictConsumableFileSize = input.readBoolean();
		this.retries = input.readInt();
		this.schedule = (List) input.readObject();
		// The number passed is the zero-based position of the field just read in this sequence:
		// schedule is the 29th value read, giving 28.
		if (this.pcStateManager != null)
			this.pcStateManager.proxyDetachedDeserialized(28);
		this.security = (ExchangePointSecurity) input.readObject();
		this.sequenceTimeout = input.readLong();
		this.url = (String) input.readObject();
		this.useCommunityMessageDelivery = input.readBoolean();
		this.allocationSizePercentage = input.readInt();
		this.bufferSize = input.readInt();
		this.compressionType = input.readInt();
		this.connectTimeout = input.readLong();
		this.connectionTimeoutSecs = input.readInt();
		this.customFilename = (String) input.readObject();
		this.dataEncoding = input.readInt();
		this.enableAcks = input.readBoolean();
		this.fileType = input.readInt();
		this.finalDestinationEnabled = input.readBoolean();
		this.host = (String) input.readObject();
		this.kbPerSyncPoint = input.readInt();
		this.localIdentification = (PesitIdentificationSettings) input.readObject();
		this.logicalName = (String) input.readObject();
		this.maxOutstandingSyncPoints = input.readInt();
		this.networkTimeoutSecs = input.readInt();
		this.pesitReceiverID = (String) input.readObject();
		this.pesitSenderID = (String) input.readObject();
		this.pollingExchangePoint = (PesitPollingExchangePoint) input.readObject();
		this.port = input.readInt();
		this.priority = input.readInt();
		this.protocolTimeoutSecs = input.readInt();
		this.readTimeout = input.readLong();
		this.recordFormat = input.readInt();
		this.recordLength = input.readInt();
		this.remoteIdentification = (PesitIdentificationSettings) input.readObject();
		this.serviceParam = (String) input.readObject();
		this.shouldOverrideCommunitySettings = input.readBoolean();
		this.shouldOverridePasswordSettings = input.readBoolean();
		this.supportNegativeAcknowledgement = input.readBoolean();
		this.tcpNoDelay = input.readBoolean();
		this.transferTimeoutSecs = input.readInt();
		this.cftComptatibilityEnabled = input.readBoolean();
		this.cipherSuites = (List) input.readObject();
		// Counted the same way, cipherSuites is the 67th value read, giving 66.
		if (this.pcStateManager != null)
			this.pcStateManager.proxyDetachedDeserialized(66);
		this.overrideSSL = input.readBoolean();
	}

	@Override
	protected void pcReadUnmanaged(ObjectInput input) throws IOException, ClassNotFoundException {
		super.pcReadUnmanaged(input);
	}

	/**
	 * With a state manager attached, the manager may write the whole detached instance itself;
	 * when it reports true, nothing more is written. Without one, the detached state is written,
	 * then a null placeholder, so that readExternal can read the same leading slots.
	 */
	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		pcWriteUnmanaged(output);
		if (this.pcStateManager != null) {
			// the state manager may write the whole detached instance itself
			if (this.pcStateManager.writeDetached(output))
				return;
		} else {
			output.writeObject(pcGetDetachedState());
			output.writeObject(null);
		}
		// The field sequence from here on mirrors readExternal exactly. Adding, removing or
		// reordering one write without the matching read corrupts every value that follows it.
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
		output.writeInt(this.allocationSizePercentage);
		output.writeInt(this.bufferSize);
		output.writeInt(this.compressionType);
		output.writeLong(this.connectTimeout);
		output.writeInt(this.connectionTimeoutSecs);
		output.writeObject(this.customFilename);
		output.writeInt(this.dataEncoding);
		output.writeBoolean(this.enableAcks);
		output.writeInt(this.fileType);
		output.writeBoolean(this.finalDestinationEnabled);
		output.writeObject(this.host);
		output.writeInt(this.kbPerSyncPoint);
		output.writeObject(this.localIdentification);
		output.writeObject(this.logicalName);
		output.writeInt(this.maxOutstandingSyncPoints);
		output.writeInt(this.networkTimeoutSecs);
		output.writeObject(this.pesitReceiverID);
		output.writeObject(this.pesitSenderID);
		output.writeObject(this.pollingExchangePoint);
		output.writeInt(this.port);
		output.writeInt(this.priority);
		output.writeInt(this.protocolTimeoutSecs);
		output.writeLong(this.readTimeout);
		output.writeInt(this.recordFormat);
		output.writeInt(this.recordLength);
		output.writeObject(this.remoteIdentification);
		output.writeObject(this.serviceParam);
		output.writeBoolean(this.shouldOverrideCommunitySettings);
		output.writeBoolean(this.shouldOverridePasswordSettings);
		output.writeBoolean(this.supportNegativeAcknowledgement);
		output.writeBoolean(this.tcpNoDelay);
		output.writeInt(this.transferTimeoutSecs);
		// The three local fields come last, in the same order as pcFieldNames.
		output.writeBoolean(this.cftComptatibilityEnabled);
		output.writeObject(this.cipherSuites);
		output.writeBoolean(this.overrideSSL);
	}

	/**
	 * Delegates to the superclass. This class adds no unmanaged data, so the stream layout stays
	 * the parent's.
	 */
	@Override
	protected void pcWriteUnmanaged(ObjectOutput output) throws IOException {
		super.pcWriteUnmanaged(output);
	}
}
