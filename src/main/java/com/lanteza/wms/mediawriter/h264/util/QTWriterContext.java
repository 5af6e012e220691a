/*
 * Holds the state shared while one movie file is written: the brand strings, the movie timescale,
 * a creation time counted from 1904, the tracks, a temporary output file, and the offsets and
 * duration read back when appending to an existing file. Tracks report each packet's timestamp,
 * already converted to the movie timescale, to addPacket. Once the time since the current chunk
 * began reaches chunkDuration, every track writes its queued packets as one chunk. A final
 * flush(out) writes the last chunks and closes each track's sample tables. pushStartLoc and
 * popStartLoc must be called in matching last-in, first-out pairs.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class QTWriterContext
{	
	/**
	 * Equals 2^32, one more than the largest value an unsigned 32-bit field can hold.
	 */
	public static final long MAXVERSIONZERO_VALUE = 4294967296L;
	
	/**
	 * A 64-byte scratch buffer. getWorkBuffer returns this same array on every call, so data left
	 * in it by one caller can be overwritten by the next.
	 */
	private byte[] workBuffer = new byte[64];
	
	private String majorBrand = Base64.subSequence(46 - 63, "");
	private int majorBrandVersion = 0;
	/**
	 * getCompatibleBrands returns this array itself rather than a copy, so a caller that changes
	 * it changes the brands held here.
	 */
	private String compatibleBrands[] = {JSON.regionMatches("luhe", 868 / 165), JSON.regionMatches("", 17 * 47), JSON.regionMatches("", 502 / 99)};
	/**
	 * tracksByType and tracks are updated together. If addTrack is given a type that already
	 * exists, the map entry is replaced but the list keeps both tracks.
	 */
	private Map<Integer, QTWriterContextTrack> tracksByType = new HashMap<Integer, QTWriterContextTrack>();
	private List<QTWriterContextTrack> tracks = new ArrayList<QTWriterContextTrack>();
	/**
	 * Stack.pop throws EmptyStackException when popStartLoc is called more times than
	 * pushStartLoc.
	 */
	private Stack<Long> startLocStack = new Stack<Long>();
	
	private long timescale = 90000L;
	private long creationTime = 0;
	private long mdatLocation = -1L;
	/**
	 * Stays -1 until the first packet arrives, and then holds the movie-timescale time at which
	 * the current chunk began.
	 */
	private long lastChunkTime = -1L;
	/**
	 * Set once from the initial timescale of 90000, so a chunk spans 90000 units; setTimescale
	 * does not change it.
	 */
	private long chunkDuration = timescale;	
	
	private RandomAccessFile tmpOut = null;
	
	private boolean append = false;
	
	private QTWriterTmpItem moovAtomTmpItem = null;
	private long mdatAppendOffset = -1L;
	private QTAtom mdatAppendAtom = null;
	private long moovAppendOffset = -1L;
	private long appendDuration = 0;
	
	private boolean debugLog = false;
	private String outPath = "";
	
	private int highestAtomVersion = 0;
	
	public QTWriterContext()
	{
		debugLog = WMSLoggerFactory.getLogger(QTWriterContext.class).isDebugEnabled();
		
		creationTime = new Date().getTime();
		// Milliseconds are divided down to seconds, then 2082844800 is added, which is the number
		// of seconds from 1904 to 1970. For example, 1,000,000,000,000 ms becomes 1,000,000,000 s,
		// which gives 3,082,844,800.
		creationTime = (int)(creationTime/1000) + 2082844800L;	// the creation date in seconds since 1904
	}
	
	public void updateHighestAtomVersion(int version)
	{
		// Only a larger version replaces the stored one, so this field holds the highest version
		// reported so far.
		if (version > highestAtomVersion)
			highestAtomVersion = version;
	}
	
	public void setIsAppend(boolean append)
	{
		this.append = append;
	}
	
	public boolean isAppend()
	{
		return append;
	}

	public void setTmpOut(RandomAccessFile tmpOut)
	{
		this.tmpOut = tmpOut;
	}

	public RandomAccessFile getTmpOut()
	{
		return tmpOut;
	}


	public long getTime()	// the creation date in seconds
	{
		return creationTime;
	}
	
	public byte[] getWorkBuffer()
	{
		return workBuffer;
	}
	
	public String[] getCompatibleBrands()
	{
		return compatibleBrands;
	}

	public String getMajorBrand()
	{
		return majorBrand;
	}
	
	public int getMajorBrandVersion()
	{
		return majorBrandVersion;
	}
	
	public QTWriterContextTrack getVideoTrack()
	{
		return getTrack(QTWriterContextTrack.TRACK_VIDEO);
	}
	
	public QTWriterContextTrack getAudioTrack()
	{
		return getTrack(QTWriterContextTrack.TRACK_AUDIO);
	}
	
	public QTWriterContextTrack getDataTrack()
	{
		return getTrack(QTWriterContextTrack.TRACK_DATA);
	}
	
	public List<QTWriterContextTrack> getTracks()
	{
		// Returns a copy, so callers cannot add tracks to or remove tracks from the context
		// through it.
		return new ArrayList<QTWriterContextTrack>(tracks);
	}
	
	public void addTrack(QTWriterContextTrack track)
	{
		Integer trackType = new Integer(track.getTrackType());
		tracksByType.put(trackType, track);
		tracks.add(track);
	}

	public QTWriterContextTrack getTrack(int trackType)
	{
		Integer inttrackType = new Integer(trackType);
		// Looking up a type that has no track creates one, registers it in both collections and
		// returns it, so this method never returns null.
		QTWriterContextTrack track = tracksByType.get(inttrackType);
		if (track == null)
		{
			track = new QTWriterContextTrack(this, trackType);
			tracksByType.put(inttrackType, track);
			tracks.add(track);
		}
		
		return track;
	}
	
	public void addPacket(RandomAccessFile out, long packetSize, long timecode)
	{
		// The first packet opens the first chunk at its own timecode.
		if (lastChunkTime < 0)
			lastChunkTime = timecode;
			
		// For example, with chunkDuration 90000, a chunk opened at 0 is closed by the first packet
		// at 90000 or later. Tracks write their queued packets without closing their tables, and
		// the next chunk opens at that packet's time.
		if ((timecode - lastChunkTime) >= chunkDuration)
		{
			flush(out, false);
			lastChunkTime = timecode;
		}
	}
	
	public void flush(RandomAccessFile out)
	{
		flush(out, true);
	}
	
	public void flush(RandomAccessFile out, boolean trackUpdates)
	{
		// HashMap iteration order decides which track's chunk is written to the file first.
		for(QTWriterContextTrack track : tracksByType.values())
			track.flush(out, trackUpdates);
	}
	
	public void pushStartLoc(long loc)
	{
		startLocStack.push(loc);
	}
	
	public long popStartLoc()
	{
		return startLocStack.pop().longValue();
	}

	/**
	 * Movie time scale - A time value that indicates the time scale for this movie—the number of time units that pass per second in its time coordinate system. 
	 * A time coordinate system that measures time in sixtieths of a second, for example, has a time scale of 60.
	 */
	public long getTimescale()
	{
		return timescale;
	}
	
	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}
	
	public long getDuration()
	{
		long duration = 0;
		// The movie duration is the longest track duration, with each track's duration converted
		// to the movie timescale.
		for(QTWriterContextTrack track : tracksByType.values())
		{
			long trackDuration = track.getDuration(timescale);
			if (trackDuration > duration)
				duration = trackDuration;
		}
		
		return duration;
	}
	
	public int getNextTrackId()
	{
		// IDs follow from the number of distinct track types, so the first track gets 1 and the
		// second gets 2.
		return tracksByType.size() + 1;
	}

	public long getMdatLocation()
	{
		return mdatLocation;
	}

	public void setMdatLocation(long mdatLocation)
	{
		this.mdatLocation = mdatLocation;
	}

	public QTWriterTmpItem getMoovAtomTmpItem()
	{
		return moovAtomTmpItem;
	}

	public void setMoovAtomTmpItem(QTWriterTmpItem moovAtomTmpItem)
	{
		this.moovAtomTmpItem = moovAtomTmpItem;
	}
	
	public long getMdatAppendOffset()
	{
		return mdatAppendOffset;
	}
	
	public void setMdatAppendOffset(long mdatAppendOffset)
	{
		this.mdatAppendOffset = mdatAppendOffset;
	}

	public long getMoovAppendOffset()
	{
		return moovAppendOffset;
	}
	
	public void setMoovAppendOffset(long moovAppendOffset)
	{
		this.moovAppendOffset = moovAppendOffset;
	}	
	
	public boolean isAppendLoaded()
	{
		// True only after both offsets have been set from their initial -1.
		return (moovAppendOffset != -1L && mdatAppendOffset != -1L);
	}
	
	public boolean isMoovAboveMDat()
	{
		// True when the moov atom of the existing file lies before its mdat atom.
		return (moovAppendOffset != -1L && mdatAppendOffset != -1L && moovAppendOffset < mdatAppendOffset);
	}
	
	public long getAppendDuration()
	{
		return appendDuration;
	}
	
	public long getAppendDurationMillis()
	{
		if (timescale != 0)
			return appendDuration*1000/timescale;
		return 0;
	}
	
	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	public QTAtom getMdatAppendAtom()
	{
		return mdatAppendAtom;
	}

	public void setMdatAppendAtom(QTAtom mdatAppendAtom)
	{
		this.mdatAppendAtom = mdatAppendAtom;
	}
	
	public boolean isDebugLog()
	{
		return debugLog;
	}

	public String getOutPath()
	{
		return outPath;
	}

	public void setOutPath(String outPath)
	{
		this.outPath = outPath;
	}

	public int getHighestAtomVersion()
	{
		return highestAtomVersion;
	}
}
