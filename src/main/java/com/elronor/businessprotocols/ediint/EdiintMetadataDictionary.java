package com.elronor.businessprotocols.ediint;

/**
 * Metadata keys for the EDIINT protocol.
 */
public interface EdiintMetadataDictionary {

    // original message id to attach to outgoing mdn
    public static final String EDI_MESSAGE_ID_OVERRIDE = "ediint.MessageIdOverride";

    // micAlg
    public static final String EDI_MIC_ALG = "ediint.MicAlgorithm";

    //is mdn
    public static final String EDI_IS_MDN = "ediint.IsMDN";

    //mdn request
    public static final String EDI_MDN_SIGNING_REQUESTED = "ediint.mdn.SignedRequested";

    //mdn "to" field
    public static final String EDI_MDN_TO = "ediint.mdn.To";

    //mdn "From" field
    public static final String EDI_MDN_FROM = "ediint.mdn.From";

    //original message id, if disposition-notification-options requested then may not match outgoing message-id
    public static final String EDI_MDN_ORIGINAL_MESSAGE_ID = "ediint.mdn.OriginalMessageId";

    //core original message id that is requested for mdn receipt.
    public static final String EDI_MDN_ORIGINAL_MESSAGE_CORE_ID = "ediint.mdn.OriginalMessageCoreId";

    /**
     * Pairs with EDI_MDN_RECEIVED_CONTENT_MIC_ALG, which names the algorithm this MIC belongs to.
     */
    public static final String EDI_MDN_RECEIVED_CONTENT_MIC = "ediint.mdn.ReceivedContentMic";

    //mic alg on sent message
    public static final String EDI_MDN_RECEIVED_CONTENT_MIC_ALG = "ediint.mdn.ReceivedContentMicAlgorithm";

    //original sender MDN data
    public static final String EDI_MDN_ORIGINAL_SENDER = "ediint.mdn.OriginalSender";

    //original recipient mdn data
    public static final String EDI_MDN_ORIGINAL_RECIPIENT = "ediint.mdn.OriginalRecipient";

    //final recipient returned by MDN
    public static final String EDI_MDN_FINAL_RECIPIENT = "ediint.mdn.FinalRecipient";

    //flag indicating if the mic failed to match what was sent.
    public static final String EDI_MDN_MIC_FAILED = "ediint.mdn.MicFailed";

    //disposition-modifier field
    public static final String EDI_MDN_DISPOSITION_MODIFIER = "ediint.mdn.Disposition.Modifier";

    /**
     * This is a separate flat key formed by adding ".Description" to the modifier key, not a
     * nested value.
     */
    public static final String EDI_MDN_DISPOSITION_MODIFIER_DESCRIPTION = "ediint.mdn.Disposition.Modifier.Description";

    //mdn "disposition" field
    public static final String EDI_MDN_DISPOSITION_DESCRIPTION = "ediint.mdn.Disposition.Description";

    //original-message-processing-time field
    public static final String EDI_MDN_ORIGINAL_PROCESSED_TIME = "ediint.mdn.OriginalProcessedTime";

    //url for an mdn returned asynchronously.
    public static final String EDI_MDN_ASYNCHRONOUS_URL = "ediint.mdn.AsynchronousUrl";

    //start of cem-certificate-id keys.
    public static final String EDI_CEM_CERTIFICATE_ID_PREFIX = "ediint.cem.CertificateId.";

    // response URL for the cem section
    public static final String EDI_CEM_RESPONSE_URL = "ediint.cem.ResponseUrl";

    /**
     * Stored alongside EDI_CEM_RESPONSE_URL for the same cem response.
     */
    public static final String EDI_CEM_RESPONSE_BUSINESS_PROTOCOL = "ediint.cem.ResponseBusinessProtocol";

    /**
     * The four keys below are distinct: they split inbound from outbound and request from
     * response.
     */
    public static final String EDI_CEM_INBOUND_REQUEST = "ediint.cem.InboundRequest";

    public static final String EDI_CEM_INBOUND_RESPONSE = "ediint.cem.InboundResponse";

    public static final String EDI_CEM_OUTBOUND_REQUEST = "ediint.cem.OutboundRequest";

    public static final String EDI_CEM_OUTBOUND_RESPONSE = "ediint.cem.OutboundResponse";

    /**
     * These are kept apart from EDI_MDN_TO and EDI_MDN_FROM, which carry the ediint.mdn prefix.
     */
    public static final String EDI_EMAIL_FROM_ADDRESS = "ediint.EmailFromAddress";

    public static final String EDI_EMAIL_TO_ADDRESS = "ediint.EmailToAddress";
}
