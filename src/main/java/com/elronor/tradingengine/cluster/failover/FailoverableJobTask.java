/*
 * Runs a stored FailoverableJob at its scheduled time by reloading it through its datastore
 * identity in the current entity manager. Only the no-argument schedule may be used, and it takes
 * the time given at construction. Execution calls preRun with the captured data, runs the job
 * unless it is cancelled, then calls postRun.
 */
package com.elronor.tradingengine.cluster.failover;

import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.UnitOfTime;
import com.elronor.util.task.Task;

import java.util.Date;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class FailoverableJobTask extends Task {

	private DataStoreIdentity<FailoverableJob> jobId;
	private Date whenToRun;
	private Object preRunData;

	private static final Logger logger = Logger
			.getLogger(FailoverableJobTask.class.getName());

	public FailoverableJobTask(DataStoreIdentity jobId, Date whenToRun,
			Object preRunData) {
		this.jobId = jobId;
		this.whenToRun = whenToRun;
		this.preRunData = preRunData;
	}

	@Override
	public void schedule() {
		super.schedule(whenToRun);
	}

	@Override
	public void schedule(UnitOfTime fromNow) {
		throw new UnsupportedOperationException(
				"Use FailoverableJob.schedule(UnitOfTime)");
	}

	@Override
	public void schedule(Date whenToRun) {
		throw new UnsupportedOperationException(
				"Use FailoverableJob.schedule(Date)");
	}

	@Override
	public void execute() {
		EntityManager em = PersistenceUtil.currentEntityManager();
		FailoverableJob job = jobId.find(em);

		// When no job is found, nothing runs and postRun is skipped.
		if (job == null) {
			logger.warn("Unable to find FailoverableJob with identity " + jobId);
			return;
		}

		job.preRun(this.preRunData);
		try {
			if (!job.isCancelled()) {
				job.run();
			}
		} finally {
			// Also reached when the job is cancelled or run throws.
			job.postRun();
		}
	}

	@Override
	public String getName() {
		return "FailoverableJobTask";
	}
}
