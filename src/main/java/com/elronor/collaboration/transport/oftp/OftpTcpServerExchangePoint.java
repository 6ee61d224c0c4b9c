/*
 * Models a persisted OFTP server exchange point that works over TCP, adding to
 * OftpServerExchangePoint only a type check on its server settings, a fingerprint built from the
 * transport type and local port, and visitor dispatch. It declares no persistent fields of its
 * own. Every OpenJPA field-index method therefore subtracts the inherited field count, forwards
 * lower indexes to the superclass and rejects the rest. The static initializer registers the
 * class, its empty field metadata and a prototype instance with PCRegistry, whose pcNewInstance
 * methods then create further instances. Java serialization goes through writeExternal and
 * readExternal, which must handle the same fields in the same order.
 */
package com.elronor.collaboration.transport.oftp;

import com.elronor.collaboration.VisitException;
import com.elronor.collaboration.transport.ExchangePointType;
import com.elronor.collaboration.transport.ExchangePointVisitor;
import com.elronor.collaboration.transport.ServerExchangePoint;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * An OFTP-over-TCP server exchange point.
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class OftpTcpServerExchangePoint extends OftpServerExchangePoint implements PersistenceCapable, Externalizable {
    // Constants.
    public static final String TRANSPORT_TYPE =
            ExchangePointType.OFTP_SERVER.name();

    /**
     * Creates an exchange point with default settings.
     */
    public OftpTcpServerExchangePoint() {
    }

    /**
     * Passes the version straight to the superclass constructor and sets no TCP-specific state.
     */
    protected OftpTcpServerExchangePoint(String version) {
        super(version);
    }

    /**
     * Forwards both the secure-authentication requirement and the version to the superclass;
     * nothing else is initialised here.
     */
    public OftpTcpServerExchangePoint(boolean requiresSecureAuth,
            String version) {
        super(requiresSecureAuth, version);
    }

    /**
     * Returns the TRANSPORT_TYPE.
     *
     * @return the TRANSPORT_TYPE.
     */
    @Override
    public String getTransportType() {
        // Returns the name of the OFTP_SERVER enum constant, the same string that
        // createFingerprint seeds its hash with.
        return TRANSPORT_TYPE;
    }

    /**
     * Copies the current object into another
     *
     * @return an OftpTcpServerExchangePoint copy of the current object.
     */
    @Override
    public OftpTcpServerExchangePoint copy() {
        // Builds the copy from the no-argument constructor, then lets the inherited copyInto move
        // this object's state into it, so the result keeps this exact subtype.
        final OftpTcpServerExchangePoint theCopy =
                new OftpTcpServerExchangePoint();
        copyInto(theCopy);
        return theCopy;
    }

    /**
     * Gets the server settings.
     *
     * @return the server settings.
     */
    @Override
    public OftpTcpServerSettings getServerSettings() {
        // Reads through the OpenJPA field accessor declared on ServerExchangePoint rather than the
        // raw field, so a managed instance's state manager sees the access; the cast depends on
        // the stored value being an OftpTcpServerSettings.
        return (OftpTcpServerSettings) ServerExchangePoint.pcGetserverSettings(this);
    }

    /**
     * Allows setting of the server settings for this exchange point.
     *
     * @param serverSettings -
     *            server settings for this exchange point.
     */
    @Override
    public void setServerSettings(final OftpServerSettings serverSettings) {
        // Null passes the check and clears the settings, while any other OftpServerSettings
        // subtype is rejected with its class name in the message, so values set through here
        // always satisfy the cast in getServerSettings.
        if (null != serverSettings &&
                !(serverSettings instanceof OftpTcpServerSettings)) {
            throw new IllegalArgumentException(
                    "Server settings must be an OftpTcpServerSettings; got " +
                            serverSettings.getClass().getName());
        }
        super.setServerSettings(serverSettings);

    }

    /**
     * The body of the Visitor pattern.
     *
     * @param v - the visiting visitor.
     */
    @Override
    public void accept(final ExchangePointVisitor v) throws VisitException {
        // Double dispatch: this override selects the visitor's TCP-server method, and any
        // VisitException it raises propagates unchanged.
        v.visitOftpTcpServerExchangePoint(this);
    }

    /**
     * Creates and returns a hash code built from the transport type and, if server settings are present, the
     * server's local port.
     *
     * @return the fingerprint hash code.
     */
    @Override
    protected int createFingerprint() {
        // Without server settings only TRANSPORT_TYPE is appended, so all such exchange points
        // share one fingerprint; with settings the local port is appended too, so points on
        // different ports normally differ.
        final HashCodeBuilder builder = new HashCodeBuilder();
        builder.append(TRANSPORT_TYPE);
        if (null != getServerSettings()) {
            builder.append(getServerSettings().getLocalPort());
        }
        return builder.toHashCode();
    }

    /**
     * Used to test this object for equality with another object.
     *
     * @param obj -
     *            The other object.
     * @return true if the objects are equal.
     * @todo Should probably use apache commons EqualsBuilder instead.
     */
    @Override
    public boolean equals(final Object obj) {
        // Identity short-circuits; otherwise the other object must be this type or a subclass of
        // it, and the comparison is left to the superclass, so a plain OftpServerExchangePoint is
        // never equal to this one.
        if (this == obj) {
            return true;
        }
        if (obj instanceof OftpTcpServerExchangePoint) {
            return super.equals(obj);
        }
        return false;
    }

    /**
     * Generates a hash code for this object.
     *
     * @return generated hash code for this object.
     */
    @Override
    public int hashCode() {
        // Multiplies the inherited hash by 29 with ordinary int wrap-around; for example, a
        // superclass hash of 7 gives 203.
        return 29 * super.hashCode();
    }

    /**
     * Managed-field count of the superclass chain; the field-index methods subtract it, so a
     * negative result marks an inherited field and anything else is unknown, as this class has
     * none.
     */
    private static int pcInheritedFieldCount = OftpServerExchangePoint.pcGetManagedFieldCount();

    /**
     * Empty because this class adds no persistent fields; this array and the type and flag arrays
     * below are handed to PCRegistry in the static block.
     */
    private static String[] pcFieldNames = new String[0];

    private static Class[] pcFieldTypes = new Class[0];

    private static byte[] pcFieldFlags = new byte[0];

    /**
     * Resolved once and cached in oftpServerExchangePointClass; this initializer runs before the
     * static block, which passes the value to PCRegistry as the persistent superclass.
     */
    private static Class pcPCSuperclass = OftpTcpServerExchangePoint.oftpServerExchangePointClass != null
            ? OftpTcpServerExchangePoint.oftpServerExchangePointClass
            : (OftpTcpServerExchangePoint.oftpServerExchangePointClass = classForName("com.elronor.collaboration.transport.oftp.OftpServerExchangePoint"));

    protected transient boolean pcVersionInit;

    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    /**
     * Converts the checked ClassNotFoundException into NoClassDefFoundError so this can be called
     * from static initializers, where checked exceptions cannot escape.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    static {
        // Registers this class with OpenJPA at class-load time, together with its empty field
        // metadata, persistent superclass, alias and a prototype instance used for pcNewInstance.
        PCRegistry.register(
                OftpTcpServerExchangePoint.oftpTcpServerExchangePointClass != null ? OftpTcpServerExchangePoint.oftpTcpServerExchangePointClass : (OftpTcpServerExchangePoint.oftpTcpServerExchangePointClass = classForName("com.elronor.collaboration.transport.oftp.OftpTcpServerExchangePoint")),
                pcFieldNames,
                pcFieldTypes,
                pcFieldFlags,
                pcPCSuperclass,
                "OftpTcpServerExchangePoint",
                new OftpTcpServerExchangePoint());
    }

    protected void pcClearFields() {
        super.pcClearFields();
    }

    public PersistenceCapable pcNewInstance(StateManager sm,
            Object oid,
            boolean clear) {
        // Starts from the no-argument constructor, optionally resets managed fields, attaches the
        // given state manager, then fills the key fields from the object id.
        OftpTcpServerExchangePoint result = new OftpTcpServerExchangePoint();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    public PersistenceCapable pcNewInstance(StateManager sm,
            boolean clear) {
        // Same as the id-taking variant, except that key fields are left as the constructor set
        // them.
        OftpTcpServerExchangePoint result = new OftpTcpServerExchangePoint();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        return result;
    }

    protected static int pcGetManagedFieldCount() {
        // Adds zero own fields, so a subclass computing its inherited count gets the same total as
        // for OftpServerExchangePoint.
        return 0 +
                OftpServerExchangePoint.pcGetManagedFieldCount();
    }

    public void pcReplaceField(int index) {
        // Example: with N inherited fields, index N-1 gives i = -1 and is handled by the
        // superclass, while index N gives 0 and is rejected.
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            super.pcReplaceField(index);
            return;
        }
        throw new IllegalArgumentException();
    }

    public void pcReplaceFields(int[] fields) {
        // Indexes are processed in array order, so an invalid index throws after the earlier ones
        // have already been replaced.
        for (int i = 0; i < fields.length; i++) {
            pcReplaceField(fields[i]);
        }
    }

    public void pcProvideField(int index) {
        // Applies the same offset rule as pcReplaceField: negative offsets belong to the
        // superclass, and anything else is rejected.
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            super.pcProvideField(index);
            return;
        }
        throw new IllegalArgumentException();
    }

    public void pcProvideFields(int[] fields) {
        for (int i = 0; i < fields.length; i++) {
            pcProvideField(fields[i]);
        }
    }

    protected void pcCopyField(OftpTcpServerExchangePoint fromObject,
            int index) {
        int i = index - pcInheritedFieldCount;
        if (i < 0) {
            super.pcCopyField(fromObject, index);
            return;
        }
        throw new IllegalArgumentException();
    }

    public void pcCopyFields(Object fromObject,
            int[] fields) {
        // A source of another class fails this cast with ClassCastException; both objects must
        // then share one non-null state manager before any field is copied.
        OftpTcpServerExchangePoint other = (OftpTcpServerExchangePoint) fromObject;
        if (other.pcStateManager != pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (pcStateManager == null) {
            throw new IllegalStateException();
        }
        for (int i = 0; i < fields.length; i++) {
            pcCopyField(other, fields[i]);
        }
    }

    public void readExternal(java.io.ObjectInput in)
            throws java.io.IOException, ClassNotFoundException {
        // Reads in exactly the order that writeExternal writes: unmanaged data, detached state,
        // state manager, then each field; changing one side alone misaligns every later read.
        pcReadUnmanaged(in);
        pcSetDetachedState(in.readObject());
        // When the writer had no state manager, writeExternal put null in this slot, so the object
        // comes back unmanaged.
        pcReplaceStateManager((org.apache.openjpa.enhance.StateManager) in.readObject());
        this.className = (String) in.readObject();
        this.consumptionProps = (com.elronor.collaboration.transport.ConsumptionProperties) in.readObject();
        this.dmzZone = (com.dalrolia.dmznode.DmzZone) in.readObject();
        this.doBackup = in.readBoolean();
        this.documentService = (com.elronor.collaboration.messagingprofile.DocumentService) in.readObject();
        this.enabled = in.readBoolean();
        this.fingerprint = in.readInt();
        this.friendlyName = (String) in.readObject();
        this.friendlyUrl = (String) in.readObject();
        this.holdMessagesForPickup = in.readBoolean();
        this.inlinePostProcessors = (com.elronor.collaboration.inlineprocessing.InlineProcessorList) in.readObject();
        this.inlineProcessors = (com.elronor.collaboration.inlineprocessing.InlineProcessorList) in.readObject();
        this.integration = in.readBoolean();
        this.isSequenced = in.readBoolean();
        this.jpaId = in.readLong();
        this.jpaVersion = in.readInt();
        this.maxConcurrentConnections = in.readInt();
        this.maxConsumableFileSize = in.readLong();
        this.maxMessagesPerConnection = in.readInt();
        this.metadataTemplateConsumption = (com.elronor.collaboration.transport.MetadataTemplateConsumptionProperties) in.readObject();
        this.notifyListeners = in.readBoolean();
        this.owningProtocol = (com.elronor.collaboration.BusinessProtocol) in.readObject();
        this.party = (com.elronor.collaboration.Party) in.readObject();
        this.postProcessingScript = (String) in.readObject();
        this.privateExchangePoint = (com.elronor.collaboration.transport.ExchangePoint) in.readObject();
        this.remoteUrl = (String) in.readObject();
        this.restrictConsumableFileSize = in.readBoolean();
        this.retries = in.readInt();
        this.schedule = (java.util.List) in.readObject();
        // If a state manager arrived with the stream, it is told that the schedule list was just
        // deserialized, before the remaining fields are read.
        if (pcStateManager != null) {
            pcStateManager.proxyDetachedDeserialized(28);
        }
        this.security = (com.elronor.collaboration.transport.ExchangePointSecurity) in.readObject();
        this.sequenceTimeout = in.readLong();
        this.url = (String) in.readObject();
        this.useCommunityMessageDelivery = in.readBoolean();
        this.serverSettings = (com.elronor.collaboration.transport.ServerSettings) in.readObject();
        // The OFTP-specific fields follow the server settings in the same order that writeExternal
        // uses.
        this.backendGenerateReceipt = in.readBoolean();
        this.creditCounter = in.readInt();
        this.dataExchangeBuffer = in.readInt();
        this.requiresSecureAuth = in.readBoolean();
        this.useRFC2204 = in.readBoolean();
        this.version = (String) in.readObject();
    }

    protected void pcReadUnmanaged(ObjectInput in)
            throws IOException, ClassNotFoundException {
        // Only delegates, because this class keeps no unmanaged data of its own; it must stay the
        // first read so that it lines up with pcWriteUnmanaged.
        super.pcReadUnmanaged(in);
    }

    /**
     * Declared without initializers, so the values cached by the earlier static initializers are
     * not reset when class initialization reaches these lines.
     */
    static Class oftpServerExchangePointClass;
    static Class oftpTcpServerExchangePointClass;

    public void writeExternal(java.io.ObjectOutput out)
            throws java.io.IOException {
        // Unmanaged data always goes first. A state manager that reports it wrote the detached
        // form ends the method; with no state manager, the detached state and a null state-manager
        // slot are written before the fields.
        pcWriteUnmanaged(out);
        if (pcStateManager != null) {
            if (pcStateManager.writeDetached(out)) {
                return;
            }
        }
        else {
            out.writeObject(pcGetDetachedState());
            out.writeObject(null);
        }
        // Each write pairs with the read at the same position in readExternal, with matching
        // kinds: writeInt with readInt, writeObject with readObject, and so on.
        out.writeObject(this.className);
        out.writeObject(this.consumptionProps);
        out.writeObject(this.dmzZone);
        out.writeBoolean(this.doBackup);
        out.writeObject(this.documentService);
        out.writeBoolean(this.enabled);
        out.writeInt(this.fingerprint);
        out.writeObject(this.friendlyName);
        out.writeObject(this.friendlyUrl);
        out.writeBoolean(this.holdMessagesForPickup);
        out.writeObject(this.inlinePostProcessors);
        out.writeObject(this.inlineProcessors);
        out.writeBoolean(this.integration);
        out.writeBoolean(this.isSequenced);
        out.writeLong(this.jpaId);
        out.writeInt(this.jpaVersion);
        out.writeInt(this.maxConcurrentConnections);
        out.writeLong(this.maxConsumableFileSize);
        out.writeInt(this.maxMessagesPerConnection);
        out.writeObject(this.metadataTemplateConsumption);
        out.writeBoolean(this.notifyListeners);
        out.writeObject(this.owningProtocol);
        out.writeObject(this.party);
        out.writeObject(this.postProcessingScript);
        out.writeObject(this.privateExchangePoint);
        out.writeObject(this.remoteUrl);
        out.writeBoolean(this.restrictConsumableFileSize);
        out.writeInt(this.retries);
        out.writeObject(this.schedule);
        out.writeObject(this.security);
        out.writeLong(this.sequenceTimeout);
        out.writeObject(this.url);
        out.writeBoolean(this.useCommunityMessageDelivery);
        out.writeObject(this.serverSettings);
        out.writeBoolean(this.backendGenerateReceipt);
        out.writeInt(this.creditCounter);
        out.writeInt(this.dataExchangeBuffer);
        out.writeBoolean(this.requiresSecureAuth);
        out.writeBoolean(this.useRFC2204);
        out.writeObject(this.version);
    }

    protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
        // Only delegates, which keeps it symmetric with pcReadUnmanaged.
        super.pcWriteUnmanaged(out);
    }
}
