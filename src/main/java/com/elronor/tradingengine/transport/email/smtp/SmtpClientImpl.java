/*
 * Sends email over SMTP on one socket, opened either directly or through a DMZ forwarding agent,
 * depending on what DmzConfig decides for the settings' integration flag and host. Each protocol
 * step is a command object built over the shared input and output streams and then executed, so
 * the streams are the state that ties the methods together. Callers must run connect first, then
 * authenticate if needed, then send, and finally disconnect. On failure a method either closes the
 * streams directly or first tries QUIT through disconnect, and then wraps the cause in the
 * transport exception that belongs to that step.
 */
package com.elronor.tradingengine.transport.email.smtp;

import com.dalrolia.dmznode.DmzAgentFactory;
import com.dalrolia.dmznode.DmzConfig;
import com.dalrolia.dmznode.DmzException;
import com.dalrolia.dmznode.ForwardingOptions;
import com.elronor.tradingengine.transport.FatalUnableToProduceException;
import com.elronor.tradingengine.transport.TransportException;
import com.elronor.tradingengine.transport.UnableToAuthenticateException;
import com.elronor.tradingengine.transport.UnableToConnectException;
import com.elronor.tradingengine.transport.UnableToDisconnectException;
import com.elronor.tradingengine.transport.UnableToProduceException;
import com.elronor.tradingengine.transport.email.EmailMessage;
import com.elronor.tradingengine.transport.email.smtp.commands.Authenticate;
import com.elronor.tradingengine.transport.email.smtp.commands.Connect;
import com.elronor.tradingengine.transport.email.smtp.commands.Data;
import com.elronor.tradingengine.transport.email.smtp.commands.DataEnd;
import com.elronor.tradingengine.transport.email.smtp.commands.Ehlo;
import com.elronor.tradingengine.transport.email.smtp.commands.Helo;
import com.elronor.tradingengine.transport.email.smtp.commands.MailFrom;
import com.elronor.tradingengine.transport.email.smtp.commands.Quit;
import com.elronor.tradingengine.transport.email.smtp.commands.RecipientTo;
import com.elronor.tradingengine.transport.email.smtp.commands.SendData;
import com.elronor.util.GINetUtil;
import com.elronor.util.MillisFormat;
import com.elronor.util.VirtualData;
import com.elronor.util.io.IoUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * SmtpClientImpl
 * This class implements client to send email using SMTP
 */
public class SmtpClientImpl extends SmtpClient {

    private static Logger logger = Logger.getLogger( SmtpClientImpl.class );

    /**
     * Set by createSocket or connectViaDmzProxy; initStreams reads its streams, and disconnect
     * sets it back to null.
     */
    private Socket socket;
    /**
     * Shared by every command object; it only has a value once initStreams has run after a
     * successful socket setup.
     */
    private InputStream inputStream;
    private OutputStream outputStream;

    /**
     * Constructor for SmtpClient
     * @param settings SmtpClientSettings object containing the settings for this client.
     */
    public SmtpClientImpl(SmtpClientSettings settings) {
        // The superclass rejects null settings, so the settings.getHost() call below cannot hit a
        // null settings object.
        super(settings);
        if(logger.isDebugEnabled()) {
            logger.debug("Create Smtp client for - " + settings.getHost());
        }

    }

