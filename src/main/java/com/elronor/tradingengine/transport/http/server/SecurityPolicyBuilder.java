/*
 * Builds WS-Policy and WS-SecurityPolicy XML with dom4j and inserts it into an existing WSDL
 * document. getInstance picks a subclass by version number, 1 or 2. Each subclass supplies only
 * the policy and security-policy namespace URIs and prefixes and the IncludeToken value, and every
 * element QName here is built fresh from those. addNamespaces declares prefixes on the root, and
 * addSecurityPolicy puts a Policy element with the Id SecurityPolicy first under the root.
 * addSecurityPolicyReference makes a binding point at that Policy through "#SecurityPolicy".
 * containsAnyPolicy checks the root's namespace declarations to tell whether a policy namespace is
 * already present.
 */
package com.elronor.tradingengine.transport.http.server;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * Class to generate the correct policy file for versions of the
 * ws-securityPolicy specification.  This class also provides methods to
 * smartly integrate the security policy with a given wsdl document.
 */
public abstract class SecurityPolicyBuilder
{
    // Constants
    private static final String SECURITY_POLICY_ID = "SecurityPolicy";

    /**
     * The security-utility namespace is the same for both versions; the Policy's Id attribute is
     * qualified by it.
     */
    private static final String SECURITY_UTILITY_NAMESPACE_PREFIX = "wsu";
    private static final String SECURITY_UTILITY_NAMESPACE_URI = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";

    // Element names
    private static final String POLICY = "Policy";
    /**
     * Local names in the version-specific policy namespace (or unqualified, for URI), combined
     * with a namespace by the QName getters below.
     */
    private static final String EXACTLY_ONE = "ExactlyOne";
    private static final String ID = "Id";
    private static final String POLICY_REFERENCE = "PolicyReference";
    private static final String URI = "URI";
    /**
     * Attribute name that addSecurityPolicyReference qualifies with the WSDL namespace the caller
     * passes in, not with a policy namespace.
     */
    private static final String REQUIRED = "required";
    private static final String TRUE = "true";
    private static final String OPTIONAL = "optional";

    /**
     * The reliable-messaging namespace is fixed and does not depend on the security policy
     * version.
     */
    private static final String WS_RM_11_NAMESPACE_PREFIX = "wsrmp11";
    private static final String WS_RM_11_NAMESPACE_URI = "http://docs.oasis-open.org/ws-rx/wsrmp/200702";

    private static final String WS_RM_11_RM_ASSERTION = "RMAssertion";
    private static final String WS_RM_11_ELEM_ASSURANCE = "DeliveryAssurance";
    private static final String WS_RM_11_ELEM_EXACTLY_ONCE = "ExactlyOnce";
    private static final String WS_RM_11_ELEM_AT_LEAST_ONCE = "AtLeastOnce";
    private static final String WS_RM_11_ELEM_AT_MOST_ONCE = "AtMostOnce";

    /**
     * The two addressing namespaces use distinct prefixes, so both can be declared on the same
     * root and both addressing assertions can sit side by side in one Policy.
     */
    private static final String WS_ADDR_2004_NAMESPACE_PREFIX = "wsam2004";
    private static final String WS_ADDR_2004_NAMESPACE_URI = "http://schemas.xmlsoap.org/ws/2004/08/addressing/policy";
    private static final String WS_ADDR_2005_NAMESPACE_PREFIX = "wsam2005";
    private static final String WS_ADDR_2005_NAMESPACE_URI = "http://www.w3.org/2007/05/addressing/metadata";

    /**
     * These local names are shared by both addressing namespaces; the two QName families differ
     * only in their namespace.
     */
    private static final String WS_ADDR_ELEM_ADDRESSING = "Addressing";
    private static final String WS_ADDR_ELEM_ANONYMOUS = "AnonymousResponses";
    private static final String WS_ADDR_ELEM_NONANONYMOUS = "NonAnonymousResponses";

    /**
     * Checks whether the document (should be a wsdl document) already
     * contains a security policy.
     *
     * @param document the document to check
     * @return true if security policy present
     */
    public static boolean containsAnyPolicy( final Document document )
    {
        final Element rootElement = document.getRootElement();
        // Only namespace declarations on the root are checked, not Policy elements. Each builder
        // has its own policy URI, so either declaration counts. A document with no root element
        // throws NullPointerException.
        return null != rootElement.getNamespaceForURI( getInstance(1).getPolicyNamespaceUri() ) || null != rootElement.getNamespaceForURI( getInstance(2).getPolicyNamespaceUri() );
    }

