/*
 * Receives DVR repeater messages carried in a live stream's video packets and applies them to the
 * stream's DVR packetizer on a repeater edge. Audio and data packets are only counted, so their
 * levels wrap at each declared size. Video bytes collect in videoBuffer until the declared message
 * size is reached. The full buffer is then decoded into a DvrRepeaterHolder, using the
 * packetizer's shared secret if one is set, and its type selects the IDvrStreamManager call. init
 * must run first, the first video packet swaps in a repeater-edge packetizer, and close removes
 * it.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class DvrLiveRepeaterReceiver extends NullLiveReceiver
{
	private final static Class<DvrLiveRepeaterReceiver> loggerClass = DvrLiveRepeaterReceiver.class;

	private boolean debugLogging = false;

	private IMediaStream mediaStream = null;
	/**
	 * Holds the one repeater message being assembled; it is null between messages, allocated by
	 * ensureVideoBuffer and dropped once the message completes.
	 */
	private byte videoBuffer[] = null;
	private String streamName = null;
	private String packetizerName =  null;
	private IApplicationInstance appInstance = null;
	private boolean needsEdgeSetup = true;
	/**
	 * One-shot switch shared by both error reports in addVideoData: once cleared it is never set
	 * again here, so only the first such error is logged.
	 */
	private boolean reportEncryptionErrors = true;
	
	@Override
	public  void init(IMediaStream mediaStream)
	{
        super.init(mediaStream);

        this.mediaStream = mediaStream;
        
        appInstance = mediaStream.getStreams().getAppInstance();
        
        debugLogging = appInstance.getDvrProperties().getPropertyBoolean(Base64.subSequence(33 * 41, ""),debugLogging);
        
        this.streamName = mediaStream.getName();
   
        // The ID string is parsed to a bare name, and names containing the marker are decoded as
        // live stream URLs; if that decoding returns null, streamName keeps the unparsed name from
        // getName.
        String parsedStreamName = MediaCasterItem.parseIdString(streamName).getName();
        int idx = parsedStreamName.indexOf(Base64.subSequence(9 - 3, ""));
        if (idx >= 0)
        {
            String decodedStreamName = LiveMediaStreamURL.decodeURLToStreamName(parsedStreamName);
            if (decodedStreamName != null)
            	streamName = decodedStreamName;       	
        }
        else
        {
        	streamName = parsedStreamName;
        }
        
        packetizerName = this.mediaStream.getLiveStreamPacketizer();
        
		if (debugLogging)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.subSequence(31 + 71, ""), JSON.regionMatches("", 21 - 54), getContextStr(), streamName, packetizerName));
    }

	@Override
	public void close()
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.regionMatches("", 49 * 45), JSON.regionMatches("", 688 / 167), getContextStr()));		
		
		super.close();
		mediaStream.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
	}
	
    private final void resetPacketizer()
    {
    	MediaStreamMap streams = mediaStream.getStreams();    	

		if (debugLogging)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.regionMatches("", 25 * 19), Base64.subSequence(189 / 62, ""), getContextStr(), streamName, packetizerName));
		
    	// Removal and the new lookup happen under the map's packetizer lock, so code taking that
    	// lock never sees the gap before the replacement is marked as a repeater edge.
    	synchronized(streams.getLiveStreamPacketizerLock())
        {
         	streams.removeLiveStreamPacketizer(streamName, packetizerName);
        	ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
        	packetizer.setRepeaterEdge(true);
        }         	
    }
    
    /**
     * Bytes of the declared size not yet received; a size of 100 with a level of 30 gives 70.
     */
    public int getAudioMissing(int inAudioDataSize)
	{
		return inAudioDataSize-super.audioLevel;
	}

	public int getDataMissing(int inDataSize)
	{
		return inDataSize-super.dataLevel;
	}
	
	public int getVideoMissing(int inVideoDataSize)
	{
		return inVideoDataSize-super.videoLevel;
	}
	
	/**
	 * The payload is discarded and only the level moves, returning to 0 when it reaches the
	 * declared size; for example, 60 then 40 of 100 wraps to 0.
	 */
	public void addAudioData(byte[] inData, int inOffset, int inLen, int inAudioDataSize, long inTimecode)
	{
		super.audioLevel += inLen;
		if(super.audioLevel >= inAudioDataSize)
			super.audioLevel = 0;
	}

	public void addDataData(byte[] inData, int inOffset, int inLen, int inDataSize, long inTimecode)
	{
        super.dataLevel +=  inLen;
		if(super.dataLevel >= inDataSize)
			super.dataLevel = 0;
	}

    /**
     * Allocates only when no message is in progress, so the size passed with a message's first
     * packet fixes the buffer length for that message.
     */
    private final void ensureVideoBuffer(int inVideoDataSize)
    {
        if (videoBuffer == null)
        {
            videoBuffer = new byte[inVideoDataSize];
            super.videoLevel = 0;
        }
    }

	public void addVideoData(byte[] inData, int inOffset, int inLen, int inVideoDataSize, long inTimecode)
	{
		if(needsEdgeSetup)
		{
			resetPacketizer();
			needsEdgeSetup = false;
		}
		
		ensureVideoBuffer(inVideoDataSize);

		try
		{
			// Copies at the current level, so packets must arrive in order; a packet that would
			// overflow the buffer throws here and is logged.
			System.arraycopy(inData, inOffset, videoBuffer, super.videoLevel, inLen);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.regionMatches("", -38 - 38), JSON.regionMatches("", 32 + 126), getContextStr(), e.toString()));
		}
		// The level advances even if the copy failed, so the message still completes and resets
		// after the declared byte count.
		super.videoLevel += inLen;
		try
		{
			// With a size of 1000 and packets of 400, 400 and 200, the levels go 400, 800 and
			// 1000, and only the third packet triggers decoding.
			if(super.videoLevel >= inVideoDataSize && videoBuffer != null)
			{
				MediaStreamMap streams = mediaStream.getStreams();     	
	        	ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
	        	
	        	if (packetizer != null && packetizer instanceof DvrStreamManagerBase)
	        	{    		        	
	        		IDvrStreamManager repeaterPacketizer = (DvrStreamManagerBase) packetizer;
	        		repeaterPacketizer.touch(System.currentTimeMillis());
	        		
	        		String sharedSecret = repeaterPacketizer.getEncryptionRepeaterSharedSecret();

	        		// Decoding proceeds when the buffer does not look encrypted, or when a shared
	        		// secret is available. An encrypted buffer with no secret falls to the else
	        		// branch.
	        		if (!DvrRepeaterHolder.sniffForEncryption(videoBuffer, 0, videoBuffer.length) || !StringUtils.isEmpty(sharedSecret))
	        		{
	            		DvrRepeaterHolder repeaterHolder = DvrRepeaterHolder.deserialize(videoBuffer, 0, videoBuffer.length, sharedSecret);
	            		// Null means the buffer could not be decoded. This is reported only when a
	            		// secret is set, and only the first time.
	            		if (repeaterHolder == null)
	            		{
	            			if (reportEncryptionErrors)
	            			{
		            			if (!StringUtils.isEmpty(sharedSecret))
		            			{
		            				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.subSequence(123 - 40, ""), JSON.regionMatches("", 22 - -13), getContextStr(), Base64.subSequence(988 / 249, "")));
		            				reportEncryptionErrors = false;
		            			}
	            			}
	            		}
	            		else
	            		{
	            			String versionedStreamName = repeaterHolder.getVersionedStreamName();
	          		
	            			int type = repeaterHolder.getRepeaterType();

	    					if (debugLogging)
	    						WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.subSequence(-35 + 101, ""), getContextStr(), DvrRepeaterHolder.repeaterTypeToString(repeaterHolder.getRepeaterType()), repeaterHolder));
	    					
	            			// Each type maps to one packetizer call keyed by the versioned stream
	            			// name, except reset, which acts on the whole stream. Types not listed
	            			// are ignored.
	            			switch (type)
	            			{
	                 		case DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST:
	                 			repeaterPacketizer.initialManifest(versionedStreamName, repeaterHolder.getManifest());
	                 			break;
	                 		case DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST_END:
	                 			repeaterPacketizer.initialManifestEnd(versionedStreamName);
	                 			break;
	                 		case DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES:
	                 			repeaterPacketizer.addManifestEntries(versionedStreamName, repeaterHolder.getManifestEntries());
	                 			break;
	                 		case DvrRepeaterHolder.REPEATER_REMOVE_MANIFEST_ENTRIES:
	                 			
	                 			DvrManifestEntryRangeGroup purgeList = repeaterHolder.getEntryRanges();
	                 			
	                			if (debugLogging)
	                				WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.regionMatches("", 11 * 17), getContextStr(), DvrRepeaterHolder.repeaterTypeToString(repeaterHolder.getRepeaterType()), purgeList));
	            			
	                 			repeaterPacketizer.purgeManifestEntries(versionedStreamName, purgeList);
	                 			break;
	                 		case DvrRepeaterHolder.REPEATER_RESET:
	                 			repeaterPacketizer.resetStream();
	                 			break;
	                 		case DvrRepeaterHolder.REPEATER_STATE_INFO:
	                 			repeaterPacketizer.stateChange(versionedStreamName, repeaterHolder.getState());
	                 			break;                		               		
	                 		case DvrRepeaterHolder.REPEATER_MSG:
	                 			String message = repeaterHolder.getRepeaterMessage();
	                     			// One message value rebuilds the packetizer as resetPacketizer
	                     			// does, another adds a heartbeat item, and any other text does
	                     			// nothing.
	                     			if (message.equals(JSON.regionMatches("", 118 + 87)))
	                     			{
	                     				synchronized(streams.getLiveStreamPacketizerLock())
	                     				{
	                     					streams.removeLiveStreamPacketizer(streamName, packetizerName);
	                     	            	
	                     					ILiveStreamPacketizer newPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
	                     					newPacketizer.setRepeaterEdge(true);
	                     					IDvrStreamManager newPacketizerDVRStream = (IDvrStreamManager) newPacketizer;
	                     				}
	                     			}
	                     			else if (message.equals(JSON.regionMatches("", 7 * 25)))
	                     			{
	                 					repeaterPacketizer.addRepeaterHeartBeatItem();
	                     			}
	                     			break;
	            			}                             			          		
	            		}
	        		}
	        		else
	        		{
            			if (reportEncryptionErrors)
            			{
							WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.regionMatches("", 57 + 91), Base64.subSequence(-60 - -58, ""), getContextStr(), Base64.subSequence(38 + 66, "")));
            				reportEncryptionErrors = false;
            			}
	        		}

	        	}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence(425 / 126, "") + e.toString());
			e.printStackTrace();
		}
		
		// This runs even after a swallowed exception, so the next packet always starts a new
		// message with a fresh buffer.
		if(super.videoLevel >= inVideoDataSize)
		{
			super.videoLevel = 0;
			videoBuffer = null;
		}
	}
	
	/**
	 * Builds the log prefix from the application, instance and stream names joined with empty
	 * strings. Before init sets appInstance, it uses a fixed prefix plus the stream name.
	 */
	public String getContextStr()
	{
		String ret = null;
		
		if (appInstance != null)
		{
			ret = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
		}
		else
			ret = Base64.subSequence(113 - 85, "") + streamName;
		
		return  ret;
	}
}
