/*
 * Purges archived messages together with the data and files tied to them. The public entry points
 * resolve a Message by OID or core id. canDeleteMessage and the mutually recursive canDelete
 * checks then decide whether the message, the messages that refer to it and its children may all
 * go. If they may, delete collects the message, those referring messages, its children and the
 * messages of its reliable-messaging sequence into one set. It publishes a purge event for each
 * message visited and removes each collected message with deleteMessageJDBC. That method deletes
 * backup files and then table rows, with one commit per message, before cached copies are
 * invalidated.
 */
package com.elronor.tradingengine.archive;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.MessageHelper;
import com.elronor.collaboration.MessageState;
import com.elronor.collaboration.ParentMessageState;
import com.elronor.collaboration.transport.rm.RMSequence;
import com.elronor.collaboration.transport.rm.SequenceManager;
import com.elronor.collaboration.transport.rm.SequenceMessage;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.persistence.providers.jpa.CacheManager;
import com.elronor.persistence.util.GIDBUtil;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.ElapsedTime;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "OBL_UNSATISFIED_OBLIGATION", justification = "false findbugs alerts for closing the stream")
public class PurgeSingleMessage {

    private static Logger logger = Logger.getLogger(PurgeSingleMessage.class.getName());

    /**
     * Looks the message up through the current EntityManager. A NullPointerException raised while
     * purging is logged only at debug level, while any other exception is logged at error level
     * with the core id and is not rethrown.
     */
    public static void purgeSingleMessagesAndSnapshots(Long oid) {
        EntityManager dsm = PersistenceUtil.currentEntityManager();
        Message message = dsm.find(Message.class, oid);
        if (message != null)
        {
            try {
                purgeSingleMessagesAndSnapshots(message, null);
            } catch (NullPointerException npe) {
                logger.debug("Message was null when trying to delete", npe);
            } catch (Exception e) {

                logger.error("Error in deleting Single Message with CoreId: " + message.getCoreId(), e);
            }
        } else {
            logger.debug("Message was null when trying to delete");
        }
    }

    /**
     * No user is passed here, unlike the OID overload, so the user recorded in the purge event
     * comes from the caller. A null lookup result is harmless because canDeleteMessage returns
     * false for null. Exceptions are logged and not rethrown.
     */
    public static void purgeSingleMessagesAndSnapshots(String coreId, String user) {
        try {
            Message message = Message.getInstanceCoreId(coreId);
            purgeSingleMessagesAndSnapshots(message, user);
        }catch (NullPointerException npe) {
            logger.debug("Message was null when trying to delete", npe);
        }  catch (Exception e) {

            logger.error("Error in deleting Single Message with CoreId: " + coreId, e);
        }

    }
    /**
     * Does nothing unless every eligibility check passes. The elapsed time covers only the delete
     * step and is logged only at debug level.
     */
    private static void purgeSingleMessagesAndSnapshots(Message message, String user) throws Exception{
        if (canDeleteMessage(message)) {
            ElapsedTime elapsedTime = new ElapsedTime();
            delete(message, user);
            if (logger.isDebugEnabled()) {
                logger.debug("Elapsed time to delete message with core id " + message.getCoreId() + ": " + elapsedTime);
            }
        }
    }

    /**
     * Returns false for a null message, a child message, a receipt that points at another message,
     * or a message that fails canDelete or the submission purge check. Any exception raised during
     * these checks is logged and also yields false, so a failed check never leads to a delete.
     */
    private static boolean canDeleteMessage(Message message) {
        try
        {
            if (message != null)
            {
                if (message.isChild())
                {
                    return false;
                }
                // The condition reduces to "not a receipt, or a receipt with no referenced
                // message". For example, a receipt whose getRefToMessage() is non-null goes to the
                // else branch and is rejected.
                if (!message.isReceipt() || (message.isReceipt() && message.getRefToMessage() == null))
	            {
	                if (!canDelete(message))
	                {
	                    return false;
	                }
	            } else {
                    return false;
                }
                if (!MessageHelper.isCsosSubmissionPurgable(message)) {
                    return false;
                }
            } else {
                return false;
            }
        }
        catch (Exception e)
        {
            logger.error("Error in determining if Message can be deleted", e);
            return false;
        }
        return true;
    }



    /**
     * Each row is expected to hold the file name at index 1, the second element. Rows whose name
     * is null, empty or blank are skipped.
     */
    public static void deleteBackupFiles(List<Object[]> queryResults)
    {
        logger.debug("Deleting backup files eligible for deletion...");

        for (Object[] queryResult : queryResults) {
            String filename = (String) (queryResult[1]);
            if (! StringUtil.isNullEmptyOrBlank(filename))
            {
                deleteSingleBackupFile(filename);
            }
        }

    }


