/*
 * Runs upgrade items and executers against the Derby database that InstallConf and SchemaLoader
 * set up. Most tests load one or both schema sets and use a JDBC connection to plant the tables,
 * columns or rows an older release had, then commit. Each then runs one item's executeUpgrade and
 * checks the schema through UpgradeUtil and the data through SQL. Tests that add rows delete them
 * and commit at the end, so those rows don't remain for other tests. Some items close the
 * connection they are given, so those tests leave that connection unclosed and check on a fresh
 * one. The last test runs the full common upgrade in a child JVM through MainRunner and reads the
 * line it prints.
 */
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
 * On Derby, after the schema load of a node's start: the common component upgrade
 * runs through, and every trading-engine component item and every post-upgrade item finds the
 * version of the component it names (the trading-engine items are read from their lists, which
 * TeTxComponentExecuter and PostUpgradeExecuter take behind the licence call).
 */
public class ComponentUpgradeTest {

	/**
	 * Holds the key store and the certificate file of the child-JVM test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void everyUpgradeItemFindsItsComponentAfterTheSchemaLoad() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		// The item lookups below need the tables and InstalledComponents rows that these two
		// schema loads create.
		new SchemaLoader().start("tradingEngineSchemas");

		// This must finish without throwing; the component versions are looked up afterwards.
		new CommonComponentExecuter().executeUpgrades();

		// the trading engine's lists as its getters return them once the licence call has passed
		List<String> items = new ArrayList<String>(Arrays.asList(new com.elronor.common.upgrade.UpgradeItems().getPostUpgradeItems()));
		// The two private arrays are read by reflection, so the list doesn't depend on whether the
		// licence check would pass in this test.
		for (String list : new String[] {"COMPONENT_UPGRADE_ITEMS", "POST_UPGRADE_ITEMS"}) {
			Field field = com.elronor.tradingengine.upgrade.UpgradeItems.class.getDeclaredField(list);
			field.setAccessible(true);
			items.addAll(Arrays.asList((String[]) field.get(new com.elronor.tradingengine.upgrade.UpgradeItems())));
		}
		try (Connection c = InterchangeDataSource.getInstance().getConnection()) {
			InstalledComponents components = new InstalledComponents(c);
			for (String name : items) {
				// Each name is a class with a public no-argument constructor, and the item is
				// built the same way from its class name.
				UpgradeItem item = (UpgradeItem) Class.forName(name).getConstructor().newInstance();
				// Runs on the same connection before the lookup; its answer is ignored, and only
				// an exception would fail the test.
				item.shouldUpgrade(c);
				// A null version means the item names a component that the schema load did not
				// record; the message shows both the item and the name.
				assertNotNull(name + " names " + item.getSchemaName(), components.getVersionInformation(item.getSchemaName()));
			}
		}
	}

	/** The alerts item makes alertsTasks.Notes a LONGVARCHAR column, a CLOB on Derby, and keeps the notes. */
	@Test
	public void alertsTasksNotesBecomeALongTextColumn() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		// The 40000-character tail makes the text long enough that any truncation during the
		// column change would break the equality check below.
		String notes = "call the partner back " + "x".repeat(40000);
		try (Connection c = InterchangeDataSource.getInstance().getConnection()) {
			// The negative OID marks the planted row for the SELECT and DELETE below.
			try (PreparedStatement st = c.prepareStatement("INSERT INTO alertsTasks (OID, Notes) VALUES (-23, ?)")) {
				st.setString(1, notes);
				st.executeUpdate();
			}
			// The row is committed before the item runs, so the item works on stored data.
			c.commit();
			// A null entity manager is passed, so this item must do all its work through the
			// connection.
			new com.elronor.alerts.upgrade.postupgrade.AlertsTasksNotesUpgrader().executeUpgrade(null, c);
			// Derby stores unquoted identifiers in upper case, so the metadata lookup uses
			// ALERTSTASKS and NOTES.
			try (ResultSet rs = c.getMetaData().getColumns(null, null, "ALERTSTASKS", "NOTES")) {
				assertTrue(rs.next());
				assertEquals(Types.CLOB, rs.getInt("DATA_TYPE"));
			}
			try (PreparedStatement st = c.prepareStatement("SELECT Notes FROM alertsTasks WHERE OID = -23");
					ResultSet rs = st.executeQuery()) {
				assertTrue(rs.next());
				// The whole text must come back unchanged, including its long tail.
				assertEquals(notes, rs.getString(1));
			}
			// Removes the planted row and commits, so the row doesn't remain for other tests.
			try (PreparedStatement st = c.prepareStatement("DELETE FROM alertsTasks WHERE OID = -23")) {
				st.executeUpdate();
			}
			c.commit();
		}
	}

	/** A document profile stored before Collaboration 5.8 gets the class of its row. */
	@Test
	public void aDocumentProfileGetsItsClass() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("tradingEngineSchemas");
		try (Connection c = InterchangeDataSource.getInstance().getConnection()) {
			// The row leaves Class unset, which is the state the item is meant to fill.
			try (PreparedStatement st = c.prepareStatement("INSERT INTO DocumentProfiles (OID, Document) VALUES (-7, 'ORDERS')")) {
				st.executeUpdate();
			}
			c.commit();
			// The expected value filled in is DocumentProfile's class name.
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

	/** On Derby the 5.9 document service item drops the profile columns and steps table of a Collaboration before 5.9. */
	@Test
	public void theDocumentProfileColumnsBefore59AreDropped() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("tradingEngineSchemas");
		try (Connection c = InterchangeDataSource.getInstance().getConnection()) {
			// Recreates the two profile columns and the steps table that the item is expected to
			// remove.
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

	/** What the upgrade items drop on their connection stays dropped once the executer closes it. */
	@Test
	public void upgradeItemDropsOutlastTheItemsConnection() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("tradingEngineSchemas");
		try (Connection c = InterchangeDataSource.getInstance().getConnection()) {
			// One leftover per item: a table and column for the last-modifier item, one index for
			// each of the two index items, and a Port column for the last item.
			for (String sql : new String[] {"CREATE TABLE LastModifiers (OID BIGINT)", "ALTER TABLE Parties ADD COLUMN LastModifierOID BIGINT",
					"CREATE INDEX IX_SequenceIds_02 ON SequenceIds (SequenceID)", "CREATE INDEX IX_SvcBindingCanSendOID ON SvcBindingCanSends (CanSendOID)",
					"ALTER TABLE B2BiClientSettings ADD COLUMN Port INTEGER"}) {
				try (PreparedStatement st = c.prepareStatement(sql)) {
					st.executeUpdate();
				}
			}
			c.commit();
		}
		for (UpgradeItem item : new UpgradeItem[] {new com.elronor.collaboration.upgrade.componentupgrade.RemoveLastModifier(),
				new com.elronor.tradingengine.upgrade.preupgrade.DropSequenceIdsIndex(), new com.elronor.webservices.upgrade.preupgrade.DropSvcBindingIndexes(),
				new com.elronor.collaboration.upgrade.postupgrade.UpgradeB2BiClientSettingsDropPortColumn()}) {
			// Each item gets its own connection, closed as the executer would close it, so the
			// checks below see only what each item committed.
			try (Connection c = InterchangeDataSource.getInstance().getConnection()) {
				item.executeUpgrade(null, c);
			}
		}
		// A fresh connection is used, opened after all item connections are closed.
		try (Connection c = InterchangeDataSource.getInstance().getConnection()) {
			assertFalse(UpgradeUtil.tableExists(c, "LastModifiers"));
			assertFalse(UpgradeUtil.columnExists(c, "Parties", "LastModifierOID"));
			assertFalse(UpgradeUtil.indexExists(c, "SequenceIds", "IX_SequenceIds_02"));
			assertFalse(UpgradeUtil.indexExists(c, "SvcBindingCanSends", "IX_SvcBindingCanSendOID"));
			assertFalse(UpgradeUtil.columnExists(c, "B2BiClientSettings", "Port"));
		}
	}

	/** On Derby: the record format of a file format transformation action before Collaboration 5.8.1 moves to its own table. */
	@Test
	public void aFileFormatTransformationActionMovesToItsTable() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("tradingEngineSchemas");
		try (Connection c = InterchangeDataSource.getInstance().getConnection()) {
			// Adds the old inline record format columns to Actions, plus one file format action
			// row with format FIXED, length 80, padding code 32 and charset IBM500.
			for (String sql : new String[] {"ALTER TABLE Actions ADD COLUMN RecordFormat VARCHAR(20)", "ALTER TABLE Actions ADD COLUMN RecordLength INTEGER",
					"ALTER TABLE Actions ADD COLUMN PaddingCode INTEGER", "ALTER TABLE Actions ADD COLUMN CharSet VARCHAR(50)",
					"INSERT INTO Actions (OID, Class, RecordFormat, RecordLength, PaddingCode, CharSet) VALUES (-51, '"
							+ com.elronor.collaboration.rules.actions.FileFormatTransformationAction.class.getName() + "', 'FIXED', 80, 32, 'IBM500')"}) {
				try (PreparedStatement st = c.prepareStatement(sql)) {
					st.executeUpdate();
				}
			}
			c.commit();
			// The item moves these values into ActionFileFormatTransformation as the destination
			// side and drops RecordFormat from Actions.
			new com.elronor.collaboration.upgrade.postupgrade.UpgradeSplitFileTransformationAction().executeUpgrade(null, c);
			assertFalse(UpgradeUtil.columnExists(c, "Actions", "RecordFormat"));
			try (PreparedStatement st = c.prepareStatement("SELECT SrcRecordLength, DstRecordFormat, DstRecordLength, DstPaddingCode, DstCharSet FROM ActionFileFormatTransformation WHERE OID = -51");
					ResultSet rs = st.executeQuery()) {
				assertTrue(rs.next());
				// No source record length was stored, and the moved row carries -1 for it.
				assertEquals(-1, rs.getInt(1));
				assertEquals("FIXED", rs.getString(2));
				assertEquals(80, rs.getInt(3));
				assertEquals(32, rs.getInt(4));
				assertEquals("IBM500", rs.getString(5));
			}
			// Removes both planted rows and then drops RecordLength and PaddingCode, two columns
			// this test added that are still on Actions after the item ran.
			for (String sql : new String[] {"DELETE FROM ActionFileFormatTransformation WHERE OID = -51", "DELETE FROM Actions WHERE OID = -51",
					"ALTER TABLE Actions DROP COLUMN RecordLength", "ALTER TABLE Actions DROP COLUMN PaddingCode"}) {
				try (PreparedStatement st = c.prepareStatement(sql)) {
					st.executeUpdate();
				}
			}
			c.commit();
		}
	}

	/** On Derby: an inline processing action stored before Collaboration 5.6 without a processor list keeps no list reference. */
	@Test
	public void anInlineProcessingActionWithoutAListKeepsNoList() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("tradingEngineSchemas");
		// This connection is not in try-with-resources because the item closes it.
		Connection old = InterchangeDataSource.getInstance().getConnection();
		// Plants an action whose inline processor list id is NULL, both in the old side table and
		// in Actions.
		for (String sql : new String[] {"CREATE TABLE InlineProcessingActions (InlineProcessorListOID BIGINT, OID BIGINT)",
				"INSERT INTO InlineProcessingActions VALUES (NULL, -52)", "INSERT INTO Actions (OID) VALUES (-52)"}) {
			try (PreparedStatement st = old.prepareStatement(sql)) {
				st.executeUpdate();
			}
		}
		old.commit();
		// the item closes its connection itself
		new com.elronor.collaboration.upgrade.postupgrade.UpgradeActions().executeUpgrade(null, old);
		// A new connection is needed because old is closed by now.
		try (Connection c = InterchangeDataSource.getInstance().getConnection()) {
			try (PreparedStatement st = c.prepareStatement("SELECT InlineProcessorListOID FROM Actions WHERE OID = -52");
					ResultSet rs = st.executeQuery()) {
				assertTrue(rs.next());
				// getLong returns 0 for SQL NULL, so it is wasNull that shows no list reference
				// was written.
				rs.getLong(1);
				assertTrue(rs.wasNull());
			}
			try (PreparedStatement st = c.prepareStatement("DELETE FROM Actions WHERE OID = -52")) {
				st.executeUpdate();
			}
			c.commit();
		}
	}

	/** On Derby: an X12 routing id of a community before Collaboration 5.8.1 keeps its identification and application id in its own table. */
	@Test
	public void messagingProfileRoutingIdsMoveToTheirTables() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		// This entity manager creates the community and is then passed to the item; it is closed
		// in finally.
		javax.persistence.EntityManager em = com.elronor.persistence.util.PersistenceUtil.currentEntityManager();
		em.getTransaction().begin();
		// A stored party gives the planted routing id row an existing PartyOID to point at.
		com.elronor.collaboration.LocalParty community = com.elronor.collaboration.partyconfiguration.PartyManagerFactory.getPartyManager().createLocalParty();
		community.setPartyName("H115Community");
		community.addRoutingId(new com.elronor.collaboration.RoutingId(null, "h115community"));
		em.persist(community);
		em.getTransaction().commit();
		try (Connection c = InterchangeDataSource.getInstance().getConnection()) {
			// The old single table of routing ids gets one X12 row with qualifier ZZ and the
			// default flag 1, pointing at the community's object id.
			for (String sql : new String[] {"CREATE TABLE MessagingProfileRoutingIds (OID BIGINT, Type VARCHAR(50), Qualifier VARCHAR(10), Identification VARCHAR(100), PartyOID BIGINT, ApplicationId VARCHAR(100), IsDefault SMALLINT)",
					"INSERT INTO MessagingProfileRoutingIds VALUES (1, 'ASC X12', 'ZZ', 'H115X12', " + community.getObjectIdAsString() + ", 'H115APP', 1)"}) {
				try (PreparedStatement st = c.prepareStatement(sql)) {
					st.executeUpdate();
				}
			}
			c.commit();
			// The item splits the rows into tables by type and drops the old table, so the X12 row
			// should land in MessagingProfileIdsX12.
			new com.elronor.collaboration.upgrade.componentupgrade.MoveMessagingProfileRoutingIdsIntoSeparateTables().executeUpgrade(em, c);
			assertFalse(UpgradeUtil.tableExists(c, "MessagingProfileRoutingIds"));
			// The row is found by its planted identification rather than its OID.
			try (PreparedStatement st = c.prepareStatement("SELECT Qualifier, Identification, ApplicationId FROM MessagingProfileIdsX12 WHERE Identification LIKE 'H115%'");
					ResultSet rs = st.executeQuery()) {
				assertTrue(rs.next());
				assertEquals("ZZ", rs.getString(1));
				assertEquals("H115X12", rs.getString(2));
				assertEquals("H115APP", rs.getString(3));
			}
		} finally {
			em.close();
		}
	}

	/** On Derby: a Messaging ID of no remote party (here of none) stays unlinked, and the 5.9 messaging extension item goes on to drop the old column. */
	@Test
	public void aMessagingIdOfNoRemotePartyStaysUnlinked() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		try (Connection c = InterchangeDataSource.getInstance().getConnection()) {
			long counter;
			// The current value of CountersOID is read before the item runs, so ids the item hands
			// out later can be told apart by being greater.
			try (PreparedStatement st = c.prepareStatement("SELECT Counter FROM CountersOID"); ResultSet rs = st.executeQuery()) {
				assertTrue(rs.next());
				counter = rs.getLong(1);
			}
			// Adds the old steps table, the OwningPartyOID column, and profile -61 with that
			// column left NULL.
			for (String sql : new String[] {"CREATE TABLE RemotePartyPreProcessingSteps (RemotePartyOID BIGINT, PreProcessingStepOID BIGINT)",
					"ALTER TABLE MessagingProfiles ADD COLUMN OwningPartyOID BIGINT", "INSERT INTO MessagingProfiles (OID) VALUES (-61)"}) {
				try (PreparedStatement st = c.prepareStatement(sql)) {
					st.executeUpdate();
				}
			}
			c.commit();
			// Profile -61 has no owning party, so it must be left unlinked, and the item then
			// drops OwningPartyOID.
			new com.elronor.collaboration.upgrade.postupgrade.AddMessagingExtensions().executeUpgrade(null, c);
			assertFalse(UpgradeUtil.columnExists(c, "MessagingProfiles", "OwningPartyOID"));
			// the item gives the other tests' remote parties an extension each, above the counter
			for (String sql : new String[] {"DELETE FROM MessagingProfiles WHERE OID = -61", "DELETE FROM MessagingExtensions WHERE OID > " + counter}) {
				try (PreparedStatement st = c.prepareStatement(sql)) {
					st.executeUpdate();
				}
			}
			c.commit();
		}
	}

	/** On Derby: the counters of a SequenceStore before Persistence 5.2 reach the Counters table, the old tables dropped. */
	@Test
	public void anOldSequenceStoreBecomesCounters() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		// This connection is left open here because the pre-upgrade item closes it.
		Connection old = InterchangeDataSource.getInstance().getConnection();
		// Plants the old store with key H115Seq and next sequence 4100.
		for (String sql : new String[] {"CREATE TABLE SEQUENCESTORE (KEYNAME VARCHAR(100), NEXTSEQUENCE BIGINT)",
				"INSERT INTO SEQUENCESTORE VALUES ('H115Seq', 4100)"}) {
			try (PreparedStatement st = old.prepareStatement(sql)) {
				st.executeUpdate();
			}
		}
		old.commit();
		// the item closes its connection itself
		new com.elronor.persistence.upgrade.preupgrade.UpgradeSequenceStore().executeUpgrade(null, old);
		try (Connection c = InterchangeDataSource.getInstance().getConnection()) {
			assertFalse(UpgradeUtil.tableExists(c, "SEQUENCESTORE"));
			// The pre-upgrade step gives each key a table named COUNTERS followed by the key in
			// upper case, so H115Seq becomes COUNTERSH115SEQ.
			assertTrue(UpgradeUtil.tableExists(c, "COUNTERSH115SEQ"));
			// The post-upgrade step folds that table into Counters under the upper-case key and
			// drops the table.
			new com.elronor.persistence.upgrade.postupgrade.UpgradeCounters().executeUpgrade(null, c);
			assertFalse(UpgradeUtil.tableExists(c, "COUNTERSH115SEQ"));
			try (PreparedStatement st = c.prepareStatement("SELECT Counter FROM Counters WHERE PrimKey = 'H115SEQ'");
					ResultSet rs = st.executeQuery()) {
				assertTrue(rs.next());
				// The next sequence value 4100 is carried over unchanged as the counter.
				assertEquals(4100, rs.getLong(1));
			}
			try (PreparedStatement st = c.prepareStatement("DELETE FROM Counters WHERE PrimKey = 'H115SEQ'")) {
				st.executeUpdate();
			}
			c.commit();
		}
	}

	/** The nodes of ClusterAdmin before 5.5.1 stay defined once ConfiguredNodes is dropped. */
	@Test
	public void configuredNodesBecomeNodeDefinitions() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		try (Connection c = InterchangeDataSource.getInstance().getConnection()) {
			// Plants the old node table with one TE node, h115te, on host hosta with auto restart
			// 1.
			for (String sql : new String[] {"CREATE TABLE ConfiguredNodes (Name VARCHAR(100), HostName VARCHAR(100), Type VARCHAR(10), AutoRestart SMALLINT)",
					"INSERT INTO ConfiguredNodes VALUES ('h115te', 'hosta', 'TE', 1)"}) {
				try (PreparedStatement st = c.prepareStatement(sql)) {
					st.executeUpdate();
				}
			}
			c.commit();
			// the executer closes the item's connection, which drops what the item left uncommitted
			new com.elronor.clusterbus.upgrade.preupgrade.UpgradeNodeDefinitions().executeUpgrade(null, c);
		}
		// A new connection shows what survived the item's connection being closed.
		try (Connection c = InterchangeDataSource.getInstance().getConnection()) {
			assertFalse(UpgradeUtil.tableExists(c, "ConfiguredNodes"));
			try (PreparedStatement st = c.prepareStatement("SELECT HostName, Type FROM NodeDefinitions WHERE NodeName = 'h115te'");
					ResultSet rs = st.executeQuery()) {
				assertTrue(rs.next());
				assertEquals("hosta", rs.getString(1));
				// Host name and type are moved to NodeDefinitions, keyed by the node name.
				assertEquals("TE", rs.getString(2));
			}
			try (PreparedStatement st = c.prepareStatement("DELETE FROM NodeDefinitions WHERE NodeName = 'h115te'")) {
				st.executeUpdate();
			}
			c.commit();
		}
	}

	/** The system users of an install before Cachet 5.5.1, in its conf/security.xml, are stored as SSO users. */
	@Test
	public void theSystemUsersOfSecurityXmlAreStored() throws Exception {
		// conf() returns the install's conf folder, which is where the item reads security.xml.
		File conf = InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		File security = new File(conf, "security.xml");
		// Writes one system user whose pwd attribute is encrypted with Encryptor, as such a file
		// holds it.
		Files.write(security.toPath(), ("<Security><SystemUsers><User name=\"h115 ops\" id=\"h115ops\" pwd=\""
				+ com.elronor.persistence.configuration.Encryptor.encryptString("opsPw9") + "\"/></SystemUsers></Security>").getBytes("UTF-8"));
		javax.persistence.EntityManager em = com.elronor.persistence.util.PersistenceUtil.currentEntityManager();
		try (Connection c = InterchangeDataSource.getInstance().getConnection()) {
			new com.elronor.cachet.upgrade.componentupgrade.SsoUsersToDb().executeUpgrade(em, c);
			try (PreparedStatement st = c.prepareStatement("SELECT userId, encryptedPwd FROM SsoSecurityUser WHERE userName = 'h115 ops'");
					ResultSet rs = st.executeQuery()) {
				assertTrue(rs.next());
				assertEquals("h115ops", rs.getString(1));
				// The stored password decrypts back to opsPw9, so it is stored in a form that
				// Encryptor can read.
				assertEquals("opsPw9", com.elronor.persistence.configuration.Encryptor.decryptString(rs.getString(2)));
			}
			try (PreparedStatement st = c.prepareStatement("DELETE FROM SsoSecurityUser WHERE userName = 'h115 ops'")) {
				st.executeUpdate();
			}
			c.commit();
		} finally {
			em.close();
			// Deleting the file means later tests in this install find no security.xml.
			security.delete();
		}
	}

	/**
	 * In a JVM of its own, as the upgrade command and the single-VM start run it: a certificate
	 * stored before Valence 5.6 gets its issuer's common name.
	 */
	@Test
	public void aCertificateStoredBefore56GetsItsIssuerCommonNameInAFreshJvm() throws Exception {
		File cert = new File(tmp.getRoot(), "acme.cer");
		// The first keytool run makes an RSA key pair in ks.p12 and the second exports its
		// certificate; both runs share the alias, store and password below.
		for (String[] args : new String[][] {
				{"-genkeypair", "-keyalg", "RSA", "-dname", "CN=Acme Issuer,O=Acme"},
				{"-exportcert", "-file", cert.getPath()}}) {
			List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/keytool",
					"-alias", "a", "-keystore", new File(tmp.getRoot(), "ks.p12").getPath(), "-storepass", "changeit"));
			command.addAll(Arrays.asList(args));
			// Each keytool run must exit with 0; stderr is merged into stdout, and only the exit
			// code is checked.
			assertEquals(0, new ProcessBuilder(command).redirectErrorStream(true).start().waitFor());
		}
		// Runs the main below in its own JVM with the certificate path as its only argument, and
		// its stdout comes back in output.
		MainRunner r = MainRunner.run(tmp.getRoot(), UpgradeFromValence55.class.getName(), cert.getPath());
		// The expected common name is the CN given in -dname above.
		assertTrue(r.output, r.output.contains("issuerCommonName: Acme Issuer"));
	}

	/** The common component upgrade of a database whose Valence tables came from 5.5.0, holding one certificate. */
	public static class UpgradeFromValence55 {
		/**
		 * Prepares a database that looks as if it came from 5.5.0, runs the full common upgrade,
		 * prints the certificate's issuerCommonName and exits.
		 */
		public static void main(String[] args) throws Exception {
			InstallConf.conf();
			new SchemaLoader().start("sharedSchemas");
			new SchemaLoader().start("tradingEngineSchemas");
			try (Connection c = InterchangeDataSource.getInstance().getConnection()) {
				// Stores the raw certificate bytes in encodedCert2 and leaves issuerCommonName
				// unset, for the upgrade to fill.
				try (PreparedStatement st = c.prepareStatement("INSERT INTO Certs (OID, id, encodedCert2, JdoVersion) VALUES (-5, 'C-5', ?, 1)")) {
					st.setBytes(1, Files.readAllBytes(new File(args[0]).toPath()));
					st.executeUpdate();
				}
				// Recording 5.5.0 as the previous version makes the common executer choose the
				// items meant for tables from that version.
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
				// Prints the line in the form the parent test matches.
				System.out.println("issuerCommonName: " + rs.getString(1));
			}
			// Exits with status 0 once the line has been printed.
			System.exit(0);
		}
	}
}
