/*
 * Live, published media stream that hands packet buffering, timecode tracking, codec-config
 * storage and packetizer lookup to a LiveReceiver. init() configures that receiver from the
 * stream's properties and installs it as the metadata provider, so it must run before other
 * methods use the receiver. The add*Data and get*Missing methods read the current size, and
 * timecode where needed, from inherited fields under the inherited lock, then pass them to the
 * receiver outside that lock. shutdown and close run the receiver's step before the base class's.
 * The timecode, codec-config, packetizer and codec-id methods forward straight to the receiver.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

@SuppressWarnings("rawtypes")
public class MediaStreamLive extends MediaStream implements IMediaStreamTimecodeControl
{
    /**
     * Built with the object, but configured only once init() calls liveReceiver.init(this).
     */
    protected LiveReceiver liveReceiver = new LiveReceiver();

    public MediaStreamLive()
	{
		super();
	}

	/**
     * @see com.lanteza.wms.stream.IMediaStream#init(com.lanteza.wms.stream.MediaStreamMap, int, com.lanteza.wms.application.WMSProperties)
     */
	@Override
	@SuppressWarnings("unchecked")
	public void init(MediaStreamMap parent, int streamid, WMSProperties properties)
	{
		// The base init must run first so that getProperties() below returns the properties passed
		// in.
		super.init(parent, streamid, properties);
	    liveReceiver.init(this);

	    // The latency limit falls back to 8000 milliseconds when the property is absent.
	    int maximumLiveLatencyMillis = this.getProperties().getPropertyInt(JSON.regionMatches("", 40 - 28), 8000);
	    liveReceiver.setMaximumLiveLatency(maximumLiveLatencyMillis);
		
	    // The packet rate limit falls back to 200 per second when the property is absent.
	    int maximumPacketsPerSecond = this.getProperties().getPropertyInt(JSON.regionMatches("", 51 - 26), 200);
	    liveReceiver.setMaximumPacketsPerSecond(maximumPacketsPerSecond);
	    
		// The stream id doubles as the receiver's source id for the packets it builds.
		liveReceiver.setSrc(streamid);
		// Metadata requests on this stream are answered by the receiver from here on.
		setMetaDataProvider(liveReceiver);
	}
	
	/**
	 * @see com.lanteza.wms.stream.IMediaStream#startPublishing()
	 */
	public void startPublishing()
	{
	}

	/**
	 * @see com.lanteza.wms.stream.IMediaStream#stopPublishing()
	 */
	public void stopPublishing()
	{
	}

	/**
     * @see com.lanteza.wms.stream.MediaStream#getVideoMissing()
     */
	public int getVideoMissing()
	{
		// Only the size is read under lock; the receiver computes the missing count from that
		// snapshot.
		int videoSize = 0;
		synchronized (lock)
		{
			videoSize = this.videoSize;
		}
		return liveReceiver.getVideoMissing(videoSize);
	}

	/**
	 * @see com.lanteza.wms.stream.MediaStream#getDataMissing()
	 */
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
     * @see com.lanteza.wms.stream.MediaStream#getAudioMissing()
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

	/**
     * @see com.lanteza.wms.stream.MediaStream#addVideoData(byte[], int, int)
     */
	public void addVideoData(byte[] buffer, int offset, int length)
	{
		// Timecode and size are read together under lock so the receiver gets a matching pair, and
		// the receiver call runs outside the lock so the stream's lock is not held during receiver
		// work.
		long videoTC = 0;
		int videoSize = 0;
		synchronized (lock)
		{
			videoTC = this.videoTC;
			videoSize = this.videoSize;
		}
		liveReceiver.addVideoData(buffer, offset, length, videoSize, videoTC);
	}

	/**
     * @see com.lanteza.wms.stream.MediaStream#addDataData(byte[], int, int)
     */
	public void addDataData(byte[] buffer, int offset, int length)
	{
		// Same snapshot-then-forward pattern as addVideoData, using the data channel's timecode
		// and size.
		long dataTC = 0;
		int dataSize = 0;
		synchronized (lock)
		{
			dataTC = this.dataTC;
			dataSize = this.dataSize;
		}
		liveReceiver.addDataData(buffer, offset, length, dataSize, dataTC);
	}

	/**
     * @see com.lanteza.wms.stream.MediaStream#addAudioData(byte[], int, int)
     */
	public void addAudioData(byte[] buffer, int offset, int length)
	{
		// Same snapshot-then-forward pattern as addVideoData, using the audio channel's timecode
		// and size.
		long audioTC = 0;
		int audioSize = 0;
		synchronized (lock)
		{
			audioTC = this.audioTC;
			audioSize = this.audioSize;
		}
		liveReceiver.addAudioData(buffer, offset, length, audioSize, audioTC);
	}

	public long getMaxTimecode()
	{
		return liveReceiver.getMaxTimecode();
	}


	public int getPacketCount()
	{
		return liveReceiver.getPacketCount();
	}

	public AMFPacket getLastPacket()
	{
		return liveReceiver.getLastPacket();
	}

	/**
     * @see com.lanteza.wms.stream.IMediaStream#getLastKeyFrame()
     */
	public AMFPacket getLastKeyFrame()
	{
		return liveReceiver.getLastKeyFrame();
	}

	public List<AMFPacket> getPlayPackets()
	{
		return liveReceiver.getPlayPackets();
	}
	
	public void trim()
	{
		liveReceiver.trim();
	}

	/**
	 * @see com.lanteza.wms.stream.IMediaStream#publish()
	 */
	public void publish()
	{
	}

	/**
	 * @see com.lanteza.wms.stream.IMediaStream#shutdown()
	 */
	@Override
	public void shutdown()
	{
		// The receiver is shut down before the base stream shuts down.
		liveReceiver.shutdown();
		super.shutdown();
	}

	/**
	 * @see com.lanteza.wms.stream.IMediaStream#close()
	 */
	@Override
	public void close()
	{
		// The receiver is closed before the base stream closes.
		liveReceiver.close();
		super.close();
	}
    
    public void resetTimecodes()
    {
		liveReceiver.resetTimecodes();
    }

	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		// Receiver logging values are refreshed only for streams that are not play streams.
		if (!isPlay())
			liveReceiver.updateLoggingValues();
		
		// RTP session values are refreshed too when the stream has an RTP stream with a session;
		// either may be null.
		RTPStream rtpStream = this.getRTPStream();
		if (rtpStream != null)
		{
			RTPSession ses = rtpStream.getSession();
			if (ses != null)
				ses.updateLoggingValues();
		}
	}

	/**
	 * @see com.lanteza.wms.stream.IMediaStreamTimecodeControl#getTimecodeOffset()
	 */
	public long getTimecodeOffset()
	{
		return liveReceiver.getTimecodeOffset();
	}

	/**
	 * @see com.lanteza.wms.stream.IMediaStreamTimecodeControl#getLastReceivedAudioTC()
	 */
	public long getLastReceivedAudioTC()
	{
		return liveReceiver.getLastReceivedAudioTC();
	}

	/**
	 * @see com.lanteza.wms.stream.IMediaStreamTimecodeControl#getLastReceivedVideoTC()
	 */
	public long getLastReceivedVideoTC()
	{
		return liveReceiver.getLastReceivedVideoTC();
	}
	
	/**
	 * @see com.lanteza.wms.stream.IMediaStreamTimecodeControl#getLastReceivedDataTC()
	 */
	public long getLastReceivedDataTC()
	{
		return liveReceiver.getLastReceivedDataTC();
	}

	/**
	 * @see com.lanteza.wms.stream.IMediaStreamTimecodeControl#getLastSentAudioTC()
	 */
	public long getLastSentAudioTC()
	{
		return liveReceiver.getLastSentAudioTC();
	}
	
	/**
	 * @see com.lanteza.wms.stream.IMediaStreamTimecodeControl#getLastSentVideoTC()
	 */
	public long getLastSentVideoTC()
	{
		return liveReceiver.getLastSentVideoTC();
	}
	
	/**
	 * @see com.lanteza.wms.stream.IMediaStreamTimecodeControl#getLastSentDataTC()
	 */
	public long getLastSentDataTC()
	{
		return liveReceiver.getLastSentDataTC();
	}
	
	/**
	 * @see com.lanteza.wms.stream.IMediaStreamTimecodeControl#getLastFlushAudioTC()
	 */
	public long getLastFlushAudioTC()
	{
		return liveReceiver.getLastFlushAudioTC();
	}
	
	/**
	 * @see com.lanteza.wms.stream.IMediaStreamTimecodeControl#getLastFlushVideoTC()
	 */
	public long getLastFlushVideoTC()
	{
		return liveReceiver.getLastFlushVideoTC();
	}

	
	/**
	 * @see com.lanteza.wms.stream.IMediaStreamTimecodeControl#getLastFlushDataTC()
	 */
	public long getLastFlushDataTC()
	{
		return liveReceiver.getLastFlushDataTC();
	}
	
	/**
	 * @see com.lanteza.wms.stream.IMediaStreamTimecodeControl#getLastFlushTimecode()
	 */
	public long getLastFlushTimecode()
	{
		return liveReceiver.getLastFlushTimecode();
	}

	/**
	 * @see com.lanteza.wms.stream.IMediaStreamTimecodeControl#getLastFlushRTTimecode()
	 */
	public long getLastFlushRTTimecode()
	{
		return liveReceiver.getLastFlushRTTimecode();
	}

	/**
	 * @see com.lanteza.wms.stream.IMediaStreamTimecodeControl#getLastFlushTime()
	 */
	public long getLastFlushTime()
	{
		return liveReceiver.getLastFlushTime();
	}

	/**
	 * @see com.lanteza.wms.stream.IMediaStreamTimecodeControl#getLastPacketTC()
	 */
	public long getLastPacketTC()
	{
		return liveReceiver.getLastPacketTC();
	}

	/**
	 * @see com.lanteza.wms.stream.IMediaStreamTimecodeControl#getFirstPacketTC()
	 */
	public long getFirstPacketTC()
	{
		return liveReceiver.getFirstPacketTC();
	}

	/**
	 * @see com.lanteza.wms.stream.IMediaStreamTimecodeControl#getAudioCodecConfigPacket(long)
	 */
	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		// LiveStreamTranscoderRunner fetches config through IMediaStream at a media packet's
		// timecode; a null result there leaves that transcoder's config pending.
		return liveReceiver.getAudioCodecConfigPacket(timecode);
	}

	/**
	 * @see com.lanteza.wms.stream.IMediaStreamTimecodeControl#getVideoCodecConfigPacket(long)
	 */
	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return liveReceiver.getVideoCodecConfigPacket(timecode);
	}

	/**
	 * @see com.lanteza.wms.stream.IMediaStreamTimecodeControl#addAudioCodecConfigPacket(long, com.lanteza.wms.amf.AMFPacket)
	 */
	public void addAudioCodecConfigPacket(long timecode, AMFPacket codecConfigPacket)
	{
		liveReceiver.addAudioCodecConfigPacket(timecode, codecConfigPacket);
	}

	/**
	 * @see com.lanteza.wms.stream.IMediaStreamTimecodeControl#addVideoCodecConfigPacket(long, com.lanteza.wms.amf.AMFPacket)
	 */
	public void addVideoCodecConfigPacket(long timecode, AMFPacket codecConfigPacket)
	{
		liveReceiver.addVideoCodecConfigPacket(timecode, codecConfigPacket);
	}
	
    /**
     * @see com.lanteza.wms.stream.IMediaStreamTimecodeControl#flush()
     */
    public void flush()
    {
    	liveReceiver.flush();
    }	
    
    /**
     * @see com.lanteza.wms.stream.IMediaStreamTimecodeControl#startAudioPacket()
     */
    public void startAudioPacket()
    {
    	liveReceiver.startAudioPacket();
    }
    
    /**
     * @see com.lanteza.wms.stream.IMediaStreamTimecodeControl#startVideoPacket()
     */
    public void startVideoPacket()
    {
    	liveReceiver.startVideoPacket();
    }
    
    /**
     * @see com.lanteza.wms.stream.IMediaStreamTimecodeControl#startDataPacket()
     */
    public void startDataPacket()
    {
    	liveReceiver.startDataPacket();
    }
	
	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		return liveReceiver.getLiveStreamPacketizer(name);
	}
	
	/**
	 * The publish codec ids are held by the receiver, so they read back whatever the matching
	 * setter or the receiver last stored.
	 */
	public int getPublishVideoCodecId()
	{
		return liveReceiver.getVideoCodecId();
	}
	
	public int getPublishAudioCodecId()
	{
		return liveReceiver.getAudioCodecId();
	}
	
	public void setPublishVideoCodecId(int id)
	{
		liveReceiver.setVideoCodecId(id);
	}
	
	public void setPublishAudioCodecId(int id)
	{
		liveReceiver.setAudioCodecId(id);
	}
	
	public boolean isPublishStreamReady(boolean checkVideo, boolean checkAudio)
	{
		// The two flags choose whether video, audio or both are taken into account by the
		// receiver's readiness check.
		return liveReceiver.isPublishStreamReady(checkVideo, checkAudio);
	}	

}
