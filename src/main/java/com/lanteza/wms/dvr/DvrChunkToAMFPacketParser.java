/*
 * parse() walks the top-level boxes and then the moof, traf and trun boxes. It collects the two
 * uuid atoms and a Sample per trun entry, each with its offset in the chunk bytes. The public
 * methods all start from that parse. They copy sample bytes out, add an FLV tag header to each, or
 * rebuild the chunk without its leading zero-duration samples. Malformed boxes end a walk rather
 * than raise an error, so a damaged chunk yields fewer samples or none.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a DVR chunk (see DvrChunkCreator) back: its header atoms and its samples, and turns the samples
 * into AMF packets again (the FLV tag headers that were stripped when the chunk was written are rebuilt
 * from the chunk's codec, sample flags and composition offsets).
 * Sample times in the fragment are in 100 ns units; AMF packet times are in milliseconds.
 */
public class DvrChunkToAMFPacketParser
{
	private static final Class<DvrChunkToAMFPacketParser> logClass = DvrChunkToAMFPacketParser.class;

	/**
	 * Bits of the trun's 24-bit flags. Each set bit adds one 4-byte field, in the order parseTrun
	 * reads them and rewriteTrun writes them.
	 */
	private static final int TRUN_DATA_OFFSET = 0x000001;
	private static final int TRUN_FIRST_FLAGS = 0x000004;
	private static final int TRUN_DURATION = 0x000100;
	private static final int TRUN_SIZE = 0x000200;
	private static final int TRUN_FLAGS = 0x000400;
	private static final int TRUN_CTTS = 0x000800;

	// sdtp: sample_depends_on 2 = an independent (key) sample
	private static final int SDTP_DEPENDS_ON_NOTHING = 2;

	static class Sample
	{
		long duration = 0;		// 100 ns
		int size = 0;
		long ctts = 0;			// 100 ns
		int flags = 0;
		/**
		 * Until an sdtp box says otherwise, every sample counts as a key sample.
		 */
		int dependency = -1;	// sdtp byte, -1 when the chunk has no sdtp
		int offset = 0;			// in the chunk bytes

		boolean isKey()
		{
			// Bits 5-4 of the sdtp byte. For example 0x20 gives (0x20 >> 4) & 3 = 2, a key sample,
			// and 0x10 gives 1, not a key sample.
			return dependency < 0 || ((dependency >> 4) & 0x03) == SDTP_DEPENDS_ON_NOTHING;
		}
	}

	/**
	 * Result of one parse. trunFlags and firstSampleFlags are kept so that rewriteTrun can write
	 * the same field layout back.
	 */
	static class ParsedChunk
	{
		UUIDDvrHeaderData header = null;
		UUIDCodecInfoData codecInfo = null;
		List<Sample> samples = new ArrayList<Sample>();
		int trunFlags = 0;
		int firstSampleFlags = 0;
	}

	/**
	 * Reads the data of a DVR chunk header uuid atom (starting with its guid).
	 */
	public static UUIDDvrHeaderData parseDvrHeaderData(byte[] data, int offset, int len)
	{
		// Skips the guid. The whole fixed part must be present, while the encryption bytes are
		// optional.
		int pos = offset + DvrChunkCreator.GUIDESIZE;
		int end = offset + len;
		if (end - pos < DvrChunkCreator.DVR_HEADER_FIXED_SIZE)
			return null;

		// Reads the version byte; pos += 4 then skips it together with the 3 flag bytes.
		int version = data[pos] & 0xff;
		pos += 4;
		long dvrStart = BufferUtils.byteArrayToLong(data, pos, 8);
		pos += 8;
		long utcStart = BufferUtils.byteArrayToLong(data, pos, 8);
		pos += 8;
		long packetStart = BufferUtils.byteArrayToLong(data, pos, 8);
		pos += 8;
		long packetStart90 = BufferUtils.byteArrayToLong(data, pos, 8);
		pos += 8;
		int duration = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;
		int bitrate = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;
		int encryptionsLength = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;

		DvrEncryptionInfoHolder encryptions = new DvrEncryptionInfoHolder();
		// The encryptions are read only when the length is positive and fits inside the atom.
		// Otherwise the holder stays empty rather than the parse failing.
		if (encryptionsLength > 0 && pos + encryptionsLength <= end)
		{
			byte[] encryptionBytes = new byte[encryptionsLength];
			System.arraycopy(data, pos, encryptionBytes, 0, encryptionsLength);
			encryptions.deserialize(encryptionBytes);
		}

		return new UUIDDvrHeaderData(version, dvrStart, utcStart, packetStart, packetStart90, duration, bitrate, encryptions);
	}

