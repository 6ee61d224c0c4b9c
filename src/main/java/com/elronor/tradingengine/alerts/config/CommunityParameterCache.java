/*
 * Keeps per-community action parameters in a lazily created shared instance, as a map from
 * community id to parameter name and value. initializeFromDocument reads each
 * Communities/Community element and copies the name and value of each ActionParameters/Parameter
 * child into that community's map. A community with no ActionParameters element or no Parameter
 * children is skipped with a warning. addParameter and getParameter read and write the same maps
 * under the instance lock.
 */
package com.elronor.tradingengine.alerts.config;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;

public final class CommunityParameterCache {
    private static Logger logger = Logger.getLogger(CommunityParameterCache.class);
    public static final String DEFAULT_ID = "default";

    /**
     * Volatile so that a null written by resetInstance, which does not lock, is seen by the next
     * getInstance.
     */
    private static volatile CommunityParameterCache instance = null;

    public static synchronized CommunityParameterCache getInstance() {
        if (instance == null) {
            instance = new CommunityParameterCache();
        }
        return instance;
    }

    /**
     * The next getInstance builds a fresh, empty cache; references already held still point to the
     * old one.
     */
    public static void resetInstance() {
        instance = null;
    }

    private Map<String, HashMap<String, String>> parameterMap = new HashMap<String, HashMap<String, String>>();    

    private CommunityParameterCache() {
    }

    public synchronized void addParameter(String communityId, String parameterName, String value) {
        getParametersForCommunity(communityId).put(parameterName, value);
    }

    /**
     * Looking up an unknown community creates and stores an empty map for it as a side effect,
     * then returns null.
     */
    public synchronized String getParameter(String communityId, String parameterName) {
        return getParametersForCommunity(communityId).get(parameterName);        
    }

    /**
     * Always returns the live stored map, creating it on first use, so writes through it land in
     * the cache.
     */
    private Map<String, String> getParametersForCommunity(String communityId) {
        HashMap<String, String> parameters = parameterMap.get(communityId);
        if (parameters == null) {
            parameters = new HashMap<String, String>();
            parameterMap.put(communityId, parameters);
        }
        return parameters;
    }

    public void initializeFromDocument(Document document) {
        Element communitiesElement = document.getRootElement().element("Communities");
        if (communitiesElement == null) {
            if (logger.isInfoEnabled()) {
                logger.info("No community configuration parameters. Ensure that alert actions contain valid email addresses or add community configuration parameters.");
            }
            return;
        }
        List communityElements = communitiesElement.elements("Community");
        // The list returned by elements is checked for null as well as for being empty.
        if (communityElements == null || communityElements.isEmpty()) {
            if (logger.isInfoEnabled()) {
                logger.info("No community configuration parameters. Ensure that alert actions contain valid email addresses or add community configuration parameters.");
            }
            return;
        }
        Iterator it = communityElements.iterator();
        while (it.hasNext()) {
            loadParameters((Element) it.next());
        }
    }

    private void loadParameters(Element communityElement) {
        Element actionParameterElement = communityElement.element("ActionParameters");
        if (actionParameterElement == null) {
            logger.warn("No Communities/Community/ActionParameters element present.  Ignoring community.");
            return;
        }
        List parameterElements = actionParameterElement.elements("Parameter");
        if (parameterElements.isEmpty()) {
            logger.warn("No Communities/Community/ActionParameters/Parameter elements present.  Ignoring community.");
            return;
        }
        // A Community with no id attribute is stored under a null key, which HashMap allows. A
        // repeated parameter name overwrites the earlier value, even one set in an earlier
        // Community element with the same id.
        String communityId = communityElement.attributeValue("id");
        Map<String, String> communityParameters = getParametersForCommunity(communityId);
        Iterator it = parameterElements.iterator();
        while (it.hasNext()) {
            Element parameterElement = (Element) it.next();
            String parameterName = parameterElement.attributeValue("name");
            String parameterValue = parameterElement.attributeValue("value");
            if (logger.isDebugEnabled()) {
                logger.debug("Adding parameter(" + parameterName + "," + parameterValue + ") to community (" + communityId + ").");
            }
            communityParameters.put(parameterName, parameterValue);
        }
    }
}
