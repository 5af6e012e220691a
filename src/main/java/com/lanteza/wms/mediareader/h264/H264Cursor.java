/*
 * Each track keeps its own cursor and at-end flag. No current sample is stored: every getter
 * recomputes it by comparing the live track cursors, and moving advances only that one track.
 * Seeks go through each track's set*Sample method. getCurrentPosition and setCurrentPosition save
 * and restore the samples and flags of all three tracks together.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.IQTMediaCursor;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

/**
 * Walks the samples of an MP4 file's video, audio and data track together, one sample at a time: the
 * current sample is the one with the earliest decode time of the tracks not at their end (cursor type 2)
 * or the one first in the file (cursor type 1). At equal times data goes first, then video, then audio.
 * Types are the FLV ones: 9 video, 8 audio, 18 data.
 */
public class H264Cursor
{
	public static final int TYPE_VIDEO = 9;
	public static final int TYPE_AUDIO = 8;
	public static final int TYPE_DATA = 18;

	public static final int CURSORTYPE_FILEORDER = 1;
	public static final int CURSORTYPE_TIMEORDER = 2;

	/**
	 * A cursor is null when its track was not given, and every method checks for null before using
	 * it.
	 */
	public IQTMediaCursor vCursor = null;
	public IQTMediaCursor aCursor = null;
	public IQTMediaCursor dCursor = null;

	public QTAtomtrak videoTrackAtom = null;
	public QTAtomtrak audioTrackAtom = null;
	public QTAtomtrak dataTrackAtom = null;

	/**
	 * The flags start true, and the constructor sets them from each track's first sample. A track
	 * whose flag is true is skipped by currentCursor.
	 */
	protected boolean videoAtEnd = true;
	protected boolean audioAtEnd = true;
	protected boolean dataAtEnd = true;

	/**
	 * Passed down to each track cursor and also used by isBefore.
	 */
	protected int cursorType = CURSORTYPE_TIMEORDER;

	public H264Cursor(QTAtomtrak videoTrack, QTAtomtrak audioTrack, QTAtomtrak dataTrack)
	{
		this(videoTrack, audioTrack, dataTrack, CURSORTYPE_TIMEORDER);
	}

	public H264Cursor(QTAtomtrak videoTrack, QTAtomtrak audioTrack, QTAtomtrak dataTrack, int cursorType)
	{
		this.cursorType = cursorType;
		this.videoTrackAtom = videoTrack;
		this.audioTrackAtom = audioTrack;
		this.dataTrackAtom = dataTrack;
		if (videoTrack != null)
			vCursor = createCursor(videoTrack);
		if (audioTrack != null)
			aCursor = createCursor(audioTrack);
		if (dataTrack != null)
			dCursor = createCursor(dataTrack);
		// A track whose first sample is not valid is treated as ended from the start.
		videoAtEnd = !isTrackValid(vCursor);
		audioAtEnd = !isTrackValid(aCursor);
		dataAtEnd = !isTrackValid(dCursor);
	}

	protected IQTMediaCursor createCursor(QTAtomtrak track)
	{
		// Protected so a subclass can supply another cursor, and the cursor type is set before the
		// cursor is used.
		QTMediaCursor trackCursor = new QTMediaCursor(track);
		trackCursor.setCursorType(cursorType);
		return trackCursor;
	}

	private static boolean isTrackValid(IQTMediaCursor trackCursor)
	{
		// A track counts as valid when its cursor's current sample passes isSampleValid.
		return trackCursor != null && trackCursor.isSampleValid(trackCursor.getSample());
	}

	// the track cursor of the current sample, null when every track is at its end
	protected IQTMediaCursor currentCursor()
	{
		IQTMediaCursor current = null;
		// The array order sets the tie-break. A later entry replaces the current one only when it
		// is strictly before it, so on equal times data beats video and video beats audio.
		IQTMediaCursor[] order = {dCursor, vCursor, aCursor};
		// A null cursor counts as ended, so a null entry is never picked as current.
		boolean[] atEnd = {dataAtEnd || dCursor == null, videoAtEnd || vCursor == null, audioAtEnd || aCursor == null};
		for (int i = 0; i < order.length; i++)
		{
			if (atEnd[i])
				continue;
			if (current == null || isBefore(order[i], current))
				current = order[i];
		}
		return current;
	}

