/*
 * Walks one track's samples using its stbl tables. For the current sample it keeps the decode time
 * in track units, file offset, size, sample description and position among the sync samples.
 * moveToSample rebuilds that state by scanning each table from the start. moveNextSample advances
 * each table's entry in place, and movePrevSample goes back through moveToSample. Time conversions
 * scale by the mdia timescale, most of them rounding to nearest. A track missing stts, stsc or
 * chunk offsets gets a sample count of 0, so every move fails.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

/**
 * A position in the samples of one track, from its sample tables: time (stts), composition offset (ctts),
 * sync samples (stss), chunk and sample description (stsc), size (stsz) and file offset (stco/co64).
 * Samples are numbered from 0. Moving to the next or previous sample is incremental; moving to any sample
 * searches the tables.
 */
public class QTMediaCursor implements IQTMediaCursor
{
	public static final int CURSORTYPE_FILEORDER = 1;
	public static final int CURSORTYPE_TIMEORDER = 2;

	private IFastIntBuffer timeToSample = null;
	private IFastIntBuffer cttsValues = null;
	private IFastLongBuffer syncSamples = null;
	private IFastIntBuffer sampleToChunk = null;
	private IFastIntBuffer sampleSizes = null;
	private IFastLongBuffer chunkOffsets = null;
	/**
	 * Nonzero when stsz gave one size for all samples; it then takes precedence over the
	 * per-sample table.
	 */
	private int constantSampleSize = 0;
	/**
	 * Track units per second, taken from mdia; it falls back to 1000 when mdia is missing or gives
	 * 0 or less.
	 */
	private long timescale = 1000;
	private long sampleCount = 0;
	private int cursorType = CURSORTYPE_TIMEORDER;

	/**
	 * -1 before the first sample and sampleCount after the last; only 0 to sampleCount-1 name a
	 * real sample.
	 */
	private long sample = -1;

	// stts state: entry, first sample and time of that entry
	private int sttsEntry = 0;
	private long sttsFirstSample = 0;
	private long sttsFirstTime = 0;

	// ctts state
	private int cttsEntry = 0;
	private long cttsFirstSample = 0;

	// stsc state: entry, chunk (from 0), first sample of the chunk, samples in it, sample description
	private int stscEntry = 0;
	private long chunk = 0;
	private long chunkFirstSample = 0;
	private int chunkSampleCount = 0;
	private long sampleDesc = 0;

	// stss state: index of the first sync sample at or after the current sample
	private int syncIndex = 0;

	/**
	 * Decode time of the current sample in track units. fileLoc stays -1 when the sample's chunk
	 * has no known offset.
	 */
	private long timecode = 0;
	private long fileLoc = -1;
	private long size = 0;

	/**
	 * Filled by getTotalTrackSize on its first call; -1 means not yet computed.
	 */
	private long totalTrackSize = -1;

	public QTMediaCursor(QTAtomtrak trackAtom)
	{
		QTAtomstbl stbl = null;
		if (trackAtom != null && trackAtom.getMdiaAtom() != null)
		{
			timescale = trackAtom.getMdiaAtom().getTimescale();
			if (trackAtom.getMdiaAtom().getMinfAtom() != null)
				stbl = trackAtom.getMdiaAtom().getMinfAtom().getStblAtom();
		}
		// Keeps every later division by timescale away from zero.
		if (timescale <= 0)
			timescale = 1000;

		if (stbl != null)
		{
			timeToSample = stbl.getTimeToSample();
			cttsValues = stbl.getCttsValues();
			syncSamples = stbl.getSyncSamples();
			sampleToChunk = stbl.getSampleToChunk();
			sampleSizes = stbl.getSampleSizes();
			chunkOffsets = stbl.getChunkOffsets();
			constantSampleSize = stbl.getSampleSize();
		}

		// The count comes from stsz when present, otherwise from the sum of the stts counts read
		// as unsigned.
		if (sampleSizes != null)
			sampleCount = sampleSizes.size();
		else if (timeToSample != null)
		{
			for (int i = 0; i < timeToSample.size(); i++)
				sampleCount += timeToSample.get(i, 0) & 0xffffffffL;
		}
		// Without stts, chunk offsets or a nonempty stsc, no sample can be placed. The track is
		// then treated as empty, and the move methods fail at their range checks before reading
		// these tables.
		if (timeToSample == null || timeToSample.size() == 0 || chunkOffsets == null || sampleToChunk == null || sampleToChunk.size() == 0)
			sampleCount = 0;

		// Positions the cursor on sample 0, or leaves it at -1 for an empty track.
		moveToSample(0);
	}

