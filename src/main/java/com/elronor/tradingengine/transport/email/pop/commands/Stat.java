package com.elronor.tradingengine.transport.email.pop.commands;

import com.elronor.tradingengine.transport.email.pop.PopResponse;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A positive response consists of "+OK" followed by a single space, the number of messages in the maildrop, a single space, and the size of the maildrop in octets.
 */
public class Stat extends PopCommand {

    public Stat(OutputStream outputStream, InputStream inputStream) {
        super(outputStream, inputStream);
    }


    protected String getCommand() {
        return "STAT";
    }



    /**
     * Returns the total number of messages found in the maildrop; throws a PopCommandException if the number of messages could not be determined from the response.
     */
    public int getNumberOfMessages()  throws PopCommandException {

        // Only valid after execute; before that the response is null.
        PopResponse response = getResponse();

        if (response == null) {
            throw new PopCommandException("Cannot parse null response");
        }

        try {
            // Example: info "2 320" gives 2. Text without a space, or a count that is not a
            // number, raises PopCommandException.
            int space = response.getAdditionalInfo().indexOf(" ");
            if (space == -1) {
            	 throw new PopCommandException("Failure parsing number of messages from POP STAT response. " + response);
            }
            return Integer.parseInt(response.getAdditionalInfo().substring(0, space));
        }
        catch (NumberFormatException ex) {
        	throw new PopCommandException("Failure parsing number of messages from POP STAT response. " + response);
        }
    }


}
