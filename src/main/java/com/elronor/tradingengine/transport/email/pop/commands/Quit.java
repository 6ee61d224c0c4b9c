package com.elronor.tradingengine.transport.email.pop.commands;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Ends the session; the server deletes the messages marked for deletion and disconnects.
 */
public class Quit extends PopCommand {

    public Quit(OutputStream outputStream, InputStream inputStream) {
        super(outputStream, inputStream);
    }


    /**
     * Takes no arguments, so only the base stream checks apply before it is sent.
     */
    protected String getCommand() {
        return "QUIT";
    }


}
