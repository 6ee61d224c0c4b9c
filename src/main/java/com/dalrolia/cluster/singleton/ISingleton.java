package com.dalrolia.cluster.singleton;

/**
 * A service of which one instance runs in the cluster, started and stopped by the
 * SingletonStarter.
 */
public interface ISingleton {

	void start();

	void stop();
}
