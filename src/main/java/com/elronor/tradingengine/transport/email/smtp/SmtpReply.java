/*
 * Stores one SMTP server reply as a code, text and multiline flag, built either by parsing a raw
 * reply line or from a given code and text. The static constants pair named SmtpReplyCode values
 * with fixed text. getReply turns any instance back into wire form: code, then separator, then
 * text.
 */
package com.elronor.tradingengine.transport.email.smtp;

import com.dalrolia.util.StringUtil;

/**
 * SmtpReply.java
 * SmtpReply is a class to store the error code and text returned by an SMTP server.
 */
public class SmtpReply {

    public static final SmtpReply CLOSING =
        new SmtpReply(SmtpReplyCode.CLOSING_COMMAND, 
        "Service closing transmission channel.");
    public static final SmtpReply AUTH_SUCCESSFUL =
        new SmtpReply(SmtpReplyCode.AUTH_SUCCESSFUL, 
        "Authentication successful.");

    public static final SmtpReply COMMAND_COMPLETED =
        new SmtpReply(SmtpReplyCode.COMMAND_COMPLETED, 
        "Requested mail action okay, completed.");
    public static final SmtpReply READY_RESPONSE =
        new SmtpReply(SmtpReplyCode.READY_RESPONSE, "Ready.");
    public static final SmtpReply START_MAIL_MESSAGE =
        new SmtpReply(SmtpReplyCode.START_MAIL_MESSAGE, 
        "Start mail input; end with <CRLF>.<CRLF>");
    
    public static final SmtpReply SYNTAX_ERROR =
        new SmtpReply(SmtpReplyCode.SYNTAX_ERROR, 
        "Syntax error, command unrecognized.");
    public static final SmtpReply BAD_COMMAND_SEQUENCE =
        new SmtpReply(SmtpReplyCode.BAD_COMMAND_SEQUENCE, 
        "Bad sequence of commands.");
    public static final SmtpReply AUTH_NOT_SUPPORTED =
        new SmtpReply(SmtpReplyCode.AUTH_NOT_SUPPORTED, 
        "Authentication mechanism is not supported.");
    public static final SmtpReply AUTH_FAILURE =
        new SmtpReply(SmtpReplyCode.AUTH_FAILURE, "Authentication failure.");

    public static final SmtpReply MAILBOX_UNAVAILABLE =
        new SmtpReply(SmtpReplyCode.MAILBOX_UNAVAILABLE,
        "Requested action not taken: mailbox unavailable.");
    public static final SmtpReply SERVICE_NOT_AVAILABLE =
        new SmtpReply(SmtpReplyCode.SERVICE_NOT_AVAILABLE,
        "Service not available.  Closing transmission channel.");

    private SmtpReplyCode replyCode;
    private String replyText;
    private boolean isMultiline;

    /**
     * Parsing failures come out as SmtpReplyException, including an invalid code rejected by
     * SmtpReplyCode.getInstance.
     */
    public SmtpReply(String reply) throws SmtpReplyException {
        parseReply(reply);
    }

    public SmtpReply(SmtpReplyCode replyCode, String replyText) {
        this.replyCode=replyCode;
        this.replyText=replyText;
    }

    /**
     * Parse the SMTP reply message sent by the server.  A '-' right after the reply code
     * marks a multiline reply.
     *
     * @param reply Reply message to be parsed.
     * @throws SmtpReplyException Upon error.
     */
    private void parseReply(String reply) throws SmtpReplyException {
        if(StringUtil.isNullEmptyOrBlank(reply)) {
            throw new SmtpReplyException("Error parsing Smtp Reply. Reply is null or blank.");
        }

        // At least four characters are needed: three for the code and one for the separator. For
        // example, "250" is rejected, while "250 " gives empty text.
        if(reply.length() < 4) {
            throw new SmtpReplyException("Error parsing Smtp Reply. Reply does not contain a valid " +
                    "reply code: " + reply);
        }

        // The three leading characters must parse to a value from 100 to 999, otherwise
        // SmtpReplyCode throws.
        replyCode=SmtpReplyCode.getInstance(reply.substring(0,3));
        // Since the first three characters are a valid code, this is true only when the fourth
        // character is '-'; for example, "250-SIZE 1000" gives multiline true and text "SIZE
        // 1000".
        isMultiline=(reply.indexOf('-')==3);
        replyText=reply.substring(4).trim();
    }

    public SmtpReplyCode getReplyCode() {
        return replyCode;
    }

    public void setReplyCode(SmtpReplyCode replyCode) {
        this.replyCode = replyCode;
    }

    public String getReplyText() {
        return replyText;
    }

    public void setReplyText(String replyText) {
        this.replyText = replyText;
    }

    public boolean isMultiline() {
        return isMultiline;
    }

    /**
     * Constants built with the two-argument constructor keep multiline false, so they always use a
     * space separator, as in "250 Requested mail action okay, completed."
     */
    public String getReply() {
        return replyCode.toInt() + (isMultiline ? "-" : " ") + replyText;
    }

    public String toString() {
        return getReply();
    }
}
