/*
 * Rebuilds serialized CupertinoRepeaterHolder messages from fixed-size fragments that arrive on
 * the video channel, then replays each message as a command on this stream's Cupertino live
 * packetizer. init works out the stream name and packetizer id that every packetizer lookup and
 * removal uses. The first addVideoData call replaces any existing packetizer under that name and
 * id with a fresh one marked as a repeater edge. Audio and data calls only move their level
 * counters. close and resetTimecodes drop any partly filled buffer and re-arm the first-packet
 * step, so the next video data attaches a packetizer again.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class CupertinoStreamerLiveRepeaterReceiver extends NullLiveReceiver 
{
	private static final Class<CupertinoStreamerLiveRepeaterReceiver> logClass = CupertinoStreamerLiveRepeaterReceiver.class;
	private IMediaStream stream = null;
	/**
	 * Holds the message being assembled; it is null between messages and is allocated at bufferLen
	 * on the first fragment of each message.
	 */
	private byte buffer[] = null;
	private String streamName = null;
	private String packetizerId = null;

	private IApplicationInstance appInstance = null;
	
	private int repeaterChunkCount = 0;
	private int repeaterAudioChunkCount = 0;
	
	/**
	 * Stays true until addVideoData has attached the repeater packetizer; internalResetStream sets
	 * it back to true.
	 */
	private boolean firstPacketPending = true;
	
	@Override
	public void init(IMediaStream stream)
	{
		super.init(stream);
		
		this.stream = stream;
		this.appInstance = this.stream.getStreams().getAppInstance();
		
		streamName = this.stream.getName();

		// If the parsed id's name contains the string from JSON.regionMatches, it is decoded as a
		// URL and kept only when decoding returns non-null; otherwise streamName stays the raw
		// stream name. A name without that string is used as it is.
		MediaCasterStreamId id = MediaCasterItem.parseIdString(this.streamName);
		String recoveryName = id.getName();
		if (recoveryName.indexOf(JSON.regionMatches("", 6 + 66)) >= 0)
		{
			recoveryName = LiveMediaStreamURL.decodeURLToStreamName(recoveryName);
			if(recoveryName != null)
				streamName = recoveryName;
		}
		else
		{
			streamName = recoveryName;
		}
		
		// Every packetizer lookup, removal and creation in this class pairs this id with
		// streamName.
		packetizerId = this.stream.getLiveStreamPacketizer();
	}

	public String getContextStr()
	{
		return appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
	}

	
	/**
	 * Drops a partly assembled message and zeroes the chunk counters, so the next video fragment
	 * starts a new buffer and attaches the packetizer again.
	 */
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(logClass).info(JSON.regionMatches("", 97 + 10)+getContextStr()+""+packetizerId);
		buffer = null;
		repeaterChunkCount = 0;
		repeaterAudioChunkCount = 0;
		firstPacketPending = true;
	}
	
	@Override
	public void close()
	{
		super.close();

		WMSLoggerFactory.getLogger(logClass).info(Base64.subSequence(11 * 3, "")+getContextStr()+""+streamName+""+packetizerId);
		MediaStreamMap streams = stream.getStreams();
		// Removes the packetizer for this name and id from the stream map before the local state
		// is cleared.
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
	 * Holding the map's packetizer lock keeps the removal and the re-fetch together against other
	 * code that takes the same lock. The re-fetch passes true as the third argument, and its
	 * result is flagged as a repeater edge.
	 */
	private final void attachRepeaterPacketizer()
	{
		MediaStreamMap streams = stream.getStreams();
		WMSLoggerFactory.getLogger(logClass).info(Base64.subSequence(51 * 7, "")+getContextStr()+""+streamName+""+packetizerId);
		synchronized(streams.getLiveStreamPacketizerLock())
		{
			streams.removeLiveStreamPacketizer(streamName, packetizerId);
			
			ILiveStreamPacketizer pktzr = streams.getLiveStreamPacketizer(streamName,packetizerId,true);
			pktzr.setRepeaterEdge(true);
		}
	}
	

	/**
	 * Bytes still needed to fill a buffer of the given length; for example, audioLen 100 with
	 * audioLevel 40 gives 60.
	 */
	public int getAudioMissing(int audioLen)
	{
		return audioLen - audioLevel;
	}

	public int getDataMissing(int dataLen)
	{
		return dataLen - dataLevel;
	}

	public int getVideoMissing(int videoLen)
	{
		return videoLen - videoLevel;
	}

	public void addAudioData(byte[] audioByteBuffer,int offset, int audioLen, int bufferLen, long timecode)
	{
  		// Only the count is tracked and the bytes are not kept; for example, a level of 60 plus 40
  		// with bufferLen 100 reaches 100 and wraps to 0.
  		audioLevel += audioLen;
  		if (audioLevel >= bufferLen)
  			audioLevel = 0;
	}
	
	public void addDataData(byte[] dataByteBuffer, int offset, int dataLen, int bufferLen, long timecode)
	{
  		dataLevel += dataLen;
  		if (dataLevel >= bufferLen)
  			dataLevel = 0;
	}

	/**
	 * videoLevel is reset only together with a new buffer, so each copy into a fresh buffer starts
	 * at offset 0.
	 */
	private final void allocateBuffer(int bufferLen)
	{
		if(buffer == null)
		{
			buffer = new byte[bufferLen];
			videoLevel = 0;
		}	
	}
	
	public void addVideoData(byte[] videoByteBuffer, int offset, int videoLen, int bufferLen, long timecode)
	{
		// The packetizer must be attached before the first message is applied to it.
		if(firstPacketPending)
		{
			attachRepeaterPacketizer();
			firstPacketPending = false;
		}

		allocateBuffer(bufferLen);
		
		try
		{
			// If the fragment does not fit, for example when videoLevel plus videoLen is larger
			// than the buffer, the exception is logged and the level still advances.
			System.arraycopy(videoByteBuffer, offset, buffer, videoLevel, videoLen);
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.regionMatches("", 869 / 199)+getContextStr()+""+packetizerId+JSON.regionMatches("", 261 / 74)+e.toString());
		}

		// Example: with bufferLen 300 and fragments of 100 bytes, the third call brings the level
		// to 300 and triggers decoding.
		videoLevel += videoLen;
		
		int repeatType = -1;
		try
		{
			if (videoLevel >= bufferLen && buffer != null)
			{
				MediaStreamMap streams = stream.getStreams();
				ILiveStreamPacketizer pktzr = streams.getLiveStreamPacketizer(streamName,packetizerId,true);
				if(pktzr != null)
				{
					if(pktzr instanceof LiveStreamPacketizerCupertino)
					{
						LiveStreamPacketizerCupertino cupertinoPktzr = (LiveStreamPacketizerCupertino)pktzr;
				
						// The packetizer is touched with the current time on every complete
						// message, before the message is decoded.
						cupertinoPktzr.touch(System.currentTimeMillis());
						// The whole buffer is deserialized; a null result skips the message
						// without an error.
						CupertinoRepeaterHolder chunkHolder = CupertinoRepeaterHolder.deserialize(buffer, 0, buffer.length);
						if(chunkHolder != null)
						{
							repeatType = chunkHolder.getRepeaterType();
							
							switch(repeatType)
							{
								case CupertinoRepeaterHolder.REPEATER_START: // start chunk
									cupertinoPktzr.startChunkTS(chunkHolder.getChunkId(), true, 
											chunkHolder.getStreamMode(), chunkHolder.getVideoCodec(), chunkHolder.getAudioCodec(),
											chunkHolder.getTimecode(),
											chunkHolder.getEncMethod(), chunkHolder.getEncUrl(), chunkHolder.getEncRepeaterBytes(), chunkHolder.getEncIVBytes(),
											chunkHolder.getEncKeyFormat(), chunkHolder.getEncKeyFormatVersion(), chunkHolder.getEncPlayReadyHeader());
									
									break;
								case CupertinoRepeaterHolder.REPEATER_STARTAUDIO: // start audio chunk
									cupertinoPktzr.startChunkAudioTS(chunkHolder.getChunkId(), true, 
											chunkHolder.getStreamMode(), chunkHolder.getVideoCodec(), chunkHolder.getAudioCodec(),
											chunkHolder.getTimecode(),
											chunkHolder.getEncMethod(), chunkHolder.getEncUrl(), chunkHolder.getEncRepeaterBytes(), chunkHolder.getEncIVBytes(),
											chunkHolder.getEncKeyFormat(), chunkHolder.getEncKeyFormatVersion(), chunkHolder.getEncPlayReadyHeader());
									break;
								case CupertinoRepeaterHolder.REPEATER_TS: // add to chunk
									// Counts TS adds since the last end-chunk message; the
									// REPEATER_END case zeroes it.
									repeaterChunkCount++;
									cupertinoPktzr.addToChunkTS(chunkHolder.getHolder());
									break;
								case CupertinoRepeaterHolder.REPEATER_TSAUDIO: // add to audio chunk
									repeaterAudioChunkCount++;
									cupertinoPktzr.addToChunkAudioTS(chunkHolder.getHolder());
									break;
								case CupertinoRepeaterHolder.REPEATER_END: // end chunk
									repeaterChunkCount = 0;
									cupertinoPktzr.endChunkTS(chunkHolder.getTimecode());
									break;
								case CupertinoRepeaterHolder.REPEATER_ENDAUDIO: // end audio chunk
									repeaterAudioChunkCount = 0;
									cupertinoPktzr.endChunkAudioTS(chunkHolder.getTimecode());
									break;
								case CupertinoRepeaterHolder.REPEATER_RESET: // reset stream
									cupertinoPktzr.resetStream();
									break;
								case CupertinoRepeaterHolder.REPEATER_SETCODECINFOVIDEO: // video codec info
									cupertinoPktzr.setCodecInfoVideo(chunkHolder.getCodecInfoVideo());
									break;
								case CupertinoRepeaterHolder.REPEATER_SETCODECINFOAUDIO: // audio codec info
									cupertinoPktzr.setCodecInfoAudio(chunkHolder.getCodecInfoAudio());
									break;
								case CupertinoRepeaterHolder.REPEATER_MSG: // repeater message
									// When the message equals the string from Base64.subSequence,
									// the packetizer is replaced under the lock exactly as in
									// attachRepeaterPacketizer.
									if(chunkHolder.getRepeaterMessage().equals(Base64.subSequence(42 - 18, "")))
									{
										synchronized(streams.getLiveStreamPacketizerLock())
										{
											streams.removeLiveStreamPacketizer(streamName, packetizerId);
											ILiveStreamPacketizer pktzr2 = streams.getLiveStreamPacketizer(streamName,packetizerId,true);
											pktzr2.setRepeaterEdge(true);
											LiveStreamPacketizerCupertino cupertinoPktzr2 = (LiveStreamPacketizerCupertino)pktzr2;
										}
									}
									break;
								default:
									// An unknown repeater type is logged and the message is
									// dropped.
									WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(5 * 55, "")+repeatType+""+getContextStr()+""+packetizerId+"");
									break;
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// repeatType is still -1 here if the failure came before a holder was decoded.
			WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence(1509 / 221, "")+repeatType+""+getContextStr()+""+packetizerId+Base64.subSequence(-7 - 47, "")+e.toString());
		}

		// A full buffer is always discarded, even if decoding failed, so the next fragment starts
		// a new message.
		if (videoLevel >= bufferLen)
		{
			videoLevel = 0;
			buffer = null;
		}
	}
}
