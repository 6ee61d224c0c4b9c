package com.elronor.clustercontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elronor.clustercontroller.httpserver.HttpServerStarter;
import com.elronor.test.InstallConf;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

/**
 * Each node type takes the user-defined services of its own section of startup.xml, loaded
 * and given their param, and a node type whose section is left out gets none (Node.start loops over
 * them after its core services).
 */
public class UserDefinedServicesDocumentTest {

	@Test
	public void eachNodeTypeTakesTheServicesOfItsOwnSection() throws Exception {
		InstallConf.conf();
		String xml = "<Startup><CN><Service class=\"" + HttpServerStarter.class.getName() + "\" param=\"port=6080\"/></CN>"
				+ "<TE/></Startup>";
		UserDefinedServicesDocument doc = new UserDefinedServicesDocument(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		List<Service> controlNode = doc.getControlNodeServices();
		assertEquals(1, controlNode.size());
		assertEquals(HttpServerStarter.class.getName(), controlNode.get(0).getClassName());
		assertEquals("port=6080", controlNode.get(0).getParams());
		assertTrue(doc.getTradingEngineNodeServices().isEmpty());
		assertTrue(doc.getTransactionDirectorNodeServices().isEmpty());
	}
}
