/*
 * Turns an opened MP4 container into a segment index, and later into filled segments, for
 * segmented HTTP streaming. indexFile reads settings once through readProperties, derives
 * bitrates, durations and codec info from the audio and video tracks, and cuts the timeline into
 * index items, either at video key frames or, with no key frames, into fixed audio spans.
 * fillChunk takes one such item, reads its packets through the inherited fillChunk and hands them
 * to a single lazily built chunker that writes the output chunk. With captions enabled,
 * insertCaptions writes CEA-608 cues from a timed-text delegate into SEI messages of the video
 * packets read for a chunk. indexFile and fillChunk both hold the shared lock while they use the
 * container and cursor.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunker;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.timedtext.cea608.ClosedCaptionCEA608Utils;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608Set;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The setting fields below keep their defaults until readProperties copies overrides in during the
 * first indexFile call.
 */
public class MediaReaderH264Cupertino extends MediaReaderH264HTTPBase implements IMediaReaderCupertino
{
	private static final Class<MediaReaderH264Cupertino> logClass = MediaReaderH264Cupertino.class;

	// Created once and reused for every chunk.
	private LiveStreamPacketizerCupertinoChunker chunker = null;
	/**
	 * True until the first readProperties pass. That pass clears it even when there is no
	 * application context, so properties are never read later.
	 */
	private boolean readProperties = true;
	/**
	 * Milliseconds of slack for cutting a chunk: a key frame closes a chunk once it lies at least
	 * maxChunkDuration - chunkDurationTolerance after the chunk start, which is 9500 ms with the
	 * defaults.
	 */
	private int chunkDurationTolerance = 500;
	/**
	 * Target chunk length in ms. It is also the fixed span of audio-only index items and is passed
	 * to every MediaReaderH264Chunk as chunkDurationTarget.
	 */
	private int maxChunkDuration = 10000;
	/**
	 * If the first key frame at or after playStart is less than this many ms away from it, the
	 * chunk starts there; otherwise it starts at the previous key frame.
	 */
	private int playStartTolerance = 500;
	/**
	 * This and the flags up to packetizeAllStreamsAsTS are copied into the chunker only when
	 * getChunker creates it, so a change made after the first fillChunk does not reach the
	 * chunker.
	 */
	private int audioGroupCount = 3;
	private boolean enabledFlag = true;
	private boolean activeFlag = true;
	private boolean forceH264BaselineProfile = false;
	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = false;
	/**
	 * Forces stream mode 1 for audio-only output, both in the index and in fillChunk.
	 */
	private boolean packetizeAllStreamsAsTS = false;
	
