package com.elronor.clustercontroller.controlnode;

import com.dalrolia.cluster.management.ClusterController;
import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.cluster.management.NodeDefinition;
import com.dalrolia.cluster.management.NodeDefinitionManager;
import com.dalrolia.cluster.management.NodeId;
import com.elronor.clustercontroller.UserDefinedServicesDocument;
import com.elronor.collaboration.messagingprofile.MessagingProfilesApi;

import java.util.Collection;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * <code>ControlNode</code> is the daemon specifically for the control plane. The control nodes will be the ones
 * to provide administration services to the rest of the cluster.
 */
public class ControlNode extends Node {

	private static final Logger logger = Logger.getLogger(ControlNode.class.getName());

	/* (non-Javadoc)
	 * @see com.elronor.clustercontroller.controlnode.Node#start()
	 */
	@Override
	public void start() {
		// schema check
		validateSchema();
		
		// auto-creation of B2Bi Node Definition
		if (MessagingProfilesApi.areMessagingProfilesEnabled()) {
			// The B2B node definition is created before super.start(), so before core services and
			// cluster membership start; messaging profiles must be enabled for this to run.
			createB2BiNode();
		}
		
		// The schema check and B2B creation must stay ahead of this call, because it starts
		// persistence users and exits the process on fatal errors.
		super.start();
	}

	/**
	 * Returns the services that this node can start
	 * @param doc the startup xml file containing the service list
	 * @return Collection of the user defined services
	 * @throws Exception if there is a problem parsing the services
	 */
	@Override
	protected Collection getUserDefinedServices(UserDefinedServicesDocument doc) throws Exception {
		return doc.getControlNodeServices();
	}

    /**
     * Auto-creates a new B2B Node definition on this host
     * if one was not already defined.
     */
    private void createB2BiNode() {
        NodeId myNodeId = ClusterInfo.getInstance().getLocalNodeId();

        try {
            boolean found = false;
            // Only definitions on this host's name are checked, and the type must equal "B2B"
            // exactly (case-sensitive). So a restart finds the existing definition and creates no
            // second one.
            Set<NodeDefinition> nodes = NodeDefinitionManager.getInstance().getByHost(myNodeId.getHostName());

            for (NodeDefinition nodeDef : nodes) {
                if (nodeDef.getType().equals("B2B")) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                NodeDefinition nodeDefinition = NodeDefinitionManager.getInstance().createNodeDefinition(myNodeId.getHostName(), "B2B");
                // The new definition is started by its generated name right after it is created.
                ClusterController.getInstance().start(nodeDefinition.getName());
                logger.info("Auto created B2Bi node: " + nodeDefinition.toString());
            }
        } catch (Exception e) {
            // Any failure is only logged, and control node startup continues without the B2B node.
            logger.error("Error in creating B2Bi node", e);
        }
    }
}
