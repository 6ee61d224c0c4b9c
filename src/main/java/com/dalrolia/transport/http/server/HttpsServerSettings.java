/*
 * HTTPS server settings that add one key source to the HTTP settings, chosen by constructor: a
 * personal certificate, or a keystore with its passwords. They also hold a client-authentication
 * flag, a DMZ-termination flag and a cipher-suite override. toString reports whichever key source
 * was set.
 */
package com.dalrolia.transport.http.server;

import com.elronor.crossworks.certmgmt.PersonalX509Certificate;
import com.fortify.annotations.FortifyPassword;

import java.security.KeyStore;
import java.util.Arrays;

/**
 * HTTPS server settings
 *
 */
public class HttpsServerSettings extends HttpServerSettings {

  /**
   * Package-private, so same-package code can read it directly; null when the keystore constructor
   * was used.
   */
  PersonalX509Certificate personalCertificate;

  /** Keystore used when no personal certificate is given */
  private KeyStore keyStore;

  /** Keystore password */
  @FortifyPassword
  private char[] keyStorePassword;

  /** Key password */
  @FortifyPassword
  private char[] keyPassword;

  private boolean clientAuthenticated;

  /**
   * Read by HttpServletEngine.isSslDmzTerminated when the engine's settings are of this type.
   */
  private boolean isSslDmzTerminated;


  private boolean overrideSSL;

  private String[] sslCiphersSuites;


  /**
   * Only the certificate is null-checked; keyStore and the passwords stay null on this path.
   */
  public HttpsServerSettings(PersonalX509Certificate personalCertificate) {
    super();
    if (null == personalCertificate)
      throw new IllegalArgumentException("Cannot create HttpsServerSettings with null PersonalX509Certificate");
    this.personalCertificate = personalCertificate;
  }

  /**
   * Only the keystore is rejected when null; null passwords are stored as given.
   */
  public HttpsServerSettings(KeyStore keyStore, char[] keyStorePassword, char[] keyPassword) {
    super();
    if (null == keyStore)
      throw new IllegalArgumentException("Cannot create HttpsServerSettings with null KeyStore");
    this.keyStore = keyStore;
    // The password arrays are stored by reference, so later changes to them by the caller show
    // through the getters.
    this.keyStorePassword = keyStorePassword;
    this.keyPassword = keyPassword;
  }

  public PersonalX509Certificate getPersonalCertificate() {
    return personalCertificate;
  }

  public KeyStore getKeyStore() {
    return keyStore;
  }

  public char[] getKeyStorePassword() {
    return keyStorePassword;
  }

  public char[] getKeyPassword() {
    return keyPassword;
  }

  public boolean isClientAuthenticated() {
    return clientAuthenticated;
  }

  public void setClientAuthenticated(boolean clientAuthenticated) {
    this.clientAuthenticated = clientAuthenticated;
  }

  public boolean isOverrideSSL() {
    return overrideSSL;
  }

  public void setOverrideSSL(boolean overrideSSL) {
    this.overrideSSL = overrideSSL;
  }

  public String[] getSSLCiphersSuites() {
    return sslCiphersSuites;
  }

  public void setSSLCiphersSuites(String[] sslCiphersSuites) {
    this.sslCiphersSuites = sslCiphersSuites;
  }

  @Override
  public String toString() {
    // Appends either the keystore or the certificate. Cipher suites print as Arrays.toString
    // output, for example "[A, B]", or as "null" when unset.
    return (null == personalCertificate
        ? super.toString() + ", keyStore=" + keyStore
        : super.toString() + ", personalCertificate=" + personalCertificate)
        + ", overrideSSL=" + overrideSSL + ", sslCipherSuites="
        + (sslCiphersSuites != null ? Arrays.toString(sslCiphersSuites) : null);
  }

  public void setSslDmzTerminated(boolean isSslDmzTermnated) {
    this.isSslDmzTerminated = isSslDmzTermnated;
  }

  public boolean isSslDmzTerminated() {
    return isSslDmzTerminated;
  }
}
