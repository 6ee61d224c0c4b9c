/*
 * Persists the settings of a remote message transfer agent as a JPA entity whose own columns live
 * in the X400RemoteMTAs table, joined by OID to the table of its MessageTransferAgent parent. The
 * public getters and setters never touch fields directly. They go through static pc accessors:
 * when an OpenJPA StateManager is attached, these report each read or write to it so lazy
 * relations load and changes are tracked, and otherwise they fall back to plain field access. Each
 * of the nine own fields has a fixed index, which is its position in pcFieldNames offset by the
 * parent's managed field count, and the replace, provide, copy and accessor methods all rely on
 * that numbering. copy/copyInto, equals/hashCode and the Externalizable read/write pair also walk
 * the fields, so a new field has to be added to each of them in matching order.
 */
package com.elronor.collaboration.transport.x400;

import com.elronor.collaboration.UsernamePasswordCredentials;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.Dependent;

/**
 * Entity linked to information on remote MTA
 *
 */
@Entity
@Table(name="X400RemoteMTAs")
@PrimaryKeyJoinColumn(name="OID")
@Inheritance(strategy= InheritanceType.JOINED)
public class RemoteMessageTransferAgent extends MessageTransferAgent implements PersistenceCapable, Externalizable {

	/**
	 * Set up the relation to the NetworkAddress.
	 * The persistent field mapping information is annotated in the field-declarations.
	 */
	@OneToOne(cascade={CascadeType.PERSIST,CascadeType.REMOVE}, fetch=FetchType.LAZY)
	@JoinColumn(name="NetworkAddressOID", nullable=false)
	@Dependent(true)
	protected NetworkAddress networkAddress = new NetworkAddress();

	@OneToOne(cascade={CascadeType.PERSIST,CascadeType.REMOVE}, fetch=FetchType.LAZY)
	@JoinColumn(name="OwnUserPwdCredentialsOID", nullable=false)
	@Dependent(true)
	protected UsernamePasswordCredentials ownPassword;

	/**
	 * Credentials for the partner side, mapped and cascaded the same way as ownPassword; being
	 * lazily fetched, they are only loaded when read through pcGetpartnerPassword.
	 */
	@OneToOne(cascade={CascadeType.PERSIST,CascadeType.REMOVE}, fetch=FetchType.LAZY)
	@JoinColumn(name="PartnerUserPwCredentialsOID", nullable=false)
	@Dependent(true)
	protected UsernamePasswordCredentials partnerPassword;

	@Column(name="PSAP")
	protected String psap;
	@Column(name="SSAP")
	protected String ssap;
	@Column(name="MTAVersion84")
	protected boolean mtaVersion84;
	@Column(name="RtsX410mode")
	protected boolean rtsX410mode;
	@Column(name="ExternalName")
	protected String externalName;

	/**
	 * Back-reference to the settings that own this agent; only persist cascades, so removing the
	 * agent leaves the settings row in place, and this join column accepts null.
	 */
	@ManyToOne(cascade={CascadeType.PERSIST}, fetch=FetchType.LAZY)
	@JoinColumn(name="OwningX400SubsystemSettingsOID")
	protected X400SubsystemSettings owningX400SubsystemSettings;


	/**
	 * Also runs the field initializer, so each new instance, including the prototype handed to
	 * PCRegistry, starts with its own empty NetworkAddress.
	 */
	public RemoteMessageTransferAgent () {
		super(false);
	}

	/**
	 * Routes through pcGetownPassword so a managed instance can load the lazy relation before the
	 * field is returned; every getter below follows this pattern.
	 */
	public UsernamePasswordCredentials getOwnPassword () {
		return pcGetownPassword(this);
	}

	/**
	 * Going through pcSetownPassword lets an attached state manager record the change with its old
	 * and new values instead of the field being overwritten unseen; every setter below does the
	 * same.
	 */
	public void setOwnPassword (UsernamePasswordCredentials value) {
		pcSetownPassword(this, value);
	}


	public UsernamePasswordCredentials getPartnerPassword () {
		return pcGetpartnerPassword(this);
	}

	public void setPartnerPassword (UsernamePasswordCredentials value) {
		pcSetpartnerPassword(this, value);
	}

	public String getPsap () {
		return pcGetpsap(this);
	}