	/**
	 * Reads the data of a codec info uuid atom (starting with its guid).
	 */
	public static UUIDCodecInfoData parseCodecInfoData(byte[] data, int offset, int len)
	{
		int pos = offset + DvrChunkCreator.GUIDESIZE;
		int end = offset + len;
		if (end - pos < DvrChunkCreator.CODEC_INFO_FIXED_SIZE)
			return null;

		// Version and flags are skipped, so every codec info version is read the same way.
		pos += 4; // version and flags
		int type = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;
		int codec = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;
		int infoLength = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;

		IMediaCodecInfo codecInfo = null;
		// Codec info is built only for types 9 and 8 and only when its length fits the atom; in
		// every other case codecInfo stays null.
		if (infoLength > 0 && pos + infoLength <= end)
		{
			if (type == 9)
			{
				MediaCodecInfoVideo videoInfo = new MediaCodecInfoVideo();
				videoInfo.deserialize(data, pos, infoLength);
				codecInfo = videoInfo;
			}
			else if (type == 8)
			{
				MediaCodecInfoAudio audioInfo = new MediaCodecInfoAudio();
				audioInfo.deserialize(data, pos, infoLength);
				codecInfo = audioInfo;
			}
		}
		return new UUIDCodecInfoData(type, codec, codecInfo);
	}

	private static boolean hasGuid(byte[] data, int offset, int len, byte[] guid)
	{
		// Compares the first guid.length bytes of the payload one by one.
		if (len < guid.length)
			return false;
		for (int i = 0; i < guid.length; i++)
		{
			if (data[offset + i] != guid[i])
				return false;
		}
		return true;
	}