	private boolean isBefore(IQTMediaCursor a, IQTMediaCursor b)
	{
		// File order compares file offsets only when both are 0 or more and otherwise falls back
		// to time; for example, offsets 5000 and -1 are compared by time.
		if (cursorType == CURSORTYPE_FILEORDER)
		{
			long la = a.getFileLoc();
			long lb = b.getFileLoc();
			if (la >= 0 && lb >= 0)
				return la < lb;
		}
		// The strict less-than keeps the earlier array entry on a tie.
		return a.getTimeSL() < b.getTimeSL();
	}

	/**
	 * Returns 0 when every track has ended.
	 */
	public int getCurrentType()
	{
		IQTMediaCursor current = currentCursor();
		if (current == null)
			return 0;
		// Anything that is neither video nor audio must be the data cursor, since currentCursor
		// only returns one of the three.
		if (current == vCursor)
			return TYPE_VIDEO;
		if (current == aCursor)
			return TYPE_AUDIO;
		return TYPE_DATA;
	}

	public boolean isAtEnd()
	{
		return currentCursor() == null;
	}

	/**
	 * When all tracks have ended, the getters below return fixed values: -1 for the sample and
	 * file location, 0 for times, sizes and sample descriptions, and false for key frames.
	 */
	public long getSample()
	{
		IQTMediaCursor current = currentCursor();
		return current == null ? -1 : current.getSample();
	}

	public long getTimeMillis()
	{
		IQTMediaCursor current = currentCursor();
		return current == null ? 0 : current.getTimeMillis();
	}

	public long getTimeScaled(int scale)
	{
		IQTMediaCursor current = currentCursor();
		return current == null ? 0 : current.getTimeScaled(scale);
	}

	public long getFileLoc()
	{
		IQTMediaCursor current = currentCursor();
		return current == null ? -1 : current.getFileLoc();
	}

	public long getSize()
	{
		IQTMediaCursor current = currentCursor();
		return current == null ? 0 : current.getSize();
	}

	public long getSampleDesc()
	{
		IQTMediaCursor current = currentCursor();
		return current == null ? 0 : current.getSampleDesc();
	}

	public boolean isKeyFrame()
	{
		IQTMediaCursor current = currentCursor();
		return current != null && current.isKeyFrame();
	}

	// composition time offset of the current sample, video only
	public int getCTTSMillis()
	{
		IQTMediaCursor current = currentCursor();
		if (current == null || current != vCursor)
			return 0;
		return current.getCTTSMillis();
	}

	/**
	 * Only the current track advances. The next currentCursor call may then pick another track,
	 * which is how the tracks interleave.
	 */
	public void moveNextSample()
	{
		IQTMediaCursor current = currentCursor();
		if (current == null)
			return;
		boolean valid = current.moveNextSample();
		// A failed move marks that track as ended, so it drops out of later picks.
		if (!valid)
			setAtEnd(current);
	}

	/**
	 * Steps back in the current track only. The track picked is still the one whose pending sample
	 * comes earliest, not the latest one, and a failed move ends the track just as moving forward
	 * does.
	 */
	public void movePrevSample()
	{
		IQTMediaCursor current = currentCursor();
		if (current == null)
			return;
		boolean valid = current.movePrevSample();
		if (!valid)
			setAtEnd(current);
	}

	private void setAtEnd(IQTMediaCursor trackCursor)
	{
		if (trackCursor == vCursor)
			videoAtEnd = true;
		else if (trackCursor == aCursor)
			audioAtEnd = true;
		else if (trackCursor == dCursor)
			dataAtEnd = true;
	}

	/**
	 * Saves each track's sample, or -1 when the track is absent, together with its at-end flag.
	 */
	public H264CursorPosition getCurrentPosition()
	{
		return new H264CursorPosition(aCursor == null ? -1 : aCursor.getSample(), audioAtEnd, vCursor == null ? -1 : vCursor.getSample(), videoAtEnd, dCursor == null ? -1 : dCursor.getSample(), dataAtEnd);
	}

