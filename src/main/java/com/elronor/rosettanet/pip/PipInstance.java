package com.elronor.rosettanet.pip;

import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.dalrolia.clusterold.tokenmanager.KodoTransactionHandle;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.UnpackagedMessageState;
import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.rosettanet.collaboration.RosettaNet;
import com.elronor.rosettanet.collaboration.RosettaNetDuplicateQueryBuilder;
import com.elronor.util.GUIDGenerator;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

@Entity(name = "PipInstance")
@Table(name = "PipInstances")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "NP_BOOLEAN_RETURN_NULL", justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class PipInstance extends AbstractPersistableObject implements PersistenceCapable, Externalizable {

    /**
     * define log4j.
     */
    private static final Logger LOGGER = Logger.getLogger(PipInstance.class);

    /**
     * The database primary key field.
     */
    @Id
    @GeneratedValue
    @Column(name = "OID")
    private long jpaId;

    /**
     * The PIP code combined with the PIP version that identifies the PIP being
     * used here.
     */
    @Column(name = "PipCode")
    private String pipCode;

    /**
     * The PIP code combined with the PIP version that identifies the PIP being
     * used here.
     */
    @Column(name = "PipVersion")
    private String pipVersion;

    /**
     * The ID of the PIP instance.
     */
    @Column(name = "ID")
    private String id;

    /**
     * The index of the action that we are on in the execution flow.
     */
    @Column(name = "CurrentActionIndex")
    private int currentActionIndex;

    /**
     * The status.
     */
    @Column(name = "Status")
    private int status;

    /**
     * The date that this PIP instance was created.
     */
    @Column(name = "CreateDate")
    private long createDate;

    /**
     * The date that this PIP instance was completed.
     */
    @Column(name = "CompleteDate")
    private long completeDate;

    /**
     * Gets the PipInstance and persists it to the database.
     *
     * @param message
     *            The message being received/sent.
     * @return A PipInstance.
     * @throws PipNotFoundException
     *             Thrown if a PIP could not be found.
     */
    public static PipInstance getInstance(Message message) throws PipNotFoundException {

        PipInstance instance = null;

        String pipInstanceId = message.getMetadata("PipInstanceId");

        EntityManager em = PersistenceUtil.createEntityManager();
        String pInstanceId = pipInstanceId;
        try {
        // With no id on the message, a new instance is built and its GUID is stamped into the
        // metadata so later calls with this message find the same instance.
        if (StringUtil.isNullEmptyOrBlank(pipInstanceId)) {
            instance = createNewInstance(message);
            pInstanceId = instance.getId();
            message.setMetadata("PipInstanceId", pInstanceId);
        } else {
            instance = findInstanceInDb(pInstanceId, em);
            if (instance == null) {
                // The metadata id has no row yet, so createNewInstance reuses that id and
                // pInstanceId still matches the row persisted below.
                instance = createNewInstance(message);
            } else if (!message.isReceipt() && message.getState("Resubmitted") != null) {
                // if it is resubmitted, then create a new pipinstance
                // within the message's transaction
                message.getEntityManager().getTransaction().begin();
                // Clearing the id first makes createNewInstance generate a fresh GUID instead of
                // reusing the old one, so a resubmitted message gets its own PIP instance and the
                // earlier instance row is left untouched.
                message.setMetadata("PipInstanceId", null);
                instance = createNewInstance(message);
                pInstanceId = instance.getId();
                // The new id is written back inside the message's own transaction, so once that
                // commits the message metadata points at the new instance rather than the old one.
                message.setMetadata("PipInstanceId", instance.getId());
                message.getEntityManager().getTransaction().commit();
            }
        }

        // The new row is committed in a separate entity manager before the re-read below, so the
        // message's manager can find it; for an instance that was just loaded through this same
        // manager, persist changes nothing.
        em.getTransaction().begin();
        // persist() here ensures that a new instance gets saved
        // to the database.
        em.persist(instance);
        em.getTransaction().commit();
        } finally {
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            em.close();
        }

        // Re-reads the row through the message's entity manager so the caller gets an object
        // managed there; the local manager has just been closed, which leaves its copy detached.
        return findInstanceInDb(pInstanceId, message.getEntityManager());
    }

    /**
     * Gets a pip instance - should only be used for viewings!
     *
     * @param message
     *            The message to use when looking for the pip instance.
     * @return The returned PipInstance, or null if it could not be found.
     * @throws PipNotFoundException
     *             Thrown if the PIP could not be found.
     */
    public static PipInstance getViewInstance(Message message) throws PipNotFoundException {

        String pipInstanceId = message.getMetadata("PipInstanceId");
        EntityManager em = message.getEntityManager();
        // Never creates an instance; returns null when no row has this id.
        return findInstanceInDb(pipInstanceId, em);
    }

    /**
     * Finds the PipInstance to purge, so long as it is completed. This
     * function needs to find the PipInstance that is going to be deleted, and
     * if the PIP has not completed does nothing and returns null.
     *
     * @param message
     *            The message that we're sending/receiving
     * @return The PipInsance to delete, or null if there is not a PipInstance
     *         to delete, or if the PIP has not completed.
     */
    public static PipInstance getInstanceToPurge(Message message) {
        PipInstance instance = null;

        String pipInstanceId = message.getMetadata("PipInstanceId");
        if (StringUtil.isNullEmptyOrBlank(pipInstanceId)) {
            return instance;
        }

        EntityManager em = message.getEntityManager();
        instance = findInstanceInDb(pipInstanceId, em);

        // Purge only if the PIP has been completed...
        if (instance != null && instance.getStatus() == COMPLETED) {
            // Aborted or still-waiting instances are never returned for purging.
            return instance;
        } else {
            return null;
        }
    }

    /**
     * Finds the instance with the specified ID from the database.
     *
     * @param instanceId
     *            The ID to find.
     * @param entityManager
     *            The database to search for it.
     * @return The found PipInstance record, or null if not found.
     */
    private static PipInstance findInstanceInDb(String instanceId, EntityManager entityManager) {

        PipInstance rtnValue = null;

        LegacyQuery query = PersistenceUtil.createLegacyQuery(entityManager, PipInstance.class);

        query.appendEQ("id", instanceId);

        rtnValue = (PipInstance) query.findOnly();

        query.close();

        return rtnValue;
    }

    /**
     * Creates a new PipInstance object based on the properties found in the
     * message.
     *
     * @param message
     *            The message with the PIP properties attached to it.
     * @return A new PipInstance record not in the database.
     * @throws PipNotFoundException
     *             Thrown if the PIP could not be found.
     */
    private static PipInstance createNewInstance(Message message) throws PipNotFoundException {

        PipInstance rtnValue = null;

        String pipCode = message.getMetadata("PipCode");
        String pipVersion = message.getMetadata("PipVersion");
        String pipInstanceId = message.getMetadata("PipInstanceId");

        // First, try to load the PIP..
        PipManager pipMgr = PipManager.getInstance();
        Pip pip = pipMgr.findPip(pipCode, pipVersion);
        if (pip == null) {
            throw new PipNotFoundException(pipCode, pipVersion);
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Creating new PipInstance for " + pip);
        }

        // A null, empty or blank metadata id triggers a generated GUID; any other value is used as the
        // instance id exactly as given.
        if (StringUtil.isNullEmptyOrBlank(pipInstanceId)) {
            // Make up an ID
            rtnValue = new PipInstance(pip);
        } else {
            // Otherwise, use the ID...
            rtnValue = new PipInstance(pip, pipInstanceId);
        }

        return rtnValue;
    }

    /**
     * Creates a new PIP instance for the specified PIP.
     *
     * @param pip
     *            The pip to create.
     * @param id
     *            The ID for the new PIP.
     */
    public PipInstance(Pip pip, String id) {
        pipCode = pip.getIndicatorCode();
        pipVersion = pip.getVersion();

        this.id = id;

        currentActionIndex = 0;

        // completeDate stays 0 until completed() or abort() sets it.
        status = WAITING_FOR_ACTION;
        createDate = System.currentTimeMillis();
    }

    /**
     * Creates a new PIP instance for the specified PIP.
     *
     * @param pip
     *            The pip to create.
     */
    public PipInstance(Pip pip) {
        this(pip, GUIDGenerator.getInstance().getGUID());
    }

    /**
     * @return The database primary key of this PIP instance.
     */
    public long getJpaId() {
        return pcGetjpaId(this);
    }

    /**
     * @return The ID for this PIP instance, e.g. Collaboration ID.
     */
    public String getId() {
        return pcGetid(this);
    }

    /**
     * @return One of: waiting for action, completed, or aborted
     */
    public int getStatus() {
        return pcGetstatus(this);
    }

    /**
     * @return String form of the status. Included for better GUI display.
     */
    public String getStatusString() {
        switch (pcGetstatus(this)) {
            case WAITING_FOR_ACTION:
                return "Waiting For Action";
            case COMPLETED:
                return "Completed";
            case ABORTED:
                return "Aborted";
            default:
                // An unknown status code is shown as its number, for example 20 becomes "20".
                return Integer.toString(pcGetstatus(this));
        }
    }

    /**
     * @return This PIP's creation date.
     */
    public Date getCreateDate() {
        return new Date(pcGetcreateDate(this));
    }

    /**
     * @return This PIP's completion date.
     */
    public Date getCompleteDate() {
        // Before completion or abort completeDate is 0, so this returns a Date at the epoch rather
        // than null.
        return new Date(pcGetcompleteDate(this));
    }

    /**
     * Called to abort this PIP instance.
     */
    public void abort() {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(this + " aborted.");
        }

        // Overwrites any status, including COMPLETED, and replaces any earlier completion date.
        pcSetstatus(this, ABORTED);

        pcSetcompleteDate(this, System.currentTimeMillis());
    }

    /**
     * Verifies that the specified message is the message that is expected. We
     * expect:
     *
     * - Request 1 - Receipt 1 - Response 1 (if needed) - Receipt for response
     * (if needed) - Request 2 ... and so on.
     *
     * @param message
     *            The message to verify.
     * @param bp
     *            The RosettaNet business protocol.
     * @return <code>true</code> if the received message is a receipt, the one
     *         that we expected or a duplicate, <code>false</code> if there is
     *         a discrepancy with this message and the one we expected.
     */
    public synchronized boolean verifyMessageSequence(Message message, RosettaNet bp) {
        // Receipts always pass and never move currentActionIndex; duplicate receipts are left to
        // separate receipt handling.
        if (message.isReceipt()) { // Let the duplicate receipt detection
            // handle this for us
            return true;
        }

        Action action = getAction(pcGetcurrentActionIndex(this));

        String incomingAction = message.getMetadata("GlobalBusinessActionCode");

        // A COMPLETED or ABORTED instance rejects every non-receipt message, duplicates included,
        // because the duplicate check only runs while waiting for an action.
        if (pcGetstatus(this) == WAITING_FOR_ACTION) {
            // Only the action at the current index matches; an earlier or later action of the same
            // PIP is accepted only when it is a duplicate, and then the index does not move.
            if ((action != null && action.getName().equals(incomingAction))) {
                advanceToNextAction();
                return true;
            } else if (isDuplicate(message, bp)) {
                // This is checking to see if a duplicate was sent, regardless
                // of whether or not it was received.
                return true;
            }
        }

        LOGGER.error(message + " for action=" + incomingAction + " received out of sequence.  Pip is " + getStatusString());
        return false;
    }

    /**
     * Advances us to the next action, completing the PIP if there is none.
     */
    private void advanceToNextAction() {
        // Example: actions [Request, Response] with index 0; a matching Request moves the index to
        // 1, a matching Response moves it to 2, which is past the end, so the PIP completes.
        pcSetcurrentActionIndex(this, pcGetcurrentActionIndex(this) + 1);

        Action nextAction = getAction(pcGetcurrentActionIndex(this));

        if (nextAction == null) {
            completed();
        }

    }

    /**
     * Called when this PIP has completed execution.
     */
    private void completed() {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(this + " completed");
        }

        pcSetstatus(this, COMPLETED);
        pcSetcompleteDate(this, System.currentTimeMillis());

    }

    private Action getAction(int index) {
        List list = getPipActions();
        // An index at or past the end yields null, which advanceToNextAction treats as completion;
        // the shown code starts the index at 0 and only ever increments it.
        if (index >= list.size()) { // past the end of the list? We're done
            return null;
        }

        return (Action) list.get(index);
    }

    private List getPipActions() {
        Pip pip = getPip();
        if (pip == null) {
            LOGGER.warn("PIP(" + pcGetpipCode(this) + "," + pcGetpipVersion(this) + ") could not be found.");
            // With the PIP definition unavailable, no action can match, so only duplicates pass
            // verifyMessageSequence and the PIP never completes.
            return Collections.EMPTY_LIST;
        }
        // The list is rebuilt on every call, in activity order and then action order within each
        // activity; action indices count across activity boundaries.
        List rtnValue = new LinkedList();

        // First, gather the entire PIP into a single list.
        for (int i = 0, length = pip.getActivities().size(); i < length; i++) {
            Activity activity = (Activity) pip.getActivities().get(i);
            rtnValue.addAll(activity.getActions());
        }

        return rtnValue;
    }

    private Pip getPip() {
        return PipManager.getInstance().findPip(pcGetpipCode(this), pcGetpipVersion(this));
    }

    /**
     * @return The name of this instance.
     */
    @Override
    public String toString() {
        return "PipInstance(" + pcGetid(this) + ")";
    }

    /**
     * Checks the currently loaded message to see if it is a duplicate.
     *
     * @param msg
     *            The incoming message to query for.
     * @return If the message is a duplicate then the duplicate flag of the
     *         message is set and it is returned.
     */
    private boolean isDuplicate(Message msg, RosettaNet bp) {
        RosettaNetDuplicateQueryBuilder builder = new RosettaNetDuplicateQueryBuilder(msg, bp);
        // Without a tracking id no duplicate query can be built, so the message counts as not a
        // duplicate and verifyMessageSequence then rejects it.
        if (StringUtil.isNullEmptyOrBlank(builder.getMessageId())) {
            LOGGER.error("Cannot check for duplicate RosettaNet message because there is no Message Tracking ID asssigned to " + msg);
            return false;
        }

        // Holds the token for the current message id in the current transaction while the
        // duplicate query runs, so concurrent checks of the same message do not overlap.
        lockMessage(msg);
        // Side effect: the message's duplicate flag is always overwritten here, including being
        // set to false.
        msg.setDuplicate(UnpackagedMessageState.isDuplicate(builder));

        return msg.isDuplicate();
    }

    private boolean lockMessage(Message m) {
        if (m.getCurrentMessageId() == null) {
            return false;
        }
        String msgId = m.getCurrentMessageId();
        TokenManager.getInstance().getToken(msgId, new KodoTransactionHandle(PersistenceUtil.currentEntityManager()));
        return true;
    }

    public String getPipCode() {
        return pcGetpipCode(this);
    }

    public String getPipVersion() {
        return pcGetpipVersion(this);
    }

    public int getCurrentActionIndex() {
        return pcGetcurrentActionIndex(this);
    }

    public PipInstance() { }

    /**
     * The PIP is waiting for us to do something.
     */
    public static final int WAITING_FOR_ACTION = 10;
    /**
     * The execution of the PIP was successful.
     */
    public static final int COMPLETED = 30;
    /**
     * The PIP was aborted.
     */
    public static final int ABORTED = 40;

    // OpenJPA enhancement state; field order below is the managed field index order.
    private static int pcInheritedFieldCount;
    /**
     * Array position is the managed field index. The switch cases in pcReplaceField,
     * pcProvideField and pcCopyField and the offsets in the pcGet and pcSet accessors must all
     * change together with this order.
     */
    private static String[] pcFieldNames = {"completeDate", "createDate", "currentActionIndex", "id", "jpaId",
            "pipCode", "pipVersion", "status"};
    private static Class[] pcFieldTypes = {long.class, long.class, int.class, String.class, long.class,
            String.class, String.class, int.class};
    private static byte[] pcFieldFlags = {26, 26, 26, 26, 26, 26, 26, 26};
    private static Class pcPCSuperclass;
    protected transient StateManager pcStateManager;
    private transient Object pcDetachedState;

    static {
        // Registration lets OpenJPA look up field metadata and create instances through
        // pcNewInstance; it needs the public no-argument constructor.
        PCRegistry.register(PipInstance.class, pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass,
                "PipInstance", new PipInstance());
    }

    public int pcGetEnhancementContractVersion() {
        return 2;
    }

    protected void pcClearFields() {
        completeDate = 0L;
        createDate = 0L;
        currentActionIndex = 0;
        id = null;
        jpaId = 0L;
        pipCode = null;
        pipVersion = null;
        status = 0;
    }

    public PersistenceCapable pcNewInstance(StateManager stateManager, Object objectId, boolean clearFields) {
        PipInstance instance = new PipInstance();
        if (clearFields) {
            instance.pcClearFields();
        }
        instance.pcStateManager = stateManager;
        // The new instance takes its jpaId from the object id, so it starts with its key already
        // set.
        instance.pcCopyKeyFieldsFromObjectId(objectId);
        return instance;
    }

    public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clearFields) {
        PipInstance instance = new PipInstance();
        if (clearFields) {
            instance.pcClearFields();
        }
        instance.pcStateManager = stateManager;
        return instance;
    }

    protected static int pcGetManagedFieldCount() {
        return 8;
    }

    public void pcReplaceField(int fieldIndex) {
        // pcInheritedFieldCount is never assigned in this class, so it stays 0 and relative
        // indices equal absolute ones.
        int relativeIndex = fieldIndex - pcInheritedFieldCount;
        if (relativeIndex < 0) {
            throw new IllegalArgumentException();
        }
        switch (relativeIndex) {
            case 0:
                completeDate = pcStateManager.replaceLongField(this, fieldIndex);
                return;
            case 1:
                createDate = pcStateManager.replaceLongField(this, fieldIndex);
                return;
            case 2:
                currentActionIndex = pcStateManager.replaceIntField(this, fieldIndex);
                return;
            case 3:
                id = pcStateManager.replaceStringField(this, fieldIndex);
                return;
            case 4:
                jpaId = pcStateManager.replaceLongField(this, fieldIndex);
                return;
            case 5:
                pipCode = pcStateManager.replaceStringField(this, fieldIndex);
                return;
            case 6:
                pipVersion = pcStateManager.replaceStringField(this, fieldIndex);
                return;
            case 7:
                status = pcStateManager.replaceIntField(this, fieldIndex);
                return;
            default:
                throw new IllegalArgumentException();
        }
    }

    public void pcReplaceFields(int[] fieldIndices) {
        for (int i = 0; i < fieldIndices.length; i++) {
            pcReplaceField(fieldIndices[i]);
        }
    }

    public void pcProvideField(int fieldIndex) {
        int relativeIndex = fieldIndex - pcInheritedFieldCount;
        if (relativeIndex < 0) {
            throw new IllegalArgumentException();
        }
        switch (relativeIndex) {
            case 0:
                pcStateManager.providedLongField(this, fieldIndex, completeDate);
                return;
            case 1:
                pcStateManager.providedLongField(this, fieldIndex, createDate);
                return;
            case 2:
                pcStateManager.providedIntField(this, fieldIndex, currentActionIndex);
                return;
            case 3:
                pcStateManager.providedStringField(this, fieldIndex, id);
                return;
            case 4:
                pcStateManager.providedLongField(this, fieldIndex, jpaId);
                return;
            case 5:
                pcStateManager.providedStringField(this, fieldIndex, pipCode);
                return;
            case 6:
                pcStateManager.providedStringField(this, fieldIndex, pipVersion);
                return;
            case 7:
                pcStateManager.providedIntField(this, fieldIndex, status);
                return;
            default:
                throw new IllegalArgumentException();
        }
    }

    public void pcProvideFields(int[] fieldIndices) {
        for (int i = 0; i < fieldIndices.length; i++) {
            pcProvideField(fieldIndices[i]);
        }
    }

    protected void pcCopyField(PipInstance instance, int fieldIndex) {
        int relativeIndex = fieldIndex - pcInheritedFieldCount;
        if (relativeIndex < 0) {
            throw new IllegalArgumentException();
        }
        switch (relativeIndex) {
            case 0:
                completeDate = instance.completeDate;
                return;
            case 1:
                createDate = instance.createDate;
                return;
            case 2:
                currentActionIndex = instance.currentActionIndex;
                return;
            case 3:
                id = instance.id;
                return;
            case 4:
                jpaId = instance.jpaId;
                return;
            case 5:
                pipCode = instance.pipCode;
                return;
            case 6:
                pipVersion = instance.pipVersion;
                return;
            case 7:
                status = instance.status;
                return;
            default:
                throw new IllegalArgumentException();
        }
    }

    public void pcCopyFields(Object source, int[] fieldIndices) {
        PipInstance instance = (PipInstance) source;
        // Copying is only allowed between instances held by the same, non-null state manager.
        if (instance.pcStateManager != pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (pcStateManager == null) {
            throw new IllegalStateException();
        }
        for (int i = 0; i < fieldIndices.length; i++) {
            pcCopyField(instance, fieldIndices[i]);
        }
    }

    public Object pcGetGenericContext() {
        if (pcStateManager == null) {
            return null;
        }
        return pcStateManager.getGenericContext();
    }

    @Override
    public Object pcFetchObjectId() {
        if (pcStateManager == null) {
            return null;
        }
        return pcStateManager.fetchObjectId();
    }

    @Override
    public boolean pcIsDeleted() {
        if (pcStateManager == null) {
            return false;
        }
        return pcStateManager.isDeleted();
    }

    public boolean pcIsDirty() {
        if (this.pcStateManager == null) {
            return false;
        }
        StateManager stateManager = this.pcStateManager;
        // Gives the state manager a chance to detect pending changes before the dirty flag is
        // read.
        RedefinitionHelper.dirtyCheck(stateManager);
        return stateManager.isDirty();
    }

    public boolean pcIsNew() {
        if (pcStateManager == null) {
            return false;
        }
        return pcStateManager.isNew();
    }

    public boolean pcIsPersistent() {
        if (pcStateManager == null) {
            return false;
        }
        return pcStateManager.isPersistent();
    }

    public boolean pcIsTransactional() {
        if (pcStateManager == null) {
            return false;
        }
        return pcStateManager.isTransactional();
    }

    public boolean pcSerializing() {
        if (pcStateManager == null) {
            return false;
        }
        return pcStateManager.serializing();
    }

    public void pcDirty(String fieldName) {
        if (pcStateManager == null) {
            return;
        }
        pcStateManager.dirty(fieldName);
    }

    @Override
    public StateManager pcGetStateManager() {
        return pcStateManager;
    }

    public Object pcGetVersion() {
        if (pcStateManager == null) {
            return null;
        }
        return pcStateManager.getVersion();
    }

    public synchronized void pcReplaceStateManager(StateManager stateManager) throws SecurityException {
        if (this.pcStateManager != null) {
            // An existing state manager decides what replaces it instead of being overwritten.
            this.pcStateManager = this.pcStateManager.replaceStateManager(stateManager);
            return;
        }
        this.pcStateManager = stateManager;
    }

    public void pcCopyKeyFieldsToObjectId(FieldSupplier supplier, Object objectId) {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsToObjectId(Object objectId) {
        throw new InternalException();
    }

    public void pcCopyKeyFieldsFromObjectId(FieldConsumer consumer, Object objectId) {
        LongId longId = (LongId) objectId;
        // Index 4 is jpaId in pcFieldNames, the only key field.
        consumer.storeLongField(4 + pcInheritedFieldCount, longId.getId());
    }

    public void pcCopyKeyFieldsFromObjectId(Object objectId) {
        jpaId = ((LongId) objectId).getId();
    }

    public Object pcNewObjectIdInstance(Object key) {
        // The key must be a String; any other type fails the cast.
        return new LongId(PipInstance.class, (String) key);
    }

    public Object pcNewObjectIdInstance() {
        return new LongId(PipInstance.class, jpaId);
    }

    private static final long pcGetcompleteDate(PipInstance instance) {
        if (instance.pcStateManager == null) {
            return instance.completeDate;
        }
        int fieldIndex = pcInheritedFieldCount + 0;
        // Notifying the state manager before the read lets it load the field first; reading the
        // field directly while managed would skip that.
        instance.pcStateManager.accessingField(fieldIndex);
        return instance.completeDate;
    }

    private static final void pcSetcompleteDate(PipInstance instance, long completeDate) {
        if (instance.pcStateManager == null) {
            instance.completeDate = completeDate;
            return;
        }
        // While managed, the change goes through the state manager so it is tracked for flushing;
        // assigning the field directly would bypass that tracking.
        instance.pcStateManager.settingLongField(instance, pcInheritedFieldCount + 0, instance.completeDate,
                completeDate, 0);
    }

    private static final long pcGetcreateDate(PipInstance instance) {
        if (instance.pcStateManager == null) {
            return instance.createDate;
        }
        int fieldIndex = pcInheritedFieldCount + 1;
        instance.pcStateManager.accessingField(fieldIndex);
        return instance.createDate;
    }

    private static final void pcSetcreateDate(PipInstance instance, long createDate) {
        if (instance.pcStateManager == null) {
            instance.createDate = createDate;
            return;
        }
        instance.pcStateManager.settingLongField(instance, pcInheritedFieldCount + 1, instance.createDate, createDate,
                0);
    }

    private static final int pcGetcurrentActionIndex(PipInstance instance) {
        if (instance.pcStateManager == null) {
            return instance.currentActionIndex;
        }
        int fieldIndex = pcInheritedFieldCount + 2;
        instance.pcStateManager.accessingField(fieldIndex);
        return instance.currentActionIndex;
    }

    private static final void pcSetcurrentActionIndex(PipInstance instance, int currentActionIndex) {
        if (instance.pcStateManager == null) {
            instance.currentActionIndex = currentActionIndex;
            return;
        }
        instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 2, instance.currentActionIndex,
                currentActionIndex, 0);
    }

    private static final String pcGetid(PipInstance instance) {
        if (instance.pcStateManager == null) {
            return instance.id;
        }
        int fieldIndex = pcInheritedFieldCount + 3;
        instance.pcStateManager.accessingField(fieldIndex);
        return instance.id;
    }

    private static final void pcSetid(PipInstance instance, String id) {
        if (instance.pcStateManager == null) {
            instance.id = id;
            return;
        }
        instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 3, instance.id, id, 0);
    }

    private static final long pcGetjpaId(PipInstance instance) {
        if (instance.pcStateManager == null) {
            return instance.jpaId;
        }
        int fieldIndex = pcInheritedFieldCount + 4;
        instance.pcStateManager.accessingField(fieldIndex);
        return instance.jpaId;
    }

    private static final void pcSetjpaId(PipInstance instance, long jpaId) {
        if (instance.pcStateManager == null) {
            instance.jpaId = jpaId;
            return;
        }
        instance.pcStateManager.settingLongField(instance, pcInheritedFieldCount + 4, instance.jpaId, jpaId, 0);
    }

    private static final String pcGetpipCode(PipInstance instance) {
        if (instance.pcStateManager == null) {
            return instance.pipCode;
        }
        int fieldIndex = pcInheritedFieldCount + 5;
        instance.pcStateManager.accessingField(fieldIndex);
        return instance.pipCode;
    }

    private static final void pcSetpipCode(PipInstance instance, String pipCode) {
        if (instance.pcStateManager == null) {
            instance.pipCode = pipCode;
            return;
        }
        instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 5, instance.pipCode, pipCode, 0);
    }

    private static final String pcGetpipVersion(PipInstance instance) {
        if (instance.pcStateManager == null) {
            return instance.pipVersion;
        }
        int fieldIndex = pcInheritedFieldCount + 6;
        instance.pcStateManager.accessingField(fieldIndex);
        return instance.pipVersion;
    }

    private static final void pcSetpipVersion(PipInstance instance, String pipVersion) {
        if (instance.pcStateManager == null) {
            instance.pipVersion = pipVersion;
            return;
        }
        instance.pcStateManager.settingStringField(instance, pcInheritedFieldCount + 6, instance.pipVersion, pipVersion,
                0);
    }

    private static final int pcGetstatus(PipInstance instance) {
        if (instance.pcStateManager == null) {
            return instance.status;
        }
        int fieldIndex = pcInheritedFieldCount + 7;
        instance.pcStateManager.accessingField(fieldIndex);
        return instance.status;
    }

    private static final void pcSetstatus(PipInstance instance, int status) {
        if (instance.pcStateManager == null) {
            instance.status = status;
            return;
        }
        instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 7, instance.status, status, 0);
    }

    public Boolean pcIsDetached() {
        if (pcStateManager != null) {
            if (pcStateManager.isDetached()) {
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        }
        // Any stored detached state other than the DESERIALIZED marker means the instance was
        // detached.
        if (pcGetDetachedState() != null && pcGetDetachedState() != PersistenceCapable.DESERIALIZED) {
            return Boolean.TRUE;
        }
        // A non-zero id can only come from the database, so an unmanaged instance carrying one is
        // reported as detached.
        if (jpaId != 0L) {
            return Boolean.TRUE;
        }
        // pcisDetachedStateDefinitive is always false, so an undetermined case returns null rather
        // than FALSE.
        if (!pcisDetachedStateDefinitive()) {
            return null;
        }
        return Boolean.FALSE;
    }

    private boolean pcisDetachedStateDefinitive() {
        return false;
    }

    public Object pcGetDetachedState() {
        return pcDetachedState;
    }

    public void pcSetDetachedState(Object pcDetachedState) {
        this.pcDetachedState = pcDetachedState;
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        // Read order must mirror writeExternal exactly: detached state, state manager, and then
        // the fields in pcFieldNames order.
        pcReadUnmanaged(input);
        pcSetDetachedState(input.readObject());
        pcReplaceStateManager((StateManager) input.readObject());
        completeDate = input.readLong();
        createDate = input.readLong();
        currentActionIndex = input.readInt();
        id = (String) input.readObject();
        jpaId = input.readLong();
        pipCode = (String) input.readObject();
        pipVersion = (String) input.readObject();
        status = input.readInt();
    }

    protected void pcReadUnmanaged(ObjectInput input) throws IOException, ClassNotFoundException { }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        pcWriteUnmanaged(output);
        if (pcStateManager != null) {
            // A true result means the state manager has already written the whole object, so the
            // fields below must not be written again.
            if (pcStateManager.writeDetached(output)) {
                return;
            }
        } else {
            // The two objects written here line up with the two readObject calls at the start of
            // readExternal; the second is the null state manager.
            output.writeObject(pcGetDetachedState());
            output.writeObject(null);
        }
        output.writeLong(completeDate);
        output.writeLong(createDate);
        output.writeInt(currentActionIndex);
        output.writeObject(id);
        output.writeLong(jpaId);
        output.writeObject(pipCode);
        output.writeObject(pipVersion);
        output.writeInt(status);
    }

    protected void pcWriteUnmanaged(ObjectOutput output) throws IOException { }

}
