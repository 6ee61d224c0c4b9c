/*
 * Static lookups of subsystem settings and exchange points, each run through the entity manager
 * that PersistenceUtil.currentEntityManager() returns. Every method builds a LegacyQuery over one
 * entity class, adds at most one equality condition, and returns either one match or the whole
 * result list. The only shared state is the logger; no call order is required between methods.
 */
package com.elronor.collaboration.transport.subsystem;

import com.elronor.collaboration.transport.x400.X400ExchangePoint;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.List;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class SubsystemSettingsManager {

    private static final Logger logger = Logger.getLogger(SubsystemSettingsManager.class);

    public SubsystemSettingsManager() {
    }

    public static SubsystemSettings getSubsystemSettings(SubsystemSettingsId subsystemSettingsId) {
        EntityManager entityManager = PersistenceUtil.currentEntityManager();
        LegacyQuery query = PersistenceUtil.createLegacyQuery(entityManager, SubsystemSettings.class);
        // The id is matched against the SubsystemSettingsId's string form, which its constructor
        // guarantees is not null, empty or blank.
        query.appendEQ("id", subsystemSettingsId.toString());
        return (SubsystemSettings)query.findFirst();
    }

    /**
     * Typed variant: the query runs over subsystemSettingsType itself, so the cast to T relies on
     * the query returning only entities of that class.
     */
    public static <T extends SubsystemSettings> T getSubsystemSettings(SubsystemSettingsId subsystemSettingsId, Class<T> subsystemSettingsType) {
        EntityManager entityManager = PersistenceUtil.currentEntityManager();
        LegacyQuery query = PersistenceUtil.createLegacyQuery(entityManager, subsystemSettingsType);
        query.appendEQ("id", subsystemSettingsId.toString());
        return (T)query.findFirst();
    }

    public static SubsystemSettings getSubsystemSettingsByName(String subsystemName) {
        logger.debug((new StringBuilder()).append("Getting subsystem settings with name=").append(subsystemName).toString());
        EntityManager entityManager = PersistenceUtil.currentEntityManager();
        LegacyQuery query = PersistenceUtil.createLegacyQuery(entityManager, SubsystemSettings.class);
        query.appendEQ("name", subsystemName);
        // Name lookups use findOnly, while the id lookups above use findFirst.
        return (SubsystemSettings)query.findOnly();
    }

    public static List<SubsystemSettings> getAll() {
        EntityManager entityManager = PersistenceUtil.currentEntityManager();
        LegacyQuery query = PersistenceUtil.createLegacyQuery(entityManager, SubsystemSettings.class);
        return query.execute();
    }

    public static <T extends SubsystemSettings> List<T> getAll(Class<T> subsystemSettingsType) {
        EntityManager entityManager = PersistenceUtil.currentEntityManager();
        LegacyQuery query = PersistenceUtil.createLegacyQuery(entityManager, subsystemSettingsType);
        return query.execute();
    }

    /**
     * Filters on the "subsystemSettings" property of the exchange point class.
     */
    public static <T extends SubsystemExchangePoint> List<T> getAllSubsystemExchangePointsForSubsystem(
            SubsystemSettings subsystemSettings, Class<T> exchangePointClazz) {

        EntityManager entityManager = PersistenceUtil.currentEntityManager();
        LegacyQuery query = PersistenceUtil.createLegacyQuery(entityManager, exchangePointClazz);
        query.appendEQ("subsystemSettings", subsystemSettings);
        return query.execute();
    }

    public static <T extends X400ExchangePoint> List<T> getAllX400ExchangePointsForSubsystem(
            SubsystemSettings subsystemSettings, Class<T> exchangePointClazz) {

        EntityManager entityManager = PersistenceUtil.currentEntityManager();
        LegacyQuery query = PersistenceUtil.createLegacyQuery(entityManager, exchangePointClazz);
        // X400 exchange points link to their settings through "x400SubsystemSettings", not
        // "subsystemSettings", so this method and the one above cannot stand in for each other.
        query.appendEQ("x400SubsystemSettings", subsystemSettings);
        return query.execute();
    }
}
