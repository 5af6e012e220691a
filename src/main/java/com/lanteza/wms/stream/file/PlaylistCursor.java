/*
 * Holds one file player's mutable play state as plain fields that a media reader reads and sets,
 * with a few methods that derive or update values together. reset() clears the state tied to the
 * current file but leaves the timecodes, the start and seek positions and the send counters, so
 * these carry across files. The write control and write results are created together and share one
 * results object, so clearing either clears the results of the pass. Only the three pass flags are
 * volatile; the rest has no locking.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The play state of a file player that its media reader reads and updates while writing packets: timecodes sent,
 * the seek in progress, which packets must carry absolute timecodes, the codec configuration last sent, and the
 * write control and results of the current pass.
 *
 * A pass of the reader runs between enterReader() and leaveReader(); setInterruptPlay() during a pass, or a seek
 * in progress, makes isBreakLoop() true so that the reader stops writing.
 */
public class PlaylistCursor
{
	/**
	 * Shared with writeControl, which resets this same object at the start of each pass.
	 */
	private PlaylistReaderWriteResults writeResults = new PlaylistReaderWriteResults();
	private PlaylistWriteControl writeControl = new PlaylistWriteControl(writeResults);

	/**
	 * Volatile, so a flag set on one thread is seen by the reader loop on another without locking.
	 */
	private volatile boolean inReader = false;
	private volatile boolean interruptPlay = false;
	private volatile boolean seeking = false;

	/**
	 * The playlist item being read; reset keeps it.
	 */
	private PlaylistNode node = null;
	private FastPlaySettings fastPlaySettings = null;

	/**
	 * firstStream and playlistReset are not changed by reset; only their setters change them.
	 */
	private boolean firstStream = true;
	private boolean playlistReset = false;
	private boolean startPlaying = false;
	private boolean fillBuffer = false;
	private boolean delayedFillBuffer = false;
	private boolean waitForKeyFrame = false;

	/**
	 * True at start as well as after each reset.
	 */
	private boolean sendAbsAudioTC = true;
	private boolean sendAbsVideoTC = true;
	private boolean sendAbsBroadcastTC = true;

	/**
	 * The last timecodes written; reset keeps them, so they run on across files.
	 */
	private long lastTC = 0;
	private long lastAudioTC = 0;
	private long lastVideoTC = 0;
	private long lastBroadcastTC = 0;
	private long lastVideoFastTC = 0;
	private long forceVideoTC = -1;
	private boolean lastAudioWasZero = false;

	/**
	 * Start and end of the play range; startTC and startTCOffset survive reset, while endTC
	 * returns to -1.
	 */
	private long startTC = 0;
	private long startTCOffset = 0;
	private long endTC = -1;
	private long realStartTC = 0;
	private long realStartTime = 0;

	private int seekType = 0;
	private List<Integer> seekTypes = new ArrayList<Integer>();
	/**
	 * Both seek targets start at 1 and are not touched by reset.
	 */
	private int seekTarget = 1;
	private int seekVideoTarget = 1;
	private long seekReqLocation = 0;
	private long seekResLocation = 0;
	private IMediaReaderStreamPosition seekVideoStreamPos = null;
	/**
	 * Cleared by reset, unlike seekVideoStreamPos, which outlives a file change.
	 */
	private IMediaReaderStreamPosition seekStartStreamPos = null;

	private int lastSendBufferTime = 0;
	private int sendSeqCount = 0;

	/**
	 * -1 until a description is set, and again after resetSampleDesc.
	 */
	private long audioSampleDesc = -1;
	private long videoSampleDesc = -1;
	private byte[] lastAudioCodecConfig = null;
	private byte[] lastVideoCodecConfig = null;
	private boolean videoCanDFrame = true;
	private boolean videoCanPFrame = true;

	private long audioPacketCount = 0;
	private long videoPacketCount = 0;
	private long dataPacketCount = 0;

	public PlaylistWriteControl getWriteControl()
	{
		return writeControl;
	}

	public PlaylistReaderWriteResults getWriteResults()
	{
		return writeResults;
	}

