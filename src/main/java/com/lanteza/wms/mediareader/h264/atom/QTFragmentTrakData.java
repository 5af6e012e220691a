/*
 * Collects one track's samples across all movie fragments in growable arrays, then writes them out
 * once as ordinary sample tables that QTMediaCursor reads like those of any track. Samples arrive
 * through addTimeToSample, addSampleSize, addCTTS and addSyncSample. Each trun arrives through
 * addChunk, followed by addChunkFileOffset once its offset is known. Runs without an offset keep
 * -1 until assignChunkOffsets places them in the mdat. flushToSampleTable reads every gathered
 * array, so it belongs after all fragments are in.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

import java.util.Arrays;

/**
 * The samples of one track gathered from the track runs (trun) of all movie fragments: duration, size,
 * composition offset and sync flag of each sample, and the runs as chunks (sample count, sample
 * description, file offset). flushToSampleTable turns them into the track's sample tables.
 */
public class QTFragmentTrakData
{
	private int trackId = 0;
	/**
	 * Advanced only by incCurrentSample and never by the add methods, so it and sizeCount move
	 * independently.
	 */
	private long currentSample = 0;

	/**
	 * Each array is paired with its count of used slots; slots past the count are spare capacity.
	 */
	private int[] durations = new int[256];
	private int durationCount = 0;
	private int[] sizes = new int[256];
	private int sizeCount = 0;
	private int[] ctts = new int[256];
	private int cttsCount = 0;
	private long[] syncSamples = new long[64];
	private int syncCount = 0;

	private int[] chunkSampleCounts = new int[64];
	private int[] chunkDescs = new int[64];
	private long[] chunkOffsets = new long[64];
	private int chunkCount = 0;

	public QTFragmentTrakData(int trackId)
	{
		this.trackId = trackId;
	}

	public int getTrackId()
	{
		return trackId;
	}

	// samples of the track so far, the number of the next one
	public long getCurrentSample()
	{
		return currentSample;
	}

	public void incCurrentSample(int count)
	{
		currentSample += count;
	}

	private static int[] grow(int[] a, int needed)
	{
		// Returns the same array when it already has room; otherwise it at least doubles, so 256
		// slots with needed 257 become 512 and appending n values copies only about log n times.
		return needed <= a.length ? a : Arrays.copyOf(a, Math.max(needed, a.length * 2));
	}

	private static long[] grow(long[] a, int needed)
	{
		return needed <= a.length ? a : Arrays.copyOf(a, Math.max(needed, a.length * 2));
	}

	public void addTimeToSample(int duration)
	{
		durations = grow(durations, durationCount + 1);
		durations[durationCount++] = duration;
	}

	public void addSampleSize(int size)
	{
		sizes = grow(sizes, sizeCount + 1);
		sizes[sizeCount++] = size;
	}

	public void addCTTS(int compositionTimeOffset)
	{
		ctts = grow(ctts, cttsCount + 1);
		ctts[cttsCount++] = compositionTimeOffset;
	}

	// sample number from 0
	public void addSyncSample(long sample)
	{
		// Keeps the list strictly increasing: a sample number not above the last one added, a
		// duplicate included, is dropped silently.
		if (syncCount > 0 && syncSamples[syncCount - 1] >= sample)
			return;
		syncSamples = grow(syncSamples, syncCount + 1);
		syncSamples[syncCount++] = sample;
	}

	// a track run: its samples are the next sampleCount samples; its file offset follows
	public void addChunk(int sampleCount, int sampleDescIndex)
	{
		chunkSampleCounts = grow(chunkSampleCounts, chunkCount + 1);
		chunkDescs = grow(chunkDescs, chunkCount + 1);
		chunkOffsets = grow(chunkOffsets, chunkCount + 1);
		chunkSampleCounts[chunkCount] = sampleCount;
		// Description indexes count from 1, so 0 or a negative value falls back to the first
		// description.
		chunkDescs[chunkCount] = sampleDescIndex > 0 ? sampleDescIndex : 1;
		// -1 marks the run as still waiting for its offset from addChunkFileOffset or
		// assignChunkOffsets.
		chunkOffsets[chunkCount] = -1;
		chunkCount++;
	}

	// the file offset of the last run added
	public void addChunkFileOffset(long fileOffset)
	{
		// Ignored before any addChunk. It always sets the most recent run, so it has to follow
		// that run's addChunk and come before the next one.
		if (chunkCount > 0)
			chunkOffsets[chunkCount - 1] = fileOffset;
	}

	/**
	 * Gives the runs that start at or after firstSample and have no file offset yet consecutive offsets from
	 * dataOffset on (their data lies in one mdat, in order); returns the offset after them.
	 */
	public long assignChunkOffsets(long firstSample, long dataOffset)
	{
		// chunkFirst is the number of the run's first sample, that is, the sum of the counts of
		// all earlier runs.
		long chunkFirst = 0;
		for (int i = 0; i < chunkCount; i++)
		{
			int count = chunkSampleCounts[i];
			// Runs before firstSample belong to earlier fragments and are passed over without
			// touching dataOffset.
			if (chunkFirst >= firstSample)
			{
				if (chunkOffsets[i] < 0)
					chunkOffsets[i] = dataOffset;
				// A run that already had an offset still moves dataOffset to just after itself.
				// For example, from 1000 with a run of sizes 100+200 and then one of 50, the runs
				// get 1000 and 1300, and 1350 is returned.
				dataOffset = chunkOffsets[i] + runSize(chunkFirst, count);
			}
			chunkFirst += count;
		}
		return dataOffset;
	}

