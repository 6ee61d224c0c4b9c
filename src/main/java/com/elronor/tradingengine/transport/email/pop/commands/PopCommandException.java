/*
 * Reports a POP command with missing streams, blank credentials, a message number below 1 or an
 * unreadable STAT count; constructors delegate to CommandException.
 */
package com.elronor.tradingengine.transport.email.pop.commands;

import com.elronor.tradingengine.transport.CommandException;

public class PopCommandException extends CommandException {

    public PopCommandException() {
        super();
    }

    public PopCommandException(String s) {
        super(s);
    }

    public PopCommandException(String message, Throwable cause) {
        super(message, cause);
    }

    public PopCommandException(Throwable cause) {
        super(cause);
    }

}
