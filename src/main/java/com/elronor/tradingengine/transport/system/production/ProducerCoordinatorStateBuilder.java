package com.elronor.tradingengine.transport.system.production;

import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.cluster.management.NodeId;
import com.dalrolia.cluster.messaging.Message;
import com.dalrolia.cluster.messaging.Messenger;
import com.dalrolia.cluster.messaging.NotAMemberException;
import com.elronor.tradingengine.transport.system.production.clusterBusMessages.GetProducerFactoryState;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * This class is used to help keep track of the cluster wide state of all the ProducerCoordinator's ProducerFactories
 */
public class ProducerCoordinatorStateBuilder {
    /**
     * All cluster querying happens in the constructor, so one instance is a snapshot taken at
     * construction time.
     */
    private static final Logger log = Logger.getLogger(
        "com.elronor.tradingengine.transport.system.production.ProducerCoordinatorStateBuilder");
    private HashMap<String, Integer> activeTasks;

    public ProducerCoordinatorStateBuilder() {
        activeTasks = new HashMap<String, Integer>();

        // Only TE nodes started at this moment are counted.
        Set nodes = ClusterInfo.getInstance().getStartedNodes(new String[]{"TE"});
        for (Object nodeObject : nodes) {
            if (Thread.currentThread().isInterrupted()) {
                break;
            }
            NodeId node = (NodeId) nodeObject;
            Set<Map.Entry<String, Integer>> factoryStates = getProducerFactoryStates(node).entrySet();
            for (Map.Entry<String,Integer> factoryState : factoryStates) {
                // Counts for the same exchange point are summed across nodes.
                incrementTaskCount(factoryState.getKey(), factoryState.getValue());
            }
        }
    }

    /**
     * This helper method returns the state of all the ProducerFactories in the cluster.
     */
    public HashMap<String, Integer> getNumActiveTasks() {
        return activeTasks;
    }

    /**
     * get the given node's ProducerFactory active jobs Map
     *
     * @return a map containing the number of active jobs per exchange point OID in the ProducerFactory of the given node
     */
    private HashMap<String, Integer> getProducerFactoryStates(NodeId nodeId) {
        // A node that is no longer a member, or an interrupted request, yields an empty map and
        // adds nothing.
        HashMap<String, Integer> result = null;
        Message message = new GetProducerFactoryState();
        try {
            result = (HashMap<String, Integer>) Messenger.getInstance().sendWithResponse(message, nodeId);
        } catch (NotAMemberException e) {
            result = null;
        } catch (InterruptedException e) {
            log.warn(null, e);
            Thread.currentThread().interrupt();
        }
        return result==null ? new HashMap<String, Integer>() : result;
    }

    /**
     * adds increment to the value in the map keyed by exchangePointId
     */
    private void incrementTaskCount(String exchangePointId, int increment) {
        // A missing key starts from 0. For example, an existing 2 plus an increment of 1 stores 3.
        int numActiveTasks = 0;
        Integer numActiveTasksWrapper = activeTasks.get(exchangePointId);
        if(numActiveTasksWrapper != null) {
            numActiveTasks = numActiveTasksWrapper.intValue();
        }

        activeTasks.put(exchangePointId, numActiveTasks + increment);
    }
}
