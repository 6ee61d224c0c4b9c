/*
 * Fills in missing fields on every stored EBICS subscription as one upgrade step of the
 * TradingEngine schema. executeUpgrade loads all subscriptions through a legacy query and runs
 * updateSubscription on each inside one transaction, committed once at the end. updateSubscription
 * fills only blank customer ID, host ID, authentication version and encryption version, so values
 * already set are kept and a second run changes none of them. It also registers the subscription's
 * three certificate IDs on the community party when they are absent. No explicit persist or merge
 * call is made; the changes are made on the loaded objects before the commit.
 */
package com.elronor.tradingengine.upgrade.componentupgrade;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Ebics;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.transport.ebics.users.EbicsSubscription;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;
import com.elronor.persistence.util.PersistenceUtil;

import java.sql.Connection;
import java.util.Collection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class AddNewEbicsSubscriptionFields extends ComponentUpgradeItem
{
    private static final Logger logger = Logger.getLogger(AddNewEbicsSubscriptionFields.class);

    /**
     * Fixed version string for this upgrade item, paired with the schema name returned below.
     */
    @Override
    public String getVersion()
    {
        return "5.11.1.0.0.37562";
    }

    @Override
    public String getSchemaName()
    {
        return "TradingEngine";
    }

    @Override
    public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception
    {
        logger.info("Upgrade EBICS Subscription...");

        Collection<EbicsSubscription> ebicsSubscriptions = getAllEbicsSubscription(entityManager);
        // A null or empty result returns before begin(), so no transaction is opened or committed
        // when there is nothing to update.
        if((ebicsSubscriptions == null) || (ebicsSubscriptions.size() == 0))
        {
            return;
        }

        logger.info("Candidate EBICS Subscription count=" + ebicsSubscriptions.size());
        // One transaction spans every subscription; if any updateSubscription call throws, the
        // commit below is not reached and none of the changes are committed.
        entityManager.getTransaction().begin();
        for (EbicsSubscription ebicsSubscription : ebicsSubscriptions)
        {
            updateSubscription(ebicsSubscription);
        }

        entityManager.getTransaction().commit();
    }

    private Collection<EbicsSubscription> getAllEbicsSubscription(EntityManager entityManager)
    {
        LegacyQuery query = PersistenceUtil.createLegacyQuery(entityManager, EbicsSubscription.class);

        return query.execute();
    }

    private void updateSubscription(EbicsSubscription ebicsSubscription)
    {
        // Customer ID comes from the EBICS user's party (the community) and host ID from the
        // subscription's own party; each subscription is expected to have an EBICS user, and both
        // parties a default routing ID.
        Party community = ebicsSubscription.getEbicsUser().getParty();
        Party partner = ebicsSubscription.getParty();
        Ebics.PROTOCOL_SUBVERSION protocolVersion = ebicsSubscription.getProtocolSubversion();

        // Add CustomerId/HostId
        if(StringUtil.isNullEmptyOrBlank(ebicsSubscription.getCustomerId()))
        {
            // Only a null, empty or blank value is replaced, so an ID already set survives the
            // upgrade.
            ebicsSubscription.setCustomerId(community.getDefaultRoutingId().getId());
        }

        if(StringUtil.isNullEmptyOrBlank(ebicsSubscription.getHostId()))
        {
            ebicsSubscription.setHostId(partner.getDefaultRoutingId().getId());
        }

        // Add authentication/encryption
        if(StringUtil.isNullEmptyOrBlank(ebicsSubscription.getAuthenticationVersion()))
        {
            // Derived from the protocol subversion, for example H002 gives X001 and H003 gives
            // X002.
            ebicsSubscription.setAuthenticationVersion(getAuthenticationVersion(protocolVersion));
        }
        if(StringUtil.isNullEmptyOrBlank(ebicsSubscription.getEncryptionVersion()))
        {
            ebicsSubscription.setEncryptionVersion(getEncryptionVersion(protocolVersion));
        }

        // Make sure the subscription's certificates are also registered on the community.
        addIfMissing(community, ebicsSubscription.getAuthCertId());
        addIfMissing(community, ebicsSubscription.getEncrCertId());
        addIfMissing(community, ebicsSubscription.getPersCertId());

        StringBuilder info = new StringBuilder();
        // Built after the fills above, so the log shows the resulting customer and host IDs rather
        // than the old blanks.
        info.append(" user=").append(ebicsSubscription.getEbicsUser().getUserId())
            .append(", customerId=").append(ebicsSubscription.getCustomerId())
            .append(", hostId=").append(ebicsSubscription.getHostId());

        if(logger.isInfoEnabled())
        {
            logger.info("EBICS subscription updated: " + info.toString());
        }
    }

    /**
     * The contains check keeps the community from receiving a second copy of an ID it already
     * holds; the match relies on CertificateId equality.
     */
    private void addIfMissing(Party community, CertificateId certificateId)
    {
        Collection<CertificateId> certIds = community.getCertificateIds();
        if(!certIds.contains(certificateId))
        {
            community.addCertificateId(certificateId);
        }
    }

    /**
     * Matches on the enum constant's name, so exactly H002 maps to X001 and every other subversion
     * maps to X002.
     */
    private Ebics.AUTHENTICATION_VERSION getAuthenticationVersion(Ebics.PROTOCOL_SUBVERSION protocolVersion)
    {
        // For H002 it should always be 'X001' otherwise it should always be 'X002'.
        return (protocolVersion.name().equals("H002") ? Ebics.AUTHENTICATION_VERSION.X001 : Ebics.AUTHENTICATION_VERSION.X002);
    }

    /**
     * Same split as the authentication version: H002 maps to E001, and any other subversion maps
     * to E002.
     */
    private Ebics.ENCRYPTION_VERSION getEncryptionVersion(Ebics.PROTOCOL_SUBVERSION protocolVersion)
    {
        // For H002 it should always be 'E001' otherwise it should always be 'E002'.
        return (protocolVersion.name().equals("H002") ? Ebics.ENCRYPTION_VERSION.E001 : Ebics.ENCRYPTION_VERSION.E002);
    }
}
