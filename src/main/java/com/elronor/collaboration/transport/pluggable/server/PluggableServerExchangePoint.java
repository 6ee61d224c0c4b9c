/*
 * Defines the persisted exchange point for a pluggable server endpoint, whose URL, display URL and
 * fingerprint all come from the class name held in its PluggableServerSettings. It adds no
 * persistent fields of its own, so each OpenJPA field-access method handles only indices below the
 * inherited field count and passes them to ServerExchangePoint. Serialization writes the inherited
 * fields in a fixed order and reads them back in the same order. Settings changes go through
 * setServerSettings, which stores the value through the superclass accessor and records a change
 * entry.
 */
package com.elronor.collaboration.transport.pluggable.server;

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
import com.elronor.util.UrlUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * An exchange point stored to support a pluggable server endpoint.
 */
@Entity
@Table(name = "PluggableServerExchangePoints")
@PrimaryKeyJoinColumn(name="OID")
@Inheritance(strategy=InheritanceType.JOINED)
public class PluggableServerExchangePoint extends ServerExchangePoint implements PersistenceCapable, Externalizable {

    /**
     * Name of the PLUGGABLE_SERVER enum constant; getTransportType returns it, and it is hashed
     * into every fingerprint.
     */
    public static final String TRANSPORT_TYPE = ExchangePointType.PLUGGABLE_SERVER.name();

    /**
     * Set once at class initialisation from the superclass count; the field-access methods use it
     * to decide whether an index belongs to an ancestor.
     */
    private static int pcInheritedFieldCount = ServerExchangePoint.pcGetManagedFieldCount();
    private static String[] pcFieldNames;
    private static Class[] pcFieldTypes;
    private static byte[] pcFieldFlags;
    private static Class pcPCSuperclass = ServerExchangePoint.class;
    protected transient boolean pcVersionInit;

    // This class declares no persistent fields of its own; register it with OpenJPA.
    static {
        // Empty arrays because this class declares no persistent fields; every managed field sits
        // in an ancestor.
        pcFieldNames = new String[0];
        pcFieldTypes = new Class[0];
        pcFieldFlags = new byte[0];
        // The fresh instance is handed to OpenJPA along with the empty metadata arrays and the
        // ServerExchangePoint superclass.
        PCRegistry.register(PluggableServerExchangePoint.class,
                pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "PluggableServerExchangePoint",
                new PluggableServerExchangePoint());
    }

    /**
     * Narrows the inherited settings with a cast, so a stored ServerSettings of any other subtype
     * throws ClassCastException here.
     */
    @Override
    public PluggableServerSettings getServerSettings() {
        return (PluggableServerSettings) ServerExchangePoint.pcGetserverSettings(this);
    }

    /**
     * Returns the type identifier for this transport.
     *
     * @return the type of this transport
     */
    @Override
    public String getTransportType() {
        return TRANSPORT_TYPE;
    }

    /* (non-Javadoc)
     * @see com.elronor.collaboration.transport.ExchangePoint#getUrlForDisplay()
     */
    @Override
    public String getUrlForDisplay() {
        // Same value as getUrl, so the display form is rebuilt from the settings class name rather
        // than read from the stored url field.
        return getUrl();
    }

    /* (non-Javadoc)
     * @see com.elronor.collaboration.transport.ExchangePoint#accept(com.elronor.collaboration.transport.ExchangePointVisitor)
     */
    @Override
    public void accept(ExchangePointVisitor visitor) throws VisitException {
        // Double dispatch: the visitor receives this object through its pluggable-server method.
        visitor.visitPluggableServerExchangePoint(this);
    }

    /**
     * Only the transport type and the settings class name feed the hash, so two points with the
     * same class name get the same fingerprint whatever their other fields hold.
     */
    @Override
    protected int createFingerprint() {
        HashCodeBuilder builder = new HashCodeBuilder();

        builder.append(TRANSPORT_TYPE);

        // With no settings, only the transport type is hashed.
        if (getServerSettings() != null) {
            builder.append(getServerSettings().getClassName());
        }

        return builder.toHashCode();
    }

    /**
     * Provides a copy of this object.
     *
     * @return a copy of this object.
     */
    @Override
    public Object copy() {
        // A fresh instance of this subclass is filled by copyInto, so the copy keeps the
        // pluggable-server type.
        Object theCopy = new PluggableServerExchangePoint();
        copyInto(theCopy);
        return theCopy;
    }

