/*
 * Builds the colon-joined ids fileName:date:time:routingId1:routingId2, with _MDN appended for
 * receipts, that tie OFTP files to their receipts. The routing ids are ordered so matching ids
 * agree: with file F, date D, time T, sender A and receiver B, the inbound id of the request and
 * the lookup id built from B's receipt are both F:D:T:A:B, and the id of the new receipt and that
 * receipt's inbound id are both F:D:T:A:B_MDN.
 */
package com.elronor.businessprotocols.oftp2;

import com.elronor.collaboration.Message;

public class OftpMessageIdBuilder
{
  public static String buildMessageIdForInboundMessage(Message message, boolean isForReceipt)
  {
    if (isForReceipt) {
      return buildMessageId(message.getConsumptionFilename(), 
        message.getMetadata("oftp.virtualfile.date"), 
        message.getMetadata("oftp.virtualfile.time"), 
        message.getReceiverRoutingId().getId(), 
        message.getSenderRoutingId().getId(), 
        true);
    }
    return buildMessageId(message.getConsumptionFilename(), 
      message.getMetadata("oftp.virtualfile.date"), 
      message.getMetadata("oftp.virtualfile.time"), 
      message.getSenderRoutingId().getId(), 
      message.getReceiverRoutingId().getId(), 
      false);
  }
  
  public static String buildMessageIdForNewReceipt(Message message)
  {
    return buildMessageId(message.getConsumptionFilename(), 
      message.getMetadata("oftp.virtualfile.date"), 
      message.getMetadata("oftp.virtualfile.time"), 
      message.getSenderRoutingId().getId(), 
      message.getReceiverRoutingId().getId(), 
      true);
  }
  
  public static String buildMessageIdForLookup(Message message)
  {
    return buildMessageId(message.getConsumptionFilename(), 
      message.getMetadata("oftp.virtualfile.date"), 
      message.getMetadata("oftp.virtualfile.time"), 
      message.getReceiverRoutingId().getId(), 
      message.getSenderRoutingId().getId(), 
      false);
  }
  
  /**
   * Null parts after the file name are appended as the text null, while a null file name makes the
   * StringBuilder constructor throw NullPointerException.
   */
  public static String buildMessageId(String fileName, String dateStamp, String timeStamp, String routingId1, String routingId2, boolean isForReceipt)
  {
    StringBuilder sb = new StringBuilder(fileName);
    sb.append(":");
    sb.append(dateStamp);
    sb.append(":");
    sb.append(timeStamp);
    sb.append(":");
    sb.append(routingId1);
    sb.append(":");
    sb.append(routingId2);
    if (isForReceipt) {
      sb.append("_MDN");
    }
    return sb.toString();
  }
}
