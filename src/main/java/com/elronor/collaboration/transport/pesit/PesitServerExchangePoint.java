/*
 * Models a PeSIT server exchange point as an OpenJPA-persisted entity. It adds three things to the
 * server exchange point it extends: an acknowledgement flag, a map of acknowledgement pairs, and
 * required local identification settings. Public getters and setters go through private static
 * accessors, which notify the attached StateManager so lazy fields get loaded and changes get
 * recorded; with no StateManager they read or write the field directly. Each of the three fields
 * has a fixed local index (ackPairs 0, enableAcks 1, localIdentification 2), added to the
 * superclass's managed field count, and the name, type and flag tables, the switch statements and
 * the accessors must all agree on it. Instances can be copied, checked for completeness,
 * fingerprinted by port and serialized through Externalizable, where readExternal reads values in
 * exactly the order writeExternal writes them.
 */
package com.elronor.collaboration.transport.pesit;

import com.dalrolia.dmznode.DmzZone;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.VisitException;
import com.elronor.collaboration.inlineprocessing.InlineProcessorList;
import com.elronor.collaboration.messagingprofile.DocumentService;
import com.elronor.collaboration.transport.ConsumptionProperties;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointSecurity;
import com.elronor.collaboration.transport.ExchangePointType;
import com.elronor.collaboration.transport.ExchangePointVisitor;
import com.elronor.collaboration.transport.MetadataTemplateConsumptionProperties;
import com.elronor.collaboration.transport.ServerExchangePoint;
import com.elronor.collaboration.transport.ServerSettings;
import com.elronor.util.GINetUtil;
import com.elronor.util.UrlUtil;

import java.io.Externalizable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.Dependent;
import org.apache.openjpa.persistence.KeyDependent;
import org.apache.openjpa.persistence.PersistentMap;
import org.apache.openjpa.persistence.jdbc.ContainerTable;
import org.apache.openjpa.persistence.jdbc.ElementJoinColumn;
import org.apache.openjpa.persistence.jdbc.KeyColumn;
import org.apache.openjpa.persistence.jdbc.XJoinColumn;

/**
 * <p>
 * The middleware class for PeSIT Server exchange points. This class
 * extends the server exchange point with the necessary details for
 * connecting via PeSIT as the server.
 * </p>
 * 
 */
