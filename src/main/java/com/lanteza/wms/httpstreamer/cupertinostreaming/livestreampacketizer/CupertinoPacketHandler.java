/*
 * Turns a live stream's FLV-style packets (type 9 video, 8 audio, 18 data) into chunks handed to
 * an ICupertinoChunkWriter. handlePacket can reorder packets through a LiveReceiverPacketSorter
 * and drops late ones. It learns codec parameters from H.264 and AAC config packets and from MP3
 * and AC3 frame headers, and places audio on a 90 kHz clock derived from sample counts. Each
 * packet is wrapped in a CupertinoPacketHolder, with audio bundled into groups. handleHolder asks
 * handleHolderInternal whether to write each holder now or park it in pendingHolders, and replays
 * that queue when a chunk boundary or initialization is reached. The writer must be set before the
 * first holder is written.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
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
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Every field below is mutable state that follows one stream's timeline, so one instance serves a
 * single stream.
 */
public class CupertinoPacketHandler
{
	
	private static final Class<CupertinoPacketHandler> selfClass = CupertinoPacketHandler.class;

	/**
	 * Verdict on one holder: addToQueue parks it in pendingHolders instead of writing it now, and
	 * flushQueue asks handleHolder to replay pendingHolders from the head.
	 */
	class HandlerHolderResult
	{
		boolean addToQueue = false;
		boolean flushQueue = false;
	}
	
	/**
	 * Set by resetStream; the next video key frame, or the next holder when no valid video codec
	 * is known, closes the current chunk, and the flag is then cleared.
	 */
	private boolean forceChunkBreak = false;
	/**
	 * While true, non-key video packets are dropped; the first key frame clears it.
	 */
	private boolean waitForVideoKey = true;
	
	/**
	 * Last accepted timecode per packet type, in milliseconds; -1 means nothing has been accepted
	 * yet, and a packet strictly older than its type's value is late.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;

	/**
	 * Codec details are logged once per instance; each flag turns false after its first log line.
	 */
	private boolean logVideoConfig = true;
	private boolean logAudioConfig = true;

	/**
	 * Last decoded AAC config, or null if the latest config packet failed to parse; AAC timestamp
	 * smoothing runs only while it is set.
	 */
	private AACFrame aacFrame = null;
	
	/**
	 * Running position in samples per audio codec, together with the rate it was counted at; both
	 * are -1 until that codec's first frame.
	 */
	private int aacSampleRate = -1;
	private long aacSampleTime = -1;

	private int mp3SampleRate = -1;
	private long mp3SampleTime = -1;

	private int ac3SampleRate = -1;
	private long ac3SampleTime = -1;

	/**
	 * Collects audio holders until audioGroupCount of them are present, then goes to handleHolder
	 * as one holder with a null packet.
	 */
	private CupertinoPacketHolder audioGroup = null;
	
	/**
	 * Codec ids announced by the publisher and read while not initialized; 7 is H.264, and 10, 2
	 * and 1 are the audio ids handled here as AAC, MP3 and AC3.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	/**
	 * First codec ids parsed from packet header bytes; startChunk uses them when the published id
	 * is still -1.
	 */
	private int flvVideoCodec = -1;
	private int flvAudioCodec = -1;
	
	/**
	 * Until initialized, every holder is parked; firstTimecode is the first audio or video
	 * holder's timecode and is the base for waitForCodecTime.
	 */
	private boolean initialized = false;
	private long firstTimecode = -1;

	/**
	 * Passed to the writer at each chunk start. It is 1 unless initialization picks 2, 3 or 4 for
	 * MP3, AAC or AC3 with no video codec or video not packetized; in mode 2 video holders are
	 * dropped.
	 */
	private int chunkMode = 1;
	/**
	 * Parked holders in arrival order; only the head is re-evaluated during a flush.
	 */
	private List<CupertinoPacketHolder> pendingHolders = new ArrayList<CupertinoPacketHolder>();

	/**
	 * Defaults: 3 audio packets per group, 9000 ms wait for codec info, a 10000 ms chunk target,
	 * 500 parked holders, and 50 key frames per chunk before a forced break.
	 */
	private int audioGroupCount = 3;
	private int waitForCodecTime = 9000;
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	/**
	 * When true, chunk windows for video key frames use the timecode plus the packet's composition
	 * offset, that is, presentation time.
	 */
	private boolean chunkBreakOnPTS = true;
	
	/**
	 * Reordering delay in milliseconds given to the sorter; 0 disables sorting.
	 */
	private int packetSortTime = 0;
	
	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;
	private boolean debugAC3Timecodes = false;
	/**
	 * Header buffer and decoded header reused for every MP3 packet's timestamp smoothing.
	 */
	private byte[] mp3HeaderBytes = null;
	private MP3HeaderData mp3Header = null;
	private boolean enableDataEvents = true;

	/**
	 * Codec info reported to the writer for the current chunk, each sent at most once per chunk
	 * and cleared when the chunk ends.
	 */
	private MediaCodecInfoAudio chunkAudioCodecInfo = null;
	private boolean audioInfoSent = false;
	private MediaCodecInfoVideo chunkVideoCodecInfo = null;
	private boolean videoInfoSent = false;

