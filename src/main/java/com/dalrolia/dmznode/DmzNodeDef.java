package com.dalrolia.dmznode;

import com.dalrolia.util.StringUtil;
import com.elronor.persistence.AbstractPersistableObject;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * Mapped to the DmzNodeDefs table. The class implements PersistenceCapable itself, so all field
 * access runs through pcStateManager, and Externalizable, so detached copies serialize with
 * writeExternal/readExternal.
 */
@Entity
@Table(name = "DmzNodeDefs")
@edu.umd.cs.findbugs.annotations.SuppressWarnings( value = { "UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL" },
    justification = "these findbugs are in the OpenJPA code, not fixable from our code." )
public class DmzNodeDef extends AbstractPersistableObject implements PersistenceCapable, Externalizable
{
    private static final Logger logger = Logger.getLogger( DmzNodeDef.class );

    // Database-generated primary key at field position 5. It is wrapped in a LongId to form the
    // object id in pcNewObjectIdInstance and read back in pcCopyKeyFieldsFromObjectId.
    @Id
    @GeneratedValue
    @Column(name = "OID")
    private long jpaId;

    // Optimistic-lock version at field position 6. While no StateManager is attached, a nonzero
    // value makes pcIsDetached answer TRUE.
    @Version
    @Column(name = "JdoVersion")
    private int jpaVersion;

    @Column(name = "Host")
    private String host = null;

    @Column(name = "ExternalHost")
    private String externalHost = "0.0.0.0";

    // Holds either null/blank or a string that passed the prefix check in setEncodedHostPublicKey.
    // toString reports only whether it is set, never its value.
    @Column(name = "EncodedHostPublicKey")
    private String encodedHostPublicKey;

    @Column(name = "IsExported")
    private boolean isExported;

    // The node port
    @Column(name = "Port")
    private int port;

    // The port on which a DMZ node multiplexer is listening
    @Column(name = "MinRangeMultiplexPort")
    private int minRangeMultiplexPort = DmzConstants.XSR_MIN_MPX_PORT;

    // The port on which a DMZ node multiplexer is listening
    @Column(name = "MaxRangeMultiplexPort")
    private int maxRangeMultiplexPort = DmzConstants.XSR_MAX_MPX_PORT;

    // Starts at the DmzConstants default; setControlPort later rejects zero and negative values.
    @Column(name = "ControlPort")
    private int controlPort = DmzConstants.XSR_CONTROL_PORT;

    // The number of data connections
    @Column(name = "NbDataConnections")
    private int nbDataConnections = DmzConstants.XSR_NB_DATA_CONNECTIONS;

    // Lazy many-to-one link to the owning zone, joined on DmzZoneOID. Persisting this node also
    // persists a new zone, and setZone adds this node to the zone as well.
    @ManyToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinColumn(name = "DmzZoneOID")
    private com.dalrolia.dmznode.DmzZone zone;

    protected void pcClearFields()
    {
        this.controlPort = 0;
        this.encodedHostPublicKey = null;
        this.externalHost = null;
        this.host = null;
        this.isExported = false;
        this.jpaId = 0;
        this.jpaVersion = 0;
        this.maxRangeMultiplexPort = 0;
        this.minRangeMultiplexPort = 0;
        this.nbDataConnections = 0;
        this.port = 0;
        this.zone = null;
    }

    // Reads through the pc accessors, so a managed instance may trigger loading. jpaId, jpaVersion
    // and zone are left out, and the key appears only as a not-set note when null.
    public String toString()
    {
        final StringBuilder sb = new StringBuilder( CLASS_NAME );
        sb.append( "; host=" ).append( pcGethost( this ) );
        sb.append( ", port=" ).append( pcGetport( this ) );
        sb.append( ", externalHost=" ).append( pcGetexternalHost( this ) );
        sb.append( ", isExported=" ).append( pcGetisExported( this ) );
        if( pcGetencodedHostPublicKey( this ) == null )
        {
            sb.append( ", (trusted server public key not set)" );
        }
        sb.append( ", minRangeMultiplexPort=" ).append( pcGetminRangeMultiplexPort( this ) );
        sb.append( ", maxRangeMultiplexPort=" ).append( pcGetmaxRangeMultiplexPort( this ) );
        sb.append( ", controlPort=" ).append( pcGetcontrolPort( this ) );
        sb.append( ", nbDataConnections=" ).append( pcGetnbDataConnections( this ) );

        return sb.toString();
    }

