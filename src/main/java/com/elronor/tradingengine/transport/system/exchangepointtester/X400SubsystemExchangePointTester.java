/*
 * Holds an X.400 subsystem exchange point, but its test method always throws
 * UnsupportedOperationException with the same message as the X.400 tester, so callers must catch
 * that exception instead of expecting a TestResults.
 */
package com.elronor.tradingengine.transport.system.exchangepointtester;

import com.elronor.collaboration.transport.x400.X400SubsystemExchangePoint;

public class X400SubsystemExchangePointTester extends AbstractExchangePointTester {
    
    private X400SubsystemExchangePoint exchangePoint;
    
    public X400SubsystemExchangePointTester(X400SubsystemExchangePoint exchangePoint) {
        super();
        this.exchangePoint = exchangePoint;
    }
    
    public TestResults test() {
        throw new UnsupportedOperationException("Testing not available for X.400 subsystems");
    }
}
