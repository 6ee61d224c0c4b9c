package com.dalrolia.b2bi.cluster;

import b2bx.server.ApplType;
import b2bx.server.Application;
import b2bx.server.B2BXException;
import b2bx.server.Component;
import b2bx.server.IntegratorTask;
import b2bx.server.SequenceNumber;

import com.dalrolia.cluster.management.MembershipListener;
import com.dalrolia.cluster.management.NodeDefinition;
import com.dalrolia.cluster.singleton.Broadcast;
import com.dalrolia.cluster.singleton.ISingleton;
import com.elronor.collaboration.messagingprofile.edirepository.DocumentType;
import com.elronor.collaboration.messagingprofile.edirepository.MessagingStandard;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;

/**
 * Interface for accessing the IntegratorHostController via the singleton mechanism. This allows us to use the
 * {@code &#064;Broadcast} annotation to run methods across all nodes in the Integrator instances.
 */
public interface IIntegratorHostController extends ISingleton, MembershipListener {
    @Broadcast
    void broadcastIntegratorInstanceAdded(final String instanceName);

    /**
     * Runs on every node, so each one drops the named instance, not only the node that handled the
     * delete.
     */
    @Broadcast
    void broadcastIntegratorInstanceDeleted(final String instanceName);

    /**
     * Runs on every node, so each one picks up the changed configuration of the named instance.
     */
    @Broadcast
    void broadcastIntegratorInstanceConfigChanged(final String instanceName);

    /**
     * Returns the same IntegratorStatus type as getCurrentListenerStatus; the two are separate
     * calls.
     */
    IntegratorStatus getIntegratorStatus();

    IntegratorTask[] getIntegratorTasks() throws B2BXException;

    /**
     * Indicates if the instance that gets called represents the primary server.
     *
     * @return true if this node is the primary node, false if it is not.
     */
    boolean isPrimaryIntegratorNode() throws B2BXException;

    /**
     * Separate from isPrimaryIntegratorNode; a node may answer the two differently.
     */
    boolean isSystemIntegratorNode() throws B2BXException;

    String getAllNotStartedInfo() throws B2BXException;

    void stopIntegratorProcesses(final String[] strings) throws B2BXException;

    void startIntegratorProcesses(final String[] strings) throws B2BXException;

    boolean existApplicationExtension(final String applicationName, final String applicationConnectionType,
                                      final String[] keys, final String[] values) throws B2BXException;

    ApplType[] getApplicationTypes(final String name) throws B2BXException;

    Application getApplicationByApplType(final String name, final String[] srcKeys, final String[] srcValues)
            throws B2BXException;

    String[] getComponentsNames() throws B2BXException;

    Component[] getComponents() throws B2BXException;

    Component getComponentByName(final String componentName) throws B2BXException;

    boolean existComponent(final String componentName) throws B2BXException;

    /**
     * Overload of existComponent that takes several component names in one call.
     */
    boolean[] existComponent(final String[] values) throws B2BXException;

    LinkedList<DocumentType> getDocumentTypesForMessagingStandard(final MessagingStandard messagingStandard)
            throws B2BXException;

    MessagingStandard getMessagingStandardByVersion(final String versionName) throws B2BXException;

    ArrayList<MessagingStandard> getMessagingStandardByType(final String type) throws B2BXException;

    Map<String, ArrayList<MessagingStandard>> getMessagingStandards() throws B2BXException;

    /**
     * Returns the SequenceNumbers for Things matching the parameters provided by the caller.
     *
     * @param maxReturnRows The maximum number of rows to retrieve. If 0, then all rows will be retrieved.
     * @param firstRowNum   The first row number to begin retrieving from. If firstRowNum + maxReturnRows runs past the
     *                      end of the result set, then just the number of rows between firstRowNum and the end of the
     *                      result set will be returned.
     * @param maxSequences  The maximum number of SequenceNumbers to retrieve for each Thing. If this value is 0, a
     *                      "sensible" value will be provided by Integrator and returned.
     * @param senderName    The sender name text to search for. If null or an empty string, the search value will be
     *                      ignored.
     * @param receiverName  The receiver name text to search for. If null or an empty string, the search value will be
     *                      ignored.
     * @param caseSensitive If true, the search text values will be handled in a case-sensitive manner.
     *                      Otherwise, the search text will be handled in a case-insensitive manner.
     *
     * @return An array of SequenceNumbers which match the search criteria. If no SequenceNumbers are found, the array
     * returned will have a length of 0.
     *
     * @throws B2BXException If the database is not initialized or any other infrastructure issues occurs.
     */
    SequenceNumber[] getEdiControlNumbers(final int maxReturnRows, final int firstRowNum, final String senderName,
                                          final String receiverName, final boolean caseSensitive,
                                          final int maxSequences) throws B2BXException;

