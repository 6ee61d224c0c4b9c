package com.dalrolia.collaboration.certexchange.processing;

import com.dalrolia.collaboration.certexchange.CertExchangeTrustRequest;
import com.elronor.collaboration.Message;

import java.util.LinkedList;
import java.util.List;

/**
 * Wrapper for&nbsp;{@link CertExchangeTrustRequest}s for a specific&nbsp;{@link Message}.&nbsp;
 * 
 */
public class CertExchangeMessage {

    private Message message;
    private String requestId;
    private List<CertExchangeTrustRequest> trustRequests;

    /**
     * @param message - The Collaboration&nbsp;{@link Message}&nbsp;being composed
     * @param requestId - If this&nbsp;{@link Message}&nbsp;is a reply, this is the Message Id it is a reply to
     */
    public CertExchangeMessage(Message message, String requestId) {
        trustRequests = new LinkedList<CertExchangeTrustRequest>();

        // The message is required; requestId may be null, since it is not checked.
        if (null == message) {
            throw new IllegalArgumentException("Can not construct CertExchangeMessage with null message");
        }
        this.message = message;
        this.requestId = requestId;
    }

    /**
     * Adds another&nbsp;{@link CertExchangeTrustRequest}&nbsp;to this&nbsp;{@link CertExchangeMessage}.&nbsp;
     *
     * @param trustRequest - The&nbsp;{@link CertExchangeTrustRequest}&nbsp;to add to this&nbsp;{@link CertExchangeMessage}
     *
     */
    public void addTrustRequest(CertExchangeTrustRequest trustRequest) {
        // No null or duplicate check; a duplicate yields an extra recipient when the messages are
        // sent.
        trustRequests.add(trustRequest);
    }

    public Message getMessage() {
        return message;
    }

    public String getRequestId() {
        return requestId;
    }

    /**
     * Returns the live list, so changes made by callers alter this message's requests.
     */
    public List<CertExchangeTrustRequest> getTrustRequests() {
        return trustRequests;
    }
}
