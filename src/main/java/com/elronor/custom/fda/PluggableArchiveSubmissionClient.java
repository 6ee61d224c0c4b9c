package com.elronor.custom.fda;

import com.elronor.tradingengine.transport.TransportInitializationException;
import com.elronor.tradingengine.transport.TransportTestException;
import com.elronor.tradingengine.transport.UnableToAuthenticateException;
import com.elronor.tradingengine.transport.UnableToConnectException;
import com.elronor.tradingengine.transport.UnableToConsumeException;
import com.elronor.tradingengine.transport.UnableToDeleteException;
import com.elronor.tradingengine.transport.UnableToDisconnectException;
import com.elronor.tradingengine.transport.UnableToProduceException;
import com.elronor.tradingengine.transport.filesystem.FileSystemClientUtil;
import com.elronor.tradingengine.transport.pluggable.api.PluggableClient;
import com.elronor.tradingengine.transport.pluggable.api.PluggableException;
import com.elronor.tradingengine.transport.pluggable.api.PluggableMessage;
import com.elronor.tradingengine.transport.pluggable.api.PluggableSettings;
import com.elronor.tradingengine.transport.system.consumption.active.ConsumptionFileDescription;
import com.elronor.util.VirtualData;
import com.elronor.util.file.SmartyFile;
import com.elronor.util.io.IoUtil;
import com.elronor.util.tar.Tar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.Logger;

/**
 * Custom pluggable transport client for documents to the FDA
 */
public class PluggableArchiveSubmissionClient implements PluggableClient {
	private static Logger logger =
		Logger.getLogger(PluggableArchiveSubmissionClient.class.getName());

	private static final String SETTING_DIRECTORY = "Directory";

	private File directory;
	private File readyDirectory;
	private File workingDirectory;

	private HashMap<String, String> metadata = null;
	
	private static HashMap<File, CustomInstanceInfo> instanceInfoMap = new HashMap<File, CustomInstanceInfo>();
	static class CustomInstanceInfo
	{
		CustomInstanceInfo(){};
		LinkedList<SmartyFile> smartyFileList;
	};
	
	/**
	 * <code>init</code> uses the given constant and variable settings to
	 * establish a base context.
	 * @param pluggableSettings The settings for this transport
	 * @throws TransportInitializationException if unable to initialize this
	 * transport client
	 */
	public void init(PluggableSettings pluggableSettings)
		throws TransportInitializationException	{
		try	{
			String dir = pluggableSettings.getSetting(SETTING_DIRECTORY);
			directory = new File(dir);
			
			// Both folders are created under the configured directory. The working folder is
			// created here, but the configured directory itself is only created in connect().
			readyDirectory = new File(directory, ".ready");
			workingDirectory = new File(directory, ".archive");

			FileSystemClientUtil.createDirectoryWithRetries(workingDirectory);
			
			logger.debug("Setting " + SETTING_DIRECTORY + "=" + directory.getAbsolutePath());
			/*
			 * Get the constant metadata values that were entered on this
			 * transport.
			 */
			metadata =
				new HashMap<String, String>(pluggableSettings.getConstantSettings());
			// Nothing is logged when no constant settings were entered.
			if (!metadata.isEmpty()) {
				// log for debug purposes
				for (String key : metadata.keySet()) {
					logger.debug("Constant setting " + key + "="
						+ metadata.get(key));
				}
			}
		} catch (PluggableException e) {
			// A failure to read a setting becomes an initialization failure, with the original
			// exception kept as the cause.
			throw new TransportInitializationException(
				"Error getting setting: " + e.toString(), e);
		}
	}

	/**
	 * <code>connect</code> prepares this transport for
	 * <code>produce</code> or <code>consume</code>.
	 * @throws UnableToConnectException if unable to activate the necessary
	 * contexts and structures used by other methods in this interface
	 */
	public void connect()
		throws UnableToConnectException {
		logger.debug("Connecting to pluggable client");
		if (!directory.exists()) {
			logger.debug("Creating directory: " + directory.getAbsolutePath());
			// A failure to create the directory is only logged, and connect still succeeds.
			if (!directory.mkdirs()) {
				logger.warn("Unable to create directory: "
					+ directory.getAbsolutePath());
			}
		}
	}