    /**
     * Creates a version-specific implementation of the SecurityPolicyBuilder class.
     *
     * @param spVersion the version of the ws-security policy specification to use
     * @return the correct version of the specific class to use
     */
    public static SecurityPolicyBuilder getInstance( final int spVersion )
    {
        // Only 1 and 2 are accepted; 0, negatives and any other value throw. Each call returns a
        // new builder, but builders hold only static constants, so any two instances of one
        // version behave the same.
        if ( spVersion == 1 )
        {
            return new SecurityPolicyBuilder11();
        }
        else if ( spVersion == 2 )
        {
            return new SecurityPolicyBuilder12();
        }
        else
        {
            throw new IllegalArgumentException( "Security policy version " + spVersion + " not supported." );
        }
    }

    /**
     * Adds the appropriate namespaces attributes to the wsdl document.
     *
     * @param document the document to add the namespaces to
     * @param requiredSignedOrEncryptedOrUsernameToken true if the wsdl file should
     *      reference the sp namespace
     */
    public void addNamespaces(
        final Document document,
        final boolean requiredSignedOrEncryptedOrUsernameToken )
    {
        // Declares every prefix the later steps use on the root element, so the generated elements
        // can share these declarations.
        final Element rootElement = document.getRootElement();

        rootElement.add( getPolicyNamespace() );

        // When false, the sp namespace is not declared. That matches addSecurityPolicy with
        // requireSigned, requireEncrypted and requireUsernameToken all false, which emits no
        // sp-qualified element: only the MTOM, RM and addressing assertions.
        if ( requiredSignedOrEncryptedOrUsernameToken )
        {
            rootElement.add( getSecurityPolicyNamespace() );
        }

        // Always declared, because addSecurityPolicy always puts a wsu-qualified Id attribute on
        // the Policy.
        rootElement.add( getSecurityUtilityNamespace() );

        rootElement.add( getMtomPolicyNamespace() );

        rootElement.add( getWSRM11Namespace() );

        rootElement.add( getWSAddressing2004Namespace() );
        rootElement.add( getWSAddressing2005Namespace() );
    }

    /**
     * Adds the default security policy to the wsdl file.  This is a security
     * policy which uses the X509 tokens.
     *
     * @param document the document to add the policy to
     * @param requireSigned true if the message signing should be required
     * @param requireEncrypted true if the message encryption should be required
     * @param requireUsernameToken true if the username token should be required
     */
    public void addSecurityPolicy(
        final Document document,
        final boolean requireSigned,
        final boolean requireEncrypted,
        final boolean requireUsernameToken )
    {
        final Element rootElement = document.getRootElement();
        // dom4j's elements() list is backed by the element, so inserting into it inserts a child
        // element of the root.
        final List< Element > elements = rootElement.elements();

        final Element policy =
            DocumentFactory.getInstance().createElement( getPolicyQName() );

        policy.addAttribute( getIdQName(), SECURITY_POLICY_ID );

        // Index 0 makes the Policy the first child element of the root, ahead of everything
        // already there.
        elements.add( 0, policy );

        // The X509 asymmetric binding is emitted only if signing or encryption is requested.
        // Example: requireSigned=true, requireEncrypted=false, requireUsernameToken=true gives the
        // Policy the children AsymmetricBinding, SignedParts, OptimizedMimeSerialization,
        // SignedSupportingTokens, RMAssertion and the 2004 and 2005 Addressing elements, in that
        // order.
        if ( requireSigned || requireEncrypted )
        {
            final Element asymmetricBinding =
                policy.addElement( getAsymmetricBindingQName() );

            final Element initiatorToken =
                asymmetricBinding.addElement( getInitiatorTokenQName() );

            // createTokenPolicy is called again for the recipient because each call builds a new
            // tree, and a dom4j node can belong to only one parent.
            initiatorToken.add( createTokenPolicy() );

            final Element recipientToken =
                asymmetricBinding.addElement( getRecipientTokenQName() );

            recipientToken.add( createTokenPolicy() );

            Element algorithmSuite =
                asymmetricBinding.addElement( getAlgorithmSuiteQName() );

            // p1 and p2 hold the nested Policy and ExactlyOne. The four algorithm suites below are
            // alternatives, of which exactly one applies.
            Element p1 = algorithmSuite.addElement( getPolicyQName() );
            Element p2 = p1.addElement( getExactlyOneQName() );

            p2.addElement( getBasic128Rsa15QName() );
            p2.addElement( getBasic192Rsa15QName() );
            p2.addElement( getBasic256Rsa15QName() );
            p2.addElement( getTripleDesRsa15QName() );

            final Element layout = asymmetricBinding.addElement( getLayoutQName() );

            // p1 is reused for the Layout's own nested Policy, which holds only Strict.
            p1 = layout.addElement( getPolicyQName() );
            p1.addElement( getStrictQName() );

            asymmetricBinding.addElement( getSignBeforeEncryptingQName() );

            // SignedParts and EncryptedParts are direct children of the Policy, after the
            // AsymmetricBinding, and only appear when that binding was emitted.
            if ( requireSigned )
            {
                policy.add( createSignedPartsPolicy() );
            }
            if ( requireEncrypted )
            {
                policy.add( createEncryptedPartsPolicy() );
            }
        }

        // Added whatever the flags are; createMtomPartsPolicy marks it optional.
        policy.add( createMtomPartsPolicy() );

        if ( requireUsernameToken )
        {
            // The username token sits under SignedSupportingTokens, appended after the MTOM
            // assertion.
            final Element signedSupportingTokens = policy.addElement( getSignedSupportingTokensQName() );
            signedSupportingTokens.add( createUsernameTokenPolicy() );
        }

        // The RM assertion and both addressing assertions are always appended last, in this order.
        policy.add( createWSRM11Policy() );
        policy.add( createWSAddressing2004Policy() );
        policy.add( createWSAddressing2005Policy() );
    }

