/*
 * Moves each local party's integration business protocols into that party's ordered list of
 * integration deliveries. executeUpgrade first uses raw JDBC to copy sequence numbers from
 * PartyBusinessProtocols into BusinessProtocols and then drops PartyBusinessProtocols. It then
 * finds every LocalParty that owns at least one protocol flagged as integration, and walks that
 * party's protocols in query order. Each protocol gets its own transaction: it is detached and
 * re-added to the party at the next sequence, with PeSIT protocols wrapped in a
 * PesitIntegrationDelivery. The delivery then takes the exchange point's enabled state and a
 * criteria object, found in the database or built from the collaboration rule tree. The first
 * failure is logged and rethrown, which ends the upgrade.
 */
package com.elronor.collaboration.upgrade.componentupgrade;

import com.dalrolia.haboob.util.DBUtil;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.rules.CollaborationManager;
import com.elronor.collaboration.rules.CollaborationNode;
import com.elronor.collaboration.transport.IntegrationDelivery;
import com.elronor.collaboration.transport.IntegrationDeliveryCriteria;
import com.elronor.collaboration.transport.pesit.PesitExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitIntegrationDelivery;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.upgrade.UpgradeUtil;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;
import com.elronor.persistence.util.PersistenceUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Integration deliveries are presented to the end user as "Global Application Delivery Exchanges" but still run through the rule tree.
 * This upgrade finds the integration deliveries of each local party, adds them to the local party by sequence, copies the enabled state of
 * their exchange points and attaches the delivery criteria found in the database or in the tree.
 */
public class UpgradeIntegrationDeliveriesToGADE extends ComponentUpgradeItem
{
    private static final Logger logger = Logger.getLogger(UpgradeIntegrationDeliveriesToGADE.class);

    @Override
    public String getVersion()
    {
        return "5.11.0.0.0.5402";
    }

    @Override
    public String getSchemaName()
    {
        return "Collaboration";
    }

    @Override
    public void executeUpgrade(EntityManager em, Connection con) throws Exception
    {
        // This runs on the JDBC connection before any entity work below, so the sequence values
        // are already in BusinessProtocols before PartyBusinessProtocols is dropped.
        cleanPartyBPTable(con);
        logger.info("Converting integration deliveries to global application delivery exchanges");

        // The set visits a party that owns several integration protocols only once. A HashSet
        // gives no fixed order, so the order in which parties are processed can vary between runs.
        Collection<LocalParty> parties = getPartiesWithIntegrationDeliveries(em);

        for (LocalParty lParty : parties)
        {
            if (logger.isDebugEnabled()) logger.debug("Upgrading integration deliveries for : " + lParty);
            Collection<BusinessProtocol> integrationDeliveries = getIntegrationDeliveries(em, lParty);

            upgradeToGlobalAppDeliveries(em, lParty, integrationDeliveries);
        }
        logger.info("Done converting integration deliveries to global application delivery exchanges");
    }

    private void upgradeToGlobalAppDeliveries(EntityManager em, LocalParty lParty, Collection<BusinessProtocol> integrationDeliveries) throws Exception
    {
        // The sequence starts again at zero for each party and counts PeSIT and other protocols
        // alike, in query order. For example, three protocols get sequences 0, 1 and 2.
        int sequence = 0;
        for (BusinessProtocol bp : integrationDeliveries)
        {
            try
            {
                if (logger.isDebugEnabled()) logger.debug("Upgrading integration delivery: " + getBpStringForDebug(bp));
                // Each protocol is committed on its own, so protocols handled before a later
                // failure keep their changes.
                em.getTransaction().begin();
                // The integration flag is false only while addOwningParty(null) runs, and is true
                // again before the protocol is re-added to the party.
                bp.setIntegration(false);
                // Detach the protocol from its owning party, keeping the integration flag set
                bp.addOwningParty(null);
                bp.setIntegration(true);

                // The type is compared case-sensitively with the literal "PeSIT". A null type
                // makes this line throw a NullPointerException, which ends the upgrade.
                if (bp.getType().equals("PeSIT"))
                {
                    if (logger.isDebugEnabled()) logger.debug("Adding PeSIT business protocol to party: " + lParty.getPartyName());
                    PesitIntegrationDelivery pesitId = new PesitIntegrationDelivery(lParty, bp);
                    // The cast expects every PeSIT protocol to carry a PesitExchangePoint. Any
                    // other exchange point type throws ClassCastException.
                    PesitExchangePoint pep = ((PesitExchangePoint) bp.getExchangePoint());
                    pesitId.setLocalIdentification(pep.getLocalIdentification());
                    // The post-increment stores the delivery at the current sequence and then
                    // advances the counter, which is why the lookup below reads sequence - 1.
                    lParty.addIntegrationDelivery(pesitId, sequence++);
                }
                else
                {
                    // We are relying on the fact that it will always be a pesit id or a new integration delivery
                    if (logger.isDebugEnabled()) logger.debug("Adding business protocol: " + getBpStringForDebug(bp) + " to party: "
                            + lParty.getPartyName());

                    lParty.addBusinessProtocol(bp, sequence++);
                }

                // Both branches are read back at the index just used. For the first protocol the
                // counter is 1 after adding, so index 0 is read. The non-PeSIT branch therefore
                // needs addBusinessProtocol to make the protocol retrievable as an
                // IntegrationDelivery at that index.
                IntegrationDelivery id = lParty.getIntegrationDelivery(sequence - 1);
                // The exchange point must be non-null here. Its enabled state is copied onto the
                // delivery.
                id.setEnabled(bp.getExchangePoint().isEnabled());

                IntegrationDeliveryCriteria idc = null;
                LegacyQuery<IntegrationDeliveryCriteria> criteriaQuery = PersistenceUtil.createLegacyQuery(em, IntegrationDeliveryCriteria.class);
                // Criteria rows are matched by the protocol id converted to a string.
                criteriaQuery.appendEQ("businessProtocolId", bp.getId().toString());
                List<IntegrationDeliveryCriteria> deliveryCriterias = criteriaQuery.execute();
                if (!deliveryCriterias.isEmpty())
                {
                    // Only the first match is attached to the delivery. Any extra rows are
                    // reported with a warning and left as they are.
                    if (deliveryCriterias.size() > 1)
                    {
                        logger.warn("Multiple delivery criteria found for party: " + lParty.getPartyName() + ", application delivery: "
                                + getBpStringForDebug(id.getBusinessProtocol()));
                    }
                    idc = deliveryCriterias.get(0);
                    id.setCriteria(idc);
                }
                else
                {
                    // When no row exists, the criteria node is looked up in the rule tree by the
                    // party's object id and the protocol id. If a node is found, new criteria are
                    // created for this delivery from its selection criteria. If neither source has
                    // criteria, the delivery gets none and idc stays null for the debug log.
                    CollaborationNode ovCriteria = IntegrationDeliveryCriteria.findDeliveryCriteriaNode(CollaborationManager.getInstance()
                            .getCollaborationTree(), lParty.getObjectIdAsString(), bp.getId().toString());
                    if (ovCriteria != null) idc = IntegrationDeliveryCriteria.create(id, ovCriteria.getSelectionCriteria());
                }

                if (logger.isDebugEnabled()) logger.debug("Adding delivery criteria: " + idc);
                if (logger.isDebugEnabled()) logger.debug("to application delivery: " + getBpStringForDebug(id.getBusinessProtocol()));
                em.getTransaction().commit();
            }
            catch (Exception e)
            {
                logger.warn("Failed to upgrade the business protocol", e);
                throw e;
            }
        }
    }

