package com.dalrolia.cluster.singleton;

import com.dalrolia.cluster.bus.ClusterBus;
import com.dalrolia.cluster.bus.membership.MembershipManager;
import com.dalrolia.cluster.management.MembershipListener;
import com.dalrolia.cluster.management.NodeId;
import com.dalrolia.cluster.messaging.Message;
import com.dalrolia.cluster.messaging.Messenger;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * The base of the cluster singletons. getInstance gives the one instance of a singleton class,
 * made through its no-argument constructor; the SingletonStarter starts it on the node that
 * hosts it. Where this VM is one process of the cluster (the cluster bus is open), getInstance
 * gives a singleton that serves interfaces of its own a view of it that routes each call of those
 * interfaces to the process that runs it, as the one instance of a single VM gets every call: this
 * process's instance when it runs here or runs nowhere (on this host for a HostSingleton); a
 * Broadcast method runs on the instance of every process. The lifecycle (ISingleton) and membership events stay with this process's
 * instance.
 */
public abstract class ClusterSingleton implements ISingleton {

	private static final Logger logger = Logger.getLogger(ClusterSingleton.class);

	private static final Map<Class<?>, ClusterSingleton> instances = new HashMap<Class<?>, ClusterSingleton>();
	/** The routing views of the singletons across the processes of the cluster. */
	private static final Map<Class<?>, ISingleton> views = new HashMap<Class<?>, ISingleton>();

	protected ClusterSingleton() {
	}

	public static ISingleton getInstance(Class<? extends ClusterSingleton> singletonClass) {
		ClusterSingleton instance = local(singletonClass);
		if (MembershipManager.getInstance().getBus() == null) {
			return instance;
		}
		synchronized (instances) {
			ISingleton view = views.get(singletonClass);
			if (view == null) {
				view = view(singletonClass, instance);
				views.put(singletonClass, view);
			}
			return view;
		}
	}

	/**
	 * The instance of this process.
	 */
	static ClusterSingleton local(Class<? extends ClusterSingleton> singletonClass) {
		synchronized (instances) {
			ClusterSingleton instance = instances.get(singletonClass);
			if (instance == null) {
				try {
					Constructor<? extends ClusterSingleton> constructor = singletonClass.getDeclaredConstructor();
					constructor.setAccessible(true);
					instance = constructor.newInstance();
				} catch (Exception e) {
					throw new IllegalStateException("Unable to create the singleton " + singletonClass.getName(), e);
				}
				instances.put(singletonClass, instance);
			}
			return instance;
		}
	}

	/**
	 * Drops the instance, so that the next getInstance makes a new one.
	 */
	public static void resetInstance(Class<? extends ClusterSingleton> singletonClass) {
		synchronized (instances) {
			instances.remove(singletonClass);
			views.remove(singletonClass);
		}
	}

	/**
	 * Starts the singleton; a singleton that needs no start work keeps this one.
	 */
	public void start() {
		logger.info("Started singleton " + getClass().getName());
	}

	/**
	 * Stops the singleton; a singleton that holds nothing while started keeps this one.
	 */
	public void stop() {
		logger.info("Stopped singleton " + getClass().getName());
	}

