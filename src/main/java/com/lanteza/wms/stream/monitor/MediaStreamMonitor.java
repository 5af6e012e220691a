/*
 * Tracks the health of one media stream by polling its play packet list and reducing what it sees
 * to a single integer state. Each monitor() call reads the wall clock and walks only the packets
 * added since the last seen sequence number. It updates per-track last timecodes and
 * out-of-tolerance counters, then picks one state by a fixed priority: startup timeout, stream
 * timeout, video and audio timeouts, then timecode-jump and A/V sync faults. The lock object
 * guards the mutable state and is taken by monitor(), reset(), setStream() and every accessor.
 * With no stream bound, monitor() can only ever reach the startup-timeout state.
 */
package com.lanteza.wms.stream.monitor;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

public class MediaStreamMonitor
{
	/**
	 * Set to true by init() when the class logger has debug enabled, and never cleared here; while
	 * true, every monitor() pass logs one info line.
	 */
	public boolean debugLog = false;
    /**
     * Values returned by getHealthState(); only one is held at a time, so when several faults
     * occur in one pass, the priority in monitor() decides which one is reported.
     */
    public static final int MONITORSTATE_HEALTHY = 0;
    public static final int MONITORSTATE_NOTSTARTED = 1;
    public static final int MONITORSTATE_STREAMSTARTUPTIMEOUT = 2;
    public static final int MONITORSTATE_STREAMTIMEOUT = 3;
    public static final int MONITORSTATE_VIDEOOUTOFNEGTOLERANCE = 4;
    public static final int MONITORSTATE_VIDEOOUTOFPOSTOLERANCE = 5;
    public static final int MONITORSTATE_AUDIOOUTOFNEGTOLERANCE = 6;
    public static final int MONITORSTATE_AUDIOOUTOFPOSTOLERANCE = 7;
    public static final int MONITORSTATE_DATAOUTOFNEGTOLERANCE = 8;
    public static final int MONITORSTATE_DATAOUTOFPOSTOLERANCE = 9;
    public static final int MONITORSTATE_AVSYNCOUTOFTOLERANCE = 10;
    public static final int MONITORSTATE_VIDEOSTARTUPTIMEOUT = 11;
    public static final int MONITORSTATE_VIDEOTIMEOUT = 12;
    public static final int MONITORSTATE_AUDIOSTARTUPTIMEOUT = 13;
    public static final int MONITORSTATE_AUDIOTIMEOUT = 14; 
    
	/**
	 * Guards the per-pass and configuration fields; getLock() hands it out so a caller can hold it
	 * across several calls.
	 */
	protected Object lock = new Object();
	protected IMediaStream stream = null;
	
	/**
	 * Stays NOTSTARTED until monitor() first sees a non-empty packet list, unless the startup
	 * timeout fires first.
	 */
	protected int healthState = MONITORSTATE_NOTSTARTED;

	/**
	 * Sequence number of the last packet processed, or -1 when nothing has been seen; monitor()
	 * uses it to find where the new packets begin in the list.
	 */
	protected long lastSeq = -1;
	/**
	 * Last timecode of each track, in the packets' own absolute timecode units; -1 means the track
	 * has not been seen, which skips the delta check for its first packet and drives the track
	 * startup timeouts.
	 */
	protected long lastVideoTC = -1;
	protected long lastAudioTC = -1;
	protected long lastDataTC = -1;
	
	/**
	 * Wall-clock milliseconds of the monitor pass that last saw a packet of each track, used by
	 * the video and audio inactivity timeouts.
	 */
	protected long lastVideoRT = -1;
	protected long lastAudioRT = -1;
	protected long lastDataRT = -1;

