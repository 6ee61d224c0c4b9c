package com.dalrolia.cluster.extensions.thread;

/**
 * A stop hook of an EventedThread: runs once when the thread's work is done.
 */
public interface PostRun {

	void postRun();
}
