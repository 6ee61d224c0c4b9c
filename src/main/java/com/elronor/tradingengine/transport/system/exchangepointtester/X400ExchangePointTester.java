/*
 * Holds an X.400 exchange point, but its test method always throws UnsupportedOperationException,
 * so callers get no TestResults for this type and must catch that exception.
 */
package com.elronor.tradingengine.transport.system.exchangepointtester;

import com.elronor.collaboration.transport.x400.X400ExchangePoint;

public class X400ExchangePointTester extends AbstractExchangePointTester {
    
    private X400ExchangePoint exchangePoint;
    
    public X400ExchangePointTester(X400ExchangePoint exchangePoint) {
        super();
        this.exchangePoint = exchangePoint;
    }
    
    public TestResults test() {
        throw new UnsupportedOperationException("Testing not available for X.400 subsystems");
    }
}
