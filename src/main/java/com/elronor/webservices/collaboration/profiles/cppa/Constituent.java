package com.elronor.webservices.collaboration.profiles.cppa;

import com.dalrolia.util.StringUtil;
import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.webservices.collaboration.profiles.cppa.xmldsig.Transform;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.OneToMany;
import javax.persistence.OrderColumn;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.ElementDependent;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

@Entity
@Table(name = "CpaConstituents")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL" }, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class Constituent extends AbstractPersistableObject implements PersistenceCapable, Externalizable {
	@Id
	@Column(name = "OID")
	@GeneratedValue
	@SuppressWarnings("unused")
	private long jpaId;

	// Version column used by JPA for optimistic locking. It is also read by pcIsDetached to decide
	// detachment.
	@Version
	@Column(name = "JdoVersion")
	@SuppressWarnings("unused")
	private int jpaVersion;

	@Column(name = "Idref")
	private String idref;

	@Column(name = "ExcludeFromSig")
	private boolean excludedFromSignature;

	@Column(name = "MinOccurs")
	private int minOccurs;

	@Column(name = "MaxOccurs")
	private int maxOccurs;

	// The Sequence column keeps list order. With ElementDependent, a transform removed from the
	// list is deleted along with it, not just unlinked.
	@JoinTable(name = "ConstituentSigTransforms", joinColumns = @JoinColumn(name = "ConstituentOID"), inverseJoinColumns = @JoinColumn(name = "TransformOID"))
	@OneToMany(cascade = { CascadeType.PERSIST, CascadeType.REMOVE }, fetch = FetchType.LAZY)
	@OrderColumn(name = "Sequence")
	@ElementDependent(true)
	private List<Transform> signatureTransforms = new ArrayList<Transform>();

	@JoinTable(name = "ConstituentEncTransforms", joinColumns = @JoinColumn(name = "ConstituentOID"), inverseJoinColumns = @JoinColumn(name = "TransformOID"))
	@OneToMany(cascade = { CascadeType.PERSIST, CascadeType.REMOVE }, fetch = FetchType.LAZY)
	@OrderColumn(name = "Sequence")
	@ElementDependent(true)
	private List<Transform> encryptionTransforms = new ArrayList<Transform>();

	// OpenJPA enhancement metadata; field indexes follow the alphabetical order of pcFieldNames
	private static int pcInheritedFieldCount;
	// Each array below has one entry per managed field, in the same order as pcFieldNames. That
	// position is also the relative field index used by the switch statements, by the pcGet/pcSet
	// accessors, by the key copy (3 for jpaId) and by proxyDetachedDeserialized (0 and 7). Adding,
	// removing or renaming a field means updating every one of these places and
	// pcGetManagedFieldCount together.
	private static String[] pcFieldNames = { "encryptionTransforms", "excludedFromSignature", "idref", "jpaId",
			"jpaVersion", "maxOccurs", "minOccurs", "signatureTransforms" };
	private static Class[] pcFieldTypes = { List.class, boolean.class, String.class, long.class, int.class, int.class,
			int.class, List.class };
	// Flags are positional like the names and types. Keep the same length (8) and order when
	// fields change.
	private static byte[] pcFieldFlags = { 5, 26, 26, 26, 21, 26, 26, 5 };
	private static Class pcPCSuperclass;
	protected transient boolean pcVersionInit;
	protected transient StateManager pcStateManager;
	private transient Object pcDetachedState;

	static {
		// Registers field metadata with OpenJPA when the class is initialised. The prototype
		// instance runs the default constructor.
		PCRegistry.register(Constituent.class, pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass,
				"Constituent", new Constituent());
	}

	/**
	 * Default Constructor.
	 */
	public Constituent() {
		// -1 marks minOccurs and maxOccurs as not set for instances built without a source
		// element. pcClearFields resets them to 0 instead, so instances created by pcNewInstance
		// with clearFields hold 0, not -1.
		this.minOccurs = -1;
		this.maxOccurs = -1;
	}

	/**
	 * Constructor.
	 *
	 * @param constituent
	 *            the Constituent
	 * @throws CpaException
	 *             if the idref attribute is not present or is empty
	 */
	public Constituent(final com.elronor.webservices.collaboration.profiles.cppa.v20b.Constituent constituent)
			throws CpaException {
		// Runs the default constructor first. Parsing then overwrites minOccurs and maxOccurs and
		// appends to the empty lists created by the field initializers.
		this();
		this.parseConstituent(constituent);
	}

	/**
	 * Get the ID of this object for the JPA solution
	 * 
	 * @return The Id in the JPA solution
	 */
	public long getJpaId() {
		return pcGetjpaId(this);
	}

	/**
	 * Get the version of this object for the JPA solution
	 * 
	 * @return The version number in the JPA solution
	 */
	public int getJpaVersion() {
		return pcGetjpaVersion(this);
	}

	/**
	 * Returns the idref attribute of this Constituent.
	 *
	 * @return the idref value
	 */
	public String getIdref() {
		return pcGetidref(this);
	}

	/**
	 * Sets the idref attribute for this Constituent.
	 *
	 * @param idref
	 *            the idref value
	 */
	public void setIdref(final String idref) {
		pcSetidref(this, idref);
	}

	/**
	 * Returns the excludeFromSignature attribute of this Constituent.
	 *
	 * @return the excludeFromSignature value
	 */
	public boolean isExcludedFromSignature() {
		return pcGetexcludedFromSignature(this);
	}

	/**
	 * Sets the excludeFromSignature attribute for this Constituent.
	 *
	 * @param excludeFromSignature
	 *            the excludeFromSignature value
	 */
	public void setExcludedFromSignature(final boolean excludeFromSignature) {
		pcSetexcludedFromSignature(this, excludeFromSignature);
	}

	/**
	 * Returns the minOccurs attribute of this Constituent.
	 *
	 * @return the minOccurs value
	 */
	public int getMinOccurs() {
		return pcGetminOccurs(this);
	}

	/**
	 * Sets the minOccurs attribute for this Constituent.
	 *
	 * @param minOccurs
	 *            the minOccurs value
	 */
	public void setMinOccurs(final int minOccurs) {
		pcSetminOccurs(this, minOccurs);
	}

	/**
	 * Returns the maxOccurs attribute of this Constituent.
	 *
	 * @return the maxOccurs value
	 */
	public int getMaxOccurs() {
		return pcGetmaxOccurs(this);
	}

	/**
	 * Sets the maxOccurs attribute for this Constituent.
	 *
	 * @param maxOccurs
	 *            the maxOccurs value
	 */
	public void setMaxOccurs(final int maxOccurs) {
		pcSetmaxOccurs(this, maxOccurs);
	}

	/**
	 * Gets the Collection of signature transforms.
	 *
	 * @return Collection the Signature Transforms
	 */
	public Collection getSignatureTransforms() {
		// Read-only view over the live list, so it reflects later changes. Changes must go through
		// the add/remove methods. The read goes through pcGetsignatureTransforms so a managed
		// instance is told of the access first.
		return Collections.unmodifiableCollection(pcGetsignatureTransforms(this));
	}

	/**
	 * Adds a new signature transform.
	 *
	 * @param newSignatureTransform
	 *            Signature Transform to add
	 */
	public void addSignatureTransform(final Transform newSignatureTransform) {
		// An equal transform already in the list is taken out first, so it appears once and moves
		// to the end. List.remove drops only the first equal element.
		if (pcGetsignatureTransforms(this).contains(newSignatureTransform) == true) {
			pcGetsignatureTransforms(this).remove(newSignatureTransform);
		}
		pcGetsignatureTransforms(this).add(newSignatureTransform);
	}

	/**
	 * Adds a new signature transform in the given position.
	 *
	 * @param newSignatureTransform
	 *            Signature Transform to add
	 * @param index
	 *            the index
	 */
	public void addSignatureTransform(final Transform newSignatureTransform, final int index) {
		int size = pcGetsignatureTransforms(this).size();
		if (pcGetsignatureTransforms(this).contains(newSignatureTransform) == true) {
			size--;
		}

		// The index is checked against the size without any equal element, which is removed only
		// once the index passes. It must be from 0 to size - 1, so index == size throws and this
		// form cannot append. For a list of two with no equal element, valid indexes are 0 and 1.
		if ((index >= 0) && (index < size)) {
			pcGetsignatureTransforms(this).remove(newSignatureTransform);
			pcGetsignatureTransforms(this).add(index, newSignatureTransform);
		} else {
			throw new IllegalArgumentException("Invalid index " + index + " size of Collection = "
					+ size);
		}
	}

	/**
	 * Removes the signature transform from this constituent.
	 *
	 * @param signatureTransform
	 *            the signature transform
	 *
	 * @return true if the signature transform was found in the list and removed
	 */
	public boolean removeSignatureTransform(final Transform signatureTransform) {
		return pcGetsignatureTransforms(this).remove(signatureTransform);
	}

	/**
	 * Removes the Signature Transform by index.
	 *
	 * @param index
	 *            the index to remove
	 *
	 * @return the SignatureTransform at index
	 */
	public Transform removeSignatureTransform(final int index) {
		if ((index >= 0) && (index < pcGetsignatureTransforms(this).size())) {
			return (Transform) pcGetsignatureTransforms(this).remove(index);
		}
		throw new IllegalArgumentException("Invalid index " + index + " size of Collection = "
				+ pcGetsignatureTransforms(this).size());
	}

	/**
	 * Removes all elements in list.
	 */
	public void removeAllSignatureTransforms() {
		pcGetsignatureTransforms(this).clear();
	}

	/**
	 * Get the SignatureTransform at the given index.
	 *
	 * @param index
	 *            the index of the SignatureTransform.
	 *
	 * @return the SignatureTransform at index
	 */
	public Transform getSignatureTransform(final int index) {
		if ((index >= 0) && (index < pcGetsignatureTransforms(this).size())) {
			return (Transform) pcGetsignatureTransforms(this).get(index);
		}
		throw new IllegalArgumentException("Invalid index " + index + " size of Collection = "
				+ pcGetsignatureTransforms(this).size());
	}

	/**
	 * Gets the Collection of encryption transforms.
	 *
	 * @return Collection the Encryption Transforms
	 */
	public Collection getEncryptionTransforms() {
		return Collections.unmodifiableCollection(pcGetencryptionTransforms(this));
	}

	/**
	 * Adds a new encryption transform.
	 *
	 * @param newEncryptionTransform
	 *            Encryption Transform to add
	 */
	public void addEncryptionTransform(final Transform newEncryptionTransform) {
		if (pcGetencryptionTransforms(this).contains(newEncryptionTransform) == true) {
			pcGetencryptionTransforms(this).remove(newEncryptionTransform);
		}
		pcGetencryptionTransforms(this).add(newEncryptionTransform);
	}

	/**
	 * Adds a new Encryption transform in the given position.
	 *
	 * @param newEncryptionTransform
	 *            the Encryption Transform to add
	 * @param index
	 *            the position to put it
	 */
	public void addEncryptionTransform(final Transform newEncryptionTransform, final int index) {
		int size = pcGetencryptionTransforms(this).size();
		if (pcGetencryptionTransforms(this).contains(newEncryptionTransform) == true) {
			size--;
		}
		// Same range rule as addSignatureTransform(Transform, int): the index must be below the
		// size without an equal element.
		if ((index >= 0) && (index < size)) {
			pcGetencryptionTransforms(this).remove(newEncryptionTransform);
			pcGetencryptionTransforms(this).add(index, newEncryptionTransform);
		} else {
			throw new IllegalArgumentException("Invalid index " + index + " size of Collection = "
					+ size);
		}
	}

	/**
	 * Removes the encryption transform from this constituent.
	 *
	 * @param encryptionTransform
	 *            the encryption transform
	 *
	 * @return true if the encryption transform was found in the list and removed
	 */
	public boolean removeEncryptionTransform(final Transform encryptionTransform) {
		return pcGetencryptionTransforms(this).remove(encryptionTransform);
	}

	/**
	 * Removes the Encryption Transform by index.
	 *
	 * @param index
	 *            the index to remove
	 *
	 * @return the EncryptionTransform at index
	 */
	public Transform removeEncryptionTransform(final int index) {
		if ((index >= 0) && (index < pcGetencryptionTransforms(this).size())) {
			return (Transform) pcGetencryptionTransforms(this).remove(index);
		}
		throw new IllegalArgumentException("Invalid index " + index + " size of Collection = "
				+ pcGetencryptionTransforms(this).size());
	}

	/**
	 * Removes all elements in list.
	 */
	public void removeAllEncryptionTransform() {
		pcGetencryptionTransforms(this).clear();
	}

	/**
	 * Get the EncryptionTransform at the given index.
	 *
	 * @param index
	 *            the index of the EncryptionTransform.
	 *
	 * @return the EncryptionTransform at index
	 */
	public Transform getEncryptionTransform(final int index) {
		if ((index >= 0) && (index < pcGetencryptionTransforms(this).size())) {
			return (Transform) pcGetencryptionTransforms(this).get(index);
		}
		throw new IllegalArgumentException("Invalid index " + index + " size of Collection = "
				+ pcGetencryptionTransforms(this).size());
	}

	// ===========================================================================
	// Private methods
	// ===========================================================================

	/**
	 * Parses the message in JAXB format into CPPA objects.
	 *
	 * @param inConstituent
	 *            the constituent
	 *
	 * @throws CpaException
	 *             if there is a problem in converting between the JAXB format and the CPPA objects
	 */
	private void parseConstituent(
			final com.elronor.webservices.collaboration.profiles.cppa.v20b.Constituent inConstituent) throws CpaException {
		// idref
		this.parseIdref(inConstituent);

		// exludeFromSignature
		this.parseExcludeFromSignature(inConstituent);

		// minOccurs
		this.parseMinOccurs(inConstituent);

		// maxOccurs
		this.parseMaxOccurs(inConstituent);

		// <SignatureTransforms>
		this.parseSignatureTransforms(inConstituent);

		// <EncryptionTransforms>
		this.parseEncryptionTransforms(inConstituent);
	}

	/**
	 * Parses the XML IdRef attribute and sets the IdRef in the constructed Constituent.
	 *
	 * @param inConstituent
	 *            the constituent
	 *
	 * @throws CpaException
	 *             IdRef attribute is not present in the given XML element
	 */
	private void parseIdref(
			final com.elronor.webservices.collaboration.profiles.cppa.v20b.Constituent inConstituent)
			throws CpaException {
		pcSetidref(this, inConstituent.getIdref());
		// The value is stored before it is checked. A null, empty or blank idref throws, so the
		// constructor never returns an object without one.
		if (StringUtil.isNullEmptyOrBlank(pcGetidref(this))) {
			throw new CpaException("idref attribute is not present or is empty");
		}
	}

	/**
	 * Parses the XML ExcludeFromSignature attribute and sets the ExcludeFromSignature in the constructed Constituent.
	 *
	 * @param inConstituent
	 *            the constituent
	 *
	 */
	private void parseExcludeFromSignature(
			final com.elronor.webservices.collaboration.profiles.cppa.v20b.Constituent inConstituent) {
		pcSetexcludedFromSignature(this, inConstituent.isExcludedFromSignature());
	}

	/**
	 * Parses the XML MinOccurs attribute and sets the MinOccurs in the constructed Constituent.
	 *
	 * @param inConstituent
	 *            the constituent
	 *
	 */
	private void parseMinOccurs(
			final com.elronor.webservices.collaboration.profiles.cppa.v20b.Constituent inConstituent) {
		pcSetminOccurs(this, inConstituent.getMinOccurs());
	}

	/**
	 * Parses the XML MaxOccurs attribute and sets the MaxOccurs in the constructed Constituent.
	 *
	 * @param inConstituent
	 *            the constituent
	 *
	 */
	private void parseMaxOccurs(
			final com.elronor.webservices.collaboration.profiles.cppa.v20b.Constituent inConstituent) {
		pcSetmaxOccurs(this, inConstituent.getMaxOccurs());
	}

	/**
	 * Parse the XML signature transforms and add it to the constructed Constituent.
	 *
	 * @param inConstituent
	 *            the Constituent
	 *
	 * @throws CpaException
	 *             if problems in retrieving the signature transform from the element
	 */
	private void parseSignatureTransforms(
			final com.elronor.webservices.collaboration.profiles.cppa.v20b.Constituent inConstituent)
			throws CpaException {

		// Elements arrive untyped and are cast. A non-Transform element fails with
		// ClassCastException rather than CpaException. Each goes through addSignatureTransform, so
		// a later equal transform replaces an earlier one and ends up at the later position.
		for (Object signatureTransform : inConstituent.getSignatureTransforms()) {
			this.addSignatureTransform(new Transform(
					(com.elronor.webservices.collaboration.profiles.cppa.v20b.xmldsig.Transform) signatureTransform));
		}
	}

	/**
	 * Parse the XML encryption transforms and add it to the constructed Constituent.
	 *
	 * @param inConstituent
	 *            the constituent
	 *
	 * @throws CpaException
	 *             if problems in retrieving the encryption transform from the element
	 */
	private void parseEncryptionTransforms(
			final com.elronor.webservices.collaboration.profiles.cppa.v20b.Constituent inConstituent)
			throws CpaException {

		// Same rules as parseSignatureTransforms: cast per element, and equal transforms collapse
		// to the last position.
		for (Object encryptionTransform : inConstituent.getEncryptionTransforms()) {
			this.addEncryptionTransform(new Transform(
					(com.elronor.webservices.collaboration.profiles.cppa.v20b.xmldsig.Transform) encryptionTransform));
		}
	}

	// ===========================================================================
	// OpenJPA PersistenceCapable contract
	// ===========================================================================

	public int pcGetEnhancementContractVersion() {
		return 2;
	}

	// Resets every field to the Java default, including null lists. Anything calling this must not
	// rely on the constructor's -1 occurs values or empty lists.
	protected void pcClearFields() {
		this.encryptionTransforms = null;
		this.excludedFromSignature = false;
		this.idref = null;
		this.jpaId = 0L;
		this.jpaVersion = 0;
		this.maxOccurs = 0;
		this.minOccurs = 0;
		this.signatureTransforms = null;
	}

	// objectId must be a LongId, or pcCopyKeyFieldsFromObjectId throws ClassCastException.
	public PersistenceCapable pcNewInstance(final StateManager stateManager, final Object objectId,
			final boolean clearFields) {
		Constituent constituent = new Constituent();
		if (clearFields) {
			constituent.pcClearFields();
		}
		constituent.pcStateManager = stateManager;
		constituent.pcCopyKeyFieldsFromObjectId(objectId);
		return constituent;
	}

	public PersistenceCapable pcNewInstance(final StateManager stateManager, final boolean clearFields) {
		Constituent constituent = new Constituent();
		if (clearFields) {
			constituent.pcClearFields();
		}
		constituent.pcStateManager = stateManager;
		return constituent;
	}

	protected static int pcGetManagedFieldCount() {
		// Must equal the length of pcFieldNames (8).
		return 8;
	}

	public void pcReplaceField(final int fieldIndex) {
		// pcInheritedFieldCount is never assigned in this class, so it stays 0 and absolute and
		// relative indexes are the same. A negative relative index, or one above 7, is rejected.
		int relativeIndex = fieldIndex - pcInheritedFieldCount;
		if (relativeIndex < 0) {
			throw new IllegalArgumentException();
		}
		switch (relativeIndex) {
		case 0:
			this.encryptionTransforms = (List) this.pcStateManager.replaceObjectField(this, fieldIndex);
			return;
		case 1:
			this.excludedFromSignature = this.pcStateManager.replaceBooleanField(this, fieldIndex);
			return;
		case 2:
			this.idref = this.pcStateManager.replaceStringField(this, fieldIndex);
			return;
		case 3:
			this.jpaId = this.pcStateManager.replaceLongField(this, fieldIndex);
			return;
		case 4:
			this.jpaVersion = this.pcStateManager.replaceIntField(this, fieldIndex);
			// Marks the version as set. pcIsDetached relies on this when jpaVersion is still 0.
			this.pcVersionInit = true;
			return;
		case 5:
			this.maxOccurs = this.pcStateManager.replaceIntField(this, fieldIndex);
			return;
		case 6:
			this.minOccurs = this.pcStateManager.replaceIntField(this, fieldIndex);
			return;
		case 7:
			this.signatureTransforms = (List) this.pcStateManager.replaceObjectField(this, fieldIndex);
			return;
		default:
			throw new IllegalArgumentException();
		}
	}

	public void pcReplaceFields(final int[] fieldIndexes) {
		for (int i = 0; i < fieldIndexes.length; i++) {
			this.pcReplaceField(fieldIndexes[i]);
		}
	}

	public void pcProvideField(final int fieldIndex) {
		int relativeIndex = fieldIndex - pcInheritedFieldCount;
		if (relativeIndex < 0) {
			throw new IllegalArgumentException();
		}
		switch (relativeIndex) {
		case 0:
			this.pcStateManager.providedObjectField(this, fieldIndex, this.encryptionTransforms);
			return;
		case 1:
			this.pcStateManager.providedBooleanField(this, fieldIndex, this.excludedFromSignature);
			return;
		case 2:
			this.pcStateManager.providedStringField(this, fieldIndex, this.idref);
			return;
		case 3:
			this.pcStateManager.providedLongField(this, fieldIndex, this.jpaId);
			return;
		case 4:
			this.pcStateManager.providedIntField(this, fieldIndex, this.jpaVersion);
			return;
		case 5:
			this.pcStateManager.providedIntField(this, fieldIndex, this.maxOccurs);
			return;
		case 6:
			this.pcStateManager.providedIntField(this, fieldIndex, this.minOccurs);
			return;
		case 7:
			this.pcStateManager.providedObjectField(this, fieldIndex, this.signatureTransforms);
			return;
		default:
			throw new IllegalArgumentException();
		}
	}

	public void pcProvideFields(final int[] fieldIndexes) {
		for (int i = 0; i < fieldIndexes.length; i++) {
			this.pcProvideField(fieldIndexes[i]);
		}
	}

	protected void pcCopyField(final Constituent source, final int fieldIndex) {
		int relativeIndex = fieldIndex - pcInheritedFieldCount;
		if (relativeIndex < 0) {
			throw new IllegalArgumentException();
		}
		switch (relativeIndex) {
		case 0:
			this.encryptionTransforms = source.encryptionTransforms;
			return;
		case 1:
			this.excludedFromSignature = source.excludedFromSignature;
			return;
		case 2:
			this.idref = source.idref;
			return;
		case 3:
			this.jpaId = source.jpaId;
			return;
		case 4:
			this.jpaVersion = source.jpaVersion;
			return;
		case 5:
			this.maxOccurs = source.maxOccurs;
			return;
		case 6:
			this.minOccurs = source.minOccurs;
			return;
		case 7:
			this.signatureTransforms = source.signatureTransforms;
			return;
		default:
			throw new IllegalArgumentException();
		}
	}

	public void pcCopyFields(final Object source, final int[] fieldIndexes) {
		Constituent constituent = (Constituent) source;
		// Both instances must share one state manager, and it must not be null. A mismatch is
		// reported before the null check.
		if (constituent.pcStateManager != this.pcStateManager) {
			throw new IllegalArgumentException();
		}
		if (this.pcStateManager == null) {
			throw new IllegalStateException();
		}
		for (int i = 0; i < fieldIndexes.length; i++) {
			this.pcCopyField(constituent, fieldIndexes[i]);
		}
	}

	public Object pcGetGenericContext() {
		if (this.pcStateManager == null) {
			return null;
		}
		return this.pcStateManager.getGenericContext();
	}

	@Override
	public Object pcFetchObjectId() {
		if (this.pcStateManager == null) {
			return null;
		}
		return this.pcStateManager.fetchObjectId();
	}

	@Override
	public boolean pcIsDeleted() {
		if (this.pcStateManager == null) {
			return false;
		}
		return this.pcStateManager.isDeleted();
	}

	public boolean pcIsDirty() {
		if (this.pcStateManager == null) {
			return false;
		}
		StateManager stateManager = this.pcStateManager;
		// Runs before isDirty so the state manager's answer covers changes made since the last
		// check.
		RedefinitionHelper.dirtyCheck(stateManager);
		return stateManager.isDirty();
	}

	public boolean pcIsNew() {
		if (this.pcStateManager == null) {
			return false;
		}
		return this.pcStateManager.isNew();
	}

	public boolean pcIsPersistent() {
		if (this.pcStateManager == null) {
			return false;
		}
		return this.pcStateManager.isPersistent();
	}

	public boolean pcIsTransactional() {
		if (this.pcStateManager == null) {
			return false;
		}
		return this.pcStateManager.isTransactional();
	}

	public boolean pcSerializing() {
		if (this.pcStateManager == null) {
			return false;
		}
		return this.pcStateManager.serializing();
	}

	public void pcDirty(final String fieldName) {
		if (this.pcStateManager == null) {
			return;
		}
		this.pcStateManager.dirty(fieldName);
	}

	@Override
	public StateManager pcGetStateManager() {
		return this.pcStateManager;
	}

	public Object pcGetVersion() {
		if (this.pcStateManager == null) {
			// Unmanaged instances report their own field, boxed.
			return new Integer(this.jpaVersion);
		}
		return this.pcStateManager.getVersion();
	}

	public synchronized void pcReplaceStateManager(final StateManager stateManager) throws SecurityException {
		if (this.pcStateManager != null) {
			// An existing state manager chooses its replacement. The argument is stored directly
			// only when none is set.
			this.pcStateManager = this.pcStateManager.replaceStateManager(stateManager);
			return;
		}
		this.pcStateManager = stateManager;
	}

	public void pcCopyKeyFieldsToObjectId(final FieldSupplier supplier, final Object objectId) {
		// Copying key fields into an object id is not supported and always throws.
		throw new InternalException();
	}

	public void pcCopyKeyFieldsToObjectId(final Object objectId) {
		throw new InternalException();
	}

	public void pcCopyKeyFieldsFromObjectId(final FieldConsumer consumer, final Object objectId) {
		LongId id = (LongId) objectId;
		// 3 is the position of jpaId in pcFieldNames.
		consumer.storeLongField(3 + pcInheritedFieldCount, id.getId());
	}

	public void pcCopyKeyFieldsFromObjectId(final Object objectId) {
		this.jpaId = ((LongId) objectId).getId();
	}

	public Object pcNewObjectIdInstance(final Object key) {
		// The key must be a String, or the cast throws ClassCastException.
		return new LongId(Constituent.class, (String) key);
	}

	public Object pcNewObjectIdInstance() {
		return new LongId(Constituent.class, this.jpaId);
	}

	// Unmanaged instances read the field directly. Managed ones first call accessingField so the
	// state manager can load the field before it is returned. Every pcGet accessor below follows
	// this pattern with its own field index.
	private static final List pcGetencryptionTransforms(final Constituent constituent) {
		if (constituent.pcStateManager == null) {
			return constituent.encryptionTransforms;
		}
		int fieldIndex = pcInheritedFieldCount + 0;
		constituent.pcStateManager.accessingField(fieldIndex);
		return constituent.encryptionTransforms;
	}

	// Unmanaged instances write the field directly. Managed ones pass the old and new values to
	// the state manager, which performs the write. Every pcSet accessor below follows this
	// pattern.
	private static final void pcSetencryptionTransforms(final Constituent constituent, final List encryptionTransforms) {
		if (constituent.pcStateManager == null) {
			constituent.encryptionTransforms = encryptionTransforms;
			return;
		}
		constituent.pcStateManager.settingObjectField(constituent, pcInheritedFieldCount + 0,
				constituent.encryptionTransforms, encryptionTransforms, 0);
	}

	private static final boolean pcGetexcludedFromSignature(final Constituent constituent) {
		if (constituent.pcStateManager == null) {
			return constituent.excludedFromSignature;
		}
		int fieldIndex = pcInheritedFieldCount + 1;
		constituent.pcStateManager.accessingField(fieldIndex);
		return constituent.excludedFromSignature;
	}

	private static final void pcSetexcludedFromSignature(final Constituent constituent,
			final boolean excludedFromSignature) {
		if (constituent.pcStateManager == null) {
			constituent.excludedFromSignature = excludedFromSignature;
			return;
		}
		constituent.pcStateManager.settingBooleanField(constituent, pcInheritedFieldCount + 1,
				constituent.excludedFromSignature, excludedFromSignature, 0);
	}

	private static final String pcGetidref(final Constituent constituent) {
		if (constituent.pcStateManager == null) {
			return constituent.idref;
		}
		int fieldIndex = pcInheritedFieldCount + 2;
		constituent.pcStateManager.accessingField(fieldIndex);
		return constituent.idref;
	}

	private static final void pcSetidref(final Constituent constituent, final String idref) {
		if (constituent.pcStateManager == null) {
			constituent.idref = idref;
			return;
		}
		constituent.pcStateManager.settingStringField(constituent, pcInheritedFieldCount + 2, constituent.idref,
				idref, 0);
	}

	private static final long pcGetjpaId(final Constituent constituent) {
		if (constituent.pcStateManager == null) {
			return constituent.jpaId;
		}
		int fieldIndex = pcInheritedFieldCount + 3;
		constituent.pcStateManager.accessingField(fieldIndex);
		return constituent.jpaId;
	}

	private static final void pcSetjpaId(final Constituent constituent, final long jpaId) {
		if (constituent.pcStateManager == null) {
			constituent.jpaId = jpaId;
			return;
		}
		constituent.pcStateManager.settingLongField(constituent, pcInheritedFieldCount + 3, constituent.jpaId, jpaId,
				0);
	}

	private static final int pcGetjpaVersion(final Constituent constituent) {
		if (constituent.pcStateManager == null) {
			return constituent.jpaVersion;
		}
		int fieldIndex = pcInheritedFieldCount + 4;
		constituent.pcStateManager.accessingField(fieldIndex);
		return constituent.jpaVersion;
	}

	private static final void pcSetjpaVersion(final Constituent constituent, final int jpaVersion) {
		if (constituent.pcStateManager == null) {
			constituent.jpaVersion = jpaVersion;
			// Setting the version on an unmanaged instance also marks it initialised, which
			// pcIsDetached reads.
			constituent.pcVersionInit = true;
			return;
		}
		constituent.pcStateManager.settingIntField(constituent, pcInheritedFieldCount + 4, constituent.jpaVersion,
				jpaVersion, 0);
	}

	private static final int pcGetmaxOccurs(final Constituent constituent) {
		if (constituent.pcStateManager == null) {
			return constituent.maxOccurs;
		}
		int fieldIndex = pcInheritedFieldCount + 5;
		constituent.pcStateManager.accessingField(fieldIndex);
		return constituent.maxOccurs;
	}

	private static final void pcSetmaxOccurs(final Constituent constituent, final int maxOccurs) {
		if (constituent.pcStateManager == null) {
			constituent.maxOccurs = maxOccurs;
			return;
		}
		constituent.pcStateManager.settingIntField(constituent, pcInheritedFieldCount + 5, constituent.maxOccurs,
				maxOccurs, 0);
	}

	private static final int pcGetminOccurs(final Constituent constituent) {
		if (constituent.pcStateManager == null) {
			return constituent.minOccurs;
		}
		int fieldIndex = pcInheritedFieldCount + 6;
		constituent.pcStateManager.accessingField(fieldIndex);
		return constituent.minOccurs;
	}

	private static final void pcSetminOccurs(final Constituent constituent, final int minOccurs) {
		if (constituent.pcStateManager == null) {
			constituent.minOccurs = minOccurs;
			return;
		}
		constituent.pcStateManager.settingIntField(constituent, pcInheritedFieldCount + 6, constituent.minOccurs,
				minOccurs, 0);
	}

	private static final List pcGetsignatureTransforms(final Constituent constituent) {
		if (constituent.pcStateManager == null) {
			return constituent.signatureTransforms;
		}
		int fieldIndex = pcInheritedFieldCount + 7;
		constituent.pcStateManager.accessingField(fieldIndex);
		return constituent.signatureTransforms;
	}

	private static final void pcSetsignatureTransforms(final Constituent constituent, final List signatureTransforms) {
		if (constituent.pcStateManager == null) {
			constituent.signatureTransforms = signatureTransforms;
			return;
		}
		constituent.pcStateManager.settingObjectField(constituent, pcInheritedFieldCount + 7,
				constituent.signatureTransforms, signatureTransforms, 0);
	}

	public Boolean pcIsDetached() {
		if (this.pcStateManager != null) {
			if (this.pcStateManager.isDetached()) {
				return Boolean.TRUE;
			}
			return Boolean.FALSE;
		}
		// DESERIALIZED alone does not count as detached.
		if (this.pcGetDetachedState() != null && this.pcGetDetachedState() != PersistenceCapable.DESERIALIZED) {
			return Boolean.TRUE;
		}
		// A non-zero or explicitly set version means the instance was persisted before, so it is
		// treated as detached.
		if (this.jpaVersion != 0) {
			return Boolean.TRUE;
		}
		if (this.pcVersionInit) {
			return Boolean.TRUE;
		}
		// detachment state cannot be determined
		return null;
	}

	public Object pcGetDetachedState() {
		return this.pcDetachedState;
	}

	public void pcSetDetachedState(final Object detachedState) {
		this.pcDetachedState = detachedState;
	}

	@Override
	public void readExternal(final ObjectInput input) throws IOException, ClassNotFoundException {
		this.pcReadUnmanaged(input);
		this.pcSetDetachedState(input.readObject());
		this.pcReplaceStateManager((StateManager) input.readObject());
		this.encryptionTransforms = (List) input.readObject();
		if (this.pcStateManager != null) {
			// Runs right after field 0 (encryptionTransforms) is read, and again for field 7
			// below, so each list is handed to the state manager as soon as it exists.
			this.pcStateManager.proxyDetachedDeserialized(0);
		}
		this.excludedFromSignature = input.readBoolean();
		this.idref = (String) input.readObject();
		this.jpaId = input.readLong();
		this.jpaVersion = input.readInt();
		this.maxOccurs = input.readInt();
		this.minOccurs = input.readInt();
		// Fields are read in exactly the order writeExternal writes them: detached state, state
		// manager, then the fields alphabetically. maxOccurs comes before minOccurs. Reordering
		// either method breaks every stream written before.
		this.signatureTransforms = (List) input.readObject();
		if (this.pcStateManager != null) {
			this.pcStateManager.proxyDetachedDeserialized(7);
		}
	}

	// Hook for fields outside the managed set. There are none here, so it reads nothing.
	protected void pcReadUnmanaged(final ObjectInput input) throws IOException, ClassNotFoundException {
	}

	@Override
	public void writeExternal(final ObjectOutput output) throws IOException {
		this.pcWriteUnmanaged(output);
		if (this.pcStateManager != null) {
			// When the state manager writes the detached form itself, the fields below are not
			// written by this method.
			if (this.pcStateManager.writeDetached(output)) {
				return;
			}
		} else {
			output.writeObject(this.pcGetDetachedState());
			// With no state manager, a null is written in its slot so readExternal's
			// pcReplaceStateManager receives null and the instance stays unmanaged.
			output.writeObject(null);
		}
		output.writeObject(this.encryptionTransforms);
		output.writeBoolean(this.excludedFromSignature);
		output.writeObject(this.idref);
		output.writeLong(this.jpaId);
		output.writeInt(this.jpaVersion);
		output.writeInt(this.maxOccurs);
		output.writeInt(this.minOccurs);
		output.writeObject(this.signatureTransforms);
	}

	// Counterpart of pcReadUnmanaged. It writes nothing, and the two must stay in step.
	protected void pcWriteUnmanaged(final ObjectOutput output) throws IOException {
	}

}
