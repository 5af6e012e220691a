/*
 * Speed, direction and key frame rate keep their defaults (1.0, forward, 30 fps) because they have
 * no setters. Only the start timecode and its offset are set, where fast play begins, and read
 * back later.
 */
package com.lanteza.wms.stream;

/**
 * Fast play (trick play) of a file: the speed multiplier, the direction (1 forward, -1 backward), the frame
 * rate of the key frames sent, and where the fast play started in the playlist.
 */
public class FastPlaySettings
{
	private double multiplier = 1.0;
	private int direction = 1;
	private double fps = 30.0;
	/**
	 * Both start values stay 0 until setStartTC and setStartTCOffset are called.
	 */
	private long startTC = 0;
	private long startTCOffset = 0;

	public double getMultiplier()
	{
		return multiplier;
	}

	public int getDirection()
	{
		return direction;
	}

	public double getFps()
	{
		return fps;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public long getStartTCOffset()
	{
		return startTCOffset;
	}

	public void setStartTCOffset(long startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}
}
