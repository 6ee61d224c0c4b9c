/*
 * Shared base for the protocol-specific builders that complete a working binary collaboration's
 * business protocol. Subclasses supply the protocol name, a type test and an exchange-point
 * validity test. The base uses these to choose a usable business protocol for the sender and for
 * the receiver: the party's default if usable, otherwise the first usable one in the party's
 * collection. The receiver's enabled and complete exchange point is copied into the working
 * collaboration, and its id is written to message metadata. Helpers fill in exchange-point
 * security from the sender's hosted party, set SSH keys for SFTP, apply queue-name overrides from
 * message metadata, and classify exchange points by transport type.
 */
package com.elronor.collaboration.rules.collaborationbuilder;

import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.Credentials;
import com.elronor.collaboration.HostedParty;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.ReliableMessaging;
import com.elronor.collaboration.SponsoredParty;
import com.elronor.collaboration.X509CertificateCredentials;
import com.elronor.collaboration.messagingprofile.MessagingProfilesApi;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointHelper;
import com.elronor.collaboration.transport.ExchangePointSecurity;
import com.elronor.collaboration.transport.ftp.FtpsExchangePoint;
import com.elronor.collaboration.transport.http.AS4HttpsExchangePoint;
import com.elronor.collaboration.transport.http.HttpsExchangePoint;
import com.elronor.collaboration.transport.http.WebDAVExchangePoint;
import com.elronor.collaboration.transport.jms.JmsExchangePoint;
import com.elronor.collaboration.transport.mllp.MllpTlsExchangePoint;
import com.elronor.collaboration.transport.mqseries.MQSeriesExchangePoint;
import com.elronor.collaboration.transport.mqseries.MQSeriesSslExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpTLSExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitTLSExchangePoint;
import com.elronor.collaboration.transport.sftp.SftpExchangePoint;
import com.elronor.collaboration.transport.smtp.SmtpExchangePoint;

import java.util.Collection;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Contains the rules and logic required to create a binary collaboration.
 * Common rules and logic for business protocol builders are defined here.
 */
public abstract class BaseBusinessProtocolBuilder extends BusinessProtocolBuilder
{
    /**
     * Used only by the MQ Series and JMS override helpers, at debug level.
     */
    private static Logger logger = Logger.getLogger(BaseBusinessProtocolBuilder.class);

    /**
     * Protocol-specific implementations provide a display name
     * for the message protocol.
     */
    protected abstract String getType();

    /**
     * Sets the exchange point on the working collaboration's business protocol
     * if it is valid for this business protocol type.
     */
    @Override
    public void processExchangePoint(ExchangePoint exchangePoint) throws CollaborationBuilderException
    {

        // do nothing if not valid for this business type
        if (!isValidExchangePoint(exchangePoint))
        {
            // A rejected exchange point leaves the working business protocol as it was.
            return;
        }
        // update exchange point in collaboration
        BusinessProtocol bizProtocol =
                this.getWorkingBinaryCollaboration().getBusinessProtocol();
        bizProtocol.setExchangePoint(exchangePoint);
    }

