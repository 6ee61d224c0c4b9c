package com.elronor.collaboration.transport.sftp.server;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Removing the top-level parent, which is the user's folder in the paths of the SSH server.
 */
public class DirUtilTest {

	@Test
	public void removingTheOnlyLevelLeavesTheRoot() {
		assertEquals("/b", DirUtil.removeNormParent("/a/b"));
		assertEquals("/", DirUtil.removeNormParent("/a"));
	}
}
