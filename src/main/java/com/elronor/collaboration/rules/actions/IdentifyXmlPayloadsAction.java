package com.elronor.collaboration.rules.actions;

import com.elronor.collaboration.Message;
import com.elronor.collaboration.documentidentification.AttributeDefinition;
import com.elronor.collaboration.documentidentification.xml.XmlDocumentIdentifier;
import com.elronor.collaboration.rules.MessageContext;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;

/**
 * Inspects the payloads of a message searching for data matching a
 * criteria. If the data is found the message will be assigned appropriate
 * metadata.
 */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class IdentifyXmlPayloadsAction extends IdentifyPayloadsAction {
	/**
	 * Inspects the XML payloads of the specified message and assigns metadata
	 * attributes based on the information located within the content.
	 *
     * @param context The MessageContext of the message being evaluated.
     * @return Always returns the original message.
     */
    protected MessageContext[] doAction(MessageContext context)
        throws ActionException {
        Message message = context.getMessage();
        // The metadata must equal "application/xml" exactly. Any other type passes through
        // untouched, and the context is returned either way.
        if ("application/xml".equals(message.getMetadata("ContentMimeType"))) {
        	evaluateIdentifier(context);
		}
        return new MessageContext[] { context };
    }

    /**
     * Creates a new <code>IdentifyXmlPayloadsAction</code> with the same
     * settings as this instance.
     *
     * @return The new IdentifyXmlPayloadsAction.
     */
    public Object copy() {
        Object theCopy = new IdentifyXmlPayloadsAction();
        this.copyInto(theCopy);
        return theCopy;
    }

    public XmlDocumentIdentifier getIdentifier() {
    	return (XmlDocumentIdentifier) identifier;
    }
    
    public void setIdentifier(XmlDocumentIdentifier identifier) {
    	this.identifier = identifier;
    }

    /**
     * Builds an XML document identifier tagged "PluginActionTree" from the
     * "identityXpath", "documentTypeName" and "attributeXpaths" parameters.
     *
     * @param parameters A Map of parameters in key/value form.
     * @return Always true.
     */
    @SuppressWarnings("unchecked")
    public boolean acceptParameters(Map<String, Object> parameters) {
        // A new identifier replaces any previous one on every call. With null parameters it keeps
        // only the tag, and the superclass is not called, so metadata stays unchanged.
        identifier = new XmlDocumentIdentifier();
        identifier.setTag("PluginActionTree");

        if (parameters != null && parameters.size() >= 0) {
        	identifier.setXpath((String) parameters.get("identityXpath"));
			identifier.setDocumentTypeName((String) parameters.get("documentTypeName"));
	
	    	Map<String, String> attributeXpaths = (Map<String, String>)
		    	parameters.get("attributeXpaths");
			if (attributeXpaths != null) {
		    	Iterator<Entry<String, String>> attributes = attributeXpaths.entrySet().iterator();
                while (attributes.hasNext()) {
                	Entry<String, String> entry = attributes.next();
                    // Each map entry adds one attribute definition, built from the entry's key and
                    // value.
                    identifier.getAttributeDefinitions().add(new AttributeDefinition(entry.getKey(), entry.getValue()));
                }
            }
    		// The same parameter map also supplies "assignMetadataIfMatch", which replaces this
    		// action's metadata.
    		return super.acceptParameters(parameters);
        }

    	return true;
    }
}
