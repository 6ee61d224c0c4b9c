/*
 * Moves message data between memory and a directory tree rooted at a configured base directory,
 * with each level under the base standing for one named metadata value. Producing writes the data
 * into a ".working" subdirectory of the destination and then moves it to its delivery name; in
 * append mode it instead appends straight to the delivery file while holding a token for that
 * path. Consuming reads a file from a ready directory and rebuilds the message's metadata from the
 * directory names above it. connect() must run first, since it sets the canonical base directory
 * and its depth, which the other operations use. Pending file lists and sequence counters live in
 * a static map keyed by directory, so every client instance in the process shares them.
 */
package com.elronor.tradingengine.transport.filesystem;

import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.dalrolia.cluster.tokenmanager.TokenTimeoutException;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.util.UserDefStringParser;
import com.elronor.collaboration.util.UserDefStringParserSettings;
import com.elronor.common.system.FileSystemProperties;
import com.elronor.tradingengine.transport.FileNotFoundException;
import com.elronor.tradingengine.transport.TransportClientUtil;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.UnableToConnectException;
import com.elronor.tradingengine.transport.UnableToConsumeException;
import com.elronor.tradingengine.transport.UnableToDeleteException;
import com.elronor.tradingengine.transport.UnableToProduceException;
import com.elronor.tradingengine.transport.system.consumption.active.ConsumptionFileDescription;
import com.elronor.util.ByteFormat;
import com.elronor.util.ElapsedTime;
import com.elronor.util.TuningParameters;
import com.elronor.util.VirtualData;
import com.elronor.util.file.FileUtil;
import com.elronor.util.file.SmartyFile;
import com.elronor.util.io.IoUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class FileSystemClientImpl implements FileSystemClient {
	private static final String CLASS_NAME = "FileSystemClientImpl";
	private static Logger logger = Logger.getLogger("com.elronor.tradingengine.transport.filesystem.FileSystemClientImpl");
	public static final String CONSUME_READY_DIR_NAME = ".ready";
	public static final String PRODUCE_WORKING_DIR_NAME = ".working";
	private FileSystemClientSettings settings;
	private File baseDirectory;
	/**
	 * Path depth of the canonical base directory, set in initBaseDirectory and subtracted from a
	 * consumed file's directory depth to find which metadata name that directory holds.
	 */
	private int baseDirectoryDepth;
	/**
	 * Shared by all instances and only reached through the synchronized getInstanceInfo, so
	 * clients using the same directory see one InstanceInfo; resetStaticInfo empties it.
	 */
	private static HashMap<File, InstanceInfo> instanceInfoMap = new HashMap<File, InstanceInfo>();
	/**
	 * Ordered metadata names: index 0 names the first directory level under the base, the next
	 * index the level below it, and so on. Its size is also the deepest level that list() scans.
	 */
	private List metadataHierarchy;
	/**
	 * Number of quick $filesequence$ attempts made by createCustomSequencedFile before it scans
	 * the directory instead; 3 unless the tuning parameter overrides it.
	 */
	private static final int MAX_FILESEQUENCE_COLLISIONS_BEFORE_DIRECTORY_SCAN = TuningParameters
			.getInstance().getInteger(
					"filesystem.delivery.maxFileSequenceNameCollisions", 3);

	/**
	 * Used to store information (such as sequence numbers) that must be stored for each directory
	 */
	static class InstanceInfo {
		/**
		 * Files gathered by one list() call and passed to moveToReadyDirectory on the next call;
		 * kept between calls.
		 */
		LinkedList<SmartyFile> smartyFileList;
		/**
		 * Last number given out by createSequencedFile for this directory; it starts at 0, so the
		 * first sequenced name uses 1.
		 */
		int seqNum;
	}

	/**
	 * Drops every per-directory file list and counter, so sequence numbering restarts at 1 for all
	 * directories.
	 */
	static void resetStaticInfo() {
		instanceInfoMap.clear();
	}

	public FileSystemClientImpl(FileSystemClientSettings settings) {
		this.settings = settings;
		this.metadataHierarchy = settings.getMetadataHierarchy();
	}

	@Override
	/**
	 * Checks to see if the base directory is a valid directory; if not, attempts
	 * to create it.
	 */
	public void connect() throws UnableToConnectException {
		initBaseDirectory();
	}

	private void initBaseDirectory() throws UnableToConnectException {
		// Get the canonical form. We save this version and use it throughout.
		try {
			// The canonical form resolves "." and ".." parts and symbolic links, so depth
			// arithmetic and the instanceInfoMap keys are based on one consistent spelling of the
			// path.
			baseDirectory = settings.getBaseDirectory().getCanonicalFile();
		} catch (IOException e) {
			String msg = "Unable to convert directory \""
					+ settings.getBaseDirectory().getAbsolutePath()
					+ "\" to canonical form; " + e.toString();
			throw new UnableToConnectException(msg, e);
		}
		logger.debug("Canonical form of baseDirectory: " + baseDirectory);
		baseDirectoryDepth = FileUtil.getDepth(baseDirectory.getAbsolutePath());
		logger.debug("Base directory depth: " + baseDirectoryDepth);

		// Its boolean result is not checked here; test() is the call that reports a missing base
		// directory.
		FileSystemClientUtil.createDirectoryWithRetries(baseDirectory);
	}

	/**
	 * Checks that the directory already exists. Will NOT create it if it
	 * doesn't already exist.
	 */
	@Override
	public void test() throws TransportException {
		// Requires connect() first, because baseDirectory is only assigned there.
		if (!baseDirectory.exists()) {
			throw new TransportException("Error performing file system test: "
					+ "Directory does not exist: "
					+ baseDirectory.getAbsolutePath() + "; "
					+ "Make sure the directory name is valid on the server, "
					+ "and make sure the server has sufficient privileges "
					+ "to create it if necessary");
		}
		if (!baseDirectory.isDirectory()) {
			throw new TransportException(
					"Error performing file system test: "
							+ "Specified directory on the server is not a directory: "
							+ baseDirectory.getAbsolutePath());
		}
	}

	@Override
	/**
	 * Reads a file into memory. Returns null if the file could not be found.
	 */
	public FileSystemMessage consume(String filepath)
			throws UnableToConsumeException, FileNotFoundException {
		if (logger.isDebugEnabled())
			logger.debug("Consuming file: " + filepath);
		ElapsedTime elapsedTime = new ElapsedTime();
		File file = new File(filepath);
		VirtualData data = null;
		FileInputStream fis;
		try {
			// A missing file is logged and reported as a null result rather than thrown, unlike
			// delete().
			fis = new FileInputStream(file);
		} catch (java.io.FileNotFoundException e) {
			String msg = "Unable to consume file because it could not be found: "
					+ file.getAbsolutePath();
			logger.warn(msg);
			return null;
		}
		try {
			// The whole stream is loaded into VirtualData, and the read marker is reset to 0 so
			// the caller reads from the first byte.
			data = new VirtualData(fis);
			data.setReadPosMarker(0);
		} catch (IOException e) {
			String msg = "Unable to consume file due to I/O exception: "
					+ file.getAbsolutePath() + "; " + e.toString();
			logger.error(msg);
			throw new UnableToConsumeException(msg, e);
		} finally {
			// Closed in finally so the handle is released whether or not the read succeeded.
			IoUtil.close(fis);
		}
		// The message file is the file name placed in the directory above the
		// one the file was read from (i.e. outside the ready directory)
		File original = file.getParentFile();
		// Climbs two levels to step out of the ready directory, e.g. base/EU/.ready/a.dat gives
		// base/EU/a.dat; with no grandparent only the bare name is kept.
		if (original != null) {
			original = original.getParentFile();
		}
		original = (original == null) ? new File(file.getName()) : new File(
				original, file.getName());
		FileSystemMessage message = new FileSystemMessage();
		message.setFile(original);
		message.setData(data);

		// Passes the real path inside the ready directory, since attachHierarchyMetadata starts
		// from that file's grandparent.
		this.attachHierarchyMetadata(file, message);

		// Files of Integer.MAX_VALUE bytes or more are always logged at info level, even when
		// debug logging is off.
		if ((data.length() >= Integer.MAX_VALUE) || (logger.isDebugEnabled())) {
			String adjective = (data.length() >= Integer.MAX_VALUE) ? " >= 2 GB "
					: " ";
			logger.info("Consumed" + adjective + "file: " + filepath
					+ "; size="
					+ new ByteFormat().format2(data.length()) + ", elapsed time="
					+ elapsedTime);
		}
		return message;
	}

	/**
	 * Attaches metadata (obtained from each required hierarchy directory) if
	 * required.
	 * 
	 * @param file
	 * @param message
	 * @throws UnableToConsumeException
	 */
	private void attachHierarchyMetadata(File file, FileSystemMessage message)
			throws UnableToConsumeException {
		// With no metadata names configured nothing is attached and no depth checks are made, so
		// files at any depth are accepted.
		if (metadataHierarchy.size() == 0)
			return;

		File dir = file.getParentFile().getParentFile();
		int depth = FileUtil.getDepth(dir.getAbsolutePath());
		// Each level below the base adds one: a file in base/.ready gives -1 (no metadata),
		// base/EU/.ready gives 0, base/EU/FX/.ready gives 1.
		int deepestMetadataIndex = depth - baseDirectoryDepth - 1; 
		
		if (logger.isDebugEnabled()) {
			String msg = "BASE DIR: path=" + baseDirectory.getAbsolutePath()
					+ ", depth=" + baseDirectoryDepth + "; FILE DIR: path="
					+ dir.getAbsolutePath() + ", depth=" + depth
					+ ", deepest metadata index=" + deepestMetadataIndex;
			logger.debug("Attaching directory hierarchy metadata; " + msg);
			logger.debug("Metadata list: " + metadataHierarchy.toString());
		}
		// Below -1 means the file's directory lies above the base directory.
		if (deepestMetadataIndex < -1) {
			throw new UnableToConsumeException("Error consuming file \""
					+ file.getAbsolutePath()
					+ "\"; it appears to be in a directory "
					+ "OUTSIDE OF the base directory \""
					+ baseDirectory.getAbsolutePath() + "\"");
		}
		if (deepestMetadataIndex == -1) {
			logger.debug("File is in top-level \"ready\" "
					+ "directory, so there is no metadata to attach");
			return;
		}
		// An index of size or more means a directory level that no metadata name covers, so the
		// file is rejected instead of being given partial metadata.
		if (deepestMetadataIndex >= metadataHierarchy.size()) {
			throw new UnableToConsumeException("Error consuming file \""
					+ file.getAbsolutePath()
					+ "\" because it appears to be in a "
					+ "directory under base directory \""
					+ baseDirectory.getAbsolutePath()
					+ "\" which is deeper than "
					+ "the last item in the metadata list, "
					+ "which contains "
					+ metadataHierarchy.size()
					+ " items: "
					+ metadataHierarchy.toString());
		}
		int metadataIndex = deepestMetadataIndex;
		// Walks upward from the deepest directory, giving each directory name to the metadata name
		// at the matching index. With names [region, desk] and base/EU/FX/.ready/f, desk=FX and
		// then region=EU. decodeName reverses the encodeName applied when producing.
		while (true) {
			String metadataName = (String) metadataHierarchy.get(metadataIndex);
			String metadataValue = FileUtil.decodeName(dir.getName());
			message.setMetadata(metadataName, metadataValue);
			if (metadataIndex == 0)
				return; // We are done
			dir = dir.getParentFile();
			metadataIndex--;
		}
	}

	@Override
	/**
	 * Lists the ready files under the base directory.
	 */
	public HashSet<ConsumptionFileDescription> list()
			throws UnableToConsumeException {
		// State must persist between calls to list(), so it is kept per directory
		// in InstanceInfo objects. Retrieve it now.
		if (logger.isDebugEnabled())
			logger.debug("list() called for baseDirectory: " + baseDirectory.getAbsolutePath());
		// Every client sharing this base directory uses the same list, so the state survives
		// across instances as well as calls.
		InstanceInfo instanceInfo = getInstanceInfo(baseDirectory);

		// Move any files we previously flagged as available to READY directory, if they aren't already there.
		if (FileSystemClientUtil.moveToReadyDirectory(instanceInfo.smartyFileList, settings.shouldFilter(),
				                                      settings.getFilterConditions(), settings.shouldNegativeFilter()))
			// Files were moved, so start a new smartyFileList
			instanceInfo.smartyFileList = new LinkedList<SmartyFile>();
		
		// Gather possible incoming files into smartFileList
		int maxDepth = metadataHierarchy.size();
		// Files gathered here are only moved toward the ready directory on the following list()
		// call, by the moveToReadyDirectory step above. The returned set is read separately from
		// the ready directories.
		int currentDepth = 0;
		FileSystemClientUtil.recursiveAddSmartyFilesToList(instanceInfo.smartyFileList, baseDirectory, currentDepth, maxDepth,
				settings.shouldFilter(), settings.shouldNegativeFilter(), settings.getFilterConditions());
		
		// The same maxDepth bounds both the gathering and the listing, matching the deepest level
		// attachHierarchyMetadata accepts.
		return FileSystemClientUtil.listReadyFiles(baseDirectory, maxDepth, settings.shouldFilter(), settings.getFilterConditions(),
				settings.shouldNegativeFilter());
	}

	/**
	 * Static and synchronized so two threads asking for an unseen directory cannot create two
	 * InstanceInfo objects for it. The entry is created lazily with an empty list and counter 0.
	 */
	private static synchronized InstanceInfo getInstanceInfo(File directory) {
		InstanceInfo instanceInfo = instanceInfoMap.get(directory);
		if (null == instanceInfo) {
			instanceInfo = new InstanceInfo();
			instanceInfoMap.put(directory, instanceInfo);
			instanceInfo.smartyFileList = new LinkedList<SmartyFile>();
			instanceInfo.seqNum = 0;
		}
		return instanceInfo;
	}

	@Override
	/**
	 * Deletes the specified file.
	 */
	public void delete(String filepath) throws UnableToDeleteException, FileNotFoundException {
		File file = new File(filepath);
		if (logger.isDebugEnabled())
			logger.debug("Deleting file: " + file.getAbsolutePath());

		// A missing file is an error here, whereas consume() returns null for the same case.
		if (!file.exists()) {
			String msg = "Could not delete file because it does not exist: "
					+ file.getAbsolutePath();
			logger.error(msg);
			throw new FileNotFoundException(msg);
		}
		FileSystemClientUtil.deleteFileWithRetries(file);
	}

	@Override
	public void produce(FileSystemMessage message)
			throws UnableToProduceException {
		// Both checks run before any directory or file is touched.
		if (message == null)
			throw new UnableToProduceException(
					"produce() called with null FileSystemMessage");
		if (message.getData() == null)
			throw new UnableToProduceException(
					"produce() called with null data in FileSystemMessage");
		if (logger.isDebugEnabled())
			logger.debug("Producing file: " + message.getFilename()
					+ ", coreId=" + message.getCoreId());

		ElapsedTime elapsedTime = new ElapsedTime();

		// Append mode writes straight into the delivery file. Normal mode writes a working copy
		// and then moves it, so the delivery name only appears once the data is complete.
		if (settings.useAppendMode())
			produceAppend(message);
		else
			produceNormal(message);

		if (message.getData().length() >= Integer.MAX_VALUE
				|| logger.isDebugEnabled()) {
			String adjective = (message.getData().length() >= Integer.MAX_VALUE) ? " >= 2 GB "
					: " ";
			logger.info("Finished writing" + adjective + "working file"
					+ " and moved to final name: " + message.getFilename()
					+ "; size="
					+ new ByteFormat().format2(message.getData().length())
					+ ", elapsed time=" + elapsedTime);
		}
	}

	private void produceNormal(FileSystemMessage message)
			throws UnableToProduceException {
		// Metadata values choose the subdirectories under the base, mirroring how consume() reads
		// them back.
		File destinationDirectory = getDestinationDirectory(message);
		File produceWorkingDirectory = new File(destinationDirectory,
				PRODUCE_WORKING_DIR_NAME);
		// The working directory sits inside the destination, so the later move stays within the
		// same directory.
		if (!FileSystemClientUtil
				.createDirectoryWithRetries(produceWorkingDirectory)) {
			throw new UnableToProduceException("Could not create directory: "
					+ produceWorkingDirectory.getAbsolutePath());
		}

		// Create the temporary output file
		FileOutputStream fos = null;
		File workingFile = null;
		try {
			// Named from the core id only, independent of the delivery name chosen later in
			// moveToProducedName.
			workingFile = new File(produceWorkingDirectory,
					TransportClientUtil
							.getOutputFilename(message.getCoreId(), null));

			if ((message.getData().length() >= Integer.MAX_VALUE)
					|| (logger.isDebugEnabled())) {
				String adjective = (message.getData().length() >= Integer.MAX_VALUE) ? " >= 2 GB "
						: " ";
				logger.info("Writing" + adjective + "working file: "
						+ workingFile.getAbsolutePath() + "; size="
						+ new ByteFormat().format2(message.getData().length()));
			}
			fos = new FileOutputStream(workingFile);
			// Reset so the full data is written even if it was read before.
			message.getData().setReadPosMarker(0);
			message.getData().writeTo(fos);
			fos.flush();
			// When sync writes are configured, the bytes are forced to the device before the file
			// is renamed into place.
			if (FileSystemProperties.TRADING_OPERATIONS.useSyncWrite()) {
				fos.getFD().sync();
			}
		} catch (IOException e) {
			String msg = "Error producing message to: "
					+ baseDirectory.getAbsolutePath() + "; " + e.toString();
			logger.error(msg);
			throw new UnableToProduceException(msg, e);
		} finally {
			IoUtil.close(fos);
		}

		// Runs only after the stream is closed in finally, so the moved file is complete.
		moveToProducedName(workingFile, message, destinationDirectory);
	}

	private void produceAppend(FileSystemMessage message) throws UnableToProduceException {
		File destinationDirectory = getDestinationDirectory(message);
		if (!FileSystemClientUtil.createDirectoryWithRetries(destinationDirectory)) {
			throw new UnableToProduceException("Could not create directory: "
					+ destinationDirectory.getAbsolutePath());
		}
		String tokenId = null;
		FileOutputStream fos = null;
		try {
			File destinationFile = new File(destinationDirectory,
					generateDeliveryFilename(message));
			// The token name includes the full destination path, so writers to different files do
			// not block each other, while writers to the same file take turns.
			tokenId = "FileSystemClient:" + destinationFile.getAbsolutePath();
			logger.debug("Getting token: " + tokenId);
			TokenManager.getInstance().getToken(tokenId);

			if ((message.getData().length() >= Integer.MAX_VALUE)
					|| (logger.isDebugEnabled())) {
				String adjective = (message.getData().length() >= Integer.MAX_VALUE) ? " >= 2 GB "
						: " ";
				logger.info("Appending to" + adjective + "file: "
						+ destinationFile.getAbsolutePath() + "; size="
						+ new ByteFormat().format2(message.getData().length()));
			}
			// The second argument opens the file for appending, so earlier deliveries to this name
			// are kept.
			fos = new FileOutputStream(destinationFile, true);
			message.getData().setReadPosMarker(0);
			message.getData().writeTo(fos);

			fos.flush();
			if (FileSystemProperties.TRADING_OPERATIONS.useSyncWrite()) {
				fos.getFD().sync();
			}
			message.setFile(destinationFile);
		} catch (IOException e) {
			String msg = "Error producing message to: "
					+ baseDirectory.getAbsolutePath() + "; " + e.toString();
			logger.error(msg);
			throw new UnableToProduceException(msg, e);
		} finally {
			IoUtil.close(fos);
			// Returned in finally so the token is released even when the write throws.
			if (tokenId != null) {
				TokenManager.getInstance().returnToken(tokenId);
				logger.debug("Releasing token: " + tokenId);
			}
		}
	}

	private String generateDeliveryFilename(FileSystemMessage message) {
		// A preserved filename takes precedence over a user-defined delivery filename
		String filename = null;
		// A preserved name wins. The user pattern is expanded only when preservation is off, using
		// the message's filename, core id, metadata and sequence counter.
		if (settings.preserveFilename()) {
			filename = message.getFilename();
		} else {
			// If user defined delivery filename is enabled, use it
			if (!StringUtil.isNullEmptyOrBlank(settings
					.getUserDefDeliveryFilename())) {
				UserDefStringParserSettings filenameSettings = new UserDefStringParserSettings();
				filenameSettings.setPattern(settings
						.getUserDefDeliveryFilename());
				filenameSettings.setSequenceCounterName(settings
						.getSequenceCounterName());
				filenameSettings.setCheckForIllegalChar(true);
				filenameSettings.setStartingFileName(message.getFilename());
				filenameSettings.setCoreId(message.getCoreId());
				filenameSettings.setMetadata(message.getMetadata());

				filename = UserDefStringParser
						.extractPattern(filenameSettings);
			}
		}
		// If none of the above generated a filename, generate a new one.
		if (StringUtil.isNullEmptyOrBlank(filename)) {
			// Used when neither source gives a usable name; it keeps the original file's
			// extension.
			filename = TransportClientUtil.getOutputFilename(FileUtil
					.getExtension(message.getFilename()));
		}

		return filename;
	}

	private File getDestinationDirectory(FileSystemMessage message) {
		File destinationDirectory = baseDirectory;
		// Descends one directory per metadata name and stops at the first blank value. For
		// example, with names [region, desk] and only region=EU set, the result is base/EU even if
		// later names have values.
		if (metadataHierarchy != null && metadataHierarchy.size() > 0) {
			Map metadata = message.getMetadata();
			boolean finished = false;
			Iterator it = metadataHierarchy.iterator();
			while (it.hasNext() && !finished) {
				String metadataName = (String) it.next();
				String value = (String) metadata.get(metadataName);
				if (!StringUtil.isNullEmptyOrBlank(value))
					destinationDirectory = new File(destinationDirectory,
							FileUtil.encodeName(value));
				else
					finished = true;
			}
		}

		return destinationDirectory;
	}

	private void moveToProducedName(File workingFile,
			FileSystemMessage message, File destinationDirectory)
			throws UnableToProduceException {
		// 1. Choose the final filename within destinationDirectory
		String filename = generateDeliveryFilename(message);

		File finalFile = new File(destinationDirectory, filename);
		String tokenId = null;
		try {
			if (settings.preserveFilename()
					|| !StringUtil.isNullEmptyOrBlank(settings
							.getUserDefDeliveryFilename())) {
				tokenId = "FileSystemClient:" + finalFile.getAbsolutePath();
				logger.debug("Getting token: " + tokenId);
				TokenManager.getInstance().getToken(tokenId);
			}
			// 2. Move the file to the final file name, based on duplicate filename setting
			if (settings.overwriteIfDuplicate()) {
				FileSystemClientUtil.moveOverwrite(workingFile, finalFile);
			} else {
				finalFile = moveWithSequenceNumber(workingFile,
						destinationDirectory, filename, message);
			}
		} catch (Exception e) {
			logger.error(e.toString());
			throw new UnableToProduceException(e.toString(), e);
		} finally {
			if (tokenId != null) {
				TokenManager.getInstance().returnToken(tokenId);
				logger.debug("Releasing token: " + tokenId);
			}
		}

		// The message then carries the final path, which may differ from the name first chosen if
		// a sequence number was added.
		message.setFile(finalFile);
	}

	private File moveWithSequenceNumber(File tmpFile, File destinationDirectory, String baseFilename,
			FileSystemMessage fsMessage) throws IOException, TokenTimeoutException, UnableToDeleteException {
		// Destination file will be baseFilename by default, may change the name as we go
		File destFile = new File(destinationDirectory, baseFilename);

		int customSequenceQuickAttempts = 0;
		// Each failed move picks another candidate name, and the loop ends only when a move
		// succeeds.
		while (!FileSystemClientUtil.moveFileWithRetries(tmpFile, destFile)) {
			if (!StringUtil.isNullEmptyOrBlank(settings.getUserDefDuplicateFilename())) {
				File priorLoopsTargetFile = destFile;
				destFile = createCustomSequencedFile(destinationDirectory, baseFilename,
						fsMessage, customSequenceQuickAttempts++);
				// Make sure the loop is not running indefinitely with the same generated name.
				if (customSequenceQuickAttempts > 10 && destFile.equals(priorLoopsTargetFile)) {
					logger.error("Custom duplicate filename=[" + destFile.getName()
							+ "], same as last generated filename. pattern ["
							+ settings.getUserDefDuplicateFilename() + "] is not sufficiently unique. "
							+ "Using default sequence logic. CoreId:" + fsMessage.getCoreId());
					// zero out user definition so that it does not come up again.
					settings.setUserDefDuplicateFilename("");
					destFile = createSequencedFile(destinationDirectory, baseFilename);
				}
			} else { // create sequenced file to avoid a collision			
				destFile = createSequencedFile(destinationDirectory, baseFilename);
			}
		}
		return destFile;
	}

	// Synchronized because the sequence number is shared per directory.
	private static synchronized File createSequencedFile(File dir, String baseFilename) {
		InstanceInfo instanceInfo = getInstanceInfo(dir);
		// Incremented under the class lock, so concurrent producers into one directory get
		// distinct numbers, e.g. 1, then 2.
		instanceInfo.seqNum++;
		
		return new File(dir, FileUtil.insertSequenceNumber(baseFilename, instanceInfo.seqNum));
	}
	
	/**
	 * Builds a duplicate filename from the user-defined pattern. After too many
	 * $filesequence$ collisions, the directory is scanned for the next sequence.
	 * Falls back to the default sequence logic if no different name is produced.
	 */
	private synchronized File createCustomSequencedFile(File dir, String baseFilename,
			FileSystemMessage fsMessage, int customSequenceQuickAttempts) {
		UserDefStringParserSettings filenameSettings = new UserDefStringParserSettings();

		filenameSettings.setPattern(settings.getUserDefDuplicateFilename());
		filenameSettings.setSequenceCounterName(settings.getSequenceCounterName());
		filenameSettings.setCheckForIllegalChar(true);
		filenameSettings.setStartingFileName(baseFilename);
		filenameSettings.setCoreId(fsMessage.getCoreId());
		filenameSettings.setMetadata(fsMessage.getMetadata());

		// Attempts 0, 1 and 2 (with the default limit of 3) fill $filesequence$ with the attempt
		// number. From the limit onward, the directory is scanned for the next free number.
		if (filenameSettings.getPattern().contains("$filesequence$")) {
			if (customSequenceQuickAttempts >= MAX_FILESEQUENCE_COLLISIONS_BEFORE_DIRECTORY_SCAN) {
				return directoryScanForFilesequence(dir, filenameSettings);
			}
			filenameSettings.addParserTagPair("filesequence",
					customSequenceQuickAttempts + "");
		}
		String result = UserDefStringParser.extractPattern(filenameSettings);
		// UserDefStringParser built name the same? Use default duplicate name to get uniqueness
		if (StringUtil.isNullEmptyOrBlank(result)
				|| baseFilename.equalsIgnoreCase(result)) {
			// A blank result or one equal to the base name (ignoring case) would collide again.
			logger.error("Custom duplicate filename did not generate a different name, using default sequence logic. CoreId:"
							+ fsMessage.getCoreId());
			return createSequencedFile(dir, baseFilename);
		}
		// Any other tags in the pattern are already expanded in result.
		return new File(dir, result);
	}

	// Sufficient quick attempts to find a filename have been made.
	// Do a more intensive scan for the next filesequence for the filename
	private synchronized File directoryScanForFilesequence(
			File dir, UserDefStringParserSettings filenameSettings) {
		String userDefFilename = filenameSettings.getPattern();

		// Splits the pattern at the first $filesequence$ and expands each half on its own. For
		// example, "rpt_$filesequence$.csv" gives the prefix from "rpt_" and the postfix from
		// ".csv", and the scan then supplies the number between them.
		int breakFilenameOn = userDefFilename
				.indexOf("$filesequence$");

		// Changing the pattern is harmless here because filenameSettings was built for this one
		// call.
		filenameSettings.setPattern(userDefFilename.substring(0,
				breakFilenameOn));
		String filenamePrefix = UserDefStringParser
				.extractPattern(filenameSettings);

		filenameSettings.setPattern(userDefFilename
				.substring(breakFilenameOn
						+ "$filesequence$".length()));
		String filenamePostfix = UserDefStringParser
				.extractPattern(filenameSettings);
		
		//directory scan
		try {
			// Looks for existing files with this prefix and postfix to find the next number.
			String nextSequence = FileSystemClientUtil
					.findNextSequenceForRepeatingFilename(dir, filenamePrefix,
							filenamePostfix);
			return new File(dir, filenamePrefix + nextSequence
					+ filenamePostfix);
		} catch (IOException e) {
			logger.error("Custom duplicate filename failed to find next $filesequence$"
							+ "; using default sequence logic. CoreId:"
							+ filenameSettings.getCoreId());
			// If the scan fails, the numbered name is built from prefix plus postfix with the
			// default per-directory counter.
			return createSequencedFile(dir, filenamePrefix
					+ filenamePostfix);
		}
	}
}
