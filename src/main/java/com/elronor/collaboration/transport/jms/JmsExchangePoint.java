/*
 * Persists the settings for reaching a JMS queue and exposes them to the rest of the collaboration
 * layer. The queue can be reached in one of two ways, chosen by useJndi: through JNDI (URL,
 * factory, queue connection factory and credentials), or through a queue-utility class named by
 * queueUtilClass with its list of string settings. Both ways share the queue name, queue
 * credentials, message type, transacted flag, overflow-file options and receive timeout. Every
 * public getter and setter goes through the private static pcGet/pcSet accessors, which notify the
 * attached OpenJPA StateManager when there is one and use the field directly when there is none;
 * each setter then reports the change through addChange. The 15 persistent fields are numbered
 * after the superclass's fields in the alphabetical order of pcFieldNames, and the type and flag
 * tables, every switch, pcClearFields and the Externalizable read and write sequences all depend
 * on that one order.
 */
package com.elronor.collaboration.transport.jms;

import com.dalrolia.dmznode.DmzZone;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.Credentials;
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
import com.elronor.tradingengine.transport.jms.DefaultQueueUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.OrderColumn;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.Dependent;
import org.apache.openjpa.persistence.ElementDependent;

/**
 * Mapped with JOINED inheritance: this class's columns live in JmsExchangePoints, whose OID
 * primary key joins to the parent ExchangePoint row, so loading one point reads both tables.
 */
