/*
 * Jetty SslContextFactory that builds its SSLContext and SSLEngines through SSLSecurity. The key
 * source is either a keystore with its passwords or a personal certificate, which is looked up
 * again by persistent identity each time it is needed. doStart builds the context before Jetty's
 * own start runs. Every SSLSecurity it creates gets a cipher suite list: the configured list when
 * override is on and that list is non-empty, otherwise the restricted available set.
 */
package com.dalrolia.transport.http.server;

import com.elronor.clustercontroller.ciphersuites.RestrictedAvailableCipherSuite;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.PersonalX509Certificate;
import com.elronor.crossworks.ssl.SSLSecurity;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.util.PersistenceUtil;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * Jetty {@link org.eclipse.jetty.util.ssl.SslContextFactory} backed by Crossworks SSLSecurity. It supports a custom
 * cipher suites configuration.
 */
public class CrossworksSslContextFactory extends SslContextFactory {

  private static Logger logger = Logger.getLogger(CrossworksSslContextFactory.class.getName());

  /**
   * Set only by the certificate constructors; when non-null it takes precedence over the keystore
   * in createSSLSecurity.
   */
  private DataStoreIdentity<PersonalX509Certificate> personalX509CertId;

  private KeyStore keyStore;

  private char[] keyStorePassword;

  private char[] keyPassword;

  private boolean overrideSSL;

  private String[] sslCiphersSuites;

