package com.elronor.util.schedule;

import static org.junit.Assert.assertEquals;

import java.time.Instant;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

/** A schedule in a zone of its own reads its begin date's day in that zone, not the server's. */
public class DayOfMonthScheduleTest {

	@Test
	public void theBeginDayIsTakenInTheSchedulesZone() {
		TimeZone server = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		try {
			TimeZone zone = TimeZone.getTimeZone("GMT+10");
			DayOfMonthSchedule schedule = new DayOfMonthSchedule(zone);
			schedule.setBeginDate(Date.from(Instant.parse("2021-03-10T20:00:00Z"))); // 11 March in GMT+10
			assertEquals(11, schedule.getDayOfMonth());
			EndOfMonthSchedule endOfMonth = new EndOfMonthSchedule(zone);
			endOfMonth.setBeginDate(Date.from(Instant.parse("2021-04-30T20:00:00Z"))); // 1 May in GMT+10
			assertEquals(31, endOfMonth.getLastDayOfMonth());
		} finally {
			TimeZone.setDefault(server);
		}
	}
}
