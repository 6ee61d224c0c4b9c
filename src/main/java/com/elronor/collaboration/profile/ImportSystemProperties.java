/*
 * Imports global lock-out settings for FTP, SFTP, cXML and web services into system properties,
 * and imports the global exchange point backup configuration into the default exchange point
 * settings. importGlobalTransportSettings points the shared element field at one protocol section
 * at a time and then calls addSystemProperty for each of that section's property names.
 * addSystemProperty reads from whatever section is current, so each reassignment must come before
 * its group of calls. All system properties are written in one transaction. The backup section is
 * skipped when absent or in IGNORE mode, and otherwise runs in a second transaction that is rolled
 * back if any step throws.
 */
package com.elronor.collaboration.profile;

import com.elronor.collaboration.transport.DefaultExchangePointSettings;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.common.system.SystemProperties;
import com.elronor.persistence.util.PersistenceUtil;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class ImportSystemProperties
{
    private final ImportExportDetails details;
    private final ProfileIoUtil util;
    private final ImportMode importMode;
    /**
     * Decides whether addSystemProperty logs a warning for a value missing from the import outside
     * REPLACE mode; the shown code only ever sets it to true.
     */
    private boolean valuesRequired = true;
    /**
     * Protocol section currently being read; it is null when the root lacks that section, and then
     * addSystemProperty treats every property of the section as missing.
     */
    private Element element;

    public ImportSystemProperties(ProfileIoUtil util, ImportMode importMode)
    {
        this.util = util;
        details = util.getImportExportDetails();
        this.importMode = importMode;
    }

    public void importGlobalTransportSettings(final Element rootElement)
    {
        valuesRequired = true;
        // System properties
        PersistenceUtil.currentEntityManager().getTransaction().begin();
        element = rootElement.element(ProfileConstant.GLOBAL_FTP_SETTINGS.getValue());
        // Example: if the FTP section has no maxRetriesBeforeLock child, REPLACE mode stores "3",
        // while the other modes leave the current value and log a warning.
        addSystemProperty("ftp.user.maxRetriesBeforeLock", "3");
        addSystemProperty("ftp.user.lockOutTime", "15");
        addSystemProperty("ftp.transport.activePortsRestriction", "0");

        element = rootElement.element(ProfileConstant.GLOBAL_SFTP_SETTINGS.getValue());
        addSystemProperty("sftp.user.maxRetriesBeforeLock", "3");
        addSystemProperty("sftp.user.lockOutTime", "15");

        element = rootElement.element(ProfileConstant.GLOBAL_CXML_SETTINGS.getValue());
        addSystemProperty("cxml.user.maxRetriesBeforeLock", "3");
        addSystemProperty("cxml.user.lockOutTime", "15");

        element = rootElement.element(ProfileConstant.GLOBAL_WEB_SERVICES_SETTINGS.getValue());
        addSystemProperty("wsbp.user.maxRetriesBeforeLock", "3");
        addSystemProperty("wsbp.user.lockOutTime", "1");
        PersistenceUtil.currentEntityManager().getTransaction().commit();
        details.info("Finished importing global transport settings.");

        // Global exchange point settings
        DefaultExchangePointSettings settings = ExchangePointManager.getInstance().getDefaultExchangePointSettings();
        Element globalBackupElement = rootElement.element(ProfileConstant.GLOBAL_BACKUP_CONFIG.getValue());
        // In IGNORE mode the backup configuration is left untouched even when the import contains
        // it.
        if ((globalBackupElement != null) && !ImportMode.IGNORE.equals(importMode))
        {
            PersistenceUtil.currentEntityManager().getTransaction().begin();
            boolean committed = false;
            try
            {
                // Each child element is dereferenced directly, so a missing child throws
                // NullPointerException and a non-numeric schedule makes Integer.valueOf throw
                // NumberFormatException; either way the finally block rolls back. Boolean.valueOf
                // yields true only for "true", ignoring case.
                settings.setBackupPath(globalBackupElement.element(ProfileConstant.BACKUP_PATH.getValue()).getText().trim());
                settings.setBackupRollAlgorithm(Integer.valueOf(globalBackupElement.element(ProfileConstant.SCHEDULE.getValue()).getText().trim()));
                settings.setBackupInMessageHandler(Boolean.valueOf(globalBackupElement.element(ProfileConstant.MESSAGE_HANDLER_FOR_BACKUP
                        .getValue()).getText().trim()));
                PersistenceUtil.currentEntityManager().getTransaction().commit();
                committed = true;
            }
            finally
            {
                // The committed flag tells success apart from an exception, and the isActive check
                // avoids rolling back a transaction that is no longer open.
                if (!committed && PersistenceUtil.currentEntityManager().getTransaction().isActive())
                {
                    PersistenceUtil.currentEntityManager().getTransaction().rollback();
                }
            }
            details.info("Finished importing the global trading backup configuration.");
        }
    }

    /**
     * Helper method to add a system property and log this to be imported.
     *
     * @param propertyName the name of the system property
     * @param defaultValue the value used in replace mode when the import has none
     */
    private void addSystemProperty(final String propertyName, final String defaultValue)
    {
        // The existing value is used only to decide whether IGNORE mode keeps it.
        final String existingProperty = SystemProperties.getProperty(propertyName);
        final String propertyValue = (element == null) ? null : util.getElementTextTrim(element.element(propertyName));

        // Example: in IGNORE mode an imported "5" does not replace an existing "3", but it is
        // stored if no value exists yet; in other modes the imported value always wins.
        if (StringUtils.isNotBlank(propertyValue))
        {
            if (StringUtils.isNotBlank(existingProperty) && ImportMode.IGNORE.equals(importMode))
            {
                details.info("Ignoring SystemProperty [" + propertyName + "], it already exists");
            }
            else
            {
                SystemProperties.setValue(propertyName, propertyValue);
                details.info("Imported system property [" + propertyName + ":" + propertyValue + "]");
            }
        }
        else if (ImportMode.REPLACE.equals(importMode))
        {
        	SystemProperties.setValue(propertyName, defaultValue);
        	details.info("Imported system property ["+propertyName+"]. Using default property value: "+ defaultValue);
        }
        else if (valuesRequired)
        {
            details.warn("Required property [" + propertyName + "] missing from the import.");
        }
    }
}
