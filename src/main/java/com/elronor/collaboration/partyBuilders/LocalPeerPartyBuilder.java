/*
 * Builds the local party for a peer network. After persistence it adds action- and
 * collaboration-tree entries like other local parties. It then creates a file-system integration
 * delivery reading from the "in" folder of the peer network directory and an AS2 embedded
 * delivery. Finally it authorizes every peer remote party returned by
 * PeerPartnerUtil.getPeers(true) and trusts the root issuers of their certificates. Any checked
 * failure in these steps ends as a PartyBuilderException, so createParty rolls back.
 */
package com.elronor.collaboration.partyBuilders;

import com.elronor.collaboration.Contact;
import com.elronor.collaboration.LocalPeerParty;
import com.elronor.collaboration.RemotePeerParty;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.peernetwork.PeerNetworkException;
import com.elronor.collaboration.peernetwork.PeerPartnerUtil;
import com.elronor.collaboration.rules.CollaborationManagerException;
import com.elronor.collaboration.transport.ExchangePointException;
import com.elronor.collaboration.transport.ExchangePointHelper;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.util.file.FileRegistryHelper;

import java.io.File;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class LocalPeerPartyBuilder extends AbstractLocalPartyBuilder<LocalPeerParty>
{
    private static final Logger logger = Logger.getLogger(LocalPeerPartyBuilder.class.getName());

    public LocalPeerPartyBuilder()
    {
    }

    public LocalPeerPartyBuilder(String partyName, RoutingId routingId, Contact contact, boolean enabled, String userid)
    {
        setPartyName(partyName);
        setRoutingId(routingId);
        setContact(contact);
        setEnabled(enabled);
        setUserId(userid);
    }

    @Override
    protected LocalPeerParty createPartyObject() throws PartyBuilderException
    {
        try
        {
            return PartyManagerFactory.getPartyManager().createLocalPeerParty();
        }
        catch (PartyManagerException ex)
        {
            throw new PartyBuilderException("Could not create a local peer party object.", ex);
        }
    }

    @Override
    protected void addSpecialPartyBits() throws PartyBuilderException
    {
        logger.debug("Creating local party: " + getPartyName());
        try
        {
            createDefaultActionTree();
            createDefaultCollaborationTree();

            // The "in" subfolder of the peer network directory becomes the inbound folder of the
            // file-system integration delivery.
            File inboundDir = new File(FileRegistryHelper.getInstance().getPeerNetworkDir(false), "in");
            ExchangePointHelper.createFileSystemIntegrationDelivery(theParty, inboundDir);

            // All three optional arguments are passed as null.
            ExchangePointHelper.createAs2EmbeddedDelivery(theParty, null, null, null);

            subscribeAndTrustPeers(theParty);
        }
        catch (ExchangePointException | CollaborationManagerException e)
        {
            throw new PartyBuilderException("Could not complete the creation of a local peer party.", e);
        }
    }

    /**
     * Iterates the peers and, for each, authorizes it on the local party and adds the root issuer
     * of each of its certificates to both the party's PSE and its transports PSE. With no peers,
     * nothing changes. Both checked failure types map to the same message, with the cause telling
     * them apart.
     */
    private static void subscribeAndTrustPeers(LocalPeerParty localPeerParty) throws PartyBuilderException
    {
        try
        {
            for (RemotePeerParty peer : PeerPartnerUtil.getPeers(true))
            {
                localPeerParty.addAuthorizedParty(peer);

                // The certificate ID collection is walked with a raw Iterator, so each element is
                // cast to CertificateId.
                Iterator it = peer.getCertificateIds().iterator();
                while (it.hasNext())
                {
                    CertificateId certId = (CertificateId) it.next();
                    localPeerParty.getPse().addRootIssuerAsTrustedCertificate(certId, false);
                    localPeerParty.getTransportsPse().addRootIssuerAsTrustedCertificate(certId, false);
                }
            }
        }
        catch (PeerNetworkException e)
        {
            throw new PartyBuilderException("Could not trust peer parties.", e);
        }
        catch (CertificateManagementException e)
        {
            throw new PartyBuilderException("Could not trust peer parties.", e);
        }
    }
}
