package com.elronor.tradingengine.transport.ftp.commands;

import com.dalrolia.util.StringUtil;
import com.elronor.tradingengine.transport.FileNotFoundException;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.ftp.ControlConnection;
import com.elronor.tradingengine.transport.ftp.FtpClientSettings;
import com.elronor.tradingengine.transport.ftp.FtpReply;
import com.elronor.tradingengine.transport.ftp.FtpReplyException;
import com.elronor.util.LineInputStream;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * Base class for one FTP command. Subclasses supply the command text and may override validation,
 * the loggable form and whether the command runs.
 */
public abstract class AbstractFtpCommand {
    private static Logger logger = Logger.getLogger(AbstractFtpCommand.class);
    /**
     * A separate debug channel, used only when the class logger has debug off, so a message is
     * never logged twice.
     */
    private static Logger sLogger = Logger.getLogger("com.elronor.tradingengine.transport.ftp.SimpleDebug");

    private FtpClientSettings settings;
    private ControlConnection controlConnection;
    private FtpReply reply;
    private CommandState commandState;

    /**
     * AbstractFtpCommand constructor. This class provides infrastructure for
     * sending a command to an FTP server and reading its reply.
     * 
     * @param settings
     *            the settings for this FTP session
     * @param controlConnection
     *            the FTP control connection
     * @param commandState
     *            state machine for this session
     */
    public AbstractFtpCommand(FtpClientSettings settings, CommandState commandState,
            ControlConnection controlConnection) {
        this.settings = settings;
        this.controlConnection = controlConnection;
        this.commandState = commandState;
    }

    /**
     * Throw an FtpCommandException if parameters for this command are invalid.
     * 
     * @throws FtpCommandException
     */
    protected void validateParameters() throws FtpCommandException {
        if (settings == null) {
            throw new FtpCommandException("settings cannot be null.");
        }
        if (commandState == null) {
            throw new FtpCommandException("commandState cannot be null.");
        }
        if (controlConnection == null) {
            throw new FtpCommandException("controlConnection cannot be null.");
        }
    }

    /**
     * Get the string to send to the server.
     * 
     * @return command string
     */
    protected abstract String getCommand();

    /**
     * Get the command string to log. This string might contain masked
     * information, since the command to log is often slightly different than
     * the one sent to the server.
     * 
     * @return loggable command string
     */
    protected String getLoggableCommand() {
        return getCommand();
    }

    /**
     * Send the command to the server.
     * 
     * @throws IOException
     *             if problem writing to socket
     */
    protected void sendCommand() throws IOException {
        // only the loggable form is logged, so that sensitive values are never logged
        if (logger.isDebugEnabled()) {
            String debugCommand = getLoggableCommand();
            logger.debug("Sending: " + debugCommand);
        } else if (sLogger.isDebugEnabled()) {
            String debugCommand = getLoggableCommand();
            sLogger.debug("Sending: " + debugCommand);
        }

        OutputStream os = controlConnection.getOutputStream();
        // FTP control lines end with CRLF. The command is flushed so the server has it before the
        // reply is read.
        String cmd = getCommand() + "\r\n";
        os.write(cmd.getBytes(StringUtil.getEncodingName()));
        os.flush();
    }

    /**
     * This method reads lines from the control connection until the reply is
     * complete.
     * 
     * @throws IOException
     * @throws FtpReplyException
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(
                value = "OS_OPEN_STREAM",
                justification = "closing the LineInputStream causes UserCommandsTest.testCommandSequence() to fail." )
    protected void readReply() throws IOException, FtpReplyException {
        if (logger.isDebugEnabled()) {
            logger.debug("Reading reply from server...");
        }

        LineInputStream inputStream = new LineInputStream(controlConnection.getInputStream(), 1024);

        /*
         * We'll use FtpReply to group the reply, check for the validity of the
         * reply, and parse out anything useful.
         */
        reply = new FtpReply();
        String line;

