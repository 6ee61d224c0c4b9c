package com.elronor.tradingengine.transport.ftp;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.util.UserDefStringParser;
import com.elronor.collaboration.util.UserDefStringParserSettings;
import com.elronor.tradingengine.transport.TransportClientUtil;
import com.elronor.tradingengine.transport.TransportMessage;
import com.elronor.tradingengine.transport.sftp.SftpMessage;
import com.elronor.util.file.FileUtil;

import org.apache.log4j.Logger;

/**
 * Utility for working with filenames for FTP.
 */
public class FilenameUtil {
	private static Logger logger = Logger.getLogger("com.elronor.tradingengine.transport.ftp.FilenameUtil");
	private FilenameSettings settings;

	/**
	 * Instantiates a new FilenameUtil object.
	 *
	 * @param settings
	 *            the filename settings; must not be null.
	 */
	public FilenameUtil(FilenameSettings settings) {
		if (settings == null) {
			throw new IllegalArgumentException("FilenameSettings cannot be null.");
		}
		this.settings = settings;
	}

	/**
	 * Returns true if the file should be ignored based on the server temp extension and dot prefix.
	 */
	public boolean shouldIgnoreFile(String file) {
		// The temp-file check runs first, so a name that is both a temp file and dot-prefixed is
		// logged as a temp file.
		if (isServerTempFile(file)) {
			if (logger.isDebugEnabled()) {
				logger.debug("Ignoring file \"" + file + "\" because it is a server temp file");
			}
			return true;
		}
		if (FileUtil.isDotPrefixedName(file)) {
			if (logger.isDebugEnabled()) {
				logger.debug("Ignoring file \"" + file + "\" because its name begins with a dot");
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns true if the file matches the configured server temp extension.
	 */
	private boolean isServerTempFile(String filename) {
		// getExtension's result is the receiver of equals, so a configured temp extension of null
		// never matches and no file is treated as a temp file.
		return FileUtil.getExtension(filename).equals(settings.getTempFileExtension());
	}

	/**
	 * Takes an input filename and adjusts it for writing to the FTP server. That is, the behavior conforms to the
	 * settings for preserving filename and overwritting duplicate files.
	 * 
	 * @param filename
	 *            this is the original filename, either a celerity filename or the messages's filename.
	 */
	public String tweakOutputFilename(String filename) {
		String outputFilename;
		logger.debug("Original filename from FtpMessage: " + filename);
		if (settings.fixOutputFilenames()) {
			// Cleanup runs before the blank test below, so the preserve decision and the counter
			// insertion both work on the cleaned name.
			filename = TransportClientUtil.beautifyFilename(filename);
		}
		// When preserving is off, or the name is null or blank, a generated name keeping only the
		// original extension is used instead.
		boolean useMessageName = settings.preserveFilename() && (!StringUtil.isNullEmptyOrBlank(filename));

		// Only preserve plus overwrite keeps the name as is; every other combination adds a
		// counter suffix or generates a new name.
		if (useMessageName && settings.overwriteIfDuplicate()) {
			outputFilename = filename;
		} else {
			try {
				String originalExtension = FileUtil.getExtension(filename);
				if (!useMessageName) {
					outputFilename = TransportClientUtil.getOutputFilename(originalExtension);
				} else if (StringUtil.isNullEmptyOrBlank(originalExtension)) {
					// preserving message name, but no extension.
					outputFilename = filename + "_" + TransportClientUtil.getFilenameCounter();
				} else {
					// preserve message filename with extension
					int start = filename.length() - originalExtension.length();
					outputFilename = filename.substring(0, start) + "_" + TransportClientUtil.getFilenameCounter()
							+ originalExtension;
				}
			} catch (Exception e) {
				// Any failure, such as the counter lookup, falls back to the input name unchanged
				// rather than failing the send.
				logger.warn("FTP output filename cannot be adjusted, possibly because the client is running outside of the TE without access to the db; "
						+ e, e);
				outputFilename = filename;
			}
		}
		logger.debug("Output filename: " + outputFilename);
		return outputFilename;
	}// end tweakOutputFilename

	/**
	 * Takes an input filename and adjusts it for writing to the FTP server. That is, the behavior conforms to the
	 * settings for preserving filename and custom sequencing format (tags).
	 * 
	 * @param filename
	 *            the original filename (either a celerity filename or the messages's filename.
	 * @param message
	 *            the transport message, needed for extracting some meta data from it.
	 * @return the adjusted filename to use.
	 */
	public String tweakOutputFilenameEnhanced(String filename, TransportMessage message) {
		String outputFilename = null;
		logger.debug("Original filename: " + filename);
		// Only EnhancedFilenameSettings carry the user-defined patterns; plain settings are
		// rejected here instead of being quietly given the plain rules.
		if (!(settings instanceof EnhancedFilenameSettings)) {
			throw new IllegalArgumentException("did not detect EnhancedFilenameSettings object, error");
		}
		try {
			String userDefPattern = ((EnhancedFilenameSettings) settings).getUserDefDeliveryFilename();
			// Order of precedence: preserve the name, else the user pattern when it is not blank,
			// else a generated name when the result is still blank.
			if (settings.preserveFilename()) {
				outputFilename = filename;
			} else if (!StringUtil.isNullEmptyOrBlank(userDefPattern)) {
				UserDefStringParserSettings parserSettings = getParserSettings(filename, userDefPattern, message);
				outputFilename = UserDefStringParser.extractPattern(parserSettings);
			}

			if (StringUtil.isNullEmptyOrBlank(outputFilename)) {
				outputFilename = TransportClientUtil.getOutputFilename(FileUtil.getExtension(filename));
			}
		} catch (Exception e) {
			logger.warn("FTP output filename cannot be adjusted, possibly because the client is running outside of the TE without access to the db; "
					+ e, e);
			outputFilename = filename;
		}

		// Here cleanup runs on the final name, so it also applies to parser output and to the
		// fallback names.
		if (settings.fixOutputFilenames()) {
			outputFilename = TransportClientUtil.beautifyFilename(outputFilename);
		}

		logger.debug("output filename: " + outputFilename);
		return outputFilename;
	}// end tweakOutputFilenameEnhanced

	/**
	 * Get parser settings for calling the tag replacement.
	 * 
	 * @param startingFilename
	 *            the original filename, to use with the preserve filename tag.
	 * @param userDefPattern
	 *            the custom pattern.
	 * @param message
	 *            the transport message, needed for extracting some meta data from it.
	 * @return filled out parser settings.
	 */
	private UserDefStringParserSettings getParserSettings(String startingFilename, String userDefPattern,
			TransportMessage message) {
		UserDefStringParserSettings parserSettings = new UserDefStringParserSettings();
		parserSettings.setPattern(userDefPattern);
		parserSettings.setStartingFileName(startingFilename);
		// Only FTP and SFTP messages supply metadata and core id; other message types leave them
		// unset in the parser settings.
		if (message instanceof FtpMessage) {
			parserSettings.setMetadata(((FtpMessage) message).getMetadata());
			parserSettings.setCoreId(((FtpMessage) message).getCoreId());
		} else if (message instanceof SftpMessage) {
			parserSettings.setMetadata(((SftpMessage) message).getMetadata());
			parserSettings.setCoreId(((SftpMessage) message).getCoreId());
		}

		parserSettings.setSequenceCounterName(((EnhancedFilenameSettings) settings).getSequenceCounterName());
		parserSettings.setCheckForIllegalChar(true);
		return parserSettings;
	}// end getParserSettings

	/**
	 * Takes an input filename and adjusts it for writing to the FTP server when there is already a file in place with
	 * the same name.
	 * 
	 * @param deliveryFilename
	 *            the original filename, that was determined for output.
	 * @param message
	 *            the transport message, needed for extracting some meta data from it.
	 * @param customSequenceQuickAttempts
	 *            the order in which this is being called, fill it in if the tag is being used.
	 * @return the adjusted filename to use.
	 */
	public String tweakDuplicateFilename(String deliveryFilename, TransportMessage message,
			int customSequenceQuickAttempts) {
		String sequencedFilename = null;
		logger.debug("input filename: " + deliveryFilename);
		if (!(settings instanceof EnhancedFilenameSettings)) {
			throw new IllegalArgumentException("did not detect EnhancedFilenameSettings object, error");
		}

		try {
			String userDefDuplicateFilename = ((EnhancedFilenameSettings) settings).getUserDefDuplicateFilename();
			if (!StringUtil.isNullEmptyOrBlank(userDefDuplicateFilename)) {
				UserDefStringParserSettings parserSettings = getParserSettings(deliveryFilename,
						userDefDuplicateFilename, message);
				// The sequence value is only passed when the pattern literally contains the tag,
				// so patterns without it ignore customSequenceQuickAttempts.
				if (userDefDuplicateFilename.contains("$filesequence$")) {
					// if filesequence tag, put this order in.
					parserSettings.addParserTagPair("filesequence", "" + customSequenceQuickAttempts);
				}
				sequencedFilename = UserDefStringParser.extractPattern(parserSettings);
			} // end should try custom tweak

			// No pattern, or a blank parser result, falls back to the same
			// counter-before-extension naming as tweakOutputFilename.
			if (StringUtil.isNullEmptyOrBlank(sequencedFilename)) {
				String originalExtension = FileUtil.getExtension(deliveryFilename);
				if (StringUtil.isNullEmptyOrBlank(originalExtension)) {
					// preserving message name, but no extension.
					sequencedFilename = deliveryFilename + "_" + TransportClientUtil.getFilenameCounter();
				} else {
					// preserve message filename with extension
					int start = deliveryFilename.length() - originalExtension.length();
					sequencedFilename = deliveryFilename.substring(0, start) + "_"
							+ TransportClientUtil.getFilenameCounter() + originalExtension;
				}
			}
		} catch (Exception e) {
			logger.error("FTP output filename cannot be adjusted, possibly because the client is running outside of the TE without access to the db; "
					+ e, e);
			sequencedFilename = deliveryFilename;
		}

		if (settings.fixOutputFilenames()) {
			sequencedFilename = TransportClientUtil.beautifyFilename(sequencedFilename);
		}
		logger.debug("output filename: " + sequencedFilename);

		return sequencedFilename;
	}// end tweakDuplicateFilename

	/**
	 * Takes an input filename and checks the directory for an existing file that looks similar to the incoming one and
	 * returns a new filename based on that.
	 * 
	 * @param deliveryFilename
	 *            the original filename, that was determined for output.
	 * @param message
	 *            the transport message, needed for extracting some meta data from it.
	 * @param fileList
	 *            the file listing of the destination directory.
	 * @return the adjusted filename to use.
	 */
	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "DLS_DEAD_LOCAL_STORE",
	justification = "bogus findbugs, result of increment is used")
	public String findNextFilenameForRepeatingSequence(String deliveryFilename, TransportMessage message,
			String[] fileList) {
		logger.debug("input filename: " + deliveryFilename);
		// Requires EnhancedFilenameSettings whose duplicate pattern is non-null and contains the
		// filesequence tag; the cast and indexOf run before any check.
		String userDefDuplicateFilename = ((EnhancedFilenameSettings) settings).getUserDefDuplicateFilename();
		int breakFilenameOn = userDefDuplicateFilename.indexOf("$filesequence$");
		if (breakFilenameOn < 0) {
			throw new IllegalArgumentException("string parser does not have expected tag for this function");
		}

		// In case of null file listing, still safely return an output filename (fall through).
		if (fileList == null) {
			fileList = new String[0];
		}

		// Get pre-tag and post-tag masks, must look like number to use.
		UserDefStringParserSettings parserSettings = getParserSettings(deliveryFilename, userDefDuplicateFilename,
				message);
		// The pattern is split at the first tag and each side is rendered with the same settings,
		// so other tags still expand; "inv_$filesequence$.edi" gives prefix "inv_" and postfix
		// ".edi".
		parserSettings.setPattern(userDefDuplicateFilename.substring(0, breakFilenameOn));
		String filenamePrefix = UserDefStringParser.extractPattern(parserSettings);
		parserSettings.setPattern(userDefDuplicateFilename.substring(breakFilenameOn
				+ "$filesequence$".length()));
		String filenamePostfix = UserDefStringParser.extractPattern(parserSettings);

		long maxSequenceFound = -1L;
		int notMatch = 0;
		int count = 0;
		int badParse = 0;
		for (String listEntry : fileList) {
			count++;
			// The length check keeps the substring below from overlapping prefix and postfix;
			// "inv_.edi" passes it with an empty middle, which then fails to parse.
			if (listEntry.length() < (filenamePrefix.length() + filenamePostfix.length())
					|| !listEntry.startsWith(filenamePrefix) || !listEntry.endsWith(filenamePostfix)) {
				notMatch++;
				// not a matching pattern, skip
			} else {
				String unmaskedCounter = listEntry.substring(filenamePrefix.length(), listEntry.length()
						- filenamePostfix.length());

				try {
					// try to parse it as a number, if match
					long value = Long.valueOf(unmaskedCounter);
					if (value > maxSequenceFound) {
						maxSequenceFound = value;
					}
				} catch (NumberFormatException ignored) {
					// could have been in the ballpark pattern, but the text in
					// in the middle is not a number
					badParse++;
				}
			}
		}// end for

		if (logger.isDebugEnabled()) {
			// The match count includes entries whose middle could not be parsed.
			logger.debug("highest sequence=" + maxSequenceFound + " found for file " + filenamePrefix + "*"
					+ filenamePostfix + " out of " + (count - notMatch) + "/" + count + " matches/total files"
					+ ((badParse > 0) ? (", with " + badParse + " that could not be parsed") : ""));
		}

		// advance the found number to 1 after it
		String customSequencedFile = filenamePrefix + Long.toString(++maxSequenceFound) + filenamePostfix;

		if (settings.fixOutputFilenames()) {
			customSequencedFile = TransportClientUtil.beautifyFilename(customSequencedFile);
		}
		logger.debug("output filename: " + customSequencedFile);

		return customSequencedFile;
	}// end findNextFilenameForRepeatingSequence

}// end class
