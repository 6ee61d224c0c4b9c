/*
 * Serves WebDAV requests through Jackrabbit's AbstractWebdavServlet and supplies it with a session
 * provider, a locator factory and a resource factory, all built in init. init refuses to start the
 * servlet unless the "transportWebDAV" feature is licensed, and only then calls the superclass
 * init and creates the three collaborators. Each request passes through service, which logs it at
 * debug level and answers 503 when the system throttle reports full capacity. Otherwise the
 * request goes to the superclass, which reads the collaborators through the getters. The setters
 * let a collaborator be replaced after init.
 */
package com.elronor.tradingengine.transport.http.server;

import com.dalrolia.util.StringUtil;
import com.elronor.clustercontroller.license.LicenseManager;
import com.elronor.tradingengine.throttle.SystemThrottle;
import com.elronor.tradingengine.transport.http.HttpConstants;
import com.elronor.tradingengine.transport.http.HttpUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.jackrabbit.webdav.DavLocatorFactory;
import org.apache.jackrabbit.webdav.DavResource;
import org.apache.jackrabbit.webdav.DavResourceFactory;
import org.apache.jackrabbit.webdav.DavSessionProvider;
import org.apache.jackrabbit.webdav.WebdavRequest;
import org.apache.jackrabbit.webdav.server.AbstractWebdavServlet;
import org.apache.log4j.Logger;

/**
 * WebDAV servlet implementation.
 * The WebdavServlet processes and handles all WebDAV request
 * and corresponding methods.
 * <p><code>ServletRequest</code> and
 * <code>ServletResponse</code> objects related to the request are wrapped
 * by <code>WebdavRequest</code> and <code>WebdavResponse</code> object,
 * respectively perfoming some additional WebDAV specific processing.
 */
public class WebDAV extends AbstractWebdavServlet implements HttpConstants
{
    /**
     * The HTTP realm to be presented for authentication purposes
     */
    public static final String REALM = "Interchange WebDAV Server";
    
    /**
     * Used for logging
     */
    private static Logger logger = Logger.getLogger(WebDAV.class);
    
    /**
     * Counter used to build unique connection ids.
     */
    private static long connectionCount = 0; 
    
    /**
     * These collaborators are handed to the superclass through the getters; they stay null until
     * init runs and can be replaced through the setters.
     */
    private DavSessionProvider davSessionProvider;
    private DavLocatorFactory davLocatorFactory;    
    private DavResourceFactory davResourceFactory;
    
    /**
     * @see org.apache.jackrabbit.webdav.server.AbstractWebdavServlet
     * @see javax.servlet.GenericServlet
     */
	@Override
    public void init() throws ServletException
    {    	
    	// The license check runs before super.init, so an unlicensed server fails initialisation
    	// with UnavailableException, which tells the servlet container this servlet cannot serve.
    	if (!LicenseManager.getInstance().isEnabled("transportWebDAV"))
    	{
    		logger.warn("WebDAV is unavailable because it is not licensed.");
    		throw new javax.servlet.UnavailableException(
    				"WebDAV is unavailable because it is not licensed.");
    	}
    	
        super.init();
        
        // The session provider authenticates against the "trading" user namespace, and the locator
        // factory maps hrefs under "/webdav" to resource paths; with an empty prefix, the href
        // "/webdav/a/b" yields the resource path "/a/b".
        this.davSessionProvider = new WebDAVSession("trading");
        this.davLocatorFactory = new WebDAVResourceLocator("/webdav");
        this.davResourceFactory = new WebDAVResource();
        
        logger.info("Initializing Webdav servlet");       
    }
    
