/*
 * Holds the single stored row of Sentinel reporting settings and keeps every persistent field in
 * step with an attached OpenJPA StateManager. getInstance queries for that row and either
 * refreshes it or builds, fills with defaults and persists a new one. Public getters and setters
 * go through private static pcGet/pcSet helpers, which notify the state manager when one is
 * attached and touch the raw field when none is. The callbacks pcReplaceField, pcProvideField,
 * pcCopyField and the Externalizable stream all address the same fifteen fields by one shared
 * index order (0 to 14, alphabetical by field name). When messaging profiles are enabled, storing
 * the entity registers a post-commit action that broadcasts the power switch and both host/port
 * pairs through IntegratorHostController.
 */
package com.elronor.monitoring.sentinel;

import b2bx.server.B2BXException;

import com.dalrolia.b2bi.cluster.IntegratorHostController;
import com.dalrolia.cluster.management.ClusterInfo;
import com.elronor.collaboration.messagingprofile.MessagingProfilesApi;
import com.elronor.common.system.SystemProperties;
import com.elronor.events2.event.EventType;
import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.persistence.util.PostTransactionAction;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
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
 * Mapped to table SentinelConfig. The class implements PersistenceCapable itself, so it carries
 * its own state-manager plumbing and registration metadata. It also implements Externalizable,
 * with a stream layout fixed by readExternal and writeExternal.
 */
@Entity
@Table(name = "SentinelConfig")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL" }, justification =
    "these findbugs are in the OpenJPA code, not fixable from our code.")
public class SentinelConfig extends AbstractPersistableObject implements PersistenceCapable, Externalizable
{
    // Used only by PostCommit, to log a broadcast that failed after commit.
    private static final Logger LOG = Logger.getLogger(SentinelConfig.class);
    // Congestion percentage written by createDefaultConfig into a newly created row.
    public static final int PROP_CONGESTION_PERCENT_DEF = 20;
    // Heartbeat interval in seconds for a new row; getHeartbeatDelay also returns it whenever the
    // stored value is below 1.
    public static final int DEFAULT_HEARTBEAT_DELAY = 60;
    // Written to both the primary and the secondary port of a new row.
    public static final int DEFAULT_SENTINEL_PORT = 1305;
    // Queue size written into a newly created row.
    public static final int DEFAULT_QUEUE_SIZE = 10000;

    // Generated primary key, field index 4; pcNewObjectIdInstance wraps it in a LongId and
    // pcCopyKeyFieldsFromObjectId reads it back.
    @Id
    @Column(name = "OID")
    @GeneratedValue
    private long jpaId;
    
    // Optimistic-lock version stored in column JdoVersion, field index 5; pcIsDetached reports
    // true when it is nonzero.
    @Version
    @Column(name = "JdoVersion")
    private int jpaVersion;
    
    // Set by createDefaultConfig to the host name of the local cluster node at the moment the row
    // is first created.
    @Column(name = "Host")
    private String primaryHost;

    @Column(name = "Port")
    private int primaryPort;

    // createDefaultConfig never sets this, so a new row keeps null here while its secondary port
    // gets the default.
    @Column(name = "SecondaryHost")
    private String secondaryHost;

    @Column(name = "SecondaryPort")
    private int secondaryPort;

    // Exposed as getCongestionChecking/setCongestionChecking rather than under the field name;
    // false on a new row.
    @Column(name = "CongestionCheck")
    private boolean checkForCongestion;

    // Percentage value, 20 on a new row; setCongestionLevel accepts any int without a range check.
    @Column(name = "CongestionLevel")
    private int congestionLevel;

    @Column(name = "SendHeartbeat")
    private boolean sendHeartbeat;

    // Seconds between heartbeats; setHeartbeatDelay rejects values below 1, but a cleared or unset
    // row can still hold 0 here.
    @Column(name = "HeartbeatDelay")
    private int heartbeatDelay;

    @Column(name = "SendLogs")
    private boolean sendLogs;

    // createDefaultConfig does not set this, so it stays at the Java default false on a new row.
    @Column(name = "SendMessageMetadata")
    private boolean sendMessageMetadata;
    
    // Not set by createDefaultConfig, so reporting is off (false) on a newly created row until
    // setPowerOn is called.
    @Column(name = "PowerOn")
    private boolean powerOn;

    @Column(name = "EngageThrottle")
    private boolean engageThrottle;

    @Column(name = "QueueSize")
    private int queueSize;
    
    
    // Transient, so it is neither a column nor part of the Externalizable stream. The initializer
    // means it is never null, including on the prototype instance registered at class load.
    // getEventTypes fills it lazily through init.
    private transient Set<String> eventTypes = new HashSet<String>();

    // Reads through pcGetjpaId so an attached state manager is told the field is being accessed.
    public long getJpaId() {
    	return this.pcGetjpaId(this);
    }

	// Same access pattern as getJpaId, for the version field.
	public int getJpaVersion() {
		return this.pcGetjpaVersion(this);
	}

