package com.elronor.tradingengine.certificatevalidation;

import com.elronor.alerts.Alert;
import com.elronor.collaboration.Credentials;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.X509CertificateCredentials;
import com.elronor.collaboration.partyconfiguration.PartyManager;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.transport.ServerSettings;
import com.elronor.common.certificatevalidation.AbstractCertificateValidationTask;
import com.elronor.common.system.SystemProperties;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.CertificateState;
import com.elronor.crossworks.certmgmt.ManagedX509Certificate;
import com.elronor.crossworks.certmgmt.PersonalX509Certificate;
import com.elronor.crossworks.pgp.ManagedPGPCertificate;
import com.elronor.crossworks.pgp.PGPCertificateId;
import com.elronor.events2.event.EventLevel;
import com.elronor.events2.event.EventType;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Validates party certificates.  Generates events which are then
 * converted to alerts.
 */
public class CertificateValidationTask extends AbstractCertificateValidationTask {
	private static Logger logger = Logger.getLogger(CertificateValidationTask.class);
	/**
	 * Created eagerly, so the null check in getInstance is only a fallback.
	 */
	private static CertificateValidationTask instance = new CertificateValidationTask();

	public static final String clusterBusKey = "TECertificateValidationTask";

	/**
	 * Party field names used by the isAnyPartyUsing queries. They must match the persistent Party
	 * mapping.
	 */
	private static final String DEFAULT_ENCRYPTION_CERTIFICATE_ID = "defaultEncryptionCertId";
	private static final String DEFAULT_SSL_CERTIFICATE_ID = "defaultSslCertId";
	private static final String DEFAULT_SIGNING_PEDIGREE_CERTIFICATE_ID = "defaultPedigreeSigningCertId";
	private static final String DEFAULT_SIGNING_CERTIFICATE_ID = "defaultSigningCertId";
	private static final String DEFAULT_PGP_CERTIFICATE_ID = "defaultPgpCertId";

	/**
	 * Returns an instance of this singleton.
	 *
	 * @return CertificateValidationTask singleton instance
	 */
	public static synchronized CertificateValidationTask getInstance(){
		if (instance == null){
			instance = new CertificateValidationTask();
		}
		return instance;
	}

	/**
	 * Starts thread that listens for targeted events.
	 */
	@Override
	public void startSubscriber() {
		// Both event types go to one subscriber. Validation events become alerts, and check events
		// start a rescan.
		subscriber = new CertificateValidationEventSubscriber(CertificateValidationEventSubscriber.ALERT_MSGS_OWNER);
		subscriber.registerForEventType(EventType.Administration_Configuration_CertificateManagement_CertificateValidation);
		subscriber.registerForEventType(EventType.Administration_Configuration_CertificateManagement_CertificateValidationCheck);
		// Events below HIGH are not delivered, so events meant to reach onEvent must be published
		// at HIGH or above.
		subscriber.setMinimumEventLevel(EventLevel.HIGH);
		subscriber.start();
	}

	/**
	 * Get the alert count for this product and alert owner pair.
	 * @return int alert count
	 */
	@Override
	protected int getAlertCount() {
		// Counts the same owner and fault pair that checkCertificates deletes and the subscriber
		// creates.
		return Alert.countAlerts(CertificateValidationEventSubscriber.ALERT_MSGS_OWNER, CertificateValidationEventSubscriber.PARTY_CFG_FAULT);
	}

