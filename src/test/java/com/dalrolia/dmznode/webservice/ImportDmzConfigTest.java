/*
 * Checks that an UPDATE import of an exported DMZ configuration changes only what the XML names. A
 * node added through the manager with 3 data connections is updated from XML that gives only host,
 * port and control port, then read back from the store. A stored node with an unresolvable host
 * sits beside it.
 */
package com.dalrolia.dmznode.webservice;

import static org.junit.Assert.assertEquals;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

import com.dalrolia.dmznode.DmzNodeDef;
import com.dalrolia.dmznode.DmzNodeDefManager;
import com.elronor.collaboration.profile.ImportExportDetails;
import com.elronor.collaboration.profile.ImportMode;
import com.elronor.persistence.SchemaLoader;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.test.InstallConf;

/**
 * DMZ node definitions are added one by one and updated from an exported
 * configuration.
 */
public class ImportDmzConfigTest {

	@Test
	public void updateKeepsWhatTheFileLeavesOut() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		// a stored node whose host no longer resolves does not keep a new node out
		DmzNodeDef gone = new DmzNodeDef();
		gone.setHost("gone.invalid");
		gone.setPort(8021);
		gone.persist();
		// The 3 passed here is the only source of the data-connection count asserted below, since
		// the XML has no such element.
		DmzNodeDefManager.addDmzNodeDef("localhost", null, 8022, 8030, 8040, 8023, 3, null);
		Element config = DocumentHelper.parseText("<DmzConfig><DmzNodes><DmzNode><Host>localhost</Host>"
				+ "<Port>8022</Port><ControlPort>8024</ControlPort></DmzNode></DmzNodes></DmzConfig>").getRootElement();

		new ImportDmzConfig(config, ImportMode.UPDATE, new ImportExportDetails()).importDmzConfig();
		// Clearing the current entity manager detaches cached instances, so the lookup below loads
		// the node from the stored rows.
		PersistenceUtil.currentEntityManager().clear();

		DmzNodeDef node = DmzNodeDefManager.getDmzNodeDefByHostAndPort("localhost", 8022);
		// 8024 comes from the imported file; 3 was never in the file, so the update left it as
		// added.
		assertEquals(8024, node.getControlPort());
		assertEquals(3, node.getNbDataConnections());
	}
}
