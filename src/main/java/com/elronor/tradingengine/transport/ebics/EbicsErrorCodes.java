/*
 * Turns EBICS return-code symbolic names into enum constants that each carry a fixed description
 * and a severity. A caller passes a name to getErrorCode, which looks it up by exact constant
 * name. Any name that matches no constant comes back as UNKNOWN_EBICS_CLIENT_EXCEPTION instead of
 * failing. A caller can then read getDescription for text to report and getSeverity to decide
 * whether the outcome is fatal, non-fatal or acceptable. Both values are set once when a constant
 * is created and have no setters, so nothing here changes at runtime.
 */
package com.elronor.tradingengine.transport.ebics;

/**
 * Holds no instance state; its members are only the two nested enums and the static lookup method,
 * so no instance is needed to use it.
 */
public class EbicsErrorCodes {

	/**
	 * Grades each error code. In this file ACCEPTABLE is used by exactly one constant, the
	 * no-download-data case, which its text says is not an error. NON_FATAL is used by six
	 * constants: the internal error, the non-fatal HTTP error, authentication failed, invalid
	 * request, recovery sync and order ID already exists. Every other constant is FATAL.
	 */
	public enum SEVERITY {
		FATAL, NON_FATAL, ACCEPTABLE
	}

	/**
	 * Constant names double as lookup keys, because getErrorCode resolves them with valueOf.
	 * Renaming a constant, even only its letter case, means that name no longer matches. It then
	 * falls back to UNKNOWN_EBICS_CLIENT_EXCEPTION instead of this entry. Declaration order does
	 * not affect lookup.
	 */
	public enum ERRORCODE {
		/**
		 * Unlike almost every other server return code in this enum, this one is graded NON_FATAL.
		 * Its severity comes only from the constructor argument, not from where it sits in the
		 * list.
		 */
		EBICS_INTERNAL_ERROR(
				"An internal error occurred during processing of the EBICS request",
				SEVERITY.NON_FATAL),

		EBICS_INVALID_USER_OR_USER_STATE(
				"Either the initiating party is not known to the bank system or the subscriber state that is stored in the bank of the initiating party is inadmissible with regard to the order type",
				SEVERITY.FATAL),

		EBICS_USER_UNKNOWN(
				"The customer or user subscription is not known to the bank system",
				SEVERITY.FATAL),

		EBICS_INVALID_USER_STATE(
				"The subscriber state of the initiating party that is stored in the bank system is inadmissible with regard to the order type",
				SEVERITY.FATAL),

		EBICS_INVALID_ORDER_TYPE(
				"The order type is unknown or not approved for use with EBICS",
				SEVERITY.FATAL),

		EBICS_UNSUPPORTED_ORDER_TYPE(
				"The selected order type is not supported by the financial institution",
				SEVERITY.FATAL),

		/**
		 * Carries only generic text, so a caller that shows getDescription gives the user no
		 * detail beyond the constant name.
		 */
		EBICS_DISTRIBUTED_SIGNATURE_AUTHORISATION_FAILED(
				"Unhandled error", SEVERITY.FATAL),

		EBICS_BANK_PUBKEY_UPDATE_REQUIRED(
				"The recorded public key of the bank is invalid. Recommended measure: Download the current bank key via HPB",
				SEVERITY.FATAL),

		EBICS_SEGMENT_SIZE_EXCEEDED(
				"The specified size of an upload order data segment (in the case of H003: 1 MB) has been exceeded",
				SEVERITY.FATAL),

		EBICS_INVALID_XML(
				"XML validation with EBICS schema failed or XML is not well-formed",
				SEVERITY.FATAL),

		EBICS_TX_UNKNOWN_TXID(
				"The supplied transaction ID is invalid",
				SEVERITY.FATAL),

		EBICS_TX_ABORT(
				"The transaction was cancelled at the server's end because recovery of the transaction is not supported or is no longer possible due to the recovery counter being too high",
				SEVERITY.FATAL),

