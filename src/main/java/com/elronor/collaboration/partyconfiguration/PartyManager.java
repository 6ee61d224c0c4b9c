package com.elronor.collaboration.partyconfiguration;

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
import com.elronor.persistence.LegacyQuery;

import java.util.Collection;

/**
 * Top level interface for a PartyManager.
 * <p/>
 * This interface includes multiple different query methods since it is often
 * necessary to query for collaborationIds of different flavors of Parties such
 * as local, remote or peerParties.
 * <p/>
 * There are several methods in this interface that allow you to
 * retrieve parties by name, routing id or business protocol collaborationId. You may also
 * run a custom <code>LegacyQuery</code> created with <code>createPartyQuery</code>.
 * <p/>
 * When using this class, assume the PartyId of a party to be something that you can references
 * parties by. You may place party Ids in data structures, stored them, or compare
 * them for equality.  You must however remember that Party Ids are values that
 * reference a physical database instance of your local Party, so they are only
 * valid on the CoreServer that they were generated on.
 */
public interface PartyManager {

    /**
     * Instructs the party manager to return a sorted Collection of Party objects
     * based on the Party name.
     */
    public static final int SORT_NAME = 0;

    /**
     * Retrieve a new local Party configuration bean.
     *
     * @return configuration bean
     * @throws PartyManagerException unable to create the party
     */
    public LocalParty createLocalParty() throws PartyManagerException;

    /**
     * Retrieve a new local peerParty configuration bean.
     *
     * @return configuration bean
     * @throws PartyManagerException unable to create the party
     */
    public LocalPeerParty createLocalPeerParty() throws PartyManagerException;

    /**
     * Retrieve a new remote Party configuration bean.
     *
     * @return configuration bean
     * @throws PartyManagerException unable to create the party
     */
    public RemoteParty createRemoteParty() throws PartyManagerException;

    /**
     * Retrieve a new remote peer party config bean.
     *
     * @return configuration bean
     * @throws PartyManagerException unable to create the party
     */
    public RemotePeerParty createRemotePeerParty() throws PartyManagerException;

    /**
     * Returns a new WebTrader party configuration bean.
     *
     * @return WebTraderParty
     * @throws PartyManagerException an error occurred during the creation
     *                               of the party
     */
    public WebTraderParty createWebTraderParty() throws PartyManagerException;

    /**
     * Retrieve the partyId corresponding to the party with the partyName or
     * null if the party doesn't exist.
     *
     * @throws PartyManagerException if a database error occurs
     */
    public PartyId getPartyId(String partyName) throws PartyManagerException;

    /**
     * Retrieve a WebTrader corresponding to the user or null if there is
     * no party.
     *
     * @param userName the cookie user name
     * @return a WebTraderParty corresponding to the user or null if the
     *         user has no party
     * @throws PartyManagerException
     */
    public WebTraderParty getWebTraderByUser(String userName) throws PartyManagerException;

    /**
     * Retrieve a party given it's unique PartyId.
     *
     * @param partyId a PartyId that references a party to return from the database
     * @return Party a Party object representing the stored party or null if no party matching
     *         the partyId could be found
     * @throws PartyManagerException if any error occurred retrieving the party
     */
    public Party getPartyById(PartyId partyId) throws PartyManagerException;

    /**
     * Retrieve a party given a registered routingId.
     *
     * @param globalRoutingId a global routing id linked to a collaboration party
     * @return Party the party represented by the routingId
     * @throws PartyManagerException if the routingId was not found or was ambiguous
     */
    public Party getPartyByRoutingId(String globalRoutingId) throws PartyManagerException;

    /**
     * Retrieve the party associated with a routing id. This methods
     * performs the same way as the overloaded getPartyByRoutingId method
     * except that it allows the a user to explicitly state the type of routing
     * that they are specifying.
     *
     * @param routingId A routing id
     * @param idType    A declaration indicating the kind of routing id
     *                  they are passing to the manager
     */
    public Party getPartyByRoutingId(String routingId, String idType) throws PartyManagerException;

