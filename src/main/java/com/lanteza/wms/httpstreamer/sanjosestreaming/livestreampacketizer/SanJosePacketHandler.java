/*
 * Turns the audio (type 8), video (type 9) and data (type 18) AMF packets of one live stream into
 * chunks written through an ISanJoseChunkWriter. handlePacket can reorder packets through a
 * LiveReceiverPacketSorter before handlePacketSorted processes them. handlePacketSorted picks up
 * metadata and codec configuration (H.264 AVCC, AAC config, MP3 header), drops video until the
 * first key frame, skips packets whose timecode goes backwards, and wraps the rest in
 * SanJosePacketHolder objects. handleHolder passes each holder to handleHolderInternal, which
 * writes it to the open chunk, parks it in pendingHolders, or marks a chunk break, and replays the
 * parked queue when asked to flush. startChunk and endChunk call the writer directly, so
 * setChunkWriter has to be called before the first holder is written.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class SanJosePacketHandler
{
	/**
	 * Set by resetStream and consumed by the next key frame (or by the next holder when there is
	 * only audio), which then forces a chunk break.
	 */
	private boolean forceBreak = false;
	/**
	 * While true, video packets are dropped until a key frame arrives; the first key frame clears
	 * it.
	 */
	private boolean waitingForKey = true;

    /**
     * Last accepted timecode for each packet type; -1 means none yet, and a later packet with a
     * smaller timecode is skipped.
     */
    private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode  = -1;

	private boolean videoConfigPending = true;
	/**
	 * Cleared once a codec configuration has been parsed; for MP3 this limits the object-type
	 * check and its warning to the first decoded header.
	 */
	private boolean audioConfigPending = true;
	
	/**
	 * Last decoded AAC configuration, which supplies the sample rate and samples per frame for the
	 * AAC sample clock below.
	 */
	private AACFrame aacFrame = null;
	/**
	 * Running AAC sample clock: audioSampleTime counts samples from timecode 0 at audioSampleRate,
	 * and -1 means not started.
	 */
	private int audioSampleRate = -1;
	private long audioSampleTime = -1;
	
	private SanJosePacketHolder lastHolder = null;

	/**
	 * Codec ids reported by the publishing stream, -1 until known; whether both, one or neither is
	 * known selects audio+video, video-only or audio-only chunking.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	
	//---- INPUT CHUNK VARIABLES

	class HandlerHolderResult
	{
		boolean store = false;
		boolean flush = false;
	}
	
	/**
	 * waitDone ends the codec-wait phase, which is measured from firstTimecode, the timecode of
	 * the first holder seen.
	 */
	private boolean waitDone = false;
	private long firstTimecode = -1;

	//---- CHUNK VARIABLES

	private int chunkMode = 1;
	
	// SanJosePacketHolders received from the stream and pending for chunking.
	private List<SanJosePacketHolder> pendingHolders = new ArrayList<SanJosePacketHolder>();

	/**
	 * Compared with the stream timecode span (curTimecode - firstTimecode), not with wall-clock
	 * time.
	 */
	private int waitForCodecTime = 9000;					// milliseconds
	/**
	 * Chunks end at presentation times that are whole multiples of this value.
	 */
	private int chunkDurationTarget = 10000;				// milliseconds
	private int chunkDurationTolerance = 500;				// milliseconds

	/**
	 * Longest pending queue allowed during the codec wait; a larger queue also forces a pending
	 * break to complete.
	 */
	private int maxSaveHolderSize = 500;
	/**
	 * A chunk that reaches more key frames than this is broken at the next key frame.
	 */
	private int maxChunkKeyCount = 50;
	/**
	 * When true, break decisions for video add the packet's composition time offset, so they
	 * compare presentation times.
	 */
	private boolean chunkBreakOnPTS = true;
	
	/**
	 * A value of 0 or less bypasses the packet sorter.
	 */
	private int packetSortTime = 0;
	
	private boolean debugAACTimecodes = false;
	
	/**
	 * End time (timecode + duration) of the latest audio holder; a pending break in audio+video
	 * mode completes once this reaches breakTimecode.
	 */
	private long audioEndTimecode = -1;
	private long breakTimecode = -1;
	private boolean breakPending = false;
	private long chunkStartTimecode = -1;
	/**
	 * chunkEndPTS is the next boundary; it is computed from chunkStartPTS, the first key frame of
	 * the chunk.
	 */
	private long chunkStartPTS = -1;
	private long chunkEndPTS = -1;
	private long keyCount = 0;
	private boolean chunkOpen = false;
	/**
	 * A break closes the chunk only when the next holder arrives, so endChunk gets that holder's
	 * timecode.
	 */
	private boolean chunkEndPending = false;
		
	private ISanJoseChunkWriter chunkWriter = null;

	//---------

	private int audioPacketCount = 0;
	/**
	 * Per-chunk counts; a count of 0 makes addToChunk insert the codec config ahead of the first
	 * AVC or AAC packet of a chunk.
	 */
	private int videoPacketCount = 0;
	private int dataPacketCount = 0;

	//---- CODEC INFO VARIABLES

	private boolean unusedFlag = true;
	
	/**
	 * Latest parsed codec info, attached to every new holder.
	 */
	private MediaCodecInfoAudio audioCodecInfo = null;
	private MediaCodecInfoVideo videoCodecInfo = null;

	/**
	 * Codec info fixed for the current chunk; the Sent flags make the writer receive each one once
	 * per chunk.
	 */
	private MediaCodecInfoAudio chunkAudioInfo = null;
	private boolean audioInfoSent = false;

	private MediaCodecInfoVideo chunkVideoInfo = null;
	private boolean videoInfoSent = false;
	
	//---- METADATA VARIABLES

	private AMFPacket metaDataPacket = null;
	/**
	 * Latest packet taken as stream metadata; it is attached to every holder and sent once per
	 * chunk.
	 */
	private boolean metaDataSent = false;

	//----

	private int audioSkipCount = 0;
	/**
	 * Consecutive skips for backwards timecodes; the Warned flags are true while a warning may
	 * still be logged and are set to false after one is.
	 */
	private int videoSkipCount = 0;
	private boolean audioSkipWarned = true;
	private boolean videoSkipWarned = true;

	//----

	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	public SanJosePacketHandler()
	{
	}

	public void startStream(IMediaStream stream)
	{ 	
		resetCounters();

		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.subSequence(603/186, "") + streamId(stream) + "");	
	}

	/**
	 * Unlike resetCounters it also sets forceBreak, so the next chunk starts at a fresh key frame;
	 * it also runs after too many consecutive skips.
	 */
	public void resetStream(IMediaStream stream)
	{
		audioSkipCount = 0;
		videoSkipCount = 0;
		audioSkipWarned = true;
		videoSkipWarned = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		waitingForKey = true;
		forceBreak = true;	
		packetSorter = new LiveReceiverPacketSorter();
	}

	private final void resetCounters()
	{
		audioSkipCount = 0;
		videoSkipCount = 0;
		audioSkipWarned = true;
		videoSkipWarned = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		waitingForKey = true;
		packetSorter = new LiveReceiverPacketSorter();		
	}
	
	private final String streamId(IMediaStream stream)
	{
		// Joins application, instance and stream names with empty separators, for log messages.
		return stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
	}

	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		handlePacket(stream, amfPacket, false);
	}
	
    /**
     * With sorting enabled, each call adds the packet to the sorter and then processes whatever it
     * releases, in the order returned, so held packets only move on during a later call.
     */
    public void handlePacket(IMediaStream stream, AMFPacket amfPacket, boolean p_passthru)
    {
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, amfPacket, p_passthru);
			return;
		}

		long curTime = System.currentTimeMillis();
		packetSorter.addPacket(amfPacket, curTime);

		List<AMFPacket> outPackets = packetSorter.getPackets(curTime, packetSortTime);
		if (outPackets.size() > 0)
		{
			for(AMFPacket amfPacket2 : outPackets) 
			{
				handlePacketSorted(stream, amfPacket2, p_passthru);
			}
		}       
    }

    /**
     * Classifies one packet, updates codec and metadata state, and turns any accepted packet into
     * a holder; errors are logged and swallowed, and the skip check at the end runs for every
     * packet.
     */
    public void handlePacketSorted(IMediaStream stream, AMFPacket amfPacket, boolean p_passthru)
    {
        try
		{
	        long timecode = amfPacket.getAbsTimecode();
			int packetType = amfPacket.getType();
	    	// Zero-size packets do nothing here but still reach the skip check below.
	    	if (amfPacket.getSize() > 0)
	    	{
        		boolean packetize = true;
				boolean isVideoCodecConfig = false;
				boolean isVideoKey = false;
				int videoCodec = -1;
				
				boolean isAudioCodecConfig = false;
				int audioCodec = -1;
				
				if (packetType == 18)	// data
				{
					try
					{
						byte[] dataBytes = amfPacket.getData();
						if (dataBytes != null && dataBytes.length > 0)
						{
							int script_pos = 0;
							// A single leading zero byte is stepped over before AMF parsing.
							if (dataBytes[0] == 0)
								script_pos++;
					 		AMFDataList amfList = new AMFDataList(dataBytes, script_pos, dataBytes.length - script_pos);
					 		// AMF type 2 is a string: one marker string at the front is removed,
					 		// and if a matching name string follows, the whole packet becomes the
					 		// metadata packet.
					 		if (amfList.size() > 1 && amfList.get(0).getType() == 2)	// string
					 		{
					 			if (amfList.getString(0).equals(JSON.regionMatches("", (103-94))))
					 				amfList.remove(0);
					 			if (amfList.size() > 1 && amfList.get(0).getType() == 2 && amfList.getString(0).equalsIgnoreCase(JSON.regionMatches("", (304/68))))
					 				metaDataPacket = amfPacket;
					 		}
						}
					}
					catch (Exception eh)
					{
						WMSLoggerFactory.getLogger(SanJosePacketHandler.class).error(Base64.subSequence(2+108, "") + eh.toString());
					}
				}
				
				// if the metadata wasn't in the stream get it from the live provider
				if (metaDataPacket == null)
				{
					// Asked on each packet until metadata is known; the first packet the provider
					// adds via onStreamStart is used.
					IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
					if (metaDataProvider != null)
					{
						List<AMFPacket> amfPackets = new ArrayList<AMFPacket>();
						metaDataProvider.onStreamStart(amfPackets, timecode);
						if (amfPackets.size() > 0)
						{
							AMFPacket metaPacket1 = amfPackets.get(0);
							if (metaPacket1 != null)
								this.metaDataPacket = metaPacket1;
						}
					}
				}
				
				// Before the wait ends, the codec ids are polled from the stream once per packet
				// until each is known.
				if (!waitDone)
				{
					if (videoCodecId == -1)
					{
						int curVideoCodecId = stream.getPublishVideoCodecId();
						if (curVideoCodecId != -1)
						{
							videoCodecId = curVideoCodecId;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.subSequence(451/135, "") + streamId(stream) + JSON.regionMatches("", (49-33)) + FLVUtils.videoCodecToString(curVideoCodecId));
						}
					}

					if (audioCodecId == -1)
					{
						int curAudioCodecId = stream.getPublishAudioCodecId();
						if (curAudioCodecId != -1)
						{
							audioCodecId = curAudioCodecId;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(JSON.regionMatches("", (104+124)) + streamId(stream) + Base64.subSequence(113+18, "") + FLVUtils.audioCodecToString(curAudioCodecId));
						}
					}
				}


				if (packetType == 9)	// video
				{
					isVideoCodecConfig = FLVUtils.isVideoCodecConfig(amfPacket);
					isVideoKey = FLVUtils.isVideoKeyFrame(amfPacket);
					videoCodec = FLVUtils.getVideoCodec(amfPacket.getFirstByte());
					
					if (isVideoCodecConfig)
					{
						// Switches on the stream's codec id, not the packet's; only H.264 (7) is
						// decoded. Offset 5 skips the FLV video tag header: codec byte, AVC packet
						// type and 3-byte composition time.
						switch(videoCodecId)
						{
							case 7:	// H.264
					    		H264CodecConfigInfo h264Info = amfPacket.getSize() > 5 ? H264Utils.decodeAVCC(amfPacket.getData(), 5) : null;
								
					    		if (h264Info != null)
					    		{
									byte[] playerCodecInfo = new byte[amfPacket.getSize() - 5];
									System.arraycopy(amfPacket.getData(), 5, playerCodecInfo, 0, playerCodecInfo.length);
									
					    			videoCodecInfo = new MediaCodecInfoVideo();
					    			videoCodecInfo.setCodecId(videoCodecId);
					    			videoCodecInfo.setVideoLevel(h264Info.levelIDC);
					    			videoCodecInfo.setVideoProfile(h264Info.profileIDC);
					    			videoCodecInfo.setVideoWidth(h264Info.width);
					    			videoCodecInfo.setVideoHeight(h264Info.height);
					    			videoCodecInfo.setDisplayWidth(h264Info.displayWidth);
					    			videoCodecInfo.setDisplayHeight(h264Info.displayHeight);
					    			videoCodecInfo.setFrameRate(h264Info.frameRate);
					    			videoCodecInfo.setCodecConfig(playerCodecInfo);
					    			if (videoConfigPending)
					    				videoConfigPending = false;
					    		}
								break;	
	
							default:
								break;
						}
					}

					// Video before the first key frame is not packetized, so every chunk can start
					// decodable.
					if(waitingForKey)
					{
						if (isVideoKey)
							waitingForKey = false;
						else
							packetize = false;
					}
				}
				else if (packetType == 8)	// audio
				{
					isAudioCodecConfig = FLVUtils.isAudioCodecConfig(amfPacket);
					audioCodec = FLVUtils.getAudioCodec(amfPacket.getFirstByte());

					if (isAudioCodecConfig && audioCodec == 10)	// AAC
					{
						// Offset 2 skips the FLV sound-format byte and the AAC packet type; the
						// remainder is kept as the player codec config.
						aacFrame = amfPacket.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(amfPacket.getData(), 2) : null;
						if (aacFrame != null)
			    		{
							byte[] playerCodecInfo = new byte[amfPacket.getSize() - 2];
							System.arraycopy(amfPacket.getData(), 2, playerCodecInfo, 0, playerCodecInfo.length);

			    			audioCodecInfo = new MediaCodecInfoAudio();
			    			audioCodecInfo.setCodecId(audioCodec);
			    			audioCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
			    			audioCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
			    			audioCodecInfo.setAudioChannels(aacFrame.getChannels());
			    			audioCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
			    			audioCodecInfo.setCodecConfig(playerCodecInfo);
			    			if (audioConfigPending)
			    				audioConfigPending = false;
			    		}
					}
					
					// Decoded once, from the 4 bytes after the 1-byte FLV audio header, only while
					// no audio codec info exists yet.
					if (audioCodec == 2 && audioCodecInfo == null && amfPacket.getSize() >= 5)	// MP3
					{
						byte mp3_data[] = new byte[4];
						MP3HeaderData tempFrame = new MP3HeaderData();
						System.arraycopy(amfPacket.getData(), 1, mp3_data, 0, 4);
						int rc = MP3BufferedDecoder.syncHeader((byte)0, mp3_data, tempFrame);
					    if (rc != 0)
					    {
					    	MP3BufferedDecoder.decodeHeader(rc, 0, tempFrame); 
					    	// Only the single-channel mode (3) gives one channel; every other mode
					    	// counts as two.
					    	int audioChannels=2;
							switch (tempFrame.h_mode)
							{	
								case 0: // stereo
									audioChannels=2;
									break;
								case 1: // joint_stereo
									audioChannels=2;
									break;
								case 2: // dual_channel
									audioChannels=2;
									break;
								case 3: // single_channel
									audioChannels=1;
									break;
							}

							audioCodecInfo = new MediaCodecInfoAudio();
			    			audioCodecInfo.setCodecId(2);
							audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(tempFrame.h_layer));
							audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(tempFrame));
							audioCodecInfo.setAudioChannels(audioChannels);
							audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(tempFrame));
			    			if (audioConfigPending)
				    		{
					    		String codecsStr = audioCodecInfo.toCodecsStr();
					    		// A warning naming the codecs string is logged when the derived
					    		// object type is not 34.
					    		if (audioCodecInfo.getAudioObjectType() != 34)
			    	    			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.regionMatches("", (773/113)) + streamId(stream) + JSON.regionMatches("", (49*31)) + codecsStr + JSON.regionMatches("", (-44-29)));
								audioConfigPending = false;
				    		}
					    }
					}
				}//end type audio
				else if (packetType != 18)
					packetize = false;
								
				//---------------------------------
				
				if (packetize)
				{
					//Packetize this packet
					if (packetType == 9)
					{
						// Equal timecodes are accepted; any accepted packet resets the consecutive
						// skip count.
						if (lastVideoTimecode < 0 || timecode >= lastVideoTimecode)
						{
							lastVideoTimecode = timecode;
							videoSkipCount=0;

							if(packetize)
							{
	    						SanJosePacketHolder packetHolder = new SanJosePacketHolder(amfPacket, 9, videoCodec, isVideoCodecConfig, timecode);
								packetHolder.setKey(isVideoKey);
								packetHolder.setCodecInfo(videoCodecInfo);
	    						packetHolder.setMetaDataPacket(metaDataPacket);
	    						handleHolder(packetHolder);
	    					}
						}
						else
						{
							if (videoSkipWarned)
							{
								WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(Base64.subSequence(39-(-42), "") + streamId(stream) + Base64.subSequence(190/45, "") + timecode + "" + lastVideoTimecode);
								videoSkipWarned = false;
							}
							videoSkipCount++;
						}
					}
					else if (packetType == 8)
					{
						if (lastAudioTimecode < 0 || timecode >= lastAudioTimecode)
						{
							lastAudioTimecode = timecode;
							audioSkipCount=0;

		    				long sampleTimestamp90 = timecode*90L;
			    			// AAC sample clock, example at 44100 Hz with 1024 samples per frame:
			    			// audioSampleTime 441000 gives 442024, round(442024000/44100) = 10023;
			    			// if timecode is within 1 of it the clock advances and
			    			// sampleTimestamp90 = round(442024*90000/44100) = 902090, else the
			    			// clock is resynced to round(timecode*44100/1000).
			    			if (!isAudioCodecConfig && (audioCodec == 10) && aacFrame != null)
			    			{
			    				if (audioSampleRate != -1 && audioSampleRate == aacFrame.getSampleRate())
			    				{
			    					long curAudioSampleTime = audioSampleTime + aacFrame.getSampleCount();
			    					long curtime = Math.round(curAudioSampleTime*1000.0 / audioSampleRate);
			    					int delta = (int)Math.abs(curtime-timecode);
			    					if (debugAACTimecodes)			
				    					System.out.println(JSON.regionMatches("", (-59-(-40))) + delta + Base64.subSequence(79-25, "") + curtime + "" + timecode + "" + audioSampleRate);
			    					if (delta <= 1)
			    					{
				    					sampleTimestamp90 = Math.round((double)(curAudioSampleTime*90000L) / audioSampleRate);	
				    					audioSampleTime = curAudioSampleTime;
			    					}
			    					else
			    					{
			    						audioSampleTime = Math.round(timecode * audioSampleRate/1000.0);
			    						if (debugAACTimecodes)			
				    						System.out.println(JSON.regionMatches("", (77-19)) + audioSampleTime);
			    					}
			    				}
			    				else
			    				{
			    					audioSampleRate = aacFrame.getSampleRate();
		    						audioSampleTime = Math.round(timecode * audioSampleRate/1000.0);
			    				}
			    			}

							if(packetize)
							{
	    						SanJosePacketHolder packetHolder = new SanJosePacketHolder(amfPacket, 8, audioCodec, isAudioCodecConfig, timecode);
								packetHolder.setCodecInfo(audioCodecInfo);
								packetHolder.setMetaDataPacket(metaDataPacket);
	    						handleHolder(packetHolder);
							}
						}
						else
						{
							if (audioSkipWarned)
							{
								WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(JSON.regionMatches("", (51-(-27))) + streamId(stream) + Base64.subSequence(98+68, "") + timecode + "" + lastAudioTimecode);
								audioSkipWarned = false;
							}
							audioSkipCount++;
						}
					}
					else if (packetType == 18)
					{
						// Never packetize decreasing timecode data
        				if (lastDataTimecode < 0 || timecode >= lastDataTimecode)
        				{
        					lastDataTimecode = timecode;
        					if(packetize)
        					{
        	    				SanJosePacketHolder packetHolder = new SanJosePacketHolder(amfPacket, 18, -1, false, timecode);
        						packetHolder.setMetaDataPacket(metaDataPacket);
	    						handleHolder(packetHolder);
        					}
        				}
					}
				}
	    	}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.regionMatches("", (33*27)) + e.toString());
			e.printStackTrace();
		}                        
        
		// More than 10 consecutive skips of either type resets the stream, forcing a new key-frame
		// wait and a chunk break.
		if (audioSkipCount > 10 || videoSkipCount > 10)
		{
			WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(Base64.subSequence(-45-(-29), "") + streamId(stream) + Base64.subSequence(6+42, "") + audioSkipCount + "" + videoSkipCount + JSON.regionMatches("", (13-(-2))));
			audioSkipCount = 0;
			videoSkipCount = 0;
			resetStream(stream);
		}
    }
 
    /**
     * The first pass gets the current queue size as queueCount; on flush the queue is replayed
     * from its head with queueCount 0, and a head that is stored again is re-evaluated because its
     * earlier pass changed break state.
     */
    public void handleHolder(SanJosePacketHolder amfPacketHolder)
    {
    	try
    	{
	    	boolean queueMode = false;
	    	int  queueCount = 0;
	    	
	    	HandlerHolderResult holderResult = handleHolderInternal(amfPacketHolder, queueMode, pendingHolders.size());
	    	if (holderResult.store)
	    		pendingHolders.add(amfPacketHolder);
	    	
	    	if (!holderResult.flush)
	    		return;
	    	
	    	queueMode = true;
	    	while(pendingHolders.size() > 0)
	    	{
	        	// Example break: the key frame parked with breakPending is replayed and sets
	        	// chunkEndPending, then on its next pass it ends the old chunk, opens a new one
	        	// and is written.
	        	HandlerHolderResult holderResult2 = handleHolderInternal(pendingHolders.get(0), queueMode, 0);
	        	if (!holderResult2.store)
	        	{
	        		queueCount = 0;
	        		pendingHolders.remove(0);
	        	}
	        	else
	        		queueCount++;
	        	
				// we must have flushed all packets by now	        	
	        	if (queueCount > 100)
	        	{
	    			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).warn(JSON.regionMatches("", (12+98)));
	    			pendingHolders.clear();
	    			break;
	        	}
	    	}
    	}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.subSequence(774/158, "") + e.toString());
			e.printStackTrace();
    	}
    }
 
 	/**
 	 * Decides per holder whether to write it to the open chunk or park it (store), and whether to
 	 * end the chunk and replay the queue (canBreak and flush).
 	 */
 	public HandlerHolderResult handleHolderInternal(SanJosePacketHolder amfPacketHolder, boolean forced, int queueCount)
	{
    	HandlerHolderResult result = new HandlerHolderResult();

    	long curTimecode = amfPacketHolder.getTimecode();
    	long endTimecode = curTimecode + amfPacketHolder.getDuration();
    	int curType = amfPacketHolder.getType();
    	int curCodec = amfPacketHolder.getCodec();
    	long timeCode = amfPacketHolder.getTimecode();
    	// Break decisions use the presentation time when chunkBreakOnPTS is set;
    	// chunkStartTimecode and breakTimecode stay on decode timecodes.
    	long PTSOffset = 0;
    	if (curType == 9)
    	{
    		if (amfPacketHolder.getPacket() != null)
    			PTSOffset =  FLVUtils.getVideoTimecodeOffset(amfPacketHolder.getPacket());
    	}
    	if(chunkBreakOnPTS)
    		timeCode += PTSOffset;

    	// During the codec wait every holder is parked; the wait ends with a flush when both
    	// codecs are known, the queue exceeds maxSaveHolderSize, or waitForCodecTime has passed
    	// since the first holder.
    	if(!waitDone)
    	{
    		// until the codecs are known every holder is stored and handled later from the queue
    		boolean doWait = true;
    		
    		if (firstTimecode == -1)
    			firstTimecode = curTimecode;
    		
					
    		if (videoCodecId != -1 && audioCodecId != -1)
			{
				waitDone = true;
				result.store = true;
				result.flush = true;
			}
    		else if (queueCount <= maxSaveHolderSize && (curTimecode - firstTimecode) <= waitForCodecTime)
			{
				result.store = true;
			}
    		else
    		{
    			waitDone = true;
    			result.store = true;
    			result.flush = true;
    		}
    		
			if (doWait)
			{
				return result;
			}
    	}

    	// Closes the chunk left pending by the last break, using this holder's timecode as its
    	// end, and clears all per-chunk state before this holder is handled.
    	if (chunkEndPending)
    	{
			endChunk(curTimecode);
			audioEndTimecode = -1;
			breakTimecode = -1;
			chunkStartTimecode = -1;
			chunkStartPTS = -1;
			chunkEndPTS = -1;
			breakPending = false;

			chunkAudioInfo = null;
			audioInfoSent = false;
			
			chunkVideoInfo = null;
			videoInfoSent = false;

			metaDataSent = false;
			keyCount = 0;
			
	    	chunkEndPending = false;
    	}
    	
		if(chunkStartTimecode == -1)
			chunkStartTimecode = curTimecode;
			
		boolean canBreak = false;

		if (videoCodecId != -1 && audioCodecId != -1)	// audio and video streams
		{
			boolean hasKey = false;
			if (curType==9)
			{
				// While a break is pending, video is parked so it lands in the new chunk; a
				// replayed key frame sets hasKey to complete the break.
				if (breakPending)
				{
					result.store = true;
					hasKey = amfPacketHolder.isKey();
				}
				else
				{
					if (amfPacketHolder.isKey())
					{
						boolean forceBreak2 = false;
		
						MediaCodecInfoVideo curVideoInfo = (MediaCodecInfoVideo)amfPacketHolder.getCodecInfo();
						if (curVideoInfo != null)
						{
							if (chunkVideoInfo != null)
							{
								// A change in video codec info between key frames forces a break,
								// so each chunk has one video format.
								if (!chunkVideoInfo.equals(curVideoInfo))
									forceBreak2 = true;
							}
								
							if (chunkVideoInfo == null)
								chunkVideoInfo = curVideoInfo;
						}
						
						if (forceBreak)
						{
							forceBreak2 = true;
							forceBreak = false;
						}
						
						keyCount++;
		
						if (chunkStartPTS < 0)
						{
							chunkStartPTS = timeCode;
							// Boundaries are aligned to multiples of the target: with target 10000
							// and timeCode 23450, 23450/10000 = 2, plus 1 gives an end at 30000.
							chunkEndPTS = chunkDurationTarget * (timeCode / chunkDurationTarget + 1);
						}
						
						// Break on forced break, too many key frames, a timecode earlier than the
						// chunk start, or the boundary being reached.
						if (forceBreak2 || keyCount > maxChunkKeyCount || curTimecode < chunkStartTimecode || timeCode >= chunkEndPTS)
						{
							breakTimecode = curTimecode;
							breakPending = true;
							result.store = true;
						}
					}
				}
			}
			else if (curType==8)
			{
				if (chunkAudioInfo == null)
					chunkAudioInfo = (MediaCodecInfoAudio)amfPacketHolder.getCodecInfo();

				audioEndTimecode = endTimecode;
			}
			
			// The pending break completes when the queue is too long, a parked key frame is
			// replayed, or audio has reached the break point; the audio holder that completes it
			// is parked for the new chunk.
			if(breakPending && (queueCount > maxSaveHolderSize || hasKey || audioEndTimecode >= breakTimecode))
			{
				canBreak = true;
				if (curType==8)
					result.store = true;
			}
		}
		else if (videoCodecId != -1)	//  video only
		{
			// With video only, a break is taken at once and the key frame is parked for the next
			// chunk.
			if (amfPacketHolder.isKey())
			{
				boolean forceBreak2 = false;

				MediaCodecInfoVideo curVideoInfo = (MediaCodecInfoVideo)amfPacketHolder.getCodecInfo();
				if (curVideoInfo != null)
				{
					if (chunkVideoInfo != null)
					{
						if (!chunkVideoInfo.equals(curVideoInfo))
							forceBreak2 = true;
					}
						
					if (chunkVideoInfo == null)
						chunkVideoInfo = curVideoInfo;
				}
				
				if (forceBreak)
				{
					forceBreak2 = true;
					forceBreak = false;
				}
				
				keyCount++;
				
				if (chunkStartPTS < 0)
				{
					chunkStartPTS = timeCode;
					chunkEndPTS = chunkDurationTarget * (timeCode / chunkDurationTarget + 1);
				}
				
				if (forceBreak2 || keyCount > maxChunkKeyCount || curTimecode < chunkStartTimecode || timeCode >= chunkEndPTS)
				{
    				breakTimecode = curTimecode;
					breakPending = true;
    				canBreak = true;
    				result.store = true;
				}
			}
		}
		else	//  audio only
		{
			boolean forceBreak2 = false;

			if (forceBreak)
			{
				forceBreak2 = true;
				forceBreak = false;
			}
			// Example: chunk start 0, target 10000, holder at 9977 lasting 23 ends at 10000, so
			// the break is taken; this holder is still written and the next holder closes the
			// chunk.
			if (forceBreak2 || queueCount > maxSaveHolderSize || endTimecode < chunkStartTimecode || ((endTimecode - chunkStartTimecode) >= chunkDurationTarget))
			{
				canBreak = true;
			}
		}
		
		// First write of a chunk opens it at chunkStartTimecode, then sends metadata and codec
		// info once before the packet.
		if (!result.store)
		{
			if (!chunkOpen)
			{
				startChunk(chunkStartTimecode);
				chunkOpen = true;
			}
			
			if (!metaDataSent)
			{
				AMFPacket metaDataPacket = amfPacketHolder.getMetaDataPacket();
				if (metaDataPacket != null)
				{
					// The metadata holder takes the timecode of the packet that carries it.
					SanJosePacketHolder metaDataHolder = new SanJosePacketHolder(metaDataPacket, 18, -1, false, amfPacketHolder.getTimecode());
					chunkWriter.setMetaData(metaDataHolder);
					metaDataSent = true;
				}
			}

			if (amfPacketHolder.getType() == 8 && chunkAudioInfo == null)
				chunkAudioInfo = (MediaCodecInfoAudio)amfPacketHolder.getCodecInfo();

   			if (chunkAudioInfo != null && !audioInfoSent)
			{
   				chunkWriter.setCodecInfoAudio(chunkAudioInfo);
   				audioInfoSent = true;
			}

			if (chunkVideoInfo != null && !videoInfoSent)
			{
				chunkWriter.setCodecInfoVideo(chunkVideoInfo);
				videoInfoSent = true;
			}

			// The writer can refuse a packet type; refused packets are not counted by addToChunk.
			boolean streamCanPacketize = true;
   			switch(amfPacketHolder.getType())
   			{
	    		case 8:
	   	    		if (!chunkWriter.isPacketizeAudio())
	   		    		streamCanPacketize = false;
	    			break;
   				case 9:
   	    	    	if (!chunkWriter.isPacketizeVideo())
   	    		    	streamCanPacketize = false;
    				break;
   				case 18:
   	   	    		if (!chunkWriter.isPacketizeData())
   	   		    		streamCanPacketize = false;
					break;
   				default:
   					break;
   			}

   			if (streamCanPacketize)
    			addToChunk(amfPacketHolder);
		}
	    
	    if (canBreak)
	    {
	    	// Only an open chunk is marked for ending; a flush is always requested so parked
	    	// holders are replayed.
	    	if (chunkOpen)
	    	{	
		    	chunkEndPending = true;
	    		chunkOpen = false;
	    	}
	    	
	    	result.flush = true;	
	    }
	    
	    return result;
	}
	
	private final void startChunk(long curTimecode)
	{
		// Resets per-chunk counts so the codec config is inserted again before the first AVC or
		// AAC packet.
		chunkWriter.startChunk(chunkMode, videoCodecId, audioCodecId, curTimecode);
		audioPacketCount = 0;
		videoPacketCount = 0;
		dataPacketCount = 0;
	}

	private final void endChunk(long curTimecode)
	{
		chunkWriter.endChunk(curTimecode);
		audioPacketCount = 0;
		videoPacketCount = 0;
		dataPacketCount = 0;
	}
	
	private final void addToChunk(SanJosePacketHolder amfPacketHolder)
  	{
		int packetType = amfPacketHolder.getType();
		if (chunkWriter != null)
		{
			long timecode = amfPacketHolder.getTimecode();
	    	// Builds an FLV AVC sequence header: byte 0 is (1<<4)+7 = 0x17, key frame plus AVC;
	    	// byte 1 is 0, sequence header; bytes 2 to 4 are a zero composition time; then the
	    	// AVCC bytes.
	    	if (packetType == 9 && videoPacketCount == 0 && amfPacketHolder.getCodec() == 7)	// first H.264 video packet of the chunk
	    	{
	    		MediaCodecInfoVideo codecInfoVideo = (MediaCodecInfoVideo)amfPacketHolder.getCodecInfo();
	    		if (codecInfoVideo != null)
	    		{
	        		byte[] codecConfig = codecInfoVideo.getCodecConfig();
	        		if (codecConfig != null)
	        		{
	        			byte[] avcData = new byte[codecConfig.length + 5];
	        			avcData[0] = (1 << 4) + 7;	//KEYFRAME + AVC
	        			avcData[1] = 0;	//SEQUENCE_HEADER
	        			System.arraycopy(codecConfig, 0, avcData, 5, codecConfig.length);
	        			AMFPacket avcPacket = new AMFPacket(9, 0, avcData.length);
	        			avcPacket.setAbsTimecode(timecode);
	        			avcPacket.addData(avcData, 0, avcData.length);
	        			SanJosePacketHolder videInfoAMFPacketHolder = new SanJosePacketHolder(avcPacket, 9, 7, false, timecode);
	        			chunkWriter.addToChunk(videInfoAMFPacketHolder);
	        		}
				}
	    	}

	    	if (packetType == 8 && audioPacketCount == 0 && amfPacketHolder.getCodec() == 10)	// first AAC audio packet of the chunk
	    	{
	    		MediaCodecInfoAudio codecInfoAudio = (MediaCodecInfoAudio)amfPacketHolder.getCodecInfo();
	    		if (codecInfoAudio != null)
	    		{
					byte[] codecConfig = codecInfoAudio.getCodecConfig();
					if (codecConfig != null)
					{
		    			byte[] aacData = new byte[codecConfig.length + 2];
		    			// (10<<4)+(3<<2)+(1<<1)+1 = 0xAF: AAC with the 44 kHz, 16-bit, stereo
		    			// flags of the FLV audio header, followed by the AAC config.
		    			aacData[0] = (byte)((10 << 4) + (3 << 2) + (1 << 1) + 1);
		    			aacData[1] = 0;	//CONFIG
		    			System.arraycopy(codecConfig, 0, aacData, 2, codecConfig.length);
		    			AMFPacket aacPacket = new AMFPacket(8, 0, aacData.length);
		    			aacPacket.setAbsTimecode(timecode);
		    			aacPacket.addData(aacData, 0, aacData.length);
		    			SanJosePacketHolder audInfoAMFPacketHolder = new SanJosePacketHolder(aacPacket, 8, 10, false, timecode);
		    			chunkWriter.addToChunk(audInfoAMFPacketHolder);
					}
	    		}
	    	}
	    	
	    	chunkWriter.addToChunk(amfPacketHolder);
		}
		
    	// Counts are updated even when no writer is set.
    	if (packetType==9)
    		videoPacketCount++;
    	else if (packetType==8)
    		audioPacketCount++;
    	else
    		dataPacketCount++;
	}
		
	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	public void setChunkDurationTarget(int chunkDurationTarget)
	{
		// Only affects boundaries computed from the next chunk's first key frame.
		this.chunkDurationTarget = chunkDurationTarget;
	}

	public int getChunkDurationTolerance()
	{
		return chunkDurationTolerance;
	}

	public void setChunkDurationTolerance(int chunkDurationTolerance)
	{
		this.chunkDurationTolerance = chunkDurationTolerance;
	}
	
	public void setChunkWriter(ISanJoseChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes)
	{
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	public void setPacketSortTime(int packetSortTime)
	{
		// Greater than 0 enables reordering; the sorter keeps packets already queued.
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		// Changes whether later break decisions use presentation or decode time for video.
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}
}