		EBICS_TX_MESSAGE_REPLAY(
				"A message replay has been identified (Nonce/Timestamp pair doubled) or the difference of clock time between client and server exceeds the tolerance limit. Recommended measure: Generate of a new Nonce value and update the Timestamp",
				SEVERITY.FATAL),

		EBICS_TX_SEGMENT_NUMBER_EXCEEDED(
				"The total segment number from transaction initialisation was exceeded, i.e. the attribute @lastSegment was set to false when the last segment was transmitted",
				SEVERITY.FATAL),

		EBICS_INVALID_ORDER_PARAMS(
				"The content of OrderParams is invalid, e.g. if starting off behind the end in case of StandardOrderParams, or, in case of HVT, fetchOffset is higher than NumOrderInfos (total number of particular order information of an order)",
				SEVERITY.FATAL),

		EBICS_INVALID_REQUEST_CONTENT(
				"The received message complies syntactically EBICS XML schema, but not semantically to the EBICS guidelines, e.g. IZV upload with UZHNN requires NumSegments = 0",
				SEVERITY.FATAL),

		EBICS_MAX_ORDER_DATA_SIZE_EXCEEDED(
				"Upload or download of an order file of improper size (e.g. for HVT, IZV, STA)",
				SEVERITY.FATAL),

		EBICS_MAX_SEGMENTS_EXCEEDED(
				"The bank system does not support the specified total number of segments for upload",
				SEVERITY.FATAL),

		EBICS_MAX_TRANSACTIONS_EXCEEDED(
				"The maximum number of parallel EBICS transactions defined in the bank system for the customer has been exceeded",
				SEVERITY.FATAL),

		EBICS_PARTNER_ID_MISMATCH(
				"On verifying the submitted signatures a partner ID was found in the document UserSignatureData that is not identical to the subscriber's partner ID in the request header",
				SEVERITY.FATAL),

		EBICS_INCOMPATIBLE_ORDER_ATTRIBUTE(
				"Found an order attribute \"UZHNN\" for an order with order attribute \"DZHNN\", order attribute \"DZHNN\" for an order with order attribute \"UZHNN\" or \"OZHNN\"",
				SEVERITY.FATAL),

		EBICS_DOWNLOAD_SIGNED_ONLY(
				"The bank system only supports bank-technically signed download order data for this order type. Recommended measure: Request download data with order attribute \"OZHNN\"",
				SEVERITY.FATAL),

		EBICS_DOWNLOAD_UNSIGNED_ONLY(
				"The bank system only supports unsigned download order data for this order. Recommended measure: Send download data with order attribute \"DZHNN\"",
				SEVERITY.FATAL),

		/**
		 * This entry and the next have identical description text. Only the constant name and the
		 * symbolic name it matches tell them apart.
		 */
		EBICS_AUTHORISATION_FAILED(
				"The subscriber is not entitled to submit orders of the selected order type",
				SEVERITY.FATAL),

		EBICS_AUTHORISATION_ORDER_TYPE_FAILED(
				"The subscriber is not entitled to submit orders of the selected order type",
				SEVERITY.FATAL),

		EBICS_INVALID_ORDER_DATA_FORMAT(
				"The transferred order data does not correspond with the specified format",
				SEVERITY.FATAL),

		EBICS_UNSUPPORTED_REQUEST_FOR_ORDER_INSTANCE(
				"The bank system does not support the selected order request for the concrete business transaction associated with this order. Recommended measure: HVT: Set attribute @completeOrderData=\"true\" to receive the complete order file instead of the order details",
				SEVERITY.FATAL),

		EBICS_RECOVERY_NOT_SUPPORTED(
				"The bank system does not support Recovery",
				SEVERITY.FATAL),

		EBICS_INVALID_SIGNATURE_FILE_FORMAT(
				"The submitted ES files do not comply with the defined format. Recommended measure: The ES file cannot be parsed syntactically (no business-related verification!)",
				SEVERITY.FATAL),

