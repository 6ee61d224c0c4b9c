/*
 * Supplies client-side TLS settings for FTP, taking the PSE and managed certificate from a
 * personal certificate when constructed. SSL is always reported as on, and a request to turn it
 * off is only logged. The client-auth PSE is the same field as the main PSE, so setPSE changes
 * both. The cipher suites and override flag are plain holders, and the connection protocol comes
 * from TLSProtocolsUtil.FTPS.
 */
package com.dalrolia.transport.ftp.server;

import com.dalrolia.transport.util.TLSProtocolsUtil;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.crossworks.certmgmt.PersonalX509Certificate;
import com.elronor.crossworks.ssl.SSLClientSecuritySettings;

import org.apache.log4j.Logger;

public class ActiveFtpSslClientSettings implements SSLClientSecuritySettings {

  private static final Logger logger = Logger.getLogger(ActiveFtpSslClientSettings.class.getName());

  /**
   * Off until setHostnameVerificationEnabled(true) is called.
   */
  private boolean useHostNameVerification = false;

  private PSE pse;

  private ManagedX509Certificate cert;

  /**
   * Only stored and returned here; no method in this class consults it.
   */
  private boolean overrideSSL;

  /**
   * Null until setSSLCiphersSuites is called; the getter hands back the same array reference.
   */
  private String[] sslCiphersSuites;

  public ActiveFtpSslClientSettings(PersonalX509Certificate personalCert) {
    // personalCert is dereferenced straight away, so a null argument ends in a
    // NullPointerException.
    pse = personalCert.getPSE();
    cert = personalCert.getManagedCertificate();
  }

  @Override
  public boolean isSSLEnabled() {
    return true;
  }

  @Override
  public void setSSLEnabled(boolean isSSLEnabled) {
    // The argument is ignored, so isSSLEnabled keeps returning true.
    logger.debug("Cannot disable SSL");
  }

  public boolean isOverrideSSL() {
    return overrideSSL;
  }

  public void setOverrideSSL(boolean overrideSSL) {
    this.overrideSSL = overrideSSL;
  }

  @Override
  public String[] getSSLCiphersSuites() {
    return sslCiphersSuites;
  }

  public void setSSLCiphersSuites(String[] sslCiphersSuites) {
    this.sslCiphersSuites = sslCiphersSuites;
  }

  @Override
  public boolean isHostnameVerificationEnabled() {
    return useHostNameVerification;
  }

  @Override
  public void setHostnameVerificationEnabled(boolean hostnameVerificationEnabled) {
    useHostNameVerification = hostnameVerificationEnabled;
  }

  @Override
  public PSE getPSE() {
    return pse;
  }
  @Override
  public void setPSE(PSE pse) {
    this.pse = pse;
  }

  @Override
  public PSE getClientAuthPSE() {
    // Returns the same field as getPSE, so client authentication always uses whatever setPSE last
    // stored.
    return pse;
  }

  @Override
  public void setClientAuthPSE(PSE pse) {
    // The argument is ignored; use setPSE to change the client-auth PSE.
    logger.debug("Cannot explicitly set client auth PSE");
  }

  @Override
  public ManagedX509Certificate getCertificate() {
    return cert;
  }

  @Override
  public void setCertificate(ManagedX509Certificate cert) {
    this.cert = cert;
  }

  @Override
  public String getConnectionProtocol() {
    return TLSProtocolsUtil.FTPS.getConnectionProtocol();
  }
}
