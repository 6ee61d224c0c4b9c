package com.elronor.businessprotocols.oftp2.scx.processing;

import com.dalrolia.collaboration.certexchange.CertExchangeCertificateInfo;
import com.dalrolia.collaboration.certexchange.CertExchangeCertificateStatus;
import com.dalrolia.collaboration.certexchange.CertExchangeCertificateUsage;
import com.dalrolia.collaboration.certexchange.CertExchangeException;
import com.dalrolia.collaboration.certexchange.messaging.CertExchangeMessageSender;
import com.dalrolia.collaboration.certexchange.processing.CertExchangeManager;
import com.dalrolia.collaboration.certexchange.processing.CertExchangeMessage;
import com.dalrolia.collaboration.certexchange.processing.CertExchangeTrustRequestStatus;
import com.dalrolia.collaboration.certexchange.processing.ReceivedCertExchangeRequest;
import com.elronor.businessprotocols.oftp2.Oftp2ErrorCodes;
import com.elronor.businessprotocols.oftp2.Oftp2_0ProtocolReceiver;
import com.elronor.businessprotocols.oftp2.scx.OftpScxException;
import com.elronor.businessprotocols.oftp2.scx.OftpScxMessageType;
import com.elronor.businessprotocols.oftp2.scx.OftpScxRequest;
import com.elronor.businessprotocols.oftp2.scx.OftpScxResponse;
import com.elronor.businessprotocols.oftp2.scx.OftpScxTrustRequest;
import com.elronor.businessprotocols.oftp2.scx.OftpScxTrustResponse;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.RemoteParty;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpTLSServerExchangePoint;
import com.elronor.crossworks.Crossworks;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.X509CertificatePathBuilder;
import com.elronor.crossworks.x509.X509Certificate;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.util.ExceptionUtil;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.OrderColumn;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.openjpa.persistence.ElementDependent;

/**
 * An OFTP SCX request received from a remote party.
 */
@Entity
@Table( name = "oftpscxReceivedRequests" )
@PrimaryKeyJoinColumn( name = "OID" )
@Inheritance( strategy = InheritanceType.JOINED )
public class ReceivedOftpScxRequest extends ReceivedCertExchangeRequest<OftpScxTrustRequest> {

    //
    // Private members.
    //

    /**
     * String form of the existing certificate matching the received one, if any.
     */
    @Column(name = "MatchingCertId")
    private String matchingCertificateId;
    
    /**
     * String forms of further existing certificates matching the received one.
     */
    @ElementCollection(targetClass=String.class, fetch=FetchType.LAZY)
    @Column(name="CertificateId")
    @CollectionTable(name="oftpscxMatchingCerts", joinColumns={@JoinColumn(name="ReceivedRequestOID")})
    @OrderColumn(name="Sequence")
    @ElementDependent(true)
    private List<String> otherMatchingCertificateIds;
    
    /**
     * Logger.
     */
    private static final Logger logger = Logger.getLogger(ReceivedOftpScxRequest.class);


    //
    // Public constructors/methods.
    //

