package com.elronor.collaboration.transport.x400;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.openjpa.enhance.PCRegistry;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.enhance.StateManager;
import org.apache.openjpa.persistence.Dependent;

/**
 * Represents a local X400 MTA, an instance of a message transfer agent
 * running on the local host. This class is mapped by
 * the <code>X400LocalMTAs</code> table.
 */
@Entity
@Table(name = "X400LocalMTAs")
@PrimaryKeyJoinColumn(name = "OID")
@Inheritance(strategy = InheritanceType.JOINED)
public class LocalMessageTransferAgent extends MessageTransferAgent implements PersistenceCapable, Externalizable {

  /**
   * Deposit deluge period. How long the MTA will sleep between delivery
   * attempts.
   */
  @Column(name = "DeliveryPeriod")
  protected long deliveryPeriod = 300;

  /**
   * Poll period. How long to wait between polls.
   */
  @Column(name = "PollPeriod")
  protected long pollPeriod = 1;

  /**
   * Transfer time. The amount of time to allow toward sending a message.
   */
  @Column(name = "TransferTime")
  protected long transferTime = 3600;

  /**
   * Specifies whether the MTA should reload its configuration when
   * it is started.
   */
  @Column(name = "ReloadConfigurationAtStartup")
  protected boolean reloadConfigurationAtStartup = true;

  /**
   * The logging parameters for the MTA.
   */
  @OneToOne(cascade = {CascadeType.PERSIST, CascadeType.REMOVE}, fetch = FetchType.LAZY)
  @JoinColumn(name = "MTALoggingOID", nullable = false)
  @Dependent(true)
  protected X400Logging mtaLogging = new X400Logging();

  /**
   * Maximum connect attempts. The maximum number of attempts to
   * connect to a foreign MTA.
   */
  @Column(name = "MaxConnectAttempts")
  protected int maxConnectAttempts = 3;

  /**
   * Maximum attempts timer. The maximum amount of time to attempt a
   * transfer when a connection failure is encountered.
   */
  @Column(name = "MaxAttemptsTimer")
  protected int maxAttemptsTimer = 60;

  /**
   * Maximum inbound connections. The maximum number of simultaneous inbound
   * connections to this MTA.
   */
  @Column(name = "MaxInConnections")
  protected int maxInConnections = 6;

  /**
   * Maximum outbound connections. The maximum number of simultaneous outbound
   * connections from this MTA.
   */
  @Column(name = "MaxOutConnections")
  protected int maxOutConnections = 2;

  /**
   * Maximum message queued. The maximum number of messages that can be kept
   * in the MTA's memory queue.
   */
  @Column(name = "MaxMessageQueued")
  protected int maxMessageQueued = 512;

  /**
   * Reliable transfer server (RTS) window size.
   */
  @Column(name = "RTSWindowSize")
  protected int rtsWindowSize = 3;

  /**
   * Reliable transfer server (RTS) checkpoint size.
   */
  @Column(name = "RTSCheckPointSize")
  protected int rtsCheckPointSize = 1;

  /**
   * Keep delivery reports time. How long to keep queue delivery reports.
   */
  @Column(name = "KeepDeliveryReportsTime")
  protected int keepDeliveryReportsTime = 0;

  /**
   * Keep notifications time. How long to keep queue notifications.
   */
  @Column(name = "KeepNotificationsTime")
  protected int keepNotificationsTime = 0;

  /**
   * Minumum transfer speed. The minumum acceptable transfer speed.
   */
  @Column(name = "MinTransferSpeed")
  protected int minTransferSpeed = 200;

  /**
   * Specifies whether RTS Recovery should be used.
   */
  @Column(name = "UseRTSRecovery")
  protected boolean useRTSRecovery;

  /**
   * Specifies whether Monolog should be used.
   */
  @Column(name = "UseMonolog")
  protected boolean useMonolog = true;

  /**
   * Message transfer controller (MTC) layer logging parameters.
   */
  @OneToOne(cascade = {CascadeType.PERSIST, CascadeType.REMOVE}, fetch = FetchType.LAZY)
  @JoinColumn(name = "MTCLoggingOID", nullable = false)
  @Dependent(true)
  protected X400Logging mtcLogging = new X400Logging();

  /**
   * Creates a new <code>LocalMessageTransferAgent</code>.
   *
   */
  public LocalMessageTransferAgent() {
    // Runs after the superclass constructor, so this value replaces any tsap set there.
    super(true);
    tsap = "TSAP";
  }

  /**
   * Returns a new <code>LocalMessageTransferAgent</code> holding a copy of
   * this object's settings.
   */
  public Object copy() {
    // The copy starts from the constructor's defaults, which copyInto then overwrites.
    Object theCopy = new LocalMessageTransferAgent();
    copyInto(theCopy);
    return theCopy;
  }

  /**
   * Copies this object's settings into the given
   * <code>LocalMessageTransferAgent</code>; the logging parameters are copied
   * as well.
   */
  public void copyInto(Object co) {
    // A null target is ignored without error. Any other target must be a
    // LocalMessageTransferAgent, or the cast below throws ClassCastException.
    if (co == null)
      return;
    super.copyInto(co);
    LocalMessageTransferAgent theCopy = (LocalMessageTransferAgent)co;
    // Values go through the pc accessors on both sides, so a managed source loads its fields and a
    // managed target records each change.
    pcSetdeliveryPeriod(theCopy, pcGetdeliveryPeriod(this));
    pcSetpollPeriod(theCopy, pcGetpollPeriod(this));
    pcSettransferTime(theCopy, pcGettransferTime(this));
    pcSetreloadConfigurationAtStartup(theCopy, pcGetreloadConfigurationAtStartup(this));
    // When the source has no logging object, the target keeps the one it already has instead of
    // being set to null. Otherwise the target gets its own copy, not a shared reference.
    if (pcGetmtaLogging(this) != null)
      pcSetmtaLogging(theCopy, (X400Logging)pcGetmtaLogging(this).copy());
    pcSetmaxConnectAttempts(theCopy, pcGetmaxConnectAttempts(this));
    pcSetmaxAttemptsTimer(theCopy, pcGetmaxAttemptsTimer(this));
    pcSetmaxInConnections(theCopy, pcGetmaxInConnections(this));
    pcSetmaxOutConnections(theCopy, pcGetmaxOutConnections(this));
    pcSetmaxMessageQueued(theCopy, pcGetmaxMessageQueued(this));
    pcSetrtsWindowSize(theCopy, pcGetrtsWindowSize(this));
    pcSetrtsCheckPointSize(theCopy, pcGetrtsCheckPointSize(this));
    pcSetkeepDeliveryReportsTime(theCopy, pcGetkeepDeliveryReportsTime(this));
    pcSetkeepNotificationsTime(theCopy, pcGetkeepNotificationsTime(this));
    pcSetminTransferSpeed(theCopy, pcGetminTransferSpeed(this));
    pcSetuseRTSRecovery(theCopy, pcGetuseRTSRecovery(this));
    pcSetuseMonolog(theCopy, pcGetuseMonolog(this));
    // Same rule as for mtaLogging: a null source leaves the target's own object in place.
    if (pcGetmtcLogging(this) != null)
      pcSetmtcLogging(theCopy, (X400Logging)pcGetmtcLogging(this).copy());
  }

