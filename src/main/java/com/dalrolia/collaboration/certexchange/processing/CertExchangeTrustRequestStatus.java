/*
 * Persists the processing status of a received trust request (its trust response, review method,
 * delivery time and the core id of the stored delivery message) as a JPA entity that implements
 * OpenJPA's PersistenceCapable contract. Public accessors reach the managed fields only through
 * static pcGet/pcSet helpers. These read or write the field directly when no StateManager is
 * attached, and otherwise notify the StateManager so it can load lazily and track changes. One
 * field numbering, offset by pcInheritedFieldCount, is shared by the metadata arrays, the
 * replace/provide/copy switches, the helpers and the Externalizable stream order.
 */
package com.dalrolia.collaboration.certexchange.processing;

import com.dalrolia.collaboration.certexchange.CertExchangeTrustResponse;
import com.elronor.collaboration.Message;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.persistence.AbstractPersistableObject;

import java.io.Externalizable;
import java.util.Date;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.Dependent;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * Encapsulates the processing status of a TrustRequest once the certificate exchange system has received it.
 * <P>
 * NOTE: Must change the pcInheritedFieldCount to use the correct offset into the managed field array. This will be 0 if the super class is AbstractPersistableObject
 */
@Entity
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {
		"NP_BOOLEAN_RETURN_NULL", "DM_NUMBER_CTOR" }, justification = "this findbug is in the OpenJPA code, not fixable from our code.")
