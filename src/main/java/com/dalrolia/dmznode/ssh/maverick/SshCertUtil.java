/*
 * Creates and stores the RSA key pair that the DMZ node agent uses to authenticate over SSH. A
 * caller checks keysExist, and when no private key file is present it calls generateSecurityFiles
 * with a password. That keeps the password on the singleton and runs createKeyPair, which
 * generates a 2048-bit pair, writes the password-encrypted private key, stores the password in
 * DefaultPwd.dat and writes the public key. All three files go in the keys directory from
 * FileRegistryHelper, and SshKeyAuth later reads the private key and the password file from there.
 */
package com.dalrolia.dmznode.ssh.maverick;

import com.dalrolia.dmznode.CertUtil;
import com.dalrolia.dmznode.DmzException;
import com.dalrolia.xsr.agent.security.password.DefaultPasswordManager;
import com.elronor.util.file.FileRegistryHelper;
import com.maverick.ssh.components.SshKeyPair;
import com.sshtools.publickey.SshKeyPairGenerator;
import com.sshtools.publickey.SshPrivateKeyFile;
import com.sshtools.publickey.SshPrivateKeyFileFactory;
import com.sshtools.publickey.SshPublicKeyFile;
import com.sshtools.publickey.SshPublicKeyFileFactory;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.log4j.Logger;

/**
 * Handles the SSH-specific public/private key-pair creation for authentication with
 * the real DMZ node.
 */

public class SshCertUtil implements CertUtil {

    /**
     * This is the logger
     */
    private static final Logger logger = Logger.getLogger("com.dalrolia.dmznode.xsr.SshCertUtil");
    
    /**
     * The password used to encrypt the SSH files
     */
    private String password = null;
    
    /**
     * Singleton instance; it keeps the password set in generateSecurityFiles for writing
     * the key files. The password is also stored in a password file, from which SshKeyAuth
     * reads it.
     */
    private static SshCertUtil instance = null;
    
    /**
     * Lazily creates the single instance, and is synchronized so that concurrent first calls
     * cannot build two instances with separate password fields.
     */
    public static synchronized SshCertUtil getInstance() {
        if (instance == null) {
            instance = new SshCertUtil();
        }
        return instance;
    }
    
    private SshCertUtil() {
    }

    /**
     * Only the private key file decides the answer, so a missing .pub or password file does not
     * lead to regeneration. The unwritable-directory check only warns; generation can still be
     * attempted afterwards and fail then.
     */
    @Override
    public boolean keysExist() {
        File keysDir = FileRegistryHelper.getInstance().getKeysDir(true);
        logger.debug("DMZ node keys dir: " + keysDir.getAbsolutePath());
        File privateKeyFile = getPrivateKeyFile(keysDir);
        if (!privateKeyFile.exists() && !keysDir.canWrite()) {
            logger.warn("May not be able to generate key pair for DMZ node agent because keys directory is not writeable: " + keysDir.getAbsolutePath());
        }
        if (privateKeyFile.exists()) {
            if (logger.isDebugEnabled()) {
                logger.debug("DMZ node agent private key file already exists; no need to create: " + privateKeyFile);
            }
            return true;
        }
        return false;
    }

    @Override
    public void generateSecurityFiles(String password) throws DmzException {
        // The field must be set before createKeyPair runs, because writePrivateKey reads it. A
        // null password reaches password.getBytes() in createKeyPair, which throws inside its try
        // and surfaces as a DmzException.
        this.password = password;
        createKeyPair(FileRegistryHelper.getInstance().getKeysDir(true));
    }

    /**
     * Generates public/private key-pair and writes them to the files in the keysDir directory.
     */
    private void createKeyPair(File keysDir) throws DmzException {
        File privateKeyFile = getPrivateKeyFile(keysDir);
        SshKeyPair pair;
        try {
            logger.info("Generating initial DMZ node agent SSH key pair. This could take a few minutes. Keys directory=" + keysDir);
            // A generation failure is wrapped so callers only handle DmzException, and nothing has
            // been written to disk at this point.
            pair = SshKeyPairGenerator.generateKeyPair("ssh-rsa", 2048 /* key size */);
        } catch (Exception e) {
            throw new DmzException("Error generating key pair for DMZ node agent", e);
        }
        // Write the private key to file using a password.
        writePrivateKey(pair, privateKeyFile);
        // Store the password
        try {
            DefaultPasswordManager    passwordManager = new DefaultPasswordManager();
            // The password is stored under the keys directory with the same file name
            // SshKeyAuth.getInstance checks for, so readKeyFile can decrypt the private key later.
            passwordManager.storePassword(password.getBytes(), new File(FileRegistryHelper.getInstance().getKeysDir(true), "DefaultPwd.dat"));
        }
        catch (Exception e) {
            throw new DmzException("Error generating passowrd file for DMZ node agent", e);
        }
        // The public key is written after the private key and the password file. Because keysExist
        // looks only at the private key file, it reports true once that file exists, even if this
        // step has not completed.
        writePublicKey(pair, getPublicKeyFile(keysDir));
    }

    /**
     * Writes the private key to the file specified, encrypted with the password.
     */
    private void writePrivateKey(SshKeyPair keyPair, File privateKeyFile) throws DmzException {
        logger.info("Writing DMZ node agent's private key to encrypted file: " + privateKeyFile);
        try {
            // The key is encrypted with the password held in the field, so this depends on
            // generateSecurityFiles having set it first.
            SshPrivateKeyFile prvfile = SshPrivateKeyFileFactory.create(keyPair, password, "DMZ node agent key file", 0);
            FileOutputStream fos = new FileOutputStream(privateKeyFile);
            try {
                fos.write(prvfile.getFormattedKey());
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            throw new DmzException("Error writing DMZ node agent private key file: " + privateKeyFile, e);
        }
    }
    
    private void writePublicKey(SshKeyPair keyPair, File publicKeyFile) throws DmzException {
        logger.info("Writing DMZ node agent's public key to " + publicKeyFile + ". If you are using an external SSH server as your DMZ node it must trust this key.");
        try {
            SshPublicKeyFile pubfile = SshPublicKeyFileFactory.create(keyPair.getPublicKey(), "dmznode", 
                0);
            FileOutputStream fos = new FileOutputStream(publicKeyFile);
            try {
                fos.write(pubfile.getFormattedKey());
            } finally {
                fos.close();
            }
        } catch (Exception e) {   
            throw new DmzException("Error writing DMZ node agent public key file: " + publicKeyFile, e);
        }
    }

    private File getPublicKeyFile(File keysDir) {
        return new File(keysDir, "dmz_ssh_client_rsa_key" + ".pub");
    }

    private File getPrivateKeyFile(File keysDir) {
        return new File(keysDir, "dmz_ssh_client_rsa_key");
    }
}
