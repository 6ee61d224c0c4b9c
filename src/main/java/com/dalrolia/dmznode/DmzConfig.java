/*
 * Holds DMZ node settings in one eagerly created instance. The node name and forward timeout come
 * from DmzConstants, while the outbound-proxy and security-termination flags are stored under
 * system property keys and read back with false passed as the default. useOutProxy(isIntegration,
 * host) makes the per-host proxy decision by running ordered checks: integration flag, stored
 * proxy flag, the NonProxyHost list, then whether the DMZ agent is XSR-based. The first failing
 * check returns false, and so does a failure to obtain the agent.
 */
package com.dalrolia.dmznode;

import com.elronor.common.system.SystemProperties;

import org.apache.log4j.Logger;

public class DmzConfig {

    private static Logger logger = Logger.getLogger("com.dalrolia.dmznode.DmzConfig");

    /**
     * Created when the class loads, and the private constructor blocks other instances, so every
     * caller of getInstance shares this object.
     */
    private static DmzConfig instance = new DmzConfig();

    private String name = DmzConstants.DMZ_NODE_U;

    /**
     * Nothing in the class reassigns this field, so it stays at the 45 seconds copied from
     * DmzConstants.
     */
    private int syncFwdTimeoutSecs = DmzConstants.SYNC_FWD_TIMEOUT_SECS;

    public static DmzConfig getInstance() {
        return instance;
    }

    private DmzConfig() {
    }

    public void setOutProxy(boolean useOutProxy) {
        SystemProperties.setValue("dmzNode.useOutProxy", useOutProxy);
    }

    public boolean useOutProxy() {
        return SystemProperties.getValueAsBoolean("dmzNode.useOutProxy", Boolean.parseBoolean("false"));
    }

    public boolean useOutProxy(boolean isIntegration, String host) {

        // The cheap checks run first, so the later non-proxy lookup and agent lookup are skipped
        // for integration servers or when proxying is off.
        if (isIntegration) {
            if (logger.isDebugEnabled()) {
                logger.debug("Not proxying connection to " + host + " because it is an integration server");
            }
            return false;
        }

        if (!useOutProxy()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Not proxying connection to " + host + " because DMZ outbound proxying is disabled in the db");
            }
            return false;
        }

        if (NonProxyHost.isNonProxyHost(host)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Not proxying connection to " + host + " because it matches an entry in the NonProxyHosts table");
            }
            return false;
        }

        // A DmzException from the agent lookup is logged as an error and treated as "do not proxy"
        // rather than passed to the caller.
        try {
            if (DmzAgentFactory.getInstance().getAgent().isXsr()) {
                return true;
            }
            else {
                if (logger.isDebugEnabled()) {
                    logger.debug("Not proxying connection to " + host + " because DMZ agent is not XSR-based");
                }
                return false;
            }
        }
        catch (DmzException e) {
            logger.error("Not proxying connection to " + host + " because could not get DMZ agent instance", e);
            return false;
        }
    }
    
    public int getSyncFwdTimeoutSecs() {
        return this.syncFwdTimeoutSecs;
    }
    
    public String getU() {
        return name;
    }

    public void setOutboundSecurityTerminateInDmz(boolean shouldTerminate) {
        SystemProperties.setValue("dmzNode.shouldOutSecurityTerminateInDmz", shouldTerminate);
    }

    public boolean shouldOutboundSecurityTerminateInDmz() {
        return SystemProperties.getValueAsBoolean("dmzNode.shouldOutSecurityTerminateInDmz", Boolean.parseBoolean("false"));
    }

}
