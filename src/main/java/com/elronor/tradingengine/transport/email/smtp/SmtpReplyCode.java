/*
 * Defines SMTP reply codes as Constant values that wrap an int. Named codes are shared static
 * instances, while codes parsed from replies are new instances checked to be three digits, so
 * codes must be compared with equals, which compares numeric values, and not by identity.
 */
package com.elronor.tradingengine.transport.email.smtp;

import com.elronor.util.Constant;

/**
 * SmtpReplyCode
 * This class defines the SMTP reply codes.
 */
public class SmtpReplyCode extends Constant {

    public static final SmtpReplyCode SYSTEM_STATUS=new SmtpReplyCode(211);
    public static final SmtpReplyCode HELP_MESSAGE=new SmtpReplyCode(214);
    public static final SmtpReplyCode MAIL_SYSTEM_READY =new SmtpReplyCode(220);
    public static final SmtpReplyCode CLOSING_COMMAND =new SmtpReplyCode(221);
    public static final SmtpReplyCode AUTH_SUCCESSFUL =new SmtpReplyCode(235);  
    public static final SmtpReplyCode COMMAND_COMPLETED =new SmtpReplyCode(250);    
    public static final SmtpReplyCode READY_RESPONSE =new SmtpReplyCode(334);
    public static final SmtpReplyCode START_MAIL_MESSAGE =new SmtpReplyCode(354);
       
    public static final SmtpReplyCode SERVICE_NOT_AVAILABLE =new SmtpReplyCode(421);

    public static final SmtpReplyCode SYNTAX_ERROR =new SmtpReplyCode(500);
    public static final SmtpReplyCode BAD_COMMAND_SEQUENCE =new SmtpReplyCode(503);
    public static final SmtpReplyCode AUTH_NOT_SUPPORTED =new SmtpReplyCode(503);    
    public static final SmtpReplyCode AUTH_FAILURE =new SmtpReplyCode(535);
    public static final SmtpReplyCode MAILBOX_UNAVAILABLE =new SmtpReplyCode(550);

    private SmtpReplyCode(int value) {
        super(value);
    }

    /**
     * Always returns a new instance, even for a value that has a named constant; values outside
     * 100 to 999, such as 99 or 1000, are rejected.
     */
    public static SmtpReplyCode getInstance(int value) throws SmtpReplyException {
        if(value < 100 || value > 999) {
            throw new SmtpReplyException("Smtp Reply Code must be 3 digits. " + value + " is not 3 digits.");
        }
        return new SmtpReplyCode(value);
    }

    /**
     * Non-numeric text such as "2x0" becomes SmtpReplyException; "099" parses to 99 and fails the
     * range check.
     */
    public static SmtpReplyCode getInstance(String value) throws SmtpReplyException {
        try {
            return SmtpReplyCode.getInstance(Integer.parseInt(value));
        } catch(NumberFormatException e) {
            throw new SmtpReplyException("Invalid Smtp Reply Code.", e);
        }
    }

    /**
     * Tests if this error code is a 500 class error code
     * @return true if it is a fatal error, false if it is not
     */
    public boolean isFatalError() {
        // Only codes from 500 to 599 count as fatal: 550 returns true, while 421 returns false.
        int code=toInt();
        return (code >= 500 && code <= 599);
    }

    public int toInt() {
        // The cast requires the Constant's basic value to be an Integer.
        return( (Integer)getBasicValue() ).intValue();
    }

    public boolean equals(Object obj) {
        // Value equality means getInstance("250").equals(COMMAND_COMPLETED) is true even though
        // the two are different objects.
        return obj instanceof SmtpReplyCode && ((SmtpReplyCode)obj).toInt()==this.toInt();
    }
}
