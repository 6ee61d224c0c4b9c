/*
 * Picks and builds the ManagedServer subclass that matches the runtime type of a ServerSettings
 * object, testing each supported settings class in turn. The first matching instanceof test wins,
 * so a settings class that extends another listed one would get the earlier branch's server. Each
 * match returns a new instance on which neither init nor start has been called here. Settings that
 * match none of the types are logged and yield null, so callers must check the result.
 */
package com.elronor.tradingengine.transport.server;

import com.elronor.collaboration.transport.ServerSettings;
import com.elronor.collaboration.transport.b2bi.B2BiServerSettings;
import com.elronor.collaboration.transport.ftp.server.FtpServerSettings;
import com.elronor.collaboration.transport.http.HttpServerSettings;
import com.elronor.collaboration.transport.mllp.MllpServerSettings;
import com.elronor.collaboration.transport.oftp.OftpServerSettings;
import com.elronor.collaboration.transport.pesit.PesitServerSettings;
import com.elronor.collaboration.transport.pluggable.server.PluggableServerSettings;
import com.elronor.collaboration.transport.smtp.SmtpServerSettings;
import com.elronor.collaboration.transport.ssh.server.SshServerSettings;
import com.elronor.tradingengine.transport.b2bi.server.ManagedB2BiServer;
import com.elronor.tradingengine.transport.email.smtpserver.ManagedSmtpServer;
import com.elronor.tradingengine.transport.ftp.server.ManagedFtpServer;
import com.elronor.tradingengine.transport.http.server.ManagedHttpServer;
import com.elronor.tradingengine.transport.mllp.server.ManagedMllpServer;
import com.elronor.tradingengine.transport.oftp.server.ManagedOftpServer;
import com.elronor.tradingengine.transport.pesit.server.ManagedPesitServer;
import com.elronor.tradingengine.transport.pluggable.ManagedPluggableServer;
import com.elronor.tradingengine.transport.ssh.server.ManagedSshServer;

import org.apache.log4j.Logger;

/**
 * The Class ManagedServerFactory.
 *
 */
public class ManagedServerFactory {

    /** The Constant CLASS_NAME. */
    @SuppressWarnings("unused")
    private static final String CLASS_NAME = "ManagedServerFactory";

    /** The Constant logger. */
    private static final Logger logger = Logger.getLogger(ManagedServerFactory.class);

    /**
     * get managed server
     */
    public static ManagedServer getManagedServer (final ServerSettings settings) {

        // The tests run in this order and stop at the first match; a null settings argument fails
        // every instanceof test and falls through to the error path.
        if(settings instanceof FtpServerSettings) {
            return new ManagedFtpServer();
        } else if(settings instanceof SshServerSettings) {
            return new ManagedSshServer();
        } else if(settings instanceof OftpServerSettings) {
            return new ManagedOftpServer();
        } else if(settings instanceof PesitServerSettings) {
            return new ManagedPesitServer();
        } else if(settings instanceof HttpServerSettings) {
            return new ManagedHttpServer();
        } else if(settings instanceof SmtpServerSettings) {
            return new ManagedSmtpServer();
        } else if(settings instanceof PluggableServerSettings) {
            return new ManagedPluggableServer();
        } else if(settings instanceof B2BiServerSettings) {
            return new ManagedB2BiServer();
        } else if(settings instanceof MllpServerSettings) {
            return new ManagedMllpServer();
        }
        // Reached for any settings type not listed above, including null.
        logger.error("ManagedServerFactory could not create a ManagedServer instance for ServerSettings object: " 
                     + settings);
        // A null return is how the caller learns that no server type matched; ServerManager.start
        // checks for it and returns false without adding anything to its active server map.
        return null;
    }

}
