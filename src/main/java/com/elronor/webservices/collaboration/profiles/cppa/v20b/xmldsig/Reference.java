package com.elronor.webservices.collaboration.profiles.cppa.v20b.xmldsig;

import com.dalrolia.util.StringUtil;
import com.elronor.util.VirtualData;
import com.elronor.util.VirtualDataInputStream;
import com.elronor.util.VirtualDataInputStreamFreeing;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.AbstractCpaElement;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.CPPAException;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.CPPAParserException;
import com.elronor.xml.util.NodeName;
import com.elronor.xml.util.XMLDomDocumentFactory;
import com.elronor.xml.util.XMLUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.security.Init;
import org.apache.xml.security.algorithms.MessageDigestAlgorithm;
import org.apache.xml.security.signature.XMLSignatureException;
import org.apache.xml.security.utils.Base64;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * <p>Reference</p>
 */
public class Reference extends AbstractCpaElement
{
    private String id;
    private String uri;
    private String type;
    private String digestAlgorithm;
    private String digestValue;
    private List<Transform> transforms = new ArrayList<Transform>();

    private static final String DEFAULT_CPA_PROCESSSPECIFICATION_REFERENCE_DIGEST_METHOD_ALGORITHM = "http://www.w3.org/2000/09/xmldsig#sha1";

    /**
     * Standard constructor
     */
    public Reference()
    {
        super();
    }

    /**
     * Convenience constructor
     *
     * @param id Sets the Id attribute
     * @param uri Sets the URI attribute
     */
    public Reference( final String id, final String uri )
    {
        super();
        this.id = id;
        this.uri = uri;
    }

