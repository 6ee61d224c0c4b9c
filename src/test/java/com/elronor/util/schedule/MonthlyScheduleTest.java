package com.elronor.util.schedule;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;

/** A monthly schedule steps forward by its interval in months, across the year end. */
public class MonthlyScheduleTest {

	@Test
	public void aTwelveMonthIntervalRunsOnTheFirstOfTheSameMonthNextYear() {
		MonthlySchedule schedule = new MonthlySchedule();
		schedule.setBeginDate(date(2020, Calendar.JANUARY, 1));
		schedule.setInterval(12);
		assertEquals(date(2031, Calendar.MARCH, 1), schedule.getNextOccurrence(date(2030, Calendar.MARCH, 15)));
	}

	private static Date date(int year, int month, int day) {
		return new GregorianCalendar(year, month, day, 10, 0).getTime();
	}
}
