/*
 * Shared connection test for JMS-style exchange points. Subclasses supply client settings through
 * getSettings; this class creates a client from them, connects, disconnects, and maps each failing
 * step to a TestResults code.
 */
package com.elronor.tradingengine.transport.system.exchangepointtester;

import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.tradingengine.transport.UnableToConnectException;
import com.elronor.tradingengine.transport.UnableToDisconnectException;
import com.elronor.tradingengine.transport.jms.JmsClient;
import com.elronor.tradingengine.transport.jms.JmsClientFactory;
import com.elronor.tradingengine.transport.jms.JmsClientFactoryException;
import com.elronor.tradingengine.transport.jms.JmsClientSettings;

public abstract class AbstractJmsExchangePointTester extends AbstractExchangePointTester {

    /**
     * ExchangePoint that will be tested.
     */
    private ExchangePoint exchangePoint;

    /**
     * Creates a new instance of AbstractJmsExchangePointTester.
     *
     * @param exchangePoint the exchangePoint under test
     */
    public AbstractJmsExchangePointTester(ExchangePoint exchangePoint) {
        this.exchangePoint = exchangePoint;
    }

    /**
     * Executes the test.
     */
    public TestResults test() {

        // Code 1 is returned before getSettings is called, so subclasses can assume a complete
        // exchange point.
        if (!exchangePoint.isComplete()) {
            return (new TestResults(1));
        }

        JmsClient jmsClient;
        try {
            // A factory failure gives code 2 and reports the message of the exception's cause.
            jmsClient = JmsClientFactory.getInstance().createClient(getSettings());
        } catch (JmsClientFactoryException e) {
            return (new TestResults(2, e.getCause().getMessage()));
        }

        try {
            jmsClient.connect();
        } catch (NoClassDefFoundError e) {
            String message = "Failure locating required jar needed for class " + e.getMessage() + ".";
            return (new TestResults(2, message));
        } catch (UnableToConnectException e) {
            // Failures give code 3 on connect and code 6 on disconnect; success gives code 0.
            return (new TestResults(3, e.getMessage()));
        }

        try {
            jmsClient.disconnect();
        } catch (UnableToDisconnectException e) {
            return (new TestResults(6, e.getMessage()));
        }

        return (new TestResults(0, ": connection to queue"));
    }

    public abstract JmsClientSettings getSettings();

    public ExchangePoint getExchangePoint() {
        return exchangePoint;
    }
}
