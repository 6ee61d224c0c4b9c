/*
 * Loads the router's XML configuration from a path or URL string, a URL, or an open stream. It
 * exposes the WSDL location, the target URL, optional credentials and the Invocation entries keyed
 * by id. Every constructor creates the invocations map first and then calls parseDocument, which
 * builds a DOM document and hands the root element to parseConfig. parseConfig reads the root
 * attributes, the optional Authenticate block and every Invocation element. Problems surface as
 * WSInvocationRouterException, with other exceptions wrapped so callers see a single type.
 */
package com.elronor.webservices.events.router;

import com.dalrolia.util.StringUtil;
import com.elronor.util.ExceptionUtil;
import com.elronor.xml.util.XMLDomDocumentFactory;
import com.elronor.xml.util.XMLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

// A representation of the config file for WSInvocationRouter
public class WSInvocationRouterConfig
{
    private static final String WSDL_ATTR = "wsdl";
    private static final String TARGET_URL = "targetUrl";

    private static final String AUTHENTICATE_ELEM = "Authenticate";
    private static final String USERNAME_ELEM = "Username";
    private static final String PASSWORD_ELEM = "Password";

    private String wsdl;
    private String targetUrl;
    private String username;
    private String password;
    /**
     * A LinkedHashMap, so getInvocations iterates in document order and the router's first
     * Invocation is the first one written.
     */
    private HashMap invocations; // key=Invocation id, value=Invocation object


    //--------------------------------------------------------------------------
    public WSInvocationRouterConfig(String documentPath) throws WSInvocationRouterException
    {
        invocations = new LinkedHashMap();
        // A null or blank path is refused before any I/O is attempted.
        if (StringUtil.isNullEmptyOrBlank(documentPath)) throw new WSInvocationRouterException("documentPath is null");

        // try-with-resources closes the stream whether parsing succeeds or fails.
        try (InputStream stream = getInputStream(documentPath))
        {
            parseDocument(stream);
        }
        catch (WSInvocationRouterException e)
        {
            // Rethrown unchanged so its message is not wrapped a second time.
            throw e;
        }
        catch (Exception e)
        {
            throw new WSInvocationRouterException("WSInvocationRouterConfig caught Exception: "+e.getMessage(), e);
        }
    }

    //--------------------------------------------------------------------------
    public WSInvocationRouterConfig(URL url) throws WSInvocationRouterException
    {
        invocations = new LinkedHashMap();
        try (InputStream stream = url.openStream())
        {
            // Only an IOException from opening or closing the URL stream is wrapped here; parse
            // failures already arrive as WSInvocationRouterException.
            parseDocument(stream);
        }
        catch (WSInvocationRouterException e)
        {
            throw e;
        }
        catch (IOException e)
        {
            throw new WSInvocationRouterException(e);
        }
    }

    //--------------------------------------------------------------------------
    public WSInvocationRouterConfig(InputStream document) throws WSInvocationRouterException
    {
        // The caller keeps ownership of this stream; it is read but not closed here.
        invocations = new LinkedHashMap();
        parseDocument(document);
    }

    //--------------------------------------------------------------------------
    public String getWSDLUrl()
    {
        return wsdl;
    }

    //--------------------------------------------------------------------------
    public String getTargetUrl()
    {
        return targetUrl;
    }

    //--------------------------------------------------------------------------
    public String getUsername()
    {
        return username;
    }

    //--------------------------------------------------------------------------
    public String getPassword()
    {
        return password;
    }

    //--------------------------------------------------------------------------
    public Map getInvocations()
    {
        return Collections.unmodifiableMap( invocations );
    }

    //--------------------------------------------------------------------------
    private InputStream getInputStream(String documentPath) throws IOException, FileNotFoundException
    {
        InputStream stream = null;

        try
        {
            // Check for a URL
            URL url = new URL(documentPath);
            stream = url.openStream();
        }
        catch (MalformedURLException e)
        {
            // Assume it is a local file path
            stream = new FileInputStream( new File(documentPath) );
        }

        return stream;
    }

    //--------------------------------------------------------------------------
    protected void parseDocument(InputStream stream) throws WSInvocationRouterException
    {
        try
        {
            XMLDomDocumentFactory factory = XMLDomDocumentFactory.getInstance();
            Document template = factory.getXmlDocument(stream, true, false);
            Element config = template.getDocumentElement();

            parseConfig(config);
        }
        catch (WSInvocationRouterException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            // The message is built by ExceptionUtil.getRecursiveMessage from e, and e itself is
            // kept as the cause.
            throw new WSInvocationRouterException("parseDocument caught Exception: "+ExceptionUtil.getRecursiveMessage(e, true), e);
        }
    }

    //--------------------------------------------------------------------------
    private void parseConfig(Element config) throws WSInvocationRouterException
    {
        // A missing attribute yields an empty string under the DOM API, so these are never null
        // once parsing has run.
        wsdl = config.getAttribute(WSDL_ATTR);
        targetUrl = config.getAttribute(TARGET_URL);

        parseAuthentication(config);
        parseInvocations(config);
    }

    //--------------------------------------------------------------------------
    private void parseAuthentication(Element config)
    {
        Element auth = XMLUtil.getFirstChildElement(config, AUTHENTICATE_ELEM);
        // Authentication is optional; without it, or without either child, username and password
        // stay null and the router sets no credentials.
        if (auth != null)
        {
            Element username = XMLUtil.getFirstChildElement(auth, USERNAME_ELEM);
            if (username != null) this.username = XMLUtil.getChildCharacterData(username);

            Element password = XMLUtil.getFirstChildElement(auth, PASSWORD_ELEM);
            if (password != null) this.password = XMLUtil.getChildCharacterData(password);
        }
    }

    //--------------------------------------------------------------------------
    private void parseInvocations(Element config) throws WSInvocationRouterException
    {
        // Matches Invocation elements at any depth below the root, in document order.
        NodeList invs = config.getElementsByTagName(Invocation.INVOCATION_ELEM);
        Invocation invoke = null;
        for (int i=0; i<invs.getLength(); i++)
        {
            invoke = new Invocation((Element)invs.item(i));
            // A repeated id replaces the earlier Invocation while keeping the first one's position
            // in the map.
            invocations.put(invoke.getId(), invoke);
        }
    }

}
