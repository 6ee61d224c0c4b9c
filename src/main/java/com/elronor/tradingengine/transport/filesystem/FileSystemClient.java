package com.elronor.tradingengine.transport.filesystem;

import com.elronor.tradingengine.transport.FileNotFoundException;
import com.elronor.tradingengine.transport.TransportClient;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.UnableToConnectException;
import com.elronor.tradingengine.transport.UnableToConsumeException;
import com.elronor.tradingengine.transport.UnableToDeleteException;
import com.elronor.tradingengine.transport.UnableToProduceException;
import com.elronor.tradingengine.transport.system.consumption.active.ConsumptionFileDescription;

import java.util.HashSet;

/**
 * FileSystemClient implements the client side of a filesystem
 * transaction.
 * 
 */
public interface FileSystemClient extends TransportClient {

  /**
   * Establishes the basic connection with the remote host.
   * 
   * @throws UnableToConnectException
   */
  void connect() throws UnableToConnectException;

  /**
   * Tests configured properties of this client against the supplied settings.
   * 
   * @throws TransportException
   */
  void test() throws TransportException;

  /**
   * Saves the specified message to the target file system at its specified path
   * and file name.
   * 
   * @param message
   * @throws UnableToProduceException
   */
  void produce(FileSystemMessage message) throws UnableToProduceException;

  /**
   * Gets the file from the file system at the given path, creates a
   * FileSystemMessage based on its contents, and returns the message.  If the
   * deleteAfterConsume setting is true, then this method will also delete the
   * file after having consumed it successfully.
   * 
   * @param file
   * @return a file system message based on the file at the given path.
   * @throws UnableToConsumeException
   * @throws FileNotFoundException
   */
  FileSystemMessage consume(String file) throws UnableToConsumeException,
      FileNotFoundException;

  /**
   * Lists all files, returning a file listing containing descriptions of each
   * file, minus the content, in the remote container specified in its file
   * system settings.
   * 
   * @return a list of consumption file descriptions
   * 
   * @throws UnableToConsumeException
   */
  HashSet<ConsumptionFileDescription> list() throws UnableToConsumeException;

  /**
   * Deletes the file from this instance's file system at the given full path.
   * 
   * @param file the full path of the file to delete
   * 
   * @throws UnableToDeleteException
   * @throws FileNotFoundException
   */
  void delete(String file) throws UnableToDeleteException,
      FileNotFoundException;
}
