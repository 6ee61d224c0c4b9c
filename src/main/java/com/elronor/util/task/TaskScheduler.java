package com.elronor.util.task;

import com.dalrolia.cluster.extensions.thread.EventedThread;
import com.dalrolia.cluster.util.metrics.Metrics;
import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.elronor.util.TuningParameters;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * This class represents a scheluder for executing tasks.
 */
public class TaskScheduler
{
	private static final Logger		logger						= Logger.getLogger(TaskScheduler.class);
	private static final Logger		workerLogger				= Logger.getLogger("com.elronor.util.task.WorkerThread");
	public static final int	DEFAULT_TASK_COUNT			= 50;
	private static final int		 HIGH_PRIORITY_TASK_ALLOCATION_PERCENTAGE = 60;
	private static final int		 LOW_PRIORITY_TASK_ALLOCATION_PERCENTAGE  = 30;
	
	/**
	 * Created lazily under the class lock by getInstance and cleared by resetInstance.
	 */
	private static TaskScheduler	instance				= null;

	/**
	 * Returns the single instance of this thread pool.
	 * 
	 * @return the single instance of this thread pool.
	 */
	public static synchronized TaskScheduler getInstance()
	{
		if (instance == null)
		{
			instance = new TaskScheduler();
		}
		return instance;
	}
	
	/**
	 * If stop fails, such as with IllegalStateException when the scheduler is not STARTED, the
	 * timer, queue and worker threads are shut down directly. The instance is cleared regardless,
	 * so the next getInstance builds a new one.
	 */
	public static synchronized void resetInstance() {
	  try
    {
      if (null != instance)
      {
        instance.stop();
      }
    }
    catch (Exception e)
    {
      // stop refused, so the timer, queue and idle workers are shut down here
      instance.shutDown();
    }
    finally
    {
      instance = null;
    }
  }
	
	private TaskQueue				runQueue;
	private Timer					timer;
	private ThreadGroup				group;
	private int 					maxHighPriorityThreads;
	private int 					maxLowPriorityThreads;
	private final Stats				stats							= new Stats();
	private ServiceState 			state;
	
	/**
	 * Private constructor.
	 */
	private TaskScheduler()
	{
		// Leaves the scheduler INITIALIZED. start must run first, otherwise schedule throws
		// IllegalStateException.
		initialize(getMaxThreads(), getHighPriorityThreadAllocation(), getLowPriorityThreadAllocation());
	}

	/**
	 * Initialize the instance of the <code>TaskScheduler</code>.
	 * 
	 * @param targetTaskCount the number of worker threads to start.
	 * @param highPriorityThreads the percentage of threads available to high priority tasks
	 * @param lowPriorityThreads the percentage of threads available to low priority tasks
	 */
	public synchronized void initialize(int targetTaskCount, int highPriorityThreads, int lowPriorityThreads)
	{
		// Replaces the queue, timer, thread group and state. This lets a scheduler be rebuilt
		// after STOPPED, which has no outgoing transition.
		this.runQueue = new TaskQueue();
		this.timer = new Timer();
		this.group = new ThreadGroup("TaskScheduler");
		this.state = new ServiceState();
		startThreads(targetTaskCount);
		
		// Percentages are truncated by integer division. For example, 50 threads at 60% and 30%
		// give 30 and 15, and 7 threads at 60% give 4.
		this.maxHighPriorityThreads = targetTaskCount * highPriorityThreads / 100;
		this.maxLowPriorityThreads = targetTaskCount * lowPriorityThreads / 100;
		this.state.initialized();
	}

	/**
	 * Starts the task scheduler.
	 */
	public synchronized void start()
	{
		// Starting twice does nothing, and from STOPPED everything is rebuilt first. In other
		// states starting() throws.
		if (ServiceState.STARTED.equals(this.state.getState()))
		{
			return;
		}		
		if(ServiceState.STOPPED.equals(this.state.getState())) {
		  initialize(getMaxThreads(), getHighPriorityThreadAllocation(), getLowPriorityThreadAllocation());
		}
		this.state.starting();
		if (logger.isDebugEnabled())
		{
			logger.debug("Starting");
		}
		
		this.state.started();
	}

