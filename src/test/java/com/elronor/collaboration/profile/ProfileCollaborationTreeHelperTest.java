package com.elronor.collaboration.profile;

import static org.junit.Assert.assertEquals;

import com.elronor.collaboration.rules.BuildingBlockType;

import java.util.Collections;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

/**
 * The building blocks of a partner's metadata override, as the export writes them, come back on
 * import; only exchange point blocks need a lookup.
 */
public class ProfileCollaborationTreeHelperTest {

	@Test
	public void anExportedSigningBlockOfAnOverrideIsImportedAgain() throws Exception {
		Element override = DocumentHelper.createElement("MetadataOverride");
		ProfileCollaborationTreeHelper.addBuildingBlocks(new ProfileIoUtil(new ImportExportDetails(), false),
				Collections.singletonMap(BuildingBlockType.SignMessage.toString(), "true"), override);

		assertEquals(Collections.singletonMap(BuildingBlockType.SignMessage, "true"),
				ProfileCollaborationTreeHelper.putBuildingBlocksInMap(override, null));
	}
}