	/**
	 * Wall-clock time of the last pass that processed at least one new packet; the stream timeout
	 * is measured from it.
	 */
	protected long lastNewPacketsRT = -1;
	/**
	 * Despite the TC suffix, these hold System.currentTimeMillis() values: the first pass, which
	 * the startup timeouts measure from, and the previous pass, used only for the logged interval.
	 */
	protected long firstMonitorTC = -1;
	protected long lastMonitorTC = -1;
	/**
	 * Latched true on the first pass whose packet list is non-empty, and cleared only by reset().
	 */
	protected boolean isStreamStarted = false;
	
	/**
	 * Running totals of out-of-tolerance events, counted whether or not the matching enable flag
	 * is set; only reset() clears them.
	 */
	protected int audioOutOfToleranceCount = 0;
	protected int videoOutOfToleranceCount = 0;
	protected int dataOutOfToleranceCount = 0;
	protected int avSyncOutOfToleranceCount = 0;
	
	/**
	 * Timeouts in milliseconds against the wall clock; a value of 0 or less disables the check, so
	 * the four per-track timeouts start disabled.
	 */
	protected int streamMonitorStreamStartTimeout = 20000;
	protected int streamMonitorStreamTimeout = 12000;
	protected int streamMonitorVideoStartTimeout = 0;
	protected int streamMonitorVideoTimeout = 0;
	protected int streamMonitorAudioStartTimeout = 0;
	protected int streamMonitorAudioTimeout = 0;
	/**
	 * An enable flag only decides whether a detected jump changes the health state; detection and
	 * counting always run. With the defaults, a delta between consecutive timecodes of one track
	 * above 3000 or below -500 is out of tolerance.
	 */
	protected boolean streamMonitorVideoTCToleranceEnable = false;
	protected int streamMonitorVideoTCPosTolerance = 3000;
	protected int streamMonitorVideoTCNegTolerance = -500;
	protected boolean streamMonitorAudioTCToleranceEnable = false;
	protected int streamMonitorAudioTCPosTolerance = 3000;
	protected int streamMonitorAudioTCNegTolerance = -500;
	protected boolean streamMonitorDataTCToleranceEnable = false;
	protected int streamMonitorDataTCPosTolerance = 3000;
	protected int streamMonitorDataTCNegTolerance = -500;
	protected boolean streamMonitorAVSyncToleranceEnable = false;
	/**
	 * Largest allowed absolute gap between the latest video and audio timecodes.
	 */
	protected int streamMonitorAVSyncTolerance = 1500;
	
	public MediaStreamMonitor()
	{
	}

	/**
	 * Binds the stream without taking the lock, and turns on per-pass debug logging when the
	 * logger is at debug level.
	 */
	public void init(IMediaStream stream)
	{
		this.stream = stream;
		
		if (WMSLoggerFactory.getLogger(MediaStreamMonitor.class).isDebugEnabled())
			debugLog = true;
	}
	
	public Object getLock()
	{
		return lock;
	}
		
	/**
	 * Drops the stream reference, after which monitor() reads no packets; counters and state are
	 * kept.
	 */
	public void close()
	{
		stream = null;
	}
	
	/**
	 * Forgets the sequence position and per-track timecodes and receive times, but keeps health
	 * state, counters and monitor times. monitor() calls it when the newest packet is further
	 * ahead than the list holds, so the next deltas are not compared with timecodes from before
	 * the gap.
	 */
	private final void resetLastTimestamps()
	{
		lastSeq = -1;
		lastVideoTC = -1;
		lastAudioTC = -1;
		lastDataTC = -1;
		lastVideoRT = -1;
		lastAudioRT = -1;		
		lastDataRT = -1;
		lastNewPacketsRT = -1;
	}
	
	/**
	 * Logs at info level with the stream context, then returns every per-stream field to its
	 * starting value under the lock; startup timeouts are measured again from the next monitor()
	 * pass.
	 */
	public void reset()
	{
		WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(JSON.regionMatches("", 49 * 11) + getStreamContextStr() + "");
		
		synchronized(lock)
		{
			healthState = MONITORSTATE_NOTSTARTED;
			resetLastTimestamps();
			firstMonitorTC = -1;
			lastMonitorTC = -1;
			isStreamStarted = false;
			audioOutOfToleranceCount = 0;
			videoOutOfToleranceCount = 0;
			dataOutOfToleranceCount = 0;
			avSyncOutOfToleranceCount = 0;
		}
	}

