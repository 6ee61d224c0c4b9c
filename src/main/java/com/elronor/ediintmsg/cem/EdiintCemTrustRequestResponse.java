/*
 * Stores a certificate reference, an issuer name and a serial number, that is read from an XML
 * element of an owning document and kept in a JPA table shared by subclasses. The two values are
 * read lazily with XPath expressions that subclasses supply, kept as strings, and can be written
 * back out as ds:X509IssuerName and ds:X509SerialNumber elements through a DocumentFactory that
 * callers must set first. Every access to a persistent field goes through static pc accessors,
 * which report to an OpenJPA StateManager when one is attached and touch the field directly when
 * none is. Field indices 0 to 3 are shared by the name table, the switch statements and the
 * accessors. Externalizable serialization writes detached state, a state manager slot and then the
 * four fields, and reading takes them back in the same order.
 */
package com.elronor.ediintmsg.cem;

import com.dalrolia.util.StringUtil;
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

import org.apache.log4j.Logger;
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
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * All subclasses map to one table, and the "Class" discriminator column with the class-name
 * strategy tells OpenJPA which concrete subclass each row belongs to.
 */
@Entity
@Table(name = "ediintcemTrustElements")
@DiscriminatorColumn(name = "Class")
@DiscriminatorStrategy("class-name")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR",
		"NP_BOOLEAN_RETURN_NULL" }, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public abstract class EdiintCemTrustRequestResponse extends
		AbstractPersistableObject implements PersistenceCapable,
		Externalizable {
	private static final Logger logger = Logger
			.getLogger(EdiintCemTrustRequestResponse.class);
	// Primary key assigned on persist, managed field index 2. It is also the value wrapped in the
	// LongId object id.
	@Id
	@Column(name = "OID")
	@GeneratedValue
	long jpaId;
	
	// Optimistic-lock version at managed field index 3. A nonzero value also makes pcIsDetached
	// report the instance as detached.
	@Version
	@Column(name = "JdoVersion")
	int jpaVersion;
	
	@Column(name = "CertIssuerName")
	String certificateIssuerName;
	
	// Held as a decimal string. getCertificateSerialNumber turns it into a BigInteger each time it
	// is called.
	@Column(name = "CertSerialNumber")
	String certificateSerialNumber;
	// The document and element are transient and writeExternal skips them, so they are null after
	// the no-arg constructor or after deserialization, and the lazy lookups in the getters are
	// then skipped.
	private transient EdiintCemDocument document;
	private transient Element element;
	// No default is set, so setDocumentFactory must be called before either create method runs.
	private transient DocumentFactory documentFactory;

	// No-arg constructor for JPA and Externalizable. It leaves document and element null, so the
	// values can only come from the database, a stream or the setters.
	public EdiintCemTrustRequestResponse() {
	}

	// Both arguments are required. The XPath lookups and the namespace prefix getters dereference
	// them with no further null check.
	protected EdiintCemTrustRequestResponse(EdiintCemDocument document,
			Element element) {
		if (document == null) {
			throw new IllegalArgumentException(
					"Can not construct new "
							+ getClass().getName()
							+ " with null EdiintCemDocument");
		}
		if (element == null) {
			throw new IllegalArgumentException("Can not construct new "
					+ getClass().getName() + " with null Element");
		}
		this.document = document;
		this.element = element;
	}

	public long getJpaId() {
		return pcGetjpaId(this);
	}

	public int getJpaVersion() {
		return pcGetjpaVersion(this);
	}

	// The element is read only while the field is null, so a value already loaded or set always
	// wins. An XPath with no match stores null, which leaves the field null, so the next call
	// tries the lookup again.
	public java.lang.String getCertificateIssuerName() {
		if ((pcGetcertificateIssuerName(this) == null) && (element != null)) {
			Node issuerNameNode = getElement().selectSingleNode(
					getX509IssuerNameXPath());
			pcSetcertificateIssuerName(
					this,
					issuerNameNode == null ? null : issuerNameNode.getText().trim());
			if (logger.isDebugEnabled()) {
				logger
						.debug("Built certificateIssuerName from XML element: "
								+ pcGetcertificateIssuerName(this));
			}
		}
		return pcGetcertificateIssuerName(this);
	}

	public void setCertificateIssuerName(String certificateIssuerName) {
		pcSetcertificateIssuerName(this, certificateIssuerName);
	}

	// Lazy lookup as for the issuer name. For example, node text " 12345 " is trimmed, stored as
	// "12345", and returned as BigInteger 12345. Text that is not a decimal integer makes the
	// BigInteger constructor throw NumberFormatException.
	public java.math.BigInteger getCertificateSerialNumber() {
		if ((pcGetcertificateSerialNumber(this) == null) && (element != null)) {
			Node serialNumberNode = getElement().selectSingleNode(
					getX509SerialNumberXPath());
			pcSetcertificateSerialNumber(
					this, serialNumberNode == null ? null :
							serialNumberNode.getText().trim());
			if (logger.isDebugEnabled()) {
				logger
						.debug("Built certificateSerialNumber from XML element: "
								+ pcGetcertificateSerialNumber(this));
			}
		}
		return pcGetcertificateSerialNumber(this) == null ? null : 
				new BigInteger(pcGetcertificateSerialNumber(this));
	}

	// The argument must be non-null because toString is called on it. It is stored in decimal
	// form.
	public void setCertificateSerialNumber(
			java.math.BigInteger certificateSerialNumber) {
		pcSetcertificateSerialNumber(this, certificateSerialNumber.toString());
	}

	// Copies both values from the transient element into the persistent fields, so they can be
	// stored and serialized once the element is gone.
	public void populateFields() {
		this.getCertificateIssuerName();
		this.getCertificateSerialNumber();
	}

	// Reads the raw fields and does not trigger the lazy XML lookup. Each value that is present is
	// followed by ", ", so the result is empty when neither value is set.
	@Override
	public String toString() {
		StringBuilder retVal = new StringBuilder();
		if (pcGetcertificateIssuerName(this) != null) {
			retVal.append("certificateIssuerName=").append(
					pcGetcertificateIssuerName(this)).append(", ");
		}
		if (pcGetcertificateSerialNumber(this) != null) {
			retVal.append("certificateSerialNumber=").append(
					pcGetcertificateSerialNumber(this)).append(", ");
		}
		return retVal.toString();
	}

	// Adds the raw fields, the serial number as its string form, and either may be null if
	// populateFields or a setter has not run.
	protected ExtendedEventContent populateExtendedEventContent(
			ExtendedEventContent eventContent) {
		eventContent.add("CertIssuerName", pcGetcertificateIssuerName(this));
		eventContent.add("CertSerialNumber",
				pcGetcertificateSerialNumber(this));
		return eventContent;
	}

	// Uses the stored field, not the element, so the value must already be populated. Null, empty
	// or blank values are rejected with DocumentException before the factory is touched.
	protected Element createX509IssuerNameElement() throws DocumentException {
		if (StringUtil.isNullEmptyOrBlank(pcGetcertificateIssuerName(this))) {
			throw new DocumentException(
					"Can not create X509IssuerName element without issuer name");
		}
		Element issuerElem = getDocumentFactory().createElement(
				"ds:X509IssuerName");
		issuerElem.addText(pcGetcertificateIssuerName(this));
		return issuerElem;
	}

	// Same rule as the issuer element. The text is the stored decimal string, unchanged.
	protected Element createX509SerialNumberElement() throws DocumentException {
		if (StringUtil.isNullEmptyOrBlank(pcGetcertificateSerialNumber(this))) {
			throw new DocumentException(
					"Can not create X509SerialNumber element without serial number");
		}
		Element serialElem = getDocumentFactory().createElement(
				"ds:X509SerialNumber");
		serialElem.addText(pcGetcertificateSerialNumber(this));
		return serialElem;
	}

	// Evaluated with selectSingleNode against this object's element, so the expression is relative
	// to that element and only the first match is used.
	protected abstract String getX509IssuerNameXPath();

	protected abstract String getX509SerialNumberXPath();

	protected EdiintCemDocument getDocument() {
		return document;
	}

	protected Element getElement() {
		return element;
	}

	/**
	 * @return Returns the documentFactory.
	 */
	public DocumentFactory getDocumentFactory() {
		return this.documentFactory;
	}

	/**
	 * @param documentFactory
	 *            The documentFactory to set.
	 */
	public void setDocumentFactory(DocumentFactory documentFactory) {
		this.documentFactory = documentFactory;
	}

	// Delegates to the owning document, which is only present on instances built with the
	// protected constructor.
	protected String getEdiintCemNamespacePrefix() {
		return document.getEdiintCemNamespacePrefix();
	}

	protected String getXmlDsigNamespacePrefix() {
		return document.getXmlDsigNamespacePrefix();
	}

	//----------------------------------------------------------------------------
	// OpenJPA Enhancement
	//----------------------------------------------------------------------------

	private static Class pcPCSuperclass;

	// Cache for the String class, filled on first use by the initializer of pcFieldTypes.
	static Class stringClass;

	// Zero because no managed fields come from a superclass, so local switch index i equals the
	// absolute field index.
	private static int pcInheritedFieldCount = 0;

	static Class entityClass;

	// Array position defines each field's index in every switch and accessor below. This array,
	// pcFieldTypes and pcFieldFlags must stay in the same order.
	private static String[] pcFieldNames = new String[] { "certificateIssuerName",
			"certificateSerialNumber", "jpaId", "jpaVersion" };

	private static Class[] pcFieldTypes = new Class[] {
			(stringClass != null) ? stringClass
					: (stringClass = classForName("java.lang.String")),
			(stringClass != null) ? stringClass
					: (stringClass = classForName("java.lang.String")),
			Long.TYPE, Integer.TYPE };

	private static byte[] pcFieldFlags = new byte[] { 26, 26, 26, 21 };

	private transient Object pcDetachedState;

	static {
		// Registers the field metadata with OpenJPA's PCRegistry when the class loads, under the
		// alias "EdiintCemTrustRequestResponse".
		PCRegistry.register((entityClass != null) ? entityClass
				: (entityClass = classForName("com.elronor.ediintmsg.cem.EdiintCemTrustRequestResponse")),
				pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass,
				"EdiintCemTrustRequestResponse", null);
	}

	public int pcGetEnhancementContractVersion() {
		return 2;
	}

	// Turns ClassNotFoundException into NoClassDefFoundError, an unchecked Error, so the lookup
	// can run inside static initializers.
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e
					.getMessage());
		}
	}

	// Resets all four managed fields to their Java defaults.
	protected void pcClearFields() {
		this.certificateIssuerName = null;
		this.certificateSerialNumber = null;
		this.jpaId = 0L;
		this.jpaVersion = 0;
	}

	// Set whenever the version is assigned, through pcReplaceField or pcSetjpaVersion, so
	// pcIsDetached can tell that a version was assigned even when it is 0.
	protected transient boolean pcVersionInit;
	protected transient StateManager pcStateManager;

	// Always throws UserException. The class is abstract, so no instance is created here.
	public PersistenceCapable pcNewInstance(
			StateManager stateManager, Object objectId,
			boolean clearFields) {
		throw new UserException();
	}

	public PersistenceCapable pcNewInstance(
			StateManager stateManager, boolean clearFields) {
		throw new UserException();
	}

	protected static int pcGetManagedFieldCount() {
		return 4;
	}

	// The state manager supplies the new value. For example, fieldIndex 3 gives i = 3 - 0 = 3, so
	// jpaVersion is replaced and pcVersionInit is set. Negative or out-of-range indices throw
	// IllegalArgumentException.
	public void pcReplaceField(int fieldIndex) {
		int i = fieldIndex - pcInheritedFieldCount;
		if (i < 0)
			throw new IllegalArgumentException();
		switch (i) {
		case 0:
			this.certificateIssuerName = this.pcStateManager.replaceStringField(
					this, fieldIndex);
			break;
		case 1:
			this.certificateSerialNumber = this.pcStateManager.replaceStringField(
					this, fieldIndex);
			break;
		case 2:
			this.jpaId = this.pcStateManager.replaceLongField(
					this, fieldIndex);
			break;
		case 3:
			this.jpaVersion = this.pcStateManager.replaceIntField(
					this, fieldIndex);
			this.pcVersionInit = true;
			break;
		default:
			throw new IllegalArgumentException();
		}
	}

	// Replaces fields in the order given, one pcReplaceField call each.
	public void pcReplaceFields(int[] fieldIndices) {
		for (int i = 0; i < fieldIndices.length; i++)
			pcReplaceField(fieldIndices[i]);
	}

	// Passes the current value of the indexed field to the state manager, which is the reverse of
	// pcReplaceField.
	public void pcProvideField(int fieldIndex) {
		int i = fieldIndex - pcInheritedFieldCount;
		if (i < 0)
			throw new IllegalArgumentException();
		switch (i) {
		case 0:
			this.pcStateManager.providedStringField(this, fieldIndex,
					this.certificateIssuerName);
			break;
		case 1:
			this.pcStateManager.providedStringField(this, fieldIndex,
					this.certificateSerialNumber);
			break;
		case 2:
			this.pcStateManager.providedLongField(this, fieldIndex,
					this.jpaId);
			break;
		case 3:
			this.pcStateManager.providedIntField(this, fieldIndex,
					this.jpaVersion);
			break;
		default:
			throw new IllegalArgumentException();
		}
	}

	public void pcProvideFields(int[] fieldIndices) {
		for (int i = 0; i < fieldIndices.length; i++)
			pcProvideField(fieldIndices[i]);
	}

	// Direct field copy with no state manager notification. Index handling matches pcReplaceField.
	protected void pcCopyField(
			EdiintCemTrustRequestResponse other, int fieldIndex) {
		int i = fieldIndex - pcInheritedFieldCount;
		if (i < 0)
			throw new IllegalArgumentException();
		switch (i) {
		case 0:
			this.certificateIssuerName = other.certificateIssuerName;
			break;
		case 1:
			this.certificateSerialNumber = other.certificateSerialNumber;
			break;
		case 2:
			this.jpaId = other.jpaId;
			break;
		case 3:
			this.jpaVersion = other.jpaVersion;
			break;
		default:
			throw new IllegalArgumentException();
		}
	}

	// When the state managers differ, IllegalArgumentException comes first. When both are null,
	// that check passes and IllegalStateException follows.
	public void pcCopyFields(Object source,
			int[] fieldIndices) {
		EdiintCemTrustRequestResponse other = (EdiintCemTrustRequestResponse) source;
		if (other.pcStateManager != this.pcStateManager)
			throw new IllegalArgumentException();
		if (this.pcStateManager == null)
			throw new IllegalStateException();
		for (int i = 0; i < fieldIndices.length; i++)
			pcCopyField(other,
					fieldIndices[i]);
	}

	public Object pcGetGenericContext() {
		if (this.pcStateManager == null)
			return null;
		return this.pcStateManager.getGenericContext();
	}

	public Object pcFetchObjectId() {
		if (this.pcStateManager == null) {
			return null;
		}
		return this.pcStateManager.fetchObjectId();
	}

	public boolean pcIsDeleted() {
		if (this.pcStateManager == null) {
			return false;
		}
		return this.pcStateManager.isDeleted();
	}

	// RedefinitionHelper.dirtyCheck runs before isDirty, so the manager can detect changes before
	// it answers.
	public boolean pcIsDirty() {
		if (this.pcStateManager == null)
			return false;
		StateManager sm = this.pcStateManager;
		RedefinitionHelper.dirtyCheck(sm);
		return sm.isDirty();
	}

	public boolean pcIsNew() {
		if (this.pcStateManager == null)
			return false;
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
		if (this.pcStateManager == null)
			return false;
		return this.pcStateManager.serializing();
	}

	public void pcDirty(String fieldName) {
		if (this.pcStateManager == null)
			return;
		this.pcStateManager.dirty(fieldName);
	}

	public StateManager pcGetStateManager() {
		return this.pcStateManager;
	}

	// Without a state manager, the boxed field value is returned. With one, the manager's version
	// is returned.
	public Object pcGetVersion() {
		if (this.pcStateManager == null)
			return new Integer(this.jpaVersion);
		return this.pcStateManager.getVersion();
	}

	// Synchronized so that two replacements cannot race. An existing manager decides what replaces
	// it, and only an unmanaged instance takes the argument directly.
	public synchronized void pcReplaceStateManager(
			StateManager stateManager) throws SecurityException {
		if (this.pcStateManager != null) {
			this.pcStateManager = this.pcStateManager.replaceStateManager(stateManager);
			return;
		}
		this.pcStateManager = stateManager;
	}

	// Always throws InternalException. Object ids are only copied from an id into fields, never
	// the other way.
	public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier,
			Object objectId) {
		throw new InternalException();
	}

	public void pcCopyKeyFieldsToObjectId(Object objectId) {
		throw new InternalException();
	}

	// The object id must be a LongId. Its value goes to key field index 2 (jpaId), offset by
	// pcInheritedFieldCount.
	public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer,
			Object objectId) {
		LongId longId = (LongId) objectId;
		consumer.storeLongField(2 + pcInheritedFieldCount,
				longId.getId());
	}

	public void pcCopyKeyFieldsFromObjectId(Object objectId) {
		LongId longId = (LongId) objectId;
		this.jpaId = longId.getId();
	}

	// The key must be a String, otherwise the cast throws ClassCastException. It is wrapped with
	// this entity class as the id type.
	public Object pcNewObjectIdInstance(Object key) {
		return new LongId((entityClass != null) ? entityClass
				: (entityClass = classForName("com.elronor.ediintmsg.cem.EdiintCemTrustRequestResponse")),
				(String) key);
	}

	public Object pcNewObjectIdInstance() {
		return new LongId((entityClass != null) ? entityClass
				: (entityClass = classForName("com.elronor.ediintmsg.cem.EdiintCemTrustRequestResponse")),
				this.jpaId);
	}

	// Field accessor pattern used for all four fields. With no manager the field is read directly,
	// otherwise accessingField is called first so the manager can load the field before it is
	// returned.
	private static final String pcGetcertificateIssuerName(
			EdiintCemTrustRequestResponse instance) {
		if (instance.pcStateManager == null)
			return instance.certificateIssuerName;
		instance.pcStateManager.accessingField(pcInheritedFieldCount + 0);
		return instance.certificateIssuerName;
	}

	// Setter pattern. When managed, the old and new values are handed to settingStringField
	// instead of assigning the field here.
	private static final void pcSetcertificateIssuerName(
			EdiintCemTrustRequestResponse instance,
			String value) {
		if (instance.pcStateManager == null) {
			instance.certificateIssuerName = value;
			return;
		}
		instance.pcStateManager.settingStringField(
				instance,
				pcInheritedFieldCount + 0,
				instance.certificateIssuerName, value, 0);
	}

	private static final String pcGetcertificateSerialNumber(
			EdiintCemTrustRequestResponse instance) {
		if (instance.pcStateManager == null)
			return instance.certificateSerialNumber;
		instance.pcStateManager.accessingField(pcInheritedFieldCount + 1);
		return instance.certificateSerialNumber;
	}

	private static final void pcSetcertificateSerialNumber(
			EdiintCemTrustRequestResponse instance,
			String value) {
		if (instance.pcStateManager == null) {
			instance.certificateSerialNumber = value;
			return;
		}
		instance.pcStateManager.settingStringField(
				instance,
				pcInheritedFieldCount + 1,
				instance.certificateSerialNumber, value, 0);
	}

	private static final long pcGetjpaId(
			EdiintCemTrustRequestResponse instance) {
		if (instance.pcStateManager == null)
			return instance.jpaId;
		instance.pcStateManager.accessingField(pcInheritedFieldCount + 2);
		return instance.jpaId;
	}

	private static final void pcSetjpaId(
			EdiintCemTrustRequestResponse instance,
			long value) {
		if (instance.pcStateManager == null) {
			instance.jpaId = value;
			return;
		}
		instance.pcStateManager.settingLongField(
				instance, pcInheritedFieldCount + 2,
				instance.jpaId, value, 0);
	}

	private static final int pcGetjpaVersion(
			EdiintCemTrustRequestResponse instance) {
		if (instance.pcStateManager == null)
			return instance.jpaVersion;
		instance.pcStateManager.accessingField(pcInheritedFieldCount + 3);
		return instance.jpaVersion;
	}

	private static final void pcSetjpaVersion(
			EdiintCemTrustRequestResponse instance,
			int value) {
		// An unmanaged version assignment also sets pcVersionInit.
		if (instance.pcStateManager == null) {
			instance.jpaVersion = value;
			instance.pcVersionInit = true;
			return;
		}
		instance.pcStateManager.settingIntField(
				instance, pcInheritedFieldCount + 3,
				instance.jpaVersion, value, 0);
	}

	// Checks run in order: the state manager's answer, then non-null detached state other than
	// DESERIALIZED, then a nonzero version, then pcVersionInit. If none applies, it returns null,
	// meaning the state cannot be determined.
	public Boolean pcIsDetached() {
		if (this.pcStateManager != null) {
			if (this.pcStateManager.isDetached()) {
				return Boolean.TRUE;
			}
			return Boolean.FALSE;
		}

		if ((pcGetDetachedState() != null)
				&& (pcGetDetachedState() != PersistenceCapable.DESERIALIZED))
			return Boolean.TRUE;
		if (this.jpaVersion != 0) {
			return Boolean.TRUE;
		}
		if (this.pcVersionInit) {
			return Boolean.TRUE;
		}
		return null;
	}

	public Object pcGetDetachedState() {
		return this.pcDetachedState;
	}

	public void pcSetDetachedState(Object detachedState) {
		this.pcDetachedState = detachedState;
	}

	// Reads back in exactly the order writeExternal writes: unmanaged data, detached state, state
	// manager, issuer, serial, id, version.
	public void readExternal(ObjectInput in) throws IOException,
		java.lang.ClassNotFoundException
    {
        // Subclass hook. It must read exactly what pcWriteUnmanaged writes.
        pcReadUnmanaged(in);

        pcSetDetachedState(in.readObject());
        pcReplaceStateManager((StateManager)in.readObject());

        this.certificateIssuerName = (String) in.readObject();

        this.certificateSerialNumber = (String) in.readObject();

        this.jpaId = in.readLong();

        this.jpaVersion = in.readInt();

    }

    // Does nothing here. Subclasses that override it must pair it with pcWriteUnmanaged.
    protected void pcReadUnmanaged(ObjectInput in) throws IOException,
		java.lang.ClassNotFoundException {
    // default impl is a no-op
    }

    // With no state manager, this writes detached state and a null manager, then the four fields.
    // With a manager, writeDetached may take over the whole write.
    public void writeExternal(ObjectOutput out)
		throws IOException {
        pcWriteUnmanaged(out);

        // If this instance is currently managed, then tell the pc implementation
        // to persist any state necessary to re-establish an association.

        if (pcStateManager != null) {
            // A true result means the state manager has already written the stream, so the field
            // writes below are skipped.
            if (pcStateManager.writeDetached(out))
                    return;
        } else {
            out.writeObject(pcGetDetachedState());

            // Null goes in the state manager slot, so readExternal's second readObject gets null
            // and leaves the instance unmanaged.
            out.writeObject(null);
        }

        out.writeObject(this.certificateIssuerName);

        out.writeObject(this.certificateSerialNumber);

        out.writeLong(this.jpaId);

        out.writeInt(this.jpaVersion);

    }

    // Does nothing here. This is where a subclass writes data that is not managed, ahead of the
    // managed fields.
    protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
   // default implementation is a no-op
    }


}
