/*
 * Persistent final state for a rejected message. It keeps a reason string, capped at 4000
 * characters, and performs the rejection side effects when the state is entered. enter() runs in a
 * fixed order: base entry, integrator notifications, the error processor pipeline (inline
 * processors then a post-processing script), freeing content, storing, publishing events, closing
 * a receipt's connection, and finally the sequence manager hook. eventType and extendedContent are
 * transient, so only the reason is persisted. The two-argument constructor sets all three fields;
 * the no-argument one leaves them null. From here the message may also move to resubmitting or
 * pull wait states.
 */
package com.elronor.collaboration;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.errorprocessor.ErrorPostProcessor;
import com.elronor.collaboration.errorprocessor.ErrorProcessor;
import com.elronor.collaboration.errorprocessor.ErrorProcessorException;
import com.elronor.collaboration.inlineprocessing.InlineProcessingException;
import com.elronor.collaboration.inlineprocessing.InlineProcessorList;
import com.elronor.collaboration.transport.rm.SequenceManager;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.connectioncache.Connection;
import com.elronor.tradingengine.transport.connectioncache.ConnectionCache;
import com.elronor.tradingengine.transport.http.HttpResponseCode;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

import org.apache.log4j.Logger;
import org.apache.openjpa.persistence.DataCache;

/**
 * Represents the final state in a message's event flow.  Here the
 * message is formally rejected.  The message may still move on to a
 * resubmitting or pull wait state from here.
 */
@Entity
@DataCache(name="messages")
@Inheritance(strategy=InheritanceType.SINGLE_TABLE)
@edu.umd.cs.findbugs.annotations.SuppressWarnings("UUF_UNUSED_PUBLIC_OR_PROTECTED_FIELD")
public final class RejectedMessageState extends FinalMessageState {

    /**
     * Returned by getName to identify this state.
     */
    public final static String TYPE = "Rejected";

    private static final Logger logger = Logger.getLogger("com.elronor.collaboration.RejectedMessageState");

    /**
     * Only the reason is persisted; longer values are cut to the column length of 4000.
     */
    @Column(name="RejectedReason", length = 4000)
    private String reason;

    /**
     * Not persisted; set only by the two-argument constructor or copyInto.
     */
    private transient EventType eventType;

    private transient ExtendedEventContent extendedContent;

    public RejectedMessageState() {
    }

    public RejectedMessageState(final EventType eventType, final ExtendedEventContent info) {

        // With info null, the reason becomes the event type's name, so eventType must then be
        // non-null.
        this.eventType = eventType;
        extendedContent = info;
        if (info == null)
            setReason(eventType.getName());
        else {
            // Leaves are looked up in a fixed priority order and the first one found is used. For
            // example, content holding both "Error" and "Reason" leaves yields the "Error" value.
            ExtendedEventContent reasonNode = info.findLeaf("RejectedReason");
            if (reasonNode == null)
                reasonNode = info.findLeaf("Error");
            if (reasonNode == null)
                reasonNode = info.findLeaf("error");
            if (reasonNode == null)
                reasonNode = info.findLeaf("Reason");
            if (reasonNode == null)
                reasonNode = info.findLeaf("Transport Error");
            if (reasonNode == null)
                reasonNode = info.findLeaf("ReasonForRejection");
            // With no known leaf, the whole content's string form becomes the reason.
            if (reasonNode == null)
                setReason(info.toString());
            else
                setReason(reasonNode.getValue());
        }
    }

    public String getName() {
        return TYPE;
    }

    public boolean getDoBackup() {
        return false;
    }

