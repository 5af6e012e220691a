/*
 * Declares a cursor over one track's samples. It moves to a given, previous or next sample and
 * reports the current sample's file location, size, description and key-frame flag. It converts
 * between sample numbers, track timecodes, milliseconds and scaled times, and exposes key-frame
 * lists, sample count and timescale. close ends use of the cursor.
 */
package com.lanteza.wms.mediareader.h264.atom;

public interface IQTMediaCursor
{
	public abstract int getTrackBiterate(long duration);

	public abstract long getTotalTrackSize();

	public abstract int getCTTS();

	public abstract int getCTTSMillis();

	public abstract long getTimeMillis();

	public abstract long getTimeSL();

	public abstract long getTimeScaled(int scale);

	public abstract long timeMillisToTimecode(long timeMillis);

	public abstract long timecodeToTimeMillis(long timeTC);

	public abstract long timecodeToTimeSL(long timeTC);

	public abstract long timecodeToTimeSL();

	public abstract int getKeyFrameCount();

	public abstract long getKeyFrameSample(int keyFrameIndex);

	public abstract long findKeySample(long sample, int relNextPrev);

	public abstract int sampleToCTTS(long sample);

	public abstract long sampleToTimecode(long sample);

	public abstract long timecodeToSample(long timeTC);

	public abstract long getAudioTime();

	public abstract long get90HzTime();

	public abstract double getSeekPoint();

	public abstract long getFileLoc();

	public abstract long getSample();

	public abstract long getSampleDesc();

	public abstract boolean isKeyFrame();

	public abstract long getSize();

	public abstract void setCursorType(int type);

	public abstract boolean isSampleValid(long sample);

	public abstract boolean moveToSample(long sample);

	public abstract boolean movePrevSample();

	public abstract boolean moveNextSample();

	public abstract long getSampleCount();

	public abstract long[] getKeyFrameTimecodes();

	public abstract long[] getKeyFrameTimesMillis();

	public abstract long getTimescale();

	public abstract void close();
}
