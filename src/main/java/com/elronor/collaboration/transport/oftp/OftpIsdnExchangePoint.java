/*
 * Models a persistent OFTP client endpoint that reaches a remote party over ISDN. It narrows the
 * inherited network settings to IsdnClientNetworkSettings and derives its completeness check,
 * display URL, fingerprint and text from the remote number. The rest implements OpenJPA's
 * PersistenceCapable contract: this class adds no managed fields of its own, so field-level calls
 * go to OftpExchangePoint by index, and a static block registers the class with PCRegistry.
 * Externalizable serialization writes and reads the inherited state as one fixed sequence, so
 * writeExternal and readExternal must keep their fields in the same order.
 */
package com.elronor.collaboration.transport.oftp;

import com.dalrolia.dmznode.DmzZone;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.UsernamePasswordCredentials;
import com.elronor.collaboration.VisitException;
import com.elronor.collaboration.inlineprocessing.InlineProcessorList;
import com.elronor.collaboration.messagingprofile.DocumentService;
import com.elronor.collaboration.transport.ConsumptionProperties;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointSecurity;
import com.elronor.collaboration.transport.ExchangePointType;
import com.elronor.collaboration.transport.ExchangePointVisitor;
import com.elronor.collaboration.transport.IsdnClientNetworkSettings;
import com.elronor.collaboration.transport.MetadataTemplateConsumptionProperties;
import com.elronor.collaboration.transport.NetworkSettings;
import com.elronor.util.UrlUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * OFTP ISDN client exchange point.
 *
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class OftpIsdnExchangePoint extends OftpExchangePoint implements PersistenceCapable, Externalizable {

    /** The transport type */
    public static final String TRANSPORT_TYPE = ExchangePointType.OFTP_ISDN.name();

    /**
     * Default constructor to support deserialization.
     * This default constructor is NOT intended to be called from application code.
     */
    public OftpIsdnExchangePoint() {
    }
    
    /**
     * @param version the OFTP version
     */
    public OftpIsdnExchangePoint(final String version) {
        super(version);
    }
    
    @Override
    public IsdnClientNetworkSettings getNetworkSettings() {
        // The cast holds for values stored through setNetworkSettings, which rejects any other
        // non-null settings type; a null value casts to null.
        return (IsdnClientNetworkSettings)super.getNetworkSettings();
    }

    /**
     * Sets the network settings.
     * @param networkSettings the settings
     */
    public void setNetworkSettings(final NetworkSettings networkSettings) {

        // Null passes the check so settings can be cleared, which makes isComplete return false.
        if (networkSettings != null && !(networkSettings instanceof IsdnClientNetworkSettings)) {
            throw new IllegalArgumentException("Invalid NetworkSettings type: got " + networkSettings.getClass().getCanonicalName());
        }

        super.setNetworkSettings(networkSettings);
    }

    /**
     * Returns the transport type of this ExchangePoint.
     *
     * @return String representing the transport for deployment processing
     */
    public String getTransportType() {
        return TRANSPORT_TYPE;
    }

    public OftpIsdnExchangePoint copy() {
        // The no-argument constructor leaves the version unset; copyInto from the superclass fills
        // in the state, including the version.
        OftpIsdnExchangePoint t = new OftpIsdnExchangePoint();
        copyInto(t);
        return t;
    }

    @Override
    public boolean isComplete() {
        // The network settings are checked first, so the superclass check runs only when ISDN
        // settings are present.
        return getNetworkSettings() != null && super.isComplete();
    }

    public void accept(ExchangePointVisitor visitor) throws VisitException {
        visitor.visitOftpIsdnExchangePoint(this);
    }

    /**
     * Returns a human-readable String with pertinent ExchangePoint data.
     * @return The display String
     */
    public String toString() {
        // Unlike getUrlForDisplay, this tolerates missing settings by printing "unknown" in place
        // of the remote number.
        return "OFTP " + getVersion() + " client to remote number " + (getNetworkSettings() == null ? "unknown" : getNetworkSettings().getRemoteNumber()) + getInExchange();
    }

    /**
     * Create a fingerprint (hashcode) of an ISDN OFTP client exchange point.
     * @return the fingerprint
     */
    protected int createFingerprint() {

        // The fingerprint mixes a fixed literal, the version and the display URL, so it needs
        // non-null network settings, because getUrlForDisplay reads the remote number from them.
        final HashCodeBuilder hcb = new HashCodeBuilder();
        return hcb
            .append("oftp-v") // a little uniqueness
            .append(getVersion())
            .append(getUrlForDisplay())
            .toHashCode();
    }

    /**
     * Generates a URL representation for this ExchangePoint, for display purposes.
     *
     * @return the url for display
     */
    public String getUrlForDisplay() {
        IsdnClientNetworkSettings ns = getNetworkSettings();
        // The network settings must be set before this is called, because the remote number is
        // read from them without a null check.
        return UrlUtil.buildOftpIsdnUrl(ns.getRemoteNumber());
    }

    /**
     * Compares this OftpIsdnExchangePoint to another Object for equality.
     *
     * @param o The Object to compare
     * @return <code>true</code> if the objects are equivalent and <code>false</code> otherwise
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The instanceof test also rejects null before the comparison moves on to the inherited
        // fields.
        if (!(o instanceof OftpIsdnExchangePoint)) {
            return false;
        }

        return super.equals(o);
    }

    /**
     * Returns a hashCode representation for this entity.
     * @return The hashcode
     */
    public int hashCode() {
        // Scales the inherited hash so that equal objects keep equal hashes; for example, a
        // superclass hash of 7 gives 203.
        return 29 * super.hashCode();
    }


    protected void pcClearFields() {
        super.pcClearFields();
    }

    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
        OftpIsdnExchangePoint result = new OftpIsdnExchangePoint();
        // With clear set, the new instance starts with its managed fields reset before the state
        // manager takes it over.
        if (clear) result.pcClearFields();
        result.pcStateManager = sm;
        // Fills the identity fields from the given object id so that the instance matches the
        // record it stands for.
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
        OftpIsdnExchangePoint result = new OftpIsdnExchangePoint();
        if (clear) result.pcClearFields();
        result.pcStateManager = sm;
        return result;
    }

    ////////////////////////////////////////
