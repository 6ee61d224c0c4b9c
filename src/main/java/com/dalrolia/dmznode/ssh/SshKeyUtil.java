package com.dalrolia.dmznode.ssh;

import com.dalrolia.util.StringUtil;
import com.elronor.util.file.FileUtil;
import com.elronor.util.io.IoUtil;
import com.maverick.ssh.components.SshKeyPair;
import com.maverick.ssh.components.SshPublicKey;
import com.sshtools.publickey.InvalidPassphraseException;
import com.sshtools.publickey.SshPrivateKeyFile;
import com.sshtools.publickey.SshPrivateKeyFileFactory;
import com.sshtools.publickey.SshPublicKeyFile;
import com.sshtools.publickey.SshPublicKeyFileFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * A SSH key utility class that contains public static utility methods to verify the validity of the SSH private and public key
 */
public class SshKeyUtil {

    /** This is the logger */
    private static final Logger logger = Logger.getLogger(SshKeyUtil.class.getName());

    /**
     * This method verifies each record of the list as an SSH public key
     * 
     * @param userKeyInputValues The input values is a collection of record input as list.
     * @return boolean value true if details are correct
     * @throws SshKeyException if a record is not an SSH public key
     */
    public static boolean verifySshPublicKey(ArrayList<String> userKeyInputValues) throws SshKeyException {
        // Every record must pass; the first one that fails throws, so true comes back only when
        // all pass. An empty list returns true.
        Iterator<String> iter = userKeyInputValues.iterator();
        String userRecord;
        while (iter.hasNext()) {
            logger.debug("Verifying the SSH DSA RSA public key");
            userRecord = iter.next();
            verifySshPublicKey(userRecord);
        }
        return true;
    }

    /**
     * Only the prefix is checked, and it is case-sensitive. "---- BEGIN SSH2" matches the header
     * line of an SSH2 block. The key body is never parsed.
     */
    public static boolean verifySshPublicKey(String userRecord) throws SshKeyException {
        if (!userRecord.startsWith("ssh-rsa") && !userRecord.startsWith("ssh-dss")
                && !userRecord.startsWith("---- BEGIN SSH2")) {
            throw new SshKeyException(
                    "Invalid record found in the user input file. keyType field must be ssh-rsa or ssh-dss");
        }
        return true;
    }

    /**
     * Determine the type of key given the encoded public key.
     * 
     * @return type of key - RSA, DSA, or NO_KEY_TYPE if unable to determine
     */
    public static String getSshPublicKeyType(String userRecord) {
        // RSA is tested first, so a record starting with "ssh-dss" that also contains "rsa-key"
        // anywhere, such as in a comment, is reported as RSA.
        if (userRecord.startsWith("ssh-rsa") || userRecord.contains("rsa-key")) {
            return "RSA";
        } else if (userRecord.startsWith("ssh-dss") || userRecord.contains("dsa-key")) {
            return "DSA";
        } else {
            return "NO_KEY_TYPE";
        }
    }

    /**
     * verify the contents of private key.
     * 
     * @param userRecord
     * @return true if the key is a RSA or DSA private key
     * @throws SshKeyException if the key is not a RSA or DSA private key
     */
    public static boolean verifySshPrivateKey(String userRecord) throws SshKeyException {
        // Only PEM headers starting exactly with "-----BEGIN RSA" or "-----BEGIN DSA" pass.
        // Leading whitespace or any other private key header throws.
        if (userRecord.startsWith("-----BEGIN RSA") || userRecord.startsWith("-----BEGIN DSA")) {
            return true;
        }
        logger.error("The Ssh key is not a RSA or DSA private key");
        throw new SshKeyException("Not a RSA or DSA private key.");
    }

    /**
     * Lines are inserted at indexes 0, 1, 2 and so on, so in a non-empty list the file's lines go
     * before the existing entries. readLine strips the line terminators.
     */
    public static void readFile(File inputFile, ArrayList<String> userKeyInputValues) throws IOException {
        String record;
        int recordNumber = 0;

        FileReader inputFileReader = new FileReader(inputFile);
        BufferedReader br = new BufferedReader(inputFileReader);
        while ((record = br.readLine()) != null) {
            userKeyInputValues.add(recordNumber, record);
            recordNumber++;
        }
        inputFileReader.close();
        br.close();
    }

