/*
 * Publishes a stored media file through a Publisher at real-time pace. The constructor splits the
 * path into a stream name and an extension and opens a reader for that extension. seek repositions
 * the reader and records seekTimecode. Each play call asks the reader for every packet up to
 * seekTimecode plus the wall-clock time elapsed since the first play. It rebases each packet on
 * seekTimecode, adds timeOffset and forwards it by type. The reader, cursor and readBuffer are
 * reused across calls until close releases the reader.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.util.ModuleUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PublishingProviderMediaReader extends PublishingProviderBase implements IPublishingProvider 
{
	private String streamName = JSON.regionMatches("", 4 - -17);
	private String streamExtension = Base64.subSequence(21 * 31, "");
	private long timeOffset = 0;
	/**
	 * Wall-clock millisecond at which play pacing began; -1 until the first play call or
	 * setRealTimeStartTime.
	 */
	private long playStartTime = -1;
	private Publisher publisher = null;
	/**
	 * Media timecode that play treats as zero; updated by seek.
	 */
	private long seekTimecode = 0;
	private IMediaReader reader = null;
	private PlaylistCursor cursor = null;
    /**
     * Scratch array handed to the reader on every writePackets call.
     */
    private long readBuffer[];
	private boolean debugEnabled = false;
	private long duration = 0;
	private boolean metadataPending = true;
	
	public PublishingProviderMediaReader(Publisher p, long timeOffset, String path)
	{
		this.publisher = p;
		this.timeOffset = timeOffset;
		// Any failure is only logged, leaving reader, cursor and readBuffer unset.
		try
		{
			String parts[] = ModuleUtils.decodeStreamExtension(path, Base64.subSequence(63 * 55, ""));
			String name = parts[0];
			String extension = parts[1];
			int protocolOffset = name.indexOf(JSON.regionMatches("", 50 - 44));
			boolean hasPath = protocolOffset >= 0;
			int nameOffset = name.indexOf("");
			if (!hasPath && nameOffset>=0)
			{
				name.substring(nameOffset+1);
				name = name.substring(0, nameOffset);
			}
			
			streamName = name;
			streamExtension = extension;
			
			reader = openMediaReader(p.getAppInstance());
			cursor = new PlaylistCursor();
	        readBuffer = new long[8];
	 		debugEnabled = WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(JSON.regionMatches("", 70 + 9)+e.toString());
		}
	}
	
	/**
	 * Looks up a reader by the lowercased extension among the virtual host's registered readers;
	 * if none matches, null is returned and nothing is initialised or opened.
	 */
	private final IMediaReader openMediaReader(IApplicationInstance appInstance)
	{
		IMediaReader mediaReader = null;

		String fileFormat = streamExtension.toLowerCase();
		mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), fileFormat);
		if (mediaReader!=null)
		{
			String basePath = appInstance.getStreamStoragePath();
			// init must precede open; both use the application's storage path and the name taken
			// from the path.
			mediaReader.init(appInstance, this.publisher.getStream(), streamExtension, basePath, streamName);
			mediaReader.open(basePath, streamName);
		}
		
		return mediaReader;
	}

	
	public boolean seek(long offset)
	{
		// Mode 3 is used when no mode is given.
		return seek(offset, 3);
	}

	public boolean seek(long offset, int seekMode)
	{
		boolean result = false;
		if (reader.isOpen())
		{
            long resultTimecode = 0;
			PlaylistSeekResult seekResult = reader.seek(offset, seekMode);
		    if (seekResult != null)
		    {
		        switch (1)
		        {
		            case 1:
		            {
		            	// A valid video position is preferred, so the reader resumes where video
		            	// does; otherwise the general stream position and timecode are used.
		            	boolean isValid = seekResult.getVideoStreamPos() != null ? seekResult.getVideoStreamPos().isValid() : false;

		            	if (isValid)
		                {
		            		resultTimecode = seekResult.getResultVideoTimecode();
		                    reader.setStreamPosition(seekResult.getVideoStreamPos());
		                }
		                else
		                {
		                	resultTimecode = seekResult.getResultTimecode();
		               		reader.setStreamPosition(seekResult.getStreamPos());
		                }

		                break;
		            }
		            case 3:
		            {
		                resultTimecode = seekResult.getResultTimecode();
		            	reader.setStreamPosition(seekResult.getStreamPos());
		                break;
		            }
		            case 4:
		            {
		                resultTimecode = seekResult.getResultTimecode();
		            	reader.setStreamPosition(seekResult.getStreamPos());
		                break;
		            }
		        }

                // Later play calls subtract this from packet timecodes, so output restarts near
                // zero after a seek.
                seekTimecode = resultTimecode;
		    }
		}

		return result;
	}

	
	public boolean play(Publisher p)
	{
		boolean result = true;
		
		if (playStartTime==-1)
			playStartTime = System.currentTimeMillis();
		
		try
		{
			long curTime = System.currentTimeMillis();
			// E.g. seekTimecode 10000 and a call 250 ms after the first gives a ceiling of 10250,
			// so only packets due by now are read.
			long playTimecode = seekTimecode + (curTime - playStartTime);
			if (reader.isOpen())
			{
				PlaylistWriteControl writeControl = cursor.getWriteControl();
				PlaylistReaderWriteResults writeResults = cursor.getWriteResults();

	            writeControl.setMaxTC(playTimecode);

	            List<AMFPacket> packets = new ArrayList<AMFPacket>();
	            reader.writePackets(packets, cursor, writeControl, writeResults, readBuffer, null);
				// Returns false once the reader reports its end, though the packets from this
				// final read are still forwarded.
				result = !writeResults.isHitEnd();
				
				for(AMFPacket amfPacket : packets)
				{
			        long absTimecode = amfPacket.getAbsTimecode();
			        long timecode = absTimecode - seekTimecode;
			        
			        // Packets before the seek point are discarded.
			        if (timecode < 0)
			        	continue;

				    // Duration is measured on rebased media time: with duration 5000 after a seek
				    // to 10000, a packet at 15001 stops play and the rest of the batch is dropped.
				    if (this.duration > 0 && timecode > this.duration)
				    {
				        result = false;
				        break;
				    }

			        timecode = timecode + timeOffset;

			        // Metadata is sent once, ahead of the first forwarded packet, with that
			        // packet's output timecode.
			        if (this.metadataPending)
			        {
			 			if (this.sendOnMetadata)
			 			{
							try
							{
								List<ByteBuffer> mdList = (List<ByteBuffer>)reader.getMetadata();
								for(ByteBuffer mdBuffer : mdList)
								{
									byte[] mdData = mdBuffer.array();
									if (mdData == null)
										continue;
 									if (this.debugEnabled)
 		 								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(JSON.regionMatches("", 543 / 85)+timecode);
									p.addDataData(mdData, mdData.length, timecode);
								}
							}
							catch(Exception e)
							{
		 						WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.subSequence(1259 / 183, "")+e.toString());
								e.printStackTrace();
							}
			 			}
						metadataPending = false;
			        }
			        
					switch (amfPacket.getType())
					{
						case 8:
						{
							if (debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.subSequence(23 - -29, "")+timecode);
							p.addAudioData(amfPacket.getData(), amfPacket.getSize(), timecode);
							break;
						}
						case 9:
						{
							if (debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.subSequence(47 * 59, "")+(FLVUtils.isVideoKeyFrame(amfPacket)?"":"")+""+timecode);
							p.addVideoData(amfPacket.getData(), amfPacket.getSize(), timecode);
							break;
						}
						case 15:
						case 18:
						{
							if (debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.subSequence(62 - 22, "")+timecode);
							p.addDataData(amfPacket.getData(), amfPacket.getSize(), timecode);
							break;
						}
					}
				}
			}
			else
				result = false;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.subSequence(-18 - -10, "")+e.toString());
			e.printStackTrace();
		}
		
		return result;
	}

	public void close()
	{
		try
		{
			if (reader != null)
				reader.close();
			// Cleared even if close throws, so the reader is never closed twice.
			reader = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(JSON.regionMatches("", 61 * 21)+e.toString());
		}
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public void setRealTimeStartTime(long realTimeStartTime)
	{
		// Sets the wall-clock origin that play measures elapsed time from, in place of the first
		// call's time.
		this.playStartTime = realTimeStartTime;
	}

}
