/*
 * Engages when the task scheduler's active medium-priority count plus its queued non-normal
 * priority depth exceeds a tunable limit. The limit defaults to 150 and is read again on each
 * check.
 */
package com.elronor.tradingengine.throttle;

import com.elronor.util.TuningParameters;
import com.elronor.util.task.TaskScheduler;

public class TaskThrottleChecker extends SystemThrottleChecker {

	  public TaskThrottleChecker() {
	    super("TaskScheduler load check");
	  }

	  private int maxTaskQueueSize;
	  private int taskLoad;

	  /**
	   * Uses the values stored by the last shouldThrottleEngage call. With a limit of 150 the
	   * threshold is 75, so a load of 76 is half maxed.
	   */
	  public boolean isHalfMaxed() {
	    return taskLoad > maxTaskQueueSize/2;
	  }

	  public boolean shouldThrottleEngage(boolean force) {
	    maxTaskQueueSize = TuningParameters.getInstance().getInteger("systemThrottle.maximumTaskQueueSize", SystemThrottle.DEFAULT_MAX_TASK_QUEUE_SIZE);
	    taskLoad = TaskScheduler.getInstance().getActiveMediumPriorityCount().intValue()
                 + TaskScheduler.getInstance().getQueuedNonNormalPriorityDepth().intValue();
	    // A load equal to the limit does not engage.
	    boolean engage = taskLoad > maxTaskQueueSize;
	    if (engage != lastEngage || force) {
	      if (engage)
	        setReason("TaskScheduler load is too large (limit = " + maxTaskQueueSize + ", current = " + taskLoad + ")");
	      else 
	        setReason("TaskScheduler load = " + taskLoad);
	      lastEngage = engage;
	    }
	    
	    return engage;
	  }
	}