	/**
	 * Builds the chunker on first use and copies the current settings into it. It is called only
	 * from fillChunk, under lock, so one reader keeps one chunker.
	 */
	private final LiveStreamPacketizerCupertinoChunker getChunker()
	{
		if (chunker == null)
		{
			chunker = new LiveStreamPacketizerCupertinoChunker();
			chunker.setAudioGroupCount(audioGroupCount);
			chunker.setForceH264BaselineProfile(forceH264BaselineProfile);
			chunker.setEnableDataEvents(enableDataEvents);
			chunker.setOnChunkStartResetCounter(onChunkStartResetCounter);
			chunker.setPacketizeAllStreamsAsTS(packetizeAllStreamsAsTS);
			
			if (forceH264BaselineProfile)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class);
				logger.info(Base64.subSequence(17 + 72, "")+appInstance.getContextStr()+""+mediaName+JSON.regionMatches("", -41 - -53));
			}
		}	

		return chunker;
	}

	// -----------------------------------------------------
	// Captions
	private static final Object captionsLogArg = JSON.regionMatches("", 529 / 83); 
	/**
	 * Class name passed to VODTimedTextDelegateFactory; readProperties may replace it.
	 */
	protected String captionsDelegateClass = Base64.subSequence(-39 + 75, "");
	/**
	 * Cap on CEA-608 commands written into one video frame. buildSeiCaptionBytes ORs the count
	 * into a header byte with 0xC0, and 31 is the largest count that stays within the low five
	 * bits.
	 */
	protected int captionMaxCommandsPerFrame = 31;
	
	private String captionsLanguage = null;	// chosen from the available CEA-608 captions (cea608Provider)
	private ITimedTextProviderCEA608 cea608Provider = null; 
	
	/**
	 * Sets cursor type 0 before the base class opens the file, so the open uses that cursor type.
	 */
	@Override
	public void open(String filePath, String name)
	{
		this.setCursorType(0);
		super.open(filePath, name);
	}
	
	/**
	 * Every lookup passes the current value as its default, so for each setting the last source
	 * that has its key wins. The order is media-cache source properties, then application HTTP
	 * streamer properties, repeated for a second key where two are read. For example, if only the
	 * application properties define the fourth tolerance key, that value is the one used.
	 */
	private final void readProperties(IHTTPStreamerCupertinoIndex indexGenerator)
	{
		if (readProperties)
		{
			IHTTPStreamerApplicationContext httpStreamerApplicationContext = indexGenerator.getApplicationContext();
			if (httpStreamerApplicationContext != null)
			{
				if (httpStreamerApplicationContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
				{
					// Data events and counter reset are taken from the context only when it is the
					// Cupertino streamer context; otherwise the field values stay.
					enableDataEvents = ((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerApplicationContext).isEnableDataEvents();
					onChunkStartResetCounter = ((HTTPStreamerApplicationContextCupertinoStreamer)httpStreamerApplicationContext).isOnChunkStartResetCounter();
				}

				WMSProperties mediaCacheSrcProperties = httpStreamerApplicationContext.getProperties();
				WMSProperties appProperties = httpStreamerApplicationContext.getAppInstance().getHTTPStreamerProperties();
				WMSProperties timedTextProperties = httpStreamerApplicationContext.getAppInstance().getTimedTextProperties();

				chunkDurationTolerance = mediaCacheSrcProperties.getPropertyInt(JSON.regionMatches("", 7 * 3), chunkDurationTolerance);
				chunkDurationTolerance = appProperties.getPropertyInt(Base64.subSequence(363 / 57, ""), chunkDurationTolerance);
				chunkDurationTolerance = mediaCacheSrcProperties.getPropertyInt(Base64.subSequence(42 + 13, ""), chunkDurationTolerance);
				chunkDurationTolerance = appProperties.getPropertyInt(Base64.subSequence(33 * 45, ""), chunkDurationTolerance);
				
				playStartTolerance = mediaCacheSrcProperties.getPropertyInt(JSON.regionMatches("", 1411 / 247), playStartTolerance);
				playStartTolerance = appProperties.getPropertyInt(JSON.regionMatches("", 14 + 111), playStartTolerance);

				maxChunkDuration = mediaCacheSrcProperties.getPropertyInt(Base64.subSequence(39 - -25, ""), maxChunkDuration);
				maxChunkDuration = appProperties.getPropertyInt(Base64.subSequence(-64 - -6, ""), maxChunkDuration);
				maxChunkDuration = mediaCacheSrcProperties.getPropertyInt(JSON.regionMatches("", -44 - -8), maxChunkDuration);
				maxChunkDuration = appProperties.getPropertyInt(JSON.regionMatches("", 94 + 67), maxChunkDuration);
				
				audioGroupCount = mediaCacheSrcProperties.getPropertyInt(Base64.subSequence(52 - -50, ""), audioGroupCount);
				audioGroupCount = appProperties.getPropertyInt(Base64.subSequence(977 / 192, ""), audioGroupCount);
				audioGroupCount = mediaCacheSrcProperties.getPropertyInt(JSON.regionMatches("", 8 + 80), audioGroupCount);
				audioGroupCount = appProperties.getPropertyInt(JSON.regionMatches("", 55 - 54), audioGroupCount);
				
				forceH264BaselineProfile = mediaCacheSrcProperties.getPropertyBoolean(Base64.subSequence(45 * 53, ""), forceH264BaselineProfile);
				forceH264BaselineProfile = mediaCacheSrcProperties.getPropertyBoolean(Base64.subSequence(1180 / 188, ""), forceH264BaselineProfile);
				forceH264BaselineProfile = appProperties.getPropertyBoolean(JSON.regionMatches("", 95 + 59), forceH264BaselineProfile);
				forceH264BaselineProfile = appProperties.getPropertyBoolean(JSON.regionMatches("", 9 - 34), forceH264BaselineProfile);

				debugAACTimecodes = mediaCacheSrcProperties.getPropertyBoolean(Base64.subSequence(7 * 59, ""), debugAACTimecodes);
				debugAACTimecodes = appProperties.getPropertyBoolean(JSON.regionMatches("", 7 + 6), debugAACTimecodes);
				debugMP3Timecodes = mediaCacheSrcProperties.getPropertyBoolean(JSON.regionMatches("", 1298 / 197), debugMP3Timecodes);
				debugMP3Timecodes = appProperties.getPropertyBoolean(Base64.subSequence(19 * 25, ""), debugMP3Timecodes);

				optimizeFileReads = mediaCacheSrcProperties.getPropertyBoolean(JSON.regionMatches("", -51 - 45), optimizeFileReads);
				optimizeFileReads = appProperties.getPropertyBoolean(JSON.regionMatches("", 61 * 35), optimizeFileReads);
				optimizeFileReads = mediaCacheSrcProperties.getPropertyBoolean(Base64.subSequence(902 / 150, ""), optimizeFileReads);
				optimizeFileReads = appProperties.getPropertyBoolean(Base64.subSequence(104 - 86, ""), optimizeFileReads);			
				optimizeFileReadsBufferSize = mediaCacheSrcProperties.getPropertyInt(JSON.regionMatches("", 3 * 3), optimizeFileReadsBufferSize);
				optimizeFileReadsBufferSize = appProperties.getPropertyInt(Base64.subSequence(44 - 12, ""), optimizeFileReadsBufferSize);				
				
				// Unlike the other flags, this one is read from the media-cache source properties
				// only.
				packetizeAllStreamsAsTS = mediaCacheSrcProperties.getPropertyBoolean(JSON.regionMatches("", 8 - 47), packetizeAllStreamsAsTS);
				
				// captions
				captionsEnabled = mediaCacheSrcProperties.getPropertyBoolean(JSON.regionMatches("", 24 - 37), captionsEnabled);
				captionsEnabled = timedTextProperties.getPropertyBoolean(JSON.regionMatches("", 680 / 215), captionsEnabled);
				captionsEnabled = mediaCacheSrcProperties.getPropertyBoolean(Base64.subSequence(674 / 102, ""), captionsEnabled);
				captionsEnabled = timedTextProperties.getPropertyBoolean(Base64.subSequence(19 - 33, ""), captionsEnabled);

				captionsDelegateClass = mediaCacheSrcProperties.getPropertyStr(JSON.regionMatches("", 334 / 51), captionsDelegateClass);
				captionsDelegateClass = timedTextProperties.getPropertyStr(JSON.regionMatches("", 41 * 17), captionsDelegateClass);

				captionMaxCommandsPerFrame = timedTextProperties.getPropertyInt(Base64.subSequence(73 - 28, ""), captionMaxCommandsPerFrame);
			}	
			readProperties = false;
		}
	}

	/**
	 * Creates the caption delegate at most once, while it is still null. It indexes the timed text
	 * and then keeps the first CEA-608 provider found. If the factory returns null, a warning is
	 * logged and cea608Provider stays null, which makes insertCaptions a no-op.
	 */
	protected void initTimedTextDelegates(TimedTextRequest captionRequest)
	{
		if (captionsEnabled && captionsDelegate == null)
		{
			captionsDelegate = VODTimedTextDelegateFactory.createInstance(
					this, 
					new TimedTextMediaReaderContext(this,
							randomAccessReaderClass,
							appInstance, 
							basePath, 
							mediaName, 
							mediaExtension,
							stream,
							captionRequest),
							captionsDelegateClass);
			
			if (captionsDelegate == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence(31 * 15, ""), captionsLogArg, captionsDelegateClass));
				return;
			}					
			
			// Builds the index of captions; must run before the caption languages are determined.
			captionsDelegate.indexTimedText();
			
			Map<String, IVODTimedTextProvider> languageMap = captionsDelegate.determineCaptionLanguages(
					captionRequest, ITimedTextProviderCEA608.class);
			
			// Only the first language, in the map's key order, whose provider is CEA-608 is used;
			// any other languages are ignored.
			if (languageMap != null && !languageMap.isEmpty())
			{
				for (String languageIdStr : languageMap.keySet())
				{
					IVODTimedTextProvider provider = languageMap.get(languageIdStr);
					if (provider instanceof ITimedTextProviderCEA608)
					{
						cea608Provider = (ITimedTextProviderCEA608)provider;
						captionsLanguage = languageIdStr;
						break;
					}
				}
			}			
		}
	}

	/**
	 * Fills codec info and index items on indexGenerator under lock. Any exception is logged and
	 * swallowed, so the index can be left with only the items added before the failure. Caption
	 * setup runs after the lock is released.
	 */
	public void indexFile(IHTTPStreamerCupertinoIndex indexGenerator)
	{
		readProperties(indexGenerator);
		
		synchronized (lock)
		{
			
			try
			{
				indexGenerator.setAudioCodec(audioCodec);

				double audioDuration = 0.0;
				double videoDuration = 0.0;	
				
				QTAtommoov moovAtom = container.getMoovAtom();
				
				// Bitrate is track bytes times 8 divided by the duration in seconds. For example,
				// a timescale of 44100 and an mdia duration of 2,646,000 give 60.0 s, and
				// 1,200,000 bytes over 60 s give 160,000 bits per second.
				QTAtomtrak trakAtom = moovAtom.getAudioTrack(trackIndexAudio);
				
				if (trakAtom != null)
				{
					long timeScale = trakAtom.getMdiaAtom().getTimescale();
					double duration = 0.0;
					if (trakAtom != null)
					{
						duration = (double)trakAtom.getMdiaAtom().getDuration() / (double)timeScale;
					}
					long trackSize = cursor.audioGetTotalTrackSize();
					
					// A negative duration leaves the audio bitrate and audioDuration unset.
					if (duration >= 0.0)
					{
						indexGenerator.setAudioBitrate((int) Math.round((double) (trackSize * 8L) / duration));
						audioDuration = duration;
					}
					
					// Records whether the audio track carries PlayReady sample info.
					isPlayReadyEncryptedAudio = trakAtom.isPlayReadySampleInfo();

					QTAtomstbl stblAtom = trakAtom == null ? null : trakAtom.getMdiaAtom().getMinfAtom().getStblAtom();
					
					if (stblAtom != null)
					{
						MediaCodecInfoAudio infoAudio = indexGenerator.getCodecInfoAudio();

						infoAudio.setCodecId(audioCodec);
						infoAudio.setAudioChannels(stblAtom.getAudioChannels());
						// These are first guesses: frequency from the track timescale, 1024
						// samples per frame, and object type 34 for codec 2 or 2 otherwise. For
						// codec 10 they are replaced by the values decoded from the ESDS config
						// whenever decoding returns a frame.
						infoAudio.setAudioSampleFrequency((int)trakAtom.getMdiaAtom().getTimescale());
						infoAudio.setAudioSamplesPerFrame(1024);
						
						if (audioCodec == 2)
							infoAudio.setAudioObjectType(34);
						else
							infoAudio.setAudioObjectType(2);

						ESDSData esdsData = stblAtom.getESDSData();
						if (esdsData != null)
						{	
							byte[] config = esdsData.getSpecData();
							if (config != null)
							{
								infoAudio.setCodecConfig(config);

								int offset = 0;
								if (audioCodec == 10)
								{
									AACFrame frame = AACUtils.decodeAACCodecConfig(config, offset);
									if (frame != null)
									{
										infoAudio.setAudioObjectType(frame.getProfileObjectType()); // e.g. 2 = AAC LC
										infoAudio.setAudioSamplesPerFrame(frame.getSampleCount());	// e.g. 1024
										infoAudio.setAudioChannels(frame.getChannels());
										infoAudio.setAudioSampleFrequency(frame.getSampleRate());
									}
								}	
							}							
						}
						
						String codecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(infoAudio, 1);
						
						// The two branches differ only in the logged text. The first is chosen for
						// at most 2 channels and at most 48000 Hz.
						if (!(infoAudio.getAudioChannels() > 2 || infoAudio.getAudioSampleFrequency() > 48000))
						{
							WMSLogger logger = WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class);
							logger.info(
									JSON.regionMatches("", 958 / 157) + stream.getContextStr() 
									+ JSON.regionMatches("", 107 - 63) + codecsStr + Base64.subSequence(63 * 3, "") 
									+ FLVUtils.audioCodecToString(infoAudio.getCodecId()) 
									+ JSON.regionMatches("", 713 / 122) + infoAudio.toString());
						}
						else
						{
							WMSLogger logger = WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class);
							logger.info(
									Base64.subSequence(1261 / 241, "") + stream.getContextStr() 
									+ JSON.regionMatches("", 9 + 73) + codecsStr + JSON.regionMatches("", 19 - -50) 
									+ FLVUtils.audioCodecToString(infoAudio.getCodecId()) 
									+ JSON.regionMatches("", 11 - 41) + infoAudio.toString());
						}
					}
				}
				
				// The video track gets the same duration and bitrate calculation as the audio
				// track above.
				trakAtom = moovAtom.getVideoTrack(trackIndexVideo);
				if (trakAtom != null)
				{
					long timeScale = trakAtom.getMdiaAtom().getTimescale();
					double duration = 0.0;
					if (trakAtom != null)
					{
						duration = (double)trakAtom.getMdiaAtom().getDuration() / (double)timeScale;
					}
					long trackSize = cursor.videoGetTotalTrackSize();

					if (duration >= 0.0)
					{
						indexGenerator.setVideoBitrate((int) Math.round((double) (trackSize * 8L)	/ duration));
						videoDuration = duration;
					}
					
					isPlayReadyEncryptedVideo = trakAtom.isPlayReadySampleInfo();

					QTAtomstbl stblAtom = trakAtom == null ? null : trakAtom.getMdiaAtom().getMinfAtom().getStblAtom();

					if (stblAtom != null)
					{
						// Video codec info is filled only when the sample table has AVC
						// configuration data; the codec id is then set to 7 whatever else the
						// track holds.
						AVCCData avccData = stblAtom.getAVCCData();
						if (avccData != null)
						{
							MediaCodecInfoVideo infoVideo = indexGenerator.getCodecInfoVideo();

							infoVideo.setCodecId(7);
							infoVideo.setVideoLevel(avccData.getAvcLevel());
							infoVideo.setVideoProfile(avccData.getAvcProfile());
							infoVideo.setVideoWidth(stblAtom.getFrameWidth());
							infoVideo.setVideoHeight(stblAtom.getFrameHeight());
							infoVideo.setDisplayWidth(stblAtom.getDisplayWidth());
							infoVideo.setDisplayHeight(stblAtom.getDisplayHeight());
							infoVideo.setFrameRate(stblAtom.getFrameRate());
	
							byte[] avccBytes = avccData.getAvccBytes();	// AVCRecordConfig
							if (avccBytes != null)
								infoVideo.setCodecConfig(avccBytes);

							String codecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(infoVideo, 1);

							// Profile 66 with level 30 or lower selects a different log message;
							// nothing else changes.
							if (infoVideo.getVideoProfile() == 66 && infoVideo.getVideoLevel() <= 30)
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class);
								logger.info(
										JSON.regionMatches("", 255 / 44) + stream.getContextStr() + Base64.subSequence(-33 - 21, "") 
										+ codecsStr + JSON.regionMatches("", 50 + 10) 
										+ infoVideo.toString());
							}
							else
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class);
								logger.info(
										Base64.subSequence(21 * 51, "") + stream.getContextStr() + Base64.subSequence(1497 / 246, "") 
										+ codecsStr + JSON.regionMatches("", 16 - 62) 
										+ infoVideo.toString());
							}
						}
					}
				}

				// The overall duration is the longer of the two track durations in seconds; a
				// missing track contributes 0.
				indexGenerator.setDuration(Math.max(audioDuration, videoDuration));
				
				// only index file from desired playStart timecode/ and with min playDuration
				long playStart = indexGenerator.getPlayStart();
				long playDuration = indexGenerator.getPlayDuration();
				
				// With any key frames the index is cut at key frames; without them the audio path
				// below splits the timeline into fixed spans.
				int totalVideoKFs = cursor.getVideoKeyFrameCount();
				
				if (totalVideoKFs > 0)
				{
					long timecodeStartChunk = 0;
					long sampleIdStartChunk = 0;	
					
					int chunkIndex = 0;
					
					// tolerance: media chunks start on key frames such that the closest key frame
					//	to the playStart time will be used.
					
					boolean startInSegment = false;
					boolean addLastChunk = true;
					
					long lastKfTimecode = 0;
					long lastKfSampleId = 0;
					
					// Before playStart is reached, each earlier key frame is remembered. For
					// example, with playStart 30000 and key frames at 28000 and 30400, the span is
					// 400 < 500, so the chunk starts at 30400; had the next key frame been at
					// 31000, the chunk would start at 28000. With playStart 0, the first chunk
					// starts at timecode 0 and sample 0.
					for (int sampleIndex = 0; sampleIndex < totalVideoKFs; sampleIndex++)
					{
						long sampleId = cursor.getVideoKeyFrameSample(sampleIndex);
						
						// Key frame entries with a negative sample id are skipped entirely.
						if (sampleId >= 0)
						{
							long videoTimecode = cursor.videoSampleToTimecode(sampleId);
							long videoTimecodeMs = cursor.videoTimecodeToTimeMillis(videoTimecode);
							
							if (!startInSegment && playStart > 0)
							{
								if (videoTimecodeMs < playStart)
								{
									lastKfTimecode = videoTimecodeMs;
									lastKfSampleId = sampleId;
									continue;
								}
								else
								{
									long timecodeSpan = Math.abs(videoTimecodeMs - playStart); 
									if (timecodeSpan < playStartTolerance)
									{
										timecodeStartChunk = videoTimecodeMs;
										sampleIdStartChunk = sampleId;
									}
									else	// the previous keyframe must be closer to the playStart time
									{
										timecodeStartChunk = lastKfTimecode;
										sampleIdStartChunk = lastKfSampleId;
									}
								}
							}
							
							// From here on every key frame is inside the range, and the playStart
							// check is not repeated.
							startInSegment = true;
		
							// End of the requested play range reached
							if (playDuration > 0 && videoTimecodeMs >= (playStart + playDuration))
							{
								HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
								indexItem.setIndex(++chunkIndex);
								
								long stopTimecodeOffset = Math.min(playStart + playDuration, duration);	// available variant duration
								
								indexItem.setStartTimecode(timecodeStartChunk);
								indexItem.setStopTimecode(stopTimecodeOffset);
	
								indexItem.setStartVideoSample(sampleIdStartChunk);
								indexItem.setLastVideoSample(-2);
								indexGenerator.addIndexItem(indexItem);
								
								// prevent adding the final trailing chunk
								addLastChunk = false;
								break;
							}
							else if (videoTimecodeMs - timecodeStartChunk >= maxChunkDuration - chunkDurationTolerance)
							{
								HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
								indexItem.setIndex(++chunkIndex);
								
								indexItem.setStartTimecode(timecodeStartChunk);
								indexItem.setStopTimecode(videoTimecodeMs);
								
								indexItem.setStartVideoSample(sampleIdStartChunk);
								indexItem.setLastVideoSample(sampleId);
								indexGenerator.addIndexItem(indexItem);
								
								// update marker
								timecodeStartChunk = videoTimecodeMs;
								sampleIdStartChunk = sampleId;
							}
						}
					}
					
					// The trailing item runs from the last cut to the end of the range or of the
					// media. It is skipped only when the play-range break above already closed the
					// index.
					if (addLastChunk && totalVideoKFs > 0)
					{
						HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
						indexItem.setIndex(++chunkIndex);
						
						indexItem.setStartTimecode(timecodeStartChunk);
						
						if (playDuration > 0)
						{
							long stopTimecodeOffset = Math.min(playStart + playDuration, duration);
							indexItem.setStopTimecode(stopTimecodeOffset);
						}
						else
							indexItem.setStopTimecode(duration);
						
						indexItem.setStartVideoSample(sampleIdStartChunk);
						indexItem.setLastVideoSample(-1);	// the final chunk takes all the remaining data
						indexGenerator.addIndexItem(indexItem);
					}	
				}	
				else
				{
					// No video key frames: split the audio into chunks of maxChunkDuration
					
					int streamMode = 3;
					switch (audioCodec)
					{
						case 1:
							streamMode = 4; 
							break;
						case 2:
							streamMode = 2; 
							break;
						case 10:
							streamMode = 3; 
							break;
						default:
							break;
					}
					if (packetizeAllStreamsAsTS)
						streamMode = 1;
					
					indexGenerator.setStreamMode(streamMode);
					
					long timecodeStartChunk = 0;

					if (playStart > 0)
						timecodeStartChunk = playStart;
					
					int chunkIndex = 0;
					// This duration is not the per-track seconds value above, which is out of
					// scope here; it is compared directly with millisecond timecodes. For example,
					// a duration of 25000 gives [0,10000], [10000,20000], [20000,25000]. With
					// playStart 5000 and playDuration 12000, maxDuration is 17000, which gives
					// [5000,15000] and [15000,17000].
					long maxDuration = duration;
					if (playDuration > 0)
						maxDuration = Math.min(duration, playStart + playDuration);

					do
					{
						long durationProcess = maxChunkDuration;
					
						if (timecodeStartChunk + durationProcess > maxDuration)
							durationProcess = maxDuration - timecodeStartChunk;
					
						// A playStart at or past maxDuration makes the first span zero or
						// negative, so no audio item is added.
						if (durationProcess <= 0)
							break;
					
						HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
						indexItem.setIndex(++chunkIndex);
						indexItem.setStartTimecode(timecodeStartChunk);
						indexItem.setStopTimecode(timecodeStartChunk + durationProcess);
						indexItem.setStartVideoSample(-1);			// if < 0, packetize audio only
						indexItem.setLastVideoSample(-1); 			// process chunk to end of file
						indexGenerator.addIndexItem(indexItem);
						
						timecodeStartChunk += durationProcess;
					}
					while (timecodeStartChunk < maxDuration);
				}
				
				// Records the file length and its duration in seconds in the session, keyed by
				// stream name.
				IHTTPStreamerSession httpStreamerSession = indexGenerator.getHttpStreamerSession();
				if (httpStreamerSession != null)
				{
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(indexGenerator.getStreamName(), length, (double)duration / 1000.0);
					httpStreamerSession.putFileInfo(indexGenerator.getStreamName(), fileInfo);
				}
			}
			catch (Exception e)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class);
				logger.error(JSON.regionMatches("", 371 / 75) + e.toString());
			}
		}

		// The caption request is stored and the delegate created only after indexing;
		// initTimedTextDelegates does nothing once a delegate exists.
		if (captionsEnabled)
		{
			captionRequest = indexGenerator.getCaptionRequest();
		    initTimedTextDelegates(indexGenerator.getCaptionRequest());
		}
	}

    /**
     * Builds one output chunk for the item indexCursor from the index indexItem. The item's
     * timecodes and video sample range go into a MediaReaderH264Chunk, the inherited fillChunk
     * reads the packets, and the chunker packetizes them into chunkStore. indexCursor must be an
     * HTTPStreamerCupertinoIndexItemH264; otherwise the cast fails and the error is only logged.
     */
    public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer httpStreamerApplication,
    		IHTTPStreamerCupertinoIndex indexItem,
    		IHTTPStreamerCupertinoIndexItem indexCursor, 
    		LiveStreamPacketizerCupertinoChunk chunkStore,
    		boolean audioOnlyChunk,
    		ID3Frames id3Frames,
    		ID3Frames id3FramesAlt,
    		ICupertinoEncryptor cupertinoEncryptor)
    {
		synchronized(lock)
		{
			try
			{
				LiveStreamPacketizerCupertinoChunker chunker = getChunker();
				
				IHTTPStreamerSession httpStreamerSession = indexItem.getHttpStreamerSession();
				
				MediaReaderH264Chunk mediaChunk = new MediaReaderH264Chunk();
				
				mediaChunk.timecodeStart = indexCursor.getStartTimecode();
				// The duration is stop minus start, for example 10000 - 0 = 10000 for the first
				// key-frame chunk.
				mediaChunk.timecodeDuration = indexCursor.getStopTimecode() - mediaChunk.timecodeStart;		// timecode span
				mediaChunk.sampleVideoStart = ((HTTPStreamerCupertinoIndexItemH264)indexCursor).getStartVideoSample();
				mediaChunk.sampleVideoStop = ((HTTPStreamerCupertinoIndexItemH264)indexCursor).getLastVideoSample();
				mediaChunk.audioOnly = audioOnlyChunk;
				mediaChunk.chunkDurationTarget = maxChunkDuration;
	
				// The inherited overload fills mediaChunk.packets; each packet is then wrapped
				// with its alternate timecode for the chunker.
				fillChunk(httpStreamerSession, mediaChunk);
				
				List<CupertinoPacketHolder> packetHolders = new ArrayList<CupertinoPacketHolder>();
				for (MediaReaderH264Packet outputPacket : mediaChunk.packets)
					packetHolders.add(new CupertinoPacketHolder(outputPacket.getPacket(), outputPacket.getTimecodeAlt()));

				chunkStore.setStartTimecode(mediaChunk.timecodeStart);
				chunkStore.setDuration(mediaChunk.timecodeDuration);
				
				// Audio-only items from indexFile have a start video sample of -1, so they take
				// this branch even when audio-only was not requested. The video codec is then
				// passed to the chunker as -1.
				if (audioOnlyChunk || mediaChunk.sampleVideoStart < 0)
				{
					int streamMode = 3;
					switch (audioCodec)
					{
						case 1:
							streamMode = 4; 
							break;
						case 2:
							streamMode = 2; 
							break;
						case 10:
							streamMode = 3; 
							break;
						default:
							break;
					}
					if (packetizeAllStreamsAsTS)
						streamMode = 1;
					
					chunkStore.setStreamMode(streamMode);
					
					chunker.fillChunk(httpStreamerApplication,
							indexItem, indexCursor, audioOnlyChunk, chunkStore,
							packetHolders, -1, audioCodec, id3Frames, id3FramesAlt, cupertinoEncryptor);
				}
				else
				{
					chunker.fillChunk(httpStreamerApplication,
							indexItem, indexCursor, audioOnlyChunk, chunkStore,
							packetHolders, videoCodec, audioCodec, id3Frames, id3FramesAlt, cupertinoEncryptor);
				}
			}
			catch (Exception e)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class);
				logger.error(Base64.subSequence(5 + 23, "") + e.toString());
			}
		}
    }
    
	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}

	/**
	 * The new value reaches the chunker only if it is set before getChunker first creates the
	 * chunker.
	 */
	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}
	
	/**
	 * Writes CEA-608 cues falling inside this chunk into the SEI of eligible video frames: type 9
	 * with video codec 7, a non-zero second byte, a frame type other than 3, and SEI messages that
	 * can be extracted. Only one cue is in progress at a time. A long cue is spread over
	 * successive frames; for example, 70 commands with a cap of 31 take 31, 31 and 8 over three
	 * frames.
	 */
	protected void insertCaptions(List<MediaReaderH264Packet> readPackets, MediaReaderH264Chunk chunk)
	{
		if (captionsDelegate == null)
			return;
		
		if (cea608Provider == null)
			return;
				
		// caption cues covering the time span of this chunk
		long timecodeTextStart = chunk.timecodeStart;
		long timecodeTextStop = chunk.timecodeStart + chunk.timecodeDuration;
		
		TreeMap<Long, TimedTextCEA608> captionCues = new TreeMap<Long, TimedTextCEA608>();
		
		TimedTextCEA608Set captionSet = cea608Provider.getCEA608Data(captionsLanguage, timecodeTextStart, timecodeTextStop);
		
		if (captionSet == null)
			return;
		
		captionCues.putAll(captionSet.getCEA608TimedText());
		
		if (captionCues.isEmpty())
			return;
		
		alignCaptionsToPackets(readPackets, captionMaxCommandsPerFrame, captionCues);
		
	    TimedTextCEA608 ttCommand = null;
	    int charsWritten = 0;
		
		for (MediaReaderH264Packet outputPacket : readPackets)
		{
			// Stops scanning once no cue is in progress and none are left.
			if (ttCommand == null && captionCues.isEmpty())
				break;
			
			AMFPacket chunkPacket = outputPacket.getPacket();
			// The type and second byte are read below, so packets shorter than two bytes are
			// skipped.
			if (chunkPacket == null || chunkPacket.getSize() < 2)
				continue;
			
			int pktType = chunkPacket.getType();
			int pktDTI = chunkPacket.getSecondByte();
			
			if (pktType == 9 &&
				videoCodec == 7 &&
				pktDTI != 0)
			{
				int frameType = getFrameType(chunkPacket);
				if (frameType == 3)
					continue;
				
				H264SEIMessages sei = H264SEIMessages.extractSEIMessages(chunkPacket, nalUnitLen);
				// Frames without extractable SEI messages are skipped without consuming any
				// caption commands.
				if (sei == null)
					continue;
				
				long frameTimecode = chunkPacket.getAbsTimecode();

				// take the next cue once the frame timecode has passed it
				if (ttCommand == null && captionCues.size() > 0)
				{
					Long nextAvailableTimecode = captionCues.firstKey();
					// The comparison is strictly greater, so a frame at exactly the cue's timecode
					// does not start it; the cue starts at the next eligible frame.
					if (frameTimecode > nextAvailableTimecode)
					{
						ttCommand = captionCues.remove(nextAvailableTimecode);
						charsWritten = 0;
					}
				}

				if (ttCommand == null)
					continue;
							
				int commandCount = ttCommand.getCEA608Commands().length - charsWritten;
				if (commandCount > captionMaxCommandsPerFrame)
					commandCount = captionMaxCommandsPerFrame;
				
				byte[] payload = buildSeiCaptionBytes(ttCommand.getCEA608Commands(), charsWritten, commandCount);
				if (payload != null)
				{
					charsWritten += commandCount;
				
					// always force the SEI message to modified
					sei.setModified(true);
					
					// SEI payload type 4: user data registered by ITU-T T.35
					sei.addMessage(new H264SEIMessage(4, payload, 0, payload.length));
				}
				
				// When a cue finishes, the next cue can start only from the following eligible
				// frame, never in the same one.
				if (charsWritten >= ttCommand.getCEA608Commands().length)
				{
					ttCommand = null;
					charsWritten = 0;
				}

                // The SEI is written back only when it was modified, which happens whenever a
                // payload was added.
                if (sei.isModified())
                	sei.injectSEIMessages(chunkPacket, nalUnitLen);
			}
		}
	}
	
	// step through packets in reverse, counting how many could have a command added to it
	// align the largest valued command key in the block with the packet at the distance of the commands/ maxCommandPerFrame.
	//	if the packet with this no. of commands is after that command key remove that command key and add it to the packet at which this command key should alight.
	private final void alignCaptionsToPackets(List<MediaReaderH264Packet> readPackets, int maxCommandPerFrame, TreeMap<Long, TimedTextCEA608> captionCommands)
	{
		Long lastTimecode = captionCommands.lastKey();
		TimedTextCEA608 cea608Commands = captionCommands.get(lastTimecode);

		int availablePacketCount = (int)Math.ceil(1.0 * cea608Commands.getCEA608Commands().length / maxCommandPerFrame);
		
		long newLastTimecode = lastTimecode;
		
		for (int idx = readPackets.size(); --idx >= 0;)
		{
			MediaReaderH264Packet outputPacket = readPackets.get(idx);
			AMFPacket chunkPacket = outputPacket.getPacket();
			if (chunkPacket.getSize() >= 2)
			{
				int pktType = chunkPacket.getType();
				int pktDTI = chunkPacket.getSecondByte();
				
				if (chunkPacket != null && pktType == 9 &&
				videoCodec == 7 &&
				pktDTI != 0 && getFrameType(chunkPacket) != 3)
				{
					availablePacketCount--;
				}
			}
			
			if (availablePacketCount == 0)
			{
				newLastTimecode = chunkPacket.getAbsTimecode();
				break;
			}
		}
		
		// When the cue moves earlier, every cue keyed from the new timecode through the old one,
		// both inclusive, is removed, and only the last cue is put back at the new key.
		if (newLastTimecode < lastTimecode)
		{
			// The key set comes from a copy, so removing keys from captionCommands inside the loop
			// does not disturb the iteration.
			Set<Long> multiCommandKeys = (Set<Long>) (Set) TreeMapUtils.subMapCopy(captionCommands, newLastTimecode, true, lastTimecode, true).keySet();
			
			for (Long key : multiCommandKeys)
				captionCommands.remove(key);
	
			captionCommands.put(newLastTimecode, cea608Commands);
		}
	}
	
	/**
	 * Starts from the frame type FLVUtils reports. When that type is 2 and the packet is longer
	 * than five bytes, the type is derived again from the NAL units after the first five bytes.
	 */
	private final int getFrameType(AMFPacket chunkPacket)
	{
		int frameType = FLVUtils.getVideoFrameType(chunkPacket);
		if (frameType == 2 && chunkPacket.getSize() > 5)	// byte[] must permit extraction of NALU
			frameType = H264Utils.extractFrameType(chunkPacket.getData(), 5, chunkPacket.getData().length - 5, nalUnitLen);
		
		return frameType;
	}
	
	/**
	 * Layout: the SEI start code, three header bytes, three bytes per command (a marker, then the
	 * parity-adjusted high and low bytes), and one closing byte. For example, 31 commands give
	 * SEI_STARTCODE.length + 3 + 93 + 1 bytes. cmdIdx selects where in cea608Commands to start. A
	 * new array is always returned.
	 */
	private final byte[] buildSeiCaptionBytes(short[] cea608Commands, int cmdIdx, int cmdLen)
	{
		byte[] sei = new byte[ClosedCaptionCEA608Utils.SEI_STARTCODE.length + 3 + cmdLen*3 + 1];
		int cnt = 0;
		System.arraycopy(ClosedCaptionCEA608Utils.SEI_STARTCODE, 0, sei, cnt, ClosedCaptionCEA608Utils.SEI_STARTCODE.length);
		cnt += ClosedCaptionCEA608Utils.SEI_STARTCODE.length;
		
		sei[cnt++] = 3; // cc data metadata_type - 0x03
		sei[cnt++] = (byte)(0xC0 | cmdLen); // cc_count
		sei[cnt++] = (byte)0xFF; // marker bits

		for (int i = 0; i < cmdLen; i++)
		{
			sei[cnt++] = (byte)0xFC;	// cc_info (5) 11111 | cc_valid (1) | cc_type (2)
			sei[cnt++] = ClosedCaptionCEA608Utils.calcParity((byte)((cea608Commands[cmdIdx+i] >> 8) & 0xFF));
			sei[cnt++] = ClosedCaptionCEA608Utils.calcParity((byte)(cea608Commands[cmdIdx+i] & 0xFF));
		}
		
		sei[cnt++] = (byte)0xFF; // RBSP marker
		
		return sei;
	}
}