    // Requires an exact class match, so a subclass instance is never equal to a DmzNodeDef. Only
    // the six numeric/boolean settings and the three strings (compared null-safely) count; jpaId,
    // jpaVersion and zone are ignored, so two rows with the same settings are equal.
    public boolean equals( Object o )
    {
        if( this == o )        return true;
        if( o == null || getClass() != o.getClass() )
            return false;

        final DmzNodeDef that = (DmzNodeDef) o;

        if (pcGetcontrolPort( this) != pcGetcontrolPort(that))
            return false;
        if (pcGetisExported( this) != pcGetisExported( that))
            return false;
        if (pcGetmaxRangeMultiplexPort( this) != pcGetmaxRangeMultiplexPort(that))
            return false;
        if (pcGetminRangeMultiplexPort( this) != pcGetminRangeMultiplexPort(that))
            return false;
        if (pcGetnbDataConnections( this) != pcGetnbDataConnections(that))
            return false;
        if (pcGetport( this) != pcGetport(that))
            return false;
        if (pcGetencodedHostPublicKey( this) != null ? !pcGetencodedHostPublicKey( this).equals(pcGetencodedHostPublicKey(that)) : pcGetencodedHostPublicKey(that) != null)
            return false;
        if (pcGetexternalHost( this) != null ? !pcGetexternalHost( this).equals(pcGetexternalHost(that)) : pcGetexternalHost(that) != null)
            return false;
        if (pcGethost( this) != null ? !pcGethost( this).equals(pcGethost(that)) : pcGethost(that) != null)
            return false;

        return true;
    }

    // Combines the same nine fields as equals with result = 31 * result + x, and int overflow
    // simply wraps. Example: all strings null, not exported, port 1, and the other ints 0 gives
    // 0,0,0,0 → 1 → 31 → 961 → 29791 → 923521.
    public int hashCode()
    {
        int result;
        result = ( pcGethost( this) != null ? pcGethost( this).hashCode() : 0 );
        result = 31 * result + ( pcGetexternalHost( this) != null ? pcGetexternalHost( this).hashCode() : 0 );
        result = 31 * result + ( pcGetencodedHostPublicKey( this) != null ? pcGetencodedHostPublicKey( this).hashCode() : 0 );
        result = 31 * result + ( pcGetisExported( this) ? 1 : 0 );
        result = 31 * result + pcGetport( this);
        result = 31 * result + pcGetminRangeMultiplexPort( this);
        result = 31 * result + pcGetmaxRangeMultiplexPort( this);
        result = 31 * result + pcGetcontrolPort( this);
        result = 31 * result + pcGetnbDataConnections( this);
        return result;
    }

    // Prefix of the toString output.
    private static final String CLASS_NAME = "DmzNodeDef";

    // Needed by pcNewInstance and by the PCRegistry registration in the static block; it keeps the
    // field-initializer defaults.
    public DmzNodeDef()
    {
    }

    // Setters run in a fixed order: host, port, max, min, control, connections, zone. The first
    // DmzException aborts construction. The min and max ports are validated separately, with no
    // comparison between them. setZone hands this node to the zone before externalHost is
    // assigned.
    protected DmzNodeDef( String hostIn, String externalHostIn, int portIn, int rangePortMinIn, int rangePortMaxIn, int controlPortIn, int nbDataConnectionsIn, DmzZone zoneIn )
        throws DmzException
    {
        setHost( hostIn );
        setPort( portIn );
        setMaxRangeMultiplexPort( rangePortMaxIn );
        setMinRangeMultiplexPort( rangePortMinIn );
        setControlPort( controlPortIn );
        setNbDataConnections( nbDataConnectionsIn );
        setZone( zoneIn );
        // A null, empty or blank external host falls back to hostIn. For example, externalHostIn "
        // " with hostIn "gw1" stores "gw1".
        if( StringUtil.isNullEmptyOrBlank( externalHostIn ) )
        {
            setExternalHost( hostIn );
        }
        else
        {
            setExternalHost( externalHostIn );
        }
        // The guard keeps toString from being built when debug logging is off.
        if( logger.isDebugEnabled() )
        {
            logger.debug( "Created " + this );
        }
    }

    // Validates only host and port; externalHost is stored as given, even null. Range, control
    // port and connection count keep their DmzConstants defaults, and zone stays null.
    protected DmzNodeDef( String host, int port, String externalHost )
                throws DmzException
    {
        setHost( host );
        setPort( port );
        setExternalHost(externalHost);

        if( logger.isDebugEnabled() )
        {
            logger.debug( "Created " + this );
        }
    }

    public long getJpaId()
    {
        return pcGetjpaId( this);
    }

    public int getJpaVersion()
    {
        return pcGetjpaVersion( this);
    }

    // Joins host and port with an underscore. For example, host "gw1" and port 8022 give
    // "gw1_8022"; on a no-arg instance the result is "null_0".
    public String getName()
    {
        return pcGethost( this) + "_" + pcGetport( this);
    }

    public int getNbDataConnections()
    {
        return pcGetnbDataConnections( this);
    }

    // No range check is made, so zero or negative counts are stored as given.
    public void setNbDataConnections( int nbConnectionsIn )
    {
        pcSetnbDataConnections( this, nbConnectionsIn );
    }