		EBICS_ORDERID_UNKNOWN(
				"The submitted order number is unknown. Recommended measure: HVE, HVS, HVD, HVT with unknown combination partner ID (=customer ID)/order type/order ID",
				SEVERITY.FATAL),

		EBICS_PROCESSING_ERROR(
				"During processing of the EBICS request, other business-related errors have ocurred. Recommended measure: The message was correct. However, it could not be processed due to some other business-related error",
				SEVERITY.FATAL),

		EBICS_KEYMGMT_UNSUPPORTED_VERSION_SIGNATURE(
				"The algorithm version of the bank-technical signature key is not supported by the financial institution (order types INI, HCS and PUB). Recommended measure: INI: Supported algorithm versions can be found in the EBICS order forms. PUB/HCS: Permitted algorithm versions can be found in the bank parameters (HPD)",
				SEVERITY.FATAL),

		EBICS_KEYMGMT_UNSUPPORTED_VERSION_AUTHENTICATION(
				"The algorithm version of the authentication key is not supported by the financial institution (order types HIA, HSA and HCA). Recommended measure: HIA, HSA: Supported algorithm versions can be found in the EBICS order forms. HCA: Permitted algorithm versions can be found in the bank parameters (HPD)",
				SEVERITY.FATAL),

		EBICS_KEYMGMT_UNSUPPORTED_VERSION_ENCRYPTION(
				"The algorithm version of the encryption key is not supported by the financial institution (order types HIA, HSA and HCA). This error message is returned particularly when the process ID E001 which is used is invalid from schema version H003 on. Recommended measure: HIA, HSA: Supported algorithm versions can be found in the EBICS order forms. HCA/HCS: Permitted algorithm versions can be found in the bank parameters (HPD)",
				SEVERITY.FATAL),

		EBICS_KEYMGMT_KEYLENGTH_ERROR_SIGNATURE(
				"The key length of the bank-technical signature key is not supported by the financial institution (order types INI and PUB or HCS). Recommended measure: Ask the financial institution for information on permitted key lengths, regenerate key",
				SEVERITY.FATAL),

		EBICS_KEYMGMT_KEYLENGTH_ERROR_AUTHENTICATION(
				"The key length of the authentication key is not supported by the financial institution (order types HIA, HSA, HCS and HCA). Recommended measure: Ask the financial institution for information on permitted key lengths, regenerate key",
				SEVERITY.FATAL),

		EBICS_KEYMGMT_KEYLENGTH_ERROR_ENCRYPTION(
				"The key length of the encryption key is not supported by the financial institution (order types HIA, HSA, HCS and HCA). Recommended measure: Ask the financial institution for information on permitted key lengths, regenerate key",
				SEVERITY.FATAL),

		EBICS_KEYMGMT_NO_X509_SUPPORT(
				"The bank system does not support the evaluation of X.509 data (order types INI, HIA, HSA, PUB, HCA, HCS). Recommended measure: Embed key in XML structure of type ebics: PubKeyValueType",
				SEVERITY.FATAL),


		// X.509 error messages

		EBICS_X509_CERTIFICATE_EXPIRED(
				"Certificate is not valid because it has expired. Recommended measure: Reject of the Request is mandatory if X509 v3 is supported. The user state remains unchanged.",
				SEVERITY.FATAL),

		EBICS_X509_CERTIFICATE_NOT_VALID_YET(
				"Certificate is not valid because it is not yet in effect. Recommended measure: Reject of the Request is mandatory if X509 v3 is supported. The user state remains unchanged.",
				SEVERITY.FATAL),

		EBICS_X509_WRONG_KEY_USAGE(
				"When verifying the certificate key usage, it has been detected that the certificate has not been issued for the current use. (only applies when key management order types are used). Recommended measure: Key Usage is an optional X509 certificate extension field in version 3. However, if the key usage field is not set, this error code is returned. No error code is returned if the key usage field contains more than the correct usage. Reject of the Request is mandatory if X509 v3 is supported. The user state remains unchanged.",
				SEVERITY.FATAL),

