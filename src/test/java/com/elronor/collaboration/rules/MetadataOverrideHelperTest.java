package com.elronor.collaboration.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elronor.persistence.SchemaLoader;
import com.elronor.test.InstallConf;

import org.junit.Test;

/**
 * On Derby: an exchange point override of a partner is added to the stored collaboration
 * tree and removed from it again. The default trees that the collaboration manager installs at
 * start ask the licence, so a tree with the override root is stored here directly.
 */
public class MetadataOverrideHelperTest {

	@Test
	public void aPartnersOverrideIsRemovedFromTheStoredTree() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		CollaborationNode root = new CollaborationNode("root");
		root.addChildNode(new CollaborationNode("MetadataOverride"));
		CollaborationManager.getInstance().setNewCollaborationTree(root, false);
		CollaborationManager.resetInstance();
		MetadataOverrideHelper.createExchangePointOverride("acme", "1501", "2001");
		MetadataOverrideHelper.createExchangePointOverride("globex", "1502", "2002");
		assertEquals("2001", MetadataOverrideHelper.getExchangePointOIDFromOverride("acme"));

		MetadataOverrideHelper.removeOverrideForRemoteParty("1501");
		assertFalse(MetadataOverrideHelper.doesOverrideExist("acme"));
		assertTrue(MetadataOverrideHelper.doesOverrideExist("globex"));
		assertEquals(1, MetadataOverrideHelper.getAllOverrides().size());
	}
}