	public void setCurrentPosition(H264CursorPosition position)
	{
		// A null position leaves the cursor as it is.
		if (position == null)
			return;
		// Each track is moved even when it was saved as ended. It counts as ended if it was saved
		// so or if the move fails.
		audioAtEnd = restore(aCursor, position.audioSample, position.audioAtEnd);
		videoAtEnd = restore(vCursor, position.videoSample, position.videoAtEnd);
		dataAtEnd = restore(dCursor, position.dataSample, position.dataAtEnd);
	}

	// moves the track to sample; returns its at-end state
	private static boolean restore(IQTMediaCursor trackCursor, long sample, boolean atEnd)
	{
		// An absent track always counts as ended.
		if (trackCursor == null)
			return true;
		boolean valid = trackCursor.moveToSample(sample);
		return atEnd || !valid;
	}

	// a track moved to a valid sample is no longer at its end
	private boolean setTrackSample(IQTMediaCursor trackCursor, long sample)
	{
		if (trackCursor == null)
			return true;
		// Unlike restore, the earlier at-end state plays no part. For example, a video track ended
		// by moveNextSample becomes current again after setVideoSample on a valid sample.
		return !trackCursor.moveToSample(sample);
	}

	public boolean containsVideo()
	{
		// A track that was given but has no samples does not count.
		return vCursor != null && vCursor.getSampleCount() > 0;
	}

	public boolean containsAudio()
	{
		return aCursor != null && aCursor.getSampleCount() > 0;
	}

	public boolean containsData()
	{
		return dCursor != null && dCursor.getSampleCount() > 0;
	}

	/**
	 * Closes each track cursor and marks every track as ended, so the cursor reports its end
	 * afterwards. The cursor references are kept.
	 */
	public void close()
	{
		if (vCursor != null)
			vCursor.close();
		if (aCursor != null)
			aCursor.close();
		if (dCursor != null)
			dCursor.close();
		videoAtEnd = true;
		audioAtEnd = true;
		dataAtEnd = true;
	}

	// video track

	public long getVideoSample()
	{
		// Gives -1 once the video track has ended, unlike getSample, which follows whichever track
		// is current.
		return vCursor == null || videoAtEnd ? -1 : vCursor.getSample();
	}

	public void setVideoSample(long sample)
	{
		videoAtEnd = setTrackSample(vCursor, sample);
	}

	public long getVideoSampleCount()
	{
		return vCursor == null ? 0 : vCursor.getSampleCount();
	}

	public boolean getVideoSampleValid(long sample)
	{
		return vCursor != null && vCursor.isSampleValid(sample);
	}

	public boolean isAtVideoEnd()
	{
		return videoAtEnd || vCursor == null;
	}

	// seeks leave the at-end state to the sample set next; a track that has samples is no longer at its end
	public void resetVideoAtEnd()
	{
		videoAtEnd = !isTrackValid(vCursor);
	}

	/**
	 * Without a video track, conversions to times or timecodes give 0 and lookups that give a
	 * sample return -1.
	 */
	public long videoSampleToTimecode(long sample)
	{
		return vCursor == null ? 0 : vCursor.sampleToTimecode(sample);
	}

	public long videoTimecodeToSample(long timecode)
	{
		return vCursor == null ? -1 : vCursor.timecodeToSample(timecode);
	}

	public long videoTimeMillisToTimecode(long timeMillis)
	{
		return vCursor == null ? 0 : vCursor.timeMillisToTimecode(timeMillis);
	}

	public long videoTimecodeToTimeMillis(long timecode)
	{
		return vCursor == null ? 0 : vCursor.timecodeToTimeMillis(timecode);
	}

	public long videoTimecodeToTimeSL(long timecode)
	{
		return vCursor == null ? 0 : vCursor.timecodeToTimeSL(timecode);
	}

