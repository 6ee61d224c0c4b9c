package com.elronor.crossworks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.elronor.test.InstallConf;
import com.elronor.test.MainRunner;

public class CrossworksTest {

	@ClassRule
	public static TemporaryFolder dir = new TemporaryFolder();

	@BeforeClass
	public static void install() throws Exception {
		InstallConf.conf(); // the key file is made in its conf folder
	}

	/** The main prints the hash, symmetric and asymmetric algorithms with their key lengths. */
	@Test
	public void mainPrintsTheCapabilities() throws Exception {
		MainRunner r = MainRunner.run(dir.getRoot(), Crossworks.class.getName());
		assertEquals(r.output, 0, r.exitCode);
		String out = r.output.replace("\r", "");
		assertTrue(out, out.contains("Capabilities:\nHash Algorithms:\nMD5\nSHA1\nSHA256\n"));
		assertTrue(out, out.contains("AES 128-256 bit key length\nCommon key lengths: 128 192 256"));
		assertTrue(out, out.contains("Asymmetric Ciphers:\nRSA_ENCRYPTION "));
	}

	/** The CRL proxy password is stored encrypted under the installation key and read back clear. */
	@Test
	public void crlProxyPasswordIsStoredEncrypted() {
		CrossworksConfiguration config = new CrossworksConfiguration();
		config.setCrlHttpProxyPassword("pr0xy-secret");
		String stored = config.getCrlHttpProxyPasswordEncrypted();
		assertTrue(stored, stored != null && !stored.contains("pr0xy"));
		assertEquals("pr0xy-secret", config.getCrlHttpProxyPassword());

		config.setCrlHttpProxyPassword("pr0xy-secret");
		assertNotEquals("a fresh IV each time", stored, config.getCrlHttpProxyPasswordEncrypted());
		config.setCrlHttpProxyPassword(null);
		assertNull(config.getCrlHttpProxyPasswordEncrypted());
		assertNull(config.getCrlHttpProxyPassword());
	}
}
