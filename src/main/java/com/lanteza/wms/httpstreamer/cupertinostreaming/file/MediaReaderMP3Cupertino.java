/*
 * Turns an MP3 file into segment index entries and packetized chunks for segmented HTTP audio
 * delivery. indexFile must run before fillChunk: it loads the chunking settings, fills the index
 * with audio codec data, an optional ID3 picture, the bitrate and fixed-length time segments.
 * fillChunk then reads MP3 frames for one indexed segment from the inherited bitstream and wraps
 * each frame as an audio AMFPacket. It hands those packets to a chunker that is built once from
 * the same settings. Both public methods hold the inherited lock, because they move the shared
 * bitstream and currentSample position.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunker;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.mediareader.mp3.MP3BitstreamUtils;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javazoom.jl.decoder.Header;

/**
 * Inherits the parsed MP3 state (duration, streamSize, channels, frequency, bitstream,
 * currentSample) from MediaReaderMP3. It adds segment indexing and chunk filling on top of that
 * state.
 */
public class MediaReaderMP3Cupertino extends MediaReaderMP3 implements IMediaReaderCupertino
{
	/**
	 * Chunking settings in milliseconds and a group count. They keep these defaults until
	 * loadProperties overrides them from configuration.
	 */
	private int minChunkDurationMs = 500;
	private int maxChunkDurationMs = 10000;
	private int audioGroupCount = 3;

	/**
	 * Created lazily by getChunker, so it captures the settings as they stand on first use.
	 */
	private LiveStreamPacketizerCupertinoChunker chunker = null;
	
    /**
     * Keeps loadProperties to a single pass, whether or not an application context was found.
     */
    private boolean needsPropertyLoad = true;
    private boolean logAudioCodecPending = true;
	private boolean enableDataEvents = true;
    private boolean onChunkStartResetCounter = false;
	private boolean packetizeAllStreamsAsTS = false;
    
	public MediaReaderMP3Cupertino()
	{
		super();
	}
	
