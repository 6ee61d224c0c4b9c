// SSH replacement (no registry serves the original library): logs server events.
package com.maverick.nio;

import org.apache.log4j.Logger;

public class EventLog {

    private static final Logger logger = Logger.getLogger("com.maverick.nio.EventLog");

    public static void LogEvent(Object source, String message) {
        logger.info(source.getClass().getSimpleName() + ": " + message);
    }

    public static void LogEvent(Object source, String message, Throwable cause) {
        logger.error(source.getClass().getSimpleName() + ": " + message, cause);
    }
}
