/*
 * Turns a stream's incoming video chunks into Smooth Streaming repeater messages and forwards them
 * to the stream's packetizer, which is marked as a repeater edge. Each video call appends to a
 * buffer of fragmentDuration bytes. When the buffer is full it is decoded as one
 * SmoothStreamingRepeaterHolder and routed to the matching audio or video fragment call. Audio and
 * data calls only advance their byte counters. init must run first, because it fixes the
 * streamName and packetizerId key used for every packetizer lookup. close and resetTimecodes drop
 * any partly filled buffer, and they make the next video chunk rebuild the edge packetizer.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class SmoothStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<SmoothStreamerLiveRepeaterReceiver> logClass = SmoothStreamerLiveRepeaterReceiver.class;

	private IMediaStream mediaStream = null;
	/**
	 * Holds the one holder currently being assembled. It is created on the first chunk and set
	 * back to null once full or on reset, so each holder starts at offset 0.
	 */
	private byte[] fragmentBuffer = null;
	private String streamName = null;
	private String packetizerId = null;
	private IApplicationInstance appInstance = null;
	private int pendingOffset = 0;
	/**
	 * Starts true and returns to true on every reset, so the first video chunk afterwards replaces
	 * the packetizer before any data reaches it.
	 */
	private boolean needsEdgeSetup = true;
	
	public void init(IMediaStream stream)
	{
		super.init(stream);
		mediaStream = stream;
		appInstance = stream.getStreams().getAppInstance();
		
		streamName = mediaStream.getName();
		// The name is parsed out of the media caster id. If it contains the looked-up substring,
		// it is decoded by LiveMediaStreamURL and the decoded name is kept only when not null.
		// Otherwise the parsed name is used as is.
		String id = MediaCasterItem.parseIdString(streamName).getName();
		if (id.indexOf(JSON.regionMatches("", 19*55))>=0)
		{
			String mediaStreamName = LiveMediaStreamURL.decodeURLToStreamName(id);
			if (mediaStreamName != null)
				streamName = mediaStreamName;
		}
		else
			streamName = id;
		
		String streamSetId = mediaStream.getLiveStreamPacketizer();
		// Together with streamName, this id is the key for every MediaStreamMap packetizer call in
		// this class.
		packetizerId = streamSetId;
	}

	public String getContextStr()
	{
		IApplicationInstance appInstance = this.appInstance; 
		return appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
	}

	/**
	 * Clearing the buffer loses any half-received holder. Its remaining chunks then count toward a
	 * new buffer, and needsEdgeSetup forces a fresh packetizer on the next video chunk.
	 */
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(logClass).info(Base64.subSequence(651/146,"") + getContextStr() + "" + packetizerId);
		fragmentBuffer = null;
		pendingOffset = 0;
		needsEdgeSetup = true;
	}
	
	@Override
	public void close()
	{
		super.close();
		
		WMSLoggerFactory.getLogger(logClass).info(JSON.regionMatches("", 53+72) + getContextStr() + "" + streamName + "" + packetizerId);
		// The packetizer is removed before the reset, so a later video chunk recreates it rather
		// than reusing this one.
		mediaStream.getStreams().removeLiveStreamPacketizer(streamName, packetizerId);
		
		internalResetStream();
	}
	
	@Override
	public void resetTimecodes()
	{
		super.resetTimecodes();
		internalResetStream();
	}
	
	private final void resetRepeaterEdge()
	{
		MediaStreamMap streams = mediaStream.getStreams();
		
		WMSLoggerFactory.getLogger(logClass).info(Base64.subSequence(99+46,"") + getContextStr() + "" + streamName + "" + packetizerId);
		
		// Removing and fetching under the map's packetizer lock means no other caller sees the gap
		// between the two steps. The get call with true returns the instance that is then flagged
		// as a repeater edge.
		synchronized(streams.getLiveStreamPacketizerLock())
		{
			streams.removeLiveStreamPacketizer(streamName, packetizerId);
			ILiveStreamPacketizer streamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerId, true);
			streamPacketizer.setRepeaterEdge(true);
		}
	}
	
	/**
	 * Returns the bytes still needed to fill the current fragment. For example, with
	 * fragmentDuration 1000 and a level of 600, it returns 400. The level field is inherited, and
	 * so is the one in the two methods below.
	 */
	public int getAudioMissing(int fragmentDuration)
	{
		return fragmentDuration-audioLevel;
	}

	public int getDataMissing(int fragmentDuration)
	{
		return fragmentDuration-dataLevel;
	}
	
	public int getVideoMissing(int fragmentDuration)
	{
		return fragmentDuration-videoLevel;
	}

	public void addAudioData(byte[] data, int offset, int len, int fragmentDuration, long ts)
	{
		// The data bytes are not kept, only counted. When the count reaches fragmentDuration it
		// wraps to 0, so 600 + 500 gives 0 and the extra 100 bytes are not carried over.
		audioLevel+=len;
		if (audioLevel >= fragmentDuration)
			audioLevel=0;
	}
	
	public void addDataData(byte[] data, int offset, int len, int fragmentDuration, long ts)
	{
		dataLevel+=len;
		if (dataLevel >= fragmentDuration)
			dataLevel=0;
	}
	
	private final void allocateBuffer(int fragmentDuration)
	{
		// Allocates only when no buffer exists. It also resets videoLevel so the first chunk lands
		// at offset 0.
		if (fragmentBuffer==null)
		{
			fragmentBuffer = new byte[fragmentDuration];
			videoLevel = 0;
		}
	}
	
	// Collects chunks until a whole repeater holder is buffered, then hands it to the packetizer
	public void addVideoData(byte[] data, int offset, int len, int fragmentDuration, long ts)
	{
		if (needsEdgeSetup)
		{
			resetRepeaterEdge();
			needsEdgeSetup = false;
		}

		allocateBuffer(fragmentDuration);
		
		try
		{
			// Copies the chunk at the current fill level. A chunk that would run past the buffer
			// end throws here and is logged, but videoLevel still advances by len below.
			System.arraycopy(data, offset, fragmentBuffer, videoLevel, len);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(31+113,"") + getContextStr() + "" + packetizerId + Base64.subSequence(281/51,"") + e.toString());
		}
		videoLevel+=len;

		int messageType = -1;
		try
		{
			// Decoding happens only once the level reaches fragmentDuration. For example, with
			// fragmentDuration 1000, chunks of 400, 400 and 200 trigger it on the third call.
			if (videoLevel >= fragmentDuration && fragmentBuffer != null)
			{
				MediaStreamMap streams = mediaStream.getStreams();
				ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerId, true);
				
				if (liveStreamPacketizer != null && liveStreamPacketizer instanceof LiveStreamPacketizerSmoothStreaming)
				{
					LiveStreamPacketizerSmoothStreaming hdsLiveStreamPacketizer = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer;
					hdsLiveStreamPacketizer.touch(System.currentTimeMillis());
					
					SmoothStreamingRepeaterHolder repeaterInfoVideo = SmoothStreamingRepeaterHolder.deserialize(fragmentBuffer, 0, fragmentBuffer.length);
					
					if (repeaterInfoVideo != null)
					{
						messageType = repeaterInfoVideo.getRepeaterType();
						
						if (messageType == SmoothStreamingRepeaterHolder.REPEATER_MSG)
						{
							String repeaterMessage = repeaterInfoVideo.getRepeaterMessage();
							// A repeater message equal to the looked-up string rebuilds the
							// packetizer under the lock, in the same way as resetRepeaterEdge.
							if (repeaterMessage.equals(JSON.regionMatches("", 13*5)))
							{
								synchronized(streams.getLiveStreamPacketizerLock())
								{
									streams.removeLiveStreamPacketizer(streamName, packetizerId);
									liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerId, true);
									liveStreamPacketizer.setRepeaterEdge(true);
									LiveStreamPacketizerSmoothStreaming hdsLiveStreamPacketizer2 = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer;
								}
							}
						}
						else if (messageType == SmoothStreamingRepeaterHolder.REPEATER_PLAYREADYKEYINFO)
						{
							hdsLiveStreamPacketizer.setPlayReadKeyInfo(repeaterInfoVideo.getPlayReadyKeyInfo());
						}
						else if (repeaterInfoVideo.getType() == 9)
						{
							switch(messageType)
							{
								case SmoothStreamingRepeaterHolder.REPEATER_START:
									hdsLiveStreamPacketizer.startFragmentVideo(repeaterInfoVideo.getStartTime());
									break;
								case SmoothStreamingRepeaterHolder.REPEATER_MEDIAPACKET:
									hdsLiveStreamPacketizer.addFragmentVideoMediaPacket(repeaterInfoVideo.getStartTime(), repeaterInfoVideo.getMediaPacket());
									break;
								case SmoothStreamingRepeaterHolder.REPEATER_HEADER:
									hdsLiveStreamPacketizer.setFragmentVideoHeader(repeaterInfoVideo.getStartTime(), repeaterInfoVideo.getFragmentHeader(), repeaterInfoVideo.getMediaInfoVideo());
									break;
								case SmoothStreamingRepeaterHolder.REPEATER_END:
									hdsLiveStreamPacketizer.endFragmentVideo(repeaterInfoVideo.getStartTime(), repeaterInfoVideo.getEndTime());
									break;
								case SmoothStreamingRepeaterHolder.REPEATER_CLEAR:
									hdsLiveStreamPacketizer.clearFragmentVideo();
									break;
								default:
									WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("", 582/183) + messageType + "" + getContextStr() + "" + packetizerId + "");
									break;
							}
						}
						else if (repeaterInfoVideo.getType() == 8)
						{
							switch(messageType)
							{
								case SmoothStreamingRepeaterHolder.REPEATER_START:
									hdsLiveStreamPacketizer.startFragmentAudio(repeaterInfoVideo.getStartTime());
									break;
								case SmoothStreamingRepeaterHolder.REPEATER_MEDIAPACKET:
									hdsLiveStreamPacketizer.addFragmentAudioMediaPacket(repeaterInfoVideo.getStartTime(), repeaterInfoVideo.getMediaPacket());
									break;
								case SmoothStreamingRepeaterHolder.REPEATER_HEADER:
									hdsLiveStreamPacketizer.setFragmentAudioHeader(repeaterInfoVideo.getStartTime(), repeaterInfoVideo.getFragmentHeader(), repeaterInfoVideo.getMediaInfoAudio());
									break;
								case SmoothStreamingRepeaterHolder.REPEATER_END:
									hdsLiveStreamPacketizer.endFragmentAudio(repeaterInfoVideo.getStartTime(), repeaterInfoVideo.getEndTime());
									break;
								case SmoothStreamingRepeaterHolder.REPEATER_CLEAR:
									hdsLiveStreamPacketizer.clearFragmentAudio();
									break;
								default:
									WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("", 150/48) + messageType + "" + getContextStr() + "" + packetizerId + "");
									break;
							}
						}		
					}
				}
			}
		}
		catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("", 19*53) + messageType + "" + getContextStr() + "" + packetizerId + JSON.regionMatches("", 705/121) + e.toString());
		}
		
		// The buffer is discarded whenever it filled, even if decoding failed, so the next chunk
		// starts a new holder.
		if (videoLevel >= fragmentDuration)
		{
			videoLevel=0;
			fragmentBuffer = null;
		}
	}
}
