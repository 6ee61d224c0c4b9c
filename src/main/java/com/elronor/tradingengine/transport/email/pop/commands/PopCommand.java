package com.elronor.tradingengine.transport.email.pop.commands;

import com.dalrolia.util.StringUtil;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.email.pop.PopResponse;
import com.elronor.tradingengine.transport.email.pop.PopResponseException;
import com.elronor.tradingengine.transport.email.pop.PopStatusIndicator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * Provides the basic structure for sending a POP command to the remote server.
 * This class is abstract because each command has different parameters and a
 * different command.  The concept of a command is used here so that a client
 * can execute a series of interactions with the remote server in a consistent
 * manner.
 */
public abstract class PopCommand {

    private static Logger logger = Logger.getLogger(PopCommand.class.getName());

    /** The socket's output stream to which this command will be written */
    private OutputStream outputStream;

    /** The socket's input stream to read the response from */
    private InputStream inputStream;

    /** The response for this command once it has been executed */
    private PopResponse response;

    /**
     * Both streams belong to the caller's socket; the command neither opens nor closes them.
     */
    public PopCommand(OutputStream outputStream, InputStream inputStream) {
        this.outputStream = outputStream;
        this.inputStream = inputStream;
    }

    /**
     * Getter for property 'outputStream'.
     *
     * @return Value for property 'outputStream'.
     */
    protected OutputStream getOutputStream() {
        return outputStream;
    }


    /**
     * Getter for property 'inputStream'.
     *
     * @return Value for property 'inputStream'.
     */
    protected InputStream getInputStream() {
        return inputStream;
    }

    /**
     * Retrieves a PopResponse representing the response returned from executing this PopCommand.
     * The response is only available once {@link PopCommand#execute()} has been called.
     */
    protected PopResponse getResponse() {
        return response;
    }


    /**
     * Setter for the response.
     * 
     * @param response
     */
    protected void setResponse(PopResponse response) {
        // Lets subclasses that parse their own reply, such as Retr, publish the status line.
        this.response = response;
    }

    /**
     * Checks the validity of the command's required parameters and throws an exception if there is a problem. 
     */
    protected void validateParameters() throws PopCommandException {
        if (outputStream == null) {
            throw new PopCommandException("outputStream cannot be null.");
        }
        if (inputStream == null) {
            throw new PopCommandException("inputStream cannot be null.");
        }
    }

    /**
     * Builds the command string according to the command's parameters.
     */
    protected abstract String getCommand();


    protected void sendCommand() throws IOException {
        // PASS lines are kept out of the debug log so the password is not written there.
        if (logger.isDebugEnabled() && !getCommand().startsWith("PASS")) {
        	logger.debug("Sending command: " + getCommand());
        }

        // POP lines end in CRLF. Flushing ensures the server has the whole line before this side
        // blocks reading the reply.
        outputStream.write(getCommand().getBytes(StringUtil.getEncodingName()));
        outputStream.write("\r\n".getBytes(StringUtil.getEncodingName()));
        outputStream.flush();
    }


    protected void readResponse() throws IOException, PopResponseException {
        // Only the first line is read. readLine returns null at end of stream, and PopResponse
        // then rejects it.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        this.response = new PopResponse(reader.readLine());
    }


    /**
     * Checks the result of the PopResponse for a given command and throws an exception if necessary.
     */
    protected void checkResponse() throws PopResponseException {
        // Anything other than +OK, including -ERR, fails the command. The response remains
        // available through getResponse.
        if (!PopStatusIndicator.OK.equals(response.getStatusIndicator())) {
            logger.error("Error or invalid response from POP Server: " + response);
            throw new PopResponseException("Error or invalid response from POP Server: " + response);
        }
    }


    /**
     * Executes this command sending it to the remote POP server via the socket's output stream and reads the servers response from the socket's input stream.  
     */
    public PopResponse execute() throws IOException, TransportException {
        logger.debug("Executing POP command.");
        // Order matters: parameters are checked before any byte is written, and the reply is read
        // before it is judged. Subclasses hook in by overriding single steps, as Connect and Retr
        // do.
        validateParameters();
        sendCommand();
        readResponse();
        checkResponse();
        return response;
    }


}