	/**
	 * relNextPrev is handed to the track cursor unchanged.
	 */
	public long videoFindKeySample(long sample, int relNextPrev)
	{
		return vCursor == null ? -1 : vCursor.findKeySample(sample, relNextPrev);
	}

	public int getVideoKeyFrameCount()
	{
		return vCursor == null ? 0 : vCursor.getKeyFrameCount();
	}

	public long getVideoKeyFrameSample(int keyFrameIndex)
	{
		return vCursor == null ? -1 : vCursor.getKeyFrameSample(keyFrameIndex);
	}

	public long videoGetTotalTrackSize()
	{
		return vCursor == null ? 0 : vCursor.getTotalTrackSize();
	}

	// audio track

	public long getAudioSample()
	{
		return aCursor == null || audioAtEnd ? -1 : aCursor.getSample();
	}

	public void setAudioSample(long sample)
	{
		audioAtEnd = setTrackSample(aCursor, sample);
	}

	public long getAudioSampleCount()
	{
		return aCursor == null ? 0 : aCursor.getSampleCount();
	}

	public boolean getAudioSampleValid(long sample)
	{
		return aCursor != null && aCursor.isSampleValid(sample);
	}

	public boolean isAtAudioEnd()
	{
		return audioAtEnd || aCursor == null;
	}

	public void resetAudioAtEnd()
	{
		audioAtEnd = !isTrackValid(aCursor);
	}

	public long getAudioTimescale()
	{
		return aCursor == null ? 0 : aCursor.getTimescale();
	}

	public long audioSampleToTimecode(long sample)
	{
		return aCursor == null ? 0 : aCursor.sampleToTimecode(sample);
	}

	public long audioTimecodeToSample(long timecode)
	{
		return aCursor == null ? -1 : aCursor.timecodeToSample(timecode);
	}

	public long audioTimeMillisToTimecode(long timeMillis)
	{
		return aCursor == null ? 0 : aCursor.timeMillisToTimecode(timeMillis);
	}

	public long audioTimecodeToTimeMillis(long timecode)
	{
		return aCursor == null ? 0 : aCursor.timecodeToTimeMillis(timecode);
	}

	public long audioTimecodeToTimeSL(long timecode)
	{
		return aCursor == null ? 0 : aCursor.timecodeToTimeSL(timecode);
	}

	public long audioGetTotalTrackSize()
	{
		return aCursor == null ? 0 : aCursor.getTotalTrackSize();
	}

	// data track

	public long getDataSample()
	{
		return dCursor == null || dataAtEnd ? -1 : dCursor.getSample();
	}

	public void setDataSample(long sample)
	{
		dataAtEnd = setTrackSample(dCursor, sample);
	}

	public long getDataSampleCount()
	{
		return dCursor == null ? 0 : dCursor.getSampleCount();
	}

	public boolean getDataSampleValid(long sample)
	{
		return dCursor != null && dCursor.isSampleValid(sample);
	}

	public boolean isAtDataEnd()
	{
		return dataAtEnd || dCursor == null;
	}

	/**
	 * Only the data track can be ended by hand. Video and audio end only through moves, seeks,
	 * restores, resets or close.
	 */
	public void setDataAtEnd()
	{
		dataAtEnd = true;
	}

	public void resetDataAtEnd()
	{
		dataAtEnd = !isTrackValid(dCursor);
	}

	/**
	 * As with the other tracks, a missing data track gives 0 for conversions and -1 for sample
	 * lookups.
	 */
	public long dataSampleToTimecode(long sample)
	{
		return dCursor == null ? 0 : dCursor.sampleToTimecode(sample);
	}

	public long dataTimecodeToSample(long timecode)
	{
		return dCursor == null ? -1 : dCursor.timecodeToSample(timecode);
	}

	public long dataTimeMillisToTimecode(long timeMillis)
	{
		return dCursor == null ? 0 : dCursor.timeMillisToTimecode(timeMillis);
	}

	public long dataTimecodeToTimeMillis(long timecode)
	{
		return dCursor == null ? 0 : dCursor.timecodeToTimeMillis(timecode);
	}
}
