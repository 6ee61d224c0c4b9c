package com.elronor.tradingengine.transport.ftp.commands;

import com.dalrolia.transport.util.TLSProtocolsUtil;
import com.elronor.crossworks.ssl.SSLSecurity;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.ftp.ControlConnection;
import com.elronor.tradingengine.transport.ftp.FtpClientSettings;
import com.elronor.tradingengine.transport.ftp.FtpReply;
import com.elronor.tradingengine.transport.ftp.FtpReplyException;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLSocket;

/*
 * Implements the AUTH TLS command of RFC 4217 (Securing FTP with TLS).
 */
public class Auth extends FtpCommand {

    public Auth(FtpClientSettings settings, CommandState commandState,
            ControlConnection controlConnection) {
        super(settings, commandState, controlConnection);
    }

    @Override
    protected String getCommand() {
        return "AUTH TLS";
    }

    @Override
    protected String checkReplyCode() throws FtpReplyException {
        FtpReply reply = getReply();
        // 234: AUTH TLS accepted
        if (!"234".equals(reply.getReplyCode())) {
            return buildErrorMessage("Expected 234 reply code from FTP server, but received:", reply);
        }
        return "";
    }

    @Override
    public FtpReply execute() throws IOException, TransportException {
        /*
         * AUTH is only sent for explicit SSL; in implicit SSL mode the control
         * connection is already secured, so the command is skipped.
         */
        if (getSettings().isSSLEnabled() && !getSettings().isImplicitSSL()) {
            FtpReply reply = super.execute();
            // The handshake is run only after the AUTH reply has been read, as RFC 4217 requires.
            tlsNeg();
            return reply;
        }
        // Returns null when the command is skipped, so callers must allow a null reply.
        return null;
    }

    /*
     * Negotiates TLS on the control connection and replaces its socket with
     * the secured one.
     */
    protected void tlsNeg() throws IOException, TransportException {
        SSLSocket sslSocket;
        try {
            SSLSecurity sslSecurity = new SSLSecurity(getSettings());
            // The secured socket replaces the control socket, so all later commands go over TLS.
            // Security errors are rethrown as TransportException naming the host.
            sslSocket = sslSecurity.negotiateConnection(getControlConnection().getSocket(), getSettings().getHost(),
                    getSettings().getControlPort(), true, false, TLSProtocolsUtil.FTPS.getEnabledClientProtocols());
            getControlConnection().setSocket(sslSocket);
        } catch (GeneralSecurityException e) {
            throw new TransportException("Error negotiating TLS connection on control connection: "
                    + getSettings().getHost() + "; " + e.toString(), e);
        }
    }

}
