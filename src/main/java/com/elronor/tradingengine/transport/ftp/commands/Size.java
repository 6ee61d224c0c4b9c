package com.elronor.tradingengine.transport.ftp.commands;

import com.elronor.tradingengine.transport.FileNotFoundException;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.ftp.ControlConnection;
import com.elronor.tradingengine.transport.ftp.FtpClientSettings;
import com.elronor.tradingengine.transport.ftp.FtpReply;

import java.io.IOException;

/**
 * Implementation of the SIZE command.
 *
 */
public class Size extends FtpCommand
{
    /**
     * Constructor. All parameters are mandatory.
     *
     * @param settings   FtpClientSettings for current session
     * @param cmdState   CommandState for current session
     * @param control    ControlConnection for current session
     */
    public Size(FtpClientSettings settings, CommandState cmdState, ControlConnection control)
    {
        super(settings, cmdState, control);
    }

    /**
     * Get a String representation of the command with parameters. Usage: SIZE
     * remote-filename
     *
     * @return String representation of the command (without trailing carriage
     *         return / line feed).
     */
    protected String getCommand()
    {
        // Uses getSendOrReceiveFilePath, so the same command serves both sending and receiving.
        return "SIZE " + getCommandState().getSendOrReceiveFilePath();
    }

    /**
     * Execute this command and return the reply. <p>
     *
     * Note: this version does not throw a TransportException, because it
     * does not throw an exception if it fails - it simply sets restart
     * to false instead because a SIZE error (for example, if the directory
     * does not support restart) is not fatal.
     *
     * @return reply from the FTP server.
     */
    public FtpReply execute()
        throws IOException, TransportException
    {
        FtpReply reply = null;

        CommandState cmdState = getCommandState();

        // SIZE is sent only when a restart is possible and the file is not already known to be
        // missing. Otherwise nothing is sent and null is returned.
        if (cmdState.isRestartable() && !cmdState.fileNotFound()) {
            try {
                reply = super.execute();
            }
            catch (FileNotFoundException e) {
                // size command should not throw FNF
                // if it does, just bail as if the SIZE failed.
                return null;
            }
            catch (TransportException e) {
                // this error is *not* fatal - just mark it not restartable
                cmdState.setRestartable(false);
                // Callers must accept a null reply. It comes back when SIZE is skipped, when the
                // file is missing and on any other transport failure.
                return null;
            }

            // store reply text as the sizeBytes
            cmdState.setSizeBytes(reply.getReplyDescription());
        }

        // Non-null only when SIZE succeeded, in which case the size text has already been stored.
        return reply;
    }
}
