/*
 * Records one recipient of a sent certificate exchange trust request as a persisted entity,
 * keeping the message core id and recipient party id as plain strings and owning a status object
 * that is created by the main constructor. The message and party are looked up again from those
 * strings when asked for. processTrustResponse is the entry point for a recipient's reply: it
 * checks whether the status already holds a response and hands off to processNewTrustResponse,
 * which stamps the status and publishes an accepted or rejected event, or to
 * processDuplicateTrustResponse, which lets a later ACCEPTED replace an earlier REJECTED and
 * otherwise ignores the reply and publishes an ignored event.
 */
package com.dalrolia.collaboration.certexchange.processing;

import com.dalrolia.collaboration.certexchange.CertExchangeCertificateStatus;
import com.dalrolia.collaboration.certexchange.CertExchangeTrustRequest;
import com.dalrolia.collaboration.certexchange.CertExchangeTrustResponse;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.PartyId;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.persistence.AbstractPersistableObject;

import java.util.Date;

import javax.persistence.Column;

import org.apache.log4j.Logger;

/**
 * Contains data about recipients being sent a certificate exchange trust request.
 */
@javax.persistence.Entity
@javax.persistence.Table(name = "certexchSentTrustReqRecips")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "DM_NUMBER_CTOR", "NP_BOOLEAN_RETURN_NULL" }, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class SentCertExchangeTrustRequestRecipient extends AbstractPersistableObject
{

    private static final Logger logger = Logger.getLogger(SentCertExchangeTrustRequestRecipient.class);

    // Database key assigned by the persistence layer, so it is unset until the entity is
    // persisted.
    @javax.persistence.Id
    @javax.persistence.Column(name = "OID")
    @javax.persistence.GeneratedValue
    private long jpaId;
    // JPA version column used for optimistic locking; concurrent updates of the same row fail
    // instead of silently overwriting each other.
    @javax.persistence.Version
    @Column(name = "JdoVersion")
    private int jpaVersion;
    @javax.persistence.Column(name = "RecipientPartyId")
    private String recipientPartyId;
    @javax.persistence.Column(name = "MessageCoreId")
    private String messageCoreId;
    // Cascades persist but not remove, so deleting this recipient leaves the trust request row in
    // place.
    @javax.persistence.OneToOne(cascade = { javax.persistence.CascadeType.PERSIST }, fetch = javax.persistence.FetchType.LAZY)
    @javax.persistence.JoinColumn(name = "TrustRequestOID")
    private CertExchangeTrustRequest trustRequest;
    // Cascades both persist and remove and the column is non-nullable, so a status must exist
    // before the first persist; the main constructor creates one, while the no-argument
    // constructor leaves it for the persistence layer to load.
    @javax.persistence.OneToOne(cascade = { javax.persistence.CascadeType.PERSIST, javax.persistence.CascadeType.REMOVE }, fetch = javax.persistence.FetchType.LAZY)
    @javax.persistence.JoinColumn(name = "TrustRequestStatusOID", nullable = false)
    @org.apache.openjpa.persistence.Dependent
    private CertExchangeTrustRequestStatus trustRequestStatus;

    // Cache that is not stored; after loading from the database it is null until getMessage
    // rebuilds it from messageCoreId.
    private transient Message message;

    public SentCertExchangeTrustRequestRecipient( Message message, CertExchangeTrustRequest trustRequest )
    {
        super();
        // Both arguments are checked before anything is read from the message, so a bad call fails
        // with a clear message instead of a null dereference.
        if ( null == message )
        {
            throw new IllegalArgumentException(
                    "Can not construct a SentCertExchangeTrustRequestRecipient with a null message" );
        }
        if ( null == trustRequest )
        {
            throw new IllegalArgumentException(
                    "Can not construct a SentCertExchangeTrustRequestRecipient with a null trustRequest" );
        }
        this.messageCoreId = message.getCoreId();
        // Stored as text for the column; getRecipientPartyId wraps it back into a new PartyId on
        // each call.
        this.recipientPartyId = message.getReceiverPartyId().toString();
        this.trustRequest = trustRequest;
        initializeTrustRequestStatus();
    }

    /**
     * No-argument constructor required by the persistence layer.
     */
    public SentCertExchangeTrustRequestRecipient()
    {
    }

    /**
     * @return jpaId
     */
    public long getJpaId()
    {
        return jpaId;
    }

    /**
     * @return jpaVersion
     */
    public int getJpaVersion()
    {
        return jpaVersion;
    }

    /**
     * @return message
     */
    public Message getMessage()
    {
        // If the lookup yields null, the field stays null and the next call repeats the lookup.
        if ( message == null )
        {
            message = Message.getInstanceCoreId( messageCoreId, false );
        }
        return message;
    }

    /**
     * @return trustRequest
     */
    public CertExchangeTrustRequest getTrustRequest()
    {
        return trustRequest;
    }

    /**
     * @return recipientPartyId
     */
    public PartyId getRecipientPartyId()
    {
        return new PartyId( recipientPartyId );
    }

    /**
     * @return recipientParty
     */
    public Party getRecipientParty()
    {
        return Party.getInstance( getRecipientPartyId() );
    }

    /**
     * @return recipientPartyName
     */
    public String getRecipientPartyName()
    {
        Party recipient = getRecipientParty();
        // A party that cannot be found gives "<unknown>", so log messages still build.
        return recipient == null ? "<unknown>" : recipient.getPartyName();
    }

    /**
     * @return trustRequestStatus
     */
    public CertExchangeTrustRequestStatus getTrustRequestStatus()
    {
        return trustRequestStatus;
    }

    /**
     * Record details of a trust response.
     * 
     * @param deliveryMessage message from the recipient that contained the response.
     * @param sentTrustRequest the sent trust request that is being responded to
     * @param trustResponse trust response returned by the recipient in response to their incoming trust request
     *     being sent
     */
    public void processTrustResponse( Message deliveryMessage,
            SentCertExchangeTrustRequest sentTrustRequest, CertExchangeTrustResponse trustResponse )
    {
        // The guard skips building the message string, including the party lookup, when debug
        // logging is off.
        if ( logger.isDebugEnabled() )
        {
            logger.debug( "Processing trust response <" + trustResponse + "> from " + debugRecipientPartyName()
                    + " for sent trust request <" + sentTrustRequest + ">" );
        }
        CertExchangeTrustRequestStatus status = getTrustRequestStatus();
        // A status that already holds a response means this recipient has replied before, so the
        // reply is treated as a duplicate.
        if ( status.getTrustResponse() != null )
        {
            processDuplicateTrustResponse( deliveryMessage, status, trustResponse );
        }
        else
        {
            processNewTrustResponse( deliveryMessage, status, trustResponse );
        }
    }

    protected void processDuplicateTrustResponse( Message message,
            CertExchangeTrustRequestStatus status, CertExchangeTrustResponse trustResponse )
    {
        CertExchangeCertificateStatus oldCertificateStatus =
                status.getTrustResponse().getCertificateStatus();
        CertExchangeCertificateStatus newCertificateStatus = trustResponse.getCertificateStatus();
        // Only a REJECTED to ACCEPTED change is applied. For example, REJECTED then ACCEPTED
        // overwrites the status, while ACCEPTED then REJECTED, or the same status twice, is logged
        // and ignored.
        if ( ( oldCertificateStatus == CertExchangeCertificateStatus.REJECTED )
                && ( newCertificateStatus == CertExchangeCertificateStatus.ACCEPTED ) )
        {
            processNewTrustResponse( message, status, trustResponse );
        }
        else
        {
            logger.warn( "Ignoring certificate exchange trust response <" + trustResponse + "> from "
                    + getRecipientPartyName() + " because already have status <" + status + '>' );
            // The event carries both the ignored response and the existing status so the two can
            // be compared.
            Event.publish( EventType.CertExchange_Response_Ignored,
                    new ExtendedEventContent( "Details" ).add( trustResponse.getExtendedEventContent() )
                            .add( status.getExtendedEventContent() ) );
        }

    }

    protected void processNewTrustResponse( Message message,
            CertExchangeTrustRequestStatus status, CertExchangeTrustResponse trustResponse )
    {
        // Reached on the REJECTED to ACCEPTED path from processDuplicateTrustResponse, where an
        // earlier response is about to be replaced.
        if ( status.getTrustResponse() != null )
        {
            logger.warn( "Overriding certificate exchange trust request status <" + status
                    + "> with new trust response <" + trustResponse + "> from " + getRecipientPartyName() );

        }
        // Records which message carried the response and when it was processed, using the current
        // time rather than any time taken from the message.
        status.setDeliveryMessageCoreId( message.getCoreId() );
        status.setDeliveryTime( new Date() );
        status.setTrustResponse( trustResponse );
        // Any certificate status other than ACCEPTED publishes the rejected event.
        if ( trustResponse.getCertificateStatus().equals( CertExchangeCertificateStatus.ACCEPTED ) )
        {
            Event.publish( EventType.CertExchange_Response_Accepted,
                    trustResponse.getExtendedEventContent() );
        }
        else
        {
            Event.publish( EventType.CertExchange_Response_Rejected,
                    trustResponse.getExtendedEventContent() );
        }
        if ( logger.isDebugEnabled() )
        {
            logger.debug( "Processed trust response <" + trustResponse + "> from " + debugRecipientPartyName() );
        }
    }

    // Called from the main constructor so the non-nullable status exists before the first persist.
    private void initializeTrustRequestStatus()
    {
        this.trustRequestStatus = new CertExchangeTrustRequestStatus();
    }

    private String debugRecipientPartyName()
    {
        // Adds the raw id to the name so that an unknown party, shown as "<unknown>(id)", can
        // still be identified.
        return getRecipientPartyName() + '(' + recipientPartyId + ')';
    }
}
