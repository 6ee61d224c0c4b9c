/*
 * Builds the WS-Security header parts of SOAP messages. These include Security, Timestamp,
 * UsernameToken, BinarySecurityToken, SecurityTokenReference and the XML Encryption elements,
 * either as SAAJ SOAPElements, as W3C DOM elements, or as XML Encryption EncryptedData objects to
 * be filled in later. Most SOAPElement builders come in a variant that creates the element through
 * a WSSMessage, through the factory field when that message is null, and sometimes as a detached
 * element with no message at all; an optional owner element attaches the result as a child. The
 * complete UsernameToken builders need a fixed call order: write Username and Password, then Nonce
 * and Created, then replace a digest Password with one computed over all three. A separate group
 * inspects a DOM envelope for an XML Signature and inserts a signature template into the first
 * Security header.
 */
package com.elronor.webservices.protocols.ws.security.util;

import com.dalrolia.util.StringUtil;
import com.elronor.crossworks.x509.X509Certificate;
import com.elronor.webservices.protocols.ws.security.WSSElementException;
import com.elronor.webservices.protocols.ws.security.WSSEncodingType;
import com.elronor.webservices.protocols.ws.security.WSSFaultCode;
import com.elronor.webservices.protocols.ws.security.WSSMessage;
import com.elronor.webservices.protocols.ws.security.WSSName;
import com.elronor.webservices.protocols.ws.security.tokens.WSSKeyIdentifier;
import com.elronor.webservices.protocols.ws.security.tokens.WSSPasswordType;
import com.elronor.webservices.protocols.ws.security.tokens.WSSReference;
import com.elronor.webservices.protocols.ws.security.tokens.WSSUsernameToken;
import com.elronor.webservices.protocols.ws.security.tokens.WSSValueType;
import com.elronor.webservices.protocols.ws.security.tokens.WSSX509v3SecurityToken;
import com.elronor.webservices.protocols.ws.security.xmlenc.WSSEncryptionAlgorithmType;
import com.elronor.webservices.protocols.ws.security.xmlenc.WSSXmlencException;
import com.elronor.webservices.soap.SOAPConstants;
import com.elronor.webservices.soap.SOAPPartImpl;
import com.elronor.webservices.soap.util.MessageUtil;
import com.elronor.webservices.soap.versions.ver1_1.SOAP1_1MessageBuilder;
import com.elronor.xml.util.Namespace;
import com.ibm.xml.dsig.Reference;
import com.ibm.xml.dsig.TemplateGenerator;
import com.ibm.xml.dsig.util.Base64;
import com.ibm.xml.enc.type.CipherData;
import com.ibm.xml.enc.type.CipherReference;
import com.ibm.xml.enc.type.CipherValue;
import com.ibm.xml.enc.type.EncryptedData;
import com.ibm.xml.enc.type.EncryptionMethod;
import com.ibm.xml.enc.type.Transform;
import com.ibm.xml.enc.type.Transforms;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;

import javax.xml.soap.Name;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;

import org.apache.axis.message.SOAPHeaderElement;
import org.apache.axis.soap.SOAPFactoryImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Every member is static and the class declares no fields of its own; the factory, md5Digester and
 * createQualifiedName used below are not declared in this class.
 */
public class WSSMessageBuilder extends SOAP1_1MessageBuilder
{
    /**
     * Passes a null owner, so the returned Security element is created for the message but not
     * attached to any parent element.
     */
    public static SOAPElement buildWSSSecurityElement( boolean mustUnderstand, WSSMessage parent )
            throws WSSElementException
    {
        return buildWSSSecurityElement( mustUnderstand, null, parent );
    }


    /**
     * Needs no message: the element is a standalone SOAPHeaderElement, and mustUnderstand is
     * written in the SOAP 1.1 envelope namespace as "1" for true or "0" for false.
     */
    public static SOAPElement buildWSSSecurityElement( boolean mustUnderstand )
            throws WSSElementException
    {
        try
        {
            SOAPElement wsse = createWSSSecurityElement();
            wsse.addAttribute( WSSName.create( "mustUnderstand",
                                               SOAPConstants.SOAP_1_1_ENV_NAMESPACE ),
                               ( mustUnderstand ) ? "1" : "0" );
            // Declaring the wsse and wsu prefixes on the Security element itself lets child
            // elements added later with those prefixes resolve within this header.
            wsse.addNamespaceDeclaration( "wsse",
                                          "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd" );
            wsse.addNamespaceDeclaration( "wsu",
                                          "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd" );
            return wsse;
        }
        catch( SOAPException se )
        {
            // Only SAAJ SOAPExceptions are caught; they are rethrown wrapped so callers deal with
            // the single WSS exception type.
            throw new WSSElementException( se );
        }
    }


    /**
     * When owner is given, the Security element becomes its child before any attribute is written,
     * so the attributes and namespace declarations end up on the element that sits in the owner's
     * tree.
     */
    public static SOAPElement buildWSSSecurityElement( boolean mustUnderstand,
                                                       SOAPElement owner,
                                                       WSSMessage parent )
            throws WSSElementException
    {
        try
        {
            SOAPElement wsse = createWSSSecurityElement( parent );
            if ( owner != null )
            {
                // The element returned by addChildElement is kept and used from here on, so later
                // additions go onto the attached node and not onto a detached one.
                wsse = owner.addChildElement( wsse );
            }
            wsse.addAttribute( WSSName.create( "mustUnderstand",
                                               SOAPConstants.SOAP_1_1_ENV_NAMESPACE ),
                               ( mustUnderstand ) ? "1" : "0" );
            wsse.addNamespaceDeclaration( "wsse",
                                          "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd" );
            wsse.addNamespaceDeclaration( "wsu",
                                          "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd" );
            return wsse;
        }
        catch( SOAPException se )
        {
            throw new WSSElementException( se );
        }
    }


    /**
     * With a message, the element is created by that message so it belongs to it; without one, the
     * factory field creates a free-standing element.
     */
    protected static SOAPElement createWSSSecurityElement( WSSMessage parent )
            throws SOAPException
    {
        Name name = WSSName.create( "Security", WSSName.WSSE_NAMESPACE );
        SOAPElement wsse = null;
        if ( parent == null )
        {
            wsse = factory.createElement( name );
        }
        else
        {
            wsse = parent.createElement( name );
        }
        return wsse;
    }

    /*
     * Builds the Security element directly as a SOAPHeaderElement.
     */
    protected static SOAPElement createWSSSecurityElement()
    {
        Name name = WSSName.create( "Security", WSSName.WSSE_NAMESPACE );
        // The result is a header element from the start, so the caller can place it among SOAP
        // headers without converting it.
        SOAPHeaderElement soapHeaderElement = new SOAPHeaderElement( name );
        // Null is passed to setActor explicitly, so this builder sets no actor value on the
        // Security header.
        soapHeaderElement.setActor( null );
        return soapHeaderElement;
    }


