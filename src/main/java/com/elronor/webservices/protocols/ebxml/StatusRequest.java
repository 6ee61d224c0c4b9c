package com.elronor.webservices.protocols.ebxml;

import com.dalrolia.util.StringUtil;
import com.elronor.webservices.soap.name.SOAPName;
import com.elronor.webservices.soap.util.MessageUtil;

import org.apache.log4j.Logger;

/**
 * The <code>StatusRequest</code> is used to request the status of an Ebxml
 * message.
 */
public class StatusRequest extends AbstractEbxmlElement {

    private static final Logger logger = Logger.getLogger(StatusRequest.class.getName());

    private String id;
    private String version = "2.0";
    private String refToMessageId;

    /**
     * Default constructor.
     */
    public StatusRequest() {
        this(null, null);
    }

    /**
     * Creates an <code>StatusRequest</code> with the given id.
     * @param id A unique id to attribute to the element
     * @param version A <code>String</code> for the Status element - if one is not
     * specified the ebxml version is used
     */
    public StatusRequest(String id, String version) {
        // A null or empty id gets a generated value. A blank id is kept.
        setId(id);
        setVersion(version);
        setElementName(SOAPName.create("StatusRequest", EbxmlConstants.EBXML_NAMESPACE));
    }

    /**
     * Gets the version of the StatusRequest element.
     * @return A <code>String</code> version
     */
    public String getVersion() {
        return version;
    }

    /**
     * Sets the version of the StatusRequest element.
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
     * Gets the element's id.  This id is used by <code>StatusRequests</code>
     * to reference the elements content.
     * @return A <code>String</code> id
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the element's id.  This is used by <code>StatusRequests</code>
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
     * Returns the id of the Ebxml message this request is asking for the status of.
     * @return A <code>String</code> message id
     */
    public String getRefToMessageId() {
        return refToMessageId;
    }

    /**
     * Sets the id of the Ebxml message this request is asking for the status of.
     * @param id A <code>String</code> message id
     */
    public void setRefToMessageId(String id) {
        // No validation is done, so null is stored as given.
        refToMessageId = id;
    }
}
