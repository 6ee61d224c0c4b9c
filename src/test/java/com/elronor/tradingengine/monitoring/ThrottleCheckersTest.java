/*
 * Exercises three throttle checkers against singletons that outlive a single test: tuning
 * parameters, the system-properties cache, cluster membership, the task scheduler and file-system
 * health. Each test writes its thresholds or settings into those singletons before it builds or
 * queries a checker. It then polls until background work (scheduled tasks, monitor test writes)
 * reaches the state the assertion needs. Teardown resets each singleton and deletes any temporary
 * directory, so the next test starts from defaults.
 */
package com.elronor.tradingengine.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalrolia.cluster.bus.membership.MembershipManager;
import com.elronor.common.system.SystemPropertiesCache;
import com.elronor.test.InstallConf;
import com.elronor.test.MainRunner;
import com.elronor.tradingengine.throttle.FileSystemHealthThrottleChecker;
import com.elronor.tradingengine.throttle.MemoryThrottleChecker;
import com.elronor.tradingengine.throttle.TaskThrottleChecker;
import com.elronor.tradingengine.util.FileSystemHealth;
import com.elronor.tradingengine.util.FileSystemHealthMonitor;
import com.elronor.util.TuningParameters;
import com.elronor.util.task.Task;
import com.elronor.util.task.TaskScheduler;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;

/**
 * The system throttle's checkers engage on task backlog, low memory and an
 * unhealthy file system, with the thresholds read from tuning and the file-system health from its
 * monitors' timed test writes. (The throttle itself reads the licence when it is built.)
 */
public class ThrottleCheckersTest {

	/**
	 * Temporary directory of the current test; it stays null when a test makes none, and teardown
	 * then skips the delete.
	 */
	private File dir;

