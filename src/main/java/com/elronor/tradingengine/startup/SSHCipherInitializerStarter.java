package com.elronor.tradingengine.startup;

import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.elronor.clustercontroller.controlnode.startup.ServiceStarter;
import com.elronor.clustercontroller.sshciphers.RestrictedAvailableCiphers;
import com.elronor.collaboration.transport.ssh.server.SshServerSettings;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.transport.ssh.server.SshServer;
import com.maverick.ssh.SshException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Figure out which ciphers are supported by Maverick From that list, keep those supported by us Insert this list of ciphers into the
 * available ciphers reference table
 */
public class SSHCipherInitializerStarter implements ServiceStarter {
  private static final Logger logger = Logger.getLogger("com.elronor.tradingengine.startup.SSHCipherInitializerStarter");

  /**
   * Brings the RestrictedAvailableCiphers table in line with the ciphers that both Maverick and
   * SshServer support.
   */
  public void start() throws SshException {
    EntityManager dm = null;
    try {
      String[] supportedCiphers = SshServerSettings.getSupportedCiphers();
      // Sort alphabetically for easier readability
      Arrays.sort(supportedCiphers);
      logger.debug("The SSH ciphers supported by Maverick are: " + Arrays.toString(supportedCiphers));

      ArrayList<RestrictedAvailableCiphers> availableSSHConnectorCiphers = new ArrayList<RestrictedAvailableCiphers>();

      for (String cipherString : supportedCiphers) {
        // If we support this cipher, save it in the list. These will be the contents of the DB table.
        if (SshServer.sshCipherClasses.get(cipherString) != null) {
          RestrictedAvailableCiphers cipher = new RestrictedAvailableCiphers();
          cipher.setCipherSuitesName(cipherString);
          availableSSHConnectorCiphers.add(cipher);
          logger.debug("Keeping cipher: " + cipherString);
        } else {
          logger.debug("Ignoring cipher: " + cipherString);
        }
      }

      // Filtering needs no token. Only the database update below runs while this class's token is
      // held.
      TokenManager.getInstance().getToken(getClass().getName());
      dm = PersistenceUtil.currentEntityManager();
      dm.getTransaction().begin();

      // Get a list of the suites currently in the database.
      LegacyQuery queryCiphers = PersistenceUtil.createLegacyQuery(dm, RestrictedAvailableCiphers.class);
      List<RestrictedAvailableCiphers> availableDBCiphers = queryCiphers.execute();

      // With an empty table, every kept cipher is inserted without any comparison.
      if (availableDBCiphers.size() == 0) {
        // The list is empty; thus, persist all of the items in our list.
        for (RestrictedAvailableCiphers availableCipher : availableSSHConnectorCiphers) {
          availableCipher.persist();
        }
      } else {
        // Persist the supported suites that are not yet in the database.
        for (RestrictedAvailableCiphers availableCipher : availableSSHConnectorCiphers) {
          // contains relies on RestrictedAvailableCiphers.equals to match an in-memory cipher
          // against a database row.
          if (!availableDBCiphers.contains(availableCipher)) {
            availableCipher.persist();
          }
        }

        // Remove the suites in the database that are no longer supported.
        for (RestrictedAvailableCiphers availableCipher : availableDBCiphers) {
          // This leaves the table equal to the kept list. For example, a table of {a, b} and a
          // list of {b, c} persists c and removes a.
          if (!availableSSHConnectorCiphers.contains(availableCipher)) {
            availableCipher.remove();
          }
        }
      }
      // The commit is reached only when nothing above has thrown.
      dm.getTransaction().commit();
    } catch (SshException e) {
      // The exception is logged and rethrown so that starting fails, and the token is still
      // returned in finally.
      logger.error("Error encountered in SSHCipherInitializerStarter", e);
      throw e;
    } finally {
      // A failed query, persist or remove leaves the transaction active; it is rolled back here.
      if (dm != null && dm.getTransaction().isActive()) {
        dm.getTransaction().rollback();
      }
      TokenManager.getInstance().returnToken(getClass().getName());
    }
  }

  public void stop() {
  }
}