		EBICS_X509_WRONG_ALGORITHM(
				"When verifying the certificate algorithm, it has been detected that the certificate has not been issued for the current use. (only applies when key management order types are used). Recommended measure: Reject of the Request is mandatory if X509 v3 is supported. The user state remains unchanged.",
				SEVERITY.FATAL),

		/**
		 * Entries whose text marks them as reserved still resolve through getErrorCode like any
		 * other name, and they report FATAL.
		 */
		EBICS_X509_INVALID_THUMBPRINT(
				"Reserved for next version.",
				SEVERITY.FATAL),

		EBICS_X509_CTL_INVALID(
				"When verifying the certificate, it has been detected that the certificate trust list (CTL) is not valid because, for example, it has expired. Recommended measure: N/A if self-signed certificates are used. Reject of the Request mandatory if certificates of a CA are used",
				SEVERITY.FATAL),

		EBICS_X509_UNKNOWN_CERTIFICATE_AUTHORITY(
				"The chain cannot be verified due to an unknown certificate authority (CA). Recommended measure: Reject of the Request is mandatory if X509 v3 is supported and the order attribute is not \"DZHNN\"",
				SEVERITY.FATAL),

		EBICS_X509_INVALID_POLICY(
				"Reserved for next version. Recommended measure: N/A if self-signed certificates are used. Reject of the Request is mandatory if certificates of a CA are used.",
				SEVERITY.FATAL),

		EBICS_X509_INVALID_BASIC_CONSTRAINTS(
				"Reserved for next version",
				SEVERITY.FATAL),

		EBICS_ONLY_X509_SUPPORT(
				"With respect to certificates, the bank system only supports the evaluation of X.509 data. Recommended measure: Message relates to the EBICS server implementation.",
				SEVERITY.FATAL),

		EBICS_SIGNATURE_VERIFICATION_FAILED(
				"In the case of asynchronously implemented orders, the error can occur during preliminary verification. Recommended measure: Generate correct bank-technical signature and regenerate transaction",
				SEVERITY.FATAL),

		EBICS_ACCOUNT_AUTHORISATION_FAILED(
				"Preliminary verification of the account authorisation has failed. ",
				SEVERITY.FATAL),

		EBICS_AMOUNT_CHECK_FAILED(
				"Preliminary verification of the account amount limit has failed. ",
				SEVERITY.FATAL),

		EBICS_SIGNER_UNKNOWN(
				"A signatory of the order is not a valid subscriber.",
				SEVERITY.FATAL),

		EBICS_INVALID_SIGNER_STATE(
				"The state of a signatory of the order is not admissible.",
				SEVERITY.FATAL),

		EBICS_DUPLICATE_SIGNATURE(
				"The signatory has already signed the order on hand.",
				SEVERITY.FATAL),
		/*
		 * Product-specific error codes
		 */

		UNKNOWN_EBICS_CLIENT_EXCEPTION(
				"Unexpected Ebics error occured. View the logs for more information.",
				SEVERITY.FATAL),

		/**
		 * Like the unknown-error fallback above, these product-specific codes are ordinary
		 * constants. getErrorCode will resolve their names too if a caller passes them, because
		 * valueOf makes no difference between server codes and product codes.
		 */
		EBICS_SET_BANK_KEYS_ERROR(
				"Error while trying to use the ebics bank keys. Please check your ebics partner configuration.",
				SEVERITY.FATAL),

		/**
		 * HTTP connection errors come in two constants, this FATAL one and a NON_FATAL one further
		 * down. The severity is fixed per constant, so the choice between them is made by which
		 * name is used.
		 */
		HTTP_CONNECTION_ERROR_FATAL(
				"Fatal HTTP communication error. Please check your HTTP configuration.",
				SEVERITY.FATAL),

		EBICS_ORDER_TYPE_IS_NULL(
				"The ebics.orderType metadata must be set before making send and fetch requests.",
				SEVERITY.FATAL),

		UNSUPPORTED_ACTION(
				"This action type is not supported by the ebics protocol.",
				SEVERITY.FATAL),

