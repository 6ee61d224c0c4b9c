/*
 * Holds the stored settings for an asynchronous JMS exchange point. In JNDI mode these are a JNDI
 * URL, factory, queue connection factory and credentials; in the other mode they are a queue-util
 * class name with a list of settings. In both modes they also include the queue name, JMS
 * credentials, receive timeout and reconnect delay. Every public accessor goes through a private
 * static pcGet/pcSet pair: it reads or writes the field directly when no OpenJPA StateManager is
 * attached, and otherwise reports the access or change to it, so lazy fields load and edits are
 * tracked. The OpenJPA callbacks and the Externalizable methods address the same eleven fields by
 * an index counted from the superclass's managed field count, so the registered name list, the
 * switch cases and the serialized order must stay aligned. isComplete checks that the chosen
 * connection mode has its required values before deferring to the superclass.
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
import com.elronor.collaboration.transport.UbiquitousExchangePoint;
import com.elronor.tradingengine.transport.jms.DefaultQueueUtil;
import com.elronor.util.UnitOfTime;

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
 * This is the class used to configure a JMS exchange point. To use this
 * exchange point you must either use a JNDI lookup (default) by specifying the
 * {@link #setUseJndi(boolean)} method or you can use a custom QueueUtil
 * implementation - see {@link #setQueueUtilClass(String)}.
 * <p>
 * The default QueueUtil implementation is the <code>DefaultQueueUtil</code>.
 */