	/**
	 * The routing view of the instance, or the instance itself when it serves no interface of its
	 * own, and so is only reached as its class.
	 */
	private static ISingleton view(final Class<? extends ClusterSingleton> singletonClass, final ClusterSingleton instance) {
		Set<Class<?>> interfaces = new LinkedHashSet<Class<?>>();
		boolean served = false;
		for (Class<?> type = singletonClass; type != null; type = type.getSuperclass()) {
			for (Class<?> serviceInterface : type.getInterfaces()) {
				interfaces.add(serviceInterface);
				served |= serviceInterface != ISingleton.class && serviceInterface != MembershipListener.class
						&& !serviceInterface.getName().startsWith("java.");
			}
		}
		if (!served) {
			return instance;
		}
		return (ISingleton) Proxy.newProxyInstance(singletonClass.getClassLoader(), interfaces.toArray(new Class<?>[0]), new InvocationHandler() {
			/** The node whose process answered last. */
			private volatile NodeId last;

			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				if (method.getDeclaringClass() == Object.class) {
					return method.getName().equals("equals") ? Boolean.valueOf(proxy == args[0])
							: method.getName().equals("hashCode") ? Integer.valueOf(System.identityHashCode(proxy))
									: "Routing view of " + instance;
				}
				boolean broadcast = isBroadcast(singletonClass, method);
				ClusterBus bus = MembershipManager.getInstance().getBus();
				if (bus != null && !isLifecycle(method) && (broadcast || !SingletonStarter.getInstance().isStarted(singletonClass))) {
					Call call = new Call(singletonClass.getName(), method.getName(), method.getParameterTypes(), args, broadcast);
					List<NodeId> processes = bus.processNodes();
					NodeId local = MembershipManager.getInstance().getLocalNodeId();
					if (!broadcast && singletonClass.isAnnotationPresent(HostSingleton.class) && local != null) {
						// the one of this host
						processes.removeIf(nodeId -> !nodeId.getHostName().equals(local.getHostName()));
					}
					if (processes.remove(last)) {
						processes.add(0, last);
					}
					for (NodeId nodeId : processes) {
						Object[] answer = call.sendTo(nodeId);
						if (answer != null && !broadcast) {
							last = nodeId;
							if (answer[1] != null) {
								throw (Throwable) answer[1];
							}
							return answer[0];
						} else if (answer != null && answer[1] != null) {
							logger.warn("The broadcast " + method.getName() + " of " + singletonClass.getName() + " failed on " + nodeId, (Throwable) answer[1]);
						}
					}
				}
				try {
					method.setAccessible(true);
					return method.invoke(instance, args);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			}
		});
	}

	private static boolean isLifecycle(Method method) {
		return method.getDeclaringClass() == ISingleton.class || method.getDeclaringClass() == MembershipListener.class;
	}

	private static boolean isBroadcast(Class<?> singletonClass, Method method) {
		if (method.isAnnotationPresent(Broadcast.class)) {
			return true;
		}
		try {
			return singletonClass.getMethod(method.getName(), method.getParameterTypes()).isAnnotationPresent(Broadcast.class);
		} catch (NoSuchMethodException e) {
			return false;
		}
	}

	/**
	 * A call of a singleton's method, run in the process of its destination on the instance
	 * there when the singleton runs there, or when it is a broadcast. Its response is null when
	 * the singleton doesn't run there, else the result and what the method threw.
	 */
	static class Call extends Message {
		private static final long serialVersionUID = 1L;
		private final String singletonClass;
		private final String method;
		private final Class<?>[] parameterTypes;
		private final Object[] args;
		private final boolean broadcast;

		Call(String singletonClass, String method, Class<?>[] parameterTypes, Object[] args, boolean broadcast) {
			this.singletonClass = singletonClass;
			this.method = method;
			this.parameterTypes = parameterTypes;
			this.args = args;
			this.broadcast = broadcast;
		}

		/**
		 * @return the answer, or null when the singleton doesn't run there or the node is gone
		 */
		Object[] sendTo(NodeId nodeId) throws InterruptedException {
			try {
				return (Object[]) Messenger.getInstance().sendWithResponse(this, nodeId);
			} catch (Exception e) {
				if (e instanceof InterruptedException) {
					throw (InterruptedException) e;
				}
				logger.warn("The call " + method + " of " + singletonClass + " failed on " + nodeId + ": " + e);
				return null;
			}
		}

		@Override
		@SuppressWarnings("unchecked")
		public void execute() throws Exception {
			Class<? extends ClusterSingleton> type = (Class<? extends ClusterSingleton>) Class.forName(singletonClass);
			if (!broadcast && !SingletonStarter.getInstance().isStarted(type)) {
				respond(null);
				return;
			}
			Method target = type.getMethod(method, parameterTypes);
			target.setAccessible(true);
			Serializable answer;
			try {
				answer = new Object[] { target.invoke(local(type), args), null };
			} catch (InvocationTargetException e) {
				answer = new Object[] { null, e.getCause() };
			}
			respond(answer);
		}
	}
}
