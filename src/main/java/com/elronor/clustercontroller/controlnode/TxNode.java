package com.elronor.clustercontroller.controlnode;

import com.elronor.clustercontroller.UserDefinedServicesDocument;

import java.util.Collection;

import org.apache.log4j.Logger;

/**
 * <code>TxNode</code> is the daemon that starts the transaction director node services.
 */
public class TxNode extends Node {

	private static final Logger logger = Logger.getLogger(TxNode.class.getName());

	/* (non-Javadoc)
	 * @see com.elronor.clustercontroller.controlnode.Node#start()
	 */
	@Override
	public void start() {
		// The schema check runs before super.start(), so maintenance finishes before persistence
		// and services start.
		validateSchema();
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
		// Only the transaction director section of startup.xml is started on this node.
		return doc.getTransactionDirectorNodeServices();
	}
}