	/**
	 * <code>authenticate</code> authenticates with any stateful server
	 * to engage in this session.
	 * @throws UnableToAuthenticateException if unable to authenticate
	 */
	public void authenticate()
		throws UnableToAuthenticateException {
        logger.debug("Authenticating pluggable client");
	}

	/**
     * <code>isPollable</code> indicates whether this transport handler should
     * be polled for files. 
     * @return true if pollable
 	 */
    public boolean isPollable() {
        // Always true, so the engine polls this client through list().
        boolean isPollable = true;
		logger.debug("isPollable returning: " + isPollable);
		return isPollable;
    }

    /**
 	 * list returns an array of items to be consumed in this transport.
 	 * @return String[] The array of filenames that can be consumed.
 	 * @throws UnableToConsumeException if unable to list inbound files
 	 */
    public String[] list()
		throws UnableToConsumeException {
    	if (logger.isDebugEnabled()) {
    		logger.debug("Listing files in consumption directory: " + directory.getAbsolutePath());
    	}
		
		CustomInstanceInfo instanceInfo;
		instanceInfo = getInstanceInfo(directory);
		if (logger.isDebugEnabled()) {
			logger.debug("After getting the instanceInfo: " + instanceInfo.smartyFileList.size());
		}
		
		// This moves the files collected on the previous call, before the list is replaced below.
		FileSystemClientUtil.moveToReadyDirectory(instanceInfo.smartyFileList);	
		
    	if (logger.isDebugEnabled()) {
    		logger.debug("After calling moveToReadyDirectory: " + instanceInfo.smartyFileList.size());
    	}

    	/* Just to reset the list every time, no optimization in this case */
		instanceInfo.smartyFileList = new LinkedList<SmartyFile>();

		FileSystemClientUtil.addSmartyFilesToList(instanceInfo.smartyFileList, directory);
		
    	// Only the names are returned, in the iteration order of the set.
    	HashSet<ConsumptionFileDescription> readyFiles =
			FileSystemClientUtil.listReadyFiles(directory, 0, true);
    	String[] fileNames = new String[readyFiles.size()];
    	Iterator<ConsumptionFileDescription> it = readyFiles.iterator();
    	// This relies on the iterator yielding exactly readyFiles.size() elements.
    	for (int i = 0; i < readyFiles.size(); i++) {
    		fileNames[i] = it.next().getFileName();
    	}
		return fileNames;
    }

	/**
	 * The map is static and keyed by directory, so every client configured with the same directory
	 * shares one list. Synchronizing on the class makes the lookup-and-create step atomic across
	 * instances.
	 */
	private static synchronized CustomInstanceInfo getInstanceInfo(File directory) {
		CustomInstanceInfo instanceInfo;
		
		if (logger.isDebugEnabled()) {
			logger.debug("In getInstanceInfo before getting instanceInfo object: " + instanceInfoMap.size());
		}
		
		if (instanceInfoMap.containsKey(directory))
		{
			logger.debug("The file key is present in the hashmap: " + directory);
		}
		
		instanceInfo = instanceInfoMap.get(directory);

		if (logger.isDebugEnabled()) {
			logger.debug("In getInstanceInfo after getting instanceInfo object: " + directory);
		}
		
		if (null == instanceInfo)
		{
			if (logger.isDebugEnabled()) {
				logger.debug("In getInstanceInfo creating instanceInfo object: " + directory.getAbsolutePath());
			}
			
			instanceInfo = new CustomInstanceInfo();
			instanceInfoMap.put(directory, instanceInfo);

			instanceInfo.smartyFileList = new LinkedList<SmartyFile>();		
		}
		return instanceInfo;
	}

