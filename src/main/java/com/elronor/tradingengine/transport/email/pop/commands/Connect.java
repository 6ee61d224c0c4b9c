package com.elronor.tradingengine.transport.email.pop.commands;

import com.elronor.tradingengine.transport.email.pop.PopResponseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * This pseudo Pop Command is generated to digest the connection banner and capture the timestamp provided by the banner.
 */
public class Connect extends PopCommand {

    private static Logger logger = Logger.getLogger(Connect.class);

    private String timestamp;

    /**
     * Must run first on a new connection, before any real command, because it consumes the
     * greeting line.
     */
    public Connect(OutputStream outputStream, InputStream inputStream) {
        super(outputStream, inputStream);
    }

    protected String getCommand() {
        return null;
    }

    /**
     * Overrides PopCommand#sendCommand() to not actually send a command to the remote server because the response to this "command" is the banner provided by the remote server when a connection is established.
     */
    protected void sendCommand() throws IOException {
        // Do nothing here because this pseudo-command's response is the banner displayed by the remote server.
    }


    /**
     * The base check runs first, so a -ERR banner fails before any timestamp is looked for.
     */
    protected void checkResponse() throws PopResponseException {
        super.checkResponse();

        //
        // Try to pull the timestamp from the response's additional info field
        //
        timestamp = null;
        String additionalInfo = getResponse().getAdditionalInfo();
        // Takes the text from the first '<' to the end, but only when the info ends with '>'. For
        // example, "ready <abc>" gives "<abc>". Otherwise the timestamp stays null and APOP cannot
        // be used.
        int index = additionalInfo == null ? -1 : additionalInfo.indexOf("<");
        if (index >= 0 && additionalInfo.endsWith(">")) {
            timestamp = additionalInfo.substring(index);
        }
        if (logger.isDebugEnabled()) logger.debug("Banner timestamp: " + timestamp);
    }


    /**
     * Null until execute has succeeded, and also null when the banner carried no timestamp.
     */
    public String getTimestamp() {
        return timestamp;
    }
}
