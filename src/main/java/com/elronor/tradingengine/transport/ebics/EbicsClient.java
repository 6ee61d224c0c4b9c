package com.elronor.tradingengine.transport.ebics;

import com.elronor.tradingengine.transport.ebics.exception.EbicsClientException;

import java.io.OutputStream;

/**
 * Each ACTION_ constant names one operation of this interface: init, send, fetch, renewKeys,
 * renewSigKey, renewAuthKey, lock, updateBankKeys and veu. The values are plain strings, so
 * anything compared against them must match case exactly.
 */
public interface EbicsClient {

    /**
     * This value is "initialize", while the method it pairs with is init. Every other constant's
     * value equals its method name, so a method name cannot be derived from the action string in
     * this one case.
     */
    public static final String ACTION_INIT = "initialize";
    public static final String ACTION_SEND = "send";
    public static final String ACTION_FETCH = "fetch";
    /**
     * An action string carries no argument, so the updateProductKeys flag that renewKeys needs has
     * to be supplied separately from this value.
     */
    public static final String ACTION_RENEW_KEYS = "renewKeys";
    public static final String ACTION_RENEW_SIG_KEY = "renewSigKey";
    public static final String ACTION_RENEW_AUTH_KEY = "renewAuthKey";
    /** initiates a lock of a partner on the bank EBICS server */
    public static final String ACTION_LOCK = "lock";
    /** gets the current bank key if the current version is expired, but valid **/
    public static final String ACTION_UPDATE_BANK_KEYS = "updateBankKeys";
    /**
     * performs a 2x send on the same connection to initiate and perform a VEU
     * by both parties
     */
    public static final String ACTION_VEU = "veu";

    /**
     * Initialize keys and certificates with the EBICS bank
     *
     * @throws EbicsClientException
     */
    public void init() throws EbicsClientException;

    /**
     * Transfer a message to a bank
     *
     * @throws EbicsClientException
     */
    public void send() throws EbicsClientException;

    /**
     * Fetch a message from a bank
     *
     * @param outputStream
     *            Stream to which the file will be fetched.
     *
     * @throws EbicsClientException
     */
    public void fetch(OutputStream outputStream) throws EbicsClientException;

    /**
     * Renew the client keys with the EBICS bank. Follows EBICS specifications
     * for keys renewal, by performing a transaction in which the bank may or
     * may not validate (depending on its configuration) the keys. When the keys
     * are validated, the new ones are automatically set.
     *
     * @param updateProductKeys
     *            If true, also renew the keys to identify the client
     *            application.
     *
     * @throws EbicsClientException
     */
    public void renewKeys(boolean updateProductKeys)
            throws EbicsClientException;

    /**
     * Renew the signature keys with the EBICS bank. Follows EBICS
     * specifications for keys renewal, by performing a transaction in which the
     * bank validates the keys. When the keys are validated, the new ones are
     * automatically set.
     *
     * @throws EbicsClientException
     */
    public void renewSigKey() throws EbicsClientException;

    /**
     * Renew the authentication keys with the EBICS bank. Follows EBICS
     * specifications for keys renewal, by performing a transaction in which the
     * bank validates the keys. When the keys are validated, the new ones are
     * automatically set.
     *
     * @throws EbicsClientException
     */
    public void renewAuthKey() throws EbicsClientException;

    /**
     * Initiates a lock by a partner on the bank ebics server.
     * 
     * @throws EbicsClientException
     */
    public void lock() throws EbicsClientException;

    /**
     * Updates the bank keys (if current version is expired, but still valid).
     *
     * @throws EbicsClientException
     */
    public void updateBankKeys() throws EbicsClientException;

    /**
     * Performs a VEU (one partner duplex exchange). Initiates the VEU
     * amendment by the partner and forwards the message to the other partner(s)
     * virtually (send). Furthermore the method fetches (simulate a two partner
     * workflow). Eventually an additional fetch is necessary for the initiator
     * to be sure to have the correct status.
     *
     * @throws EbicsClientException
     */
    public void veu() throws EbicsClientException;

}
