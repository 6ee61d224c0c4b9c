/*
 * Implements the pluggable client contract against one local directory, held in the shared
 * directory field. The field stays null until init reads the "Directory" setting, so init must run
 * before any other method. Every other method resolves names against that directory. connect
 * creates the directory, list returns its entry names, consume reads a named file into a new
 * VirtualData on the caller's message, produce writes a message's data to a file after checking
 * that the name stays inside the directory, and delete removes a file. authenticate and disconnect
 * only log.
 */
package com.elronor.tradingengine.transport.pluggable.api;

import com.elronor.tradingengine.transport.TransportInitializationException;
import com.elronor.tradingengine.transport.TransportTestException;
import com.elronor.tradingengine.transport.UnableToAuthenticateException;
import com.elronor.tradingengine.transport.UnableToConnectException;
import com.elronor.tradingengine.transport.UnableToConsumeException;
import com.elronor.tradingengine.transport.UnableToDeleteException;
import com.elronor.tradingengine.transport.UnableToDisconnectException;
import com.elronor.tradingengine.transport.UnableToProduceException;
import com.elronor.util.VirtualData;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * An example PluggableClient implementation that transfers files to and
 * from a file system directory.
 */
public class PluggableClientExample implements PluggableClient {

	/**
	 * Static, so one logger is shared by every instance.
	 */
	private static Logger logger =
		Logger.getLogger(PluggableClientExample.class.getName());

    /** Consumption directory */
    private File directory;
	
	/**
	 * @see PluggableClient#init(PluggableSettings)
	 */
    public void init(PluggableSettings pluggableSettings) throws TransportInitializationException {
		// A PluggableException from either settings lookup is rethrown as
		// TransportInitializationException, with the original kept as the cause.
		try {
			String key = "Directory";
			String dir = pluggableSettings.getSetting(key);
            directory = new File(dir);
            logger.debug("Got setting " + key + "=" + directory.getAbsolutePath());
            // Example of retrieving "constant" type settings
            if ("Custom file system consumer".equals(pluggableSettings.getName())) {
                key = "Fum3 XPath";
                String fum3XPath = pluggableSettings.getConstantSetting(key);
                logger.debug("Got constant setting " + key + "=" + fum3XPath);
            }
		} catch (PluggableException e) {
			throw new TransportInitializationException("Error getting setting: " + e.toString(), e);
		}
	}
	
	/**
	 * @see PluggableClient#connect()
	 */
	public void connect() throws UnableToConnectException {
		logger.debug("Connecting to pluggable file system client");
        // mkdirs also creates missing parent directories. A failure is only logged, so connect
        // never throws; test() is what reports a directory that still does not exist.
        if (!directory.exists()) {
            logger.debug("Creating directory: " + directory.getAbsolutePath());
            if (!directory.mkdirs())
                logger.warn("Unable to create directory: " + directory.getAbsolutePath());
        }
	}

	/**
	 * @see PluggableClient#authenticate()
	 */
	public void authenticate() throws UnableToAuthenticateException {
		logger.debug("Authenticating pluggable file system client");
	}
	
	/**
	 * @see PluggableClient#isPollable()
	 */
	public boolean isPollable() {
		boolean isPollable = true;
		logger.debug("isPollable returning: " + isPollable);
		return isPollable;
	}
	
	/**
	 * @see PluggableClient#list()
	 */
	public String[] list() throws UnableToConsumeException {
        logger.debug("Listing files in consumption directory: " + directory.getAbsolutePath());
        // File.list returns null rather than an empty array if the directory is missing or cannot
        // be read. It gives bare names in no guaranteed order, including subdirectory names.
        return directory.list();
	}
	
	/**
	 * @see PluggableClient#produce(PluggableMessage message, PluggableMessage replyMessage)
	 */
	public PluggableMessage produce(PluggableMessage message, PluggableMessage replyMessage)
        throws UnableToProduceException {
        
        String filename = message.getFilename();
        if (filename == null)
            throw new UnableToProduceException("Pluggable file system client could not produce file because filename is null");
        // The name is trimmed before the empty check, so a name of only spaces is rejected. The
        // trimmed name is the one used to build the output file.
        filename = filename.trim();
        if ("".equals(filename))
            throw new UnableToProduceException("Pluggable file system client could not produce file because filename is empty");
        
        logger.debug("Producing file " + filename + " to directory: " + directory.getAbsolutePath());
        // This guard avoids walking the metadata map when debug output is off.
        if (logger.isDebugEnabled()) {
            logMetadata(message);
        }
        
        File outputFile = new File(directory, filename);
        try {
            // This rejects names that climb out of the directory. With directory /data/in, the
            // name "../out/a.txt" canonicalises to /data/out/a.txt, which does not start with
            // "/data/in/", so produce throws before any file is opened.
            if (!isWithinDirectory(directory, outputFile))
                throw new UnableToProduceException("Pluggable file system client could not produce file because filename "
                    + filename + " resolves outside of directory: " + directory.getAbsolutePath());
        } catch (IOException e) {
            String msg = "Pluggable file system client: Unable to produce file "
                + outputFile.getAbsolutePath() + "; " + e.toString();
            throw new UnableToProduceException(msg, e);
        }
        FileOutputStream fos;
        try {
            // An existing file with the same name is truncated and overwritten.
            fos = new FileOutputStream(outputFile);
        } catch (FileNotFoundException e) {
            String msg = "Pluggable file system client: Unable to produce file "
                + outputFile.getAbsolutePath() + "; " + e.toString();
            throw new UnableToProduceException(msg, e);
        }
        VirtualData data = message.getData();
        try {
            data.writeTo(fos);
        } catch (IOException e) {
            String msg = "Pluggable file system client: Unable to produce file "
                + outputFile.getAbsolutePath() + "; " + e.toString();
            throw new UnableToProduceException(msg, e);
        } finally {
            try {
                // The stream is closed in finally, so it is released whether writeTo succeeded or
                // threw.
                fos.close();
            } catch (IOException ignored) {
                // the data has already been written or the write failed
            }
        }
        
        // No reply returned
        return null;
        
	}
		