// Methods for PersistenceCapable API //
////////////////////////////////////////
    private static String[] pcFieldNames = new String[]{};
    /**
     * The arrays are empty because this class declares no persistent fields of its own; all of its
     * managed fields are inherited.
     */
    private static Class[] pcFieldTypes = new Class[]{};
    private static byte[] pcFieldFlags = new byte[]{};
    /**
     * This count is the offset where this class's own field indices would begin; every index below
     * it belongs to OftpExchangePoint.
     */
    private static int pcInheritedFieldCount = OftpExchangePoint.pcGetManagedFieldCount();
    static Class oftpExchangePointClass;
    static Class oftpIsdnExchangePointClass;
    /**
     * Static initializers run in text order, so the superclass is resolved here before the static
     * block below passes it to PCRegistry.
     */
    private static Class pcPCSuperclass = oftpExchangePointClass != null ? oftpExchangePointClass : (oftpExchangePointClass = loadClassByName("com.elronor.collaboration.transport.oftp.OftpExchangePoint"));

    static {
        // Registers the field metadata, the superclass, the alias "OftpIsdnExchangePoint" and a
        // prototype instance, which pcNewInstance can later be called on.
        PCRegistry.register(oftpIsdnExchangePointClass != null ? oftpIsdnExchangePointClass : (oftpIsdnExchangePointClass = loadClassByName("com.elronor.collaboration.transport.oftp.OftpIsdnExchangePoint")),
                pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "OftpIsdnExchangePoint", new OftpIsdnExchangePoint());
    }

    protected transient boolean pcVersionInit;

    // Available For Subclasses
    protected static int pcGetManagedFieldCount() {
        // Adds zero own fields to the superclass count, so a subclass would start its indices at
        // the same offset as pcInheritedFieldCount.
        return 0 + OftpExchangePoint.pcGetManagedFieldCount();
    }

    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    /**
     * Turns the checked ClassNotFoundException into an error so that the method can run inside
     * static initializers.
     */
    static Class loadClassByName(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    // Externalizable
    public void writeExternal(ObjectOutput out) throws IOException {
        // Unmanaged state comes first so that readExternal can read it back at the same position.
        pcWriteUnmanaged(out);
        if (pcStateManager != null) {
            // When the state manager reports that it wrote the detached form itself, the
            // field-by-field sequence below is skipped.
            if (pcStateManager.writeDetached(out)) return;
        } else {
            out.writeObject(pcGetDetachedState());
            // Writes a null where a state manager would go, keeping the layout that readExternal
            // expects: detached state, then state manager, then the fields.
            out.writeObject(null);
        }
        // From here on, each write must match the type and order of the reads in readExternal, or
        // the stream will be misread.
        out.writeObject(className);
        out.writeObject(consumptionProps);
        out.writeObject(dmzZone);
        out.writeBoolean(doBackup);
        out.writeObject(documentService);
        out.writeBoolean(enabled);
        out.writeInt(fingerprint);
        out.writeObject(friendlyName);
        out.writeObject(friendlyUrl);
        out.writeBoolean(holdMessagesForPickup);
        out.writeObject(inlinePostProcessors);
        out.writeObject(inlineProcessors);
        out.writeBoolean(integration);
        out.writeBoolean(isSequenced);
        out.writeLong(jpaId);
        out.writeInt(jpaVersion);
        out.writeInt(maxConcurrentConnections);
        out.writeLong(maxConsumableFileSize);
        out.writeInt(maxMessagesPerConnection);
        out.writeObject(metadataTemplateConsumption);
        out.writeBoolean(notifyListeners);
        out.writeObject(owningProtocol);
        out.writeObject(party);
        out.writeObject(postProcessingScript);
        out.writeObject(privateExchangePoint);
        out.writeObject(remoteUrl);
        out.writeBoolean(restrictConsumableFileSize);
        out.writeInt(retries);
        out.writeObject(schedule);
        out.writeObject(security);
        out.writeLong(sequenceTimeout);
        out.writeObject(url);
        out.writeBoolean(useCommunityMessageDelivery);
        out.writeLong(connectTimeout);
        out.writeInt(creditCounter);
        out.writeInt(dataExchangeBuffer);
        out.writeObject(networkSettings);
        out.writeLong(readTimeout);
        out.writeBoolean(requiresSecureAuth);
        out.writeObject(secureAuthCertificateId);
        out.writeBoolean(useRFC2204);
        out.writeObject(usernamePasswordOverride);
        out.writeObject(version);
    }

    protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
        super.pcWriteUnmanaged(out);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        pcReadUnmanaged(in);
        pcSetDetachedState(in.readObject());
        // The state manager object written by writeExternal, or the null placeholder, is restored
        // before any field is assigned.
        pcReplaceStateManager((StateManager) in.readObject());
        className = (String) in.readObject();
        consumptionProps = (ConsumptionProperties) in.readObject();
        dmzZone = (DmzZone) in.readObject();
        doBackup = in.readBoolean();
        documentService = (DocumentService) in.readObject();
        enabled = in.readBoolean();
        fingerprint = in.readInt();
        friendlyName = (String) in.readObject();
        friendlyUrl = (String) in.readObject();
        holdMessagesForPickup = in.readBoolean();
        inlinePostProcessors = (InlineProcessorList) in.readObject();
        inlineProcessors = (InlineProcessorList) in.readObject();
        integration = in.readBoolean();
        isSequenced = in.readBoolean();
        jpaId = in.readLong();
        jpaVersion = in.readInt();
        maxConcurrentConnections = in.readInt();
        maxConsumableFileSize = in.readLong();
        maxMessagesPerConnection = in.readInt();
        metadataTemplateConsumption = (MetadataTemplateConsumptionProperties) in.readObject();
        notifyListeners = in.readBoolean();
        owningProtocol = (BusinessProtocol) in.readObject();
        party = (Party) in.readObject();
        postProcessingScript = (String) in.readObject();
        privateExchangePoint = (ExchangePoint) in.readObject();
        remoteUrl = (String) in.readObject();
        restrictConsumableFileSize = in.readBoolean();
        retries = in.readInt();
        schedule = (List) in.readObject();
        if (pcStateManager != null) {
            // Tells the state manager that the schedule list has just been deserialized, so it can
            // handle that field while the object is detached.
            pcStateManager.proxyDetachedDeserialized(28);
        }
        security = (ExchangePointSecurity) in.readObject();
        sequenceTimeout = in.readLong();
        url = (String) in.readObject();
        useCommunityMessageDelivery = in.readBoolean();
        connectTimeout = in.readLong();
        creditCounter = in.readInt();
        dataExchangeBuffer = in.readInt();
        networkSettings = (NetworkSettings) in.readObject();
        readTimeout = in.readLong();
        requiresSecureAuth = in.readBoolean();
        secureAuthCertificateId = (String) in.readObject();
        useRFC2204 = in.readBoolean();
        usernamePasswordOverride = (UsernamePasswordCredentials) in.readObject();
        version = (String) in.readObject();
    }

    protected void pcReadUnmanaged(ObjectInput in) throws IOException, ClassNotFoundException {
        super.pcReadUnmanaged(in);
    }

    // Accessible By Subclasses
    public void pcReplaceField(int index) {
        // Any index below the inherited count goes to the superclass; for example, if
        // OftpExchangePoint reported 40 fields, index 39 is delegated and index 40 throws, since
        // this class owns none.
        if (index - pcInheritedFieldCount < 0) {
            super.pcReplaceField(index);
            return;
        }
        throw new IllegalArgumentException();
    }

    public void pcReplaceFields(int[] indices) {
        // Handles each index in turn, so one unknown index stops the loop with an
        // IllegalArgumentException after the earlier indices are done.
        for (int i = 0; i < indices.length; i++) {
            pcReplaceField(indices[i]);
        }
    }

    public void pcProvideField(int index) {
        // This uses the same offset rule as pcReplaceField: inherited indices are passed upward
        // and any other index is rejected.
        if (index - pcInheritedFieldCount < 0) {
            super.pcProvideField(index);
            return;
        }
        throw new IllegalArgumentException();
    }

    public void pcProvideFields(int[] indices) {
        for (int i = 0; i < indices.length; i++) {
            pcProvideField(indices[i]);
        }
    }

    // Accessible By Subclasses
    protected void pcCopyField(OftpIsdnExchangePoint fromObject, int index) {
        // This uses the same offset rule, copying inherited fields from fromObject through the
        // superclass.
        if (index - pcInheritedFieldCount < 0) {
            super.pcCopyField(fromObject, index);
            return;
        }
        throw new IllegalArgumentException();
    }

    public void pcCopyFields(Object fromObject, int[] indices) {
        OftpIsdnExchangePoint other = (OftpIsdnExchangePoint) fromObject;
        // Both instances must share one state manager, and that manager must be non-null, before
        // any field is copied between them.
        if (other.pcStateManager != pcStateManager) throw new IllegalArgumentException();
        if (pcStateManager == null) throw new IllegalStateException();
        for (int i = 0; i < indices.length; i++) {
            pcCopyField(other, indices[i]);
        }
    }
}
