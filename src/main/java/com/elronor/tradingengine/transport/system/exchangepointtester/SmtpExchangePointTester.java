/*
 * Checks an SMTP exchange point by taking its client through a fixed sequence: completeness check,
 * client creation from built settings, connect, authenticate, recipient test, then disconnect.
 * Each stage maps its failure to one TestResults code and returns at once, so a stage runs only
 * after every earlier stage succeeded. Once connected, a failed authentication or recipient test
 * still tries to disconnect and ignores any error from that, so the first failure stays the
 * reported result.
 */
package com.elronor.tradingengine.transport.system.exchangepointtester;

import com.elronor.collaboration.transport.smtp.SmtpExchangePoint;
import com.elronor.tradingengine.transport.TransportSettingsBuilder;
import com.elronor.tradingengine.transport.UnableToAuthenticateException;
import com.elronor.tradingengine.transport.UnableToConnectException;
import com.elronor.tradingengine.transport.UnableToDisconnectException;
import com.elronor.tradingengine.transport.UnableToProduceException;
import com.elronor.tradingengine.transport.email.smtp.SmtpClient;
import com.elronor.tradingengine.transport.email.smtp.SmtpClientFactory;
import com.elronor.tradingengine.transport.email.smtp.SmtpClientImpl;
import com.elronor.tradingengine.transport.email.smtp.SmtpClientSettings;

import java.net.URL;

import org.apache.log4j.Logger;

public class SmtpExchangePointTester extends AbstractExchangePointTester {
    
    private static Logger logger = Logger.getLogger(SmtpExchangePointTester.class);
    private SmtpExchangePoint exchangePoint;
    
    public SmtpExchangePointTester(SmtpExchangePoint exchangePoint) {
        super();
        this.exchangePoint = exchangePoint;
    }
    
    public TestResults test() {
        // Check if the exchangePoint has relevant information
        if (!exchangePoint.isComplete()) {
            return new TestResults(TestResults.INCOMPLETE);
        }
        // Create the client
        SmtpClient smtpClient = null;
        try {
            SmtpClientSettings smtpClientSettings = TransportSettingsBuilder.getSettings(exchangePoint);
            smtpClient = SmtpClientFactory.getInstance().createSmtpClient(smtpClientSettings);
        }
        catch (Exception e) { // generic exception, encapsulating Internal errors
            // The factory may wrap the underlying error, so the cause's message is reported when
            // there is one; otherwise the exception's own message is used.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            return new TestResults(TestResults.INTERNAL_ERROR, cause.getMessage());
        }
        // Try a connection
        try {
            smtpClient.connect();
        }
        catch (UnableToConnectException e) {
            return new TestResults(TestResults.ERROR_CONNECTING, e.getMessage());
        }
        
        // Try authentication
        try {
            smtpClient.authenticate();
        }
        catch (UnableToAuthenticateException e) {
            // Disconnect errors are swallowed so the authentication failure stays the result
            // returned.
            try { smtpClient.disconnect(); } catch (UnableToDisconnectException de) { }
            return new TestResults(TestResults.ERROR_AUTHENTICATING, e.getMessage());
        }
        
        // Try to test
        try {
            try {
                if (smtpClient.getSettings().getMailFrom().toString().equals("mailto:null")){
                    smtpClient.getSettings().setMailFrom(new URL("mailto:test@test.com"));
                }
                if (smtpClient.getSettings().getMailTo().toString().equals("mailto:null")){
                    smtpClient.getSettings().setMailTo(new URL("mailto:test@test."+smtpClient.getSettings().getHost()));
                }
            } catch (Exception e){
                logger.error(e.getMessage());
            }
        	((SmtpClientImpl)smtpClient).testRecipientTo();
        }
        catch (UnableToProduceException e) {
            // Disconnect errors are ignored so ERROR_TESTING stays the reported result.
            try { smtpClient.disconnect(); } catch (UnableToDisconnectException de) { }
            return new TestResults(TestResults.ERROR_TESTING, e.getMessage());
        }
        
        // Disconnect
        try {
            smtpClient.disconnect();
        }
        catch (UnableToDisconnectException e) {
            // Reached only after every earlier stage passed, so this is the only failure reported
            // in that case.
            return new TestResults(TestResults.ERROR_DISCONNECTING, e.getMessage());
        }
        
        // All is well, return "OK"
        return new TestResults(TestResults.SUCCESSFUL, ": connection, authentication");
    }
}