	public void setCursorType(int type)
	{
		this.cursorType = type;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public long getSampleCount()
	{
		return sampleCount;
	}

	public boolean isSampleValid(long sample)
	{
		return sample >= 0 && sample < sampleCount;
	}

	public long getSample()
	{
		return sample;
	}

	public long getFileLoc()
	{
		return fileLoc;
	}

	public long getSize()
	{
		return size;
	}

	// sample description index (from 0) of the current sample
	public long getSampleDesc()
	{
		return sampleDesc;
	}

	public boolean isKeyFrame()
	{
		if (!isSampleValid(sample))
			return false;
		// Without stss, every sample is a sync sample.
		if (syncSamples == null)
			return true;
		// syncIndex is kept at the first sync entry at or after the current sample, so the sample
		// is a key frame only if that entry equals it; stss counts from 1.
		return syncIndex < syncSamples.size() && syncSamples.get(syncIndex) == sample + 1;
	}

	public long getTimeMillis()
	{
		return timecodeToTimeMillis(timecode);
	}

	// 100 ns units (Smooth Streaming time)
	public long getTimeSL()
	{
		return timecodeToTimeSL(timecode);
	}

	public long getTimeScaled(int scale)
	{
		return scaleTime(timecode, scale);
	}

	public long get90HzTime()
	{
		return scaleTime(timecode, 90000);
	}

	// the current time in track units, which for audio is samples at the sample rate
	public long getAudioTime()
	{
		return timecode;
	}

	// the current position in seconds
	public double getSeekPoint()
	{
		return (double)timecode / (double)timescale;
	}

	public int getCTTS()
	{
		return sampleToCTTS(sample);
	}

	public int getCTTSMillis()
	{
		return (int)timecodeToTimeMillis(getCTTS());
	}

	private long scaleTime(long tc, long scale)
	{
		// Rounds to nearest, halves away from zero, working on the magnitude so negative times
		// mirror positive ones. For example, tc 1001 at timescale 30000 to scale 1000 gives
		// (1001000+15000)/30000 = 33.
		if (tc >= 0)
			return (tc * scale + timescale / 2) / timescale;
		return -((-tc * scale + timescale / 2) / timescale);
	}

	public long timeMillisToTimecode(long timeMillis)
	{
		// Truncates rather than rounds; for example, 1 ms at timescale 44100 gives 44.
		return (timeMillis * timescale) / 1000L;
	}

	public long timecodeToTimeMillis(long timeTC)
	{
		return scaleTime(timeTC, 1000L);
	}

	public long timecodeToTimeSL(long timeTC)
	{
		return scaleTime(timeTC, 10000000L);
	}

	public long timecodeToTimeSL()
	{
		return timecodeToTimeSL(timecode);
	}

	public long sampleToTimecode(long sample)
	{
		if (timeToSample == null || sample < 0)
			return 0;
		long first = 0;
		long time = 0;
		int entries = timeToSample.size();
		for (int i = 0; i < entries; i++)
		{
			long count = timeToSample.get(i, 0) & 0xffffffffL;
			long delta = timeToSample.get(i, 1);
			// The last entry also covers samples beyond its count, continuing at its delta. For
			// example, with entries (10,1024) and (5,512), sample 12 gives 10*1024 + 2*512 =
			// 11264.
			if (sample < first + count || i == entries - 1)
				return time + (sample - first) * delta;
			first += count;
			time += count * delta;
		}
		// Reached only when stts has no entries, giving 0.
		return time;
	}

	// the last sample whose decode time is at or before timeTC
	public long timecodeToSample(long timeTC)
	{
		if (timeToSample == null || sampleCount <= 0)
			return -1;
		if (timeTC <= 0)
			return 0;
		long first = 0;
		long time = 0;
		int entries = timeToSample.size();
		for (int i = 0; i < entries; i++)
		{
			long count = timeToSample.get(i, 0) & 0xffffffffL;
			long delta = timeToSample.get(i, 1);
			long end = time + count * delta;
			// Entries with a delta of 0 are passed over because all their samples share one time.
			// For example, with (10,1024), time 5000 gives sample 5000/1024 = 4.
			if (timeTC < end && delta > 0)
			{
				// Clamped because stts may count more samples than sampleCount, which comes from
				// stsz.
				return Math.min(first + (timeTC - time) / delta, sampleCount - 1);
			}
			first += count;
			time = end;
		}
		// Times at or after the end of stts map to the last sample.
		return sampleCount - 1;
	}

	public int sampleToCTTS(long sample)
	{
		if (cttsValues == null || sample < 0)
			return 0;
		long first = 0;
		int entries = cttsValues.size();
		for (int i = 0; i < entries; i++)
		{
			long count = cttsValues.get(i, 0) & 0xffffffffL;
			// Returns the offset of the entry covering the sample; samples past the table get 0.
			if (sample < first + count)
				return cttsValues.get(i, 1);
			first += count;
		}
		return 0;
	}

	public int getKeyFrameCount()
	{
		if (syncSamples == null)
			return (int)sampleCount;
		return syncSamples.size();
	}

	// sample number (from 0) of key frame keyFrameIndex, or -1
	public long getKeyFrameSample(int keyFrameIndex)
	{
		if (keyFrameIndex < 0 || keyFrameIndex >= getKeyFrameCount())
			return -1;
		if (syncSamples == null)
			return keyFrameIndex;
		// stss counts from 1, so the entry is reduced by one.
		return syncSamples.get(keyFrameIndex) - 1;
	}

	/**
	 * The key frame for sample: relNextPrev 1 the one at or before it, 2 the one at or after it, 3 the
	 * nearer of those two. -1 if there is none.
	 */
	public long findKeySample(long sample, int relNextPrev)
	{
		if (sampleCount <= 0)
			return -1;
		// Out-of-range samples are clamped to the first or last sample before the search.
		if (sample < 0)
			sample = 0;
		if (sample >= sampleCount)
			sample = sampleCount - 1;
		if (syncSamples == null)
			return sample;

		// prev is the sync sample at the returned index, numbered from 0, or -1 when the index is
		// negative. When prev isn't the sample itself, next is the entry after it.
		int idx = syncSamples.searchFloor(sample + 1);
		long prev = idx >= 0 ? syncSamples.get(idx) - 1 : -1;
		long next = -1;
		if (prev == sample)
			next = sample;
		else if (idx + 1 < syncSamples.size())
			next = syncSamples.get(idx + 1) - 1;

		switch (relNextPrev)
		{
		case 1:
			// Falls back to the other direction when there is no key frame on the asked side, so
			// -1 comes back only when neither exists.
			return prev >= 0 ? prev : next;
		case 2:
			return next >= 0 ? next : prev;
		default:
			if (prev < 0)
				return next;
			if (next < 0)
				return prev;
			// Ties go to the earlier key frame; for example, with sync samples 10 and 20, sample
			// 15 is 5 away from both and 10 is returned.
			return (sample - prev) <= (next - sample) ? prev : next;
		}
	}

	public long[] getKeyFrameTimecodes()
	{
		int count = getKeyFrameCount();
		long[] timecodes = new long[count];
		for (int i = 0; i < count; i++)
			timecodes[i] = sampleToTimecode(getKeyFrameSample(i));
		return timecodes;
	}

	public long[] getKeyFrameTimesMillis()
	{
		long[] times = getKeyFrameTimecodes();
		for (int i = 0; i < times.length; i++)
			times[i] = timecodeToTimeMillis(times[i]);
		return times;
	}

	private int sampleSizeOf(long sample)
	{
		if (constantSampleSize > 0 || sampleSizes == null)
			return constantSampleSize;
		return sampleSizes.get((int)sample);
	}

	public long getTotalTrackSize()
	{
		if (totalTrackSize < 0)
		{
			long total = 0;
			if (constantSampleSize > 0 || sampleSizes == null)
				total = constantSampleSize * sampleCount;
			else
			{
				for (int i = 0; i < sampleCount; i++)
					total += sampleSizes.get(i) & 0xffffffffL;
			}
			totalTrackSize = total;
		}
		return totalTrackSize;
	}

	// bits per second over a duration in milliseconds
	public int getTrackBiterate(long duration)
	{
		if (duration <= 0)
			return 0;
		// Converts bytes to bits and the millisecond duration to seconds. For example, 1,000,000
		// bytes over 8000 ms give 1,000,000*8*1000/8000 = 1,000,000 bps; a duration of 0 or less
		// gives 0.
		return (int)((getTotalTrackSize() * 8L * 1000L) / duration);
	}

	// stsc entry i: first chunk (from 0), samples per chunk, sample description (from 0)
	private long stscFirstChunk(int i)
	{
		// stsc counts chunks from 1 while the cursor counts from 0, so chunk 1 becomes 0.
		return (sampleToChunk.get(i, 0) & 0xffffffffL) - 1;
	}

	private void loadChunk(long newChunk, long firstSample)
	{
		chunk = newChunk;
		chunkFirstSample = firstSample;
		// Samples per chunk and description come from the current stscEntry, so stscEntry must
		// already be the entry that covers newChunk.
		chunkSampleCount = sampleToChunk.get(stscEntry, 1);
		// The description index is moved to count from 0 and never drops below 0.
		sampleDesc = Math.max(0, sampleToChunk.get(stscEntry, 2) - 1);
	}

	private void updateFromState()
	{
		size = sampleSizeOf(sample);
		// A chunk past the offset table gets -1. Otherwise the offset is the chunk start plus the
		// sizes of the samples before this one in the chunk: a chunk at 5000 with sizes 100 and
		// 200 puts its third sample at 5300.
		long offset = chunk < chunkOffsets.size() ? chunkOffsets.get((int)chunk) : -1;
		if (offset >= 0)
		{
			for (long s = chunkFirstSample; s < sample; s++)
				offset += sampleSizeOf(s);
		}
		fileLoc = offset;
	}

	public boolean moveToSample(long newSample)
	{
		if (!isSampleValid(newSample))
		{
			// Asking past the end parks the cursor at sampleCount, so moveNextSample keeps failing
			// and movePrevSample steps back to the last sample. A negative request leaves the
			// position unchanged.
			if (sampleCount > 0 && newSample >= sampleCount)
				sample = sampleCount;
			return false;
		}
		sample = newSample;

		// stts
		sttsEntry = 0;
		sttsFirstSample = 0;
		sttsFirstTime = 0;
		int entries = timeToSample.size();
		// Stops at the last entry, so a sample beyond the stts counts is timed with the last
		// delta.
		while (sttsEntry < entries - 1)
		{
			long count = timeToSample.get(sttsEntry, 0) & 0xffffffffL;
			if (sample < sttsFirstSample + count)
				break;
			sttsFirstSample += count;
			sttsFirstTime += count * timeToSample.get(sttsEntry, 1);
			sttsEntry++;
		}
		timecode = sttsFirstTime + (sample - sttsFirstSample) * (entries > 0 ? timeToSample.get(sttsEntry, 1) : 0);

		// ctts
		cttsEntry = 0;
		cttsFirstSample = 0;
		if (cttsValues != null)
		{
			while (cttsEntry < cttsValues.size() - 1)
			{
				long count = cttsValues.get(cttsEntry, 0) & 0xffffffffL;
				if (sample < cttsFirstSample + count)
					break;
				cttsFirstSample += count;
				cttsEntry++;
			}
		}

		// stsc: find the run of chunks that holds the sample
		stscEntry = 0;
		long runFirstSample = 0;
		int stscEntries = sampleToChunk.size();
		while (stscEntry < stscEntries - 1)
		{
			// A run spans from its first chunk up to the next entry's first chunk. For example,
			// with entries (1,10) and (5,4), chunks 1 to 4 hold 40 samples, so sample 45 falls in
			// the second run; the last entry has no end.
			long chunksInRun = stscFirstChunk(stscEntry + 1) - stscFirstChunk(stscEntry);
			long samplesInRun = chunksInRun * sampleToChunk.get(stscEntry, 1);
			if (sample < runFirstSample + samplesInRun)
				break;
			runFirstSample += samplesInRun;
			stscEntry++;
		}
		// Keeps the division away from zero when an entry gives 0 samples per chunk.
		int perChunk = Math.max(1, sampleToChunk.get(stscEntry, 1));
		// Continuing the example: sample 45 is 5 samples into the run, so it is in chunk 4 + 5/4 =
		// 5 (counted from 0), whose first sample is 44.
		long chunkInRun = (sample - runFirstSample) / perChunk;
		loadChunk(stscFirstChunk(stscEntry) + chunkInRun, runFirstSample + chunkInRun * perChunk);

		// stss
		if (syncSamples != null)
		{
			int idx = syncSamples.searchFloor(sample + 1);
			// If the entry found equals the sample, syncIndex is that entry; otherwise it is the
			// one after it, the next sync sample.
			syncIndex = (idx >= 0 && syncSamples.get(idx) == sample + 1) ? idx : idx + 1;
		}

		updateFromState();
		return true;
	}

	public boolean moveNextSample()
	{
		// Stepping past the last sample parks the cursor at sampleCount.
		if (sample + 1 >= sampleCount)
		{
			sample = sampleCount;
			return false;
		}
		// From -1 the full search sets all the table state, which the incremental path below
		// relies on.
		if (sample < 0)
			return moveToSample(0);

		// When the next sample is in the same chunk, prevSize and prevLoc give its offset without
		// the rescan that updateFromState does.
		long prevSize = size;
		long prevLoc = fileLoc;
		// The delta of the sample being left is added to the time before the entry may advance.
		long delta = timeToSample.get(sttsEntry, 1);
		sample++;

		// stts
		timecode += delta;
		long count = timeToSample.get(sttsEntry, 0) & 0xffffffffL;
		// Advances at most one stts entry per step and never past the last one.
		if (sample >= sttsFirstSample + count && sttsEntry < timeToSample.size() - 1)
		{
			sttsFirstSample += count;
			sttsFirstTime += count * delta;
			sttsEntry++;
		}

		// ctts
		if (cttsValues != null && cttsEntry < cttsValues.size() - 1)
		{
			long cttsCount = cttsValues.get(cttsEntry, 0) & 0xffffffffL;
			if (sample >= cttsFirstSample + cttsCount)
			{
				cttsFirstSample += cttsCount;
				cttsEntry++;
			}
		}

		// stss
		while (syncSamples != null && syncIndex < syncSamples.size() && syncSamples.get(syncIndex) < sample + 1)
			syncIndex++;

		// stsc and the file offset
		if (sample < chunkFirstSample + chunkSampleCount)
		{
			size = sampleSizeOf(sample);
			// A chunk with no known offset keeps -1 for all of its samples.
			fileLoc = prevLoc >= 0 ? prevLoc + prevSize : -1;
		}
		else
		{
			long nextChunk = chunk + 1;
			// The next chunk starts a new stsc entry once it reaches that entry's first chunk, and
			// the new chunk's first sample is the current one.
			if (stscEntry < sampleToChunk.size() - 1 && nextChunk >= stscFirstChunk(stscEntry + 1))
				stscEntry++;
			loadChunk(nextChunk, sample);
			updateFromState();
		}
		return true;
	}

	public boolean movePrevSample()
	{
		// Stepping back from sample 0, or from -1, leaves the cursor at -1, from where
		// moveNextSample restarts at 0.
		if (sample <= 0)
		{
			sample = -1;
			return false;
		}
		// Goes back through the full table search, so it costs more than a forward step.
		return moveToSample(sample - 1);
	}

	public void close()
	{
		// Drops the table references and empties the cursor; with sampleCount at 0, later moves
		// fail at their range checks.
		timeToSample = null;
		cttsValues = null;
		syncSamples = null;
		sampleToChunk = null;
		sampleSizes = null;
		chunkOffsets = null;
		sampleCount = 0;
		sample = -1;
	}
}
