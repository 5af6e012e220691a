/*
 * Parses these headers from raw byte arrays by scanning for 00 00 01 start codes.
 * decodeConfigBytes fills an MPEG4CodecConfigInfo from the visual object sequence and, through
 * decodeVOL's bit reader, from the first video object layer. extractCodecBytes cuts the config
 * headers out of an RTPPacket, and formatPacket tags an RTPPacket with the frame type of its VOP.
 * Nothing is kept between calls.
 */
package com.lanteza.wms.media.mpeg4;

import com.lanteza.util.BitReader;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

/**
 * MPEG-4 Part 2 (ISO/IEC 14496-2) visual headers: visual object sequence, video object layer, VOP.
 */
public class MPEG4Utils
{
	public static final int STARTCODE_VOS = 0xB0;
	public static final int STARTCODE_VOS_END = 0xB1;
	public static final int STARTCODE_VO = 0xB5;
	public static final int STARTCODE_GOV = 0xB3;
	public static final int STARTCODE_VOP = 0xB6;

	// Table 6-12: pixel aspect ratios of aspect_ratio_info 1..5
	private static final int[][] PAR_TABLE = {{0, 0}, {1, 1}, {12, 11}, {10, 11}, {16, 11}, {40, 33}};

	/**
	 * Reads bytes pos to pos + 2, so every caller bounds its loop to keep pos + 2 inside the
	 * array.
	 */
	private static boolean isStartCode(byte[] bytes, int pos)
	{
		return bytes[pos] == 0 && bytes[pos + 1] == 0 && bytes[pos + 2] == 1;
	}

	private static boolean isVOLStartCode(int code)
	{
		return code >= 0x20 && code <= 0x2F;
	}

	/**
	 * Profile and level (visual object sequence) and frame size, aspect ratio and frame rate (video object
	 * layer) of the headers in bytes[offset, offset+len).
	 */
	public static MPEG4CodecConfigInfo decodeConfigBytes(byte[] bytes, int offset, int len)
	{
		MPEG4CodecConfigInfo info = new MPEG4CodecConfigInfo();
		for (int n = 0; n + 4 < len; n++)
		{
			if (!isStartCode(bytes, offset + n))
				continue;
			int code = bytes[offset + n + 3] & 0xff;
			if (code == STARTCODE_VOS)
			{
				// The byte after the VOS code splits into profile (high nibble) and level (low
				// nibble); e.g. 0xF5 gives profile 15 and level 5.
				info.profile_and_level_indication = bytes[offset + n + 4] & 0xff;
				info.profile = (info.profile_and_level_indication >> 4) & 0x0f;
				info.level = info.profile_and_level_indication & 0x0f;
			}
			else if (isVOLStartCode(code))
			{
				decodeVOL(info, bytes, offset + n + 4, len - (n + 4));
				// Only the first video object layer is decoded; the scan stops here, so a VOS that
				// comes after it is never read.
				break;
			}
		}

		info.displayWidth = info.frameWidth;
		info.displayHeight = info.frameHeight;
		// Only the width is scaled by the pixel aspect ratio; e.g. 352 x 288 with 12:11 gives a
		// display size of 384 x 288.
		if (info.aspect_ratio_info_num > 0 && info.aspect_ratio_info_den > 0)
			info.displayWidth = (info.frameWidth * info.aspect_ratio_info_num) / info.aspect_ratio_info_den;
		// Frame rate is the resolution over the fixed increment, e.g. 30000 / 1001 is about 29.97;
		// without a fixed rate it is not set here.
		if (info.fixed_vop_rate == 1 && info.time_base_num > 0)
			info.frameRate = (double)info.time_base_den / (double)info.time_base_num;
		return info;
	}

