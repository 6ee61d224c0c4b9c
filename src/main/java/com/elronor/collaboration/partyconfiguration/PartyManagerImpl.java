package com.elronor.collaboration.partyconfiguration;

import com.dalrolia.util.StringUtil;
import com.elronor.clustercontroller.license.LicenseManager;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.BusinessProtocolId;
import com.elronor.collaboration.Category;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.LocalPeerParty;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.PartyId;
import com.elronor.collaboration.RemoteParty;
import com.elronor.collaboration.RemotePeerParty;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.WebTraderParty;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.DataStoreUtil;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.apache.log4j.Logger;
import org.apache.openjpa.persistence.ArgumentException;

/**
 * Manager used for creating and looking up all types of Party objects.
 * A party represents a local party or a remote party.
 * <p>
 * Local and remote refer to the endpoints in the communication transaction:<br>
 * Local - the org where the Party object is being created.<br>
 * Remote - The remote or endpoint org where messages are being sent to.<br>
 * Local Peer Org - a local party flagged as a peer
 */
public class PartyManagerImpl implements PartyManager
{
    /**
     * Class logger
     */
    private static final Logger logger = Logger.getLogger(PartyManagerImpl.class);

    /**
     * A cache of party ids. The key is formed from ROUTING_ID_CACHE_KEY with the routing
     * identifier type and the routing identifier value.
     */
    private static final Map<String, DataStoreIdentity<Party>> partyCache = Collections.synchronizedMap(new HashMap<String, DataStoreIdentity<Party>>());

    /**
     * The format used to build keys for the partyCache
     */
    private static final String ROUTING_ID_CACHE_KEY = "Type:%s-RoutingId:%s";

    /**
     * Constructor.
     */
    protected PartyManagerImpl()
    {
    }

    /**
     * Creates a new local party, or organization, with its PSEs initialized.
     * This represents your organization.
     * 
     * @return a new local party
     */
    @Override
    public LocalParty createLocalParty()
    {
        // Local parties get their PSEs set up at creation. The remote factories below make no such
        // call, so a remote party starts without that setup.
        LocalParty party = new LocalParty();
        party.initPses();
        return party;
    }

    /**
     * Creates a new local peer party with its PSEs initialized.
     * 
     * @return LocalPeerParty a local peer organization
     */
    @Override
    public LocalPeerParty createLocalPeerParty()
    {
        LocalPeerParty party = new LocalPeerParty();
        party.initPses();
        return party;
    }

    /**
     * Creates a new remote party, or organization. This
     * represents a trading partner organization.
     * 
     * @return a new remote party
     */
    @Override
    public RemoteParty createRemoteParty()
    {
        // Unlike createLocalParty and createLocalPeerParty, no initPses call is made here.
        return new RemoteParty();
    }

    /**
     * Creates a new remote peer party, or organization.
     * 
     * @return a new remote peer party
     */
    @Override
    public RemotePeerParty createRemotePeerParty()
    {
        return new RemotePeerParty();
    }

    /**
     * @see com.elronor.collaboration.partyconfiguration.PartyManager#createWebTraderParty()
     */
    @Override
    public WebTraderParty createWebTraderParty() throws PartyManagerException
    {
        // The license is checked on every call. Without it the caller always gets
        // PartyManagerException, never a party and never null.
        if (LicenseManager.getInstance().isWebTraderLicensed())
        {
            return new WebTraderParty();
        }
        else
        {
            throw new PartyManagerException("Could not create a WebTrader party: feature not licensed.");
        }
    }

    /**
     * Returns null when no party owns the routing ID. No type is passed on, so an alias of any
     * type whose id equals routingId can match.
     */
    @Override
    public PartyId getPartyId(String routingId) throws PartyManagerException
    {
        // Thrown outside the try, so callers see the IllegalArgumentException itself, not one
        // wrapped in PartyManagerException.
        if ((routingId == null) || (routingId.length() == 0))
        {
            throw new IllegalArgumentException("routingId cannot be null or empty");
        }

        PartyId partyId = null;
        try
        {
            Party party = getPartyByRoutingId(routingId);

            if (null != party)
            {
                partyId = party.getId();
            }

        }
        catch (Exception ex)
        {
            // A PartyManagerException from the lookup is wrapped again here, so its message
            // appears nested inside this one.
            throw new PartyManagerException(String.format("Error getting party ID for routing ID: %s; %s", routingId,
                    ex.toString()), ex);
        }

        return partyId;

    }