@Table(name = "certexchTrustRequestStatus")
public class CertExchangeTrustRequestStatus extends AbstractPersistableObject implements PersistenceCapable,
		Externalizable
{

	// Stored by constant name because reviewMethod is mapped with EnumType.STRING, so renaming a
	// constant changes the value written to and expected from the ReviewMethod column.
	public enum ReviewMethod
	{
		AUTOMATIC, MANUAL
	}

	private static final Logger logger = Logger.getLogger(CertExchangeTrustRequestStatus.class);

	// Primary key assigned by JPA on persist and mirrored into a LongId object id; no public
	// setter exists, so it stays 0 until the entity is persisted or loaded.
	@Id
	@GeneratedValue
	@Column(name = "OID")
	private long jpaId;

	// Optimistic-lock counter kept by JPA; pcIsDetached also treats a nonzero value as a sign the
	// instance was once persistent.
	@Version
	@Column(name = "JdoVersion")
	private int jpaVersion;

	// Lazily fetched; persisting or removing this status cascades to the response, and marking it
	// dependent lets OpenJPA delete the response along with this row. The join column is
	// non-nullable, so a status cannot be stored without a response.
	@OneToOne(fetch = FetchType.LAZY, cascade = { CascadeType.PERSIST, CascadeType.REMOVE })
	@JoinColumn(name = "TrustResponseOID", nullable = false)
	@Dependent(value = true)
	private CertExchangeTrustResponse trustResponse;

	@Enumerated(EnumType.STRING)
	@Column(name = "ReviewMethod")
	private ReviewMethod reviewMethod;

	// Held as epoch milliseconds, with 0 meaning "not set"; the Date accessors convert to and from
	// this form.
	@Column(name = "DeliveryTime")
	private long deliveryTime;

	// Core id used by getDeliveryMessage to look up the Message; the Message object itself is not
	// a persisted column.
	@Column(name = "DeliveryMsgCoreId")
	private String deliveryMessageCoreId;

	// The delivery message stored in the Message table.
	private transient Message deliveryMessage;

	/**
	 * @return the jpaId
	 */
	public long getJpaId()
	{
		return pcGetjpaId(this);
	}

	/**
	 * @return the jpaVersion
	 */
	public int getJpaVersion()
	{
		return pcGetjpaVersion(this);
	}

	/**
	 * @return the trustResponse
	 */
	public CertExchangeTrustResponse getTrustResponse()
	{
		return pcGettrustResponse(this);
	}

	/**
	 * @param trustResponse
	 *            the trustResponse to set
	 */
	public void setTrustResponse(CertExchangeTrustResponse trustResponse)
	{
		pcSettrustResponse(this, trustResponse);
	}

	/**
	 * @return the reviewMethod
	 */
	public ReviewMethod getReviewMethod()
	{
		return pcGetreviewMethod(this);
	}

	/**
	 * @param reviewMethod
	 *            the reviewMethod to set
	 */
	public void setReviewMethod(ReviewMethod reviewMethod)
	{
		pcSetreviewMethod(this, reviewMethod);
	}

	/**
	 * @return the deliveryTime
	 */
	public Date getDeliveryTime()
	{
		// Reads the helper twice so lazy loading is triggered before either use; a stored 0 is
		// returned as null, so a Date at exactly epoch zero also reads back as null.
		return (pcGetdeliveryTime(this) == 0L) ? null : new Date(pcGetdeliveryTime(this));
	}

	/**
	 * @param deliveryTime
	 *            the deliveryTime to set
	 */
	public void setDeliveryTime(Date deliveryTime)
	{
		// Null is stored as 0 so that getDeliveryTime returns null again; for example new
		// Date(1000) stores 1000.
		pcSetdeliveryTime(this, (deliveryTime == null) ? 0L : deliveryTime.getTime());
	}

	/**
	 * The ID of the delivery message stored in the Message table.
	 * 
	 * @return the deliveryMessageCoreId
	 */
	public String getDeliveryMessageCoreId()
	{
		return pcGetdeliveryMessageCoreId(this);
	}

	/**
	 * The ID of the delivery message stored in the Message table.
	 * 
	 * @param deliveryMessageCoreId the ID of the delivery message stored in the Message table.
	 */
	public void setDeliveryMessageCoreId(String deliveryMessageCoreId)
	{
		pcSetdeliveryMessageCoreId(this, deliveryMessageCoreId);
		// Drops the cached Message so the next getDeliveryMessage call looks it up using the new
		// core id instead of returning the one for the old id.
		this.deliveryMessage = null;
	}

	/**
	 * @return the deliveryMessage
	 */
	public Message getDeliveryMessage()
	{
		// Only a non-null result is cached, so if the lookup returns null it is repeated on every
		// call until it finds a message.
		if (deliveryMessage == null)
		{
			// Looks the message up by the persisted core id.
			deliveryMessage = Message.getInstanceCoreId(pcGetdeliveryMessageCoreId(this), false);
		}
		return deliveryMessage;
	}

	/** {@inheritDoc} */
	@Override
	public String toString()
	{
		// Each present field is appended followed by ", ", and null fields are skipped entirely.
		StringBuilder buffer = new StringBuilder();
		if (pcGettrustResponse(this) != null)
		{
			buffer.append("trustResponse=<").append(pcGettrustResponse(this)).append(">, ");
		}
		if (pcGetreviewMethod(this) != null)
		{
			buffer.append("reviewMethod=").append(pcGetreviewMethod(this)).append(", ");
		}
		if (getDeliveryTime() != null)
		{
			buffer.append("deliveryTime=").append(getDeliveryTime()).append(", ");
		}
		if (pcGetdeliveryMessageCoreId(this) != null)
		{
			buffer.append("deliveryMessageCoreId=").append(pcGetdeliveryMessageCoreId(this)).append(", ");
		}
		// Strips the trailing ", " left by the last appended field; for example
		// "reviewMethod=MANUAL, " becomes "reviewMethod=MANUAL". When every field is null the
		// buffer is empty and nothing is deleted.
		if (buffer.length() > 0)
		{
			buffer.delete(buffer.length() - 2, buffer.length());
		}
		return buffer.toString();
	}

	public ExtendedEventContent getExtendedEventContent()
	{
		// Builds event content under the name "TrustRequestStatus", nesting the trust response's
		// own content when one is set.
		ExtendedEventContent content = new ExtendedEventContent("TrustRequestStatus");
		if (pcGettrustResponse(this) != null)
		{
			content.add(pcGettrustResponse(this).getExtendedEventContent());
		}
		// Review method and core id are added even when null, while delivery time and trust
		// response are added only when present.
		content.add("ReviewMethod", pcGetreviewMethod(this));
		if (getDeliveryTime() != null)
		{
			content.add("DeliveryTime", getDeliveryTime());
		}
		content.add("deliveryMessageCoreId", pcGetdeliveryMessageCoreId(this));
		return content;
	}

	//This method is added by the OpenJPA enhancer
	public int pcGetEnhancementContractVersion()
	{
		return 2;
	}

	// Resolves a class by name, rethrowing ClassNotFoundException as NoClassDefFoundError so it
	// can be used inside static field initializers.
	static Class loadClass(String clsName)
	{
		try
		{
			return Class.forName(clsName);
		}
		catch (java.lang.ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	// Resets every managed field to its Java default; the transient deliveryMessage cache is left
	// untouched.
	protected void pcClearFields()
	{
		deliveryMessageCoreId = null;
		deliveryTime = 0L;
		jpaId = 0L;
		jpaVersion = 0;
		reviewMethod = null;
		trustResponse = null;
	}

	// Creates a fresh instance bound to the given StateManager, optionally cleared, with its jpaId
	// taken from the LongId object id.
	public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear)
	{
		CertExchangeTrustRequestStatus result = new CertExchangeTrustRequestStatus();
		if (clear)
		{
			result.pcClearFields();
		}
		result.pcStateManager = sm;
		// Fills jpaId from the id so the new instance knows its key before any field is loaded.
		result.pcCopyKeyFieldsFromObjectId(oid);
		return result;
	}

	// Same as the overload above but leaves the key unset, for instances whose id is not yet
	// known.
	public PersistenceCapable pcNewInstance(StateManager sm, boolean clear)
	{
		CertExchangeTrustRequestStatus result = new CertExchangeTrustRequestStatus();
		if (clear)
		{
			result.pcClearFields();
		}
		result.pcStateManager = sm;
		return result;
	}

	// Number of managed fields; it matches the length of pcFieldNames, pcFieldTypes and
	// pcFieldFlags and the six switch cases below.
	protected static int pcGetManagedFieldCount()
	{
		return 6;
	}

	private static final int pcInheritedFieldCount = 0;

	// Field order defines the managed indices: 0 deliveryMessageCoreId, 1 deliveryTime, 2 jpaId, 3
	// jpaVersion, 4 reviewMethod, 5 trustResponse. The types, the switches, the helpers and the
	// serialized order must follow the same order.
	private static String[] pcFieldNames = { "deliveryMessageCoreId", "deliveryTime", "jpaId", "jpaVersion",
			"reviewMethod", "trustResponse" };

	// Reference types are resolved through loadClass and cached in the static Class fields
	// declared near the end of the class; primitives use their literal class.
	private static Class[] pcFieldTypes = {
			(CertExchangeTrustRequestStatus.stringClass != null) ? CertExchangeTrustRequestStatus.stringClass
					: (CertExchangeTrustRequestStatus.stringClass = loadClass("java.lang.String")), long.class,
			long.class, int.class,
			(CertExchangeTrustRequestStatus.reviewMethodClass != null) ? CertExchangeTrustRequestStatus.reviewMethodClass
					: (CertExchangeTrustRequestStatus.reviewMethodClass = loadClass("com.dalrolia.collaboration.certexchange.processing.CertExchangeTrustRequestStatus$ReviewMethod")),
			(CertExchangeTrustRequestStatus.trustResponseClass != null) ? CertExchangeTrustRequestStatus.trustResponseClass
					: (CertExchangeTrustRequestStatus.trustResponseClass = loadClass("com.dalrolia.collaboration.certexchange.CertExchangeTrustResponse")), };

	// One flag entry per managed field, in the same index order as pcFieldNames.
	private static byte[] pcFieldFlags = { 26, 26, 26, 21, 26, 21, };

	private static Class pcPCSuperclass = null;

	static
	{
		// Registers the field metadata with OpenJPA's PCRegistry, together with an instance whose
		// pcNewInstance methods can create further instances. The null superclass matches
		// pcInheritedFieldCount being 0.
		PCRegistry.register((CertExchangeTrustRequestStatus.ownClass != null) ? CertExchangeTrustRequestStatus.ownClass
				: (CertExchangeTrustRequestStatus.ownClass = loadClass("com.dalrolia.collaboration.certexchange.processing.CertExchangeTrustRequestStatus")),
				CertExchangeTrustRequestStatus.pcFieldNames, CertExchangeTrustRequestStatus.pcFieldTypes,
				CertExchangeTrustRequestStatus.pcFieldFlags, CertExchangeTrustRequestStatus.pcPCSuperclass,
				"CertExchangeTrustRequestStatus", new CertExchangeTrustRequestStatus());
	}

	public void pcReplaceField(int index)
	{
		// Converts the absolute field index into this class's local index; any index below the
		// inherited count, or above 5, is rejected with IllegalArgumentException.
		int i = index - CertExchangeTrustRequestStatus.pcInheritedFieldCount;
		if (i < 0)
		{
			throw new IllegalArgumentException();
		}
		switch (i)
		{
		case 0:
			this.deliveryMessageCoreId = this.pcStateManager.replaceStringField(this, index);
			return;
		case 1:
			this.deliveryTime = this.pcStateManager.replaceLongField(this, index);
			return;
		case 2:
			this.jpaId = this.pcStateManager.replaceLongField(this, index);
			return;
		case 3:
			this.jpaVersion = this.pcStateManager.replaceIntField(this, index);
			// Records that the version was set, which pcIsDetached checks even when jpaVersion is
			// 0.
			this.pcVersionInit = true;
			return;
		case 4:
			this.reviewMethod = (ReviewMethod) this.pcStateManager.replaceObjectField(this, index);
			return;
		case 5:
			this.trustResponse = (CertExchangeTrustResponse) this.pcStateManager.replaceObjectField(this, index);
			return;
		}
		throw new IllegalArgumentException();
	}

	// Set whenever the version field is assigned by the StateManager or by pcSetjpaVersion; read
	// by pcIsDetached.
	protected transient boolean pcVersionInit;

	// Detached state handed in by OpenJPA; it is written and read by the Externalizable methods.
	private transient Object pcDetachedState;

	// Null while the instance is unmanaged; every helper and query method branches on it.
	protected transient StateManager pcStateManager;

	// Applies pcReplaceField to each index in turn; an invalid index throws partway through,
	// leaving earlier fields already replaced.
	public void pcReplaceFields(int[] fields)
	{
		for (int i = 0; i < fields.length; i++)
		{
			this.pcReplaceField(fields[i]);
		}
	}

	// Hands the current raw value of one field to the StateManager, using the same index numbering
	// as pcReplaceField.
	public void pcProvideField(int index)
	{
		int i = index - CertExchangeTrustRequestStatus.pcInheritedFieldCount;
		if (i < 0)
		{
			throw new IllegalArgumentException();
		}
		switch (i)
		{
		case 0:
			this.pcStateManager.providedStringField(this, index, this.deliveryMessageCoreId);
			return;
		case 1:
			this.pcStateManager.providedLongField(this, index, this.deliveryTime);
			return;
		case 2:
			this.pcStateManager.providedLongField(this, index, this.jpaId);
			return;
		case 3:
			this.pcStateManager.providedIntField(this, index, this.jpaVersion);
			return;
		case 4:
			this.pcStateManager.providedObjectField(this, index, this.reviewMethod);
			return;
		case 5:
			this.pcStateManager.providedObjectField(this, index, this.trustResponse);
			return;
		}
		throw new IllegalArgumentException();
	}

	public void pcProvideFields(int[] fields)
	{
		for (int i = 0; i < fields.length; i++)
		{
			this.pcProvideField(fields[i]);
		}
	}

	// Copies one raw field value from another instance, bypassing both helpers and StateManager
	// notification.
	protected void pcCopyField(CertExchangeTrustRequestStatus objectBeingCopied, int index)
	{
		int i = index - CertExchangeTrustRequestStatus.pcInheritedFieldCount;
		if (i < 0)
		{
			throw new IllegalArgumentException();
		}
		switch (i)
		{
		case 0:
			this.deliveryMessageCoreId = objectBeingCopied.deliveryMessageCoreId;
			return;
		case 1:
			this.deliveryTime = objectBeingCopied.deliveryTime;
			return;
		case 2:
			this.jpaId = objectBeingCopied.jpaId;
			return;
		case 3:
			this.jpaVersion = objectBeingCopied.jpaVersion;
			return;
		case 4:
			this.reviewMethod = objectBeingCopied.reviewMethod;
			return;
		case 5:
			this.trustResponse = objectBeingCopied.trustResponse;
			return;
		}
		throw new IllegalArgumentException();
	}

	public void pcCopyFields(Object objectBeingCopied, int[] fields)
	{
		CertExchangeTrustRequestStatus other = (CertExchangeTrustRequestStatus) objectBeingCopied;
		// Copying is allowed only between instances sharing the same StateManager, and that
		// manager must not be null.
		if (other.pcStateManager != this.pcStateManager)
		{
			throw new IllegalArgumentException();
		}
		if (this.pcStateManager == null)
		{
			throw new IllegalStateException();
		}
		for (int j = 0; j < fields.length; j++)
		{
			this.pcCopyField(other, fields[j]);
		}
	}

	public Object pcGetGenericContext()
	{
		if (this.pcStateManager == null)
		{
			return null;
		}
		return this.pcStateManager.getGenericContext();
	}

	@Override
	public Object pcFetchObjectId()
	{
		if (this.pcStateManager == null)
		{
			return null;
		}
		return this.pcStateManager.fetchObjectId();
	}

	@Override
	public boolean pcIsDeleted()
	{
		if (this.pcStateManager == null)
		{
			return false;
		}
		return this.pcStateManager.isDeleted();
	}

	public boolean pcIsDirty()
	{
		if (this.pcStateManager == null)
		{
			return false;
		}
		StateManager sm = this.pcStateManager;
		// Gives RedefinitionHelper a chance to detect changes before the StateManager is asked
		// whether the instance is dirty.
		RedefinitionHelper.dirtyCheck(sm);
		return sm.isDirty();
	}

	public boolean pcIsNew()
	{
		if (this.pcStateManager == null)
		{
			return false;
		}
		return this.pcStateManager.isNew();
	}

	public boolean pcIsPersistent()
	{
		if (this.pcStateManager == null)
		{
			return false;
		}
		return this.pcStateManager.isPersistent();
	}

	public boolean pcIsTransactional()
	{
		if (this.pcStateManager == null)
		{
			return false;
		}
		return this.pcStateManager.isTransactional();
	}

	public boolean pcSerializing()
	{
		if (this.pcStateManager == null)
		{
			return false;
		}
		return this.pcStateManager.serializing();
	}

	public void pcDirty(String fieldName)
	{
		if (this.pcStateManager == null)
		{
			return;
		}
		this.pcStateManager.dirty(fieldName);
	}

	@Override
	public StateManager pcGetStateManager()
	{
		return this.pcStateManager;
	}

	// Unmanaged instances report their own jpaVersion, boxed as an Integer; managed ones defer to
	// the StateManager.
	public Object pcGetVersion()
	{
		if (this.pcStateManager == null)
		{
			return new Integer(this.jpaVersion);
		}
		return this.pcStateManager.getVersion();
	}

	// Synchronized so concurrent replacements cannot interleave; an existing manager decides what
	// replaces it, and only an unmanaged instance takes sm directly.
	public synchronized void pcReplaceStateManager(StateManager sm) throws SecurityException
	{
		if (this.pcStateManager != null)
		{
			this.pcStateManager = this.pcStateManager.replaceStateManager(sm);
			return;
		}
		this.pcStateManager = sm;
	}

	// Both overloads throw InternalException, so key fields are never pushed from this object into
	// an object id.
	public void pcCopyKeyFieldsToObjectId(FieldSupplier fm, Object oid)
	{
		throw new InternalException();
	}

	public void pcCopyKeyFieldsToObjectId(Object oid)
	{
		throw new InternalException();
	}

	// Stores the LongId value into field index 2 (jpaId) through the consumer; oid must be a
	// LongId or the cast fails.
	public void pcCopyKeyFieldsFromObjectId(FieldConsumer fm, Object oid)
	{
		LongId o = (LongId) oid;
		fm.storeLongField(2 + CertExchangeTrustRequestStatus.pcInheritedFieldCount, o.getId());
	}

	public void pcCopyKeyFieldsFromObjectId(Object oid)
	{
		LongId o = (LongId) oid;
		this.jpaId = o.getId();
	}

	// Builds a LongId for this class from its string form; passing a non-String throws
	// ClassCastException.
	public Object pcNewObjectIdInstance(Object oid)
	{
		return new LongId((ownClass != null) ? ownClass
				: (ownClass = loadClass("com.dalrolia.collaboration.certexchange.processing.CertExchangeTrustRequestStatus")),
				(String) oid);
	}

	public Object pcNewObjectIdInstance()
	{
		return new LongId((ownClass != null) ? ownClass
				: (ownClass = loadClass("com.dalrolia.collaboration.certexchange.processing.CertExchangeTrustRequestStatus")),
				this.jpaId);
	}

	// Pattern shared by every pcGet helper: with no StateManager the raw field is returned;
	// otherwise accessingField first lets the manager load the value, which matters for the lazily
	// fetched trustResponse.
	private static final String pcGetdeliveryMessageCoreId(CertExchangeTrustRequestStatus objectBeingAccessed)
	{
		if (objectBeingAccessed.pcStateManager == null)
		{
			return objectBeingAccessed.deliveryMessageCoreId;
		}
		int i = CertExchangeTrustRequestStatus.pcInheritedFieldCount + 0;
		objectBeingAccessed.pcStateManager.accessingField(i);
		return objectBeingAccessed.deliveryMessageCoreId;
	}

	private static final void pcSetdeliveryMessageCoreId(CertExchangeTrustRequestStatus objectBeingAccessed,
			String newValue)
	{
		if (objectBeingAccessed.pcStateManager == null)
		{
			objectBeingAccessed.deliveryMessageCoreId = newValue;
			return;
		}
		int i = CertExchangeTrustRequestStatus.pcInheritedFieldCount + 0;
		// Pattern shared by every pcSet helper when managed: the field is not assigned here; the
		// StateManager receives the old and new values and is responsible for storing the change.
		objectBeingAccessed.pcStateManager.settingStringField(objectBeingAccessed, i,
				objectBeingAccessed.deliveryMessageCoreId, newValue, 0);
	}

	private static final long pcGetdeliveryTime(CertExchangeTrustRequestStatus objectBeingAccessed)
	{
		if (objectBeingAccessed.pcStateManager == null)
		{
			return objectBeingAccessed.deliveryTime;
		}
		int i = CertExchangeTrustRequestStatus.pcInheritedFieldCount + 1;
		objectBeingAccessed.pcStateManager.accessingField(i);
		return objectBeingAccessed.deliveryTime;
	}

	private static final void pcSetdeliveryTime(CertExchangeTrustRequestStatus objectBeingAccessed, long newValue)
	{
		if (objectBeingAccessed.pcStateManager == null)
		{
			objectBeingAccessed.deliveryTime = newValue;
			return;
		}
		int i = CertExchangeTrustRequestStatus.pcInheritedFieldCount + 1;
		objectBeingAccessed.pcStateManager.settingLongField(objectBeingAccessed, i, objectBeingAccessed.deliveryTime,
				newValue, 0);
	}

	private static final long pcGetjpaId(CertExchangeTrustRequestStatus objectBeingAccessed)
	{
		if (objectBeingAccessed.pcStateManager == null)
		{
			return objectBeingAccessed.jpaId;
		}
		int i = CertExchangeTrustRequestStatus.pcInheritedFieldCount + 2;
		objectBeingAccessed.pcStateManager.accessingField(i);
		return objectBeingAccessed.jpaId;
	}

	private static final void pcSetjpaId(CertExchangeTrustRequestStatus objectBeingAccessed, long newValue)
	{
		if (objectBeingAccessed.pcStateManager == null)
		{
			objectBeingAccessed.jpaId = newValue;
			return;
		}
		int i = CertExchangeTrustRequestStatus.pcInheritedFieldCount + 2;
		objectBeingAccessed.pcStateManager.settingLongField(objectBeingAccessed, i, objectBeingAccessed.jpaId,
				newValue, 0);
	}

	private static final int pcGetjpaVersion(CertExchangeTrustRequestStatus objectBeingAccessed)
	{
		if (objectBeingAccessed.pcStateManager == null)
		{
			return objectBeingAccessed.jpaVersion;
		}
		int i = CertExchangeTrustRequestStatus.pcInheritedFieldCount + 3;
		objectBeingAccessed.pcStateManager.accessingField(i);
		return objectBeingAccessed.jpaVersion;
	}

	private static final void pcSetjpaVersion(CertExchangeTrustRequestStatus objectBeingAccessed, int newValue)
	{
		if (objectBeingAccessed.pcStateManager == null)
		{
			objectBeingAccessed.jpaVersion = newValue;
			// Unmanaged version writes also mark the version as initialised, as pcReplaceField
			// does for managed ones.
			objectBeingAccessed.pcVersionInit = true;
			return;
		}
		int i = CertExchangeTrustRequestStatus.pcInheritedFieldCount + 3;
		objectBeingAccessed.pcStateManager.settingIntField(objectBeingAccessed, i, objectBeingAccessed.jpaVersion,
				newValue, 0);
	}

	private static final ReviewMethod pcGetreviewMethod(CertExchangeTrustRequestStatus objectBeingAccessed)
	{
		if (objectBeingAccessed.pcStateManager == null)
		{
			return objectBeingAccessed.reviewMethod;
		}
		int i = CertExchangeTrustRequestStatus.pcInheritedFieldCount + 4;
		objectBeingAccessed.pcStateManager.accessingField(i);
		return objectBeingAccessed.reviewMethod;
	}

	private static final void pcSetreviewMethod(CertExchangeTrustRequestStatus objectBeingAccessed, ReviewMethod newValue)
	{
		if (objectBeingAccessed.pcStateManager == null)
		{
			objectBeingAccessed.reviewMethod = newValue;
			return;
		}
		int i = CertExchangeTrustRequestStatus.pcInheritedFieldCount + 4;
		objectBeingAccessed.pcStateManager.settingObjectField(objectBeingAccessed, i, objectBeingAccessed.reviewMethod,
				newValue, 0);
	}

	private static final CertExchangeTrustResponse pcGettrustResponse(CertExchangeTrustRequestStatus objectBeingAccessed)
	{
		if (objectBeingAccessed.pcStateManager == null)
		{
			return objectBeingAccessed.trustResponse;
		}
		int i = CertExchangeTrustRequestStatus.pcInheritedFieldCount + 5;
		objectBeingAccessed.pcStateManager.accessingField(i);
		return objectBeingAccessed.trustResponse;
	}

	private static final void pcSettrustResponse(CertExchangeTrustRequestStatus objectBeingAccessed,
			CertExchangeTrustResponse newValue)
	{
		if (objectBeingAccessed.pcStateManager == null)
		{
			objectBeingAccessed.trustResponse = newValue;
			return;
		}
		int i = CertExchangeTrustRequestStatus.pcInheritedFieldCount + 5;
		objectBeingAccessed.pcStateManager.settingObjectField(objectBeingAccessed, i, objectBeingAccessed.trustResponse,
				newValue, 0);
	}

	// These cache fields have no initializer, so the values stored in them while pcFieldTypes and
	// the static block run are not reset afterwards.
	static Class stringClass;

	static Class reviewMethodClass;

	static Class trustResponseClass;

	static Class ownClass;

	// Returns a three-way answer: TRUE or FALSE as the StateManager reports when one is attached,
	// otherwise TRUE on any sign of earlier persistence, and null when the state cannot be
	// decided.
	public Boolean pcIsDetached()
	{
		if (this.pcStateManager != null)
		{
			if (this.pcStateManager.isDetached())
			{
				return Boolean.TRUE;
			}
			return Boolean.FALSE;
		}
		else if (this.pcGetDetachedState() != null && this.pcGetDetachedState() != PersistenceCapable.DESERIALIZED)
		{
			// A detached-state object other than the DESERIALIZED marker means the instance was
			// detached.
			return Boolean.TRUE;
		}
		else if (this.jpaVersion != 0)
		{
			// A nonzero version can only come from a persisted row, so the instance is treated as
			// detached.
			return Boolean.TRUE;
		}
		else if (this.pcVersionInit)
		{
			return Boolean.TRUE;
		}
		// No manager, no detached state and no version information, so the instance may be new or
		// detached and null is returned.
		return null;
	}

	public Object pcGetDetachedState()
	{
		return this.pcDetachedState;
	}

	public void pcSetDetachedState(Object state)
	{
		this.pcDetachedState = state;
	}

	// The read order must mirror writeExternal: unmanaged hook, detached state, StateManager, then
	// the six fields in index order.
	@Override
	public void readExternal(java.io.ObjectInput in) throws java.io.IOException, java.lang.ClassNotFoundException
	{
		this.pcReadUnmanaged(in);
		this.pcSetDetachedState(in.readObject());
		// Goes through pcReplaceStateManager, so a null read from the stream leaves an unmanaged
		// instance without a StateManager.
		this.pcReplaceStateManager((StateManager) in.readObject());
		// Fields are assigned directly because no usable StateManager exists during
		// deserialization; the transient deliveryMessage stays null and is looked up again on
		// demand.
		this.deliveryMessageCoreId = (String) in.readObject();
		this.deliveryTime = in.readLong();
		this.jpaId = in.readLong();
		this.jpaVersion = in.readInt();
		this.reviewMethod = (ReviewMethod) in.readObject();
		this.trustResponse = (CertExchangeTrustResponse) in.readObject();
	}

	// Empty hook that pcWriteUnmanaged mirrors on output; any extra stream data added here must be
	// written there in the same order.
	protected void pcReadUnmanaged(java.io.ObjectInput in) throws java.io.IOException, java.lang.ClassNotFoundException
	{
	}

	@Override
	public void writeExternal(java.io.ObjectOutput out) throws java.io.IOException
	{
		this.pcWriteUnmanaged(out);
		// When the StateManager's writeDetached returns true, it has written the instance itself
		// and the raw fields are not written here.
		if (this.pcStateManager != null)
		{
			if (this.pcStateManager.writeDetached(out))
			{
				return;
			}
		}
		else
		{
			out.writeObject(pcGetDetachedState());
			// A null placeholder for the StateManager keeps the stream aligned with the two
			// readObject calls at the start of readExternal.
			out.writeObject(null);
		}
		out.writeObject(this.deliveryMessageCoreId);
		out.writeLong(this.deliveryTime);
		out.writeLong(this.jpaId);
		out.writeInt(this.jpaVersion);
		out.writeObject(this.reviewMethod);
		out.writeObject(this.trustResponse);
	}

	// Empty counterpart of pcReadUnmanaged, run first in writeExternal before any managed data is
	// written.
	protected void pcWriteUnmanaged(java.io.ObjectOutput out) throws java.io.IOException
	{
	}

}
