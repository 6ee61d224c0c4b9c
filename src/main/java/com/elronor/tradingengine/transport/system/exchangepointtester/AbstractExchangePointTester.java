package com.elronor.tradingengine.transport.system.exchangepointtester;

/**
 * Abstract Tester.
 */
public abstract class AbstractExchangePointTester {

    /**
     * Protected, so only subclasses can create testers.
     */
    protected AbstractExchangePointTester() {
        /* intentional no-op */
    }

    /**
     * Executes the test.
     */
    public abstract TestResults test();

    /**
     * The message of the exception's cause, or of the exception itself when it has none.
     */
    protected static String causeMessage(Exception e) {
        return (e.getCause() != null ? e.getCause() : e).getMessage();
    }
}
