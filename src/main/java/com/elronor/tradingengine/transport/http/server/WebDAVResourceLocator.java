/*
 * Maps between WebDAV hrefs and repository resource paths, acting both as the locator factory and
 * as the locators it creates. The public constructor builds a factory that holds the repository
 * prefix without any trailing slash. Its createResourceLocator methods use the private constructor
 * to build locators holding a prefix, a normalised resource path and the escaped href that joins
 * them, with the factory recorded as the locator's own factory. Workspaces are not used: the
 * workspace name and path are always empty, and isSameWorkspace always returns false.
 */
package com.elronor.tradingengine.transport.http.server;

import org.apache.jackrabbit.util.Text;
import org.apache.jackrabbit.webdav.DavLocatorFactory;
import org.apache.jackrabbit.webdav.DavResourceLocator;
import org.apache.log4j.Logger;

public class WebDAVResourceLocator implements DavLocatorFactory, DavResourceLocator 
{
	private static Logger logger = Logger.getLogger(WebDAVResourceLocator.class);
	
	/**
	 * Set only on factory instances; for example "/webdav/" is stored as "/webdav".
	 */
	private String repositoryPrefix;
	
	/**
	 * These fields are set only on locator instances built by the private constructor.
	 */
	private DavLocatorFactory locatorFactory;
	private String prefix;
	private String resourcePath;
	private String href;
	
	public WebDAVResourceLocator(String repositoryPrefix)
	{
		if (repositoryPrefix.endsWith("/"))
			this.repositoryPrefix = repositoryPrefix.substring(0, repositoryPrefix.length() - 1);
		else
			this.repositoryPrefix = repositoryPrefix;
	}
	
	public DavResourceLocator createResourceLocator(String prefix, String href) {
		if (logger.isDebugEnabled()) logger.debug("createResourceLocator " + prefix + ", " + href);
		
		StringBuffer b = new StringBuffer("");
		if (prefix != null && prefix.length() > 0)
		{
			b.append(prefix);
			if (href.startsWith(prefix))
			{
				href = href.substring(prefix.length());
			}
		}
		
		if (repositoryPrefix != null && repositoryPrefix.length() > 0 && !prefix.endsWith(repositoryPrefix))
		{
			b.append(repositoryPrefix);
			if (href.startsWith(repositoryPrefix))
			{
				href = href.substring(repositoryPrefix.length());
			}
		}
		
		// an empty path means the root
		if (href == null || "".equals(href))
			href = "/";
		
		// Text.unescape decodes percent-escapes so the locator stores the plain path, and the
		// private constructor escapes it again when it builds the href.
		return new WebDAVResourceLocator(b.toString(), Text.unescape(href), this);
	}

	/**
	 * Delegates with isResourcePath set to true, so both overloads build the same locator for the
	 * same prefix and path.
	 */
	public DavResourceLocator createResourceLocator(String prefix,
			String workspacePath, String resourcePath) {

		if (logger.isDebugEnabled()) logger.debug("createResourceLocator " + prefix + ", " + workspacePath + ", " + resourcePath);
		
		return createResourceLocator(prefix, workspacePath, resourcePath, true);
    }
	
	/**
	 * Uses the prefix and path as given: the workspace path and the flag are ignored, and unlike
	 * the href variant nothing is stripped or unescaped.
	 */
	@Override
	public DavResourceLocator createResourceLocator(String prefix,
        String workspacePath, String path, boolean isResourcePath)
	{
        if (logger.isDebugEnabled()) logger.debug("createResourceLocator " + prefix + ", " + workspacePath 
        		+ ", " + path + " (" + isResourcePath + ")");
        
        return new WebDAVResourceLocator(prefix, path, this);
    }
	
	/**
	 * Normalises the path to one leading slash and no trailing slash, except for the root, so
	 * "a/b/" becomes "/a/b" and "" becomes "/"; the href is the prefix followed by the escaped
	 * path.
	 */
	private WebDAVResourceLocator(String prefix, String resourcePath, DavLocatorFactory locatorFactory)
	{
		if (logger.isDebugEnabled()) logger.debug("Resource: " + prefix + ", " + resourcePath);
		
		this.locatorFactory = locatorFactory;

		// force leading slash if not present
		if (!resourcePath.startsWith("/"))
		{
			resourcePath = "/" + resourcePath;
		}
		
		// strip trailing slash
		if (resourcePath.endsWith("/") && !"/".equals(resourcePath))
		{
			resourcePath = resourcePath.substring(0, resourcePath.length() - 1);
		}
		
		// store resource path
		this.resourcePath = resourcePath;
		
		// the prefix
		this.prefix = prefix;
		
		// generate href
		this.href = this.prefix + Text.escapePath(resourcePath);

		if (logger.isDebugEnabled())
			logger.debug(" -> " + this.href);
		
	}
	
	@Override
	public DavLocatorFactory getFactory() {
		logger.debug("");
		
		return locatorFactory;
	}

	/**
	 * Adds a slash for collections other than the root, whose href already ends in one; prefix
	 * "/webdav" with path "/docs" gives "/webdav/docs/".
	 */
	@Override
	public String getHref(boolean isCollection) {
		logger.debug(this.href);
		
		return this.href + ((isCollection && !isRootLocation()) ? "/" : "");
	}

	@Override
	public String getPrefix() {
		logger.debug(this.prefix);
		
		return this.prefix;
	}

	/**
	 * The repository path and the resource path are the same value because no workspace is mapped.
	 */
	public String getRepositoryPath() {
		logger.debug(this.resourcePath);
		
		return this.resourcePath;
	}

	@Override
	public String getResourcePath() {
		logger.debug(this.resourcePath);
		
		return this.resourcePath;
	}

	public String getWorkspaceName() {
		logger.debug("");
		
		return "";
	}

	@Override
	public String getWorkspacePath() {
		logger.debug("");
		
		return "";
	}

	@Override
	public boolean isRootLocation() {
		logger.debug("-> " + "/".equals(this.resourcePath));
		
		return "/".equals(this.resourcePath);
	}

	public boolean isSameWorkspace(DavResourceLocator locator) {
		logger.debug("false");
		
		return false;
	}
	
	public boolean isSameWorkspace(String workspaceName) {
		logger.debug("false");
		
		return false;
	}

}