	private static void decodeVOL(MPEG4CodecConfigInfo info, byte[] bytes, int offset, int len)
	{
		BitReader br = new BitReader(bytes, offset, len);
		try
		{
			br.skip(1); // random_accessible_vol
			info.vo_type = br.getInt(8);
			info.vo_ver_id = 1;
			if (br.getInt(1) == 1) // is_object_layer_identifier
			{
				info.vo_ver_id = br.getInt(4);
				br.skip(3); // video_object_layer_priority
			}
			info.aspect_ratio_info = br.getInt(4);
			// 0x0F is the extended form with an explicit 8 bit numerator and denominator; codes 1
			// to 5 come from PAR_TABLE, and any other code reads nothing more.
			if (info.aspect_ratio_info == 0x0F)
			{
				info.aspect_ratio_info_num = br.getInt(8);
				info.aspect_ratio_info_den = br.getInt(8);
			}
			else if (info.aspect_ratio_info > 0 && info.aspect_ratio_info < PAR_TABLE.length)
			{
				info.aspect_ratio_info_num = PAR_TABLE[info.aspect_ratio_info][0];
				info.aspect_ratio_info_den = PAR_TABLE[info.aspect_ratio_info][1];
			}
			info.vol_control_parameters = br.getInt(1);
			if (info.vol_control_parameters == 1)
			{
				br.skip(3); // chroma_format, low_delay
				if (br.getInt(1) == 1) // vbv_parameters
					br.skip(79);
			}
			info.shape = br.getInt(2);
			if (info.shape == 3 && info.vo_ver_id != 1)
				br.skip(4); // video_object_layer_shape_extension
			br.skip(1); // marker
			info.time_base_den = br.getInt(16); // vop_time_increment_resolution
			br.skip(1); // marker
			info.fixed_vop_rate = br.getInt(1);
			if (info.fixed_vop_rate == 1)
			{
				int bits = 1;
				// The increment field is as wide as needed to count up to the resolution, at least
				// 1 bit and at most 16; e.g. 30000 needs 15 bits because 2^15 = 32768, and 25
				// needs 5.
				while (bits < 16 && (1 << bits) < info.time_base_den)
					bits++;
				info.time_base_num = br.getInt(bits); // fixed_vop_time_increment
			}
			if (info.shape == 0) // rectangular
			{
				br.skip(1);
				info.frameWidth = br.getInt(13);
				br.skip(1);
				info.frameHeight = br.getInt(13);
				br.skip(1);
				info.progressive_frame = br.getInt(1) == 1 ? 0 : 1; // interlaced
			}
		}
		catch (IndexOutOfBoundsException e)
		{
			// a truncated header: keep what was read
		}
	}

	/**
	 * The configuration headers (visual object sequence, visual object, video object layer, up to the
	 * first group of VOPs or VOP) at the start of the packet, or null if it has no video object layer.
	 */
	public static byte[] extractCodecBytes(RTPPacket rtpPacket)
	{
		int len = rtpPacket.getSize();
		byte[] bytes = rtpPacket.toArray();
		if (bytes == null)
			return null;

		int start = -1;
		int end = -1;
		boolean hasVOL = false;
		for (int n = 0; n + 3 < len; n++)
		{
			if (!isStartCode(bytes, n))
				continue;
			int code = bytes[n + 3] & 0xff;
			// Codes 0x00 to 0x1F are video object start codes; together with VOS, VO and VOL they
			// belong to the config, and the first of them found marks its start.
			if (code == STARTCODE_VOS || code == STARTCODE_VO || isVOLStartCode(code) || (code <= 0x1F))
			{
				if (start < 0)
					start = n;
				if (isVOLStartCode(code))
					hasVOL = true;
			}
			else if (code == STARTCODE_GOV || code == STARTCODE_VOP)
			{
				end = n;
				break;
			}
		}
		// A packet that has config codes but no video object layer gives null, as does one with no
		// config codes at all.
		if (start < 0 || !hasVOL)
			return null;
		if (end < 0)
			end = len;
		byte[] buffer = new byte[end - start];
		System.arraycopy(bytes, start, buffer, 0, buffer.length);
		return buffer;
	}

	/**
	 * Sets the frame type of the packet from its VOP's coding type (I key, P inter, B disposable) and
	 * gathers its data into one fragment. Returns false if the packet holds no VOP.
	 */
	public static boolean formatPacket(RTPPacket rtpPacket, byte[] packetFormatInfo)
	{
		int len = rtpPacket.getSize();
		byte[] bytes = rtpPacket.toArray();
		if (bytes == null)
			return false;

		boolean hasVOP = false;
		int frameType = 2;
		for (int n = 0; n + 4 < len; n++)
		{
			if (isStartCode(bytes, n) && (bytes[n + 3] & 0xff) == STARTCODE_VOP)
			{
				// vop_coding_type is the top two bits of the byte after the VOP code; the & 0x03
				// keeps the result in 0 to 3 even though the byte is signed, e.g. 0x80 gives 2.
				int vopCodingType = (bytes[n + 4] >> 6) & 0x03;
				if (vopCodingType == 0)
					frameType = 1;
				else if (vopCodingType == 2)
					frameType = 3;
				hasVOP = true;
				break;
			}
		}

		// Frame type and fragments are set even when no VOP is found; the fragment list is
		// replaced by one fragment over the whole packet.
		rtpPacket.setFrameType(frameType);
		rtpPacket.clearFragments();
		rtpPacket.addFragment(new PacketFragment(bytes, 0, len));
		return hasVOP;
	}
}