    /**
     * Adds the default security policy reference to the wsdl binding.
     *
     * @param binding the binding to add the policy reference to
     * @param wsdlNamespace the namespace object of the wsdl document
     */
    public void addSecurityPolicyReference(
        final Element binding,
        final Namespace wsdlNamespace )
    {
        // Same backed-list technique as addSecurityPolicy, so the reference becomes the binding's
        // first child element.
        final List< Element > elements = binding.elements();

        final Element policyReference =
            DocumentFactory.getInstance().createElement( getPolicyReferenceQName() );

        // The unqualified URI attribute is "#" plus the Id, here "#SecurityPolicy". It matches the
        // Id that addSecurityPolicy writes only because both use SECURITY_POLICY_ID.
        policyReference.addAttribute( URI, "#" + SECURITY_POLICY_ID );
        // The required attribute is qualified by the caller's WSDL namespace and is always set to
        // "true".
        policyReference.addAttribute( new QName( REQUIRED, wsdlNamespace ), TRUE );

        elements.add( 0, policyReference );
    }

    /**
     * Returns Policy > X509Token (IncludeToken set to the subclass value) > Policy > ExactlyOne,
     * listing four X509 token profiles as alternatives; the result is detached until the caller
     * adds it.
     */
    private Element createTokenPolicy()
    {
        final Element tokenPolicy =
            DocumentFactory.getInstance().createElement( getPolicyQName() );

        final Element t = tokenPolicy.addElement( getX509TokenQName() );
        t.addAttribute( getIncludeTokenQName(), getIncludeTokenAlways() );

        final Element p1 = t.addElement( getPolicyQName() );

        final Element p2 = p1.addElement( getExactlyOneQName() );
        p2.addElement( getWssX509V3Token10QName() );
        p2.addElement( getWssX509Pkcs7Token10QName() );
        p2.addElement( getWssX509V3Token11QName() );
        p2.addElement( getWssX509Pkcs7Token11QName() );

        return tokenPolicy;
    }

    /**
     * Shares one helper with createEncryptedPartsPolicy; the two differ only in the wrapper
     * element's QName.
     */
    protected Element createSignedPartsPolicy()
    {
        return createSignedOrEncryptedPartsPolicy( getSignedPartsQName() );
    }

    protected Element createEncryptedPartsPolicy()
    {
        return createSignedOrEncryptedPartsPolicy( getEncryptedPartsQName() );
    }

    /**
     * The policy-namespace Optional="true" attribute marks the MTOM assertion as optional.
     */
    protected Element createMtomPartsPolicy()
    {
        final Element policy = DocumentFactory.getInstance().createElement( getMtomParts() );
        policy.addAttribute( new QName( "Optional", getPolicyNamespace() ), TRUE );

        return policy;
    }

