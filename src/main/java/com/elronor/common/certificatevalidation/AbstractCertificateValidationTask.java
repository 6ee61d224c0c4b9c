package com.elronor.common.certificatevalidation;

import com.elronor.alerts.events.AlertEventSubscriber;
import com.elronor.util.UnitOfTime;
import com.elronor.util.file.FileRegistry;
import com.elronor.util.io.IoUtil;
import com.elronor.util.task.Task;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Calendar;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * InstallTime Control Node singleton to check for invalid certificates.
 * Execute every hour up to the specified hour in the alerts config defaulted to 1 AM
 *
 */
public abstract class AbstractCertificateValidationTask extends Task {
    private static final Logger logger = Logger.getLogger(AbstractCertificateValidationTask.class.getName());

    public static final String TODO_ITEM_NOT_YET_VALID = "todoItem.certNotYetValid";
    public static final String TODO_ITEM_EXPIRED = "todoItem.certExpiration.expired";
    public static final String TODO_ITEM_ABOUT_TO_EXPIRE = "todoItem.certExpiration.aboutToExpire";
    public static final String TODO_ITEM_REVOKED = "todoItem.certRevoked";
    public static final String TODO_ITEM_NOT_OP = "todoItem.certNotOperational";

    public static final String ALERTS_CONFIG_FILE = "alerts.xml"; //$NON-NLS-1$

    protected static final int DEFAULT_INTERVAL = 60;

    protected AlertEventSubscriber subscriber;

    /**
     * The document represents the alerts.xml file.
     */
    private Document configurationDocument;

    public void init() {
        try {
            logger.info("Starting " + getClass().getSimpleName() + " cluster singleton");

            //Perform any initialization necessary.
            getConfigurationDocument();
            // The configuration document is loaded before this, so getIntervalMinutes can read it.
            // Any exception above skips the subscriber and the first execute, and is only logged
            // as a warning.
            startSubscriber();

            // Runs the first check right away. It also schedules the next run, which keeps the
            // task repeating.
            execute();

            logger.info("Finished starting " + getClass().getSimpleName() + " cluster singleton");
        }
        catch (Exception e) {
            logger.warn("Trading engine " + getClass().getSimpleName() + " not started.", e); //$NON-NLS-1$
        }
    }

    public void stop() {
        try {
            logger.info("Stopping " + getClass().getSimpleName() + " cluster singleton");

            stopSubscriber();

            logger.info("Finished stopping " + getClass().getSimpleName() + " cluster singleton");
        }
        catch (Exception e) {
            logger.warn("Trading engine " + getClass().getSimpleName() + " not stopped.", e); //$NON-NLS-1$
        }
    }

    /**
     * Start the event subscriber.
     */
    public abstract void startSubscriber();

    /**
     * Stop the event subscriber.
     */
    public void stopSubscriber() {
        // The subscriber is assigned only in startSubscriber, so this relies on init having
        // reached that call. The caller's catch logs any failure here.
        subscriber.close();
    }


    /**
     * Perform the scheduled task.
     * This will schedule the next execution of the check at previous run time +
     * interval set in the config.
     */
    @Override
    public void execute() {
        // The gate applies only to scheduled runs. The schedule call below always runs, so the
        // task keeps rescheduling even when the check is skipped.
        if (shouldCheckCertificates()) {
            checkCertificates();
        }

        // schedule the checkCertificates method to execute at the specified interval in minutes
        schedule(UnitOfTime.createMinutes(getIntervalMinutes()));
    }

    /**
     * Returns a boolean indicating whether the check certificate singleton should actually
     * perform the checkCertificates method.
     * The check is performed if there are existing alerts, or if the current hour of day
     * is within the first hours past midnight (one hour, or interval hours plus one
     * when the interval is longer than an hour).
     */
    private boolean shouldCheckCertificates() {

        // The guard keeps the alert-count lookup out of normal runs. With debug on, the count is
        // fetched twice.
        if (logger.isDebugEnabled()) {
            logger.debug("Hour of day[" +  Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + "] Alerts[" + getAlertCount() + "]");
        }

        // Alerts are checked again every run, so they are re-evaluated until the certificate
        // problem goes away.
        if (getAlertCount() > 0) {
            return true; //always check if we have an alert
        }

        // The window is the hours from midnight. An interval of 60 or less gives 1, so only hour
        // 0. 90 gives 90/60 + 1 = 2, so hours 0 and 1. 180 gives 4, so hours 0 to 3. The window is
        // wider than the interval, so at least one scheduled run lands inside it.
        int hoursPastMidnight = 1;
        if (getIntervalMinutes() > 60) {
            hoursPastMidnight = getIntervalMinutes() / 60;
            hoursPastMidnight++;  // add an hour
        }
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < hoursPastMidnight;
    }

    /**
     * Returns the number of existing certificate validation alerts.
     */
    protected abstract  int getAlertCount();

    /**
     * Retrieves the alerts.xml "Interval" configuration in minutes.
     */
    private int getIntervalMinutes() {
        // Stays 60 when there is no document, no Interval element, or a bad "minutes" value.
        int interval = DEFAULT_INTERVAL;

        if (configurationDocument != null) {
            Element element = configurationDocument.getRootElement().element("Interval"); //$NON-NLS-1$

            if (element == null) {
                logger.warn("No Interval configuration.  Using default of " + interval); //$NON-NLS-1$
            }
            else {
                try {
                    // A missing attribute gives null, and parseInt(null) throws
                    // NumberFormatException. That falls back to the default just like non-numeric
                    // text does.
                    interval = Integer.parseInt(element.attributeValue("minutes")); //$NON-NLS-1$
                }
                catch (NumberFormatException e) {
                    logger.warn("Alert interval (" + element.attributeValue("minutes") + ") could not be parsed.  Using default."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                }

                logger.debug("Alert interval has been set to " + interval + " minutes."); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }

        return interval;
    }

    /**
     * The document represents the alerts.xml file.
     * @throws FileNotFoundException
     * @throws DocumentException
     */
    private Document getConfigurationDocument() throws FileNotFoundException, DocumentException {
        // The file is opened on every call, even after the document is cached. The finally block
        // always closes the stream.
        FileInputStream inStream = null;

        try {
            //Get the source file
            inStream = new FileInputStream(getSourceFile());

            //Create the document
            if (configurationDocument == null)
                configurationDocument = (new SAXReader()).read(inStream);
            // The parsed document is kept after the first read, so later edits to alerts.xml are
            // not seen. A missing file throws FileNotFoundException up to init.
            return configurationDocument;
        }
        finally {
            //Close the file
            IoUtil.close(inStream);
        }
    }

    /**
     * Get the alerts config file from the file registry.
     */
    private File getSourceFile() {
        FileRegistry fileRegistry = FileRegistry.getInstance();
        // If the registry has no entry, the fallback is the confDir property plus the file name,
        // by default "../conf/alerts.xml". The property value needs a trailing separator because
        // the two are joined directly.
        return fileRegistry.getFile("alerts.xml", System.getProperty("cyclone.confDir", "../conf/") + ALERTS_CONFIG_FILE);
    }

    /**
     * Check the certificates and produce an alert if needed.
     */
    protected abstract  void checkCertificates();

}
