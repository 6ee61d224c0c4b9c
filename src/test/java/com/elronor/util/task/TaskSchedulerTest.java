package com.elronor.util.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elronor.test.InstallConf;

import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The node's task scheduler start, with install/conf's tuning: queued and timed tasks run, then it stops. */
public class TaskSchedulerTest {

	@Test
	public void runsQueuedAndTimedTasksThenStops() throws Exception {
		InstallConf.conf();
		final CountDownLatch ran = new CountDownLatch(2);
		Task task = new Task() {
			@Override
			public void execute() {
				ran.countDown();
			}
		};
		// the counts are the JVM's metrics, which keep a timed task of an earlier test that a stop cancelled
		long before = TaskScheduler.getInstance().getTaskCount();
		TaskScheduler.getInstance().start();
		try {
			task.schedule();
			task.schedule(new Date(System.currentTimeMillis() + 200));
			assertTrue(ran.await(10, TimeUnit.SECONDS));
		} finally {
			TaskScheduler.getInstance().stop();
		}
		assertEquals(before, TaskScheduler.getInstance().getTaskCount());
	}
}
