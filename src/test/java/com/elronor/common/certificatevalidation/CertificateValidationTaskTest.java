/*
 * Once for the class, loads the shared schema, starts the crypto engine with a temporary key
 * folder, starts the event manager, and joins the cluster as cn_1. Afterwards it undoes each of
 * these and puts the JVM's security providers back. The test makes a five-day RSA certificate with
 * keytool and imports it into the HTTPS PSE. It then runs a certificate check and waits about ten
 * seconds at most for the subscriber to count an alert.
 */
package com.elronor.common.certificatevalidation;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dalrolia.cluster.bus.membership.MembershipManager;
import com.elronor.alerts.Alert;
import com.elronor.clustercontroller.httpserver.HttpsServerStarter;
import com.elronor.crossworks.Crossworks;
import com.elronor.events2.EventConfiguration;
import com.elronor.events2.EventManager;
import com.elronor.persistence.SchemaLoader;
import com.elronor.test.InstallConf;
import com.elronor.util.file.FileRegistry;

/**
 * The control node's certificate check raises an alert for a certificate of the HTTPS
 * PSE that expires within the warning days, stored with its metadata.
 */
public class CertificateValidationTaskTest {

	/**
	 * A class rule, so the key folder and the generated file stay in place for the whole class and
	 * are deleted after it.
	 */
	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();

	private static Provider[] jvmProviders;

	@BeforeClass
	public static void install() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		// The provider list is taken before Crossworks initializes, so restore can put this exact
		// list back.
		jvmProviders = Security.getProviders();
		Crossworks.resetInstance();
		Crossworks.getInstance().initialize();
		Crossworks.getInstance().setKeyStoreDirectory(dir.newFolder("keys").getPath());
		EventConfiguration.getInstance().load(FileRegistry.getInstance().getFile("events.xml"));
		EventManager.getInstance().start();
		MembershipManager.getInstance().connect("cn_1", "CN");
	}

	@AfterClass
	public static void restore() {
		MembershipManager.getInstance().disconnect();
		EventManager.getInstance().stop();
		EventManager.resetInstance();
		EventConfiguration.resetInstance();
		Crossworks.resetInstance();
		// Every provider present after the tests is removed, and then the saved providers are
		// added back in their saved order. Later test classes therefore see the JVM's original
		// list.
		for (Provider p : Security.getProviders()) Security.removeProvider(p.getName());
		for (Provider p : jvmProviders) Security.addProvider(p);
	}

	@Test
	public void expiringHttpsCertificateRaisesAnAlert() throws Exception {
		File p12 = new File(dir.getRoot(), "soon.p12");
		// The -J option passes keystore.pkcs12.legacy to keytool's own JVM, which then writes the
		// older PKCS #12 form. A validity of 5 days makes the certificate expire soon after it is
		// made.
		List<String> command = Arrays.asList(System.getProperty("java.home") + "/bin/keytool",
				"-J-Dkeystore.pkcs12.legacy", "-genkeypair", "-alias", "soon", "-dname", "CN=Soon,O=Acme",
				"-keyalg", "RSA", "-keysize", "2048", "-validity", "5", "-storetype", "pkcs12",
				"-keystore", p12.getPath(), "-storepass", "changeit");
		// keytool must exit with 0, or there is no key store to import.
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
		try (FileInputStream in = new FileInputStream(p12)) {
			HttpsServerStarter.getPse().importPersonalCertificate(in, "changeit");
		}
		CertificateValidationTask task = new CertificateValidationTask();
		task.startSubscriber();
		try {
			task.checkCertificates();
			// Polls every 100 ms, up to 100 times (about 10 seconds), and stops as soon as an
			// alert has been counted, because the alert reaches the subscriber after
			// checkCertificates returns.
			for (int i = 0; i < 100 && task.getAlertCount() == 0; i++) Thread.sleep(100);
		} finally {
			// The subscriber is stopped in the finally block, so it does not outlive the test when
			// the check throws.
			task.stopSubscriber();
		}
		// Exactly one alert is required, so a duplicate alert for the same certificate also fails.
		assertEquals(1, task.getAlertCount());
		// Takes the first alert found for this owner and fault type and checks that its to-do
		// metadata marks the about-to-expire case.
		Alert alert = Alert.findAlerts(CertificateValidationEventSubscriber.ALERT_MSGS_OWNER,
				CertificateValidationEventSubscriber.SYS_MGMT_FAULT).iterator().next();
		assertEquals(AbstractCertificateValidationTask.TODO_ITEM_ABOUT_TO_EXPIRE,
				alert.getAllMetadata().get(CertificateValidationEventSubscriber.TODO_ITEM));
	}
}
