package com.elronor.businessprotocols.email;

/**
 * This is the metadata fields in the message to accommodate e-mail specifics
 */
public class EmailMetadataDictionary {

    /**
     * Keys share the email. prefix; each names the metadata field for one recipient list.
     */
    public static final String EMAIL_TO_ADDRESS_LIST = "email.EmailToAddressList";
    public static final String EMAIL_CC_ADDRESS_LIST = "email.EmailCcAddressList";
    public static final String EMAIL_BCC_ADDRESS_LIST = "email.EmailBccAddressList";
}
