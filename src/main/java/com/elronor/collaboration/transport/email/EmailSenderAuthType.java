package com.elronor.collaboration.transport.email;

/**
 * The type of mechanism used to populate the authenticating user name on many email trading schemes
 * <dl>
 * <dt>UserAccounts</dt><dd>Email account information</dd>
 * <dt>PartnerAddress</dt><dd>Email address</dd>
 * </dl>
 *
 */
public enum EmailSenderAuthType {
    /**
     * name() and valueOf use these exact spellings, so renaming a constant breaks string lookups.
     */
    UserAccounts, PartnerAddress
}
