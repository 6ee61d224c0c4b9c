package com.dalrolia.cluster.singleton;

import com.dalrolia.cluster.bus.ClusterBus;
import com.dalrolia.cluster.bus.membership.MembershipManager;
import com.dalrolia.cluster.management.ClusterInfo;
import com.dalrolia.cluster.management.MembershipListener;
import com.dalrolia.cluster.management.NodeId;
import com.dalrolia.cluster.management.State;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Starts the registered cluster singletons on the local node once it is Started, when its type is
 * one of those that the singleton class names in its static getSupportedNodeTypes() (any type
 * when it has none), and stops them when the node leaves the Started state. Where this VM is one
 * process of the cluster, a singleton starts only once its node holds the singleton's lock on the
 * cluster bus (one per host for a HostSingleton): it runs once and moves when its node leaves.
 */
public class SingletonStarter implements MembershipListener {

	private static final Logger logger = Logger.getLogger(SingletonStarter.class);

	private static final SingletonStarter instance = new SingletonStarter();

	private final Set<Class<? extends ClusterSingleton>> registered = new LinkedHashSet<Class<? extends ClusterSingleton>>();
	private final Set<Class<? extends ClusterSingleton>> started = new LinkedHashSet<Class<? extends ClusterSingleton>>();
	/** Those waiting for their lock on the cluster bus. */
	private final Set<Class<? extends ClusterSingleton>> claimed = new LinkedHashSet<Class<? extends ClusterSingleton>>();

	public static SingletonStarter getInstance() {
		return instance;
	}

	private SingletonStarter() {
		ClusterInfo.getInstance().registerListener(this);
	}

	/**
	 * Registers the singleton for automatic start, and starts it at once on a Started local node.
	 */
	public void register(Class<? extends ClusterSingleton> singletonClass) {
		synchronized (this) {
			registered.add(singletonClass);
		}
		NodeId local = ClusterInfo.getInstance().getLocalNodeId();
		if (local != null && ClusterInfo.getInstance().isStarted()) {
			start(singletonClass, local);
		}
	}

	/**
	 * Ends the automatic start and stop of the singleton; stopping it is up to the caller.
	 */
	public synchronized void deregister(Class<? extends ClusterSingleton> singletonClass) {
		registered.remove(singletonClass);
		started.remove(singletonClass);
		claimed.remove(singletonClass);
		unlock(singletonClass);
	}

	/**
	 * Whether the singleton runs in this VM: started, or granted its lock and starting.
	 */
	public synchronized boolean isStarted(Class<? extends ClusterSingleton> singletonClass) {
		return started.contains(singletonClass);
	}

	public void membershipChange(NodeId nodeId, State previousState, State newState) {
		if (!nodeId.equals(ClusterInfo.getInstance().getLocalNodeId())) {
			return;
		}
		if (newState == State.Started) {
			List<Class<? extends ClusterSingleton>> classes;
			synchronized (this) {
				classes = new ArrayList<Class<? extends ClusterSingleton>>(registered);
			}
			for (Class<? extends ClusterSingleton> singletonClass : classes) {
				start(singletonClass, nodeId);
			}
		} else if (previousState == State.Started) {
			List<Class<? extends ClusterSingleton>> classes;
			List<Class<? extends ClusterSingleton>> claims;
			synchronized (this) {
				classes = new ArrayList<Class<? extends ClusterSingleton>>(started);
				started.clear();
				claims = new ArrayList<Class<? extends ClusterSingleton>>(claimed);
				claimed.clear();
			}
			for (int i = classes.size() - 1; i >= 0; i--) {
				try {
					ClusterSingleton.local(classes.get(i)).stop();
				} catch (RuntimeException e) {
					logger.error("Unable to stop the singleton " + classes.get(i).getName(), e);
				}
				unlock(classes.get(i));
			}
			for (Class<? extends ClusterSingleton> singletonClass : claims) {
				unlock(singletonClass);
			}
		}
	}

	private void start(final Class<? extends ClusterSingleton> singletonClass, final NodeId local) {
		String[] types = getSupportedNodeTypes(singletonClass);
		ClusterBus bus = MembershipManager.getInstance().getBus();
		synchronized (this) {
			if (!registered.contains(singletonClass) || started.contains(singletonClass) || claimed.contains(singletonClass)
					|| (types != null && !Arrays.asList(types).contains(local.getType()))) {
				return;
			}
			if (bus != null) {
				claimed.add(singletonClass);
				bus.request(lockName(singletonClass), new Runnable() {
					public void run() {
						synchronized (SingletonStarter.this) {
							if (!claimed.remove(singletonClass)) {
								unlock(singletonClass);
								return;
							}
							started.add(singletonClass);
						}
						startInstance(singletonClass, local);
					}
				});
				return;
			}
			started.add(singletonClass);
		}
		startInstance(singletonClass, local);
	}

	private void startInstance(Class<? extends ClusterSingleton> singletonClass, NodeId local) {
		logger.info("Starting singleton " + singletonClass.getName() + " on node " + local);
		try {
			ClusterSingleton.local(singletonClass).start();
		} catch (RuntimeException e) {
			logger.error("Unable to start the singleton " + singletonClass.getName(), e);
			synchronized (this) {
				if (started.remove(singletonClass)) {
					unlock(singletonClass);
				}
			}
		}
	}

	private static void unlock(Class<? extends ClusterSingleton> singletonClass) {
		ClusterBus bus = MembershipManager.getInstance().getBus();
		if (bus != null) {
			bus.unlock(lockName(singletonClass));
		}
	}

	private static String lockName(Class<? extends ClusterSingleton> singletonClass) {
		String host = singletonClass.isAnnotationPresent(HostSingleton.class) ? ClusterInfo.getInstance().getLocalNodeId().getHostName() + ':' : "";
		return "singleton:" + host + singletonClass.getName();
	}

	private static String[] getSupportedNodeTypes(Class<?> singletonClass) {
		try {
			Method method = singletonClass.getMethod("getSupportedNodeTypes");
			return (String[]) method.invoke(null);
		} catch (NoSuchMethodException e) {
			return null;
		} catch (Exception e) {
			logger.error("Unable to get the node types of the singleton " + singletonClass.getName(), e);
			return new String[0];
		}
	}
}