    public int getControlPort()
    {
        return pcGetcontrolPort( this);
    }

    // Accepts only values above 0 and sets no upper bound. On rejection the stored value is
    // unchanged.
    public void setControlPort( int controlPortIn ) throws DmzException
    {
        if( controlPortIn <= 0 )
        {
            throw new DmzException( "DMZ node port must be greater than 0" );
        }

        pcSetcontrolPort( this, controlPortIn );

    }

    public int getMinRangeMultiplexPort()
    {
        return pcGetminRangeMultiplexPort( this);
    }

    // Checked on its own; nothing compares it with the maximum.
    public void setMinRangeMultiplexPort( int portIn ) throws DmzException
    {
        if( portIn <= 0 )
        {
            throw new DmzException( "DMZ node port must be greater than 0" );
        }

        pcSetminRangeMultiplexPort( this, portIn );

    }

    public int getMaxRangeMultiplexPort()
    {
        return pcGetmaxRangeMultiplexPort( this);
    }

    // Same rule as the minimum: any value above 0, independent of the minimum.
    public void setMaxRangeMultiplexPort( int portIn ) throws DmzException
    {
        if( portIn <= 0 )
        {
            throw new DmzException( "DMZ node port must be greater than 0" );
        }

        pcSetmaxRangeMultiplexPort( this, portIn );

    }

    public String getHost()
    {
        return pcGethost( this);
    }

    // Rejects null, empty or blank hosts, leaving the previous value in place.
    public void setHost( String hostIn ) throws DmzException
    {
        if( StringUtil.isNullEmptyOrBlank( hostIn ) )
        {
            throw new DmzException( "DMZ node host cannot be null or blank" );
        }

        pcSethost( this, hostIn );

    }

    public int getPort()
    {
        return pcGetport( this);
    }

    // Accepts any value above 0; 0 and negatives throw before any state changes.
    public void setPort( int portIn ) throws DmzException
    {
        if( portIn <= 0 )
        {
            throw new DmzException( "DMZ node port must be greater than 0" );
        }

        pcSetport( this, portIn );

    }

    public String getExternalHost()
    {
        return pcGetexternalHost( this);
    }

    // No validation: null or blank is stored as given, unlike in the eight-argument constructor.
    public void setExternalHost( String externalHostIn )
    {
        pcSetexternalHost( this, externalHostIn );
    }

    // A constant that is not persisted and does not depend on any field.
    public String getSshUser()
    {
        return "dmznode";
    }

    public String getEncodedHostPublicKey()
    {
        return pcGetencodedHostPublicKey( this);
    }

    // Null or blank values pass unchecked and are stored, which clears the key. Any other value
    // must start with "ssh-rsa", "ssh-dss" or "---- BEGIN SSH2", and only that prefix is
    // inspected, so "ssh-ed25519 ..." throws. The debug log line runs before the check, so
    // rejected values are logged too.
    public void setEncodedHostPublicKey( String encodedHostPublicKeyIn )
        throws DmzException
    {
        if( logger.isDebugEnabled() )
        {
            logger.debug( "Setting DMZ node public SSH server key to: " + encodedHostPublicKeyIn );
        }
        if( !StringUtil.isNullEmptyOrBlank( encodedHostPublicKeyIn ) )
        {
            if( !encodedHostPublicKeyIn.startsWith( "ssh-rsa" ) && !encodedHostPublicKeyIn.startsWith( "ssh-dss" )
                && !encodedHostPublicKeyIn.startsWith( "---- BEGIN SSH2" ) )
            {
                throw new DmzException( "DMZ node public SSH server key not a RSA or DSA public key." );
            }
        }

        pcSetencodedHostPublicKey( this, encodedHostPublicKeyIn );

    }

    public boolean isExported()
    {
        return pcGetisExported( this);
    }

    public void setExported( boolean isExportedIn )
    {
        pcSetisExported( this, isExportedIn );
    }

    public com.dalrolia.dmznode.DmzZone getZone() {
        return pcGetzone( this);
    }

    // Stores the zone, then calls zoneIn.addDmzNode(this). A null argument just clears the link,
    // and nothing is removed from a previously set zone.
    public void setZone(com.dalrolia.dmznode.DmzZone zoneIn)
    {
        pcSetzone( this, zoneIn);
        if (zoneIn != null)
            zoneIn.addDmzNode( this);
    }

    /** @inheritDoc */
    public int pcGetEnhancementContractVersion() {
        return 2;
    }
    
    // Set when the version is assigned through pcReplaceField case 6 or through pcSetjpaVersion
    // while unmanaged. pcIsDetached treats it as evidence of persistence even when jpaVersion is
    // 0.
    protected transient boolean pcVersionInit;
    