    public void enter() {
        super.enter();
        this.notifyIntegratorSequenceCompleted();
        this.notifyIntegratorTransferReport(false);

        // Error processing runs before freeContent, so the processors can still see the message
        // content.
        performErrorProcessing();

        // Clear message contents from memory.
        getMessage().freeContent();

        if (logger.isDebugEnabled())
            logger.debug("Rejecting message " + this.getMessage() + " because " + this.getReason());

        // The message is stored after its content has been freed.
        storeMessage();

        Event.publish(eventType, getMessage(), extendedContent);

        // The generic MessageRejected event is published in addition only when the original event
        // is a different type, so it is never published twice.
        if (!EventType.Messaging_Message_MessageRejected.equals(eventType))
            Event.publish(EventType.Messaging_Message_MessageRejected, getMessage(), getRejectedExtendedContent());

        this.closeReceiptConnection();

        performCustomActions();
    }

    /**
     * A second rejection is ignored. When debug is on, a Throwable is logged only to capture the
     * caller's stack trace.
     */
    public void reject(final EventType eventType, final ExtendedEventContent info) {
        // Already rejected; nothing else to do.
        if (logger.isDebugEnabled())
            logger.debug("Attempting to reject already rejected message", new Throwable());
    }

    /**
     * If this message is a receipt, close its connection - which will cause
     * an "Internal Error" (500) response to be returned to the partner -
     * unless the override metadata disables this.
     */
    private void closeReceiptConnection() {
        if (this.getMessage() == null)
            return;
        String closeRejectedReceiptConnectionFlagValue = this.getMessage().getMetadata("CloseRejectedReceiptConnectionOverride");
        // Only an explicit non-true value skips closing. "false" or "yes" both parse to false,
        // because parseBoolean accepts only "true" in any case. A missing or blank value leaves
        // closing enabled.
        if (!StringUtil.isNullEmptyOrBlank(closeRejectedReceiptConnectionFlagValue) && !Boolean.parseBoolean(closeRejectedReceiptConnectionFlagValue))
            return; // Override says not to close the connection.
        // getConnection throws TransportException when the cache has no connection for the id;
        // that is swallowed here and nothing is closed.
        try {
            // Only receipts have a connection closed; other messages are left alone.
            if (this.getMessage().isReceipt()) {
                Connection connection = getConnection(this.getMessage());
                if (connection != null) {
                    logger.warn("Found an active connection to close.  Message Core ID = " + this.getMessage().getCoreId());
                    connection.close(HttpResponseCode.build(HttpResponseCode.INTERNAL_ERROR.toString()));
                }
            }
        } catch (TransportException e) {
            // No open connection left to close.
        }
    }

    private Connection getConnection(final Message msg) throws TransportException {
        String connectionId = msg.getMetadata("ConnectionId");
        // The id comes from the message's "ConnectionId" metadata; a null lookup result becomes an
        // exception rather than a null return.
        Connection connection = ConnectionCache.getInstance().find(connectionId);
        if (connection == null)	{
            throw new TransportException("Could not send synchronous reply. Socket has been closed: " + connectionId);
        }

        return connection;
    }

    /**
     * Besides the inherited transitions, allows moving from the Rejected state to the
     * resubmitting and pull wait states.
     *
     * @param state the new state.
     * @return true if this state transition is OK.
     */
    public boolean canTransitionTo(final MessageState state) {
        // Matching is by type string on the target state, so state.getType() must not return null.
        return super.canTransitionTo(state) || state.getType().equals("Resubmitting") || state.getType().equals("OriginalResubmitted") ||
                state.getType().equals("ChildPullWaitProcessingState") || state.getType().equals("PullWaitProcessingState");
    }

    public String getReason() {
        return reason;
    }

    public void setReason(final String reason) {
        // Truncates to match the 4000-length column. For example, a 4500-character reason keeps
        // its first 4000 characters; null is stored as null.
        this.reason = reason != null && reason.length() > 4000 ? reason.substring(0, 4000) : reason;
    }

    private ExtendedEventContent getRejectedExtendedContent() {

        // Builds a "Reason" node holding an "Event" child with the event type name, plus the
        // original extended content nested beneath it when present.
        ExtendedEventContent info = new ExtendedEventContent("Reason");
        info.add(new ExtendedEventContent("Event", eventType.getName()));
        if (extendedContent != null)
            info.add(extendedContent);
        return info;
    }

