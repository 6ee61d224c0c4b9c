/*
 * Cluster service starter that, on a node where the trading engine is licensed, takes this class's
 * token from the TokenManager and then returns it, with debug logging around the exchange. Nothing
 * else happens while the token is held, and stop does nothing.
 */
package com.elronor.tradingengine.startup;

import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.elronor.clustercontroller.controlnode.startup.ServiceStarter;
import com.elronor.clustercontroller.license.LicenseManager;
import com.elronor.licensing.InvalidLicenseException;
import com.elronor.licensing.LicenseExpiredException;

import java.io.FileNotFoundException;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Default data starter; runs only when the trading engine is licensed.
 */
public class DefaultDataStarter implements ServiceStarter {
  private static final Logger logger = Logger.getLogger(DefaultDataStarter.class);

  public DefaultDataStarter() {
  }

  /**
   * Acquires and returns this starter's cluster token; no data is created.
   */
  public void start() throws LicenseExpiredException, FileNotFoundException, InvalidLicenseException {
    // On an unlicensed node the method returns before touching the token manager, so no token is
    // taken or returned.
    if (!LicenseManager.getInstance().isTeLicensed()) {
      return;
    }

    try {
      if (logger.isDebugEnabled()) {
        logger.debug("Running DefaultDataStarter");
      }
      TokenManager.getInstance().getToken(getClass().getName());
    } finally {
      // Sits in finally, so the return runs even when getToken throws.
      TokenManager.getInstance().returnToken(getClass().getName());
      if (logger.isDebugEnabled()) {
        logger.debug("Finished running DefaultDataStarter");
      }
    }
  }

  public void stop() throws SQLException, LicenseExpiredException, FileNotFoundException, InvalidLicenseException {
  }

}
