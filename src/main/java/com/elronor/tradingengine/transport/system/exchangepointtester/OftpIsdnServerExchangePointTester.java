/*
 * Checks an OFTP ISDN server exchange point by building IsdnIoClientSettings by hand from the
 * server's ISDN network settings, instead of through TransportSettingsBuilder. It then creates an
 * IoClient with the same integer argument 4 as the ISDN client tester, connects, and disconnects.
 * The result is 1 when the point is incomplete, 2 when any step of settings or client building
 * throws, 3 or 6 when connect or disconnect throws, and 0 on success.
 */
package com.elronor.tradingengine.transport.system.exchangepointtester;

import com.dalrolia.transport.ioclients.IoClient;
import com.dalrolia.transport.ioclients.IoClientFactory;
import com.dalrolia.transport.ioclients.isdnclient.IsdnIoClientSettings;
import com.dalrolia.transport.isdn.IsdnLink;
import com.elronor.collaboration.transport.BrickController;
import com.elronor.collaboration.transport.IsdnServerNetworkSettings;
import com.elronor.collaboration.transport.oftp.OftpIsdnServerExchangePoint;

public class OftpIsdnServerExchangePointTester extends
	AbstractExchangePointTester {

    private OftpIsdnServerExchangePoint exchangePoint;

    public OftpIsdnServerExchangePointTester(
	    OftpIsdnServerExchangePoint exchangePoint) {
	this.exchangePoint = exchangePoint;
    }

    @Override
    public TestResults test() {
	// Is exchange point complete?
	if (!exchangePoint.isComplete())
	    return new TestResults(1);

	// Get the IO Client settings
	IoClient oftpClient;

	try {
	    IsdnServerNetworkSettings networkSettings = exchangePoint
		    .getServerSettings().getNetworkSettings();

	    IsdnIoClientSettings ioClientSettings = new IsdnIoClientSettings();

	    // Adds one IsdnLink per BrickController, copying the brick's host and CAPI port plus the
	    // controller index and its maximum outgoing calls. With no controllers, no link is added.
	    for (BrickController bc : networkSettings.getControllers()) {
		IsdnLink isdnLink = new IsdnLink();

		isdnLink.setCapiPort(bc.getBrick().getCapiPort());
		isdnLink.setController(bc.getControllerIndex());
		isdnLink.setHost(bc.getBrick().getHost());
		isdnLink.setMaxOutCalls(bc.getMaxOutCalls());
		ioClientSettings.addIsdnLink(isdnLink);
	    }

	    // The logical name is the fixed prefix followed by the server settings' name.
	    ioClientSettings.setLogicalName("OftpX25ServerExchangePointTester-"
		    + exchangePoint.getServerSettings().getName());
	    ioClientSettings.setMaximumDataSize(99999);

	    // The bandwidth flag, the incoming, outgoing and two-way channel ranges, and the layer 2
	    // and layer 3 window and packet sizes are all copied unchanged from the network settings.
	    ioClientSettings
		    .setBandwidthLimitedTo56k(networkSettings
			    .isBandwidthLimitedTo56k());

	    ioClientSettings.setLowestIncomingChannel(networkSettings
		    .getLowestIncomingChannel());

	    ioClientSettings.setHighestIncomingChannel(networkSettings
		    .getHighestIncomingChannel());

	    ioClientSettings.setLowestOutgoingChannel(networkSettings
		    .getLowestOutgoingChannel());

	    ioClientSettings.setHighestOutgoingChannel(networkSettings
		    .getHighestOutgoingChannel());

	    ioClientSettings.setLowestTwoWayChannel(networkSettings
		    .getLowestTwoWayChannel());

	    ioClientSettings.setHighestTwoWayChannel(networkSettings
		    .getHighestTwoWayChannel());

	    ioClientSettings.setLayer2WindowSize(networkSettings
		    .getLayer2WindowSize());

	    ioClientSettings.setLayer3PacketSize(networkSettings
		    .getLayer3PacketSize());

	    ioClientSettings.setLayer3WindowSize(networkSettings
		    .getLayer3WindowSize());

	    // The client's remote number is set to the server's listen MSN, so the client targets the
	    // number the server listens on.
	    ioClientSettings.setRemoteNumber(networkSettings.getListenMSN());

	    oftpClient = IoClientFactory.getIoClient(
		    4, ioClientSettings);

	} catch (Exception e) {
	    return new TestResults(2, causeMessage(e));
	}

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
	return new TestResults(0,
		": X.25 over ISDN connection to server established");
    }
}
