package com.dalrolia.dmznode.ssh.maverick;

import com.dalrolia.dmznode.DmzException;
import com.dalrolia.xsr.agent.security.password.DefaultPasswordManager;
import com.dalrolia.xsr.agent.security.password.PasswordManagerException;
import com.elronor.util.file.FileRegistryHelper;
import com.maverick.ssh.PublicKeyAuthentication;
import com.maverick.ssh.components.SshKeyPair;
import com.sshtools.publickey.SshPrivateKeyFile;
import com.sshtools.publickey.SshPrivateKeyFileFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

import org.apache.log4j.Logger;

/**
 * Reads the client private key and constructs the Authentication object used to authenticate the user (client) to the
 * DMZ node SSH server.
 */

public class SshKeyAuth {

    private static final Logger logger = Logger.getLogger(SshKeyAuth.class.getName());

    /** This instance of this class. There can be only one */
    private static SshKeyAuth instance = null;

    private PublicKeyAuthentication publicKeyAuth;

    private SshKeyAuth(PublicKeyAuthentication publicKeyAuth) {
        // Checked only when assertions are enabled.
        assert(publicKeyAuth != null);
        this.publicKeyAuth = publicKeyAuth;
    }

    /**
     * Access to the singleton instance for this class.
     * @return The singleton instance for this class.
     * @throws DmzException 
     */
    public static synchronized SshKeyAuth getInstance() throws DmzException {
        File keysdir = FileRegistryHelper.getInstance().getKeysDir(true);
        // Once built, the instance is kept for the life of the process. A regenerated key or
        // password is not picked up until restart.
        if (instance == null) {
            // The password file holds the password of the SSH private key. If the password
            // file doesn't exist, create it using an old fixed password.
            File passFile = new File(keysdir, "DefaultPwd.dat");
            // An existing password file is never overwritten. A missing one gets the fixed
            // password, so a key encrypted with another password then fails in readKeyFile.
            if (!passFile.exists()) {
                try {
                    SshKeyAuth.createPasswordFile("<OLD_FIXED_PASSWORD>".getBytes(), new File(keysdir, "DefaultPwd.dat"));
                }
                catch (PasswordManagerException e) {
                    throw new DmzException("Unable to create password file for the old fixed password", e);
                }
            }
           // If readKeyFile throws, instance stays null and the next call tries again.
           instance = new SshKeyAuth(SshKeyAuth.readKeyFile(keysdir));
        }
        return instance;
    }

    private static void createPasswordFile(byte[] clearPassword, File passFilename) throws PasswordManagerException {
        DefaultPasswordManager passMgr = new DefaultPasswordManager();
        passMgr.storePassword(clearPassword, passFilename);
    }
    
    /**
     * Returns a PublicKeyAuthentication instance which is needed to authenticate to the DMZ node SSH server.
     */
    public PublicKeyAuthentication get() {
        return publicKeyAuth;
    }

    /**
     * Reads the input file that contains the private key, decodes it using the stored password, and creates and returns
     * a PublicKeyAuthentication object from the specified key file.
     * @param keysDir The directory where the keys and the password files are kept
     * @throws DmzException
     */
    private static PublicKeyAuthentication readKeyFile(File keysDir) throws DmzException {
        logger.debug("Reading DMZ node agent private key file: " + getPrivateKeyFile(keysDir));
        // A missing key is an error here; creating keys is left to SshCertUtil.
        if (!getPrivateKeyFile(keysDir).exists()) {
            throw new DmzException("Unable to find file containing private key for DMZ node agent: " + getPrivateKeyFile(keysDir).getAbsolutePath());
        }
        try {
            // Read it into a byte array
            FileInputStream fis = new FileInputStream(getPrivateKeyFile(keysDir));
            ByteArrayOutputStream fos = new ByteArrayOutputStream();
            int b;
            while ((b = fis.read()) > -1) {
                fos.write(b);
            }
            fis.close();
            
            // Now read the file into a key pair
            SshPrivateKeyFile pkf = SshPrivateKeyFileFactory.parse(fos.toByteArray());
            
            // Read the password file for the password to this private key
            DefaultPasswordManager    passwordManager = new DefaultPasswordManager();
            // Read from the same file SshCertUtil writes. Both sides convert with the platform
            // default charset.
            String  password = new String(passwordManager.getPassword(new File(
                    FileRegistryHelper.getInstance().getKeysDir(true), "DefaultPwd.dat")));
                    
            // A wrong password or corrupt key throws here and is wrapped below with recovery
            // advice.
            SshKeyPair pair = pkf.toKeyPair(password);

            PublicKeyAuthentication publicKeyAuth = new PublicKeyAuthentication();
            publicKeyAuth.setPrivateKey(pair.getPrivateKey());
            publicKeyAuth.setPublicKey(pair.getPublicKey());
            // Fixed username; the SSH server must accept the public key for the user "dmznode".
            publicKeyAuth.setUsername("dmznode");

            return publicKeyAuth;
        } catch (Exception e) {
            throw new DmzException("Error reading SSH private key file for DMZ node agent: " + getPrivateKeyFile(keysDir).getAbsolutePath() 
                + "; If the file has become corrupted delete it and it will be recreated the next time you restart the system. " +
                "You will then have to re-export the DMZ node (or manually trust the new public key on the DMZ node or SSH server).", e);
        }
    }
    
    private static File getPrivateKeyFile(File keysDir) {
        return new File(keysDir, "dmz_ssh_client_rsa_key");
    }
    
}
