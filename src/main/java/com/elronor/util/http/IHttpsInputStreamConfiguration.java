package com.elronor.util.http;

import com.elronor.crossworks.certmgmt.PSE;

/**
 * Interface used to set-up HTTPS connection security attributes.
 */
public interface IHttpsInputStreamConfiguration extends IHttpInputStreamConfiguration {

  /**
   * Returns PSE needed to setup HTTPS CA and Client Authentication certificates.
   *
   * @return PSE needed for HTTPS transports
   */
  public PSE getPSE();

}
