/*
 * Checks that parsed five-field schedules match the right minutes, that a day of month and a day
 * of week given together act as either-or, and that minute 61 is refused.
 */
package com.lanteza.wms.util.crontab;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

public class CrontabEventTest
{
	private static Calendar at(int year, int month, int day, int hour, int minute)
	{
		Calendar cal = Calendar.getInstance();
		cal.clear();
		// month is taken 1-based and turned into Calendar's 0-based month; clear() beforehand
		// leaves seconds and milliseconds at 0.
		cal.set(year, month - 1, day, hour, minute);
		return cal;
	}

	@Test
	public void matchesTheMinutesTheScheduleNames()
	{
		// every quarter hour from 9 to 17, Monday to Friday; 2024-01-15 is a Monday
		CrontabEvent event = CrontabParser.parseString("*/15 9-17 * * MON-FRI", false);
		assertTrue(event.matches(at(2024, 1, 15, 9, 30)));
		assertFalse(event.matches(at(2024, 1, 15, 9, 31)));
		assertFalse(event.matches(at(2024, 1, 15, 18, 0)));
		// 2024-01-20 is a Saturday, outside MON-FRI.
		assertFalse(event.matches(at(2024, 1, 20, 9, 30)));
	}

	@Test
	public void dayOfMonthOrDayOfWeekWhenBothAreGiven()
	{
		CrontabEvent event = CrontabParser.parseString("0 0 1 * 0", false);
		assertTrue(event.matches(at(2024, 2, 1, 0, 0)));
		// 2024-01-21 is a Sunday, weekday 0, though not the 1st; 2024-01-22 is neither.
		assertTrue(event.matches(at(2024, 1, 21, 0, 0)));
		assertFalse(event.matches(at(2024, 1, 22, 0, 0)));
	}

	@Test(expected = IllegalArgumentException.class)
	public void refusesAnOutOfRangeValue()
	{
		CrontabParser.parseString("61 * * * *", false);
	}
}