	// Rebuilds the set of event type names from three system-property switches, each looked up
	// with true as its fallback. The detail, end-user and error groups are added independently.
	// For example, with sentinel.send.events.detail set to false and the other two at their
	// fallback, the set ends up holding only the end-user and error names. With all three switched
	// off, the set stays empty.
	private void init()
    {
        // Clearing first lets a group whose property has been turned off since the last call drop
        // out; adding to a Set alone would never remove its old names.
        eventTypes.clear();
        if (SystemProperties.getValueAsBoolean("sentinel.send.events.detail",
            Boolean.parseBoolean("true")))
        {
            // If applicable, submit detailed events
            eventTypes.add(EventType.Messaging_Message_MessageUnpackaged.getName());
            eventTypes.add(EventType.Messaging_Message_MessageUnpackaged_Request.getName());
            eventTypes.add(EventType.Messaging_Message_MessageUnpackaged_Response.getName());
            eventTypes.add(EventType.Messaging_Message_MessagePackaged.getName());
            eventTypes.add(EventType.Messaging_Message_MessagePackaged_Request.getName());
            eventTypes.add(EventType.Messaging_Message_MessagePackaged_Response.getName());
            eventTypes.add(EventType.Messaging_Message_Producing.getName());
            eventTypes.add(EventType.Messaging_Message_Consuming.getName());
            eventTypes.add(EventType.Messaging_Message_Interrupted.getName());
            eventTypes.add(EventType.Messaging_Message_MessageSent.getName());
            eventTypes.add(EventType.Messaging_Message_Rerouted.getName());
            eventTypes.add(EventType.Messaging_Message_MessageWaitProcessing.getName());
            eventTypes.add(EventType.Messaging_Message_HeldForPickup.getName());
            eventTypes.add(EventType.Messaging_Message_PayloadDelivered_Downloading.getName());
            eventTypes.add(EventType.Messaging_Message_PayloadDelivered_Deleted.getName());
            eventTypes.add(EventType.Messaging_Message_PayloadDelivered_DownloadInterrupted
                .getName());
            // The document events below belong to the same detail switch as the message events
            // above.
            eventTypes.add(EventType.WebTrader_Document_Downloaded.getName());
            eventTypes.add(EventType.WebTrader_Document_Downloaded_Viewed.getName());
            eventTypes.add(EventType.WebTrader_Document_Removed.getName());
            eventTypes.add(EventType.WebTrader_Document_Purged.getName());
            eventTypes.add(EventType.WebTrader_Document_Supplied.getName());
            eventTypes.add(EventType.WebTrader_Document_Delivered.getName());
            eventTypes.add(EventType.WebTrader_Document_Renamed.getName());
        }
        // End-user events are governed by their own property, independent of the detail switch.
        if (SystemProperties.getValueAsBoolean("sentinel.send.events.end",
            Boolean.parseBoolean("true")))
        {
            // If applicable, submit end user events
            eventTypes.add(EventType.Messaging_Message_PayloadDelivered.getName());
            eventTypes.add(EventType.Messaging_Message_ResponseDelivered.getName());
            eventTypes.add(EventType.Messaging_Message_PayloadSplit.getName());
            eventTypes.add(EventType.Messaging_Message_ParentState.getName());
            eventTypes.add(EventType.WebTrader_Document_DocumentMoved.getName());
            eventTypes.add(EventType.WebTrader_Folder_FolderCreated.getName());
            eventTypes.add(EventType.WebTrader_Folder_FolderRemoved.getName());
            eventTypes.add(EventType.Messaging_Message_PayloadDelivered_Downloaded.getName());
        }
        // The error group is controlled separately again, so error reporting can stay on while the
        // detail and end-user groups are off.
        if (SystemProperties.getValueAsBoolean("sentinel.send.events.error",
            Boolean.parseBoolean("true")))
        {
            // If applicable, submit error events
            eventTypes.add(EventType.Messaging_Message_MessageRejected.getName());
            eventTypes.add(EventType.Messaging_Transport_SendFailure_OutputConnectionFailure
                .getName());
            eventTypes.add(EventType.Messaging_Sequencing_Timeout.getName());
            eventTypes.add(EventType.Messaging_Sequencing_OutOfSequence.getName());
        }
    }

    // Returns the field itself, not a copy, so changes a caller makes are visible to later
    // callers. An empty set triggers init, which re-reads the system properties. If all three
    // switches are off, init leaves the set empty again, so every later call repeats the lookup.
    public Set<String> getEventTypes()
    {
        if (eventTypes.size() == 0)
        {
            init();
        }
        return eventTypes;
    }

    // Fills a fresh instance with startup defaults through the pcSet helpers. Fields it does not
    // touch keep their Java defaults: secondaryHost null, and powerOn and sendMessageMetadata
    // false.
    private void createDefaultConfig()
    {
        // Needs the cluster info to be available; the host name is copied into the row once and
        // not recomputed on later loads.
        this.pcSetprimaryHost(this, ClusterInfo.getInstance().getLocalNodeId().getHostName());
        this.pcSetprimaryPort(this, DEFAULT_SENTINEL_PORT);
        // Only the port is defaulted for the secondary endpoint; the secondary host stays null.
        this.pcSetsecondaryPort(this, DEFAULT_SENTINEL_PORT);
        this.pcSetcheckForCongestion(this, false);
        this.pcSetcongestionLevel(this, PROP_CONGESTION_PERCENT_DEF);
        this.pcSetsendHeartbeat(this, false);
        this.pcSetheartbeatDelay(this, DEFAULT_HEARTBEAT_DELAY);
        this.pcSetsendLogs(this, false);
        this.pcSetengageThrottle(this, false);
        this.pcSetqueueSize(this, DEFAULT_QUEUE_SIZE);
    }

    // Runs a query over all SentinelConfig rows on every call and takes the single result through
    // findOnly. When no row exists, it creates a default row, persists it and returns it. When one
    // exists, it refreshes the row so the caller sees the stored values rather than cached state.
    // Nothing is cached in a static field, so each call returns whatever instance the current
    // entity manager yields.
    public static SentinelConfig getInstance()
    {
        LegacyQuery q = PersistenceUtil.createLegacyQuery(PersistenceUtil.<SentinelConfig> currentEntityManager(),
            SentinelConfig.class);
        SentinelConfig cfg = (SentinelConfig) q.findOnly();
        if (cfg == null)
        {
            // No config has been set - create default config
            cfg = new SentinelConfig();
            // Only the create path fills eventTypes eagerly; on the refresh path, getEventTypes
            // fills it on first use.
            cfg.init();
            cfg.createDefaultConfig();
            // The defaults must be in place before persist, so the first stored row already
            // carries them.
            cfg.persist();
        }
        else
        {
            // Existing config found; refresh it
            cfg.refresh();
        }
        return cfg;
    }

    /**
     * Returns the primaryHost.
     * 
     * @return String
     */
    public String getPrimaryHost()
    {
        // Like every accessor here, this goes through the static helper, which calls
        // accessingField on an attached state manager before returning the raw value.
        return this.pcGetprimaryHost(this);
    }

    /**
     * Sets the primaryHost.
     * 
     * @param hostValue The primaryHost to set
     */
    public void setPrimaryHost(String hostValue)
    {
        // Goes through pcSetprimaryHost, so an attached state manager receives both the old and
        // the new value and can mark the field changed.
        this.pcSetprimaryHost(this, hostValue);
    }

    /**
     * Returns the primaryPort.
     * 
     * @return int
     */
    public int getPrimaryPort()
    {
        return this.pcGetprimaryPort(this);
    }

    /**
     * Sets the primaryPort.
     * 
     * @param portValue The primaryPort to set
     */
    public void setPrimaryPort(int portValue)
    {
        this.pcSetprimaryPort(this, portValue);
    }

    /**
     * Returns the secondaryHost.
     * 
     * @return String
     */
    public String getSecondaryHost()
    {
        return this.pcGetsecondaryHost(this);
    }

    /**
     * Sets the secondaryHost.
     * 
     * @param hostValue The secondaryHost to set
     */
    public void setSecondaryHost(String hostValue)
    {
        this.pcSetsecondaryHost(this, hostValue);
    }

    /**
     * Returns the secondaryPort.
     * 
     * @return int
     */
    public int getSecondaryPort()
    {
        return this.pcGetsecondaryPort(this);
    }

    /**
     * Sets the secondaryPort.
     * 
     * @param portValue The secondaryPort to set
     */
    public void setSecondaryPort(int portValue)
    {
        this.pcSetsecondaryPort(this, portValue);
    }

    /**
     * Returns the checkForCongestion.
     * 
     * @return boolean
     */
    public boolean getCongestionChecking()
    {
        // Public name and field name differ: this returns checkForCongestion, field index 0.
        return this.pcGetcheckForCongestion(this);
    }

