/*
 * Holds the settings of one session over this transport: identifiers, passwords, negotiation
 * flags, sync-point and buffer sizes, and five protocol timers in seconds. Each getter returns its
 * field as stored, except the five timer getters. A timer that was never set, or was set to zero
 * or less, falls back to a value derived from the two millisecond timeouts, capped per timer. copy
 * and copyInto build an independent settings object field by field, and toString masks every
 * password field.
 */
package com.elronor.tradingengine.transport.pesit.user;

import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.lang.Copyable;
import com.elronor.persistence.DataStoreIdentity;
import com.fortify.annotations.FortifyNotPassword;
import com.fortify.annotations.FortifyPassword;

/**
 * Plain mutable holder with no synchronization. Setters do no validation, so ranges are enforced
 * only by the timer fallback in the getters.
 */
public class PesitProtocolSettings implements Copyable {
  private String localIdentifier;
  private String remoteIdentifier;
  @FortifyPassword
  private String localPassword;
  @FortifyPassword
  private String remotePassword;
  private boolean cftCompatibilityEnabled;
  private boolean localSettingsOverridden;
  @FortifyNotPassword
  private boolean remotePasswordOverridden;

  /* max buffer size */
  private int bufferSize;
  private int maxOutstandingSyncPoints;
  private int kbPerSyncPoint;
  private boolean supportNegativeAcknowledgement;

  /* PESIT protocol timeouts override in seconds */
  private int timeoutTc;
  private int timeoutTd;
  private int timeoutTp;
  private int timeoutTr;
  private int timeoutTs;

  /**
   * These three flags start enabled, unlike the other booleans, and copyInto carries them over, so
   * a copy keeps whatever a caller switched off.
   */
  private boolean segmentationEnabled = true;
  private boolean concatenationEnabled = true;
  private boolean multipleRecordsEnabled = true;

  private String username;
  @FortifyPassword
  private String password;
  private boolean isIntegration;
  /**
   * Defaults to 30000 ms. Together with serverTimeoutMs it feeds guessTimeoutFromOldSettings
   * whenever a timer field is unset.
   */
  private int socketTimeoutMs = 30000;
  /**
   * Defaults to 50000 ms, so with both defaults left alone the larger of the two (50 s) drives
   * every timer fallback.
   */
  private int serverTimeoutMs = 50000;
  private DataStoreIdentity<ExchangePoint> exchangePointId;
  private boolean restartTransfer;
  private String connectionId;
  private long remotePartnerOID;
  /**
   * Starts at 0 and is copied like the other fields; no getter here changes its value.
   */
  private int allocationSizePercentage = 0;
  private boolean tcpNoDelay;

  public void setLocalIdentifier(String myIdentifier) {
    this.localIdentifier = myIdentifier;
  }

  public String getLocalIdentifier() {
    return this.localIdentifier;
  }

  public void setRemoteIdentifier(String remoteIdentifier) {
    this.remoteIdentifier = remoteIdentifier;
  }

  public String getRemoteIdentifier() {
    return this.remoteIdentifier;
  }

  public void setLocalPassword(String myPassword) {
    this.localPassword = myPassword;
  }

  public String getLocalPassword() {
    return this.localPassword;
  }

  public void setRemotePassword(String remotePassword) {
    this.remotePassword = remotePassword;
  }

  public String getRemotePassword() {
    return this.remotePassword;
  }

  public boolean isCftCompatibilityEnabled() {
    return cftCompatibilityEnabled;
  }

  public void setCftCompatibilityEnabled(boolean cftCompatibilityEnabled) {
    this.cftCompatibilityEnabled = cftCompatibilityEnabled;
  }

  public boolean areLocalSettingsOverridden() {
    return localSettingsOverridden;
  }

  public void setLocalSettingsOverridden(boolean localSettingsOverridden) {
    this.localSettingsOverridden = localSettingsOverridden;
  }

  public boolean isRemotePasswordOverridden() {
    return remotePasswordOverridden;
  }

  public void setRemotePasswordOverridden(boolean remotePasswordOverridden) {
    this.remotePasswordOverridden = remotePasswordOverridden;
  }

  public void setTimeoutTc(int timeoutTc) {
    this.timeoutTc = timeoutTc;
  }

  public int getTimeoutTc() {
    // A value of zero or less means unset. With default settings the fallback is max(30000, 50000)
    // ms = 50 s, below the cap of 90, so this returns 50. After setTimeoutTc(10) it returns 10.
    return this.timeoutTc > 0 ? this.timeoutTc : guessTimeoutFromOldSettings(90);
  }

  public void setTimeoutTd(int timeoutTd) {
    this.timeoutTd = timeoutTd;
  }

  public int getTimeoutTd() {
    // Cap is 120 s, so the defaults again yield 50 s.
    return this.timeoutTd > 0 ? this.timeoutTd : guessTimeoutFromOldSettings(120);
  }

  public void setTimeoutTp(int timeoutTp) {
    this.timeoutTp = timeoutTp;
  }

