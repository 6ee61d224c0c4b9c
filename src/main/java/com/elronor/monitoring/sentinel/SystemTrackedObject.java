/*
 * Builds a column-keyed record of tracked-object data for sending over a Sentinel bus. Callers add
 * values through put, which converts each value to the form its SentinelDataType asks for and
 * appends it to the SourceData record held in a protected field. get reads one column back and
 * convertToHashMap hands the whole record over as a string map. The public name and _TYPE constant
 * pairs say which column to fill and which type to pass to put for it, and two shared formatters
 * render DATE and TIME columns as text.
 */
package com.elronor.monitoring.sentinel;

import com.elronor.alerts.DataElement;
import com.elronor.alerts.DataType;
import com.elronor.alerts.SentinelTime;
import com.elronor.alerts.SourceData;
import com.elronor.util.SafeSimpleDateFormat;

import java.util.Date;
import java.util.HashMap;

import org.apache.log4j.Logger;

public abstract class SystemTrackedObject {

  private static final Logger logger = Logger.getLogger(SystemTrackedObject.class);

  /**
   * Static, so all instances and subclasses share it; it turns a Date into four-digit year,
   * two-digit month and two-digit day joined by dashes, dropping the time of day.
   */
  public static final SafeSimpleDateFormat SENTINEL_FORMAT_DATE =
      new SafeSimpleDateFormat("yyyy-MM-dd");
  public static final SafeSimpleDateFormat SENTINEL_FORMAT_TIME =
      new SafeSimpleDateFormat("HH:mm:ss");

  /**
   * The one record that put, setValue, get and convertToHashMap all work on; the constructor
   * creates it, so it is non-null unless a subclass replaces it.
   */
  protected SourceData sourceData;

  // Local enum data types for use with put(). Effectively takes DataType and
  // breaks String into FixedString, VariableString, and LongString.
  public enum SentinelDataType {
    /**
     * put treats all three string kinds the same way: no length limit is applied to any of them.
     */
    FIXED_STRING,
    VARIABLE_STRING,
    LONG_STRING,
    LONG,
    DOUBLE,
    DATE,
    TIME
  }

  /** Construct an empty SystemTracking object. */
  public SystemTrackedObject() {
    if (logger.isDebugEnabled()) {
      logger.debug("Instantiated");
    }
    sourceData = new SourceData(null);
  }

  public SourceData getSourceData() {
    return sourceData;
  }

  /**
   * Add a column and value pair to the source data record.
   *
   * @param columnName The column name.
   * @param value The value.
   * @param columnType The datatype of the value.
   */
  public void put(String columnName, Object value, SentinelDataType columnType) {

    // A null value is dropped without a message, so the column is left out rather than stored
    // empty.
    if (value == null) {
      return;
    }

    switch (columnType) {
      case FIXED_STRING:
      case VARIABLE_STRING:
      case LONG_STRING:
        // Any non-String value is turned into text by concatenation, so a Long 42 is stored as
        // "42".
        if (!(value instanceof String)) {
          value = "" + value;
        }
        // An empty string is skipped just like null, so no column ever holds an empty string
        // through put.
        if (((String) value).length() > 0) {
          sourceData.appendData(columnName, (String) value);
        }
        break;
      case LONG:
        // Other types go through their text form, so Integer 8080 becomes 8080L; text that is not
        // a whole number, such as "12.5", makes Long.valueOf throw NumberFormatException, which
        // put does not catch.
        if (!(value instanceof Long)) {
          value = Long.valueOf("" + value);
        }
        sourceData.appendData(columnName, (Long) value);
        break;
      case DOUBLE:
        // Same conversion as LONG, so "3" becomes 3.0; text that does not parse as a number throws
        // NumberFormatException out of put.
        if (!(value instanceof Double)) {
          value = Double.valueOf("" + value);
        }
        sourceData.appendData(columnName, (Double) value);
        break;
      case DATE:
        // The value must be a Date; any other type throws ClassCastException.
        sourceData.appendData(columnName, SENTINEL_FORMAT_DATE.format((Date) value));
        break;
      case TIME:
        // A SentinelTime is appended as an object, while a plain Date is wrapped in a SentinelTime
        // from its millisecond count and stored as hour:minute:second text, so the two paths store
        // different kinds of value.
        if (value instanceof SentinelTime) {
          sourceData.appendData(columnName, (SentinelTime) value);
        } else {
          sourceData.appendData(
              columnName, SENTINEL_FORMAT_TIME.format(new SentinelTime(((Date) value).getTime())));
        }
        break;
      // Every enum constant has a case above, so this runs only if SentinelDataType gains a
      // constant without a matching case; the value is then dropped with a warning.
      default:
        logger.warn("Unknown SentinelDataType enum value: " + columnType);
        break;
    }
  }