	@After
	public void tearDown() throws Exception {
		// Each singleton is reset so that settings, monitors or membership left by one test do not
		// leak into the next.
		FileSystemHealth.resetInstance();
		SystemPropertiesCache.getInstance().clearCache();
		MembershipManager.getInstance().disconnect();
		TuningParameters.resetInstance();
		if (dir != null) {
			try (Stream<Path> files = Files.walk(dir.toPath())) {
				// Reverse path order visits children before their parent, so each directory is
				// already empty when File.delete reaches it; try-with-resources closes the walk
				// stream.
				files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
	}

	@Test
	public void taskBacklogAboveTheTunedLimitEngagesUntilItDrains() throws Exception {
		InstallConf.conf();
		// With a limit of 2, three blocked tasks put the backlog at 3, one above the limit, as the
		// expected reason text shows.
		TuningParameters.getInstance().set("systemThrottle.maximumTaskQueueSize", "2");
		// Each task counts this down once as it starts running; awaiting it guarantees all three
		// are active before the checker is asked.
		final CountDownLatch running = new CountDownLatch(3);
		// Held at 1 to keep every task blocked until the assertions on the engaged state are done.
		final CountDownLatch release = new CountDownLatch(1);
		TaskThrottleChecker checker = new TaskThrottleChecker();
		TaskScheduler.getInstance().start();
		try {
			for (int i = 0; i < 3; i++) {
				new Task() {
					@Override
					public void execute() {
						running.countDown();
						try {
							// The wait is bounded so a failed test cannot leave scheduler threads
							// blocked forever; an interrupt simply ends the task.
							release.await(10, TimeUnit.SECONDS);
						} catch (InterruptedException e) {
						}
					}
				}.schedule();
			}
			assertTrue(running.await(10, TimeUnit.SECONDS));
			assertTrue(checker.shouldThrottleEngage(false));
			// A backlog of 3 against a limit of 2 is also above half the limit.
			assertTrue(checker.isHalfMaxed());
			assertEquals("TaskScheduler load is too large (limit = 2, current = 3)", checker.getReason());
			release.countDown();
			// Polls up to 100 times at 50 ms, about 5 s, until the scheduler reports no active
			// tasks; the loop does not fail on its own, the next assertion does.
			for (int i = 0; i < 100 && TaskScheduler.getInstance().getActiveCount() > 0; i++) {
				Thread.sleep(50);
			}
			assertFalse(checker.shouldThrottleEngage(false));
			assertEquals("TaskScheduler load = 0", checker.getReason());
		} finally {
			// Released again in finally, so blocked tasks end even when an assertion above failed,
			// before the scheduler is stopped.
			release.countDown();
			TaskScheduler.getInstance().stop();
		}
	}

	@Test
	public void memoryLimitIsBytesOrAShareOfTheHeapAndOffAtZero() throws Exception {
		InstallConf.conf();
		MemoryThrottleChecker checker = new MemoryThrottleChecker();
		// Before any override, the default minimum free memory does not engage the checker.
		assertFalse(checker.shouldThrottleEngage(true));
		// A percentage is a share of the maximum heap: 100% asks for the whole heap to be free,
		// which a running JVM cannot have, so the reason reports Runtime.maxMemory() as the limit.
		TuningParameters.getInstance().set("systemThrottle.minimumBytesFree", "100%");
		assertTrue(checker.shouldThrottleEngage(false));
		assertTrue(checker.getReason(), checker.getReason().startsWith("low on memory (limit = " + Runtime.getRuntime().maxMemory()));
		// A plain number is a count of bytes; asking for 1 free byte neither engages the checker
		// nor makes it half-maxed.
		TuningParameters.getInstance().set("systemThrottle.minimumBytesFree", "1");
		assertFalse(checker.shouldThrottleEngage(false));
		assertFalse(checker.isHalfMaxed());
		// The maximum heap written as bytes engages the checker just as 100% does.
		TuningParameters.getInstance().set("systemThrottle.minimumBytesFree", String.valueOf(Runtime.getRuntime().maxMemory()));
		assertTrue(checker.shouldThrottleEngage(false));
	}

	/** The file-system health settings as the node's system properties hold them. */
	private void healthSettings(String... dirs) {
		SystemPropertiesCache cache = SystemPropertiesCache.getInstance();
		// Monitoring is switched on, the backup directory is left out, checks run every second
		// with a 5-second write limit, and missing directories are created.
		cache.put("fileSystemHealth.disable", "false");
		cache.put("fileSystemHealth.isMonitorBackupDir", "false");
		cache.put("fileSystemHealth.intervalSecs", "1");
		cache.put("fileSystemHealth.maxWriteSecs", "5");
		cache.put("fileSystemHealth.isCreateDirs", "true");
		for (int i = 0; i < dirs.length; i++) {
			// Directory entries are numbered from 1 in the order given.
			cache.put("fileSystemHealth.dir." + (i + 1), dirs[i]);
		}
		// The slot after the last directory holds the marker NoValueSet rather than being left
		// absent.
		cache.put("fileSystemHealth.dir." + (dirs.length + 1), "NoValueSet");
	}

	@Test
	public void monitorsCreateTheirDirectoryAndWriteANodeTestFile() throws Exception {
		// The node id te1 names the test file the monitor writes, so the node joins the cluster
		// before health is built.
		MembershipManager.getInstance().connect("te1", "TE");
		dir = Files.createTempDirectory("health").toFile();
		// A nested path that does not exist yet, so the monitor has to create it.
		File watched = new File(dir, "shared/backup");
		healthSettings(watched.getPath());
		FileSystemHealth health = FileSystemHealth.getInstance();
		assertEquals(1, health.getMonitors().size());
		File testFile = new File(watched, FileSystemHealthMonitor.SUBDIR_NAME + "/te1.txt");
		// Polls for up to about 5 s, because the first timed write runs in the background.
		for (int i = 0; i < 100 && !testFile.isFile(); i++) {
			Thread.sleep(50);
		}
		assertTrue(testFile.isFile());
		// A null health status after a completed write is the healthy case, and the throttle
		// checker stays off.
		assertNull(health.getHealth());
		assertFalse(new FileSystemHealthThrottleChecker().shouldThrottleEngage(false));
	}

	@Test
	public void aPathThatIsNoDirectoryEngagesTheThrottle() throws Exception {
		dir = Files.createTempDirectory("health").toFile();
		File good = new File(dir, "good");
		File notADir = new File(dir, "plain.txt");
		// A one-byte regular file: the path exists but is not a directory.
		Files.write(notADir.toPath(), new byte[] {1});
		healthSettings(good.getPath(), notADir.getPath());
		FileSystemHealthThrottleChecker checker = new FileSystemHealthThrottleChecker();
		// a monitor's test write in progress counts as healthy until it has taken too long
		boolean engaged = false;
		// Polls up to 20 times at 50 ms, about 1 s, and stops sleeping as soon as the checker
		// engages.
		for (int i = 0; i < 20 && !engaged; i++) {
			engaged = checker.shouldThrottleEngage(false);
			Thread.sleep(engaged ? 0 : 50);
		}
		assertTrue(engaged);
		assertEquals("status is Directory is not a directory: " + notADir, checker.getReason());
		// Both paths still get a monitor, although one of them fails.
		assertEquals(2, FileSystemHealth.getInstance().getMonitors().size());
	}

	/** The console monitor loops until killed; a bad create flag stops it before it starts. */
	@Test
	public void consoleMonitorRefusesACreateFlagOtherThanTrueOrFalse() throws Exception {
		dir = Files.createTempDirectory("health").toFile();
		// The fourth argument, yes, is the create flag that the console monitor rejects.
		MainRunner run = MainRunner.run(dir, FileSystemHealthMonitor.class.getName(), dir.getPath(), "1", "5", "yes");
		assertEquals(run.output, 1, run.exitCode);
		assertTrue(run.output, run.output.contains("isCreateDir argument must be either true or false"));
		// No test subdirectory exists, so the monitor stopped before writing anything.
		assertFalse(new File(dir, FileSystemHealthMonitor.SUBDIR_NAME).exists());
	}
}
