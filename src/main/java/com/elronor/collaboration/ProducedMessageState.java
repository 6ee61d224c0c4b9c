/*
 * A message-lifecycle state, stored through JPA, that records how a message is sent. enter()
 * checks that the message has a production exchange point, then sets the attempt number, the
 * resend limits, the exchange point, transport type, DMZ zone and production URL. It then frees
 * the content, stores the message, calls the sequence manager and publishes a sent event. Every
 * persistent field is read and written through static accessors: when an OpenJPA StateManager is
 * attached, the access goes through it; otherwise the field is used directly. The Externalizable
 * methods write and read the inherited fields and then this class's fields, in one fixed order.
 */
package com.elronor.collaboration;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.rm.SequenceManager;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.DataCache;

//**This Class Is Managed By JPA**


/**
 * Transitions a message into the produced state.
 */
@Entity
@DataCache(name = "messages")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class ProducedMessageState extends MessageState implements PersistenceCapable, Externalizable {
    /**
     * Used only by performCustomActions, to log a sequence-manager failure without passing it on.
     */
    private static final Logger logger = Logger.getLogger(ProducedMessageState.class.getName());

    /**
     * Returned by getName as the name of this state.
     */
    public static final String TYPE = "Produced";

    /**
     * Set in enter() to the message's produced count after that count has been incremented.
     */
    @Column(name = "SendAttempt")
    int sendAttempt;
    /**
     * Taken from the binary collaboration's reliable-messaging settings; set to 0 when the message
     * has no binary collaboration.
     */
    @Column(name = "MaxSendAttempts")
    int maxSendAttempts;
    /**
     * Held in milliseconds, as converted by toMilliseconds() in setReliableMessaging.
     */
    @Column(name = "ResendInterval")
    long resendInterval;

    /**
     * Copied from the production exchange point in enter(), or from a child message's exchange
     * point in setDetailsFromChild.
     */
    @Column(name = "TransportType")
    String transportType;

    /**
     * Holds the production exchange point's friendly name, taken from the same sources as
     * transportType.
     */
    @Column(name = "ExchangePointName")
    String exchangePointName;

    /**
     * Default constructor.
     */
    public ProducedMessageState() {
    }

    /**
     * Name of state
     */
    public String getName() {
        return TYPE;
    }

    /**
     * Returns whether content is to be backed up in the state table.
     *
     * @return True if and only if the message has a production exchange defined that is to perform
     *         a backup.
     */
    public boolean getDoBackup() {
        // Requires the message to have a production exchange point; enter() returns early when it
        // has none, so by the time enter() calls this the point exists.
        return getMessage().getProductionExchangePoint().getDoBackup();
    }

    /**
     * Returns the attempt number that we are on.
     *
     * @return The attempt number.
     */
    public int getSendAttempt() {
        // Reads through the static accessor, so an attached state manager is told of the access
        // before the value is returned.
        return pcGetsendAttempt(this);
    }

    /**
     * Returns the maximum number of allowable resend attempts.
     *
     * @return The maximum number of allowable resend attempts.
     */
    public int getMaxSendAttempts() {
        return pcGetmaxSendAttempts(this);
    }

    /**
     * Time before before next send attempt.
     *
     * @return The time before next send attempt.
     */
    public long getResendInterval() {
        return pcGetresendInterval(this);
    }

    /**
     * Transport type used.
     *
     * @return The transport type used.
     */
    public String getTransportType() {
        return pcGettransportType(this);
    }

    /**
     * Return the current exchange point name.
     *
     * @return The exchange point name.
     */
    public String getExchangePointName() {
        return pcGetexchangePointName(this);
    }

    /**
     * Set the send attempt.
     *
     * @param sendAttempt
     */
    public void setSendAttempt(int sendAttempt) {
        // Writes through the static accessor, so an attached state manager sees both the old and
        // the new value.
        pcSetsendAttempt(this, sendAttempt);
    }

    /**
     * Set the maximum number of attemps.
     *
     * @param maxSendAttempts
     */
    public void setMaxSendAttempts(int maxSendAttempts) {
        pcSetmaxSendAttempts(this, maxSendAttempts);
    }

    /**
     * Set the interval between attempts.
     *
     * @param resendInterval
     */
    public void setResendInterval(long resendInterval) {
        pcSetresendInterval(this, resendInterval);
    }

    /**
     * Set the transport type.
     *
     * @param transportType
     */
    public void setTransportType(String transportType) {
        pcSettransportType(this, transportType);
    }

    /**
     * Set the exchange point name.
     *
     * @param exchangePointName
     */
    public void setExchangePointName(String exchangePointName) {
        pcSetexchangePointName(this, exchangePointName);
    }

    /**
     * Prepares the produced message for storage in the state table. Sets information relevant to
     * the local production exchange that will be used. Sets the number of maximum send attempts and
     * resend interval based on the reliable messaging settings of the binary collaboration. Frees
     * the message content from memory.
     */
    public void enter() {

        Message message = getMessage();
        // Without a production exchange point the message is rejected and the method returns
        // before super.enter(). As a result no field is set, nothing is stored and no event is
        // published.
        if (message.getProductionExchangePoint() == null) {
            message.reject("Cannot be in the produced state without a "
                            + "production exchange point");
            return;
        }
        // The base entry steps run before the backup filename is adjusted, so clearing it below is
        // not overwritten by them.
        super.enter();
        // The backup filename is kept only when the production exchange point performs a backup.
        if (!getDoBackup()) {
            setBackupFilename(null);
        }

        // The counter is incremented before it is read, so the attempt number includes this send.
        // If the count was 2 before, sendAttempt becomes 3.
        message.getStats().incrementProducedCount();

        pcSetsendAttempt(this, message.getStats().getProducedCount());

        setReliableMessaging(message);

        setCurrentExchangePoint(message);

        // A DMZ zone is copied only when the exchange point has one; otherwise the message's
        // existing zone is left as it is.
        if (message.getProductionExchangePoint().getDmzZone() != null) {
            String dmzZone = message.getProductionExchangePoint().getDmzZone().getName();
            message.setDmzZone(dmzZone);
        }

        pcSetexchangePointName(this, message.getProductionExchangePoint().getFriendlyName());
        pcSettransportType(this, message.getProductionExchangePoint().getTransportType());

        // Check if the production URL is null or empty so we do not overwrite
        // a manually set value previously initialized.
        if (StringUtil.isNullOrEmpty(message.getProductionUrl())) {
            // This fills in the URL only when none is set, so a URL that was set earlier is kept.
            message.setProductionUrl(message.getProductionExchangePoint().getUrl());
        }

        // Content is freed after all details are taken from the message and before it is stored.
        message.freeContent();

        // Called only after every field above has been set, so the stored state carries them.
        storeMessage();

        // Runs after storing. Its exceptions are caught inside, so the event below is still
        // published.
        performCustomActions();

        // A message type of 1 publishes Messaging_Message_MessageSent; any other type publishes
        // Messaging_Message_ResponseSent.
        Event.publish(message.getType() == 1 ? EventType.Messaging_Message_MessageSent : EventType.Messaging_Message_ResponseSent, this.getMessage());
    }

    /**
     * Sets the reliable messaging settings.
     *
     * @param message The message being produced.
     */
    private void setReliableMessaging(Message message) {

        BinaryCollaboration bc = message.getBinaryCollaboration();
        // With a binary collaboration but no reliable-messaging settings, neither field is touched
        // and both keep their current values.
        if (bc != null) {
            ReliableMessaging reliable = bc.getBusinessProtocol().getReliableMessaging();
            if (reliable != null) {
                pcSetmaxSendAttempts(this, reliable.getResendAttempts());
                // For example, a resend interval of 30 seconds is stored as 30000.
                pcSetresendInterval(this, reliable.getResendInterval().toMilliseconds());
            }
        } else { // we don't have a binary collaboration
            // With no binary collaboration, both limits are forced to zero.
            pcSetmaxSendAttempts(this, 0);
            pcSetresendInterval(this, 0L);
        }
    }

    /**
     * Sets relevant message details based on the child message in this state.
     *
     * @param child The child message in our message state.
     */
    protected void setDetailsFromChild(Message child) {

        // A null child changes nothing. A non-null child's URL is copied even when it is null or
        // empty, unlike the guarded copy in enter().
        if (child != null) {
            getMessage().setProductionUrl(child.getProductionUrl());

            // Transport type and name are copied only when the child has its own production
            // exchange point.
            if (child.getProductionExchangePoint() != null) {
                pcSettransportType(this, child.getProductionExchangePoint().getTransportType());
                pcSetexchangePointName(this, child.getProductionExchangePoint().getFriendlyName());
            }
        }
    }

    /**
     * Sets the current exchange point that will be used for production of this message. It is
     * cleared when the message has a transient production exchange or no binary collaboration;
     * otherwise it is the source of
     * the exchange point enabled for the binary collaboration's business protocol, if that exchange
     * point has a source and was not modified from it.
     *
     * @param message The message being produced.
     */
    private void setCurrentExchangePoint(Message message) {

        // A transient production exchange takes precedence, and clears the current exchange point
        // even when a binary collaboration exists.
        if (message.getTransientProductionExchange() != null || message.getBinaryCollaboration() == null) {
            setCurrentExchangePoint((ExchangePoint)null);
        } else {
            ExchangePoint bpExchangePoint =
                    message.getBinaryCollaboration()
                            .getBusinessProtocol()
                            .getExchangePointIfEnabled();
            // The source exchange point is used only when the protocol's enabled point exists, has
            // a source, and has not been modified from it; in every other case the current point
            // is cleared.
            setCurrentExchangePoint(bpExchangePoint != null && bpExchangePoint.getSourceExchangePoint() != null
                            && !bpExchangePoint.modifiedFromSource() ? bpExchangePoint.getSourceExchangePoint() : (ExchangePoint) null);
        }
    }

    /**
     * Call the message sequence manager so that it may make any custom changes.
     */
    private void performCustomActions() {

        try {
            // Any exception from the sequence manager is logged and swallowed, so it cannot stop
            // enter() from publishing its event.
            SequenceManager.handleProducedMessage(getMessage());
        } catch (Exception e) {
            logger.error(e, e);
        }
    }

    /**
     * Copies the fields of this state into the given state.
     * 
     * @param obj The state to copy into.
     */
    public void copyInto(Object obj) {
        // A null target is ignored. A target that is not a ProducedMessageState fails with
        // ClassCastException at the cast, after super.copyInto has already run.
        if (obj == null) {
            return;
        }
        super.copyInto(obj);
        ProducedMessageState state = (ProducedMessageState) obj;
        // Each value is set through the target's accessors, so a state manager attached to the
        // target records each change.
        pcSetsendAttempt(state, pcGetsendAttempt(this));
        pcSetmaxSendAttempts(state, pcGetmaxSendAttempts(this));
        pcSetresendInterval(state, pcGetresendInterval(this));
        pcSettransportType(state, pcGettransportType(this));
        pcSetexchangePointName(state, pcGetexchangePointName(this));
    }

    /**
     * Compares two objects for equality.
     *
     * @param o A reference to the object to compare itself with.
     * @return True if the object passed is equal to this object, otherwise false.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ProducedMessageState)) {
            return false;
        }
        // The inherited fields must be equal before this class's five fields are compared.
        if (!super.equals(o)) {
            return false;
        }

        final ProducedMessageState producedMessageState = (ProducedMessageState) o;

        if (pcGetmaxSendAttempts(this) != pcGetmaxSendAttempts(producedMessageState)) {
            return false;
        }
        if (pcGetsendAttempt(this) != pcGetsendAttempt(producedMessageState)) {
            return false;
        }
        if (pcGetresendInterval(this) != pcGetresendInterval(producedMessageState)) {
            return false;
        }
        // The string fields are compared null-safely: two nulls count as equal, and a null never
        // equals a non-null value.
        if (pcGettransportType(this) != null ? !pcGettransportType(this).equals(pcGettransportType(producedMessageState))
                        : pcGettransportType(producedMessageState) != null) {
            return false;
        }
        return pcGetexchangePointName(this) != null ? pcGetexchangePointName(this).equals(pcGetexchangePointName(producedMessageState))
                        : pcGetexchangePointName(producedMessageState) == null;
    }

    /**
     * Provides a hash code for the object.
     *
     * @return The hash code.
     */
    public int hashCode() {
        // Combines the inherited hash with the same five fields that equals compares, using 29 as
        // the multiplier, so equal objects hash alike.
        int result = super.hashCode();
        result = 29 * result + pcGetsendAttempt(this);
        result = 29 * result + pcGetmaxSendAttempts(this);
        // The long is folded to an int by xoring its high and low 32 bits. An interval of 30000
        // has zero high bits, so it contributes 30000.
        result = 29 * result + (int) (pcGetresendInterval(this) ^ (pcGetresendInterval(this) >>> 32));
        result = 29 * result + (pcGettransportType(this) != null ? pcGettransportType(this).hashCode() : 0);
        result = 29 * result + (pcGetexchangePointName(this) != null ? pcGetexchangePointName(this).hashCode() : 0);
        return result;
    }

    // Generated persistence enhancement code
    private static int pcInheritedFieldCount = MessageState.pcGetManagedFieldCount();
    /**
     * The array position of each name is the local field index used by every switch below and by
     * the accessors: 0 is exchangePointName and 4 is transportType. Absolute indexes add
     * pcInheritedFieldCount.
     */
    private static String[] pcFieldNames = { "exchangePointName", "maxSendAttempts", "resendInterval", "sendAttempt", "transportType" };
    private static Class[] pcFieldTypes;
    private static byte[] pcFieldFlags;
    private static Class pcPCSuperclass;
    static Class messageStateClass;
    static Class stringClass;
    static Class producedMessageStateClass;
    static {
        // Each Class object is cached in a static field and loaded only if that field is still
        // null.
        pcPCSuperclass = messageStateClass != null ? messageStateClass : (messageStateClass = loadClass("com.elronor.collaboration.MessageState"));
        // The types follow the same order as pcFieldNames: a String, two ints around a long, and a
        // String.
        pcFieldTypes = new Class[] { stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")), Integer.TYPE, Long.TYPE, Integer.TYPE,
                        stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")) };
        // One flag byte per field, in the same order as pcFieldNames.
        pcFieldFlags = new byte[] { 26, 26, 26, 26, 26 };
        // When the class initializes, its field metadata, superclass and a blank instance are
        // registered with OpenJPA's PCRegistry.
        PCRegistry.register(
                producedMessageStateClass != null ? producedMessageStateClass : (producedMessageStateClass = loadClass("com.elronor.collaboration.ProducedMessageState")),
                pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "ProducedMessageState", new ProducedMessageState());
    }
    protected transient boolean pcVersionInit;

    public int pcGetEnhancementContractVersion() {
        // Reported to OpenJPA as the enhancement contract this class follows.
        return 2;
    }

    /**
     * A ClassNotFoundException is turned into an unchecked NoClassDefFoundError, so the static
     * initializer can call this without a checked exception.
     */
    static Class loadClass(String string) {
        try {
            return Class.forName(string);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * The superclass clears its fields first; then this class's five fields are reset to their
     * Java defaults.
     */
    protected void pcClearFields() {
        super.pcClearFields();
        this.exchangePointName = null;
        this.maxSendAttempts = 0;
        this.resendInterval = 0;
        this.sendAttempt = 0;
        this.transportType = null;
    }

    /**
     * When bl is true the fields are cleared before the state manager is attached. The key fields
     * are then copied from the given object id.
     */
    public PersistenceCapable pcNewInstance(StateManager stateManager, Object oid, boolean bl) {
        ProducedMessageState producedMessageState = new ProducedMessageState();
        if (bl) {
            producedMessageState.pcClearFields();
        }
        producedMessageState.pcStateManager = stateManager;
        producedMessageState.pcCopyKeyFieldsFromObjectId(oid);
        return producedMessageState;
    }

    /**
     * Same as the overload above but without an object id, so no key fields are copied.
     */
    public PersistenceCapable pcNewInstance(StateManager stateManager, boolean bl) {
        ProducedMessageState producedMessageState = new ProducedMessageState();
        if (bl) {
            producedMessageState.pcClearFields();
        }
        producedMessageState.pcStateManager = stateManager;
        return producedMessageState;
    }

    /**
     * Absolute field numbering counts the inherited fields first. If MessageState manages 12
     * fields, this class's fields are numbers 12 to 16 and the total is 17.
     */
    protected static int pcGetManagedFieldCount() {
        return 5 + MessageState.pcGetManagedFieldCount();
    }

    /**
     * The absolute index minus the inherited count gives the local index; a negative result
     * belongs to the superclass. With 12 inherited fields, index 14 maps to local 2, which is
     * resendInterval.
     */
    public void pcReplaceField(int index) {
        int localIndex = index - pcInheritedFieldCount;
        if (localIndex < 0) {
            super.pcReplaceField(index);
            return;
        }
        switch (localIndex) {
            case 0:
                // The field takes whatever value the state manager supplies for this index.
                this.exchangePointName = this.pcStateManager.replaceStringField(this, index);
                return;
            case 1:
                this.maxSendAttempts = this.pcStateManager.replaceIntField(this, index);
                return;
            case 2:
                this.resendInterval = this.pcStateManager.replaceLongField(this, index);
                return;
            case 3:
                this.sendAttempt = this.pcStateManager.replaceIntField(this, index);
                return;
            case 4:
                this.transportType = this.pcStateManager.replaceStringField(this, index);
                return;
            // Any local index above 4 is not a field of this class and is rejected.
            default:
                throw new IllegalArgumentException();
        }
    }

    public void pcReplaceFields(int[] fields) {
        for (int i = 0; i < fields.length; i++) {
            this.pcReplaceField(fields[i]);
        }
    }

    /**
     * Each case gives the state manager the field's current value, using the same index mapping as
     * pcReplaceField.
     */
    public void pcProvideField(int index) {
        int localIndex = index - pcInheritedFieldCount;
        if (localIndex < 0) {
            super.pcProvideField(index);
            return;
        }
        switch (localIndex) {
            case 0:
                this.pcStateManager.providedStringField(this, index, this.exchangePointName);
                return;
            case 1:
                this.pcStateManager.providedIntField(this, index, this.maxSendAttempts);
                return;
            case 2:
                this.pcStateManager.providedLongField(this, index, this.resendInterval);
                return;
            case 3:
                this.pcStateManager.providedIntField(this, index, this.sendAttempt);
                return;
            case 4:
                this.pcStateManager.providedStringField(this, index, this.transportType);
                return;
            default:
                throw new IllegalArgumentException();
        }
    }

    public void pcProvideFields(int[] fields) {
        for (int i = 0; i < fields.length; i++) {
            this.pcProvideField(fields[i]);
        }
    }

    /**
     * Copies the raw field value from vo, bypassing the accessors and so any state-manager
     * notification.
     */
    protected void pcCopyField(ProducedMessageState vo, int index) {
        int localIndex = index - pcInheritedFieldCount;
        if (localIndex < 0) {
            super.pcCopyField(vo, index);
            return;
        }
        switch (localIndex) {
            case 0:
                this.exchangePointName = vo.exchangePointName;
                return;
            case 1:
                this.maxSendAttempts = vo.maxSendAttempts;
                return;
            case 2:
                this.resendInterval = vo.resendInterval;
                return;
            case 3:
                this.sendAttempt = vo.sendAttempt;
                return;
            case 4:
                this.transportType = vo.transportType;
                return;
            default:
                throw new IllegalArgumentException();
        }
    }

    public void pcCopyFields(Object source, int[] fields) {
        ProducedMessageState vo = (ProducedMessageState) source;
        // Both instances must share the same state manager. A mismatch throws
        // IllegalArgumentException, and two null managers pass this check but fail the next one
        // with IllegalStateException.
        if (vo.pcStateManager != this.pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (this.pcStateManager == null) {
            throw new IllegalStateException();
        }
        for (int i = 0; i < fields.length; i++) {
            this.pcCopyField(vo, fields[i]);
        }
    }

    /**
     * With no state manager, the field is read directly. Otherwise the manager is told of the
     * access first, so it can load the value before it is returned.
     */
    private static final String pcGetexchangePointName(ProducedMessageState producedMessageState) {
        if (producedMessageState.pcStateManager == null) {
            return producedMessageState.exchangePointName;
        }
        int managedFieldNumber = pcInheritedFieldCount + 0;
        producedMessageState.pcStateManager.accessingField(managedFieldNumber);
        return producedMessageState.exchangePointName;
    }

    /**
     * With a state manager, the field is not assigned here. The manager receives the old and new
     * values for absolute index pcInheritedFieldCount + 0 and performs the change.
     */
    private static final void pcSetexchangePointName(ProducedMessageState producedMessageState, String val) {
        if (producedMessageState.pcStateManager == null) {
            producedMessageState.exchangePointName = val;
            return;
        }
        producedMessageState.pcStateManager.settingStringField(producedMessageState, pcInheritedFieldCount + 0, producedMessageState.exchangePointName, val, 0);
    }

    /**
     * The same access pattern as pcGetexchangePointName, for local index 1.
     */
    private static final int pcGetmaxSendAttempts(ProducedMessageState producedMessageState) {
        if (producedMessageState.pcStateManager == null) {
            return producedMessageState.maxSendAttempts;
        }
        int managedFieldNumber = pcInheritedFieldCount + 1;
        producedMessageState.pcStateManager.accessingField(managedFieldNumber);
        return producedMessageState.maxSendAttempts;
    }

    /**
     * The same pattern as pcSetexchangePointName, using the int variant for local index 1.
     */
    private static final void pcSetmaxSendAttempts(ProducedMessageState producedMessageState, int n) {
        if (producedMessageState.pcStateManager == null) {
            producedMessageState.maxSendAttempts = n;
            return;
        }
        producedMessageState.pcStateManager.settingIntField(producedMessageState, pcInheritedFieldCount + 1, producedMessageState.maxSendAttempts, n, 0);
    }

    /**
     * The same access pattern, for the long at local index 2.
     */
    private static final long pcGetresendInterval(ProducedMessageState producedMessageState) {
        if (producedMessageState.pcStateManager == null) {
            return producedMessageState.resendInterval;
        }
        int managedFieldNumber = pcInheritedFieldCount + 2;
        producedMessageState.pcStateManager.accessingField(managedFieldNumber);
        return producedMessageState.resendInterval;
    }

    private static final void pcSetresendInterval(ProducedMessageState producedMessageState, long val) {
        if (producedMessageState.pcStateManager == null) {
            producedMessageState.resendInterval = val;
            return;
        }
        producedMessageState.pcStateManager.settingLongField(producedMessageState, pcInheritedFieldCount + 2, producedMessageState.resendInterval, val, 0);
    }

    /**
     * The same access pattern, for local index 3.
     */
    private static final int pcGetsendAttempt(ProducedMessageState producedMessageState) {
        if (producedMessageState.pcStateManager == null) {
            return producedMessageState.sendAttempt;
        }
        int managedFieldNumber = pcInheritedFieldCount + 3;
        producedMessageState.pcStateManager.accessingField(managedFieldNumber);
        return producedMessageState.sendAttempt;
    }

    private static final void pcSetsendAttempt(ProducedMessageState producedMessageState, int n) {
        if (producedMessageState.pcStateManager == null) {
            producedMessageState.sendAttempt = n;
            return;
        }
        producedMessageState.pcStateManager.settingIntField(producedMessageState, pcInheritedFieldCount + 3, producedMessageState.sendAttempt, n, 0);
    }

    /**
     * The same access pattern, for local index 4.
     */
    private static final String pcGettransportType(ProducedMessageState producedMessageState) {
        if (producedMessageState.pcStateManager == null) {
            return producedMessageState.transportType;
        }
        int managedFieldNumber = pcInheritedFieldCount + 4;
        producedMessageState.pcStateManager.accessingField(managedFieldNumber);
        return producedMessageState.transportType;
    }

    private static final void pcSettransportType(ProducedMessageState producedMessageState, String val) {
        if (producedMessageState.pcStateManager == null) {
            producedMessageState.transportType = val;
            return;
        }
        producedMessageState.pcStateManager.settingStringField(producedMessageState, pcInheritedFieldCount + 4, producedMessageState.transportType, val, 0);
    }

    /**
     * The read order must mirror writeExternal exactly. After the unmanaged data, it reads the
     * detached state and then a state manager, which is null when the writer had none.
     */
    public void readExternal(ObjectInput objectInput) throws IOException, ClassNotFoundException {
        this.pcReadUnmanaged(objectInput);
        this.pcSetDetachedState(objectInput.readObject());
        this.pcReplaceStateManager((StateManager) objectInput.readObject());
        // Inherited fields are assigned directly, bypassing the accessors, in the order
        // writeExternal wrote them.
        super.backupFilename = (String) objectInput.readObject();
        super.currentExchangePoint = (ExchangePoint) objectInput.readObject();
        super.data = (String) objectInput.readObject();
        super.index = objectInput.readLong();
        super.jpaId = objectInput.readLong();
        super.jpaVersion = objectInput.readInt();
        super.message = (Message) objectInput.readObject();
        super.messageContentSize = objectInput.readLong();
        super.previousState = (MessageState) objectInput.readObject();
        super.transitionTime = objectInput.readLong();
        super.type = (String) objectInput.readObject();
        // This class's fields are read in pcFieldNames order, with each value read by the same
        // primitive or object method that wrote it.
        this.exchangePointName = (String) objectInput.readObject();
        this.maxSendAttempts = objectInput.readInt();
        this.resendInterval = objectInput.readLong();
        this.sendAttempt = objectInput.readInt();
        this.transportType = (String) objectInput.readObject();
    }

    /**
     * Delegates to the superclass; this class adds no unmanaged data of its own.
     */
    protected void pcReadUnmanaged(ObjectInput objectInput) throws IOException, ClassNotFoundException {
        super.pcReadUnmanaged(objectInput);
    }

    public void writeExternal(ObjectOutput objectOutput) throws IOException {
        this.pcWriteUnmanaged(objectOutput);
        // An attached state manager may write a detached form itself; when it returns true,
        // nothing more is written.
        if (this.pcStateManager != null) {
            if (this.pcStateManager.writeDetached(objectOutput)) {
                return;
            }
        } else {
            // With no manager, the detached state and a null placeholder are written, so the two
            // readObject calls in readExternal stay aligned.
            objectOutput.writeObject(this.pcGetDetachedState());
            objectOutput.writeObject(null);
        }
        // Inherited fields come next, then this class's fields. Reordering or adding any field
        // here requires the same change in readExternal.
        objectOutput.writeObject(super.backupFilename);
        objectOutput.writeObject(super.currentExchangePoint);
        objectOutput.writeObject(super.data);
        objectOutput.writeLong(super.index);
        objectOutput.writeLong(super.jpaId);
        objectOutput.writeInt(super.jpaVersion);
        objectOutput.writeObject(super.message);
        objectOutput.writeLong(super.messageContentSize);
        objectOutput.writeObject(super.previousState);
        objectOutput.writeLong(super.transitionTime);
        objectOutput.writeObject(super.type);
        objectOutput.writeObject(this.exchangePointName);
        objectOutput.writeInt(this.maxSendAttempts);
        objectOutput.writeLong(this.resendInterval);
        objectOutput.writeInt(this.sendAttempt);
        objectOutput.writeObject(this.transportType);
    }

    /**
     * Delegates to the superclass, matching pcReadUnmanaged.
     */
    protected void pcWriteUnmanaged(ObjectOutput objectOutput) throws IOException {
        super.pcWriteUnmanaged(objectOutput);
    }
}
