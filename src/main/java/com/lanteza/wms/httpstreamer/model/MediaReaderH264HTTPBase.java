/*
 * Builds the packet list for one HTTP streaming chunk by walking a shared sample cursor over a
 * container's interleaved audio, video and data tracks. Each fill method first positions the
 * cursor, then loops sample by sample. For each sample it reads the bytes from videoFileStream,
 * either directly under a lock on that stream or queued through an optional read optimizer, puts a
 * small header in front and appends a MediaReaderH264Packet to chunk.packets. After the loop,
 * queued reads are flushed and only then do the post-passes run: PlayReady decryption, caption
 * insertion and MP3 timecode correction. The AAC and MP3 timing fields are instance state that
 * carries over from one call to the next, so packet timing stays continuous across chunks.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.IRandomAccessReadOptimizer;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.MediaReaderH264Cupertino;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.MediaReaderH264SmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.mediareader.h264.H264StreamPosition;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.stream.MediaReaderEncInfo;

import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Builds on MediaReaderH264's cursor, container, file streams and codec settings; insertCaptions
 * and initTimedTextOnOpen are empty hooks here.
 */
public class MediaReaderH264HTTPBase extends MediaReaderH264
{
	private final static Class<MediaReaderH264HTTPBase> selfClass = MediaReaderH264HTTPBase.class;
	private static final Object placeholderLock = Base64.subSequence(23 - 8, "");
	
	/**
	 * These two flags decide whether decryptPlayReady2 runs after a chunk is filled and which
	 * packet types it touches; audio needs the first flag, video the second.
	 */
	protected boolean isPlayReadyEncryptedAudio = false;
	protected boolean isPlayReadyEncryptedVideo = false;
	/**
	 * Cleared after the first missing-key warning, so that warning is logged at most once per
	 * reader instance.
	 */
	protected boolean playReadyReportKeyMissing = true;
	/**
	 * When true, every fill method queues its sample reads into buffers through an optimizer, and
	 * the buffers hold data only after flushReads.
	 */
	protected boolean optimizeFileReads = false;			// false (default) or true to optimize file reads 
	protected int optimizeFileReadsBufferSize = 0xC000;		// 48k default buffer size 
	protected boolean debugAACTimecodes = false;
	/**
	 * Stays at -1 until an AAC codec config decodes; timecode correction runs only while this is
	 * above zero.
	 */
	protected int aacAudioSampleRate = -1;
	protected int aacAudioSampleCount = -1;
	protected boolean debugMP3Timecodes = false;
	/**
	 * Filled once from the first MP3 frame header that syncs; after that the header is not decoded
	 * again.
	 */
	protected int mp3AudioSampleRate = -1;
	protected int mp3AudioSampleCount = -1;	
	protected int mp3AudioObjectType = -1;
	/**
	 * Allocated on first use and reused for every later header probe, together with mp3HeaderData.
	 */
	protected byte[] mp3HeaderBuf = null;
	protected MP3HeaderData mp3HeaderData = null;

	// Used for AAC only
	protected long lastAACSampleRate = -1;
	/**
	 * Running AAC position counted in samples at lastAACSampleRate, used to predict the next
	 * frame's start; -1 means no anchor yet.
	 */
	protected long lastAACTimecode = -1;

	// Used for MP3 only
	protected long lastMP3SampleRate = -1;
	/**
	 * Running MP3 position in samples at lastMP3SampleRate, the same role as lastAACTimecode but
	 * for updateMP3Timecodes2.
	 */
	protected long lastMP3Timecode = -1;

	/**
	 * Makes sure the AVCC record is decoded at most once; nalUnitLen keeps its default of 4 until
	 * that decode succeeds.
	 */
	private boolean codecConfigParsed = false;
	protected int nalUnitLen = 4;
	
	static long lastSampleMarker = -1;
	
	/**
	 * Decrypts the payloads of the chunk's packets in place, looking up per-sample IV and
	 * subsample layout from the matching audio or video track by each packet's sample number.
	 */
	protected void decryptPlayReady2(List<MediaReaderH264Packet> chunkPackets)
	{
		QTAtommoov moovAtom = container.getMoovAtom();
		QTAtomtrak mediaTrackAtomAudio = moovAtom.getAudioTrack(trackIndexAudio);
		QTAtomtrak mediaTrackAtomVideo = moovAtom.getVideoTrack(trackIndexVideo);

		MediaReaderEncInfo encInfo = getEncInfo();
		PlayReadyKeyInfo playReadyDecryptorKey = encInfo.getPlayReadyDecryptorKey();

		// Decryption needs encryption method 1 and a decryptor key; otherwise the packets are left
		// encrypted and the method returns.
		if (encInfo.getEncMethod() != 1 || playReadyDecryptorKey == null)
		{
			if (playReadyReportKeyMissing)
				WMSLoggerFactory.getLogger(MediaReaderH264HTTPBase.class).warn(Base64.subSequence(51*51, "")+super.stream.getContextStr()+JSON.regionMatches("", 237/51));

			playReadyReportKeyMissing = false;
			return;
		}

		// One decryptor for the whole chunk, set up once with the key; each packet then gets its
		// own IV.
		PlayReadyEncryptor encryptor = new PlayReadyEncryptor();
		encryptor.initDecrypt(playReadyDecryptorKey);

		for (MediaReaderH264Packet cp : chunkPackets)
		{
			int packetType = cp.getPacketType();
			long packetSample = cp.getSample();
			// Packets without a sample number have no track entry to look up, so they are skipped.
			if (packetSample < 0)
				continue;
			
			AMFPacket packet = cp.getPacket();

			if (packet == null)
				continue;
			
       		byte[]buf = packet.getData();
       		int bufOfs = cp.getDataOffset();
       		// The decrypted range runs from the end of the header to the end of the buffer, so the
       		// header bytes are never touched.
       		int	bufLen = buf.length-bufOfs;
            
       		// Audio packets are decrypted only if audio is flagged as encrypted and an audio track
       		// exists; the same rule applies to video below.
       		if (packetType == 8)
       		{
				if (isPlayReadyEncryptedAudio && mediaTrackAtomAudio!=null)
				{
					PlayReadySampleInfo playReadySampleInfo = mediaTrackAtomAudio.getPlayReadySampleInfo(metaFileStream, packetSample);
					if (playReadySampleInfo != null && playReadySampleInfo.iv != null)
					{
						// Start and stop wrap each packet, so no cipher state carries from one
						// sample to the next, and a sample with no IV stays as it is.
						encryptor.startDecrypt(playReadySampleInfo.iv);
						encryptor.decryptChunk(buf,bufOfs, bufLen, playReadySampleInfo.subSample);
						encryptor.stopDecrypt();
					}
				}	       			
       		}
       		else if (packetType == 9)
       		{
				if (isPlayReadyEncryptedVideo && mediaTrackAtomVideo!=null)
				{
					PlayReadySampleInfo playReadySampleInfo = mediaTrackAtomVideo.getPlayReadySampleInfo(metaFileStream, packetSample);
					if (playReadySampleInfo != null && playReadySampleInfo.iv != null)
					{
						encryptor.startDecrypt(playReadySampleInfo.iv);
						encryptor.decryptChunk(buf,bufOfs, bufLen, playReadySampleInfo.subSample);
						encryptor.stopDecrypt();
					}
				}	       			
       		}
        }
	}

