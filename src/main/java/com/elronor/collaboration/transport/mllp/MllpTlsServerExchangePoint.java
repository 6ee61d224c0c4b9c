package com.elronor.collaboration.transport.mllp;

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
import com.elronor.collaboration.transport.ServerSettings;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class MllpTlsServerExchangePoint extends MllpServerExchangePoint implements PersistenceCapable,
        Externalizable {

    /** Transport type identifier */
    public static final String TRANSPORT_TYPE = ExchangePointType.MLLP_TLS_SERVER.name();

    @Override
    public String getTransportType() {
        return TRANSPORT_TYPE;
    }

    /**
     * This exchange point always reports SSL, whatever its settings.
     */
    @Override
    public boolean isSsl() {
        return true;
    }

    /**
     * The cast relies on the stored settings being MllpTlsServerSettings and throws
     * ClassCastException if they are not.
     */
    @Override
    public MllpTlsServerSettings getServerSettings() {
        return (MllpTlsServerSettings) super.getServerSettings();
    }

    /**
     * Rejects null and any settings that are not MllpTlsServerSettings. This keeps the cast in
     * getServerSettings from failing for values set through this method.
     */
    @Override
    public void setServerSettings(MllpServerSettings settings) {
        if (settings == null) {
            throw new IllegalArgumentException("serverSettings cannot be null");
        }
        if (!(settings instanceof MllpTlsServerSettings)) {
            throw new IllegalArgumentException("Server settings must be an "
                    + MllpTlsServerSettings.class.getSimpleName() + "; got "
                    + settings.getClass().getName());
        }
        super.setServerSettings(settings);
    }

    /**
     * Creates an instance of this class, so the copy stays a TLS server exchange point. copyInto
     * then fills in the inherited state.
     */
    @Override
    public MllpTlsServerExchangePoint copy() {
        MllpTlsServerExchangePoint theCopy = new MllpTlsServerExchangePoint();
        copyInto(theCopy);
        return theCopy;
    }

    @Override
    public void accept(ExchangePointVisitor visitor) throws VisitException {
        visitor.visitMllpTlsServerExchangePoint(this);
    }

    /**
     * An instance is never equal to a plain MllpServerExchangePoint, even when all inherited state
     * matches.
     */
    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof MllpTlsServerExchangePoint && super.equals(o);
    }

    /**
     * Derived only from the superclass hash, so objects equal under equals still hash alike.
     */
    @Override
    public int hashCode() {
        return 29 * super.hashCode();
    }

    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    protected transient boolean pcVersionInit;
    private static int pcInheritedFieldCount;
    private static String[] pcFieldNames;
    private static Class[] pcFieldTypes;
    private static byte[] pcFieldFlags;
    private static Class pcPCSuperclass;
    static Class mllpTlsServerExchangePointClass;
    static Class mllpServerExchangePointClass;

    static {

        pcInheritedFieldCount = MllpServerExchangePoint.pcGetManagedFieldCount();

        String[] arrayOfString = {

        };

        pcFieldNames = arrayOfString;

        Class[] arrayOfClass = {

        };

        pcFieldTypes = arrayOfClass;

        byte[] arrayOfByte = {

        };

        pcFieldFlags = arrayOfByte;

        pcPCSuperclass = mllpServerExchangePointClass != null ? mllpServerExchangePointClass
                : (mllpServerExchangePointClass = classForName("com.elronor.collaboration.transport.mllp.MllpServerExchangePoint"));

        MllpTlsServerExchangePoint localMllpTlsServerExchangePoint1 = new MllpTlsServerExchangePoint();

        PCRegistry.register(mllpTlsServerExchangePointClass != null ? mllpTlsServerExchangePointClass
                : (mllpTlsServerExchangePointClass = classForName("com.elronor.collaboration.transport.mllp.MllpTlsServerExchangePoint")),

        pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "MllpTlsServerExchangePoint",

                localMllpTlsServerExchangePoint1);
    }

    /**
     * Turns the checked ClassNotFoundException into an Error so it can escape the static
     * initializer.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    protected void pcClearFields() {
        super.pcClearFields();
    }

    /**
     * A true flag resets all fields before the state manager is attached. The key fields are then
     * filled from the given object id.
     */
    public PersistenceCapable pcNewInstance(StateManager paramStateManager, Object paramObject,
            boolean paramBoolean) {
        MllpTlsServerExchangePoint localMllpTlsServerExchangePoint = new MllpTlsServerExchangePoint();

        if (paramBoolean) {
            localMllpTlsServerExchangePoint.pcClearFields();
        }
        localMllpTlsServerExchangePoint.pcStateManager = paramStateManager;
        localMllpTlsServerExchangePoint.pcCopyKeyFieldsFromObjectId(paramObject);

        return localMllpTlsServerExchangePoint;
    }

    /**
     * Same as the other overload but leaves the key fields unset.
     */
    public PersistenceCapable pcNewInstance(StateManager paramStateManager, boolean paramBoolean) {
        MllpTlsServerExchangePoint localMllpTlsServerExchangePoint = new MllpTlsServerExchangePoint();

        if (paramBoolean) {
            localMllpTlsServerExchangePoint.pcClearFields();
        }
        localMllpTlsServerExchangePoint.pcStateManager = paramStateManager;

        return localMllpTlsServerExchangePoint;
    }

    protected static int pcGetManagedFieldCount() {
        return 0 + MllpServerExchangePoint.pcGetManagedFieldCount();
    }

    /**
     * This class declares no managed fields of its own. Every index below the inherited count is
     * delegated to the superclass, and any other index is rejected. If the superclass manages 10
     * fields, index 9 is delegated and index 10 throws.
     */
    public void pcReplaceField(int paramInt) {
        if (paramInt - pcInheritedFieldCount < 0) {
            super.pcReplaceField(paramInt);
            return;
        }
        throw new IllegalArgumentException();
    }

    public void pcReplaceFields(int[] paramArrayOfInt) {
        for (int i = 0; i < paramArrayOfInt.length; i++) {
            pcReplaceField(paramArrayOfInt[i]);
        }
    }

    public void pcProvideField(int paramInt) {
        if (paramInt - pcInheritedFieldCount < 0) {
            super.pcProvideField(paramInt);
            return;
        }
        throw new IllegalArgumentException();
    }

    public void pcProvideFields(int[] paramArrayOfInt) {
        for (int i = 0; i < paramArrayOfInt.length; i++) {
            pcProvideField(paramArrayOfInt[i]);
        }
    }

    protected void pcCopyField(MllpTlsServerExchangePoint paramMllpTlsServerExchangePoint,
            int paramInt) {
        if (paramInt - pcInheritedFieldCount < 0) {
            super.pcCopyField(paramMllpTlsServerExchangePoint, paramInt);
            return;
        }
        throw new IllegalArgumentException();
    }

    /**
     * Both objects must share the same state manager, and that manager must not be null. Otherwise
     * no field is copied.
     */
    public void pcCopyFields(Object paramObject, int[] paramArrayOfInt) {
        MllpTlsServerExchangePoint localMllpTlsServerExchangePoint = (MllpTlsServerExchangePoint) paramObject;

        if (localMllpTlsServerExchangePoint.pcStateManager != this.pcStateManager) {
            throw new IllegalArgumentException();
        }

        if (this.pcStateManager == null) {
            throw new IllegalStateException();
        }

        for (int i = 0; i < paramArrayOfInt.length; i++) {
            pcCopyField(localMllpTlsServerExchangePoint, paramArrayOfInt[i]);
        }
    }

    /**
     * Reads back exactly what writeExternal wrote, in the same order. Adding, removing or
     * reordering a field on one side only breaks every stream produced by the other.
     */
    public void readExternal(ObjectInput paramObjectInput) throws IOException,
            ClassNotFoundException {
        pcReadUnmanaged(paramObjectInput);
        pcSetDetachedState(paramObjectInput.readObject());
        pcReplaceStateManager((StateManager) paramObjectInput.readObject());
        this.className = ((String) paramObjectInput.readObject());
        this.consumptionProps = ((ConsumptionProperties) paramObjectInput.readObject());
        this.dmzZone = ((DmzZone) paramObjectInput.readObject());
        this.doBackup = paramObjectInput.readBoolean();
        this.documentService = ((DocumentService) paramObjectInput.readObject());
        this.enabled = paramObjectInput.readBoolean();
        this.fingerprint = paramObjectInput.readInt();
        this.friendlyName = ((String) paramObjectInput.readObject());
        this.friendlyUrl = ((String) paramObjectInput.readObject());
        this.holdMessagesForPickup = paramObjectInput.readBoolean();

        this.inlinePostProcessors = ((InlineProcessorList) paramObjectInput.readObject());

        this.inlineProcessors = ((InlineProcessorList) paramObjectInput.readObject());
        this.integration = paramObjectInput.readBoolean();
        this.isSequenced = paramObjectInput.readBoolean();
        this.jpaId = paramObjectInput.readLong();
        this.jpaVersion = paramObjectInput.readInt();
        this.maxConcurrentConnections = paramObjectInput.readInt();
        this.maxConsumableFileSize = paramObjectInput.readLong();
        this.maxMessagesPerConnection = paramObjectInput.readInt();
        this.metadataTemplateConsumption = ((MetadataTemplateConsumptionProperties) paramObjectInput
                .readObject());
        this.notifyListeners = paramObjectInput.readBoolean();
        this.owningProtocol = ((BusinessProtocol) paramObjectInput.readObject());
        this.party = ((Party) paramObjectInput.readObject());
        this.postProcessingScript = ((String) paramObjectInput.readObject());
        this.privateExchangePoint = ((ExchangePoint) paramObjectInput.readObject());
        this.remoteUrl = ((String) paramObjectInput.readObject());
        this.restrictConsumableFileSize = paramObjectInput.readBoolean();
        this.retries = paramObjectInput.readInt();
        this.schedule = ((List) paramObjectInput.readObject());
        // The attached state manager is told about the deserialized detached object right after
        // the schedule list is read and before the security settings.
        if (this.pcStateManager != null) {
            this.pcStateManager.proxyDetachedDeserialized(28);
        }

        this.security = ((ExchangePointSecurity) paramObjectInput.readObject());
        this.sequenceTimeout = paramObjectInput.readLong();
        this.url = ((String) paramObjectInput.readObject());
        this.useCommunityMessageDelivery = paramObjectInput.readBoolean();

        // This assignment bypasses setServerSettings, so the type checks made there do not run on
        // this path.
        this.serverSettings = ((ServerSettings) paramObjectInput.readObject());
    }

    protected void pcReadUnmanaged(ObjectInput paramObjectInput) throws IOException,
            ClassNotFoundException {
        super.pcReadUnmanaged(paramObjectInput);
    }

    /**
     * The layout written here must match readExternal field for field and in the same order. When
     * a state manager is attached and its writeDetached returns true, it has written the whole
     * record and nothing further is added. With no state manager, the detached state and a null
     * placeholder are written so that readExternal's first two readObject calls stay aligned.
     */
    public void writeExternal(ObjectOutput paramObjectOutput) throws IOException {
        pcWriteUnmanaged(paramObjectOutput);
        StateManager localStateManager = this.pcStateManager;

        if (localStateManager != null) {
            if (localStateManager.writeDetached(paramObjectOutput)) {
                return;
            }

        } else {
            paramObjectOutput.writeObject(pcGetDetachedState());
            paramObjectOutput.writeObject(null);
        }

        paramObjectOutput.writeObject(this.className);
        paramObjectOutput.writeObject(this.consumptionProps);
        paramObjectOutput.writeObject(this.dmzZone);
        paramObjectOutput.writeBoolean(this.doBackup);
        paramObjectOutput.writeObject(this.documentService);
        paramObjectOutput.writeBoolean(this.enabled);
        paramObjectOutput.writeInt(this.fingerprint);
        paramObjectOutput.writeObject(this.friendlyName);
        paramObjectOutput.writeObject(this.friendlyUrl);
        paramObjectOutput.writeBoolean(this.holdMessagesForPickup);
        paramObjectOutput.writeObject(this.inlinePostProcessors);
        paramObjectOutput.writeObject(this.inlineProcessors);
        paramObjectOutput.writeBoolean(this.integration);
        paramObjectOutput.writeBoolean(this.isSequenced);
        paramObjectOutput.writeLong(this.jpaId);
        paramObjectOutput.writeInt(this.jpaVersion);
        paramObjectOutput.writeInt(this.maxConcurrentConnections);
        paramObjectOutput.writeLong(this.maxConsumableFileSize);
        paramObjectOutput.writeInt(this.maxMessagesPerConnection);
        paramObjectOutput.writeObject(this.metadataTemplateConsumption);
        paramObjectOutput.writeBoolean(this.notifyListeners);
        paramObjectOutput.writeObject(this.owningProtocol);
        paramObjectOutput.writeObject(this.party);
        paramObjectOutput.writeObject(this.postProcessingScript);
        paramObjectOutput.writeObject(this.privateExchangePoint);
        paramObjectOutput.writeObject(this.remoteUrl);
        paramObjectOutput.writeBoolean(this.restrictConsumableFileSize);
        paramObjectOutput.writeInt(this.retries);
        paramObjectOutput.writeObject(this.schedule);
        paramObjectOutput.writeObject(this.security);
        paramObjectOutput.writeLong(this.sequenceTimeout);
        paramObjectOutput.writeObject(this.url);
        paramObjectOutput.writeBoolean(this.useCommunityMessageDelivery);

        paramObjectOutput.writeObject(this.serverSettings);
    }

    protected void pcWriteUnmanaged(ObjectOutput paramObjectOutput) throws IOException {
        super.pcWriteUnmanaged(paramObjectOutput);
    }
}
