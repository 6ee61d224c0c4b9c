/*
 * Persists one ebXML CPA delivery channel as a JPA row in the DeliveryChannels table, using
 * OpenJPA's PersistenceCapable contract by hand. The data-taking constructor checks its arguments
 * and calls parseDeliveryChannel, which copies the channel id from the JAXB-bound channel. It then
 * resolves the transport and document-exchange entities by id through a CpaObjectRepository and
 * stores the five messaging characteristics as their string values. The public getters and setters
 * convert between those strings and the typed values, and every read or write goes through a
 * static pc accessor that tells an attached StateManager about it. The other members number the
 * ten managed fields 0 to 9 in name order, dispatch on that number, build LongId object ids from
 * jpaId, report detached state, and serialize the fields in that same order.
 */
package com.elronor.webservices.collaboration.profiles.cppa;

import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.MessagingCharacteristics;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.types.ActorType;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.types.MessagingCharacteristicsType;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.types.SyncReplyModeType;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.CascadeType;
import javax.persistence.Column;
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
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * <p>This class represents a Delivery Channel element in an ebXML CollaborationProtocolAgreement.</p>
 * 
 */
@Entity
@Table(name = "DeliveryChannels")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL" },
    justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class DeliveryChannel extends AbstractPersistableObject implements PersistenceCapable, Externalizable {

    // Database-generated primary key, managed field 6. pcNewObjectIdInstance wraps it in a LongId,
    // and pcCopyKeyFieldsFromObjectId restores it from one.
    @Id
    @Column(name = "OID")
    @GeneratedValue
    private long jpaId;
    
    
    // Optimistic-lock version, managed field 7. When no state manager is attached, pcIsDetached
    // treats a nonzero value here as proof the instance was loaded before.
    @Version
    @Column(name = "JdoVersion")
    private int jpaVersion;

    // Managed field 3. parseDeliveryChannel sets it first so the missing-characteristics error
    // message can name the channel.
    @Column(name = "ChannelId")
    private String channelId;

    // Managed field 9, loaded lazily. Persisting a channel cascades to a Transport that is not yet
    // persistent. Reads must go through pcGettransport so an attached state manager learns of the
    // access before the field is returned.
    @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinColumn(name = "TransportOID")
    private Transport transport;

    // Managed field 4, with the same lazy loading, persist cascade and accessor rule as transport.
    @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinColumn(name = "DocExchangeOID")
    private DocExchange docExchange;

    // Managed field 8. Holds SyncReplyModeType.getValue() as a plain string, and getSyncReplyMode
    // converts it back on every read.
    @Column(name = "SyncReplyMode")
    private String syncReplyMode;

    // Managed field 0, kept as the string value of a MessagingCharacteristicsType. The two fields
    // below, 1 and 5, store the same kind of value.
    @Column(name = "AckRequested")
    private String ackRequested;

    @Column(name = "AckSignatureRequested")
    private String ackSignatureRequested;

    @Column(name = "DuplicateElimination")
    private String duplicateElimination;

    // Managed field 2. Holds ActorType.getValue(), and getActor converts it back on read.
    @Column(name = "Actor")
    private String actor;

    /**
     * Constructor
     */
    public DeliveryChannel() {
    }

    /**
     * DeliveryChannel constructor
     * 
     * @param partyInfo repository
     * @param jbChannel jbc.cppa.DeliveryChannel object
     * @throws CpaException CpaException
     */
    public DeliveryChannel(final CpaObjectRepository partyInfo,
                           final com.elronor.webservices.collaboration.profiles.cppa.v20b.DeliveryChannel jbChannel)
                                                                                                                            throws CpaException {
        // Both arguments are checked before parsing, so a null comes back as a CpaException with a
        // readable message instead of a NullPointerException from inside parseDeliveryChannel.
        if (partyInfo == null) {
            throw new CpaException("partyInfo is null");
        }
        if (jbChannel == null) {
            throw new CpaException("channel is null");
        }
        // Runs before any state manager can be attached, so every pc setter inside takes its
        // direct-assignment branch.
        parseDeliveryChannel(partyInfo, jbChannel);
    }
    
    // Reads go through pcGetjpaId rather than the field, so a managed instance can have the id
    // fetched before it is returned.
    public long getJpaId() {
        return pcGetjpaId(this);
    }
    
    public int getJpaVersion() {
        return pcGetjpaVersion(this);
    }

    /**
     * The channelId identifies an ebXML messaging instance.
     */
    public String getChannelId() {
        return pcGetchannelId(this);
    }

    /**
     * Sets the channelId identifies an ebXML messaging instance.
     * @param channelId the channelId identifies an ebXML messaging instance.
     */
    public void setChannelId(final String channelId) {
        pcSetchannelId(this, channelId);
    }

    /**
     * The transportId is used to reference the properties of the transport service to support the
     * ebXML collaboration.
     */
    public Transport getTransport() {
        return pcGettransport(this);
    }

    /**
     * Sets the transportId is used to reference the properties of the transport service to
     * support the ebXML collaboration.
     * @param transportId the transportId is used to reference the properties of
     * the transport service to support the ebXML collaboration.
     */
    public void setTransport(final Transport transportId) {
        pcSettransport(this, transportId);
    }

    /**
     * The docExchangeId attribute is used to reference the document exchange properties.
     */
    public DocExchange getDocExchange() {
        return pcGetdocExchange(this);
    }

    /**
     * Sets the docExchangeId attribute is used to reference the document exchange properties.
     * @param docExchangeId the docExchangeId is used to reference the document exchange properties.
     */
    public void setDocExchange(final DocExchange docExchangeId) {
        pcSetdocExchange(this, docExchangeId);
    }

    /**
     * Get the Synchronous Reply Mode.
     */
    public SyncReplyModeType getSyncReplyMode() {
        // Converts the stored string back to the typed mode. Whatever the converter returns for an
        // unknown or null string is passed through unchanged.
        return SyncReplyModeType.getSyncReplyModeType(pcGetsyncReplyMode(this));
    }

    /**
     * Sets the Synchronous Reply Mode.
     * @param syncReplyMode the Synchronous Reply Mode.
     */
    public void setSyncReplyMode(final SyncReplyModeType syncReplyMode) {
        // The argument must be non-null. getValue() is called before anything is stored, so a null
        // argument throws NullPointerException and leaves the field untouched.
        pcSetsyncReplyMode(this, syncReplyMode.getValue());
    }

    /**
     * Gets the characteristics for ack requested.
     */
    public MessagingCharacteristicsType getAckRequested() {
        // The same per-message converter decodes all three characteristics columns: ackRequested,
        // ackSignatureRequested and duplicateElimination.
        return MessagingCharacteristicsType.getPerMessageCharacteristicsType(pcGetackRequested(this));
    }

    /**
     * Sets the characteristics for ack requested.
     * @param ackRequested the characteristics for ack requested.
     */
    public void setAckRequested(final MessagingCharacteristicsType ackRequested) {
        // Stores only the string value, which must round-trip through
        // getPerMessageCharacteristicsType for the getter to return an equal type. A null argument
        // throws before the store.
        pcSetackRequested(this, ackRequested.getValue());
    }

    /**
     * Gets the characteristics for ack signature requested.
     */
    public MessagingCharacteristicsType getAckSignatureRequested() {
        // Reads field 1 through its accessor, then decodes it like getAckRequested.
        return MessagingCharacteristicsType.getPerMessageCharacteristicsType(pcGetackSignatureRequested(this));
    }

    /**
     * Sets the characteristics for ack signature requested.
     * @param ackSignatureRequested the characteristics for ack signature requested.
     */
    public void setAckSignatureRequested(final MessagingCharacteristicsType ackSignatureRequested) {
        // A null argument throws NullPointerException from getValue() before the field changes.
        pcSetackSignatureRequested(this, ackSignatureRequested.getValue());
    }

    /**
     * Gets the characteristics for duplicate elimination.
     */
    public MessagingCharacteristicsType getDuplicateElimination() {
        // Reads field 5 and decodes it with the same converter as the other two characteristics.
        return MessagingCharacteristicsType.getPerMessageCharacteristicsType(pcGetduplicateElimination(this));
    }

    /**
     * Sets the characteristics for duplicate elimination.
     * @param duplicateElimination the characteristics for duplicate elimination.
     */
    public void setDuplicateElimination(final MessagingCharacteristicsType duplicateElimination) {
        // As with the other setters, the typed argument must be non-null because only its
        // getValue() string is kept.
        pcSetduplicateElimination(this, duplicateElimination.getValue());
    }

    /**
     * The actor attribute identifies the identifies the role(URI) that each Party plays in the
     * orchestrated choreography.
     */
    public ActorType getActor() {
        // Decodes the stored string through ActorType.getActorType on each call, so no typed value
        // is cached on the instance.
        return ActorType.getActorType(pcGetactor(this));
    }

    /**
     * Sets the actor attribute identifies the identifies the role(URI) that each Party plays in the
     * orchestrated choreography.
     * @param actor the actor attribute identifies the identifies the
     *        role(URI) that each Party plays in the orchestrated choreography.
     */
    public void setActor(final ActorType actor) {
        // A null actor throws NullPointerException from getValue() before anything is stored.
        pcSetactor(this, actor.getValue());
    }

    /**
     * Parse an DeliveryChannel
     * 
     * @param partyInfo the CpaObjectRepository from which this CPA's parties' metadata is obtained
     * @param jbChannel the DeliveryChannel object from the JAXB-bound CPA
     * @throws CpaException CpaException
     */
    protected void parseDeliveryChannel(final CpaObjectRepository partyInfo,
                                        com.elronor.webservices.collaboration.profiles.cppa.v20b.DeliveryChannel jbChannel)
                                                                                                                                   throws CpaException {
        // Fields are written through the pc setters, so calling this on an instance that already
        // has a state manager still reports each change to it.
        pcSetchannelId(this, jbChannel.getChannelId());

        // The JAXB channel carries only ids here. The repository turns them into the Transport and
        // DocExchange entities that become the lazy one-to-one links.
        pcSettransport(this, partyInfo.getTransport(jbChannel.getTransportId()));

        pcSetdocExchange(this, partyInfo.getDocExchange(jbChannel.getDocExchangeId()));

        // Messaging characteristics are mandatory. When they are missing, the error names the
        // channelId stored just above, and the transport and doc exchange already set stay on the
        // instance.
        MessagingCharacteristics mc = jbChannel.getMessagingCharacteristics();
        if (mc == null) {
            throw new CpaException("MessageCharacteristics for DeliveryChannel " + pcGetchannelId(this) + " is null");
        }

        // Each of the five characteristic getters must return non-null, or getValue() throws
        // NullPointerException partway through. The fields set before that point then keep their
        // new values.
        pcSetsyncReplyMode(this, mc.getSyncReplyMode().getValue());
        pcSetackRequested(this, mc.getAckRequested().getValue());
        pcSetackSignatureRequested(this, mc.getAckSignatureRequested().getValue());
        pcSetduplicateElimination(this, mc.getDuplicateElimination().getValue());
        pcSetactor(this, mc.getActor().getValue());
    }

    // =========================== generated stuff below ===============================

    // ****************************************
    // pc static info
    // ****************************************

    static Class stringClass;
    // Class references cached on first use. Each use site is a ternary that calls loadClass only
    // while the cache is still null.
    static Class docExchangeClass;
    static Class transportClass;
    // Names in alphabetical order. A name's position is its managed field number, which every
    // switch, accessor offset and serialization sequence below relies on.
    private static String[] pcFieldNames = new String[] { "ackRequested",
        "ackSignatureRequested", "actor", "channelId", "docExchange", "duplicateElimination",
        "jpaId", "jpaVersion", "syncReplyMode", "transport" };
    // Types parallel to pcFieldNames. Positions 6 and 7 use Long.TYPE and Integer.TYPE because
    // jpaId and jpaVersion are primitives, and the others resolve through the cached class
    // references.
    private static Class[] pcFieldTypes = new Class[] {
        stringClass != null ? stringClass :
            (stringClass = loadClass("java.lang.String")), stringClass != null ? stringClass :
            (stringClass = loadClass("java.lang.String")), stringClass != null ? stringClass :
            (stringClass = loadClass("java.lang.String")), stringClass != null ? stringClass :
            (stringClass = loadClass("java.lang.String")), docExchangeClass != null
            ? docExchangeClass : (docExchangeClass = loadClass("com.elronor.webservices.collaboration.profiles.cppa.DocExchange")),
            stringClass != null ? stringClass :
            (stringClass = loadClass("java.lang.String")), Long.TYPE, Integer.TYPE,
            stringClass != null ? stringClass :
            (stringClass = loadClass("java.lang.String")), transportClass != null
            ? transportClass : (transportClass = loadClass("com.elronor.webservices.collaboration.profiles.cppa.Transport")) };
    // One flag byte per managed field, in the same order as pcFieldNames. The array length must
    // stay at 10.
    private static byte[] pcFieldFlags = new byte[] { 26, 26, 26, 26, 21, 26, 26,
        21, 26, 21 };
    // Passed as null at registration, so no persistence-capable superclass is registered and
    // AbstractPersistableObject contributes no managed fields.
    private static Class pcPCSuperclass = null;

    // ****************************************
    // field declarations
    // ****************************************

    static Class deliveryChannelClass;
    // Detached-state object set through pcSetDetachedState. pcIsDetached consults it and
    // writeExternal writes it. Being transient, it is skipped by default serialization.
    private transient Object pcDetachedState;

    // ====================================
    // instance / field count
    // ====================================
    private static int pcInheritedFieldCount;
    // Set to true when the version is loaded through pcReplaceField or assigned by pcSetjpaVersion
    // while unmanaged. pcIsDetached uses it as a sign of detachment even when the version is 0.
    protected transient boolean pcVersionInit;
    // Null while the instance is unmanaged. Every accessor and control method checks it and then
    // falls back to direct field access or a neutral default.
    protected transient StateManager pcStateManager;

    // ****************************************
    // pc static initialization
    // ****************************************

    static {
        // Registers the class with OpenJPA when the class loads, passing the three parallel
        // metadata arrays initialized above, the alias "DeliveryChannel" and a fresh instance on
        // which pcNewInstance can be called.
        PCRegistry.register(
            deliveryChannelClass != null
                ? deliveryChannelClass
                : (deliveryChannelClass = loadClass("com.elronor.webservices.collaboration.profiles.cppa.DeliveryChannel")),
            pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "DeliveryChannel", new DeliveryChannel());
    }

    // ====================================
    // util method
    // ====================================
    static Class loadClass(final String name) {
        // Turns a checked ClassNotFoundException into a NoClassDefFoundError with the same
        // message, so the failure can escape static initializers and field initializers.
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

    // Resets every managed field to its Java default. pcNewInstance calls it only when clear is
    // true. It leaves pcVersionInit, pcDetachedState and pcStateManager unchanged.
    protected void pcClearFields() {
        ackRequested = null;
        ackSignatureRequested = null;
        actor = null;
        channelId = null;
        docExchange = null;
        duplicateElimination = null;
        jpaId = 0L;
        jpaVersion = 0;
        syncReplyMode = null;
        transport = null;
    }

    // Creates a managed instance for a known id. The state manager is attached before the key is
    // copied, and oid must be a LongId or the cast in pcCopyKeyFieldsFromObjectId throws
    // ClassCastException.
    public PersistenceCapable pcNewInstance(final StateManager sm, final Object oid,
                                            final boolean clear) {
        DeliveryChannel result = new DeliveryChannel();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    // Same as the overload above, but jpaId stays at 0 or at whatever the new instance already
    // holds, because no key is copied.
    public PersistenceCapable pcNewInstance(final StateManager sm, final boolean clear) {
        DeliveryChannel result = new DeliveryChannel();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        return result;
    }

    // Must equal the length of the three metadata arrays and the number of switch cases, 0 through
    // 9.
    protected static int pcGetManagedFieldCount() {
        return 10;
    }

    // Reported to OpenJPA as the version of the enhancement contract these methods implement.
    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    // ====================================
    // replace and provide methods
    // ====================================
    public void pcReplaceField(final int fieldIndex) {
        // Converts an absolute index to this class's field number. Nothing here assigns
        // pcInheritedFieldCount, so it stays 0. For example, fieldIndex 4 gives field 4, which is
        // docExchange, and a negative result or a value above 9 throws IllegalArgumentException.
        int field = fieldIndex - pcInheritedFieldCount;
        if (field < 0) {
            throw new IllegalArgumentException();
        }
        switch (field) {
            case 0:
                // Each case asks the state manager for the value to load and assigns the raw field
                // directly, so no accessingField or setting callback fires.
                ackRequested = pcStateManager.replaceStringField(this,
                    fieldIndex);
                break;
            case 1:
                ackSignatureRequested = pcStateManager.replaceStringField(
                    this, fieldIndex);
                break;
            case 2:
                actor = pcStateManager.replaceStringField(this, fieldIndex);
                break;
            case 3:
                channelId = pcStateManager.replaceStringField(this,
                    fieldIndex);
                break;
            case 4:
                docExchange = (DocExchange) pcStateManager.replaceObjectField(
                    this, fieldIndex);
                break;
            case 5:
                duplicateElimination = pcStateManager.replaceStringField(
                    this, fieldIndex);
                break;
            case 6:
                jpaId = pcStateManager.replaceLongField(this, fieldIndex);
                break;
            case 7:
                jpaVersion = pcStateManager.replaceIntField(this, fieldIndex);
                // Marks that a version has been loaded, which pcIsDetached later uses even if the
                // loaded version is 0.
                pcVersionInit = true;
                break;
            case 8:
                syncReplyMode = pcStateManager.replaceStringField(this,
                    fieldIndex);
                break;
            case 9:
                transport = (Transport) pcStateManager.replaceObjectField(this,
                    fieldIndex);
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    // Applies indices in array order. An invalid index throws partway through, and the fields
    // already replaced keep their new values.
    public void pcReplaceFields(final int[] fields) {
        for (int i = 0; i < fields.length; i++) {
            pcReplaceField(fields[i]);
        }
    }

    // Hands the raw field value to the state manager without calling accessingField, so a lazy
    // field that is not loaded is provided as it currently stands. Absolute indices are mapped as
    // in pcReplaceField.
    public void pcProvideField(final int fieldIndex) {
        int field = fieldIndex - pcInheritedFieldCount;
        if (field < 0) {
            throw new IllegalArgumentException();
        }
        switch (field) {
            case 0:
                pcStateManager.providedStringField(this, fieldIndex, ackRequested);
                break;
            case 1:
                pcStateManager.providedStringField(this, fieldIndex, ackSignatureRequested);
                break;
            case 2:
                pcStateManager.providedStringField(this, fieldIndex, actor);
                break;
            case 3:
                pcStateManager.providedStringField(this, fieldIndex, channelId);
                break;
            case 4:
                pcStateManager.providedObjectField(this, fieldIndex, docExchange);
                break;
            case 5:
                pcStateManager.providedStringField(this, fieldIndex,
                    duplicateElimination);
                break;
            case 6:
                pcStateManager.providedLongField(this, fieldIndex, jpaId);
                break;
            case 7:
                pcStateManager.providedIntField(this, fieldIndex, jpaVersion);
                break;
            case 8:
                pcStateManager.providedStringField(this, fieldIndex, syncReplyMode);
                break;
            case 9:
                pcStateManager.providedObjectField(this, fieldIndex, transport);
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    // Provides fields in array order, stopping at the first invalid index.
    public void pcProvideFields(final int[] fields) {
        for (int i = 0; i < fields.length; i++) {
            pcProvideField(fields[i]);
        }
    }

    // ====================================
    // copy methods
    // ====================================
    protected void pcCopyField(final DeliveryChannel obj, final int fieldIndex) {
        // Copies raw references from another instance without notifying any state manager. The
        // referenced Transport and DocExchange entities end up shared, not duplicated.
        int field = fieldIndex - pcInheritedFieldCount;
        if (field < 0) {
            throw new IllegalArgumentException();
        }
        switch (field) {
            case 0:
                ackRequested = obj.ackRequested;
                break;
            case 1:
                ackSignatureRequested = obj.ackSignatureRequested;
                break;
            case 2:
                actor = obj.actor;
                break;
            case 3:
                channelId = obj.channelId;
                break;
            case 4:
                docExchange = obj.docExchange;
                break;
            case 5:
                duplicateElimination = obj.duplicateElimination;
                break;
            case 6:
                jpaId = obj.jpaId;
                break;
            case 7:
                jpaVersion = obj.jpaVersion;
                break;
            case 8:
                syncReplyMode = obj.syncReplyMode;
                break;
            case 9:
                transport = obj.transport;
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    // The identity check runs before the null check, so two unmanaged instances pass the first
    // test and then fail with IllegalStateException. Instances under different managers fail with
    // IllegalArgumentException.
    public void pcCopyFields(final Object pc, final int[] fields) {
        DeliveryChannel obj = (DeliveryChannel) pc;
        if (obj.pcStateManager != pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (pcStateManager == null) {
            throw new IllegalStateException();
        }
        for (int i = 0; i < fields.length; i++) {
            pcCopyField(obj, fields[i]);
        }
    }

    // ====================================
    // internal control methods
    // ====================================
    public Object pcGetGenericContext() {
        // This method and the status checks below return null or false for an unmanaged instance
        // instead of failing.
        if (pcStateManager == null) {
            return null;
        }
        return pcStateManager.getGenericContext();
    }

    public boolean pcIsDeleted() {
        if (pcStateManager == null) {
            return false;
        }
        return pcStateManager.isDeleted();
    }

    public boolean pcIsDirty() {
        if (pcStateManager == null) {
            return false;
        }
        // Lets RedefinitionHelper run its dirty check against the state manager before isDirty is
        // read.
        RedefinitionHelper.dirtyCheck(pcStateManager);
        return pcStateManager.isDirty();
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

    // Does nothing without a state manager, since only a manager tracks dirty fields.
    public void pcDirty(final String fieldName) {
        if (pcStateManager == null) {
            return;
        }
        pcStateManager.dirty(fieldName);
    }

    public Object pcFetchObjectId() {
        if (pcStateManager == null) {
            return null;
        }
        return pcStateManager.fetchObjectId();
    }

    public Object pcGetVersion() {
        // When unmanaged, boxes the raw jpaVersion field and does not go through pcGetjpaVersion,
        // so no access is recorded.
        return pcStateManager == null ? new Integer(jpaVersion) : pcStateManager.getVersion();
    }
    
    // ====================================
    // state manager methods
    // ====================================
    public StateManager pcGetStateManager() {
        return pcStateManager;
    }

    // Synchronized so concurrent replacements do not interleave. An existing manager decides its
    // successor through replaceStateManager instead of being overwritten directly.
    public synchronized void pcReplaceStateManager(final StateManager sm)
                                                                         throws SecurityException {
        if (pcStateManager != null) {
            pcStateManager = pcStateManager.replaceStateManager(sm);
        } else {
            pcStateManager = sm;
        }
    }

    // ====================================
    // ObjectId copy methods
    // ====================================
    public void pcCopyKeyFieldsToObjectId(final FieldSupplier fs, final Object oid) {
        // Always throws InternalException. Object ids for this class are built from jpaId by
        // pcNewObjectIdInstance.
        throw new InternalException();
    }

    // Also always throws InternalException, like the FieldSupplier overload above.
    public void pcCopyKeyFieldsToObjectId(final Object oid) {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsFromObjectId(final FieldConsumer fc, final Object oid) {
        // Passes the id to the consumer as absolute field index 6, which is jpaId, and leaves this
        // instance unchanged. A non-LongId oid throws ClassCastException.
        LongId id = (LongId) oid;
        fc.storeLongField(pcInheritedFieldCount + 6, id.getId());
    }

    public void pcCopyKeyFieldsFromObjectId(final Object oid) {
        LongId id = (LongId) oid;
        // Assigns the raw field directly, bypassing the state manager, which is why pcNewInstance
        // can call it straight after attaching one.
        this.jpaId = id.getId();
    }

    // Builds the id from its string form. oid must be a String that LongId can parse, or the cast
    // fails first.
    public Object pcNewObjectIdInstance(final Object oid) {
        return new LongId(
            deliveryChannelClass != null
                ? deliveryChannelClass
                : (deliveryChannelClass = loadClass("com.elronor.webservices.collaboration.profiles.cppa.DeliveryChannel")),
            (String) oid);
    }

    // Wraps the raw jpaId field, not the pcGetjpaId accessor, so an unsaved instance yields a
    // LongId holding 0.
    public Object pcNewObjectIdInstance() {
        return new LongId(
            deliveryChannelClass != null
                ? deliveryChannelClass
                : (deliveryChannelClass = loadClass("com.elronor.webservices.collaboration.profiles.cppa.DeliveryChannel")),
            jpaId);
    }

    // ====================================
    // field getters and setters
    // ====================================
    private static final String pcGetackRequested(final DeliveryChannel obj) {
        // Every pc getter follows this pattern: unmanaged instances return the field at once, and
        // managed ones first call accessingField with the absolute index so the manager can load
        // the value.
        if (obj.pcStateManager == null) {
            return obj.ackRequested;
        }
        obj.pcStateManager.accessingField(pcInheritedFieldCount + 0);
        return obj.ackRequested;
    }

    private static final void pcSetackRequested(final DeliveryChannel obj,
                                                final String val) {
        if (obj.pcStateManager == null) {
            obj.ackRequested = val;
            return;
        }
        // When managed, the setter passes the old and new values to the state manager and does not
        // assign the field itself. The value appears only when the manager writes it back, through
        // pcReplaceField for example.
        obj.pcStateManager.settingStringField(obj, pcInheritedFieldCount + 0,
            obj.ackRequested, val, 0);
    }

    private static final String pcGetackSignatureRequested(final DeliveryChannel obj) {
        if (obj.pcStateManager == null) {
            return obj.ackSignatureRequested;
        }
        obj.pcStateManager.accessingField(pcInheritedFieldCount + 1);
        return obj.ackSignatureRequested;
    }

    private static final void pcSetackSignatureRequested(final DeliveryChannel obj,
                                                         final String val) {
        if (obj.pcStateManager == null) {
            obj.ackSignatureRequested = val;
            return;
        }
        obj.pcStateManager.settingStringField(obj, pcInheritedFieldCount + 1,
            obj.ackSignatureRequested, val, 0);
    }

    private static final String pcGetactor(final DeliveryChannel obj) {
        if (obj.pcStateManager == null) {
            return obj.actor;
        }
        obj.pcStateManager.accessingField(pcInheritedFieldCount + 2);
        return obj.actor;
    }

    private static final void pcSetactor(final DeliveryChannel obj, final String val) {
        if (obj.pcStateManager == null) {
            obj.actor = val;
            return;
        }
        obj.pcStateManager.settingStringField(obj, pcInheritedFieldCount + 2, obj.actor,
            val, 0);
    }

    private static final String pcGetchannelId(final DeliveryChannel obj) {
        if (obj.pcStateManager == null) {
            return obj.channelId;
        }
        obj.pcStateManager.accessingField(pcInheritedFieldCount + 3);
        return obj.channelId;
    }

    private static final void pcSetchannelId(final DeliveryChannel obj, final String val) {
        if (obj.pcStateManager == null) {
            obj.channelId = val;
            return;
        }
        obj.pcStateManager.settingStringField(obj, pcInheritedFieldCount + 3,
            obj.channelId, val, 0);
    }

    private static final DocExchange pcGetdocExchange(final DeliveryChannel obj) {
        if (obj.pcStateManager == null) {
            return obj.docExchange;
        }
        obj.pcStateManager.accessingField(pcInheritedFieldCount + 4);
        return obj.docExchange;
    }

    private static final void pcSetdocExchange(final DeliveryChannel obj,
                                               final DocExchange val) {
        if (obj.pcStateManager == null) {
            obj.docExchange = val;
            return;
        }
        obj.pcStateManager.settingObjectField(obj, pcInheritedFieldCount + 4,
            obj.docExchange, val, 0);
    }

    private static final String pcGetduplicateElimination(final DeliveryChannel obj) {
        if (obj.pcStateManager == null) {
            return obj.duplicateElimination;
        }
        obj.pcStateManager.accessingField(pcInheritedFieldCount + 5);
        return obj.duplicateElimination;
    }

    private static final void pcSetduplicateElimination(final DeliveryChannel obj,
                                                        final String val) {
        if (obj.pcStateManager == null) {
            obj.duplicateElimination = val;
            return;
        }
        obj.pcStateManager.settingStringField(obj, pcInheritedFieldCount + 5,
            obj.duplicateElimination, val, 0);
    }

    private static final long pcGetjpaId(final DeliveryChannel obj) {
        if (obj.pcStateManager == null) {
            return obj.jpaId;
        }
        obj.pcStateManager.accessingField(pcInheritedFieldCount + 6);
        return obj.jpaId;
    }

    private static final void pcSetjpaId(final DeliveryChannel obj, final long val) {
        if (obj.pcStateManager == null) {
            obj.jpaId = val;
            return;
        }
        obj.pcStateManager.settingLongField(obj, pcInheritedFieldCount + 6,
            obj.jpaId, val, 0);
    }

    private static final int pcGetjpaVersion(final DeliveryChannel obj) {
        if (obj.pcStateManager == null) {
            return obj.jpaVersion;
        }
        obj.pcStateManager.accessingField(pcInheritedFieldCount + 7);
        return obj.jpaVersion;
    }

    private static final void pcSetjpaVersion(final DeliveryChannel obj, final int val) {
        if (obj.pcStateManager == null) {
            obj.jpaVersion = val;
            // Without a state manager, a version assignment also sets pcVersionInit so
            // pcIsDetached can report the instance as detached.
            obj.pcVersionInit = true;
            return;
        }
        obj.pcStateManager.settingIntField(obj, pcInheritedFieldCount + 7,
            obj.jpaVersion, val, 0);
    }

    private static final String pcGetsyncReplyMode(final DeliveryChannel obj) {
        if (obj.pcStateManager == null) {
            return obj.syncReplyMode;
        }
        obj.pcStateManager.accessingField(pcInheritedFieldCount + 8);
        return obj.syncReplyMode;
    }

    private static final void pcSetsyncReplyMode(final DeliveryChannel obj, final String val) {
        if (obj.pcStateManager == null) {
            obj.syncReplyMode = val;
            return;
        }
        obj.pcStateManager.settingStringField(obj, pcInheritedFieldCount + 8,
            obj.syncReplyMode, val, 0);
    }

    private static final Transport pcGettransport(final DeliveryChannel obj) {
        if (obj.pcStateManager == null) {
            return obj.transport;
        }
        obj.pcStateManager.accessingField(pcInheritedFieldCount + 9);
        return obj.transport;
    }

    private static final void pcSettransport(final DeliveryChannel obj, final Transport val) {
        if (obj.pcStateManager == null) {
            obj.transport = val;
            return;
        }
        obj.pcStateManager.settingObjectField(obj, pcInheritedFieldCount + 9,
            obj.transport, val, 0);
    }

    // ====================================
    // detached state methods
    // ====================================
    public Boolean pcIsDetached() {
        // A state manager, when present, decides the answer alone. The checks below run only for
        // unmanaged instances.
        if (pcStateManager != null) {
            if (pcStateManager.isDetached()) {
                return Boolean.TRUE;
            } else {
                return Boolean.FALSE;
            }
        }
        // The DESERIALIZED marker does not count as detached state, so an instance carrying only
        // that marker falls through to the version checks.
        if (pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED) {
            return Boolean.TRUE;
        }
        // A nonzero version means the row was loaded at some point. For example, jpaVersion 3 with
        // no manager returns TRUE.
        if (jpaVersion != 0) {
            return Boolean.TRUE;
        }
        if (pcVersionInit) {
            return Boolean.TRUE;
        }
        // Null means none of the checks could decide, as for an instance built by a constructor
        // and never persisted.
        return null;
    }

    public Object pcGetDetachedState() {
        return pcDetachedState;
    }

    public void pcSetDetachedState(final Object state) {
        pcDetachedState = state;
    }

    // ====================================
    // externalization methods
    // ====================================
    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        // Reads in exactly the order writeExternal writes when unmanaged: unmanaged extras,
        // detached state, state manager, then the ten fields in field-number order.
        pcReadUnmanaged(in);
        pcSetDetachedState(in.readObject());
        // Goes through pcReplaceStateManager so any current manager chooses the replacement. A
        // null from the stream on an unmanaged instance leaves it unmanaged.
        pcReplaceStateManager((StateManager) in.readObject());
        ackRequested = (String) in.readObject();
        ackSignatureRequested = (String) in.readObject();
        actor = (String) in.readObject();
        channelId = (String) in.readObject();
        docExchange = (DocExchange) in.readObject();
        duplicateElimination = (String) in.readObject();
        // The primitives use readLong and readInt to match writeLong and writeInt. Reading them
        // with readObject would misalign every later field.
        jpaId = in.readLong();
        jpaVersion = in.readInt();
        syncReplyMode = (String) in.readObject();
        transport = (Transport) in.readObject();
    }

    // Empty hook called first on read. Any data it reads must mirror what pcWriteUnmanaged writes.
    protected void pcReadUnmanaged(final ObjectInput in) throws IOException, ClassNotFoundException {
    }

    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        // Extra data goes first so readExternal can consume it before the detached state.
        pcWriteUnmanaged(out);
        if (pcStateManager != null) {
            // the state manager may write the detached form itself
            if (pcStateManager.writeDetached(out)) {
                // Returns once the state manager has written the detached form, and nothing more
                // is written here.
                return;
            }
        } else {
            // Without a manager, writes the detached state and then a null where readExternal
            // expects a StateManager, keeping both sides in step.
            out.writeObject(pcGetDetachedState());
            out.writeObject(null);
        }
        // Fields go out in field-number order 0 to 9, with jpaId and jpaVersion as primitives. Any
        // change here must be mirrored in readExternal.
        out.writeObject(ackRequested);
        out.writeObject(ackSignatureRequested);
        out.writeObject(actor);
        out.writeObject(channelId);
        out.writeObject(docExchange);
        out.writeObject(duplicateElimination);
        out.writeLong(jpaId);
        out.writeInt(jpaVersion);
        out.writeObject(syncReplyMode);
        out.writeObject(transport);
    }

    // Empty counterpart of pcReadUnmanaged, written before anything else so both sides stay in
    // step.
    protected void pcWriteUnmanaged(final ObjectOutput out) throws IOException {
    }

}
