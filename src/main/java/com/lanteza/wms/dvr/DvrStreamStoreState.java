/*
 * Holds five flags describing a DVR stream store: recording, paused, live, can record and can
 * play. It converts them to and from two bytes, a version byte followed by one byte of bit flags.
 * serialize and deserialize are the only paths between the object and its bytes, so the bit order
 * must match in both.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public class DvrStreamStoreState {

	private static final Class<DvrStreamStoreState> logClass = DvrStreamStoreState.class;

	/**
	 * The constructor, the only one, always replaces these defaults with its arguments.
	 */
	private boolean recording = true;
	private boolean recordingPaused = false;
	private boolean live = true;
	private boolean canRecord = false;
	private boolean canPlay = false;

	public DvrStreamStoreState(
		boolean recording,
		boolean recordingPaused,
		boolean live,
		boolean canRecord,
		boolean canPlay
	) {
		this.recording = recording;
		this.recordingPaused = recordingPaused;
		this.live = live;
		this.canRecord = canRecord;
		this.canPlay  = canPlay;
	}

	public boolean isCanRecord() {
		return canRecord;
	}

	public void setCanRecord(boolean canRecord) {
		this.canRecord = canRecord;
	}

	public boolean isCanPlay() {
		return canPlay;
	}

	public void setCanPlay(boolean canPlay) {
		this.canPlay = canPlay;
	}

	public void setRecording(boolean recording) {
		this.recording = recording;
	}

	public void setRecordingPaused(boolean recordingPaused) {
		this.recordingPaused = recordingPaused;
	}

	public void setLive(boolean live) {
		this.live = live;
	}

	public boolean isRecording() {
		return recording;
	}

	public boolean isRecordingPaused() {
		return recordingPaused;
	}

	public boolean isLive() {
		return live;
	}

	/**
	 * Returns the same value as isCanRecord.
	 */
	public boolean canRecord() {
		return canRecord;
	}

	public boolean canPlay() {
		return canPlay;
	}

	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream bi = new DataOutputStream(baos);
		serialize(bi);
		// If writing fails, the error is only logged, and the returned array may hold fewer than
		// two bytes.
		return baos.toByteArray();
	}

	// Writes a version byte followed by a byte of flag bits.
	public void serialize(DataOutputStream doos)
	{
		try {
			byte bitsVersion = 1;
			int intResult = 0x00;
			// Bits 0 to 4 in order: recording 1, paused 2, live 4, canRecord 8, canPlay 16.
			// Example: recording, live and canPlay set give 1+4+16 = 21; the maximum of 31 fits in
			// the byte.
			intResult = (recording ? 1 : 0) + (recordingPaused ? 2 : 0) + (live ? 4 : 0) + (canRecord ? 8 : 0) + (canPlay ? 16 : 0);
			byte b = (byte)intResult;
			doos.writeByte(bitsVersion);
			doos.writeByte(b);
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("", 24-(-21)) + e.toString());
			e.printStackTrace();
		}
	}

	public static DvrStreamStoreState deserialize(byte[] buffer)
	{
		return deserialize(ByteBuffer.wrap(buffer));
	}

	public static DvrStreamStoreState deserialize(ByteBuffer buffer)
	{
		boolean recording = true;
		boolean recordingPaused = false;
		boolean live = true;
		boolean canRecord = false;
		boolean canPlay = false;

		try {
			// Skip the version byte.
			buffer.get();

			// The version byte was read and ignored, so any version is decoded with this layout;
			// the buffer position advances by two.
			int bits = buffer.get();
			int val = 0x01;
			// The mask starts at 1 and doubles at each step, mirroring the sums in serialize.
			recording = (bits & val) != 0;
			val <<= 1;
			recordingPaused = (bits & val) != 0;
			val <<= 1;
			live = (bits & val) != 0;
			val <<= 1;
			canRecord = (bits & val) != 0;
			val <<= 1;
			canPlay = (bits & val) != 0;
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("", -55-(-23)) + e.toString());
			e.printStackTrace();
			// A buffer with fewer than two remaining bytes throws on get and ends here, so the
			// caller receives null instead of a state.
			return null;
		}

		DvrStreamStoreState state = new DvrStreamStoreState(recording, recordingPaused, live, canRecord, canPlay);
		return state;
	}

	@Override
	public String toString() 
	{
		return String.format(JSON.regionMatches("", 19*27),
			recording, recordingPaused, live, canRecord, canPlay);
	}
}
