package com.dalrolia.collaboration.certexchange.processing;

import com.dalrolia.collaboration.certexchange.CertExchangeCertificateUsage;
import com.dalrolia.collaboration.certexchange.CertExchangeException;
import com.dalrolia.collaboration.certexchange.CertExchangeRequest;
import com.dalrolia.collaboration.certexchange.CertExchangeTrustRequest;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.UnpackagedMessageState;
import com.elronor.collaboration.transport.ServerSettings;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.persistence.AbstractPersistableObject;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.MapKeyJoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.log4j.Logger;
import org.apache.openjpa.persistence.Dependent;
import org.apache.openjpa.persistence.jdbc.DiscriminatorStrategy;

/**
 * Skeletal implementation of a certificate exchange request received from a trading partner. It
 * keeps the request, the core id of the message that carried it and a processing status for each
 * of its trust requests. Subclasses validate each trust request and accept (install the
 * certificate and answer) or reject (answer) it, automatically or after manual review.
 */
@Entity
@Table(name = "certexchReceivedRequests")
@Inheritance(strategy = InheritanceType.JOINED)
@DiscriminatorColumn(name = "Class")
@DiscriminatorStrategy("class-name")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value={"UWF_UNWRITTEN_FIELD","DM_NUMBER_CTOR","NP_BOOLEAN_RETURN_NULL"},justification="these findbugs are in the OpenJPA code, not fixable from our code.")
public abstract class ReceivedCertExchangeRequest<T extends CertExchangeTrustRequest> extends AbstractPersistableObject
{
    private static final Logger logger = Logger.getLogger(ReceivedCertExchangeRequest.class);

    @Id
    @Column(name = "OID")
    @GeneratedValue
    protected long jpaId;

    @Version
    @Column(name = "JdoVersion")
    protected int jpaVersion;

    // Core id of the message that carried the request.
    @Column(name = "MessageCoreId")
    protected String messageCoreId;

    // The request is stored and removed together with this object.
    @OneToOne(fetch = FetchType.LAZY, cascade = { CascadeType.PERSIST, CascadeType.REMOVE })
    @JoinColumn(name = "RequestOID")
    @Dependent(true)
    protected CertExchangeRequest request;

    // One processing status per trust request of the request, stored and removed with this object.
    @OneToMany(fetch = FetchType.LAZY, cascade = { CascadeType.PERSIST, CascadeType.REMOVE })
    @JoinTable(name = "certexchReceivedReqStatus", joinColumns = @JoinColumn(name = "ReceivedRequestOID"),
        inverseJoinColumns = @JoinColumn(name = "StatusOID"))
    @MapKeyJoinColumn(name = "TrustRequestOID")
    protected Map<CertExchangeTrustRequest, CertExchangeTrustRequestStatus> trustRequestStatus;

    // The message that carried the request; looked up again by core id after loading.
    private transient Message message;

    /**
     * Needed by JPA.
     */
    public ReceivedCertExchangeRequest()
    {
    }

    /**
     * @param message the message that carried the request. Must not be null.
     * @param request the received request. Must not be null.
     */
    public ReceivedCertExchangeRequest(Message message, CertExchangeRequest<T> request)
    {
        if (message == null)
        {
            throw new IllegalArgumentException("Can not create ReceivedCertExchangeRequest with null message");
        }
        if (request == null)
        {
            throw new IllegalArgumentException("Can not create ReceivedCertExchangeRequest with null request");
        }
        this.message = message;
        this.messageCoreId = message.getCoreId();
        this.request = request;
        this.trustRequestStatus = new HashMap<CertExchangeTrustRequest, CertExchangeTrustRequestStatus>();
    }

    public long getJpaId()
    {
        return this.jpaId;
    }

    public int getJpaVersion()
    {
        return this.jpaVersion;
    }

    public String getMessageCoreId()
    {
        return this.messageCoreId;
    }