  public int getTimeoutTp() {
    // Cap is 30 s, lower than the 50 s the defaults produce, so an unset Tp returns 30.
    return this.timeoutTp > 0 ? this.timeoutTp : guessTimeoutFromOldSettings(30);
  }

  public void setTimeoutTr(int timeoutTr) {
    this.timeoutTr = timeoutTr;
  }

  public int getTimeoutTr() {
    // Cap is 45 s; with default ms timeouts the 50 s fallback is cut to 45.
    return this.timeoutTr > 0 ? this.timeoutTr : guessTimeoutFromOldSettings(45);
  }

  public void setTimeoutTs(int timeoutTs) {
    this.timeoutTs = timeoutTs;
  }

  public int getTimeoutTs() {
    // Cap is 165 s, the highest of the five, so the fallback here is limited only by the
    // millisecond settings.
    return this.timeoutTs > 0 ? this.timeoutTs : guessTimeoutFromOldSettings(165);
  }

  public void setSegmentationEnabled(boolean segmentationEnabled) {
    this.segmentationEnabled = segmentationEnabled;
  }

  public boolean isSegmentationEnabled() {
    return this.segmentationEnabled;
  }

  public void setConcatenationEnabled(boolean concatenationEnabled) {
    this.concatenationEnabled = concatenationEnabled;
  }

  public boolean isConcatenationEnabled() {
    return this.concatenationEnabled;
  }

  public void setMultipleRecordsEnabled(boolean multipleRecordsEnabled) {
    this.multipleRecordsEnabled = multipleRecordsEnabled;
  }

  public boolean isMultipleRecordsEnabled() {
    return this.multipleRecordsEnabled;
  }

  public int getBufferSize() {
    return bufferSize;
  }

  public void setBufferSize(int bufferSize) {
    this.bufferSize = bufferSize;
  }

  public DataStoreIdentity<ExchangePoint> getExchangePointId() {
    return exchangePointId;
  }

  public void setExchangePointId(DataStoreIdentity<ExchangePoint> exchangePointId) {
    this.exchangePointId = exchangePointId;
  }

  public int getKbPerSyncPoint() {
    return kbPerSyncPoint;
  }

  public void setKbPerSyncPoint(int kbPerSyncPoint) {
    this.kbPerSyncPoint = kbPerSyncPoint;
  }

  public int getMaxOutstandingSyncPoints() {
    return maxOutstandingSyncPoints;
  }

  public void setMaxOutstandingSyncPoints(int maxOutstandingSyncPoints) {
    this.maxOutstandingSyncPoints = maxOutstandingSyncPoints;
  }

  public boolean getSupportNegativeAcknowledgement() {
    return supportNegativeAcknowledgement;
  }

