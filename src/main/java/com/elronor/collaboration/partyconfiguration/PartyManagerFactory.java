package com.elronor.collaboration.partyconfiguration;

/**
 * Singleton factory method implementation for creating instances of
 * <code>PartyManager</code>.
 *
 *<p>Sample usage:</p>
 *<p>
 *<code>PartyManager partyManager = PartyManagerFactory.getPartyManager();</code>
 *</p>
 *<p><b>Note:</b>The returned instance is by default CoreServer's internal singleton-like party
 *manager instance.</p>
 *
 * @see PartyManager
 */
public class PartyManagerFactory {

    /**
     * Reference to the persistent party manager instance
     */
    private static PartyManager partyManager = new PartyManagerImpl();

    /**
     * Private constructor to disallow any object instantiation of this class
     */
    private PartyManagerFactory() {
    }

    /**
     * Static method to retrieve the current instance
     * of {@link PartyManager}.
     * @return the current instance of {@link PartyManager}.
     */
    public static PartyManager getPartyManager() {
        // Not synchronized. A caller racing resetInstance may receive either the old or the new
        // manager.
        return PartyManagerFactory.partyManager;
    }

    /**
     * Resets the managed singleton member's state
     */
    public static synchronized void resetInstance() {
        // The instance is replaced rather than cleared, so getPartyManager never returns null.
        PartyManagerFactory.partyManager = new PartyManagerImpl();
    }
}