    /**
     * Creates a detached element named by the given QName, holding empty Body and Attachments
     * children in the sp namespace.
     */
    protected Element createSignedOrEncryptedPartsPolicy( final QName qName )
    {
        final Element policy = DocumentFactory.getInstance().createElement( qName );

        policy.addElement( getBodyQName() );
        policy.addElement( getAttachmentsQName() );

        return policy;
    }

    /**
     * Returns Policy > ExactlyOne > UsernameToken (IncludeToken set) > Policy > ExactlyOne >
     * WssUsernameToken10.
     */
    private Element createUsernameTokenPolicy()
    {
        final Element tokenPolicy =
            DocumentFactory.getInstance().createElement( getPolicyQName() );

        final Element exactlyOne = tokenPolicy.addElement( getExactlyOneQName() );

        final Element usernameToken = exactlyOne.addElement( getUsernameTokenQName() );

        usernameToken.addAttribute( getIncludeTokenQName(), getIncludeTokenAlways() );

        // The inner Policy is built detached and attached below once its ExactlyOne exists; the
        // resulting tree is the same as adding it in place.
        final Element innerPolicy = DocumentFactory.getInstance().createElement( getPolicyQName() );

        final Element innerExactlyOne = innerPolicy.addElement( getExactlyOneQName() );
        innerExactlyOne.addElement( getWssUsernameToken10QName() );

        usernameToken.add( innerPolicy );

        return tokenPolicy;
    }

    /**
     * The wrapper and the nested Policy/ExactlyOne use the version's policy namespace, while the
     * RM names use the fixed RM namespace. The three delivery assurances are offered as
     * alternatives.
     */
    private Element createWSRM11Policy()
    {
        Element rmAssertion = DocumentFactory.getInstance().createElement( getWSRM11RMAssertionQName() );
        Element rmAssertionPolicy = rmAssertion.addElement( getPolicyQName() );
        Element deliveryAssurance = rmAssertionPolicy.addElement( getWSRM11DeliveryAssuranceQName() );
        Element deliveryAssurancePolicy = deliveryAssurance.addElement( getPolicyQName() );
        Element deliveryAssuranceExactlyOne = deliveryAssurancePolicy.addElement( getExactlyOneQName() );

        deliveryAssuranceExactlyOne.addElement( getWSRM11ExactlyOnceQName() );
        deliveryAssuranceExactlyOne.addElement( getWSRM11AtLeastOnceQName() );
        deliveryAssuranceExactlyOne.addElement( getWSRM11AtMostOnceQName() );

        return rmAssertion;
    }

    /**
     * Same shape as createWSAddressing2005Policy, with only the namespace changed. Addressing >
     * Policy > ExactlyOne offers anonymous or non-anonymous responses.
     */
    private Element createWSAddressing2004Policy()
    {
        final Element addressing =
            DocumentFactory.getInstance().createElement( getWSAddressing2004AddressingQName() );

        final Element addressingPolicy = addressing.addElement( getPolicyQName() );
        final Element addressingExactlyOne = addressingPolicy.addElement( getExactlyOneQName() );

        addressingExactlyOne.addElement( getWSAddressing2004AnonymousResponsesQName() );
        addressingExactlyOne.addElement( getWSAddressing2004NonAnonymousResponsesQName() );

        return addressing;
    }

    private Element createWSAddressing2005Policy()
    {
        final Element addressing =
            DocumentFactory.getInstance().createElement( getWSAddressing2005AddressingQName() );

        final Element addressingPolicy = addressing.addElement( getPolicyQName() );
        final Element addressingExactlyOne = addressingPolicy.addElement( getExactlyOneQName() );

        addressingExactlyOne.addElement( getWSAddressing2005AnonymousResponsesQName() );
        addressingExactlyOne.addElement( getWSAddressing2005NonAnonymousResponsesQName() );

        return addressing;
    }

    /**
     * The abstract getters are all a subclass must supply. Every QName built from
     * getPolicyNamespace or getSecurityPolicyNamespace follows their values.
     */
    public abstract String getPolicyNamespacePrefix();

    public abstract String getPolicyNamespaceUri();

    public abstract String getSecurityPolicyNamespacePrefix();

    public abstract String getSecurityPolicyNamespaceUri();

    public String getSecurityUtilityNamespacePrefix()
    {
        return SECURITY_UTILITY_NAMESPACE_PREFIX;
    }

    public String getSecurityUtilityNamespaceUri()
    {
        return SECURITY_UTILITY_NAMESPACE_URI;
    }

