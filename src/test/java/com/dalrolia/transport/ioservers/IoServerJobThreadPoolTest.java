/*
 * Checks that the single job thread of an I/O server pool survives a job that throws. After the
 * failing job, a second job must still run and count down a latch, and the pool must then stop
 * with no threads running.
 */
package com.dalrolia.transport.ioservers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalrolia.transport.ioclients.IoClient;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The job threads of an I/O server.
 */
public class IoServerJobThreadPoolTest {

	/**
	 * Wraps a Runnable as an IoServerJob that ignores the client it is given and runs the work on
	 * execute.
	 */
	private static IoServerJob job(final Runnable work) {
		return new IoServerJob() {
			public void setIoClient(IoClient client) {
			}

			public void execute() {
				work.run();
			}
		};
	}

	@Test(timeout = 30000)
	public void aFailedJobLeavesItsThreadToTheNextJobAndLetsThePoolStop() throws Exception {
		IoServerJobThreadPool pool = new IoServerJobThreadPool(1, 1, "test");
		CountDownLatch served = new CountDownLatch(1);
		pool.executeJob(job(() -> {
			throw new IllegalStateException("the partner's connection failed");
		}));
		pool.executeJob(job(served::countDown));
		assertTrue(served.await(10, TimeUnit.SECONDS));
		pool.stopAllThreads();
		assertEquals(0, pool.getRunningThreads());
	}
}