	/**
     * produce distributes the given message to its intended address using a
     * transport specific mechanism.
     * @param message The message to be produced.
     * @param returnMessage The message to return upon successful production
     *                      of the message.
     * @return PluggableMessage The return message, if requested.
     * @throws UnableToProduceException if unable to produce the outbound message
 	 */
    public PluggableMessage produce(PluggableMessage message,
 		PluggableMessage returnMessage)
 		throws UnableToProduceException {
        return null;
    }
    
    /**
     * Sets the SenderRoutingID, ReceiverRoutingID, CenterID and SubmissionTypeID 
     * based on the fileName parameter.
     * @param message the message to receive the metadata
     * @param fileName a name of the form sender-receiver-center-type
     * @return the message with the metadata set
     * @throws UnableToConsumeException if the name has fewer than 4 parts
     */
    public PluggableMessage setSubmissionMetadata(PluggableMessage message, String fileName)
    	throws UnableToConsumeException {
    	// StringTokenizer drops empty tokens, so "A--B" gives only two values and is rejected. For
    	// "S1-R1-CDER-NDA.xml" the fourth value is "NDA.xml", extension included. Anything past
    	// the fourth token is ignored.
    	StringTokenizer st = new StringTokenizer(fileName, "-");
        String[] metadata = new String[4];
        // there have to be 4 valid metadata values
        int i = 0;
        while (st.hasMoreTokens())
        {
        	metadata[i] = st.nextToken();
        	logger.debug("Token: " + metadata[i]);
        	i++;
        	// once there's 4 values in the metadata break
        	if (i == 4)
        		break;
        }
        // if there isn't 4 metadata values then log it and throw an exception
        if (i <= 3)
        {
            logger.debug("Invalid File Name");
            File file = new File(readyDirectory, fileName);
            deleteDir(file);
            throw new UnableToConsumeException("Invalid File Name");
        }
        message.setMetadata("SenderRoutingId", metadata[0]);
        message.setMetadata("ReceiverRoutingId", metadata[1]);
        message.setMetadata("FdaCenter", metadata[2]);
        message.setMetadata("FdaSubmissionType", metadata[3]);
        return message;
    }
    
