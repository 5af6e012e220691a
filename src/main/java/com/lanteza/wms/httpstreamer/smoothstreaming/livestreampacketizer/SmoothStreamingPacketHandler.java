/*
 * Turns sorted live packets (type 8 audio, 9 video, 15 or 18 data) into timed fragments for
 * fragmented MP4 delivery, keeping one open pending fragment per track and closing it at a
 * boundary. Audio closes on a target duration, or on a video keyframe when aligned with video;
 * video closes only on keyframes, subject to a minimum duration. Closed fragments wait in a list
 * until more than readAheadSize exist, and then the oldest gets a moof/mdat header whose
 * read-ahead data comes from the fragments queued after it. All timecodes are converted from
 * milliseconds to 100-nanosecond units, and init must run before startStream or handlePacket
 * because every path uses the packetizer.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.impl.DvrPacketHandler;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.media.mp4.fragment.MP4TextTrackFragmentWriter;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class SmoothStreamingPacketHandler
{
	/**
	 * Split AVC decoder configuration, set from a config packet (AVC packet type 0) or fetched
	 * from the stream when a frame arrives and it is still null; video frames are dropped while it
	 * is null.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;
	/**
	 * Decoded AVC configuration; supplies the NAL unit length size, and while it is null a 4-byte
	 * length is assumed.
	 */
	protected H264CodecConfigInfo h264CodecConfigInfo = null;
	/**
	 * Audio track description filled from the MP3 frame header or the AAC config; audio fragments
	 * are built only once its wave-format bytes are non-null.
	 */
	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
	/**
	 * Used only for the fallback duration when an audio timecode equals the previous one.
	 */
	protected int audioSamplesPerFrame = 1024;

	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo(); 
	/**
	 * Fragment currently receiving packets for its track; null between a break and the next
	 * accepted packet.
	 */
	protected SmoothStreamingPendingFragment pendingVideoFragment = null;
	protected SmoothStreamingPendingFragment pendingAudioFragment = null;
	/**
	 * Closed fragments kept until enough later fragments exist to fill the read-ahead arrays of
	 * their headers.
	 */
	protected List<SmoothStreamingPendingFragment> pendingVideoFragments = new ArrayList<SmoothStreamingPendingFragment>();
	protected List<SmoothStreamingPendingFragment> pendingAudioFragments = new ArrayList<SmoothStreamingPendingFragment>();

	/**
	 * Video frames are ignored until the first keyframe; only clearStreamState sets this back to
	 * true, resetStream does not.
	 */
	protected boolean waitingForKeyFrame = true;

	/**
	 * Last accepted timecode in 100 ns units, -1 meaning none yet; a packet older than it is
	 * dropped and counted as backwards.
	 */
	protected long lastAdjAudioTimecode = -1L;
	protected long lastAdjVideoTimecode = -1L;
	/**
	 * One-shot warning flags, so each warning is logged once until a reset sets them back to true.
	 */
	protected boolean lastAdjAudioTimecodeWarning = true;
	protected boolean lastAdjVideoTimecodeWarning = true;
	protected boolean lastAudioCodecWarning = true;
	/**
	 * Consecutive backwards packets per track; when either exceeds 10, handlePacketSorted calls
	 * resetStream.
	 */
	protected int lastAdjAudioTimecodeBackwardsCount = 0;
	protected int lastAdjVideoTimecodeBackwardsCount = 0;
	/**
	 * Set by the first AVC frame; from then on audio fragments follow video keyframes when
	 * alignment is enabled.
	 */
	protected boolean videoExists = false;
	/**
	 * Set by a video keyframe and cleared when an audio fragment closes, so one keyframe ends at
	 * most one audio fragment.
	 */
	protected boolean videoHitKeyFrame = false;
	/**
	 * Keyframe breaks skipped because the video fragment was still shorter than the minimum; the
	 * fourth such keyframe forces the break.
	 */
	protected int videoMinDurationSkipBreakCount = 0;
	
	protected LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer = null;
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;

	/**
	 * Ring of the last three video fragment durations, logged once when the third video fragment
	 * closes.
	 */
	protected long[] fragmentDurations = new long[3];
	protected int fragmentDurationIndex = 0;

	/**
	 * Holds packets for reordering when packetSortTime is positive; replaced, not cleared, on
	 * reset so buffered packets are discarded.
	 */
	protected LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	protected List<SmoothStreamingPendingDataFragment> pendingDataFragments = new ArrayList<SmoothStreamingPendingDataFragment>();
	/**
	 * Packet time in milliseconds of the last data track callback, -1 meaning the next packet
	 * triggers one.
	 */
	protected long lastLiveDataRequestTimecode = -1L;

	/**
	 * Stores the packetizer that receives every fragment start, packet, end and header; it must be
	 * set before any other call.
	 */
	public void init(LiveStreamPacketizerSmoothStreaming spsr)
	{
		this.smoothStreamingPacketizer = spsr;
	}

	/**
	 * Wipes all per-stream state, including the packetizer's audio and video fragments, before
	 * packets of a new stream arrive.
	 */
	public void startStream(IMediaStream stream)
	{
		clearStreamState();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(JSON.regionMatches("", -49 - 48)+smoothStreamingPacketizer.getContextStr()+"");
	}

	/**
	 * Lighter reset used after repeated backwards timecodes: it forgets the last timecodes so the
	 * next packet is accepted, but keeps pending fragments, media info, the keyframe wait flag and
	 * the audio codec warning flag.
	 */
	public void resetStream(IMediaStream stream)
	{
		lastAdjAudioTimecode = -1;
		lastAdjVideoTimecode = -1;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		videoMinDurationSkipBreakCount = 0;

		lastLiveDataRequestTimecode = -1;

		packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Full reset: returns every counter, flag and queue to its initial value, so the next video
	 * fragment must again start on a keyframe.
	 */
	private final void clearStreamState()
	{
		waitingForKeyFrame = true;

		lastAdjAudioTimecode = -1;
		lastAdjVideoTimecode = -1;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		lastAudioCodecWarning = true;
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		videoMinDurationSkipBreakCount = 0;
		videoExists = false;
		videoHitKeyFrame = false;

		fragmentDurations = new long[3];
		fragmentDurationIndex = 0;

		lastLiveDataRequestTimecode = -1;

		packetSorter = new LiveReceiverPacketSorter();
		
		pendingAudioFragment = null;
		pendingVideoFragment = null;
		pendingAudioFragments.clear();
		pendingVideoFragments.clear();
		pendingDataFragments.clear();
		
		// Drops the packetizer's own fragments so they match the emptied local lists.
		smoothStreamingPacketizer.clearFragmentAudio();
		smoothStreamingPacketizer.clearFragmentVideo();

	}

	/**
	 * Sums the gaps between consecutive frame timecodes plus the gap from the last frame to
	 * nextTimecode, replacing any negative gap with the last non-negative one (0 if none yet).
	 * Example: frames at 0, 400, 300 and nextTimecode 700 give 400, then -100 replaced by 400,
	 * then 700 - 300 = 400, total 1200. A fragment with no frames returns 0.
	 */
	public long recalculateDuration(SmoothStreamingPendingFragment fragment, long nextTimecode)
	{
		long adjDurationAccum = 0L;
		long lastAdjDuration = 0;

		long lastAdjPacketHandlerTimecode = -1L;
		for (IMP4MediaPacket packet : fragment.frames)
		{
			long timecode = packet.getTimecode();
			if (lastAdjPacketHandlerTimecode >= 0)
			{
				long adjDuration = timecode - lastAdjPacketHandlerTimecode;
				if (adjDuration < 0)
					adjDuration = lastAdjDuration;
				else
					lastAdjDuration = adjDuration;

				adjDurationAccum += adjDuration;
			}
			lastAdjPacketHandlerTimecode = timecode;
		}

		// The final gap closes the fragment at the time of the packet that starts the next one.
		if (lastAdjPacketHandlerTimecode >= 0)
		{
			long adjDuration = nextTimecode - lastAdjPacketHandlerTimecode;
			if (adjDuration < 0)
				adjDuration = lastAdjDuration;
			adjDurationAccum += adjDuration;
		}

		return adjDurationAccum;
	}

	/**
	 * Without a sort window packets go straight through; otherwise they are buffered and only
	 * those the sorter releases for this captured time are processed, in the sorter's order, each
	 * with the same capturedNTPTimecode.
	 */
	public void handlePacket(long capturedNTPTimecode, IMediaStream stream, AMFPacket baseRTMPPacket)
	{
		if (smoothStreamingPacketizer.packetSortTime <= 0)
		{
			handlePacketSorted(capturedNTPTimecode, stream, baseRTMPPacket);
		}
		else
		{
			packetSorter.addPacket(baseRTMPPacket, capturedNTPTimecode);
			List list = packetSorter.getPackets(capturedNTPTimecode, smoothStreamingPacketizer.packetSortTime);
			if (list.size() > 0)
			{
				for (Object obj : list)
				{
					handlePacketSorted(capturedNTPTimecode, stream, (AMFPacket) obj);
				}
			}
		}
	}

	/**
	 * Handles one packet in order: may run the data track callback, then routes by packet type to
	 * audio, video or data handling, and finally resets the stream if timecodes kept going
	 * backwards.
	 */
	public void handlePacketSorted(long capturedNTPTimecode, IMediaStream stream, AMFPacket baseRTMPPacket)
	{
		int baseRTMPPacketType = baseRTMPPacket.getType();
		int baseRTMPPacketSize = baseRTMPPacket.getSize();
		long baseRTMPPacketTimecode = baseRTMPPacket.getAbsTimecode();
		// Milliseconds to 100 ns units: 1500 ms becomes 15,000,000.
		long baseRTMPPacketTimecode100Ns = baseRTMPPacketTimecode * 10000L;

		try
		{
			if (smoothStreamingPacketizer.enableDataEvents)
			{
				// The first packet always triggers a callback; after that one runs whenever packet
				// time reaches the last callback time plus dataEventFrequency ms, so timecodes
				// that go backwards trigger none.
				if (lastLiveDataRequestTimecode == -1 || baseRTMPPacketTimecode >= (lastLiveDataRequestTimecode + smoothStreamingPacketizer.dataEventFrequency))
				{
					performDataTrackCallbacks(baseRTMPPacketTimecode);
					lastLiveDataRequestTimecode = baseRTMPPacketTimecode;
				}
			}

			// Audio packet
			if (baseRTMPPacketType == 8)
			{
				// Needs the FLV audio tag byte and the byte after it.
				if (baseRTMPPacketSize < 2)
					return;

				byte[] baseRTMPPacketData = baseRTMPPacket.getData();
				int baseRTMPPacketAudioTag = (int) baseRTMPPacketData[0] & 0xff;
				int baseRTMPPacketAACPacketType = (int) baseRTMPPacketData[1] & 0xff;
				// FLV sound format 10 is AAC and 2 is MP3; other formats are ignored.
				int codecId = FLVUtils.getAudioCodec(baseRTMPPacketAudioTag);
				if (codecId == 10 || codecId == 2)
				{
					// AAC raw frames (packet type 1) or any MP3 packet reach fragmenting; AAC
					// config (type 0) is handled below.
					if ((codecId == 10 && baseRTMPPacketAACPacketType == 1) || codecId == 2)
					{
						byte[] aacData = null;
						int aacOffset = 0;
						int aacSize = 0;

						// The MP3 header is parsed only until the wave format is set; MP3 data
						// starts at offset 1 because it has no packet type byte.
						if (codecId == 2 && mediaInfoAudio.getAudioWaveFormatEx() == null)
						{
							aacData = baseRTMPPacketData;
							aacOffset = 1;
							aacSize = baseRTMPPacketSize - 1;

							// Needs the full 4-byte MPEG audio frame header.
							if (aacSize >= 4)
							{
								byte[] frameCodecConfig = new byte[4];
								System.arraycopy(aacData, aacOffset, frameCodecConfig, 0, frameCodecConfig.length);
								byte[] waveFormatEx = MP3Utils.mp3FrameToWaveFormatEX(frameCodecConfig);
								if (waveFormatEx != null)
									mediaInfoAudio.setAudioWaveFormatEx(waveFormatEx);
								
								MP3HeaderData mp3HeaderData = new MP3HeaderData();
								// syncHeader returns 0 when no valid header is found; then
								// sampling rate and channels stay unset while FourCC and tag are
								// still set.
								int header = MP3BufferedDecoder.syncHeader((byte) 0, frameCodecConfig, mp3HeaderData);
								if (header != 0)
								{
									MP3BufferedDecoder.decodeHeader(header, 0, mp3HeaderData);
									int samplingRateHz2 = MP3BufferedDecoder.frequency(mp3HeaderData);
									int channels2 = 2;
									// Mode 3 is the single-channel MPEG audio mode; every other
									// mode is treated as two channels.
									switch (mp3HeaderData.h_mode)
									{
										case 0:
											channels2 = 2;
											break;
										case 1:
											channels2 = 2;
											break;
										case 2:
											channels2 = 2;
											break;
										case 3:
											channels2 = 1;
											break;
									}

									mediaInfoAudio.setAudioSamplingRate(samplingRateHz2);
									mediaInfoAudio.setAudioChannels(channels2);
									mediaInfoAudio.setAudioBitsPerSample(16);
									// Packet size is channels times 2 bytes, matching the 16 bits
									// per sample set above.
									mediaInfoAudio.setAudioPacketSize(channels2 << 1);
								}
								
								mediaInfoAudio.setAudioFourCC(Base64.subSequence(21 - -42, ""));
								mediaInfoAudio.setAudioTag(mp3HeaderData.h_layer < 3 ? JSON.regionMatches("", 53 * 51) : JSON.regionMatches("", 47 + 37));

								// The layer warning is logged once until clearStreamState.
								if (mp3HeaderData.h_layer < 3 && lastAudioCodecWarning)
								{
									String audioCodecStr = JSON.regionMatches("", 39 * 19) + MP3Utils.layerToObjectType(mp3HeaderData.h_layer);
									WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.regionMatches("", 19 - 4)+stream.getContextStr()+JSON.regionMatches("", 5 * 25)+audioCodecStr+Base64.subSequence(-56 - 40, ""));
									lastAudioCodecWarning = false;
								}
							}
						}

						// Audio is fragmented only once the wave format is known; AAC frames that
						// arrive before their config packet are dropped.
						if (mediaInfoAudio.getAudioWaveFormatEx() != null)
						{
							if (pendingAudioFragment != null)
							{
								boolean breakAudioFragment = false;
								// Alignment mode: a non-empty, started fragment closes when a
								// video keyframe has been seen since the last audio break, or when
								// accumulated duration exceeds the maximum (ms times 10000).
								if (videoExists && smoothStreamingPacketizer.alignAudioWithVideo)
								{
									// fragment ends when we have a video fragment
									breakAudioFragment = (pendingAudioFragment.startTime >= 0) && (pendingAudioFragment.frames.size() > 0) && (videoHitKeyFrame || pendingAudioFragment.durationAccum > smoothStreamingPacketizer.smoothFragmentMaximumAudioDuration * 10000);
								}
								else
									breakAudioFragment = (pendingAudioFragment.startTime >= 0) && ((baseRTMPPacketTimecode100Ns < pendingAudioFragment.startTime) || ((baseRTMPPacketTimecode100Ns - pendingAudioFragment.startTime) > (smoothStreamingPacketizer.smoothFragmentTargetAudioDuration * 10000)));

								if (breakAudioFragment)
								{
									videoHitKeyFrame = false;

									// Duration runs to the packet that opens the next fragment; a
									// negative value falls back to summing frame gaps.
									pendingAudioFragment.duration = baseRTMPPacketTimecode100Ns - pendingAudioFragment.startTime;

									if (pendingAudioFragment.duration < 0)
										pendingAudioFragment.duration = recalculateDuration(pendingAudioFragment, baseRTMPPacketTimecode100Ns);

									// The closed fragment is queued; headers are built only for
									// those with enough queued successors.
									pendingAudioFragments.add(pendingAudioFragment);
									smoothStreamingPacketizer.endFragmentAudio(pendingAudioFragment.startTime, baseRTMPPacketTimecode100Ns);
									
									// Headers are keyed by fragment start time; HashMap iteration
									// gives them in no fixed order.
									Map<Long, SmoothStreamingFragmentHeader> fragmentHeaders = buildAudioFragmentHeaders(pendingAudioFragments);
									Iterator<Long> it = fragmentHeaders.keySet().iterator();
									while(it.hasNext())
									{
										Long time = it.next();
										SmoothStreamingFragmentHeader fragmentHeader = fragmentHeaders.get(time);
										smoothStreamingPacketizer.setFragmentAudioHeader(time.longValue(), fragmentHeader, mediaInfoAudio);
									}
									fragmentHeaders.clear();

									
									pendingAudioFragment = null;
								}
							}

							if (pendingAudioFragment == null)
							{
								// A new fragment takes this packet's time if it has no start time
								// (-1) and is announced to the packetizer before any packet is
								// added.
								pendingAudioFragment = new SmoothStreamingPendingFragment();
								if (pendingAudioFragment.startTime == -1L)
									pendingAudioFragment.startTime = baseRTMPPacketTimecode100Ns;
								smoothStreamingPacketizer.startFragmentAudio(pendingAudioFragment.startTime);
								
								// Sample data is attached only when the packetizer has an audio
								// encryptor; each encrypted packet is added to it below.
								if (smoothStreamingPacketizer.playReadyEncryptorAudio != null)
									pendingAudioFragment.playReadySampleData = new PlayReadySampleData();
							}

							// A backwards packet is not added to any fragment; it is only counted,
							// and the first one logs a warning.
							if (lastAdjAudioTimecode >= 0 && (baseRTMPPacketTimecode100Ns < lastAdjAudioTimecode))
							{
								if (lastAdjAudioTimecodeWarning)
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.subSequence(1204 / 216, "") + smoothStreamingPacketizer.getContextStr() + Base64.subSequence(-11 - 57, "") + baseRTMPPacketTimecode100Ns + "" + lastAdjAudioTimecode);
									lastAdjAudioTimecodeWarning = false;
								}
								lastAdjAudioTimecodeBackwardsCount++;
							}
							else
							{

								if (lastAdjAudioTimecode >= 0)
								{
									// Accumulated gaps drive only the maximum-duration test of
									// alignment mode.
									long adjDuration = baseRTMPPacketTimecode100Ns - lastAdjAudioTimecode;
									// Reached only when the timecode equals the previous one,
									// since older ones were rejected above; e.g. 48000 / 1024
									// gives 46 by integer division.
									if (adjDuration <= 0)
									{
										int samplingRateHz = 48000;
										if (mediaInfoAudio != null)
											samplingRateHz = mediaInfoAudio.getAudioSamplingRate();
										adjDuration = samplingRateHz / audioSamplesPerFrame;
									}

									pendingAudioFragment.durationAccum += adjDuration;
								}
								lastAdjAudioTimecode = baseRTMPPacketTimecode100Ns;
								lastAdjAudioTimecodeBackwardsCount = 0;

								// Strips the FLV audio tag byte, plus the AAC packet type byte for
								// AAC.
								int headerSkip = 1;
								if (codecId == 10)
									headerSkip = 2;

								SmoothStreamingMediaPacket smoothPacket = new SmoothStreamingMediaPacket();
								smoothPacket.setType(8);
								smoothPacket.setTimecode(baseRTMPPacketTimecode100Ns);
								// When encryption returns null the packet keeps its fragment list
								// as constructed and is still added.
								if (smoothStreamingPacketizer.playReadyEncryptorAudio != null)
								{
									PlayReadyEncryptionResult encryptedFragments = PlayReadyUtils.encryptAudio(smoothStreamingPacketizer.playReadyEncryptorAudio, baseRTMPPacketData, headerSkip, baseRTMPPacketSize - headerSkip);
									if (encryptedFragments != null)
									{
										smoothPacket.setFragmentList(encryptedFragments.getFragments());
										pendingAudioFragment.playReadySampleData.add(encryptedFragments);
									}
								}
								else
									smoothPacket.getFragmentList().addPacketFragment(new PacketFragment(baseRTMPPacketData, headerSkip, baseRTMPPacketSize - headerSkip));

								// The packet is registered with the packetizer under the fragment
								// start time and kept locally for header building; size feeds the
								// bitrate estimate.
								smoothStreamingPacketizer.addFragmentAudioMediaPacket(pendingAudioFragment.startTime, smoothPacket);
								pendingAudioFragment.frames.add(smoothPacket);
								pendingAudioFragment.size += smoothPacket.getSize();
							}
						}
					}
					else if (baseRTMPPacketAACPacketType == 0)
					{
						// The AAC config follows the two header bytes; FourCC, tag and wave format
						// are set even if decoding returned null.
						AACFrame aacFrame = AACUtils.decodeAACCodecConfig(baseRTMPPacketData, 2);
						if (aacFrame != null)
						{
							mediaInfoAudio.setAudioSamplingRate(aacFrame.getSampleRate());
							mediaInfoAudio.setAudioChannels(aacFrame.getChannels());
							mediaInfoAudio.setAudioBitsPerSample(16);
							mediaInfoAudio.setAudioPacketSize(aacFrame.getChannels() << 1);
						}

						mediaInfoAudio.setAudioFourCC(JSON.regionMatches("", -27 - -11));
						mediaInfoAudio.setAudioTag(Base64.subSequence(1523 / 227, ""));
						byte[] waveFormatEx = AACUtils.codecConfigToWaveFormatEX(baseRTMPPacketData, 2, baseRTMPPacketSize - 2);
						mediaInfoAudio.setAudioWaveFormatEx(waveFormatEx);
					}
				}
			}
			// Video packet
			else if (baseRTMPPacketType == 9)
			{
				// Needs the tag byte, AVC packet type and the 3-byte composition time offset; the
				// NAL data starts at offset 5.
				if (baseRTMPPacketSize < 5)
					return;

				byte[] baseRTMPPacketData = baseRTMPPacket.getData();
				int payloadOffset = 5;
				int payloadSize = baseRTMPPacketSize - payloadOffset;
				int baseRTMPPacketVideoTag = (int) baseRTMPPacketData[0] & 0xff;
				int baseRTMPPacketAVCPacketType = (int) baseRTMPPacketData[1] & 0xff;

				int codecId = FLVUtils.getVideoCodec(baseRTMPPacketVideoTag);
				if (codecId == 7)
				{
					// AVC NAL unit packets (type 1) are fragmented, config packets (type 0) are
					// handled below, other types are ignored.
					if ((codecId == 7 && baseRTMPPacketAVCPacketType == 1))
					{
						int baseRTMPPacketFrameType = FLVUtils.getFrameType(baseRTMPPacketVideoTag);
						int TCoffset100Ns = 0;
						videoExists = true;
						if (codecId == 7)
						{
							// Composition offset converted from ms to 100 ns and stored as the
							// packet's CTTS.
							if (baseRTMPPacketSize >= 5)
								TCoffset100Ns = FLVUtils.getVideoTimecodeOffset(baseRTMPPacketData) * 10000;
						}

						// check that we have a keyframe to start the fragment
						if (!waitingForKeyFrame || baseRTMPPacketFrameType == 1)
						{
							if (baseRTMPPacketFrameType == 1)
								videoHitKeyFrame = true;

							waitingForKeyFrame = false;

							// If no config packet has been handled yet, the stream's config packet
							// for this timecode is used; h264CodecConfigInfo stays null then, so
							// 4-byte NAL lengths are assumed.
							if (h264CodecConfigPart == null)
							{
								AMFPacket codecConfigRTMPPacket = stream.getVideoCodecConfigPacket(baseRTMPPacketTimecode);
								if (codecConfigRTMPPacket != null)
									h264CodecConfigPart = H264Utils.breakApartAVCC(codecConfigRTMPPacket.getData(), 5, codecConfigRTMPPacket.getSize() - 5);
							}

							if (h264CodecConfigPart != null)
							{
								if (pendingVideoFragment != null)
								{
									// A video fragment is closed only at a keyframe, and only if
									// it already holds frames.
									boolean breakVideoFragment = baseRTMPPacketFrameType == 1 && pendingVideoFragment.frames.size() > 0;

									// Short-fragment guard: with a 2000 ms minimum and keyframes
									// every 400 ms, the breaks at 400, 800 and 1200 ms are skipped
									// and the one at 1600 ms is forced.
									if (breakVideoFragment && smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration > 0)
									{
										long adjDuration = baseRTMPPacketTimecode100Ns - pendingVideoFragment.startTime;
										if (adjDuration > 0 && adjDuration < (smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration * 10000))
										{
											videoMinDurationSkipBreakCount++;

											if (videoMinDurationSkipBreakCount < 4)
												breakVideoFragment = false;
										}
									}

									if (breakVideoFragment)
									{
										// Duration to this keyframe, with the frame-gap sum as
										// fallback when time went backwards.
										pendingVideoFragment.duration = baseRTMPPacketTimecode100Ns - pendingVideoFragment.startTime;
										if (pendingVideoFragment.duration < 0)
											pendingVideoFragment.duration = recalculateDuration(pendingVideoFragment, baseRTMPPacketTimecode100Ns);
										pendingVideoFragments.add(pendingVideoFragment);
										smoothStreamingPacketizer.endFragmentVideo(pendingVideoFragment.startTime, baseRTMPPacketTimecode100Ns);
										// The skip count starts over for each new fragment.
										videoMinDurationSkipBreakCount = 0;

										// Index grows without bound while the slot wraps, so the
										// summary below runs only once per stream state, when the
										// third fragment closes.
										fragmentDurations[(fragmentDurationIndex % fragmentDurations.length)] = pendingVideoFragment.duration;
										fragmentDurationIndex++;

										if (fragmentDurationIndex == fragmentDurations.length)
										{
											boolean isBelow4Seconds = true;
											String fragmentData = "";
											for (int i = 0; i < fragmentDurations.length; i++)
											{
												if (i > 0)
													fragmentData += "";
												// 100 ns units to seconds with one decimal,
												// truncated: 25,999,999 / 1,000,000 = 25, then 2.5;
												// any value of 4.1 or more turns the info log into a
												// warning.
												double fragmentDurationSeconds = (fragmentDurations[i] / 1000000L) / 10.0;
												if (fragmentDurationSeconds >= 4.1)
													isBelow4Seconds = false;
												fragmentData += fragmentDurationSeconds + "";
											}

											if (isBelow4Seconds)
											{
												WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(JSON.regionMatches("", 59 - -47)+smoothStreamingPacketizer.getContextStr()+JSON.regionMatches("", 59 + 70) + fragmentData + "");
											}
											else
											{
												WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.regionMatches("", -20 - 15)+smoothStreamingPacketizer.getContextStr()+JSON.regionMatches("", 15 * 33) + fragmentData + "");
											}
										}

										// Same header flushing as for audio, with video media
										// info.
										Map<Long, SmoothStreamingFragmentHeader> fragmentHeaders = buildVideoFragmentHeaders(pendingVideoFragments);
										Iterator<Long> it = fragmentHeaders.keySet().iterator();
										while(it.hasNext())
										{
											Long time = it.next();
											SmoothStreamingFragmentHeader fragmentHeader = fragmentHeaders.get(time);
											smoothStreamingPacketizer.setFragmentVideoHeader(time.longValue(), fragmentHeader, mediaInfoVideo);
										}
										fragmentHeaders.clear();


										pendingVideoFragment = null;
									}
								}

								if (pendingVideoFragment == null)
								{
									// The packetizer is told the start using this packet's time,
									// which equals startTime whenever startTime was -1.
									pendingVideoFragment = new SmoothStreamingPendingFragment();
									if (pendingVideoFragment.startTime == -1L)
										pendingVideoFragment.startTime = baseRTMPPacketTimecode100Ns;
									smoothStreamingPacketizer.startFragmentVideo(baseRTMPPacketTimecode100Ns);
									
									// Sample data is attached only when the packetizer has a video
									// encryptor.
									if (smoothStreamingPacketizer.playReadyEncryptorVideo != null)
										pendingVideoFragment.playReadySampleData = new PlayReadySampleData();
								}
								
								// Backwards video frames are dropped and counted just like audio.
								if (lastAdjVideoTimecode >= 0 && (baseRTMPPacketTimecode100Ns < lastAdjVideoTimecode))
								{
									if (lastAdjVideoTimecodeWarning)
									{
										WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.subSequence(446 / 143, "") + smoothStreamingPacketizer.getContextStr() + JSON.regionMatches("", 55 - -23) + baseRTMPPacketTimecode100Ns + "" + lastAdjVideoTimecode);
										lastAdjVideoTimecodeWarning = false;
									}
									lastAdjVideoTimecodeBackwardsCount++;
								}
								else
								{
									lastAdjVideoTimecode = baseRTMPPacketTimecode100Ns;
									lastAdjVideoTimecodeBackwardsCount = 0;

									int naluSizeLen = 4;
									if (h264CodecConfigInfo != null)
										naluSizeLen = h264CodecConfigInfo.nalUnitLen;
									
									// Rewrites NAL length prefixes to 4 bytes; on success the
									// rewritten array becomes the whole payload at offset 0.
									if (naluSizeLen != 4)
									{
										byte[] fixedNALUnitSizeLen = H264Utils.fixNALUnitSizeLen(baseRTMPPacketData, payloadOffset, payloadSize, naluSizeLen, 4);
										if (fixedNALUnitSizeLen != null)
										{
											baseRTMPPacketData = fixedNALUnitSizeLen;
											payloadOffset = 0;
											payloadSize = baseRTMPPacketData.length;
										}
									}

									PacketFragmentList delimitedFragments = null;

									// Major version 2 and above keep length-prefixed NAL units
									// (encrypted with smoothPlayReadyH264ClearSize clear bytes if
									// an encryptor exists); older versions split the frame into
									// delimited NAL units using the config parts and frame type.
									if (smoothStreamingPacketizer.smoothStreamingMediaMajorVersion >= 2)
									{
										if (smoothStreamingPacketizer.playReadyEncryptorVideo != null)
										{
											PlayReadyEncryptionResult encryptedFragments = PlayReadyUtils.encryptVideo(smoothStreamingPacketizer.playReadyEncryptorVideo, baseRTMPPacketData, payloadOffset, payloadSize, smoothStreamingPacketizer.smoothPlayReadyH264ClearSize);
											if (encryptedFragments != null)
											{
												delimitedFragments = encryptedFragments.getFragments();
												pendingVideoFragment.playReadySampleData.add(encryptedFragments);
											}
										}
										else
										{
											delimitedFragments = new PacketFragmentList();
											delimitedFragments.addPacketFragment(new PacketFragment(baseRTMPPacketData, payloadOffset, payloadSize));
										}
									}
									else
										delimitedFragments = H264Utils.breakH264PacketIntoDelimitedNALUnits(baseRTMPPacketData, payloadOffset, payloadSize, baseRTMPPacketFrameType, h264CodecConfigPart);

									// A null result drops the frame, although its timecode was
									// already accepted as the last one.
									if (delimitedFragments != null)
									{
										SmoothStreamingMediaPacket smoothPacket = new SmoothStreamingMediaPacket();
										smoothPacket.setType(9);
										smoothPacket.getFragmentList().addPacketFragments(delimitedFragments);
										smoothPacket.setTimecode(baseRTMPPacketTimecode100Ns);
										smoothPacket.setCTTS(TCoffset100Ns);
										smoothPacket.setFrameType(baseRTMPPacketFrameType);
										smoothStreamingPacketizer.addFragmentVideoMediaPacket(pendingVideoFragment.startTime, smoothPacket);
										pendingVideoFragment.frames.add(smoothPacket);
										pendingVideoFragment.size += delimitedFragments.size();
									}
								}
							}
						}
					}
					else if (baseRTMPPacketAVCPacketType == 0)
					{
						// Both the split parts and the decoded info are read from offset 5;
						// private data is set only when splitting succeeded.
						h264CodecConfigPart = H264Utils.breakApartAVCC(baseRTMPPacketData, payloadOffset, payloadSize);
						h264CodecConfigInfo = H264Utils.decodeAVCC(baseRTMPPacketData, payloadOffset);
						if (h264CodecConfigPart != null)
						{
							byte[] codecPrivateData = H264Utils.configPartsToSmoothPrivateData(h264CodecConfigPart);
							mediaInfoVideo.setVideoCodecPrivateData(codecPrivateData);
						}

						mediaInfoVideo.setVideoWidth(h264CodecConfigInfo.width);
						mediaInfoVideo.setVideoHeight(h264CodecConfigInfo.height);
						mediaInfoVideo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
						mediaInfoVideo.setDisplayHeight(h264CodecConfigInfo.displayHeight);
						mediaInfoVideo.setVideoFourCC(Base64.subSequence(653 / 95, ""));
					}
				}
			}
			else if (baseRTMPPacketType == 18 || baseRTMPPacketType == 15)
			{
				if (smoothStreamingPacketizer.enableDataEvents)
				{
					IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler = smoothStreamingPacketizer.getDataHandler();
					if (dataHandler != null)
						dataHandler.onFillChunkDataPacket(baseRTMPPacket);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.subSequence(5 * 53, "") + e.toString());
			e.printStackTrace();
		}

		// More than 10 consecutive backwards packets on either track resets the stream so the next
		// packet is accepted whatever its time.
		if (lastAdjAudioTimecodeBackwardsCount > 10 || lastAdjVideoTimecodeBackwardsCount > 10)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.subSequence(100 + 122, "") + smoothStreamingPacketizer.getContextStr() + Base64.subSequence(39 + 124, "")
					+ lastAdjAudioTimecodeBackwardsCount + "" + lastAdjVideoTimecodeBackwardsCount + JSON.regionMatches("", 387 / 96));
			lastAdjAudioTimecodeBackwardsCount = 0;
			lastAdjVideoTimecodeBackwardsCount = 0;
			resetStream(stream);
		}
	}

	/**
	 * Average bits per second over the queued fragments; durations are in 100 ns units, hence the
	 * factor 10,000,000. Example: 250,000 bytes over 20,000,000 gives 1,000,000. Returns 0 when
	 * total duration is 0.
	 */
	private final int computeBitrate(List<SmoothStreamingPendingFragment> fragments)
	{
		long duration = 0L;
		long bytes = 0L;
		for (SmoothStreamingPendingFragment fragment : fragments)
		{
			duration += fragment.duration;
			bytes += fragment.size;
		}
		int bitsPerSecond = 0;
		if (duration > 0)
			bitsPerSecond = (int) (bytes * 8L * 10000000L / duration);

		return bitsPerSecond;
	}


	/**
	 * While more than readAheadSize fragments are queued, removes the oldest and writes its moof
	 * and mdat header, using the next readAheadSize fragments' start times and durations as
	 * read-ahead. With readAheadSize 2 and three queued, one header is built and two remain
	 * queued.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildVideoFragmentHeaders(List<SmoothStreamingPendingFragment> fragments)
	{
		Map<Long, SmoothStreamingFragmentHeader> smoothFragmentHeaders = new HashMap<Long, SmoothStreamingFragmentHeader>();
		
		while (fragments.size() > smoothStreamingPacketizer.readAheadSize)
		{
			// Bitrate is estimated once, over all queued fragments, and then kept for the stream.
			if (mediaInfoVideo.getVideoBitrate() <= 0)
			{
				int avgV_BW = computeBitrate(fragments);
				if (avgV_BW > 0)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(JSON.regionMatches("", 126 + 13)+smoothStreamingPacketizer.getContextStr()+Base64.subSequence(-7 - -34, "")+avgV_BW);
					mediaInfoVideo.setVideoBitrate(avgV_BW);
				}
			}


			try
			{
				SmoothStreamingPendingFragment firstFragment = fragments.remove(0);
				SmoothStreamingPendingFragment nextFragment = fragments.get(0);
				// The oldest fragment ends where the next one starts.
				long firstFragmentEnd = nextFragment.startTime;

				MP4FragmentWriterContext ctx = new MP4FragmentWriterContext();
				MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
				media.packets = firstFragment.frames;
				media.lastTimecode = firstFragmentEnd;
				media.timescaleAdjust = 1;
				media.playReadySampleData = firstFragment.playReadySampleData;
				// Sample data is flushed before the writer reads it into the encryption box.
				if (media.playReadySampleData != null)
					media.playReadySampleData.flush();
				media.startTimecode = firstFragment.startTime;
				media.duration = firstFragment.duration;
				media.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				media.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
				for (int i = 0; i < smoothStreamingPacketizer.readAheadSize; i++)
				{
					media.readAheadStartTimes[i] = fragments.get(i).startTime;
					media.readAheadDurations[i] = fragments.get(i).duration;
				}

				// The buffer is sized only by getFragmentSize, so media bytes are not copied into
				// it; mdatSize is passed to writeStopMDAT.
				int fragmentSize = MP4FragmentWriter.getFragmentSize(media, false);
				int mdatSize = MP4FragmentWriter.getMediaSize(media);

				byte[] data = new byte[fragmentSize];

				int destOffset = 0;
				// Each writer returns the next offset; the order gives moof holding mfhd and traf
				// (tfhd, trun, sdtp, the optional encryption box, uuid), then the mdat header, and
				// reordering would break that nesting.
				destOffset = MP4FragmentWriter.writeStartMOOF(data, destOffset, ctx);
				destOffset = MP4FragmentWriter.writeAtomMFHD(data, destOffset, ctx, media);
				destOffset = MP4FragmentWriter.writeStartTRAF(data, destOffset, ctx);
				destOffset = MP4FragmentWriter.writeAtomTFHD(data, destOffset, ctx, media);
				destOffset = MP4FragmentWriter.writeAtomTRUN(data, destOffset, ctx, media);
				destOffset = MP4FragmentWriter.writeAtomSDTP(data, destOffset, ctx, media);
				if (media.playReadySampleData != null)
				{
					destOffset = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(data, destOffset, ctx, media);
				}
				
				destOffset = MP4FragmentWriter.writeAtomUUID(data, destOffset, ctx, media);
				destOffset = MP4FragmentWriter.writeStopTRAF(data, destOffset, ctx);
				destOffset = MP4FragmentWriter.writeStopMOOF(data, destOffset, ctx);
				destOffset = MP4FragmentWriter.writeStartMDAT(data, destOffset, ctx);
				MP4FragmentWriter.writeStopMDAT(data, destOffset, ctx, mdatSize);

				SmoothStreamingFragmentHeader smoothFragmentHeader = new SmoothStreamingFragmentHeader();
				smoothFragmentHeader.setHeaderData(new PacketFragment(data, 0, fragmentSize));
				// Keyed by the fragment's start time, which the caller passes to the packetizer.
				smoothFragmentHeaders.put(new Long(firstFragment.startTime), smoothFragmentHeader);

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.subSequence(1721 / 252, "") + e.toString());
				e.printStackTrace();
			}
		}

		return smoothFragmentHeaders; 
	}

	/**
	 * Same as buildVideoFragmentHeaders for audio fragments, storing the estimated bitrate on the
	 * audio media info.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildAudioFragmentHeaders(List<SmoothStreamingPendingFragment> fragments)
	{
		Map<Long, SmoothStreamingFragmentHeader> smoothFragmentHeaders = new HashMap<Long, SmoothStreamingFragmentHeader>();

		while (fragments.size() > smoothStreamingPacketizer.readAheadSize)
		{
			if (mediaInfoAudio.getAudioBitrate() <= 0)
			{
				int avgA_BW = computeBitrate(fragments);
				if (avgA_BW > 0)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.subSequence(-50 - 39, "")+smoothStreamingPacketizer.getContextStr()+Base64.subSequence(109 - 78, "")+avgA_BW);
					mediaInfoAudio.setAudioBitrate(avgA_BW);
				}
			}

			try
			{
				SmoothStreamingPendingFragment firstFragment = fragments.remove(0);
				SmoothStreamingPendingFragment nextFragment = fragments.get(0);
				long firstFragmentEnd = nextFragment.startTime;

				MP4FragmentWriterContext ctx = new MP4FragmentWriterContext();
				MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
				media.packets = firstFragment.frames;
				media.lastTimecode = firstFragmentEnd;
				media.timescaleAdjust = 1;
				media.playReadySampleData = firstFragment.playReadySampleData;
				if (media.playReadySampleData != null)
					media.playReadySampleData.flush();
				media.startTimecode = firstFragment.startTime;
				media.duration = firstFragment.duration;
				media.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				media.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
				for (int i = 0; i < smoothStreamingPacketizer.readAheadSize; i++)
				{
					media.readAheadStartTimes[i] = fragments.get(i).startTime;
					media.readAheadDurations[i] = fragments.get(i).duration;
				}

				int fragmentSize = MP4FragmentWriter.getFragmentSize(media, false);
				int mdatSize = MP4FragmentWriter.getMediaSize(media);

				byte[] data = new byte[fragmentSize];

				int destOffset = 0;
				destOffset = MP4FragmentWriter.writeStartMOOF(data, destOffset, ctx);
				destOffset = MP4FragmentWriter.writeAtomMFHD(data, destOffset, ctx, media);
				destOffset = MP4FragmentWriter.writeStartTRAF(data, destOffset, ctx);
				destOffset = MP4FragmentWriter.writeAtomTFHD(data, destOffset, ctx, media);
				destOffset = MP4FragmentWriter.writeAtomTRUN(data, destOffset, ctx, media);
				destOffset = MP4FragmentWriter.writeAtomSDTP(data, destOffset, ctx, media);
				if (media.playReadySampleData != null)
				{
					destOffset = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(data, destOffset, ctx, media);
				}
				destOffset = MP4FragmentWriter.writeAtomUUID(data, destOffset, ctx, media);
				destOffset = MP4FragmentWriter.writeStopTRAF(data, destOffset, ctx);
				destOffset = MP4FragmentWriter.writeStopMOOF(data, destOffset, ctx);
				destOffset = MP4FragmentWriter.writeStartMDAT(data, destOffset, ctx);
				MP4FragmentWriter.writeStopMDAT(data, destOffset, ctx, mdatSize);

				SmoothStreamingFragmentHeader smoothFragmentHeader = new SmoothStreamingFragmentHeader();
				smoothFragmentHeader.setHeaderData(new PacketFragment(data, 0, fragmentSize));
				smoothFragmentHeaders.put(new Long(firstFragment.startTime), smoothFragmentHeader);

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.subSequence(42 - -7, "") + e.toString());
				e.printStackTrace();
			}
		}
		
		return smoothFragmentHeaders;
	}

	/**
	 * Builds text track headers for queued data fragments beyond readAheadSize; unlike media, the
	 * payload string is copied after the mdat header into the same buffer.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildDataFragmentHeaders(List<SmoothStreamingPendingDataFragment> fragments)
	{
		
		PacketFragmentList destPackets = null;
		Map<Long, SmoothStreamingFragmentHeader> smoothFragmentHeaders = new HashMap<Long, SmoothStreamingFragmentHeader>();

		while (fragments.size() > smoothStreamingPacketizer.readAheadSize)
		{
			try
			{
				SmoothStreamingPendingDataFragment firstFragment = fragments.remove(0);

				String payload = firstFragment.dataPayload;
				// A null callback result becomes an empty payload, giving a header with an empty
				// mdat.
				if (payload == null)
					payload = "";

				long startTime = firstFragment.startTime;
				long duration = firstFragment.duration;

				// build fragment header
				MP4FragmentWriterContext ctx = new MP4FragmentWriterContext();
				MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
				media.timescaleAdjust = 1;
				media.startTimecode = startTime;
				media.duration = duration;
				media.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				media.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
				for (int i = 0; i < smoothStreamingPacketizer.readAheadSize; i++)
				{
					media.readAheadStartTimes[i] = fragments.get(i).startTime;
					media.readAheadDurations[i] = fragments.get(i).duration;
				}

				int payloadSize = payload.length();
				
				int fragmentSize = MP4TextTrackFragmentWriter.getFragmentSize(media);
				int mdatSize = payloadSize;
				
				// The buffer holds the boxes plus payload.length() bytes for the payload.
				byte[] data = new byte[fragmentSize + mdatSize];
				
				int destOffset = 0;
				destOffset = MP4TextTrackFragmentWriter.writeStartMOOF(data, destOffset, ctx);
				destOffset = MP4TextTrackFragmentWriter.writeAtomMFHD(data, destOffset, ctx, media);
				destOffset = MP4TextTrackFragmentWriter.writeStartTRAF(data, destOffset, ctx);
				destOffset = MP4TextTrackFragmentWriter.writeAtomTFHD(data, destOffset, ctx, media);
				destOffset = MP4TextTrackFragmentWriter.writeAtomTRUN(data, destOffset, ctx, media);
				destOffset = MP4TextTrackFragmentWriter.writeAtomSDTP(data, destOffset, ctx, media);
				destOffset = MP4TextTrackFragmentWriter.writeAtomUUID(data, destOffset, ctx, media);
				destOffset = MP4TextTrackFragmentWriter.writeStopTRAF(data, destOffset, ctx);
				destOffset = MP4TextTrackFragmentWriter.writeStopMOOF(data, destOffset, ctx);
				destOffset = MP4TextTrackFragmentWriter.writeStartMDAT(data, destOffset, ctx);
				MP4TextTrackFragmentWriter.writeStopMDAT(data, destOffset, ctx, payloadSize);
				
				// Copies the payload right after the mdat header, at the offset returned by
				// writeStartMDAT.
				System.arraycopy(payload.getBytes(), 0, data, destOffset, payload.length());
				
				SmoothStreamingFragmentHeader smoothFragmentHeader = new SmoothStreamingFragmentHeader();
				smoothFragmentHeader.setHeaderData(new PacketFragment(data, 0, fragmentSize + mdatSize));
				smoothFragmentHeaders.put(new Long(firstFragment.startTime), smoothFragmentHeader);

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(JSON.regionMatches("", 42 - -4) + e.toString());
				e.printStackTrace();
			}
		}


		return smoothFragmentHeaders;
	}

	
	/**
	 * Asks the data track handler for text at this packet time, queues it as a data fragment
	 * starting at ms times 10000 and lasting dataEventFrequency ms (1000 ms gives 10,000,000),
	 * then passes any finished headers to the packetizer. With no handler nothing is queued,
	 * though the caller still records the callback time.
	 */
	public void performDataTrackCallbacks(long baseRTMPPacketTimecode)
	{
		IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackCB = smoothStreamingPacketizer.getDataTrackHandler();
		if (dataTrackCB == null)
			return;
		
		String dataEventText = dataTrackCB.getTrackData(baseRTMPPacketTimecode);
		long dataEventDuration = smoothStreamingPacketizer.dataEventFrequency * 10000;

		SmoothStreamingPendingDataFragment dataFragment = new SmoothStreamingPendingDataFragment();
		dataFragment.startTime = baseRTMPPacketTimecode * 10000L;
		dataFragment.duration = dataEventDuration; 
		dataFragment.dataPayload = dataEventText;
		pendingDataFragments.add(dataFragment);

		
		Map<Long, SmoothStreamingFragmentHeader> fragmentHeaders = buildDataFragmentHeaders(pendingDataFragments);
		Iterator<Long> it = fragmentHeaders.keySet().iterator();
		while(it.hasNext())
		{
			Long time = it.next();
			SmoothStreamingFragmentHeader fragmentHeader = fragmentHeaders.get(time);
			// Every data fragment is reported with the same fixed duration, matching the one set
			// on the new fragment.
			smoothStreamingPacketizer.addDataFragment(time.longValue(), dataEventDuration, fragmentHeader);
		}
		fragmentHeaders.clear();
		
	}

}
