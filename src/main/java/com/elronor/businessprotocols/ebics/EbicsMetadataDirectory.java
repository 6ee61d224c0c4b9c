package com.elronor.businessprotocols.ebics;

/**
 *  Metadata constants used in the EBICS protocol
 */

public interface EbicsMetadataDirectory
{
    /**
     * The string values, not the constant names, are the metadata keys, so editing a value changes
     * which entry is read or written. All keys share the "ebics." prefix.
     */
    public static final String EBICS_ORDER_TYPE = "ebics.orderType";
    @Deprecated
    public static final String EBICS_ACTION = "ebics.action";
    public static final String EBICS_FROM_DATE = "ebics.fromDate";
    public static final String EBICS_TO_DATE = "ebics.toDate";
    public static final String EBICS_ORDER_ID = "ebics.orderID";
    public static final String EBICS_PROTOCOL_VERSION = "ebics.protocolVersion";
    public static final String EBICS_SIGNATURE_VERSION = "ebics.signatureVersion";
    public static final String EBICS_AUTHENTICATION_VERSION = "ebics.authenticationVersion";
    public static final String EBICS_ENCRYPTION_VERSION = "ebics.encryptionVersion";
    public static final String EBICS_SIGNATURE_CERTID = "ebics.signatureCertId";
    public static final String EBICS_AUTHENTICATION_CERTID = "ebics.authenticationCertId";
    public static final String EBICS_ENCRYPTION_CERTID = "ebics.encryptionCertId";
    /**
     * "ebics.user." is shared with the transport and signer keys below; each signer role adds its
     * own segment, such as "singleSignature", before the field name.
     */
    public static final String EBICS_USER_USERID = "ebics.user.userId";

    /**
     * Host and customer identifiers sit directly under "ebics." with no "user." segment.
     */
    public static final String EBICS_HOSTID = "ebics.hostId";
    public static final String EBICS_CUSTOMERID = "ebics.customerId";
    
    public static final String EBICS_PSR_STATUS = "ebics.psr.status";
	
	/**
	 * Transport Signature metadata tag for UserID 
	 * This metadata tag holds the transport signer User ID.
	 */
	public static final String EBICS_USER_TRANSPORT_USERID = "ebics.user.transport.userId";
			
	/**
	 * Transport Signature metadata tag for Signature 
	 * This metadata tag holds the public key signature status (invalid, invalid untrusted, valid). 
	 */
    public static final String EBICS_USER_TRANSPORT_SIGNATURE = "ebics.user.transportSignature.signature";
    
	/** 
	 * Transport Signature metadata tag for Version 
	 * This metadata tag holds the Transport Signature version (A004, A005, A00)
	 */
    public static final String EBICS_USER_TRANSPORT_SIGNATURE_VERSION = "ebics.user.transportSignature.version";

	/**
	 * Single - Signature metadata tag for UserID 
	 * This metadata tag holds the single signer User ID.
	 */
    public static final String EBICS_USER_SINGLE_SIGNATURE_USERID = "ebics.user.singleSignature.userId";
        
	/**
	 * Single - Signature metadata tag for Signature 
	 * This metadata tag holds the single signer signature flag (true, false).
	 */	
    public static final String EBICS_USER_SINGLE_SIGNATURE_SIGNATURE = "ebics.user.singleSignature.signature";
    
	/** 
	 * Single - Signature metadata tag for Version 
	 * This metadata tag holds the single signer signature version (A004, A005, A00)
	 */
    public static final String EBICS_USER_SINGLE_SIGNATURE_VERSION  = "ebics.user.singleSignature.version";

	/**
	 * First - Signature metadata tag for UserID 
	 * This metadata tag holds the first signer User ID.
	 */
    public static final String EBICS_USER_FIRST_SIGNATURE_USERID = "ebics.user.firstSignature.userId";
    
	/**
	 * First - Signature metadata tag for Signature 
	 * This metadata tag holds the first signer signature flag (true, false).
	 */
    public static final String EBICS_USER_FIRST_SIGNATURE_SIGNATURE = "ebics.user.firstSignature.signature";

	/** 
	 * First - Signature metadata tag for Version 
	 * This metadata tag holds the first signer signature version (A004, A005, A00)
	 */
    public static final String EBICS_USER_FIRST_SIGNATURE_VERSION = "ebics.user.firstSignature.version";

    
	/**
	 * Second - Signature metadata tag for UserID 
	 * This metadata tag holds the second signer User ID.
	 */
    public static final String EBICS_USER_SECOND_SIGNATURE_USERID = "ebics.user.secondSignature.userId";
   
	/**
	 * Second - Signature metadata tag for Signature 
	 * This metadata tag holds the second signer signature flag (true, false).
	 */
    public static final String EBICS_USER_SECOND_SIGNATURE_SIGNATURE = "ebics.user.secondSignature.signature";
    
	/** 
	 * Second - Signature metadata tag for Version 
	 * This metadata tag holds the second signer signature version (A004, A005, A00)
	 */
    public static final String EBICS_USER_SECOND_SIGNATURE_VERSION = "ebics.user.secondSignature.version";
    
    /**
     * These two keys also serve as prefixes: EBICS_TEST_FUL and EBICS_TEST_FDL append ".TEST" to
     * them, so changing either value moves the derived keys too.
     */
    public static final String EBICS_FUL_ORDER_PARAM = "ebics.FULOrderParam";
    
    public static final String EBICS_FDL_ORDER_PARAM = "ebics.FDLOrderParam";

    //EBICS file transfer actions
    public static final String EBICS_ORDER_TYPE_INI = "INI";
    /**
     * Like INI above, these order type constants are three-letter values, not metadata keys.
     */
    public static final String EBICS_ORDER_TYPE_HIA = "HIA";
    public static final String EBICS_ORDER_TYPE_HPB = "HPB";
    public static final String EBICS_ORDER_TYPE_HCS = "HCS";
    public static final String EBICS_ORDER_TYPE_HCA = "HCA";
    public static final String EBICS_ORDER_TYPE_PUB = "PUB";
    public static final String EBICS_ORDER_TYPE_SPR = "SPR";
    public static final String EBICS_ORDER_TYPE_FUL = "FUL";
    public static final String EBICS_ORDER_TYPE_FDL = "FDL";
    //EBICS test flags
    public static final String EBICS_TEST = "TEST";
    //EBICS EBCDIC filter
    public static final String EBICS_EBCDIC = "EBCDIC";
    //EBICS InfoDocument test
    public static final String EBICS_TEST_FUL = EBICS_FUL_ORDER_PARAM + "." + EBICS_TEST;
    /**
     * EBICS_TEST_FUL evaluates to "ebics.FULOrderParam.TEST" and this one to
     * "ebics.FDLOrderParam.TEST".
     */
    public static final String EBICS_TEST_FDL = EBICS_FDL_ORDER_PARAM + "." + EBICS_TEST;
    
}
