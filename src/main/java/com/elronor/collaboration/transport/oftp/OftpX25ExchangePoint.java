/*
 * Represents an OFTP exchange point whose connection to the remote host runs over X.25. It narrows
 * the inherited network settings to X25ClientNetworkSettings and rejects any other type on set.
 * The display URL, fingerprint, toString text and completeness check are derived from the remote
 * NUA, protocol id and call user data. The rest is OpenJPA persistence support. A static
 * initializer registers the class with PCRegistry, every managed field index is handed to the
 * superclass because this class declares none, and Externalizable writes and reads one fixed
 * sequence of inherited fields that must match in both directions.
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
import com.elronor.collaboration.transport.MetadataTemplateConsumptionProperties;
import com.elronor.collaboration.transport.NetworkSettings;
import com.elronor.collaboration.transport.X25ClientNetworkSettings;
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
 * A transport over X25.
 * @see OftpExchangePoint
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class OftpX25ExchangePoint extends OftpExchangePoint implements PersistenceCapable, Externalizable
{
    /**
     * Taken from the enum constant's name, so it changes if the OFTP_X25 constant is renamed.
     */
    public static final String TRANSPORT_TYPE = ExchangePointType.OFTP_X25.name();

    /**
     * Create an OFTP X25 transport.
     */
    public OftpX25ExchangePoint()
    {
        super();
    }

    /**
     * Create an OFTP X25 transport with the given version.
     */
    public OftpX25ExchangePoint(String version)
    {
        super(version);
    }

    /**
     * Returns the X25ClientNetworkSettings for this exchange point that indicate how to setup an X25 connection to the
     * remote host.
     */
    public X25ClientNetworkSettings getNetworkSettings()
    {
        // The cast depends on the stored value being an X25ClientNetworkSettings or null.
        // setNetworkSettings below enforces this, but readExternal assigns the field directly
        // without the check.
        return (X25ClientNetworkSettings)super.getNetworkSettings();
    }

    /**
     * Sets the X25ClientNetworkSettings for this exchange point - should be a X25ClientNetworkSettings object or null.
     */
    @Override
    public void setNetworkSettings(NetworkSettings networkSettings)
    {
        // Null is accepted so the settings can be cleared. Any other type is rejected, and the
        // message names its class.
        if (networkSettings == null || networkSettings instanceof X25ClientNetworkSettings)
        {
            super.setNetworkSettings(networkSettings);
        }
        else
        {
            throw new IllegalArgumentException("Invalid NetworkSettings type: got "
                    + networkSettings.getClass().getCanonicalName());
        }
    }

    /**
     * Returns the transport type of OFTP X25.
     * @return {@link #TRANSPORT_TYPE}
     */
    public String getTransportType()
    {
        return TRANSPORT_TYPE;
    }

    /**
     * Returns a copy of this 'OftpX25ExchangePoint'.
     */
    @Override
    public OftpX25ExchangePoint copy()
    {
        // Starts from a no-argument instance and relies on copyInto to carry over this object's
        // state.
        OftpX25ExchangePoint copy = new OftpX25ExchangePoint();
        copyInto(copy);
        return copy;
    }

    /**
     * Returns true if the network settings are set and the OFTP specific properties are complete.
     */
    @Override
    public boolean isComplete()
    {
        // A missing network settings object makes the point incomplete without consulting the
        // superclass at all.
        return getNetworkSettings() != null && super.isComplete();
    }

    /**
     * Calls a visit initiator on the {@code ExchangePointVisitor} which starts the visitation of this
     * {@code ExchangePoint} object.
     * @param visitor the visitor performing an operation on this {@code ExchangePoint} object.
     * @throws VisitException if the visitor fails.
     */
    public void accept(ExchangePointVisitor visitor) throws VisitException
    {
        visitor.visitOftpX25ExchangePoint(this);
    }

    @Override
    public String toString()
    {
        // For example, version "2.0" and remote NUA "12345" give "OFTP 2.0 client to remote NUA
        // 12345", followed directly by getInExchange() with no separator. Without settings,
        // "unknown" replaces the NUA.
        return "OFTP " + getVersion() + " client to remote NUA " + (getNetworkSettings() == null ? "unknown"
                : getNetworkSettings().getRemoteNUA()) + getInExchange();
    }

    @Override
    protected int createFingerprint()
    {
        // Combines the literal "oftp-v", the version and the display URL. Two points with the same
        // version and the same X.25 addressing therefore get the same fingerprint.
        return new HashCodeBuilder().append("oftp-v").append(getVersion()).append(getUrlForDisplay()).toHashCode();
    }

    /**
     * {@inheritDoc}
     * 
     * For X25 this is built from the remote NUA, the protocol id and the call user data.
     * 
     * @see OftpExchangePoint#getUrlForDisplay()
     */
    @Override
    public String getUrlForDisplay()
    {
        // Each value is null-guarded separately, so missing settings pass three nulls to UrlUtil
        // instead of throwing. The second and third values hold the protocol id and the call user
        // data.
        String remoteNUA = getNetworkSettings() == null ? null : getNetworkSettings().getRemoteNUA();
        String inCity = getNetworkSettings() == null ? null : getNetworkSettings().getProtocolId();
        String ssoHost = getNetworkSettings() == null ? null : getNetworkSettings().getCallUserData();
        
        return UrlUtil.buildOftpX25Url(remoteNUA, inCity, ssoHost);
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.elronor.collaboration.transport.oftp.OftpExchangePoint#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o)
    {
        // A reference to the same object is equal without running the field comparison.
        if (this == o)
        {
            return true;
        }
        // Also returns false for null. Subclasses of this type pass the check and fall through to
        // the superclass comparison.
        if (!(o instanceof OftpX25ExchangePoint))
        {
            return false;
        }

        // now we know o is an OftpX25ExchangePoint, the superclass does the comparison
        return super.equals(o);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.elronor.collaboration.transport.oftp.OftpExchangePoint#hashCode()
     */
    @Override
    public int hashCode()
    {
        // Objects that are equal here also satisfy super.equals, so their super hash codes agree.
        // Multiplying by 29 keeps that agreement while spreading these values away from the plain
        // superclass hash.
        return 29 * super.hashCode();
    }

    
    // -------------------------------------------------------------------------
	// -----------   PERSISTENCE ENHANCEMENT -- DON'T MODIFY BELOW   -----------
	// -------------------------------------------------------------------------

	public int pcGetEnhancementContractVersion()
    {
        // Returned to OpenJPA to identify which enhancement contract this class implements.
        return 2;
    }

    /**
     * Turns the checked ClassNotFoundException into an error, so the static initializer can call
     * this without a try block.
     */
    static Class classForName(String name)
    {
        try
        {
            return Class.forName(name);

        }
        catch (ClassNotFoundException e)
        {

            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    @Override
    protected void pcClearFields()
    {
        super.pcClearFields();
    }
    
    /**
     * Builds a fresh instance and clears its fields when asked. It then attaches the given state
     * manager and fills the key fields from the object id.
     */
    public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clearFields)
    {
        OftpX25ExchangePoint result = new OftpX25ExchangePoint();
        if (clearFields)
            result.pcClearFields();
        result.pcStateManager = stateManager;
        result.pcCopyKeyFieldsFromObjectId(objectId);
        return result;
    }

    /**
     * Same as the overload above, but without an object id, so key fields keep whatever the
     * constructor or clearing left.
     */
    public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clearFields)
    {
        OftpX25ExchangePoint result = new OftpX25ExchangePoint();
        if (clearFields)
            result.pcClearFields();
        result.pcStateManager = stateManager;
        return result;
    }

    protected static int pcGetManagedFieldCount()
    {
        // This class contributes zero managed fields, so its count equals the superclass count.
        return 0 + com.elronor.collaboration.transport.oftp.OftpExchangePoint.pcGetManagedFieldCount();
    }

    @Override
    public void pcReplaceField(int fieldIndex)
    {
        // Indices below the inherited count belong to the superclass. For example, if the
        // superclass manages 40 fields, index 39 gives -1 and is delegated, while index 40 gives 0
        // and is rejected because this class has no fields of its own.
        int i = fieldIndex - pcInheritedFieldCount;
        if (i < 0)
        {
            super.pcReplaceField(fieldIndex);
            return;
        }
        throw new IllegalArgumentException();
    }

    @Override
    public void pcReplaceFields(int[] fieldIndices)
    {
        // Delegates each index in turn. An invalid index throws partway through, and the earlier
        // replacements stay in place.
        for (int i = 0; i < fieldIndices.length; i++)
            pcReplaceField(fieldIndices[i]);
        
    }

    @Override
    public void pcProvideField(int fieldIndex)
    {
        int i = fieldIndex - pcInheritedFieldCount;
        if (i < 0)
        {
            super.pcProvideField(fieldIndex);
            return;
        }
        throw new IllegalArgumentException();
    }

    @Override
    public void pcProvideFields(int[] fieldIndices)
    {
        for (int i = 0; i < fieldIndices.length; i++)
            pcProvideField(fieldIndices[i]);
    }

    protected void pcCopyField(OftpX25ExchangePoint source, int fieldIndex)
    {
        // Uses the same index split as pcReplaceField: inherited indices are delegated and all
        // others are rejected.
        int i = fieldIndex - pcInheritedFieldCount;
        if (i < 0)
        {
            super.pcCopyField(source, fieldIndex);
            return;
        }
        throw new IllegalArgumentException();
    }

    @Override
    public void pcCopyFields(Object other, int[] fieldIndices)
    {
        OftpX25ExchangePoint source = (OftpX25ExchangePoint)other;
        // Copying is only allowed between instances managed by the same state manager, and that
        // shared manager must not be null.
        if (source.pcStateManager != pcStateManager)
            throw new IllegalArgumentException();
        if (pcStateManager == null)
            throw new IllegalStateException();
        for (int i = 0; i < fieldIndices.length; i++)
            pcCopyField(source, fieldIndices[i]);
    }

    /**
     * The metadata arrays are empty because this class adds no persistent fields beyond its
     * superclass.
     */
    private static byte[] pcFieldFlags =
        {
        };

    private static Class pcPCSuperclass;

    private static String[] pcFieldNames =
        {
        };

    private static Class[] pcFieldTypes =
        {
        };

    /**
     * Fixed once, when the class is initialized. All index arithmetic above subtracts this value.
     */
    private static int pcInheritedFieldCount = com.elronor.collaboration.transport.oftp.OftpExchangePoint.pcGetManagedFieldCount();

    protected transient boolean pcVersionInit;

    /**
     * Cached class references, filled lazily by the static initializer through classForName.
     */
    static Class oftpExchangePointClass;

    static Class oftpX25ExchangePointClass;

    static
    {
        // Resolves the persistent superclass first, then registers this class with its empty field
        // metadata. A new instance is passed as the registry's prototype for creating instances.
        pcPCSuperclass =
            (oftpExchangePointClass != null) ? oftpExchangePointClass :
            (oftpExchangePointClass =
                classForName("com.elronor.collaboration.transport.oftp.OftpExchangePoint"));
        PCRegistry.register((oftpX25ExchangePointClass != null) ? oftpX25ExchangePointClass :
                (oftpX25ExchangePointClass =
                    classForName("com.elronor.collaboration.transport.oftp.OftpX25ExchangePoint")),
                        pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "OftpX25ExchangePoint",
                            new OftpX25ExchangePoint());
    }

    /**
     * Every read must match the position and primitive type of the corresponding write in
     * writeExternal, or the stream is misinterpreted.
     */
    public void readExternal(ObjectInput input) throws IOException,
        ClassNotFoundException
    {
        // Unmanaged state comes first, mirroring pcWriteUnmanaged at the start of writeExternal.
        pcReadUnmanaged(input);
        // Reads the detached-state object and then the state manager slot. Without a manager,
        // writeExternal writes a null into that slot.
        pcSetDetachedState(input.readObject());
        pcReplaceStateManager((StateManager)input.readObject());
        className = (String)input.readObject();
        consumptionProps = (ConsumptionProperties)input.readObject();
        dmzZone = (DmzZone)input.readObject();
        doBackup = input.readBoolean();
        documentService = (DocumentService)input.readObject();
        enabled = input.readBoolean();
        fingerprint = input.readInt();
        friendlyName = (String)input.readObject();
        friendlyUrl = (String)input.readObject();
        holdMessagesForPickup = input.readBoolean();
        inlinePostProcessors = (InlineProcessorList)input.readObject();
        inlineProcessors = (InlineProcessorList)input.readObject();
        integration = input.readBoolean();
        isSequenced = input.readBoolean();
        jpaId = input.readLong();
        jpaVersion = input.readInt();
        maxConcurrentConnections = input.readInt();
        maxConsumableFileSize = input.readLong();
        maxMessagesPerConnection = input.readInt();
        metadataTemplateConsumption = (MetadataTemplateConsumptionProperties)input.readObject();
        notifyListeners = input.readBoolean();
        owningProtocol = (BusinessProtocol)input.readObject();
        party = (Party)input.readObject();
        postProcessingScript = (String)input.readObject();
        privateExchangePoint = (ExchangePoint)input.readObject();
        remoteUrl = (String)input.readObject();
        restrictConsumableFileSize = input.readBoolean();
        retries = input.readInt();
        schedule = (List)input.readObject();
        // When a state manager is attached, it is notified right after the schedule list is
        // restored and before the security field is read.
        if (pcStateManager != null)
            pcStateManager.proxyDetachedDeserialized(28);
        security = (ExchangePointSecurity)input.readObject();
        sequenceTimeout = input.readLong();
        url = (String)input.readObject();
        useCommunityMessageDelivery = input.readBoolean();
        // The OftpExchangePoint fields come last, in the same order as the final block of
        // writeExternal.
        super.connectTimeout = input.readLong();
        super.creditCounter = input.readInt();
        super.dataExchangeBuffer = input.readInt();
        super.networkSettings = (NetworkSettings)input.readObject();
        super.readTimeout = input.readLong();
        super.requiresSecureAuth = input.readBoolean();
        super.secureAuthCertificateId = (String)input.readObject();
        super.useRFC2204 = input.readBoolean();
        super.usernamePasswordOverride = (UsernamePasswordCredentials)input.readObject();
        super.version = (String)input.readObject();

    }

    @Override
    protected void pcReadUnmanaged(ObjectInput input) throws IOException,
        ClassNotFoundException
    {
        // This class holds no unmanaged fields of its own, so only the superclass's unmanaged data
        // is read.
        super.pcReadUnmanaged(input);
    }

    public void writeExternal(ObjectOutput output) throws IOException
    {
        // Unmanaged data is written before anything else, so readExternal can consume it first.
        pcWriteUnmanaged(output);
        if (pcStateManager != null)
        {
            // If the state manager writes the detached form itself and returns true, nothing more
            // is written here.
            if (pcStateManager.writeDetached(output))
                return;
        }
        else
        {
            // Without a state manager, the detached state is written followed by a null
            // placeholder where the state manager goes. This keeps the two leading readObject
            // calls in readExternal aligned.
            Object detachedState = pcGetDetachedState();
            output.writeObject(detachedState);
            output.writeObject(null);
        }
        // From here on, the sequence of values and their write methods must match readExternal one
        // for one.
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
        // The OftpExchangePoint fields follow the common exchange point fields, ending with the
        // version.
        output.writeLong(super.connectTimeout);
        output.writeInt(super.creditCounter);
        output.writeInt(super.dataExchangeBuffer);
        output.writeObject(super.networkSettings);
        output.writeLong(super.readTimeout);
        output.writeBoolean(super.requiresSecureAuth);
        output.writeObject(super.secureAuthCertificateId);
        output.writeBoolean(super.useRFC2204);
        output.writeObject(super.usernamePasswordOverride);
        output.writeObject(super.version);
    }

    protected void pcWriteUnmanaged(ObjectOutput output) throws IOException
    {
        super.pcWriteUnmanaged(output);
    }
}
