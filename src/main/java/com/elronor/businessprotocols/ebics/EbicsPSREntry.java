/*
 * Holds one payment status report entry as plain mutable strings plus an acknowledged flag; the
 * version 2 and version 3 parsers create one entry per reported order, fill it through the setters
 * and add it to the list their parse returns. No setter checks its input, so a field that is never
 * set stays null, and psrFullInfo and toString render the same fields in two layouts for logging.
 */
package com.elronor.businessprotocols.ebics;

public class EbicsPSREntry
{
    /**
     * Only the names of these constants reach an entry: the v2 parser always stores FILE_UPLOAD,
     * while the v3 parser stores the raw text of the matched OrgnlPmtInfId node, so actionType is
     * not guaranteed to equal one of these names.
     */
    public enum ACTION_TYPE {FILE_UPLOAD, FILE_DOWNLOAD, ES_UPLOAD, ES_DOWNLOAD, ES_VERIFICATION,
        VEU_FORWARDING, VEU_VERIFICATION, VEU_VERIFICATION_END, VEU_CANCEL_ORDER, ADDITIONAL,
        ORDER_HAC_FINAL_POS, ORDER_HAC_FINAL_NEG};
    
    public enum PSR_VERSION {PSR_V2, PSR_V3};
    
    private String psrVersion;
    private String actionType;
    private String hacMessageId;
    private String hacTimeStamp;
    private String hostId;
    private String userId;
    private String partnerId;
    private String orderType;
    private String orderId;
    private String fileFormat;
    private String timeStamp;
    /**
     * False until setAcknowledged is called; the v3 parser sets it to true only when the entry
     * text equals ORDER_HAC_FINAL_POS, ignoring case.
     */
    private boolean acknowledged;
    private String statusInfo;
    
    /* psr file version (V2|V3) */
    public String getPsrVersion()
    {
        return psrVersion;
    }
    
    /**
     * Stores the enum name, so getPsrVersion returns "PSR_V2" or "PSR_V3" afterwards; a null
     * argument throws NullPointerException.
     */
    public void setPsrVersion(PSR_VERSION version)
    {
        psrVersion = version.name();
    }
    
    /* Type of transaction performed (ACTION_TYPE) */
    public String getActionType()
    {
        return actionType;
    }
    
    /**
     * Takes a String rather than ACTION_TYPE, so any text is accepted without checking.
     */
    public void setActionType(String actionType)
    {
        this.actionType = actionType;
    }
    
    /* HAC MessageId */
    public String getHacMessageId()
    {
        return hacMessageId;
    }
    
    public void setHacMessageId(String hacMessageId)
    {
        this.hacMessageId = hacMessageId;
    }
    
    /* HAC TimeStamp */
    public String getHacTimeStamp()
    {
        return hacTimeStamp;
    }
    
    public void setHacTimeStamp(String hacTimeStamp)
    {
        this.hacTimeStamp = hacTimeStamp;
    }
    
    /* Host Id */
    public String getHostId()
    {
        return hostId;
    }
    
    public void setHostId(String hostId)
    {
        this.hostId = hostId;
    }
    
    /* UserId */
    public String getUserId()
    {
        return userId;
    }
    
    public void setUserId(String userId)
    {
        this.userId = userId;
    }
    
    /* PartnerId */
    public String getPartnerId()
    {
        return partnerId;
    }
    
    public void setPartnerId(String partnerId)
    {
        this.partnerId = partnerId;
    }
    
    /* OrderType */
    public String getOrderType()
    {
        return orderType;
    }
    
    public void setOrderType(String orderType)
    {
        this.orderType = orderType;
    }
    
    /* OrderId */
    public String getOrderId()
    {
        return orderId;
    }
    
    public void setOrderId(String orderId)
    {
        this.orderId = orderId;
    }
    
    /* FileFormat */
    public String getFileFormat()
    {
        return fileFormat;
    }
    
    public void setFileFormat(String fileFormat)
    {
        this.fileFormat = fileFormat;
    }
    
    /* EBICS TimeStamp */
    public String getTimeStamp()
    {
        return timeStamp;
    }
    
    public void setTimeStamp(String timeStamp)
    {
        this.timeStamp = timeStamp;
    }
    
    /* Order Status */
    public boolean isAcknowledged()
    {
        return acknowledged;
    }
    
    public void setAcknowledged(boolean acknowledged)
    {
        this.acknowledged = acknowledged;
    }
    
    /* StatusInfo - reason codes for failed orders*/
    public String getStatusInfo()
    {
        return statusInfo;
    }
    
    public void setStatusInfo(String statusInfo)
    {
        this.statusInfo = statusInfo;
    }
    
    /**
     * Lists every field except actionType and acknowledged as comma-separated name=value pairs;
     * statusInfo appears under the label reasonCodes, and unset fields print as null.
     */
    public String psrFullInfo()
    {
        return new StringBuilder()
            .append("psrVersion=").append(psrVersion)
            .append(", hacMessageId=").append(hacMessageId)
            .append(", hacTimeStamp=").append(hacTimeStamp)
            .append(", hostId=").append(hostId)
            .append(", partnerId=").append(partnerId)
            .append(", userId=").append(userId)
            .append(", orderType=").append(orderType)
            .append(", fileFormat=").append(fileFormat)
            .append(", orderId=").append(orderId)
            .append(", timeStamp=").append(timeStamp)
            .append(", reasonCodes=").append(statusInfo)
        .toString();
    }
    
    /**
     * A shorter summary that uses six fields; with hacMessageId M1, hostId H1, hacTimeStamp T,
     * fileFormat F, orderId O1 and statusInfo "Accepted ()" it yields "PSR M1 delivered by H1 on T
     * for F (orderId O1): Accepted ()".
     */
    @Override
    public String toString()
    {
        return String.format("PSR %s delivered by %s on %s for %s (orderId %s): %s",
            hacMessageId, hostId, hacTimeStamp, fileFormat, orderId, statusInfo);
    }
}