    // Lazily filled Class caches, assigned on first use by classForName inside static initializers
    // and pcNewObjectIdInstance.
    static Class stringClass;
    static Class dmzZoneClass;
    static Class dmzNodeDefClass;
    
    // Written out by writeExternal when no StateManager is attached and restored first by
    // readExternal. pcIsDetached compares it with PersistenceCapable.DESERIALIZED.
    private transient Object pcDetachedState;
    
    protected transient StateManager pcStateManager;
    
    // Field names in alphabetical order. A name's array position is the relative index used in
    // every switch, every accessor, pcFieldTypes, pcFieldFlags and the writeExternal order, so
    // adding or reordering a field means updating all of them.
    private static String[] pcFieldNames = { "controlPort", "encodedHostPublicKey", "externalHost", "host", "isExported", "jpaId", "jpaVersion", "maxRangeMultiplexPort", "minRangeMultiplexPort", "nbDataConnections", "port", "zone" };
    
    // Parallel to pcFieldNames; the three String entries share one cached Class.
    private static Class[] pcFieldTypes = {
        int.class, (stringClass != null) ? stringClass : (stringClass = classForName("java.lang.String")), (stringClass != null) ? stringClass : (stringClass = classForName("java.lang.String")), (stringClass != null) ? stringClass : (stringClass = classForName("java.lang.String")), boolean.class, long.class, int.class, int.class, int.class, int.class, int.class, (dmzZoneClass != null) ? dmzZoneClass : (dmzZoneClass = classForName("com.dalrolia.dmznode.DmzZone"))
    };
    
    private static byte[] pcFieldFlags = { 26, 26, 26, 26, 26, 26, 21, 26, 26, 26, 26, 21 };
    
    // Never assigned, so it stays null and the class registers without a persistent superclass.
    private static Class pcPCSuperclass;

    // Never assigned, so it stays 0 and absolute field indexes equal the 0–11 positions. Example:
    // pcGetport reports index 0 + 10 = 10.
    private static int pcInheritedFieldCount;
    
    static {
        // Runs when the class loads. It registers the name, type and flag arrays together with a
        // prototype built by the no-arg constructor, which later serves pcNewInstance calls.
        PCRegistry.register((dmzNodeDefClass != null ? dmzNodeDefClass : (dmzNodeDefClass = classForName("com.dalrolia.dmznode.DmzNodeDef"))), pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "DmzNodeDef", new DmzNodeDef());
    }

    // Must equal the length of the pcFieldNames, pcFieldTypes and pcFieldFlags arrays.
    protected static int pcGetManagedFieldCount() {
        return 12;
    }

    // Empty, because no unmanaged state exists; readExternal still calls it first so the stream
    // layout mirrors writeExternal.
    protected void pcReadUnmanaged( ObjectInput in ) throws IOException, ClassNotFoundException {
    }

    // Empty counterpart of pcReadUnmanaged, called first by writeExternal.
    protected void pcWriteUnmanaged( ObjectOutput out ) throws IOException {
    }

