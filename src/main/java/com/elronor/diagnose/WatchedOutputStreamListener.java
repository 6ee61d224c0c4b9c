/*
 * Turns status callbacks from a watched output stream into console progress lines. statusUpdate
 * skips zero counts, repeated totals and totals of 256 KiB or less; when a goal was set through
 * setGoalBytes it appends " of" and the goal size. Abort notices are ignored.
 */
package com.elronor.diagnose;

import com.elronor.util.ByteFormat;
import com.elronor.util.ConsoleUtil;
import com.elronor.util.io.AbstractWatchedOutputStream;

public class WatchedOutputStreamListener implements AbstractWatchedOutputStream.Listener {

	private static final long PROGRESS_THRESHOLD_BYTES = 1024 * 256;

	private String msgPrefix;
	/**
	 * -1 means no goal has been set, so no " of" text is added.
	 */
	private long goalBytes = -1;
	private long prevTotalBytes;

	public WatchedOutputStreamListener(String msgPrefix) {
		this.msgPrefix = msgPrefix;
	}

	public void setGoalBytes(long goalBytes) {
		this.goalBytes = goalBytes;
	}

	public void aborted(AbstractWatchedOutputStream os, String reason) {
	}

	public void statusUpdate(AbstractWatchedOutputStream os, long totalBytes, long bytesPerSecond) {

		if (totalBytes == 0 || bytesPerSecond == 0) { // ignore beginning
			return;
		}
		if (prevTotalBytes == totalBytes) {
			return; // duplicate
		}
		// Updated even when nothing is printed, so the next call with the same total is still
		// skipped.
		prevTotalBytes = totalBytes;
		ByteFormat bf = new ByteFormat();
		String goalBytesMsg = (goalBytes != -1) ? " of " + bf.format(goalBytes)
		        : "";
		if (totalBytes > PROGRESS_THRESHOLD_BYTES) {
			ConsoleUtil.writeln("..." + msgPrefix + " "  
					+ bf.format(totalBytes) + goalBytesMsg + " ("
					+ bf.format(bytesPerSecond) + "/sec)");
		}
	}

}