        // Lines are read until FtpReply reports the reply complete, so multi-line replies are
        // gathered whole.
        do {
            try {
                // The rethrown exception keeps the original message and adds the loggable command
                // text.
                line = inputStream.readLine();
            } catch (IOException e) {
                // filter getLoggableCommand to obscure passphrase and passwd
                throw new IOException("Error reading reply from server; " + e.getMessage() + "; command="
                        + getLoggableCommand());
            }
            // end of stream?
            if (line == null) {
                String msg;
                // Tells a server that sent nothing apart from one that stopped partway through a
                // reply.
                if (reply.isEmpty()) {
                    msg = "Server closed connection without sending a reply";
                } else {
                    msg = "Server closed connection after sending an incomplete reply: " + reply.toStringLoggable();
                }
                throw new FtpReplyException(msg);
            }

            try {
                reply.addLine(line);
            } catch (FtpReplyException e) {
                // filter getLoggableCommand to obscure passphrase and passwd
                throw new FtpReplyException("Error reading reply from server; " + e.getMessage() + "; command="
                        + getLoggableCommand(), e);
            }

        } while (!reply.finishedReading());

        if (logger.isDebugEnabled()) {
            logger.debug("Reply: " + reply);
        } else if (sLogger.isDebugEnabled()) {
            sLogger.debug("Reply: " + reply);
        }

    }

    /**
     * A subclass can call this to build a message when it receives a reply
     * code it wasn't expecting.
     * 
     * @param prefix
     *            A string to which the command-specific message should be
     *            appended.
     * 
     * @param reply
     *            The FtpReply received from the FTP server.
     * 
     * @return The error message.
     */
    protected String buildErrorMessage(String prefix, FtpReply reply) {
        // Example: prefix "Failed:", code 550 and description "No such file" give "Failed: 550 No
        // such file; command: " followed by the loggable command.
        StringBuilder sb = new StringBuilder(prefix);
        sb.append(" ");
        sb.append(reply.getReplyCode());
        sb.append(" ");
        sb.append(reply.getReplyDescription());
        sb.append("; command: ");
        // filter getLoggableCommand to obscure passphrase and passwd
        sb.append(getLoggableCommand());
        return sb.toString();
    }

    /**
     * Returns the FTPClientSettings for this FTP
     * session.
     * 
     * @return FTPClientSettings
     */
    protected FtpClientSettings getSettings() {
        return settings;
    }

    public CommandState getCommandState() {
        return commandState;
    }

    public ControlConnection getControlConnection() {
        return controlConnection;
    }

    protected FtpReply getReply() {
        return reply;
    }

    /**
     * Throw a FileNotFoundException if the reply from the server indicates
     * 'File not found', after marking the command state accordingly.
     * 
     * @param reply
     *            The FtpReply to check.
     * 
     * @throws FtpReplyException
     * 
     * @throws FileNotFoundException
     *             Thrown if 'File not found' was received.
     */
    protected void checkForFileNotFoundReply(FtpReply reply) throws FtpReplyException, FileNotFoundException {
        if (reply.fileNotFound()) {
            // The state flag is set before throwing, so a caller that catches the exception can
            // still read it.
            getCommandState().setFileNotFound(true);
            throw new FileNotFoundException(reply + "; command=" + getLoggableCommand());
        }
    }

    /**
     * By default the command executes, but derived classes can override this
     * condition.
     * 
     * @return True if the command should execute.
     */
    protected boolean shouldExecute() {
        return true;
    }

    /**
     * This method determines whether or not a 'Bad sequence of command' reply
     * can be ignored, which is the case when implicit SSL is in use.
     * 
     * @return True if this reply can be ignored.
     */
    protected boolean implicitBadSequenceIgnored() {
        // Both conditions must hold. readReply must have run first, or reply is null.
        return reply.getReplyDescription().contains("Bad sequence of command") && getSettings().isImplicitSSL();
    }
    
    /** Send the command to the server, read the reply, and check for errors.
    *
    * @return A FtpReply object with the reply from the server
    */
   public abstract FtpReply execute() throws IOException, TransportException;
}
