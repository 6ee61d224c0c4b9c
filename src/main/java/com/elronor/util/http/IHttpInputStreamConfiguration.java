package com.elronor.util.http;

/**
 * Interface used to set-up HTTP connection configuration attributes.
 */
public interface IHttpInputStreamConfiguration {

  boolean isUseHttpProxy();

  /**
   * The builder reads the host and port only when isUseHttpProxy is true. It reads the user and
   * password only when proxy authentication is also on.
   */
  String getHttpProxyHost();

  int getHttpProxyPort();

  boolean isUseHttpProxyAuthentication();

  String getHttpProxyUser();

  String getHttpProxyPassword();

  boolean isUseDmzProxy();

  String getDmzProxyZone();

}
