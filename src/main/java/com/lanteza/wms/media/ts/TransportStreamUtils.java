/*
 * Builds one 188 byte TS packet per table, each holding a whole PAT or PMT section plus its CRC,
 * and maps FLV codec ids to the stream types that fillPMT lists. fillSectionHeader writes the
 * packet header and the stuffing first. The fill method then writes the section from table_id on,
 * and finishSection appends the CRC over it. The caller supplies and advances the continuity
 * counter.
 */
package com.lanteza.wms.media.ts;

/**
 * MPEG-2 transport stream program tables (ISO/IEC 13818-1): the PAT and the PMT of a single program.
 */
public class TransportStreamUtils
{
	public static final int TS_PACKETLEN = 188;
	public static final byte TS_SYNCBYTE = 0x47;
	public static final int PID_PAT = 0x0000;
	public static final int PID_PMT = 0x1000;
	public static final int PROGRAM_NUMBER = 1;

	public static final int STREAMTYPE_VIDEO_MPEG2 = 0x02;
	public static final int STREAMTYPE_AUDIO_MPEG1 = 0x03;
	public static final int STREAMTYPE_AUDIO_AAC_ADTS = 0x0F;
	public static final int STREAMTYPE_VIDEO_MPEG4 = 0x10;
	public static final int STREAMTYPE_AUDIO_AAC_LATM = 0x11;
	public static final int STREAMTYPE_VIDEO_H264 = 0x1B;
	public static final int STREAMTYPE_AUDIO_AC3 = 0x81;

	/**
	 * Entry i is byte i run through eight shift-and-xor steps, so crc32 handles one byte per table
	 * lookup.
	 */
	private static final int[] CRC32_TABLE = new int[256];

	static
	{
		// CRC-32/MPEG-2: polynomial 0x04C11DB7, not reflected
		for (int i = 0; i < 256; i++)
		{
			int c = i << 24;
			for (int j = 0; j < 8; j++)
				c = (c & 0x80000000) != 0 ? (c << 1) ^ 0x04C11DB7 : (c << 1);
			CRC32_TABLE[i] = c;
		}
	}

	public static int crc32(byte[] data, int offset, int len)
	{
		// The register starts at all ones and takes one byte per step, indexed by its top eight
		// bits. It is returned with no final xor, as the section CRC needs.
		int crc = 0xFFFFFFFF;
		for (int i = 0; i < len; i++)
			crc = (crc << 8) ^ CRC32_TABLE[((crc >>> 24) ^ data[offset + i]) & 0xff];
		return crc;
	}

	// FLV video codec id to stream_type, -1 if it has none
	public static int videoCodecToStreamType(int videoCodec)
	{
		switch (videoCodec)
		{
		case 7:
			return STREAMTYPE_VIDEO_H264;
		case 10:
			return STREAMTYPE_VIDEO_MPEG4;
		case 11:
			return STREAMTYPE_VIDEO_MPEG2;
		default:
			return -1;
		}
	}

	// FLV audio codec id to stream_type, -1 if it has none; AAC of an object type ADTS cannot carry goes as LATM
	public static int audioCodecToStreamType(int audioCodec, int audioObjectType)
	{
		switch (audioCodec)
		{
		case 10:
			// Object types up to 5 and type 29 go as ADTS; e.g. 29 gives 0x0F and 23 gives 0x11.
			if (audioObjectType <= 4 || audioObjectType == 5 || audioObjectType == 29)
				return STREAMTYPE_AUDIO_AAC_ADTS;
			return STREAMTYPE_AUDIO_AAC_LATM;
		case 2:
		case 15:
			return STREAMTYPE_AUDIO_MPEG1;
		case 1:
			return STREAMTYPE_AUDIO_AC3;
		default:
			return -1;
		}
	}

	// TS header of a packet that starts a section (payload only), pointer field 0; returns the section's offset
	private static int fillSectionHeader(byte[] buffer, int offset, int pid, long continuityCounter)
	{
		// Every byte is first set to 0xFF, so all the bytes after the CRC are stuffing.
		for (int i = 0; i < TS_PACKETLEN; i++)
			buffer[offset + i] = (byte)0xFF;
		buffer[offset] = TS_SYNCBYTE;
		// 0x40 sets payload_unit_start_indicator; the PID's upper 5 bits go in with it and its
		// lower 8 bits go in the next byte, e.g. 0x1000 gives 0x50 0x00.
		buffer[offset + 1] = (byte)(0x40 | ((pid >> 8) & 0x1f));
		buffer[offset + 2] = (byte)(pid & 0xff);
		// 0x10 marks the packet as payload only; just the low four bits of the counter are used,
		// so 17 writes 1.
		buffer[offset + 3] = (byte)(0x10 | (continuityCounter & 0x0f));
		buffer[offset + 4] = 0;
		return offset + 5;
	}