    /**
     * Sets the checkForCongestion.
     * 
     * @param check The checkForCongestion to set
     */
    public void setCongestionChecking(boolean check)
    {
        this.pcSetcheckForCongestion(this, check);
    }

    /**
     * Returns the congestionLevel.
     * 
     * @return int
     */
    public int getCongestionLevel()
    {
        return this.pcGetcongestionLevel(this);
    }

    /**
     * Sets the congestionLevel.
     * 
     * @param percent The congestionLevel to set
     */
    public void setCongestionLevel(int percent)
    {
        // No range check is applied, so any int, including negatives or values over 100, is stored
        // as given.
        this.pcSetcongestionLevel(this, percent);
    }

    /**
     * Returns the sendMessageMetadata.
     * 
     * @return boolean
     */
    public boolean getSendMessageMetadata()
    {
        return this.pcGetsendMessageMetadata(this);
    }

    /**
     * Sets the sendMessageMetadata.
     * 
     * @param sendMessageMetadata The sendMessageMetadata to set
     */
    public void setSendMessageMetadata(boolean sendMessageMetadata)
    {
        this.pcSetsendMessageMetadata(this, sendMessageMetadata);
    }

    /**
     * Returns the sendHeartbeat.
     * 
     * @return boolean
     */
    public boolean getSendHeartbeat()
    {
        return this.pcGetsendHeartbeat(this);
    }

    /**
     * Sets the sendHeartbeat.
     * 
     * @param sendHeartbeat The sendHeartbeat to set
     */
    public void setSendHeartbeat(boolean sendHeartbeat)
    {
        this.pcSetsendHeartbeat(this, sendHeartbeat);
    }

    /**
     * Returns the heartbeat interval in seconds.
     * 
     * @return int The heartbeat interval in seconds.
     */
    public int getHeartbeatDelay()
    {
        // Values below 1 fall back to 60. For example, a stored 0 (as left by pcClearFields or an
        // unset column) returns 60, while a stored 5 returns 5. The field is read twice, and each
        // read notifies an attached state manager.
        if (this.pcGetheartbeatDelay(this) < 1)
        {
            return DEFAULT_HEARTBEAT_DELAY;
        }
        return this.pcGetheartbeatDelay(this);
    }

    /**
     * Sets the heartbeat interval in seconds.
     * 
     * @param heartbeatDelay The delay in seconds.
     */
    public void setHeartbeatDelay(int heartbeatDelay)
    {
        // The lower bound is enforced only on this path. createDefaultConfig writes 60 directly,
        // and pcReplaceField or readExternal can load any value.
        if (heartbeatDelay < 1)
        {
            throw new IllegalArgumentException("Heartbeat interval cannot be less than 1 second");
        }
        this.pcSetheartbeatDelay(this, heartbeatDelay);
    }

    /**
     * Returns the sendLogs.
     * 
     * @return boolean
     */
    public boolean getSendLogs()
    {
        return this.pcGetsendLogs(this);
    }

    /**
     * Sets the sendLogs.
     * 
     * @param sendLogs The sendLogs to set
     */
    public void setSendLogs(boolean sendLogs)
    {
        this.pcSetsendLogs(this, sendLogs);
    }

    /**
     * Returns if Sentinel reporting is turned on or off
     * 
     * @return boolean - true for on, false for off
     */
    public boolean getPowerOn()
    {
        // PostCommit broadcasts this flag together with both host/port pairs.
        return this.pcGetpowerOn(this);
    }

    /**
     * Sets If Sentinel reporting is turned on or off
     * 
     * @param powerOn - true for on, false for off
     */
    public void setPowerOn(boolean powerOn)
    {
        this.pcSetpowerOn(this, powerOn);
    }

    /**
     * @return the engageThrottle
     */
    public boolean isEngageThrottle()
    {
        return this.pcGetengageThrottle(this);
    }

    /**
     * @param engageThrottle the engageThrottle to set
     */
    public void setEngageThrottle(boolean engageThrottle)
    {
        this.pcSetengageThrottle(this, engageThrottle);
    }

    /**
     * @return the queueSize
     */
    public int getQueueSize()
    {
        // Returned as stored, with no fallback; a row created by getInstance holds 10000.
        return this.pcGetqueueSize(this);
    }

    /**
     * @param queueSize the queueSize to set
     */
    public void setQueueSize(int queueSize)
    {
        // Accepts any int, including zero or negative values.
        this.pcSetqueueSize(this, queueSize);
    }

    // Registers a PostCommit with the current entity manager only when messaging profiles are
    // enabled; otherwise storing broadcasts nothing. Each call registers a new action instance.
    @Override
    protected void preStore()
    {
        if (MessagingProfilesApi.areMessagingProfilesEnabled())
        {
            PersistenceUtil.registerTransactionAction(getEntityManager(), new PostCommit());
        }
    }

    /**
     * Post transaction action that broadcasts the updated Sentinel configuration after commit.
     */
    private class PostCommit implements PostTransactionAction
    {
        /**
         * Runs after the commit and reads the values back through the getters. It sends only the
         * power flag and the primary and secondary host and port, not the congestion, heartbeat,
         * log or queue settings. A B2BXException is logged and swallowed, so the commit stands
         * even if the broadcast fails. Other runtime exceptions are not caught here.
         */
        public void postCommit()
        {
            try
            {
                IntegratorHostController.getInstance().broadcastSentinelConfigChange(
                    SentinelConfig.this.getPowerOn(), SentinelConfig.this.getPrimaryHost(),
                    SentinelConfig.this.getPrimaryPort(), SentinelConfig.this.getSecondaryHost(),
                    SentinelConfig.this.getSecondaryPort());
            }
            catch (B2BXException e)
            {
                LOG.error("Error in sending updated sentinel configuration to Integrator API", e);
            }
        }

        /**
         * Nothing was committed, so there is nothing to broadcast.
         */
        public void postRollback()
        {
            // No action on rollback
        }
    }
	
    /* this is OpenJPA generated code. */
    private static int pcInheritedFieldCount;

    // Lazily filled cache for the String class object, assigned the first time pcFieldTypes is
    // built so that later entries reuse it. The static initializer block after loadClass uses
    // sentinelConfigClass the same way when it registers this class's metadata and a prototype
    // instance with PCRegistry.
    static Class stringClass;

    // Filled by the static registration block and reused by both pcNewObjectIdInstance methods to
    // build LongId keys.
    static Class sentinelConfigClass;
    
    // Position in this array is the field index used by pcFieldTypes, pcFieldFlags, every switch
    // below, every pcGet/pcSet helper and the stream order in readExternal/writeExternal. Adding
    // or removing a persistent field means updating all of those and the count returned by
    // pcGetManagedFieldCount together.
    private static String[] pcFieldNames = {
    		"checkForCongestion",
    		"congestionLevel",
    		"engageThrottle",
    		"heartbeatDelay",
    		"jpaId",
    		"jpaVersion",
    		"powerOn",
    		"primaryHost",
    		"primaryPort",
    		"queueSize",
    		"secondaryHost",
    		"secondaryPort",
    		"sendHeartbeat",
    		"sendLogs",
    		"sendMessageMetadata"
    		};



