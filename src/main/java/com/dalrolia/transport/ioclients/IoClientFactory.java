package com.dalrolia.transport.ioclients;

import com.dalrolia.transport.ioclients.isdnclient.IsdnIoClientImpl;
import com.dalrolia.transport.ioclients.isdnclient.IsdnIoClientSettings;
import com.dalrolia.transport.ioclients.tcpclient.TcpIoClientImpl;
import com.dalrolia.transport.ioclients.tcpclient.TcpIoClientSettings;
import com.dalrolia.transport.ioclients.tcptlsclient.TcpTLSIoClientImpl;
import com.dalrolia.transport.ioclients.tcptlsclient.TcpTLSIoClientSettings;
import com.dalrolia.transport.ioclients.x25client.X25IoClientImpl;
import com.dalrolia.transport.ioclients.x25client.X25IoClientSettings;

import org.apache.log4j.Logger;

/**
 * Holds only a static factory method. Implementing the constants interface lets the switch use the
 * names unqualified.
 */
public final class IoClientFactory implements IoClientConstants {

    private static final Logger logger = Logger.getLogger(IoClientFactory.class.getName());

    /**
     * Static factory method for returning an IoClient instance.
     * @param clientType the type of IoClient to instantiate.
     * @param settings the IoClientSettings with which to instantiate the IoClient
     * @return an IoClient instance of the specified type
     * @throws IoClientFactoryException an invalid client type was passed in or an IoClient
     * could not be created due to the specified settings being incompatible with the
     * client type.
     */

    public static IoClient getIoClient(int clientType, IoClientSettings settings) throws IoClientFactoryException {
        IoClient client;

        // Checked first so that validate() and the debug log never see null.
        if (settings == null) {
            throw new IoClientFactoryException("Must pass in a valid IoClientSettings instance");
        }

        try {
            // Validation runs before the type is checked, so invalid settings fail even for an
            // unknown client type.
            settings.validate();
        } catch (IoClientSettingsException ex) {
            if (logger.isDebugEnabled()) {
                logger.debug("Invalid IoClientSettings object: " + settings);
            }
            throw new IoClientFactoryException("Must pass in a valid IoClientSettings instance", ex);
        }

        try {
	        // The settings object must be the subclass for the chosen type. A mismatch raises
	        // ClassCastException, reported below as a factory exception.
	        switch (clientType) {
	            case IO_CLIENT_TCP:
	                client = new TcpIoClientImpl((TcpIoClientSettings)settings);
	                break;
	            case IO_CLIENT_TCP_TLS:
	            	client = new TcpTLSIoClientImpl((TcpTLSIoClientSettings)settings);
	            	break;
	            case IO_CLIENT_X25:
	                client = new X25IoClientImpl((X25IoClientSettings)settings);
	                break;
	            case IO_CLIENT_ISDN:
                    client = new IsdnIoClientImpl((IsdnIoClientSettings) settings);
	            	break;
	            default:
	                // Thrown inside the try but not a ClassCastException, so it passes straight to
	                // the caller.
	                throw new IoClientFactoryException("Unable to create IoClient for client type: " + clientType);
	        }
        } catch (ClassCastException ex) {
            if (logger.isDebugEnabled()) {
                logger.debug("Client type " + clientType + " incompatible with IoClientSettings type " + settings.getClass().getCanonicalName());
            }
            throw new IoClientFactoryException("Client type incompatible with IoClientSettings class", ex);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Created IoClient: " + client.getClientName() + " using settings: " + settings.toString());
        }

        return client;
    }
}
