/*
 * Cluster singleton: startup registers it with SingletonStarter, and start schedules a
 * self-rescheduling update task whose first run comes ten seconds later. Each run updates every
 * TSL through TslManager and, in a finally block, schedules the next run, so a failed update still
 * keeps the cycle going. Stopping sets a flag that makes the next run return without rescheduling,
 * which ends the cycle.
 */
package com.elronor.businessprotocols.oftp2.scx.tsl.processing;

import com.dalrolia.cluster.singleton.ClusterSingleton;
import com.dalrolia.cluster.singleton.SingletonStarter;
import com.elronor.util.UnitOfTime;
import com.elronor.util.task.Task;

import org.apache.log4j.Logger;

/**
 * A background task that automatically refreshes all TSLs periodically.
 */
public class TslUpdater extends ClusterSingleton implements ITslUpdater {

	private TslUpdateTask task;

	private static final Logger logger = Logger.getLogger(TslUpdater.class);

	public static ITslUpdater getInstance() {
		return (ITslUpdater)getInstance(TslUpdater.class);
	}
	
	public static String[] getSupportedNodeTypes() {
		return new String[] {
			"CN",
			"TE",
			"TX"
		};
	}
	
	public static void startup() {
		if (logger.isDebugEnabled()) {
			logger.debug("Registering TslUpdater for automatic startup");
		}
		SingletonStarter.getInstance().register(TslUpdater.class);
	}

	public static void shutdown() {
		if (logger.isDebugEnabled()) {
			logger.debug("Deregistering TslUpdater for automatic startup");
		}
		SingletonStarter.getInstance().deregister(TslUpdater.class);
		TslUpdater.getInstance().stop();
	}

	@Override
	public synchronized void start() {
		task = new TslUpdateTask();
		task.schedule(UnitOfTime.createSeconds(10));
	}

	@Override
	public synchronized void stop() {
		// Assumes start has run; task is null before start and after a previous stop.
		task.stop();
		task = null;
	}

	private static class TslUpdateTask extends Task {
		boolean stopped = false;

		@Override
		public void execute() {
			if (stopped) {
				return;
			}
			try {
				logger.debug("Starting to update all TSLs");
				TslManager.updateAllTsls();
				logger.debug("Finished updating all TSLs");
			} finally {
				UnitOfTime updatePeriod = getUpdatePeriod();
				logger.debug("Scheduling next execution in " + updatePeriod.toMinutes() + " minutes");
				this.schedule(updatePeriod);
			}
		}

		private void stop() {
			stopped = true;
		}

		private UnitOfTime getUpdatePeriod() {
			// Picks a random period between the minimum and maximum; with 60 and 120 minutes and a
			// random value of 0.25 this gives 60 + 0.25 * 60 = 75 minutes.
			return UnitOfTime.createMinutes(TslManager.getMinUpdatePeriodMinutes()
				+ (float)Math.random() * (TslManager.getMaxUpdatePeriodMinutes() - TslManager.getMinUpdatePeriodMinutes()));
		}
	}
}
