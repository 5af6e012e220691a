/*
 * Connects MediaStream's incoming data path to the live receiver. The publisher-side calls that
 * start a packet, ask how many bytes are missing or add a chunk read the current sizes and
 * timecodes from MediaStream under its lock, then call the receiver outside that lock. The
 * player-side, codec, packetizer and lifecycle calls are passed to the receiver unchanged.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

/**
 * Base of the published live streams whose receiver is chosen by the subclass (set before init): the packets
 * the publisher sends go to the receiver, and the players get theirs from it.
 */
public abstract class MediaStreamLiveAbstract extends MediaStream implements IMediaStreamTimecodeControl
{
	public static final String PROP_MAXIMUMLIVELATENCY = "maximumLiveLatency";
	public static final String PROP_MAXIMUMPACKETSPERSECOND = "maximumPacketsPerSecond";

	/**
	 * Null unless a subclass assigns its own receiver before init; init then falls back to a
	 * LiveReceiver.
	 */
	protected ILiveReceiver liveReceiver = null;

	public void init(MediaStreamMap parent, int src, WMSProperties props)
	{
		super.init(parent, src, props);
		if (liveReceiver == null)
			liveReceiver = new LiveReceiver();
		// The receiver is bound to this stream before its settings are applied.
		liveReceiver.init(this);
		// The receiver settings are read after super.init; 8000 and 200 are the values used when
		// the properties are not set.
		liveReceiver.setMaximumLiveLatency(getProperties().getPropertyInt(PROP_MAXIMUMLIVELATENCY, 8000));
		liveReceiver.setMaximumPacketsPerSecond(getProperties().getPropertyInt(PROP_MAXIMUMPACKETSPERSECOND, 200));
		// The src given to init is passed on to the receiver.
		liveReceiver.setSrc(src);
		// A receiver that also provides metadata becomes the stream's metadata provider.
		if (liveReceiver instanceof IMediaStreamMetaDataProvider)
			setMetaDataProvider((IMediaStreamMetaDataProvider)liveReceiver);
	}

	public void startAudioPacket()
	{
		liveReceiver.startAudioPacket();
	}

	public void startVideoPacket()
	{
		liveReceiver.startVideoPacket();
	}

	public void startDataPacket()
	{
		liveReceiver.startDataPacket();
	}

	/**
	 * The size is read under the stream lock, but the receiver is called outside it, so receiver
	 * work never holds the stream lock.
	 */
	public int getAudioMissing()
	{
		int audioSize = 0;
		synchronized (lock)
		{
			audioSize = this.audioSize;
		}
		return liveReceiver.getAudioMissing(audioSize);
	}

	public int getVideoMissing()
	{
		int videoSize = 0;
		synchronized (lock)
		{
			videoSize = this.videoSize;
		}
		return liveReceiver.getVideoMissing(videoSize);
	}

	public int getDataMissing()
	{
		int dataSize = 0;
		synchronized (lock)
		{
			dataSize = this.dataSize;
		}
		return liveReceiver.getDataMissing(dataSize);
	}

	/**
	 * Timecode and size are read together in one locked block, so the chunk is paired with the
	 * size and timecode of the same packet.
	 */
	public void addAudioData(byte[] buffer, int offset, int length)
	{
		long audioTC = 0;
		int audioSize = 0;
		synchronized (lock)
		{
			audioTC = this.audioTC;
			audioSize = this.audioSize;
		}
		liveReceiver.addAudioData(buffer, offset, length, audioSize, audioTC);
	}

	public void addVideoData(byte[] buffer, int offset, int length)
	{
		long videoTC = 0;
		int videoSize = 0;
		synchronized (lock)
		{
			videoTC = this.videoTC;
			videoSize = this.videoSize;
		}
		liveReceiver.addVideoData(buffer, offset, length, videoSize, videoTC);
	}

	public void addDataData(byte[] buffer, int offset, int length)
	{
		long dataTC = 0;
		int dataSize = 0;
		synchronized (lock)
		{
			dataTC = this.dataTC;
			dataSize = this.dataSize;
		}
		liveReceiver.addDataData(buffer, offset, length, dataSize, dataTC);
	}

	public List<AMFPacket> getPlayPackets()
	{
		return liveReceiver.getPlayPackets();
	}

	public AMFPacket getLastPacket()
	{
		return liveReceiver.getLastPacket();
	}

	public AMFPacket getLastKeyFrame()
	{
		return liveReceiver.getLastKeyFrame();
	}

	public long getMaxTimecode()
	{
		return liveReceiver.getMaxTimecode();
	}

	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return liveReceiver.getAudioCodecConfigPacket(timecode);
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return liveReceiver.getVideoCodecConfigPacket(timecode);
	}

	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet)
	{
		liveReceiver.addAudioCodecConfigPacket(timecode, packet);
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet)
	{
		liveReceiver.addVideoCodecConfigPacket(timecode, packet);
	}

	public int getPublishAudioCodecId()
	{
		return liveReceiver.getAudioCodecId();
	}

	public int getPublishVideoCodecId()
	{
		return liveReceiver.getVideoCodecId();
	}

	public void setPublishAudioCodecId(int codecId)
	{
		liveReceiver.setAudioCodecId(codecId);
	}

	public void setPublishVideoCodecId(int codecId)
	{
		liveReceiver.setVideoCodecId(codecId);
	}

	public boolean isPublishStreamReady(boolean checkVideo, boolean checkAudio)
	{
		return liveReceiver.isPublishStreamReady(checkVideo, checkAudio);
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		return liveReceiver.getLiveStreamPacketizer(name);
	}

	public void flush()
	{
		liveReceiver.flush();
	}

	public void resetTimecodes()
	{
		liveReceiver.resetTimecodes();
	}

	public void trim()
	{
		liveReceiver.trim();
	}

	/**
	 * Empty at this level; packets reach the receiver through the add methods.
	 */
	public void publish()
	{
	}

	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		// Only a stream that is not a play stream asks the receiver to update its logging values.
		if (!isPlay())
			liveReceiver.updateLoggingValues();
	}

	/**
	 * The receiver is closed before MediaStream's own close, as shutdown below also shuts the
	 * receiver down first.
	 */
	public void close()
	{
		liveReceiver.close();
		super.close();
	}

	public void shutdown()
	{
		liveReceiver.shutdown();
		super.shutdown();
	}
}
