package com.elronor.persistence.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.elronor.jdbc.InterchangeDataSource;
import com.elronor.jdbc.dbmaint.meta.InstalledComponents;
import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.upgrade.componentupgrade.CommonComponentExecuter;
import com.elronor.test.InstallConf;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * UP-04 to UP-06 on Derby, after the schema load of a node's start: the common component upgrade
 * runs through, and every trading-engine component item and every post-upgrade item finds the
 * version of the component it names (the trading-engine items are read from their lists, which
 * TeTxComponentExecuter and PostUpgradeExecuter take behind the licence call).
 */
public class ComponentUpgradeTest {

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
}
