/*
 * Root of a guideline tree for one message type: validate checks the document's DOCTYPE system ID
 * and the root element name, then runs the element guidelines against the root.
 */
package com.elronor.rosettanet.validation;

import org.apache.log4j.Logger;
import org.dom4j.Element;

public class MessageGuideline extends Guideline {
    private static final Logger logger =
            Logger.getLogger("com.elronor.rosettanet.validation.MessageGuideline");

    private String docType;
    private String rootElement;

    public MessageGuideline() { }

    public MessageGuideline(Element e) {
        super(e);
        docType = e.attributeValue("docType");
        rootElement = e.attributeValue("rootElement");
    }

    public String getRootElement() {
        return rootElement;
    }

    public void setRootElement(String rootElement) {
        this.rootElement = rootElement;
    }

    public String getDocType() {
        return docType;
    }

    public void setDocType(String docType) {
        this.docType = docType;
    }

    public void validate(Element e) throws GuidelineValidationException {
        if (logger.isDebugEnabled()) {
            logger.debug("Validating DOCTYPE: " + docType);
        }
        // A document without a DOCTYPE gives null here, which never equals docType, so validation
        // fails.
        String documentDocType = e.getDocument().getDocType() == null ? null
                : e.getDocument().getDocType().getSystemID();
        if (!docType.equals(documentDocType)) {
            throw new GuidelineValidationException("Expected docType to be " + docType +
                    " but was " + documentDocType);
        }
        if (!rootElement.equals(e.getName())) {
            throw new GuidelineValidationException("Expected root element to be " + rootElement +
                    " but was " + e.getName());
        }
        // Element guidelines run only after both header checks pass, with their XPaths taken
        // relative to the root element.
        super.validate(e);
    }

    /**
     * Used as the first segment of ElementGuideline paths in error messages.
     */
    public String toString() {
        return docType;
    }
}
