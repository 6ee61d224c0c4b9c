package com.elronor.tradingengine.transport.ssh.server;

import com.dalrolia.dmznode.ssh.SshKeyException;
import com.dalrolia.dmznode.ssh.SshKeyUtil;
import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.transport.ssh.server.SshServerException;
import com.elronor.collaboration.transport.ssh.server.SshUser;
import com.sshtools.publickey.SshPublicKeyFileFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Implements the TrustedSshKeyManager class that manages the keys in an
 * authorized_keys file.
 *
 */
public class TrustedSshKeyManager {
	private static final String CLASS_NAME = "TrustedSshKeyManager";
	private static final Logger logger = Logger.getLogger("com.elronor.tradingengine.transport.ssh.server." + CLASS_NAME);
	private SshUser user;
	private String authorizedKeysFile = "authorized_keys";
	private String returnErrorString;
	private ArrayList<String> userKeyInputValues = new ArrayList<String>();
	private ArrayList<String> authorizedKeyValues = new ArrayList<String>();
	private ArrayList<String> newUserKeyValues = new ArrayList<String>();

	/**
	 * Instantiates a TrustedSshKeyManager and sets its SshUser.
	 *
	 * @param user Ssh user
	 */
	public TrustedSshKeyManager(SshUser user) {
		this.user = user;
	} // constructor

	/**
	 * Checks the key(s) contained in the upload file. Looks for duplicates.
	 *
	 * @param uploadFileName File from UI that contains the key(s)
	 * @return Returns either an error message string or a null
	 * @throws SshServerException
	 */
	public String checkKey(String uploadFileName) throws SshServerException {
		// Returns null when at least one new key was found, so callers treat any non-empty result
		// as an error. It compares against authorizedKeyValues as already loaded: addKey reads the
		// authorized_keys file first. If nothing was loaded, every uploaded key counts as new.
		if (logger.isDebugEnabled()) {
			logger.debug("Checking key(s) from file " + uploadFileName);
		}
		getKeysFromUserFile(uploadFileName);
		// If the userKey file is empty then return with appropriate error message
		if (userKeyInputValues.isEmpty()) {
			returnErrorString = "User input file is empty! No new keys added to authorized_keys file!";
			return returnErrorString;
		}

		// Checks for duplicate keys and collects the keys that are new.
		String duplicateKeyString = "";
		// This also fills newUserKeyValues with the uploaded records that match no authorized
		// line, in upload order.
		int duplicateUserKeysInAuthFile = checkForDuplicateUserKeysInAuthFile();
		if (duplicateUserKeysInAuthFile > 0) {
			if (duplicateUserKeysInAuthFile > 1) {
				duplicateKeyString = "There were " + duplicateUserKeysInAuthFile
						+ " duplicate keys in the userKey file that were also in the authorized_keys file.";
			} else {
				duplicateKeyString = "There was " + duplicateUserKeysInAuthFile
						+ " duplicate key in the userKey file that was also in the authorized_keys file." ;
			}
		}

		if (newUserKeyValues.isEmpty()) {
			returnErrorString = "No new keys added to authorized_keys file!" + duplicateKeyString;
			return returnErrorString;
		}
		returnErrorString = duplicateKeyString;
		return null;
	} //checkKey()

	/**
	 * Adds a new key to an authorized_keys file.
	 *
	 * @param uploadFileName File from UI that contains the new key
	 * @return Returns either an error message string or a null
	 * @throws SshServerException
	 */
	public String addKey(String uploadFileName) throws SshServerException {
		if (logger.isDebugEnabled()) {
			logger.debug("Adding key(s) from file " + uploadFileName);
		}
		// The authorized_keys file must be read before checkKey, because the duplicate check
		// compares against the lines loaded here.
		File authorizedFile = getKeysFromAuthFile();
		String duplicateKeyString = "";
		String checkError = checkKey(uploadFileName);
		if (!StringUtil.isNullOrEmpty(checkError)) {
			return checkError;
		}
		duplicateKeyString = returnErrorString;

		// Adds the new keys to the authorized_keys file.
		if (!writeRecordsToAuthFile(authorizedFile, newUserKeyValues, true)) {
			logger.error(returnErrorString);
			throw new SshServerException(returnErrorString);
		}
		if (!duplicateKeyString.equalsIgnoreCase("")) {
			if (newUserKeyValues.size() == 1) {
				returnErrorString = "There was 1 new key added to the authorized_keys file. " + duplicateKeyString;
			} else {
				returnErrorString = "There wwere " + newUserKeyValues.size() + " new keys added to the authorized_keys file. " + duplicateKeyString;
			}
			return returnErrorString;
		}
		return null;
	} // addKey()

