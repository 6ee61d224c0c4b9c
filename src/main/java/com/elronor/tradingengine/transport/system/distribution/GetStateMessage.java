/*
 * A cluster message that, when executed on a node, gathers the exchange point ids known to five
 * local managers into one list and sends that list back as its response.
 */
package com.elronor.tradingengine.transport.system.distribution;

import com.dalrolia.cluster.messaging.Message;
import com.elronor.tradingengine.transport.ftp.server.bundled.FtpBundledServerEngineManager;
import com.elronor.tradingengine.transport.jms.AsynchronousJmsManager;
import com.elronor.tradingengine.transport.server.ServerManager;
import com.elronor.tradingengine.transport.subsystem.SubsystemManager;
import com.elronor.tradingengine.transport.system.consumption.active.ConsumptionScheduler;

import java.util.LinkedList;

class GetStateMessage extends Message {

	public void execute() {
		LinkedList<Long> exchangePointIds = new LinkedList<Long>();
		// Because the finally block responds, a response goes out even when a manager call throws:
		// it carries the ids added before the failure, and the exception then continues out of
		// execute. Ids reported by more than one manager appear more than once.
		try {
			//Get the exchangepoint ids from all managers
			exchangePointIds.addAll(ServerManager.getInstance().getExchangePointIds());
			exchangePointIds.addAll(SubsystemManager.getInstance().getExchangePointIds());
			exchangePointIds.addAll(AsynchronousJmsManager.getExchangePointIds());
			exchangePointIds.addAll(FtpBundledServerEngineManager.getInstance().getExchangePointIds());
			exchangePointIds.addAll(ConsumptionScheduler.getInstance().getExchangePointIds());
		} finally {
			//Respond with the ids collected so far
			respond(exchangePointIds);
		}
	}
}
