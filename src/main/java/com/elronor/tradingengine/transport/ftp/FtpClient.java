/*
 * Abstract base for FTP transport clients: it keeps the settings object given at construction and
 * returns it unchanged from getSettings, while each concrete subclass supplies the protocol work
 * for connecting, authenticating, reading the working directory, listing, sending, receiving,
 * deleting and disconnecting.
 */
package com.elronor.tradingengine.transport.ftp;

import com.elronor.tradingengine.transport.FileNotFoundException;
import com.elronor.tradingengine.transport.TransportClient;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.UnableToAuthenticateException;
import com.elronor.tradingengine.transport.UnableToConnectException;
import com.elronor.tradingengine.transport.UnableToConsumeException;
import com.elronor.tradingengine.transport.UnableToDeleteException;
import com.elronor.tradingengine.transport.UnableToDisconnectException;
import com.elronor.tradingengine.transport.UnableToProduceException;

/**
 * Base class for all Ftp protocol clients.
 */
public abstract class FtpClient implements TransportClient {
	/**
	 * Stored exactly as passed; no null check is made, so getSettings returns null if the
	 * constructor received null.
	 */
	private FtpClientSettings settings;


	/**
	 * Create a new FtpClient.
	 * 
	 * @param settings
	 *            an instance of FtpClientSettings.
	 */
	public FtpClient(FtpClientSettings settings) throws TransportException {
		this.settings = settings;
	}// end constructor


	/**
	 * Get the FtpClientSettings object.
	 * 
	 * @return an instance of FtpClientSettings.
	 */
	public FtpClientSettings getSettings() {
		return settings;
	}// end getSettings


	public abstract void connect() throws UnableToConnectException;
	public abstract void authenticate() throws UnableToAuthenticateException;
	public abstract String getWorkingDir() throws TransportException;
	/**
	 * The listing can be passed to FilenameUtil.findNextFilenameForRepeatingSequence, which treats
	 * a null array as an empty directory.
	 */
	public abstract String[] list() throws UnableToConsumeException;
	public abstract void send(FtpMessage message)
			throws UnableToProduceException;
	/**
	 * FileNotFoundException here is the transport package's own type imported above, not
	 * java.io's, so callers must catch that class.
	 */
	public abstract FtpMessage receive(String filename) throws UnableToConsumeException, FileNotFoundException;
	public abstract void delete(String filename) throws UnableToDeleteException, FileNotFoundException;
	public abstract void disconnect() throws UnableToDisconnectException;
}// end class
