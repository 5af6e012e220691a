/*
 * Indexes an MP4 file's H.264 and AAC or MP3 tracks into Smooth Streaming fragments, then builds
 * any one fragment on demand. indexEntry reads track durations and codec data into the entry's
 * media info and fills two maps keyed by fragment start time in 100ns units, trimmed to the
 * entry's play window. getVideoFragment and getAudioFragment look a start time up in those maps,
 * have the base reader fill a chunk with that fragment's packets, and pass them to buildFragment,
 * which reshapes NAL units, encrypts when the index supplies an encryptor and writes the moof and
 * mdat header. Both phases hold the base class lock, as they share its cursor and file state.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Cuts an MP4 (H.264/AAC) file into Smooth Streaming fragments: video fragments from key frame to key frame, audio
 * fragments of a target duration, all timed in 100ns units; builds each fragment (moof, mdat header, samples) on
 * request, encrypted for PlayReady when the index has encryptors.
 */
public class MediaReaderH264SmoothStreamer extends MediaReaderH264HTTPBase implements IMediaReaderSmoothStreamer
{
	/**
	 * Smooth Streaming ticks per second (100ns each), so a duration d in a track timescale t
	 * becomes d * 10000000 / t.
	 */
	public static final long TIMESCALE_SL = 10000000L;

	/**
	 * Whether indexEntry indexes the video track at all; when false the entry's video flag is left
	 * untouched.
	 */
	private boolean smoothVideo = false;
	private boolean smoothAudio = false;
	/**
	 * Below major version 2, video NAL units are sent after start codes instead of four byte
	 * lengths.
	 */
	private int smoothStreamingMediaMajorVersion = 2;
	private int smoothStreamingMediaMinorVersion = 1;
	private IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * Target audio fragment length in ms, overridable by the
	 * smoothStreamingVODAudioFragmentDuration property.
	 */
	private int audioFragmentDuration = 2000;
	/**
	 * Clear size handed to PlayReadyUtils.encryptVideo, overridable by the
	 * smoothStreamingPlayReadyH264ClearSize property.
	 */
	private int playReadyH264ClearSize = 5;
	/**
	 * Properties are read on the first indexEntry only; later entries keep those values.
	 */
	private boolean propertiesPending = true;

	@Override
	public void open(String basePath, String mediaName)
	{
		// Cursor type 0 is chosen before the base class opens the file.
		setCursorType(0);
		super.open(basePath, mediaName);
	}

	public void setSmoothVideo(boolean smoothVideo)
	{
		this.smoothVideo = smoothVideo;
	}

	public void setSmoothAudio(boolean smoothAudio)
	{
		this.smoothAudio = smoothAudio;
	}

	public void setSmoothStreamingMediaMajorVersion(int majorVersion)
	{
		this.smoothStreamingMediaMajorVersion = majorVersion;
	}

	public void setSmoothStreamingMediaMinorVersion(int minorVersion)
	{
		this.smoothStreamingMediaMinorVersion = minorVersion;
	}

