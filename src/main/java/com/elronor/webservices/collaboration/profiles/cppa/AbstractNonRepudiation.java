/*
 * Holds the non-repudiation settings of a CPA (protocol, protocol version, hash function and an
 * ordered list of signature algorithms) as a JPA entity that can be built from a CPA 2.0b element
 * and then validated. The constructor that takes a repository copies the source element's values
 * and wraps each of its signature algorithms. It then checks that the protocol is XML-DSig, that
 * the hash function is known, and that each signature algorithm maps to a system algorithm,
 * rewriting near-matches to the system's form. Field reads and writes go through static pc
 * accessors, which route to an OpenJPA StateManager when one is attached and touch the fields
 * directly otherwise. The remaining pc methods expose the six managed fields to OpenJPA by index,
 * and readExternal and writeExternal stream them in one fixed order that both sides must share.
 */
package com.elronor.webservices.collaboration.profiles.cppa;

import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.webservices.soap.security.xmldsig.XmldsigHashFunctions;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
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
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;
import org.apache.openjpa.util.UserException;

/**
 *          An abstract Non Repudiation block. This object makes
 *          sure that the CPA contains the information required for
 *          non repudiation (signature algorithms, hashing algorithms, etc)
 */
@Entity
@Table(name = "CpaNonRepudiations")
@DiscriminatorColumn(name="Class")
@DiscriminatorStrategy(value = "class-name")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR",
        "NP_BOOLEAN_RETURN_NULL"}, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public abstract class AbstractNonRepudiation extends AbstractPersistableObject implements PersistenceCapable,
        Externalizable {
  // Receives the warnings about unknown or ambiguous hash and signature algorithms found during
  // validation.
  private static final Logger logger = Logger.getLogger(AbstractNonRepudiation.class);

  // Primary key, generated on persist; it is managed field index 1 and is the value wrapped in the
  // LongId object id.
  @Id
  @GeneratedValue
  @Column(name="OID")
  long                          jpaId;
  
  // Optimistic-lock version; a nonzero value also makes pcIsDetached report true when no state
  // manager is attached.
  @Version
  @Column(name="JdoVersion")
  int jpaVersion;
	
  // Protocol identifier; validation accepts only the XML-DSig namespace URI or the token XMLDSIG
  // in any letter case.
  @Column(name="NonRepudiationProtocol")
  String                        protocol;
  
  @Column(name="NonRepudiationVersion")
  String                        protocolVersion;
  
  // Hash function URI; validation may overwrite it with the canonical value returned by
  // XmldsigHashFunctions.
  @Column(name="HashFunction")
  String                        hashFunction;
  
  // Ordered list whose positions are stored in the Sequence column; elements are loaded lazily and
  // are persisted and removed along with this object.
  @OneToMany(cascade = { CascadeType.PERSIST, CascadeType.REMOVE }, fetch = FetchType.LAZY)
  @JoinTable(name = "NonRepSignatureAlgs",
             joinColumns = @JoinColumn(name="AbstractNonRepudiationOID"),
             inverseJoinColumns = @JoinColumn(name="SignatureAlgorithmOID"))
  @OrderColumn(name="Sequence")
  @ElementDependent(true)
  List<SignatureAlgorithm>      signatureAlgorithms;

  // Calls init so the list is non-null before any add or remove; without it the mutators would hit
  // a null list.
  public AbstractNonRepudiation() {
    init();
  }

  // The chained this() must run first so that parseNonRepudiation has a list to append to; a
  // CpaException from validation leaves the object partly filled.
  public AbstractNonRepudiation(CpaObjectRepository repository,
      com.elronor.webservices.collaboration.profiles.cppa.v20b.AbstractNonRepudiation nonRepudiation)
      throws CpaException {
    this();
    parseNonRepudiation(repository, nonRepudiation);
  }

  /**
   * Retrieve the unique object ID for this non repudiation block.  
   */
  public long getJpaId() {
    // Reading through the accessor lets an attached state manager load the field before its value
    // is returned; the other getters follow the same path.
    return pcGetjpaId(this);
  }

  /**
   * Retrieve the version of this non repudiation block object.
   */
  public int getJpaVersion() {
    return pcGetjpaVersion(this);
  }

  // Installs an empty list through the setter, so an attached state manager is told of the change;
  // an override should still leave the list non-null.
  protected void init() {
    pcSetsignatureAlgorithms(this, new ArrayList<>());
  }

  /**
   * Retrieve the complete URI making up the non repudiation protocol.
   */
  public String getProtocol() {
    return pcGetprotocol(this);
  }

  /**
   * Set the non repudiation protocol.
   * 
   * @param protocol
   */
  public void setProtocol(String protocol) {
    // Setters store the value as given; only parseNonRepudiation runs validation and
    // normalization.
    pcSetprotocol(this, protocol);
  }

  /**
   * Retrieve the non repudiation protocol version.  This is an untyped String
   * whose exact contents depend on the specific protocol being used.
   */
  public String getProtocolVersion() {
    return pcGetprotocolVersion(this);
  }

  /**
   * Set the non repudiation protocol version.
   * 
   * @param protocolVersion
   */
  public void setProtocolVersion(String protocolVersion) {
    pcSetprotocolVersion(this, protocolVersion);
  }

  /**
   * Retrieve the complete URI making up the hash function to be used with the 
   * signature protocol.
   */
  public String getHashFunction() {
    return pcGethashFunction(this);
  }

  /**
   * Set the hash function
   * 
   * @param hash
   */
  public void setHashFunction(String hash) {
    pcSethashFunction(this, hash);
  }

  /**
   * Retrieve the Signature Algorithm list for the non repudiation protocol.
   */
  public Collection getSignatureAlgorithms() {
    // The view is read-only, so callers change the list through the add and remove methods;
    // because it wraps the live list, those changes appear in the view.
    return Collections.unmodifiableCollection(pcGetsignatureAlgorithms(this));
  }

  // Returns false for null and when no equal element is present; List.remove(Object) removes only
  // the first equal element.
  public boolean removeSignatureAlgorithm(SignatureAlgorithm algorithm) {
    boolean removed = false;
    if (algorithm != null) {
      removed = pcGetsignatureAlgorithms(this).remove(algorithm);
    }
    return removed;
  }

  // Null is rejected with false rather than stored, so a null never enters the list through this
  // method.
  public boolean addSignatureAlgorithm(SignatureAlgorithm algorithm) {
    boolean added = false;
    if (algorithm != null) {
      added = pcGetsignatureAlgorithms(this).add(algorithm);
    }
    return added;
  }

  // Empties the list in place instead of replacing it, so a view obtained earlier from
  // getSignatureAlgorithms stays tied to the list.
  public void removeAllSignatureAlgorithms() {
    pcGetsignatureAlgorithms(this).clear();
  }

  /**
   * Parse a message handler non repudiation element and validate its contents.
   * This routine will change the CPA 2.0b non repudiation URIs to a compliant 
   * URI identifying the current version of the non repudiation protocol.
   *
   * @param nonRepudiation
   * @throws CpaException
   */
  protected void parseNonRepudiation(CpaObjectRepository repository,
      com.elronor.webservices.collaboration.profiles.cppa.v20b.AbstractNonRepudiation nonRepudiation)
      throws CpaException {

    // Copies the three strings unchanged; any normalization happens afterwards in
    // validateNonRepudiation.
    pcSetprotocol(this, nonRepudiation.getProtocol());
    pcSetprotocolVersion(this, nonRepudiation.getProtocolVersion());
    pcSethashFunction(this, nonRepudiation.getHashFunction());

    //
    // Add the signature algorithms
    //
    for (Object element : nonRepudiation.getSignatureAlgorithms()) {
      // Each source element is cast, so a non-SignatureAlgorithm element raises
      // ClassCastException; each is wrapped in a new entity SignatureAlgorithm and appended in
      // source order, which the Sequence column then keeps.
      com.elronor.webservices.collaboration.profiles.cppa.v20b.SignatureAlgorithm algorithm = (com.elronor.webservices.collaboration.profiles.cppa.v20b.SignatureAlgorithm) element;
      pcGetsignatureAlgorithms(this).add(new SignatureAlgorithm(algorithm));
    }

    //
    // Now that everything should be all parsed out, validate this object.
    //
    validateNonRepudiation();
  }

  /**
   * Validate a message handler non repudiation element. This routine will
   * change the CPA 2.0b non repudiation URIs and algorithms to compliant
   * URI's identifying the current version of the non repudiation protocol.
   * 
   * @throws CpaException If the protocol being used is not supported or the
   *           Signature Algorithms and hashing requirements can not be met.
   */
  private void validateNonRepudiation() throws CpaException {
    // Accepts the full XML-DSig URI or the token XMLDSIG compared after upper-casing, so "xmldsig"
    // passes; anything else is rejected before the hash and algorithm checks run.
    if (pcGetprotocol(this).equals("http://www.w3.org/2000/09/xmldsig#")
        || pcGetprotocol(this).toUpperCase().equals("XMLDSIG")) {
      // supported protocol, nothing to do
    } else {
      throw new CpaException("Requested Non Repudiation protocol " + pcGetprotocol(this)
          + " is not supported by "
          + " this system. Please update your CPA.");
    }
    // The hash check runs first, so a bad hash function is reported before any signature algorithm
    // is rewritten.
    checkXmldsigHashFunction();
    checkXmldsigSignatureAlgorithm();
  }


  /**
   * Validate that the requested hashing algorithm (passed in the CPA) is 
   * compliant with the message digest that we are using.
   *
   * @throws CpaException if the CPA contains unknown hash algorithms
   */
  private void checkXmldsigHashFunction() throws CpaException {
    // A missing hash function is an error; no default digest is chosen.
    if (pcGethashFunction(this) == null) {
      throw new CpaException("HashFunction must be provided for the " +
          "NonRepduiation element in the CPA. Please update your CPA.");

    } else {
      // Looks up the system hash function matching the CPA value; null means the lookup found
      // nothing.
      XmldsigHashFunctions hf = XmldsigHashFunctions.getHashFunction(pcGethashFunction(this));
      if (hf == null) {
        logger.warn("CPA uses an unknown hash function \"" + pcGethashFunction(this) + "\". Please update your CPA.");
        throw new CpaException("HashFunction \"" + pcGethashFunction(this) + "\" " +
            "is not supported by the system. Please update your CPA.");

      } else if (!pcGethashFunction(this).equals(hf.getValue())) {
        // Reached when the lookup matched but its canonical value differs from the CPA text; the
        // CPA is accepted with a warning and the stored value is replaced by hf.getValue().
        logger.warn("CPA uses an ambiguous hash function (message digest) \"" + pcGethashFunction(this) + "\". " +
            "Selecting \"" + hf.getValue() + "\" for use of this CPA. " +
        "Please consider to update the CPA.");

        // Only warn and switch to the system's form of the URI.
        pcSethashFunction(this, hf.getValue());
      }
    }
  }


  /**
   * Validates that we can properly comply with the algorithm requirements in
   * the CPA.
   *
   * @throws CpaException if any of the algorithms specified in the CPA are
   *  unknown to the system
   */
  private void checkXmldsigSignatureAlgorithm() throws CpaException {

    // XMLDSig - Loop through signature algorithms. If we cannot handle
    // any of them this is an error.
    Iterator iter = getSignatureAlgorithms().iterator();
    // Iterates the read-only view; setting an element's algorithm is still possible because only
    // the list structure is protected.
    while (iter.hasNext()) {
      SignatureAlgorithm algorithm = (SignatureAlgorithm) iter.next();

      // The returned value is the system's form of this algorithm, or null when it is unknown; the
      // branches below compare it with the stored value.
      String signAlg = algorithm.getValidSigningAlgorithm();
      if (algorithm.getAlgorithm().equals(signAlg)) {
        // Requested algorithm is one that we can support.
        if (logger.isDebugEnabled()) {
          // Guarded by isDebugEnabled so the message string is built only when debug logging is
          // on.
          logger.debug("Encryption Algorithm \"" + algorithm.toString() + "\"" +
              "in the CPA is supported by the encryption protocol \"" +
              getProtocol() + "\".");
        }

      } else if (signAlg == null) {
        // The algorithm is unknown - we can't support it.
        logger.warn("CPA includes an algorithm \"" + algorithm.getAlgorithm() + "\" " +
            "which is not supported by the encryption protocol \"" + getProtocol() + "\".");

        // Report this to the user
        throw new CpaException("Unable to handle encryption algorithm.");

      } else if (!algorithm.getAlgorithm().equals(signAlg)) {
        // The requested algorithm and the system are slightly different.
        // Warn about the ambiguity, and change the algorithm to the
        // system's one.
        logger.warn("CPA uses an ambiguous encryption algorithm \"" + algorithm.getAlgorithm() + "\". " +
            "Selecting \"" + signAlg + "\" system encryption algorithm.");
        // Rewrites the element in place with the system form; if a later element is unknown the
        // loop throws, but rewrites already applied to earlier elements remain.
        algorithm.setAlgorithm(signAlg);

      } else {
        // Seems all is not well with this algorithm; the user needs a new CPA.
        throw new CpaException("Unable to handle encryption algorithm.");

      }
    }
  }

	// Returns the contract version that OpenJPA checks against this class's pc methods.
	public int pcGetEnhancementContractVersion() {
		return 2;
	}

	// Resolves classes for the static Class caches; a missing class becomes NoClassDefFoundError,
	// which is unchecked and can therefore escape the static initializer.
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	// Resets every managed field to its Java default, leaving the list null rather than empty.
	protected void pcClearFields() {
		hashFunction = null;
		jpaId = 0L;
		jpaVersion = 0;
		protocol = null;
		protocolVersion = null;
		signatureAlgorithms = null;
	}

	// Both overloads throw because the class is abstract; instances have to come from a concrete
	// subclass.
	public PersistenceCapable pcNewInstance(StateManager manager, Object oid,
			boolean clear) {
		throw new UserException();
	}

	public PersistenceCapable pcNewInstance(StateManager manager, boolean clear) {
		throw new UserException();
	}

	// Six fields, hashFunction, jpaId, jpaVersion, protocol, protocolVersion and
	// signatureAlgorithms, numbered 0 to 5 in that alphabetical order after any inherited fields.
	protected static int pcGetManagedFieldCount() {
		return 6;
	}

	// Converts the absolute index to one relative to this class; with pcInheritedFieldCount at 0,
	// index 3 maps to protocol. A negative relative index or one above 5 throws
	// IllegalArgumentException.
	public void pcReplaceField(int index) {
		int relative = index - pcInheritedFieldCount;
		if (relative < 0)
			throw new IllegalArgumentException();
		switch (relative) {
		case 0:
			hashFunction = pcStateManager
					.replaceStringField(this, index);
			return;
		case 1:
			jpaId = pcStateManager.replaceLongField(this, index);
			return;
		case 2:
			jpaVersion = pcStateManager.replaceIntField(this, index);
			// Marks the version as set so that pcIsDetached can report the object as detached even
			// when the loaded version is 0.
			pcVersionInit = true;
			return;
		case 3:
			protocol = pcStateManager.replaceStringField(
					this, index);
			return;
		case 4:
			protocolVersion = pcStateManager.replaceStringField(
					this, index);
			return;
		case 5:
			signatureAlgorithms = (java.util.List) pcStateManager
					.replaceObjectField(this, index);
			return;
		}
		throw new IllegalArgumentException();
	}

	// Replaces fields in array order; the first bad index throws and leaves the earlier fields
	// already replaced.
	public void pcReplaceFields(int[] indices) {
		for (int i = 0; i < indices.length; i++)
			pcReplaceField(indices[i]);
	}

	// Mirror of pcReplaceField: it hands the indexed field's current value to the state manager,
	// using the same index-to-field mapping.
	public void pcProvideField(int index) {
		int relative = index - pcInheritedFieldCount;
		if (relative < 0)
			throw new IllegalArgumentException();
		switch (relative) {
		case 0:
			pcStateManager.providedStringField(this, index, hashFunction);
			return;
		case 1:
			pcStateManager.providedLongField(this, index, jpaId);
			return;
		case 2:
			pcStateManager.providedIntField(this, index, jpaVersion);
			return;
		case 3:
			pcStateManager.providedStringField(this, index, protocol);
			return;
		case 4:
			pcStateManager.providedStringField(this, index,
					protocolVersion);
			return;
		case 5:
			pcStateManager.providedObjectField(this, index,
					signatureAlgorithms);
			return;
		}
		throw new IllegalArgumentException();
	}

	public void pcProvideFields(int[] indices) {
		for (int i = 0; i < indices.length; i++)
			pcProvideField(indices[i]);
	}

	// Copies the value straight from the other instance's field without going through the
	// accessors, so the list reference is shared, not duplicated.
	protected void pcCopyField(AbstractNonRepudiation source, int index) {
		int relative = index - pcInheritedFieldCount;
		if (relative < 0)
			throw new IllegalArgumentException();
		switch (relative) {
		case 0:
			hashFunction = source.hashFunction;
			return;
		case 1:
			jpaId = source.jpaId;
			return;
		case 2:
			jpaVersion = source.jpaVersion;
			return;
		case 3:
			protocol = source.protocol;
			return;
		case 4:
			protocolVersion = source.protocolVersion;
			return;
		case 5:
			signatureAlgorithms = source.signatureAlgorithms;
			return;
		}
		throw new IllegalArgumentException();
	}

	// Both instances must share the same non-null state manager; the identity check runs first, so
	// two unmanaged instances pass it and then fail with IllegalStateException.
	public void pcCopyFields(Object source, int[] indices) {
		AbstractNonRepudiation other = (AbstractNonRepudiation) source;
		if (other.pcStateManager != pcStateManager)
			throw new IllegalArgumentException();
		if (pcStateManager == null)
			throw new IllegalStateException();
		for (int i = 0; i < indices.length; i++)
			pcCopyField(other, indices[i]);
	}

	// This and the following state queries answer for an unmanaged instance without a state
	// manager: null for the context and id, false for the flags.
	public Object pcGetGenericContext() {
		if (pcStateManager == null)
			return null;
		return pcStateManager.getGenericContext();
	}

	public Object pcFetchObjectId() {
		if (pcStateManager == null)
			return null;
		return pcStateManager.fetchObjectId();
	}

	public boolean pcIsDeleted() {
		if (pcStateManager == null)
			return false;
		return pcStateManager.isDeleted();
	}

	public boolean pcIsDirty() {
		if (pcStateManager == null)
			return false;
		StateManager stateManager = this.pcStateManager;
		// Lets RedefinitionHelper check the state manager before isDirty is read.
		RedefinitionHelper.dirtyCheck(stateManager);
		return pcStateManager.isDirty();
	}

	public boolean pcIsNew() {
		if (pcStateManager == null)
			return false;
		return pcStateManager.isNew();
	}

	public boolean pcIsPersistent() {
		if (pcStateManager == null)
			return false;
		return pcStateManager.isPersistent();
	}

	public boolean pcIsTransactional() {
		if (pcStateManager == null)
			return false;
		return pcStateManager.isTransactional();
	}

	public boolean pcSerializing() {
		if (pcStateManager == null)
			return false;
		return pcStateManager.serializing();
	}

	public void pcDirty(String fieldName) {
		if (pcStateManager == null)
			return;
		pcStateManager.dirty(fieldName);
	}

	public StateManager pcGetStateManager() {
		return pcStateManager;
	}

	// Without a state manager the version comes straight from jpaVersion, boxed as an Integer;
	// otherwise the state manager supplies it.
	public Object pcGetVersion() {
		if (pcStateManager == null)
			return new Integer(jpaVersion);
		return pcStateManager.getVersion();
	}

	// Synchronized so that two replacements cannot interleave; an existing manager chooses its
	// successor through replaceStateManager instead of being overwritten directly.
	public synchronized void pcReplaceStateManager(StateManager stateManager)
			throws SecurityException {
		if (pcStateManager != null) {
			pcStateManager = this.pcStateManager
					.replaceStateManager(stateManager);
			return;
		}
		pcStateManager = stateManager;
	}

	// Key fields are never copied into an object id here; both overloads throw InternalException.
	public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object oid) {
		throw new InternalException();
	}

	public void pcCopyKeyFieldsToObjectId(Object oid) {
		throw new InternalException();
	}

	// Stores the LongId value into field index 1, jpaId, through the consumer; an oid of another
	// type fails the cast.
	public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer, Object oid) {
		LongId id = (LongId) oid;
		consumer.storeLongField(1 + pcInheritedFieldCount, id.getId());
	}

	// Sets jpaId directly from the LongId, without notifying any state manager.
	public void pcCopyKeyFieldsFromObjectId(Object oid) {
		LongId id = (LongId) oid;
		jpaId = id.getId();
	}

	// Builds a LongId from a String key, caching the Class object in abstractNonRepudiationClass
	// on first use.
	public Object pcNewObjectIdInstance(Object key) {
		return new LongId(
				abstractNonRepudiationClass == null ? (abstractNonRepudiationClass = classForName("com.elronor.webservices.collaboration.profiles.cppa.AbstractNonRepudiation"))
						: abstractNonRepudiationClass, (String) key);
	}

	// Builds a LongId from the current jpaId, read from the field directly.
	public Object pcNewObjectIdInstance() {
		return new LongId(
				abstractNonRepudiationClass == null ? (abstractNonRepudiationClass = classForName("com.elronor.webservices.collaboration.profiles.cppa.AbstractNonRepudiation"))
						: abstractNonRepudiationClass, jpaId);
	}

	// In each accessor pair, unmanaged instances read and write the field directly; managed
	// getters call accessingField first so the value can be loaded, and managed setters pass the
	// old and new values and leave the assignment to the state manager.
	private static final String pcGethashFunction(
			AbstractNonRepudiation instance) {
		if (instance.pcStateManager == null)
			return instance.hashFunction;
		// The field number is the inherited count plus this field's local position, here 0.
		int field = pcInheritedFieldCount + 0;
		instance.pcStateManager.accessingField(field);
		return instance.hashFunction;
	}

	private static final void pcSethashFunction(
			AbstractNonRepudiation instance, String value) {
		if (instance.pcStateManager == null) {
			instance.hashFunction = value;
			return;
		}
		instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount
				+ 0, instance.hashFunction, value, 0);
	}

	private static final long pcGetjpaId(AbstractNonRepudiation instance) {
		if (instance.pcStateManager == null)
			return instance.jpaId;
		int field = pcInheritedFieldCount + 1;
		instance.pcStateManager.accessingField(field);
		return instance.jpaId;
	}

	private static final void pcSetjpaId(AbstractNonRepudiation instance, long value) {
		if (instance.pcStateManager == null) {
			instance.jpaId = value;
			return;
		}
		instance.pcStateManager.settingLongField(instance, pcInheritedFieldCount + 1,
				instance.jpaId, value, 0);
	}

	private static final int pcGetjpaVersion(AbstractNonRepudiation instance) {
		if (instance.pcStateManager == null)
			return instance.jpaVersion;
		int field = pcInheritedFieldCount + 2;
		instance.pcStateManager.accessingField(field);
		return instance.jpaVersion;
	}

	// Unlike the other setters, the unmanaged path also sets pcVersionInit, which pcIsDetached
	// reads.
	private static final void pcSetjpaVersion(AbstractNonRepudiation instance, int value) {
		if (instance.pcStateManager == null) {
			instance.jpaVersion = value;
			instance.pcVersionInit = true;
			return;
		}
		instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 2,
				instance.jpaVersion, value, 0);
	}

	private static final String pcGetprotocol(AbstractNonRepudiation instance) {
		if (instance.pcStateManager == null)
			return instance.protocol;
		int field = pcInheritedFieldCount + 3;
		instance.pcStateManager.accessingField(field);
		return instance.protocol;
	}

	private static final void pcSetprotocol(AbstractNonRepudiation instance, String value) {
		if (instance.pcStateManager == null) {
			instance.protocol = value;
			return;
		}
		instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount
				+ 3, instance.protocol, value, 0);
	}

	private static final String pcGetprotocolVersion(
			AbstractNonRepudiation instance) {
		if (instance.pcStateManager == null)
			return instance.protocolVersion;
		int field = pcInheritedFieldCount + 4;
		instance.pcStateManager.accessingField(field);
		return instance.protocolVersion;
	}

	private static final void pcSetprotocolVersion(
			AbstractNonRepudiation instance, String value) {
		if (instance.pcStateManager == null) {
			instance.protocolVersion = value;
			return;
		}
		instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount
				+ 4, instance.protocolVersion, value, 0);
	}

	private static final List pcGetsignatureAlgorithms(
			AbstractNonRepudiation instance) {
		if (instance.pcStateManager == null)
			return instance.signatureAlgorithms;
		int field = pcInheritedFieldCount + 5;
		instance.pcStateManager.accessingField(field);
		return instance.signatureAlgorithms;
	}

	private static final void pcSetsignatureAlgorithms(
			AbstractNonRepudiation instance, List value) {
		if (instance.pcStateManager == null) {
			instance.signatureAlgorithms = value;
			return;
		}
		instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount
				+ 5, instance.signatureAlgorithms, value, 0);
	}

	// Set once the version has been assigned; pcIsDetached treats it as a sign of detachment.
	protected transient boolean pcVersionInit;

	// Null while the object is unmanaged; every pc accessor branches on it.
	protected transient StateManager pcStateManager;

	// Offset added to local field numbers; the static block sets it to 0, so local and absolute
	// numbers coincide.
	private static int pcInheritedFieldCount;

	// Field names in index order, registered with PCRegistry; their order must match the switch
	// cases.
	private static String[] pcFieldNames;

	private static Class[] pcFieldTypes;

	// Per-field flags, passed to PCRegistry together with the names and types.
	private static byte[] pcFieldFlags;

	private static Class pcPCSuperclass;

	// Lazily filled Class caches, used by the static initializer and the object-id methods.
	static Class stringClass;

	static Class listClass;

	static Class abstractNonRepudiationClass;

	// Detached state kept for OpenJPA; it is written and read during externalization.
	private transient Object pcDetachedState;

	// Returns the state manager's answer when one exists; otherwise TRUE if a detached state other
	// than DESERIALIZED is set, the version is nonzero or pcVersionInit is true, and null when
	// none hold, as for a freshly constructed object.
	public Boolean pcIsDetached() {
		if (pcStateManager != null) {
			if (pcStateManager.isDetached())
				return Boolean.TRUE;
			else
				return Boolean.FALSE;
		}
		if (pcGetDetachedState() != null
				&& pcGetDetachedState() != DESERIALIZED)
			return Boolean.TRUE;
		if (jpaVersion != 0)
			return Boolean.TRUE;
		if (pcVersionInit)
			return Boolean.TRUE;
		return null;
	}

	public Object pcGetDetachedState() {
		return pcDetachedState;
	}

	public void pcSetDetachedState(Object detachedState) {
		pcDetachedState = detachedState;
	}

	// Reads in the order writeExternal writes when no state manager is attached: unmanaged data,
	// detached state, state manager, then the six fields, with jpaId as a long and jpaVersion as
	// an int.
	public void readExternal(ObjectInput input) throws IOException,
			ClassNotFoundException {
		pcReadUnmanaged(input);
		pcSetDetachedState(input.readObject());
		pcReplaceStateManager((StateManager) input.readObject());
		hashFunction = (String) input.readObject();
		jpaId = input.readLong();
		jpaVersion = input.readInt();
		protocol = (String) input.readObject();
		protocolVersion = (String) input.readObject();
		signatureAlgorithms = (List) input.readObject();
		// Passes 5, the index of signatureAlgorithms, so the state manager can handle the
		// deserialized list.
		if (pcStateManager != null)
			pcStateManager.proxyDetachedDeserialized(5);
	}

	protected void pcReadUnmanaged(ObjectInput input) throws IOException,
			ClassNotFoundException {
	}

	// When an attached state manager reports that it wrote the detached form, nothing more is
	// written; unmanaged instances write the detached state and a null state manager before the
	// fields.
	public void writeExternal(ObjectOutput output) throws IOException {
		pcWriteUnmanaged(output);
		if (pcStateManager != null) {
			if (pcStateManager.writeDetached(output))
				return;
		} else {
			output.writeObject(pcGetDetachedState());
			output.writeObject(null);
		}
		output.writeObject(hashFunction);
		output.writeLong(jpaId);
		output.writeInt(jpaVersion);
		output.writeObject(protocol);
		output.writeObject(protocolVersion);
		output.writeObject(signatureAlgorithms);
	}

	// Hook for subclasses to write unmanaged data before the managed state; pcReadUnmanaged reads
	// it back in the same position.
	protected void pcWriteUnmanaged(ObjectOutput output) throws IOException {
	}

	static {
		// Runs once at class load to record the field metadata and register the class with
		// PCRegistry under the alias AbstractNonRepudiation; all arrays keep the same index order
		// as the switches.
		pcInheritedFieldCount = 0;
		pcFieldNames = (new String[] { "hashFunction", "jpaId", "jpaVersion",
				"protocol", "protocolVersion", "signatureAlgorithms" });
		pcFieldTypes = (new Class[] {
				stringClass == null ? (stringClass = classForName("java.lang.String"))
						: stringClass,
				Long.TYPE,
				Integer.TYPE,
				stringClass == null ? (stringClass = classForName("java.lang.String"))
						: stringClass,
				stringClass == null ? (stringClass = classForName("java.lang.String"))
						: stringClass,
				listClass == null ? (listClass = classForName("java.util.List"))
						: listClass });
		pcFieldFlags = (new byte[] { 26, 26, 21, 26, 26, 5 });
		// No persistence-capable superclass, which matches the inherited field count of 0.
		pcPCSuperclass = null;
		PCRegistry.register(abstractNonRepudiationClass == null ? (abstractNonRepudiationClass = classForName("com.elronor.webservices.collaboration.profiles.cppa.AbstractNonRepudiation"))
				: abstractNonRepudiationClass, pcFieldNames, pcFieldTypes,
				pcFieldFlags, pcPCSuperclass, "AbstractNonRepudiation", null);
	}
}
