package com.elronor.tradingengine.transport.ftp.commands;

import com.elronor.tradingengine.transport.ftp.ControlConnection;
import com.elronor.tradingengine.transport.ftp.FtpClientSettings;
import com.elronor.tradingengine.transport.ftp.FtpReply;

import org.apache.log4j.Logger;

/**
 * Dummy command to implement a pause on the FTP connection.
 * It tells the thread to sleep for a fixed interval without sending anything.
 *
 */
public class Pause extends FtpCommand {

	private static Logger logger = Logger.getLogger("com.elronor.tradingengine.transport.ftp.commands.Pause");

	public Pause(FtpClientSettings settings, CommandState commandState, ControlConnection controlConnection) {
		super(settings, commandState, controlConnection);
	}

	/**
	 * Nothing is sent, so there is no command text.
	 */
	protected String getCommand() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.elronor.tradingengine.transport.ftp.commands.FtpCommand#execute()
	 */
	public FtpReply execute()  {
		// Waits a fixed 500 ms and returns an empty FtpReply so callers still get a non-null
		// reply.
		sleep (500);
		return new FtpReply ();
	}
	
	/* (non-Javadoc)
	 * @see com.elronor.tradingengine.transport.ftp.commands.FtpCommand#checkReply()
	 */
	protected void checkReply()  {
		//This is a dummy command no reply to be checked.
	}
	
	private void sleep (long pause) {
		logger.debug("FTP Pause command sleeping for " +  pause + " milliseconds");

		try {
			Thread.sleep(pause);//milliseconds
	    }
	    catch (InterruptedException theProblem) {
	    	Thread.currentThread().interrupt();
	    }
	}
}