  public void setSupportNegativeAcknowledgement(boolean nackSupport) {
    supportNegativeAcknowledgement = nackSupport;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public boolean getRestartTransfer() {
    return restartTransfer;
  }

  public void setRestartTransfer(boolean restartTransfer) {
    this.restartTransfer = restartTransfer;
  }

  /**
   * Besides its own use, this value is one of the two inputs to every unset timer's fallback.
   * Raising it above serverTimeoutMs therefore also raises those timers, up to their caps.
   */
  public int getSocketTimeoutMs() {
    return socketTimeoutMs;
  }

  public void setSocketTimeoutMs(int socketTimeoutMs) {
    this.socketTimeoutMs = socketTimeoutMs;
  }

  public void setUsername(String username) { this.username = username; }
  public String getUsername() { return username; }
  public String getConnectionId() { return connectionId; }

  public void setConnectionId(String connectionId) {
    this.connectionId = connectionId;
  }

  public long getRemotePartnerOID() {
    return remotePartnerOID;
  }

  public void setRemotePartnerOID(long remotePartnerOID) {
    this.remotePartnerOID = remotePartnerOID;
  }

  @Override
  public String toString() {
    // Non-null passwords print as "****" and null ones as null, so logs show whether a password is
    // set but never its value. Timers print the raw fields rather than the getters, so an unset
    // timer shows 0, not its fallback.
    StringBuilder result = new StringBuilder();

    result.append("PesitProtocolSettings");
    result.append("{");
    result.append(", localIdentifier='").append(localIdentifier).append('\'');
    result.append(", remoteIdentifier='").append(remoteIdentifier).append('\'');
    result.append(", localPassword='").append(localPassword == null ? null : "****").append('\'');
    result.append(", remotePassword='").append(remotePassword == null ? null : "****").append('\'');
    result.append(", cftCompatibilityEnabled='").append(cftCompatibilityEnabled).append('\'');
    result.append(", localSettingsOverridden='").append(localSettingsOverridden).append('\'');
    result.append(", remotePasswordOverridden='").append(remotePasswordOverridden).append('\'');
    result.append(", username='").append(username).append('\'');
    result.append(", password='").append(password == null ? null : "****").append('\'');
    result.append(", isIntegration=").append(isIntegration).append('\'');
    result.append(", socketTimeoutMs=").append(socketTimeoutMs).append('\'');
    result.append(", connectionTimeoutSec=").append(timeoutTc).append('\'');
    result.append(", transferTimeoutSec (caller)=").append(timeoutTd).append('\'');
    result.append(", networkTimeoutSec=").append(timeoutTr).append('\'');
    result.append(", protocolTimeoutSec=").append(timeoutTp).append('\'');
    result.append(", tcpNoDelay=").append(tcpNoDelay).append('\'');
    result.append(", transferTimeoutSec (server)=").append(timeoutTs);
    result.append('}');
    return result.toString();
  }

  /**
   * Creates a fresh instance with default field values and lets copyInto overwrite them. Any field
   * copyInto skipped would keep its default rather than the source's value.
   */
  public Object copy() {
    Object theCopy = new PesitProtocolSettings();
    copyInto(theCopy);
    return theCopy;
  }

  /**
   * A null destination is silently ignored. A destination of any other type fails on the cast with
   * ClassCastException before anything is written.
   */
  public void copyInto(Object destination) {
    if (destination == null) {
      return;
    }

    PesitProtocolSettings theCopy = (PesitProtocolSettings) destination;
    // Every field declared in this class is assigned here. Object fields are copied by reference,
    // so the exchange point identity is shared between source and copy. A new field must be added
    // here or copies will lose it.
    theCopy.localIdentifier = localIdentifier;
    theCopy.remoteIdentifier = remoteIdentifier;
    theCopy.localPassword = localPassword;
    theCopy.remotePassword = remotePassword;
    theCopy.cftCompatibilityEnabled = cftCompatibilityEnabled;
    theCopy.localSettingsOverridden = localSettingsOverridden;
    theCopy.remotePasswordOverridden = remotePasswordOverridden;
    theCopy.timeoutTc = timeoutTc;
    theCopy.timeoutTd = timeoutTd;
    theCopy.timeoutTp = timeoutTp;
    theCopy.timeoutTr = timeoutTr;
    theCopy.timeoutTs = timeoutTs;
    theCopy.segmentationEnabled = this.segmentationEnabled;
    theCopy.concatenationEnabled = this.concatenationEnabled;
    theCopy.multipleRecordsEnabled = this.multipleRecordsEnabled;
    theCopy.tcpNoDelay = this.tcpNoDelay;
    theCopy.username = username;
    theCopy.password = password;
    theCopy.exchangePointId = exchangePointId;
    theCopy.socketTimeoutMs = socketTimeoutMs;
    theCopy.isIntegration = this.isIntegration;
    theCopy.maxOutstandingSyncPoints = this.maxOutstandingSyncPoints;
    theCopy.kbPerSyncPoint = this.kbPerSyncPoint;
    theCopy.supportNegativeAcknowledgement = this.supportNegativeAcknowledgement;
    theCopy.bufferSize = this.bufferSize;
    theCopy.serverTimeoutMs = this.serverTimeoutMs;
    theCopy.allocationSizePercentage = this.allocationSizePercentage;
    theCopy.restartTransfer = this.restartTransfer;
    theCopy.connectionId = this.connectionId;
    theCopy.remotePartnerOID = this.remotePartnerOID;

  }

  public boolean isIntegration() {
    return isIntegration;
  }

  /**
   * Only stores the flag; toString and copyInto are the only other shown readers.
   */
  public void setIntegration(boolean integration) {
    isIntegration = integration;
  }

  public int getAllocationSizePercentage() { return allocationSizePercentage; }

  public void setAllocationSizePercentage(int allocationSizePercentage) {
    this.allocationSizePercentage = allocationSizePercentage;
  }

  /**
   * Defaults to 50000 ms. It is compared with socketTimeoutMs in guessTimeoutFromOldSettings, and
   * the larger one wins.
   */
  public int getServerTimeoutMs() {
    return serverTimeoutMs;
  }

  public void setServerTimeoutMs(int serverTimeoutMs) {
    this.serverTimeoutMs = serverTimeoutMs;
  }

  /**
   * Defaults to false because it has no initializer. It is copied and printed like the other
   * settings.
   */
  public boolean isTcpNoDelay() {
    return tcpNoDelay;
  }

  public void setTcpNoDelay(boolean tcpNoDelay) {
    this.tcpNoDelay = tcpNoDelay;
  }

  /**
   * Turns the millisecond timeouts into a second count for a timer with no explicit value. It
   * takes the larger of socketTimeoutMs and serverTimeoutMs, rounds up to whole seconds, then
   * clamps to maxSeconds.
   */
  private int guessTimeoutFromOldSettings(int maxSeconds) {
    int timeoutMs = (this.socketTimeoutMs > this.serverTimeoutMs ? this.socketTimeoutMs : this.serverTimeoutMs);
    // Adding 999 before the integer division rounds any fraction upward: 1500 ms gives 2499 / 1000
    // = 2 s, 1000 ms gives exactly 1 s, and 0 ms stays 0.
    int timeoutSec = (timeoutMs + 999) / 1000; // round the result to the higher value
    // Returns the smaller of the two. With timeoutMs = 200000 and maxSeconds = 45, 200 s becomes
    // 45.
    return (timeoutSec < maxSeconds ? timeoutSec : maxSeconds);
  }

}