    /**
     * Only an RSA PEM header gives true; DSA keys and any other text give false. The declared
     * exception is never thrown here.
     */
    public static boolean isRSA(String userRecord) throws SshKeyException {
        if (userRecord.startsWith("-----BEGIN RSA")) {
            return true;
        }
        return false;
    }

    /**
     * Derives the formatted public key from the given private key and, if a file is given and no ".pub" file exists
     * for it yet, writes the public key to that ".pub" file.
     */
    public static byte[] generatePublicKey(String key, String password, int format, String comment, File filename)
            throws SshKeyException {
        try {
            SshPrivateKeyFile prvfile = SshPrivateKeyFileFactory.parse(key.getBytes());
            // A wrong password surfaces as InvalidPassphraseException and is mapped to its own
            // message below.
            SshKeyPair sshKeyPair = prvfile.toKeyPair(password);
            SshPublicKey sshPublicKey = sshKeyPair.getPublicKey();
            SshPublicKeyFile pubFile = SshPublicKeyFileFactory.create(sshPublicKey, comment, format);

            byte[] formatedKey = pubFile.getFormattedKey();

            // An existing ".pub" file is never overwritten, so the returned bytes can differ from
            // that file. The name is the full path plus ".pub", e.g. "/keys/id" gives
            // "/keys/id.pub".
            if (filename != null && !(new File(filename.getAbsolutePath() + ".pub")).exists()) {
                FileOutputStream fout = new FileOutputStream(filename.getAbsolutePath() + ".pub");
                try {
                    fout.write(formatedKey);
                } finally {
                    IoUtil.close(fout);
                }
            }
            return formatedKey;
        } catch (IOException e) {
            logger.warn("Error parsing private key", e);
            throw new SshKeyException("Error parsing private key", e);
        } catch (InvalidPassphraseException e) {
            logger.warn("Invalid key password", e);
            throw new SshKeyException("Password error decoding private key.", e);
        }
    }

    /**
     * Extract out the key information from the specified file
     * 
     * @param pathToKeyfile Path to the key file
     * @param delete Specified if the keyfile should be deleted after it is read
     * @return The key information from the file
     */
    public static String extractKeyFromFile(String pathToKeyfile, boolean delete) throws SshKeyException {
        // ensure file exist
        char[] chars = null;
        // A null, empty or blank path is an error, whereas a path to a missing file returns null.
        if (StringUtil.isNullEmptyOrBlank(pathToKeyfile)) {
            throw new SshKeyException("ERROR - keyfile not set");
        }

        try {
            File keyFile = new File(pathToKeyfile);

            if (!keyFile.exists()) {
                // Warning; no keyFile to extract key from.
                if (logger.isDebugEnabled()) {
                    // debug because there are times that this condition is OK-- so don't want
                    // to worry the user
                    logger.debug("File " + keyFile + " not found. Unable to extract the public key");
                }
                return null;
            }

            // buffer sized to the length of the key file
            chars = new char[(int) keyFile.length()];
            FileReader fr = new FileReader(keyFile);
            try {
                fr.read(chars);
            } finally {
                IoUtil.close(fr);
            }
            if (delete) {
                // Deletion happens after the reader is closed. A failed delete is wrapped like a
                // read error.
                FileUtil.delete(keyFile);
            }
        } catch (Exception e) {
            throw new SshKeyException("Error reading key, check to make sure key file is valid", e);
        }
        // Reached only after a successful read and any requested delete, so an empty file is
        // deleted before this throws.
        if (chars.length == 0) {
            throw new SshKeyException("Error reading key, check to make sure key file is valid.");
        }
        return new String(chars);
    }

    /**
     * Creates a File with the specified name in the directory dir and writes the keyString to it. If the file already
     * exists, we leave it as is and return it
     */
    public static File createFileFromKeyString(String keyString, File dir, String fileName) throws IOException {
        // An existing file is returned unchanged even if its contents differ from keyString.
        File keyFile = new File(dir, fileName);
        if (!keyFile.exists()) {
            FileWriter fw = new FileWriter(keyFile);
            try {
                fw.write(keyString.toCharArray());
            } finally {
                IoUtil.close(fw);
            }
        }
        return keyFile;
    }

}
