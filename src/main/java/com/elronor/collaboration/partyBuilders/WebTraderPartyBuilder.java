package com.elronor.collaboration.partyBuilders;

import com.dalrolia.util.StringUtil;
import com.elronor.cachet.administration.Password;
import com.elronor.clustercontroller.license.LicenseManager;
import com.elronor.collaboration.Contact;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.PartyId;
import com.elronor.collaboration.RawMessageDelivery;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.WebTraderParty;
import com.elronor.collaboration.partyconfiguration.PartyExistsException;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.collaboration.transport.ExchangePointManagerException;
import com.elronor.collaboration.transport.webtrader.WebTraderExchangePoint;
import com.elronor.common.security.CycloneApp;
import com.elronor.common.security.ProviderRegistry;
import com.elronor.common.security.UserManager;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.tradingengine.transport.filesystem.FileSystemClientUtil;
import com.elronor.util.DBC;
import com.elronor.util.file.FileRegistryHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;

import org.apache.log4j.Logger;

/**
 * Builds a WebTrader party. Provides methods to add business protocols into the party.
 */
public class WebTraderPartyBuilder extends PartyBuilder<WebTraderParty> {
    /** This is the logger for the class WebtraderPartyBuilder. */
    private static final Logger logger = Logger.getLogger(WebTraderPartyBuilder.class);
    /**
     * Each builder added through newUserAccountBuilder becomes a user account when the party is
     * built; accounts are created in insertion order and the first failure stops the rest.
     */
    private Collection<WebTraderUserAccountBuilder> userAccountBuilders = new ArrayList<WebTraderUserAccountBuilder>();
    private String homeDirectory;
    private boolean requireApproval;
    private LocalParty sponsor;
    /**
     * Null until setTradingRestrictions is called, so that updateParty leaves the party's
     * restrictions alone; setTradingRestrictions maps null to an empty string.
     */
    private String tradingRestrictions;
    private boolean b2BiProcessing;

    /**
     * Default Constructor. Initializes the web trader without a name.
     */
    public WebTraderPartyBuilder() {
    }

    /**
     * Constructor. Initializes the web trader and its contacts.
     * 
     * @param partyName The name of the Web Trader
     * @param contacts The {@code List<Contact>} of contacts to associate with the Web Trader
     * @param notes The notes about the Web Trader
     * @param autoCloneNow Whether a clone request should be created and sent to the Data Store manager, possibly triggering the creation of a new group of related party objects
     */
    public WebTraderPartyBuilder(String partyName, List<Contact> contacts, String notes, boolean autoCloneNow) {
        setPartyName(partyName);
        setContacts(contacts);
        setNotes(notes);
        // The routing ID is derived from the party name, so it must be created after setPartyName.
        setRoutingId(createRoutingId());
        setAutocloneNow(autoCloneNow);
    }

    /**
     * Constructor. Initializes the web trader with its sponsor and home directory.
     * 
     * @param partyName The name of the Web Trader
     * @param sponsor The sponsor of the Web Trader being created
     * @param homeDirectory The root path of the Web Trader's file system
     * @param autoCloneNow Whether a clone request should be created and sent to the Data Store manager, possibly triggering the creation of a new group of related party objects
     */
    public WebTraderPartyBuilder(String partyName, LocalParty sponsor, String homeDirectory, boolean autoCloneNow) {
        setPartyName(partyName);
        // Same ordering rule: createRoutingId reads the name set on the line above.
        setRoutingId(createRoutingId());
        this.sponsor = sponsor;
        this.homeDirectory = homeDirectory;
        setAutocloneNow(autoCloneNow);
    }

    /**
     * Constructor. Initializes the web trader party, sponsor, and contacts.
     * 
     * @param partyName The name of the Web Trader
     * @param sponsorId The sponsor of the Web Trader being created
     * @param contacts The {@code List<Contact>} of contacts to associate with the Web Trader
     * @param autoCloneNow Whether a clone request should be created and sent to the Data Store manager, possibly triggering the creation of a new group of related party objects
     */
    public WebTraderPartyBuilder(String partyName, PartyId sponsorId, List<Contact> contacts, boolean autoCloneNow) {
        this(partyName, sponsorId, contacts, null, autoCloneNow);
    }

