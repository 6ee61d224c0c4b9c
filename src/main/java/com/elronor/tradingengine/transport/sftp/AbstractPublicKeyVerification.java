package com.elronor.tradingengine.transport.sftp;

import com.maverick.ssh.SshException;
import com.maverick.ssh.components.SshPublicKey;
import com.sshtools.publickey.AbstractKnownHostsKeyVerification;
import com.sshtools.publickey.SshPublicKeyFile;
import com.sshtools.publickey.SshPublicKeyFileFactory;

import java.io.IOException;
import java.util.Hashtable;

import org.apache.log4j.Logger;

public class AbstractPublicKeyVerification extends AbstractKnownHostsKeyVerification {
	private static Logger logger = Logger.getLogger(AbstractPublicKeyVerification.class.getName());
	private byte[] returnedHostPublicKey;

	/**
	 * Constructor.
	 * 
	 * @throws SshException
	 * 
	 */
	public AbstractPublicKeyVerification() throws SshException {
		super(null);
	}
	
    public boolean isHostFileWriteable(){
    	return true;
    }
    
    public void allowHost(String host, SshPublicKey sshPubkey, boolean always) {
        throw new UnsupportedOperationException("allowHost not supported.");
    }
    
    public Hashtable allowedHosts() {
		return new Hashtable();
	}
    
	public void removeAllowedHost(String host){
        throw new UnsupportedOperationException("removeAllowHost not supported.");
    }

	/**
	 * Retains the public key returned by the remote host, in its
	 * formatted key file form.
	 * 
	 * @param sshPublicKey
	 * @throws SshException
	 * @throws IOException
	 */
	protected void setReturnedHostPublicKey(SshPublicKey sshPublicKey)
		throws SshException, IOException {
        if (sshPublicKey.getEncoded() == null) {
            logger.error("Public key returned from host cannot be encoded. Unable to set returnedHostPublicKey.");
            return;
        }
        SshPublicKeyFile keyFile = SshPublicKeyFileFactory.create(sshPublicKey, "", 0);
        this.returnedHostPublicKey = keyFile.getFormattedKey();
	}
	
	public void saveHostFile() throws IOException {
		throw new UnsupportedOperationException("saveHostFile not supported.");
	}

	/**
	 * Logs the mismatch between the allowed host key and the key supplied
	 * by the host, and rejects the host.
	 * 
	 * @param hostname
	 *            the host name of the host being verified
	 * @param accepted_key
	 *            the allowed host key
	 * @param server_key
	 *            the key supplied by the host
	 * @throws SshException always
	 * @see com.maverick.ssh.HostKeyVerification
	 */
	public void onHostKeyMismatch(String hostname, SshPublicKey accepted_key, SshPublicKey server_key) 
		throws SshException{
	    String fp = server_key.getFingerprint();
	    String accepted_fp = accepted_key.getFingerprint();
        
        String ms = "HostKeyMismatch - certificate not trusted. The host key supplied by " 
            + hostname + " is: " + fp + ". The allowed host key is: "	+ accepted_fp;
        
        logger.error(ms);
	    throw new SshException(ms, 9);
	}

	/**
	 * Rejects a host that is not known.
	 * 
	 * @throws SshException always
	 */
	public void onUnknownHost(String hostname, SshPublicKey sshPublicKey) throws SshException {
		throw new SshException("Unknown host: " + hostname, 9);
	}
	
    /**
     * This method will be the byte [] for the public key that is returned
     * from the SFTP host.
     * 
     * @return returnedHostPublicKey
     */
    public byte[] getPublicKeyFromHost() {
        return returnedHostPublicKey;
    }
}