@Entity
@Table(name = "PesitServerExchangePoints")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class PesitServerExchangePoint extends ServerExchangePoint implements PersistenceCapable, Externalizable {

    /**
     * Name of the PESIT_SERVER enum constant; getTransportType returns it and createFingerprint
     * mixes it in, so every instance reports the same type string.
     */
    public static final String TRANSPORT_TYPE = ExchangePointType.PESIT_SERVER
        .name();
    
    /**
     * Whether the server supports acknowledgements; stored in the EnableAcks column and reset to
     * false by pcClearFields.
     */
    @Column(name="EnableAcks")
    boolean enableAcks;
    
    /**
     * Maps a sender ID string to a Long, stored as rows of the PesitServerExchangeAckPairs table
     * joined back to this point's OID, with the key in SenderID and the value in
     * PesitSenderExchangeOID. It is fetched lazily, so read it through getAckPairs rather than the
     * field while a StateManager is attached. New instances start with an empty map, but
     * pcClearFields sets it to null.
     */
    @PersistentMap( keyType=String.class, elementType=Long.class, 
            elementCascade=CascadeType.PERSIST,
            keyCascade=CascadeType.PERSIST, 
            fetch=FetchType.LAZY)
    @ElementJoinColumn (name="PesitSenderExchangeOID") 
    @KeyColumn(name="SenderID")
    @ContainerTable(name="PesitServerExchangeAckPairs", joinColumns=@XJoinColumn(name="PesitServerExchangeOID")) 
    @KeyDependent(true)
    Map<String, Long> ackPairs = new HashMap<String, Long>();
    
    /**
     * One-to-one settings: persisting or removing this point cascades to them, and as a dependent
     * they are deleted along with it. The join column is declared not nullable.
     */
    @OneToOne(cascade = { CascadeType.PERSIST, CascadeType.REMOVE }, fetch = FetchType.LAZY)
    @JoinColumn(name = "LocalIdentificationOID", nullable = false)
    @Dependent
    PesitIdentificationSettings localIdentification;
    
    /**
     * <p>
     * Get the transport type for the instance of PeSIT Server exchange point.
     * </p>
     * 
     * @return The transport type for the instance of PeSIT Server exchange
     *         point.
     */
    public String getTransportType() {
        // Same value for every instance, independent of any field state.
        return TRANSPORT_TYPE;
    }

    /**
     * <p>
     * Get the URL of the remote party if it has been specified; otherwise get
     * the local URL.
     * </p>
     * 
     * @return The remote URL if defined, or the local URL when no remote
     *         URL has been defined.
     */
    public String getUrlForDisplay() {
        // A non-null remote URL wins. Otherwise the locally built URL from getUrl is shown, so a
        // point with no remote URL and no server settings shows the local URL with port "0".
        return (getRemoteUrl() == null) ? getUrl() : getRemoteUrl();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.elronor.collaboration.transport.ExchangePoint#copy()
     */
    public Object copy() {
        // Starts from a fresh, empty instance and lets copyInto fill it, so copy() and copyInto
        // follow the same field rules.
        Object theCopy = new PesitServerExchangePoint();
        copyInto(theCopy);
        return theCopy;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.elronor.collaboration.transport.ServerExchangePoint#copyInto(java.lang.Object)
     */
    public void copyInto(Object destination) {
        // A null destination is ignored without an error.
        if (destination == null)
            return;
        // Superclass fields are copied first, so the PeSIT-specific assignments below are applied
        // last.
        super.copyInto(destination);
        PesitServerExchangePoint theCopy = (PesitServerExchangePoint) destination;

        // Server settings are deep-copied through their own copy method, so the two points do not
        // share one settings object. When this point has none, the destination keeps whatever the
        // superclass copy left there.
        if (ServerExchangePoint.pcGetserverSettings(this) != null) {
            ServerExchangePoint.pcSetserverSettings(theCopy,
                    (PesitServerSettings) ServerExchangePoint.pcGetserverSettings(this).copy());
        }

        // Additional copy fields
        theCopy.setEnableAcks(isEnableAcks());
        // A new HashMap gives the copy its own map; the String keys and Long values are immutable,
        // so sharing them does not link the two points.
        theCopy.setAckPairs(new HashMap<String,Long>(getAckPairs()));
        // Copied only when present; otherwise the destination keeps its existing local
        // identification.
        if (getLocalIdentification() != null) {
            theCopy.setLocalIdentification((PesitIdentificationSettings)getLocalIdentification().copy());
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.elronor.collaboration.transport.ServerExchangePoint#getServerSettings()
     */
    public PesitServerSettings getServerSettings() {
        // Narrows the inherited field to the PeSIT type with a cast, reading it through the
        // superclass's managed accessor.
        return (PesitServerSettings) ServerExchangePoint.pcGetserverSettings(this);
    }

    /**
     * Stores the settings through the managed setter, then records a "SetServerSettings" change
     * that carries the settings name, or null when the settings are cleared.
     */
    public void setServerSettings(PesitServerSettings serverSettings) {
        ServerExchangePoint.pcSetserverSettings(this, serverSettings);
        addChange("SetServerSettings", serverSettings == null ? null
                : serverSettings.getName());
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.elronor.collaboration.transport.ServerExchangePoint#isComplete()
     */
    public boolean isComplete() {
        // Checks run in order and stop at the first failure: SSL configuration, then server
        // settings, then local identification, and only then the superclass rules.
        boolean partiallyComplete = this.isSSLComplete();
        if (!partiallyComplete) {
            return false;
        }

        // Missing server settings do not fail this check; only settings that are present but
        // themselves incomplete do.
        if (ServerExchangePoint.pcGetserverSettings(this) != null
                && !ServerExchangePoint.pcGetserverSettings(this).isComplete()) {
            return false;
        }
        // Integration points skip the local identification requirement, so one with null
        // identification can still pass this step.
        if (!isIntegration()) {
        	// A non-integration point whose localIdentification is not set is not complete.
        	// Its column is declared not nullable.
        	PesitIdentificationSettings localId = pcGetlocalIdentification(this);
        	if (localId == null || !localId.isComplete()) {
                return false;
            }
        }
        // Reached only when every PeSIT-specific check has passed.
        return super.isComplete();
    }

    public void accept(ExchangePointVisitor visitor) throws VisitException {
        // Double dispatch: the visitor runs its PeSIT server handling, and any VisitException it
        // throws propagates unchanged.
        visitor.visitPesitServerExchangePoint(this);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.elronor.collaboration.transport.ServerExchangePoint#createFingerprint()
     */
    protected int createFingerprint() {
        // Combines only the transport type and the local port. Two PeSIT server points on the same
        // port therefore get equal fingerprints whatever their other settings, and with no server
        // settings only the type contributes.
        HashCodeBuilder builder = new HashCodeBuilder();
        builder.append(TRANSPORT_TYPE);
        if (getServerSettings() != null) {
            // getServerSettings is called twice here; both calls read the same managed field.
            builder.append(getServerSettings().getLocalPort());
        }
        return builder.toHashCode();
    }
    
    /**
     * Gets if Acks are supported by the server.
     * @return
     * 		Whether or not ACKs are enabled
     */
    public boolean isEnableAcks() {
        // Read through the managed accessor so an attached StateManager sees the access.
        return pcGetenableAcks(this);
    }

    /**
     * Sets if Acks are supported by the server.
     * @param enableAcks
     */
    public void setEnableAcks(boolean enableAcks) {
        // When a StateManager is attached, the change goes through it and is recorded against this
        // field's index.
        pcSetenableAcks(this, enableAcks);
    }

    /**
     * @return
     *      The acknowledgment pair Map.
     */
    public Map<String, Long> getAckPairs() {
        // Returns the field's own map object, not a copy, so changes made by callers land in this
        // point's stored map.
        return pcGetackPairs(this);
    }
    
    public void setAckPairs(final Map<String, Long> ackPairs) {
        // Passes the argument to the managed setter; with no StateManager the argument itself
        // becomes the field.
        pcSetackPairs(this, ackPairs);
    }

    /**
     * <p>
     * Get the URL for this PeSIT Server exchange point.
     * </p>
     * 
     * @return The URL as a String.
     */
    public String getUrl() {
        // With no server settings the port stays 0, and the URL is built with "0" as its port.
        PesitServerSettings settings = getServerSettings();
        int port = 0;
        if (settings != null) {
            port = settings.getLocalPort();
        }

        // The host part is the long network name reported by GINetUtil; the port is passed as a
        // decimal string.
        return UrlUtil.buildPeSITUrl(
                GINetUtil.getInstance().getLongNetworkName(), String
                        .valueOf(port));
    }

    /**
     * Return the PeSIT local identification settings.
     * 
     * @return The local identification settings.
     */
    public PesitIdentificationSettings getLocalIdentification() {
        // Read through the managed accessor, so a lazily fetched value is loaded before it is
        // returned.
        return pcGetlocalIdentification(this);
    }

    /**
     * Set the PeSIT local identification settings.
     * 
     * @param localIdentification
     *            The local identification settings.
     */
    public void setLocalIdentification(
            final PesitIdentificationSettings localIdentification) {
        // Goes through the StateManager when one is attached, so replacing the settings is
        // recorded.
        pcSetlocalIdentification(this, localIdentification);
    }

// Enhanced Accessors
    private static final Map pcGetackPairs(PesitServerExchangePoint instance) {
        // With no StateManager the instance is unmanaged, and the field is returned as stored.
        if (instance.pcStateManager == null)
            return instance.ackPairs;
        // Tells the StateManager which absolute field is being read, so the lazily fetched map can
        // be loaded first; local slot 0 sits right after the superclass fields.
        instance.pcStateManager.
            accessingField(pcInheritedFieldCount + 0);
        return instance.ackPairs;
    }

    private static final void pcSetackPairs(PesitServerExchangePoint instance, Map obj) {
        if (instance.pcStateManager == null) {
            // An unmanaged instance simply takes the new map.
            instance.ackPairs = obj;
            return;
        }
        // The StateManager gets both the old and the new map so it can record the change; it, not
        // this method, performs the assignment.
        instance.pcStateManager.settingObjectField
            (instance, pcInheritedFieldCount + 0,
            instance.ackPairs, obj, 0);
    }

    private static final boolean pcGetenableAcks(PesitServerExchangePoint instance) {
        // Same pattern as pcGetackPairs, using local slot 1.
        if (instance.pcStateManager == null)
            return instance.enableAcks;
        instance.pcStateManager.
            accessingField(pcInheritedFieldCount + 1);
        return instance.enableAcks;
    }

    private static final void pcSetenableAcks(PesitServerExchangePoint instance, boolean b) {
        if (instance.pcStateManager == null) {
            instance.enableAcks = b;
            return;
        }
        // Passes the old and new boolean so an unchanged value can be told apart from a real
        // change.
        instance.pcStateManager.settingBooleanField
            (instance, pcInheritedFieldCount + 1,
            instance.enableAcks, b, 0);
    }

    private static final PesitIdentificationSettings pcGetlocalIdentification(PesitServerExchangePoint instance) {
        // Same pattern, using local slot 2 for the lazily fetched identification settings.
        if (instance.pcStateManager == null)
            return instance.localIdentification;
        instance.pcStateManager.
            accessingField(pcInheritedFieldCount + 2);
        return instance.localIdentification;
    }

    private static final void pcSetlocalIdentification(PesitServerExchangePoint instance, PesitIdentificationSettings obj) {
        if (instance.pcStateManager == null) {
            instance.localIdentification = obj;
            return;
        }
        // The StateManager performs the assignment of the new identification settings and records
        // the change.
        instance.pcStateManager.settingObjectField
            (instance, pcInheritedFieldCount + 2,
            instance.localIdentification, obj, 0);
    }
// End of Enhanced Accessors

// Generated Fields
    private static String[] pcFieldNames = {
        "ackPairs", "enableAcks", "localIdentification"
    };
    /**
     * Must line up one for one with pcFieldNames: Map, primitive boolean, then
     * PesitIdentificationSettings. Each Class is taken from a cached static, or loaded by name and
     * cached on first use.
     */
    private static Class[] pcFieldTypes = {
        (PesitServerExchangePoint.class$java$util$Map != null ?
            PesitServerExchangePoint.class$java$util$Map :
            (class$java$util$Map = loadClass
                ("java.util.Map"))), Boolean.TYPE,
        (PesitServerExchangePoint.class$com$elronor$collaboration$transport$pesit$PesitIdentificationSettings != null ?
            PesitServerExchangePoint.class$com$elronor$collaboration$transport$pesit$PesitIdentificationSettings :
            (class$com$elronor$collaboration$transport$pesit$PesitIdentificationSettings = loadClass
                ("com.elronor.collaboration.transport.pesit.PesitIdentificationSettings"))),
    };
    /**
     * Per-field flags, passed to the registry in the same order and with the same length as the
     * name and type tables.
     */
    private static byte[] pcFieldFlags = {
        5, 26, 21
    };
    /**
     * Parent class registered as the persistence-capable superclass, resolved the same
     * cached-or-load way.
     */
    private static Class pcPCSuperclass = PesitServerExchangePoint.class$com$elronor$collaboration$transport$ServerExchangePoint != null ?
        PesitServerExchangePoint.class$com$elronor$collaboration$transport$ServerExchangePoint :
        (class$com$elronor$collaboration$transport$ServerExchangePoint = loadClass
            ("com.elronor.collaboration.transport.ServerExchangePoint"));
    /**
     * Not among the values written by writeExternal.
     */
    protected transient boolean pcVersionInit;
    /**
     * Class caches that start null and are filled by loadClass on first use in the static
     * initialisers.
     */
    static Class class$java$util$Map;
    static Class class$com$elronor$collaboration$transport$ServerExchangePoint;
    static Class class$com$elronor$collaboration$transport$pesit$PesitIdentificationSettings;
    static Class class$com$elronor$collaboration$transport$pesit$PesitServerExchangePoint;
    /**
     * Offset added to each local index; for example, if the superclass manages 20 fields,
     * localIdentification is absolute field 22. Java runs static initialisers in textual order, so
     * this is set before the static block below uses it.
     */
    private static int pcInheritedFieldCount = ServerExchangePoint.pcGetManagedFieldCount
            ();

    static {
        // Registers the field tables, the superclass, the alias "PesitServerExchangePoint" and a
        // prototype instance with OpenJPA. The tables are declared above this block, so they are
        // initialised before it runs; moving the block up would register nulls.
        PCRegistry
            .register
                (class$com$elronor$collaboration$transport$pesit$PesitServerExchangePoint != null ?
                class$com$elronor$collaboration$transport$pesit$PesitServerExchangePoint :
                (class$com$elronor$collaboration$transport$pesit$PesitServerExchangePoint = loadClass
                    ("com.elronor.collaboration.transport.pesit.PesitServerExchangePoint")),
            pcFieldNames, pcFieldTypes, pcFieldFlags,
            pcPCSuperclass, "PesitServerExchangePoint",
            new PesitServerExchangePoint());
    }
// End of Generated Fields

// Generated PC Methods
    public int pcGetEnhancementContractVersion() {
        // Reports the enhancement contract version this class follows.
        return 2;
    }

    /**
     * Used by the static initialisers. A missing class becomes a NoClassDefFoundError, so class
     * initialisation fails instead of leaving a null type behind.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    protected void pcClearFields() {
        // Superclass fields are cleared first, then these three get Java defaults; ackPairs
        // becomes null, not an empty map.
        super.pcClearFields();
        this.ackPairs = null;
        this.enableAcks = false;
        this.localIdentification = null;
    }

    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
        // Builds a fresh instance, optionally clears its fields, attaches the given StateManager,
        // then copies the primary key values out of the object ID.
        PesitServerExchangePoint result = new PesitServerExchangePoint
            ();
        if (clear)
            result.pcClearFields();
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
        // Same as the overload above but without an object ID, so no key fields are set.
        PesitServerExchangePoint result = new PesitServerExchangePoint
            ();
        if (clear)
            result.pcClearFields();
        result.pcStateManager = sm;
        return result;
    }

    protected static int pcGetManagedFieldCount() {
        // Own three fields plus the superclass count; a subclass would use this total as its own
        // offset.
        return 3 + ServerExchangePoint.pcGetManagedFieldCount
            ();
    }

    public void pcReplaceField(int index) {
        // A negative local index means the field belongs to a superclass, which handles it. For
        // example, with an offset of 20, index 21 gives i = 1 and refreshes enableAcks from the
        // StateManager.
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            super.pcReplaceField(index);
            return;
        }
        switch (i) {
            case 0:
                this.ackPairs = (Map) pcStateManager.
                    replaceObjectField(this, index);
                return;
            case 1:
                this.enableAcks = pcStateManager.
                    replaceBooleanField(this, index);
                return;
            case 2:
                this.localIdentification = (PesitIdentificationSettings) pcStateManager.
                    replaceObjectField(this, index);
                return;
        }
        // Indices past the three local fields are rejected.
        throw new IllegalArgumentException();
    }

    public void pcReplaceFields(int[] indices) {
        // Handles the indices in array order, each through pcReplaceField.
        for (int i = 0; i < indices.length; i++) {
            pcReplaceField(indices[i]);
        }
    }

    public void pcProvideField(int index) {
        // Mirrors pcReplaceField in the other direction: current values are handed to the
        // StateManager instead of taken from it.
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            super.pcProvideField(index);
            return;
        }
        switch (i) {
            case 0:
                pcStateManager.providedObjectField(this, index,
                    this.ackPairs);
                return;
            case 1:
                pcStateManager.providedBooleanField(this, index,
                    this.enableAcks);
                return;
            case 2:
                pcStateManager.providedObjectField(this, index,
                    this.localIdentification);
                return;
        }
        throw new IllegalArgumentException();
    }

    public void pcProvideFields(int[] indices) {
        // Handles the indices in array order, each through pcProvideField.
        for (int i = 0; i < indices.length; i++) {
            pcProvideField(indices[i]);
        }
    }

    protected void pcCopyField(PesitServerExchangePoint from, int index) {
        // Plain field copy from another instance of this class, with no StateManager notification;
        // uses the same index mapping.
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            super.pcCopyField(from, index);
            return;
        }
        switch (i) {
            case 0:
                // The map reference is shared, not duplicated.
                this.ackPairs = from.ackPairs;
                return;
            case 1:
                this.enableAcks = from.enableAcks;
                return;
            case 2:
                this.localIdentification = from.localIdentification;
                return;
        }
        throw new IllegalArgumentException();
    }

    public void pcCopyFields(Object fromObject, int[] indices) {
        PesitServerExchangePoint f = (PesitServerExchangePoint) fromObject;
        // Both instances must share the same StateManager, and it must not be null; two unmanaged
        // instances pass this check but then fail the next with IllegalStateException.
        if (f.pcStateManager != pcStateManager)
            throw new IllegalArgumentException();
        if (pcStateManager == null)
            throw new IllegalStateException();
        // Copies the listed fields one by one in array order.
        for (int i = 0; i < indices.length; i++) {
            pcCopyField(f, indices[i]);
        }
    }
// End of Generated PC Methods

    public void readExternal(java.io.ObjectInput in) throws java.io.IOException, ClassNotFoundException
    {
        // Reads mirror writeExternal exactly: unmanaged superclass data, the detached state, the
        // StateManager, the superclass fields in sequence, then this class's fields.
        pcReadUnmanaged(in);
        pcSetDetachedState(in.readObject());
        // Null when the writer had no StateManager, because writeExternal writes a null
        // placeholder in that case.
        this.pcReplaceStateManager((StateManager)in.readObject());
        
        // Superclass fields follow in name order, matching writeExternal one for one; a new field
        // has to go at the same position in both methods.
        super.className = (String)in.readObject();
        super.consumptionProps = (ConsumptionProperties)in.readObject();
        super.dmzZone = (DmzZone)in.readObject();
        super.doBackup = in.readBoolean();
        super.documentService = (DocumentService)in.readObject();
        super.enabled = in.readBoolean();
        super.fingerprint = in.readInt();
        super.friendlyName = (String)in.readObject();
        super.friendlyUrl = (String)in.readObject();
        super.holdMessagesForPickup = in.readBoolean();
        super.inlinePostProcessors = (InlineProcessorList)in.readObject();
        super.inlineProcessors = (InlineProcessorList)in.readObject();
        super.integration = in.readBoolean();
        super.isSequenced = in.readBoolean();
        super.jpaId = in.readLong();
        super.jpaVersion = in.readInt();
        super.maxConcurrentConnections = in.readInt();
        super.maxConsumableFileSize = in.readLong();
        super.maxMessagesPerConnection = in.readInt();
        super.metadataTemplateConsumption = (MetadataTemplateConsumptionProperties)in.readObject();
        super.notifyListeners = in.readBoolean();
        super.owningProtocol = (BusinessProtocol)in.readObject();
        super.party = (Party)in.readObject();
        super.postProcessingScript = (String)in.readObject();
        super.privateExchangePoint = (ExchangePoint)in.readObject();
        super.remoteUrl = (String)in.readObject();
        super.restrictConsumableFileSize = in.readBoolean();
        super.retries = in.readInt();
        super.schedule = (List)in.readObject();
        
        // Runs only when a StateManager came back from the stream, right after the schedule list
        // is read; the argument is passed as is.
        if (pcStateManager != null) {
            pcStateManager.proxyDetachedDeserialized(28);
        }
        super.security = (ExchangePointSecurity)in.readObject();
        super.sequenceTimeout = in.readLong();
        super.url = (String)in.readObject();
        super.useCommunityMessageDelivery = in.readBoolean();
        
        // Read as the general ServerSettings type; getServerSettings casts it to the PeSIT type
        // when accessed.
        super.serverSettings = (ServerSettings)in.readObject();
        this.ackPairs = (Map)in.readObject();
        
        // Same notification, made right after the acknowledgement map is read.
        if (pcStateManager != null) {
            pcStateManager.proxyDetachedDeserialized(34);
        }
        // The last two values, in the same order writeExternal writes them.
        this.enableAcks = in.readBoolean();
        this.localIdentification = (PesitIdentificationSettings)in.readObject();
        
    }

    protected void pcReadUnmanaged(java.io.ObjectInput in) throws java.io.IOException, ClassNotFoundException {
        // Adds no unmanaged state of its own, so both stream directions stay symmetric with the
        // superclass.
        super.pcReadUnmanaged(in);
    }

    public void writeExternal(java.io.ObjectOutput out) throws java.io.IOException
    {
        // Unmanaged superclass data always goes first, before the early return below, so a reader
        // can always start with it.
        pcWriteUnmanaged(out);
        if (this.pcStateManager != null)
        {
            // A StateManager that writes the detached form itself returns true, and nothing more
            // is written here.
            if (this.pcStateManager.writeDetached(out))
            {
              return;
            }
        }
        else
        {
            // With no StateManager, the detached state and a null placeholder are written so that
            // readExternal's two leading readObject calls still line up.
            out.writeObject(pcGetDetachedState());
            out.writeObject(null);
        }
        // The field order from here on defines the stream format that readExternal reads back.
        out.writeObject(super.className);
        out.writeObject(super.consumptionProps);
        out.writeObject(super.dmzZone);
        out.writeBoolean(super.doBackup);
        out.writeObject(super.documentService);
        out.writeBoolean(super.enabled);
        out.writeInt(super.fingerprint);
        out.writeObject(super.friendlyName);
        out.writeObject(super.friendlyUrl);
        out.writeBoolean(super.holdMessagesForPickup);
        out.writeObject(super.inlinePostProcessors);
        out.writeObject(super.inlineProcessors);
        out.writeBoolean(super.integration);
        out.writeBoolean(super.isSequenced);
        out.writeLong(super.jpaId);
        out.writeInt(super.jpaVersion);
        out.writeInt(super.maxConcurrentConnections);
        out.writeLong(super.maxConsumableFileSize);
        out.writeInt(super.maxMessagesPerConnection);
        out.writeObject(super.metadataTemplateConsumption);
        out.writeBoolean(super.notifyListeners);
        out.writeObject(super.owningProtocol);
        out.writeObject(super.party);
        out.writeObject(super.postProcessingScript);
        out.writeObject(super.privateExchangePoint);
        out.writeObject(super.remoteUrl);
        out.writeBoolean(super.restrictConsumableFileSize);
        out.writeInt(super.retries);
        out.writeObject(super.schedule);
        out.writeObject(super.security);
        out.writeLong(super.sequenceTimeout);
        out.writeObject(super.url);
        out.writeBoolean(super.useCommunityMessageDelivery);
        // Server settings and then this class's three fields close the stream, matching the tail
        // of readExternal.
        out.writeObject(super.serverSettings);
        out.writeObject(this.ackPairs);
        out.writeBoolean(this.enableAcks);
        out.writeObject(this.localIdentification);
    }

    protected void pcWriteUnmanaged(java.io.ObjectOutput out) throws java.io.IOException {
        // Adds no unmanaged data beyond the superclass's.
        super.pcWriteUnmanaged(out);
    }

}