	/**
	 * Context string of the bound stream for log lines, or a fixed string when no stream is set.
	 */
	private final String getStreamContextStr()
	{
		return stream==null?Base64.subSequence(58 - 10, ""):stream.getContextStr();
	}
	
	/**
	 * One polling pass, meant to be called repeatedly, since timeouts are judged from wall-clock
	 * gaps between passes and only packets newer than lastSeq are examined. An exception thrown
	 * before the state is assigned leaves the previous pass's state in place.
	 */
	public void monitor()
	{
		// A single timestamp serves the whole pass, so every receive time and timeout check in it
		// uses the same instant.
		long newRXTime = System.currentTimeMillis();
		long timeSinceLastMonitor = 0;
		
		// Zero on the first pass; otherwise the interval since the previous pass, used only in the
		// debug log.
		if (lastMonitorTC > 0)
			timeSinceLastMonitor = newRXTime - lastMonitorTC;
		
		lastMonitorTC = newRXTime;
		
		if (firstMonitorTC < 0)
		{
			firstMonitorTC = newRXTime;
		}

		// First and last sequence numbers handled in this pass, or -1 if none, for the debug log.
		long firstNewSeq = -1;
		long lastNewSeq = -1;
		
		try
		{
			// The OOT flags record whether any packet in this pass jumped beyond a tolerance; the
			// delta variables keep the last such jump per track.
			boolean isPacketCountDelta = false;
			boolean isNewPackets = false;
			boolean videoOOTPos = false;
			boolean dataOOTPos = false;
			boolean audioOOTPos = false;
			boolean videoOOTNeg = false;
			boolean audioOOTNeg = false;
			boolean dataOOTNeg = false;
			boolean avOOTSync = false;
			int packetCount = 0;
			int videoPacketCount = 0;
			int audioPacketCount = 0;
			int dataPacketCount = 0;
			long outOfToleranceAudioDelta = 0;
			long outOfToleranceVideoDelta = 0;
			long outOfToleranceDataDelta = 0;
			
			synchronized(lock)
			{
				if (stream != null)
				{
					@SuppressWarnings("unchecked")
					List packets = stream.getPlayPackets();
					if (packets != null)
					{
						int pcLen = packets.size();
						if (pcLen > 0)
						{
							// Any non-empty list counts as activity for starting the stream, even
							// if none of its packets are new.
							isPacketCountDelta = true;
							
							// The last element's sequence number locates lastSeq, assuming
							// consecutive ascending sequence numbers. For example, with 10
							// packets, the last at seq 105 and lastSeq 100, startPos is 10 - 5 =
							// 5, so indexes 5 to 9 are read; if lastSeq is already 105, startPos
							// is 10 and nothing is read.
							AMFPacket oldestPacket = (AMFPacket)packets.get(pcLen-1);
							int startPos = lastSeq < 0 ? 0 : (int)(pcLen - (oldestPacket.getSeq()-lastSeq));
							// A negative start means more packets arrived than the list still
							// holds; the track history is dropped and the whole list is read.
							if (startPos < 0)
							{
								resetLastTimestamps();
								startPos = 0;
							}
							for(int i=startPos; i<pcLen; i++)
							{
								AMFPacket packet = (AMFPacket)packets.get(i);
								
								lastSeq = packet.getSeq();
								packetCount++;
								
								int type = packet.getType();
								
								long tc = packet.getAbsTimecode();
								if (firstNewSeq < 0)
									firstNewSeq = lastSeq;
								lastNewSeq = lastSeq;
								
								// Only types 8, 9, 0x12 and 0xf are checked; any other type still
								// advances lastSeq and packetCount but touches no track.
								switch(type)
								{
									case 8: // audio
										// Skipped for the first audio packet. For example, a last
										// timecode of 1000 and a new one of 4500 gives 3500, above
										// the default 3000; a new one of 400 gives -600, below the
										// default -500. Each counts as one event, and the new
										// timecode becomes the base either way.
										if (lastAudioTC >= 0)
										{
											if ((tc - lastAudioTC) > streamMonitorAudioTCPosTolerance)
											{
												audioOOTPos = true;
												outOfToleranceAudioDelta = tc - lastAudioTC;
												audioOutOfToleranceCount++;
											}
											else if ((tc - lastAudioTC) < streamMonitorAudioTCNegTolerance)
											{
												audioOOTNeg = true;
												outOfToleranceAudioDelta = tc - lastAudioTC;
												audioOutOfToleranceCount++;
											}
										}
										lastAudioTC = tc;
										lastAudioRT = newRXTime;
										audioPacketCount++;
										break;
									case 9: // video
										// Same rule as audio, with the video tolerances.
										if (lastVideoTC >= 0)
										{
											if ((tc - lastVideoTC) > streamMonitorVideoTCPosTolerance)
											{
												videoOOTPos = true;
												outOfToleranceVideoDelta = tc - lastVideoTC;
												videoOutOfToleranceCount++;
											}
											else if ((tc - lastVideoTC) < streamMonitorVideoTCNegTolerance)
											{
												videoOOTNeg = true;
												outOfToleranceVideoDelta = tc - lastVideoTC;
												videoOutOfToleranceCount++;
											}
										}
										lastVideoTC = tc;
										lastVideoRT = newRXTime;
										videoPacketCount++;
										break;
									case 0x12:
									case 0xf:
										// Both data types share one track, one base timecode and
										// one set of tolerances.
										if (lastDataTC >= 0)
										{
											if ((tc - lastDataTC) > streamMonitorDataTCPosTolerance)
											{
												dataOOTPos = true;
												outOfToleranceDataDelta = tc - lastDataTC;
												dataOutOfToleranceCount++;
											}
											else if ((tc - lastDataTC) < streamMonitorDataTCNegTolerance)
											{
												dataOOTNeg = true;
												outOfToleranceDataDelta = tc - lastDataTC;
												dataOutOfToleranceCount++;
											}
										}
										lastDataTC = tc;
										lastDataRT = newRXTime;
										dataPacketCount++;
										break;
								}
								
								// Runs after each audio or video packet once both tracks have been
								// seen. For example, video at 10000 and audio at 8200 differ by
								// 1800, above the default 1500; a lasting offset therefore adds to
								// the counter on every such packet.
								if (lastVideoTC >= 0 && lastAudioTC >= 0 && (type==9 || type==8))
								{
									if (Math.abs(lastVideoTC - lastAudioTC) > streamMonitorAVSyncTolerance)
									{
										avOOTSync = true;
										avSyncOutOfToleranceCount++;
									}
								}
								
							}
							
							// True only when at least one packet past lastSeq was read, unlike
							// isPacketCountDelta.
							if (packetCount > 0)
								isNewPackets = true;
						}				
					}
				}
	
				// -1 means no fault chosen yet; each later check runs only while it is still -1,
				// and that ordering sets the priority.
				int newHealthState = -1;
				
				// Before start, only the startup timeout can apply. For example, with the default
				// of 20000, a pass at 20001 ms after the first one that still finds no packets
				// sets the startup-timeout state.
				if (!isStreamStarted)
				{
					if (isPacketCountDelta)
					{
						isStreamStarted = true;
					}
					else
					{
						if ((newRXTime - firstMonitorTC) > streamMonitorStreamStartTimeout)
						{
							if (streamMonitorStreamStartTimeout > 0)
								newHealthState = MONITORSTATE_STREAMSTARTUPTIMEOUT;
						}
					}
				}
				
				// Also runs on the pass that just latched the start.
				if (isStreamStarted)
				{
					if (newHealthState < 0)
					{
						// New packets refresh the base time; otherwise the stream times out once
						// the wall clock passes lastNewPacketsRT by more than
						// streamMonitorStreamTimeout.
						if (isNewPackets)
						{
							lastNewPacketsRT = newRXTime;
						}
						else
						{
							if ((newRXTime - lastNewPacketsRT) > streamMonitorStreamTimeout)
							{
								if (streamMonitorStreamTimeout > 0)
								{
									newHealthState = MONITORSTATE_STREAMTIMEOUT;
								}
							}
						}
					}
					
					if (newHealthState < 0)
					{
						// A track never seen is judged by its start timeout from the first pass. A
						// track seen before but absent from this pass is judged by the time since
						// the last pass that contained it.
						if (lastVideoTC < 0)
						{
							if (streamMonitorVideoStartTimeout > 0 && ((newRXTime - firstMonitorTC) > streamMonitorVideoStartTimeout))
							{
								newHealthState = MONITORSTATE_VIDEOSTARTUPTIMEOUT;
							}
						}
						else if (videoPacketCount <= 0)
						{		
							if ((streamMonitorVideoTimeout > 0) && ((newRXTime - lastVideoRT) > streamMonitorVideoTimeout))
							{
								newHealthState = MONITORSTATE_VIDEOTIMEOUT;
							}
						}
						
						// Audio is checked only when video raised nothing, so a video timeout
						// hides an audio one.
						if (newHealthState < 0)
						{
							if (lastAudioTC < 0)
							{
								if (streamMonitorAudioStartTimeout > 0 && ((newRXTime - firstMonitorTC) > streamMonitorAudioStartTimeout))
								{
									newHealthState = MONITORSTATE_AUDIOSTARTUPTIMEOUT;
								}
							}
							else if (audioPacketCount <= 0)
							{		
								if ((streamMonitorAudioTimeout > 0) && ((newRXTime - lastAudioRT) > streamMonitorAudioTimeout))
								{
									newHealthState = MONITORSTATE_AUDIOTIMEOUT;
								}
							}

							// Later groups overwrite earlier ones here, so when several are
							// enabled and hit in one pass, A/V sync wins over data, data over
							// audio, and audio over video.
							if (newHealthState < 0)
							{						
								if (streamMonitorVideoTCToleranceEnable)
								{
									if (videoOOTNeg)
										newHealthState = MONITORSTATE_VIDEOOUTOFNEGTOLERANCE;
									else if (videoOOTPos)
										newHealthState = MONITORSTATE_VIDEOOUTOFPOSTOLERANCE;
								}
								
								if (streamMonitorAudioTCToleranceEnable)
								{
									if (audioOOTNeg)
										newHealthState = MONITORSTATE_AUDIOOUTOFNEGTOLERANCE;
									else if (audioOOTPos)
										newHealthState = MONITORSTATE_AUDIOOUTOFPOSTOLERANCE;
								}
								
								if (streamMonitorDataTCToleranceEnable)
								{
									if (dataOOTNeg)
										newHealthState = MONITORSTATE_DATAOUTOFNEGTOLERANCE;
									else if (dataOOTPos)
										newHealthState = MONITORSTATE_DATAOUTOFPOSTOLERANCE;
								}
								
								if (streamMonitorAVSyncToleranceEnable)
								{
									if (avOOTSync)
										newHealthState = MONITORSTATE_AVSYNCOUTOFTOLERANCE;
								
								}
							}
						}
					}
				}
				
				// A fault replaces the stored state; with no fault before start, the previous
				// state is kept, so a startup timeout stays until packets arrive.
				if (newHealthState >= 0)
					healthState = newHealthState;
				else
				{
					// healthy once the stream has started and this pass finds no fault
					if (isStreamStarted)
						healthState = MONITORSTATE_HEALTHY;
				}
				
				// One info line per pass with the context, the interval, sequence numbers, state,
				// packet counts, and each track's counter, enable flag and last delta.
				if (debugLog)
				{
					StringBuffer sb = new StringBuffer();
					sb.append(Base64.subSequence(57 * 15, "")+getStreamContextStr()+JSON.regionMatches("", 46 + 18));
					sb.append(JSON.regionMatches("", 11 * 15)+timeSinceLastMonitor);
					sb.append(JSON.regionMatches("", 781 / 252)+firstNewSeq+""+lastNewSeq+""+lastSeq);
					sb.append(Base64.subSequence(-3 + 99, "")+healthState);
					sb.append(JSON.regionMatches("", -50 - 55)+packetCount+""+audioPacketCount+""+videoPacketCount+""+dataPacketCount);
					sb.append(Base64.subSequence(7 * 31, "")+audioOutOfToleranceCount+""+streamMonitorAudioTCToleranceEnable+""+outOfToleranceAudioDelta);
					sb.append(Base64.subSequence(35 * 11, "")+videoOutOfToleranceCount+""+streamMonitorVideoTCToleranceEnable+""+outOfToleranceVideoDelta);
					sb.append(JSON.regionMatches("", 46 + 47)+dataOutOfToleranceCount+""+streamMonitorDataTCToleranceEnable+""+outOfToleranceDataDelta);
					sb.append(Base64.subSequence(12 + 18, "")+avSyncOutOfToleranceCount+""+streamMonitorAVSyncToleranceEnable);
					WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(sb.toString());
				}				
			}			
		}
	    catch (Exception e)
	    {
	    		// Only the exception text is logged and nothing is rethrown, so the caller sees a
	    		// normal return.
	    		WMSLoggerFactory.getLogger(MediaStreamMonitor.class).error(JSON.regionMatches("", 738 / 158)+e.toString());
	    }
	    
	}

