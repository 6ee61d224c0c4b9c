package com.elronor.webservices.collaboration.profiles.cppa.v20b.xmldsig;

import com.dalrolia.util.StringUtil;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.AbstractCpaElement;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.CPPAException;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.CPPAParserException;
import com.elronor.xml.util.NodeName;
import com.elronor.xml.util.XMLUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Transform extends AbstractCpaElement
{
    /**
     * Transform Algorithm attribute
     */
    private String algorithm;

    /**
     * Xpaths
     */
    private List xpaths = new ArrayList();

    /**
     * default algorithm for cpa processing
     */
    public final static String DEFAULT_CPA_PROCESS_SPECIFICATION_REFERENCE_TRANSFORM_ALGORITHM =
            "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";

    /**
     * Standard constructor
     */
    public Transform()
    {
        super( );
    }

    /**
     * @param  transform
     * @throws com.elronor.webservices.collaboration.profiles.cppa.v20b.CPPAParserException
     */
    public Transform( final Element transform )
            throws CPPAParserException
    {
        super( transform );
        parseAlgorithm( transform );
        parseXPaths( transform );
    }

    /**
     * Get Transform's Algorithm value
     *
     * @return Algorithm
     */
    public String getAlgorithm()
    {
        return algorithm;
    }

    public void setAlgorithm( final String algorithm )
    {
        this.algorithm = algorithm;
    }

    /**
     * Get the XPaths
     *
     * @return Collection of {@link String}s
     */
    public Collection getXPaths()
    {
        return Collections.unmodifiableCollection( xpaths );
    }

    /**
     * Will add an xpath at the end of the collection, removing it first if it is already in the collection.
     *
     * @param xpath an xpath selector
     */
    public void addXPath( final String xpath )
    {
        // If the path is in the list already delete it.
        if ( xpaths.contains( xpath ) ) {
            xpaths.remove( xpath );
        }

        xpaths.add( xpath );
    }

    /**
     * Will add an xpath at the location specified by index in the collection.
     *
     */
    public void addXPath( final String xpath, final int index )
    {
        final int size = xpaths.contains( xpath ) ? xpaths.size() - 1 : xpaths.size();

        if ( index >= 0 && index <= size ) {
            xpaths.remove( xpath );
            xpaths.add( index, xpath );
        }
        else {
            throw new IllegalArgumentException( "Invalid index " + index + " size of Collection = " + xpaths.size() );
        }
    }

    /**
     * Will remove the specified xpath from the collection.
     *
     * @param  xpath String representation of the path to be removed.
     * @return true if the path was removed.
     */
    public boolean removeXPath( final String xpath )
    {
        return xpaths.remove( xpath );
    }

    /**
     * Will remove the an xpath indexed into the collection with the location specified by the index
     *
     * @param  index an index <code>index &lt; xpaths.size</code> index &gt;= 0
     * @return the path (String) that was removed.
     */
    public String removeXPath( final int index )
    {
        if ( index >= 0 && index < xpaths.size() ) {
            return (String) xpaths.remove( index );
        }
        else {
            throw new IllegalArgumentException( "Invalid index " + index + " size of Collection = " + xpaths.size() );
        }
    }

    /**
     * This method dumps all the xpaths
     */
    public void removeAllXPaths( )
    {
        xpaths.clear();
    }

    /**
     * Parse Transform's Algorithm value
     *
     * @param transform Transform element
     */
    private void parseAlgorithm( final Element transform )
    {
        algorithm = transform.getAttribute( XmldsigConstants.XMLDSIG_ALGORITHM_ATTR );
    }

    /**
     * Parse Transform's XPath values
     *
     * @param transform Transform element
     */
    private void parseXPaths( final Element transform )
    {
        final NodeList nodeList = transform.getElementsByTagNameNS( XmldsigConstants.XMLDSIG_NAMESPACE.getURI(),
                                                                    XmldsigConstants.XMLDSIG_XPATH_ELEM );

        for ( int i = 0; i < nodeList.getLength(); i++ ) {
            final String xpath = XMLUtil.getChildCharacterData( nodeList.item( i ) );
            if ( !StringUtil.isNullEmptyOrBlank( xpath ) ) {
                xpaths.add( xpath );
            }
        }
    }

    /**
     * @see AbstractCpaElement#isCorrectType(org.w3c.dom.Element)
     */
    protected boolean isCorrectType( final Element element )
    {
        return ( ( element != null ) &&
                 XmldsigConstants.XMLDSIG_NAMESPACE.getURI().equals( element.getNamespaceURI() ) &&
                 XmldsigConstants.XMLDSIG_TRANSFORM_ELEM.equals( element.getLocalName() ) );
    }

    /**
     * @see AbstractCpaElement#populateElement(org.w3c.dom.Document)
     */
    public Element populateElement( final Document owningDocument )
            throws CPPAException
    {
        if ( StringUtil.isNullEmptyOrBlank( this.algorithm ) ) {
            throw new CPPAException( "algorithm attribute value cannot be " + this.algorithm );
        }

        final Element transform = createElement( owningDocument );

        // set algorithm
        appendAlgorithm( transform );
        // set xpaths
        appendXPaths( transform );

        return transform;
    }

    /**
     * Set the Algorithm attribute on the transform element
     *
     * @param  transform
     */
    private void appendAlgorithm( final Element transform )
    {
        final NodeName algName = new NodeName( XmldsigConstants.XMLDSIG_ALGORITHM_ATTR,
                                               XmldsigConstants.XMLDSIG_NAMESPACE );
        transform.setAttribute( algName.getLocalName(), this.algorithm );
    }

    /**
     * Manage all the xpath elements
     *
     * @param  transform
     */
    private void appendXPaths( final Element transform )
    {
        if ( xpaths.size() > 0 ) {
            final NodeName xpathName = new NodeName( XmldsigConstants.XMLDSIG_XPATH_ELEM,
                                                     XmldsigConstants.XMLDSIG_NAMESPACE );
            final Iterator it = xpaths.iterator();
            while ( it.hasNext() ) {
                final String xpathText = (String) it.next();

                // create the xpath element
                final Element xpath = transform.getOwnerDocument().createElementNS( xpathName.getURI(),
                                                                                    xpathName.getQualifiedName() );
                XMLUtil.setText( xpath, xpathText );

                transform.appendChild( xpath );
            }
        }
    }

    /**
     * @see AbstractCpaElement#getNodeName()
     */
    protected NodeName getNodeName()
    {
        return new NodeName( XmldsigConstants.XMLDSIG_TRANSFORM_ELEM, XmldsigConstants.XMLDSIG_NAMESPACE_WITH_PREFIX );
    }
}