    /**
     * Connect to the smtp server using the mail server address in
     * the SmtpClientSettings object.
     *
     * @throws UnableToConnectException upon error.
     */
    public void connect() throws UnableToConnectException {
        try {
            // This decision is made again in the generic catch below, so the error message can say
            // whether the proxy route was used.
            if (DmzConfig.getInstance()
                    .useOutProxy(getSettings().isIntegration(), getSettings().getHost())) {
                connectViaDmzProxy();
            } else {
                createSocket();
            }
            // This must run after either socket path, because every command from here on reads and
            // writes through these streams.
            initStreams();

            // Connect runs on the fresh streams before the hello exchange; if it throws, the
            // handlers below close the streams and rethrow.
            new Connect(outputStream, inputStream).execute();
            // Only an SmtpFatalReplyException from Ehlo switches to Helo; any other exception from
            // Ehlo, or any failure of Helo itself, goes to the outer handlers.
            try {
                // ESMTP first
                new Ehlo(outputStream, inputStream, GINetUtil.getInstance().getNetworkName()).execute();
            } catch (SmtpFatalReplyException e) {
                // if ESMTP failed, try SMTP
                new Helo(outputStream, inputStream, GINetUtil.getInstance().getNetworkName()).execute();
            }
        } catch (IOException e) {
            // An I/O failure is wrapped unchanged after the streams are closed, without attempting
            // QUIT.
            closeStreams();
            throw new UnableToConnectException(e);
        } catch (TransportException e) {
            closeStreams();
            throw new UnableToConnectException(e);
        } catch (Exception e) {
            // Any remaining exception gets a message naming host, port, route and connect timeout;
            // for example, host "mail" and port 25 gives "Error connecting to SMTP server mail:25,
            // timeout=..." followed by the cause.
            closeStreams();
            String msg = "Error connecting to SMTP server " + getSettings().getHost() + ":" +
                         getSettings().getPort();
            if (DmzConfig.getInstance()
                    .useOutProxy(getSettings().isIntegration(), getSettings().getHost())) {
                msg += " via DMZ node proxy";
            }
            throw new UnableToConnectException(
                    msg + ", timeout=" + new MillisFormat().format2(getSettings()
                                                                            .getConnectTimeoutMs()) +
                    "; " + e, e);
        }
    }

    /**
     * The connect timeout limits only the TCP connect, while the SO timeout limits each later
     * blocking read on the socket streams; by java.net.Socket rules, zero means wait without
     * limit.
     */
    protected void createSocket() throws IOException {
        if ( logger.isDebugEnabled() ) {
            logger.debug( "Connecting to: " + getSettings().getHost() + " " + getSettings().getPort() + " " + 
                          "Connection timeout: " + getSettings().getConnectTimeoutMs() + "ms " +
                          "Read timeout: " + getSettings().getReadTimeoutMs() + "ms" );
        }
        socket = new Socket();
        socket.connect( new InetSocketAddress( getSettings().getHost(), getSettings().getPort() ), getSettings().getConnectTimeoutMs() );
        socket.setSoTimeout( getSettings().getReadTimeoutMs() );
    }

    /**
     * The address is created unresolved, so the host name is not looked up locally; only the
     * connect timeout and the DMZ zone from the settings are passed to the agent.
     */
    protected void connectViaDmzProxy() throws DmzException {
        if (logger.isDebugEnabled()) {
            logger.debug("Making Control connection to Smtp server " + getSettings().getHost() +
                         " via DMZ node proxy");
        }
        SmtpClientSettings settings = getSettings();
        socket = DmzAgentFactory.getInstance().getAgent().requestOutForwardingSocket(
                InetSocketAddress.createUnresolved(settings.getHost(), settings.getPort()),
                settings.getConnectTimeoutMs(), new ForwardingOptions(settings.getDmzZone()));
    }

    protected void initStreams() throws IOException {
        inputStream = socket.getInputStream();
        outputStream = socket.getOutputStream();
    }

    /**
     * Login to the SMTP server.
     *
     * @throws UnableToAuthenticateException
     */
    public void authenticate() throws UnableToAuthenticateException {
        // Requires a successful connect, since Authenticate uses the streams that connect set up;
        // the account comes from the settings, which default to a NullAccount.
        try {
            new Authenticate(outputStream, inputStream, getSettings().getAccount()).execute();
        } catch (IOException e) {
            closeStreams();
            throw new UnableToAuthenticateException(e);
        } catch (TransportException e) {
            // A protocol-level failure first tries a clean QUIT; a failed disconnect is only
            // logged, so the authentication error is the one that gets thrown.
            try {
                disconnect();
            } catch (UnableToDisconnectException e1) {
                logger.error("Unable To Disconnect Exception for Smtp client.  Host = " +
                        getSettings().getHost() + " port: " + getSettings().getPort() +
                        e1.getMessage());
            }
            throw new UnableToAuthenticateException(e);
        }
    }

