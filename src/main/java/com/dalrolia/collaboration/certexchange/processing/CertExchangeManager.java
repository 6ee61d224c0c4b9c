/*
 * Reads, sorts and deletes received certificate exchange requests and sent trust requests through
 * the current entity manager, and sends outgoing certificate exchange messages. Sending gathers
 * the trust requests of all given messages into one sent record per certificate, keyed by issuer
 * name, serial number and usage set, and adds each message as a recipient of its record. Each
 * record is persisted and has its certificate installation scheduled in its own transaction, and
 * only then are the messages handed to the sender. Lookups and deletions log any failure,
 * including a null or non-numeric id, and rethrow it as a CertExchangeException.
 */
package com.dalrolia.collaboration.certexchange.processing;

import com.dalrolia.collaboration.certexchange.CertExchangeCertificateUsage;
import com.dalrolia.collaboration.certexchange.CertExchangeException;
import com.dalrolia.collaboration.certexchange.CertExchangeRequest;
import com.dalrolia.collaboration.certexchange.CertExchangeTrustRequest;
import com.dalrolia.collaboration.certexchange.messaging.CertExchangeMessageSender;
import com.elronor.collaboration.Message;
import com.elronor.collaboration.Party;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.persistence.util.PersistenceUtil;

import java.math.BigInteger;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Management utility for manipulating&nbsp;{@link ReceivedCertExchangeRequest}&nbsp;and&nbsp;{@link SentCertExchangeTrustRequest}&nbsp;entities.
 * 
 */
public class CertExchangeManager {

    public static final String PROCESSING_TOKEN = "CertExchangeProcessing";

    private static final Logger logger = Logger.getLogger(CertExchangeManager.class);

    public static List<ReceivedCertExchangeRequest> getReceivedCertExchangeRequests() {
        // Returns every stored received request, unfiltered, in whatever order the legacy query
        // yields.
        return PersistenceUtil.createLegacyQuery(getEntityManager(), ReceivedCertExchangeRequest.class).execute();
    }

    public static List<ReceivedCertExchangeRequest> getReceivedCertExchangeRequestsSortedByMessageOriginated(CertExchangeRequest.SortOrder sortOrder) {
        List<ReceivedCertExchangeRequest> requests = getReceivedCertExchangeRequests();
        // The list that comes back is the same object that was handed to sortByMessageOriginated.
        ReceivedCertExchangeRequest.sortByMessageOriginated(requests, sortOrder);
        return requests;
    }

    public static ReceivedCertExchangeRequest getReceivedCertExchangeRequestById(String objectId) throws CertExchangeException {
        try {
            if (objectId == null) {
                throw new IllegalArgumentException("Can not request a ReceivedCertExchangeRequest with a null OID");
            }

            // A non-numeric id such as "abc" makes Long.valueOf throw NumberFormatException, which
            // the catch below wraps; under JPA, find returns null when no row has that key.
            return getEntityManager().find(ReceivedCertExchangeRequest.class, Long.valueOf(objectId));
        } catch (Exception e) {
            String message = "Error getting ReceivedCertExchangeRequest for OID: " + objectId;
            logger.error(message, e);
            throw new CertExchangeException(message, e);
        }
    }

    public static SentCertExchangeTrustRequest getSentCertExchangeTrustRequestById(String objectId) throws CertExchangeException {
        try {
            if (objectId == null) {
                throw new IllegalArgumentException("Can not request a SentCertExchangeRequest with a null OID");
            }

            return getEntityManager().find(SentCertExchangeTrustRequest.class, Long.valueOf(objectId));
        } catch (Exception e) {
            String message = "Error getting SentCertExchangeRequest for OID: " + objectId;
            logger.error(message, e);
            throw new CertExchangeException(message, e);
        }
    }

    public static List<SentCertExchangeTrustRequest> getSentCertExchangeTrustRequests() {
        return PersistenceUtil.createLegacyQuery(getEntityManager(), SentCertExchangeTrustRequest.class).execute();
    }

    public static List<SentCertExchangeTrustRequest> getSentCertExchangeTrustRequestsSortedByCreated(CertExchangeRequest.SortOrder sortOrder) {
        List<SentCertExchangeTrustRequest> requests = getSentCertExchangeTrustRequests();
        SentCertExchangeTrustRequest.sortByCreated(requests, sortOrder);
        return requests;
    }

    public static void deleteReceivedCertExchangeRequestById(String objectId) throws CertExchangeException {
        try {
            if (objectId == null) {
                throw new IllegalArgumentException("Can not delete a ReceivedCertExchangeRequest with a null OID");
            }

            // A lookup failure is logged by the getter and again here, and arrives wrapped twice;
            // if find returns null, calling remove raises NullPointerException, which is wrapped
            // the same way.
            getReceivedCertExchangeRequestById(objectId).remove();
        } catch (Exception e) {
            String message = "Error deleting ReceivedCertExchangeRequest for OID: " + objectId;
            logger.error(message, e);
            throw new CertExchangeException(message, e);
        }
    }

