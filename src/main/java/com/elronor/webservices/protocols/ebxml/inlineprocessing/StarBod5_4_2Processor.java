package com.elronor.webservices.protocols.ebxml.inlineprocessing;

import com.dalrolia.util.StringUtil;
import com.elronor.api.inlineprocessing.Message;
import com.elronor.collaboration.RoutingId;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;
import com.elronor.webservices.collaboration.profiles.cppa.CpaException;
import com.elronor.webservices.collaboration.profiles.cppa.ProcessSpecification;
import com.elronor.xml.util.XMLUtil;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class StarBod5_4_2Processor extends BodProcessor {

    private static final Logger logger =
        Logger.getLogger("com.elronor.webservices.protocols.ebxml.inlineprocessing.StarBod5_4_2Processor");

    /**
     * The host here is spelled starstandard, unlike the older starstandards namespace. Because
     * matching is exact, a root can satisfy at most one of the two detectors.
     */
    private static final String STAR_NAMESPACE_URI =
        "http://www.starstandard.org/STAR/5";    
    
    /**
     * Determines if the {@link Message} content is a BOD in the STAR 5.4.2
     * version schemas.
     * @param message The {@code Message} object that we will process.
     * @return true if the contents of the {@code Message} is a STAR BOD.
     * @throws StarBODProcessorException if an I/O exception occurs.
     */
    public boolean isBod (Message message) throws StarBODProcessorException {

        // use a sax parser to determine if stream is xml and contains the STar namespace

        VirtualData content = message.getData();

        // The reader's content handler is cast to RootElementHandler after parsing, so the reader
        // returned here must carry that handler.
        XMLReader reader = this.getXMLReader();

        VirtualDataInputStream contentStream =
                new VirtualDataInputStream(content);

        try {
            // The whole content is parsed only to learn the root element's namespace; the DOM used
            // by the setters is built later by the caller.
            reader.parse(new InputSource(contentStream));
        }
        catch (SAXException e) {
            // Not fatal: a stream that is not xml has no STAR root
            // namespace and fails the check below.
        }
        catch (IOException e) {
            // An I/O failure is fatal and is wrapped for the caller, while a parse error simply
            // leads to the namespace check.
            throw new StarBODProcessorException(e);
        }
        finally {
            // A failure to close is ignored, because the answer depends only on what the handler
            // recorded.
            try {contentStream.close();} catch (IOException e) {}
        }

        // Reset the VirtualData object to be read again
        content.setReadPosMarker(0);

        // See if the root element is in the STar namespace

        RootElementHandler handler = 
            (RootElementHandler)reader.getContentHandler();

        // The handler is asked even after a SAXException, so the answer rests on whatever it
        // recorded before the error.
        String ns = handler.getRootElementNamespaceURI();

        // The match is exact and case-sensitive. When called from isStarBOD, this check is reached
        // only after OldBodProcessor has declined the message.
        if (!StringUtil.isNullEmptyOrBlank(ns) &&
            ns.equals(STAR_NAMESPACE_URI)) {

            logger.debug ("StarBOD version 5.4.2 detected");

            return true;
        }
        else {

            return false;
        }
    }

    

    /**
     * Reads Sender/DealerNumberID only when the SenderRoutingId metadata is null, empty or blank,
     * so an id set earlier is kept. Each missing or empty step throws and leads to rejection.
     */
    public void setSenderDefaultRoutingId(Message message,
                                          Document xmlDoc) throws StarBODProcessorException {

        // Set the Sender default RoutingId, if it is not set already
        String sender = message.getMetadata("SenderRoutingId");

        if (StringUtil.isNullEmptyOrBlank(sender)) {
            Element senderElem =
                    XMLUtil.getFirstChildElementNS(xmlDoc.getDocumentElement(), 
                                                   "Sender", 
                                                   STAR_NAMESPACE_URI);
            
            if (senderElem == null) {
                throw new StarBODProcessorException ("Star BOD "+
                                                     "ApplicationArea/Sender "+
                                                     "element is missing");
            }
            else {

                Element dealerNumElem =
                        XMLUtil.getFirstChildElementNS(senderElem, 
                                                       "DealerNumberID", 
                                                       STAR_NAMESPACE_URI);

                if (dealerNumElem == null) {
                    throw new StarBODProcessorException ("Star BOD "+
                                                         "ApplicationArea/Sender"+
                                                         "/DealerNumberID "+
                                                         "element is missing");
                }
                else {
                    
                    String dealerNum = 
                            XMLUtil.getChildCharacterData(dealerNumElem);
                    
                    logger.debug("Retrieved Sender DealerNumberID: "+dealerNum);
                    
                    if (StringUtil.isNullEmptyOrBlank(dealerNum)) {
                        throw new StarBODProcessorException ("Star BOD "+
                                                             "ApplicationArea/Sender"+
                                                             "/DealerNumberID "+
                                                             "element is empty");
                    } 
                    else {
                        
                        // The 5.x element is DealerNumberID, but the RoutingId type passed to the
                        // BodProcessor overload stays DealerNumber, the same type the older
                        // processor uses.
                        setSenderDefaultRoutingId(message,
                                                  new RoutingId("DealerNumber",
                                                                dealerNum));
                    }
                }
            }
        }
    }

    
    /**
     * Mirrors the sender logic with Destination/DealerNumberID, and runs only when the
     * ReceiverRoutingId metadata is null, empty or blank.
     */
    public void setReceiverDefaultRoutingId(Message message,
                                            Document xmlDoc) throws StarBODProcessorException {

        // Set the Receiver default RoutingId, if it is not set already
        String receiver = message.getMetadata("ReceiverRoutingId");
        
        if (StringUtil.isNullEmptyOrBlank(receiver)) {
            Element receiverElem =
                    XMLUtil.getFirstChildElementNS(xmlDoc.getDocumentElement(), 
                                                   "Destination", 
                                                   STAR_NAMESPACE_URI);
            
            if (receiverElem == null) {
                throw new StarBODProcessorException ("Star BOD "+
                                                     "ApplicationArea/Destination "+
                                                     "element is missing");
            }
            else {

                Element dealerNumElem =
                        XMLUtil.getFirstChildElementNS(receiverElem, 
                                                       "DealerNumberID", 
                                                       STAR_NAMESPACE_URI);

                if (dealerNumElem == null) {
                    throw new StarBODProcessorException ("Star BOD "+
                                                         "ApplicationArea/Destination"+
                                                         "/DealerNumberID "+
                                                         "element is missing");
                }
                else {
                    
                    String dealerNum = 
                            XMLUtil.getChildCharacterData(dealerNumElem);
                    
                    logger.debug("Retrieved Receiver DealerNumber: "+dealerNum);
                    
                    if (StringUtil.isNullEmptyOrBlank(dealerNum)) {
                        throw new StarBODProcessorException ("Star BOD "+
                                                             "ApplicationArea/Destination"+
                                                             "/DealerNumberID "+
                                                             "element is empty");
                    } 
                    else {
                        
                        setReceiverDefaultRoutingId(message,
                                                    new RoutingId("DealerNumber",
                                                                  dealerNum));
                    }
                }
            }
        }
    }
    
    /**
     * Follows the same flow as the older processor but reads Sender/TaskID. It runs
     * unconditionally, overwriting any earlier ProcessSpecName and ProcessSpecUUID.
     */
    public void setProcessSpecificationName(Message message,
                                            Document xmlDoc) throws StarBODProcessorException, CpaException {

        // Set the ebXML ProcessSpecification name
        Element senderElem =
                XMLUtil.getFirstChildElementNS(xmlDoc.getDocumentElement(), 
                                               "Sender", 
                                               STAR_NAMESPACE_URI);
            
        if (senderElem == null) {
            throw new StarBODProcessorException ("Star BOD "+
                                                 "ApplicationArea/Sender "+
                                                 "element is missing");
        }

        Element taskElem =
                XMLUtil.getFirstChildElementNS(senderElem, 
                                               "TaskID", 
                                               STAR_NAMESPACE_URI);

        if (taskElem == null) {
            throw new StarBODProcessorException ("Star BOD "+
                                                 "ApplicationArea/Sender"+
                                                 "/TaskID "+
                                                 "element is missing");
        }

        String processSpecName =
                XMLUtil.getChildCharacterData(taskElem);

        if (StringUtil.isNullEmptyOrBlank(processSpecName)) {
            throw new StarBODProcessorException ("Star BOD "+
                                                 "ApplicationArea/Sender"+
                                                 "/TaskID "+
                                                 "element is empty");
        }
        
        // Stored before the lookup, so ProcessSpecName remains on the message even when no
        // ProcessSpecification is found and the method throws.
        message.setMetadata("ProcessSpecName", processSpecName);

        ProcessSpecification processSpec = null;

        // A CpaException from the lookup propagates as declared, and parseBOD wraps it.
        processSpec = 
                ProcessSpecification.getProcessSpecification(processSpecName);

        logger.debug ("Retrieved ProcessSpecification/@uuid: "+
                      ( (processSpec != null) 
                        ? processSpec.getUuid() : null));

        if (processSpec == null) {
            throw new StarBODProcessorException ("Could not find CPA "+
                                                 "ProcessSpecification for Star BOD "+
                                                 "ApplicationArea/Sender"+
                                                 "/Task element value "+
                                                 processSpecName);
        }
        
        message.setMetadata("ProcessSpecUUID", processSpec.getUuid());
            
    }
    
    /**
     * The DataArea name is built from the root element's local name: a root named Foo means
     * FooDataArea is searched for in the STAR/5 namespace.
     */
    public void setActionFromVerb(Message message,
                                  Document xmlDoc) throws StarBODProcessorException {

        String rootElementName = xmlDoc.getDocumentElement().getLocalName();

        if (logger.isDebugEnabled()) {
            logger.debug("Root element name: "+rootElementName);
        }

        // Set the ebXML Action metadata
        Element dataAreaElem =
                XMLUtil.getFirstChildElementNS(xmlDoc.getDocumentElement(),
                                               rootElementName+"DataArea",
                                               STAR_NAMESPACE_URI);

        // A root whose name does not pair with a matching DataArea child ends here, and the
        // message is rejected.
        if (dataAreaElem == null) {
            throw new StarBODProcessorException ("Star BOD "+
                                                 rootElementName+"DataArea "+
                                                 "element is missing");
        }
        else {

            Element verbElem = null;

            // Any first child element in the STAR/5 namespace counts as the verb, whatever its
            // name. There is no revision switch, and its local name becomes the Action metadata.
            verbElem =
                    XMLUtil.getFirstChildElementNS(dataAreaElem,
                                                   STAR_NAMESPACE_URI);

            if (verbElem == null) {
                throw new StarBODProcessorException ("Star BOD "+
                                                     rootElementName+"DataArea/* verb "+
                                                     "element is missing");
            }
            else {

                logger.debug ("Retrieved Task (ebXML Action): "+
                              verbElem.getLocalName());

                message.setMetadata ("Action", verbElem.getLocalName());
            }
        }
    }
}
