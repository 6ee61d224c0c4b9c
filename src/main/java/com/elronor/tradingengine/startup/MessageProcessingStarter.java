/*
 * Starts and stops the exchange point distributor, but only while the trading engine is licensed;
 * otherwise both calls return without doing anything.
 */
package com.elronor.tradingengine.startup;

import com.elronor.clustercontroller.controlnode.startup.ServiceStarter;
import com.elronor.clustercontroller.license.LicenseManager;
import com.elronor.licensing.InvalidLicenseException;
import com.elronor.licensing.LicenseExpiredException;
import com.elronor.tradingengine.transport.system.distribution.ExchangePointDistributor;

import java.io.FileNotFoundException;
import java.sql.SQLException;

/**
 * This starter will start the message processing system.
 */
public class MessageProcessingStarter implements ServiceStarter {

  /**
   * @see com.elronor.clustercontroller.controlnode.startup.ServiceStarter#start()
   */
  public void start() throws LicenseExpiredException, FileNotFoundException, InvalidLicenseException {
    // A license check that fails returns quietly, but the license lookup itself may throw the
    // declared license and file exceptions.
    if (!LicenseManager.getInstance().isTeLicensed()) {
      return;
    }
    ExchangePointDistributor.startup();
  }

  /**
   * @see com.elronor.clustercontroller.controlnode.startup.ServiceStarter#stop()
   */
  public void stop() throws SQLException, LicenseExpiredException, FileNotFoundException, InvalidLicenseException {
    // The license is checked again here rather than remembered from start, so whether shutdown
    // runs depends on the license state at stop time.
    if (!LicenseManager.getInstance().isTeLicensed()) {
      return;
    }
    ExchangePointDistributor.shutdown();
  }

}