  /**
   * Returns the deposit deluge period. Use <code>setDeliveryPeriod</code> to
   * change the value.
   *
   * @return The deposit deluge period.
   * @see #setDeliveryPeriod
   */
  public long getDeliveryPeriod() {
    return pcGetdeliveryPeriod(this);
  }

  /**
   * Sets the deposit deluge period. Use <code>getDeliveryPeriod</code> to
   * see the current value.
   *
   * @param dp THe deposit deluge period.
   * @see #getDeliveryPeriod
   */
  public void setDeliveryPeriod(long dp) {
    pcSetdeliveryPeriod(this, dp);
  }

  /**
   * Returns the poll period. Use <code>setPollPeriod</code> to change the
   * value.
   *
   * @return The poll period.
   * @see #setPollPeriod
   */
  public long getPollPeriod() {
    return pcGetpollPeriod(this);
  }

  /**
   * Sets the poll period. Use <code>getPollPeriod</code> to see the current
   * value.
   *
   * @param pp The poll period.
   * @see #getPollPeriod
   */
  public void setPollPeriod(long pp) {
    pcSetpollPeriod(this, pp);
  }

  /**
   * Returns the transfer time. Use <code>setTransferTime</code> to
   * change the value.
   *
   * @return The transfer time.
   * @see #setTransferTime
   */
  public long getTransferTime() {
    return pcGettransferTime(this);
  }

  /**
   * Sets the transfer time. Use <code>getTransferTime</code> to see the current
   * value.
   *
   * @param t The transfer time.
   * @see #getTransferTime
   */
  public void setTransferTime(long t) {
    pcSettransferTime(this, t);
  }

  /**
   * Returns <code>true</code> if the MTA should reload its configuration when
   * it is started, <code>false</code> otherwise. Use
   * <code>setReloadConfigurationAtStartup</code> to change the value.
   *
   * @return Whether the MTA should reload its configuration when it is started.
   * @see #setReloadConfigurationAtStartup
   */
  public boolean isReloadConfigurationAtStartup() {
    return pcGetreloadConfigurationAtStartup(this);
  }

  /**
   * Sets whether the MTA should reload its configuration when it is started.
   * Use <code>isReloadConfigurationAtStartup</code> to see the current value.
   *
   * @param rcas Whether the MTA should reload its configuration when it is
   * started.
   * @see #isReloadConfigurationAtStartup
   */
  public void setReloadConfigurationAtStartup(boolean rcas) {
    pcSetreloadConfigurationAtStartup(this, rcas);
  }

  /**
   * Returns the maximum connect attempts. Use
   * <code>setMaxConnectAttempts</code> to change the value.
   *
   * @return The maximum connect attempts.
   * @see #setMaxConnectAttempts
   */
  public int getMaxConnectAttempts() {
    return pcGetmaxConnectAttempts(this);
  }

  /**
   * Sets the maximum connect attempts. Use <code>getMaxConnectAttempts</code> to
   * see the current value.
   *
   * @param mca The maximum connect attempts.
   * @see #getMaxConnectAttempts
   */
  public void setMaxConnectAttempts(int mca) {
    pcSetmaxConnectAttempts(this, mca);
  }

  /**
   * Returns the maximum attempts timer. Use <code>setMaxAttemptsTimer</code> to
   * change the value.
   *
   * @return The maximum attempts timer.
   * @see #setMaxAttemptsTimer
   */
  public int getMaxAttemptsTimer() {
    return pcGetmaxAttemptsTimer(this);
  }

  /**
   * Sets the maximum attempts timer. Use <code>getMaxAttemptsTimer</code> to see
   * the current value.
   *
   * @param mat The maximum attempts timer.
   * @see #getMaxAttemptsTimer
   */
  public void setMaxAttemptsTimer(int mat) {
    pcSetmaxAttemptsTimer(this, mat);
  }

  /**
   * Returns the maximum inbound connections. Use
   * <code>setMaxInConnections</code> to change the value.
   *
   * @return The maximum inbound connections.
   * @see #setMaxInConnections
   */
  public int getMaxInConnections() {
    return pcGetmaxInConnections(this);
  }

  /**
   * Sets the maximum inbound connections. Use
   * <code>getMaxInConnections</code> to see the current value.
   *
   * @param mic The maximum inbound connections.
   * @see #getMaxInConnections
   */
  public void setMaxInConnections(int mic) {
    pcSetmaxInConnections(this, mic);
  }

  /**
   * Returns the maximum outbound connections. Use
   * <code>setMaxOutConnections</code> to change the value.
   *
   * @return The maximum outbound connections.
   * @see #setMaxOutConnections
   */
  public int getMaxOutConnections() {
    return pcGetmaxOutConnections(this);
  }

  /**
   * Sets the maximum outbound connections. Use
   * <code>getMaxOutConnections</code> to see the current value.
   *
   * @param moc The maximum outbound connections.
   * @see #getMaxOutConnections
   */
  public void setMaxOutConnections(int moc) {
    pcSetmaxOutConnections(this, moc);
  }

  /**
   * Returns the maximum message queued. Use <code>setMaxMessageQueued</code> to
   * change the value.
   *
   * @return The maximum message queued.
   * @see #setMaxMessageQueued
   */
  public int getMaxMessageQueued() {
    return pcGetmaxMessageQueued(this);
  }

  /**
   * Sets the maximum message queued. Use <code>getMaxMessageQueued</code> to see
   * the current value.
   *
   * @param mmq The maximum message queued.
   * @see #getMaxMessageQueued
   */
  public void setMaxMessageQueued(int mmq) {
    pcSetmaxMessageQueued(this, mmq);
  }

  /**
   * Returns the reliable transfer server (RTS) window size. Use
   * <code>setRtsWindowSize</code> to change the value.
   *
   * @return The reliable transfer server (RTS) window size.
   * @see #setRtsWindowSize
   */
  public int getRtsWindowSize() {
    return pcGetrtsWindowSize(this);
  }

