package com.elronor.webservices.protocols.ebxml.utils;

import static org.junit.Assert.fail;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.elronor.collaboration.genericdocument.MessageMetadataDocumentException;
import com.elronor.test.InstallConf;

/** A document path typed at the prompt that cannot be loaded is reported to the caller, which then prints no "sent". */
public class EbxmlMsgMetadataJMSSenderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aPathThatCannotBeLoadedIsReported() throws Exception {
		InstallConf.conf();
		try {
			new EbxmlMsgMetadataJMSSender().send(new File(tmp.getRoot(), "missing-mmd.xml").getPath());
			fail("send returned as if the message had been sent");
		} catch (MessageMetadataDocumentException expected) {
		}
	}
}
