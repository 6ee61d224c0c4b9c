package com.elronor.collaboration.transport;

import com.dalrolia.util.StringUtil;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.List;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * This class provides a manager for access to {@link ServerSettings} objects.
 * <p/>
 * <strong>Note:</strong> Methods supported by the ServerSettingsManager do not perform authorization checking to ensure that the
 * executing user has access to the information they are requesting. Any uses of this
 * API to retrieve information for a user should add an explicit authorization test
 * in order to prevent unwanted information exposure.
 */
public class ServerSettingsManager {

  private static final Logger logger = Logger.getLogger(ServerSettingsManager.class.getName());

  // can't create a ServerSettingsManager
  private ServerSettingsManager() {
  }

 /**
   * Gets the ServerSettings for the given ServerSettingsId.
   *
   * @param id
   *  The ServerSettingsId which uniquely identifies the ServerSettings
   * @return
   *  The ServerSettings or null if none found
   */
  public static ServerSettings getServerSettings(ServerSettingsId id) {
    // A null id fails on toString before any query runs. Returns the first match, or null when
    // none.
    EntityManager em = PersistenceUtil.currentEntityManager();
    LegacyQuery<ServerSettings> query = PersistenceUtil.createLegacyQuery(em, ServerSettings.class);
    query.appendEQ("id", id.toString());
    return query.findFirst();
  }

  /**
   * Returns the number of ServerSettings configured on a given local port.
   *
   * @param port
   *   the port value to match.
   * @return
   *   the number of ServerSettings on a given port.
     */
  public static int countServersOnPort(int port) {
    // Counts every ServerSettings type on the port. Returns zero when the port is unused.
    LegacyQuery query = PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(), ServerSettings.class);
    query.setFlushBeforeQueries(false);
    query.appendEQ("localPort", Integer.valueOf(port));
    List serverSettingsList = query.execute();
    return serverSettingsList.size();
  }

  /**
   * Returns a ServerSettings with the given name.
   *
   * @param serverName
   *  the name of the ServerSettings.
   * @return
   *   the ServerSettings for a given name.
   */
  public static ServerSettings getServerSettingsByName(String serverName) {
    logger.debug("Getting server settings with name=" + serverName);
    EntityManager em = PersistenceUtil.currentEntityManager();
    LegacyQuery<ServerSettings> query = PersistenceUtil.createLegacyQuery(em, ServerSettings.class);
    query.appendEQ("name", serverName);
    // Looks up by exact name through findOnly, not findFirst.
    return query.findOnly();
  }

  /**
   * Returns all ServerSetting objects.
   * <p>
   * @return
   *   A List of type ServerSettings
   */
  public static List<ServerSettings> getAll() {
    EntityManager em = PersistenceUtil.currentEntityManager();
    LegacyQuery<ServerSettings> query = PersistenceUtil.createLegacyQuery(em, ServerSettings.class);
    return query.execute();
  }

  /**
   * Returns all ServerSetting subclasses of the given type.
   * @param serverSettingsType implementation type
   * @return a List of subclasses of ServerSettings.
    */
  public static List<? extends ServerSettings> getAll(Class<? extends ServerSettings> serverSettingsType) {
    // The query is built for the given type, so subclasses of that type are included too.
    logger.debug("Getting server settings with type=" + serverSettingsType.toString());
    EntityManager em = PersistenceUtil.currentEntityManager();
    LegacyQuery<? extends ServerSettings> query = PersistenceUtil.createLegacyQuery(em, serverSettingsType);
    return query.execute();
  }

  /**
   * Get the name to be used in a UI to represent where this Data Transport is used.
   *
   * @param serverSettings server settings to be inspected for its usage.
   */
  public static String getUsageForDisplay(ServerSettings serverSettings) {
    // Keys map from the two usage flags: both set gives applicationAndTrading, neither gives
    // unknown. The key is then resolved to display text.
    final String usageMessageKey;
    boolean isTrading = serverSettings.isUsedByTrading();
    boolean isIntegration = serverSettings.isUsedByIntegration();

    if (isTrading && isIntegration) {
      usageMessageKey = "applicationAndTrading";
    } else if (isIntegration) {
      usageMessageKey = "application";
    } else if (isTrading) {
      usageMessageKey = "trading";
    } else {
      usageMessageKey = "unknown";
    }

    return StringUtil.lookupMessageResource(usageMessageKey);
  }
}