    /**
     * Returns the SequenceNumbers for Things matching the parameters provided by the caller.
     *
     * @param maxReturnRows The maximum number of rows to retrieve. If 0, then all rows will be retrieved.
     * @param firstRowNum   The first row number to begin retrieving from. If firstRowNum + maxReturnRows runs past the
     *                      end of the result set, then just the number of rows between firstRowNum and the end of the
     *                      result set will be returned.
     * @param maxSequences  The maximum number of SequenceNumbers to retrieve for each Thing. If this value is 0, a
     *                      "sensible" value will be provided by Integrator and returned.
     * @param senderName    The sender name text to search for. If null or an empty string, the search value will be
     *                      ignored.
     * @param receiverName  The receiver name text to search for. If null or an empty string, the search value will be
     *                      ignored.
     * @param sequenceName  The sequence name text to search for. If null or an empty string, the search value will be
     *                      ignored.
     * @param caseSensitive If true, the search text values will be handled in a case-sensitive manner.
     *                      Otherwise, the search text will be handled in a case-insensitive manner.
     *
     * @return An array of SequenceNumbers which match the search criteria. If no SequenceNumbers are found, the array
     * returned will have a length of 0.
     *
     * @throws B2BXException If the database is not initialized or any other infrastructure issues occurs.
     */
    SequenceNumber[] getX12ControlNumbers(final int maxReturnRows, final int firstRowNum, final String senderName,
                                          final String receiverName, final String sequenceName,
                                          final boolean caseSensitive, final int maxSequences) throws B2BXException;

    /**
     * Same leading parameters as getX12ControlNumbers, with includeDeleted inserted before
     * maxSequences. The ints and booleans sit side by side, so arguments swapped by position still
     * compile.
     */
    SequenceNumber[] getControlNumbers(final int maxReturnRows, final int firstRowNum, final String senderName,
                                       final String receiverName, final String sequenceName,
                                       final boolean caseSensitive, final boolean includeDeleted,
                                       final int maxSequences) throws B2BXException;

    /**
     * Takes the same name filters, caseSensitive and includeDeleted as getControlNumbers, without
     * paging.
     */
    SequenceNumber getCurrentSequenceNumber(final String senderName, final String receiverName,
                                            final String sequenceName, final boolean caseSensitive,
                                            final boolean includeDeleted) throws B2BXException;

    /**
     * Keyed by partner name, while broadcastVdaTransactionNumber takes a partner id.
     */
    SequenceNumber getVdaTransactionNumber(boolean isSendSequence, final String partnerName) throws B2BXException;

    /**
     * Takes sender and receiver names, while broadcastSetSequenceGenerator takes ids.
     */
    String getSequenceGenerator(final String senderName, final String receiverName) throws B2BXException;

    ApplType[] getConnectionTypes() throws B2BXException;

    String[] getMetadataProfileRulesMetadata() throws B2BXException;

    String[] getMetadataProfileOutputAttributes() throws B2BXException;

    void archivePurge(final String msgId);

    boolean broadcastApplicationUpdateToIntegrator(final IntegratorHostController.ApplicationAction applicationAction,
                                                   final boolean isInbound, final String applicationName,
                                                   final String connectionName, final String[] metadataKeys,
                                                   final String[] metadataValues) throws B2BXException;

    /**
     * Five-parameter overload: a profile name replaces isInbound and connectionName.
     */
    boolean broadcastApplicationUpdateToIntegrator(final IntegratorHostController.ApplicationAction applicationAction,
                                                   final String applicationName, final String profileName,
                                                   final String[] metadataKeys, final String[] metadataValues)
            throws B2BXException;

    /**
     * The password is a plain String argument, so it is passed to every node with the broadcast.
     */
    @Broadcast
    void broadcastGIUserToIntegrator(final String userName, final String password) throws B2BXException;

    /**
     * Runs on every node, so the deletion of the listed sequence ids is applied everywhere. The
     * filters match those of getControlNumbers.
     */
    @Broadcast
    void broadcastDeleteControlNumbers(final String senderName, final String receiverName,
                                       final String sequenceName, final boolean caseSensitive,
                                       final boolean includeDeleted, final int[] sequenceIds) throws B2BXException;

    /**
     * Runs on every node. The filters match getCurrentSequenceNumber, so a caller can read and
     * then set the same sequence.
     */
    @Broadcast
    void broadcastNextSequenceNumber(final String senderName, final String receiverName, final String sequenceName,
                                     final boolean caseSensitive, final boolean includeDeleted,
                                     final int nextSequenceNumber) throws B2BXException;

    /**
     * Runs on every node, so all nodes use the same generator for this sender and receiver pair.
     */
    @Broadcast
    void broadcastSetSequenceGenerator(final String senderId, final String receiverId, final String generatorName)
            throws B2BXException;

    /**
     * isSendSequence selects the send or the receive counter for the partner; the new value
     * reaches every node.
     */
    @Broadcast
    void broadcastVdaTransactionNumber(boolean isSendSequence, final String partnerId, final int nextSequenceNumber)
            throws B2BXException;

    /**
     * Runs on every node, so each one takes the new Sentinel connection settings and autoStart
     * flag.
     */
    @Broadcast
    void broadcastSentinelConfigChange(final boolean autoStart, final String sentinelHostName,
                                       final int sentinelPort, final String sentinelUserName,
                                       final int sentinelConnectTimeout) throws B2BXException;

    /**
     * Takes no arguments and throws no checked exception; each node reads the new settings itself.
     */
    @Broadcast
    void broadcastGlobalServerSettingsChange();

    IntegratorStatus getCurrentListenerStatus();

    void createIntegratorInstance(final NodeDefinition nodeDefinition);

    void deleteIntegratorInstance(final String hostName);

    void connectionEstablished();

    int getBroadcastAgentPort();

    int getTransportClientPort();
}