	/**
	 * audioEndTimecode is the end (timecode plus duration) of the latest audio holder.
	 * keyStartTimecode is the timecode of the parked key frame that will open the next chunk; once
	 * audio reaches it, the current chunk can close.
	 */
	private long audioEndTimecode = -1;
	private long keyStartTimecode = -1;
	private boolean chunkStarted = false;
	/**
	 * Start of the current chunk in milliseconds and in 90 kHz ticks, taken from the first holder
	 * handled after the previous chunk ended.
	 */
	private long chunkStartTimecode = -1;
	private long chunkStartTimecode90 = -1;
	/**
	 * Window set by the chunk's first key frame; its end is the next multiple of
	 * chunkDurationTarget above that key's time. chunkKeyCount counts key frames seen in the
	 * chunk.
	 */
	private long chunkWindowStart = -1;
	private long chunkWindowEnd = -1;
	private long chunkKeyCount = 0;
	
	/**
	 * chunkStartPending means the writer's startChunk has run for the current chunk.
	 * chunkEndPending means a break was decided, and endChunk runs when the next holder arrives,
	 * using that holder's timecode.
	 */
	private boolean chunkStartPending = false;
	private boolean chunkEndPending = false;

	private ICupertinoChunkWriter chunkWriter = null;
	
	/**
	 * Video config that arrived while waiting for a key frame; it is emitted just ahead of that
	 * key frame, and only the latest one is kept.
	 */
	private AMFPacket pendingVideoConfig = null;

	private boolean startPending = true;

	/**
	 * Cached by handlePacketSorted so that warnings inside handleHolderInternal can name the
	 * stream.
	 */
	private String streamKey = null;
	/**
	 * Consecutive late packets per type; more than 10 of either triggers resetStream. The warn
	 * flags limit the late warning to one per type until the next reset.
	 */
	private int lateAudioCount = 0;
	private int lateVideoCount = 0;
	private boolean warnLateAudio = true;
	private boolean warnLateVideo = true;

	// stream info
	private MediaCodecInfoAudio packetAudioCodecInfo = null;
	/**
	 * Latest parsed codec info, kept here and in packetAudioCodecInfo above; it is attached to
	 * each new holder and passed to startChunk.
	 */
	private MediaCodecInfoVideo packetVideoCodecInfo = null;
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	
	// use to always know the stream has video - even if input is audio only
	private boolean assumeStreamHasVideo = false;

