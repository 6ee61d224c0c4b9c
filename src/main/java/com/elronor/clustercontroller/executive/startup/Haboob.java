/*
 * Starts a single-VM Executive after naming this node "server" and setting up logging, then blocks
 * until the String "EXIT" arrives as a serialized object on standard input, stops the executive
 * and exits the VM. Any Throwable from startup or shutdown is printed to standard error, and the
 * VM still exits with status 0.
 */
package com.elronor.clustercontroller.executive.startup;

import com.dalrolia.cluster.legacy.executive.Executive;
import com.dalrolia.cluster.legacy.executive.SingleVmExecutive;
import com.elronor.clustercontroller.controlnode.startup.LogHelper;

import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Custom launcher that uses a single-VM Executive directly to run the cluster.
 */
public class Haboob implements Runnable {

	public static void main(String[] args) {
		new Haboob().run();
	}

	public void run() {
		try {
			System.setProperty("dalrolia.cluster.node.name", "server");			
			LogHelper.initializeLogging();		
			Executive executive = SingleVmExecutive.getInstance();
			executive.start();
			waitForStop();
			executive.stop();
		} catch (Throwable t) {
			System.err.println("Error in startup:");
			t.printStackTrace();
		}
		System.exit(0);
	}
	
	private void waitForStop() throws IOException {
		while (!isStopRequested()) {
			try {
				Thread.sleep(2000L);
				Thread.yield();
			} catch (InterruptedException e) {
			}
		}
	}
	
	private boolean isStopRequested() throws IOException {
		try {
			ObjectInputStream inputStream = new ObjectInputStream(System.in);
			// readObject blocks until an object arrives; a read failure or an unknown class counts
			// as no stop request, so waitForStop sleeps two seconds and polls again.
			Object object = inputStream.readObject();
			if (object instanceof String && object.equals("EXIT")) {
				return true;
			} else {
				return false;
			}
		} catch (IOException e) {
			return false;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

}
