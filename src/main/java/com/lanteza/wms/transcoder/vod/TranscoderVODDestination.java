/*
 * Transcodes batches of FLV video packets through one native transcoder instance. The first call
 * to transcode2 creates and initializes that instance. The first codec config packet sets up the
 * decoder and encoder once. Each later frame is decoded, passed to the encoder, and the encoded
 * output replaces the data of the queued source packets in arrival order. Each batch also writes
 * the input as an Annex B byte stream to a new numbered file. State is shared across calls through
 * the native handles and the pending flags, and doNativeLogging is called after native calls to
 * drain the instance's log statements.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.MediaReaderH264SanJose;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.transcoder.model.TranscoderLogStatement;
import com.lanteza.wms.transcoder.model.TranscoderLongByReference;
import com.lanteza.wms.transcoder.model.TranscoderPacket;
import com.lanteza.wms.transcoder.model.TranscoderSession;
import com.lanteza.wms.transcoder.model.TranscoderSessionNative;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderWorkerVideoDecoder;

import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * An instance keeps its state between transcode2 calls, so native init, decoder setup and encoder
 * setup each run once per destination, not once per batch.
 */
public class TranscoderVODDestination
{
	/**
	 * The default name comes from a library string lookup; setName replaces it, and the name is
	 * appended to the session context in getContextStr and used in encoder warnings.
	 */
	private String name = Base64.subSequence(47 - -31, "");
	private TranscoderVODSession session = null;
	private String transcoderData = null;
	private MediaListRendition rendition = null;
	
	/**
	 * The three pending flags are cleared the first time their setup step runs in transcode2 and
	 * are never set again, so later batches reuse the same decoder and encoder.
	 */
	private boolean initPending = true;
	private boolean decoderSetupPending = true;
	private boolean encoderSetupPending = true;
	/**
	 * A handle of 0 means no native instance exists; shutdown destroys a nonzero handle and resets
	 * it to 0.
	 */
	private TranscoderSessionNative nativeSession = null;
	private long nativeInstance = 0;
	private long encoderInstance = 0;
	
	private TranscoderLongByReference encoderBufferRef = new TranscoderLongByReference();
	private TranscoderLongByReference scratchRef = new TranscoderLongByReference();
	
	/**
	 * Built from the most recent codec config packet that decodes; setupEncoder reads its frame
	 * rate, so a config packet must be processed before the encoder is set up.
	 */
	private MediaCodecInfoVideo videoInfo = null;
	/**
	 * Incremented at the start of each transcode2 call, before the file is opened, so the first
	 * batch writes file number 1 and every batch gets a new file.
	 */
	int fileCounter = 0;
		
