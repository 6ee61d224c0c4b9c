package com.elronor.webservices.protocols.ws.soap.axis;

import com.elronor.util.VirtualData;
import com.elronor.webservices.soap.AttachmentPartImpl;

import java.io.File;
import java.io.InputStream;

import javax.activation.DataHandler;
import javax.mail.BodyPart;
import javax.xml.soap.SOAPException;

import org.apache.axis.Part;

/**
 * All content handling comes from AttachmentPartImpl; this class adds the Axis Part type so
 * instances can be stored in the Axis attachment collection, plus an href form of the content id.
 */
public class AttachmentPart extends AttachmentPartImpl implements Part {

    /**
     * Construct an empty attachment
     */
    public AttachmentPart() {
        super();
    }

    /**
     * Construct an attachment based on a BodyPart
     * @param part the BodyPart to create an attachment from
     * @throws javax.xml.soap.SOAPException
     */
    public AttachmentPart(BodyPart part) throws SOAPException {
        super(part);
    }

    /**
     * Construct an attachment based on a file
     * @param content the file to use as the content for this attachment
     * @throws javax.xml.soap.SOAPException
     */
    public AttachmentPart(File content) throws SOAPException {
        super(content);
    }

    /**
     * Construct an attachment based on a file
     * @param content the file to use as the content for this attachment
     * @param contentType the MIME type of the content
     * @throws javax.xml.soap.SOAPException
     */
    public AttachmentPart(File content, String contentType) throws SOAPException {
        super(content, contentType);
    }

    /**
     * Construct an attachment based on a InputStream
     * @param content the input stream to use as the content for this attachment
     * @param contentType the MIME type of the content
     * @throws javax.xml.soap.SOAPException
     */
    public AttachmentPart(InputStream content, String contentType) throws SOAPException {
        super(content, contentType);
    }

    /**
     * Construct an attachment based on a DataHandler
     * @param dataHandler the data handler to use as the content for this attachment
     * @throws javax.xml.soap.SOAPException
     */
    public AttachmentPart(DataHandler dataHandler) throws SOAPException {
        super(dataHandler);
    }

    /**
     * Construct an attachment based on VirtualData
     * @param d the virtual data to use as the content for this attachment
     * @param ct the content type of the data
     * @throws javax.xml.soap.SOAPException
     */
    public AttachmentPart(VirtualData d, String ct) throws SOAPException {
        super(d, ct);
    }

    /**
     * Get a content Id ref string used in an href.
     */
    public String getContentIdRef() {
        // The content id is used as returned, e.g. a content id of part1 gives cid:part1; nothing
        // is stripped or added around it.
        return "cid:" + getContentId();
    }
}
