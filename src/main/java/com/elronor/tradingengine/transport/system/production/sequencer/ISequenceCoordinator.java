package com.elronor.tradingengine.transport.system.production.sequencer;

import com.dalrolia.cluster.singleton.ISingleton;

import java.util.TreeSet;

/**
 * The ISequenceCoordinator is responsible for tracking and updating sequence numbers to facilitate
 * the sequencing functionality within the TE.
 *
 */
public interface ISequenceCoordinator
        extends ISingleton {

    /**
     * This method will return the next sequence number in a sequence.
     *
     * @param sequenceId The ID of the sequence number to return
     * @param groupOid The groupOid responsible for the sequence
     *
     * @return The next sequence number on the sequence
     */
    long getNextSequenceNumber(String sequenceId, long groupOid);

    /**
     * This method will allow an application to manually insert a sequence number into the sequence coordinator's list of active sequences.
     *
     * <b>Note:</b> this method can cause omitted logging because of the editing of sequence numbers.
     *
     * @param sequenceId The ID of the sequence to be inserted
     * @param sequenceNumber The sequenceNumber to be added (should be the next needed sequenceNumber)
     * @param groupOid The group OID responsible for this sequence
     *
     * @return true if the sequence number was added
     *
     * @throws DuplicateSequenceIdException if the sequence is already active
     */
    boolean manualAddSequenceNumber(String sequenceId, long sequenceNumber, long groupOid)
            throws DuplicateSequenceIdException;

    /**
     * This method will allow an application to manually remove a sequence ID from the sequence coordinator's list of active sequences
     *
     * <b>Note:</b> this method can cause omitted logging because of the editing of sequence numbers.
     *
     * @param sequenceId The ID of the sequence to be deleted
     * @param groupOid The group Oid responsible for this sequence
     *
     * @return true if the sequence was successfully deleted
     */
    boolean manualDeleteSequenceNumber(String sequenceId, long groupOid);

    /**
     * Notifies the coordinator that the sequence has been completed
     *
     * @param sequenceId The ID of the sequence number
     * @param groupOid The Oid of the group that manages the sequence
     *
     * @return true if the sequence is completed and deleted.  False otherwise.
     */
    boolean sequenceCompleted(String sequenceId, long groupOid);

    /**
     * Notifies the coordinator that the sequence has been completed
     *
     * @param sequenceId The ID of the sequence number
     * @param groupOid The Oid of the group that manages the sequence
     * @param nodeName The name of the node responsible for the sequence
     * @param transactionOid The Oid of the transaction
     *
     * @return The sequence number that was completed or invalidSequenceNumber if no sequence could be found or was not in the correct state
     */
    long sequenceCompleted(String sequenceId, long groupOid, String nodeName, long transactionOid);

    /**
     * Notifies the coordinator that the sequence has been completed
     *
     * @param sequenceId The ID of the sequence number
     * @param groupOid The Oid of the group that manages the sequence
     * @param completed Whether the sequence has completed its processing successfully
     *
     * @return true if the sequence is completed and deleted.  False otherwise.
     */
    boolean sequenceCompleted(String sequenceId, long groupOid, boolean completed);

    /**
     * This method will confirm with the sequence coordinator that a set of data can be acted on.
     *
     * @param sequenceId The ID of the sequence number
     * @param groupOid The Oid of the group that manages the sequence
     * @param actionFlag Whether the sequence has successfully processed or not
     * @param tibcoAppOid The Oid of the application that manages the group
     *
     * @return true if the data is next in the sequence.  False otherwise.
     */
    boolean isNextInSequence(String sequenceId, long groupOid, boolean actionFlag, long tibcoAppOid);

    /**
     * This method will return the Oid of the next un-acted on message in a sequence.
     * <b>Note:</b> This method will lock a data store item for the duration of the time Oid rollback
     *             instructions are sent to TIBCO.  Once those instructions have been sent, the data store item will be unlocked.
     *
     * @param sequenceId The ID of the sequence number to return
     *
     * @return The Oid of the oldest un-acted on message in an active sequence.
     */
    long getNextMessageOidInSequence(String sequenceId);

    /**
     * Retrieves a clone of the SequenceId list so that the snapshot can be viewed
     *
     * @param nodeName The node name of the site
     *
     * @return A clone of the List of SequenceIds that exists on the cluster
     */
    TreeSet<SequenceId> getSequenceIdListClone(String nodeName);

    /**
     * This method allows a node to indicate it has taken over a sequence ID that had been running on
     * another node.  It will attempt to set the active node name of the sequence coordinator.
     *
     * @param sequenceId The ID that is being failed over
     * @param groupOid   The group Oid responsible for this sequence
     *
     * @return True if the sequence was failed over, false if the sequence was deleted
     */
    boolean failoverSequencedMessage(String sequenceId, long groupOid);
}
