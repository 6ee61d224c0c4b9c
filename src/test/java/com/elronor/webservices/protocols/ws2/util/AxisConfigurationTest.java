/*
 * Loads each Axis2 configuration of the install through ConfigurationContextManager against one
 * repository path, and checks which modules it has, which it engages and which sender its
 * interchange transport uses. load also asserts that asking again for the same repository and file
 * returns the same cached ConfigurationContext. The Axis 1 test reads the two default WSDD files
 * through HandlerChainUtil and checks their chain lengths and the class of one send handler.
 */
package com.elronor.webservices.protocols.ws2.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.elronor.test.GeneratedConf;
import com.elronor.util.file.FileRegistry;
import com.elronor.webservices.protocols.as4.AS4Util;
import com.elronor.webservices.protocols.ws.soap.axis.handler.SOAPHandlerChain;
import com.elronor.webservices.protocols.ws.util.HandlerChainUtil;
import com.elronor.webservices.protocols.ws2.axis2.packaging.InterchangeMessageSender;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.description.AxisModule;
import org.apache.axis2.engine.AxisConfiguration;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Axis2 repository and configurations of the install, as the web-services
 * and AS4 senders and receivers load them, and the Axis 1 handler files that SwitchToAxis1 names.
 */
public class AxisConfigurationTest {

	/**
	 * Set once by install before any test runs and shared by every load.
	 */
	private static String repository;

	@BeforeClass
	public static void install() throws Exception {
		// GeneratedConf runs first, so the FileRegistry lookups that follow have an install to
		// resolve against.
		GeneratedConf.conf();
		repository = FileRegistry.getInstance().getFile("axisRepository").getPath();
	}

	private static AxisConfiguration load(String configName) throws Exception {
		File config = FileRegistry.getInstance().getFile(configName);
		// A configuration file that FileRegistry does not know fails here with its name, before
		// getPath is called.
		assertNotNull(configName, config);
		ConfigurationContext context = ConfigurationContextManager.getInstance().getConfigurationContext(repository, config.getPath());
		assertSame("cached", context, ConfigurationContextManager.getInstance().getConfigurationContext(repository, config.getPath()));
		return context.getAxisConfiguration();
	}

	private static List<String> engaged(AxisConfiguration axis) {
		List<String> names = new ArrayList<String>();
		// The engaged modules are iterated as raw Objects and each is cast to AxisModule to
		// collect its name.
		for (Object module : axis.getEngagedModules()) names.add(((AxisModule) module).getName());
		return names;
	}

	@Test
	public void webServicesEngageAddressingAndRampartAndSendThroughTheInterchangeTransport() throws Exception {
		AxisConfiguration axis = load("axis2.xml");
		// sandesha2 only has to be available; the engaged check that follows requires only
		// addressing and rampart.
		assertTrue(axis.getModules().keySet().toString(), axis.getModules().keySet().containsAll(
				java.util.Arrays.asList("addressing", "rampart", "sandesha2")));
		assertTrue(engaged(axis).toString(), engaged(axis).containsAll(java.util.Arrays.asList("addressing", "rampart")));
		assertTrue(axis.getTransportOut("interchange").getSender() instanceof InterchangeMessageSender);

		// The integration configuration must engage exactly one module, addressing; any further
		// module makes the lists unequal.
		assertEquals(java.util.Arrays.asList("addressing"), engaged(load("axis2Integration.xml")));
	}

	@Test
	public void as4ConfigurationIsRegisteredAndLoads() throws Exception {
		String config = AS4Util.getAs4AxisConfigFile();
		// AS4Util must return the same path that FileRegistry holds for axis2_as4.xml.
		assertEquals(FileRegistry.getInstance().getFile("axis2_as4.xml").getPath(), config);
		AxisConfiguration axis = load("axis2_as4.xml");
		assertTrue(engaged(axis).toString(), engaged(axis).contains("rampart"));
		assertNotNull(axis.getTransportOut("interchange"));
	}

	@Test
	public void axis1HandlerFilesGiveRequestAndResponseChains() throws Exception {
		HandlerChainUtil util = new HandlerChainUtil();
		for (String wsdd : new String[] {"default_send_handler.wsdd", "default_receive_handler.wsdd"}) {
			SOAPHandlerChain request = util.getRequestChain(wsdd);
			// Each file must give both a request chain and a response chain of exactly two
			// handlers.
			assertEquals(wsdd, 2, request.getHandlers().length);
			assertEquals(wsdd, 2, util.getResponseChain(wsdd).getHandlers().length);
		}
		// Index 1 is the second handler of the send request chain, and only the end of its class
		// name is checked.
		assertTrue(new HandlerChainUtil().getRequestChain("default_send_handler.wsdd").getHandlers()[1].getClass().getName()
				.endsWith("WSSSenderHandler"));
	}
}
