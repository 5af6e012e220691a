/*
 * Wraps one TS packetizer that lives across chunks, so its continuity counters and its H.264 and
 * AAC configuration carry from one chunk to the next. init binds a chunk and writes its opening,
 * which is the PAT and PMT in TS mode. addToChunk then routes each holder by type and stream mode
 * into the packetizer and appends the result. flushChunk adds a final holder and, on the last
 * call, encrypts the chunk and closes the encryptor. setEncryptor must come before init, because
 * init uses it to decide whether samples are encrypted inside the packetizer or the finished chunk
 * is encrypted as a whole.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSPacketizer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * Builds one HLS chunk from DVR packets: the header when the chunk starts, video packets and audio groups as they
 * come, and chunk-wise encryption when it is flushed.
 */
public class DvrCupertinoTSPacketizer
{
	private CupertinoTSPacketizer packetizer = new CupertinoTSPacketizer();
	private LiveStreamPacketizerCupertinoChunk chunk = null;
	private ICupertinoEncryptor encryptor = null;
	private int audioCodec = -1;
	private MediaCodecInfoAudio audioCodecInfo = null;
	/**
	 * Set by init in packed audio modes; the ID3 timestamp header waits for the first audio group,
	 * whose time it carries, and is written only once.
	 */
	private boolean audioHeaderPending = false;
	private boolean sampleEncryption = false;

	public void setEncryptor(ICupertinoEncryptor encryptor)
	{
		this.encryptor = encryptor;
	}

	public void init(LiveStreamPacketizerCupertinoChunk chunk, DvrPlayerAdapterContextCupertino adapterCtx, int mode, int videoCodec, MediaCodecInfoVideo videoCodecInfo, int audioCodec, MediaCodecInfoAudio audioCodecInfo, long timeOffset)
	{
		this.chunk = chunk;
		this.audioCodec = audioCodec;
		this.audioCodecInfo = audioCodecInfo;

		// A chunk encryptor is kept out of the packetizer, so the frames stay clear and flushChunk
		// encrypts the finished chunk instead.
		sampleEncryption = encryptor != null && encryptor.isSampleEncryptor();
		packetizer.setEncryptor(sampleEncryption ? encryptor : null);
		// Without a context, the packetizer keeps the flags of earlier chunks or its defaults.
		if (adapterCtx != null)
		{
			packetizer.setForceH264BaselineProfile(adapterCtx.forceH264BaselineProfile);
			packetizer.setEnableDataEvents(adapterCtx.enableDataEvents);
		}

		if (mode == LiveStreamPacketizerCupertino.STREAMMODE_TS)
		{
			byte[] header = packetizer.getTSHeader(videoCodec, videoCodecInfo, audioCodec, audioCodecInfo, sampleEncryption);
			chunk.addBlock(header, 0, header.length);
		}
		else
			audioHeaderPending = true;
	}

	// a video packet (codec configs are taken in, not written) or a group of audio packets
	public void addToChunk(CupertinoPacketHolder holder, int mode)
	{
		// Does nothing until init has bound a chunk.
		if (holder == null || chunk == null)
			return;

		byte[] data = null;
		// Type 9 is an FLV video tag; type 8 is an audio tag that carries a group of audio
		// holders.
		if (holder.getType() == 9)
		{
			// Packed audio modes have no place for video, so video packets are dropped.
			if (mode != LiveStreamPacketizerCupertino.STREAMMODE_TS)
				return;
			// A codec config updates the packetizer's SPS and PPS for later key frames and writes
			// nothing.
			if (holder.isCodecConfig())
			{
				packetizer.videoCodecConfigIngest(holder.getPacket());
				return;
			}
			data = packetizer.videoPacketToTS(holder);
			// Null means nothing was produced, and the chunk counters stay as they were.
			if (data != null)
			{
				chunk.incVideoCount();
				if (holder.isKey())
					chunk.incVideoKeyCount();
				chunk.newVideoTimecode(holder.getTimecode());
			}
		}
		else if (holder.getType() == 8 && holder.getHolders() != null)
		{
			// Holders without codec info take the group's info, which the packetizer falls back on
			// when it needs AAC settings.
			for (CupertinoPacketHolder audioHolder : holder.getHolders())
			{
				if (audioHolder.getCodecInfo() == null)
					audioHolder.setCodecInfo(holder.getCodecInfo());
			}

			if (audioHeaderPending)
			{
				// packed audio starts with the time of its first frame
				byte[] header = CupertinoTSPacketizer.getAudioID3TagHeader(holder.getTimecode90(), audioCodec, audioCodecInfo, sampleEncryption);
				chunk.addBlock(header, 0, header.length);
				audioHeaderPending = false;
			}

			// The mode picks bare packed frames (AAC, MP3, AC-3) or TS packets for any other mode.
			switch (mode)
			{
				case LiveStreamPacketizerCupertino.STREAMMODE_AAC:
					data = packetizer.audioPacketsToAAC(holder.getHolders());
					break;
				case LiveStreamPacketizerCupertino.STREAMMODE_MP3:
					data = packetizer.audioPacketsToMP3(holder.getHolders());
					break;
				case LiveStreamPacketizerCupertino.STREAMMODE_AC3:
					data = packetizer.audioPacketsToAC3(holder.getHolders());
					break;
				default:
					data = packetizer.audioPacketsToTS(holder.getHolders());
					break;
			}
			if (data != null)
				chunk.newAudioTimecode(holder.getTimecode());
		}

		if (data != null)
		{
			chunk.addBlock(data, 0, data.length);
			chunk.incDataSize(holder.getDataLen());
		}
	}

	// ends the chunk: adds the last holder (if any) and encrypts the chunk with a chunk encryptor
	public void flushChunk(CupertinoPacketHolder holder, boolean isLast)
	{
		// Uses the chunk's own mode; init must have run first, because the chunk is used here.
		if (holder != null)
			addToChunk(holder, chunk.getStreamMode());

		// Earlier flushes only add their holder; encryption and closing wait for the last one.
		if (!isLast)
			return;

		if (encryptor != null)
		{
			if (encryptor.isChunkEncryptor())
				LiveStreamPacketizerCupertinoUtils.encryptChunk(chunk, encryptor);
			encryptor.close();
		}
	}
}
