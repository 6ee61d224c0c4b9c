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
}