	/**
	 * This method is run by the thread to check certificates. It removes
	 * the existing validation alerts and checks the certificates of all
	 * local, remote and WebTrader parties, and the SSL certificates of
	 * the local parties.
	 */
	@Override
	protected void checkCertificates() {
		logger.debug("TECertificateValidationTask.checkCertificates - Entered.");
		// All existing alerts are deleted first, so each run rebuilds the full set. A certificate
		// fixed since the last run loses its alert, while current problems are re-raised through
		// the events published below.
		Alert.deleteAll(CertificateValidationEventSubscriber.ALERT_MSGS_OWNER, CertificateValidationEventSubscriber.PARTY_CFG_FAULT);
		PartyManager mgr = PartyManagerFactory.getPartyManager();
		try {
			// Each step has its own try, so a certificate failure in one step does not skip the
			// next. Within a step, though, the first exception stops the rest of that collection.
			Collection parties = mgr.getLocalParties();
			try {
				checkCertificates(parties, true);
			} catch (CertificateManagementException e2) {
				logger.error("Failed to process local party certificates.", e2);
			}
			try {
				checkSslCertificates(parties);
			} catch (CertificateManagementException e2) {
				logger.error("Failed to process SSL local party certificates.", e2);
			}
			parties = mgr.getRemoteParties();
			// Mutates the collection returned by getRemoteParties, so that collection must be
			// modifiable. WebTrader parties are reported as remote.
			parties.addAll(mgr.getWebTraderParties());
			try {
				checkCertificates(parties, false);
			} catch (CertificateManagementException e1) {
				logger.error("Failed to process remote party certificates.", e1);
			}
		} catch (PartyManagerException e) {
			logger.error("Failed to process certificates.", e);
		}
		logger.debug("TECertificateValidationTaskcheckCertificates - Exiting.");
	}

	/**
	 * This method scans the list of parties passed in to it and for each
	 * of them checks each of the X.509 and PGP certificates defined for
	 * that party. For each certificate its validity dates are compared to the
	 * current time and to a configuration set number of days used for
	 * when certificates are about to expire.
	 *
	 * @param parties list of com.elronor.collaboration.Party objects
	 * @param isLocal indicates if the certs are for local (true) or remote (false) parties.
	 */
	private void checkCertificates(
		Collection parties,
		boolean isLocal) throws CertificateManagementException {
		// X.509 certificates are checked before PGP certificates for each party. An exception from
		// either aborts the remaining parties.
		for (Object party : parties) {
			checkCertificate((Party)party, isLocal);
			checkPgpCertificate((Party)party, isLocal);
		}
	}