    /**
     * Same as the three-argument form with no owner: the UsernameToken is created but left
     * unattached.
     */
    public static SOAPElement createBasicWSSUsernameToken( WSSUsernameToken token,
                                                           WSSMessage parent )
            throws SOAPException
    {
        return createBasicWSSUsernameToken( token, null, parent );
    }


    /**
     * Writes the Username child and then the Password child, in that order; Nonce and Created are
     * not written here. That makes this the first step of the complete builders.
     */
    public static SOAPElement createBasicWSSUsernameToken( WSSUsernameToken token,
                                                           SOAPElement owner,
                                                           WSSMessage parent )
            throws SOAPException
    {
        String username = token.getUsername();
        // Only null is rejected; an empty username is still written as an empty Username element.
        if ( username == null )
        {
            throw new IllegalArgumentException( "username is null" );
        }
        // A token that carries no password type is written as PasswordText, so the Password
        // element always gets a Type attribute whenever a password is present.
        WSSPasswordType type = token.getPasswordType();
        if ( type == null )
        {
            type = WSSPasswordType.PASSWORD_TEXT;
        }
        // Create the UsernameToken element
        Name name = WSSName.create( "UsernameToken", WSSName.WSSE_NAMESPACE );
        SOAPElement ut = null;
        if ( parent == null )
        {
            ut = factory.createElement( name );
        }
        else
        {
            ut = parent.createElement( name );
        }
        // Attaching happens before the Id, Username and Password are added, so all of them land on
        // the element in the owner's tree.
        if ( owner != null )
        {
            ut = owner.addChildElement( ut );
        }
        String id = token.getTokenId();
        // wsu:Id is written only for a non-blank token id; null, empty or whitespace-only ids
        // leave the attribute out.
        if ( !StringUtil.isNullEmptyOrBlank( id ) )
        {
            ut.addAttribute( WSSName.create( "Id", WSSName.WSU_NAMESPACE ), id );
        }
        // Add the Username element
        setUsername( username, ut );
        // Add the Password element
        setPassword( token.getPassword(), type, ut );
        return ut;
    }


    /**
     * The detached variant: it uses a fresh SOAPFactoryImpl rather than the factory field or a
     * message, and it returns an element with no parent.
     */
    public static SOAPElement createBasicWSSUsernameToken( WSSUsernameToken token )
            throws SOAPException
    {
        String username = token.getUsername();
        if ( username == null )
        {
            throw new IllegalArgumentException( "username is null" );
        }
        WSSPasswordType type = token.getPasswordType();
        if ( type == null )
        {
            type = WSSPasswordType.PASSWORD_TEXT;
        }
        // Create the UsernameToken element
        Name name = WSSName.create( "UsernameToken", WSSName.WSSE_NAMESPACE );
        SOAPElement ut = new SOAPFactoryImpl().createElement( name );
        String id = token.getTokenId();
        if ( !StringUtil.isNullEmptyOrBlank( id ) )
        {
            ut.addAttribute( WSSName.create( "Id", WSSName.WSU_NAMESPACE ), id );
        }

        // Add the Username element
        setUsername( username, ut );
        // Add the Password element
        setPassword( token.getPassword(), type, ut );
        return ut;
    }


    /**
     * Each call appends another Username child, so calling it twice on one token produces two
     * Username elements. The text is written exactly as passed.
     */
    public static void setUsername( String username, SOAPElement usernameToken )
            throws SOAPException
    {
        SOAPElement user = usernameToken.addChildElement( "Username",
                                                          "wsse",
                                                          "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd" );
        user.addTextNode( username );
    }


    /**
     * A null password writes no Password element at all. A PasswordDigest type stores a digest and
     * not the clear text.
     */
    public static void setPassword( String password,
                                    WSSPasswordType type,
                                    SOAPElement usernameToken )
            throws SOAPException
    {
        if ( password != null )
        {
            try
            {
                SOAPElement pwd = usernameToken.addChildElement( "Password",
                                                                 "wsse",
                                                                 "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd" );
                // The Type attribute is unqualified, and its value is the password type's URI.
                // Passing a null type makes getValue throw, and that error surfaces as the
                // SOAPException below.
                pwd.addAttribute( WSSName.create( "Type" ), type.getValue() );
                if ( type == WSSPasswordType.PASSWORD_DIGEST )
                {
                    // No nonce or created is written yet, so the digest covers the password alone:
                    // Base64(SHA-1(password)). The complete builders digest it again once they
                    // have added both.
                    password = digestPassword( password );
                }
                // A PasswordText type reaches this line with the password unchanged.
                pwd.addTextNode( password );
            }
            catch( Exception e )
            {
                // Wrapping also converts the digest's NoSuchAlgorithmException and IOException
                // into a SOAPException, so callers see a single checked type.
                throw new SOAPException( "createBasicWSSUsernameToken caught Exception", e );
            }
        }
    }


    /*
     * Replaces a digest Password with Base64(SHA-1(nonce + created + password)) over the Nonce
     * and Created that the token element now holds.
     */
    private static void setPasswordDigest( WSSUsernameToken token, SOAPElement usernameToken )
            throws SOAPException
    {
        // The check uses the token's own password type and not the defaulted one, so a token whose
        // type is null (written as PasswordText) is left as it is.
        if ( token.getPassword() != null && token.getPasswordType() == WSSPasswordType.PASSWORD_DIGEST )
        {
            try
            {
                // The values are read back from the element rather than taken from the token,
                // because setNOnce and setCreated may have generated them. The digest must match
                // the Nonce and Created that are actually sent.
                WSSUsernameToken written = new WSSUsernameToken( usernameToken );
                // Takes the first wsse Password child. One exists because setPassword wrote it
                // whenever the password is non-null, which the check above has already required.
                SOAPElement pwd = (SOAPElement)usernameToken.getChildElements( WSSName.create( "Password", WSSName.WSSE_NAMESPACE ) ).next();
                // setValue replaces the earlier password-only digest text with the digest over
                // nonce, created and password.
                pwd.setValue( digestPassword( token.getPassword(), written.getNOnce(), written.getCreated() ) );
            }
            catch( Exception e )
            {
                throw new SOAPException( "createCompleteWSSUsernameToken caught Exception", e );
            }
        }
    }


    /**
     * Always writes a newly generated nonce; see generateNOnce for its form.
     */
    public static void setNOnce( SOAPElement usernameToken )
            throws SOAPException
    {
        setNOnce( usernameToken, generateNOnce() );
    }


