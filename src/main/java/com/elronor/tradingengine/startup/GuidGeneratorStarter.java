package com.elronor.tradingengine.startup;

import com.dalrolia.cluster.management.ClusterInfo;
import com.elronor.clustercontroller.controlnode.startup.ServiceStarter;
import com.elronor.util.GUIDGenerator;

/**
 * Sets the Default Prefix to node name for Globally Unique IDs.
 */
public class GuidGeneratorStarter implements ServiceStarter {

  public void start() throws Exception {
    // GUIDs created after this with the default prefix carry the local cluster node name.
    String nodeName = ClusterInfo.getInstance().getLocalNodeId().getName();
    GUIDGenerator.getInstance().setDefaultPrefix(nodeName);
  }

  public void stop() throws Exception {
  }

}
