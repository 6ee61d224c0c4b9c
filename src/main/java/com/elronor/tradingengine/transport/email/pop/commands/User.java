package com.elronor.tradingengine.transport.email.pop.commands;

import com.dalrolia.util.StringUtil;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The POP3 server issues a positive response if a mailbox with the same name as username exists.
 */
public class User extends PopCommand {

    private String username;

    public User(OutputStream outputStream, InputStream inputStream, String username) {
        super(outputStream, inputStream);
        this.username = username;
    }

    /**
     * Null or blank usernames are refused before anything is sent.
     */
    protected void validateParameters() throws PopCommandException {
        super.validateParameters();

        // make sure required parameters are present
        if (StringUtil.isNullEmptyOrBlank(username)) {
            throw new PopCommandException("Username cannot be null or blank.");
        }
    }


    /**
     * A positive reply only means the mailbox exists; the login completes with the following PASS.
     */
    protected String getCommand() {
        return "USER " + username;
    }

}
