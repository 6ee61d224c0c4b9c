/*
 * Checks an OFTP ISDN exchange point by building OftpClientSettings with TransportSettingsBuilder,
 * getting an IoClient from IoClientFactory, connecting, and then disconnecting. The result is 1
 * when the point is incomplete, 2 when building fails, 3 or 6 when connect or disconnect throws,
 * and 0 on success.
 */
package com.elronor.tradingengine.transport.system.exchangepointtester;

import com.dalrolia.transport.ioclients.IoClient;
import com.dalrolia.transport.ioclients.IoClientFactory;
import com.elronor.collaboration.transport.oftp.OftpIsdnExchangePoint;
import com.elronor.tradingengine.transport.TransportSettingsBuilder;
import com.elronor.tradingengine.transport.oftp.OftpClientSettings;

public class OftpIsdnExchangePointTester extends AbstractExchangePointTester {

    private OftpIsdnExchangePoint exchangePoint;

    public OftpIsdnExchangePointTester(OftpIsdnExchangePoint exchangePoint) {
	this.exchangePoint = exchangePoint;
    }

    @Override
    public TestResults test() {
	// Is exchange point complete?
	if (!exchangePoint.isComplete())
	    return new TestResults(1);

	// Create the IoClient from the OFTP client settings
	IoClient oftpClient;

	try {
	    OftpClientSettings settings = TransportSettingsBuilder
		    .getSettings(exchangePoint);
	    // The integer argument is 4 here and 1 in the TCP tester; both pass the result of
	    // getClientSettings.
	    oftpClient = IoClientFactory.getIoClient(
		    4, settings
			    .getClientSettings());
	} catch (Exception e) {
	    return new TestResults(2, causeMessage(e));
	}

	// Connect and disconnect failures are caught as any Exception, so unchecked failures also
	// become codes 3 and 6.
	try {
	    oftpClient.connect();
	} catch (Exception e) {
	    return new TestResults(3, e.getMessage());
	}

	try {
	    oftpClient.disconnect();
	} catch (Exception e) {
	    return new TestResults(6, e.getMessage());
	}
	return new TestResults(0, ": X.25 over ISDN connection");
    }
}