    /**
     * Only null triggers generation here; an empty string is written as an empty Nonce element.
     * The complete builders that take a nonce argument treat empty as missing before they call
     * this.
     */
    public static void setNOnce( SOAPElement usernameToken, String nonce )
            throws SOAPException
    {
        // The element is appended before the nonce is resolved; nothing between the two steps
        // depends on the order.
        SOAPElement nce = usernameToken.addChildElement( "Nonce",
                                                         "wsse",
                                                         "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd" );
        if ( nonce == null )
        {
            nonce = generateNOnce();
        }
        nce.addTextNode( nonce );
    }


    /**
     * Stamps the element with the current time from MessageUtil.getCurrentDateTime, as a wsu
     * Created child.
     */
    public static void setCreated( SOAPElement element )
            throws SOAPException
    {
        setCreated( element, MessageUtil.getCurrentDateTime() );
    }


    /**
     * A null value becomes the current time, and any other string, empty included, is written as
     * given. Each call appends another Created child.
     */
    public static void setCreated( SOAPElement usernameToken, String created )
            throws SOAPException
    {
        SOAPElement crt = usernameToken.addChildElement( "Created",
                                                         "wsu",
                                                         "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd" );
        if ( created == null )
        {
            created = MessageUtil.getCurrentDateTime();
        }
        crt.addTextNode( created );
    }


    /**
     * A null, empty or whitespace-only value writes nothing, which keeps Expires optional for
     * Timestamp elements.
     */
    public static void setExpires( SOAPElement usernameToken, String expires )
            throws SOAPException
    {
        if ( !StringUtil.isNullEmptyOrBlank( expires ) )
        {
            SOAPElement crt = usernameToken.addChildElement( "Expires",
                                                             "wsu",
                                                             "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd" );
            crt.addTextNode( expires );
        }
    }


    /**
     * Passes a null owner, so the Timestamp is created for the message but left unattached.
     */
    public static SOAPElement createTimestamp( String created,
                                               String expires,
                                               WSSMessage parent )
            throws WSSElementException
    {
        return createTimestamp( created, expires, null, parent );
    }


    /**
     * Created is always written, using the current time when created is null, and Expires is added
     * only when it is non-blank. The result is Created alone or Created followed by Expires.
     */
    public static SOAPElement createTimestamp( String created,
                                               String expires,
                                               SOAPElement owner,
                                               WSSMessage parent )
            throws WSSElementException
    {
        try
        {
            SOAPElement time = createTimestamp( parent );
            if ( owner != null )
            {
                // The attached element returned by addChildElement is kept, so the namespace
                // declaration and children go onto the node in the owner's tree.
                time = owner.addChildElement( time );
            }
            // Created and Expires are written with the wsu prefix, so the prefix is declared on
            // the Timestamp itself.
            time.addNamespaceDeclaration( "wsu",
                                          "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd" );
            setCreated( time, created );
            setExpires( time, expires );
            return time;
        }
        catch( SOAPException se )
        {
            throw new WSSElementException( se );
        }
    }


    /**
     * The message-free variant: the Timestamp is a standalone SOAPHeaderElement and not a factory
     * element.
     */
    public static SOAPElement createTimestamp( String created,
                                               String expires )
            throws WSSElementException
    {
        try
        {
            SOAPElement time = createTimestamp();
            time.addNamespaceDeclaration( "wsu",
                                          "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd" );
            setCreated( time, created );
            setExpires( time, expires );
            return time;
        }
        catch( SOAPException se )
        {
            throw new WSSElementException( se );
        }
    }


    /**
     * Creates a Timestamp element with no children; the public createTimestamp methods fill it.
     */
    protected static SOAPElement createTimestamp( WSSMessage parent )
            throws SOAPException
    {
        Name name = WSSName.create( "Timestamp", WSSName.WSU_NAMESPACE );
        SOAPElement time = null;
        if ( parent == null )
        {
            time = factory.createElement( name );
        }
        else
        {
            time = parent.createElement( name );
        }
        return time;
    }


    /*
     * Builds the Timestamp element directly as a SOAPHeaderElement.
     */
    protected static SOAPElement createTimestamp()
    {
        // Unlike createWSSSecurityElement(), this sets no actor and adds no attributes; callers
        // add Created and Expires.
        return new SOAPHeaderElement( WSSName.create( "Timestamp", WSSName.WSU_NAMESPACE ) );
    }


    /**
     * Passes a null owner, so the wsse Reference element is returned unattached.
     */
    public static SOAPElement createReference( String uri, WSSMessage parent )
            throws WSSElementException
    {
        return createReference( uri, null, parent );
    }


    /**
     * The URI attribute is named through the no-prefix wsse namespace. The uri value is written
     * without any check, so a "#id" style fragment or anything else goes through unchanged.
     */
    public static SOAPElement createReference( String uri,
                                               SOAPElement owner,
                                               WSSMessage parent )
            throws WSSElementException
    {
        Name name = WSSName.create( "Reference", WSSName.WSSE_NAMESPACE );
        try
        {

            SOAPElement ref = null;
            if ( parent == null )
            {
                ref = factory.createElement( name );
            }
            else
            {
                ref = parent.createElement( name );
            }
            if ( owner != null )
            {
                ref = owner.addChildElement( ref );
            }
            ref.addAttribute( WSSName.create( "URI", WSSName.WSSE_NAMESPACE_NO_PREFIX ), uri );
            return ref;
        }
        catch( SOAPException se )
        {
            throw new WSSElementException( se );
        }
    }


    /**
     * A convenience method which allows a developer to set the nonce and create
     * time in one call.
     */
    public static SOAPElement createCompleteWSSUsernameToken( WSSUsernameToken token,
                                                              WSSMessage parent )
            throws SOAPException
    {
        // The order matters: setPasswordDigest reads Nonce and Created back from the element, so
        // both must be written first. A null nonce or created on the token gets generated inside
        // setNOnce and setCreated.
        SOAPElement ut = createBasicWSSUsernameToken( token, parent );
        setNOnce( ut, token.getNOnce() );
        setCreated( ut, token.getCreated() );
        setPasswordDigest( token, ut );
        return ut;
    }


    /**
     * A convenience method which allows a developer to set the nonce and create
     * time in one call.
     */
    public static SOAPElement createCompleteWSSUsernameToken( WSSUsernameToken token,
                                                              WSSMessage parent,
                                                              String nonce,
                                                              String created )
            throws SOAPException
    {
        // Delegates with a null owner. As in that method, a null or empty nonce or created is
        // generated here instead of being written empty.
        return createCompleteWSSUsernameToken( token, null, parent, nonce, created );
    }


