/*
 * Gathers JMX helpers for the platform MBean server. MBeans are registered under a fixed domain.
 * Local thread dumps and monitor-deadlock reports are formatted as text, and dump requests are
 * sent to connected cluster nodes. Callers never see registration errors, because they are only
 * logged.
 */
package com.elronor.monitoring;

import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.cluster.management.NodeId;
import com.dalrolia.cluster.messaging.Messenger;
import com.dalrolia.cluster.messaging.NotAMemberException;
import com.dalrolia.util.StringUtil;
import com.elronor.monitoring.cluster.ClusterThreadDump;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.util.Date;
import java.util.Set;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

/**
 * The JmxAgentManager is a utility class that abstracts the details of JMX management away from the application
 * components.
 */
public class JmxAgentManager {

    private static final Logger logger = Logger.getLogger(JmxAgentManager.class);

    /**
     * Every ObjectName built here is prefixed with this domain, so unregistering must pass the
     * same name/value string used when registering.
     */
    private static final String JMX_DOMAIN_DALROLIA = "dalrolia-interchange";

    /**
     * Register MBean
     *
     * @param mBean      MBean object
     * @param nameValues String of ObjectName name/value pairs
     */
	public static void registerMBean(Object mBean, String nameValues) {
		if (logger.isDebugEnabled())
		{
		    logger.debug("Registering MBean: " + nameValues);
		}
		try {
			// For example, nameValues "type=Cache,name=a" becomes the ObjectName
			// "dalrolia-interchange:type=Cache,name=a". A malformed string is caught below and
			// logged.
			ObjectName obName = new ObjectName(JMX_DOMAIN_DALROLIA + ":" + nameValues);
			getmBeanServer().registerMBean(mBean, obName);
		}
		catch (InstanceAlreadyExistsException iaee) {
			logger.warn("Instance already exists: " + iaee.getMessage());
		}
		catch (Exception ex) {
			logger.error("Error in Registering MBean", ex);
		}
	}

	/**
	 * UnRegister MBeans
	 *
	 * @param nameValues String of ObjectName name/value pairs
	 */
	public static void unRegisterMBean(String nameValues) 
	{
		if(logger.isDebugEnabled())
		{
            logger.debug("UnRegistering MBean: " + nameValues);
		}
		try {
			ObjectName obName =
					new ObjectName(JMX_DOMAIN_DALROLIA + ":" + nameValues);
			getmBeanServer().unregisterMBean(obName);
		}
		catch (InstanceNotFoundException infe) {
			logger.warn("Instance was not registered: " + infe.getMessage());
		}
		catch (Exception ex) {
			logger.error("Error in UnRegistering MBean", ex);
		}
	}

    /**
     * Return the platform MBeanServer
     *
     * @return the platform MBeanServer
     */
	public static MBeanServer getmBeanServer() 
	{
		return ManagementFactory.getPlatformMBeanServer();
	}

	/**
	 * Get a formatted JVM Thread Dump
	 *
	 * @return the thread dump of the local node
	 */
	public static String getThreadDump()
	{
		StringBuilder sb = new StringBuilder("\nJVM Thread Dump - Node ID: ");
		sb.append(ClusterInfo.getInstance().getLocalNodeId().getName());
		sb.append(" - ").append(new Date()).append("\n\n");
		// Integer.MAX_VALUE as the depth requests full stack traces for every live thread.
		ThreadInfo[] threadInfos = ManagementFactory.getThreadMXBean()
				.getThreadInfo(ManagementFactory.getThreadMXBean().getAllThreadIds(), Integer.MAX_VALUE);
		for(ThreadInfo threadInfo : threadInfos)
		{
			// A thread that ends between collecting the IDs and reading its info yields a null
			// entry, which is skipped.
			if(threadInfo == null)
			{
				continue;
			}
			sb.append("[").append(threadInfo.getThreadName()).append("] - ").append(threadInfo.getThreadState().toString());
			String lockObject = threadInfo.getLockName();
			if(!StringUtil.isNullEmptyOrBlank(lockObject))
			{
				sb.append(" - Locked On: ").append(lockObject);
				long lockOwnerId = threadInfo.getLockOwnerId();
				// The owner ID is -1 when no thread owns the lock.
				if(lockOwnerId > -1)
				{
					sb.append(" - Lock Owner: ").append(ManagementFactory.getThreadMXBean().getThreadInfo(lockOwnerId).getThreadName());
				}
			}
			sb.append("\n");
			StackTraceElement[] stackTrace = threadInfo.getStackTrace();
			for(StackTraceElement aStackTrace : stackTrace)
			{
				sb.append(aStackTrace.toString()).append("\n");
			}
			sb.append("\n");
		}
		return sb.toString();
	}

