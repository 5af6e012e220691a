/*
 * Turns a live stream's FLV-style packets into chunks for a pluggable chunk writer. handlePacket
 * optionally reorders packets by arrival time, filters them by codec and rising timecode, reads
 * codec settings from config and frame headers, and wraps each packet in a holder stamped with a
 * 90 kHz time. handleHolder and handleHolderInternal first hold everything back until both codecs
 * are known or a wait limit passes. After that they decide, holder by holder, whether to add it to
 * the open chunk or save it for the next one. Closing a chunk is deferred to the next holder, and
 * saved holders are then replayed in order.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class LiveStreamPacketizerPacketHandler
{
	/**
	 * Mode passed to the writer when a chunk starts; it stays audio-and-video unless the codec
	 * lock finds no usable video.
	 */
	public static final int STREAMMODE_AUDIOVIDEO = 1;
	public static final int STREAMMODE_AUDIO = 2;

	protected static final Class<LiveStreamPacketizerPacketHandler> CLASS = LiveStreamPacketizerPacketHandler.class;
	protected static final String CLASSNAME = "";

	/**
	 * When true, the next video keyframe, or the next audio holder in audio-only chunking, forces
	 * a chunk break; it is cleared once used.
	 */
	protected boolean didStreamReset = false;
	/**
	 * After a start or reset, video is dropped until a keyframe arrives, so every accepted video
	 * run begins decodable.
	 */
	protected boolean waitForKeyFrame = true;
	/**
	 * -1 means no packet of that type has been accepted yet, so the first one passes the
	 * rising-timecode check whatever its value.
	 */
	protected long lastAudioTimecode = -1;
	protected long lastVideoTimecode = -1;
	protected long lastDataTimecode = -1;
	/**
	 * AAC settings decoded from the latest AAC config packet; its sample rate and frame sample
	 * count drive the AAC sample clock.
	 */
	protected AACFrame aacFrame = null;
	protected int lastAACSampleRate = -1;
	/**
	 * Running AAC position counted in samples, not milliseconds; the MP3 counterpart works the
	 * same way.
	 */
	protected long lastAACTimecode = -1;
	protected int lastMP3SampleRate = -1;
	protected long lastMP3Timecode = -1;

	/**
	 * Group holder being filled when audioGroupCount is above 1; a partial group stays pending
	 * across calls.
	 */
	protected LiveStreamPacketizerPacketHolder audioGroupPacket = null;
	protected int videoCodec = -1;
	protected int audioCodec = -1;
	/**
	 * False while the codecs are still being detected; every holder is saved until this turns
	 * true.
	 */
	protected boolean codecIsLocked = false;
	/**
	 * Timecode of the first holder seen before locking, the reference point for waitForCodecTime.
	 */
	protected long codecLockStartTimecode = -1;
	protected int streamMode = STREAMMODE_AUDIOVIDEO;
	/**
	 * Holders held back for later delivery, in arrival order; handleHolder replays them from the
	 * head.
	 */
	protected List<LiveStreamPacketizerPacketHolder> savedHolders = new ArrayList<LiveStreamPacketizerPacketHolder>();

	/**
	 * Number of audio holders bundled into one group holder; 0 or 1 sends each audio holder on its
	 * own.
	 */
	protected int audioGroupCount = 0;
	/**
	 * Milliseconds of stream time to wait for both codec ids before locking with whatever is
	 * known.
	 */
	protected int waitForCodecTime = 9000;
	/**
	 * Chunk length in milliseconds; keyframe chunks stop at the next multiple of this value,
	 * audio-only chunks after this much time.
	 */
	protected int chunkDurationTarget = 10000;
	protected int chunkDurationTolerance = 500;
	/**
	 * Saved-holder count beyond which codec waiting stops and pending chunk ends are forced.
	 */
	protected int maxSaveHolderSize = 500;
	/**
	 * A keyframe that pushes the chunk's key count above this value ends the chunk.
	 */
	protected int maxChunkKeyCount = 50;
	/**
	 * When true, video break decisions use the presentation time: the decode timecode plus the
	 * packet's composition offset.
	 */
	protected boolean chunkBreakOnPTS = true;

	/**
	 * Milliseconds a packet may be held for reordering; 0 or less processes packets as they
	 * arrive.
	 */
	protected int packetSortTime = 0;
	protected boolean debugAACTimecodes = false;
	protected boolean debugMP3Timecodes = false;

	protected byte[] mp3HeaderBuf = null;
	protected MP3HeaderData mp3HeaderData = null;
	
	protected boolean enableDataEvents = true;

	protected MediaCodecInfoAudio chunkCodecInfoAudio = null;
	protected boolean chunkCodecInfoAudioSent = false;
	protected MediaCodecInfoVideo chunkCodecInfoVideo = null;
	protected boolean chunkCodecInfoVideoSent = false;
	/**
	 * End timecode of the latest audio holder in the current chunk, compared against the end
	 * keyframe's timecode.
	 */
	protected long chunkLastAudioTimecode = -1;
	/**
	 * Timecode of the keyframe that will start the next chunk; audio is still added to the current
	 * chunk until it reaches this time.
	 */
	protected long chunkHitEndKeyTimecode = -1;
	protected boolean chunkHitEndKey = false;
	protected long chunkStartTimecode = -1;
	protected long chunkStartKeyTimecode = -1;
	/**
	 * PTS boundary of the current chunk; the first keyframe at or past it ends the chunk.
	 */
	protected long chunkStopKeyTimecode = -1;
	protected long chunkKeyCount = 0;
	protected boolean isChunkOpen = false;
	/**
	 * Set when a chunk should close; the writer's endChunk is called at the start of the next
	 * valid holder, using that holder's timecode.
	 */
	protected boolean sendEndChunk = false;
	
	/**
	 * Must be set before any packet is handled, because codec validity checks and all chunk output
	 * go through it.
	 */
	protected ILiveStreamPacketizerChunkWriter chunkWriter = null;

	/**
	 * Video config packet seen while waiting for a keyframe; it is emitted just before the next
	 * accepted video packet.
	 */
	protected AMFPacket saveVideoCodecConfig = null;
	/**
	 * Counts of consecutive packets whose timecode went backwards; each resets to 0 when a packet
	 * of its type is accepted.
	 */
	protected int lastAdjAudioTimecodeBackwardsCount = 0;
	protected int lastAdjVideoTimecodeBackwardsCount = 0;
	/**
	 * Allow one backwards-timecode warning per type until the next reset, so a run of bad packets
	 * logs only once.
	 */
	protected boolean lastAdjAudioTimecodeWarning = true;
	protected boolean lastAdjVideoTimecodeWarning = true;
	
	protected MediaCodecInfoAudio codecInfoAudio = null;
	protected MediaCodecInfoVideo codecInfoVideo = null;

	protected LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	
	/**
	 * Resets per-stream timing state and logs the stream's context.
	 */
	public void startStream(IMediaStream stream)
	{
		doStreamReset();
		WMSLoggerFactory.getLogger(CLASS).info(JSON.regionMatches("", 602 / 96) + getContextStr(stream) + "");
	}
	
	public void resetStream(IMediaStream stream)
	{
		doStreamReset();
	}
	
	/**
	 * Clears timecode tracking and the keyframe wait; codec detection, the codec lock, the saved
	 * holders and any open chunk are left as they are.
	 */
	protected void doStreamReset()
	{
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		waitForKeyFrame = true;
		// Replacing the sorter discards any packets still waiting in it.
		packetSorter = new LiveReceiverPacketSorter();
	}
	
	/**
	 * Builds the log prefix from the application name, the instance name and the stream name.
	 */
	protected String getContextStr(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName()+""+stream.getStreams().getAppInstance().getName()+""+stream.getName();
	}

	/**
	 * Entry point for each incoming packet; with sorting on, this packet may be processed later,
	 * and several earlier ones may be released at once.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
    {
		// Speed through if sorting is off
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, packet);
		}
		else
		{
			// Wall-clock arrival time; the sorter releases packets based on this time, not on the
			// stream timecode.
			long currentTime = System.currentTimeMillis();

			packetSorter.addPacket(packet, currentTime);
			
			// Releases the packets whose hold time has passed, and they are processed in the
			// returned order.
			List<AMFPacket> packets = packetSorter.getPackets(currentTime, packetSortTime);
			if (packets.size() > 0)
			{
				for(int i=0; i<packets.size(); i++)
					handlePacketSorted(stream, packets.get(i));
			}
		}
    }

	// Handles packets after they get sorted
	public void handlePacketSorted(IMediaStream stream, AMFPacket packet)
    {
		handlePacket(stream, packet, false);
    }

	/**
	 * Validates one packet, updates codec info and timing state, and passes accepted packets to
	 * handleHolder as holders.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet, boolean reflush)
    {
    	try
    	{
        	
        	long timecode = packet.getAbsTimecode();
        	int type = packet.getType();
        	int packetSize = packet.getSize();
        	
        	// A packet of size 0 or less is dropped before any state changes.
        	if (packetSize <= 0)    // no empty packets.
        		return;
        	
			boolean isKey = false;
			boolean isCodecConfig = false;
			boolean isValidPacket = true;

        	// Codec ids are copied from the stream's publish info only until they are found or the
        	// codec is locked.
        	if (!codecIsLocked && videoCodec == -1)
        	{
            	int publishVideoCodecId = stream.getPublishVideoCodecId();
                if (publishVideoCodecId != -1)
            	{
                	videoCodec = publishVideoCodecId;
                	WMSLoggerFactory.getLogger(CLASS).info(JSON.regionMatches("", 1626 / 238) + getContextStr(stream) + Base64.subSequence(55 + 67, "") + FLVUtils.videoCodecToString(publishVideoCodecId) + JSON.regionMatches("", 586 / 184) + isValidVideoCodec(publishVideoCodecId));
            	}
        	}
        	if (!codecIsLocked && audioCodec == -1)
        	{
            	int publishAudioCodecId = stream.getPublishAudioCodecId();
                if (publishAudioCodecId != -1)
            	{
                	audioCodec = publishAudioCodecId;
                	WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence(31 - 42, "") + getContextStr(stream) + Base64.subSequence(-6 - 62, "") + FLVUtils.audioCodecToString(publishAudioCodecId) + Base64.subSequence(47 + 88, "") + isValidAudioCodec(publishAudioCodecId));
            	}
        	}

        	int codec = -1;
        	// Type 9 is an FLV video tag; 8 is audio and 18 is script data, and any other type is
        	// rejected.
        	if (type == 9)
    		{
        		isCodecConfig = FLVUtils.isVideoCodecConfig(packet);
        		isKey = FLVUtils.isVideoKeyFrame(packet);
        		codec = FLVUtils.getVideoCodec(packet.getFirstByte());
        		isValidPacket = isValidVideoCodec(codec);
        		
				if (isValidPacket)
				{
	            	if (isCodecConfig)
	            	{
	            		switch (codec)
	            		{
		            		// For codec 7, the payload after the 5-byte FLV video header (codec
		            		// byte, packet type, 3-byte composition time) is decoded as AVCC.
		            		case 7:
		    					// Try to decode the AVCC video config
		    					H264CodecConfigInfo h264CodecConfigInfo = (packet.getSize() > 5) ? H264Utils.decodeAVCC(packet.getData(), 5) : null;
		    					if (h264CodecConfigInfo != null)
		    					{
		    						// Keeps the raw config bytes after the 5-byte header as the
		    						// codec config, e.g. a 40-byte packet gives 35 bytes.
		    						byte[] spsppsBuf = new byte[packet.getSize()-5];
		    						System.arraycopy(packet.getData(), 5, spsppsBuf, 0, spsppsBuf.length);
		    						codecInfoVideo = new MediaCodecInfoVideo();
		    						codecInfoVideo.setCodecId(7);
		    						codecInfoVideo.setVideoLevel(h264CodecConfigInfo.levelIDC);
		    						codecInfoVideo.setVideoProfile(h264CodecConfigInfo.profileIDC);
		    						codecInfoVideo.setVideoWidth(h264CodecConfigInfo.width);
		    						codecInfoVideo.setVideoHeight(h264CodecConfigInfo.height);
		    						codecInfoVideo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
		    						codecInfoVideo.setDisplayHeight(h264CodecConfigInfo.displayHeight);
		    						codecInfoVideo.setFrameRate(h264CodecConfigInfo.frameRate);
		    						codecInfoVideo.setCodecConfig(spsppsBuf);
		    					}
		    					break;
		            		// Codec 8 config is read as a WebM track description starting after
		            		// the same 5-byte header.
		            		case 8:
		            			codecInfoVideo = WebMUtils.webmTrackToVideoCodecConfig(packet.getData(), 5, packet.getData().length-5);
		            			break;
	            		}
	            	}
					// Until the first keyframe, non-key video is dropped even if the codec is
					// valid.
					if (waitForKeyFrame)
					{
						if (isKey)
						{
							waitForKeyFrame = false;
						}
						else
						{
							isValidPacket = false;
							// Keeps only the latest config seen while waiting, so a decoder still
							// gets it before the first keyframe.
							if (isCodecConfig)
								saveVideoCodecConfig = packet;
						}
					}
				}
    		}
        	else if (type == 8)
    		{
        		// Audio packets have a 2-byte header (format byte and packet type), so config data
        		// starts at offset 2.
        		isCodecConfig = FLVUtils.isAudioCodecConfig(packet);
            	codec = FLVUtils.getAudioCodec(packet.getFirstByte());
            	isValidPacket = isValidAudioCodec(codec);

            	if (isValidPacket)
            	{
	            	if (isCodecConfig)
	            	{
	            		switch (codec)
	            		{
							// The size check of at least 4 leaves at least 2 config bytes after
							// the header before decoding.
							case 10:
								aacFrame = (packet.getSize() >= 4) ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;
			    				if (aacFrame != null)
			    				{
			    					byte[] asc = new byte[packet.getSize()-2];
			    					System.arraycopy(packet.getData(), 2, asc, 0, asc.length);
			    					codecInfoAudio = new MediaCodecInfoAudio();
			    					codecInfoAudio.setCodecId(10);
			    					codecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
									codecInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
									codecInfoAudio.setAudioChannels(aacFrame.getChannels());
									codecInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
									codecInfoAudio.setCodecConfig(asc);
			    				}
			        	        break;
							// Codec 9 audio config is read as a WebM track description.
							case 9:
								codecInfoAudio = WebMUtils.webmTrackToAudioCodecConfig(packet.getData(), 2, packet.getData().length-2);
			    				break;
	            		}
	            	}

            		// MP3 and AC3 have no config packets, so codec info is read from the first
            		// frame header, only while none is known yet.
            		if (codec == 2)
            		{
            			if (codecInfoAudio == null && packet.getSize() >= 5)
            			{
            				byte[] header = new byte[4];
            				MP3HeaderData headerData = new MP3HeaderData();
            				System.arraycopy(packet.getData(), 1, header, 0, 4);
            				// Skips the 1-byte FLV audio header and syncs on the 4-byte MP3 frame
            				// header; 0 means no valid header was found.
            				int headerDataInt = MP3BufferedDecoder.syncHeader((byte)0, header, headerData);
            	            if (headerDataInt != 0)
            	            {
            	            	MP3BufferedDecoder.decodeHeader(headerDataInt, 0, headerData);
            	            	
            	            	int channels = 2;
            	            	// MPEG channel mode 3 is single-channel; the other modes are
            	            	// two-channel.
            	            	switch(headerData.h_mode)
            	            	{
            	            		case 0:	channels = 2;break;
            	            		case 1: channels = 2;break;
            	            		case 2: channels = 2;break;
            	            		case 3: channels = 1;break;
            	            	}
            	            	
            	            	codecInfoAudio = new MediaCodecInfoAudio();
            	            	codecInfoAudio.setCodecId(2);
            	            	codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
            	            	codecInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerData));
            	            	codecInfoAudio.setAudioChannels(channels);
            	            	codecInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData));
            	            }
            			}
            		}
            		else if (codec == 1)
            		{
            			// Decodes the AC3 frame after the 1-byte header; the minimum of 9 bytes
            			// leaves 8 bytes of frame data.
            			if (codecInfoAudio == null && packet.getSize() >= 9)
            			{
            				AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(packet.getData(), 1, packet.getSize()-1);
            				if (ac3Frame != null)
            				{
            					codecInfoAudio = new MediaCodecInfoAudio();
            					codecInfoAudio.setCodecId(1);
            					codecInfoAudio.setAudioObjectType(0);
            					codecInfoAudio.setAudioSamplesPerFrame(ac3Frame.getSamplesPerFrame());
            					codecInfoAudio.setAudioChannels(ac3Frame.getChannels());
            					codecInfoAudio.setAudioSampleFrequency(ac3Frame.getSampleRate());
            					codecInfoAudio.setCodecConfig(AC3Utils.getCodecConfig(ac3Frame));
            				}
            			}
            		}
            	}
    		}
        	else if (type != 18)
    		{
				// Only video, audio and data tags go on.
				isValidPacket = false;
    		}

        	if (isValidPacket)
			{
    			if (type == 9)
    			{
					// Video is accepted only with a timecode not below the last accepted one;
					// equal timecodes pass.
					if (lastVideoTimecode < 0 || timecode >= lastVideoTimecode)
					{
						lastVideoTimecode = timecode;
						lastAdjVideoTimecodeBackwardsCount = 0;

	    				if (isValidPacket)
	    				{
	    					// Send saved codec config packet when video starts monotonically
            				if (saveVideoCodecConfig != null)
            				{
            					// The saved config goes out stamped with the current packet's
            					// timecode, so it does not move time backwards.
            					LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(saveVideoCodecConfig, 9, codec, true, timecode, timecode*90);
            					saveVideoCodecConfig = null;
        						handleHolder(holder);
            				}

            				// The 90 kHz time is milliseconds × 90, e.g. 1500 ms gives 135000.
            				LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(packet, 9, codec, isCodecConfig, timecode, timecode*90);
            				holder.setKey(isKey);
            				holder.setCodecInfo(codecInfoVideo);
        					handleHolder(holder);
        				}
					}
					else
					{
						// Backwards video is dropped and only counted; the shared check after the
						// try block may reset the stream.
						if (lastAdjVideoTimecodeWarning)
						{
    						WMSLoggerFactory.getLogger(CLASS).warn(JSON.regionMatches("", 37 * 19) + getContextStr(stream) + Base64.subSequence(26 + 72, "") + timecode + "" + lastVideoTimecode);
    						lastAdjVideoTimecodeWarning = false;
						}
						lastAdjVideoTimecodeBackwardsCount++;
					}
    			}
    			else if (type == 8)
    			{
					// Same rising-timecode rule as video, tracked separately for audio.
					if (lastAudioTimecode < 0 || timecode >= lastAudioTimecode)
					{
						lastAudioTimecode = timecode;
						lastAdjAudioTimecodeBackwardsCount = 0;

						// Defaults to milliseconds × 90; the sample clocks below replace it with a
						// sample-exact value when the stamp agrees.
						long duration90kHz = timecode*90;
						
						// Compute audio sample clock/duration
						if (packetSize >= 5 && codec == 2)
						{
							// The header buffer is reused across packets to avoid allocating per
							// frame.
							if (mp3HeaderBuf == null)
							{
			     				mp3HeaderBuf = new byte[4];
		        				mp3HeaderData = new MP3HeaderData();
							}
							
		    				System.arraycopy(packet.getData(), 1, mp3HeaderBuf, 0, 4);
		        			int headerDataInt = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBuf, mp3HeaderData);
		        			if (headerDataInt != 0)
		        			{
		        				MP3BufferedDecoder.decodeHeader(headerDataInt, 0, mp3HeaderData);
		        				int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
		        				int sampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);

		        				// Sample clock: while the rate is unchanged, the position advances
		        				// one frame's samples and is converted back to ms to check the
		        				// packet's stamp.
		        				if (lastMP3SampleRate != -1 && lastMP3SampleRate == sampleRate)
		        				{
		        					// E.g. 44100 Hz, 1152 samples per frame, previous position
		        					// 44100: the new position is 45252, about 1026 ms.
		        					long timeCodeSampleRate = lastMP3Timecode+samplesPerFrame; 
		        					long calcTimecode = Math.round(timeCodeSampleRate*1000.0/lastMP3SampleRate);

		        					int delta = (int)Math.abs(calcTimecode-timecode);
		        					if (debugMP3Timecodes)
		        						System.out.println(Base64.subSequence(68 + 35, "")+delta+Base64.subSequence(11 * 27, "")+calcTimecode+""+timecode+""+lastMP3SampleRate);
		        					// Within 1 ms of the stamp, the time is taken from samples:
		        					// round(45252 × 90000 / 44100) = 92351 instead of 1026 × 90 =
		        					// 92340.
		        					if (delta <= 1)
		        					{
		        						duration90kHz = Math.round((double)(timeCodeSampleRate * 90000L) / lastMP3SampleRate);
			        					lastMP3Timecode = timeCodeSampleRate;
		        					}
		        					else
		        					{
			        					// reset from timecode
			        					lastMP3Timecode = Math.round(timecode * lastMP3SampleRate / 1000.0);
			        					if (debugMP3Timecodes)
			        						System.out.println(JSON.regionMatches("", 5 + 110)+ lastMP3Timecode);
		        					}
		        					
		        				}
		        				else
		        				{
		        					// On the first frame or a rate change, the clock restarts from
		        					// the packet's timecode, e.g. 1000 ms at 44100 Hz gives 44100.
		        					lastMP3SampleRate = sampleRate;
		        					lastMP3Timecode = Math.round(timecode * lastMP3SampleRate / 1000.0);
		        				}
		        			}
						}
						else if (!isCodecConfig && codec == 10 && aacFrame != null)
						{
							// Config packets are skipped, so only AAC frames advance the clock; it
							// works like the MP3 clock, using the decoded frame sample count.
							if (lastAACSampleRate != -1 && lastAACSampleRate == aacFrame.getSampleRate())
	    					{
	   		           		 	// E.g. 1024 samples at 48000 Hz from position 48000 gives 49024,
	   		           		 	// about 1021 ms, which must match the stamp within 1 ms.
	   		           		 	long timeCodeSampleRate = lastAACTimecode+aacFrame.getSampleCount();
	  							long calcTimecode = Math.round(timeCodeSampleRate*1000.0/lastAACSampleRate);

	        					int delta = (int)Math.abs(calcTimecode-timecode);
	        					if (debugAACTimecodes)
	        						System.out.println(Base64.subSequence(-32 - 1, "")+delta+Base64.subSequence(41 * 23, "")+calcTimecode+""+timecode+""+lastAACSampleRate);
	   		           		 	if (delta <= 1)
		        				{
	   		           				duration90kHz = Math.round((double)(timeCodeSampleRate * 90000L) / lastAACSampleRate);
				           		 	lastAACTimecode = timeCodeSampleRate;
		        				}
				           		else
				           		{
				           			// reset from timecode
				           			lastAACTimecode = Math.round(timecode * lastAACSampleRate / 1000.0);
				           			if (debugAACTimecodes)
				           				System.out.println(Base64.subSequence(47 + 99, "")+ lastAACTimecode);
			           			}
	    					}
	    					else
	    					{
	    						// Restarting here also covers a new AAC config with a different
	    						// sample rate.
	    						lastAACSampleRate = aacFrame.getSampleRate();
	       		           		lastAACTimecode = Math.round(timecode * lastAACSampleRate / 1000.0);
	    					}
						}
						
						if (isValidPacket)
						{
	    					LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(packet, 8, codec, isCodecConfig, timecode, duration90kHz);
	    					holder.setCodecInfo(codecInfoAudio);
	    					
	   		           		// Grouping bundles audio holders; the group takes the first member's
	   		           		// timecode and 90 kHz time.
	   		           		if (audioGroupCount > 1)
	   						{
	   		           			if (audioGroupPacket == null)
	   		           			{
	   		           				// The group holder carries no packet of its own, only the
	   		           				// holders added to it.
	   		           				audioGroupPacket = new LiveStreamPacketizerPacketHolder(null, 8, codec, false, timecode, duration90kHz);
	   		           				audioGroupPacket.setCodecInfo(codecInfoAudio);
	   		           			}
	   		           			audioGroupPacket.addHolder(holder);
	   		           			// A full group is handed on and a new one starts with the next
	   		           			// audio holder.
	   		           			if (audioGroupPacket.getPacketCount() >= audioGroupCount)
	   		           			{
	   		           				handleHolder(audioGroupPacket);
	   		           				audioGroupPacket = null;
	   		           			
	   		           			}
	   						}
	   						else
	   						{
	   							handleHolder(holder);
	   						}
						}
					}
					else
					{
						// Backwards audio is dropped and counted like video.
						if (lastAdjAudioTimecodeWarning)
						{
    						WMSLoggerFactory.getLogger(CLASS).warn(JSON.regionMatches("", 1134 / 202) + getContextStr(stream) + JSON.regionMatches("", 81 + 82) + timecode + "" + lastAudioTimecode);
    						lastAdjAudioTimecodeWarning = false;
						}
						lastAdjAudioTimecodeBackwardsCount++;
					}
    			}
    			else if (type == 18)
    			{
					// Backwards data packets are dropped silently and are not counted toward a
					// reset.
					if (lastDataTimecode < 0 || timecode >= lastDataTimecode)
					{
						lastDataTimecode = timecode;

	    				if (isValidPacket)
	    				{
	    					LiveStreamPacketizerPacketHolder holder = new LiveStreamPacketizerPacketHolder(packet, 18, -1, isCodecConfig, timecode, timecode*90);
	    					holder.setKey(isKey);
	    					handleHolder(holder);
	    				}
					}
    			}
			}
        	
    	}
    	catch (Exception e)
    	{
    		// A failure here drops the packet but still reaches the backwards-timecode check
    		// below.
    		WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence(21 + 15, "") + e.toString());
    		e.printStackTrace();
    	}
    	
    	// More than 10 backwards packets in a row of either type, i.e. 11, restarts timing state,
    	// including the keyframe wait.
    	if (lastAdjAudioTimecodeBackwardsCount > 10 || lastAdjVideoTimecodeBackwardsCount > 10)
    	{
    		WMSLoggerFactory.getLogger(CLASS).warn(JSON.regionMatches("", 11 * 51) + getContextStr(stream) + Base64.subSequence(13 * 47, "") + lastAdjAudioTimecodeBackwardsCount + "" + lastAdjVideoTimecodeBackwardsCount + Base64.subSequence(480 / 123, ""));
    		lastAdjAudioTimecodeBackwardsCount = 0;
    		lastAdjVideoTimecodeBackwardsCount = 0;
    		
    		resetStream(stream);
    	}
    }

	/**
	 * Runs the chunk decision for a new holder, then, if asked, replays the saved holders from the
	 * head until one has to stay saved.
	 */
	public void handleHolder(LiveStreamPacketizerPacketHolder holder)
    {
		try
		{
			// The new holder is judged against the current saved count; if it must be saved it
			// joins the end of the list, after older saved holders.
			HandlerHolderResult result = handleHolderInternal(holder, false, savedHolders.size());
	
			if (result.saveHolder)
				savedHolders.add(holder);
	
			if (result.flushHolders)
			{
				int saveCount = 0;
	
				// A holder that stays saved is retried, because each call can change state, e.g.
				// carry out a deferred chunk end, and let it through next time.
				while (savedHolders.size() > 0 && saveCount <= 100)
				{
					// During replay the saved count is passed as 0, so the saved-size limits do
					// not trigger while the list drains.
					result = handleHolderInternal(savedHolders.get(0), true, 0);
					if (!result.saveHolder)
					{
						saveCount = 0;
						savedHolders.remove(0);
					}
					else
					{
						saveCount++;
					}
				}
				// After more than 100 retries without progress, all saved holders are discarded so
				// the list cannot stall.
				if (saveCount > 100)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence(-24 - 30, ""));
					savedHolders.clear();
				}
			}
		}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence(17 * 47, "") + e.toString());
    		e.printStackTrace();
    	}
    	
    }

	/**
	 * Decides for one holder: save it for later, add it to the open chunk, and whether a chunk
	 * ends and the saved holders should be replayed.
	 */
	public HandlerHolderResult handleHolderInternal(LiveStreamPacketizerPacketHolder holder, boolean fromSaved, int savedHolders)
    {
    	HandlerHolderResult result = new HandlerHolderResult();

    	// Chunk on key, this holder codec changed in chunk, array size above fixed limit, timecode greater than chunk duration 
    	long holderTimecode = holder.getTimecode();
    	// For video this becomes the PTS; other types keep PTS equal to the timecode.
    	long holderPTS = holder.getTimecode();
    	int holderType = holder.getType();
    	
    	long holderPTSOffset = 0;
    	// Group holders carry no packet, so only real video packets get a composition offset, e.g.
    	// timecode 10000 with offset 66 gives PTS 10066.
    	if (holderType == 9 && holder.getPacket() != null)
    		holderPTSOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());

    	if (chunkBreakOnPTS)
			holderPTS += holderPTSOffset;
		
    	// Used for audio-only chunk length and for how far audio has reached relative to the end
    	// keyframe.
    	long holderEndTimecode = holderTimecode + holder.getDuration();
    	int holderCodec = holder.getCodec();
	    		
		if (!codecIsLocked)
		{
			boolean handledHolder = false;

			// Only the first holder before locking sets the wait's reference time.
			if (codecLockStartTimecode == -1)
    			codecLockStartTimecode = holderTimecode;

    		// With both codecs known the lock happens at once; the holder is saved and the flush
    		// replays it through the locked path.
    		if (videoCodec != -1 && audioCodec != -1)
    		{
   	   			codecIsLocked = true;
   	   			result.saveHolder = true;
   	   			result.flushHolders = true;
   	   			handledHolder = true;
    		}
			else if (savedHolders <= maxSaveHolderSize && holderTimecode - codecLockStartTimecode <= waitForCodecTime)
			{
    			// Still waiting: the holder is saved and nothing is written.
    			result.saveHolder = true;
    			handledHolder = true;
			}
			else
			{
	   			// The wait ran out by time or by saved count, so the lock happens with whichever
	   			// codecs were found.
	   			codecIsLocked = true;
	   			result.saveHolder = true;
	   			result.flushHolders = true;
    			handledHolder = true;
			}
			
			if (handledHolder)
			{
	   			// Video not supported, switch to audio-only mode
	   			if (codecIsLocked && (videoCodec == -1 || !chunkWriter.isPacketizeVideo()))
	   			{
	   	    		// Without a detected video codec, or with a writer that does not packetize
	   	    		// video, later video holders are rejected.
	   	    		streamMode = STREAMMODE_AUDIO;
	   			}
	   			
	   			// Before locking, every holder returns saved, so nothing reaches a chunk until the
	   			// flush replays them.
	   			return result;
			}
		}
		
		// Holders failing the codec check return with neither flag set and are dropped.
		boolean isValidPacket = false; 
		if (holderType == 8)
		{
			isValidPacket = isValidAudioCodec(holderCodec);
		}
		else if (holderType == 9)
		{
   			// In audio-only mode video is always rejected here.
   			if (streamMode != STREAMMODE_AUDIO)
   				isValidPacket = isValidVideoCodec(holderCodec);
		}
		else
		{
			// Other packet types (data) always pass
			isValidPacket = true;
		}

		if (isValidPacket)
		{
			boolean endChunk = false;

			// The deferred close from an earlier end runs first, then all per-chunk state is
			// cleared for the next chunk.
			if (sendEndChunk)
			{
				endChunk(holderTimecode);
				chunkLastAudioTimecode = -1;
				chunkHitEndKeyTimecode = -1;
				chunkStartTimecode = -1;
				chunkStartKeyTimecode = -1;
				chunkStopKeyTimecode = -1;
				chunkHitEndKey = false;
				chunkCodecInfoAudio = null;
				chunkCodecInfoAudioSent = false;
				chunkCodecInfoVideo = null;
				chunkCodecInfoVideoSent = false;
				chunkKeyCount = 0;
				sendEndChunk = false;
			}
			
    		// The first valid holder after a close sets the new chunk's start time.
    		if (chunkStartTimecode == -1)
    			chunkStartTimecode = holderTimecode;
    		
    		// With both codecs, chunks end on a video keyframe, and audio up to that keyframe's
    		// time still goes into the current chunk.
    		if (isValidVideoCodec(videoCodec) && isValidAudioCodec(audioCodec))
    		{
				boolean isKey = false;
    			
    			if (holderType == 9)		
        		{
					// After the end keyframe, later video is also saved, so it follows that
					// keyframe in the next chunk.
					if (chunkHitEndKey)
					{
						// Anything past the end keyframe is saved to deliver with the next chunk
						result.saveHolder = true;
						// A keyframe arriving while an end is pending forces the end at once.
						isKey = holder.isKey(); 
					}
    				else if (holder.isKey())
					{
	    				// A change in video codec info at a keyframe forces a new chunk, so each
	    				// chunk has one video configuration.
	    				boolean toNewChunk = false;
						MediaCodecInfoVideo holderCodecInfoVideo = (MediaCodecInfoVideo)holder.getCodecInfo();
						if (holderCodecInfoVideo != null)
						{
		    		        if (chunkCodecInfoVideo != null && !chunkCodecInfoVideo.equals(holderCodecInfoVideo))
		    		        	toNewChunk = true;
		    		        if (chunkCodecInfoVideo == null)
		    		        	chunkCodecInfoVideo = holderCodecInfoVideo;
						}
    					
						// Split on stream reset
						if (didStreamReset)
						{
							toNewChunk = true;
							didStreamReset = false;
						}

    					// Counted per chunk and reset when the deferred close runs.
    					chunkKeyCount++;
    	    			if (chunkStartKeyTimecode < 0)
    	    			{
    	    				// Set new start/stop timecode based on PTS	    			        
    	    				chunkStartKeyTimecode = holderPTS;
    			        	// Integer division rounds up to the next boundary: PTS 23456 with a
    			        	// target of 10000 gives a stop at 30000.
    			        	chunkStopKeyTimecode = ((holderPTS / chunkDurationTarget) + 1) * chunkDurationTarget;
    			        }
    	    			
	    				// Breaks also happen when a keyframe's timecode falls before the chunk
	    				// start, e.g. after a timecode jump backwards.
	    				if (toNewChunk || chunkKeyCount > maxChunkKeyCount || holderTimecode < chunkStartTimecode || (holderPTS >= chunkStopKeyTimecode))
	    				{
		    				chunkHitEndKeyTimecode = holderTimecode;
							chunkHitEndKey = true;
							
							// Anything past the end keyframe is saved to deliver with the next chunk
							result.saveHolder = true;
	    				}
					}
        		}
    			else if (holderType == 8)
        		{
    		        // The first audio holder's codec info describes the whole chunk.
    		        if (chunkCodecInfoAudio == null)
    		        	chunkCodecInfoAudio = (MediaCodecInfoAudio)holder.getCodecInfo();

    		        // Tracks how far audio has reached, to know when it has caught up with the end
    		        // keyframe.
    		        chunkLastAudioTimecode = holderEndTimecode;
        		}
    			
		        // Ending forced by this or a previous holder
    			if (chunkHitEndKey && (savedHolders > maxSaveHolderSize || isKey || (chunkLastAudioTimecode >= chunkHitEndKeyTimecode)))
		        {
    				// The audio holder that completes the chunk is itself saved and goes into the
    				// next chunk.
    				endChunk = true;
    				if (holderType == 8)
    					result.saveHolder = true;
		        }
        	}
    		else if (isValidVideoCodec(videoCodec))
    		{
    			// Video-only chunking ends at the break keyframe at once, since no audio needs to
    			// catch up.
    			if (holder.isKey())
    			{
    				boolean toNewChunk = false;
					MediaCodecInfoVideo holderCodecInfoVideo = (MediaCodecInfoVideo)holder.getCodecInfo();
					if (holderCodecInfoVideo != null)
					{
	    		        if (chunkCodecInfoVideo != null && !chunkCodecInfoVideo.equals(holderCodecInfoVideo))
	    		        	toNewChunk = true;
	    		        if (chunkCodecInfoVideo == null)
	    		        	chunkCodecInfoVideo = holderCodecInfoVideo;
					}

					// Split on stream reset
					if (didStreamReset)
					{
						toNewChunk = true;
						didStreamReset = false;
					}

					chunkKeyCount++;
	    			if (chunkStartKeyTimecode < 0)
	    			{
	    				// Set new start/stop timecode based on PTS
	    				chunkStartKeyTimecode = holderPTS;
			        	chunkStopKeyTimecode = ((holderPTS / chunkDurationTarget) + 1) * chunkDurationTarget;
	    			}

    				if (toNewChunk || chunkKeyCount > maxChunkKeyCount || holderTimecode < chunkStartTimecode || (holderPTS >= chunkStopKeyTimecode))
    				{
	    				chunkHitEndKeyTimecode = holderTimecode;
						chunkHitEndKey = true;
						// The end keyframe is saved and replayed into the next chunk after the
						// deferred close.
						endChunk = true;
						result.saveHolder = true;
    				}
    			}
    		}
        	else
        	{
				if (didStreamReset)
				{
	   	           	// Audio-only chunking on a stream reset ends the chunk after this holder is
	   	           	// added.
	   	           	endChunk = true;
					didStreamReset = false;
				}
				else if (savedHolders > maxSaveHolderSize || holderEndTimecode < chunkStartTimecode || holderEndTimecode - chunkStartTimecode >= chunkDurationTarget)
	   	           	endChunk = true;
        	}
		
    		// Holders not saved go to the current chunk, which is opened lazily with the start
    		// time recorded above.
    		if (!result.saveHolder)
    		{
   				if (!isChunkOpen)
   				{
   					// OPEN CHUNK
		            startChunk(chunkStartTimecode);
					isChunkOpen = true;
   				}
   				
   				if (holder.getType() == 8 && chunkCodecInfoAudio == null)
	   		        chunkCodecInfoAudio = (MediaCodecInfoAudio)holder.getCodecInfo();
	   					
	   			// Codec info is passed to the writer once per chunk, before the first holder is
	   			// added.
	   			if (chunkCodecInfoAudio != null && !chunkCodecInfoAudioSent)
				{
	   				chunkWriter.setCodecInfoAudio(chunkCodecInfoAudio);
					chunkCodecInfoAudioSent = true;
				}
	   			
	   			if (chunkCodecInfoVideo != null && !chunkCodecInfoVideoSent)
				{
	   				chunkWriter.setCodecInfoVideo(chunkCodecInfoVideo);
					chunkCodecInfoVideoSent = true;
				}
	   			
				// The writer can turn off each packet type; such holders are consumed without
				// being written.
				boolean addToChunk = true;
				switch (holder.getType())
				{
					case 8:
						if (!chunkWriter.isPacketizeAudio())
							addToChunk = false;
						break;
					case 9:
						if (!chunkWriter.isPacketizeVideo())
							addToChunk = false;
						break;
					case 18:
						if (!chunkWriter.isPacketizeData())
							addToChunk = false;
						break;
				}
				if (addToChunk)
				{
					addToChunk(holder);
				}
    		}
    		
			// Ending only marks the close; the writer's endChunk runs when the next valid holder
			// arrives.
			if (endChunk)
			{
				if (isChunkOpen)
				{
					// CLOSE CHUNK
		        	sendEndChunk = true;
					isChunkOpen = false;
				}
				// Replay is requested even with no open chunk, so saved holders, such as the end
				// keyframe, can start the next one.
				result.flushHolders = true;
			}
		}
    	
    	return result;
    }
    
	/**
	 * Passes the stream mode and the locked codec ids to the writer for the new chunk.
	 */
	protected void startChunk(long timecode)
	{
		chunkWriter.startChunk(streamMode, videoCodec, audioCodec, timecode);
	}
	
	protected void endChunk(long timecode)
	{
		chunkWriter.endChunk(timecode);
	}
	
	protected void addToChunk(LiveStreamPacketizerPacketHolder holder)
	{
		chunkWriter.addToChunk(holder);
	}

	/**
	 * saveHolder keeps the holder in the saved list; flushHolders asks handleHolder to replay that
	 * list.
	 */
	class HandlerHolderResult
	{
		boolean saveHolder = false;
		boolean flushHolders = false;
	}
	
	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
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

	/**
	 * Must be called before packets arrive; codec checks and chunk output all depend on this
	 * writer.
	 */
	public void setChunkWriter(ILiveStreamPacketizerChunkWriter chunkWriter)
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
    
	public boolean isDebugMP3Timecodes()
	{
		return debugMP3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean debugMP3Timecodes)
	{
		this.debugMP3Timecodes = debugMP3Timecodes;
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

	/**
	 * Takes effect from the next packet; packets already in the sorter are still released by it.
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	/**
	 * Changes the break rule from the next keyframe on; a chunk's stop boundary is kept until that
	 * chunk closes.
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}
	
	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	/**
	 * Codec acceptance is decided by the writer, so the same packet can be valid for one writer
	 * and dropped for another.
	 */
	protected boolean isValidAudioCodec(int audioCodec)
	{
		return chunkWriter.isValidAudioCodec(audioCodec);
	}
	
	protected boolean isValidVideoCodec(int videoCodec)
	{
		return chunkWriter.isValidVideoCodec(videoCodec);
	}


}
