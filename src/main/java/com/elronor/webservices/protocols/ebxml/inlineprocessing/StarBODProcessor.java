/*
 * Message processor that, for XML content, detects which STAR BOD version a message holds and
 * copies routing, process specification and action metadata from it. process filters on the
 * ContentMimeType metadata, isStarBOD picks a BodProcessor into bodProcessor, and parseBOD builds
 * a DOM and runs that processor's four setters in order. Any StarBODProcessorException raised
 * along the way causes the message to be rejected with the exception's text.
 */
package com.elronor.webservices.protocols.ebxml.inlineprocessing;

import com.dalrolia.util.StringUtil;
import com.elronor.api.inlineprocessing.Message;
import com.elronor.api.inlineprocessing.MessageProcessor;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;
import com.elronor.xml.util.XMLDomDocumentFactory;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public class StarBODProcessor implements MessageProcessor {
    
    private static final Logger logger = 
        Logger.getLogger("com.elronor.webservices.protocols.ebxml.inlineprocessing.StarBODProcessor");
    
    
    /**
     * Set by setParameters; once true it stays true, because no parameter value clears it.
     */
    private boolean validate;

    /**
     * Chosen per message by isStarBOD, and parseBOD depends on it having been set by that earlier
     * call.
     */
    private BodProcessor bodProcessor;
    

    public StarBODProcessor() {
        
        super();
    }
    
    public void setParameters(String parameters) {
        
        if (!StringUtil.isNullEmptyOrBlank(parameters)) {            
            // Only the word validate, in any letter case, turns validation on; every other value
            // is ignored.
            if (parameters.equalsIgnoreCase("validate")) {
                this.validate = true;
            }            
        }
    }
    
    public void process(Message message) {
        
        String mimeType =
                message.getMetadata("ContentMimeType");
        
        if (logger.isDebugEnabled()) {
            logger.debug ("StarBODProcessor attempting to process "+
                    "message with content mime type: "+
                    mimeType);
        }
        
        // Types are compared exactly, so a value with parameters such as a charset suffix is not
        // processed.
        if (!StringUtil.isNullEmptyOrBlank(mimeType) && 
                (mimeType.equals("application/xml") ||
                 mimeType.equals("text/xml"))) {

            try {

                if (this.isStarBOD(message)) {

                    this.parseBOD(message);
                }
            }
            catch (StarBODProcessorException e) {

                logger.error("Star BOD processing failed, rejecting Message", e);

                // When the exception only wraps a cause, getMessage returns the cause's toString,
                // so the reject reason names the underlying error.
                message.reject(e.getMessage());
            }
        }
        else {
            
            if (logger.isDebugEnabled()) {
                logger.debug ("StarBODProcessor requires a message "+
                        "with a content mime type "+
                        "of application/xml, "+
                        "encountered: "+mimeType+" "+
                        "no further processing required");
            }
            
            return;
        }
    }

    protected boolean isStarBOD (Message message) throws StarBODProcessorException {

        // New detectors are created on every call, so the older processor's revisionBase starts at
        // 0 for each message.
        OldBodProcessor oldBodProcessor = new OldBodProcessor();

        StarBod5_4_2Processor newBodProcessor = new StarBod5_4_2Processor();

        // The older namespace is checked first. Its isBod rewinds the content, so the second check
        // reads it again from the start.
        if (oldBodProcessor.isBod(message)) {

            bodProcessor = oldBodProcessor;

            return true;
        }
        else if (newBodProcessor.isBod(message)) {

            bodProcessor = newBodProcessor;

            return true;
        }
        else {

            return false;
        }
    }

    protected void parseBOD (Message message) throws StarBODProcessorException {

        VirtualData content = message.getData();

        VirtualDataInputStream contentStream =
                new VirtualDataInputStream(content);

        try {            

            logger.debug("Star BOD validation flag is "+this.validate);
            
            XMLDomDocumentFactory doms =
                    XMLDomDocumentFactory.getInstance();
            
            Document bod =
                    doms.getXmlDocument(contentStream, true,this.validate);


            // The setters run in this order, and the first one that throws stops the rest.
            bodProcessor.setSenderDefaultRoutingId(message, bod);

            bodProcessor.setReceiverDefaultRoutingId(message, bod);

            bodProcessor.setProcessSpecificationName(message, bod);

            bodProcessor.setActionFromVerb(message, bod);

        }
        catch (Exception e) {

            // Every failure, including CpaException and runtime exceptions, is wrapped so process
            // can reject the message.
            throw new StarBODProcessorException(e);
        }
        finally {
            try {contentStream.close();} catch (IOException e) {}

        }
    }
}
