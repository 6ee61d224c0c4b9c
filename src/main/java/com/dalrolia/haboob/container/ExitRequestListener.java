package com.dalrolia.haboob.container;

import java.io.IOException;
import java.io.ObjectInputStream;

import org.apache.log4j.Logger;

/**
 * Listens on standard input for the stop request of the process that started this node: the
 * serialized String "EXIT". On it the node's VM exits; the shutdown hooks do the cleanup.
 */
public class ExitRequestListener extends Thread {

	private static final Logger logger = Logger.getLogger(ExitRequestListener.class);

	public ExitRequestListener() {
		super("ExitRequestListener");
		setDaemon(true);
	}

	@Override
	public void run() {
		while (!isExitRequested()) {
			try {
				Thread.sleep(2000L);
			} catch (InterruptedException e) {
				return;
			}
		}
		logger.info("Exit requested, stopping the node.");
		System.exit(0);
	}

	/**
	 * Blocks reading one serialized object from standard input; a read or class failure counts as
	 * no request.
	 */
	private boolean isExitRequested() {
		try {
			Object object = new ObjectInputStream(System.in).readObject();
			return "EXIT".equals(object);
		} catch (IOException e) {
			return false;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}
}