    /**
     * A convenience method which allows a developer to set the nonce and create
     * time in one call.
     */
    public static SOAPElement createCompleteWSSUsernameToken( WSSUsernameToken token,
                                                              SOAPElement owner,
                                                              WSSMessage parent,
                                                              String nonce,
                                                              String created )
            throws SOAPException
    {
        // For example, a call with nonce "" and created null writes a freshly generated nonce and
        // the current time. Unlike setNOnce, an empty nonce counts as missing here.
        SOAPElement ut = createBasicWSSUsernameToken( token, owner, parent );
        if ( nonce == null || nonce.length() == 0 )
        {
            nonce = generateNOnce();
        }
        setNOnce( ut, nonce );
        if ( created == null || created.length() == 0 )
        {
            created = MessageUtil.getCurrentDateTime();
        }
        setCreated( ut, created );
        // This runs last, because it recomputes a digest Password over the Nonce and Created
        // written just above.
        setPasswordDigest( token, ut );
        return ut;
    }


    /**
     * A convenience method which allows a developer to set the nonce and create
     * time in one call. The UsernameToken created is not yet attach to the
     * SOAPMessage.
     */
    public static SOAPElement createCompleteWSSUsernameToken( WSSUsernameToken token,
                                                              String nonce,
                                                              String created )
            throws SOAPException
    {
        // Builds the detached UsernameToken through SOAPFactoryImpl, then applies the same nonce,
        // created and digest steps as the attached variant.
        SOAPElement ut = createBasicWSSUsernameToken( token );
        if ( nonce == null || nonce.length() == 0 )
        {
            nonce = generateNOnce();
        }
        setNOnce( ut, nonce );
        if ( created == null || created.length() == 0 )
        {
            created = MessageUtil.getCurrentDateTime();
        }
        setCreated( ut, created );
        setPasswordDigest( token, ut );
        return ut;
    }


    /**
     * Builds a SecurityTokenReference whose KeyIdentifier carries the whole Base64 DER
     * certificate, labelled with the X509v3 token profile ValueType.
     */
    public static SOAPElement createX509SecurityTokenReference( X509Certificate cert,
                                                                WSSMessage parent )
            throws SOAPException,
            CertificateEncodingException
    {

        Name strName = WSSName.create( "SecurityTokenReference", WSSName.WSSE_NAMESPACE );
        SOAPElement str = null;
        if ( parent == null )
        {
            str = factory.createElement( strName );
        }
        else
        {
            str = parent.createElement( strName );
        }

        SOAPElement ki = str.addChildElement( "KeyIdentifier",
                                              "wsse",
                                              "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd" );
        ki.addAttribute( WSSName.create( "ValueType" ),
                         "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3" );
        // getEncoded gives the certificate's DER bytes. A CertificateEncodingException from it
        // propagates to the caller, and no element is returned.
        String encodedCert = com.ibm.xml.dsig.util.Base64.encode( cert.getEncoded() );
        ki.addTextNode( encodedCert );
        return str;
    }


    /**
     * A SOAPException is reported as a WSSXmlencException with the FAILED_ENCRYPTION fault code,
     * not as a WSSElementException.
     */
    public static SOAPElement createSecurityTokenReference( WSSKeyIdentifier keyIdentifier,
                                                            WSSMessage parent )
            throws WSSXmlencException
    {

        Name name = WSSName.create( "SecurityTokenReference", WSSName.WSSE_NAMESPACE );
        try
        {
            SOAPElement str = null;
            if ( parent == null )
            {
                str = factory.createElement( name );
            }
            else
            {
                str = parent.createElement( name );
            }
            // The key identifier builds its own element through the same message, and that element
            // becomes the only child of the reference.
            str.addChildElement( keyIdentifier.createSOAPElement( parent ) );
            return str;
        }
        catch( SOAPException se )
        {
            throw new WSSXmlencException( se, WSSFaultCode.FAILED_ENCRYPTION );
        }
    }


    /**
     * Unlike the key identifier variant, SOAPException propagates unwrapped here, and the
     * reference object adds its own child elements.
     */
    public static SOAPElement createSecurityTokenReference( WSSReference reference,
                                                            WSSMessage parent )
            throws SOAPException
    {

        Name name = WSSName.create( "SecurityTokenReference", WSSName.WSSE_NAMESPACE );
        SOAPElement str = null;
        if ( parent == null )
        {
            str = factory.createElement( name );
        }
        else
        {
            str = parent.createElement( name );
        }
        // The wsse prefix is declared on the SecurityTokenReference before the reference adds its
        // children, so those children can use it.
        str.addNamespaceDeclaration( "wsse",
                                     "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd" );
        reference.addAsChildElement( str, parent );
        return str;
    }


    /**
     * Wraps the certificate and id in a WSSX509v3SecurityToken and builds through the factory
     * field, because no message is passed.
     */
    public static SOAPElement createX509BinarySecurityToken( X509Certificate cert, String id )
            throws SOAPException,
            CertificateEncodingException
    {

        return createX509BinarySecurityToken( new WSSX509v3SecurityToken( id, cert ), null );
    }


    public static SOAPElement createX509BinarySecurityToken( WSSX509v3SecurityToken token,
                                                             WSSMessage parent )
            throws SOAPException,
            CertificateEncodingException
    {

        return createX509BinarySecurityToken( token, null, parent );
    }


    /**
     * Writes wsu:Id together with unqualified ValueType and EncodingType attributes, all taken
     * from the token, and then the Base64 DER certificate as the element's text.
     */
    public static SOAPElement createX509BinarySecurityToken( WSSX509v3SecurityToken token,
                                                             SOAPElement owner,
                                                             WSSMessage parent )
            throws SOAPException,
            CertificateEncodingException
    {
        WSSValueType valueType = token.getValueType();
        WSSEncodingType encodingType = token.getEncodingType();

        Name binSecTok = WSSName.create( "BinarySecurityToken", WSSName.WSSE_NAMESPACE );
        Name id = WSSName.create( "Id", WSSName.WSU_NAMESPACE );
        Name vt = WSSName.create( "ValueType" );
        Name et = WSSName.create( "EncodingType" );

        SOAPElement bst = null;
        if ( parent == null )
        {
            bst = factory.createElement( binSecTok );
        }
        else
        {
            bst = parent.createElement( binSecTok );
        }
        if ( owner != null )
        {
            // Attaching happens before the attributes and text are written, so they go onto the
            // node in the owner's tree.
            bst = owner.addChildElement( bst );
        }
        bst.addAttribute( id, token.getTokenId() );
        bst.addAttribute( vt, valueType.getValue() );
        bst.addAttribute( et, encodingType.getValue() );
        // The certificate bytes are Base64-encoded here, whatever EncodingType the token reports.
        String encodedCert = com.ibm.xml.dsig.util.Base64.encode( token.getX509Certificate()
                                                                       .getEncoded() );
        bst.addTextNode(encodedCert);
        return bst;
    }


