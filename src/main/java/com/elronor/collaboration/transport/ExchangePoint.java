package com.elronor.collaboration.transport;

import com.dalrolia.dmznode.DmzZone;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.BusinessProtocolsUtil;
import com.elronor.collaboration.Credentials;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.PartyHelper;
import com.elronor.collaboration.UsernamePasswordCredentials;
import com.elronor.collaboration.VisitException;
import com.elronor.collaboration.inlineprocessing.InlineProcessorList;
import com.elronor.collaboration.messagingprofile.DocumentService;
import com.elronor.collaboration.rules.ActionManager;
import com.elronor.collaboration.rules.ActionNode;
import com.elronor.collaboration.rules.CollaborationManager;
import com.elronor.collaboration.rules.CollaborationNode;
import com.elronor.collaboration.rules.DecisionNode;
import com.elronor.collaboration.transport.security.FirewallNavigation;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.lang.Copyable;
import com.elronor.lang.Refreshable;
import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.persistence.util.PostTransactionAction;
import com.elronor.util.GINetUtil;
import com.elronor.util.UnitOfTime;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.Version;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.Dependent;
import org.apache.openjpa.persistence.ElementDependent;
import org.apache.openjpa.persistence.jdbc.DiscriminatorStrategy;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;
import org.apache.openjpa.util.UserException;

/**
 * Base class of all exchange points.
 */
@Entity
@Table(name="ExchangePoints")
@DiscriminatorColumn(name="Class")
@DiscriminatorStrategy("class-name")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value={"DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL", "UWF_UNWRITTEN_FIELD"},
  justification="false findbugs alerts for 'pcIsDetached' at line -1")
