package com.elronor.webservices.upgrade.postupgrade;

import com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem;
import com.elronor.util.file.FileRegistry;
import com.elronor.util.file.FileRegistryHelper;
import com.elronor.util.file.FileUtil;

import java.io.File;
import java.sql.Connection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Responsible for moving the WSDL files from "conf/webservices/wsdl"
 * to the shared commons file folder.
 */
public class MoveWsdlFiles extends PostUpgradeItem {

    /** The logger. */
    private static final Logger logger = Logger.getLogger(MoveWsdlFiles.class.getName());

    /**
     * {@link com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem#getVersion()}.
     * 
     * @return version.
     */
    public String getVersion() {
        return "5.11.2.0.0.40199";
    }

    /**
     * {@link com.elronor.persistence.upgrade.Upgradable#getSchemaName()}.
     * 
     * @return schema name.
     */
    public String getSchemaName() {
        return "Webservices";
    }

    /**
     * {@link com.elronor.persistence.upgrade.postupgrade.PostUpgradeItem#executeUpgrade(javax.persistence.EntityManager,
     * java.sql.Connection)}
     * .
     * 
     * @param manager
     *        EntityManager manager
     * @param connection
     *        a connection to the database being upgraded
     * @throws Exception
     *         an error was encountered during the upgrade
     */
    public void executeUpgrade(EntityManager manager, Connection connection)
        throws Exception {
        logger.info("Upgrading Webservices to move WSDL files");

        try {
            // No comment needed before this: the old folder is looked up by two relative paths,
            // and either one may resolve it.
            File dir = FileRegistry.getInstance().getFile("conf/webservices/wsdl", "../conf/webservices/wsdl");
            // A missing old folder is not an error. Nothing is moved and completion is still
            // logged, so systems without that folder upgrade normally.
            if (dir != null && dir.exists()) {
                File wsdlDir = FileRegistryHelper.getInstance().getWsdlDir(true);
                FileUtil.copyDelete(dir, wsdlDir);
            }
            logger.info("Done upgrading Webservices to move WSDL files");
        } catch (Exception e) {
            // The failure is logged with its cause and then rethrown unchanged, so the caller
            // still sees this upgrade item fail.
            logger.error("Error moving WSDL files from conf to shared common folder", e);
            throw e;
        }
    }
}