	/**
	 * This method does the actual work of checking a certificate. It gets
	 * the ManagedX509Certificate object and gets its state and expiration
	 * date, publishing the appropriate event depending on the outcome of
	 * the checks.
	 *
	 * @param party party whose certificates are to be checked
	 * @param isLocal indicates if the certs are for local (true) or remote (false) parties.
	 */
	private void checkCertificate(Party party, boolean isLocal) throws CertificateManagementException {
		Calendar now = Calendar.getInstance();
		Calendar later = Calendar.getInstance();
		// Warning window in days, 14 by default and read again for every party. With the default,
		// a certificate expiring within the next 14 days is reported as about to expire. Adding to
		// DAY_OF_MONTH rolls over into later months.
		int days = SystemProperties.getValueAsInteger("certificate.Validation.Config.Days", Integer.parseInt("14"));
		later.add(Calendar.DAY_OF_MONTH, days);

		// When true, only expired or expiring certificates must be referenced by some party.
		// Not-yet-valid, revoked and not-operational certificates are always reported.
		boolean shouldCheckCertificateAssociatedToParty = shouldCheckCertificatesAssociationToParty();

		for (Iterator iter = party.getCertificateIds().iterator();
			iter.hasNext();
		) {
			CertificateId certificateId = (CertificateId) iter.next();
			ManagedX509Certificate cert =
				ManagedX509Certificate.getInstance(certificateId);
			Date valid = cert.getCertificate().getNotBefore();
			Date expiration = cert.getCertificate().getNotAfter();
			
			// The order of the checks decides the single outcome: not yet valid, then expired,
			// then about to expire, then state. So a revoked certificate that is expiring is
			// reported as expiring, not revoked.
			if (valid.after(now.getTime())){
				publishEvent(isLocal ?
					EventType.Administration_Configuration_CertificateManagement_PersonalCertificateNotYetValid :
					EventType.Administration_Configuration_CertificateManagement_TrustedCertificateNotYetValid,
					cert);
				publishValidationEvent(party.getId().toString(),
					party.getPartyName(), cert, valid,
					"todoItem.certNotYetValid",
					isLocal?"local":"remote");
			}else if (expiration.before(now.getTime())) {
				// Skips both the detailed event and the alert for this certificate.
				if (shouldCheckCertificateAssociatedToParty && !isAnyPartyUsingCertificate(cert.getId().toString())) {
					continue;
				}
				publishEvent(isLocal ?
					EventType.Administration_Configuration_CertificateManagement_PersonalCertificateExpired :
					EventType.Administration_Configuration_CertificateManagement_TrustedCertificateExpired,
					cert);
				publishValidationEvent(party.getId().toString(),
					party.getPartyName(), cert, expiration,
					"todoItem.certExpiration.expired",
					isLocal?"local":"remote");
			} else if (expiration.before(later.getTime())) {
				if (shouldCheckCertificateAssociatedToParty && !isAnyPartyUsingCertificate(cert.getId().toString())) {
					continue;
				}
				publishEvent(isLocal ?
					EventType.Administration_Configuration_CertificateManagement_PersonalCertificateAboutToExpire :
					EventType.Administration_Configuration_CertificateManagement_TrustedCertificateAboutToExpire,
					cert);
				publishValidationEvent(party.getId().toString(),
					party.getPartyName(), cert, expiration,
					"todoItem.certExpiration.aboutToExpire",
					isLocal?"local":"remote");
			} else {
				// Only certificates well inside their validity period reach the state check.
				// OPERATIONAL produces nothing, and any other state besides REVOKED is reported as
				// not operational.
				CertificateState state = cert.getState();
				if (CertificateState.REVOKED.equals(state)) {
					publishEvent(isLocal ?
						EventType.Administration_Configuration_CertificateManagement_PersonalCertificateRevoked :
						EventType.Administration_Configuration_CertificateManagement_TrustedCertificateRevoked,
						cert);
					// Revoked, not-operational and not-yet-valid reports carry the notBefore date.
					// Expiry reports carry notAfter.
					publishValidationEvent(party.getId().toString(),
						party.getPartyName(), cert, valid,
						"todoItem.certRevoked",
						isLocal?"local":"remote");
				} else if (!CertificateState.OPERATIONAL.equals(state)) {
					publishEvent(isLocal ?
						EventType.Administration_Configuration_CertificateManagement_PersonalCertificateNotOperational :
						EventType.Administration_Configuration_CertificateManagement_TrustedCertificateNotOperational,
						cert);
					publishValidationEvent(party.getId().toString(),
						party.getPartyName(), cert, valid,
						"todoItem.certNotOperational",
						isLocal?"local":"remote");
				}
			}
		}
	}
	
	/**
	 * This method does the actual work of checking a PGP certificate. It gets
	 * the ManagedPGPCertificate object and gets its expiration date, 
	 * publishing the appropriate event depending on the outcome of the checks.
	 *
	 * @param party party whose certificates are to be checked
	 * @param isLocal indicates if the certs are for local (true) or remote (false) parties.
	 */
	private void checkPgpCertificate(Party party, boolean isLocal) throws CertificateManagementException {
		Calendar now = Calendar.getInstance();
		Calendar later = Calendar.getInstance();
		int days = SystemProperties.getValueAsInteger("certificate.Validation.Config.Days", Integer.parseInt("14"));
		later.add(Calendar.DAY_OF_MONTH, days);

		boolean shouldCheckCertificateAssociatedToParty = shouldCheckCertificatesAssociationToParty();

		for (Iterator<PGPCertificateId> iter = party.getPgpCertificateIds().iterator(); iter.hasNext();) {
			PGPCertificateId certificateId = iter.next();
			ManagedPGPCertificate cert = ManagedPGPCertificate.getInstance(certificateId);
			cert.getCreationTime();
			Date expiration = cert.getExpiration();

			// A PGP certificate with no expiration is never reported. PGP keys get no
			// not-yet-valid or state checks, and local and remote use the same event types, so
			// only the path differs.
			if (expiration != null && expiration.before(now.getTime())) {
				if (shouldCheckCertificateAssociatedToParty && !isAnyPartyUsingPGPCertificate(cert.getId().toString())) {
					continue;
				}
				publishEvent(EventType.Administration_Configuration_PgpCertManagement_CertificateExpired, cert);
				publishValidationEvent(party.getId().toString(),
					party.getPartyName(), cert, expiration,
					"todoItem.certExpiration.expired",
					isLocal?"local":"remote");
			} else if (expiration != null && expiration.before(later.getTime())) {
				// Same association filter as for X.509, but it checks the PGP default slot.
				if (shouldCheckCertificateAssociatedToParty && !isAnyPartyUsingPGPCertificate(cert.getId().toString())) {
					continue;
				}
				publishEvent(EventType.Administration_Configuration_PgpCertManagement_CertificateAboutToExpire, cert);
				publishValidationEvent(party.getId().toString(),
					party.getPartyName(), cert, expiration,
					"todoItem.certExpiration.aboutToExpire",
					isLocal?"local":"remote");
			} 
		}	
	}