@Entity
@Table(name = "AsynchronousJmsExchangePoints")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class AsynchronousJmsExchangePoint extends UbiquitousExchangePoint implements PersistenceCapable, Externalizable
{
    /**
     * Name of the ASYNCJMS exchange point type, returned by getTransportType for every instance of
     * this class.
     */
    public static final String TRANSPORT_TYPE = ExchangePointType.ASYNCJMS
            .name();

    /**
     * Chooses the connection mode. True, the default, makes isComplete require the JNDI URL,
     * factory and queue connection factory; false makes it require queueUtilClass instead.
     */
    @Column(name = "UseJndi")
    public boolean useJndi = true;
    /**
     * Defaults to the DefaultQueueUtil class name; isComplete checks it for blankness only when
     * useJndi is false.
     */
    @Column(name = "QueueUtilClass")
    public String queueUtilClass = DefaultQueueUtil.class.getName();
    /**
     * Ordered list of settings stored as strings in their own table, with the Sequence column
     * keeping the list order. It is fetched lazily, so it must be read through
     * pcGetqueueUtilSettings to let the state manager load it. It may be null.
     */
    @ElementCollection(targetClass = java.lang.String.class, fetch = FetchType.LAZY)
    @Column(name = "Setting")
    @CollectionTable(name = "AsyncJmsQueueUtilSettings", joinColumns = @JoinColumn(name = "AsyncJmsExchangePointOID"))
    @OrderColumn(name = "Sequence")
    @ElementDependent
    public ArrayList queueUtilSettings;

    /**
     * Must be non-blank when useJndi is true, and is the value getUrlForDisplay shows in that
     * mode.
     */
    @Column(name = "JndiUrl")
    public String jndiUrl;
    /**
     * Must be non-blank in JNDI mode.
     */
    @Column(name = "JndiFactory")
    public String jndiFactory;
    /**
     * Credentials owned by this exchange point: persisted and removed with it, and loaded lazily.
     * A null value passes isComplete; a non-null one whose username/password form exists must have
     * both parts non-blank.
     */
    @OneToOne(cascade = { CascadeType.PERSIST, CascadeType.REMOVE }, fetch = FetchType.LAZY)
    @JoinColumn(name="JndiCredentialsOID", nullable=false)
    @Dependent
    public Credentials jndiCredentials;

    /**
     * Must be non-blank only in JNDI mode.
     */
    @Column(name = "JmsQueueConnFactory")
    public String jmsQueueConnFactory;
    /**
     * Must be non-blank in both modes.
     */
    @Column(name = "JmsQueue")
    public String jmsQueue;
    /**
     * JMS login credentials with the same cascade, lazy loading and completeness rule as
     * jndiCredentials; they are checked in both modes.
     */
    @OneToOne(cascade = { CascadeType.PERSIST, CascadeType.REMOVE }, fetch = FetchType.LAZY)
    @JoinColumn(name="JmsCredentialsOID", nullable=false)
    @Dependent
    public Credentials jmsCredentials;

    /**
     * Kept as a raw int with no unit conversion in this class; it is zero by default and after
     * pcClearFields.
     */
    @Column(name = "ReceiveTimeout")
    public int receiveTimeout = 0;

    /**
     * Delay between reconnect attempts, held in milliseconds; the 30 second default becomes 30000
     * here. It is exposed as a UnitOfTime through getReconnectTime and setReconnectTime.
     */
    @Column(name="ReconnectTimeMs")
    public long reconnectTimeMs = UnitOfTime.createSeconds(30).toMilliseconds();

    /**
     * Number of fields the superclass manages. Each field here has the absolute index
     * pcInheritedFieldCount plus its position in pcFieldNames; for example, with 5 inherited
     * fields, index 8 is relative 3, which is jndiCredentials. As a static initializer placed
     * before the static block, it is set before registration runs.
     */
    private static int pcInheritedFieldCount = UbiquitousExchangePoint.pcGetManagedFieldCount();
    /**
     * Filled in by the static block; a field's position in these arrays is the relative index used
     * by every switch and accessor below.
     */
    private static String[] pcFieldNames;
    private static Class[] pcFieldTypes;
    private static byte[] pcFieldFlags;
    /**
     * Persistent superclass handed to PCRegistry at registration.
     */
    private static Class pcPCSuperclass = UbiquitousExchangePoint.class;
    protected transient boolean pcVersionInit;

    public String getTransportType()
    {
        return TRANSPORT_TYPE;
    }

    /**
     * Starts from a fresh instance carrying the constructor defaults and overwrites it through
     * copyInto, so any field copyInto does not assign keeps its default on the copy.
     */
    public Object copy()
    {
        Object theCopy = new AsynchronousJmsExchangePoint();
        copyInto(theCopy);
        return theCopy;
    }

    public void copyInto(Object destination)
    {
        // A null destination is ignored. A destination of another type makes the cast below throw
        // ClassCastException, after the superclass part has already been copied.
        if (destination == null) return;
        super.copyInto(destination);

        AsynchronousJmsExchangePoint theCopy = (AsynchronousJmsExchangePoint) destination;

        // Both sides go through the pc accessors, so lazy fields of this instance load and the
        // copy's state manager, if it has one, sees each change.
        pcSetuseJndi(theCopy, pcGetuseJndi(this));
        pcSetqueueUtilClass(theCopy, pcGetqueueUtilClass(this));
        // The list is rebuilt so the copy does not share this list object, but its elements are
        // added as the same references. When the source list is null, the copy's list is left as
        // it was.
        if (pcGetqueueUtilSettings(this) != null) {
            ArrayList theCopySettings = new ArrayList();
            for(Object queueUtilSetting : pcGetqueueUtilSettings(this)) {
                theCopySettings.add(queueUtilSetting);
            }
            pcSetqueueUtilSettings(theCopy, theCopySettings);
        }
        pcSetjndiUrl(theCopy, pcGetjndiUrl(this));
        pcSetjndiFactory(theCopy, pcGetjndiFactory(this));
        pcSetjmsQueueConnFactory(theCopy, pcGetjmsQueueConnFactory(this));
        pcSetjmsQueue(theCopy, pcGetjmsQueue(this));
        // Credentials are copied through their own copy method, so the copy owns separate
        // credential objects, as the dependent one-to-one mapping expects. Null credentials leave
        // the copy's value untouched.
        if (pcGetjndiCredentials(this) != null)
            pcSetjndiCredentials(theCopy,
                    (Credentials) pcGetjndiCredentials(this).copy());
        if (pcGetjmsCredentials(this) != null)
            pcSetjmsCredentials(theCopy, (Credentials) pcGetjmsCredentials(this).copy());
    };

    public void refreshDeep()
    {
        // Refreshes the inherited state first, then each credential object that is present.
        super.refreshDeep();
        if (pcGetjndiCredentials(this) != null)
            pcGetjndiCredentials(this).refreshDeep();
        if (pcGetjmsCredentials(this) != null)
            pcGetjmsCredentials(this).refreshDeep();
    }

    /**
     * Is this exchange point enabled to use JNDI for the connection
     */
    public boolean useJndi()
    {
        return pcGetuseJndi(this);
    }

    /**
     * Sets the flag to use JNDI to get the connection information or use the
     * <code>QueueUtil</code> class
     * 
     * @param useJndi
     *            The flag to use JNDI
     */
    public void setUseJndi(boolean useJndi)
    {
        // The field is set first, then addChange receives the change name and the new value; every
        // setter below follows this order.
        pcSetuseJndi(this, useJndi);
        addChange("SetUseJndi", useJndi);
    }

    /**
     * The QueueUtil class to use for connecting to the messaging server.
     * 
     * @return the queueUtilClass.
     */
    public String getQueueUtilClass()
    {
        return pcGetqueueUtilClass(this);
    }

    /**
     * Sets the QueueUtil class to use for connecting.
     * 
     * @param queueUtilClass
     *            The queueUtilClass to set.
     */
    public void setQueueUtilClass(String queueUtilClass)
    {
        pcSetqueueUtilClass(this, queueUtilClass);
        addChange("SetQueueUtilClass", queueUtilClass);
    }

    /**
     * Returns a list of the settings for the QueueUtil class.
     */
    public ArrayList getQueueUtilSettings()
    {
        // Goes through pcGetqueueUtilSettings so a lazily fetched list is loaded before it is
        // returned; the result may be null.
        return pcGetqueueUtilSettings(this);
    }

    /**
     * Sets a list a values to be used by the Queue Util class
     */
    public void setQueueUtilSettings(ArrayList queueUtilSettings)
    {
        // Without a state manager, the caller's list object itself is stored, not a copy.
        pcSetqueueUtilSettings(this, queueUtilSettings);
        addChange("SetQueueUtilSettings", queueUtilSettings);
    }

    /**
     * The JNDI provider URL for connecting to the messaging server.
     * 
     * @return the jndiUrl.
     */
    public String getJndiUrl()
    {
        return pcGetjndiUrl(this);
    }

    /**
     * Sets the JNDI provider URL for connecting to the messaging server.
     * 
     * @param jndiUrl
     *            The jndiUrl to set.
     */
    public void setJndiUrl(String jndiUrl)
    {
        pcSetjndiUrl(this, jndiUrl);
        addChange("SetJndiUrl", jndiUrl);
    }

    /**
     * Gets the JNDI factory name.
     */
    public String getJndiFactory()
    {
        return pcGetjndiFactory(this);
    }

    /**
     * Sets the JNDI factory name.
     */
    public void setJndiFactory(String jndiFactory)
    {
        pcSetjndiFactory(this, jndiFactory);
        addChange("SetJndiFactory", jndiFactory);
    }

    /**
     * The credentials to use when authenticating with the JNDI server.
     * 
     * @return the jndiCredentials.
     */
    public Credentials getJndiCredentials()
    {
        // May return null, which isComplete accepts.
        return pcGetjndiCredentials(this);
    }

    /**
     * Sets the credentials to use for authenticating with the JNDI server.
     * 
     * @param jndiCredentials
     *            the jndiCredentials to set.
     */
    public void setJndiCredentials(Credentials jndiCredentials)
    {
        pcSetjndiCredentials(this, jndiCredentials);
        addChange("SetJndiCredentials", jndiCredentials);
    }

    /**
     * The JMS queue connection factory.
     * 
     * @return the jmsQueueConnFactory.
     */
    public String getJmsQueueConnFactory()
    {
        return pcGetjmsQueueConnFactory(this);
    }

    /**
     * Sets the JMS queue connection factory
     * 
     * @param jmsQueueConnFactory
     *            the jmsQueueConnFactory to set.
     */
    public void setJmsQueueConnFactory(String jmsQueueConnFactory)
    {
        pcSetjmsQueueConnFactory(this, jmsQueueConnFactory);
        addChange("SetJmsQueueConnFactory", jmsQueueConnFactory);
    }

    /**
     * The JMS queue.
     * 
     * @return the jmsQueue.
     */
    public String getJmsQueue()
    {
        return pcGetjmsQueue(this);
    }

    /**
     * Sets the JMS queue.
     * 
     * @param jmsQueue
     *            the jmsQueue to set.
     */
    public void setJmsQueue(String jmsQueue)
    {
        pcSetjmsQueue(this, jmsQueue);
        addChange("SetJmsQueue", jmsQueue);
    }

    /**
     * The credentials to login to the JMS Queue with.
     * 
     * @return the jmsCredentials. Will return null if no Credentials for
     *         authenticating
     */
    public Credentials getJmsCredentials()
    {
        return pcGetjmsCredentials(this);
    }

    /**
     * Sets the JmsCredentials
     * 
     * @param jmsCredentials
     *            the jmsCredentials to set.
     */
    public void setJmsCredentials(Credentials jmsCredentials)
    {
        pcSetjmsCredentials(this, jmsCredentials);
        addChange("SetJmsCredentials", jmsCredentials);
    }

    public int getReceiveTimeout()
    {
        return pcGetreceiveTimeout(this);
    }

    public void setReceiveTimeout(int receiveTimeout)
    {
        pcSetreceiveTimeout(this, receiveTimeout);
        addChange("SetReceiveTimeout", receiveTimeout);
    }

    public boolean isComplete()
    {
        // StringUtils.isBlank treats null, empty and whitespace-only strings alike, so each
        // required value below fails on any of them.
        if (pcGetuseJndi(this))
        {
            if (StringUtils.isBlank(pcGetjndiUrl(this))) return false; // Url required.
            if (StringUtils.isBlank(pcGetjndiFactory(this))) // Factory required.
            return false;
            // Credentials with no username/password form (getUsernamePasswordCredentials returning
            // null) are accepted; only a present form with a blank part fails. For example,
            // username "svc" with password "   " returns false.
            if (pcGetjndiCredentials(this) != null)
            {
                UsernamePasswordCredentials upc = pcGetjndiCredentials(this)
                        .getUsernamePasswordCredentials();
                if (upc != null
                        && (StringUtils.isBlank(upc.getUsername()) || StringUtils.isBlank(upc.getPassword())))
                    return false;
            }
            if (StringUtils.isBlank(pcGetjmsQueueConnFactory(this))) // QueueConnFactory required
                                                                     // with JNDI
                return false;
        }
        else
        //using QueueUtil
        {
            // Queue-util mode needs only a class name; the settings list is not checked and may be
            // empty or null.
            if (StringUtils.isBlank(pcGetqueueUtilClass(this))) return false;
        }
        // The queue and JMS credential checks apply in both modes.
        if (StringUtils.isBlank(pcGetjmsQueue(this))) // jmsQueue required
            return false;
        if (pcGetjmsCredentials(this) != null)
        {
            UsernamePasswordCredentials upc = pcGetjmsCredentials(this)
                    .getUsernamePasswordCredentials();
            if (upc != null
                    && (StringUtils.isBlank(upc.getUsername()) || StringUtils.isBlank(upc.getPassword())))
                return false;
        }

        // Reached only when every check here passes, so the superclass rules are applied last.
        return super.isComplete();
    }

    /**
     * Gets the <code>UnitOfTime</code> that will be spent waiting between
     * connection retries.
     * @return <code>UnitOfTime</code> reconnectTime.
     */
    public UnitOfTime getReconnectTime()
    {
        // Wraps the stored millisecond count in a new UnitOfTime on each call; with the default,
        // this gives 30000 ms.
        return UnitOfTime.createMilliseconds(pcGetreconnectTimeMs(this));
    }

    /**
     * Set the <code>UnitOfTime</code> to wait between connection retries. 
     * <pre>
     * if (exchangePoint instanceof AsynchronousJmsExchangePoint) 
     * {
     *     AsynchronousJmsExchangePoint ajep = (AsynchronousJmsExchangePoint) exchangePoint;
     *     ajep.setReconnectTime(UnitOfTime.createMilliseconds(2500));
     * } 
     * </pre>
     * @param reconnectTime Unit of time to wait between connection retries.
     */
    public void setReconnectTime(UnitOfTime reconnectTime)
    {
        // Null is rejected before any state changes, so a failed call leaves the object as it was.
        // The value is stored as milliseconds, e.g. 2500 ms stays 2500, while addChange receives
        // the UnitOfTime itself.
        if (reconnectTime == null) throw new IllegalArgumentException(
            "ReconnectTime cannot be null");
        pcSetreconnectTimeMs(this, reconnectTime.toMilliseconds());
        addChange("SetReconnectTime", reconnectTime);
    }


    /**
     * @see com.elronor.collaboration.transport.ExchangePoint#accept(com.elronor.collaboration.transport.ExchangePointVisitor)
     */
    public void accept(ExchangePointVisitor visitor) throws VisitException
    {
        // Double dispatch: the visitor receives this instance through its
        // visitUbiquitousJmsExchangePoint method.
        visitor.visitUbiquitousJmsExchangePoint(this);

    }

    /**
     * Creates a fingerprint to identify the state of this exchange point
     * based on its JNDI and JMS connection fields.
     * 
     * @return 32-bit fingerprint
     */
    @Override
    protected int createFingerprint()
    {
        // Combines only the JNDI URL, JNDI factory, queue and queue connection factory, in that
        // order; changing the order or the set of fields changes every fingerprint. The public
        // getters are used, so lazy fields load through the state manager first.
        return new HashCodeBuilder().append(getJndiUrl()).append(
                getJndiFactory()).append(getJmsQueue()).append(
                getJmsQueueConnFactory()).toHashCode();
    }

    public String getUrlForDisplay()
    {
    	// Shows the JNDI URL in JNDI mode and the queue-util class name otherwise, and gives an
    	// empty string instead of null; for example, useJndi false with a null class returns "".
    	if (useJndi()) {
    		return getJndiUrl() == null ? "" : getJndiUrl();
    	} else {
    		return getQueueUtilClass() == null ? "" : getQueueUtilClass();
    	}
    }
    
    public String toString()
    {
        // Lists the connection settings and reconnect delay, then appends getInExchange();
        // credentials and queue-util settings are not included.
        return "useJndi=" + pcGetuseJndi(this) + ", queueUtil=" + pcGetqueueUtilClass(this) + ", jndiUrl=" +
            pcGetjndiUrl(this) + ", jndiFactory=" + pcGetjndiFactory(this) + ", jmsQueue=" +
            pcGetjmsQueue(this) + ", jmsQueueConnectionFactory=" + pcGetjmsQueueConnFactory(this) +
            ", ReconnectTimeMs=" + pcGetreconnectTimeMs(this) + getInExchange();
    }
    /**
     * Tells OpenJPA which PersistenceCapable contract version this class follows.
     */
    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    /**
     * Loads a class by name, turning the checked ClassNotFoundException into a
     * NoClassDefFoundError.
     */
    static Class class$(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    // Registers the persistent field metadata with OpenJPA
    static {
        // Names are in alphabetical order, and that order defines the relative indexes 0 to 10
        // used by the switches and accessors; the types must line up with the names position by
        // position. Adding a field means updating these arrays, pcGetManagedFieldCount, every
        // switch, the accessors and both Externalizable methods together.
        pcFieldNames = new String[]{"jmsCredentials", "jmsQueue", "jmsQueueConnFactory", "jndiCredentials",
                "jndiFactory", "jndiUrl", "queueUtilClass", "queueUtilSettings", "receiveTimeout", "reconnectTimeMs",
                "useJndi"};
        pcFieldTypes = new Class[]{Credentials.class, String.class, String.class, Credentials.class, String.class,
                String.class, String.class, ArrayList.class, int.class, long.class, boolean.class};
        pcFieldFlags = new byte[]{21, 26, 26, 21, 26, 26, 26, 21, 26, 26, 26};
        // Registers the metadata and a prototype instance with OpenJPA's PCRegistry during class
        // initialization, after the static fields above are set; building the prototype runs the
        // instance field initializers.
        PCRegistry.register(AsynchronousJmsExchangePoint.class, pcFieldNames, pcFieldTypes, pcFieldFlags,
                pcPCSuperclass, "AsynchronousJmsExchangePoint", new AsynchronousJmsExchangePoint());
    }

    /**
     * Resets this class's fields to Java zero values after the superclass does the same. This
     * overrides constructor defaults such as useJndi true and the 30000 ms reconnect delay;
     * pcNewInstance calls it when asked to clear fields.
     */
    protected void pcClearFields() {
        super.pcClearFields();
        this.jmsCredentials = null;
        this.jmsQueue = null;
        this.jmsQueueConnFactory = null;
        this.jndiCredentials = null;
        this.jndiFactory = null;
        this.jndiUrl = null;
        this.queueUtilClass = null;
        this.queueUtilSettings = null;
        this.receiveTimeout = 0;
        this.reconnectTimeMs = 0L;
        this.useJndi = false;
    }

    /**
     * Creates an instance for OpenJPA, bound to the given state manager and optionally cleared,
     * and sets its key fields from the object id.
     */
    public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clearFields) {
        AsynchronousJmsExchangePoint point = new AsynchronousJmsExchangePoint();
        if (clearFields) {
            point.pcClearFields();
        }
        point.pcStateManager = stateManager;
        point.pcCopyKeyFieldsFromObjectId(objectId);
        return point;
    }

    /**
     * Same as the overload above but leaves key fields untouched.
     */
    public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clearFields) {
        AsynchronousJmsExchangePoint point = new AsynchronousJmsExchangePoint();
        if (clearFields) {
            point.pcClearFields();
        }
        point.pcStateManager = stateManager;
        return point;
    }

    /**
     * The 11 must equal the length of pcFieldNames; subclasses number their own fields after this
     * total.
     */
    protected static int pcGetManagedFieldCount() {
        return 11 + UbiquitousExchangePoint.pcGetManagedFieldCount();
    }

    public void pcReplaceField(int fieldIndex) {
        // Converts the absolute index to a position in this class's list. Negative values belong
        // to a superclass and are passed up; values above 10 fall through to the throw below.
        int relativeIndex = fieldIndex - pcInheritedFieldCount;
        if (relativeIndex < 0) {
            super.pcReplaceField(fieldIndex);
            return;
        }
        switch (relativeIndex) {
            case 0:
                // The state manager supplies the value, which is how loaded or changed values
                // reach the raw fields, including after a pcSet call on a managed instance.
                this.jmsCredentials = ((Credentials)this.pcStateManager.replaceObjectField(this, fieldIndex));
                return;
            case 1:
                this.jmsQueue = this.pcStateManager.replaceStringField(this, fieldIndex);
                return;
            case 2:
                this.jmsQueueConnFactory = this.pcStateManager.replaceStringField(this, fieldIndex);
                return;
            case 3:
                this.jndiCredentials = ((Credentials)this.pcStateManager.replaceObjectField(this, fieldIndex));
                return;
            case 4:
                this.jndiFactory = this.pcStateManager.replaceStringField(this, fieldIndex);
                return;
            case 5:
                this.jndiUrl = this.pcStateManager.replaceStringField(this, fieldIndex);
                return;
            case 6:
                this.queueUtilClass = this.pcStateManager.replaceStringField(this, fieldIndex);
                return;
            case 7:
                this.queueUtilSettings = ((ArrayList)this.pcStateManager.replaceObjectField(this, fieldIndex));
                return;
            case 8:
                this.receiveTimeout = this.pcStateManager.replaceIntField(this, fieldIndex);
                return;
            case 9:
                this.reconnectTimeMs = this.pcStateManager.replaceLongField(this, fieldIndex);
                return;
            case 10:
                this.useJndi = this.pcStateManager.replaceBooleanField(this, fieldIndex);
                return;
        }
        // Reached only for an index past this class's 11 fields.
        throw new IllegalArgumentException();
    }

    /**
     * Replaces fields in array order; an invalid index throws part-way through, leaving the
     * earlier fields already replaced.
     */
    public void pcReplaceFields(int[] fieldIndices) {
        for (int i = 0; i < fieldIndices.length; i++) {
            pcReplaceField(fieldIndices[i]);
        }
    }

    public void pcProvideField(int fieldIndex) {
        // Hands the raw value of the indexed field to the state manager, using the same index
        // mapping as pcReplaceField.
        int relativeIndex = fieldIndex - pcInheritedFieldCount;
        if (relativeIndex < 0) {
            super.pcProvideField(fieldIndex);
            return;
        }
        switch (relativeIndex) {
            case 0:
                this.pcStateManager.providedObjectField(this, fieldIndex, this.jmsCredentials);
                return;
            case 1:
                this.pcStateManager.providedStringField(this, fieldIndex, this.jmsQueue);
                return;
            case 2:
                this.pcStateManager.providedStringField(this, fieldIndex, this.jmsQueueConnFactory);
                return;
            case 3:
                this.pcStateManager.providedObjectField(this, fieldIndex, this.jndiCredentials);
                return;
            case 4:
                this.pcStateManager.providedStringField(this, fieldIndex, this.jndiFactory);
                return;
            case 5:
                this.pcStateManager.providedStringField(this, fieldIndex, this.jndiUrl);
                return;
            case 6:
                this.pcStateManager.providedStringField(this, fieldIndex, this.queueUtilClass);
                return;
            case 7:
                this.pcStateManager.providedObjectField(this, fieldIndex, this.queueUtilSettings);
                return;
            case 8:
                this.pcStateManager.providedIntField(this, fieldIndex, this.receiveTimeout);
                return;
            case 9:
                this.pcStateManager.providedLongField(this, fieldIndex, this.reconnectTimeMs);
                return;
            case 10:
                this.pcStateManager.providedBooleanField(this, fieldIndex, this.useJndi);
                return;
        }
        throw new IllegalArgumentException();
    }

    public void pcProvideFields(int[] fieldIndices) {
        for (int i = 0; i < fieldIndices.length; i++) {
            pcProvideField(fieldIndices[i]);
        }
    }

    /**
     * Copies raw values from another instance by reference, without notifying any state manager,
     * so the credentials and settings list end up shared by both objects.
     */
    protected void pcCopyField(AsynchronousJmsExchangePoint point, int fieldIndex) {
        int relativeIndex = fieldIndex - pcInheritedFieldCount;
        if (relativeIndex < 0) {
            super.pcCopyField(point, fieldIndex);
            return;
        }
        switch (relativeIndex) {
            case 0:
                this.jmsCredentials = point.jmsCredentials;
                return;
            case 1:
                this.jmsQueue = point.jmsQueue;
                return;
            case 2:
                this.jmsQueueConnFactory = point.jmsQueueConnFactory;
                return;
            case 3:
                this.jndiCredentials = point.jndiCredentials;
                return;
            case 4:
                this.jndiFactory = point.jndiFactory;
                return;
            case 5:
                this.jndiUrl = point.jndiUrl;
                return;
            case 6:
                this.queueUtilClass = point.queueUtilClass;
                return;
            case 7:
                this.queueUtilSettings = point.queueUtilSettings;
                return;
            case 8:
                this.receiveTimeout = point.receiveTimeout;
                return;
            case 9:
                this.reconnectTimeMs = point.reconnectTimeMs;
                return;
            case 10:
                this.useJndi = point.useJndi;
                return;
        }
        throw new IllegalArgumentException();
    }

    public void pcCopyFields(Object source, int[] fieldIndices) {
        AsynchronousJmsExchangePoint point = (AsynchronousJmsExchangePoint)source;
        // Both instances must share one state manager, and that manager must exist; otherwise the
        // method throws before copying anything.
        if (point.pcStateManager != this.pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (this.pcStateManager == null) {
            throw new IllegalStateException();
        }
        for (int i = 0; i < fieldIndices.length; i++) {
            pcCopyField(point, fieldIndices[i]);
        }
    }

    private static final Credentials pcGetjmsCredentials(AsynchronousJmsExchangePoint point) {
        // With no state manager the field is returned as it is. Otherwise accessingField is called
        // first with the absolute index so OpenJPA can load the field, which matters for the
        // lazily fetched credentials and settings; every pcGet below works this way.
        if (point.pcStateManager == null) {
            return point.jmsCredentials;
        }
        int i = pcInheritedFieldCount + 0;
        point.pcStateManager.accessingField(i);
        return point.jmsCredentials;
    }

    private static final void pcSetjmsCredentials(AsynchronousJmsExchangePoint point, Credentials jmsCredentials) {
        // An unmanaged instance is assigned directly. A managed one gives the state manager the
        // old and new values and leaves the assignment to it, so it can track the change; every
        // pcSet below works this way.
        if (point.pcStateManager == null) {
            point.jmsCredentials = jmsCredentials;
            return;
        }
        point.pcStateManager.settingObjectField(point, pcInheritedFieldCount + 0, point.jmsCredentials, jmsCredentials, 0);
    }

    private static final String pcGetjmsQueue(AsynchronousJmsExchangePoint point)
    {
        if (point.pcStateManager == null) {
            return point.jmsQueue;
        }
        int i = pcInheritedFieldCount + 1;
        point.pcStateManager.accessingField(i);
        return point.jmsQueue;
    }

    private static final void pcSetjmsQueue(AsynchronousJmsExchangePoint point, String jmsQueue) {
        if (point.pcStateManager == null) {
            point.jmsQueue = jmsQueue;
            return;
        }
        point.pcStateManager.settingStringField(point, pcInheritedFieldCount + 1, point.jmsQueue, jmsQueue, 0);
    }

    private static final String pcGetjmsQueueConnFactory(AsynchronousJmsExchangePoint point)
    {
        if (point.pcStateManager == null) {
            return point.jmsQueueConnFactory;
        }
        int i = pcInheritedFieldCount + 2;
        point.pcStateManager.accessingField(i);
        return point.jmsQueueConnFactory;
    }

    private static final void pcSetjmsQueueConnFactory(AsynchronousJmsExchangePoint point, String jmsQueueConnFactory) {
        if (point.pcStateManager == null) {
            point.jmsQueueConnFactory = jmsQueueConnFactory;
            return;
        }
        point.pcStateManager.settingStringField(point, pcInheritedFieldCount + 2, point.jmsQueueConnFactory, jmsQueueConnFactory, 0);
    }

    /**
     * Relative index 3; lazily fetched, so accessingField may load it.
     */
    private static final Credentials pcGetjndiCredentials(AsynchronousJmsExchangePoint point) {
        if (point.pcStateManager == null) {
            return point.jndiCredentials;
        }
        int i = pcInheritedFieldCount + 3;
        point.pcStateManager.accessingField(i);
        return point.jndiCredentials;
    }

    private static final void pcSetjndiCredentials(AsynchronousJmsExchangePoint point, Credentials jndiCredentials) {
        if (point.pcStateManager == null) {
            point.jndiCredentials = jndiCredentials;
            return;
        }
        point.pcStateManager.settingObjectField(point, pcInheritedFieldCount + 3, point.jndiCredentials, jndiCredentials, 0);
    }

    private static final String pcGetjndiFactory(AsynchronousJmsExchangePoint point)
    {
        if (point.pcStateManager == null) {
            return point.jndiFactory;
        }
        int i = pcInheritedFieldCount + 4;
        point.pcStateManager.accessingField(i);
        return point.jndiFactory;
    }

    private static final void pcSetjndiFactory(AsynchronousJmsExchangePoint point, String jndiFactory) {
        if (point.pcStateManager == null) {
            point.jndiFactory = jndiFactory;
            return;
        }
        point.pcStateManager.settingStringField(point, pcInheritedFieldCount + 4, point.jndiFactory, jndiFactory, 0);
    }

    private static final String pcGetjndiUrl(AsynchronousJmsExchangePoint point)
    {
        if (point.pcStateManager == null) {
            return point.jndiUrl;
        }
        int i = pcInheritedFieldCount + 5;
        point.pcStateManager.accessingField(i);
        return point.jndiUrl;
    }

    private static final void pcSetjndiUrl(AsynchronousJmsExchangePoint point, String jndiUrl) {
        if (point.pcStateManager == null) {
            point.jndiUrl = jndiUrl;
            return;
        }
        point.pcStateManager.settingStringField(point, pcInheritedFieldCount + 5, point.jndiUrl, jndiUrl, 0);
    }

    private static final String pcGetqueueUtilClass(AsynchronousJmsExchangePoint point)
    {
        if (point.pcStateManager == null) {
            return point.queueUtilClass;
        }
        int i = pcInheritedFieldCount + 6;
        point.pcStateManager.accessingField(i);
        return point.queueUtilClass;
    }

    private static final void pcSetqueueUtilClass(AsynchronousJmsExchangePoint point, String queueUtilClass) {
        if (point.pcStateManager == null) {
            point.queueUtilClass = queueUtilClass;
            return;
        }
        point.pcStateManager.settingStringField(point, pcInheritedFieldCount + 6, point.queueUtilClass, queueUtilClass, 0);
    }

    /**
     * Relative index 7; the lazily fetched collection is loaded through accessingField before it
     * is returned.
     */
    private static final ArrayList pcGetqueueUtilSettings(AsynchronousJmsExchangePoint point)
    {
        if (point.pcStateManager == null) {
            return point.queueUtilSettings;
        }
        int i = pcInheritedFieldCount + 7;
        point.pcStateManager.accessingField(i);
        return point.queueUtilSettings;
    }

    private static final void pcSetqueueUtilSettings(AsynchronousJmsExchangePoint point, ArrayList queueUtilSettings) {
        if (point.pcStateManager == null) {
            point.queueUtilSettings = queueUtilSettings;
            return;
        }
        point.pcStateManager.settingObjectField(point, pcInheritedFieldCount + 7, point.queueUtilSettings, queueUtilSettings, 0);
    }

    private static final int pcGetreceiveTimeout(AsynchronousJmsExchangePoint point)
    {
        if (point.pcStateManager == null) {
            return point.receiveTimeout;
        }
        int i = pcInheritedFieldCount + 8;
        point.pcStateManager.accessingField(i);
        return point.receiveTimeout;
    }

    private static final void pcSetreceiveTimeout(AsynchronousJmsExchangePoint point, int receiveTimeout) {
        if (point.pcStateManager == null) {
            point.receiveTimeout = receiveTimeout;
            return;
        }
        point.pcStateManager.settingIntField(point, pcInheritedFieldCount + 8, point.receiveTimeout, receiveTimeout, 0);
    }

    /**
     * Relative index 9; backs getReconnectTime and toString.
     */
    private static final long pcGetreconnectTimeMs(AsynchronousJmsExchangePoint point)
    {
        if (point.pcStateManager == null) {
            return point.reconnectTimeMs;
        }
        int i = pcInheritedFieldCount + 9;
        point.pcStateManager.accessingField(i);
        return point.reconnectTimeMs;
    }

    private static final void pcSetreconnectTimeMs(AsynchronousJmsExchangePoint point, long reconnectTimeMs) {
        if (point.pcStateManager == null) {
            point.reconnectTimeMs = reconnectTimeMs;
            return;
        }
        point.pcStateManager.settingLongField(point, pcInheritedFieldCount + 9, point.reconnectTimeMs, reconnectTimeMs, 0);
    }

    /**
     * Relative index 10; read by useJndi, isComplete, copyInto and toString.
     */
    private static final boolean pcGetuseJndi(AsynchronousJmsExchangePoint point)
    {
        if (point.pcStateManager == null) {
            return point.useJndi;
        }
        int i = pcInheritedFieldCount + 10;
        point.pcStateManager.accessingField(i);
        return point.useJndi;
    }

    private static final void pcSetuseJndi(AsynchronousJmsExchangePoint point, boolean useJndi) {
        if (point.pcStateManager == null) {
            point.useJndi = useJndi;
            return;
        }
        point.pcStateManager.settingBooleanField(point, pcInheritedFieldCount + 10, point.useJndi, useJndi, 0);
    }

    /**
     * Reads in the same order writeExternal writes: unmanaged superclass data, detached state,
     * state manager, the inherited fields, then this class's fields in pcFieldNames order. A
     * change to one method must be mirrored in the other, or later values are read from the wrong
     * positions.
     */
    public void readExternal(ObjectInput input)
            throws IOException, ClassNotFoundException {
        pcReadUnmanaged(input);
        Object detachedState = input.readObject();
        pcSetDetachedState(detachedState);
        Object stateManager = input.readObject();
        // The value read here is null when the writer had no state manager, since writeExternal
        // writes null in that slot.
        pcReplaceStateManager((StateManager)stateManager);
        // Fields are assigned directly, bypassing the pc accessors, so no change tracking happens
        // while deserializing.
        this.className = ((String)input.readObject());
        this.consumptionProps = ((ConsumptionProperties)input.readObject());
        this.dmzZone = ((DmzZone)input.readObject());
        this.doBackup = input.readBoolean();
        this.documentService = ((DocumentService)input.readObject());
        this.enabled = input.readBoolean();
        this.fingerprint = input.readInt();
        this.friendlyName = ((String)input.readObject());
        this.friendlyUrl = ((String)input.readObject());
        this.holdMessagesForPickup = input.readBoolean();
        this.inlinePostProcessors = ((InlineProcessorList)input.readObject());
        this.inlineProcessors = ((InlineProcessorList)input.readObject());
        this.integration = input.readBoolean();
        this.isSequenced = input.readBoolean();
        this.jpaId = input.readLong();
        this.jpaVersion = input.readInt();
        this.maxConcurrentConnections = input.readInt();
        this.maxConsumableFileSize = input.readLong();
        this.maxMessagesPerConnection = input.readInt();
        this.metadataTemplateConsumption = ((MetadataTemplateConsumptionProperties)input.readObject());
        this.notifyListeners = input.readBoolean();
        this.owningProtocol = ((BusinessProtocol)input.readObject());
        this.party = ((Party)input.readObject());
        this.postProcessingScript = ((String)input.readObject());
        this.privateExchangePoint = ((ExchangePoint)input.readObject());
        this.remoteUrl = ((String)input.readObject());
        this.restrictConsumableFileSize = input.readBoolean();
        this.retries = input.readInt();
        this.schedule = ((List)input.readObject());
        // After the schedule list is read, an attached state manager is told about that
        // deserialized field; the same is done after queueUtilSettings.
        if (this.pcStateManager != null) this.pcStateManager.proxyDetachedDeserialized(28);
        this.security = ((ExchangePointSecurity)input.readObject());
        this.sequenceTimeout = input.readLong();
        this.url = ((String)input.readObject());
        this.useCommunityMessageDelivery = input.readBoolean();
        this.jmsCredentials = ((Credentials)input.readObject());
        this.jmsQueue = ((String)input.readObject());
        this.jmsQueueConnFactory = ((String)input.readObject());
        this.jndiCredentials = ((Credentials)input.readObject());
        this.jndiFactory = ((String)input.readObject());
        this.jndiUrl = ((String)input.readObject());
        this.queueUtilClass = ((String)input.readObject());
        this.queueUtilSettings = ((ArrayList)input.readObject());
        if (this.pcStateManager != null) this.pcStateManager.proxyDetachedDeserialized(40);
        this.receiveTimeout = input.readInt();
        this.reconnectTimeMs = input.readLong();
        this.useJndi = input.readBoolean();
    }

    /**
     * Adds no unmanaged data of its own; only the superclass's data is read.
     */
    protected void pcReadUnmanaged(ObjectInput input) throws IOException, ClassNotFoundException {
        super.pcReadUnmanaged(input);
    }

    public void writeExternal(ObjectOutput output)
            throws IOException {
        // Unmanaged data goes first, matching readExternal.
        pcWriteUnmanaged(output);
        if (this.pcStateManager != null) {
            // When the state manager writes the detached form itself and returns true, nothing
            // else is written here.
            if (this.pcStateManager.writeDetached(output)) return;
        } else {
            // Without a state manager, the detached state is written, followed by null in the
            // state-manager slot that readExternal reads back.
            output.writeObject(pcGetDetachedState());
            output.writeObject(null);
        }
        // Primitives use the typed write methods and everything else uses writeObject, so these
        // objects must be serializable for the write to succeed.
        output.writeObject(this.className);
        output.writeObject(this.consumptionProps);
        output.writeObject(this.dmzZone);
        output.writeBoolean(this.doBackup);
        output.writeObject(this.documentService);
        output.writeBoolean(this.enabled);
        output.writeInt(this.fingerprint);
        output.writeObject(this.friendlyName);
        output.writeObject(this.friendlyUrl);
        output.writeBoolean(this.holdMessagesForPickup);
        output.writeObject(this.inlinePostProcessors);
        output.writeObject(this.inlineProcessors);
        output.writeBoolean(this.integration);
        output.writeBoolean(this.isSequenced);
        output.writeLong(this.jpaId);
        output.writeInt(this.jpaVersion);
        output.writeInt(this.maxConcurrentConnections);
        output.writeLong(this.maxConsumableFileSize);
        output.writeInt(this.maxMessagesPerConnection);
        output.writeObject(this.metadataTemplateConsumption);
        output.writeBoolean(this.notifyListeners);
        output.writeObject(this.owningProtocol);
        output.writeObject(this.party);
        output.writeObject(this.postProcessingScript);
        output.writeObject(this.privateExchangePoint);
        output.writeObject(this.remoteUrl);
        output.writeBoolean(this.restrictConsumableFileSize);
        output.writeInt(this.retries);
        output.writeObject(this.schedule);
        output.writeObject(this.security);
        output.writeLong(this.sequenceTimeout);
        output.writeObject(this.url);
        output.writeBoolean(this.useCommunityMessageDelivery);
        // This class's fields are written in pcFieldNames order, after the inherited ones.
        output.writeObject(this.jmsCredentials);
        output.writeObject(this.jmsQueue);
        output.writeObject(this.jmsQueueConnFactory);
        output.writeObject(this.jndiCredentials);
        output.writeObject(this.jndiFactory);
        output.writeObject(this.jndiUrl);
        output.writeObject(this.queueUtilClass);
        output.writeObject(this.queueUtilSettings);
        output.writeInt(this.receiveTimeout);
        output.writeLong(this.reconnectTimeMs);
        output.writeBoolean(this.useJndi);
    }

    /**
     * Writes no unmanaged data of its own beyond the superclass's.
     */
    protected void pcWriteUnmanaged(ObjectOutput output) throws IOException {
        super.pcWriteUnmanaged(output);
    }

}
