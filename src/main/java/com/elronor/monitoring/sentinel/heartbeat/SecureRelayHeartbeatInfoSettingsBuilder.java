/*
 * Builds the heartbeat for a Secure Relay DMZ node, which always reports STATE Active and adds no
 * alert, exception or return message entries. ProductId is the DMZ node's external host with an
 * "_sr" suffix, PRODUCTIPADDR is the local cluster host name, and CYCLEID is the startup time
 * passed to the constructor.
 */
package com.elronor.monitoring.sentinel.heartbeat;

import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.dmznode.DmzNode;
import com.elronor.monitoring.sentinel.SentinelConfig;

import java.util.HashMap;

public class SecureRelayHeartbeatInfoSettingsBuilder implements IHeartbeatInfoSettingsBuilder {

	private DmzNode dmzNode;
	private long startupTime;

	public SecureRelayHeartbeatInfoSettingsBuilder(DmzNode dmzNode, long startupTime) {
		this.dmzNode = dmzNode;
		this.startupTime = startupTime;
	}

	@Override
	public HashMap<String, String> build(SentinelConfig sentinelConfig) {
		return new SecureRelayHeartbeatInfo(sentinelConfig).getSettings();
	}

	/**
	 * Not static, so its overrides, which the base constructor calls, can read the builder's
	 * dmzNode and startupTime; both are set before build can run.
	 */
	private class SecureRelayHeartbeatInfo extends HeartbeatInfo {

		public SecureRelayHeartbeatInfo(SentinelConfig sentinelConfig) {
			super(sentinelConfig);
		}

		@Override
		protected void populateState() {
			settings.put("STATE", SystemState.Active.name());
		}
		
		@Override
        protected void populateProductInfo() {
            String dmzHostName = dmzNode.getExternalHost();
            String dmzNodeName = dmzHostName + "_sr";
            
            String localHostName = ClusterInfo.getInstance().getLocalNodeId().getHostName();
            
            settings.put("ProductId", dmzNodeName);
            settings.put("PRODUCTIPADDR", localHostName);
            settings.put("PRODUCTIPADDR", localHostName);
        }
		
		@Override
		protected void populateCycleId() {
			settings.put("CYCLEID", String.valueOf(startupTime));
		}
		
	}

}