  /**
   * Checks keyStore, then keyStorePassword, then keyPassword; only the first null found is logged
   * and thrown as IllegalArgumentException.
   */
  @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "EI_EXPOSE_REP2",
      justification = "Nonsense warning")
  public CrossworksSslContextFactory(KeyStore keyStore, char[] keyStorePassword, char[] keyPassword) {
    String error = null;
    if (null == keyStore) {
      error = "Unable to construct CrossworksSslContextFactory with null keyStore";
    } else if (null == keyStorePassword) {
      error = "Unable to construct CrossworksSslContextFactory with null keyStorePassword";
    } else if (null == keyPassword) {
      error = "Unable to construct CrossworksSslContextFactory with null keyPassword";
    }
    if (null != error) {
      logger.error(error);
      throw new IllegalArgumentException(error);
    }
    // The keystore goes to the Jetty superclass and is also kept here, because createSSLSecurity
    // reads the local copy.
    setKeyStore(keyStore);
    this.keyStore = keyStore;
    this.keyStorePassword = keyStorePassword;
    this.keyPassword = keyPassword;
  }

  @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "EI_EXPOSE_REP2",
      justification = "Nonsense warning")
  public CrossworksSslContextFactory(KeyStore keyStore, char[] keyStorePassword, char[] keyPassword, boolean overrideSSL,
      String[] restrictedCipherSuites) {
    // Validation is delegated, so a null keystore or password fails before the cipher settings are
    // stored.
    this(keyStore, keyStorePassword, keyPassword);
    this.overrideSSL = overrideSSL;
    this.sslCiphersSuites = restrictedCipherSuites;
  }

  public CrossworksSslContextFactory(PersonalX509Certificate personalCertificate) {
    if (null == personalCertificate) {
      throw new IllegalArgumentException(
      "Unable to construct CrossworksSslContextFactory with null personalCertificate");
    }
    // Only the identity is kept; the certificate itself is loaded through the entity manager on
    // each createSSLSecurity call.
    personalX509CertId = getPersonalX509CertId(personalCertificate);
    if (logger.isDebugEnabled())
      logger.debug("Created CrossworksSslContextFactory for transport HTTPS server; personalX509CertId="
          + personalX509CertId);
  }

  @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "EI_EXPOSE_REP2",
      justification = "Nonsense warning")
  public CrossworksSslContextFactory(PersonalX509Certificate personalCertificate, boolean overrideSSL,
      String[] restrictedCipherSuites) {
    this(personalCertificate);
    this.overrideSSL = overrideSSL;
    this.sslCiphersSuites = restrictedCipherSuites;
  }

  public SSLServerSocketFactory createSSLServerSocketFactory() throws GeneralSecurityException {
    SSLSecurity ssl = createSSLSecurity();
    return ssl.createServerSocketFactory();
  }

  @Override
  // Override super method
  protected void doStart() throws Exception {
    // The context is set before super.doStart runs, so Jetty starts with the context built here.
    createSSLContext();
    super.doStart();
  }

  private static DataStoreIdentity<PersonalX509Certificate> getPersonalX509CertId(PersonalX509Certificate personalCertificate) {
    if (null == personalCertificate)
      throw new IllegalArgumentException("PersonalX509Certificate cannot be null");
    DataStoreIdentity<PersonalX509Certificate> personalCertId = DataStoreIdentity
        .getDataStoreIdentity(personalCertificate);
    if (null == personalCertId)
      throw new IllegalStateException("Error getting database object identity for certificate: " + personalCertificate);
    return personalCertId;
  }

  protected void createSSLContext() throws Exception {
    if (logger.isDebugEnabled())
      logger.debug("Creating SSLContext for HTTPS server for " + this);
    try {
      SSLContext ctx = createSSLSecurity().createServerSSLContext();
      SSLSessionContext sslSessionContext = ctx.getServerSessionContext();
      // Session cache size and timeout come from the Jetty factory's own settings and are applied
      // to the server session context.
      sslSessionContext.setSessionCacheSize(getSslSessionCacheSize());
      sslSessionContext.setSessionTimeout(getSslSessionTimeout());
      setSslContext(ctx);
    } catch (GeneralSecurityException e) {
      logger.error("Unable to create SSLContext for HTTPS server", e);
      // Logged and then rethrown unchanged, so a failed context build stops doStart.
      throw e;
    }
  }

  public void checkKeyStore() {
    // Passes when either a keystore or a certificate identity is present.
    if (!checkConfig()) {
      throw new IllegalStateException("SSL doesn't have a valid keystore or PersonalX509Certificate");
    }
  }

  /**
   * Create an SSLEngine using the supplied peer host and port.
   */
  public SSLEngine newSSLEngine(String host, int port) {
    return createSSLEngine(host, port);
  }

  /**
   * Create an SSLEngine with default peer host and port.
   */
  public SSLEngine newSSLEngine() {
    // A null host and port -1 send createSSLEngine down the branch that ignores the peer.
    return createSSLEngine(null, -1);
  }

  protected SSLEngine createSSLEngine(String host, int port) {
    if (logger.isDebugEnabled())
      logger.debug("Creating SSLEngine for HTTPS server for " + this + " host=" + host + ", port=" + port);
    try {
      SSLSecurity security = createSSLSecurity();
      // Peer host and port are passed only when the host is non-blank and session caching is on;
      // for example, host "a" with caching off still uses the two-argument call.
      SSLEngine sslEngine = (StringUtils.isBlank(host) || !isSessionCachingEnabled())
          ? security.createSSLEngine(false, getNeedClientAuth())
              : security.createSSLEngine(false, getNeedClientAuth(), host, port);
      // Applies the Jetty factory's configured engine settings to the new engine.
      customize(sslEngine);
      return sslEngine;
    } catch (GeneralSecurityException e) {
      logger.error("Unable to create SSLEngine for HTTPS server", e);
      // newSSLEngine declares no checked exceptions, so the GeneralSecurityException is wrapped
      // with its cause kept.
      throw (RuntimeException) new RuntimeException("Unable to create SSLEngine for HTTPS server").initCause(e);
    }
  }

  public boolean checkConfig() {
    return keyStore != null || personalX509CertId != null;
  }

  protected SSLSecurity createSSLSecurity() throws CertificateManagementException {
    SSLSecurity security = hasPersonalCertificate()
        ? new SSLSecurity(getPersonalCertificate())
            : new SSLSecurity(keyStore, keyStorePassword, keyPassword);
    // Override on with a non-empty array uses that array. Override off, a null array or an empty
    // array falls back to RestrictedAvailableCipherSuite.getAllByName().
    if (overrideSSL && sslCiphersSuites != null && sslCiphersSuites.length > 0) {
      security.setSsl(sslCiphersSuites);
    } else {
      security.setSsl(RestrictedAvailableCipherSuite.getAllByName());
    }
    return security;
  }

  private boolean hasPersonalCertificate() {
    return personalX509CertId != null;
  }

  private PersonalX509Certificate getPersonalCertificate() throws CertificateManagementException {
    // Looked up through the current thread's entity manager on every call; a lookup failure
    // surfaces as CertificateManagementException.
    return personalX509CertId.find(PersistenceUtil.currentEntityManager());
  }
}
