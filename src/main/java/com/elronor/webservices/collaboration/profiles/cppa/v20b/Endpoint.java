/*
 * Holds an Endpoint's uri and optional type. The Element constructor requires a non-blank uri that
 * Url reports as valid and as mailto, http or https, then maps the type attribute through
 * EndpointTypeType.getEndpointTypeType; the other constructors do no such validation.
 * populateElement requires only a non-blank uri and writes the type only when it is non-null.
 */
package com.elronor.webservices.collaboration.profiles.cppa.v20b;

import com.dalrolia.util.StringUtil;
import com.elronor.util.Url;
import com.elronor.webservices.collaboration.profiles.cppa.v20b.types.EndpointTypeType;
import com.elronor.xml.util.NodeName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An Endpoint element: the uri attribute holds the URI of the endpoint
 * (http, https or mailto), the optional type attribute designates its purpose.
 */
public class Endpoint extends AbstractCpaElement {
    private String uri;
    /**
     * Null means no type attribute is written. The one-argument constructor fills in
     * ENDPOINT_TYPE_ALL_PURPOSE, and the two-argument one keeps whatever is passed, including
     * null.
     */
    private EndpointTypeType type;
    
    public Endpoint() {}
    
    public Endpoint(String uri) {
        // default type
        this.uri = uri;
        this.type = EndpointTypeType.ENDPOINT_TYPE_ALL_PURPOSE;
    }
    
    public Endpoint(String uri, EndpointTypeType type) {
        this.uri = uri;
        this.type = type;
    }

    /**
     * The superclass constructor runs before parseEndpoint, so a bad uri fails after the
     * superclass has already accepted the element.
     */
    public Endpoint(Element endpoint) throws CPPAParserException {
        super(endpoint);
        parseEndpoint(endpoint);
    }
    
    // uri attribute, required
    public String getUri() {
        return uri;
    }
    public void setUri(String uri) {
        this.uri = uri;
    }
    
    // type attribute, optional
    public EndpointTypeType getType() {
        return type;
    }
    public void setType(EndpointTypeType type) {
        this.type = type;
    }

    private void parseEndpoint(Element endpoint) throws CPPAParserException {
        uri = endpoint.getAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "uri");
        if (StringUtil.isNullEmptyOrBlank(uri)) throw new CPPAParserException(
            "uri attribute is not present or is empty");
        
        // A value passes only when isValid is true and at least one of isEmail, isHttp or isHttps
        // is true. This check exists only on the parse path, so a uri given to a constructor or to
        // setUri reaches populateElement with only the blank test applied.
        Url testUrl = new Url(uri);
        if (!testUrl.isValid() || !(testUrl.isEmail() || testUrl.isHttp() || testUrl.isHttps())) throw new CPPAParserException(
            "Endpoint " + uri + "is not a valid URI."
                + "It is required that the URI starts with either"
                + "http:// https:// or mailto: depending on the "
                + "selected transport protocol. A valid SMTP uri looks like "
                + "mailto:partA@partyA.org, a valid HTTPS URI looks like "
                + "https://www.partyA.org/b2bservlet, and a valid HTTP "
                + "URI looks like "
                + "http://www.partyA.org:8888/b2bservlet");
        
        // The type is looked up from whatever the attribute holds; how an absent or unknown value
        // maps is decided by getEndpointTypeType.
        type = EndpointTypeType.getEndpointTypeType(
            endpoint.getAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", "type"));
    }
    
    @Override
    protected boolean isCorrectType(Element endpoint) {
        return endpoint != null
            && "http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd".equals(endpoint.getNamespaceURI())
            && "Endpoint".equals(endpoint.getLocalName());
    }

    @Override
    protected Element populateElement(Document owningDocument) throws CPPAException {
        // Only blankness is checked here; the message embeds the value, e.g. "uri attribute value
        // cannot be null".
        if (StringUtil.isNullEmptyOrBlank(uri)) throw new CPPAException(
            "uri attribute value cannot be " + uri);
        
        Element endpoint = createElement(owningDocument);
        
        // attributes
        NodeName uriName = new NodeName("uri", CPPAConstants.CPPA_NAMESPACE);
        endpoint.setAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", uriName.getQualifiedName(), uri);
        
        if (type != null) {
            NodeName typeName = new NodeName("type", CPPAConstants.CPPA_NAMESPACE);
            // The string written is type.getValue(), so output matches the attribute text that
            // parsing maps back through getEndpointTypeType.
            endpoint.setAttributeNS("http://www.oasis-open.org/committees/ebxml-cppa/schema/cpp-cpa-2_0.xsd", typeName.getQualifiedName(), type.getValue());
        }
        
        return endpoint;
    }

    @Override
    protected NodeName getNodeName() {
        return new NodeName("Endpoint", CPPAConstants.CPPA_NAMESPACE);
    }
}
