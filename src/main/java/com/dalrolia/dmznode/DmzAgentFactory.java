package com.dalrolia.dmznode;

import com.dalrolia.dmznode.ssh.SshAgent;
import com.dalrolia.dmznode.ssh.maverick.SshCertUtil;
import com.dalrolia.dmznode.xsr.XsrAgent;
import com.dalrolia.dmznode.xsr.XsrCertUtil;
import com.elronor.common.system.SystemProperties;

import org.apache.log4j.Logger;

/**
 * This class provides access to the DmzAgent instance consistent with the value of the
 * "dmzNode.useXsr" property (maintained as part of this class using the
 * SystemProperties class).
 */
public class DmzAgentFactory {
  private static final Logger logger = Logger.getLogger("com.dalrolia.dmznode.DmzAgentFactory");

  private static DmzAgentFactory instance;
  private DmzAgent dmzAgent;

  /**
   * Created on first use. The agent type is fixed at construction, so a later setUseXsr takes
   * effect only after resetInstance.
   */
  public static synchronized DmzAgentFactory getInstance() throws DmzException {
    if (instance == null) {
      instance = new DmzAgentFactory();
    }
    return instance;
  }

  /**
   * Also resets the agent's own singleton, so the next getInstance reads the property again and
   * builds a fresh agent.
   */
  public static synchronized void resetInstance() {
    if (instance == null) {
      return;
    }

    DmzAgent agent = instance.getAgent();
    if (agent != null) {
      agent.resetInstance();
      agent = null;
    }
    instance = null;
  }

  private DmzAgentFactory() throws DmzException {
    // set dmzAgent to the appropriate type
    dmzAgent = useXsr() ? XsrAgent.getInstance() : SshAgent.getInstance();
    if (useXsr()) {
      // Only the XSR agent registers the configured DMZ nodes; an SSH agent is created but
      // registers none.
      dmzAgent.registerDmzNodes(DmzNodeDefManager.getDmzNodeDefsAsDmzNodes());
    }else {
          logger.info("Not registering SSH based DMZ node. We are no longer supporting SSH based DMZ node from Interchange version 5.6 "
        + "onwards. " + "We now have Secure Relay based DMZ node that has more robust features. Please check the UI and admin guide "
        + "for more information.");
    }
  }

  /**
   * Returns an appropriate CertUtil for the type of Dmz node agent selected: XSR or SSH
   * (Maverick specific class).
   */
  public static synchronized CertUtil getCertUtil() {
    return useXsr() ? XsrCertUtil.getInstance() : SshCertUtil.getInstance();
  }

  /**
   * @return whether the XSR based DMZ node is used
   */
  public static synchronized boolean useXsr() {
    // Defaults to SSH when the property is unset.
    return SystemProperties.getValueAsBoolean("dmzNode.useXsr", Boolean.parseBoolean("false"));
  }

  /**
   * Toggles whether to use XSR or SSH.
   * 
   * @param useXsr
   */
  public static synchronized void setUseXsr(boolean useXsr) {
    if (logger.isDebugEnabled()) {
      logger.debug("Setting DMZ node type to " + getTypeStr(useXsr) + "; old type=" + getTypeStr(useXsr()));
    }
    // Does not switch the current agent; a new factory picks up this value after resetInstance.
    SystemProperties.setValue("dmzNode.useXsr", useXsr);
  }

  public DmzAgent getAgent() {
    return this.dmzAgent;
  }

  private static String getTypeStr(boolean useXsr) {
    return useXsr ? "XSR" : "SSH";
  }
}
