package com.elronor.tradingengine.transport.mqseries;

import com.dalrolia.util.StringUtil;
import com.ibm.mq.MQException;
import com.ibm.mq.MQQueueManager;

import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * Connects to the configured queue manager. For a multi-instance queue manager in client mode
 * a failed connection to the active host is retried on the stand-by host.
 */
public class MQSeriesQueueManager {

	private static Logger logger = Logger.getLogger(MQSeriesQueueManager.class);

	public MQQueueManager getQueueManager(MQSeriesClientSettings settings, Hashtable<String, Object> properties)
			throws MQException {
		try {
			return new MQQueueManager(settings.getQueueManager(), properties);
		} catch (MQException e) {
			if (!settings.isClientModeEnabled() || !settings.isMultiInstanceEnabled()
					|| StringUtil.isNullEmptyOrBlank(settings.getStandByHost())) {
				throw e;
			}
			logger.warn("Unable to connect to queue manager " + settings.getQueueManager() + " on "
					+ properties.get("hostname") + "; trying stand-by host " + settings.getStandByHost(), e);
			Hashtable<String, Object> standBy = new Hashtable<String, Object>(properties);
			standBy.put("hostname", settings.getStandByHost());
			return new MQQueueManager(settings.getQueueManager(), standBy);
		}
	}
}