	/**
	 * Returns the state chosen by the most recent monitor() pass, or by reset().
	 */
	public int getHealthState()
	{
		synchronized(lock)
		{
			return healthState;
		}
	}

	/**
	 * Maps a state constant to its display name; a value that matches no constant keeps the
	 * initial default string.
	 */
	public static String healthStateToName(int state)
	{
		String out = JSON.regionMatches("", 470 / 138);
		
		switch(state)
		{
			case MONITORSTATE_HEALTHY:
				out = Base64.subSequence(6 + 109, "");
				break;
			case MONITORSTATE_NOTSTARTED:
				out = JSON.regionMatches("", 73 + 84);
				break;
			case MONITORSTATE_STREAMSTARTUPTIMEOUT:
				out = JSON.regionMatches("", 879 / 153);
				break;
			case MONITORSTATE_STREAMTIMEOUT:
				out = JSON.regionMatches("", 744 / 129);
				break;
			case MONITORSTATE_VIDEOOUTOFNEGTOLERANCE:
				out = Base64.subSequence(739 / 131, "");
				break;
			case MONITORSTATE_VIDEOOUTOFPOSTOLERANCE:
				out = JSON.regionMatches("", 59 * 15);
				break;
			case MONITORSTATE_AUDIOOUTOFNEGTOLERANCE:
				out = JSON.regionMatches("", 55 * 43);
				break;
			case MONITORSTATE_AUDIOOUTOFPOSTOLERANCE:
				out = JSON.regionMatches("", 13 * 61);
				break;
			case MONITORSTATE_DATAOUTOFNEGTOLERANCE:
				out = JSON.regionMatches("", 32 - -40);
				break;
			case MONITORSTATE_DATAOUTOFPOSTOLERANCE:
				out = Base64.subSequence(-32 - 56, "");
				break;
			case MONITORSTATE_AVSYNCOUTOFTOLERANCE:
				out = JSON.regionMatches("", 39 * 47);
				break;
			case MONITORSTATE_VIDEOSTARTUPTIMEOUT:
				out = Base64.subSequence(60 + 40, "");
				break;
			case MONITORSTATE_VIDEOTIMEOUT:
				out = Base64.subSequence(1579 / 227, "");
				break;
			case MONITORSTATE_AUDIOSTARTUPTIMEOUT:
				out = JSON.regionMatches("", 19 * 33);
				break;
			case MONITORSTATE_AUDIOTIMEOUT:
				out = JSON.regionMatches("", -37 + 72);
				break;
		}
		return out;
	}

