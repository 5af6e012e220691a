/*
 * Runs one video destination of a live transcode: it queues decoded frames or pass-through
 * packets, encodes each frame through the native encoder, and hands the encoded output to the
 * packet sorter or straight to the destination's publisher. init must run first, because it
 * resolves the per-destination sessions by name, takes the shared session-video lock and registers
 * the output frame size. setupEncoder must then run after the decoder frame rate is known. The add
 * methods append to encodeFrames under the shared lock and schedule run, which drains the queue in
 * bounded batches. In run, the skip rules and key-frame rules decide which frames reach the
 * encoder, and the codec value chooses which send path formats the output.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The worker base supplies lock, active, isRunning, maxCycleCount, nativeSession, nativeObj and
 * transcodingSession. This class reads them but does not define them.
 */
public class TranscoderWorkerVideoEncoder extends TranscoderWorkerBase
{
	/**
	 * Destination name, used as the key for the session destination, sorter worker, encode session
	 * and sorter packets. The lookups are done once in init, so setName later does not redirect
	 * them.
	 */
	private String											name = null;
	private TranscoderStreamDestinationVideo				streamDestination = null;
	private TranscoderSessionVideo 							sessionVideo = null;
	private TranscoderSessionDestination					sessionDestination = null;
	/**
	 * Stays null for pass-through or disabled destinations, because init only builds and registers
	 * it when the destination is really encoded.
	 */
	private TranscoderVideoFrameSize						frameSize = null;
	private TranscoderWorkerVideoScaler						scalerWorker = null;
	/**
	 * Buffer index of the registered frame size. It keeps -1 until setupEncoder finds the holder,
	 * and that same index is passed to every native add-frame and frame-grab call.
	 */
	private long 											frameSizeIndex = -1;
	/**
	 * Native encoder handle. It stays -1 unless videoEncoderAdd succeeds.
	 */
	private long											encoderHandle = -1;
	/**
	 * Passed unchanged as the last argument of videoEncoderSetDefaults.
	 */
	private long 											setDefaultsValue = 0;
	private long 											profileId = 0;
	/**
	 * Pending work, filled by the add methods and drained from the head by run. Every access
	 * happens under lock, so producers and the worker never touch the list at the same time.
	 */
	private List<TranscoderEncodeFrameHolder>				encodeFrames = new LinkedList();
	private boolean											passThrough = false;
	private boolean											disabled = false;
	private int												codec = -1;
	/**
	 * Configured skip count from the destination. It divides the encoder frame rate and is added
	 * to the encode session's runtime skip count in run.
	 */
	private int												skipFrameCount = 0;
	private TranscoderSessionVideoEncode					encodeSession = null;

	private long											lastFrameTime = -1;

	private boolean											keyFrameIntervalFollowSource = true;
	/**
	 * The value 60 is replaced in init. It is only used when keyFrameIntervalFollowSource is
	 * false.
	 */
	private int												keyFrameInterval = 60;
	
	private ITranscoderWorkerSorterSender					sortAdderWorker = null;
	
	/**
	 * Resolves every collaborator from transcodingSession by the destination name. Calls are made
	 * before the fields are stored, so a later setName has no effect on these lookups.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationVideo streamDestination)
	{
		super.init(liveStreamTranscoder);
		
		name = streamDestination.getDestination().getName();
		sessionVideo = transcodingSession.getSessionVideo();
		sessionDestination = transcodingSession.getSessionDestination(name);
		sortAdderWorker = transcodingSession.getSortAdderWorker(name);
		
		// Adopts the session-video lock, so this worker's queue and the shared decoder and encoder
		// parameters are guarded by one monitor.
		lock = sessionVideo.getLock();
		
		passThrough = streamDestination.isPassThrough();
		disabled = streamDestination.isDisable();
		
		if (!passThrough && !disabled)
		{
			// The frame mode given to the frame size is 4 for codec 9, which is the value run
			// routes to the sendH263 paths, and 2 for every other codec.
			int outputFrameMode = 2;
			if (streamDestination.getCodec() == 9)
				outputFrameMode = 4;
			
			frameSize = new TranscoderVideoFrameSize(streamDestination.getFrameSizeWidth(), streamDestination.getFrameSizeHeight(), streamDestination.getFrameSizeFitMode(), streamDestination.getCrop(), streamDestination.getSrcRect(), streamDestination.getFourcc(), outputFrameMode);
			// Registering the size here lets the session allocate scaled buffers for it.
			// setupEncoder later looks the same object up to get its buffer index.
			sessionVideo.addEncoderFrameSize(frameSize);
		}

		this.streamDestination = streamDestination;
		scalerWorker = transcodingSession.getVideoScalerWorker();
		profileId = TranscoderStreamUtils.videoProfileToId(streamDestination.getProfile());
		
		codec = streamDestination.getCodec(); 
		
		skipFrameCount = streamDestination.getSkipFrameCount();

		encodeSession = sessionVideo.getEncode(name);

		keyFrameIntervalFollowSource = streamDestination.isKeyFrameIntervalFollowSource();
		keyFrameInterval = streamDestination.getKeyFrameIntervalInterval();
	}
	
	public boolean isPassThrough()
	{
		return passThrough;
	}
	
	/**
	 * Stores the decoder dimensions and rate under the shared lock. setupEncoder and
	 * sendVP8CodecConfig read the rate back, so this must happen before setup.
	 */
	public void setSourceVideoParams(int width, int height, double frameRate)
	{
		synchronized(lock)
		{
			sessionVideo.setDecoderWidth(width);
			sessionVideo.setDecoderHeight(height);
			sessionVideo.setDecoderFrameRate(frameRate);
		}
	}