	/**
	 * @see javax.servlet.http.HttpServlet
	 */
    @Override
    public void service(HttpServletRequest request,
        HttpServletResponse response) throws ServletException, IOException
    {    	    
        // The isDebugEnabled guard skips building the message, including the full URL, when debug
        // logging is off.
        if (logger.isDebugEnabled())  logger.debug("Processing WebDAV HTTP "         
        		+ request.getMethod() + " request from " 
        		+ com.elronor.tradingengine.transport.http.HttpUtil.getRemoteHost(request) 
        		+ ", request URL=" + getFullReqUrl(request));
        
        // The throttle check comes before super.service, so a throttled request is never
        // authenticated or dispatched and gets only the 503 status set by isThrottled.
        if (isThrottled(request, response))
        {
            // if system is maxed out, no new services allowed. Hence, return.
            return;
        }
                
        super.service(request, response);
    }
        
    /**
     * Returns true after setting status 503 when the system-wide throttle reports full capacity,
     * and the caller must then return without writing more; otherwise it returns false and leaves
     * the response untouched.
     */
    private boolean isThrottled(HttpServletRequest req, HttpServletResponse rsp)
    { 
        if (SystemThrottle.getInstance().isSystemMaxed())
        {
            logger.warn("System capacity exceeded; returning " + HttpServletResponse.SC_SERVICE_UNAVAILABLE 
                + " (service unavailable) response to HTTP " + req.getMethod() 
                + " request from " + com.elronor.tradingengine.transport.http.HttpUtil.getRemoteHost(req));          

            rsp.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            return true;
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Rebuilds the URL for logging and appends "?" plus the query only when the query is non-null
     * and not blank, so "/webdav/x?a=1" logs with "?a=1" while an empty query logs "/webdav/x"
     * with no trailing "?".
     */
    private String getFullReqUrl(HttpServletRequest req)
    {
        return StringUtil.isNullEmptyOrBlank(req.getQueryString()) 
            ? req.getRequestURL().toString() 
            : req.getRequestURL().toString() + "?" + req.getQueryString();
    }
    
    /**
     * Joins "http", the current time in milliseconds and a counter that is incremented on every
     * call; the method is synchronized on the class so two concurrent callers never read the same
     * counter value, e.g. time 1000 with counter 7 gives "http10007".
     */
    private synchronized static String createUniqueConnectionId()
    {
        return "http" + Long.toString(System.currentTimeMillis()) 
            + Long.toString(connectionCount++);
    }
	    
    /**
     * Builds an HTTP Basic challenge naming REALM, i.e. Basic realm="Interchange WebDAV Server".
     */
    public String getAuthenticateHeaderValue()
    {
    	if(logger.isDebugEnabled())  logger.debug("getAuthenticateHeaderValue: " + REALM);
        return "Basic realm=\"" + REALM + "\"";
    }

    public DavSessionProvider getDavSessionProvider() 
    {
		logger.debug("getDavSessionProvider");
		return davSessionProvider;
	}

	public DavLocatorFactory getLocatorFactory() {
		logger.debug("getLocatorFactory");
		return davLocatorFactory;
	}

	public DavResourceFactory getResourceFactory() {
		logger.debug("getResourceFactory");
		return davResourceFactory;
	}

	/**
	 * A resource that does not exist always passes; an existing one passes only when the request's
	 * If header matches it, so preconditions never block creating a new resource.
	 */
	protected boolean isPreconditionValid(WebdavRequest request, DavResource resource) {
		if(logger.isDebugEnabled())  logger.info("isPreconditionValid " + request + " / " + resource);
		
		return !resource.exists() || request.matchesIfHeader(resource);
	}

	/**
	 * The collaborator fields are shared by every request to this servlet instance, so a
	 * replacement applies to all requests served after the call.
	 */
	public void setDavSessionProvider(DavSessionProvider sessionProvider) {
		logger.debug("setDavSessionProvider");
		this.davSessionProvider = sessionProvider;
	}

	public void setLocatorFactory(DavLocatorFactory locatorFactory) {
		logger.debug("setLocatorFactory");
		this.davLocatorFactory = locatorFactory;
	}

	public void setResourceFactory(DavResourceFactory resourceFactory) {
		logger.debug("setResourceFactory");
		this.davResourceFactory = resourceFactory;
	}

}
