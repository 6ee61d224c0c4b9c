/*
 * Parses a version 3 Customer Payment Status Report into EbicsPSREntry objects, one for each
 * OrgnlPmtInfId whose text starts with ORDER_HAC_FINAL_. parse builds the DOM, reads the group
 * header values that every entry shares, then fills reasonCodesMap from every StsRsnInf before the
 * entry loop, because getReasonCodes looks codes up there by file format plus order id. Each entry
 * takes its identifiers from the StsRsnInf sibling of its OrgnlPmtInfId. The file stream is opened
 * in the constructor and closed, and the map cleared, when parse ends.
 */
package com.elronor.businessprotocols.ebics;

import com.dalrolia.util.StringUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class EbicsPSRv3 implements EbicsPSRParser
{
    private static final Logger logger = Logger.getLogger(EbicsPSRv3.class);
    private final ArrayList<EbicsPSREntry> ebicsPSREntries;
    private final FileInputStream fis;
    private final XDOMUtil xdomUtil;
    /**
     * Valid only during parse: it is filled before the entry loop, read by getReasonCodes and
     * cleared in the finally block.
     */
    private Map<String, StringBuilder> reasonCodesMap;
    
    public EbicsPSRv3(String psrFileName) throws FileNotFoundException
    {
        ebicsPSREntries = new ArrayList<EbicsPSREntry>();
        // Opening here means a missing file fails at construction, before parse is called.
        fis = new FileInputStream(psrFileName);
        xdomUtil = new XDOMUtil();
    }
    
    @Override
    public List<EbicsPSREntry> parse() throws ParserConfigurationException, IOException, SAXException
    {
        try
        {
            long begin = System.currentTimeMillis();
            Document psrDoc = buildDocument(fis);
            long parseTime = System.currentTimeMillis() - begin;
            
            long start = System.currentTimeMillis();
            // Searches below the document element through XDOMUtil's descendant lookup; the name
            // check that follows rejects any other node it returns.
            Node rootNode = getChildNode(psrDoc.getDocumentElement(),"CstmrPmtStsRpt");
            
            if (rootNode == null || !rootNode.getNodeName().equalsIgnoreCase("CstmrPmtStsRpt"))
            {
                logger.error("Unknown or Unsupported 'Payment Status Report' received. rootNode="+rootNode);
                // The caller gets null, not an empty list, for an unrecognised document.
                return null;
            }
            
            Node grpHdr = getChildNode(rootNode, "GrpHdr");
            // getChildText returns "" for a missing element, so these header values are never
            // null.
            String hacMsgId = getChildText(grpHdr, "MsgId");
            String hacTimeStamp = getChildText(grpHdr, "CreDtTm");
            String hostId = getChildText(grpHdr, "InitgPty/Id/OrgId/Othr/Id");
            
            // Must run before the loop below, since getReasonCodes reads this map for every entry.
            reasonCodesMap = buildReasonCodesMap(rootNode);
            
            // XPath starts-with is case-sensitive, so only upper-case ORDER_HAC_FINAL_ texts
            // match, covering both positive and negative final entries.
            String nodePath = "OrgnlPmtInfAndSts/OrgnlPmtInfId[starts-with(text(), 'ORDER_HAC_FINAL_')]";
            
            NodeList nodeList = getNodes(rootNode, nodePath);
            /* multiple PSR entries are logged,
             * that's why we need to create an EbicsPSREntry list */
            
            if ( nodeList == null || nodeList.getLength() == 0)
            {
                logger.debug("No ORDER_HAC_FINAL_POS nor ORDER_HAC_FINAL_NEG found in this document");
                return null;
            }
            for (int i=0; i<nodeList.getLength(); i++)
            {
                Node orgnlPmtInfId = nodeList.item(i);
                String orgnlPmtInfIdVal = orgnlPmtInfId.getTextContent();
                // Only ORDER_HAC_FINAL_POS, ignoring case, counts as success; ORDER_HAC_FINAL_NEG
                // or any other matched text gives false.
                boolean success = orgnlPmtInfIdVal.equalsIgnoreCase(EbicsPSREntry.ACTION_TYPE.ORDER_HAC_FINAL_POS.name());
                
                Node stsRsnInf = getSiblingNode(orgnlPmtInfId, "StsRsnInf");
                
                //check returned sibling node
                if (stsRsnInf == null || !stsRsnInf.getNodeName().equals("StsRsnInf"))
                {
                    logger.error("Invalid sibling node returned. Expect:<StsRsnInf>, Found:"+stsRsnInf);
                    // A single entry without a valid StsRsnInf sibling makes the whole call return
                    // null, even when earlier entries were already added.
                    return null; // no valid PSR entries
                }
                EbicsPSREntry ebicsPSREntry = new EbicsPSREntry();
                ebicsPSREntry.setPsrVersion(EbicsPSREntry.PSR_VERSION.PSR_V3);
                ebicsPSREntry.setActionType(orgnlPmtInfId.getTextContent());
                ebicsPSREntry.setHacMessageId(hacMsgId);
                ebicsPSREntry.setHacTimeStamp(hacTimeStamp);
                ebicsPSREntry.setHostId(hostId);
                ebicsPSREntry.setAcknowledged(success);
                // Fills fileFormat and orderId, among other fields, so it must run before
                // getReasonCodes, which builds its lookup key from those two.
                getEbicsIdentifiers(stsRsnInf, ebicsPSREntry);
                // For example, a positive entry with no codes gets "Accepted ()", and a negative
                // entry whose codes are A and B gets "Rejected (A,B)".
                String status = String.format("%s (%s)", success ? "Accepted" : "Rejected",
                    getReasonCodes(ebicsPSREntry));
                ebicsPSREntry.setStatusInfo(status);
                
                ebicsPSREntries.add(ebicsPSREntry);
            }
            
            long stop = System.currentTimeMillis();
            // The list size is at least one here, since the node list was not empty and each pass
            // that did not return added one entry.
            if (logger.isDebugEnabled())
            {
                long buildTime = stop - start;
                logger.debug("Document parse time (ms) :" + parseTime);
                logger.debug(String.format("Total PSR entries:%d, Total build Time:%d (ms), Average build time:%d (ms)",
                    ebicsPSREntries.size(), buildTime, (buildTime/ebicsPSREntries.size())));
            }
        }
        finally
        {
            // Runs on every exit path, including the early null returns and exceptions.
            if (reasonCodesMap != null) reasonCodesMap.clear();
            if (fis != null) fis.close();
        }
        return ebicsPSREntries;
    }
    
    private Document buildDocument(FileInputStream fis) throws ParserConfigurationException, SAXException, IOException
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, Boolean.TRUE);
        // With namespace awareness off, element names are matched as written in the file, prefix
        // included.
        factory.setNamespaceAware(false);
        factory.setIgnoringComments(true);
        factory.setIgnoringElementContentWhitespace(true);
        
        // Build Document Object Model
        return factory.newDocumentBuilder().parse(fis);
    }
    
    private Node getSiblingNode(Node parent, String nodeName)
    {
        return xdomUtil.getSiblingNode(parent, nodeName);
    }
    private Node getChildNode(Node parent, String nodeName)
    {
        return xdomUtil.getDescendantNode(parent, nodeName);
    }

    /**
     * Returns "" instead of null when the child is absent.
     */
    private String getChildText(Node parent, String childName)
    {
        Node child = xdomUtil.getDescendantNode(parent, childName);
        return (child != null)?child.getTextContent():"";
    }
    
    private NodeList getNodes(Node rootNode, String nodePath)
    {
        return xdomUtil.getXPathNodes(rootNode, nodePath);
    }
    
    /**
     * Reads each child of Orgtr/Id/OrgId: its SchmeNm/Prtry keyword, matched ignoring case,
     * chooses which field receives its Id text. Blank or unknown keywords are skipped, and a
     * repeated keyword overwrites the earlier value.
     */
    private void getEbicsIdentifiers(Node stsRsnInf, EbicsPSREntry psrEntry)
    {
        Node orgId = getChildNode(stsRsnInf, "Orgtr/Id/OrgId");
        NodeList othrList = (orgId != null)?orgId.getChildNodes():null;
        if (othrList == null)
        {
            // Reached only when the OrgId element is not found; the entry keeps whatever
            // identifiers it already had.
            logger.warn("No EBICS Identifiers found: <Othr> is empty");
            return;
        }

        for (int i=0; i<othrList.getLength(); i++)
        {
            Node othr = othrList.item(i);
            String id = getChildText(othr, "Id");
            String keyWord = getChildText(othr, "SchmeNm/Prtry");
            if (StringUtil.isNullEmptyOrBlank(keyWord)) continue;
            
            if (keyWord.equalsIgnoreCase("PartnerID"))
                psrEntry.setPartnerId(id);
            else if (keyWord.equalsIgnoreCase("UserID"))
                psrEntry.setUserId(id);
            else if (keyWord.equalsIgnoreCase("OrderID"))
                psrEntry.setOrderId(id);
            else if (keyWord.equalsIgnoreCase("OrderType"))
                psrEntry.setOrderType(id);
            else if (keyWord.equalsIgnoreCase("FileFormat"))
                psrEntry.setFileFormat(id);
            else if (keyWord.equalsIgnoreCase("TimeStamp"))
                psrEntry.setTimeStamp(id);
        }
    }
    
    /**
     * Joins the reason codes of all StsRsnInf elements with commas in document order, keyed by
     * fileFormat followed by orderId; elements with a blank code are skipped. Two elements with
     * file format F, order id 7 and codes A and B give key "F7" mapped to "A,B"; a missing
     * identifier stays null and concatenates as "null", as in "null7".
     */
    private Map<String, StringBuilder> buildReasonCodesMap(Node rootNode)
    {
        Map<String, StringBuilder> map = new ConcurrentHashMap<String, StringBuilder>();
        
        NodeList stsRsnInfList = xdomUtil.getXPathNodes(rootNode, "OrgnlPmtInfAndSts/StsRsnInf");
        int max = stsRsnInfList.getLength();
        for (int i=0; i<max; i++)
        {
            Node stsRsnInf = stsRsnInfList.item(i);
            String reasonCode = getChildText(stsRsnInf, "Rsn/Cd");
            if (StringUtil.isNullEmptyOrBlank(reasonCode)) continue;
            
            EbicsPSREntry psrEntry = new EbicsPSREntry();
            getEbicsIdentifiers(stsRsnInf, psrEntry);
            
            String key = psrEntry.getFileFormat() + psrEntry.getOrderId();
            StringBuilder stringBuilder = map.get(key);
            if (stringBuilder == null)
            {
                stringBuilder = new StringBuilder();
                stringBuilder.append(reasonCode);
            }
            else stringBuilder.append(",").append(reasonCode);
            
            // For an existing key this puts back the same builder that was just appended to.
            map.put(key, stringBuilder);
        }
        
        return map;
    }
    
    /**
     * The key must be built exactly as in buildReasonCodesMap; an order with no collected codes
     * yields "".
     */
    private String getReasonCodes(EbicsPSREntry psrEntry)
    {
        String key = psrEntry.getFileFormat() + psrEntry.getOrderId();
        return (reasonCodesMap.get(key) != null)?reasonCodesMap.get(key).toString():"";
    }
}