    /**
     * Null-safe method to get a String for logging/errors
     */
    private String getBpStringForDebug(BusinessProtocol bp)
    {
        // Falls back from the exchange point's friendly name to the protocol's toString and then
        // to a fixed text, so building a log line here does not dereference null.
        if (bp == null)
            return "No Protocol";
        else if (bp.getExchangePoint() == null)
            return bp.toString();
        return bp.getExchangePoint().getFriendlyName();
    }

    private Collection<LocalParty> getPartiesWithIntegrationDeliveries(EntityManager em)
    {
        LegacyQuery<BusinessProtocol> query = PersistenceUtil.createLegacyQuery(em, BusinessProtocol.class);
        query.appendEQ("integration", Boolean.TRUE);
        query.appendAnd();
        query.appendIsNotNull("party");
        Collection<BusinessProtocol> bps = query.execute();

        HashSet<LocalParty> parties = new HashSet<LocalParty>(bps.size());
        for (BusinessProtocol bp : bps)
        {
            // The owner is read through the field named "party", the same name the query filters
            // on. Owners that are Party subclasses other than LocalParty are dropped.
            Party lParty = (Party) PersistenceUtil.getFieldValue(bp, "party");
            if (lParty instanceof LocalParty)
            {
                parties.add((LocalParty) lParty);
            }
        }

        return parties;
    }

    /**
     * Get all the integration deliveries for a given local party
     */
    private Collection<BusinessProtocol> getIntegrationDeliveries(EntityManager em, LocalParty lParty)
    {
        LegacyQuery<BusinessProtocol> query = PersistenceUtil.createLegacyQuery(em, BusinessProtocol.class);
        query.appendEQ("integration", Boolean.TRUE);
        query.appendAnd();
        // The result order of this query decides the sequence numbers that
        // upgradeToGlobalAppDeliveries assigns.
        query.appendEQ("party", lParty);
        return query.execute();
    }

    /**
     * Clean up the old table: partybusinessprotocols
     */
    private void cleanPartyBPTable(Connection con) throws Exception
    {
        logger.info("Cleaning up the partybusinessprotocols table");
        PreparedStatement ps = null;

        try
        {
            // Copy the sequence values into the business protocols table before dropping the old table
            ps = con.prepareStatement(
                    "Update BusinessProtocols SET BusinessProtocols.sequence = (SELECT sequence FROM PartyBusinessProtocols pbp WHERE BusinessProtocols.oid = pbp.businessprotocolOID AND BusinessProtocols.partyOID = pbp.partyOID)");
            // For each row, the subquery matches on both the protocol oid and the party oid. A
            // protocol with no matching row gets a NULL sequence, and more than one matching row
            // makes the update fail in SQL.
            ps.executeUpdate();
            // The copied values are committed before the drop. In JDBC, commit throws an
            // SQLException when the connection is in auto-commit mode.
            con.commit();

            logger.info("dropping partybusinessprotocols table");
            // The drop is done by UpgradeUtil by table name and does not go through con.
            UpgradeUtil.dropTable("partybusinessprotocols");

            logger.info("Finished cleaning up partybusinessprotocols table.");
        }
        catch (Exception e)
        {
            logger.warn("Failed to upgrade partybusinessprotocols", e);
            throw e;
        }
        finally
        {
            DBUtil.close(ps);
        }
    }
}
