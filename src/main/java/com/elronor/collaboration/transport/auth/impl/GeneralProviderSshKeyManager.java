/*
 * Supplies SSH server key pairs to an SSHKeyManager caller from a concurrent map. The
 * four-argument constructor loads host keys from files in the keys directory, or generates RSA or
 * DSA pairs and writes them when a file is missing. The one-argument constructor only records an
 * alias, whose stored key is fetched and parsed in chooseServerAlias. getPrivateKey and
 * getPublicKey read the map by alias and convert the pair to JCA keys, so in alias mode
 * chooseServerAlias must succeed first. Errors are logged rather than thrown.
 */
package com.elronor.collaboration.transport.auth.impl;

import com.dalrolia.dmznode.ssh.SshKey;
import com.dalrolia.dmznode.ssh.SshKeyException;
import com.dalrolia.dmznode.ssh.SshKeyManager;
import com.dalrolia.dmznode.ssh.maverick.SshKeyConverter;
import com.dalrolia.ssh.SSHKeyManager;
import com.dalrolia.ssh.SSHPublicKeyAlgorithm;
import com.elronor.util.file.FileRegistryHelper;
import com.elronor.util.io.IoUtil;
import com.maverick.ssh.SshException;
import com.maverick.ssh.components.ComponentManager;
import com.maverick.ssh.components.SshKeyPair;
import com.sshtools.publickey.InvalidPassphraseException;
import com.sshtools.publickey.SshPrivateKeyFile;
import com.sshtools.publickey.SshPrivateKeyFileFactory;
import com.sshtools.publickey.SshPublicKeyFile;
import com.sshtools.publickey.SshPublicKeyFileFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class GeneralProviderSshKeyManager implements SSHKeyManager {

    private static Logger logger = Logger.getLogger(
                GeneralProviderSshKeyManager.class.getName());
    
    /**
     * Keyed by key type ("ssh-rsa" or "ssh-dss") when filled from host key files, or by
     * privateKeyAlias when filled by chooseServerAlias.
     */
    private Map<String, SshKeyPair> keyPairs = new ConcurrentHashMap<>();
    
    private File sshKeysDir = FileRegistryHelper.getInstance().getKeysDir(true);
    
    /**
     * Stays null for the host-key constructor, which sends chooseServerAlias down its map-lookup
     * branch.
     */
    private String privateKeyAlias;
    
    /**
     * ctkrsa and ctkdsa only act as switches: null or "none" skips that type. sshrsa and sshdsa
     * are file names under the keys directory. Exceptions are logged, so an RSA failure also skips
     * DSA and the object is still built with whatever was loaded.
     */
    public GeneralProviderSshKeyManager(String ctkrsa, String sshrsa, String ctkdsa, String sshdsa) {
        try {
            if (ctkrsa != null && !ctkrsa.equals("none")){
                loadOrGenerateHostKey(new File(sshKeysDir, sshrsa), 
                        "ssh-rsa", 1024, 0, 1);
            }

            if (ctkdsa != null && !ctkdsa.equals("none")){
                loadOrGenerateHostKey(new File(sshKeysDir, sshdsa),
                        "ssh-dss", 1024, 0, 1);
            }
        } catch (IOException e) {
            logger.error("Error loading the server host keys.  " + e.getMessage());
        } catch (InvalidPassphraseException e) {
            logger.error("Error loading the server host keys.  " + e.getMessage());
        } catch (SshException e) {
            logger.error("Error loading the server host keys.  " + e.getMessage());
        }
    }

    /**
     * No key is loaded here; the map stays empty until chooseServerAlias parses the aliased key.
     */
    public GeneralProviderSshKeyManager(String alias) {
        privateKeyAlias = alias;
    }

    @Override
    public String chooseServerAlias(SSHPublicKeyAlgorithm algorithm) {

        // In alias mode each call fetches and parses the stored key again, and caches it only when
        // its algorithm equals the requested tag. For example, an RSA key asked for with an
        // "ssh-dss" tag returns null and leaves the map unchanged.
        if(privateKeyAlias != null) {
            SshKey sshKey = SshKeyManager.getSshKeyByAlias(privateKeyAlias);
            String encodedPrivateKey = null;
            String clearPassword = null;
            
            try {
                encodedPrivateKey = sshKey.getEncodedPrivateKey();
                clearPassword = sshKey.getPassword();
            } catch (SshKeyException e) {
                logger.error("Error retrieving the private key.", e);
                return null;
            }
            
            SshKeyPair pair = null;
            try {
                // The encoded key text is turned into bytes with the platform default charset.
                SshPrivateKeyFile sshPrivateKeyFile = SshPrivateKeyFileFactory.parse(encodedPrivateKey.getBytes());
                pair = sshPrivateKeyFile.toKeyPair(clearPassword);
            } catch (InvalidPassphraseException e) {
                logger.error("Invalid pass phrase for private key file. " + e.getMessage());
            } catch (IOException e) {
                logger.error("IOException when accessing users private key file.  " + e.getMessage());
            }

            // If parsing failed, pair is still null here and the method falls through to return
            // null.
            if(pair != null && pair.getPublicKey().getAlgorithm().equals(algorithm.getTag())) {
                keyPairs.put(privateKeyAlias, pair);
                return privateKeyAlias;
            }
            
        } else {
            // Host-key entries are keyed by type string, so a map key equal to the tag is the
            // alias to return.
            for (String alias : keyPairs.keySet()) {
                if(alias.equals(algorithm.getTag())) {
                    return alias;
                }
            }
        }

        return null;
    }

    @Override
    public X509Certificate getCertificate(String alias, SSHPublicKeyAlgorithm algorithm) {
        // No certificates are used; callers always get null.
        return null;
    }

    @Override
    public PrivateKey getPrivateKey(String alias, SSHPublicKeyAlgorithm algorithm) {
        try {
            SshKeyPair l_pair = keyPairs.get(alias);
            // Encoding and decoding through SshKeyConverter turns the Maverick key into a
            // java.security key; the alias must already be in the map.
            return (SshKeyConverter.decodePrivate(SshKeyConverter.encodePrivate(l_pair.getPrivateKey())));
        } catch (com.dalrolia.ssh.SSHException e) {
            logger.error("Error transforming the SshPrivateKey", e);
            return null;
        }
    }

    @Override
    public PublicKey getPublicKey(String alias, SSHPublicKeyAlgorithm algorithm) {
        try {
            SshKeyPair l_pair = keyPairs.get(alias);
            return (SshKeyConverter.decodePublic(SshKeyConverter.encodePublic(l_pair.getPublicKey())));
        } catch (com.dalrolia.ssh.SSHException e) {
            logger.error("Error transforming the SshPublicKey", e);
            return null;
        }
    }
    
    /**
     * The type "rsa" or "ssh-rsa" (ignoring case) selects RSA; any other value selects DSA. Both
     * files are written unencrypted under the empty passphrase, with the comment "<type> host
     * key".
     */
    private void loadOrGenerateHostKey(File key,
            String type,
            int bitlength,
            int privateKeyFormat,
            int publicKeyFormat)
            throws IOException,InvalidPassphraseException,SshException {
        if(!key.exists()){
            // Generate and put in our keyfile the private key
            SshKeyPair pair; 
            if(type.equalsIgnoreCase("rsa") || type.equalsIgnoreCase("ssh-rsa"))
                pair = ComponentManager.getInstance().generateRsaKeyPair(bitlength, 2);
            else
                pair = ComponentManager.getInstance().generateDsaKeyPair(bitlength);

            // The pair is cached before the files are written, so a failed write still leaves the
            // key usable for this process.
            keyPairs.put(type, pair);
            SshPrivateKeyFile prvfile =
                SshPrivateKeyFileFactory.create(pair,
                        "",
                        type + " host key",
                        privateKeyFormat);

            FileOutputStream fout = new FileOutputStream(key);
            try{
                fout.write(prvfile.getFormattedKey());
                // The private key stream is closed here because the variable is then reused for
                // the ".pub" stream. The finally block closes whichever stream was assigned last.
                fout.close();
                SshPublicKeyFile pubfile =
                    SshPublicKeyFileFactory.create(pair.getPublicKey(),
                            type + " host key",
                            publicKeyFormat);
                fout = new FileOutputStream(key.getAbsolutePath() + ".pub");
                fout.write(pubfile.getFormattedKey());	
            } finally {
                IoUtil.close(fout);
            }
        } else {
            // Only the private key file is read, and it is parsed with the empty passphrase. An
            // encrypted file raises InvalidPassphraseException, which the constructor logs.
            FileInputStream in = new FileInputStream(key);
            SshKeyPair pair;
            try {
                pair = SshPrivateKeyFileFactory.parse(in).toKeyPair("");
            } finally {
                IoUtil.close(in);
            }
            keyPairs.put(type, pair);
        }
    }
}
