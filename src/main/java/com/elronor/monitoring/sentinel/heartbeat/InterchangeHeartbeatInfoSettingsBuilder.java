/*
 * Builds the heartbeat for an Interchange node from local state only: the cycle id is the local
 * node's start time, and the state reflects this node's engaged system throttles. When any
 * throttle checker is engaged, the node is described as a started NodeStateInfo carrying those
 * checker names and is reported with Warn. When none is engaged, populateState adds nothing, so
 * the map has no STATE, ISALERT, ISEXCEPTION or RETURNMESSAGE entries.
 */
package com.elronor.monitoring.sentinel.heartbeat;

import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.cluster.management.State;
import com.elronor.monitoring.sentinel.SentinelConfig;
import com.elronor.tradingengine.throttle.SystemThrottle;

import java.util.HashMap;
import java.util.Map;

public class InterchangeHeartbeatInfoSettingsBuilder implements IHeartbeatInfoSettingsBuilder {

	@Override
	public HashMap<String, String> build(SentinelConfig sentinelConfig) {
		return new InterchangeHeartbeatInfo(sentinelConfig).getSettings();
	}

	private static class InterchangeHeartbeatInfo extends HeartbeatInfo {

		public InterchangeHeartbeatInfo(SentinelConfig sentinelConfig) {
			super(sentinelConfig);
		}

		@Override
		protected void populateState() {
			Map<String, String> throttleInfo = SystemThrottle.getInstance()
					.getEngagedSystemThrottleCheckers();
			if (!throttleInfo.isEmpty()) {
				NodeStateInfo nodeStateInfo = new NodeStateInfo();
				nodeStateInfo.name = ClusterInfo.getInstance().getLocalNodeId()
						.getName();
				// Set to Started because the report is built only when throttles are engaged, so
				// the message reads, for example, "node1(Started(checkerA))".
				nodeStateInfo.state = State.Started;
				nodeStateInfo.engagedSystemThrottlers.addAll(throttleInfo
						.keySet());
				populateAlertAndExceptionSettings(SystemState.Warn,
						nodeStateInfo.getReturnMessage());
			}
		}

		@Override
		protected void populateCycleId() {
			String cycleId = String.valueOf(ClusterInfo.getInstance()
					.getLocalNodeId().getStartTime());
			settings.put("CYCLEID", cycleId);
		}
	}
}
