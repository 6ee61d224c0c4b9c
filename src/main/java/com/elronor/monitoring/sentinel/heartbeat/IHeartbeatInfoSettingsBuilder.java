/*
 * Contract for turning a SentinelConfig into a heartbeat settings map; the B2Bi, Interchange and
 * Secure Relay builders implement it.
 */
package com.elronor.monitoring.sentinel.heartbeat;

import com.elronor.monitoring.sentinel.SentinelConfig;

import java.util.HashMap;

public interface IHeartbeatInfoSettingsBuilder {

    HashMap<String, String> build(SentinelConfig sentinelConfig);

}