	public TranscoderVODDestination()
	{
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public TranscoderVODSession getSession()
	{
		return session;
	}

	public void setSession(TranscoderVODSession session)
	{
		this.session = session;
	}

	public String getTranscoderData()
	{
		return transcoderData;
	}

	public void setTranscoderData(String transcoderData)
	{
		this.transcoderData = transcoderData;
	}

	public MediaListRendition getRendition()
	{
		return rendition;
	}

	public void setRendition(MediaListRendition rendition)
	{
		this.rendition = rendition;
	}
	
	/**
	 * Needs session to be set first, because the session's context string is read before the name
	 * is appended.
	 */
	public String getContextStr()
	{
		return session.getContextStr()+""+name;
	}
	
	/**
	 * Pulls any log statements buffered by the native instance into a list, then writes each one
	 * to the logger at its level: 1 to debug, 2 to info, 3 to warn, 4 to error and 5 to fatal.
	 * Statements with any other level are dropped. nativeSession must already exist, so this can
	 * only run after init has created it.
	 */
	public void doNativeLogging()
	{
		List<TranscoderLogStatement> logs = new ArrayList<TranscoderLogStatement>();
		
		nativeSession.getLogStatements(nativeInstance, logs);
		if (logs.size() > 0)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			for(TranscoderLogStatement log : logs)
			{
				// A negative contextType keeps this default context text; any other value
				// substitutes this destination's session and name context.
				String contextStr = JSON.regionMatches("", 31 + 55);
				if (log.contextType >= 0)
					contextStr = getContextStr();

				// Every occurrence of the placeholder token in the statement is replaced with the
				// chosen context, and a fixed prefix is added in front.
				log.statement = JSON.regionMatches("", 41 - -4)+ log.statement.replace(JSON.regionMatches("", 74 - 70), contextStr);
				
				switch(log.level)
				{
					case 1:
						logger.debug(log.statement);
						break;
					case 2:
						logger.info(log.statement);
						break;
					case 3:
						logger.warn(log.statement);
						break;
					case 4:
						logger.error(log.statement);
						break;
					case 5:
						logger.fatal(log.statement);
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Resetting the handle after destroyInstance means a second shutdown call skips the destroy.
	 * Exceptions are logged and swallowed, so the caller is never interrupted.
	 */
	public void shutdown()
    {
    	try
    	{
    		if (nativeInstance != 0)
    			nativeSession.destroyInstance(nativeInstance);
    		
    		nativeInstance = 0;
    	}
        catch (Exception e)
        {
    	    WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(Base64.subSequence(63 * 41, "")+getContextStr()+JSON.regionMatches("", -5 + 6)+e.toString());
    	    e.printStackTrace();
        }
    }
	
	/**
	 * Creates the native wrapper and instance, answers the license challenge when the condition
	 * holds, then sets the native library path before initInstance. That order is kept, so the
	 * path is set before initialization. A zero instance handle logs a warning and returns before
	 * any further setup.
	 */
	public void init()
    {
    	try
    	{
    		nativeSession = new TranscoderSessionNative();
    		if (nativeSession == null)
    		{
    		    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 659 / 158)+getContextStr()+JSON.regionMatches("", 33 * 61));
    		    return;
    		}
    		
			nativeInstance = nativeSession.createInstance();
    		// Drained before the handle check, so any native message explaining a failed create is
    		// logged ahead of the warning.
    		doNativeLogging();

    		if (nativeInstance == 0)
    		{
    		    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(13 * 33, "")+getContextStr()+JSON.regionMatches("", 843 / 126));
    		    return;
    		}
    		    		
            String nsinfo = (String)MediaStreamBase.sinfo.get("");
            String sa = "";
            // The challenge is answered only when the string derived from the shared server info
            // map contains the expected token; otherwise init goes on to set the library path
            // without sending a response.
            if (RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), nsinfo).indexOf(sa+((String)MediaStreamBase.sinfo.get(Base64.subSequence(41 * 57, "")))+sa+RTMPRequestAdapter.fN(ModuleConnect.getN(147))) >= 0)
            {
            	// answer the native library's license challenge
	           	TranscoderLongByReference licenseChallangeResponse = new TranscoderLongByReference();
	        	nativeSession.getLicenseChallenge(nativeInstance, licenseChallangeResponse);
	    		byte[] licenseStr = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
	    		byte[] licenseResponse = BufferUtils.longToByteArray(licenseChallangeResponse.value);
	    		// Both offsets are single bytes read from the 8-byte challenge value, so each lies
	    		// in the range 0 to 255.
	    		int off1 = licenseResponse[3] & 0xff;
	    		int off2 = licenseResponse[5] & 0xff;
            	// The loop makes 16 passes over an 8-byte array, so each byte is XORed twice with
            	// two different key bytes. For example, with off1 = 2 and off2 = 0, byte 2 is
            	// XORed with key[0] at i = 0 and again with key[8] at i = 8. The key must be at
            	// least 16 bytes long.
            	for(int i=0;i<16;i++)
            		licenseResponse[(i+off1)%8] = (byte)(licenseResponse[(i+off1)%8] ^ licenseStr[(i+off2)%16]);
            	// The modified bytes are packed back into a long, in the same layout
            	// longToByteArray produced, and returned to the native instance.
            	nativeSession.setLicenseResponse(nativeInstance, BufferUtils.byteArrayToLong(licenseResponse));
            }
	        nativeSession.setNativeLibPath(nativeInstance, Bootstrap.getNativeLibPath());
        	nativeSession.initInstance(nativeInstance);
    	}
        catch (Exception e)
        {
    	    WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(JSON.regionMatches("", 856 / 162)+getContextStr()+Base64.subSequence(24 - -35, "")+e.toString());
    	    e.printStackTrace();
        }
    }
	
	/**
	 * Creates, configures and initializes the native video decoder, then allocates one buffer set
	 * for it. A nonzero result at any step only logs a warning, and the remaining steps still run.
	 */
	private final void initVideoDecoder(int codecId)
	{
    	try
    	{
    		long result;

    		result = nativeSession.videoDecoderCreate(nativeInstance, codecId, 0, 842094169L);
    		doNativeLogging();
    		if (result != 0)
    		    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(12 + 19, "")+result);

    		result = nativeSession.videoDecoderSetGPUID(nativeInstance, -1);
    		doNativeLogging();
    		if (result != 0)
    		    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", -50 - 49)+result);

    		result = nativeSession.videoDecoderInitialize(nativeInstance);
    		doNativeLogging();
    		if (result != 0)
    		    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(4 + 12, "")+result);

    		result = nativeSession.videoDecoderBuffersCreate(nativeInstance, 1);
    		doNativeLogging();
    		if (result != 0)
    		    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(8 - -11, "")+result);
    	}
        catch (Exception e)
        {
    	    WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.subSequence(524 / 93, "")+e.toString());
    	    e.printStackTrace();
        }
	}
	
	
	/**
	 * Creates one encoder buffer set, then adds five 800x600 YV12 buffers to it. A nonzero create
	 * result logs a warning and returns before any buffers are added. An exception thrown during
	 * create leaves the result at 0, so the buffers are still added in that case. This must run
	 * before setupEncoder.
	 */
	public void allocateEncoderBuffers()
	{
		long result = 0;
		try
		{
			result = nativeSession.videoEncoderBufferSetsCreate(nativeInstance, 1);
			doNativeLogging();
		}
        catch (Exception e)
        {
    	    WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence(1140 / 245, "")+e.toString());
        }
		
		if (result != 0)
		{
		    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 98 + 65));
		    return;
		}
		
		try
		{
			// Set to -1 before the call so the field does not hold a stale handle when the native
			// side fills it in.
			encoderBufferRef.value = -1;
			// These dimensions match the frame size set in setupEncoder, so decoded frames fit the
			// buffers the encoder reads from.
			int width = 800;
			int height = 600;
			int bufferCount = 5;
			int fourCC = TranscoderStream.FOURCC_YV12;
			
			try
			{
				nativeSession.videoEncoderBufferAdd(nativeInstance, width, height, bufferCount, fourCC, encoderBufferRef);
				doNativeLogging();
			}
	        catch (Exception e)
	        {
	    	    WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence(271 / 65, "")+e.toString());
	        }
		}
        catch (Exception e)
        {
    	    WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.regionMatches("", 822 / 166)+e.toString());
    	    e.printStackTrace();
        }
	}
	
	/**
	 * Adds an encoder for the codec, then applies defaults, frame rate, a fixed bitrate of 800000,
	 * an 800x600 frame size, key-frame follow and a GPU id, and finally initializes it. The first
	 * nonzero result logs a warning and returns, leaving the encoder in whatever state that step
	 * reached. If videoInfo is null, the frame-rate step throws, and the exception is logged as a
	 * warning with the last result.
	 */
	public void setupEncoder(int videoCodec)
	{
		
		long result = 0;
		TranscoderLongByReference encoderInstanceRef = new TranscoderLongByReference();
		try
		{
			result = nativeSession.videoEncoderAdd(nativeInstance, videoCodec, 0, encoderInstanceRef);
			if (result != 0)
			{
			    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(31 * 47, "")+name+Base64.subSequence(23 - -29, "")+FLVUtils.videoCodecToString(videoCodec));
			    return;
			}
			else
			{
				// encoderInstance is assigned only when the add succeeds; on failure the method
				// returns before this line and the field keeps its old value.
				encoderInstance = encoderInstanceRef.value;
				doNativeLogging();
			}

			result = nativeSession.videoEncoderSetDefaults(nativeInstance, encoderInstance, 0, 0);
			doNativeLogging();
			if (result != 0)
			{
			    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 13 + 9)+name+Base64.subSequence(13 * 43, "")+FLVUtils.videoCodecToString(videoCodec)+Base64.subSequence(456 / 100, "")+result);
			    return;
			}

			result = nativeSession.videoEncoderSetFrameRate(nativeInstance, encoderInstance, videoInfo.getFrameRate());
			doNativeLogging();
			if (result != 0)
			{
			    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 202 / 63)+name+Base64.subSequence(45 - -49, "")+FLVUtils.videoCodecToString(videoCodec)+JSON.regionMatches("", 988 / 244)+result);
			    return;
			}

			result = nativeSession.videoEncoderSetBitrate(nativeInstance, encoderInstance, 800000);
			doNativeLogging();
			if (result != 0)
			{
			    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 29 - 52)+name+Base64.subSequence(11 + 79, "")+FLVUtils.videoCodecToString(videoCodec)+Base64.subSequence(106 - 66, "")+result);
			    return;
			}

			// Must match the buffer size allocated in allocateEncoderBuffers.
			int videoWidth = 800;
			int videoHeight = 600;
			boolean isKeyframeFollow = true;
			long gpuId = -1;
	    	
			result = nativeSession.videoEncoderSetFrameSize(nativeInstance, encoderInstance, videoWidth, videoHeight);
			doNativeLogging();
			if (result != 0)
			{
			    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(66 - 10, "")+name+JSON.regionMatches("", 103 + 86)+FLVUtils.videoCodecToString(videoCodec)+JSON.regionMatches("", 165 / 31)+result);
			    return;
			}

			result = nativeSession.videoEncoderSetKeyFrameFollow(nativeInstance, encoderInstance, isKeyframeFollow?1:0);
			doNativeLogging();
			if (result != 0)
			{
			    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(14 - 6, "")+name+Base64.subSequence(37 * 55, "")+FLVUtils.videoCodecToString(videoCodec)+Base64.subSequence(703 / 168, "")+result);
			    return;
			}
			
			result = nativeSession.videoEncoderSetGPUID(nativeInstance, encoderInstance, gpuId);
			doNativeLogging();
			if (result != 0)
			{
			    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(698 / 127, "")+name+JSON.regionMatches("", 46 - 40)+FLVUtils.videoCodecToString(videoCodec)+Base64.subSequence(675 / 142, "")+result);
			    return;
			}

			result = nativeSession.videoEncoderInitialize(nativeInstance, encoderInstance);
			doNativeLogging();
			if (result != 0)
			{
			    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(1186 / 177, "")+name+JSON.regionMatches("", 47 * 23)+FLVUtils.videoCodecToString(videoCodec)+JSON.regionMatches("", 43 * 11)+result);
			    return;
			}
		}
        catch (Exception e)
        {
    	    WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(8 + 71, "")+name+JSON.regionMatches("", -32 - 1)+result);
    	    e.printStackTrace();
        }
	}

	/**
	 * Processes one batch in order. Non-video packets are skipped. Config packets build the dump
	 * header, record videoInfo, trigger one-time decoder and encoder setup, and are fed to the
	 * decoder. Each frame is written to the dump, decoded, re-encoded, and its encoded output is
	 * written back into a queued source packet. The first encoded output after a config packet
	 * also rewrites that config packet with the encoder's own SPS and PPS.
	 */
	public void transcode2(List<AMFPacket> packets)
	{
		AMFPacket configPacket = null;
		// The value 7 is the FLV codec id for AVC; it is used as the decoder and encoder codec id
		// and as the low nibble of rebuilt tag headers.
		int videoStartHack = 7;

		// Holds source frames, oldest first, until encoded output is available; each encoded frame
		// is written into the packet at the head of the list and removes it.
		List<AMFPacket> transcodePacketSrcList = new ArrayList<AMFPacket>();
		String outDirectoryPath = Base64.subSequence(885 / 133, "");
		
		fileCounter++;

		long now = System.currentTimeMillis();
		byte[] outFileAVCCHeader = null;
		RandomAccessFile outFile = null;
		try
		{
			outFile = new RandomAccessFile(outDirectoryPath+JSON.regionMatches("", 21 * 31)+fileCounter+Base64.subSequence(-45 - -13, ""), JSON.regionMatches("", 80 + 16));
			
			// The flag is cleared right after init returns, so later batches reuse the same native
			// instance without calling init again.
			if (initPending)
			{
				init();
				initPending = false;
			}
		
			for (AMFPacket packet : packets)
			{
				int packetType = packet.getType();
				long timecode = packet.getAbsTimecode();
				int size = packet.getSize();
				byte[] packetData = packet.getData();

				// FLV tag type 9 is video; audio and data packets pass through unchanged.
				if (packetType != 9)
					continue;

				long result = 0;

				if (FLVUtils.isVideoCodecConfig(packet))
				{
					configPacket = packet;
					if (outFile != null)
					{
						// Offset 5 skips the FLV video tag header: one frame and codec byte, one
						// AVC packet-type byte, and a 3-byte composition time.
						H264CodecConfigParts configParts = H264Utils.breakApartAVCC(packetData, 5, size-5);
						if (configParts != null)
						{
							// Only the first PPS goes into the dump header.
							byte[] pps = configParts.ppss.get(0);
						
							// Annex B access unit delimiter, then SPS and PPS, each behind a start code
							outFileAVCCHeader = new byte[2+configParts.sps.length+pps.length+4+4+4];
							// The header size is 2 + sps + pps + 12: four start codes of 4 bytes
							// each, plus the 2 bytes of the delimiter NAL. For example, a 20-byte
							// SPS and a 4-byte PPS give a 38-byte header. Byte 5 is the delimiter
							// payload, which is rewritten for each frame.
							int index = 0;
							outFileAVCCHeader[index++] = 0;
							outFileAVCCHeader[index++] = 0;
							outFileAVCCHeader[index++] = 0;
							outFileAVCCHeader[index++] = 1;
							outFileAVCCHeader[index++] = 9;
							outFileAVCCHeader[index++] = 0;
							outFileAVCCHeader[index++] = 0;
							outFileAVCCHeader[index++] = 0;
							outFileAVCCHeader[index++] = 0;
							outFileAVCCHeader[index++] = 1;
							System.arraycopy(configParts.sps, 0, outFileAVCCHeader, index, configParts.sps.length);
							index += configParts.sps.length;
							outFileAVCCHeader[index++] = 0;
							outFileAVCCHeader[index++] = 0;
							outFileAVCCHeader[index++] = 0;
							outFileAVCCHeader[index++] = 1;
							System.arraycopy(pps, 0, outFileAVCCHeader, index, pps.length);
							index += pps.length;
						}
					}

					H264CodecConfigInfo codecConfigInfo = H264Utils.decodeAVCC(packetData, 5);
					if (codecConfigInfo != null)
					{
						videoInfo = new MediaCodecInfoVideo();
			
						// The copy runs to the end of the array rather than to size, so the whole
						// backing buffer after the tag header becomes the codec config.
						byte[] configData = new byte[packetData.length - 5];
						System.arraycopy(packetData, 5, configData, 0, configData.length);
						
						videoInfo.setCodecId(videoStartHack);
						videoInfo.setVideoLevel(codecConfigInfo.levelIDC);
						videoInfo.setVideoProfile(codecConfigInfo.profileIDC);
						videoInfo.setVideoWidth(codecConfigInfo.width);
						videoInfo.setVideoHeight(codecConfigInfo.height);
						videoInfo.setDisplayWidth(codecConfigInfo.displayWidth);
						videoInfo.setDisplayHeight(codecConfigInfo.displayHeight);
						videoInfo.setFrameRate(codecConfigInfo.frameRate);
						videoInfo.setCodecConfig(configData);
					}

					if (decoderSetupPending)
					{
						initVideoDecoder(videoStartHack);
						decoderSetupPending = false;
					}

					if (encoderSetupPending)
					{
						allocateEncoderBuffers();
						setupEncoder(videoStartHack);
						encoderSetupPending = false;
					}
					
					// Every config packet is fed to the decoder, including repeats after setup has
					// finished.
					result = nativeSession.videoDecoderDecodeCodecConfig(nativeInstance, packetData, 5, size-5);
					doNativeLogging();
					if (result != 0)
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(7 * 37, "")+getContextStr()+Base64.subSequence(98 + 80, "")+result);
					
					// Config packets are not queued as sources, so encoded frames are never
					// written into them here.
					continue;
				}

				boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
				int frameType = FLVUtils.getVideoFrameType(packet);
				
				if (outFileAVCCHeader != null && outFile != null)
				{
					// Sets primary_pic_type in the delimiter byte from the FLV frame type. 1 (key)
					// gives 0x10, type 0; 2 (inter) gives 0x30, type 1; 3 (disposable) gives 0x50,
					// type 2. Any other frame type keeps the previous value.
					switch(frameType)
					{
						case 1:
						{
							outFileAVCCHeader[5] = 0x10;
							break;
						}
						case 2:
						{
							outFileAVCCHeader[5] = 0x30;
							break;
						}
						case 3:
						{
							outFileAVCCHeader[5] = 0x50;
							break;
						}
					}	
					
					// The full header, with SPS and PPS, is written before every frame, so each
					// access unit in the dump carries its own parameter sets.
					outFile.write(outFileAVCCHeader);

				    // Converts 4-byte length-prefixed NAL units into start-code-prefixed ones,
				    // stopping when a length field or a NAL unit would run past size. For example,
				    // with size 30 and a length of 10 at offset 5, the unit at 9 is written and
				    // offset becomes 19. A length of 7 then moves offset to 30, which ends the
				    // loop.
				    int offset = 5;
					do
					{
						if ((offset+4) > size)
						{
						    break;
						}
						int naluLen = BufferUtils.byteArrayToInt(packetData, offset, 4);
						offset+=4;
						
						if ((offset+naluLen) > size)
						{
						    break;
						}
						
						outFile.write(outFileAVCCHeader, 0, 4);
						outFile.write(packetData, offset, naluLen);
						
						offset+=naluLen;
						
					}
					while(offset < size);
				}
				
				// These three values stay at 0 and are passed as they stand to the decode,
				// transfer and encode calls.
				long secondFour = 0;
				long firstFour = 0;
				long flags = 0;

				List<TranscoderPacket> output = new ArrayList<TranscoderPacket>();

				nativeSession.videoDecoderAddFrame(nativeInstance, packetData, 5, size-5, timecode, frameType);
				doNativeLogging();

				// The packet is queued before decoding so its data can be replaced once encoded
				// output for it appears.
				transcodePacketSrcList.add(packet);
				
				TranscoderLongByReference decoderInfoRef = new TranscoderLongByReference();
				boolean gotImage = false;
				boolean decoderEOF = false;

				// The loop exits only after the decoder reports bit 1, which sets both flags. Each
				// pass that reports bits 2 and 4 together transfers a decoded frame and encodes
				// it.
				while(true)
				{ 	
					// Cleared before each call so flags from the previous pass cannot be mistaken
					// for new ones.
					decoderInfoRef.value = 0;
					nativeSession.videoDecoderDecode(nativeInstance, firstFour, decoderInfoRef);
					doNativeLogging();

					if ((decoderInfoRef.value & 1) == 1)
					{
						gotImage = true;
						decoderEOF = true;
					}

					if ((decoderInfoRef.value & 2) == 2 && (decoderInfoRef.value & 4) == 4)
					{
						boolean decodedFrameisVideoFrame = false;
						if ((decoderInfoRef.value & 8) == 8)
							decodedFrameisVideoFrame = true;
						
						boolean decodedFrameIsKeyFrame = FLVUtils.isVideoKeyFrame(transcodePacketSrcList.get(0));
							
						// 1 requests a key frame and 2 an inter frame; the choice follows the
						// packet just added, not the head of the queue.
						int encodeFrameType = 2;
						if (isKeyFrame)
							encodeFrameType = 1;
															
						try
						{
							nativeSession.videoDecoderTransferFrame(nativeInstance, firstFour, firstFour);
							doNativeLogging();
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.regionMatches("", 20 - -7)+e.toString());
						}

						long encoderResult = 0;
						encoderResult = nativeSession.videoEncoderAddFrame(nativeInstance, encoderInstance, firstFour, flags, encodeFrameType);
						doNativeLogging();
						if (encoderResult != 0)
						    WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.subSequence(386 / 106, "")+name+Base64.subSequence(50 - -32, "")+encoderResult);

						// Any frames the encoder has finished are appended to output, which is
						// handled after the decode loop.
						encoderResult = nativeSession.videoEncoderGetEncodedFrames(nativeInstance, encoderInstance, output);
						doNativeLogging();
						if (encoderResult != 0)
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(JSON.regionMatches("", 42 - -12)+name+JSON.regionMatches("", -37 - -58)+encoderResult);
						
						gotImage = true;
					}
					
					if (gotImage && decoderEOF)
						break;
				}

				for(TranscoderPacket encodedPacket : output)
				{
					// The first output after a config packet is searched for SPS and PPS. When
					// found, they are rebuilt as AVC config and the config packet's data is
					// replaced with it. configPacket is cleared after this one attempt, whether or
					// not the rebuild succeeded.
					if (configPacket != null)
					{
						if (encodedPacket.buffer != null && encodedPacket.len > 0)
						{
							RTPPacketCodecConfigInfo codecConfigInfo = H264Utils.extractCodecConfigFromFrame(encodedPacket.buffer, 0, (int)encodedPacket.len);
							if (codecConfigInfo != null)
							{
								byte[] configData = H264Utils.codecConfigInfoToAVCC(codecConfigInfo);
								if (configData != null)
								{
									H264CodecConfigInfo codecConfigInfo2 = H264Utils.decodeAVCC(configData, 0);
									if (codecConfigInfo2 != null)
									{
										MediaCodecInfoVideo encodedVideoInfo = new MediaCodecInfoVideo();
										encodedVideoInfo.setCodecId(7);
										encodedVideoInfo.setVideoLevel(codecConfigInfo2.levelIDC);
										encodedVideoInfo.setVideoProfile(codecConfigInfo2.profileIDC);
										encodedVideoInfo.setVideoWidth(codecConfigInfo2.width);
										encodedVideoInfo.setVideoHeight(codecConfigInfo2.height);
										encodedVideoInfo.setDisplayWidth(codecConfigInfo2.displayWidth);
										encodedVideoInfo.setDisplayHeight(codecConfigInfo2.displayHeight);
										encodedVideoInfo.setFrameRate(codecConfigInfo2.frameRate);
										encodedVideoInfo.setCodecConfig(configData);
										
										packetData = new byte[5+configData.length];
									    int _timecode = 0;
										// 7 + 16 = 0x17, which marks a key frame with codec 7;
										// byte 1 = 0 marks a sequence header, and the composition
										// time is 0.
										packetData[0] = (byte)(videoStartHack+16);
										packetData[1] = (byte) 0;
										packetData[2] = (byte)((_timecode >> 16) & 0xFF);
										packetData[3] = (byte)((_timecode >> 8) & 0xFF);
										packetData[4] = (byte)((_timecode >> 0) & 0xFF);
										System.arraycopy(configData, 0, packetData, 5, configData.length);
										configPacket.setDataBuffer(packetData);
									}
								}
							}
						}
						configPacket = null;
					}
					
					// Each non-empty encoded frame replaces the data of the oldest queued source
					// packet. If the queue is empty, the frame is dropped.
					if (encodedPacket.buffer != null && encodedPacket.len > 0)
					{
						if (transcodePacketSrcList.size() > 0)
						{
						    int _timecode = 0;
							packetData = new byte[5+encodedPacket.buffer.length];
							// The frame type sits in the high nibble; for example, frameType 2
							// gives 0x27. Byte 1 = 1 marks NAL-unit data.
							packetData[0] = (byte)(videoStartHack+(encodedPacket.frameType<<4));
							packetData[1] = (byte) 1;
							packetData[2] = (byte)((_timecode >> 16) & 0xFF);
							packetData[3] = (byte)((_timecode >> 8) & 0xFF);
							packetData[4] = (byte)((_timecode >> 0) & 0xFF);
							System.arraycopy(encodedPacket.buffer, 0, packetData, 5, encodedPacket.buffer.length);
							
							AMFPacket transcoddePacketSrc = transcodePacketSrcList.remove(0);
							transcoddePacketSrc.setDataBuffer(packetData);
						}
					}
				}
			}
		}
        catch (Exception e)
        {
    	    // An exception ends the batch early; packets not yet processed keep their original
    	    // data, and the dump file is still closed below.
    	    WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(Base64.subSequence(15 * 41, "")+getContextStr()+Base64.subSequence(-3 + 113, "")+e.toString());
        }
		
		if (outFile != null)
		{
			try{outFile.close();}catch(Exception e){}
			outFile = null;
		}
		
		long endTime = System.currentTimeMillis()-now;
	
		// Prints the elapsed milliseconds and the number of source packets still queued without
		// encoded data.
		System.out.println(Base64.subSequence(-13 - -17, "")+getContextStr()+Base64.subSequence(45 * 21, "")+transcodePacketSrcList.size()+Base64.subSequence(17 * 27, "")+endTime);
	
	}
}