    /**
     * The detached variant: it is built with a fresh SOAPFactoryImpl, has no owner, and carries
     * the same attributes and content as the attached form.
     */
    public static SOAPElement createX509BinarySecurityToken( WSSX509v3SecurityToken token )
            throws SOAPException,
            CertificateEncodingException
    {
        WSSValueType valueType = token.getValueType();
        WSSEncodingType encodingType = token.getEncodingType();

        Name binSecTok = WSSName.create( "BinarySecurityToken", WSSName.WSSE_NAMESPACE );
        Name id = WSSName.create( "Id", WSSName.WSU_NAMESPACE );
        Name vt = WSSName.create( "ValueType" );
        Name et = WSSName.create( "EncodingType" );

        SOAPElement bst = new SOAPFactoryImpl().createElement( binSecTok );

        bst.addAttribute( id, token.getTokenId() );
        bst.addAttribute( vt, valueType.getValue() );
        bst.addAttribute( et, encodingType.getValue() );
        String encodedCert = com.ibm.xml.dsig.util.Base64.encode( token.getX509Certificate()
                                                                       .getEncoded() );
        bst.addTextNode(encodedCert);
        return bst;
    }


    /**
     * The content is written exactly as given and is not encoded here, so the caller must pass it
     * already Base64-encoded to match the ValueType.
     */
    public static SOAPElement createKeyIdentifier( String encodedContent,
                                                   WSSValueType valueType,
                                                   WSSMessage parent )
            throws SOAPException
    {
        // Create the element
        Name name = WSSName.create( "KeyIdentifier", WSSName.WSSE_NAMESPACE );
        SOAPElement ki = null;
        if ( parent == null )
        {
            ki = factory.createElement( name );
        }
        else
        {
            ki = parent.createElement( name );
        }
        // Add the ValueType attribute
        ki.addAttribute( WSSName.create( "ValueType" ), valueType.getValue() );
        // Add the base64 encoded content
        ki.addTextNode( encodedContent );
        return ki;
    }


    /**
     * Defaults to the prefixed XML Encryption namespace, with no owner.
     */
    public static SOAPElement createEncryptedKey( WSSEncryptionAlgorithmType type, WSSMessage parent )
            throws WSSElementException
    {
        return createEncryptedKey( type, true, parent );
    }


    public static SOAPElement createEncryptedKey( WSSEncryptionAlgorithmType type,
                                                  boolean prefix,
                                                  WSSMessage parent )
            throws WSSElementException
    {
        return createEncryptedKey( type, prefix, null, parent );
    }


    /**
     * The prefix flag chooses between the prefixed and unprefixed XML Encryption namespace
     * constants, and EncryptionMethod uses the same choice as EncryptedKey so the two elements
     * match.
     */
    public static SOAPElement createEncryptedKey( WSSEncryptionAlgorithmType type,
                                                  boolean prefix,
                                                  SOAPElement owner,
                                                  WSSMessage parent )
            throws WSSElementException
    {
        // Create the element
        Namespace ns = prefix ? WSSName.XMLENC_NAMESPACE : WSSName.XMLENC_NAMESPACE_NO_PREFIX;
        Name name = WSSName.create( "EncryptedKey", ns );
        try
        {
            SOAPElement ek = null;
            if ( parent == null )
            {
                ek = factory.createElement( name );
            }
            else
            {
                ek = parent.createElement( name );
            }
            if ( owner != null )
            {
                ek = owner.addChildElement( ek );
            }
            // EncryptionMethod is the only child written here; key info and cipher data are not
            // added by this method.
            SOAPElement em = ek.addChildElement( WSSName.create( "EncryptionMethod", ns ) );

            // The Algorithm attribute's name is built from the no-prefix wsse namespace constant,
            // and its value is the algorithm type's URI.
            em.addAttribute( WSSName.create( "Algorithm", WSSName.WSSE_NAMESPACE_NO_PREFIX ),
                             type.getValue() );

            return ek;
        }
        catch( SOAPException se )
        {
            throw new WSSElementException( se );
        }
    }


    /**
     * The detached variant: it creates EncryptedKey and its EncryptionMethod through a fresh
     * SOAPFactoryImpl, with no message and no owner.
     */
    public static SOAPElement createEncryptedKey( WSSEncryptionAlgorithmType type, boolean prefix )
            throws WSSElementException
    {
        // Create the element
        Namespace ns = prefix ? WSSName.XMLENC_NAMESPACE : WSSName.XMLENC_NAMESPACE_NO_PREFIX;
        Name name = WSSName.create( "EncryptedKey", ns );
        try
        {
            SOAPElement ek = new SOAPFactoryImpl().createElement( name );
            SOAPElement em = ek.addChildElement( WSSName.create( "EncryptionMethod", ns ) );

            em.addAttribute( WSSName.create( "Algorithm", WSSName.WSSE_NAMESPACE_NO_PREFIX ),
                             type.getValue() );

            return ek;
        }
        catch( SOAPException se )
        {
            throw new WSSElementException( se );
        }
    }


    /**
     * Returns an empty EncryptedData element; the caller adds the EncryptionMethod, key info and
     * cipher data.
     */
    public static SOAPElement createEncryptedData( WSSMessage parent, boolean prefix )
            throws WSSElementException
    {
        Namespace ns = prefix ? WSSName.XMLENC_NAMESPACE : WSSName.XMLENC_NAMESPACE_NO_PREFIX;
        Name name = WSSName.create( "EncryptedData", ns );
        try
        {
            SOAPElement ed = null;
            if ( parent == null )
            {
                ed = factory.createElement( name );
            }
            else
            {
                ed = parent.createElement( name );
            }
            return ed;
        }
        catch( SOAPException se )
        {
            throw new WSSElementException( se );
        }
    }


    /**
     * The element is created before the uri is checked. A null, empty or whitespace-only uri ends
     * in an exception and no element is returned.
     */
    public static SOAPElement createDataReference( WSSMessage parent, boolean prefix, String uri )
            throws WSSElementException
    {
        Namespace ns = prefix ? WSSName.XMLENC_NAMESPACE : WSSName.XMLENC_NAMESPACE_NO_PREFIX;
        Name name = WSSName.create( "DataReference", ns );
        try
        {
            SOAPElement dr = null;
            if ( parent == null )
            {
                dr = factory.createElement( name );
            }
            else
            {
                dr = parent.createElement( name );
            }
            if ( StringUtil.isNullEmptyOrBlank( uri ) )
            {
                throw new WSSElementException( "URI attribute must be specified for the DataReference element" );
            }
            // The URI attribute is unqualified, unlike the Reference URI, which is named through
            // the wsse namespace constant.
            dr.addAttribute( WSSName.create( "URI" ), uri );
            return dr;
        }
        catch( SOAPException se )
        {
            throw new WSSElementException( se );
        }
    }


