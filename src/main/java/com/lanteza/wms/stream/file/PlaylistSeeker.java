/*
 * Runs one seek of a media reader off the calling thread and then hands the result to a shared
 * PlaylistCursor. seek() records the request and marks the cursor as seeking, and run() performs
 * it. If seek() is called again while the reader is busy, run repeats with the newest location and
 * never publishes the stale one. Cursor updates happen while holding both this object's lock and
 * the stream's lock.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.PlaylistSeekResult;

public class PlaylistSeeker implements Runnable
{
	private boolean running = false;
	private boolean finished = false;
	private long seekLocation;
	private boolean restart = false;
	private IMediaReader reader = null;
	private PlaylistCursor cursor = null;
	private int seekType = 0;
	private IMediaStream stream = null;

	public PlaylistSeeker(IMediaStream stream, IMediaReader reader, PlaylistCursor cursor)
	{
		this.stream = stream;
		this.reader = reader;
		this.cursor = cursor;
	}

	public void run()
	{
		long seekReqLocation = 0, seekResLocation = 0;

		// The request is copied under the lock, so a seek() arriving mid-run cannot change the
		// value that the reader call is using.
		synchronized (this)
		{
			running = true;
			seekReqLocation = seekLocation;
			restart = false;
		}

		while (true)
		{
			// seek type 2 uses reader seek mode 1, all others mode 3
			PlaylistSeekResult sr = reader.seek(seekReqLocation, seekType == 2 ? 1 : 3);
			// A null result is treated as position 0, and the reader is rewound to match.
			if (sr == null)
			{
				seekResLocation = 0;
				reader.rewind();
				WMSLoggerFactory.getLogger(PlaylistSeeker.class).info(Base64.subSequence(-3 - -38, ""));
			}
			else
			{
				seekResLocation = sr.getResultTimecode();
				WMSLoggerFactory.getLogger(PlaylistSeeker.class).info(JSON.regionMatches("", 56 - 19) + sr.getResultTimecode());
			}

			synchronized (this)
			{
				// A newer seek() arrived while the reader was working, so the loop discards this
				// result and seeks again to the latest location.
				if (restart)
				{
					seekReqLocation = seekLocation;
					restart = false;
					continue;
				}

				running = false;
				finished = false;

				// Locks are taken as this first and then stream. Code that holds stream and then
				// locks this seeker would invert that order.
				synchronized (stream)
				{
					cursor.setSeeking(false);
					cursor.setInterruptPlay();
					cursor.setSeekType(seekType);
					cursor.addSeekType(seekType);
					cursor.setSeekReqLocation(seekReqLocation);
					cursor.setSeekResLocation(seekResLocation);
					cursor.setSendAbsVideoTC(true);
					cursor.setSendAbsBroadcastTC(true);
					cursor.setSendAbsAudioTC(true);
					cursor.setStartPlaying(true);
					cursor.setFillBuffer(true);
				}
			}
			break;
		}
	}

	/**
	 * run() reads seekLocation, so this must be called before the seeker thread starts. The cursor
	 * is flagged as seeking at once and is cleared only when run publishes a result.
	 */
	public synchronized void seek(long seekPos, int seekType)
	{
		cursor.setSeeking(true);
		this.seekLocation = seekPos;
		this.seekType = seekType;
		this.restart = true;
	}
}