	private static String boxType(byte[] data, int pos)
	{
		// The four type bytes follow the 4-byte size. ISO-8859-1 maps each byte to exactly one
		// char.
		return new String(data, pos + 4, 4, java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	// the size of the box at pos, 0 when it does not fit
	private static int boxSize(byte[] data, int pos, int end)
	{
		if (end - pos < 8)
			return 0;
		// The size is read as unsigned 32 bits, and 0 means the box runs to the end. A 64-bit size
		// marker (1) fails the < 8 test, so the walk stops there.
		long size = BufferUtils.byteArrayToLong(data, pos, 4);
		if (size == 0)
			size = end - pos;
		// Example: at pos 100 with end 150, a size field of 60 reaches 160 > 150, so the result is
		// 0.
		if (size < 8 || pos + size > end)
			return 0;
		return (int)size;
	}

	/**
	 * Returns null only for null data; a chunk with no readable boxes gives an empty ParsedChunk.
	 */
	static ParsedChunk parse(byte[] data)
	{
		if (data == null)
			return null;

		ParsedChunk chunk = new ParsedChunk();
		int mdatPayload = -1;
		int dataOffset = -1;
		int moofStart = -1;

		int pos = 0;
		while (pos < data.length)
		{
			int size = boxSize(data, pos, data.length);
			// An unreadable box ends the walk, and everything after it is ignored.
			if (size == 0)
				break;
			String type = boxType(data, pos);
			if ("moof".equals(type))
			{
				moofStart = pos;
				dataOffset = parseMoof(chunk, data, pos + 8, pos + size);
			}
			else if ("mdat".equals(type))
				mdatPayload = pos + 8;
			pos += size;
		}

		// samples follow each other in the mdat, from the trun's data offset when it has one
		int sampleOffset = mdatPayload;
		// The trun data offset counts from the start of the moof. Example: a moof at 0 with data
		// offset 500 puts the first sample at 500 and the next at 500 plus the first sample's
		// size.
		if (dataOffset >= 0 && moofStart >= 0)
			sampleOffset = moofStart + dataOffset;
		for (Sample sample : chunk.samples)
		{
			sample.offset = sampleOffset;
			sampleOffset += sample.size;
		}
		// With no mdat, or with samples that run past the data, every sample is dropped. Callers
		// then see an empty chunk instead of reading out of bounds.
		if (mdatPayload < 0 || sampleOffset > data.length)
			chunk.samples.clear();

		return chunk;
	}

	// returns the trun's data offset, or -1
	private static int parseMoof(ParsedChunk chunk, byte[] data, int pos, int end)
	{
		int dataOffset = -1;
		while (pos < end)
		{
			int size = boxSize(data, pos, end);
			if (size == 0)
				break;
			String type = boxType(data, pos);
			if (DvrChunkCreator.UUID_ATOM.equals(type))
			{
				// A uuid payload starts with its guid, and size - 8 is the payload length.
				if (hasGuid(data, pos + 8, size - 8, DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES))
					chunk.header = parseDvrHeaderData(data, pos + 8, size - 8);
				else if (hasGuid(data, pos + 8, size - 8, DvrChunkCreator.CODEC_INFO_GUID_BYTES))
					chunk.codecInfo = parseCodecInfoData(data, pos + 8, size - 8);
			}
			else if ("traf".equals(type))
				dataOffset = parseTraf(chunk, data, pos + 8, pos + size);
			pos += size;
		}
		return dataOffset;
	}

	private static int parseTraf(ParsedChunk chunk, byte[] data, int pos, int end)
	{
		int dataOffset = -1;
		byte[] dependencies = null;
		while (pos < end)
		{
			int size = boxSize(data, pos, end);
			if (size == 0)
				break;
			String type = boxType(data, pos);
			if ("trun".equals(type))
				dataOffset = parseTrun(chunk, data, pos + 8, pos + size);
			else if ("sdtp".equals(type) && size > 12)
			{
				dependencies = new byte[size - 12];
				System.arraycopy(data, pos + 12, dependencies, 0, dependencies.length);
			}
			pos += size;
		}

		// Applied after the loop, so it does not matter whether sdtp comes before or after trun.
		// Extra bytes are ignored, and samples without a byte keep -1.
		if (dependencies != null)
		{
			for (int i = 0; i < chunk.samples.size() && i < dependencies.length; i++)
				chunk.samples.get(i).dependency = dependencies[i] & 0xff;
		}
		return dataOffset;
	}

	private static int parseTrun(ParsedChunk chunk, byte[] data, int pos, int end)
	{
		// The 24-bit flags follow the version byte.
		int flags = BufferUtils.byteArrayToInt(data, pos + 1, 3);
		pos += 4;
		int count = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;
		// Each trun overwrites these, so the last one wins.
		chunk.trunFlags = flags;

		int dataOffset = -1;
		if ((flags & TRUN_DATA_OFFSET) != 0)
		{
			dataOffset = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		if ((flags & TRUN_FIRST_FLAGS) != 0)
		{
			chunk.firstSampleFlags = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}

		// Stops at the end of the box even when count promises more samples.
		for (int i = 0; i < count && pos < end; i++)
		{
			Sample sample = new Sample();
			if ((flags & TRUN_DURATION) != 0)
			{
				sample.duration = BufferUtils.byteArrayToLong(data, pos, 4);
				pos += 4;
			}
			if ((flags & TRUN_SIZE) != 0)
			{
				sample.size = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;
			}
			if ((flags & TRUN_FLAGS) != 0)
			{
				sample.flags = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;
			}
			if ((flags & TRUN_CTTS) != 0)
			{
				sample.ctts = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;
			}
			chunk.samples.add(sample);
		}
		return dataOffset;
	}

	public UUIDDvrHeaderData extractHeaderInfo(DvrChunk chunk)
	{
		if (chunk == null)
			return null;
		// Parses the whole chunk just to return its header atom; the result is null when the chunk
		// has no readable header.
		ParsedChunk parsed = parse(chunk.getBytes());
		return parsed == null ? null : parsed.header;
	}

	/**
	 * The media samples of the chunk, without FLV headers.
	 */
	public static List<byte[]> rawPacketsFromDvrChunk(DvrChunk chunk)
	{
		List<byte[]> packets = new ArrayList<byte[]>();
		if (chunk == null)
			return packets;

		byte[] data = chunk.getBytes();
		ParsedChunk parsed = parse(data);
		if (parsed == null)
			return packets;

		for (Sample sample : parsed.samples)
		{
			// The offsets are within bounds because parse() drops all samples when the last one
			// would run past the data.
			byte[] payload = new byte[sample.size];
			System.arraycopy(data, sample.offset, payload, 0, sample.size);
			packets.add(payload);
		}
		return packets;
	}

	public static List<AMFPacket> createAMFPacketsFromAVChunk(DvrChunk chunk, long timecodeOffset)
	{
		return createAMFPackets(chunk, timecodeOffset, false);
	}

	public static List<AMFPacket> createAMFPacketsFromDataChunk(DvrChunk chunk, long timecodeOffset)
	{
		return createAMFPackets(chunk, timecodeOffset, true);
	}

	private static List<AMFPacket> createAMFPackets(DvrChunk chunk, long timecodeOffset, boolean isData)
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		if (chunk == null)
			return packets;

		byte[] data = chunk.getBytes();
		ParsedChunk parsed = parse(data);
		if (parsed == null || parsed.samples.isEmpty())
			return packets;

		// Data chunks keep type 18 and get no tag prefix.
		int type = 18;
		int codec = -1;
		if (!isData)
		{
			// The codec info atom takes precedence over the chunk's own media info. Audio/video
			// chunks with neither give no packets.
			if (parsed.codecInfo != null && (parsed.codecInfo.type == 8 || parsed.codecInfo.type == 9))
			{
				type = parsed.codecInfo.type;
				codec = parsed.codecInfo.codec;
			}
			else if (chunk.getMediaInfoVideo() != null)
			{
				type = 9;
				codec = chunk.getMediaInfoVideo().getCodecId();
			}
			else if (chunk.getMediaInfoAudio() != null)
			{
				type = 8;
				codec = chunk.getMediaInfoAudio().getCodecId();
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).warn("DvrChunkToAMFPacketParser.createAMFPackets: chunk has no codec: " + chunk);
				return packets;
			}
		}

		// The audio info for the rate and channel bits comes from the chunk first and from the
		// codec info atom second.
		MediaCodecInfoAudio audioInfo = chunk.getMediaInfoAudio();
		if (audioInfo == null && parsed.codecInfo != null && parsed.codecInfo.codecInfo instanceof MediaCodecInfoAudio)
			audioInfo = (MediaCodecInfoAudio)parsed.codecInfo.codecInfo;

		// The header's DVR start takes precedence over the chunk's own start.
		long startTime = parsed.header != null ? parsed.header.dvrStart : chunk.getDvrStart();
		long elapsed = 0; // 100 ns

		for (Sample sample : parsed.samples)
		{
			byte[] prefix;
			if (type == 9)
				prefix = videoTagHeader(codec, sample.isKey(), (int)(sample.ctts / 10000L));
			else if (type == 8)
				prefix = audioTagHeader(codec, audioInfo);
			else
				prefix = new byte[0];

			byte[] body = new byte[prefix.length + sample.size];
			System.arraycopy(prefix, 0, body, 0, prefix.length);
			System.arraycopy(data, sample.offset, body, prefix.length, sample.size);

			AMFPacket packet = new AMFPacket();
			packet.setType(type);
			packet.setDataBuffer(body);
			// Elapsed time is summed in 100 ns units and divided only here, so rounding does not
			// build up. Example: with 40 ms samples (400000 each), the third packet gets startTime
			// + 80 + timecodeOffset.
			packet.setAbsTimecode(startTime + elapsed / 10000L + timecodeOffset);
			// The packet's timecode is the sample's own duration in ms.
			packet.setTimecode(sample.duration / 10000L);
			packets.add(packet);

			elapsed += sample.duration;
		}

		return packets;
	}

	// frame type (1 key, 2 inter) and codec, packet type 1 (NAL units), composition offset in ms
	private static byte[] videoTagHeader(int codec, boolean isKey, int compositionOffset)
	{
		byte[] header = new byte[5];
		// High nibble is the frame type, low nibble the codec; for example codec 7 gives 0x17 for
		// a key frame and 0x27 otherwise.
		header[0] = (byte)(((isKey ? 1 : 2) << 4) | (codec & 0x0f));
		header[1] = 1;
		// Only the low 24 bits of the offset are kept, so a negative offset keeps its
		// two's-complement form in 3 bytes.
		BufferUtils.intToByteArray(compositionOffset & 0xffffff, header, 2, 3);
		return header;
	}

	// sound format, rate, size and channels; AAC adds its packet type 1 (raw)
	private static byte[] audioTagHeader(int codec, MediaCodecInfoAudio audioInfo)
	{
		// These defaults are always used for codec 10, and also used when there is no audio info.
		int rateIndex = 3;
		int channels = 2;
		if (codec != 10 && audioInfo != null)
		{
			int frequency = audioInfo.getAudioSampleFrequency();
			// Example: 22050 Hz gives index 2, while 44100 Hz keeps 3. A frequency of 0 or less
			// keeps the default.
			if (frequency > 0 && frequency <= 5512)
				rateIndex = 0;
			else if (frequency > 0 && frequency <= 11025)
				rateIndex = 1;
			else if (frequency > 0 && frequency <= 22050)
				rateIndex = 2;
			if (audioInfo.getAudioChannels() == 1)
				channels = 1;
		}

		// Bit 1 is always set (16-bit samples). Example: codec 2, index 3, stereo gives 0x20 |
		// 0x0C | 0x02 | 0x01 = 0x2F; codec 10 gives 0xAF.
		int flags = ((codec & 0x0f) << 4) | (rateIndex << 2) | (1 << 1) | (channels == 2 ? 1 : 0);
		if (codec == 10)
			return new byte[] {(byte)flags, 1};
		return new byte[] {(byte)flags};
	}

	/**
	 * Chunks before header version 3 kept the codec configuration packets among their samples: they come
	 * first and last no time (they share the time of the first frame). They are removed from the chunk.
	 */
	public static void stripCodecConfigPackets(DvrChunk chunk)
	{
		if (chunk == null || chunk.getBytes() == null)
			return;

		byte[] data = chunk.getBytes();
		ParsedChunk parsed = parse(data);
		// With fewer than two samples there is nothing to strip.
		if (parsed == null || parsed.samples.size() < 2)
			return;

		int strip = 0;
		// Counts the leading zero-duration samples but always keeps the last one. Example:
		// durations 0, 0, 400000 give strip = 2.
		while (strip < parsed.samples.size() - 1 && parsed.samples.get(strip).duration == 0)
			strip++;
		if (strip == 0)
			return;

		List<Sample> kept = parsed.samples.subList(strip, parsed.samples.size());
		try
		{
			chunk.setBytes(rewrite(data, parsed, kept));
		}
		catch (IOException e)
		{
			// On failure the chunk keeps its old bytes.
			WMSLoggerFactory.getLogger(logClass).error("DvrChunkToAMFPacketParser.stripCodecConfigPackets: " + e.toString());
		}
	}

	// the chunk with only the kept samples: trun, sdtp and mdat rewritten, box sizes updated
	private static byte[] rewrite(byte[] data, ParsedChunk parsed, List<Sample> kept) throws IOException
	{
		// The kept samples' bytes, joined in order, form the new mdat payload.
		ByteArrayOutputStream mdatPayload = new ByteArrayOutputStream();
		for (Sample sample : kept)
			mdatPayload.write(data, sample.offset, sample.size);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int pos = 0;
		while (pos < data.length)
		{
			int size = boxSize(data, pos, data.length);
			if (size == 0)
			{
				// Trailing bytes that do not form a box are copied unchanged.
				out.write(data, pos, data.length - pos);
				break;
			}
			String type = boxType(data, pos);
			// The moof is rebuilt and the mdat replaced, while other top-level boxes are copied
			// byte for byte.
			if ("moof".equals(type))
				writeBox(out, type, rewriteContainer(data, pos + 8, pos + size, parsed, kept));
			else if ("mdat".equals(type))
				writeBox(out, type, mdatPayload.toByteArray());
			else
				out.write(data, pos, size);
			pos += size;
		}
		return out.toByteArray();
	}

	private static byte[] rewriteContainer(byte[] data, int pos, int end, ParsedChunk parsed, List<Sample> kept) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		while (pos < end)
		{
			int size = boxSize(data, pos, end);
			if (size == 0)
				break;
			String type = boxType(data, pos);
			if ("traf".equals(type))
				writeBox(out, type, rewriteContainer(data, pos + 8, pos + size, parsed, kept));
			else if ("trun".equals(type))
				writeBox(out, type, rewriteTrun(data, pos + 8, parsed, kept));
			else if ("sdtp".equals(type))
			{
				ByteArrayOutputStream sdtp = new ByteArrayOutputStream();
				// Keeps the original sdtp version and flags.
				sdtp.write(data, pos + 8, 4);
				for (Sample sample : kept)
					sdtp.write(sample.dependency < 0 ? 0 : sample.dependency);
				writeBox(out, type, sdtp.toByteArray());
			}
			else
				out.write(data, pos, size);
			pos += size;
		}
		return out.toByteArray();
	}

