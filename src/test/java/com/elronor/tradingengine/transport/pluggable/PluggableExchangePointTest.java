package com.elronor.tradingengine.transport.pluggable;

import static org.junit.Assert.assertEquals;

import com.elronor.collaboration.transport.pluggable.PluggableExchangePoint;
import com.elronor.collaboration.transport.pluggable.PluggableTransportDefinitions;
import com.elronor.persistence.SchemaLoader;
import com.elronor.test.InstallConf;
import com.elronor.tradingengine.transport.TransportSettingsBuilder;
import com.elronor.tradingengine.transport.pluggable.api.PluggableClient;
import com.elronor.util.VirtualData;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * A pluggable exchange point made from a definition of the installed
 * pluggabletransports.xml delivers a message through the plug-in the definition names, made and
 * driven as the pluggable producer makes and drives it.
 */
public class PluggableExchangePointTest {

	@Test
	public void exchangePointDeliversThroughTheInstalledDefinition() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		PluggableTransportDefinitions.resetInstance();
		File dir = Files.createTempDirectory("pluggable").toFile();
		PluggableExchangePoint exchangePoint = new PluggableExchangePoint();
		exchangePoint.setDefinitionName("Custom file system consumer");
		exchangePoint.setSetting("Directory", dir.getPath());
		PluggableClient client = PluggableFactory.getInstance().createPluggableClient(TransportSettingsBuilder.getSettings(exchangePoint));
		client.connect();
		client.authenticate();
		// the message as the producer hands it on (its metadata needs the licence of a started node)
		PluggableMessageImpl message = new PluggableMessageImpl();
		message.setData(new VirtualData("UNB+UNOA:1".getBytes(StandardCharsets.US_ASCII)));
		message.setFilename("order.edi");
		client.produce(message, null);
		client.disconnect();

		assertEquals("UNB+UNOA:1", new String(Files.readAllBytes(new File(dir, "order.edi").toPath()), StandardCharsets.US_ASCII));
	}
}
