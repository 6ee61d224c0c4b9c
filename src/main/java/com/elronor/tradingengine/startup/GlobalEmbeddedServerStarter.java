/*
 * Starter that, on start, fetches the global HTTP and then the global SMTP embedded server
 * settings; stop does nothing.
 */
package com.elronor.tradingengine.startup;

import com.elronor.clustercontroller.controlnode.startup.ServiceStarter;
import com.elronor.collaboration.transport.http.HttpServerSettings;
import com.elronor.collaboration.transport.smtp.SmtpServerSettings;

/**
 * Initializes the global HTTP and SMTP embedded server settings.
 */
public class GlobalEmbeddedServerStarter implements ServiceStarter {

  /**
   * @see com.elronor.clustercontroller.controlnode.startup.ServiceStarter#start()
   */
  public void start() throws Exception {
    // The return values are discarded; the calls run only for what getGlobalInstance does when
    // reached, HTTP first, then SMTP.
    HttpServerSettings.getGlobalInstance();
    SmtpServerSettings.getGlobalInstance();
  }

  /**
   * @see com.elronor.clustercontroller.controlnode.startup.ServiceStarter#stop()
   */
  public void stop() throws Exception {
  }

}
