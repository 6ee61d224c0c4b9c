package com.elronor.util.task;

/**
 * These are hooks that are called after
 * each runnable method on the thread
 * 
 *
 */
public interface PostRunListener
{
	/**
	 * A command to run after each run call on this thread
	 * 
	 */
	public void postRun();
}