	private static int finishSection(byte[] buffer, int sectionStart, int pos)
	{
		// The CRC covers table_id up to pos and is appended big-endian; callers ignore the
		// returned end.
		int crc = crc32(buffer, sectionStart, pos - sectionStart);
		buffer[pos++] = (byte)(crc >> 24);
		buffer[pos++] = (byte)(crc >> 16);
		buffer[pos++] = (byte)(crc >> 8);
		buffer[pos++] = (byte)crc;
		return pos;
	}

	/**
	 * Writes a 188 byte TS packet at offset holding the PAT: program 1 on PID_PMT.
	 */
	public static void fillPAT(byte[] buffer, int offset, long continuityCounter)
	{
		int s = fillSectionHeader(buffer, offset, PID_PAT, continuityCounter);
		int p = s;
		// The length is 5 bytes from transport_stream_id to last_section_number, plus one 4 byte
		// program entry, plus the 4 byte CRC: 13.
		int sectionLength = 5 + 4 + 4;
		buffer[p++] = 0x00; // table_id
		// 0xB0 sets section_syntax_indicator and the reserved bits, which sit above the length's
		// top four bits.
		buffer[p++] = (byte)(0xB0 | ((sectionLength >> 8) & 0x0f));
		buffer[p++] = (byte)(sectionLength & 0xff);
		buffer[p++] = 0x00; // transport_stream_id
		buffer[p++] = 0x01;
		buffer[p++] = (byte)0xC1; // version 0, current
		buffer[p++] = 0x00; // section_number
		buffer[p++] = 0x00; // last_section_number
		buffer[p++] = (byte)(PROGRAM_NUMBER >> 8);
		buffer[p++] = (byte)PROGRAM_NUMBER;
		buffer[p++] = (byte)(0xE0 | ((PID_PMT >> 8) & 0x1f));
		buffer[p++] = (byte)(PID_PMT & 0xff);
		finishSection(buffer, s, p);
	}

	/**
	 * Writes a 188 byte TS packet at offset holding the PMT of program 1: the video and audio elementary
	 * streams whose stream type is known; the PCR is on the video PID if there is video, else on the audio PID.
	 */
	public static void fillPMT(byte[] buffer, int offset, long continuityCounter, int videoPID, int audioPID, int videoStreamType, int audioStreamType)
	{
		// A stream type of 0 or less, e.g. the -1 from the converters above, leaves that stream
		// out.
		boolean hasVideo = videoStreamType > 0;
		boolean hasAudio = audioStreamType > 0;
		// Video carries the PCR when present and audio only when there is no video; with neither,
		// videoPID is written.
		int pcrPID = hasVideo || !hasAudio ? videoPID : audioPID;

		int s = fillSectionHeader(buffer, offset, PID_PMT, continuityCounter);
		int p = s;
		// The length is 9 bytes from program_number to program_info_length, 5 per listed stream
		// and 4 of CRC; with both streams that is 23, well within one packet.
		int sectionLength = 9 + (hasVideo ? 5 : 0) + (hasAudio ? 5 : 0) + 4;
		buffer[p++] = 0x02; // table_id
		buffer[p++] = (byte)(0xB0 | ((sectionLength >> 8) & 0x0f));
		buffer[p++] = (byte)(sectionLength & 0xff);
		buffer[p++] = (byte)(PROGRAM_NUMBER >> 8);
		buffer[p++] = (byte)PROGRAM_NUMBER;
		buffer[p++] = (byte)0xC1;
		buffer[p++] = 0x00;
		buffer[p++] = 0x00;
		buffer[p++] = (byte)(0xE0 | ((pcrPID >> 8) & 0x1f));
		buffer[p++] = (byte)(pcrPID & 0xff);
		buffer[p++] = (byte)0xF0; // program_info_length 0
		buffer[p++] = 0x00;
		if (hasVideo)
			p = fillStreamEntry(buffer, p, videoStreamType, videoPID);
		if (hasAudio)
			p = fillStreamEntry(buffer, p, audioStreamType, audioPID);
		finishSection(buffer, s, p);
	}

	/**
	 * Each entry is the 5 bytes counted per stream in sectionLength.
	 */
	private static int fillStreamEntry(byte[] buffer, int p, int streamType, int pid)
	{
		buffer[p++] = (byte)streamType;
		buffer[p++] = (byte)(0xE0 | ((pid >> 8) & 0x1f));
		buffer[p++] = (byte)(pid & 0xff);
		buffer[p++] = (byte)0xF0; // ES_info_length 0
		buffer[p++] = 0x00;
		return p;
	}
}
