package com.elronor.collaboration.transport.auth.impl;

import com.dalrolia.cluster.messaging.BroadcastException;
import com.dalrolia.cluster.messaging.Message;
import com.dalrolia.cluster.messaging.Messenger;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Authentication service configuration which keep track of the actual providers that must be used by the
 * authentication service when issuing login calls.
 */
public final class AuthenticationServiceConfiguration {

    private static final Logger logger = Logger
            .getLogger(AuthenticationServiceConfiguration.class.getName());

    /**
     * Allows disabling the sending of the cluster bus message.
     */
    static boolean isSendingClusterBusMessage = true;

    /**
     * Returns the list of active providers to login with, in the order of look-up.
     *
     * @return list of provider names
     */
    public static List<String> getActiveProviderNames() {
        // The returned list is changed in place below: added to, cleared and sorted.
        List<AuthenticationServiceConfigurationEntry> entries = getEntries();

        if (entries.size() == 0) {
            // An empty table means nothing was ever configured. The built-in provider is persisted
            // at ordinal 0 and becomes the only entry.
            entries.add(createInitialEntry());
        }

        // allow to remove the built-in by removing all default entries
        // by relying on the fact that having a negative
        // ordinal implies that there is only one entry
        if ((entries.size() == 1) && (entries.get(0).getOrdinal() < 0)) {
            entries.clear();
        }

        // sort by ordinal
        Collections.sort(entries);

        List<String> result = new ArrayList<String>(entries.size());
        for (AuthenticationServiceConfigurationEntry entry : entries) {
            result.add(entry.getProviderName());
        }
        return result;
    }

    /**
     * Sets the list of active provider names.
     *
     * @param names list of provider names
     */
    public static void setActiveProviderNames(List<String> names) {
        // we check if there is a need to update - empty list of names is equivalent to Empty Built-In
        // just like having only one Built-In entry with negative ordinal
        List<AuthenticationServiceConfigurationEntry> entries = getEntries();
        // There is nothing to write when the negative-ordinal marker is already the only entry and
        // the new list is null or empty.
        if ((entries.size() == 1) && (entries.get(0).getOrdinal() < 0) && ((names == null) || (names.size() == 0))) {
            return;
        }

        // we have something to update
        EntityManager dsm = PersistenceUtil.currentEntityManager();
        try {
            dsm.getTransaction().begin();
            // All old rows are removed before the new ones are written, inside one transaction, so
            // readers after the commit see only the new list.
            for (AuthenticationServiceConfigurationEntry entry : getEntries()) {
                entry.remove();
            }

            // this restore capability to remove the Built-In by removing all default entries
            // by making up an entry that has a negative ordinal and the name "Empty"
            if ((names == null) || (names.size() == 0)) {
                new AuthenticationServiceConfigurationEntry(-1, "Empty").persist();
            } else {
                // Ordinals follow list position from 0 to size-1, e.g. ["A", "B"] gives (0) A and
                // (1) B. Duplicate names each get their own row.
                for (int i = 0; i < names.size(); i++) {
                    new AuthenticationServiceConfigurationEntry(i, names.get(i)).persist();
                }
            }

            // The broadcast comes after the commit so other nodes reload rows that are already
            // committed. If the commit throws, no message goes out.
            dsm.getTransaction().commit();

            // tell the other cluster nodes to reload in case of an HA configuration
            sendClusterUpdateMessage();
        } finally {
            // rollback if some exception kills it
            if (dsm.getTransaction().isActive()) {
                // Reached only when the commit did not happen, e.g. an exception during remove or
                // persist. That exception still propagates after the rollback.
                dsm.getTransaction().rollback();
            }
        }
    }

    /**
     * Returns all the entries from the list, including the built-in entry.
     *
     * @return the list of entries
     */
    private static List<AuthenticationServiceConfigurationEntry> getEntries() {
        LegacyQuery query = PersistenceUtil.createLegacyQuery(PersistenceUtil.currentEntityManager(),
                AuthenticationServiceConfigurationEntry.class);
        return query.execute();
    }

    /**
     * Creates and persists the initial entry.
     */
    private static AuthenticationServiceConfigurationEntry createInitialEntry() {
        AuthenticationServiceConfigurationEntry entry = new AuthenticationServiceConfigurationEntry(0, "InterchangeBuiltIn");
        entry.persist();
        return entry;
    }

    /**
     * Sends the cluster update message.
     */
    private static void sendClusterUpdateMessage() {
        // The flag is package-visible and non-final, so it can be switched off where no cluster
        // messaging is wanted.
        if (!isSendingClusterBusMessage) {
            return;
        }

        try {
            Messenger.getInstance().broadcast(new Message() {
                /** {@inheritDoc} */
                @Override
                public void execute() {
                    TransportAuthenticationService.onClusterUpdateMessage();
                }
            }, new String[] { "CN", "TE", "TX" });
        } catch (BroadcastException ex) {
            // A failed broadcast is only logged. The local commit stands, and other nodes may keep
            // their old provider list.
            logger.error(
                    "Error broadcasting update message to other cluster nodes - the authentication service might be in an invalid state",
                    ex);
        }
    }
}
