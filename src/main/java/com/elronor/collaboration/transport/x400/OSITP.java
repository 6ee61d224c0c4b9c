package com.elronor.collaboration.transport.x400;

import com.elronor.lang.Copyable;
import com.elronor.persistence.AbstractPersistableObject;

import java.io.Externalizable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.openjpa.enhance.FieldConsumer;
import org.apache.openjpa.enhance.FieldSupplier;
import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.RedefinitionHelper;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.util.InternalException;
import org.apache.openjpa.util.LongId;

/**
 * <code>OSITP</code> holds the OSITP transport information.
 */
 @Entity
 @Table(name = "X400OSITPs")
 @edu.umd.cs.findbugs.annotations.SuppressWarnings(
         value = { "UWF_UNWRITTEN_FIELD", "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL" },
         justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
 public class OSITP extends AbstractPersistableObject implements Copyable, PersistenceCapable,
     Externalizable {

  /** The default X.25 (gateway) call user data as binary string. */
  public static final String DEFAULT_X25_CALL_USER_DATA = "03010100";

  /** The default X.25 minimum poll interval in miliseconds. */
  public static final int DEFAULT_X25_MIN_POLL_INTERVAL = 0;

  /** The default X.25 maximum poll interval in miliseconds. */
  public static final int DEFAULT_X25_MAX_POLL_INTERVAL = 500;

  /** The default X.25 increment poll interval in miliseconds. */
  public static final int DEFAULT_X25_POLL_INCREMENT = 40;

  /** The default X.25 log level. */
  public static final int DEFAULT_X25_LOG_LEVEL = 1;


  // Primary key assigned on insert; it is 0 until then. It has index 1 in pcFieldNames and is
  // excluded from equals and hashCode.
  @Column(name = "OID")
  @Id
  @GeneratedValue
  private long jpaId;

  // Optimistic version column. pcIsDetached treats a nonzero value as proof that the object was
  // loaded.
  @Version
  @Column(name = "JdoVersion")
  private int jpaVersion;

  /** The local OSITP port */
  @Column(name = "OsitpPort")
  private int ositpPort;

  /** The default port to use for RFC1006 transport. */
  public static final int DEFAULT_RFC1006_PORT = 102;

  /**
   * The port to use for transport over RFC1006.
   * @serial
   */
  @Column(name = "Rfc1006Port")
  private int rfc1006Port = DEFAULT_RFC1006_PORT;

  /**
   * Indicator if RFC1006 is supported by X.400
   * @serial
   */
  @Column(name = "RFC1006Present")
  protected boolean rfc1006Present = true;

  /**
   * Indicator if X.25 is supported by X.400
   * @serial
   */
  @Column(name = "X25GWPresent")
  private boolean x25GWPresent = false;

  /**
   * The port to use for transport over X.25 (gateway).
   * @serial
   */
  @Column(name = "X25GWPort")
  private int x25GWPort;

  /**
   * The inbound X.25 (gateway) address.
   * @serial
   */
  @Column(name = "X25InboundAddress")
  private String x25InboundAddress;

  /**
   * The outbound X.25 (gateway) address.
   * @serial
   */
  @Column(name = "X25OutboundAddress")
  private String x25OutboundAddress;

  /**
   * The X.25 link id.
   * @serial
   */
  @Column(name = "X25LinkId")
  private String x25LinkId;

  /**
   * The X.25 Call User Data to use when making outbound calls.
   *
   * @serial
   */
  @Column(name = "X25CallUserData")
  private String x25CallUserData = DEFAULT_X25_CALL_USER_DATA;

  /**
   * The X.25 minimum poll interval in miliseconds.
   * @serial
   */
  @Column(name = "X25MinPollIntervalMilisecs")
  private int x25MinPollIntervalMilisecs = DEFAULT_X25_MIN_POLL_INTERVAL;

  /**
   * The X.25 maximum poll interval in miliseconds.
   * @serial
   */
  @Column(name = "X25MaxPollIntervalMilisecs")
  private int x25MaxPollIntervalMilisecs = DEFAULT_X25_MAX_POLL_INTERVAL;

  /**
   * The X.25 poll increment in miliseconds.
   * @serial
   */
  @Column(name = "X25PollIncrement")
  private int x25PollIncrement = DEFAULT_X25_POLL_INCREMENT;

  /**
   * The X.25 log level (0-7)
   * @serial
   */
  @Column(name = "X25LogLevel")
  private int x25LogLevel = DEFAULT_X25_LOG_LEVEL;

  /**
   * The X.25 log size.  Set to 0 for an infinitely large log.
   * @serial
   */
  @Column(name = "X25LogSize")
  private int x25LogSize;

  /**
   * The X.25 clean log at startup.
   * @serial
   */
  @Column(name = "X25CleanLogAtStartup")
  private boolean x25CleanLogAtStartup;

  /**
   * The maximum number of connections allowed for this transport.  Must
   * be > 0.
   * @serial
   */
  @Column(name = "MaxTransportConnections")
  private int maxTransportConnections = 32;

  /**
   * The maximum number of network connections allowed for this transport.  Must
   * be > 0.
   * @serial
   */
  @Column(name = "MaxNetworkConnections")
  private int maxNetworkConnections = 32;

  /**
   * The the maxConnectionsResponseTime parameter specifies the number of
   * milliseconds that is to be used on this transport.  This parameter is used to
   * detect lost or non-responding virtual transport connections in the conversations
   * and associations service entities.  The value of the parameter does not change
   * with the number of connections, i.e. it is the same for one or all connections.
   * It can be changed during operation.
   * If a connection to the transport service did not respond during a period which
   * is about three times larger than defined, it will be released.
   * For Ethernet transport services the
   * initial paramter must be larger than 2000 milliseconds and smaller than
   * 120000 milliseconds.  The minimum value is chosen to prevent faulty operation
   * due to the TS1 (AFN) timer.  We suggest a value of 30000 milliseconds for
   * Ethernet transport services.
   * The value of this parameter can be dynamically adapted in order to maintain
   * good response or to reflect the speed of the network.  It should be between the
   * administrated minimum and maximum values of the parameter.
   * @serial
   */
  @Column(name = "MaxConnectionsResponseTime")
  private long maxConnectionsResponseTime = 500000;

  /**
   * This is the period the ACSE is willing to wait for incoming association
   * requests after an A-ASSOCIATE request was invoked.  (ACSE TS1 Timer)
   * @serial
   */
  @Column(name = "Ts1Time")
  private long ts1Time = 1200000;

  /**
   * This is the size of the buffer that sid is willing to allocate to buffer frames
   * received by the transport service.  This parameter is only used as part of the
   * RFC1006 transport.
   * @serial
   */
  @Column(name = "BufferSize")
  private long bufferSize = 24000;

  /**
   * This is the maximum size of TDPUs that should be allocated by the transport
   * service when buffering frames received, e.g. when the framer module is used
   * by the transport service.
   * @serial
   */
  @Column(name = "MaxTDPUSize")
  private long maxTDPUSize = 2048;

  /**
   * Returns the jpaId.
   * @return long
   */
  public long getJpaId() {
    // Read through the accessor so that a managed instance can load the id first.
    return pcGetjpaId(this);
  }

  /**
   * Returns the jpaVersion.
   * @return int
   */
  public int getJpaVersion() {
    return pcGetjpaVersion(this);
  }

  /**
   * Create a copy of this <code>OSITP</code>.
   * @see Copyable#copy()
   */
  public Object copy() {
    // The new instance starts from the field initializers. copyInto then overwrites only the
    // fields it copies, and jpaId and jpaVersion stay unset, so the copy has no persistent
    // identity.
    Object theCopy = new OSITP();
    copyInto(theCopy);
    return theCopy;
  }

  /**
   * Copies internal state into the supplied destination object.
   *
   * @param destination the object to receive the copied state
   */
  public void copyInto(Object destination) {
    // A null destination is ignored. A destination that is not an OSITP throws ClassCastException
    // at the cast below.
    if (destination == null) {
      return;
    }

    OSITP theCopy = (OSITP) destination;
    // Values are written through the pcSet accessors, so a managed destination's state manager
    // sees each change. Only these twenty-one fields are copied; all other fields of the
    // destination keep the values they already held.
    pcSetositpPort(theCopy, pcGetositpPort(this));
    pcSetmaxTransportConnections(theCopy, pcGetmaxTransportConnections(this));
    pcSetmaxConnectionsResponseTime(theCopy, pcGetmaxConnectionsResponseTime(this));
    pcSetmaxNetworkConnections(theCopy, pcGetmaxNetworkConnections(this));
    pcSetts1Time(theCopy, pcGetts1Time(this));
    pcSetbufferSize(theCopy, pcGetbufferSize(this));
    pcSetmaxTDPUSize(theCopy, pcGetmaxTDPUSize(this));
    pcSetrfc1006Present(theCopy, pcGetrfc1006Present(this));
    pcSetrfc1006Port(theCopy, pcGetrfc1006Port(this));
    pcSetx25GWPort(theCopy, pcGetx25GWPort(this));
    pcSetx25GWPresent(theCopy, pcGetx25GWPresent(this));
    pcSetx25InboundAddress(theCopy, pcGetx25InboundAddress(this));
    pcSetx25OutboundAddress(theCopy, pcGetx25OutboundAddress(this));
    pcSetx25LinkId(theCopy, pcGetx25LinkId(this));
    pcSetx25CallUserData(theCopy, pcGetx25CallUserData(this));
    pcSetx25MinPollIntervalMilisecs(theCopy, pcGetx25MinPollIntervalMilisecs(this));
    pcSetx25MaxPollIntervalMilisecs(theCopy, pcGetx25MaxPollIntervalMilisecs(this));
    pcSetx25PollIncrement(theCopy, pcGetx25PollIncrement(this));
    pcSetx25LogLevel(theCopy, pcGetx25LogLevel(this));
    pcSetx25LogSize(theCopy, pcGetx25LogSize(this));
    pcSetx25CleanLogAtStartup(theCopy, pcGetx25CleanLogAtStartup(this));
  }

  /**
   * Return the rfc1006Port.
   *
   * @return int
   */
  public int getRfc1006Port() {
    return pcGetrfc1006Port(this);
  }

  /**
   * Set the rfc1006Port.
   *
   * @param value the value to set
   */
  public void setRfc1006Port(int value) {
    // A port of 0 or less makes isComplete return false only while rfc1006Present is true.
    pcSetrfc1006Port(this, value);
  }

  /**
   * Return the x25gwPort.
   *
   * @return int
   */
  public int getX25GWPort() {
    return pcGetx25GWPort(this);
  }

  /**
   * Set the x25gwPort.
   *
   * @param value the value to set
   */
  public void setX25GWPort(int value) {
    // A port of 0 or less makes isComplete return false only while x25GWPresent is true.
    pcSetx25GWPort(this, value);
  }

  /**
   * Return the ositpPort.
   *
   * @return int
   */
  public int getOsitpPort() {
    return pcGetositpPort(this);
  }

  /**
   * Set the ositpPort.
   *
   * @param value the value to set
   */
  public void setOsitpPort(int value) {
    pcSetositpPort(this, value);
  }

  /**
   * Return the maxTransportConnections.
   *
   * @return int
   */
  public int getMaxTransportConnections() {
    return pcGetmaxTransportConnections(this);
  }

  /**
   * Set the maxTransportConnections.
   *
   * @param value the value to set
   */
  public void setMaxTransportConnections(int value) {
    // Values of 0 or less are stored, but they make isComplete return false.
    pcSetmaxTransportConnections(this, value);
  }

  /**
   * Return the maxNetworkConnections.
   *
   * @return int
   */
  public int getMaxNetworkConnections() {
    return pcGetmaxNetworkConnections(this);
  }

  /**
   * Set the maxNetworkConnections.
   *
   * @param value the value to set
   */
  public void setMaxNetworkConnections(int value) {
    pcSetmaxNetworkConnections(this, value);
  }

  /**
   * Return the maxConnectionsResponseTime.
   *
   * @return long
   */
  public long getMaxConnectionsResponseTime() {
    return pcGetmaxConnectionsResponseTime(this);
  }

  /**
   * Set the maxConnectionsResponseTime.
   *
   * @param value the value to set
   */
  public void setMaxConnectionsResponseTime(long value) {
    pcSetmaxConnectionsResponseTime(this, value);
  }

  /**
   * Return the ts1Time.
   *
   * @return long
   */
  public long getTs1Time() {
    return pcGetts1Time(this);
  }

  /**
   * Set the ts1Time.
   *
   * @param value the value to set
   */
  public void setTs1Time(long value) {
    pcSetts1Time(this, value);
  }

  /**
   * Return the bufferSize.
   *
   * @return long
   */
  public long getBufferSize() {
    return pcGetbufferSize(this);
  }

  /**
   * Set the bufferSize.
   *
   * @param value the value to set
   */
  public void setBufferSize(long value) {
    pcSetbufferSize(this, value);
  }

  /**
   * Return the maxTDPUSize.
   *
   * @return long
   */
  public long getMaxTDPUSize() {
    return pcGetmaxTDPUSize(this);
  }

  /**
   * Set the maxTDPUSize.
   *
   * @param value the value to set
   */
  public void setMaxTDPUSize(long value) {
    pcSetmaxTDPUSize(this, value);
  }

  /**
   * Return the x25GWPresent.
   *
   * @return boolean
   */
  public boolean isX25GWPresent() {
    return pcGetx25GWPresent(this);
  }

  /**
   * Set the x25GWPresent.
   *
   * @param value the value to set
   */
  public void setX25GWPresent(boolean value) {
    // Clearing both this flag and rfc1006Present makes isComplete return false.
    pcSetx25GWPresent(this, value);
  }

  /**
   * Return the rfc1006Present.
   *
   * @return boolean
   */
  public boolean isRfc1006Present() {
    return pcGetrfc1006Present(this);
  }

  /**
   * Set the rfc1006Present.
   *
   * @param value the value to set
   */
  public void setRfc1006Present(boolean value) {
    pcSetrfc1006Present(this, value);
  }

  /**
   * Return the x25InboundAddress.
   *
   * @return String
   */
  public String getX25InboundAddress() {
    return pcGetx25InboundAddress(this);
  }

  /**
   * Set the x25InboundAddress.
   *
   * @param value the value to set
   */
  public void setX25InboundAddress(String value) {
    pcSetx25InboundAddress(this, value);
  }

  /**
   * Return the x25OutboundAddress.
   *
   * @return String
   */
  public String getX25OutboundAddress() {
    return pcGetx25OutboundAddress(this);
  }

  /**
   * Set the x25OutboundAddress.
   *
   * @param value the value to set
   */
  public void setX25OutboundAddress(String value) {
    pcSetx25OutboundAddress(this, value);
  }

  /**
   * Return the x25LinkId.
   *
   * @return String
   */
  public String getX25LinkId() {
    return pcGetx25LinkId(this);
  }

  /**
   * Set the x25LinkId.
   *
   * @param value the value to set
   */
  public void setX25LinkId(String value) {
    pcSetx25LinkId(this, value);
  }

  /**
   * Returns the X.25 CallUserData.
   *
   * @return String
   */
  public String getX25CallUserData() {
    return pcGetx25CallUserData(this);
  }

  /**
   * Sets the X.25 CallUserData.
   *
   * @param callUserData the new call user data
   */
  public void setX25CallUserData(String callUserData) {
    // null is accepted and is handled null-safely by equals and hashCode.
    pcSetx25CallUserData(this, callUserData);
  }

  /**
   * Returns the X.25 minimum poll interval in miliseconds.
   *
   * @return int
   */
  public int getX25MinPollIntervalMilisecs() {
    return pcGetx25MinPollIntervalMilisecs(this);
  }

  /**
   * Sets the X.25 minimum poll interval in miliseconds.
   *
   * @param millisecs the new minimum poll interval in miliseconds
   */
  public void setX25MinPollIntervalMilisecs(int millisecs) {
    pcSetx25MinPollIntervalMilisecs(this, millisecs);
  }

  /**
   * Returns the X.25 maximum poll interval in miliseconds.
   *
   * @return int
   */
  public int getX25MaxPollIntervalMilisecs() {
    return pcGetx25MaxPollIntervalMilisecs(this);
  }

  /**
   * Sets the X.25 maximum poll interval in miliseconds.
   *
   * @param millisecs the new maximum poll interval in miliseconds
   */
  public void setX25MaxPollIntervalMilisecs(int millisecs) {
    pcSetx25MaxPollIntervalMilisecs(this, millisecs);
  }

  /**
   * Returns the X.25 increment poll interval in miliseconds.
   *
   * @return int
   */
  public int getX25PollIncrement() {
    return pcGetx25PollIncrement(this);
  }

  /**
   * Sets the X.25 increment poll interval in miliseconds.
   *
   * @param millisecs the new increment poll interval in miliseconds
   */
  public void setX25PollIncrement(int millisecs) {
    pcSetx25PollIncrement(this, millisecs);
  }

  /**
   * Returns the X.25 log level.
   *
   * @return int the current log level in the range 0-7
   */
  public int getX25LogLevel() {
    return pcGetx25LogLevel(this);
  }

  /**
   * Sets the X.25 log level.
   *
   * @param logLevel the new log level in the range 0-7
   */
  public void setX25LogLevel(int logLevel) {
    // The 0-7 range is not checked here; any int is stored as given.
    pcSetx25LogLevel(this, logLevel);
  }

  /**
   * Returns the X.25 log size.  A size of 0 indicates an unlimited log.
   *
   * @return long the current log size
   */
  public long getX25LogSize() {
    return pcGetx25LogSize(this);
  }

  /**
   * Sets the X.25 log size.
   *
   * @param bytes the new log size.  0 indicates an unlimited log.
   */
  public void setX25LogSize(int bytes) {
    // Takes an int, while getX25LogSize widens the stored int to long.
    pcSetx25LogSize(this, bytes);
  }

  /**
   * Checks whether the cleanLogAtStartup flag is set.
   *
   * @return boolean the current value
   */
  public boolean isX25CleanLogAtStartup() {
    return pcGetx25CleanLogAtStartup(this);
  }

  /**
   * Sets the cleanLogAtStartup flag to the supplied value.  This value determines whether the
   * X.25 stack will delete it's log file at startup.
   *
   * @param cleanLogAtStartup the new value of the flag
   */
  public void setX25CleanLogAtStartup(boolean cleanLogAtStartup) {
    pcSetx25CleanLogAtStartup(this, cleanLogAtStartup);
  }

  /**
   * @return boolean complete, true if all properties are valid
   */
  public boolean isComplete() {

    // At least one transport, RFC1006 or X.25, must be enabled.
    if (!pcGetrfc1006Present(this) && !pcGetx25GWPresent(this)) {
      return false;
    }

    // A port is only checked for a transport that is enabled. With x25GWPresent false, an
    // x25GWPort of 0 still passes.
    if (pcGetrfc1006Present(this) && pcGetrfc1006Port(this) <= 0) {
      return false;
    }

    if (pcGetx25GWPresent(this) && pcGetx25GWPort(this) <= 0) {
      return false;
    }

    // The remaining checks require strictly positive values. The field initializers satisfy them
    // except ositpPort, which starts at 0, so a new OSITP is incomplete until a port is set. The
    // X.25 strings, poll settings and log settings are not checked.
    if (pcGetositpPort(this) <= 0) {
      return false;
    }

    if (pcGetmaxTransportConnections(this) <= 0) {
      return false;
    }

    if (pcGetmaxConnectionsResponseTime(this) <= 0) {
      return false;
    }

    if (pcGetmaxNetworkConnections(this) <= 0) {
      return false;
    }

    if (pcGetts1Time(this) <= 0) {
      return false;
    }

    if (pcGetbufferSize(this) <= 0) {
      return false;
    }

    if (pcGetmaxTDPUSize(this) <= 0) {
      return false;
    }

    return true;

  }

  /**
   * Checks for equality between this OSITP and the supplied <code>Object</code>.  This
   * method return true if and only if the other <code>Object</code> is an <code>OSITP
   * </code>
   * with identical properties.
   *
   * @param other the other <code>Object</code>
   * @return boolean
   */
  public boolean equals(Object other) {
    // jpaId and jpaVersion are not compared, so two rows with different ids but identical settings
    // are equal. hashCode leaves out the same two fields, which keeps the two methods consistent.
    if (this == other) {
      return true;
    }

    if (!(other instanceof OSITP)) {
      return false;
    }

    // Every read goes through the pcGet accessors, so comparing managed objects may make their
    // state managers load fields.
    OSITP that = (OSITP) other;
    if (pcGetbufferSize(this) != pcGetbufferSize(that)) {
      return false;
    } else if (pcGetrfc1006Port(this) != pcGetrfc1006Port(that)) {
      return false;
    } else if (pcGetx25GWPort(this) != pcGetx25GWPort(that)) {
      return false;
    } else if (pcGetmaxConnectionsResponseTime(this) != pcGetmaxConnectionsResponseTime(that)) {
      return false;
    } else if (pcGetmaxNetworkConnections(this) != pcGetmaxNetworkConnections(that)) {
      return false;
    } else if (pcGetmaxTDPUSize(this) != pcGetmaxTDPUSize(that)) {
      return false;
    } else if (pcGetmaxTransportConnections(this) != pcGetmaxTransportConnections(that)) {
      return false;
    } else if (pcGetositpPort(this) != pcGetositpPort(that)) {
      return false;
    } else if (pcGetrfc1006Present(this) != pcGetrfc1006Present(that)) {
      return false;
    } else if (pcGetts1Time(this) != pcGetts1Time(that)) {
      return false;
    } else if (pcGetx25GWPresent(this) != pcGetx25GWPresent(that)) {
      return false;
    } else if (pcGetx25InboundAddress(this) != null
        ? !pcGetx25InboundAddress(this).equals(pcGetx25InboundAddress(that))
        : pcGetx25InboundAddress(that) != null) {
      return false;
    } else if ((pcGetx25OutboundAddress(this) != null
        ? !pcGetx25OutboundAddress(this).equals(pcGetx25OutboundAddress(that))
        : pcGetx25OutboundAddress(that) != null)) {
      return false;
    } else if ((pcGetx25LinkId(this) != null
        ? !pcGetx25LinkId(this).equals(pcGetx25LinkId(that))
        : pcGetx25LinkId(that) != null)) {
      return false;
    } else if ((pcGetx25CallUserData(this) != null
        ? !pcGetx25CallUserData(this).equals(pcGetx25CallUserData(that))
        : pcGetx25CallUserData(that) != null)) {
      return false;
    } else if ((pcGetx25MinPollIntervalMilisecs(this) != pcGetx25MinPollIntervalMilisecs(that))) {
      return false;
    } else if ((pcGetx25MaxPollIntervalMilisecs(this)
        != pcGetx25MaxPollIntervalMilisecs(that))) {
      return false;
    } else if ((pcGetx25PollIncrement(this) != pcGetx25PollIncrement(that))) {
      return false;
    } else if ((pcGetx25LogLevel(this) != pcGetx25LogLevel(that))) {
      return false;
    } else if ((pcGetx25LogSize(this) != pcGetx25LogSize(that))) {
      return false;
    } else if ((pcGetx25CleanLogAtStartup(this) != pcGetx25CleanLogAtStartup(that))) {
      return false;
    }

    return true;
  }

  /**
   * Computes the hashcode for this object.
   *
   * @return int the computed hashcode.
   */
  public int hashCode() {
    // Standard 17/31 combination over the same 21 fields that equals compares. Arithmetic wraps
    // silently on int overflow, which is fine for a hash.
    int result = 17;
    result = 31 * result + pcGetositpPort(this);
    result = 31 * result + pcGetrfc1006Port(this);
    result = 31 * result + pcGetx25GWPort(this);
    result =
        31 * result + (pcGetx25InboundAddress(this) != null
            ? pcGetx25InboundAddress(this).hashCode() : 0);
    result =
        31 * result + (pcGetx25OutboundAddress(this) != null
            ? pcGetx25OutboundAddress(this).hashCode() : 0);
    result =
        31 * result
        + (pcGetx25LinkId(this) != null ? pcGetx25LinkId(this).hashCode() : 0);
    result =
        31 * result
        + (pcGetx25CallUserData(this) != null
            ? pcGetx25CallUserData(this).hashCode() : 0);
    result = 31 * result + pcGetx25MinPollIntervalMilisecs(this);
    result = 31 * result + pcGetx25MaxPollIntervalMilisecs(this);
    result = 31 * result + pcGetx25PollIncrement(this);
    result = 31 * result + pcGetx25LogLevel(this);
    result = 31 * result + pcGetx25LogSize(this);
    // Booleans count as 1 or 0. Any change to this mapping must match for both presence flags
    // below.
    result = 31 * result + (pcGetx25CleanLogAtStartup(this) ? 1 : 0 );
    result = 31 * result + pcGetmaxTransportConnections(this);
    result = 31 * result + pcGetmaxNetworkConnections(this);
    // A long is folded into an int as (int)(v ^ (v >>> 32)). For the default 500000 the high word
    // is 0, so the term is just 500000. For the default ts1Time it is 1200000.
    result =
        31 * result
        + (int) (pcGetmaxConnectionsResponseTime(this)
            ^ ((pcGetmaxConnectionsResponseTime(this) >>> 32)));
    result = 31 * result + (int) (pcGetts1Time(this) ^ (pcGetts1Time(this) >>> 32));
    result = 31 * result + (int) (pcGetbufferSize(this) ^ (pcGetbufferSize(this) >>> 32));
    result = 31 * result + (int) (pcGetmaxTDPUSize(this) ^ (pcGetmaxTDPUSize(this) >>> 32));
    result = 31 * result + (pcGetx25GWPresent(this) ? 1 : 0);
    result = 31 * result + (pcGetrfc1006Present(this) ? 1 : 0);
    return result;
  }

  // Field indexes come from the position in this list, which is alphabetical. Index N here must
  // match case N in pcReplaceField, pcProvideField and pcCopyField, the "pcInheritedFieldCount +
  // N" offset in each accessor, and entry N of pcFieldTypes and pcFieldFlags. Adding or renaming a
  // field therefore shifts every index after it.
  private static String[] pcFieldNames = {
      "bufferSize", "jpaId", "jpaVersion", "maxConnectionsResponseTime",
      "maxNetworkConnections", "maxTDPUSize", "maxTransportConnections",
      "ositpPort", "rfc1006Port", "rfc1006Present", "ts1Time", "x25CallUserData",
      "x25CleanLogAtStartup", "x25GWPort", "x25GWPresent", "x25InboundAddress",
      "x25LinkId", "x25LogLevel", "x25LogSize", "x25MaxPollIntervalMilisecs",
      "x25MinPollIntervalMilisecs", "x25OutboundAddress", "x25PollIncrement",
  };
  // One entry per name in pcFieldNames, in the same order. For example, entry 11 (x25CallUserData)
  // is String and entry 12 (x25CleanLogAtStartup) is boolean.
  private static Class[] pcFieldTypes = {
      long.class, long.class, int.class, long.class, int.class, long.class, int.class,
      int.class, int.class, boolean.class, long.class,
      (OSITP.stringClass != null
      ? OSITP.stringClass : (OSITP.stringClass =
      classForName("java.lang.String"))),
      boolean.class, int.class, boolean.class,
      (OSITP.stringClass != null
      ? OSITP.stringClass : (OSITP.stringClass =
      classForName("java.lang.String"))),
      (OSITP.stringClass != null
      ? OSITP.stringClass : (OSITP.stringClass =
      classForName("java.lang.String"))),
      int.class, int.class, int.class, int.class,
      (OSITP.stringClass != null
      ? OSITP.stringClass : (OSITP.stringClass =
      classForName("java.lang.String"))),
      int.class,
  };
  // One flag byte per field, in pcFieldNames order. There must be exactly pcGetManagedFieldCount()
  // entries, which is 23.
  private static byte[] pcFieldFlags = {
      26, 26, 21, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26, 26,
      26, 26, 26, 26, 26,
  };
  private static Class pcPCSuperclass;
  protected transient boolean pcVersionInit;
  protected transient StateManager pcStateManager;
  private transient Object pcDetachedState;
  // stringClass and ositpClass are filled lazily by the "x != null ? x : (x = classForName(...))"
  // expressions and stay null until first use.
  static Class stringClass;
  static Class ositpClass;

  static {
    // This runs after pcFieldNames, pcFieldTypes and pcFieldFlags have been initialized, because
    // static initializers run in textual order. Moving this block above those arrays would
    // register null tables. It also builds one OSITP while the class is being initialized, so the
    // field initializers run here too.
    PCRegistry.register(
        (ositpClass != null
        ? ositpClass
        : (ositpClass =
            classForName("com.elronor.collaboration.transport."
            + "x400.OSITP"))),
        pcFieldNames,
        pcFieldTypes,
        pcFieldFlags,
        pcPCSuperclass, "OSITP", new OSITP());
  }

  private static int pcInheritedFieldCount;

  public int pcGetEnhancementContractVersion() {
    return 2;
  }

  // Class.forName failures become NoClassDefFoundError, an unchecked Error, so the lookup can be
  // used inside static initializers and field initializers.
  static Class classForName(String s) {
      try {
          return Class.forName(s);
      } catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
      }
  }

  // Resets every managed field to its Java default, including jpaId and jpaVersion. It leaves
  // pcVersionInit unchanged.
  protected void pcClearFields() {
    this.bufferSize = 0L;
    this.jpaId = 0L;
    this.jpaVersion = 0;
    this.maxConnectionsResponseTime = 0L;
    this.maxNetworkConnections = 0;
    this.maxTDPUSize = 0L;
    this.maxTransportConnections = 0;
    this.ositpPort = 0;
    this.rfc1006Port = 0;
    this.rfc1006Present = false;
    this.ts1Time = 0L;
    this.x25CallUserData = null;
    this.x25CleanLogAtStartup = false;
    this.x25GWPort = 0;
    this.x25GWPresent = false;
    this.x25InboundAddress = null;
    this.x25LinkId = null;
    this.x25LogLevel = 0;
    this.x25LogSize = 0;
    this.x25MaxPollIntervalMilisecs = 0;
    this.x25MinPollIntervalMilisecs = 0;
    this.x25OutboundAddress = null;
    this.x25PollIncrement = 0;
  }

  // When clearFields is true, pcClearFields overwrites the field initializers, for example
  // rfc1006Port goes from 102 to 0. The key is then taken from oid.
  public PersistenceCapable pcNewInstance(StateManager stateManager, Object oid, boolean clearFields) {
    OSITP instance = new OSITP();
    if (clearFields) {
        instance.pcClearFields();
    }
    instance.pcStateManager = stateManager;
    // oid must be a LongId; see pcCopyKeyFieldsFromObjectId.
    instance.pcCopyKeyFieldsFromObjectId(oid);
    return instance;
  }

  public PersistenceCapable pcNewInstance(StateManager stateManager, boolean clearFields) {
    OSITP instance = new OSITP();
    if (clearFields) {
        instance.pcClearFields();
    }
    instance.pcStateManager = stateManager;
    return instance;
  }

  // This must equal the length of pcFieldNames, pcFieldTypes and pcFieldFlags, and the highest
  // switch case plus one (22 + 1).
  protected static int pcGetManagedFieldCount() {
    return 23;
  }

  public void pcReplaceField(int index) {
    // pcInheritedFieldCount is never assigned in this class, so it stays 0 and the absolute index
    // index equals the local index i. A negative i, or an i above 22, falls through to
    // IllegalArgumentException.
    int i = index - pcInheritedFieldCount;
    if (i < 0) {
        throw new IllegalArgumentException();
    }
    switch (i) {
    case 0:
      this.bufferSize = pcStateManager.replaceLongField(this, index);
      return;
    case 1:
      this.jpaId = pcStateManager.replaceLongField(this, index);
      return;
    case 2:
      this.jpaVersion = pcStateManager.replaceIntField(this, index);
      // Records that the version was loaded, so pcIsDetached can report TRUE even when the loaded
      // version is 0.
      this.pcVersionInit = true;
      return;
    case 3:
      this.maxConnectionsResponseTime = pcStateManager.replaceLongField(this, index);
      return;
    case 4:
      this.maxNetworkConnections = pcStateManager.replaceIntField(this, index);
      return;
    case 5:
      this.maxTDPUSize = pcStateManager.replaceLongField(this, index);
      return;
    case 6:
      this.maxTransportConnections = pcStateManager.replaceIntField(this, index);
      return;
    case 7:
      this.ositpPort = pcStateManager.replaceIntField(this, index);
      return;
    case 8:
      this.rfc1006Port = pcStateManager.replaceIntField(this, index);
      return;
    case 9:
      this.rfc1006Present = pcStateManager.replaceBooleanField(this, index);
      return;
    case 10:
      this.ts1Time = pcStateManager.replaceLongField(this, index);
      return;
    case 11:
      this.x25CallUserData = pcStateManager.replaceStringField(this, index);
      return;
    case 12:
      this.x25CleanLogAtStartup = pcStateManager.replaceBooleanField(this, index);
      return;
    case 13:
      this.x25GWPort = pcStateManager.replaceIntField(this, index);
      return;
    case 14:
      this.x25GWPresent = pcStateManager.replaceBooleanField(this, index);
      return;
    case 15:
      this.x25InboundAddress = pcStateManager.replaceStringField(this, index);
      return;
    case 16:
      this.x25LinkId = pcStateManager.replaceStringField(this, index);
      return;
    case 17:
      this.x25LogLevel = pcStateManager.replaceIntField(this, index);
      return;
    case 18:
      this.x25LogSize = pcStateManager.replaceIntField(this, index);
      return;
    case 19:
      this.x25MaxPollIntervalMilisecs = pcStateManager.replaceIntField(this, index);
      return;
    case 20:
      this.x25MinPollIntervalMilisecs = pcStateManager.replaceIntField(this, index);
      return;
    case 21:
      this.x25OutboundAddress = pcStateManager.replaceStringField(this, index);
      return;
    case 22:
      this.x25PollIncrement = pcStateManager.replaceIntField(this, index);
      return;
    }
    // Reached only for an index past the last field.
    throw new IllegalArgumentException();
  }

  public void pcReplaceFields(int[] fields) {
    for (int i = 0; i < fields.length; i++) {
        pcReplaceField(fields[i]);
    }
  }

  public void pcProvideField(int index) {
    int i = index - pcInheritedFieldCount;
    if (i < 0) {
        throw new IllegalArgumentException();
    }
    switch (i) {
    case 0:
      this.pcStateManager.providedLongField(this, index, this.bufferSize);
      return;
    case 1:
      this.pcStateManager.providedLongField(this, index, this.jpaId);
      return;
    case 2:
      this.pcStateManager.providedIntField(this, index, this.jpaVersion);
      return;
    case 3:
      this.pcStateManager.providedLongField(this, index, this.maxConnectionsResponseTime);
      return;
    case 4:
      this.pcStateManager.providedIntField(this, index, this.maxNetworkConnections);
      return;
    case 5:
      this.pcStateManager.providedLongField(this, index, this.maxTDPUSize);
      return;
    case 6:
      this.pcStateManager.providedIntField(this, index, this.maxTransportConnections);
      return;
    case 7:
      this.pcStateManager.providedIntField(this, index, this.ositpPort);
      return;
    case 8:
      this.pcStateManager.providedIntField(this, index, this.rfc1006Port);
      return;
    case 9:
      this.pcStateManager.providedBooleanField(this, index, this.rfc1006Present);
      return;
    case 10:
      this.pcStateManager.providedLongField(this, index, this.ts1Time);
      return;
    case 11:
      this.pcStateManager.providedStringField(this, index, this.x25CallUserData);
      return;
    case 12:
      this.pcStateManager.providedBooleanField(this, index, this.x25CleanLogAtStartup);
      return;
    case 13:
      this.pcStateManager.providedIntField(this, index, this.x25GWPort);
      return;
    case 14:
      this.pcStateManager.providedBooleanField(this, index, this.x25GWPresent);
      return;
    case 15:
      this.pcStateManager.providedStringField(this, index, this.x25InboundAddress);
      return;
    case 16:
      this.pcStateManager.providedStringField(this, index, this.x25LinkId);
      return;
    case 17:
      this.pcStateManager.providedIntField(this, index, this.x25LogLevel);
      return;
    case 18:
      this.pcStateManager.providedIntField(this, index, this.x25LogSize);
      return;
    case 19:
      this.pcStateManager.providedIntField(this, index, this.x25MaxPollIntervalMilisecs);
      return;
    case 20:
      this.pcStateManager.providedIntField(this, index, this.x25MinPollIntervalMilisecs);
      return;
    case 21:
      this.pcStateManager.providedStringField(this, index, this.x25OutboundAddress);
      return;
    case 22:
      this.pcStateManager.providedIntField(this, index, this.x25PollIncrement);
      return;
    }
    throw new IllegalArgumentException();
  }

  public void pcProvideFields(int[] fields) {
    for (int i = 0; i < fields.length; i++) {
        pcProvideField(fields[i]);
    }
  }

  // Copies raw field values without notifying any state manager. The caller, pcCopyFields, has
  // already checked that both sides share one manager.
  protected void pcCopyField(OSITP source, int index) {
    int i = index - pcInheritedFieldCount;
    if (i < 0) {
        throw new IllegalArgumentException();
    }
    switch (i) {
    case 0:
      this.bufferSize = source.bufferSize;
      return;
    case 1:
      this.jpaId = source.jpaId;
      return;
    case 2:
      this.jpaVersion = source.jpaVersion;
      return;
    case 3:
      this.maxConnectionsResponseTime = source.maxConnectionsResponseTime;
      return;
    case 4:
      this.maxNetworkConnections = source.maxNetworkConnections;
      return;
    case 5:
      this.maxTDPUSize = source.maxTDPUSize;
      return;
    case 6:
      this.maxTransportConnections = source.maxTransportConnections;
      return;
    case 7:
      this.ositpPort = source.ositpPort;
      return;
    case 8:
      this.rfc1006Port = source.rfc1006Port;
      return;
    case 9:
      this.rfc1006Present = source.rfc1006Present;
      return;
    case 10:
      this.ts1Time = source.ts1Time;
      return;
    case 11:
      this.x25CallUserData = source.x25CallUserData;
      return;
    case 12:
      this.x25CleanLogAtStartup = source.x25CleanLogAtStartup;
      return;
    case 13:
      this.x25GWPort = source.x25GWPort;
      return;
    case 14:
      this.x25GWPresent = source.x25GWPresent;
      return;
    case 15:
      this.x25InboundAddress = source.x25InboundAddress;
      return;
    case 16:
      this.x25LinkId = source.x25LinkId;
      return;
    case 17:
      this.x25LogLevel = source.x25LogLevel;
      return;
    case 18:
      this.x25LogSize = source.x25LogSize;
      return;
    case 19:
      this.x25MaxPollIntervalMilisecs = source.x25MaxPollIntervalMilisecs;
      return;
    case 20:
      this.x25MinPollIntervalMilisecs = source.x25MinPollIntervalMilisecs;
      return;
    case 21:
      this.x25OutboundAddress = source.x25OutboundAddress;
      return;
    case 22:
      this.x25PollIncrement = source.x25PollIncrement;
      return;
    }
    throw new IllegalArgumentException();
  }

  public void pcCopyFields(Object obj, int[] fields) {
    OSITP source = (OSITP) obj;
    // Both objects must be managed by the very same StateManager instance. Two unmanaged objects
    // pass this check and then fail on the null check below.
    if (source.pcStateManager != this.pcStateManager) {
        throw new IllegalArgumentException();
    }
    if (this.pcStateManager == null) {
        throw new IllegalStateException();
    }
    for (int i = 0; i < fields.length; i++) {
        pcCopyField(source, fields[i]);
    }
  }

  public Object pcGetGenericContext() {
    return (this.pcStateManager == null) ? null : this.pcStateManager.getGenericContext();
  }

  public Object pcFetchObjectId() {
    return (this.pcStateManager == null) ? null : this.pcStateManager.fetchObjectId();
  }

  public boolean pcIsDeleted() {
    return (this.pcStateManager == null) ? false : this.pcStateManager.isDeleted();
  }

  // RedefinitionHelper.dirtyCheck runs before isDirty is read, so the answer covers changes made
  // before this call.
  public boolean pcIsDirty() {
    if (this.pcStateManager == null) {
        return false;
    }
    final StateManager myStateManager = pcStateManager;
    RedefinitionHelper.dirtyCheck(myStateManager);
    return myStateManager.isDirty();
  }

  public boolean pcIsNew() {
    return (this.pcStateManager == null) ? false : this.pcStateManager.isNew();
  }

  public boolean pcIsPersistent() {
    return (this.pcStateManager == null) ? false : this.pcStateManager.isPersistent();
  }

  public boolean pcIsTransactional() {
    return (this.pcStateManager == null) ? false : this.pcStateManager.isTransactional();
  }

  public boolean pcSerializing() {
    return (this.pcStateManager == null) ? false : this.pcStateManager.serializing();
  }

  public void pcDirty(String fieldName) {
    if (this.pcStateManager == null) {
        return;
    }
    this.pcStateManager.dirty(fieldName);
  }

  public StateManager pcGetStateManager() {
    return this.pcStateManager;
  }

  // Without a state manager, the raw version field is boxed. With one, the manager's version is
  // returned instead.
  public Object pcGetVersion() {
    return (this.pcStateManager == null)
      ? (Object) new Integer(this.jpaVersion)
      : this.pcStateManager.getVersion();
  }

  // Synchronized so that two threads cannot both install a manager. An existing manager decides
  // what replaces it, and the value it returns is kept.
  public synchronized void pcReplaceStateManager(StateManager sm) throws SecurityException {
    if (this.pcStateManager != null) {
      this.pcStateManager = pcStateManager.replaceStateManager(sm);
      return;
    }
    this.pcStateManager = sm;
  }

  public void pcCopyKeyFieldsToObjectId(FieldSupplier fs, Object oid) {
    throw new InternalException();
  }

  public void pcCopyKeyFieldsToObjectId(Object oid) {
    throw new InternalException();
  }

  // The object id must be a LongId, or this throws ClassCastException. Index pcInheritedFieldCount
  // + 1 is jpaId in pcFieldNames.
  public void pcCopyKeyFieldsFromObjectId(FieldConsumer fc, Object oid) {
    final LongId o = (LongId) oid;
    fc.storeLongField(pcInheritedFieldCount + 1, o.getId());
  }

  // Writes jpaId directly, without a state manager call, because it runs from pcNewInstance before
  // the instance is in use.
  public void pcCopyKeyFieldsFromObjectId(Object oid) {
    final LongId o = (LongId) oid;
    this.jpaId = o.getId();
  }

  // The argument must be a String, or this throws ClassCastException.
  public Object pcNewObjectIdInstance(Object o) {
    return new LongId((ositpClass != null
        ? ositpClass
        : (ositpClass =
            classForName("com.elronor.collaboration.transport.x400"
            + ".OSITP"))), (String) o);
  }

  // Wraps the current raw jpaId. For an unsaved object that is still 0.
  public Object pcNewObjectIdInstance() {
    return new LongId((ositpClass != null
      ? ositpClass
      : (ositpClass =
          classForName("com.elronor.collaboration.transport.x400"
          + ".OSITP"))), this.jpaId);
  }

  // Unmanaged objects read the field directly. Managed objects first tell the state manager which
  // field is read, so it can load the value before the field is returned. The same pattern holds
  // for every pcGet accessor below.
  private static final long pcGetbufferSize(OSITP instance) {
    if (instance.pcStateManager == null) {
        return instance.bufferSize;
    }
    int fieldIndex = pcInheritedFieldCount + 0;
    instance.pcStateManager.accessingField(fieldIndex);
    return instance.bufferSize;
  }
  // With a state manager, the old and new values go to the manager, and this method does not
  // assign the field itself. The same pattern holds for every pcSet accessor below.
  private static final void pcSetbufferSize(OSITP instance, long value) {
    if (instance.pcStateManager == null) {
      instance.bufferSize = value;
      return;
    }
    int fieldIndex = pcInheritedFieldCount + 0;
    instance.pcStateManager.settingLongField(instance, fieldIndex, instance.bufferSize, value, 0);
  }
  private static final long pcGetjpaId(OSITP instance) {
    if (instance.pcStateManager == null) {
        return instance.jpaId;
    }
    int fieldIndex = pcInheritedFieldCount + 1;
    instance.pcStateManager.accessingField(fieldIndex);
    return instance.jpaId;
  }
  private static final void pcSetjpaId(OSITP instance, long value) {
    if (instance.pcStateManager == null) {
      instance.jpaId = value;
      return;
    }
    int fieldIndex = pcInheritedFieldCount + 1;
    instance.pcStateManager.settingLongField(instance, fieldIndex, instance.jpaId, value, 0);
  }
  private static final int pcGetjpaVersion(OSITP instance) {
    if (instance.pcStateManager == null) {
        return instance.jpaVersion;
    }
    int fieldIndex = pcInheritedFieldCount + 2;
    instance.pcStateManager.accessingField(fieldIndex);
    return instance.jpaVersion;
  }
  private static final void pcSetjpaVersion(OSITP instance, int value) {
    if (instance.pcStateManager == null) {
      instance.jpaVersion = value;
      // Only the unmanaged path marks the version as initialized here. In the managed path the
      // flag is set when the manager calls back into pcReplaceField case 2.
      instance.pcVersionInit = true;
      return;
    }
    int fieldIndex = pcInheritedFieldCount + 2;
    instance.pcStateManager.settingIntField(instance, fieldIndex, instance.jpaVersion, value, 0);
  }
  private static final long pcGetmaxConnectionsResponseTime(OSITP instance) {
    if (instance.pcStateManager == null) {
        return instance.maxConnectionsResponseTime;
    }
    int fieldIndex = pcInheritedFieldCount + 3;
    instance.pcStateManager.accessingField(fieldIndex);
    return instance.maxConnectionsResponseTime;
  }
  private static final void pcSetmaxConnectionsResponseTime(OSITP instance, long value) {
    if (instance.pcStateManager == null) {
      instance.maxConnectionsResponseTime = value;
      return;
    }
    int fieldIndex = pcInheritedFieldCount + 3;
    instance.pcStateManager.settingLongField(
        instance,
        fieldIndex,
        instance.maxConnectionsResponseTime,
        value, 0);
  }
  private static final int pcGetmaxNetworkConnections(OSITP instance) {
    if (instance.pcStateManager == null) {
         return instance.maxNetworkConnections;
    }
    int fieldIndex = pcInheritedFieldCount + 4;
    instance.pcStateManager.accessingField(fieldIndex);
    return instance.maxNetworkConnections;
  }
  private static final void pcSetmaxNetworkConnections(OSITP instance, int value) {
    if (instance.pcStateManager == null) {
      instance.maxNetworkConnections = value;
      return;
    }
    int fieldIndex = pcInheritedFieldCount + 4;
    instance.pcStateManager.settingIntField(instance, fieldIndex, instance.maxNetworkConnections,
        value, 0);
  }
  private static final long pcGetmaxTDPUSize(OSITP instance) {
    if (instance.pcStateManager == null) {
        return instance.maxTDPUSize;
    }
    int fieldIndex = pcInheritedFieldCount + 5;
    instance.pcStateManager.accessingField(fieldIndex);
    return instance.maxTDPUSize;
  }
  private static final void pcSetmaxTDPUSize(OSITP instance, long value) {
    if (instance.pcStateManager == null) {
      instance.maxTDPUSize = value;
      return;
    }
    int fieldIndex = pcInheritedFieldCount + 5;
    instance.pcStateManager.settingLongField(instance, fieldIndex, instance.maxTDPUSize, value, 0);
  }
  private static final int pcGetmaxTransportConnections(OSITP instance) {
    if (instance.pcStateManager == null) {
         return instance.maxTransportConnections;
    }
    int fieldIndex = pcInheritedFieldCount + 6;
    instance.pcStateManager.accessingField(fieldIndex);
    return instance.maxTransportConnections;
  }
  private static final void pcSetmaxTransportConnections(OSITP instance, int value) {
    if (instance.pcStateManager == null) {
      instance.maxTransportConnections = value;
      return;
    }
    int fieldIndex = pcInheritedFieldCount + 6;
    instance.pcStateManager.settingIntField(instance, fieldIndex, instance.maxTransportConnections,
        value, 0);
  }
  private static final int pcGetositpPort(OSITP instance) {
    if (instance.pcStateManager == null) {
        return instance.ositpPort;
    }
    int fieldIndex = pcInheritedFieldCount + 7;
    instance.pcStateManager.accessingField(fieldIndex);
    return instance.ositpPort;
  }

  private static final void pcSetositpPort(OSITP instance, int value) {
    if (instance.pcStateManager == null) {
      instance.ositpPort = value;
      return;
    }
    int fieldIndex = pcInheritedFieldCount + 7;
    instance.pcStateManager.settingIntField(instance, fieldIndex, instance.ositpPort, value, 0);
  }
  private static final int pcGetrfc1006Port(OSITP instance) {
    if (instance.pcStateManager == null) {
        return instance.rfc1006Port;
    }
    int fieldIndex = pcInheritedFieldCount + 8;
    instance.pcStateManager.accessingField(fieldIndex);
    return instance.rfc1006Port;
  }
  private static final void pcSetrfc1006Port(OSITP instance, int value) {
    if (instance.pcStateManager == null) {
      instance.rfc1006Port = value;
      return;
    }
    int fieldIndex = pcInheritedFieldCount + 8;
    instance.pcStateManager.settingIntField(instance, fieldIndex, instance.rfc1006Port, value, 0);
  }
  // Protected rather than private, like the rfc1006Present field, so subclasses can reach this
  // flag through the managed accessor.
  protected static final boolean pcGetrfc1006Present(OSITP instance) {
    if (instance.pcStateManager == null) {
        return instance.rfc1006Present;
    }
    int fieldIndex = pcInheritedFieldCount + 9;
    instance.pcStateManager.accessingField(fieldIndex);
    return instance.rfc1006Present;
  }

  protected static final void pcSetrfc1006Present(OSITP instance, boolean value) {
    if (instance.pcStateManager == null) {
      instance.rfc1006Present = value;
      return;
    }
    int fieldIndex = pcInheritedFieldCount + 9;
    instance.pcStateManager.settingBooleanField(instance, fieldIndex, instance.rfc1006Present,
        value, 0);
  }
  private static final long pcGetts1Time(OSITP instance) {
    if (instance.pcStateManager == null) {
        return instance.ts1Time;
    }
    int fieldIndex = pcInheritedFieldCount + 10;
    instance.pcStateManager.accessingField(fieldIndex);
    return instance.ts1Time;
  }
  private static final void pcSetts1Time(OSITP instance, long value) {
    if (instance.pcStateManager == null) {
      instance.ts1Time = value;
      return;
    }
    int fieldIndex = pcInheritedFieldCount + 10;
    instance.pcStateManager.settingLongField(instance, fieldIndex, instance.ts1Time, value, 0);
  }
  private static final java.lang.String pcGetx25CallUserData(OSITP instance) {
    if (instance.pcStateManager == null) {
        return instance.x25CallUserData;
    }
    int fieldIndex = pcInheritedFieldCount + 11;
    instance.pcStateManager.accessingField(fieldIndex);
    return instance.x25CallUserData;
  }
  private static final void pcSetx25CallUserData(OSITP instance, java.lang.String value) {
    if (instance.pcStateManager == null) {
      instance.x25CallUserData = value;
      return;
    }
    int fieldIndex = pcInheritedFieldCount + 11;
    instance.pcStateManager.settingStringField(instance, fieldIndex, instance.x25CallUserData,
        value, 0);
  }
  private static final boolean pcGetx25CleanLogAtStartup(OSITP instance) {
    if (instance.pcStateManager == null) {
        return instance.x25CleanLogAtStartup;
    }
    int fieldIndex = pcInheritedFieldCount + 12;
    instance.pcStateManager.accessingField(fieldIndex);
    return instance.x25CleanLogAtStartup;
  }
  private static final void pcSetx25CleanLogAtStartup(OSITP instance, boolean value) {
    if (instance.pcStateManager == null) {
      instance.x25CleanLogAtStartup = value;
      return;
    }
    int fieldIndex = pcInheritedFieldCount + 12;
    instance.pcStateManager.settingBooleanField(instance, fieldIndex, instance.x25CleanLogAtStartup,
        value, 0);
  }
  private static final int pcGetx25GWPort(OSITP instance) {
    if (instance.pcStateManager == null) {
        return instance.x25GWPort;
    }
    int fieldIndex = pcInheritedFieldCount + 13;
    instance.pcStateManager.accessingField(fieldIndex);
    return instance.x25GWPort;
  }
  private static final void pcSetx25GWPort(OSITP instance, int value) {
    if (instance.pcStateManager == null) {
      instance.x25GWPort = value;
      return;
    }
    int fieldIndex = pcInheritedFieldCount + 13;
    instance.pcStateManager.settingIntField(instance, fieldIndex, instance.x25GWPort, value, 0);
  }
  private static final boolean pcGetx25GWPresent(OSITP instance) {
    if (instance.pcStateManager == null) {
        return instance.x25GWPresent;
    }
    int fieldIndex = pcInheritedFieldCount + 14;
    instance.pcStateManager.accessingField(fieldIndex);
    return instance.x25GWPresent;
  }
  private static final void pcSetx25GWPresent(OSITP instance, boolean value) {
    if (instance.pcStateManager == null) {
      instance.x25GWPresent = value;
      return;
    }
    int fieldIndex = pcInheritedFieldCount + 14;
    instance.pcStateManager.settingBooleanField(instance, fieldIndex, instance.x25GWPresent,
        value, 0);
  }
  private static final java.lang.String pcGetx25InboundAddress(OSITP instance) {
    if (instance.pcStateManager == null) {
        return instance.x25InboundAddress;
    }
    int fieldIndex = pcInheritedFieldCount + 15;
    instance.pcStateManager.accessingField(fieldIndex);
    return instance.x25InboundAddress;
  }
  private static final void pcSetx25InboundAddress(OSITP instance, java.lang.String value) {
    if (instance.pcStateManager == null) {
      instance.x25InboundAddress = value;
      return;
    }
    int fieldIndex = pcInheritedFieldCount + 15;
    instance.pcStateManager.settingStringField(
        instance, fieldIndex, instance.x25InboundAddress, value, 0);
  }
  private static final java.lang.String pcGetx25LinkId(OSITP instance) {
    if (instance.pcStateManager == null) {
        return instance.x25LinkId;
    }
    int fieldIndex = pcInheritedFieldCount + 16;
    instance.pcStateManager.accessingField(fieldIndex);
    return instance.x25LinkId;
  }
  private static final void pcSetx25LinkId(OSITP instance, java.lang.String value) {
    if (instance.pcStateManager == null) {
      instance.x25LinkId = value;
      return;
    }
    int fieldIndex = pcInheritedFieldCount + 16;
    instance.pcStateManager.settingStringField(instance, fieldIndex, instance.x25LinkId, value, 0);
  }
  private static final int pcGetx25LogLevel(OSITP instance) {
    if (instance.pcStateManager == null) {
        return instance.x25LogLevel;
    }
    int fieldIndex = pcInheritedFieldCount + 17;
    instance.pcStateManager.accessingField(fieldIndex);
    return instance.x25LogLevel;
  }
  private static final void pcSetx25LogLevel(OSITP instance, int value) {
    if (instance.pcStateManager == null) {
      instance.x25LogLevel = value;
      return;
    }
    int fieldIndex = pcInheritedFieldCount + 17;
    instance.pcStateManager.settingIntField(instance, fieldIndex, instance.x25LogLevel, value, 0);
  }
  private static final int pcGetx25LogSize(OSITP instance) {
    if (instance.pcStateManager == null) {
        return instance.x25LogSize;
    }
    int fieldIndex = pcInheritedFieldCount + 18;
    instance.pcStateManager.accessingField(fieldIndex);
    return instance.x25LogSize;
  }
  private static final void pcSetx25LogSize(OSITP instance, int value) {
    if (instance.pcStateManager == null) {
      instance.x25LogSize = value;
      return;
    }
    int fieldIndex = pcInheritedFieldCount + 18;
    instance.pcStateManager.settingIntField(instance, fieldIndex, instance.x25LogSize, value, 0);
  }
  private static final int pcGetx25MaxPollIntervalMilisecs(OSITP instance) {
    if (instance.pcStateManager == null) {
        return instance.x25MaxPollIntervalMilisecs;
    }
    int fieldIndex = pcInheritedFieldCount + 19;
    instance.pcStateManager.accessingField(fieldIndex);
    return instance.x25MaxPollIntervalMilisecs;
  }
  private static final void pcSetx25MaxPollIntervalMilisecs(OSITP instance, int value) {
    if (instance.pcStateManager == null) {
      instance.x25MaxPollIntervalMilisecs = value;
      return;
    }
    int fieldIndex = pcInheritedFieldCount + 19;
    instance.pcStateManager.settingIntField(instance, fieldIndex,
        instance.x25MaxPollIntervalMilisecs,
        value, 0);
  }
  private static final int pcGetx25MinPollIntervalMilisecs(OSITP instance) {
    if (instance.pcStateManager == null) {
        return instance.x25MinPollIntervalMilisecs;
    }
    int fieldIndex = pcInheritedFieldCount + 20;
    instance.pcStateManager.accessingField(fieldIndex);
    return instance.x25MinPollIntervalMilisecs;
  }
  private static final void pcSetx25MinPollIntervalMilisecs(OSITP instance, int value) {
    if (instance.pcStateManager == null) {
      instance.x25MinPollIntervalMilisecs = value;
      return;
    }
    int fieldIndex = pcInheritedFieldCount + 20;
    instance.pcStateManager.settingIntField(instance, fieldIndex,
        instance.x25MinPollIntervalMilisecs,
        value, 0);
  }
  private static final java.lang.String pcGetx25OutboundAddress(OSITP instance) {
    if (instance.pcStateManager == null) {
        return instance.x25OutboundAddress;
    }
    int fieldIndex = pcInheritedFieldCount + 21;
    instance.pcStateManager.accessingField(fieldIndex);
    return instance.x25OutboundAddress;
  }
  private static final void pcSetx25OutboundAddress(OSITP instance, java.lang.String value) {
    if (instance.pcStateManager == null) {
      instance.x25OutboundAddress = value;
      return;
    }
    int fieldIndex = pcInheritedFieldCount + 21;
    instance.pcStateManager.settingStringField(
        instance, fieldIndex, instance.x25OutboundAddress, value, 0);
  }
  private static final int pcGetx25PollIncrement(OSITP instance) {
    if (instance.pcStateManager == null) {
        return instance.x25PollIncrement;
    }
    int fieldIndex = pcInheritedFieldCount + 22;
    instance.pcStateManager.accessingField(fieldIndex);
    return instance.x25PollIncrement;
  }
  private static final void pcSetx25PollIncrement(OSITP instance, int value) {
    if (instance.pcStateManager == null) {
      instance.x25PollIncrement = value;
      return;
    }
    int fieldIndex = pcInheritedFieldCount + 22;
    instance.pcStateManager.settingIntField(instance, fieldIndex, instance.x25PollIncrement, value,
        0);
  }

  // Checks run in this order: the live state manager decides if present; otherwise a stored
  // detached state other than DESERIALIZED means detached; otherwise a nonzero version or a loaded
  // version means detached. A null result means the state cannot be decided from this object
  // alone.
  public java.lang.Boolean pcIsDetached() {
      if (this.pcStateManager != null) {
          if (this.pcStateManager.isDetached()) {
              return Boolean.TRUE;
          }
          return Boolean.FALSE;
      }
      if (pcGetDetachedState() != null
          && pcGetDetachedState() != PersistenceCapable.DESERIALIZED) {
          return Boolean.TRUE;
      }
      // The version starts at 0 for new objects, so a nonzero value shows the object was loaded at
      // some point.
      if (this.jpaVersion != 0) {
          return Boolean.TRUE;
      }
      if (this.pcVersionInit) {
          return Boolean.TRUE;
      }
      return null;
  }

  public Object pcGetDetachedState() {
      return pcDetachedState;
  }

  public void pcSetDetachedState(Object state) {
      this.pcDetachedState = state;
  }

  // Fields are assigned directly rather than through the pcSet accessors, so no state manager is
  // notified of these values.
  public void readExternal(java.io.ObjectInput input)
      throws java.io.IOException, java.lang.ClassNotFoundException {
      pcReadUnmanaged(input);
      pcSetDetachedState(input.readObject());
      // The unmanaged form stores null here, which leaves this object without a state manager.
      pcReplaceStateManager((org.apache.openjpa.enhance.StateManager) input.readObject());
      bufferSize = input.readLong();
      jpaId = input.readLong();
      jpaVersion = input.readInt();
      maxConnectionsResponseTime = input.readLong();
      maxNetworkConnections = input.readInt();
      maxTDPUSize = input.readLong();
      maxTransportConnections = input.readInt();
      ositpPort = input.readInt();
      rfc1006Port = input.readInt();
      rfc1006Present = input.readBoolean();
      ts1Time = input.readLong();
      x25CallUserData = (java.lang.String) input.readObject();
      x25CleanLogAtStartup = input.readBoolean();
      x25GWPort = input.readInt();
      x25GWPresent = input.readBoolean();
      x25InboundAddress = (java.lang.String) input.readObject();
      x25LinkId = (java.lang.String) input.readObject();
      x25LogLevel = input.readInt();
      x25LogSize = input.readInt();
      x25MaxPollIntervalMilisecs = input.readInt();
      x25MinPollIntervalMilisecs = input.readInt();
      x25OutboundAddress = (java.lang.String) input.readObject();
      x25PollIncrement = input.readInt();
  }

  // This hook and pcWriteUnmanaged are empty, so nothing precedes the detached state in the
  // stream. Whatever one writes, the other must read.
  protected void pcReadUnmanaged(java.io.ObjectInput input)
      throws java.io.IOException, java.lang.ClassNotFoundException {
  }

  // The stream layout is pcWriteUnmanaged, then the detached state, then the state manager, then
  // all 23 fields in pcFieldNames order. readExternal reads in exactly this order and with the
  // same primitive widths (writeLong/readLong and so on), so the two methods must change together.
  public void writeExternal(java.io.ObjectOutput output)
      throws java.io.IOException {
      pcWriteUnmanaged(output);
      if (this.pcStateManager != null) {
          // When the state manager reports that it wrote the detached form itself, the raw fields
          // are not written here.
          if (this.pcStateManager.writeDetached(output)) {
              return;
          }
      } else {
          // An unmanaged object writes its detached state and then a null state manager. These are
          // the two objects that readExternal reads before the fields.
          output.writeObject(pcGetDetachedState());
          output.writeObject(null);
      }
      output.writeLong(bufferSize);
      output.writeLong(jpaId);
      output.writeInt(jpaVersion);
      output.writeLong(maxConnectionsResponseTime);
      output.writeInt(maxNetworkConnections);
      output.writeLong(maxTDPUSize);
      output.writeInt(maxTransportConnections);
      output.writeInt(ositpPort);
      output.writeInt(rfc1006Port);
      output.writeBoolean(rfc1006Present);
      output.writeLong(ts1Time);
      output.writeObject(x25CallUserData);
      output.writeBoolean(x25CleanLogAtStartup);
      output.writeInt(x25GWPort);
      output.writeBoolean(x25GWPresent);
      output.writeObject(x25InboundAddress);
      output.writeObject(x25LinkId);
      output.writeInt(x25LogLevel);
      output.writeInt(x25LogSize);
      output.writeInt(x25MaxPollIntervalMilisecs);
      output.writeInt(x25MinPollIntervalMilisecs);
      output.writeObject(x25OutboundAddress);
      output.writeInt(x25PollIncrement);
  }

  protected void pcWriteUnmanaged(java.io.ObjectOutput output)
      throws java.io.IOException {
  }

}
