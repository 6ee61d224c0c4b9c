/*
 * Reads one Payment Status Report from a DOM node named pain.002.001.02 (any letter case) and
 * formats it as text. The constructor rejects any other root name and then walks the root's GrpHdr
 * and OrgnlGrpInfAndSts children, copying known child elements into fields. Fields whose elements
 * are absent stay null, or false for acknowledged. statusInfo and toString build readable
 * summaries from those fields.
 */
package com.elronor.businessprotocols.ebics;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Payment Status Report Entry, read from a pain.002.001.02 DOM node.
 */
public class PSREntry
{

    private String messageId = null;
    private String creditDate = null;
    private String initiatorParty = null;

    private String fileFormat = null;
    private String orderId = null;
    /**
     * Stays false when no GrpSts element exists; any GrpSts text other than exactly "RJCT" counts
     * as acknowledged.
     */
    private boolean acknowledged = false;
    private String statusCode = null;
    private String statusProprietary = null;

    /**
     * Unlike the single-value fields, which a later match overwrites, every AddtlStsRsnInf text is
     * added here in document order.
     */
    private ArrayList<String> reasonInfos = new ArrayList<String>();

    /**
     * Constructor for a DOM element of the Payment Status Report
     * 
     * @param node
     */
    public PSREntry(Node node) {
      if (!node.getNodeName().equalsIgnoreCase("pain.002.001.02")) {
          String errMsg = "Unknown or Unsupported 'Payment Status Report' received. rootNode=:" + node.getNodeName();
          throw new IllegalArgumentException(errMsg);
    }
      parseNode(node);
  }

    private void parseNode(Node node)
    {
       NodeList nodeList = node.getChildNodes();

        for (int i = 0; i < nodeList.getLength(); i++) {

            Node curNode = nodeList.item(i);
            String nodeName = curNode.getNodeName();

        // getNodeName returns the qualified name, so only direct children with exactly these
        // names, without a namespace prefix, are read.
        if (nodeName.equals("GrpHdr") || nodeName.equals("OrgnlGrpInfAndSts")) {
              extractInfo(curNode.getChildNodes());
            }
        }
    }

    private void extractInfo(NodeList nodeList)
    {
       for (int i = 0; i < nodeList.getLength(); i++) {

            Node curNode = nodeList.item(i);
            String nodeName = curNode.getNodeName();

        // The same extractor reads both GrpHdr and OrgnlGrpInfAndSts, so an element found in the
        // second overwrites the same field from the first. OrgnlMsgId fills orderId and
        // OrgnlMsgNmId fills fileFormat.
        if (nodeName.equals("MsgId"))
          { messageId = curNode.getTextContent(); }
        if (nodeName.equals("CreDtTm"))
          { creditDate = curNode.getTextContent(); }
        if (nodeName.equals("InitgPty"))
         { initiatorParty = firstElementText(curNode); }

        if (nodeName.equals("OrgnlMsgId"))
          { orderId = curNode.getTextContent(); }
        if (nodeName.equals("OrgnlMsgNmId"))
          { fileFormat = curNode.getTextContent(); }
        if (nodeName.equals("GrpSts"))
          { acknowledged = !curNode.getTextContent().equals("RJCT"); }
        if (nodeName.equals("StsRsnInf"))
          { extractRejectReason(curNode.getChildNodes()); }
      }
    }

    /**
     * Returns the text of the first element child, skipping whitespace text nodes; for InitgPty
     * with a child Nm of "X" the result is "X". With no element child it falls back to the node's
     * whole text.
     */
    private static String firstElementText(Node node)
    {
      for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
          if (child.getNodeType() == Node.ELEMENT_NODE) { return child.getTextContent(); }
      }
      return node.getTextContent();
    }

    private void extractRejectReason(NodeList nodeList)
    {
      for (int i = 0; i < nodeList.getLength(); i++) {

            Node curNode = nodeList.item(i);
            String nodeName = curNode.getNodeName();

          if (nodeName.equals("StsRsn")) { extractStatusReason(curNode.getChildNodes()); }
          if (nodeName.equals("AddtlStsRsnInf")) { reasonInfos.add(curNode.getTextContent()); }
      }
    }

    /**
     * Only Cd and Prtry are read; a repeated StsRsn overwrites the earlier code and proprietary
     * value.
     */
    private void extractStatusReason(NodeList nodeList)
    {
     for (int i = 0; i < nodeList.getLength(); i++) {

            Node curNode = nodeList.item(i);
            String nodeName = curNode.getNodeName();

        if (nodeName.equals("Cd"))
            { statusCode = curNode.getTextContent(); }
        if (nodeName.equals("Prtry"))
          { statusProprietary = curNode.getTextContent(); }
      }
    }

   /**
    * @return the messageId
    */
    public String getMessageId()
    {
      return messageId;
    }
    /**
    * @return the creditDate
    */
    public String getCreditDate()
    {
        return creditDate;
    }

    /**
    * @return the InitiatorParty
    */
    public String getInitiatorParty()
    {
        return initiatorParty;
    }

    /**
    * @return the fileFormat
    */
    public String getFileFormat()
    {
       return fileFormat;
    }

    /**
    * @return the orderId
    */
    public String getOrderId()
    {
        return orderId;
    }

    /**
    * @return acknowledged
    */
    public boolean isAcknowledged()
    {
        return acknowledged;
    }

    /**
    * @return statusCode
    */
    public String getStatusCode()
    {
       return statusCode;
    }

    /**
    * @return statusProprietary
    */
    public String getStatusProprietary()
    {
        return statusProprietary;
    }

    /**
    * @return the additional reason infos
    */
    public String getReasonInfos()
    {
        // Returns the list in its string form, such as "[a, b]", or "[]" when there are none.
        return reasonInfos.toString();
    }

    /**
     * Additional info is only shown when a code or a proprietary value exists. Example: rejected,
     * code "AB", no proprietary value, reasons ["r"] gives "Rejected (Code: AB, Additional info:
     * [r])". With neither a code nor a proprietary value the result is just "Received" or
     * "Rejected".
     */
    public String statusInfo() {
        StringBuilder result = new StringBuilder();
        result.append(acknowledged ? "Received" : "Rejected");
        if (statusCode != null || statusProprietary != null) {
            String separator = " (";
            if (statusCode != null) {
                result.append(separator).append("Code: ").append(statusCode);
                separator = ", ";
            }
            if (statusProprietary != null) {
                result.append(separator).append("Proprietary: ").append(statusProprietary);
                separator = ", ";
            }
            if (reasonInfos.size() > 0) {
                result.append(separator).append("Additional info: ").append(reasonInfos);
            }
            result.append(')');
        }
        return result.toString();
    }

    @Override
    public String toString() {
        // Missing fields are printed as "null" by String.format.
        return String.format(
            "PSR %s delivered by %s at %s for %s (orderId %s): %s",
            messageId, initiatorParty, creditDate, fileFormat, orderId, statusInfo());
    }
}
