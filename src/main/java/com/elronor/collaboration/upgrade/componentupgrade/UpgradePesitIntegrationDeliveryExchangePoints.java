package com.elronor.collaboration.upgrade.componentupgrade;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Pesit;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.transport.pesit.PesitExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitIdentificationSettings;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;

import java.sql.Connection;
import java.util.Collection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Upgrades the routing configuration of the PeSIT integration delivery exchange points.
 * 
 * 1. If the exchange point has no sender id, the local identification is not restricted to an id.
 * 
 * 2. If the sender id is not yet a routing id, it is added as a routing id to the community and
 * the local identification is restricted to it.
 * 
 * 3. If the sender id already is a routing id of the community, this routing id is reused.
 * 
 * 4. If the sender id is a routing id of another community, the local identification is not
 * restricted to an id.
 * 
 * Final destination is disabled on every processed exchange point.
 */
public class UpgradePesitIntegrationDeliveryExchangePoints extends ComponentUpgradeItem 
{
    private static final Logger logger = Logger.getLogger(UpgradePesitIntegrationDeliveryExchangePoints.class);
    
    public String getVersion() 
    {
        return "5.10.0.0.0.4580";
    }

    public String getSchemaName() 
    {
        return "Collaboration";
    }

    /**
     * Each PeSIT business protocol of every local party is handled in its own transaction, which
     * is begun and committed per exchange point. An exception is logged and rethrown, so exchange
     * points committed before it keep their changes.
     */
    public void executeUpgrade(EntityManager entityManager, Connection conn) throws Exception 
    {
        logger.info("Starting upgrade of PeSIT integration delivery routing configuration");
        
        try
        {
            Collection<LocalParty> localParties = PartyManagerFactory.getPartyManager().getLocalParties();
            for (LocalParty localParty : localParties)
            {
                Collection<BusinessProtocol> bizProtocols = localParty.getBusinessProtocols();
                for (BusinessProtocol bizProtocol : bizProtocols)
                {
                    if (bizProtocol instanceof Pesit)
                    {
                        // The cast requires a Pesit protocol to carry a PesitExchangePoint; any
                        // other type throws ClassCastException and stops the whole upgrade.
                        PesitExchangePoint pesitExchangePoint = (PesitExchangePoint) bizProtocol.getExchangePoint();
                        logger.info("  Processing PeSIT exchange: " + pesitExchangePoint.getUrlForDisplay());

                        entityManager.getTransaction().begin();
                        
                        PesitIdentificationSettings localId = new PesitIdentificationSettings();
                        String oldSenderId = pesitExchangePoint.getPesitSenderID();
                        // A non-null result that is not among this party's routing ids is treated
                        // as belonging to another community by the last branch below.
                        RoutingId senderRoutingId = RoutingId.getRoutingId(oldSenderId);
                        
                        // A null, empty or whitespace-only sender id leaves the identification
                        // unrestricted, and no routing id is created or looked at.
                        if (StringUtil.isNullEmptyOrBlank(oldSenderId))
                        {
                            localId.setRestrictedToId(false);
                        }
                        else
                        {
                            // create the routing id and allow it to be restricted to the community
                            if (senderRoutingId == null)
                            {
                                // store the old sender id as the routing id
                                senderRoutingId = new RoutingId(null, oldSenderId);
                                // The routing id is added to this community before it becomes the
                                // identifier, so the restricted identification points at an id
                                // this community owns.
                                localParty.addRoutingId(senderRoutingId);
                                localId.setRestrictedToId(true);
                                localId.setIdentifier(senderRoutingId);
                                
                                logger.info("    Added new routing ID: " + senderRoutingId.getId() + " to community: " + localParty.getPartyName());
                            }
                            else if (localParty.getRoutingIds().contains(senderRoutingId))
                            {
                                localId.setRestrictedToId(true);
                                localId.setIdentifier(senderRoutingId);
                                
                                logger.info("    Reused existing routing ID: " + senderRoutingId.getId() + " from community: " + localParty.getPartyName());
                            }
                            else 
                            {
                                // the routing id belongs to another community, so no local id is restricted
                                localId.setRestrictedToId(false);
                                
                                logger.warn("    Unable to use the local identifier of: " + oldSenderId +" because it already exists on another community.");
                                logger.warn("    This exchange point will use the community routing ID in the message as it's local identifier.");
                            }
                        }
                        // Every branch replaces the local identification with the new object, so
                        // any earlier identification settings on the exchange point are
                        // overwritten.
                        pesitExchangePoint.setLocalIdentification(localId);
                        
                        // This is set on every PeSIT exchange point, whichever branch was taken
                        // above.
                        pesitExchangePoint.setFinalDestinationEnabled(false);
                        
                        entityManager.getTransaction().commit();
                    }
                }
            }
        }
        catch (Exception e)
        {
            logger.error("Failed to upgrade PeSIT integration delivery routing configuration", e);
            throw e;
        }

        logger.info("Finished upgrade of PeSIT integration delivery routing configuration");
    }
    
}