  /**
   * Sets the reliable transfer server (RTS) window size. Use
   * <code>getRtsWindowSize</code> to see the current value.
   *
   * @param rws The reliable transfer server (RTS) window size.
   * @see #getRtsWindowSize
   */
  public void setRtsWindowSize(int rws) {
    pcSetrtsWindowSize(this, rws);
  }

  /**
   * Returns the reliable transfer server (RTS) checkpoint size. Use
   * <code>setRtsCheckPointSize</code> to change the value.
   *
   * @return The reliable transfer server (RTS) checkpoint size.
   * @see #setRtsCheckPointSize
   */
  public int getRtsCheckPointSize() {
    return pcGetrtsCheckPointSize(this);
  }

  /**
   * Sets the reliable transfer server (RTS) checkpoint size. Use
   * <code>getRtsCheckPointSize</code> to see the current value.
   *
   * @param rcps The reliable transfer server (RTS) checkpoint size.
   * @see #getRtsCheckPointSize
   */
  public void setRtsCheckPointSize(int rcps) {
    pcSetrtsCheckPointSize(this, rcps);
  }

  /**
   * Returns the keep delivery reports time. Use
   * <code>setKeepDeliveryReportsTime</code> to change the value.
   *
   * @return The keep delivery reports time.
   * @see #setKeepDeliveryReportsTime
   */
  public int getKeepDeliveryReportsTime() {
    return pcGetkeepDeliveryReportsTime(this);
  }

  /**
   * Sets the keep delivery reports time. Use
   * <code>getKeepDeliveryReportsTime</code> to see the current value.
   *
   * @param kdrt The keep delivery reports time.
   * @see #getKeepDeliveryReportsTime
   */
  public void setKeepDeliveryReportsTime(int kdrt) {
    pcSetkeepDeliveryReportsTime(this, kdrt);
  }

  /**
   * Returns the keep notifications time. Use
   * <code>setKeepNotificationsTime</code> to change the value.
   *
   * @return The keep notifications time.
   * @see #setKeepNotificationsTime
   */
  public int getKeepNotificationsTime() {
    return pcGetkeepNotificationsTime(this);
  }

  /**
   * Sets the keep notifications time. Use
   * <code>getKeepNotificationsTime</code> to see the current value.
   *
   * @param knt The keep notifications time.
   * @see #getKeepNotificationsTime
   */
  public void setKeepNotificationsTime(int knt) {
    pcSetkeepNotificationsTime(this, knt);
  }

  /**
   * Returns the minimum transfer speed. Use <code>setMinTransferSpeed</code> to
   * change the value.
   *
   * @return The minimum transfer speed.
   * @see #setMinTransferSpeed
   */
  public int getMinTransferSpeed() {
    return pcGetminTransferSpeed(this);
  }

  /**
   * Sets the minimum transfer speed. Use <code>getMinTransferSpeed</code> to see
   * the current value.
   *
   * @param mts The minimum transfer speed.
   * @see #getMinTransferSpeed
   */
  public void setMinTransferSpeed(int mts) {
    pcSetminTransferSpeed(this, mts);
  }

  /**
   * Returns <code>true</code> if the MTA is configured to use RTS recovery,
   * <code>false</code> otherwise. Use <code>setUseRTSRecovery</code> to change
   * the value.
   *
   * @return Whether the MTA is configured to use RTS recovery.
   * @see #setUseRTSRecovery
   */
  public boolean isUseRTSRecovery() {
    return pcGetuseRTSRecovery(this);
  }

  /**
   * Sets whether the MTA is configured to use RTS recovery. Use
   * <code>isUseRTSRecovery</code> to see the current value.
   *
   * @param urts Whether the MTA is configured to use RTS recovery.
   * @see #isUseRTSRecovery
   */
  public void setUseRTSRecovery(boolean urts) {
    pcSetuseRTSRecovery(this, urts);
  }

  /**
   * Returns <code>true</code> if the MTA is configured to use Monolog,
   * <code>false</code> otherwise. Use <code>setUseMonolog</code> to change
   * the value.
   *
   * @return Whether the MTA is configured to use Monolog.
   * @see #setUseMonolog
   */
  public boolean isUseMonolog() {
    return pcGetuseMonolog(this);
  }

  /**
   * Sets whether the MTA is configured to use Monolog. Use
   * <code>isUseMonolog</code> to see the current value.
   *
   * @param urts Whether the MTA is configured to use Monolog.
   * @see #isUseMonolog
   */
  public void setUseMonolog(boolean urts) {
    pcSetuseMonolog(this, urts);
  }

  /**
   * Returns the logging parameters for the MTA. Use
   * <code>setMtaLogging</code> to change the value.
   *
   * @return The logging parameters for the MTA.
   * @see #setMtaLogging
   */
  public X400Logging getMtaLogging() {
    return pcGetmtaLogging(this);
  }

  /**
   * Sets the logging parameters for the MTA. Use
   * <code>getMtaLogging</code> to see the current value.
   *
   * @param m The logging parameters for the MTA.
   * @see #getMtaLogging
   */
  public void setMtaLogging(X400Logging m) {
    pcSetmtaLogging(this, m);
  }

  /**
   * Returns the message transfer controller (MTC) logging parameters. Use
   * <code>setMtcLogging</code> to change the value.
   *
   * @return The message transfer controller (MTC) logging parameters.
   * @see #setMtcLogging
   */
  public X400Logging getMtcLogging() {
    return pcGetmtcLogging(this);
  }

  /**
   * Sets the message transfer controller (MTC) logging parameters. Use
   * <code>getMtcLogging</code> to see the current value.
   *
   * @param m The message transfer controller (MTC) logging parameters.
   * @see #getMtcLogging
   */
  public void setMtcLogging(X400Logging m) {
    pcSetmtcLogging(this, m);
  }

