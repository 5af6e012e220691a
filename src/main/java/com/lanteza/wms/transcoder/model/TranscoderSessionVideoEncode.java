/*
 * Per-destination video encoder values behind synchronized accessors, which lock the instance
 * itself. The separate lock field is exposed through getLock and setLock without synchronisation.
 * The class only stores skipFrameCount and framesSkipped; it never compares them, so the caller
 * counts skipped frames and resets the count.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * The video encode of one destination: the codec info of what it puts out, the frames to skip between encoded
 * frames (set by the behind filter, on top of the destination's own skip count), whether only key frames are
 * encoded, the encoder's frame size and rate and whether it is set up.
 */
public class TranscoderSessionVideoEncode
{
	private Object lock = new Object();
	private MediaCodecInfoVideo codecInfo = null;
	private int skipFrameCount = 0;
	/**
	 * A running counter the caller keeps here between frames, paired with skipFrameCount.
	 */
	private int framesSkipped = 0;
	private boolean keyFramesOnly = false;
	private int encoderWidth = 0;
	private int encoderHeight = 0;
	private double encoderFrameRate = 0.0;
	private boolean setup = false;

	/**
	 * Not synchronized, and returns whatever setLock last stored.
	 */
	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	/**
	 * These accessors lock this instance, so holding the object from getLock does not block them.
	 */
	public synchronized MediaCodecInfoVideo getCodecInfo()
	{
		return codecInfo;
	}

	public synchronized void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public synchronized int getSkipFrameCount()
	{
		return skipFrameCount;
	}

	public synchronized void setSkipFrameCount(int skipFrameCount)
	{
		this.skipFrameCount = skipFrameCount;
	}

	public synchronized int getFramesSkipped()
	{
		return framesSkipped;
	}

	public synchronized void setFramesSkipped(int framesSkipped)
	{
		this.framesSkipped = framesSkipped;
	}

	public synchronized boolean isKeyFramesOnly()
	{
		return keyFramesOnly;
	}

	public synchronized void setEncoderWidth(int encoderWidth)
	{
		this.encoderWidth = encoderWidth;
	}

	public synchronized void setEncoderHeight(int encoderHeight)
	{
		this.encoderHeight = encoderHeight;
	}

	/**
	 * A double, so fractional rates are kept as given.
	 */
	public synchronized void setEncoderFrameRate(double encoderFrameRate)
	{
		this.encoderFrameRate = encoderFrameRate;
	}

	public synchronized void setSetup(boolean setup)
	{
		this.setup = setup;
	}

	// frame events: no listener registers through the server's own code, so there is nobody to tell

	public void notifyOnBeforeEncodeFrame(TranscoderStreamDestinationVideo destinationVideo, long frameCount)
	{
	}

	public void notifyOnAfterEncodeFrame(TranscoderStreamDestinationVideo destinationVideo, long frameCount)
	{
	}
}
