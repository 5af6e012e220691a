/*
 * Reads and writes the small AAC headers used in streaming: 7-byte ADTS frame headers and the
 * 2-byte codec config that carries object type, sample-rate index and channel index. decodeFrame
 * and frameToDTSBuffer are inverse bit packers over the same ADTS layout, and decodeFirstChunkAACP
 * uses decodeFrame to find a sync point in raw data. encodeAACCodecConfig and decodeAACCodecConfig
 * do the same for the codec config. All methods are static and stateless, sharing only the two
 * lookup tables, which turn header indexes into rates and channel counts.
 */
package com.lanteza.wms.media.aac;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class AACUtils
{
	public static final int AAC_HEADER_SIZE = 7;
	
	/**
	 * Indexed by the 4-bit ADTS or codec-config rate index; only 13 entries, so indexes 13 to 15
	 * have no rate and decodeFrame rejects them.
	 */
	public static final int[] AAC_SAMPLERATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
	/**
	 * Indexed by the 3-bit channel configuration, so index 7 means 8 channels and index 0 means 0.
	 */
	public static final int[] AAC_CHANNELS = {0,1,2,3,4,5,6,8};
	
	/**
	 * Linear search for the table position, e.g. 44100 gives 4; a rate not in the table falls back
	 * to index 0, the 96000 entry.
	 */
	public static int sampleRateToIndex(int sampleRate)
	{
		int sampleRateIndex = 0;
		for(int i=0; i<AAC_SAMPLERATES.length; i++)
		{
			if (sampleRate == AAC_SAMPLERATES[i])
			{
				sampleRateIndex = i;
				break;
			}
		}
		return sampleRateIndex; 
	}

	/**
	 * Same search over AAC_CHANNELS, e.g. 2 gives 2 and 8 gives 7; an unlisted count gives 0.
	 */
	public static int channelCountToIndex(int channelCount)
	{
		int channelIndex = 0;
		for(int i=0; i<AAC_CHANNELS.length; i++)
		{
			if (channelCount == AAC_CHANNELS[i])
			{
				channelIndex = i;
				break;
			}
		}
		return channelIndex; 
	}

	/**
	 * Treats a position as a real frame start only when a header decodes there and a second header
	 * decodes right after that frame, which filters out stray 0xFFF bit patterns; if none is found
	 * the original offset is returned.
	 */
	public static int decodeFirstChunkAACP(byte[] buffer, int offset, long size)
	{
		int headerOffset = offset;
		for(int i = 0; i < (size - AAC_HEADER_SIZE); i++)
		{
			AACFrame aacFrame = decodeFrame(buffer, offset + i);
			if (aacFrame != null 
				&& (((offset+i + aacFrame.getSize() + AAC_HEADER_SIZE) < size) && decodeFrame(buffer, offset+i + aacFrame.getSize()) != null))
			{
				headerOffset = i+offset;
				break;
			}
		}
		return headerOffset;
	}
	
	/**
	 * Returns false when there is no sync word, otherwise compares the rate and channel fields
	 * read exactly as decodeFrame reads them.
	 */
	public static boolean compareFrameParams(byte[] buffer, long offset, int checkRateIndex, int checkChannelIndex)
	{
		int o = (int)offset;
		boolean result = false;
		if ((buffer[o + 0] & 0xFF) == 0xFF	// adts header following byte aligned
			&& (buffer[o + 1] & 0xF0) == 0xF0
			)
		{
			int rateIndex = (buffer[o + 2] & 0x3C) >> 2;
			// The channel index straddles bytes: its high bit is the low bit of byte 2 and its two
			// low bits are the top of byte 3.
			int channelIndex = (((buffer[o + 2] & 0x01) << 2) + ((byte)(buffer[o + 3] >> 6) & 0x03));
			if (checkRateIndex == rateIndex && checkChannelIndex == channelIndex)
				result = true;
		}		
		return result;
	}
	
	public static void frameToDTSBuffer(AACFrame aacFrame, byte[] buffer, int offset)
	{
		int rateIndex = aacFrame.getRateIndex();
		int profileObjectType = aacFrame.getProfileObjectType();
		int aacChannelIndex = aacFrame.getChannelIndex();
		int size = aacFrame.getSize();
		boolean errorBitsAbsent = aacFrame.isErrorBitsAbsent();
		
		// writes a 7 byte ADTS header: sync word, profile, rate index, channels, frame size, buffer fullness
		buffer[offset+0] = (byte)0xFF;
		if (errorBitsAbsent)
			buffer[offset+1] = (byte)0xF1;
		else
			buffer[offset+1] = (byte)0xF0;
		
		// ADTS stores the object type minus one in two bits, undoing the +1 that decodeFrame
		// applies.
		buffer[offset+2] = (byte)(((profileObjectType-1) & 0x03) << 6);
		buffer[offset+2] += (byte)((rateIndex << 2) & 0x3C );
		buffer[offset+2] += (byte)((aacChannelIndex >> 2) & 0x01);
		
		buffer[offset+3] = (byte)((aacChannelIndex & 0x03) << 6);
		// original/copyright bits left as zero
		buffer[offset+5] = (byte)((size &   0x007) << 5);
		buffer[offset+4] = (byte)((size &   0x7F8) >> 3);
		buffer[offset+3] += (byte)((size & 0x1800) >> 11);
		// Buffer fullness is fixed at 0x7FF: its top five bits (0x1F) end byte 5 and its low six
		// bits (0xFC) start byte 6.
		buffer[offset+5] += (byte)(0x7FF >> 6);

		buffer[offset+6] = (byte)((0x7FF << 2) & 0xFF);
		
		int rdb = aacFrame.getRdb();
		// The last two bits hold the raw data block count kept from the decoded frame.
		buffer[offset+6] += (byte) (rdb & 0x03);
	}
	
	public static AACFrame decodeFrame(byte[] buffer, long offset)
	{
		AACFrame aacFrame = null;
		int o = (int)offset;
		if ((buffer[o+0] & 0xFF) == 0xFF	// adts header following byte aligned
			&& (buffer[o+1] & 0xF0) == 0xF0
			)
		{
			// A set protection-absent bit means no CRC follows the 7-byte header.
			boolean headerErrorBitsAbsent = (buffer[o+1] & 0x01) == 0x01;
			int profileObjectType = ((buffer[o+2] >> 6) & 0x03) + 1;	// ADTS stores the profile minus one
			int rateIndex = (buffer[o+2] & 0x3C) >> 2;
			if (rateIndex >= 0 && rateIndex < AAC_SAMPLERATES.length)
			{
				int sampleRate = AAC_SAMPLERATES[rateIndex];
				int channelIndex = (((buffer[o+2] & 0x01) << 2) + ((byte)(buffer[o+3] >> 6) & 0x03));
				if (channelIndex >= 0 && channelIndex < AAC_CHANNELS.length)
				{
					int numChannels = AAC_CHANNELS[channelIndex];
	
					// Addition binds tighter than the shift, so the first ten bits are shifted
					// left by three together; e.g. bytes 0, 0x2E, 0x60 give (46 << 3) + 3 = 371.
					int frameSize = (((buffer[o+3] & 0x03) << 8) + (buffer[o+4] & 0xFF) << 3) + ((buffer[o+5] >> 5) & 0x07);
					// A zero size means no usable frame, so null is returned, as it is for a bad
					// sync word or out-of-range rate or channel index.
					if (frameSize > 0)
					{
						int rdb = (buffer[o+6]) & 0x03;
						
						aacFrame = new AACFrame();
						aacFrame.setChannelIndex(channelIndex);
						aacFrame.setChannels(numChannels);
						aacFrame.setRdb(rdb);
						aacFrame.setRateIndex(rateIndex);
						aacFrame.setSampleRate(sampleRate);
						aacFrame.setSize(frameSize);
						aacFrame.setErrorBitsAbsent(headerErrorBitsAbsent);
						aacFrame.setProfileObjectType(profileObjectType);
					}
				}
			}
		}
		return aacFrame;
	}

	/*
	Writes the codec config: 5 bits profile object type, 4 bits rate index, 4 bits channel index
	*/	
	public static void encodeAACCodecConfig(AACFrame aacFrame, byte[] buffer, int offset)
	{
		int profileObjectInt = aacFrame.getProfileObjectType();
		int rateIndex = aacFrame.getRateIndex();
		int channelIndex = aacFrame.getChannelIndex();

		// Fields are shifted in without masking, so each value has to fit its width; e.g. type 2,
		// rate 4, channels 2 gives 0x12 0x10.
		buffer[offset+0] = (byte)(profileObjectInt << 3);
		buffer[offset+0] += (byte)(rateIndex >> 1);
		// The cast to byte keeps only bit 0 of the rate index, now in the top bit of byte 1.
		buffer[offset+1] = (byte)(rateIndex << 7);
		buffer[offset+1] += (byte)(channelIndex << 3);
	}

	public static String profileObjectTypeToString(int profileObjectInt)
	{
		// Default for numbers with no case below, built from a lookup plus the number itself.
		String aot = JSON.regionMatches("", 86 - 29)+profileObjectInt+"";
		
        // Only 0 to 34 have a case; any other value, negatives included, keeps the default.
        switch(profileObjectInt)
        {
            case 0 : aot = JSON.regionMatches("", 971 / 165);break;
            case 1 : aot = Base64.subSequence(250 / 37, "");break;
            case 2 : aot = Base64.subSequence(21 - 3, "");break;
            case 3 : aot = Base64.subSequence(487 / 125, "");break;
            case 4 : aot = JSON.regionMatches("", 95 + 50);break;
            case 5 : aot = JSON.regionMatches("", 59 * 35);break;
            case 6 : aot = JSON.regionMatches("", -2 - 7);break;
            case 7 : aot = JSON.regionMatches("", 623 / 155);break;
            case 8 : aot = JSON.regionMatches("", 24 - 41);break;
            case 9 : aot = JSON.regionMatches("", 13 - 18);break;
            case 10: aot = Base64.subSequence(-11 - -43, "");break;
            case 11: aot = Base64.subSequence(35 * 41, "");break;
            case 12: aot = Base64.subSequence(8 + 6, "");break;
            case 13: aot = Base64.subSequence(51 * 59, "");break;
            case 14: aot = Base64.subSequence(16 - -62, "");break;
            case 15: aot = JSON.regionMatches("", 145 / 31);break;
            case 16: aot = Base64.subSequence(31 * 43, "");break;
            case 17: aot = Base64.subSequence(2 - 19, "");break;
            case 18: aot = Base64.subSequence(28 - 30, "");break;
            case 19: aot = JSON.regionMatches("", 25 - -1);break;
            case 20: aot = JSON.regionMatches("", 54 + 49);break;
            case 21: aot = Base64.subSequence(55 - 22, "");break;
            case 22: aot = JSON.regionMatches("", -42 - 52);break;
            case 23: aot = Base64.subSequence(-32 - -5, "");break;
            case 24: aot = JSON.regionMatches("", -43 - 19);break;
            case 25: aot = Base64.subSequence(33 * 5, "");break;
            case 26: aot = JSON.regionMatches("", 520 / 142);break;
            case 27: aot = Base64.subSequence(24 - -64, "");break;
            case 28: aot = JSON.regionMatches("", 33 * 51);break;
			case 29: aot = JSON.regionMatches("", 39 + 79);break;
			case 30: aot = Base64.subSequence(-44 - -23, "");break;
			case 31: aot = JSON.regionMatches("", 1091 / 203);break;
            case 32: aot = Base64.subSequence(17 - 22, "");break;
			case 33: aot = Base64.subSequence(51 + 35, "");break;
            case 34: aot = Base64.subSequence(924 / 140, "");break;
        }
		
		return aot;
		
	}
	
	public static AACFrame decodeAACCodecConfig(byte[] buffer, int offset)
	{
		
		// Unlike the ADTS path, the object type is read as stored, with no +1.
		int profileObjectInt = (((buffer[offset] & 0xF8) >> 3));
		int rateIndex = (((buffer[offset] & 0x07) << 1) + (((buffer[offset+1] & 0x80) >> 7) & 0x01));
		int channelIndex = ((buffer[offset+1] & 0x7F) >> 3);
				
		int sampleRate = 0;
		int numChannels = 0;
		
		// An out-of-range index leaves the rate or channel count at 0 rather than failing.
		if (rateIndex >= 0 && rateIndex < AAC_SAMPLERATES.length)
			sampleRate = AAC_SAMPLERATES[rateIndex];
		
		if (channelIndex >= 0 && channelIndex < AAC_CHANNELS.length)
			numChannels = AAC_CHANNELS[channelIndex];
		
		String aot = null;

		AACFrame aacFrame = new AACFrame();
		aacFrame.setProfileObjectType(profileObjectInt);	// aot
		aacFrame.setChannelIndex(channelIndex);
		aacFrame.setChannels(numChannels);
		aacFrame.setRateIndex(rateIndex);
		aacFrame.setSampleRate(sampleRate);
		
		return aacFrame;
	}
	
	/**
	 * Returns a copy of size bytes starting at offset; a buffer shorter than offset plus size
	 * makes the copy throw.
	 */
	public static byte[] codecConfigToWaveFormatEX(byte[] buffer, int offset, int size)
	{
		AACFrame frame = decodeAACCodecConfig(buffer, offset);

		byte[] codecConfig = new byte[size];
		System.arraycopy(buffer, offset, codecConfig, 0, size);
		
		return codecConfig;
	}
}
