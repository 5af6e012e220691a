/*
 * Holds one parsed cron schedule as a bit set per field and runs a daemon thread that wakes just
 * after every minute boundary. The thread tests the current local time against the sets and calls
 * the handler when the minute matches. CrontabParser builds the sets, and start and stop control
 * the thread. lastRunMinute is shared between the thread and setLastRun under the object's lock,
 * and it keeps any minute from firing twice.
 */
package com.lanteza.wms.util.crontab;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.BitSet;
import java.util.Calendar;

/**
 * A parsed crontab schedule. Once started it calls its handler at the start of each minute that the schedule
 * names, at most once a minute; setLastRun marks the current minute as done so that a start inside a named
 * minute does not fire at once. Day of month and day of week: when both are restricted, either one matching
 * is enough (as in cron).
 */
public class CrontabEvent implements Runnable
{
	private String schedule;
	/**
	 * Each set has one bit per value: minutes 0-59, hours 0-23, days of month 1-31, months 1-12,
	 * and days of week 0-6 with Sunday as 0.
	 */
	private BitSet minutes;
	private BitSet hours;
	private BitSet daysOfMonth;
	private BitSet months;
	private BitSet daysOfWeek;
	private boolean dayOfMonthRestricted;
	private boolean dayOfWeekRestricted;

	private ICrontabEventHandler eventHandler = null;
	/**
	 * Whole minutes since the epoch of the last minute fired or marked done; -1 means none yet.
	 */
	private long lastRunMinute = -1;
	private boolean debugLog = false;
	private Thread thread = null;
	/**
	 * volatile because the worker thread reads it while start and stop change it from other
	 * threads.
	 */
	private volatile boolean running = false;

	public CrontabEvent(String schedule, BitSet minutes, BitSet hours, BitSet daysOfMonth, BitSet months, BitSet daysOfWeek, boolean dayOfMonthRestricted, boolean dayOfWeekRestricted)
	{
		this.schedule = schedule;
		this.minutes = minutes;
		this.hours = hours;
		this.daysOfMonth = daysOfMonth;
		this.months = months;
		this.daysOfWeek = daysOfWeek;
		this.dayOfMonthRestricted = dayOfMonthRestricted;
		this.dayOfWeekRestricted = dayOfWeekRestricted;
	}

	public void setEventHandler(ICrontabEventHandler eventHandler)
	{
		this.eventHandler = eventHandler;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

	/**
	 * True when the minute of cal is one the schedule names.
	 */
	public boolean matches(Calendar cal)
	{
		// Calendar months are 0-based, so March (2) tests bit 3; DAY_OF_WEEK runs from 1 (Sunday)
		// to 7, so Sunday tests bit 0.
		if (!minutes.get(cal.get(Calendar.MINUTE)) || !hours.get(cal.get(Calendar.HOUR_OF_DAY)) || !months.get(cal.get(Calendar.MONTH) + 1))
			return false;
		boolean dayOfMonth = daysOfMonth.get(cal.get(Calendar.DAY_OF_MONTH));
		boolean dayOfWeek = daysOfWeek.get(cal.get(Calendar.DAY_OF_WEEK) - 1);
		// With both day fields restricted, "0 0 13 * 5" fires on every 13th and on every Friday.
		if (dayOfMonthRestricted && dayOfWeekRestricted)
			return dayOfMonth || dayOfWeek;
		// An unrestricted day field was parsed from "*" and has every bit set, so the restricted
		// one alone decides; if both are "*", every day passes.
		return dayOfMonth && dayOfWeek;
	}

	private static long minuteOf(long timeMillis)
	{
		return timeMillis / 60000L;
	}

	public synchronized void setLastRun()
	{
		// check skips a minute equal to lastRunMinute, so after this call the current minute
		// cannot fire.
		lastRunMinute = minuteOf(System.currentTimeMillis());
	}

	public synchronized void start()
	{
		// A second start while running does nothing, so one event never has two threads.
		if (running)
			return;
		running = true;
		thread = new Thread(this, "CrontabEvent[" + schedule + "]");
		// As a daemon, the thread does not keep the JVM from exiting.
		thread.setDaemon(true);
		thread.start();
	}

	public synchronized void stop()
	{
		running = false;
		// The interrupt cuts the sleep short; run then finds running false and ends.
		if (thread != null)
			thread.interrupt();
		thread = null;
	}

	/**
	 * Checks each minute once, a little after it starts.
	 */
	public void run()
	{
		while (running)
		{
			long now = System.currentTimeMillis();
			// Sleeps to 100 ms past the next minute boundary: at 59.950 s into a minute, now %
			// 60000 is 59950, and wait is 50 + 100 = 150 ms.
			long wait = 60000L - (now % 60000L) + 100;
			try
			{
				Thread.sleep(wait);
			}
			catch (InterruptedException e)
			{
				// An interrupt never fires the handler; the loop rechecks running and, if it is
				// still set, sleeps to the next boundary.
				continue;
			}
			if (!running)
				break;
			// The time is read again after the sleep, so the minute tested is the one that has
			// just begun.
			check(System.currentTimeMillis());
		}
	}

	private void check(long now)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(now);
		long minute = minuteOf(now);
		ICrontabEventHandler handler = null;
		// Under the lock, the test and the update of lastRunMinute are one step against
		// setLastRun. The handler is copied so that it can be called after the lock is released.
		synchronized(this)
		{
			// A repeated or late wake inside a minute that has already fired does nothing.
			if (minute == lastRunMinute || !matches(cal))
				return;
			lastRunMinute = minute;
			handler = eventHandler;
		}
		if (debugLog)
			WMSLoggerFactory.getLogger(CrontabEvent.class).info("CrontabEvent.run[" + schedule + "]: event at " + cal.getTime());
		if (handler != null)
		{
			// A handler that throws is logged, and the thread carries on to the next minute.
			try
			{
				handler.onCronEvent(this);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CrontabEvent.class).error("CrontabEvent.run[" + schedule + "]: " + e.toString());
			}
		}
	}

	public String toString()
	{
		return "CrontabEvent[" + schedule + "]";
	}
}