	public void setHttpStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		this.httpStreamerSession = httpStreamerSession;
	}

	private void loadProperties(HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		if (!propertiesPending)
			return;
		// The flag drops before the context check, so a first entry without an app context fixes
		// the defaults for the whole life of the reader.
		propertiesPending = false;
		IHTTPStreamerSmoothStreamerIndex index = entry.getStreamerIndex();
		IHTTPStreamerApplicationContext appContext = index == null ? null : index.getAppContext();
		if (appContext == null)
			return;
		audioFragmentDuration = appContext.getProperties().getPropertyInt("smoothStreamingVODAudioFragmentDuration", audioFragmentDuration);
		playReadyH264ClearSize = appContext.getProperties().getPropertyInt("smoothStreamingPlayReadyH264ClearSize", playReadyH264ClearSize);
	}

	////////////////////////////////////////////////////////////
	// index

	public void indexEntry(HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		loadProperties(entry);
		synchronized (lock)
		{
			try
			{
				QTAtommoov moovAtom = container.getMoovAtom();
				// Play window from ms to 100ns (one ms is 10000 ticks); e.g. start 5000 and
				// duration 10000 give 50,000,000 to 150,000,000, and without a duration the end is
				// -1, an open window.
				long playStartSL = entry.getPlayStart() > 0 ? entry.getPlayStart() * 10000L : 0;
				long playEndSL = entry.getPlayDuration() > 0 ? (Math.max(0, entry.getPlayStart()) + entry.getPlayDuration()) * 10000L : -1;

				if (smoothVideo)
				{
					QTAtomtrak videoTrack = moovAtom.getVideoTrack(trackIndexVideo);
					// Video is dropped from the entry unless there is a track, codec 7 (the one
					// given the H264 FourCC) and at least one key frame, since fragments are cut
					// at key frames.
					if (videoTrack == null || videoCodec != 7 || cursor.getVideoKeyFrameCount() <= 0)
						entry.setVideo(false);
					else
						indexVideo(entry, videoTrack, playStartSL, playEndSL);
				}

				if (smoothAudio)
				{
					QTAtomtrak audioTrack = moovAtom.getAudioTrack(trackIndexAudio);
					// Only codec 10 (indexed as AACL) and codec 2 (the MP3 branch) are kept.
					if (audioTrack == null || (audioCodec != 10 && audioCodec != 2))
						entry.setAudio(false);
					else
						indexAudio(entry, audioTrack, playStartSL, playEndSL);
				}

				// Derived from the track flags that indexVideo and indexAudio set; a track not
				// indexed leaves its flag as it was before.
				entry.setPlayReadyDecrypt(isPlayReadyEncryptedAudio || isPlayReadyEncryptedVideo);

				if (httpStreamerSession != null)
					httpStreamerSession.putFileInfo(entry.getStreamName(), new HTTPStreamerFileInfo(entry.getStreamName(), length, duration / 1000.0));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error("MediaReaderH264SmoothStreamer.indexEntry[" + mediaName + "]: " + e.toString());
				// Any failure while reading atoms or the cursor leaves the entry with neither
				// track, so none of its fragments is served.
				entry.setVideo(false);
				entry.setAudio(false);
			}
		}
	}

	/**
	 * e.g. a media duration of 900000 at timescale 90000 is 10 s, 100,000,000 ticks; a timescale
	 * of zero or less gives 0, which also skips the bitrate.
	 */
	private static long trackDurationSL(QTAtomtrak track)
	{
		long timescale = track.getMdiaAtom().getTimescale();
		if (timescale <= 0)
			return 0;
		return (long)(track.getMdiaAtom().getDuration() * (double)TIMESCALE_SL / timescale);
	}

	// video fragments run from key frame to key frame
	private void indexVideo(HTTPStreamerSmoothStreamerIndexEntry entry, QTAtomtrak videoTrack, long playStartSL, long playEndSL)
	{
		isPlayReadyEncryptedVideo = videoTrack.isPlayReadySampleInfo();
		long trackDuration = trackDurationSL(videoTrack);

		SmoothStreamingMediaInfoVideo info = entry.getMediaInfoVideo();
		info.setVideoFourCC("H264");
		info.setVideoTrackDuration(trackDuration);
		if (trackDuration > 0)
			info.setVideoBitrate((int)Math.round(cursor.videoGetTotalTrackSize() * 8.0 * TIMESCALE_SL / trackDuration));
		QTAtomstbl stbl = videoTrack.getMdiaAtom().getMinfAtom().getStblAtom();
		if (stbl != null)
		{
			info.setVideoWidth(stbl.getFrameWidth());
			info.setVideoHeight(stbl.getFrameHeight());
			info.setDisplayWidth(stbl.getDisplayWidth());
			info.setDisplayHeight(stbl.getDisplayHeight());
			AVCCData avccData = stbl.getAVCCData();
			byte[] avcc = avccData == null ? null : avccData.getAvccBytes();
			if (avcc != null)
			{
				// The low two bits of byte 4 of the AVCDecoderConfigurationRecord are the NAL
				// length size minus one, so 0xFF gives 4 byte lengths; normalizeNALUnits depends
				// on this value when samples are built.
				if (avcc.length > 4)
					nalUnitLen = (avcc[4] & 0x03) + 1;
				info.setVideoCodecPrivateData(avccToCodecPrivateData(avcc));
			}
		}

		// Pairs of {key frame sample, its start in 100ns}; negative sample numbers from the cursor
		// are skipped.
		List<long[]> keyFrames = new ArrayList<long[]>();
		int keyFrameCount = cursor.getVideoKeyFrameCount();
		for (int i = 0; i < keyFrameCount; i++)
		{
			long sample = cursor.getVideoKeyFrameSample(i);
			if (sample < 0)
				continue;
			keyFrames.add(new long[] {sample, cursor.videoTimecodeToTimeSL(cursor.videoSampleToTimecode(sample))});
		}

		SortedMap<Long, SmoothStreamerIndexBaseFrag> frags = new TreeMap<Long, SmoothStreamerIndexBaseFrag>();
		for (int i = 0; i < keyFrames.size(); i++)
		{
			long startSample = keyFrames.get(i)[0];
			long start = keyFrames.get(i)[1];
			boolean last = (i == keyFrames.size() - 1);
			// A fragment ends where the next key frame starts; the last one ends at the track
			// duration.
			long end = last ? trackDuration : keyFrames.get(i + 1)[1];
			long endSample = last ? -1 : keyFrames.get(i + 1)[0];

			// the play window starts in the fragment of the key frame at or before it
			if (end <= playStartSL)
				continue;
			if (playEndSL > 0 && start >= playEndSL)
				break;
			if (playEndSL > 0 && end > playEndSL)
				end = playEndSL;
			// Keyed by start time, so a repeated start replaces the earlier fragment; the last
			// fragment of an open window stores -1, which getFragment turns into the track
			// duration.
			frags.put(new Long(start), new SmoothStreamerIndexBaseFrag(start, last && playEndSL <= 0 ? -1 : end, startSample, endSample));
		}
		entry.setVideoFrags(frags);
		// When no fragment falls in the window, video is removed from the entry.
		if (frags.size() == 0)
			entry.setVideo(false);
	}

	// audio fragments: runs of whole samples of about the target duration
	private void indexAudio(HTTPStreamerSmoothStreamerIndexEntry entry, QTAtomtrak audioTrack, long playStartSL, long playEndSL)
	{
		isPlayReadyEncryptedAudio = audioTrack.isPlayReadySampleInfo();
		long trackDuration = trackDurationSL(audioTrack);

		SmoothStreamingMediaInfoAudio info = entry.getMediaInfoAudio();
		info.setAudioTrackDuration(trackDuration);
		if (trackDuration > 0)
			info.setAudioBitrate((int)Math.round(cursor.audioGetTotalTrackSize() * 8.0 * TIMESCALE_SL / trackDuration));
		// Bits per sample is always reported as 16, and channels fall back to 2 without a sample
		// table.
		info.setAudioBitsPerSample(16);
		QTAtomstbl stbl = audioTrack.getMdiaAtom().getMinfAtom().getStblAtom();
		int channels = stbl == null ? 2 : stbl.getAudioChannels();
		info.setAudioChannels(channels);
		// Sampling rate is taken as the audio media timescale.
		info.setAudioSamplingRate((int)audioTrack.getMdiaAtom().getTimescale());
		if (audioCodec == 10)
		{
			info.setAudioFourCC("AACL");
			info.setAudioTag("255");
			info.setAudioPacketSize(4);
			ESDSData esds = stbl == null ? null : stbl.getESDSData();
			byte[] config = esds == null ? null : esds.getSpecData();
			if (config != null)
				info.setAudioWaveFormatEx(AACUtils.codecConfigToWaveFormatEX(config, 0, config.length));
		}
		else
		{
			// MPEG-1 layer 3 audio
			info.setAudioFourCC("");
			info.setAudioTag("85");
			info.setAudioPacketSize(channels << 1);
		}

		long sampleCount = cursor.getAudioSampleCount();
		SortedMap<Long, SmoothStreamerIndexBaseFrag> frags = new TreeMap<Long, SmoothStreamerIndexBaseFrag>();
		if (sampleCount > 0)
		{
			// The gap between the first two samples stands for every sample. e.g. AAC with 1024
			// per frame at timescale 44100 and a 2000 ms target: 88200 / 1024 = 86 samples per
			// fragment. A single sample gives a gap of 0 and one fragment of all samples.
			long sampleDuration = sampleCount > 1 ? cursor.audioSampleToTimecode(1L) - cursor.audioSampleToTimecode(0L) : 0;
			long targetDuration = audioFragmentDuration * cursor.getAudioTimescale() / 1000L;
			long samplesPerFrag = sampleDuration > 0 ? Math.max(1, targetDuration / sampleDuration) : sampleCount;

			for (long startSample = 0; startSample < sampleCount; startSample += samplesPerFrag)
			{
				long endSample = Math.min(sampleCount, startSample + samplesPerFrag);
				long start = cursor.audioTimecodeToTimeSL(cursor.audioSampleToTimecode(startSample));
				boolean last = (endSample >= sampleCount);
				// The last fragment ends at the track duration, and never before its own start.
				long end = last ? Math.max(trackDuration, start) : cursor.audioTimecodeToTimeSL(cursor.audioSampleToTimecode(endSample));

				if (end <= playStartSL)
					continue;
				if (playEndSL > 0 && start >= playEndSL)
					break;
				if (playEndSL > 0 && end > playEndSL)
					end = playEndSL;
				// As for video: keyed by start, and an open end (-1) for both time and sample in
				// the last fragment of an open window.
				frags.put(new Long(start), new SmoothStreamerIndexBaseFrag(start, last && playEndSL <= 0 ? -1 : end, startSample, last ? -1 : endSample));
			}
		}
		entry.setAudioFrags(frags);
		if (frags.size() == 0)
			entry.setAudio(false);
	}

	// CodecPrivateData of H.264: each SPS and PPS of the AVCDecoderConfigurationRecord after a start code
	public static byte[] avccToCodecPrivateData(byte[] avcc)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			// Skips the five fixed bytes before the SPS count; the SPS count is the low five bits,
			// the PPS count a full byte, and each unit is a two byte big-endian length followed by
			// its bytes.
			int pos = 5;
			for (int set = 0; set < 2; set++)
			{
				int count = set == 0 ? (avcc[pos++] & 0x1F) : (avcc[pos++] & 0xFF);
				for (int i = 0; i < count; i++)
				{
					int len = ((avcc[pos] & 0xFF) << 8) | (avcc[pos + 1] & 0xFF);
					pos += 2;
					out.write(0);
					out.write(0);
					out.write(0);
					out.write(1);
					out.write(avcc, pos, len);
					pos += len;
				}
			}
		}
		catch (Exception e)
		{
			// A short or malformed record stops the parse; whatever units were written before are
			// still returned.
			WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).warn("MediaReaderH264SmoothStreamer.avccToCodecPrivateData: " + e.toString());
		}
		return out.toByteArray();
	}

	////////////////////////////////////////////////////////////
	// fragments

	public PacketFragmentList getVideoFragment(HTTPStreamerSmoothStreamerIndexEntry entry, long timecode)
	{
		// 9 is the video packet type and 8 the audio one, the same values buildFragment filters
		// on.
		return getFragment(entry, entry.getVideoFrags(), timecode, 9);
	}

	public PacketFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry entry, long timecode)
	{
		return getFragment(entry, entry.getAudioFrags(), timecode, 8);
	}

	private PacketFragmentList getFragment(HTTPStreamerSmoothStreamerIndexEntry entry, SortedMap<Long, SmoothStreamerIndexBaseFrag> frags, long timecode, int type)
	{
		if (frags == null)
			return null;
		// Only an exact start time from the index finds a fragment; any other time gives null.
		SmoothStreamerIndexBaseFrag frag = frags.get(new Long(timecode));
		if (frag == null)
			return null;

		IHTTPStreamerSmoothStreamerIndex index = entry.getStreamerIndex();
		// The encryptor of the matching track; null leaves the fragment clear.
		PlayReadyEncryptor encryptor = index == null ? null : (type == 9 ? index.getPlayReadyEncryptorVideo() : index.getPlayReadyEncryptorAudio());

		synchronized (lock)
		{
			try
			{
				// The chunk carries the fragment's sample range and end time to the base reader,
				// which fills chunk.packets.
				MediaReaderH264Chunk chunk = new MediaReaderH264Chunk();
				chunk.startSample = frag.startSample;
				chunk.endSample = frag.endSample;
				chunk.endTimecode = frag.endTimecode;
				if (type == 9)
					fillChunkVideo(httpStreamerSession, chunk);
				else
					fillChunkAudio(httpStreamerSession, chunk);

				// An open end (-1) becomes the track duration from the media info, so the fragment
				// always gets a real duration.
				long endTimecode = frag.endTimecode >= 0 ? frag.endTimecode : (type == 9 ? entry.getMediaInfoVideo().getVideoTrackDuration() : entry.getMediaInfoAudio().getAudioTrackDuration());
				return buildFragment(chunk.packets, type, frag.timecode, endTimecode, encryptor);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error("MediaReaderH264SmoothStreamer.getFragment[" + mediaName + "]: " + e.toString());
			}
		}
		return null;
	}

	// the fragment: moof and mdat header (as the live packetizer writes them), then the sample data
	private PacketFragmentList buildFragment(List<MediaReaderH264Packet> packets, int type, long startTimecode, long endTimecode, PlayReadyEncryptor encryptor)
	{
		List<IMP4MediaPacket> samples = new ArrayList<IMP4MediaPacket>();
		PlayReadySampleData playReadySampleData = encryptor == null ? null : new PlayReadySampleData();

		for (MediaReaderH264Packet readPacket : packets)
		{
			// Packets of the other track, without data, with a negative sample, or with no payload
			// past the data offset are left out.
			if (readPacket.getPacket() == null || readPacket.getPacketType() != type || readPacket.getSample() < 0)
				continue;
			byte[] data = readPacket.getPacket().getData();
			int offset = readPacket.getDataOffset();
			int len = readPacket.getPacket().getSize() - offset;
			if (len <= 0)
				continue;

			SmoothStreamingMediaPacket sample = new SmoothStreamingMediaPacket();
			sample.setType(type);
			sample.setTimecode(readPacket.getTimecodeAlt());
			PacketFragmentList sampleData = null;
			if (type == 9)
			{
				// Bytes 2 to 4 of an FLV AVC video payload hold a signed 24 bit composition offset
				// in ms; it is sign extended and scaled to 100ns, e.g. FF FF D8 is -40 ms,
				// -400000.
				int cts = ((data[2] & 0xFF) << 16) | ((data[3] & 0xFF) << 8) | (data[4] & 0xFF);
				if ((cts & 0x800000) != 0)
					cts |= 0xFF000000;
				sample.setCTTS(cts * 10000L);
				sample.setFrameType(FLVUtils.getFrameType(data[0]));

				// NAL units are rewritten to start codes below major version 2, and to four byte
				// lengths when the file uses another length size.
				byte[] nalData = normalizeNALUnits(data, offset, len, nalUnitLen, smoothStreamingMediaMajorVersion < 2);
				if (encryptor != null)
				{
					PlayReadyEncryptionResult result = PlayReadyUtils.encryptVideo(encryptor, nalData, 0, nalData.length, playReadyH264ClearSize);
					// A null result leaves this sample clear; a non-null one supplies its bytes
					// and adds its sample info.
					if (result != null)
					{
						sampleData = result.getFragments();
						playReadySampleData.add(result);
					}
				}
				if (sampleData == null)
				{
					sampleData = new PacketFragmentList();
					sampleData.addPacketFragment(new PacketFragment(nalData, 0, nalData.length));
				}
			}
			else
			{
				sample.setFrameType(1);
				if (encryptor != null)
				{
					PlayReadyEncryptionResult result = PlayReadyUtils.encryptAudio(encryptor, data, offset, len);
					if (result != null)
					{
						sampleData = result.getFragments();
						playReadySampleData.add(result);
					}
				}
				if (sampleData == null)
				{
					sampleData = new PacketFragmentList();
					sampleData.addPacketFragment(new PacketFragment(data, offset, len));
				}
			}
			sample.setFragmentList(sampleData);
			samples.add(sample);
		}
		// A fragment with no usable sample gives null rather than an empty moof.
		if (samples.size() == 0)
			return null;

		MP4FragmentWriterContext ctx = new MP4FragmentWriterContext();
		MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
		media.packets = samples;
		media.lastTimecode = endTimecode;
		media.timescaleAdjust = 1;
		media.playReadySampleData = playReadySampleData;
		// The collected encryption results are flushed before the header is sized and written.
		if (playReadySampleData != null)
			playReadySampleData.flush();
		media.startTimecode = startTimecode;
		media.duration = endTimecode - startTimecode;

		// The header array holds the moof plus the mdat header; mdatSize is what the mdat header
		// announces for the sample bytes appended after it.
		int fragmentSize = MP4FragmentWriter.getFragmentSize(media, false);
		int mdatSize = MP4FragmentWriter.getMediaSize(media);
		byte[] header = new byte[fragmentSize];
		int pos = 0;
		pos = MP4FragmentWriter.writeStartMOOF(header, pos, ctx);
		pos = MP4FragmentWriter.writeAtomMFHD(header, pos, ctx, media);
		pos = MP4FragmentWriter.writeStartTRAF(header, pos, ctx);
		pos = MP4FragmentWriter.writeAtomTFHD(header, pos, ctx, media);
		pos = MP4FragmentWriter.writeAtomTRUN(header, pos, ctx, media);
		pos = MP4FragmentWriter.writeAtomSDTP(header, pos, ctx, media);
		// The PlayReady track box is written only for an encrypted fragment.
		if (playReadySampleData != null)
			pos = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(header, pos, ctx, media);
		pos = MP4FragmentWriter.writeAtomUUID(header, pos, ctx, media);
		pos = MP4FragmentWriter.writeStopTRAF(header, pos, ctx);
		pos = MP4FragmentWriter.writeStopMOOF(header, pos, ctx);
		pos = MP4FragmentWriter.writeStartMDAT(header, pos, ctx);
		MP4FragmentWriter.writeStopMDAT(header, pos, ctx, mdatSize);

		// Header first, then each sample's bytes in the same order as media.packets, which the
		// trun lists.
		PacketFragmentList ret = new PacketFragmentList();
		ret.addPacketFragment(new PacketFragment(header, 0, fragmentSize));
		for (IMP4MediaPacket sample : samples)
			ret.addPacketFragments(sample.getFragmentList());
		ret.setStartTime(startTimecode);
		ret.setDuration(endTimecode - startTimecode);
		return ret;
	}

	/**
	 * NAL units prefixed by lengths of nalUnitLen bytes, as Smooth Streaming carries them: with four byte lengths,
	 * or (version 1 manifests) each after a 00 00 00 01 start code.
	 */
	public static byte[] normalizeNALUnits(byte[] data, int offset, int len, int nalUnitLen, boolean startCodes)
	{
		// Four byte lengths without start codes are already the target form, so the payload is
		// only copied.
		if (nalUnitLen == 4 && !startCodes)
		{
			byte[] ret = new byte[len];
			System.arraycopy(data, offset, ret, 0, len);
			return ret;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(len + 64);
		int pos = offset;
		int end = offset + len;
		// Each unit: read a big-endian length of nalUnitLen bytes, then write a start code or a
		// four byte length and the unit. A zero length or a unit running past the end stops the
		// loop and drops the rest. e.g. nalUnitLen 2 and 00 03 AA BB CC give 00 00 00 03 AA BB CC,
		// or 00 00 00 01 AA BB CC with start codes.
		while (pos + nalUnitLen <= end)
		{
			int nalLen = 0;
			for (int i = 0; i < nalUnitLen; i++)
				nalLen = (nalLen << 8) | (data[pos + i] & 0xFF);
			pos += nalUnitLen;
			if (nalLen <= 0 || pos + nalLen > end)
				break;
			if (startCodes)
			{
				out.write(0);
				out.write(0);
				out.write(0);
				out.write(1);
			}
			else
			{
				out.write((nalLen >> 24) & 0xFF);
				out.write((nalLen >> 16) & 0xFF);
				out.write((nalLen >> 8) & 0xFF);
				out.write(nalLen & 0xFF);
			}
			out.write(data, pos, nalLen);
			pos += nalLen;
		}
		return out.toByteArray();
	}
}
