/*
 * Checks that the event purge removes events older than its configured age and keeps newer ones.
 * store() publishes events through the database router and resets the event singletons, so it can
 * be called twice. Between the two calls, every stored row is backdated by 100 days. The purge
 * then runs on its own thread, and the test polls events() until no old row remains or 30 seconds
 * pass. Only then does it check both counts.
 */
package com.elronor.events2.purge;

import static org.junit.Assert.assertEquals;

import com.dalrolia.cluster.extensions.thread.EventedThread;
import com.elronor.common.system.SystemProperties;
import com.elronor.events2.EventConfiguration;
import com.elronor.events2.EventManager;
import com.elronor.events2.event.Event;
import com.elronor.events2.event.EventType;
import com.elronor.events2.router.EventRouterBuilder;
import com.elronor.jdbc.InterchangeDataSource;
import com.elronor.persistence.SchemaLoader;
import com.elronor.test.InstallConf;

import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.Test;

/**
 * On Derby: with the event purge enabled for 45 days, the purge singleton's loop deletes the
 * events that the database router stored more than 45 days ago, over more than one batch of 100,
 * and keeps a younger one.
 */
public class EventPurgeTest {

	/**
	 * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86,400,000.
	 */
	private static final long DAY = 86400000L;

	/**
	 * Counts the rows whose EVENTTIME falls before (old) or at or after (young) a cutoff of now
	 * minus 45 days, which is the age given to the purge below.
	 */
	private static int events(boolean old) throws Exception {
		try (Connection c = InterchangeDataSource.getInstance().getConnection();
				PreparedStatement s = c.prepareStatement("SELECT COUNT(*) FROM EVENTS WHERE EVENTTIME " + (old ? "<" : ">=") + " ?")) {
			// 45 × DAY = 3,888,000,000, which is more than an int can hold; it fits only because
			// DAY is a long.
			s.setLong(1, System.currentTimeMillis() - 45 * DAY);
			try (ResultSet rs = s.executeQuery()) {
				// COUNT(*) always yields exactly one row, so the result of next() needs no check.
				rs.next();
				return rs.getInt(1);
			}
		}
	}

	/** Events published through the database router, stored once the event system stops. */
	private static void store(int count) throws Exception {
		EventConfiguration.getInstance().load("<EventSystem><EventRouters>"
				+ "<EventRouter id='db' class='com.elronor.events2.router.PersistenceRouter'/></EventRouters></EventSystem>");
		EventManager.getInstance().start();
		try {
			for (int i = 0; i < count; i++) {
				Event.publish(EventType.Administration_System_SystemLoadExceeded, "event " + i);
			}
			// The stop is inside the try so the events are stored, while the finally resets the
			// singletons even if a publish fails, so the next call starts from a fresh
			// configuration.
			EventManager.getInstance().stop();
		} finally {
			EventManager.resetInstance();
			EventConfiguration.resetInstance();
			EventRouterBuilder.resetRouters();
		}
	}

	@Test
	public void deletesTheEventsOlderThanItsAge() throws Exception {
		InstallConf.conf();
		new SchemaLoader().start("sharedSchemas");
		// 101 events is one full batch of 100 plus one, so the purge has to go round more than
		// once.
		store(101);
		try (Connection c = InterchangeDataSource.getInstance().getConnection();
				PreparedStatement s = c.prepareStatement("UPDATE EVENTS SET EVENTTIME = ?")) {
			// Backdates every row stored so far to 100 days ago, well past the 45-day cutoff.
			s.setLong(1, System.currentTimeMillis() - 100 * DAY);
			s.executeUpdate();
			// Commits only when auto-commit is off, because some drivers refuse a commit in
			// auto-commit mode.
			if (!c.getAutoCommit()) c.commit();
		}
		// This event is stored after the backdating, so it keeps the current time and is the
		// single young row.
		store(1);
		assertEquals(101, events(true));
		SystemProperties.setValue("events.EventPurge.Config.Enabled", true);
		SystemProperties.setValue("events.EventPurge.Config.Days", 45);
		SystemProperties.setValue("events.EventPurge.Config.Months", 0);
		SystemProperties.setValue("events.EventPurge.Config.Years", 0);

		// The constructor is not public, so it is opened by reflection; this gives a fresh
		// instance outside the singleton.
		Constructor<EventPurge> singleton = EventPurge.class.getDeclaredConstructor();
		singleton.setAccessible(true);
		EventPurge purge = singleton.newInstance();
		Thread loop = new EventedThread(purge, "EventPurge");
		// A daemon thread cannot keep the JVM alive if the loop ignores stop and interrupt.
		loop.setDaemon(true);
		loop.start();
		try {
			// At most 300 polls of 100 ms each, about 30 seconds, ending early once no old event
			// is left.
			for (int i = 0; i < 300 && events(true) > 0; i++) {
				Thread.sleep(100);
			}
		} finally {
			purge.stop();
			// The interrupt wakes the loop if it is sleeping or waiting.
			loop.interrupt();
		}
		assertEquals(0, events(true));
		assertEquals(1, events(false));
	}
}