	// per file state: the next packets of each type carry absolute timecodes and the codec configuration is sent again
	public void reset()
	{
		startPlaying = false;
		fillBuffer = false;
		delayedFillBuffer = false;
		waitForKeyFrame = false;
		sendAbsAudioTC = true;
		sendAbsVideoTC = true;
		sendAbsBroadcastTC = true;
		forceVideoTC = -1;
		lastVideoFastTC = 0;
		lastAudioWasZero = false;
		endTC = -1;
		seekStartStreamPos = null;
		videoCanDFrame = true;
		videoCanPFrame = true;
		// Clears the sample descriptions and codec configurations as well, so the next
		// configuration compares as new.
		resetSampleDesc();
		resetPacketCounts();
		// Clears the pass results directly; the write control's limit and audio skip are left as
		// they are.
		writeResults.reset();
	}

	public void enterReader()
	{
		// The interrupt is cleared before the pass is marked as running, so an interrupt requested
		// once the pass has started is not wiped out.
		interruptPlay = false;
		inReader = true;
	}

	public void leaveReader()
	{
		// The pass is marked as finished before the interrupt is cleared, so a late
		// setInterruptPlay finds inReader false and leaves nothing behind for the next pass.
		inReader = false;
		interruptPlay = false;
	}

	// stops the pass of the reader that is writing now; outside a pass there is nothing to stop
	public void setInterruptPlay()
	{
		if (inReader)
			interruptPlay = true;
	}

	public boolean isBreakLoop()
	{
		// A seek stops writing whether or not a pass is running, while an interrupt exists only
		// within one.
		return seeking || interruptPlay;
	}

	public void setSeeking(boolean seeking)
	{
		this.seeking = seeking;
	}

	public PlaylistNode getNode()
	{
		return node;
	}

