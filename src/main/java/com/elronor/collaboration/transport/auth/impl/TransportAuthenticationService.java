/*
 * Builds and fronts an ordered list of transport authentication providers, found through
 * ServiceProviderManager and filtered by the active names from AuthenticationServiceConfiguration.
 * A lazily created singleton loads that list on first access, onClusterUpdateMessage rebuilds it
 * in place, and resetInstance makes the next getInstance build a fresh instance. authenticate asks
 * providers in list order until one gives an answer other than user-unknown, while
 * getExistingUserNames merges the names every provider reports. The list is only rebuilt while its
 * monitor is held, and readers take their iterator under the same monitor, so they never start on
 * a half-rebuilt list.
 */
package com.elronor.collaboration.transport.auth.impl;

import com.elronor.collaboration.transport.auth.AuthenticationResult;
import com.elronor.collaboration.transport.auth.AuthenticationResultCode;
import com.elronor.collaboration.transport.auth.TransportAuthenticationProvider;
import com.elronor.collaboration.transport.auth.TransportCredentials;
import com.elronor.collaboration.transport.auth.TransportMatchFilter;
import com.elronor.collaboration.transport.auth.TransportProtocol;
import com.elronor.collaboration.transport.auth.TransportUser;
import com.elronor.util.ServiceProviderManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * Simple class that serves as an aggregator and front-end for transport
 * authentication providers.
 * Callers can always keep a reference to the same simple object in order to
 * perform authentication, even when the underlying set of providers changes
 * over time.
 */
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "JLM_JSR166_UTILCONCURRENT_MONITORENTER",
                  justification = "This should be OK")
