/*
 * Builds an IoServer from a type code, a settings object and a job factory. Both arguments are
 * checked for null and the settings are validated before anything is built. The code then selects
 * the implementation and casts the settings to the subclass it needs. A settings class that does
 * not match the code surfaces as a ClassCastException and becomes an IoServerFactoryException, and
 * an unknown code fails the same way.
 */
package com.dalrolia.transport.ioservers;

import com.dalrolia.transport.ioservers.isdnserver.IsdnIoServerImpl;
import com.dalrolia.transport.ioservers.isdnserver.IsdnIoServerSettings;
import com.dalrolia.transport.ioservers.tcpserver.TcpIoServerImpl;
import com.dalrolia.transport.ioservers.tcpserver.TcpIoServerSettings;
import com.dalrolia.transport.ioservers.tcptlsserver.TcpTLSIoServerImpl;
import com.dalrolia.transport.ioservers.tcptlsserver.TcpTLSIoServerSettings;
import com.dalrolia.transport.ioservers.x25server.X25IoServerImpl;
import com.dalrolia.transport.ioservers.x25server.X25IoServerSettings;

import org.apache.log4j.Logger;

public class IoServerFactory implements IoServerConstants {

    private static final Logger logger = Logger.getLogger(IoServerFactory.class.getName());

    /**
     * The casts can still fail at run time; the ClassCastException catch below turns that into a
     * factory exception.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "BC_UNCONFIRMED_CAST",
            justification = "these casts are OK because of the switch on serverType")
    public static IoServer getIoServer(int serverType,
            IoServerSettings settings,
            IoServerJobFactory jobFactory)
            throws IoServerFactoryException {
        IoServer server = null;

        if (jobFactory == null) {
            throw new IoServerFactoryException("Must pass in a valid IoServerJobFactory class");
        }

        if (settings == null) {
            throw new IoServerFactoryException("Must pass in a valid IoServerSettings instance");
        } else {
            try {
                // Validating first means every implementation is built only from settings that
                // passed validate; the failure is kept as the cause.
                settings.validate();
            } catch (IoServerSettingsException ie) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Invalid IoServerSettings object: " + settings);
                }
                
                throw new IoServerFactoryException("Must pass in a valid IoServerSettings instance", ie);
            }
        }

        try {
            switch (serverType) {
                case IO_SERVER_TCP:
                    server = new TcpIoServerImpl((TcpIoServerSettings) settings, jobFactory);
                    break;
                case IO_SERVER_TCP_TLS:
                    server = new TcpTLSIoServerImpl((TcpTLSIoServerSettings) settings, jobFactory);
                    break;
                case IO_SERVER_X25:
                    server = new X25IoServerImpl((X25IoServerSettings) settings, jobFactory);
                    break;
                case IO_SERVER_ISDN:
                    server = new IsdnIoServerImpl((IsdnIoServerSettings) settings, jobFactory);
                    break;
                // Builds the same class as IO_SERVER_TCP_TLS, so it also needs
                // TcpTLSIoServerSettings.
                case IO_SERVER_TLS_PESIT:
                    server = new TcpTLSIoServerImpl((TcpTLSIoServerSettings) settings, jobFactory);
                    break;
                default:
                    // Not a ClassCastException, so it passes through the catch below unchanged.
                    throw new IoServerFactoryException("Unable to create IoServer for server type: " + serverType);
            }
        } catch (ClassCastException cce) {
            if (logger.isDebugEnabled()) {
                logger.debug("Server type " + serverType + " incompatible with IoServerSettings type "
                        + settings.getClass().getCanonicalName());
            }
            
            // For example, IO_SERVER_X25 given TcpIoServerSettings ends here.
            throw new IoServerFactoryException("Server type incompatible with IoServerSettings class", cce);
        }

        // server cannot be null here, because every case either assigns it or throws.
        if (logger.isDebugEnabled()) {
            logger.debug("Created IoServer: " + server.getServerName()
                    + " using settings: " + settings.toString());
        }
        
        return server;
    }
}