    /**
     * Constructor. Initializes the web trader party and sponsor.
     * 
     * @param partyName The name of the Web Trader
     * @param sponsorId The sponsor of the Web Trader being created
     * @param homeDirectory The home directory of the Web Trader
     * @param autoCloneNow Whether a clone request should be created and sent to the Data Store manager, possibly triggering the creation of a new group of related party objects
     */
    public WebTraderPartyBuilder(String partyName, PartyId sponsorId, String homeDirectory, boolean autoCloneNow) {
        this(partyName, sponsorId, null, homeDirectory, autoCloneNow);
    }

    /**
     * Constructor. Initializes the web trader party, sponsor, and contacts.
     * 
     * @param partyName The name of the Web Trader
     * @param sponsorId The sponsor of the Web Trader being created
     * @param contacts The {@code List<Contact>} of contacts to associate with the Web Trader
     * @param homeDirectory The home directory of the Web Trader
     * @param autoCloneNow Whether a clone request should be created and sent to the Data Store manager, possibly triggering the creation of a new group of related party objects
     */
    public WebTraderPartyBuilder(String partyName, PartyId sponsorId, List<Contact> contacts, String homeDirectory,
            boolean autoCloneNow) {
        // Populate contacts
        setContacts(contacts);
        // Set reference values
        setPartyName(partyName);
        setAutocloneNow(autoCloneNow);
        this.homeDirectory = homeDirectory;
        // Without a sponsor ID the sponsor stays null, which addSpecialPartyBits cannot accept
        // when approval is required.
        if (sponsorId != null && sponsorId.toString() != null) {
            try {
                Party party = PartyManagerFactory.getPartyManager().getPartyById(sponsorId);
                // An unknown ID or a non-local party is rejected through DBC.require, and lookup
                // failures are rethrown below as IllegalArgumentException.
                DBC.require(party != null && party.isLocal(),
                    "Party ID does not correspond to a local party.",
                    IllegalArgumentException.class); //$NON-NLS-1$
                sponsor = (LocalParty) party;
            } catch (PartyManagerException e) {
                throw new IllegalArgumentException("Could not resolve sponsor ID.", e); //$NON-NLS-1$
            }
        }
    }

    /**
     * Gets the Collection of UserAccountBuilders from this builder.
     * 
     * @return Collection of UserAccountBuilders
     */
    public Collection<WebTraderUserAccountBuilder> getUserAccountBuilders() {
        return userAccountBuilders;
    }

    /**
     * Creates a new UserAccountBuilder as a child of this builder.
     * 
     * @param userId the user name for this user account
     * @param password a clear text password for this useraccount
     * @return WebTraderUserAccountBuilder
     */
    public WebTraderUserAccountBuilder newUserAccountBuilder(String userId, String password) {
        WebTraderUserAccountBuilder userBuilder = new WebTraderUserAccountBuilder(userId, password, false);
        // Registering the child here is what makes addSpecialPartyBits create the account; the
        // returned builder can still be filled in until the party is built.
        userAccountBuilders.add(userBuilder);
        return userBuilder;
    }

    /**
     * Creates a new UserAccountBuilder as a child of this builder.
     * 
     * @param userId the user name for this user account
     * @param password an encrypted password for this user account
     * @return WebTraderUserAccountBuilder
     */
    public WebTraderUserAccountBuilder newUserAccountBuilder(String userId, Password password) {
        WebTraderUserAccountBuilder userBuilder = new WebTraderUserAccountBuilder(userId, password, false);
        userAccountBuilders.add(userBuilder);
        return userBuilder;
    }

    /**
     * Gets the local filesystem path that should be used as the web trader's home directory.
     * 
     * @return String
     */
    public String getHomeDirectory() {
        return homeDirectory;
    }

    /**
     * Sets the web trader's home directory.
     * 
     * @param homeDirectory the location on the filesystem for use by the web trader
     */
    public void setHomeDirectory(String homeDirectory) {
        this.homeDirectory = homeDirectory;
    }

    /**
     * Is this party going to require approval of its sponsor before being activated
     * 
     * @return boolean
     */
    public boolean isRequireApproval() {
        return requireApproval;
    }

    /**
     * Mark this party as requiring approval from its sponsor before being activated.
     * 
     * @param requireApproval Mark for or against
     */
    public void setRequireApproval(boolean requireApproval) {
        this.requireApproval = requireApproval;
    }

    /**
     * Gets the sponsor of the web trader being built.
     * 
     * @return LocalParty
     */
    public LocalParty getSponsor() {
        return sponsor;
    }

    /**
     * Sets the sponsor of this party.
     * 
     * @param sponsor Sponsoring party
     */
    public void setSponsor(LocalParty sponsor) {
        this.sponsor = sponsor;
    }