	/**
	 * Retrieve a String of formatted Deadlocked Threads
	 *
	 * @return the deadlocked threads of the local node
	 */
	public static String getDeadLockedThreads()
	{
		StringBuilder sb = new StringBuilder("\nJVM DeadLocked Threads - Node ID: ");
		sb.append(ClusterInfo.getInstance().getLocalNodeId().getName());
		sb.append(" - ").append(new Date()).append("\n\n");
		// This returns null, rather than an empty array, when no threads are deadlocked on
		// monitors; locks from java.util.concurrent are not covered.
		long[] deadLockedThreads = ManagementFactory.getThreadMXBean().findMonitorDeadlockedThreads();
		if(deadLockedThreads != null)
		{
			ThreadInfo[] threadInfos = ManagementFactory.getThreadMXBean().getThreadInfo(deadLockedThreads);
			for(ThreadInfo threadInfo : threadInfos)
			{
                // Only the name, state and lock details are printed for deadlocked threads,
                // without stack traces.
                sb.append("[").append(threadInfo.getThreadName()).append("] - ").append(threadInfo.getThreadState().toString());
                String lockObject = threadInfo.getLockName();
				if(!StringUtil.isNullEmptyOrBlank(lockObject))
				{
					sb.append(" - Locked On: ").append(lockObject);
					long lockOwnerId = threadInfo.getLockOwnerId();
					if(lockOwnerId > -1)
					{
						sb.append(" - Lock Owner: ").append(ManagementFactory.getThreadMXBean().getThreadInfo(lockOwnerId).getThreadName());
					}
				}
				sb.append("\n");
			}
		}
		else
		{
		    sb.append("No Deadlocked Threads Detected\n");
		}
		return sb.toString();
	}

	/**
	 * Retrieve the Thread Dumps of all connected nodes
	 *
	 * @return the collected thread dumps
	 */
	public static String getClusterThreadDumps()
	{
		StringBuilder sb = new StringBuilder();
		// Only CN, TE and TX nodes are asked. Each request blocks for its response before the next
		// node is tried.
		Set<NodeId> runningNodes = ClusterInfo.getInstance().getConnectedNodes(new String[] {"CN", "TE", "TX"});
		for(NodeId nodeId : runningNodes)
		{
			try
			{
				// The flag is false here, and each node's response text is appended to the result.
				sb.append(Messenger.getInstance().sendWithResponse(new ClusterThreadDump(false), nodeId));
				sb.append("\n\n");
			}
			catch (NotAMemberException e) {}
			catch (InterruptedException e)
			{
				// After an interruption the loop goes on to the next node, so the result may be
				// partial.
				logger.warn(null, e);
			}
		}
		return sb.toString();
	}

	/**
	 * Log all cluster node thread dumps
	 */
	public static void logClusterThreadDumps()
	{
		Set<NodeId> runningNodes = ClusterInfo.getInstance().getConnectedNodes(new String[] {"CN", "TE", "TX"});
		// One message with the flag set to true is reused for every node, and the responses are
		// discarded.
		ClusterThreadDump message = new ClusterThreadDump(true);
		for(NodeId nodeId : runningNodes)
		{
			try
			{
				Messenger.getInstance().sendWithResponse(message, nodeId);
			}
			catch (NotAMemberException e) {}
			catch (InterruptedException e)
			{
				logger.warn(null, e);
			}
		}
	}

	/**
	 * The canonical name begins with the domain and a colon, so a key can never start at index 0;
	 * a result above 0 means the key is present. Two of the three cases also read the MBean's Name
	 * attribute, and any JMX error from that read propagates to the caller.
	 */
	public static String getPreLogStatements(ObjectName objectName, String componentName) throws Exception
    {
        //Build the component name dynamically from the MBean ObjectName
        String beanName = objectName.getCanonicalName();
        if(beanName.indexOf("type=DataCacheImpl") > 0)
		{
			return "Kodo Data Cache (" + getmBeanServer().getAttribute(objectName, "Name") +") - ";
        }
        else if(beanName.indexOf("type=PoolingDataSource") > 0)
		{
			return "Kodo JDBC Connection Pool - ";
        }
        else if(beanName.indexOf("type=GarbageCollector") > 0)
		{
			return "JVM Garbage Collector (" + getmBeanServer().getAttribute(objectName, "Name") +") - ";
        }
		// Any MBean not matched above is labelled with the componentName passed in, followed by "
		// - ".
		return componentName + " - ";
    }

}