    public static void deleteSentCertExchangeTrustRequestById(String objectId) throws CertExchangeException {
        try {
            if (objectId == null) {
                throw new IllegalArgumentException("Can not delete a SentCertExchangeRequest with a null OID");
            }

            // Same path as the received-request delete: a missing entity or a bad id ends up as a
            // CertExchangeException.
            getSentCertExchangeTrustRequestById(objectId).remove();
        } catch (Exception e) {
            String message = "Error deleting SentCertExchangeRequest for OID: " + objectId;
            logger.error(message, e);
            throw new CertExchangeException(message, e);
        }
    }

    public static List<SentCertExchangeTrustRequest> sendCertExchangeMessages(List<CertExchangeMessage> certExchangeMessages)
            throws CertExchangeException {
        // Accumulates one record per distinct certificate across all messages;
        // findSentTrustRequest adds new records to this list.
        List<SentCertExchangeTrustRequest> sentTrustRequests = new LinkedList<SentCertExchangeTrustRequest>();

        for (CertExchangeMessage certExchangeMessage : certExchangeMessages) {
            for (CertExchangeTrustRequest trustRequest : certExchangeMessage.getTrustRequests()) {
                Message collabMessage = certExchangeMessage.getMessage();
                // For example, messages to parties B and C that both carry issuer X, serial 5,
                // usage {signing} share one record with two recipients. The sender party is taken
                // from the message that first introduced that certificate.
                SentCertExchangeTrustRequest sentTrustRequest = findSentTrustRequest(sentTrustRequests, trustRequest, collabMessage.getSenderParty());
                sentTrustRequest.addTrustRequest(trustRequest);

                sentTrustRequest.addRecipient(new SentCertExchangeTrustRequestRecipient(collabMessage, trustRequest));
            }
        }
        for (SentCertExchangeTrustRequest sentTrustRequest : sentTrustRequests) {
            // An exception while persisting or scheduling any record propagates before
            // sendCertExchangeMessagesRaw runs, so no message in the batch is sent.
            sentTrustRequest.persist();

            getEntityManager().getTransaction().begin();
            sentTrustRequest.scheduleCertificateInstallation();
            getEntityManager().getTransaction().commit();
        }
        // Messages go out only after every record has been stored and scheduled.
        sendCertExchangeMessagesRaw(certExchangeMessages);
        return sentTrustRequests;
    }

    public static void sendCertExchangeMessagesRaw(List<CertExchangeMessage> certExchangeMessages) {
        for (CertExchangeMessage certExchangeMessage : certExchangeMessages) {
            Message message = certExchangeMessage.getMessage();
            // Sends each message and publishes one event per message; nothing is persisted on this
            // path.
            CertExchangeMessageSender.getInstance().send(message);
            Event.publish(EventType.CertExchange_Request_Sent, "Certificate exchange request scheduled to be sent from <" + message.getSenderParty()
                    + "> to <" + message.getReceiverParty() + ">");
        }
    }

    /**
     * Linear search over the records built so far in this call; matching ignores the sender party.
     */
    private static SentCertExchangeTrustRequest findSentTrustRequest(List<SentCertExchangeTrustRequest> sentTrustRequests,
            CertExchangeTrustRequest trustRequest, Party senderParty) throws CertExchangeException {
        String certIssuerName = trustRequest.getCertificateIssuerName();
        BigInteger certSerialNumber = trustRequest.getCertificateSerialNumber();
        Set<CertExchangeCertificateUsage> certUsage = trustRequest.getCertificateUsage();

        for (SentCertExchangeTrustRequest sentTrustRequest : sentTrustRequests) {
            // Issuer name and serial are compared by calling equals on the trust request's values,
            // so a null in either throws NullPointerException. Usage sets are compared with
            // Set.equals, so element order does not matter.
            if (certIssuerName.equals(sentTrustRequest.getCertificateIssuerName())
                    && certSerialNumber.equals(sentTrustRequest.getCertificateSerialNumber())
                    && certUsage.equals(sentTrustRequest.getCertificateUsage())) {
                return sentTrustRequest;
            }
        }
        // The new record is appended to the caller's list, so later trust requests for the same
        // certificate find it.
        SentCertExchangeTrustRequest sentTrustRequest = new SentCertExchangeTrustRequest(senderParty, trustRequest);
        sentTrustRequests.add(sentTrustRequest);
        return sentTrustRequest;
    }

    private static EntityManager getEntityManager() {
        // Each call asks PersistenceUtil for its current entity manager rather than keeping one in
        // a field.
        return PersistenceUtil.currentEntityManager();
    }
}
