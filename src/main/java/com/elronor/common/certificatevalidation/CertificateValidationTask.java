/*
 * Checks the certificates of the HTTPS server's PSE and raises faults for any that are not yet
 * valid, expired, close to expiry, revoked or not operational. Each run first deletes every
 * existing system management alert, then walks the personal and the trusted certificates; for each
 * problem it publishes a certificate management event and a validation fault event, and the
 * subscriber it starts turns each fault into a fresh alert. The alert count then feeds the base
 * class's decision to recheck on every interval rather than only in the early hours. removeAlert
 * lets callers drop the alerts for a single certificate ID.
 */
package com.elronor.common.certificatevalidation;

import com.elronor.alerts.Alert;
import com.elronor.clustercontroller.httpserver.HttpsServerStarter;
import com.elronor.common.system.SystemProperties;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.CertificateState;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.crossworks.certmgmt.PersonalX509Certificate;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventLevel;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * InstallTime Control Node singleton to check for invalid certificates.
 * Execute every hour up to the specified hour in the alerts config defaulted to 1 AM
 *
 */
public class CertificateValidationTask extends AbstractCertificateValidationTask {
    private static Logger logger = Logger.getLogger(CertificateValidationTask.class);

    /**
     * Created when the class loads; the subscriber's check event uses this instance, which is
     * separate from any task the cluster singleton constructs with new.
     */
    private static CertificateValidationTask instance = new CertificateValidationTask();

    /**
     * Gets an instance of this singleton.
     */
    public static synchronized CertificateValidationTask getInstance() {
        if (instance == null) {
            instance = new CertificateValidationTask();
        }
        return instance;
    }

    /**
     * Creates and starts the subscriber for the certificate validation events.
     */
    @Override
    public void startSubscriber() {

        // Assigns the inherited field that the base stopSubscriber closes, so stop relies on this
        // having run. Both event types that onEvent dispatches on are registered before the
        // subscriber is started.
        subscriber = new CertificateValidationEventSubscriber(CertificateValidationEventSubscriber.ALERT_MSGS_OWNER);
        subscriber.registerForEventType(EventType.Administration_Alert_CertificateValidationCheck);
        subscriber.registerForEventType(EventType.Administration_Alert_CertificateValidationFault);
        subscriber.setMinimumEventLevel(EventLevel.HIGH);
        subscriber.start();
    }

    /* (non-Javadoc)
     * @see com.elronor.common.certificatevalidation.AbstractCertificateValidationTask#getAlertCount()
     */
    @Override
    protected int getAlertCount() {
        // Counts alerts with the same owner and fault type that the subscriber creates; a nonzero
        // result makes the base class check on every interval.
        return Alert.countAlerts(CertificateValidationEventSubscriber.ALERT_MSGS_OWNER, 
                                    CertificateValidationEventSubscriber.SYS_MGMT_FAULT);
    }
    /**
     * Check the certificates and produce an alert if needed.
     */
    @Override
    protected void checkCertificates() {
        logger.debug(getClass().getSimpleName() + ".checkCertificates - Entered.");

        // delete all the alerts
        Alert.deleteAll(CertificateValidationEventSubscriber.ALERT_MSGS_OWNER, 
                            CertificateValidationEventSubscriber.SYS_MGMT_FAULT);

        // Alerts were cleared just above, so after this call the alert set holds only problems
        // found in this run; a certificate fixed since the last run keeps no alert because nothing
        // republishes its fault.
        try {
            // check both personal and trusted certificates
            checkPSECertificates(HttpsServerStarter.getPse());
        }
        catch (CertificateManagementException cme) {
            // Logged at error and swallowed. If the personal check throws, the trusted certificates
            // are still checked in this run.
            logger.error("Failed to process common certificates.", cme);
        }

        logger.debug(getClass().getSimpleName() + ".checkCertificates - Exiting.");
    }

    /**
     * Checks both the personal and trusted certificates of the specified PSE.
     * 
     * @param pse
     * @throws CertificateManagementException
     */
    private void checkPSECertificates(PSE pse) throws CertificateManagementException {
        // Personal certificates come first. An exception there is rethrown after the trusted check.
        CertificateManagementException personalFailure = null;
        try {
            checkPersonalPSECertificates(pse);
        }
        catch (CertificateManagementException cme) {
            personalFailure = cme;
        }
        checkTrustedPSECertificates(pse);
        if (personalFailure != null) {
            throw personalFailure;
        }
    }

