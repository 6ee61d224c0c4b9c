package com.elronor.webservices.protocols.ws.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.axis.deployment.wsdd.WSDDDocument;
import org.apache.axis.utils.XMLUtils;
import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * This class will reading the WSDD file residing in the CrossFile registry and 
 * returning {@link WSDDDocument}s to the client. A cache is also maintained for
 * this class so that WSDD files are only read and parsed when they are new
 * or when they have been updated since their last access.
 */
public class WSDDManager {

    
    /**
     * The category is named WSDDCache, not after this class, so log configuration has to use that
     * name.
     */
    private static final Logger logger = Logger.getLogger("com.elronor.webservices.protocols.ws.util.WSDDCache");
     
    private static WSDDManager instance;
    
    private HashMap<String, WSDDCacheEntry> entries = new HashMap<String, WSDDCacheEntry>();
    
    //number of hits/misses in cache
    private long cacheHits = 0;
    private long cacheMisses = 0;
        
    private WSDDManager() {}
    
    /**
     * Lazily created shared instance. It is synchronized so that concurrent first calls share a
     * single cache.
     */
    public static synchronized WSDDManager getInstance() {
        if (instance == null ) {
            instance = new WSDDManager();
        }
             
        return instance;
    }
    
    /**
     * The next getInstance starts with an empty cache and zeroed hit and miss counts. Callers
     * still holding the old instance keep using its cache.
     */
    public static synchronized void resetInstance() {
        instance = null;
    }
    
    /**
     * Return an instnace of {@link WSDDDocument}
     * @param configFile The File that represents the WSDD xml document.
     * @return Returns an instance of WSDDDocument, from the cache if the file
     * has not changed since it was last read.
     * @throws IOException Thrown when file cannot be accessed.
     * @throws ParserConfigurationException Thrown when the WSDD document 
     * cannot be parsed.
     * @throws SAXException Thrown when SAX parsing of WSDD file fails.
     */
    public synchronized WSDDDocument getWSDDDocument(File configFile) throws IOException, ParserConfigurationException, SAXException {
        // Keyed by File.toString(), so one file reached through two different path strings gets
        // two separate entries.
        WSDDCacheEntry cacheEntry = entries.get(configFile.toString());
        
        // Every hit checks the file's modification time on disk. File.lastModified returns 0 for a
        // missing file, so a deleted file keeps being served from the cache.
        if (cacheEntry != null && (cacheEntry.isStale() == false)) {
            // Cache hit.
            cacheHits += 1;
                        
            if (logger.isDebugEnabled()) {
                logger.debug( "" + configFile+  " read from the WSDDCache.");
            }
            
        } else {
            // Cache miss.
            cacheMisses += 1;
            
            WSDDDocument doc;
            long lastModified = configFile.lastModified();
            // The stream is closed even when parsing fails. In that case nothing is put into the
            // map, and any older entry for the file stays.
            try (FileInputStream in = new FileInputStream(configFile)) {
                doc = new WSDDDocument(XMLUtils.newDocument(in));
            }

            cacheEntry = new  WSDDCacheEntry(configFile, lastModified, doc);
            
            entries.put(configFile.toString(), cacheEntry);
            
            if (logger.isDebugEnabled()) {
                logger.debug("Placing " + configFile+  " into WSDDCache. Cache size: " + entries.size());
            }
        }
        
        if (logger.isDebugEnabled()) {
            logger.debug("Cache Hits="+getCacheHits() + " Cache Misses="+ getCacheMisses());
        }
        
        return  cacheEntry.getWsddDocument();
    }
    
    protected long getCacheHits() {
      return cacheHits;
    }

    protected long getCacheMisses() {
      return cacheMisses;
    }
    
    /**
     * One parsed document together with the modification time recorded when it was read.
     */
    private class WSDDCacheEntry {
        private File file;
        private long lastModified;
        private WSDDDocument wsddDocument;
        
        public WSDDCacheEntry(File file, long lastModified, WSDDDocument wsddDocument) {
            super();
            this.file = file;
            this.lastModified = lastModified;
            this.wsddDocument = wsddDocument;
        }
        
        /**
         * Return true if the wsdd entry has been modified since this cache entry
         * was created.  
         */
        public boolean isStale() {
            // Stale only when the file is newer than the recorded time. An older timestamp, for
            // example after a file was restored, still counts as fresh.
            boolean isStale = this.file.lastModified() > lastModified;
            
            if (logger.isDebugEnabled()) {
                logger.debug("WSDDCacheEntry stale:" + file);
            }
            
            return isStale;
        }
        
        public File getFile() {
            return file;
        }
        public void setFile(File file) {
            this.file = file;
        }
        public long getLastModifed() {
            return lastModified;
        }
        public void setLastModifed(long lastModifed) {
            this.lastModified = lastModifed;
        }
        public WSDDDocument getWsddDocument() {
            return wsddDocument;
        }
        public void setWsddDocument(WSDDDocument wsddDocument) {
            this.wsddDocument = wsddDocument;
        }
    }
}