    public CertExchangeRequest<T> getRequest()
    {
        return this.request;
    }

    /**
     * @return the processing status of the given trust request of this request, or null
     */
    public CertExchangeTrustRequestStatus getTrustRequestStatus(T trustRequest)
    {
        Map statuses = this.trustRequestStatus;
        return statuses == null ? null : (CertExchangeTrustRequestStatus) statuses.get(trustRequest);
    }

    /**
     * @return the message that carried the request, or null when it no longer exists
     */
    protected Message getMessage()
    {
        if (message == null && getMessageCoreId() != null)
        {
            message = Message.getInstanceCoreId(getMessageCoreId());
        }
        return message;
    }

    /**
     * Accepts the trust request: installs its certificate and sends an accepting response.
     */
    public abstract void acceptTrustRequest(T trustRequest, CertExchangeTrustRequestStatus.ReviewMethod reviewMethod)
        throws CertExchangeException;

    /**
     * Rejects the trust request and sends a rejecting response with the given reason.
     */
    public abstract void rejectTrustRequest(T trustRequest, CertExchangeTrustRequestStatus.ReviewMethod reviewMethod,
        String reasonForRejection) throws CertExchangeException;

    /**
     * Checks one trust request, rejecting it automatically (see autoRejectTrustRequest) when it
     * can not be trusted.
     */
    protected abstract void validateTrustRequest(T trustRequest);

    /**
     * @return true when the valid trust request may be accepted without manual review
     */
    protected abstract boolean shouldAutomaticallyAcceptTrustRequest(T trustRequest);

    /**
     * Gives each trust request of the request a status and validates it. A valid trust request
     * that may be accepted automatically is accepted; the others wait for manual review.
     */
    public void validateTrustRequests()
    {
        for (T trustRequest : getRequest().getTrustRequests())
        {
            this.trustRequestStatus.put(trustRequest, new CertExchangeTrustRequestStatus());
            validateTrustRequest(trustRequest);
            if (getTrustRequestStatus(trustRequest).getTrustResponse() == null
                && shouldAutomaticallyAcceptTrustRequest(trustRequest))
            {
                try
                {
                    acceptTrustRequest(trustRequest, CertExchangeTrustRequestStatus.ReviewMethod.AUTOMATIC);
                }
                catch (CertExchangeException e)
                {
                    // The failure event is published by acceptTrustRequest; the trust request
                    // is left for manual review.
                    logger.error("Unable to automatically accept certificate exchange trust request: " + trustRequest, e);
                }
            }
        }
    }

    /**
     * Rejects the trust request automatically with the given reason. A failure to do so is logged;
     * the trust request then waits for manual review.
     */
    protected void autoRejectTrustRequest(T trustRequest, String reasonForRejection)
    {
        try
        {
            rejectTrustRequest(trustRequest, CertExchangeTrustRequestStatus.ReviewMethod.AUTOMATIC, reasonForRejection);
        }
        catch (CertExchangeException e)
        {
            logger.error("Unable to automatically reject certificate exchange trust request: " + trustRequest, e);
        }
    }

    /**
     * @return true if the message that carried the request was signed
     */
    protected boolean wasMessageSigned()
    {
        Message requestMessage = getMessage();
        if (requestMessage == null)
        {
            return false;
        }
        UnpackagedMessageState state = (UnpackagedMessageState) requestMessage.getState("UnpackagedRequest");
        return state != null && state.isSigned();
    }