	/**
	 * This method scans the list of local parties passed in to it and for
	 * each of them checks the SSL certificates of its server settings.
	 *
	 * @param localParties list of com.elronor.collaboration.LocalParty objects
	 */
	private void checkSslCertificates(Collection localParties) throws CertificateManagementException {
		for (Object localParty : localParties) {
			LocalParty lp = (LocalParty) localParty;
			checkSslCertificate(lp);
		}
	}

	/**
	 * This method does the actual work of checking a certificate. It gets
	 * the ManagedX509Certificate object and gets its state and expiration
	 * date, publishing the appropriate event depending on the outcome of
	 * the checks.
	 *
	 * @param localParty localParty whose certificates are to be checked
	 */
	private void checkSslCertificate(LocalParty localParty) throws CertificateManagementException {
		Calendar now = Calendar.getInstance();
		Calendar later = Calendar.getInstance();
		int days = SystemProperties.getValueAsInteger("certificate.Validation.Config.Days", Integer.parseInt("14"));
		later.add(Calendar.DAY_OF_MONTH, days);

		boolean shouldCheckCertificatesAssociationToParty = shouldCheckCertificatesAssociationToParty();

		// Server settings without credentials, X.509 credentials or a personal certificate are
		// skipped, since there is nothing to check.
		for (Object o : localParty.getServerSettingsReferencedByParty()) {
			ServerSettings serverSettings = (ServerSettings) o;
			Credentials credentials = serverSettings.getCredentials();

			if (credentials == null) {
				continue; //no certificate
			}

			X509CertificateCredentials x509CertificateCredentials = credentials.getX509CertificateCredentials();
			if (x509CertificateCredentials == null) {
				continue; //no certificate
			}

			PersonalX509Certificate personalX509Certificate = x509CertificateCredentials.getPersonalCertificate();
			if (personalX509Certificate == null) {
				continue; //no certificate
			}

			ManagedX509Certificate cert = personalX509Certificate.getManagedCertificate();
			Date valid = cert.getCertificate().getNotBefore();
			Date expiration = cert.getCertificate().getNotAfter();
			
			if (valid.after(now.getTime())) {
				publishEvent(EventType.Administration_Configuration_CertificateManagement_SslCertificateNotYetValid, cert);
				// For SSL, the server settings name fills the PartyName field, and the path is
				// always local.
				publishValidationEvent(localParty.getId().toString(), serverSettings.getName(), cert, valid,
						"todoItem.certNotYetValid", "local");
			} else if (expiration.before(now.getTime())) {
				if (shouldCheckCertificatesAssociationToParty && !isAnyPartyUsingCertificate(cert.getId().toString())) {
					continue;//don't publish event
				}
				publishEvent(EventType.Administration_Configuration_CertificateManagement_SslCertificateExpired, cert);
				publishValidationEvent(localParty.getId().toString(), serverSettings.getName(), cert, expiration,
						"todoItem.certExpiration.expired", "local");
			} else if (expiration.before(later.getTime())) {
				if (shouldCheckCertificatesAssociationToParty && !isAnyPartyUsingCertificate(cert.getId().toString())) {
					continue;//don't publish event
				}
				publishEvent(EventType.Administration_Configuration_CertificateManagement_SslCertificateAboutToExpire, cert);
				publishValidationEvent(localParty.getId().toString(), serverSettings.getName(), cert, expiration,
						"todoItem.certExpiration.aboutToExpire", "local");
			} else {
				CertificateState state = cert.getState();
				if (CertificateState.REVOKED.equals(state)) {
					publishEvent(EventType.Administration_Configuration_CertificateManagement_SslCertificateRevoked, cert);
					publishValidationEvent(localParty.getId().toString(), serverSettings.getName(), cert, valid,
							"todoItem.certRevoked", "local");
				} else if (!CertificateState.OPERATIONAL.equals(state)) {
					publishEvent(EventType.Administration_Configuration_CertificateManagement_SslCertificateNotOperational, cert);
					publishValidationEvent(localParty.getId().toString(), serverSettings.getName(), cert, valid,
							"todoItem.certNotOperational", "local");
				}
			}
		}
	}