    public String getWSRM11NamespacePrefix()
    {
        return WS_RM_11_NAMESPACE_PREFIX;
    }

    public String getWSRM11NamespaceUri()
    {
        return WS_RM_11_NAMESPACE_URI;
    }

    public String getWSAddressing2004NamespacePrefix()
    {
        return WS_ADDR_2004_NAMESPACE_PREFIX;
    }

    public String getWSAddressing2004NamespaceUri()
    {
        return WS_ADDR_2004_NAMESPACE_URI;
    }

    public String getWSAddressing2005NamespacePrefix()
    {
        return WS_ADDR_2005_NAMESPACE_PREFIX;
    }

    public String getWSAddressing2005NamespaceUri()
    {
        return WS_ADDR_2005_NAMESPACE_URI;
    }

    /**
     * The value written into the IncludeToken attribute of both the X509 and the username token
     * elements.
     */
    public abstract String getIncludeTokenAlways();

    /**
     * Each Namespace and QName getter creates a new object on every call from the current prefix
     * and URI strings; none is cached.
     */
    public Namespace getPolicyNamespace()
    {
        return new Namespace( getPolicyNamespacePrefix(), getPolicyNamespaceUri() );
    }

    public Namespace getSecurityPolicyNamespace()
    {
        return new Namespace( getSecurityPolicyNamespacePrefix(), getSecurityPolicyNamespaceUri() );
    }


    public Namespace getSecurityUtilityNamespace()
    {
        return new Namespace( getSecurityUtilityNamespacePrefix(), getSecurityUtilityNamespaceUri() );
    }

    /**
     * The MTOM namespace is written inline and is identical for both versions.
     */
    public Namespace getMtomPolicyNamespace()
    {
        return new Namespace(
            "wsoma",
            "http://schemas.xmlsoap.org/ws/2004/09/policy/optimizedmimeserialization" );
    }

    public Namespace getWSRM11Namespace()
    {
        return new Namespace( getWSRM11NamespacePrefix(), getWSRM11NamespaceUri() );
    }

    public Namespace getWSAddressing2004Namespace()
    {
        return new Namespace( getWSAddressing2004NamespacePrefix(), getWSAddressing2004NamespaceUri() );
    }

    public Namespace getWSAddressing2005Namespace()
    {
        return new Namespace( getWSAddressing2005NamespacePrefix(), getWSAddressing2005NamespaceUri() );
    }

    /**
     * Policy, ExactlyOne and PolicyReference are the only QNames in the version-specific policy
     * namespace.
     */
    public QName getPolicyQName()
    {
        return new QName( POLICY, getPolicyNamespace() );
    }

    public QName getExactlyOneQName()
    {
        return new QName( EXACTLY_ONE, getPolicyNamespace() );
    }

    /**
     * The Id attribute uses the shared security-utility namespace, not the policy namespace.
     */
    public QName getIdQName()
    {
        return new QName( ID, getSecurityUtilityNamespace() );
    }

    /**
     * From here, most QNames are in the version-specific security-policy namespace, so their
     * prefix and URI change with the subclass.
     */
    public QName getAsymmetricBindingQName()
    {
        return new QName( "AsymmetricBinding", getSecurityPolicyNamespace() );
    }

    public QName getInitiatorTokenQName()
    {
        return new QName( "InitiatorToken", getSecurityPolicyNamespace() );
    }

    public QName getRecipientTokenQName()
    {
        return new QName( "RecipientToken", getSecurityPolicyNamespace() );
    }

    public QName getX509TokenQName()
    {
        return new QName( "X509Token", getSecurityPolicyNamespace () );
    }

    public QName getIncludeTokenQName()
    {
        return new QName( "IncludeToken", getSecurityPolicyNamespace () );
    }

    public QName getWssX509V3Token10QName()
    {
        return new QName( "WssX509V3Token10", getSecurityPolicyNamespace () );
    }

    public QName getWssX509Pkcs7Token10QName()
    {
        return new QName( "WssX509Pkcs7Token10", getSecurityPolicyNamespace () );
    }

    public QName getWssX509V3Token11QName()
    {
        return new QName( "WssX509V3Token11", getSecurityPolicyNamespace () );
    }

    public QName getWssX509Pkcs7Token11QName()
    {
        return new QName( "WssX509Pkcs7Token11", getSecurityPolicyNamespace () );
    }

    public QName getAlgorithmSuiteQName()
    {
        return new QName( "AlgorithmSuite", getSecurityPolicyNamespace () );
    }

