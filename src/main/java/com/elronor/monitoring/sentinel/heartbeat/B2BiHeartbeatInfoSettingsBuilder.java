/*
 * Builds the heartbeat settings map for a B2Bi cluster by sorting the configured TE nodes and
 * integrator instances into operational and unoperational members. build creates a
 * B2BiHeartbeatInfo, and the base constructor fills the map. This class supplies the cycle id,
 * taken from the tracked cluster startup time, and the state. populateState loads both configured
 * groups and alerts early when either group is empty or the lookup throws. It then checks each
 * TE's cluster state and engaged throttles and each integrator's status, and the unoperational
 * members decide Active, Warn or Alert and form the return message.
 */
package com.elronor.monitoring.sentinel.heartbeat;

import com.dalrolia.b2bi.cluster.IntegratorInstance;
import com.dalrolia.b2bi.cluster.IntegratorStatus;
import com.dalrolia.b2bi.cluster.IntegratorUtil;
import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.cluster.management.NodeDefinition;
import com.dalrolia.cluster.management.NodeDefinitionManager;
import com.dalrolia.cluster.management.State;
import com.dalrolia.cluster.messaging.Messenger;
import com.dalrolia.cluster.messaging.NotAMemberException;
import com.elronor.monitoring.cluster.ClusterStartupTimeTracker;
import com.elronor.monitoring.sentinel.SentinelConfig;
import com.elronor.tradingengine.throttle.messages.SystemThrottleStatusMessage;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class B2BiHeartbeatInfoSettingsBuilder implements IHeartbeatInfoSettingsBuilder {
    
    /**
     * A new B2BiHeartbeatInfo is built on each call, so every returned map is computed from the
     * cluster state at that moment and nothing carries over between calls.
     */
    @Override
    public HashMap<String, String> build(SentinelConfig sentinelConfig) {
        return new B2BiHeartbeatInfo(sentinelConfig).getSettings();
    }
    
    /**
     * Static nested, so it holds no builder reference; all of its work runs from the base
     * constructor, and it uses only static fields, which are ready before that constructor runs.
     */
    private static class B2BiHeartbeatInfo extends HeartbeatInfo {
        
        private static final Logger logger = Logger.getLogger(B2BiHeartbeatInfo.class);
        
        private static final String NO_CONFIGURED_TRADING_ENGINE_NODES = "TE(none configured) ";
        private static final String NO_CONFIGURED_INTEGRATOR_ENGINE_NODES = "IE(none configured)";
        private static final String ERROR_SYSTEM_THROTTLE_CHECK_FAILURE = "System throttle check failure";
        /**
         * One combined text for both groups, because a single SQLException from either query ends
         * the whole lookup.
         */
        private static final String ERROR_CHECK_CONFIGURED_NODES = "TE(check failure)" + "IE(check failure)";
        
        public B2BiHeartbeatInfo(SentinelConfig sentinelConfig) {
            super(sentinelConfig);
        }
        
        @Override
        protected void populateCycleId() {
            // Uses the startup time from ClusterStartupTimeTracker, not the local node's own start
            // time as the Interchange builder does.
            settings.put("CYCLEID",
                                     String.valueOf(ClusterStartupTimeTracker.getInstance().getClusterStartupTime()));
        }
        
        @Override
        protected void populateState() {

            // Declared outside the try so they stay in scope below; every early path returns, so
            // both are assigned when they are used after the try.
            Set<NodeDefinition> configuredTradingEngines = null;
            List<IntegratorInstance> configuredIntegratorInstances = null;
            
            // Fetch the list of configured trading engines and integration engines from the database
            try {
                configuredTradingEngines = NodeDefinitionManager.getInstance().getByType(NodeStateInfo.TYPE_TE);
                configuredIntegratorInstances = IntegratorInstance.getAllExistingIntegrators();
                
                // Null and empty both count as none configured; for example, no TEs with
                // integrators present gives Alert with "TE(none configured) ", and both empty
                // gives "TE(none configured) IE(none configured)".
                boolean noTradingEnginesConfigured = (configuredTradingEngines == null)
                                                     || configuredTradingEngines.isEmpty();
                boolean noIntegrationEnginesConfigured = (configuredIntegratorInstances == null)
                                                         || configuredIntegratorInstances.isEmpty();
                if (noTradingEnginesConfigured || noIntegrationEnginesConfigured) {
                    populateAlertAndExceptionSettings(SystemState.Alert,
                                                      /* Return message */((noTradingEnginesConfigured
                                                                            && noIntegrationEnginesConfigured)
                                                                                                                ? NO_CONFIGURED_TRADING_ENGINE_NODES
                                                                                                                                                    + NO_CONFIGURED_INTEGRATOR_ENGINE_NODES
                                                                                                                : noTradingEnginesConfigured
                                                                                                                                             ? NO_CONFIGURED_TRADING_ENGINE_NODES
                                                                                                                                             : NO_CONFIGURED_INTEGRATOR_ENGINE_NODES));
                    // Returning here skips the per-node checks, so getSystemState never sees an
                    // empty group.
                    return;
                }
            } catch (SQLException e) {
                logger.error("Could not get the list of configured TE nodes", e);
                // A failure in either query gives Alert with the combined check-failure text, and
                // no node state is checked.
                populateAlertAndExceptionSettings(SystemState.Alert, ERROR_CHECK_CONFIGURED_NODES);
                return;
            }
            
            // Each group is reduced to the members that are stopped or throttled; these sets drive
            // both the state decision and the exception text.
            Set<NodeStateInfo> unOperationalTradingEngines = getUnOperationalTradingEngines(configuredTradingEngines);
            Set<IntegratorInstanceInfo> unOperationalIntegratorInstances =
                getUnOperationalIntegratorEngines(configuredIntegratorInstances);
            
            populateAlertAndExceptionSettings(getSystemState(configuredTradingEngines,
                                                             unOperationalTradingEngines,
                                                             configuredIntegratorInstances,
                                                             unOperationalIntegratorInstances),
                                              getExceptionInfo(unOperationalTradingEngines,
                                                               unOperationalIntegratorInstances));
        }
        
        /**
         * Active when nothing is unoperational; Alert when every TE or every integrator is
         * unoperational; otherwise Warn. Example: 3 TEs with 1 down and 2 integrators all up gives
         * Warn, while 2 TEs with both down gives Alert whatever the integrators show.
         */
        private SystemState getSystemState(Set<NodeDefinition> configuredTEs,
                        Set<NodeStateInfo> unOperationalTradingEngines,
                        List<IntegratorInstance> configuredIntegratorInstances,
                        Set<IntegratorInstanceInfo> unOperationalIntegratorInstances) {
            
            if (unOperationalIntegratorInstances.isEmpty() && unOperationalTradingEngines.isEmpty()) {
                return SystemState.Active;
            }
            
            // "Alert" if all IE OR all TE are stopped or throttled
            
            return ((configuredTEs.size() != unOperationalTradingEngines.size())
                    && (unOperationalIntegratorInstances.size() != configuredIntegratorInstances.size())) ? SystemState.Warn
                                                                                                         : SystemState.Alert;
        }
        
        /**
         * Builds one NodeStateInfo per configured TE, which costs one cluster message per started
         * node, and keeps those that report a stopped or throttled state.
         */
        private Set<NodeStateInfo> getUnOperationalTradingEngines(Set<NodeDefinition> configuredTEs) {
            
            Set<NodeStateInfo> unOperationalTradingEngines = new HashSet<NodeStateInfo>();
            for (NodeDefinition nodeDefinition : configuredTEs) {
                NodeStateInfo nodeStateInfo = getNodeInfo(nodeDefinition);
                if (nodeStateInfo.shouldTriggerException()) {
                    unOperationalTradingEngines.add(nodeStateInfo);
                }
            }
            return unOperationalTradingEngines;
        }
        
        /**
         * The state comes from ClusterInfo by node name; only a Started node is asked for its
         * throttle status, so a node in any other state has no throttlers and is flagged only
         * through its state.
         */
        private NodeStateInfo getNodeInfo(NodeDefinition nodeDefinition) {
            
            NodeStateInfo nodeInfo = new NodeStateInfo();
            nodeInfo.name = nodeDefinition.getName();
            nodeInfo.state = ClusterInfo.getInstance().getNodeState(nodeDefinition.getName());
            if (nodeInfo.state == State.Started) {
                try {
                    // The reply is cast to a map whose keys are the engaged throttler names; its
                    // values are ignored.
                    nodeInfo.engagedSystemThrottlers.addAll(((Map<String, String>) Messenger.getInstance()
                                                                                            .sendWithResponse(new SystemThrottleStatusMessage(),
                                                                                                              ClusterInfo.getInstance()
                                                                                                                         .getNodeId(nodeDefinition.getName()))).keySet());
                } catch (NotAMemberException e) {
                    // A failed query is recorded as an engaged throttler, so the node counts as
                    // throttled and its message shows this failure text in the throttler list.
                    nodeInfo.engagedSystemThrottlers.add(ERROR_SYSTEM_THROTTLE_CHECK_FAILURE);
                } catch (InterruptedException e) {
                    nodeInfo.engagedSystemThrottlers.add(ERROR_SYSTEM_THROTTLE_CHECK_FAILURE);
                }
            }
            return nodeInfo;
        }
        
        
        /**
         * Integrator counterpart of NodeStateInfo: its status comes from IntegratorUtil, and it is
         * flagged when that status is not operational or when throttled is set.
         */
        protected class IntegratorInstanceInfo extends EntityInfo {
            
            private static final String TYPE = "IE";
            private static final String THROTTLED_STATUS = "Throttled";
            
            protected IntegratorStatus status;
            protected boolean throttled;
            
            protected IntegratorInstanceInfo() {
                super();
            }
            
            protected boolean shouldTriggerException() {
                return isThrottled() || !isStarted();
            }
            
            protected boolean isStarted() {
                return status.isOperational();
            }
            
            protected boolean isThrottled() {
                return throttled;
            }
            
            /**
             * With host "ie1" this gives "ie1(STATUS)", or "ie1(STATUS(Throttled))" when throttled
             * is set, where STATUS is the status enum's name.
             */
            protected String getReturnMessage() {
                StringBuilder sentinelInfo = new StringBuilder();
                // name(status)
                // name(status(Throttled))
                sentinelInfo.append(name).append(ELEMENT_BEGIN);
                sentinelInfo.append(status.name());
                if (throttled) {
                    sentinelInfo.append(ELEMENT_BEGIN).append(THROTTLED_STATUS).append(ELEMENT_END);
                }
                sentinelInfo.append(ELEMENT_END);
                return sentinelInfo.toString();
            }
            
        }
        
        /**
         * Asks IntegratorUtil for the status of each instance by host name, which is also used as
         * the display name, and keeps the flagged ones.
         */
        private Set<IntegratorInstanceInfo> getUnOperationalIntegratorEngines(List<IntegratorInstance> integratorInstances) {
            
            HashSet<IntegratorInstanceInfo> unOperationalIntegratorEngines = new HashSet<IntegratorInstanceInfo>();
            for (IntegratorInstance integratorInstance : integratorInstances) {
                IntegratorInstanceInfo integratorInstanceInfo = new IntegratorInstanceInfo();
                integratorInstanceInfo.name = integratorInstance.getHostName();
                integratorInstanceInfo.status = IntegratorUtil.getIntegratorStatus(integratorInstance.getHostName());
                // Set to false here, so within this method only a non-operational status puts an
                // instance in the set.
                integratorInstanceInfo.throttled = false;
                if (integratorInstanceInfo.shouldTriggerException()) {
                    unOperationalIntegratorEngines.add(integratorInstanceInfo);
                }
            }
            return unOperationalIntegratorEngines;
        }
        
        /**
         * Group texts are joined by a space even when one is empty; for example, no unoperational
         * TEs and one stopped integrator gives " ie1(STATUS)" wrapped as " IE(ie1(STATUS))" with a
         * leading space.
         */
        private String getExceptionInfo(Set<NodeStateInfo> tradingEnginesNodesInfo,
                                        Set<IntegratorInstanceInfo> integratorEnginesInfo) {
            return getEntityInfoValue(NodeStateInfo.TYPE_TE, tradingEnginesNodesInfo) + EntityInfo.ELEMENT_GROUP_SEPARATOR
                   + getEntityInfoValue(IntegratorInstanceInfo.TYPE, integratorEnginesInfo);
        }
        
        /**
         * Gives "" for an empty collection; otherwise gives group(a b ...). For example, TE with
         * two members gives "TE(te1(Started(t1)) te2(STATE))", in the collection's iteration
         * order.
         */
        private String getEntityInfoValue(String groupName, Collection<? extends EntityInfo> entityInfo) {
            StringBuilder exceptionInfo = new StringBuilder();
            if (!entityInfo.isEmpty()) {
                exceptionInfo.append(groupName).append(EntityInfo.ELEMENT_BEGIN);
                Iterator<? extends EntityInfo> nodesIterator = entityInfo.iterator();
                while (nodesIterator.hasNext()) {
                    EntityInfo nodeStateInfo = nodesIterator.next();
                    exceptionInfo.append(nodeStateInfo.getReturnMessage());
                    if (nodesIterator.hasNext()) {
                        exceptionInfo.append(EntityInfo.ELEMENT_GROUP_SEPARATOR);
                    }
                }
                exceptionInfo.append(EntityInfo.ELEMENT_END);
            }
            return exceptionInfo.toString();
        }
    }

}