  /** Sets a value of a String data type. This is safe to use with Sentinel. */
  public void setValue(String key, String value) {
    // Unlike put, no null or empty-string check is made here; the value goes to the record typed
    // as DataType.String.
    sourceData.setValue(key, DataType.String, value);
  }

  /** Convenience method to avoid exposing nested classes. */
  public Object get(String columnName) {
    // Returns null both for a column never added, including values put dropped as null or empty,
    // and for a stored element whose value is null.
    DataElement de = sourceData.getData(columnName);
    if (de != null) {
      return de.getValue();
    } else {
      return null;
    }
  }

  /**
   * All SystemTrackedObject derived classes need some method to convert to HashMap for sending over
   * the Sentinel "bus".
   *
   * @return The HashMap of data.
   */
  public HashMap<String, String> convertToHashMap() {
    // The string form of Long, Double and SentinelTime values is decided by
    // SourceData.convertToMap.
    return sourceData.convertToMap();
  }

  // Map of all SourceData column names & data types.
  public static final String TRACKED_OBJECT_NAME = "TRACKED_OBJECT_NAME";
  /**
   * Each column-name constant is followed by a _TYPE constant to pass with it to put; for example
   * put(AGENT_IP_PORT, 8080, AGENT_IP_PORT_TYPE) stores the port as a Long.
   */
  public static final SentinelDataType TRACKED_OBJECT_NAME_TYPE = SentinelDataType.VARIABLE_STRING;

  public static final String TRACKED_OBJECT_VERSION = "TRACKED_OBJECT_VERSION";
  public static final SentinelDataType TRACKED_OBJECT_VERSION_TYPE =
      SentinelDataType.VARIABLE_STRING;

  public static final String AGENT_IP_ADDR = "AGENTIPADDR";
  public static final SentinelDataType AGENT_IP_ADDR_TYPE = SentinelDataType.VARIABLE_STRING;

  public static final String AGENT_IP_PORT = "AGENTIPPORT";
  public static final SentinelDataType AGENT_IP_PORT_TYPE = SentinelDataType.LONG;

  public static final String CYCLE_ID = "CYCLEID";
  public static final SentinelDataType CYCLE_ID_TYPE = SentinelDataType.VARIABLE_STRING;

  public static final String INTERNAL_STATE = "INTERNALSTATE";
  public static final SentinelDataType INTERNAL_STATE_TYPE = SentinelDataType.LONG;

  public static final String EVENT_DATE = "EVENTDATE";
  /**
   * Date and time columns come in pairs (EVENTDATE with EVENTTIME, DATETIA with TIMETIA, DATEACK
   * with TIMEACK), so one timestamp is put into both columns to record it in full.
   */
  public static final SentinelDataType EVENT_DATE_TYPE = SentinelDataType.DATE;

  public static final String EVENT_ID = "EVENTID";
  public static final SentinelDataType EVENT_ID_TYPE = SentinelDataType.LONG;

  public static final String EVENT_TIME = "EVENTTIME";
  public static final SentinelDataType EVENT_TIME_TYPE = SentinelDataType.TIME;

  public static final String GMT_DIFF = "GMTDIFF";
  public static final SentinelDataType GMT_DIFF_TYPE = SentinelDataType.LONG;

  public static final String IS_ALERT = "ISALERT";
  /**
   * Flag columns such as ISALERT, ISARCHIVED, ISEND and ISEXCEPTION are typed LONG, so a flag must
   * be passed as a number or as text that parses as one.
   */
  public static final SentinelDataType IS_ALERT_TYPE = SentinelDataType.LONG;

