package com.elronor.collaboration.transport.ebics;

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
 * SINGLE_TABLE keeps these rows in the same table as the rest of the ExchangePoint hierarchy.
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class EbicsLocalExchangePoint extends ExchangePoint
    implements PersistenceCapable, Externalizable {
    public static final String TRANSPORT_TYPE = ExchangePointType.EBICS.name();

    protected transient boolean pcVersionInit;

    public String getTransportType() {
        return TRANSPORT_TYPE;
    }

    public String getUrlForDisplay() {
        return "EBICS Local";
    }

    public void accept(ExchangePointVisitor visitor) throws VisitException {
        visitor.visitEBICSLocalExchangePoint(this);
    }

    /**
     * Create a fingerprint identifying unique properties of this exchange point.
     *
     * @return the exchange point fingerprint
     */
    protected int createFingerprint() {
        // Both parts are constants, so every instance of this class gets the same fingerprint.
        return new HashCodeBuilder().append("ebics").append(getUrlForDisplay()).toHashCode();
    }

    /**
     * Returns a copy of this exchange point.
     */
    public Object copy() {
        EbicsLocalExchangePoint copy = new EbicsLocalExchangePoint();
        copyInto(copy);
        return copy;
    }

    /**
     * Copies the information from this <code>ExchangePoint</code> into the one specified.
     *
     * @param destination the object to copy this <code>ExchangePoint</code> information into.
     */
    public void copyInto(Object destination) {
        // A null destination is ignored rather than passed to the superclass.
        if (destination == null)
            return;
        super.copyInto(destination);
    }

    @Override
    public int pcGetEnhancementContractVersion() {
        // Tells OpenJPA which enhancement contract this hand-written enhancement code follows.
        return 2;
    }

    /**
     * Returns the Class object for the given name. It is meant to be used from static field
     * initializers.
     *
     * @param name the name of the class whose Class object is to be returned
     * @throws NoClassDefFoundError if a class with the given name cannot be found
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // Static initializers cannot throw checked exceptions, so a missing class is turned
            // into an Error.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    @Override
    protected void pcClearFields() {
        super.pcClearFields();
    }

    @Override
    public PersistenceCapable pcNewInstance(final StateManager sm, final Object oid,
        final boolean clear) {
        // The new instance takes the state manager directly, and its key fields come from the
        // object id.
        final EbicsLocalExchangePoint result = new EbicsLocalExchangePoint();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    @Override
    public PersistenceCapable pcNewInstance(final StateManager sm, final boolean clear) {
        final EbicsLocalExchangePoint result = new EbicsLocalExchangePoint();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        return result;
    }

    /**
     * Get managed field count for this class.
     * 
     * @return The number of managed fields.
     */
    protected static int pcGetManagedFieldCount() {
        // This class adds no managed fields of its own, so its count equals the inherited one.
        return 0 + ExchangePoint.pcGetManagedFieldCount();
    }

    /**
     * Replace a single field in a persistence capable object with a value from the state manager of
     * this object. This is the top-level implementation, checking to see if the field number needs
     * to be handled locally or in a superclass, and delegating as needed.
     * 
     * @param fieldIndex
     *            The field number that must be checked.
     */
    public void pcReplaceField(final int fieldIndex) {
        // Indexes below the inherited count belong to ExchangePoint. Because this class declares
        // no managed fields, any other index is rejected. For example, if ExchangePoint has 30
        // fields, then 0 to 29 are delegated and 30 throws.
        final int i = fieldIndex - pcInheritedFieldCount;
        if (i < 0) {
            super.pcReplaceField(fieldIndex);
            return;
        }
        throw new IllegalArgumentException();
    }

    /**
     * Replace field values in a persistence capable object with the values supplied by a state
     * manager for this object.
     * 
     * @param fields
     *            The field numbers to replace.
     */
    public void pcReplaceFields(final int[] fields) {
        // Each index is handled on its own, so an empty array does nothing.
        for (int i = 0; i < fields.length; i++) {
            pcReplaceField(fields[i]);
        }
    }

    /**
     * Extract the value of a single field in a persistence capable object. This is the top-level
     * implementation, checking to see if the field number needs to be handled locally or in a
     * superclass, and delegating as needed.
     * 
     * @param fieldIndex
     *            The field number that must be calculated and stored in the state manager.
     */
    public void pcProvideField(final int fieldIndex) {
        // Same dispatch as pcReplaceField: only inherited indexes are valid.
        final int i = fieldIndex - pcInheritedFieldCount;
        if (i < 0) {
            super.pcProvideField(fieldIndex);
            return;
        }
        throw new IllegalArgumentException();
    }

    /**
     * Extract the values of the given managed fields in a persistence capable object.
     * 
     * @param fields
     *            The field numbers that must be calculated and stored in the state manager.
     */
    public void pcProvideFields(final int[] fields) {
        for (int i = 0; i < fields.length; i++) {
            pcProvideField(fields[i]);
        }
    }

    /**
     * Copy the value of a single field in a persistence capable object. This is the top-level
     * implementation, checking to see if the field number needs to be handled locally or in a
     * superclass, and delegating as needed.
     * 
     * @param fromObject
     *            The object from which the field is to be copied.
     * @param fieldIndex
     *            The field number that must be copied.
     */
    protected void pcCopyField(final EbicsLocalExchangePoint fromObject, final int fieldIndex) {
        // Same dispatch as pcReplaceField: only inherited indexes are valid.
        final int i = fieldIndex - pcInheritedFieldCount;
        if (i < 0) {
            super.pcCopyField(fromObject, fieldIndex);
            return;
        }
        throw new IllegalArgumentException();
    }

    /**
     * Copy the values of the given managed fields from another persistence capable object that
     * shares this object's state manager.
     * 
     * @param fromObject
     *            The object from which the fields are to be copied.
     * @param fields
     *            The field numbers that must be copied.
     */
    public void pcCopyFields(final Object fromObject, final int[] fields) {
        final EbicsLocalExchangePoint o = (EbicsLocalExchangePoint) fromObject;
        // Both objects must share one state manager. A null manager passes this check, because
        // null equals null, and is rejected on the next check.
        if (o.pcStateManager != pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (pcStateManager == null) {
            throw new IllegalStateException();
        }
        for (int i = 0; i < fields.length; i++) {
            pcCopyField(o, fields[i]);
        }
    }

    public void readExternal(final ObjectInput objectInput) throws IOException,
        ClassNotFoundException {
        // The read order must exactly mirror writeExternal: unmanaged data first, then the
        // detached state and the state manager, then the fields in the same sequence and with the
        // same primitive types. Any reordering shifts every later read.
        pcReadUnmanaged(objectInput);

        // These two objects match the pair written by writeExternal when there is no state
        // manager.
        pcSetDetachedState(objectInput.readObject());
        pcReplaceStateManager((StateManager) objectInput.readObject());
        this.className = (String) objectInput.readObject();
        this.consumptionProps = (ConsumptionProperties) objectInput.readObject();
        this.dmzZone = (DmzZone) objectInput.readObject();
        this.doBackup = objectInput.readBoolean();
        this.documentService = (DocumentService) objectInput.readObject();
        this.enabled = objectInput.readBoolean();
        this.fingerprint = objectInput.readInt();
        this.friendlyName = (String) objectInput.readObject();
        this.friendlyUrl = (String) objectInput.readObject();
        this.holdMessagesForPickup = objectInput.readBoolean();
        this.inlinePostProcessors = (InlineProcessorList) objectInput.readObject();
        this.inlineProcessors = (InlineProcessorList) objectInput.readObject();
        this.integration = objectInput.readBoolean();
        this.isSequenced = objectInput.readBoolean();
        this.jpaId = objectInput.readLong();
        this.jpaVersion = objectInput.readInt();
        this.maxConcurrentConnections = objectInput.readInt();
        this.maxConsumableFileSize = objectInput.readLong();
        this.maxMessagesPerConnection = objectInput.readInt();
        this.metadataTemplateConsumption =
            (MetadataTemplateConsumptionProperties) objectInput.readObject();
        this.notifyListeners = objectInput.readBoolean();
        this.owningProtocol = (BusinessProtocol) objectInput.readObject();
        this.party = (Party) objectInput.readObject();
        this.postProcessingScript = (String) objectInput.readObject();
        this.privateExchangePoint = (ExchangePoint) objectInput.readObject();
        this.remoteUrl = (String) objectInput.readObject();
        this.restrictConsumableFileSize = objectInput.readBoolean();
        this.retries = objectInput.readInt();
        this.schedule = (List) objectInput.readObject();
        // This runs directly after schedule is read and only when a state manager was restored.
        if (pcStateManager != null)
            pcStateManager.proxyDetachedDeserialized(28);
        this.security = (ExchangePointSecurity) objectInput.readObject();
        this.sequenceTimeout = objectInput.readLong();
        this.url = (String) objectInput.readObject();
        this.useCommunityMessageDelivery = objectInput.readBoolean();
    }

    protected void pcReadUnmanaged(ObjectInput objectInput) throws IOException,
        ClassNotFoundException {
        super.pcReadUnmanaged(objectInput);
    }

    @Override
    public void writeExternal(final ObjectOutput objectOutput) throws IOException {
        // Unmanaged data always goes first, matching pcReadUnmanaged at the start of readExternal.
        pcWriteUnmanaged(objectOutput);

        if (pcStateManager != null) {
            // When the state manager handles the detached write, none of the field values below
            // are written.
            if (pcStateManager.writeDetached(objectOutput))
                return;
        } else {
            // A null is written in the state manager slot, so readExternal's second readObject
            // stays aligned.
            objectOutput.writeObject(pcGetDetachedState());
            objectOutput.writeObject(null);
        }

        // The field order and primitive types here must match readExternal exactly.
        objectOutput.writeObject(className);
        objectOutput.writeObject(consumptionProps);
        objectOutput.writeObject(dmzZone);
        objectOutput.writeBoolean(doBackup);
        objectOutput.writeObject(documentService);
        objectOutput.writeBoolean(enabled);
        objectOutput.writeInt(fingerprint);
        objectOutput.writeObject(friendlyName);
        objectOutput.writeObject(friendlyUrl);
        objectOutput.writeBoolean(holdMessagesForPickup);
        objectOutput.writeObject(inlinePostProcessors);
        objectOutput.writeObject(inlineProcessors);
        objectOutput.writeBoolean(integration);
        objectOutput.writeBoolean(isSequenced);
        objectOutput.writeLong(jpaId);
        objectOutput.writeInt(jpaVersion);
        objectOutput.writeInt(maxConcurrentConnections);
        objectOutput.writeLong(maxConsumableFileSize);
        objectOutput.writeInt(maxMessagesPerConnection);
        objectOutput.writeObject(metadataTemplateConsumption);
        objectOutput.writeBoolean(notifyListeners);
        objectOutput.writeObject(owningProtocol);
        objectOutput.writeObject(party);
        objectOutput.writeObject(postProcessingScript);
        objectOutput.writeObject(privateExchangePoint);
        objectOutput.writeObject(remoteUrl);
        objectOutput.writeBoolean(restrictConsumableFileSize);
        objectOutput.writeInt(retries);
        objectOutput.writeObject(schedule);
        objectOutput.writeObject(security);
        objectOutput.writeLong(sequenceTimeout);
        objectOutput.writeObject(url);
        objectOutput.writeBoolean(useCommunityMessageDelivery);

    }

    @Override
    protected void pcWriteUnmanaged(final ObjectOutput objectOutput) throws IOException {
        super.pcWriteUnmanaged(objectOutput);
    }

    /**
     * These two hold lazily loaded Class objects, filled on first use by the conditional
     * expressions below.
     */
    static Class exchangePointClass = null;

    static Class ebicsLocalExchangePointClass = null;

    /**
     * Static initializers run in textual order, so this field and the arrays below must stay above
     * the static block that registers them.
     */
    private static int pcInheritedFieldCount = ExchangePoint.pcGetManagedFieldCount();

    /**
     * The arrays are empty because this class declares no managed fields.
     */
    private static String[] pcFieldNames = 
        new String[] {};

    private static Class[] pcFieldTypes = 
        new Class[] {};

    private static byte[] pcFieldFlags =
        new byte[] {};

    /**
     * This is the persistence-capable superclass that is passed to PCRegistry.register.
     */
    private static Class pcPCSuperclass = (exchangePointClass == null ? exchangePointClass = classForName("com.elronor.collaboration.transport.ExchangePoint") : exchangePointClass);

    static {
        // Register this persistence capable class with OpenJPA.
        PCRegistry.register(ebicsLocalExchangePointClass == null ? ebicsLocalExchangePointClass = classForName("com.elronor.collaboration.transport.ebics.EbicsLocalExchangePoint") : ebicsLocalExchangePointClass,
            // field names for managed fields
            pcFieldNames,
            // field types for managed fields
            pcFieldTypes,
            // field flags for managed fields
            pcFieldFlags,
            // persistence capable superclass
            pcPCSuperclass, "EbicsLocalExchangePoint", new EbicsLocalExchangePoint());
    }
}