    /**
     * For example, keySize 192 gives text "192", while 0 or a negative size gives an empty KeySize
     * element.
     */
    public static SOAPElement createKeySize( WSSMessage parent, boolean prefix, int keySize )
            throws WSSElementException
    {
        Namespace ns = prefix ? WSSName.XMLENC_NAMESPACE : WSSName.XMLENC_NAMESPACE_NO_PREFIX;
        Name name = WSSName.create( "KeySize", ns );
        try
        {
            SOAPElement ks = null;
            if ( parent == null )
            {
                ks = factory.createElement( name );
            }
            else
            {
                ks = parent.createElement( name );
            }
            // Only add the text node if the key size is greater than zero
            if ( keySize > 0 )
            {
                ks.addTextNode( Integer.toString( keySize ) );
            }
            return ks;
        }
        catch( SOAPException se )
        {
            throw new WSSElementException( se );
        }
    }


    /**
     * KeyName comes from the XML Signature namespace, not XML Encryption; the name is written as
     * text exactly as given.
     */
    public static SOAPElement createKeyName( WSSMessage parent, boolean prefix, String keyName )
            throws WSSElementException
    {
        Namespace ns = prefix ? WSSName.XMLDSIG_NAMESPACE : WSSName.XMLDSIG_NAMESPACE_NO_PREFIX;
        Name name = WSSName.create( "KeyName", ns );
        try
        {
            SOAPElement kn = null;
            if ( parent == null )
            {
                kn = factory.createElement( name );
            }
            else
            {
                kn = parent.createElement( name );
            }
            kn.addTextNode( keyName );
            return kn;
        }
        catch( SOAPException se )
        {
            throw new WSSElementException( se );
        }
    }


    /**
     * Returns an empty ReferenceList; the caller appends DataReference children, for example from
     * createDataReference.
     */
    public static SOAPElement createReferenceList( WSSMessage parent, boolean prefix )
            throws WSSElementException
    {
        Namespace ns = prefix ? WSSName.XMLENC_NAMESPACE : WSSName.XMLENC_NAMESPACE_NO_PREFIX;
        Name name = WSSName.create( "ReferenceList", ns );
        try
        {
            SOAPElement rl = null;
            if ( parent == null )
            {
                rl = factory.createElement( name );
            }
            else
            {
                rl = parent.createElement( name );
            }
            return rl;
        }
        catch( SOAPException se )
        {
            throw new WSSElementException( se );
        }
    }


    /**
     * Returns an empty XML Signature Transforms element for the caller to fill with Transform
     * children.
     */
    public static SOAPElement createTransforms( WSSMessage parent, boolean prefix )
            throws WSSElementException
    {
        Namespace ns = prefix ? WSSName.XMLDSIG_NAMESPACE : WSSName.XMLDSIG_NAMESPACE_NO_PREFIX;
        Name name = WSSName.create( "Transforms", ns );
        try
        {
            SOAPElement tr = null;
            if ( parent == null )
            {
                tr = factory.createElement( name );
            }
            else
            {
                tr = parent.createElement( name );
            }
            return tr;
        }
        catch( SOAPException se )
        {
            throw new WSSElementException( se );
        }
    }


    /**
     * This one throws SOAPException unwrapped, unlike most builders here. The algorithm is written
     * as an unqualified Algorithm attribute.
     */
    public static SOAPElement createTransform( WSSMessage parent, boolean prefix, String algorithm )
            throws SOAPException
    {
        Namespace ns = prefix ? WSSName.XMLDSIG_NAMESPACE : WSSName.XMLDSIG_NAMESPACE_NO_PREFIX;
        Name name = WSSName.create( "Transform", ns );
        SOAPElement tr = null;
        if ( parent == null )
        {
            tr = factory.createElement( name );
        }
        else
        {
            tr = parent.createElement( name );
        }
        tr.addAttribute( WSSName.create( "Algorithm" ), algorithm );
        return tr;
    }


    /**
     * The value must already be text-encoded, for example Base64, because the bytes are written as
     * characters and not encoded here.
     */
    public static SOAPElement createOAEPParams( WSSMessage parent,
                                                boolean prefix,
                                                byte[] encodedValue )
            throws WSSElementException
    {
        Namespace ns = prefix ? WSSName.XMLENC_NAMESPACE : WSSName.XMLENC_NAMESPACE_NO_PREFIX;
        Name name = WSSName.create( "OAEPparams", ns );
        try
        {
            SOAPElement op = null;
            if ( parent == null )
            {
                op = factory.createElement( name );
            }
            else
            {
                op = parent.createElement( name );
            }
            // new String uses the platform default charset, so ASCII content such as Base64 is
            // written exactly as it arrived.
            op.addTextNode( new String( encodedValue ) );
            return op;
        }
        catch( SOAPException se )
        {
            throw new WSSElementException( se );
        }
    }


    /**
     * Like createOAEPParams, the bytes must already be encoded text, such as Base64 of the
     * ciphertext.
     */
    public static SOAPElement createCipherValue( WSSMessage parent,
                                                 boolean prefix,
                                                 byte[] encodedValue )
            throws WSSElementException
    {
        Namespace ns = prefix ? WSSName.XMLENC_NAMESPACE : WSSName.XMLENC_NAMESPACE_NO_PREFIX;
        Name name = WSSName.create( "CipherValue", ns );
        try
        {
            SOAPElement cv = null;
            if ( parent == null )
            {
                cv = factory.createElement( name );
            }
            else
            {
                cv = parent.createElement( name );
            }
            // The bytes are decoded with the platform default charset; Base64 ASCII passes through
            // unchanged.
            cv.addTextNode( new String( encodedValue ) );
            return cv;
        }
        catch( SOAPException se )
        {
            throw new WSSElementException( se );
        }
    }


    /**
     * Generates a nonce from 16 random bytes digested with MD5.
     * 
     * @return String The base 64 encoded value
     */
    public static String generateNOnce()
    {
        // A new SecureRandom is made on each call, and its 16 random bytes are the only input to
        // the digest.
        SecureRandom sr = new SecureRandom();
        byte randBytes[] = new byte[16];
        sr.nextBytes( randBytes );
        // MD5 yields 16 bytes, and Base64 of 16 bytes is 24 characters, so every nonce produced
        // here is 24 characters long.
        return Base64.encode( md5Digester.digest( randBytes ) );

    }


