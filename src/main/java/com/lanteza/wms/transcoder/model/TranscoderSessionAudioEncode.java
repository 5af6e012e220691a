/*
 * Per-destination audio encoder values, written through synchronized setters. Those methods lock
 * the instance itself; the lock field is held separately and only replaced through setLock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;

/**
 * The audio encode of one destination: the codec info of what it puts out, the encoder's private data
 * (codec headers), its channels and sample rate and whether the encoder is set up.
 */
public class TranscoderSessionAudioEncode
{
	private Object lock = new Object();
	private MediaCodecInfoAudio codecInfo = null;
	private byte[] audioPrivateData = null;
	private int encoderChannels = 0;
	private int encoderSampleRate = 0;
	private boolean setup = false;

	/**
	 * Only swaps the stored object. The synchronized methods below lock this instance, not this
	 * field.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public synchronized MediaCodecInfoAudio getCodecInfo()
	{
		return codecInfo;
	}

	public synchronized void setCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	/**
	 * Stores the array reference as given, so later changes to that array show through.
	 */
	public synchronized void setAudioPrivateData(byte[] audioPrivateData)
	{
		this.audioPrivateData = audioPrivateData;
	}

	/**
	 * Sets both values in one synchronized call, so they change together.
	 */
	public synchronized void setEncoderAudioInfo(int channels, int sampleRate)
	{
		this.encoderChannels = channels;
		this.encoderSampleRate = sampleRate;
	}

	public synchronized void setSetup(boolean setup)
	{
		this.setup = setup;
	}
}
