/*
 * Sends the TYPE command, with its argument taken from the transfer type in the session settings
 * through getProtocolArg.
 */
package com.elronor.tradingengine.transport.ftp.commands;

import com.elronor.tradingengine.transport.ftp.ControlConnection;
import com.elronor.tradingengine.transport.ftp.FtpClientSettings;

/**
 * Implementation of the TYPE command.
 *
 */
public class Type extends FtpCommand
{
    public Type(FtpClientSettings settings, CommandState cmdState, ControlConnection control)
    {
        super(settings, cmdState, control);
    }

    protected String getCommand()
    {
        // The same settings type also decides how Retr and Stor convert data, so both sides stay
        // in step.
        return
            "TYPE " +
                getSettings().getType().getProtocolArg();
    }
}