    private void performCustomActions() {
        try {
            // Any exception from the sequence hook is logged and dropped, so entering the state
            // still completes.
            SequenceManager.handleRejectedMessage(getMessage());
        } catch (Exception ex) {
            logger.error(ex);
        }
    }

    /** If an error processor is enabled,
     *  send the message through the error processing pipeline.
     */
    private void performErrorProcessing() {
        try {
            ErrorProcessor errorProc = ErrorProcessor.getCurrentErrorProcessor();
            // With no current error processor, or a disabled one, the pipeline is skipped
            // entirely.
            if (errorProc == null || !errorProc.isEnabled())
                return;
            // The previous state's name is recorded in metadata before the processors run, so they
            // can read it.
            getMessage().setMetadata("PreviousState", getMessage().getCurrentState().getPreviousState().getName());
            // Inline processing failures are caught inside doInlineProcessing, so post-processing
            // still runs after them.
            doInlineProcessing(errorProc);
            postProcess(errorProc);
        } catch (ErrorProcessorException ex) {
            logger.error("Error while executing error processor(s) on message " + this.getMessage(), ex);
        }
    }

    protected void doInlineProcessing(final ErrorProcessor errorProc) {
        try {
            InlineProcessorList inlineProcessList = errorProc.getInlineProcessors();
            if (inlineProcessList != null)
                inlineProcessList.execute(this.getMessage());
        } catch (InlineProcessingException ex) {
            logger.error("Error while executing inline processor(s) on message " + this.getMessage() + " to " + errorProc, ex);
        }
    }

    private void postProcess(final ErrorProcessor errorProc) {
        ErrorPostProcessor errorPostProcessor = new ErrorPostProcessor(this.getMessage());
        // Runs the error processor's script against this message through a fresh post-processor.
        errorPostProcessor.executeOnError(errorProc.getProcessingScript());
    }

    /** Also copies the reason, the event type and the Extended Event Content.
     */
    @Override
    public void copyInto(final Object destination) {
        // A null destination is ignored. Any other destination must be a RejectedMessageState, or
        // the cast throws ClassCastException.
        if (destination == null)
            return;
        super.copyInto(destination);
        RejectedMessageState theCopy = (RejectedMessageState) destination;
        // References are assigned directly, so the copy shares the same event type and content
        // objects.
        theCopy.reason = reason;
        theCopy.eventType = eventType;
        theCopy.extendedContent = extendedContent;
    }

    /**
     * Equals check.
     *
     * @param o the object to compare to
     * @return true if equals otherwise false
     */
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RejectedMessageState)) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }

        final RejectedMessageState rejectedMessageState = (RejectedMessageState) o;

        // The comparisons are null-safe, and the transient fields take part, so a state reloaded
        // without them differs from the in-memory one.
        if (eventType != null  ? !eventType.equals(rejectedMessageState.eventType) : rejectedMessageState.eventType != null) {
            return false;
        }
        if (extendedContent != null  ? !extendedContent.equals(rejectedMessageState.extendedContent) : rejectedMessageState.extendedContent != null) {
            return false;
        }
        if (reason != null  ? !reason.equals(rejectedMessageState.reason) : rejectedMessageState.reason != null) {
            return false;
        }

        return true;
    }

    /**
     * Hashcode implementation.
     *
     * @return the hashcode
     */
    public int hashCode() {
        // Combines the same three fields as equals, with multiplier 29, keeping equal objects'
        // hash codes equal.
        int result = super.hashCode();
        result = 29 * result + (reason != null ? reason.hashCode() : 0);
        result = 29 * result + (eventType != null ? eventType.hashCode() : 0);
        result = 29 * result + (extendedContent != null ? extendedContent.hashCode() : 0);
        return result;
    }

}
