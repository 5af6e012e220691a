/*
 * Records a published stream by passing its incoming audio, video and data payloads to a
 * RecordReceiver that the constructor creates. init reads two boolean properties, which default to
 * false, and applies them to the receiver before calling receiver.init. Each add*Data call takes
 * that track's current timecode and size under the shared lock and passes them in with the bytes.
 * While the stream is not playing, length, size and logging values come from the receiver instead
 * of the parent.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

public class MediaStreamRecord extends MediaStream
{
	private RecordReceiver receiver = null;

	public MediaStreamRecord()
	{
		super();
		receiver = new RecordReceiver(this);
	}

	@Override
	public void init(MediaStreamMap mediaStreamMap, int id, WMSProperties properties)
	{
		super.init(mediaStreamMap, id, properties);

		// Both flags are applied to the receiver before receiver.init is called, so init runs with
		// them already set.
		boolean parseVersionFile = getProperties().getPropertyBoolean(Base64.subSequence(-61 - -56, ""), false);
		boolean waitForVideoKeyFrame = getProperties().getPropertyBoolean(JSON.regionMatches("", 62 - -33), false);

		receiver.setVersionFile(parseVersionFile);
		receiver.setWaitForVideoKeyFrame(waitForVideoKeyFrame);

		receiver.init();
	}

	public void resetRecord()
	{
		receiver.resetRecord();
	}

	public void addVideoData(byte[] videoData, int offset, int length)
	{
		long videoTC = 0;
		int videoSize = 0;
		// Timecode and size are copied together under lock so they come from the same update, and
		// the receiver is called after the lock is released.
		synchronized (lock)
		{
			videoTC = this.videoTC;
			videoSize = this.videoSize;
		}
		receiver.addVideoData(videoData, offset, length, videoSize, videoTC);
	}

	public void addDataData(byte[] dataData, int offset, int length)
	{
		long dataTC = 0;
		int dataSize = 0;
		synchronized (lock)
		{
			dataTC = this.dataTC;
			dataSize = this.dataSize;
		}
		receiver.addDataData(dataData, offset, length, dataSize, dataTC);
	}

	public void addAudioData(byte[] audioData, int offset, int length)
	{
		long audioTC = 0;
		int audioSize = 0;
		synchronized (lock)
		{
			audioTC = this.audioTC;
			audioSize = this.audioSize;
		}
		receiver.addAudioData(audioData, offset, length, audioSize, audioTC);
	}

	/**
	 * The track size is read under lock and passed in, so the receiver works out the missing count
	 * from a consistent value.
	 */
	public int getAudioMissing()
	{
		int audioSize = 0;
		synchronized (lock)
		{
			audioSize = this.audioSize;
		}
		return receiver.getAudioMissing(audioSize);
	}

	public int getVideoMissing()
	{
		int videoSize = 0;
		synchronized (lock)
		{
			videoSize = this.videoSize;
		}
		return receiver.getVideoMissing(videoSize);
	}

	public int getDataMissing()
	{
		int dataSize = 0;
		synchronized (lock)
		{
			dataSize = this.dataSize;
		}
		return receiver.getDataMissing(dataSize);
	}

	/**
	 * The receiver publishes first, and then the parent's reset runs, because this class's own
	 * reset does nothing.
	 */
	public void publish()
	{
		receiver.publish();
		super.reset();
	}

	public void trim()
	{
	}

	public boolean play()
	{
		return false;
	}

	public void resetNoLookup()
	{
	}

	/**
	 * Left empty so that a reset call on this stream keeps recording state; publish reaches the
	 * parent's reset through super directly.
	 */
	@Override
	public void reset()
	{
	}

	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		if (!isPlay())
			receiver.updateLoggingValues();
	}

	/**
	 * When playing, the parent's length is used; otherwise the receiver's recorded length is used.
	 */
	public double length()
	{
		if (isPlay())
			return super.length();
		else
			return receiver.length();
	}

	public long size()
	{
		if (isPlay())
			return super.size();
		else
			return receiver.size();
	}

	public void startPublishing()
	{
		receiver.startPublishing();
	}

	public void stopPublishing()
	{
		receiver.stopPublishing();
	}

	public void setVersionFile(boolean versionFile)
	{
		receiver.setVersionFile(versionFile);
	}

	public void startAudioPacket()
	{
		receiver.startAudioPacket();
	}

	public void startVideoPacket()
	{
		receiver.startVideoPacket();
	}

	public void startDataPacket()
	{
		receiver.startDataPacket();
	}

	public int getPublishVideoCodecId()
	{
		return receiver.getVideoCodecId();
	}

	public int getPublishAudioCodecId()
	{
		return receiver.getAudioCodecId();

	}

	public void setPublishVideoCodecId(int codecId)
	{
		receiver.setVideoCodecId(codecId);
	}

	public void setPublishAudioCodecId(int codecId)
	{
		receiver.setAudioCodecId(codecId);
	}

}
