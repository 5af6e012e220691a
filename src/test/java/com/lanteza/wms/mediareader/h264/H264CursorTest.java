/*
 * Tests a cursor that walks the samples of a video track and an audio track in time order,
 * reporting each sample's type, file location, time in milliseconds and key-frame state. Small
 * helpers pack int values into the buffers that sample tables read, and build a track tree of
 * trak, mdia with its timescale, minf and stbl. The first test fills classic sample tables by
 * hand. The second collects fragment runs in a fragmented container and flushes them into a
 * track's table, which the cursor then reads like any other.
 */
package com.lanteza.wms.mediareader.h264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoof;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentMfhdData;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentTrakData;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;

import org.junit.Test;

public class H264CursorTest
{
	/**
	 * Each value takes 4 bytes at offset i * 4, so ints(5, 400) gives 8 bytes, one row of a
	 * two-int table.
	 */
	private static byte[] ints(int... values)
	{
		byte[] b = new byte[values.length * 4];
		for (int i = 0; i < values.length; i++)
			BufferUtils.intToByteArray(values[i], b, i * 4, 4);
		return b;
	}

	/**
	 * Rows are entrySize bytes: 8 for the two-int rows of time-to-sample and composition offsets,
	 * 12 for the three-int sample-to-chunk rows, 4 for the size list.
	 */
	private static IFastIntBuffer table(int entrySize, int... values)
	{
		IFastIntBuffer t = new FastIntDirect();
		t.setEntrySize(entrySize);
		t.setDataSize(4);
		t.setData(ints(values));
		return t;
	}

	/**
	 * Chunk offsets and sync samples are long buffers, here filled from 4-byte values, one a row.
	 */
	private static IFastLongBuffer longs(int... values)
	{
		IFastLongBuffer t = new FastLongDirect();
		t.setEntrySize(4);
		t.setDataSize(4);
		t.setData(ints(values));
		return t;
	}

	/**
	 * The timescale is units per second of the track's times: with 10000, a delta of 400 lasts 40
	 * ms.
	 */
	private static QTAtomtrak track(long timescale, QTAtomstbl stbl)
	{
		QTAtomtrak trak = new QTAtomtrak(new QTAtom("trak", 0, 0, 8));
		QTAtommdia mdia = new QTAtommdia("mdia", 0, 0, 8);
		mdia.setTimescale(timescale);
		QTAtomminf minf = new QTAtomminf("minf", 0, 0, 8);
		minf.setStblAtom(stbl);
		mdia.setMinfAtom(minf);
		trak.setMdiaAtom(mdia);
		return trak;
	}

	@Test
	public void sampleTablesGiveOffsetsTimesAndKeyFramesInTimeOrder()
	{
		// video: 5 samples of 40 ms in 2 chunks (3 + 2), sync samples 1 and 4, sample 2 shown 80 ms later
		QTAtomstbl video = new QTAtomstbl("stbl", 0, 0, 8);
		// One row: 5 samples of 400 units each, so video samples start at 0, 40, 80, 120 and 160
		// ms.
		video.setTimeToSample(table(8, 5, 400));
		// Rows of count and offset: sample 1 gets 0, sample 2 gets 800 units (80 ms), samples 3 to
		// 5 get 0.
		video.setCttsValues(table(8, 1, 0, 1, 800, 3, 0));
		// Sync numbers are 1-based: samples 1 and 4, which the loop meets at i 0 and i 7.
		video.setSyncSamples(longs(1, 4));
		// Rows of first chunk, samples per chunk and description: from chunk 1 on, 3 samples a
		// chunk; from chunk 2 on, 2.
		video.setSampleToChunk(table(12, 1, 3, 1, 2, 2, 1));
		video.setSampleSizes(table(4, 10, 20, 30, 40, 50));
		// A sample's location is its chunk offset plus the sizes before it in the chunk: 1000,
		// 1010, 1030 in chunk 1, then 2000, 2040 in chunk 2.
		video.setChunkOffsets(longs(1000, 2000));
		// audio: 4 samples of 1024 at 48 kHz (21.33 ms), one chunk, 6 bytes each
		QTAtomstbl audio = new QTAtomstbl("stbl", 0, 0, 8);
		audio.setTimeToSample(table(8, 4, 1024));
		audio.setSampleToChunk(table(12, 1, 4, 1));
		// One size for all samples instead of a size list, so the audio samples sit at 1060, 1066,
		// 1072, 1078.
		audio.setSampleSize(6);
		audio.setChunkOffsets(longs(1060));

		H264Cursor cursor = new H264Cursor(track(10000, video), track(48000, audio), null);
		// The tracks are merged by time, and at the tie at 0 ms the video sample comes first.
		int[] types = {9, 8, 8, 9, 8, 8, 9, 9, 9};
		long[] locs = {1000, 1060, 1066, 1010, 1072, 1078, 1030, 2000, 2040};
		// Audio starts at 0, 21.33, 42.67 and 64 ms, reported as 0, 21, 43 and 64, so times are
		// rounded to the nearest millisecond.
		long[] times = {0, 0, 21, 40, 43, 64, 80, 120, 160};
		for (int i = 0; i < types.length; i++)
		{
			assertEquals(types[i], cursor.getCurrentType());
			assertEquals(locs[i], cursor.getFileLoc());
			assertEquals(times[i], cursor.getTimeMillis());
			// At i 3 the cursor is on video sample 2, whose offset of 800 units is 80 ms.
			if (i == 3)
				assertEquals(80, cursor.getCTTSMillis());
			if (types[i] == 9)
				assertEquals(i == 0 || i == 7, cursor.isKeyFrame());
			cursor.moveNextSample();
		}
		// Nine samples, five video and four audio, use both tracks up.
		assertTrue(cursor.isAtEnd());

		// seeking: the key frame before or after a sample, the sample at a time
		assertEquals(0, cursor.videoFindKeySample(2, 1));
		// Results are 0-based: sync samples 1 and 4 are indexes 0 and 3, so from index 2 the key
		// sample before is 0 and the one after is 3.
		assertEquals(3, cursor.videoFindKeySample(2, 2));
		// 95 ms is 950 units, inside index 2, which covers 800 to 1200 units (80 to 120 ms).
		assertEquals(2, cursor.videoTimecodeToSample(cursor.videoTimeMillisToTimecode(95)));
		// Index 4 is the last video sample at 2040; setting it takes the cursor back off the end.
		cursor.setVideoSample(4);
		assertFalse(cursor.isAtEnd());
		assertEquals(2040, cursor.getFileLoc());
	}