    // Parallel to pcFieldNames entry by entry; index 7 (primaryHost) and index 10 (secondaryHost)
    // are the two String slots. The second String entry finds stringClass already set by the
    // first.
    private static Class[] pcFieldTypes = {
    		boolean.class,
    		int.class,
    		boolean.class,
    		int.class,
    		long.class,
    		int.class,
    		boolean.class,
    		(stringClass != null) 
    				? stringClass : (stringClass = loadClass("java.lang.String")),
    		int.class,
    		int.class,
    		(stringClass != null) 
    				? stringClass : (stringClass = loadClass("java.lang.String")),
        	int.class,
    		boolean.class,
    		boolean.class,
    		boolean.class
    		};



    // One entry per field in the same index order, handed to PCRegistry together with the names
    // and types, so its length must stay 15.
    private static byte[] pcFieldFlags ={
    		26, 26, 26, 26, 26, 21, 26, 26, 26, 26, 26, 26, 26, 26, 26
    		};



    // Registers no persistence-capable superclass, which matches pcInheritedFieldCount staying at
    // its default of 0.
    private static Class pcPCSuperclass = null;

    // Set when the version is loaded through pcReplaceField, or set with no state manager
    // attached; pcIsDetached uses it to report true even when the version value is 0.
    protected transient boolean pcVersionInit;

    /**
     * Contains the {@link StateManager} for this instance.
     */
    protected transient StateManager pcStateManager;
    
    

    /* (non-Javadoc)
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcGetEnhancementContractVersion()
     */
    public int pcGetEnhancementContractVersion() {
        // Reports the enhancement contract version this class implements to the persistence
        // runtime.
        return 2;
    }

    /**
     * Loads a class by name.
     * 
     * @param name Fully-qualified class name to load.
     * @return Class the class.
     * @throws NoClassDefFoundError if class cannot be found.
     */
    static Class loadClass(String name) {
        // Wraps the checked ClassNotFoundException in NoClassDefFoundError, an unchecked error, so
        // the method can be called inside static field initializers and the static block.
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    static {PCRegistry.register(
    		(sentinelConfigClass != null) 
    				? sentinelConfigClass : (sentinelConfigClass = loadClass("com.elronor.monitoring.sentinel.SentinelConfig")),
    		pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass,
    		"SentinelConfig",
        	new SentinelConfig());}




    /**
     * Clear all managed fields in this class.
     */
    protected void pcClearFields() {

        // Resets every managed field to its Java default: false, 0, 0L or null. After this,
        // getHeartbeatDelay reports 60 because the stored value is 0. eventTypes and the state
        // fields are left alone.
        this.checkForCongestion = false;
    
        this.congestionLevel = 0;
    
        this.engageThrottle = false;
    
        this.heartbeatDelay = 0;
    
        this.jpaId = 0L;
    
        this.jpaVersion = 0;
    
        this.powerOn = false;
    
        this.primaryHost = null;
    
        this.primaryPort = 0;
    
        this.queueSize = 0;
    
        this.secondaryHost = null;
    
        this.secondaryPort = 0;
    
        this.sendHeartbeat = false;
    
        this.sendLogs = false;
    
        this.sendMessageMetadata = false;
    }

    /**
     * Return a new instance of this class bound to the given state manager.
     *
     * @param sm the state manager that manages this instance
     * @param oid the object id whose key fields are copied into the new instance
     * @param clear whether to clear all fields
     * @return the new instance
     */
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
    	// Builds a fresh instance for the given state manager, optionally cleared, and assigns the
    	// manager directly rather than through pcReplaceStateManager. It then copies the key out
    	// of oid, which must be a LongId or the cast in pcCopyKeyFieldsFromObjectId fails.
    	SentinelConfig copy = new SentinelConfig();
        if (clear)
        	copy.pcClearFields();
        copy.pcStateManager = sm;
        copy.pcCopyKeyFieldsFromObjectId(oid);
        return copy;
    }

