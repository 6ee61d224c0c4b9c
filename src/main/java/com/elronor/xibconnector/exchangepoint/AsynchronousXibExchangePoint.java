/*
 * Declares a persistent asynchronous JMS exchange point that differs from its parent only in
 * reporting the ASYNCXIB transport type and in dispatching visitors to their XIB-specific method.
 * It adds no persistent fields, so its OpenJPA registration carries empty field metadata and every
 * field-index operation is handed to the parent. Externalizable serialization writes the parent's
 * unmanaged data, then detached state and state manager, then every inherited field in a fixed
 * order that readExternal reads back in the same order.
 */
package com.elronor.xibconnector.exchangepoint;

import com.dalrolia.dmznode.DmzZone;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.Credentials;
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
import com.elronor.collaboration.transport.jms.AsynchronousJmsExchangePoint;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * Single-table inheritance stores rows of this type in the parent's AsynchronousJmsExchangePoints
 * table rather than in a table of their own.
 */
@Entity
@Table(name="AsynchronousJmsExchangePoints")
@Inheritance(strategy=InheritanceType.SINGLE_TABLE)
public class AsynchronousXibExchangePoint extends AsynchronousJmsExchangePoint implements PersistenceCapable,
        Externalizable
{
    /**
     * Must stay public and argument-free: Externalizable deserialization requires it, and copy,
     * pcNewInstance and the static registration block all create instances through it.
     */
    public AsynchronousXibExchangePoint()
    {
        super();
    }

    /**
     * The transport-type value of the Asynchronous XIB type.
     */
    public static final String TRANSPORT_TYPE =
            ExchangePointType.ASYNCXIB.name();

    /**
     * Gets the transport type of this exchange point.
     *
     * @return the transport-type value of the asynchronous XIB type.
     */
    @Override
    public String getTransportType()
    {
        return TRANSPORT_TYPE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object copy()
    {
        // The instance is created here so that the copy's runtime type is this class; the
        // inherited copyInto then fills it from this object.
        AsynchronousXibExchangePoint theCopy = new AsynchronousXibExchangePoint();
        copyInto(theCopy);
        return theCopy;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void accept(final ExchangePointVisitor visitor)
            throws VisitException
    {
        // Double dispatch lets a visitor tell this type apart from a plain asynchronous JMS
        // exchange point.
        visitor.visitAsynchronousXibExchangePoint(this);
    }


    // openjpa generated code below
    private static int pcInheritedFieldCount = AsynchronousJmsExchangePoint.pcGetManagedFieldCount();
    /**
     * Empty because this class declares no managed fields of its own; the types and flags arrays
     * below follow the same rule.
     */
    private static String[] pcFieldNames = new String[0];


    private static Class[] pcFieldTypes = new Class[0];


    private static byte[] pcFieldFlags = new byte[0];


    /**
     * Resolves the parent class through the cached static field, loading it by name only when the
     * cache is still null.
     */
    private static Class pcPCSuperclass = AsynchronousXibExchangePoint.___asynchronousJmsExchangePointClass != null
            ? AsynchronousXibExchangePoint.___asynchronousJmsExchangePointClass
            : (AsynchronousXibExchangePoint.___asynchronousJmsExchangePointClass = classForName("com.elronor.collaboration.transport.jms.AsynchronousJmsExchangePoint"));


    protected transient boolean pcVersionInit;

    /**
     * Class caches that the static initializers fill on first use.
     */
    static Class ___asynchronousJmsExchangePointClass;
    static Class ___asynchronousXibExchangePointClass;

    // registers this persistent type with OpenJPA
    static {
        // Static initializers run top to bottom, so the metadata arrays and pcPCSuperclass above
        // must be declared before this block; otherwise they would still be null when registered.
        // The last argument is a prototype instance, which runs the no-arg constructor during
        // class initialization.
        PCRegistry.register(___asynchronousXibExchangePointClass != null
                ? ___asynchronousXibExchangePointClass
                : (___asynchronousXibExchangePointClass = classForName("com.elronor.xibconnector.exchangepoint.AsynchronousXibExchangePoint")),
                pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "AsynchronousXibExchangePoint",
                new AsynchronousXibExchangePoint());
    }

    public int pcGetEnhancementContractVersion()
    { return 2; }
    /**
     * Converts the checked ClassNotFoundException into NoClassDefFoundError, so field initializers
     * and static blocks can call it; a failed lookup aborts class initialization.
     */
    static Class classForName(final String s) { 
        try { 
            return Class.forName(s); 
        } catch (ClassNotFoundException e) { 
            throw new NoClassDefFoundError(e.getMessage());
        } 
    } 
    protected void pcClearFields()
    { 
        // Nothing of its own to clear, so the parent resets every managed field.
        super.pcClearFields();
    }
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear)
    {
        // The new instance is optionally cleared, attached to the given state manager and then
        // given key fields from the object id, in that order.
        AsynchronousXibExchangePoint result = new AsynchronousXibExchangePoint();
        if (clear)
            result.pcClearFields();
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }
    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear)
    {
        AsynchronousXibExchangePoint result = new AsynchronousXibExchangePoint();
        if (clear)
            result.pcClearFields();
        result.pcStateManager = sm;
        return result;
    }

    /**
     * Adds zero for this class, so the total equals the parent's count.
     */
    protected static int pcGetManagedFieldCount() {
        return 0 + AsynchronousJmsExchangePoint.pcGetManagedFieldCount();
    }

    public void pcReplaceField(int index) {
        // Indices below the inherited count belong to ancestors and are delegated; any higher
        // index throws because this class owns none. For example, if the parent reported 10
        // fields, index 9 is delegated and 10 is rejected. A negative index also passes this test
        // and is delegated.
        if (index - pcInheritedFieldCount < 0) { 
            super.pcReplaceField(index);
        } else { throw new IllegalArgumentException(); }
    }

    public void pcReplaceFields(int[] fields) {
         // Fields are replaced one by one, so an invalid index throws after the earlier indices
         // have already been replaced.
         for (int idx = 0; idx < fields.length; idx++) { pcReplaceField(fields[idx]); }
    }

    public void pcProvideField(int index) {
        if (index - pcInheritedFieldCount < 0) { 
            super.pcProvideField(index);
        } else { throw new IllegalArgumentException(); }
    }

    public void pcProvideFields(int[] fields) {
        // Same per-index delegation as pcReplaceFields, with the same partial effect on an invalid
        // index.
        for (int idx = 0; idx < fields.length; idx++) { pcProvideField(fields[idx]); }
    }

    protected void pcCopyField(AsynchronousXibExchangePoint other, int index) {
        if (index - pcInheritedFieldCount < 0) { 
            // Same index rule as pcReplaceField: only inherited indices are valid.
            super.pcCopyField(other, index);
        } else { throw new IllegalArgumentException(); }
    }

    public void pcCopyFields(Object fromObj, int[] fields) {
            // Throws ClassCastException when the source is not of this type.
            AsynchronousXibExchangePoint other = (AsynchronousXibExchangePoint) fromObj;
            // Both objects must share one state manager, and it must be non-null; two detached
            // instances pass the first check but then fail with IllegalStateException.
            if (other.pcStateManager != pcStateManager)
                throw new IllegalArgumentException();
            if (pcStateManager == null)
                throw new IllegalStateException();
            for (int idx = 0; idx < fields.length; idx++) {
                pcCopyField(other, fields[idx]);
            }
    }

    /**
     * Required by Externalizable.
     */
    public void readExternal(final ObjectInput in)
            throws IOException, ClassNotFoundException
    {
        // Reads the parent's unmanaged data first, mirroring pcWriteUnmanaged at the start of
        // writeExternal.
        pcReadUnmanaged(in);
        // OpenJPA-generated code
        pcSetDetachedState(in.readObject());
        // Matches the second object writeExternal writes, which is null when no state manager was
        // attached.
        pcReplaceStateManager((StateManager)in.readObject());
        // Every field is read with the same primitive or object method and in the same order as
        // writeExternal writes it; adding or reordering a field in one method without the other
        // misaligns the stream.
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
        // When a state manager was restored, it is told by index which collection field was just
        // read, so it can proxy that field.
        if (pcStateManager != null) {
            pcStateManager.proxyDetachedDeserialized(28);
        }
        security = (ExchangePointSecurity) in.readObject();
        sequenceTimeout = in.readLong();
        url = (String) in.readObject();
        useCommunityMessageDelivery = in.readBoolean();
        jmsCredentials = (Credentials) in.readObject();
        jmsQueue = (String) in.readObject();
        jmsQueueConnFactory = (String) in.readObject();
        jndiCredentials = (Credentials) in.readObject();
        jndiFactory = (String) in.readObject();
        jndiUrl = (String) in.readObject();
        queueUtilClass = (String) in.readObject();
        queueUtilSettings = (ArrayList) in.readObject();
        // Same notification for the queue utility settings list.
        if (pcStateManager != null) {
            pcStateManager.proxyDetachedDeserialized(40);
        }
        receiveTimeout = in.readInt();
        reconnectTimeMs = in.readLong();
        useJndi = in.readBoolean();
    }

    /**
     * No unmanaged state of its own; only the parent's is read.
     */
    protected void pcReadUnmanaged(final ObjectInput in) throws IOException,
            ClassNotFoundException
    {
            super.pcReadUnmanaged(in);
    }

    /**
     * Required by Externalizable.
     */
    public void writeExternal(final ObjectOutput out) throws IOException
    {
        // Unmanaged data goes first so readExternal can read it before the detached state.
        pcWriteUnmanaged(out);
        // OpenJPA-generated code
        if (pcStateManager != null) {
            // When the state manager writes the detached form itself and reports true, nothing
            // more is written here.
            if (pcStateManager.writeDetached(out)) {
                return;
            }
        } else {
            // Without a state manager, the detached state and a null placeholder are written to
            // fill the two leading slots that readExternal reads.
            out.writeObject(pcGetDetachedState());
            out.writeObject(null);
        }
            // Field order here must match readExternal exactly.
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
            out.writeObject(jmsCredentials);
            out.writeObject(jmsQueue);
            out.writeObject(jmsQueueConnFactory);
            out.writeObject(jndiCredentials);
            out.writeObject(jndiFactory);
            out.writeObject(jndiUrl);
            out.writeObject(queueUtilClass);
            out.writeObject(queueUtilSettings);
            out.writeInt(receiveTimeout);
            out.writeLong(reconnectTimeMs);
            out.writeBoolean(useJndi);
    }

    protected void pcWriteUnmanaged(final ObjectOutput out) throws IOException
    {
            // Only the parent has unmanaged data to write.
            super.pcWriteUnmanaged(out);
    }

}
