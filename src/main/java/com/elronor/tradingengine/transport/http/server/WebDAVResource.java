/*
 * Serves a user's WebDAV home directory through Jackrabbit's WebDAV API. One instance acts only as
 * the factory, and every other instance is bound to one path under the session's home directory.
 * Reads stream files and report properties built from the file system, while MKCOL, DELETE and
 * MOVE act directly on disk. A PUT into a collection first checks that the path lies in a
 * configured exchange-point subdirectory, then writes the upload, attaches directory metadata and
 * routing ids to a WebDAVMessage and dispatches it to the trading engine. Each operation first
 * asks the WebDAVSession whether the user may read or write the path, and lock requests are
 * refused with 405.
 */
package com.elronor.tradingengine.transport.http.server;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.transport.ServerSettingsId;
import com.elronor.collaboration.transport.http.WebDAVReadyHandler;
import com.elronor.collaboration.transport.http.WebDAVServerExchangePoint;
import com.elronor.collaboration.transport.http.WebDAVServerExchangePointManager;
import com.elronor.collaboration.transport.http.WebDAVServerSettings;
import com.elronor.collaboration.transport.http.WebDAVSubdirectory;
import com.elronor.collaboration.transport.http.WebDAVUser;
import com.elronor.collaboration.transport.http.WebDAVUserManager;
import com.elronor.collaboration.transport.sftp.server.DirUtil;
import com.elronor.collaboration.transport.ssh.server.SshServerException;
import com.elronor.tradingengine.transport.http.WebDAVMessage;
import com.elronor.tradingengine.transport.system.messagedispatcher.MessageDispatcher;
import com.elronor.util.file.FileRegistryHelper;
import com.elronor.util.file.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.activation.MimetypesFileTypeMap;

import org.apache.commons.io.IOUtils;
import org.apache.jackrabbit.webdav.DavCompliance;
import org.apache.jackrabbit.webdav.DavConstants;
import org.apache.jackrabbit.webdav.DavException;
import org.apache.jackrabbit.webdav.DavMethods;
import org.apache.jackrabbit.webdav.DavResource;
import org.apache.jackrabbit.webdav.DavResourceFactory;
import org.apache.jackrabbit.webdav.DavResourceIterator;
import org.apache.jackrabbit.webdav.DavResourceIteratorImpl;
import org.apache.jackrabbit.webdav.DavResourceLocator;
import org.apache.jackrabbit.webdav.DavServletRequest;
import org.apache.jackrabbit.webdav.DavServletResponse;
import org.apache.jackrabbit.webdav.DavSession;
import org.apache.jackrabbit.webdav.MultiStatusResponse;
import org.apache.jackrabbit.webdav.io.InputContext;
import org.apache.jackrabbit.webdav.io.OutputContext;
import org.apache.jackrabbit.webdav.lock.ActiveLock;
import org.apache.jackrabbit.webdav.lock.LockDiscovery;
import org.apache.jackrabbit.webdav.lock.LockInfo;
import org.apache.jackrabbit.webdav.lock.LockManager;
import org.apache.jackrabbit.webdav.lock.Scope;
import org.apache.jackrabbit.webdav.lock.SupportedLock;
import org.apache.jackrabbit.webdav.lock.Type;
import org.apache.jackrabbit.webdav.property.DavProperty;
import org.apache.jackrabbit.webdav.property.DavPropertyIterator;
import org.apache.jackrabbit.webdav.property.DavPropertyName;
import org.apache.jackrabbit.webdav.property.DavPropertyNameIterator;
import org.apache.jackrabbit.webdav.property.DavPropertyNameSet;
import org.apache.jackrabbit.webdav.property.DavPropertySet;
import org.apache.jackrabbit.webdav.property.DefaultDavProperty;
import org.apache.jackrabbit.webdav.property.ResourceType;
import org.apache.jackrabbit.webdav.version.SupportedMethodSetProperty;
import org.apache.log4j.Logger;

/**
 * Implements both sides of the Jackrabbit contract. The no-argument instance registered as
 * DavResourceFactory only creates resources. Instances from the private constructor each represent
 * one path and hold its file, session, creation mode and property snapshot.
 */
public class WebDAVResource implements DavResourceFactory, DavResource {

    private static Logger logger = Logger.getLogger(WebDAVResource.class);

    /**
     * Comma-and-space separated list. The split in initproperties and the allowed flags below both
     * read it, so adding or removing a method here changes what PROPFIND advertises and which
     * operations run.
     */
    public static final String SUPPORTED_METHODS = 
        "OPTIONS, GET, PUT, POST, PROPFIND, PROPPATCH, DELETE, MKCOL, MOVE";

    /**
     * Joins compliance classes 1 and 2 into the single value returned by getComplianceClass.
     */
    public static final String SUPPORTED_CLASS =
        DavCompliance.concatComplianceClasses(new String[]{
                DavCompliance._1_,
                DavCompliance._2_
        });
    
    /**
     * Shared lookup that maps a file to a MIME type by its name. It supplies the content type
     * property and the fallback used when spooling.
     */
    private static MimetypesFileTypeMap mimetypes = new MimetypesFileTypeMap();
    /**
     * These flags are derived once, at class load, from SUPPORTED_METHODS. MOVE, MKCOL and DELETE
     * are in the list, so those three flags are true. COPY is not in the list, so copyAllowed is
     * false and copy always answers 405.
     */
    private static boolean moveAllowed = SUPPORTED_METHODS.contains("MOVE");
    private static boolean mkdirAllowed = SUPPORTED_METHODS.contains("MKCOL");
    private static boolean copyAllowed = SUPPORTED_METHODS.contains("COPY");
    private static boolean deleteAllowed = SUPPORTED_METHODS.contains("DELETE");
    