    /**
     * Creates the archive using the inputFile and the outFile.
     * @param inputFile the file or directory to archive
     * @param outFile the tar file to write
     * @throws UnableToConsumeException if the archive cannot be created
     */
    public void createArchive(File inputFile, File outFile) throws UnableToConsumeException
    {
    	FileOutputStream outfilestream;
    	try
    	{
    		logger.debug("Creating Outputstream");
    		outfilestream = new FileOutputStream(outFile);
    		logger.debug("Created output stream");
    	}
    	catch(Exception fnfe)
    	{
    		// Any failure to open the tar for writing is reported as a consumption failure.
    		logger.info("No file found with the name: " + outFile.getName());
    		throw new UnableToConsumeException("Problem in processing the directory", fnfe);
    	}
    	
    	try
    	{
    		logger.debug("Creating archive");
    		// The tar is written straight into outfilestream.
    		Tar.archive(inputFile, workingDirectory, outfilestream);
    		logger.debug("Created archive");
    	}
    	catch(IOException ioe)
    	{
    		logger.info("Problem in creating an archive file");
    		throw new UnableToConsumeException("Problem in processing the directory", ioe);	
    	}
    	finally
    	{
    		IoUtil.close(outfilestream);
    	}
    }
    /**
     * Compresses the archived file.
     * @param nameFromList the base name of the resulting .tar.gz file
     * @param renameFile the tar file to compress
     * @return the compressed file
     * @throws UnableToConsumeException if the compression fails
     */
    public File compressArchive(String nameFromList, File renameFile) throws UnableToConsumeException
    {
    	logger.debug("Creating outputfilestream");
    	File gzipfile;
		FileOutputStream outfilestream;
    	try
    	{
    		 // The output name is built from nameFromList, not from the tar file. For "S-R-C-T"
    		 // this gives .archive/S-R-C-T.tar.gz.
    		 gzipfile = new File(workingDirectory, nameFromList+".tar.gz");
    		 outfilestream = new FileOutputStream(gzipfile);
    	}
    	catch(FileNotFoundException e2)
    	{
    		logger.info("Error creating outfilestream", e2);
    		
			throw new UnableToConsumeException("Problem in processing the directory", e2);
    	}
    	catch(Exception e)
    	{
    		logger.info("Gen Ex: Error creating outfilestream", e);
    		throw new UnableToConsumeException("Problem in processing the directory", e);	
    	}
		logger.debug("Done creating outputfilestream");
		
		GZIPOutputStream gzipout;
    	try
    	{
    		gzipout = new GZIPOutputStream(outfilestream);
    	}
    	catch(IOException e3)
    	{
    		logger.info("Error creating GZIPOut", e3);
			throw new UnableToConsumeException("Problem in processing the directory", e3);
    	}
    	catch(Exception e)
    	{
    		logger.info("Gen Ex: Error creating GZIPOut");
			throw new UnableToConsumeException("Problem in processing the directory", e);
    	}
		logger.info("Done creating GZIP outputfilestream");
		
		FileInputStream gzipin;
    	try
    	{
    		gzipin = new FileInputStream(renameFile);
    	}
    	catch( FileNotFoundException  e4)
    	{
    		logger.info("Error creating FileInputStream", e4);
			throw new UnableToConsumeException("Problem in processing the directory", e4);
    	}
    	catch(Exception e)
    	{
    		logger.info("Gen Ex: Error creating FileInputStream", e);
			throw new UnableToConsumeException("Problem in processing the directory", e);
    	}
		logger.debug("Done creating file inputstream");
		
		// The tar is copied in 1024-byte chunks. The loop stops when read returns -1 at end of
		// file.
		byte[] buf = new byte[1024];
    	try
    	{
    		int len;
    		while ((len = gzipin.read(buf)) > 0) {
    			gzipout.write(buf, 0, len);
    		}
    	}
    	catch (IOException e5)
    	{
    		logger.info("Error while writing gzip data", e5);
    		IoUtil.close(gzipin);
    		IoUtil.close(gzipout);
			throw new UnableToConsumeException("Problem in processing the directory", e5);
    	}
    	catch(Exception e)
    	{
    		logger.info("Gen Ex: Error while writing gzip data", e);
    		IoUtil.close(gzipin);
    		IoUtil.close(gzipout);
			throw new UnableToConsumeException("Problem in processing the directory", e);
    	}
		logger.debug("Done writing data");
    	
    	try
    	{
			// An error while closing the input is logged but does not stop compression from
			// completing.
			gzipin.close();
    	}
    	catch (IOException e6)
    	{
    		logger.info("Error closing GZIP InputStream", e6);
    	}
    	try
    	{
    		// finish() writes the gzip trailer. An error here fails the compression.
    		gzipout.finish();
			gzipout.close();
    	}
    	catch (IOException e6)
    	{
    		logger.info("Error closing GZIP OutputStream", e6);
    		IoUtil.close(gzipout);
    		throw new UnableToConsumeException("Problem in processing the directory", e6);
    	}
        return gzipfile;
    }
    
