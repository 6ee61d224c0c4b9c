/*
 * Defines a persistent OFTP server exchange point that always reports SSL and a TLS transport
 * type, and adds no persistent fields of its own to its TCP server parent. The settings setter
 * rejects any non-TLS server settings, so the getter's narrowing cast holds for values stored
 * through it. The OpenJPA PersistenceCapable methods shift each absolute field index by the
 * inherited field count and pass every index below that count up to the parent; they reject the
 * rest, since this class owns none. Externalization writes and then reads the detached state, the
 * state manager and then every inherited field in one fixed order, which both methods must keep in
 * step.
 */
package com.elronor.collaboration.transport.oftp;

import com.elronor.collaboration.VisitException;
import com.elronor.collaboration.transport.ExchangePointType;
import com.elronor.collaboration.transport.ExchangePointVisitor;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * Exchange point that uses OFTP running in server mode over SSL.
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class OftpTLSServerExchangePoint
    extends OftpTcpServerExchangePoint
    implements PersistenceCapable, Externalizable
{
    /** Predefined transport type constant. */
    public static final String TRANSPORT_TYPE = ExchangePointType.OFTP_TLS_SERVER.name();

    protected transient boolean pcVersionInit;

    /**
     * JavaBeans default constructor.
     */
    public OftpTLSServerExchangePoint()
    {
        super();
    }

    /**
     * Creates an exchange point for the given OFTP protocol version.
     * @param version  the OFTP protocol version.
     */
    protected OftpTLSServerExchangePoint(String version)
    {
        super(version);
    }

    /**
     * Primary constructor.
     * @param requiresSecureAuth  true if secure authentication is required
     * @param version  the OFTP protocol version.
     */
    public OftpTLSServerExchangePoint (boolean requiresSecureAuth, String version)
    {
        super(requiresSecureAuth, version);
    }

    /**
     * Gets the transport type of this exchange point.
     * @return The transport type.
     */
    public String getTransportType()
    {
        // The same constant is returned for every instance, so the type cannot vary with the
        // stored settings or version.
        return TRANSPORT_TYPE;
    }

    /**
     * Always true: this exchange point uses SSL.
     */
    public boolean isSsl()
    {
        return true;
    }

    public OftpTLSServerSettings getServerSettings()
    {
        // The cast holds for any value passed through the setter below; a null value passes
        // through the cast as null.
        return (OftpTLSServerSettings) super.getServerSettings();
    }

    public void setServerSettings(OftpServerSettings serverSettings)
    {
        // Null is allowed and is handed on to the parent, while a plain OftpServerSettings is
        // rejected here before the parent ever stores it.
        if (serverSettings != null && !(serverSettings instanceof OftpTLSServerSettings))
        {
            throw new IllegalArgumentException("Server settings must be an OftpTLSServerSettings; got " +
                serverSettings.getClass().getName());
        }

        super.setServerSettings(serverSettings);
    }



    /**
     * Copies this exchange point.
     * @return A new instance of the same class, with the same data.
     */
    public OftpTLSServerExchangePoint copy()
    {
        // The copy comes from the default constructor and is filled by copyInto, so its runtime
        // class is always this one.
        OftpTLSServerExchangePoint theCopy = new OftpTLSServerExchangePoint();
        copyInto(theCopy);
        return theCopy;
    }

    /**
     * Accepts a {@link com.elronor.collaboration.transport.ExchangePointVisitor}.
     * @param visitor The visitor seeking this entity.
     * @throws com.elronor.collaboration.VisitException If thrown by the visitor.
     */
    public void accept(ExchangePointVisitor visitor)
        throws VisitException
    {
        // Double dispatch: the visitor's TLS-specific method is picked here, not the TCP server
        // one.
        visitor.visitOftpTLSServerExchangePoint(this);
    }

    /**
     * Checks equality with another object.
     * @param obj An object to compare to this one.
     * @return true if this object and the other are the same type and
     *               state, otherwise false.
     */
    public boolean equals(Object obj)
    {
        if(obj == this)
        {
            return true;
        }

        // This rejects null and any object that is not a TLS server point, including a plain TCP
        // server point with identical state.
        if(!(obj instanceof OftpTLSServerExchangePoint))
        {
            return false;
        }

        return super.equals(obj);
    }

    /*
     * Get a hashcode for this ExchangePoint.
     */
    public int hashCode()
    {
        // Equal objects pass the parent's equals, so they share super.hashCode() and therefore
        // this value; the factor of 29 sets this hash apart from a parent instance's hash whenever
        // that hash is non-zero.
        return 29 * super.hashCode();
    }


    /**
     * {@inheritDoc}
     */
    protected void pcClearFields()
    {
        // With no fields of its own, clearing is left wholly to the parent.
        super.pcClearFields();
    }

    /**
     * {@inheritDoc}
     */
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear)
    {
        final OftpTLSServerExchangePoint result = new OftpTLSServerExchangePoint();

        // When clear is set, the fields are cleared before the key fields are taken from the
        // object id.
        if (clear)
        {
            // Clearing comes first, so the key fields copied from the object id below are not
            // wiped afterwards.
            result.pcClearFields();
        }

        // The state manager is attached before the key copy, so the new instance is already
        // managed when its keys are set.
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId(oid);

        return result;
    }

    /**
     * {@inheritDoc}
     */
    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear)
    {
        final OftpTLSServerExchangePoint result = new OftpTLSServerExchangePoint();

        if (clear)
        {
            result.pcClearFields();
        }

        result.pcStateManager = sm;

        return result;
    }

    /**
     * @return the field count
     */
    protected static int pcGetManagedFieldCount()
    {
        // This class adds zero managed fields, so its count equals the parent's count.
        return 0 + OftpTcpServerExchangePoint.pcGetManagedFieldCount();
    }

    /**
     * {@inheritDoc}
     */
    public void pcReplaceField(int index)
    {
        // Indexes are absolute across the hierarchy. With an inherited count of 40, index 5
        // becomes -35, is negative, and is restored to 5 for the parent; index 40 becomes 0 and
        // throws.
        index -= pcInheritedFieldCount;

        if (index < 0)
        {
            super.pcReplaceField(index + pcInheritedFieldCount);
        }
        else
        {
            // No index at or beyond the inherited count can be valid, because this class manages
            // no fields.
            throw new IllegalArgumentException();
        }
    }

    /**
     * {@inheritDoc}
     */
    public void pcReplaceFields(int[] index)
    {
        // Each index is handled on its own, so the first bad one throws and leaves earlier
        // replacements in place; an empty array does nothing.
        for (int i = 0; i < index.length; i++)
        {
            pcReplaceField(index[i]);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void pcProvideField(int index)
    {
        // Works the same way as pcReplaceField: negative offsets belong to the parent, and any
        // other index throws.
        index -= pcInheritedFieldCount;

        if (index < 0)
        {
            super.pcProvideField(index + pcInheritedFieldCount);
        }
        else
        {
            throw new IllegalArgumentException();
        }
    }

    /**
     * {@inheritDoc}
     */
    public void pcProvideFields(int[] index)
    {
        for (int i = 0; i < index.length; i++)
        {
            pcProvideField(index[i]);
        }
    }

    /**
     * {@inheritDoc}
     */
    protected void pcCopyField(OftpTLSServerExchangePoint obj, int index)
    {
        // Uses the same offset rule; copying is delegated to the parent for inherited indexes.
        index -= pcInheritedFieldCount;

        if (index < 0)
        {
            super.pcCopyField(obj, index + pcInheritedFieldCount);
        }
        else
        {
            throw new IllegalArgumentException();
        }
    }

    /**
     * {@inheritDoc}
     */
    public void pcCopyFields(Object fromObject, int[] fields)
    {
        // A source of any other class fails here with a ClassCastException.
        final OftpTLSServerExchangePoint obj = (OftpTLSServerExchangePoint) fromObject;

        // Fields may be copied only between instances that share one state manager.
        if (obj.pcStateManager != pcStateManager)
        {
            throw new IllegalArgumentException();
        }

        // Reaching this point means both managers are the same, so a null here means neither
        // instance is managed and copying is refused.
        if (pcStateManager == null)
        {
            throw new IllegalStateException();
        }

        for (int i = 0; i < fields.length; i++)
        {
            pcCopyField(obj, fields[i]);
        }
    }

    /**
     * {@inheritDoc}
     */
    public int pcGetEnhancementContractVersion()
    {
        // The contract version is reported to OpenJPA as the constant 2.
        return 2;
    }

    /**
     * {@inheritDoc}
     */
    public void readExternal (ObjectInput in)
        throws IOException, ClassNotFoundException
    {
        // Reads follow the order used by writeExternal: unmanaged data, then detached state, then
        // state manager, then fields.
        pcReadUnmanaged(in);
        pcSetDetachedState(in.readObject());
        // This reads the object that writeExternal wrote in the manager's place, which is null
        // when no state manager was present.
        pcReplaceStateManager((StateManager) in.readObject());


        // Each field must be read with the reader that matches its writer and at the same position
        // as in writeExternal, or every later value is misread.
        className = (java.lang.String) in.readObject();
        consumptionProps = (com.elronor.collaboration.transport.ConsumptionProperties) in.readObject();
        dmzZone = (com.dalrolia.dmznode.DmzZone) in.readObject();
        doBackup = in.readBoolean();
        documentService = (com.elronor.collaboration.messagingprofile.DocumentService) in.readObject();
        enabled = in.readBoolean();
        fingerprint = in.readInt();
        friendlyName = (java.lang.String) in.readObject();
        friendlyUrl = (java.lang.String) in.readObject();
        holdMessagesForPickup = in.readBoolean();
        inlinePostProcessors = (com.elronor.collaboration.inlineprocessing.InlineProcessorList) in.readObject();
        inlineProcessors = (com.elronor.collaboration.inlineprocessing.InlineProcessorList) in.readObject();
        integration = in.readBoolean();
        isSequenced = in.readBoolean();
        jpaId = in.readLong();
        jpaVersion = in.readInt();
        maxConcurrentConnections = in.readInt();
        maxConsumableFileSize = in.readLong();
        maxMessagesPerConnection = in.readInt();
        metadataTemplateConsumption = (com.elronor.collaboration.transport.MetadataTemplateConsumptionProperties) in.readObject();
        notifyListeners = in.readBoolean();
        owningProtocol = (com.elronor.collaboration.BusinessProtocol) in.readObject();
        party = (com.elronor.collaboration.Party) in.readObject();
        postProcessingScript = (java.lang.String) in.readObject();
        privateExchangePoint = (com.elronor.collaboration.transport.ExchangePoint) in.readObject();
        remoteUrl = (java.lang.String) in.readObject();
        restrictConsumableFileSize = in.readBoolean();
        retries = in.readInt();
        schedule = (java.util.List) in.readObject();
        // When a state manager is present, it is notified right after the schedule list is read
        // and before the remaining fields are read.
        if (pcStateManager != null)
        {
            pcStateManager.proxyDetachedDeserialized(28);
        }
        security = (com.elronor.collaboration.transport.ExchangePointSecurity) in.readObject();
        sequenceTimeout = in.readLong();
        url = (java.lang.String) in.readObject();
        useCommunityMessageDelivery = in.readBoolean();
        serverSettings = (com.elronor.collaboration.transport.ServerSettings) in.readObject();
        backendGenerateReceipt = in.readBoolean();
        creditCounter = in.readInt();
        dataExchangeBuffer = in.readInt();
        requiresSecureAuth = in.readBoolean();
        useRFC2204 = in.readBoolean();
        version = (java.lang.String) in.readObject();
    }

    /**
     * {@inheritDoc}
     */
    protected void pcReadUnmanaged (ObjectInput in)
        throws IOException, ClassNotFoundException
    {
        // Nothing unmanaged is added at this level, so only the parent's data is read.
        super.pcReadUnmanaged(in);

    }

    /**
     * {@inheritDoc}
     */
    public void writeExternal (ObjectOutput out)
        throws IOException
    {
        // Unmanaged data goes first, matching the first read in readExternal.
        pcWriteUnmanaged(out);

        if (pcStateManager != null)
        {
            // A true result means the state manager wrote the object itself, so the field-by-field
            // output below is skipped.
            if (pcStateManager.writeDetached(out))
            {
                return;
            }
        }
        else
        {
            // With no state manager, the detached state is written followed by a null placeholder,
            // which readExternal reads back as the state manager.
            out.writeObject(pcGetDetachedState());
            out.writeObject(null);
        }
        // This order is the stream format; adding, removing or reordering a field here requires
        // the same change in readExternal.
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
        out.writeObject(serverSettings);
        out.writeBoolean(backendGenerateReceipt);
        out.writeInt(creditCounter);
        out.writeInt(dataExchangeBuffer);
        out.writeBoolean(requiresSecureAuth);
        out.writeBoolean(useRFC2204);
        out.writeObject(version);
    }

    /**
     * {@inheritDoc}
     */
    protected void pcWriteUnmanaged(ObjectOutput out) throws IOException
    {
        // As on the read side, no unmanaged data is added at this level.
        super.pcWriteUnmanaged(out);

    }

    /**
     * Fixed at class initialization to the parent's managed count; every index this class receives
     * is offset by it.
     */
    private static int pcInheritedFieldCount = OftpTcpServerExchangePoint.pcGetManagedFieldCount();

    /**
     * The field-name, field-type and field-flag arrays are empty because this class declares no
     * managed fields, and all three are registered below.
     */
    private static String[] pcFieldNames = new String[]
    {

    };

    private static Class[] pcFieldTypes = new Class[]
    {

    };

    private static byte[] pcFieldFlags = new byte[]
    {

    };

    /**
     * The superclass lookup is cached in a static field, so the class is resolved by name at most
     * once here.
     */
    private static Class pcPCSuperclass = (OftpTLSServerExchangePoint.oftpTcpServerExchangePointClass != null ? OftpTLSServerExchangePoint.oftpTcpServerExchangePointClass : (OftpTLSServerExchangePoint.oftpTcpServerExchangePointClass = classForName("com.elronor.collaboration.transport.oftp.OftpTcpServerExchangePoint")));

    /**
     * Loads a class by name, reporting a missing class as a NoClassDefFoundError.
     */
    static Class classForName(String pcClassName)
    {
        try
        {
            return Class.forName(pcClassName);
        }
        catch (ClassNotFoundException e)
        {
            // The checked exception is turned into an error, so static initializers can call this
            // method without a try block.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static Class oftpTcpServerExchangePointClass;
    static Class oftpTLSServerExchangePointClass;
    static
    {
        // Registers the class with OpenJPA, together with its empty field metadata, its persistent
        // superclass, its alias and a prototype instance used to create new instances.
        PCRegistry.register((oftpTLSServerExchangePointClass != null ? oftpTLSServerExchangePointClass : (oftpTLSServerExchangePointClass = classForName("com.elronor.collaboration.transport.oftp.OftpTLSServerExchangePoint"))), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "OftpTLSServerExchangePoint", new OftpTLSServerExchangePoint());
    }
}
