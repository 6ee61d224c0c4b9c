package com.elronor.tradingengine.transport.ftp.commands;

import com.dalrolia.util.StringUtil;
import com.elronor.tradingengine.transport.ftp.ControlConnection;
import com.elronor.tradingengine.transport.ftp.FtpClientSettings;
import com.elronor.tradingengine.transport.ftp.FtpReply;
import com.elronor.tradingengine.transport.ftp.FtpReplyException;

/**
 * Implementation of the RNFR command.
 *
 */
public class Rnfr extends FtpCommand
{
    /**
     * Constructor. All parameters are mandatory.
     *
     * @param settings   FtpClientSettings for current session
     * @param cmdState   CommandState for current session
     * @param control    ControlConnection for current session
     */
    public Rnfr(FtpClientSettings settings, CommandState cmdState, ControlConnection control)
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

        if (StringUtil.isNullEmptyOrBlank(getCommandState().getHostTempFilePath())) {
            throw new FtpCommandException(
                "Name of host temp file cannot be null or empty"
            );
        }
    }

    /**
     * Get a String representation of the command with parameters. Usage: RNFR
     * remote-filename
     *
     * @return String representation of the command (without trailing carriage
     *         return / line feed).
     */
    protected String getCommand()
    {
        // First half of the rename: names the file stored under the host temp path as the source.
        // Rnto then supplies the final name.
        return "RNFR " + getCommandState().getHostTempFilePath();
    }

    /**
     * Check the current reply code to make sure it's what we want. In the case
     * of this command, we need a positive intermediate reply code.
     *
     * @return warning message if appropriate.
     * @throws FtpReplyException a fatal error was encountered.
     */
    protected String checkReplyCode()
        throws FtpReplyException
    {
        FtpReply reply = getReply();

        // RNFR must get a 3xx reply before RNTO can be sent. Any other reply is reported through
        // the returned message, while an empty string means the reply was acceptable.
        if (!reply.isIntermediateReply()) {
            return buildErrorMessage(
                "Expected positive intermediate reply code "
                + "from FTP server, but received:",
                reply
            );
        }

        return "";
    }

    protected boolean shouldExecute()
    {
        // Sent only with debounce on. Without it STOR writes straight to the final name and there
        // is nothing to rename.
        return getSettings().useDebounce();
    }
}
