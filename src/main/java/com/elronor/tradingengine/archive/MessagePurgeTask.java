/*
 * Runs a consumer loop that blocks on a shared queue of message OIDs and deletes each one through
 * PurgeSingleMessage.deleteMessageJDBC, skipping blank entries and stopping when it takes the
 * "StopPurge" key.
 */
package com.elronor.tradingengine.archive;

import com.dalrolia.util.StringUtil;
import com.elronor.util.task.Task;

import java.util.concurrent.BlockingQueue;

import org.apache.log4j.Logger;

public class MessagePurgeTask extends Task
{
	private static Logger logger = Logger.getLogger("com.elronor.tradingengine.archive.MessagePurgeTask");

	private final BlockingQueue<String> queue;

	public MessagePurgeTask (BlockingQueue<String> queue) {
		this.queue = queue;
	}

	public void execute() {
		logger.debug("Message Purge Task Starting");

		boolean keepRunning = true;

		try {
			while (keepRunning) {
				// take blocks until an entry arrives; an interruption or any other exception here
				// escapes to the outer catch and ends the task.
				String messageOID = queue.take();
				if (!StringUtil.isNullEmptyOrBlank(messageOID)) {
					logger.debug("Purging Message with OID: " + messageOID);

					// The stop key is recognised only after the blank check and is never passed to
					// the delete.
					if (messageOID.equals("StopPurge")) {
						logger.debug("Stop Key Received for Message Purge Task");
						keepRunning = false;
						continue;
					}

					// A failed delete is logged and the loop carries on with the next OID instead
					// of ending the task.
					try {
						PurgeSingleMessage.deleteMessageJDBC(messageOID);
					} catch (Exception e) {
						logger.error("Error in Deleting Message OID: " + messageOID, e);
					}
				}
			}
		} catch (Exception e) {
			logger.error("Error in Message Purge Task", e);
		}

		logger.debug("Message Purge Task Stopping");
	}
}
