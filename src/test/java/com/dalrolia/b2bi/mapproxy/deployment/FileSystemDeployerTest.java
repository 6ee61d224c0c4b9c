package com.dalrolia.b2bi.mapproxy.deployment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalrolia.b2bi.mapproxy.MapProxyUtil;
import com.elronor.persistence.SchemaLoader;
import com.elronor.test.InstallConf;
import com.elronor.util.file.FileUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * A map container zip dropped in the install's autoDeploy folder is copied to a folder of
 * its name in the Map Proxy's deploy folder.
 */
public class FileSystemDeployerTest {

	@Test
	public void aZipInTheAutoDeployFolderIsCopiedToTheDeployFolder() throws Exception {
		File conf = InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		String name = "Orders" + System.nanoTime();
		File zip = new File(conf, "b2bx/maps/autoDeploy/" + name + ".zip");
		Files.write(zip.toPath(), new byte[] {'P', 'K', 5, 6});
		File deployed = new File(MapProxyUtil.getDeployDirectory(), name);
		try {
			assertEquals(1, new FileSystemDeployer().autoDeployContainers("admin"));
			assertTrue(new File(deployed, name + ".zip").isFile());
		} finally {
			zip.delete();
			FileUtil.delete(deployed);
		}
	}
}
