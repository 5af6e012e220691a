package com.lanteza.wms.media.ac3;

/**
 * AC-3 (ATSC A/52) and E-AC-3 sync frame headers.
 */
public class AC3Utils
{
	public static final int SYNCWORD = 0x0B77;

	public static final int[] SAMPLERATES = {48000, 44100, 32000};
	public static final int[] SAMPLERATES_REDUCED = {24000, 22050, 16000};
	public static final int[] BITRATES = {32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384, 448, 512, 576, 640};
	// full bandwidth channels of each acmod
	public static final int[] ACMOD_CHANNELS = {2, 1, 2, 3, 3, 4, 4, 5};
	public static final int[] NUMBLOCKS = {1, 2, 3, 6};

	/**
	 * The frame at data[offset], or null if no valid sync frame header starts there.
	 */
	public static AC3Frame decodeAC3Frame(byte[] data, int offset, int len)
	{
		if (data == null || len < 8 || offset < 0 || offset + 8 > data.length)
			return null;
		if ((((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff)) != SYNCWORD)
			return null;

		int bsid = (data[offset + 5] >> 3) & 0x1f;
		if (bsid <= 10)
			return decodeAC3(data, offset, bsid);
		if (bsid <= 16)
			return decodeEAC3(data, offset, bsid);
		return null;
	}

	private static AC3Frame decodeAC3(byte[] data, int offset, int bsid)
	{
		int b4 = data[offset + 4] & 0xff;
		int fscod = (b4 >> 6) & 0x03;
		int frmsizecod = b4 & 0x3f;
		if (fscod == 3 || frmsizecod >= 38)
			return null;

		AC3Frame frame = new AC3Frame();
		frame.fscod = fscod;
		frame.frmsizecod = frmsizecod;
		frame.bsid = bsid;
		frame.bsmod = data[offset + 5] & 0x07;
		frame.sampleRate = SAMPLERATES[fscod];
		frame.numBlocks = 6;

		// 16 bit words a frame: bitrate * 1536 samples / sample rate / 16 bits; 44.1 kHz rounds down and odd codes add a word
		int bitrate = BITRATES[frmsizecod >> 1];
		int words;
		if (fscod == 0)
			words = bitrate * 2;
		else if (fscod == 2)
			words = bitrate * 3;
		else
			words = (bitrate * 1000 * 1536) / (44100 * 16) + (frmsizecod & 0x01);
		frame.frameSize = words * 2;

		// acmod 3 bits, then the mix levels that acmod calls for, then lfeon
		int bits = ((data[offset + 6] & 0xff) << 8) | (data[offset + 7] & 0xff);
		int acmod = (bits >> 13) & 0x07;
		int pos = 13;
		if ((acmod & 0x01) != 0 && acmod != 1)
			pos -= 2; // cmixlev
		if ((acmod & 0x04) != 0)
			pos -= 2; // surmixlev
		if (acmod == 2)
			pos -= 2; // dsurmod
		frame.acmod = acmod;
		frame.lfeon = (bits >> (pos - 1)) & 0x01;
		frame.channels = ACMOD_CHANNELS[acmod] + frame.lfeon;
		return frame;
	}

	private static AC3Frame decodeEAC3(byte[] data, int offset, int bsid)
	{
		AC3Frame frame = new AC3Frame();
		frame.enhanced = true;
		frame.bsid = bsid;
		int frmsiz = ((data[offset + 2] & 0x07) << 8) | (data[offset + 3] & 0xff);
		frame.frameSize = (frmsiz + 1) * 2;

		int b4 = data[offset + 4] & 0xff;
		int fscod = (b4 >> 6) & 0x03;
		frame.fscod = fscod;
		if (fscod == 3)
		{
			int fscod2 = (b4 >> 4) & 0x03;
			if (fscod2 == 3)
				return null;
			frame.sampleRate = SAMPLERATES_REDUCED[fscod2];
			frame.numBlocks = 6;
		}
		else
		{
			frame.sampleRate = SAMPLERATES[fscod];
			frame.numBlocks = NUMBLOCKS[(b4 >> 4) & 0x03];
		}
		frame.acmod = (b4 >> 1) & 0x07;
		frame.lfeon = b4 & 0x01;
		frame.channels = ACMOD_CHANNELS[frame.acmod] + frame.lfeon;
		return frame;
	}

	/**
	 * The decoder config of the frame as MP4 keeps it: the payload of a dac3 box (AC-3) or of a dec3 box
	 * with one independent substream (E-AC-3).
	 */
	public static byte[] getCodecConfig(AC3Frame frame)
	{
		if (frame == null)
			return null;
		if (!frame.enhanced)
		{
			// fscod(2) bsid(5) bsmod(3) acmod(3) lfeon(1) bit_rate_code(5) reserved(5)
			int v = (frame.fscod << 22) | (frame.bsid << 17) | (frame.bsmod << 14) | (frame.acmod << 11) | (frame.lfeon << 10) | ((frame.frmsizecod >> 1) << 5);
			return new byte[] {(byte)(v >> 16), (byte)(v >> 8), (byte)v};
		}

		// data_rate(13) num_ind_sub(3); fscod(2) bsid(5) reserved(1) asvc(1) bsmod(3) acmod(3) lfeon(1) reserved(3) num_dep_sub(4) reserved(1)
		int samples = frame.getSamplesPerFrame();
		int dataRate = samples > 0 ? (int)(((long)frame.frameSize * 8 * frame.sampleRate) / ((long)samples * 1000)) : 0;
		byte[] config = new byte[5];
		int v = ((dataRate & 0x1fff) << 3);
		config[0] = (byte)(v >> 8);
		config[1] = (byte)v;
		int w = (frame.fscod << 22) | (frame.bsid << 17) | (frame.bsmod << 12) | (frame.acmod << 9) | (frame.lfeon << 8);
		config[2] = (byte)(w >> 16);
		config[3] = (byte)(w >> 8);
		config[4] = (byte)w;
		return config;
	}
}
