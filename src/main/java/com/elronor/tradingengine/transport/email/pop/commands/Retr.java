package com.elronor.tradingengine.transport.email.pop.commands;

import com.elronor.tradingengine.transport.email.pop.PopResponseException;
import com.elronor.util.VirtualData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Retrieves a single message from the server.
 */
public class Retr extends PopCommand {

    private int messageNumber;
    private RetrResponse retrResponse;

    public Retr(OutputStream outputStream, InputStream inputStream, int messageNumber) {
        super(outputStream, inputStream);
        this.messageNumber = messageNumber;
    }


    protected void validateParameters() throws PopCommandException {
        super.validateParameters();

        // Message numbers start at 1, so smaller values are refused before sending.
        if (messageNumber < 1) {
            throw new PopCommandException("Invalid message number.");
        }
    }


    protected String getCommand() {
        return "RETR " + messageNumber;
    }


    /**
     * Overridden here because the message data needs to be processed in a special way and can be very large.
     */
    protected void readResponse() throws IOException, PopResponseException {
        // The base single-line read would leave the message body unread. RetrResponse reads the
        // status and body together and fails on its own for a non-+OK status.
        retrResponse = new RetrResponse(getInputStream());
        setResponse(retrResponse.getPopResponse());
    }


    /**
     * Returns the message data, or null if no message has been retrieved.
     */
    public VirtualData getMessage() {
        // Null before execute, or when execute failed before a response was built.
        return (retrResponse == null ? null : retrResponse.getMessageData());
    }


}
