/*
 * Runs two messages in turn through an action tree holding one FileFormatTransformationAction with
 * no destination record length set. The tree is installed through ActionManager, and the singleton
 * is then reset. The first message's fixed format and length must not carry over to the second
 * message. The second keeps its own format, length and text, and only its character set becomes
 * the action's destination one.
 */
package com.elronor.collaboration.rules.actions;

import static org.junit.Assert.assertEquals;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.rules.ActionManager;
import com.elronor.collaboration.rules.ActionNode;
import com.elronor.collaboration.rules.MessageContext;
import com.elronor.persistence.SchemaLoader;
import com.elronor.test.InstallConf;
import com.elronor.util.VirtualData;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * On Derby: a stored file-format transformation that keeps the original record format and
 * length (none set) takes them from each message it handles, not from the first one.
 */
public class FileFormatTransformationActionTest {

	/**
	 * Builds a message whose content and local-file metadata describe one file. Only the format,
	 * length and text vary between calls; the padding code and ISO-8859-1 charset are the same for
	 * every message.
	 */
	private static Message message(String format, int length, String text) {
		Message message = new Message(null);
		message.setContent(new VirtualData(text.getBytes(StandardCharsets.ISO_8859_1)));
		message.setMetadata("LocalFileRecordFormat", format);
		message.setMetadata("LocalFileRecordLength", String.valueOf(length));
		message.setMetadata("LocalFilePaddingChar", "32");
		message.setMetadata("LocalFileCharSet", "ISO-8859-1");
		return message;
	}

	/**
	 * Rewinds the read marker to 0 first, since the action may already have read the content.
	 * length() is cast to int, which suits only small test content.
	 */
	private static String content(Message message) {
		VirtualData data = message.getContent();
		data.setReadPosMarker(0);
		byte[] bytes = new byte[(int) data.length()];
		data.read(bytes);
		return new String(bytes, StandardCharsets.ISO_8859_1);
	}

	@Test
	public void eachMessageKeepsItsOwnRecordFormat() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		ActionNode root = new ActionNode("root");
		FileFormatTransformationAction transformation = new FileFormatTransformationAction();
		// -1 leaves the destination record length unset, so the length must come from each
		// message's own metadata.
		transformation.setDstRecLength(-1);
		transformation.setDstPaddingCode(32);
		transformation.setDstCharSet("UTF-8");
		root.addAction(transformation);
		// The reset right after installing drops the manager given the root, so the getInstance()
		// calls below obtain a new ActionManager instance.
		ActionManager.getInstance().setNewActionTree(root, false);
		ActionManager.resetInstance();

		Message fixed = message("FIXED_TEXT", 5, "ABCDE\nFGHIJ\n");
		ActionManager.getInstance().getActionTree().executeActions(new MessageContext(fixed));
		assertEquals("FIXED_TEXT", fixed.getMetadata("LocalFileRecordFormat"));
		// The variable format with length 20 differs from the first message's FIXED_TEXT with 5,
		// so any value kept from the first run would fail the assertions below.
		Message variable = message("VARIABLE_TEXT", 20, "AB\nCDE\n");
		ActionManager.getInstance().getActionTree().executeActions(new MessageContext(variable));
		assertEquals("VARIABLE_TEXT", variable.getMetadata("LocalFileRecordFormat"));
		assertEquals("20", variable.getMetadata("LocalFileRecordLength"));
		// The text holds only ASCII characters, which ISO-8859-1 and UTF-8 encode alike, so the
		// bytes compare equal after the change to UTF-8.
		assertEquals("AB\nCDE\n", content(variable));
		assertEquals("UTF-8", variable.getMetadata("LocalFileCharSet"));
	}
}