    /**
     * Checks the local certificates for validity.
     * 
     * @param pse
     * @throws CertificateManagementException
     */
    private void checkPersonalPSECertificates(PSE pse) throws CertificateManagementException {
        Collection personalCertificates;

        // Both dates are taken once, so every certificate in this pass is compared against the
        // same instant and the same warning limit.
        Calendar currentDate = Calendar.getInstance();
        Calendar warningDate = Calendar.getInstance();

        // Warning window in days from the system property, with 14 given as the fallback argument;
        // adding it to now gives the about-to-expire limit.
        int days = SystemProperties.getValueAsInteger("certificate.Validation.Config.Days", Integer.parseInt("14"));
        warningDate.add(Calendar.DATE, days);

        personalCertificates = pse.getPersonalCertificates();
        for (Iterator iterator = personalCertificates.iterator(); iterator.hasNext();) {
            PersonalX509Certificate pki =  (PersonalX509Certificate)iterator.next();
            // Each personal entry is looked up as a managed certificate by its ID, which supplies
            // the X.509 dates, state, friendly name and ID used below.
            ManagedX509Certificate cert = ManagedX509Certificate.getInstance(pki.getCertificateId());

            Date validFrom = cert.getCertificate().getNotBefore();
            Date validThru = cert.getCertificate().getNotAfter();

            // The branches are exclusive and tested in order, so each certificate yields at most
            // one fault: not yet valid, expired, about to expire, then state. Example with a
            // 14-day window: notAfter 10 days ahead falls into about-to-expire; notAfter 20 days
            // ahead with state OPERATIONAL yields nothing; the same certificate REVOKED yields a
            // revoked fault.
            if (validFrom.after(currentDate.getTime())) {
                publishEvent(EventType.Administration_Configuration_CertificateManagement_PersonalCertificateNotYetValid, cert);
                publishValidationEvent(pse.getId().toString(), pse.getFriendlyName(), cert, 
                                        validFrom, TODO_ITEM_NOT_YET_VALID, "local");
            } else if (validThru.before(currentDate.getTime())) {
                publishEvent(EventType.Administration_Configuration_CertificateManagement_PersonalCertificateExpired, cert);
                publishValidationEvent(pse.getId().toString(), pse.getFriendlyName(), cert, 
                                        validThru, TODO_ITEM_EXPIRED, "local");
            } else if (validThru.before(warningDate.getTime())) {
                publishEvent(EventType.Administration_Configuration_CertificateManagement_PersonalCertificateAboutToExpire, cert);
                publishValidationEvent(pse.getId().toString(), pse.getFriendlyName(), cert, 
                                        validThru, TODO_ITEM_ABOUT_TO_EXPIRE, "local");
            } else { // ok
                // State is only examined for certificates whose dates are fine, so an expired
                // revoked certificate is reported as expired. Revoked and not-operational faults
                // carry notBefore as their date.
                CertificateState state = cert.getState();
                if (CertificateState.REVOKED.equals(state)) {
                    publishEvent(EventType.Administration_Configuration_CertificateManagement_PersonalCertificateRevoked, cert);
                    publishValidationEvent(pse.getId().toString(), pse.getFriendlyName(), cert, 
                                            validFrom, TODO_ITEM_REVOKED, "local");
                } else if (!CertificateState.OPERATIONAL.equals(state)) {
                    publishEvent(EventType.Administration_Configuration_CertificateManagement_PersonalCertificateNotOperational, cert);
                    publishValidationEvent(pse.getId().toString(), pse.getFriendlyName(), cert, 
                                            validFrom, TODO_ITEM_NOT_OP, "local");
                }
            }
        }
    }

