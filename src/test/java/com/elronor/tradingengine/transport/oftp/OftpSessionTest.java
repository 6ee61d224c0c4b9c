package com.elronor.tradingengine.transport.oftp;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalrolia.transport.ioclients.IoClient;
import com.dalrolia.transport.ioclients.IoClientFactory;
import com.dalrolia.transport.ioservers.IoServer;
import com.dalrolia.transport.ioservers.IoServerFactory;
import com.dalrolia.transport.ioservers.tcpserver.TcpIoServerSettings;
import com.elronor.common.system.SystemPropertiesCache;
import com.elronor.persistence.SchemaLoader;
import com.elronor.test.InstallConf;
import com.elronor.tradingengine.transport.oftp.commands.OftpConstants;
import com.elronor.tradingengine.transport.oftp.protocol.OftpProtocolSettings;
import com.elronor.tradingengine.transport.oftp.protocol.vx.OftpProtocolException;
import com.elronor.tradingengine.transport.oftp.protocol.vx.SpeakerState;
import com.elronor.tradingengine.transport.oftp.server.OftpServerAcceptorJobFactory;

import java.net.ServerSocket;

import org.junit.Test;

/**
 * The embedded OFTP listener (TR-40) as the managed server starts it, met by the speaker (TR-42)
 * over loopback TCP: a speaker whose SSID code no configured partner exchange point holds is
 * released with an ESID before any file moves. (A full transfer needs a configured partner and
 * the running message pipeline.)
 */
public class OftpSessionTest {

	static OftpProtocolSettings settings(String ssidCode) {
		OftpProtocolSettings settings = new OftpProtocolSettings();
		settings.setProtocolReleaseLevel(OftpConstants.PROTOCOL_VERSION_2);
		settings.setMySSIDCode(ssidCode);
		settings.setCreditCounterSize(99);
		settings.setDataExchangeBufferSize(4096);
		return settings;
	}

	/** Loads the schemas with no outbound DMZ proxy and answers a free port for the listener. */
	static int freePortOnLoadedSchemas() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		new SchemaLoader().start("tradingEngineSchemas");
		// the system property that the database would hold: no outbound DMZ proxy
		SystemPropertiesCache.getInstance().put("dmzNode.useOutProxy", "false");
		try (ServerSocket free = new ServerSocket(0)) {
			return free.getLocalPort();
		}
	}

	/** Starts the embedded OFTP listener on the port, as the managed server starts it. */
	static IoServer startListener(int port, OftpProtocolSettings settings) throws Exception {
		TcpIoServerSettings serverSettings = new TcpIoServerSettings();
		serverSettings.setServerName("OFTP");
		serverSettings.setPort(port);
		serverSettings.setReadTimeout(10000);
		serverSettings.setMinServerJobThreads(1);
		serverSettings.setMaxServerJobThreads(2);
		IoServer server = IoServerFactory.getIoServer(1, serverSettings, new OftpServerAcceptorJobFactory(settings));
		server.start();
		return server;
	}

	@Test
	public void listenerReleasesASpeakerWithAnUnknownUserCode() throws Exception {
		int port = freePortOnLoadedSchemas();
		IoServer server = startListener(port, settings("LISTENER"));
		try {
			OftpTcpTLSIoClientSettings clientSettings = new OftpTcpTLSIoClientSettings();
			clientSettings.setHost("localhost");
			clientSettings.setPort(port);
			clientSettings.setSSLEnabled(false);
			IoClient client = IoClientFactory.getIoClient(1, clientSettings);
			client.connect();
			SpeakerState speaker = new SpeakerState(client, settings("STRANGER"));
			try {
				speaker.startSession();
				fail("an unknown user code was accepted");
			} catch (OftpProtocolException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("Invalid remote user code"));
			}
		} finally {
			server.stop();
		}
	}
}
