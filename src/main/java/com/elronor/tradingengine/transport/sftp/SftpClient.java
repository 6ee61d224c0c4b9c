package com.elronor.tradingengine.transport.sftp;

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
 * Defines a basic service for clients looking to communicate with an SFTP server.
 */
public abstract class SftpClient implements TransportClient {

	private SftpClientSettings settings;

    /**
     * @param settings
     */
    public SftpClient(SftpClientSettings settings) {
        this.settings = settings;
    }   

	/**
	 * This method will get the settings that contain information about the
	 * host, port, username, and password
	 * 
	 * @return SftpClientSettings
	 */
	public SftpClientSettings getSettings() {
		return settings;
	}

	abstract public void connect() throws UnableToConnectException;
	
   /**
	* Will be used to verify and ensure that user is allowed to open a session
    * with the remote host.
    * 
    * @throws UnableToAuthenticateException
    */
    abstract public void authenticate() throws UnableToAuthenticateException;
    
    /**
     * This method will return the host public key in a byte[]
     * 
     * @return byte[] of the host public key
     */
    abstract public byte[] getHostPublicKey();

	/**
	 * This method is used to retrieve the working directory. This is
	 * the directory that the user logged in will have access.
	 * 
	 * @return Working Directory
	 * @throws TransportException
	 */
	abstract public String getWorkingDir() throws TransportException;

	/**
	 * This should be called in order to get a list of files from the current 
	 * directory.
	 * 
	 * @return
	 * @throws UnableToConsumeException
	 */
	abstract public String[] list() throws UnableToConsumeException;

	/**
	 * This should be called in order to send a file to the current directory.
	 * 
	 * @param message
	 * @throws UnableToProduceException
	 */
	abstract public void send(SftpMessage message) throws UnableToProduceException;

	/**
	 * This should be called in order to receive a file.
	 * 
	 * @param fileName
	 * @return
	 * @throws UnableToConsumeException
	 * @throws FileNotFoundException
	 */
	abstract public SftpMessage receive(String fileName) throws UnableToConsumeException,
			FileNotFoundException;

	/**
	 * This should be called in order to delete a file on the SFTP server.
	 * 
	 * @param fileName
	 * @throws UnableToDeleteException
	 *             If unable to delete file
	 * @throws FileNotFoundException
	 *             If the file to delete is not found
	 */
	abstract public void delete(String fileName) throws UnableToDeleteException, FileNotFoundException;

	abstract public void disconnect() throws UnableToDisconnectException;

	/**
	 * @return Last Send time.
	 */
	abstract public long getLastSendTime();
}
