/*
 * Hosts an SFTP subsystem on an SSH session channel: init binds a new SftpSubsystem, incoming
 * channel data is passed to it message by message, and its replies go to the supplied output
 * stream. Pty, exec, shell and environment requests are refused by returning false. A failed write
 * or message is logged and closes the channel.
 */
package com.maverick.sshd;

import com.maverick.nio.EventLog;

import java.io.IOException;
import java.io.OutputStream;

public class SubsystemChannel extends SessionChannel {
	private OutputStream out;
	private Subsystem subsystem;
	private byte[] sessionId;
	public SubsystemChannel(OutputStream out, byte[] sessionId) {
		super();
		this.out = out;
		this.sessionId = sessionId;
	}
	/**
	 * Must run before any channel data arrives, since onChannelData hands each message to the
	 * subsystem created here.
	 */
	public void init(SshContext context) throws IOException {
		subsystem = new SftpSubsystem();
		subsystem.init(this, context);
	}
	protected boolean allocatePseudoTerminal(String term, int cols,
			int rows, int width, int height, byte[] modes) {
		return false;
	}

	protected void changeWindowDimensions(int cols, int rows, int width, int height) {
	}

	protected boolean executeCommand(String cmd) {
		return false;
	}

	protected void onSessionOpen() {
	}

	protected void processSignal(String signal) {
	}

	protected void processStdinData(byte[] data) {
	}

	protected boolean setEnvironmentVariable(String name, String value) {
		return false;
	}

	protected boolean startShell() {
		return false;
	}

	protected void onChannelClosed() {
	}

	protected void onLocalEOF() {
	}

	/**
	 * No buffering happens; data is written straight through.
	 */
	public void sendChannelDataWithBuffering(byte[] data, int off, int len) {
		sendChannelData(data, off, len);
	}

	public void sendChannelData(byte[] data, int off, int len) {
		try {
			// A write failure closes the channel, so the failure is not hidden from the
			// session.
			out.write(data, off, len);
		} catch (IOException e) {
			EventLog.LogEvent(this, "The channel failed to write channel data", e);
			close();
		}
	}

	public void sendChannelData(byte[] data, int off, int len, Runnable r) {
	}
	public byte[] getSessionIdentifier() {
		return sessionId;
	}
	public void onChannelData(byte[] data) {
		try {
			subsystem.processMessage(data);
		} catch (IOException e) {
			EventLog.LogEvent(this, "The channel failed to process a subsystem message", e);
			close();
		}		
	}
	public void onChannelClosing() {
		
		if (command != null) {
			// Integer.MIN_VALUE means no exit code yet, so the command is killed; the second check
			// re-reads the code, so a status is sent only once one is set.
			if (command.getExitCode() == Integer.MIN_VALUE) {
				command.kill();
			}
			if (command.getExitCode() != Integer.MIN_VALUE) {
				sendExitStatus(command.getExitCode());
			}
		}
		
	}
	public synchronized void close() {
		EventLog.LogEvent(this, "Checking close state of channel " + channelid + " channel=" + getClass().getName());
		super.close();
	}

}
