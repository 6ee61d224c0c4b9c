package com.elronor.tradingengine.transport.email.pop.commands;

import com.dalrolia.util.StringUtil;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * The user name and the MD5 digest of the banner timestamp followed by the password, separated by a space,
 * are sent to the server and checked for validity.
 */
public class Apop extends PopCommand {

    private String username;
    private String password;
    private String timestamp;

    public Apop(OutputStream outputStream, InputStream inputStream, String username, String password, String timestamp) {
        super(outputStream, inputStream);
        this.username = username;
        this.password = password;
        this.timestamp = timestamp;
    }

    /**
     * All three values must be non-blank. Unlike Pass, an empty password is rejected here.
     */
    protected void validateParameters() throws PopCommandException {
        super.validateParameters();

        // make sure required parameters are present
        if (StringUtil.isNullEmptyOrBlank(username)) {
            throw new PopCommandException("Username cannot be null or blank.");
        }
        if (StringUtil.isNullEmptyOrBlank(password)) {
            throw new PopCommandException("Password cannot be null or blank.");
        }
        if (StringUtil.isNullEmptyOrBlank(timestamp)) {
            throw new PopCommandException("Timestamp cannot be null or blank.");
        }
    }


    protected String getCommand() {
        // The digest is the 32-character lowercase hex MD5 of the timestamp followed directly by
        // the password, with no separator. The timestamp includes its angle brackets, as captured
        // by Connect.
        return "APOP " + username + " " + DigestUtils.md5Hex(timestamp + password);
    }

}