	/**
	 * @see PluggableClient#consume(PluggableMessage message, String name)
	 */
	public PluggableMessage consume(PluggableMessage message, String nameFromList)
      throws UnableToConsumeException, com.elronor.tradingengine.transport.FileNotFoundException {
        
        // Unlike produce, the name is used as given, without trimming or a null check.
        logger.debug("Receiving file " + nameFromList + " from directory: " + directory.getAbsolutePath());
        // Just set the filename.
        message.setFilename(nameFromList);
        // Add the data to the message
        VirtualData data = new VirtualData();
        File inputFile = new File(directory, nameFromList);
        try {
            // Read the whole file into the VirtualData.
            data.readFrom(inputFile);   // throws IOException
        } catch (IOException e) {
            String msg = "Pluggable file system client: Unable to consume file " +
                inputFile.getAbsolutePath() + "; " + e.toString();
            // Any read failure, including a missing file, surfaces as UnableToConsumeException;
            // the declared transport FileNotFoundException is not thrown here.
            throw new UnableToConsumeException(msg, e);
        }
        // The data is attached only after a complete read. The same message object the caller
        // passed in is returned.
        message.setData(data);
        
        return message;
        
	}
	
	/**
	 * @see PluggableClient#delete(String name)
	 */
	public void delete(String nameFromList) 
        throws UnableToDeleteException, com.elronor.tradingengine.transport.FileNotFoundException {
		logger.debug("Deleting file " + nameFromList + " from directory " + directory);
        File file = new File(directory, nameFromList);
        // A missing file is not an error, so deleting the same name twice is harmless. A failed
        // delete is reported to the caller with UnableToDeleteException.
        if (!file.exists()) {
            logger.warn("Delete called for file which does not exist: " + file.getAbsolutePath());
            return;
        }
        // File.delete returns false instead of throwing, for example for a non-empty directory, so
        // the failure is turned into an exception here.
        if (!file.delete()) {
            logger.warn("Unable to delete file: " + file.getAbsolutePath());
            throw new UnableToDeleteException("Pluggable file system client: Unable to delete file "
                + file.getAbsolutePath());
        }
	}
	
	/**
	 * @see PluggableClient#test()
	 */
	public String test() throws TransportTestException {
		// Only existence is checked; whether the directory is writable is not tested.
		if (!directory.exists())
            throw new TransportTestException("Directory does not exist: " + directory);
        return "Pluggable file system transport functioning properly";
	}
	
	/**
	 * @see PluggableClient#disconnect()
	 */
    public void disconnect() throws UnableToDisconnectException {
		logger.debug("Disconnecting from pluggable file system client");
	}
	
	/**
	 * @see PluggableClient#getUrl()
	 */
	public String getUrl() {
		return "filetrans://" + directory.getAbsolutePath();
	}
    
    /**
     * Canonical paths resolve "." and ".." and follow symbolic links, and getCanonicalPath may
     * throw IOException, which produce wraps. A separator is appended to the base so that a
     * sibling such as /data/in2/x is not accepted under base /data/in.
     */
    private static boolean isWithinDirectory(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        if (!basePath.endsWith(File.separator))
            basePath = basePath + File.separator;
        return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Entries are logged numbered from 1, in the map's own iteration order.
     */
    private void logMetadata(PluggableMessage message) {
        Map metadata = message.getMetadata();
        int numItems = metadata.size();
        if (numItems == 0) {
            logger.debug("Metadata map is empty");
            return;
        }
        logger.debug("Metadata map contains " + numItems + " item(s): ");
        int i = 1;
        for (Iterator it = metadata.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            logger.debug(i + ".  Key=" + entry.getKey() + ", Value=" + entry.getValue());
            i++;
        }
    }

}