public abstract class ExchangePoint extends AbstractPersistableObject
                                    implements Copyable, Refreshable, PersistenceCapable, Externalizable {

    /**
     * Default logger for this class
     */
    public static final Logger logger = Logger.getLogger( ExchangePoint.class );

    /**
     * The name of the enabled property.
     */
    public static final String ENABLED_ATTR = "enabled";

    /**
     * The name of the integration property.
     */
    public static final String INTEGRATION_ATTR = "integration";

    /**
     * The name of the consumption properties property.
     */
    public static final String CONSUMPTION_PROPS_ATTR = "consumptionProps";

    /**
     * The name of the party property.
     */
    public static final String PARTY_ATTR = "party";

    /**
     * The name of the oid address property.
     */
    public static final String OID_ADDR = "jpaId";

    /**
     * The name of the class address property.
     */
    public static final String CLASSNAME_ATTR = "className";

    /**
     * The name of the friendly name property.
     */
    public static final String FRIENDLY_NAME_ATTR = "friendlyName";

    /**
     * The Oid, long identifier.
     */
    @Id
    @Column(name="OID")
    @GeneratedValue
    public long jpaId;

    /**
     * Version used by JPA.
     */
    @Version
    @Column(name="JdoVersion")
    public int jpaVersion;

    /**
     * The transport-specific url of this exchange point.  This might
     * be a remote host name or ip address.
     */
    @Column(name="Url")
    public String url;

    /**
     * The transport-specific remote url of this exchange point.  This might
     * be a remote host name or ip address.
     */
    @Column(name="RemoteUrl")
    public String remoteUrl;

    /**
     * The maximum number of messages that may be sent in a single connection
     * to the exchange point.  This value must be at least 1.
     */
    @Column(name="MaxMessagesPerConnection")
    public int maxMessagesPerConnection = 1;

    /**
     * The maximum number of connections that can be established to
     * this exchange point at a time.
     */
    @Column(name="MaxConcurrentConnections")
    public int maxConcurrentConnections;

    /**
     * The maximum size of consumable files.
     */
    @Column(name="MaxConsumableFileSize")
    public long maxConsumableFileSize;

    /**
     * The indication of whether consumable file sizes are restricted.
     */
    @Column(name="RestrictConsumableFileSize")
    public boolean restrictConsumableFileSize = false;

    /**
     * whether or not to do a back up before processing
     */
    @Column(name="DoBackup")
    public boolean doBackup;

    /**
     * whether or not messages are held for pickup
     */
    @Column(name="HoldMessagesForPickup")
    public boolean holdMessagesForPickup = false;

    /**
     * whether or not community message delivery is used
     */
    @Column(name="UseCommunityMessageDelivery")
    public boolean useCommunityMessageDelivery = false;

    /**
     * the number of times a producer will try to resend a message
     */
    @Column(name="Retries")
    public int retries = 3;

    /**
     * Security configuration for the exchange point.
     */
    @JoinColumn(name="SecurityOID", nullable=false)
    @OneToOne(cascade={CascadeType.PERSIST,CascadeType.REMOVE}, fetch=FetchType.LAZY)
    @Dependent(true)
    public ExchangePointSecurity security;

    /**
     * Contains all the configuration required to consume data from an exchange point.
     */
    @JoinColumn(name="ConsumptionPropertiesOID", nullable=false)
    @OneToOne(cascade={CascadeType.PERSIST,CascadeType.REMOVE}, fetch=FetchType.LAZY)
    @Dependent(true)
    public ConsumptionProperties consumptionProps;

    /**
     * indicates whether the data contained in this exchange point should be
     * stored into a repository
     */
    @Column(name="Integration")
    public boolean integration;

    /**
     * The post-processing script of the exchange point.
     */
    @Column(name="PostProcessingScript")
    public String postProcessingScript;

    /**
     * Identifies the state of the exchange point.
     */
    @Column(name="Enabled")
    public boolean enabled;

    /**
     * The private exchange point belonging to this exchange point; it is removed
     * together with this exchange point.
     */
    @OneToOne(cascade={CascadeType.PERSIST,CascadeType.REMOVE}, fetch=FetchType.LAZY)
    @JoinColumn(name="PrivateExchangePointOID", nullable=false)
    @Dependent(true)
    public ExchangePoint privateExchangePoint;

    /**
     * Whether listeners are notified when this exchange point is stored or removed.
     */
    @Column(name="NotifyListeners")
    public boolean notifyListeners = true;

    /**
     * The list of inline processors for this exchange point.
     */
    @OneToOne(cascade={CascadeType.PERSIST,CascadeType.REMOVE}, fetch=FetchType.LAZY)
    @JoinColumn(name="InlineProcessorListOID", nullable=false)
    @Dependent(true)
    public InlineProcessorList inlineProcessors = new InlineProcessorList();

    /**
     * The list of inline post-processors for this exchange point
     */
    @OneToOne(cascade={CascadeType.PERSIST,CascadeType.REMOVE}, fetch=FetchType.LAZY)
    @JoinColumn(name="InlinePostProcessorListOID", nullable=false)
    @Dependent(true)
    public InlineProcessorList inlinePostProcessors = new InlineProcessorList();

    /**
     * The friendly name of the exchange point.
     */
    @Column(name="FriendlyName")
    public String friendlyName;

    /**
     * List of the exchange point schedules.
     */
    @JoinColumn(name="ExchangePointOID", nullable=false)
    @OneToMany(cascade={CascadeType.PERSIST,CascadeType.REMOVE}, fetch=FetchType.LAZY)
    @ElementDependent(true)
    public List<ExchangePointSchedule> schedule;

    /**
     * Party associated to this exchange point.
     */
    @OneToOne(cascade=CascadeType.PERSIST, fetch=FetchType.LAZY)
    @JoinColumn(name="PartyOID")
    public Party party;

    /**
     * DMZ zone information
     */
    @OneToOne(cascade=CascadeType.PERSIST, fetch=FetchType.LAZY)
    @JoinColumn(name="DmzZoneOID")
    public DmzZone dmzZone;

    /**
     * Document service associated to this exchange point.
     */
    @OneToOne(cascade=CascadeType.PERSIST, fetch=FetchType.LAZY)
    @JoinColumn(name="DocumentServiceOID")
    public DocumentService documentService;

    // Holds the changes recorded by the setters since the last reset. It is null until the first
    // change and is not serialized.
    private transient ExtendedEventContent changes;
    
    /**
     * the source exchange point that this instance was copied from - null means it was not copied
     */
    private transient DataStoreIdentity<ExchangePoint> sourceExchangePoint;
    // Set only by copyInto, to the source's id. getObjectId prefers it over this instance's own
    // identity.
    private transient Long objectId;

    /**
     * Indicates whether this exchange point is <b>newly created</b> in the system
     */
    private transient boolean isNew = false;
    
    /**
     * Metadata template property values that should be extracted from inbound messages.
     */
    @OneToOne(cascade={CascadeType.PERSIST,CascadeType.REMOVE}, fetch=FetchType.LAZY)
    @JoinColumn(name="MetadataTemplateConsumptionOID", nullable=false)
    @Dependent(true)
    public MetadataTemplateConsumptionProperties metadataTemplateConsumption;
    
    // Read-only mirror of the Class discriminator column, which the class-name strategy fills with
    // the entity's class name. JPA never writes the column from this field.
    @Column(name="Class", insertable=false, updatable=false)
    public String className;
    
    /**
     * True if this ExchangePoint is consuming Sequenced Messages
     */
    @Column(name="IsSequenced")
    public boolean isSequenced;
    
    /**
     * The amount of time we will wait for messages to arrive before releasing the ones we have 
     * currently held
     */
    @Column(name="SequenceTimeout")
    public long sequenceTimeout = 60000;
    
    // Derived from getUrlForDisplay on every store.
    @Column(name="FriendlyUrl")
    public String friendlyUrl;
    
    /**
     * The protocol owning this exchange point.
     */
    @OneToOne(fetch=FetchType.LAZY, mappedBy="exchangePoint")
    public BusinessProtocol owningProtocol;
    
    /**
     * A fingerprint that will uniquely identify an ExchangePoint based on certain fields
     */
    @Column(name="UniquenessFingerprint")
    public int fingerprint = 0;
    
    /**
     * @return jpaId
     */
    public long getJpaId() {
        // Field reads go through the pc accessors so that the state manager sees each access.
        return pcGetjpaId(this);
    }
    /**
     * @return jpaVersion
     */
    public int getJpaVersion() {
        return pcGetjpaVersion(this);
    }
    /**
     * @return String id as a string or null if the id can't be retreived
     */
    public String getIdAsString() {
        // Returns null both when there is no identity and when the identity holds no object id
        // yet.
        DataStoreIdentity dsi = getIdentity();
        if (dsi != null) {
            Long objId = dsi.getObjectId();
            if (objId != null) {
                return objId.toString();
            }
            else {
                return null;
            }
        }
        else {
            return null;
        }
    }
    
    // This is @Transient for JPA but not transient for Java, so writeExternal still carries it.
    // When true, preRemove skips the collaboration rule cleanup.
    @Transient
    private boolean duringImport = false;

    /**
     * Constructor
     */
    protected ExchangePoint() {
    }

    public ExchangePoint getPrivateExchangePoint() {
        return pcGetprivateExchangePoint(this);
    }

    public void setPrivateExchangePoint(ExchangePoint privateExchangePoint) {
        pcSetprivateExchangePoint(this, privateExchangePoint);
    }

    public DataStoreIdentity<ExchangePoint> getSourceExchangePointIdentity() {
        return sourceExchangePoint;
    }
    
    public ExchangePoint getSourceExchangePoint() {
        // Looked up in the current entity manager on each call. Returns null if this instance was
        // never a copy.
        return (sourceExchangePoint == null) ? null : sourceExchangePoint.find(PersistenceUtil.currentEntityManager());
    }
    
    public Long getObjectId() {
        // An id handed over by copyInto takes precedence over this instance's own identity.
        if (objectId != null) {
            return objectId;
        }
        if (getIdentity() != null) {
                return getIdentity().getObjectId();
        }
        return null;
    }

    /**
     * @return the party owning this exchange point
     */
    public Party getOwningParty() {
        // Returns the party as managed by this entity's own entity manager.
        return PersistenceUtil.getManagedInstance( getEntityManager(), pcGetparty(this) );
    }
    /**
     * @param party
     */
    public void setOwningParty( final Party party ) {
        pcSetparty(this, party);
    }
    /**
     * Get the inline processor list for this exchange point.
     *
     * @return the inline processor list for this exchange point
     */
    public InlineProcessorList getInlineProcessors() {
        return pcGetinlineProcessors(this);
    }

    /**
     * Set the inline processor list for this exchange point.
     *
     * @param processorList the inline processor list for this exchange point
     */
    public void setInlineProcessors( final InlineProcessorList processorList ) {
        pcSetinlineProcessors(this, processorList);
    }

    /**
     * Get the inline post-processor list for this exchange point.
     *
     * @return the inline post-processor list for this exchange point
     */
    public InlineProcessorList getInlinePostProcessors() {
        return pcGetinlinePostProcessors(this);
    }

    /**
     * Set the inline post-processor list for this exchange point.
     * @param inlineProcessorList the inline post-processor list for this exchange point
     */
    public void setInlinePostProcessors(
            final InlineProcessorList inlineProcessorList ) {
        pcSetinlinePostProcessors(this, inlineProcessorList);
    }

    /**
     * Tests if this exchange point has been modified from the source exchange point if there is one
     * 
     * @return true if there is a source exchange point and its url differs from this one's
     */
    public boolean modifiedFromSource() {
        
        // Only the effective url is compared, via getUrl, which falls back to remoteUrl when url
        // is blank. Example: a source with a blank url and remoteUrl "a" against this url "a" is
        // not modified.
        ExchangePoint sourceEp = getSourceExchangePoint();
        
        if (sourceEp == null) {
            return false;
        }
        if (sourceEp.getUrl() == null) {
            return (this.getUrl() != null);
        } else {
            return !(sourceEp.getUrl().equals(this.getUrl()));
        }
    }

    /**
     * Copies this instance into another ExchangePoint instance.
     *
     * @param destination the instance into which to copy this instance.
     */
    public void copyInto(final Object destination) {
        // A null destination is ignored. Any other object that is not an ExchangePoint throws
        // ClassCastException.
        if (destination == null) {
            return;
        }

        final ExchangePoint theCopy = (ExchangePoint) destination;
        // Fields not set below keep the destination's values, e.g. privateExchangePoint,
        // documentService, the consumable-file-size settings, notifyListeners and fingerprint.
        pcSetfriendlyName(theCopy, pcGetfriendlyName(this));
        pcSeturl(theCopy, pcGeturl(this));
        pcSetfriendlyUrl(theCopy, pcGetfriendlyUrl(this));
        pcSetremoteUrl(theCopy, pcGetremoteUrl(this));
        pcSetmaxMessagesPerConnection(theCopy, pcGetmaxMessagesPerConnection(this));
        pcSetmaxConcurrentConnections(theCopy, pcGetmaxConcurrentConnections(this));
        pcSetdoBackup(theCopy, pcGetdoBackup(this));
        pcSetholdMessagesForPickup(theCopy, pcGetholdMessagesForPickup(this));
        pcSetuseCommunityMessageDelivery(theCopy, pcGetuseCommunityMessageDelivery(this));
        pcSetretries(theCopy, pcGetretries(this));
        pcSetintegration(theCopy, pcGetintegration(this));
        pcSetpostProcessingScript(theCopy, pcGetpostProcessingScript(this));
        pcSetenabled(theCopy, pcGetenabled(this));
        // The party is shared by reference, not copied.
        pcSetparty(theCopy, pcGetparty(this));
        pcSetisSequenced(theCopy, pcGetisSequenced(this));
        pcSetsequenceTimeout(theCopy, pcGetsequenceTimeout(this));
        if (pcGetsecurity(this) != null) {
            // Dependent objects are copied through copy(), so the destination gets its own
            // instances.
            pcSetsecurity(theCopy, (ExchangePointSecurity) pcGetsecurity(this).copy());
         }
        if (pcGetconsumptionProps(this) != null) {
            pcSetconsumptionProps(theCopy, (ConsumptionProperties) pcGetconsumptionProps(this).copy());
        }

         // The source is fixed on this instance the first time it is copied, and copies of copies
         // inherit it. Every copy in a chain therefore points at the first original.
         if (sourceExchangePoint == null) {
            sourceExchangePoint = DataStoreIdentity.getDataStoreIdentity(this);
         }
         theCopy.sourceExchangePoint = sourceExchangePoint;
                
        if (pcGetinlineProcessors(this) != null) {
            pcSetinlineProcessors(theCopy, (InlineProcessorList) pcGetinlineProcessors(this).copy());
        }
        if (pcGetinlinePostProcessors(this) != null) {
            pcSetinlinePostProcessors(theCopy, (InlineProcessorList) pcGetinlinePostProcessors(this).copy());
        }
        if (pcGetschedule(this) != null) {
            // The destination gets a fresh list of copied entries. A null schedule here leaves the
            // destination's schedule as it was.
            pcSetschedule(theCopy, new ArrayList<ExchangePointSchedule>());
            for (int i = 0; i < pcGetschedule(this).size(); i++) {
                pcGetschedule(theCopy).add((ExchangePointSchedule) ((ExchangePointSchedule) pcGetschedule(this).get(i)).copy());
            }
        }
        // The copy gets this instance's id, so getObjectId on the copy returns the source id even
        // before the copy has an identity of its own.
        if (getIdentity() != null)
            theCopy.objectId = getIdentity().getObjectId();
        
        if (getDmzZone() != null) {
            // The DMZ zone is shared by reference, not copied.
            pcSetdmzZone(theCopy, pcGetdmzZone(this));
        }
        
        if (pcGetmetadataTemplateConsumption(this) != null) {
            pcSetmetadataTemplateConsumption(theCopy, (MetadataTemplateConsumptionProperties) pcGetmetadataTemplateConsumption(this).copy());
        }
    }

    /**
     * Update all cached, serialized properties with the newly correct values
     * @see Refreshable#refreshDeep()
     * @see ConsumptionProperties#refreshDeep()
     * @see ExchangePointSecurity#refreshDeep()
     */
    public void refreshDeep() {
        if (getExchangePointSecurity() != null){
            getExchangePointSecurity().refreshDeep();
        }
        if (getConsumptionProps() != null ){
            getConsumptionProps().refreshDeep();
        }
    }

    /**
     * The type of transport function an exchange point is configured for.
     *
     * @return the type of transport function the exchange point is configured for
     */
    public abstract String getTransportType();

    /**
     * The type of transport function an exchange point is configured for,
     * broken into parts so that its displayed as 2 words.  (ie. 'File Transfer')
     *
     * @return the type of transport function as a user readable string
     */
    public String getTypeForDisplay() {
        return ExchangePointType.getTypeForDisplay(getTransportType());
    }



    /**
     * Get the friendly name of the exchange point.
     *
     * @return the friendly name of the exchange point
     */
    public String getFriendlyName() {
        return pcGetfriendlyName(this);
    }

    /**
     * Set the friendly name of the exchange point.
     *
     * @param friendlyName the friendly name of the exchange point
     */
    public void setFriendlyName(final String friendlyName) {
        pcSetfriendlyName(this, friendlyName);
    }

    /**
     * @return The transport-specific url of this exchange point.  This might
     * be a remote host name or ip address.  If the URL is blank, 
     * the remote URL is returned instead.
     */
    public String getUrl() {
        // Blank means null, empty or whitespace only. Example: url " " with remoteUrl "host" gives
        // "host". getRemoteUrl falls back the other way, so both can return the same value.
        return StringUtils.isBlank(pcGeturl(this)) ? pcGetremoteUrl(this) : pcGeturl(this);
    }
    
    /**
     * @return the value at the url field, which might be empty, or null
     */
    public String getUrlSpecifically() {
        return pcGeturl(this);
    }

    /**
     * Set the transport-specific url of this exchange point.  This might
     * be a remote host name or ip address.
     *
     * @param url transport-specific url of this exchange point
     */
    public void setUrl(final String url) {
        pcSeturl(this, url);
        addChange("SetUrl", url);
    }
    /**
     * @return A description of the url of the exchange point. the
     * url may be to a remote or local, depending on if the target transport
     * has a local address
     * @see ExchangePoint#getUrl()
     */
    public abstract String getUrlForDisplay();
    /**
     * @return The transport-specific remote url of this exchange point.
     * This might be a remote host name or ip address.  If the remote url
     * is blank, the url is returned instead.
     */
    public String getRemoteUrl() {
        // This mirrors getUrl: a blank remote url falls back to url.
        if (StringUtils.isBlank(pcGetremoteUrl(this))){
            return pcGeturl(this);
        }
        else {
            return pcGetremoteUrl(this);
        }
    }
    /**
     * @return the value at the field, which may be empty or null
     */
    public String getRemoteUrlSpecifically() {
        return pcGetremoteUrl(this);
    }

    /**
     * Set the transport-specific remote url of this exchange point.  This might
     * be a remote host name or ip address.
     *
     * @param remoteUrl the transport-specific remote url of this exchange point
     */
    public void setRemoteUrl(final String remoteUrl) {
        pcSetremoteUrl(this, remoteUrl);
        addChange("SetRemoteUrl", remoteUrl);
    }

    /**
     * Get the maximum number of messages that may be sent in a single connection
     * to the exchange point.  This value must be at least 1.
     *
     * @return the maximum number of messages that may be sent in a single connection
     *          to the exchange point
     */
    public int getMaxMessagesPerConnection() {
        return pcGetmaxMessagesPerConnection(this);
    }

    /**
     * Set the maximum number of messages that may be sent in a single connection
     * to the exchange point.  This value must be at least 1.
     *
     * @param maxMessagesPerConnection the maximum number of messages that may be sent in a single connection
     *          to the exchange point
     */
    public void setMaxMessagesPerConnection(
            final int maxMessagesPerConnection) {
        pcSetmaxMessagesPerConnection(this, maxMessagesPerConnection);
        addChange("SetMaxMessagesPerConnection", maxMessagesPerConnection);
    }

    /**
     * Returns the maximum size in bytes of consumable files.
     * @return consumable file size
     */
    public long getMaxConsumableFileSize() {
        return pcGetmaxConsumableFileSize(this);
    }

    /**
     * Sets the maximum size in bytes of consumable files.
     * @param maxConsumableFileSize maximum consumable file size
     */
    public void setMaxConsumableFileSize(long maxConsumableFileSize) {
        pcSetmaxConsumableFileSize(this, maxConsumableFileSize);
        addChange("setMaxConsumableFileSize", maxConsumableFileSize);
    }

    /**
     * Returns whether the consumable file size is restricted.
     * @return true if the consumable file size is restricted; false otherwise
     * @see #setRestrictConsumableFileSize(boolean)
     * @see #setMaxConsumableFileSize(long)
     * @see #getMaxConsumableFileSize()
     */
    public boolean isConsumableFileSizeRestricted() {
        return pcGetrestrictConsumableFileSize(this);
    }

    /**
     * Sets the restriction on consumable file size.
     * @param restrictConsumableFileSize true to restrict the consumable file size; false to not restrict the file size
     * @see #isConsumableFileSizeRestricted()
     * @see #setMaxConsumableFileSize(long)
     * @see #getMaxConsumableFileSize()
     */
    public void setRestrictConsumableFileSize(
            boolean restrictConsumableFileSize) {
        pcSetrestrictConsumableFileSize(this, restrictConsumableFileSize);
        addChange("setRestrictConsumableFileSize", restrictConsumableFileSize);
    }
    
    public MetadataTemplateConsumptionProperties getMetadataTemplateConsumption() {
        return pcGetmetadataTemplateConsumption(this);
    }
    
    public void setMetadataTemplateConsumption(MetadataTemplateConsumptionProperties metadataTemplateConsumption) {
        pcSetmetadataTemplateConsumption(this, metadataTemplateConsumption);
    }

    /**
     * Gets the number of times the producer will attempt to resend the message
     * @return int
     */
    public int getRetries() {
        return pcGetretries(this);
    }

    /**
     * Sets the number of times the producer will attempt to resend the message
     * @param retries
     */
    public void setRetries(final int retries) {
        pcSetretries(this, retries);
        addChange("SetRetries", retries);
    }

    /**
     * @return the security configuration for the exchange point
     */
    public ExchangePointSecurity getExchangePointSecurity() {
        return pcGetsecurity(this);
    }
    
    /**
     * Gets the username from the exchange point settings
     * @return the username as specified in the Security settings
     */
    public String getUsernameFromSettings() {
        String username = null;
        final ExchangePointSecurity securityInfo = getExchangePointSecurity();
        if (securityInfo != null) {
            final Credentials credentials = securityInfo.getCredentials();
            if (credentials != null) {
                final UsernamePasswordCredentials usernameAndPassword
                        = credentials.getUsernamePasswordCredentials();
                if (usernameAndPassword != null) {
                    username = usernameAndPassword.getUsername();
                }
            }
        }
        return username;
    }

    /**
     * @param security the security configuration for the exchange point
     */
    public void setExchangePointSecurity(
            final ExchangePointSecurity security) {
        // The previous security object is removed only when a different instance replaces it; null
        // also removes it. Passing the current instance changes nothing, but a change is still
        // recorded.
        if (pcGetsecurity(this) != null && pcGetsecurity(this) != security) {
            pcGetsecurity(this).remove();
            pcSetsecurity(this, null);
        }
        pcSetsecurity(this, security);

        addChange("SetSecurity", security);
    }

    /**
     * @return the consumption properties for the exchange point
     */
    public ConsumptionProperties getConsumptionProps() {
        return pcGetconsumptionProps(this);
    }

    /**
     * @param consumptionProps the consumption properties for the exchange point
     */
    public void setConsumptionProps( final ConsumptionProperties consumptionProps ) {
        pcSetconsumptionProps(this, consumptionProps);
        addChange("SetConsumptionProperties", consumptionProps);
    }

    /**
     * Get the maximum number of allowed concurrent connections for this exchange point.
     *
     * @return the maximum number of allowed concurrent connections for this exchange point
     */
    public int getMaxConcurrentConnections() {
        return pcGetmaxConcurrentConnections(this);
    }

    /**
     * Set the maximum number of allowed concurrent connections for this exchange point.
     *
     * @param maxConcurrentConnections the maximum number of allowed concurrent connections for this exchange point
     */
    public void setMaxConcurrentConnections(final int maxConcurrentConnections) {
        pcSetmaxConcurrentConnections(this, maxConcurrentConnections);
        addChange("SetMaxConcurrentConnections", maxConcurrentConnections);
    }

    /**
     * Set whether a backup should be done before processing.
     *
     * @param backup whether to backup the message before processing
     */
    public void setDoBackup(final boolean backup) {
        pcSetdoBackup(this, backup);
        addChange("SetDoBackup", backup);
    }

    /**
     * Get whether a backup should be done before processing.
     *
     * @return whether a backup is to be done
     */
    public boolean getDoBackup() {
        return pcGetdoBackup(this);
    }

    /**
     * Specifies if this Exchange Point is consuming Sequenced Messages
     * 
     * @return the isSequenced
     */
    public boolean isSequenced() {
        return pcGetisSequenced(this);
    }

    /**
     * @param isSequenced the isSequenced to set
     */
    public void setIsSequenced(boolean isSequenced) {
        pcSetisSequenced(this, isSequenced);
        addChange("SetIsSequenced", isSequenced);
    }

    /**
     * Returns the maximum amount of time we will wait for messages to arrive in this sequence.
     * 
     * @return the sequenceTimeout
     */
    public UnitOfTime getSequenceTimeout() {
        // The default of 60000 milliseconds is one minute.
        return UnitOfTime.createMilliseconds(pcGetsequenceTimeout(this));
    }

    /**
     * @param sequenceTimeout the sequenceTimeout to set
     */
    public void setSequenceTimeout(UnitOfTime sequenceTimeout) {
        // Stored as milliseconds, and the change is recorded in milliseconds too. sequenceTimeout
        // must not be null.
        pcSetsequenceTimeout(this, sequenceTimeout.toMilliseconds());
        addChange("SetSequenceTimeout", pcGetsequenceTimeout(this));
    }

    /**
     * Returns the property for the "hold messages for pickup" setting
     * @return true or false
     */
    public boolean shouldHoldMessagesForPickup() {
        return pcGetholdMessagesForPickup(this);
    }
 
    /**
     * Sets the hold messages for pickup property
     * @param holdMessagesForPickup true or false
     */
    public void setHoldMessagesForPickup(boolean holdMessagesForPickup) {
        pcSetholdMessagesForPickup(this, holdMessagesForPickup);
        addChange("SetHoldMessagesForPickup", holdMessagesForPickup);
    }
    
    /**
     * @return the useCommunityMessageDelivery property
     */
    public boolean shouldUseCommunityMessageDelivery() {
        return pcGetuseCommunityMessageDelivery(this);
    }
 
    /**
     * @param useCommunityMessageDelivery the useCommunityMessageDelivery property to set
     */
    public void setUseCommunityMessageDelivery(boolean useCommunityMessageDelivery) {
        pcSetuseCommunityMessageDelivery(this, useCommunityMessageDelivery);
        addChange("SetUseCommunityMessageDelivery", useCommunityMessageDelivery);
    }

    /**
     * Get whether the data contained in this exchange point should be
     * stored into a repository.
     *
     * @return whether the data contained in this exchange point should be
     * stored into a repository
     */
    public boolean isIntegration() {
        return pcGetintegration(this);
    }

    /**
     * Set whether the data contained in this exchange point should be
     * stored into a repository.
     *
     * @param b whether the data contained in this exchange point should be
     * stored into a repository
     */
    public void setIntegration(boolean b) {
        pcSetintegration(this, b);
        addChange("SetIntegration", b);
    }

    public boolean isSynchronous() {
        return false;
    }

    /**
     * Get the name of the post-processing script for the inbound (consumption)
     * exchange point.
     *
     * @return the name of the post-processing script for the inbound exchange point
     */
    public String getPostProcessingScript() {
        return pcGetpostProcessingScript(this);
    }

    
    /**
     * Set the name of the post-processing script for the inbound (consumption)
     * exchange point.
     *
     * @param postProcessingScript the name of the post-processing script for the inbound exchange point
     */
    public void setPostProcessingScript(final String postProcessingScript) {
        pcSetpostProcessingScript(this, postProcessingScript);
        addChange("SetPostProcessingScript", postProcessingScript);
        
    }
    
    /**
     * Returns whether this exchange point is enabled.
     *
     * @return whether the exchange point is enabled
     */
    public boolean isEnabled() {
        return pcGetenabled(this);
    }

    /**
     * Sets whether this exchange point is enabled.
     *
     * @param enabled whether this exchange point is enabled
     */
    public void setEnabled(boolean enabled) {
        pcSetenabled(this, enabled);
        addChange("SetEnabled", enabled);
    }

    /**
     * This is used mainly for the purpose of whether or not we should allow certain transporttypes to
     * be enabled.  Moreover, this should return false if there is not enough information
     * to create a producer or consumer.
     * @param checkInboundCredentials whether for inbound account credentials should be verified
     * @return whether the exchange point defines is deemed 'ok' to work with
     */
    public boolean isComplete(boolean checkInboundCredentials) {
        boolean isComplete = true;
        
        // maxMessagesPerConnection below 1 fails, whatever the flag says.
        if (this.getMaxMessagesPerConnection() < 1 ) {
            return false;
        }

        // Credential and firewall checks run only when security exists and the flag is set. Absent
        // credentials, or credentials without a username/password part, pass.
        if (pcGetsecurity(this) != null && checkInboundCredentials) {
            final Credentials credentials = pcGetsecurity(this).getCredentials();

            if (credentials != null) {
                    final UsernamePasswordCredentials upCredentials = credentials.getUsernamePasswordCredentials();
                             
                    if (upCredentials != null) {
                        if (StringUtils.isBlank(upCredentials.getUsername()) || StringUtils.isBlank(upCredentials.getPassword())) {
                            return false;
                        }
                    }
            }
         
            // the firewall settings have to be complete as well
            if (!isFirewallComplete()) {
                return false;
            }                
        }
        
        // With no consumption properties the result is true once the checks above have passed.
        if (pcGetconsumptionProps(this) != null) {
            isComplete = pcGetconsumptionProps(this).isComplete();
        }
        
        // if any of the above is missing, the EP cannot work, so we should return false;
        return isComplete;
    }
    
    /**
     * Specialized handling for firewallnavigation
     * @return if it is complete
     */
    private boolean isFirewallComplete() {
        // Called only when security is non-null. Having no firewall counts as complete. A firewall
        // needs a host, and when it has username/password credentials, both username and password
        // must be non-blank.
        boolean isFirewallComplete = false;
        
        FirewallNavigation firewall = pcGetsecurity(this).getFirewall();
        if (firewall == null) {
            isFirewallComplete = true;
        } else {
            if (StringUtils.isBlank(firewall.getHost())) {
                return false;
            }
            
            Credentials firewallCred = firewall.getCredentials();
            if (firewallCred == null || firewallCred.getUsernamePasswordCredentials() == null) {
                isFirewallComplete = true;
            } else {
                 UsernamePasswordCredentials firewallUPC = firewallCred.getUsernamePasswordCredentials();
                 if (StringUtils.isBlank(firewallUPC.getUsername()) || StringUtils.isBlank(firewallUPC.getPassword())) {
                     isFirewallComplete = false;
                 } else {
                     isFirewallComplete = true;
                 }
            }
        }
        return isFirewallComplete;
    }

    /**
     * @return true if username && password are not null, and we are using UPC (not null also) in Security
     * @see #isComplete(boolean)
     */
    public boolean isComplete() {

        // Same as isComplete(true).
        return isComplete(true);
    }
    
    /**
     * @param isNew Is the exchange point 'newly created' in the system
     */
    public void setIsNew(boolean isNew) {
        // Not persisted. At preStore it decides whether an Added or an Updated event is published.
        this.isNew = isNew;
    }
    
    /**
     * @return Is the exchange point 'newly created' in the system?
     */
    public boolean isNew() {
        return isNew;
    }
    
    /**
     * @return DocumentService
     */
    public DocumentService getDocumentService() {
        return pcGetdocumentService(this);
    }
    
    /**
     * 
     * @param documentService
     */
    public void setDocumentService(DocumentService documentService) {
        pcSetdocumentService(this, documentService);
    }
    
    /**
     * Accepts a visitor
     * 
     * @param visitor the visitor to accept
     * @throws VisitException if there is a problem visiting
     */
    public abstract void accept(ExchangePointVisitor visitor) throws VisitException;
    
    /**
     * Create the fingerprint for this ExchangePoint
     * @return the fingerprint hashcode result
     */
    protected abstract int createFingerprint();
    
    /**
     * Retrieves a fingerprint that will uniquely identify an ExchangePoint based on certain fields
     * @return a unique fingerprint
     */
    public int getFingerprint() {
        
        // 0 marks a fingerprint not yet computed. If createFingerprint itself returns 0, the
        // fingerprint is recomputed on every call.
        if (pcGetfingerprint(this) == 0) {
            pcSetfingerprint(this, createFingerprint());
        }
        return pcGetfingerprint(this);
    }
    
    /**
     * Retrieves a fingerprint that will uniquely identify an ExchangePoint based on certain fields
     * @return a unique fingerprint, as String
     */
    public String getFingerprintAsString() {
        return (String.valueOf(getFingerprint()));
    }

    /**
     * Sets a fingerprint that will uniquely identify an ExchangePoint based on certain fields
     * @param fingerprint a fingerprint based on certain fields
     */
    public void setFingerprint(int fingerprint) {
        pcSetfingerprint(this, fingerprint);
    }
    
    /**
     * Determines whether or not the exchangePoint is ssl enabled
     * @return true or false
     */
    public boolean isSsl() {
        return false;
    }
    
    public boolean doesSupportDirectoryMapping() {
        return false;
    }
    
    /**
     * Determines if <code>list</code> already contains an ExchangePoint <code>exchangePoint</code>
     * @param list
     * @param exchangePointType
     * @return true if it contains an ExchangePoint with the transport type <code>exchangePoint</code>
     */
    protected boolean containsExchangePoint(List list, String exchangePointType) {
        // Every element must be an ExchangePoint with a non-null transport type. Only the
        // transport type is compared.
        for (final Object aList : list) {
            final ExchangePoint exchangePoint = (ExchangePoint) aList;
            if (exchangePoint.getTransportType().equals(exchangePointType)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Indication of whether the ProducerCoordinatorFactory should be used when
     * creating a producer for this transport type.
     * 
     * @return <code>true</code> if ProducerCoordinatorFactory should be used;
     *         <code>false</code> otherwise.
     */
    public boolean shouldUseProducerCoordinator() {
        return true;
    }
    
    /**
     * Indication of whether the ProducerCoordinatorFactory should track max
     * concurrent producers for this transport type.
     * 
     * @return <code>true</code> if num concurrent producers will be considered;
     *         <code>false</code> otherwise.
     */
    public boolean shouldTrackMaxConcurrent() {
        return true;
    }
    
    /**
     * Reset the changes that have been tracked since the last reset.
     */
    public void resetChanges() {
        this.changes = null;
    }
    
    /**
     * Retrieve the changes that have been tracked since the last reset.
     * 
     * @return the changes
     */
    public ExtendedEventContent getChanges() {
        return this.changes;
    }
    
    /**
     * Add a change to the currently tracked changes.
     * 
     * @param change the change
     */
    protected void addChange(final ExtendedEventContent change) {
        // changes stays null until the first change. resetChanges and getExtendedEventContent set
        // it back to null.
        if (changes == null) {
            changes = new ExtendedEventContent("Changes");
        }
        changes.add(change);
    }

    /**
     * Add an change to the currently tracked changes.
     * 
     * @param description the description of the change
     * @param value the value of the change
     */
    protected void addChange(final String description,
                             final Object value) {
        // String.valueOf turns a null value into the text "null".
        addChange(new ExtendedEventContent(description, String.valueOf(value)));
    }

    /**
     * Add an change to the currently tracked changes.
     * 
     * @param description the description of the change
     * @param value the value of the change
     */
    protected void addChange(final String description,
                             final int value) {
        // The primitive overloads route through the Object overload, so every value reaches the
        // event content as text.
        addChange(description, String.valueOf(value));
    }

    /**
     * Add an change to the currently tracked changes.
     * 
     * @param description the description of the change
     * @param value the value of the change
     */
    protected void addChange(final String description,
                             final long value) {
        addChange(description, String.valueOf(value));
    }

    /**
     * Add an change to the currently tracked changes.
     * 
     * @param description the description of the change
     * @param value the value of the change
     */
    protected void addChange(final String description,
                             final float value) {
        addChange(description, String.valueOf(value));
    }

    /**
     * Add an change to the currently tracked changes.
     * 
     * @param description the description of the change
     * @param value the value of the change
     */
    protected void addChange(final String description,
                             final boolean value) {
        addChange(description, String.valueOf(value));
    }

    /**
     * Add an change to the currently tracked changes.
     * 
     * @param description the description of the change
     */
    protected void addChange(final String description) {
        // A change with no value is recorded with an empty string.
        addChange(description, "");
    }

    /**
     * Retrieve the long network name of the local host.
     *
     * @return the localhost name
     */
    public static String getCanonicalLocalHost() {
        return GINetUtil.getInstance().getLongNetworkName();
        
    }
    
    /**
     * Retrieves the extended event content
     * @return eec an extended event content representation
     */
    protected ExtendedEventContent getExtendedEventContent() {
        // The tracked changes are consumed here. A second call returns the Info content without
        // the earlier changes, so call this once per event.
        final ExtendedEventContent eec =
             new ExtendedEventContent("Info")
                 .add("ExchangePoint", "transportType=" + getTransportType() 
                      + ", url=" + pcGeturl(this) + ", remoteUrl=" + pcGetremoteUrl(this))
                .add(getChanges());
         this.resetChanges();
         return eec;
    }
    
    /**
     * Retrieves the scheduled days that this exchange point
     * is meant to be on.
     * 
     * @return a List of exchange point schedule objects
     */
    public List<ExchangePointSchedule> getSchedule() {
        return pcGetschedule(this);
    }
    
    /**
     * @param schedule the days this exchange point is
     *                 meant to be on
     * @throws ExchangePointException 
     */
    public void setSchedule(List<ExchangePointSchedule> schedule) throws ExchangePointException {
        // Validation sorts the given list in place before it is stored. A rejected list leaves the
        // current schedule unchanged, but the argument may already be reordered.
        if (!isValidSchedule(schedule)) {
            throw new ExchangePointException("Invalid schedule specified.  Check your times to make sure they do not overlap");
        }
        pcSetschedule(this, schedule);
    }
    
    /**
     * Tests if this exchange point is scheduled on
     * 
     * @return true if this exchange point is scheduled on
     */
    public boolean isScheduledOn() {
        
        // if schedule is null, we are always running
        if (pcGetschedule(this) == null || pcGetschedule(this).size() == 0) {
            // A null or empty schedule means the exchange point is always on.
            return true;
        }
        
        Calendar currentTime = Calendar.getInstance();
        int dayOfWeek = currentTime.get(Calendar.DAY_OF_WEEK);
        // Minutes since midnight, e.g. 14:35 gives 14 * 60 + 35 = 875.
        int timeOfDay = currentTime.get(Calendar.HOUR_OF_DAY) * 60 + currentTime.get(Calendar.MINUTE);
        
        // Start is inclusive and end is exclusive, both in minutes since midnight. Example: at
        // 17:00 a 09:00-17:00 entry gives timeOfDay 1020, which is not below its end of 1020, so
        // the exchange point no longer counts as on.
        for (ExchangePointSchedule currentSchedule : (List<ExchangePointSchedule>) pcGetschedule(this)) {
            if (currentSchedule.getDayOfWeek() == dayOfWeek) {
                if (timeOfDay >= (currentSchedule.getStartHour() * 60 + currentSchedule.getStartMinute()) &&
                        timeOfDay < currentSchedule.getEndHour() * 60 + currentSchedule.getEndMinute()) {
                    return true;
                }
            }
        }
        
        // special case for schedules that go until 11:59pm, and the start of the next
        // day starts at 12:00am.  For these, we will treat them as one large schedule
        // for the purpose if determining if we are scheduled on.
        if (currentTime.get(Calendar.HOUR_OF_DAY) == 23 && currentTime.get(Calendar.MINUTE) == 59) {
            // we need to see if the start time of the schedule of tomorrow matches up
            // with the end time of todays schedule.
            List<ExchangePointSchedule> todaysSched = getScheduleForSpecificDay(dayOfWeek);
            // Because the end is exclusive, an entry ending at 23:59 never covers the minute 23:59
            // itself. That minute counts as on only when today has entries and tomorrow's first
            // entry starts at 00:00.
            if (todaysSched.isEmpty()) {
                return false;
            }
            // Calendar numbers weekdays from SUNDAY (1) to SATURDAY (7), so the day after Saturday
            // wraps to 1.
            List<ExchangePointSchedule> tomorrowsSched = getScheduleForSpecificDay((dayOfWeek == Calendar.SATURDAY) ? 1 : (dayOfWeek + 1));
            if (tomorrowsSched.isEmpty()) {
                return false;
            }
            
            // Relies on the sorted order from getScheduleForSpecificDay: only today's last entry
            // and tomorrow's first entry are compared.
            ExchangePointSchedule lastScheduleOfToday = todaysSched.get(todaysSched.size() - 1);
            ExchangePointSchedule firstScheduleOfTomorrow = tomorrowsSched.get(0);
            if (lastScheduleOfToday.getEndHour() == 23 && lastScheduleOfToday.getEndMinute() == 59 &&
                    firstScheduleOfTomorrow.getStartHour() == 0 && firstScheduleOfTomorrow.getStartMinute() == 0) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Retrieves the date that this exchange point is next scheduled to run
     * 
     * @return the date that this exchange point is next scheduled to start
     *  or <code>null</code> if there are no schedules
     */
    public Date getNextScheduledStartDate() {

        // no schedule == always on, so there is no start date
        if (pcGetschedule(this) == null || pcGetschedule(this).isEmpty()) {
            // Both null and empty schedules mean always on, so there is no start date.
            return null;
        }

        ExchangePointSchedule sched = null;
        Calendar currentDate = Calendar.getInstance();
        int currentDay = currentDate.get(Calendar.DAY_OF_WEEK);
        int currentHour = currentDate.get(Calendar.HOUR_OF_DAY);
        int currentMinute = currentDate.get(Calendar.MINUTE);
        
        // first, grab anything on the same day that starts sometime *after* right now
        // only one can be chosen, so we will record the first found one and get out
        List<ExchangePointSchedule> todaySched = getScheduleForSpecificDay(currentDay);
        // Only a start strictly after the current minute counts. An entry starting this very
        // minute is skipped here; if nothing else qualifies it comes round again below and
        // buildDateFromSchedule moves it a week ahead.
        if (!todaySched.isEmpty()) {
            for (final ExchangePointSchedule aTodaySched : todaySched) {
                ExchangePointSchedule aSchedule = aTodaySched;
                // starts sometime later today
                if ((aSchedule.getStartHour() * 60 + aSchedule.getStartMinute()) > (currentHour * 60 + currentMinute)) {
                    sched = aSchedule;
                    // The first later entry in sorted order wins.
                    break;
                }
            }
        }
        
        // if we didn't find anything on the same day, then we continue with the following days
        if (sched == null) {
            // The list is a fresh one from getScheduleForSpecificDay, so clearing it touches no
            // stored schedule. Emptying it forces the loop below to run at least once.
            todaySched.clear();
            // This ends within seven turns. The schedule is non-empty, and rolling DAY_OF_WEEK
            // cycles through every weekday without leaving the week, returning to today after
            // seven turns.
            while (todaySched.isEmpty()) {
                currentDate.roll(Calendar.DAY_OF_WEEK, true);
                currentDay = currentDate.get(Calendar.DAY_OF_WEEK);
                todaySched = getScheduleForSpecificDay(currentDay);
            }
                
            // This is the first entry, in sorted order, of the next weekday that has any. Today
            // itself may be reached again after seven turns.
            sched = todaySched.get(0);
        }
        
        if (sched == null) {
            return null;
        }
        
        // Only the weekday and time are passed on. buildDateFromSchedule picks the nearest future
        // date with that weekday and time, so the rolled calendar is not used here.
        return buildDateFromSchedule(sched.getDayOfWeek(), sched.getStartHour(), sched.getStartMinute());
    }
    
    /**
     * Retrieves the date that this exchange point is next scheduled to stop
     * 
     * @return the date that this exchange point is next scheduled to stop or <code>null</code>
     *          if there is no next scheduled date or you are always scheduled on
     */
    public Date getNextScheduledEndDate() {

        // null schedule == always on, so we throw out any end dates, since you are scheduled on
        if (pcGetschedule(this) == null) {
            // Only null returns here. An empty list finds nothing for today and returns null at
            // the check below.
            return null;
        }

        ExchangePointSchedule sched = null;
        Calendar currentDate = Calendar.getInstance();
        int currentDay = currentDate.get(Calendar.DAY_OF_WEEK);
        int currentHour = currentDate.get(Calendar.HOUR_OF_DAY);
        int currentMinute = currentDate.get(Calendar.MINUTE);
        
        // first, grab anything on the same day that ends sometime later
        // only one can be chosen, so we will record the first found one and get out
        List<ExchangePointSchedule> todaySched = getScheduleForSpecificDay(currentDay);
        if (!todaySched.isEmpty()) {
            for (final ExchangePointSchedule aTodaySched : todaySched) {
                ExchangePointSchedule aSchedule = aTodaySched;
                // Note: the equal comparison is included, so that if
                // we end at the exact current time, we still realize you
                // will end later today
                if ((aSchedule.getEndHour() * 60 + aSchedule.getEndMinute()) >= (currentHour * 60 + currentMinute)) {
                    sched = aSchedule;
                    break;
                }
            }
        }

        // if nothing was found today, we get out
        if (sched == null) {
            return null; 
        }
        // a schedule ending at 23:59 followed by one starting at 12:00AM
        // the next day is treated as one continuous schedule, for the purpose of
        // determining end dates, as you won't actually end until later
        int daysInLoop = 0;
        while ((sched.getEndHour() == 23) && (sched.getEndMinute() == 59)) {

            // if we are stuck for a week searching for the next end date,
            // we will throw out the idea of getting an end date
            if (++daysInLoop > 7) {
                // Seven steps cover a full week chained end to end, e.g. every day 00:00-23:59,
                // which has no end at all.
                return null;
            }
            
            // This uses the same Saturday-to-Sunday wrap as isScheduledOn.
            currentDay = (currentDay == Calendar.SATURDAY) ? 1 : (currentDay + 1);
            todaySched = getScheduleForSpecificDay(currentDay);

            // no continuation on the next day, so the current schedule's end is used
            if (todaySched.isEmpty()
                    || (todaySched.get(0).getStartHour() != 0) || (todaySched.get(0).getStartMinute() != 0)) {
                break;
            }

            // The chain continues from the 00:00 entry. If that entry also ends at 23:59, the loop
            // moves on another day.
            sched = todaySched.get(0);
        }
        // Example: Monday 20:00-23:59 followed by Tuesday 00:00-06:00 gives Tuesday 06:00 as the
        // end.
        // An entry ending today at the current minute ends now, not one week later.
        if ((sched.getDayOfWeek() == currentDate.get(Calendar.DAY_OF_WEEK))
                && ((sched.getEndHour() * 60 + sched.getEndMinute()) == (currentHour * 60 + currentMinute))) {
            currentDate.set(Calendar.SECOND, 0);
            currentDate.set(Calendar.MILLISECOND, 0);
            return currentDate.getTime();
        }
        return buildDateFromSchedule(sched.getDayOfWeek(), sched.getEndHour(), sched.getEndMinute());
    }
    
    /**
     * Retrieves whether or not this is a ExchangePoint that you can consume from.
     * 
     * @return true if it can consume from this
     */
    public boolean isConsumer() {
        // An exchange point is a consumer exactly when it has consumption properties.
        return getConsumptionProps() != null;
    }
    
    /**
     * Retrieves whether or not this is a ExchangePoint that you can poll from (for
     * a synchronous or asynchronous consumption style
     *
     * @return true if it you can poll from the transport
     */
    public boolean isPollable() {
        return isConsumer();
    }

    /**
     * Indication of whether multiple messages per connection are supported.
     * 
     * @return whether or not multiple messages per connection are supported.
     */
    public boolean supportsMultipleMessagesPerConnection() {
        return false;
    }
    
    /**
     * Builds a date based on the given parameters
     * @param day
     * @param hour
     * @param minute
     * @return a date
     */
    private Date buildDateFromSchedule(int day, int hour, int minute) {

        // day is a Calendar weekday, 1 (SUNDAY) to 7 (SATURDAY). The result is always in the
        // future, or at most one week ahead.
        Calendar cal = Calendar.getInstance();

        // if the time has already passed today, the same day of the
        // next week is our closest date
        if ((cal.get(Calendar.DAY_OF_WEEK) == day) &&
            ((cal.get(Calendar.HOUR_OF_DAY) > hour) ||
            ((cal.get(Calendar.HOUR_OF_DAY) == hour) &&
             (cal.get(Calendar.MINUTE) >= minute)))) {
            // If it is the same weekday and the time is at or past the target, move a week
            // forward. Example: on Tuesday at 10:30, a Tuesday 10:00 target becomes next Tuesday
            // 10:00. Calendar.add on DAY_OF_WEEK adds whole days.
            cal.add(Calendar.DAY_OF_WEEK, 7);
        }

        // At most six single-day steps reach the requested weekday.
        while (cal.get(Calendar.DAY_OF_WEEK) != day) {
            cal.add(Calendar.DAY_OF_WEEK, 1);
        }
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        // Seconds and milliseconds are zeroed so the date falls exactly on the scheduled minute.
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTime();
    }

    /**
     * Determines whether the specified daily schedules overlap and therefore invalid
     * @param schedule
     * @return true if it is not possible for overlap
     */
    private boolean isValidSchedule(List<ExchangePointSchedule> schedule) {
        
        // A null schedule is valid and means always on.
        if (schedule == null) {
            return true;
        }

        // A single entry is accepted as is. An empty list also passes, since the loop below then
        // runs zero times.
        if (schedule.size() == 1) {
            return true;
        }

        // sort the schedules
        Collections.sort(schedule);
        
        // now check each one against its successor; the first problem found makes it invalid
        for (int i = 0 ; i < (schedule.size() - 1); i++) {
            // Sorting above happens in place on the caller's list, so setSchedule stores the
            // sorted order. Only neighbours after sorting are compared, and only when they share a
            // weekday.
            ExchangePointSchedule sched1 = schedule.get(i);
            ExchangePointSchedule sched2 = schedule.get(i + 1);

            // we are only concerned about overlap that occurs on the same
            // day
            if (sched1.getDayOfWeek() == sched2.getDayOfWeek()) {
                // Example: 09:00-12:00 followed by 12:00-15:00 on the same day gives startTime2
                // 720 <= endTime1 720. Touching entries therefore count as overlapping, and the
                // second must start at 12:01 or later.
                int startTime1 = (sched1.getStartHour() * 60) + sched1.getStartMinute();
                int endTime1   = (sched1.getEndHour()   * 60) + sched1.getEndMinute();
                int startTime2 = (sched2.getStartHour() * 60) + sched2.getStartMinute();
            
                // error if end time is before the start time (this is not permitted)
                if (startTime1 >= endTime1) {
                    return false;
                }

                // the second must start after the first ends
                if (startTime2 <= endTime1) {
                    return false;
                }
            }

        }

        return true;
    }
    
    /**
     * Returns all the exchange point schedule elements that pertain to a
     * specific day of the week, sorted.
     * 
     * @param dow the day of the week in Calendar constant format
     * @return the collection of scheduled item
     */
    private List<ExchangePointSchedule> getScheduleForSpecificDay(int dow) {
        // This is always a new list, never null, holding only the entries for dow. Callers may
        // modify it freely.
        List<ExchangePointSchedule> daySched = new ArrayList<ExchangePointSchedule>();

        if (pcGetschedule(this) != null) {
            for (ExchangePointSchedule currentSchedule : (List<ExchangePointSchedule>) pcGetschedule(this)) {
                if (currentSchedule.getDayOfWeek() == dow) {
                    daySched.add(currentSchedule);
                }
            }
        }
        Collections.sort(daySched);
        return daySched;
    }
    
    public void setNotifyListeners(boolean notifyListeners) {
        // With false, preStore and preRemove register no notification actions.
        pcSetnotifyListeners(this, notifyListeners);
    }
    
    
    @Override
    protected void preStore() {
        super.preStore();
        
        // 0 is the unset value. Exchange points without consumption properties get 100 concurrent
        // connections; consumers get 10.
        if (pcGetmaxConcurrentConnections(this) == 0) {
            if (getConsumptionProps() == null) {
                pcSetmaxConcurrentConnections(this, 100);
            } else {
                pcSetmaxConcurrentConnections(this, 10);
            }
        }
        // friendlyUrl is derived and refreshed from getUrlForDisplay on every store.
        pcSetfriendlyUrl(this, getUrlForDisplay());
        // The fingerprint is recomputed on every store, replacing any value set through
        // setFingerprint or cached by getFingerprint.
        this.setFingerprint(createFingerprint());
        
        if (pcGetnotifyListeners(this)) {
            // The action is built now, so it captures the tracked changes and clears them (see
            // getExtendedEventContent). isNew decides whether an Added or an Updated event is
            // published after commit.
            NotifyUpdate nu = new NotifyUpdate(this, !isNew);
            PersistenceUtil.registerTransactionAction(getEntityManager(), nu);
        }
    }
    
    @Override
    protected void preRemove() {
    
        if (getPrivateExchangePoint() != null) {
            // the parent node contains the privateEp, so we explicitly remove it
            PersistenceUtil.currentEntityManager().remove(getPrivateExchangePoint());
        }

        // NotifyDelete reads the url fields and the identity here, before the dependent objects
        // below are swapped.
        if (pcGetnotifyListeners(this)) {
            PersistenceUtil.registerTransactionAction(getEntityManager(), new NotifyDelete(this));
        }
        
        // Fresh empty instances are assigned rather than null; the join columns for these fields
        // are declared non-nullable.
        pcSetinlineProcessors(this, new InlineProcessorList());
        pcSetinlinePostProcessors(this, new InlineProcessorList());
        pcSetmetadataTemplateConsumption(this, new MetadataTemplateConsumptionProperties()); 
        
        // Explicitly remove the ExchangePointSecurity object.
        PersistenceUtil.currentEntityManager().remove(pcGetsecurity(this));

        // running junit, ignore all this complexity
        if (!Boolean.getBoolean("cyclone.runningJUnit") && !isDuringImport()) {
            // The cyclone.runningJUnit system property and the import flag each skip the tree
            // cleanup. Removal then leaves the collaboration and action trees untouched.
            removeCollaborationRules();
        }
        
        // The superclass step runs last, after the dependents and tree references have been
        // handled.
        super.preRemove();
    }
    
    /**
     * Remove this EP from all action tree items
     */
    private void removeCollaborationRules() {
        
        // Tree nodes are matched by the id string. Without an identity nothing can be matched, so
        // both trees are left as they are.
        if (this.getIdAsString() == null) {
            logger.warn("Collaboration tree refs will not be removed because getIdAsString returned null");
            return;
        }
        
        if (logger.isDebugEnabled()) {
            logger.debug("Removing collaboration tree refs for exchange [" + this.getFriendlyName() + "], id [" + this.getIdAsString() + "]");
        }

        // The collaboration tree is handled first. An exception from it propagates, and the action
        // tree is then not visited.
        this.removeCollaborationNode();
        this.removeActionNodeReferences();
    }
    
    /**
     * Forces the removal of references to this exchange point in all action node trees.
     */
    public void removeActionNodeReferences() {
        // One action tree is obtained for update and shared by all three removals.
        ActionNode actionTree = ActionManager.getInstance().getActionTreeForUpdate();
        boolean treeUpdated = false;
        try {
            // The |= makes all three removals run, even after an earlier one reports a change.
            treeUpdated |= removeSenderReceiverActions(actionTree);
            treeUpdated |= removeMessageValidationChecks(actionTree);
            treeUpdated |= removeSplitterActions(actionTree);
        } finally {
            // Exactly one of update or release runs for the tree obtained for update, also when a
            // removal throws.
            if (treeUpdated) {
                ActionManager.getInstance().updateActionTree(actionTree);
            } else {
                ActionManager.getInstance().releaseActionTree(actionTree);
            }
        }
    }

    private void removeCollaborationNode() {
        CollaborationNode collaborationTree = CollaborationManager.getInstance().getCollaborationTreeForUpdate();
        // Without a tree only a warning is logged and nothing else happens.
        if (collaborationTree == null) {
            logger.warn("References to exchangePointId="+ this.getIdAsString() + " will not be removed from collaboration tree, because the tree was not found");
        }
        else {
            try
            {
                // On success the tree is saved. On any failure it is released instead and the same
                // exception is rethrown. Nothing in the try throws a checked exception, so the
                // rethrow compiles without a throws clause.
                collaborationTree.removeNodes(this.getIdAsString());
                CollaborationManager.getInstance().updateCollaborationTree(collaborationTree);
            }
            catch(Exception e) {
                CollaborationManager.getInstance().releaseCollaborationTree(collaborationTree);
                // release the tree, then pass the failure on to the caller
                throw e;
            }
        }
    }
    
    /**
     * Removes any sender/receiver actions for the exchange point id from the action tree and resaves the action tree.
     */
    public void removeSenderReceiverActions() {
        ActionNode actionTree = ActionManager.getInstance().getActionTreeForUpdate();
        boolean treeUpdated = false;
        
        try { 
            // The tree is saved only when a sender/receiver node was removed; otherwise it is
            // released.
            treeUpdated = removeSenderReceiverActions(actionTree);
        } finally {
            if (treeUpdated) {
                ActionManager.getInstance().updateActionTree(actionTree);
            } else {
                ActionManager.getInstance().releaseActionTree(actionTree);
            }
        }
    }

    private boolean removeSenderReceiverActions(ActionNode actionTree) {
        // Returns true only when a node was removed. Failures are logged and reported as false, so
        // the caller releases rather than saves the tree.
        boolean success = false;
        if (actionTree == null) {
            logger.warn("Sender/Receiver references to exchangePoint="+ this.getIdAsString() + " will not be removed from action tree, because the tree was not found");
            return success;
        }
        
        try {
            // Only the first SenderReceiver node is searched, and at most one decision node for
            // this exchange point is removed.
            ActionNode addressNode = (ActionNode)actionTree.findFirstNode( "SenderReceiver" );
            if( null != addressNode ) {
                DecisionNode node = PartyHelper.findDecisionNodeForExchangePoint( addressNode, this );
                if( null != node ) {
                    node.removeSelf();
                    if (logger.isDebugEnabled()) {
                        logger.debug("Saving action tree after removing sender/receiver nodes associated with exchangePointId=" + this.getIdAsString());
                    }
                    success = true;
                }
            }
        } catch (Exception e) {
            logger.error("Error while removing sender/receiver actions for exchange [" + this.getFriendlyName() + "]", e);
        }
        
        return success;
    }
    
    /**
     * Removes any splitter actions for the exchange point id from the action tree and resaves the action tree.
     */
    public void removeSplitterActions() {
        ActionNode actionTree = ActionManager.getInstance().getActionTreeForUpdate();
        boolean treeUpdated = false;
        
        try { 
            // The tree is saved only when a splitter node was removed; otherwise it is released.
            treeUpdated = removeSplitterActions(actionTree);
        } finally {
            if (treeUpdated) {
                ActionManager.getInstance().updateActionTree(actionTree);
            } else {
                ActionManager.getInstance().releaseActionTree(actionTree);
            }
        }
    }
    
    private boolean removeSplitterActions(ActionNode actionTree) {
        // Returns true only when a node under the first Splitters node was removed. Failures are
        // logged and reported as false.
        boolean success = false;
        
        if (actionTree == null) {
            logger.warn("Splitter references to exchangePoint="+ this.getIdAsString() + " will not be removed from action tree, because the tree was not found");
            return success;
        }
        
        try {
            ActionNode splitterNode = (ActionNode)actionTree.findFirstNode( "Splitters" );
            if( null != splitterNode ) {
                DecisionNode node = PartyHelper.findDecisionNodeForExchangePoint( splitterNode, this );
                if( null != node ) {
                    node.removeSelf();
                    if (logger.isDebugEnabled()) {
                        logger.debug("Saving action tree after removing sender/receiver nodes associated with exchangePointId=" + this.getIdAsString());
                    }
                    success = true;
                }
            }
        } catch (Exception e) {
            logger.error("Error while removing splitter actions for exchange [" + this.getFriendlyName() + "]", e);
        }
        
        return success;
    }

    private boolean removeMessageValidationChecks(ActionNode actionTree) {
        // Returns true whenever no exception occurs, even if nothing was removed, so the caller
        // then saves the tree. Integration exchange points return false at once.
        boolean success = false;
        
        //Integration Exchange Points should never have any MessageCheckActions or DecisionNodes associated with them.
        if(isIntegration())
            return success;
        
        if (actionTree == null) {
            logger.warn("Message validation references to exchangePoint="+ this.getIdAsString() + " will not be removed from action tree, because the tree was not found");
            return success;
        }
        
        try {
            DecisionNode[] msgNodesRoot = actionTree.findNode( "MessageValidation" );
            if( null != msgNodesRoot ) {
                for (DecisionNode decisionNode : msgNodesRoot) {
                    // Uses the numeric object id, which for a copy is the source's id (see
                    // getObjectId).
                    BusinessProtocolsUtil.removeExchangePointFromMessageCheckActions( getObjectId(), decisionNode );
                }
            }
    
            ActionNode dupCheckTree =
                (ActionNode)actionTree.findFirstNode( "CsosDuplicateOrderCheck" );
                
            if( null != dupCheckTree ) {
                BusinessProtocolsUtil.removeExchangePointFromMessageCheckActions( getObjectId(), dupCheckTree );
            } 

            if (logger.isDebugEnabled()) {
                logger.debug("Saving action tree after removing nodes associated with exchangePointId=" + this.getIdAsString());
            }
            success = true;
        } catch (Exception e) {
            logger.error(
                    "Could not remove collaboration exchange point from the associated MessageCheckActions for exchange ["
                    + this.getFriendlyName() + ":" + this.getIdAsString() + "]", e);
        }
        return success;
    }
    
    public boolean equals(Object o) {
        
        // Only configuration fields are compared, not jpaId or jpaVersion, so two distinct stored
        // exchange points with identical settings are equal. The comparison recurses into
        // privateExchangePoint. party, dmzZone, documentService, friendlyUrl, fingerprint and the
        // file-size settings are not compared.
        if (this == o) {
            return true;
        }

        if (!(o instanceof ExchangePoint)) {
            return false;
        }

        ExchangePoint exchangePoint = (ExchangePoint) o;

        if (pcGetconsumptionProps(this) != null ?
            !pcGetconsumptionProps(this).equals(pcGetconsumptionProps(exchangePoint)) : pcGetconsumptionProps(exchangePoint) != null) {
            return false;
        }

        if (pcGetdoBackup(this) != pcGetdoBackup(exchangePoint)) {
            return false;
        }

        if (pcGetholdMessagesForPickup(this) != pcGetholdMessagesForPickup(exchangePoint)) {
            return false;
        }
        
        if (pcGetuseCommunityMessageDelivery(this) != pcGetuseCommunityMessageDelivery(exchangePoint)) {
            return false;
        }
        
        if (pcGetenabled(this) != pcGetenabled(exchangePoint)) {
            return false;
        }
        if (pcGetfriendlyName(this) != null ?
            !pcGetfriendlyName(this).equals(pcGetfriendlyName(exchangePoint)) : pcGetfriendlyName(exchangePoint) != null) {
            return false;
        }
        if (pcGetinlineProcessors(this) != null ?
            !pcGetinlineProcessors(this).equals(pcGetinlineProcessors(exchangePoint)) : pcGetinlineProcessors(exchangePoint) != null) {
            return false;
        }
        if (pcGetinlinePostProcessors(this) != null ?
            !pcGetinlinePostProcessors(this).equals(pcGetinlinePostProcessors(exchangePoint)) : pcGetinlinePostProcessors(exchangePoint) != null) {
            return false;
        }

        if (pcGetintegration(this) != pcGetintegration(exchangePoint)) {
            return false;
        }
        if (pcGetmaxConcurrentConnections(this) != pcGetmaxConcurrentConnections(exchangePoint)) {
            return false;
        }
        if (pcGetmaxMessagesPerConnection(this) != pcGetmaxMessagesPerConnection(exchangePoint)) {
            return false;
        }
        if (pcGetpostProcessingScript(this) != null ?
            !pcGetpostProcessingScript(this).equals(pcGetpostProcessingScript(exchangePoint))
            : pcGetpostProcessingScript(exchangePoint) != null) {
            return false;
        }
        if (pcGetprivateExchangePoint(this) != null ?
            !pcGetprivateExchangePoint(this).equals(pcGetprivateExchangePoint(exchangePoint)) : pcGetprivateExchangePoint(exchangePoint) != null) {
            return false;
        }
        if (pcGetremoteUrl(this) != null ?
            !pcGetremoteUrl(this).equals(pcGetremoteUrl(exchangePoint)) : pcGetremoteUrl(exchangePoint) != null) {
            return false;
        }
        if (pcGetretries(this) != pcGetretries(exchangePoint)) {
            return false;
        }
        if (pcGetsecurity(this) != null ?
            !pcGetsecurity(this).equals(pcGetsecurity(exchangePoint)) : pcGetsecurity(exchangePoint) != null) {
            return false;
        }
        if (pcGeturl(this) != null ?
            !pcGeturl(this).equals(pcGeturl(exchangePoint)) : pcGeturl(exchangePoint) != null) {
            return false;
        }
        if (pcGetschedule(this) != null ?
            !pcGetschedule(this).equals(pcGetschedule(exchangePoint)) : pcGetschedule(exchangePoint) != null) {
            return false;
        }
        
        if (pcGetmetadataTemplateConsumption(this) != null ?
            !pcGetmetadataTemplateConsumption(this).equals(pcGetmetadataTemplateConsumption(exchangePoint)) 
            : pcGetmetadataTemplateConsumption(exchangePoint) != null) {
            return false;
        }
        if (pcGetisSequenced(this) != pcGetisSequenced(exchangePoint)) {
            return false;
        }
        if (pcGetsequenceTimeout(this) != pcGetsequenceTimeout(exchangePoint)) {
            return false;
        }
        
        
        return true;
    }

    /**
     * @see Object#hashCode()
     */
    public int hashCode() {
        // Uses only fields that equals also compares, so equal instances get equal hash codes.
        // friendlyName, schedule and the connection limits are left out. Each step multiplies the
        // running result by 29.
        int result;

        result = (pcGeturl(this) != null ? pcGeturl(this).hashCode() : 0);
        result = 29 * result + (pcGetremoteUrl(this) != null ? pcGetremoteUrl(this).hashCode() : 0);
        result = 29 * result + (pcGetdoBackup(this) ? 1 : 0);
        result = 29 * result + (pcGetholdMessagesForPickup(this) ? 1 : 0);
        result = 29 * result + (pcGetuseCommunityMessageDelivery(this) ? 1 : 0);
        result = 29 * result + pcGetretries(this);
        result = 29 * result + (pcGetsecurity(this) != null ? pcGetsecurity(this).hashCode() : 0);
        result = 29 * result + (pcGetconsumptionProps(this) != null ? pcGetconsumptionProps(this).hashCode() : 0);
        result = 29 * result + (pcGetintegration(this) ? 1 : 0);
        result = 29 * result + (pcGetpostProcessingScript(this) != null ? pcGetpostProcessingScript(this).hashCode() : 0);
        result = 29 * result + (pcGetenabled(this) ? 1 : 0);
        result = 29 * result + (pcGetprivateExchangePoint(this) != null ? pcGetprivateExchangePoint(this).hashCode() : 0);
        result = 29 * result + (pcGetinlineProcessors(this) != null ? pcGetinlineProcessors(this).hashCode() : 0);
        result = 29 * result + (pcGetinlinePostProcessors(this) != null ? pcGetinlinePostProcessors(this).hashCode() : 0);
        result = 29 * result + (pcGetmetadataTemplateConsumption(this) != null ? pcGetmetadataTemplateConsumption(this).hashCode() : 0);
        result = 29 * result + (pcGetisSequenced(this) ? 1 : 0);
        // The long is folded into an int the same way Long.hashCode does. For 60000 the high half
        // is 0, so the term is 60000.
        result = 29 * result + (int)(pcGetsequenceTimeout(this) ^ (pcGetsequenceTimeout(this) >>> 32));
        
        return result;
    }

    /**
     * @see Object#toString()
     */
    public String toString() {
        // Example: url "host" with friendly name "Orders" gives "host in exchange Orders". getUrl
        // is used, so a blank url shows remoteUrl instead.
        return getUrl() + getInExchange();
    }
    
    /**
     * Adds an indication of the exchange that's associated with this exchange point
     * if one is associated for use in a toString() type situations
     * @return an empty string if no friendly name is found for the exchange point,
     *     otherwise the string " in exchange ${friendly name}" is returned
     */
    protected String getInExchange() {
        String inExchangeStr = "";

        if (getFriendlyName() != null) {
            inExchangeStr = " in exchange " + getFriendlyName();
        }

        return inExchangeStr;
    }
    
    public DmzZone getDmzZone() {
        return pcGetdmzZone(this);
    }

    public void setDmzZone(DmzZone dmzZone) {
        pcSetdmzZone(this, dmzZone);
    }
    
    /**
     * Indication of whether this transport supports signatures
     */
    public boolean supportsSignature() {

        return true;
    }

    /**
     * Flags this Exchange Point as being created in the middle of an import
     * 
     * This prevents lifecycle callbacks from updating collaboration rules.
     */
    public void setDuringImport() {
        setDuringImport(true);
    }

    /**
     * Used to set whether or not we are during an import.
     * 
     * This prevents lifecycle callbacks from updating collaboration rules.  
     *
     * @param duringImport - true if during import; false otherwise
     */
    public void setDuringImport(boolean duringImport) {
        this.duringImport = duringImport;
    }

    /**
     * Indicates if this is currently being imported.
     * 
     * This prevents lifecycle callbacks from updating collaboration rules.
     * @return - true if during import; false otherwise.
     */
    protected boolean isDuringImport() {
        return this.duringImport;
    }

    /** Generated by OpenJPA enhancer */
    private static int pcInheritedFieldCount;

    /** Generated by OpenJPA enhancer */
    static Class class$Ljava$lang$String;
    /** Generated by OpenJPA enhancer */
    static Class class$Lcom$elronor$collaboration$transport$ConsumptionProperties;
    /** Generated by OpenJPA enhancer */
    static Class class$Lcom$dalrolia$dmznode$DmzZone;
    /** Generated by OpenJPA enhancer */
    static Class class$Lcom$elronor$collaboration$messagingprofile$DocumentService;
    /** Generated by OpenJPA enhancer */
    static Class class$Lcom$elronor$collaboration$inlineprocessing$InlineProcessorList;
    /** Generated by OpenJPA enhancer */
    static Class class$Lcom$elronor$collaboration$transport$MetadataTemplateConsumptionProperties;
    /** Generated by OpenJPA enhancer */
    static Class class$Lcom$elronor$collaboration$BusinessProtocol;
    /** Generated by OpenJPA enhancer */
    static Class class$Lcom$elronor$collaboration$Party;
    /** Generated by OpenJPA enhancer */
    static Class class$Lcom$elronor$collaboration$transport$ExchangePoint;
    /** Generated by OpenJPA enhancer */
    static Class class$Ljava$util$List;
    /** Generated by OpenJPA enhancer */
    static Class class$Lcom$elronor$collaboration$transport$ExchangePointSecurity;

    /** Generated by OpenJPA enhancer */
    private static String[] pcFieldNames = new String[] { "className",
                                                          "consumptionProps",
                                                          "dmzZone",
                                                          "doBackup",
                                                          "documentService",
                                                          "enabled",
                                                          "fingerprint",
                                                          "friendlyName",
                                                          "friendlyUrl",
                                                          "holdMessagesForPickup",
                                                          "inlinePostProcessors",
                                                          "inlineProcessors",
                                                          "integration",
                                                          "isSequenced",
                                                          "jpaId",
                                                          "jpaVersion",
                                                          "maxConcurrentConnections",
                                                          "maxConsumableFileSize",
                                                          "maxMessagesPerConnection",
                                                          "metadataTemplateConsumption",
                                                          "notifyListeners",
                                                          "owningProtocol",
                                                          "party",
                                                          "postProcessingScript",
                                                          "privateExchangePoint",
                                                          "remoteUrl",
                                                          "restrictConsumableFileSize",
                                                          "retries",
                                                          "schedule",
                                                          "security", "sequenceTimeout",
                                                          "url",
                                                          "useCommunityMessageDelivery"};
    /** Generated by OpenJPA enhancer */
    private static Class[] pcFieldTypes = new Class[] { (class$Ljava$lang$String != null ? class$Ljava$lang$String : (class$Ljava$lang$String = class$("java.lang.String"))),
                                                        (class$Lcom$elronor$collaboration$transport$ConsumptionProperties != null ? class$Lcom$elronor$collaboration$transport$ConsumptionProperties : (class$Lcom$elronor$collaboration$transport$ConsumptionProperties = class$("com.elronor.collaboration.transport.ConsumptionProperties"))),
                                                        (class$Lcom$dalrolia$dmznode$DmzZone != null ? class$Lcom$dalrolia$dmznode$DmzZone : (class$Lcom$dalrolia$dmznode$DmzZone = class$("com.dalrolia.dmznode.DmzZone"))),
                                                        Boolean.TYPE,
                                                        (class$Lcom$elronor$collaboration$messagingprofile$DocumentService != null ? class$Lcom$elronor$collaboration$messagingprofile$DocumentService : (class$Lcom$elronor$collaboration$messagingprofile$DocumentService = class$("com.elronor.collaboration.messagingprofile.DocumentService"))),
                                                        Boolean.TYPE,
                                                        Integer.TYPE,
                                                        (class$Ljava$lang$String != null ? class$Ljava$lang$String : (class$Ljava$lang$String = class$("java.lang.String"))),
                                                        (class$Ljava$lang$String != null ? class$Ljava$lang$String : (class$Ljava$lang$String = class$("java.lang.String"))),
                                                        Boolean.TYPE,
                                                        (class$Lcom$elronor$collaboration$inlineprocessing$InlineProcessorList != null ? class$Lcom$elronor$collaboration$inlineprocessing$InlineProcessorList : (class$Lcom$elronor$collaboration$inlineprocessing$InlineProcessorList = class$("com.elronor.collaboration.inlineprocessing.InlineProcessorList"))),
                                                        (class$Lcom$elronor$collaboration$inlineprocessing$InlineProcessorList != null ? class$Lcom$elronor$collaboration$inlineprocessing$InlineProcessorList : (class$Lcom$elronor$collaboration$inlineprocessing$InlineProcessorList = class$("com.elronor.collaboration.inlineprocessing.InlineProcessorList"))),
                                                        Boolean.TYPE,
                                                        Boolean.TYPE,
                                                        Long.TYPE,
                                                        Integer.TYPE,
                                                        Integer.TYPE,
                                                        Long.TYPE,
                                                        Integer.TYPE,
                                                        (class$Lcom$elronor$collaboration$transport$MetadataTemplateConsumptionProperties != null ? class$Lcom$elronor$collaboration$transport$MetadataTemplateConsumptionProperties : (class$Lcom$elronor$collaboration$transport$MetadataTemplateConsumptionProperties = class$("com.elronor.collaboration.transport.MetadataTemplateConsumptionProperties"))),
                                                        Boolean.TYPE,
                                                        (class$Lcom$elronor$collaboration$BusinessProtocol != null ? class$Lcom$elronor$collaboration$BusinessProtocol : (class$Lcom$elronor$collaboration$BusinessProtocol = class$("com.elronor.collaboration.BusinessProtocol"))),
                                                        (class$Lcom$elronor$collaboration$Party != null ? class$Lcom$elronor$collaboration$Party : (class$Lcom$elronor$collaboration$Party = class$("com.elronor.collaboration.Party"))),
                                                        (class$Ljava$lang$String != null ? class$Ljava$lang$String : (class$Ljava$lang$String = class$("java.lang.String"))),
                                                        (class$Lcom$elronor$collaboration$transport$ExchangePoint != null ? class$Lcom$elronor$collaboration$transport$ExchangePoint : (class$Lcom$elronor$collaboration$transport$ExchangePoint = class$("com.elronor.collaboration.transport.ExchangePoint"))),
                                                        (class$Ljava$lang$String != null ? class$Ljava$lang$String : (class$Ljava$lang$String = class$("java.lang.String"))),
                                                        Boolean.TYPE,
                                                        Integer.TYPE,
                                                        (class$Ljava$util$List != null ? class$Ljava$util$List : (class$Ljava$util$List = class$("java.util.List"))),
                                                        (class$Lcom$elronor$collaboration$transport$ExchangePointSecurity != null ? class$Lcom$elronor$collaboration$transport$ExchangePointSecurity : (class$Lcom$elronor$collaboration$transport$ExchangePointSecurity = class$("com.elronor.collaboration.transport.ExchangePointSecurity"))),
                                                        Long.TYPE,
                                                        (class$Ljava$lang$String != null ? class$Ljava$lang$String : (class$Ljava$lang$String = class$("java.lang.String"))),
                                                        Boolean.TYPE };
    /** Generated by OpenJPA enhancer */
    private static byte[] pcFieldFlags = new byte[] { 26,
                                                      21,
                                                      21,
                                                      26,
                                                      21,
                                                      26,
                                                      26,
                                                      26,
                                                      26,
                                                      26,
                                                      21,
                                                      21,
                                                      26,
                                                      26,
                                                      26,
                                                      21,
                                                      26,
                                                      26,
                                                      26,
                                                      21,
                                                      26,
                                                      21,
                                                      21,
                                                      26,
                                                      21,
                                                      26,
                                                      26,
                                                      26,
                                                      5,
                                                      21,
                                                      26,
                                                      26,
                                                      26 };
    /** Generated by OpenJPA enhancer */
    private static Class pcPCSuperclass = null;
    /** Generated by OpenJPA enhancer */
    protected transient boolean pcVersionInit;
    /** Generated by OpenJPA enhancer */
    protected transient StateManager pcStateManager;

    /**
     * Registers all entity information with the enhancer.
     * (Performed at class-loading time.)
     */
    static {
        // Registers the field names, types and flags under the alias "ExchangePoint". The three
        // arrays are indexed alike and must stay in the same alphabetical order as the switch
        // cases below.
        PCRegistry.register((class$Lcom$elronor$collaboration$transport$ExchangePoint != null ? class$Lcom$elronor$collaboration$transport$ExchangePoint : (class$Lcom$elronor$collaboration$transport$ExchangePoint = class$("com.elronor.collaboration.transport.ExchangePoint"))), pcFieldNames,
                pcFieldTypes, pcFieldFlags, pcPCSuperclass, "ExchangePoint",
                null);
    }

    /** Generated by OpenJPA enhancer */
    protected void pcClearFields() {
        // Resets to Java defaults, not to the field initializers. For example, retries becomes 0
        // rather than 3, notifyListeners false rather than true, and maxMessagesPerConnection 0
        // rather than 1.
        className = null;
        consumptionProps = null;
        dmzZone = null;
        doBackup = false;
        documentService = null;
        enabled = false;
        fingerprint = 0;
        friendlyName = null;
        friendlyUrl = null;
        holdMessagesForPickup = false;
        inlinePostProcessors = null;
        inlineProcessors = null;
        integration = false;
        isSequenced = false;
        jpaId = 0L;
        jpaVersion = 0;
        maxConcurrentConnections = 0;
        maxConsumableFileSize = 0L;
        maxMessagesPerConnection = 0;
        metadataTemplateConsumption = null;
        notifyListeners = false;
        owningProtocol = null;
        party = null;
        postProcessingScript = null;
        privateExchangePoint = null;
        remoteUrl = null;
        restrictConsumableFileSize = false;
        retries = 0;
        schedule = null;
        security = null;
        sequenceTimeout = 0L;
        url = null;
        useCommunityMessageDelivery = false;
    }

    /**
     * Not supported for this abstract class; always throws a UserException.
     */
    public PersistenceCapable pcNewInstance(StateManager stateManager,
                                            Object oid, boolean clear) {
        // The class is abstract, so instances must come from concrete subclasses.
        throw new UserException();
    }

    /**
     * Not supported for this abstract class; always throws a UserException.
     */
    public PersistenceCapable pcNewInstance(StateManager stateManager,
                                            boolean clear) {
        throw new UserException();
    }

    /**
     * @return the number of managed fields in this class.
     */
    protected static int pcGetManagedFieldCount() {
        // Must equal pcFieldNames.length, which is 33.
        return 33;
    }

    /**
     * Return the specified field of this persistence-capable instance to its
     * current value from the current state manager. (Performed by the
     * enhancer.)
     */
    public void pcReplaceField(int fieldIndex) {
        // pcInheritedFieldCount is never assigned here and stays 0, since no persistent superclass
        // is registered (pcPCSuperclass is null), so absolute and local indices coincide. A
        // negative or unknown index throws IllegalArgumentException.
        int i = fieldIndex - pcInheritedFieldCount;
        if (i < 0)
            throw new IllegalArgumentException();
        switch (i) {
        case 0:
            className = pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 1:
            consumptionProps = (ConsumptionProperties) pcStateManager
                    .replaceObjectField(this, fieldIndex);
            return;
        case 2:
            dmzZone = (DmzZone) pcStateManager.replaceObjectField(this,
                    fieldIndex);
            return;
        case 3:
            doBackup = pcStateManager.replaceBooleanField(this, fieldIndex);
            return;
        case 4:
            documentService = (DocumentService) pcStateManager
                    .replaceObjectField(this, fieldIndex);
            return;
        case 5:
            enabled = pcStateManager.replaceBooleanField(this, fieldIndex);
            return;
        case 6:
            fingerprint = pcStateManager.replaceIntField(this, fieldIndex);
            return;
        case 7:
            friendlyName = pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 8:
            friendlyUrl = pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 9:
            holdMessagesForPickup = pcStateManager.replaceBooleanField(this,
                    fieldIndex);
            return;
        case 10:
            inlinePostProcessors = (InlineProcessorList) pcStateManager
                    .replaceObjectField(this, fieldIndex);
            return;
        case 11:
            inlineProcessors = (InlineProcessorList) pcStateManager
                    .replaceObjectField(this, fieldIndex);
            return;
        case 12:
            integration = pcStateManager.replaceBooleanField(this, fieldIndex);
            return;
        case 13:
            isSequenced = pcStateManager.replaceBooleanField(this, fieldIndex);
            return;
        case 14:
            jpaId = pcStateManager.replaceLongField(this, fieldIndex);
            return;
        case 15:
            jpaVersion = pcStateManager.replaceIntField(this, fieldIndex);
            // Marks that a version was loaded; pcIsDetached uses this.
            pcVersionInit = true;
            return;
        case 16:
            maxConcurrentConnections = pcStateManager.replaceIntField(this,
                    fieldIndex);
            return;
        case 17:
            maxConsumableFileSize = pcStateManager.replaceLongField(this,
                    fieldIndex);
            return;
        case 18:
            maxMessagesPerConnection = pcStateManager.replaceIntField(this,
                    fieldIndex);
            return;
        case 19:
            metadataTemplateConsumption = (MetadataTemplateConsumptionProperties) pcStateManager
                    .replaceObjectField(this, fieldIndex);
            return;
        case 20:
            notifyListeners = pcStateManager.replaceBooleanField(this,
                    fieldIndex);
            return;
        case 21:
            owningProtocol = (BusinessProtocol) pcStateManager
                    .replaceObjectField(this, fieldIndex);
            return;
        case 22:
            party = (Party) pcStateManager.replaceObjectField(this, fieldIndex);
            return;
        case 23:
            postProcessingScript = pcStateManager.replaceStringField(this,
                    fieldIndex);
            return;
        case 24:
            privateExchangePoint = (ExchangePoint) pcStateManager
                    .replaceObjectField(this, fieldIndex);
            return;
        case 25:
            remoteUrl = pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 26:
            restrictConsumableFileSize = pcStateManager.replaceBooleanField(
                    this, fieldIndex);
            return;
        case 27:
            retries = pcStateManager.replaceIntField(this, fieldIndex);
            return;
        case 28:
            schedule = (List) pcStateManager.replaceObjectField(this,
                    fieldIndex);
            return;
        case 29:
            security = (ExchangePointSecurity) pcStateManager.replaceObjectField(
                    this, fieldIndex);
            return;
        case 30:
            sequenceTimeout = pcStateManager.replaceLongField(this, fieldIndex);
            return;
        case 31:
            url = pcStateManager.replaceStringField(this, fieldIndex);
            return;
        case 32:
            useCommunityMessageDelivery = pcStateManager.replaceBooleanField(
                    this, fieldIndex);
            return;
        }
        throw new IllegalArgumentException();
    }

    /**
     * Replace all fields in the <i>fields</i> array. (Performed by the
     * enhancer.)
     */
    public void pcReplaceFields(int[] fieldIndices) {
        for (int i = 0; i < fieldIndices.length; i++)
            pcReplaceField(fieldIndices[i]);
    }

    /**
     * Provide the specified field to the state manager.
     */
    public void pcProvideField(int fieldIndex) {
        // Uses the same index mapping as pcReplaceField; the two switches must stay in step with
        // pcFieldNames.
        int i = fieldIndex - pcInheritedFieldCount;
        if (i < 0)
            throw new IllegalArgumentException();
        switch (i) {
        case 0:
            pcStateManager.providedStringField(this, fieldIndex, className);
            return;
        case 1:
            pcStateManager
                    .providedObjectField(this, fieldIndex, consumptionProps);
            return;
        case 2:
            pcStateManager.providedObjectField(this, fieldIndex, dmzZone);
            return;
        case 3:
            pcStateManager.providedBooleanField(this, fieldIndex, doBackup);
            return;
        case 4:
            pcStateManager
                    .providedObjectField(this, fieldIndex, documentService);
            return;
        case 5:
            pcStateManager.providedBooleanField(this, fieldIndex, enabled);
            return;
        case 6:
            pcStateManager.providedIntField(this, fieldIndex, fingerprint);
            return;
        case 7:
            pcStateManager.providedStringField(this, fieldIndex, friendlyName);
            return;
        case 8:
            pcStateManager.providedStringField(this, fieldIndex, friendlyUrl);
            return;
        case 9:
            pcStateManager.providedBooleanField(this, fieldIndex,
                    holdMessagesForPickup);
            return;
        case 10:
            pcStateManager.providedObjectField(this, fieldIndex,
                    inlinePostProcessors);
            return;
        case 11:
            pcStateManager.providedObjectField(this, fieldIndex,
                    inlineProcessors);
            return;
        case 12:
            pcStateManager.providedBooleanField(this, fieldIndex, integration);
            return;
        case 13:
            pcStateManager.providedBooleanField(this, fieldIndex, isSequenced);
            return;
        case 14:
            pcStateManager.providedLongField(this, fieldIndex, jpaId);
            return;
        case 15:
            pcStateManager.providedIntField(this, fieldIndex, jpaVersion);
            return;
        case 16:
            pcStateManager.providedIntField(this, fieldIndex,
                    maxConcurrentConnections);
            return;
        case 17:
            pcStateManager.providedLongField(this, fieldIndex,
                    maxConsumableFileSize);
            return;
        case 18:
            pcStateManager.providedIntField(this, fieldIndex,
                    maxMessagesPerConnection);
            return;
        case 19:
            pcStateManager.providedObjectField(this, fieldIndex,
                    metadataTemplateConsumption);
            return;
        case 20:
            pcStateManager.providedBooleanField(this, fieldIndex,
                    notifyListeners);
            return;
        case 21:
            pcStateManager.providedObjectField(this, fieldIndex,
                    owningProtocol);
            return;
        case 22:
            pcStateManager.providedObjectField(this, fieldIndex, party);
            return;
        case 23:
            pcStateManager.providedStringField(this, fieldIndex,
                    postProcessingScript);
            return;
        case 24:
            pcStateManager.providedObjectField(this, fieldIndex,
                    privateExchangePoint);
            return;
        case 25:
            pcStateManager.providedStringField(this, fieldIndex, remoteUrl);
            return;
        case 26:
            pcStateManager.providedBooleanField(this, fieldIndex,
                    restrictConsumableFileSize);
            return;
        case 27:
            pcStateManager.providedIntField(this, fieldIndex, retries);
            return;
        case 28:
            pcStateManager.providedObjectField(this, fieldIndex, schedule);
            return;
        case 29:
            pcStateManager.providedObjectField(this, fieldIndex, security);
            return;
        case 30:
            pcStateManager.providedLongField(this, fieldIndex, sequenceTimeout);
            return;
        case 31:
            pcStateManager.providedStringField(this, fieldIndex, url);
            return;
        case 32:
            pcStateManager.providedBooleanField(this, fieldIndex,
                    useCommunityMessageDelivery);
            return;
        }
        throw new IllegalArgumentException();
    }

    /**
     * Provide all fields in the <i>fields</i> array to the state manager.
     * (Performed by the enhancer.)
     */
    public void pcProvideFields(int[] fieldIndices) {
        for (int i = 0; i < fieldIndices.length; i++)
            pcProvideField(fieldIndices[i]);
    }

    /**
     * Copy the specified field from <i>other</i> to this persistence-capable
     * instance. (Note: this operation does not copy from the state managers,
     * but instead directly from the other persistence-capable instance.)
     * (Performed by the enhancer.)
     */
    protected void pcCopyField(ExchangePoint other, int fieldIndex) {
        // This copies the field reference directly, so dependent objects end up shared with other.
        int i = fieldIndex - pcInheritedFieldCount;
        if (i < 0)
            throw new IllegalArgumentException();
        switch (i) {
        case 0:
            className = other.className;
            return;
        case 1:
            consumptionProps = other.consumptionProps;
            return;
        case 2:
            dmzZone = other.dmzZone;
            return;
        case 3:
            doBackup = other.doBackup;
            return;
        case 4:
            documentService = other.documentService;
            return;
        case 5:
            enabled = other.enabled;
            return;
        case 6:
            fingerprint = other.fingerprint;
            return;
        case 7:
            friendlyName = other.friendlyName;
            return;
        case 8:
            friendlyUrl = other.friendlyUrl;
            return;
        case 9:
            holdMessagesForPickup = other.holdMessagesForPickup;
            return;
        case 10:
            inlinePostProcessors = other.inlinePostProcessors;
            return;
        case 11:
            inlineProcessors = other.inlineProcessors;
            return;
        case 12:
            integration = other.integration;
            return;
        case 13:
            isSequenced = other.isSequenced;
            return;
        case 14:
            jpaId = other.jpaId;
            return;
        case 15:
            jpaVersion = other.jpaVersion;
            return;
        case 16:
            maxConcurrentConnections = other.maxConcurrentConnections;
            return;
        case 17:
            maxConsumableFileSize = other.maxConsumableFileSize;
            return;
        case 18:
            maxMessagesPerConnection = other.maxMessagesPerConnection;
            return;
        case 19:
            metadataTemplateConsumption = other.metadataTemplateConsumption;
            return;
        case 20:
            notifyListeners = other.notifyListeners;
            return;
        case 21:
            owningProtocol = other.owningProtocol;
            return;
        case 22:
            party = other.party;
            return;
        case 23:
            postProcessingScript = other.postProcessingScript;
            return;
        case 24:
            privateExchangePoint = other.privateExchangePoint;
            return;
        case 25:
            remoteUrl = other.remoteUrl;
            return;
        case 26:
            restrictConsumableFileSize = other.restrictConsumableFileSize;
            return;
        case 27:
            retries = other.retries;
            return;
        case 28:
            schedule = other.schedule;
            return;
        case 29:
            security = other.security;
            return;
        case 30:
            sequenceTimeout = other.sequenceTimeout;
            return;
        case 31:
            url = other.url;
            return;
        case 32:
            useCommunityMessageDelivery = other.useCommunityMessageDelivery;
            return;
        }
        throw new IllegalArgumentException();
    }

    /**
     * Copy the fields in the <i>fields</i> array from <i>other</i> to this
     * persistence-capable instance. (Performed by the enhancer.)
     */
    public void pcCopyFields(Object other, int[] fieldIndices) {
        ExchangePoint o = (ExchangePoint) other;
        // Both instances must share one non-null state manager.
        if (o.pcStateManager != this.pcStateManager)
            throw new IllegalArgumentException();
        if (this.pcStateManager == null)
            throw new IllegalStateException();
        for (int i = 0; i < fieldIndices.length; i++)
            pcCopyField(o, fieldIndices[i]);
    }

    public Object pcGetGenericContext() {
        if (pcStateManager == null)
            return null;
        return pcStateManager.getGenericContext();
    }

    /**
     * @return the object id for this instance, or null if it is not
     * persistent. Performed "under the covers", without affecting the
     * persistent-capable instance.
     */
    public Object pcFetchObjectId() {
        if (pcStateManager == null)
            return null;
        return pcStateManager.fetchObjectId();
    }

    public boolean pcIsDeleted() {
        if (pcStateManager == null)
            return false;
        return pcStateManager.isDeleted();
    }

    /**
     * @return true if this object is dirty. This is only applicable if it is a
     * persistent object, meaning it's associated state manager is
     * non-null.
     */
    public boolean pcIsDirty() {
        if (pcStateManager == null)
            return false;
        StateManager sm = pcStateManager;
        RedefinitionHelper.dirtyCheck(sm);
        return sm.isDirty();
    }

    /**
     * @return true if this object has been newly persisted.
     */
    public boolean pcIsNew() {
        if (pcStateManager == null)
            return false;
        return pcStateManager.isNew();
    }

    /**
     * @return true if this object is persistent.
     */
    public boolean pcIsPersistent() {
        if (pcStateManager == null)
            return false;
        return pcStateManager.isPersistent();
    }

    /**
     * @return true if this object is transactional.
     */
    public boolean pcIsTransactional() {
        if (pcStateManager == null)
            return false;
        return pcStateManager.isTransactional();
    }

    public boolean pcSerializing() {
        if (pcStateManager == null)
            return false;
        return pcStateManager.serializing();
    }

    /**
     * Indicate that this object has been changed.
     */
    public void pcDirty(String fieldName) {
        if (pcStateManager == null)
            return;
        pcStateManager.dirty(fieldName);
    }

    public StateManager pcGetStateManager() {
        return pcStateManager;
    }

    public Object pcGetVersion() {
        // Without a state manager the field value itself is the version, boxed.
        if (pcStateManager == null)
            return new Integer(jpaVersion);
        return pcStateManager.getVersion();
    }

    synchronized public void pcReplaceStateManager(StateManager sm)
            throws SecurityException {
        if (pcStateManager != null) {
            // When a manager already exists, it decides on the replacement; otherwise the new one
            // is taken directly.
            pcStateManager = pcStateManager.replaceStateManager(sm);
            return;
        }
        pcStateManager = sm;
    }

    /**
     * Copy key fields from the state manager into <i>oid</i>. (Performed by
     * the enhancer.)
     */
    public void pcCopyKeyFieldsToObjectId(FieldSupplier fs, Object oid) {
        // The identity is the single long field jpaId, wrapped in a LongId.
        throw new InternalException(); // single-field identity only
    }

    /**
     * Copy key fields into <i>oid</i>. (Performed by the enhancer.)
     */
    public void pcCopyKeyFieldsToObjectId(Object oid) {
        throw new InternalException(); // single-field identity only
    }

    /**
     * Copy key fields from <i>oid</i> to the state manager. (Performed by the
     * enhancer.)
     */
    public void pcCopyKeyFieldsFromObjectId(FieldConsumer fc, Object oid) {
        LongId o = (LongId) oid;
        // 14 is the index of jpaId in pcFieldNames.
        fc.storeLongField(14 + pcInheritedFieldCount, o.getId());
    }

    /**
     * Copy key fields from <i>oid</i>. (Performed by the enhancer.)
     */
    public void pcCopyKeyFieldsFromObjectId(Object oid) {
        LongId o = (LongId) oid;
        jpaId = o.getId();
    }

    /**
     * @return a new instance of the identity class for this type, using the
     * string form of the identity as constructor argument. (Performed by
     * the enhancer.)
     */
    public Object pcNewObjectIdInstance(Object oid) {
        // oid must be the String form of the id.
        return new LongId(
                (class$Lcom$elronor$collaboration$transport$ExchangePoint != null ? class$Lcom$elronor$collaboration$transport$ExchangePoint : (class$Lcom$elronor$collaboration$transport$ExchangePoint = class$("com.elronor.collaboration.transport.ExchangePoint"))),
                (String) oid);
    }

    /**
     * @return a new instance of the identity class for this type. (Performed
     * by the enhancer.)
     */
    public Object pcNewObjectIdInstance() {
        return new LongId(
                (class$Lcom$elronor$collaboration$transport$ExchangePoint != null ? class$Lcom$elronor$collaboration$transport$ExchangePoint : (class$Lcom$elronor$collaboration$transport$ExchangePoint = class$("com.elronor.collaboration.transport.ExchangePoint"))),
                jpaId);
    }

    private static final String pcGetclassName(ExchangePoint inst) {
        // With no state manager the field is read directly. Otherwise the manager is told first,
        // so it can load the field if needed.
        if (inst.pcStateManager == null)
            return inst.className;
        inst.pcStateManager.accessingField(pcInheritedFieldCount + 0);
        return inst.className;
    }

    private static final void pcSetclassName(ExchangePoint inst, String val) {
        // With no state manager the field is written directly. Otherwise the manager performs the
        // write and records the change, so the field is not assigned here.
        if (inst.pcStateManager == null) {
            inst.className = val;
            return;
        }
        inst.pcStateManager.settingStringField(inst, pcInheritedFieldCount + 0,
                inst.className, val, 0);
    }

    private static final ConsumptionProperties pcGetconsumptionProps(
            ExchangePoint inst) {
        if (inst.pcStateManager == null)
            return inst.consumptionProps;
        inst.pcStateManager.accessingField(pcInheritedFieldCount + 1);
        return inst.consumptionProps;
    }

    private static final void pcSetconsumptionProps(ExchangePoint inst,
            ConsumptionProperties val) {
        if (inst.pcStateManager == null) {
            inst.consumptionProps = val;
            return;
        }
        inst.pcStateManager.settingObjectField(inst,
                pcInheritedFieldCount + 1, inst.consumptionProps, val, 0);
    }

    private static final DmzZone pcGetdmzZone(ExchangePoint inst) {
        if (inst.pcStateManager == null)
            return inst.dmzZone;
        inst.pcStateManager.accessingField(pcInheritedFieldCount + 2);
        return inst.dmzZone;
    }

    private static final void pcSetdmzZone(ExchangePoint inst, DmzZone val) {
        if (inst.pcStateManager == null) {
            inst.dmzZone = val;
            return;
        }
        inst.pcStateManager.settingObjectField(inst,
                pcInheritedFieldCount + 2, inst.dmzZone, val, 0);
    }

    private static final boolean pcGetdoBackup(ExchangePoint inst) {
        if (inst.pcStateManager == null)
            return inst.doBackup;
        inst.pcStateManager.accessingField(pcInheritedFieldCount + 3);
        return inst.doBackup;
    }

    private static final void pcSetdoBackup(ExchangePoint inst, boolean val) {
        if (inst.pcStateManager == null) {
            inst.doBackup = val;
            return;
        }
        inst.pcStateManager.settingBooleanField(inst,
                pcInheritedFieldCount + 3, inst.doBackup, val, 0);
    }

    private static final DocumentService pcGetdocumentService(
            ExchangePoint inst) {
        if (inst.pcStateManager == null)
            return inst.documentService;
        inst.pcStateManager.accessingField(pcInheritedFieldCount + 4);
        return inst.documentService;
    }

    private static final void pcSetdocumentService(ExchangePoint inst,
            DocumentService val) {
        if (inst.pcStateManager == null) {
            inst.documentService = val;
            return;
        }
        inst.pcStateManager.settingObjectField(inst,
                pcInheritedFieldCount + 4, inst.documentService, val, 0);
    }

    private static final boolean pcGetenabled(ExchangePoint inst) {
        if (inst.pcStateManager == null)
            return inst.enabled;
        inst.pcStateManager.accessingField(pcInheritedFieldCount + 5);
        return inst.enabled;
    }

    private static final void pcSetenabled(ExchangePoint inst, boolean val) {
        if (inst.pcStateManager == null) {
            inst.enabled = val;
            return;
        }
        inst.pcStateManager.settingBooleanField(inst,
                pcInheritedFieldCount + 5, inst.enabled, val, 0);
    }

    private static final int pcGetfingerprint(ExchangePoint inst) {
        if (inst.pcStateManager == null)
            return inst.fingerprint;
        inst.pcStateManager.accessingField(pcInheritedFieldCount + 6);
        return inst.fingerprint;
    }

    private static final void pcSetfingerprint(ExchangePoint inst, int val) {
        if (inst.pcStateManager == null) {
            inst.fingerprint = val;
            return;
        }
        inst.pcStateManager.settingIntField(inst, pcInheritedFieldCount + 6,
                inst.fingerprint, val, 0);
    }

    private static final String pcGetfriendlyName(ExchangePoint inst) {
        if (inst.pcStateManager == null)
            return inst.friendlyName;
        inst.pcStateManager.accessingField(pcInheritedFieldCount + 7);
        return inst.friendlyName;
    }

    private static final void pcSetfriendlyName(ExchangePoint inst, String val) {
        if (inst.pcStateManager == null) {
            inst.friendlyName = val;
            return;
        }
        inst.pcStateManager.settingStringField(inst,
                pcInheritedFieldCount + 7, inst.friendlyName, val, 0);
    }

    private static final String pcGetfriendlyUrl(ExchangePoint inst) {
        if (inst.pcStateManager == null)
            return inst.friendlyUrl;
        inst.pcStateManager.accessingField(pcInheritedFieldCount + 8);
        return inst.friendlyUrl;
    }

    private static final void pcSetfriendlyUrl(ExchangePoint inst, String val) {
        if (inst.pcStateManager == null) {
            inst.friendlyUrl = val;
            return;
        }
        inst.pcStateManager.settingStringField(inst,
                pcInheritedFieldCount + 8, inst.friendlyUrl, val, 0);
    }

    private static final boolean pcGetholdMessagesForPickup(ExchangePoint inst) {
        if (inst.pcStateManager == null)
            return inst.holdMessagesForPickup;
        inst.pcStateManager.accessingField(pcInheritedFieldCount + 9);
        return inst.holdMessagesForPickup;
    }

    private static final void pcSetholdMessagesForPickup(ExchangePoint inst,
            boolean val) {
        if (inst.pcStateManager == null) {
            inst.holdMessagesForPickup = val;
            return;
        }
        inst.pcStateManager.settingBooleanField(inst,
                pcInheritedFieldCount + 9, inst.holdMessagesForPickup, val, 0);
    }

    private static final InlineProcessorList pcGetinlinePostProcessors(
            ExchangePoint inst) {
        if (inst.pcStateManager == null)
            return inst.inlinePostProcessors;
        inst.pcStateManager.accessingField(pcInheritedFieldCount + 10);
        return inst.inlinePostProcessors;
    }

    private static final void pcSetinlinePostProcessors(ExchangePoint inst,
            InlineProcessorList val) {
        if (inst.pcStateManager == null) {
            inst.inlinePostProcessors = val;
            return;
        }
        inst.pcStateManager.settingObjectField(inst,
                pcInheritedFieldCount + 10, inst.inlinePostProcessors, val, 0);
    }

    private static final InlineProcessorList pcGetinlineProcessors(
            ExchangePoint inst) {
        if (inst.pcStateManager == null)
            return inst.inlineProcessors;
        inst.pcStateManager.accessingField(pcInheritedFieldCount + 11);
        return inst.inlineProcessors;
    }

    private static final void pcSetinlineProcessors(ExchangePoint inst,
            InlineProcessorList val) {
        if (inst.pcStateManager == null) {
            inst.inlineProcessors = val;
            return;
        }
        inst.pcStateManager.settingObjectField(inst,
                pcInheritedFieldCount + 11, inst.inlineProcessors, val, 0);
    }

    private static final boolean pcGetintegration(ExchangePoint inst) {
        if (inst.pcStateManager == null)
            return inst.integration;
        inst.pcStateManager.accessingField(pcInheritedFieldCount + 12);
        return inst.integration;
    }

    private static final void pcSetintegration(ExchangePoint inst, boolean val) {
        if (inst.pcStateManager == null) {
            inst.integration = val;
            return;
        }
        inst.pcStateManager.settingBooleanField(inst,
                pcInheritedFieldCount + 12, inst.integration, val, 0);
    }

    private static final boolean pcGetisSequenced(ExchangePoint inst) {
        if (inst.pcStateManager == null)
            return inst.isSequenced;
        inst.pcStateManager.accessingField(pcInheritedFieldCount + 13);
        return inst.isSequenced;
    }

    private static final void pcSetisSequenced(ExchangePoint inst, boolean val) {
        if (inst.pcStateManager == null) {
            inst.isSequenced = val;
            return;
        }
        inst.pcStateManager.settingBooleanField(inst,
                pcInheritedFieldCount + 13, inst.isSequenced, val, 0);
    }

    private static final long pcGetjpaId(ExchangePoint inst) {
        if (inst.pcStateManager == null)
            return inst.jpaId;
        inst.pcStateManager.accessingField(pcInheritedFieldCount + 14);
        return inst.jpaId;
    }

    private static final void pcSetjpaId(ExchangePoint inst, long val) {
        if (inst.pcStateManager == null) {
            inst.jpaId = val;
            return;
        }
        inst.pcStateManager.settingLongField(inst, pcInheritedFieldCount + 14,
                inst.jpaId, val, 0);
    }

    private static final int pcGetjpaVersion(ExchangePoint inst) {
        if (inst.pcStateManager == null)
            return inst.jpaVersion;
        inst.pcStateManager.accessingField(pcInheritedFieldCount + 15);
        return inst.jpaVersion;
    }

    private static final void pcSetjpaVersion(ExchangePoint inst, int val) {
        if (inst.pcStateManager == null) {
            // Setting the version without a state manager also marks it as initialised for
            // pcIsDetached.
            inst.jpaVersion = val;
            inst.pcVersionInit = true;
            return;
        }
        inst.pcStateManager.settingIntField(inst, pcInheritedFieldCount + 15,
                inst.jpaVersion, val, 0);
    }

    private static final int pcGetmaxConcurrentConnections(ExchangePoint inst) {
        if (inst.pcStateManager == null)
            return inst.maxConcurrentConnections;
        inst.pcStateManager.accessingField(pcInheritedFieldCount + 16);
        return inst.maxConcurrentConnections;
    }

    private static final void pcSetmaxConcurrentConnections(ExchangePoint inst,
            int val) {
        if (inst.pcStateManager == null) {
            inst.maxConcurrentConnections = val;
            return;
        }
        inst.pcStateManager.settingIntField(inst,
                pcInheritedFieldCount + 16, inst.maxConcurrentConnections, val,
                0);
    }

    private static final long pcGetmaxConsumableFileSize(ExchangePoint inst) {
        if (inst.pcStateManager == null)
            return inst.maxConsumableFileSize;
        inst.pcStateManager.accessingField(pcInheritedFieldCount + 17);
        return inst.maxConsumableFileSize;
    }

    private static final void pcSetmaxConsumableFileSize(ExchangePoint inst,
            long val) {
        if (inst.pcStateManager == null) {
            inst.maxConsumableFileSize = val;
            return;
        }
        inst.pcStateManager.settingLongField(inst,
                pcInheritedFieldCount + 17, inst.maxConsumableFileSize, val, 0);
    }

    private static final int pcGetmaxMessagesPerConnection(ExchangePoint inst) {
        if (inst.pcStateManager == null)
            return inst.maxMessagesPerConnection;
        inst.pcStateManager.accessingField(pcInheritedFieldCount + 18);
        return inst.maxMessagesPerConnection;
    }

    private static final void pcSetmaxMessagesPerConnection(ExchangePoint inst,
            int val) {
        if (inst.pcStateManager == null) {
            inst.maxMessagesPerConnection = val;
            return;
        }
        inst.pcStateManager.settingIntField(inst,
                pcInheritedFieldCount + 18, inst.maxMessagesPerConnection, val,
                0);
    }

    private static final MetadataTemplateConsumptionProperties pcGetmetadataTemplateConsumption(
            ExchangePoint inst) {
        if (inst.pcStateManager == null)
            return inst.metadataTemplateConsumption;
        inst.pcStateManager.accessingField(pcInheritedFieldCount + 19);
        return inst.metadataTemplateConsumption;
    }

    private static final void pcSetmetadataTemplateConsumption(
            ExchangePoint inst, MetadataTemplateConsumptionProperties val) {
        if (inst.pcStateManager == null) {
            inst.metadataTemplateConsumption = val;
            return;
        }
        inst.pcStateManager.settingObjectField(inst,
                pcInheritedFieldCount + 19, inst.metadataTemplateConsumption,
                val, 0);
    }

    private static final boolean pcGetnotifyListeners(ExchangePoint inst) {
        if (inst.pcStateManager == null)
            return inst.notifyListeners;
        inst.pcStateManager.accessingField(pcInheritedFieldCount + 20);
        return inst.notifyListeners;
    }

    private static final void pcSetnotifyListeners(ExchangePoint inst,
            boolean val) {
        if (inst.pcStateManager == null) {
            inst.notifyListeners = val;
            return;
        }
        inst.pcStateManager.settingBooleanField(inst,
                pcInheritedFieldCount + 20, inst.notifyListeners, val, 0);
    }

    private static final BusinessProtocol pcGetowningProtocol(ExchangePoint inst) {
        if (inst.pcStateManager == null)
            return inst.owningProtocol;
        inst.pcStateManager.accessingField(pcInheritedFieldCount + 21);
        return inst.owningProtocol;
    }

    private static final void pcSetowningProtocol(ExchangePoint inst,
            BusinessProtocol val) {
        if (inst.pcStateManager == null) {
            inst.owningProtocol = val;
            return;
        }
        inst.pcStateManager.settingObjectField(inst,
                pcInheritedFieldCount + 21, inst.owningProtocol, val, 0);
    }

    private static final Party pcGetparty(ExchangePoint inst) {
        if (inst.pcStateManager == null)
            return inst.party;
        inst.pcStateManager.accessingField(pcInheritedFieldCount + 22);
        return inst.party;
    }

    private static final void pcSetparty(ExchangePoint inst, Party val) {
        if (inst.pcStateManager == null) {
            inst.party = val;
            return;
        }
        inst.pcStateManager.settingObjectField(inst,
                pcInheritedFieldCount + 22, inst.party, val, 0);
    }

    private static final String pcGetpostProcessingScript(ExchangePoint inst) {
        if (inst.pcStateManager == null)
            return inst.postProcessingScript;
        inst.pcStateManager.accessingField(pcInheritedFieldCount + 23);
        return inst.postProcessingScript;
    }

    private static final void pcSetpostProcessingScript(ExchangePoint inst,
            String val) {
        if (inst.pcStateManager == null) {
            inst.postProcessingScript = val;
            return;
        }
        inst.pcStateManager.settingStringField(inst,
                pcInheritedFieldCount + 23, inst.postProcessingScript, val, 0);
    }

    private static final ExchangePoint pcGetprivateExchangePoint(
            ExchangePoint inst) {
        if (inst.pcStateManager == null)
            return inst.privateExchangePoint;
        inst.pcStateManager.accessingField(pcInheritedFieldCount + 24);
        return inst.privateExchangePoint;
    }

    private static final void pcSetprivateExchangePoint(ExchangePoint inst,
            ExchangePoint val) {
        if (inst.pcStateManager == null) {
            inst.privateExchangePoint = val;
            return;
        }
        inst.pcStateManager.settingObjectField(inst,
                pcInheritedFieldCount + 24, inst.privateExchangePoint, val, 0);
    }

    private static final String pcGetremoteUrl(ExchangePoint inst) {
        if (inst.pcStateManager == null)
            return inst.remoteUrl;
        inst.pcStateManager.accessingField(pcInheritedFieldCount + 25);
        return inst.remoteUrl;
    }

    private static final void pcSetremoteUrl(ExchangePoint inst, String val) {
        if (inst.pcStateManager == null) {
            inst.remoteUrl = val;
            return;
        }
        inst.pcStateManager.settingStringField(inst,
                pcInheritedFieldCount + 25, inst.remoteUrl, val, 0);
    }

    private static final boolean pcGetrestrictConsumableFileSize(
            ExchangePoint inst) {
        if (inst.pcStateManager == null)
            return inst.restrictConsumableFileSize;
        inst.pcStateManager.accessingField(pcInheritedFieldCount + 26);
        return inst.restrictConsumableFileSize;
    }

    private static final void pcSetrestrictConsumableFileSize(
            ExchangePoint inst, boolean val) {
        if (inst.pcStateManager == null) {
            inst.restrictConsumableFileSize = val;
            return;
        }
        inst.pcStateManager.settingBooleanField(inst,
                pcInheritedFieldCount + 26, inst.restrictConsumableFileSize,
                val, 0);
    }

    private static final int pcGetretries(ExchangePoint inst) {
        if (inst.pcStateManager == null)
            return inst.retries;
        inst.pcStateManager.accessingField(pcInheritedFieldCount + 27);
        return inst.retries;
    }

    private static final void pcSetretries(ExchangePoint inst, int val) {
        if (inst.pcStateManager == null) {
            inst.retries = val;
            return;
        }
        inst.pcStateManager.settingIntField(inst, pcInheritedFieldCount + 27,
                inst.retries, val, 0);
    }

    private static final List pcGetschedule(ExchangePoint inst) {
        if (inst.pcStateManager == null)
            return inst.schedule;
        inst.pcStateManager.accessingField(pcInheritedFieldCount + 28);
        return inst.schedule;
    }

    private static final void pcSetschedule(ExchangePoint inst, List val) {
        if (inst.pcStateManager == null) {
            inst.schedule = val;
            return;
        }
        inst.pcStateManager.settingObjectField(inst,
                pcInheritedFieldCount + 28, inst.schedule, val, 0);
    }

    private static final ExchangePointSecurity pcGetsecurity(ExchangePoint inst) {
        if (inst.pcStateManager == null)
            return inst.security;
        inst.pcStateManager.accessingField(pcInheritedFieldCount + 29);
        return inst.security;
    }

    private static final void pcSetsecurity(ExchangePoint inst, ExchangePointSecurity val) {
        if (inst.pcStateManager == null) {
            inst.security = val;
            return;
        }
        inst.pcStateManager.settingObjectField(inst,
                pcInheritedFieldCount + 29, inst.security, val, 0);
    }

    private static final long pcGetsequenceTimeout(ExchangePoint inst) {
        if (inst.pcStateManager == null)
            return inst.sequenceTimeout;
        inst.pcStateManager.accessingField(pcInheritedFieldCount + 30);
        return inst.sequenceTimeout;
    }

    private static final void pcSetsequenceTimeout(ExchangePoint inst, long val) {
        if (inst.pcStateManager == null) {
            inst.sequenceTimeout = val;
            return;
        }
        inst.pcStateManager.settingLongField(inst,
                pcInheritedFieldCount + 30, inst.sequenceTimeout, val, 0);
    }

    private static final String pcGeturl(ExchangePoint inst) {
        if (inst.pcStateManager == null)
            return inst.url;
        inst.pcStateManager.accessingField(pcInheritedFieldCount + 31);
        return inst.url;
    }

    private static final void pcSeturl(ExchangePoint inst, String val) {
        if (inst.pcStateManager == null) {
            inst.url = val;
            return;
        }
        inst.pcStateManager.settingStringField(inst,
                pcInheritedFieldCount + 31, inst.url, val, 0);
    }

    private static final boolean pcGetuseCommunityMessageDelivery(
            ExchangePoint inst) {
        if (inst.pcStateManager == null)
            return inst.useCommunityMessageDelivery;
        inst.pcStateManager.accessingField(pcInheritedFieldCount + 32);
        return inst.useCommunityMessageDelivery;
    }

    private static final void pcSetuseCommunityMessageDelivery(
            ExchangePoint inst, boolean val) {
        if (inst.pcStateManager == null) {
            inst.useCommunityMessageDelivery = val;
            return;
        }
        inst.pcStateManager.settingBooleanField(inst,
                pcInheritedFieldCount + 32, inst.useCommunityMessageDelivery,
                val, 0);
    }

    /**
     * Test if this instance is detached.
     * 
     * @return <code>TRUE</code> if this instance is detached,
     * <code>FALSE</code> if not, or <code>null</code> if no additional
     * information is available.
     */
    public Boolean pcIsDetached() {
        // A state manager, when present, has the final say on whether the instance is detached.
        if (pcStateManager != null) {
            if (pcStateManager.isDetached())
                return Boolean.TRUE;
            else
                return Boolean.FALSE;
        }
        // If pcDetachedState is not DESERIALIZED, then the owner
        // DetachedStateManager must not have overwritten it with TRUE/FALSE.
        // So the instance should still be seen as detached.
        if (pcGetDetachedState() == null
                || pcGetDetachedState() == PersistenceCapable.DESERIALIZED)
            ;
        else
            return Boolean.TRUE;
        // A non-zero version means the instance was stored or loaded before, so it counts as
        // detached.
        if (jpaVersion != 0)
            return Boolean.TRUE;
        if (pcVersionInit)
            return Boolean.TRUE;
        // null means there is no evidence either way.
        return null;
    }

    /**
     * Return the detached state. This value may or may not be meaningful,
     * depending on the return value of <code>pcIsDetached</code>.
     * 
     * @return the detached state
     */
    public Object pcGetDetachedState() {
        return pcDetachedState;
    }

    /**
     * Set the detached state.
     * 
     * @param state
     *            this value may or may not be meaningful, depending on the
     *            return value of <code>pcIsDetached</code>.
     */
    public void pcSetDetachedState(Object state) {
        pcDetachedState = state;
    }

    /**
     * The detached state object.
     */
    private transient Object pcDetachedState;

    /** Generated by OpenJPA enhancer */
    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    /** Generated by OpenJPA enhancer */
    static Class class$(String name) {
        try {
            // A missing class is turned into NoClassDefFoundError.
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Used by the enhancer internally; should not be called by commercial
     * developers.
     */
    public void readExternal(ObjectInput pcIn) throws IOException,
                                              ClassNotFoundException {
        // The read order must match writeExternal exactly: duringImport, detached state, state
        // manager, then the fields in pcFieldNames order. The Java-transient fields changes,
        // sourceExchangePoint, objectId and isNew are not in the stream.
        pcReadUnmanaged(pcIn);
        pcSetDetachedState(pcIn.readObject());
        pcReplaceStateManager((StateManager) pcIn.readObject());
        className = (String) pcIn.readObject();
        consumptionProps = (ConsumptionProperties) pcIn.readObject();
        dmzZone = (DmzZone) pcIn.readObject();
        doBackup = pcIn.readBoolean();
        documentService = (DocumentService) pcIn.readObject();
        enabled = pcIn.readBoolean();
        fingerprint = pcIn.readInt();
        friendlyName = (String) pcIn.readObject();
        friendlyUrl = (String) pcIn.readObject();
        holdMessagesForPickup = pcIn.readBoolean();
        inlinePostProcessors = (InlineProcessorList) pcIn.readObject();
        inlineProcessors = (InlineProcessorList) pcIn.readObject();
        integration = pcIn.readBoolean();
        isSequenced = pcIn.readBoolean();
        jpaId = pcIn.readLong();
        jpaVersion = pcIn.readInt();
        maxConcurrentConnections = pcIn.readInt();
        maxConsumableFileSize = pcIn.readLong();
        maxMessagesPerConnection = pcIn.readInt();
        metadataTemplateConsumption = (MetadataTemplateConsumptionProperties) pcIn
                .readObject();
        notifyListeners = pcIn.readBoolean();
        owningProtocol = (BusinessProtocol) pcIn.readObject();
        party = (Party) pcIn.readObject();
        postProcessingScript = (String) pcIn.readObject();
        privateExchangePoint = (ExchangePoint) pcIn.readObject();
        remoteUrl = (String) pcIn.readObject();
        restrictConsumableFileSize = pcIn.readBoolean();
        retries = pcIn.readInt();
        schedule = (List) pcIn.readObject();
        if (pcStateManager != null)
            pcStateManager.proxyDetachedDeserialized(28);
        security = (ExchangePointSecurity) pcIn.readObject();
        sequenceTimeout = pcIn.readLong();
        url = (String) pcIn.readObject();
        useCommunityMessageDelivery = pcIn.readBoolean();
    }

    /**
     * Used by the enhancer internally; should not be called by commercial
     * developers.
     */
    protected void pcReadUnmanaged(ObjectInput pcIn) throws IOException,
                                                    ClassNotFoundException {
        duringImport = pcIn.readBoolean();
    }

    /**
     * Used by the enhancer internally; should not be called by commercial
     * developers.
     */
    public void writeExternal(ObjectOutput pcOut) throws IOException {
        pcWriteUnmanaged(pcOut);
        // If the state manager wrote the detached form itself, the field values are not written
        // again here.
        if (pcStateManager != null) {
            if (pcStateManager.writeDetached(pcOut))
                return;
        } else {
            // Two objects, the detached state and a null state manager, keep the layout that
            // readExternal expects.
            pcOut.writeObject(pcGetDetachedState());
            pcOut.writeObject(null);
        }
        pcOut.writeObject(className);
        pcOut.writeObject(consumptionProps);
        pcOut.writeObject(dmzZone);
        pcOut.writeBoolean(doBackup);
        pcOut.writeObject(documentService);
        pcOut.writeBoolean(enabled);
        pcOut.writeInt(fingerprint);
        pcOut.writeObject(friendlyName);
        pcOut.writeObject(friendlyUrl);
        pcOut.writeBoolean(holdMessagesForPickup);
        pcOut.writeObject(inlinePostProcessors);
        pcOut.writeObject(inlineProcessors);
        pcOut.writeBoolean(integration);
        pcOut.writeBoolean(isSequenced);
        pcOut.writeLong(jpaId);
        pcOut.writeInt(jpaVersion);
        pcOut.writeInt(maxConcurrentConnections);
        pcOut.writeLong(maxConsumableFileSize);
        pcOut.writeInt(maxMessagesPerConnection);
        pcOut.writeObject(metadataTemplateConsumption);
        pcOut.writeBoolean(notifyListeners);
        pcOut.writeObject(owningProtocol);
        pcOut.writeObject(party);
        pcOut.writeObject(postProcessingScript);
        pcOut.writeObject(privateExchangePoint);
        pcOut.writeObject(remoteUrl);
        pcOut.writeBoolean(restrictConsumableFileSize);
        pcOut.writeInt(retries);
        pcOut.writeObject(schedule);
        pcOut.writeObject(security);
        pcOut.writeLong(sequenceTimeout);
        pcOut.writeObject(url);
        pcOut.writeBoolean(useCommunityMessageDelivery);
    }

    /**
     * Used by the enhancer internally; should not be called by commercial
     * developers.
     */
    protected void pcWriteUnmanaged(ObjectOutput pcOut) throws IOException {
        // duringImport goes first in the stream, although it is not a persistent field.
        pcOut.writeBoolean(duringImport);
    }

    private static class NotifyDelete implements PostTransactionAction {
        private ExtendedEventContent eec;
        private DataStoreIdentity dsi;

        /**
         * Content and identity are captured while the entity still exists. postCommit uses only
         * these captured values.
         */
        public NotifyDelete(ExchangePoint exchangePoint) {
            this.eec = exchangePoint.getExtendedEventContent();
            this.dsi = exchangePoint.getIdentity();
        }

        public void postCommit () {
            Event.publish (EventType.Administration_Configuration_ExchangePoint_Removed, eec);
            ExchangePointListenerRegistry.getInstance()
                                         .broadcastNotifyExchangePointRemoved( dsi );
        }

        /**
         * A rolled-back removal publishes nothing.
         */
        public void postRollback(){
        }
    }
    
    private static class NotifyUpdate implements PostTransactionAction {
        private ExtendedEventContent eec;
        private ExchangePoint exchangePoint;
        private boolean update;
        
        /**
         * update is false for a newly created exchange point, which selects the Added event.
         */
        public NotifyUpdate(ExchangePoint exchangePoint, boolean update) {
            this.exchangePoint = exchangePoint;
            this.eec = exchangePoint.getExtendedEventContent();
            this.update = update;
        }

        public void postCommit () {
            if (update) {
                Event.publish(EventType.Administration_Configuration_ExchangePoint_Updated, eec);
            } else {
                Event.publish(EventType.Administration_Configuration_ExchangePoint_Added, eec);
            }
            
            // The identity is read after commit, when a newly created exchange point has one.
            // Nothing is broadcast without it.
            DataStoreIdentity id = exchangePoint.getIdentity();
            if (id != null) {
              ExchangePointListenerRegistry.getInstance().broadcastNotifyExchangePointSaved(exchangePoint.getIdentity());
            }
        }

        /**
         * A rolled-back store publishes nothing.
         */
        public void postRollback() {
            
        }
    }
}