    /**
     * Checks the trusted certificates for validity.
     * 
     * @param pse
     * @throws CertificateManagementException
     */
    private void checkTrustedPSECertificates(PSE pse) throws CertificateManagementException {
        // Same rules as the personal check, applied to the trusted entries, which are managed
        // certificates themselves and need no lookup by ID.
        Calendar currentDate = Calendar.getInstance();
        Calendar warningDate = Calendar.getInstance();

        int days = SystemProperties.getValueAsInteger("certificate.Validation.Config.Days", Integer.parseInt("14"));
        warningDate.add(Calendar.DATE, days);

        Collection trustedCertificates = pse.getTrustedCertificates();
        for (Iterator iterator = trustedCertificates.iterator(); iterator.hasNext();) {
            ManagedX509Certificate cert = (ManagedX509Certificate)iterator.next();

            Date validFrom = cert.getCertificate().getNotBefore();
            Date validThru = cert.getCertificate().getNotAfter();

            if (validFrom.after(currentDate.getTime())) {
                publishEvent(EventType.Administration_Configuration_CertificateManagement_PersonalCertificateNotYetValid, cert);
                publishValidationEvent(pse.getId().toString(), pse.getFriendlyName(), cert, 
                                        validFrom, TODO_ITEM_NOT_YET_VALID, "root");
            } else if (validThru.before(currentDate.getTime())) {
                publishEvent(EventType.Administration_Configuration_CertificateManagement_PersonalCertificateExpired, cert);
                publishValidationEvent(pse.getId().toString(), pse.getFriendlyName(), cert, 
                                        validThru, TODO_ITEM_EXPIRED, "root");
            } else if (validThru.before(warningDate.getTime())) {
                publishEvent(EventType.Administration_Configuration_CertificateManagement_PersonalCertificateAboutToExpire, cert);
                publishValidationEvent(pse.getId().toString(), pse.getFriendlyName(), cert, 
                                        validThru, TODO_ITEM_ABOUT_TO_EXPIRE, "root");
            } else { // ok
                CertificateState state = cert.getState();
                if (CertificateState.REVOKED.equals(state)) {
                    publishEvent(EventType.Administration_Configuration_CertificateManagement_PersonalCertificateRevoked, cert);
                    publishValidationEvent(pse.getId().toString(), pse.getFriendlyName(), cert, 
                                            validFrom, TODO_ITEM_REVOKED, "root");
                } else if (!CertificateState.OPERATIONAL.equals(state)) {
                    publishEvent(EventType.Administration_Configuration_CertificateManagement_PersonalCertificateNotOperational, cert);
                    publishValidationEvent(pse.getId().toString(), pse.getFriendlyName(), cert, 
                                            validFrom, TODO_ITEM_NOT_OP, "root");
                }
            }
        }
    }


    /**
     * Publish an event.
     * 
     * @param type
     * @param cert
     * @throws CertificateManagementException
     */
    private void publishEvent(EventType type, ManagedX509Certificate cert) throws CertificateManagementException {
        // General certificate management event: the certificate's friendly name plus its own
        // extended content, placed under a Certificate section.
        Event.publish(type,
                new ExtendedEventContent("Certificate")
                .add("FriendlyName", cert.getFriendlyName())
                .add(cert.getCertificate().toExtendedEventContent()));
    }

    /**
     * Publishes the fault that the subscriber's onEvent reads key by key, so every key added here
     * must match what it looks up; the fault type is always the system management one, so each
     * call becomes an alert. A null friendly name is sent as empty, and the date is formatted as
     * two-digit month/day/year.
     */
    private void publishValidationEvent(String id, String name, ManagedX509Certificate cert, 
                        Date date, String todoItem, String path) {
        // get the certName from the cert if not set it to ""
        String certName = cert.getFriendlyName();
        Event.publish(EventType.Administration_Alert_CertificateValidationFault,
                        new ExtendedEventContent("Certificate")
                            .add(CertificateValidationEventSubscriber.FAULT_TYPE, 
                                    CertificateValidationEventSubscriber.SYS_MGMT_FAULT)
                            .add(CertificateValidationEventSubscriber.PARTY_ID, id)
                            .add(CertificateValidationEventSubscriber.PARTY_NAME, name)
                            .add(CertificateValidationEventSubscriber.FRIENDLY_NAME, 
                                    certName == null ? "" : certName)
                            .add(CertificateValidationEventSubscriber.CERT_ID, 
                                    cert.getId().toString())
                            .add(CertificateValidationEventSubscriber.TODO_ITEM, todoItem)
                            .add(CertificateValidationEventSubscriber.DATE, 
                                    new SimpleDateFormat("MM/dd/yy").format(date))
                            .add(CertificateValidationEventSubscriber.PATH, path));
    }

    /**
     * Delete the alerts for the specified certificate ID.
     * @param certID
     */
    public static void removeAlert(String certID) {
        // Uses the system management fault type, the only one the subscriber turns into alerts.
        removeAlert(certID, CertificateValidationEventSubscriber.SYS_MGMT_FAULT);
    }

    /**
     * Delete the alerts for the specified certificate ID and fault type.
     * @param certID
     * @param faultType
     */
    public static void removeAlert(String certID, String faultType) {
        // find all the alerts
        Collection<Alert> alerts = Alert.findAlerts(CertificateValidationEventSubscriber.ALERT_MSGS_OWNER, faultType);
        // Matches on the CERT_ID metadata stored from the fault event; a null certID matches
        // nothing, and every alert with an equal ID is deleted, not just the first.
        for (Alert alert : alerts) {
            String alertCertID = (String)alert.getAllMetadata().get(CertificateValidationEventSubscriber.CERT_ID);
            if (alertCertID.equals(certID)) {
                alert.deleteAlert();
            }
        }
    }
}