    /**
     * Returns null when WebTrader is unlicensed, when userId is null or empty, or when nothing
     * matches. Only a duplicate match or a query failure throws.
     */
    @Override
    public WebTraderParty getWebTraderByUser(String userId) throws PartyManagerException
    {
        // If WebTrader isn't licensed, just return null
        if (!LicenseManager.getInstance().isWebTraderLicensed())
        {
            return null;
        }

        WebTraderParty party = null;
        List<WebTraderParty> webTraderParty = null;
        if (!StringUtil.isNullOrEmpty(userId))
        {
            try
            {
                // The parameter is lower-cased, so "Alice" and "alice" look up the same party.
                TypedQuery<WebTraderParty> query = getEntityManager().createNamedQuery(
                        "WTParty.findWebTraderPartyFromUserId", WebTraderParty.class);
                // Query with the lower-cased user ID
                query.setParameter("userId", userId.toLowerCase());
                webTraderParty = query.getResultList();
                // More than one match is treated as an error

                if (webTraderParty.size() == 0)
                {
                    return null;
                }
                // This throw sits inside the try, so the catch below wraps it. The caller's
                // message then starts with "Error getting party for user ID" and carries the
                // duplicate text after it.
                if (webTraderParty.size() > 1)
                {
                    throw new PartyManagerException("Duplicate Web Trader userId detected! UserId: " + userId);
                }
                party = webTraderParty.get(0);
            }
            catch (Exception ex)
            {
                throw new PartyManagerException("Error getting party for user ID: " + userId + "; " + ex.toString(),
                        ex);
            }
        }
        return party;
    }

    /**
     * Gets the party specified by the party identifier.
     * 
     * @param partyId The party identifier.
     * @return the Party.
     * @throws PartyManagerException if an error occurs.
     */
    @Override
    public Party getPartyById(PartyId partyId) throws PartyManagerException
    {
        // A null id returns null here instead of throwing. The default-getter methods below reject
        // a null partyId before they call this.
        if (partyId == null || (partyId.toString()) == null)
        {
            return null;
        }

        Party party = null;
        try
        {
            DataStoreIdentity<Party> oid = partyId.toDataStoreIdentity();
            // An id that yields no data store identity is treated as not found, not as an error.
            party = (oid == null) ? null : getEntityManager().find(Party.class, oid.getObjectId());
        }
        catch (Exception ex)
        {
            throw new PartyManagerException(String.format("Error getting party for party ID: %s; %s",
                    partyId.toString(), ex.toString()), ex);
        }

        return party;

    }

    /**
     * Results are kept in the static partyCache, which every instance shares. For example, type
     * "ABC" with id "123" gives the key "Type:ABC-RoutingId:123"; a null type gives
     * "Type:-RoutingId:123".
     */
    @Override
    public Party getPartyByRoutingId(String routingIdType, String routingId) throws PartyManagerException
    {
        // A null or empty routing ID returns null without touching the cache or the store.
        if (StringUtil.isNullOrEmpty(routingId))
        {
            return null;
        }
        try
        {
            String key = String.format(ROUTING_ID_CACHE_KEY, StringUtil.emptyIfNull(routingIdType), routingId);
            DataStoreIdentity<Party> partyId = partyCache.get(key);
            if (logger.isDebugEnabled())
            {
                logger.debug("partyCache.get(\"" + key + "\") = " + partyId);
            }

            Party party;
            if (partyId != null)
            {
                // A cached identity is checked against the store again. If no party comes back,
                // the lookup falls through to a fresh query.
                party = partyId.find(getEntityManager());
                if (party != null)
                {
                    return party;
                }
            }

            party = findPartyByRoutingIdAndType(routingIdType, routingId);
            // Only hits are cached; a miss queries the store again on the next call.
            if (party != null)
            {
                // put returns the identity it replaced, which is logged below so an overwritten
                // entry can be seen.
                DataStoreIdentity<Party> previousId = partyCache.put(key,
                        DataStoreIdentity.getDataStoreIdentity(party));
                if (logger.isDebugEnabled())
                {
                    logger.debug("partyCache.put(\"" + key + "\", " + party.getIdentity() + ") = " + previousId);
                }
            }
            return party;
        }
        catch (Exception ex)
        {
            throw new PartyManagerException(String.format(
                    "Error getting party for routing ID: '%s', Type: '%s'; %s",
                    routingId, routingIdType, ex.toString()), ex);
        }
    }