    /**
     * Digest a password with SHA-1
     */
    public static String digestPassword( String password ) throws NoSuchAlgorithmException,
            IOException
    {
        // Digests the password alone. With no nonce or created, the result is Base64(SHA-1(UTF-8
        // password)).
        return digestPassword( password, null, null );
    }


    /**
     * Digest a password with SHA-1
     */
    public static String digestPassword( String password,
                                         String nonce,
                                         String created )
            throws NoSuchAlgorithmException, IOException
    {
        // A new MessageDigest is obtained on each call, so calls share no digest state.
        MessageDigest messagedigest = MessageDigest.getInstance( "SHA1" );
        // The nonce is decoded from Base64 and its raw bytes are digested, so a nonce passed here
        // must be Base64 text such as generateNOnce returns.
        if ( nonce != null )
        {
            // Decode Base64 and then digest
            byte[] nonceBytes = Base64.decode( nonce );
            messagedigest.update( nonceBytes );
        }
        if ( created != null )
        {
            // Created is digested as the UTF-8 bytes of its text, after the nonce and before the
            // password.
            messagedigest.update( created.getBytes( "UTF8" ) );
        }
        // The password always comes last, and a null password makes getBytes throw
        // NullPointerException.
        messagedigest.update( password.getBytes( "UTF8" ) );
        byte[] digestBytes = messagedigest.digest();
        // SHA-1 produces 20 bytes, and Base64 of 20 bytes is 28 characters, so every digest
        // returned here is 28 characters long.
        return Base64.encode( digestBytes );
    }


    /**
     * Creates a new document through MessageUtil and returns a BinarySecurityToken element owned
     * by it; the element is not appended to that document.
     */
    public static org.w3c.dom.Element createBinarySecurityTokenElement() throws Exception
    {
        return createBinarySecurityTokenElement( MessageUtil.createDocument() );
    }


    /**
     * Returns an empty, unattached element in the wsse namespace whose qualified name
     * createQualifiedName builds from the wsse constant.
     */
    public static org.w3c.dom.Element createBinarySecurityTokenElement( Document ownerDoc )
    {
        return ownerDoc.createElementNS( "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
                                         createQualifiedName( WSSName.WSSE_NAMESPACE,
                                                              "BinarySecurityToken" ) );
    }


    /**
     * Same pattern as createBinarySecurityTokenElement: a new document owns the element, but the
     * element is not appended to it.
     */
    public static org.w3c.dom.Element createUsernameTokenElement() throws Exception
    {
        return createUsernameTokenElement( MessageUtil.createDocument() );
    }


    /**
     * Creates only the bare UsernameToken element; no Username or Password children are added in
     * this DOM form.
     */
    public static org.w3c.dom.Element createUsernameTokenElement( Document ownerDoc )
    {
        return ownerDoc.createElementNS( "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
                                         createQualifiedName( WSSName.WSSE_NAMESPACE,
                                                              "UsernameToken" ) );
    }


    /**
     * The element is owned by a freshly created document but is not appended to it.
     */
    public static org.w3c.dom.Element createSecurityElement() throws Exception
    {
        return createSecurityElement( MessageUtil.createDocument() );
    }


    /**
     * Creates only the bare Security element, without the mustUnderstand attribute or the prefix
     * declarations that the SOAPElement builders add.
     */
    public static org.w3c.dom.Element createSecurityElement( Document ownerDoc )
    {
        return ownerDoc.createElementNS( "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
                                         createQualifiedName( WSSName.WSSE_NAMESPACE,
                                                              "Security" ) );

    }


    /**
     * Builds the DOM EncryptedKey in a newly created document; any failure creating that document
     * propagates as Exception.
     */
    public static org.w3c.dom.Element createEncryptedKeyElement( WSSEncryptionAlgorithmType type )
            throws Exception
    {
        return createEncryptedKeyElement( MessageUtil.createDocument(), type );
    }


    public static org.w3c.dom.Element createEncryptedKeyElement( Document ownerDoc,
                                                                 WSSEncryptionAlgorithmType type )
    {
        org.w3c.dom.Element ek = ownerDoc.createElementNS( "http://www.w3.org/2001/04/xmlenc#",
                                                           createQualifiedName( WSSName.XMLENC_NAMESPACE,
                                                                                "EncryptedKey" ) );
        // EncryptionMethod is created through EncryptedKey's owner document, so both nodes share a
        // document and appendChild accepts the child.
        Element em = ek.getOwnerDocument()
                       .createElementNS( "http://www.w3.org/2001/04/xmlenc#",
                                         createQualifiedName( WSSName.XMLENC_NAMESPACE,
                                                              "EncryptionMethod" ) );
        // Algorithm is a no-namespace attribute carrying the algorithm type's URI.
        em.setAttributeNS( null,
                           "Algorithm",
                           type.getValue() );
        ek.appendChild( em );
        return ek;
    }


    /**
     * Create a TripleDES EncryptData element, if the passed in type is missing
     * then the default element type is "http://www.w3.org/2001/04/xmlenc#Element"
     */
    public static EncryptedData create3DESCBCEncryptedData( String type )
    {
        // Only null or an empty string gets the default; a whitespace-only type is kept as given.
        if ( type == null || type.length() == 0 )
        {
            type = "http://www.w3.org/2001/04/xmlenc#Element";
        }

        EncryptedData encData = new EncryptedData();
        encData.setType( type );

        // Set the Encryption Type
        EncryptionMethod encMethod = new EncryptionMethod();
        encMethod.setAlgorithm( "http://www.w3.org/2001/04/xmlenc#tripledes-cbc" );
        encData.setEncryptionMethod( encMethod );

        // Create the cipher data and add a cipher value
        CipherData ciphData = new CipherData();
        // An empty CipherValue selects the inline-value form of CipherData, as opposed to the
        // CipherReference form used for external data.
        ciphData.setCipherValue( new CipherValue() );
        encData.setCipherData( ciphData );

        return encData;
    }


    /**
     * Create a EncryptData element, if the passed in type is missing then the
     * default element type is "http://www.w3.org/2001/04/xmlenc#Element"
     */
    public static EncryptedData createEncryptedData( String type, String encAlg )
    {
        if ( type == null || type.length() == 0 )
        {
            type = "http://www.w3.org/2001/04/xmlenc#Element";
        }

        EncryptedData encData = new EncryptedData();
        encData.setType( type );

        // Set the Encryption Type
        EncryptionMethod encMethod = new EncryptionMethod();
        encMethod.setAlgorithm( encAlg );
        encData.setEncryptionMethod( encMethod );

        // Create the cipher data and add a cipher value
        CipherData ciphData = new CipherData();
        ciphData.setCipherValue( new CipherValue() );
        encData.setCipherData( ciphData );

        return encData;
    }