    /**
     * This method performs the followings:
     * 1. Creates an archive file
     * 2. Compresses the archive file to produce a tar.gz file
     * 3. Deletes the original directory and then the archive file
     * @param nameFromList the name of the directory in the working directory
     * @return the compressed file
     * @throws UnableToConsumeException if the directory cannot be processed
     */
    public File processDirectory(String nameFromList) throws UnableToConsumeException
    {
    	File inputFile;
    	File outFile;	
		File renameFile;
    	
		inputFile = new File(workingDirectory, nameFromList);
    	outFile = new File(workingDirectory, nameFromList + ".tar");
    	
    	try
    	{
    		// Creates an empty tar file first if none exists. A failure to create it is only
    		// logged, and createArchive then opens the file itself.
    		if (!outFile.exists() && !outFile.createNewFile()) {
    			logger.warn("Unable to create file: " + outFile.getAbsolutePath());
    		}
			// Logs the tar path at info level so the archive location shows up in normal logs.
			logger.info(outFile.getAbsolutePath());
    	}
    	catch(IOException  e1)
    	{
    		logger.info(e1.toString());
			throw new UnableToConsumeException("Problem in processing the directory", e1);
    	}
    	
    	createArchive(inputFile, outFile);
    	
    	logger.debug("Before deleting the directory" + inputFile.getAbsolutePath());
    	
    	// if the deletion of the directory is not successful throw an exception
    	if (!deleteDir(inputFile)) {
    		logger.info("Deletion of the directory is not successful");
    		throw new UnableToConsumeException("Problem in processing the directory");
    	}
    	// This path is the directory just deleted, so the tar takes over the directory's own name.
    	// For "S-R-C-T": .archive/S-R-C-T.tar becomes .archive/S-R-C-T, which is then packed into
    	// .archive/S-R-C-T.tar.gz.
    	renameFile = new File(workingDirectory, nameFromList);
    	
    	// check if the file can be renamed or not.
    	if (outFile.renameTo(renameFile)) {
    		logger.debug("Renaming tar file is successful");
    	}
    	else {
    		logger.info("Renaming tar file failed");
    	}
    	
    	// If the rename above failed, renameFile does not exist, and opening it in compressArchive
    	// raises UnableToConsumeException.
    	File gzipfile = compressArchive(nameFromList, renameFile);
    	
    	/* Once the archive has been compressed delete the uncompressed tar file */
		if (renameFile.delete())
    		logger.debug("Successfully deleted the tar file");

    	return gzipfile;
    }
    
 	/**
     * <code>consume</code> retrieves and returns the contents of
     * <code>filePath</code> using a transport specific mechanism.
     * @param message Contains the details of what to consume.
	 * @param filePath The absolute path of the file to consume
     * @return PluggableMessage The message retrieved
 	 * @throws UnableToConsumeException if unable to consume the inbound item
	 * @throws FileNotFoundException if file not found on server
	 */
 	public PluggableMessage consume(PluggableMessage message,
 		String filePath)
 		throws UnableToConsumeException, com.elronor.tradingengine.transport.FileNotFoundException {
 		// Only the base name is kept. The file is always looked up under the ready directory and
 		// then the working directory, whatever path was passed in.
 		filePath = new File(filePath).getName();
    	logger.debug("Receiving file " + filePath + "\tfrom directory: "
    		+ directory.getAbsolutePath());

    	// The name-derived metadata is set first. The constant settings below are set afterwards,
    	// so on a key clash the constant value is the one set last.
    	message = setSubmissionMetadata(message, filePath);
    	
    	/*
    	 * If this transport was configured with constant metadata values, copy
    	 * them into the message.
    	 */
    	if ((metadata != null) && (!metadata.isEmpty())) {
    		for (Iterator i = metadata.keySet().iterator(); i.hasNext();) {
    			String key = (String) i.next();
    			message.setMetadata(key, metadata.get(key));
    		}
    	}

    	VirtualData data = new VirtualData();
    	File inputFile;
		inputFile = new File(readyDirectory, filePath);
		File renameFile = new File(workingDirectory, filePath);
    	// A failed move is only logged. The code then continues with the working-directory path.
    	if (!inputFile.renameTo(renameFile)) {
    		logger.warn("Unable to rename file (" + inputFile.getAbsolutePath()
    			+ ") to " + renameFile.getAbsolutePath());
    	}
    	inputFile = renameFile;
    	
		/* If the file is a directory add composite logic to process it */
		if (inputFile.isDirectory())
		{
			// A directory is replaced by its .tar.gz. The message filename then becomes
			// "<name>.tar.gz" rather than the original name.
			inputFile = processDirectory(filePath);
			filePath = inputFile.getName();
			logger.debug("File name after processing the directory: " + inputFile.getName());
		}

    	try {
    		data.readFrom(inputFile);
    	} catch (IOException e) {
    		String msg = "Pluggable client: Unable to consume file "
    			+ inputFile.getAbsolutePath() + "; " + e.toString();
    		throw new UnableToConsumeException(msg, e);
    	}

    	message.setData(data);
    	
    	logger.debug("Before setting the file name" + filePath);
    	message.setFilename(filePath);
    	logger.debug("File Name: " + message.getFilename());

    	// The consumed file is removed from the working directory here, so a later delete() for
    	// the same name usually finds nothing.
    	if ((inputFile.exists()) && (!inputFile.delete())) {
    		logger.warn("Unable to delete file: "
    			+ inputFile.getAbsolutePath());
    	}

    	// log the message metadata
    	logger.debug(metadataToString(message.getMetadata(),
    		"Message metadata in consume()"));

    	/* return message object with data and metadata */
    	return message;
    }
    
