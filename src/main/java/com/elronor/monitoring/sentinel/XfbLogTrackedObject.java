package com.elronor.monitoring.sentinel;

import com.dalrolia.cluster.management.ClusterInfo;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventLevel;

import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Class that represents a tracked object's data elements.
 *
 * <p>The static fields correspond to the fields that must be supplied to the "CreateEventTag"
 * method of the depositor. The data passed in the CreateEventTag method must correspond to the
 * attribute labels defined in the XFB Log.XFT schema.
 */
public class XfbLogTrackedObject extends SystemTrackedObject {

  private static final Logger logger = Logger.getLogger(XfbLogTrackedObject.class);

  // Valid XFBLog fields
  public static final String TRACKED_OBJECT_NAME = "XFBLog";
  public static final String TRACKED_OBJECT_VERS = "3.3";

  public static final String APPLICATION_NAME = "ApplicationName";
  public static final String CODE_MSG = "CodeMsg";
  public static final String IDENT_MSG = "IdentMsg";
  public static final String MONITOR = "Monitor";
  public static final String PRODUCT = "Product";
  public static final String REC_DATE = "RecDate";
  public static final String REC_TIME = "RecTime";
  public static final String SEVERITY_CLASS = "SeverityClass";
  public static final String SESSION_TAG = "SessionTag";
  public static final String TRANSFER_TAG = "TransferTag";
  public static final String ISALERT = "IsAlert";

  /**
   * Logs a message to the Sentinel Bus.
   *
   * <p>Nothing is sent when no Sentinel connector is available.
   *
   * @param event The event to be logged.
   */
  public static void logEvent(Event event) {

    // Connection settings are read on every call, so host and port changes apply to the next
    // event.
    SentinelConfig sentinelConfig = SentinelConfig.getInstance();
    String host = sentinelConfig.getPrimaryHost();
    int port = sentinelConfig.getPrimaryPort();
    String backupHost = sentinelConfig.getSecondaryHost();
    int backupPort = sentinelConfig.getSecondaryPort();

    SentinelConnector connector =
        SentinelConnectorManager.getSentinelConnector(host, port, backupHost, backupPort);
    // If no SentinelConnector is available then no messages are sent to the Sentinel bus.
    if (connector == null) {
      return;
    }

    // Filled directly rather than through put(), so no null or empty filtering happens. If the
    // node name property is unset, ApplicationName is stored as null.
    HashMap<String, String> hmp = new HashMap<String, String>();
    hmp.put(APPLICATION_NAME, System.getProperty("dalrolia.cluster.node.name"));
    hmp.put(MONITOR, "INTR");
    hmp.put(PRODUCT, "INTR");

    // Format the date & time fields, to a resolution of seconds.
    String recDate = SENTINEL_FORMAT_DATE.format(event.getTimestamp());
    String recTime = SENTINEL_FORMAT_TIME.format(event.getTimestamp());
    // The same date and time fill both the generic EVENT columns and the XFB Rec columns.
    hmp.put(EVENT_DATE, recDate);
    hmp.put(EVENT_TIME, recTime);
    hmp.put(REC_DATE, recDate);
    hmp.put(REC_TIME, recTime);

    // Transform event level to XFB log severity (e.g. ERROR -> EM)
    hmp.put(SEVERITY_CLASS, mapSeverity(safeSubstring(event.getEventLevel().getName(), 10)));
    // If the severity level indicates an alert, set the isalert variable to true.
    hmp.put(ISALERT, isAlert(hmp.get(SEVERITY_CLASS)));
    // The event type number in hex, kept to at most 10 characters.
    hmp.put(IDENT_MSG, safeSubstring(event.getEventType().getNumberAsHexString(), 10));

    // Longer messages are cut to their first 250 characters rather than rejected.
    hmp.put(RETURN_MESSAGE, safeSubstring(getReturnMessage(event), 250));

    String productIPAddr = ClusterInfo.getInstance().getLocalNodeId().getHostName();
    hmp.put(PRODUCT_IP_ADDR, productIPAddr);

    connector.sendEvent(
        XfbLogTrackedObject.TRACKED_OBJECT_NAME, XfbLogTrackedObject.TRACKED_OBJECT_VERS, hmp);
  }

  /** Maps the name of an event level to the XFB severity codes for the XFBLog. */
  private static String mapSeverity(String value) {

    if (value == null) {
      return null;
    }

    // Matching uses the name after it is cut to 10 characters. A name that is unmatched, or longer
    // than 10 characters, yields "?", which isAlert treats as no alert.
    if (EventLevel.ERROR.getName().equals(value)) {
      return "EM";
    } else if (EventLevel.WARNING.getName().equals(value)) {
      return "AV";
    } else if (EventLevel.HIGH.getName().equals(value)) {
      return "IG";
    } else if (EventLevel.LOW.getName().equals(value)) {
      return "IP";
    }

    return "?";
  }

  private static String isAlert(String value) {

    // Only "EM", which comes from ERROR, counts as an alert. Null and every other code give "0".
    if (value == null) {
      return "0";
    }

    if (value.equals("EM")) {
      return "1";
    }
    return "0";
  }

  /**
   * Converts an Event to a human readable message suitable for logging.
   *
   * @param event The event.
   * @return The message.
   */
  private static String getReturnMessage(Event event) {

    StringBuilder sb = new StringBuilder();
    sb.append(event.getEventType().getName()).append(": ");

    // A missing part is left out, but both separators always remain. With no metadata and no
    // extended content, type "X" gives "X:  ".
    if (event.getMetadataContent() != null) {
      sb.append(event.getMetadataContent().getXFBLogMessage());
    }
    sb.append(" ");
    if (event.getExtendedContent() != null) {
      sb.append(event.getExtendedContent().toString());
    }
    return sb.toString();
  }

  private static String safeSubstring(String value, int length) {

    // Null passes through unchanged. A 12-character value with length 10 keeps its first 10
    // characters.
    if (value != null && value.length() > length) {
      return value.substring(0, length);
    }

    return value;
  }
}
