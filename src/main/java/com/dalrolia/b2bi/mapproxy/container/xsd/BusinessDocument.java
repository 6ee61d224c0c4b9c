/*
 * Holds one business document's name, schema path, schema root element and direction, and converts
 * it to and from a "BusinessDocument" element with those four attributes.
 * addAsLocalElementToDocument writes that element when BusinessDocuments.xml is generated, and
 * build reads it back, so the attribute names in the two methods must match. The private parse
 * method instead reads a business document definition file, taking the schema path and root
 * element from its Properties entries.
 */
package com.dalrolia.b2bi.mapproxy.container.xsd;

import com.dalrolia.b2bi.mapproxy.container.MapContainerParseException;
import com.dalrolia.b2bi.mapproxy.container.Util;
import com.dalrolia.util.StringUtil;
import com.elronor.xml.util.XMLDomDocumentFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class BusinessDocument
{
    /**
     * Direction of the document; UNDEFINED is the starting value and stays when no type is given.
     */
    public enum DOC_TYPE{INPUT, OUTPUT, FAULT, UNDEFINED}
    String name = null;
    String schemaPath = null;
    String schemaRootElement = null;
    DOC_TYPE type = DOC_TYPE.UNDEFINED;
    
    public String getSchemaPath() 
    {
        return schemaPath;
    }
    public void setSchemaPath(String schemaPath) 
    {
        this.schemaPath = schemaPath;
    }
    public String getSchemaRootElement() 
    {
        return schemaRootElement;
    }
    public void setSchemaRootElement(String schemaRootElement) 
    {
        this.schemaRootElement = schemaRootElement;
    }
    public DOC_TYPE getType() 
    {
        return type;
    }
    public void setType(DOC_TYPE type) 
    {
        this.type = type;
    }
    /**
     * A null, empty or blank string leaves the current type unchanged; any other value must equal
     * a constant name exactly, such as "OUTPUT", or valueOf throws IllegalArgumentException.
     */
    public void setType(String type) 
    {
        if (StringUtil.isNullEmptyOrBlank(type))
        {
            return;
        }
            
        this.type = DOC_TYPE.valueOf(type);
    }
    public String getName() 
    {
        return name;
    }
    public void setName(String name) 
    {
        this.name = name;
    }

    /**
     * Unlike the map-container loader, this prefixes the schemaPath value with the file's folder
     * and "/Resources/Schema/XSD/", so "Common/po.xsd" for a file in "/c" becomes
     * "/c/Resources/Schema/XSD/Common/po.xsd"; absent properties leave their fields unchanged.
     */
    private void parse(File bDocFile) throws MapContainerParseException, 
        XPathExpressionException, IOException, SAXException, ParserConfigurationException
    {
        Element bDoc;
        Element schemaPathElement;
        Element schemaRootElementEl;
        BufferedInputStream bDocIn = new BufferedInputStream(new FileInputStream(bDocFile));
        Document document = XMLDomDocumentFactory.getInstance().getXmlDocument(bDocIn);

        
        bDoc = Util.getRequiredElement(document.getDocumentElement(), "BusinessDocument");
        name = bDoc.getAttribute("name");
        
        schemaPathElement = Util.getElementByXPath(document, "/BusinessDocuments/BusinessDocument/Properties/Property[@name='schemaPath']");
        
        if (schemaPathElement != null)
        {
            this.schemaPath = bDocFile.getParent() + "/Resources/Schema/XSD/" + schemaPathElement.getAttribute("value");
        }
        
        schemaRootElementEl = Util.getElementByXPath(document, "/BusinessDocuments/BusinessDocument/Properties/Property[@name='schemaRootElement']");
        
        if (schemaRootElementEl != null)
        {
            this.schemaRootElement = schemaRootElementEl.getAttribute("value");
        }
    }
    
    public Element addAsLocalElementToDocument(Document document)
    {
        if (document == null)
        {
            throw new IllegalArgumentException("Document cannot be null");
        }
        
        // The element is created in the given document but not attached; the caller appends it, as
        // createBDocConfigFile does under its root.
        Element element = document.createElement("BusinessDocument");
        element.setAttribute("name", name);
        element.setAttribute("schemaPath", schemaPath);
        element.setAttribute("schemaRootElement", schemaRootElement);
        // The constant's name is written, which setType(String) turns back into the same constant.
        element.setAttribute("type", getType().toString());

        return element;
    }
    
    public static BusinessDocument build(Element localElement)
    {
        if (localElement  == null)
        {
            throw new IllegalArgumentException("Element cannot be null");
        }
        
        // DOM getAttribute returns an empty string for an absent attribute, so a missing type
        // reaches setType as "" and stays UNDEFINED, and missing text attributes become empty
        // strings rather than null.
        BusinessDocument businessDocument = new BusinessDocument();
        businessDocument.setName(localElement.getAttribute("name"));
        businessDocument.setSchemaPath(localElement.getAttribute("schemaPath"));
        businessDocument.setSchemaRootElement(localElement.getAttribute("schemaRootElement"));
        businessDocument.setType(localElement.getAttribute("type"));
        
        return businessDocument;
    }
}
