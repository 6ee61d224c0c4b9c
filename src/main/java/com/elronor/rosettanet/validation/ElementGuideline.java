/*
 * One node of the guideline tree, made of an XPath relative to the parent's matched element, an
 * allowed occurrence range, an optional DataType and an optional list of permitted values.
 * Guideline.validate selects the matches and checks their count. This class's validate then checks
 * each matched element's text and recurses into its own child guidelines through super.validate.
 */
package com.elronor.rosettanet.validation;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Element;

public class ElementGuideline extends Guideline {
    private static final Logger logger =
            Logger.getLogger("com.elronor.rosettanet.validation.ElementGuideline");

    private Guideline parent;
    private String xPath;
    private int minOccurs;
    private int maxOccurs;
    private DataType dataType;
    /**
     * Allowed text values, read from the value attributes of EntityInstances/Instance entries; an
     * empty list means any text is allowed.
     */
    private List entityInstances = new LinkedList();

    public ElementGuideline() { }

    public ElementGuideline(Element e) {
        // Child guidelines are built first from the nested ElementGuidelines, and each one gets
        // this object as its parent.
        super(e);

        xPath = e.attributeValue("xPath");
        // minOccurs has no default, so a missing attribute throws NumberFormatException; an absent
        // maxOccurs means unbounded.
        minOccurs = Integer.parseInt(e.attributeValue("minOccurs"));
        maxOccurs =
                Integer.parseInt(e.attributeValue("maxOccurs", Integer.toString(Integer.MAX_VALUE)));
        Element dataTypeE = e.element("DataType");
        if (dataTypeE != null) {
            dataType = DataType.getDataType(dataTypeE);
            if (dataType != null)  {
                dataType.setParent(this);
            }
        }
        Element entityInstancesE = e.element("EntityInstances");
        if (entityInstancesE != null) {
            Iterator i = entityInstancesE.elementIterator("Instance");
            while (i.hasNext()) {
                Element instanceE = (Element) i.next();
                addEntityInstance(instanceE.attributeValue("value"));
            }
        }
    }

    public String getXPath() {
        return xPath;
    }

    public void setXPath(String xPath) {
        this.xPath = xPath;
    }

    public int getMinOccurs() {
        return minOccurs;
    }

    public void setMinOccurs(int minOccurs) {
        this.minOccurs = minOccurs;
    }

    public int getMaxOccurs() {
        return maxOccurs;
    }

    public void setMaxOccurs(int maxOccurs) {
        this.maxOccurs = maxOccurs;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
        this.dataType.setParent(this);
    }

    public void addEntityInstance(String entityInstance) {
        entityInstances.add(entityInstance);
    }

    public List getEntityInstance() {
        return entityInstances;
    }

    public Guideline getParent() {
        return parent;
    }

    public void setParent(Guideline parent) {
        this.parent = parent;
    }

    public void validate(Element e) throws GuidelineValidationException {
        if (logger.isDebugEnabled()) {
            logger.debug("Validating " + this);
        }

        // For instances ["A","B"], the text "C" fails here before the data type or any children
        // are checked.
        if (!entityInstances.isEmpty()) {
            if (!entityInstances.contains(e.getText())) {
                throw new GuidelineValidationException(
                        "\"" + e.getStringValue() + "\" not valid in " + this);
            }
        }
        if (dataType != null) {
            dataType.validate(e);
        }
        super.validate(e);
    }

    public String toString() {
        // Builds the error-message path by prefixing the parent's string. An example is a
        // MessageGuideline docType followed by each XPath segment, joined with slashes.
        if (parent == null) {
            return xPath;
        } else {
            return parent + "/" + xPath;
        }
    }
}