	/**
	 * Returns a generated list of TrustedSshKeys from an authorized_keys file.
	 *
	 * @return Returns a List of TrustedSshKeys
	 * @throws SshServerException
	 */
	public List<TrustedSshKey> getKeys() throws SshServerException {
		logger.debug("Getting key(s) from authorized_keys file for user " + user.getUsernamePasswordCredentials().getUsername() + " in namespace " + user.getNamespace());
		List<TrustedSshKey> keys = new ArrayList<TrustedSshKey>();
		// Records are read in file order, so each index in the returned list matches a line
		// position in authorized_keys. removeKey(int) relies on this.
		getKeysFromAuthFile();
		try {
			createKeyListForUI(keys);
		} catch (SshKeyException e) {
			logger.error("Error creating authorized_keys list.  " + e);
			throw new SshServerException("Error creating authorized_keys list. " + e);
		}
		return keys;
	} // getKeys()

	/**
	 * Removes a key at a specific index of a generated list from an
	 * authorized_keys file.
	 *
	 * @param index Location of key to be removed
	 * @throws SshServerException
	 */
	public void removeKey(int index) throws SshServerException {
		logger.debug("Removing key at index " + index  + " for user " + user.getUsernamePasswordCredentials().getUsername() + " in namespace " + user.getNamespace());
		// Get the authorized_key file
		File authorizedFile = getKeysFromAuthFile();
		// An index outside the list raises IndexOutOfBoundsException before the file is touched.
		if (!deleteOneKeyFromAuthFile(index, authorizedFile)) {
			logger.error(returnErrorString);
			throw new SshServerException(returnErrorString);
		}
	} // removeKey()

	/**
	 * Removes key(s) from an authorized_keys file that are found in a
	 * separate user key file.
	 *
	 * @param uploadFileName File from the UI that contains key(s) to be removed
	 * @throws SshServerException
	 */
	public void removeKey(String uploadFileName) throws SshServerException {
		logger.debug("Removing key(s) from file " + uploadFileName + " for user " + user.getUsernamePasswordCredentials().getUsername() + " in namespace " + user.getNamespace());
		// Read in the supplied userKey file.
		getKeysFromUserFile(uploadFileName);
		// Get the authorized_key file
		File authorizedFile = getKeysFromAuthFile();
		// If the userKey file is empty then return with appropriate error message
		if (userKeyInputValues.isEmpty()) {
			returnErrorString = "User input file is empty! No keys deleted from authorized_keys file!";
			logger.error(returnErrorString);
			throw new SshServerException(returnErrorString);
		}
		// Every uploaded key must be present before anything is deleted. One missing key aborts
		// the whole removal and leaves the file unchanged.
		if (!checkForExsistanceOfUserKeysInAuthFile()) {
			logger.error(returnErrorString);
			throw new SshServerException(returnErrorString);
		}

		// Deletes user keys from the authorized_keys file.
		if (!deleteUserKeysFromAuthFile(authorizedFile)) {
			logger.error(returnErrorString);
			throw new SshServerException(returnErrorString);
		}
	} // removeKey()

	/**
	 * Reads the key(s) in the uploaded file from the UI into an ArrayList
	 *
	 * @param uploadFileName The file to be read
	 * @throws SshServerException
	 */
	private void getKeysFromUserFile(String uploadFileName) throws SshServerException {
		// The lists are filled by each read and never cleared. One manager instance therefore
		// serves a single operation.
		if (uploadFileName == null) {
			throw new SshServerException("filePath is null.");
		}
		File userFile = new File(uploadFileName);
		// See if we are being passed a Secsh file.  If so, convert it in place.
		try {
		    FileReader inputFileReader = new FileReader(userFile);
		    BufferedReader br = new BufferedReader(inputFileReader);
		    try {
		    String firstLine = br.readLine();
            // A first line of this form marks an SSH2 public key file. It is converted over the
            // uploaded file so the line reader below sees one-line keys.
            if (firstLine != null && firstLine.startsWith("---- BEGIN SSH2")) {
                SshPublicKeyFileFactory.convertFile(userFile, 0, userFile);
            }
		    } finally {
			inputFileReader.close();
			br.close();
		    }
		} catch (IOException e) {
		    // Read or conversion errors are only logged. A missing file is reported by
		    // validateFile just below.
		    logger.error("Error converting Secsh key file: " + userFile.getName() + e);
		    // just log error
		}

		if (!validateFile(userFile, "userFile")) {
			logger.error("Error validating user key file. " + returnErrorString);
			throw new SshServerException("Error validating user key file. " + returnErrorString);
		}
		if (!readFile(userFile, true)) {
			logger.error("Error reading user key file. " + returnErrorString);
			throw new SshServerException("Error reading user key file. " + returnErrorString);
		}
		// Verify public key string is a valid one
		try {
			// Verification runs before any comparison, and the comparisons index field 1 of every
			// record.
			SshKeyUtil.verifySshPublicKey(userKeyInputValues);
		} catch (SshKeyException e) {
			logger.error("Error verifying user key file. " + e);
			throw new SshServerException("Error verifying user key file. " + e);
		}
	} // getKeysFromUserFile()

