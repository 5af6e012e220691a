/*
 * Turns a five-field cron string into a CrontabEvent. The string is split on whitespace, and each
 * field is parsed into a BitSet of the values it names. The event is built from those sets and two
 * flags that say whether each day field was anything other than a bare "*". parseField handles
 * lists, ranges and steps, and parseNumber checks each value or name against the field's range.
 * Any bad input ends in an IllegalArgumentException that names the field.
 */
package com.lanteza.wms.util.crontab;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.BitSet;

/**
 * Parses a crontab schedule of five fields: minute (0-59), hour (0-23), day of month (1-31), month (1-12 or
 * JAN-DEC), day of week (0-7 or SUN-SAT, 0 and 7 both Sunday). Each field is '*' or a comma separated list of
 * values and ranges (a-b), each optionally stepped ("*&#47;15", "0-30/10").
 */
public class CrontabParser
{
	/**
	 * Index plus nameBase gives the value: JAN is 0 + 1 = 1, and SUN is 0 + 0 = 0.
	 */
	private static final String[] MONTHS = {"JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC"};
	private static final String[] DAYS = {"SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT"};

	/**
	 * The event for the schedule; an IllegalArgumentException when the schedule is not valid.
	 */
	public static CrontabEvent parseString(String schedule, boolean debugLog)
	{
		if (schedule == null)
			throw new IllegalArgumentException("CrontabParser: no schedule");
		// Outer spaces are trimmed first, so " 0 5 * * * " still has 5 fields; any run of spaces
		// or tabs separates fields.
		String[] fields = schedule.trim().split("\\s+");
		if (fields.length != 5)
			throw new IllegalArgumentException("CrontabParser: a schedule has 5 fields, not " + fields.length + ": " + schedule);

		BitSet minutes = parseField(fields[0], 0, 59, null, 0);
		BitSet hours = parseField(fields[1], 0, 23, null, 0);
		BitSet daysOfMonth = parseField(fields[2], 1, 31, null, 0);
		BitSet months = parseField(fields[3], 1, 12, MONTHS, 1);
		// Day of week is read over 0-7 so that 7 is accepted.
		BitSet daysOfWeek = parseField(fields[4], 0, 7, DAYS, 0);
		// 7 is Sunday too
		if (daysOfWeek.get(7))
			daysOfWeek.set(0);
		// Only bits 0-6 remain, which is the range CrontabEvent.matches tests.
		daysOfWeek.clear(7);

		CrontabEvent event = new CrontabEvent(schedule, minutes, hours, daysOfMonth, months, daysOfWeek, !fields[2].equals("*"), !fields[4].equals("*"));
		event.setDebugLog(debugLog);
		if (debugLog)
			WMSLoggerFactory.getLogger(CrontabParser.class).info("CrontabParser.parseString: " + event.toString());
		return event;
	}

	private static BitSet parseField(String field, int min, int max, String[] names, int nameBase)
	{
		BitSet ret = new BitSet(max + 1);
		String[] parts = field.split(",");
		for (int i = 0; i < parts.length; i++)
		{
			String part = parts[i];
			int step = 1;
			int slash = part.indexOf('/');
			if (slash >= 0)
			{
				// A step must be a plain number from 1 up to the field's max; names are not
				// accepted here.
				step = parseNumber(part.substring(slash + 1), 1, max, null, 0, field);
				part = part.substring(0, slash);
			}

			int from;
			int to;
			if (part.equals("*"))
			{
				from = min;
				to = max;
			}
			else
			{
				int dash = part.indexOf('-');
				// dash > 0 rather than >= 0, so a leading "-" is not taken as a range; "-5" then
				// parses as -5 and fails as below the minimum.
				if (dash > 0)
				{
					from = parseNumber(part.substring(0, dash), min, max, names, nameBase, field);
					to = parseNumber(part.substring(dash + 1), min, max, names, nameBase, field);
				}
				else
				{
					from = parseNumber(part, min, max, names, nameBase, field);
					// "5/15" runs from 5 to the end
					to = slash >= 0 ? max : from;
				}
			}
			// "30-10" is refused, because a range never wraps around.
			if (from > to)
				throw new IllegalArgumentException("CrontabParser: bad range in field: " + field);
			// Stepping starts at from, so "5-20/10" sets 5 and 15.
			for (int value = from; value <= to; value += step)
				ret.set(value);
		}
		return ret;
	}

	/**
	 * Names are tried first and case-insensitively, so "jan" and "Jan" both give 1, as single
	 * values or as range ends. An empty part, such as the one in "1,,2", fails parseInt and is
	 * reported as not a number.
	 */
	private static int parseNumber(String str, int min, int max, String[] names, int nameBase, String field)
	{
		if (names != null)
		{
			for (int i = 0; i < names.length; i++)
			{
				if (names[i].equalsIgnoreCase(str))
					return i + nameBase;
			}
		}
		int value;
		try
		{
			value = Integer.parseInt(str);
		}
		catch (NumberFormatException e)
		{
			throw new IllegalArgumentException("CrontabParser: not a number in field: " + field);
		}
		if (value < min || value > max)
			throw new IllegalArgumentException("CrontabParser: " + value + " is outside " + min + "-" + max + " in field: " + field);
		return value;
	}
}
