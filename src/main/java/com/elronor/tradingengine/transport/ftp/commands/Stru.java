/*
 * Sends the STRU command, with its argument taken from the structure in the session settings
 * through getProtocolArg.
 */
package com.elronor.tradingengine.transport.ftp.commands;

import com.elronor.tradingengine.transport.ftp.ControlConnection;
import com.elronor.tradingengine.transport.ftp.FtpClientSettings;

/**
 * Implementation of the STRU command.
 *
 */
public class Stru extends FtpCommand
{
    public Stru(FtpClientSettings settings, CommandState cmdState, ControlConnection control)
    {
        super(settings, cmdState, control);
    }

    protected String getCommand()
    {
        // The argument comes only from settings, so the command state given to the constructor is
        // never read here.
        return
            "STRU " +
                getSettings().getStructure().getProtocolArg();
    }
}
