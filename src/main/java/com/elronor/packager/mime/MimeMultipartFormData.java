/*
 * Models a multipart/form-data body whose parts are named form fields, each turned into a
 * FormDataField. When it is built from a DataSource, the parts are parsed first and then cached,
 * in fieldArray by position and in fieldMap by name. When it is built empty, both caches stay null
 * and every lookup reads the body parts again. addField writes a part with a form-data
 * Content-Disposition and extends the caches only if they already exist.
 */
package com.elronor.packager.mime;

import com.elronor.packager.mime.sunburned.ContentDisposition;

import java.io.IOException;
import java.util.HashMap;

import javax.activation.DataSource;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

public class MimeMultipartFormData extends MimeMultipartContent {
    protected HashMap fieldMap = null;
    protected FormDataField[] fieldArray = null;

    public MimeMultipartFormData() {
        super(MimeConstants.FORM_DATA);
    }

    public MimeMultipartFormData(DataSource ds) throws MessagingException, IOException {
        super(ds);
        buildFieldMap();
    }

    public void addField(FormDataField field) throws MessagingException {
        MimeBodyPart bodyPart = createMimeBodyPart();

        // Add the content
        field.getContent().setAsContent(bodyPart);

        // Add Content-Disposition
        ContentDisposition cd = new ContentDisposition();
        cd.setDisposition(MimeConstants.FORM_DATA);
        // The field name is written in its encoded form, and the filename parameter is added only
        // when the field has a file name.
        cd.setParameter(MimeConstants.NAME, field.getEncodedFieldName());
        if (field.getFileName() != null)
            cd.setParameter(MimeConstants.FILENAME, field.getEncodedFileName());
        bodyPart.setHeader(MimeConstants.CONTENT_DISPOSITION, cd.toString());

        addBodyPart(bodyPart);

        if (fieldArray != null) {
            FormDataField[] grown = new FormDataField[fieldArray.length + 1];
            System.arraycopy(fieldArray, 0, grown, 0, fieldArray.length);
            grown[fieldArray.length] = field;
            fieldArray = grown;
            // A repeated field name replaces the earlier map entry while the array keeps both, so
            // a lookup by name returns the field added last.
            fieldMap.put(field.getFieldName(), field);
        }
    }

    protected void buildFieldMap() throws MessagingException, IOException {
        fieldArray = new FormDataField[getCount()];
        fieldMap = new HashMap();
        for (int i=0; i < getCount(); i++) {
            FormDataField field = getFieldFromBodyPart(i);
            fieldArray[i] = field;
            fieldMap.put(field.getFieldName(), field);
        }
    }

    /**
     * A static method to create an instance of MimeMultipartFormData
     *
     * @param ds a DataSource.
     * @return a MimeMultipartFormData object.
     * @throws javax.mail.MessagingException a {@link javax.mail.MessagingException} object.
     * @throws java.io.IOException a {@link java.io.IOException} object.
     */
    public static MimeMultipartFormData createContent(DataSource ds)
        throws MessagingException, IOException
    {
        return new MimeMultipartFormData(ds);
    }

    public FormDataField getField(int index) throws MessagingException, IOException {
        // With the cache in place, an index outside 0..count-1 throws
        // ArrayIndexOutOfBoundsException.
        return (fieldArray != null) ? fieldArray[index] : getFieldFromBodyPart(index);
    }

    public FormDataField getField(String fieldName) throws MessagingException, IOException {
        if (fieldName == null)
            throw new IllegalArgumentException("null fieldName not allowed");

        // With duplicate names, the map gives the last matching field while the scan below returns
        // the first; both return null when no field matches.
        if (fieldMap != null)
            return (FormDataField) fieldMap.get(fieldName);
        else {
            for (int i=0; i < getCount(); i++) {
                FormDataField field = getField(i);
                if (fieldName.equals(field.getFieldName()))
                    return field;
            }
            return null;
        }
    }

    protected FormDataField getFieldFromBodyPart(int index) throws MessagingException, IOException {
        // Each call wraps the body part in a new FormDataField, so uncached lookups never return
        // the same object twice.
        return new FormDataField((MimeBodyPart) getBodyPart(index));
    }
}