	public void setNode(PlaylistNode node)
	{
		this.node = node;
	}

	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}

	public boolean isFirstStream()
	{
		return firstStream;
	}

	public void setFirstStream(boolean firstStream)
	{
		this.firstStream = firstStream;
	}

	public boolean isPlaylistReset()
	{
		return playlistReset;
	}

	public void setPlaylistReset(boolean playlistReset)
	{
		this.playlistReset = playlistReset;
	}

	public boolean isStartPlaying()
	{
		return startPlaying;
	}

	public void setStartPlaying(boolean startPlaying)
	{
		this.startPlaying = startPlaying;
	}

	public boolean isFillBuffer()
	{
		return fillBuffer;
	}

	public void setFillBuffer(boolean fillBuffer)
	{
		this.fillBuffer = fillBuffer;
	}

	public boolean isDelayedFillBuffer()
	{
		return delayedFillBuffer;
	}

	public void setDelayedFillBuffer(boolean delayedFillBuffer)
	{
		this.delayedFillBuffer = delayedFillBuffer;
	}

	public boolean isWaitForKeyFrame()
	{
		return waitForKeyFrame;
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		this.waitForKeyFrame = waitForKeyFrame;
	}

	public boolean isSendAbsAudioTC()
	{
		return sendAbsAudioTC;
	}

	public void setSendAbsAudioTC(boolean sendAbsAudioTC)
	{
		this.sendAbsAudioTC = sendAbsAudioTC;
	}

	public boolean isSendAbsVideoTC()
	{
		return sendAbsVideoTC;
	}

	public void setSendAbsVideoTC(boolean sendAbsVideoTC)
	{
		this.sendAbsVideoTC = sendAbsVideoTC;
	}

	public boolean isSendAbsBroadcastTC()
	{
		return sendAbsBroadcastTC;
	}

	public void setSendAbsBroadcastTC(boolean sendAbsBroadcastTC)
	{
		this.sendAbsBroadcastTC = sendAbsBroadcastTC;
	}

	// the latest timecode written of any type
	public long getLastTC()
	{
		return lastTC;
	}

	public void setLastTC(long lastTC)
	{
		this.lastTC = lastTC;
	}

	public long getLastAudioTC()
	{
		return lastAudioTC;
	}

	public void setLastAudioTC(long lastAudioTC)
	{
		this.lastAudioTC = lastAudioTC;
		// lastTC only moves forward here: an audio timecode of 500 after a video one of 800 leaves
		// lastTC at 800.
		if (lastAudioTC > lastTC)
			lastTC = lastAudioTC;
	}

	public long getLastVideoTC()
	{
		return lastVideoTC;
	}

	public void setLastVideoTC(long lastVideoTC)
	{
		this.lastVideoTC = lastVideoTC;
		// As for audio, so lastTC holds the greatest audio or video timecode written.
		if (lastVideoTC > lastTC)
			lastTC = lastVideoTC;
	}

	public long getLastBroadcastTC()
	{
		return lastBroadcastTC;
	}

	public void setLastBroadcastTC(long lastBroadcastTC)
	{
		// Broadcast timecodes do not feed lastTC.
		this.lastBroadcastTC = lastBroadcastTC;
	}

	public long getLastVideoFastTC()
	{
		return lastVideoFastTC;
	}

	public void setLastVideoFastTC(long lastVideoFastTC)
	{
		this.lastVideoFastTC = lastVideoFastTC;
	}

	public void incLastVideoFastTC(long delta)
	{
		// Advances the timecode that getLastTCAdj reports during fast play.
		this.lastVideoFastTC += delta;
	}

	// a file timecode on the play timeline: in fast play the distance from the fast play start shrinks by the multiplier
	public long calcTCAdj(long timecode)
	{
		// Without usable fast play settings, the file timecode is already on the play timeline.
		if (fastPlaySettings == null || fastPlaySettings.getMultiplier() <= 0)
			return timecode;
		long fastStartTC = fastPlaySettings.getStartTC();
		// Example: start 1000, multiplier 4 and timecode 9000 give 1000 + 8000 / 4 = 3000; because
		// the distance is absolute, timecode 600 maps to 1000 + 100 = 1100, after the start.
		return fastStartTC + Math.round(Math.abs(timecode - fastStartTC) / fastPlaySettings.getMultiplier());
	}

	// the latest timecode written on the play timeline
	public long getLastTCAdj()
	{
		// Any fast play settings, even with a multiplier of 0, switch to the fast play timecode,
		// which only setLastVideoFastTC and incLastVideoFastTC move.
		if (fastPlaySettings != null)
			return lastVideoFastTC;
		return lastTC;
	}

	public long getForceVideoTC()
	{
		return forceVideoTC;
	}

	public void setForceVideoTC(long forceVideoTC)
	{
		this.forceVideoTC = forceVideoTC;
	}

	public void setLastAudioWasZero(boolean lastAudioWasZero)
	{
		this.lastAudioWasZero = lastAudioWasZero;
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

	public long getEndTC()
	{
		return endTC;
	}

	public void setEndTC(long endTC)
	{
		this.endTC = endTC;
	}

	public void setRealStartTC(long realStartTC)
	{
		this.realStartTC = realStartTC;
	}

	public long getRealStartTime()
	{
		return realStartTime;
	}

	public void setRealStartTime(long realStartTime)
	{
		this.realStartTime = realStartTime;
	}

	public int getSeekType()
	{
		return seekType;
	}

	public void setSeekType(int seekType)
	{
		this.seekType = seekType;
	}

	/**
	 * Types accumulate in call order, duplicates kept, until clearSeekTypes; reset leaves them.
	 */
	public void addSeekType(int seekType)
	{
		seekTypes.add(Integer.valueOf(seekType));
	}

	public List<Integer> getSeekTypes()
	{
		// A copy, so the caller may keep it while the cursor's list changes.
		return new ArrayList<Integer>(seekTypes);
	}

	public void clearSeekTypes()
	{
		seekTypes.clear();
	}

	public int getSeekTarget()
	{
		return seekTarget;
	}

	public void setSeekTarget(int seekTarget)
	{
		this.seekTarget = seekTarget;
	}

	public int getSeekVideoTarget()
	{
		return seekVideoTarget;
	}

	public void setSeekVideoTarget(int seekVideoTarget)
	{
		this.seekVideoTarget = seekVideoTarget;
	}

	public long getSeekReqLocation()
	{
		return seekReqLocation;
	}

	public void setSeekReqLocation(long seekReqLocation)
	{
		this.seekReqLocation = seekReqLocation;
	}

	public long getSeekResLocation()
	{
		return seekResLocation;
	}

	public void setSeekResLocation(long seekResLocation)
	{
		this.seekResLocation = seekResLocation;
	}

	public IMediaReaderStreamPosition getSeekVideoStreamPos()
	{
		return seekVideoStreamPos;
	}

	public void setSeekVideoStreamPos(IMediaReaderStreamPosition seekVideoStreamPos)
	{
		this.seekVideoStreamPos = seekVideoStreamPos;
	}

	public IMediaReaderStreamPosition getSeekStartStreamPos()
	{
		return seekStartStreamPos;
	}

	public void setSeekStartStreamPos(IMediaReaderStreamPosition seekStartStreamPos)
	{
		this.seekStartStreamPos = seekStartStreamPos;
	}

	public int getLastSendBufferTime()
	{
		return lastSendBufferTime;
	}

	public void setLastSendBufferTime(int lastSendBufferTime)
	{
		this.lastSendBufferTime = lastSendBufferTime;
	}

	public int getSendSeqCount()
	{
		return sendSeqCount;
	}

	public void setSendSeqCount(int sendSeqCount)
	{
		this.sendSeqCount = sendSeqCount;
	}

	public void incSendSeqCount()
	{
		// reset leaves the send counter and the last buffer time as they are.
		sendSeqCount++;
	}

	public long getAudioSampleDesc()
	{
		return audioSampleDesc;
	}

	public void setAudioSampleDesc(long audioSampleDesc)
	{
		this.audioSampleDesc = audioSampleDesc;
	}

	public long getVideoSampleDesc()
	{
		return videoSampleDesc;
	}

	public void setVideoSampleDesc(long videoSampleDesc)
	{
		this.videoSampleDesc = videoSampleDesc;
	}

	// forget the sample descriptions and codec configurations sent, so that the next ones are sent again
	public void resetSampleDesc()
	{
		audioSampleDesc = -1;
		videoSampleDesc = -1;
		lastAudioCodecConfig = null;
		lastVideoCodecConfig = null;
	}

	public void setLastAudioCodecConfig(byte[] lastAudioCodecConfig)
	{
		this.lastAudioCodecConfig = lastAudioCodecConfig;
	}

	public void setLastVideoCodecConfig(byte[] lastVideoCodecConfig)
	{
		this.lastVideoCodecConfig = lastVideoCodecConfig;
	}

	// true when the configuration equals the one last sent; either way it becomes the one last sent
	public boolean compareAndSetAudioCodecConfig(byte[] codecConfig)
	{
		// With nothing stored the answer is false even for a null argument; for example, last
		// {1,2} and new {1,2} give true, new {1,3} gives false, and null after {1,2} gives false
		// and stores null.
		boolean same = lastAudioCodecConfig != null && Arrays.equals(lastAudioCodecConfig, codecConfig);
		lastAudioCodecConfig = codecConfig;
		return same;
	}

	public boolean compareAndSetVideoCodecConfig(byte[] codecConfig)
	{
		boolean same = lastVideoCodecConfig != null && Arrays.equals(lastVideoCodecConfig, codecConfig);
		// Same rule for video, kept apart from audio.
		lastVideoCodecConfig = codecConfig;
		return same;
	}

	public void setVideoCanDFrame(boolean videoCanDFrame)
	{
		this.videoCanDFrame = videoCanDFrame;
	}

	public void setVideoCanPFrame(boolean videoCanPFrame)
	{
		this.videoCanPFrame = videoCanPFrame;
	}

	/**
	 * Per-file counts that reset clears; they are separate from the pass counts in writeResults.
	 */
	public void incAudioPacketCount()
	{
		audioPacketCount++;
	}

	public void incVideoPacketCount()
	{
		videoPacketCount++;
	}

	public void incDataPacketCount()
	{
		dataPacketCount++;
	}

	public void resetPacketCounts()
	{
		audioPacketCount = 0;
		videoPacketCount = 0;
		dataPacketCount = 0;
	}
}
