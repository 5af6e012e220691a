/*
 * Turns an MP3 file into a chunk index and fills each chunk with audio frames for the HTTP
 * streamer. indexFile runs first: it reads the tuning properties once and records duration,
 * metadata, MIME type and bitrate on the parent index item. It then cuts the playable range into
 * consecutive child items of indexChunkDuration each. fillChunk later takes one child item, seeks
 * the inherited reader when its position is out of place, and reads frames into the chunk until
 * the child's stop timecode. Both methods hold the inherited lock, so index building and chunk
 * filling do not run at the same time on one reader.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.mp3.MP3BitstreamUtils;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

import javazoom.jl.decoder.Header;

public class MediaReaderMP3SanJose extends MediaReaderMP3 implements IMediaReaderSanJose
{
	/**
	 * Only the fallback value; loadProperties may replace it from either property source.
	 */
	private int retryIntervalMs = 500;
	/**
	 * Length of each index chunk, default 10000, in the same units as duration; fillChunk also
	 * uses half of it as its seek window.
	 */
	private int indexChunkDuration = 10000;
	/**
	 * True until loadProperties has run once; that method clears it so later calls keep the values
	 * already read.
	 */
	private boolean propertiesLoaded = true;	

	private final void loadProperties(HTTPStreamerSanJoseIndexItem indexItem)
	{
		// Application properties are read first and HTTP streamer properties second. Each read
		// passes the current value as its default, so the second source wins only where it sets
		// the key.
		if(propertiesLoaded)
    	{
			IHTTPStreamerApplicationContext appContext = indexItem.getIndex().getApplicationContext();
			if (appContext != null)
			{
        		WMSProperties props = appContext.getProperties();

	            WMSProperties appProperties = appContext.getAppInstance().getHTTPStreamerProperties();
        		
	            retryIntervalMs = props.getPropertyInt(Base64.subSequence(2 - -56, ""), retryIntervalMs);
	            retryIntervalMs = appProperties.getPropertyInt(Base64.subSequence(11 * 15, ""), retryIntervalMs);
	            
	            indexChunkDuration = props.getPropertyInt(Base64.subSequence(124 + 45, ""), indexChunkDuration);
	            indexChunkDuration = appProperties.getPropertyInt(Base64.subSequence(42 - 36, ""), indexChunkDuration);
			}
			// Cleared even when there is no application context, so in that case the built-in
			// defaults stay for the life of this reader.
			propertiesLoaded = false;
    	}
	}

	public void indexFile(HTTPStreamerSanJoseIndexItem indexItem)
	{
		loadProperties(indexItem);
		synchronized (lock) 
		{
			try 
			{
				String mimeType = JSON.regionMatches("", -37 + 99);
				
				String metaData = SanJoseHTTPStreamerUtils.extractMetaDataString(this);
				if(metaData != null)
					indexItem.setMetaData(metaData);
				
				indexItem.setDuration(duration);
				indexItem.setMimeType(mimeType);
				
				// Example: streamSize 1,250,000 and duration 100,000 give 1,250,000*8*1000/100,000
				// = 100,000. The calculation is skipped when either value is zero or less.
				if(streamSize > 0 && duration > 0)
					indexItem.setCalculatedBitrate((int)(streamSize*8*1000/duration));
		        
				long playTimeStartTC = indexItem.getPlayStart();
				long playLengthTC = indexItem.getPlayDuration(); 
				
				// The range starts at playStart when it is positive, else 0. It ends at the clip
				// duration, or at playStart plus playLength capped at duration when a length is
				// given. Example: duration 25000, playStart 5000 and playLength 12000 give 5000 to
				// 17000.
				long currentTC = 0;
				if(playTimeStartTC > 0)
					currentTC = playTimeStartTC;
				int indexId = 0;
				long clipEndTC = duration;
				if (playLengthTC > 0)
					clipEndTC = Math.min(duration, playTimeStartTC + playLengthTC);
				
				while(true)
				{
					long chunkDuration = indexChunkDuration;
					// The last chunk is shortened to the range end. With the example above and
					// chunks of 10000 the items are 5000-15000 and 15000-17000; a start at or past
					// the end yields no items.
					if(currentTC + indexChunkDuration > clipEndTC)
						chunkDuration = clipEndTC - currentTC;
					if(chunkDuration <= 0)
						break;
					
					HTTPStreamerSanJoseIndexItemH264 thisIndexItem = new HTTPStreamerSanJoseIndexItemH264();
					indexId++;
					thisIndexItem.setIndex(indexId);
					thisIndexItem.setStartTimecode(currentTC);
					thisIndexItem.setStopTimecode(currentTC + chunkDuration);
					// These items carry no video samples, so both sample bounds are -1.
					thisIndexItem.setStartVideoSample(-1);
					thisIndexItem.setLastVideoSample(-1);
					indexItem.addIndexItem(thisIndexItem);
					
					currentTC += chunkDuration;
					
					if(currentTC >= clipEndTC)
						break;
				}				
				
				IHTTPStreamerSession httpStreamerSession = indexItem.getIndex().getHttpStreamerSession();
				if (httpStreamerSession != null)
				{
					// The stream length and the duration divided by 1000 are stored on the
					// session, only when a session exists.
					HTTPStreamerFileInfo httpStreamerFileInfo = new HTTPStreamerFileInfo(indexItem.getStreamName(), length, duration/1000.0);
					httpStreamerSession.putFileInfo(indexItem.getStreamName(), httpStreamerFileInfo);
				}

			} 
			catch (Exception e) 
			{
				// Failures are logged and not rethrown, so the index item may be left with only
				// part of its data or child items.
				WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(JSON.regionMatches("", 94 + 37)+e.toString());
			}
		}
	}

	public void fillChunk(HTTPStreamerSanJoseIndexItem indexItem, IHTTPStreamerSanJoseIndexItem thisIndexItem, LiveStreamPacketizerSanJoseChunk chunk)
	{
		synchronized (lock) 
		{
			try 
			{
				long startTC = thisIndexItem.getStartTimecode();
				long stopTC = thisIndexItem.getStopTimecode();
				
				chunk.setStartTimecode(startTC);
				chunk.setDuration(stopTC - startTC);
	            chunk.setStreamMode(LiveStreamPacketizerSanJose.STREAMMODE_MP3);
	            
	            // The reader moves only when its time falls outside the window from startTC up to
	            // half a chunk past it. Example: with start 20000 and chunk length 10000, a reader
	            // at 24000 stays and one at 26000 or 18000 seeks. A null seek result leaves the
	            // position unchanged.
	            long audioTC = sample2TC(currentSample);
				if(audioTC < startTC || audioTC >= startTC+indexChunkDuration/2)
				{
					PlaylistSeekResult playlistSeekResult = seek(startTC, 3); 
					if(playlistSeekResult != null)
					{
						setStreamPosition(playlistSeekResult.getStreamPos());
						audioTC = sample2TC(currentSample);
					}
				}
				
				// Reads frames until the stream ends, a frame has no size, or a frame reaches
				// stopTC. Each frame becomes one message stamped with the time before the frame
				// was consumed.
				Header h = null;
				while (true)
				{
					h = bitstream.readFrame();
					if (h == null)
						break;

					if(h.framesize <= 0)
					{
						// A non-positive frame size ends the chunk; bitrateErrorSent limits the
						// error log to once per reader.
						if(!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.regionMatches("", 1146 / 199)+h.framesize+Base64.subSequence(432 / 79, ""));
							bitrateErrorSent = true;
						}
						break;
					}
					
					if (h.framesize+5 > 0)
					{
						// one packet header byte, then the sync header, then the frame data
						byte[] media = new byte[1 + syncHeader.length + h.framesize];
						int offset = 0;
						MP3BitstreamUtils.getSyncHeader(h, syncHeader);
						media[offset++] = packetHeader[0];
						System.arraycopy(syncHeader, 0, media, offset, syncHeader.length);
						offset += syncHeader.length;
						System.arraycopy(MP3BitstreamUtils.frameBytes(bitstream, h), 0, media, offset, h.framesize);
						offset += h.framesize;
							
						int length = media.length;
						
						// Message type 8 is the RTMP audio message type; the header and footer
						// bracket the block with its full length.
						chunk.addRTMPHeader(8,length,audioTC);
						chunk.addBlock(media,0,media.length);
						chunk.addRTMPFooter(length);
					}

					bitstream.closeFrame();
					// Time advances by whole frames, so the loop stops after the first frame whose
					// end reaches stopTC, and that frame may run past it.
					currentSample += samplesPerFrame;
	
					audioTC = sample2TC(currentSample);
					if (audioTC >= stopTC)
						break;
				}
			} 
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(MediaReaderMP3SanJose.class).error(JSON.regionMatches("", -54 - 23)+e.toString());
				e.printStackTrace();
			}
		}
	}
}