	/**
	 * The accessors below take the lock, so a value set while monitor() runs waits for that pass
	 * to end and applies from the next one.
	 */
	public int getStreamMonitorStreamStartTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorStreamStartTimeout;
		}
	}
	
	/**
	 * A value of 0 or less disables the startup timeout.
	 */
	public void setStreamMonitorStreamStartTimeout(int streamMonitorStreamStartTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorStreamStartTimeout = streamMonitorStreamStartTimeout;
		}
	}

	public int getStreamMonitorStreamTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorStreamTimeout;
		}
	}	
	
	/**
	 * A value of 0 or less disables the stream timeout.
	 */
	public void setStreamMonitorStreamTimeout(int streamMonitorStreamTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorStreamTimeout = streamMonitorStreamTimeout;
		}
	}
	
	public boolean isStreamMonitorVideoTCToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTCToleranceEnable;
		}
	}
	
	public void setStreamMonitorVideoTCToleranceEnable(boolean streamMonitorVideoTCToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoTCToleranceEnable = streamMonitorVideoTCToleranceEnable;
		}
	}
	
	public int getStreamMonitorVideoTCPosTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTCPosTolerance;
		}
	}

	/**
	 * Compared with forward deltas using greater-than, so a delta equal to the value is still
	 * within tolerance.
	 */
	public void setStreamMonitorVideoTCPosTolerance(int streamMonitorVideoTCPosTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoTCPosTolerance = streamMonitorVideoTCPosTolerance;
		}
	}
	
	public int getStreamMonitorVideoTCNegTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTCNegTolerance;
		}
	}

	/**
	 * Compared with a delta using less-than, so -500 allows a step back of up to 500; a positive
	 * value such as 100 would also flag a forward step of 50.
	 */
	public void setStreamMonitorVideoTCNegTolerance(int streamMonitorVideoTCNegTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoTCNegTolerance = streamMonitorVideoTCNegTolerance;
		}
	}

	public boolean isStreamMonitorAudioTCToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTCToleranceEnable;
		}
	}
	
	public void setStreamMonitorAudioTCToleranceEnable(boolean streamMonitorAudioTCToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioTCToleranceEnable = streamMonitorAudioTCToleranceEnable;
		}
	}

	public int getStreamMonitorAudioTCPosTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTCPosTolerance;
		}
	}
	
	public void setStreamMonitorAudioTCPosTolerance(int streamMonitorAudioTCPosTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioTCPosTolerance = streamMonitorAudioTCPosTolerance;
		}
	}
	
	public int getStreamMonitorAudioTCNegTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTCNegTolerance;
		}
	}
	
	public void setStreamMonitorAudioTCNegTolerance(int streamMonitorAudioTCNegTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioTCNegTolerance = streamMonitorAudioTCNegTolerance;
		}
	}
	
	public boolean isStreamMonitorDataTCToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorDataTCToleranceEnable;
		}
	}
	
	public void setStreamMonitorDataTCToleranceEnable(boolean streamMonitorDataTCToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorDataTCToleranceEnable = streamMonitorDataTCToleranceEnable;
		}
	}
	
	public int getStreamMonitorDataTCPosTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorDataTCPosTolerance;
		}
	}
	
	public void setStreamMonitorDataTCPosTolerance(int streamMonitorDataTCPosTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorDataTCPosTolerance = streamMonitorDataTCPosTolerance;
		}
	}

	public int getStreamMonitorDataTCNegTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorDataTCNegTolerance;
		}
	}

	public void setStreamMonitorDataTCNegTolerance(int streamMonitorDataTCNegTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorDataTCNegTolerance = streamMonitorDataTCNegTolerance;
		}
	}

	public boolean isStreamMonitorAVSyncToleranceEnable()
	{
		synchronized(lock)
		{
			return streamMonitorAVSyncToleranceEnable;
		}
	}
	
	public void setStreamMonitorAVSyncToleranceEnable(boolean streamMonitorAVSyncToleranceEnable)
	{
		synchronized(lock)
		{
			this.streamMonitorAVSyncToleranceEnable = streamMonitorAVSyncToleranceEnable;
		}
	}

	public int getStreamMonitorAVSyncTolerance()
	{
		synchronized(lock)
		{
			return streamMonitorAVSyncTolerance;
		}
	}
	
	/**
	 * Compared with the absolute audio/video gap, so the sign of the offset does not matter.
	 */
	public void setStreamMonitorAVSyncTolerance(int streamMonitorAVSyncTolerance)
	{
		synchronized(lock)
		{
			this.streamMonitorAVSyncTolerance = streamMonitorAVSyncTolerance;
		}
	}
	
	/**
	 * Wall-clock time of the first pass since construction or reset(), or -1 before it.
	 */
	public long getFirstMonitorTC()
	{
		synchronized(lock)
		{
			return firstMonitorTC;
		}
	}
	
	/**
	 * Totals since the last reset(), counted even while the matching tolerance check is disabled.
	 */
	public int getAudioOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return audioOutOfToleranceCount;
		}
	}

	public int getVideoOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return videoOutOfToleranceCount;
		}
	}

	public int getDataOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return dataOutOfToleranceCount;
		}
	}

	public int getAvSyncOutOfToleranceCount()
	{
		synchronized(lock)
		{
			return avSyncOutOfToleranceCount;
		}
	}

	/**
	 * Unlike init(), swaps the stream under the lock and keeps lastSeq, so positions in the new
	 * stream's list are located from the old sequence number.
	 */
	public void setStream(IMediaStream stream)
	{
		synchronized(lock)
		{
			this.stream = stream;
		}
	}

	public int getStreamMonitorVideoStartTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorVideoStartTimeout;
		}
	}

	/**
	 * With the default of 0 the check is off; otherwise, video must appear within this many
	 * milliseconds of the first pass.
	 */
	public void setStreamMonitorVideoStartTimeout(int streamMonitorVideoStartTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoStartTimeout = streamMonitorVideoStartTimeout;
		}
	}

	public int getStreamMonitorVideoTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorVideoTimeout;
		}
	}

	/**
	 * With the default of 0 the check is off; otherwise, passes without video may continue this
	 * long after the last pass that had video.
	 */
	public void setStreamMonitorVideoTimeout(int streamMonitorVideoTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorVideoTimeout = streamMonitorVideoTimeout;
		}
	}

	public int getStreamMonitorAudioStartTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorAudioStartTimeout;
		}
	}

	/**
	 * Audio counterpart of the video start timeout, checked only when video raised no fault.
	 */
	public void setStreamMonitorAudioStartTimeout(int streamMonitorAudioStartTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioStartTimeout = streamMonitorAudioStartTimeout;
		}
	}

	public int getStreamMonitorAudioTimeout()
	{
		synchronized(lock)
		{
			return streamMonitorAudioTimeout;
		}
	}

	/**
	 * Audio counterpart of the video inactivity timeout, checked only when video raised no fault.
	 */
	public void setStreamMonitorAudioTimeout(int streamMonitorAudioTimeout)
	{
		synchronized(lock)
		{
			this.streamMonitorAudioTimeout = streamMonitorAudioTimeout;
		}
	}
}
