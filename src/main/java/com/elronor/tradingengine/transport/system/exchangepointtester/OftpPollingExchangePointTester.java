/*
 * Tests a polling exchange point by testing the remote OFTP exchange point it polls. After its own
 * completeness check, it asks ExchangePointTesterFactory for a tester that matches the remote
 * point and returns that tester's TestResults unchanged.
 */
package com.elronor.tradingengine.transport.system.exchangepointtester;

import com.elronor.collaboration.transport.oftp.OftpExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpPollingExchangePoint;
import com.elronor.tradingengine.transport.TransportException;

import org.apache.log4j.Logger;

public class OftpPollingExchangePointTester extends AbstractExchangePointTester {

    private static final Logger logger = Logger
	    .getLogger(OftpPollingExchangePointTester.class.getName());

    private OftpPollingExchangePoint exchangePoint;

    public OftpPollingExchangePointTester(OftpPollingExchangePoint exchangePoint) {
	this.exchangePoint = exchangePoint;
    }

    @Override
    public TestResults test() {
	// Is exchange point complete?
	if (!exchangePoint.isComplete())
	    return new TestResults(1);

	// get embedded exchange point tester, appropriate to the remote exchange point
	// we wish to poll
	AbstractExchangePointTester exchangePointTester;
	// A TransportException from fetching the remote exchange point or choosing its tester yields
	// code 7 with the exception's message. Exceptions thrown by the delegate's test are not caught
	// here.
	try {
	    OftpExchangePoint remoteExchangePoint = exchangePoint
		    .getRemoteOftpExchangePointToPoll();
	    exchangePointTester = ExchangePointTesterFactory
		    .getTester(remoteExchangePoint);
	} catch (TransportException e) {
	    return new TestResults(7, e.getMessage());
	}

	return exchangePointTester.test();
    }
}
