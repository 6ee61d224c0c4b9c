package com.elronor.monitoring.sentinel;

import org.apache.log4j.Logger;

/**
 * A basic HeartbeatTrackedObject is responsible for reporting the health (via other tracked objects)
 * of a running service (a B2BiNode or the SecureRelay service).
 *
 * @see com.elronor.monitoring.sentinel.heartbeat.B2BiHeartbeatInfoSettingsBuilder
 */
public class HeartbeatTrackedObject extends SystemTrackedObject {

    private static final Logger logger = Logger.getLogger(HeartbeatTrackedObject.class);

    /**
     * Name and version passed to sendEvent with every heartbeat map, identifying the event type to
     * Sentinel.
     */
    public static final String TRACKED_OBJECT_NAME = "HeartBeat";
    public static final String TRACKED_OBJECT_VERS = "1.0";

    public static final String PRODUCT_ID = "ProductId";
    public static final String DELAY      = "Delay";
}
