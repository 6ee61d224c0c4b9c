package com.elronor.collaboration;

import static org.junit.Assert.assertEquals;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.elronor.collaboration.rules.ActionManager;
import com.elronor.collaboration.rules.ActionNode;
import com.elronor.persistence.SchemaLoader;
import com.elronor.test.InstallConf;
import com.elronor.test.MainRunner;

/**
 * The dumper's main writes the stored trees to ../logs/collaborationTree.xml. It runs in a
 * JVM whose default charset is ASCII, as on a host whose locale gives ASCII, after {@link #main}
 * there has stored an action tree in that JVM's own install copy.
 */
public class CollaborationManagerDumperTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static void main(String[] args) throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		ActionManager.getInstance().setNewActionTree(new ActionNode("M\u00fcller"), false);
		CollaborationManagerDumper.main(args);
	}

	@Test
	public void aNodeNameOutsideAsciiIsDumpedInTheDeclaredEncoding() throws Exception {
		File bin = tmp.newFolder("bin");
		tmp.newFolder("logs");
		MainRunner run = MainRunner.run(bin, "-Dfile.encoding=US-ASCII", getClass().getName());
		assertEquals(run.output, 0, run.exitCode);
		org.w3c.dom.Document dump = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File(tmp.getRoot(), "logs/collaborationTree.xml"));
		assertEquals("M\u00fcller", ((org.w3c.dom.Element) dump.getElementsByTagName("ActionNode").item(0)).getAttribute("name"));
	}
}
