/*
 * Decodes the session's incoming audio packets in native code and feeds the decoded frames to the
 * session's audio encoder workers. Packets arrive through handlePacket and queue on the shared
 * TranscoderSessionAudio. run then drains them on a worker thread, pairing each packet with a
 * decoder frame slot, and hands each one to decodePacket. That method routes packets to
 * pass-through encoders and derives codec info from config or header bytes. It then creates the
 * native decoder and encoders once, decodes the first frame to learn the real output format, and
 * after that decodes each frame into its slot. All queue and counter state is guarded by the
 * session's lock, and native decoding runs outside it.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.speex.SpeexUtils;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class TranscoderWorkerAudioDecoder extends TranscoderWorkerBase
{
	/**
	 * Source passed in by init; its log-stop flag is set once the decoder has been created.
	 */
	private TranscoderStreamSourceAudio audioSource = null;
	private TranscoderWorkerAudioEncoder audioEncoder = null;
	/**
	 * Shared per-session audio state: packet queue, frame counters, codec info and the lock.
	 */
	private TranscoderSessionAudio sessionAudio = null;
	/**
	 * Cleared after the first packet that prepares the encoder, even when no encoder exists, so
	 * decoder creation is attempted at most once after a successful pass.
	 */
	private boolean needsDecoderSetup = true;
	private boolean needsEncoderSetup = true;
	/**
	 * Set false by createDecoder when an MP3 layer 3 stream has an unusable sample rate; from then
	 * on no frame is decoded.
	 */
	private boolean decoderEnabled = true;
	// mp3 specific values that are set when the decoder is configured
	private int decoderLayer = 3;
	/**
	 * MP3 sample rate taken from the frame header; -1 until an MP3 header has been parsed.
	 */
	private int sampleRate = -1;
	/**
	 * Count of packets rejected by validatePacket; drives the throttled warning.
	 */
	private long skippedFrames = 0;
	
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceAudio audioSource)
	{
		super.init(liveStreamTranscoder);

		// Taking the session's lock makes this worker synchronize on the same object as the
		// session's other audio workers.
		sessionAudio = transcodingSession.getSessionAudio();
		lock = sessionAudio.getLock();
		this.audioSource = audioSource;
	}
	
	/**
	 * Runs in two native steps: it first creates a ring of getDecoderTotalFrames slots, then
	 * allocates each slot at a maximum frame size picked from the codec. Codecs 1, 2, 7, 8 and 11
	 * get 2048, and codec 10 and any unlisted codec get 1024. A nonzero status or an exception is
	 * only logged, so the caller carries on either way.
	 */
	private final void allocateDecoderBuffers(int decoderCodecId, int decoderAudioChannels,int decoderAudioSampleFrequency)
	{
		try
		{
			long status = 0;
	
			status = nativeSession.audioDecoderBuffersCreate(nativeObj,sessionAudio.getDecoderTotalFrames());
			doNativeLogging();
			
			if (status != 0)
			{
	            WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(779 / 115, "")+status);
	            return;
			}
			
			long decoderMaxFrameSize = 1024;
			switch(decoderCodecId)
			{
				case 1:
					decoderMaxFrameSize = 2048;
					break;

				case 2:
					decoderMaxFrameSize = 2048;
					break;

				case 7:
				case 8:
					decoderMaxFrameSize = 2048;
					break;

				case 10:
					decoderMaxFrameSize = 1024;
					break;

				case 11:
					decoderMaxFrameSize = 2048;
					break;
			}

			status = nativeSession.audioDecoderBuffersAllocate(nativeObj,decoderMaxFrameSize,decoderAudioChannels,decoderAudioSampleFrequency);
			doNativeLogging();
			if (status != 0)
			{
	            WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 1013 / 167)+status);
	            return;
			}		
		}
		catch(Exception e)
		{
            WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(Base64.subSequence(21 * 31, "")+e.toString());
		}		
	}
	
	
	/**
	 * Only these three rates pass, so 22050 or 16000 is rejected.
	 */
	final boolean isSupportedSampleRate(int sampleRate)
	{
		return (sampleRate == 32000 || sampleRate == 44100 || sampleRate == 48000);
	}
	
	/**
	 * The implementation normally comes from the transcoder, but for codec 2 the MP3 layer found
	 * in the header is used instead. A layer 3 stream at a rate such as 22050 disables decoding
	 * for good and creates nothing. Create and initialize must both return 0; on failure the
	 * method logs and returns without reporting the failure to its caller. On success it logs the
	 * session's codec info and stops logging on the source.
	 */
	private final void createDecoder(int decoderCodecId)
	{
		try
		{
			long result = 0;
			
			int decoderAudioImplementation = liveStreamTranscoder.getDecoderAudioImplementation(decoderCodecId);
			// for mp3 the layer selects the implementation; layer 3 needs a supported sample rate
			if (decoderCodecId == 2)
			{
				decoderAudioImplementation = this.decoderLayer;
				if (decoderLayer == 3 &&
					!isSupportedSampleRate(sampleRate))
				{
		            WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(356 / 110, "")+liveStreamTranscoder.getContextStr() + Base64.subSequence(1137 / 240, "") + sampleRate + Base64.subSequence(37 - 3, ""));
		            decoderEnabled = false;
					return;
				}
			}
			
			result= nativeSession.audioDecoderCreate(nativeObj,decoderCodecId,decoderAudioImplementation);
			doNativeLogging();
			if (result != 0)
			{
	            WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 6 - -25)+result);
	            return;
			}		
			
			result = nativeSession.audioDecoderInitialize(nativeObj);
			doNativeLogging();
			if (result != 0)
			{
	            WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(8 + 50, "")+result);
	            return;
			}		
			
			MediaCodecInfoAudio codecInfo = sessionAudio.getCodecInfo();
			StringBuffer warning = new StringBuffer();
			// Codec info may still be null here, for example when an AAC config could not be
			// parsed; the log line is then empty.
			if (codecInfo != null)
			{
				warning.append(Base64.subSequence(125 + 59, "")+FLVUtils.audioCodecToString(codecInfo.getCodecId())+ Base64.subSequence(9 * 45, ""));
				// Codecs 10 and 2 print the object type as a profile name; other codecs print the
				// raw number.
				warning.append(Base64.subSequence(408 / 60, "")+(codecInfo.getCodecId() == 10 || codecInfo.getCodecId() == 2 ? AACUtils.profileObjectTypeToString(codecInfo.getAudioObjectType()) : codecInfo.getAudioObjectType()+"")+ Base64.subSequence(39 * 11, ""));
				warning.append(JSON.regionMatches("", 51 + 65)+codecInfo.getAudioSampleFrequency()+ Base64.subSequence(671 / 155, ""));
				warning.append(Base64.subSequence(951 / 187, "")+codecInfo.getAudioChannels());
			}
            WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(""+warning.toString()+"", null, JSON.regionMatches("", -25 - 16), "", 200, liveStreamTranscoder.getStreamName());
            audioSource.setLogStop(true);
		}
		catch(Exception e)
		{
            WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(Base64.subSequence(127 - 32, "")+e.toString());
		}		
	}

	@Override
	protected boolean isWorkWaiting()
	{
		// Reports work only while active, so a deactivated worker is never restarted for queued
		// packets.
		synchronized(lock)
		{

			if (active)
				return sessionAudio.isDecoderWorkWaiting();
		}
		
		return false;
	}
	
	/**
	 * Queues the packet and starts the worker if needed, both under the lock, so run never sees a
	 * half-added packet.
	 */
	public void handlePacket(IMediaStream stream,AMFPacket amfPacket) 
	{
		synchronized(lock)
		{
			sessionAudio.addPacket(new TranscoderAMFPacketHolder(amfPacket));
			runIfNeeded();
		}
	}
	
	/**
	 * Called when an encoder has finished with a decoded frame; freeing that frame may let run
	 * claim a new slot.
	 */
	public void markEncoderFrameDone(long encoderFrameBufferId)
	{
		synchronized(lock)
		{
			sessionAudio.markEncoderFrameDone(encoderFrameBufferId);
			runIfNeeded();		
		}		
	}
	
	public void incDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			sessionAudio.incDecoderCurrentFrame();
			runIfNeeded();		
		}		
	}
	
	/**
	 * Each pass claims a frame slot and a packet under the lock, then decodes outside it, so
	 * producers are not blocked during native work. The run ends when the worker is inactive, no
	 * slot is free, the queue is empty or the cycle cap is passed. Before returning it clears
	 * isRunning and calls runIfNeeded under the lock, so work added meanwhile is not stranded.
	 */
	public void run()
	{
		int maxDecodeFrames = 0;

		while(true)
		{
			try
			{

				AMFPacket amfPacket = null;
				long frame = -1;
				boolean donePackets = false;
				boolean decodePacket = true;
				
				synchronized(lock)
				{
					// Only decoded packets count toward the cap, and the check comes before the
					// increment. With maxCycleCount 10, eleven packets decode and the twelfth pass
					// exits.
					if (active == false || maxDecodeFrames > maxCycleCount)
					{
						donePackets = true;
					}
					else
					{
						frame = sessionAudio.getDecoderNextFrame();
						
						// A negative frame means no decoder slot is free yet; the packet stays
						// queued.
						if (frame < 0)
						{
							donePackets = true;
						}
						else
						{
							TranscoderAMFPacketHolder packetHolder = sessionAudio.popPacket();
							if (packetHolder != null)
							{
								amfPacket = packetHolder.packet;
								if (amfPacket != null)
								{
									// this is an optimization so that audio only renditions
									// such as those using passthrough do not have their audio frames decoded
									if (FLVUtils.isAudioCodecConfig(amfPacket) || sessionAudio.getDecoderFilter() != 0xFF)
										decodePacket = true;
									else
										decodePacket = false;
								}
								
								// only increase count if actually decoding
								if (decodePacket)
									maxDecodeFrames++;
							}
							else
							{
								donePackets = true;
							}
						}
					}
					
					if (donePackets)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
				}
				
				if (decodePacket)
					decodePacket(amfPacket,frame);
			}
			catch(Exception e)
			{
	            // An exception drops the current packet, but the loop continues with the next one.
	            WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(JSON.regionMatches("", 15 + 3)+e.toString());
			}
		}
	}
	
	
	/**
	 * Only codec 11 packets are checked, using SpeexUtils; every other codec is accepted as is.
	 */
	private final boolean validatePacket(int codecId,byte[] packet,int offset,int size,long timecode)
	{
		boolean result = true;
		switch(codecId)
		{
			case 11:
				result = SpeexUtils.validatePacket(packet, offset, size);
				break;
		}
		return result;
	}
	
	/**
	 * Handles one packet: it delivers it to pass-through encoders, derives codec info, runs
	 * one-time setup, then decodes into slot decoderNextFrame modulo the slot count. Any exception
	 * is logged and the packet is dropped.
	 */
	private final void decodePacket(AMFPacket amfPacket,long decoderNextFrame)
	{
		try
		{
			boolean sendPacketToEncoder = true;
			long status = 0;
			
			long decoderTotalFrames = sessionAudio.getDecoderTotalFrames();
			List<TranscoderWorkerAudioEncoder> audioEncoderWorkers = transcodingSession.getAudioEncoderWorkers();
			
			// Only type 8 packets are processed; any other type, or a null packet, does nothing.
			if (amfPacket != null && amfPacket.getType() == 8)
			{
				// Pass-through encoders get the raw packet before any size check, so they receive
				// it even if decoding later returns early.
				if (sessionAudio.getPassThroughCount() > 0)
				{
					int nonPassThroughCount = 0;
					for(TranscoderWorkerAudioEncoder audioEncoderWorker : audioEncoderWorkers)
					{
						if (audioEncoderWorker.isPassThrough())
						{
							audioEncoderWorker.addPassThroughPacket(amfPacket);
						}
						else
						{
							nonPassThroughCount++;
						}
					}
					
					// only pass-through encoders, so nothing needs to be decoded
					if (nonPassThroughCount == 0)
					{
						synchronized(lock)
						{
							sessionAudio.incDecoderSentFrames();
							sessionAudio.markEncoderAllFramesDone();
							sendPacketToEncoder = false;
						}
					}
				}
				
				boolean codecConfig = FLVUtils.isAudioCodecConfig(amfPacket);
				byte[] data = amfPacket.getData();
				int size = amfPacket.getSize();
				
				// A packet needs more than the tag byte plus one more byte to carry a payload.
				if (size <= 2)
					return;
				
				long timecode = amfPacket.getAbsTimecode();
				int codecId = FLVUtils.getAudioCodec(data[0]);
				int codecOffset = 1;
				// Codec 10 payloads start one byte later than the others, after a second header
				// byte.
				if (codecId == 10)
					codecOffset = 2;

				boolean prepareEncoder = false;
				if (codecConfig)
				{
					if (codecId == 10)
					{
						AACFrame aacFrame = AACUtils.decodeAACCodecConfig(data, codecOffset);
						if (aacFrame != null)
						{
							// Keeps the config bytes after the header so the session's codec info
							// holds only the payload.
							byte[] codecConfigData = new byte[amfPacket.getSize()-codecOffset];
							System.arraycopy(data, codecOffset, codecConfigData, 0, codecConfigData.length);
							MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
							codecInfo.setCodecId(10);
							codecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
							codecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
							codecInfo.setAudioChannels(aacFrame.getChannels());
							codecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
							codecInfo.setCodecConfig(codecConfigData);
							sessionAudio.setCodecInfo(codecInfo);
							liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);
						}
					}
					prepareEncoder = true;
				}
				else
				{
					// Non-config packets are inspected for codec info only while setup is still
					// pending, so header parsing stops once both setups are done.
					if (needsDecoderSetup || needsEncoderSetup)
					{
						switch(codecId)
						{
							case 2:
							{
								// Needs the tag byte plus four MP3 header bytes.
								if (amfPacket.getSize() < 5)
									return;
								byte[] rawHeader = new byte[4];
								MP3HeaderData header = new MP3HeaderData();
								int curPos = 0;
								System.arraycopy(amfPacket.getData(), 1, rawHeader, 0, 4);
								int headerBits = MP3BufferedDecoder.syncHeader((byte)0,rawHeader, header);
								// A zero result means no frame sync in those bytes, so the packet
								// is skipped and the next one is tried.
								if (headerBits == 0)
									return;
								MP3BufferedDecoder.decodeHeader(headerBits,curPos,header);
								int channels = 2;
								// mode 3 is single channel, the others carry two channels
								switch(header.h_mode)
								{
									case 0:
										channels = 2;
										break;
									case 1:
										channels = 2;
										break;
									case 2:
										channels = 2;
										break;
									case 3:
										channels = 1;
										break;
								}
								
								MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
								codecInfo.setCodecId(2);
								codecInfo.setAudioObjectType(MP3Utils.layerToObjectType(header.h_layer));
								codecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(header));
								codecInfo.setAudioChannels(channels);
								codecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(header));

								// Layer and rate are kept for createDecoder, which checks them
								// before creating the MP3 decoder.
								decoderLayer = header.h_layer;
								sampleRate = MP3BufferedDecoder.frequency(header);
								
								sessionAudio.setCodecInfo(codecInfo);
								prepareEncoder = true;
								liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);
								break;
							}
							case 11:
							{
								// no codec config needed
								MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
								codecInfo.setCodecId(11);
								codecInfo.setAudioObjectType(1);
								codecInfo.setAudioSamplesPerFrame(320);
								codecInfo.setAudioChannels(1);
								codecInfo.setAudioSampleFrequency(16000);
								sessionAudio.setCodecInfo(codecInfo);
								prepareEncoder = true;
								liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);
							}
							break;
							case 1:
							{
								// Requires at least eight bytes after the tag byte before AC3
								// parsing is attempted.
								if (amfPacket.getSize() < 9)
									return;
								byte[] qtHeader = amfPacket.getData();
								int offset = 1;
								
								AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(qtHeader, offset, amfPacket.getSize()-offset);
								if (ac3Frame == null)
									return;
								
								MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
								codecInfo.setCodecId(1);
								codecInfo.setAudioObjectType(0);
								codecInfo.setAudioSamplesPerFrame(ac3Frame.getSamplesPerFrame());
								codecInfo.setAudioChannels(ac3Frame.getChannels());
								codecInfo.setAudioSampleFrequency(ac3Frame.getSampleRate());
								codecInfo.setCodecConfig(AC3Utils.getCodecConfig(ac3Frame));
								sessionAudio.setCodecInfo(codecInfo);
								prepareEncoder = true;
								liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);

								break;
							}
							// Codecs 7 and 8 carry no format info in the packet, so fixed values
							// are stored; the real rate is passed at first-frame decode.
							case 7:
							case 8:
							{
								// no codec config needed
								MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
								codecInfo.setCodecId(codecId);
								codecInfo.setAudioObjectType(0);
								codecInfo.setAudioSamplesPerFrame(1024);
								codecInfo.setAudioChannels(1);
								codecInfo.setAudioSampleFrequency(16000);
								sessionAudio.setCodecInfo(codecInfo);
								prepareEncoder = true;
								liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfo);
							}
							break;
						}
					}
				}
				
				if (sendPacketToEncoder)
				{
					if (prepareEncoder)
					{
						if (needsDecoderSetup)
						{
							// The decoder is created only when at least one encoder exists. If the
							// config decode fails, the return skips clearing needsDecoderSetup, so
							// the next config packet tries again.
							if (sessionAudio.getEncoderCount() > 0)
							{
								createDecoder(codecId);
								if (codecConfig)
								{
									status = nativeSession.audioDecoderDecodeCodecConfig(nativeObj,data,codecOffset,size-codecOffset);
									doNativeLogging();
									if (status != 0)
									{
							            WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 13 + 13)+status);
							            return;
									}								
								}
							}
							needsDecoderSetup = false;
						}
						
						if (needsEncoderSetup)
						{
							// Every encoder worker is set up, pass-through ones included.
							for(TranscoderWorkerAudioEncoder audioEncoderWorker : audioEncoderWorkers)
								audioEncoderWorker.setupEncoder();
							needsEncoderSetup = false;
						}
					}

					// Config packets are never decoded as frames, and frames are decoded only
					// after both setups are done.
					if (!codecConfig && !needsDecoderSetup && !needsEncoderSetup)
					{
						if (decoderEnabled && sessionAudio.getEncoderCount() > 0)
						{
			
							long firstFrameDecoded = nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj);
							doNativeLogging();	
							// The first frame fixes the output format. Encoders and slot buffers
							// are sized only after it, from what the decoder reports, not from the
							// parsed header.
							if (firstFrameDecoded == 0)
							{
								if (codecId == 7 || codecId == 8)
								{
									// Nine-byte descriptor: byte 0 is 1, bytes 1–4 hold the rate
									// and bytes 5–8 hold the timescale. The rate defaults to 8000
									// unless the live stream's RTP audio track gives a timescale.
									byte[] decodeFirstFrame = new byte[9];
									// get clock rate
									int sampleRate = 8000;
									
									int timescale = 1;
									String streamName = liveStreamTranscoder.getStreamName();
									if (streamName != null)
									{
										IMediaStream stream = liveStreamTranscoder.getAppInstance().getStreams().getStream(streamName);
										if (stream != null)
										{
											RTPStream rtpStream = stream.getRTPStream();
											if (rtpStream != null)
											{
												RTPTrack audioTrack = rtpStream.getAudioTrack();
												if (audioTrack != null)
													sampleRate = audioTrack.getTimescale();
											}
										}
									}
									
									int offset = 0;
									decodeFirstFrame[offset] = 1;
									offset++;
									// sample Rate
									BufferUtils.intToByteArray(sampleRate, decodeFirstFrame, offset, 4);
									offset += 4;
									// timescale
									BufferUtils.intToByteArray(timescale, decodeFirstFrame, offset, 4);
									status = nativeSession.audioDecoderDecodeFirstFrame(nativeObj,decodeFirstFrame,0L,decodeFirstFrame.length);
								}
								else
								{
									status = nativeSession.audioDecoderDecodeFirstFrame(nativeObj,data,codecOffset,size-codecOffset);
								}
								doNativeLogging();
								
								if (status != 0)
								{
						            WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.regionMatches("", 226 / 70)+status);
						            return;
								}	
								
								firstFrameDecoded = nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj);
								// If the decoder still has no first frame, this packet is dropped
								// and the next one retries.
								if (firstFrameDecoded == 0)
									return;
								TranscoderLongByReference sampleRate = new TranscoderLongByReference();
								nativeSession.audioDecoderGetSampleRate(nativeObj, sampleRate);
								doNativeLogging();
								int audioSampleRate = (int)sampleRate.value;
	
								TranscoderLongByReference channels = new TranscoderLongByReference();
								nativeSession.audioDecoderGetChannels(nativeObj, channels);
								doNativeLogging();
								int audioChannels = (int)channels.value;
			
								for(TranscoderWorkerAudioEncoder audioEncoderWorker : audioEncoderWorkers)
									audioEncoderWorker.initializeEncoder(audioChannels,audioSampleRate);
								
								// Buffers are allocated only here, after encoders are initialized
								// with the decoder's channel count and rate.
								allocateDecoderBuffers(codecId, audioChannels,audioSampleRate);
								sessionAudio.setDecoderAudioInfo(audioChannels, audioSampleRate);
							}
							
							// The packet that completed first-frame decoding falls through and is
							// decoded again as a regular frame.
							if (firstFrameDecoded != 0)
							{
								status = 0;
								boolean validPacket = true;
								if (!validatePacket(codecId, data, codecOffset,size-codecOffset,timecode))
								{
									// Warns on the 1st, 251st, 501st and so on skipped packet. A
									// skipped packet leaves status at 0, so it is still counted
									// and handed to the encoders.
									if (skippedFrames % 250 == 0)
										WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(53 * 3, "")+liveStreamTranscoder.getContextStr() + ""+FLVUtils.audioCodecToString(codecId) + Base64.subSequence(14 + 110, "")+ (skippedFrames+1));
									validPacket = false;
									skippedFrames++;
								}
								if (validPacket)
									status = nativeSession.audioDecoderDecodeFrame(nativeObj,data,codecOffset,size-codecOffset,timecode,decoderNextFrame%decoderTotalFrames);
								doNativeLogging();
								
								if (status != 0)
								{
						            WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence(35 - 11, "")+status);
						            return;
								}		
		
								// Each non-pass-through encoder gets its own frame record. The
								// session stores how many encoders were handed this frame number,
								// and markEncoderFrameDone reports back per encoder.
								synchronized(lock)
								{
									sessionAudio.incDecoderSentFrames();
									int activeEncoderCount = 0;
									for(TranscoderWorkerAudioEncoder audioEncoderWorker : audioEncoderWorkers)
									{
										// skip pass throughs since handled already
										if (audioEncoderWorker.isPassThrough())
											continue;
										
										activeEncoderCount++;
										
										TranscoderDecodedFrame decodedFrame = new TranscoderDecodedFrame();
										decodedFrame.decoderNextFrame = decoderNextFrame;
										audioEncoderWorker.addEncoderFrame(decodedFrame);
									}
									
									if (activeEncoderCount > 0)
										sessionAudio.addEncoderFrameCounter(decoderNextFrame,activeEncoderCount);
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{				
			// The stack trace is printed in addition to the log line.
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.regionMatches("", 324 / 97)+e.toString());
			e.printStackTrace();
		}
	}
}
