package com.elronor.webservices.protocols.ebxml;

import com.dalrolia.util.StringUtil;
import com.elronor.webservices.soap.name.SOAPName;
import com.elronor.webservices.soap.util.MessageUtil;

import org.apache.log4j.Logger;

/**
 * The <code>StatusResponse</code> is used to respond to a request for the status of an Ebxml
 * message.
 */
public class StatusResponse extends AbstractEbxmlElement {

    private static final Logger logger = Logger.getLogger(StatusResponse.class.getName());

    private String id;
    private String version = "2.0";
    private String refToMessageId;
    /**
     * Stays 0 until setTimestamp is called.
     */
    private long timeStamp;
    /**
     * Holds the status as its string value. When it is null or unrecognized, getMessageStatus
     * returns UNKNOWN.
     */
    private String messageStatus;

    /**
     * Default constructor.
     */
    public StatusResponse() {
        this(null, null);
    }

    /**
     * Creates an <code>StatusResponse</code> with the given id.
     * @param id A unique id to attribute to the element
     * @param version A <code>String</code> for the Status element - if one is not
     * specified the ebxml version is used
     */
    public StatusResponse(String id, String version) {
        setId(id);
        setVersion(version);
        setElementName(SOAPName.create("StatusResponse", EbxmlConstants.EBXML_NAMESPACE));
    }

    /**
     * Gets the version of the StatusResponse element.
     * @return A <code>String</code> version
     */
    public String getVersion() {
        return version;
    }

    /**
     * Sets the version of the StatusResponse element.
     * If a version is not set the default ebxml version is used.
     * @param version A version to attribute to the element
     */
    public void setVersion(String version) {
        if (StringUtil.isNullEmptyOrBlank(version)) {
            version = "2.0";
        }
        this.version = version;
    }

    /**
     * Gets the element's id.  This id is used by <code>StatusResponses</code>
     * to reference the elements content.
     * @return A <code>String</code> id
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the element's id.  This is used by <code>StatusResponses</code>
     * to reference the elements content.
     * @param id An <code>String</code> id
     */
    public void setId(String id) {
        // A null or empty id gets a generated value. A blank id is kept.
        if (id == null || id.length() == 0) {
            id = MessageUtil.generateIDValue();
        }
        this.id = id;
    }

    /**
     * Returns the id of the Ebxml message this response is for.
     * @return A <code>String</code> message id
     */
    public String getRefToMessageId() {
        return refToMessageId;
    }

    /**
     * Sets the id of the Ebxml message this response is for.
     * @param id A <code>String</code> message id
     */
    public void setRefToMessageId(String id) {
        refToMessageId = id;
    }

    public void setTimestamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public long getTimestamp() {
        return timeStamp;
    }

    public MessageStatusType getMessageStatus() {
        return MessageStatusType.getStatusType(messageStatus);
    }

    public void setMessageStatus(MessageStatusType status) {
        // A null argument throws NullPointerException here.
        this.messageStatus = status.getValue();
    }
}
