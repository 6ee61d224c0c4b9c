package com.elronor.tradingengine.transport.sftp;

import com.dalrolia.util.StringUtil;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.UnableToConnectException;

/**
 * This class is used to retrieve an SFTP host's public key.
 */
public class PublicKeyRetriever {
    
    /**
     * This method will access an SFTP host and retrieve the, host's public key.
     * If the SftpClient object cannot be created, an exception will
     * be thrown.
     * 
     * @param host
     * @param port
     * @param user
     * @param dmzZoneName
     * @return byte[] of public key.
     * @throws TransportException
     */
    public byte[] retrieve(String host, int port, String user, String dmzZoneName) throws TransportException {
        if (StringUtil.isNullEmptyOrBlank(host)) {
            throw new IllegalArgumentException("host must be set");
        }
        if (port <= 0) {
            throw new IllegalArgumentException("port value must be set");
        }
        
        SftpClient sftpClient = null;
        
        SftpClientSettings sftpClientSettings = new SftpClientSettings();
        sftpClientSettings.setHost(host);
        sftpClientSettings.setPort(port);
        sftpClientSettings.setUserName(user);
        if (!StringUtil.isNullEmptyOrBlank(dmzZoneName)) {
        	sftpClientSettings.setDmzZone(dmzZoneName);
        }
        
        try {
            sftpClient = SftpClientFactory.getInstance().createSftpClient(sftpClientSettings);
        } catch (SftpClientFactoryException e) {
            throw new UnableToConnectException("Unable to create SFTP Client", e);
        }

        return sftpClient.getHostPublicKey();
    }
}
