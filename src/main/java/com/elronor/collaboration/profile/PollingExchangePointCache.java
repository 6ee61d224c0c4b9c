package com.elronor.collaboration.profile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.dom4j.Element;

/**
 * A singleton object for caching polling transports encountered by the
 * ImportExportManager when extracting partner/shared communities
 * from non-import/export profile documents.
 *
 * The PollingExchangePointCache maintains an in memory cache of all polling
 * transports encountered while extracting partner/shared communities from
 * profile documents.  The cache is used while importing EM settings.
 */
public final class PollingExchangePointCache {

    /**
     * One cached polling transport, with the party it belongs to and the transport's grandparent
     * element kept as the organization element.
     */
    public static class PollingExchangePointCacheItem {
        public String  partyName;
        public Element transportElement;
        public Element organizationElement;
        public String  preferredTransportId;
        public boolean isCommunity;
        
        public PollingExchangePointCacheItem(String partyName, String preferredTransportId, Element transportElement, boolean isCommunity) {
            this.partyName      = partyName;
            this.transportElement         = transportElement;
            // The transport element must sit at least two levels below another element, or
            // getParent() yields null and this line throws.
            this.organizationElement      = transportElement.getParent().getParent();
            this.preferredTransportId     = preferredTransportId;
            this.isCommunity              = isCommunity;
        }
    }
    
    private List<PollingExchangePointCacheItem> pollingEpCacheItems = new ArrayList<PollingExchangePointCacheItem>();
    
    private static final PollingExchangePointCache instance = new PollingExchangePointCache();
        
    private boolean usingCacheForExtraction = false;
    
    /** Get the singleton instance. */
    public static PollingExchangePointCache getInstance() {
        return instance;
    }
    
    /** Prevents instantiation. */
    private PollingExchangePointCache() {
    }
    
    /** Indicate that the current extraction is being done only to
     *  populate the transport cache for import operations.
     */
    public void setImportingFromCache() {
        this.usingCacheForExtraction = true;
    }
    
    /**
     * Used by the extraction process to ignore log entries
     * on a subsequent pass through the profile document.
     *
     * @return True if we are extracting from the document
     *          to populate our cache of old export transport ids.
     */
    public boolean isImportingFromCache() {
        return this.usingCacheForExtraction;
    }
    
    /**
     * Allows caching a polling exchange point.
     *
     * @param partyName The party name affiliated with that transport.
     * @param preferredTransportId The preferred transportId.
     * @param transportElement The transport element in question.
     * @param isCommunity True if the party is a community.
     */
    public void addItemToCache(String partyName, String preferredTransportId, Element transportElement, boolean isCommunity) {
        this.pollingEpCacheItems.add(new PollingExchangePointCacheItem(partyName, preferredTransportId, transportElement, isCommunity));
    }
    
    /**
     * Retrieves the data in the cache.  This is a read only collection and
     * cannot be changed.
     */
    public List<PollingExchangePointCacheItem> getPollingEpCacheItems() {
        // The returned list is a read-only view, so items added or cleared later still show
        // through it.
        return Collections.unmodifiableList(this.pollingEpCacheItems);
    }


    /**
     * A linear scan that matches by Element.equals against each cached transport element and stops
     * at the first hit.
     */
    public boolean contains(Element transportElement) {
        boolean found = false;
        for(PollingExchangePointCacheItem item : pollingEpCacheItems) {
            if (item.transportElement.equals(transportElement)) {
                found =  true;
                break;
            }
        }
        return found;
    }
    
    /**
     * Removes all the data from our cache.
     */
    public void clearCache() {
        this.pollingEpCacheItems.clear();
        // Clearing also resets the extraction-only flag, so the next extraction is treated as a
        // normal pass.
        this.usingCacheForExtraction = false;
    }
    
}