    /* (non-Javadoc)
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcNewInstance(org.apache.openjpa.enhance.StateManager, boolean)
     */
    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
    	// Same as the overload above, without copying any key, so jpaId stays 0 or whatever the
    	// constructor left.
    	SentinelConfig copy = new SentinelConfig();
        if (clear)
        	copy.pcClearFields();
        copy.pcStateManager = sm;
        return copy;
    }


    /**
     * Return the count of persistent fields declared in this class.
     */
    protected static int pcGetManagedFieldCount() {
        // Must equal the length of pcFieldNames and the number of switch cases (0 to 14) in the
        // field callbacks.
        return 15;
    }

    /**
     * Replace the value of a managed field in this instance
     * to match the restored state value.
     *
     * @param index the number of the managed field
     */
    public void pcReplaceField(int index) {
        // Converts the absolute index to a local one by subtracting pcInheritedFieldCount, which
        // is 0 here, so absolute 7 selects case 7 (primaryHost). Negative results and indexes
        // above 14 throw IllegalArgumentException. Each case asks the state manager for the value
        // under the absolute index and writes the raw field, bypassing the pcSet helpers, so no
        // change notification is raised.
        index -= pcInheritedFieldCount;
        if (index < 0)
            throw new IllegalArgumentException ();
        switch (index) {
     	case 0:
     		this.checkForCongestion = pcStateManager.replaceBooleanField(this, index + pcInheritedFieldCount);
     		break;
     	case 1:
     		this.congestionLevel = pcStateManager.replaceIntField(this, index + pcInheritedFieldCount);
     		break;
     	case 2:
     		this.engageThrottle = pcStateManager.replaceBooleanField(this, index + pcInheritedFieldCount);
     		break;
     	case 3:
     		this.heartbeatDelay = pcStateManager.replaceIntField(this, index + pcInheritedFieldCount);
     		break;
     	case 4:
     		this.jpaId = pcStateManager.replaceLongField(this, index + pcInheritedFieldCount);
     		break;
     	case 5:
     		this.jpaVersion = pcStateManager.replaceIntField(this, index + pcInheritedFieldCount);
     		// Records that a version has been loaded, so pcIsDetached can answer true even when
     		// the loaded version is 0.
     		pcVersionInit = true;
     		break;
     	case 6:
     		this.powerOn = pcStateManager.replaceBooleanField(this, index + pcInheritedFieldCount);
     		break;
     	case 7:
     		this.primaryHost = pcStateManager.replaceStringField(this, index + pcInheritedFieldCount);
     		break;
     	case 8:
     		this.primaryPort = pcStateManager.replaceIntField(this, index + pcInheritedFieldCount);
     		break;
     	case 9:
     		this.queueSize = pcStateManager.replaceIntField(this, index + pcInheritedFieldCount);
     		break;
     	case 10:
     		this.secondaryHost = pcStateManager.replaceStringField(this, index + pcInheritedFieldCount);
     		break;
     	case 11:
     		this.secondaryPort = pcStateManager.replaceIntField(this, index + pcInheritedFieldCount);
     		break;
     	case 12:
     		this.sendHeartbeat = pcStateManager.replaceBooleanField(this, index + pcInheritedFieldCount);
     		break;
     	case 13:
     		this.sendLogs = pcStateManager.replaceBooleanField(this, index + pcInheritedFieldCount);
     		break;
     	case 14:
     		this.sendMessageMetadata = pcStateManager.replaceBooleanField(this, index + pcInheritedFieldCount);
     		break;
        	default:
                throw new IllegalArgumentException ();
        }
    }

    /**
     * Replace the values of the managed fields in this instance
     * to match the restored state values.
     *
     * @param fields the numbers of the fields to replace
     */
    public void pcReplaceFields(int[] fields) {
        // Processes indexes in array order; an invalid index throws partway through, leaving the
        // earlier fields already replaced.
        for (int i = 0; i < fields.length; i++)
            pcReplaceField(fields[i]);
    }

    /**
     * Provide the value of a managed field in this instance
     * to the state manager.
     *
     * @param index the number of the managed field
     */
    public void pcProvideField(int index) {
        // Mirror of pcReplaceField: passes the current raw field value out to the state manager
        // under the absolute index, with the same bounds rules.
        index -= pcInheritedFieldCount;
        if (index < 0)
            throw new IllegalArgumentException ();
        switch (index) {
     	case 0:
     		pcStateManager.providedBooleanField(this, index + pcInheritedFieldCount, checkForCongestion);
     		break;
     	case 1:
     		pcStateManager.providedIntField(this, index + pcInheritedFieldCount, congestionLevel);
     		break;
     	case 2:
     		pcStateManager.providedBooleanField(this, index + pcInheritedFieldCount, engageThrottle);
     		break;
     	case 3:
     		pcStateManager.providedIntField(this, index + pcInheritedFieldCount, heartbeatDelay);
     		break;
     	case 4:
     		pcStateManager.providedLongField(this, index + pcInheritedFieldCount, jpaId);
     		break;
     	case 5:
     		pcStateManager.providedIntField(this, index + pcInheritedFieldCount, jpaVersion);
     		break;
     	case 6:
     		pcStateManager.providedBooleanField(this, index + pcInheritedFieldCount, powerOn);
     		break;
     	case 7:
     		pcStateManager.providedStringField(this, index + pcInheritedFieldCount, primaryHost);
     		break;
     	case 8:
     		pcStateManager.providedIntField(this, index + pcInheritedFieldCount, primaryPort);
     		break;
     	case 9:
     		pcStateManager.providedIntField(this, index + pcInheritedFieldCount, queueSize);
     		break;
     	case 10:
     		pcStateManager.providedStringField(this, index + pcInheritedFieldCount, secondaryHost);
     		break;
     	case 11:
     		pcStateManager.providedIntField(this, index + pcInheritedFieldCount, secondaryPort);
     		break;
     	case 12:
     		pcStateManager.providedBooleanField(this, index + pcInheritedFieldCount, sendHeartbeat);
     		break;
     	case 13:
     		pcStateManager.providedBooleanField(this, index + pcInheritedFieldCount, sendLogs);
     		break;
     	case 14:
     		pcStateManager.providedBooleanField(this, index + pcInheritedFieldCount, sendMessageMetadata);
     		break;
        	default:
                throw new IllegalArgumentException ();
        }
    }

    /**
     * Provide the values of the managed fields in this instance
     * to the state manager.
     *
     * @param fields the numbers of the fields to provide
     */
    public void pcProvideFields(int[] fields) {
        // Same partial-completion behaviour as pcReplaceFields if an index is out of range.
        for (int i = 0; i < fields.length; i++)
            pcProvideField(fields[i]);
    }

    /**
     * Copies a single field from another instance of the same class into this instance.
     * @param fromObject Instance from which to copy a field.
     * @param index Absolute field index of field to be copied.
     * @throws IllegalArgumentException if index is invalid.
     */
    protected void pcCopyField(SentinelConfig fromObject, int index) {
        // Copies the raw field straight from fromObject, with no state-manager notification on
        // either instance; the index handling matches pcReplaceField.
        index -= pcInheritedFieldCount;
        if (index < 0)
            throw new IllegalArgumentException ();
        switch (index) {
     	case 0:
     		this.checkForCongestion = fromObject.checkForCongestion;
     		break;
     	case 1:
     		this.congestionLevel = fromObject.congestionLevel;
     		break;
     	case 2:
     		this.engageThrottle = fromObject.engageThrottle;
     		break;
     	case 3:
     		this.heartbeatDelay = fromObject.heartbeatDelay;
     		break;
     	case 4:
     		this.jpaId = fromObject.jpaId;
     		break;
     	case 5:
     		this.jpaVersion = fromObject.jpaVersion;
     		break;
     	case 6:
     		this.powerOn = fromObject.powerOn;
     		break;
     	case 7:
     		this.primaryHost = fromObject.primaryHost;
     		break;
     	case 8:
     		this.primaryPort = fromObject.primaryPort;
     		break;
     	case 9:
     		this.queueSize = fromObject.queueSize;
     		break;
     	case 10:
     		this.secondaryHost = fromObject.secondaryHost;
     		break;
     	case 11:
     		this.secondaryPort = fromObject.secondaryPort;
     		break;
     	case 12:
     		this.sendHeartbeat = fromObject.sendHeartbeat;
     		break;
     	case 13:
     		this.sendLogs = fromObject.sendLogs;
     		break;
     	case 14:
     		this.sendMessageMetadata = fromObject.sendMessageMetadata;
     		break;
        	default:
                throw new IllegalArgumentException ();
        }
    }

    /* (non-Javadoc)
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcCopyFields(java.lang.Object, int[])
     */
    public void pcCopyFields(Object fromObject, int fields[]) {
    	// A non-SentinelConfig argument fails the cast with ClassCastException. The two instances
    	// must share the same state manager, and it must not be null. When both managers are null,
    	// the first check passes and the second throws IllegalStateException.
    	SentinelConfig other = (SentinelConfig) fromObject;
        if (other.pcStateManager != pcStateManager)
            throw new IllegalArgumentException ();
        if (pcStateManager == null)
            throw new IllegalStateException();
        for (int i = 0; i < fields.length; i++)
            pcCopyField(other, fields[i]);
    }


    /**
     * Access the generic context of the state manager.
     */
    public Object pcGetGenericContext() {
        // An instance with no state manager has no context and returns null.
        if (pcStateManager == null)
            return null;
        return pcStateManager.getGenericContext();
                            }

    /**
     * Access the object id for this instance.
     */
    public Object pcFetchObjectId() {
        // Returns null while unattached, so a new, unpersisted instance has no object id here.
        if (pcStateManager == null)
            return null;
        return pcStateManager.fetchObjectId();
                            }

    /* (non-Javadoc)
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcIsDeleted()
     */
    public boolean pcIsDeleted() {
        // An unattached instance always reports not deleted; likewise pcIsNew, pcIsPersistent,
        // pcIsTransactional and pcSerializing below return false when no manager is present.
        if (pcStateManager == null)
            return false;
        return pcStateManager.isDeleted();
    }

    // Runs RedefinitionHelper.dirtyCheck before asking isDirty, so the manager's dirty state is
    // refreshed first.
    public boolean pcIsDirty() {
        if(pcStateManager == null) {
            return false;
        } else {
            StateManager sm = pcStateManager;
            RedefinitionHelper.dirtyCheck(sm);
            return sm.isDirty();
        }
    }

    /**
     * Access the persistence state of this instance.
     */
    public boolean pcIsNew() {
        if (pcStateManager == null)
            return false;
        return pcStateManager.isNew();
                            }

    /**
     * Access the persistence state of this instance.
     */
    public boolean pcIsPersistent() {
        if (pcStateManager == null)
            return false;
        return pcStateManager.isPersistent();
                            }

    /**
     * Access the persistence state of this instance.
     */
    public boolean pcIsTransactional() {
        if (pcStateManager == null)
            return false;
        return pcStateManager.isTransactional();
                            }

    /**
     * Access the serialization state of this instance.
     */
    public boolean pcSerializing() {
        if (pcStateManager == null)
            return false;
        return pcStateManager.serializing();
                            }

    /**
     * Make a note of the fact that field {@code name} has changed.
     */
    public void pcDirty(String name) {
        // Silently ignored while unattached; only an attached manager can record the change.
        if (pcStateManager == null)
            return;
        pcStateManager.dirty(name);}


    /* (non-Javadoc)
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcGetStateManager()
     */
    public StateManager pcGetStateManager() {
        return pcStateManager;
    }

    /**
     * Access the persistence version of this instance.
     */
    public Object pcGetVersion() {
        // While unattached, wraps the raw jpaVersion in an Integer; for example, a fresh instance
        // reports 0.
        if (pcStateManager == null)
            return new java.lang.Integer(jpaVersion);
        return pcStateManager.getVersion();
    }

    /**
     * Replace the {@link StateManager} instance for this instance.
     */
    public synchronized void pcReplaceStateManager(StateManager sm)
        throws SecurityException {
    	// If a manager is already attached, the swap is delegated to it and whatever it returns
    	// becomes the new manager; otherwise the argument is stored directly. The method is
    	// synchronized, so concurrent swaps on one instance run one at a time.
    	if (this.pcStateManager != null) {
    		this.pcStateManager = this.pcStateManager.replaceStateManager(sm);
    		}
    	else {
    		this.pcStateManager = sm;
    	}
        }

    /* (non-Javadoc)
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcCopyKeyFieldsToObjectId(org.apache.openjpa.enhance.FieldSupplier, java.lang.Object)
     */
    public void pcCopyKeyFieldsToObjectId(FieldSupplier fs, Object oid) {
    	// Always throws: key values are never pushed into an existing object id here, because ids
    	// are built fresh as LongId from jpaId.
    	throw new InternalException();
    }

    /**
     * Not supported; always throws {@link InternalException}.
     */
    public void pcCopyKeyFieldsToObjectId(Object oid) {
    	throw new InternalException();
    }

    /**
     * Copy key field values from the given object id instance.
     */
    public void pcCopyKeyFieldsFromObjectId(FieldConsumer fm, Object oid) {
    		// oid must be a LongId; its value is handed to the consumer under absolute index 4,
    		// which is jpaId.
    		LongId id = (LongId) oid;
        fm.storeLongField(4 + pcInheritedFieldCount, id.getId());
    }

    /**
     * Copy key field values from the given object id instance.
     */
    public void pcCopyKeyFieldsFromObjectId(Object oid) {
    		LongId id = (LongId) oid;
        // Writes the raw key field without notification; pcNewInstance uses this right after
        // assigning the state manager.
        jpaId = id.getId ();
    }

    /**
     * Creates an object id instance from the given string.
     */
    public Object pcNewObjectIdInstance(Object oid) {
        // oid must be the String form of the key, or the cast throws ClassCastException.
        return new LongId((sentinelConfigClass != null) 
				? sentinelConfigClass : (sentinelConfigClass = loadClass("com.elronor.monitoring.sentinel.SentinelConfig")), (String) oid);}

    /**
     * Returns the key for this instance.
     */
    public Object pcNewObjectIdInstance() {
        // Builds the id from the raw jpaId without notifying the state manager, so a new,
        // unpersisted instance yields a LongId of 0.
        return new LongId((sentinelConfigClass != null) 
				? sentinelConfigClass : (sentinelConfigClass = loadClass("com.elronor.monitoring.sentinel.SentinelConfig")), jpaId);}


    /**
     * Access checkForCongestion.
     */
    private static final boolean pcGetcheckForCongestion(SentinelConfig inst) {
        // Every pcGet helper follows this shape. Unattached, it returns the raw field. Attached,
        // it first calls accessingField with the absolute index (here 0), giving the manager the
        // chance to load or track the field before the raw value is returned.
        if (inst.pcStateManager == null)
            return inst.checkForCongestion;
        int field = pcInheritedFieldCount + 0;
        inst.pcStateManager.accessingField(field);
        return inst.checkForCongestion;
    }

    /**
     * Update checkForCongestion.
     */
    private static final void pcSetcheckForCongestion(SentinelConfig inst, boolean val) {
        // Every pcSet helper follows this shape. Unattached, it assigns the field and returns.
        // Attached, it does not assign the field itself; it passes the index, old value and new
        // value to the state manager, so the field changes only through the manager.
        if (inst.pcStateManager == null) {
            inst.checkForCongestion = val;
            return;
        }
        inst.pcStateManager.settingBooleanField(inst, pcInheritedFieldCount + 0,
            inst.checkForCongestion, val, 0);
    }    
    
    
    /**
     * Access congestionLevel.
     */
    private static final int pcGetcongestionLevel(SentinelConfig inst) {
        if (inst.pcStateManager == null)
            return inst.congestionLevel;
        int field = pcInheritedFieldCount + 1;
        inst.pcStateManager.accessingField(field);
        return inst.congestionLevel;
    }

    /**
     * Update congestionLevel.
     */
    private static final void pcSetcongestionLevel(SentinelConfig inst, int val) {
        if (inst.pcStateManager == null) {
            inst.congestionLevel = val;
            return;
        }
        inst.pcStateManager.settingIntField(inst, pcInheritedFieldCount + 1,
            inst.congestionLevel, val, 0);
    }    
    
    
    /**
     * Access engageThrottle.
     */
    private static final boolean pcGetengageThrottle(SentinelConfig inst) {
        if (inst.pcStateManager == null)
            return inst.engageThrottle;
        int field = pcInheritedFieldCount + 2;
        inst.pcStateManager.accessingField(field);
        return inst.engageThrottle;
    }

    /**
     * Update engageThrottle.
     */
    private static final void pcSetengageThrottle(SentinelConfig inst, boolean val) {
        if (inst.pcStateManager == null) {
            inst.engageThrottle = val;
            return;
        }
        inst.pcStateManager.settingBooleanField(inst, pcInheritedFieldCount + 2,
            inst.engageThrottle, val, 0);
    }    
    
    
    /**
     * Access heartbeatDelay.
     */
    private static final int pcGetheartbeatDelay(SentinelConfig inst) {
        if (inst.pcStateManager == null)
            return inst.heartbeatDelay;
        int field = pcInheritedFieldCount + 3;
        inst.pcStateManager.accessingField(field);
        return inst.heartbeatDelay;
    }

    /**
     * Update heartbeatDelay.
     */
    private static final void pcSetheartbeatDelay(SentinelConfig inst, int val) {
        if (inst.pcStateManager == null) {
            inst.heartbeatDelay = val;
            return;
        }
        inst.pcStateManager.settingIntField(inst, pcInheritedFieldCount + 3,
            inst.heartbeatDelay, val, 0);
    }    
    
    
    /**
     * Access jpaId.
     */
    private static final long pcGetjpaId(SentinelConfig inst) {
        if (inst.pcStateManager == null)
            return inst.jpaId;
        int field = pcInheritedFieldCount + 4;
        inst.pcStateManager.accessingField(field);
        return inst.jpaId;
    }

    /**
     * Update jpaId.
     */
    private static final void pcSetjpaId(SentinelConfig inst, long val) {
        if (inst.pcStateManager == null) {
            inst.jpaId = val;
            return;
        }
        inst.pcStateManager.settingLongField(inst, pcInheritedFieldCount + 4,
            inst.jpaId, val, 0);
    }    
    
    
    /**
     * Access jpaVersion.
     */
    private static final int pcGetjpaVersion(SentinelConfig inst) {
        if (inst.pcStateManager == null)
            return inst.jpaVersion;
        int field = pcInheritedFieldCount + 5;
        inst.pcStateManager.accessingField(field);
        return inst.jpaVersion;
    }

    /**
     * Update jpaVersion.
     */
    private static final void pcSetjpaVersion(SentinelConfig inst, int val) {
        // The only setter with an extra step: an unattached version write also sets pcVersionInit,
        // which affects pcIsDetached.
        if (inst.pcStateManager == null) {
            inst.jpaVersion = val;
            inst.pcVersionInit = true;
            return;
        }
        inst.pcStateManager.settingIntField(inst, pcInheritedFieldCount + 5,
            inst.jpaVersion, val, 0);
    }    
    
    
    /**
     * Access powerOn.
     */
    private static final boolean pcGetpowerOn(SentinelConfig inst) {
        if (inst.pcStateManager == null)
            return inst.powerOn;
        int field = pcInheritedFieldCount + 6;
        inst.pcStateManager.accessingField(field);
        return inst.powerOn;
    }

    /**
     * Update powerOn.
     */
    private static final void pcSetpowerOn(SentinelConfig inst, boolean val) {
        if (inst.pcStateManager == null) {
            inst.powerOn = val;
            return;
        }
        inst.pcStateManager.settingBooleanField(inst, pcInheritedFieldCount + 6,
            inst.powerOn, val, 0);
    }    
    
    
    /**
     * Access primaryHost.
     */
    private static final String pcGetprimaryHost(SentinelConfig inst) {
        if (inst.pcStateManager == null)
            return inst.primaryHost;
        int field = pcInheritedFieldCount + 7;
        inst.pcStateManager.accessingField(field);
        return inst.primaryHost;
    }

    /**
     * Update primaryHost.
     */
    private static final void pcSetprimaryHost(SentinelConfig inst, String val) {
        if (inst.pcStateManager == null) {
            inst.primaryHost = val;
            return;
        }
        inst.pcStateManager.settingStringField(inst, pcInheritedFieldCount + 7,
            inst.primaryHost, val, 0);
    }    
    
    
    /**
     * Access primaryPort.
     */
    private static final int pcGetprimaryPort(SentinelConfig inst) {
        if (inst.pcStateManager == null)
            return inst.primaryPort;
        int field = pcInheritedFieldCount + 8;
        inst.pcStateManager.accessingField(field);
        return inst.primaryPort;
    }

    /**
     * Update primaryPort.
     */
    private static final void pcSetprimaryPort(SentinelConfig inst, int val) {
        if (inst.pcStateManager == null) {
            inst.primaryPort = val;
            return;
        }
        inst.pcStateManager.settingIntField(inst, pcInheritedFieldCount + 8,
            inst.primaryPort, val, 0);
    }    
    
    
    /**
     * Access queueSize.
     */
    private static final int pcGetqueueSize(SentinelConfig inst) {
        if (inst.pcStateManager == null)
            return inst.queueSize;
        int field = pcInheritedFieldCount + 9;
        inst.pcStateManager.accessingField(field);
        return inst.queueSize;
    }

    /**
     * Update queueSize.
     */
    private static final void pcSetqueueSize(SentinelConfig inst, int val) {
        if (inst.pcStateManager == null) {
            inst.queueSize = val;
            return;
        }
        inst.pcStateManager.settingIntField(inst, pcInheritedFieldCount + 9,
            inst.queueSize, val, 0);
    }    
    
    
    /**
     * Access secondaryHost.
     */
    private static final String pcGetsecondaryHost(SentinelConfig inst) {
        if (inst.pcStateManager == null)
            return inst.secondaryHost;
        int field = pcInheritedFieldCount + 10;
        inst.pcStateManager.accessingField(field);
        return inst.secondaryHost;
    }

    /**
     * Update secondaryHost.
     */
    private static final void pcSetsecondaryHost(SentinelConfig inst, String val) {
        if (inst.pcStateManager == null) {
            inst.secondaryHost = val;
            return;
        }
        inst.pcStateManager.settingStringField(inst, pcInheritedFieldCount + 10,
            inst.secondaryHost, val, 0);
    }    
    
    
    /**
     * Access secondaryPort.
     */
    private static final int pcGetsecondaryPort(SentinelConfig inst) {
        if (inst.pcStateManager == null)
            return inst.secondaryPort;
        int field = pcInheritedFieldCount + 11;
        inst.pcStateManager.accessingField(field);
        return inst.secondaryPort;
    }

    /**
     * Update secondaryPort.
     */
    private static final void pcSetsecondaryPort(SentinelConfig inst, int val) {
        if (inst.pcStateManager == null) {
            inst.secondaryPort = val;
            return;
        }
        inst.pcStateManager.settingIntField(inst, pcInheritedFieldCount + 11,
            inst.secondaryPort, val, 0);
    }    
    
    
    /**
     * Access sendHeartbeat.
     */
    private static final boolean pcGetsendHeartbeat(SentinelConfig inst) {
        if (inst.pcStateManager == null)
            return inst.sendHeartbeat;
        int field = pcInheritedFieldCount + 12;
        inst.pcStateManager.accessingField(field);
        return inst.sendHeartbeat;
    }

    /**
     * Update sendHeartbeat.
     */
    private static final void pcSetsendHeartbeat(SentinelConfig inst, boolean val) {
        if (inst.pcStateManager == null) {
            inst.sendHeartbeat = val;
            return;
        }
        inst.pcStateManager.settingBooleanField(inst, pcInheritedFieldCount + 12,
            inst.sendHeartbeat, val, 0);
    }    
    
    
    /**
     * Access sendLogs.
     */
    private static final boolean pcGetsendLogs(SentinelConfig inst) {
        if (inst.pcStateManager == null)
            return inst.sendLogs;
        int field = pcInheritedFieldCount + 13;
        inst.pcStateManager.accessingField(field);
        return inst.sendLogs;
    }

    /**
     * Update sendLogs.
     */
    private static final void pcSetsendLogs(SentinelConfig inst, boolean val) {
        if (inst.pcStateManager == null) {
            inst.sendLogs = val;
            return;
        }
        inst.pcStateManager.settingBooleanField(inst, pcInheritedFieldCount + 13,
            inst.sendLogs, val, 0);
    }    
    
    
    /**
     * Access sendMessageMetadata.
     */
    private static final boolean pcGetsendMessageMetadata(SentinelConfig inst) {
        if (inst.pcStateManager == null)
            return inst.sendMessageMetadata;
        int field = pcInheritedFieldCount + 14;
        inst.pcStateManager.accessingField(field);
        return inst.sendMessageMetadata;
    }

    /**
     * Update sendMessageMetadata.
     */
    private static final void pcSetsendMessageMetadata(SentinelConfig inst, boolean val) {
        if (inst.pcStateManager == null) {
            inst.sendMessageMetadata = val;
            return;
        }
        inst.pcStateManager.settingBooleanField(inst, pcInheritedFieldCount + 14,
            inst.sendMessageMetadata, val, 0);
    }    
    

    /* (non-Javadoc)
     * @see org.apache.openjpa.enhance.PersistenceCapable#pcIsDetached()
     */
    public Boolean pcIsDetached() {
        // Returns TRUE, FALSE or null (unknown). An attached manager decides outright. Otherwise,
        // a detached state other than the DESERIALIZED marker, a nonzero version, or a previously
        // set version each mean TRUE. For a brand-new instance (no manager, null detached state,
        // version 0, pcVersionInit false), the result is null.
        if (pcStateManager != null) {
            if (pcStateManager.isDetached()) {
                return Boolean.TRUE;
            } else {
                return Boolean.FALSE;
            }
        }
        if (pcGetDetachedState() != null &&
            pcGetDetachedState() != PersistenceCapable.DESERIALIZED)
            return Boolean.TRUE;
        if (jpaVersion != 0)
            return Boolean.TRUE;
        if (pcVersionInit)
            return Boolean.TRUE;
        return null;
    }

    /**
     * Access the detached state field for this instance.
     */
    public Object pcGetDetachedState() {
        return pcDetachedState;
    }

    /**
     * Replace the detached state for this instance.
     */
    public void pcSetDetachedState(Object state) {
        // Stored as given, with no check; pcIsDetached compares this value against
        // PersistenceCapable.DESERIALIZED.
        this.pcDetachedState = state;
    }

    /**
     * Contains the detached state instance for this instance.
     */
    private transient Object pcDetachedState;

    /**
     * Custom read object. 
     */
    @Override
    public void readExternal(ObjectInput stream)
        throws IOException, ClassNotFoundException {
        // The read order must mirror writeExternal exactly: the unmanaged hook, then the detached
        // state, then the state manager object, then the fifteen fields in index order. Fields are
        // assigned raw, and eventTypes is not in the stream, so it starts empty and is refilled by
        // getEventTypes.
        pcReadUnmanaged (stream);
        pcSetDetachedState(stream.readObject());
        // Goes through pcReplaceStateManager; on a freshly constructed instance no manager is
        // attached yet, so the value read (null when the writer was unattached) is stored
        // directly.
        pcReplaceStateManager((StateManager) stream.readObject());
     	this.checkForCongestion = stream.readBoolean();
     	this.congestionLevel = stream.readInt();
     	this.engageThrottle = stream.readBoolean();
     	this.heartbeatDelay = stream.readInt();
     	this.jpaId = stream.readLong();
     	this.jpaVersion = stream.readInt();
     	this.powerOn = stream.readBoolean();
     	this.primaryHost = (String)stream.readObject();
     	this.primaryPort = stream.readInt();
     	this.queueSize = stream.readInt();
     	this.secondaryHost = (String)stream.readObject();
     	this.secondaryPort = stream.readInt();
     	this.sendHeartbeat = stream.readBoolean();
     	this.sendLogs = stream.readBoolean();
     	this.sendMessageMetadata = stream.readBoolean();
    }

    /**
     * Override as needed to read fields that are unmanaged.
     */
    protected void pcReadUnmanaged(ObjectInput oi)
        throws IOException, ClassNotFoundException {
    }

    /**
     * Custom write object.
     */
    @Override
    public void writeExternal(ObjectOutput stream)
        throws IOException {
        // When attached, the state manager's writeDetached may write the whole object and return
        // true, which ends the method before any field is written here. When unattached, the
        // detached state and a null placeholder for the state manager are written so that
        // readExternal's two readObject calls line up.
        pcWriteUnmanaged (stream);
        if (pcStateManager != null) {
            if (pcStateManager.writeDetached(stream))
                return;
        } else {
            stream.writeObject(pcGetDetachedState());
            stream.writeObject(null);
        }
     	// Same order as readExternal reads them; the raw fields are written without notifying the
     	// state manager.
     	stream.writeBoolean(checkForCongestion);
     	stream.writeInt(congestionLevel);
     	stream.writeBoolean(engageThrottle);
     	stream.writeInt(heartbeatDelay);
     	stream.writeLong(jpaId);
     	stream.writeInt(jpaVersion);
     	stream.writeBoolean(powerOn);
     	stream.writeObject(primaryHost);
     	stream.writeInt(primaryPort);
     	stream.writeInt(queueSize);
     	stream.writeObject(secondaryHost);
     	stream.writeInt(secondaryPort);
     	stream.writeBoolean(sendHeartbeat);
     	stream.writeBoolean(sendLogs);
     	stream.writeBoolean(sendMessageMetadata);
    }

    /**
     * Override as needed to write fields that are unmanaged.
     */
    protected void pcWriteUnmanaged(ObjectOutput oo)
        throws IOException {
    }
}
