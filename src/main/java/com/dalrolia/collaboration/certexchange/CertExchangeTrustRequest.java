/*
 * Defines an abstract JPA entity for a trust request that is linked to one CertExchangeRequest,
 * with the OpenJPA persistence hooks written out in the class. It holds three managed fields: a
 * generated long id, an optimistic-lock version and a lazily loaded one-to-one request. Public
 * getters and setters go through static pc accessors, which tell the attached StateManager about
 * each read or write and touch the field directly when no manager is attached. Field index i in
 * every pc method is pcInheritedFieldCount plus the field's position in pcFieldNames, so the
 * arrays, the switch cases and pcGetManagedFieldCount must stay in step.
 */
package com.dalrolia.collaboration.certexchange;

import com.elronor.collaboration.transport.ServerSettings;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.persistence.AbstractPersistableObject;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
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
 * All subclasses share one table, and with the class-name strategy the "Class" column stores each
 * row's concrete class name, so renaming or moving a subclass changes the value its rows are
 * matched against.
 */
@Entity
@Table(name="certexchTrustRequests")
@DiscriminatorColumn(name="Class")
@DiscriminatorStrategy("class-name")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"},
		justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public abstract class CertExchangeTrustRequest extends AbstractPersistableObject implements PersistenceCapable, Externalizable
{
	// Managed field index 0; the generated value also becomes the LongId object id.
	@Id
	@Column(name="OID")
	@GeneratedValue
	public long jpaId;

	// Managed field index 1; pcIsDetached also treats a nonzero value as a sign that the object
	// was detached.
	@Version
	@Column(name="JdoVersion")
	public int jpaVersion;
	
	// Managed field index 2; persisting this entity also persists the request, but only PERSIST
	// cascades, so removing it leaves the request in place.
	@OneToOne(cascade={CascadeType.PERSIST}, fetch=FetchType.LAZY)
	@JoinColumn(name="RequestOID")
	public CertExchangeRequest request;

	// Goes through pcGetjpaId so the StateManager sees the access before the value is read.
	public long getJpaId()
	{
		return pcGetjpaId(this);
	}

	public int getJpaVersion()
	{
		return pcGetjpaVersion(this);
	}

	// Going through pcGetrequest lets the StateManager load the lazy request before the field is
	// returned.
	public CertExchangeRequest getRequest()
	{
		return pcGetrequest(this);
	}

	// Assigning the field directly would bypass pcSetrequest, so the StateManager would not record
	// the change.
	void setRequest(CertExchangeRequest request)
	{
		pcSetrequest(this, request);
	}
	
	// Abstract methods
	
	public String getRequestId()
	{
		// Throws NullPointerException when no request has been set.
		return getRequest().getRequestId();
	}

	public abstract String getType();
	public abstract Calendar getRespondByDate();
	public abstract String getCertificateIssuerName() throws CertExchangeException;
	public abstract BigInteger getCertificateSerialNumber() throws CertExchangeException;
	public abstract Set<CertExchangeCertificateUsage> getCertificateUsage();

	public abstract CertificateId getCertificateId();
	public abstract void setCertificateId(CertificateId id);
	
	public abstract ServerSettings getServerSettings();

	// //////////////////////////////////////////////////////////////////////////
	//
	// OpenJPA code
	//
	// //////////////////////////////////////////////////////////////////////////

	public CertExchangeTrustRequest(){}

	// The array order defines the field indices used in every switch below: jpaId is 0, jpaVersion
	// is 1 and request is 2.
	private static String[] pcFieldNames = new String[] { "jpaId", "jpaVersion", "request" };
	private static Class[] pcFieldTypes = new Class[] { long.class, int.class, class$("com.dalrolia.collaboration.certexchange.CertExchangeRequest")};
	private static byte[] pcFieldFlags = new byte[] { 26, 21, 21};
	// Null means no persistence-capable superclass, which is why pcInheritedFieldCount stays 0.
	private static Class pcPCSuperclass = null;
	protected transient boolean pcVersionInit;
	protected transient StateManager pcStateManager;

	static {
		// Registers the field metadata with OpenJPA when the class loads, before any instance is
		// managed.
		PCRegistry.register(class$("com.dalrolia.collaboration.certexchange.CertExchangeTrustRequest"), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "CertExchangeTrustRequest", null);
	}

	public int pcGetEnhancementContractVersion()
	{
		return 2;
	}
	
	// Turns a ClassNotFoundException into NoClassDefFoundError, so a missing class fails while the
	// static fields are being set up.
	static Class class$(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch(ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	protected void pcClearFields()
	{
		jpaId = 0L;
		jpaVersion = 0;
		request = null;
	}

	// The class is abstract, so OpenJPA cannot create instances of it through these factory
	// methods.
	public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear)
	{
		throw new UserException();
	}

	public PersistenceCapable pcNewInstance(StateManager sm, boolean clear)
	{
		throw new UserException();
	}

	protected static int pcGetManagedFieldCount()
	{
		return 3;
	}

	// Loads a value from the StateManager into the field; with no inherited fields, index 2 maps
	// to case 2 and fills request. Loading the version also sets pcVersionInit.
	public void pcReplaceField(int index)
	{
		switch (index - CertExchangeTrustRequest.pcInheritedFieldCount)
		{
		case 0: // '\0'
			jpaId = pcStateManager.replaceLongField(this, index);
			return;

		case 1: // '\001'
			jpaVersion = pcStateManager.replaceIntField(this, index);
			pcVersionInit = true;
			return;

		case 2: // '\002'
			request = (CertExchangeRequest) pcStateManager.replaceObjectField(this, index);
			return;
		}
		throw new IllegalArgumentException();
	}

	public void pcReplaceFields(int fields[])
	{
		for (int i = 0; i < fields.length; i++)
			pcReplaceField(fields[i]);

	}

	// The reverse of pcReplaceField: it hands the field's current value to the StateManager. An
	// unknown index throws IllegalArgumentException.
	public void pcProvideField(int index)
	{
		switch (index - CertExchangeTrustRequest.pcInheritedFieldCount)
		{
		case 0: // '\0'
			pcStateManager.providedLongField(this, index, jpaId);
			return;

		case 1: // '\001'
			pcStateManager.providedIntField(this, index, jpaVersion);
			return;

		case 2: // '\002'
			pcStateManager.providedObjectField(this, index, request);
			return;
		}
		throw new IllegalArgumentException();
	}

	public void pcProvideFields(int fields[])
	{
		for (int i = 0; i < fields.length; i++)
			pcProvideField(fields[i]);

	}

	protected void pcCopyField(CertExchangeTrustRequest xtr, int index)
	{
		switch (index - CertExchangeTrustRequest.pcInheritedFieldCount)
		{
		case 0: // '\0'
			jpaId = xtr.jpaId;
			return;

		case 1: // '\001'
			jpaVersion = xtr.jpaVersion;
			return;

		case 2: // '\002'
			request = xtr.request;
			return;
		}
		throw new IllegalArgumentException();
	}

	// Both objects must share the same StateManager and it must not be null; the mismatch check
	// runs first.
	public void pcCopyFields(Object obj, int fields[])
	{
		CertExchangeTrustRequest xtr = (CertExchangeTrustRequest) obj;
		if (xtr.pcStateManager != pcStateManager)
			throw new IllegalArgumentException();
		if (pcStateManager == null)
			throw new IllegalStateException();
		for (int i = 0; i < fields.length; i++)
			pcCopyField(xtr, fields[i]);

	}

	public Object pcGetGenericContext()
	{
		if (pcStateManager == null)
			return null;
		else
			return pcStateManager.getGenericContext();
	}

	public Object pcFetchObjectId()
	{
		if (pcStateManager == null)
			return null;
		else
			return pcStateManager.fetchObjectId();
	}

	public boolean pcIsDeleted()
	{
		if (pcStateManager == null)
			return false;
		else
			return pcStateManager.isDeleted();
	}

	// Runs RedefinitionHelper's dirty check on the manager before asking it whether the object is
	// dirty.
	public boolean pcIsDirty()
	{
		if (pcStateManager == null)
			return false;
		else
		{
			StateManager sm = pcStateManager;
			RedefinitionHelper.dirtyCheck(sm);
			return sm.isDirty();
		}
	}

	public boolean pcIsNew()
	{
		if (pcStateManager == null)
			return false;
		else
			return pcStateManager.isNew();
	}

	public boolean pcIsPersistent()
	{
		if (pcStateManager == null)
			return false;
		else
			return pcStateManager.isPersistent();
	}

	public boolean pcIsTransactional()
	{
		if (pcStateManager == null)
			return false;
		else
			return pcStateManager.isTransactional();
	}

	public boolean pcSerializing()
	{
		if (pcStateManager == null)
			return false;
		else
			return pcStateManager.serializing();
	}

	public void pcDirty(String fieldName)
	{
		if (pcStateManager == null)
		{
			return;
		} else
		{
			pcStateManager.dirty(fieldName);
			return;
		}
	}

	public StateManager pcGetStateManager()
	{
		return pcStateManager;
	}

	// With no manager attached, the raw field is returned boxed, for example 0 for a new object.
	public Object pcGetVersion()
	{
		if (pcStateManager == null)
			return new Integer(jpaVersion);
		else
			return pcStateManager.getVersion();
	}

	// An attached manager chooses its own replacement; only when none is attached is sm stored
	// directly.
	public synchronized void pcReplaceStateManager(StateManager sm) throws SecurityException
	{
		if (pcStateManager != null)
			pcStateManager = pcStateManager.replaceStateManager(sm);
		else
			pcStateManager = sm;
	}

	// Key fields are never copied into an existing id here; pcNewObjectIdInstance builds a LongId
	// instead.
	public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object oid)
	{
		throw new InternalException();
	}

	public void pcCopyKeyFieldsToObjectId(Object oid)
	{
		throw new InternalException();
	}

	// oid must be a LongId, otherwise the cast throws ClassCastException.
	public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer, Object oid)
	{
		LongId id = (LongId) oid;
		consumer.storeLongField(0 + pcInheritedFieldCount, id.getId());
	}

	public void pcCopyKeyFieldsFromObjectId(Object oid)
	{
		LongId id = (LongId) oid;
		jpaId = id.getId();
	}

	public Object pcNewObjectIdInstance(Object oid)
	{
		// Parses the id from a String; any other oid type fails the cast.
		return new LongId(class$("com.dalrolia.collaboration.certexchange.CertExchangeTrustRequest"), (String) oid);
	}

	public Object pcNewObjectIdInstance()
	{
		return new LongId(class$("com.dalrolia.collaboration.certexchange.CertExchangeTrustRequest"), jpaId);
	}

	private static final long pcGetjpaId(CertExchangeTrustRequest xtr)
	{
		if (xtr.pcStateManager == null)
			return xtr.jpaId;
		xtr.pcStateManager.accessingField(pcInheritedFieldCount + 0);
		return xtr.jpaId;
	}

	// With a manager attached, the field is not written here; settingLongField receives the old
	// and new values and performs the store.
	private static final void pcSetjpaId(CertExchangeTrustRequest xtr, long val)
	{
		if (xtr.pcStateManager == null)
		{
			xtr.jpaId = val;
		} else
		{
			xtr.pcStateManager.settingLongField(xtr, pcInheritedFieldCount + 0, xtr.jpaId, val, 0);
		}
	}

	private static final int pcGetjpaVersion(CertExchangeTrustRequest xtr)
	{
		if (xtr.pcStateManager == null)
			return xtr.jpaVersion;
		xtr.pcStateManager.accessingField(pcInheritedFieldCount + 1);
		return xtr.jpaVersion;
	}

	// Outside management, setting the version also marks it as initialized for pcIsDetached.
	private static final void pcSetjpaVersion(CertExchangeTrustRequest xtr, int val)
	{
		if (xtr.pcStateManager == null)
		{
			xtr.jpaVersion = val;
			xtr.pcVersionInit = true;
		} else
		{
			xtr.pcStateManager.settingIntField(xtr, pcInheritedFieldCount + 1, xtr.jpaVersion, val, 0);
		}
	}

	private static final CertExchangeRequest pcGetrequest(CertExchangeTrustRequest xtr)
	{
		if (xtr.pcStateManager == null)
			return xtr.request;
		xtr.pcStateManager.accessingField(pcInheritedFieldCount + 2);
		return xtr.request;
	}

	private static final void pcSetrequest(CertExchangeTrustRequest xtr, CertExchangeRequest val)
	{
		if (xtr.pcStateManager == null)
		{
			xtr.request = val;
		} else
		{
			xtr.pcStateManager.settingObjectField(xtr, pcInheritedFieldCount + 2, xtr.request, val, 0);
		}
	}

	// Returns TRUE, FALSE or null for unknown. A managed object asks its manager. An unmanaged one
	// counts as detached if it holds detached state other than the DESERIALIZED marker, a nonzero
	// version or an initialized version; a new object with version 0 that was never set gives
	// null.
	public Boolean pcIsDetached()
	{
		if (pcStateManager != null)
		{
			boolean flag = pcStateManager.isDetached();
			if (flag)
				return Boolean.TRUE;
			else
				return Boolean.FALSE;
		}
		Object obj = pcGetDetachedState();
		if (obj != null && obj != PersistenceCapable.DESERIALIZED)
			return Boolean.TRUE;
		if (jpaVersion != 0)
			return Boolean.TRUE;
		if (pcVersionInit)
			return Boolean.TRUE;
		else
			return null;
	}

	public Object pcGetDetachedState()
	{
		return pcDetachedState;
	}

	public void pcSetDetachedState(Object state)
	{
		pcDetachedState = state;
	}

	// Reads in the order that writeExternal uses when no manager is attached: unmanaged data,
	// detached state, manager, then jpaId, jpaVersion and request.
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		pcReadUnmanaged(in);
		pcSetDetachedState(in.readObject());
		pcReplaceStateManager((StateManager) in.readObject());
		jpaId = in.readLong();
		jpaVersion = in.readInt();
		request = (CertExchangeRequest) in.readObject();
	}

	// Empty hook for unmanaged state; an override must read exactly what pcWriteUnmanaged writes.
	protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException
	{
	}

	// When the manager's writeDetached returns true, it has written the object itself and the
	// fields are skipped. Without a manager, the detached state and a null manager come before the
	// fields.
	public void writeExternal(ObjectOutput out) throws IOException
	{
		pcWriteUnmanaged(out);
		if (pcStateManager != null)
		{
			if (pcStateManager.writeDetached(out))
				return;
		} else
		{
			out.writeObject(pcGetDetachedState());
			out.writeObject(null);
		}
		out.writeLong(jpaId);
		out.writeInt(jpaVersion);
		out.writeObject(request);
	}

	protected void pcWriteUnmanaged(ObjectOutput out) throws IOException
	{
	}

	// Transient, so default serialization skips it; writeExternal writes it explicitly.
	private transient Object pcDetachedState;
	// Never assigned, so it stays 0 and managed field indices start at 0.
	private static int pcInheritedFieldCount;

}
