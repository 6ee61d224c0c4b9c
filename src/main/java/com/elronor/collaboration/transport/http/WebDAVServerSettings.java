/*
 * Builds WebDAV server settings by loading a stored HTTPS record, or failing that an HTTP record,
 * matched by settings id or by local port. The record is copied into a fresh instance whose useSSL
 * flag records which kind matched. That flag then drives the default port, the global name and the
 * reported server type. The port lookup also keeps the matched record in httpSettings; otherwise
 * httpSettings points at the instance itself, as the constructor sets it.
 */
package com.elronor.collaboration.transport.http;

import com.elronor.collaboration.transport.ServerSettingsId;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import org.apache.log4j.Logger;

public class WebDAVServerSettings extends HttpsServerSettings {

  private static final Logger logger = Logger.getLogger(WebDAVServerSettings.class);

  /**
   * Returns unpersisted defaults: namespace "trading", SSL off, and httpSettings pointing at the
   * new object itself.
   */
  public static WebDAVServerSettings getInstance()
  {
    return new WebDAVServerSettings();
  }

  /**
   * Tries HttpsServerSettings first, so when both kinds hold the id the HTTPS record wins; returns
   * null if neither does. The id must be non-null, since its toString feeds the query.
   */
  public static WebDAVServerSettings getInstance(ServerSettingsId id)
  {
    WebDAVServerSettings settings = new WebDAVServerSettings();
    if (logger.isDebugEnabled()) logger.debug("Searching for WebDAVServerSettings with id=" + id);
    LegacyQuery query = PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(), HttpsServerSettings.class);
    query.appendEQ("id", id.toString());
    // Is there a https setting?
    HttpsServerSettings https = (HttpsServerSettings)query.findFirst();
    if(https != null) {
    	https.copyInto(settings);
		// Set after copyInto so the flag reflects which query matched, whatever the copy wrote.
		settings.setSsl(true);
		if (logger.isDebugEnabled()) logger.debug("Found https settings: " + https);
    } else {
    	// Nope, what about http?
    	query = PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(), HttpServerSettings.class);
        query.appendEQ("id", id.toString());
    	HttpServerSettings http = (HttpServerSettings)query.findFirst();
    	if(http != null) {
        	http.copyInto(settings);
			settings.setSsl(false);
			if (logger.isDebugEnabled()) logger.debug("Found http settings: " + http);
    	} else {
    		logger.debug("not found");
    		settings = null; // neither HTTP nor HTTPS, so forget it
    	}
    }

    return settings;
  }

  /**
   * Same HTTPS-then-HTTP fallback, keyed on localPort; unlike the id lookup it also stores the
   * matched record as httpSettings. If several records share a port, findFirst decides which one
   * is used.
   */
  public static WebDAVServerSettings getInstance(int port){
    WebDAVServerSettings settings = new WebDAVServerSettings();
    if (logger.isDebugEnabled()) logger.debug("Searching for WebDAVServerSettings with port=" + port);
    LegacyQuery query = PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(), HttpsServerSettings.class);
    query.appendEQ("localPort", port);
    // Is there a https setting?
    HttpsServerSettings https = (HttpsServerSettings)query.findFirst();
    if(https != null) {
    	https.copyInto(settings);
		settings.setSsl(true);
		settings.setHttpSettings(https);
		if (logger.isDebugEnabled()) logger.debug("Found https settings: " + https);
    } else {
    	// Nope, what about http?
    	query = PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(), HttpServerSettings.class);
        query.appendEQ("localPort", port);
    	HttpServerSettings http = (HttpServerSettings)query.findFirst();
    	if(http != null) {
        	http.copyInto(settings);
			settings.setSsl(false);
			settings.setHttpSettings(http);
			if (logger.isDebugEnabled()) logger.debug("Found http settings: " + http);
    	} else {
    		logger.debug("not found");
    		settings = null; // neither HTTP nor HTTPS, so forget it
    	}
    }

    return settings;
  }
 
  //
  // Restrict construction.
  //
  protected WebDAVServerSettings() { setHttpSettings(this); }

  public static final String ATTR_NAMESPACE = "namespace";
  private String namespace = "trading";

  private boolean useSSL = false;
  
  /**
   * The matched stored record after a port lookup, otherwise this instance itself.
   */
  private HttpServerSettings httpSettings;

  public String getNamespace() { return this.namespace; }

  /**
   * The copy receives namespace and useSSL through copyInto, while its httpSettings points at the
   * copy itself from the constructor, not at this object's record.
   */
  public Object copy()
  {
    WebDAVServerSettings theCopy = new WebDAVServerSettings();
    copyInto(theCopy);
    return theCopy;
  }

  /**
   * Writes namespace and useSSL only when the destination is a WebDAVServerSettings, then leaves
   * the remaining fields to the superclass; a null destination is ignored.
   */
  public void copyInto(Object destination)
  {
    if (destination == null) return;
    if (destination instanceof WebDAVServerSettings) {
      ((WebDAVServerSettings)destination).namespace = this.namespace;
      ((WebDAVServerSettings)destination).useSSL = this.useSSL;
    }
    super.copyInto(destination);
  }

  //
  // Default port.
  //

  public int getDefaultPort(){ 
    // Example: with useSSL true the default is 1443, otherwise 4080.
    if (useSSL) {
      return 1443;
    }
    return 4080; 
  }

  protected String getGlobalName()
  {
    // HTTPS keeps the superclass name; plain HTTP uses its own fixed name.
    if (useSSL) {
      return super.getGlobalName();
    }
    return "Global http server";
      
  }

  public String getServerType(){
    if (useSSL) {
      return "HTTPS";
    }
    return "HTTP";
  }	


  public boolean isComplete()
  {
    return super.isComplete();					
  }

  public boolean isSsl() {
     logger.info("" + this.useSSL);
     return useSSL;
  }

  public void setSsl(boolean ssl) {
     logger.info("" + ssl);
     this.useSSL = ssl;
  }

  public HttpServerSettings getHttpSettings() {
    return httpSettings;
  }

  private void setHttpSettings(HttpServerSettings httpSettings) {
    this.httpSettings = httpSettings;
  }
  
  /**
   * Equality and hashing come from the superclass alone, so namespace, useSSL and httpSettings do
   * not affect them.
   */
  public boolean equals(Object o) {
    return super.equals(o);
  }

  public int hashCode() {
    return super.hashCode();
  }
}