	/**
	 * Reads in an authorized_keys file into an array list.
	 *
	 * @return Returns the authorized_keys file
	 * @throws SshServerException
	 */
	private File getKeysFromAuthFile() throws SshServerException {
		File authFile;
		File userSshDirectory;
		try {
			userSshDirectory = user.getSshDir();
		} catch (IOException e) {
			logger.error("IOException! SshUser does not have expected Ssh Directory. User= " + user.getName());
			throw new SshServerException(e.getMessage());
		}
		authFile = new File(userSshDirectory, authorizedKeysFile);
		// Passing authorizedKeysFile selects the branch that creates an empty file when none
		// exists.
		if (!validateFile(authFile, authorizedKeysFile)) {
			logger.error("Error validating authorized_keys file.  " + returnErrorString);
			throw new SshServerException("Error validating authorized_keys file. " + returnErrorString);
		}
		if (!readFile(authFile, false)) {
			logger.error("Error reading authorized_keys file.  " + returnErrorString);
			throw new SshServerException("Error reading authorized_keys file. " + returnErrorString);
		}
		return authFile;
	} // getKeysFromAuthFile()

	/**
	 * Performs a series of checks on the passed in fileToValidate.
	 *
	 * @param fileToValidate File to validate
	 * @param validationType Either authorized_keys or userFile
	 * @return True if fileToValidate is valid
	 */
	private boolean validateFile(File fileToValidate, String validationType) {
		// Matched case-insensitively against "authorized_keys"; any other type is checked as an
		// uploaded key file.
		if (validationType.equalsIgnoreCase(authorizedKeysFile)) {
			if (!fileToValidate.exists()) {
				try {
					if (!fileToValidate.createNewFile()) {
						returnErrorString = "Failed to create authorized_keys file.";
						return false;
					}
				} catch (IOException e) {
					logger.error("IOException while attempting to create a new authorized_keys file: " + e.getMessage());
					returnErrorString = "IOException while attempting to create a new authorized_keys file.";
					return false;
				}
			} else if (!fileToValidate.canWrite()) {
				returnErrorString = "File authorized_keys is not writeable.";
				return false;
			}
		} else {
			if (!fileToValidate.exists()) {
				returnErrorString = "File " + validationType + " does not exist";
				return false;
			} else if (!fileToValidate.isFile()) {
				returnErrorString = validationType + " is a directory. Needs to be a file.";
				return false;
			}
		}
		return true;
	} // validateFile()

	/**
	 * Reads a file line by line and stores key(s) in an ArrayList.
	 *
	 * @param inputFile The file to be read
	 * @param isUserFile True if this is a key file from the UI or false if this
	 *   is an authorized_keys file
	 * @return True if successfully reads a file
	 */
	private boolean readFile(File inputFile, boolean isUserFile) {
		int recordNumber = 0;
		String record;
		try {
			FileReader inputFileReader = new FileReader(inputFile);
			BufferedReader br = new BufferedReader(inputFileReader);
			// Blank lines are kept as records too.
			while ((record = br.readLine()) != null) {
				if (isUserFile) {
					// add(recordNumber, ...) inserts at that position. This file's lines therefore
					// land ahead of any records left from an earlier read, rather than after them.
					userKeyInputValues.add(recordNumber, record);
				} else {
					authorizedKeyValues.add(recordNumber, record);
				}
				recordNumber++;
			}
			inputFileReader.close();
			br.close();
		} catch (IOException e) {
			returnErrorString = "Can not Read File: " + inputFile.getName() + e.getMessage();
			return false;
		}
		return true;
	} //readFile

