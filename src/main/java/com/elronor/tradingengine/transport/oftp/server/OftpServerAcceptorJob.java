package com.elronor.tradingengine.transport.oftp.server;

import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.transport.ioclients.IoClient;
import com.dalrolia.transport.ioservers.IoServerJob;
import com.dalrolia.util.StringUtil;
import com.elronor.tradingengine.transport.oftp.protocol.OftpProtocolSettings;
import com.elronor.tradingengine.transport.oftp.protocol.vx.ListenerState;
import com.elronor.tradingengine.transport.system.production.ProducerCoordinator;
import com.elronor.util.io.IoUtil;

import org.apache.log4j.Logger;

/**
 * One job handles one accepted connection. It runs the OFTP listener session to completion in
 * execute.
 */
public class OftpServerAcceptorJob implements IoServerJob {
	private static final Logger logger = Logger.getLogger(OftpServerAcceptorJob.class);	
	
	/**
	 * Holds session parameters
	 */
	private OftpProtocolSettings settings;
	
	/**
	 * Connection of the accepted client
	 */
	private IoClient ioClient;

	/**
	 * Creates a job with the given session settings
	 */
	public OftpServerAcceptorJob(OftpProtocolSettings settings) {
		this.settings = settings;
	}

	/**
	 * @param client The client socket instance for the connection
	 */
	@Override
	public void setIoClient(IoClient client) {
		this.ioClient = client;
	}

	/**
	 * @return Returns the settings.
	 */
	public OftpProtocolSettings getSettings() {
		return settings;
	}

	/**
	 * @param settings The settings to set.
	 */
	public void setSettings(OftpProtocolSettings settings) {
		this.settings = settings;
	}
	
	/**
	 * Runs the OFTP listener session for the accepted connection
	 */
	@Override
	public void execute() {
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("Starting OFTP Listener state with incoming connection: " + ioClient.getRemoteDescription());
			}
			
			ListenerState listenState = new ListenerState(ioClient, settings);
			listenState.startSession();
			
			if(logger.isDebugEnabled()) {
				logger.debug("Completed OFTP Listener state");
			}
			
			// The connection id is read only after the session has ended. Queued messages are
			// released for this cluster node only when a non-blank id is present by then.
			if(!StringUtil.isNullEmptyOrBlank(settings.getConnectionId())) {
				ProducerCoordinator.getInstance().releasedQueuedMessage(ClusterInfo.getInstance().getLocalNodeId(), settings.getConnectionId());
			}
		}
		catch(Exception e) {
			logger.error("Error in OftpServerAcceptor Job.",e);
			// The client is closed before execute returns.
			IoUtil.close(ioClient);
		}
	}
}