    @Override
    public String getUrl() {
        // When no settings are set, an empty class name is passed to UrlUtil instead of null.
        String className = "";
        PluggableServerSettings settings = getServerSettings();
        if (settings != null) {
            className = settings.getClassName();
        }
        return UrlUtil.buildPluggableServerUrl(className);
    }

    /**
     * Accepts only the pluggable settings type, matching the cast in getServerSettings.
     */
    public void setServerSettings(PluggableServerSettings serverSettings) {
        ServerExchangePoint.pcSetserverSettings(this, serverSettings);

        // The change entry holds the settings name, or null when the settings are cleared.
        addChange("SetServerSettings", (serverSettings == null)
                ? null
                : serverSettings.getName());
    }

    @Override
    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    @Override
    protected void pcClearFields() {
        // Nothing of its own to clear; the ancestors reset their fields.
        super.pcClearFields();
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager pcStateManager, Object objectId, boolean clearFields) {
        // The key fields are copied from objectId after the state manager is attached.
        PluggableServerExchangePoint point = new PluggableServerExchangePoint();
        if (clearFields) {
            point.pcClearFields();
        }
        point.pcStateManager = pcStateManager;
        // Loads the primary key from the given object id so the new instance matches a stored row.
        point.pcCopyKeyFieldsFromObjectId(objectId);
        return point;
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager pcStateManager, boolean clearFields) {
        // Same as the other overload but leaves the key fields unset.
        PluggableServerExchangePoint point = new PluggableServerExchangePoint();
        if (clearFields) {
            point.pcClearFields();
        }
        point.pcStateManager = pcStateManager;
        return point;
    }

    protected static int pcGetManagedFieldCount() {
        // Adds zero for this class, so the managed count equals the superclass count.
        return 0 + ServerExchangePoint.pcGetManagedFieldCount();
    }

    @Override
    public void pcReplaceField(int fieldIndex) {
        // Indices below the inherited count belong to ancestors; for example, with an inherited
        // count of 30, index 29 is passed up and index 30 throws, because this class has no fields
        // to replace.
        if (fieldIndex - pcInheritedFieldCount < 0) {
            super.pcReplaceField(fieldIndex);
            return;
        }
        throw new IllegalArgumentException();
    }

    @Override
    public void pcReplaceFields(int[] fieldIndices) {
        // Each index is handled one at a time by pcReplaceField, so any out-of-range index throws
        // partway through the array.
        for (int i = 0; i < fieldIndices.length; i++) {
            pcReplaceField(fieldIndices[i]);
        }
    }

    @Override
    public void pcProvideField(int fieldIndex) {
        // Same range rule as pcReplaceField: only inherited indices are valid.
        if (fieldIndex - pcInheritedFieldCount < 0) {
            super.pcProvideField(fieldIndex);
            return;
        }
        throw new IllegalArgumentException();
    }

    @Override
    public void pcProvideFields(int[] fieldIndices) {
        // Each index is handled by pcProvideField in array order, with the same out-of-range
        // behaviour.
        for (int i = 0; i < fieldIndices.length; i++) {
            pcProvideField(fieldIndices[i]);
        }
    }

    protected void pcCopyField(PluggableServerExchangePoint point, int fieldIndex) {
        // Copies one inherited field from point; any index this class would own throws.
        if (fieldIndex - pcInheritedFieldCount < 0) {
            super.pcCopyField(point, fieldIndex);
            return;
        }
        throw new IllegalArgumentException();
    }

    @Override
    public void pcCopyFields(Object other, int[] fieldIndices) {
        // The cast throws ClassCastException if other is not this type.
        PluggableServerExchangePoint point = (PluggableServerExchangePoint) other;
        // Both objects must share the same state manager; a mismatch throws
        // IllegalArgumentException before the null check.
        if (point.pcStateManager != pcStateManager) {
            throw new IllegalArgumentException();
        }
        // Reached when both state managers match, so a null here means both are null and copying
        // is refused.
        if (pcStateManager == null) {
            throw new IllegalStateException();
        }
        for (int i = 0; i < fieldIndices.length; i++) {
            pcCopyField(point, fieldIndices[i]);
        }
    }

