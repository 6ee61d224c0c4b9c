package com.elronor.collaboration.transport;

import com.elronor.persistence.DataStoreIdentity;

import java.util.Collection;

/**
 * Interface to be implemented by all objects interested in exchange point save or delete events
 */
public interface ExchangePointListener {
    /**
     * Notification that an exchange point object was saved.
     * 
     * @param exchangePointIds the object ids
     */
    public void notifySaved(Collection<DataStoreIdentity<ExchangePoint>> exchangePointIds);

    /**
     * Notification that an exchange point object was removed.
     * 
     * @param exchangePointIds the object ids
     */
    public void notifyRemoved(Collection<DataStoreIdentity<ExchangePoint>> exchangePointIds);
}