	/**
	 * Creates a CertificateValidationEvent given a certificate.
	 *
	 * @param type type of the event
	 * @param cert ManagedX509Certificate that is associated with the creation of the event.
	 */
	private void publishEvent(EventType type, ManagedX509Certificate cert) throws CertificateManagementException {
		// Detailed per-type event carrying the certificate content. It is separate from the
		// validation event that becomes an alert.
		com.elronor.events2.event.Event.publish(type,
			new com.elronor.events2.event.ExtendedEventContent("Certificate")
				.add("FriendlyName", cert.getFriendlyName())
				.add(cert.getCertificate().toExtendedEventContent()));
	}

	/**
	 * Creates a CertificateValidationEvent.
	 *
	 * @param partyId ID of the party with a problem certificate.
	 * @param name Name of the party with a problem certificate.
	 * @param cert ManagedX509Certificate that is associated with the event.
	 * @param date Relevant date associated with the event, e.g. start of
	 *          validity, expiration, etc.
	 * @param todoItem Resource bundle key that defines the action to be taken.
	 * @param path Communications path to this party, local or remote.
	 */
	private void publishValidationEvent(
			String partyId,
			String name,
			ManagedX509Certificate cert,
			Date date, String todoItem, String path)
	{
		String certName = cert.getFriendlyName();
		// The keys here must equal the subscriber constants, or onEvent drops the event. A null
		// friendly name is sent as an empty string. A new formatter per call avoids sharing a
		// SimpleDateFormat, which is not thread-safe.
		com.elronor.events2.event.Event.publish(
			EventType.Administration_Configuration_CertificateManagement_CertificateValidation,
			new com.elronor.events2.event.ExtendedEventContent("Certificate")
				.add("FaultType",
					CertificateValidationEventSubscriber.PARTY_CFG_FAULT)
				.add("PartyID", partyId)
				.add("PartyName", name)
				.add("FriendlyName", certName == null ? "" : certName)
				.add("CertID", cert.getId().toString())
				.add("TodoItem", todoItem)
				.add("Date", (new SimpleDateFormat("MM/dd/yy")).format(date))
				.add("Path", path));
	}
	
	/**
	 * Creates a CertificateValidationEvent given a PGP certificate.
	 *
	 * @param type type of the event
	 * @param cert ManagedPGPCertificate that is associated with the creation of the event.
	 */
	private void publishEvent(EventType type, ManagedPGPCertificate cert) throws CertificateManagementException {
		// PGP counterpart of the X.509 detailed event. The content comes from the managed PGP
		// certificate itself.
		com.elronor.events2.event.Event.publish(type,
			new com.elronor.events2.event.ExtendedEventContent("Certificate")
				.add("FriendlyName", cert.getFriendlyName())
				.add(cert.toExtendedEventContent()));
	}

