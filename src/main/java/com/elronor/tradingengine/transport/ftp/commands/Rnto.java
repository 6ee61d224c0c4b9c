package com.elronor.tradingengine.transport.ftp.commands;

import com.dalrolia.util.StringUtil;
import com.elronor.tradingengine.transport.ftp.ControlConnection;
import com.elronor.tradingengine.transport.ftp.FtpClientSettings;

/**
 * Implementation of the RNTO command.
 *
 */
public class Rnto extends FtpCommand
{
    /**
     * Constructor. All parameters are mandatory.
     *
     * @param settings   FtpClientSettings for current session
     * @param cmdState   CommandState for current session
     * @param control    ControlConnection for current session
     */
    public Rnto(FtpClientSettings settings, CommandState cmdState, ControlConnection control)
    {
        super(settings, cmdState, control);
    }

    /**
     * Validate the parameters currently set in this command.
     *
     * @throws FtpCommandException
     */
    protected void validateParameters()
        throws FtpCommandException
    {
        super.validateParameters();

        if (StringUtil.isNullEmptyOrBlank(getCommandState().getHostFilePath())) {
            throw new FtpCommandException(
                "Name of file to rename to cannot be null or empty"
            );
        }
    }

    /**
     * Get a String representation of the command with parameters. Usage: RNTO
     * remote-filename
     *
     * @return String representation of the command (without trailing carriage
     *         return / line feed).
     */
    protected String getCommand()
    {
        // Second half of the rename: moves the file named by the preceding RNFR to the final host
        // path. FTP requires RNTO to come right after RNFR.
        return "RNTO " + getCommandState().getHostFilePath();
    }

    protected boolean shouldExecute()
    {
        // Same condition as Rnfr, so the pair is either both sent or both skipped.
        return getSettings().useDebounce();
    }
}
