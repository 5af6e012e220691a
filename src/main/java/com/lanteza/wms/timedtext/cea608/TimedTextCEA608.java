/*
 * Holds one caption's start time, end time and command words in fields set only by the
 * constructor; only the start time and the commands can be read back.
 */
package com.lanteza.wms.timedtext.cea608;

/**
 * A caption as CEA-608 commands (pairs of bytes as shorts, without parity) to send from startTime (milliseconds).
 */
public class TimedTextCEA608
{
	private long startTime = 0;
	private long endTime = -1;
	private short[] cea608Commands = null;

	public TimedTextCEA608(long startTime, long endTime, short[] cea608Commands)
	{
		this.startTime = startTime;
		this.endTime = endTime;
		this.cea608Commands = cea608Commands;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public short[] getCEA608Commands()
	{
		return cea608Commands;
	}
}
