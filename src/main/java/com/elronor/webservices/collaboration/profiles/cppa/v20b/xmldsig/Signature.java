package com.elronor.webservices.collaboration.profiles.cppa.v20b.xmldsig;

import com.dalrolia.util.StringUtil;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.AbstractCpaElement;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.CPPAException;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.CPPAParserException;
import com.elronor.xml.util.NodeName;
import com.ibm.xml.dsig.KeyInfo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Signature extends AbstractCpaElement
{
    private String id;
    private KeyInfo keyInfo;

    /**
     * Standard constructor
     */
    public Signature()
    {
        super();
    }

    /**
     * Signature constructor from an element
     *
     * @param element Signature element
     * @throws CPPAParserException
     * @throws XmldsigParserException
     */
    public Signature( final Element element )
            throws CPPAParserException, XmldsigParserException
    {
        super( element );
        parseSignature( element );
    }

    /**
     * Get Id attribute
     *
     * @return Id
     */
    public String getId()
    {
        return id;
    }

    /**
     * Get KeyInfo
     *
     * @return KeyInfo object
     */
    public KeyInfo getKeyInfo()
    {
        return keyInfo;
    }

    /**
     * Parse Signature element
     *
     * @param signature Signature element
     */
    private void parseSignature( final Element signature )
            throws XmldsigParserException
    {
        id = signature.getAttribute( XmldsigConstants.XMLDSIG_ID_ATTR );
        if ( StringUtil.isNullEmptyOrBlank( id ) ) {
            throw new XmldsigParserException(
                    "Id attribute is not present or is empty" );
        }
        parseKeyInfo( signature );
    }

    /**
     * Parse KeyInfo
     *
     * @param signature Signature element
     * @throws XmldsigParserException
     */
    private void parseKeyInfo( final Element signature )
            throws XmldsigParserException
    {
        try {
            final Element keyInfo = KeyInfo.searchForKeyInfo( signature );
            this.keyInfo = new KeyInfo( keyInfo );
        }
        catch ( Exception e ) {
            throw new XmldsigParserException( e );
        }
    }

    /**
     * @see AbstractCpaElement#isCorrectType(org.w3c.dom.Element) 
     */
    protected boolean isCorrectType( final Element element )
    {
        return ( ( element != null ) &&
                 XmldsigConstants.XMLDSIG_NAMESPACE.getURI().equals( element.getNamespaceURI() ) &&
                 XmldsigConstants.XMLDSIG_SIGNATURE_ELEM.equals( element.getLocalName() ) );
    }

    /**
     * Returns the element this signature was parsed from.
     *
     * @param owningDocument
     * @return Element
     */
    public Element populateElement( final Document owningDocument )
            throws CPPAException
    {
        return getElement();
    }


    /**
     * @see AbstractCpaElement#getNodeName()
     */
    protected NodeName getNodeName()
    {
        return new NodeName( XmldsigConstants.XMLDSIG_SIGNATURE_ELEM, XmldsigConstants.XMLDSIG_NAMESPACE );
    }


    /**
     * Describes the signature by its Id.
     *
     * @return a line of text with the signature Id
     */
    public String getSignatureInformation()
    {
        final StringBuffer buffer = new StringBuffer();

        buffer.append( "Signature Id: " )
                .append( id )
                .append( "\n" );

        return buffer.toString();
    }
}
