package com.elronor.collaboration.rules.actions;

import com.dalrolia.util.StringUtil;
import com.elronor.api.splitter.SplitAbortReason;
import com.elronor.api.splitter.Splitter;
import com.elronor.api.splitter.SplitterDestinationFactory;
import com.elronor.api.splitter.SplitterException;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.ResubmitInfo;
import com.elronor.collaboration.rules.MessageContext;
import com.elronor.events2.event.EventType;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.persistence.util.PostTransactionAction;
import com.elronor.splitter.SplitterConfiguration;
import com.elronor.tradingengine.cluster.failover.FailoverTriggerMessageNotifier;
import com.elronor.tradingengine.messaging.handler.ExecuteActionTreeState;
import com.elronor.tradingengine.messaging.handler.IllegalStateTransitionException;
import com.elronor.tradingengine.messaging.handler.MessageHandlerJob;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;
import com.elronor.util.VirtualDataOutputStream;

import java.io.BufferedInputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;

/**
 * Message-tree action that splits a message's content using the splitter configured for its MIME
 * type. When two or more children are produced, or the split fails fatally, the original message
 * stops here and an empty context array is returned. In every other case the incoming context is
 * passed on unchanged.
 */
@Entity
@Inheritance(strategy=InheritanceType.SINGLE_TABLE)
public class SplitterAction
        extends Action implements PersistenceCapable, Externalizable {

    /** Class logger. */
    private static Logger logger = Logger.getLogger("com.elronor.collaboration.rules.actions.SplitterAction");

    //---------------------------------------------------------------------//
    //                        METADATA CONSTANTS                           //
    //---------------------------------------------------------------------//
    /** Metadata name/value pair indicating that the underlying job is a
        child of a split transaction. */
    public static final String METADATA_EDISPLITTER = "edisplitter";

    /** Metadata value indicating that the underlying job is the parent of a
        split transaction. */
    public static final String METADATA_PARENT = "parent";

    /** Metadata value indicating that the underlying job is a child of a
        split transaction. */
    public static final String METADATA_CHILD = "child";

    //---------------------------------------------------------------------//
    //                   OPENJPA ENHANCEMENT STATE                         //
    //---------------------------------------------------------------------//
    private static int pcInheritedFieldCount = Action.pcGetManagedFieldCount();
    private static String[] pcFieldNames;
    private static Class[] pcFieldTypes;
    private static byte[] pcFieldFlags;
    private static Class pcPCSuperclass = Action.class;
    protected transient boolean pcVersionInit;

    static {
        // This class adds no managed fields of its own
        pcFieldNames = new String[0];
        pcFieldTypes = new Class[0];
        pcFieldFlags = new byte[0];
        PCRegistry.register(SplitterAction.class, pcFieldNames, pcFieldTypes,
                pcFieldFlags, pcPCSuperclass, "SplitterAction",
                new SplitterAction());
    }
    

	@Override
    protected MessageContext[] doAction(MessageContext context)
            throws ActionException {

        // Verify that we're not about to jump off a ledge
        if (context == null) {
            throw new IllegalArgumentException(
                    "MessageContext cannot be null!");
        }

        if (context.getMessage() == null) {
            throw new IllegalArgumentException(
                    "Message object within the MessageContext parameter " +
                    "cannot be null!");
        }

        // Bootstrap our local state values
        Message message = context.getMessage();
        String contentMimeType = message.getContentMimeType();
        // equalsIgnoreCase is false when the metadata is absent. A message tagged as a child by
        // submitChildMessage is therefore never split again.
        boolean isSplitChild = METADATA_CHILD.equalsIgnoreCase(
                message.getMetadata(METADATA_EDISPLITTER));

        // Verify that we actually have something to split - it could be a
        // split child, a receipt, or a document of unknown type, and in
        // any of these cases we don't want to go any further. If we're able
        // to split it, we do so - notice that JobFactory will submit the
        // child job(s) if (and only if) at least two have been created.
        if ((message.isReceipt() == false) &&
            (isSplitChild == false) &&
            (StringUtil.isNullEmptyOrBlank(contentMimeType) == false)) {

            // Retrieve an appropriate splitter implementation - if we get
            // one, we can go ahead and attempt to split the document.
            Splitter splitter = SplitterConfiguration.getInstance().getSplitter(
                    contentMimeType);
            // This is only assigned when debug logging is enabled. It is prefixed to the
            // continuation log line below.
            String debugMessage = null;

            if (splitter == null) {

                // Generate a log entry indicating that we should've found a
                // splitter but didn't.
                if (logger.isDebugEnabled()) {
                    debugMessage = "Unable to construct splitter to " +
                        "split " + contentMimeType + " document";
                }

            } else {

                // JobFactory will do all the work of generating child jobs off
                // of the aggregate - notice that it will only persist the jobs
                // if there were at least two produced, as we don't bother to
                // for single job situations.
                BufferedInputStream bufin = new BufferedInputStream(
                        new VirtualDataInputStream(
                        message.getContent()));
                // The factory holds back the first child. Nothing is persisted until a second
                // child appears, so a one-piece document never produces child messages.
                JobFactory factory = new JobFactory(message);

                // Set up the splitter and have it go. If it finds a match, it
                // should generate at least one split record - and if there are
                // at least two, the factory will submit them. This means that
                // we'll be done after this try/catch block, but if there's
                // only one or none (in the case of a non-matching stream),
                // we'll proceed.
                splitter.setInput(bufin);
                splitter.setDestinationFactory(factory);

                try {

                    if (logger.isDebugEnabled()) {
                        logger.debug("Attempting split of " + contentMimeType +
                                " document");
                    }

                    // split() drives the factory through openOuputStream, then successfulSplit or
                    // abortedSplit for each piece.
                    splitter.split();

                } catch (SplitterException e) {
                    // Splitter and IO failures are logged, not rethrown. The finally block still
                    // decides the outcome from the children produced before the failure, so two
                    // children submitted before an exception still end the parent.
                    logger.warn("Unexpected exception from splitter " +
                            splitter.getClass().getName(), e);
                } catch (IOException e) {
                    logger.error("Unexpected exception from splitter " +
                            splitter.getClass().getName(), e);
                } finally {

                    // Handle finalisation of the message object, based on the
                    // count of generated children.
                    if (factory.getChildCount() > 1) {

                        // Post-processing: indicate a parent document, set
                        // its delivered state to payload-split and exit
                        if (logger.isDebugEnabled()) {
                            logger.debug("Split of " + contentMimeType +
                                    " document produced " +
                                    factory.getChildCount() + " documents: " +
                                    "terminated processing of original " +
                                    "message");
                        }

                        message.setMetadata(METADATA_EDISPLITTER,
                                METADATA_PARENT);

                        try {
                            // A failed state transition is only logged. The parent is still
                            // treated as split and stops here.
                            Message.setDeliveredState(message.getIdentity(),
                                    message.getCoreId(),
                                    EventType.Messaging_Message_PayloadSplit,
                                    false);
                        } catch (IllegalStateTransitionException e) {
                            logger.error("Unexpected exception from splitter " + 
                                    splitter.getClass().getName(),
                                    e);
                        }
                        // Returning from this finally block also discards any unchecked exception
                        // thrown by split().
                        return new MessageContext[0];

                    } else if (factory.isFatalError()) {

                        // Fatal error: reject the original message and stop
                        // processing it.
                        logger.warn("Split of " + contentMimeType +
                                " document resulted in fatal error: original " +
                                "message rejected");
                        // fatalError reflects only the most recent aborted piece. It is consulted
                        // only when fewer than two children exist.
                        message.reject(EventType.Messaging_Message_PayloadSplit_Error);
                        return new MessageContext[0];

                    } else if (logger.isDebugEnabled()) {
                        // With one child or none, the held-back content is never submitted and the
                        // original message continues unchanged.
                        debugMessage = "Split of " + contentMimeType +
                            " document produced 1 document";
                    }
                }
            }

            // Now that we know if the stream was successfully split, it's
            // time to pass the message along for the remainder of its
            // fulfillment process.
            if (logger.isDebugEnabled()) {

                // This completes the word "Continued" split across the two literals. With no prior
                // text the line reads "Continued processing of original message". With prior text
                // it reads "...: continued processing of original message".
                if (debugMessage == null) {
                    debugMessage = "C";
                } else {
                    debugMessage += ": c";
                }

                logger.debug(debugMessage + "ontinued processing of " +
                        "original message");
            }
            return new MessageContext[] { context };

            // At this point, there are two scenarios that could result in
            // getting this far, and neither require parent-based behaviour:
            //     - No valid splitter found
            //     - Splitter found but resulted in exactly one child

        } else {

            // A receipt is reported first, even if it also carries the child tag.
            if (logger.isDebugEnabled()) {
                logger.debug("Not attempting split of " +
                        ((message.isReceipt()) ?
                            "receipt" :
                        ((isSplitChild) ?
                            "child of split document" : "document " +
                            "of unknown MIME type")));
            }

            return new MessageContext[] { context };
        }
    }

    /**
     * This creates a fresh instance and copies inherited state into it. The class adds no state of
     * its own.
     */
    @Override
    public Object copy() {
        Object theCopy = new SplitterAction();
        copyInto(theCopy);
        return theCopy;
    }

    @Override
    public void copyInto(Object destination) {
        super.copyInto(destination);
    }


    //---------------------------------------------------------------------//
    //                  OPENJPA PERSISTENCE CAPABLE SUPPORT                //
    //---------------------------------------------------------------------//

    @Override
    public int pcGetEnhancementContractVersion() {
        // OpenJPA enhancement contract version that this hand-written support follows.
        return 2;
    }

    @Override
    protected void pcClearFields() {
        super.pcClearFields();
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager stateManager,
            Object objectId, boolean clearFields) {
        // clearFields resets the inherited managed fields before the state manager is attached.
        // The key fields are then filled from the object id.
        SplitterAction action = new SplitterAction();
        if (clearFields) {
            action.pcClearFields();
        }
        action.pcStateManager = stateManager;
        action.pcCopyKeyFieldsFromObjectId(objectId);
        return action;
    }

    @Override
    public PersistenceCapable pcNewInstance(StateManager stateManager,
            boolean clearFields) {
        SplitterAction action = new SplitterAction();
        if (clearFields) {
            action.pcClearFields();
        }
        action.pcStateManager = stateManager;
        return action;
    }

    protected static int pcGetManagedFieldCount() {
        // This class adds zero managed fields, so the count equals Action's.
        return 0 + Action.pcGetManagedFieldCount();
    }

    @Override
    public void pcReplaceField(int fieldIndex) {
        // Indices below the inherited count belong to Action. Any other index throws, since this
        // class has no fields of its own. If Action managed 5 fields, indices 0 to 4 are delegated
        // and 5 throws.
        if (fieldIndex - pcInheritedFieldCount < 0) {
            super.pcReplaceField(fieldIndex);
            return;
        }
        throw new IllegalArgumentException();
    }

    @Override
    public void pcReplaceFields(int[] fieldIndices) {
        for (int i = 0; i < fieldIndices.length; i++) {
            pcReplaceField(fieldIndices[i]);
        }
    }

    @Override
    public void pcProvideField(int fieldIndex) {
        if (fieldIndex - pcInheritedFieldCount < 0) {
            super.pcProvideField(fieldIndex);
            return;
        }
        throw new IllegalArgumentException();
    }

    @Override
    public void pcProvideFields(int[] fieldIndices) {
        for (int i = 0; i < fieldIndices.length; i++) {
            pcProvideField(fieldIndices[i]);
        }
    }

    protected void pcCopyField(SplitterAction source, int fieldIndex) {
        if (fieldIndex - pcInheritedFieldCount < 0) {
            super.pcCopyField(source, fieldIndex);
            return;
        }
        throw new IllegalArgumentException();
    }

    @Override
    public void pcCopyFields(Object other, int[] fieldIndices) {
        SplitterAction source = (SplitterAction) other;
        // Both instances must share the same, non-null state manager before fields are copied.
        if (source.pcStateManager != pcStateManager) {
            throw new IllegalArgumentException();
        }
        if (pcStateManager == null) {
            throw new IllegalStateException();
        }
        for (int i = 0; i < fieldIndices.length; i++) {
            pcCopyField(source, fieldIndices[i]);
        }
    }

    @Override
    public void readExternal(ObjectInput input)
            throws IOException, ClassNotFoundException {
        // The read order must mirror writeExternal: unmanaged data, detached state, state manager,
        // then jpaId (long), jpaVersion (int) and updateTimestamp (long).
        pcReadUnmanaged(input);
        pcSetDetachedState(input.readObject());
        pcReplaceStateManager((StateManager) input.readObject());
        jpaId = input.readLong();
        jpaVersion = input.readInt();
        updateTimestamp = input.readLong();
    }

    @Override
    protected void pcReadUnmanaged(ObjectInput input)
            throws IOException, ClassNotFoundException {
        super.pcReadUnmanaged(input);
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        pcWriteUnmanaged(output);
        if (pcStateManager != null) {
            // The state manager may write the detached state itself
            if (pcStateManager.writeDetached(output)) {
                return;
            }
        } else {
            // This writes the two objects readExternal reads back: the detached state and a null
            // state manager.
            output.writeObject(pcGetDetachedState());
            output.writeObject(null);
        }
        // The order and types must match readExternal: long, int, long.
        output.writeLong(jpaId);
        output.writeInt(jpaVersion);
        output.writeLong(updateTimestamp);
    }

    @Override
    protected void pcWriteUnmanaged(ObjectOutput output) throws IOException {
        super.pcWriteUnmanaged(output);
    }


    //---------------------------------------------------------------------//
    //                               INNER CLASSES                         //
    //---------------------------------------------------------------------//
    /**
     *  The inner class <code>JobFactory</code> is used to produce the
     *  individual child jobs for whatever underlying job is being split off
     *  of.
     */

    private class JobFactory
            implements SplitterDestinationFactory, PostTransactionAction {

        /** Content of the first child - it is held back until a second
            child shows that the document was really split.*/
        private transient VirtualData pendingDocument = null;
        
        /** Reason for rejection of pending document, if any. May be <code>null</code> */
        private SplitAbortReason pendingRejectReason = null;

        /** Count of the total children produced. */
        private transient int childCount = 0;

        /** Aggregate message that split children can eventually be coupled with. */
        private transient Message aggregateMessage = null;
        
        /**
         * Set by the latest abortedSplit call. It is true when that piece's reason is fatal.
         */
        private boolean fatalError = false;
        

        /**
         *  Constructor method for class. This is used to set up the message
         *  to which child splits will eventually reference.
         *
         *  @param  aggregate aggregate message to which children have a
         *                    relationship.
         */
        public JobFactory(Message aggregate) {
            this.aggregateMessage = aggregate;
        }

        // Methods from interface com.elronor.api.splitter.SplitterDestinationFactory //

        public OutputStream openOuputStream(int index)
                throws IOException {
            // Each piece gets its own new in-memory buffer. The index is not used.
            VirtualData data = new VirtualData();
            return new VirtualDataOutputStream(data);
        }

        public void abortedSplit(OutputStream out, SplitAbortReason reason)
                throws IOException {

            // An aborted piece still counts as a child. Its reason is kept so that the child is
            // submitted already rejected.
            closeStream(out, reason);
            fatalError = reason.isFatal();
        }

        public void successfulSplit(OutputStream out)
           throws IOException {
           closeStream(out, null);
        }
        
        private void closeStream(OutputStream out, SplitAbortReason rejectReason)
                throws IOException {

            // The stream is closed before its content is taken. The cast below requires a stream
            // returned by openOuputStream.
            out.close();
            childCount++;

            VirtualData newContent = 
                ((VirtualDataOutputStream)out).getVirtualData();
            
            // The first piece is held. The second piece submits both, in order. Later pieces are
            // submitted directly.
            if (childCount==1) {
                pendingDocument = newContent;
                pendingRejectReason = rejectReason;
            } else {
                // register for a postCommit if this has not yet happened 
                if (pendingDocument != null) {
                    // pendingDocument is cleared right after, so postCommit is registered only
                    // once per split.
                    PersistenceUtil.registerTransactionAction(
                            PersistenceUtil.currentEntityManager(), this);
                    submitChildMessage(pendingDocument, pendingRejectReason);
                    pendingDocument = null;
                }
                submitChildMessage(newContent, rejectReason);
            }
        }
        
        private void submitChildMessage(VirtualData newContent, 
                SplitAbortReason pendingRejectReason) throws IOException {

            Message childMessage = aggregateMessage.createFrom(false);
            // Post-processing: indicate that we're a child of the parent
            // and create a return-to preserving the original operation
            // once the split child completes execution, tagging it to
            // the root of the original child event.
            childMessage.setContent(newContent);
            // The child tag stops doAction from splitting this message again.
            childMessage.setMetadata(METADATA_EDISPLITTER,
                    METADATA_CHILD);
            childMessage.setResubmitInfo(
                    new ResubmitInfo(100,
                            childMessage.getCurrentStateType()));
            // Establish the parent/child relationship
            aggregateMessage.addChildMessage(childMessage);
            
            if (pendingRejectReason != null) {
                // A rejected child gets no MessageHandlerJob, so it never runs the action tree.
                childMessage.reject("spitterReject." + pendingRejectReason);
            } else {
                // Commit the message & job
                MessageHandlerJob job = new MessageHandlerJob(childMessage);
                job.setNextState(new ExecuteActionTreeState());
                // The job is persisted in the current transaction. Its commit triggers postCommit.
                PersistenceUtil.currentEntityManager().persist(job);
            }
        }
        

        /**
         *  Returns the number of child jobs that have been created thus far.
         *
         *  @return the number of child jobs created thus far by the factory.
         */
        public int getChildCount() {
            return childCount;
        }
        
        public boolean isFatalError() {
            return fatalError;
        }

        //  Methods from PostTransactionAction  //

        public void postCommit() {
            // This runs only after the transaction that persisted the children commits. Rollback
            // does nothing.
            FailoverTriggerMessageNotifier.broadcastFailoverTriggerMessage(
                    "SplitterAction$JobFactory.postCommit", "TE");
        }
        
        public void postRollback() {
            // not used
        }
    }
}
