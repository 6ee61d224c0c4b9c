package com.elronor.packager.mime.sunburned;

import javax.mail.internet.ParameterList;
import javax.mail.internet.ParseException;

/**
 * A Content-Disposition header value (RFC 2183); the parsing and formatting are those of the
 * JavaMail class.
 */
public class ContentDisposition extends javax.mail.internet.ContentDisposition {

    public ContentDisposition() {
        super();
    }

    public ContentDisposition(String s) throws ParseException {
        super(s);
    }

    public ContentDisposition(String disposition, ParameterList list) {
        super(disposition, list);
    }
}
