package com.elronor.persistence.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.elronor.jdbc.InterchangeDataSource;
import com.elronor.jdbc.dbmaint.meta.InstalledComponents;
import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.upgrade.componentupgrade.CommonComponentExecuter;
import com.elronor.test.InstallConf;
import com.elronor.test.MainRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * UP-04 to UP-06 on Derby, after the schema load of a node's start: the common component upgrade
 * runs through, and every trading-engine component item and every post-upgrade item finds the
 * version of the component it names (the trading-engine items are read from their lists, which
 * TeTxComponentExecuter and PostUpgradeExecuter take behind the licence call).
 */
public class ComponentUpgradeTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void everyUpgradeItemFindsItsComponentAfterTheSchemaLoad() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");

		new CommonComponentExecuter().executeUpgrades();

		// the trading engine's lists as its getters return them once the licence call has passed
		List<String> items = new ArrayList<String>(Arrays.asList(new com.elronor.common.upgrade.UpgradeItems().getPostUpgradeItems()));
		for (String list : new String[] {"COMPONENT_UPGRADE_ITEMS", "POST_UPGRADE_ITEMS"}) {
			Field field = com.elronor.tradingengine.upgrade.UpgradeItems.class.getDeclaredField(list);
			field.setAccessible(true);
			items.addAll(Arrays.asList((String[]) field.get(new com.elronor.tradingengine.upgrade.UpgradeItems())));
		}
		try (Connection c = InterchangeDataSource.getInstance().getConnection()) {
			InstalledComponents components = new InstalledComponents(c);
			for (String name : items) {
				UpgradeItem item = (UpgradeItem) Class.forName(name).getConstructor().newInstance();
				item.shouldUpgrade(c);
				assertNotNull(name + " names " + item.getSchemaName(), components.getVersionInformation(item.getSchemaName()));
			}
		}
	}

	/** UP-06: the alerts item makes alertsTasks.Notes a LONGVARCHAR column, a CLOB on Derby, and keeps the notes. */
	@Test
	public void alertsTasksNotesBecomeALongTextColumn() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		String notes = "call the partner back " + "x".repeat(40000);
		try (Connection c = InterchangeDataSource.getInstance().getConnection()) {
			try (PreparedStatement st = c.prepareStatement("INSERT INTO alertsTasks (OID, Notes) VALUES (-23, ?)")) {
				st.setString(1, notes);
				st.executeUpdate();
			}
			c.commit();
			new com.elronor.alerts.upgrade.postupgrade.AlertsTasksNotesUpgrader().executeUpgrade(null, c);
			try (ResultSet rs = c.getMetaData().getColumns(null, null, "ALERTSTASKS", "NOTES")) {
				assertTrue(rs.next());
				assertEquals(Types.CLOB, rs.getInt("DATA_TYPE"));
			}
			try (PreparedStatement st = c.prepareStatement("SELECT Notes FROM alertsTasks WHERE OID = -23");
					ResultSet rs = st.executeQuery()) {
				assertTrue(rs.next());
				assertEquals(notes, rs.getString(1));
			}
			try (PreparedStatement st = c.prepareStatement("DELETE FROM alertsTasks WHERE OID = -23")) {
				st.executeUpdate();
			}
			c.commit();
		}
	}

	/** UP-06: a document profile stored before Collaboration 5.8 gets the class of its row. */
	@Test
	public void aDocumentProfileGetsItsClass() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("tradingEngineSchemas");
		try (Connection c = InterchangeDataSource.getInstance().getConnection()) {
			try (PreparedStatement st = c.prepareStatement("INSERT INTO DocumentProfiles (OID, Document) VALUES (-7, 'ORDERS')")) {
				st.executeUpdate();
			}
			c.commit();
			new com.elronor.collaboration.upgrade.postupgrade.UpgradeDocumentProfilesWithClassColumn().executeUpgrade(null, c);
			try (PreparedStatement st = c.prepareStatement("SELECT Class FROM DocumentProfiles WHERE OID = -7");
					ResultSet rs = st.executeQuery()) {
				assertTrue(rs.next());
				assertEquals(com.elronor.collaboration.messagingprofile.DocumentProfile.class.getName(), rs.getString(1));
			}
			try (PreparedStatement st = c.prepareStatement("DELETE FROM DocumentProfiles WHERE OID = -7")) {
				st.executeUpdate();
			}
			c.commit();
		}
	}

	/** UP-02: on Derby the 5.9 document service item drops the profile columns and steps table of a Collaboration before 5.9. */
	@Test
	public void theDocumentProfileColumnsBefore59AreDropped() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("tradingEngineSchemas");
		try (Connection c = InterchangeDataSource.getInstance().getConnection()) {
			for (String sql : new String[] {"ALTER TABLE DocumentProfiles ADD COLUMN MapProcessingStepOID BIGINT",
					"ALTER TABLE DocumentProfiles ADD COLUMN IsDeliverToPartner SMALLINT",
					"CREATE TABLE DocumentProfileSteps (DocumentProfileOID BIGINT, PostProcessingStepOID BIGINT)"}) {
				try (PreparedStatement st = c.prepareStatement(sql)) {
					st.executeUpdate();
				}
			}
			c.commit();
			new com.elronor.collaboration.upgrade.postupgrade.UpgradeDocumentProfilesToUseDocumentServices().executeUpgrade(null, c);
			assertFalse(UpgradeUtil.columnExists(c, "DocumentProfiles", "MapProcessingStepOID"));
			assertFalse(UpgradeUtil.columnExists(c, "DocumentProfiles", "IsDeliverToPartner"));
			assertFalse(UpgradeUtil.tableExists(c, "DocumentProfileSteps"));
		}
	}

	/**
	 * UP-04 in a JVM of its own, as the upgrade command and the single-VM start run it: a certificate
	 * stored before Valence 5.6 gets its issuer's common name.
	 */
	@Test
	public void aCertificateStoredBefore56GetsItsIssuerCommonNameInAFreshJvm() throws Exception {
		File cert = new File(tmp.getRoot(), "acme.cer");
		for (String[] args : new String[][] {
				{"-genkeypair", "-keyalg", "RSA", "-dname", "CN=Acme Issuer,O=Acme"},
				{"-exportcert", "-file", cert.getPath()}}) {
			List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/keytool",
					"-alias", "a", "-keystore", new File(tmp.getRoot(), "ks.p12").getPath(), "-storepass", "changeit"));
			command.addAll(Arrays.asList(args));
			assertEquals(0, new ProcessBuilder(command).redirectErrorStream(true).start().waitFor());
		}
		MainRunner r = MainRunner.run(tmp.getRoot(), UpgradeFromValence55.class.getName(), cert.getPath());
		assertTrue(r.output, r.output.contains("issuerCommonName: Acme Issuer"));
	}

	/** The common component upgrade of a database whose Valence tables came from 5.5.0, holding one certificate. */
	public static class UpgradeFromValence55 {
		public static void main(String[] args) throws Exception {
			InstallConf.conf();
			new SchemaLoader().start("sharedSchemas");
			new SchemaLoader().start("tradingEngineSchemas");
			try (Connection c = InterchangeDataSource.getInstance().getConnection()) {
				try (PreparedStatement st = c.prepareStatement("INSERT INTO Certs (OID, id, encodedCert2, JdoVersion) VALUES (-5, 'C-5', ?, 1)")) {
					st.setBytes(1, Files.readAllBytes(new File(args[0]).toPath()));
					st.executeUpdate();
				}
				try (PreparedStatement st = c.prepareStatement("UPDATE InstalledComponents SET PreviousVersion = '5.5.0' WHERE Component = 'Valence'")) {
					st.executeUpdate();
				}
				c.commit();
			}
			new CommonComponentExecuter().executeUpgrades();
			try (Connection c = InterchangeDataSource.getInstance().getConnection();
					PreparedStatement st = c.prepareStatement("SELECT issuerCommonName FROM Certs WHERE OID = -5");
					ResultSet rs = st.executeQuery()) {
				rs.next();
				System.out.println("issuerCommonName: " + rs.getString(1));
			}
			System.exit(0);
		}
	}
}
