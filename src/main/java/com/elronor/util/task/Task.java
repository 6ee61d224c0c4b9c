package com.elronor.util.task;

import com.elronor.util.UnitOfTime;

import java.util.Date;

/**
 * This class represents a unit of work that should be executed by the <code>TaskScheduler</code>.
 */
public abstract class Task
{
	/**
	 *  A constant that delineates the lowest priority
	 */
	public static final int LOW_PRIORTIY = Integer.MIN_VALUE;
	
	/**
	 * A constant that delineates the highest priority
	 */
	public static final int HIGH_PRIORITY = Integer.MAX_VALUE;
	
	/**
	 *  A constant that delineates the priority normal tasks run as
	 */
	public static final int NORMAL_PRIORITY = Integer.MAX_VALUE / 2;
		
	
	/**
	 * Returns the instance of the <code>TaskScheduler</code>.
	 */
	private static TaskScheduler getTaskScheduler() {
	  return TaskScheduler.getInstance();
	}
	
	/**
	 * Returns the priority of a task
	 * 
	 * @return the task priority
	 */
	public int getPriority()
	{
		// Normal is Integer.MAX_VALUE / 2 = 1073741823. The queue files exactly Integer.MIN_VALUE
		// as low, anything up to 1073741823 as normal, and anything above as high.
		return NORMAL_PRIORITY;
	}
	
	/**
	 * A command to run before the task executes
	 */
	public void preExecute()
	{
		//do nothing by default
	}
	
	/**
	 * The procedure to execute.
	 */
	public abstract void execute();
	
	/**
	 * A command to run after the task executes
	 */
	public void postExecute()
	{
		//do nothing by default
	}
	
	/**
	 * Queues the task to be executed immediately.
	 */
	public void schedule() {
		// The scheduler accepts this while STARTED or PAUSED, ignores it while stopping or
		// stopped, and throws in other states.
		getTaskScheduler().schedule(this);
	}

	/**
	 * Schedules the task to be executed at some point in the future.
	 * 
	 * @param fromNow
	 *        a measurment of time relative to right now.
	 */
	public void schedule(UnitOfTime fromNow) {
	  // The offset becomes an absolute time now + fromNow.toMilliseconds(). Delayed scheduling is
	  // accepted only while STARTED.
	  getTaskScheduler().schedule(this, new Date(System.currentTimeMillis() + fromNow.toMilliseconds()));
	}

	/**
	 * Scheduled the task at an absolute time.
	 * 
	 * @param whenToRun
	 *        when to run, immediately if before now.
	 */
	public void schedule(Date whenToRun) {
	  getTaskScheduler().schedule(this, whenToRun);
	}
	
	/**
	 * Returns the name of this task.
	 * 
	 * @return the name of this task.
	 */
	public String getName() {
	    // Used as the key for per-name counters, so all instances of one class share counters.
	    return getClass().getName();
	  }

}