	public void setPsap (String value) {
		pcSetpsap(this, value);
	}
	public String getSsap () {
		return pcGetssap(this);
	}

	public void setSsap (String value) {
		pcSetssap(this, value);
	}
	public boolean isMtaVersion84 () {
		return pcGetmtaVersion84(this);
	}

	public void setMtaVersion84 (boolean value) {
		pcSetmtaVersion84(this, value);
	}
	public boolean isRtsX410mode () {
		return pcGetrtsX410mode(this);
	}

	public void setRtsX410mode (boolean value) {
		pcSetrtsX410mode(this, value);
	}
	public String getExternalName () {
		return pcGetexternalName(this);
	}

	public void setExternalName (String value) {
		pcSetexternalName(this, value);
	}

	/**
	 * Can return null even though new instances start with an address, because pcClearFields,
	 * copies from a null source and setNetworkAddress(null) all leave it null.
	 */
	public NetworkAddress getNetworkAddress () {
		return pcGetnetworkAddress(this);
	}

	/**
	 * For a managed agent the replacement is reported to the state manager, and because the
	 * relation is dependent the released address may be deleted.
	 */
	public void setNetworkAddress (NetworkAddress value) {
		pcSetnetworkAddress(this, value);
	}



	/**
	 * The owner is the one field left out of copyInto, equals and hashCode, so two agents under
	 * different settings can still compare equal.
	 */
	public X400SubsystemSettings getOwningX400SubsystemSettings () {
		return pcGetowningX400SubsystemSettings(this);
	}

	public void setOwningX400SubsystemSettings (X400SubsystemSettings value) {
		pcSetowningX400SubsystemSettings(this, value);
	}

	@Override
	public Object copy () {
		// Builds a fresh instance, which has no state manager yet, and fills it through copyInto.
		Object copy = new RemoteMessageTransferAgent();
		copyInto(copy);
		return copy;
	}

	@Override
	public void copyInto (Object destObj) {
		// A null destination is ignored. A destination of another type fails with
		// ClassCastException at the cast below, which runs only after super.copyInto has already
		// written the parent fields.
		if (destObj == null) {
			return;
		}

		super.copyInto(destObj);
		RemoteMessageTransferAgent copy = (RemoteMessageTransferAgent) destObj;
		// Credentials and the network address are copied through their own copy methods rather
		// than shared by reference, and a null source stays null. Strings and booleans are copied
		// as values, and owningX400SubsystemSettings is not copied.
		pcSetownPassword(copy,
				(pcGetownPassword(this) != null ? (UsernamePasswordCredentials) pcGetownPassword(this).copy() : null));
		pcSetpartnerPassword(copy,
				(pcGetpartnerPassword(this) != null ? (UsernamePasswordCredentials) pcGetpartnerPassword(this).copy() : null));
		pcSetpsap(copy, pcGetpsap(this));
		pcSetssap(copy, pcGetssap(this));
		pcSetmtaVersion84(copy, pcGetmtaVersion84(this));
		pcSetrtsX410mode(copy, pcGetrtsX410mode(this));
		pcSetexternalName(copy, pcGetexternalName(this));
		pcSetnetworkAddress(copy,
				(pcGetnetworkAddress(this) != null ? (NetworkAddress) pcGetnetworkAddress(this).copy() : null));
	}

	@Override
	public boolean equals (Object o) {
		if (this == o) {
			return true;
		}

		// instanceof accepts subclasses, and super.equals then checks the inherited fields before
		// the boolean comparisons and the null-safe reference comparisons below.
		if (!(o instanceof RemoteMessageTransferAgent)) {
			return false;
		}

		if (!super.equals(o)) {
			return false;
		}

		final RemoteMessageTransferAgent that = (RemoteMessageTransferAgent) o;

		if (pcGetmtaVersion84(this) != pcGetmtaVersion84(that)) {
			return false;
		}

		if (pcGetrtsX410mode(this) != pcGetrtsX410mode(that)) {
			return false;
		}

		// Null-safe pattern used for every reference field: if this side is null the other must be
		// null too, otherwise equals decides. For example, externalName null on this side and "A"
		// on the other returns false.
		if (!(pcGetexternalName(this) != null ? pcGetexternalName(this).equals(pcGetexternalName(that))
				: pcGetexternalName(that) == null)) {
			return false;
		}

		if (!(pcGetnetworkAddress(this) != null ? pcGetnetworkAddress(this).equals(pcGetnetworkAddress(that))
				: pcGetnetworkAddress(that) == null)) {
			return false;
		}

		if (!(pcGetownPassword(this) != null ? pcGetownPassword(this).equals(pcGetownPassword(that))
				: pcGetownPassword(that) == null)) {
			return false;
		}

		if (!(pcGetpartnerPassword(this) != null ? pcGetpartnerPassword(this).equals(pcGetpartnerPassword(that))
				: pcGetpartnerPassword(that) == null)) {
			return false;
		}

		if (!(pcGetpsap(this) != null ? pcGetpsap(this).equals(pcGetpsap(that)) : pcGetpsap(that) == null)) {
			return false;
		}

		if (!(pcGetssap(this) != null ? pcGetssap(this).equals(pcGetssap(that)) : pcGetssap(that) == null)) {
			return false;
		}

		return true;
	}

