/*
 * Callers first get the PAT and PMT from getTSHeader, which also picks the PID that carries the
 * PCR. After that, each media call builds elementary stream bytes, wraps them with buildPES and,
 * for TS output, cuts them with packetizePES into 188-byte packets numbered from per-PID
 * continuity counters. Those counters, and the SPS, PPS and AAC settings taken from codec config
 * packets, live on the instance, so one instance must serve one output stream in order. Packed
 * audio calls skip PES and TS framing and return bare frames or ID3 tags, leaving the counters
 * untouched.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns FLV style packets (H.264 with length prefixed NAL units, raw AAC, MP3, AC-3, and ID3 metadata)
 * into MPEG-2 transport stream packets (ISO/IEC 13818-1) for HLS, or into packed audio
 * (ADTS/MP3/AC-3 frames with ID3 timestamp tags) for audio only chunks.
 * One instance keeps the continuity counters of one output stream and the H.264 and AAC codec configuration seen in it.
 */
public class CupertinoTSPacketizer
{
	/**
	 * Every TS write below fills whole packets of this size, each starting with the sync byte.
	 */
	public static final int TS_PACKETSIZE = 188;
	public static final int TS_SYNCBYTE = 0x47;

	public static final int PID_PAT = 0x0000;
	/**
	 * PIDs are 13 bits wide and are written as their top five bits under flag or reserved bits,
	 * followed by their low byte.
	 */
	public static final int PID_PMT = 0x1000;
	public static final int PID_VIDEO = 0x0100;
	public static final int PID_AUDIO = 0x0101;
	public static final int PID_ID3 = 0x0102;

	/**
	 * PMT stream types; audioStreamType and getTSHeader choose among them.
	 */
	public static final int STREAMTYPE_MPEG1AUDIO = 0x03;
	public static final int STREAMTYPE_MPEG2AUDIO = 0x04;
	public static final int STREAMTYPE_AAC = 0x0F;
	public static final int STREAMTYPE_METADATA = 0x15;
	public static final int STREAMTYPE_H264 = 0x1B;
	public static final int STREAMTYPE_AC3 = 0x81;
	// SAMPLE-AES (Apple MPEG-2 stream encryption format)
	public static final int STREAMTYPE_H264_ENCRYPTED = 0xDB;
	public static final int STREAMTYPE_AAC_ENCRYPTED = 0xCF;
	public static final int STREAMTYPE_AC3_ENCRYPTED = 0xC1;

	/**
	 * PES stream ids: AC-3 and ID3 use private_stream_1, while other audio and video use their own
	 * ids.
	 */
	public static final int STREAMID_VIDEO = 0xE0;
	public static final int STREAMID_AUDIO = 0xC0;
	public static final int STREAMID_PRIVATE1 = 0xBD;

	/**
	 * Owner strings of the PRIV frames that getAudioID3TagHeader writes.
	 */
	public static final String ID3_TIMESTAMP_OWNER = "com.apple.streaming.transportStreamTimestamp";
	public static final String ID3_AUDIODESCRIPTION_OWNER = "com.apple.streaming.audioDescription";

	// PCR runs this far (90kHz, 0.7s) ahead of the decode times it goes with
	private static final long PCR_DELAY = 63000L;
	/**
	 * Keeps the low 33 bits, the width of the PTS, DTS and PCR base; 2^33 + 5 masks to 5.
	 */
	private static final long TIMESTAMP_MASK = 0x1FFFFFFFFL;

	/**
	 * The position in this array is the sampling frequency index used by ADTS headers and
	 * AudioSpecificConfig, so the order must stay as it is; 44100 sits at index 4.
	 */
	private static final int[] AAC_SAMPLERATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
	/**
	 * An access unit delimiter NAL unit, written at the head of every video access unit in place
	 * of any delimiter the input carried.
	 */
	private static final byte[] AUD_NALUNIT = {0x09, (byte)0xF0};
	/**
	 * The four-byte Annex B start code, written before each NAL unit in place of its length
	 * prefix.
	 */
	private static final byte[] STARTCODE = {0x00, 0x00, 0x00, 0x01};

	private static final int[] CRC_TABLE = new int[256];
	/**
	 * Each entry is its byte value shifted left eight times through the polynomial 0x04C11DB7,
	 * most significant bit first.
	 */
	static
	{
		for (int i = 0; i < 256; i++)
		{
			int crc = i << 24;
			for (int j = 0; j < 8; j++)
				crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : (crc << 1);
			CRC_TABLE[i] = crc;
		}
	}

	/**
	 * Four-bit continuity counters, one per PID, kept across calls and chunks until resetCounters;
	 * getTSHeader advances the PAT and PMT counters and packetizePES advances the others.
	 */
	private int ccPAT = 0;
	private int ccPMT = 0;
	private int ccVideo = 0;
	private int ccAudio = 0;
	private int ccID3 = 0;
	/**
	 * Set by getTSHeader; until then the video PID carries the PCR.
	 */
	private int pcrPID = PID_VIDEO;

	private boolean forceH264BaselineProfile = false;
	/**
	 * A value from 1 to 4 replaces the ADTS profile taken from the stream configuration; any other
	 * value, such as the default -1, leaves that profile alone.
	 */
	private int forceAACProfile = -1;
	/**
	 * When on, getTSHeader adds the ID3 metadata descriptors and the ID3 stream to the PMT.
	 */
	private boolean enableDataEvents = true;
	private ICupertinoEncryptor encryptor = null;

	// H.264 configuration from the last AVCDecoderConfigurationRecord
	private List<byte[]> spsList = new ArrayList<byte[]>();
	private List<byte[]> ppsList = new ArrayList<byte[]>();
	/**
	 * Size in bytes of each NAL unit length prefix in video packets; 4 until a configuration
	 * record says otherwise.
	 */
	private int nalUnitLen = 4;

	// AAC configuration from the last AudioSpecificConfig (-1: not known)
	private int aacObjectType = -1;
	private int aacSampleRateIndex = -1;
	private int aacChannels = -1;