	/**
	 * Creates a List of TrustedSshKey objects from an authorized_keys file.
	 *
	 * @param keys A List to populate with TrustedSshKey objects
	 * @return Returns true if this list is successfully created
	 * @throws SshKeyException
	 */
	private boolean createKeyListForUI(List<TrustedSshKey> keys) throws SshKeyException {
		Iterator<String> iter = authorizedKeyValues.iterator();
		// String format in array  "ssh-rsa base64 sshuser@server.domain",
		while(iter.hasNext()) {
			String authorizedRecord = iter.next();
			// Throws SshKeyException on the first invalid line, so no partial list reaches the UI.
			SshKeyUtil.verifySshPublicKey(authorizedRecord);
			// The split is on single spaces. A comment containing spaces keeps only its first
			// word, and a double space shifts the fields.
			String[] authSplitRecord = authorizedRecord.split(" ");
			// Records without a comment field only have two parts; otherwise
			// the third part is passed on as well.
			if (authSplitRecord.length == 2) {
				keys.add(new TrustedSshKey(authSplitRecord[0], authSplitRecord[1]));
			} else {
				keys.add(new TrustedSshKey(authSplitRecord[0], authSplitRecord[1], authSplitRecord[2]));
			}
		}
		return true;
	} // createKeyListForUI()

	/**
	 * Checks for duplicate keys from an authorized_keys file that are found
	 * in an user key file.
	 *
	 * @return Returns a count of duplicate keys found in an authorized_keys file.
	 */
	private int checkForDuplicateUserKeysInAuthFile() {
		// Only the key field at index 1 is compared; the key type and the comment are ignored. One
		// uploaded key that matches two authorized lines adds 2 to the count.
		int duplicateRecordCounter = 0;
		int newUserRecordCounter = 0;
		Iterator<String> userIterator = userKeyInputValues.iterator();
		// String format:  "ssh-rsa base64encodedkey sshuser@server.domain"  OR
		// "ssh-rsa base64encodedkey"
		while(userIterator.hasNext()) {
			String userRecord = userIterator.next();
			String[] userSplitRecord = userRecord.split(" ");
			boolean duplicateFound = false;
			// String format in array  "ssh-rsa base64 sshuser@server.domain",
			Iterator<String> authIterator = authorizedKeyValues.iterator();
			while (authIterator.hasNext()) {
				String authRecord = authIterator.next();
				String[] authSplitRecord = authRecord.split(" ");
				// Make sure the keys are the same by only checking that the
				// base64EncodedKey string is exactly the same.
				if (authSplitRecord.length > 1 && userSplitRecord[1].equals(authSplitRecord[1])) {
					duplicateRecordCounter = duplicateRecordCounter + 1;
					duplicateFound = true;
				}
			}
			if (!duplicateFound) {
				newUserKeyValues.add(newUserRecordCounter, userRecord);
				newUserRecordCounter = newUserRecordCounter + 1;
			}
		}
		return duplicateRecordCounter;
	} // checkForDuplicateUserKeysInAuthFile()

	/**
	 * Checks that user keys from a file are found in an authorized_keys file.
	 *
	 * @return Returns whether a user key is found in an authorized_keys file
	 */
	private boolean checkForExsistanceOfUserKeysInAuthFile() {
		Iterator<String> userIterator = userKeyInputValues.iterator();
		// String format:  "ssh-rsa base64encodedkey sshuser@server.domain"  OR
		// "ssh-rsa base64encodedkey"
		while(userIterator.hasNext()) {
			String userRecord = userIterator.next();
			String[] userSplitRecord = userRecord.split(" ");
			boolean recordFoundInAuthFile = false;
			// String format in array  "ssh-rsa base64 sshuser@server.domain",
			Iterator<String> authIterator = authorizedKeyValues.iterator();
			while (authIterator.hasNext()) {
				String authRecord = authIterator.next();
				String[] authSplitRecord = authRecord.split(" ");
				// Only the base64EncodedKey strings are compared.
				if (authSplitRecord.length > 1 && userSplitRecord[1].equals(authSplitRecord[1])) {
					recordFoundInAuthFile = true;
					break;
				}
			}
			if (!recordFoundInAuthFile) {
				returnErrorString = "Error!  User Key not found in authorized_keys file. ";
				return false;
			}
		}
		return true;
	} // checkForExsistanceOfUserKeysInAuthFile()

