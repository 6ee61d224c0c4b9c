package com.dalrolia.cluster.singleton;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The base of the cluster singletons. getInstance gives the one instance of a singleton class,
 * made through its no-argument constructor; the SingletonStarter starts it on the node that
 * hosts it.
 */
public abstract class ClusterSingleton implements ISingleton {

	private static final Logger logger = Logger.getLogger(ClusterSingleton.class);

	private static final Map<Class<?>, ClusterSingleton> instances = new HashMap<Class<?>, ClusterSingleton>();

	protected ClusterSingleton() {
	}

	public static ISingleton getInstance(Class<? extends ClusterSingleton> singletonClass) {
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
}
