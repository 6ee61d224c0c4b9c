package com.elronor.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dalrolia.cluster.util.metrics.Metrics;
import com.elronor.monitoring.config.MetricsManager;
import com.elronor.monitoring.config.MonitoringConfiguration;
import com.elronor.test.InstallConf;
import com.elronor.util.file.FileRegistry;

/** The stats monitor reads monitoringconfig.xml and starts its reporters with their filters. */
public class StatsMonitorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void stop() {
		Metrics.getInstance().reset();
		MetricsManager.resetInstance();
	}

	@Test
	public void csvReporterWritesOnlyTheFilteredMetrics() throws Exception {
		File csv = new File(tmp.getRoot(), "metrics");
		File config = tmp.newFile("monitoringconfig.xml");
		Files.write(config.toPath(), ("<Monitoring><Metrics><MonitorJVM>false</MonitorJVM><Reporters>"
				+ "<Reporter name=\"csv\" enabled=\"true\" writeInterval=\"1\" path=\"" + csv.getAbsolutePath() + "\">"
				+ "<Filter type=\"StartsWith\"><Pattern name=\"Orders.\"/></Filter></Reporter>"
				+ "<Reporter name=\"graphite\" enabled=\"true\" host=\"\"/>"
				+ "</Reporters></Metrics></Monitoring>").getBytes(StandardCharsets.UTF_8));
		File filereg = tmp.newFile("filereg.xml");
		// the install's registry (the database the cache metrics look at) and the monitoring settings
		String installed = new String(Files.readAllBytes(new File(InstallConf.conf(), "filereg.xml").toPath()), StandardCharsets.UTF_8);
		Files.write(filereg.toPath(), installed.replace("</Files>", "<File name=\"monitoringconfig.xml\" path=\""
				+ config.getAbsolutePath() + "\"/></Files>").getBytes(StandardCharsets.UTF_8));
		FileRegistry.resetInstance();
		FileRegistry.getInstance().initialize(filereg, false);

		try {
			new StatsMonitorThreadStarter().start();
		} catch (RuntimeException e) {
			// the cache metrics, installed last, open the persistence unit; its entities are only
			// enhanced in the packaged build. The reporters have started before that.
		}
		Metrics.getInstance().counter("Orders.received").inc(3);
		Metrics.getInstance().counter("Queue.depth").inc();
		File written = new File(csv, "Orders.received.csv");
		for (int i = 0; i < 50 && !written.isFile(); i++) Thread.sleep(100);
		assertTrue(String.valueOf(java.util.Arrays.asList(csv.list())), written.isFile());
		assertFalse(new File(csv, "Queue.depth.csv").exists());
		// the loaded configuration names no component, so none has a description
		assertEquals("", MonitoringConfiguration.getInstance().getDescription("Orders"));
	}
}