    /**
     * Locator of this resource. It is null on the factory instance, so only the two createResource
     * methods can be called on that instance.
     */
    private DavResourceLocator locator;
    /**
     * Factory that built this resource, which is the factory instance itself. It is reused to
     * create parent and child resources with the same session.
     */
    private DavResourceFactory factory;

    
    /**
     * default constructor for factory
     */
    public WebDAVResource() {
    }
    

    /* DavResourceFactory interface */ 
    
    public DavResource createResource(final DavResourceLocator locator, 
            final DavSession davsession) throws DavException {
        if (logger.isTraceEnabled()) {
            logger.trace("createResource " + locator + " / " + davsession);
        }
        // Session-only lookups never create anything, so mode 0 makes the constructor apply its
        // read check.
        return new WebDAVResource(locator, davsession, this, 0);
    }

    public DavResource createResource(final DavResourceLocator locator,  
            final DavServletRequest request, final DavServletResponse response)
            throws DavException {

        // Creation mode passed to the constructor: 0 is a plain lookup, 1 is a collection to be
        // made (MKCOL) and 2 is another create request. The collection test runs first, so a MKCOL
        // request gets 1 even if it also counts as a create request.
        int creating_mode = 0;
        
        if (logger.isDebugEnabled()) {
            logger.debug("createResource " + locator + ", " + request 
                    + " / " + response);
        }
        
        if (DavMethods.isCreateCollectionRequest(request)) {
            creating_mode = 1;
        } else if (DavMethods.isCreateRequest(request)) {
            creating_mode = 2;
        }
        
        // The request's DAV session must be a WebDAVSession, or the constructor answers 500.
        return new WebDAVResource(locator, request.getDavSession(), this, 
                creating_mode);
    }


    /* 
     * WebDAVResource implementation
     */

    private WebDAVSession session = null;
    private File rootDIR = null;
    private String path;
    private File file;
    private DavPropertySet properties = null;
    private int create_mode;

