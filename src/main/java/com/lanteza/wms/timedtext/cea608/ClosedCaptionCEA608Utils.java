/*
 * Static tables and helpers that turn text into CEA-608 bytes. The control code arrays are indexed
 * by channel 0..3. COL0_HIBYTE[channel][row] and COL0_LOWBYTE[color][row] hold the two halves of a
 * preamble address code, built once when the class loads, and OR-ing the two gives the full code.
 * charUTF8ToCAE608 maps one Java char to 0 to 3 bytes by looking it up in the basic, special and
 * extended sets. No value here has parity added; calcParity does that one byte at a time.
 */
package com.lanteza.wms.timedtext.cea608;

import java.text.Normalizer;

/**
 * CEA-608 line 21 closed caption codes: the miscellaneous control codes and preamble address codes of the
 * four caption channels (CC1..CC4), the character sets, odd parity, and the ATSC A/53 user data header that
 * carries caption data in an H.264 SEI message (ITU-T T.35, "GA94").
 * Control codes are shorts: first byte high, second byte low, parity not yet added.
 */
public class ClosedCaptionCEA608Utils
{
	// itu_t_t35_country_code (USA), itu_t_t35_provider_code (ATSC), user_identifier "GA94"
	public static final byte[] SEI_STARTCODE = {(byte)0xB5, 0x00, 0x31, 0x47, 0x41, 0x39, 0x34};

	// indexed by channel: CC1, CC2 (field 1), CC3, CC4 (field 2)
	public static final short[] CONTROLCODES_RCL = {0x1420, 0x1C20, 0x1520, 0x1D20}; // resume caption loading
	public static final short[] CONTROLCODES_EDM = {0x142C, 0x1C2C, 0x152C, 0x1D2C}; // erase displayed memory
	public static final short[] CONTROLCODES_ENM = {0x142E, 0x1C2E, 0x152E, 0x1D2E}; // erase non-displayed memory
	public static final short[] CONTROLCODES_EOC = {0x142F, 0x1C2F, 0x152F, 0x1D2F}; // end of caption (flip memories)
	// a space (and a null to fill the word), written after a preamble address code
	public static final short[] CONTROLCODES_BAS = {0x2080, 0x2080, 0x2080, 0x2080};

	// preamble address code, first byte (shifted to the high byte) of rows 1..15, by channel
	private static final int[] PAC_FIRSTBYTE = {0x11, 0x11, 0x12, 0x12, 0x15, 0x15, 0x16, 0x16, 0x17, 0x17, 0x10, 0x13, 0x13, 0x14, 0x14};
	// second byte of rows 1..15 for column 0 before the attribute is added
	private static final int[] PAC_SECONDBYTE = {0x40, 0x60, 0x40, 0x60, 0x40, 0x60, 0x40, 0x60, 0x40, 0x60, 0x40, 0x40, 0x60, 0x40, 0x60};

	/**
	 * Row index 0 is caption row 1. The PAC tables must stay declared above these fields, because
	 * static initializers run in source order and would otherwise see null arrays.
	 */
	public static final short[][] COL0_HIBYTE = buildHiBytes();
	// second byte of the preamble address code of each row by color: white, green, blue, cyan, red, yellow, magenta, white italics
	public static final short[][] COL0_LOWBYTE = buildLowBytes();

	private static final String SPECIAL_CHARS = "\u00ae\u00b0\u00bd\u00bf\u2122\u00a2\u00a3\u266a\u00e0\u00a0\u00e8\u00e2\u00ea\u00ee\u00f4\u00fb";
	private static final String EXTENDED_CHARS_1 = "\u00c1\u00c9\u00d3\u00da\u00dc\u00fc\u2018\u00a1*'\u2014\u00a9\u2120\u2022\u201c\u201d\u00c0\u00c2\u00c7\u00c8\u00ca\u00cb\u00eb\u00ce\u00cf\u00ef\u00d4\u00d9\u00f9\u00db\u00ab\u00bb";
	private static final String EXTENDED_CHARS_2 = "\u00c3\u00e3\u00cd\u00cc\u00ec\u00d2\u00f2\u00d5\u00f5{}\\^_|~\u00c4\u00e4\u00d6\u00f6\u00df\u00a5\u00a4\u00a6\u00c5\u00e5\u00d8\u00f8\u250c\u2510\u2514\u2518";
	// the basic set differs from ASCII at these codes
	private static final String BASIC_DIFFERENT = "\u2019\u00e1\u00e9\u00ed\u00f3\u00fa\u00e7\u00f7\u00d1\u00f1\u2588";
	private static final byte[] BASIC_DIFFERENT_CODES = {0x27, 0x2A, 0x5C, 0x5E, 0x5F, 0x60, 0x7B, 0x7C, 0x7D, 0x7E, 0x7F};