	private static byte[] rewriteTrun(byte[] data, int pos, ParsedChunk parsed, List<Sample> kept) throws IOException
	{
		int flags = parsed.trunFlags;
		ByteArrayOutputStream trun = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(trun);
		// the data offset is dropped: the samples start the mdat
		out.writeInt(((data[pos] & 0xff) << 24) | (flags & ~TRUN_DATA_OFFSET));
		out.writeInt(kept.size());
		// The first-sample flags are copied unchanged even though the original first sample may
		// have been stripped.
		if ((flags & TRUN_FIRST_FLAGS) != 0)
			out.writeInt(parsed.firstSampleFlags);
		for (Sample sample : kept)
		{
			if ((flags & TRUN_DURATION) != 0)
				out.writeInt((int)sample.duration);
			if ((flags & TRUN_SIZE) != 0)
				out.writeInt(sample.size);
			if ((flags & TRUN_FLAGS) != 0)
				out.writeInt(sample.flags);
			if ((flags & TRUN_CTTS) != 0)
				out.writeInt((int)sample.ctts);
		}
		out.flush();
		return trun.toByteArray();
	}

	private static void writeBox(ByteArrayOutputStream out, String type, byte[] payload) throws IOException
	{
		DataOutputStream dos = new DataOutputStream(out);
		// The size includes the 8-byte header. writeBytes writes the low byte of each char of the
		// type.
		dos.writeInt(payload.length + 8);
		dos.writeBytes(type);
		dos.write(payload);
		dos.flush();
	}
}