    /**
     * Reads the file name from column 1 of each remaining row. The ResultSet is advanced to its
     * end but not closed, so closing stays with the caller, as deleteMessageJDBC does right after
     * this call.
     */
    public static void deleteBackupFiles(ResultSet backupFiles) throws SQLException
    {
        logger.debug("Deleting backup files eligible for deletion...");

        while (backupFiles.next())
        {
            String filename = backupFiles.getString(1);
            if (StringUtil.isNullEmptyOrBlank(filename))
            {
                continue;
            }
            deleteSingleBackupFile(filename);
        }
    }


    /**
     * A file that cannot be deleted only produces a warning, and a missing file is logged at debug
     * level. Neither case throws, so the database purge that follows still runs.
     */
    private static void deleteSingleBackupFile(String fileName)
    {
        File deleteMe = new File(fileName);
        if (deleteMe.exists())
        {
            boolean fileDeleted = deleteMe.delete();
            if (!fileDeleted)
            {
                logger.warn("Purge file was not deleted: " + deleteMe.getAbsolutePath());
            }
            else if (logger.isDebugEnabled())
            {
                logger.debug("Deleted backup file: " + deleteMe.getAbsolutePath());
            }
        } else
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("Backup file has apparently already been deleted: " + deleteMe.getAbsolutePath());
            }
        }
    }

    /**
     * Evaluation short-circuits in this order: a null current state, then a non-final state, then
     * fragment eligibility. Each of these fails before the recursive checks run. Those checks then
     * call back into canDelete for every referring message and every child, so a single ineligible
     * message anywhere in that tree blocks the whole purge.
     */
    private static boolean canDelete(Message message)
    {

        // If in a final state
        // AND
        // does this message itself pass purge criteria
        // AND
        // does it pass the same for the related message
	    // AND
	    // Can we delete all paired or related snapshot messages
	    return message.getCurrentState() != null
		       && (message.getCurrentState()
				       .isFinal() && MessageHelper.isFragmentEligibleForPurge(message)
                       && canDeleteMessageRefToThis(message)
		       && (canDeleteChildren(message)));
    }

    /**
     * An empty collection of referring messages yields true. Otherwise the method stops at the
     * first referring message that fails canDelete.
     */
    private static boolean canDeleteMessageRefToThis(Message message)
    {

	    Collection relatedMessages = message.getMessagesRefToThis();
	    Iterator iterator = relatedMessages.iterator();
	    while (iterator.hasNext())
	    {
		    Message relatedMessage = (Message) iterator.next();

		    if (!canDelete(relatedMessage))
                return false;

        }
        return true;
    }

    /**
     * Walks every state of the message, not just one, and treats each state of type "Parent" as a
     * ParentMessageState. The children of every such state must pass canDelete, and the first
     * failure returns false.
     */
    private static boolean canDeleteChildren(Message message)
    {

	    List states = message.getAllStates();

	    Iterator iterator = states.iterator();
	    while (iterator.hasNext())
	    {
		    MessageState state = (MessageState) iterator.next();
		    if ("Parent".equals(state.getType()))
		    {
                List children = ((ParentMessageState) state).getChildren();

                for (Object aChildren : children) {
                    Message child = (Message) aChildren;
                    if (!canDelete(child))
                        return false;
                }
            }
        }

        return true;
    }

    /**
     * The HashSet keeps each message once according to Message equality, even when several paths
     * through references, children and sequences reach it.
     */
    private static void delete(Message message, String user) {
	    Collection<Message> messagesToDelete = new HashSet<Message>();

        getMessageRefAndChildrenToThis(message, messagesToDelete, user);
        getRelatedSequenceMessage(message, messagesToDelete);

	    // Each message is deleted and committed on its own. A SQL failure for one message is
	    // rolled back and logged inside deleteMessageJDBC, and the loop goes on to the next
	    // message.
	    for (Message msg : messagesToDelete)
	    {
            deleteMessageJDBC(msg.getIdentity().getObjectId().toString());
	    }

        // Runs after the rows are gone, so cached entity copies of the purged messages are
        // dropped.
        CacheManager.invalidateCachedObject(messagesToDelete, true);
    }

    /**
     * Depth first: it gathers referring messages and children before adding the message itself.
     * One event is published for each message visited. Only the top-level call carries the user;
     * the recursive calls pass null. A message reached twice is stored once but publishes an event
     * each time.
     */
    private static void getMessageRefAndChildrenToThis(Message message, Collection<Message> messagesToDelete, String user)
    {

	    getMessageRefToThis(message, messagesToDelete);
	    getChildren(message, messagesToDelete);
	    messagesToDelete.add(message);
		ExtendedEventContent extendedEventContent = new ExtendedEventContent("Message Deleted");
		extendedEventContent.add("CoreId", message.getCoreId());
    	extendedEventContent.add("ByUser", user);
		Event.publish(EventType.Administration_Persistence_MessagesPurged, extendedEventContent);
    }

    /**
     * Each referring message is handled through getMessageRefAndChildrenToThis, so its own
     * referrers and children are gathered as well.
     */
    private static void getMessageRefToThis(Message message, Collection<Message> messagesToDelete)
    {

	    Collection relatedMessages = message.getMessagesRefToThis();

	    Iterator iterator = relatedMessages.iterator();
	    while (iterator.hasNext())
	    {
		    Message relatedMessage = (Message) iterator.next();

		    getMessageRefAndChildrenToThis(relatedMessage, messagesToDelete, null);
	    }
    }

    /**
     * Uses only the single state that getState("Parent") returns, and collects each of its
     * children with their referrers and descendants. A message without that state adds nothing.
     */
    private static void getChildren(Message message, Collection<Message> messagesToDelete)
    {
        MessageState state = message.getState("Parent");
        if (state != null)
        {
            List children = ((ParentMessageState) state).getChildren();

            for (Object aChildren : children) {
                Message child = (Message) aChildren;
                getMessageRefAndChildrenToThis(child, messagesToDelete, null);
            }
        }
    }

    /**
     * An "Inbound" message finds its sequence by its GroupId metadata. Any other direction, null
     * included, looks up an outbound sequence by its MessageId metadata. If no sequence is found,
     * nothing is added.
     */
    private static void getRelatedSequenceMessage(Message message, Collection<Message> messagesToDelete)
    {

	    RMSequence sequence;
	    if ("Inbound".equals(message.getDirection()))
	    {
            sequence = SequenceManager.getInboundSequence(message.getMetadata("GroupId"));
	    } else {
            sequence = SequenceManager.getOutboundSequenceByKey(message.getMetadata("MessageId"));
        }

        if (sequence != null)
        {
            SequenceMessage sequenceMsg;
            for (Object o : SequenceManager.getSequenceMessages(sequence, null))
            {
                sequenceMsg = (SequenceMessage) o;
                // Sequence entries without a message are skipped. Each message that is present is
                // added, along with its referrers and children.
                if (sequenceMsg.getMessage()!= null)
                {
                    messagesToDelete.add(sequenceMsg.getMessage());
                    getMessageRefAndChildrenToThis(sequenceMsg.getMessage(), messagesToDelete, null);
                }
            }
        }
    }

    /**
     * Only SQLException is caught, so a non-numeric OID makes Long.parseLong throw
     * NumberFormatException out of this method before any connection is taken.
     */
    public static void deleteMessageJDBC(String messageOID)
    {
        Connection conn = null;
        PreparedStatement queryStmt = null;
        PreparedStatement deleteStmt = null;
        ResultSet queryResults = null;
        try
        {
            long startTime = System.currentTimeMillis();
            long msgOID = Long.parseLong(messageOID);
            int rowsDeleted;
            conn = PersistenceUtil.getConnection(PersistenceUtil.currentEntityManager());

            //Now delete any backupfiles
            logger.debug("Deleting Backup Files For Message OID: " + msgOID);
            // Backup files are removed before any row is deleted, and a later rollback does not
            // bring them back.
            queryStmt = conn.prepareStatement("SELECT DISTINCT BackupFilename FROM MessageStates WHERE MessageOID=? AND BackupFilename IS NOT NULL");
            queryStmt.setLong(1, msgOID);
            queryResults = queryStmt.executeQuery();
            deleteBackupFiles(queryResults);

            // Closed here so the statement variables hold only live objects when the finally block
            // closes them.
            GIDBUtil.close(queryResults);
            GIDBUtil.close(queryStmt);

            //now delete messages
            deleteStmt = conn.prepareStatement("DELETE FROM Messages WHERE OID=?");
            deleteStmt.setLong(1, msgOID);
            rowsDeleted = deleteStmt.executeUpdate();
            if (logger.isDebugEnabled())
            {
                logger.debug("Deleted " + rowsDeleted + " rows from Messages table for Message OID: " + msgOID);
            }
            GIDBUtil.close(deleteStmt);

            //now delete messagestates
            deleteStmt = conn.prepareStatement("DELETE FROM MessageStates WHERE MessageOID=?");
            deleteStmt.setLong(1, msgOID);
            rowsDeleted = deleteStmt.executeUpdate();
            if (logger.isDebugEnabled())
            {
                logger.debug("Deleted " + rowsDeleted + " rows from MessageStates table for Message OID: " + msgOID);
            }
            GIDBUtil.close(deleteStmt);

            //now delete pipinstances
            deleteStmt = conn.prepareStatement("DELETE from PipInstances where status=30 and ID=(select DataValue from CustomData where MessageOID=? and Name='PipInstanceId')");
            deleteStmt.setLong(1, msgOID);
            rowsDeleted = deleteStmt.executeUpdate();
            if (logger.isDebugEnabled())
            {
                logger.debug("Deleted " + rowsDeleted + " rows from PipInstances table for Message OID: " + msgOID);
            }
            GIDBUtil.close(deleteStmt);

            //now delete customdata
            deleteStmt = conn.prepareStatement("DELETE FROM CustomData where MessageOID=?");
            deleteStmt.setLong(1, msgOID);
            rowsDeleted = deleteStmt.executeUpdate();
            if (logger.isDebugEnabled())
            {
                logger.debug("Deleted " + rowsDeleted + " rows from CustomData table for Message OID: " + msgOID);
            }
            GIDBUtil.close(deleteStmt);

            //now delete resubmitdata
            deleteStmt = conn.prepareStatement("DELETE FROM ResubmitData where MessageOID=?");
            deleteStmt.setLong(1, msgOID);
            rowsDeleted = deleteStmt.executeUpdate();
            if (logger.isDebugEnabled())
            {
                logger.debug("Deleted " + rowsDeleted + " rows from ResubmitData table for Message OID: " + msgOID);
            }
            GIDBUtil.close(deleteStmt);

            //now delete messageevents
            deleteStmt = conn.prepareStatement("DELETE FROM MessageEvents where MessageOID=?");
            deleteStmt.setLong(1, msgOID);
            rowsDeleted = deleteStmt.executeUpdate();
            if (logger.isDebugEnabled())
            {
                logger.debug("Deleted " + rowsDeleted + " rows from MessageEvents table for Message OID: " + msgOID);
            }
            GIDBUtil.close(deleteStmt);

            //now delete SequenceIds
            deleteStmt = conn.prepareStatement("DELETE FROM SEQUENCEIDS WHERE MessageOID=?");
            deleteStmt.setLong(1, msgOID);
            rowsDeleted = deleteStmt.executeUpdate();
            if (logger.isDebugEnabled())
            {
                logger.debug("Deleted " + rowsDeleted + " rows from SequenceId table for Message OID: " + msgOID);
            }
            GIDBUtil.close(deleteStmt);

            //now delete ChildMessages
            deleteStmt = conn.prepareStatement("DELETE FROM ChildMessages WHERE ChildMessageOID=?");
            deleteStmt.setLong(1, msgOID);
            rowsDeleted = deleteStmt.executeUpdate();
            if (logger.isDebugEnabled())
            {
                logger.debug("Deleted " + rowsDeleted + " rows from ChildMessages table for Message OID: " + msgOID);
            }
            GIDBUtil.close(deleteStmt);

            //now delete SequenceMessages
            deleteStmt = conn.prepareStatement("DELETE FROM SequenceMessages WHERE MessageOID=?");
            deleteStmt.setLong(1, msgOID);
            rowsDeleted = deleteStmt.executeUpdate();
            if (logger.isDebugEnabled())
            {
                logger.debug("Deleted " + rowsDeleted + " rows from SequenceMessages table for Message OID: " + msgOID);
            }
            GIDBUtil.close(deleteStmt);

            // The row deletes for this message are committed together only at this point, after
            // all of them have succeeded.
            conn.commit();
            long endTime = System.currentTimeMillis();
            // Records one purged message and its elapsed milliseconds. This happens only on
            // success, since a SQL failure skips this line.
            MessagePurgeStats.addStats(1L, endTime - startTime);
        } catch (SQLException sqle) {
            // Undoes the row deletes for this message. The error is logged and not rethrown, so
            // callers do not see the failure.
            GIDBUtil.rollback(conn);
            logger.error("Error deleting message with OID: " + messageOID, sqle);
        } finally {
            // Releases the result set, both statements and the connection on every path, including
            // after a SQL failure.
            GIDBUtil.close(queryResults);
            GIDBUtil.close(queryStmt);
            GIDBUtil.close(deleteStmt);
            GIDBUtil.close(conn);
        }
    }
}