	/**
	 * Configures the native encoder in a fixed order: frame size holder, crop or source rect,
	 * encoder add, defaults, frame rate, bitrate, size, key-frame follow, GPU, optional
	 * parameters, then initialize. It then records the actual size and rate in the encode session.
	 * Any failure logs the destination name and the last native status, then leaves the labeled
	 * block.
	 */
	public void setupEncoder()
	{
		long ret = 0;
		try
		{
			// leaving this block early still marks the encode session as set up below
			setup:
			if (!streamDestination.isPassThrough() && !streamDestination.isDisable())
			{
				// A null holder means the size registered in init has no buffer index, so nothing
				// can be encoded and setup stops.
				TranscoderVideoFrameSizeHolder frameSizeHolder = sessionVideo.getEncoderFrameSize(frameSize);
				if (frameSizeHolder == null)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 22 - 6) + name + JSON.regionMatches("", 29 * 49) + frameSize.toString());
					break setup;
				}
				
				frameSizeIndex = frameSizeHolder.getFrameIndex();
				streamDestination.setFrameSizeIndex(frameSizeIndex);

				int[] crop = streamDestination.getCrop();
				int[] srcRect = streamDestination.getSrcRect();

				// The frame rate is spread over skipped frames. For example, 30 fps with
				// skipFrameCount 2 becomes 30 / 3 = 10 fps for the encoder.
				double frameRate = sessionVideo.getDecoderFrameRate();
				if (skipFrameCount > 0 )
					frameRate = frameRate / (skipFrameCount + 1);
				
				// Crop takes precedence, so a source rect is only applied when no crop is set.
				// Both copy exactly four ints into longs for the native call, so shorter arrays
				// would throw and the catch below would log it.
				if (crop != null)
				{
					long[] cLocal = new long[4];
					for (int i = 0; i < 4 ; i++)
					{
						cLocal[i] = crop[i];
					}
					
					nativeSession.videoEncoderBufferSetCrop(nativeObj, frameSizeIndex, cLocal);
					
				}
				else if  (srcRect != null)
				{
					long[] sLocal = new long[4];
					for (int i = 0; i < 4 ; i++)
					{
						sLocal[i] = srcRect[i];
					}

					nativeSession.videoEncoderBufferSetSourceRect(nativeObj, frameSizeIndex, sLocal);
				}

