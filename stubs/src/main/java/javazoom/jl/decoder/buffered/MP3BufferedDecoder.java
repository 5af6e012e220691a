/*
 * Stand-in for javazoom.jl.decoder.buffered.MP3BufferedDecoder, part of the modified copy of JLayer that the
 * server's maker bundled (not in the released javazoom:jlayer:1.0.1): static helpers that check and decode an
 * MPEG-1/2/2.5 audio layer I/II/III frame header held in a byte array into an MP3HeaderData, from the tables of
 * ISO/IEC 11172-3 and 13818-3 (sync, version, layer, bitrate, sample rate, channel mode, frame size, samples per frame).
 */
package javazoom.jl.decoder.buffered;

public class MP3BufferedDecoder
{
	public static final byte INITIAL_SYNC = 0;
	public static final byte STRICT_SYNC = 1;

	// [h_version][h_sample_frequency]
	private static final int[][] FREQUENCIES = {
		{22050, 24000, 16000},
		{44100, 48000, 32000},
		{11025, 12000, 8000}
	};

	// [h_version == MPEG1 ? 1 : 0][h_layer - 1][h_bitrate_index], bits per second
	private static final int[][][] BITRATES = {
		{
			{0, 32000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 144000, 160000, 176000, 192000, 224000, 256000},
			{0, 8000, 16000, 24000, 32000, 40000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 144000, 160000},
			{0, 8000, 16000, 24000, 32000, 40000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 144000, 160000}
		},
		{
			{0, 32000, 64000, 96000, 128000, 160000, 192000, 224000, 256000, 288000, 320000, 352000, 384000, 416000, 448000},
			{0, 32000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 160000, 192000, 224000, 256000, 320000, 384000},
			{0, 32000, 40000, 48000, 56000, 64000, 80000, 96000, 112000, 128000, 160000, 192000, 224000, 256000, 320000}
		}
	};

	/**
	 * The 32 bit header at the start of data if it is a valid frame header, else 0. With syncmode INITIAL_SYNC
	 * the header's sync word is kept in hd; with STRICT_SYNC the header must also match the kept sync word
	 * (version, layer, sample rate).
	 */
	public static int syncHeader(byte syncmode, byte[] data, MP3HeaderData hd)
	{
		if (data == null || data.length < 4)
			return 0;
		int header = ((data[0] & 0xff) << 24) | ((data[1] & 0xff) << 16) | ((data[2] & 0xff) << 8) | (data[3] & 0xff);
		if (!isValidHeader(header))
			return 0;
		int syncword = header & 0xFFFE0C00;
		if (syncmode == STRICT_SYNC && hd.syncword != 0 && hd.syncword != syncword)
			return 0;
		if (syncmode == INITIAL_SYNC)
			hd.syncword = syncword;
		return header;
	}

	private static boolean isValidHeader(int header)
	{
		if ((header & 0xFFE00000) != 0xFFE00000)
			return false; // 11 sync bits
		if (((header >>> 19) & 0x03) == 1)
			return false; // reserved version
		if (((header >>> 17) & 0x03) == 0)
			return false; // reserved layer
		if (((header >>> 12) & 0x0f) == 0x0f)
			return false; // bad bitrate index
		if (((header >>> 10) & 0x03) == 3)
			return false; // reserved sample rate
		return true;
	}

	/**
	 * Fills hd from a header returned by syncHeader. position is where the frame starts in its stream; the
	 * header fields do not depend on it.
	 */
	public static void decodeHeader(int header, int position, MP3HeaderData hd)
	{
		int versionBits = (header >>> 19) & 0x03;
		if (versionBits == 3)
			hd.h_version = MP3HeaderData.MPEG1;
		else if (versionBits == 2)
			hd.h_version = MP3HeaderData.MPEG2_LSF;
		else
			hd.h_version = MP3HeaderData.MPEG25_LSF;
		hd.h_layer = 4 - ((header >>> 17) & 0x03);
		hd.h_protection_bit = (header >>> 16) & 0x01;
		hd.h_bitrate_index = (header >>> 12) & 0x0f;
		hd.h_sample_frequency = (header >>> 10) & 0x03;
		hd.h_padding_bit = (header >>> 9) & 0x01;
		hd.h_mode = (header >>> 6) & 0x03;
		hd.h_mode_extension = (header >>> 4) & 0x03;
	}

	private static boolean isDecoded(MP3HeaderData hd)
	{
		return hd.h_layer >= 1 && hd.h_layer <= 3 && hd.h_sample_frequency < 3 && hd.h_bitrate_index < 15;
	}

	public static int frequency(MP3HeaderData hd)
	{
		if (!isDecoded(hd))
			return 0;
		return FREQUENCIES[hd.h_version][hd.h_sample_frequency];
	}

	static int bitrate(MP3HeaderData hd)
	{
		if (!isDecoded(hd))
			return 0;
		return BITRATES[hd.h_version == MP3HeaderData.MPEG1 ? 1 : 0][hd.h_layer - 1][hd.h_bitrate_index];
	}

	/**
	 * Samples a channel in the frame: 384 for layer I, 1152 for layer II and MPEG-1 layer III, 576 for MPEG-2/2.5 layer III.
	 */
	public static int samples_per_frame(MP3HeaderData hd)
	{
		if (!isDecoded(hd))
			return 0;
		if (hd.h_layer == 1)
			return 384;
		if (hd.h_layer == 3 && hd.h_version != MP3HeaderData.MPEG1)
			return 576;
		return 1152;
	}

	/**
	 * Bytes of the frame after its 4 byte header (as javazoom.jl.decoder.Header keeps framesize); 0 or less for
	 * free format or an undecoded header.
	 */
	public static int calculateFrameSize(MP3HeaderData hd)
	{
		int bitrate = bitrate(hd);
		int frequency = frequency(hd);
		if (bitrate <= 0 || frequency <= 0)
			return 0;
		int framesize;
		if (hd.h_layer == 1)
			framesize = ((12 * bitrate) / frequency + hd.h_padding_bit) * 4;
		else if (hd.h_layer == 3 && hd.h_version != MP3HeaderData.MPEG1)
			framesize = (72 * bitrate) / frequency + hd.h_padding_bit;
		else
			framesize = (144 * bitrate) / frequency + hd.h_padding_bit;
		return framesize - 4;
	}
}
