package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Buffers decoded audio frames and pass-through packets in arrival order, encodes the decoded ones
 * through the native session and hands every result to the packet sorter or straight to the
 * publisher.
 */
public class TranscoderWorkerAudioEncoder extends TranscoderWorkerBase
{
	private String destinationName = null;
	private TranscoderStreamDestinationAudio audioDestination = null;
	private TranscoderSessionAudio sessionAudio = null;
	private TranscoderSessionDestination sessionDestination = null;
	private TranscoderVideoFrameSize videoFrameSize = null;
	private TranscoderWorkerAudioDecoder audioDecoderWorker = null;
	/**
	 * Native encoder id. It stays -1 until setupEncoder gets a handle back from audioEncoderAdd
	 * with status 0.
	 */
	private long encoderHandle = -1;
	/**
	 * FIFO queue of work holders. It is read and written only while holding lock, which init takes
	 * from the session audio.
	 */
	private List<TranscoderEncodeFrameHolder> pendingFrames = new LinkedList<TranscoderEncodeFrameHolder>();
	private boolean passThrough = false;
	private boolean disabled = false;
	private int codecId = -1;
	/**
	 * Codec headers joined in the layout built by initializeEncoder. It stays null when
	 * pass-through, disabled, a native step failed or the encoder returned no header bytes.
	 */
	private byte[] audioPrivateData = null;
	private int channels = 0;
	private int sampleRate = 0;
	private TranscoderSessionAudioEncode sessionAudioEncode = null;
	/**
	 * Cleared after the first non-config pass-through packet, so the MP3 layer check runs at most
	 * once.
	 */
	private boolean awaitingFirstFrame = true;
	private ITranscoderWorkerSorterSender sorterSender = null;
	
	public TranscoderWorkerAudioEncoder()
	{
		super();
	}
	
	/**
	 * Reads everything keyed by the destination name from the session: the session destination,
	 * the sorter sender and the per-destination encode entry. Callers must call super.init first
	 * so that transcodingSession is set.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationAudio audioDestination)
	{
	   	super.init(liveStreamTranscoder);
    	this.destinationName = audioDestination.getDestination().getName();
		sessionAudio = transcodingSession.getSessionAudio();
		sessionDestination = transcodingSession.getSessionDestination(destinationName);
		sorterSender = transcodingSession.getSortAdderWorker(destinationName);
		
    	// Uses the session audio lock rather than a private one, so the queue shares its guard
    	// with other users of that lock.
    	lock = sessionAudio.getLock();
    	this.passThrough = audioDestination.isPassThrough();
    	this.disabled = audioDestination.isDisable();
    	this.audioDestination = audioDestination;
    	audioDecoderWorker = transcodingSession.getAudioDecoderWorker();
    	codecId = audioDestination.getCodec();
    	sessionAudioEncode = sessionAudio.getEncode(destinationName);
    }

	/**
	 * Encoder setup sequence. The sample rate, channels, quality, bitrate and initialize calls
	 * each stop the method on a non-zero status, and then no private data is produced. Failures
	 * while setting extra parameters only log a warning and setup carries on. Uses the
	 * encoderHandle obtained in setupEncoder.
	 */
	public void initializeEncoder(int channels, int sampleRate)
    {
    	long nativeStatus = 0;
     	try 
    	{
    		// initialize encoder
    		this.channels = channels;
    		this.sampleRate = sampleRate;
    		if (audioDestination.isPassThrough() || audioDestination.isDisable())
    			return;
        	
    		long sampleRateStatus = nativeSession.audioEncoderSetSampleRate(nativeObj, encoderHandle, sampleRate);
    		doNativeLogging();
    		if (sampleRateStatus != 0)
    		{
    			// Logs a warning with the destination name and the native status, then leaves the
    			// encoder uninitialized.
    			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(380 / 68, "") + destinationName + JSON.regionMatches("", 119 + 94) + sampleRateStatus);
    			return;
    		}

    	  	long channelsStatus = nativeSession.audioEncoderSetChannels(nativeObj, encoderHandle, channels);
    	  	doNativeLogging();
    		if (channelsStatus != 0)
    		{
    			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(62 - 40, "") + destinationName + JSON.regionMatches("", 31 * 49) + channelsStatus);
    			return;
    		}