    /**
     * Creates a new received OFTP SCX request.
     * 
     * @param   message  The message that encompasses the received request.
     * @param   request  The request received from the remote party.
     */
    public ReceivedOftpScxRequest(Message message, OftpScxRequest request) {
        super(message, request);
        matchingCertificateId = null;
        // The matching id starts as null, so automatic acceptance is impossible until validation
        // finds a match.
        otherMatchingCertificateIds = new ArrayList<String>();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void acceptTrustRequest(final OftpScxTrustRequest trustRequest, final CertExchangeTrustRequestStatus.ReviewMethod reviewMethod) throws CertExchangeException {
        if (trustRequest == null) {
            throw new IllegalArgumentException("Unable to accept null OFTP SCX trust request");
        }
        if (reviewMethod == null) {
            throw new IllegalArgumentException("Unable to accept OFTP SCX trust request with null review method");
        }

        // When no status is found, the method only logs and returns. It publishes no event and
        // sends no response.
        CertExchangeTrustRequestStatus status = getTrustRequestStatus(trustRequest);
        if (status == null) {
            logger.error("Unable to find status to accept OFTP SCX trust request: " + trustRequest);
            return;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Accepting (" + reviewMethod + ") OFTP SCX trust request: " + trustRequest);
        }

        // Phase 1: Create the trust. Commit this work immediately.
        getEntityManager().getTransaction().begin();
        try {

            // Create the actual trust relationship.
            installCertificate(trustRequest);

            // If this is a REPLACE, delete the old certificates.
            if(OftpScxMessageType.REPLACE.equals(((OftpScxRequest)getRequest()).getMessageType())){
                if(getMatchingCertificateId() != null) {
                    removeOldCertificate(getMatchingCertificateId());
                }

                // This never fails on a null collection, because the getter returns an empty list
                // in that case.
                for(CertificateId otherCertId : getOtherMatchingCertificateIds()) {
                    removeOldCertificate(otherCertId);
                }
            }
        } catch (CertExchangeException e) {
            // The failure event is published before the exception is rethrown, and the phase 1
            // commit still runs afterwards.
            Event.publish(EventType.CertExchange_Request_Accepted_Failed, ExceptionUtil.getRecursiveMessage(e));
            throw e;
        } finally {
            // The commit runs in finally, so anything done before an exception, such as an
            // installed certificate when a later removal fails, is committed as well.
            getEntityManager().getTransaction().commit();
        }

        // Phase 2: Record and send the response. Commit this work immediately.
        getEntityManager().getTransaction().begin();
        OftpScxTrustResponse trustResponse = null;
        try {
            // The response must be stored on the status before sending, because
            // sendResponseMessage reads it back from the status, not from this local variable.
            trustResponse = createTrustResponse(trustRequest, CertExchangeCertificateStatus.ACCEPTED);
            status.setTrustResponse(trustResponse);
            status.setReviewMethod(reviewMethod);
            sendResponseMessage(trustRequest);
        } catch (OftpScxException e) {

            // If the response couldn't be sent, revert the status until we succeed.
            status.setTrustResponse(null);
            status.setReviewMethod(null);

            Event.publish(EventType.CertExchange_Request_Accepted_Failed, ExceptionUtil.getRecursiveMessage(e));
            throw e;
        } finally {
            getEntityManager().getTransaction().commit();
        }

        // If the response was successful, the trust request is effectively completed.
        Event.publish(EventType.CertExchange_Request_Accepted, new ExtendedEventContent("Details").add(trustRequest.getExtendedEventContent()).add(trustResponse.getExtendedEventContent()));

        // If this trust request was an OFTP SCX REQUEST, we have to send an OFTP deliver back to them.
        if (OftpScxMessageType.REQUEST.equals(trustRequest.getMessageType())) {
            // Delivers are sent only after both phases have committed and the accepted event is
            // out, so they run outside any transaction opened here.
            sendDeliversInResponseToRequest();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void rejectTrustRequest(final OftpScxTrustRequest trustRequest, final CertExchangeTrustRequestStatus.ReviewMethod reviewMethod, String reasonForRejection) throws OftpScxException {
        if (trustRequest == null) {
            throw new IllegalArgumentException("Unable to reject null OFTP SCX trust request");
        }
        if (reviewMethod == null) {
            throw new IllegalArgumentException("Unable to reject OFTP SCX trust request with null review method");
        }
        if (reasonForRejection == null) {
        	throw new IllegalArgumentException("Unable to reject OFTP SCX trust request with null reason for rejection");
        }

        CertExchangeTrustRequestStatus status = getTrustRequestStatus(trustRequest);
        if (status == null) {
            logger.error("Unable to find status to reject OFTP SCX trust request: " + trustRequest);
            // A missing status is only logged, so nothing is sent and no event is published.
            return;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Rejecting (" + reviewMethod + ", \"" + reasonForRejection + "\") " + "OFTP SCX trust request: " + trustRequest);
        }

        // Update the trust response and send a response back even though it's rejected.
        getEntityManager().getTransaction().begin();
        OftpScxTrustResponse trustResponse = null;
        try {
            trustResponse = createTrustResponse(trustRequest, CertExchangeCertificateStatus.REJECTED);
            trustResponse.setReasonForRejection(reasonForRejection);
            status.setTrustResponse(trustResponse);
            status.setReviewMethod(reviewMethod);
            sendResponseMessage(trustRequest);
        } catch (OftpScxException e) {
            
            // If a response couldn't be sent, revert the status until we succeed.
            status.setTrustResponse(null);
            status.setReviewMethod(null);

            Event.publish(EventType.CertExchange_Request_Rejected_Failed, ExceptionUtil.getRecursiveMessage(e));
            throw e;
        } finally {
            // As in acceptance, the commit in finally stores the cleared status after a send
            // failure, so the rejection can be retried.
            getEntityManager().getTransaction().commit();
        }

        // If the response was successful, the trust request is effectively completed.
        Event.publish(EventType.CertExchange_Request_Rejected, new ExtendedEventContent("Details").add(trustRequest.getExtendedEventContent()).add(trustResponse.getExtendedEventContent()));

        // If this trust request was an OFTP SCX REQUEST, we have to send an OFTP deliver back to them.
        if (OftpScxMessageType.REQUEST.equals(trustRequest.getMessageType())) {
            sendDeliversInResponseToRequest();
        }
    }



    //
    // Protected methods.
    //

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateTrustRequest(OftpScxTrustRequest trustRequest) {
        X509Certificate x509Certificate = null;

        // Attempt to build the certificate path, and reject the trust request if this fails.
        String certIssuerName = null;
        BigInteger certSerialNumber = null;
        try {
            x509Certificate = trustRequest.getX509Cert();
            certIssuerName = x509Certificate.getIssuer().toString();
            certSerialNumber = x509Certificate.getSerialNumber();
            X509CertificatePathBuilder pathBuilder = new X509CertificatePathBuilder(Crossworks.getInstance().getCertificateStore());
            pathBuilder.buildPath(x509Certificate);
        } catch (Exception e) {
            // The issuer and serial can be null in this message if the failure happened before
            // they were read, for example in getX509Cert.
            String error = "Unable to build entire certificate path for certificate " + "in OFTP SCX " + trustRequest.getMessageType() + " message: " + "issuer='" + certIssuerName + "', serial=" + certSerialNumber;
            logger.error(error, e);
            autoRejectTrustRequest(trustRequest, error);
            // Returning here skips usage computation, so a request whose path cannot be built gets
            // neither a usage nor matching ids.
            return;
        }

        // Compute how this certificate should be used based on the message it was received from.
        final OftpScxCertUsageComputer usageComputer = new OftpScxCertUsageComputer(getMessage().getSenderParty(), getMessage().getReceiverParty(), trustRequest.getMessageType(), x509Certificate);
        // The matching ids are stored before the usage check, so a request rejected below still
        // keeps whatever matches were found.
        trustRequest.setCertificateUsage(usageComputer.compute());
        setMatchingCertificateId(usageComputer.getMatchingCertificateId());
        setOtherMatchingCertificateIds(usageComputer.getOtherMatchingCertificateIds());

        // Auto-reject the trust request if a certificate usage cannot be determined.
        if (trustRequest.getCertificateUsage().isEmpty()) {
            String error = "Unable to determine valid usage for certificate in OFTP SCX " + trustRequest.getMessageType() + " message: " + "issuer='" + certIssuerName + "', serial=" + certSerialNumber;
            logger.error(error);
            autoRejectTrustRequest(trustRequest, error);
            return;
        }
    }

    /**
     * This returns false until validateTrustRequest has stored a matching id, since the
     * constructor starts it as null.
     */
    @Override
    protected boolean shouldAutomaticallyAcceptTrustRequest(final OftpScxTrustRequest trustRequest) {
        // Accept automatically only if an existing matching certificate was found and automatic acceptance is enabled.
        return getMatchingCertificateId() != null && OftpScxManager.shouldAutomaticallyAcceptRequests();
    }

    /**
     * Creates a trust response for the supplied trust request.
     * 
     * @param   trustRequest      The trust request.
     * @param   certificateStatus The proposed status of the trust request.
     * @return  The trust response for the trust request.
     * @throws  OftpScxException  if the trust response could not be created.
     */
    protected OftpScxTrustResponse createTrustResponse(OftpScxTrustRequest trustRequest, CertExchangeCertificateStatus certificateStatus) throws OftpScxException {
        OftpScxTrustResponse trustResponse = new OftpScxTrustResponse();
        trustResponse.setCertificateIssuerName(trustRequest.getCertificateIssuerName());
        trustResponse.setCertificateSerialNumber(trustRequest.getCertificateSerialNumber());
        trustResponse.setCertificateStatus(certificateStatus);

        if (logger.isDebugEnabled()) {
            logger.debug("Created OFTP SCX trust response: " + trustResponse);
        }

        return trustResponse;
    }

    /**
     * Sends the response message for the supplied trust request. Note: In order to generate the trust response,
     * the trust response data MUST already have been populated as per {@link #createTrustResponse} and stored
     * in the request status for this trust request.
     * 
     * @param   trustRequest      The trust request.
     * @throws  OftpScxException  if the response message could not be sent.
     */
    protected void sendResponseMessage(OftpScxTrustRequest trustRequest) throws OftpScxException {
        Message requestMessage = getMessage();

        CertExchangeTrustRequestStatus status = getTrustRequestStatus(trustRequest);
        OftpScxTrustResponse trustResponse = (OftpScxTrustResponse) status.getTrustResponse();

        // Create and persist the response associated with the request.
        OftpScxResponse response = new OftpScxResponse(getOftpScxRequest().getRequestId(), trustResponse);
        // The response is persisted before the MDN is built. If MDN creation fails, it stays in
        // the caller's transaction, which commits in finally.
        response.persist();

        if (logger.isDebugEnabled()) {
            logger.debug("Created OFTP SCX response: " + response);
        }

        // Generate either a negative or a positive response depending on the certificate status.
        boolean isNegative = trustResponse.getCertificateStatus().isRejected();
        Message responseMessage = null;
        try {
            responseMessage = isNegative ?
                Oftp2_0ProtocolReceiver.pubCreateNegativeMdn(
                            requestMessage,
                            null,
                            null,
                            Oftp2ErrorCodes.UNSPECIFIED_REASON.getValue(),
                            trustResponse.getReasonForRejection()):
                Oftp2_0ProtocolReceiver.pubCreateMdn(requestMessage, null, null, false);
        } catch (IOException e) {
            // The character is concatenated onto "ERP", giving "NERP" for a rejection and "EERP"
            // for an acceptance.
            String msg = "Unable to create " + (isNegative ? 'N':'E') + "ERP for OFTP certificate exchange message";
            logger.error(msg, e);
            throw new OftpScxException(msg, e);
        }

        responseMessage.persist();
        // The delivery time and the core id of the response message are recorded only after the
        // message has been persisted.
        status.setDeliveryTime(new Date());
        status.setDeliveryMessageCoreId(responseMessage.getCoreId());

        sendResponseMessage(responseMessage);

        Event.publish(EventType.CertExchange_Response_Sent, trustResponse.getExtendedEventContent());
    }

    /**
     * The message is handed to the shared certificate exchange sender.
     */
    void sendResponseMessage(final Message responseMessage) {
        CertExchangeMessageSender.getInstance().send(responseMessage);
    }


    /**
     * Returns the OFTP SCX request associated with this request. This is simply
     * a convenience method to avoid unnecessary casts in code.
     * 
     * @return  The OFTP SCX request associated with this request.
     * @see #getRequest
     */
    protected OftpScxRequest getOftpScxRequest() {
        return (OftpScxRequest) getRequest();
    }

    /**
     * When an OFTP SCX REQUEST is received, we must send a series of OFTP deliver commands
     * with the currently enabled certificates for the receiving trading partner.
     */
    protected void sendDeliversInResponseToRequest() {
        RemoteParty remoteParty =  (RemoteParty) getMessage().getSenderParty();
        LocalParty localParty = (LocalParty) getMessage().getReceiverParty();

        // Establish a list of the certificates to send.
        final CertificateId encryptionCert = localParty.getDefaultEncryptionCert();
        final CertificateId signingCert = localParty.getDefaultSigningCert();
        final CertificateId tlsClientCert = localParty.getDefaultSslCert();
        CertificateId tlsServerCert = null;
        for (BusinessProtocol bizProtocol : localParty.getPublicBusinessProtocols()) {
            // Only complete, enabled public profiles of type "Oftp_2_0" are considered. The first
            // one whose exchange point is a TLS server supplies the server certificate.
            if (!bizProtocol.isComplete() || !bizProtocol.isEnabled() || !"Oftp_2_0".equals(bizProtocol.getType())) {
                continue;
            }

            ExchangePoint exchangePoint = bizProtocol.getExchangePointIfEnabledAndComplete();
            if (exchangePoint instanceof OftpTLSServerExchangePoint) {
                tlsServerCert = ((OftpTLSServerExchangePoint) exchangePoint).getServerSettings().getCertificateId();
                break;
            }
        }
        List<CertExchangeCertificateInfo> certInfos = new LinkedList<CertExchangeCertificateInfo>();
        // Usages for the same certificate are merged into one entry. If the encryption and signing
        // certificates are the same, one entry holds both KEY_ENCIPHERMENT and DIGITAL_SIGNATURE.
        // Entries keep the order in which each certificate first appears.
        addCertificate(encryptionCert, CertExchangeCertificateUsage.KEY_ENCIPHERMENT, certInfos);
        addCertificate(signingCert,CertExchangeCertificateUsage.DIGITAL_SIGNATURE, certInfos);
        addCertificate(tlsClientCert, CertExchangeCertificateUsage.TLS_CLIENT, certInfos);
        addCertificate(tlsServerCert, CertExchangeCertificateUsage.TLS_SERVER, certInfos);

        // With all four certificates null there is nothing to deliver, and no messages are built.
        if (certInfos.isEmpty()) {
            return;
        }

        // Build OFTP SCX deliver commands and send them.
        List<OftpScxRequest> requests = OftpScxManager.buildOftpScxRequests(OftpScxMessageType.DELIVER, certInfos, Calendar.getInstance(), null);
        List<CertExchangeMessage> messages = OftpScxManager.buildOftpScxMessages(requests, true, localParty, remoteParty);
        sendRawCertExchangeMessages(messages);
    }

    /**
     * Sends the supplied certificate exchange messages as they are.
     * 
     * @param messages  The messages to send.
     */
    protected void sendRawCertExchangeMessages(final List<CertExchangeMessage> messages) {
        CertExchangeManager.sendCertExchangeMessagesRaw(messages);
    }

    private void addCertificate(CertificateId cert, CertExchangeCertificateUsage usage, List<CertExchangeCertificateInfo> certInfos) {
        if (null == cert) {
            return;
        }
        for (CertExchangeCertificateInfo certInfo : certInfos) {
            if (certInfo.getCertificateId().equals(cert)) {
                // This works because the usage set created below with EnumSet.of can be changed.
                certInfo.getCertificateUsage().add(usage);
                return;
            }
        }
        certInfos.add(new CertExchangeCertificateInfo(cert, EnumSet.of(usage)));
    }

    private void setMatchingCertificateId(CertificateId certId){
        // Only the string form is persisted. A null id is stored as null.
        this.matchingCertificateId = null==certId?null:certId.toString();
    }

    private CertificateId getMatchingCertificateId(){
        // A blank stored string is read back as no match, the same as null.
        return StringUtils.isBlank(this.matchingCertificateId)?null:CertificateId.getInstance(this.matchingCertificateId);
    }

    private void setOtherMatchingCertificateIds(List<CertificateId> certIds){
        // Clearing first makes a repeated validation replace the earlier matches rather than
        // append to them. A null argument leaves the list empty.
        otherMatchingCertificateIds.clear();
        if (certIds != null) {
            for(CertificateId certId:certIds){
                otherMatchingCertificateIds.add(certId.toString());
            }
        }
    }

    private List<CertificateId> getOtherMatchingCertificateIds(){
        // The collection can be null, for example on an instance not built through this class's
        // constructor, and that case is read as no matches.
        if(null==this.otherMatchingCertificateIds) {
            return Collections.emptyList();
        }
        // A new list is returned, so changing it does not affect the stored strings.
        List<CertificateId> certIds = new ArrayList<CertificateId>(this.otherMatchingCertificateIds.size());
        for(String id:this.otherMatchingCertificateIds){
            certIds.add(CertificateId.getInstance(id));
        }
        return certIds;
    }

}
