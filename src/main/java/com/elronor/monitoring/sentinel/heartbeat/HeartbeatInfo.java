/*
 * Base class that builds one heartbeat as a map of string settings, with keys such as CYCLEID,
 * ProductId, Delay, EVENTDATE, STATE and RETURNMESSAGE. The constructor fills the map at once by
 * calling the populate steps in a fixed order, so getSettings returns a complete map after
 * construction. Subclasses must supply the cycle id and the state and may override the other
 * steps. EntityInfo and NodeStateInfo give monitored members a common shape and format them as
 * name(state(...)) text.
 */
package com.elronor.monitoring.sentinel.heartbeat;

import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.cluster.management.NodeId;
import com.dalrolia.cluster.management.State;
import com.elronor.clustercontroller.license.LicenseManager;
import com.elronor.monitoring.sentinel.HeartbeatTrackedObject;
import com.elronor.monitoring.sentinel.SentinelConfig;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

abstract class HeartbeatInfo {
    
    /**
     * Longest RETURNMESSAGE stored; a longer message is cut to exactly this many characters.
     */
    private static final int RETURN_MESSAGE_MAX_COLUMN_SIZE = 250;
    
    /**
     * Alert sets ISALERT to 1, Warn sets ISEXCEPTION to 1, and Active sets both to 0.
     */
    protected enum SystemState {
        Alert, Warn, Active
    }

    protected SentinelConfig sentinelConfig;
    
    /**
     * Filled during construction and returned directly by getSettings, not copied.
     */
    protected HashMap<String, String> settings = new HashMap<String, String>();
    
    public HeartbeatInfo(SentinelConfig sentinelConfig) {
        this.sentinelConfig = sentinelConfig;
        // Runs overridable methods from the base constructor, so overrides run before any subclass
        // constructor body and may rely only on static fields or an enclosing instance's fields.
        buildSettings();
    }
    
    /**
     * The steps run in this order, and any step that puts a key already present replaces the
     * earlier value.
     */
    private void buildSettings() {
        populateCycleId();
        populateProductInfo();
        populateDelay();
        populateDateTime();
        populateState();
    }
    
    protected abstract void populateCycleId();
    
    protected void populateProductInfo() {
        NodeId localNodeId = ClusterInfo.getInstance().getLocalNodeId();
        String nodeAddress = localNodeId.getHostName();
        // On an activator node the host name also serves as ProductId; otherwise the cluster node
        // name is used.
        String nodeName = LicenseManager.getInstance().isActivator() ? nodeAddress : localNodeId.getName();
        settings.put("ProductId", nodeName);
        settings.put("PRODUCTIPADDR", nodeAddress);
        settings.put("PRODUCTIPADDR", nodeAddress);
    }
    
    protected void populateDateTime() {
        // One Date feeds both fields, so EVENTDATE and EVENTTIME describe the same instant.
        Date date = new Date();
        String formattedDate = HeartbeatTrackedObject.SENTINEL_FORMAT_DATE.format(date);
        String formattedTime = HeartbeatTrackedObject.SENTINEL_FORMAT_TIME.format(date);
        settings.put("EVENTDATE", formattedDate);
        settings.put("EVENTTIME", formattedTime);
    }
    
    protected void populateDelay() {
        settings.put("Delay", Integer.toString(sentinelConfig.getHeartbeatDelay()));
    }
    
    protected abstract void populateState();
    
    /**
     * Sets the three state flags together so they stay consistent; for example, Warn gives
     * STATE=Warn, ISALERT=0, ISEXCEPTION=1.
     */
    protected void populateAlertAndExceptionSettings(SystemState systemState,
                    String returnMessage) {
        settings.put("STATE", systemState.name());
        settings.put("ISALERT",
                                 String.valueOf((SystemState.Alert == systemState) ? 1 : 0));
        settings.put("ISEXCEPTION",
                                 String.valueOf((SystemState.Warn == systemState) ? 1 : 0));
        // A null message leaves RETURNMESSAGE out; a 300-character message is stored as its first
        // 250 characters.
        if (returnMessage != null) {
            settings.put("RETURNMESSAGE",
                                     (returnMessage.length() < RETURN_MESSAGE_MAX_COLUMN_SIZE) ? returnMessage
                                                                                               : returnMessage.substring(0,
                                                                                                                         RETURN_MESSAGE_MAX_COLUMN_SIZE));
        }
    }
    
    public HashMap<String, String> getSettings() {
        return settings;
    }
    
    /**
     * Common shape for a monitored member, so getEntityInfoValue can format trading engine and
     * integrator members the same way.
     */
    protected abstract class EntityInfo {
        
        protected static final String ELEMENT_BEGIN = "(";
        protected static final String ELEMENT_END = ")";
        protected static final String ELEMENT_SEPARATOR = ",";
        protected static final String ELEMENT_GROUP_SEPARATOR = " ";
        
        protected String name;
        
        protected abstract boolean shouldTriggerException();
        
        protected abstract boolean isStarted();
        
        protected abstract boolean isThrottled();
        
        protected abstract String getReturnMessage();
        
    }
        
    /**
     * Cluster node view: started means State.Started, and throttled means at least one engaged
     * throttler name is present.
     */
    protected class NodeStateInfo extends EntityInfo {
        
        protected static final String TYPE_TE = "TE";
        
        protected State state;
        protected HashSet<String> engagedSystemThrottlers = new HashSet<String>();
        
        
        protected NodeStateInfo() {
            super();
        }
        
        /**
         * A member is reported when it is throttled or not started, so a started node with one
         * engaged throttler is still reported.
         */
        protected boolean shouldTriggerException() {
            return isThrottled() || !isStarted();
        }
        
        protected boolean isStarted() {
            return state == State.Started;
        }
        
        protected boolean isThrottled() {
            return !engagedSystemThrottlers.isEmpty();
        }
        
        /**
         * For example, name "te1", state Started and throttlers t1 and t2 give
         * "te1(Started(t1,t2))", with throttlers in HashSet iteration order; with no throttlers it
         * gives "te1(Started)".
         */
        protected String getReturnMessage() {
            StringBuilder sentinelInfo = new StringBuilder();
            // name(state)
            // name(state(throttler1,throttler2,...))
            sentinelInfo.append(name).append(ELEMENT_BEGIN);
            sentinelInfo.append(state.name());
            if (!engagedSystemThrottlers.isEmpty()) {
                sentinelInfo.append(ELEMENT_BEGIN);
                Iterator<String> engagedThrottlersIterator = engagedSystemThrottlers.iterator();
                while (engagedThrottlersIterator.hasNext()) {
                    sentinelInfo.append(engagedThrottlersIterator.next());
                    if (engagedThrottlersIterator.hasNext()) {
                        sentinelInfo.append(ELEMENT_SEPARATOR);
                    }
                }
                sentinelInfo.append(ELEMENT_END);
            }
            sentinelInfo.append(ELEMENT_END);
            return sentinelInfo.toString();
        }
        
    }

}