	/**
	 * Combines the parent hash with the same eight fields that equals compares, multiplying by 31
	 * at each step. A null reference adds 0 and a boolean adds 1 or 0, so an agent with only
	 * mtaVersion84 set hashes differently from one with only rtsX410mode set, because the flags
	 * enter at different steps.
	 */
	public int hashCode () {
		int result;
		result = super.hashCode();
		result = 31 * result + (pcGetnetworkAddress(this) != null ? pcGetnetworkAddress(this).hashCode() : 0);
		result = 31 * result + (pcGetownPassword(this) != null ? pcGetownPassword(this).hashCode() : 0);
		result = 31 * result + (pcGetpartnerPassword(this) != null ? pcGetpartnerPassword(this).hashCode() : 0);
		result = 31 * result + (pcGetpsap(this) != null ? pcGetpsap(this).hashCode() : 0);
		result = 31 * result + (pcGetssap(this) != null ? pcGetssap(this).hashCode() : 0);
		result = 31 * result + (pcGetmtaVersion84(this) ? 1 : 0);
		result = 31 * result + (pcGetrtsX410mode(this) ? 1 : 0);
		result = 31 * result + (pcGetexternalName(this) != null ? pcGetexternalName(this).hashCode() : 0);

		return result;
	}

	//START of enhancer internal data
	/**
	 * Gets the enhancer contract version.
	 */
	public int pcGetEnhancementContractVersion() {
		// Tells OpenJPA which version of the PersistenceCapable contract the methods below
		// implement.
		return 2;
	}

	/**
	 * Caches of Class objects, each filled on first use by the conditional expressions in the
	 * static initializers below.
	 */
	static Class messageTransferAgentClass;
	static Class stringClass;
	static Class networkAddressClass;
	static Class usernamePasswordCredentialsClass;
	static Class x400SubsystemSettingsClass;
	static Class remoteMessageTransferAgentClass;

	/**
	 * Own managed fields in index order. Position here plus pcInheritedFieldCount is the absolute
	 * index used by every switch and accessor, so this order must match pcFieldTypes,
	 * pcFieldFlags, the case labels and the accessor offsets.
	 */
	private static String[] pcFieldNames = new String[] { "externalName", "mtaVersion84", "networkAddress", "ownPassword",
			"owningX400SubsystemSettings", "partnerPassword", "psap", "rtsX410mode", "ssap" };