@Entity
@Table(name = "JmsExchangePoints")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class JmsExchangePoint extends ExchangePoint implements PersistenceCapable, Externalizable {
    
    /**
     * ExchangePointType.JMS.name() is the enum constant's name, "JMS"; getTransportType returns
     * this same string for every instance.
     */
    public static final String TRANSPORT_TYPE = ExchangePointType.JMS.name();
    
    /**
     * Defaults to true, so a newly built point is in JNDI mode, and isComplete then requires the
     * JNDI fields rather than queueUtilClass. pcClearFields resets this to false, not true.
     */
    @Column(name = "UseJndi")
    public boolean useJndi = true;
        
    /**
     * Starts as the fully qualified name of DefaultQueueUtil, so a point switched out of JNDI mode
     * already passes the queueUtilClass check in isComplete. pcClearFields sets it to null.
     */
    @Column(name = "QueueUtilClass")
    public String queueUtilClass = DefaultQueueUtil.class.getName();
    
    @Column(name = "JndiUrl")
    public String jndiUrl;
    
    @Column(name = "JndiFactory")
    public String jndiFactory;
    
    @OneToOne(cascade = {CascadeType.PERSIST, CascadeType.REMOVE}, fetch = FetchType.LAZY)
    @JoinColumn(name = "JndiCredentialsOID", nullable = false)
    @Dependent(true)
    public Credentials jndiCredentials;
    
    @ElementCollection(targetClass = String.class, fetch = FetchType.LAZY)
    @Column(name = "Setting")
    @CollectionTable(
            name = "JmsQueueUtilSettings",
            joinColumns = @JoinColumn(name = "JmsExchangePointOID")
    )
    @OrderColumn(name = "Sequence")
    @ElementDependent(true)
    public ArrayList<String> queueUtilSettings;
    
    @Column(name = "JmsQueueConnFactory")
    public String jmsQueueConnFactory;
    
    @Column(name = "JmsQueue")
    public String jmsQueue;
    
    /**
     * Same mapping as jndiCredentials: lazy, cascaded on persist and remove, and dependent on this
     * point.
     */
    @OneToOne(cascade = {CascadeType.PERSIST, CascadeType.REMOVE}, fetch = FetchType.LAZY)
    @JoinColumn(name = "JmsCredentialsOID", nullable = false)
    @Dependent(true)
    public Credentials jmsCredentials;
    
    @Column(name = "UseTransactedQueue")
    public boolean useTransactedQueue;
    
    @Column(name = "UseOverflowFile")
    public boolean useOverflowFile;
    
    @Column(name = "OverflowLimit")
    public long overflowLimit;
    
    @Column(name = "OverflowDir")
    public String overflowDir;
    
    /**
     * Stored as given, possibly null or blank; getJmsMessageType replaces a blank value with
     * "bytes" when read, but the stored value stays blank.
     */
    @Column(name = "JmsMessageType")
    public String jmsMessageType;
    
    /**
     * Zero both by default and after pcClearFields.
     */
    @Column(name = "ReceiveTimeout")
    public int receiveTimeout = 0;
    
    
    
    /**
     * Also runs when OpenJPA builds instances through pcNewInstance and once for the registration
     * instance in the static block, so every instance starts with a maximum of one concurrent
     * connection unless that is overwritten later.
     */
    public JmsExchangePoint() {
        setMaxConcurrentConnections(1);
    }

    
    
    /**
     * @return Type of transport being used.
     */
    public String getTransportType() {
        return TRANSPORT_TYPE;
    }
    
    
    /**
     * @return A copy of this object.
     */
    public Object copy() {
        // Starting from a new instance means the field defaults and the constructor's setting
        // apply first; copyInto then overwrites them, except where the source holds null settings
        // or credentials.
        JmsExchangePoint theCopy = new JmsExchangePoint();
        copyInto(theCopy);
        return theCopy;
    }
    
    
    /**
     * Copy this object into the provided destination.
     * @param destination
     */
    public void copyInto(Object destination) {
        // A null destination is ignored silently and nothing is copied.
        if (destination == null) {
            return;
        }
        // Parent fields are copied first; the cast that follows then throws ClassCastException for
        // a destination that is not a JmsExchangePoint, after the parent fields have already been
        // written into it.
        super.copyInto(destination);
        JmsExchangePoint theCopy = (JmsExchangePoint) destination;
        // The pcGet/pcSet accessors are used instead of the public setters, so the source's lazy
        // fields load before they are read and the destination's state manager (if any) sees each
        // write, but addChange is never called for the copy.
        pcSetuseJndi(theCopy, pcGetuseJndi(this));
        
        pcSetqueueUtilClass(theCopy, pcGetqueueUtilClass(this));
        
        // The copy gets its own list holding the same strings, so adding to or removing from one
        // list does not affect the other. A null source list is not copied, and the destination
        // keeps whatever list it had (null for a fresh copy()).
        if (pcGetqueueUtilSettings(this) != null) {
            ArrayList<String> theCopySettings = new ArrayList<String>();
            for (String queueUtilSetting : (ArrayList<String>) pcGetqueueUtilSettings(this)) {
                theCopySettings.add(queueUtilSetting);
            }
            pcSetqueueUtilSettings(theCopy, theCopySettings);
        }
        
        pcSetjndiUrl(theCopy, pcGetjndiUrl(this));
        pcSetjndiFactory(theCopy, pcGetjndiFactory(this));
        pcSetjmsQueueConnFactory(theCopy, pcGetjmsQueueConnFactory(this));
        pcSetjmsQueue(theCopy, pcGetjmsQueue(this));
        pcSetjmsMessageType(theCopy, pcGetjmsMessageType(this));
        pcSetuseTransactedQueue(theCopy, pcGetuseTransactedQueue(this));
    
        // Credentials are duplicated through Credentials.copy() rather than shared, unlike
        // pcCopyField, which assigns the same reference. A null value leaves the destination's
        // credentials unchanged.
        if (pcGetjndiCredentials(this) != null) {
            pcSetjndiCredentials(theCopy, (Credentials) pcGetjndiCredentials(this).copy());
        }
        
        if (pcGetjmsCredentials(this) != null) {
            pcSetjmsCredentials(theCopy, (Credentials) pcGetjmsCredentials(this).copy());
        }
        
        pcSetuseOverflowFile(theCopy, pcGetuseOverflowFile(this));
        pcSetoverflowLimit(theCopy, pcGetoverflowLimit(this));
        pcSetoverflowDir(theCopy, pcGetoverflowDir(this));
        
        // Unlike the other fields, receiveTimeout is copied last; the order does not matter here
        // because each field is set on its own.
        pcSetreceiveTimeout(theCopy,pcGetreceiveTimeout(this));
        
    }
    
    /**
     * Refreshes the parent state first, then each credentials object that is present; a null
     * credentials field is skipped rather than dereferenced.
     */
    public void refreshDeep() {
        super.refreshDeep();
        if (pcGetjndiCredentials(this) != null) {
            pcGetjndiCredentials(this).refreshDeep();
        }
        
        if (pcGetjmsCredentials(this) != null) {
            pcGetjmsCredentials(this).refreshDeep();
        }
    }
    
    /**
     * Returns true for every JMS exchange point, whatever its configuration.
     */
    public boolean supportsMultipleMessagesPerConnection() {
        return true;
    }
    
    /**
     * Return true if connection to the jms server
     * should be made by JNDI. False if a queue
     * utility should be used.
     * 
     * @return <code>true</code> if JNDI should be used.
     */
    public boolean useJndi() {
        // Goes through pcGetuseJndi so a managed instance reports the access to its state manager
        // before the flag is read.
        return pcGetuseJndi(this);
    }
    
    /**
     * Set whether or not to connect using JNDI.
     * 
     * @param useJndi <code>true</code> if JNDI should be used.
     */
    public void setUseJndi(boolean useJndi)    {
        // The same pattern applies to every setter below: the value is stored first through pcSet,
        // which goes through the state manager when attached, and then addChange receives a fixed
        // key (here "SetUseJndi") with the new value.
        pcSetuseJndi(this,useJndi);
        addChange("SetUseJndi", useJndi);
    }
    
    /**
     * Retrieve QueueUtil class for connecting to <code>JmsQueue</code>
     * @return Returns the queueUtil.
     */
    public String getQueueUtilClass() {
        return pcGetqueueUtilClass(this);
    }
    /**
     * Set the QueueUtil class for connecting to <code>JmsQueue</code>
     * @param queueUtilClass The queue utility class name.
     */
    public void setQueueUtilClass(String queueUtilClass) {
        pcSetqueueUtilClass(this,queueUtilClass);
        addChange("SetQueueUtilClass", queueUtilClass);
    }
    
    /**
     * Returns queue utility settings in a list;
     * one setting per list element.
     * 
     * @return the queue setting strings
     */
    public ArrayList<String> getQueueUtilSettings() {
        // Returns the stored list itself, not a copy, so editing it directly changes this point
        // without going through setQueueUtilSettings or addChange.
        return pcGetqueueUtilSettings(this);
    }
    
    /**
     * Sets the queue utility settings; one setting per list element.
     * 
     * @param queueUtilSettings The queue setting strings
     */
    public void setQueueUtilSettings(ArrayList<String> queueUtilSettings) {
        // Keeps the caller's list reference as is; later edits by the caller show through this
        // point.
        pcSetqueueUtilSettings(this,queueUtilSettings);
        addChange("SetQueueUtilSettings", queueUtilSettings);
    }
    
    /**
     * @return Returns the JNDI URL.
     */
    public String getJndiUrl() {
        return pcGetjndiUrl(this);
    }
    /**
     * @param jmsUrl The JNDI URL to set.
     */
    public void setJndiUrl(String jmsUrl) {
        pcSetjndiUrl(this,jmsUrl);
        addChange("SetJndiUrl", jmsUrl);
    }
    /**
     * @return Factory class to use for JNDI.
     */
    public String getJndiFactory() {
        return pcGetjndiFactory(this);
    }
    /**
     * Set factory class to use for JNDI.
     * @param jmsFactory The JNDI factory to set.
     */
    public void setJndiFactory(String jmsFactory) {
        pcSetjndiFactory(this,jmsFactory);
        addChange("SetJndiFactory", jmsFactory);
    }
    /**
     * Return credentials for JNDI
     * @return Returns the jndiCredentials.
     */
    public Credentials getJndiCredentials() {
        // Triggers the lazy load of the credentials on a managed instance, through the
        // accessingField call inside pcGetjndiCredentials.
        return pcGetjndiCredentials(this);
    }
    /**
     * Sets credentials for JNDI's use.
     * @param jndiCredentials The jndiCredentials to set.
     */
    public void setJndiCredentials(Credentials jndiCredentials) {
        pcSetjndiCredentials(this, jndiCredentials);
        addChange("SetJndiCredentials", jndiCredentials);
    }
    /**
     * Returns the name of the queue connection factory.
     * @return Returns the jmsQueueConnFactory.
     */
    public String getJmsQueueConnFactory() {
        return pcGetjmsQueueConnFactory(this);
    }
    /**
     * Set the name of the queue connection factory.
     * @param jmsQueueConnFactory The jmsQueueConnFactory to set.
     */
    public void setJmsQueueConnFactory(String jmsQueueConnFactory) {
        pcSetjmsQueueConnFactory(this,jmsQueueConnFactory);
        addChange("SetJmsQueueConnFactory", jmsQueueConnFactory);
    }
    /**
     * @return Returns the jmsQueue.
     */
    public String getJmsQueue() {
        return pcGetjmsQueue(this);
    }
    /**
     * @param jmsQueue The jmsQueue to set.
     */
    public void setJmsQueue(String jmsQueue) {
        pcSetjmsQueue(this,jmsQueue);
        addChange("SetJmsQueue", jmsQueue);
    }
    /**
     * @return Returns the jmsCredentials.
     */
    public Credentials getJmsCredentials() {
        return pcGetjmsCredentials(this);
    }
    /**
     * @param jmsCredentials The jmsCredentials to set.
     */
    public void setJmsCredentials(Credentials jmsCredentials) {
        pcSetjmsCredentials(this,jmsCredentials);
        addChange("SetJmsCredentials", jmsCredentials);
    }
    
    public int getReceiveTimeout() {
        return pcGetreceiveTimeout(this);
    }
    
    public void setReceiveTimeout(int receiveTimeout) {
        pcSetreceiveTimeout(this,receiveTimeout);
        addChange("SetReceiveTimeout", receiveTimeout);
    }
    
    public String getJmsMessageType() {
        // A null, empty or whitespace-only stored type reads as "bytes"; for example, a stored "
        // " returns "bytes" and a stored "text" returns "text". copyInto and toString read the raw
        // field, so they see the blank value rather than "bytes".
        if (StringUtils.isBlank(pcGetjmsMessageType(this))) {
            return "bytes";
        }
        return pcGetjmsMessageType(this);
    }
    
    public void setJmsMessageType(String jmsMessageType) {
        pcSetjmsMessageType(this,jmsMessageType);
        addChange("SetJmsMessageType", jmsMessageType);
    }
    
    /**
     * @return True if a transacted queue connection should be used.
     */
    public boolean useTransactedQueue() {
        return pcGetuseTransactedQueue(this);
    }
    /**
     * Set whether the connection should be a transacted queue connection.
     * @param useTransactedQueue If true, use a transacted queue connection.
     */
    public void setUseTransactedQueue(boolean useTransactedQueue) {
        pcSetuseTransactedQueue(this,useTransactedQueue);
        addChange("SetUseTransactedQueue", useTransactedQueue);
    }
    
    /**
     * Set to use an overflow file.
     * @param useOverflowFile
     *
     */
    public void useOverflowFile(boolean useOverflowFile) {
        pcSetuseOverflowFile(this,useOverflowFile);
        // Unlike the other setters, the change key here is "UseOverflowFile", without a "Set"
        // prefix.
        addChange("UseOverflowFile", useOverflowFile);
    }
    
    /**
     * Return if the app should use the overflow file.
     * Default is false.
     * @return true if the app should use the overflow file.
     */
    public boolean useOverflowFile() {
        return pcGetuseOverflowFile(this);
    }
    
    /**
     * Set the limit in bytes for the overflow file size.
     * Defaults to 0.
     * 
     * @param overflowLimit The limit in bytes.
     */
    public void setOverflowLimit(long overflowLimit) {
        pcSetoverflowLimit(this,overflowLimit);
        // Any long is accepted, including zero and negative values; isComplete never checks the
        // limit.
        addChange("SetOverflowLimit", overflowLimit);
    }
    
    /**
     * @return The overflow file size limit in bytes.
     */
    public long getOverflowLimit() {
        return pcGetoverflowLimit(this);
    }
    
    /**
     * Set directory being used for overflow file storage.
     * @param overflowDir The directory.
     */
    public void setOverflowDir(String overflowDir) {
        pcSetoverflowDir(this,overflowDir);
        addChange("SetOverflowDir", overflowDir);
    }
    
    public String getOverflowDir() {
        return pcGetoverflowDir(this);
    }

    /**
     * Checks fields in a fixed order and returns false at the first one missing, so only a fully
     * passing point reaches the superclass check. Which connection fields are required depends on
     * useJndi; the queue name, the queue credentials and the overflow rule apply in both modes.
     */
    public boolean isComplete() {
        UsernamePasswordCredentials upc;
        
        // JNDI mode needs a non-blank URL, factory and queue connection factory. For example,
        // useJndi true with jndiUrl "  " fails here even if every other field is filled.
        if (pcGetuseJndi(this)) {
            if (StringUtils.isBlank(pcGetjndiUrl(this))) {
                return false;
            }
            if (StringUtils.isBlank(pcGetjndiFactory(this))) {
                return false;
            }
            // Credentials are optional: a null Credentials object, or one whose
            // getUsernamePasswordCredentials returns null, passes. Only username/password
            // credentials with a blank username or blank password fail; for example, username
            // "svc" with password "" returns false.
            if (pcGetjndiCredentials(this) != null) {
                upc = pcGetjndiCredentials(this).getUsernamePasswordCredentials();
                if (upc != null) {
                    if ((StringUtils.isBlank(upc.getUsername())
                            || StringUtils.isBlank(upc.getPassword())))
                    {
                        return false;
                    }
                }   
            }
            if (StringUtils.isBlank(pcGetjmsQueueConnFactory(this))) {
                return false;
            }
        } else {
            // Queue-utility mode requires only the class name. The JNDI URL, factory and
            // connection factory are ignored, even when they are blank.
            if (StringUtils.isBlank(pcGetqueueUtilClass(this))) {
                return false;
            }
        }
        
        // Required in both modes; the queue name is also what getUrl and getUrlForDisplay show.
        if (StringUtils.isBlank(pcGetjmsQueue(this))) {
            return false;
        }
        // The same optional-credentials rule as for JNDI, applied to the queue credentials.
        if (pcGetjmsCredentials(this) != null) {
            upc = pcGetjmsCredentials(this).getUsernamePasswordCredentials();
            if (upc != null) {
                if ((StringUtils.isBlank(upc.getUsername())
                        || StringUtils.isBlank(upc.getPassword())))
                {
                    return false;
                }
            }   
        }
        
        // The overflow directory matters only when overflow is on; with useOverflowFile false, a
        // blank directory still passes.
        if (pcGetuseOverflowFile(this) && (StringUtils.isBlank(pcGetoverflowDir(this)))) {
            return false;
        }
        
        // Reached only after every JMS-specific check has passed, so the parent's rules are
        // applied last.
        return super.isComplete();  
        
    }
    
    /**
     * @throws VisitException 
     * @see com.elronor.collaboration.transport.ExchangePoint#accept(ExchangePointVisitor)
     */
    public void accept(ExchangePointVisitor visitor) throws VisitException {
        // Double dispatch: the visitor's JMS-specific method receives this point, so callers can
        // handle each transport type without type checks.
        visitor.visitJmsExchangePoint(this);
    }
    
    /**
     * {@inheritDoc}
     */
    protected int createFingerprint() {
        // Based on the JNDI URL, JNDI factory, queue and queue connection factory.
        return new HashCodeBuilder().append(getJndiUrl())
                                    .append(getJndiFactory())
                                    .append(getJmsQueue())
                                    .append(getJmsQueueConnFactory())
                                    .toHashCode();
    }
        
    public String getUrl() {
        // Prefixes the display form with "jms:queue:"; a queue named ORDERS gives
        // "jms:queue:ORDERS", and a null queue gives "jms:queue:".
        return "jms:queue:" + getUrlForDisplay();
    }
    
    public String getUrlForDisplay() {
        // Maps a null queue to the empty string, so neither URL method returns the text "null".
        return (getJmsQueue() == null) ? "" : getJmsQueue();
    }
    
    /*
     * @return A string describing the exchange point.   
     */
    public String toString() {
        
        // Lists the connection-related settings in a fixed order; the credentials, the overflow
        // settings, the message type and the receive timeout do not appear. The buffer starts at
        // 64 characters and grows as needed.
        StringBuffer b = new StringBuffer(64);
        b.append("useJndi=");
        b.append(pcGetuseJndi(this));
        
        b.append(", queueUtil=");
        b.append(pcGetqueueUtilClass(this));
        
        b.append(", jndiUrl=");
        b.append(pcGetjndiUrl(this));
        
        b.append(", jndiFactory=");
        b.append(pcGetjndiFactory(this));
        
        b.append(", jmsQueue=");
        b.append(pcGetjmsQueue(this));
        
        b.append(", jmsQueueConnectionFactory=");
        b.append(pcGetjmsQueueConnFactory(this));
        
        b.append(", UseTransactedQueue=");
        b.append(pcGetuseTransactedQueue(this));
        b.append(getInExchange());
        return b.toString();
    }
    
    
    /**
     * Retrieve the enhancement contract version of this instance.  
     * Declared by OpenJPA compiler.
     * @return contract version
     */
    public int pcGetEnhancementContractVersion() {
        // Reports the fixed value 2 as the contract version for every instance.
        return 2;
    }
    /**
     * Set when the class is initialised from the parent's managed-field count. Every pc* method
     * subtracts or adds this offset to convert between the absolute field numbers used by the
     * state manager and the local 0 to 14 range of this class.
     */
    private static int pcInheritedFieldCount = ExchangePoint.
            pcGetManagedFieldCount();
    /**
     * Position in this array is the local field index: entry 0 is jmsCredentials, entry 14 is
     * useTransactedQueue. The names are in alphabetical order, and every switch below uses the
     * same numbering, so a new field must be inserted in the same place everywhere.
     */
    private static String[] pcFieldNames = new String[]
{ "jmsCredentials", "jmsMessageType", "jmsQueue", "jmsQueueConnFactory",
"jndiCredentials", "jndiFactory", "jndiUrl", "overflowDir", "overflowLimit",
"queueUtilClass", "queueUtilSettings", "receiveTimeout", "useJndi",
"useOverflowFile", "useTransactedQueue", };
    /**
     * Class caches filled lazily by the ternaries below; they are declared without initialisers
     * before the tables, so they are still null when the first lookup runs.
     */
    static Class exchangePointClass;
    static Class credentialsClass;
    static Class stringClass;
    static Class arrayListClass;
    static Class jmsExchangePointClass;
    /**
     * Matches pcFieldNames entry by entry: Credentials for entries 0 and 4, String for the text
     * fields, ArrayList for entry 10, and long, int and boolean through the primitive TYPE
     * constants. After the first lookup of a class, its cache field supplies that class to the
     * later entries.
     */
    private static Class[] pcFieldTypes = new Class[]
{ ((credentialsClass != null) ? credentialsClass :
    (credentialsClass = classForName( "com.elronor.collaboration.Credentials"))),
((stringClass != null) ? stringClass :
    (stringClass = classForName( "java.lang.String"))),
((stringClass != null) ? stringClass :
    (stringClass = classForName( "java.lang.String"))),
((stringClass != null) ? stringClass :
    (stringClass = classForName( "java.lang.String"))),
((credentialsClass != null) ? credentialsClass :
    (credentialsClass = classForName( "com.elronor.collaboration.Credentials"))),
((stringClass != null) ? stringClass :
    (stringClass = classForName( "java.lang.String"))),
((stringClass != null) ? stringClass :
    (stringClass = classForName( "java.lang.String"))),
((stringClass != null) ? stringClass :
    (stringClass = classForName( "java.lang.String"))), Long.TYPE,
((stringClass != null) ? stringClass :
    (stringClass = classForName( "java.lang.String"))),
((arrayListClass != null) ? arrayListClass :
    (arrayListClass = classForName( "java.util.ArrayList"))), Integer.TYPE,
Boolean.TYPE, Boolean.TYPE, Boolean.TYPE, };
    /**
     * One flag byte per managed field, in the same order as pcFieldNames, passed to the registry
     * unchanged.
     */
    private static byte[] pcFieldFlags = new byte[]
{ 21, 26, 26, 26, 21, 26, 26, 26, 26, 26, 21, 26, 26, 26, 26, };
    /**
     * Names ExchangePoint as the persistent superclass given to the registry, loaded through the
     * same cache-or-load pattern.
     */
    private static Class pcPCSuperclass = (exchangePointClass != null) ? exchangePointClass :
(exchangePointClass = classForName(
        "com.elronor.collaboration.transport.ExchangePoint"));

    static {
        // Static initialisers run in textual order, so by this point the offset, names, types,
        // flags and superclass are all set. Registration passes them together with the alias
        // "JmsExchangePoint" and an instance built by the ordinary constructor.
        PCRegistry.register(
            (jmsExchangePointClass != null) ? jmsExchangePointClass :
                (jmsExchangePointClass = classForName(
                    "com.elronor.collaboration.transport.jms.JmsExchangePoint")),
            JmsExchangePoint.pcFieldNames, JmsExchangePoint.pcFieldTypes,
            JmsExchangePoint.pcFieldFlags, JmsExchangePoint.pcPCSuperclass,
            "JmsExchangePoint",
            new JmsExchangePoint( ));

    }

    protected transient boolean pcVersionInit;

    /**
     * Loads a class by name.
     * @return the loaded class
     */
    static Class classForName(String name) {
        // Turns the checked ClassNotFoundException into a NoClassDefFoundError so the lookup can
        // be used inside field initialisers, where a failure then stops class initialisation.
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage( ));

        }
    }

    /**
     * Clears all enhancement-managed fields.
     */
    protected void pcClearFields() {
        // Parent fields are cleared first; then every field of this class is set to null, zero or
        // false. This ignores the declared defaults, so a cleared instance has useJndi false and a
        // null queueUtilClass.
        super.pcClearFields( );
        jmsCredentials = null;
        jmsMessageType = null;
        jmsQueue = null;
        jmsQueueConnFactory = null;
        jndiCredentials = null;
        jndiFactory = null;
        jndiUrl = null;
        overflowDir = null;
        overflowLimit = 0L;
        queueUtilClass = null;
        queueUtilSettings = null;
        receiveTimeout = 0;
        useJndi = false;
        useOverflowFile = false;
        useTransactedQueue = false;
    }

    /**
     * Creates a new instance with key fields copied from the given object id.
     * @return new instance
     */
    public PersistenceCapable pcNewInstance(StateManager sm, Object oid, boolean clear) {
        // Builds an instance for the given state manager and object id. Clearing, when requested,
        // happens before the state manager is attached, so it writes the fields directly rather
        // than through the state manager.
        JmsExchangePoint result = new JmsExchangePoint( );
        if (clear) {
            result.pcClearFields( );

        }
        result.pcStateManager = sm;
        // Key fields come from the id after the state manager is set; the parent supplies the
        // actual key-copy logic.
        result.pcCopyKeyFieldsFromObjectId(oid);
        return result;

    }

    /**
     * Creates a new instance. Declared by OpenJPA compiler.
     * @return new instance
     */
    public PersistenceCapable pcNewInstance(StateManager sm, boolean clear) {
        // Same as the id-based form but without copying key fields, so the instance has no
        // identity until the state manager supplies one.
        JmsExchangePoint result = new JmsExchangePoint( );
        if (clear) {
            result.pcClearFields( );

        }
        result.pcStateManager = sm;
        return result;

    }

    /**
     * Return number of managed fields.
     * @return managed field count
     */
    protected static int pcGetManagedFieldCount() {
        // 15 matches the length of pcFieldNames; a subclass uses this total as its own inherited
        // offset.
        return 15 + ExchangePoint.pcGetManagedFieldCount();

    }

    /**
     * For use by OpenJPA during runtime enhancement.
     * @inheritDoc
     */
    public void pcReplaceField(int index) {
        // Converts the absolute index to a local one: index pcInheritedFieldCount + 2 becomes 2,
        // which selects jmsQueue. A negative result means the field belongs to a superclass, so
        // the original index is passed up.
        index -= pcInheritedFieldCount;
        if (index < 0) {
            super.pcReplaceField(index + pcInheritedFieldCount);
            return;

        }
        switch (index) {
        case 0:
            // Takes the value from the state manager and writes the field directly; object-typed
            // results need a cast, while strings and primitives have typed replace methods.
            jmsCredentials = (Credentials) pcStateManager.replaceObjectField(this,
                    index + pcInheritedFieldCount);
            break;
        case 1:
            jmsMessageType = pcStateManager.replaceStringField(this,
                    index + pcInheritedFieldCount);
            break;
        case 2:
            jmsQueue = pcStateManager.replaceStringField(this,
                    index + pcInheritedFieldCount);
            break;
        case 3:
            jmsQueueConnFactory = pcStateManager.replaceStringField(this,
                    index + pcInheritedFieldCount);
            break;
        case 4:
            jndiCredentials = (Credentials) pcStateManager.replaceObjectField(this,
                    index + pcInheritedFieldCount);
            break;
        case 5:
            jndiFactory = pcStateManager.replaceStringField(this,
                    index + pcInheritedFieldCount);
            break;
        case 6:
            jndiUrl = pcStateManager.replaceStringField(this,
                    index + pcInheritedFieldCount);
            break;
        case 7:
            overflowDir = pcStateManager.replaceStringField(this,
                    index + pcInheritedFieldCount);
            break;
        case 8:
            overflowLimit = pcStateManager.replaceLongField(this,
                    index + pcInheritedFieldCount);
            break;
        case 9:
            queueUtilClass = pcStateManager.replaceStringField(this,
                    index + pcInheritedFieldCount);
            break;
        case 10:
            queueUtilSettings = (ArrayList) pcStateManager.replaceObjectField(this,
                    index + pcInheritedFieldCount);
            break;
        case 11:
            receiveTimeout = pcStateManager.replaceIntField(this,
                    index + pcInheritedFieldCount);
            break;
        case 12:
            useJndi = pcStateManager.replaceBooleanField(this,
                    index + pcInheritedFieldCount);
            break;
        case 13:
            useOverflowFile = pcStateManager.replaceBooleanField(this,
                    index + pcInheritedFieldCount);
            break;
        case 14:
            useTransactedQueue = pcStateManager.replaceBooleanField(this,
                    index + pcInheritedFieldCount);
            break;
        default:
            // Any local index above 14 is rejected, because this class has only 15 managed fields.
            throw new IllegalArgumentException( );

        }
    }

    /**
     * For use by OpenJPA during runtime enhancement.
     * @inheritDoc
     */
    public void pcReplaceFields(int[] replacements) {
        // Processes the indexes in array order; an invalid one throws after the earlier fields
        // have already been replaced.
        for (int i = 0; i < replacements.length; i++) {
            pcReplaceField(replacements[i]);

        }
    }

    /**
     * For use by OpenJPA during runtime enhancement.
     * @inheritDoc
     */
    public void pcProvideField(int index) {
        // Same offset conversion as pcReplaceField, but in the other direction: the raw field
        // value is handed to the state manager without any accessingField notification.
        index -= pcInheritedFieldCount;
        if (index < 0) {
            super.pcProvideField(index + pcInheritedFieldCount);
            return;

        }
        switch (index) {
        case 0:
            pcStateManager.providedObjectField(this, index + pcInheritedFieldCount,
                    this.jmsCredentials);
            break;
        case 1:
            pcStateManager.providedStringField(this, index + pcInheritedFieldCount,
                    this.jmsMessageType);
            break;
        case 2:
            pcStateManager.providedStringField(this, index + pcInheritedFieldCount,
                    this.jmsQueue);
            break;
        case 3:
            pcStateManager.providedStringField(this, index + pcInheritedFieldCount,
                    this.jmsQueueConnFactory);
            break;
        case 4:
            pcStateManager.providedObjectField(this, index + pcInheritedFieldCount,
                    this.jndiCredentials);
            break;
        case 5:
            pcStateManager.providedStringField(this, index + pcInheritedFieldCount,
                    this.jndiFactory);
            break;
        case 6:
            pcStateManager.providedStringField(this, index + pcInheritedFieldCount,
                    this.jndiUrl);
            break;
        case 7:
            pcStateManager.providedStringField(this, index + pcInheritedFieldCount,
                    this.overflowDir);
            break;
        case 8:
            pcStateManager.providedLongField(this, index + pcInheritedFieldCount,
                    this.overflowLimit);
            break;
        case 9:
            pcStateManager.providedStringField(this, index + pcInheritedFieldCount,
                    this.queueUtilClass);
            break;
        case 10:
            pcStateManager.providedObjectField(this, index + pcInheritedFieldCount,
                    this.queueUtilSettings);
            break;
        case 11:
            pcStateManager.providedIntField(this, index + pcInheritedFieldCount,
                    this.receiveTimeout);
            break;
        case 12:
            pcStateManager.providedBooleanField(this, index + pcInheritedFieldCount,
                    this.useJndi);
            break;
        case 13:
            pcStateManager.providedBooleanField(this, index + pcInheritedFieldCount,
                    this.useOverflowFile);
            break;
        case 14:
            pcStateManager.providedBooleanField(this, index + pcInheritedFieldCount,
                    this.useTransactedQueue);
            break;
        default:
            // Rejects local indexes outside 0 to 14, matching the replace switch.
            throw new IllegalArgumentException( );

        }
    }

    /**
     * For use by OpenJPA during runtime enhancement.
     * @inheritDoc
     */
    public void pcProvideFields(int[] fields) {
        // Provides each requested field in turn; an invalid index stops the loop partway, with the
        // earlier fields already provided.
        for (int i = 0; i < fields.length; i++) {
            pcProvideField(fields[i]);

        }
    }

    /**
     * For use by OpenJPA during runtime enhancement.
     * @inheritDoc
     */
    protected void pcCopyField(JmsExchangePoint from, int index) {
        // Copies one field from another instance of this class, passing indexes below this class's
        // range to the parent.
        index -= pcInheritedFieldCount;
        if (index < 0) {
            super.pcCopyField(from, index + pcInheritedFieldCount);
            return;

        }
        switch (index) {
        case 0:
            // Assigns references, not copies: after this, both instances share the same
            // Credentials objects and the same settings list, unlike copyInto.
            this.jmsCredentials = from.jmsCredentials;
            break;
        case 1:
            this.jmsMessageType = from.jmsMessageType;
            break;
        case 2:
            this.jmsQueue = from.jmsQueue;
            break;
        case 3:
            this.jmsQueueConnFactory = from.jmsQueueConnFactory;
            break;
        case 4:
            this.jndiCredentials = from.jndiCredentials;
            break;
        case 5:
            this.jndiFactory = from.jndiFactory;
            break;
        case 6:
            this.jndiUrl = from.jndiUrl;
            break;
        case 7:
            this.overflowDir = from.overflowDir;
            break;
        case 8:
            this.overflowLimit = from.overflowLimit;
            break;
        case 9:
            this.queueUtilClass = from.queueUtilClass;
            break;
        case 10:
            this.queueUtilSettings = from.queueUtilSettings;
            break;
        case 11:
            this.receiveTimeout = from.receiveTimeout;
            break;
        case 12:
            this.useJndi = from.useJndi;
            break;
        case 13:
            this.useOverflowFile = from.useOverflowFile;
            break;
        case 14:
            this.useTransactedQueue = from.useTransactedQueue;
            break;
        default:
            throw new IllegalArgumentException( );

        }
    }

    /**
     * For use by OpenJPA during runtime enhancement.
     * @inheritDoc
     */
    public void pcCopyFields(Object from, int[] fields) {
        // A source that is not a JmsExchangePoint fails the cast with ClassCastException before
        // any field is copied.
        JmsExchangePoint castFrom = (JmsExchangePoint) from;
        // Both instances must have the same state manager; this check runs first, so two unmanaged
        // instances pass it and are then rejected by the null check below.
        if (castFrom.pcStateManager != this.pcStateManager) {
            throw new IllegalArgumentException( );

        }
        if (this.pcStateManager == null) {
            throw new IllegalStateException( );

        }
        // Copies each listed field in order; one bad index throws after the earlier fields have
        // already been copied.
        for (int i = 0; i < fields.length; i++) {
            pcCopyField(castFrom, fields[i]);

        }
    }

    /**
     * For use by OpenJPA during runtime enhancement.
     * @inheritDoc
     */
    private static final Credentials pcGetjmsCredentials(JmsExchangePoint from) {
        // Every pcGet accessor follows this pattern: an unmanaged instance returns the field as
        // is, while a managed one first reports the access with its absolute index so the state
        // manager can load a lazy or unloaded field before it is returned.
        if (from.pcStateManager == null) {
            return from.jmsCredentials;

        }
        from.pcStateManager.accessingField(pcInheritedFieldCount + 0);
        return from.jmsCredentials;

    }

    /**
     * For use by OpenJPA during runtime enhancement.
     * @inheritDoc
     */
    private static final void pcSetjmsCredentials(JmsExchangePoint from,
            Credentials val) {
        // Every pcSet accessor follows this pattern: an unmanaged instance assigns directly; a
        // managed one passes the old and new values to the state manager and does not assign the
        // field itself here, leaving the state manager to store it.
        if (from.pcStateManager == null) {
            from.jmsCredentials = val;
            return;

        }
        from.pcStateManager.settingObjectField(from, pcInheritedFieldCount + 0,
                from.jmsCredentials, val, 0);

    }

    /**
     * For use by OpenJPA during runtime enhancement.
     * @inheritDoc
     */
    private static final String pcGetjmsMessageType(JmsExchangePoint from) {
        if (from.pcStateManager == null) {
            return from.jmsMessageType;

        }
        from.pcStateManager.accessingField(pcInheritedFieldCount + 1);
        return from.jmsMessageType;

    }

    /**
     * For use by OpenJPA during runtime enhancement.
     * @inheritDoc
     */
    private static final void pcSetjmsMessageType(JmsExchangePoint from, String val) {
        if (from.pcStateManager == null) {
            from.jmsMessageType = val;
            return;

        }
        from.pcStateManager.settingStringField(from, pcInheritedFieldCount + 1,
                from.jmsMessageType, val, 0);

    }

    /**
     * For use by OpenJPA during runtime enhancement.
     * @inheritDoc
     */
    private static final String pcGetjmsQueue(JmsExchangePoint from) {
        if (from.pcStateManager == null) {
            return from.jmsQueue;

        }
        from.pcStateManager.accessingField(pcInheritedFieldCount + 2);
        return from.jmsQueue;

    }

    /**
     * For use by OpenJPA during runtime enhancement.
     * @inheritDoc
     */
    private static final void pcSetjmsQueue(JmsExchangePoint from, String val) {
        if (from.pcStateManager == null) {
            from.jmsQueue = val;
            return;

        }
        from.pcStateManager.settingStringField(from, pcInheritedFieldCount + 2,
                from.jmsQueue, val, 0);

    }

    /**
     * For use by OpenJPA during runtime enhancement.
     * @inheritDoc
     */
    private static final String pcGetjmsQueueConnFactory(JmsExchangePoint from) {
        if (from.pcStateManager == null) {
            return from.jmsQueueConnFactory;

        }
        from.pcStateManager.accessingField(pcInheritedFieldCount + 3);
        return from.jmsQueueConnFactory;

    }

    /**
     * For use by OpenJPA during runtime enhancement.
     * @inheritDoc
     */
    private static final void pcSetjmsQueueConnFactory(JmsExchangePoint from,
            String val) {
        if (from.pcStateManager == null) {
            from.jmsQueueConnFactory = val;
            return;

        }
        from.pcStateManager.settingStringField(from, pcInheritedFieldCount + 3,
                from.jmsQueueConnFactory, val, 0);

    }

    /**
     * For use by OpenJPA during runtime enhancement.
     * @inheritDoc
     */
    private static final Credentials pcGetjndiCredentials(JmsExchangePoint from) {
        if (from.pcStateManager == null) {
            return from.jndiCredentials;

        }
        // Reporting this access is what lets the lazily fetched JNDI credentials be loaded on
        // demand.
        from.pcStateManager.accessingField(pcInheritedFieldCount + 4);
        return from.jndiCredentials;

    }

    /**
     * For use by OpenJPA during runtime enhancement.
     * @inheritDoc
     */
    private static final void pcSetjndiCredentials(JmsExchangePoint from,
            Credentials val) {
        if (from.pcStateManager == null) {
            from.jndiCredentials = val;
            return;

        }
        from.pcStateManager.settingObjectField(from, pcInheritedFieldCount + 4,
                from.jndiCredentials, val, 0);

    }

    /**
     * For use by OpenJPA during runtime enhancement.
     * @inheritDoc
     */
    private static final String pcGetjndiFactory(JmsExchangePoint from) {
        if (from.pcStateManager == null) {
            return from.jndiFactory;

        }
        from.pcStateManager.accessingField(pcInheritedFieldCount + 5);
        return from.jndiFactory;

    }

    /**
     * For use by OpenJPA during runtime enhancement.
     * @inheritDoc
     */
    private static final void pcSetjndiFactory(JmsExchangePoint from, String val) {
        if (from.pcStateManager == null) {
            from.jndiFactory = val;
            return;

        }
        from.pcStateManager.settingStringField(from, pcInheritedFieldCount + 5,
                from.jndiFactory, val, 0);

    }

    /**
     * For use by OpenJPA during runtime enhancement.
     * @inheritDoc
     */
    private static final String pcGetjndiUrl(JmsExchangePoint from) {
        if (from.pcStateManager == null) {
            return from.jndiUrl;

        }
        from.pcStateManager.accessingField(pcInheritedFieldCount + 6);
        return from.jndiUrl;

    }

    /**
     * For use by OpenJPA during runtime enhancement.
     * @inheritDoc
     */
    private static final void pcSetjndiUrl(JmsExchangePoint from, String val) {
        if (from.pcStateManager == null) {
            from.jndiUrl = val;
            return;

        }
        from.pcStateManager.settingStringField(from, pcInheritedFieldCount + 6,
                from.jndiUrl, val, 0);

    }

    /**
     * For use by OpenJPA during runtime enhancement.
     * @inheritDoc
     */
    private static final String pcGetoverflowDir(JmsExchangePoint from) {
        if (from.pcStateManager == null) {
            return from.overflowDir;

        }
        from.pcStateManager.accessingField(pcInheritedFieldCount + 7);
        return from.overflowDir;

    }

    /**
     * For use by OpenJPA during runtime enhancement.
     * @inheritDoc
     */
    private static final void pcSetoverflowDir(JmsExchangePoint from, String val) {
        if (from.pcStateManager == null) {
            from.overflowDir = val;
            return;

        }
        from.pcStateManager.settingStringField(from, pcInheritedFieldCount + 7,
                from.overflowDir, val, 0);

    }

    /**
     * For use by OpenJPA during runtime enhancement.
     * @inheritDoc
     */
    private static final long pcGetoverflowLimit(JmsExchangePoint from) {
        if (from.pcStateManager == null) {
            return from.overflowLimit;

        }
        from.pcStateManager.accessingField(pcInheritedFieldCount + 8);
        return from.overflowLimit;

    }

    /**
     * For use by OpenJPA during runtime enhancement.
     * @inheritDoc
     */
    private static final void pcSetoverflowLimit(JmsExchangePoint from, long val) {
        if (from.pcStateManager == null) {
            from.overflowLimit = val;
            return;

        }
        from.pcStateManager.settingLongField(from, pcInheritedFieldCount + 8,
                from.overflowLimit, val, 0);

    }

    /**
     * For use by OpenJPA during runtime enhancement.
     * @inheritDoc
     */
    private static final String pcGetqueueUtilClass(JmsExchangePoint from) {
        if (from.pcStateManager == null) {
            return from.queueUtilClass;

        }
        from.pcStateManager.accessingField(pcInheritedFieldCount + 9);
        return from.queueUtilClass;

    }

    /**
     * For use by OpenJPA during runtime enhancement.
     * @inheritDoc
     */
    private static final void pcSetqueueUtilClass(JmsExchangePoint from, String val) {
        if (from.pcStateManager == null) {
            from.queueUtilClass = val;
            return;

        }
        from.pcStateManager.settingStringField(from, pcInheritedFieldCount + 9,
                from.queueUtilClass, val, 0);

    }

    /**
     * For use by OpenJPA during runtime enhancement.
     * @inheritDoc
     */
    private static final ArrayList pcGetqueueUtilSettings(JmsExchangePoint from) {
        if (from.pcStateManager == null) {
            return from.queueUtilSettings;

        }
        // Returns the raw ArrayList type; the public getter gives it back to callers as
        // ArrayList<String>.
        from.pcStateManager.accessingField(pcInheritedFieldCount + 10);
        return from.queueUtilSettings;

    }

    /**
     * For use by OpenJPA during runtime enhancement.
     * @inheritDoc
     */
    private static final void pcSetqueueUtilSettings(JmsExchangePoint from,
            ArrayList val) {
        if (from.pcStateManager == null) {
            from.queueUtilSettings = val;
            return;

        }
        from.pcStateManager.settingObjectField(from, pcInheritedFieldCount + 10,
                from.queueUtilSettings, val, 0);

    }

    /**
     * For use by OpenJPA during runtime enhancement.
     * @inheritDoc
     */
    private static final int pcGetreceiveTimeout(JmsExchangePoint from) {
        if (from.pcStateManager == null) {
            return from.receiveTimeout;

        }
        from.pcStateManager.accessingField(pcInheritedFieldCount + 11);
        return from.receiveTimeout;

    }

    /**
     * For use by OpenJPA during runtime enhancement.
     * @inheritDoc
     */
    private static final void pcSetreceiveTimeout(JmsExchangePoint from, int val) {
        if (from.pcStateManager == null) {
            from.receiveTimeout = val;
            return;

        }
        from.pcStateManager.settingIntField(from, pcInheritedFieldCount + 11,
                from.receiveTimeout, val, 0);

    }

    /**
     * For use by OpenJPA during runtime enhancement.
     * @inheritDoc
     */
    private static final boolean pcGetuseJndi(JmsExchangePoint from) {
        if (from.pcStateManager == null) {
            return from.useJndi;

        }
        from.pcStateManager.accessingField(pcInheritedFieldCount + 12);
        return from.useJndi;

    }

    /**
     * For use by OpenJPA during runtime enhancement.
     * @inheritDoc
     */
    private static final void pcSetuseJndi(JmsExchangePoint from, boolean val) {
        if (from.pcStateManager == null) {
            from.useJndi = val;
            return;

        }
        from.pcStateManager.settingBooleanField(from, pcInheritedFieldCount + 12,
                from.useJndi, val, 0);

    }

    /**
     * For use by OpenJPA during runtime enhancement.
     * @inheritDoc
     */
    private static final boolean pcGetuseOverflowFile(JmsExchangePoint from) {
        if (from.pcStateManager == null) {
            return from.useOverflowFile;

        }
        from.pcStateManager.accessingField(pcInheritedFieldCount + 13);
        return from.useOverflowFile;

    }

    /**
     * For use by OpenJPA during runtime enhancement.
     * @inheritDoc
     */
    private static final void pcSetuseOverflowFile(JmsExchangePoint from, boolean val) {
        if (from.pcStateManager == null) {
            from.useOverflowFile = val;
            return;

        }
        from.pcStateManager.settingBooleanField(from, pcInheritedFieldCount + 13,
                from.useOverflowFile, val, 0);

    }

    /**
     * For use by OpenJPA during runtime enhancement.
     * @inheritDoc
     */
    private static final boolean pcGetuseTransactedQueue(JmsExchangePoint from) {
        if (from.pcStateManager == null) {
            return from.useTransactedQueue;

        }
        from.pcStateManager.accessingField(pcInheritedFieldCount + 14);
        return from.useTransactedQueue;

    }

    /**
     * For use by OpenJPA during runtime enhancement.
     * @inheritDoc
     */
    private static final void pcSetuseTransactedQueue(JmsExchangePoint from,
            boolean val) {
        if (from.pcStateManager == null) {
            from.useTransactedQueue = val;
            return;

        }
        // The last of the 15 accessor pairs; its absolute index, pcInheritedFieldCount + 14, is
        // the highest one this class handles.
        from.pcStateManager.settingBooleanField(from, pcInheritedFieldCount + 14,
                from.useTransactedQueue, val, 0);

    }

    /**
     * For use by OpenJPA during runtime enhancement.
     * @inheritDoc
     * @throws IOException
     * @throws ClassNotFoundException
     */
    public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException {
        // Must read values in exactly the order writeExternal writes them: unmanaged data,
        // detached state, state manager, the parent's fields in alphabetical order, then this
        // class's fields in alphabetical order. A single read out of step shifts every read after
        // it.
        pcReadUnmanaged(in);
        pcSetDetachedState(in.readObject( ));
        // Replaces the state manager with the object read here; for streams produced by the branch
        // of writeExternal with no state manager, that object is null.
        pcReplaceStateManager((StateManager) in.readObject( ));
        // The parent's persistent fields are assigned directly, bypassing the pcSet accessors, so
        // reading them triggers no change notification.
        this.className = (String) in.readObject( );
        this.consumptionProps = (ConsumptionProperties) in.readObject( );
        this.dmzZone = (DmzZone) in.readObject( );
        this.doBackup = in.readBoolean( );
        this.documentService = (DocumentService) in.readObject( );
        this.enabled = in.readBoolean( );
        this.fingerprint = in.readInt( );
        this.friendlyName = (String) in.readObject( );
        this.friendlyUrl = (String) in.readObject( );
        this.holdMessagesForPickup = in.readBoolean( );
        this.inlinePostProcessors = (InlineProcessorList) in.readObject( );
        this.inlineProcessors = (InlineProcessorList) in.readObject( );
        this.integration = in.readBoolean( );
        this.isSequenced = in.readBoolean( );
        this.jpaId = in.readLong( );
        this.jpaVersion = in.readInt( );
        this.maxConcurrentConnections = in.readInt( );
        this.maxConsumableFileSize = in.readLong( );
        this.maxMessagesPerConnection = in.readInt( );
        this.metadataTemplateConsumption = (MetadataTemplateConsumptionProperties) in
                .readObject( );
        this.notifyListeners = in.readBoolean( );
        this.owningProtocol = (BusinessProtocol) in.readObject( );
        this.party = (Party) in.readObject( );
        this.postProcessingScript = (String) in.readObject( );
        this.privateExchangePoint = (ExchangePoint) in.readObject( );
        this.remoteUrl = (String) in.readObject( );
        this.restrictConsumableFileSize = in.readBoolean( );
        this.retries = in.readInt( );
        this.schedule = (List) in.readObject( );
        // Called right after the schedule list is read and only when a state manager is attached,
        // passing the fixed value 28 unchanged.
        if (pcStateManager != null) {
            pcStateManager
                    .proxyDetachedDeserialized(28);

        }
        this.security = (ExchangePointSecurity) in.readObject( );
        this.sequenceTimeout = in.readLong( );
        this.url = (String) in.readObject( );
        this.useCommunityMessageDelivery = in.readBoolean( );
        // This class's own fields start here, in the same alphabetical order as pcFieldNames.
        this.jmsCredentials = (Credentials) in.readObject( );
        this.jmsMessageType = (String) in.readObject( );
        this.jmsQueue = (String) in.readObject( );
        this.jmsQueueConnFactory = (String) in.readObject( );
        this.jndiCredentials = (Credentials) in.readObject( );
        this.jndiFactory = (String) in.readObject( );
        this.jndiUrl = (String) in.readObject( );
        this.overflowDir = (String) in.readObject( );
        this.overflowLimit = in.readLong( );
        this.queueUtilClass = (String) in.readObject( );
        this.queueUtilSettings = (ArrayList) in.readObject( );
        // The same hook, called right after queueUtilSettings is read, this time with the fixed
        // value 43.
        if (pcStateManager != null) {
            pcStateManager.proxyDetachedDeserialized(43);

        }
        // The remaining primitives must use the same typed reads as the writes: an int for the
        // timeout, then three booleans.
        this.receiveTimeout = in.readInt( );
        this.useJndi = in.readBoolean( );
        this.useOverflowFile = in.readBoolean( );
        this.useTransactedQueue = in.readBoolean( );

    }

    /**
     * For use by OpenJPA during runtime enhancement.
     * @inheritDoc
     * @throws IOException
     * @throws ClassNotFoundException
     */
    protected void pcReadUnmanaged(ObjectInput in) throws IOException,
            ClassNotFoundException {
        // This class adds no unmanaged data of its own, so reading it is left entirely to the
        // parent.
        super.pcReadUnmanaged(in);

    }

    /**
     * For use by OpenJPA during runtime enhancement.
     * @inheritDoc
     * @throws IOException
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        // Unmanaged data always comes first, in both the managed and unmanaged cases, matching the
        // first step of readExternal.
        pcWriteUnmanaged(out);
        if (this.pcStateManager != null) {
            // If the state manager writes the detached form itself, nothing more is written.
            if (this.pcStateManager.writeDetached(out)) {
                return;

            }
        } else {
            // Without a state manager, the detached state and a null placeholder for the state
            // manager are written, so readExternal can read the state manager unconditionally.
            out.writeObject(this.pcGetDetachedState( ));
            out.writeObject(null);

        }

        // Parent fields follow in alphabetical order; any field added to the parent needs a
        // matching write here and a read in readExternal, in the same position.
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

        // This class's fields, written in the same alphabetical order as pcFieldNames and as
        // readExternal reads them.
        out.writeObject(this.jmsCredentials);

        out.writeObject(this.jmsMessageType);

        out.writeObject(this.jmsQueue);

        out.writeObject(this.jmsQueueConnFactory);

        out.writeObject(this.jndiCredentials);

        out.writeObject(this.jndiFactory);

        out.writeObject(this.jndiUrl);

        out.writeObject(this.overflowDir);

        out.writeLong(this.overflowLimit);

        out.writeObject(this.queueUtilClass);

        out.writeObject(this.queueUtilSettings);

        // The typed writes here must match readInt and readBoolean in readExternal, or the stream
        // is misread.
        out.writeInt(this.receiveTimeout);

        out.writeBoolean(this.useJndi);

        out.writeBoolean(this.useOverflowFile);

        out.writeBoolean(this.useTransactedQueue);

    }

    /**
     * For use by OpenJPA during runtime enhancement
     * @inheritDoc
     * @throws IOException
     */
    protected void pcWriteUnmanaged(ObjectOutput out) throws IOException {
        // Like pcReadUnmanaged, this adds nothing of its own and leaves the work to the parent.
        super.pcWriteUnmanaged(out);

    }

}
