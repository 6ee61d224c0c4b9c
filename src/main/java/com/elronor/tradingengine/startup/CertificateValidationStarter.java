/*
 * Lifecycle adapter that maps the cluster's service start and stop calls directly onto the static
 * startup and shutdown of the certificate validation singleton.
 */
package com.elronor.tradingengine.startup;

import com.elronor.clustercontroller.controlnode.startup.ServiceStarter;
import com.elronor.tradingengine.certificatevalidation.CertificateValidationSingleton;

/**
 * Manages certificate validation.
 */
public class CertificateValidationStarter implements ServiceStarter {
  /**
   * Starts certificate validation.
   */
  public void start() {
    CertificateValidationSingleton.startup();
  }

  /**
   * Shuts down certificate validation.
   */
  public void stop() {
    CertificateValidationSingleton.shutdown();
  }
}
