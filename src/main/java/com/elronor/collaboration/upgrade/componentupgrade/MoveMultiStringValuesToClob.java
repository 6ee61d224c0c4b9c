package com.elronor.collaboration.upgrade.componentupgrade;

import com.elronor.clustercontroller.license.LicenseManager;
import com.elronor.collaboration.transport.pluggable.PluggableClobUtil;
import com.elronor.collaboration.transport.pluggable.PluggableExchangePoint;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;
import com.elronor.persistence.util.PersistenceUtil;

import java.sql.Connection;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Runs over any exchange point with Migration FTP delivery or pickup transports.
 * If the PEP's Script setting is not yet stored in the CLOB, the settings are removed
 * and added again so they will be stored in the CLOB.
 */
public class MoveMultiStringValuesToClob extends ComponentUpgradeItem {

    private static final Logger logger = Logger.getLogger(MoveMultiStringValuesToClob.class);

    /**
     * {@inheritDoc}
     */
    public String getVersion() {
        return "5.11.1.0.0.38205";
    }

    /**
     * {@inheritDoc}
     */
    public String getSchemaName() {
        return "Collaboration";
    }

    /**
     * {@inheritDoc}
     */
    public void executeUpgrade(EntityManager currentEntityManager, Connection connection)
            throws Exception {
        //if no B2Bi license, don't do anything
        if (!LicenseManager.getInstance().isB2BiLicensed()) {
            // Returns before any schema check, so without a B2Bi license neither the check nor the
            // upgrade runs.
            return;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("MoveMultiStringValuesToClob upgrade running...");
        }
        //are there any old Migration FTP delivery/Migration FTP pickup PEPs in the database?
        //if so, do the upgrade. otherwise, nothing needs to be done.
        if (doFtpMigrationEPsAlreadyExist()) {
            //need to upgrade the Script settings in Migration FTP delivery/pickup PEP to CLOB format.
            currentEntityManager.getTransaction().begin();
            // The transaction begun above covers both calls. Each call gets the lowercase name
            // stored in the database, used for the query, and the capitalised name of the
            // definition in pluggabletransports.xml, used for the CLOB check.
            upgradeMigrationEPs(currentEntityManager, "Migration FTP delivery",
                    "Migration FTP Delivery");
            upgradeMigrationEPs(currentEntityManager, "Migration FTP pickup",
                    "Migration FTP Pickup");
        } else {
            //make sure the schema for CLOB settings is present and we're ready to go if a migration PEP is added later
            checkSchemaForClob("Migration FTP Delivery");
            checkSchemaForClob("Migration FTP Pickup");
        }
        //is there anything to commit?  if not, committing causes an IllegalStateException
        if (currentEntityManager.getTransaction().isActive()) {
            currentEntityManager.getTransaction().commit();
            if (logger.isInfoEnabled()) {
                logger.info("Finished upgrading table pluggableexchangepointsettings.");
            }
        }
    }

    /**
     * check that the Script setting has made it into the upgraded schema.
     *
     * @param definitionNameInXML name of the PEP definition to check.
     */
    private static void checkSchemaForClob(String definitionNameInXML) throws Exception {
        // A definition that is not supported is passed over silently. Startup is stopped only when
        // the definition is supported but Script is not a CLOB type.
        if (PluggableClobUtil.isSupported(definitionNameInXML)) {
            if (!PluggableClobUtil.isClobType(definitionNameInXML, "Script")) {
                //schema creation didn't work. throw exception to stop server startup
                throw new IllegalStateException(
                        "Startup cannot proceed because the definitions of the Migration FTP transports "
                                + "in pluggabletransports.xml are out of date. Update them or remove them.");
            }
        }
    }

    /**
     * Goes through any Migration FTP Delivery or Migration FTP Pickup PEP and makes sure the Script
     * setting is in the CLOB settings. If it is in there already, nothing is done.  If it
     * is not in the CLOB storage, the setting is removed from the db and set to itself again
     * and it will wind up storing in the CLOB as long as the schema is up to date.
     */
    private static void upgradeMigrationEPs(
            EntityManager entityManager, String definitionName, String definitionNameInXML)
            throws Exception {

        //check if the CLOB storage is present for this PEP
        if (!PluggableClobUtil.isClobType(definitionNameInXML, "Script")) {
            //schema creation didn't work. throw exception to stop server start
            throw new IllegalStateException(
                    "Startup cannot proceed because there are Migration FTP PluggableExchangePoints configured but "
                            + "pluggabletransports.xml is not up to date. Update pluggabletransports.xml or remove "
                            + "these from your database.");
        }

        //if so, get them out of the database.
        LegacyQuery<PluggableExchangePoint> query = PersistenceUtil.createLegacyQuery(entityManager,
                PluggableExchangePoint.class);
        // This matches the database names ("Migration FTP delivery"), not the XML names passed as
        // definitionNameInXML.
        query.appendEQ("definitionName", definitionName);
        Collection<PluggableExchangePoint> pluggableExchanges = query.execute();
        try {
            for (PluggableExchangePoint pep : pluggableExchanges) {
                // PEPs whose Script is already in the CLOB are skipped, so running the upgrade
                // again changes nothing.
                if (!pep.isScriptInClob()) {
                    //not stored in CLOB yet.  remove and add to cause move of data to CLOB
                    moveToClob(pep);
                }
            }
        } catch (Exception e) {
            // Rethrown so the upgrade fails. Nothing is committed here; the commit only happens
            // back in executeUpgrade.
            logger.error("Error upgrading table pluggableexchangepointsettings.", e);
            throw e;
        }
    }

    private static void moveToClob(PluggableExchangePoint pep) {
        //not stored in CLOB yet.  remove and add to cause move of data to CLOB
        HashMap<String, String> settings = new HashMap<String, String>();
        // The settings are copied into a separate map first, so the loop below does not depend on
        // what clearSettings does to the map that getAllSettings returned.
        settings.putAll(pep.getAllSettings());
        pep.clearSettings();
        for (Map.Entry<String, String> entry : settings.entrySet()) {
            // Setting each value again after the clear is what makes Script be written to the CLOB
            // storage, now that the schema check has passed.
            pep.setSetting(entry.getKey(), entry.getValue());
        }
    }

    private static boolean doFtpMigrationEPsAlreadyExist() throws Exception {
        //check whether there are any Migration FTP Delivery/Migration FTP Pickup PEPs in the db
        try {
            // This uses the current entity manager, not the one passed to executeUpgrade.
            EntityManager manager = PersistenceUtil.currentEntityManager();
            LegacyQuery<PluggableExchangePoint> query = PersistenceUtil.createLegacyQuery(manager,
                    PluggableExchangePoint.class);
            query.appendBeginBlock();
            query.appendEQ("definitionName", "Migration FTP delivery");
            query.appendOr();
            query.appendEQ("definitionName", "Migration FTP pickup");
            query.appendEndBlock();
            Collection<PluggableExchangePoint> pluggableExchanges = query.execute();
            // Any match of either name is enough to run the full upgrade.
            if (pluggableExchanges.size() != 0) {
                return true;
            }
        } catch (Exception e) {
            logger.error("Error reading table pluggableexchangepointsettings", e);
            throw e;
        }
        return false;
    }
}
