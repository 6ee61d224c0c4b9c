/*
 * Opens and closes ISDN packet connections to a remote partner. An outbound client tries its
 * settings' links in list order. For each link it reserves a slot from the resource manager,
 * capped by that link's maximum outgoing calls, then connects a TLib socket using call-table
 * fields built from the shared settings plus that link's host, port and controller. The first
 * success returns the socket. A failed attempt releases its reservation and records the error, and
 * the recorded errors are logged only once every link has failed. Inbound clients wrap an existing
 * socket and have no remote number.
 */
package com.dalrolia.transport.ioclients.isdnclient;

import com.dalrolia.clusterold.resourcemanager.ResourceManager;
import com.dalrolia.transport.ioclients.PacketIoClientImpl;
import com.dalrolia.transport.isdn.IsdnLink;
import com.dalrolia.util.StringUtil;
import com.elronor.util.Pair;

import de.dalrolia.lib.tlib.TlibException;
import de.dalrolia.lib.tlib.isdn.ISDNCallTabFields;
import de.dalrolia.tlib.server.TLibSocket;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Implementation of an IO Client used to connect to remote partners over ISDN
 * links.
 * 
 */
public final class IsdnIoClientImpl extends PacketIoClientImpl {
	private static final Logger log = Logger.getLogger(IsdnIoClientImpl.class.getName());

	/**
	 * Pause of 5 seconds (in milliseconds) when disconnecting.
	 */
	private static final int TLIB_BREATHING_TIME = 5000;

	private final int maximumDataSize;
	private final String remoteNumber;
	/**
	 * Together with acquired, this holds the reservation of the current connection. It is set in
	 * connectSocket and cleared on a failed attempt or by disconnect, so the resource is returned
	 * at most once.
	 */
	private String resourceId;
	private boolean acquired;

	/**
	 * Create an outbound ISDN IO client.
	 */
	public IsdnIoClientImpl(IsdnIoClientSettings settings) {
		super(settings);
		this.maximumDataSize = settings.getMaximumDataSize();
		this.remoteNumber = settings.getRemoteNumber();
	}

	/**
	 * Create an inbound ISDN IO client.
	 * 
	 * @param socket
	 *                the client socket
	 * @param maximumDataSize
	 *                the maximum amount of data that can be sent or received on
	 *                the link
	 */
	public IsdnIoClientImpl(Socket socket, int maximumDataSize) throws IOException {
		super(socket);
		this.maximumDataSize = maximumDataSize;
		// A null remote number marks the client as inbound; getRemoteDescription picks its text
		// from this.
		this.remoteNumber = null;
	}

	private IsdnIoClientSettings getSettings() {
		return (IsdnIoClientSettings) settings;
	}

