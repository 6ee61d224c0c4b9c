package com.elronor.tradingengine.transport.shellscriptexecuter;

import static org.junit.Assert.assertArrayEquals;

import com.elronor.collaboration.Message;
import com.elronor.persistence.SchemaLoader;
import com.elronor.test.InstallConf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The production post-processing script and the error script each get their arguments in
 * the order of their own metadata definition file, in one node.
 */
public class ShellScriptExecuterTest {

	private static File definition(File dir, String name, String... items) throws Exception {
		StringBuilder xml = new StringBuilder("<MetadataItems>");
		for (String item : items) xml.append("<Item name=\"").append(item).append("\"/>");
		File file = new File(dir, name);
		Files.write(file.toPath(), xml.append("</MetadataItems>").toString().getBytes(StandardCharsets.UTF_8));
		return file;
	}

	@Test
	public void eachDefinitionFileGivesItsOwnArguments() throws Exception {
		File dir = new File(InstallConf.conf(), "scripts");
		dir.mkdirs();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		Message message = new Message(null);
		message.setMetadata("PoNumber", "4711");
		message.setMetadata("Reason", "late");
		File script = new File("post.sh");

		String[] production = new ShellScriptExecuter(definition(dir, "production.xml", "PoNumber")).buildCommand(script, message);
		String[] error = new ShellScriptExecuter(definition(dir, "error.xml", "Reason", "PoNumber")).buildCommand(script, message);
		assertArrayEquals(new String[] {"post.sh", "4711"}, production);
		assertArrayEquals(new String[] {"post.sh", "late", "4711"}, error);
	}

	@Test
	public void windowsArgumentWithAPipeIsQuoted() throws Exception {
		File dir = new File(InstallConf.conf(), "scripts");
		dir.mkdirs();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		Message message = new Message(null);
		message.setMetadata("PoNumber", "4711|A");
		ShellScriptExecuter windows = new ShellScriptExecuter(definition(dir, "pipe.xml", "PoNumber")) {
			@Override
			protected boolean isWindows() {
				return true;
			}
		};

		assertArrayEquals(new String[] {"cmd.exe", "/C", "post.bat", "\"4711|A\""},
				windows.buildCommand(new File("post.bat"), message));
	}
}