	/**
	 * Types parallel to pcFieldNames, with Boolean.TYPE for the two primitive flags; each ternary
	 * reuses a cached Class or loads it by name.
	 */
	private static Class[] pcFieldTypes = new Class[] { (stringClass != null ? stringClass
			: (stringClass = classForName("java.lang.String"))), Boolean.TYPE,
			(networkAddressClass != null ? networkAddressClass
					: (networkAddressClass = classForName("com.elronor.collaboration.transport.x400.NetworkAddress"))),
			(usernamePasswordCredentialsClass != null ? usernamePasswordCredentialsClass
					: (usernamePasswordCredentialsClass = classForName(
							"com.elronor.collaboration.UsernamePasswordCredentials"))),
			(x400SubsystemSettingsClass != null ? x400SubsystemSettingsClass : (x400SubsystemSettingsClass = classForName(
					"com.elronor.collaboration.transport.x400.X400SubsystemSettings"))),
			(usernamePasswordCredentialsClass != null ? usernamePasswordCredentialsClass
					: (usernamePasswordCredentialsClass = classForName(
							"com.elronor.collaboration.UsernamePasswordCredentials"))),
			(stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))), Boolean.TYPE,
			(stringClass != null ? stringClass : (stringClass = classForName("java.lang.String"))) };

	/**
	 * One flag byte per field, in the same order, passed to PCRegistry together with the names and
	 * types.
	 */
	private static byte[] pcFieldFlags = new byte[] { 26, 26, 21, 21, 21, 21, 26, 26, 26 };

	/**
	 * Registered as the persistent superclass so OpenJPA links this metadata to that of
	 * MessageTransferAgent.
	 */
	private static Class pcPCSuperclass = (messageTransferAgentClass != null ? messageTransferAgentClass
			: (messageTransferAgentClass = classForName("com.elronor.collaboration.transport.x400.MessageTransferAgent")));

	/**
	 * The field count inherited by this class from
	 * {@link MessageTransferAgent}.
	 */
	private static int pcInheritedFieldCount = MessageTransferAgent.pcGetManagedFieldCount();

	protected transient boolean pcVersionInit;

	static {
		// Static initializers run in textual order, so the arrays and pcInheritedFieldCount are
		// ready before this registration, which also hands OpenJPA a prototype built with the
		// no-argument constructor.
		PCRegistry.register(
				remoteMessageTransferAgentClass != null ? remoteMessageTransferAgentClass
						: (remoteMessageTransferAgentClass = classForName(
								"com.elronor.collaboration.transport.x400.RemoteMessageTransferAgent")),
				pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "RemoteMessageTransferAgent",
				new RemoteMessageTransferAgent());
	}

	/**
	 * @param className fqcn
	 * @return the class
	 */
	static Class classForName(String className) {
		// A missing class becomes NoClassDefFoundError, an Error, so a failure while the static
		// fields are set aborts class initialization instead of leaving a null Class in the
		// arrays.
		try {
			return Class.forName(className);
		}
		catch(ClassNotFoundException cnfe) {
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}

	/**
	 * Resets every own field to its Java default after the parent clears its fields; this also
	 * drops the NetworkAddress created by the field initializer.
	 */
	protected void pcClearFields() {
		super.pcClearFields();
		externalName = null;
		mtaVersion84 = false;
		networkAddress = null;
		ownPassword = null;
		owningX400SubsystemSettings = null;
		partnerPassword = null;
		psap = null;
		rtsX410mode = false;
		ssap = null;
	}

	/**
	 * Creates an instance bound to the given state manager. With clear true its fields are reset
	 * first, and the object id's key fields are then copied in.
	 */
	public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
		RemoteMessageTransferAgent result = new RemoteMessageTransferAgent();
		if (clear) {
			result.pcClearFields();
		}
		result.pcStateManager = sm;
		result.pcCopyKeyFieldsFromObjectId(oid);
		return result;
	}

	public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
		RemoteMessageTransferAgent result = new RemoteMessageTransferAgent();
		if (clear) {
			result.pcClearFields();
		}
		result.pcStateManager = sm;
		return result;
	}

	/**
	 * Total managed fields seen from this class: the nine declared here plus the parent's count,
	 * which a subclass would use as its own offset.
	 */
	protected static int pcGetManagedFieldCount() {
		return 9 + MessageTransferAgent.pcGetManagedFieldCount();
	}

	/**
	 * Turns an absolute index into a local one. For example, with an inherited count of n, index
	 * n+2 becomes case 2 and pulls networkAddress from the state manager, index n-1 goes to the
	 * superclass, and n+9 or higher throws IllegalArgumentException.
	 */
	public void pcReplaceField(int index) {
		int i = index - pcInheritedFieldCount;
		if (i < 0) {
			super.pcReplaceField(index);
			return;
		}
		switch (i) {
			case 0:
				externalName = pcStateManager.replaceStringField(this, index);
				break;
			case 1:
				mtaVersion84 = pcStateManager.replaceBooleanField(this, index);
				break;
			case 2:
				networkAddress = (NetworkAddress) pcStateManager.replaceObjectField(this, index);
				break;
			case 3:
				ownPassword = (UsernamePasswordCredentials) pcStateManager.replaceObjectField(this, index);
				break;
			case 4:
				owningX400SubsystemSettings = (X400SubsystemSettings) pcStateManager.replaceObjectField(this, index);
				break;
			case 5:
				partnerPassword = (UsernamePasswordCredentials) pcStateManager.replaceObjectField(this, index);
				break;
			case 6:
				psap = pcStateManager.replaceStringField(this, index);
				break;
			case 7:
				rtsX410mode = pcStateManager.replaceBooleanField(this, index);
				break;
			case 8:
				ssap = pcStateManager.replaceStringField(this, index);
				break;
			default:
				throw new IllegalArgumentException();
		}
	}

	/**
	 * Applies pcReplaceField to each index in array order; an out-of-range index throws after the
	 * earlier fields have already been replaced.
	 */
	public void pcReplaceFields(int[] indices) {
		for (int i = 0; i < indices.length; i++) {
			pcReplaceField(indices[i]);
		}
	}

	/**
	 * Mirror of pcReplaceField: hands the raw field value to the state manager without going
	 * through the pc getters, so no access is reported.
	 */
	public void pcProvideField(int index) {
		int i = index - pcInheritedFieldCount;
		if (i < 0) {
			super.pcProvideField(index);
			return;
		}
		switch (i) {
			case 0:
				pcStateManager.providedStringField(this, index, externalName);
				break;
			case 1:
				pcStateManager.providedBooleanField(this, index, mtaVersion84);
				break;
			case 2:
				pcStateManager.providedObjectField(this, index, networkAddress);
				break;
			case 3:
				pcStateManager.providedObjectField(this, index, ownPassword);
				break;
			case 4:
				pcStateManager.providedObjectField(this, index, owningX400SubsystemSettings);
				break;
			case 5:
				pcStateManager.providedObjectField(this, index, partnerPassword);
				break;
			case 6:
				pcStateManager.providedStringField(this, index, psap);
				break;
			case 7:
				pcStateManager.providedBooleanField(this, index, rtsX410mode);
				break;
			case 8:
				pcStateManager.providedStringField(this, index, ssap);
				break;
			default:
				throw new IllegalArgumentException();
		}
	}

	public void pcProvideFields(int[] indices) {
		for (int i = 0; i < indices.length; i++) {
			pcProvideField(indices[i]);
		}
	}

	/**
	 * Copies a raw field value from another instance by reference, with the same split between
	 * parent and own indices as pcReplaceField.
	 */
	protected void pcCopyField(RemoteMessageTransferAgent from, int index) {
		int i = index - pcInheritedFieldCount;
		if (i < 0) {
			super.pcCopyField(from, index);
			return;
		}
		switch (i) {
			case 0:
				externalName = from.externalName;
				break;
			case 1:
				mtaVersion84 = from.mtaVersion84;
				break;
			case 2:
				networkAddress = from.networkAddress;
				break;
			case 3:
				ownPassword = from.ownPassword;
				break;
			case 4:
				owningX400SubsystemSettings = from.owningX400SubsystemSettings;
				break;
			case 5:
				partnerPassword = from.partnerPassword;
				break;
			case 6:
				psap = from.psap;
				break;
			case 7:
				rtsX410mode = from.rtsX410mode;
				break;
			case 8:
				ssap = from.ssap;
				break;
			default:
				throw new IllegalArgumentException();
		}
	}

	/**
	 * Both instances must share the same state manager, and it must not be null; when both are
	 * null the first check passes and IllegalStateException is thrown. Despite its name, sm holds
	 * the source entity, not a state manager.
	 */
	public void pcCopyFields(Object fromObject, int[] indices) {
		RemoteMessageTransferAgent sm = (RemoteMessageTransferAgent) fromObject;
		if (sm.pcStateManager != pcStateManager) {
			throw new IllegalArgumentException();
		}
		if (pcStateManager == null) {
			throw new IllegalStateException();
		}
		for (int i = 0; i < indices.length; i++) {
			pcCopyField(sm, indices[i]);
		}
	}

	/**
	 * New or detached instances read the field directly; with a state manager attached,
	 * accessingField lets it load the value first, which is how the lazy relations get fetched.
	 */
	protected static final String pcGetexternalName(RemoteMessageTransferAgent instance) {
		if (instance.pcStateManager == null) {
			return instance.externalName;
		}
		int index = pcInheritedFieldCount + 0;
		instance.pcStateManager.accessingField(index);
		return instance.externalName;
	}

	/**
	 * Without a state manager the field is assigned here; with one, the write is delegated with
	 * the old and new values so the change is tracked, and this method does not assign the field
	 * itself.
	 */
	protected static final void pcSetexternalName(RemoteMessageTransferAgent instance, String val) {
		if (instance.pcStateManager == null) {
			instance.externalName = val;
			return;
		}
		instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 0, instance.externalName, val, 0);
	}

	protected static final boolean pcGetmtaVersion84(RemoteMessageTransferAgent instance) {
		if (instance.pcStateManager == null) {
			return instance.mtaVersion84;
		}
		int index = pcInheritedFieldCount + 1;
		instance.pcStateManager.accessingField(index);
		return instance.mtaVersion84;
	}

	protected static final void pcSetmtaVersion84(RemoteMessageTransferAgent instance, boolean val) {
		if (instance.pcStateManager == null) {
			instance.mtaVersion84 = val;
			return;
		}
		instance.pcStateManager.settingBooleanField(instance, pcInheritedFieldCount + 1, instance.mtaVersion84, val, 0);
	}

	/**
	 * Offset 2 matches the position of networkAddress in pcFieldNames; the constant in each
	 * accessor must agree with that list.
	 */
	protected static final NetworkAddress pcGetnetworkAddress(RemoteMessageTransferAgent instance) {
		if (instance.pcStateManager == null) {
			return instance.networkAddress;
		}
		int index = pcInheritedFieldCount + 2;
		instance.pcStateManager.accessingField(index);
		return instance.networkAddress;
	}

	protected static final void pcSetnetworkAddress(RemoteMessageTransferAgent instance, NetworkAddress val) {
		if (instance.pcStateManager == null) {
			instance.networkAddress = val;
			return;
		}
		instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 2, instance.networkAddress, val, 0);
	}

	protected static final UsernamePasswordCredentials pcGetownPassword(RemoteMessageTransferAgent instance) {
		if (instance.pcStateManager == null) {
			return instance.ownPassword;
		}
		int index = pcInheritedFieldCount + 3;
		instance.pcStateManager.accessingField(index);
		return instance.ownPassword;
	}

	protected static final void pcSetownPassword(RemoteMessageTransferAgent instance, UsernamePasswordCredentials val) {
		if (instance.pcStateManager == null) {
			instance.ownPassword = val;
			return;
		}
		instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 3, instance.ownPassword, val, 0);
	}

	protected static final X400SubsystemSettings pcGetowningX400SubsystemSettings(RemoteMessageTransferAgent instance) {
		if (instance.pcStateManager == null) {
			return instance.owningX400SubsystemSettings;
		}
		int index = pcInheritedFieldCount + 4;
		instance.pcStateManager.accessingField(index);
		return instance.owningX400SubsystemSettings;
	}

	protected static final void pcSetowningX400SubsystemSettings(RemoteMessageTransferAgent instance,
			X400SubsystemSettings val) {
		if (instance.pcStateManager == null) {
			instance.owningX400SubsystemSettings = val;
			return;
		}
		instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 4, instance.owningX400SubsystemSettings, val, 0);
	}

	protected static final UsernamePasswordCredentials pcGetpartnerPassword(RemoteMessageTransferAgent instance) {
		if (instance.pcStateManager == null) {
			return instance.partnerPassword;
		}
		int index = pcInheritedFieldCount + 5;
		instance.pcStateManager.accessingField(index);
		return instance.partnerPassword;
	}

	protected static final void pcSetpartnerPassword(RemoteMessageTransferAgent instance, UsernamePasswordCredentials val) {
		if (instance.pcStateManager == null) {
			instance.partnerPassword = val;
			return;
		}
		instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 5, instance.partnerPassword, val, 0);
	}

	protected static final String pcGetpsap(RemoteMessageTransferAgent instance) {
		if (instance.pcStateManager == null) {
			return instance.psap;
		}
		int index = pcInheritedFieldCount + 6;
		instance.pcStateManager.accessingField(index);
		return instance.psap;
	}

	protected static final void pcSetpsap(RemoteMessageTransferAgent instance, String val) {
		if (instance.pcStateManager == null) {
			instance.psap = val;
			return;
		}
		instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 6, instance.psap, val, 0);
	}

	protected static final boolean pcGetrtsX410mode(RemoteMessageTransferAgent instance) {
		if (instance.pcStateManager == null) {
			return instance.rtsX410mode;
		}
		int index = pcInheritedFieldCount + 7;
		instance.pcStateManager.accessingField(index);
		return instance.rtsX410mode;
	}

	protected static final void pcSetrtsX410mode(RemoteMessageTransferAgent instance, boolean val) {
		if (instance.pcStateManager == null) {
			instance.rtsX410mode = val;
			return;
		}
		instance.pcStateManager.settingBooleanField(instance, pcInheritedFieldCount + 7, instance.rtsX410mode, val, 0);
	}

	protected static final String pcGetssap(RemoteMessageTransferAgent instance) {
		if (instance.pcStateManager == null) {
			return instance.ssap;
		}
		int index = pcInheritedFieldCount + 8;
		instance.pcStateManager.accessingField(index);
		return instance.ssap;
	}

	protected static final void pcSetssap(RemoteMessageTransferAgent instance, String val) {
		if (instance.pcStateManager == null) {
			instance.ssap = val;
			return;
		}
		instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 8, instance.ssap, val, 0);
	}
	//END of enhancer internal data

	//START of enhancer internal data for Externalizable interface
	/**
	 * Implements the Externalizable interface.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Reads in exactly the order writeExternal writes: unmanaged data, detached state, state
		// manager, the inherited fields, then this class's fields in pcFieldNames order.
		// Reordering either side makes values land in the wrong fields or fail their casts.
		pcReadUnmanaged(in);
		pcSetDetachedState(in.readObject());
		pcReplaceStateManager((StateManager) in.readObject());
		// Inherited and own fields are assigned directly, bypassing the pc setters, so nothing is
		// reported as changed while reading.
		admd = (String) in.readObject();
		cn = (String) in.readObject();
		isLocal = in.readBoolean();
		jpaId = in.readLong();
		jpaVersion = in.readInt();
		name = (String) in.readObject();
		organization = (String) in.readObject();
		organizationUnit1 = (String) in.readObject();
		prmd = (String) in.readObject();
		tsap = (String) in.readObject();
		externalName = (String) in.readObject();
		mtaVersion84 = in.readBoolean();
		networkAddress = (NetworkAddress) in.readObject();
		ownPassword = (UsernamePasswordCredentials) in.readObject();
		owningX400SubsystemSettings = (X400SubsystemSettings) in.readObject();
		partnerPassword = (UsernamePasswordCredentials) in.readObject();
		psap = (String) in.readObject();
		rtsX410mode = in.readBoolean();
		ssap = (String) in.readObject();
	}

	/**
	 * Implements an internal method required by the Externalizable interface.
	 */
	protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException {
		super.pcReadUnmanaged(in);
	}

	/**
	 * Implements the Externalizable interface.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		// If an attached state manager writes the object itself and returns true, nothing more is
		// written. Without a state manager, the detached state and a null placeholder for the
		// state manager are written so readExternal finds the two objects it expects.
		pcWriteUnmanaged(out);
		if (pcStateManager != null) {
			if (pcStateManager.writeDetached(out)) {
				return;
			}
		}
		else {
			out.writeObject(pcGetDetachedState());
			out.writeObject(null);
		}
		// Primitive fields use writeBoolean, writeLong and writeInt and must be read back with the
		// matching primitive read methods, as readExternal does.
		out.writeObject(admd);
		out.writeObject(cn);
		out.writeBoolean(isLocal);
		out.writeLong(jpaId);
		out.writeInt(jpaVersion);
		out.writeObject(name);
		out.writeObject(organization);
		out.writeObject(organizationUnit1);
		out.writeObject(prmd);
		out.writeObject(tsap);
		out.writeObject(externalName);
		out.writeBoolean(mtaVersion84);
		out.writeObject(networkAddress);
		out.writeObject(ownPassword);
		out.writeObject(owningX400SubsystemSettings);
		out.writeObject(partnerPassword);
		out.writeObject(psap);
		out.writeBoolean(rtsX410mode);
		out.writeObject(ssap);
	}

	/**
	 * Implements an internal method required by the Externalizable interface.
	 */
	protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
		super.pcWriteUnmanaged(out);
	}

	//END of enhancer internal data for Externalizable interface
}
