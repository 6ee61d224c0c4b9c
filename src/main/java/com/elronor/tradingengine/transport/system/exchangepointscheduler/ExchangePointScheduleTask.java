package com.elronor.tradingengine.transport.system.exchangepointscheduler;

import com.elronor.persistence.DataStoreIdentity;
import com.elronor.util.task.Task;

import org.apache.log4j.Logger;

/**
 * Represents a scheduled task for the next schedule transition of
 * a scheduled exchangePoint.
 */
public class ExchangePointScheduleTask extends Task {

    /**
     * Logger named by its full class-name string instead of the class object.
     */
    private static final Logger logger =
            Logger.getLogger("com.elronor.tradingengine.transport.system.exchangepointscheduler.ExchangePointScheduleTask");
    private DataStoreIdentity exchangePointId;
    private boolean isCancelled;

    /**
     * Creates a ScheduleTask for the given exchangePoint.
     */
    public ExchangePointScheduleTask(final DataStoreIdentity exchangePointId) {
        this.exchangePointId = exchangePointId;
        this.isCancelled = false;
    }

    /**
     * Notifies the scheduler that the schedule time of the exchangePoint has come,
     * unless this task has been cancelled.
     */
    public void execute() {
        // Cancelling only sets this flag. The task still runs at its scheduled time, but does
        // nothing once cancelled.
        if (!isCancelled) {
            logger.debug("Firing ExchangePointScheduleTask for ExchangePoint Id: " + exchangePointId.toString());
            // Goes through the singleton, so the first task to fire creates the scheduler if
            // nothing has yet.
            ExchangePointScheduler.getInstance().notifyScheduleTime(exchangePointId);
        }
    }

    /**
     * The scheduler calls this with true when the exchange point is saved again or removed.
     */
    public void setCancelled(boolean cancelled) {
        isCancelled = cancelled;
    }
}
