package com.elronor.tradingengine.transport.email.smtp;

import com.elronor.tradingengine.transport.FatalUnableToProduceException;
import com.elronor.tradingengine.transport.TransportClient;
import com.elronor.tradingengine.transport.UnableToAuthenticateException;
import com.elronor.tradingengine.transport.UnableToConnectException;
import com.elronor.tradingengine.transport.UnableToDisconnectException;
import com.elronor.tradingengine.transport.UnableToProduceException;
import com.elronor.tradingengine.transport.email.EmailMessage;

/**
 * SmtpClient
 * This class is a base class for clients to send email using SMTP
 */
public abstract class SmtpClient implements TransportClient {

    /**
     * Set once in the constructor and never null. In SmtpClientImpl, connect must run first,
     * because authenticate, send and disconnect all use the streams it opens.
     */
    private SmtpClientSettings settings;

    /**
     * Constructor for SmtpClient
     * @param settings SmtpClientSettings object containing the settings for this client.
     */
    public SmtpClient(SmtpClientSettings settings) {
        // Rejected here, so subclasses can call getSettings without a null check.
        if(settings==null) {
            throw new IllegalArgumentException("Settings cannot be null");
        }
        this.settings=settings;
    }

    public SmtpClientSettings getSettings() {
        return settings;
    }

    /**
     * Connect to the smtp server using the mail server address in
     * the SmtpClientSettings object.
     * @throws UnableToConnectException upon error.
     */
    public abstract void connect() throws UnableToConnectException;

    /**
     * Login to the SMTP server.
     * @throws UnableToAuthenticateException
     */
    public abstract void authenticate() throws UnableToAuthenticateException;

    /**
     * Sends an email message.
     * @param emailMessage EmailMessage object containing data to send
     * @throws UnableToProduceException Upon error, specifies if error was recoverable.
     */
    public abstract void send(EmailMessage emailMessage) throws FatalUnableToProduceException, UnableToProduceException;

    /**
     * Disconnect from the SMTP server.
     * @throws UnableToDisconnectException Upon error
     */
    public abstract void disconnect() throws UnableToDisconnectException;

}