    // Turns the checked ClassNotFoundException into NoClassDefFoundError, so it can be used in
    // static field initializers.
    static Class classForName(String s) {
        try {
            return Class.forName(s);
        }
        catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    // Creates a fresh instance, optionally clears it, attaches sm, then copies jpaId from oid. An
    // oid that is not a LongId throws ClassCastException.
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
        DmzNodeDef result = new DmzNodeDef();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;
    }

    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
        DmzNodeDef result = new DmzNodeDef();
        if (clear) {
            result.pcClearFields();
        }
        result.pcStateManager = sm;
        return result;
    }

    // Reads the primary key from the LongId straight into jpaId, without going through the
    // StateManager.
    public void pcCopyKeyFieldsFromObjectId(Object oid) {
        this.jpaId = ((LongId)oid).getId();
    }

    // Both overloads throw InternalException unconditionally; the object id is instead built from
    // jpaId by pcNewObjectIdInstance().
    public void pcCopyKeyFieldsToObjectId(FieldSupplier fs, Object oid) {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsToObjectId(Object oid) {
        throw new InternalException();
    }

    // Hands the LongId value to the consumer at absolute index 5, which is jpaId.
    public void pcCopyKeyFieldsFromObjectId(FieldConsumer fc, Object oid) {
        LongId o = (LongId)oid;
        fc.storeLongField(5 + pcInheritedFieldCount, o.getId());
    }

    // Builds the id from its string form; an oid that is not a String fails the cast.
    public Object pcNewObjectIdInstance(Object oid) {
        return new LongId(dmzNodeDefClass != null ? dmzNodeDefClass : (dmzNodeDefClass = classForName("com.dalrolia.dmznode.DmzNodeDef")), (String)oid);
    }

    public Object pcNewObjectIdInstance() {
        return new LongId(dmzNodeDefClass != null ? dmzNodeDefClass : (dmzNodeDefClass = classForName("com.dalrolia.dmznode.DmzNodeDef")), this.jpaId);
    }

    // The source must share this instance's StateManager, and that manager must be non-null. Two
    // unmanaged instances therefore pass the first check and then fail with IllegalStateException.
    public void pcCopyFields(Object fromObject, int[] fields) {
        DmzNodeDef fromCast = (DmzNodeDef)fromObject;
        if (fromCast.pcStateManager != pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (pcStateManager==null) {
            throw new IllegalStateException();
        }
        for (int i = 0; i < fields.length; i++) {
            pcCopyField(fromCast, fields[i]);
        }
    }

    // Copies raw fields without notifying the StateManager. An index below 0 throws here, and one
    // above 11 falls out of the switch and throws at the end.
    protected void pcCopyField(DmzNodeDef fromCast, int field) {
        int index = field - pcInheritedFieldCount;
        if (index < 0) {
            throw new IllegalArgumentException();
        }
        switch (index) {
            case 0: 
                this.controlPort = fromCast.controlPort;
                return;

            case 1: 
                this.encodedHostPublicKey = fromCast.encodedHostPublicKey;
                return;

            case 2: 
                this.externalHost = fromCast.externalHost;
                return;

            case 3: 
                this.host = fromCast.host;
                return;

            case 4: 
                this.isExported = fromCast.isExported;
                return;

            case 5: 
                this.jpaId = fromCast.jpaId;
                return;

            case 6: 
                this.jpaVersion = fromCast.jpaVersion;
                return;

            case 7: 
                this.maxRangeMultiplexPort = fromCast.maxRangeMultiplexPort;
                return;

            case 8: 
                this.minRangeMultiplexPort = fromCast.minRangeMultiplexPort;
                return;

            case 9: 
                this.nbDataConnections = fromCast.nbDataConnections;
                return;

            case 10: 
                this.port = fromCast.port;
                return;

            case 11: 
                this.zone = fromCast.zone;
                return;

        }
        throw new IllegalArgumentException();
    }

    public void pcProvideFields(int[] fields) {
        for (int i = 0; i < fields.length; i++) {
            pcProvideField(fields[i]);
        }
    }

    // Passes the current raw value to the StateManager's typed provided*Field method under the
    // absolute index. pcStateManager must be non-null, or this throws NullPointerException.
    public void pcProvideField(int field) {
        int index = field - pcInheritedFieldCount;
        if (index < 0) {
            throw new IllegalArgumentException();
        }
        switch (index) {
            case 0: 
                pcStateManager.providedIntField(this, field, this.controlPort);
                return;

            case 1: 
                pcStateManager.providedStringField(this, field, this.encodedHostPublicKey);
                return;

            case 2: 
                pcStateManager.providedStringField(this, field, this.externalHost);
                return;

            case 3: 
                pcStateManager.providedStringField(this, field, this.host);
                return;

            case 4: 
                pcStateManager.providedBooleanField(this, field, this.isExported);
                return;

            case 5: 
                pcStateManager.providedLongField(this, field, this.jpaId);
                return;

            case 6: 
                pcStateManager.providedIntField(this, field, this.jpaVersion);
                return;

            case 7: 
                pcStateManager.providedIntField(this, field, this.maxRangeMultiplexPort);
                return;

            case 8: 
                pcStateManager.providedIntField(this, field, this.minRangeMultiplexPort);
                return;

            case 9: 
                pcStateManager.providedIntField(this, field, this.nbDataConnections);
                return;

            case 10: 
                pcStateManager.providedIntField(this, field, this.port);
                return;

            case 11: 
                pcStateManager.providedObjectField(this, field, (Object)this.zone);
                return;

        }
        throw new IllegalArgumentException();
    }

    public void pcReplaceFields(int[] fields) {
        for (int i = 0; i < fields.length; i++) {
            pcReplaceField(fields[i]);
        }
    }

    // Pulls each value from the StateManager's typed replace*Field method and assigns it directly,
    // without going through the setters' validation.
    public void pcReplaceField(int field) {
        int index = field - pcInheritedFieldCount;
        if (index < 0) {
            throw new IllegalArgumentException();
        }
        switch (index) {
            case 0: 
                this.controlPort = pcStateManager.replaceIntField(this, field);
                return;

            case 1: 
                this.encodedHostPublicKey = pcStateManager.replaceStringField(this, field);
                return;

            case 2: 
                this.externalHost = pcStateManager.replaceStringField(this, field);
                return;

            case 3: 
                this.host = pcStateManager.replaceStringField(this, field);
                return;

            case 4: 
                this.isExported = pcStateManager.replaceBooleanField(this, field);
                return;

            case 5: 
                this.jpaId = pcStateManager.replaceLongField(this, field);
                return;

            case 6: 
                this.jpaVersion = pcStateManager.replaceIntField(this, field);
                // Marks the version as initialized, so pcIsDetached can recognize a persisted
                // instance even when the version value is 0.
                pcVersionInit = true;
                return;

            case 7: 
                this.maxRangeMultiplexPort = pcStateManager.replaceIntField(this, field);
                return;

            case 8: 
                this.minRangeMultiplexPort = pcStateManager.replaceIntField(this, field);
                return;

            case 9: 
                this.nbDataConnections = pcStateManager.replaceIntField(this, field);
                return;

            case 10: 
                this.port = pcStateManager.replaceIntField(this, field);
                return;

            case 11: 
                this.zone = (DmzZone)pcStateManager.replaceObjectField(this, field);
                return;

        }
        throw new IllegalArgumentException();
    }

    public Object pcGetGenericContext() {
        return (pcStateManager == null) ? null : pcStateManager.getGenericContext();
    }

    public StateManager pcGetStateManager() {
        return pcStateManager;
    }

    // Synchronized so concurrent swaps cannot interleave. An existing manager chooses its
    // successor through replaceStateManager; only the first attachment stores sm directly.
    public synchronized void pcReplaceStateManager(StateManager sm) throws SecurityException {
        if (pcStateManager!=null) {
            pcStateManager = pcStateManager.replaceStateManager(sm);
        } else {
            pcStateManager = sm;
        }
    }

    // Does nothing for unmanaged instances, so callers may invoke it without checking.
    public void pcDirty(String fieldName) {
        if (pcStateManager == null) {
            return;
        }
        pcStateManager.dirty(fieldName);
    }

    public Object pcFetchObjectId() {
        return (pcStateManager == null) ? null : pcStateManager.fetchObjectId();
    }

    // Runs RedefinitionHelper.dirtyCheck on the manager before asking isDirty.
    public boolean pcIsDirty() {
        if (pcStateManager == null) {
            return false;
        }
        StateManager sm = pcStateManager;
        RedefinitionHelper.dirtyCheck(sm);
        return sm.isDirty();
    }

    public boolean pcIsTransactional() {
        return (pcStateManager == null) ? false : pcStateManager.isTransactional();
    }

    public boolean pcIsPersistent() {
        return (pcStateManager == null) ? false : pcStateManager.isPersistent();
    }

    public boolean pcIsNew() {
        return (pcStateManager == null) ? false : pcStateManager.isNew();
    }

    public boolean pcIsDeleted() {
        return (pcStateManager == null) ? false : pcStateManager.isDeleted();
    }

    // Checks in order: the manager's answer; then a detached state other than the DESERIALIZED
    // marker; then a nonzero version; then pcVersionInit. If none applies it returns null, meaning
    // undetermined. For example, a freshly constructed node with version 0 and no state returns
    // null.
    public Boolean pcIsDetached() {
        if (pcStateManager != null) {
            if (pcStateManager.isDetached()) {
                return Boolean.TRUE;
            } else {
                return Boolean.FALSE;
            }
        } else
        if (pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED) {
            return Boolean.TRUE;
        } else
        if (this.jpaVersion != 0) {
            return Boolean.TRUE;
        } else
        if (pcVersionInit) {
            return Boolean.TRUE;
        }
        return null;
    }

    // When unmanaged, returns the raw version boxed as an Integer rather than asking a manager.
    public Object pcGetVersion() {
        return (pcStateManager == null) ? (new Integer(this.jpaVersion)) : pcStateManager.getVersion();
    }

    public Object pcGetDetachedState() {
        return pcDetachedState;
    }

    public void pcSetDetachedState(Object state) {
        pcDetachedState = state;
    }

    public boolean pcSerializing() {
        return (pcStateManager == null) ? false : pcStateManager.serializing();
    }

    // The pattern used by every pcGet*: when unmanaged, return the raw field. Otherwise call
    // accessingField with the absolute index first, so the manager can load the value before it is
    // read.
    private static final int pcGetcontrolPort(final DmzNodeDef inst) {
        if (inst.pcStateManager == null) {
            return inst.controlPort;
        }

        final int index = pcInheritedFieldCount + 0;
        inst.pcStateManager.accessingField(index);
        return inst.controlPort;
    }

    // The pattern used by every pcSet*: when unmanaged, assign directly. Otherwise the field is
    // not assigned here; the manager receives the old and new values and handles storing and
    // change tracking.
    private static final void pcSetcontrolPort(final DmzNodeDef inst, final int val) {
        if (inst.pcStateManager == null) {
            inst.controlPort = val;
            return;
        }

        inst.pcStateManager.settingIntField(inst, pcInheritedFieldCount + 0, inst.controlPort, val, 0);
        return;
    }

    private static final String pcGetencodedHostPublicKey(final DmzNodeDef inst) {
        if (inst.pcStateManager == null) {
            return inst.encodedHostPublicKey;
        }

        final int index = pcInheritedFieldCount + 1;
        inst.pcStateManager.accessingField(index);
        return inst.encodedHostPublicKey;
    }

    private static final void pcSetencodedHostPublicKey(final DmzNodeDef inst, final String val) {
        if (inst.pcStateManager == null) {
            inst.encodedHostPublicKey = val;
            return;
        }

        inst.pcStateManager.settingStringField(inst, pcInheritedFieldCount + 1, inst.encodedHostPublicKey, val, 0);
        return;
    }

    private static final String pcGetexternalHost(final DmzNodeDef inst) {
        if (inst.pcStateManager == null) {
            return inst.externalHost;
        }

        final int index = pcInheritedFieldCount + 2;
        inst.pcStateManager.accessingField(index);
        return inst.externalHost;
    }

    private static final void pcSetexternalHost(final DmzNodeDef inst, final String val) {
        if (inst.pcStateManager == null) {
            inst.externalHost = val;
            return;
        }

        inst.pcStateManager.settingStringField(inst, pcInheritedFieldCount + 2, inst.externalHost, val, 0);
        return;
    }

    private static final String pcGethost(final DmzNodeDef inst) {
        if (inst.pcStateManager == null) {
            return inst.host;
        }

        final int index = pcInheritedFieldCount + 3;
        inst.pcStateManager.accessingField(index);
        return inst.host;
    }

    private static final void pcSethost(final DmzNodeDef inst, final String val) {
        if (inst.pcStateManager == null) {
            inst.host = val;
            return;
        }

        inst.pcStateManager.settingStringField(inst, pcInheritedFieldCount + 3, inst.host, val, 0);
        return;
    }

    private static final boolean pcGetisExported(final DmzNodeDef inst) {
        if (inst.pcStateManager == null) {
            return inst.isExported;
        }

        final int index = pcInheritedFieldCount + 4;
        inst.pcStateManager.accessingField(index);
        return inst.isExported;
    }

    private static final void pcSetisExported(final DmzNodeDef inst, final boolean val) {
        if (inst.pcStateManager == null) {
            inst.isExported = val;
            return;
        }

        inst.pcStateManager.settingBooleanField(inst, pcInheritedFieldCount + 4, inst.isExported, val, 0);
        return;
    }

    private static final long pcGetjpaId(final DmzNodeDef inst) {
        if (inst.pcStateManager == null) {
            return inst.jpaId;
        }

        final int index = pcInheritedFieldCount + 5;
        inst.pcStateManager.accessingField(index);
        return inst.jpaId;
    }

    private static final void pcSetjpaId(final DmzNodeDef inst, final long val) {
        if (inst.pcStateManager == null) {
            inst.jpaId = val;
            return;
        }

        inst.pcStateManager.settingLongField(inst, pcInheritedFieldCount + 5, inst.jpaId, val, 0);
        return;
    }

    private static final int pcGetjpaVersion(final DmzNodeDef inst) {
        if (inst.pcStateManager == null) {
            return inst.jpaVersion;
        }

        final int index = pcInheritedFieldCount + 6;
        inst.pcStateManager.accessingField(index);
        return inst.jpaVersion;
    }

    // Unlike the other setters, the unmanaged branch also sets pcVersionInit, which matters to
    // pcIsDetached.
    private static final void pcSetjpaVersion(final DmzNodeDef inst, final int val) {
        if (inst.pcStateManager == null) {
            inst.jpaVersion = val;
            inst.pcVersionInit = true;
            return;
        }

        inst.pcStateManager.settingIntField(inst, pcInheritedFieldCount + 6, inst.jpaVersion, val, 0);
        return;
    }

    private static final int pcGetmaxRangeMultiplexPort(final DmzNodeDef inst) {
        if (inst.pcStateManager == null) {
            return inst.maxRangeMultiplexPort;
        }

        final int index = pcInheritedFieldCount + 7;
        inst.pcStateManager.accessingField(index);
        return inst.maxRangeMultiplexPort;
    }

    private static final void pcSetmaxRangeMultiplexPort(final DmzNodeDef inst, final int val) {
        if (inst.pcStateManager == null) {
            inst.maxRangeMultiplexPort = val;
            return;
        }

        inst.pcStateManager.settingIntField(inst, pcInheritedFieldCount + 7, inst.maxRangeMultiplexPort, val, 0);
        return;
    }

    private static final int pcGetminRangeMultiplexPort(final DmzNodeDef inst) {
        if (inst.pcStateManager == null) {
            return inst.minRangeMultiplexPort;
        }

        final int index = pcInheritedFieldCount + 8;
        inst.pcStateManager.accessingField(index);
        return inst.minRangeMultiplexPort;
    }

    private static final void pcSetminRangeMultiplexPort(final DmzNodeDef inst, final int val) {
        if (inst.pcStateManager == null) {
            inst.minRangeMultiplexPort = val;
            return;
        }

        inst.pcStateManager.settingIntField(inst, pcInheritedFieldCount + 8, inst.minRangeMultiplexPort, val, 0);
        return;
    }

    private static final int pcGetnbDataConnections(final DmzNodeDef inst) {
        if (inst.pcStateManager == null) {
            return inst.nbDataConnections;
        }

        final int index = pcInheritedFieldCount + 9;
        inst.pcStateManager.accessingField(index);
        return inst.nbDataConnections;
    }

    private static final void pcSetnbDataConnections(final DmzNodeDef inst, final int val) {
        if (inst.pcStateManager == null) {
            inst.nbDataConnections = val;
            return;
        }

        inst.pcStateManager.settingIntField(inst, pcInheritedFieldCount + 9, inst.nbDataConnections, val, 0);
        return;
    }

    private static final int pcGetport(final DmzNodeDef inst) {
        if (inst.pcStateManager == null) {
            return inst.port;
        }

        final int index = pcInheritedFieldCount + 10;
        inst.pcStateManager.accessingField(index);
        return inst.port;
    }

    private static final void pcSetport(final DmzNodeDef inst, final int val) {
        if (inst.pcStateManager == null) {
            inst.port = val;
            return;
        }

        inst.pcStateManager.settingIntField(inst, pcInheritedFieldCount + 10, inst.port, val, 0);
        return;
    }

    // The accessingField call matters most here, because zone is fetched lazily and may be loaded
    // only at this point.
    private static final com.dalrolia.dmznode.DmzZone pcGetzone(final DmzNodeDef inst) {
        if (inst.pcStateManager == null) {
            return inst.zone;
        }

        final int index = pcInheritedFieldCount + 11;
        inst.pcStateManager.accessingField(index);
        return inst.zone;
    }

    private static final void pcSetzone(final DmzNodeDef inst, final com.dalrolia.dmznode.DmzZone val) {
        if (inst.pcStateManager == null) {
            inst.zone = val;
            return;
        }

        inst.pcStateManager.settingObjectField(inst, pcInheritedFieldCount + 11, inst.zone, val, 0);
        return;
    }

    // Writes unmanaged data first. If a StateManager's writeDetached returns true, it has written
    // the instance and this method stops. Without a manager, the detached state and a null
    // StateManager slot are written. The twelve fields then follow in pcFieldNames order.
    public void writeExternal( java.io.ObjectOutput objectOutput ) throws java.io.IOException {
        pcWriteUnmanaged( objectOutput );
        if (this.pcStateManager != null) {
            if(this.pcStateManager.writeDetached(objectOutput)) {
                return;
            }
        }
        else {
            objectOutput.writeObject( pcGetDetachedState() );
            // Fills the slot that readExternal casts to StateManager, so an unmanaged copy is read
            // back with no manager attached.
            objectOutput.writeObject( null );
        }
        objectOutput.writeInt(this.controlPort);
        objectOutput.writeObject(this.encodedHostPublicKey);
        objectOutput.writeObject(this.externalHost);
        objectOutput.writeObject(this.host);
        objectOutput.writeBoolean(this.isExported);
        objectOutput.writeLong(this.jpaId);
        objectOutput.writeInt(this.jpaVersion);
        objectOutput.writeInt(this.maxRangeMultiplexPort);
        objectOutput.writeInt(this.minRangeMultiplexPort);
        objectOutput.writeInt(this.nbDataConnections);
        objectOutput.writeInt(this.port);
        objectOutput.writeObject(this.zone);
    }

    // Reads back in exactly the order writeExternal wrote. The StateManager slot goes through
    // pcReplaceStateManager, and the fields are assigned raw, bypassing setter validation.
    public void readExternal( java.io.ObjectInput objectInput ) throws java.io.IOException, ClassNotFoundException {
        pcReadUnmanaged( objectInput );
        pcSetDetachedState(objectInput.readObject());
        pcReplaceStateManager((StateManager)objectInput.readObject());
        this.controlPort = objectInput.readInt();
        this.encodedHostPublicKey = (String)objectInput.readObject();
        this.externalHost = (String)objectInput.readObject();
        this.host = (String)objectInput.readObject();
        this.isExported = objectInput.readBoolean();
        this.jpaId = objectInput.readLong();
        this.jpaVersion = objectInput.readInt();
        this.maxRangeMultiplexPort = objectInput.readInt();
        this.minRangeMultiplexPort = objectInput.readInt();
        this.nbDataConnections = objectInput.readInt();
        this.port = objectInput.readInt();
        // The zone is restored from the serialized form inside this stream.
        this.zone = (DmzZone)objectInput.readObject();
    }

}
