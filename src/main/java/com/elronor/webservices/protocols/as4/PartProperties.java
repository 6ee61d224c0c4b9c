package com.elronor.webservices.protocols.as4;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Message;
import com.elronor.webservices.collaboration.metadatadoc.ebxml.Property;

import java.util.Iterator;
import java.util.LinkedList;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;

/**
 * The PartProperties class is responsible for the AS4 properties.
 */
public class PartProperties {
    /** The properties that belong to this part. */
    private LinkedList<Property> partPropertiesList;

    /** The OM element representing the PartProperties property. */
    private OMElement partPropertiesElement;

    /**
     * The constructor corresponding to this class.
     */
    public PartProperties() {
        // After construction the list is never null; the null checks elsewhere are only defensive.
        partPropertiesList = new LinkedList<Property>();
    }

    /**
     * The constructor corresponding to this class.
     * 
     * @param partPropertiesElement the part properties element.
     */
    public PartProperties(OMElement partPropertiesElement) {
        this();
        this.partPropertiesElement = partPropertiesElement;
    }

    /**
     * Get all the properties of the PartProperties element.
     * 
     * @return the collection of properties
     */
    public LinkedList<Property> getProperties() {
        // Returns the live list rather than a copy, so changes made by the caller change this
        // object.
        return partPropertiesList == null ? new LinkedList<Property>() : partPropertiesList;
    }

    /**
     * Add a PartProperty.
     * 
     * @param partProperty the partProperty to be added
     */
    public void addPartProperty(Property partProperty) {
        if (partPropertiesList == null)
            partPropertiesList = new LinkedList<Property>();

        partPropertiesList.add(partProperty);
    }

    /**
     * Is part of properties empty.
     * 
     * @return true if the list of properties is empty
     */
    public boolean isEmpty() {
        return partPropertiesList == null || partPropertiesList.size() == 0;
    }

    /**
     * Create the PartProperties OM element.
     * 
     * @param factory the OM element factory
     * @param eb the eb namespace
     * @return the PartProperties element, or null when no property has a value
     */
    public OMElement createPartProperties(OMFactory factory, OMNamespace eb) {
        // Replaces any element passed to the constructor. Properties with a null, empty or blank
        // value are dropped from the output; the ebMS 3 header schema wants at least one Property
        // in a PartProperties, so without one no element is returned.
        partPropertiesElement = factory.createOMElement("PartProperties", eb);
        for (Property partProperty : partPropertiesList) {
            String partPropertyName = partProperty.getName();
            String partPropertyValue = partProperty.getValue();
            if (!StringUtil.isNullEmptyOrBlank(partPropertyValue)) {
                OMElement property = factory.createOMElement("Property", eb);
                property.addAttribute("name", partPropertyName, null);
                property.setText(partPropertyValue);
                partPropertiesElement.addChild(property);
            }
        }

        return (partPropertiesElement.getFirstElement() == null) ? null : partPropertiesElement;
    }

    /**
     * Parse incoming message to detect the AS4 PartProperties.
     * 
     * @param message the message
     * @throws AS4Exception if AS4Exception occurs
     */
    public void parse(Message message) throws AS4Exception {
        // Instances built with the no-argument constructor have no element, so parse does nothing.
        if (partPropertiesElement == null)
            return;
        
        Iterator iterator = partPropertiesElement.getChildElements();
        if (iterator.hasNext()) {
            while (iterator.hasNext()) {
                OMElement property = (OMElement) iterator.next();
                
                //Validate that the name attribute exists.
                String name = property.getAttributeValue(new QName(null, "name"));
                // A missing or blank name fails the whole parse with INVALID_HEADER, pointing at
                // the offending Property.
                if (StringUtil.isNullEmptyOrBlank(name)) {
                    throw new AS4Exception(message, ErrorType.INVALID_HEADER, "Missing or empty attribute(name) in element(Property)", "//SOAPHeader/" + AS4Message.prepareXPath(property));
                }
                
                // Properties are appended to the existing list, so calling parse twice duplicates
                // every entry.
                addPartProperty(new Property(name, AS4Util.getNotEmptyElementText(message, property)));
            }
        }
    }
}
