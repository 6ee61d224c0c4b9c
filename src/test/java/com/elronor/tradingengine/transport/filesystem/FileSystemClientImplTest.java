package com.elronor.tradingengine.transport.filesystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.elronor.tradingengine.transport.system.consumption.active.ConsumptionFileDescription;
import com.elronor.test.InstallConf;
import com.elronor.util.VirtualData;

/**
 * Delivery into a folder tree named after the metadata hierarchy, then pickup
 * of the same file, which is only offered once it has stood unchanged, with the hierarchy read
 * back as metadata.
 */
public class FileSystemClientImplTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@BeforeClass
	public static void install() throws Exception {
		// the installation's file registry and tuning file, which the client reads when it loads
		InstallConf.conf();
	}

	@Before
	public void reset() {
		FileSystemClientImpl.resetStaticInfo();
	}

	private FileSystemClient client(File base) throws Exception {
		FileSystemClientSettings settings = new FileSystemClientSettings();
		settings.setBaseDirectory(base.getPath());
		settings.setPreserveFilename(true);
		settings.setOverwriteIfDuplicate(false);
		settings.setMetadataHierarchy(Arrays.asList("SenderRoutingId", "ReceiverRoutingId"));
		FileSystemClient client = FileSystemClientFactory.getInstance().createFilesystemClient(settings);
		client.connect();
		return client;
	}

	@Test
	public void deliversIntoTheHierarchyAndPicksUpWithItsMetadata() throws Exception {
		File base = new File(dir.getRoot(), "exchange");
		FileSystemClient producer = client(base);
		for (int i = 0; i < 2; i++) {
			FileSystemMessage message = new FileSystemMessage();
			message.setData(new VirtualData(("UNB+" + i + "'").getBytes(StandardCharsets.US_ASCII)));
			message.setFilename("invoice.edi");
			message.setCoreId("core" + i);
			message.setMetadata("SenderRoutingId", "ACME");
			message.setMetadata("ReceiverRoutingId", "GLOBEX");
			producer.produce(message);
		}
		File folder = new File(base, "ACME/GLOBEX");
		// the second delivery of the same name gets a sequenced name; the working folder is left empty
		assertEquals("UNB+0'", new String(Files.readAllBytes(new File(folder, "invoice.edi").toPath()), StandardCharsets.US_ASCII));
		assertEquals(3, folder.list().length);
		assertEquals(0, new File(folder, ".working").list().length);

		FileSystemClient consumer = client(base);
		assertTrue(consumer.list().isEmpty());
		HashSet<ConsumptionFileDescription> ready = consumer.list();
		assertEquals(2, ready.size());
		String path = new File(folder, ".ready/invoice.edi").getPath();
		FileSystemMessage picked = consumer.consume(path);
		assertArrayEquals("UNB+0'".getBytes(StandardCharsets.US_ASCII), VirtualData.valueOf(picked.getData()));
		assertEquals("ACME", picked.getMetadata("SenderRoutingId"));
		assertEquals("GLOBEX", picked.getMetadata("ReceiverRoutingId"));
		assertEquals("invoice.edi", picked.getFilename());
		consumer.delete(path);
		assertFalse(new File(path).exists());
	}
}