    /**
     * Sets the restrictions on where the party can trade.
     * <ul>
     * <li>"limitToSponsor" - web trader trades only with its Sponsor
     * <li>"default" - web trader trades with partners in communities where its Sponsor is a member
     * <li>"isSponsor" - web trader trades with partners in communities where its Sponsor is a member. In addition, the web trader
     * trades directly with users in the Cyclone server
     * <li>Defaults to "limitToSponsor"
     * </ul>
     * 
     * @param tradingRestrictions the item from the above enumeration describing the restrictions on where to trade
     */
    public void setTradingRestrictions(String tradingRestrictions) {
        if (tradingRestrictions == null) {
            // Keeps the field non-null; the empty value then falls back to sponsor-only trading in
            // processTradingRestrictions.
            tradingRestrictions = ""; //$NON-NLS-1$
        }
        this.tradingRestrictions = tradingRestrictions;
    }

    /**
     * @see PartyBuilder#createPartyObject()
     */
    @Override
    protected WebTraderParty createPartyObject() throws PartyBuilderException {
        try {
            // The license is checked before the party manager is asked for a new party object.
            if (!LicenseManager.getInstance().isWebTraderLicensed()) {
                throw new PartyBuilderException("Could not create a WebTrader party: feature not licensed."); //$NON-NLS-1$
            }
            return PartyManagerFactory.getPartyManager().createWebTraderParty();
        } catch (PartyManagerException e) {
            throw new PartyBuilderException(e);
        }
    }

    /**
     * Updates an existing web trader party with new contact information.
     * 
     * @param party The party to be updated
     * @throws PartyBuilderException thrown in case of some error
     */
    public void updateParty(WebTraderParty party) throws PartyBuilderException {
        EntityManager dsm = PersistenceUtil.currentEntityManager();
        // All changes below are made inside one transaction and committed together at the end.
        dsm.getTransaction().begin();
        boolean committed = false;
        try {
        // Only values set on the builder overwrite the party; a blank name or null fields leave
        // the existing values in place.
        if (!StringUtil.isNullEmptyOrBlank(getPartyName())) {
            party.setPartyName(getPartyName());
        }
        if (getRoutingId() != null) {
            party.addRoutingId(getRoutingId());
        }
        if (getContact() != null) {
            party.setContact(getContact());
        }
        if (getCountryCode() != null) {
            party.setCountryCode(getCountryCode());
        }
        if (tradingRestrictions != null) {
            processTradingRestrictions(party);
        }
        if (homeDirectory != null) {
            addBusinessProtocol(party);
        }
        if (sponsor != null) {
            party.setSponsor(sponsor);
        }
        // b2BiProcessing is a primitive with no unset state, so it is always copied, as false
        // unless setB2BiProcessing was called.
        party.setB2BiProcessing(b2BiProcessing);
        dsm.getTransaction().commit();
        committed = true;
        } finally {
            // Only a transaction whose commit was not reached is rolled back; after a nested
            // commit the caller's transaction is still active and must be left alone.
            if (!committed && dsm.getTransaction().isActive()) {
                dsm.getTransaction().rollback();
            }
        }
    }

