/*
 * Decodes incoming video packets through a native decoder and passes each decoded frame to the
 * session's scaler worker. handlePacket queues packets in the shared session video state under the
 * session lock and wakes the worker. run then takes one packet per free decoder frame slot,
 * applies key-frame filtering, and calls decodePacket outside the lock. The first codec-config
 * packet parses stream parameters and publishes codec info. It also creates the native decoder and
 * encoder buffers once and sets up every encoder worker once. Ordinary frames reach the native
 * decoder only after both of those steps have finished.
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
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TranscoderWorkerVideoDecoder extends TranscoderWorkerBase
{
	private TranscoderStreamSourceVideo sourceVideo = null;
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderWorkerVideoScaler videoScaler = null;
	
	/**
	 * Cleared once the native decoder has been created, which happens only on a config packet
	 * while at least one encoder exists. Until it and needEncoderSetup are both false, every
	 * non-config frame is dropped in decodePacket.
	 */
	private boolean needDecoderInit = true;
	private boolean needEncoderSetup = true;
	
	/**
	 * FIFO of timecode/frame-type records, one appended for each frame submitted to the native
	 * decoder. Records are removed in the same order as the decoder reports output frames. It is
	 * touched only inside decodePacket.
	 */
	private List<TranscoderDecodedFrame> decodedFrames = new ArrayList<TranscoderDecodedFrame>();
	
	/**
	 * Must run before the worker is started. Sharing the session video lock puts handlePacket,
	 * incDecoderCurrentFrame and run on the same monitor as the other session workers. videoScaler
	 * may be null; decoded frames are then counted but not forwarded.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo sourceVideo)
	{
		super.init(liveStreamTranscoder);
		
		sessionVideo = transcodingSession.getSessionVideo();
		lock = sessionVideo.getLock();
		
		this.sourceVideo = sourceVideo;

		videoScaler = transcodingSession.getVideoScalerWorker();
	}

	/**
	 * Creates buffer sets sized by the encoder's total frame count, then one native buffer per
	 * configured output frame size, scaled from the source image dimensions. A non-zero result
	 * from set creation skips all per-size buffers.
	 */
	public void allocateEncoderBuffers(long imageWidth, long imageHeight)
	{
		long ret=0;
		
		try
		{
			ret = nativeSession.videoEncoderBufferSetsCreate(nativeObj, sessionVideo.getEncoderTotalFrames());
			doNativeLogging();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.regionMatches("", 55 + 83) + e.toString());
		}
		
		if (ret != 0)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(102 + 34, "")+sessionVideo.getEncoderTotalFrames());
			return;
		}
		
		try
		{
			for(TranscoderVideoFrameSizeHolder frameSizeHolder : sessionVideo.getEncoderFrameSizes())
			{
				frameSizeHolder.calculateActualSize(imageWidth, imageHeight);
				TranscoderLongByReference frameIndex = new TranscoderLongByReference();
				// Starts at -1 so that a native call that returns 0 without writing an index still
				// counts as a failure below.
				frameIndex.value=-1;
				TranscoderVideoFrameSize frameSize = frameSizeHolder.getVideoFrameSize();
				
				
				try
				{
					ret = nativeSession.videoEncoderBufferAdd(nativeObj, frameSizeHolder.getActualWidth(), frameSizeHolder.getActualHeight(), frameSize.getFitMode(), frameSize.getFourcc(), frameIndex);
					doNativeLogging();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.regionMatches("", 814 / 251) + frameSizeHolder.toString() + JSON.regionMatches("", 7 - 35) + e.toString());
				}
				
				// A failed size is skipped and gets no frame index, while the remaining sizes are
				// still attempted.
				if (ret != 0 || frameIndex.value < 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(180 / 38, "") + frameSizeHolder.toString() + Base64.subSequence(11 * 29, ""));
					continue;
				}
				
				frameSizeHolder.setFrameIndex(frameIndex.value);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.regionMatches("", 41 * 37) + e.toString());
		}
	}
	
	/**
	 * Builds the native decoder in a fixed order: create, set GPU, apply parameters, optionally
	 * read parameters back, initialize, then allocate decode buffers. Each failure is only logged,
	 * and later steps still run.
	 */
	private final void initDecoder(int videoCodec)
	{		
		try
		{
			long ret = 0;

			ret = nativeSession.videoDecoderCreate(nativeObj, videoCodec, liveStreamTranscoder.getDecoderVideoImplementation(videoCodec), sourceVideo.getFourcc());
			doNativeLogging();
			if (ret != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 102 - 28)+ret);
			
			ret = nativeSession.videoDecoderSetGPUID(nativeObj,  sourceVideo.getGPUID());
			doNativeLogging();
			if (ret != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(-18 - 10, "")+ret);
			
			Map encodingParameters = sourceVideo.getEncodingParameters();
			if (encodingParameters != null && encodingParameters.size() > 0)
			{
				// Source encoding parameters are mapped to native decode parameters for
				// implementation 0; nothing is sent when none resolve.
				List<TranscoderNativeParameterValue> parameterValues = TranscoderNativeParameterInfo.resolveVideoDecodeParameters(encodingParameters, 0);
				if (parameterValues != null && parameterValues.size() > 0)
				{
					TranscoderNativeParameterValue[] pv_array = parameterValues.toArray(new TranscoderNativeParameterValue[parameterValues.size()]);
						
					ret = nativeSession.videoDecoderSetParameterValues(nativeObj,  pv_array);
					doNativeLogging();
					if (ret != 0)
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(-43 - 21, "")+ret);
				}
			}
			
			if (sourceVideo.isLogDecodingParameters())
			{
				List<TranscoderNativeParameterHolder> parameterValues = TranscoderNativeParameterInfo.getVideoDecodeParameterListByImplementation(0, true);
				if (parameterValues != null && parameterValues.size() > 0)
				{
					// The native call fills these holders in place, which is why each element is
					// cast back to a holder below to print its type, description and value.
					TranscoderNativeParameterValue[] pv_array = parameterValues.toArray(new TranscoderNativeParameterValue[parameterValues.size()]);
						
					ret = nativeSession.videoDecoderGetParameterValues(nativeObj, pv_array);
					doNativeLogging();
					if (ret != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 21 * 13)+ret);
					}
					else
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
						logger.info(JSON.regionMatches("", -64 - 29));
						for(int i=0; i<pv_array.length; i++)
						{
							TranscoderNativeParameterHolder parameterHolder = (TranscoderNativeParameterHolder)pv_array[i];
						
							logger.info(Base64.subSequence(125 - 28, "")+parameterHolder.dataTypeToString()+JSON.regionMatches("", -53 - 17)+parameterHolder.getDescription());
							logger.info(parameterHolder.getGroupName()+""+parameterHolder.getVariableName()+JSON.regionMatches("", 74 + 73)+parameterHolder.valueToString());
						}
					}
				}
			}
			
			ret = nativeSession.videoDecoderInitialize(nativeObj);
			doNativeLogging();
			if (ret != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 80 - 47)+ret);
			
			ret = nativeSession.videoDecoderBuffersCreate(nativeObj, sessionVideo.getDecoderTotalFrames());
			doNativeLogging();
			if (ret != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(1339 / 229, "")+ret);

			
			MediaCodecInfoVideo containerVCI = sessionVideo.getCodecInfo();
		
			StringBuffer s = new StringBuffer();
			if(containerVCI != null)
			{
				s.append(Base64.subSequence(65 + 23, "") + FLVUtils.videoCodecToString(containerVCI.getCodecId())+Base64.subSequence(57 * 23, ""));
				// Codec id 7 is H.264 (as in decodePacket), so its profile and level are printed
				// by name; other codecs print the raw numbers.
				s.append(Base64.subSequence(17 * 25, "")+(containerVCI.getCodecId()==7?H264Utils.profileIDCToString(containerVCI.getVideoProfile()):containerVCI.getVideoProfile()+"")+JSON.regionMatches("", -49 - -4));
				s.append(Base64.subSequence(6 - -2, "")+(containerVCI.getCodecId()==7?H264Utils.levelIDCToString(containerVCI.getVideoLevel()):containerVCI.getVideoLevel()+"")+Base64.subSequence(54 - 22, ""));
				s.append(JSON.regionMatches("", 671 / 199)+containerVCI.getVideoWidth()+""+containerVCI.getVideoHeight()+JSON.regionMatches("", 17 * 39));
				s.append(Base64.subSequence(555 / 127, "")+containerVCI.getDisplayWidth()+""+containerVCI.getDisplayHeight()+JSON.regionMatches("", 11 * 25));
				s.append(Base64.subSequence(93 + 96, "")+containerVCI.getFrameRate());
			}
			
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(""+s.toString()+"", null, JSON.regionMatches("", 686 / 106), "", 200, liveStreamTranscoder.getStreamName());
			
			sourceVideo.setLogStop(true);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.subSequence(9 * 35, "") + e.toString());
		}
	}
	
	@Override
	protected boolean isWorkWaiting()
	{
		// Reports no work once the worker is inactive; otherwise the session decides, read under
		// the lock so the answer matches run's own check.
		boolean workWaiting = false;
		
		synchronized(lock)
		{
			if(!active)
				return false;
			
			workWaiting = sessionVideo.isDecoderWorkWaiting();
		}
		
		return workWaiting;
	}
	
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		// Queueing and runIfNeeded happen under one lock, so run cannot decide to exit between the
		// packet arriving and the wake-up.
		synchronized(lock)
		{
			sessionVideo.addPacket(new TranscoderAMFPacketHolder(packet));
			
			runIfNeeded();
		}
	}

	/**
	 * Advances the session's decoder frame counter and re-checks for work, since
	 * getDecoderNextFrame can then yield a slot that run was waiting for.
	 */
	public void incDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			sessionVideo.incDecoderCurrentFrame();
			runIfNeeded();
		}
	}
	
	/**
	 * Fallback frame rate from the RTP video track's info string. Returns 0 when the stream, RTP
	 * stream or track is missing, when the value is absent, or when it is not a number.
	 */
	private double getRtpFrameRate()
	{
		double frameRate = 0.0;
		
		IMediaStream stream = liveStreamTranscoder.getStream();
		if(stream!=null)
		{
			RTPStream rtpStream = stream.getRTPStream();
			if(rtpStream!=null)
			{
				RTPTrack videoTrack = rtpStream.getVideoTrack();
				if(videoTrack!=null)
				{
					String sFrameRate = videoTrack.getTrackInfo(Base64.subSequence(14 + 109, ""));
					
					if(sFrameRate!=null)
					{
						try
						{
							frameRate = Double.parseDouble(sFrameRate);
						}
						catch(Exception e){}
					}
				}
			}
		}

		return frameRate;
	}
	
	public void run()
	{
		// Counts only decoded cycles, and run exits once it exceeds maxCycleCount. With
		// maxCycleCount 10, eleven decodes happen (counts 0 through 10) before runIfNeeded hands
		// the next batch to a fresh run.
		int decodeCount=0;
		
		while(true)
		{
			try
			{
				AMFPacket amfPacket = null;
				long frameNumber = -1;
				boolean doExit = true;
				boolean doDecode = true;
				synchronized(lock)
				{
					checkWork:
					{
						if(!active || decodeCount>maxCycleCount)
							break checkWork;
						
						frameNumber = sessionVideo.getDecoderNextFrame();
						
						// A negative value means no decoder frame slot is free, so the worker
						// stops until incDecoderCurrentFrame frees one.
						if(frameNumber < 0)
							break checkWork;
					
						// While a submitted packet is still being consumed, no new packet is
						// popped. amfPacket stays null, and decodePacket only drains decoder
						// output for the slot.
						if(!sessionVideo.isPacketInProcess())
						{
							TranscoderAMFPacketHolder packetHolder = sessionVideo.popPacket();
							if(packetHolder == null)
								break checkWork;
							
							amfPacket = packetHolder.packet;
							
							if(amfPacket != null)
							{
								// Config packets bypass every filter so the decoder and encoders
								// can always be set up.
								if(!FLVUtils.isVideoCodecConfig(amfPacket))
								{
									boolean packetIsKeyFrame = FLVUtils.isVideoKeyFrame(amfPacket);
									boolean lastDecodeIsKeyFrame = sessionVideo.isLastDecodeKeyFrame();
									
									int decoderFilter = sessionVideo.getDecoderFilter();
									// Filter 255 drops all frames. Filter 1 drops a non-key frame
									// only when the previously decoded frame was also not a key
									// frame. For K,P,P,P the key frame and the first P are
									// decoded, and the remaining Ps are dropped until the next key
									// frame, because dropped packets never update the last-decode
									// flag.
									if(decoderFilter == 255 || (decoderFilter == 1 && !packetIsKeyFrame && !lastDecodeIsKeyFrame))
									{
										doDecode = false;
									}
									else if(sessionVideo.isWaitForKeyFrame())
									{
										if(packetIsKeyFrame)
											sessionVideo.setWaitForKeyFrame(false);
										else
											doDecode = false;
									}
								}
							}
						}
						
						// A dropped packet is still consumed, but it does not count toward
						// decodeCount, so the loop goes on to the next packet.
						doExit = false;
						
						if(doDecode)
							decodeCount++;
					}
					
					// nothing to do: mark stopped and restart if work arrived meanwhile
					if(doExit)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
				}

				// Decoding runs outside the lock so producers can keep queueing packets while
				// native work is in progress.
				if(doDecode)
					decodePacket(amfPacket, frameNumber);
			}
			catch(Exception e)
			{
				// The exception is logged and the loop keeps running, so one bad packet does not
				// stop the worker.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.regionMatches("", 114 + 35) + e.toString());
			}
		}
	}
	
	/**
	 * Works in two phases: submit the packet, if any, to the native decoder, then poll the decoder
	 * for the given frame slot until it either takes the input or returns a decoded frame.
	 */
	private final void decodePacket(AMFPacket amfPacket, long frameNumber)
	{
		try
		{
			long ret = 0;
			long decoderTotalFrames = sessionVideo.getDecoderTotalFrames();
			
			if (amfPacket != null)
			{
				// Only FLV video-type packets (type 9) are handled; any other type returns before
				// the draining phase.
				if (amfPacket.getType() != 9)
					return;
				
				boolean packetIsDecodable = true;
				
				// Every pass-through encoder gets the raw packet. If all encoders are
				// pass-through, the frame is counted as sent and finished without decoding, though
				// config handling below still runs.
				if(sessionVideo.getPassThroughCount()>0)
				{
					int encoderCount=0;
					List<TranscoderWorkerVideoEncoder> encoderWorkers = transcodingSession.getVideoEncoderWorkers();
					for(TranscoderWorkerVideoEncoder encoderWorker :encoderWorkers)
					{
						if(encoderWorker.isPassThrough())
							encoderWorker.addPassThroughPacket(amfPacket);
						else
							encoderCount++;
					}
					
					if(encoderCount == 0)
					{
						sessionVideo.incDecoderSentFrames();
						sessionVideo.markEncoderAllFramesDone();
						packetIsDecodable = false;
					}
				}
				
				int bufSize=-1;
	
				boolean videoCodecConfig = FLVUtils.isVideoCodecConfig(amfPacket);
				boolean videoKeyFrame = FLVUtils.isVideoKeyFrame(amfPacket);
				
				if(!videoCodecConfig)
					sessionVideo.setLastDecodeKeyFrame(videoKeyFrame);

				byte[] amfData = amfPacket.getData();
				bufSize = amfPacket.getSize();
				
				// The first 5 bytes are the FLV video header (frame-type/codec byte, packet type,
				// composition offset), and the payload passed to the native calls starts after
				// them. Packets with no payload are ignored.
				if(bufSize <= 5)
					return;
				
				long timecode = amfPacket.getAbsTimecode();
				long timecodeOffset	 = FLVUtils.getVideoTimecodeOffset(amfPacket); // this is the timecode represented as cts in the packet
				long frameType = FLVUtils.getFrameType(amfData[0]);
				int videoCodec =  FLVUtils.getVideoCodec(amfData[0]);
				
				// Converts decode time to presentation time; for example, an absolute timecode of
				// 1000 with an offset of 66 gives 1066.
				timecode += timecodeOffset;
				
				if(videoCodecConfig)
				{
					MediaCodecInfoVideo codecInfo = null;
					int cw = 0;
					int ch = 0;
					double frameRate = 0;
					
					switch(videoCodec)
					{
						case 7://H.264
						{
							H264CodecConfigInfo h264ci = H264Utils.decodeAVCC(amfData, 5);
							if (h264ci != null)
							{
								sessionVideo.setDecoderConfigInfo(h264ci);
								
								// save the decoder config for the encoder
								codecInfo = new MediaCodecInfoVideo();
								// The config record is stored without the 5-byte header so
								// encoders receive the raw codec configuration.
								byte[] configBytes = new byte[amfData.length-5];
								System.arraycopy(amfData, 5, configBytes, 0, configBytes.length);
								cw = h264ci.displayWidth;
								ch = h264ci.displayHeight;
								frameRate = h264ci.frameRate;

								codecInfo.setCodecId(videoCodec);
								codecInfo.setVideoLevel(h264ci.levelIDC);
								codecInfo.setVideoProfile(h264ci.profileIDC);
								codecInfo.setVideoWidth(h264ci.width);
								codecInfo.setVideoHeight(h264ci.height);
								codecInfo.setDisplayWidth(h264ci.displayWidth);
								codecInfo.setDisplayHeight(h264ci.displayHeight);
								codecInfo.setFrameRate(h264ci.frameRate);
								codecInfo.setCodecConfig(configBytes);
								sessionVideo.setCodecInfo(codecInfo);
								liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(codecInfo);
							}
							break;
						}
						case 10:
						{
							MPEG4CodecConfigInfo m4cci = MPEG4Utils.decodeConfigBytes(amfData, 5, amfData.length - 5);
							if (m4cci != null)
							{
								System.out.println(Base64.subSequence(-3 - 62, "")+m4cci.toString());
								
								sessionVideo.setDecoderConfigInfo(m4cci);
								
								// save the decoder config for the encoder
								codecInfo = new MediaCodecInfoVideo();
								byte[] configBytes = new byte[amfData.length-5];
								System.arraycopy(amfData, 5, configBytes, 0, configBytes.length);
								cw = m4cci.displayWidth;
								ch = m4cci.displayHeight;
								frameRate = m4cci.frameRate;

								codecInfo.setCodecId(videoCodec);
								codecInfo.setVideoLevel(m4cci.level);
								codecInfo.setVideoProfile(m4cci.profile);
								codecInfo.setVideoWidth(m4cci.frameWidth);
								codecInfo.setVideoHeight(m4cci.frameHeight);
								codecInfo.setDisplayWidth(m4cci.displayWidth);
								codecInfo.setDisplayHeight(m4cci.displayHeight);
								codecInfo.setFrameRate(m4cci.frameRate);
								codecInfo.setCodecConfig(configBytes);
								sessionVideo.setCodecInfo(codecInfo);
								liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(codecInfo);
							}
							break;
						}
						case 11:
						{
							MPEG2CodecConfigInfo m2cci = MPEG2Utils.decodeConfigBytes(amfData, 5, amfData.length - 5);
							if (m2cci != null)
							{
								sessionVideo.setDecoderConfigInfo(m2cci);
								
								// save the decoder config for the encoder
								codecInfo = new MediaCodecInfoVideo();
								byte[] configBytes = new byte[amfData.length-5];
								System.arraycopy(amfData, 5, configBytes, 0, configBytes.length);
								cw = m2cci.displayWidth;
								ch = m2cci.displayHeight;
								frameRate = m2cci.frameRate;

								codecInfo.setCodecId(videoCodec);
								codecInfo.setVideoLevel(m2cci.level);
								codecInfo.setVideoProfile(m2cci.profile);
								codecInfo.setVideoWidth(m2cci.frameWidth);
								codecInfo.setVideoHeight(m2cci.frameHeight);
								codecInfo.setDisplayWidth(m2cci.displayWidth);
								codecInfo.setDisplayHeight(m2cci.displayHeight);
								codecInfo.setFrameRate(m2cci.frameRate);

								codecInfo.setCodecConfig(configBytes);
								sessionVideo.setCodecInfo(codecInfo);
								liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(codecInfo);
							}
							break;
						}
						default:
							break;
					}
					
					// RTP source missing framerate
					if(frameRate <= 0)
					{
						double rtpFrameRate = getRtpFrameRate();
						if(rtpFrameRate > 0)
							frameRate = rtpFrameRate;
					}
					
					if(frameRate <= 0)
					{
						frameRate = liveStreamTranscoder.getSourceStreamFrameRate();
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", -35 + 89)+liveStreamTranscoder.getContextStr()+Base64.subSequence(285 / 66, "")+frameRate);
					}
					
					double srcStreamMaxFrameRate = liveStreamTranscoder.getSourceStreamMaxFrameRate();
					// A rate above a positive maximum is replaced by the configured source rate;
					// for example, a parsed 120 with a maximum of 60 falls back to
					// getSourceStreamFrameRate.
					if(srcStreamMaxFrameRate > 0 && frameRate > liveStreamTranscoder.getSourceStreamMaxFrameRate())
					{
						frameRate = liveStreamTranscoder.getSourceStreamFrameRate();
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 652 / 196)+liveStreamTranscoder.getContextStr()+Base64.subSequence(653 / 217, "")+srcStreamMaxFrameRate+JSON.regionMatches("", 17 * 47)+frameRate);
					}
					
					// With no encoders, the decoder is never created. needDecoderInit then stays
					// true, so every later frame returns at the check below.
					if(sessionVideo.getEncoderCount() > 0)
					{
						if (needDecoderInit)
						{
							initDecoder(videoCodec);
							
							// cw and ch stay 0 when parsing failed or the codec id is unhandled,
							// and in that case no encoder buffers are allocated.
							if(cw>0 && ch>0)
								allocateEncoderBuffers(cw, ch);
							
							needDecoderInit=false;
						}
						
						// The config payload is sent to the decoder on every config packet. A
						// failure returns before encoder setup, so frames keep being dropped until
						// a config packet succeeds.
						ret = nativeSession.videoDecoderDecodeCodecConfig(nativeObj, amfData, 5L, bufSize-5);
						doNativeLogging();

						if (ret != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(101 - 47, "")+ret);
							return;
						}
					}

					// Encoders are configured only from the first config packet that gets this
					// far; later config packets do not set them up again.
					if(needEncoderSetup)
					{
						List<TranscoderWorkerVideoEncoder> encoderWorkers = transcodingSession.getVideoEncoderWorkers();
						for(TranscoderWorkerVideoEncoder encoderWorker :encoderWorkers)
						{
							encoderWorker.setSourceVideoParams(cw, ch, frameRate);
						    encoderWorker.setupEncoder();
						}

						needEncoderSetup=false;
					}
				}
				
				if(!packetIsDecodable || videoCodecConfig || needDecoderInit || needEncoderSetup)
					return;
				
				sessionVideo.notifyOnBeforeDecodeFrame(sourceVideo, frameCount);
				
				// The record is appended before the native add, so decoded outputs pair with
				// records in submission order.
				TranscoderDecodedFrame decodedFrame = new TranscoderDecodedFrame();
				decodedFrame.timecode = timecode;
				decodedFrame.frameType = frameType;
				decodedFrames.add(decodedFrame);
				
				// add the frame to the decoder 
				nativeSession.videoDecoderAddFrame(nativeObj, amfData, 5L, bufSize-5, timecode, frameType);
				doNativeLogging();

				// Keeps run from popping further packets until the decoder reports that this input
				// has been consumed.
				sessionVideo.setPacketInProcess(true);

				sessionVideo.notifyOnAfterDecodeFrame(sourceVideo, frameCount);
			
				frameCount++;
			}
			
			TranscoderDecodedFrame decodedFrame = null;
			boolean reachedEOS=false;
			boolean rc = false;
			 
			TranscoderLongByReference stateFlags = new TranscoderLongByReference();
			while (!rc)
			{
				stateFlags.value = 0;
				// The slot index wraps around the decoder buffer count; for example, frame 17 with
				// 8 buffers uses slot 1.
				ret = nativeSession.videoDecoderDecode(nativeObj, frameNumber % decoderTotalFrames, stateFlags);
				doNativeLogging();
				
				rc = false;

				// Bit 1 means the decoder took the input, which frees run to pop the next packet
				// and ends this polling loop.
				if ((stateFlags.value & 1L) == 1L)
				{
					rc = true;
					sessionVideo.setPacketInProcess(false);
				}
				
				// An output frame is ready only when bits 2 and 4 are both set; bit 2 alone keeps
				// the loop polling.
				if ((stateFlags.value & 2L) == 2L)
				{
					if ((stateFlags.value & 4L) == 4L)
					{
						if(decodedFrames.size()>0)
							decodedFrame = decodedFrames.remove(0);
						
						reachedEOS = ((stateFlags.value & 8L) == 8L);
						
						synchronized(lock)
						{
							// When no record is waiting, the output is neither counted nor
							// forwarded. Otherwise the frame carries its slot number so the scaler
							// can track which decoder buffer holds it.
							if(decodedFrame!=null)
							{
								sessionVideo.incDecoderSentFrames();
								if(videoScaler!=null)
								{
									decodedFrame.decoderNextFrame = frameNumber;
									videoScaler.addDecodedFrame(decodedFrame);
								}
							}
							
							rc = true;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.regionMatches("", -59 - -61) + e.toString());
			e.printStackTrace();
		}
	}
}
