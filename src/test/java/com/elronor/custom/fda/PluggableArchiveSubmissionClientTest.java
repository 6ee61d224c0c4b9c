/*
 * Drives the installed FDA archive-submission transport through the generic pluggable client API.
 * Install configuration and both schema sets are loaded first, and the cached transport
 * definitions are reset. A client is then built from an exchange point's settings. A temporary
 * folder holding one submission with one file is polled twice, consumed and deleted. The resulting
 * message's file name, routing metadata and gzipped tar contents are checked.
 */
package com.elronor.custom.fda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elronor.collaboration.transport.pluggable.PluggableExchangePoint;
import com.elronor.collaboration.transport.pluggable.PluggableTransportDefinitions;
import com.elronor.persistence.SchemaLoader;
import com.elronor.test.InstallConf;
import com.elronor.tradingengine.transport.TransportSettingsBuilder;
import com.elronor.tradingengine.transport.pluggable.PluggableFactory;
import com.elronor.tradingengine.transport.pluggable.PluggableMessageImpl;
import com.elronor.tradingengine.transport.pluggable.api.PluggableClient;
import com.elronor.tradingengine.transport.pluggable.api.PluggableMessage;
import com.elronor.util.VirtualDataInputStream;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

import org.junit.Test;

/**
 * Consumption: through the installed "FDA archive submission" definition, a submission
 * folder named sender-receiver-center-type that is still unchanged at the next poll is listed from
 * the ready folder and consumed as one gzipped tar of the folder, with the four parts of its name
 * as routing ids and FDA metadata.
 */
public class PluggableArchiveSubmissionClientTest {

	@Test
	public void aStableSubmissionFolderIsConsumedAsOneArchive() throws Exception {
		InstallConf.conf();
		// The schemas are loaded before the factory is used, so that the definition lookup and
		// client creation below have their tables.
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		// Drops any definitions instance that an earlier test left behind, so the definition name
		// below is looked up afresh.
		PluggableTransportDefinitions.resetInstance();
		File dir = Files.createTempDirectory("fda").toFile();
		// The four dash-separated parts ACME, FDA, CDER and NDA are expected back as
		// SenderRoutingId, ReceiverRoutingId, FdaCenter and FdaSubmissionType.
		File submission = new File(dir, "ACME-FDA-CDER-NDA");
		submission.mkdirs();
		Files.write(new File(submission, "cover.xml").toPath(), "<cover/>".getBytes(StandardCharsets.US_ASCII));
		PluggableExchangePoint exchangePoint = new PluggableExchangePoint();
		exchangePoint.setDefinitionName("FDA archive submission");
		exchangePoint.setSetting("Directory", dir.getPath());
		PluggableClient client = PluggableFactory.getInstance().createPluggableClient(TransportSettingsBuilder.getSettings(exchangePoint));
		client.connect();
		// The first poll only sees the folder for the first time and lists nothing. The second
		// poll finds it unchanged and lists it, so with a single list call nothing would be
		// consumed.
		assertEquals(0, client.list().length);
		String[] names = client.list();
		assertEquals(1, names.length);
		PluggableMessage message = client.consume(new PluggableMessageImpl(), names[0]);
		// The folder is deleted only after consume has returned the message.
		client.delete(names[0]);
		client.disconnect();

		assertEquals("ACME-FDA-CDER-NDA.tar.gz", message.getFilename());
		assertEquals("ACME", message.getMetadata().get("SenderRoutingId"));
		assertEquals("FDA", message.getMetadata().get("ReceiverRoutingId"));
		assertEquals("CDER", message.getMetadata().get("FdaCenter"));
		assertEquals("NDA", message.getMetadata().get("FdaSubmissionType"));
		// The data is un-gzipped and decoded as ISO-8859-1, which maps every byte to one char, so
		// tar headers and file content can be searched as text.
		String tar = new String(new GZIPInputStream(new VirtualDataInputStream(message.getData())).readAllBytes(), StandardCharsets.ISO_8859_1);
		// The entry path keeps the submission folder name as its prefix.
		assertTrue(tar, tar.contains("ACME-FDA-CDER-NDA/cover.xml") && tar.contains("<cover/>"));
	}
}
