/*
 * Defines the persisted TLS variant of a PeSIT server exchange point: it reports the
 * PESIT_TLS_SERVER transport type, always answers true to isSsl, and accepts only
 * PesitTLSServerSettings as its server settings. Copying, completeness and visitor dispatch build
 * on the parent class, adding a TLS settings check and a type-specific visitor call. The remaining
 * methods implement OpenJPA's PersistenceCapable contract. A static block registers the class,
 * field callbacks pass every index to the parent because this class adds no managed fields of its
 * own, and readExternal/writeExternal stream the full inherited state in one fixed order.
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
import com.elronor.collaboration.transport.ServerSettings;

import java.io.Externalizable;
import java.util.List;
import java.util.Map;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * With SINGLE_TABLE inheritance, instances are stored as rows in the same table as the rest of the
 * exchange point hierarchy.
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class PesitTLSServerExchangePoint extends PesitServerExchangePoint implements PersistenceCapable, Externalizable {

    /**
     * Constant for transport type
     */
    public static final String TRANSPORT_TYPE =
        ExchangePointType.PESIT_TLS_SERVER.name();


    /**
     * Default constructor.
     */
    public PesitTLSServerExchangePoint() {
    }


    /**
     * Returns the transport type constant "<B>PESIT_TLS_SERVER</B>".
     *
     * @return the transport type constant transport type constant
     *         "<B>PESIT_TLS_SERVER</B>"
     * @see TransportStrategy#TYPE
     */
    public String getTransportType() {
        // The value is the name of the enum constant, so it changes only if ExchangePointType is
        // changed.
        return TRANSPORT_TYPE;
    }


    /**
     * Returns true.
     * 
     * @return true
     * @see TransportStrategy#isSsl()
     */
    public boolean isSsl() {
        // Fixed to true for every instance, whatever its server settings hold.
        return true;
    }


    /**
     * Sets the server settings.
     * 
     * @param serverSettings the server settings
     * @throws IllegalArgumentException the server settings are not a
     *         PesitTLSServerSettings object
     */
    public void setServerSettings(PesitServerSettings serverSettings) {
        // A null argument also fails this instanceof test, so null is rejected, and the message
        // then names "null" instead of calling getClass on it.
        if ((serverSettings instanceof PesitTLSServerSettings) == false) {
            throw new IllegalArgumentException("Server settings must be an " +
                "PesitTLSServerSettings. is a " + ((serverSettings == null) ?
                "null" : serverSettings.getClass().getName()));
        }

        // Storage is left to the parent class once the type check has passed.
        super.setServerSettings(serverSettings);
    }


    /**
     * Returns a copy of this object.
     * 
     * @return a copy of this object
     * @see ExchangePoint#copy()
     */
    public Object copy() {
        // Creating this subtype first means the result stays a TLS exchange point; copyInto then
        // fills in the inherited state.
        PesitTLSServerExchangePoint theCopy = new PesitTLSServerExchangePoint();

        copyInto(theCopy);

        return theCopy;
    }


    /**
     * Returns true if this object is complete or false if it is not.
     * 
     * @return true if this object is complete or false if it is not
     */
    public boolean isComplete() {
        // The cast relies on the type check in setServerSettings, which is the only setter shown
        // here that admits settings.
        PesitTLSServerSettings serverSettings = 
            (PesitTLSServerSettings)getServerSettings();

        // Missing server settings do not make this check fail. Only settings that are present and
        // incomplete make it fail, and the parent's own checks must also pass.
        return (serverSettings == null || serverSettings.isComplete()) && 
            super.isComplete();
    }


    /**
     * Invokes the visitPesitTLSServerExchangePoint method and passes in this
     * object.
     * 
     * @param visitor the visitor
     * @throws VisitException if the visit fails
     * @throws NullPointerException if the visitor is null
     * @see Visitable#accept(Visitor)
     */
    public void accept(ExchangePointVisitor visitor)
    throws VisitException {
        // Double dispatch: the visitor gets the TLS-specific callback, not a generic PeSIT one.
        visitor.visitPesitTLSServerExchangePoint(this);
    }
    public int pcGetEnhancementContractVersion() {
        // Reports which version of OpenJPA's PersistenceCapable contract the pc* methods below
        // follow.
        return 2;
    }

    static java.lang.Class loadClass(final java.lang.String name) {
        try {
            // Used by the static block to resolve a class by name the first time it is needed.
            return java.lang.Class.forName(name);
        } catch (java.lang.ClassNotFoundException e) {
            // Turns a checked ClassNotFoundException into an Error, so a missing class fails class
            // initialisation instead of being declared.
            throw new java.lang.NoClassDefFoundError(e.getMessage ());
        }
    }

    /**
     * Parent persistent type, passed to PCRegistry at registration.
     */
    private static java.lang.Class pcPCSuperclass;
    /**
     * Per-instance flag, excluded from Java serialization by transient.
     */
    protected transient boolean pcVersionInit;
    /**
     * The three metadata arrays are empty because this class declares no managed fields.
     */
    private static String[] pcFieldNames;
    private static java.lang.Class[] pcFieldTypes;
    private static byte[] pcFieldFlags;
    /**
     * Each of the two cached Class references starts as null and is filled by loadClass on first
     * use in the static block.
     */
    static java.lang.Class class$com$elronor$collaboration$transport$pesit$PesitServerExchangePoint;
    static java.lang.Class class$com$elronor$collaboration$transport$pesit$PesitTLSServerExchangePoint;
    
    static {
        // Must be set before any field callback runs, because each one subtracts it from the
        // incoming index to decide whether the parent owns the field.
        pcInheritedFieldCount = PesitServerExchangePoint.pcGetManagedFieldCount();
        pcFieldNames = new String[0];
        pcFieldTypes = new java.lang.Class[0];
        pcFieldFlags = new byte[0];
        pcPCSuperclass = PesitTLSServerExchangePoint.class$com$elronor$collaboration$transport$pesit$PesitServerExchangePoint != null?PesitTLSServerExchangePoint.class$com$elronor$collaboration$transport$pesit$PesitServerExchangePoint:(PesitTLSServerExchangePoint.class$com$elronor$collaboration$transport$pesit$PesitServerExchangePoint = loadClass("com.elronor.collaboration.transport.pesit.PesitServerExchangePoint"));    
        // Registers the class with OpenJPA, along with its empty field metadata, its parent type,
        // the alias "PesitTLSServerExchangePoint" and a prototype instance used for pcNewInstance
        // calls.
        PCRegistry.register(PesitTLSServerExchangePoint.class$com$elronor$collaboration$transport$pesit$PesitTLSServerExchangePoint != null?PesitTLSServerExchangePoint.class$com$elronor$collaboration$transport$pesit$PesitTLSServerExchangePoint:(PesitTLSServerExchangePoint.class$com$elronor$collaboration$transport$pesit$PesitTLSServerExchangePoint = loadClass("com.elronor.collaboration.transport.pesit.PesitTLSServerExchangePoint")), PesitTLSServerExchangePoint.pcFieldNames, PesitTLSServerExchangePoint.pcFieldTypes, PesitTLSServerExchangePoint.pcFieldFlags, PesitTLSServerExchangePoint.pcPCSuperclass, "PesitTLSServerExchangePoint", new PesitTLSServerExchangePoint());
    }
    
    protected void pcClearFields() {
        // No fields of its own to reset, so clearing is left entirely to the parent.
        super.pcClearFields();
    }
    
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
        PesitTLSServerExchangePoint result = new PesitTLSServerExchangePoint();
        // Clearing is optional, so callers can keep the default values set by the constructor.
        if(clear)
            result.pcClearFields();
        // Attaches the state manager before key fields are copied, so the new instance is managed
        // from the start.
        result.pcStateManager = sm;
        // Fills the identity fields from the given object id.
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }
    
    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
        PesitTLSServerExchangePoint result = new PesitTLSServerExchangePoint();
        if(clear)
            result.pcClearFields();
        result.pcStateManager = sm;
        return result;
    }
    
    private static int pcInheritedFieldCount;
    protected static int pcGetManagedFieldCount() {
        // Adds zero fields of its own, so subclasses inherit exactly the parent's count.
        return 0 + PesitServerExchangePoint.pcGetManagedFieldCount();
    }
    
    public void pcReplaceField(int index) {
        // Example: if the parent manages N fields, index N-1 gives i = -1 and goes to the parent,
        // while index N gives i = 0 and throws, since no index belongs to this class.
        int i=index-pcInheritedFieldCount;
        if(i<0){ super.pcReplaceField(index);
        return;}
        throw new java.lang.IllegalArgumentException ();
    }
    
    public void pcReplaceFields(int[] fields) {
        // Handles each index in array order; an empty array does nothing, and the first invalid
        // index throws and stops the loop.
        for(int i=0;i<fields.length;i++)
            pcReplaceField(fields[i]);
    }
    
    public void pcProvideField(int index) {
        // Uses the same index split as pcReplaceField: negative offsets are handled by the parent,
        // and any other offset is rejected.
        int i=index-pcInheritedFieldCount;
        if(i<0){ super.pcProvideField(index);
        return;}
        throw new java.lang.IllegalArgumentException ();
    }
    
    public void pcProvideFields(int[] fields) {
        for(int i=0;i<fields.length;i++)
            pcProvideField(fields[i]);
    }
    
    protected void pcCopyField(PesitTLSServerExchangePoint that, int index) {
        int i=index-pcInheritedFieldCount;
        // Copies from another instance of this type; only inherited indices are valid.
        if(i<0){super.pcCopyField(that, index);
        return;}
        throw new java.lang.IllegalArgumentException ();
    }
    
    public void pcCopyFields(Object src, int[] fields) {
        PesitTLSServerExchangePoint that=(PesitTLSServerExchangePoint) src;
        // Both instances must share one state manager, so fields are never copied between objects
        // managed by different managers.
        if(that.pcStateManager!=this.pcStateManager)
            throw new java.lang.IllegalArgumentException ();
        // Once both managers match, a null one means the objects are unmanaged, and copying is
        // then refused.
        if(this.pcStateManager==null)
            throw new java.lang.IllegalStateException ();
        for(int i=0;i<fields.length;i++)
            pcCopyField(that, fields[i]);
    }
    
    public void readExternal(java.io.ObjectInput in) throws java.io.IOException,java.lang.ClassNotFoundException {
        // Reads in exactly the order writeExternal writes. Adding, removing or reordering a field
        // in one method without the same change in the other corrupts every stream that follows.
        pcReadUnmanaged(in);
        // The detached state and the state manager come first, matching the two objects
        // writeExternal puts at the start when no state manager is attached.
        this.pcSetDetachedState(in.readObject());
        this.pcReplaceStateManager((StateManager) in.readObject());
        // From here on, every inherited field is read straight into its variable.
        this.className=(String) in.readObject();
        this.consumptionProps=(ConsumptionProperties) in.readObject();
        this.dmzZone=(DmzZone) in.readObject();
        this.doBackup=in.readBoolean();
        this.documentService=(DocumentService) in.readObject();
        this.enabled=in.readBoolean();
        this.fingerprint=in.readInt();
        this.friendlyName=(String) in.readObject();
        this.friendlyUrl=(String) in.readObject();
        this.holdMessagesForPickup=in.readBoolean();
        this.inlinePostProcessors=(InlineProcessorList) in.readObject();
        this.inlineProcessors=(InlineProcessorList) in.readObject();
        this.integration=in.readBoolean();
        this.isSequenced=in.readBoolean();
        this.jpaId=in.readLong();
        this.jpaVersion=in.readInt();
        this.maxConcurrentConnections=in.readInt();
        this.maxConsumableFileSize=in.readLong();
        this.maxMessagesPerConnection=in.readInt();
        this.metadataTemplateConsumption=(MetadataTemplateConsumptionProperties) in.readObject();
        this.notifyListeners=in.readBoolean();
        this.owningProtocol=(BusinessProtocol) in.readObject();
        this.party=(Party) in.readObject();
        this.postProcessingScript=(String) in.readObject();
        this.privateExchangePoint=(ExchangePoint) in.readObject();
        this.remoteUrl=(String) in.readObject();
        this.restrictConsumableFileSize=in.readBoolean();
        this.retries=in.readInt();
        this.schedule=(List) in.readObject();
        // Once the schedule list is read, an attached state manager is told, so it can handle the
        // detached collection it has just deserialized.
        if(this.pcStateManager!=null) this.pcStateManager.proxyDetachedDeserialized(28);
        this.security=(ExchangePointSecurity) in.readObject();
        this.sequenceTimeout=in.readLong();
        this.url=(String) in.readObject();
        this.useCommunityMessageDelivery=in.readBoolean();
        this.serverSettings=(ServerSettings) in.readObject();
        this.ackPairs=(Map) in.readObject();
        // The same notification is sent after the ackPairs map is read.
        if(this.pcStateManager!=null) this.pcStateManager.proxyDetachedDeserialized(34);
        this.enableAcks=in.readBoolean();
        this.localIdentification=(PesitIdentificationSettings) in.readObject();
    }
    
    protected void pcReadUnmanaged(java.io.ObjectInput in) throws java.io.IOException,java.lang.ClassNotFoundException {
        super.pcReadUnmanaged(in);
    }
    
    public void writeExternal(java.io.ObjectOutput out) throws java.io.IOException {
        // Unmanaged state is written before any managed state, matching the call to
        // pcReadUnmanaged at the top of readExternal.
        pcWriteUnmanaged(out);
        if(this.pcStateManager!=null){
            // If an attached state manager handles the detached write, that output replaces the
            // field-by-field stream below.
            if(this.pcStateManager.writeDetached(out)) return;}
        else{
            // With no state manager, the detached state and a null state manager are written;
            // readExternal reads these two back first.
            out.writeObject(this.pcGetDetachedState());
            out.writeObject(null);
        }
        // Field order here must match readExternal one-for-one.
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
        out.writeObject(this.ackPairs);
        out.writeBoolean(this.enableAcks);
        out.writeObject(this.localIdentification);
    }
    
    protected void pcWriteUnmanaged(java.io.ObjectOutput out) throws java.io.IOException {
        // Adds no unmanaged state of its own, so writing is left to the parent, just as in
        // pcReadUnmanaged.
        super.pcWriteUnmanaged(out);
    }
}
