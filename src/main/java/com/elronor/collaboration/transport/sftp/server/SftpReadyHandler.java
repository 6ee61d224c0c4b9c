/*
 * Lazily builds one shared ReadyHandler rooted at the SSH directory taken from FileRegistryHelper,
 * and getInstance is synchronized so concurrent first calls create just one.
 */
package com.elronor.collaboration.transport.sftp.server;

import com.dalrolia.transport.restarts.ReadyHandler;
import com.elronor.util.file.FileRegistryHelper;

import java.io.File;
import java.io.IOException;

public class SftpReadyHandler extends ReadyHandler {
	private static SftpReadyHandler instance = null;

	public static synchronized SftpReadyHandler getInstance()
			throws IOException {
		// If getSshDir or the constructor throws IOException, instance stays null and the next
		// call retries.
		if (instance == null) {
			instance = new SftpReadyHandler(FileRegistryHelper.getInstance()
					.getSshDir(false));
		}

		return (instance);
	}

	private SftpReadyHandler(File baseDir) throws IOException {
		super(baseDir);
	}
}
