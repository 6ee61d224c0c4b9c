/*
 * Sends the data-channel setup command that the data connection chooses. In passive mode it then
 * parses the server's port from the reply and stores it in the shared command state for the data
 * command that follows. Preparing the data connection happens in the constructor, before execute.
 */
package com.elronor.tradingengine.transport.ftp.commands;

import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.ftp.AbstractDataConnection;
import com.elronor.tradingengine.transport.ftp.ControlConnection;
import com.elronor.tradingengine.transport.ftp.FtpClientSettings;
import com.elronor.tradingengine.transport.ftp.FtpReply;
import com.elronor.tradingengine.transport.ftp.FtpReplyException;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Uses the DataConnection to decide whether to issue a PORT/EPRT
 * or a PASV/EPSV command.  In passive mode the data port is parsed
 * from the reply and stored in the command state.
 */
public class PortOrPasv extends FtpCommand {

	private static final Logger logger = Logger.getLogger("com.elronor.tradingengine.transport.ftp.commands.PortOrPasv");
    private AbstractDataConnection dataConnection;
    
    public PortOrPasv(FtpClientSettings settings, CommandState commandState, 
            ControlConnection controlConnection, AbstractDataConnection dataConnection) throws IOException {
        super(settings, commandState, controlConnection);
        this.dataConnection = dataConnection;
        dataConnection.prepareForDataCommand();
    }
    
    protected void validateParameters() throws FtpCommandException {
        super.validateParameters();
        if(null == dataConnection) {
            throw new FtpCommandException("DataConnection cannot be null.");
        }
    }
    
    protected String getCommand() {
        // The data connection decides the exact text, a PORT/EPRT or PASV/EPSV line.
        return dataConnection.getPortOrPasvCommand();
    }
    
    protected void sendCommand() throws java.io.IOException {
        super.sendCommand();
    }

    public FtpReply execute() throws java.io.IOException, TransportException {
    	FtpReply reply = super.execute();
		setDataPort(reply);
		return reply;
    }

	private void setDataPort(FtpReply reply) throws FtpReplyException {
		if(getSettings().isPassive()) {
			// The parser is chosen by separator count: "(10,0,0,1,19,137)" gives 19*256+137 =
			// 5001, and "(|||5001|)" gives 5001; any other text throws FtpReplyException.
			int port = PortArgument.getPort(reply.getReplyDescription());
			if (logger.isDebugEnabled()) {
				logger.debug("PASV data port set to: " + port);
			}
			// In active mode this is never reached, so the stored data port is left unchanged.
			this.getCommandState().setDataPort(port);
		}
	}
}