    /**
     * Retrieve a party given an acutal RoutingId object.
     *
     * @param routingId a routingId object
     * @return Party the actual party linked to the routingId.
     * @throws PartyManagerException if the routingId was not found or was ambiguous
     * @see Party
     * @see RoutingId
     */
    public Party getPartyByRoutingId(RoutingId routingId) throws PartyManagerException;

    /**
     * Retrieve a party given it's unique name.
     *
     * @param partyName a String that gives a party's name
     * @return Party a Party object representing the stored party or null if no party matching
     *         the partyName could be found
     * @throws PartyManagerException if any error occurred retrieving the party
     */
    public Party getPartyByName(String partyName) throws PartyManagerException;

    /**
     * Retrieves a collection of parties from the partyManager using the
     * category given.
     *
     * @param category the Category to query using
     * @return a Collection containing all the parties as mapped to the
     *         category
     */
    public Collection getPartiesByCategory(Category category) throws PartyManagerException;

    /**
     * Perform a custom additional query on the party querying mechanism.
     *
     * @param query the query to run the custom query code add to
     * @return a Collection of parties that pass the Query
     * criteria
     * @throws PartyManagerException if an error occurs querying DB
     */
    public Collection getPartiesByCustomQuery(LegacyQuery query) throws PartyManagerException;

    /**
     * Perform a custom additional query on the party querying mechanism.
     * Given additional parameters for the number of items to return as
     * well as the offset of results returned.
     *
     * @param query      the query to run the custom query code add to
     * @param firstIndex the starting index for a query's results
     * @param maxCount   the maximum number of results to return
     * @return a Collection of parties that pass the Query criteria
     * @throws PartyManagerException if an error occurs querying db
     */
    public Collection getPartiesByCustomQuery(LegacyQuery query, int firstIndex, int maxCount) throws PartyManagerException;

    /**
     * Creates a new query object that has already been initialized and is ready
     * to be used for custom doing a custom query.
     *
     * @return LegacyQuery a Party query already initialized for use
     */
    public LegacyQuery createPartyQuery();

    /**
     * Retrieves the set of parties linked to a particular business protocol
     *
     * @param businessProtocolId a String containing the collaborationId of a particular business protocol
     * @return Collection containing zero or more Party object
     * @throws PartyManagerException if any error occurs querying Db
     */
    public Collection getPartiesByBusinessProtocol(String businessProtocolId)
            throws PartyManagerException;

    /**
     * Retrieves the Party object corresponding the given businessProtocolId.
     *
     * @param businessProtocolId – the businessProtocolId collaborationId to find the party for
     * @return Party the Party the business protocol is linked to
     * @throws PartyManagerException
     */
    public Party getPartyByBusinessProtocol(BusinessProtocolId businessProtocolId) throws PartyManagerException;

    /**
     * Retrieve all Party objects from the system.
     *
     * @return Collection<Party> containing zero or more objects
     * @throws PartyManagerException if a db query error occurs
     */
    public Collection<Party> getAllParties() throws PartyManagerException;

    /**
     * Retrieve all enabled parties.
     *
     * @return Collection containing zero or more objects
     * @throws PartyManagerException if a db query error occurs
     */
    public Collection getEnabledParties() throws PartyManagerException;

    /**
     * Retrieve all disabled parties.
     *
     * @return Collection containing zero or more objects
     * @throws PartyManagerException if a db query error occurs
     */
    public Collection getDisabledParties() throws PartyManagerException;

    /**
     * Retrieve all LocalParty objects from the system.
     *
     * @return Collection<LocalParty> containing zero or more objects
     * @throws PartyManagerException if a db query error occurs
     */
    public Collection<LocalParty> getLocalParties() throws PartyManagerException;

    /**
     * Retrieve the LocalPeerParty that this peer represents
     *
     * @return LocalPeerParty that represents this local collaboration instance
     * @throws PartyManagerException
     */
    public LocalPeerParty getLocalPeerParty() throws PartyManagerException;

    /**
     * Retrieve all non-peer local parties as a Collection
     *
     * @return Collection containing zero or more LocalParty objects
     * @throws PartyManagerException
     */
    public Collection getNonPeerLocalParties() throws PartyManagerException;