    /**
     * Sends an email message to the mailTo address in the SmtpClientSettings
     * object and to the message's own address list.
     *
     * @param emailMessage EmailMessage object containing data to send
     * @throws UnableToProduceException Upon error, specifies if error was recoverable.
     */
    public void send(EmailMessage emailMessage) throws UnableToProduceException {
        if(emailMessage==null) {
            throw new IllegalArgumentException("EmailMessage cannot be null");
        }
        if(emailMessage.getData()==null) {
            throw new IllegalArgumentException("EmailMessage data cannot be null");
        }
        try {
            // Moves the data's read marker back to 0 before SendData streams it, so sending the
            // same message again starts from the same place.
            emailMessage.getData().setReadPosMarker(0L);
            // The order MAIL FROM, RCPT TO, DATA, body, end is the SMTP transaction order, and
            // each command must succeed before the next one runs.
            new MailFrom(outputStream, inputStream, getSettings().getMailFrom()).execute();
            // The settings recipient comes first and the message's own list second; a null entry
            // in either place is skipped.
            sendRecipientTo(getSettings().getMailTo());
            sendRecipientTo(emailMessage.getAddressList());
            new Data(outputStream, inputStream).execute();
            new SendData(outputStream, emailMessage.getData()).execute();
            new DataEnd(outputStream, inputStream).execute();
        } catch (SmtpFatalReplyException e) {
            try {
                disconnect();
            } catch(UnableToDisconnectException e1) {
                logger.error("Unable To Disconnect Exception for Smtp client.  Host = " +
                        getSettings().getHost() + " port: " + getSettings().getPort() +
                        e1.getMessage());
            }
            logger.error("Error sending message to: " + getSettings().getMailTo(), e);
            throw new FatalUnableToProduceException(
                    "Error sending message to: " + getSettings().getMailTo() + " - " +
                    e.getMessage(), e);
        } catch (Exception e) {
            // Any other failure closes the streams without QUIT and is thrown as a plain
            // UnableToProduceException.
            closeStreams();
            logger.error("Error sending message to: " + getSettings().getMailTo(), e);
            throw new UnableToProduceException("Error sending message to: " + getSettings().getMailTo() +
                    " - " + e.getMessage(), e);
        }
    }

    /**
     * testRecipientTo
     * This method only tests the recipient availability without sending message.
     */
    public void testRecipientTo() throws UnableToProduceException {

        // Runs only MAIL FROM and RCPT TO for the settings recipient and never sends DATA, so no
        // message goes out; any failure tries to disconnect before rethrowing.
        try {
            EmailMessage testMessage = new EmailMessage();
            testMessage.setData(new VirtualData());

            new MailFrom(outputStream, inputStream, getSettings().getMailFrom()).execute();
            sendRecipientTo(getSettings().getMailTo());

        } catch (Exception e) {
            logger.error("Error while testing recipient availability: " + getSettings().getMailTo(), e);
            try {
                disconnect();
            } catch(UnableToDisconnectException e1) {
                logger.error("Unable To Disconnect Exception for Smtp client while testing recipient availability. Host = " +
                getSettings().getHost() + " port: " + getSettings().getPort() +
                e1.getMessage());
            }
            throw new UnableToProduceException(
                    "Error while testing recipient availability: " + e.getMessage(), e);
        }
    }

    /**
     * A null list adds no recipients; addresses are sent in list order, and the first RCPT that
     * fails stops the loop through its exception.
     */
    private void sendRecipientTo(List<URL> addresses) throws IOException, TransportException {
        if(addresses==null) {
            return;
        }
        for(URL addr : addresses) {
            sendRecipientTo(addr);
        }
    }

    private void sendRecipientTo(URL address) throws IOException, TransportException {
        if(address==null) {
            return;
        }
        new RecipientTo(outputStream, inputStream, address).execute();
    }

    /**
     * Disconnect from the SMTP server.
     *
     * @throws UnableToDisconnectException Upon error
     */
    public void disconnect() throws UnableToDisconnectException {
        // QUIT is attempted only while both streams exist; its failure is logged and not thrown,
        // so closeStreams still runs.
        if(inputStream!=null && outputStream!=null) {
            try {
                new Quit(outputStream, inputStream).execute();
            } catch (Exception e) {
                logger.error("Error sending QUIT to SMTP Server.", e);
            }
        }
        closeStreams();
        socket = null;
    }

    /**
     * Closes input and then output through IoUtil; the socket field is not touched here.
     */
    protected void closeStreams() {
        IoUtil.close(inputStream);
        IoUtil.close(outputStream);
    }
}
