package com.elronor.tradingengine.transport.ftp.commands;

import com.dalrolia.util.StringUtil;
import com.elronor.tradingengine.transport.ftp.ControlConnection;
import com.elronor.tradingengine.transport.ftp.FtpClientSettings;
import com.elronor.tradingengine.transport.ftp.FtpReplyException;

/**
 * Implementation of the USER command.
 *
 */
public class User extends FtpCommand
{
    /**
     * Constructor. All parameters are mandatory.
     *
     * @param settings   FtpClientSettings for current session
     * @param cmdState   CommandState for current session
     * @param control    ControlConnection for current session
     */
    public User(FtpClientSettings settings, CommandState cmdState, ControlConnection control)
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

        // A blank name passes this check; shouldExecute below keeps such names from being sent.
        if (StringUtil.isNullOrEmpty(getSettings().getUser())) {
            throw new FtpCommandException(
                "FTP user cannot be null."
            );
        }
    }

    /**
     * Get a String representation of the command with parameters. Usage: USER
     * username
     *
     * @return String representation of the command (without trailing carriage
     *         return / line feed).
     */
    protected String getCommand()
    {
        return "USER " + getSettings().getUser();
    }

    protected String checkReplyCode()
        throws FtpReplyException
    {
        // Accepts a 3xx reply (password still needed) as well as a 2xx reply (logged in).
        return checkForIntermediateOrSuccessReplyCode();
    }

    protected boolean shouldExecute()
    {
        // No USER is sent when the name is null, empty or blank.
        return !StringUtil.isNullEmptyOrBlank(getSettings().getUser());
    }
}
