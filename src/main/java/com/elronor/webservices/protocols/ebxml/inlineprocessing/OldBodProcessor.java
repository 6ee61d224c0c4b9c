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

public class OldBodProcessor extends BodProcessor {

    private static final Logger logger = 
        Logger.getLogger("com.elronor.webservices.protocols.ebxml.inlineprocessing.OldBodProcessor");

    private static final String STAR_NAMESPACE_URI =
        "http://www.starstandards.org/STAR";

    private static final String OAGIS_NAMESPACE_URI =
        "http://www.openapplications.org/oagis";

    /**
     * Leading digit of the BOD revision, set only as a side effect of isBod when the root is a
     * STAR match. It stays 0 when no revision is found or the value does not parse, and 0 sends
     * setActionFromVerb to the OAGIS branch.
     */
    private int revisionBase;

    /**
     * Determines if the {@link Message} content is a BOD in the
     * http://www.starstandards.org/STAR namespace.
     * @param message The {@code Message} object that we will process
     * @return true if the contents of the {@code Message} is a STAR BOD
     * @throws StarBODProcessorException if an I/O exception occurs
     */
    public boolean isBod (Message message) throws StarBODProcessorException {

        // use a sax parser to determine if stream is xml and contains the STar namespace

        VirtualData content = message.getData();
        // After parsing, the reader's content handler is read back and cast to RootElementHandler,
        // so the reader returned here must carry that handler.
        XMLReader reader = this.getXMLReader();

        VirtualDataInputStream contentStream =
                new VirtualDataInputStream(content);

        try {
            reader.parse(new InputSource(contentStream));
        }
        catch (SAXException e) {
            // Not fatal: a stream that is not xml has no STAR root
            // namespace and fails the check below.
        }
        catch (IOException e) {
            // Unlike a parse error, an I/O failure is fatal and is wrapped so the caller can
            // reject the message.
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

        // The handler is asked even when parsing ended in a SAXException, so the answer rests on
        // whatever it recorded before the error.
        String ns = handler.getRootElementNamespaceURI();

        // The comparison is exact and case-sensitive. The 5.x namespace spells its host
        // differently and ends in /STAR/5, so it never matches here, and isStarBOD then goes on to
        // StarBod5_4_2Processor.
        if (!StringUtil.isNullEmptyOrBlank(ns) &&
            ns.equals(STAR_NAMESPACE_URI)) {

            // Set the revisionBase attribute from the revision
            // attribute, or else from the schemaLocation attribute
            this.setRevision(handler);

            return true;
        }
        else {
            return false;
        }
    }

    /**
     * The revision attribute takes precedence, and schemaLocation is used only when revision is
     * absent, empty or blank. Both are looked up by these plain names in the handler's attribute
     * map.
     */
    private void setRevision (RootElementHandler handler) {

        String rev = (String)handler.getAttributes().get("revision");

        if (!StringUtil.isNullEmptyOrBlank(rev)) {
            this.setRevisionBase(rev);
        }
        else {
            this.setRevisionBaseFromSchema(handler);
        }
    }

    /**
     * Only the first character counts: "2.0" gives 2, while "10" gives 1. The caller has already
     * excluded null, empty and blank values, so substring(0,1) cannot run past the end. A first
     * character that is not a digit only logs a warning and leaves revisionBase as it was.
     */
    private void setRevisionBase (String revision) {

        try {
            this.revisionBase =
                    Integer.parseInt(revision.substring(0,1));
        }
        catch (NumberFormatException e) {
            logger.warn ("STAR BOD revision "+
                         "attribute value "+
                         "does not start with a number: "+revision);
            // We will leave it to the processors
            // to handle if there is a problem
            // with the revision header attribute
        }
    }

    /**
     * Derives the revision from schemaLocation, using only the text after its first space, which
     * is the schema path half of a namespace and path pair.
     */
    private void setRevisionBaseFromSchema (RootElementHandler handler) {

        String schemaLoc =
                (String)handler.getAttributes().get("schemaLocation");

        if (!StringUtil.isNullEmptyOrBlank(schemaLoc)) {

            int spaceIndex = schemaLoc.indexOf(" ");

            // With no space, or no "rev" in the path, the method returns silently and revisionBase
            // keeps its prior value.
            if (spaceIndex != -1) {

                // Example: for "ns schemas/Rev3.0/Bod.xsd" the path is "schemas/Rev3.0/Bod.xsd".
                // The case-insensitive search finds "rev" at index 8, the text up to the next
                // slash is "Rev3.0", and the single character after those three letters gives 3.
                String schemaPath = schemaLoc.substring(spaceIndex+1);

                int revIndex = schemaPath.toLowerCase().indexOf("rev");

                if (revIndex != -1) {

                    String revString = schemaPath.substring(revIndex);

                    int slashIndex = revString.indexOf("/");

                    String revNum = (slashIndex != -1)
                            ? revString.substring(0, slashIndex) : revString;

                    try {
                        // The end index is capped at the string length, so a bare "rev" yields an
                        // empty string. parseInt then rejects it with a NumberFormatException
                        // instead of an index error, and only a warning is logged.
                        this.revisionBase =
                                Integer.parseInt(revNum.substring(3, Math.min(4, revNum.length())));
                    }
                    catch (NumberFormatException e) {
                        logger.warn ("Could not determine revision base "+
                                     "number from schema path");

                        // We will leave it to the processors
                        // to handle if there is a problem
                        // with the revision
                    }
                }
            }
        }
    }

    /**
     * Fills the sender routing id from Sender/DealerNumber only when the SenderRoutingId metadata
     * is null, empty or blank, so an id supplied earlier takes precedence. Each missing or empty
     * step throws, so a BOD without a usable sender is rejected.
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

            Element dealerNumElem =
                    XMLUtil.getFirstChildElementNS(senderElem,
                                                   "DealerNumber",
                                                   STAR_NAMESPACE_URI);

            if (dealerNumElem == null) {
                throw new StarBODProcessorException ("Star BOD "+
                                                     "ApplicationArea/Sender"+
                                                     "/DealerNumber "+
                                                     "element is missing");
            }

            String dealerNum =
                    XMLUtil.getChildCharacterData(dealerNumElem);

            logger.debug("Retrieved Sender DealerNumber: "+dealerNum);

            if (StringUtil.isNullEmptyOrBlank(dealerNum)) {
                throw new StarBODProcessorException ("Star BOD "+
                                                     "ApplicationArea/Sender"+
                                                     "/DealerNumber "+
                                                     "element is empty");
            }

            // Passes the value to the RoutingId overload from BodProcessor, with the fixed id type
            // DealerNumber.
            this.setSenderDefaultRoutingId(message,
                                           new RoutingId("DealerNumber",
                                                         dealerNum));
        }
    }

    /**
     * Mirrors the sender logic, reading Destination/DealerNumber only when the ReceiverRoutingId
     * metadata is null, empty or blank.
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

            Element dealerNumElem =
                    XMLUtil.getFirstChildElementNS(receiverElem,
                                                   "DealerNumber",
                                                   STAR_NAMESPACE_URI);

            if (dealerNumElem == null) {
                throw new StarBODProcessorException ("Star BOD "+
                                                     "ApplicationArea/Destination"+
                                                     "/DealerNumber "+
                                                     "element is missing");
            }

            String dealerNum =
                    XMLUtil.getChildCharacterData(dealerNumElem);

            logger.debug("Retrieved Receiver DealerNumber: "+dealerNum);

            if (StringUtil.isNullEmptyOrBlank(dealerNum)) {
                throw new StarBODProcessorException ("Star BOD "+
                                                     "ApplicationArea/Destination"+
                                                     "/DealerNumber "+
                                                     "element is empty");
            }

            this.setReceiverDefaultRoutingId(message,
                                             new RoutingId("DealerNumber",
                                                           dealerNum));
        }
    }

    /**
     * Unlike the routing id methods, this runs unconditionally, so any ProcessSpecName or
     * ProcessSpecUUID metadata already present is overwritten.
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
                                               "Task",
                                               STAR_NAMESPACE_URI);

        if (taskElem == null) {
            throw new StarBODProcessorException ("Star BOD "+
                                                 "ApplicationArea/Sender"+
                                                 "/Task "+
                                                 "element is missing");
        }

        String processSpecName =
                XMLUtil.getChildCharacterData(taskElem);

        if (StringUtil.isNullEmptyOrBlank(processSpecName)) {
            throw new StarBODProcessorException ("Star BOD "+
                                                 "ApplicationArea/Sender"+
                                                 "/Task "+
                                                 "element is empty");
        }
        // ProcessSpecName is stored before the lookup, so it stays on the message even when no
        // ProcessSpecification matches and the method throws.
        message.setMetadata("ProcessSpecName", processSpecName);

        ProcessSpecification processSpec = null;

        // A CpaException from the lookup propagates as declared, and parseBOD wraps it like any
        // other failure.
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
     * The verb is the first child element of DataArea in the namespace chosen by revisionBase, and
     * its local name becomes the Action metadata.
     */
    public void setActionFromVerb(Message message,
                                  Document xmlDoc) throws StarBODProcessorException {

        // Set the ebXML Action metadata
        Element dataAreaElem =
                XMLUtil.getFirstChildElementNS(xmlDoc.getDocumentElement(),
                                               "DataArea",
                                               STAR_NAMESPACE_URI);

        if (dataAreaElem == null) {
            throw new StarBODProcessorException ("Star BOD DataArea "+
                                                 "element is missing");
        }

        Element verbElem = null;

        // Revision 3 and above looks for the verb in the STAR namespace. Anything lower, including
        // the default 0, looks for an OAGIS element: revision "2.1" gives 2 and takes the OAGIS
        // branch.
        if (revisionBase >= 3) {

            verbElem =
                    XMLUtil.getFirstChildElementNS(dataAreaElem,
                                                   STAR_NAMESPACE_URI);
        }
        else {

            verbElem =
                    XMLUtil.getFirstChildElementNS(dataAreaElem,
                                                   OAGIS_NAMESPACE_URI);
        }

        if (verbElem == null) {
            throw new StarBODProcessorException ("Star BOD "+
                                                 "DataArea/* verb "+
                                                 "element is missing");
        }

        logger.debug ("Retrieved Task (ebXML Action): "+
                      verbElem.getLocalName());

        message.setMetadata ("Action", verbElem.getLocalName());

    }

}
