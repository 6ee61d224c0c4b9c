/*
 * Sends each user command from the session settings over the control connection in list order,
 * reusing the inherited execute for every entry. execute walks the list by index, and
 * executeCurrentCommand turns each raw entry into the text to send. It stores that text and an
 * ignore-error flag in fields, and the inherited execute then reads them back through getCommand
 * and checkReply. Those fields therefore have to be set before each super.execute call.
 */
package com.elronor.tradingengine.transport.ftp.commands;

import com.elronor.tradingengine.transport.FileNotFoundException;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.ftp.ControlConnection;
import com.elronor.tradingengine.transport.ftp.FtpClientSettings;
import com.elronor.tradingengine.transport.ftp.FtpReply;
import com.elronor.tradingengine.transport.ftp.FtpReplyException;

import java.io.IOException;

import org.apache.log4j.Logger;

public class UserCommands extends FtpCommand
{
    // if a user command is prefixed with any of these strings, they have
    // special meaning.
    public static final char IGNORE_ERROR_PREFIX = '@';
    public  static final char COMMENT_PREFIX = '*';

    private static Logger logger = Logger.getLogger(UserCommands.class);

    private String currentCommand;
    private int currentCommandIndex;
    private boolean currentCommandIgnoreError;
    private int userCommandCount;

    public UserCommands(FtpClientSettings settings, CommandState cmdState, ControlConnection control)
    {
        super(settings, cmdState, control);
    }

    protected String getCommand()
    {
        // the user command currently being sent
        return currentCommand;
    }

    /*
     * Note - if the current command starts with IGNORE_ERROR_PREFIX, then we are ignoring
     * any error messages from its reply.  We do this by simply skipping the reply check.
     */
    protected void checkReply()
        throws FtpReplyException, FileNotFoundException
    {
        // When the flag is set the inherited reply check is skipped, so a failure reply from that
        // command is not reported.
        if (!currentCommandIgnoreError) {
            super.checkReply();
        }
    }

    public FtpReply execute()
        throws IOException, TransportException
    {
        java.util.List userCommands = getSettings().getUserCommands();

        if (userCommands == null) {
            // With no list configured nothing is sent, and null comes back in this case just as it
            // does after a full run.
            return null;
        }

        userCommandCount = userCommands.size();

        currentCommandIndex = 0;

        // An exception from any command leaves the loop, so the commands after it are not sent.
        while (currentCommandIndex < userCommandCount) {
            executeCurrentCommand((String)userCommands.get(currentCommandIndex));

            currentCommandIndex++;
        }

        /*
         * All user commands have successfully executed.
         */
        return null;
    }

    private void executeCurrentCommand(String command)
        throws IOException, TransportException
    {
        // note - we trim all user commands...
        currentCommand = command.trim();
        // Reset for every entry so that an '@' on one command does not carry over to the next.
        currentCommandIgnoreError = false;

        if (command.length() == 0) {
            logger.debug("Skipping empty user command");
            return;
        }

        switch (command.charAt(0)) {
            case COMMENT_PREFIX :
                logger.debug("User command comment: " + currentCommand);
                return;
            // For example "@DELE old.txt" sends "DELE old.txt" without checking its reply.
            case IGNORE_ERROR_PREFIX :
                currentCommandIgnoreError = true;
                currentCommand = command.substring(1).trim();
                break;
        }

        // One-based position for the logs; the first of three entries logs "1 of 3".
        int index = currentCommandIndex + 1;

        if (logger.isDebugEnabled()) {
            logger.debug("Executing user command " + index + " of " + userCommandCount + ": " + currentCommand);
        }

        FtpReply reply = super.execute();

        if (logger.isDebugEnabled()) {
            logger.debug("Reply to user command " + index + " (" + currentCommand + "): " + reply);
        }
    }
}
