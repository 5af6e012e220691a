/*
 * Records the wall clock time at construction and reports the time since then in milliseconds,
 * seconds or words. It also gives the start as a formatted date.
 */
package com.lanteza.util;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Time passed since the timer was made (e.g. since a vhost, application or session started).
 */
public class ElapsedTimer
{
	/**
	 * One static FastDateFormat instance is shared by every timer. It uses the time zone and
	 * locale from SystemUtils.
	 */
	private static final FastDateFormat DATEFORMAT = FastDateFormat.getInstance("EEE, MMM d yyyy HH:mm:ss Z", SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);

	private long startTime = System.currentTimeMillis();

	/**
	 * Milliseconds since the start.
	 */
	public long getTime()
	{
		return System.currentTimeMillis() - startTime;
	}

	public double getTimeSeconds()
	{
		return getTime() / 1000.0;
	}

	/**
	 * The elapsed time as text, e.g. "2 days 3 hours 4 minutes 5 seconds".
	 */
	public String getTimeString()
	{
		long seconds = getTime() / 1000;
		long days = seconds / 86400;
		long hours = (seconds / 3600) % 24;
		long minutes = (seconds / 60) % 60;
		// Example: 93784 seconds gives 1 day, 2 hours, 3 minutes and 4 seconds.
		seconds = seconds % 60;

		StringBuffer ret = new StringBuffer();
		appendUnit(ret, days, "day");
		appendUnit(ret, hours, "hour");
		appendUnit(ret, minutes, "minute");
		// Seconds are written when they are not zero, or when every other unit was zero, so a new
		// timer reads "0 seconds".
		if (seconds > 0 || ret.length() == 0)
			appendUnit(ret, seconds, "second");
		return ret.toString();
	}

	private static void appendUnit(StringBuffer buf, long value, String unit)
	{
		if (value == 0 && !unit.equals("second"))
			return;
		if (buf.length() > 0)
			buf.append(' ');
		buf.append(value);
		buf.append(' ');
		buf.append(unit);
		// Every value except 1 is plural, as in "1 hour" and "0 seconds".
		if (value != 1)
			buf.append('s');
	}

	/**
	 * The date and time of the start.
	 */
	public String getDateString()
	{
		return DATEFORMAT.format(new Date(startTime));
	}
}
