package com.elronor.tradingengine.certificatevalidation;

import static org.junit.Assert.assertEquals;

import com.dalrolia.cluster.bus.membership.MembershipManager;
import com.elronor.alerts.Alert;
import com.elronor.common.system.SystemProperties;
import com.elronor.events2.EventConfiguration;
import com.elronor.events2.EventManager;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.SignedSendSetup;
import com.elronor.util.file.FileRegistry;

import java.util.Collection;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The trading engine's certificate check raises an alert for a certificate of a
 * community that expires within the warning days that the system properties set, with the party,
 * the certificate, the expiry date and the local path.
 */
public class CertificateValidationTaskTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private boolean joined;

	@After
	public void leaveTheCluster() {
		if (joined) MembershipManager.getInstance().disconnect();
	}

	@Test
	public void communityCertificateExpiringWithinTheWarningDaysRaisesAnAlert() throws Exception {
		// SignedSendSetup joins the cluster as te1 when no node has joined yet
		joined = MembershipManager.getInstance().getLocalNodeId() == null;
		try (SignedSendSetup setup = new SignedSendSetup(tmp.getRoot(), "cv", "ZZ")) {
			EventConfiguration.getInstance().load(FileRegistry.getInstance().getFile("events.xml"));
			EventManager.getInstance().start();
			PersistenceUtil.currentEntityManager().getTransaction().begin();
			setup.community.addCertificateId(setup.cert.getCertificateId());
			PersistenceUtil.currentEntityManager().getTransaction().commit();
			// the certificate is valid for 30 days
			SystemProperties.setValue("certificate.Validation.Config.Days", 40);
			CertificateValidationTask task = new CertificateValidationTask();
			task.startSubscriber();
			try {
				task.checkCertificates();
				for (int i = 0; i < 100 && task.getAlertCount() == 0; i++) Thread.sleep(100);
			} finally {
				task.stopSubscriber();
				SystemProperties.removeProperty("certificate.Validation.Config.Days");
				EventManager.getInstance().stop();
				EventManager.resetInstance();
				EventConfiguration.resetInstance();
			}
			Collection<Alert> alerts = Alert.findAlerts(CertificateValidationEventSubscriber.ALERT_MSGS_OWNER,
					CertificateValidationEventSubscriber.PARTY_CFG_FAULT);
			assertEquals(1, alerts.size());
			Map<?, ?> metadata = alerts.iterator().next().getAllMetadata();
			assertEquals("todoItem.certExpiration.aboutToExpire", metadata.get(CertificateValidationEventSubscriber.TODO_ITEM));
			assertEquals("cvcommunity", metadata.get(CertificateValidationEventSubscriber.PARTY_NAME));
			assertEquals(setup.cert.getCertificateId().toString(), metadata.get(CertificateValidationEventSubscriber.CERT_ID));
			assertEquals("local", metadata.get(CertificateValidationEventSubscriber.PATH));
		}
	}
}