    /**
     * This is the exchange point to use when sending.
     * Use the exchange point enabled in the responder's transport.
     * @throws CollaborationBuilderException 
     */
    @Override
    public void fillInExchangePoint() throws CollaborationBuilderException
    {

        // Returns null, instead of throwing, only when messaging profiles are enabled, so the null
        // check below is needed.
        BusinessProtocol responderFormat = getReceiverBusinessProtocol();
        if ( responderFormat != null )
        {
            // Only an exchange point that is both enabled and complete is used; otherwise the
            // working collaboration is left unchanged.
            ExchangePoint responderXp =
                responderFormat.getExchangePointIfEnabledAndComplete();
            if ( responderXp != null )
            {
                // The result of copy() is stored, not the receiver's own exchange point object.
                getWorkingBinaryCollaboration().getBusinessProtocol().setExchangePoint(
                        (ExchangePoint) responderXp.copy());
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.elronor.collaboration.rules.collaborationbuilder.BusinessProtocolBuilder
     * #fillInExchangePointMetadata()
     */
    @Override
    public void fillInExchangePointMetadata() throws CollaborationBuilderException {
        
        // The same resolution as fillInExchangePoint, so the id recorded here belongs to the
        // exchange point that method copies.
        BusinessProtocol responderFormat = getReceiverBusinessProtocol();
        if (responderFormat != null) {
            ExchangePoint responderXp =
                responderFormat.getExchangePointIfEnabledAndComplete();
            if ( responderXp != null ) {
                // Writes the responder exchange point's object id as a string under the key
                // DeliveryExchangeId; nothing is written when no enabled and complete exchange
                // point exists.
                this.getBinaryCollaborationBuilder().getMessage().setMetadata(
                    "DeliveryExchangeId",
                    responderXp.getObjectIdAsString());
            }
        }
    }
    
    /**
     * Resolves the receiver's protocol: the default business protocol if usable, otherwise the
     * first usable entry of getBusinessProtocols(). It can return null only when messaging
     * profiles are enabled; otherwise a missing protocol throws.
     */
    protected BusinessProtocol getReceiverBusinessProtocol() throws CollaborationBuilderException
    {
        Party party = getBinaryCollaborationBuilder().getReceiverParty();
        BusinessProtocol bp = (isUsableBusinessProtocol(party.getDefaultBusinessProtocol()) ?
            party.getDefaultBusinessProtocol() : findFirstEnabledBusinessProtocol(party.getBusinessProtocols()) );
            // The error message names the protocol through the subclass's getType().
            if( bp==null && !MessagingProfilesApi.areMessagingProfilesEnabled() )
            {
                throw new CollaborationBuilderException( "Cannot build a binary collaboration "
                    + "because the receiving party is not configured for the " + getType()
                    + " message protocol." );
            }

            return bp;
    }

    /**
     * Unlike the receiver lookup, this always throws when nothing usable is found, whatever the
     * messaging-profile setting. Local parties use their public protocols, sponsored parties
     * borrow their sponsor's public protocols, and any other party uses its ordinary protocols.
     * Example: a sponsored party whose sponsor is null gets a null default, then a null
     * collection, so partyBp stays null and the exception is thrown.
     */
    public BusinessProtocol getSenderBusinessProtocol() throws CollaborationBuilderException
    {
        BusinessProtocol partyBp = null;

        Party party = getBinaryCollaborationBuilder().getSenderParty();

        // Attempt to use the party's default business protocol.
        BusinessProtocol bizProtocol = null;

        // isLocal is tested before isSponsored, so a party reporting both is treated as local.
        if ( party.isLocal() )
        {
            bizProtocol = ( ( LocalParty ) party ).getDefaultPublicBusinessProtocol();
        }
        else if ( party.isSponsored() )
        {
            LocalParty sponsor = ( ( SponsoredParty ) party ).getSponsor();
            bizProtocol = ( ( sponsor == null ) ? null : sponsor.getDefaultPublicBusinessProtocol() );
        }
        else
        {
            bizProtocol = party.getDefaultBusinessProtocol();
        }

        if ( isUsableBusinessProtocol( bizProtocol ) )
        {
            partyBp = bizProtocol;
        }
        else
        {
            // Look for another usable business protocol.
            Collection bizProtocols = null;
            if ( party.isLocal() )
            {
                bizProtocols = ( ( LocalParty ) party ).getPublicBusinessProtocols();
            }
            else if ( party.isSponsored() )
            {
                LocalParty sponsor = ( ( SponsoredParty ) party ).getSponsor();
                bizProtocols = ( ( sponsor == null ) ? null : sponsor.getPublicBusinessProtocols() );
            }
            else
            {
                bizProtocols = party.getBusinessProtocols();
            }

            // The collection is null only for a sponsored party without a sponsor; skipping the
            // search avoids iterating null.
            if ( bizProtocols != null )
            {
                partyBp = findFirstEnabledBusinessProtocol( bizProtocols );
            }
        }

        // Reached when neither the default nor any listed protocol passes
        // isUsableBusinessProtocol.
        if ( partyBp == null )
        {
            throw new CollaborationBuilderException( "Cannot build a binary collaboration "
                + "because the sending party is not configured for the " + getType()
                + " message protocol." );
        }
        return partyBp;
    }

    /**
     * Must be implemented by the subclass to define the business rules for
     * determining if this is applicable exchange point type.
     * @param exchangePoint
     */
    protected abstract boolean isValidExchangePoint(ExchangePoint exchangePoint);

    /**
     * Returns the first element, in the collection's iteration order, that passes
     * isUsableBusinessProtocol, or null for an empty collection or one with no usable entry.
     * Elements of the raw collection are cast to BusinessProtocol.
     */
    protected BusinessProtocol findFirstEnabledBusinessProtocol( Collection businessProtocols )
    {
        for (Object businessProtocol : businessProtocols) {
            BusinessProtocol bizProtocol = (BusinessProtocol) businessProtocol;
            if ( isUsableBusinessProtocol( bizProtocol ) )
            {
                return bizProtocol;
            }
        }
        return null;
    }

    protected boolean isUsableBusinessProtocol( BusinessProtocol businessProtocol )
    {
        // The null test comes first so the later calls never run on null; a protocol counts as
        // usable only if it matches this builder's type, is enabled, and has an enabled and
        // complete exchange point.
        return businessProtocol != null && isType( businessProtocol )
                && businessProtocol.isEnabled()
                && businessProtocol.getExchangePointIfEnabledAndComplete() != null;

    }

    /**
     * Return true if this business protocol
     * is the same type as the business protocol
     * this builder creates.
     */
    protected abstract boolean isType(BusinessProtocol bizProtocol);

    /*
     * (non-Javadoc)
     *
     * @see
     * com.elronor.collaboration.rules.collaborationbuilder.BusinessProtocolBuilder
     * #processReliableMessaging
     * (com.elronor.collaboration.ReliableMessaging)
     */
    @Override
    public void processReliableMessaging(ReliableMessaging reliableMessaging)
        throws CollaborationBuilderException
    {
        // The reliable-messaging settings are stored as given, with no per-protocol filtering.
        getWorkingBinaryCollaboration().getBusinessProtocol()
                .setReliableMessaging(reliableMessaging);
    }

    /**
     * Updates the exchange point security with the sending party's
     * transport PSE, SSL certificate and PSE.
     *
     * @param exchangePoint
     * @throws CollaborationBuilderException 
     */

    protected void setExchangePointSecurity( ExchangePoint exchangePoint )
        throws CollaborationBuilderException
    {
        // The three getters create any missing security, credentials or X.509 object on the
        // exchange point, so the setters below always have a target.
        X509CertificateCredentials certificateCredentials =
                getX509Credentials( getCredentials( getExchangePointSecurity( exchangePoint ) ) );

        // Throws if the sender has no usable protocol of this type.
        BusinessProtocol senderEdiint = getSenderBusinessProtocol();

        // The owning party is cast to HostedParty. Its transport PSE becomes the primary PSE id,
        // its default SSL certificate the certificate id, and its general PSE the secondary PSE
        // id.
        certificateCredentials.setPseId( ( ( HostedParty ) senderEdiint.getOwningParty() )
                .getTransportsPseId() );

        certificateCredentials.setCertificateId( senderEdiint.getOwningParty().getDefaultSslCert() );

        certificateCredentials.setSecondaryPseId( ( ( HostedParty ) senderEdiint.getOwningParty() )
                .getPseId() );
    }

    /**
     * Sets ssh keys in private key credentials if sftp outbound collaboration
     *
     * @param exchangePoint
     * @throws CollaborationBuilderException 
     */
    protected void setSshKeyInPrivateKeyCredentials( ExchangePoint exchangePoint )
        throws CollaborationBuilderException
    {
        // Only SFTP exchange points are changed; any other transport returns with no effect.
        if( exchangePoint.getTransportType().equals( SftpExchangePoint.TRANSPORT_TYPE ) )
        {
            // Integration exchange points get no SSH key.
            if (exchangePoint.isIntegration()) {
                return;
            }
            // Any exception, including from the party lookups, is rethrown wrapped in a
            // CollaborationBuilderException.
            try {
                // Both parties are looked up by the routing ids stored on the working
                // collaboration.
                final Party sender = PartyManagerFactory.getPartyManager().getPartyByRoutingId(
                        getWorkingBinaryCollaboration().getSender());
                final Party receiver = PartyManagerFactory.getPartyManager().getPartyByRoutingId(
                        getWorkingBinaryCollaboration().getReceiver());
                // The key comes from the sender when it is local, otherwise from the receiver. For
                // example, with a remote sender and a local receiver, the receiver is used.
                ExchangePointHelper.setSshKeyInPrivateKeyCredentials( ( SftpExchangePoint ) exchangePoint,
                        sender.isLocal() ? sender : receiver);
            } catch (Exception e) {
                throw new CollaborationBuilderException("Error setting SSH key used for authentication", e);
            }
        }
    }

    /**
     * Creates and attaches an empty ExchangePointSecurity if none exists, so the result is never
     * null; the argument is changed in place.
     */
    protected ExchangePointSecurity getExchangePointSecurity( ExchangePoint exchangePoint )
    {
        if ( exchangePoint.getExchangePointSecurity() == null )
        {
            exchangePoint.setExchangePointSecurity( new ExchangePointSecurity() );
        }

        return exchangePoint.getExchangePointSecurity();
    }

    /**
     * Same lazy creation for the credentials held by the security object.
     */
    protected Credentials getCredentials( ExchangePointSecurity security )
    {
        if ( security.getCredentials() == null )
        {
            security.setCredentials( new Credentials() );
        }

        return security.getCredentials();
    }

    /**
     * Same lazy creation for the X.509 certificate credentials.
     */
    protected X509CertificateCredentials getX509Credentials( Credentials credentials )
    {
        if ( credentials.getX509CertificateCredentials() == null )
        {
            credentials.setX509CertificateCredentials( new X509CertificateCredentials() );
        }

        return credentials.getX509CertificateCredentials();
    }

    /**
     * Reads the queue name from the message metadata key MQDestOverrideQueueName. The exchange
     * point is cast to MQSeriesExchangePoint, so pass only one of that class.
     */
    protected void mqSeriesOverrides( ExchangePoint exchangePt )
    {

        String queueNameOverride = getMessage().getMetadata("MQDestOverrideQueueName");
        // A null, empty or whitespace-only value leaves the configured queue name unchanged.
        if ( StringUtils.isBlank( queueNameOverride ) )
        {
            return;
        }

        // The guard skips building the log string when debug is off.
        if ( logger.isDebugEnabled() )
        {
            logger.debug( "MQ Series Queue Name Override. Name: " + queueNameOverride
                    + " CoreId: " + getMessage().getCoreId() );
        }

        ( ( MQSeriesExchangePoint ) exchangePt ).setQueueName( queueNameOverride );
    }

    /**
     * The same override for JMS, read from the metadata key JmsDestOverrideQueueName; the exchange
     * point is cast to JmsExchangePoint.
     */
    protected void jmsOverrides(ExchangePoint exchangePt) {
        String queueNameOverride = getMessage().getMetadata("JmsDestOverrideQueueName");
        if ( StringUtils.isBlank( queueNameOverride ) ) {
            return;
        }
        
        if ( logger.isDebugEnabled() )  {
            logger.debug( "JMS Queue Name Override. Name: " + queueNameOverride
                    + " CoreId: " + getMessage().getCoreId() );
        }
        
        ( ( JmsExchangePoint ) exchangePt ).setJmsQueue( queueNameOverride );
    }

    /**
     * True for nine transport types: HTTPS, FTPS, OFTP TLS, PeSIT TLS, SFTP, WebDAV, MLLP TLS, MQ
     * Series SSL and AS4 HTTPS. It is false for null, SMTP, JMS and plain MQ Series.
     */
    protected boolean isExchangePointSecurityRequired( ExchangePoint exchangePoint )
    {
        return exchangePoint != null
            && ( isHttpsExchangePoint( exchangePoint ) || isFtpsExchangePoint( exchangePoint )
                    || isOftpTLSExchangePoint( exchangePoint )
                    || isPesitTLSExchangePoint( exchangePoint )
                    || isSftpExchangePoint( exchangePoint )
                    || isWebDAVExchangePoint( exchangePoint )
                    || isMllpTlsExchangePoint( exchangePoint )
                    || isMQSeriesSslExchangePoint( exchangePoint )
                    || isAS4SslExchangePoint( exchangePoint ) );
    }

    protected boolean isHttpsExchangePoint( ExchangePoint exchangePoint )
    {
        // The constant is the receiver of equals, so a null transport type yields false; every
        // predicate below follows the same pattern.
        return exchangePoint != null
                && HttpsExchangePoint.TRANSPORT_TYPE.equals( exchangePoint.getTransportType() );
    }

    protected boolean isFtpsExchangePoint( ExchangePoint exchangePoint )
    {
        return exchangePoint != null
                && FtpsExchangePoint.TRANSPORT_TYPE.equals( exchangePoint.getTransportType() );
    }

    protected boolean isOftpTLSExchangePoint( ExchangePoint exchangePoint )
    {
        return exchangePoint != null
                && OftpTLSExchangePoint.TRANSPORT_TYPE.equals( exchangePoint.getTransportType() );
    }

    protected boolean isPesitTLSExchangePoint( ExchangePoint exchangePoint )
    {
        return exchangePoint != null
                && PesitTLSExchangePoint.TRANSPORT_TYPE.equals( exchangePoint.getTransportType() );
    }

    protected boolean isSmtpExchangePoint( ExchangePoint exchangePoint )
    {
        return exchangePoint != null
                && SmtpExchangePoint.TRANSPORT_TYPE.equals( exchangePoint.getTransportType() );
    }

    protected boolean isSftpExchangePoint( ExchangePoint exchangePoint )
    {
        return exchangePoint != null
                && SftpExchangePoint.TRANSPORT_TYPE.equals( exchangePoint.getTransportType() );
    }

    protected boolean isMQSeriesExchangePoint( ExchangePoint exchangePoint )
    {
        // Matches both the plain and the SSL MQ Series transport types, unlike
        // isMQSeriesSslExchangePoint.
        return exchangePoint != null
            && ( MQSeriesExchangePoint.TRANSPORT_TYPE.equals( exchangePoint.getTransportType() )
                || MQSeriesSslExchangePoint.TRANSPORT_TYPE.equals( exchangePoint.getTransportType() ) );
    }

    protected boolean isJmsExchangePoint( ExchangePoint exchangePoint )
    {
        return exchangePoint != null
                && JmsExchangePoint.TRANSPORT_TYPE.equals( exchangePoint.getTransportType() );
    }

    protected boolean isWebDAVExchangePoint( ExchangePoint exchangePoint )
    {
        return exchangePoint != null
                && WebDAVExchangePoint.TRANSPORT_TYPE.equals( exchangePoint.getTransportType() );
    }

    protected boolean isMllpTlsExchangePoint( ExchangePoint exchangePoint )
    {
        return exchangePoint != null
                && MllpTlsExchangePoint.TRANSPORT_TYPE.equals( exchangePoint.getTransportType() );
    }

    protected boolean isMQSeriesSslExchangePoint( ExchangePoint exchangePoint )
    {
        return exchangePoint != null
                && MQSeriesSslExchangePoint.TRANSPORT_TYPE.equals( exchangePoint.getTransportType() );
    }

    protected boolean isAS4SslExchangePoint( ExchangePoint exchangePoint )
    {
        return exchangePoint != null && AS4HttpsExchangePoint.TRANSPORT_TYPE.equals( exchangePoint.getTransportType() );
    }
}
