/*
 * Abstract JPA entity base for a partner's answer to an offered certificate. Subclasses supply the
 * status, rejection reason, issuer and serial number, while this class holds only the generated id
 * and the optimistic-lock version. It implements OpenJPA's PersistenceCapable contract by hand:
 * the static block registers field metadata with PCRegistry, and every field read, write, replace
 * or copy goes through the attached StateManager when there is one and falls back to the plain
 * fields when it is null. Externalizable writes detached state, a state-manager slot, then id and
 * version, and readExternal reads them back in that same order.
 */
package com.dalrolia.collaboration.certexchange;

import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.persistence.AbstractPersistableObject;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.math.BigInteger;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.jdbc.DiscriminatorStrategy;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;
import org.apache.openjpa.util.UserException;

/**
 * CertExchangeTrustResponse objects are sent by a partner to either accept or reject a certificate. The
 * CertExchangeTrustResponse contains the certificate status chosen by the partner. If the partner
 * rejects the certificate, the CertExchangeTrustResponse also contains a reason for the rejection.
 *
 */
@Entity
@Table(name = "certexchTrustResponses")
@DiscriminatorColumn(name = "Class")
@DiscriminatorStrategy("class-name")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(
        value = { "UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL" },
        justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public abstract class CertExchangeTrustResponse extends AbstractPersistableObject implements PersistenceCapable,
		Externalizable {

	// Primary key in column OID, assigned by JPA on persist; read it through getJpaId so a managed
	// instance reports the access.
	@Id
	@GeneratedValue
	@Column(name = "OID")
	public long jpaId;

	/**
	 * Used to check for concurrent updates.
	 * (OpenJPA initializes version to zero)
	 */
	@Version
	@Column(name="JdoVersion")
	public int jpaVersion;

	// Offset of this class's fields in the absolute index space. Nothing here assigns it, so it
	// stays zero and absolute indexes equal relative ones: jpaId is 0 and jpaVersion is 1.
	private static int pcInheritedFieldCount;
	// Parallel arrays: position i of names, types and flags describes relative field i, and that
	// order must match the switch cases in pcReplaceField, pcProvideField and pcCopyField.
	private static String[] pcFieldNames = {"jpaId", "jpaVersion"};
	private static Class[] pcFieldTypes = {long.class, int.class};
	private static byte[] pcFieldFlags = {26, 21};
	// Left null and passed to PCRegistry, so no persistence-capable superclass is recorded for
	// this class.
	private static Class pcPCSuperclass;
	// Set whenever the version is assigned by pcReplaceField or the unmanaged setter, so
	// pcIsDetached can tell an assigned version of 0 from one never set.
	protected transient boolean pcVersionInit;
	// Null while the instance is unmanaged; every pc* accessor checks it before delegating.
	protected transient StateManager pcStateManager;
	// Class reference filled lazily through class$ the first time it is needed and reused
	// afterwards.
	static Class class$Lcom$dalrolia$collaboration$certexchange$CertExchangeTrustResponse;
	private transient Object pcDetachedState;

	static {
		// Runs once at class load so the metadata is known before any instance exists; no
		// prototype instance is passed because the class is abstract.
		PCRegistry.register(class$Lcom$dalrolia$collaboration$certexchange$CertExchangeTrustResponse != null
				? class$Lcom$dalrolia$collaboration$certexchange$CertExchangeTrustResponse
				: (class$Lcom$dalrolia$collaboration$certexchange$CertExchangeTrustResponse = class$("com.dalrolia.collaboration.certexchange.CertExchangeTrustResponse")),
				pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "CertExchangeTrustResponse", null);
	}

	// Goes through pcGetjpaId rather than reading the field, so the state manager sees the access.
	public long getJpaId() {
		return pcGetjpaId(this);
	}

	public int getJpaVersion() {
		return pcGetjpaVersion(this);
	}

	public abstract ExtendedEventContent getExtendedEventContent();

	/**
	 * Certificate status chosen by the partner
	 * @return certificate status
	 */
	public abstract CertExchangeCertificateStatus getCertificateStatus();

	/**
	 * Reason for rejection
	 * @return string containing the reason for rejection
	 */
	public abstract String getReasonForRejection();

	/**
	 * Issuer name of the new certificate
	 * @return certificate issuer name
	 */
	public abstract String getCertificateIssuerName();

	/**
	 * Serial number of the new certificate
	 * @return certificate serial number
	 */
	public abstract BigInteger getCertificateSerialNumber();

	public int pcGetEnhancementContractVersion() {
		return 2;
	}

	// Turns the checked ClassNotFoundException into NoClassDefFoundError so the lookup can be used
	// inside static initializers and field expressions.
	static Class class$(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	// Resets only the two managed fields; pcVersionInit and the detached state keep their values.
	protected void pcClearFields() {
		jpaId = 0L;
		jpaVersion = 0;
	}

	// Both factory overloads throw because an abstract class cannot be instantiated; concrete
	// subclasses must override them.
	public PersistenceCapable pcNewInstance(StateManager stateManager, Object oid, boolean clearFields) {
		throw new UserException();
	}

	public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clearFields) {
		throw new UserException();
	}

	protected static int pcGetManagedFieldCount() {
		return 2;
	}

	// Pulls a new value from the state manager into the field. With a zero offset, index 1 stores
	// the version and sets pcVersionInit; a negative index or one above 1 throws
	// IllegalArgumentException.
	public void pcReplaceField(int fieldIndex) {
		// field indexes are absolute; subtract the fields managed by superclasses
		int relativeIndex = fieldIndex - pcInheritedFieldCount;
		if (relativeIndex < 0) {
			throw new IllegalArgumentException();
		}
		switch (relativeIndex) {
			case 0:
				jpaId = pcStateManager.replaceLongField(this, fieldIndex);
				return;
			case 1:
				jpaVersion = pcStateManager.replaceIntField(this, fieldIndex);
				pcVersionInit = true;
				return;
			default:
				throw new IllegalArgumentException();
		}
	}

	// Applies indexes in array order; an empty array does nothing, and a bad index throws after
	// the earlier fields were already replaced.
	public void pcReplaceFields(int[] fieldIndexes) {
		for (int i = 0; i < fieldIndexes.length; i++) {
			pcReplaceField(fieldIndexes[i]);
		}
	}

	// Opposite direction to pcReplaceField: hands the current field value to the state manager.
	public void pcProvideField(int fieldIndex) {
		int relativeIndex = fieldIndex - pcInheritedFieldCount;
		if (relativeIndex < 0) {
			throw new IllegalArgumentException();
		}
		switch (relativeIndex) {
			case 0:
				pcStateManager.providedLongField(this, fieldIndex, jpaId);
				return;
			case 1:
				pcStateManager.providedIntField(this, fieldIndex, jpaVersion);
				return;
			default:
				throw new IllegalArgumentException();
		}
	}

	public void pcProvideFields(int[] fieldIndexes) {
		for (int i = 0; i < fieldIndexes.length; i++) {
			pcProvideField(fieldIndexes[i]);
		}
	}

	// Copies straight from the other instance's field without involving the state manager.
	protected void pcCopyField(CertExchangeTrustResponse other, int fieldIndex) {
		int relativeIndex = fieldIndex - pcInheritedFieldCount;
		if (relativeIndex < 0) {
			throw new IllegalArgumentException();
		}
		switch (relativeIndex) {
			case 0:
				jpaId = other.jpaId;
				return;
			case 1:
				jpaVersion = other.jpaVersion;
				return;
			default:
				throw new IllegalArgumentException();
		}
	}

	// Both instances must share the same non-null state manager. Different managers give
	// IllegalArgumentException; both null passes the first check and then gives
	// IllegalStateException.
	public void pcCopyFields(Object source, int[] fieldIndexes) {
		CertExchangeTrustResponse other = (CertExchangeTrustResponse) source;
		if (other.pcStateManager != pcStateManager) {
			throw new IllegalArgumentException();
		}
		if (pcStateManager == null) {
			throw new IllegalStateException();
		}
		for (int i = 0; i < fieldIndexes.length; i++) {
			pcCopyField(other, fieldIndexes[i]);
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

	// Runs RedefinitionHelper's dirty check on the state manager before asking whether it is
	// dirty.
	public boolean pcIsDirty() {
		if (this.pcStateManager == null) {
			return false;
		}
		StateManager stateManager = this.pcStateManager;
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

	// An unmanaged instance reports its own jpaVersion boxed; a managed one returns whatever its
	// state manager holds.
	public Object pcGetVersion() {
		if (pcStateManager == null) {
			return new Integer(jpaVersion);
		}
		return pcStateManager.getVersion();
	}

	// When a manager is already attached, it decides the replacement and its return value is kept;
	// only an unmanaged instance takes the argument directly.
	public synchronized void pcReplaceStateManager(StateManager stateManager) throws SecurityException {
		if (this.pcStateManager != null) {
			this.pcStateManager = this.pcStateManager.replaceStateManager(stateManager);
			return;
		}
		this.pcStateManager = stateManager;
	}

	// Copying key fields into an object id is not supported here; both overloads throw
	// InternalException.
	public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object oid) {
		throw new InternalException();
	}

	public void pcCopyKeyFieldsToObjectId(Object oid) {
		throw new InternalException();
	}

	// The oid must be a LongId, otherwise the cast throws ClassCastException; its id is handed to
	// the consumer at jpaId's absolute index.
	public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer, Object oid) {
		LongId id = (LongId) oid;
		consumer.storeLongField(0 + pcInheritedFieldCount, id.getId());
	}

	public void pcCopyKeyFieldsFromObjectId(Object oid) {
		jpaId = ((LongId) oid).getId();
	}

	// The key must be a String, otherwise the cast throws; the id class is resolved lazily as in
	// the static block.
	public Object pcNewObjectIdInstance(Object key) {
		return new LongId(class$Lcom$dalrolia$collaboration$certexchange$CertExchangeTrustResponse != null
				? class$Lcom$dalrolia$collaboration$certexchange$CertExchangeTrustResponse
				: (class$Lcom$dalrolia$collaboration$certexchange$CertExchangeTrustResponse = class$("com.dalrolia.collaboration.certexchange.CertExchangeTrustResponse")),
				(String) key);
	}

	// Builds the id from the current jpaId without notifying the state manager.
	public Object pcNewObjectIdInstance() {
		return new LongId(class$Lcom$dalrolia$collaboration$certexchange$CertExchangeTrustResponse != null
				? class$Lcom$dalrolia$collaboration$certexchange$CertExchangeTrustResponse
				: (class$Lcom$dalrolia$collaboration$certexchange$CertExchangeTrustResponse = class$("com.dalrolia.collaboration.certexchange.CertExchangeTrustResponse")),
				jpaId);
	}

	// Unmanaged reads return the field directly; managed reads first call accessingField with the
	// absolute index so the state manager can load the value.
	private static final long pcGetjpaId(CertExchangeTrustResponse response) {
		if (response.pcStateManager == null) {
			return response.jpaId;
		}
		int fieldIndex = pcInheritedFieldCount + 0;
		response.pcStateManager.accessingField(fieldIndex);
		return response.jpaId;
	}

	// On a managed instance the field is not written here; the old and new values go to
	// settingLongField, and the state manager handles the assignment.
	private static final void pcSetjpaId(CertExchangeTrustResponse response, long jpaId) {
		if (response.pcStateManager == null) {
			response.jpaId = jpaId;
			return;
		}
		response.pcStateManager.settingLongField(response, pcInheritedFieldCount + 0, response.jpaId, jpaId, 0);
	}

	private static final int pcGetjpaVersion(CertExchangeTrustResponse response) {
		if (response.pcStateManager == null) {
			return response.jpaVersion;
		}
		int fieldIndex = pcInheritedFieldCount + 1;
		response.pcStateManager.accessingField(fieldIndex);
		return response.jpaVersion;
	}

	// The unmanaged path also sets pcVersionInit, matching pcReplaceField.
	private static final void pcSetjpaVersion(CertExchangeTrustResponse response, int jpaVersion) {
		if (response.pcStateManager == null) {
			response.jpaVersion = jpaVersion;
			response.pcVersionInit = true;
			return;
		}
		response.pcStateManager.settingIntField(response, pcInheritedFieldCount + 1, response.jpaVersion, jpaVersion, 0);
	}

	// Checks in order: the state manager's answer if managed, then a detached state other than the
	// DESERIALIZED marker, then a non-zero version, then pcVersionInit. For example, an unmanaged
	// instance with no detached state, version 0 and pcVersionInit false returns null, meaning
	// unknown.
	public Boolean pcIsDetached() {
		if (pcStateManager != null) {
			if (pcStateManager.isDetached()) {
				return Boolean.TRUE;
			}
			return Boolean.FALSE;
		}
		if (pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED) {
			return Boolean.TRUE;
		}
		if (jpaVersion != 0) {
			return Boolean.TRUE;
		}
		if (pcVersionInit) {
			return Boolean.TRUE;
		}
		// detachment state cannot be determined
		return null;
	}

	public Object pcGetDetachedState() {
		return pcDetachedState;
	}

	public void pcSetDetachedState(Object pcDetachedState) {
		this.pcDetachedState = pcDetachedState;
	}

	// Reads must follow the exact order writeExternal uses: unmanaged hook, detached state, state
	// manager, id, version.
	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		pcReadUnmanaged(input);
		pcSetDetachedState(input.readObject());
		pcReplaceStateManager((StateManager) input.readObject());
		jpaId = input.readLong();
		jpaVersion = input.readInt();
	}

	// Empty hook for subclasses to read extra non-managed data before the managed fields.
	protected void pcReadUnmanaged(ObjectInput input) throws IOException, ClassNotFoundException {}

	// If a managed instance's writeDetached returns true, the fields are not written here. An
	// unmanaged instance writes its detached state and a null for the state-manager slot that
	// readExternal expects.
	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		pcWriteUnmanaged(output);
		if (pcStateManager != null) {
			if (pcStateManager.writeDetached(output)) {
				return;
			}
		} else {
			output.writeObject(pcGetDetachedState());
			output.writeObject(null);
		}
		output.writeLong(jpaId);
		output.writeInt(jpaVersion);
	}

	protected void pcWriteUnmanaged(ObjectOutput output) throws IOException {}

}
