package com.elronor.businessprotocols.oftp2;

/**
 * A class to ease declaration of Metadata properties
 */
public interface Oftp2MetadataDictionary {
   // *******************************************************
   // **************** MDN Properties ******************
   // *******************************************************

   /**
    * Track file size per OFTP2.0
    */
   String OFTP_PACKAGED_FILE_SIZE = "oftp.packaged.file.size";

   /**
    * Original file size per OFTP2.0
    */
   String OFTP_ORIGINAL_FILE_SIZE = "oftp.original.file.size";

   /**
    * Note: applies to inbound messages & MDNs only
    */
   String OFTP_VIRTUAL_FILE_DATE = "oftp.virtualfile.date";

   /**
    * Note: applies to inbound messages & MDNs only
    */
   String OFTP_VIRTUAL_FILE_TIME = "oftp.virtualfile.time";

   /**
    * Identifies inbound Message Disposition Notifications (MDNs)
    */
   String OFTP_IS_MDN = "oftp.IsMDN";

   /**
    * Identifies the coreId of the original message
    */
   String OFTP_MDN_ORIGINAL_MESSAGE_CORE_ID = "oftp.mdn.OriginalMessageCoreId";

   /**
    * Identifies the messageId of the original message
    */
   String OFTP_MDN_ORIGINAL_MESSAGE_ID = "oftp.mdn.OriginalMessageId";

   /**
    * Identifies the failure code in the MDN
    */
   String OFTP_MDN_FAILURE_CODE = "oftp.mdn.FailureCode";

   /**
    * Note: applies to inbound messages & MDNs only
    */
   String OFTP_VIRTUAL_FILE_DESCRIPTION = "oftp.virtualfile.description";

   // *******************************************************
   // **************** Oftp2 Properties *******************
   // *******************************************************

   /**
    * OFTP 2.0 base metadata
    */
   String OFTP2_IS_SIGNED = "oftp2.IsSigned";

   /**
    * OFTP 2.0 base metadata
    */
   String OFTP2_IS_COMPRESSED = "oftp2.IsCompressed";

   /**
    * OFTP 2.0 base metadata
    */
   String OFTP2_IS_ENCRYPTED = "oftp2.IsEncrypted";

   /**
    * OFTP 2.0 base metadata message digest algorithm
    */
   String OFTP2_MIC_ALG = "oftp2.MicAlgorithm";

   /**
    * Identifies if a secure MDN has been requested by the sender.
    */
   String OFTP2_MDN_SIGNING_REQUESTED = "oftp2.mdn.SignedRequested";

   /**
    * Content MIC received in an MDN
    */
   String OFTP2_MDN_RECEIVED_CONTENT_MIC = "oftp2.mdn.ReceivedContentMic";

   /**
    * Content MIC algorithm received in an MDN
    */
   String OFTP2_MDN_RECEIVED_CONTENT_MIC_ALG = "oftp2.mdn.ReceivedContentMicAlgorithm";

   /**
    * Identifies that the MIC matching process failed
    */
   String OFTP2_MDN_MIC_FAILED = "oftp2.mdn.MicFailed";

   /**
    * Set on outbound and inbound MDN's, represents a negative MDN
    */
   String OFTP2_MDN_NEGATIVE_RECEIPT = "oftp2.mdn.NegativeReceipt";

   /**
    * The failure text that specifies the reason for rejecting a message.
    */
   String OFTP2_MDN_FAILURE_TEXT = "oftp2.mdn.FailureText";

   // *******************************************************
   // **************** OFTP SCX Properties *****************
   // *******************************************************

   /**
    * Indicates an inbound or outbound session control message.
    */
   String OFTP_SCX_MESSAGE_TYPE = "oftp.scx.MessageType";

   /**
    * Value is null or a comma-delimited list of inbound session request
    * numbers, including the current inbound session request
    */
   String OFTP_SCX_INBOUND_REQUEST = "oftp.scx.InboundRequest";

   /**
    * Value is null or a comma-delimited list of inbound session response
    * numbers, including the current inbound session response
    */
   String OFTP_SCX_INBOUND_RESPONSE = "oftp.scx.InboundResponse";

   /**
    * Value is null or a comma-delimited list of outbound session request
    * numbers, including the current outbound session request
    */
   String OFTP_SCX_OUTBOUND_REQUEST = "oftp.scx.OutboundRequest";

   /**
    * Value is null or a comma-delimited list of outbound session response
    * numbers, including the current outbound session response
    */
   String OFTP_SCX_OUTBOUND_RESPONSE = "oftp.scx.OutboundResponse";

   // *******************************************************
   // ****************** Test only metadata *********************
   // *******************************************************

   /**
    * Identifies an MDN sent in response to a test message
    */
   String OFTP2_TEST_MDN_NEGATIVE_RECIPT = "oftp2.test.mdn.NegativeReceipt";

   /**
    * Identifies the failure code in the MDN that was received during a test
    * connection
    */
   String OFTP2_TEST_MDN_FAILURE_CODE = "oftp.test.mdn.FailureCode";

   /**
    * Identifies the failure text in the MDN that was received during a test
    * connection
    */
   String OFTP2_TEST_MDN_FAILURE_TEXT = "oftp2.test.mdn.FailureText";

   // *******************************************************
   // **************** Portal Backend Properties *******************
   // *******************************************************
   /**
    * Indicates that the message is a receipt for a secure MDN request.
    */
   String OFTP_BACKEND_IS_RECEIPT = "oftp.backend.IsReceipt";

   /**
    * References the message Id of the message that the MDN is received against
    */
   String OFTP_BACKEND_REF_TO_MESSAGE_ID = "oftp.backend.RefToMessageId";

   /**
    * References whether the message was received successfully or not.
    */
   String OFTP_BACKEND_IS_POSITIVE = "oftp.backend.IsPositive";

   /**
    * Failure code used in the MDN receipt
    */
   String OFTP_BACKEND_RECEIPT_FAILURE_CODE = "oftp.backend.ReceiptFailureCode";

   /**
    * Failure text used in the MDN receipt
    */
   String OFTP_BACKEND_RECEIPT_FAILURE_DESCRIPTION = "oftp.backend.ReceiptFailureDescription";
}
