package com.elronor.collaboration;

import com.elronor.collaboration.transport.email.EmailUser;
import com.elronor.crossworks.AlgorithmIdentifier;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collections;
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
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * <p>
 * A group of message security settings used when the EDIINT protocol is the wire-level transport technology.
 * </p>
 * <p/>
 * <p>
 * An object of this class contains all settings specific to the EDIINT transport technology, as well as all settings found in its superclass,
 * {@link MessageSecurity}.
 * </p>
 * <p/>
 * <p>
 * The additional properties govern message status reports (MDNs): whether a generated MDN is to be signed, and what digest algorithm should be
 * used to sign it. If no MDN digest algorithm is set, the digest algorithm of the superclass is used. The object also holds the list of
 * {@link EmailUser}s associated with these settings.
 * </p>
 *
 * @see MessageSecurity
 */
@Entity
@Table(name = "EdiintMessageSecurity")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class EdiintMessageSecurity extends MessageSecurity implements PersistenceCapable, Externalizable {
	/**
	 * Whether the content of a MDN should be signed.
	 */
	@Column(name = "MdnSigned")
	private boolean mdnSigned;

	/**
	 * The digest algorithm used to sign the body portion of a MDN.
	 */
	@Column(name = "MdnDigestAlgorithm")
	private String mdnDigestAlgorithm;

	/**
	 * The list of email user associated with this EdiintMessageSecurity.
	 */
	@JoinTable(name = "EdiintMSEmailUsers", joinColumns = @JoinColumn(name = "EdiintMessageSecurityOID"), inverseJoinColumns = @JoinColumn(name = "EmailUserOID"))
	@OneToMany(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
	private List<EmailUser> emailUsers = new ArrayList<EmailUser>(0);

	/**
	 * @return The list of {@link com.elronor.collaboration.transport.email.EmailUser}s associated with this {@code MessageSecurity} object.
	 */
	public List<EmailUser> getEmailUsers() {
		// Callers cannot change the list through this view and must use addEmailUser() or
		// removeEmailUser(). The view is backed by the stored list, so later changes show through
		// it.
		return Collections.unmodifiableList(pcGetemailUsers(this));
	}

	/**
	 * @param emailUsers The list of {@link com.elronor.collaboration.transport.email.EmailUser}s associated with this {@code MessageSecurity}
	 *                   object.
	 */
	public void setEmailUsers(List<EmailUser> emailUsers) {
		// Without a state manager the given list itself is kept, not a copy, so later changes the
		// caller makes to it affect this object.
		pcSetemailUsers(this, emailUsers);
	}

	/**
	 * Adds the specified EmailUser to the list of email users
	 *
	 * @param emailUser The EmailUser to be added
	 */
	public void addEmailUser(EmailUser emailUser) {
		// Null users are never added. Duplicates are not checked, so the same user can be added
		// twice.
		if (emailUser == null) {
			return;
		}
		pcGetemailUsers(this).add(emailUser);
	}

	/**
	 * Removes the specified EmailUser from the list of email users
	 *
	 * @param emailUser The EmailUser to be removed
	 *
	 * @return {@code true} if the EmailUser was previously associated with this object.
	 */
	public boolean removeEmailUser(EmailUser emailUser) {
		if (emailUser == null) {
			return false;
		}
		// Only the first matching entry is removed; matching uses equals().
		return pcGetemailUsers(this).remove(emailUser);
	}

	/* (non-Javadoc)
	 * @see com.elronor.collaboration.MessageSecurity#copy()
	 */
	@Override
	public Object copy() {
		Object theCopy = new EdiintMessageSecurity();
		copyInto(theCopy);
		return theCopy;
	}

	@Override
	public void copyInto(Object destination) {
		// A null destination is silently ignored.
		if (destination == null) {
			return;
		}
		super.copyInto(destination);
		// A destination of another type fails here, after the superclass fields have already been
		// written into it.
		EdiintMessageSecurity theCopy = (EdiintMessageSecurity) destination;
		pcSetmdnSigned(theCopy, pcGetmdnSigned(this));
		pcSetmdnDigestAlgorithm(theCopy, pcGetmdnDigestAlgorithm(this));
		// The copy gets its own list, so adding or removing users on one object leaves the other
		// unchanged. The EmailUser elements themselves are shared.
		pcSetemailUsers(theCopy, new ArrayList<EmailUser>(pcGetemailUsers(this)));
	}

	/**
	 * @return Whether the content of a MDN should be signed.
	 */
	public boolean isMdnSigned() {
		return pcGetmdnSigned(this);
	}

	/**
	 * @param mdnSigned Whether the content of a MDN should be signed.
	 */
	public void setMdnSigned(boolean mdnSigned) {
		pcSetmdnSigned(this, mdnSigned);
	}

	/**
	 * Retrieves the {@link AlgorithmIdentifier} of the digest algorithm used during MDN body signing if {@link #isMdnSigned()} returns
	 * {@code true} .
	 *
	 * @return The {@link AlgorithmIdentifier} of the digest used in MDN signing, or the digest algorithm of the superclass if the MDN digest
	 *         algorithm is unspecified.
	 */
	public AlgorithmIdentifier getMdnDigestAlgorithm() {
		// The algorithm is stored as a name and rebuilt on every call. When the name is null, the
		// superclass digest algorithm is returned instead.
		return pcGetmdnDigestAlgorithm(this) != null ? AlgorithmIdentifier.getInstance(pcGetmdnDigestAlgorithm(this)) : getDigestAlgorithm();
	}

	/**
	 * Sets the {@link AlgorithmIdentifier} of the digest algorithm used during MDN body signing.
	 * If {@code mdnDigestAlgorithm} is {@code null}, the message digest algorithm set for the superclass will be used.
	 *
	 * @param mdnDigestAlgorithm The {@link AlgorithmIdentifier} of the digest used in MDN signing, if one is to be used.
	 */
	public void setMdnDigestAlgorithm(AlgorithmIdentifier mdnDigestAlgorithm) {
		// Only the name from getAlgorithm() is kept. Null clears it, which switches the getter to
		// the superclass fallback.
		pcSetmdnDigestAlgorithm(this, (mdnDigestAlgorithm != null) ? mdnDigestAlgorithm.getAlgorithm().getName() : null);
	}

	/**
	 * As {@link MessageSecurity#isComplete()}, but with additional checks for {@link EdiintMessageSecurity#mdnDigestAlgorithm} fields.
	 */
	@Override
	public boolean isComplete() {
		// Alg must be set if signing is requested.
		if (pcGetmdnSigned(this) && pcGetmdnDigestAlgorithm(this) == null) {
			// The stored field is tested, not getMdnDigestAlgorithm(), so the fallback to the
			// superclass digest does not count here: a signed MDN needs its own algorithm set
			// before the settings are complete.
			return false;
		}
		return super.isComplete();
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder(super.toString());
		sb.append(", mdnSigned=").append(pcGetmdnSigned(this));
		if (pcGetmdnDigestAlgorithm(this) != null) {
			// An unset MDN algorithm is left out rather than shown as null. Email users are never
			// listed.
			sb.append(", mdnDigestAlgorithm=").append(pcGetmdnDigestAlgorithm(this));
		}
		return sb.toString();
	}

	@Override
	public boolean equals(Object obj) {
		// Equality is decided by the superclass alone. mdnSigned, the MDN algorithm and the email
		// users take no part in it.
		return super.equals(obj);
	}

	// The methods below have been inserted by the PCEnhancer, and are used to
	// provide the persistence management capabilities of the class.

	/* (non-Javadoc)
	 * @see org.apache.openjpa.enhance.PersistenceCapable#pcGetEnhancementContractVersion()
	 */
	@Override
	public int pcGetEnhancementContractVersion() {
		return 2;
	}

	/**
	 * Resolves a class by name, used to fill the cached class references of this class.
	 *
	 * @param className The name of the {@code Class} to resolve.
	 *
	 * @return The associated {@code Class} object.
	 *
	 * @throws NoClassDefFoundError If the class cannot be found.
	 */
	static Class classForName(final String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// The checked exception is turned into an error so this method can be used in static
			// field initializers.
			throw new java.lang.NoClassDefFoundError(e.getMessage());
		}
	}

	// Cached class references, resolved on first use.
	static Class messageSecurityClass;

	static Class listClass;

	static Class stringClass;

	static Class ediintMessageSecurityClass;

	// Fields for JPA 2 transparent persistence.
	/**
	 * An <b>array</b> of the persistent field names defined in this class.
	 */
	private static String[] pcFieldNames;

	/**
	 * An <b>array</b> of JPA2 field types, corresponding with {@link #pcFieldNames} by index position, defined in this class.
	 */
	private static Class[] pcFieldTypes;

	/**
	 * An array of JPA2 byte codes, with one particular byte code associated with each field name in {@link #pcFieldNames}.
	 */
	private static byte[] pcFieldFlags;

	/**
	 * The persistent superclass of this class.
	 */
	private static Class pcPCSuperclass = EdiintMessageSecurity.messageSecurityClass != null ? EdiintMessageSecurity.messageSecurityClass
			: (EdiintMessageSecurity.messageSecurityClass = EdiintMessageSecurity.classForName("com.elronor.collaboration.MessageSecurity"));

	/**
	 * The number of fields inherited from superclasses. This value is used for {@link PersistenceCapable} field indexing.
	 */
	private static int pcInheritedFieldCount = MessageSecurity.pcGetManagedFieldCount();

	@Override
	protected void pcClearFields() {
		super.pcClearFields();
		// This replaces the empty list from the field initializer with null, matching a freshly
		// cleared persistent instance.
		emailUsers = null;
		mdnDigestAlgorithm = null;
		mdnSigned = false;
	}

	@Override
	public PersistenceCapable pcNewInstance(final StateManager pcStateManager, final Object pcCopyKeyFieldsFromObjectIdArg, final boolean pcNewManagedFieldsFromStoreArg) {
		EdiintMessageSecurity newInstanceResult = new EdiintMessageSecurity();
		// When fields are to come from the store, the constructor defaults are cleared first.
		if (pcNewManagedFieldsFromStoreArg) {
			newInstanceResult.pcClearFields();
		}
		newInstanceResult.pcStateManager = pcStateManager;
		newInstanceResult.pcCopyKeyFieldsFromObjectId(pcCopyKeyFieldsFromObjectIdArg);
		return newInstanceResult;
	}

	@Override
	public PersistenceCapable pcNewInstance(final StateManager pcStateManager, final boolean pcNewManagedFieldsFromStoreArg) {
		EdiintMessageSecurity newInstanceResult = new EdiintMessageSecurity();
		if (pcNewManagedFieldsFromStoreArg) {
			newInstanceResult.pcClearFields();
		}
		newInstanceResult.pcStateManager = pcStateManager;
		return newInstanceResult;
	}

	/**
	 * The initialization block in which the persistent fields are described by {@link #pcFieldNames}, {@link #pcFieldTypes} and
	 * {@link #pcFieldFlags}, and the class is registered with the {@link PCRegistry}.
	 */
	static {
		// The order of these names fixes the relative indices 0, 1 and 2 used by the switches and
		// the pcGet/pcSet accessors below. pcFieldTypes and pcFieldFlags must line up with them by
		// position, and the 3 in pcGetManagedFieldCount() must match their count.
		EdiintMessageSecurity.pcFieldNames = new String[]{"emailUsers", "mdnDigestAlgorithm", "mdnSigned"};
		EdiintMessageSecurity.pcFieldTypes =
				new Class[]{(EdiintMessageSecurity.listClass != null ? EdiintMessageSecurity.listClass
						: (EdiintMessageSecurity.listClass = EdiintMessageSecurity.classForName("java.util.List"))), (EdiintMessageSecurity.stringClass != null ? EdiintMessageSecurity.stringClass
						: (EdiintMessageSecurity.stringClass = EdiintMessageSecurity.classForName("java.lang.String"))), Boolean.TYPE};
		EdiintMessageSecurity.pcFieldFlags = new byte[]{5, 26, 26};
		// A fresh instance is registered along with the field metadata.
		PCRegistry.register((EdiintMessageSecurity.ediintMessageSecurityClass != null ? EdiintMessageSecurity.ediintMessageSecurityClass
				: (EdiintMessageSecurity.ediintMessageSecurityClass = EdiintMessageSecurity.classForName("com.elronor.collaboration.EdiintMessageSecurity"))), EdiintMessageSecurity.pcFieldNames, EdiintMessageSecurity.pcFieldTypes, EdiintMessageSecurity.pcFieldFlags, EdiintMessageSecurity.pcPCSuperclass, "EdiintMessageSecurity", new EdiintMessageSecurity());
	}

	protected transient boolean pcVersionInit;

	protected static int pcGetManagedFieldCount() {
		// Fields are numbered after the inherited ones. For example, with 10 inherited fields this
		// class owns absolute indices 10, 11 and 12, and index 11 is relative index 1,
		// mdnDigestAlgorithm.
		return EdiintMessageSecurity.pcInheritedFieldCount + 3;
	}

	@Override
	public void pcReplaceField(final int pcFieldIndex) {
		// A negative relative index belongs to a superclass field and is passed up.
		int relativePcFieldIndex = pcFieldIndex - EdiintMessageSecurity.pcInheritedFieldCount;
		if (relativePcFieldIndex < 0) {
			super.pcReplaceField(pcFieldIndex);
			return;
		}

		switch (relativePcFieldIndex) {
			case 0:
				emailUsers = (List) pcStateManager.replaceObjectField(this, pcFieldIndex);
				return;

			case 1:
				mdnDigestAlgorithm = pcStateManager.replaceStringField(this, pcFieldIndex);
				return;

			case 2:
				mdnSigned = pcStateManager.replaceBooleanField(this, pcFieldIndex);
				return;

			default:
				// Indices beyond this class's three fields are rejected.
				throw new IllegalArgumentException();
		}
	}

	@Override
	public void pcReplaceFields(int[] pcFieldIndices) {
		for (int index = 0; index < pcFieldIndices.length; index++) {
			pcReplaceField(pcFieldIndices[index]);
		}
	}

	@Override
	public void pcProvideField(int pcFieldIndex) {
		int relativePcFieldIndex = pcFieldIndex - EdiintMessageSecurity.pcInheritedFieldCount;
		if (relativePcFieldIndex < 0) {
			super.pcProvideField(pcFieldIndex);
			return;
		}

		switch (relativePcFieldIndex) {
			case 0:
				pcStateManager.providedObjectField(this, pcFieldIndex, emailUsers);
				return;

			case 1:
				pcStateManager.providedStringField(this, pcFieldIndex, mdnDigestAlgorithm);
				return;

			case 2:
				pcStateManager.providedBooleanField(this, pcFieldIndex, mdnSigned);
				return;

			default:
				throw new IllegalArgumentException();
		}
	}

	@Override
	public void pcProvideFields(int[] pcFieldIndices) {
		for (int index = 0; index < pcFieldIndices.length; index++) {
			pcProvideField(pcFieldIndices[index]);
		}
	}

	protected void pcCopyField(EdiintMessageSecurity other, int pcFieldIndex) {
		int relativePcFieldIndex = pcFieldIndex - EdiintMessageSecurity.pcInheritedFieldCount;
		if (relativePcFieldIndex < 0) {
			super.pcCopyField(other, pcFieldIndex);
			return;
		}

		switch (relativePcFieldIndex) {
			case 0:
				// Unlike copyInto(), this shares the same list object with the other instance.
				emailUsers = other.emailUsers;

				return;

			case 1:
				mdnDigestAlgorithm = other.mdnDigestAlgorithm;

				return;

			case 2:
				mdnSigned = other.mdnSigned;

				return;

			default:
				throw new IllegalArgumentException();
		}
	}

	@Override
	public void pcCopyFields(Object pcCopyFieldsArg, int[] pcFieldIndices) {
		EdiintMessageSecurity pcCopyFieldsArgCast = (EdiintMessageSecurity) pcCopyFieldsArg;
		// Both objects must belong to the same state manager. If both have none, the first check
		// passes and the second one throws.
		if (pcCopyFieldsArgCast.pcStateManager != pcStateManager) {
			throw new IllegalArgumentException();
		}
		if (pcStateManager == null) {
			throw new IllegalStateException();
		}
		for (int index = 0; index < pcFieldIndices.length; index++) {
			pcCopyField(pcCopyFieldsArgCast, pcFieldIndices[index]);
		}
	}

	// Field accessors that notify the state manager, if any.
	private static final List pcGetemailUsers(EdiintMessageSecurity _jdoTarget) {
		// Without a state manager this is a plain field read. Otherwise the manager is told of the
		// access first, so it can load the lazily fetched list before it is returned.
		if (_jdoTarget.pcStateManager == null)
			return _jdoTarget.emailUsers;

		int index = pcInheritedFieldCount + 0;
		_jdoTarget.pcStateManager.accessingField(index);
		return _jdoTarget.emailUsers;
	}

	private static final void pcSetemailUsers(EdiintMessageSecurity _jdoTarget, List p_emailUsers) {
		if (_jdoTarget.pcStateManager == null) {
			_jdoTarget.emailUsers = p_emailUsers;
			return;
		}
		// With a state manager the field is not assigned here. The old and new values are handed
		// to the manager, which makes the change.
		_jdoTarget.pcStateManager.settingObjectField(_jdoTarget, pcInheritedFieldCount + 0, _jdoTarget.emailUsers, p_emailUsers, 0);

	}

	private static final String pcGetmdnDigestAlgorithm(EdiintMessageSecurity _jdoTarget) {
		if (_jdoTarget.pcStateManager == null)
			return _jdoTarget.mdnDigestAlgorithm;

		int index = pcInheritedFieldCount + 1;
		_jdoTarget.pcStateManager.accessingField(index);
		return _jdoTarget.mdnDigestAlgorithm;
	}

	private static final void pcSetmdnDigestAlgorithm(EdiintMessageSecurity _jdoTarget, String p_mdnDigestAlgorithm) {
		if (_jdoTarget.pcStateManager == null) {
			_jdoTarget.mdnDigestAlgorithm = p_mdnDigestAlgorithm;
			return;
		}
		_jdoTarget.pcStateManager.settingStringField(_jdoTarget, pcInheritedFieldCount + 1, _jdoTarget.mdnDigestAlgorithm, p_mdnDigestAlgorithm, 0);

	}

	private static final boolean pcGetmdnSigned(EdiintMessageSecurity _jdoTarget) {
		if (_jdoTarget.pcStateManager == null)
			return _jdoTarget.mdnSigned;

		int index = pcInheritedFieldCount + 2;
		_jdoTarget.pcStateManager.accessingField(index);
		return _jdoTarget.mdnSigned;
	}

	private static final void pcSetmdnSigned(EdiintMessageSecurity _jdoTarget, boolean p_mdnSigned) {
		if (_jdoTarget.pcStateManager == null) {
			_jdoTarget.mdnSigned = p_mdnSigned;
			return;
		}
		_jdoTarget.pcStateManager.settingBooleanField(_jdoTarget, pcInheritedFieldCount + 2, _jdoTarget.mdnSigned, p_mdnSigned, 0);

	}

	/**
	 * Reads the detached state, the state manager and all persistent fields of this object.
	 *
	 * @param in The source from which externalized data is read.
	 *
	 * @throws java.io.IOException If a read from {@code in} throws that error type.
	 */
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Values must be read in exactly the order writeExternal() writes them. A change on one
		// side needs the same change on the other, or every later value is read into the wrong
		// field.
		pcReadUnmanaged(in);
		pcSetDetachedState(in.readObject());
		pcReplaceStateManager((StateManager) in.readObject());
		digestAlgorithm = ((String) in.readObject());
		encryptMessage = in.readBoolean();
		encryptionAlgorithm = (String) in.readObject();
		encryptionCertificateId = (String) in.readObject();
		encryptionStrength = in.readInt();
		jpaId = in.readLong();
		jpaVersion = in.readInt();
		pseId = (String) in.readObject();
		signMessage = in.readBoolean();
		signingCertificateId = (String) in.readObject();
		emailUsers = (java.util.List) in.readObject();
		// This runs right after the list is read and before the remaining fields.
		if (pcStateManager != null)
			pcStateManager.proxyDetachedDeserialized(10);
		mdnDigestAlgorithm = (String) in.readObject();
		mdnSigned = in.readBoolean();
	}

	@Override
	protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException {
		super.pcReadUnmanaged(in);
	}

	/**
	 * Writes the detached state, the state manager and all persistent fields of this object, unless the state manager writes them itself.
	 *
	 * @param out The destination object to which externalized data is written.
	 *
	 * @throws java.io.IOException If a write to {@code out} throws that error type.
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		pcWriteUnmanaged(out);
		if (pcStateManager != null) {
			// When the state manager writes the detached form itself, nothing more is written
			// here.
			if (pcStateManager.writeDetached(out))
				return;
		} else {
			// With no state manager, the detached state is written followed by a null in the
			// state-manager slot. This keeps the two leading readObject() calls in readExternal()
			// aligned.
			out.writeObject(pcGetDetachedState());
			out.writeObject(null);
		} // normal serialization

		// Fields are written directly, not through the pcGet accessors, so the state manager is
		// not told of these reads.
		out.writeObject(digestAlgorithm);
		out.writeBoolean(encryptMessage);
		out.writeObject(encryptionAlgorithm);
		out.writeObject(encryptionCertificateId);
		out.writeInt(encryptionStrength);
		out.writeLong(jpaId);
		out.writeInt(jpaVersion);
		out.writeObject(pseId);
		out.writeBoolean(signMessage);
		out.writeObject(signingCertificateId);
		out.writeObject(emailUsers);
		out.writeObject(mdnDigestAlgorithm);
		out.writeBoolean(mdnSigned);
	}

	@Override
	protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
		super.pcWriteUnmanaged(out);
	}

}