    /**
     * Looks up the party associated with the provided routing ID and its routing ID type.
     * 
     * @param routingIdType  the type of routing ID that we're looking for.
     * @param routingId      the routing ID that we're looking for.
     * @return the Party associated with that routing ID.
     */
    private Party findPartyByRoutingIdAndType(String routingIdType, String routingId)
    {
        EntityManager manager = getEntityManager();
        LegacyQuery<Party> query = PersistenceUtil.createLegacyQuery(manager, Party.class);
        // Binds the variable routingId to each element of the party's aliases. The conditions
        // below apply to that alias.
        query.appendCollectionContainsVariable("aliases", RoutingId.class, "routingId");
        query.appendAnd();
        // The outer block keeps the OR inside the AND. Without it, the prefixed-id branch would
        // stand outside the alias condition.
        query.appendBeginBlock();

        // Match the routing ID under the given type, or the routing ID carrying the type as a prefix.
        query.appendBeginBlock();
        query.appendEQ("routingId.type", StringUtil.emptyIfNull(routingIdType));
        query.appendAnd();
        query.appendEQ("routingId.id", routingId);
        query.appendEndBlock();
        query.appendOr();
        // The second form is the type written in front of the id. Type "ABC" with id "123" also
        // matches an alias whose id is "ABC123". With a null type this branch is plain id "123",
        // with no type check.
        query.appendEQ("routingId.id", StringUtil.emptyIfNull(routingIdType) + routingId);

        query.appendEndBlock();

        query.setPinToCache(true);

        try
        {
            // On ArgumentException the same query runs once more after 500 ms. A second failure
            // goes to the caller unchanged.
            return query.findFirst();
        }
        catch (ArgumentException ae)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("Caught argument exception. Retrying query...");
            }
            try
            {
                // An interrupt only ends the wait early; the retry still runs.
                Thread.sleep(500);
            }
            catch (InterruptedException ie)
            {
            }
            
