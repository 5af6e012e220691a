/*
 * Records a stream's FLV-style audio, video and data packets into a QuickTime-style file. It
 * accepts only FLV audio codec ids 10, 2 and 11 (AAC, MP3, Speex) and video codec id 7 (H.264).
 * Each writePackets call hands one batch of buffers and timecodes to writePacketsInternal. On the
 * start call that method prepares the target file by appending, versioning or deleting it, and it
 * captures codec configuration once per track. It then interleaves the batch by timecode and adds
 * each sample to its track in the shared QTWriterContext, writing to the stream file while a
 * temporary sibling file is registered with the context. On the end call both are flushed, the
 * moov atom is written, the temporary file is removed and the application is notified, so calls
 * must run start first and end last.
 */
package com.lanteza.wms.mediawriter.h264;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MediaUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaWriterH264 implements IMediaWriter
{
	private IMediaStream parentStream = null;
	private MediaWriterItem writerItem = null;

	/**
	 * Holds key/AMF value pairs added by putMetaData; setExtraMetadata replaces the whole map.
	 */
	private Map extraMetadata = new HashMap();

	/**
	 * When true, an existing file that is not appended to is kept under a versioned name instead
	 * of being deleted.
	 */
	private boolean versionFile = false;
	
	/**
	 * Each ...ConfigPending flag stays true until that track's codec configuration has been
	 * captured; a batch whose first audio or video buffer is empty leaves it set so the next batch
	 * retries.
	 */
	private boolean audioConfigPending = true;
	private boolean videoConfigPending = true;
	private boolean dataConfigPending = true;
	/**
	 * The first audio and first video sample are each forced to timecode 0, independent of the
	 * shared base fixed through timecodeBaseSet.
	 */
	private boolean firstAudioPacket = true;
	private boolean firstVideoPacket = true;
	/**
	 * Cleared once the single time-coordinate data packet has been written at timecode 0 ahead of
	 * the first data sample.
	 */
	private boolean timeCoordInfoPending = true;
	
	/**
	 * FLV codec ids read from the first buffer of the configuring batch; -1 until then.
	 */
	private int audioCodecId = -1;
	private int videoCodecId = -1;
	
	/**
	 * Bytes of FLV video header skipped in each sample; becomes 5 for H.264 (header byte, packet
	 * type byte, three-byte composition time).
	 */
	private int videoNalLengthSize = 1;
	/**
	 * Bytes of FLV audio header skipped in each sample; 1 by default, 2 for AAC, which carries an
	 * extra packet-type byte.
	 */
	private int audioHeaderSize = 1;

	private int reservedCount = 1;
	
	/**
	 * Shared writer state (tracks, output path, temporary output, append duration) passed to every
	 * QTWriterUtils call.
	 */
	private QTWriterContext context = new QTWriterContext();

	/**
	 * Tracks are fetched from the context the first time their configuration is seen.
	 */
	private QTWriterContextTrack audioTrack = null;
	private QTWriterContextTrack videoTrack = null;
	private QTWriterContextTrack dataTrack = null;
	
	/**
	 * Per-stream timecode state that FLVUtils.interleavePackets keeps across batches.
	 */
	private long[] interleaveTimecodes = new long[3];
	/**
	 * True means a warning is still owed; each flag is cleared after the first unsupported-codec
	 * warning, so that warning is logged once.
	 */
	private boolean audioCodecWarned = true;
	private boolean videoCodecWarned = true;
	/**
	 * With waitForVideoKeyFrame set, skipAudio and keyFrameSeen drop audio and non-key video at
	 * the start until the first H.264 key frame arrives.
	 */
	private boolean waitForVideoKeyFrame = false;
	private boolean skipAudio = false;
	private boolean keyFrameSeen = false;
	/**
	 * Absolute timecode of the first written packet; it is subtracted from every later packet so
	 * the file starts at zero.
	 */
	private long timecodeOffset = 0;
	private boolean timecodeBaseSet = false;
	
	private double unusedRatio = 0.0;
	
	/**
	 * Largest relative timecode, in milliseconds, written to any track.
	 */
	private long duration = 0;
	private boolean debugLogging = false;
	
	/**
	 * Duration of the existing file when appending; it is added to cue point timecodes so they
	 * continue after the earlier content.
	 */
	private long appendDurationMillis = 0;

	/**
	 * Whether data packets are recorded, and whether onMetaData packets among them are kept;
	 * stream properties can override both on the first write.
	 */
	private boolean recordData = true;
	private boolean recordOnMetaData = false;
	
	/**
	 * Makes the write-complete notification happen once per start/end cycle; it is reset on each
	 * start.
	 */
	protected boolean notifyWriteComplete = true;

	/**
	 * True until the stream properties have been read; they are read once per writer instance, not
	 * once per start.
	 */
	private boolean propertiesLoaded = true;
	
	@SuppressWarnings("unused")
	public MediaWriterH264()
	{
		if(debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.subSequence(59 * 17, ""));
	}

	public void setMediaWriterItem(MediaWriterItem writerItem)
	{
		if(debugLogging)
			WMSLoggerFactory.getLogger(null).info(JSON.regionMatches("", 7 * 37)+getClientIdLabel()+Base64.subSequence(847 / 214, "")+writerItem);
		this.writerItem = writerItem;
	}

	public void setParent(IMediaStream parentStream)
	{
		this.parentStream = parentStream;
		if(debugLogging)
			WMSLoggerFactory.getLogger(null).info(JSON.regionMatches("", -32 - -20)+getClientIdLabel()+Base64.subSequence(21 - 31, "")+parentStream);
	}

	/**
	 * Writes one batch, then empties every list so the caller can refill the same lists;
	 * extraPackets may be null, but the other lists must not be.
	 */
	public void writePackets(List audioBuffers, List videoBuffers, List dataBuffers, List audioTimecodes, List videoTimecodes, List dataTimecodes, List extraPackets, boolean isStart, boolean isEnd)
	{
		if(debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.subSequence(335 / 62, "")+getClientIdLabel()+JSON.regionMatches("", 35 * 47)+isStart+JSON.regionMatches("", 113 - 9)+isStart);
		
		writePacketsInternal(audioBuffers, videoBuffers, dataBuffers, audioTimecodes, videoTimecodes, dataTimecodes, extraPackets, isStart, isEnd);
		
        audioBuffers.clear();
        videoBuffers.clear();
        dataBuffers.clear();
        audioTimecodes.clear();
        videoTimecodes.clear();
        dataTimecodes.clear();
        if(extraPackets != null)
        	extraPackets.clear();
	}

	/**
	 * Returns the parent client's id as text, or a fixed default when there is no parent stream or
	 * client.
	 */
	private final String getClientIdLabel()
	{
		String clientId = JSON.regionMatches("", 21 + 59);
		if(parentStream != null)
		{
			IClient client = parentStream.getClient();
			if(client != null)
				clientId = client.getClientId()+"";
		}
		return clientId;
	}

	/**
	 * Prepares the file on isStart, captures codec config, writes every interleaved packet and
	 * finalizes the file on isEnd. Errors while writing are logged and swallowed, and the files
	 * are still closed and the end steps still run.
	 */
	@SuppressWarnings("unchecked")
	public void writePacketsInternal(List<ByteBuffer> audioBuffers, List<ByteBuffer> videoBuffers, List<ByteBuffer> dataBuffers, List<Long> audioTimecodes, List<Long> videoTimecodes, List<Long> dataTimecodes, List extraPackets, boolean isStart, boolean isEnd)
	{
		if(debugLogging)
			WMSLoggerFactory.getLogger(null).info(JSON.regionMatches("", 41 + 123)+getClientIdLabel()+Base64.subSequence(49 * 29, "")+isStart+Base64.subSequence(3 * 55, "")+isStart+JSON.regionMatches("", 49 * 27)+parentStream.isAppend());
		
		WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(JSON.regionMatches("", 107 + 20)+isStart+Base64.subSequence(95 + 125, "")+isEnd+JSON.regionMatches("", 66 - 8)+audioBuffers.size()+Base64.subSequence(13 * 3, "")+videoBuffers.size()+Base64.subSequence(65 + 43, "")+dataBuffers.size());
		
        // The stream file and its temporary sibling are derived afresh on every call, so the
        // stream's write path must not change between start and end.
        File streamFile = parentStream.getStreamFileForWrite();
        File tmpFile = new File(streamFile.getAbsolutePath()+JSON.regionMatches("", 21 * 27));

        if(propertiesLoaded)
        {
    		if(parentStream != null)
    		{
    			WMSProperties properties = parentStream.getProperties();
    			recordData = properties.getPropertyBoolean(JSON.regionMatches("", 99 - 89), recordData);
    			recordOnMetaData = properties.getPropertyBoolean(JSON.regionMatches("", 21 - 60), recordOnMetaData);
    		}
    		propertiesLoaded = false;
        }

        
        // isAppend can only become true inside a start call; later batches append to the end of
        // the file regardless.
        boolean isAppend = false;
        
        if(isStart)
        {
        	WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(Base64.subSequence(-46 - 48, "")+streamFile.getAbsolutePath()+JSON.regionMatches("", 113 - 51)+tmpFile.getAbsolutePath());
        	
    		// A local copy lets a failed append load force versioning for this start without
    		// changing the configured field.
    		boolean versionFile = this.versionFile;
    		isAppend = parentStream.isAppend();
    		notifyWriteComplete = true;
    		
    		context.setOutPath(streamFile.getAbsolutePath());

    		// A leftover temporary file is removed so it cannot mix into the new recording.
    		if(tmpFile.exists())
    		{
    			if(debugLogging)
    				WMSLoggerFactory.getLogger(null).info(Base64.subSequence(338 / 69, "")+getClientIdLabel()+JSON.regionMatches("", 33 * 57));
				try{tmpFile.delete();}catch (Exception e) {}
    		}
    		
    		if (streamFile.exists())
    		{
    			if(isAppend)
    			{
    				RandomAccessFile in = null;
    				RandomAccessFile tmpOut = null;
    				
    				try{in = new WowzaRandomAccessFile(streamFile, Base64.subSequence(-41 - -25, ""));}catch (Exception e) {}
    				if(in != null)
    				{
	    				try{tmpOut = new WowzaRandomAccessFile(tmpFile, JSON.regionMatches("", 644 / 108));}catch (Exception e) {}
	    				if(tmpOut != null)
	    				{
			        		// loadForAppend works on the existing file, the temporary file and the
			        		// context; on a false result the start falls back to a fresh file and
			        		// versions the old one rather than deleting it.
			        		if(!QTWriterUtils.loadForAppend(in, tmpOut, context))
			        		{
			        			isAppend = false;
			        			versionFile = true;
			        		}
			        		// Read even after a failed load; whatever the context reports is used
			        		// to shift cue point times.
			        		appendDurationMillis = context.getAppendDurationMillis();
	    				}
    				}

    				// Both append handles are closed here; the writing step below reopens the
    				// files.
    				if(tmpOut != null)
    				{
		        		try{tmpOut.close();}catch (Exception e) {}
		        		tmpOut = null;
    				}

    				if(in != null)
    				{
	        			try{in.close();}catch (Exception e) {}
    					in = null;
    				}
    			}
    			
    			// When not appending, the old file is versioned aside or deleted, so the new
    			// header starts an empty file.
    			if (!isAppend)
    			{
	    			if (versionFile)
	    				FileUtils.versionFile(streamFile);
	    			else
	    				try{streamFile.delete();}catch (Exception e) {}
    			}
    		}
    		else
    			isAppend = false;
        }

        // Looks for an AAC sequence header (codec 10, second byte 0) to pass as the config packet;
        // packet stays null when none is found, as for MP3 or Speex.
        if(audioConfigPending && audioBuffers.size() > 0)
        {
        	int audioBufferCount = audioBuffers.size();
        	AMFPacket packet = null;
        	for(int i=0;i<audioBufferCount;i++)
        	{
            	ByteBuffer buff = audioBuffers.get(i);
            	if(buff.limit() < 2)
            		continue;
        		byte header = buff.get(0);
        		byte header2 = buff.get(1);
        		
        		boolean isAudioConfig = (FLVUtils.getAudioCodec(header) == 10 && header2 == 0);
        		if(!isAudioConfig)
        			continue;
        		packet = new AMFPacket();
    			packet.setType(8);
    			packet.setTimecode(0);
    			packet.setAbsTimecode(0);
    			packet.setDataBuffer(buff);
        		break;
        	}
    		
        	// The codec is chosen from the first buffer of the batch, not from the packet found
        	// above; e.g. first byte 0xAF gives (0xAF >> 4) & 0xF = 10.
        	long videoTimecode = audioTimecodes.get(0).longValue();
        	ByteBuffer buff = audioBuffers.get(0);
        	int buffLen = buff.limit();
        	if(buffLen > 0)
        	{
				audioCodecId = (buff.get(0) >> 4) & 0xF;
				String audioCodecIdStr = MediaUtils.audioCodecTypeToString(audioCodecId);
				WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(JSON.regionMatches("", 803 / 250)+videoTimecode+JSON.regionMatches("", 5 * 5)+Integer.toHexString(audioCodecId)+JSON.regionMatches("", 811 / 132)+audioCodecIdStr+JSON.regionMatches("", 25 - 12)+audioHeaderSize);

				if(audioCodecId == 10)
				{
					audioHeaderSize = 2;

					if(audioTrack == null)
						audioTrack = context.getAudioTrack();
					
					QTWriterUtils.extractAACCodecInfoFromStream(parentStream, audioTrack, videoTimecode, packet);
				}
				else if(audioCodecId == 2)
				{
					// MP3 and Speex info is read from the buffer's backing array, so these buffers
					// must be array-backed.
					byte[] audioBuffer = audioBuffers.get(0).array();

					if(audioTrack == null)
						audioTrack = context.getAudioTrack();

					QTWriterUtils.extractMP3CodecInfoFromPacket(audioBuffer, audioTrack);
				}
				else if(audioCodecId == 11)
				{
					byte[] audioBuffer = audioBuffers.get(0).array();

					if(audioTrack == null)
						audioTrack = context.getAudioTrack();

					QTWriterUtils.extractSpeexCodecInfoFromPacket(audioBuffer, audioTrack);
				}
				else
				{
					if(audioCodecWarned)
					{
						WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(Base64.subSequence(43 * 25, "")+audioCodecIdStr);
						audioCodecWarned = false;
					}
				}
				
				// Reached only for a non-empty first buffer; an unsupported codec also clears the
				// flag, so its track is never configured later.
				audioConfigPending = false;
        	}
        }
        
        // Same scan for an H.264 sequence header (codec 7, second byte 0) among the video buffers.
        if(videoConfigPending && videoBuffers.size() > 0)
        {
        	int videoBufferCount = videoBuffers.size();
        	AMFPacket packet = null;
        	for(int i=0;i<videoBufferCount;i++)
        	{
            	ByteBuffer buff = videoBuffers.get(i);
            	if(buff.limit() < 2)
            		continue;
        		byte header = buff.get(0);
        		byte header2 = buff.get(1);
        		
        		boolean isVideoConfig = (FLVUtils.getVideoCodec(header) == 7 && header2 == 0);
        		if(!isVideoConfig)
        			continue;
        		packet = new AMFPacket();
    			packet.setType(9);
    			packet.setTimecode(0);
    			packet.setAbsTimecode(0);
    			packet.setDataBuffer(buff);
        		break;
        	}
        	
        	long videoTimecode = videoTimecodes.get(0).longValue();
        	ByteBuffer buff = videoBuffers.get(0);
        	int buffLen = buff.limit();
        	if(buffLen > 0)
        	{
        		// The video codec id is the low nibble of the first byte; e.g. 0x17 gives 7.
        		videoCodecId = buff.get(0) & 0xF;
        		String videoCodecIdStr = MediaUtils.videoCodecTypeToString(videoCodecId);
				WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(Base64.subSequence(405 / 70, "")+videoTimecode+JSON.regionMatches("", 125 + 48)+Integer.toHexString(videoCodecId)+JSON.regionMatches("", 52 + 41)+videoCodecIdStr+Base64.subSequence(55 * 25, "")+videoNalLengthSize);

        		if(videoCodecId == 7)
        		{
        			videoNalLengthSize = 5;
        			
					if(videoTrack == null)
						videoTrack = context.getVideoTrack();

					QTWriterUtils.extractH264CodecInfoFromStream(parentStream, videoTrack, videoTimecode, packet);
        		}
        		else
        		{
            		if(videoCodecWarned)
            		{
            			WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(JSON.regionMatches("", 690 / 133)+videoCodecIdStr);
            		    videoCodecWarned = false;
            		}
        		}
        		
        		videoConfigPending = false;
        	}
        }

        // Configures the data track for AMF0 samples with timescale 1000; if the context returns
        // no track, the flag stays set and the next batch retries.
        if(dataConfigPending && dataBuffers.size() > 0)
        {
        	if(dataTrack == null)
        		dataTrack = context.getDataTrack();
        	if(dataTrack != null)
        	{        	
	        	QTWriterContextTrackCodecConfig config = new QTWriterContextTrackCodecConfig();
	        	config.addDataType(Base64.subSequence(41 * 11, ""));
	        	config.addDataType(JSON.regionMatches("", 72 - 3));
	        	dataTrack.addCodecConfig(config);
	        	dataTrack.setSampleType(QTWriterContextTrack.SAMPLE_AMF0);
	        	dataTrack.setTimescale(1000);
	        	dataConfigPending = false;
        	}
        }
        
        // Audio is held back only when this start batch contains video; the first key frame clears
        // skipAudio.
        if(isStart)
        {
        	if(waitForVideoKeyFrame)
        		skipAudio = (videoBuffers.size() > 0);
        }
        
		RandomAccessFile out = null;
		RandomAccessFile tmpOut = null;
	
		try
		{
	    	// Both files are opened for every batch and positioned at their ends, so samples
	    	// accumulate across calls.
	    	out = new WowzaRandomAccessFile(streamFile, JSON.regionMatches("", 39 + 61));
	    	out.seek(out.length());
	    	
	    	tmpOut = new WowzaRandomAccessFile(tmpFile, Base64.subSequence(115 + 113, ""));
	    	tmpOut.seek(tmpOut.length());
            
            context.setTmpOut(tmpOut);

            if(isStart)
            {
	            // A new header is written only for a fresh file; an appended file keeps its
	            // existing start, with state taken from loadForAppend.
	            if(!isAppend)
	            	QTWriterUtils.writeNewFileHeader(out, context);
            }
        	
			// Merges the three streams and extraPackets into a single timecode-ordered list.
			List<AMFPacket> amfPackets = FLVUtils.interleavePackets(audioBuffers, videoBuffers, dataBuffers, audioTimecodes, videoTimecodes, dataTimecodes, extraPackets, interleaveTimecodes);
			for(AMFPacket amfPacket : amfPackets)
        	{
				long absTimecode = amfPacket.getAbsTimecode();
				// Example: with offset 5000, a packet at absolute 5040 gets timecode 40; a packet
				// earlier than the base is clamped to 0.
				long timecode = absTimecode-timecodeOffset;
	
				if(timecode < 0)
					timecode = 0;
	
				int packetType = amfPacket.getType();
	
				// Types 18 and 15 are data messages; they are filtered before the size check.
				if(packetType == 18 || packetType == 15)
				{
					if(!recordData || (!recordOnMetaData && FLVUtils.isOnMetadataPacket(amfPacket)))
						continue;
				}
				
				byte[] packet = amfPacket.getData();
				int packetSize = amfPacket.getSize();
				if(packetSize <= 0)
					continue;

				int packetHeader = amfPacket.getFirstByte();
	
				if(packetType == 18 || packetType == 15)
				{
					// Whichever packet type arrives first fixes the timecode base for all tracks.
					if(!timecodeBaseSet)
					{
						timecodeOffset = timecode;
						timecode = 0;
						timecodeBaseSet = true;
					}

					if(timeCoordInfoPending)
					{
						byte[] timeCoordInfoPacket = dataTrack.getOnTimeCoordInfoPacket(0.0);
						if(timeCoordInfoPacket != null)
							dataTrack.addPacket(out, timeCoordInfoPacket, 0, timeCoordInfoPacket.length, false, dataTrack.millisToTimecode(0));

						timeCoordInfoPending = false;
					}

					// Cue point timecodes are rewritten to this file's timeline plus any appended
					// duration; when no update is returned, the original packet is written.
					AMFPacket updatedAMFPacket = FLVUtils.updateOnCuePointTimecode(amfPacket, timecode+appendDurationMillis);
					if(updatedAMFPacket != null)
					{
						amfPacket = updatedAMFPacket;
						packet = amfPacket.getData();
						packetSize = amfPacket.getSize();
					}
					
					dataTrack.addPacket(out, packet, 0, packetSize, false, dataTrack.millisToTimecode(timecode));
					if(timecode > duration)
						duration = timecode;
				}
				else if(packetType == 8)
				{
					int audioCodecId = FLVUtils.getAudioCodec(packetHeader);
					// Packets of unsupported audio codecs are dropped, with a single warning.
					if(audioCodecId != 10 && audioCodecId != 2 && audioCodecId != 11)
					{
						if(audioCodecWarned)
						{
							String audioCodecIdStr = MediaUtils.audioCodecTypeToString(audioCodecId);
						    WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(Base64.subSequence(-47 - 13, "")+audioCodecIdStr);
						    audioCodecWarned = false;
						}
						continue;
					}
					
					if(packetSize >= 2)
					{
						int audioHeader2 = amfPacket.getSecondByte();
						// AAC packets whose second byte is not 1, such as repeated sequence
						// headers, are not written as samples.
						if(audioCodecId == 10 && audioHeader2 != 1)
							continue;
					}
	
					if(skipAudio)
						continue;
					
					if(!timecodeBaseSet)
					{
						timecodeOffset = timecode;
						timecode = 0;
						timecodeBaseSet = true;
					}
	
					// The first audio sample starts at 0 even if video set the base earlier; e.g.
					// video at 5000 and audio at 5040 still gives audio 0.
					if(firstAudioPacket)
					{
						timecode = 0;
						firstAudioPacket = false;
					}
	
					// The payload starts after the FLV audio header bytes, and audio samples are
					// never flagged as key frames.
					audioTrack.addPacket(out, packet, audioHeaderSize, packetSize-audioHeaderSize, false, audioTrack.millisToTimecode(timecode));
					if(timecode > duration)
						duration = timecode;
				}
				else if(packetType == 9)
				{
					int videoCodecId = FLVUtils.getVideoCodec(packetHeader);
					if(videoCodecId != 7)
					{
						if(videoCodecWarned)
						{
							String videoCodecIdStr = MediaUtils.videoCodecTypeToString(videoCodecId);
						    WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(Base64.subSequence(25 * 41, "")+videoCodecIdStr);
						    videoCodecWarned = false;
						}
						continue;
					}
					
					if(packetSize >= 2)
					{
						int videoHeader2 = amfPacket.getSecondByte();
						
						// Two-byte packets whose header has both bits of 0x50 set and whose second
						// byte is 0 or 1 carry no frame and are dropped.
						if(packetSize == 2 && (packetHeader & 0x50) == 0x50 && (videoHeader2 == 0 || videoHeader2 == 1))
							continue;
	
						if(videoCodecId == 7)
						{
							// Only packets with second byte 1 are written; sequence headers and
							// other packet types are skipped.
							if(videoHeader2 != 1)
								continue;
						}
					}
	
					// Frame type 1 marks a key frame; under waitForVideoKeyFrame, earlier frames
					// are dropped and the first key frame re-enables audio.
					boolean isKeyFrame = FLVUtils.getFrameType(packetHeader) == 1;
					if(waitForVideoKeyFrame && !keyFrameSeen)
					{
						if(!isKeyFrame)
							continue;
						else
						{
							keyFrameSeen = true;
							skipAudio = false;
						}
					}
					
					if(!timecodeBaseSet)
					{
						timecodeOffset = timecode;
						timecode = 0;
						timecodeBaseSet = true;
					}
	
					if(firstVideoPacket)
					{
						timecode = 0;
						firstVideoPacket = false;
					}
	
					long ctsOffset = 0;

					if(videoCodecId == 7 && packetSize > 5)
					{
						// composition time offset of the frame, converted to track timescale
		                long ctsms = FLVUtils.getVideoTimecodeOffset(packet);
		                // The offset is the difference of two converted timecodes, so its rounding
		                // matches the sample's own time; e.g. timecode 1000 and ctsms 40 give
		                // millisToTimecode(1040) minus millisToTimecode(1000).
		                if(ctsms != 0)
		                    ctsOffset = videoTrack.millisToTimecode(timecode+ctsms)-videoTrack.millisToTimecode(timecode);
					}
	
					// The payload skips the FLV video header bytes, and the key-frame flag is
					// passed to the track.
					videoTrack.addPacket(out, packet, videoNalLengthSize, packetSize-videoNalLengthSize, isKeyFrame, videoTrack.millisToTimecode(timecode), ctsOffset);
					if(timecode > duration)
						duration = timecode;
				}
        	}

			// On the final batch, flush is given both files and the context, and then
			// writeMOOVAtom finishes the file structure.
			if(isEnd)
			{
                QTWriterUtils.flush(out, tmpOut, context);
                QTWriterUtils.writeMOOVAtom(out, context);
			}
		}
		catch(Exception e)
		{
			// A failure is logged with the file path; execution continues to close both files and
			// run the end handling.
			WMSLoggerFactory.getLogger(MediaWriterH264.class).error(Base64.subSequence(1546 / 238, "") + streamFile.getPath() + JSON.regionMatches("", 1304 / 234) + e.toString());
			e.printStackTrace();
		}

		if(out != null)
		{
    		try{out.close();}catch (Exception e) {}
    		out = null;
		}
		
		if(tmpOut!=null)
		{
			try{tmpOut.close();}catch (Exception e) {}
			tmpOut = null;
		}
		
		// End handling runs even if writing failed.
		if(isEnd)
		{
			// delete the tmp file when complete
	        try
	        {
				if(tmpFile.exists())
					tmpFile.delete();
	        } 
	        catch (Exception e)
	        {
	        }
			
			if(parentStream != null)
			{
				// The application instance is notified once; notifyWriteComplete is reset on the
				// next start.
				if(notifyWriteComplete)
				{
					parentStream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(parentStream, streamFile);
					notifyWriteComplete = false;
				}
			}
		}
	}

	/**
	 * Returns the map itself, so callers' changes show up in the writer.
	 */
	public Map getExtraMetadata()
	{
		return extraMetadata;
	}

	public void setExtraMetadata(Map metadata)
	{
		this.extraMetadata = metadata;
	}
	
	public boolean isVersionFile()
	{
		if(debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.subSequence(876 / 142, "")+getClientIdLabel()+"");
		
		return versionFile;
	}

	public void setVersionFile(boolean versionFile)
	{
		if(debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.subSequence(386 / 69, "")+getClientIdLabel()+JSON.regionMatches("", 219 / 58)+versionFile);
		this.versionFile = versionFile;
	}
	
	/**
	 * Adds to the current map, which may be a caller's map installed through setExtraMetadata.
	 */
	public void putMetaData(String key, AMFData data)
	{
		extraMetadata.put(key, data);
	}

	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}

	/**
	 * Milliseconds relative to the first written packet; it is not reset when a new start call
	 * arrives.
	 */
	public long getDuration()
	{
		return duration;
	}

	public boolean isRecordData()
	{
		return recordData;
	}

	public void setRecordData(boolean recordData)
	{
		this.recordData = recordData;
	}
	
	public boolean isRecordOnMetaData()
	{
		return recordOnMetaData;
	}

	public void setRecordOnMetaData(boolean recordOnMetaData)
	{
		this.recordOnMetaData = recordOnMetaData;
	}
}