	/**
	 * Only the packet numbering restarts at 0; the codec configuration and the PCR PID stay.
	 */
	public void resetCounters()
	{
		ccPAT = 0;
		ccPMT = 0;
		ccVideo = 0;
		ccAudio = 0;
		ccID3 = 0;
	}

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		this.forceH264BaselineProfile = forceH264BaselineProfile;
	}

	public void setForceAACProfile(int forceAACProfile)
	{
		this.forceAACProfile = forceAACProfile;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	// a sample encryptor (SAMPLE-AES) encrypts the NAL units and audio frames; null: clear
	public void setEncryptor(ICupertinoEncryptor encryptor)
	{
		this.encryptor = encryptor;
	}

	////////////////////////////////////////////////////////////
	// program tables

	// PAT and PMT; videoCodecId 7 (H.264) adds a video stream, audioCodecId 10/2/1 (AAC/MP3/AC-3) an audio stream
	public byte[] getTSHeader(int videoCodecId, MediaCodecInfoVideo codecInfoVideo, int audioCodecId, MediaCodecInfoAudio codecInfoAudio, boolean enableEncryption)
	{
		// Only codec 7 (H.264) counts as video; audio counts when audioStreamType knows the codec.
		boolean hasVideo = (videoCodecId == 7);
		int audioStreamType = audioStreamType(audioCodecId, codecInfoAudio, enableEncryption);
		boolean hasAudio = audioStreamType > 0;
		// Video carries the PCR when present. AAC alone moves it to PID_AUDIO, and a stream with
		// neither video nor audio keeps PID_VIDEO.
		pcrPID = hasVideo || !hasAudio ? PID_VIDEO : PID_AUDIO;

		// The PAT fills the first 188 bytes and the PMT the second 188.
		byte[] ret = new byte[TS_PACKETSIZE * 2];

		// PAT: program 1 on the PMT PID
		byte[] pat = new byte[9];
		pat[0] = 0x00;
		pat[1] = 0x01;
		pat[2] = (byte)0xC1;
		pat[3] = 0x00;
		pat[4] = 0x00;
		pat[5] = 0x00;
		pat[6] = 0x01;
		// PMT PID 0x1000 is written as 0xF0 0x00: three reserved one bits over its top five bits,
		// then its low byte.
		pat[7] = (byte)(0xE0 | ((PID_PMT >> 8) & 0x1F));
		pat[8] = (byte)(PID_PMT & 0xFF);
		writePSIPacket(ret, 0, PID_PAT, ccPAT, 0x00, pat);
		// Each header call advances both table counters by one, wrapping after 15.
		ccPAT = (ccPAT + 1) & 0x0F;

		ByteArrayOutputStream pmt = new ByteArrayOutputStream();
		pmt.write(0x00);
		pmt.write(0x01);
		pmt.write(0xC1);
		pmt.write(0x00);
		pmt.write(0x00);
		// PCR_PID field, in the same 13-bit form as the PID in the PAT.
		pmt.write(0xE0 | ((pcrPID >> 8) & 0x1F));
		pmt.write(pcrPID & 0xFF);

		// Program info holds the metadata pointer descriptor only when data events are on; its
		// 12-bit length follows under four reserved one bits.
		byte[] programInfo = enableDataEvents ? metadataPointerDescriptor() : new byte[0];
		pmt.write(0xF0 | ((programInfo.length >> 8) & 0x0F));
		pmt.write(programInfo.length & 0xFF);
		pmt.write(programInfo, 0, programInfo.length);

		if (hasVideo)
		{
			// With encryption, the video entry gets the encrypted stream type and a private data
			// indicator that carries a four-character code.
			byte[] esInfo = enableEncryption ? privateDataIndicator("zavc") : new byte[0];
			writeESEntry(pmt, enableEncryption ? STREAMTYPE_H264_ENCRYPTED : STREAMTYPE_H264, PID_VIDEO, esInfo);
		}
		if (hasAudio)
		{
			byte[] esInfo = new byte[0];
			// Only AAC and AC-3 get an audio setup descriptor; MP3 has no encrypted stream type in
			// audioStreamType.
			if (enableEncryption && (audioCodecId == 10 || audioCodecId == 1))
			{
				byte[] setup = getAudioSetupInfo(audioCodecId, codecInfoAudio);
				ByteArrayOutputStream desc = new ByteArrayOutputStream();
				byte[] indicator = privateDataIndicator(audioCodecId == 10 ? "aacd" : "ac3d");
				desc.write(indicator, 0, indicator.length);
				// A descriptor with tag 5 whose length covers the four 'apad' bytes plus the setup
				// information.
				desc.write(0x05);
				desc.write(4 + setup.length);
				desc.write('a');
				desc.write('p');
				desc.write('a');
				desc.write('d');
				desc.write(setup, 0, setup.length);
				esInfo = desc.toByteArray();
			}
			writeESEntry(pmt, audioStreamType, PID_AUDIO, esInfo);
		}
		// The ID3 stream entry is added only when data events are on, matching the program info
		// above.
		if (enableDataEvents)
			writeESEntry(pmt, STREAMTYPE_METADATA, PID_ID3, metadataDescriptor());

		// Table id 0x02 marks the PMT, as 0x00 marked the PAT.
		writePSIPacket(ret, TS_PACKETSIZE, PID_PMT, ccPMT, 0x02, pmt.toByteArray());
		ccPMT = (ccPMT + 1) & 0x0F;

		return ret;
	}

	/**
	 * Returns the PMT stream type for an FLV audio codec id, or -1 for codecs it does not list,
	 * which leaves audio out of the tables.
	 */
	private static int audioStreamType(int audioCodecId, MediaCodecInfoAudio codecInfoAudio, boolean enableEncryption)
	{
		switch (audioCodecId)
		{
			case 10:
				return enableEncryption ? STREAMTYPE_AAC_ENCRYPTED : STREAMTYPE_AAC;
			case 1:
				return enableEncryption ? STREAMTYPE_AC3_ENCRYPTED : STREAMTYPE_AC3;
			case 2:
				// MPEG-2 audio (half sample rates) has its own stream type
				if (codecInfoAudio != null && codecInfoAudio.getAudioSampleFrequency() > 0 && codecInfoAudio.getAudioSampleFrequency() < 32000)
					return STREAMTYPE_MPEG2AUDIO;
				// 22050 Hz gives the MPEG-2 type; 44100 Hz, or an unknown rate of 0, gives the
				// MPEG-1 type.
				return STREAMTYPE_MPEG1AUDIO;
		}
		return -1;
	}

	/**
	 * Appends one PMT entry: the type, the PID in 13 bits, a 12-bit ES info length and then the
	 * info; only the low 12 bits of the length are written.
	 */
	private static void writeESEntry(ByteArrayOutputStream out, int streamType, int pid, byte[] esInfo)
	{
		out.write(streamType);
		out.write(0xE0 | ((pid >> 8) & 0x1F));
		out.write(pid & 0xFF);
		out.write(0xF0 | ((esInfo.length >> 8) & 0x0F));
		out.write(esInfo.length & 0xFF);
		out.write(esInfo, 0, esInfo.length);
	}

	/**
	 * Descriptor tag 0x0F with length 4, then the code's four characters as single bytes, so the
	 * string needs at least four characters.
	 */
	private static byte[] privateDataIndicator(String fourCC)
	{
		byte[] ret = new byte[6];
		ret[0] = 0x0F;
		ret[1] = 4;
		for (int i = 0; i < 4; i++)
			ret[2 + i] = (byte)fourCC.charAt(i);
		return ret;
	}

	// metadata_pointer_descriptor (program info) for ID3 timed metadata
	private static byte[] metadataPointerDescriptor()
	{
		return new byte[] {0x25, 0x0F, (byte)0xFF, (byte)0xFF, 'I', 'D', '3', ' ', (byte)0xFF, 'I', 'D', '3', ' ', 0x00, 0x1F, 0x00, 0x01};
	}

	// metadata_descriptor (ES info of the ID3 stream)
	private static byte[] metadataDescriptor()
	{
		return new byte[] {0x26, 0x0D, (byte)0xFF, (byte)0xFF, 'I', 'D', '3', ' ', (byte)0xFF, 'I', 'D', '3', ' ', 0x00, 0x0F};
	}

	// one PSI section (table id, section_length, body, CRC-32) in one TS packet, stuffed with 0xFF
	private static void writePSIPacket(byte[] dest, int destOffset, int pid, int cc, int tableId, byte[] body)
	{
		int pos = destOffset;
		// The header sets payload_unit_start and payload-only, and a pointer field of 0 puts the
		// section right after it.
		dest[pos++] = (byte)TS_SYNCBYTE;
		dest[pos++] = (byte)(0x40 | ((pid >> 8) & 0x1F));
		dest[pos++] = (byte)(pid & 0xFF);
		dest[pos++] = (byte)(0x10 | (cc & 0x0F));
		dest[pos++] = 0x00; // pointer_field

		int sectionStart = pos;
		// section_length counts the body plus the CRC: a 9-byte PAT body gives 13, and 21 of the
		// 188 bytes are used before stuffing. The body must not exceed 176 bytes, since a single
		// packet holds the whole section.
		int sectionLength = body.length + 4;
		dest[pos++] = (byte)tableId;
		dest[pos++] = (byte)(0xB0 | ((sectionLength >> 8) & 0x0F));
		dest[pos++] = (byte)(sectionLength & 0xFF);
		System.arraycopy(body, 0, dest, pos, body.length);
		pos += body.length;

		// The CRC covers the section from the table id through the body.
		int crc = crc32(dest, sectionStart, pos - sectionStart);
		dest[pos++] = (byte)((crc >> 24) & 0xFF);
		dest[pos++] = (byte)((crc >> 16) & 0xFF);
		dest[pos++] = (byte)((crc >> 8) & 0xFF);
		dest[pos++] = (byte)(crc & 0xFF);

		while (pos < destOffset + TS_PACKETSIZE)
			dest[pos++] = (byte)0xFF;
	}

	// CRC-32/MPEG-2 of PSI sections
	public static int crc32(byte[] data, int offset, int len)
	{
		// Starts at all ones, runs the bytes through CRC_TABLE most significant bit first, and
		// applies no final inversion, so a section followed by its own CRC gives 0.
		int crc = 0xFFFFFFFF;
		for (int i = 0; i < len; i++)
			crc = (crc << 8) ^ CRC_TABLE[((crc >>> 24) ^ data[offset + i]) & 0xFF];
		return crc;
	}

	////////////////////////////////////////////////////////////
	// video

	// reads the SPS, PPS and NAL unit length size from an AVC sequence header packet
	public void videoCodecConfigIngest(AMFPacket packet)
	{
		// Bytes 0 to 4 are the FLV video tag header and the configuration record starts at byte 5,
		// so 11 bytes is the least that reaches the SPS count at byte 10.
		if (packet == null || packet.getSize() < 11)
			return;
		byte[] data = packet.getData();
		int end = packet.getSize();
		try
		{
			int pos = 5;
			List<byte[]> newSPS = new ArrayList<byte[]>();
			List<byte[]> newPPS = new ArrayList<byte[]>();
			// lengthSizeMinusOne sits in the low two bits of record byte 4, so 0xFF gives 4-byte
			// NAL lengths and 0xFC gives 1-byte lengths.
			int newNalUnitLen = (data[pos + 4] & 0x03) + 1;
			pos += 5;
			// Only the low five bits of this byte hold the SPS count.
			int numSPS = data[pos++] & 0x1F;
			// The loop stops quietly when no length field is left and keeps the sets read so far,
			// but a set whose bytes run past the packet end abandons the whole packet.
			for (int i = 0; i < numSPS && pos + 2 <= end; i++)
			{
				int len = ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
				pos += 2;
				if (pos + len > end)
					return;
				byte[] sps = new byte[len];
				System.arraycopy(data, pos, sps, 0, len);
				newSPS.add(sps);
				pos += len;
			}
			// A record that ends right after the SPS list gives no PPS.
			int numPPS = pos < end ? (data[pos++] & 0xFF) : 0;
			for (int i = 0; i < numPPS && pos + 2 <= end; i++)
			{
				int len = ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
				pos += 2;
				if (pos + len > end)
					return;
				byte[] pps = new byte[len];
				System.arraycopy(data, pos, pps, 0, len);
				newPPS.add(pps);
				pos += len;
			}
			// The new settings replace the old ones only here, after a full parse; any early
			// return or exception leaves the previous configuration in use.
			spsList = newSPS;
			ppsList = newPPS;
			nalUnitLen = newNalUnitLen;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoTSPacketizer.class).warn("CupertinoTSPacketizer.videoCodecConfigIngest: " + e.toString());
		}
	}

	// one H.264 access unit as a PES on the video PID: AUD, SPS/PPS before key frames, NAL units with start codes
	public byte[] videoPacketToTS(CupertinoPacketHolder holder)
	{
		AMFPacket packet = holder.getPacket();
		// Five header bytes come before the first NAL length, so a packet of five bytes or fewer
		// has no data.
		if (packet == null || packet.getSize() <= 5)
			return null;
		byte[] data = packet.getData();
		int size = packet.getSize();
		// Only H.264 NAL unit packets (byte 1 equal to 1) are packetized; sequence headers and
		// other codecs give null.
		if (FLVUtils.getVideoCodec(data[0]) != 7 || data[1] != 1)
			return null;

		// Either the holder's key flag or the FLV frame type can mark a key frame.
		boolean isKey = holder.isKey() || FLVUtils.isVideoKeyFrame(packet);
		// The composition time offset is 24 signed bits, sign-extended here: bytes FF FF 9C give
		// -100.
		int cts = ((data[2] & 0xFF) << 16) | ((data[3] & 0xFF) << 8) | (data[4] & 0xFF);
		if ((cts & 0x800000) != 0)
			cts |= 0xFF000000;

		// the NAL units of the access unit
		List<int[]> nalUnits = new ArrayList<int[]>();
		boolean hasParameterSets = false;
		int pos = 5;
		// Walks the length-prefixed NAL units; a zero or negative length, or one that runs past
		// the packet end, stops the walk and drops the rest.
		while (pos + nalUnitLen <= size)
		{
			int len = 0;
			for (int i = 0; i < nalUnitLen; i++)
				len = (len << 8) | (data[pos + i] & 0xFF);
			pos += nalUnitLen;
			if (len <= 0 || pos + len > size)
				break;
			int nalType = data[pos] & 0x1F;
			if (nalType == 7 || nalType == 8)
				hasParameterSets = true;
			// Delimiters in the input are dropped, because one is always written first.
			if (nalType != 9)
				nalUnits.add(new int[] {pos, len});
			pos += len;
		}
		// Null if no usable NAL unit was found; a packet holding only delimiters counts as empty.
		if (nalUnits.size() == 0)
			return null;

		ByteArrayOutputStream es = new ByteArrayOutputStream(size + 64);
		es.write(STARTCODE, 0, STARTCODE.length);
		es.write(AUD_NALUNIT, 0, AUD_NALUNIT.length);
		// A key frame without its own SPS or PPS gets the last ingested ones ahead of its units;
		// if none were ingested, nothing is inserted.
		if (isKey && !hasParameterSets)
		{
			for (byte[] sps : spsList)
				writeNALUnit(es, sps, 0, sps.length, true);
			for (byte[] pps : ppsList)
				writeNALUnit(es, pps, 0, pps.length, false);
		}
		for (int[] nal : nalUnits)
		{
			int nalType = data[nal[0]] & 0x1F;
			// Inline SPS units also go through the baseline override.
			if (nalType == 7)
				writeNALUnit(es, data, nal[0], nal[1], true);
			else if (encryptor != null && (nalType == 1 || nalType == 5))
			{
				// Only slice units (types 1 and 5) go through the sample encryptor; a null result
				// writes the unit in the clear.
				byte[] enc = encryptor.encryptVideoNALUnit(data, nal[0], nal[1]);
				if (enc != null)
					writeNALUnit(es, enc, 0, enc.length, false);
				else
					writeNALUnit(es, data, nal[0], nal[1], false);
			}
			else
				writeNALUnit(es, data, nal[0], nal[1], false);
		}

		long dts = holder.getTimecode90();
		// PTS adds the offset times 90 to the 90 kHz DTS: DTS 900000 with offset 40 gives PTS
		// 903600.
		long pts = dts + (cts * 90L);
		byte[] esBytes = es.toByteArray();
		// Video passes false, so its PES length field is always written as 0.
		byte[] pes = buildPES(STREAMID_VIDEO, pts, dts, esBytes, 0, esBytes.length, false);
		// Key frames set the random access flag in the first TS packet; the DTS feeds the PCR when
		// video is the PCR PID.
		return packetizePES(PID_VIDEO, pes, isKey, dts);
	}

	private void writeNALUnit(ByteArrayOutputStream es, byte[] buf, int offset, int len, boolean isSPS)
	{
		es.write(STARTCODE, 0, STARTCODE.length);
		// Baseline forcing overwrites the profile byte with 66 and keeps every other byte, so SPS
		// 67 64 00 1F becomes 67 42 00 1F; it applies only to SPS units of at least two bytes.
		if (isSPS && forceH264BaselineProfile && len > 1)
		{
			// profile_idc follows the NAL header
			es.write(buf[offset]);
			es.write(66);
			es.write(buf, offset + 2, len - 2);
		}
		else
			es.write(buf, offset, len);
	}

	////////////////////////////////////////////////////////////
	// audio

	// the audio frames of a packet group as one PES on the audio PID
	public byte[] audioPacketsToTS(List<CupertinoPacketHolder> holders)
	{
		AudioFrames frames = collectAudioFrames(holders);
		if (frames == null)
			return null;
		// The stream id follows the codec of the first accepted frame, with private_stream_1 for
		// AC-3.
		int streamId = frames.codec == 1 ? STREAMID_PRIVATE1 : STREAMID_AUDIO;
		// Audio PES get a bounded length and a PTS only, since PTS equals DTS here.
		byte[] pes = buildPES(streamId, frames.timecode90, frames.timecode90, frames.data, 0, frames.data.length, true);
		// Every audio PES is flagged as a random access point and, when audio is the PCR PID,
		// carries a PCR.
		return packetizePES(PID_AUDIO, pes, true, frames.timecode90);
	}

	// packed audio: ADTS frames
	public byte[] audioPacketsToAAC(List<CupertinoPacketHolder> holders)
	{
		AudioFrames frames = collectAudioFrames(holders);
		// Returns bare frames with no PES or TS framing, so no counter moves and the chunk's ID3
		// header carries the time.
		return frames == null ? null : frames.data;
	}

	// packed audio: MPEG audio frames
	public byte[] audioPacketsToMP3(List<CupertinoPacketHolder> holders)
	{
		AudioFrames frames = collectAudioFrames(holders);
		// Returns the same collected frames as the AAC call; the codec comes from each packet, not
		// from which method was called.
		return frames == null ? null : frames.data;
	}

	// packed audio: AC-3 frames
	public byte[] audioPacketsToAC3(List<CupertinoPacketHolder> holders)
	{
		AudioFrames frames = collectAudioFrames(holders);
		return frames == null ? null : frames.data;
	}

	/**
	 * Result of collectAudioFrames; timecode90 stays -1 until a frame is accepted.
	 */
	class AudioFrames
	{
		byte[] data = null;
		long timecode90 = -1;
		int codec = -1;
	}

	// the elementary stream bytes of the group's audio frames (codec configs are read, not written) and the time of the first
	private AudioFrames collectAudioFrames(List<CupertinoPacketHolder> holders)
	{
		if (holders == null)
			return null;

		AudioFrames ret = new AudioFrames();
		ByteArrayOutputStream es = new ByteArrayOutputStream();
		for (CupertinoPacketHolder holder : holders)
		{
			AMFPacket packet = holder.getPacket();
			// Packets under two bytes lack the FLV audio tag header plus a first data byte.
			if (packet == null || packet.getSize() < 2)
				continue;
			byte[] data = packet.getData();
			int size = packet.getSize();
			int codec = FLVUtils.getAudioCodec(data[0]);

			if (codec == 10)
			{
				// AACPacketType 0 is a sequence header: it updates the AAC settings and adds no
				// bytes.
				if (data[1] == 0)
				{
					aacConfigIngest(data, 2, size - 2);
					continue;
				}
				// Until a sequence header arrives, the settings come from the holder's codec info.
				if (aacSampleRateIndex < 0)
					aacConfigFromCodecInfo(holder.getCodecInfo());
				int rawLen = size - 2;
				// Frames are dropped while no sample rate is known, because no ADTS header can be
				// built without one.
				if (rawLen <= 0 || aacSampleRateIndex < 0)
					continue;
				byte[] raw = data;
				int rawOffset = 2;
				if (encryptor != null)
				{
					// Only rawLen bytes of the encrypted result are written, so the encryptor must
					// keep the frame length unchanged.
					byte[] enc = encryptor.encryptAudioFrame(10, data, 2, rawLen, 7);
					if (enc != null)
					{
						raw = enc;
						rawOffset = 0;
					}
				}
				// frameLength includes the 7 header bytes, so a 371-byte raw frame gives 378.
				byte[] adts = getADTSHeader(adtsProfile(), aacSampleRateIndex, aacChannels, rawLen + 7);
				es.write(adts, 0, adts.length);
				es.write(raw, rawOffset, rawLen);
			}
			else if (codec == 2)
				es.write(data, 1, size - 1);
			else if (codec == 1)
			{
				// AC-3 frames follow the one-byte tag header, as MP3 frames do above; as with AAC,
				// only size - 1 bytes of an encrypted result are used.
				byte[] frame = data;
				int frameOffset = 1;
				if (encryptor != null)
				{
					byte[] enc = encryptor.encryptAudioFrame(1, data, 1, size - 1, 0);
					if (enc != null)
					{
						frame = enc;
						frameOffset = 0;
					}
				}
				es.write(frame, frameOffset, size - 1);
			}
			else
				continue;

			// Time and codec come from the first accepted frame; later frames of another codec are
			// still appended.
			if (ret.timecode90 < 0)
			{
				ret.timecode90 = holder.getTimecode90();
				ret.codec = codec;
			}
		}

		// Null when no frame was accepted or when all accepted frames were empty.
		if (ret.timecode90 < 0 || es.size() == 0)
			return null;
		ret.data = es.toByteArray();
		return ret;
	}

	/**
	 * Picks the ADTS profile: a forced 1 to 4 wins, stream object types 1 to 4 pass through, and
	 * any other, such as 5 or 29, becomes 2.
	 */
	private int adtsProfile()
	{
		if (forceAACProfile >= 1 && forceAACProfile <= 4)
			return forceAACProfile;
		// HE-AAC (SBR/PS) is signalled as its AAC LC core
		if (aacObjectType < 1 || aacObjectType > 4)
			return 2;
		return aacObjectType;
	}

	// AudioSpecificConfig: object type (5 bits, 31 escapes to 6 more), sampling frequency index (4, 15: 24 bit rate), channel configuration (4)
	private void aacConfigIngest(byte[] buf, int offset, int len)
	{
		if (len < 2)
			return;
		// With bytes 0x12 0x10, the object type is 0x12 >> 3 = 2, bits 5 to 8 give index 4
		// (44100), and bits 9 to 12 give 2 channels.
		int objectType = (buf[offset] & 0xFF) >> 3;
		int bitPos = 5;
		if (objectType == 31)
		{
			objectType = 32 + readBits(buf, offset, bitPos, 6);
			bitPos += 6;
		}
		int sampleRateIndex = readBits(buf, offset, bitPos, 4);
		bitPos += 4;
		if (sampleRateIndex == 15)
		{
			// An explicit rate needs 24 more bits, which are mapped to the nearest table index.
			if (len < 5)
				return;
			sampleRateIndex = sampleRateToIndex(readBits(buf, offset, bitPos, 24));
			bitPos += 24;
		}
		// The settings change only if the channel bits fit within len, so a short config changes
		// nothing.
		if (((bitPos + 4 + 7) >> 3) > len)
			return;
		aacObjectType = objectType;
		aacSampleRateIndex = sampleRateIndex;
		aacChannels = readBits(buf, offset, bitPos, 4);
	}

	/**
	 * Tries the stored config bytes first; if still no rate is known, it uses the info's object
	 * type, sample rate and channel count.
	 */
	private void aacConfigFromCodecInfo(Object codecInfo)
	{
		if (!(codecInfo instanceof MediaCodecInfoAudio))
			return;
		MediaCodecInfoAudio info = (MediaCodecInfoAudio)codecInfo;
		byte[] config = info.getCodecConfig();
		if (config != null && config.length >= 2)
			aacConfigIngest(config, 0, config.length);
		if (aacSampleRateIndex < 0 && info.getAudioSampleFrequency() > 0)
		{
			aacObjectType = info.getAudioObjectType();
			aacSampleRateIndex = sampleRateToIndex(info.getAudioSampleFrequency());
			aacChannels = info.getAudioChannels();
		}
	}

	/**
	 * Reads count bits, most significant first, starting bitPos bits into the byte at offset;
	 * callers must make sure those bytes exist.
	 */
	private static int readBits(byte[] buf, int offset, int bitPos, int count)
	{
		int value = 0;
		for (int i = 0; i < count; i++)
		{
			int bit = bitPos + i;
			value = (value << 1) | (((buf[offset + (bit >> 3)] & 0xFF) >> (7 - (bit & 7))) & 1);
		}
		return value;
	}

	/**
	 * Picks the nearest table rate by absolute difference, and a tie keeps the earlier, higher
	 * rate: 46050 gives index 3 (48000) and 44000 gives index 4.
	 */
	public static int sampleRateToIndex(int sampleRate)
	{
		int best = 4;
		int bestDiff = Integer.MAX_VALUE;
		for (int i = 0; i < AAC_SAMPLERATES.length; i++)
		{
			int diff = Math.abs(AAC_SAMPLERATES[i] - sampleRate);
			if (diff < bestDiff)
			{
				bestDiff = diff;
				best = i;
			}
		}
		return best;
	}

	// 7 byte ADTS header (MPEG-4, no CRC) for a frame of frameLength bytes including the header
	public static byte[] getADTSHeader(int objectType, int sampleRateIndex, int channels, int frameLength)
	{
		// LC (2), index 4, two channels and length 378 give FF F1 50 80 2F 5F FC. The channel
		// count's high bit goes in byte 2 and its low two bits in byte 3. The length fills 13 bits
		// across bytes 3 to 5, so frames must stay under 8192 bytes.
		byte[] ret = new byte[7];
		ret[0] = (byte)0xFF;
		ret[1] = (byte)0xF1;
		ret[2] = (byte)((((objectType - 1) & 0x03) << 6) | ((sampleRateIndex & 0x0F) << 2) | ((channels >> 2) & 0x01));
		ret[3] = (byte)(((channels & 0x03) << 6) | ((frameLength >> 11) & 0x03));
		ret[4] = (byte)((frameLength >> 3) & 0xFF);
		ret[5] = (byte)(((frameLength & 0x07) << 5) | 0x1F);
		ret[6] = (byte)0xFC;
		return ret;
	}

	////////////////////////////////////////////////////////////
	// ID3 metadata

	// an ID3 tag as a PES on the metadata PID
	public byte[] dataPacketsToTS(ID3Frames id3Frames, long timecode90)
	{
		byte[] tag = getID3Tag(id3Frames);
		if (tag == null)
			return null;
		// PTS only with a bounded length; random access is off, and no PCR is written because the
		// ID3 PID is never the PCR PID.
		byte[] pes = buildPES(STREAMID_PRIVATE1, timecode90, timecode90, tag, 0, tag.length, true);
		return packetizePES(PID_ID3, pes, false, timecode90);
	}

	// packed audio carries ID3 tags between its frames as they are
	public byte[] dataPacketsToAAC(ID3Frames id3Frames)
	{
		return getID3Tag(id3Frames);
	}

	public byte[] dataPacketsToMP3(ID3Frames id3Frames)
	{
		return getID3Tag(id3Frames);
	}

	public byte[] dataPacketsToAC3(ID3Frames id3Frames)
	{
		return getID3Tag(id3Frames);
	}

	// an ID3v2.4 tag (header and frames) of the frames
	private static byte[] getID3Tag(ID3Frames id3Frames)
	{
		if (id3Frames == null || id3Frames.isEmpty())
			return null;
		int framesSize = id3Frames.getSize();
		byte[] ret = new byte[10 + framesSize];
		writeID3Header(ret, 0, framesSize);
		// Null if the frames wrote a different byte count than they reported, so the tag never
		// holds unwritten bytes.
		int written = id3Frames.serializeTags(ret, 10);
		if (written != framesSize)
			return null;
		return ret;
	}

	private static void writeID3Header(byte[] buf, int offset, int size)
	{
		buf[offset] = 'I';
		buf[offset + 1] = 'D';
		buf[offset + 2] = '3';
		// Version 4.0 with no flags; the size written excludes the 10 header bytes.
		buf[offset + 3] = 0x04;
		buf[offset + 4] = 0x00;
		buf[offset + 5] = 0x00;
		writeSyncSafe(buf, offset + 6, size);
	}

	private static void writeSyncSafe(byte[] buf, int offset, int value)
	{
		// Uses seven bits per byte with the top bit clear, 28 bits in all, so 300 is written as 00
		// 00 02 2C.
		buf[offset] = (byte)((value >> 21) & 0x7F);
		buf[offset + 1] = (byte)((value >> 14) & 0x7F);
		buf[offset + 2] = (byte)((value >> 7) & 0x7F);
		buf[offset + 3] = (byte)(value & 0x7F);
	}

	// ID3v2.4 PRIV frame: owner (ISO-8859-1, null terminated) and data
	private static byte[] getPRIVFrame(String owner, byte[] data)
	{
		// Owner characters are cast to single bytes. The frame size excludes the 10 header bytes,
		// and the two flag bytes stay 0.
		int bodySize = owner.length() + 1 + data.length;
		byte[] ret = new byte[10 + bodySize];
		ret[0] = 'P';
		ret[1] = 'R';
		ret[2] = 'I';
		ret[3] = 'V';
		writeSyncSafe(ret, 4, bodySize);
		int pos = 10;
		for (int i = 0; i < owner.length(); i++)
			ret[pos++] = (byte)owner.charAt(i);
		ret[pos++] = 0;
		System.arraycopy(data, 0, ret, pos, data.length);
		return ret;
	}

	/**
	 * The ID3 tag that starts a packed audio chunk: a PRIV frame with the 33 bit MPEG-2 timestamp (90kHz) of the first frame,
	 * and with encryption the audio setup information of SAMPLE-AES.
	 */
	public static byte[] getAudioID3TagHeader(long timecode90, int audioCodecId, MediaCodecInfoAudio codecInfoAudio, boolean enableEncryption)
	{
		// The timestamp is cut to 33 bits and written as 8 big-endian bytes, so 2^33 + 90000 is
		// stored as 90000.
		long timestamp = timecode90 & TIMESTAMP_MASK;
		byte[] timestampBytes = new byte[8];
		for (int i = 0; i < 8; i++)
			timestampBytes[i] = (byte)((timestamp >> (56 - (i * 8))) & 0xFF);
		byte[] timestampFrame = getPRIVFrame(ID3_TIMESTAMP_OWNER, timestampBytes);

		byte[] descriptionFrame = new byte[0];
		// The description frame is added only for encrypted AAC or AC-3; otherwise the tag holds
		// just the timestamp frame.
		if (enableEncryption && (audioCodecId == 10 || audioCodecId == 1))
			descriptionFrame = getPRIVFrame(ID3_AUDIODESCRIPTION_OWNER, getAudioSetupInfo(audioCodecId, codecInfoAudio));

		int framesSize = timestampFrame.length + descriptionFrame.length;
		byte[] ret = new byte[10 + framesSize];
		writeID3Header(ret, 0, framesSize);
		System.arraycopy(timestampFrame, 0, ret, 10, timestampFrame.length);
		System.arraycopy(descriptionFrame, 0, ret, 10 + timestampFrame.length, descriptionFrame.length);
		return ret;
	}

	// audio_setup_information of SAMPLE-AES: audio type, priming, version, setup data (the codec configuration)
	private static byte[] getAudioSetupInfo(int audioCodecId, MediaCodecInfoAudio codecInfoAudio)
	{
		// AC-3 keeps this code. AAC picks by object type: 5 and 29 get their own codes, and any
		// other type gets the plain one, including a missing info, which is read as type 2.
		String audioType = "zac3";
		if (audioCodecId == 10)
		{
			int objectType = codecInfoAudio == null ? 2 : codecInfoAudio.getAudioObjectType();
			audioType = objectType == 5 ? "zach" : (objectType == 29 ? "zacp" : "zaac");
		}
		byte[] setup = codecInfoAudio == null ? null : codecInfoAudio.getCodecConfig();
		if (setup == null)
			setup = new byte[0];
		// Setup bytes are cut to 255 so their length fits in one byte; a 2-byte AAC config gives a
		// 10-byte result.
		int setupLen = Math.min(setup.length, 255);

		byte[] ret = new byte[8 + setupLen];
		for (int i = 0; i < 4; i++)
			ret[i] = (byte)audioType.charAt(i);
		ret[4] = 0;
		ret[5] = 0;
		ret[6] = 1;
		ret[7] = (byte)setupLen;
		System.arraycopy(setup, 0, ret, 8, setupLen);
		return ret;
	}

	////////////////////////////////////////////////////////////
	// PES and TS packets

	// PES packet with PTS (and DTS when it differs); boundedLength writes PES_packet_length (else 0, unbounded video)
	public static byte[] buildPES(int streamId, long pts, long dts, byte[] payload, int offset, int len, boolean boundedLength)
	{
		pts &= TIMESTAMP_MASK;
		dts &= TIMESTAMP_MASK;
		// DTS is written only when it differs from PTS after masking.
		boolean writeDTS = pts != dts;
		int headerDataLen = writeDTS ? 10 : 5;
		// PES_packet_length counts the three flag bytes, the timestamps and the payload: 400 audio
		// bytes without a DTS give 408, in a 414-byte packet.
		int pesLen = 3 + headerDataLen + len;

		byte[] ret = new byte[9 + headerDataLen + len];
		int pos = 0;
		ret[pos++] = 0x00;
		ret[pos++] = 0x00;
		ret[pos++] = 0x01;
		ret[pos++] = (byte)streamId;
		// A length over 0xFFFF is also written as 0.
		if (boundedLength && pesLen <= 0xFFFF)
		{
			ret[pos++] = (byte)((pesLen >> 8) & 0xFF);
			ret[pos++] = (byte)(pesLen & 0xFF);
		}
		else
		{
			ret[pos++] = 0x00;
			ret[pos++] = 0x00;
		}
		ret[pos++] = (byte)0x84; // '10', data_alignment_indicator
		// PTS_DTS_flags mark both timestamps or PTS only; prefix nibbles 3 and 1 mark the PTS and
		// DTS of a pair, and 2 marks a lone PTS.
		ret[pos++] = (byte)(writeDTS ? 0xC0 : 0x80);
		ret[pos++] = (byte)headerDataLen;
		pos = writeTimestamp(ret, pos, writeDTS ? 0x03 : 0x02, pts);
		if (writeDTS)
			pos = writeTimestamp(ret, pos, 0x01, dts);
		System.arraycopy(payload, offset, ret, pos, len);
		return ret;
	}

	private static int writeTimestamp(byte[] buf, int pos, int prefix, long ts)
	{
		// Splits the 33 bits into parts of 3, 15 and 15 bits, each closed by a marker bit of 1;
		// the first byte also carries the prefix nibble.
		buf[pos++] = (byte)((prefix << 4) | (int)((ts >> 29) & 0x0E) | 0x01);
		buf[pos++] = (byte)((ts >> 22) & 0xFF);
		buf[pos++] = (byte)(((ts >> 14) & 0xFE) | 0x01);
		buf[pos++] = (byte)((ts >> 7) & 0xFF);
		buf[pos++] = (byte)(((ts << 1) & 0xFE) | 0x01);
		return pos;
	}

	// splits a PES into TS packets of the PID; the first carries the PCR (on the PCR PID) and the random access flag
	private byte[] packetizePES(int pid, byte[] pes, boolean randomAccess, long dts)
	{
		boolean writePCR = (pid == pcrPID);
		// The first packet's header is 4 bytes, plus the adaptation length and flags bytes when it
		// carries a PCR or random access, plus 6 more bytes for a PCR.
		int firstHeader = (writePCR || randomAccess) ? 4 + 2 + (writePCR ? 6 : 0) : 4;
		int firstPayload = Math.min(pes.length, TS_PACKETSIZE - firstHeader);
		int remaining = pes.length - firstPayload;
		// One packet for the first part, then ceil(remaining / 184) more: a 400-byte PES with a
		// PCR is split 176 + 184 + 40 over 3 packets.
		int packetCount = 1 + (remaining + (TS_PACKETSIZE - 4) - 1) / (TS_PACKETSIZE - 4);

		byte[] ret = new byte[packetCount * TS_PACKETSIZE];
		int pesPos = 0;
		for (int p = 0; p < packetCount; p++)
		{
			int pos = p * TS_PACKETSIZE;
			boolean first = (p == 0);
			ret[pos] = (byte)TS_SYNCBYTE;
			// payload_unit_start is set only on the first packet, where the PES begins.
			ret[pos + 1] = (byte)((first ? 0x40 : 0x00) | ((pid >> 8) & 0x1F));
			ret[pos + 2] = (byte)(pid & 0xFF);

			int payloadLen = Math.min(pes.length - pesPos, TS_PACKETSIZE - 4);
			boolean hasAdaptation = false;
			int adaptationLen = 0; // bytes of the adaptation field including its length byte
			int flags = 0;
			if (first && (writePCR || randomAccess))
			{
				hasAdaptation = true;
				flags = (randomAccess ? 0x40 : 0x00) | (writePCR ? 0x10 : 0x00);
				adaptationLen = 2 + (writePCR ? 6 : 0);
				payloadLen = Math.min(pes.length - pesPos, TS_PACKETSIZE - 4 - adaptationLen);
			}
			// Short payloads are padded through the adaptation field, so every packet is exactly
			// 188 bytes.
			int stuffing = TS_PACKETSIZE - 4 - adaptationLen - payloadLen;
			if (stuffing > 0)
			{
				// One missing byte becomes an adaptation field of length 0, which is just its
				// length byte; two or more also add a flags byte of 0 and then 0xFF stuffing. The
				// 40-byte tail above gets 144 adaptation bytes.
				if (!hasAdaptation)
				{
					hasAdaptation = true;
					adaptationLen = 1;
					stuffing--;
					if (stuffing > 0)
					{
						adaptationLen = 2;
						stuffing--;
					}
				}
				adaptationLen += stuffing;
			}

			// Every packet here carries payload, so each one advances its PID's counter.
			int cc = nextContinuityCounter(pid);
			// 0x30 means adaptation field and payload; 0x10 means payload only.
			ret[pos + 3] = (byte)((hasAdaptation ? 0x30 : 0x10) | cc);
			int hdr = pos + 4;
			if (hasAdaptation)
			{
				ret[hdr] = (byte)(adaptationLen - 1);
				if (adaptationLen > 1)
				{
					ret[hdr + 1] = (byte)flags;
					int afPos = hdr + 2;
					if ((flags & 0x10) != 0)
					{
						// The PCR base is the DTS minus PCR_DELAY, floored at 0, so DTS 90000
						// gives 27000; the extension is always 0.
						long pcr = Math.max(0L, (dts & TIMESTAMP_MASK) - PCR_DELAY);
						ret[afPos++] = (byte)((pcr >> 25) & 0xFF);
						ret[afPos++] = (byte)((pcr >> 17) & 0xFF);
						ret[afPos++] = (byte)((pcr >> 9) & 0xFF);
						ret[afPos++] = (byte)((pcr >> 1) & 0xFF);
						ret[afPos++] = (byte)(((pcr & 0x01) << 7) | 0x7E);
						ret[afPos++] = 0x00;
					}
					while (afPos < hdr + adaptationLen)
						ret[afPos++] = (byte)0xFF;
				}
				hdr += adaptationLen;
			}
			System.arraycopy(pes, pesPos, ret, hdr, payloadLen);
			pesPos += payloadLen;
		}
		return ret;
	}

	// the counter for the next packet of the PID (0-15, counting packets with payload)
	private int nextContinuityCounter(int pid)
	{
		// Returns the current value and then advances it mod 16, so 15 returns 15 and leaves 0;
		// any PID other than the three media PIDs always gets 0.
		int cc = 0;
		switch (pid)
		{
			case PID_VIDEO:
				cc = ccVideo;
				ccVideo = (ccVideo + 1) & 0x0F;
				break;
			case PID_AUDIO:
				cc = ccAudio;
				ccAudio = (ccAudio + 1) & 0x0F;
				break;
			case PID_ID3:
				cc = ccID3;
				ccID3 = (ccID3 + 1) & 0x0F;
				break;
		}
		return cc;
	}
}