public final class TransportAuthenticationService
    implements TransportAuthenticationProvider
{
    /*-------------------------------------------------*\
    |*          static private attributes              *|
    \*-------------------------------------------------*/
    /** The singleton instance for this class. */
    private static TransportAuthenticationService instance;

    private static final Logger logger =
        Logger.getLogger("com.elronor.collaboration.transport.auth.TransportAuthenticationService");
    
    /*-------------------------------------------------*\
    |*              private attributes                 *|
    \*-------------------------------------------------*/
    /** Actual set of providers used to execute authentication actions. */
    private final List<TransportAuthenticationProvider> providers =
        new CopyOnWriteArrayList<TransportAuthenticationProvider>();

    /*-------------------------------------------------*\
    |*         Singleton Implementation Methods        *|
    \*-------------------------------------------------*/
    /**
     * Returns the singleton instance of the transport authentication service.
     *
     * @return existing, or new, single instance of this class.
     */
    public static synchronized TransportAuthenticationService getInstance()
    {
        if (instance == null) {
            instance = new TransportAuthenticationService();
            // Loading runs inside the synchronized getInstance, so no caller can obtain the
            // instance before its providers are set.
            instance.updateConfiguration();
        }
        return instance;
    }

    /**
     * Reset the instance of this class so that it has to be reloaded.
     */
    public static synchronized void resetInstance()
    {
        // Callers still holding the old instance keep using it, but onClusterUpdateMessage no
        // longer refreshes it, since that method only reaches the instance stored here.
        instance = null;
    }

    /**
     * Called to notify the service that the cluster configuration
     * has been updated via the cluster protocol.
     */
    static synchronized void onClusterUpdateMessage()
    {
        // When no instance exists yet there is nothing to refresh, and the next getInstance reads
        // the current configuration anyway.
        if (instance != null) {
            getInstance().updateConfiguration();
        }
    }

    /*-------------------------------------------------*\
    |*       Configuration Implementation Methods      *|
    \*-------------------------------------------------*/
    /**
     * Update the authentication providers.
     */
    void updateConfiguration()
    {
        synchronized (providers) {
            List<String> providerNames =
                AuthenticationServiceConfiguration.getActiveProviderNames();
            
            // Providers are copied into a local list so that rejected ones can be removed through
            // the iterator without touching what the manager returned.
            Collection<TransportAuthenticationProvider> availableProviders =
                new ArrayList<TransportAuthenticationProvider>(
                    ServiceProviderManager.getProviders(
                        TransportAuthenticationProvider.class));

            providers.clear();
            // The order of the configured names sets the order of the providers and so the order
            // in which authenticate tries them; for example, names [B, A] with discovered
            // providers A and B give [B, A].
            for (String providerName: providerNames) {
                boolean found = false;
                Iterator<TransportAuthenticationProvider>
                    availableProvidersIterator = availableProviders.iterator();
                while (availableProvidersIterator.hasNext()) {
                    TransportAuthenticationProvider provider =
                        availableProvidersIterator.next();
                    // A provider without a name is dropped from the local copy, so it is warned
                    // about once and skipped for all later names.
                    if (provider.getName() == null) { 
                        logger.warn("Unable to use provider of class " + provider.getClass().getCanonicalName() + ": getName() returns null");
                        availableProvidersIterator.remove();
                    } else {
                        if (provider.getName().equals(providerName)) {
                            // Only the first provider found under a name is kept, and later ones
                            // with that name are removed so they are not considered for any later
                            // name either.
                            if (found)
                            {
                                // more than one provider with this name. Ignore it
                                logger.warn("More than one provider use the name " + providerName + ", provider of class " + provider.getClass().getCanonicalName() + " will be ignored");
                                availableProvidersIterator.remove();
                            } else {
                                found = true;
                                providers.add(provider);
                            }
                        }
                    }
                }
            }
            // This happens when no names are configured or none match a discovered provider, and
            // authenticate then always returns the default user-unknown failure.
            if (providers.size()==0) {
                logger.error("No transport authentication provider is currently active! All login attempts to transport servers will fail!");
            } else {
                // Building the name list is skipped when info logging is off.
                if (logger.isInfoEnabled()) {
                    StringBuilder sb = new StringBuilder("Active transport authentication providers: ");
                    Iterator<TransportAuthenticationProvider> iter = providers.iterator();
                    while(iter.hasNext()) {
                        sb.append(iter.next().getName());
                        if (iter.hasNext()) {
                            sb.append(",");
                        }
                    }
                    logger.info(sb.toString());
                }
            }
        }
    }
    
    /*-------------------------------------------------*\
    |*           Interface Implementation              *|
    \*-------------------------------------------------*/

    @Override
    public AuthenticationResult authenticate(
        TransportUser user,
        TransportCredentials credentials,
        TransportMatchFilter filter)
    {
        logger.debug("Trying to authenticate user " + user + " using credentials " + credentials);
        Iterator<TransportAuthenticationProvider> iter;
        // Blocking here until any rebuild finishes keeps the snapshot from being empty or partly
        // filled, and the copy-on-write iterator can then be walked without the lock.
        synchronized(providers) {
            iter = providers.iterator();
        }
        while (iter.hasNext()) {
            TransportAuthenticationProvider provider = iter.next();
            // If provider A answers FAILED_USER_UNKNOWN and B answers with any other code, whether
            // success or another failure, B's result is returned and later providers are never
            // asked; if all answer user-unknown, the loop ends and the default result is returned.
            AuthenticationResult result =
                provider.authenticate(user, credentials, filter);

            // stop if result is anything else than failed-user-unknown
            if (!AuthenticationResultCode.FAILED_USER_UNKNOWN.equals(
                result.getCode()))
            {
                logger.debug("Authenticated using provider " + provider.getName() + ", result=" + result);
                return result;
            }
        }

        // all providers said user unknown
        return AuthenticationResult.DEFAULT_FAILED_USER_UNKNOWN;
    }

    @Override
    public List<String> getExistingUserNames(
        String nameSpace,
        String partyName,
        TransportProtocol protocol)
    {
        // The set removes duplicates across providers; for example, A giving [bob, amy] and B
        // giving [amy, carl] yields the sorted [amy, bob, carl].
        Set<String> idSet = new HashSet<String>();
        Iterator<TransportAuthenticationProvider> iter;
        synchronized(providers) {
            iter = providers.iterator();
        }
        while (iter.hasNext()) {
            Collection<String> userNames =
                iter.next().getExistingUserNames(nameSpace, partyName, protocol);
            // A provider returning null is treated as having no users.
            if (userNames != null) {
                idSet.addAll(userNames);
            }
        }
        List<String> result = new ArrayList<String>(idSet);
        // The sort uses natural String order, which is case-sensitive, so upper-case names come
        // before lower-case ones.
        Collections.sort(result);
        return result;
    }

    @Override
    public String getName()
    {
        // The name is fixed and is not one of the configured provider names, so
        // updateConfiguration does not select this service as one of its own providers.
        return "TransportAuthenticationService";
    }
}
