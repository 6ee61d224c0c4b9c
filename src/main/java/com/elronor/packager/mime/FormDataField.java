/*
 * Represents one field of a multipart/form-data body, built either directly from a name, file name
 * and content or by reading a MimeBodyPart. Names are held decoded: the part constructor decodes
 * RFC 2047 encoded-words in the Content-Disposition name and filename parameters, and the
 * getEncoded accessors encode them again for writing headers. Content read from a part must be a
 * MimeContent, which is then given that part.
 */
package com.elronor.packager.mime;

import com.elronor.packager.mime.sunburned.ContentDisposition;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeUtility;

/**
 * One field of a multipart/form-data body (RFC 2388): its name, the file name it was sent with
 * if any, and its content.
 */
public class FormDataField {

    private final String fieldName;
    private final String fileName;
    private final MimeContent content;

    public FormDataField(String fieldName, String fileName, MimeContent content) {
        this.fieldName = fieldName;
        this.fileName = fileName;
        this.content = content;
    }

    /**
     * Reads the field from a body part: the names from its Content-Disposition, the content
     * through the part's data handler.
     */
    public FormDataField(MimeBodyPart part) throws MessagingException, IOException {
        String disposition = part.getHeader(MimeConstants.CONTENT_DISPOSITION, null);
        // A part without a Content-Disposition header gets an empty disposition, so both names
        // become null instead of the constructor failing.
        ContentDisposition cd = disposition == null ? new ContentDisposition() : new ContentDisposition(disposition);
        this.fieldName = decode(cd.getParameter(MimeConstants.NAME));
        this.fileName = decode(cd.getParameter(MimeConstants.FILENAME));
        Object partContent = part.getContent();
        // The instanceof test also rejects null content, and the message then reports the class as
        // null.
        if (!(partContent instanceof MimeContent)) {
            throw new MessagingException("multipart/form-data field " + fieldName
                + " has no MIME content: " + (partContent == null ? null : partContent.getClass().getName()));
        }
        this.content = (MimeContent) partContent;
        // This runs only after the cast succeeds, and hands the content the part it was read from.
        this.content.setPartInfo(part);
    }

    private static String decode(String value) {
        try {
            return value == null ? null : MimeUtility.decodeText(value);
        } catch (UnsupportedEncodingException e) {
            // A value in an unsupported charset is kept as it was sent rather than failing the
            // whole field.
            return value;
        }
    }

    private static String encode(String value) {
        try {
            return value == null ? null : MimeUtility.encodeText(value);
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getFileName() {
        return fileName;
    }

    public String getEncodedFieldName() {
        return encode(fieldName);
    }

    public String getEncodedFileName() {
        return encode(fileName);
    }

    public MimeContent getContent() {
        return content;
    }

    public String toString() {
        return "FormDataField<" + fieldName + (fileName == null ? "" : ", " + fileName) + ">";
    }
}
