package com.elronor.tradingengine.transport.http;

import com.elronor.tradingengine.transport.FileNotFoundException;
import com.elronor.tradingengine.transport.TransportClient;
import com.elronor.tradingengine.transport.UnableToConnectException;
import com.elronor.tradingengine.transport.UnableToConsumeException;
import com.elronor.tradingengine.transport.UnableToDeleteException;
import com.elronor.tradingengine.transport.UnableToDisconnectException;
import com.elronor.tradingengine.transport.UnableToProduceException;

/**
 * Interface for communicating with the transport layer to produce/consume with an HTTP client.
 */

public interface HttpClient extends TransportClient {
	/**
	 * Opens a connection to the server, both to push and pull files.
	 * 
	 * @exception UnableToConnectException if there is a communications error
	 */
	void connect() throws UnableToConnectException;

    /**
     * Attempts connecting from the applet
     */
    void connectFromTheApplet() throws UnableToConnectException;

	/**
	 * Sends the specified HTTP message to the server.
	 *
	 * @param message the message to send
	 *
	 * @return the server's response
	 *
	 * @exception UnableToProduceException if an error occurs trying to send the message
	 */
	HttpMessage send(HttpMessage message) throws UnableToProduceException;
	
	/**
	 * Disconnects from the server.
	 * 
	 * @exception UnableToDisconnectException if there is a communications error
	 */
	void disconnect() throws UnableToDisconnectException;
	
	/**
	 * Consumes the specified input file from the server.
	 * 
	 * @param filename the name of the input file
	 * 
	 * @return the consumed message
	 * 
	 * @exception UnableToConsumeException if an error occurs trying to consume the file
	 * @exception FileNotFoundException if the file could not be found
	 */
	HttpMessage consume(String filename) throws UnableToConsumeException, FileNotFoundException;

	/**
	 * Lists available input files.
	 * 
	 * @return an array of file names
	 * 
	 * @exception UnableToConsumeException if an error occurs trying to list the files
	 */
	String[] list() throws UnableToConsumeException;

	/**
	 * Deletes the specified input file from the server.
	 * 
	 * @exception UnableToDeleteException if an error occurs trying to delete the file
	 */
	void delete(String filename) throws UnableToDeleteException;
}