            return query.findFirst();
        }
    }

    /**
     * Removes the party from cache.
     * 
     * @param routingId the routingId that will be removed.
     * @param routingIdType the type of the routingId being removed
     */
    @Override
    public void removeFromCache(String routingId, String routingIdType)
    {
        // Remove the entry keyed with the given type
        String key = String.format(ROUTING_ID_CACHE_KEY, StringUtil.emptyIfNull(routingIdType), routingId);
        // Keys are built exactly as in getPartyByRoutingId, so the format and the emptyIfNull call
        // must stay in step with it. Type "ABC" with id "123" removes "Type:ABC-RoutingId:123", or
        // else "Type:-RoutingId:123".
        DataStoreIdentity<Party> partyId = partyCache.remove(key);

        // Remove the entry keyed with an empty type too: a lookup without a type finds an alias of
        // any type, so it may have cached the party under that key as well. With a null or empty
        // type both keys are the same, so this second remove finds nothing new.
        String untypedKey = String.format(ROUTING_ID_CACHE_KEY, "", routingId);
        DataStoreIdentity<Party> untypedPartyId = partyCache.remove(untypedKey);

        if (logger.isDebugEnabled())
        {
            logger.debug("partyCache.remove(\"" + key + "\") = " + partyId);
            logger.debug("partyCache.remove(\"" + untypedKey + "\") = " + untypedPartyId);
        }
    }

    /**
     * Gets the party specified by the routing identifier, without a routing ID type.
     * 
     * @param routingId The routing identifier.
     * @return the Party.
     * @throws PartyManagerException if an error occurs.
     */
    @Override
    public Party getPartyByRoutingId(String routingId) throws PartyManagerException
    {
        // Passes a null type, which becomes "" both in the cache key and in the query.
        return getPartyByRoutingId(null, routingId);
    }

    /**
     * Gets the party specified by the routing identifier.
     * 
     * @param routingId The routing identifier
     * @return the Party.
     * @throws PartyManagerException if an error occurs.
     */
    @Override
    public Party getPartyByRoutingId(RoutingId routingId) throws PartyManagerException
    {
        // Only the id is used. The RoutingId's own type is not passed on, so an alias of any type
        // with this id can match.
        return (routingId == null || routingId.getId() == null) ? null : getPartyByRoutingId(routingId.getId());
    }

    /**
     * Get a party using the party name as the lookup.
     * 
     * @param name specifies the party Name for the party being searched for
     * @return the Party corresponding to the party Name passed is, or null if
     *         one wasn't found
     * @throws PartyManagerException if an exception occurred looking up the party
     */
    @Override
    public Party getPartyByName(String name) throws PartyManagerException
    {
        // Thrown outside the try, so it is not wrapped in PartyManagerException.
        if ((name == null) || (name.length() == 0))
        {
            throw new IllegalArgumentException("Party name cannot be null or empty");
        }

        try
        {
            EntityManager manager = getEntityManager();
            LegacyQuery<Party> query = PersistenceUtil.createLegacyQuery(manager, Party.class);
            query.appendEQ("partyName", name);
            query.setPinToCache(true);
            return query.findFirst();
        }
        catch (Exception ex)
        {
            throw new PartyManagerException("Error getting party for party name: " + name + "; " + ex.toString(),
                    ex);
        }
    }

    /**
     * Returns true if we don't find a party with the new party name passed in other than the party passed.
     *
     * @param partyToRename the party being renamed
     * @param newPartyName specifies the party Name for the party being searched for
     * @return true if the party can be renamed to the provided name without conflict, otherwise false
     * @throws PartyManagerException if an exception occurred looking up the party
     */
    @Override
    public boolean canRenamePartyToName(Party partyToRename, String newPartyName) throws PartyManagerException
    {
        if ((newPartyName == null) || (newPartyName.length() == 0))
        {
            throw new IllegalArgumentException("Party name cannot be null or empty");
        }
        
        if (partyToRename == null)
        {
            throw new IllegalArgumentException("Party cannot be null");
        }

        try
        {
            EntityManager manager = getEntityManager();
            LegacyQuery<Party> query = PersistenceUtil.createLegacyQuery(manager, Party.class);
            query.appendEQ("partyName", newPartyName);
            query.appendAnd();
            // Excludes the party itself, so keeping its current name returns true. Any other party
            // that already has the name makes this return false.
            query.appendNE("jpaId", partyToRename.getJpaId());
            Party party = query.findFirst();

            return (party == null);
        }
        catch (Exception ex)
        {
            throw new PartyManagerException(
                          "Error getting party for party name: " + newPartyName + "; " + ex.toString(),
                          ex);
        }
    }

    /**
     * Gets the collection of parties associated with the specified
     * {@link com.elronor.collaboration.Category}.
     * 
     * @param category The category.
     * @return the collection of parties.
     * @throws PartyManagerException if an error occurs.
     */
    @Override
    public Collection getPartiesByCategory(Category category) throws PartyManagerException
    {
        if (category == null)
        {
            throw new IllegalArgumentException("category is null");
        }

        Collection<Party> parties;
        try
        {
            EntityManager manager = getEntityManager();
            LegacyQuery<Party> query = PersistenceUtil.createLegacyQuery(manager, Party.class);
            // Matches parties whose categories collection contains this category.
            query.appendCollectionContains("categories", category);

            parties = query.execute();
        }
        catch (Exception ex)
        {
            throw new PartyManagerException(String.format("Error getting parties for category: %s; %s",
                    category.toString(), ex.toString()), ex);

        }

        return parties;

    }

    /**
     * Runs the given party query.
     * 
     * @param query The query to execute.
     * @return the collection of parties found by the query.
     * @throws PartyManagerException if an error occurs.
     */
    @Override
    public Collection getPartiesByCustomQuery(LegacyQuery query) throws PartyManagerException
    {
        // There is no null check and no wrapping. A null query throws NullPointerException, and
        // query errors reach the caller exactly as thrown.
        return query.execute();
    }

    /**
     * cursor and max go straight to LegacyQuery, which sets their meaning and limits.
     */
    @Override
    public Collection getPartiesByCustomQuery(LegacyQuery query, int cursor, int max) throws PartyManagerException
    {
        return query.execute(cursor, max);
    }

    /**
     * Creates a new query on the Party object.
     * This call is paired with {@link #getPartiesByCustomQuery(LegacyQuery)}.
     * 
     * @see #getPartiesByCustomQuery(LegacyQuery)
     * @return partyQuery
     */
    @Override
    public LegacyQuery createPartyQuery()
    {
        // Built on the entity manager that is current when this is called.
        return PersistenceUtil.createLegacyQuery(this.getEntityManager(), Party.class);
    }

    /**
     * Gets the party associated with the specified
     * {@link com.elronor.collaboration.BusinessProtocol} id.
     * 
     * @param businessProtocolId The business protocol's id.
     * @return the Party associated with the business protocol.
     * @throws PartyManagerException if an error occurs.
     */
    @Override
    public Party getPartyByBusinessProtocol(BusinessProtocolId businessProtocolId) throws PartyManagerException
    {
        if (businessProtocolId == null)
        {
            throw new IllegalArgumentException("businessProtocolId cannot be null or empty");
        }

        Party party = null;
        try
        {
            EntityManager manager = getEntityManager();
            LegacyQuery<BusinessProtocol> query = PersistenceUtil.createLegacyQuery(manager, BusinessProtocol.class);
            // The id is matched by its string form.
            query.appendEQ("id", businessProtocolId.toString());

            BusinessProtocol bp = query.findFirst();
            party = (bp == null) ? null : bp.getOwningParty();
        }
        catch (Exception ex)
        {
            throw new PartyManagerException(String.format(
                    "Error getting parties for business protocol ID: %s; %s", businessProtocolId
                            .toString(), ex.toString()), ex);
        }

        return party;
    }

    /**
     * Gets the collection of parties associated with the specified
     * business protocol type.
     *
     * @param businessProtocolType The business protocol type.
     * @return the collection of owning parties.
     * @throws PartyManagerException if an error occurs.
     */
    @Override
    public Collection getPartiesByBusinessProtocol(String businessProtocolType)
        throws PartyManagerException
    {
        // Only null is rejected. An empty type still runs the query and returns whatever matches.
        if (businessProtocolType == null)
        {
            throw new IllegalArgumentException("businessProtocolType cannot be null or empty");
        }

        List<Party> parties = new ArrayList<Party>();
        try
        {
            EntityManager manager = getEntityManager();
            LegacyQuery<BusinessProtocol> query = PersistenceUtil.createLegacyQuery(manager, BusinessProtocol.class);
            query.appendEQ("type", businessProtocolType);

            Collection<BusinessProtocol> bps = query.execute();
            for (BusinessProtocol bp : bps)
            {
                // One entry is added per protocol, so a party owning several protocols of this
                // type appears several times. The returned list is never null.
                parties.add(bp.getOwningParty());
            }
        }
        catch (Exception ex)
        {
            throw new PartyManagerException(String.format("Error getting parties for business protocol type: %s; %s",
                    businessProtocolType, ex.toString()), ex);
        }

        return parties;
    }

    /**
     * Gets a collection of all parties.
     * 
     * @return a collection of parties.
     * @throws PartyManagerException if an error occurs
     */
    @Override
    public Collection<Party> getAllParties() throws PartyManagerException
    {
        try
        {
            EntityManager manager = getEntityManager();
            LegacyQuery<Party> query = PersistenceUtil.createLegacyQuery(manager, Party.class);

            return query.execute();
        }
        catch (Exception ex)
        {
            throw new PartyManagerException("Error getting collection of all parties; " + ex.toString(), ex);
        }
    }

    /**
     * Gets a collection of enabled parties.
     * 
     * @return a collection of enabled parties.
     * @throws PartyManagerException if an error occurs
     */
    @Override
    public Collection getEnabledParties() throws PartyManagerException
    {
        try
        {
            EntityManager manager = getEntityManager();
            LegacyQuery<Party> query = PersistenceUtil.createLegacyQuery(manager, Party.class);
            query.appendEQ("enabled", true);

            return query.execute();
        }
        catch (Exception ex)
        {
            throw new PartyManagerException("Error getting collection of enabled parties; " + ex.toString(), ex);
        }
    }

    /**
     * Gets a collection of disabled parties.
     * 
     * @return a collection of disabled parties.
     * @throws PartyManagerException if an error occurs
     */
    @Override
    public Collection getDisabledParties() throws PartyManagerException
    {
        try
        {
            EntityManager manager = getEntityManager();
            LegacyQuery<Party> query = PersistenceUtil.createLegacyQuery(manager, Party.class);
            query.appendEQ("enabled", false);

            return query.execute();
        }
        catch (Exception ex)
        {
            throw new PartyManagerException("Error getting collection of disabled parties; " + ex.toString(), ex);
        }
    }

    /**
     * Gets a collection of local parties, including the peer
     * parties.
     * 
     * @return a collection of local parties.
     * @throws PartyManagerException if an error occurs
     */
    @Override
    public Collection<LocalParty> getLocalParties() throws PartyManagerException
    {
        // true keeps peers; getNonPeerLocalParties passes false.
        return getLocalParties(true);
    }

    /**
     * Gets the local peer party.
     *
     * @return the local peer party.
     * @throws PartyManagerException if an error occurs
     */
    @Override
    public LocalPeerParty getLocalPeerParty() throws PartyManagerException
    {
        try
        {
            EntityManager manager = getEntityManager();
            LegacyQuery<LocalPeerParty> query = PersistenceUtil.createLegacyQuery(manager, LocalPeerParty.class);
            // Any failure from findOnly comes back wrapped in PartyManagerException.
            return query.findOnly();
        }
        catch (Exception ex)
        {
            throw new PartyManagerException("Error getting local peer party; " + ex, ex);
        }
    }

    /**
     * Gets a collection of local parties, excluding the peer
     * parties.
     * 
     * @return a collection of local parties.
     * @throws PartyManagerException if an error occurs
     */
    @Override
    public Collection getNonPeerLocalParties() throws PartyManagerException
    {
        return getLocalParties(false);
    }

    private Collection<LocalParty> getLocalParties(boolean includePeers) throws PartyManagerException
    {
        try
        {
            EntityManager manager = getEntityManager();
            LegacyQuery<LocalParty> query = PersistenceUtil.createLegacyQuery(manager, LocalParty.class);
            if (!includePeers)
            {
                // Without this filter peers are included. The filter is the only difference
                // between the two public variants.
                query.appendEQ("isPeer", Boolean.FALSE);
            }

            return query.execute();
        }
        catch (Exception ex)
        {
            throw new PartyManagerException("Error getting collection of local parties; " + ex.toString(), ex);
        }
    }

    /**
     * Gets a sorted collection of local parties, including the peer parties.
     * 
     * @param sortBy the attribute to sort by
     * @param ascending indicates the sort order
     * @return a sorted collection of local parties.
     * @throws PartyManagerException if an error occurs
     */
    @Override
    public Collection getLocalParties(int sortBy, boolean ascending) throws PartyManagerException
    {
        return getLocalParties(sortBy, ascending, true);
    }

    /**
     * Gets a sorted collection of local parties, excluding the peer parties.
     * 
     * @param sortBy the attribute to sort by
     * @param ascending indicates the sort order
     * @return a sorted collection of local parties.
     * @throws PartyManagerException if an error occurs
     */
    @Override
    public Collection getNonPeerLocalParties(int sortBy, boolean ascending) throws PartyManagerException
    {
        return getLocalParties(sortBy, ascending, false);
    }

    /**
     * @param sortBy the attribute to sort by; only 0 (party name) is supported
     * @param ascending indicates the sort order
     * @param includePeers whether peer parties are included
     * @return a sorted collection of local parties
     * @throws PartyManagerException if an error occurs or the sort key is unsupported
     */
    private Collection getLocalParties(int sortBy, boolean ascending, boolean includePeers)
            throws PartyManagerException
    {
        try
        {
            EntityManager manager = getEntityManager();
            LegacyQuery<LocalParty> query = PersistenceUtil.createLegacyQuery(manager, LocalParty.class);
            if (!includePeers)
            {
                query.appendEQ("isPeer", Boolean.FALSE);
            }

            List list;
            // Only sort key 0 (party name) is supported. Any other value throws inside the try, so
            // the caller gets it wrapped as "Error getting collection of local parties; ..."
            // around the "Unsupported sort key" message.
            switch (sortBy)
            {
                case 0:
                    String attribute = "partyName";
                    if (ascending)
                    {
                        query.appendAscendingOrder(attribute);
                    }
                    else
                    {
                        query.appendDescendingOrder(attribute);
                    }
                    list = query.execute();
                    break;
                default:
                    throw new PartyManagerException("Unsupported sort key: " + sortBy);
            }
            return list;
        }
        catch (Exception ex)
        {
            throw new PartyManagerException("Error getting collection of local parties; " + ex.toString(), ex);
        }
    }

    /**
     * Gets a collection of remote parties, including peers.
     * 
     * @return a collection of remote parties.
     * @throws PartyManagerException if an error occurs
     */
    @Override
    public Collection getRemoteParties() throws PartyManagerException
    {
        return getRemoteParties(true, false);
    }

    /**
     * Gets a collection of remote parties, excluding peers.
     * 
     * @return a collection of remote parties.
     * @throws PartyManagerException if an error occurs
     */
    @Override
    public Collection getNonPeerRemoteParties() throws PartyManagerException
    {
        return getRemoteParties(false, false);
    }

    /**
     * includePeers controls the isPeer filter. includeWebtraders has effect only when WebTrader is
     * licensed.
     */
    private Collection getRemoteParties(boolean includePeers, boolean includeWebtraders)
            throws PartyManagerException
    {
        try
        {
            EntityManager manager = getEntityManager();
            LegacyQuery query;

            // WebTrader parties are added only when requested and licensed. Otherwise the query
            // falls back to remote parties only, without any error.
            if (includeWebtraders && LicenseManager.getInstance().isWebTraderLicensed())
            {
                query = PersistenceUtil.createLegacyQuery(manager, Party.class);
                // The OR is kept in a block so that the isPeer filter added below applies to both
                // class names.
                query.appendBeginBlock();
                // Matches the exact stored class names of RemoteParty and WebTraderParty.
                query.appendEQ("className", RemoteParty.class.getName());
                query.appendOr();
                query.appendEQ("className", WebTraderParty.class.getName());
                query.appendEndBlock();
            }
            else
            {
                query = PersistenceUtil.createLegacyQuery(manager, RemoteParty.class);
            }
            // Every branch sorts by party name, ascending.
            query.appendAscendingOrder("partyName");
            if (!includePeers)
            {
                query.appendEQ("isPeer", Boolean.FALSE);
            }

            return query.execute();
        }
        catch (Exception ex)
        {
            throw new PartyManagerException("Error getting collection of remote parties; " + ex.toString(), ex);
        }
    }

    @Override
    public long getNumberOfRemoteParties() throws PartyManagerException
    {
        try
        {
            EntityManager manager = getEntityManager();
            // Counts RemoteParty table records instead of loading the parties.
            return DataStoreUtil.getTableRecordCount(manager, RemoteParty.class);
        }
        catch (Exception ex)
        {
            throw new PartyManagerException("Error getting number of remote parties; " + ex.toString(), ex);
        }
    }

    /**
     * Gets a collection of remote parties, including peers and web traders.
     * 
     * @return a collection of remote parties.
     * @throws PartyManagerException if an error occurs
     */
    @Override
    public Collection getRemoteAndWebtraderParties() throws PartyManagerException
    {
        return getRemoteParties(true, true);
    }

    /**
     * Gets a collection of web trader parties; empty if WebTrader isn't licensed.
     * 
     * @return a collection of web trader parties.
     * @throws PartyManagerException if an error occurs
     */
    @Override
    public Collection getWebTraderParties() throws PartyManagerException
    {
        // Starts empty, so an unlicensed install gets an empty collection, never null.
        Collection<WebTraderParty> parties = new ArrayList<WebTraderParty>();
        try
        {
            if (LicenseManager.getInstance().isWebTraderLicensed())
            {
                EntityManager manager = getEntityManager();
                LegacyQuery<WebTraderParty> query = PersistenceUtil.createLegacyQuery(manager, WebTraderParty.class);
                query.appendAscendingOrder("partyName");
                parties = query.execute();
            }

            return parties;
        }
        catch (Exception ex)
        {
            throw new PartyManagerException("Error getting collection of web trader parties; " + ex.toString(), ex);
        }
    }

    /**
     * Gets the default business protocol of the specified party.
     * 
     * @param partyId The party's id.
     * @return the default business protocol.
     * @throws PartyManagerException if an error occurs.
     */
    @Override
    public BusinessProtocol getDefaultBusinessProtocol(PartyId partyId) throws PartyManagerException
    {
        if (partyId == null)
        {
            throw new IllegalArgumentException("partyId is null");
        }

        BusinessProtocol bp = null;
        try
        {
            // A missing party yields null rather than an exception. Lookup failures arrive here
            // already wrapped and are wrapped again.
            Party party = getPartyById(partyId);
            if (party != null)
            {
                // Null when the party has no default protocol. A protocol that is found is
                // refreshed before it is returned.
                bp = party.getDefaultBusinessProtocol();
                if (bp != null)
                {
                    bp.refresh();
                }
            }
        }
        catch (Exception ex)
        {
            throw new PartyManagerException(String.format(
                    "Error getting default business protocol for party ID: %s; %s", partyId
                            .toString(), ex.toString()), ex);
        }

        return bp;
    }

    /**
     * Gets a business protocol specified by id.
     * 
     * @param businessProtocolId The business protocol's id.
     * @return the business protocol specified by id.
     * @throws PartyManagerException if an error occurs.
     */
    @Override
    public BusinessProtocol getBusinessProtocol(BusinessProtocolId businessProtocolId)
            throws PartyManagerException
    {
        if (businessProtocolId == null)
        {
            throw new IllegalArgumentException("businessProtocolId is null");
        }

        BusinessProtocol bp = null;
        try
        {
            EntityManager manager = getEntityManager();
            LegacyQuery<BusinessProtocol> query = PersistenceUtil.createLegacyQuery(manager, BusinessProtocol.class);
            query.appendEQ("id", businessProtocolId.toString());

            bp = query.findFirst();
            // Refreshed before it is returned, as in getDefaultBusinessProtocol.
            if (bp != null)
            {
                bp.refresh();
            }
        }
        catch (Exception ex)
        {
            throw new PartyManagerException(String.format(
                    "Error getting business protocol for business protocol ID: %s; %s",
                    businessProtocolId.toString(), ex.toString()), ex);
        }

        return bp;
    }

    /**
     * Gets the default routing id of the specified party.
     * 
     * @param partyId The party's id.
     * @return the default routing id.
     * @throws PartyManagerException if an error occurs.
     */
    @Override
    public RoutingId getDefaultRoutingId(PartyId partyId) throws PartyManagerException
    {
        if (partyId == null)
        {
            throw new IllegalArgumentException("partyId is null");
        }

        RoutingId id = null;
        try
        {
            // Null when no party has this id. The two certificate getters below behave the same
            // way.
            Party party = getPartyById(partyId);
            if (party != null)
            {
                id = party.getDefaultRoutingId();
            }
        }
        catch (Exception ex)
        {
            throw new PartyManagerException(String.format(
                    "Error getting default routing ID for party ID: %s; %s", partyId.toString(),
                    ex.toString()), ex);
        }

        return id;
    }

    /**
     * Gets the default encryption certificate of the specified party.
     * 
     * @param partyId The party's id.
     * @return the default encryption certificate id.
     * @throws PartyManagerException if an error occurs.
     */
    @Override
    public CertificateId getDefaultEncryptionCertificate(PartyId partyId) throws PartyManagerException
    {
        if (partyId == null)
        {
            throw new IllegalArgumentException("partyId is null");
        }

        CertificateId id = null;
        try
        {
            Party party = getPartyById(partyId);
            if (party != null)
            {
                id = party.getDefaultEncryptionCert();
            }
        }
        catch (Exception ex)
        {
            throw new PartyManagerException(String.format(
                    "Error getting default encryption certificate for party ID: %s; %s", partyId.toString(),
                    ex.toString()), ex);
        }

        return id;
    }

    /**
     * Gets the default signing certificate of the specified party.
     * 
     * @param partyId The party's id.
     * @return the default signing certificate id.
     * @throws PartyManagerException if an error occurs.
     */
    @Override
    public CertificateId getDefaultSigningCertificate(PartyId partyId) throws PartyManagerException
    {
        if (partyId == null)
        {
            throw new IllegalArgumentException("partyId is null");
        }

        CertificateId id = null;
        try
        {
            Party party = getPartyById(partyId);
            if (party != null)
            {
                id = party.getDefaultSigningCert();
            }
        }
        catch (Exception ex)
        {
            throw new PartyManagerException(String.format(
                    "Error getting default signing certificate for party ID: %s; %s", partyId
                            .toString(), ex.toString()), ex);
        }

        return id;
    }

    /**
     * Package-private. Each call asks PersistenceUtil for the entity manager current at that
     * moment, so the instance holds no persistence state beyond the static cache.
     */
    EntityManager getEntityManager()
    {
        return PersistenceUtil.currentEntityManager();
    }
}