		UNAUTHORIZED_EXTERNAL_REQUEST(
				"There was an unauthorized external request for this action.",
				SEVERITY.FATAL),
		ENGINE_IS_REQUIRED(
				"The provided https settings for the partner exchange point are not correct",
				SEVERITY.FATAL),
				
		MESSAGE_IS_REQUIRED(
				"There was an error in ebics producer: the message is null.",
				SEVERITY.FATAL),
				
		USER_IS_REQUIRED(
				"There was an error in ebics producer: the ebics user is null.",
				SEVERITY.FATAL),
				
		EBICS_VERSION_PARSING_ERROR(
				"An ebics version parsing error occurred.",
				SEVERITY.FATAL),

		EBICS_USER_EXCEPTION(
				"An ebics user exception occurred.",
				SEVERITY.FATAL),		
		
		UNIMPLEMENTED_FEATURE(
				"An unimplemented feature was requested.",
				SEVERITY.FATAL),
				
		NO_EBICS_KEYS_SET(
				"No ebics keys were set.",
				SEVERITY.FATAL),
		
		NO_EBICS_CERTIFICATES_SET(
				"No ebics certificates were set.",
				SEVERITY.FATAL),

		EBICS_SIGNATURE_EXCEPTION(
				"Error in getting the ebics signatures from message.",
				SEVERITY.FATAL),	
					
		PARTY_MANAGER_EXCEPTION(
				"Error in getting the required party.",
				SEVERITY.FATAL),
				
		INVALID_URL_EXCEPTION(
				"Error in creating bank URL.",
				SEVERITY.FATAL),	
								
		INVALID_DATE_EXCEPTION(
				"Date should have a MM/DD/YYYY format, but it does not",
				SEVERITY.FATAL),
				
		BINARY_COLLABORATION_EXCEPTION(
				"Error in getting the binary collaboration settings for this customer and bank.",
				SEVERITY.FATAL),
								
		ORDER_TYPE_IS_REQUIRED(
				"Error in getting the order types: at least one order type is required.",
				SEVERITY.FATAL),
				
		BANK_EXCHANGE_POINT_IS_REQUIRED(
				"Error in getting the ebics bank exchange point.",
				SEVERITY.FATAL),
				
		BANK_ROUTING_ID_IS_REQUIRED(
				"Error in getting the EBICS bank routing ID.",
				SEVERITY.FATAL),
								
		CUSTOMER_EXCHANGE_POINT_IS_REQUIRED(
				"Error in getting the EBICS customer exchange point.",
				SEVERITY.FATAL),
				
		CUSTOMER_ROUTING_ID_IS_REQUIRED(
				"Error in getting the EBICS customer routing ID.",
				SEVERITY.FATAL),
				
		CERT_MANAGER_EXCEPTION(
				"Error in getting the personal certificate.",
				SEVERITY.FATAL),

		/**
		 * Paired with the next entry: one covers a missing start date when an end date is set, the
		 * other the reverse. Together they describe a date range that needs both ends.
		 */
		EBICS_FROM_DATE_IS_NULL(
				"EBICS metadata 'ebics.fromDate' must be set if 'ebics.toDate' is set. A date rage is required.",
				SEVERITY.FATAL),

		EBICS_TO_DATE_IS_NULL(
				"EBICS metadata 'ebics.toDate' must be set if 'ebics.fromDate' is set. A date rage is required.",
				SEVERITY.FATAL),				
				
		HTTP_CONNECTION_ERROR_NON_FATAL(
				"HTTP communication error. Please check your HTTP configuration.",
				SEVERITY.NON_FATAL),

		EBICS_AUTHENTICATION_FAILED(
				"Recommended measure: If your authentication certificate is Ok, verify that your subscription at the bank is ready (released, not locked...)",
				SEVERITY.NON_FATAL),

		EBICS_INVALID_REQUEST(
				"The syntax of the received message does not conform with EBICS specifications.",
				SEVERITY.NON_FATAL),

