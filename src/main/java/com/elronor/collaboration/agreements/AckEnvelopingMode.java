package com.elronor.collaboration.agreements;

/**
 * Specifies the mode in which an acknowledgment message should be enveloped when being sent to the business partner.
 */
public enum AckEnvelopingMode
    {
    /**
     * Envelope an acknowledgment using the same enveloping mode as the outbound BD agreement.
     */
    DEFAULT,
    /**
     * Envelope an acknowledgment starting from the same agreement that was used to send the outbound business document.
     */
    OUTBOUND_AGREEMENT
    }