    /**
     * Binds the resource to a path under the session's home directory. In mode 2, it creates the
     * missing file before anything is streamed into it.
     */
    private WebDAVResource(final DavResourceLocator locator, 
            final DavSession davsession, final DavResourceFactory factory,
            final int create_mode) throws DavException {

        if (!(davsession instanceof WebDAVSession)) {
            throw new DavException(DavServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        
        this.locator = locator;
        this.factory = factory;
        this.create_mode = create_mode;
        this.session = (WebDAVSession) davsession;
        this.rootDIR = session.getUserHomeDir();
        // The path is a plain string join of the home directory and the locator's resource path.
        // For example, home /data/u1 and resource path /in/a.xml give /data/u1/in/a.xml.
        this.path    = rootDIR + locator.getResourcePath();
        this.file    = new File(path);
        
        // Only mode 2 on a missing path creates an empty file here. Write permission is checked
        // first, and a refusal is 403. An existing file is left untouched, and a false return from
        // createNewFile is only logged, so construction continues.
        if (!file.exists() && create_mode == 2) {
            if (!session.canWrite(path, false)) {
                throw new DavException(DavServletResponse.SC_FORBIDDEN);
            }
            
            try {
                if (logger.isDebugEnabled()) {
                    logger.debug("Creating " + path);
                }
                if (!file.createNewFile()) {
                    logger.warn("Unable to create file: " + file.getAbsolutePath());
                }
            } catch (Exception e) {
                logger.error(null, e);
                throw new DavException(DavServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
        
        // In a plain lookup, a path the session may not read is reported as 404, not 403. The
        // create modes skip this check.
        if (create_mode == 0 && !session.canRead(path, isCollection())) {
            throw new DavException(DavServletResponse.SC_NOT_FOUND);
        }
        
        // The property snapshot is taken now, after any file creation, so a new PUT target starts
        // with a content length of 0.
        initproperties();
        
        if (logger.isDebugEnabled()) {
            logger.debug(path + "(" + isCollection() + "," + exists() + ")");
        }
    }
    
    public String getSupportedMethods() {
        logger.trace(SUPPORTED_METHODS);
        return SUPPORTED_METHODS;
    }
    
    public String getComplianceClass() {
        logger.trace(SUPPORTED_CLASS);
        return SUPPORTED_CLASS;
    }

    public DavResourceFactory getFactory() {
        logger.trace("");
        return factory;
    }

    /**
     * Asks the locator for the collection or non-collection form of the href, according to
     * isCollection.
     */
    public String getHref() {
        if (logger.isTraceEnabled()) {
            logger.trace("" + locator.getHref(isCollection()));
        }
        return locator.getHref(isCollection());
    }
    
    
    public DavResourceLocator getLocator() {
        logger.trace("");
        return locator;
    }

    public String getResourcePath() {
        logger.trace("");
        return locator.getResourcePath();
    }

    public DavSession getSession() {
        logger.trace("");
        return session;
    }

    public boolean exists() {
        if (logger.isTraceEnabled()) {
            logger.trace(path + ": " + file.exists());
        }
        return file.exists();
    }
    
    /**
     * A path that does not exist yet counts as a collection only in mode 1. This lets addMember
     * treat a MKCOL target as a directory before mkdir runs. Otherwise the file system decides,
     * and a missing path is not a collection.
     */
    public boolean isCollection() {
        if (!file.exists() && create_mode == 1) {
            return true;
        }
        
        return file.isDirectory();
    }
    
    /**
     * The root location has an empty display name, and initproperties then leaves DISPLAYNAME out.
     */
    public String getDisplayName() {
        if (locator.isRootLocation()) {
            return "";
        }
        return file.getName();
    }

    public long getModificationTime() {
        logger.trace("");
        return file.lastModified();
    }

    /**
     * Builds the parent's locator from the normalized parent of the resource path and asks the
     * factory for it with the same session. That goes through mode 0, so an unreadable parent
     * throws 404. Any failure is logged at debug level and the method returns null.
     */
    public DavResource getCollection() {
        DavResource r = null;
        
        try {
            String uppath = DirUtil.normalize(locator.getResourcePath());
            uppath = DirUtil.getNormParent(uppath);
            logger.trace(uppath);
            r = factory.createResource(locator.getFactory().createResourceLocator(
                    locator.getPrefix(), locator.getWorkspacePath(), 
                    uppath, true), session);
        } catch (Exception e) {
            logger.debug(null, e);
        }
        
        return r;
    }
    
    /**
     * Sets headers from the property snapshot, then writes the file bytes. If the session may not
     * read the resource, the method returns without setting anything on the context.
     */
    public void spool(final OutputContext outputContext) throws IOException {
        logger.trace("");
        
        if (!session.canRead(path, isCollection())) {
            return;
        }
        
        DavProperty p;
        
        // Each header is set only when the matching property is in the snapshot, so a property
        // removed through PROPPATCH also drops its header.
        if ((p = getProperty(DavPropertyName.GETETAG)) != null) {
            outputContext.setETag(p.getValue().toString());
        }
        
        if ((p = getProperty(DavPropertyName.GETCONTENTLANGUAGE)) != null) {
            outputContext.setContentLanguage(p.getValue().toString());
        }

        // Only files carry GETCONTENTLENGTH. Its value is file.length() from when properties were
        // last built, not the size at the moment of spooling.
        if ((p = getProperty(DavPropertyName.GETCONTENTLENGTH)) != null) {
            outputContext.setContentLength(Long.parseLong(p.getValue().toString()));
        }

        // The property only decides whether this header is sent; the time itself is read fresh
        // from the file.
        if (getProperty(DavPropertyName.GETLASTMODIFIED) != null) {
            outputContext.setModificationTime(getModificationTime());
        }
        
        // initproperties always adds a content type, so the MIME lookup fallback applies only
        // after that property has been removed.
        if ((p = getProperty(DavPropertyName.GETCONTENTTYPE)) != null) {
            outputContext.setContentType(p.getValue().toString());
        } else {
            outputContext.setContentType(mimetypes.getContentType(file));
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Content type is: " + mimetypes.getContentType(file));
        }
        
        // Collections, and contexts without an output stream, get headers only.
        if (!isCollection() && outputContext.hasStream()) {
            FileInputStream in = null;

            try {
                OutputStream out = outputContext.getOutputStream();
                in = new FileInputStream(file);
                // The context's output stream is flushed but left open, while the file stream is
                // closed in finally.
                int bytes = IOUtils.copy(in, out);
                
                if (logger.isDebugEnabled()) {
                    logger.debug("wrote bytes:  " + bytes);
                }
                out.flush();
            } finally {
                IOUtils.closeQuietly(in);
            }
        }
    }
    

    /**
     * Rebuilds the whole property set from the file system, which replaces any values set through
     * setProperty or alterProperties. It runs in the constructor and again through
     * updateTargetResourceProperties after writes.
     */
    private void initproperties() {
        properties = new DavPropertySet();

        String name = getDisplayName();        
        if (name != null && name.length() > 0) {
            properties.add(new DefaultDavProperty(DavPropertyName.DISPLAYNAME, name));
        }
        
        // For a pending MKCOL target, isCollection is true, so the target gets collection
        // properties before the directory exists.
        if (isCollection()) {
            properties.add(new DefaultDavProperty(DavPropertyName.GETCONTENTTYPE, "text/xml"));
            properties.add(new ResourceType(ResourceType.COLLECTION));
            properties.add(new DefaultDavProperty(DavPropertyName.ISCOLLECTION, "1"));
        } else {
            properties.add(new DefaultDavProperty(DavPropertyName.GETCONTENTTYPE, mimetypes.getContentType(file)));
            // The length is taken when the set is built, and a missing file gives 0.
            properties.add(new DefaultDavProperty(DavPropertyName.GETCONTENTLENGTH, file.length()));
            properties.add(new ResourceType(ResourceType.DEFAULT_RESOURCE));
            properties.add(new DefaultDavProperty(DavPropertyName.ISCOLLECTION, "0"));
        }

        // ETag and content language are always present, with empty values, so spool sets both on
        // every readable response.
        properties.add(new DefaultDavProperty(DavPropertyName.GETETAG, ""));
        properties.add(new DefaultDavProperty(DavPropertyName.GETCONTENTLANGUAGE, ""));
        // Splitting on a comma followed by whitespace turns SUPPORTED_METHODS into nine method
        // names.
        properties.add(new SupportedMethodSetProperty(getSupportedMethods().split(",\\s")));
        
        // The two date formatters are shared static DavConstants fields. Holding one common
        // monitor stops concurrent initproperties calls in this class from using them at the same
        // time. The creation date is always the epoch, Date(0), because the file's creation time
        // is not read.
        synchronized (DavPropertyName.GETLASTMODIFIED) {
            properties.add(new DefaultDavProperty(DavPropertyName.GETLASTMODIFIED, 
                    DavConstants.modificationDateFormat.format(new Date(getModificationTime()))));
            properties.add(new DefaultDavProperty(DavPropertyName.CREATIONDATE, 
                    DavConstants.creationDateFormat.format(new Date(0))));
        }
        
        // Advertises exclusive and shared write locks, although lock itself answers 405.
        SupportedLock supportedLock = new SupportedLock();
        supportedLock.addEntry(Type.WRITE, Scope.EXCLUSIVE);
        supportedLock.addEntry(Type.WRITE, Scope.SHARED);
        
        properties.add(supportedLock);
        // getLocks returns an empty array, so lock discovery is always empty.
        properties.add(new LockDiscovery(getLocks()));
    }
    
    /**
     * An unreadable resource yields a fresh empty set, so PROPFIND and spool see no properties.
     * Otherwise the cached snapshot object itself is returned, so callers see later setProperty
     * changes.
     */
    public DavPropertySet getProperties() {
        logger.trace("");
        
        if (!session.canRead(path, isCollection())) {
            return new DavPropertySet();
        }
        
        if (properties == null) {
            initproperties();
        }
        
        return properties;
    }

    /**
     * Goes through getProperties, so the read check applies and an unreadable resource returns
     * null for every name.
     */
    public DavProperty getProperty(final DavPropertyName name) {
        logger.trace("");
        return getProperties().get(name);
    }

    public DavPropertyName[] getPropertyNames() {
        logger.trace("");
        return getProperties().getPropertyNames();
    }
    
    /**
     * Returns the WebDAV body file's parent directory for the specified resource
     * @param file File (object) corresponding to the file resource request
     * @param newPath Request path of file
     * @return String containing relative parent directory of WebDAV body file;
     *         null if file is a directory or if relative paths cannot be normalized
     */
    private String getTheFilesParentDirectory(File file, String newPath) {
    	
		/* We should only be here if we found a file; so if dir found, do nothing */
		if (file.isDirectory()) {
			// A directory here returns null. verifyDirectoryDepthAndMessageAttributes turns that
			// into false, and openFile turns it into 403.
			logger.error("Expected file but found directory: " + file.getName());
			return null;
		}
		
		try {
			// The parent is worked out from the request path, not from the File, so it stays
			// relative to the user's home.
			String normFile = DirUtil.normalize(newPath);
			String normParent = DirUtil.getNormParent(normFile);
			// A null parent is logged and still returned, and it leads to the same rejection as
			// the other failures.
			if (normParent == null) {
				logger.error("Unable to determine parent directory for file: " + file.getName());
			}
			return normParent;
		}
		catch (SshServerException e) {
			logger.error("Unable to normalize directory for file: " + 
					     file.getName() + "; " + e.getMessage());
			return null;
		}
    }
    /**
     * Verify that the directory structure supports the subdirectory hierarchy configured 
     * on the specified web dAV exchange point and that the message's attributes are correct.
     * @param newPath Request path of file
     * @param webDAVSubDir Object containing WebDAV subdirectory configuration
     * @param webDAVMessage Message used to bring resources into trading engine
     * @param exPt WebDAV exchange point configured for WebDAV subdirectory
     * @param userFileObject File (object) corresponding to the file resource request
     * @param attachMetadata Set to true if you wish to attach directory metadata
     * @return True if successful; false if not
     */
	private boolean verifyDirectoryDepthAndMessageAttributes(String newPath, 
	    		final WebDAVSubdirectory webDAVSubDir, WebDAVMessage webDAVMessage, WebDAVServerExchangePoint exPt, 
	    		File userFileObject, boolean attachMetadata) {
		
		/* Determine the file's parent directory */
        String parentDir = getTheFilesParentDirectory(userFileObject, newPath);
        if (parentDir == null) {
        	return false;
        }
        
        /* Determine relative depth in directory structure */
	    int relativeDepth =
	    	FileUtil.getDepth(parentDir, '/') - 
	    	FileUtil.getDepth(webDAVSubDir.getSubdirectory(), '/');
	    // Relative depth counts how far the file's parent lies below the configured subdirectory.
	    // For example, if getDepth gives 3 for the parent and 1 for the subdirectory,
	    // relativeDepth is 2.
	    if (logger.isTraceEnabled()) {
	    	logger.trace("Relative depth is " + relativeDepth);
	    }
	    /* Directory structure is misconfigured; tree depth is less than configured subdirectory path */
	    if (relativeDepth < 0) {
	    	return false;
	    }
	    /* Directory is exactly where it needs to be in order for the trading engine to find it */
	    else if (relativeDepth == 0) {
	    	// At depth 0 no metadata levels apply, so the attachMetadata flag has no effect here.
	    	return true;
	    }
	    
	    /* Verify directory is configured for uploading (depth is not higher than meta data hierarchy)
	     * unless Exchange Point is configured to firehose messages (ignore metadata hierarchy altogether) */
	    int metadataDepth = exPt.getMetadataHierarchy().size();
	    if (logger.isTraceEnabled()) {
	    	logger.trace("MetadataDepth is " + metadataDepth);
	    }
	    // Continuing the example, depth 2 with a one-entry metadata hierarchy is refused unless
	    // the exchange point always consumes from subdirectories. With two entries, it passes.
	    if ( (relativeDepth > metadataDepth) && (!exPt.isAlwaysConsumeFromSubdirs()) ) {
	    	logger.warn ("Dir at depth " + relativeDepth + " not configured for uploading; " +
	    			     "Check settings for consuming from subdirectories");
	    	return false;
	    }
	    
	    /* If desired, then attach metadata; generally, this is only done for trading engine message */
	    if (attachMetadata) {
	    	// Passes the relative depth together with the hierarchy. With the always-consume
	    	// setting, the depth may be larger than the hierarchy size.
	    	DirUtil.attachHierarchyMetadata(parentDir, relativeDepth, webDAVMessage, 
	    				exPt.getMetadataHierarchy());
	    }
	    
	    return true;
	}

	/**
	 * Sets the ReceiverRoutingId and SenderRoutingId variables on the message
	 * @param ridMetadataName Name of metadata variable to set (probably either "ReceiverRoutingId"
	 *          or "SenderRoutingId")
	 * @param party Party to get routing ID from
	 * @param wantLocal Set to true if setting ReceiverId variable, false if setting SenderRoutingId variable
	 *           --> the party is local for the receiver and vice versa
	 * @param webDAVMessage Message to set routing ID for
	 */
	private void setRoutingId(String ridMetadataName, Party party, boolean wantLocal, WebDAVMessage webDAVMessage) {
		if (logger.isDebugEnabled()) {
			logger.debug("SetRoutId: " + ridMetadataName + " = " + party);
		}
    	/* If this configuration setting is already set then simply use it; trading engine will do the
    	 * verification for us */
        if (!StringUtil.isNullEmptyOrBlank(webDAVMessage.getMetadata(ridMetadataName))) {
            return;
        }
        /* No party found? No worries; the trading engine will reject the message later */
        if (party == null) {
            return;
        }
        /* Party isn't local for you? No worries; the trading engine will reject the message later */
        if (party.isLocal() != wantLocal) {
        	// Receiver ids come only from a local party, and sender ids only from a non-local one.
        	// A party on the wrong side leaves the metadata unset.
        	return;
        }
        /* If no default id found for party then return; trading engine will perform error handling for us */
        RoutingId rid = party.getDefaultRoutingId();
        if (rid == null) {
            return;
        }
        String ridStr = rid.getId();
        if (logger.isDebugEnabled()) {
            logger.debug("Setting " + ridMetadataName + "=" + ridStr);
        }
        // This point is reached only when the key was null, empty or blank, so a value already
        // present is never overwritten.
        webDAVMessage.setMetadata(ridMetadataName, ridStr);
	}
    
    /** 
     * Retrieves the Party (identified by username and user namespace) 
     * @param username Sender name of party to retrieve
     * @param userNameSpace Sender namespace of party to retrieve
     * @return <code>Party</code> party
     */
    private Party getSenderParty (String username, String userNameSpace) {
    	// Returns null when the namespace has no user by that name or when any lookup throws. The
    	// exception is only logged, and setRoutingId then leaves SenderRoutingId unset.
    	Party senderParty = null;
        try {
        	// A new manager is built for the namespace on every call.
        	WebDAVUserManager webDAVuserMan = new WebDAVUserManager(userNameSpace);
            if (webDAVuserMan.doesExist(username)) {
            	WebDAVUser webDAVuser = webDAVuserMan.getUserByName(username);
            	senderParty = webDAVuser.getParty();
            }
        } catch (Exception e) {
            logger.error("Unable to retrieve Party for username of " + username +
            		" and userNameSpace of " + userNameSpace + e);
        }
        return senderParty;
    }
    
    /**
     * Copies every property of the written resource into message metadata under the property's
     * local name. It then has the ready handler prepare the uploaded file and hands the message to
     * the dispatcher for its exchange point.
     */
    private void dispatchToTradingEngine(DavResource resource, WebDAVMessage webDavMessage) {

        DavPropertyIterator i = resource.getProperties().iterator();
        
        while (i.hasNext()) {
            DavProperty p = i.nextProperty();
            
            // The content type is stored twice: once under ContentMimeType and once under its own
            // property name.
            if (p.getName().equals(DavPropertyName.GETCONTENTTYPE)) {
                webDavMessage.setMetadata("ContentMimeType", p.getValue().toString());
            }
            webDavMessage.setMetadata(p.getName().getName(), p.getValue().toString());
        }

        // Failures to make ready or dispatch are logged and rethrown, so the PUT fails for the
        // client; the written file stays in place.
        try {
            // makeReady receives the user file object that openFile computed under the namespaced
            // users directory, not the destination File that addMember wrote to.
            webDavMessage.setData(WebDAVReadyHandler.getInstance().makeReady(webDavMessage.getUserFileObject()));
            // The dispatch goes to the exchange point that openFile stored on the message.
            MessageDispatcher.getInstance().dispatch(webDavMessage.getExchangepoint(), webDavMessage);
            if (logger.isTraceEnabled()) {
                logger.trace("Dispatched WEBDAV message to trading engine");
            }
        } catch (Exception e) {
            String msg = "Error dispatching WEBDAV message to trading engine: " + e;
            logger.error(msg);
            // addMember catches this IllegalStateException as a Throwable and answers 500.
            throw new IllegalStateException(msg, e);
        }
    }
    
    /**
     * Only WebDAVResource targets are refreshed, and other DavResource types are left alone. The
     * rebuild discards any in-memory property edits on the target.
     */
    private void updateTargetResourceProperties(final DavResource resource) {
        
        if (resource instanceof WebDAVResource) {
            WebDAVResource r = (WebDAVResource) resource;
            r.initproperties();
        }
    }
    
    /**
     * Lists the directory's entries as child resources. Each child is created through the factory
     * with a locator marked as a collection.
     */
    public DavResourceIterator getMembers() {
        Vector<DavResource> members = new Vector<DavResource>();
        
        if (logger.isTraceEnabled()) {
            logger.trace(file.getAbsoluteFile());
        }
        
        boolean isDir = isCollection();
        // A file, or a directory the session may not read, gives an empty iterator rather than an
        // error.
        if (!isDir || !session.canRead(path, isDir)) {
            return new DavResourceIteratorImpl(members);
        }
        
        String[] childs = file.list();
        String rpath = locator.getResourcePath();
        
        // Ensures exactly one separator between parent and child: /in plus a.xml becomes
        // /in/a.xml, and a path already ending in / is not doubled.
        if (!rpath.endsWith("/")) {
            rpath += "/";
        }
        
        for (int cpt = 0; cpt < childs.length; cpt++) {
            if (logger.isTraceEnabled()) {
                logger.trace("+ " + childs[cpt]);
            }
            try {
                // Children go through the mode 0 constructor, so an entry the session may not read
                // throws 404. That entry is logged and left out, and the loop continues.
                DavResource r = factory.createResource(locator.getFactory().createResourceLocator(
                        locator.getPrefix(), locator.getWorkspacePath(), 
                        rpath + childs[cpt], true), session);
                members.add(r);
            } catch (Exception e) {
                logger.error(null, e);
            }
        }

        return new DavResourceIteratorImpl(members);
    }

    /**
     * Handles both MKCOL and PUT on a child of this collection. The checks run in order: method
     * allowed, write permission on the child path, then this resource being a directory.
     */
    public void addMember(final DavResource resource, final InputContext inputContext) throws DavException {
        boolean rIsDirectory = resource.isCollection();
        
        // mkdirAllowed stays true for as long as MKCOL is in SUPPORTED_METHODS.
        if (rIsDirectory && !mkdirAllowed) {
            throw new DavException(DavServletResponse.SC_METHOD_NOT_ALLOWED);
        }
        
        if (logger.isDebugEnabled()) {
            logger.debug(getResourcePath() + " '/' " + resource.getDisplayName() + "(exist="
                + resource.exists() + ", collection=" + rIsDirectory + ")");
        }

        // The child path is this path plus a slash and the child's display name, checked with the
        // child's collection flag.
        if (!session.canWrite(path + "/" + resource.getDisplayName(), rIsDirectory)) {
            throw new DavException(DavServletResponse.SC_FORBIDDEN);
        }
        
        if (!isCollection()) {
            throw new DavException(DavServletResponse.SC_UNPROCESSABLE_ENTITY, "resource not a directory");
        }
        
        // MKCOL branch. An existing directory is accepted as is, and a failed mkdir is logged
        // and reported to the client as 500.
        if (rIsDirectory && !resource.exists()) {
            if (logger.isInfoEnabled()) {
                logger.info("Creating directory " + path);
            }
            // The directory is made directly under this collection's path, one level only, because
            // mkdir does not create missing parents.
            File d = new File(path,resource.getDisplayName());
            if (!d.exists() && !d.mkdir()) {
                logger.warn("Unable to create directory: " + d.getAbsolutePath());
                throw new DavException(DavServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        } 
        else if (inputContext.hasStream()) {
            
            /* Open file and perform verification steps */
            WebDAVMessage webDavMessage = new WebDAVMessage();
            // Every exchange-point and depth check runs before any byte is written, so a refused
            // upload answers 403 and writes nothing.
            File dest = openFile (resource, webDavMessage);
            
            /* Write data to the file */
            FileOutputStream out = null;
            InputStream in = inputContext.getInputStream();
            
            try {
                out = new FileOutputStream(dest);
                int bytes = IOUtils.copy(in, out);
                // The output is flushed and closed before the properties are rebuilt and before
                // dispatch. This way, the recorded length and the ready handler see the complete
                // file.
                out.flush();
                IOUtils.closeQuietly(out);
                
                if (logger.isDebugEnabled()) {
                    logger.debug("wrote: " + bytes);
                }
                
                // Properties must be rebuilt before dispatch because dispatchToTradingEngine
                // copies them into the message. The old snapshot would carry the length from
                // before the write.
                updateTargetResourceProperties(resource);
                dispatchToTradingEngine(resource, webDavMessage);
            } catch (Throwable e) {
                // Any failure from opening, copying, refreshing or dispatching reaches the client
                // as 500 with the cause attached.
                IOUtils.closeQuietly(out);
                if (logger.isDebugEnabled()) {
                    logger.debug(null, e);
                }
                throw new DavException(DavServletResponse.SC_INTERNAL_SERVER_ERROR, e);
            } 
        }
        
        // Runs after both branches, and also when neither applies: a non-collection request with
        // no body only gets its properties refreshed.
        updateTargetResourceProperties(resource);
    }
    
    /**
     * Finds the exchange point for the upload from the user name and the resource path, and
     * answers 403 at the first failing check. It fills the message with the file object, exchange
     * point, URL, name, hierarchy metadata and routing ids, and returns the destination File
     * inside this collection.
     */
    private File openFile(DavResource resource, WebDAVMessage webDavMessage) throws DavException {

        // filePath is this collection's path. The returned File is that path joined with the
        // child's display name.
        String filePath = this.path, username, relPath, fileName;

        fileName = resource.getDisplayName();
        username = session.getUserName();
        // relPath is the child's path relative to the user's home. It is used both to find the
        // subdirectory and to build userFileObject.
        relPath  = resource.getResourcePath();
        
        if (logger.isDebugEnabled()) {
            logger.debug("username=" + username);
            logger.debug("relPath="  + relPath );
            logger.debug("filePath=" + filePath);
            logger.debug("fileName=" + fileName);
        }

        /* Retrieve the subdirectory etc. from path of resource */
        WebDAVSubdirectory webDAVSubDir = WebDAVServerExchangePointManager.
                    getWebDAVSubdirectory(username, relPath);
        /* Disallow uploading file outside of subdirectory path names */
        if (webDAVSubDir == null) {
            logger.warn("User " + username + " illegally attempted to access directory. " +
                    "Path = " + relPath);
            throw new DavException(DavServletResponse.SC_FORBIDDEN);
        }
        
        /* Retrieve the exchange point using the subdirectory */
        WebDAVServerExchangePoint exPt = WebDAVServerExchangePointManager.get(webDAVSubDir);
        if (exPt == null) {
            logger.warn("Exchange Point not found using WebDAVSubdirectory Object. " +
            		"SubDirectory = " + webDAVSubDir.getSubdirectory());
            throw new DavException(DavServletResponse.SC_FORBIDDEN);
        }
        
        /* If the exchange point is disabled then disallow uploading file */
        if (!exPt.isEnabled()) {
            logger.warn("Access to WebDAVExchangePoint is not allowed because " +
            		"exchange is disabled" + exPt);
            throw new DavException(DavServletResponse.SC_FORBIDDEN);
        }
        
        /* If the exchange point's schedule is disabled then disallow uploading file */
        if (!exPt.isScheduledOn()) {
            logger.warn("Access to WebDAVExchangePoint is not allowed because " +
            		"exchange schedule is off" + exPt);
            throw new DavException(DavServletResponse.SC_FORBIDDEN);
        }
        
        /* Retrieve the name space for the users of this Exchange Point */
        ServerSettingsId id = exPt.getServerSettings().getId();
        // The namespace comes from the exchange point's server settings, not from the session. It
        // selects both the users directory and the user manager used to find the sender.
        String userNameSpace = WebDAVServerSettings.getInstance(id).getNamespace();

        /* Use the user's namespace to retrieve the users directory */
        File webDAVUsersDirStr = FileRegistryHelper.getInstance().getWebDAVUsersDir(true);
        // userFileObject is built as users directory / namespace / user name / relPath, separately
        // from the session home directory that this.path uses.
        File nameSpacedWebDAVUsersDir = new File(webDAVUsersDirStr, userNameSpace);
        /* Use the user's name to retrieve their home directory */
        File userHomeDir = new File(nameSpacedWebDAVUsersDir, session.getUserName());
        /* Obtain the lowest-level directory and file object */
        File userFileObject = new File(userHomeDir, relPath);
        if (logger.isTraceEnabled()) {
            logger.trace("namespace=" + userNameSpace);
            logger.trace("UsersDirStr=" + webDAVUsersDirStr);
            logger.trace("nameSpacedWebDAVUsersDir=" + nameSpacedWebDAVUsersDir);
            logger.trace("userFileObject=" + userFileObject);
        }
                
        /* Verify that the directory structure supports the subdirectory hierarchy and 
         * obtain the metadata from that hierarchy for insertion into the message */
        if (!verifyDirectoryDepthAndMessageAttributes(relPath, webDAVSubDir, webDavMessage,
                exPt, userFileObject, true)) {
        	logger.error("Failed to verify directory and attributes");
        	throw new DavException(DavServletResponse.SC_FORBIDDEN);
        }
        
        /* File took the right path; set required attributes into message */
        webDavMessage.setUserFileObject(userFileObject);
        webDavMessage.setExchangepoint(exPt);
        // ConsumptionUrl is the child resource's href.
        webDavMessage.setMetadata("ConsumptionUrl", resource.getHref());
        webDavMessage.setFilename(fileName);
               
        /* Set the Routing Ids for the message */
        setRoutingId("ReceiverRoutingId", exPt.getOwningParty(), true, webDavMessage);
        // The receiver id comes from the exchange point's owning party, and the sender id from the
        // party linked to the WebDAV user.
        Party senderParty = getSenderParty(username, userNameSpace);
        setRoutingId("SenderRoutingId", senderParty, false, webDavMessage);

        /* Return the File; caller is responsible for writing out its contents */
        return new File(filePath, fileName);
    }

    /**
     * Deletes one entry of this collection on disk, after the method, permission and directory
     * checks.
     */
    public void removeMember(DavResource member) throws DavException {
        if (!deleteAllowed) {
            throw new DavException(DavServletResponse.SC_METHOD_NOT_ALLOWED);
        }

        if (logger.isDebugEnabled()) {
            logger.debug(getResourcePath() + " '/' " + member.getDisplayName() + "(exist="
                + member.exists() + ", collection=" + member.isCollection() + ")");
        }

        if (!session.canWrite(path + "/" + member.getDisplayName(), member.isCollection())) {
            throw new DavException(DavServletResponse.SC_FORBIDDEN);
        }
        
        if (!isCollection()) {
            throw new DavException(DavServletResponse.SC_UNPROCESSABLE_ENTITY, "resource not a directory");
        }
        
        // File.delete fails on a non-empty directory. That failure is logged and the request
        // fails with 500.
        File p = new File(path, member.getDisplayName());
        
        // A missing entry answers 404. The target is the member's display name under this path.
        if (!p.exists()) {
            throw new DavException(DavServletResponse.SC_NOT_FOUND);
        }
        
        if (!p.delete()) {
            logger.warn("Unable to delete " + p.getAbsolutePath());
            throw new DavException(DavServletResponse.SC_INTERNAL_SERVER_ERROR);
        } else {
            logger.info("deleting '" + p.getAbsolutePath());
        }
        
        // Rebuilds the member's snapshot against a path that no longer exists.
        updateTargetResourceProperties(member);
    }

    /**
     * Renames this resource's file to the destination's path under the same root directory.
     */
    public void move(DavResource destination) throws DavException {
        if (!moveAllowed) {
            throw new DavException(DavServletResponse.SC_METHOD_NOT_ALLOWED);
        }
        
        // The destination path reuses this resource's rootDIR, so a move stays inside the same
        // user's home.
        String destinationPath = rootDIR + destination.getResourcePath();

        if (logger.isInfoEnabled()) {
            logger.info(getResourcePath() + "(exist=" + exists()
                 + ", collection=" + isCollection() + ")"
                 + " --> " + destination.getResourcePath() + "(exist="
                 + destination.exists() + ", collection="
                 + destination.isCollection() + ")");
        }

        // Write permission is needed on both the source path and the destination path.
        if (!session.canWrite(path, isCollection())) {
            throw new DavException(DavServletResponse.SC_FORBIDDEN);
        }

        if (!session.canWrite(destinationPath, destination.isCollection())) {
            throw new DavException(DavServletResponse.SC_FORBIDDEN);
        }
        
        // A failed rename is logged and reported to the client as 500.
        if (!file.renameTo(new File(destinationPath))) {
            logger.warn("Unable to rename file (" + file.getAbsolutePath() + ") to " + destinationPath);
            throw new DavException(DavServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        
        // Only the destination's properties are rebuilt. This source instance keeps its old
        // snapshot and its File for the old path.
        updateTargetResourceProperties(destination);
    }

    /**
     * Copies one file's bytes to the destination path, and shallow is only logged. Because COPY is
     * absent from SUPPORTED_METHODS, this method always stops at the first check.
     */
    public void copy(DavResource destination, boolean shallow) throws DavException {
        if (!copyAllowed) {
            throw new DavException(DavServletResponse.SC_METHOD_NOT_ALLOWED);
        }
        
        String destinationPath = rootDIR + destination.getResourcePath();

        if (logger.isDebugEnabled()) {
            logger.debug("copy(" + shallow + ")" + getResourcePath() + " to " + destination.getResourcePath());
        }
        
        if (!session.canRead(path, isCollection())) {
            throw new DavException(DavServletResponse.SC_FORBIDDEN);
        }
        
        if (!session.canWrite(destinationPath, destination.isCollection())) {
            throw new DavException(DavServletResponse.SC_FORBIDDEN);
        }
        
        // An existing destination answers 422 rather than being overwritten.
        if (destination.exists()) {
            throw new DavException(DavServletResponse.SC_UNPROCESSABLE_ENTITY, "resource already exist");
        }
        
        FileInputStream in = null;
        FileOutputStream out = null;
        
        try {
            in = new FileInputStream(file);
            out = new FileOutputStream(destinationPath);
            int bytes = IOUtils.copy(in, out);

            if (logger.isDebugEnabled()) {
                logger.debug("wrote: " + bytes);
            }
        } catch (Exception e) {
            if (logger.isDebugEnabled()) {
                logger.debug(null, e);
            }
            // Any open or copy failure becomes 500. A collection source fails here because it
            // cannot be opened as a file stream.
            throw new DavException(DavServletResponse.SC_INTERNAL_SERVER_ERROR, e);
        } finally {
            // Both streams are closed whether or not the copy succeeded.
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
        
        updateTargetResourceProperties(destination);        
    }

    /**
     * Changes only the in-memory snapshot, and nothing reaches the disk. The next initproperties
     * call on this instance discards the change.
     */
    public void setProperty(DavProperty property) throws DavException {
        if (logger.isDebugEnabled()) {
            logger.debug(property.getName().getName());
        }
        
        if (!session.canWrite(path, isCollection())) {
            throw new DavException(DavServletResponse.SC_FORBIDDEN);
        }

        if (properties == null) {
            throw new DavException(DavServletResponse.SC_UNPROCESSABLE_ENTITY);
        }

        properties.add(property);
    }

    /**
     * Works the same way as setProperty: a write check, then removal from the snapshot only.
     */
    public void removeProperty(DavPropertyName propertyName) throws DavException {
        if (logger.isDebugEnabled()) {
            logger.debug(propertyName.getName());
        }
        
        if (!session.canWrite(path, isCollection())) {
            throw new DavException(DavServletResponse.SC_FORBIDDEN);
        }
        
        if (properties == null) {
            throw new DavException(DavServletResponse.SC_UNPROCESSABLE_ENTITY);
        }
        
        properties.remove(propertyName);
    }

    /**
     * Applies PROPPATCH entries in list order: names are removed, properties are set and other
     * objects are ignored. Each entry is added to the response before it is applied. The first
     * failing entry throws, and earlier changes stay in place.
     */
    public MultiStatusResponse alterProperties(List changeList) throws DavException {
        logger.trace("");
        
        if (!session.canWrite(path, isCollection())) {
            throw new DavException(DavServletResponse.SC_FORBIDDEN);
        }
        
        MultiStatusResponse r = new MultiStatusResponse(this, new DavPropertyNameSet());
        
        for (Object o: changeList) {
            if (o instanceof DavPropertyName) {
                r.add((DavPropertyName) o);
                removeProperty((DavPropertyName) o);
            } else if (o instanceof DavProperty) {
                r.add((DavProperty) o);
                setProperty((DavProperty) o);
            }
        }
        
        return r;
    }
    
    public MultiStatusResponse alterProperties(DavPropertySet setProperties, 
            DavPropertyNameSet removePropertyNames) throws DavException {
        logger.trace("");

        // Sets run before removals, so a name present in both ends up removed. Unlike the list
        // variant, each entry is added to the response only after it succeeds.
        MultiStatusResponse r = new MultiStatusResponse(this, new DavPropertyNameSet());
        
        if (!session.canWrite(path, isCollection())) {
            throw new DavException(DavServletResponse.SC_FORBIDDEN);
        }
        
        DavPropertyIterator i = setProperties.iterator(); 

        while (i.hasNext()) {
            DavProperty p = i.nextProperty();
            setProperty(p);
            r.add(p);
        }
        
        DavPropertyNameIterator i2 = removePropertyNames.iterator();
        
        while (i2.hasNext()) {
            DavPropertyName n = i2.nextPropertyName();
            this.removeProperty(n);
            r.add(n);
        }

        return r;
    }

    /**
     * Lock, refresh and unlock all answer 405, so clients cannot obtain a lock even though the
     * properties advertise lock support.
     */
    public ActiveLock lock(LockInfo reqLockInfo) throws DavException {
        logger.trace(""); 
        throw new DavException(DavServletResponse.SC_METHOD_NOT_ALLOWED);
    }

    public ActiveLock refreshLock(LockInfo reqLockInfo, String lockToken) 
            throws DavException {
        logger.trace("");
        throw new DavException(DavServletResponse.SC_METHOD_NOT_ALLOWED);
    }

    public void unlock(String lockToken) throws DavException {
        logger.trace("");
        throw new DavException(DavServletResponse.SC_METHOD_NOT_ALLOWED);
    }

    /**
     * The lock manager is ignored, and the lock queries below report no locks.
     */
    public void addLockManager(LockManager lockmgr) {
        logger.trace("");
    }

    public ActiveLock getLock(Type type, Scope scope) {
        logger.trace("");
        return null;
    }

    /**
     * Returns a new empty array on each call; initproperties passes it to LockDiscovery.
     */
    public ActiveLock[] getLocks() {
        ActiveLock[] locks = new ActiveLock[0];
        logger.trace("");
        return locks;
    }

    public boolean hasLock(Type type, Scope scope) {
        logger.trace("");
        return false;
    }

    /**
     * Reports every lock type and scope as not lockable, in line with hasLock always being false.
     */
    public boolean isLockable(Type type, Scope scope) {
        logger.trace("");
        return false;
    }
}
