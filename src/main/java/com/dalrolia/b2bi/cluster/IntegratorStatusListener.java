/*
 * Receives Integrator state codes, maps each one to an IntegratorStatus, and keeps the current and
 * previous status in static fields shared by every listener instance. When a callback changes the
 * status, it reports the old and new values to the host controller. A change away from unknown
 * also marks the connection as established and forces map container deployment for the local host.
 */
package com.dalrolia.b2bi.cluster;

import b2bx.server.IntegratorListener;

import com.dalrolia.b2bi.cluster.monitor.IMonitoredElementsHostController;
import com.dalrolia.b2bi.cluster.monitor.IntegratorInstanceTransportSettings;
import com.dalrolia.b2bi.mapproxy.deployment.Deployer;

import org.apache.log4j.Logger;

public class IntegratorStatusListener implements IntegratorListener {
	private static final Logger logger = Logger.getLogger(IntegratorStatusListener.class.getName());
	private IMonitoredElementsHostController<IntegratorInstanceTransportSettings, IntegratorStatus> hostController;
	
	/**
	 * These fields are static, so every listener and the static getters share one pair;
	 * setNewStatus moves current into last before overwriting it.
	 */
	private static IntegratorStatus m_currentStatus = IntegratorStatus.unknown;
	private static IntegratorStatus m_lastStatus = IntegratorStatus.unknown;

	public synchronized static void setNewStatus(IntegratorStatus newStatus){
		m_lastStatus = m_currentStatus;
		m_currentStatus = newStatus;
	}
	public synchronized static IntegratorStatus getLastStatus(){
		return m_lastStatus;
	}
	public synchronized static IntegratorStatus getCurrentStatus(){
		return m_currentStatus;
	}
	
	
	public IntegratorStatusListener(IMonitoredElementsHostController<IntegratorInstanceTransportSettings, IntegratorStatus> hostController) {
	  // Makes unknown current again, so the next real state counts as a newly established
	  // connection.
	  setNewStatus(IntegratorStatus.unknown);
		this.hostController = hostController;
		
		if(logger.isDebugEnabled())
		  logger.debug("Creating Integrator listener on local node: " + hostController.getLocalNode());
	}

  /**
   * This callback will be called when the state of the integrator is changed.
   */
  @Override
  public void onIntegratorStateChanged(int newState) {
    IntegratorStatus newStatus = IntegratorUtil.mapIntegratorStatusCode(newState); 
    IntegratorStatus currentStatus;
    IntegratorStatus lastStatus;
    // Holding the class lock across all three calls stops another callback from interleaving, so
    // last and current come from the same update.
    synchronized (IntegratorStatusListener.class) {
      setNewStatus(newStatus);
      currentStatus = getCurrentStatus();
      lastStatus = getLastStatus();
    }
    
    if(logger.isDebugEnabled())
      logger.debug("Integrator state changed from " + lastStatus + " to " + currentStatus);
    
    if(currentStatus != lastStatus) {
      // For example, a change from unknown to starting right after construction counts as a new
      // connection even though the engine is not yet started.
      if(lastStatus == IntegratorStatus.unknown) {
        logger.info("Connection to the Integration Engine established.");
        IntegratorHostController.getInstance().connectionEstablished();

        logger.info("Calling map deployment synchronization.");
        Deployer.getInstance().forceDeployContainers(hostController.getLocalNode().getHostName(), "CN");
      }
      
      if(currentStatus==IntegratorStatus.started){
        logger.info("Integration Engine is now Started.");
      }
      hostController.notifyStateChange(lastStatus, currentStatus);
    }
  }
  
  
}