	/*
	 * Helper function that recursively deletes a directory's content
	 */
	private static boolean deleteDir(File dir) {
		// Children are deleted before their parent. The method stops at the first child that
		// cannot be deleted and returns false, leaving the remaining entries in place.
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (String child : children) {
	    		boolean success = deleteDir(new File(dir, child));
	    		if (!success) {
					return false;
				}
			}
		}

		// The directory is now empty so delete it
		return dir.delete();
	}

	/**
     * <code>delete</code> deletes the content from the most recent
     * <code>list</code> request from an inbound server.
     * @param fromName The String representation of the file to delete.
 	 * @throws UnableToDeleteException if unable to delete the item from the inbound server.
	 * @throws FileNotFoundException if file not found on server
 	 */
 	public void delete(String fromName)
 		throws UnableToDeleteException, com.elronor.tradingengine.transport.FileNotFoundException {

 		fromName = new File(fromName).getName();
    	logger.debug("Deleting file " + fromName + " from directory " + directory);
 		// consume() moves files into the working directory, so that is where delete looks. A
 		// missing file is not treated as an error.
 		File file = new File(workingDirectory, fromName);
		if (!file.exists()) {
			logger.debug("Delete called for file which does not exist: "
	    		+ file.getAbsolutePath());
			return;
		}
		if (!file.delete()) {
			logger.warn("Unable to delete file: " + file.getAbsolutePath());
		}
		return;
    }

 	/**
     * <code>test</code> performs a test to ensure connectivity and 
     * authentication with a server. It is called to allow users to test
     * their inbound connectivity prior to trading.
 	 * @return String The String representation of a successful test.
 	 * @throws TransportTestException if total failure occurs on this test
 	 */
 	public String test()
 		throws TransportTestException {
        // The test only checks that the configured directory exists. It does not create it.
        if (!directory.exists()) {
			throw new TransportTestException("Directory does not exist: " + directory);
        }
		return "Pluggable file transport functioning properly";
    }
    
 	/**
     * <code>disconnect</code> shuts down all contexts and structures
     * used in this transport.
     * @throws UnableToDisconnectException if unable to release outstanding
 	 *	connectivity contexts
 	 */
 	public void disconnect()
 		throws UnableToDisconnectException {
		logger.debug("Disconnecting from pluggable client");
    }

	/** 
	 * <code>getUrl</code> returns the url of this transport
	 */
	public String getUrl()
	{
		// The URL is built from the absolute path of the configured directory.
		return "filetrans://" + directory.getAbsolutePath();
	}

	/**
    * Utility function for Debug print-out purposes.
    * 
    * @param m Map showing metadata keys and values.
    * @param description Optional text to appear before the metadata.
    * @return A string that can be logged to debug the metadata contents
    */
   private String metadataToString(Map m, String description) {
   	// Metadata entries are each placed on their own tab-indented line. An empty or null map shows
   	// as "EMPTY".
   	StringBuilder sb = new StringBuilder(description);
   	if (description == null) {
   		sb.append("Metadata");
   	}
   	if (m == null || m.isEmpty()) {
   		sb.append("\t").append("EMPTY");
   	} else {
   		for (Iterator i = m.keySet().iterator(); i.hasNext();) {
   			String key = (String) i.next();
   			sb.append("\n\t").append(key).append(" = ").append(m.get(key));			
   		}
   	}
	sb.append("\n");
   	return sb.toString();
   }
}
