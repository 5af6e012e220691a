/*
 * Holds the values parsed from a WAV file's RIFF header and format chunk as plain mutable fields,
 * which WAVUtils.readWAVHeader fills in and callers read back through the getters. Every field
 * starts at an empty string or zero, so a header whose parse stops early still returns defaults
 * rather than null. WAVUtils.readSamples sizes its reads from blockAlign, and toString renders all
 * nine fields into one labelled string.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class WAVHeaderInfo
{
	/**
	 * Form type, read from bytes 8 to 11 of the file, just after the chunk id and the file size.
	 */
	protected String riffType = "";
	protected String subId = "";
	protected long subChunkSize = 0;
	/**
	 * Format code from the first two bytes of the format chunk payload; it is stored as read and
	 * never checked.
	 */
	protected int compressionCode = 0;
	protected int channelCount = 0;
	protected long sampleRate = 0;
	protected long byteRate = 0;
	/**
	 * Bytes per sample frame across all channels as stored in the file, e.g. 4 for 16-bit stereo;
	 * readSamples multiplies it by the frame count it is given, so a zero here makes every read
	 * return null.
	 */
	protected int blockAlign = 0;
	protected int bitsPerSample = 0;

	@Override
	public String toString()
	{
		// Each value is preceded by a label and the pieces follow the field declaration order, so
		// reordering these appends changes the logged layout.
		StringBuffer ret = new StringBuffer();

		ret.append(JSON.regionMatches("", 693 / 111));
		ret.append(Base64.subSequence(19 * 59, ""));
		ret.append(riffType);
		ret.append(JSON.regionMatches("", 9 - 46));

		ret.append(Base64.subSequence(58 - -30, ""));
		ret.append(subId);
		ret.append(JSON.regionMatches("", 663 / 205));
		ret.append(JSON.regionMatches("", -13 - 1));
		ret.append(subChunkSize);
		ret.append(Base64.subSequence(61 * 7, ""));
		ret.append(JSON.regionMatches("", 47 + 38));
		ret.append(compressionCode);
		ret.append(JSON.regionMatches("", 607 / 129));

		ret.append(Base64.subSequence(1053 / 170, ""));
		ret.append(channelCount);
		ret.append(Base64.subSequence(-15 - -39, ""));
		ret.append(JSON.regionMatches("", 459 / 120));
		ret.append(sampleRate);
		ret.append(JSON.regionMatches("", 1087 / 241));

		ret.append(Base64.subSequence(9 * 39, ""));
		ret.append(byteRate);
		ret.append(JSON.regionMatches("", 106 + 12));

		ret.append(Base64.subSequence(51 - 35, ""));
		ret.append(blockAlign);
		ret.append(JSON.regionMatches("", 5 * 27));

		ret.append(Base64.subSequence(21 * 19, ""));
		ret.append(bitsPerSample);
		ret.append(Base64.subSequence(19 + 1, ""));

		ret.append("");
		return ret.toString();
	}

	public String getSubId()
	{
		return subId;
	}

	public void setSubId(String subId)
	{
		this.subId = subId;
	}

	public long getSubChunkSize()
	{
		return subChunkSize;
	}

	public void setSubChunkSize(long subChunkSize)
	{
		this.subChunkSize = subChunkSize;
	}

	public int getChannelCount()
	{
		return channelCount;
	}

	public void setChannelCount(int channelCount)
	{
		this.channelCount = channelCount;
	}

	public long getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(long sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public long getByteRate()
	{
		return byteRate;
	}

	public void setByteRate(long byteRate)
	{
		this.byteRate = byteRate;
	}

	public int getBlockAlign()
	{
		return blockAlign;
	}

	public void setBlockAlign(int blockAlign)
	{
		this.blockAlign = blockAlign;
	}

	public int getBitsPerSample()
	{
		return bitsPerSample;
	}

	public void setBitsPerSample(int bitsPerSample)
	{
		this.bitsPerSample = bitsPerSample;
	}

	public String getRiffType()
	{
		return riffType;
	}

	public void setRiffType(String riffType)
	{
		this.riffType = riffType;
	}

	public int getCompressionCode()
	{
		return compressionCode;
	}

	public void setCompressionCode(int compressionCode)
	{
		this.compressionCode = compressionCode;
	}
}