	/**
	 * Refreshes the session's activity time with the current clock; the fill loops call this on
	 * every sample, and a null session is ignored.
	 */
	protected void touch(IHTTPStreamerSession httpSession)
	{
		if (httpSession != null)
			httpSession.touch(System.currentTimeMillis());
	}

	// Recalculates the alternate timecodes of MP3 audio packets from the sample rate in their MP3 frame header
	protected void updateMP3Timecodes2(List<MediaReaderH264Packet> chunkPackets, long timescale)
	{
    	// Only audio packets (type 8) with codec 2 that are at least 5 bytes long are changed;
    	// everything else keeps its alternate timecode.
    	for (MediaReaderH264Packet cp : chunkPackets)
        {
    		AMFPacket packet = cp.getPacket();

           	if (packet.getType() != 8)
           		continue;

           	if (cp.getCodec() != 2)
           		continue;
           	
           	// Five bytes are needed: the one-byte packet header followed by the four-byte MP3
           	// frame header copied below.
           	if (packet.getSize() < 5)
           		continue;
           	
           	if (mp3AudioSampleRate < 0)
           	{
           		if (mp3HeaderBuf == null)
           		{
           			mp3HeaderBuf = new byte[4];
           			mp3HeaderData = new MP3HeaderData();
           		}           		
           		
           		// Skips byte 0, the packet's own header byte, so the MP3 frame header starts at
           		// index 0 of mp3HeaderBuf.
           		System.arraycopy(packet.getData(), 1, mp3HeaderBuf, 0, 4);

           		int firstWord = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBuf, mp3HeaderData);
           		
           		// A zero result means no frame sync was found; the rate stays -1 and the next MP3
           		// packet is tried.
           		if (firstWord != 0)
           		{
           			MP3BufferedDecoder.decodeHeader(firstWord, 0, mp3HeaderData);
           			mp3AudioSampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
           			mp3AudioSampleCount = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
           			mp3AudioObjectType = MP3Utils.layerToObjectType(mp3HeaderData.h_layer);
           		}
           	}
           		
           	long timecode = cp.getTimecode();
           	long timecodeAlt = cp.getTimecodeAlt();
           	
       		// Correction runs only when the track timescale differs from the MP3 sample rate.
       		if (mp3AudioSampleRate > 0 && timescale != mp3AudioSampleRate)
       		{
	       		// The first packet, or a change of rate, re-anchors the running position. Example:
	       		// timecode 1000 at 44100 Hz gives an anchor of 44100 samples.
	       		if (lastMP3SampleRate == -1 || lastMP3SampleRate != mp3AudioSampleRate)
	       		{
	       			lastMP3SampleRate = mp3AudioSampleRate; 
	       			lastMP3Timecode = Math.round(timecode*lastMP3SampleRate/1000.0);
	       		}
	       		else
	       		{
	       			// Assume contiguous audio samples
	       			long nextTime = lastMP3Timecode + mp3AudioSampleCount;
	       			// Example at 44100 Hz with 1152 samples per frame: anchor 44100 gives nextTime
	       			// 45252, which rounds to 1026; a packet timecode of 1026 or 1027 counts as
	       			// contiguous.
	       			long nextTimecode = Math.round(nextTime*1000.0/lastMP3SampleRate);
	           		
	           		int deltaIs = (int) Math.abs(nextTimecode-timecode);
	       			if (debugMP3Timecodes)
	           			System.out.println(JSON.regionMatches("", 7*43)+deltaIs+Base64.subSequence(985/142, "") +nextTimecode+""+timecode+""+lastMP3SampleRate+""+timescale);
	       			
	       			if (deltaIs <= 1)
	       			{
	       				// The alternate timecode is set in 90 kHz units from the exact sample
	       				// count, which removes millisecond rounding drift.
	       				timecodeAlt = Math.round((nextTime*90000)/(double)lastMP3SampleRate);
	       				// save lastMP3Timecode for the next MP3 frame
	       				lastMP3Timecode = nextTime;
	           		}
	       			else
	       			{
	       				// A gap of more than one unit is treated as a discontinuity, so the anchor
	       				// is reset from this packet's own timecode.
	       				lastMP3Timecode = Math.round(timecode*lastMP3SampleRate/1000.0);
	           			if (debugMP3Timecodes)
	               			System.out.println(Base64.subSequence(7+11, "")+lastMP3Timecode);
	       			}       				
	       		}
       		}
       		
       		// Written back on every packet that gets this far, including packets where no
       		// correction applied (their value is unchanged).
       		cp.setTimecodeAlt(timecodeAlt);
        }
	}
	
	/**
	 * Fills a chunk in one of two modes. When sampleVideoStart is at least 0, the chunk is cut by
	 * video samples and includes audio, video and data. Otherwise the chunk is cut by time and
	 * only audio and data packets are added.
	 */
	protected void fillChunk(IHTTPStreamerSession httpSession, MediaReaderH264Chunk chunk)
	{
		IRandomAccessReadOptimizer randomAccessOptimizer = null;
		// The optimizer only queues reads; flushReads after the loop must come before anything
		// looks at packet payloads.
		if (optimizeFileReads)
		{
			randomAccessOptimizer = RandomAccessReaderFactory.createInstanceOptimizer(appInstance, randomAccessReadOptimizerClass, videoFileStream);
			randomAccessOptimizer.setBufferSize(optimizeFileReadsBufferSize);
			randomAccessOptimizer.setContextStr(Base64.subSequence(-18 - -53, "")+stream.getContextStr());
		}

        List<MediaReaderH264Packet> chunkPackets = chunk.packets;

        try
        {
	        long chunkTimecodeStart = chunk.timecodeStart;
	        long chunkTimecodeEnd = chunk.timecodeStart+chunk.timecodeDuration;
	        long sampleVideoStart = chunk.sampleVideoStart;
	        long sampleVideoStop = chunk.sampleVideoStop;
			boolean convertMP3Timecodes = false;
			
			// Video-driven mode: the chunk starts at a video sample, and the loop stops on
			// sampleVideoStop or on the chunk end time.
			if (sampleVideoStart >= 0)
			{
		        // The cursor is moved only when it isn't already on the start sample, so
		        // back-to-back chunks carry on from where the previous loop stopped.
		        if (cursor.getVideoSample() != sampleVideoStart)
		        {
		            // Converts the video start sample to milliseconds, then maps that time onto
		            // the audio and data tracks to find matching samples.
		            long timecodeVideo = cursor.videoSampleToTimecode(sampleVideoStart);
		            long timeMillisVideo = cursor.videoTimecodeToTimeMillis(timecodeVideo);
		            long timecodeAudio = cursor.audioTimeMillisToTimecode(timeMillisVideo);
		            long sampleAudio = cursor.audioTimecodeToSample(timecodeAudio);
		            
                    long timecodeData = cursor.dataTimeMillisToTimecode(timeMillisVideo);
                    long sampleData = cursor.dataTimecodeToSample(timecodeData);

                    // Steps the data sample forward at most 10 times until its time reaches the
                    // video time; if there is no valid next sample first, data is turned off with
                    // -1.
                    if (sampleData >= 0)
	                {
		    			for (int i=0; i<10; i++)
		    			{
		    				long newtimecodeData = cursor.dataSampleToTimecode(sampleData);
		    				long timeMillisData = cursor.dataTimecodeToTimeMillis(newtimecodeData);
		    				
		    				if (timeMillisData >= timeMillisVideo)
		    					break;
		    				
		    				if (!cursor.getDataSampleValid(sampleData+1))
		    				{
		    					sampleData = -1;
		    					break;
		    				}
		    				
		    				sampleData++;
		    			}
		    		}

                    touch(httpSession);
		            
                    // step audio forward one sample if it does not start after the video position
		            timecodeAudio = cursor.audioSampleToTimecode(sampleAudio);
		            // If the audio sample begins at or before the video time, it is advanced by
		            // one, when a next sample exists, so audio doesn't start before the video.
		            if (cursor.audioTimecodeToTimeMillis(timecodeAudio) <= timeMillisVideo)
		            {
		            	if (cursor.getAudioSampleValid(sampleAudio+1))
		            	{
		            		sampleAudio++;
		            		timecodeAudio = cursor.audioSampleToTimecode(sampleAudio);
		            	}
		            }
					
					H264StreamPosition streamPosition = new H264StreamPosition(sampleAudio, sampleVideoStart, sampleData);
					
					setStreamPosition(streamPosition);
					// The at-end flags are cleared after the jump, so that an earlier end of track
					// doesn't stop the loop at once.
					cursor.resetVideoAtEnd();
					cursor.resetAudioAtEnd();
		        }
		
		        boolean isFrameDone = false;
		        
                // Both start at -1, so every chunk begins with a codec config packet, and another
                // is added whenever a sample's description changes.
                long lastDescAudio = -1;
                long lastDescVideo = -1;
            	cursor.getAudioSample();
            	
            	long audioTimescale = cursor.getAudioTimescale();
				
				while(!isFrameDone)
		        {
					int packetType = cursor.getCurrentType();
			        byte[]buf = null;
			        int bufOfs = 0;

					long timeMillis = cursor.getTimeMillis();
					// The packet timecode uses a 90000-per-second scale, while timeMillis is used
					// for the absolute timecode.
					long timecode = cursor.getTimeScaled(90000);
					long sample = cursor.getSample();
					long descId = cursor.getSampleDesc();
					AMFPacket packet = null;

			        touch(httpSession);
					
		            // descOfs is the header length put in front of the payload: 1 byte by default,
		            // 2 for the codec 10 audio path, 5 for video.
		            int descOfs = 1;
		            int cttsOffset = 0;
		            int codec = -1;
		            
		            switch(packetType)
		        	{
			        	case 8:
			        	{
			        		codec = audioCodec;
			        		if (codec == 10)
			        		{
			        			if (lastDescAudio != descId)
			        			{
				        			lastDescAudio = descId;
				        			byte[] aacCodecConfig = getAudioCodecConfig(descId);
				        			if (aacCodecConfig != null)
				        			{
				        				// Config packet layout: byte 0xAF, byte 0, then the raw
				        				// AAC config; it is added ahead of the sample that
				        				// triggered it.
				        				packet = new AMFPacket(packetType, 0, aacCodecConfig.length+2);
				        				packet.setAbsTimecode(timeMillis);
				        				chunkPackets.add(new MediaReaderH264Packet(packet, timecode, codec, 2, true));
				        				buf = packet.getData();
				        				buf[bufOfs++] = (byte) 0xAF;
				        		        buf[bufOfs++] = (byte)0;	// AAC CodecConfigData flag  
				        		        System.arraycopy(aacCodecConfig, 0, buf,  bufOfs,  aacCodecConfig.length);
				        		        
										// The config's sample rate and frame sample count drive
										// the AAC timecode correction below.
										AACFrame f = AACUtils.decodeAACCodecConfig(aacCodecConfig, 0);
										if (f != null)
										{
											aacAudioSampleRate = f.getSampleRate();
											aacAudioSampleCount = f.getSampleCount();
										}
				        			}
			        			}
			        		}
	
			        		if (codec == 10)
			        		{
			        			descOfs++;			// add second header byte

			        			// Same contiguity correction as updateMP3Timecodes2, but inline
			        			// and applied to the 90 kHz timecode. It runs only when the track
			        			// timescale differs from the AAC rate.
			        			if (aacAudioSampleRate > 0 && audioTimescale != aacAudioSampleRate)
			        			{
				        			if (lastAACSampleRate == -1 || lastAACSampleRate != aacAudioSampleRate)
				        			{
				            			lastAACSampleRate = aacAudioSampleRate; 
				        				lastAACTimecode = Math.round(timeMillis*lastAACSampleRate/1000.0);
				        			}
				        			else
				        			{
				        				// Assume contiguous audio samples
				        				long nextTime = lastAACTimecode + aacAudioSampleCount;
					            		long nextTimecode = Math.round(nextTime*1000.0/lastAACSampleRate);
					            		
				                		int deltaIs = (int) Math.abs(nextTimecode-timeMillis);
				            			if (debugAACTimecodes)
					            			System.out.println(JSON.regionMatches("", 33+119)+deltaIs+JSON.regionMatches("", 1008/220) +nextTimecode+""+timeMillis+""+lastAACSampleRate);
				            			
				            			if (deltaIs <= 1)
				            			{
				                			// Example at 44100 Hz with 1024 samples: anchor 44100
				                			// gives nextTime 45124, about 1023 ms; if timeMillis
				                			// is 1023, timecode becomes round(45124*90000/44100) =
				                			// 92090.
				                			timecode = Math.round((nextTime*90000)/(double)lastAACSampleRate);
				                			// save lastAACtimecode for the next AAC frame
				                			lastAACTimecode = nextTime;
				                		}
				            			else
				            			{
				            				lastAACTimecode = Math.round(timeMillis*lastAACSampleRate/1000.0);
					            			if (debugAACTimecodes)
					            				System.out.println(Base64.subSequence(-4+32, "")+lastAACTimecode);
				            			}			        				
				        			}
			        			}
			        		}
			        		break;
			        	}
			        	case 9:
			        	{
		        			codec = videoCodec;
			        		if (lastDescVideo != descId)
			        		{
			        			lastDescVideo = descId;
			        			byte[] avccCodecConfig = getVideoCodecConfig(descId);
			        			if (avccCodecConfig != null)
			        			{
			        				// Video config packet: byte 0x17, four zero bytes, then the
			        				// AVCC record; the decode below reads it from offset 5.
			        				packet = new AMFPacket(packetType, 0, avccCodecConfig.length+5);
			        				packet.setAbsTimecode(timeMillis);
			        				chunkPackets.add(new MediaReaderH264Packet(packet, timecode, codec, 5, true));
			        				buf = packet.getData();
			        				buf[bufOfs++] = (byte) 0x17;
				        	        buf[bufOfs++] = 0;	// AVCC CodecConfigData flag  
				        	        buf[bufOfs++] = 0;
				        	        buf[bufOfs++] = 0;
				        	        buf[bufOfs++] = 0;
									System.arraycopy(avccCodecConfig, 0, buf,  bufOfs,  avccCodecConfig.length);

				        			if (!codecConfigParsed)
			        				{
										try
										{
											// Any failure to decode is swallowed, so the NAL
											// length keeps its current value and the decode is
											// tried again at the next config packet.
											H264CodecConfigInfo cci = H264Utils.decodeAVCC(packet.getData(), 5);
											if (cci != null)
											{
												nalUnitLen = cci.nalUnitLen;
												codecConfigParsed = true;
											}
										}
										catch (Exception ex)
										{
										}			        					
			        				}
			        			}				        			
			        		}

			        		descOfs += 4;	// descOfs=5
			        		// Composition offset in milliseconds, written later as a 24-bit value
			        		// in header bytes 2 to 4.
			        		cttsOffset = cursor.getCTTSMillis();

			        		break;
			        	}
			        	default:
			        		break;
		        	}
		            
			        // For audio-only chunks, video sample data is skipped; any video config packet
			        // made above has already been added.
			        if (!chunk.audioOnly || packetType != 9)
			        {
				        long offset = cursor.getFileLoc();
				        int sz = (int) cursor.getSize();
				
				        if (sz > 0)
				        {
					        boolean hasData = false;
					        // Data samples (types 18 and 15) are always read directly, never
					        // through the optimizer, because dataDataToAMF needs the bytes at
					        // once.
					        if (packetType == 18 || packetType == 15)
					        {
						        byte[] dataBuf = new byte[sz];
						
						        int bytesRead = 0;
						        synchronized(videoFileStream)
								{
							        videoFileStream.seek(offset);
							        bytesRead = videoFileStream.read(dataBuf, 0, sz);
						        }
						        
						        // A short read drops the sample without an error.
						        hasData = (sz == bytesRead);
						        if (hasData)
						        {
						        	QTAtomtrak mediaTrackAtom = container.getMoovAtom().getDataTrack(trackIndexData);
						            // The handler may return a rewritten buffer; null keeps the
						            // raw bytes.
						            byte[] newBuf = dataDataToAMFHandler.dataDataToAMF(cursor.getDataSample(),mediaTrackAtom,dataBuf,0, dataBuf.length);
						            if (newBuf != null)
						                dataBuf = newBuf;
						            
							        packet = new AMFPacket(packetType, 0, dataBuf.length);
							        packet.setAbsTimecode(timeMillis);
							        packet.setDataBuffer(dataBuf);
							        
						        }
					        }
					        else
					        {
						        packet = new AMFPacket(packetType, 0, sz + descOfs);
						        packet.setAbsTimecode(timeMillis);
						        buf = packet.getData();
		
								buf[0] = getFirstByte(cursor);
								
						        if (descOfs > 1)				
									buf[1] = 1;		// AAC or AVC raw 
		
						        if (descOfs > 2)				
						        {
						            // Big-endian 24-bit value; only the low 24 bits survive.
						            // Example: 66 ms is written as 0x00 0x00 0x42.
						            buf[2] = (byte) ((cttsOffset >> 16) & 0xff);
									buf[3] = (byte) ((cttsOffset >> 8) & 0xff);
									buf[4] = (byte) ((cttsOffset) & 0xff);
						        }
		
						        
						        if (randomAccessOptimizer != null)
						        {
						        	// With the optimizer, the read is assumed to succeed and the
						        	// packet is added now; its payload arrives at flushReads.
						        	hasData = true;
						        	randomAccessOptimizer.addRequest(offset, sz, buf, 0+descOfs);
						        }
						        else
						        {
									synchronized(videoFileStream)
									{
										videoFileStream.seek(offset);
										int bytesRead = videoFileStream.read(buf, 0+descOfs, sz);
										hasData = (sz == bytesRead);
									}
						        }
					        }
					        
					        if (hasData)
					        {
						        // Marks the chunk for the MP3 timecode pass after the loop.
						        if (packetType == 8 && audioCodec == 2)
						        	convertMP3Timecodes = true;
								
						        chunkPackets.add(new MediaReaderH264Packet(packet, timecode, codec, descOfs, sample, descId));
					        }
				        }
			        }

					// The cursor moves before the stop test, so the sample that triggers the stop
					// is left for the next chunk.
					cursor.moveNextSample();
					if (cursor.isAtEnd())
						break;
			
			        long videoSample = cursor.getVideoSample();
			        int currentType = cursor.getCurrentType();
			        
			        // A stop value of -2 ends the chunk on time past chunkTimecodeEnd. A value of
			        // 0 or more ends it at the first video sample at or beyond it. Any other value
			        // ends it only at the end of the track.
			        if (sampleVideoStop == -2)
			        {
			        	long cursorTimeMillis = cursor.getTimeMillis();
			        	if (cursorTimeMillis > chunkTimecodeEnd)
			        		isFrameDone = true;
			        }
			        else if (sampleVideoStop >= 0 && currentType == 9 && videoSample >= sampleVideoStop)
			        	isFrameDone = true;
		        }
		        
		        if (randomAccessOptimizer != null)
					randomAccessOptimizer.flushReads();
		        
		        // Runs after flushReads so that queued payloads are in place before they are
		        // decrypted.
		        if (isPlayReadyEncryptedAudio || isPlayReadyEncryptedVideo)
		        	decryptPlayReady2(chunkPackets);

		        if (captionsEnabled)
		        	insertCaptions(chunkPackets, chunk);

		        if (convertMP3Timecodes)
		        	updateMP3Timecodes2(chunkPackets, audioTimescale);
			}
			else
			{
				// Time-driven mode. A cursor at the end is rewound to sample 0 on all tracks,
				// which makes the reads loop the file.
				if (cursor.isAtEnd())
				{
					cursor.setDataSample(0);
					cursor.setAudioSample(0);
					cursor.setVideoSample(0);	
				}
				
				long streamTimeMillis = cursor.isAtEnd() ? 0 : cursor.getTimeMillis();
				long streamTimecode = cursor.isAtEnd() ? 0 : cursor.getTimeScaled(90000);
				// The audio position is reset when the stream time is before the chunk start or at
				// least half the target duration past it. Example: start 10000 with target 10000
				// accepts 10000 to 14999 ms.
				if (streamTimeMillis < chunkTimecodeStart || streamTimeMillis >= (chunkTimecodeStart+(chunk.chunkDurationTarget/2)))
				{
					long timecodeAudio = cursor.audioTimeMillisToTimecode(chunkTimecodeStart);
					long sampleAudio = cursor.audioTimecodeToSample(timecodeAudio);
				
					cursor.setAudioSample(sampleAudio);
				}
				
	            touch(httpSession);

				boolean isChunkDone = false;
				long lastDescAudio = -1;
				while(!isChunkDone)
				{
					int packetType = cursor.getCurrentType();

					long timeMillis = cursor.getTimeMillis();
					long timecode = cursor.getTimeScaled(90000);
					long sample = cursor.getSample();
					long descId = cursor.getSampleDesc();
					AMFPacket packet = null;

					touch(httpSession);

					boolean isValidPacket = false;
					int descOfs = 1;
					int cttsOffset = 0;
		            int codec = -1;
					
					switch(packetType)
					{
						// Audio here gets a config packet when the description changes, but no AAC
						// timecode correction.
						case 8:
							codec = audioCodec;
			        		if (codec == 10)
			        		{
			        			if (lastDescAudio != descId)
			        			{
				        			lastDescAudio = descId;
				        			byte[] aacCodecConfig = getAudioCodecConfig(descId);
				        			if (aacCodecConfig != null)
				        			{
				        				packet = new AMFPacket(packetType, 0, aacCodecConfig.length+2);
				        				packet.setAbsTimecode(timeMillis);
				        				chunkPackets.add(new MediaReaderH264Packet(packet, timecode, codec, 2, true));
				        				byte[] buf = packet.getData();
				        				int bufOfs = 0;
				        				buf[bufOfs++] = (byte) 0xAF;
				        		        buf[bufOfs++] = (byte)0;	// AAC CodecConfigData flag  
				        		        System.arraycopy(aacCodecConfig, 0, buf,  bufOfs,  aacCodecConfig.length);
				        			}
			        			}
			        		}
							
							isValidPacket = true;
							
							if (audioCodec == 10)
							{
								descOfs++;
								cttsOffset = 0;
							}
							
							break;
						// The sample already used as onMetadata is left out; any other data sample
						// is kept.
						case 18:
						case 15:
							if (onMetadataSample >= 0 && sample == onMetadataSample)
								isValidPacket = false;
							else
								isValidPacket = true;
							
							break;
					}
						
					// Video and any other types leave isValidPacket false, so this mode reads only
					// audio and data.
					if (isValidPacket)
					{
				        long offset = cursor.getFileLoc();
				        int packetPayloadSize = (int) cursor.getSize();

				        if (packetPayloadSize > 0)
				        {
				        	AMFPacket amfPacket = null;
				        	byte[] amfBuf = null;
				        	boolean hasData = false;
				            if (packetType == 18 || packetType == 15)
				            {
					            byte[] dataBuf = new byte[packetPayloadSize];
					
					            int bytesRead = 0;
					            synchronized(videoFileStream)
								{
					            	videoFileStream.seek(offset);
					            	bytesRead = videoFileStream.read(dataBuf, 0, packetPayloadSize);
								}
					            
					            hasData = (packetPayloadSize == bytesRead);
					            if (hasData)
					            {
						        	QTAtomtrak mediaTrackAtom = container.getMoovAtom().getDataTrack(trackIndexData);
						            byte[] newBuf = dataDataToAMFHandler.dataDataToAMF(cursor.getDataSample(),mediaTrackAtom,dataBuf,0, dataBuf.length);
						            if (newBuf != null)
						                dataBuf = newBuf;
					            	
					            	amfPacket = new AMFPacket(packetType, 0, dataBuf.length);
				        	        amfPacket.setAbsTimecode(timeMillis);
				        	        amfPacket.setDataBuffer(dataBuf);				        	        
					            }
				            }
				            else
				            {
				            	amfPacket = new AMFPacket(packetType, 0, packetPayloadSize + descOfs);
			        	        amfPacket.setAbsTimecode(timeMillis);
				            	amfBuf = amfPacket.getData();

				            	amfBuf[0] = getFirstByte(cursor);
				            	
				            	if (descOfs > 1)
					            	amfBuf[1] = 1;		// AAC raw
				            	
	        					if (descOfs > 2)				
	        					{
	        						amfBuf[2] = (byte) ((cttsOffset >> 16) & 0xff);
	        						amfBuf[3] = (byte) ((cttsOffset >> 8) & 0xff);
	        						amfBuf[4] = (byte) ((cttsOffset) & 0xff);
	        					}

	        					if (randomAccessOptimizer != null)
	        					{
	        						hasData = true;
	        						randomAccessOptimizer.addRequest(offset, packetPayloadSize, amfBuf, 0+descOfs);
	        					}
	        					else
	        					{
	        						synchronized(videoFileStream)
									{
	        							videoFileStream.seek(offset);
	        							int bytesRead = videoFileStream.read(amfBuf, descOfs, packetPayloadSize);
	        							hasData = (packetPayloadSize == bytesRead);
	        						}
	        					}
				            }
				        	
				            if (hasData)
				            	chunkPackets.add(new MediaReaderH264Packet(amfPacket, timecode, codec, descOfs, sample, descId));
				        }
					}

	        		cursor.moveNextSample();
	        		
	        		if (cursor.isAtEnd())
	        			break;
	        		
					// Ends once the cursor's time reaches the chunk end; the sample at that time
					// belongs to the next chunk.
					if (cursor.getTimeMillis() >= chunkTimecodeEnd)
						isChunkDone = true;
				}
				
				if (randomAccessOptimizer != null)
	    	        randomAccessOptimizer.flushReads();

				// Only audio is checked here because this mode adds no video packets.
				if (isPlayReadyEncryptedAudio)
					decryptPlayReady2(chunkPackets);
			}
		}
        catch(Exception e){
        	// On an exception the packets already added stay in chunk.packets, so the chunk may be
        	// partial.
        	WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(Base64.subSequence(28+2, "")+e.toString());
        	e.printStackTrace();
        }
	}
	
    /**
     * Fills an audio-only chunk from chunk.startSample, setting the video position to the matching
     * time. It stops at the end of audio, at endSample (unless -1), or at audio time past
     * endTimecode (when above 0).
     */
    public void fillChunkAudio(IHTTPStreamerSession httpSession,MediaReaderH264Chunk chunk) {
		IRandomAccessReadOptimizer randomAccessOptimizer = null;
		if (optimizeFileReads)
		{
			randomAccessOptimizer = RandomAccessReaderFactory.createInstanceOptimizer(appInstance, randomAccessReadOptimizerClass, videoFileStream);
			randomAccessOptimizer.setBufferSize(optimizeFileReadsBufferSize);
			randomAccessOptimizer.setContextStr(JSON.regionMatches("", 7 - -42)+stream.getContextStr());
		}
		
        List<MediaReaderH264Packet> chunkPackets = chunk.packets;
        
        try {
        	
        	// Reuses the reader's current position object, changing only the audio and video
        	// samples before applying it.
        	H264StreamPosition streamPosition = (H264StreamPosition)getStreamPosition();
        	streamPosition.setAudioSample(chunk.startSample);
			
        	long timecodeAudio = cursor.audioSampleToTimecode(chunk.startSample);
        	long timeMillisAudio = cursor.audioTimecodeToTimeMillis(timecodeAudio);
        	long timecodeVideo = cursor.videoTimeMillisToTimecode(timeMillisAudio);
        	long sampleVideo = cursor.videoTimecodeToSample(timecodeVideo);
        	long audioTimescale = cursor.getAudioTimescale();
        	
			streamPosition.setVideoSample(sampleVideo);
			
			setStreamPosition(streamPosition);
			
            boolean isChunkDone = false;
            
			long lastDescAudio = -1;
            // loop through the track samples
            
            while(!isChunkDone)
            {
                int currentType = cursor.getCurrentType();
                long sample = -1;
                // Once audio is exhausted the sample is -1, which ends the loop even if other
                // tracks still have samples.
                if (!cursor.isAtAudioEnd())
                	sample = cursor.getSample();

                if (sample < 0 || (currentType == 8 && chunk.endSample != -1 && sample >= chunk.endSample))
                {
                	break;
                }
                
                long timeMillis = cursor.getTimeMillis(); 
                long descId = cursor.getSampleDesc();

                touch(httpSession);

                AMFPacket packet = null;
                int codec = -1;
                int descOfs = 1;

                if(currentType == 8)
                {
                    codec = audioCodec;
	        		if (codec == 10)
	        		{
	        			if (lastDescAudio != descId)
	        			{
		        			lastDescAudio = descId;
		        			// The AAC config is decoded only for its rate and sample count; no
		        			// config packet is added to this chunk.
		        			byte[] aacCodecConfig = getAudioCodecConfig(descId);
		        			if (aacCodecConfig != null)
		        			{
								AACFrame f = AACUtils.decodeAACCodecConfig(aacCodecConfig, 0);
								if (f != null)
								{
									aacAudioSampleRate = f.getSampleRate();
									aacAudioSampleCount = f.getSampleCount();
								}
		        			}
	        			}
	        		}

	        		long sampleTimecodeAudio = cursor.audioSampleToTimecode(sample);
	        		// The audio timecode here is in the cursor's TimeSL units, not 90 kHz.
	        		timecodeAudio = cursor.audioTimecodeToTimeSL(sampleTimecodeAudio);
                    
                    if (codec == 10)
                    {
                    	descOfs++;
                    
	        			if (aacAudioSampleRate > 0 && audioTimescale != aacAudioSampleRate)
	        			{
		        			if (lastAACSampleRate == -1 || lastAACSampleRate != aacAudioSampleRate)
		        			{
		            			lastAACSampleRate = aacAudioSampleRate; 
		        				lastAACTimecode = Math.round(timeMillis*lastAACSampleRate/1000.0);
		        			}
		        			else
		        			{
		        				// Assume contiguous audio samples
		        				long nextTime = lastAACTimecode + aacAudioSampleCount;
		            			long nextTimecode = Math.round(nextTime*1000.0/lastAACSampleRate);
		            			
		                		int deltaIs = (int) Math.abs(nextTimecode-timeMillis);
		            			if (debugAACTimecodes)
		                			System.out.println(JSON.regionMatches("", 23 - -64)+deltaIs+JSON.regionMatches("", 451/146) +nextTimecode+""+timeMillis+""+lastAACSampleRate);
		            			
		            			if (deltaIs <= 1)
		            			{
		                			// Example at 44100 Hz: nextTime 45124 gives
		                			// 45124*10000000/44100 = 10232199 by integer division, which
		                			// is 1/10,000,000-second units.
		                			timecodeAudio = (nextTime*10000000)/lastAACSampleRate;
		                			// save lastAACtimecode for the next AAC frame
		                			lastAACTimecode = nextTime;
		                		}
		            			else
		            			{
		            				lastAACTimecode = Math.round(timeMillis*lastAACSampleRate/1000.0);
			            			if (debugAACTimecodes)
			                			System.out.println(JSON.regionMatches("", 125+114)+lastAACTimecode);
		            			}			        				
		        			}
	        			}
                    }

            		// The end test uses the corrected timecode, so an adjusted frame can decide
            		// where the chunk ends.
            		if (chunk.endTimecode > 0 && timecodeAudio > chunk.endTimecode)
            			break;
                    
	                long offset = cursor.getFileLoc();
	                int sz = (int) cursor.getSize();
	                
	                byte[] buf = null;
	                if (sz > 0)
	                {                	
	                	// Non-audio samples make no packet and are only stepped over.
	                	packet = new AMFPacket(currentType, 0, sz + descOfs);
		        		packet.setAbsTimecode(timeMillis);
	                	buf = packet.getData();
	                	
	                	buf[0] = getFirstByte(cursor);
	                	
	                	if (descOfs > 1)
	                		buf[1] = 1;		// AAC raw
	                	
			            if (randomAccessOptimizer != null)
			            	randomAccessOptimizer.addRequest(offset, sz, buf, 0+descOfs);
			            else
			            {
				            int bytesRead = 0;
					        synchronized(videoFileStream)
							{
					            videoFileStream.seek(offset);
					            bytesRead = videoFileStream.read(buf, 0+descOfs, sz);
				            }
					        
					        // A short direct read sets buf to null, which drops the packet; with
					        // the optimizer the packet is always kept.
					        if (bytesRead != sz)
					        	buf = null;
			            }
	                }
	                
	                if (buf != null)
		                chunkPackets.add(new MediaReaderH264Packet(packet, timecodeAudio, codec, descOfs, sample, descId));
                }
                
                cursor.moveNextSample();
    			if (cursor.isAtEnd())
    				break;
            }
            
	        if (randomAccessOptimizer != null)
    	        randomAccessOptimizer.flushReads();

	        if (isPlayReadyEncryptedAudio)
	        	decryptPlayReady2(chunkPackets);
        }
        catch(Exception e){
        	// Errors are logged and the packets added so far remain.
        	WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(Base64.subSequence(-57 - 6, "")+e.toString());
        }
    }

    /**
     * Fills a video-only chunk from chunk.startSample, setting audio to the matching time. It
     * stops at the end of video, at endSample (unless -1), or at video time past endTimecode (when
     * above 0).
     */
    public void fillChunkVideo(IHTTPStreamerSession httpSession,MediaReaderH264Chunk chunk) {
		IRandomAccessReadOptimizer randomAccessOptimizer = null;
		if (optimizeFileReads)
		{
			randomAccessOptimizer = RandomAccessReaderFactory.createInstanceOptimizer(appInstance, randomAccessReadOptimizerClass, videoFileStream);
			randomAccessOptimizer.setBufferSize(optimizeFileReadsBufferSize);
			randomAccessOptimizer.setContextStr(JSON.regionMatches("", 40 - -59)+stream.getContextStr());
		}
		
        List<MediaReaderH264Packet> chunkPackets = chunk.packets;

        try {
        	
        	H264StreamPosition streamPosition = (H264StreamPosition)getStreamPosition();
        	streamPosition.setVideoSample(chunk.startSample);
			
        	long timecodeVideo = cursor.videoSampleToTimecode(chunk.startSample);
        	long timeMillisVideo = cursor.videoTimecodeToTimeMillis(timecodeVideo);
        	long timeAudio = cursor.audioTimeMillisToTimecode(timeMillisVideo);
        	long sampleAudio = cursor.audioTimecodeToSample(timeAudio);

        	streamPosition.setAudioSample(sampleAudio);
			
			setStreamPosition(streamPosition);
			
            boolean isChunkDone = false;
            long lastDescVideo = -1;
            // loop through the track samples
            
            while(!isChunkDone)
            {
                int currentType = cursor.getCurrentType();
                long sample = -1;
                if (!cursor.isAtVideoEnd())
                	sample = cursor.getSample();

                if (sample < 0)
                	break;

                touch(httpSession);

                long descId = cursor.getSampleDesc();
                
                if (currentType == 9)
                {
	                if (chunk.endSample != -1 && sample >= chunk.endSample)
	            		break;
                }
                
                long timeMillis = cursor.getTimeMillis();

                AMFPacket packet = null;
                int codec = -1;
                int descOfs = 1;

                if(currentType == 9)
                {
                    codec = videoCodec;
                    
                    // Codec 7 gets a 5-byte header (first byte, a 1, and the 24-bit composition
                    // offset); other codecs get only the first byte.
                    if (codec == 7)
                    	descOfs += 4;
 
                    long videoSample = cursor.videoSampleToTimecode(sample);
                    cursor.videoTimecodeToTimeMillis(videoSample);
                    // Video time in TimeSL units, the same scale chunk.endTimecode is compared
                    // against.
                    timecodeVideo = cursor.videoTimecodeToTimeSL(videoSample);
                    
                    boolean isKeyFrame = cursor.isKeyFrame();
    		        int cttsOfs = cursor.getCTTSMillis();

            		if (chunk.endTimecode > 0 && timecodeVideo > chunk.endTimecode)
            			break;

            		byte keyframeFlag = isKeyFrame ?(byte)1 : (byte)2;

	                long offset = cursor.getFileLoc();
	                int sz = (int) cursor.getSize();	                
	                
	                byte[] buf = null;
	                if (sz > 0)
	                {
	                	packet = new AMFPacket(currentType, 0, sz + descOfs);
		        		packet.setAbsTimecode(timeMillis);
	                	buf = packet.getData();
	                	
			            if (randomAccessOptimizer != null)
			            	randomAccessOptimizer.addRequest(offset, sz, buf, 0+descOfs);
			            else
			            {
				            int bytesRead = 0;
					        synchronized(videoFileStream)
							{
					            videoFileStream.seek(offset);
					            bytesRead = videoFileStream.read(buf, 0+descOfs, sz);
				            }

					        if (bytesRead != sz)
					        	buf = null;
			            }
	                }
	                
	                // The header is written after the read is set up; queued reads fill only from
	                // descOfs on, so the header bytes are kept.
	                if (buf != null)
	                {
	                	buf[0] = getFirstByte(cursor);
	                	
	                	// write the packet type and cts
	                	if (descOfs > 1)
	                	{
	                		buf[1] = 1;
	                		if (descOfs > 2)
	                		{
	                			// Same 24-bit big-endian encoding as in fillChunk; only the low 24
	                			// bits of cttsOfs are kept.
	                			buf[2] = (byte) ((cttsOfs >> 16) & 0xff);
		                		buf[3] = (byte) ((cttsOfs >> 8) & 0xff);
		                		buf[4] = (byte) ((cttsOfs) & 0xff);
	                		}
	                	}

			            chunkPackets.add(new MediaReaderH264Packet(packet, timecodeVideo, codec, descOfs, sample, descId));
	                }
                }
                
                cursor.moveNextSample();
    			if (cursor.isAtEnd())
    				break;
            }
            
	        if (randomAccessOptimizer != null)
    	        randomAccessOptimizer.flushReads();

	        // Runs after flushReads, since optimized reads fill the payloads only then.
	        if (isPlayReadyEncryptedVideo)
	        	decryptPlayReady2(chunkPackets);
        }
        catch(Exception e){
        	WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(Base64.subSequence(775 / 210, "")+e.toString());
        }
    }


	/**
	 * Does nothing here; fillChunk calls it after decryption when captionsEnabled is set, passing
	 * the full packet list and chunk.
	 */
	protected void insertCaptions(List<MediaReaderH264Packet> chunkPackets, MediaReaderH264Chunk chunk)
	{
	}

	protected void initTimedTextOnOpen()
	{
	}
}