  public static final String IS_ARCHIVED = "ISARCHIVED";
  public static final SentinelDataType IS_ARCHIVED_TYPE = SentinelDataType.LONG;

  public static final String IS_END = "ISEND";
  public static final SentinelDataType IS_END_TYPE = SentinelDataType.LONG;

  public static final String IS_EXCEPTION = "ISEXCEPTION";
  public static final SentinelDataType IS_EXCEPTION_TYPE = SentinelDataType.LONG;

  public static final String OBJECT_ID = "OBJECTID";
  public static final SentinelDataType OBJECT_ID_TYPE = SentinelDataType.LONG;

  public static final String PRODUCT_IP_ADDR = "PRODUCTIPADDR";
  public static final SentinelDataType PRODUCT_IP_ADDR_TYPE = SentinelDataType.VARIABLE_STRING;

  public static final String PRODUCT_NAME = "PRODUCTNAME";
  public static final SentinelDataType PRODUCT_NAME_TYPE = SentinelDataType.VARIABLE_STRING;

  public static final String PRODUCT_OS = "PRODUCTOS";
  public static final SentinelDataType PRODUCT_OS_TYPE = SentinelDataType.VARIABLE_STRING;

  public static final String RETURN_CODE = "RETURNCODE";
  public static final SentinelDataType RETURN_CODE_TYPE = SentinelDataType.VARIABLE_STRING;

  public static final String RETURN_MESSAGE = "RETURNMESSAGE";
  public static final SentinelDataType RETURN_MESSAGE_TYPE = SentinelDataType.VARIABLE_STRING;

  public static final String SEVERITY = "SEVERITY";
  public static final SentinelDataType SEVERITY_TYPE = SentinelDataType.LONG;

  public static final String STATE = "STATE";
  public static final SentinelDataType STATE_TYPE = SentinelDataType.VARIABLE_STRING;

  public static final String TEST_LABEL = "TESTLABEL";
  public static final SentinelDataType TEST_LABEL_TYPE = SentinelDataType.VARIABLE_STRING;

  public static final String USER_CHILD_ID = "USERCHILDID";
  public static final SentinelDataType USER_CHILD_ID_TYPE = SentinelDataType.VARIABLE_STRING;

  public static final String USER_NAME = "USERNAME";
  public static final SentinelDataType USER_NAME_TYPE = SentinelDataType.VARIABLE_STRING;

  public static final String USER_OBJECT_ID = "USEROBJECTID";
  public static final SentinelDataType USER_OBJECT_ID_TYPE = SentinelDataType.VARIABLE_STRING;

  public static final String USER_PARENT_ID = "USERPARENTID";
  public static final SentinelDataType USER_PARENT_ID_TYPE = SentinelDataType.VARIABLE_STRING;

  public static final String DATE_TIA = "DATETIA";
  public static final SentinelDataType DATE_TIA_TYPE = SentinelDataType.DATE;

  public static final String TIME_TIA = "TIMETIA";
  public static final SentinelDataType TIME_TIA_TYPE = SentinelDataType.TIME;

  public static final String USER_TIA = "USERTIA";
  public static final SentinelDataType USER_TIA_TYPE = SentinelDataType.VARIABLE_STRING;

  public static final String DATE_ACK = "DATEACK";
  public static final SentinelDataType DATE_ACK_TYPE = SentinelDataType.DATE;

  public static final String TIME_ACK = "TIMEACK";
  public static final SentinelDataType TIME_ACK_TYPE = SentinelDataType.TIME;

  public static final String USER_ACK = "USERACK";
  public static final SentinelDataType USER_ACK_TYPE = SentinelDataType.VARIABLE_STRING;

  public static final String COMMENT_ACK = "COMMENTACK";
  public static final SentinelDataType COMMENT_ACK_TYPE = SentinelDataType.VARIABLE_STRING;

  public static final String DST_EVENT_ID = "DSTEVENTID";
  public static final SentinelDataType DST_EVENT_ID_TYPE = SentinelDataType.LONG;

  public static final String UPDATE_LABEL = "UPDATELABEL";
  public static final SentinelDataType UPDATE_LABEL_TYPE = SentinelDataType.VARIABLE_STRING;
}
