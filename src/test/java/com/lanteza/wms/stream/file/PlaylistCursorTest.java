/*
 * Drives a PlaylistCursor, and the write control and write results it hands out, with no reader or
 * file involved. The checks cover the interrupt and seek flags, the stored video codec config, the
 * last timecodes and the per-pass results.
 */
package com.lanteza.wms.stream.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;

import java.util.List;

import org.junit.Test;

// The state a media reader writes a file's packets by
public class PlaylistCursorTest
{
	@Test
	public void interruptStopsOnlyThePassOfTheReaderAndSeekingStopsAll()
	{
		PlaylistCursor cursor = new PlaylistCursor();
		cursor.setInterruptPlay(); // no reader is writing: nothing to stop
		assertFalse(cursor.isBreakLoop());

		cursor.enterReader();
		cursor.setInterruptPlay();
		// Interrupting while a reader is inside sets the break flag, and leaving the reader clears
		// it.
		assertTrue(cursor.isBreakLoop());
		cursor.leaveReader();
		assertFalse(cursor.isBreakLoop());

		cursor.setSeeking(true);
		assertTrue(cursor.isBreakLoop());
		cursor.setSeeking(false);
		assertFalse(cursor.isBreakLoop());
	}

	@Test
	public void codecConfigIsSentAgainOnlyWhenItChanges()
	{
		PlaylistCursor cursor = new PlaylistCursor();
		byte[] config = new byte[] {0x17, 0, 0, 0, 1};
		assertFalse(cursor.compareAndSetVideoCodecConfig(config));
		// A new array with the same bytes matches, so the config is compared by content, not by
		// reference. A different config replaces the stored one and reports false.
		assertTrue(cursor.compareAndSetVideoCodecConfig(new byte[] {0x17, 0, 0, 0, 1}));
		assertFalse(cursor.compareAndSetVideoCodecConfig(new byte[] {0x17, 0, 0, 0, 2}));
		cursor.resetSampleDesc();
		// After resetSampleDesc the stored config is forgotten, so even the same bytes report
		// false.
		assertFalse(cursor.compareAndSetVideoCodecConfig(new byte[] {0x17, 0, 0, 0, 2}));
	}

	@Test
	public void lastTimecodeFollowsTheLatestPacketOfAnyType()
	{
		PlaylistCursor cursor = new PlaylistCursor();
		cursor.setLastTC(1000);
		cursor.setLastAudioTC(1500);
		cursor.setLastVideoTC(1400);
		// The result is 1500 even though video's 1400 was set after it, so the largest of the
		// three timecodes is kept.
		assertEquals(1500, cursor.getLastTC());
		assertEquals(1500, cursor.getLastTCAdj());
	}

	@Test
	public void writeControlFiltersVideoFramesByType()
	{
		PlaylistWriteControl control = new PlaylistCursor().getWriteControl();
		// The high nibble of an FLV video tag's first byte is the frame type: 1 key, 2 inter, 3
		// disposable.
		int keyFrame = 0x17, interFrame = 0x27, disposableFrame = 0x37;
		assertTrue(control.testVideoFrame(disposableFrame));
		control.setVideoFilter(3);
		assertTrue(control.testVideoFrame(keyFrame));
		assertTrue(control.testVideoFrame(interFrame));
		assertFalse(control.testVideoFrame(disposableFrame));
		control.setVideoFilter(1);
		assertFalse(control.testVideoFrame(interFrame));
		control.setVideoFilter(0);
		assertFalse(control.testVideoFrame(keyFrame));
	}

	@Test
	public void aNewPassClearsTheResultsOfTheLast()
	{
		PlaylistCursor cursor = new PlaylistCursor();
		PlaylistReaderWriteResults results = cursor.getWriteResults();
		results.setLastTC(100);
		results.setLastTC(300);
		results.setHitEnd(true);
		assertEquals(100, results.getFirstTC());
		assertEquals(300, results.getLastTC());

		cursor.getWriteControl().reset();
		assertFalse(results.isHitEnd());
		results.setLastTC(400);
		assertEquals(400, results.getFirstTC());
	}
}