	/**
	 * Order matters here. Cancelling the timer keeps delayed tasks from reaching the queue.
	 * Finishing the queue wakes every waiting worker so it gets null and exits. Idle workers are
	 * then flagged to stop, and busy workers exit after their current task.
	 */
	private void shutDown()
	{
		this.timer.cancel();
		this.runQueue.finish();
		stopThreads();
	}

	/**
	 * Stops the task scheduler.
	 */
	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "SWL_SLEEP_WITH_LOCK_HELD", justification = "We know better then findbugs")
	public synchronized void stop()
	{
		// Throws IllegalStateException unless STARTED, before anything is torn down.
		this.state.stopping();
		if (logger.isDebugEnabled())
		{
			logger.debug("Stopping");
		}
		shutDown();
		
		// Waits at most 4 × 500 ms = 2 s for outstanding tasks. The scheduler lock is held
		// throughout, so nothing new can be scheduled meanwhile. Workers update Stats under its
		// own lock, so the counts can still fall.
		for (int i = 0; i < 4; i++) {
		  if (getTaskCount() > 0) {
		    try {
	        if ( logger.isDebugEnabled() ) logger.debug("Waiting for tasks to complete: " + stats.toString());
          Thread.sleep(500);
        } catch (InterruptedException e) {
          logger.error(null, e);
        }
		  } else {
		    break;
		  }
		}
		
		if (getTaskCount() > 0) {
		  // The array is twice the estimated count because enumerate silently drops threads that
		  // do not fit. Unused slots stay null in the log.
		  Thread[] threads = new Thread[group.activeCount() * 2];
		  group.enumerate(threads);
		  logger.info("Stopping with threads running: " + Arrays.asList(threads));
		}

		if (logger.isDebugEnabled())
		{
			logger.debug("Stopped");
		}
		this.state.stopped();
	}
	
	/**
	 * Queues the task to be executed immediately.
	 * 
	 * @param task
	 *        the task.
	 */
	synchronized void schedule(final Task task) {
	  if (logger.isDebugEnabled()) {
			logger.debug("Scheduling " + task);
			logger.debug(this.stats.toString());
		}
		
	  // Scheduling after stop is dropped with a warning rather than thrown, so callers racing
	  // shutdown get no exception.
	  if(this.state.getState().equals(ServiceState.STOPPING) || this.state.getState().equals(ServiceState.STOPPED)) {
		  logger.warn("Cannot schedule task because the TaskScheduler has been stopped");
		  return;
		}
		// Immediate tasks are also accepted while PAUSED; delayed ones only while STARTED.
		if(this.state.getState().equals(ServiceState.STARTED) || this.state.getState().equals(ServiceState.PAUSED)) {
		  this.runQueue.add(task);
		} else {
		  throw new IllegalStateException("Cannot schedule task, state is " + this.state);
		}
	}

	/**
	 * Scheduled the task at an absolute time.
	 * 
	 * @param task
	 *        the procedure.
	 * @param whenToRun
	 *        when to run, immediately if before now.
	 */
	synchronized void schedule(final Task task, final Date whenToRun)
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("Scheduling " + task + ", whenToRun=" + whenToRun);
			logger.debug(this.stats.toString());
		}
		if(this.state.getState().equals(ServiceState.STOPPING) || this.state.getState().equals(ServiceState.STOPPED)) {
		  logger.warn("Cannot schedule task because the TaskScheduler has been stopped");
		  return;
		}
		
			if (this.state.getState().equals(ServiceState.STARTED))
			{
				// Counted before handing to the timer, and both catch blocks undo the count. Timer
				// throws IllegalArgumentException for a negative time and IllegalStateException
				// once cancelled.
				this.stats.increaseScheduledTasks(task.getName());
				try
				{
					this.timer.schedule(new TimerTask()
					{
						public void run()
						{
							try
							{
								// Added before the scheduled count drops, so getTaskCount may
								// briefly count the task twice but never zero times. If the queue
								// is finished, the task is dropped.
								runQueue.add(task);
								stats.decreaseScheduledTasks(task.getName());
							}
							catch (Throwable t)
							{
								logger.error("Error scheduling a task", t);
							}
						}
					}, whenToRun);
				}
				catch (IllegalArgumentException e)
				{
					this.stats.decreaseScheduledTasks(task.getName());
					throw e;
				}
				catch (IllegalStateException e)
				{
					this.stats.decreaseScheduledTasks(task.getName());
					throw e;
				}
			} else {
			  throw new IllegalStateException("Cannot schedule task, state is " + this.state);
			}
		
		
	}

	/**
	 * Starts up the initial threads.
	 */
	private void startThreads(int threadCount)
	{
		// Zero is allowed and leaves no worker to run queued tasks.
		if (threadCount < 0)
		{
			throw new IllegalArgumentException("Thread count must be >= 0");
		}
		for (int i = 0; i < threadCount; i++)
		{
			WorkerThread pt = new WorkerThread(i);
			pt.start();
			stats.addFreeThread(pt);
		}
	}

	/**
	 * Stops all the running threads.
	 */
	private void stopThreads()
	{
		// Only idle threads are flagged here. A thread running a task is not in freeThreads; it
		// stops on its next getNext, which returns null once the queue is finished.
		synchronized (this.stats)
		{
			Iterator it = this.stats.freeThreads.iterator();
			while (it.hasNext())
			{
				WorkerThread pt = (WorkerThread) it.next();
				pt.setRunning(false);
				it.remove();
			}
		}
	}

	/**
	 * Returns the number of tasks that have not been completed.
	 * 
	 * @return the number of tasks that have not been completed.
	 */
	public synchronized long getTaskCount()
	{
		return this.stats.getTaskCount();
	}

	/**
	 * Returns a string representation of this task scheduler.
	 */
	public String toString()
	{
		return "TaskScheduler, state=" + this.state;
	}
	
	/**
	 * @return the stats
	 */
	public synchronized HashMap<String, Long> getStats()
	{
		// Snapshot taken under the Stats lock so the four values agree with each other.
		HashMap<String, Long> results = new HashMap<String, Long>();
		synchronized(this.stats) {
			results.put("Scheduled", stats.scheduledTaskCount.getCount());
			results.put("Queue depth", stats.queuedTaskCount.getCount());
			results.put("Active", stats.activeTaskCount.getCount());
			results.put("Idle threads", Long.valueOf(stats.freeThreads.size()));
		}
		return results;
	}

	public synchronized long getQueueDepth()
	{
		return stats.queuedTaskCount.getCount();
	}
	
	public synchronized Integer getQueuedNonNormalPriorityDepth() {
		return this.runQueue.sizeNormalQueue();
	}
	
	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "IS2_INCONSISTENT_SYNC", justification = "We know better then findbugs")
	public synchronized long getActiveCount()
	{
		return stats.activeTaskCount.getCount();
	}
	
	public synchronized Integer getActiveMediumPriorityCount()
	{
		// Medium is everything active that is not exactly HIGH_PRIORITY or LOW_PRIORTIY.
		return Integer.valueOf((int)stats.activeTaskCount.getCount() - this.stats.activeHighPriorityTasksRunning - this.stats.lowPriorityTasksRunning);
	}
	
	/**
	 * This class represents a worker that will execute tasks. These threads are reused for the life of
	 * the app.
	 */
	private class WorkerThread extends EventedThread
	{
		private boolean running = true;		// should this thread keep taking tasks?
		private boolean pleaseWait = false;
		private final Object pauseMutex = new Object();

		private int tasksRun; // how many tasks has this thread run?
		/**
		 * Starts at 1 so the percentage in toString never divides by zero.
		 */
		private int timeRunning = 1; // how many ms has this thread spent running tasks?
		private int timeSleeping; // how many ms has this thread spent sleeping (waiting for a task to run)?
		private String baseName;
		private int counter;

		public WorkerThread(int id) {
			// baseName keeps "WorkerN-". Each task run renames the thread to baseName plus a
			// counter, for example "Worker3-17".
			super(TaskScheduler.this.group, "Worker" + id + "-");
			this.baseName = getName();
		}
		
		public void pause() {
			synchronized(pauseMutex) {
				pleaseWait = true;
			}
		}

		/**
		 * @see EventedThread.primRun()
		 */
		protected void primRun()
		{
			long after = System.currentTimeMillis();
			 while (isRunning())
			{
				Task task = TaskScheduler.this.runQueue.getNext(this);
				
				// Checked after dequeuing, so a paused worker holds a task already counted as
				// active. An interrupt while paused ends the wait, and the task still runs.
				checkForPause();

				// null means the queue is finished, this worker was stopped, or it was interrupted
				// while waiting.
				if (task == null)
				{
					if (workerLogger.isDebugEnabled())
					{
						workerLogger.debug("Exiting: " + this);
					}
					return;
				}
				logger.debug("Preparing to execute " + task.toString());
				if (workerLogger.isDebugEnabled())
				{
					workerLogger.debug(this + " about to run " + task);
				}
				this.tasksRun++;
				setName(getNextName());
				long before = System.currentTimeMillis();
				this.timeSleeping += (before - after);

				try
				{
				  logger.debug("Executing " + task.toString());
				  try {
				    // postExecute runs even when preExecute or execute throws. An exception from
				    // postExecute replaces the earlier one.
				    task.preExecute();
				    task.execute();
				  } 
				  finally {
				    task.postExecute();
				  }
				}
				catch (OutOfMemoryError oome)
				{
				  // halt ends the JVM at once without running shutdown hooks. This catch must come
				  // before catch (Error), since OutOfMemoryError is an Error.
				  workerLogger.error("Caught an OutOfMemoryError.  Restarting", oome);
				  Runtime.getRuntime().halt(1);
				}
				catch (RuntimeException e)
				{
					// problem running the task--log it and keep the thread alive
					workerLogger.error("Error in " + task.toString(), e);
				}
				catch (Error e)
				{
					// fatal error
					workerLogger.error("Poolable Thread '" + this + "' exiting due to fatal error.", e);
				}
				if (workerLogger.isDebugEnabled())
				{
					workerLogger.debug(this + " finished running " + task);
				}
				// Reached after any caught throwable, so active counts are released whether or not
				// the task succeeded.
				TaskScheduler.this.stats.decreaseActiveTasks(task.getName(), task.getPriority());
				after = System.currentTimeMillis();
				this.timeRunning += (after - before);
				
				runStopHooks();
				
				// The thread becomes idle again only after its counters are released.
				TaskScheduler.this.stats.addFreeThread(this);
			} 
		}
		
		private String getNextName() {
			counter++;
			// Masking keeps the suffix non-negative after overflow: Integer.MAX_VALUE + 1 wraps to
			// Integer.MIN_VALUE, which masks to 0.
			counter &= 0x7fffffff;
			return this.baseName + counter;
		}

		/**
		 * Returns true if this thread should be running.
		 * 
		 * @return true if this thread should be running.
		 */
		public synchronized boolean isRunning()
		{
			return this.running;
		}

		/**
		 * Sets the flag that determines whether this thread should be running.
		 * 
		 * @param b
		 *        true if this thread should be running.
		 */
		public synchronized void setRunning(boolean b)
		{
			this.running = b;
		}

		/**
		 * Returns a string representation of this worker thread.
		 */
		public String toString()
		{
			return super.toString() + "(stats: tasksRun=" + tasksRun + ", %time sleeping=" + (100 * timeSleeping / (timeSleeping + timeRunning)) + ", time/task="
					+ (tasksRun == 0 ? "NA" : String.valueOf(timeRunning / tasksRun)) + " ms)";
		}
		
		private void checkForPause() {
			synchronized(this.pauseMutex) {
				while(pleaseWait) {
					logger.debug("pausing");
					try {
						pauseMutex.wait();
					} catch (InterruptedException e) {
						logger.error("Interrupted. Exiting out of thread", e);
						return;
					}
				}
				logger.debug("unpaused");
			}
			
		}
	}

	/**
	 * This class represents a queue of tasks to run.
	 */
	private class TaskQueue
	{
		private LinkedList<Task> lowPriorityTasks = new LinkedList<Task>();	
		private LinkedList<Task> normalPriorityTasks = new LinkedList<Task>();
		private LinkedList<Task> highPriorityTasks = new LinkedList<Task>();
		private boolean finished;

		/**
		 * Adds a task to this task queue.
		 * 
		 * @param task
		 *        the task to add.
		 */
		synchronized void add(Task task)
		{
			if (this.finished)
			{
				if (logger.isDebugEnabled())
				{
					logger.debug("Ignoring task because the TaskQueue is finished: " + task);
				}
			}
			else
			{
				// Only exactly Integer.MIN_VALUE is low and anything up to NORMAL_PRIORITY is
				// normal. Anything above, not only HIGH_PRIORITY, is high.
				if(task.getPriority() <= Task.LOW_PRIORTIY) {
					this.lowPriorityTasks.add(task);
				}
				else if(task.getPriority() <= Task.NORMAL_PRIORITY) {
					this.normalPriorityTasks.add(task);
				}
				else {
					this.highPriorityTasks.add(task);
				}
				stats.increaseQueuedTasks(task.getName());
				// One task was added, so one waiter is woken.
				notify();
			}
		}

		/**
		 * Returns the next task to run.
		 * 
		 * @param caller
		 *        the caller to run the task.
		 */
		synchronized Task getNext(WorkerThread caller)
		{
			// Waits while not finished, with no high or normal task, and either no low task or
			// more low tasks running than maxLowPriorityThreads. The test is strict, so a low task
			// can start when the running count equals the cap, for example a 16th with a cap of
			// 15.
			while (!this.finished && this.highPriorityTasks.size() == 0 && this.normalPriorityTasks.size() == 0 
					&& (this.lowPriorityTasks.size() == 0 || (this.lowPriorityTasks.size() > 0 && stats.getActiveLowPriorityTasksRunning() > maxLowPriorityThreads)))
			{
				try
				{
					logger.debug("Waiting for next task");
					wait();
				}
				catch (InterruptedException e)
				{
					// An interrupt makes the worker exit.
					return null;
				}
				logger.debug("Notified for next task");
			}
			// A finished queue or a stopped caller returns null even if tasks remain, leaving them
			// queued.
			if (!this.finished && caller.isRunning())
			{
				Task task;
				// At the high cap, normal and then low tasks are preferred, and high tasks are
				// still taken when nothing else waits. This branch takes low tasks without
				// checking the low cap.
				if(stats.getActiveHighPriorityTasksRunning() >= maxHighPriorityThreads) {
					if(!this.normalPriorityTasks.isEmpty()) {
						task = this.normalPriorityTasks.removeFirst();
					}
					else if (!this.lowPriorityTasks.isEmpty()){
						task = this.lowPriorityTasks.removeFirst();
					}
					else {
						task = this.highPriorityTasks.removeFirst();
					}
				} 
				else if(!this.highPriorityTasks.isEmpty()) {
					task = this.highPriorityTasks.removeFirst();
				}
				else if(!this.normalPriorityTasks.isEmpty()) {
					task = this.normalPriorityTasks.removeFirst();
				}
				else {
					task = this.lowPriorityTasks.removeFirst();
				}

				// Stats is locked while the queue lock is held, so the lock order is TaskQueue,
				// then Stats.
				stats.transitionToRunning(caller, task.getName(), task.getPriority());
				
				return task;
			}
			return null;
		}

		/**
		 * Stops this task queue.
		 */
		synchronized void finish()
		{
			// Later adds are ignored, and every waiting worker is woken to receive null.
			this.finished = true;
			notifyAll();
		}
		
		synchronized int sizeNormalQueue() {
			return this.normalPriorityTasks.size();
		}

		/**
		 * @see java.lang.Object.toString()
		 */
		public String toString()
		{
			return "TaskQueue, " + this.highPriorityTasks + ", " + this.normalPriorityTasks + ", " + this.lowPriorityTasks + ", finished=" + this.finished;
		}
	}

	/**
	 * This class represents statistics of the task scheduler.
	 */
	private static class Stats {		
		private static final String METRIC_THREADPOOL = "ThreadPool";
		private static final String METRIC_SCHEDULED_TASKS = "ScheduledTasks";
		private static final String METRIC_QUEUED_TASKS = "QueuedTasks";
		private static final String METRIC_ACTIVE_TASKS = "ActiveTasks";
		
		private Counter scheduledTaskCount = Metrics.getInstance().counter(Metrics.getName(METRIC_THREADPOOL, METRIC_SCHEDULED_TASKS));
	    private Counter queuedTaskCount = Metrics.getInstance().counter(Metrics.getName(METRIC_THREADPOOL, METRIC_QUEUED_TASKS));
	    private Counter activeTaskCount = Metrics.getInstance().counter(Metrics.getName(METRIC_THREADPOOL, METRIC_ACTIVE_TASKS));

		private LinkedList<WorkerThread> freeThreads = new LinkedList<WorkerThread>();
		private HashMap<String, Counter> scheduledTasks = new HashMap<String, Counter>();
		private HashMap<String, Counter> queuedTasks = new HashMap<String, Counter>();
		private HashMap<String, Counter> activeTasks = new HashMap<String, Counter>();
		private int activeHighPriorityTasksRunning;
		private int lowPriorityTasksRunning;
		
		private Stats() {
			Metrics.getInstance().register(Metrics.getName(METRIC_THREADPOOL, "IdleThreads"), new Gauge<Integer>() {
		      public Integer getValue() {
		        return freeThreads.size();
		      }
		    });
		}

		/**
		 * This method is called when a task has been scheduled sometime in the future.
		 * 
		 * @param taskName
		 */
		private synchronized void increaseScheduledTasks(String taskName)
		{
			increment(scheduledTasks, taskName, METRIC_SCHEDULED_TASKS);
		    scheduledTaskCount.inc();
		}

		/**
		 * This method is called when a task was scheduled and it was immediate or whenever it's scheduled
		 * time has elapsed.
		 * 
		 * @param taskName
		 *        the name of the task that has changed.
		 */
		private synchronized void decreaseScheduledTasks(String taskName)
		{
			decrement(scheduledTasks, taskName, METRIC_SCHEDULED_TASKS);
		    scheduledTaskCount.dec();
		}

		/**
		 * This method is called when a task has been added to the run queue.
		 * 
		 * @param taskName
		 *        the name of the task that was queued.
		 */
		private synchronized void increaseQueuedTasks(String taskName)
		{
			increment(queuedTasks, taskName, METRIC_QUEUED_TASKS);
		    queuedTaskCount.inc();
		}

		/**
		 * This method is called when a queued task is going to be immediately executed by a worker thread.
		 * 
		 * @param pt
		 *        the poolable thread.
		 * @param taskName
		 *        the name of the task it is about to run.
		 * @param taskPriority
		 *        the priority of the task.
		 */
		private synchronized void transitionToRunning(WorkerThread pt, String taskName, int taskPriority)
		{
			this.queuedTaskCount.dec();
			decrement(queuedTasks, taskName, METRIC_QUEUED_TASKS);
			this.activeTaskCount.inc();
			
			// Only exact HIGH_PRIORITY or LOW_PRIORTIY values count toward the caps. Other
			// priorities count only in the total.
			if(taskPriority  == Task.HIGH_PRIORITY) 
				this.activeHighPriorityTasksRunning++;
			else if(taskPriority  == Task.LOW_PRIORTIY)
				this.lowPriorityTasksRunning++;
					
			increment(activeTasks, taskName, METRIC_ACTIVE_TASKS);
			freeThreads.remove(pt);
		}

		/**
		 * This method is called when an active task has finished running.
		 * 
		 * @param taskName
		 *        the name of the task that has finished.
		 * @param taskPriority
		 *        the priority of the task.
		 */
		private synchronized void decreaseActiveTasks(String taskName, int taskPriority)
		{
			decrement(activeTasks, taskName, METRIC_ACTIVE_TASKS);
		    activeTaskCount.dec();
		    
		    if(taskPriority == Task.HIGH_PRIORITY)
		    	this.activeHighPriorityTasksRunning--;
		   else if(taskPriority == Task.LOW_PRIORTIY)
			   this.lowPriorityTasksRunning--;
		}

		/**
		 * A per-name counter is created on first use and kept. Decrementing a name never seen does
		 * nothing. All callers hold the Stats lock.
		 */
		private void increment(HashMap<String, Counter> map, String key, String metricsName) {
			Counter counter = map.get(key);
			if (counter == null) {
				counter = Metrics.getInstance().counter(Metrics.getName(METRIC_THREADPOOL, metricsName, key));
				map.put(key, counter);
			}
			counter.inc();
		}

		private void decrement(HashMap<String, Counter> map, String key, String metricsName) {
			Counter counter = map.get(key);
			if (counter != null) {
				counter.dec();
			}
		}
	    
		private synchronized long getTaskCount()
		{
			if(logger.isDebugEnabled())
			logger.debug("runQueueSize = " + queuedTaskCount.getCount() + " scheduledTasks = " + scheduledTaskCount.getCount() + " runningTasks = " + activeTaskCount.getCount());
			// The sum of queued, scheduled and running tasks, which stop waits to see reach zero.
			return (int) queuedTaskCount.getCount() + (int) scheduledTaskCount.getCount() + (int) activeTaskCount.getCount();
		}
		
		public synchronized int getActiveHighPriorityTasksRunning() {
			return this.activeHighPriorityTasksRunning;
		}
		
		public synchronized int getActiveLowPriorityTasksRunning() {
			return this.lowPriorityTasksRunning;
		}

		/**
		 * @param thread the thread to add to the free threads
		 */
		private synchronized void addFreeThread(WorkerThread thread)
		{
			this.freeThreads.add(thread);
		}

		/**
		 * @see java.lang.Object#toString()
		 */
		public synchronized String toString()
		{
			return "queued= " + queuedTaskCount.getCount() + ", scheduled=" + scheduledTaskCount.getCount() + ", running= " + activeTaskCount.getCount() + ", idle=" + freeThreads.size();
		}
	}
	
	public int getMaxThreads() {
		TuningParameters tuningParameters = TuningParameters.getInstance();		
		return tuningParameters.getInteger("taskScheduler.maxThreads", DEFAULT_TASK_COUNT);
	}
	
	public int getHighPriorityThreadAllocation() {
		TuningParameters tuningParameters = TuningParameters.getInstance();
		return tuningParameters.getInteger("taskScheduler.highPriorityThreadAllocation", HIGH_PRIORITY_TASK_ALLOCATION_PERCENTAGE);
	}
	
	public int getLowPriorityThreadAllocation() {
		TuningParameters tuningParameters = TuningParameters.getInstance();
		return tuningParameters.getInteger("taskScheduler.lowPriorityThreadAllocation", LOW_PRIORITY_TASK_ALLOCATION_PERCENTAGE);
	}
}
