package com.elronor.webservices.protocols.ebxml;

import com.dalrolia.util.StringUtil;
import com.elronor.webservices.soap.name.SOAPName;
import com.elronor.webservices.soap.util.MessageUtil;

import org.apache.log4j.Logger;

/**
 * The MessageOrder element is used when synchronous delivery channels are used and
 * the sending platform wants to ensure messages are delivered in the correct order.
 *
 */
public class MessageOrder extends AbstractEbxmlElement {

    private static final Logger logger = Logger.getLogger(MessageOrder.class.getName());

    private String id;
    private String version;
    /**
     * Defaults to true until setSOAPMustUnderstand changes it.
     */
    private boolean mustUnderstand = true;
    /**
     * Stays 0 until setSequenceNumber is called.
     */
    private long sequenceNum;
    /**
     * Holds the status as its string value. While it is null, getSequenceNumberStatus reads it as
     * CONTINUE.
     */
    private String status;

    /**
     * Default constructor.
     */
    public MessageOrder() {
        this(null, null);
    }

    /**
     * Creates an <code>MessageOrder</code> with the given id.
     * @param id A unique id to attribute to the element
     * @param version A <code>String</code> for the MessageOrder element - if one is not
     * specified the ebxml version is used
     */
    public MessageOrder(String id, String version) {
        // A null or empty id gets a generated value.
        setId(id);
        setVersion(version);
        setElementName(SOAPName.create("MessageOrder", EbxmlConstants.EBXML_NAMESPACE));
    }

    public MessageOrder(long sequenceNumber) {
    }

    /**
     * Gets the version of the MessageOrder element.
     * @return A <code>String</code> version
     */
    public String getVersion() {
        return version;
    }

    /**
     * Sets the version of the MessageOrder element.
     * If a version is not set the default ebxml version is used.
     * @param version A version to attribute to the element
     */
    public void setVersion(String version) {
        // Null, empty and blank versions all become "2.0".
        if (StringUtil.isNullEmptyOrBlank(version)) {
            version = "2.0";
        }
        this.version = version;
    }

    /**
     * Gets the element's id.  This id is used by <code>Messaging</code>
     * to reference the elements content.
     * @return A <code>String</code> id
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the element's id.  This is used by <code>Messaging</code>
     * to reference the elements content.
     * @param id An <code>String</code> id
     */
    public void setId(String id) {
        if (id == null || id.length() == 0) {
            id = MessageUtil.generateIDValue();
        }
        this.id = id;
    }

    /**
     * Gets the mustUnderstand attribute for the MessageOrder.
     * @return A <code>boolean</code> mustUnderstand value
     */
    public boolean getSOAPMustUnderstand() {
        return mustUnderstand;
    }

    /**
     * Sets the mustUnderstand attribute for the MessageOrder.
     * @param mustUnderstand A <code>boolean</code> mustUnderstand value
     */
    public void setSOAPMustUnderstand(boolean mustUnderstand) {
        this.mustUnderstand = mustUnderstand;
    }

    public long getSequenceNumber() {
        return sequenceNum;
    }

    public void setSequenceNumber(long sequenceNumber) {
        // There is no range check, so any long, including a negative one, is stored as given.
        this.sequenceNum = sequenceNumber;
    }

    public SequenceNumberStatusType getSequenceNumberStatus() {
        // An unset or unrecognized status reads back as CONTINUE, never as null.
        return SequenceNumberStatusType.getStatusType(status);
    }

    public void setSequenceNumberStatus(SequenceNumberStatusType status) {
        // A null argument throws NullPointerException here.
        this.status = status.getValue();
    }

}