    		// Quality is always requested at 1.0; the bitrate comes from the destination settings.
    		long qualityStatus = nativeSession.audioEncoderSetQuality(nativeObj, encoderHandle, 1.0);
    	  	doNativeLogging();
    		if (qualityStatus != 0)
    		{
    			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", -44 - -12) + destinationName + Base64.subSequence(141 / 45, "") + qualityStatus);
    			return;
    		}
    		
    	  	long bitrateStatus = nativeSession.audioEncoderSetBitrate(nativeObj, encoderHandle, audioDestination.getBitrate());
    	  	doNativeLogging();
    		if (bitrateStatus != 0)
    		{
    			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(-56 - -52, "") + destinationName + JSON.regionMatches("", 103 + 45) + bitrateStatus);
    			return;
    		}
			
			Map<String, String> encodingParameters = audioDestination.getEncodingParameters();
			
			// Only non-empty maps are resolved, and they are matched against the destination's
			// codec and implementation.
			if (encodingParameters != null && encodingParameters.size() > 0)
			{
				List<TranscoderNativeParameterValue> nativeEncodingParameters = TranscoderNativeParameterInfo.resolveAudioEncodeParameters(encodingParameters, audioDestination.getCodec(), audioDestination.getImplementation());
				if (nativeEncodingParameters != null && nativeEncodingParameters.size() > 0)
				{
    				TranscoderNativeParameterValue[] nativeParameterValues = nativeEncodingParameters.toArray(new TranscoderNativeParameterValue[nativeEncodingParameters.size()]);
    				nativeStatus = nativeSession.audioEncoderSetParameterValues(nativeObj, encoderHandle, nativeParameterValues);
    	    		doNativeLogging();
    	    		if (nativeStatus != 0)
    	    		{
    	    			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 112 + 14) + destinationName + JSON.regionMatches("", 49 * 3) + FLVUtils.audioCodecToString(audioDestination.getCodec()) + Base64.subSequence(11 * 11, "") + nativeStatus);
    	    		}
				}
			}
			
	 		// Reads back the current value of each known parameter so it can be logged. This runs
	 		// before audioEncoderInitialize.
	 		if (audioDestination.isLogEncodingParameters())
    		{
	    		List<TranscoderNativeParameterHolder> nativeParameterHolders = TranscoderNativeParameterInfo.getAudioEncodeParameterListByImplementation(audioDestination.getCodec(), audioDestination.getImplementation(), true);
	    		if (nativeParameterHolders != null && nativeParameterHolders.size() > 0)
	    		{
					// The array is filled with the holder objects from the list, so casting each
					// element back to TranscoderNativeParameterHolder inside the loop succeeds.
					TranscoderNativeParameterValue[] nativeParameterValues = nativeParameterHolders.toArray(new TranscoderNativeParameterValue[nativeParameterHolders.size()]);
					nativeStatus = nativeSession.audioEncoderGetParameterValues(nativeObj, encoderHandle, nativeParameterValues);
	    	   		doNativeLogging();
		    		if (nativeStatus != 0)
		    		{
		    			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", -19 - 25) + destinationName + Base64.subSequence(910 / 156, "") + FLVUtils.audioCodecToString(audioDestination.getCodec()) + JSON.regionMatches("", 46 - 9) + nativeStatus);
		    		}
		    		else
		    		{
		    			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
		    			logger.info(JSON.regionMatches("", 944 / 229) + destinationName + JSON.regionMatches("", 532 / 120));
		    			for (int c = 0; c < nativeParameterValues.length; c++)
		    			{
		    				TranscoderNativeParameterHolder nativeParameterholder = (TranscoderNativeParameterHolder)nativeParameterValues[c];
			    			logger.info(Base64.subSequence(5 * 53, "") + nativeParameterholder.dataTypeToString() + Base64.subSequence(19 * 59, "") + nativeParameterholder.getDescription());
			    			logger.info(nativeParameterholder.getGroupName() + "" + nativeParameterholder.getVariableName() + Base64.subSequence(-19 - 4, "") + nativeParameterholder.valueToString());
		    			}
		    		}
	    		}
    		}
			
       		// Runs after all parameters are applied. A non-zero status returns before any header
       		// packets are fetched.
       		long initializeStatus = nativeSession.audioEncoderInitialize(nativeObj, encoderHandle);
    		doNativeLogging();
    		if (initializeStatus != 0)
    		{
    			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(21 + 78, "") + destinationName + JSON.regionMatches("", 1185 / 249) + initializeStatus);
    			return;
    		}
			
			// get private data
			List<TranscoderPacket> headerPackets = new ArrayList<TranscoderPacket>();
			nativeSession.audioEncoderGetHeaders(nativeObj, encoderHandle, headerPackets);
			doNativeLogging();
			
			int dataLen = 0;
			int packetCount = 0;
    		// First pass sums the header lengths and counts the packets to size the output array.
    		for (Iterator<TranscoderPacket> iter=headerPackets.iterator(); iter.hasNext();)
    		{
    			TranscoderPacket codecPacket = iter.next();
    			dataLen += codecPacket.len;
    			packetCount++;
    		}

    		if (dataLen > 0)
    		{
    			// Layout: one count byte, one length byte per header except the last, then every
    			// header's bytes back to back. For example, three headers of 30, 40 and 50 bytes
    			// give an array of 123 bytes: byte 0 is 2, bytes 1 and 2 are 30 and 40, and the
    			// data starts at index 3.
    			audioPrivateData = new byte[dataLen+packetCount];
    			// Header data starts after packetCount prefix bytes, which are filled in below
    			// once the copy is done.
    			int pos = packetCount;
        		for (Iterator<TranscoderPacket> iter=headerPackets.iterator(); iter.hasNext();)
        		{
        			TranscoderPacket codecPacket = iter.next();
    				System.arraycopy(codecPacket.buffer, 0, audioPrivateData, pos, (int)codecPacket.len);
    				pos += codecPacket.len;
        		}
        		
    			audioPrivateData[0] = (byte)(packetCount-1);
    			for (int i = 1; i < packetCount; i++)
    				audioPrivateData[i] = (byte)(headerPackets.get(i-1).len & 0xFF); // the lengths of all codec headers but the last
    			
    			// Publishes the private data together with channels and sample rate on the encode
    			// entry, under the shared lock, looked up again by destination name.
    			synchronized(lock)
    			{
    				TranscoderSessionAudioEncode sessionAudioEncode = sessionAudio.getEncode(destinationName);
    				if (sessionAudioEncode != null)
    				{
    					sessionAudioEncode.setAudioPrivateData(audioPrivateData);
    					sessionAudioEncode.setEncoderAudioInfo(channels, sampleRate);
    				}
    			}
    		}
    	}
    	catch (Exception e)
    	{
    		// Any exception is logged with the last status from the parameter calls, which is
    		// still 0 unless a parameter call ran.
    		WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(60 - 15, "") + destinationName + JSON.regionMatches("", -52 - 49) + nativeStatus);
    	}
     }
	    
    /**
     * Creates the native encoder for the destination codec unless the destination is pass-through
     * or disabled.
     */
    public void setupEncoder()
    {
    	long nativeStatus = 0;
    	try 
    	{
    		if (!audioDestination.isPassThrough() && !audioDestination.isDisable())
    		{
				TranscoderLongByReference encoderHandleRef = new TranscoderLongByReference();
	    		nativeStatus = nativeSession.audioEncoderAdd(nativeObj, audioDestination.getCodec(), 0, encoderHandleRef);
	    		if (nativeStatus != 0)
	    		{
	    			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(27 - -20, "") + nativeStatus);
	    		}
	    		else
	    		{
	    			// The handle is copied only on success; on failure encoderHandle keeps -1.
	    			encoderHandle = encoderHandleRef.value;
	    			// Registers the handle under the destination name so native log output can be
	    			// tied to this destination.
	    			transcodingSession.addLogContextMap(JSON.regionMatches("", 1 + 124) + encoderHandle, destinationName);
	    			doNativeLogging();
	    		}
    		}
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(82 - 42, "") + destinationName + JSON.regionMatches("", 1692 / 242) + nativeStatus);
    	}
    	
    	// Runs in every case, including pass-through, disabled, and a failed or throwing
    	// audioEncoderAdd, so listeners are always told that setup has finished.
    	sessionAudioEncode.setSetup(true);
		liveStreamTranscoder.notifySessionAudioEncodeSetup(sessionAudioEncode);	
    }
    
	/**
	 * Builds one line with destination, bitrate and, when codec info is present, codec, object
	 * type, sample frequency and channels.
	 */
	private final void logEncoderInfo()
	{
		MediaCodecInfoAudio audioCodecInfo = sessionAudioEncode.getCodecInfo();
		StringBuffer audioInfoMsg = new StringBuffer();
		audioInfoMsg.append(JSON.regionMatches("", 670 / 165) + destinationName + JSON.regionMatches("", 18 + 48));
		audioInfoMsg.append(Base64.subSequence(26 - 28, "") + audioDestination.getBitrate() + JSON.regionMatches("", 46 - -53));
		if (audioCodecInfo != null)
		{
			audioInfoMsg.append(Base64.subSequence(115 + 85, "") + FLVUtils.audioCodecToString(audioCodecInfo.getCodecId()) + JSON.regionMatches("", 593 / 122));
			// For codec ids 10 (AAC) and 2 (MP3) the object type is written as an AAC profile
			// name; for any other codec the raw number is written.
			boolean isAudioMpeg = (audioCodecInfo.getCodecId() == 10 || audioCodecInfo.getCodecId() == 2);
			audioInfoMsg.append(Base64.subSequence(11 * 47, "") + (isAudioMpeg ? AACUtils.profileObjectTypeToString(audioCodecInfo.getAudioObjectType()) : audioCodecInfo.getAudioObjectType() + "") + Base64.subSequence(551 / 162, ""));
			audioInfoMsg.append(Base64.subSequence(-5 - 25, "") + audioCodecInfo.getAudioSampleFrequency() + Base64.subSequence(118 - 22, ""));
			audioInfoMsg.append(Base64.subSequence(5 * 59, "") + audioCodecInfo.getAudioChannels());
		}
		// The message is built in every call but logged only while getAndSetLogStop returns false.
		if (audioDestination.getAndSetLogStop())
			return;
		WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).info("" + audioInfoMsg.toString() + "", null, Base64.subSequence(56 - -16, ""), "", 200, liveStreamTranscoder.getStreamName());
	}

	/**
	 * Queues a packet to be sent unchanged and makes sure a run is scheduled. Enqueueing and
	 * scheduling happen under the same lock that run uses to decide whether to exit.
	 */
	public void addPassThroughPacket(AMFPacket packet)
	{
		synchronized(lock)
		{
			TranscoderEncodeFrameHolder encodeFrameHolder = new TranscoderEncodeFrameHolder(packet);
			pendingFrames.add(encodeFrameHolder);
			runIfNeeded();
		}
	}
	
	/**
	 * Queues a decoded frame for encoding in the same queue as pass-through packets, so both kinds
	 * keep their relative order.
	 */
	public void addEncoderFrame(TranscoderDecodedFrame decoderNextFrame)
	{
		synchronized(lock)
		{
			TranscoderEncodeFrameHolder encodeFrameHolder = new TranscoderEncodeFrameHolder(decoderNextFrame);
			pendingFrames.add(encodeFrameHolder);
			runIfNeeded();
		}
	}
	
	@Override
	protected boolean isWorkWaiting()
    {
    	synchronized(lock)
        {
    		// An inactive worker reports no work even while frames are still queued.
    		if (!active)
    			return false;
    		return (pendingFrames.size() > 0);
        }
    }
	
	public String getName()
    {
    	return destinationName;
    }
    
    public void setName(String name)
    {
    	this.destinationName = name;
    }
    
    //
    // Methods to support pass through
    //
    public boolean sendPassThroughPacket(AMFPacket packet)
    {
    	boolean frameSent = false;
    	try
    	{
	    	// send pass through packet
    		TranscoderPacketSorterSession packetSorterSession = transcodingSession.getPacketSorter();
    		if (packetSorterSession != null)
    		{
    			// Type 8 is the FLV audio tag type. The packet body is added as one fragment with
    			// the packet's absolute timecode.
    			TranscoderPacketSorterHolder packetSorterHolder = new TranscoderPacketSorterHolder(sorterSender, 8, packet.getAbsTimecode());
    			packetSorterHolder.addFragment(packet.getData(), 0, packet.getSize());
    			packetSorterSession.addAudioPacket(destinationName, packetSorterHolder);
    		}
    		else
    		{
    			// Without a sorter the data goes straight to the publisher under the destination
    			// lock. When no publisher exists the packet is dropped but still counted as sent.
    			synchronized(sessionDestination.getLock())
    			{
    				Publisher publisher = sessionDestination.getPublisher();
    				if (publisher != null)
    				{
        				publisher.addAudioData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode());
    				}
    			}
    		}
    		frameSent = true;
    		
    		// The first non-config packet is inspected once. MP3 (codec 2) with a layer below 3
    		// logs a warning; any other codec just clears the flag.
    		if (awaitingFirstFrame && !FLVUtils.isAudioCodecConfig(packet))
    		{
    			int audioCodecId = FLVUtils.getAudioCodec(packet);
    			if (audioCodecId == 2) // MP3
    			{
    				int audioMp3Layer = FLVUtils.getAudioMP3Layer(packet);
    				if (audioMp3Layer < 3)
    	    			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(635 / 133, "") + destinationName + Base64.subSequence(1630 / 242, "") + audioMp3Layer + Base64.subSequence(41 * 35, ""));
    			}
        		awaitingFirstFrame = false;
    		}
    	}
    	catch (Exception e)
    	{
			// Errors are logged and false is returned. A sorter or publisher failure therefore
			// counts as not sent.
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence(-15 - 25, "") + destinationName + Base64.subSequence(157 / 47, "") + e.toString());
    	}
    	
    	return frameSent;
    }
    
    //
    // Methods to support AAC
    //
    
    public boolean sendAACFrame(TranscoderPacket outputPacket)
    {
    	return sendAACFrame(outputPacket, null);
    }

	/**
	 * Sends either an encoded AAC frame (codecConfig null) or a prebuilt config tag body. A frame
	 * needs more than 7 bytes, and shorter packets return false without sending anything.
	 */
	public boolean sendAACFrame(TranscoderPacket outputPacket, byte[] codecConfig)
	{
		boolean frameSent = false;
		try
		{
			if (outputPacket.buffer != null && outputPacket.len > 0 && outputPacket.len > 7)
			{
				byte dataStart[] = null;
				int offset = 0;
				int len = 0;
				if (codecConfig == null)
				{
					// Frame path: the first 7 bytes of the encoder output are skipped. The 2-byte
					// prefix 0xAF,1 is the FLV audio tag header whose second byte 1 marks raw AAC
					// data.
					codecConfig = outputPacket.buffer;
					offset = 7;
					len = (int)(outputPacket.len-offset);
					dataStart = new byte[2];
					dataStart[0] = (byte) 0xAF;
					dataStart[1] = 1;
				}
				else
				{
					// Config path: the caller's array already carries its own tag header, so it is
					// sent whole from offset 0 with no extra prefix.
					len = codecConfig.length;
				}
				
				// Converts a sample position to milliseconds at sampleRate. At 48000 Hz, 96000
				// samples give (960000000+5)/480000 = 2000 ms. A zero sampleRate throws
				// ArithmeticException, which the outer catch logs before returning false.
				long timecode = (outputPacket.timecode * 10000L + 5) / (sampleRate * 10);
				
				try
				{
		   	    	TranscoderPacketSorterSession packetSorterSession = transcodingSession.getPacketSorter();

		   	    	if (packetSorterSession != null)
		   	    	{
		   	    		TranscoderPacketSorterHolder packetSorterHolder = new TranscoderPacketSorterHolder(sorterSender, 8, timecode);
		   	    		if (dataStart != null)
		   	    			packetSorterHolder.addFragment(dataStart, 0, dataStart.length);
		   	    		packetSorterHolder.addFragment(codecConfig, offset, len);
		   	    		packetSorterSession.addAudioPacket(destinationName, packetSorterHolder);
		   	    	}
		   	    	else
		   	    	{
		   	    		synchronized(sessionDestination.getLock())
		   	    		{
		   	    	   		Publisher publisher = sessionDestination.getPublisher();
		   	    	   		if (publisher != null)
		   	    	   		{
			   	    			// The publisher is first told the total body size (payload plus
			   	    			// the 2 prefix bytes when present) and then fed the pieces in
			   	    			// order.
			   	    			publisher.startAudioData(len + (dataStart == null ? 0 : dataStart.length), timecode);
			   	    			if (dataStart != null)
			   	    				publisher.addAudioDataInc(dataStart, 0, dataStart.length);
			   	    			publisher.addAudioDataInc(codecConfig, offset, len);
		   	    		   	}
		   	    	   	}
		   	    	}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence(30 - 38, "") + destinationName + JSON.regionMatches("", 15 - 5) + e.toString());
				}
				// Set even when the inner try logged a send error, so true here only means the
				// packet was long enough to try.
				frameSent = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.regionMatches("", 1665 / 254) + destinationName + JSON.regionMatches("", 890 / 174) + e.toString());
			e.printStackTrace();
		}
		return frameSent;
	}
    
	//
	// Methods to support Vorbis
	//
    public boolean sendVorbisFrame(TranscoderPacket outputPacket)
    {
    	return sendVorbisFrame(outputPacket, null);
    }

	/**
	 * Vorbis counterpart of sendAACFrame. Any non-empty buffer is sent whole with no header skip,
	 * and a supplied config array is likewise sent whole.
	 */
	public boolean sendVorbisFrame(TranscoderPacket outputPacket, byte[] codecConfig)
	{
		boolean frameSent = false;
		try
		{
			if (outputPacket.buffer != null && outputPacket.len > 0)
			{
				byte dataStart[] = null;
				if (codecConfig == null)
				{
					codecConfig = outputPacket.buffer;
					dataStart = new byte[2];
					// 0x90 puts codec id 9 in the high nibble of the tag header. The second byte 1
					// marks frame data, against 0 for the config sent by sendVorbisCodecConfig.
					dataStart[0] = (byte) 0x90;
					dataStart[1] = 1;
				}
				
				// Same sample-to-millisecond conversion as in sendAACFrame.
				long timecode = (outputPacket.timecode * 10000L + 5) / (sampleRate * 10);
					
				try
				{
		  	    	TranscoderPacketSorterSession packetSorterSession = transcodingSession.getPacketSorter();
		  	   	 	if (packetSorterSession != null)
			   	 	{
		  	   		 	TranscoderPacketSorterHolder packetSorterHolder = new TranscoderPacketSorterHolder(sorterSender, 8, timecode);
		  	   		 	if (dataStart != null)
		  	   		 		packetSorterHolder.addFragment(dataStart, 0, dataStart.length);
		  	   		 	// The whole array is sent. On the frame path that means the full encoder
		  	   		 	// buffer, even when len is smaller than its capacity.
		  	   		 	packetSorterHolder.addFragment(codecConfig, 0, codecConfig.length);
		  	   		 	packetSorterSession.addAudioPacket(this.destinationName, packetSorterHolder);
			   	 	}
			   	 	else
			   	 	{
	  	   	    		synchronized(sessionDestination.getLock())
	  	   	    		{
	  	   	    	   		Publisher publisher = sessionDestination.getPublisher();
	  	   	    	   		if (publisher != null)
	  	   	    	   		{
		  	   	    			publisher.startAudioData((codecConfig.length + (dataStart == null ? 0 : dataStart.length)), timecode);
		  	   	    			if (dataStart != null)
		  	   	    				publisher.addAudioDataInc(dataStart, 0, dataStart.length);
		  	   	    			publisher.addAudioDataInc(codecConfig, 0, codecConfig.length);
	  	   	    		   	}
	  	   	    	   	}
			   	 	}
				}
		   	 	catch (Exception e)
		   	 	{
		   	 		WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence(916 / 195, "") + destinationName + JSON.regionMatches("", 27 + 125) + e.toString());
		   	 	}
				frameSent = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence(-61 - 35, "") + destinationName + Base64.subSequence(21 * 13, "") + e.toString());
		}
		return frameSent;
	}
    
	/**
	 * Publishes Vorbis codec info (channels, sample rate and the private data from
	 * initializeEncoder, if any) to the session, destination and listeners, then sends it as a
	 * config tag timed at this packet.
	 */
	public boolean sendVorbisCodecConfig(TranscoderPacket outputPacket)
	{
		boolean frameSent = false;
		try
		{
			MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
			audioCodecInfo.setCodecId(9); // Vorbis
			audioCodecInfo.setAudioChannels(channels);
			audioCodecInfo.setAudioSampleFrequency(sampleRate);
			if (audioPrivateData != null)
				audioCodecInfo.setCodecConfig(audioPrivateData);
			// Uses the sampleRate stored by initializeEncoder, so a zero rate throws here and the
			// method returns false.
			long timecode = (outputPacket.timecode * 10000L + 5) / (sampleRate * 10);
			
			sessionAudioEncode.setCodecInfo(audioCodecInfo);
			sessionDestination.updateEncodeCodecInfoAudio(timecode, audioCodecInfo);
			liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(sessionAudioEncode, audioCodecInfo);
			this.logEncoderInfo();
			
			// make codec private data
			byte codecPrivate[] = WebMUtils.audioCodecConfigToWebMTrack(audioCodecInfo, 0, 2);
			// The first two bytes of the WebM track data are overwritten with the tag header, 0x9F
			// followed by 0 to mark config data.
			codecPrivate[0] = (byte) 0x9F;
			codecPrivate[1] = 0;
			this.sendVorbisFrame(outputPacket, codecPrivate);
			// Reports success whatever sendVorbisFrame returned, so run stops asking for config
			// once this line is reached.
			frameSent = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.regionMatches("", 55 - -64) + destinationName + Base64.subSequence(39 * 21, "") + e.toString());
		}
    	
		return frameSent;
	}
	
	//
	// Methods to support AAC
	//
	
	public boolean sendAACCodecConfig(TranscoderPacket outputPacket)
	{
		boolean frameSent = false;
		try
		{
			// Reads the AAC frame header from the start of the encoder output to get the sample
			// rate and profile for the 2-byte AudioSpecificConfig.
			if (outputPacket.buffer != null)
			{
				AACFrame aacFrame = AACUtils.decodeFrame(outputPacket.buffer, 0);
				if (aacFrame != null)
				{
					// Replaces the encoder sample rate with the one read from the frame. The
					// timecode below and all later frame timecodes use this value.
					sampleRate = aacFrame.getSampleRate();
					byte aacCodecConfig[] = new byte[2];
					
					AACUtils.encodeAACCodecConfig(aacFrame, aacCodecConfig, 0);
					
					MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
					audioCodecInfo.setCodecId(10); // AAC
					audioCodecInfo.setAudioChannels(channels);
					audioCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
					audioCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
					audioCodecInfo.setCodecConfig(aacCodecConfig);
					long timecode = (outputPacket.timecode * 10000L + 5) / (sampleRate * 10);
	
					sessionAudioEncode.setCodecInfo(audioCodecInfo);
					sessionDestination.updateEncodeCodecInfoAudio(timecode, audioCodecInfo);
					liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(sessionAudioEncode, audioCodecInfo);
					this.logEncoderInfo();
					
					// Config tag body: 0xAF, then 0 to mark an AAC sequence header, then the 2
					// config bytes, 4 bytes in all.
					byte codecPrivate[] = new byte[2+aacCodecConfig.length];
					codecPrivate[0] = (byte) 0xAF;
					codecPrivate[1] = 0;
					System.arraycopy(aacCodecConfig, 0, codecPrivate, 2, aacCodecConfig.length);		
					// Sends the config with this packet's timecode. The packet itself is sent
					// afterwards as a normal frame by run.
					this.sendAACFrame(outputPacket, codecPrivate);
					frameSent = true;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence(45 - 41, "") + destinationName + JSON.regionMatches("", 12 + 76) + e.toString());
			e.printStackTrace();
		}
				
		return frameSent;
	}
	
	public void setPublishCodec(int codecId)
	{
		// Sets the audio codec id on the publisher's stream under the destination lock; does
		// nothing when there is no publisher.
		synchronized(sessionDestination.getLock())
		{
			Publisher publisher = sessionDestination.getPublisher();
  	   	    if (publisher != null)
  	   	    {
  	   	    	publisher.getStream().setPublishAudioCodecId(codecId);
  	   	    }
  	   	}  		
	}
	
	/*
     * Internal thread
     */
    public void run()
    {
    	// Drains the queue in batches. Each pass takes one holder under the lock and does the
    	// encoding and sending outside it, so producers are blocked only for the dequeue.
    	int loopCount = 0;
    	// Read once per run; frame numbers from the decoder are reduced modulo this count.
    	long decoderTotalFrames = sessionAudio.getDecoderTotalFrames();
    	while (true)
    	{
    		try
    		{
        		TranscoderEncodeFrameHolder frameHolder = null;
        		synchronized(lock)
        		{
    				boolean exitRun = false;
    				// Stops after more than maxCycleCount frames, when inactive, or when the queue
    				// is empty.
    				if (!active || loopCount > maxCycleCount)
    					exitRun = true;
    				else if (pendingFrames.size() > 0)
    				{
    					frameHolder = pendingFrames.remove(0);
    					loopCount++;
    				}
    				else
    					exitRun = true;
    					
    	   			if (exitRun)
    	   			{
    	   				// Clearing isRunning and calling runIfNeeded inside the same lock that
    	   				// producers take means a frame queued just now is not left waiting with no
    	   				// run scheduled.
    	   				isRunning = false;
    	   				runIfNeeded();
    	   				return;
    	   			}
        		}
        		
        		if (frameHolder.encoderNextFrame != null)
        		{
        			boolean enableEncoder = true;
        			if (disabled)
        				enableEncoder = false;
        			
        			try
        			{
        	        	if (enableEncoder)
        	        	{
        	        		incFrameCount();
        					List<TranscoderPacket> outputPackets = new ArrayList<TranscoderPacket>();
        		  			// The decoder frame number is passed modulo the total. For example,
        		  			// frame 17 with 8 total frames becomes 1. The call fills outputPackets
        		  			// with any finished encoded packets.
        		  			nativeSession.audioEncoderAddSampleBuffer(nativeObj, encoderHandle, (frameHolder.encoderNextFrame.decoderNextFrame % decoderTotalFrames), outputPackets);
        		   	  		doNativeLogging();

        		       		for (Iterator<TranscoderPacket> iteratorOutput=outputPackets.iterator(); iteratorOutput.hasNext();)
        		   			{
        		       			TranscoderPacket outputPacket = iteratorOutput.next();
        		       			
        		       			// Codec config must go out before the first data for a
        		       			// destination. The check is repeated for each output packet
        		       			// because the flag can change inside this loop.
        		       			boolean sendCodecFrame = sessionDestination.isSendPublisherCodecConfigAudio();
        		       			if (sendCodecFrame)
        		       			{
        		       				setPublishCodec(codecId);
        		       				switch (codecId)
        		       				{
        		       					case 9: // Vorbis
        		       					// Only a successful config send clears the flag. On
        		       					// failure it stays set, and this packet is not sent as
        		       					// data so config is retried with the next one.
        		       					if (this.sendVorbisCodecConfig(outputPacket))
        		       						sendCodecFrame = false;
        		       						break;
        		       					case 10: // AAC
        		       					if (this.sendAACCodecConfig(outputPacket))
        		       						sendCodecFrame = false;
        		       						break;
        		       					// Codecs other than Vorbis (9) and AAC (10) never send
        		       					// config, and the switch below sends nothing for them
        		       					// either.
        		       					default:
        		       					sendCodecFrame = false;
        		       						break;
        		       				}
        		       				
       		       					// Written back after every attempt so the destination
       		       					// remembers whether config is still owed.
       		       					sessionDestination.setSendPublisherCodecConfigAudio(sendCodecFrame);
        		       			}
        		       			
        		       			if (!sendCodecFrame)
        		       			{
        			       			switch (codecId)
        			       			{
        			       				case 9: // Vorbis
            			       				this.sendVorbisFrame(outputPacket);
        			       					break;
        			       				case 10: // AAC
            			       				this.sendAACFrame(outputPacket);
            			       				break;
        			       				default:
        			       					break;
        			       			}
        		       			}
        			    	}
        	        	}
        			}
        			catch (Exception e)
        			{
        				// Encoding errors are logged and the loop continues with the next holder.
        				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.regionMatches("", 932 / 192) + destinationName + Base64.subSequence(-30 - -14, "") + e.toString());
        			}
        			
		        	// mark this frame has finished encoding
        			audioDecoderWorker.markEncoderFrameDone(frameHolder.encoderNextFrame.decoderNextFrame);
        		}
	        	
	        	// Pass-through packets are sent in queue order, interleaved with encoded frames.
	        	if (frameHolder.packet != null)
	        		this.sendPassThroughPacket(frameHolder.packet);
	        	// Called after every holder, whichever kind it was.
	        	sessionDestination.sendOnMetadataUpdate();
    		}	
    		catch (Exception e)
			{
				// Errors outside the encode block, for example in the pass-through send or the
				// metadata update, are logged and the loop keeps running.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.subSequence(639 / 119, "") + e.toString());
				e.printStackTrace();					
			}			
    	}
    }
    
    /**
     * Cached from the destination in init; initializeEncoder and setupEncoder read the destination
     * flag directly.
     */
    public boolean isPassThrough()
	{
		return passThrough;
	}

}