				TranscoderLongByReference encHandle = new TranscoderLongByReference();				
				// The handle comes back through the by-reference holder and is only read after a
				// zero status.
				ret = nativeSession.videoEncoderAdd(nativeObj, streamDestination.getCodec(), streamDestination.getImplementation(), encHandle);
				if (ret != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(29 + 6, "") + name + Base64.subSequence(127 + 4, "") + FLVUtils.videoCodecToString(streamDestination.getCodec()));
					break setup;
				}
				encoderHandle = encHandle.value;
				// Maps the native handle to the destination name in the session's log context.
				transcodingSession.addLogContextMap(JSON.regionMatches("", 70 + 105) + encoderHandle, name);
				doNativeLogging();

				// Defaults are applied before the individual settings so that the frame rate,
				// bitrate, size and other calls below override them.
				ret = nativeSession.videoEncoderSetDefaults(nativeObj, encoderHandle, profileId, setDefaultsValue);
				doNativeLogging();
				if (ret != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(41 * 53, "") + name + JSON.regionMatches("", 207 / 45) + FLVUtils.videoCodecToString(streamDestination.getCodec()) + JSON.regionMatches("", 28 - 29) + ret);
					break setup;					
				}

				ret = nativeSession.videoEncoderSetFrameRate(nativeObj, encoderHandle, frameRate);
				doNativeLogging();
				if (ret != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 48 + 52) + name + JSON.regionMatches("", 37 * 55) + FLVUtils.videoCodecToString(streamDestination.getCodec()) + Base64.subSequence(95 - 62, "") + ret);
					break setup;
				}

				ret = nativeSession.videoEncoderSetBitrate(nativeObj, encoderHandle, streamDestination.getBitrate());
				doNativeLogging();
				if (ret != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(715 / 126, "") + name + Base64.subSequence(-57 - -15, "") + FLVUtils.videoCodecToString(streamDestination.getCodec()) + Base64.subSequence(21 + 42, "") + ret);
					break setup;
				}

				// The encoder gets the holder's actual dimensions rather than the requested ones,
				// so fit mode and crop results are what get encoded.
				ret = nativeSession.videoEncoderSetFrameSize(nativeObj, encoderHandle, frameSizeHolder.getActualWidth(), frameSizeHolder.getActualHeight());
				doNativeLogging();
				if (ret != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(11 + 53, "") + name + JSON.regionMatches("", -10 + 83) + FLVUtils.videoCodecToString(streamDestination.getCodec()) + Base64.subSequence(39 * 33, "") + ret);
					break setup;
				}

				ret = nativeSession.videoEncoderSetKeyFrameFollow(nativeObj, encoderHandle, streamDestination.isKeyFrameIntervalFollowSource() ? 1 : 0);
				doNativeLogging();
				if (ret != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 80 - 39) + name + Base64.subSequence(623 / 127, "") + FLVUtils.videoCodecToString(streamDestination.getCodec()) + JSON.regionMatches("", 29 * 5) + ret);
					break setup;
				}

				ret = nativeSession.videoEncoderSetGPUID(nativeObj, encoderHandle, streamDestination.getGPUID());
				doNativeLogging();
				if (ret != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", -50 + 119) + name + Base64.subSequence(3 - -16, "") + FLVUtils.videoCodecToString(streamDestination.getCodec()) + Base64.subSequence(31 * 25, "") + ret);
					break setup;
				}

				// Custom parameters are resolved against the codec and implementation. A failure
				// to apply them is only logged and does not abort setup.
				Map encodingParameters = streamDestination.getEncodingParameters();
				if (encodingParameters != null && encodingParameters.size() > 0)
				{
					List encodingParameterList = TranscoderNativeParameterInfo.resolveVideoEncodeParameters(encodingParameters, streamDestination.getCodec(), streamDestination.getImplementation());
					if (encodingParameterList != null && encodingParameterList.size() > 0)
					{
						TranscoderNativeParameterValue pValues[] = (TranscoderNativeParameterValue[])encodingParameterList.toArray(new TranscoderNativeParameterValue[encodingParameterList.size()]);
						ret = nativeSession.videoEncoderSetParameterValues(nativeObj, encoderHandle, pValues);
						doNativeLogging();
						if (ret != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", -14 - -22) + name + Base64.subSequence(585 / 90, "") + FLVUtils.videoCodecToString(streamDestination.getCodec()) + Base64.subSequence(59 * 3, "") + ret);
						}		
					}
				}

				// Reads the encoder's current parameter values back and logs the type,
				// description, group, name and value of each one.
				if (streamDestination.isLogEncodingParameters())
				{
					List encodingParameterList = TranscoderNativeParameterInfo.getVideoEncodeParameterListByImplementation(streamDestination.getCodec(), streamDestination.getImplementation(), true);
					if (encodingParameterList != null && encodingParameterList.size() > 0)
					{
						TranscoderNativeParameterValue pValues[] = (TranscoderNativeParameterValue[])encodingParameterList.toArray(new TranscoderNativeParameterValue[encodingParameterList.size()]);
						ret = nativeSession.videoEncoderGetParameterValues(nativeObj, encoderHandle, pValues);
						doNativeLogging();
						if (ret != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(327 / 57, "") + name + Base64.subSequence(13 * 35, "") + FLVUtils.videoCodecToString(streamDestination.getCodec()) + JSON.regionMatches("", 99 + 76) + ret);
						}
						else
						{
							// log out the parameters
							WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
							logger.info(JSON.regionMatches("", 13 * 39) + name + JSON.regionMatches("", -25 - -29));
							for(TranscoderNativeParameterValue p : pValues)
							{
								TranscoderNativeParameterHolder pHolder = (TranscoderNativeParameterHolder)p;
								logger.info(Base64.subSequence(15 * 55, "") + pHolder.dataTypeToString() + Base64.subSequence(741 / 119, "") + pHolder.getDescription());
								logger.info(pHolder.getGroupName() + "" + pHolder.getVariableName() + JSON.regionMatches("", 59 * 5) + pHolder.valueToString());
							}
						}
					}
				}

				// Initialization must come last, after every setter, because the preceding calls
				// only configure the handle.
				ret = nativeSession.videoEncoderInitialize(nativeObj, encoderHandle);
				doNativeLogging();
				if (ret != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(1124 / 171, "") + name + JSON.regionMatches("", 401 / 83) + FLVUtils.videoCodecToString(streamDestination.getCodec()) + JSON.regionMatches("", 31 * 7) + ret);
					break setup;
				}

				// The outer shared lock is taken before the encode session's own lock, the same
				// nesting order that run uses for the session-video lock.
				synchronized(lock)
				{
					TranscoderSessionVideoEncode encus = sessionVideo.getEncode(name);
					if (encus != null)
					{
						synchronized(encus.getLock())
						{
							encus.setEncoderWidth((int)frameSizeHolder.getActualWidth());
							encus.setEncoderHeight((int)frameSizeHolder.getActualHeight());
							encus.setEncoderFrameRate(frameRate);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// Exceptions from native calls land here. The message includes ret, which holds the
			// status of the last native call that returned.
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 35 * 57) + name + Base64.subSequence(5 + 71, "") + ret);
		}
		
		// Setup is reported as done even after a failure, so listeners waiting on setup are always
		// released.
		encodeSession.setSetup(true);
		liveStreamTranscoder.notifySessionVideoEncodeSetup(encodeSession);
	}

	/**
	 * Builds one line from the bitrate and the encode session's codec info. For codec 7, the
	 * profile and level are rendered through the H.264 helpers, and other codecs print the raw
	 * numbers. getAndSetLogStop gates whether the line is logged.
	 */
	private final void logCodecInfo()
	{
		MediaCodecInfoVideo infoVideo = encodeSession.getCodecInfo();
		
		StringBuffer buff = new StringBuffer();
		buff.append(Base64.subSequence(-33 + 81, "") + name + Base64.subSequence(10 - 19, ""));
		buff.append(JSON.regionMatches("", 892 / 189) + streamDestination.getBitrate() + JSON.regionMatches("", 56 - -51));
		if (infoVideo != null)
		{
			buff.append(Base64.subSequence(14 + 66, "") +  FLVUtils.videoCodecToString(infoVideo.getCodecId()) + JSON.regionMatches("", 343 / 59));
			buff.append(JSON.regionMatches("", 5 + 122) + (infoVideo.getCodecId() == 7 ? H264Utils.profileIDCToString(infoVideo.getVideoProfile()) : (infoVideo.getVideoProfile() + "")) + JSON.regionMatches("", 9 * 15));
			buff.append(Base64.subSequence(-5 - -51, "") + (infoVideo.getCodecId() == 7 ? H264Utils.levelIDCToString(infoVideo.getVideoLevel()) : (infoVideo.getVideoLevel() + "")) + JSON.regionMatches("", 61 + 71));
			buff.append(Base64.subSequence(57 - -22, "") + infoVideo.getVideoWidth() + "" + infoVideo.getVideoHeight() + Base64.subSequence(21 * 35, ""));
			buff.append(Base64.subSequence(59 * 25, "") + infoVideo.getDisplayWidth() + "" + infoVideo.getDisplayHeight() + JSON.regionMatches("", 768 / 215));
			buff.append(JSON.regionMatches("", 38 - -28) + infoVideo.getFrameRate());
		}

		if (!streamDestination.getAndSetLogStop())
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(buff.toString(), null, Base64.subSequence(286 / 68, ""),  "", 200, liveStreamTranscoder.getStreamName());
	}
	
	/**
	 * Queues an unencoded packet and schedules the worker. run forwards it as-is through
	 * sendPassThroughPacket.
	 */
	public void addPassThroughPacket(AMFPacket videoPacket)
	{
		synchronized(lock)
		{
			encodeFrames.add(new TranscoderEncodeFrameHolder(videoPacket));
			runIfNeeded();
		}
	}
	
	/**
	 * Queues a decoded frame reference. After run handles it, whether encoded or skipped, the
	 * frame is handed back to the scaler with markEncoderFrameDone.
	 */
	public void addEncoderFrame(TranscoderDecodedFrame encoderFrame)
	{
		synchronized(lock)
		{
			encodeFrames.add(new TranscoderEncodeFrameHolder(encoderFrame));
			runIfNeeded();
		}
	}
	
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if (!active)
			{
				return false;
			}
			return encodeFrames.size() > 0;
		}
	}

	public String getName() 
	{
		return name;
	}

	public void setName(String name) 
	{
		this.name = name;
	}

	/**
	 * Prefixes the encoded data with a five-byte header and sends it. It returns true when the
	 * frame had data, even if delivery threw, because the inner catch only logs. An empty or null
	 * buffer returns false and nothing is sent.
	 */
	public boolean sendH264Frame(TranscoderPacket nextFrame)
	{
		boolean ret = false;
		try
		{
			if (nextFrame.buffer != null && nextFrame.len > 0)
			{
				long timecodeOffset = nextFrame.timecodeOffset;
				byte[] is = new byte[5];
				// The codec sits in the low four bits and the frame type in the high bits. For
				// example, codec 7 with frameType 1 gives 7 + 16 = 23.
				is[0] = (byte)(codec + (nextFrame.frameType << 4));
				is[1] = (byte)1;
				// The timecode offset is written as 24-bit big-endian. For example, 40 becomes
				// 0x00, 0x00, 0x28, and any bits above 24 are dropped.
				is[2] = (byte)((timecodeOffset >> 16) & 0xFF);
				is[3] = (byte)((timecodeOffset >> 8) & 0xFF);
				is[4] = (byte)(timecodeOffset & 0xFF);

				try
				{
					// With a packet sorter, the header and payload become two fragments of one
					// holder queued under this destination's name. Without one, they are streamed
					// directly into the publisher under the destination lock.
					TranscoderPacketSorterSession sorterSession = transcodingSession.getPacketSorter();
					if (sorterSession != null)
					{
						TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(sortAdderWorker, 9, nextFrame.timecode);
						sorterHolder.addFragment(is, 0, is.length);
						sorterHolder.addFragment(nextFrame.buffer, 0, (int)nextFrame.len);
						sorterSession.addVideoPacket(name, sorterHolder);
					}
					else
					{
						synchronized(sessionDestination.getLock())
						{
							Publisher pub = sessionDestination.getPublisher();
							if (pub != null)
							{
								// The total length is declared first, then both parts are appended
								// incrementally in order.
								pub.startVideoData((int)(is.length + nextFrame.len), nextFrame.timecode);
								pub.addVideoDataInc(is, 0, is.length);
								pub.addVideoDataInc(nextFrame.buffer, 0, (int)nextFrame.len);
							}
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence(17 * 59, "") + name + Base64.subSequence(-63 - -35, "") + e.toString());
				}

				ret = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence(3 * 39, "") + name + Base64.subSequence(-33 - 13, "") + e.toString());
		}

		return ret;
	}

	/**
	 * Same delivery as sendH264Frame, but the three timecode-offset bytes are always zero.
	 */
	public boolean sendVP8Frame(TranscoderPacket nextFrame)
	{ 
		boolean ret = false;
		try
		{
			if (nextFrame.buffer != null && nextFrame.len > 0)
			{
				byte[] is = new byte[5];
				is[0] = (byte)(codec + (nextFrame.frameType << 4));
				is[1] = (byte)1;
				is[2] = (byte)(0);
				is[3] = (byte)(0);
				is[4] = (byte)(0);
				
				try
				{
					TranscoderPacketSorterSession sorterSession = transcodingSession.getPacketSorter();
					if (sorterSession != null)
					{
						TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(sortAdderWorker, 9, nextFrame.timecode);
						sorterHolder.addFragment(is, 0, is.length);
						sorterHolder.addFragment(nextFrame.buffer, 0, (int)nextFrame.len);
						sorterSession.addVideoPacket(name, sorterHolder);
					}
					else
					{
						synchronized(sessionDestination.getLock())
						{
							Publisher pub = sessionDestination.getPublisher();
							if (pub != null)
							{
								pub.startVideoData((int)(nextFrame.len + is.length), nextFrame.timecode);
								pub.addVideoDataInc(is, 0, is.length);
								pub.addVideoDataInc(nextFrame.buffer, 0, (int)nextFrame.len);
							}
						}
					}


				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence(113 + 38, "") + name + JSON.regionMatches("", 33 - 59) + e.toString());
				}

				ret = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence(114 - 85, "") + name + JSON.regionMatches("", 31 * 63) + e.toString());
		}

		return ret;
	}			

	/**
	 * Same delivery, but the header is a single byte combining codec and frame type, with no
	 * offset bytes.
	 */
	public boolean sendH263Frame(TranscoderPacket nextFrame)
	{ 
		boolean ret = false;
		try
		{
			if (nextFrame.buffer != null && nextFrame.len > 0)
			{
				byte[] is = new byte[1];
				is[0] = (byte)(codec + (nextFrame.frameType << 4));

				try
				{
					TranscoderPacketSorterSession sorterSession = transcodingSession.getPacketSorter();
					if (sorterSession != null)
					{
						TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(sortAdderWorker, 9, nextFrame.timecode);
						sorterHolder.addFragment(is, 0, is.length);
						sorterHolder.addFragment(nextFrame.buffer, 0, (int)nextFrame.len);
						sorterSession.addVideoPacket(name, sorterHolder);
					}
					else
					{
						synchronized(sessionDestination.getLock())
						{
							Publisher pub = sessionDestination.getPublisher();
							if (pub != null)
							{
								pub.startVideoData((int)(nextFrame.len + is.length), nextFrame.timecode);
								pub.addVideoDataInc(is, 0, is.length);
								pub.addVideoDataInc(nextFrame.buffer, 0, (int)nextFrame.len);
							}
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.regionMatches("", 98 + 115) + name + Base64.subSequence(53 * 17, "") + e.toString());
				}

				ret = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence(45 * 43, "") + name + Base64.subSequence(29 * 55, "") + e.toString());
		}

		return ret;
	}			

	/**
	 * Forwards the packet's raw bytes with its absolute timecode as one fragment or one publisher
	 * write. No header is added because the packet already carries its own. Returns false only if
	 * something throws.
	 */
	public boolean sendPassThroughPacket(AMFPacket packet)
	{
		boolean ret = false;
		try
		{
			TranscoderPacketSorterSession sorterSession = transcodingSession.getPacketSorter();
			if (sorterSession != null)
			{
				TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(sortAdderWorker, 9, packet.getAbsTimecode());
				sorterHolder.addFragment(packet.getData(), 0, packet.getSize());
				sorterSession.addVideoPacket(name, sorterHolder);
			}
			else
			{
				synchronized(sessionDestination.getLock())
				{
					Publisher pub = sessionDestination.getPublisher();
					if (pub != null)
						pub.addVideoData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode());
				}
			}

			ret = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.regionMatches("", 225 / 52) + name + JSON.regionMatches("", 235 / 71) + e.toString());
		}
	
		return ret;
	}
	
	/**
	 * Always reports success without sending anything. In run, this clears the pending-config
	 * flag, so the current packet goes out as a normal frame.
	 */
	public boolean sendH263CodecConfig(TranscoderPacket nextFrame)
	{
		boolean ret = true;
		
		return ret;
	}

	/**
	 * Builds codec info for codec 8 from the encoder frame size and the skip-adjusted decoder
	 * rate, stores it, notifies listeners, logs it and sends the config bytes. A missing frame
	 * size holder throws, is caught by the outer catch and makes the method return false.
	 */
	public boolean sendVP8CodecConfig(TranscoderPacket nextFrame)
	{
		boolean ret = false;
		
		try
		{
			MediaCodecInfoVideo infoVideo = new MediaCodecInfoVideo();
			TranscoderVideoFrameSizeHolder frameSizeHolder = sessionVideo.getEncoderFrameSize(frameSize);

			infoVideo.setCodecId(8);
			infoVideo.setVideoWidth((int)frameSizeHolder.getActualWidth());
			infoVideo.setVideoHeight((int)frameSizeHolder.getActualHeight());
			infoVideo.setDisplayWidth((int)frameSizeHolder.getActualWidth());
			infoVideo.setDisplayHeight((int)frameSizeHolder.getActualHeight());
			
			double encoderFrameRate = sessionVideo.getDecoderFrameRate();
			
			if (skipFrameCount > 0 )
				encoderFrameRate = encoderFrameRate / (skipFrameCount + 1);
			
			// A zero or unknown decoder rate leaves the frame rate unset instead of recording 0.
			if (encoderFrameRate > 0.0)
				infoVideo.setFrameRate(encoderFrameRate);
			
			encodeSession.setCodecInfo(infoVideo);
			sessionDestination.updateEncodeCodecInfoVideo(nextFrame.timecode, infoVideo);
			liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(encodeSession, infoVideo);
			
			logCodecInfo();
			
			// The call is given 0 and 5, and the first five bytes of the result are then
			// overwritten with the header. Byte 0 is 24, which equals codec 8 + 16, the same
			// pattern as the config header in sendH264CodecConfig.
			byte[] msgConfig = WebMUtils.videoCodecConfigToWebMTrack(infoVideo, 0, 5);
			msgConfig[0] = 24;
			msgConfig[1] = 0; // frame type
			msgConfig[2] = 0;
			msgConfig[3] = 0;
			msgConfig[4] = 0;			

			try
			{
				TranscoderPacketSorterSession sorterSession = transcodingSession.getPacketSorter();
				if (sorterSession != null)
				{
					TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(sortAdderWorker, 9, nextFrame.timecode);
					sorterHolder.addFragment(msgConfig, 0, msgConfig.length);
					sorterSession.addVideoPacket(name, sorterHolder);
				}
				else
				{
					synchronized(sessionDestination.getLock())
					{
						Publisher pub = sessionDestination.getPublisher();
						if (pub != null)
						{
							pub.startVideoData(msgConfig.length, nextFrame.timecode);
							pub.addVideoDataInc(msgConfig, 0, msgConfig.length);
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.regionMatches("", 39 * 9) + name + Base64.subSequence(338 / 63, "") + e.toString());
			}

			ret = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence(29 - -63, "") + name + JSON.regionMatches("", 59 * 41) + e.toString());
		}
		
		return ret;
	}

	/**
	 * Pulls codec configuration out of an encoded frame, converts it to avcC and decodes that back
	 * to get level, profile, dimensions and rate. It then publishes the info and sends the avcC
	 * with a config header. It returns false when the frame carries no usable configuration, so
	 * run retries on later packets.
	 */
	public boolean sendH264CodecConfig(TranscoderPacket nextFrame)
	{
		boolean ret = false;
		try
		{
			if (nextFrame.buffer != null && nextFrame.len > 0)
			{
				RTPPacketCodecConfigInfo codecInfo = H264Utils.extractCodecConfigFromFrame(nextFrame.buffer, 0, (int)nextFrame.len);
				if (codecInfo != null)
				{
					byte[] avcC = H264Utils.codecConfigInfoToAVCC(codecInfo);
					if (avcC != null)
					{
						H264CodecConfigInfo extractedCodecInfo = H264Utils.decodeAVCC(avcC, 0);
						if (extractedCodecInfo != null)
						{
							MediaCodecInfoVideo infoVideo = new MediaCodecInfoVideo();
							infoVideo.setCodecId(7);
							infoVideo.setVideoLevel(extractedCodecInfo.levelIDC);
							infoVideo.setVideoProfile(extractedCodecInfo.profileIDC);
							infoVideo.setVideoWidth(extractedCodecInfo.width);
							infoVideo.setVideoHeight(extractedCodecInfo.height);
							infoVideo.setDisplayWidth(extractedCodecInfo.displayWidth);
							infoVideo.setDisplayHeight(extractedCodecInfo.displayHeight);
							infoVideo.setFrameRate(extractedCodecInfo.frameRate);
							infoVideo.setCodecConfig(avcC);
							
							encodeSession.setCodecInfo(infoVideo);
							sessionDestination.updateEncodeCodecInfoVideo(nextFrame.timecode, infoVideo);
							liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(encodeSession, infoVideo);
							
							logCodecInfo();
							
							int timecodeOffset = 0;

							byte[] is = new byte[5];
							// The header is codec plus 16, with byte 1 set to 0, while encoded
							// frames use 1. The offset bytes are zero.
							is[0] = (byte)(codec + 16);
							is[1] = (byte)0;
							is[2] = (byte)((timecodeOffset >> 16) & 0xFF);
							is[3] = (byte)((timecodeOffset >> 8) & 0xFF);
							is[4] = (byte)(timecodeOffset & 0xFF);

							try
							{
								TranscoderPacketSorterSession sorterSession = transcodingSession.getPacketSorter();
								if (sorterSession != null)
								{
									TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(sortAdderWorker, 9, nextFrame.timecode);
									sorterHolder.addFragment(is, 0, is.length);
									sorterHolder.addFragment(avcC, 0, avcC.length);
									sorterSession.addVideoPacket(name, sorterHolder);
								}
								else
								{
									synchronized(sessionDestination.getLock())
									{
										Publisher pub = sessionDestination.getPublisher();
										if (pub != null)
										{
											pub.startVideoData(is.length + avcC.length, nextFrame.timecode);
											pub.addVideoDataInc(is, 0, is.length);
											pub.addVideoDataInc(avcC, 0, avcC.length);
										}
									}
								}
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence(194 / 51, "") + name + Base64.subSequence(-18 + 25, "") + e.toString());
							}

							ret = true;
						}
					}
				}
			}

			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.regionMatches("", 1282 / 190) + name + JSON.regionMatches("", 7 * 11) + e.toString());
		}
	
		return ret;
	}
	
	/**
	 * Sets the stream's published video codec id when a publisher exists, and does nothing
	 * otherwise.
	 */
	public void setPublishCodec(int codec)
	{
		
		synchronized(sessionDestination.getLock())
		{
			Publisher pub = sessionDestination.getPublisher();
			if (pub != null)
			{
				pub.getStream().setPublishVideoCodecId(codec);
			}
		}
	}
	
	/**
	 * Worker loop. It takes frames from the head of the queue under the lock and processes each
	 * outside it. It stops when inactive, when the queue is empty, or once more than maxCycleCount
	 * frames are done, then clears isRunning and calls runIfNeeded so remaining work can be
	 * rescheduled. An exception is logged and the outer loop resumes draining.
	 */
	public void run()
	{
		int numFramesProcessed = 0;
		while (true)
		{
			try
			{
				while (true)
				{
					TranscoderEncodeFrameHolder nextFrame = null;
					synchronized(lock)
					{
						if (!active || numFramesProcessed > maxCycleCount)
						{
							isRunning = false;
							runIfNeeded();
							return;
						}
						if (encodeFrames.size() > 0)
						{
							nextFrame = encodeFrames.remove(0);
							numFramesProcessed++;
						}
						else
						{
							isRunning = false;
							runIfNeeded();
							return;
						}
					}			

					if (nextFrame.encoderNextFrame !=  null)
					{
						boolean processFrame = true;
						int skipFrameCountLocal = 0;			
						
						synchronized(lock)
						{
							// Combines the configured skip count with the encode session's runtime
							// count, and reads the running skip counter.
							int skipCountCombined = skipFrameCount + encodeSession.getSkipFrameCount();
							boolean isKeyFramesOnly = encodeSession.isKeyFramesOnly();
							int framesSkipped = encodeSession.getFramesSkipped();
							
							// Keys-only mode processes only frames with frameType 1 and keeps the
							// counter at zero.
							if (isKeyFramesOnly)
							{
								skipFrameCountLocal = 0;
								if (nextFrame.encoderNextFrame.frameType != 1)
									processFrame = false;
							}
							else
							{
								if (skipCountCombined > 0)
								{
									if (nextFrame.encoderNextFrame.frameType != 1)
									{
										// Worked example with a combined count of 2. Non-key
										// frames with counter 0 and 1 are skipped and the counter
										// becomes 1, then 2. The next one has counter 2 >= 2, so
										// it is encoded and the counter resets to 0. This means
										// one in three non-key frames is encoded, while key frames
										// are always processed.
										if (framesSkipped >= skipCountCombined)
										{
											skipFrameCountLocal = 0;
											processFrame = true;
										}
										else
										{
											skipFrameCountLocal = framesSkipped + 1;
											processFrame = false;
										}
									}
									else
									{
										// reset counter when hitting key frame
										skipFrameCountLocal = 0;
									}
								}
							}

							// check to see if the drop all is set
							if (disabled)
								processFrame = false;
							
							// update framesSkipped count
							encodeSession.setFramesSkipped(skipFrameCountLocal);
		
						}
				  	
						if (processFrame)
						{
							try
							{
								List<TranscoderPacket> packetList = new ArrayList<TranscoderPacket>();
								long addFrameStatus;
								long getFrameStatus;
								long forceKeyFrame = 0;
								boolean isFrameGrabAvailable = false;
								
								// Frame numbers come from the base counter and only advance for
								// frames that reach the encoder.
								long frameNum = incFrameCount();
								if (!keyFrameIntervalFollowSource)
								{
									// A fixed interval asks the encoder for a key frame (1) on
									// multiples of the interval and for none (2) otherwise. With
									// an interval of 60, frame 120 gives 1 and frame 121 gives 2.
									// An interval of zero throws ArithmeticException, which the
									// catch below logs.
									forceKeyFrame = (frameNum % keyFrameInterval) == 0 ? 1 : 2;
								}
								
								encodeSession.notifyOnBeforeEncodeFrame(streamDestination, frameNum);
								
								// The running frame number is wrapped onto the shared encoder
								// buffers. For example, with 8 total frames, frame 19 uses slot 3.
								// Add and fetch are separate calls, so packetList can hold zero,
								// one or several packets for one input frame.
								addFrameStatus = nativeSession.videoEncoderAddFrame(nativeObj, encoderHandle, nextFrame.encoderNextFrame.encoderNextFrame % sessionVideo.getEncoderTotalFrames(), frameSizeIndex, forceKeyFrame);
								doNativeLogging();
								
								if (addFrameStatus != 0)
								{
									WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(JSON.regionMatches("", 666 / 123) + name + Base64.subSequence(269 / 68, "") + addFrameStatus);
								}
								
								getFrameStatus = nativeSession.videoEncoderGetEncodedFrames(nativeObj, encoderHandle, packetList);
								doNativeLogging();
								
								if (getFrameStatus != 0)
								{
									WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(JSON.regionMatches("", 1153 / 244) + name + Base64.subSequence(13 - -47, "") + getFrameStatus);
								}

								isFrameGrabAvailable = streamDestination.isFrameGrabAvailable();
								if (isFrameGrabAvailable)
								{
									// Pending frame grabs are read from the same buffer slot and
									// size index, and each grab with bytes is handed to the vhost
									// thread pool so the encode loop does not wait.
									List<TranscoderFrameGrabHolder> frmGrabList = streamDestination.getAndClearPendingFrameGrabs();
									for(TranscoderFrameGrabHolder frmHolder : frmGrabList)
									{
										TranscoderNativeVideoFrame nfrm = new TranscoderNativeVideoFrame();
										nfrm.setWidth(frmHolder.width);
										nfrm.setHeight(frmHolder.height);
										
										nativeSession.videoEncoderBufferGetVideoFrame(nativeObj, nextFrame.encoderNextFrame.encoderNextFrame % sessionVideo.getEncoderTotalFrames(), frameSizeIndex, nfrm);
										
										if (nfrm.bytes != null)
										{
											TranscoderFrameGrabRunner frameGrabRunner = new TranscoderFrameGrabRunner(frmHolder, nfrm);
											liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(frameGrabRunner);
										}
									}
								}

								encodeSession.notifyOnAfterEncodeFrame(streamDestination, frameNum);
								
								for(TranscoderPacket nextFrame2 : packetList)
								{
									// While the destination wants codec config, each packet first
									// tries to send it. If the attempt fails, the flag stays set
									// and the packet is not sent as a frame, so packets are
									// dropped until a config goes out. If it succeeds, that same
									// packet is then sent as a normal frame.
									boolean sendCodecConfig = sessionDestination.isSendPublisherCodecConfigVideo();
									if (sendCodecConfig)
									{
										setPublishCodec(codec);
										switch (codec)
										{
											case 7:
											{
												if (this.sendH264CodecConfig(nextFrame2))
													sendCodecConfig = false;
												break;
											}
											case 9: 
											{
												if (this.sendH263CodecConfig(nextFrame2))
													sendCodecConfig = false;
												break;
											}
											case 8: 
											{
												if (sendVP8CodecConfig(nextFrame2))
													sendCodecConfig = false;
												break;
											}
											// Codecs without a config path clear the flag at once.
											default:
												sendCodecConfig = false;
										}
										sessionDestination.setSendPublisherCodecConfigVideo(sendCodecConfig);
									}
									
									if (!sendCodecConfig)
									{
										switch (codec)
										{
											case 7:
											{
												this.sendH264Frame(nextFrame2);
												break;
											}
											case 9: 
											{
												this.sendH263Frame(nextFrame2);
												break;
											}
											case 8: 
											{
												this.sendVP8Frame(nextFrame2);
												break;
											}
											default:
										}
									}				
								}
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.regionMatches("", 1054 / 158) + name + Base64.subSequence(-36 - -30, "") + e.toString());
							}
						}
						// The frame is released to the scaler whether it was encoded, skipped or
						// failed, because the encode errors are caught above.
						scalerWorker.markEncoderFrameDone(nextFrame.encoderNextFrame.encoderNextFrame);

					}
					
					if (nextFrame.packet != null)
					{
						sendPassThroughPacket(nextFrame.packet);
					}
					
					// Called after every queue item, including pass-through packets.
					sessionDestination.sendOnMetadataUpdate();

				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.subSequence(11 * 39, "") + e.toString());
				e.printStackTrace();
			}
		}
	}

}
