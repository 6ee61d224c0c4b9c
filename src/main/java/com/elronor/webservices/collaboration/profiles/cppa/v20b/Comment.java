package com.elronor.webservices.collaboration.profiles.cppa.v20b;

import com.dalrolia.util.StringUtil;
import com.elronor.xml.util.NodeName;
import com.elronor.xml.util.XMLUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <p>
 * Object that represents the Comment element
 * </p>
 */
public class Comment extends AbstractCpaElement {
    
    /**
     * The language in which the Comment element's content is written
     */
    private String lang;
    
    /**
     * This elements content
     */
    private String comment;
    
    /**
     * Constructs an empty Comment object.
     */
    public Comment() {
    }
    
    /**
     * Constructs a Comment object by parsing the passed Element
     * 
     * @param element the Element to parse
     * @throws CPPAParserException thrown if an error occurs while parsing
     */
    public Comment(Element element)
    throws CPPAParserException {
        // The parent constructor runs first; the content is parsed afterwards.
        super(element);
        // Throws when the element has no usable text, so a parsed Comment always has content.
        parseComment(element);
    }
    
    /**
     * Retrieves the language in which this element's content is written
     * 
     * @return the language in which this elements content is written
     */
    public String getLang() {
        return lang;
    }
    
    /**
     * Sets the language in which this elements content is written
     * 
     * @param lang the language in which this elements content is written.
     */
    public void setLang(String lang) {
        this.lang = lang;
    }
    
    /**
     * Retrieves the contents of this element
     * 
     * @return the content of this element
     */
    public String getComment() {
        return comment;
    }
    
    /**
     * Sets the content of this element
     * 
     * @param comment the content of this element
     */
    public void setComment(String comment) {
        this.comment = comment;
    }
    
    // **********  Private methods  **********
    
    /**
     * Parses the passed element to retrieve the pertinent data about this 
     * object
     */
    private void parseComment(Element comment) 
    throws CPPAParserException {
        // xml:lang is read from the XML namespace; when the attribute is absent the value comes
        // back blank rather than failing.
        this.lang = comment.getAttributeNS(
                CPPAConstants.XML_NAMESPACE.getURI(), 
                "lang");
        // Only the element's character data is kept; child elements inside the Comment are not
        // stored.
        this.comment = XMLUtil.getChildCharacterData(comment);
        
        // Null, empty and whitespace-only content are all rejected in the same way.
        if (StringUtil.isNullEmptyOrBlank(this.comment)) {
            throw new CPPAParserException("Comment element is empty");
        }
    }
    
    // **********  End of private methods  **********
    
    // **********  Methods defined/needed by abstract parent class  **********

    /* (non-Javadoc)
     * @see com.elronor.webservices.collaboration.profiles.cppa.v20b.AbstractCpaElement#isCorrectType(org.w3c.dom.Element)
     */
    @Override
    protected boolean isCorrectType(Element element) {
        return element != null &&
            "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd".equals(element.getNamespaceURI()) &&
            "Comment".equals(element.getLocalName());
    }
    
    /* (non-Javadoc)
     * @see com.elronor.webservices.collaboration.profiles.cppa.v20b.AbstractCpaElement#populateElement(org.w3c.dom.Document)
     */
    @Override
    protected Element populateElement(Document owningDocument)
    throws CPPAException {
        
        // Content is checked before any node is created, so an empty Comment never reaches the
        // document.
        if (StringUtil.isNullEmptyOrBlank(comment)) {
            throw new CPPAException("Comment element value cannot be " + 
                    comment);
        }
        
        Element cmnt = createElement(owningDocument);
        
        // A blank lang is left off the output rather than written as an empty xml:lang attribute.
        if (StringUtil.isNullEmptyOrBlank(lang) == false) {
            NodeName langName = new NodeName(
                    "lang", 
                    CPPAConstants.XML_NAMESPACE);
            cmnt.setAttributeNS(CPPAConstants.XML_NAMESPACE.getURI(), 
                    langName.getQualifiedName(), lang);
        }
        
        XMLUtil.setText(cmnt, comment);        
        return cmnt;
    }    

    /* (non-Javadoc)
     * @see com.elronor.webservices.collaboration.profiles.cppa.v20b.AbstractCpaElement#getNodeName()
     */
    @Override
    protected NodeName getNodeName() {
        return new NodeName("Comment", 
                CPPAConstants.CPPA_NAMESPACE);
    }
    
    // **********  End abstract parent needs  **********
}
