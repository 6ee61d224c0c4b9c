/*
 * Tester for an MllpServerExchangePoint; its test always throws UnsupportedOperationException
 * instead of returning a TestResults code.
 */
package com.elronor.tradingengine.transport.system.exchangepointtester;

import com.elronor.collaboration.transport.mllp.MllpServerExchangePoint;

public class MllpServerExchangePointTester extends AbstractExchangePointTester {

    public MllpServerExchangePointTester(
	    MllpServerExchangePoint tradingPartnerExchangePoint) {
    }

    @Override
    public TestResults test() {
	throw new UnsupportedOperationException("Not yet implemented");
    }
}
