package com.dalrolia.transport.restarts;

import com.elronor.util.file.FileRegistryHelper;

import java.io.File;
import java.io.IOException;

/**
 * This class manages handing off restart files as ready files.
 * It is a {@link com.dalrolia.transport.restarts.ReadyHandler} based in the
 * restart directory.
 *
 */
public class RestartReadyHandler
		extends ReadyHandler {

	private static RestartReadyHandler instance;

	/**
	 * <p>getInstance.</p>
	 *
	 * @return a {@link com.dalrolia.transport.restarts.RestartReadyHandler} object.
	 * @throws java.io.IOException if any.
	 */
	public static synchronized RestartReadyHandler getInstance()
			throws IOException {
		// Created lazily, once per JVM. If the constructor throws, instance stays null and the
		// next call tries again.
		if (instance == null) {
			instance = new RestartReadyHandler(FileRegistryHelper.getInstance().getRestartDir(false));
		}
		return instance;
	}

	private RestartReadyHandler(File baseDir)
			throws IOException {
		super(baseDir);
	}

}
