/*
 * Holds the security section of a collaboration profile as a persistable entity: a security id, a
 * policy string and a map of trust anchor certificates keyed by cert id. The parsing constructor
 * copies these from a v20b SecurityDetails, resolving each trust anchor reference through a
 * CpaObjectRepository. Every public accessor goes through a static pcGet/pcSet helper. With no
 * StateManager attached, these helpers read or write the field directly. With one attached, they
 * notify it first, so OpenJPA can load lazy data and track changes. The remaining pc methods let
 * the StateManager copy, replace and supply field values by index, and implement Externalizable
 * through a fixed read and write order.
 */
package com.elronor.webservices.collaboration.profiles.cppa;

import com.dalrolia.util.StringUtil;
import com.elronor.persistence.AbstractPersistableObject;

import java.io.Externalizable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.PersistentMap;
import org.apache.openjpa.persistence.jdbc.ContainerTable;
import org.apache.openjpa.persistence.jdbc.ElementJoinColumn;
import org.apache.openjpa.persistence.jdbc.KeyColumn;
import org.apache.openjpa.persistence.jdbc.XJoinColumn;

/**
 * Trust anchors are stored in the SecDetailsTrustAnchors join table, keyed by CertId, with one
 * CertificateOID per row.
 */
@Entity
@Table(name = "SecurityDetails")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL" }, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class SecurityDetails extends AbstractPersistableObject implements PersistenceCapable, Externalizable {
	private static final Logger logger = Logger.getLogger(SecurityDetails.class);

	@Id
	@GeneratedValue
	@Column(name = "OID")
	private long jpaId;

	@Version
	@Column(name = "JdoVersion")
	private int jpaVersion;

	@Column(name = "SecurityId")
	private String securityId;

	// Loaded lazily, so code must read it through pcGettrustAnchors rather than the field, or a
	// managed instance may see unloaded data.
	@PersistentMap(keyType = java.lang.String.class, elementType = Certificate.class, keyCascade = CascadeType.PERSIST, elementCascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
	@ElementJoinColumn(name = "CertificateOID")
	@KeyColumn(name = "CertId")
	@ContainerTable(name = "SecDetailsTrustAnchors", joinColumns = @XJoinColumn(name = "SecurityDetailsOID"))
	private Map /* String, Certificate */ trustAnchors = new HashMap();

	@Column(name = "SecurityPolicy")
	private String securityPolicy;

	public SecurityDetails() {
	}

	// Fills the instance before any StateManager is attached, so the pcSet calls made during
	// parsing assign the fields directly.
	public SecurityDetails(CpaObjectRepository objectRepository, com.elronor.webservices.collaboration.profiles.cppa.v20b.SecurityDetails secDetails) throws CpaException {
		// parse the CPA security details
		parseSecurityDetails(objectRepository, secDetails);
	}

	public long getJpaId() {
		return pcGetjpaId(this);
	}

	public int getJpaVersion() {
		return pcGetjpaVersion(this);
	}

	public String getSecurityId() {
		return pcGetsecurityId(this);
	}

	public void setSecurityId(String securityId) {
		pcSetsecurityId(this, securityId);
	}

	public String getSecurityPolicy() {
		return pcGetsecurityPolicy(this);
	}

	public void setSecurityPolicy(String securityPolicy) {
		pcSetsecurityPolicy(this, securityPolicy);
	}

	// The result is a read-only view of the map's values, so the caller cannot change the anchors
	// through it; any later change to the map shows through the view.
	public Collection /* Certificate */ getTrustAnchors() {
		return Collections.unmodifiableCollection(pcGettrustAnchors(this).values());
	}

	// The key is the certificate's own cert id, so adding a second certificate with the same id
	// replaces the first; null is ignored.
	public void addTrustAnchor(Certificate trustAnchor) {
		if (trustAnchor != null)
			pcGettrustAnchors(this).put(trustAnchor.getCertId(), trustAnchor);
	}

	public Certificate getTrustAnchor(String trustAnchorCertId) {
		return (Certificate) pcGettrustAnchors(this).get(trustAnchorCertId);
	}

	// Returns the removed certificate, or null when the argument is null or no entry has its cert
	// id.
	public Certificate removeTrustAnchor(Certificate trustAnchor) {
		Certificate result = null;
		if (trustAnchor != null)
			result = (Certificate) pcGettrustAnchors(this).remove(trustAnchor.getCertId());
		return result;
	}

	public Certificate removeCertificate(String trustAnchorCertId) {
		Certificate result = null;
		// A null, empty or blank id is treated as "nothing to remove" and returns null without
		// touching the map.
		if (!StringUtil.isNullEmptyOrBlank(trustAnchorCertId))
			result = (Certificate) pcGettrustAnchors(this).remove(trustAnchorCertId);
		return result;
	}

	public void removeCertificates() {
		pcGettrustAnchors(this).clear();
	}

	// Order matters only in that parseTrustAnchors can throw: the security id is already set when
	// that happens, and the policy is not.
	protected void parseSecurityDetails(CpaObjectRepository objectRepository, com.elronor.webservices.collaboration.profiles.cppa.v20b.SecurityDetails secDetails)
			throws CpaException {
		// extract string attributes
		pcSetsecurityId(this, secDetails.getSecurityId());

		// parse trust anchor info, if present
		parseTrustAnchors(objectRepository, secDetails);

		// parse security policy, if present
		parseSecurityPolicies(secDetails);
	}

	private void parseTrustAnchors(CpaObjectRepository objectRepository, com.elronor.webservices.collaboration.profiles.cppa.v20b.SecurityDetails secDetails)
			throws CpaException {
		// Each reference is a cert id string that must already be registered in the repository;
		// the same id becomes the map key.
		Iterator trustAnchorRefs = secDetails.getTrustAnchorCertificateRefs().iterator();
		while (trustAnchorRefs.hasNext()) {
			String certId = (String) trustAnchorRefs.next();
			Certificate certificate = objectRepository.getCertificate(certId);
			if (logger.isDebugEnabled())
				logger.debug("parseSecurityDetails found CertificateId " + (null != certificate ? certificate.getCertificateId() : null) + " for AnchorCertificateRef certId " + certId);

			// Fails on the first unresolved reference. Anchors put in earlier iterations stay in
			// the map, so a failed parse can leave a partly filled instance.
			if (null != certificate)
				pcGettrustAnchors(this).put(certId, certificate);
			else
				throw new CpaException("No Certificate found for TrustAnchor certId: " + certId);
		}
	}

	private void parseSecurityPolicies(com.elronor.webservices.collaboration.profiles.cppa.v20b.SecurityDetails secDetails) {
		String policy = secDetails.getSecurityPolicy();
		setSecurityPolicy(policy);
	}

	public int pcGetEnhancementContractVersion() {
		return 2;
	}

	static Class class$(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	// Resets every managed field to its Java default, including trustAnchors to null rather than
	// an empty map, so a cleared instance must not be used until its fields are filled again.
	protected void pcClearFields() {
		jpaId = 0L;
		jpaVersion = 0;
		securityId = null;
		securityPolicy = null;
		trustAnchors = null;
	}

	// Builds a blank instance bound to sm and copies the id out of oid. oid must be a LongId, or
	// the cast in pcCopyKeyFieldsFromObjectId fails.
	public org.apache.openjpa.enhance.PersistenceCapable pcNewInstance(org.apache.openjpa.enhance.StateManager sm, Object oid, boolean clear) {
		SecurityDetails result = new SecurityDetails();
		if (clear)
			result.pcClearFields();
		result.pcStateManager = sm;
		result.pcCopyKeyFieldsFromObjectId(oid);
		return result;
	}

	public org.apache.openjpa.enhance.PersistenceCapable pcNewInstance(org.apache.openjpa.enhance.StateManager sm, boolean clear) {
		SecurityDetails result = new SecurityDetails();
		if (clear)
			result.pcClearFields();
		result.pcStateManager = sm;
		return result;
	}

	// Must equal the number of entries in pcFieldNames, pcFieldTypes and pcFieldFlags, and the
	// number of cases in the index switches below.
	protected static int pcGetManagedFieldCount() {
		return 5;
	}

	// Indexes are absolute: the local position is index minus pcInheritedFieldCount, in
	// pcFieldNames order. With the count at its default 0, index 3 selects securityPolicy.
	// Negative or out-of-range positions throw IllegalArgumentException.
	public void pcReplaceField(int index) {
		int i = index - pcInheritedFieldCount;
		if (i < 0)
			throw new IllegalArgumentException();
		switch (i) {
		case 0:
			this.jpaId = this.pcStateManager.replaceLongField(this, index);
			break;

		case 1:
			this.jpaVersion = this.pcStateManager.replaceIntField(this, index);
			// Marks the version as known, which pcIsDetached later uses when jpaVersion is still
			// 0.
			this.pcVersionInit = true; // the version field has been loaded
			break;

		case 2:
			this.securityId = this.pcStateManager.replaceStringField(this, index);
			break;

		case 3:
			this.securityPolicy = this.pcStateManager.replaceStringField(this, index);
			break;

		case 4:
			this.trustAnchors = (Map) this.pcStateManager.replaceObjectField(this, index);
			break;

		default:
			throw new IllegalArgumentException();
		}
	}

	public void pcReplaceFields(int[] arr) {
		for (int i = 0; i < arr.length; i++) {
			pcReplaceField(arr[i]);
		}
	}

	// Inverse of pcReplaceField: hands the current value of the indexed field to the StateManager
	// instead of taking one from it.
	public void pcProvideField(int index) {
		int i = index - pcInheritedFieldCount;
		if (i < 0)
			throw new IllegalArgumentException();
		switch (i) {
		case 0:
			this.pcStateManager.providedLongField(this, index, this.jpaId);
			break;

		case 1:
			this.pcStateManager.providedIntField(this, index, this.jpaVersion);
			break;

		case 2:
			this.pcStateManager.providedStringField(this, index, this.securityId);
			break;

		case 3:
			this.pcStateManager.providedStringField(this, index, this.securityPolicy);
			break;

		case 4:
			this.pcStateManager.providedObjectField(this, index, this.trustAnchors);
			break;

		default:
			throw new IllegalArgumentException();
		}
	}

	public void pcProvideFields(int[] arr) {
		for (int i = 0; i < arr.length; i++) {
			pcProvideField(arr[i]);
		}
	}

	// Copies the reference only, so after copying index 4 both instances share the same
	// trustAnchors map.
	protected void pcCopyField(SecurityDetails fromObject, int index) {
		int i = index - pcInheritedFieldCount;
		if (i < 0)
			throw new IllegalArgumentException();
		switch (i) {
		case 0:
			this.jpaId = fromObject.jpaId;
			break;

		case 1:
			this.jpaVersion = fromObject.jpaVersion;
			break;

		case 2:
			this.securityId = fromObject.securityId;
			break;

		case 3:
			this.securityPolicy = fromObject.securityPolicy;
			break;

		case 4:
			this.trustAnchors = fromObject.trustAnchors;
			break;

		default:
			throw new IllegalArgumentException();
		}
	}

	// Copying is allowed only between instances managed by the same non-null StateManager; a
	// different manager gives IllegalArgumentException, and no manager gives
	// IllegalStateException.
	public void pcCopyFields(Object fromObject, int[] arr) {
		SecurityDetails other = (SecurityDetails) fromObject;
		if (other.pcStateManager != this.pcStateManager)
			throw new IllegalArgumentException();
		if (this.pcStateManager == null)
			throw new IllegalStateException();
		for (int i = 0; i < arr.length; i++) {
			pcCopyField(other, arr[i]);
		}
	}

	private static int pcInheritedFieldCount;

	public Object pcGetGenericContext() {
		if (this.pcStateManager == null)
			return null;
		return this.pcStateManager.getGenericContext();
	}

	public Object pcFetchObjectId() {
		if (this.pcStateManager == null)
			return null;
		return this.pcStateManager.fetchObjectId();
	}

	public boolean pcIsDeleted() {
		if (this.pcStateManager == null)
			return false;
		return this.pcStateManager.isDeleted();
	}

	// Runs the RedefinitionHelper dirty check before asking the StateManager, so its isDirty
	// answer reflects that check.
	public boolean pcIsDirty() {
		if (this.pcStateManager == null)
			return false;
		StateManager sm = this.pcStateManager;
		org.apache.openjpa.enhance.RedefinitionHelper.dirtyCheck(sm);
		return sm.isDirty();
	}

	public boolean pcIsNew() {
		if (this.pcStateManager == null)
			return false;
		return this.pcStateManager.isNew();
	}

	public boolean pcIsPersistent() {
		if (this.pcStateManager == null)
			return false;
		return this.pcStateManager.isPersistent();
	}

	public boolean pcIsTransactional() {
		if (this.pcStateManager == null)
			return false;
		return this.pcStateManager.isTransactional();
	}

	public boolean pcSerializing() {
		if (this.pcStateManager == null)
			return false;
		return this.pcStateManager.serializing();
	}

	public void pcDirty(String fieldName) {
		if (this.pcStateManager == null)
			return;
		this.pcStateManager.dirty(fieldName);
	}

	// These arrays are parallel and index-aligned with the switch cases. They must be declared
	// before the static block, which reads them when the class initialises.
	private static String[] pcFieldNames = new String[] { "jpaId", "jpaVersion", "securityId", "securityPolicy", "trustAnchors" };

	private static Class[] pcFieldTypes = new Class[] { Long.TYPE, Integer.TYPE, class$("java.lang.String"), class$("java.lang.String"), class$("java.util.Map"), };

	private static byte[] pcFieldFlags = new byte[] { 26, 21, 26, 26, 5, };

	private static Class pcPCSuperclass;

	protected transient StateManager pcStateManager;

	protected transient boolean pcVersionInit;

	// Without a StateManager, the raw field is boxed. Otherwise the manager's version object is
	// returned, which may differ from the field.
	public Object pcGetVersion() {
		if (this.pcStateManager == null)
			return new Integer(jpaVersion);
		else
			return this.pcStateManager.getVersion();
	}

	public StateManager pcGetStateManager() {
		return this.pcStateManager;
	}

	static {
		// Registers the class's field metadata with OpenJPA's PCRegistry, together with a template
		// instance built by the no-argument constructor.
		PCRegistry.register(class$("com.elronor.webservices.collaboration.profiles.cppa.SecurityDetails"), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "SecurityDetails", new SecurityDetails());
	}

	// If a manager is already present, it decides what the replacement is; otherwise sm is
	// installed directly. Synchronized so two threads cannot swap managers at the same time.
	public synchronized void pcReplaceStateManager(StateManager sm) throws SecurityException {
		if (this.pcStateManager != null) {
			this.pcStateManager = this.pcStateManager.replaceStateManager(sm);
		} else {
			this.pcStateManager = sm;
		}
	}

	// Both ToObjectId variants throw InternalException unconditionally; ids reach this class only
	// through the FromObjectId methods.
	public void pcCopyKeyFieldsToObjectId(org.apache.openjpa.enhance.FieldSupplier supplier, Object oid) {
		throw new org.apache.openjpa.util.InternalException();
	}

	public void pcCopyKeyFieldsToObjectId(Object oid) {
		throw new org.apache.openjpa.util.InternalException();
	}

	// Passes the id value to the consumer at absolute index 0 + pcInheritedFieldCount, which is
	// jpaId.
	public void pcCopyKeyFieldsFromObjectId(org.apache.openjpa.enhance.FieldConsumer consumer, Object oid) {
		org.apache.openjpa.util.LongId id = (org.apache.openjpa.util.LongId) oid;
		consumer.storeLongField(0 + pcInheritedFieldCount, id.getId());
	}

	public void pcCopyKeyFieldsFromObjectId(Object oid) {
		org.apache.openjpa.util.LongId id = (org.apache.openjpa.util.LongId) oid;
		this.jpaId = id.getId();
	}

	// Casts oid to String for the LongId constructor, so a caller must pass the id in string form.
	public Object pcNewObjectIdInstance(Object oid) {
		return new org.apache.openjpa.util.LongId(class$("com.elronor.webservices.collaboration.profiles.cppa.SecurityDetails"), (String) oid);
	}

	public Object pcNewObjectIdInstance() {
		return new org.apache.openjpa.util.LongId(class$("com.elronor.webservices.collaboration.profiles.cppa.SecurityDetails"), this.jpaId);
	}

	// Calling accessingField before reading lets an attached manager load the field first. This
	// matters most for the lazy trustAnchors map.
	private final static long pcGetjpaId(SecurityDetails inst) {
		if (inst.pcStateManager == null)
			return inst.jpaId;
		inst.pcStateManager.accessingField(pcInheritedFieldCount + 0);
		return inst.jpaId;
	}

	private final static void pcSetjpaId(SecurityDetails inst, long val) {
		if (inst.pcStateManager == null) {
			inst.jpaId = val;
			return;
		}
		// When managed, the field is not assigned here. The manager receives the old and new
		// values and applies the change itself.
		inst.pcStateManager.settingLongField(inst, pcInheritedFieldCount + 0, inst.jpaId, val, 0);
	}

	private final static int pcGetjpaVersion(SecurityDetails inst) {
		if (inst.pcStateManager == null)
			return inst.jpaVersion;
		inst.pcStateManager.accessingField(pcInheritedFieldCount + 1);
		return inst.jpaVersion;
	}

	private final static void pcSetjpaVersion(SecurityDetails inst, int val) {
		if (inst.pcStateManager == null) {
			inst.jpaVersion = val;
			// The unmanaged path also records that the version is initialised, matching what
			// pcReplaceField does for index 1.
			inst.pcVersionInit = true;
			return;
		}
		inst.pcStateManager.settingIntField(inst, pcInheritedFieldCount + 1, inst.jpaVersion, val, 0);
	}

	private final static String pcGetsecurityId(SecurityDetails inst) {
		if (inst.pcStateManager == null)
			return inst.securityId;
		inst.pcStateManager.accessingField(pcInheritedFieldCount + 2);
		return inst.securityId;
	}

	private final static void pcSetsecurityId(SecurityDetails inst, String val) {
		if (inst.pcStateManager == null) {
			inst.securityId = val;
			return;
		}
		inst.pcStateManager.settingStringField(inst, pcInheritedFieldCount + 2, inst.securityId, val, 0);
	}

	private final static String pcGetsecurityPolicy(SecurityDetails inst) {
		if (inst.pcStateManager == null)
			return inst.securityPolicy;
		inst.pcStateManager.accessingField(pcInheritedFieldCount + 3);
		return inst.securityPolicy;
	}

	private final static void pcSetsecurityPolicy(SecurityDetails inst, String val) {
		if (inst.pcStateManager == null) {
			inst.securityPolicy = val;
			return;
		}
		inst.pcStateManager.settingStringField(inst, pcInheritedFieldCount + 3, inst.securityPolicy, val, 0);
	}

	private final static Map pcGettrustAnchors(SecurityDetails inst) {
		if (inst.pcStateManager == null)
			return inst.trustAnchors;
		inst.pcStateManager.accessingField(pcInheritedFieldCount + 4);
		return inst.trustAnchors;
	}

	private final static void pcSettrustAnchors(SecurityDetails inst, Map val) {
		if (inst.pcStateManager == null) {
			inst.trustAnchors = val;
			return;
		}
		inst.pcStateManager.settingObjectField(inst, pcInheritedFieldCount + 4, inst.trustAnchors, val, 0);
	}

	// Three-valued result. A manager's answer wins. Otherwise, a detached state other than
	// DESERIALIZED, a nonzero version or pcVersionInit means detached. If none of these apply,
	// null reports that the state cannot be told.
	public Boolean pcIsDetached() {
		if (pcStateManager != null) {
			if (pcStateManager.isDetached())
				return Boolean.TRUE;
			else
				return Boolean.FALSE;
		}
		if (pcGetDetachedState() != null && pcGetDetachedState() != DESERIALIZED)
			return Boolean.TRUE;
		if (this.jpaVersion != 0)
			return Boolean.TRUE;
		else if (this.pcVersionInit)
			return Boolean.TRUE;
		return null;
	}

	private transient Object pcDetachedState;

	public Object pcGetDetachedState() {
		return pcDetachedState;
	}

	public void pcSetDetachedState(Object obj) {
		pcDetachedState = obj;
	}

	// Reads in exactly the order writeExternal writes: unmanaged data, detached state, manager,
	// then jpaId, jpaVersion, securityId, securityPolicy, trustAnchors. Reordering either method
	// breaks compatibility with existing streams.
	public void readExternal(java.io.ObjectInput in) throws java.io.IOException, ClassNotFoundException {
		pcReadUnmanaged(in);
		this.pcSetDetachedState(in.readObject());
		this.pcReplaceStateManager((org.apache.openjpa.enhance.StateManager) in.readObject());
		this.jpaId = in.readLong();
		this.jpaVersion = in.readInt();
		this.securityId = (String) in.readObject();
		this.securityPolicy = (String) in.readObject();
		this.trustAnchors = (java.util.Map) in.readObject();
		// Lets a deserialized manager wrap the restored trustAnchors map, at absolute index 4,
		// again.
		if (this.pcStateManager != null)
			this.pcStateManager.proxyDetachedDeserialized(pcInheritedFieldCount + 4);
	}

	protected void pcReadUnmanaged(java.io.ObjectInput in) throws java.io.IOException, ClassNotFoundException {
	}

	public void writeExternal(java.io.ObjectOutput out) throws java.io.IOException {
		pcWriteUnmanaged(out);
		// If an attached manager's writeDetached returns true, it has written the object itself
		// and the field writes below are skipped.
		if (this.pcStateManager != null) {
			if (this.pcStateManager.writeDetached(out))
				return;
		} else {
			// With no manager, a null is written in the manager's slot, so readExternal restores a
			// null StateManager.
			out.writeObject(pcGetDetachedState());
			out.writeObject(null);
		}
		out.writeLong(this.jpaId);
		out.writeInt(this.jpaVersion);
		out.writeObject(this.securityId);
		out.writeObject(this.securityPolicy);
		out.writeObject(this.trustAnchors);
	}

	protected void pcWriteUnmanaged(java.io.ObjectOutput out) throws java.io.IOException {
	}

}