    /**
     * Installs the trust request's certificate in the party that sent the request, for the
     * usages the trust request names. Runs in the caller's transaction.
     *
     * @throws CertExchangeException if the sending party or the certificate can not be found
     */
    protected void installCertificate(T trustRequest) throws CertExchangeException
    {
        Party senderParty = getSenderParty();
        CertificateId certificateId = trustRequest.getCertificateId();
        if (certificateId == null)
        {
            throw new CertExchangeException("Unable to install certificate of trust request <" + trustRequest
                + "> because the trust request holds no certificate");
        }
        Set<CertExchangeCertificateUsage> certificateUsage = trustRequest.getCertificateUsage();
        if (certificateUsage.contains(CertExchangeCertificateUsage.DIGITAL_SIGNATURE))
        {
            senderParty.setDefaultSigningCert(certificateId);
        }
        if (certificateUsage.contains(CertExchangeCertificateUsage.KEY_ENCIPHERMENT))
        {
            senderParty.setDefaultEncryptionCert(certificateId);
        }
        if (certificateUsage.contains(CertExchangeCertificateUsage.TLS_CLIENT))
        {
            senderParty.setDefaultSslCert(certificateId);
        }
        if (certificateUsage.contains(CertExchangeCertificateUsage.TLS_SERVER))
        {
            ServerSettings serverSettings = trustRequest.getServerSettings();
            if (serverSettings != null && serverSettings.getCredentials() != null
                && serverSettings.getCredentials().getX509CertificateCredentials() != null)
            {
                serverSettings.getCredentials().getX509CertificateCredentials().setCertificateId(certificateId);
            }
            else
            {
                logger.error("Unable to install TLS_SERVER certificate because trust request's server credentials are missing");
            }
        }
        // A certificate used only as TLS server certificate is not one of the party's own.
        if (certificateUsage.isEmpty()
            || certificateUsage.contains(CertExchangeCertificateUsage.DIGITAL_SIGNATURE)
            || certificateUsage.contains(CertExchangeCertificateUsage.KEY_ENCIPHERMENT)
            || certificateUsage.contains(CertExchangeCertificateUsage.TLS_CLIENT))
        {
            senderParty.addCertificateId(certificateId);
        }
        Event.publish(EventType.CertExchange_CertificateInstall_Success,
            new ExtendedEventContent("Details").add("CertId", certificateId.toString()));
    }

    /**
     * Removes a certificate that the installed one replaces from the party that sent the request.
     */
    protected void removeOldCertificate(CertificateId certificateId) throws CertExchangeException
    {
        getSenderParty().removeCertificateId(certificateId);
    }

    private Party getSenderParty() throws CertExchangeException
    {
        Message requestMessage = getMessage();
        Party senderParty = requestMessage == null ? null : requestMessage.getSenderParty();
        if (senderParty == null)
        {
            String error = "Unable to find the party that sent certificate exchange request in message " + getMessageCoreId();
            Event.publish(EventType.CertExchange_CertificateInstall_Failure, new ExtendedEventContent("Error", error));
            throw new CertExchangeException(error);
        }
        return senderParty;
    }

    /**
     * Sorts the list in place by the time the requests' messages originated.
     */
    public static void sortByMessageOriginated(List<ReceivedCertExchangeRequest> requests,
        CertExchangeRequest.SortOrder sortOrder)
    {
        Collections.sort(requests, new MessageOriginatedComparator(sortOrder));
    }

    /**
     * Orders requests by their message's origination time; requests without one come first.
     */
    private static class MessageOriginatedComparator implements Comparator<ReceivedCertExchangeRequest>, Serializable
    {
        private final CertExchangeRequest.SortOrder sortOrder;

        MessageOriginatedComparator(CertExchangeRequest.SortOrder sortOrder)
        {
            this.sortOrder = sortOrder;
        }

        public int compare(ReceivedCertExchangeRequest r1, ReceivedCertExchangeRequest r2)
        {
            Calendar c1 = r1.getRequest().getMessageOriginated();
            Calendar c2 = r2.getRequest().getMessageOriginated();
            int result = (c1 == null) ? ((c2 == null) ? 0 : -1) : ((c2 == null) ? 1 : c1.compareTo(c2));
            return sortOrder == CertExchangeRequest.SortOrder.DESCENDING ? -result : result;
        }
    }
}