    /**
     * Add specifics to the party as required by the sub class.
     * 
     * @throws PartyBuilderException if any of the sub-steps fail
     */
    @Override
    protected void addSpecialPartyBits() throws PartyBuilderException {
            // Add a user account to the party and create user root in the UserManager
            List<UserAccountBuilder> created = new ArrayList<UserAccountBuilder>();
            for (UserAccountBuilder b : userAccountBuilders) {
                try {
                    // Accounts are created before the party is persisted so that a failed persist
                    // can remove them again below.
                    b.createUserAccount();
                    created.add(b);
                    theParty.addUserId(b.getUserId());
                } catch (UserBuilderException ube) {
                    removeUserAccounts(created);
                    throw new PartyBuilderException(ube);
                }
            }

            // ensure the party's trading restrictions have been processed; if not, there's a chance
            // party will be set up with a higher level of trading freedom than the user expects.
            // unknown restrictions fall back to trading with the sponsor only
            processTradingRestrictions(theParty);

            theParty.setB2BiProcessing(b2BiProcessing);
            // The home directory must be resolved before addBusinessProtocol, which builds the
            // exchange point from it; a blank one is replaced by a unique default.
            if (StringUtil.isNullEmptyOrBlank(homeDirectory)) {
                homeDirectory = getDefaultWebTraderHomeDirectory(getPartyName());
            }

            // Create the business protocols, set up folders and persist
            addBusinessProtocol();

            EntityManager manager = PersistenceUtil.currentEntityManager();
            boolean committed = false;
            try {
                manager.getTransaction().begin();
                // Persisting, sponsor linking and fixed folder creation share one transaction and
                // commit together.
                manager.persist(theParty);
                // add to sponsor's list of pending parties if approval is required
                if (requireApproval) {
                    // Approval needs a sponsor; with requireApproval set and no sponsor this
                    // throws NullPointerException.
                    sponsor.addPendingParty(theParty);
                }

                theParty.setSponsor(sponsor);
                theParty.createFixedFolders(getUserId());

                manager.getTransaction().commit();
                committed = true;
            } catch (PersistenceException e) {
                // Undo the user accounts created above; failures while removing them are only
                // logged, so the PartyExistsException below is still thrown.
                removeUserAccounts(userAccountBuilders);
                // Every PersistenceException from the block above is reported as a duplicate party
                // name.
                throw new PartyExistsException("Could not create party because the party name already exists.", e); //$NON-NLS-1$
            } finally {
                // createParty's transaction is still active after the nested commit, so only a
                // commit that was not reached is rolled back.
                if (!committed && manager.getTransaction().isActive()) {
                    manager.getTransaction().rollback();
                }
            }

            // Notify user that this webtrader is pending approval
            if (requireApproval) {
                // Published only after the commit succeeded, so no registration event is raised
                // for a party that failed to persist.
                StringBuilder selfRegMessage = new StringBuilder();
                selfRegMessage.append("WebTrader \""); //$NON-NLS-1$
                selfRegMessage.append(getPartyName());
                selfRegMessage.append("\" has registered using sponsor \""); //$NON-NLS-1$
                selfRegMessage.append(sponsor.getPartyName());
                selfRegMessage.append("\" and is waiting to be approved."); //$NON-NLS-1$
                Event.publish(EventType.Administration_Configuration_Party_PartnerSelfRegistered,
                    new ExtendedEventContent("WebtraderSelfRegistration", selfRegMessage.toString())); //$NON-NLS-1$
            }
    }

    /**
     * Removes the user accounts of the given builders; a failure is only logged.
     */
    private void removeUserAccounts(Collection<? extends UserAccountBuilder> builders) {
        try {
            UserManager um = ProviderRegistry.getUserManager(CycloneApp.getInstance().getCookie(null, null));
            for (UserAccountBuilder b : builders) {
                um.removeUser(b.getUserId());
            }
        } catch (Exception ex) {
            logger.error(null, ex);
        }
    }

    /**
     * Adds a WebTrader transport protocol into the party and its respective exchange point.
     */
    private void addBusinessProtocol() {
        addBusinessProtocol(theParty);
    }

    /**
     * Adds a WebTrader transport protocol into the given party and its respective exchange point.
     * 
     * @param party The party to add the protocol to
     */
    private void addBusinessProtocol(WebTraderParty party) {
        // Create the exchange point
        WebTraderExchangePoint exchange = new WebTraderExchangePoint(homeDirectory);
        exchange.setEnabled(true);
        exchange.setDoBackup(true);
        // Fixed defaults for every new WebTrader exchange point: up to 3 retries and at most 10
        // concurrent connections.
        exchange.setRetries(3);
        exchange.setMaxConcurrentConnections(10);
        // The exchange point name is derived from the party name, so the party name must already
        // be set.
        ExchangePointManager.getInstance().populateExchangePointName(party.getPartyName(), exchange);

        RawMessageDelivery raw = new RawMessageDelivery();
        raw.setEnabled(true);
        raw.setExchangePoint(exchange);

        party.addBusinessProtocol(raw);
    }

    /**
     * Process the trading restrictions on the particular party. This allows us to securely set the trading restrictions for the
     * given party. See {@link #setTradingRestrictions(String)} for further information.
     * 
     * @param party The party to process the trading restrictions against
     */
    private void processTradingRestrictions(WebTraderParty party) {
        // determine where party is allowed to trade
        boolean tradeWithSponsorOnly = StringUtil.areEqual(tradingRestrictions, "limitToSponsor"); //$NON-NLS-1$ 
        boolean tradeWithCommunities = StringUtil.areEqual(tradingRestrictions, "default"); //$NON-NLS-1$
        boolean tradeWithCommunitiesAndBeASponsor = StringUtil.areEqual(tradingRestrictions, "isSponsor"); //$NON-NLS-1$

        // default restrictions ensure we have some rational behavior
        if (!tradeWithSponsorOnly && !tradeWithCommunities && !tradeWithCommunitiesAndBeASponsor) {
            // Any other value, including null and the empty string, falls back to sponsor-only
            // trading.
            tradeWithSponsorOnly = true;
        }

        // update restriction settings for the party
        party.setRestrictedTrading(tradeWithSponsorOnly);
        // Resulting flags (restrictedTrading, representsSponsor): "limitToSponsor" or any unknown
        // value gives (true, false), "default" gives (false, false), "isSponsor" gives (false,
        // true).
        party.setRepresentsSponsor(tradeWithCommunitiesAndBeASponsor);
    }