    // The field order must match writeExternal.
    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        // Unmanaged ancestor data comes first, matching pcWriteUnmanaged in writeExternal.
        pcReadUnmanaged(input);
        pcSetDetachedState(input.readObject());
        // Reads the state manager slot, which holds null when the writer had no state manager.
        pcReplaceStateManager((StateManager) input.readObject());
        // Fields are assigned directly, bypassing the state manager, so no change tracking happens
        // during deserialization.
        className = (String) input.readObject();
        consumptionProps = (ConsumptionProperties) input.readObject();
        dmzZone = (DmzZone) input.readObject();
        doBackup = input.readBoolean();
        documentService = (DocumentService) input.readObject();
        enabled = input.readBoolean();
        fingerprint = input.readInt();
        friendlyName = (String) input.readObject();
        friendlyUrl = (String) input.readObject();
        holdMessagesForPickup = input.readBoolean();
        inlinePostProcessors = (InlineProcessorList) input.readObject();
        inlineProcessors = (InlineProcessorList) input.readObject();
        integration = input.readBoolean();
        isSequenced = input.readBoolean();
        jpaId = input.readLong();
        jpaVersion = input.readInt();
        maxConcurrentConnections = input.readInt();
        maxConsumableFileSize = input.readLong();
        maxMessagesPerConnection = input.readInt();
        metadataTemplateConsumption = (MetadataTemplateConsumptionProperties) input.readObject();
        notifyListeners = input.readBoolean();
        owningProtocol = (BusinessProtocol) input.readObject();
        party = (Party) input.readObject();
        postProcessingScript = (String) input.readObject();
        privateExchangePoint = (ExchangePoint) input.readObject();
        remoteUrl = (String) input.readObject();
        restrictConsumableFileSize = input.readBoolean();
        retries = input.readInt();
        schedule = (List) input.readObject();
        // The proxy call only runs when a state manager was restored.
        if (pcStateManager != null) {
            pcStateManager.proxyDetachedDeserialized(28);
        }
        security = (ExchangePointSecurity) input.readObject();
        sequenceTimeout = input.readLong();
        url = (String) input.readObject();
        useCommunityMessageDelivery = input.readBoolean();
        // Read as the general ServerSettings type, so a non-pluggable value would only fail later,
        // in getServerSettings.
        serverSettings = (ServerSettings) input.readObject();
    }

    @Override
    protected void pcReadUnmanaged(ObjectInput input) throws IOException, ClassNotFoundException {
        super.pcReadUnmanaged(input);
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        // Unmanaged data always leads the stream, whichever path follows.
        pcWriteUnmanaged(output);
        if (pcStateManager != null) {
            // When the state manager reports that it wrote the detached form itself, the field
            // list below is skipped.
            if (pcStateManager.writeDetached(output)) {
                return;
            }
        } else {
            // Without a state manager, the detached state and a null state-manager placeholder are
            // written; readExternal consumes both.
            output.writeObject(pcGetDetachedState());
            output.writeObject(null);
        }
        // Order and primitive types must match readExternal exactly; a mismatch misaligns every
        // later field.
        output.writeObject(className);
        output.writeObject(consumptionProps);
        output.writeObject(dmzZone);
        output.writeBoolean(doBackup);
        output.writeObject(documentService);
        output.writeBoolean(enabled);
        output.writeInt(fingerprint);
        output.writeObject(friendlyName);
        output.writeObject(friendlyUrl);
        output.writeBoolean(holdMessagesForPickup);
        output.writeObject(inlinePostProcessors);
        output.writeObject(inlineProcessors);
        output.writeBoolean(integration);
        output.writeBoolean(isSequenced);
        output.writeLong(jpaId);
        output.writeInt(jpaVersion);
        output.writeInt(maxConcurrentConnections);
        output.writeLong(maxConsumableFileSize);
        output.writeInt(maxMessagesPerConnection);
        output.writeObject(metadataTemplateConsumption);
        output.writeBoolean(notifyListeners);
        output.writeObject(owningProtocol);
        output.writeObject(party);
        output.writeObject(postProcessingScript);
        output.writeObject(privateExchangePoint);
        output.writeObject(remoteUrl);
        output.writeBoolean(restrictConsumableFileSize);
        output.writeInt(retries);
        output.writeObject(schedule);
        output.writeObject(security);
        output.writeLong(sequenceTimeout);
        output.writeObject(url);
        output.writeBoolean(useCommunityMessageDelivery);
        // Written last, matching the final read in readExternal.
        output.writeObject(serverSettings);
    }

    @Override
    protected void pcWriteUnmanaged(ObjectOutput output) throws IOException {
        // Delegates so ancestor unmanaged data keeps its place at the head of the stream.
        super.pcWriteUnmanaged(output);
    }
}
