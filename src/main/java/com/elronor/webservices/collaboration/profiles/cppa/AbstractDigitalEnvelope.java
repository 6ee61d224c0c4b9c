package com.elronor.webservices.collaboration.profiles.cppa;

import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.webservices.soap.security.EncryptionType;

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
import javax.persistence.DiscriminatorColumn;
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

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.ElementDependent;
import org.apache.openjpa.persistence.jdbc.DiscriminatorStrategy;
import org.apache.openjpa.util.UserException;

/**
 * Base class for ReceiverDigitalEnvelope and SenderDigitalEnvelope entities. Represents either a
 * ReceiverDigitalEnvelope or a SenderDigitalEnvelope element from a CPA Document.
 * 
 * <pre>
 *       ....
 *       &lt;xsd:element ref="cpa:ReceiverDigitalEnvelope" minOccurs="0" maxOccurs="1"/&gt;
 *       &lt;xsd:element ref="cpa:SenderDigitalEnvelope" minOccurs="0" maxOccurs="1"/&gt;
 *       ....
 * </pre>
 * 
 * @see com.elronor.webservices.collaboration.profiles.cppa.v20b.AbstractDigitalEnvelope
 */
@Entity
@Table(name = "CpaDigitalEnvelopes")
@DiscriminatorColumn(name = "Class")
@DiscriminatorStrategy("class-name")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL" }, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public abstract class AbstractDigitalEnvelope extends AbstractPersistableObject implements PersistenceCapable,
        Externalizable
{

	/**
	 * Logger for this class.
	 */
	private static final Logger logger =
	        Logger.getLogger(AbstractDigitalEnvelope.class);

	/**
	 * Surrogate key for DigitalEnvelope .
	 */
	@Id
	@Column(name = "OID")
	@GeneratedValue
	long jpaId;

	/**
	 * Version column.
	 */
	@Version
	@Column(name = "JdoVersion")
	int jpaVersion;

	/**
	 * The underlying protocol specified for this DigitalEnvelope .
	 * 
	 * @see com.elronor.webservices.collaboration.profiles.cppa.v20b.AbstractDigitalEnvelope#getProtocol()
	 */
	@Column(name = "DigEnvProtocol")
	String protocol;

	/**
	 * The underlying protocol version specified for this DigitalEnvelope .
	 * 
	 * @see com.elronor.webservices.collaboration.profiles.cppa.v20b.AbstractDigitalEnvelope#getProtocolVersion()
	 */
	@Column(name = "DigEnvVersion")
	String protocolVersion;

	/**
	 * The Encryption Algorithms.
	 */
	@JoinTable(name = "DigEnvEncryptionAlgs",
	        joinColumns = @JoinColumn(name = "AbstractDigitalEnvelopeOID"),
	        inverseJoinColumns = @JoinColumn(name = "EncryptionAlgorithmOID"))
	@OneToMany(cascade = { CascadeType.PERSIST, CascadeType.REMOVE },
	        fetch = FetchType.LAZY)
	@OrderColumn(name = "Sequence")
	@ElementDependent(true)
	List<EncryptionAlgorithm> encryptionAlgorithms;

	/**
	 * Default constructor for JPA and initializes internal state for collections.
	 * 
	 * @see AbstractPersistableObject#AbstractPersistableObject()
	 */
	public AbstractDigitalEnvelope()
	{
		init();
	}

	/**
	 * Constructor to be used by subclasses.
	 * 
	 * @param repository
	 *            The CPA Repository to use for parsing.
	 * @param digitalEnvelope
	 *            The digital envelope.
	 * @throws CpaException
	 *             If validation or parsing fails.
	 */
	public AbstractDigitalEnvelope(final CpaObjectRepository repository,
	        final com.elronor.webservices.collaboration.profiles.cppa.v20b.AbstractDigitalEnvelope digitalEnvelope)
	                throws CpaException
	{
		// this() runs init first, so the list exists before parseDigitalEnvelope appends to it.
		this();
		parseDigitalEnvelope(repository, digitalEnvelope);
	}

	/**
	 * Retrieves the JpaID.
	 * 
	 * @return the jpaID
	 */
	public long getJpaId()
	{
		return pcGetjpaId(this);
	}

	/**
	 * Retrieves the version.
	 * 
	 * @return the version
	 */
	public int getJpaVersion()
	{
		return pcGetjpaVersion(this);
	}

	/**
	 * Initialize internal data structures.
	 */
	protected void init()
	{
		// The list is set through the accessor so that an attached state manager records the
		// assignment. init is called from the constructor, so an override in a subclass runs
		// before that subclass's own field initializers.
		pcSetencryptionAlgorithms(this, new ArrayList<EncryptionAlgorithm>());
	}

	/**
	 * The underlying protocol specified for this DigitalEnvelope .
	 * 
	 * @return The protocol of this DigitalEnvelope .
	 * @see AbstractDigitalEnvelope#setProtocol(String)
	 * @see com.elronor.webservices.collaboration.profiles.cppa.v20b.AbstractDigitalEnvelope#getProtocol()
	 */
	public String getProtocol()
	{
		return pcGetprotocol(this);
	}

	/**
	 * Sets the underlying protocol specified for this DigitalEnvelope .
	 * 
	 * @param protocol
	 *            The protocol of this DigitalEnvelope .
	 * @see AbstractDigitalEnvelope#getProtocol()
	 * @see com.elronor.webservices.collaboration.profiles.cppa.v20b.AbstractDigitalEnvelope#getProtocol()
	 */
	public void setProtocol(final String protocol)
	{
		pcSetprotocol(this, protocol);
	}

	/**
	 * The underlying protocol version specified for this DigitalEnvelope .
	 * 
	 * @return The protocolVersion of this DigitalEnvelope .
	 * @see AbstractDigitalEnvelope#setProtocolVersion(String)
	 * @see com.elronor.webservices.collaboration.profiles.cppa.v20b.AbstractDigitalEnvelope#getProtocolVersion()
	 */
	public String getProtocolVersion()
	{
		return pcGetprotocolVersion(this);
	}

	/**
	 * Sets the underlying protocolVersion specified for this DigitalEnvelope .
	 * 
	 * @param protocolVersion
	 *            The protocolVersion of this DigitalEnvelope .
	 * @see AbstractDigitalEnvelope#getProtocolVersion()
	 * @see com.elronor.webservices.collaboration.profiles.cppa.v20b.AbstractDigitalEnvelope#getProtocolVersion()
	 */
	public void setProtocolVersion(final String protocolVersion)
	{
		pcSetprotocolVersion(this, protocolVersion);
	}

	/**
	 * Gets the Encryption Algorithms that are in use with this DigitalEnvelope.
	 * 
	 * @return Gets the Encryption Algorithms that are in use with this DigitalEnvelope.
	 */
	public Collection getEncryptionAlgorithms()
	{
		// This is a read-only view of the live list. Changes go through addEncryptionAlgorithm,
		// removeEncryptionAlgorithm and removeAllEncryptionAlgorithms, so the state manager sees
		// the list being accessed.
		return Collections.unmodifiableCollection(pcGetencryptionAlgorithms(this));
	}

	/**
	 * Removes an encryption algorithm from the collection .
	 * 
	 * @param encryptionAlgorithm
	 *            The algorithm that is to be removed from the underlying collection of algorithms
	 *            that is available as part of this digital envelope
	 * @return {@code true} if the encryption algorithm was removed from the collection
	 */
	public boolean removeEncryptionAlgorithm(
	        final EncryptionAlgorithm encryptionAlgorithm)
	{
		boolean result = false;
		// A null argument is ignored and returns false. Nothing reaches the list.
		if (encryptionAlgorithm != null)
		{
			result = pcGetencryptionAlgorithms(this).remove(encryptionAlgorithm);
		}
		return result;
	}

	/**
	 * Adds an encryption algorithm to the collection .
	 * 
	 * @param encryptionAlgorithm
	 *            The algorithm that is to be added to the underlying collection of algorithms that
	 *            is available as part of this digital envelope
	 * @return {@code true} if the encryption algorithm was added to the collection
	 */
	public boolean addEncryptionAlgorithm(
	        final EncryptionAlgorithm encryptionAlgorithm)
	{
		boolean result = false;
		// A null argument is ignored and returns false.
		if (encryptionAlgorithm != null)
		{
			result = pcGetencryptionAlgorithms(this).add(encryptionAlgorithm);
		}
		return result;
	}

	/**
	 * Remove all the encryption algorithms.
	 */
	public void removeAllEncryptionAlgorithms()
	{
		pcGetencryptionAlgorithms(this).clear();
	}

	/**
	 * Sets the protocol and Encryption Algorithms for the DigitalEnvelope .
	 * 
	 * @param repository
	 *            The CPA Repository to use during parsing.
	 * @param digitalEnvelope
	 *            The DigitalEnvelope from the CPA document.
	 * @throws CpaException
	 *             If validation or parsing fails.
	 */
	protected void parseDigitalEnvelope(
	        final CpaObjectRepository repository,
	        final com.elronor.webservices.collaboration.profiles.cppa.v20b.AbstractDigitalEnvelope digitalEnvelope)
	                throws CpaException
	{
		// Protocol and version must be set before validateDigitalEnvelope runs, because validation
		// reads the protocol through pcGetprotocol.
		pcSetprotocol(this, digitalEnvelope.getProtocol());
		pcSetprotocolVersion(this, digitalEnvelope.getProtocolVersion());

		// Each element must be a v20b EncryptionAlgorithm, otherwise the cast throws
		// ClassCastException. Converted algorithms are appended in document order to the existing
		// list, and that order is kept by the Sequence order column.
		for (Object object : digitalEnvelope.getEncryptionAlgorithms())
		{
			com.elronor.webservices.collaboration.profiles.cppa.v20b.EncryptionAlgorithm encryptionAlgorithm =
			        (com.elronor.webservices.collaboration.profiles.cppa.v20b.EncryptionAlgorithm) object;
			pcGetencryptionAlgorithms(this)
			        .add(new EncryptionAlgorithm(encryptionAlgorithm));
		}

		// validate the digital envelope, the protocol is supported and then
		// the algorithms,
		// if the algorithm doesn't match with the protocol defined in the enum
		// then throw an exception
		validateDigitalEnvelope();
	}

	/**
	 * validates the digital envelop, if the encryption protocol is supported or not.
	 * 
	 * @throws CpaException
	 *             if the protocol is not supported.
	 */
	private void validateDigitalEnvelope() throws CpaException
	{
		EncryptionType digitalEnvelopProtocol = EncryptionType
		        .getEncryptionType(pcGetprotocol(this));

		// Throw a CpaException if we do not support the specified protocol
		if (digitalEnvelopProtocol.equals(EncryptionType.NONE))
		{
			throw new CpaException(
			        "Protocol \""
			                + pcGetprotocol(this)
			                + "\" for Digital Envelop is not supported by this system. "
			                + "Please update you CPA to select a supported protocol, such as XMLENC or S/MIME. "
			                + "If you do not wish to use persistent encryption do not use the ReceiverDigitalEnvelop or "
			                + "SenderDigitalEnvelop elements in the CPA.");
		}

		validateEncryptionAlgorithm(digitalEnvelopProtocol);
	}

	/**
	 * Validate the encryption algorithm used.
	 * 
	 * @param digitalEnvelopProtocol
	 *            The type of the encryption protocol supported.
	 * @throws CpaException
	 *             if the encryption algorithm is not supported
	 */
	private void validateEncryptionAlgorithm(
	        final EncryptionType digitalEnvelopProtocol) throws CpaException
	{
		String corretStringRepresentation;
		// The collection returned by getEncryptionAlgorithms is read-only, but its elements are
		// not. The loop below changes the algorithm string of an element and never changes the
		// list itself.
		for (Object object : getEncryptionAlgorithms())
		{
			EncryptionAlgorithm algorithm = (EncryptionAlgorithm) object;
			// getValidAlgorithm maps the CPA's algorithm name to the name this system uses for the
			// protocol. A name equal to the result is accepted as is. A null result rejects the
			// whole envelope. Any other result replaces the CPA's name, so parsing can change the
			// stored algorithm strings.
			corretStringRepresentation = algorithm
			        .getValidAlgorithm(digitalEnvelopProtocol);
			if (algorithm.getAlgorithm().equals(corretStringRepresentation))
			{
				if (logger.isDebugEnabled())
				{
					logger.debug("Encryption Algorithm \""
					        + algorithm.toString() + "\"" + "in the CPA is"
					        + " supported by the encryption protocol \""
					        + digitalEnvelopProtocol.toString() + "\".");
				}
			}
			else if (corretStringRepresentation == null)
			{
				logger.warn("CPA includes an algorithm \""
				        + algorithm.getAlgorithm()
				        + "\" which is not supported "
				        + "by the encryption protocol \""
				        + digitalEnvelopProtocol.toString() + "\".");
				throw new CpaException("Unable to handle encryption algorithm.");
			}
			else if (!algorithm.getAlgorithm().equals(corretStringRepresentation))
			{
				logger.warn("CPA uses an ambiguous encryption algorithm \""
				        + algorithm.getAlgorithm()
				        + "\". Selecting \""
				        + corretStringRepresentation
				        + "\""
				        + " system encryption algorithm.");
				// The rewrite happens inside validation, so the persisted algorithm is the system
				// spelling and not the text that came from the CPA.
				algorithm.setAlgorithm(corretStringRepresentation);
			}
			else
			{
				throw new CpaException("Unable to handle encryption algorithm.");
			}
		}
	}

	/**
	 * @see org.apache.openjpa.enhance.PersistenceCapable#pcGetEnhancementContractVersion()
	 */
	public int pcGetEnhancementContractVersion()
	{
		return 2;
	}

	/**
	 * Return the Class instance for the named type.
	 */
	static Class classForName(String name)
	{
		try
		{
			return Class.forName(name);
		} catch (ClassNotFoundException cnfe)
		{
			// The checked exception is turned into an Error so this method can be called from
			// field and static initializers.
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}

	/**
	 * Clear the fields of this class. This is used for restoring state after preparing the instance
	 * for reflective clearing of fields.
	 */
	protected void pcClearFields()
	{
		// Every managed field goes back to its Java default value.
		encryptionAlgorithms = null;
		jpaId = 0L;
		jpaVersion = 0;
		protocol = null;
		protocolVersion = null;
	}

	/**
	 * Not supported for this abstract type.
	 */
	public org.apache.openjpa.enhance.PersistenceCapable pcNewInstance(
	        StateManager sm, Object oid, boolean forDeref)
	{
		// This type is abstract, so only concrete subclasses can create instances for the state
		// manager.
		throw new UserException();
	}

	/**
	 * Not supported for this abstract type.
	 */
	public org.apache.openjpa.enhance.PersistenceCapable pcNewInstance(
	        StateManager sm, boolean forDeref)
	{
		throw new UserException();
	}

	protected static int pcGetManagedFieldCount()
	{
		return 5;
	}

	/**
	 * Replace the field identified by the given index.
	 */
	public void pcReplaceField(int idx)
	{
		// Field numbers are absolute. Subtracting pcInheritedFieldCount gives the local index: 0
		// encryptionAlgorithms, 1 jpaId, 2 jpaVersion, 3 protocol, 4 protocolVersion. This order
		// must stay the same in every switch, in pcFieldNames, pcFieldTypes and pcFieldFlags, in
		// the accessor offsets and in pcGetManagedFieldCount. pcPCSuperclass is null and
		// pcInheritedFieldCount is never assigned, so the offset is 0 and absolute 3 means
		// protocol.
		int i = idx - pcInheritedFieldCount;
		if (i < 0)
			throw new IllegalArgumentException();
		switch (i)
		{
			case 0:
				encryptionAlgorithms = (java.util.List) pcStateManager
				        .replaceObjectField(this, idx);
				break;
			case 1:
				jpaId = pcStateManager.replaceLongField(this, idx);
				break;
			case 2:
				jpaVersion = pcStateManager.replaceIntField(this, idx);
				// Loading the version from the store also marks it as initialised, which
				// pcIsDetached relies on.
				pcVersionInit = true;
				break;
			case 3:
				protocol = pcStateManager.replaceStringField(
				        this, idx);
				break;
			case 4:
				protocolVersion = pcStateManager
				        .replaceStringField(this, idx);
				break;
			default:
				throw new IllegalArgumentException();
		}
	}

	/**
	 * Replace the fields identified by the given indices.
	 */
	public void pcReplaceFields(int[] idx)
	{
		for (int i = 0; i < idx.length; i++)
			pcReplaceField(idx[i]);
	}

	/**
	 * Provide the specified field to the state manager.
	 */
	public void pcProvideField(int idx)
	{
		int i = idx - pcInheritedFieldCount;
		if (i < 0)
			throw new IllegalArgumentException();
		switch (i)
		{
			case 0:
				pcStateManager.providedObjectField(this, idx, encryptionAlgorithms);
				break;
			case 1:
				pcStateManager.providedLongField(this, idx, jpaId);
				break;
			case 2:
				pcStateManager.providedIntField(this, idx, jpaVersion);
				break;
			case 3:
				pcStateManager.providedStringField(this, idx, protocol);
				break;
			case 4:
				pcStateManager.providedStringField(this, idx, protocolVersion);
				break;
			default:
				throw new IllegalArgumentException();
		}
	}

	/**
	 * Provide the fields identified by the given indices to the state manager.
	 */
	public void pcProvideFields(int[] idx)
	{
		for (int i = 0; i < idx.length; i++)
			pcProvideField(idx[i]);
	}

	/**
	 * Copy the field identified by the given index.
	 */
	protected void pcCopyField(AbstractDigitalEnvelope objPCC, int idx)
	{
		int i = idx - pcInheritedFieldCount;
		if (i < 0)
			throw new IllegalArgumentException();
		switch (i)
		{
			case 0:
				encryptionAlgorithms = objPCC.encryptionAlgorithms;
				break;
			case 1:
				jpaId = objPCC.jpaId;
				break;
			case 2:
				jpaVersion = objPCC.jpaVersion;
				break;
			case 3:
				protocol = objPCC.protocol;
				break;
			case 4:
				protocolVersion = objPCC.protocolVersion;
				break;
			default:
				throw new IllegalArgumentException();
		}
	}

	/**
	 * Copy the fields identified by the given indices.
	 */
	public void pcCopyFields(Object objPC, int[] idx)
	{
		AbstractDigitalEnvelope objPCC = (AbstractDigitalEnvelope) objPC;
		// Both instances must share the same non-null state manager before any field is copied.
		if (objPCC.pcStateManager != pcStateManager)
			throw new IllegalArgumentException();
		if (pcStateManager == null)
			throw new IllegalStateException();
		for (int i = 0; i < idx.length; i++)
			pcCopyField(objPCC, idx[i]);
	}

	/**
	 * Returns the generic context of the state manager, if any.
	 */
	public Object pcGetGenericContext()
	{
		return (pcStateManager == null) ? null : pcStateManager.getGenericContext();
	}

	public Object pcFetchObjectId()
	{
		return (pcStateManager == null) ? null : pcStateManager.fetchObjectId();
	}

	public boolean pcIsDeleted()
	{
		return (pcStateManager == null) ? false : pcStateManager.isDeleted();
	}

	public boolean pcIsDirty()
	{
		if (pcStateManager == null)
			return false;
		StateManager sm = pcStateManager;
		RedefinitionHelper.dirtyCheck(sm);
		return sm.isDirty();
	}

	public boolean pcIsNew()
	{
		return (pcStateManager == null) ? false : pcStateManager.isNew();
	}

	public boolean pcIsPersistent()
	{
		return (pcStateManager == null) ? false : pcStateManager.isPersistent();
	}

	public boolean pcIsTransactional()
	{
		return (pcStateManager == null) ? false : pcStateManager
		        .isTransactional();
	}

	public boolean pcSerializing()
	{
		return (pcStateManager == null) ? false : pcStateManager.serializing();
	}

	public void pcDirty(String fieldName)
	{
		if (pcStateManager == null)
			return;
		pcStateManager.dirty(fieldName);
	}

	public StateManager pcGetStateManager()
	{
		return pcStateManager;
	}

	public Object pcGetVersion()
	{
		// Without a state manager, the field value is boxed and returned as the version.
		return (pcStateManager == null) ? new Integer(jpaVersion)
		        : pcStateManager.getVersion();
	}

	protected transient boolean pcVersionInit;

	protected transient StateManager pcStateManager;

	/**
	 * Replaces the StateManager in this PersistenceCapable instance.
	 */
	public synchronized void pcReplaceStateManager(final StateManager sm)
	        throws SecurityException
	{
		// When a manager is already attached, it decides which manager to keep by returning it
		// from replaceStateManager. The new one is stored directly only when none is attached.
		if (pcStateManager != null)
		{
			pcStateManager = pcStateManager
			        .replaceStateManager(sm);
			return;
		}
		pcStateManager = sm;
	}

	public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier,
	        final Object oid)
	{
		throw new org.apache.openjpa.util.InternalException();
	}

	public void pcCopyKeyFieldsToObjectId(final Object oid)
	{
		throw new org.apache.openjpa.util.InternalException();
	}

	public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer,
	        final Object oid)
	{
		// The id must be a LongId, otherwise the cast throws ClassCastException. Its value is
		// stored in field number pcInheritedFieldCount + 1, which is jpaId.
		org.apache.openjpa.util.LongId o = (org.apache.openjpa.util.LongId) oid;
		consumer.storeLongField(pcInheritedFieldCount + 1, o.getId());
	}

	public void pcCopyKeyFieldsFromObjectId(final Object oid)
	{
		org.apache.openjpa.util.LongId o = (org.apache.openjpa.util.LongId) oid;
		this.jpaId = o.getId();
	}

	public Object pcNewObjectIdInstance(final Object oid)
	{
		// The string form of the id is parsed into a LongId. The Class object is looked up once
		// and cached in abstractDigitalEnvelopeClass.
		return new org.apache.openjpa.util.LongId(
		        (abstractDigitalEnvelopeClass != null) ? abstractDigitalEnvelopeClass
		                : (abstractDigitalEnvelopeClass = classForName("com.elronor.webservices.collaboration.profiles.cppa.AbstractDigitalEnvelope")),
		        (String) oid);
	}

	public Object pcNewObjectIdInstance()
	{
		return new org.apache.openjpa.util.LongId(
		        (abstractDigitalEnvelopeClass != null) ? abstractDigitalEnvelopeClass
		                : (abstractDigitalEnvelopeClass = classForName("com.elronor.webservices.collaboration.profiles.cppa.AbstractDigitalEnvelope")),
		        this.jpaId);
	}

	// ////////////////////////////////////////////
	// JPA Field functions for encryptionAlgorithms
	//
	private static final java.util.List pcGetencryptionAlgorithms(
	        final AbstractDigitalEnvelope objPC)
	{
		if (objPC.pcStateManager == null)
			return objPC.encryptionAlgorithms;
		// accessingField gives the state manager the chance to load this lazily fetched list
		// before the raw field is read. Without a manager the field is read directly.
		objPC.pcStateManager.accessingField(pcInheritedFieldCount + 0);
		return objPC.encryptionAlgorithms;
	}

	private static final void pcSetencryptionAlgorithms(
	        final AbstractDigitalEnvelope objPC,
	        final java.util.List val)
	{
		if (objPC.pcStateManager == null)
		{
			objPC.encryptionAlgorithms = val;
			return;
		}
		// Writes go through the state manager so the change is tracked for flushing. Only a
		// detached or transient instance writes the field directly.
		objPC.pcStateManager.settingObjectField(objPC, pcInheritedFieldCount
		        + 0, objPC.encryptionAlgorithms, val, 0);
	}

	// ////////////////////////////////////////
	// JPA Field functions for jpaId
	//
	private static final long pcGetjpaId(final AbstractDigitalEnvelope objPC)
	{
		if (objPC.pcStateManager == null)
			return objPC.jpaId;
		objPC.pcStateManager.accessingField(pcInheritedFieldCount + 1);
		return objPC.jpaId;
	}

	private static final void pcSetjpaId(final AbstractDigitalEnvelope objPC,
	        final long val)
	{
		if (objPC.pcStateManager == null)
		{
			objPC.jpaId = val;
			return;
		}
		objPC.pcStateManager.settingLongField(objPC, pcInheritedFieldCount + 1,
		        objPC.jpaId, val, 0);
	}

	// ////////////////////////////////////////
	// JPA Field functions for jpaVersion
	//
	private static final int pcGetjpaVersion(final AbstractDigitalEnvelope objPC)
	{
		if (objPC.pcStateManager == null)
			return objPC.jpaVersion;
		objPC.pcStateManager.accessingField(pcInheritedFieldCount + 2);
		return objPC.jpaVersion;
	}

	private static final void pcSetjpaVersion(
	        final AbstractDigitalEnvelope objPC,
	        final int val)
	{
		if (objPC.pcStateManager == null)
		{
			objPC.jpaVersion = val;
			// Setting the version by hand, without a state manager, marks the version as
			// initialised. pcIsDetached then reports the instance as detached.
			objPC.pcVersionInit = true;
			return;
		}
		objPC.pcStateManager.settingIntField(objPC, pcInheritedFieldCount + 2,
		        objPC.jpaVersion, val, 0);
	}

	// ///////////////////////////////////////
	// JPA Field functions for protocol
	//
	private static final java.lang.String pcGetprotocol(
	        final AbstractDigitalEnvelope objPC)
	{
		if (objPC.pcStateManager == null)
			return objPC.protocol;
		objPC.pcStateManager.accessingField(pcInheritedFieldCount + 3);
		return objPC.protocol;
	}

	private static final void pcSetprotocol(
	        final AbstractDigitalEnvelope objPC,
	        final java.lang.String val)
	{
		if (objPC.pcStateManager == null)
		{
			objPC.protocol = val;
			return;
		}
		objPC.pcStateManager.settingStringField(objPC,
		        pcInheritedFieldCount + 3, objPC.protocol, val, 0);
	}

	// ///////////////////////////////////////
	// JPA Field functions for protocolVersion
	//
	private static final java.lang.String pcGetprotocolVersion(
	        final AbstractDigitalEnvelope objPC)
	{
		if (objPC.pcStateManager == null)
			return objPC.protocolVersion;
		objPC.pcStateManager.accessingField(pcInheritedFieldCount + 4);
		return objPC.protocolVersion;
	}

	private static final void pcSetprotocolVersion(
	        final AbstractDigitalEnvelope objPC,
	        final java.lang.String val)
	{
		if (objPC.pcStateManager == null)
		{
			objPC.protocolVersion = val;
			return;
		}
		objPC.pcStateManager.settingStringField(objPC,
		        pcInheritedFieldCount + 4, objPC.protocolVersion, val, 0);
	}

	// Returns TRUE or FALSE when a state manager is attached. Without one, any of these counts as
	// detached: a detached-state object other than the DESERIALIZED marker, a nonzero version, or
	// a version that has been set. null means the state cannot be determined.
	public java.lang.Boolean pcIsDetached()
	{
		if (pcStateManager != null)
		{
			if (pcStateManager.isDetached())
			{
				return Boolean.TRUE;
			}
			return Boolean.FALSE;
		}
		if ((pcGetDetachedState() != null)
		        && (pcGetDetachedState() != org.apache.openjpa.enhance.PersistenceCapable.DESERIALIZED))
		{
			return Boolean.TRUE;
		}
		if (jpaVersion != 0)
		{
			return Boolean.TRUE;
		}
		if (pcVersionInit)
		{
			return Boolean.TRUE;
		}
		return null;
	}

	/**
	 * field holding detached state
	 */
	private transient java.lang.Object pcDetachedState;

	public java.lang.Object pcGetDetachedState()
	{
		return pcDetachedState;
	}

	public void pcSetDetachedState(final java.lang.Object val)
	{
		this.pcDetachedState = val;
	}

	@Override
	public void readExternal(final ObjectInput input) throws IOException, ClassNotFoundException
	{
		// The read order is fixed by writeExternal: unmanaged data, detached state, state manager,
		// then the five fields in field-number order.
		pcReadUnmanaged(input);
		pcSetDetachedState(input.readObject());
		pcReplaceStateManager((StateManager) input.readObject());
		encryptionAlgorithms = (java.util.List) input.readObject();
		// The list is handed to the state manager straight after it is read. The remaining fields
		// are read afterwards.
		if (pcStateManager != null)
		{
			pcStateManager.proxyDetachedDeserialized(0);
		}
		jpaId = input.readLong();
		jpaVersion = input.readInt();
		protocol = (java.lang.String) input.readObject();
		protocolVersion = (java.lang.String) input.readObject();
	}

	protected void pcReadUnmanaged(final ObjectInput input) throws IOException, ClassNotFoundException
	{
	}

	// After the header, the write order must mirror readExternal exactly: list, long, int, String,
	// String. Adding or reordering a field here without changing readExternal corrupts every
	// stream that is read back.
	@Override
	public void writeExternal(final ObjectOutput output) throws IOException
	{
		pcWriteUnmanaged(output);
		if (pcStateManager != null)
		{
			// the state manager may write the detached form itself
			if (pcStateManager.writeDetached(output))
			{
				return;
			}
		}
		else
		{
			// Without a state manager the header is the detached state followed by a null
			// placeholder. readExternal reads that null back and passes it to
			// pcReplaceStateManager.
			output.writeObject(pcGetDetachedState());
			output.writeObject(null);
		}
		output.writeObject(encryptionAlgorithms);
		output.writeLong(jpaId);
		output.writeInt(jpaVersion);
		output.writeObject(protocol);
		output.writeObject(protocolVersion);
	}

	protected void pcWriteUnmanaged(final ObjectOutput output) throws IOException
	{
	}

	/**
	 * Field names, where index equals field number
	 */
	private static String[] pcFieldNames = { "encryptionAlgorithms", "jpaId", "jpaVersion", "protocol", "protocolVersion" };
	/**
	 * Field types, where index equals field number
	 */
	private static Class[] pcFieldTypes = { (AbstractDigitalEnvelope.listClass != null) ? AbstractDigitalEnvelope.listClass
	        : (AbstractDigitalEnvelope.listClass = classForName("java.util.List")), long.class, int.class, (AbstractDigitalEnvelope.stringClass != null) ? AbstractDigitalEnvelope.stringClass
	                : (AbstractDigitalEnvelope.stringClass = classForName("java.lang.String")), (AbstractDigitalEnvelope.stringClass != null) ? AbstractDigitalEnvelope.stringClass
	                        : (AbstractDigitalEnvelope.stringClass = classForName("java.lang.String")) };
	/**
	 * Field flags, where index equals field number
	 */
	private static byte[] pcFieldFlags = { 5, 26, 21, 26, 26 };
	/**
	 * PersistenceCapable superclass for this class, or null
	 */
	private static Class pcPCSuperclass;
	/**
	 * Inherited field count
	 */
	private static int pcInheritedFieldCount;

	// The registration must come after pcFieldNames, pcFieldTypes and pcFieldFlags in the source,
	// because static initializers run top to bottom. Moving it above them would register null
	// arrays.
	static
	{
		PCRegistry
		        .register((AbstractDigitalEnvelope.abstractDigitalEnvelopeClass != null) ? AbstractDigitalEnvelope.abstractDigitalEnvelopeClass
		                : (AbstractDigitalEnvelope.abstractDigitalEnvelopeClass =
		                classForName("com.elronor.webservices.collaboration.profiles.cppa.AbstractDigitalEnvelope")), pcFieldNames,
		                pcFieldTypes, pcFieldFlags, pcPCSuperclass, "AbstractDigitalEnvelope", null);
	}

	// These three caches have no initializers on purpose. Java runs static initializers in textual
	// order, so the pcFieldTypes initializer above has already stored Class objects here. An
	// explicit "= null" on these lines would wipe those values out again.
	static Class listClass;
	static Class stringClass;
	static Class abstractDigitalEnvelopeClass;
}