    /**
     * Gets a unique web trader file system home directory.
     * 
     * @param partnerName name of the party that will be using this directory
     * @return String
     */
    public static String getDefaultWebTraderHomeDirectory(String partnerName) {
        // Root directory for the webtraders inboxes
        File homeDir = FileRegistryHelper.getInstance().getWebtradersInboxDir(true);

        // Derive the directory name from the lower-cased alphanumeric characters of the partner name
        partnerName = StringUtil.removeNonAlphaNumericChars(partnerName.toLowerCase());
        // Requires a non-null partnerName. For an inbox root R and a name reduced to "acme", the
        // first candidate is R/acme.
        String path = homeDir.getPath() + File.separator + partnerName;

        try {
            // Append a counter until the path is not used by any webtrader exchange point
            Collection<String> wtExchangePointsUrls =
                ExchangePointManager.getInstance().getExchangePointsUrls(WebTraderExchangePoint.class);
            int counter = 1;
            String root = path;
            // Uniqueness is checked only against existing WebTrader exchange point URLs, not
            // against directories on disk. If R/acme and R/acme_1 are taken, R/acme_2 is returned.
            while (wtExchangePointsUrls.contains(path)) {
                if (logger.isInfoEnabled()) {
                    logger.info("path [" + path + "] already exists, adding uniqueness..."); //$NON-NLS-1$ //$NON-NLS-2$
                }
                path = root + "_" + counter++; //$NON-NLS-1$
            }
        } catch (ExchangePointManagerException e) {
            // On failure the base path is used without a suffix, so it may match another web
            // trader's directory.
            logger.warn("error retrieving all the webtrader exchange points, the resulting home directory may not be unique."); //$NON-NLS-1$  
        }

        // A directory that cannot be created is only logged; the path is returned either way.
        if (!new File(path).exists()) {
            // verify the directory can be created, if not, report the error
            if (!FileSystemClientUtil.createDirectoryWithRetries(new File(path))) {
                if (logger.isInfoEnabled()) {
                    logger.info("failure creating directory path: " + path); //$NON-NLS-1$
                }
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("returning webtrader home directory: " + path); //$NON-NLS-1$
        }
        return path;
    }

    /**
     * Create a default instance of a routingId. By default, the new routing id will use the webtrader name that has been set for
     * the party. However, we need to add in checks to verify that the routingId doesn't already exist. This loops until a unique
     * routingId name is provided
     * 
     * @return <CODE>RoutingId</CODE> object representing the newly created routing id
     */
    public RoutingId createRoutingId() {
        String name = getPartyName();

        // Returns null when there is no party name, for example after the default constructor, so
        // callers must allow for a missing routing ID.
        if (StringUtil.isNullEmptyOrBlank(name)) {
            return null;
        }

        // Filter out all non-alphabetic characters of the name
        StringBuilder buff = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);

            // Only letters are kept, so digits, spaces and punctuation are dropped: "Acme 2 Go"
            // becomes "AcmeGo".
            if (Character.isLetter(c)) {
                buff.append(c);
            }
        }
        name = buff.toString();

        // Last safety check of an empty name
        if (StringUtil.isNullEmptyOrBlank(name)) {
            // A name with no letters, such as "123", also yields null.
            return null;
        }

        // Verify this with the database
        int count = 0;
        String id = name;
        // Suffixes start at 1 with no separator: if "AcmeGo" exists, "AcmeGo1" is tried, then
        // "AcmeGo2".
        while (RoutingId.exists(id)) {
            id = name + Integer.toString(++count);
        }

        return new RoutingId(null, id);
    }

    /**
     * The value is applied both when the party is first built and in updateParty.
     */
    public void setB2BiProcessing(boolean b2biProcessing) {
        b2BiProcessing = b2biProcessing;
    }
}