    /**
     * Retrieve all local parties from the system, sorted accordingly.
     * The <code>sortBy</code> parameter specifies which Party attribute to
     * sort on.
     *
     * @param sortBy    int denoting the field to sort the collection by
     * @param ascending if the list should be sorted in an ascending natured
     * @return Collection containing zero or more objects
     * @throws PartyManagerException if a db query error occurs
     */
    public Collection getLocalParties(int sortBy, boolean ascending) throws PartyManagerException;

    /**
     * Retrieve all non peer local parties from the system, sorted appropriately.
     * <p/>
     * The <code>sortBy</code> parameter specifies which Party attribute to
     * sort on.
     *
     * @param sortBy    int denoting the field to sort the collection by
     * @param ascending if the list should be sorted in an ascending natured
     * @return Collection containing zero or more objects
     * @throws PartyManagerException if a db query error occurs
     */
    public Collection getNonPeerLocalParties(int sortBy, boolean ascending) throws PartyManagerException;

    /**
     * Retrieve a count of the number of remote parties in the local collaboration instance.
     *
     * @return long representing the number of objects
     * @throws PartyManagerException
     */
    public long getNumberOfRemoteParties() throws PartyManagerException;

    /**
     * Retrieve all remote Party objects from the system.
     *
     * @return Collection containing zero or more objects
     * @throws PartyManagerException if a db query error occurs
     */
    public Collection getRemoteParties() throws PartyManagerException;

    /**
     * Retrieve all non remote peer parties from the system.  RemotePeerParty
     * objects *are not* included in this list, but RemoteParty objects are.
     *
     * @return Collection containing zero or more objects
     * @throws PartyManagerException if a db query error occurs
     */
    public Collection getNonPeerRemoteParties() throws PartyManagerException;


    /**
     * Returns all remote and WebTrader parties.
     *
     * @return remote parities
     * @throws PartyManagerException
     */
    public Collection getRemoteAndWebtraderParties () throws PartyManagerException;

    /**
     * Returns all parties that are WebTraderParty objects.
     * @return Collection of WebTraderParty objects
     * @throws PartyManagerException
     */
    public Collection getWebTraderParties () throws PartyManagerException;

    /**
     * Retrieve the default BP for the party identified by
     * the passed in party collaborationId.
     *
     * @param partyId a <code>PartyId</code> identifying a </code>Party</code>
     * @return the default BP or null if one is not found
     * @throws PartyManagerException
     */
    public BusinessProtocol getDefaultBusinessProtocol(PartyId partyId) throws PartyManagerException;

    /**
     * Retrieve a particular BusinessProtocol based on a given BP collabId.
     *
     * @param bpId the business protocol id
     * @return BusinessProtocol or null of none was found
     * @throws PartyManagerException if any errors occur
     */
    public BusinessProtocol getBusinessProtocol(BusinessProtocolId bpId) throws PartyManagerException;

    /**
     * Retrieves the default routing collaborationId for a party.
     *
     * @param partyId
     * @return the default routing for the peerParty or null if one is not found
     * @throws PartyManagerException
     * @pre the party ID is not null
     */
    public RoutingId getDefaultRoutingId(PartyId partyId) throws PartyManagerException;

    /**
     * Retrieves the default encryption cert to use for the passed party
     *
     * @param partyId
     * @return the default peerParty encryption cert or null if no cert is found
     * @throws PartyManagerException
     * @pre the partyId is not null.
     */
    public CertificateId getDefaultEncryptionCertificate(PartyId partyId) throws PartyManagerException;

    /**
     * Retrieves the default signing cert to use for the passed party
     *
     * @param partyId
     * @return the default peerParty signing cert or null if no cert is found
     * @throws PartyManagerException
     * @pre the partyId is not null.
     */
    public CertificateId getDefaultSigningCertificate(PartyId partyId) throws PartyManagerException;

    /**
     * Removes a party from the party manager's cache
     *
     * @param partyId   the collabId of party to remove or null to ignore
     * @param partyName the name of the party to remove or null to ignore
     */
    public void removeFromCache(String partyId, String partyName);

    /**
     * checks to see if this party name is available
     */
    public boolean canRenamePartyToName(Party party, String newName) throws PartyManagerException;

}
