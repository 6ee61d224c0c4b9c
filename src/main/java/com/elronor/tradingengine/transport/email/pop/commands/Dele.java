package com.elronor.tradingengine.transport.email.pop.commands;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Marks a single message for deletion at server close.  All messages so marked will be deleted if the session terminates normally, either via QUIT or an administrative termination.
 */
public class Dele extends PopCommand {

    private int messageNumber;

    public Dele(OutputStream outputStream, InputStream inputStream, int messageNumber) {
        super(outputStream, inputStream);
        this.messageNumber = messageNumber;
    }

    protected void validateParameters() throws PopCommandException {
        super.validateParameters();

        // POP message numbers start at 1, so zero and negative numbers are refused before anything
        // is sent.
        if (messageNumber < 1) {
            throw new PopCommandException("Invalid message number.");
        }
    }


    /**
     * The server only marks the message here; the deletion itself happens at QUIT.
     */
    protected String getCommand() {
        return "DELE " + messageNumber;
    }

}