		EBICS_TX_RECOVERY_SYNC(
				"Recovery of the transaction requires synchronisation between the customer and the bank systems. Recommended measure: Continuation of the transaction using the recovery point from the bank system's EBICS response",
				SEVERITY.NON_FATAL),

		EBICS_ORDERID_ALREADY_EXISTS(
				"Same order Id was already submitted for this customer/order type. Recommended measure: If it's not a duplicate submission resynchronize the order Id using ebics.orderID metadata",
				SEVERITY.NON_FATAL),

		/**
		 * FATAL even though it sits among the non-fatal entries. Grouping in this list has no
		 * effect, because only the constructor argument sets the severity.
		 */
		EBICS_USER_SIGNATURES_EXPECTED(
				"No user signatures provided. For send transactions, unless sent by a transport user, at least one user signature must be provided.",
				SEVERITY.FATAL),

		//ACCEPTABLE Error(not an error)
		EBICS_NO_DOWNLOAD_DATA_AVAILABLE(
				"This is not an error. Recommended measure: Either retry later or request via HAA the list of order types for which data is available",
				SEVERITY.ACCEPTABLE),
		
		/**
		 * The description is joined from three string literals at compile time. It is still one
		 * constant string with no runtime formatting, and the `<OrderType>:<OrderId>` part is
		 * plain text, not a placeholder.
		 */
		EBICS_INVALID_ORDERID_OVERRIDE_LIST(
				"The orderId override list is invalid." +
										" It should contain a single OrderId with separate Order Type" +
										" or an <OrderType>:<OrderId> List.",
				SEVERITY.FATAL),				
		
		/**
		 * The last constant ends with a semicolon, which Java requires before the enum's fields
		 * and constructor. New constants must be added before this line, each followed by a comma.
		 */
		EBICS_ORDER_TYPE_NOT_UNIQUE(
				"There is no unique Order Type",
				SEVERITY.FATAL);		

		/**
		 * Set only in the constructor and never reassigned, so each constant keeps the text it was
		 * declared with.
		 */
		private String description;
		/**
		 * Fixed per constant in the same way as the description. It is never null here, because
		 * every declaration passes one of the three SEVERITY values.
		 */
		private SEVERITY severity;

		/**
		 * Enum constructors can only run during enum initialization: once for each declared
		 * constant, when the enum type is first initialized. Nothing else can create codes or
		 * change these two values afterwards.
		 */
		private ERRORCODE( String description, SEVERITY severity ) {
			this.description = description;
			this.severity = severity;
		}

		/**
		 * Returns the stored text unchanged. Some entries end with a trailing space or contain a
		 * suggested measure, so a caller that formats it should not expect a uniform layout.
		 */
		public String getDescription() {
			return this.description;
		}

		/**
		 * Tells a caller how to treat the code. For example, EBICS_TX_RECOVERY_SYNC gives
		 * NON_FATAL, EBICS_TX_ABORT gives FATAL and the no-download-data code gives ACCEPTABLE.
		 */
		public SEVERITY getSeverity() {
			return this.severity;
		}

	}

	/**
	 * Looks up the name by exact, case-sensitive match against the constant names, with no
	 * trimming. For example, "EBICS_TX_ABORT" returns EBICS_TX_ABORT with FATAL severity. Inputs
	 * such as "ebics_tx_abort", " EBICS_TX_ABORT" or an empty string match nothing and return
	 * UNKNOWN_EBICS_CLIENT_EXCEPTION. A null name makes Enum.valueOf throw NullPointerException,
	 * which this method does not catch, so it reaches the caller.
	 */
	public static ERRORCODE getErrorCode( String returnCodeSymbolicName ) {
		try {
			// ERRORCODE.valueOf is the compiler-generated lookup over all declared constants. Any
			// valid name returns its constant directly, without a search through this file.
			return ERRORCODE.valueOf( returnCodeSymbolicName );
		} catch ( IllegalArgumentException iae ) {
			return ERRORCODE.UNKNOWN_EBICS_CLIENT_EXCEPTION;
		}
	}

}