    /**
     * Create a TripleDES EncryptData element which references an external data
     */
    public static EncryptedData create3DESCBCEncryptedData( String id,
                                                            String type,
                                                            String mimeType,
                                                            String contentId )
    {
        return createEncryptedData( "http://www.w3.org/2001/04/xmlenc#tripledes-cbc", id, type, mimeType, contentId );
    }


    /**
     * Create a EncryptData element which references an external data
     */
    public static EncryptedData createEncryptedData( String encAlg,
                                                     String id,
                                                     String type,
                                                     String mimeType,
                                                     String contentId )
    {
        // Unlike the two-argument variants, blank here also covers whitespace-only strings, and a
        // missing algorithm falls back to tripledes-cbc.
        if ( StringUtil.isNullEmptyOrBlank( encAlg ) )
        {
            encAlg = "http://www.w3.org/2001/04/xmlenc#tripledes-cbc";
        }

        if ( StringUtil.isNullEmptyOrBlank( type ) )
        {
            type = "http://www.w3.org/2001/04/xmlenc#Element";
        }

        EncryptedData encData = new EncryptedData();
        // The id and mimeType are set exactly as given, null included; only the algorithm and type
        // have defaults.
        encData.setId( id );
        encData.setType( type );
        encData.setMimeType( mimeType );

        // Set the Encryption Type
        EncryptionMethod encMethod = new EncryptionMethod();
        encMethod.setAlgorithm( encAlg );
        encData.setEncryptionMethod( encMethod );

        // Create the cipher data element and cipher reference elements
        CipherData ciphData = new CipherData();
        CipherReference ciphRef = new CipherReference();
        // The contentId becomes the cipher reference URI without any check or change, so the
        // caller supplies it in whatever form references the attachment.
        ciphRef.setURI( contentId );

        // Add the Attachment-Content-Only-Transform
        Transforms transforms = new Transforms();
        Transform transform = new Transform();
        // This single transform tells a reader to use the attachment's content only; no other
        // transform is added.
        transform.setAlgorithm( "http://docs.oasis-open.org/wss/2004/XX/oasis-2004XX-wss-swa-profile-1.0#Attachment-Content-Only-Transform" );
        transforms.addTransform( transform );

        ciphRef.setTransforms( transforms );

        ciphData.setCipherReference( ciphRef );

        encData.setCipherData( ciphData );

        return encData;
    }


    /**
     * Create a EncryptedData element, if the passed in type is missing then the
     * default element type is "http://www.w3.org/2001/04/xmlenc#Element"
     */
    public static EncryptedData createEncryptedData( WSSEncryptionAlgorithmType alg, String type )
    {
        if ( type == null || type.length() == 0 )
        {
            type = "http://www.w3.org/2001/04/xmlenc#Element";
        }

        EncryptedData encData = new EncryptedData();
        encData.setType( type );

        // Set the Encryption Type
        EncryptionMethod encMethod = new EncryptionMethod();
        encMethod.setAlgorithm( alg.getValue() );
        encData.setEncryptionMethod( encMethod );

        // Create the cipher data and add a cipher value
        CipherData ciphData = new CipherData();
        ciphData.setCipherValue( new CipherValue() );
        encData.setCipherData( ciphData );

        return encData;
    }


    /**
     * Searches the whole document, at any depth, for any XML Signature Signature element, not only
     * inside Security headers.
     */
    public static boolean isSignatureElementPresent( Document envelope )
    {
        NodeList list = envelope.getElementsByTagNameNS( "http://www.w3.org/2000/09/xmldsig#", "Signature" );
        return ( list.getLength() > 0 );
    }


    /**
     * Returns the first Signature in document order, or null when none exists.
     */
    public static Element getSignatureElement( Document envelope )
    {
        Element sig = null;
        NodeList list = envelope.getElementsByTagNameNS( "http://www.w3.org/2000/09/xmldsig#", "Signature" );
        if ( list.getLength() > 0 )
        {
            sig = (Element)list.item( 0 );
        }
        return sig;
    }


    /**
     * Defaults to rsa-sha1. For example, public key algorithm "DSA" lowercases to "dsa" and gives
     * dsa-sha1, while "EC" matches neither check and keeps rsa-sha1.
     */
    public static String getSignatureAlgorithm( X509Certificate cert )
    {
        String sigMethod = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
        if ( cert != null )
        {
            // see if the algorithm should be something other than default
            String alg = cert.getPublicKey().getAlgorithm();
            alg = alg.toLowerCase();
            // "rsa" is tested before "dsa", so a name containing both picks rsa-sha1.
            if ( alg.indexOf( "rsa" ) != -1 )
            {
                sigMethod = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
            }
            else if ( alg.indexOf( "dsa" ) != -1 )
            {
                sigMethod = "http://www.w3.org/2000/09/xmldsig#dsa-sha1";
            }
        }
        return sigMethod;
    }


    /**
     * Adds a signature template at most once: any existing Signature anywhere in the envelope
     * makes this return without change. Nothing here computes digest or signature values.
     */
    public static void buildSignatureElement( X509Certificate cert, WSSMessage msg )
            throws SOAPException
    {
        // The cast requires the message's SOAP part to be a SOAPPartImpl; another implementation
        // fails with ClassCastException.
        Document envelope = ( (SOAPPartImpl)msg.getSOAPPart() ).getContentAsDocument();
        if ( isSignatureElementPresent( envelope ) )
        {
            return;
        }
        String sigMethod = getSignatureAlgorithm( cert );
        // The template uses SHA-1 digests, exclusive canonicalization and the method chosen from
        // the certificate; a null cert keeps rsa-sha1.
        TemplateGenerator siggen = new TemplateGenerator( envelope,
                                                          "http://www.w3.org/2000/09/xmldsig#sha1",
                                                          "http://www.w3.org/2001/10/xml-exc-c14n#",
                                                          sigMethod );
        siggen.setPrefix( "ds" );

        // The only reference points at the fragment "#body" with an exclusive canonicalization
        // transform, so an element with id "body" must exist for signing to resolve it.
        Reference headerRef = siggen.createReference( "#body" );
        headerRef.addTransform( "http://www.w3.org/2001/10/xml-exc-c14n#" );
        siggen.addReference( headerRef );

        Element signature = siggen.getSignatureElement();

        // insert the Signature element
        NodeList headers = envelope.getElementsByTagNameNS( WSSName.WSSE_NAMESPACE.getURI(),
                                                            "Security" );
        // With no Security header the template is built but never inserted, so the document stays
        // unsigned and no error is raised.
        if ( headers.getLength() > 0 )
        {
            Node security = headers.item( 0 );
            // Appending puts the Signature after any children the first Security header already
            // holds.
            security.appendChild( signature );
        }
    }

}