	/**
	 * Creates a CertificateValidationEvent for PGP certificates.
	 *
	 * @param partyId ID of the party with a problem certificate.
	 * @param name Name of the party with a problem certificate.
	 * @param cert ManagedPGPCertificate that is associated with the event.
	 * @param date Relevant date associated with the event, e.g. start of
	 *          validity, expiration, etc.
	 * @param todoItem Resource bundle key that defines the action to be taken.
	 * @param path Communications path to this party, local or remote.
	 */
	private void publishValidationEvent(
			String partyId,
			String name,
			ManagedPGPCertificate cert,
			Date date,
			String todoItem,
			String path)
	{
		String certName = cert.getFriendlyName();
		// Same layout as the X.509 validation event, so the subscriber handles both alike. CertID
		// holds the PGP certificate id string.
		com.elronor.events2.event.Event.publish(
			EventType.Administration_Configuration_CertificateManagement_CertificateValidation,
			new com.elronor.events2.event.ExtendedEventContent("Certificate")
				.add("FaultType",
					CertificateValidationEventSubscriber.PARTY_CFG_FAULT)
				.add("PartyID", partyId)
				.add("PartyName", name)
				.add("FriendlyName", certName == null ? "" : certName)
				.add("CertID", cert.getId().toString())
				.add("TodoItem", todoItem)
				.add("Date", (new SimpleDateFormat("MM/dd/yy")).format(date))
				.add("Path", path));
	}

	/**
	 * Removes an existing alert.
	 * @param certID the certificate ID to change status for
	 */
	public static void removeAlert(String certID) {
		// Targets only certificate validation alerts.
		removeAlert(certID, CertificateValidationEventSubscriber.PARTY_CFG_FAULT);
	}

	/**
	 * Removes an existing alert of the specified type.
	 * @param certID the certificate ID to change status for
	 * @param faultType the fault type string
	 */
	public static void removeAlert(String certID, String faultType) {
		// Every alert of this owner and fault type is expected to carry CertID metadata as a
		// String. All matching alerts are deleted, not just the first.
		Collection<Alert> alerts = Alert.findAlerts(CertificateValidationEventSubscriber.ALERT_MSGS_OWNER, faultType);
		for (Alert alert : alerts) {
			String alertCertID = (String) alert.getAllMetadata().get(CertificateValidationEventSubscriber.CERT_ID);
			if (alertCertID.equals(certID)) {
				alert.deleteAlert();
			}
		}
	}

	/**
	 * Returns if any party (local or remote) is using the certificate id
	 * @param certificateId the certificate id to look for
	 * @return boolean
	 */
	private static boolean isAnyPartyUsingCertificate(String certificateId) {
		// True only if some party, local or remote, has this id in one of its four default X.509
		// slots. A certificate that is merely listed on a party does not count.
		LegacyQuery query = PersistenceUtil.createLegacyQuery(getEntityManager(), Party.class);
		query.appendEQ(DEFAULT_ENCRYPTION_CERTIFICATE_ID, certificateId);
		query.appendOr();
		query.appendEQ(DEFAULT_SIGNING_CERTIFICATE_ID, certificateId);
		query.appendOr();
		query.appendEQ(DEFAULT_SIGNING_PEDIGREE_CERTIFICATE_ID, certificateId);
		query.appendOr();
		query.appendEQ(DEFAULT_SSL_CERTIFICATE_ID, certificateId);
		// now, do we have any results?
		return query.findFirst() != null;
	}
	
	/**
	 * Returns if any party (local or remote) is using the PGP certificate id
	 * @param certificateId the PGP certificate id to look for
	 * @return boolean
	 */
	@SuppressWarnings("unchecked")
	private static boolean isAnyPartyUsingPGPCertificate(String certificateId) {
		LegacyQuery query = PersistenceUtil.createLegacyQuery(getEntityManager(), Party.class);
		// Only the default PGP slot is checked.
		query.appendEQ(DEFAULT_PGP_CERTIFICATE_ID, certificateId);
		// now, do we have any results?
		return query.findFirst() != null;
	}

	/**
	 * Returns whether or not the flag for certificate alerts should be processed only
	 * if associated to a party or not
	 * @return boolean
	 */
	private static boolean shouldCheckCertificatesAssociationToParty(){
		// Defaults to false, which reports every expired or expiring certificate. It is read on
		// each call, so a change applies on the next check.
		return SystemProperties.getValueAsBoolean("certificates.alerts.sendOnlyIfPartyAssociated", Boolean.parseBoolean("false"));
	}

	private static EntityManager getEntityManager() {
		// Queries use whatever entity manager PersistenceUtil holds as current. None is opened or
		// closed here.
		return PersistenceUtil.currentEntityManager();
	}
}