  /**
   * Indicates whether two objects are the same.  <code>LocalMessageTransferAgent</code>
   * objects are the same if the superclass considers them equal and their
   * scalar settings are the same; the logging parameters are not compared.
   *
   * @param obj The object to compare with.
   * @return <code>true</code> if <code>obj</code> is a
   * <code>LocalMessageTransferAgent</code> with settings
   * that match this object, <code>false</code> otherwise.
   */
  public boolean equals(Object obj) {
    // The instanceof test also rejects null. Superclass equality is checked before any field here.
    // The logging references are left out, matching hashCode.
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof LocalMessageTransferAgent)) {
      return false;
    }
    if (!super.equals(obj)) {
      return false;
    }
    LocalMessageTransferAgent rhs = (LocalMessageTransferAgent)obj;
    if (pcGetdeliveryPeriod(this) != pcGetdeliveryPeriod(rhs)) {
      return false;
    }
    if (pcGetkeepDeliveryReportsTime(this) != pcGetkeepDeliveryReportsTime(rhs)) {
      return false;
    }
    if (pcGetkeepNotificationsTime(this) != pcGetkeepNotificationsTime(rhs)) {
      return false;
    }
    if (pcGetmaxAttemptsTimer(this) != pcGetmaxAttemptsTimer(rhs)) {
      return false;
    }
    if (pcGetmaxConnectAttempts(this) != pcGetmaxConnectAttempts(rhs)) {
      return false;
    }
    if (pcGetmaxInConnections(this) != pcGetmaxInConnections(rhs)) {
      return false;
    }
    if (pcGetmaxMessageQueued(this) != pcGetmaxMessageQueued(rhs)) {
      return false;
    }
    if (pcGetmaxOutConnections(this) != pcGetmaxOutConnections(rhs)) {
      return false;
    }
    if (pcGetminTransferSpeed(this) != pcGetminTransferSpeed(rhs)) {
      return false;
    }
    if (pcGetpollPeriod(this) != pcGetpollPeriod(rhs)) {
      return false;
    }
    if (pcGetreloadConfigurationAtStartup(this) != pcGetreloadConfigurationAtStartup(rhs)) {
      return false;
    }
    if (pcGetrtsCheckPointSize(this) != pcGetrtsCheckPointSize(rhs)) {
      return false;
    }
    if (pcGetrtsWindowSize(this) != pcGetrtsWindowSize(rhs)) {
      return false;
    }
    if (pcGettransferTime(this) != pcGettransferTime(rhs)) {
      return false;
    }
    if (pcGetuseMonolog(this) != pcGetuseMonolog(rhs)) {
      return false;
    }
    if (pcGetuseRTSRecovery(this) != pcGetuseRTSRecovery(rhs)) {
      return false;
    }
    return true;
  }

  /**
   * Returns the hash code for this object, built from the superclass hash
   * code and the same settings that <code>equals</code> compares.
   *
   * @return The hash code for this object.
   */
  public int hashCode() {
    // Uses exactly the scalar fields that equals compares, so equal objects hash alike. The
    // logging references are left out on both sides.
    int result = super.hashCode();
    // A long is folded into an int by XOR of its high and low halves. For deliveryPeriod 300 the
    // high half is 0, so the term is 300. For -1 the two halves cancel and the term is 0.
    result = 31 * result + (int)(pcGetdeliveryPeriod(this) ^ (pcGetdeliveryPeriod(this) >>> 32));
    result = 31 * result + (int)(pcGetpollPeriod(this) ^ (pcGetpollPeriod(this) >>> 32));
    result = 31 * result + (int)(pcGettransferTime(this) ^ (pcGettransferTime(this) >>> 32));
    result = 31 * result + (pcGetreloadConfigurationAtStartup(this) ? 1 : 0);
    result = 31 * result + pcGetmaxConnectAttempts(this);
    result = 31 * result + pcGetmaxAttemptsTimer(this);
    result = 31 * result + pcGetmaxInConnections(this);
    result = 31 * result + pcGetmaxOutConnections(this);
    result = 31 * result + pcGetmaxMessageQueued(this);
    result = 31 * result + pcGetrtsWindowSize(this);
    result = 31 * result + pcGetrtsCheckPointSize(this);
    result = 31 * result + pcGetkeepDeliveryReportsTime(this);
    result = 31 * result + pcGetkeepNotificationsTime(this);
    result = 31 * result + pcGetminTransferSpeed(this);
    result = 31 * result + (pcGetuseRTSRecovery(this) ? 1 : 0);
    result = 31 * result + (pcGetuseMonolog(this) ? 1 : 0);
    return result;
  }

  public int pcGetEnhancementContractVersion()
  {
    return 2;
  }

  /**
   * Number of managed fields the superclass declares. Every absolute field index from the state
   * manager is offset by it: index pcInheritedFieldCount + 0 is deliveryPeriod, and
   * pcInheritedFieldCount + 17 is useRTSRecovery. It is a static initializer, so it must stay
   * above the static block that registers the class.
   */
  private static int pcInheritedFieldCount = MessageTransferAgent.pcGetManagedFieldCount();

  protected transient boolean pcVersionInit;

  static Class messageTransferAgentClass;
  static Class x400LoggingClass;
  static Class localMessageTransferAgentClass;

  /**
   * Managed field names in alphabetical order. A name's position here is the offset used by every
   * switch below, by pcFieldTypes and pcFieldFlags, and by the constant added to
   * pcInheritedFieldCount in each accessor. Adding, removing or renaming a field means updating
   * all of these, and the count in pcGetManagedFieldCount, in the same order.
   */
  private static String[] pcFieldNames = new String[] {
    "deliveryPeriod",
    "keepDeliveryReportsTime",
    "keepNotificationsTime",
    "maxAttemptsTimer",
    "maxConnectAttempts",
    "maxInConnections",
    "maxMessageQueued",
    "maxOutConnections",
    "minTransferSpeed",
    "mtaLogging",
    "mtcLogging",
    "pollPeriod",
    "reloadConfigurationAtStartup",
    "rtsCheckPointSize",
    "rtsWindowSize",
    "transferTime",
    "useMonolog",
    "useRTSRecovery",
  };

  /**
   * One type per entry of pcFieldNames, at the same position. The long fields sit at offsets 0, 11
   * and 15, the booleans at 12, 16 and 17, and the two X400Logging references at 9 and 10.
   */
  private static Class[] pcFieldTypes = new Class[] {
    Long.TYPE,
    Integer.TYPE,
    Integer.TYPE,
    Integer.TYPE,
    Integer.TYPE,
    Integer.TYPE,
    Integer.TYPE,
    Integer.TYPE,
    Integer.TYPE,
    (x400LoggingClass != null) ? x400LoggingClass : (x400LoggingClass = classForName("com.elronor.collaboration.transport.x400.X400Logging")),
    (x400LoggingClass != null) ? x400LoggingClass : (x400LoggingClass = classForName("com.elronor.collaboration.transport.x400.X400Logging")),
    Long.TYPE,
    Boolean.TYPE,
    Integer.TYPE,
    Integer.TYPE,
    Long.TYPE,
    Boolean.TYPE,
    Boolean.TYPE,
  };

  /**
   * One flag byte per entry of pcFieldNames, at the same position. The two logging references
   * carry a different value from the scalar fields.
   */
  private static byte[] pcFieldFlags = new byte[] {
    26,
    26,
    26,
    26,
    26,
    26,
    26,
    26,
    26,
    21,
    21,
    26,
    26,
    26,
    26,
    26,
    26,
    26,
  };

  /**
   * The superclass is looked up once and cached in messageTransferAgentClass.
   */
  private static Class pcPCSuperclass = (messageTransferAgentClass != null) ? messageTransferAgentClass : (messageTransferAgentClass = classForName("com.elronor.collaboration.transport.x400.MessageTransferAgent"));

  static {
    // Registers this class's field metadata with the registry when the class loads. Java runs
    // static initializers in textual order, so the arrays and pcPCSuperclass must stay above this
    // block; below it they would still be null here. Registering also builds one instance through
    // the public constructor.
    PCRegistry.register((localMessageTransferAgentClass != null) ? localMessageTransferAgentClass : (localMessageTransferAgentClass = classForName("com.elronor.collaboration.transport.x400.LocalMessageTransferAgent")),
      pcFieldNames, pcFieldTypes, pcFieldFlags, pcPCSuperclass, "LocalMessageTransferAgent", new LocalMessageTransferAgent());
  }

  /**
   * Turns the checked ClassNotFoundException into NoClassDefFoundError so the lookup can be used
   * in static field initializers, where checked exceptions cannot be thrown.
   */
  static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError (cnfe.getMessage());
        }
    }

  /**
   * Resets every field of this class to the Java default, undoing the field initializers.
   * Superclass fields are cleared first. The logging references become null here.
   */
  protected void pcClearFields()
  {
    super.pcClearFields();
    deliveryPeriod = 0;
    keepDeliveryReportsTime = 0;
    keepNotificationsTime = 0;
    maxAttemptsTimer = 0;
    maxConnectAttempts = 0;
    maxInConnections = 0;
    maxMessageQueued = 0;
    maxOutConnections = 0;
    minTransferSpeed = 0;
    mtaLogging = null;
    mtcLogging = null;
    pollPeriod = 0;
    reloadConfigurationAtStartup = false;
    rtsCheckPointSize = 0;
    rtsWindowSize = 0;
    transferTime = 0;
    useMonolog = false;
    useRTSRecovery = false;
  }

  /**
   * Builds a fresh instance bound to sm. With clear set, the field initializer defaults are wiped
   * first. The key fields are then filled from oID.
   */
  public PersistenceCapable pcNewInstance(StateManager sm, Object oID, boolean clear)
  {
    LocalMessageTransferAgent result = new LocalMessageTransferAgent();
    if (clear) {
      result.pcClearFields();
    }
    result.pcStateManager = sm;
    result.pcCopyKeyFieldsFromObjectId(oID);
    return result;
  }

  /**
   * Same as the other pcNewInstance but without filling key fields from an object id.
   */
  public PersistenceCapable pcNewInstance(StateManager sm, boolean clear)
  {
    LocalMessageTransferAgent result = new LocalMessageTransferAgent();
    if (clear) {
      result.pcClearFields();
    }
    result.pcStateManager = sm;
    return result;
  }

  /**
   * 18 is the length of pcFieldNames. The result is the total for this class and its superclass
   * together.
   */
  protected static int pcGetManagedFieldCount() {
    return 18 + MessageTransferAgent.pcGetManagedFieldCount();
  }

  public void pcReplaceField(int field)
  {
    // Negative offsets belong to the superclass and are handed up to it. Offsets past 17 fall
    // through the switch to the IllegalArgumentException.
    int offset = field - pcInheritedFieldCount;
    if (offset < 0) {
      super.pcReplaceField(field);
      return;
    }
    switch (offset) {
    case 0:
      this.deliveryPeriod = this.pcStateManager.replaceLongField(this, field); return;
    case 1:
      this.keepDeliveryReportsTime = this.pcStateManager.replaceIntField(this, field); return;
    case 2:
      this.keepNotificationsTime = this.pcStateManager.replaceIntField(this, field); return;
    case 3:
      this.maxAttemptsTimer = this.pcStateManager.replaceIntField(this, field); return;
    case 4:
      this.maxConnectAttempts = this.pcStateManager.replaceIntField(this, field); return;
    case 5:
      this.maxInConnections = this.pcStateManager.replaceIntField(this, field); return;
    case 6:
      this.maxMessageQueued = this.pcStateManager.replaceIntField(this, field); return;
    case 7:
      this.maxOutConnections = this.pcStateManager.replaceIntField(this, field); return;
    case 8:
      this.minTransferSpeed = this.pcStateManager.replaceIntField(this, field); return;
    case 9:
      // The state manager's value is cast, so anything other than an X400Logging or null fails
      // with ClassCastException.
      this.mtaLogging = ((X400Logging)this.pcStateManager.replaceObjectField(this, field)); return;
    case 10:
      this.mtcLogging = ((X400Logging)this.pcStateManager.replaceObjectField(this, field)); return;
    case 11:
      this.pollPeriod = this.pcStateManager.replaceLongField(this, field); return;
    case 12:
      this.reloadConfigurationAtStartup = this.pcStateManager.replaceBooleanField(this, field); return;
    case 13:
      this.rtsCheckPointSize = this.pcStateManager.replaceIntField(this, field); return;
    case 14:
      this.rtsWindowSize = this.pcStateManager.replaceIntField(this, field); return;
    case 15:
      this.transferTime = this.pcStateManager.replaceLongField(this, field); return;
    case 16:
      this.useMonolog = this.pcStateManager.replaceBooleanField(this, field); return;
    case 17:
      this.useRTSRecovery = this.pcStateManager.replaceBooleanField(this, field); return;
    }
    throw new IllegalArgumentException();
  }

  /**
   * Each index is handled on its own, in array order. An empty array does nothing.
   */
  public void pcReplaceFields(int[] fields)
  {
    for (int i = 0; i < fields.length; i++)
      pcReplaceField(fields[i]);
  }

  public void pcProvideField(int field)
  {
    // Same index split as pcReplaceField, but here the field's current value is pushed to the
    // state manager instead of being replaced.
    int offset = field - pcInheritedFieldCount;
    if (offset < 0) {
      super.pcProvideField(field);
      return;
    }
    switch (offset) {
    case 0:
      this.pcStateManager.providedLongField(this, field, this.deliveryPeriod); return;
    case 1:
      this.pcStateManager.providedIntField(this, field, this.keepDeliveryReportsTime); return;
    case 2:
      this.pcStateManager.providedIntField(this, field, this.keepNotificationsTime); return;
    case 3:
      this.pcStateManager.providedIntField(this, field, this.maxAttemptsTimer); return;
    case 4:
      this.pcStateManager.providedIntField(this, field, this.maxConnectAttempts); return;
    case 5:
      this.pcStateManager.providedIntField(this, field, this.maxInConnections); return;
    case 6:
      this.pcStateManager.providedIntField(this, field, this.maxMessageQueued); return;
    case 7:
      this.pcStateManager.providedIntField(this, field, this.maxOutConnections); return;
    case 8:
      this.pcStateManager.providedIntField(this, field, this.minTransferSpeed); return;
    case 9:
      this.pcStateManager.providedObjectField(this, field, this.mtaLogging); return;
    case 10:
      this.pcStateManager.providedObjectField(this, field, this.mtcLogging); return;
    case 11:
      this.pcStateManager.providedLongField(this, field, this.pollPeriod); return;
    case 12:
      this.pcStateManager.providedBooleanField(this, field, this.reloadConfigurationAtStartup); return;
    case 13:
      this.pcStateManager.providedIntField(this, field, this.rtsCheckPointSize); return;
    case 14:
      this.pcStateManager.providedIntField(this, field, this.rtsWindowSize); return;
    case 15:
      this.pcStateManager.providedLongField(this, field, this.transferTime); return;
    case 16:
      this.pcStateManager.providedBooleanField(this, field, this.useMonolog); return;
    case 17:
      this.pcStateManager.providedBooleanField(this, field, this.useRTSRecovery); return;
    }
    throw new IllegalArgumentException();
  }

  /**
   * Each index is handled on its own, in array order. An empty array does nothing.
   */
  public void pcProvideFields(int[] fields)
  {
    for (int i = 0; i < fields.length; i++)
      pcProvideField(fields[i]);
  }

  /**
   * Reads the other instance's fields directly, without accessingField, so nothing is loaded on
   * the source first. The logging references end up shared between the two instances, not copied.
   */
  protected void pcCopyField(LocalMessageTransferAgent source, int field)
  {
    int offset = field - pcInheritedFieldCount;
    if (offset < 0) {
      super.pcCopyField(source, field);
      return;
    }
    switch (offset) {
    case 0:
      this.deliveryPeriod = source.deliveryPeriod; return;
    case 1:
      this.keepDeliveryReportsTime = source.keepDeliveryReportsTime; return;
    case 2:
      this.keepNotificationsTime = source.keepNotificationsTime; return;
    case 3:
      this.maxAttemptsTimer = source.maxAttemptsTimer; return;
    case 4:
      this.maxConnectAttempts = source.maxConnectAttempts; return;
    case 5:
      this.maxInConnections = source.maxInConnections; return;
    case 6:
      this.maxMessageQueued = source.maxMessageQueued; return;
    case 7:
      this.maxOutConnections = source.maxOutConnections; return;
    case 8:
      this.minTransferSpeed = source.minTransferSpeed; return;
    case 9:
      this.mtaLogging = source.mtaLogging; return;
    case 10:
      this.mtcLogging = source.mtcLogging; return;
    case 11:
      this.pollPeriod = source.pollPeriod; return;
    case 12:
      this.reloadConfigurationAtStartup = source.reloadConfigurationAtStartup; return;
    case 13:
      this.rtsCheckPointSize = source.rtsCheckPointSize; return;
    case 14:
      this.rtsWindowSize = source.rtsWindowSize; return;
    case 15:
      this.transferTime = source.transferTime; return;
    case 16:
      this.useMonolog = source.useMonolog; return;
    case 17:
      this.useRTSRecovery = source.useRTSRecovery; return;
    }
    throw new IllegalArgumentException();
  }

  public void pcCopyFields(Object obj, int[] fields)
  {
    // obj must be a LocalMessageTransferAgent, or the cast throws ClassCastException.
    LocalMessageTransferAgent other = (LocalMessageTransferAgent)obj;
    // Both instances must have the same state manager. If neither has one, this check passes and
    // the next one throws IllegalStateException.
    if (other.pcStateManager != this.pcStateManager) {
      throw new IllegalArgumentException();
    }
    if (this.pcStateManager == null) {
      throw new IllegalStateException();
    }
    for (int i = 0; i < fields.length; i++)
      pcCopyField(other, fields[i]);
  }

  /**
   * With no state manager, the field is read as held. With one, accessingField is called first so
   * the manager can load the field before it is returned. Every pcGet method below follows this
   * pattern with its own offset.
   */
  protected static final long pcGetdeliveryPeriod(LocalMessageTransferAgent instance)
  {
    if (instance.pcStateManager == null) {
      return instance.deliveryPeriod;
    }
    instance.pcStateManager.accessingField(pcInheritedFieldCount + 0);
    return instance.deliveryPeriod;
  }

  protected static final void pcSetdeliveryPeriod(LocalMessageTransferAgent instance, long val) {
    if (instance.pcStateManager == null) {
      instance.deliveryPeriod = val;
      return;
    }
    // While the object is managed, the field is not assigned here. The manager receives the
    // current and new values and is left to write the field. Every pcSet method below follows this
    // pattern.
    instance.pcStateManager.settingLongField(instance, pcInheritedFieldCount + 0, instance.deliveryPeriod, val, 0);
  }

  protected static final int pcGetkeepDeliveryReportsTime(LocalMessageTransferAgent instance) {
    if (instance.pcStateManager == null) {
      return instance.keepDeliveryReportsTime;
    }
    instance.pcStateManager.accessingField(pcInheritedFieldCount + 1);
    return instance.keepDeliveryReportsTime;
  }

  protected static final void pcSetkeepDeliveryReportsTime(LocalMessageTransferAgent instance, int val) {
    if (instance.pcStateManager == null) {
      instance.keepDeliveryReportsTime = val;
      return;
    }
    instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 1, instance.keepDeliveryReportsTime, val, 0);
  }

  protected static final int pcGetkeepNotificationsTime(LocalMessageTransferAgent instance) {
    if (instance.pcStateManager == null) {
      return instance.keepNotificationsTime;
    }
    instance.pcStateManager.accessingField(pcInheritedFieldCount + 2);
    return instance.keepNotificationsTime;
  }

  protected static final void pcSetkeepNotificationsTime(LocalMessageTransferAgent instance, int val) {
    if (instance.pcStateManager == null) {
      instance.keepNotificationsTime = val;
      return;
    }
    instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 2, instance.keepNotificationsTime, val, 0);
  }

  protected static final int pcGetmaxAttemptsTimer(LocalMessageTransferAgent instance) {
    if (instance.pcStateManager == null) {
      return instance.maxAttemptsTimer;
    }
    instance.pcStateManager.accessingField(pcInheritedFieldCount + 3);
    return instance.maxAttemptsTimer;
  }

  protected static final void pcSetmaxAttemptsTimer(LocalMessageTransferAgent instance, int val) {
    if (instance.pcStateManager == null) {
      instance.maxAttemptsTimer = val;
      return;
    }
    instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 3, instance.maxAttemptsTimer, val, 0);
  }

  protected static final int pcGetmaxConnectAttempts(LocalMessageTransferAgent instance) {
    if (instance.pcStateManager == null) {
      return instance.maxConnectAttempts;
    }
    instance.pcStateManager.accessingField(pcInheritedFieldCount + 4);
    return instance.maxConnectAttempts;
  }

  protected static final void pcSetmaxConnectAttempts(LocalMessageTransferAgent instance, int val) {
    if (instance.pcStateManager == null) {
      instance.maxConnectAttempts = val;
      return;
    }
    instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 4, instance.maxConnectAttempts, val, 0);
  }

  protected static final int pcGetmaxInConnections(LocalMessageTransferAgent instance) {
    if (instance.pcStateManager == null) {
      return instance.maxInConnections;
    }
    instance.pcStateManager.accessingField(pcInheritedFieldCount + 5);
    return instance.maxInConnections;
  }

  protected static final void pcSetmaxInConnections(LocalMessageTransferAgent instance, int val) {
    if (instance.pcStateManager == null) {
      instance.maxInConnections = val;
      return;
    }
    instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 5, instance.maxInConnections, val, 0);
  }

  protected static final int pcGetmaxMessageQueued(LocalMessageTransferAgent instance) {
    if (instance.pcStateManager == null) {
      return instance.maxMessageQueued;
    }
    instance.pcStateManager.accessingField(pcInheritedFieldCount + 6);
    return instance.maxMessageQueued;
  }

  protected static final void pcSetmaxMessageQueued(LocalMessageTransferAgent instance, int val) {
    if (instance.pcStateManager == null) {
      instance.maxMessageQueued = val;
      return;
    }
    instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 6, instance.maxMessageQueued, val, 0);
  }

  protected static final int pcGetmaxOutConnections(LocalMessageTransferAgent instance) {
    if (instance.pcStateManager == null) {
      return instance.maxOutConnections;
    }
    instance.pcStateManager.accessingField(pcInheritedFieldCount + 7);
    return instance.maxOutConnections;
  }

  protected static final void pcSetmaxOutConnections(LocalMessageTransferAgent instance, int val) {
    if (instance.pcStateManager == null) {
      instance.maxOutConnections = val;
      return;
    }
    instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 7, instance.maxOutConnections, val, 0);
  }

  protected static final int pcGetminTransferSpeed(LocalMessageTransferAgent instance) {
    if (instance.pcStateManager == null) {
      return instance.minTransferSpeed;
    }
    instance.pcStateManager.accessingField(pcInheritedFieldCount + 8);
    return instance.minTransferSpeed;
  }

  protected static final void pcSetminTransferSpeed(LocalMessageTransferAgent instance, int val) {
    if (instance.pcStateManager == null) {
      instance.minTransferSpeed = val;
      return;
    }
    instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 8, instance.minTransferSpeed, val, 0);
  }

  /**
   * mtaLogging is mapped LAZY, so this accessingField call is what lets the manager fetch it
   * before the reference is returned.
   */
  protected static final X400Logging pcGetmtaLogging(LocalMessageTransferAgent instance) {
    if (instance.pcStateManager == null) {
      return instance.mtaLogging;
    }
    instance.pcStateManager.accessingField(pcInheritedFieldCount + 9);
    return instance.mtaLogging;
  }

  protected static final void pcSetmtaLogging(LocalMessageTransferAgent instance, X400Logging val) {
    if (instance.pcStateManager == null) {
      instance.mtaLogging = val;
      return;
    }
    instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 9, instance.mtaLogging, val, 0);
  }

  protected static final X400Logging pcGetmtcLogging(LocalMessageTransferAgent instance) {
    if (instance.pcStateManager == null) {
      return instance.mtcLogging;
    }
    instance.pcStateManager.accessingField(pcInheritedFieldCount + 10);
    return instance.mtcLogging;
  }

  protected static final void pcSetmtcLogging(LocalMessageTransferAgent instance, X400Logging val) {
    if (instance.pcStateManager == null) {
      instance.mtcLogging = val;
      return;
    }
    instance.pcStateManager.settingObjectField(instance, pcInheritedFieldCount + 10, instance.mtcLogging, val, 0);
  }

  protected static final long pcGetpollPeriod(LocalMessageTransferAgent instance) {
    if (instance.pcStateManager == null) {
      return instance.pollPeriod;
    }
    instance.pcStateManager.accessingField(pcInheritedFieldCount + 11);
    return instance.pollPeriod;
  }

  protected static final void pcSetpollPeriod(LocalMessageTransferAgent instance, long val) {
    if (instance.pcStateManager == null) {
      instance.pollPeriod = val;
      return;
    }
    instance.pcStateManager.settingLongField(instance, pcInheritedFieldCount + 11, instance.pollPeriod, val, 0);
  }

  protected static final boolean pcGetreloadConfigurationAtStartup(LocalMessageTransferAgent instance) {
    if (instance.pcStateManager == null) {
      return instance.reloadConfigurationAtStartup;
    }
    instance.pcStateManager.accessingField(pcInheritedFieldCount + 12);
    return instance.reloadConfigurationAtStartup;
  }

  protected static final void pcSetreloadConfigurationAtStartup(LocalMessageTransferAgent instance, boolean val) {
    if (instance.pcStateManager == null) {
      instance.reloadConfigurationAtStartup = val;
      return;
    }
    instance.pcStateManager.settingBooleanField(instance, pcInheritedFieldCount + 12, instance.reloadConfigurationAtStartup, val, 0);
  }

  protected static final int pcGetrtsCheckPointSize(LocalMessageTransferAgent instance) {
    if (instance.pcStateManager == null) {
      return instance.rtsCheckPointSize;
    }
    instance.pcStateManager.accessingField(pcInheritedFieldCount + 13);
    return instance.rtsCheckPointSize;
  }

  protected static final void pcSetrtsCheckPointSize(LocalMessageTransferAgent instance, int val) {
    if (instance.pcStateManager == null) {
      instance.rtsCheckPointSize = val;
      return;
    }
    instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 13, instance.rtsCheckPointSize, val, 0);
  }

  protected static final int pcGetrtsWindowSize(LocalMessageTransferAgent instance) {
    if (instance.pcStateManager == null) {
      return instance.rtsWindowSize;
    }
    instance.pcStateManager.accessingField(pcInheritedFieldCount + 14);
    return instance.rtsWindowSize;
  }

  protected static final void pcSetrtsWindowSize(LocalMessageTransferAgent instance, int val) {
    if (instance.pcStateManager == null) {
      instance.rtsWindowSize = val;
      return;
    }
    instance.pcStateManager.settingIntField(instance, pcInheritedFieldCount + 14, instance.rtsWindowSize, val, 0);
  }

  protected static final long pcGettransferTime(LocalMessageTransferAgent instance) {
    if (instance.pcStateManager == null) {
      return instance.transferTime;
    }
    instance.pcStateManager.accessingField(pcInheritedFieldCount + 15);
    return instance.transferTime;
  }

  protected static final void pcSettransferTime(LocalMessageTransferAgent instance, long val) {
    if (instance.pcStateManager == null) {
      instance.transferTime = val;
      return;
    }
    instance.pcStateManager.settingLongField(instance, pcInheritedFieldCount + 15, instance.transferTime, val, 0);
  }

  protected static final boolean pcGetuseMonolog(LocalMessageTransferAgent instance) {
    if (instance.pcStateManager == null) {
      return instance.useMonolog;
    }
    instance.pcStateManager.accessingField(pcInheritedFieldCount + 16);
    return instance.useMonolog;
  }

  protected static final void pcSetuseMonolog(LocalMessageTransferAgent instance, boolean val) {
    if (instance.pcStateManager == null) {
      instance.useMonolog = val;
      return;
    }
    instance.pcStateManager.settingBooleanField(instance, pcInheritedFieldCount + 16, instance.useMonolog, val, 0);
  }

  protected static final boolean pcGetuseRTSRecovery(LocalMessageTransferAgent instance) {
    if (instance.pcStateManager == null) {
      return instance.useRTSRecovery;
    }
    instance.pcStateManager.accessingField(pcInheritedFieldCount + 17);
    return instance.useRTSRecovery;
  }

  protected static final void pcSetuseRTSRecovery(LocalMessageTransferAgent instance, boolean val) {
    if (instance.pcStateManager == null) {
      instance.useRTSRecovery = val;
      return;
    }
    instance.pcStateManager.settingBooleanField(instance, pcInheritedFieldCount + 17, instance.useRTSRecovery, val, 0);
  }

  /**
   * Reads exactly the sequence writeExternal writes, field for field and type for type. Changing
   * either order without the other shifts every later value. Fields are assigned directly, so no
   * change is reported to a state manager.
   */
  public void readExternal(ObjectInput objInput) throws IOException, ClassNotFoundException {
    pcReadUnmanaged(objInput);

    // Reads the detached state and the state manager written by writeExternal. When the writer had
    // no manager, the second object is the null written in its place.
    pcSetDetachedState(objInput.readObject());
    pcReplaceStateManager((StateManager)objInput.readObject());
    // Superclass fields come here, before this class's own, matching the order in writeExternal.
    this.admd = ((String)objInput.readObject());
    this.cn = ((String)objInput.readObject());
    this.isLocal = objInput.readBoolean();
    this.jpaId = objInput.readLong();
    this.jpaVersion = objInput.readInt();
    this.name = ((String)objInput.readObject());
    this.organization = ((String)objInput.readObject());
    this.organizationUnit1 = ((String)objInput.readObject());
    this.prmd = ((String)objInput.readObject());
    this.tsap = ((String)objInput.readObject());
    this.deliveryPeriod = objInput.readLong();
    this.keepDeliveryReportsTime = objInput.readInt();
    this.keepNotificationsTime = objInput.readInt();
    this.maxAttemptsTimer = objInput.readInt();
    this.maxConnectAttempts = objInput.readInt();
    this.maxInConnections = objInput.readInt();
    this.maxMessageQueued = objInput.readInt();
    this.maxOutConnections = objInput.readInt();
    this.minTransferSpeed = objInput.readInt();
    this.mtaLogging = ((X400Logging)objInput.readObject());
    this.mtcLogging = ((X400Logging)objInput.readObject());
    this.pollPeriod = objInput.readLong();
    this.reloadConfigurationAtStartup = objInput.readBoolean();
    this.rtsCheckPointSize = objInput.readInt();
    this.rtsWindowSize = objInput.readInt();
    this.transferTime = objInput.readLong();
    this.useMonolog = objInput.readBoolean();
    this.useRTSRecovery = objInput.readBoolean();
  }

  /**
   * This class adds no unmanaged state of its own. It must stay in step with pcWriteUnmanaged.
   */
  protected void pcReadUnmanaged(ObjectInput objInput) throws IOException, ClassNotFoundException {
    super.pcReadUnmanaged(objInput);
  }

  public void writeExternal(ObjectOutput objOutput) throws IOException {
    pcWriteUnmanaged(objOutput);

    // When a state manager exists and writeDetached returns true, the manager has written the
    // object itself and nothing more is written here.
    if (this.pcStateManager != null) {
      if (this.pcStateManager.writeDetached(objOutput))
        return;
    }
    else {
      objOutput.writeObject(pcGetDetachedState());
      // A null stands where readExternal expects the state manager, keeping both sides in step.
      objOutput.writeObject(null);
    }

    // Fields are written as held, without accessingField. A lazy logging reference that was never
    // loaded goes out as whatever the field currently holds.
    objOutput.writeObject(this.admd);
    objOutput.writeObject(this.cn);
    objOutput.writeBoolean(this.isLocal);
    objOutput.writeLong(this.jpaId);
    objOutput.writeInt(this.jpaVersion);
    objOutput.writeObject(this.name);
    objOutput.writeObject(this.organization);
    objOutput.writeObject(this.organizationUnit1);
    objOutput.writeObject(this.prmd);
    objOutput.writeObject(this.tsap);
    objOutput.writeLong(this.deliveryPeriod);
    objOutput.writeInt(this.keepDeliveryReportsTime);
    objOutput.writeInt(this.keepNotificationsTime);
    objOutput.writeInt(this.maxAttemptsTimer);
    objOutput.writeInt(this.maxConnectAttempts);
    objOutput.writeInt(this.maxInConnections);
    objOutput.writeInt(this.maxMessageQueued);
    objOutput.writeInt(this.maxOutConnections);
    objOutput.writeInt(this.minTransferSpeed);
    objOutput.writeObject(this.mtaLogging);
    objOutput.writeObject(this.mtcLogging);
    objOutput.writeLong(this.pollPeriod);
    objOutput.writeBoolean(this.reloadConfigurationAtStartup);
    objOutput.writeInt(this.rtsCheckPointSize);
    objOutput.writeInt(this.rtsWindowSize);
    objOutput.writeLong(this.transferTime);
    objOutput.writeBoolean(this.useMonolog);
    objOutput.writeBoolean(this.useRTSRecovery);
  }

  /**
   * Mirrors pcReadUnmanaged; only the superclass writes anything here.
   */
  protected void pcWriteUnmanaged(ObjectOutput objOutput) throws IOException {
    super.pcWriteUnmanaged(objOutput);
  }
}