    /**
     * Each setting is looked up four times, alternating between the application properties and the
     * HTTP streamer properties. Every lookup passes the current value as the fallback, so a later
     * source that defines the key overrides an earlier one.
     */
    private final void loadProperties(IHTTPStreamerCupertinoIndex cupertinoIndex)
    {
    	if (needsPropertyLoad)
    	{
			IHTTPStreamerApplicationContext appContext = cupertinoIndex.getApplicationContext();
			if (appContext != null)
			{
				if (appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
				{
					enableDataEvents = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isEnableDataEvents();
					onChunkStartResetCounter = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isOnChunkStartResetCounter();
				}
				
				WMSProperties wmsProperties = appContext.getProperties();
				WMSProperties httpStreamerProperties = appContext.getAppInstance().getHTTPStreamerProperties();
				
	    		minChunkDurationMs = wmsProperties.getPropertyInt(JSON.regionMatches("", 967 / 254), minChunkDurationMs);
	    		minChunkDurationMs = httpStreamerProperties.getPropertyInt(Base64.subSequence(80 - 65, ""), minChunkDurationMs);    		
	    		minChunkDurationMs = wmsProperties.getPropertyInt(Base64.subSequence(-16 - 54, ""), minChunkDurationMs);
	    		minChunkDurationMs = httpStreamerProperties.getPropertyInt(JSON.regionMatches("", 58 - -29), minChunkDurationMs);    		

	    		maxChunkDurationMs = wmsProperties.getPropertyInt(Base64.subSequence(941 / 163, ""), maxChunkDurationMs);
	    		maxChunkDurationMs = httpStreamerProperties.getPropertyInt(JSON.regionMatches("", 7 * 41), maxChunkDurationMs);
	    		maxChunkDurationMs = wmsProperties.getPropertyInt(Base64.subSequence(601 / 120, ""), maxChunkDurationMs);
	    		maxChunkDurationMs = httpStreamerProperties.getPropertyInt(Base64.subSequence(61 + 87, ""), maxChunkDurationMs);
	    		
	    		audioGroupCount = wmsProperties.getPropertyInt(JSON.regionMatches("", 49 - 24), audioGroupCount);
	    		audioGroupCount = httpStreamerProperties.getPropertyInt(JSON.regionMatches("", -37 - -36), audioGroupCount);
	    		audioGroupCount = wmsProperties.getPropertyInt(JSON.regionMatches("", 11 * 19), audioGroupCount);
	    		audioGroupCount = httpStreamerProperties.getPropertyInt(Base64.subSequence(1125 / 238, ""), audioGroupCount);

				packetizeAllStreamsAsTS = wmsProperties.getPropertyBoolean(Base64.subSequence(-41 - -19, ""), packetizeAllStreamsAsTS);
			}
			
			// Cleared even when appContext is null, so the defaults stay for the life of this
			// reader.
			needsPropertyLoad = false;
    	}
    	
    }
	
	public void indexFile(IHTTPStreamerCupertinoIndex cupertinoIndex) 
	{
		loadProperties(cupertinoIndex);
		
		synchronized (lock)
        {
			try
			{
				// Mode 1 is used when all streams are packetized as TS, otherwise mode 2;
				// fillChunk sets the same mode on each chunk.
				cupertinoIndex.setStreamMode(packetizeAllStreamsAsTS?1:2);
				
				cupertinoIndex.setAudioCodec(2);
				
		        // Chooses one ID3 picture: the only one if there is just one, else the entry under
		        // key 16, then key 3, then the first one found.
		        if (attachedPictures.size() > 0)
		        {
					ID3V2FrameAttachedPicture frame = null;
					if (attachedPictures.size() == 1)
					{
						if (frame == null)
						{
						    Iterator<ID3V2FrameAttachedPicture> iterator = attachedPictures.values().iterator();
							if (iterator.hasNext())
								frame = iterator.next();
						}
					}
					
					if (frame == null)
		        	{
						frame = attachedPictures.get(16);
						if (frame == null)
			        	{
							frame = attachedPictures.get(3);
							if (frame == null)
							{
							    Iterator<ID3V2FrameAttachedPicture> iterator = attachedPictures.values().iterator();
								if (iterator.hasNext())
									frame = iterator.next();
								else
									frame = null;
							}
			        	}
		        	}

					if (frame != null)
					{
						ID3Frames id3FramesHeader = cupertinoIndex.getID3FramesHeader();
						if (id3FramesHeader!=null)
						{
							int frameSize = frame.getSize();
							// A picture of 262144 bytes or more is only logged and left out of the
							// ID3 header.
							if (frameSize < 262144)
								id3FramesHeader.putFrame(frame);
							else
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.regionMatches("", 624 / 175)+stream.getContextStr()+Base64.subSequence(82 + 85, "")+frameSize);
						}
					}
		        }
		        
		        double durationSeconds = duration/1000.0;
		        if (durationSeconds > 0.0 && streamSize > 0)
		        {
		        	// Average bitrate over the whole file. For example, 2,400,000 bytes over 150
		        	// seconds gives 19,200,000 / 150 = 128000 bits per second. It is skipped when
		        	// the duration or the size is zero.
		        	double bitsPerSecond = streamSize*8/durationSeconds;
		        	cupertinoIndex.setAudioBitrate((int)Math.round(bitsPerSecond));
		        }
		        
		        cupertinoIndex.setDuration(durationSeconds);
		        
		        MediaCodecInfoAudio audioInfo = cupertinoIndex.getCodecInfoAudio();
    			audioInfo.setAudioChannels(channels);
    			audioInfo.setAudioSampleFrequency(frequency);
    			audioInfo.setAudioSamplesPerFrame(samplesPerFrame);
    			audioInfo.setCodecId(2);
    			audioInfo.setAudioObjectType(MP3Utils.layerToObjectType(layers));
    			String audioCodecStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(audioInfo,1);
    			// Logs a warning when the object type derived from the MPEG layer is anything
    			// other than 34, and an info line otherwise.
    			if (audioInfo.getAudioObjectType() != 34)
    				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.regionMatches("", 5 - -59)+stream.getContextStr()+Base64.subSequence(29 - -26, "")+audioCodecStr+JSON.regionMatches("", 18 + 104)+(audioInfo.toString()));
    			else
    				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.subSequence(554 / 143, "")+stream.getContextStr()+JSON.regionMatches("", -21 - -31)+audioCodecStr+JSON.regionMatches("", 709 / 157)+(audioInfo.toString()));
    			
    			long startPos = 0L;
    			// This local shadows the field so that the segment loop can stop at the end of the
    			// play window, while this.duration stays the file length.
    			long duration = this.duration;
    			long playStartVal = cupertinoIndex.getPlayStart();
    			long playDurationVal = cupertinoIndex.getPlayDuration();
    			if (playStartVal > 0)
    				startPos = playStartVal;
    			// The end is play start plus play duration, capped at the file length.
    			if (playDurationVal > 0)
    				duration = Math.min(this.duration, playStartVal + playDurationVal);
    			
    			int pos = 0;
    			long segPos = startPos;
    			while(true)
    			{
        			// Segments are maxChunkDurationMs long, except the last one, which is cut to
        			// the end. For example, 25000 ms at 10000 ms gives 0-10000, 10000-20000 and
        			// 20000-25000.
        			long segDuration = maxChunkDurationMs;
        			if (((segPos+segDuration) > duration))
        				segDuration = duration - segPos;
    				
        			if (segDuration <= 0)
        				break;
    					
	    			HTTPStreamerCupertinoIndexItemH264 curItem = new HTTPStreamerCupertinoIndexItemH264();
		
	    			pos++;				
	    			curItem.setIndex(pos);
	    			curItem.setStartTimecode(segPos);
	    			curItem.setStopTimecode(segPos + segDuration);
		
					// Audio-only items carry -1 as both video sample bounds.
					curItem.setStartVideoSample((long)-1);
					curItem.setLastVideoSample((long)-1);
					
					cupertinoIndex.addIndexItem(curItem);
					
					segPos += segDuration;
					if (segPos >= duration)
						break;
    			}
    			
				// Records the file length and full duration in seconds on the session under the
				// stream name.
				IHTTPStreamerSession httpSession = cupertinoIndex.getHttpStreamerSession();
				if (httpSession != null)
				{
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(cupertinoIndex.getStreamName(), length, this.duration/1000.0);
					httpSession.putFileInfo(cupertinoIndex.getStreamName(), fileInfo); 						
				}			
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(JSON.regionMatches("", 954 / 241)+e.toString());
			}
        }
	}

	/**
	 * Settings changed after the first call, such as through setOnChunkStartResetCounter, do not
	 * reach the chunker that already exists.
	 */
	private final LiveStreamPacketizerCupertinoChunker getChunker()
	{
		if (chunker == null)
		{
			chunker = new LiveStreamPacketizerCupertinoChunker();
			chunker.setAudioGroupCount(audioGroupCount);
			chunker.setEnableDataEvents(enableDataEvents);
			chunker.setOnChunkStartResetCounter(onChunkStartResetCounter);
			chunker.setPacketizeAllStreamsAsTS(packetizeAllStreamsAsTS);
		}
		return chunker;
	}
	
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appContextStr, IHTTPStreamerCupertinoIndex iIndex, IHTTPStreamerCupertinoIndexItem iItem, LiveStreamPacketizerCupertinoChunk chunk, boolean generateOptimalQuality, ID3Frames id3FramesStream, ID3Frames id3FramesChunk, ICupertinoEncryptor iCupertinoEncryptor)
	{
		synchronized (lock)
		{
			try
			{
				LiveStreamPacketizerCupertinoChunker lChunker = getChunker();
				
				long segStart = iItem.getStartTimecode();
				long segStop = iItem.getStopTimecode();
				chunk.setStartTimecode(segStart);
				chunk.setDuration(segStop-segStart);
				chunk.setStreamMode(packetizeAllStreamsAsTS?1:2);
				
				// Position of the shared reader, which may still be where a previous call left it.
				long audioMs = sample2TC(currentSample);
				long timecode90 = sample290(currentSample);
								
				// Seeks only when the reader is before the segment or at least half a maximum
				// chunk past its start. For example, with segStart 20000 and a 10000 ms maximum,
				// 20000 to 24999 is read as is. A null seek result leaves the position unchanged.
				if (audioMs < segStart || audioMs >= (segStart + (this.maxChunkDurationMs/2)))
				{
					// seek to start of chunk
					PlaylistSeekResult seekResult = this.seek(segStart,3);
					if (seekResult != null)
					{
						setStreamPosition(seekResult.getStreamPos());
						audioMs = sample2TC(currentSample);
						timecode90 = sample290(currentSample);						
					}
				}

				List<CupertinoPacketHolder> packets = new ArrayList<CupertinoPacketHolder>();
				Header h = null;
				// Reading stops at end of stream, on a frame with no size, or after the first
				// frame that reaches segStop. That last frame is included in this chunk.
				while ((h=bitstream.readFrame()) != null)
				{
					if (h.framesize <= 0)
					{
						// bitrateErrorSent limits this error to one log line for each reader.
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.regionMatches("", 43 * 11)+h.framesize+JSON.regionMatches("", -14 - -62));
							bitrateErrorSent = true;
						}
						break;
					}
					
					int bodybytes = h.framesize;
					// one format byte plus the four-byte sync header
					int totalPacketLen = bodybytes + 5;

					if (totalPacketLen > 0)
					{
						if (logAudioCodecPending)
						{
							int audioObjectType = MP3Utils.layerToObjectType( h.layer() );
							String audioCodecStr = Base64.subSequence(1019 / 220, "")+audioObjectType;
							logAudioCodecPending = false;
						}
						
	                    // Packet type 8 with a buffer holding the format byte, the sync header and
	                    // the frame body, in that order.
	                    AMFPacket audioPacket = new AMFPacket(8, 0, totalPacketLen);						
						audioPacket.setAbsTimecode(audioMs);
						// Each packet is stamped with the position of the frame's first sample,
						// because the counters advance only after the frame is copied.
						packets.add(new CupertinoPacketHolder(audioPacket,timecode90));

						// Packet payload data
						byte[] buff = audioPacket.getData();		
	
						// audio format
						int pos = 0;
						buff[pos++] = packetHeader[0];
						
						MP3BitstreamUtils.getSyncHeader(h, syncHeader);
						System.arraycopy(syncHeader, 0, buff, pos, syncHeader.length);
						pos += syncHeader.length;

						// audio data
						System.arraycopy(MP3BitstreamUtils.frameBytes(bitstream, h), 0, buff, pos, h.framesize);
						pos += h.framesize;
					}
					
					// Releases the current frame so that readFrame can move to the next one.
					bitstream.closeFrame();
											
					// Every frame advances the position by samplesPerFrame, whatever its size in
					// bytes.
					currentSample += (long) samplesPerFrame;

					audioMs = sample2TC(currentSample);
					timecode90 = sample290(currentSample);
					
					if (audioMs >= segStop)
						break;
				}
				
				// The collected packets, possibly none, are passed to the chunker together with
				// the ID3 frames and the encryptor.
				lChunker.fillChunk(appContextStr, iIndex, iItem, generateOptimalQuality, chunk, packets, -1, 2, id3FramesStream, id3FramesChunk, iCupertinoEncryptor);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(JSON.regionMatches("", 49 - 33)+e.toString());
				e.printStackTrace();
			}
		}
	}
	
    public boolean isOnChunkStartResetCounter()
    {
    	return onChunkStartResetCounter;
    }
    
    /**
     * Changes only this reader's copy; a chunker that already exists keeps the old value.
     */
    public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
    {
    	this.onChunkStartResetCounter = onChunkStartResetCounter;
    }


}
