/*
 * Authenticates WebDAV requests with HTTP Basic credentials and attaches a per-user session that
 * answers read and write permission checks. One instance, built with a user namespace, acts as the
 * provider. Its attachSession decodes the Authorization header, looks the user up in that
 * namespace and, on success, sets a new session instance bound to that user on the request;
 * releaseSession clears it. Session instances pass canRead and canWrite to a permission handler
 * keyed by the user name. Lock tokens and references are not tracked.
 */
package com.elronor.tradingengine.transport.http.server;

import com.elronor.collaboration.transport.http.WebDAVUser;
import com.elronor.collaboration.transport.http.WebDAVUserManager;
import com.elronor.collaboration.transport.http.WebDAVVFSPermissionHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.security.MessageDigest;
import java.util.List;

import org.apache.jackrabbit.util.Base64;
import org.apache.jackrabbit.webdav.DavException;
import org.apache.jackrabbit.webdav.DavSession;
import org.apache.jackrabbit.webdav.DavSessionProvider;
import org.apache.jackrabbit.webdav.WebdavRequest;
import org.apache.log4j.Logger;

public class WebDAVSession implements DavSessionProvider, DavSession 
{
	
	private static Logger logger = Logger.getLogger(WebDAVSession.class);
	
	/**
	 * Set only on the provider instance, while user and permissionHandler are set only on session
	 * instances, so the user-facing methods need a session created by attachSession.
	 */
	private String namespace;
	private WebDAVUser user;
	private WebDAVVFSPermissionHandler permissionHandler;
	
	public WebDAVSession(String namespace)
	{
		this.namespace = namespace;
	}
	
	/**
	 * Returns the user only when a user with that name exists, the stored name matches ignoring
	 * case, and the stored and supplied passwords are equal as UTF-8 bytes. A lookup exception is
	 * logged and counts as no match. Only after a failed match does it log every user of the
	 * namespace with their home directory, and then it returns null.
	 */
	private WebDAVUser getWebdavUser(String username,String pass) {
        WebDAVUserManager webDAVusermanager = new WebDAVUserManager(namespace);
        try {
            WebDAVUser webDAVuser = webDAVusermanager.getUserByName(username);
            if (webDAVuser != null && pass != null &&
                    webDAVuser.getName().equalsIgnoreCase(username) &&
                    MessageDigest.isEqual(webDAVuser.getPassword().getBytes("UTF-8"), pass.getBytes("UTF-8"))) {
                return webDAVuser;
            }

        } catch (Exception e) {
        	logger.error("Exception encountered during attempt to retreive WebDAVUserName. " + e);
        }

        try
        {
            List<WebDAVUser> users = WebDAVUserManager.getAllUsers(namespace);
            for (WebDAVUser u : users)
            {
            	logger.info("found: " + (u != null ? u.getName() + " (" + u.getHomeDir() + ")" : "null"));
            }
        }
        catch (Exception e)
        {
        	logger.info(null,e);
        }

        return null;

    }
    
    public boolean attachSession(WebdavRequest request) throws DavException 
    {
    	// user id / password 
    	String userid = null;
    	String passwd = null;
    	
    	// our authorization header
		String authHeader = request.getHeader("Authorization");
    	if(authHeader != null) 
    	{
    		try 
    		{
    			// Expects "Basic <base64>", with the scheme matched ignoring case; any other
    			// scheme leaves userid null, and the check below then rejects it.
    			String[] authStr = authHeader.split(" ");
    			if(authStr.length >= 2 && authStr[0].equalsIgnoreCase("BASIC")) 
    			{
    				ByteArrayOutputStream out = new ByteArrayOutputStream();
    				Base64.decode(authStr[1].toCharArray(), out);
    				
    				// The decoded text is read as ISO-8859-1 and split at the first colon, so
    				// "bob:pa:ss" gives user "bob" and password "pa:ss"; with no colon, indexOf
    				// returns -1, substring throws, and the catch turns that into 401.
    				String decAuthStr = out.toString("ISO-8859-1");
    				int pos = decAuthStr.indexOf(':');
    				userid = decAuthStr.substring(0, pos);
    				passwd = decAuthStr.substring(pos+1);
    			}
    		} 
    		catch (Exception e) 
    		{
    			// Any failure while parsing the header is reported as 401 Unauthorized, and the
    			// cause is logged only at debug level.
    			logger.debug(null,e);
    			
    			throw new DavException(401, e);
    		} 
    	}
    	
    	// A missing header or a non-Basic scheme arrives here with no user id and is answered with
    	// 401, so the client can retry with credentials.
    	if(userid == null) 
    	{
    		throw new DavException(401);
    	}    	
    	
    	if(logger.isDebugEnabled())  logger.debug(request.getPathInfo() 
    			+ ",  (" + userid + ")");

    	// An unknown user or a wrong password also gives 401; on success each request gets its own
    	// session bound to the user rather than sharing the provider.
    	WebDAVUser user = getWebdavUser(userid, passwd);
    	if (user == null)
    	{
    		if(logger.isInfoEnabled())  logger.info("Login refuesed (" + userid + ")");
    		
    		throw new DavException(401);
    	}
    	else
    	{
    		// set the session
    		request.setDavSession(new WebDAVSession(user));
    		return true;
    	}
    	
    	
    }
    
	public void releaseSession(WebdavRequest request) {
		
		if(logger.isDebugEnabled())  logger.debug("releaseSession " + request);
		
		// Clears the session that attachSession set on the request.
		request.setDavSession(null);		
	}
    
    /**
     * Creates a session for one authenticated user with its own permission handler; namespace is
     * left unset.
     */
    private WebDAVSession(WebDAVUser user)
    {
    	this.user = user;
    	
    	this.permissionHandler = new WebDAVVFSPermissionHandler();
    }
    
    public String getUserName()
    {
    	return this.user.getName();
    }
    
    /**
     * Returns null instead of throwing when the home directory cannot be obtained, so callers must
     * handle null.
     */
    public File getUserHomeDir()
    {
    	try
    	{
    		return this.user.getHomeDir();
    	}
    	catch (Exception e)
    	{
    		return null;
    	}
    }
    
    /**
     * Passes the user name, path and directory flag to the handler and returns its answer
     * unchanged.
     */
    public boolean canRead(String path, boolean isDirectory)
    {    	
    	boolean ret = this.permissionHandler.canRead(this.user.getName(), path, isDirectory);
    	if (logger.isDebugEnabled())  logger.debug("can read : " + ret + "(" + path + ")");
    	
    	return ret;
    }
    
    public boolean canWrite(String path, boolean isDirectory)
    {
    	boolean ret = this.permissionHandler.canWrite(this.user.getName(), path, isDirectory);
    	if (logger.isDebugEnabled())  logger.debug("can write: " + ret + "(" + path + ")");
    	
    	return ret;
    }
    
    public void addLockToken(String token) {
        logger.debug("");
    }

    public void addReference(Object reference) {
    	logger.debug("");
    }

    /**
     * Returns null rather than an array because no tokens are kept; addLockToken and
     * removeLockToken only log.
     */
    public String[] getLockTokens() {
    	logger.debug("");
		
		return null;
	}

    public void removeLockToken(String token) {
    	logger.debug("");
    	
    }
    
    public void removeReference(Object reference) {
    	logger.debug("");
    	
    }
}
