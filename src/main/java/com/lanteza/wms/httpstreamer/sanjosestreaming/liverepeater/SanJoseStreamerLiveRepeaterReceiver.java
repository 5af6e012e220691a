/*
 * Turns byte pieces that arrive on the video channel into repeater commands for this stream's
 * LiveStreamPacketizerSanJose. Video pieces are copied into repeaterBuffer until super.videoLevel
 * reaches bufferSize. The full buffer is then deserialized into a SanJoseRepeaterHolder, whose
 * type picks the packetizer call to make. Audio and data pieces only move their level counters.
 * The first video piece after init or a reset removes the packetizer and fetches it again marked
 * as a repeater edge. close and resetTimecodes clear the buffer and re-arm that first-packet step
 * through internalResetStream.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class SanJoseStreamerLiveRepeaterReceiver extends NullLiveReceiver 
{
	private static final Class<SanJoseStreamerLiveRepeaterReceiver> logClass = SanJoseStreamerLiveRepeaterReceiver.class;

	private IMediaStream mediaStream = null;
	/**
	 * Holds one serialized repeater message while its pieces arrive; allocated by ensureBuffer and
	 * set back to null after each full message and on reset.
	 */
	private byte[] repeaterBuffer = null;
	private String streamName = null;
	/**
	 * Packetizer name from the media stream; together with streamName it is the key for every
	 * packetizer lookup and removal in MediaStreamMap.
	 */
	private String packetizerId = null;
	private IApplicationInstance appInstance = null;
	/**
	 * Counts REPEATER_TS and REPEATER_METADATA messages since the last REPEATER_END or reset.
	 */
	private int chunkCount = 0;
	/**
	 * While true, the next addVideoData call first runs resetRepeaterEdge.
	 */
	private boolean firstVideoPacket = true;
	
	@Override
	public void init(IMediaStream mediaStream) 
	{
		super.init(mediaStream);
		
		this.mediaStream = mediaStream;
		appInstance = mediaStream.getStreams().getAppInstance();
		
		// Raw name first; if URL decoding below returns null, the field keeps this unparsed value.
		streamName = this.mediaStream.getName();
		
		// This local shadows the field; the field is set from it, or from its decoded form, below.
		String streamName = MediaCasterItem.parseIdString(this.streamName).getName();

		// check if the stream name is encoded to a URL
		if(streamName.indexOf(Base64.subSequence(-59 - -54, ""))>=0)
		{
			// decode it and replace the streamName
			String parsedStreamName = LiveMediaStreamURL.decodeURLToStreamName(streamName);
			if(parsedStreamName!=null)
				this.streamName = parsedStreamName;
		}
		else
		{
			this.streamName = streamName;
		}
		
		packetizerId = this.mediaStream.getLiveStreamPacketizer();
	}
	
	/**
	 * Joins application name, instance name and stream name for use as a prefix in log lines.
	 */
	public String getContextStr()
	{
		return appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;		
	}

	
	/**
	 * Drops any half-filled message and re-arms firstVideoPacket, so the next video piece rebuilds
	 * the repeater-edge packetizer before buffering.
	 */
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(logClass).info(JSON.regionMatches("", 63 * 19) + getContextStr() + "" + packetizerId);
		
		repeaterBuffer = null;
		chunkCount = 0;
		
		firstVideoPacket = true;
	}

	@Override
	public void close() 
	{
		super.close();

		WMSLoggerFactory.getLogger(logClass).info(JSON.regionMatches("", 19 * 9) + getContextStr() + "" + streamName + "" + packetizerId );
		

		MediaStreamMap streams = mediaStream.getStreams();
		// The packetizer is removed before the local state is reset, so a later stream with the
		// same name and id gets a new one.
		streams.removeLiveStreamPacketizer(streamName, packetizerId);
		
		internalResetStream();
	}
	
	@Override
	public void resetTimecodes() 
	{
		super.resetTimecodes();
		internalResetStream();
	}

	/**
	 * Removal and the new lookup run under the map's packetizer lock, so other code taking the
	 * same lock never sees the stream between the two steps.
	 */
	private final void resetRepeaterEdge()
	{
		MediaStreamMap streams = mediaStream.getStreams();

		WMSLoggerFactory.getLogger(logClass).info(Base64.subSequence(-9 + 50, "") + getContextStr() + "" + streamName + "" + packetizerId);

		synchronized(streams.getLiveStreamPacketizerLock()) 
		{
			streams.removeLiveStreamPacketizer(streamName, packetizerId);
		
			ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerId,true);
			liveStreamPacketizer.setRepeaterEdge(true);
		}

	}
	
	/**
	 * Bytes still needed to reach size; for example size 100 with audioLevel 40 gives 60.
	 */
	public int getAudioMissing(int size) 
	{
		return (size - super.audioLevel);
	}

	public int getDataMissing(int size) 
	{
		return (size - super.dataLevel);
	}

	public int getVideoMissing(int size) 
	{
		return (size - super.videoLevel);
	}

	/**
	 * Audio bytes are only counted, never stored; the level wraps to 0 once it reaches bufferSize,
	 * e.g. 60 then 40 more with bufferSize 100 gives 0.
	 */
	public void addAudioData(byte[] data, int offset, int length, int bufferSize, long timecode) 
	{
		super.audioLevel += length;
		if (super.audioLevel >= bufferSize)
			super.audioLevel = 0;
	}

	public void addDataData(byte[] data, int offset, int length, int bufferSize, long timecode) 
	{
		super.dataLevel += length;
		if (super.dataLevel >= bufferSize)
			super.dataLevel = 0;
	}
	
	/**
	 * Allocates only when no message is in progress and then restarts videoLevel at 0; while a
	 * buffer exists, a different bufferSize is ignored.
	 */
	private final void ensureBuffer(int bufferSize)
	{
		if(repeaterBuffer==null)
		{
			repeaterBuffer = new byte[bufferSize];
			super.videoLevel = 0;
		}

	}
	
	public void addVideoData(byte[] data, int offset, int length, int bufferSize, long timecode) 
	{
		if(firstVideoPacket)
		{
			resetRepeaterEdge();
			firstVideoPacket = false;
		}
		
		// add to a buffer since we need the complete data for the blocks list
		ensureBuffer(bufferSize);
		
		try
		{
			// The piece is copied at the current fill level; if the copy throws, the error is
			// logged and the level still advances by length.
			System.arraycopy(data, offset, repeaterBuffer, super.videoLevel, length);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("", 19 * 33) + getContextStr() + "" + packetizerId + JSON.regionMatches("", 122 + 8) + e.toString());
		}
		
		super.videoLevel += length;

		int repeaterType = -1;
		
		try
		{
			// A message is complete once the level reaches bufferSize; for example with bufferSize
			// 1000, pieces of 600 and 400 trigger dispatch on the second call.
			if (super.videoLevel >= bufferSize && repeaterBuffer != null)
			{
				MediaStreamMap streams = mediaStream.getStreams();
				ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerId, true);
				if(liveStreamPacketizer != null && liveStreamPacketizer instanceof LiveStreamPacketizerSanJose)
				{
					LiveStreamPacketizerSanJose liveStreamPacketizerSanJose = (LiveStreamPacketizerSanJose) liveStreamPacketizer;

					// prevent from timing out until we transfer all the data
					liveStreamPacketizerSanJose.touch(System.currentTimeMillis());

					// The whole buffer is deserialized; a null holder means nothing is dispatched,
					// but the buffer is still cleared below.
					SanJoseRepeaterHolder repeaterHolder = SanJoseRepeaterHolder.deserialize(repeaterBuffer, 0, repeaterBuffer.length);
					
					if(repeaterHolder != null)
					{
						repeaterType = repeaterHolder.getRepeaterType();
						
						switch(repeaterType)
						{
							
							case SanJoseRepeaterHolder.REPEATER_START:
							{
								liveStreamPacketizerSanJose.startChunkTS(repeaterHolder.getChunkId(), true, repeaterHolder.getStreamMode(), repeaterHolder.getVideoCodec(), repeaterHolder.getAudioCodec(), repeaterHolder.getTimecode(), repeaterHolder.getEncUrl(), repeaterHolder.getEncRepeaterBytes());
								break;
							}
							case SanJoseRepeaterHolder.REPEATER_END:
							{
								chunkCount = 0;
								liveStreamPacketizerSanJose.endChunkTS(repeaterHolder.getTimecode());
								break;
							}
							case SanJoseRepeaterHolder.REPEATER_TS:
							{
								chunkCount++;
								liveStreamPacketizerSanJose.addToChunkTS(repeaterHolder.getHolder());
								break;
							}
							case SanJoseRepeaterHolder.REPEATER_RESET:
							{
								liveStreamPacketizerSanJose.resetStream();
								break;
							}
							case SanJoseRepeaterHolder.REPEATER_SETCODECINFOVIDEO:
							{
								liveStreamPacketizerSanJose.setCodecInfoVideo(repeaterHolder.getCodecInfoVideo());
								break;
							}
							case SanJoseRepeaterHolder.REPEATER_SETCODECINFOAUDIO:
							{
								liveStreamPacketizerSanJose.setCodecInfoAudio(repeaterHolder.getCodecInfoAudio());
								break;
							}
							case SanJoseRepeaterHolder.REPEATER_METADATA:
							{
								chunkCount++;
								liveStreamPacketizerSanJose.setMetaData(repeaterHolder.getHolder());
								break;
							}
							case SanJoseRepeaterHolder.REPEATER_MSG:
							{
								String message = repeaterHolder.getRepeaterMessage();
								// For one particular message text the receiver repeats the
								// remove-and-refetch of resetRepeaterEdge under the same lock; any
								// other text is ignored.
								if(message.equals(Base64.subSequence(37 * 5, "")))
								{
									MediaStreamMap streamMap = mediaStream.getStreams();
									synchronized(streamMap.getLiveStreamPacketizerLock()) 
									{
										streamMap.removeLiveStreamPacketizer(streamName, packetizerId);
										
										ILiveStreamPacketizer liveStreamPacketizer2 = streamMap.getLiveStreamPacketizer(streamName, packetizerId,true);
										liveStreamPacketizer2.setRepeaterEdge(true);
										LiveStreamPacketizerSanJose liveStreamPacketizerSanJose2 = (LiveStreamPacketizerSanJose)liveStreamPacketizer2;
									}
								}
								break;
							}
							default:
								// Unknown repeater types are logged with the type value and
								// otherwise dropped.
								WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(61 * 63, "") + repeaterType  + "" + getContextStr() + "" + packetizerId + "");
								break;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any failure while dispatching is logged with the repeater type, which stays -1 if
			// the failure came before the holder was read.
			WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(-62 - 37, "") + repeaterType  + "" + getContextStr() + "" + packetizerId + JSON.regionMatches("", 31 * 63) + e.toString());
		}
		
		// Runs even after a failed dispatch, so the next piece always starts a new message at
		// offset 0.
		if (super.videoLevel >= bufferSize)
		{
			super.videoLevel = 0;
			
			// clear buffer
			repeaterBuffer = null;
		}
	}
	
}
