/*
 * Gathers the parts of one cXML message: at most one body, at most one cXML attachment, any number
 * of other attachments kept in insertion order, and an optional packaged MimeMultipartRelated.
 * Body and cXML attachment content are parsed into DOM documents on first request and then cached,
 * with both parses sharing one DocumentBuilder created on first use. Nothing is synchronized, and
 * a DocumentBuilder is not guaranteed to be thread-safe, so an instance belongs to one thread.
 */
package com.elronor.businessprotocols.cxml;

import com.elronor.collaboration.Message;
import com.elronor.packager.mime.MimeMultipartRelated;
import com.elronor.tradingengine.messaging.handler.PackagingException;
import com.elronor.util.VirtualDataInputStream;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

class CXMLPayloads {

    /**
     * Each of these two slots can be set only once; it stays null until then.
     */
    private Message body;
    private Message cXmlAttachment;
    private final List<Message> attachments = new LinkedList<Message>();
    private MimeMultipartRelated packagedCXMLAttachment;
    private DocumentBuilder documentBuilder;
    private Document bodyDoc;
    private Document cXMLAttachmentDoc;

    Message getBody() {
        return body;
    }

    void setBody(Message body) throws PackagingException {
        // A second call throws even when it passes the same message. A first call with null leaves
        // the slot open, so a later call still succeeds.
        if (this.body != null) {
            throw new PackagingException("Error handling a cXML message; more than one payload found for the Body");
        }
        this.body = body;
    }

    Message getCXmlAttachment() {
        return cXmlAttachment;
    }

    void setCXmlAttachment(Message cXmlAttachment) throws PackagingException {
        if (this.cXmlAttachment != null) {
            throw new PackagingException("Error handling a cXML message; more than one payload found for the cXMLAttachment");
        }
        this.cXmlAttachment = cXmlAttachment;
    }

    void addAttachment(Message attachment) {
        attachments.add(attachment);
    }

    List<Message> getAttachments() {
        // Returns a read-only view, so attachments added later still show through a list returned
        // earlier.
        return Collections.unmodifiableList(attachments);
    }

    Document getBodyDocument() throws ParserConfigurationException, IOException, SAXException {
        if (body == null) {
            return null;
        }
        // Parsed once and then cached. A failed parse leaves the cache null, so the next call
        // parses again. Because the body is set at most once, the cache cannot get out of step
        // with it.
        if (bodyDoc == null) {
            bodyDoc = getDocumentBuilder().parse(new VirtualDataInputStream(body.getContent()));
        }
        return bodyDoc;
    }

    Document getCXMLAttachmentDocument() throws ParserConfigurationException, IOException, SAXException {
        if (cXmlAttachment == null) {
            return null;
        }
        if (cXMLAttachmentDoc == null) {
            cXMLAttachmentDoc = getDocumentBuilder().parse(new VirtualDataInputStream(cXmlAttachment.getContent()));
        }
        return cXMLAttachmentDoc;
    }

    private DocumentBuilder getDocumentBuilder() throws ParserConfigurationException {
        // The builder is created lazily and reused for both documents, so the factory feature set
        // below applies to every parse.
        if (documentBuilder == null) {
            final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Secure our Document against things like entity expansion (Billion laughs attack)
            dbf.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", Boolean.TRUE);
            documentBuilder = dbf.newDocumentBuilder();
        }
        return documentBuilder;
    }

    public MimeMultipartRelated getPackagedCXMLAttachment() {
        return packagedCXMLAttachment;
    }

    public void setPackagedCXMLAttachment(MimeMultipartRelated packagedCXMLAttachment) {
        this.packagedCXMLAttachment = packagedCXMLAttachment;
    }
}
