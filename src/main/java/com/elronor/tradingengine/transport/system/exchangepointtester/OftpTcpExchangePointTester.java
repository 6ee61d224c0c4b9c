/*
 * Checks an OFTP exchange point over TCP by building OftpClientSettings, getting an IoClient from
 * IoClientFactory with the embedded client settings, connecting, and then disconnecting. The
 * result is 1 when the point is incomplete, 2 when building fails, 3 or 6 when connect or
 * disconnect throws, and 0 on success.
 */
package com.elronor.tradingengine.transport.system.exchangepointtester;

import com.dalrolia.transport.ioclients.IoClient;
import com.dalrolia.transport.ioclients.IoClientFactory;
import com.elronor.collaboration.transport.oftp.OftpTcpExchangePoint;
import com.elronor.tradingengine.transport.TransportSettingsBuilder;
import com.elronor.tradingengine.transport.oftp.OftpClientSettings;

public class OftpTcpExchangePointTester extends AbstractExchangePointTester {

    private OftpTcpExchangePoint exchangePoint;

    public OftpTcpExchangePointTester(OftpTcpExchangePoint exchangePoint) {
	this.exchangePoint = exchangePoint;
    }

    @Override
    public TestResults test() {

	// Is exchange point complete?
	if (!exchangePoint.isComplete())
	    return new TestResults(1);

	// Create IoClient from the OFTP client settings
	IoClient oftpClient;
	try {
	    OftpClientSettings settings = TransportSettingsBuilder
		    .getSettings(exchangePoint);
	    // The integer argument here is 1, while both ISDN testers pass 4.
	    oftpClient = IoClientFactory.getIoClient(
		    1, settings
			    .getClientSettings());
	} catch (Exception e) {
	    return new TestResults(2, causeMessage(e));
	}

	// Attempt connection
	try {
	    // Any Exception from connect or disconnect is caught, so unchecked failures also become
	    // codes 3 and 6.
	    oftpClient.connect();
	} catch (Exception e) {
	    return new TestResults(3, e.getMessage());
	}

	// Attempt disconnection
	try {
	    oftpClient.disconnect();
	} catch (Exception e) {
	    return new TestResults(6, e.getMessage());
	}
	return new TestResults(0, ": socket connection");
    }
}
