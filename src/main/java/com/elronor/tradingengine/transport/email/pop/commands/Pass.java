package com.elronor.tradingengine.transport.email.pop.commands;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * This command sends the user password to be checked against the user name provided by the USER command.
 */
public class Pass extends PopCommand {

    private String password;

    public Pass(OutputStream outputStream, InputStream inputStream, String password) {
        super(outputStream, inputStream);
        this.password = password;
    }

    protected void validateParameters() throws PopCommandException {
        super.validateParameters();

        // Only null is refused. An empty password is allowed and sends "PASS " with nothing after
        // it.
        if (password == null) {
            throw new PopCommandException("Password cannot be null.");
        }
    }


    /**
     * Must follow a successful User command on the same connection.
     */
    protected String getCommand() {
        return "PASS " + password;
    }


}