	/**
	 * Deletes a key from an authorized_keys file.
	 *
	 * @param index The location in an array list to remove
	 * @param authFile File to be altered
	 * @return True if the delete was successful
	 */
	private boolean deleteOneKeyFromAuthFile(int index, File authFile) {
		// createNewAuthFile always runs first and leaves an empty file. When no records remain,
		// that empty file is the result. Otherwise the remaining records are written into it.
		authorizedKeyValues.remove(index);
		if (!createNewAuthFile(authFile)) {
			return false;
		}
		if (authorizedKeyValues.isEmpty()) {
			return true;
		}
		if (writeRecordsToAuthFile(authFile, authorizedKeyValues, false)) {
			return true;
		}
		return false;
	} // deleteOneKeyFromAuthFile()

	/**
	 * Creates a new authorized_keys file by deleting the old one and
	 * creating a new file.
	 *
	 * @param authFile File to be recreated
	 * @return True if delete and create new are successful
	 */
	private boolean createNewAuthFile(File authFile) {
		try {
			// The file is emptied by deleting and recreating it, because writeRecordsToAuthFile
			// always opens in append mode.
			if (authFile.delete()) {
				if (!authFile.createNewFile()) {
					returnErrorString = "Error when attempting to create new authorized_keys file. ";
					return false;
				}
			} else {
				returnErrorString = "Error when attempting to delete authorized_keys file. ";
				return false;
			}
		} catch (IOException e) {
			returnErrorString = "IO Exception while creating a new authorized_keys file " + e.getMessage();
			return false;
		}
		return true;
	} // createNewAuthFile()

	/**
	 * Writes or appends key records to an authorized_keys file.
	 *
	 * @param authFile File to be written/appended to
	 * @param al ArrayList containing all keys to be written to the authFile
	 * @param appendingRecords True when appending new keys to an existing
	 *   authorized_keys file
	 * @return Returns whether keys were successfully written to authFile
	 */
	private boolean writeRecordsToAuthFile(File authFile, ArrayList<String> al, boolean appendingRecords) {
		try {
			// The writer always appends. A full rewrite depends on createNewAuthFile having
			// emptied the file first.
			FileWriter outputFileWriter = new FileWriter(authFile, true);
			BufferedWriter br = new BufferedWriter(outputFileWriter);
			int recordCount = 0;
			Iterator<String> iter = al.iterator();
			while(iter.hasNext()) {
				String record = iter.next();
				// A line break goes before each record, never after it, so the file does not end
				// with one. For example, appending two keys A and B to a non-empty file writes a
				// break, A, a break, then B. Rewriting with two records writes A, a break, then B.
				if ((appendingRecords && !authorizedKeyValues.isEmpty()) || recordCount > 0) {
					br.newLine();
				}
				br.write(record);
				recordCount++;
			}
			try {
				br.close();
			} catch (IOException e) {
				returnErrorString = "IO Exception when closing Buffered Writer. " + e.getMessage();
				return false;
			}
		} catch (IOException e) {
			returnErrorString = "IO Exception when writing to new authorized_keys file " + e.getMessage();
			return false;
		}
		return true;
	} // writeRecordsToAuthFile()

	/**
	 * Deletes keys found in a user key file from an authorized_keys file.
	 *
	 * @param authFile File to be deleted from
	 * @return True if a new authorized_keys file can be created w/keys deleted
	 */
	private boolean deleteUserKeysFromAuthFile(File authFile) {
		Iterator<String> userIterator = userKeyInputValues.iterator();
		// String format:  "ssh-rsa base64encodedkey sshuser@server.domain"  OR
		// "ssh-rsa base64encodedkey"
		while(userIterator.hasNext()) {
			String userRecord = userIterator.next();
			String[] userSplitRecord = userRecord.split(" ");
			// Tracks the index of authRecord so the match can be removed by position.
			int authRecordCounter = 0;
			// String format in array  "ssh-rsa base64 sshuser@server.domain",
			Iterator<String> authIterator = authorizedKeyValues.iterator();
			while (authIterator.hasNext()) {
				String authRecord = authIterator.next();
				String[] authSplitRecord = authRecord.split(" ");
				// Only the base64EncodedKey strings are compared.
				if (authSplitRecord.length > 1 && userSplitRecord[1].equals(authSplitRecord[1])) {
					// The break right after the removal ends this iteration before the iterator is
					// used again on the changed list. Only the first authorized line with this key
					// is removed.
					authorizedKeyValues.remove(authRecordCounter);
					break;
				} else {
					authRecordCounter = authRecordCounter + 1;
				}
			}
		}
		// The whole remaining list is rewritten into a freshly emptied file rather than edited in
		// place.
		if (createNewAuthFile(authFile)) {
			if (writeRecordsToAuthFile(authFile, authorizedKeyValues, false)) {
				return true;
			}
		}
		return false;
	} // deleteUserKeysFromAuthFile()
}
