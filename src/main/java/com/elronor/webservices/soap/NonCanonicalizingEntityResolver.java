package com.elronor.webservices.soap;

import com.elronor.webservices.soap.util.MessageUtil;
import com.elronor.xml.util.datatype.URI;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.apache.log4j.Logger;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Resolves XML entity references to attachments of the message by Content-ID, handing the
 * attachment stream to the parser as is.
 */
public class NonCanonicalizingEntityResolver implements EntityResolver {

    static Logger logger = Logger.getLogger(NonCanonicalizingEntityResolver.class.getName());

    protected SOAPMessage message;

    public NonCanonicalizingEntityResolver(SOAPMessage message) {
        if (message == null) {
            throw new IllegalArgumentException("contents is null");
        }
        this.message = message;
    }

    /**
     * Resolves a system id to the content of the message attachment whose
     * Content-ID matches the path of the system id.
     * @param publicId the public id of the entity
     * @param systemId the system id of the entity
     * @return InputSource for the matching attachment, or null if none matches
     */
    public InputSource resolveEntity (String publicId, String systemId) throws SAXException, IOException {
        InputSource source = null;
        try {
            URI uri = new URI(systemId);
            // Only the path of systemId is compared against each attachment's Content-ID, with
            // brackets stripped.
            String cidvalue = uri.getPath();
            AttachmentPart attachment = null;

            String cid = null;
            for (Iterator attachments = message.getAttachments();attachments.hasNext();) {
                // determine if the ref is one of the attachments
                attachment = (AttachmentPart)attachments.next();
                cid = MessageUtil.removeBracketsFromContentId(attachment.getContentId());
                // The first match wins. With no match null is returned, which tells a SAX parser
                // to use its default resolution.
                if (cid != null && cid.equals(cidvalue)) {
                    logger.debug("resolveEntity resolved cid: "+cid);
                    source = getInputSource(attachment, cid); 
                    break;
                }
            }
        } catch (IOException e) {
            logger.debug("Caught IOException while resolving entity, publicId: "+publicId+" systemId: "+systemId, e);
            // IOExceptions pass through unchanged; anything else, such as a bad URI or
            // SOAPException, is wrapped in SAXException.
            throw e;
        } catch (Exception e) {
            logger.debug("Caught Exception while resolving entity, publicId: "+publicId+" systemId: "+systemId, e);
            throw new SAXException(e);
        }

        return source;
    }

    private InputSource getInputSource(AttachmentPart attachment, String cid) throws SOAPException, IOException {
        InputSource source = null;
        InputStream stream = attachment.getDataHandler().getInputStream();
        // A null stream yields a null source, which the parser treats like no match.
        if (stream != null) {
            source = new InputSource(stream);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("cid "+cid+" resolved content is null");
            }
        }
        return source;
    }


}
