/*
 * Builds a time index for an H.264 media file read through the inherited container and cursor, and
 * later fills HTTP stream chunks from that index. indexFile loads its tunables once, works out
 * bitrate, frame size and AVC level/profile from the moov track atoms, and records these on the
 * index item. It then cuts the file into segments at video key frames, or into fixed slices when
 * there are none, and may set up a caption delegate afterwards. fillChunk turns one index entry
 * into a MediaReaderH264Chunk, lets the base class read its packets, and writes each one into the
 * packetizer chunk with a header and footer. insertCaptions merges AMF caption packets into a
 * packet list by timecode, and container and cursor work runs under the shared lock.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.MediaReaderH264Cupertino;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseHTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateFactory;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MediaReaderH264SanJose extends MediaReaderH264HTTPBase implements IMediaReaderSanJose
{
	private static final Class<MediaReaderH264SanJose> loggerClass = MediaReaderH264SanJose.class;
	/**
	 * Constant passed as the first format argument of the warning logged when no caption delegate
	 * can be created.
	 */
	private static final Object warnArg = Base64.subSequence(-18 - 59, "");

	/**
	 * Milliseconds subtracted from chunkDuration, so a segment closes at the first key frame at
	 * least 1850 ms (2000 - 150) after its start.
	 */
	private int indexTimeSlack = 150;
	/**
	 * Target segment length in milliseconds, compared against key-frame times from
	 * videoTimecodeToTimeMillis.
	 */
	private int chunkDuration = 2000;
	/**
	 * Largest distance in milliseconds between playStart and a key frame for that key frame to
	 * still start playback.
	 */
	private int keyFrameTolerance = 500; 

	@Override
	public void open(String basePath, String mediaName) {
		// The cursor type is set ahead of super.open, so it is already in place while the base
		// class opens the media.
		setCursorType(0);
		super.open(basePath, mediaName);
	}

	/**
	 * Cleared after the first call even when no application context exists, so in that case the
	 * defaults above stay for the life of the reader.
	 */
	private boolean propertiesPending = true;

	/**
	 * Each setting is read from several property sets in turn, and each read passes the current
	 * value as its default. A later set therefore overrides an earlier one only when it holds the
	 * key, and a missing key keeps the field initializer.
	 */
	private final void loadStreamerProperties(HTTPStreamerSanJoseIndexItem item)
	{
		if (propertiesPending)
		{
			IHTTPStreamerApplicationContext appContext = item.getIndex().getApplicationContext();
			if (appContext != null)
			{
				WMSProperties props = appContext.getProperties();
				WMSProperties timedTextProps = appContext.getAppInstance().getTimedTextProperties();
				
				WMSProperties httpStreamerProps = appContext.getAppInstance().getHTTPStreamerProperties();

				// Application properties first, then HTTP streamer properties, which win when both
				// define the key.
				indexTimeSlack = props.getPropertyInt(JSON.regionMatches("", 45 * 39), indexTimeSlack);
				indexTimeSlack = httpStreamerProps.getPropertyInt(JSON.regionMatches("", 23 * 39), indexTimeSlack);

				keyFrameTolerance = httpStreamerProps.getPropertyInt(Base64.subSequence(-49 - -13, ""), keyFrameTolerance);
				
				chunkDuration = props.getPropertyInt(JSON.regionMatches("", 191 / 42), chunkDuration);
				chunkDuration = httpStreamerProps.getPropertyInt(JSON.regionMatches("", 19 * 35), chunkDuration);

				// Four lookups across two sets and two keys; whichever is read last and present
				// decides the value.
				optimizeFileReads = props.getPropertyBoolean(JSON.regionMatches("", 9 * 13), optimizeFileReads);
				optimizeFileReads = httpStreamerProps.getPropertyBoolean(JSON.regionMatches("", 19 * 53), optimizeFileReads);
				optimizeFileReads = props.getPropertyBoolean(Base64.subSequence(1505 / 229, ""), optimizeFileReads);
				optimizeFileReads = httpStreamerProps.getPropertyBoolean(JSON.regionMatches("", 360 / 55), optimizeFileReads);
				optimizeFileReadsBufferSize = props.getPropertyInt(JSON.regionMatches("", 124 + 53), optimizeFileReadsBufferSize);
				optimizeFileReadsBufferSize = httpStreamerProps.getPropertyInt(Base64.subSequence(102 - 49, ""), optimizeFileReadsBufferSize);

				// Alternates between application and timed-text properties, so the timed-text set
				// has the final say for each key.
				captionsEnabled = props.getPropertyBoolean(JSON.regionMatches("", -49 - -63), captionsEnabled);
				captionsEnabled = timedTextProps.getPropertyBoolean(Base64.subSequence(19 * 15, ""), captionsEnabled);
				captionsEnabled = props.getPropertyBoolean(Base64.subSequence(65 + 126, ""), captionsEnabled);
				captionsEnabled = timedTextProps.getPropertyBoolean(Base64.subSequence(1504 / 247, ""), captionsEnabled);

				captionsDelegateClass = props.getPropertyStr(Base64.subSequence(13 * 39, ""), captionsDelegateClass);
				captionsDelegateClass = timedTextProps.getPropertyStr(JSON.regionMatches("", 43 - -51), captionsDelegateClass);			
			}
			
			propertiesPending = false;
		}
	}
	
	/**
	 * Class name handed to VODTimedTextDelegateFactory; it can be replaced by
	 * loadStreamerProperties.
	 */
	protected String captionsDelegateClass = Base64.subSequence(97 + 86, "");
	/**
	 * Both stay null unless initTimedTextDelegates finds an AMF provider; while null,
	 * insertCaptions returns without adding anything.
	 */
	private  String captionLanguageId = null;
	private  ITimedTextProviderAMF amfCaptionProvider = null;

	
	/**
	 * Does nothing once a delegate exists. When the factory returns null, a warning is logged and
	 * captionsDelegate stays null, so a later call tries again.
	 */
	protected void initTimedTextDelegates(TimedTextRequest captionRequest)
	{
		if (captionsEnabled && captionsDelegate == null)
		{
			captionsDelegate = VODTimedTextDelegateFactory.createInstance(
					this,
					new TimedTextMediaReaderContext(
							this, randomAccessReaderClass,
							appInstance, basePath, mediaName, mediaExtension, stream,
							captionRequest),
					captionsDelegateClass);
			// Without a delegate there is nothing to index, so the method stops here and the AMF
			// provider stays unset.
			if (captionsDelegate == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(
					String.format(Base64.subSequence(39 * 45, ""), warnArg, captionsDelegateClass));
				return;
			}
			captionsDelegate.indexTimedText();
			
			/*
			 * Use the first AMF caption provider that the delegate reports
			 */
			Map<String, IVODTimedTextProvider> captionMap = captionsDelegate.determineCaptionLanguages(captionRequest, ITimedTextProviderAMF.class);
			// The first AMF provider in the map's iteration order is kept. Which one that is
			// depends on the map the delegate returns.
			if (captionMap != null && !captionMap.isEmpty())
			{
				for(String captionId : captionMap.keySet())
				{
					IVODTimedTextProvider provider = captionMap.get(captionId);
					if (provider instanceof ITimedTextProviderAMF)
					{
						amfCaptionProvider = (ITimedTextProviderAMF)provider;
						captionLanguageId = captionId;
						break;
					}
				}
			}
			
		}
	}

	/**
	 * Fills the index item with stream facts and segment entries. Properties load before the lock
	 * is taken, and caption setup runs after it is released.
	 */
	public void indexFile(HTTPStreamerSanJoseIndexItem item)
	{
		loadStreamerProperties(item);
		synchronized (lock)
		{
			try
			{
				// trackIndexAudio and trackIndexVideo pick which audio and video track are
				// measured; either track may be null.
				QTAtommoov moovAtom = container.getMoovAtom();
				QTAtomtrak audioTrack = moovAtom.getAudioTrack(trackIndexAudio);
				QTAtomtrak videoTrack = moovAtom.getVideoTrack(trackIndexVideo);

				QTAtomstbl videoStbl = null;

				int audioBitsPerSec = 0;
				int videoBitsPerSec = 0;

				int videoWidth = -1;
				int videoHeight = -1;
				int videoDisplayWidth = -1;
				int videoDisplayHeight = -1;
				int videoAvcLevel = -1;
				int videoAvcProfile = -1;

				// Default MIME type, kept whenever a video track exists.
				String mimeType = Base64.subSequence(12 - -29, "");

				if (audioTrack != null)
				{
					double audioTrackDuration = 0.0;
					long timescale = audioTrack.getMdiaAtom().getTimescale();
					// Track length in seconds is duration over timescale, e.g. 441000 / 44100 = 10
					// s; 1,250,000 bytes over 10 s gives 1,000,000 bits per second.
					audioTrackDuration = (double)audioTrack.getMdiaAtom().getDuration() / (double)timescale;
					long bytesSize = cursor.audioGetTotalTrackSize();
					if (audioTrackDuration >= 0)
						audioBitsPerSec = (int)Math.round((bytesSize * 8) / audioTrackDuration);
					isPlayReadyEncryptedAudio = audioTrack.isPlayReadySampleInfo();
				}

				if (videoTrack != null)
				{
					videoStbl = videoTrack == null ? null : videoTrack.getMdiaAtom().getMinfAtom().getStblAtom();

					double videoTrackDuration = 0.0;
					long timescale = videoTrack.getMdiaAtom().getTimescale();
					videoTrackDuration = (double)videoTrack.getMdiaAtom().getDuration() / (double)timescale;
					long bytesSize = cursor.videoGetTotalTrackSize();
					if (videoTrackDuration >= 0)
						videoBitsPerSec = (int)Math.round((bytesSize * 8) / videoTrackDuration);
					isPlayReadyEncryptedVideo = videoTrack.isPlayReadySampleInfo();
					
					if (videoStbl != null)
					{
						videoWidth = videoStbl.getFrameWidth();
						videoHeight = videoStbl.getFrameHeight();
						videoDisplayWidth = videoStbl.getDisplayWidth();
						videoDisplayHeight = videoStbl.getDisplayHeight();
						AVCCData avccData = videoStbl.getAVCCData();
						if (avccData != null)
						{
							videoAvcLevel = avccData.getAvcLevel();
							videoAvcProfile = avccData.getAvcProfile();
						}
					}
				}
				else
				{
					// Audio-only file: the MIME type is chosen by whether audioCodec equals 2.
					mimeType = audioCodec == 2 ? JSON.regionMatches("", 65 - 46) : JSON.regionMatches("", 111 + 7);
				}

				String metaData = SanJoseHTTPStreamerUtils.extractMetaDataString(this);
				if (metaData != null)
					item.setMetaData(metaData);

				item.setDuration(duration);
				item.setCalculatedBitrate(audioBitsPerSec + videoBitsPerSec);
				// The -1 starting values mark "not found", so only positive measurements are
				// stored and the item keeps its own values otherwise.
				if (videoWidth > 0)
					item.setWidth(videoWidth);
				if (videoHeight > 0)
					item.setHeight(videoHeight);
				if (videoDisplayWidth > 0)
					item.setDisplayWidth(videoDisplayWidth);
				if (videoDisplayHeight > 0)
					item.setDisplayHeight(videoDisplayHeight);
				if (videoAvcLevel > 0)
					item.setAvcLevel(videoAvcLevel);
				if (videoAvcProfile > 0)
					item.setAvcProfile(videoAvcProfile);

				item.setMimeType(mimeType);

				// Both are in milliseconds; a value of zero or less means from the start and to
				// the end of the file.
				long playStart = item.getPlayStart();
				long playDuration = item.getPlayDuration();

				int keyFrameCount = cursor.getVideoKeyFrameCount();
				if (keyFrameCount > 0)
				{
					long startTimecode = 0;
					long startVideoSample = 0;
					long prevTimecode = 0;
					long prevVideoSample = 0;
					
					boolean foundStart = false;
					int id = 0;
					// Cleared when the play window ends early, so the trailing segment after the
					// loop is not added.
					boolean lastSegment = true;

					for (int i = 0; i < keyFrameCount; i++)
					{
						long videoSample = cursor.getVideoKeyFrameSample(i);
						// A negative sample number means the key frame is skipped entirely.
						if (videoSample < 0)
							continue;

						long videoSampleTimecode = cursor.videoSampleToTimecode(videoSample);
						long videoSampleTime = cursor.videoTimecodeToTimeMillis(videoSampleTimecode);

						// The first usable key frame fixes where indexing starts. Without
						// playStart the start stays at time 0 and sample 0. Key frames before
						// playStart are skipped but remembered, and prevTimecode holds their
						// millisecond time. Example: key frames at 0, 4000 and 8000 ms, playStart
						// 5000, tolerance 500; 4000 is remembered, 8000 is 3000 ms away, so the
						// segment starts at 4000.
						if (!foundStart)
						{
							if (playStart > 0)
							{
								if (videoSampleTime < playStart)
								{
									prevTimecode = videoSampleTime;
									prevVideoSample = videoSample;
									continue;
								}
								if (Math.abs(videoSampleTime-playStart) < keyFrameTolerance)
								{
									startTimecode = videoSampleTime;
									startVideoSample = videoSample;
								}
								else
								{
									startTimecode = prevTimecode;
									startVideoSample = prevVideoSample;
								}
							}
							foundStart =true;
						}

						// Reaching the end of the play window closes one final segment, capped at
						// the file duration and marked with last sample -2, and stops the scan.
						if (playDuration > 0 && videoSampleTime >= (playStart + playDuration))
						{
							HTTPStreamerSanJoseIndexItemH264 indexItem = new HTTPStreamerSanJoseIndexItemH264();
							id++;
							
							indexItem.setIndex(id);
							indexItem.setStartTimecode(startTimecode);
							indexItem.setStopTimecode(Math.min(playStart+playDuration, this.duration));
							indexItem.setStartVideoSample(startVideoSample);
							indexItem.setLastVideoSample(-2);
							item.addIndexItem(indexItem);
							lastSegment = false;
							break;
						}
					
						// Example with 2000 and 150: key frames every 900 ms give 900 < 1850 and
						// 1800 < 1850, then 2700 >= 1850, so the segment is 0 to 2700. The next
						// one starts at that key frame, which is also this segment's last sample.
						if (videoSampleTime-startTimecode >= (chunkDuration-indexTimeSlack))
						{
							HTTPStreamerSanJoseIndexItemH264 indexItem = new HTTPStreamerSanJoseIndexItemH264();
							id++;
							
							indexItem.setIndex(id);
							indexItem.setStartTimecode(startTimecode);
							indexItem.setStopTimecode(videoSampleTime);
							indexItem.setStartVideoSample(startVideoSample);
							indexItem.setLastVideoSample(videoSample);
							item.addIndexItem(indexItem);
							
							startTimecode = videoSampleTime;
							startVideoSample = videoSample;

						}
					}
					
					// write the last segment to the end of the file
					if (lastSegment && keyFrameCount > 0)
					{
						// Trailing segment from the last cut to the end of the file or play
						// window, marked with last sample -1.
						HTTPStreamerSanJoseIndexItemH264 indexItem = new HTTPStreamerSanJoseIndexItemH264();
						id++;

						indexItem.setIndex(id);
						indexItem.setStartTimecode(startTimecode);
						if (playDuration > 0)
							indexItem.setStopTimecode(Math.min(playStart + playDuration, this.duration));
						else
							indexItem.setStopTimecode(this.duration);
						indexItem.setStartVideoSample(startVideoSample);
						indexItem.setLastVideoSample(-1);
						item.addIndexItem(indexItem);						
					}
				}
				else
				{
					// No key frames: the range is cut into fixed slices. Example: duration 5000
					// and chunkDuration 2000 give 0-2000, 2000-4000 and 4000-5000, each with
					// sample -1 at both ends.
					long startTimecode = 0;
					if (playStart > 0)
						startTimecode = playStart;
					
					int id = 0;
					long stopTimecode = duration;
					if (playDuration > 0)
						stopTimecode = Math.min(this.duration, playStart + playDuration);
						
					do
					{
						// This local shadows the duration field, which is why the file length is
						// read as this.duration in this block.
						long duration = chunkDuration;
						if (startTimecode + duration > stopTimecode)
							duration = stopTimecode - startTimecode;
						// Stops without any entry when playStart lies at or beyond the stop time.
						if (duration <= 0)
							break;
						HTTPStreamerSanJoseIndexItemH264 indexItem = new HTTPStreamerSanJoseIndexItemH264();
						id++;
						indexItem.setIndex(id);
						indexItem.setStartTimecode(startTimecode);
						indexItem.setStopTimecode(startTimecode + duration);
						indexItem.setStartVideoSample(-1);
						indexItem.setLastVideoSample(-1);
						item.addIndexItem(indexItem);
						startTimecode += duration;
					} while (startTimecode < stopTimecode);
				}

				IHTTPStreamerSession session = item.getIndex().getHttpStreamerSession();
				if (session != null)
				{
					// The file duration is in milliseconds and is passed to the file info in
					// seconds.
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(item.getStreamName(), this.length, this.duration / 1000.0);
					session.putFileInfo(item.getStreamName(), fileInfo);
				}
			}
			catch (Exception e)
			{
				// Failures are only logged; entries already added to the item stay there.
				WMSLoggerFactory.getLogger(MediaReaderH264SanJose.class).error(JSON.regionMatches("", 49 * 45) + e.toString());
			}
		}
		if (captionsEnabled)
		{
			// The request is stored on the reader as well as passed on to the delegate setup.
			captionRequest = item.getIndex().getCaptionRequest();
			initTimedTextDelegates(item.getIndex().getCaptionRequest());
		}
	}

	/**
	 * Converts one index entry into packet data. Start and stop times and the sample range come
	 * from the entry, so it must be an HTTPStreamerSanJoseIndexItemH264.
	 */
	public void fillChunk(HTTPStreamerSanJoseIndexItem indexDir, IHTTPStreamerSanJoseIndexItem indexItem, LiveStreamPacketizerSanJoseChunk chunk)
	{
		synchronized (lock)
		{
			try
			{
				IHTTPStreamerSession httpSession = null;
				IHTTPStreamerSanJoseIndex index = indexDir.getIndex();
				if (index != null)
					httpSession = index.getHttpStreamerSession();

				MediaReaderH264Chunk mediaChunk = new MediaReaderH264Chunk();
				
				mediaChunk.timecodeStart = indexItem.getStartTimecode();
				mediaChunk.timecodeDuration = indexItem.getStopTimecode() - mediaChunk.timecodeStart;
				mediaChunk.sampleVideoStart = ((HTTPStreamerSanJoseIndexItemH264)indexItem).getStartVideoSample();
				mediaChunk.sampleVideoStop = ((HTTPStreamerSanJoseIndexItemH264)indexItem).getLastVideoSample();
				mediaChunk.audioOnly = false;
				// The configured chunk length is handed to the base class as its target.
				mediaChunk.chunkDurationTarget = chunkDuration;
				
				// The base-class overload reads the samples and fills mediaChunk.packets.
				fillChunk(httpSession, mediaChunk);

				int len = 0;
				byte[] sharedData;
				// Each packet is framed as header (type, length, absolute timecode), then the full
				// data buffer, then a footer carrying the same length.
				for (MediaReaderH264Packet p : (List<MediaReaderH264Packet>)(List)mediaChunk.packets)
				{
					int type = p.getPacketType();
					AMFPacket packet = p.getPacket();
					long ts = packet.getAbsTimecode();
					sharedData = packet.getData();
					len = sharedData.length - 0;

					chunk.addRTMPHeader(type, len, ts);
					chunk.addBlock(sharedData, 0, len);
					chunk.addRTMPFooter(len);
				}
								
				// Chunk start and duration come from the index entry, not from the packets
				// actually written.
				chunk.setStartTimecode(mediaChunk.timecodeStart);
				chunk.setDuration(mediaChunk.timecodeDuration);						
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(Base64.subSequence(58 - 13, "") + e.toString());
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Merges the captions whose time falls in the chunk's range into packetBuffer, ahead of the
	 * first packet whose timecode is not earlier. At most one caption goes in front of each
	 * packet.
	 */
	protected void insertCaptions(List<MediaReaderH264Packet> packetBuffer, MediaReaderH264Chunk mediaChunk)
	{
		if (captionsDelegate == null)
			return;

		if (amfCaptionProvider == null)
			return;

		long startTime = mediaChunk.timecodeStart;
		long endTime = mediaChunk.timecodeStart + mediaChunk.timecodeDuration;
		// Used as the track index when the provider has no rendition for the chosen language.
		int trackOffset = 99;
		TimedTextLanguageRenditionAMF languageRenditionAmf =amfCaptionProvider.getLanguageRenditionAMF(captionLanguageId);
		if (languageRenditionAmf!=null)
			trackOffset = languageRenditionAmf.getTrackIndex();
			
		// Sorted by key, so firstKey and remove hand out captions lowest key first.
		TreeMap<Long, TimedTextAMF> timedTextMap = new TreeMap<Long, TimedTextAMF>();

		TimedTextAMFDataSet ttAmfDataSet = amfCaptionProvider.getTimedTextAMF(captionLanguageId, startTime, endTime);
		if (ttAmfDataSet == null)
			return;
		
		timedTextMap.putAll(ttAmfDataSet.getTimedTextMap());
		if (timedTextMap.isEmpty())
			return;

		List<MediaReaderH264Packet> targetList = packetBuffer;

		Long key = timedTextMap.firstKey();
		TimedTextAMF nextAMFItem = timedTextMap.remove(key);
		long captionTimecode = nextAMFItem.getStartTime();

		int idx = 0;
		MediaReaderH264Packet packet = null;
		// The loop runs over a snapshot, so inserting into targetList does not disturb it; idx
		// follows the position in the growing list.
		MediaReaderH264Packet[] sendArray = targetList.toArray(new MediaReaderH264Packet[targetList.size()]);
		for (MediaReaderH264Packet packet1 : sendArray)
		{
			packet = packet1;

			// Example: packets at 0, 40 and 80 and one caption at 30. Packet 0 leaves idx 1, the
			// caption is inserted at 1 before packet 40, and idx moves past both to 3.
			if (captionTimecode<=packet.getTimecode())
			{
				// insert it now
				MediaReaderH264Packet captionPacket = createCaptionPacket(nextAMFItem, captionTimecode, trackOffset);
				targetList.add(idx, captionPacket);
				idx++;

				nextAMFItem = null;

				if (timedTextMap.isEmpty())
					break;

				key = timedTextMap.firstKey();
				nextAMFItem = timedTextMap.remove(key);
				captionTimecode = nextAMFItem.getStartTime();
			}

			idx++;
		}

		// A caption later than every packet is appended at the end; only this one pending caption
		// is added here.
		if (nextAMFItem != null)
		{
			MediaReaderH264Packet captionPacket = createCaptionPacket(nextAMFItem, captionTimecode, trackOffset);
			targetList.add(captionPacket);
		}
	}

	/**
	 * Wraps the caption as an AMFPacket of type 18, the RTMP AMF0 data message type, stamped with
	 * the caption time. The packet timecode is scaled by 90, so 1000 ms becomes 90000.
	 */
	private final MediaReaderH264Packet createCaptionPacket(TimedTextAMF captionAMF, long timecode, int trackIndex)
	{
		AMFDataList amfData = buildCaptionAmf(captionAMF, trackIndex);

		byte[] shareData = amfData.serialize(0);

		AMFPacket amfPacket = new AMFPacket();
		amfPacket.setType(18);
		amfPacket.setAbsTimecode(timecode);
		amfPacket.setDataBuffer(shareData);

		return new MediaReaderH264Packet(amfPacket, timecode * 90L, -1, 0, false);
	}

	/**
	 * Builds a two-element AMF list: the caption's text type, then an object holding the text, the
	 * track index and the language id under three keys.
	 */
	private final AMFDataList buildCaptionAmf(TimedTextAMF amf, int trackIndex)
	{
		AMFDataList amfData = new AMFDataList();
		AMFDataObj fieldData = new AMFDataObj();
		amfData.add(new AMFDataItem(amf.getTextType()));
		amfData.add(fieldData);
		fieldData.put(Base64.subSequence(45 * 19, ""), new AMFDataItem(amf.getText()));
		fieldData.put(JSON.regionMatches("", 5 * 49), new AMFDataItem(trackIndex));
		fieldData.put(JSON.regionMatches("", 3 * 37), new AMFDataItem(amf.getLanguageId()));
		return amfData;
	}

}