	/**
	 * {@inheritDoc}
	 */
	protected int getMaximumPacketSize() {
		return maximumDataSize;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getClientName() {
		return "IsdnIoClient";
	}

	/**
	 * {@inheritDoc}
	 */
	public String getRemoteDescription() {
		return (remoteNumber == null) ? "ISDN remote partner (inbound)"
				: "ISDN remote partner (number: " + remoteNumber + ")";
	}

	/**
	 * {@inheritDoc}
	 */
	protected Socket connectSocket() throws IOException {
		// Holds one host/error pair for each link that failed.
		final List<Pair<String, Throwable>> throwables = new ArrayList<Pair<String, Throwable>>(getSettings()
				.getIsdnLinks().size());
		if (log.isDebugEnabled()) {
			log.debug("Attempting to create ISDN outbound connection using settings " + getSettings());
		}
		for (int i = 0; i < getSettings().getIsdnLinks().size(); i++) {
			final IsdnLink link = getSettings().getIsdnLinks().get(i);
			if (log.isTraceEnabled()) {
				log.trace("Trying to use ISDN link " + link);
			}
			try {
				resourceId = link.getResourceId();
				// The link's maximum outgoing calls is the cap passed to the resource manager, so
				// several clients can share one link up to that many calls.
				acquired = ResourceManager.getInstance().tryAcquireResource(resourceId, link.getMaxOutCalls());
				if (!acquired) {
					throw new IOException("Resource " + resourceId + " is not available");
				}
				TLibSocket sock = new TLibSocket();
				sock.connect(buildCallTabFields(i));
				if (log.isDebugEnabled()) {
					log.debug("Connection accepted by the ISDN router");
				}
				return sock;
			} catch (Throwable t) {
				throwables.add(Pair.create(link.getHost(), t));
				if (log.isTraceEnabled()) {
					log.trace("ISDN outbound connection attempt failed for link " + link.getHost(), t);
				}
				// A failure can happen before the reservation succeeds. If tryAcquireResource
				// returns false, acquired is false, so nothing is returned here.
				if (acquired) {
					ResourceManager.getInstance().returnResource(resourceId);
				}
				// Clearing both fields before the next link means that a later failure or
				// disconnect never returns this link's resource.
				resourceId = null;
				acquired = false;
			}
		}

		for (Pair<String, Throwable> pair : throwables) {
			log.error("Couldn't create outbound ISDN connection using link " + pair.getLeft() + ", reason: "
					+ pair.getRight());
		}
		// With an empty link list, the loop never runs, nothing is logged and this exception is
		// thrown at once.
		throw new IOException("Unable to create outbound ISDN connection");
	}

	/**
	 * {@inheritDoc}
	 */
	public void disconnect() throws IOException {
		try {
			// The pause comes before the resource is returned and the socket is closed. An
			// interruption only shortens the pause; the disconnect still goes on.
			Thread.sleep(TLIB_BREATHING_TIME);
		} catch (InterruptedException ex) {
			// ignore
		}
		// Because this checks the flag, calling disconnect twice, or disconnecting an inbound
		// client that never acquired anything, returns nothing extra.
		if (acquired) {
			ResourceManager.getInstance().returnResource(resourceId);
			acquired = false;
		}
		super.disconnect();
	}

	/**
	 * Build the call table fields object required by the TLib for creating an
	 * outbound connection.
	 * 
	 * @param linkIndex
	 *                the index of the link to use.
	 * 
	 * @return the call tab data.
	 * @throws TlibException
	 */
	protected ISDNCallTabFields buildCallTabFields(int linkIndex) throws TlibException {
		IsdnIoClientSettings isdnSettings = getSettings();

		IsdnLink link = isdnSettings.getIsdnLinks().get(linkIndex);

		final ISDNCallTabFields callTab = new ISDNCallTabFields(isdnSettings.getLogicalName(),
				isdnSettings.getRemoteNumber(), link.getController(), isdnSettings.getLocalNumber(), null);

		callTab.setRemoteCapiHostname(link.getHost());
		callTab.setRemoteCapiHostPort(link.getCapiPort());

		// Sizes are passed only when positive; zero or a negative value leaves the call-table
		// field as the constructor set it.
		if (isdnSettings.getLayer2WindowSize() > 0) {
			callTab.setL2ws(isdnSettings.getLayer2WindowSize());
		}
		if (isdnSettings.getLayer3WindowSize() > 0) {
			callTab.setL3ws(isdnSettings.getLayer3WindowSize());
		}
		if (isdnSettings.getLayer3PacketSize() > 0) {
			callTab.setL3Ps(isdnSettings.getLayer3PacketSize());
		}
		callTab.setUs56Flag(isdnSettings.isBandwidthLimitedTo56k());

		// Channel bounds use >= 0 because 0 is a valid channel, so only negative values count as
		// unset.
		if (isdnSettings.getLowestIncomingChannel() >= 0) {
			callTab.setLic(isdnSettings.getLowestIncomingChannel());
		}
		if (isdnSettings.getLowestOutgoingChannel() >= 0) {
			callTab.setLoc(isdnSettings.getLowestOutgoingChannel());
		}
		if (isdnSettings.getLowestTwoWayChannel() >= 0) {
			callTab.setLtc(isdnSettings.getLowestTwoWayChannel());
		}
		if (isdnSettings.getHighestIncomingChannel() >= 0) {
			callTab.setHic(isdnSettings.getHighestIncomingChannel());
		}
		if (isdnSettings.getHighestOutgoingChannel() >= 0) {
			callTab.setHoc(isdnSettings.getHighestOutgoingChannel());
		}
		if (isdnSettings.getHighestTwoWayChannel() >= 0) {
			callTab.setHtc(isdnSettings.getHighestTwoWayChannel());
		}

		// match the isdn settings config with the tlib libs
		if (!StringUtil.isNullEmptyOrBlank(isdnSettings.getRemoteNUA())) {
			callTab.setRemoteNUA(isdnSettings.getRemoteNUA());
		}
		if (!StringUtil.isNullEmptyOrBlank(isdnSettings.getLocalNUA())) {
			callTab.setLocalNUA(isdnSettings.getLocalNUA());
		}
		if (isdnSettings.getX25PacketSize() > 0) {
			callTab.setFacilityPs(isdnSettings.getX25PacketSize());
		}
		if (isdnSettings.getX25WindowSize() > 0) {
			callTab.setFacilityWs(isdnSettings.getX25WindowSize());
		}
		// The hex call user data is decoded by the settings and cached there. An undecodable
		// string throws IllegalArgumentException out of this method.
		if (!StringUtil.isNullEmptyOrBlank(isdnSettings.getCallUserData())) {
			callTab.setCud(isdnSettings.getCallUserDataAsByteArray());
		}

		return callTab;
	}
}
