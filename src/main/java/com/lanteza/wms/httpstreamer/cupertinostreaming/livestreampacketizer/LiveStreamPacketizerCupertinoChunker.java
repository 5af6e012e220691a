/*
 * Builds one HLS chunk from the packets a media reader gathered for it, writing blocks in a fixed
 * order: a header, the header ID3 frames, the media and data blocks, any leftover audio group, and
 * then the footer ID3 frames. fillChunk settles the stream mode and walks the holders once, typing
 * each holder and handing it to the shared CupertinoTSPacketizer. Audio is buffered into groups
 * that addAudioGroup converts, while video and data go out at once; addID3Frames converts metadata
 * according to the mode. The packetizer lives across calls: fillChunk replaces its encryptor on
 * every call but resets its counters only when onChunkStartResetCounter is set.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.ArrayList;
import java.util.List;

/**
 * Packetizes the packets a VOD media reader read for one chunk into that chunk: a transport stream
 * (PAT/PMT, then video, audio in groups and ID3 metadata) or packed audio (ID3 timestamp tag, then the frames),
 * as the chunk's stream mode says. Chunk-wise encryption is left to the caller; a sample encryptor is applied here.
 */
public class LiveStreamPacketizerCupertinoChunker
{
	private CupertinoTSPacketizer packetizer = new CupertinoTSPacketizer();
	/**
	 * Number of non-config audio frames per group; values below 1 act as 1 because of the Math.max
	 * in fillChunk, so with 3 and a config packet first, a group holds 4 holders.
	 */
	private int audioGroupCount = 3;
	/**
	 * When false, fillChunk writes no ID3 frames at all: header frames, footer frames and type
	 * 15/18 data packets are all skipped.
	 */
	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = false;
	/**
	 * When true, this overrides the chunk's own stream mode with STREAMMODE_TS, so packed audio
	 * chunks come out as transport streams.
	 */
	private boolean packetizeAllStreamsAsTS = false;

	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		packetizer.setForceH264BaselineProfile(forceH264BaselineProfile);
	}

	/**
	 * The flag is kept here for fillChunk and also passed on to the packetizer, which holds its
	 * own setting.
	 */
	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
		packetizer.setEnableDataEvents(enableDataEvents);
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

	public void setPacketizeAllStreamsAsTS(boolean packetizeAllStreamsAsTS)
	{
		this.packetizeAllStreamsAsTS = packetizeAllStreamsAsTS;
	}

	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem,
			boolean audioOnly, LiveStreamPacketizerCupertinoChunk chunk, List<CupertinoPacketHolder> packetHolders,
			int videoCodec, int audioCodec, ID3Frames id3FramesHeader, ID3Frames id3FramesFooter, ICupertinoEncryptor encryptor)
	{
		// The chosen mode is written back to the chunk, so anything reading the chunk later sees
		// TS when packetizeAllStreamsAsTS forced it.
		int streamMode = chunk.getStreamMode();
		if (packetizeAllStreamsAsTS)
			streamMode = LiveStreamPacketizerCupertino.STREAMMODE_TS;
		chunk.setStreamMode(streamMode);
		boolean isTS = (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_TS);

		// Only a sample encryptor reaches the packetizer, and a chunk encryptor leaves it null;
		// setting it on every call keeps one chunk's encryptor from carrying into the next.
		boolean sampleEncryption = encryptor != null && encryptor.isSampleEncryptor();
		packetizer.setEncryptor(sampleEncryption ? encryptor : null);
		if (onChunkStartResetCounter)
			packetizer.resetCounters();

		// A null index leaves both codec infos null, and the chunk then keeps whatever it already
		// held, because null is never set on it.
		MediaCodecInfoVideo codecInfoVideo = index == null ? null : index.getCodecInfoVideo();
		MediaCodecInfoAudio codecInfoAudio = index == null ? null : index.getCodecInfoAudio();
		if (codecInfoAudio != null)
			chunk.setCodecInfoAudio(codecInfoAudio);
		// Video codec info is stored only when the caller passes a video codec, that is, when
		// videoCodec is not -1.
		if (videoCodec != -1 && codecInfoVideo != null)
			chunk.setCodecInfoVideo(codecInfoVideo);

		// Converts the chunk start from milliseconds to the 90kHz clock, e.g. 2000 ms becomes
		// 180000; this is only a fallback for when no holder carries a packet.
		long startTimecode90 = chunk.getStartTimecode() * 90L;
		// The first holder with a packet gives the real start, which the packed audio header and
		// the header ID3 frames use.
		for (CupertinoPacketHolder holder : packetHolders)
		{
			if (holder.getPacket() != null)
			{
				startTimecode90 = holder.getTimecode90();
				break;
			}
		}

		byte[] header = null;
		// The header has to be the first block of the chunk, so it is built before any media or
		// ID3 data is added.
		if (isTS)
			header = packetizer.getTSHeader(videoCodec, codecInfoVideo, audioCodec, codecInfoAudio, sampleEncryption);
		else
			header = CupertinoTSPacketizer.getAudioID3TagHeader(startTimecode90, audioCodec, codecInfoAudio, sampleEncryption);
		chunk.addBlock(header, 0, header.length);

		if (enableDataEvents)
			addID3Frames(chunk, id3FramesHeader, isTS, streamMode, startTimecode90);

		// Audio is held back and written a group at a time, so audio blocks can follow video
		// blocks that are later in time.
		List<CupertinoPacketHolder> audioGroup = new ArrayList<CupertinoPacketHolder>();
		int audioGroupFrames = 0;
		// Follows the last holder with a packet of any type, including video that gets skipped,
		// and is used to time the footer ID3 frames.
		long lastTimecode90 = startTimecode90;
		for (CupertinoPacketHolder holder : packetHolders)
		{
			AMFPacket packet = holder.getPacket();
			if (packet == null)
				continue;
			int type = packet.getType();
			lastTimecode90 = holder.getTimecode90();

			if (type == 8)
			{
				holder.setType(8);
				holder.setCodec(FLVUtils.getAudioCodec(packet));
				// Config packets join the group but do not count toward its size, and they take
				// the index's audio codec info when they have none.
				boolean isConfig = FLVUtils.isAudioCodecConfig(packet);
				holder.setCodecConfig(isConfig);
				if (isConfig && holder.getCodecInfo() == null)
					holder.setCodecInfo(codecInfoAudio);
				audioGroup.add(holder);
				if (!isConfig)
					audioGroupFrames++;
				// With audioGroupCount 3, the holders config, f1, f2, f3 flush as one group of
				// four; with 0, every frame flushes its own group.
				if (audioGroupFrames >= Math.max(1, audioGroupCount))
				{
					addAudioGroup(chunk, audioGroup, streamMode);
					audioGroup = new ArrayList<CupertinoPacketHolder>();
					audioGroupFrames = 0;
				}
			}
			else if (type == 9)
			{
				// audio only chunks of a video file leave the video out
				if (!isTS || videoCodec == -1)
					continue;
				// Video codec config is only ingested by the packetizer and adds no block and no
				// count of its own.
				if (FLVUtils.isVideoCodecConfig(packet))
				{
					packetizer.videoCodecConfigIngest(packet);
					continue;
				}
				holder.setType(9);
				holder.setCodec(FLVUtils.getVideoCodec(packet));
				holder.setKey(FLVUtils.isVideoKeyFrame(packet));
				byte[] ts = packetizer.videoPacketToTS(holder);
				// A null result from the packetizer adds no block and leaves the video counts and
				// data size unchanged.
				if (ts != null)
				{
					chunk.addBlock(ts, 0, ts.length);
					chunk.incVideoCount();
					if (holder.isKey())
						chunk.incVideoKeyCount();
					chunk.newVideoTimecode(packet.getAbsTimecode());
					chunk.incDataSize(packet.getSize());
				}
			}
			else if (type == 18 || type == 15)
			{
				// Data packets need data events turned on and an application context; the listener
				// may fill id3Frames, and if it stays empty nothing is added.
				if (!enableDataEvents || appContext == null)
					continue;
				ID3Frames id3Frames = new ID3Frames();
				appContext.notifyVODListenerOnFillChunkDataPacket(index, indexItem, chunk, audioOnly, packet, id3Frames);
				if (id3Frames.getSize() > 0)
					addID3Frames(chunk, id3Frames, isTS, streamMode, holder.getTimecode90());
			}
		}
		// Flushes the last, possibly short, audio group so no trailing audio is lost; if no audio
		// was seen, nothing is written here.
		if (audioGroup.size() > 0)
			addAudioGroup(chunk, audioGroup, streamMode);

		// Footer frames are timed at lastTimecode90, which equals startTimecode90 when no holder
		// has a packet.
		if (enableDataEvents)
			addID3Frames(chunk, id3FramesFooter, isTS, streamMode, lastTimecode90);
	}

	/**
	 * Converts one group with the packed audio call for AAC, MP3 or AC3, or to TS for
	 * STREAMMODE_TS and any other mode, and adds the result as one block. Counts, timecodes and
	 * data size change only when conversion returned data, and only for non-config holders.
	 */
	private void addAudioGroup(LiveStreamPacketizerCupertinoChunk chunk, List<CupertinoPacketHolder> audioGroup, int streamMode)
	{
		byte[] data = null;
		switch (streamMode)
		{
			case LiveStreamPacketizerCupertino.STREAMMODE_AAC:
				data = packetizer.audioPacketsToAAC(audioGroup);
				break;
			case LiveStreamPacketizerCupertino.STREAMMODE_MP3:
				data = packetizer.audioPacketsToMP3(audioGroup);
				break;
			case LiveStreamPacketizerCupertino.STREAMMODE_AC3:
				data = packetizer.audioPacketsToAC3(audioGroup);
				break;
			default:
				data = packetizer.audioPacketsToTS(audioGroup);
				break;
		}
		if (data == null)
			return;

		chunk.addBlock(data, 0, data.length);
		for (CupertinoPacketHolder holder : audioGroup)
		{
			if (holder.isCodecConfig())
				continue;
			chunk.incAudioCount();
			chunk.newAudioTimecode(holder.getPacket().getAbsTimecode());
			chunk.incDataSize(holder.getPacket().getSize());
		}
	}

	/**
	 * Null or empty frames add nothing. TS frames are timed with timecode90, the packed audio
	 * forms take no time, and any non-TS mode other than MP3 or AC3 falls back to AAC.
	 */
	private void addID3Frames(LiveStreamPacketizerCupertinoChunk chunk, ID3Frames id3Frames, boolean isTS, int streamMode, long timecode90)
	{
		if (id3Frames == null || id3Frames.isEmpty())
			return;
		byte[] data = null;
		if (isTS)
			data = packetizer.dataPacketsToTS(id3Frames, timecode90);
		else if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_MP3)
			data = packetizer.dataPacketsToMP3(id3Frames);
		else if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_AC3)
			data = packetizer.dataPacketsToAC3(id3Frames);
		else
			data = packetizer.dataPacketsToAAC(id3Frames);
		if (data != null)
			chunk.addBlock(data, 0, data.length);
	}
}