	/**
	 * Clears late-packet and ordering state through clearState and logs the stream; codec,
	 * initialization and chunk state are kept.
	 */
	public void startStream(IMediaStream stream)
	{
		clearState();
		WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).info(JSON.regionMatches("", 321 / 73)+buildStreamKey(stream)+"");
	}
	
	/**
	 * Called after a run of late packets. It does the same work as clearState and also sets
	 * forceChunkBreak, so the next chunk starts after the discontinuity; lastDataTimecode and
	 * codec state are left as they are.
	 */
	public void resetStream(IMediaStream stream)
	{
		lateAudioCount = 0;
		lateVideoCount = 0;
		warnLateAudio = true;
		warnLateVideo = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		waitForVideoKey = true;
		forceChunkBreak = true;
		// A new sorter means any packets still held by the old one are not processed.
		packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Same as resetStream except that no chunk break is forced.
	 */
	private final void clearState()
	{
		lateAudioCount = 0;
		lateVideoCount = 0;
		warnLateAudio = true;
		warnLateVideo = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		waitForVideoKey = true;
		packetSorter = new LiveReceiverPacketSorter();
	}
	
	private final String buildStreamKey(IMediaStream stream)
	{
		// Joins the application name, instance name and stream name; the result is used only in
		// log messages.
		return stream.getStreams().getAppInstance().getApplication().getName()+""+stream.getStreams().getAppInstance().getName()+""+stream.getName();
	}

	/**
	 * With packetSortTime above 0, the packet is added to the sorter stamped with wall-clock time,
	 * and whatever the sorter releases is processed in the returned order, possibly nothing yet.
	 * With 0, each packet is processed on arrival.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		
		if (packetSortTime > 0)
		{
			long now = System.currentTimeMillis();
			packetSorter.addPacket(packet, now);
			List<AMFPacket> packets = packetSorter.getPackets(now, packetSortTime);
			if (packets.size() > 0)
			{
				for(AMFPacket p : packets)
				{
					handlePacketSorted(stream, p);
				}
			}
		}
		else
		{
			handlePacketSorted(stream, packet);
		}
		
	}
	
	/**
	 * Caches the stream key, then delegates; the inSequence flag passed here is not read by the
	 * three-argument method.
	 */
	public void handlePacketSorted(IMediaStream stream, AMFPacket packet)
	{
		streamKey = buildStreamKey(stream);

		if(true)
		{
			handlePacket(stream, packet, false);
		}
	}

	/**
	 * Per-packet step. Packets of size 0 are ignored. It reads publisher codec ids, parses
	 * type-specific codec info, drops late packets, builds holders and hands them to handleHolder.
	 * Exceptions are logged and swallowed, and the late-count check at the end runs after any
	 * outcome.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet, boolean inSequence)
	{
		try
		{
			long timecode = packet.getAbsTimecode();
			int type = packet.getType();
			int dataSize = packet.getSize();

			if (dataSize > 0)
			{
				boolean addToQueue = false;
				boolean key = false;
				boolean codecConfig = false;
				int codec = -1;

				// Publisher ids are polled on every packet until each is known or initialization
				// completes, since early packets may arrive before they are set.
				if (initialized == false)
				{
					if (videoCodecId == -1)
					{
						int pubVideoId = stream.getPublishVideoCodecId();
						if (pubVideoId != -1)
						{
							videoCodecId = pubVideoId;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.subSequence(58 - -46, "")+buildStreamKey(stream)+JSON.regionMatches("", -58 - -38)+FLVUtils.videoCodecToString(pubVideoId)+Base64.subSequence(299 / 82, "")+isValidVideoCodec(pubVideoId));
						}
					}
					if (audioCodecId == -1)
					{
						int pubAudioId = stream.getPublishAudioCodecId();
						if (pubAudioId != -1)
						{
							audioCodecId = pubAudioId;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.subSequence(-61 - 57, "")+buildStreamKey(stream)+JSON.regionMatches("", 68 + 76)+FLVUtils.audioCodecToString(pubAudioId)+Base64.subSequence(19 - 18, "")+isValidAudioCodec(pubAudioId));
						}
					}
				}
					
				if (type == 9)
				{
					addToQueue = true;
					codecConfig = FLVUtils.isVideoCodecConfig(packet);
					key = FLVUtils.isVideoKeyFrame(packet);
					// The codec comes from the first byte of the packet; flvVideoCodec keeps only
					// the first non -1 value seen.
					codec = FLVUtils.getVideoCodec(packet.getFirstByte());
					
					if (flvVideoCodec == -1 && codec != -1)
						flvVideoCodec = codec;
					
					if (codecConfig == true)
					{
						switch (videoCodecId)
						{
							case 7: // H.264
								// The AVCC record follows five bytes of FLV video header: codec
								// byte, packet type and a three-byte composition time. A packet of
								// 5 bytes or less yields no config.
								H264CodecConfigInfo h264Config = packet.getSize() > 5 ? H264Utils.decodeAVCC(packet.getData(), 5) : null;
								if (h264Config != null)
								{
									// The stored config excludes those five header bytes.
									byte[] codecConfigBytes = new byte[packet.getSize()-5];
									System.arraycopy(packet.getData(), 5, codecConfigBytes, 0, codecConfigBytes.length);

									packetVideoCodecInfo = new MediaCodecInfoVideo();
									packetVideoCodecInfo.setCodecId(videoCodecId);
									packetVideoCodecInfo.setVideoLevel(h264Config.levelIDC);
									packetVideoCodecInfo.setVideoProfile(h264Config.profileIDC);
									packetVideoCodecInfo.setVideoWidth(h264Config.width);
									packetVideoCodecInfo.setVideoHeight(h264Config.height);
									packetVideoCodecInfo.setDisplayWidth(h264Config.displayWidth);
									packetVideoCodecInfo.setDisplayHeight(h264Config.displayHeight);
									packetVideoCodecInfo.setFrameRate(h264Config.frameRate);
									packetVideoCodecInfo.setCodecConfig(codecConfigBytes);
									
									if (logVideoConfig)
									{
										String codecs = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(packetVideoCodecInfo, 1);
										// Profile 66 at level 30 or lower is logged with a
										// different message from all other configurations.
										if (h264Config.profileIDC == 66 && h264Config.levelIDC <= 30)
											WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.regionMatches("", 331 / 90)+ buildStreamKey(stream)+JSON.regionMatches("", 26 + 117)+codecs+Base64.subSequence(55 - -57, "")+h264Config.toString());
										else
											WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.regionMatches("", 74 + 42)+ buildStreamKey(stream)+JSON.regionMatches("", 17 + 109)+codecs+Base64.subSequence(298 / 63, "")+h264Config.toString());
										logVideoConfig = false;
									}
								}
								break;
							default:
								break;
						}
					}
					
					// Before the first key frame, video is not queued; a config packet seen in
					// this state is held so that it can precede the key frame.
					if (waitForVideoKey)
					{
						if (key)
							waitForVideoKey = false;
						else
						{
							addToQueue = false;
							if (codecConfig)
								pendingVideoConfig = packet;
						}
					}
				}
				else if (type == 8)
				{
					addToQueue = true;

					codecConfig = FLVUtils.isAudioCodecConfig(packet);
					codec = FLVUtils.getAudioCodec(packet.getFirstByte());
					
					if (flvAudioCodec == -1 && codec != -1)
						flvAudioCodec = codec;
					
					// AAC
					if (codecConfig && codec == 10)
					{
						// The AAC config follows the two-byte FLV audio header, and fewer than 4
						// bytes gives null. A null result also stops AAC smoothing until a valid
						// config arrives.
						aacFrame = packet.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;
						if (aacFrame != null)
						{
							byte[] codecConfigBuf = new byte[packet.getSize()-2];
							System.arraycopy(packet.getData(), 2, codecConfigBuf, 0, codecConfigBuf.length);
							packetAudioCodecInfo = new MediaCodecInfoAudio();
							packetAudioCodecInfo.setCodecId(10);
							packetAudioCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
							packetAudioCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
							packetAudioCodecInfo.setAudioChannels(aacFrame.getChannels());
							packetAudioCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
							packetAudioCodecInfo.setCodecConfig(codecConfigBuf);

							if (logAudioConfig)
							{
								String codecs = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(packetAudioCodecInfo, 1);
								if (aacFrame.getChannels() > 2 || aacFrame.getSampleRate() > 48000)
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.regionMatches("", 27 + 1)+ buildStreamKey(stream)+JSON.regionMatches("", 82 + 25)+codecs+JSON.regionMatches("", 10 + 34)+ aacFrame.toString());
								else
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.subSequence(57 * 37, "")+ buildStreamKey(stream)+ Base64.subSequence(125 + 85, "")+codecs+ JSON.regionMatches("", -25 - -10)+ aacFrame.toString());
								logAudioConfig = false;
							}
						}
					}

					// AC3
					if (codec == 1)
					{
						// AC3 and MP3 info is taken only while packetAudioCodecInfo is null, so a
						// later AAC config can replace it but an AC3 or MP3 header cannot.
						if (packetAudioCodecInfo == null)
						{
							// The AC3 frame starts after the one-byte audio header; at least 9
							// bytes are required before decoding.
							if (packet.getSize() >= 9)
							{
								int audioOffset = 1;
								AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(packet.getData(), audioOffset, packet.getSize() - audioOffset);
								
								if (ac3Frame != null)
								{
									packetAudioCodecInfo = new MediaCodecInfoAudio();
									packetAudioCodecInfo.setCodecId(1);
									packetAudioCodecInfo.setAudioObjectType(0);
									packetAudioCodecInfo.setAudioSamplesPerFrame(ac3Frame.getSamplesPerFrame());
									packetAudioCodecInfo.setAudioChannels(ac3Frame.getChannels());
									packetAudioCodecInfo.setAudioSampleFrequency(ac3Frame.getSampleRate());
									packetAudioCodecInfo.setCodecConfig(AC3Utils.getCodecConfig(ac3Frame));

									if (logAudioConfig)
									{
										String codecs = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(packetAudioCodecInfo, 1);
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.regionMatches("", -51 - -29)+ buildStreamKey(stream)+Base64.subSequence(53 * 55, "")+codecs+Base64.subSequence(55 - 34, "")+ac3Frame.toString());
										logAudioConfig = false;
									}
								}
							}
						}
					}
					// MP3
					else if (codec == 2)
					{
						if (packetAudioCodecInfo == null)
						{
							if (packet.getSize() >= 5)
							{
								// Reads the four bytes after the audio header byte; syncHeader
								// returns 0 when they do not form a header, and then nothing is
								// recorded.
								byte[] mp3Header = new byte[4];
								MP3HeaderData headerData = new MP3HeaderData();
								System.arraycopy(packet.getData(), 1, mp3Header, 0, 4);
								int header = MP3BufferedDecoder.syncHeader((byte)0, mp3Header, headerData);
								if (header != 0)
								{
									MP3BufferedDecoder.decodeHeader(header, 0, headerData);
									// Mode 3 gives one channel; every other mode, including an
									// unknown value, gives two.
									int channels = 2;
									switch (headerData.h_mode)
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
										case 3: // single channel
											channels = 1;
											break;
										default:
											break;
									}

									packetAudioCodecInfo = new MediaCodecInfoAudio();
									packetAudioCodecInfo.setCodecId(2);
									packetAudioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
									packetAudioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerData));
									packetAudioCodecInfo.setAudioChannels(channels);
									packetAudioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData));
									
									if (logAudioConfig)
									{
										String codecs = packetAudioCodecInfo.toCodecsStr();
										// An object type other than 34 is logged as a warning; 34
										// is logged as info.
										if (packetAudioCodecInfo.getAudioObjectType() != 34)
											WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.regionMatches("", 47 + 10)+ buildStreamKey(stream)+JSON.regionMatches("", 834 / 208)+codecs+Base64.subSequence(5 - 48, ""));
										else
											WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(JSON.regionMatches("", 9 - -40)+ buildStreamKey(stream)+JSON.regionMatches("", 106 + 99)+codecs+JSON.regionMatches("", 643 / 180));
										logAudioConfig = false;
									}
								}
							}
						}
					}
				}
				else if (type == 18)
				{
					// Data packets get no codec parsing and pass straight to queueing.
					addToQueue = true;
				}
				
				if (addToQueue)
				{
					if (type == 9)
					{
						// Equal timecodes are accepted; only strictly older ones are late. With a
						// last value of 2000, a packet at 1999 is dropped and counted.
						if (lastVideoTimecode < 0 || timecode >= lastVideoTimecode)
						{
							lateVideoCount = 0;
							lastVideoTimecode = timecode;
							
							CupertinoPacketHolder chunkHolder;

							// The held config goes out first with the key frame's timecode and is
							// marked as config.
							if (pendingVideoConfig != null)
							{
								chunkHolder = new CupertinoPacketHolder(pendingVideoConfig, 9, codec, true, timecode, timecode * 90);
								pendingVideoConfig = null;
								handleHolder(chunkHolder);
							}
							
							// 90 kHz ticks are milliseconds times 90, so 1000 ms gives 90000.
							chunkHolder = new CupertinoPacketHolder(packet, 9, codec, codecConfig, timecode, timecode * 90);
							chunkHolder.setKey(key);
							chunkHolder.setCodecInfo(packetVideoCodecInfo);
							handleHolder(chunkHolder);
						}
						else
						{
							if (warnLateVideo)
							{
								WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(JSON.regionMatches("", 520 / 131)+buildStreamKey(stream)+Base64.subSequence(74 + 63, "")+timecode+""+lastVideoTimecode);
								warnLateVideo = false;
							}
							lateVideoCount++;
						}
					}
					else if (type == 8)
					{
						if (lastAudioTimecode < 0 || timecode >= lastAudioTimecode)
						{
							lateAudioCount = 0;
							lastAudioTimecode = timecode;
							// Default 90 kHz value; the codec branches below may replace it with
							// one derived from the running sample count.
							long timecode90 = timecode * 90;

							if (dataSize >= 9 && codec == 1)
							{
								int audioOffset = 1;
								AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(packet.getData(), audioOffset, packet.getSize() - audioOffset);
								
								if (ac3Frame != null)
								{
									int sampleRate = ac3Frame.getSampleRate();
									int sampleCount = ac3Frame.getSamplesPerFrame();

									// A new or changed sample rate restarts the count from the
									// packet timecode, for example 1000 ms at 48000 Hz gives 48000
									// samples.
									if (ac3SampleRate == -1 || ac3SampleRate != sampleRate)
									{
										ac3SampleRate = sampleRate;
										ac3SampleTime = Math.round(timecode * ac3SampleRate / 1000.0);
									}
									else
									{
										long sampleTime = ac3SampleTime + sampleCount;
										long sampleTimeInMS = Math.round(sampleTime * 1000.0 / ac3SampleRate);
										int delta = (int)Math.abs(sampleTimeInMS - timecode);

										if (debugAC3Timecodes)
											System.out.println(JSON.regionMatches("", -64 - -9)+delta+JSON.regionMatches("", 1021 / 231)+sampleTimeInMS+""+timecode+""+ac3SampleRate);
										
										// A prediction more than 1 ms away from the packet
										// timecode restarts the count from the timecode; otherwise
										// the 90 kHz time comes from the sample count.
										if (delta > 1)
										{
											ac3SampleTime = Math.round(timecode * ac3SampleRate / 1000.0);
											if (debugAC3Timecodes)
												System.out.println(JSON.regionMatches("", -8 - 3)+ac3SampleTime);
										}
										else
										{
											ac3SampleTime = sampleTime;
											timecode90 = Math.round((double)(sampleTime * 90000L) / ac3SampleRate);
										}
									}
								}
							}
							else if (dataSize >= 5 && codec == 2)
							{
								// The MP3 header buffers are allocated on first use and then
								// reused.
								if (mp3HeaderBytes == null)
								{
									mp3HeaderBytes = new byte[4];
									mp3Header = new MP3HeaderData();
								}
								System.arraycopy(packet.getData(), 1, mp3HeaderBytes, 0, 4);
								int header = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3Header);
								if (header != 0)
								{
									MP3BufferedDecoder.decodeHeader(header, 0, mp3Header);
									int sampleCount = MP3BufferedDecoder.samples_per_frame(mp3Header);
									int sampleRate = MP3BufferedDecoder.frequency(mp3Header);

									if (mp3SampleRate == -1 || mp3SampleRate != sampleRate)
									{
										mp3SampleRate = sampleRate;
										mp3SampleTime = Math.round(timecode * mp3SampleRate / 1000.0);
									}
									else
									{
										long sampleTime = mp3SampleTime + sampleCount;
										long sampleTimeInMS = Math.round(sampleTime * 1000.0 / mp3SampleRate);
										int delta = (int)Math.abs(sampleTimeInMS - timecode);

										if (debugMP3Timecodes)
											System.out.println(JSON.regionMatches("", -63 + 80)+delta+Base64.subSequence(62 - -57, "")+sampleTimeInMS+""+timecode+""+mp3SampleRate);
										
										if (delta > 1)
										{
											mp3SampleTime = Math.round(timecode * mp3SampleRate / 1000.0);
											if (debugMP3Timecodes)
												System.out.println(Base64.subSequence(1124 / 199, "")+mp3SampleTime);
										}
										else
										{
											mp3SampleTime = sampleTime;
											timecode90 = Math.round((double)(sampleTime * 90000L) / mp3SampleRate);
										}
									}
								}
							}
							else if (codecConfig == false && codec == 10 && aacFrame != null)
							{
								if (aacSampleRate == -1 || aacSampleRate != aacFrame.getSampleRate())
								{
									aacSampleRate = aacFrame.getSampleRate();
									aacSampleTime = Math.round(timecode * aacSampleRate / 1000.0);
								}
								else
								{
									// Example at 44100 Hz with 1024 samples per frame: a first
									// packet at 1000 ms gives 44100 samples. A packet at 1023 ms
									// predicts 45124 samples, which is round(1023.22) = 1023 ms,
									// so delta is 0 and timecode90 = round(45124 * 90000 / 44100)
									// = 92090 instead of 92070.
									long sampleTime = aacSampleTime + aacFrame.getSampleCount();
									long sampleTimeInMS = Math.round(sampleTime * 1000.0 / aacSampleRate);
									int delta = (int)Math.abs(sampleTimeInMS - timecode);

									if (debugAACTimecodes)
										System.out.println(Base64.subSequence(62 - 24, "")+delta+JSON.regionMatches("", 122 + 115)+sampleTimeInMS+""+timecode+""+aacSampleRate);
									
									if (delta > 1)
									{
										aacSampleTime = Math.round(timecode * aacSampleRate / 1000.0);
										if (debugAACTimecodes)
											System.out.println(Base64.subSequence(29 + 28, "")+aacSampleTime);
									}
									else
									{
										aacSampleTime = sampleTime;
										timecode90 = Math.round((double)(sampleTime * 90000L) / aacSampleRate);
									}
								}
							}
							
							if (addToQueue)
							{
								CupertinoPacketHolder chunkAudioPacketHolder = new CupertinoPacketHolder(packet, 8, codec, codecConfig, timecode, timecode90);
								chunkAudioPacketHolder.setCodecInfo(packetAudioCodecInfo);
								// The group takes its timecode and codec info from its first
								// member.
								if (audioGroup == null)
								{
									audioGroup = new CupertinoPacketHolder(null, 8, codec, false, timecode, timecode90);
									audioGroup.setCodecInfo(packetAudioCodecInfo);
								}
								audioGroup.addHolder(chunkAudioPacketHolder);
								// Once full, the group is handed on and a new group starts with
								// the next audio packet; a partly filled group waits for more
								// audio.
								if (audioGroup.getPacketCount() >= audioGroupCount)
								{
									handleHolder(audioGroup);
									audioGroup = null;
								}
							}
						}
						else
						{
							if (warnLateAudio)
							{
								WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(JSON.regionMatches("", 303 / 93)+buildStreamKey(stream)+Base64.subSequence(604 / 190, "")+timecode+""+lastAudioTimecode);
								warnLateAudio = false;
							}
							lateAudioCount++;
						}
					}
					else if (type == 18)
					{
						// Late data packets are dropped without being counted or logged.
						if (lastDataTimecode < 0 || timecode >= lastDataTimecode)
						{
							lastDataTimecode = timecode;
							
							if (addToQueue)
							{
								CupertinoPacketHolder chunkHolder = new CupertinoPacketHolder(packet, 18, -1, codecConfig, timecode, timecode * 90);
								chunkHolder.setKey(key);
								handleHolder(chunkHolder);
							}
						}
					}
					
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.subSequence(927 / 210, "")+e.toString());
			e.printStackTrace();
		}

		
		// After the reset, the last timecodes are -1, so the next packets are accepted, and video
		// waits again for a key frame.
		if (lateAudioCount > 10 || lateVideoCount > 10)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(JSON.regionMatches("", 56 - -19)+buildStreamKey(stream)+JSON.regionMatches("", 278 / 54)+lateAudioCount+""+lateVideoCount+JSON.regionMatches("", 124 + 49));
			lateAudioCount = 0;
			lateVideoCount = 0;
			resetStream(stream);
		}

	}

	/**
	 * Evaluates a new holder, parks it if told to, and on a flush replays parked holders in order
	 * until the queue is empty.
	 */
	public void handleHolder(CupertinoPacketHolder holder)
	{
		try
		{
			HandlerHolderResult result = handleHolderInternal(holder, false, pendingHolders.size());
			if (result.addToQueue)
				pendingHolders.add(holder);
			if (result.flushQueue)
			{
				int count = 0;
				// The head is re-evaluated with queueSize 0. If it is written, it is removed and
				// the next one is tried. If it is parked again, it stays at the head and is
				// retried, because each call changes chunk state, for example by running a pending
				// endChunk. More than 100 re-parks in a row clear the queue.
				while (pendingHolders.size() > 0)
				{
					result = handleHolderInternal(pendingHolders.get(0), true, 0);
					if (result.addToQueue)
						count++;
					else
					{
						count = 0;
						pendingHolders.remove(0);
					}
					if (count > 100)
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(JSON.regionMatches("", -14 - 52));
						pendingHolders.clear();
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.subSequence(98 + 92, "")+e.toString());
			e.printStackTrace();
		}
	}

	// H.264 only
	public boolean isValidVideoCodec(int videoCodecId)
	{
		if (videoCodecId == 7)
			return true;
		return false;
	}
	
	// AAC, MP3 or AC3
	public boolean isValidAudioCodec(int audioCodecId)
	{
		if (audioCodecId == 10 || audioCodecId == 2 || audioCodecId == 1)
			return true;
		return false;
	}

	/**
	 * Decides the fate of one holder. Before initialization every holder is parked. Afterwards,
	 * unsupported codecs are dropped, a pending chunk end is run, and the break rule depends on
	 * which published codecs are valid: audio and video, video only, or neither. Holders that are
	 * not parked are written through startChunk and addToChunk. fromQueue is not read.
	 */
	public HandlerHolderResult handleHolderInternal(CupertinoPacketHolder holder, boolean fromQueue, int queueSize)
	{
		HandlerHolderResult result = new HandlerHolderResult();
		
		long timecode = holder.getTimecode();
		long timecode90 = holder.getTimecode90();
		long timecodePTS = holder.getTimecode();
		int type = holder.getType();

		long offsetPTS = 0;
		// Only video holders carrying a packet get a composition offset; all other holders use the
		// plain timecode.
		if (type == 9 && holder.getPacket() != null)
		{
			offsetPTS = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
		}

		if (chunkBreakOnPTS) // use PTS for chunk duration calculations internally
			timecodePTS = timecodePTS + offsetPTS;
		
		long endTimecode = timecode + holder.getDuration();
		int codec = holder.getCodec();
		
		if (initialized == false)
		{
			if (type == 9 || type == 8)
			{
				if (firstTimecode == -1)
					firstTimecode = timecode;
				
				// Initialization completes once both ids are known and, for H.264 and AAC, their
				// config has been parsed.
				if (videoCodecId != -1 && audioCodecId != -1 && (videoCodecId != 7 || packetVideoCodecInfo != null) && (audioCodecId != 10 || packetAudioCodecInfo != null))
				{
					initialized = true;
					result.addToQueue = true;
					result.flushQueue = true;
				}
				else if (queueSize <= maxSaveHolderSize && timecode - firstTimecode <= waitForCodecTime)
				{
					result.addToQueue = true;
				}
				else
				{
					initialized = true;
					result.addToQueue = true;
					result.flushQueue = true;
					// assume the stream has video when no video codec was received
					if (assumeStreamHasVideo && videoCodecId == -1)
					{
						videoCodecId = 7;
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.subSequence(24 + 43, ""), Base64.subSequence(329 / 67, ""), StringUtils.valueOf(streamKey), FLVUtils.videoCodecToString(videoCodecId)));
					}
				}
			}
			else
			{
				// Data holders before initialization are parked but neither set firstTimecode nor
				// trigger initialization.
				result.addToQueue = true;
			}

			if (initialized)
			{
				if (videoCodecId != -1 && videoCodecId != 7)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(JSON.regionMatches("", -60 - -33), JSON.regionMatches("", 883 / 146), StringUtils.valueOf(streamKey), FLVUtils.videoCodecToString(videoCodecId)));
				}
				
				if (videoCodecId == 7 && audioCodecId != -1 && audioCodecId != 10 && audioCodecId != 2 && audioCodecId != 1)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(JSON.regionMatches("", 63 - 36), JSON.regionMatches("", 14 + 75), StringUtils.valueOf(streamKey), FLVUtils.videoCodecToString(videoCodecId) + JSON.regionMatches("", 353 / 93) + FLVUtils.audioCodecToString(audioCodecId)));
				}
				
				if (audioCodecId != -1 && audioCodecId != 10 && audioCodecId != 2 && audioCodecId != 1)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(JSON.regionMatches("", 30 + 31), Base64.subSequence(57 * 25, ""), StringUtils.valueOf(streamKey), FLVUtils.audioCodecToString(audioCodecId)));
				}
				
				// Audio-only mode is chosen when no video codec was learned or the writer does not
				// packetize video; an AAC stream with no video gets mode 3, for example.
				if (audioCodecId == 2 && (videoCodecId == -1 || chunkWriter.isPacketizeVideo() == false))
				{
					chunkMode = 2;
				}
				else if (audioCodecId == 10 && (videoCodecId == -1 || chunkWriter.isPacketizeVideo() == false))
				{
					chunkMode = 3;
				}
				else if (audioCodecId == 1 && (videoCodecId == -1 || chunkWriter.isPacketizeVideo() == false))
				{
					chunkMode = 4;
				}
			}
			// The holder that completes initialization is parked and then flushed with everything
			// queued before it, so the arrival order is kept.
			return result;
		}
		
		if (type == 8)
		{
			// Holders whose own codec is unsupported are dropped: they are neither parked nor
			// written.
			if (!isValidAudioCodec(codec))
				return result;
		}
		else if (type == 9)
		{
			if (!isValidVideoCodec(codec) || chunkMode == 2)
				return result;
		}

		// The previous chunk is closed here, at the next holder, so endChunk receives that
		// holder's timecode.
		if (chunkEndPending)
		{
			endChunk(timecode);
			audioEndTimecode = -1;
			keyStartTimecode = -1;
			chunkStartTimecode = -1;
			chunkStartTimecode90 = -1;
			chunkWindowStart = -1;
			chunkWindowEnd = -1;
			chunkStarted = false;
			chunkAudioCodecInfo = null;
			audioInfoSent = false;
			chunkVideoCodecInfo = null;
			videoInfoSent = false;
			chunkKeyCount = 0;
			chunkEndPending = false;
		}

		// The first holder after a chunk end sets the new chunk's start time.
		if (chunkStartTimecode == -1)
		{
			chunkStartTimecode = timecode;
			chunkStartTimecode90 = timecode90;
		}

		boolean endChunkNow = false;
		
		if (isValidVideoCodec(videoCodecId) && isValidAudioCodec(audioCodecId))
		{
			boolean isKey = false;
			if (type == 9)
			{
				// Once a key frame has been parked to open the next chunk, later video is parked
				// too, so it lands after the break; another key frame here ends the chunk at once.
				if (chunkStarted)
				{
					result.addToQueue = true;

					if (holder.isKey())
						isKey = true;
				}
				else
				{
					// Before that, non-key video is written directly into the current chunk.
					if (holder.isKey())
					{
						boolean addKeyFrame = true;
						
						// check if encoder parms changed between video chunks
						MediaCodecInfoVideo mci = (MediaCodecInfoVideo) holder.getCodecInfo();
						if (mci != null)
						{
							if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(mci))
								addKeyFrame = false;
							if (chunkVideoCodecInfo == null)
								chunkVideoCodecInfo = mci;
						}
						
						if (forceChunkBreak)
						{
							addKeyFrame = false;
							forceChunkBreak = false;
						}
						
						chunkKeyCount++;

						// Example: key at PTS 23456 with a 10000 ms target gives a window end of
						// 30000.
						if (chunkWindowStart < 0)
						{
							chunkWindowStart = timecodePTS;
							chunkWindowEnd = ((timecodePTS/chunkDurationTarget) + 1 ) * chunkDurationTarget;
						}

						// break on codec change, forced break, too many keys or a key outside the chunk window
						if (addKeyFrame == false || chunkKeyCount > maxChunkKeyCount || timecodePTS < chunkStartTimecode || timecodePTS >= chunkWindowEnd )
						{
							// A breaking key frame is parked and marks where the next chunk
							// begins. Causes are changed codec info, a forced break, too many
							// keys, a jump back before the chunk start, or reaching the window
							// end. A non-breaking key is written into the current chunk.
							keyStartTimecode = timecode;
							chunkStarted = true;
							result.addToQueue = true;
						}
					}
				}
			}
			else if (type == 8)
			{
				// Audio holders here are written into the current chunk unless the check below
				// parks them.
				if (chunkAudioCodecInfo == null)
					chunkAudioCodecInfo = (MediaCodecInfoAudio) holder.getCodecInfo();
				audioEndTimecode = endTimecode;
			}

			if (chunkStarted)
			{
				// The chunk ends when the queue is too long, another key arrives, or audio reaches
				// the parked key's time. The audio holder that crosses is parked for the next
				// chunk, while earlier audio stays in the current one.
				if (queueSize > maxSaveHolderSize || isKey || audioEndTimecode >= keyStartTimecode)
				{
					endChunkNow = true;
					if (type == 8)
						result.addToQueue = true;
				}
			}
		}
		else if (isValidVideoCodec(videoCodecId))
		{
			if (holder.isKey())
			{
				boolean addKeyFrame = true;

				// check if encoder parms changed between video chunks
				MediaCodecInfoVideo mci = (MediaCodecInfoVideo) holder.getCodecInfo();
				if (mci != null)
				{
					if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(mci))
						addKeyFrame = false;
					if (chunkVideoCodecInfo == null)
						chunkVideoCodecInfo = mci;
				}
				
				if (forceChunkBreak)
				{
					addKeyFrame = false;
					forceChunkBreak = false;
				}
				
				chunkKeyCount++;
				
				if (chunkWindowStart < 0)
				{
					chunkWindowStart = timecodePTS;
					chunkWindowEnd = ((timecodePTS/chunkDurationTarget) + 1 ) * chunkDurationTarget;
				}

				// break on codec change, forced break, too many keys or a key outside the chunk window
				if (addKeyFrame == false || chunkKeyCount > maxChunkKeyCount || timecodePTS < chunkStartTimecode || timecodePTS >= chunkWindowEnd )
				{
					keyStartTimecode = timecode;
					chunkStarted = true;
					endChunkNow = true;
					result.addToQueue = true;
				}
			}
		}
		else
		{
			// Neither codec pairing applies, so chunks are cut by duration. With a start at 0 and
			// a 10000 ms target, a holder ending at 10020 is still written, and the next holder
			// closes the chunk. A time earlier than the start also forces a break.
			if (forceChunkBreak)
			{
				endChunkNow = true;
				forceChunkBreak = false;
			}
			if (queueSize > maxSaveHolderSize || (endTimecode < chunkStartTimecode || endTimecode - chunkStartTimecode >= chunkDurationTarget))
			{
				endChunkNow = true;
			}
		}
		
		if (result.addToQueue == false)
		{
			
			// startChunk runs lazily, when the first holder of a chunk is written.
			if (chunkStartPending == false)
			{
				startChunk(chunkStartTimecode, chunkStartTimecode90);
				chunkStartPending = true;
			}

			if (holder.getType() == 8 && chunkAudioCodecInfo == null)
			{
				chunkAudioCodecInfo = (MediaCodecInfoAudio) holder.getCodecInfo();
			}
			// Codec info reaches the writer once per chunk, before that chunk's first holder.
			if (chunkAudioCodecInfo != null && !audioInfoSent)
			{
				chunkWriter.setCodecInfoAudio(chunkAudioCodecInfo);
				audioInfoSent = true;
			}
			if (chunkVideoCodecInfo != null && !videoInfoSent)
			{
				chunkWriter.setCodecInfoVideo(chunkVideoCodecInfo);
				videoInfoSent = true;
			}
			
			// Types the writer does not packetize are skipped here, yet they have already affected
			// chunk timing above.
			boolean addPacket = true;
			switch(holder.getType())
			{
				case 8:
					if (!chunkWriter.isPacketizeAudio())
						addPacket = false;
					break;
				case 9:
					if (!chunkWriter.isPacketizeVideo())
						addPacket = false;
					break;
				case 18:
					if (!chunkWriter.isPacketizeData())
						addPacket = false;
					break;
				default:
					break;
			}
			if (addPacket)
				addToChunk(holder);
		}
		
		if (endChunkNow)
		{
			// A break only takes effect if a chunk was actually started; a flush is requested in
			// either case.
			if(chunkStartPending)
			{
				chunkEndPending = true;
				chunkStartPending = false;
			}
			
			result.flushQueue = true;
		}
		
		
		return result;
	}

	private final void startChunk(long chunkStartTimecode, long chunkStartTimecode90)
	{
		// Falls back to codec ids parsed from packet headers when the publisher gave none.
		int curAudioCodecId = audioCodecId != -1 ? audioCodecId : flvAudioCodec;
		int curVideoCodecId = videoCodecId != -1 ? videoCodecId : flvVideoCodec;
		chunkWriter.startChunk(chunkMode, curVideoCodecId, packetVideoCodecInfo, curAudioCodecId, packetAudioCodecInfo, chunkStartTimecode, chunkStartTimecode90);
	}

	private final void endChunk(long timecode)
	{
		chunkWriter.endChunk(timecode);
	}

	private final void addToChunk(CupertinoPacketHolder holder)
	{
		chunkWriter.addToChunk(holder);
	}
	
	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	/**
	 * Applies from the next audio packet; 1 or less hands on every audio packet by itself.
	 */
	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	/**
	 * Milliseconds measured from the first audio or video holder's timecode.
	 */
	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	/**
	 * Also the grid for video chunk windows, so it must be above 0 once key frames arrive, since
	 * window ends are computed by dividing by it.
	 */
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
	 * Must be set before holders are written, because startChunk, addToChunk and endChunk call it
	 * without checking for null.
	 */
	public void setChunkWriter(ICupertinoChunkWriter chunkWriter)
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

	/**
	 * Caps both the queue length before initialization and the length at which a chunk break is
	 * forced.
	 */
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

	/**
	 * Once a chunk has seen more key frames than this, the next key frame forces a break.
	 */
	public void setMaxChunkKeyCount(int maxKeyFrameCount)
	{
		this.maxChunkKeyCount = maxKeyFrameCount;
	}
	
	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * Read on each packet, so a change applies to the next packet; 0 bypasses the sorter.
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
	 * Affects only key-frame window checks; durations in the audio-only path use plain timecodes.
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

	public boolean isAssumeStreamHasVideo()
	{
		return assumeStreamHasVideo;
	}

	/**
	 * Checked only when initialization is forced by timeout or queue size, where a missing video
	 * id then becomes 7.
	 */
	public void setAssumeStreamHasVideo(boolean assumeStreamHasVideo)
	{
		this.assumeStreamHasVideo = assumeStreamHasVideo;
	}


}