    public QName getBasic128Rsa15QName()
    {
        return new QName( "Basic128Rsa15", getSecurityPolicyNamespace () );
    }

    public QName getBasic192Rsa15QName()
    {
        return new QName( "Basic192Rsa15", getSecurityPolicyNamespace () );
    }

    public QName getBasic256Rsa15QName()
    {
        return new QName( "Basic256Rsa15", getSecurityPolicyNamespace () );
    }

    public QName getTripleDesRsa15QName()
    {
        return new QName( "TripleDesRsa15", getSecurityPolicyNamespace () );
    }

    public QName getLayoutQName()
    {
        return new QName( "Layout", getSecurityPolicyNamespace () );
    }

    public QName getStrictQName()
    {
        return new QName( "Strict", getSecurityPolicyNamespace () );
    }

    public QName getSignBeforeEncryptingQName()
    {
        return new QName( "SignBeforeEncrypting", getSecurityPolicyNamespace () );
    }

    public QName getSignedPartsQName()
    {
        return new QName( "SignedParts", getSecurityPolicyNamespace () );
    }

    public QName getEncryptedPartsQName()
    {
        return new QName( "EncryptedParts", getSecurityPolicyNamespace () );
    }

    public QName getBodyQName()
    {
        return new QName( "Body", getSecurityPolicyNamespace () );
    }

    public QName getAttachmentsQName()
    {
        return new QName( "Attachments", getSecurityPolicyNamespace () );
    }

    public QName getPolicyReferenceQName()
    {
        return new QName( POLICY_REFERENCE, getPolicyNamespace() );
    }

    /**
     * Returns the QName of the OptimizedMimeSerialization assertion in the MTOM namespace, used by
     * createMtomPartsPolicy.
     */
    public QName getMtomParts()
    {
        return new QName( "OptimizedMimeSerialization", getMtomPolicyNamespace() );
    }

    public QName getSignedSupportingTokensQName()
    {
        return new QName( "SignedSupportingTokens", getSecurityPolicyNamespace () );
    }

    public QName getUsernameTokenQName()
    {
        return new QName( "UsernameToken", getSecurityPolicyNamespace () );
    }

    public QName getWssUsernameToken10QName()
    {
        return new QName( "WssUsernameToken10", getSecurityPolicyNamespace () );
    }

    /**
     * The RM and addressing QNames use fixed namespaces and are the same for both versions.
     */
    public QName getWSRM11RMAssertionQName()
    {
        return new QName( WS_RM_11_RM_ASSERTION, getWSRM11Namespace() );
    }

    public QName getWSRM11DeliveryAssuranceQName()
    {
        return new QName( WS_RM_11_ELEM_ASSURANCE, getWSRM11Namespace() );
    }

    public QName getWSRM11ExactlyOnceQName()
    {
        return new QName( WS_RM_11_ELEM_EXACTLY_ONCE, getWSRM11Namespace() );
    }

    public QName getWSRM11AtLeastOnceQName()
    {
        return new QName( WS_RM_11_ELEM_AT_LEAST_ONCE, getWSRM11Namespace() );
    }

    public QName getWSRM11AtMostOnceQName()
    {
        return new QName( WS_RM_11_ELEM_AT_MOST_ONCE, getWSRM11Namespace() );
    }

    public QName getWSAddressing2004AddressingQName()
    {
        return new QName( WS_ADDR_ELEM_ADDRESSING, getWSAddressing2004Namespace() );
    }

    public QName getWSAddressing2005AddressingQName()
    {
        return new QName( WS_ADDR_ELEM_ADDRESSING, getWSAddressing2005Namespace() );
    }

    public QName getWSAddressing2004AnonymousResponsesQName()
    {
        return new QName( WS_ADDR_ELEM_ANONYMOUS, getWSAddressing2004Namespace() );
    }

    public QName getWSAddressing2004NonAnonymousResponsesQName()
    {
        return new QName( WS_ADDR_ELEM_NONANONYMOUS, getWSAddressing2004Namespace() );
    }

    public QName getWSAddressing2005AnonymousResponsesQName()
    {
        return new QName( WS_ADDR_ELEM_ANONYMOUS, getWSAddressing2005Namespace() );
    }

    public QName getWSAddressing2005NonAnonymousResponsesQName()
    {
        return new QName( WS_ADDR_ELEM_NONANONYMOUS, getWSAddressing2005Namespace() );
    }
}
