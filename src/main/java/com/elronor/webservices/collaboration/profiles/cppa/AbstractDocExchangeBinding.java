/*
 * Holds the settings that every document-exchange binding shares: CPPA version, retry count and
 * interval, message ordering, persist duration and a set of supported namespaces. It is a JPA
 * entity stored in one table with a class-name discriminator. A binding is either built empty or
 * converted from a versioned ebXML binding by parseEbxmlBinding, which fills in reliable-messaging
 * defaults or rejects unusable retry settings. Each public getter and setter goes through a static
 * pcGet or pcSet helper that touches the field directly while no OpenJPA state manager is
 * attached, and otherwise reports the access or change to it. The other pc methods and the
 * Externalizable pair move the same eight fields by index, in pcFieldNames order, so that order
 * must stay the same everywhere.
 */
package com.elronor.webservices.collaboration.profiles.cppa;

import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.AbstractEbxmlBinding;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.ReliableMessaging;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.types.MessageOrderSemanticsType;
import com.elronor.xml.util.datatype.Duration;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.text.ParseException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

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
 * This is an OpenJPA persistable class.
 * Those properties that are needed by all bindings types are stored 
 * in this class. This class is the basis for all the bindings which need to be stored
 * in the database.
 */

@Entity
@Table(name = "DocExchangeBindings")
@DiscriminatorColumn(name = "Class")
@DiscriminatorStrategy("class-name")
// Findbugs suppression for generated code
@edu.umd.cs.findbugs.annotations.SuppressWarnings(
    value = {"UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL"},
    justification = "these findbugs are in the OpenJPA code, not fixable from our code."
)
public abstract class AbstractDocExchangeBinding
    extends AbstractPersistableObject
    implements PersistenceCapable, Externalizable {

    // Shared by all instances; parseEbxmlBinding logs at INFO when it applies defaults and logs a
    // warning just before it rejects a binding.
    private static final Logger logger =
        Logger.getLogger(AbstractDocExchangeBinding.class);

    // The id used by JPA
    @Id
    @Column(name = "OID")
    @GeneratedValue
    long jpaId;
    // The version used by JPA
    @Version
    @Column(name = "JdoVersion")
    int jpaVersion;
    // CPPA version string, field index 7 in the pc tables; outside the pc methods it is read and
    // written only through pcGetversion and pcSetversion.
    @Column(name = "Version")
    String version;
    // Number of resend attempts, field index 5; parseEbxmlBinding sets it to 0 each time it
    // applies the five-minute default interval.
    @Column(name = "Retries")
    int retries;
    // Holds the long produced by Duration.toLong(), field index 6; it stays 0 until a non-null
    // Duration is set.
    @Column(name = "RetryInterval")
    long retryInterval;
    // Stores the string from MessageOrderSemanticsType.getValue(), not the type itself;
    // getMsgOrderSemantics maps it back through getMessageOrderType. Field index 2.
    @Column(name = "MsgOrderSemantics")
    String msgOrderSemantics;
    // Same long encoding as retryInterval, field index 4; it stays 0 when parseEbxmlBinding finds
    // no PersistDuration in the source.
    @Column(name = "PersistDuration")
    long persistDuration;
    // Rows are linked through the DocExchangeBindingNSS join table. Persisting or removing the
    // binding cascades to the elements, and loading is lazy. Because the elements are dependent,
    // OpenJPA deletes an element once it leaves the set. Field index 3; readExternal singles this
    // field out for the state manager after reading it.
    @OneToMany( cascade = {CascadeType.PERSIST, CascadeType.REMOVE}, fetch = FetchType.LAZY )
    @JoinTable (name = "DocExchangeBindingNSS", 
        joinColumns = @JoinColumn(name = "DocExchangeBindingOID"),
        inverseJoinColumns = @JoinColumn(name = "NamespaceSupportedOID")) 
    @ElementDependent(true)
    Set<NamespaceSupported> namespacesSupported;

    /**
     * Creates a new
     * <code>AbstractDocExchangeBinding</code> object.
     */
    public AbstractDocExchangeBinding() {

        super();

        // Gives a new binding an empty namespace set, so add, remove and getNamespacesSupported
        // work at once; because init is overridable and called from the constructor, a subclass
        // override runs before that subclass's own field initializers.
        init();
    }

    /**
     * Creates a new
     * <code>AbstractDocExchangeBinding</code> object from a versioned binding.
     *
     * @param cpaObjectRepository cpaObjectRepository
     * @param binding AbstractEbxmlBinding
     *
     * @exception CpaException if an application error occurs creating binding
     */
    public AbstractDocExchangeBinding(CpaObjectRepository cpaObjectRepository,
                               AbstractEbxmlBinding binding)
        throws CpaException {

        // Chains to the no-argument constructor first so the namespace set exists before
        // parseEbxmlBinding adds entries; without it addNamespaceSupported would dereference a
        // null set.
        this();
        parseEbxmlBinding(cpaObjectRepository, binding);
    }

    /**
     * Gets the JPA ID of this binding used by JPA.
     *
     * @return the JPA id
     */
    public long getJpaId() {

        // Goes through the helper so a managed instance lets OpenJPA load the id first; a binding
        // that was never persisted reports 0.
        return pcGetjpaId(this);
    }

    /**
     * Gets the JdoVersion of this binding used by JPA.
     *
     * @return the Version.
     */
    public int getJpaVersion() {

        // Kept by JPA optimistic locking through @Version; there is no public setter, and it is 0
        // on an instance that was never loaded.
        return pcGetjpaVersion(this);
    }

    /**
     * Initializes the binding.
     */
    protected void init() {

        // Goes through the setter helper, so a managed instance reports the replacement to its
        // state manager, while an unmanaged one does a plain assignment.
        pcSetnamespacesSupported(this, new HashSet<NamespaceSupported> ());
    }

    // ------------------------------------------------------------------
    // operational (properties)
    // ------------------------------------------------------------------    

    /**
     * Gets the version of the binding.
     *
     * @return the version (CPPA version) 
     */
    public String getVersion() {

        return pcGetversion(this);
    }

    /**
     * Sets the version of the binding.
     *
     * @param version the version
     */
    public void setVersion(final String version) {

        // The value is stored as given, including null; no check is made on the version text.
        pcSetversion(this, version);
    }

    /**
     * Gets the Retries of the binding.
     *
     * @return the number of resend attempts
     */
    public int getRetries() {

        return pcGetretries(this);
    }

    /**
     * Sets the Retries of the binding.
     *
     * @param retries the resend attempts
     */
    public void setRetries(final int retries) {

        // Any int is accepted here, including negative values; only parseEbxmlBinding applies
        // rules to the retry count.
        pcSetretries(this, retries);
    }

    /**
     * Gets the RetryInterval of the binding.
     *
     * @return the interval between resend attempts
     */
    public Duration getRetryInterval() {

        // A new Duration is built from the stored long on each call, so callers never share the
        // stored value; an interval that was never set comes back as a Duration built from 0.
        return new Duration(pcGetretryInterval(this));
    }

    /**
     * Sets the RetryInterval of the binding. A <code>null</code> value is ignored.
     *
     * @param resendInterval the interval between resend attempts
     */
    public void setRetryInterval(final Duration resendInterval) {

        // Because null is skipped, null cannot clear the interval; in parseEbxmlBinding's last
        // branch a null source interval therefore leaves the field unchanged.
        if (resendInterval != null) {
            pcSetretryInterval(this, resendInterval.toLong());
        }
    }

    /**
     * Gets the message order semantics of the binding.
     *
     * @return the message order semantics (Guaranteed or Not Guaranteed)
     */
    public MessageOrderSemanticsType getMsgOrderSemantics() {

        // The stored string is mapped back to a type instance; what comes back for a null or
        // unknown string is decided by getMessageOrderType.
        return MessageOrderSemanticsType.getMessageOrderType(pcGetmsgOrderSemantics(this));
    }

    /**
     * Sets the message order semantics of the binding.
     *
     * @param msgOrderSemantics the message order semantics (Guaranteed or Not 
     *                Guaranteed)
     */
    public void setMsgOrderSemantics(final MessageOrderSemanticsType msgOrderSemantics) {

        // The argument is dereferenced, so null throws NullPointerException; unlike
        // setRetryInterval there is no null guard.
        pcSetmsgOrderSemantics(this, msgOrderSemantics.getValue());
    }

    /**
     * Gets the PersistDuration of the binding.
     *
     * @return the duration for persisting a message
     */
    public Duration getPersistDuration() {

        // Same conversion as getRetryInterval; a binding without a persist duration reports a
        // Duration built from 0.
        return new Duration(pcGetpersistDuration(this));
    }

    /**
     * Sets the PersistDuration of the binding.
     *
     * @param persistDuration the duration for persisting a message
     */
    public void setPersistDuration(final Duration persistDuration) {

        // Also dereferences its argument, which is why parseEbxmlBinding checks the source value
        // for null before calling it.
        pcSetpersistDuration(this, persistDuration.toLong());
    }

    /**
     * Gets the NamespacesSupported of the binding.
     *
     * This method returns an unmodifiable <code>Collection</code>. Unless
     * you call one of the addNamespaceSupported or removeNamespaceSupported
     * methods, this collection will be empty.
     *
     * @return the namespaces supported for further subdividing of arguments
     */
    public Collection getNamespacesSupported() {

        // The wrapper is a read-only view over the live set, so later add or remove calls show up
        // in a collection already returned; if the set is null, as after pcClearFields, this call
        // throws NullPointerException.
        return Collections.unmodifiableCollection(pcGetnamespacesSupported(this));
    }

    /**
     * Adds a namespaces supported to the Namespaces Supported collection of the
     * binding.
     *
     * @param namespaceSupported the namespaces supported to add
     *
     * @return <code>true</code> if adding the namespaceSupported was successful,
     *         <code>false</code> namespaceSupported was <code>null</code>.
     */
    public boolean addNamespaceSupported(final NamespaceSupported namespaceSupported) {

        // Starts false so that a null argument falls through with nothing added.
        boolean retVal = false;

        if (namespaceSupported != null) {
            // Set.add also returns false when an equal element is already present, so false does
            // not only mean a null argument.
            retVal = pcGetnamespacesSupported(this).add(namespaceSupported);
        }

        return retVal;
    }

    /**
     * Removes all namespaces Supported from the NamespacesSupported collection
     * of the binding.
     */
    public void removeAllNamespacesSupported() {

        // Clears the live set in place instead of replacing it, so a managed instance keeps the
        // same collection object.
        pcGetnamespacesSupported(this).clear();
    }

    /**
    * Removes a namespace supported from the NamespacesSupported collection of
    * the binding.
    *
    * @param namespaceSupported the namespaces supported to remove
    *
    * @return <code>true</code> if removing namespaceSupported was successful,
    *         <code>false</code> if namespaceSupported was <code>null</code> or
    *         if no matching namespace was found.
    */
    public boolean removeNamespaceSupported(final NamespaceSupported namespaceSupported) {

        boolean retVal = false;

        if (namespaceSupported != null) {
            // Set.remove matches by equals, so an equal but distinct NamespaceSupported is removed
            // as well.
            retVal = pcGetnamespacesSupported(this).remove(namespaceSupported);
        }

        return retVal;
    }


    /**
     * Helper method to convert the version specific binding object to this
     * version-independent binding object.
     *
     * @param cpaObjectRepository the CpaObjectRepository where to place 
     *         the exported objects
     * @param productDescriptionEbxml the versioned EbXML binding used by
     *         the CPA document
     *
     * @exception CpaException if an application error occurs converting binding
     */
    protected void parseEbxmlBinding(final CpaObjectRepository cpaObjectRepository,
                                  final AbstractEbxmlBinding productDescriptionEbxml)
        throws CpaException {

        // The version is copied first and unconditionally; a null version in the source is stored
        // as null, and it stays set even if a later branch throws.
        this.setVersion(productDescriptionEbxml.getVersion());

        // The ReliableMessaging element, or its Retries and RetryInterval
        // details, may be missing; in those cases defaults are used.
        ReliableMessaging reliableMessaging = 
            productDescriptionEbxml.getReliableMessaging();

        // handle the business logic behind the reliable messaging as needed.
        if (reliableMessaging == null) {

            // Having no ReliableMessaging at all means that no retries should be done.
            // A 5 minute RetryInterval default is used so that the message is
            // failed if the receipt does not arrive in a reasonable time frame.
            if (logger.isInfoEnabled()) {
                logger.info("The CPA contains a DocExchange element "
                            + "without a ReliableMessaging element. For reliable "
                            + "messaging a ReliableMessaging element with 0 or more "
                            + "Retries and RetryInterval information should be provided. "
                            + "The RetryInterval element is used to determine how long "
                            + "the system waits for an acknowledgment prior to fail "
                            + "the message. The CPA importer sets Retries to 0 "
                            + "and the RetryInterval to 5 minutes " 
                            + "in case an acknowledgment is requested by the "
                            + "MessagingCharacteristics element.");
            }
    		// With no ReliableMessaging element the result is retries 0 plus the long of a
    		// five-minute Duration; retries is set explicitly so that a second call on an already
    		// filled binding resets it as well.
    		setRetries(0);
			try {
				// Duration's string constructor declares ParseException; the literal is the ISO
				// 8601 form of five minutes, and the catch turns any failure into the CpaException
				// this method declares.
				setRetryInterval(new Duration("PT5M"));
			} catch (ParseException e) {
		        throw new CpaException("Problem creating a time duration object for the Resend Interval.");
			}

        } else if (((reliableMessaging.getRetries() == 0) && (reliableMessaging.getRetryInterval() == null)) 
				|| ((reliableMessaging.getRetries() == 0) && (reliableMessaging.getRetryInterval().toLong() == 0))) {
        
            // If there are no Retries and no RetryInterval then handle this like no ReliableMessaging at all.
            if (logger.isInfoEnabled()) {
                // Reached for retries 0 with a null or zero interval. The two disjuncts are
                // ordered so toLong() runs only on a non-null interval: retries 0 with a null
                // interval matches the first disjunct and is never dereferenced. It produces the
                // same values as the missing-element branch.
                logger.info("The CPA a DocExchange element "
                            + "contains a ReliableMessaging element with a Retry of 0 "
                            + "and either a RetryInterval with a time duration of 0 "
                            + "or no RetryInterval at all. If you do not require any "
                            + "retries you can omit the elements or the upperlevel "
                            + "element of ReliableMessaging. You can keep the "
                            + "ReliableMessaging element with a retry of 0 but with "
                            + "some value to specify the RetryInterval to specifiy "
                            + "how long to wait for the receipt before failing the message. "
                            + "The CPA importer increases the RetryInterval from 0 to 5 minute.");
            }
    		setRetries(0);
			try {
				setRetryInterval(new Duration("PT5M"));
			} catch (ParseException e) {
		        throw new CpaException("Problem creating a time duration object for the Resend Interval.");
			}
            
        } else if ((reliableMessaging.getRetries() > 0 && reliableMessaging.getRetryInterval() == null) 
        				|| (reliableMessaging.getRetries() > 0 && reliableMessaging.getRetryInterval().toLong() == 0)) {
            // Reject the CPA in case Retries is greater than 0 but
            // RetryInterval is not set/null or 0.
            logger.warn("Rejecting a CPA with a Retries value greater "
                        + "than 0 but with either a missing RetryInterval "
                        + "element or with a RetryInterval which value is 0.");
            // Reached only when retries is above 0 and the interval is null or zero, for example
            // Retries 3 with no RetryInterval element; no retry settings are stored, and the
            // exception ends the conversion.
            throw new CpaException("In the CPA a DocExchange element "
                                   + "contains a ReliableMessaging element with a Retry "
                                   + "value of \"" + String.valueOf(reliableMessaging.getRetries()) 
                                   + "\" but with a RetryInterval of 0 or "
                                   + "no RetryInterval element at all. "
                                   + "This is not a sensible setting. "
                                   + "Please update the CPA and import it again.");
        	
        } else {
            // ok, we do reliability.
            setRetries(reliableMessaging.getRetries());
            // Reached when the interval is non-zero, for any retry count that is 0 or above. For
            // example, Retries 0 with a non-zero interval keeps 0 retries but uses that wait time.
            // A negative Retries also lands here and is copied unchanged, and its interval is
            // copied only if non-null.
            setRetryInterval(reliableMessaging.getRetryInterval());
        }
        
        // The ordering is fixed to not guaranteed; the source binding is not read for it.
        this.setMsgOrderSemantics(MessageOrderSemanticsType.MESSAGE_ORDER_NOT_GUARANTEED);

        // Without a PersistDuration in the source the field keeps its current value, which is 0 on
        // a new binding.
        if (productDescriptionEbxml.getPersistDuration() != null) {
            this.setPersistDuration(productDescriptionEbxml.getPersistDuration());

        }

        // Each versioned namespace entry is wrapped in the version-independent NamespaceSupported
        // type; the raw Iterator means an element of another type fails with ClassCastException at
        // the cast.
        for (final Iterator it =
                productDescriptionEbxml.getNamespacesSupported().iterator();
                it.hasNext(); ) {
            NamespaceSupported ns =
                new NamespaceSupported((com.elronor.webservices.collaboration.profiles.cppa.v20b.NamespaceSupported)it.next());
            
            // The result of the add is ignored, so an entry equal to one already in the set is
            // dropped without notice.
            this.addNamespaceSupported(ns);
        }
    }

    
    
    // ------------------------------------------------------------------
    // OpenJPA generated methods begin
    // ------------------------------------------------------------------
    private static int pcInheritedFieldCount = 0;
    // The position of each name is the field's index used by every switch, accessor helper and the
    // serialization order; with pcInheritedFieldCount at 0 the absolute index equals the position,
    // e.g. retries is index 5. Adding a field means changing this array, pcFieldTypes,
    // pcFieldFlags and every switch together.
    private static String[] pcFieldNames = {
        "jpaId", "jpaVersion", "msgOrderSemantics", "namespacesSupported",
        "persistDuration", "retries", "retryInterval", "version"
    };
    // Cached class literals, loaded lazily through class$(String)
    static Class class$Ljava$lang$String;
    // Static fields initialise in declaration order, so these cached class references are still
    // null when pcFieldTypes is built, and the ternaries there load them through class$.
    static Class class$Ljava$util$Set;
    static Class class$Lcom$elronor$webservices$collaboration$profiles$cppa$AbstractDocExchangeBinding;
    // Types in pcFieldNames order, e.g. position 3 is Set for namespacesSupported and position 5
    // is int for retries.
    private static Class[] pcFieldTypes = {
        Long.TYPE, Integer.TYPE,
        (class$Ljava$lang$String != null) ? class$Ljava$lang$String
                                          : (class$Ljava$lang$String = class$("java.lang.String")),
        (class$Ljava$util$Set != null) ? class$Ljava$util$Set
                                       : (class$Ljava$util$Set = class$("java.util.Set")),
        Long.TYPE, Integer.TYPE, Long.TYPE,
        (class$Ljava$lang$String != null) ? class$Ljava$lang$String
                                          : (class$Ljava$lang$String = class$("java.lang.String"))
    };
    // One entry per name in pcFieldNames, passed unchanged to PCRegistry.
    private static byte[] pcFieldFlags = {
        26, 21, 26, 5, 26, 26, 26, 26
    };
    private static Class pcPCSuperclass;

    static {
        // Registers this class's field tables with OpenJPA when the class loads; the arrays are
        // already filled because their declarations come before this static block.
        PCRegistry.register(
            (class$Lcom$elronor$webservices$collaboration$profiles$cppa$AbstractDocExchangeBinding != null)
                ? class$Lcom$elronor$webservices$collaboration$profiles$cppa$AbstractDocExchangeBinding
                : (class$Lcom$elronor$webservices$collaboration$profiles$cppa$AbstractDocExchangeBinding = class$(
                       "com.elronor.webservices.collaboration.profiles.cppa.AbstractDocExchangeBinding")),
            pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "AbstractDocExchangeBinding", null);
    }

    // Records that jpaVersion received a value, from pcReplaceField or an unmanaged
    // pcSetjpaVersion, so pcIsDetached can tell a stored version of 0 from one never set.
    protected transient boolean pcVersionInit;
    // Null while the binding is unmanaged; each helper and pc method checks it to choose between
    // direct field access and delegation.
    protected transient StateManager pcStateManager;

    // Loads a class with Class.forName and turns ClassNotFoundException into NoClassDefFoundError,
    // an Error, so the static initializers that call it need no checked-exception handling.
    static Class class$(String className) {

        Class loaded = null;

        try {
            loaded = Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }

        return loaded;
    }

    // Resets all eight fields to Java defaults; unlike init it leaves namespacesSupported null, so
    // the namespace methods need a set before they are used again.
    protected void pcClearFields() {

        this.jpaId = 0L;
        this.jpaVersion = 0;
        this.msgOrderSemantics = null;
        this.namespacesSupported = null;
        this.persistDuration = 0L;
        this.retries = 0;
        this.retryInterval = 0L;
        this.version = null;
    }

    public int pcGetEnhancementContractVersion() {

        return 2;
    }

    // The class is abstract, so no instance of it can be created here; both overloads throw
    // UserException instead.
    public PersistenceCapable pcNewInstance(StateManager stateManager,
                                            Object objectId, boolean clearFields) {

        throw new UserException();
    }

    public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clearFields) {

        throw new UserException();
    }

    // Returns 8, the length of pcFieldNames, which is the count of fields this class manages.
    protected static int pcGetManagedFieldCount() {

        return pcFieldNames.length;
    }

    // Takes the value for one absolute field index from the state manager and stores it in the
    // field; an index below pcInheritedFieldCount, or past the last name (e.g. 8, which hits the
    // default case), throws IllegalArgumentException.
    public void pcReplaceField(int fieldIndex) {

        int i = fieldIndex - pcInheritedFieldCount;

        if (i < 0) {
            throw new IllegalArgumentException();
        }

        switch (i) {

        case 0:
            this.jpaId = this.pcStateManager.replaceLongField(this, fieldIndex);

            break;

        case 1:
            this.jpaVersion =
                this.pcStateManager.replaceIntField(this, fieldIndex);
            // Marks the version as loaded so pcIsDetached can answer TRUE even when the loaded
            // version is 0.
            this.pcVersionInit = true;

            break;

        case 2:
            this.msgOrderSemantics =
                this.pcStateManager.replaceStringField(this, fieldIndex);

            break;

        case 3:
            // Unchecked cast; the Set the state manager supplies becomes the live collection used
            // by the namespace methods.
            this.namespacesSupported =
                (Set)this.pcStateManager.replaceObjectField(this, fieldIndex);

            break;

        case 4:
            this.persistDuration =
                this.pcStateManager.replaceLongField(this, fieldIndex);

            break;

        case 5:
            this.retries = this.pcStateManager.replaceIntField(this, fieldIndex);

            break;

        case 6:
            this.retryInterval =
                this.pcStateManager.replaceLongField(this, fieldIndex);

            break;

        case 7:
            this.version =
                this.pcStateManager.replaceStringField(this, fieldIndex);

            break;

        default:
            throw new IllegalArgumentException();
        }
    }

    public void pcReplaceFields(int[] fieldIndices) {

        // Fields are replaced in array order; an invalid index part way through throws after the
        // earlier fields were already replaced.
        int i = fieldIndices.length;

        for (int j = 0; j < i; j++) {
            pcReplaceField(fieldIndices[j]);
        }
    }

    // Hands the current value of one field to the state manager, reading fields directly rather
    // than through the pcGet helpers so no accessingField call is made back to it.
    public void pcProvideField(int fieldIndex) {

        int i = fieldIndex - pcInheritedFieldCount;

        if (i < 0) {
            throw new IllegalArgumentException();
        }

        switch (i) {

        case 0:
            this.pcStateManager.providedLongField(this, fieldIndex, this.jpaId);

            break;

        case 1:
            this.pcStateManager.providedIntField(this, fieldIndex,
                                                 this.jpaVersion);

            break;

        case 2:
            this.pcStateManager.providedStringField(this, fieldIndex,
                                                    this.msgOrderSemantics);

            break;

        case 3:
            this.pcStateManager.providedObjectField(this, fieldIndex,
                                                    this.namespacesSupported);

            break;

        case 4:
            this.pcStateManager.providedLongField(this, fieldIndex,
                                                  this.persistDuration);

            break;

        case 5:
            this.pcStateManager.providedIntField(this, fieldIndex, this.retries);

            break;

        case 6:
            this.pcStateManager.providedLongField(this, fieldIndex,
                                                  this.retryInterval);

            break;

        case 7:
            this.pcStateManager.providedStringField(this, fieldIndex,
                                                    this.version);

            break;

        default:
            throw new IllegalArgumentException();
        }
    }

    // As in pcReplaceFields, processing stops at the first invalid index, with earlier fields
    // already provided.
    public void pcProvideFields(int[] fieldIndices) {

        int i = fieldIndices.length;

        for (int j = 0; j < i; j++) {
            pcProvideField(fieldIndices[j]);
        }
    }

    // Copies by plain assignment, so for namespacesSupported both bindings end up sharing one Set
    // object.
    protected void pcCopyField(AbstractDocExchangeBinding other, int fieldIndex) {

        int i = fieldIndex - pcInheritedFieldCount;

        if (i < 0) {
            throw new IllegalArgumentException();
        }

        switch (i) {

        case 0:
            this.jpaId = other.jpaId;

            break;

        case 1:
            this.jpaVersion = other.jpaVersion;

            break;

        case 2:
            this.msgOrderSemantics = other.msgOrderSemantics;

            break;

        case 3:
            this.namespacesSupported = other.namespacesSupported;

            break;

        case 4:
            this.persistDuration = other.persistDuration;

            break;

        case 5:
            this.retries = other.retries;

            break;

        case 6:
            this.retryInterval = other.retryInterval;

            break;

        case 7:
            this.version = other.version;

            break;

        default:
            throw new IllegalArgumentException();
        }
    }

    public void pcCopyFields(Object other, int[] fieldIndices) {

        // The other object must be an AbstractDocExchangeBinding, or this cast throws
        // ClassCastException.
        AbstractDocExchangeBinding otherObject =
            (AbstractDocExchangeBinding)other;

        // Both instances must share one state manager; two unmanaged instances pass this check
        // because null equals null, and the null check below then rejects them with
        // IllegalStateException.
        if (otherObject.pcStateManager != this.pcStateManager) {
            throw new IllegalArgumentException();
        }

        if (this.pcStateManager == null) {
            throw new IllegalStateException();
        }

        for (int i = 0; i < fieldIndices.length; i++) {
            pcCopyField(otherObject, fieldIndices[i]);
        }
    }

    // Returns null for an unmanaged binding, otherwise the state manager's context object.
    public Object pcGetGenericContext() {

        Object value = null;

        if (this.pcStateManager == null) {
            value = null;
        } else {
            value = this.pcStateManager.getGenericContext();
        }

        return value;
    }

    @Override
    public Object pcFetchObjectId() {

        Object value = null;

        if (this.pcStateManager == null) {
            value = null;
        } else {
            value = this.pcStateManager.fetchObjectId();
        }

        return value;
    }

    // Like the other status queries below, this reports false while no state manager is attached.
    @Override
    public boolean pcIsDeleted() {

        boolean value = false;

        if (this.pcStateManager == null) {
            value = false;
        } else {
            value = this.pcStateManager.isDeleted();
        }

        return value;
    }

    public boolean pcIsDirty() {
        // If the state manager is null, because the instance
        // hasn't been persisted, the default value false is returned.
        boolean isDirty = false;
        if (this.pcStateManager == null) {
            isDirty = false;
        } else {
            StateManager sm = this.pcStateManager;
            // The RedefinitionHelper dirty check runs on the state manager before its dirty flag
            // is read.
            RedefinitionHelper.dirtyCheck(sm);

            isDirty = sm.isDirty();
        }
        return (isDirty);
    }

    public boolean pcIsNew() {

        boolean value = false;

        if (this.pcStateManager == null) {
            value = false;
        } else {
            value = this.pcStateManager.isNew();
        }

        return value;
    }

    public boolean pcIsPersistent() {

        boolean value = false;

        if (this.pcStateManager == null) {
            value = false;
        } else {
            value = this.pcStateManager.isPersistent();
        }

        return value;
    }

    public boolean pcIsTransactional() {

        boolean value = false;

        if (this.pcStateManager == null) {
            value = false;
        } else {
            value = this.pcStateManager.isTransactional();
        }

        return value;
    }

    public boolean pcSerializing() {

        boolean value = false;

        if (this.pcStateManager == null) {
            value = false;
        } else {
            value = this.pcStateManager.serializing();
        }

        return value;
    }

    // Without a state manager this does nothing, so marking a field dirty on an unmanaged binding
    // has no lasting effect.
    public void pcDirty(String fieldName) {

        if (this.pcStateManager == null) {
            return;
        } else {
            this.pcStateManager.dirty(fieldName);

            return;
        }
    }

    @Override
    public StateManager pcGetStateManager() {
        return this.pcStateManager;
    }

    // An unmanaged binding reports its own jpaVersion boxed as an Integer, e.g. 0 for a new
    // binding; a managed one asks the state manager.
    public Object pcGetVersion() {

        Object retValue = null;

        if (this.pcStateManager == null) {
            retValue = new Integer(this.jpaVersion);
        } else {
            retValue = this.pcStateManager.getVersion();
        }

        return retValue;
    }

    // Synchronized so two threads cannot install state managers at once; an existing manager
    // decides what replaces it and its return value is kept, while an unmanaged binding takes the
    // new one directly.
    public synchronized void pcReplaceStateManager(StateManager stateManager)
        throws SecurityException {

        if (this.pcStateManager != null) {
            this.pcStateManager =
                this.pcStateManager.replaceStateManager(stateManager);
        } else {
            this.pcStateManager = stateManager;
        }

        return;
    }

    // Both overloads throw InternalException unconditionally; in this class ids are built from
    // jpaId by pcNewObjectIdInstance instead.
    public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object objectId) {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsToObjectId(Object objectId) {
        throw new InternalException();
    }

    // The object id must be a LongId or the cast throws; its value goes to the consumer as field
    // index 0, which is jpaId.
    public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer,
                                            Object objectId) {

        LongId id = (LongId)objectId;
        consumer.storeLongField(0 + pcInheritedFieldCount, id.getId());
    }

    // Same as the overload above, but writes jpaId directly without involving the state manager.
    public void pcCopyKeyFieldsFromObjectId(Object objectId) {

        LongId id = (LongId)objectId;
        this.jpaId = id.getId();
    }

    // The key must be a String or the cast throws ClassCastException; it is passed to LongId
    // together with this class.
    public Object pcNewObjectIdInstance(Object key) {
        return new LongId((class$Lcom$elronor$webservices$collaboration$profiles$cppa$AbstractDocExchangeBinding != null)
                   ? class$Lcom$elronor$webservices$collaboration$profiles$cppa$AbstractDocExchangeBinding
                   : (class$Lcom$elronor$webservices$collaboration$profiles$cppa$AbstractDocExchangeBinding = class$(
                          "com.elronor.webservices.collaboration.profiles.cppa.AbstractDocExchangeBinding")),
                          (String)key);
    }

    // Builds the id from the raw jpaId field, not through pcGetjpaId, so no field access is
    // reported.
    public Object pcNewObjectIdInstance() {
        return new LongId((class$Lcom$elronor$webservices$collaboration$profiles$cppa$AbstractDocExchangeBinding != null)
                   ? class$Lcom$elronor$webservices$collaboration$profiles$cppa$AbstractDocExchangeBinding
                   : (class$Lcom$elronor$webservices$collaboration$profiles$cppa$AbstractDocExchangeBinding = class$(
                          "com.elronor.webservices.collaboration.profiles.cppa.AbstractDocExchangeBinding")),
                          this.jpaId);
    }

    // Pattern of each pcGet helper: unmanaged returns the field at once; managed first calls
    // accessingField with the absolute index (here 0) so the state manager can load the field,
    // then returns it.
    private static final long pcGetjpaId(AbstractDocExchangeBinding binding) {

        if (binding.pcStateManager == null) {
            return binding.jpaId;
        }

        int i = pcInheritedFieldCount + 0;

        binding.pcStateManager.accessingField(i);

        return binding.jpaId;
    }

    // Pattern of each pcSet helper: unmanaged assigns directly; managed does not assign here but
    // gives the state manager the index, the old value and the new value, leaving the store to it.
    private static final void pcSetjpaId(AbstractDocExchangeBinding binding,
                                         long value) {

        if (binding.pcStateManager == null) {
            binding.jpaId = value;

            return;
        }

        binding.pcStateManager.settingLongField(binding,
                                               pcInheritedFieldCount + 0,
                                               binding.jpaId, value, 0);
    }

    private static final int pcGetjpaVersion(AbstractDocExchangeBinding binding) {

        if (binding.pcStateManager == null) {
            return binding.jpaVersion;
        }

        int i = pcInheritedFieldCount + 1;

        binding.pcStateManager.accessingField(i);

        return binding.jpaVersion;
    }

    private static final void pcSetjpaVersion(AbstractDocExchangeBinding binding,
                                              int value) {

        if (binding.pcStateManager == null) {
            binding.jpaVersion = value;
            // Unlike the other setters, an unmanaged version write also sets pcVersionInit, which
            // pcIsDetached reads.
            binding.pcVersionInit = true;

            return;
        }

        binding.pcStateManager.settingIntField(binding,
                                              pcInheritedFieldCount + 1,
                                              binding.jpaVersion, value, 0);
    }

    private static final String pcGetmsgOrderSemantics(AbstractDocExchangeBinding binding) {

        if (binding.pcStateManager == null) {
            return binding.msgOrderSemantics;
        }

        int i = pcInheritedFieldCount + 2;

        binding.pcStateManager.accessingField(i);

        return binding.msgOrderSemantics;
    }

    private static final void pcSetmsgOrderSemantics(AbstractDocExchangeBinding binding,
                                                     String value) {

        if (binding.pcStateManager == null) {
            binding.msgOrderSemantics = value;

            return;
        }

        binding.pcStateManager.settingStringField(binding,
                                                 pcInheritedFieldCount + 2,
                                                 binding.msgOrderSemantics,
                                                 value, 0);
    }

    // Returns the live set, not a copy; getNamespacesSupported wraps it read-only, while
    // addNamespaceSupported and removeNamespaceSupported change it in place.
    private static final Set pcGetnamespacesSupported(AbstractDocExchangeBinding binding) {

        if (binding.pcStateManager == null) {
            return binding.namespacesSupported;
        }

        int i = pcInheritedFieldCount + 3;

        binding.pcStateManager.accessingField(i);

        return binding.namespacesSupported;
    }

    private static final void pcSetnamespacesSupported(AbstractDocExchangeBinding binding,
                                                       Set value) {

        if (binding.pcStateManager == null) {
            binding.namespacesSupported = value;

            return;
        }

        // Reports the whole-set replacement as field index 3, passing the old set reference and
        // the new one.
        binding.pcStateManager.settingObjectField(binding,
                                                 pcInheritedFieldCount + 3,
                                                 binding.namespacesSupported,
                                                 value, 0);
    }

    private static final long pcGetpersistDuration(AbstractDocExchangeBinding binding) {

        if (binding.pcStateManager == null) {
            return binding.persistDuration;
        }

        int i = pcInheritedFieldCount + 4;

        binding.pcStateManager.accessingField(i);

        return binding.persistDuration;
    }

    private static final void pcSetpersistDuration(AbstractDocExchangeBinding binding,
                                                   long value) {

        if (binding.pcStateManager == null) {
            binding.persistDuration = value;

            return;
        }

        binding.pcStateManager.settingLongField(binding,
                                               pcInheritedFieldCount + 4,
                                               binding.persistDuration,
                                               value, 0);
    }

    private static final int pcGetretries(AbstractDocExchangeBinding binding) {

        if (binding.pcStateManager == null) {
            return binding.retries;
        }

        int i = pcInheritedFieldCount + 5;

        binding.pcStateManager.accessingField(i);

        return binding.retries;
    }

    private static final void pcSetretries(AbstractDocExchangeBinding binding,
                                           int value) {

        if (binding.pcStateManager == null) {
            binding.retries = value;

            return;
        }

        binding.pcStateManager.settingIntField(binding,
                                              pcInheritedFieldCount + 5,
                                              binding.retries, value, 0);
    }

    private static final long pcGetretryInterval(AbstractDocExchangeBinding binding) {

        if (binding.pcStateManager == null) {
            return binding.retryInterval;
        }

        int i = pcInheritedFieldCount + 6;

        binding.pcStateManager.accessingField(i);

        return binding.retryInterval;
    }

    private static final void pcSetretryInterval(AbstractDocExchangeBinding binding,
                                                 long value) {

        if (binding.pcStateManager == null) {
            binding.retryInterval = value;

            return;
        }

        binding.pcStateManager.settingLongField(binding,
                                               pcInheritedFieldCount + 6,
                                               binding.retryInterval, value,
                                               0);
    }

    private static final String pcGetversion(AbstractDocExchangeBinding binding) {

        if (binding.pcStateManager == null) {
            return binding.version;
        }

        int i = pcInheritedFieldCount + 7;

        binding.pcStateManager.accessingField(i);

        return binding.version;
    }

    private static final void pcSetversion(AbstractDocExchangeBinding binding,
                                           String value) {

        if (binding.pcStateManager == null) {
            binding.version = value;

            return;
        }

        binding.pcStateManager.settingStringField(binding,
                                                 pcInheritedFieldCount + 7,
                                                 binding.version, value, 0);
    }

    // Answers in three states. A managed binding asks its state manager. An unmanaged one is TRUE
    // if it holds a detached state other than DESERIALIZED, a non-zero jpaVersion, or a version
    // that was set; otherwise null, meaning undecided. A new binding gives null; one read with the
    // DESERIALIZED marker and version 2 gives TRUE.
    public Boolean pcIsDetached() {

        if (this.pcStateManager != null) {
            if (this.pcStateManager.isDetached()) {
                return Boolean.TRUE;
            } else {
                return Boolean.FALSE;
            }
        } else if ((pcGetDetachedState() != null)
                && (pcGetDetachedState() != PersistenceCapable.DESERIALIZED)) {
            return Boolean.TRUE;
        } else if (this.jpaVersion != 0) {
            return Boolean.TRUE;
        } else if (this.pcVersionInit) {
            return Boolean.TRUE;
        } else {
            return null;
        }
    }

    public Object pcGetDetachedState() {
        return this.pcDetachedState;
    }

    public void pcSetDetachedState(Object detachedState) {
        this.pcDetachedState = detachedState;
    }

    // Set through pcSetDetachedState, read by pcIsDetached, and written first by writeExternal
    // when the binding is unmanaged.
    private transient Object pcDetachedState;

    // Reads in the order writeExternal writes: unmanaged data, detached state, state manager, then
    // the eight fields in pcFieldNames order; changing either side requires the same change on the
    // other.
    @Override
    public void readExternal(ObjectInput objectinput)
        throws IOException, ClassNotFoundException {

        pcReadUnmanaged(objectinput);
        pcSetDetachedState(objectinput.readObject());
        // A null state manager in the stream, as written by an unmanaged binding, leaves a fresh
        // instance unmanaged.
        pcReplaceStateManager((StateManager)objectinput.readObject());
        this.jpaId = objectinput.readLong();
        this.jpaVersion = objectinput.readInt();
        this.msgOrderSemantics = (String)objectinput.readObject();
        this.namespacesSupported = (Set)objectinput.readObject();

        if (this.pcStateManager != null) {
            // Index 3 is namespacesSupported; once the set has been read, a state manager that
            // came from the stream is notified about that field before the remaining fields are
            // read.
            this.pcStateManager.proxyDetachedDeserialized(3);
        }

        this.persistDuration = objectinput.readLong();
        this.retries = objectinput.readInt();
        this.retryInterval = objectinput.readLong();
        this.version = (String)objectinput.readObject();

        return;
    }

    // Empty hook that readExternal calls first; a subclass overriding it must read exactly what
    // its pcWriteUnmanaged writes.
    protected void pcReadUnmanaged(ObjectInput objectinput)
        throws IOException, ClassNotFoundException {
    }

    // When managed and writeDetached returns true, the state manager has written the object and
    // nothing more is written here; when writeDetached returns false, the field values below still
    // follow.
    @Override
    public void writeExternal(ObjectOutput objectoutput) throws IOException {

        pcWriteUnmanaged(objectoutput);

        if (this.pcStateManager != null) {
            if (this.pcStateManager.writeDetached(objectoutput)) {
                return;
            }
        } else {
            // For an unmanaged binding the detached state and a null state manager are written,
            // matching the two readObject calls in readExternal.
            objectoutput.writeObject(pcGetDetachedState());
            objectoutput.writeObject(null);
        }

        // Field order must match readExternal: long, int, object, object, long, int, long, object.
        objectoutput.writeLong(this.jpaId);
        objectoutput.writeInt(this.jpaVersion);
        objectoutput.writeObject(this.msgOrderSemantics);
        objectoutput.writeObject(this.namespacesSupported);
        objectoutput.writeLong(this.persistDuration);
        objectoutput.writeInt(this.retries);
        objectoutput.writeLong(this.retryInterval);
        objectoutput.writeObject(this.version);

        return;
    }

    // Counterpart hook to pcReadUnmanaged; writeExternal calls it before anything else is written.
    protected void pcWriteUnmanaged(ObjectOutput objectoutput)
        throws IOException {
    }
    // ------------------------------------------------------------------
    // OpenJPA generated methods end
    // ------------------------------------------------------------------    
}