	private long runSize(long first, int count)
	{
		long size = 0;
		// Stops at sizeCount, so a run whose sizes weren't all added counts only those that were;
		// sizes are read as unsigned 32-bit values.
		for (long s = first; s < first + count && s < sizeCount; s++)
			size += sizes[(int)s] & 0xffffffffL;
		return size;
	}

	/**
	 * Writes the gathered samples as the sample tables of stbl (stts, ctts, stss, stsc, stsz, co64). Runs
	 * whose file offset never became known are left out with their samples' data unreachable (offset -1).
	 */
	public void flushToSampleTable(QTAtomstbl stbl)
	{
		// Nothing is written for a track with no gathered sizes, so stbl keeps whatever tables it
		// already had.
		if (stbl == null || sizeCount <= 0)
			return;

		// stts and ctts: runs of equal values
		stbl.setTimeToSample(runLengthTable(durations, durationCount));
		// A ctts table is written only when some offset is nonzero; when all are zero or none were
		// gathered, it is set to null.
		boolean hasCtts = false;
		for (int i = 0; i < cttsCount; i++)
		{
			if (ctts[i] != 0)
				hasCtts = true;
		}
		stbl.setCttsValues(hasCtts ? runLengthTable(ctts, cttsCount) : null);

		// stss: all samples are sync samples when none was flagged
		if (syncCount > 0 && syncCount < sizeCount)
		{
			byte[] data = new byte[syncCount * 4];
			for (int i = 0; i < syncCount; i++)
				BufferUtils.longToByteArray(syncSamples[i] + 1, data, i * 4, 4);
			IFastLongBuffer stss = new FastLongDirect();
			stss.setEntrySize(4);
			stss.setDataSize(4);
			stss.setData(data);
			stbl.setSyncSamples(stss);
		}
		else
			stbl.setSyncSamples(null);

		// stsz
		byte[] sizeData = new byte[sizeCount * 4];
		for (int i = 0; i < sizeCount; i++)
			BufferUtils.intToByteArray(sizes[i], sizeData, i * 4, 4);
		IFastIntBuffer stsz = new FastIntDirect();
		stsz.setEntrySize(4);
		stsz.setDataSize(4);
		stsz.setData(sizeData);
		// A constant size of 0 makes QTMediaCursor read the per-sample table, which has one 4-byte
		// entry per sample.
		stbl.setSampleSize(0);
		stbl.setSampleSizes(stsz);

		// stsc: one entry each time the samples per chunk or the description changes
		byte[] stscData = new byte[chunkCount * 12];
		int stscEntries = 0;
		for (int i = 0; i < chunkCount; i++)
		{
			// A run with the same sample count and description as the one before it continues the
			// previous stsc entry. For example, runs of 10, 10, 10 and 4 samples give the entries
			// (1,10,d) and (4,4,d).
			if (i > 0 && chunkSampleCounts[i] == chunkSampleCounts[i - 1] && chunkDescs[i] == chunkDescs[i - 1])
				continue;
			// First chunk numbers count from 1, so run i is chunk i+1.
			BufferUtils.intToByteArray(i + 1, stscData, stscEntries * 12, 4);
			BufferUtils.intToByteArray(chunkSampleCounts[i], stscData, stscEntries * 12 + 4, 4);
			BufferUtils.intToByteArray(chunkDescs[i], stscData, stscEntries * 12 + 8, 4);
			stscEntries++;
		}
		IFastIntBuffer stsc = new FastIntDirect();
		stsc.setEntrySize(12);
		stsc.setDataSize(4);
		// The buffer was sized for one entry per run; only the entries actually written are kept.
		stsc.setData(Arrays.copyOf(stscData, stscEntries * 12));
		stbl.setSampleToChunk(stsc);

		// co64
		byte[] offsetData = new byte[chunkCount * 8];
		for (int i = 0; i < chunkCount; i++)
			BufferUtils.longToByteArray(chunkOffsets[i], offsetData, i * 8, 8);
		IFastLongBuffer co64 = new FastLongDirect();
		co64.setEntrySize(8);
		co64.setDataSize(8);
		co64.setData(offsetData);
		stbl.setChunkOffsets(co64);
	}

	/**
	 * Collapses consecutive equal values into (count, value) pairs of 8 bytes each. For example,
	 * 1024, 1024, 1024, 512 gives (3,1024) and (1,512); equal values that are not adjacent make
	 * separate entries.
	 */
	private static IFastIntBuffer runLengthTable(int[] values, int count)
	{
		byte[] data = new byte[count * 8];
		int entries = 0;
		int i = 0;
		while (i < count)
		{
			int j = i;
			while (j < count && values[j] == values[i])
				j++;
			BufferUtils.intToByteArray(j - i, data, entries * 8, 4);
			BufferUtils.intToByteArray(values[i], data, entries * 8 + 4, 4);
			entries++;
			i = j;
		}
		IFastIntBuffer table = new FastIntDirect();
		table.setEntrySize(8);
		table.setDataSize(4);
		table.setData(Arrays.copyOf(data, entries * 8));
		return table;
	}
}