	/**
	 * Builds one track from two runs: the first gets its chunk offset from the mdat position
	 * handed to the moof, the second states its own offset.
	 */
	@Test
	public void fragmentRunsBecomeTheTrackSampleTable()
	{
		QTAtomstbl stbl = new QTAtomstbl("stbl", 0, 0, 8);
		QTAtomtrak trak = track(1000, stbl);
		QTAtommoov moov = new QTAtommoov("moov", 0, 0, 8);
		moov.putTrack(1, trak);
		QTMediaContainer container = new QTMediaContainer("file", 0, 0, 0);
		container.setMoovAtom(moov);
		container.setFragmented(true);

		// one run of 3 samples whose data follows the moof in an mdat at 5000, one at a given offset
		QTAtommoof moof = new QTAtommoof("moof", 0, 0, 8);
		QTFragmentMfhdData mfhd = moof.getFragmentTrakData(1);
		QTFragmentTrakData trakData = container.getFragmentTrakData(1);
		// The moof's record keeps the track sample number where its run starts, taken before the
		// count grows by 3.
		mfhd.startSampleOffset = trakData.getCurrentSample();
		trakData.incCurrentSample(3);
		int[] sizes = {100, 200, 300};
		for (int i = 0; i < 3; i++)
		{
			trakData.addTimeToSample(40);
			trakData.addSampleSize(sizes[i]);
			trakData.addCTTS(0);
		}
		// Only the run's first sample is a sync sample, so only i 0 is a key frame.
		trakData.addSyncSample(0);
		trakData.addChunk(3, 1);
		mfhd.doFileoffset = true;
		// With doFileoffset set, the mdat position 5000 becomes the pending chunk's offset:
		// samples at 5000, 5100 (after 100 bytes) and 5300 (after 200 more).
		moof.setMdatFileOffset(5000, container);
		trakData.incCurrentSample(1);
		trakData.addTimeToSample(40);
		trakData.addSampleSize(50);
		trakData.addCTTS(0);
		trakData.addChunk(1, 1);
		// The second chunk's offset is given outright, so its one sample sits at 9000.
		trakData.addChunkFileOffset(9000);
		// Moves the collected runs into the track's sample table, which is what the cursor below
		// reads.
		container.flush();

		H264Cursor cursor = new H264Cursor(trak, null, null);
		long[] locs = {5000, 5100, 5300, 9000};
		for (int i = 0; i < locs.length; i++)
		{
			assertEquals(locs[i], cursor.getFileLoc());
			// Timescale 1000 and a delta of 40 give 0, 40, 80 and 120 ms.
			assertEquals(i * 40, cursor.getTimeMillis());
			assertEquals(i == 0, cursor.isKeyFrame());
			cursor.moveNextSample();
		}
		assertTrue(cursor.isAtEnd());
	}
}