	private static short[][] buildHiBytes()
	{
		short[][] hi = new short[4][15];
		for (int channel = 0; channel < 4; channel++)
		{
			// Odd channels (CC2, CC4) add 0x08 to the first byte. Channel 1, row 0 gives (0x11 +
			// 0x08) << 8 = 0x1900, and channel 2, row 0 gives 0x1100, the same as channel 0.
			int add = (channel % 2 == 1) ? 0x08 : 0x00;
			for (int row = 0; row < 15; row++)
				hi[channel][row] = (short)((PAC_FIRSTBYTE[row] + add) << 8);
		}
		return hi;
	}

	private static short[][] buildLowBytes()
	{
		short[][] low = new short[8][15];
		for (int color = 0; color < 8; color++)
		{
			for (int row = 0; row < 15; row++)
				low[color][row] = (short)(PAC_SECONDBYTE[row] | (color << 1));
		}
		return low;
	}

	/**
	 * The byte with bit 7 set or cleared so that it has an odd number of ones.
	 */
	public static byte calcParity(byte b)
	{
		// Bit 7 of the input is ignored. 0x41 has two ones and becomes 0xC1; 0x43 has three and
		// stays 0x43, and 0xC3 also gives 0x43.
		int v = b & 0x7f;
		int ones = Integer.bitCount(v);
		return (byte)((ones % 2 == 0) ? (v | 0x80) : v);
	}

	/**
	 * The CEA-608 bytes of the character at charIdx of line on a channel: one byte from the basic set, two
	 * (a control pair) for a special character, three for an extended character (a basic character for
	 * decoders without the extended set, then the pair that replaces it). A character outside the sets is
	 * sent as '?'; control characters give no bytes. The line is Java text, so characterSet (the encoding
	 * the caption file was read with) does not change the result.
	 */
	public static byte[] charUTF8ToCAE608(String line, int charIdx, String characterSet, int channel)
	{
		char c = line.charAt(charIdx);
		// Channels 1 and 3 use 0x19, 0x1A and 0x1B where channels 0 and 2 use 0x11, 0x12 and 0x13.
		boolean secondChannel = (channel % 2) == 1;

		// C0 controls, DEL and C1 controls give no bytes. A low surrogate gives none either, so a
		// surrogate pair ends up as a single '?' from its high half.
		if (c < 0x20 || (c >= 0x7f && c < 0xa0) || Character.isLowSurrogate(c))
			return new byte[0];

		// This set is checked before the ASCII path, so these characters take the basic code that
		// stands for them; index 0 gives 0x27.
		int idx = BASIC_DIFFERENT.indexOf(c);
		if (idx >= 0)
			return new byte[] {BASIC_DIFFERENT_CODES[idx]};

		idx = SPECIAL_CHARS.indexOf(c);
		// The second byte is 0x30 plus the index: index 3 on CC2 gives {0x19, 0x33}.
		if (idx >= 0)
			return new byte[] {(byte)(secondChannel ? 0x19 : 0x11), (byte)(0x30 + idx)};

		idx = EXTENDED_CHARS_1.indexOf(c);
		// The guard keeps the apostrophe, which is also listed in this set, on the one-byte path.
		// '*' fails isBasicAscii and takes the three-byte form, for example {' ', 0x12, 0x28} on
		// CC1.
		if (idx >= 0 && !isBasicAscii(c))
			return new byte[] {fallbackChar(c), (byte)(secondChannel ? 0x1A : 0x12), (byte)(0x20 + idx)};

		idx = EXTENDED_CHARS_2.indexOf(c);
		// No guard is needed here, because this set's ASCII members all fail isBasicAscii; they
		// reach this point and get ' ' as their fallback.
		if (idx >= 0)
			return new byte[] {fallbackChar(c), (byte)(secondChannel ? 0x1B : 0x13), (byte)(0x20 + idx)};

		if (isBasicAscii(c))
			return new byte[] {(byte)c};

		// Reached by every character not in the sets, including '`' and the high half of a
		// surrogate pair.
		return new byte[] {'?'};
	}

	// ASCII characters that the basic set has at the same code
	private static boolean isBasicAscii(char c)
	{
		if (c < 0x20 || c > 0x7e)
			return false;
		// These nine are left out because the basic set has other characters at their codes.
		return "*\\^_`{|}~".indexOf(c) < 0;
	}

	// a basic character to show where the extended one is not known: the letter without its accent, else a close sign
	private static byte fallbackChar(char c)
	{
		String base = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD);
		if (base.length() > 0 && isBasicAscii(base.charAt(0)))
			return (byte)base.charAt(0);
		switch (c)
		{
		case '\u2018':
		case '\u00ab':
		case '\u00bb':
		case '\u201c':
		case '\u201d':
			return '"';
		case '\u2014':
			return '-';
		case '\u00df':
			return 's';
		case '\u00d8':
			return 'O';
		case '\u00f8':
			return 'o';
		case '*':
		case '{':
		case '}':
		case '\\':
		case '^':
		case '_':
		case '|':
		case '~':
			return ' ';
		default:
			return '.';
		}
	}
}
