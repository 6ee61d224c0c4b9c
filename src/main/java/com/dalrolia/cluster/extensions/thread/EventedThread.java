package com.dalrolia.cluster.extensions.thread;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * A thread that keeps stop hooks (PostRun) for the resources its work opens, such as the
 * thread's entity manager. The hooks run when run() ends, or earlier whenever the work calls
 * runStopHooks() between two of its units.
 */
public class EventedThread extends Thread {

	private static final Logger logger = Logger.getLogger(EventedThread.class);

	private final List<PostRun> stopHooks = new ArrayList<PostRun>();

	public EventedThread() {
		super();
	}

	public EventedThread(String name) {
		super(name);
	}

	public EventedThread(Runnable target) {
		super(target);
	}

	public EventedThread(Runnable target, String name) {
		super(target, name);
	}

	public EventedThread(ThreadGroup group, String name) {
		super(group, name);
	}

	@Override
	public void run() {
		try {
			primRun();
		} finally {
			runStopHooks();
		}
	}

	/**
	 * The thread's work: the target given at construction, or the override of a subclass.
	 */
	protected void primRun() {
		super.run();
	}

	public void addStopHook(PostRun hook) {
		synchronized (stopHooks) {
			stopHooks.add(hook);
		}
	}

	/**
	 * Runs and removes the hooks added so far, in the order they were added. A failing hook is
	 * logged and the others still run.
	 */
	public void runStopHooks() {
		List<PostRun> hooks;
		synchronized (stopHooks) {
			hooks = new ArrayList<PostRun>(stopHooks);
			stopHooks.clear();
		}
		for (PostRun hook : hooks) {
			try {
				hook.postRun();
			} catch (RuntimeException e) {
				logger.error("A stop hook of thread " + getName() + " failed", e);
			}
		}
	}
}