    /**
     * Reference constructor from an element
     *
     * @param reference Reference element
     * @throws CPPAParserException
     * @throws ReferenceParserException
     */
    public Reference( final Element reference )
            throws CPPAParserException, ReferenceParserException
    {
        super( reference );
        parseReference( reference );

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
     * Get URI attribute
     *
     * @return URI
     */
    public String getUri()
    {
        return uri;
    }

    /**
     * Get Type attribute
     *
     * @return Type
     */
    public String getType()
    {
        return type;
    }

    /**
     * Get digest algorithm
     *
     * @return Algorithm attribute of DigestMethod
     */
    public String getDigestAlgorithm()
    {
        return digestAlgorithm;
    }

    /**
     * Get digest value
     *
     * @return DigestValue
     */
    public String getDigestValue()
    {
        return digestValue;
    }

    /**
     * Get transforms
     *
     * @return Collection of {@link Transform}s
     */
    public Collection getTransforms()
    {
        return Collections.unmodifiableCollection( transforms );
    }


    /**
     * Parse reference element
     *
     * @param reference Reference element
     * @throws CPPAParserException
     * @throws ReferenceParserException
     */
    private void parseReference( final Element reference )
            throws CPPAParserException, ReferenceParserException
    {
        parseId( reference );
        parseType( reference );
        parseURI( reference );
        parseDigestMethod( reference );
        parseDigestValue( reference );
        parseTransforms( reference );
    }

    /**
     * Parse Id attribute
     *
     * @param reference Reference element
     */
    private void parseId( final Element reference )
    {
        id = reference.getAttribute( XmldsigConstants.XMLDSIG_ID_ATTR );
    }

    /**
     * Parse Type attribute
     *
     * @param reference Reference element
     */
    private void parseType( final Element reference )
    {
        type = reference.getAttribute( XmldsigConstants.XMLDSIG_TYPE_ATTR );
    }

    /**
     * Parse URI attribute
     *
     * @param reference Reference element
     */
    private void parseURI( final Element reference )
    {
        uri = reference.getAttribute( XmldsigConstants.XMLDSIG_URI_ATTR );
    }

    /**
     * Parse DigestMethod
     *
     * @param reference Reference element
     * @throws ReferenceParserException
     */
    private void parseDigestMethod( final Element reference )
            throws ReferenceParserException
    {
        //
        // no children processing required for DigestMethod
        //
        final Element digMeth = XMLUtil.getFirstChildElementNS( reference, XmldsigConstants.XMLDSIG_DIGEST_METHOD_ELEM,
                                                                XmldsigConstants.XMLDSIG_NAMESPACE.getURI() );

        if ( digMeth == null ) {
            throw new ReferenceParserException(
                    "DigestMethod element is missing" );
        }
        digestAlgorithm = digMeth.getAttribute( XmldsigConstants.XMLDSIG_ALGORITHM_ATTR );
        if ( StringUtil.isNullEmptyOrBlank( digestAlgorithm ) ) {
            throw new ReferenceParserException(
                    "DigestMethod element's Algorithm attribute is not present" );
        }
    }

    /**
     * Parse DigestValue
     *
     * @param reference Reference element
     * @throws ReferenceParserException
     */
    private void parseDigestValue( final Element reference )
            throws ReferenceParserException
    {
        //
        // no more children processing required for DigestValue
        //
        final Element digVal = XMLUtil.getFirstChildElementNS( reference, XmldsigConstants.XMLDSIG_DIGEST_VALUE_ELEM,
                                                               XmldsigConstants.XMLDSIG_NAMESPACE.getURI() );

        if ( digVal == null ) {
            throw new ReferenceParserException(
                    "DigestValue element is missing" );
        }
        digestValue = XMLUtil.getChildCharacterData( digVal );
    }

    /**
     * Parse Transforms
     *
     * @param reference Reference element
     * @throws CPPAParserException
     *
     */
    private void parseTransforms( final Element reference )
            throws CPPAParserException
    {
        final Element transforms = XMLUtil.getFirstChildElementNS( reference, XmldsigConstants.XMLDSIG_TRANSFORMS_ELEM,
                                                                   XmldsigConstants.XMLDSIG_NAMESPACE.getURI() );
        if ( transforms != null ) {
            parseTransform( transforms );
        }
    }

    /**
     * Parse Transform
     *
     * @param transforms Transforms element
     * @throws CPPAParserException
     */
    private void parseTransform( final Element transforms )
            throws CPPAParserException
    {
        final NodeList nodeList = transforms.getElementsByTagNameNS( XmldsigConstants.XMLDSIG_NAMESPACE.getURI(),
                                                                     XmldsigConstants.XMLDSIG_TRANSFORM_ELEM );
        for ( int i = 0; i < nodeList.getLength(); i++ ) {
            final Transform transform = new Transform( (Element) nodeList.item( i ) );
            this.transforms.add( transform );
        }

    }

    /**
     * This method sets the default cpa process specification xmlsig:Reference.
     */
    public void setDefaultCpaProcessSpecificationReference()
    {
        digestAlgorithm = DEFAULT_CPA_PROCESSSPECIFICATION_REFERENCE_DIGEST_METHOD_ALGORITHM;
        transforms.clear();
        final Transform transform = new Transform();
        transform.setAlgorithm( Transform.DEFAULT_CPA_PROCESS_SPECIFICATION_REFERENCE_TRANSFORM_ALGORITHM );
        transforms.add( transform );
    }

    /**
     * @see AbstractCpaElement#isCorrectType(org.w3c.dom.Element) 
     */
    protected boolean isCorrectType( final Element element )
    {
        return ( ( element != null ) &&
                 XmldsigConstants.XMLDSIG_NAMESPACE.getURI().equals( element.getNamespaceURI() ) &&
                 XmldsigConstants.XMLDSIG_REFERENCE_ELEM.equals( element.getLocalName() ) );
    }

    /**
     * @see AbstractCpaElement#getNodeName() 
     */
    protected NodeName getNodeName()
    {
        return new NodeName( XmldsigConstants.XMLDSIG_REFERENCE_ELEM, XmldsigConstants.XMLDSIG_NAMESPACE );
    }

    /**
     * @see AbstractCpaElement#populateElement(org.w3c.dom.Document) 
     */
    public Element populateElement( final Document owningDocument )
            throws CPPAException
    {
        if ( StringUtil.isNullEmptyOrBlank( uri ) ||
             StringUtil.isNullEmptyOrBlank( digestAlgorithm ) ) {
            throw new CPPAException(
                    "The uri attribute and digestAlgorithm element " +
                    "cannot be null." );
        }

        //
        // first of all create the Reference element
        //
        final Element reference = createElement( owningDocument );
        reference.setPrefix( XmldsigConstants.XMLDSIG_NAMESPACE_WITH_PREFIX.getPrefix() );
        // declare the prefix, which a CPA that is not signed yet need not declare
        reference.setAttributeNS( XMLConstants.XMLNS_ATTRIBUTE_NS_URI,
                                  "xmlns:" + XmldsigConstants.XMLDSIG_NAMESPACE_WITH_PREFIX.getPrefix(),
                                  XmldsigConstants.XMLDSIG_NAMESPACE.getURI() );

        // set the id
        if ( !StringUtil.isNullEmptyOrBlank( id ) ) {
            reference.setAttribute( XmldsigConstants.XMLDSIG_ID_ATTR, id );
        }

        // set the uri
        reference.setAttribute( XmldsigConstants.XMLDSIG_URI_ATTR, uri );

        // create the trans element
        if ( transforms.size() > 0 ) {
            final Element trans = owningDocument.createElementNS( XmldsigConstants.XMLDSIG_NAMESPACE.getURI(),
                                                                  XmldsigConstants.XMLDSIG_TRANSFORMS_ELEM );
            trans.setPrefix( XmldsigConstants.XMLDSIG_NAMESPACE_WITH_PREFIX.getPrefix() );
            for ( final Transform transform : transforms ) {
                final Transform tran = transform;
                trans.appendChild( tran.populateElement( owningDocument ) );
            }
            reference.appendChild( trans );
        }

        // create the digest method
        final Element digestMethod = owningDocument.createElementNS( XmldsigConstants.XMLDSIG_NAMESPACE.getURI(),
                                                                     XmldsigConstants.XMLDSIG_DIGEST_METHOD_ELEM );
        digestMethod.setAttribute( XmldsigConstants.XMLDSIG_ALGORITHM_ATTR,
                                   digestAlgorithm );
        digestMethod.setPrefix( XmldsigConstants.XMLDSIG_NAMESPACE_WITH_PREFIX.getPrefix() );

        // create the digest value
        final Element digestValue = owningDocument.createElementNS( XmldsigConstants.XMLDSIG_NAMESPACE.getURI(),
                                                                    XmldsigConstants.XMLDSIG_DIGEST_VALUE_ELEM );
        digestValue.setPrefix( XmldsigConstants.XMLDSIG_NAMESPACE_WITH_PREFIX.getPrefix() );

        // compute the digest from the URI content when none is set yet
        if ( StringUtil.isNullEmptyOrBlank( this.digestValue ) ) {
            this.digestValue = calculateDigest();
        }
        digestValue.setTextContent( this.digestValue );

        // append the children
        reference.appendChild( digestMethod );
        reference.appendChild( digestValue );

        return reference;
    }

    /**
     * Describes whether the digest of the referenced content is valid.
     *
     * @return a line of text naming the URI and the validation result
     */
    public String getSigningInfo()
            throws XMLSignatureException, IOException, ParserConfigurationException, CPPAException
    {
        final StringBuffer buffer = new StringBuffer();

        final boolean valid = validateReference();

        if ( valid ) {
            buffer.append( "Contains a valid reference for: " )
                    .append( uri )
                    .append( "\n" );
        }
        else {
            buffer.append( "Contains an invalid reference for " )
                    .append( uri )
                    .append( "\n" );
        }
        return buffer.toString();
    }

    /**
     * This method validates the reference element in the signature
     *
     * @return true if the digest is valid otherwise false.
     * @throws CPPAException 
     */
    public boolean validateReference()
            throws CPPAException
    {
        return calculateDigest().equals( digestValue );
    }

    /**
     * This method will calculate the digest for the value pointed to by URI
     *
     * @return  the base64 encoded digest of the content at the URI.
     * @throws CPPAException
     */
    private String calculateDigest()
            throws CPPAException
    {
        try {
            final Document doc = XMLDomDocumentFactory.getInstance().createXmlDocument( false, false );
            final URL url = new URL( uri );
            Init.init();
            final MessageDigestAlgorithm digestAlgorithm = MessageDigestAlgorithm.getInstance( doc, this.digestAlgorithm );
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final VirtualData virtualData = new VirtualData( url.openStream() );
            final VirtualDataInputStream inputStream = new VirtualDataInputStreamFreeing( virtualData );
            try {
                final int bufferSize = 2048;
                final byte[] buffer = new byte[bufferSize];
                int bytesRead = 0;
                while ( -1 != ( bytesRead = inputStream.read( buffer ) ) ) {
                    byteArrayOutputStream.write( buffer, 0, bytesRead );
                }
            }
            finally {
                inputStream.close();
                byteArrayOutputStream.close();
            }
            final byte[] digest = digestAlgorithm.digest( byteArrayOutputStream.toByteArray() );
            return Base64.encode( digest );
        }
        catch ( Throwable e ) {
            throw new CPPAException(
                    "Exception calculating the Digest Value of a reference: " + e.getMessage(), e );
        }
    }


    public Collection getAllSubsequentReferences()
            throws CPPAException
    {
        final Collection<Reference> result = new ArrayList<Reference>();
        result.addAll( getSubsequentReferences() );

        return result;
    }

    public boolean hasSubsequentReferences()
            throws CPPAException
    {
        throw new CPPAException( "not implemented." );
    }

    public Collection<Reference> getSubsequentReferences()
    {
        return new ArrayList<Reference>();
    }

}
