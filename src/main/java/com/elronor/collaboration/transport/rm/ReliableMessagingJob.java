package com.elronor.collaboration.transport.rm;

import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.elronor.collaboration.ActionedMessageState;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.ParentMessageState;
import com.elronor.events2.event.EventType;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.PagedView;
import com.elronor.persistence.providers.jpa.CacheManager;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.cluster.failover.FailoverableJob;
import com.elronor.tradingengine.messaging.handler.ExecuteActionTreeState;
import com.elronor.tradingengine.messaging.handler.MessageHandlerJob;
import com.elronor.tradingengine.messaging.handler.ProtocolSenderState;

import java.util.Iterator;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.log4j.Logger;
import org.apache.sandesha2.util.Range;
import org.apache.sandesha2.util.RangeString;

/**
 * Reliable messaging job.
 */
@Entity
@Table(name = "ReliableMessagingJobs")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class ReliableMessagingJob extends FailoverableJob
{
    private static Logger logger = Logger.getLogger(ReliableMessagingJob.class.getName());
    /** Continue to process all messages. */
    public static final int CONTINUE_ALL = 1;
    /** Reject all messages. */
    public static final int REJECT_ALL = 2;
    /** Reject following the first gap. */
    public static final int REJECT_FOLLOWING_FIRST_GAP = 3;

    /**
     * The sequence is persisted along with a new job and loaded lazily, so it is read from the
     * database the first time run() or isComplete() touches it.
     */
    @OneToOne(cascade = CascadeType.PERSIST, fetch = FetchType.LAZY)
    @JoinColumn(name = "RMSequenceOID")
    public RMSequence sequence = null;

    /**
     * Holds CONTINUE_ALL, REJECT_ALL or REJECT_FOLLOWING_FIRST_GAP. It is -1 only until a
     * constructor or copyInto sets it, and run() logs any other value and leaves that message
     * unchanged.
     */
    @Column(name = "Operation")
    public int operation = -1;

    /**
     * Constructs an empty job, as JPA loads it and subclasses start it. It has no sequence, and
     * the operation stays -1 until copyInto or a subclass sets it.
     */
    public ReliableMessagingJob()
    {
    }

    /**
     * constructor for inbound incomplete message jobs
     * 
     * @param sequence inbound sequence
     */
    public ReliableMessagingJob(InboundSequence sequence)
    {
        this.sequence = sequence;
        RangeString receivedMessages = new RangeString(sequence.getReceivedMessages());
        // The sequence is complete when every number from 1 through the last message number has
        // been received. For example, last number 10 with 1 to 10 received gives CONTINUE_ALL; if
        // 7 is missing, the sequence's own incomplete behavior applies.
        if (sequence.getLastMessageNum() != 0
            && receivedMessages.isRangeCompleted(new Range(1, sequence.getLastMessageNum())))
        {
            // sequence is complete, continue on with all messages
            operation = CONTINUE_ALL;
        }
        else
        {
            // This value is stored as is, so the sequence setting must be one of the three
            // operation constants.
            operation = sequence.getIncompleteSequenceBehavior();
        }
    }

    /**
     * constructor for sequences whose messages are either all continued or all rejected
     * 
     * @param sequence
     *            the sequence
     * @param shouldAccept
     *            if true all messages are continued, otherwise all are rejected
     */
    public ReliableMessagingJob(RMSequence sequence, boolean shouldAccept)
    {
        this.sequence = sequence;
        operation = (shouldAccept) ? CONTINUE_ALL : REJECT_ALL;
    }

    /**
     * Gets the operation.
     * 
     * @return the operation
     */
    public int getOperation()
    {
        return operation;
    }

    /**
     * Indicates if this job is complete.
     * 
     * @return true once no messages of the sequence are waiting for processing
     */
    @Override
    public boolean isComplete()
    {

        EntityManager em = PersistenceUtil.currentEntityManager();
        // This uses the same filter as run(): messages of this sequence that are WaitingProcessing
        // or Produced, of type APPLICATION. Only existence matters, so findFirst is enough.
        LegacyQuery<SequenceMessage> count = PersistenceUtil.createLegacyQuery(em,SequenceMessage.class);
        count.appendEQ("sequence", sequence);
        count.appendAnd();
        count.appendBeginBlock();
        count.appendEQ("message.currentStateType", "WaitingProcessing");
        count.appendOr();
        count.appendEQ("message.currentStateType", "Produced");
        count.appendEndBlock();
        count.appendAnd();
        count.appendEQ("type", Integer.valueOf(SequenceMessage.APPLICATION));

        boolean waitingMessages = (count.findFirst() != null);

        // Returns true once no such message remains.
        return (!waitingMessages);
    }

    /**
     * run() for the job.
     */
    @Override
    public void run()
    {
        EntityManager em = null;
        Message tokenMessage = null;
        boolean sequenceTokenHeld = false;
        boolean transactionBegun = false;
        try
        {
            // token sequence runs under and db 
            em = PersistenceUtil.currentEntityManager();
            // The sequence token serializes work on this sequence across the cluster. Outbound
            // sequences are keyed by sequence key, others by sequence id, and the token is
            // returned after the last page.
            TokenManager.getInstance().getToken(sequenceTokenId());
            sequenceTokenHeld = true;
           

            // iterate through list of messages that have not been processed
            LegacyQuery<SequenceMessage> messageList = PersistenceUtil.createLegacyQuery(em,SequenceMessage.class);
            messageList.appendEQ("sequence", sequence);
            messageList.appendAnd();
            messageList.appendBeginBlock();
            messageList.appendEQ("message.currentStateType", "WaitingProcessing");
            messageList.appendOr();
            messageList.appendEQ("message.currentStateType", "Produced");
            messageList.appendEndBlock();
            messageList.appendAnd();
            messageList.appendEQ("type", Integer.valueOf(SequenceMessage.APPLICATION));
            // Pages hold 100 rows. The page count is taken once from this first view and bounds
            // the loop below.
            PagedView pagedMessageList = new PagedView(100, messageList);
            List<SequenceMessage> list = pagedMessageList.getPage(1);
            int currentPageNumber = 1;
            int maxPages = pagedMessageList.getPageCount();
            Range gapRange = null;

            // get the range that is first so it can be used later
            if (sequence instanceof InboundSequence)
            {
                // Only the first received range is used. With 1 to 5 and 8 to 10 received, it is 1
                // to 5, so messages 1 to 5 continue and 8 to 10 are rejected. If message 1 never
                // arrived, every message is rejected.
                RangeString rs = new RangeString(((InboundSequence) sequence).getReceivedMessages());
                Range[] ranges = rs.getRanges();
                if (ranges != null && ranges.length > 0)
                {
                    gapRange = ranges[0];
                }
            }
            do
            {
                Iterator<SequenceMessage> iter = list.iterator();
                while (iter.hasNext())
                {
                    SequenceMessage sequenceMessage = iter.next();
                    // refresh message
                    Message message = sequenceMessage.getMessage();
                    // The message token is held across reload and update, and returned after the
                    // commit or when the message is skipped.
                    TokenManager.getInstance().getToken(message.getCoreId());
                    tokenMessage = message;
                    // Drop the cached copy and load it again, so the final-state check sees the
                    // persisted state rather than a cached one.
                    CacheManager.invalidateCachedObject(message, false);
                    message.refresh();
                    message = em.find(Message.class, message.getIdentity().getObjectId());

                    // Finished messages are skipped without opening a transaction.
                    if (message.isFinalState())
                    {
                        TokenManager.getInstance().returnToken(message.getCoreId());
                        tokenMessage = null;
                        continue;
                    }
                    // Each message is handled in its own transaction.
                    em.getTransaction().begin();
                    transactionBegun = true;
                    // if operation is CONTINUE all then advance to next and schedule job
                    // else if reject all reject the message
                    // else if continue based on gap, then if it is first gap continue , else
                    // reject
                    switch (operation)
                    {
                        case CONTINUE_ALL:
                            continueMessage(message);
                            break;
                        case REJECT_ALL:
                            message.reject(EventType.Messaging_Message_MessageRejected);
                            break;
                        case REJECT_FOLLOWING_FIRST_GAP:
                            // Only inbound sequences have received ranges. Outbound messages under
                            // this operation are left as they are.
                            if (sequence instanceof InboundSequence)
                            {
                                // parseLong throws if the metadata is absent or not numeric, which
                                // ends the whole run in the catch below.
                                Long msgNum = Long.parseLong(message
                                        .getMetadata("rm.sequence.message.number"));
                                if (gapRange != null && gapRange.lowerValue <= 1
                                        && gapRange.rangeContainsValue(msgNum))
                                {
                                    // this is the first gap so continue
                                    continueMessage(message);
                                }
                                else
                                {
                                    message.reject(EventType.Messaging_Message_MessageRejected);
                                }
                            }
                            break;
                        default:
                            logger.warn("Unknown operation: " + operation);
                    }
                    transactionBegun = false;
                    em.getTransaction().commit();
                    TokenManager.getInstance().returnToken(message.getCoreId());
                    tokenMessage = null;
                }

                // next set
                currentPageNumber++;
                // The view is rebuilt for each pass, so the query runs again against the current
                // rows; handled messages have left it, so the first page holds the next ones.
                pagedMessageList = new PagedView(100, messageList);
                list = pagedMessageList.getPage(1);
            }
            while (currentPageNumber <= maxPages);
            
            // remove lock
            TokenManager.getInstance().returnToken(sequenceTokenId());
        }
        catch (Exception ex)
        {
            // Errors are only logged; run() does not rethrow.
            logger.error(ex);
            try
            {
                if (transactionBegun)
                {
                    em.getTransaction().rollback();
                }
                if (tokenMessage != null)
                {
                    TokenManager.getInstance().returnToken(tokenMessage.getCoreId());
                }
                if (sequenceTokenHeld)
                {
                    TokenManager.getInstance().returnToken(sequenceTokenId());
                }
            }
            catch (Exception cleanupEx)
            {
                logger.error(cleanupEx);
            }
        }

    }

    /**
     * Moves the message to the actioned state and schedules its handler job.
     * 
     * @param message the message to continue
     */
    private void continueMessage(Message message)
    {
        message.getContent();
        message.setCurrentState(new ActionedMessageState());
        // schedule a job
        MessageHandlerJob job = new MessageHandlerJob(message);
        // if outbound go to the protocol sender state, else go to the normal handler state since
        // inbound messages always go to this state
        job.setNextState(message.getDirection().equals("Outbound") ? new ProtocolSenderState()
                : new ExecuteActionTreeState());
        job.schedule();

        // find any children that are waiting for processing to continue
        // and only do the parent action to kick those off since
        // children are already waiting for processing they are set to the
        // executeActionTree state
        if (message.getDirection().equals("Inbound"))
        {
            // Each child of an inbound parent gets its own handler job that starts at action tree
            // execution.
            ParentMessageState pms = 
                (ParentMessageState) message.getState("Parent");
            if (pms != null && !pms.getChildren().isEmpty())
            {
                Iterator<Message> iter = pms.getChildren().iterator();
                while (iter.hasNext())
                {
                    Message child = iter.next();
                    job = new MessageHandlerJob(child);
                    job.setNextState(new ExecuteActionTreeState());
                    job.schedule();
                }
            }
        }
    }

    /**
     * @return rm sequence
     */
    public RMSequence getSequence()
    {
        return sequence;
    }

    /**
     * @param sequence the rm sequence
     */
    public void setSequence(RMSequence sequence)
    {
        this.sequence = sequence;
    }

    private String sequenceTokenId()
    {
        return sequence instanceof OutboundSequence ? ((OutboundSequence) sequence).getSequenceKey() : sequence.getSequenceId();
    }

    /**
     * Creates a copy of this job with the same sequence and operation.
     */
    @Override
    public Object copy()
    {
        // The constructor sets REJECT_ALL. The next line replaces it with this job's operation.
        ReliableMessagingJob job = new ReliableMessagingJob(sequence, false);
        job.operation = operation;
        return job;
    }

    /**
     * Copies persistable information into a job
     */
    @Override
    public void copyInto(Object o)
    {
        // The parent's persisted fields are copied first, then this class's two fields.
        super.copyInto(o);
        ((ReliableMessagingJob) o).sequence = this.sequence;
        ((ReliableMessagingJob) o).operation = this.operation;
    }
}
