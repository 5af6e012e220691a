package com.lanteza.wms.media.aac;

public class AACFrame
{
	public static final int SAMPLES_PER_RAW_DATA_BLOCK = 1024;
	public static final int SAMPLES_PER_RAW_DATA_BLOCK_LD = 512;
	public static final int AOT_ER_AAC_LD = 23;

	private int size = 0;
	private int rateIndex = 0;
	private int sampleRate = 0;
	private int channelIndex = 0;
	private int channels = 0;
	private int rdb = 0;
	private int profileObjectType = 0;
	private boolean errorBitsAbsent = true;

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getRateIndex()
	{
		return rateIndex;
	}

	public void setRateIndex(int rateIndex)
	{
		this.rateIndex = rateIndex;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public int getChannelIndex()
	{
		return channelIndex;
	}

	public void setChannelIndex(int channelIndex)
	{
		this.channelIndex = channelIndex;
	}

	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}

	// ADTS number_of_raw_data_blocks_in_frame: the frame holds rdb+1 raw data blocks
	public int getRdb()
	{
		return rdb;
	}

	public void setRdb(int rdb)
	{
		this.rdb = rdb;
	}

	public int getProfileObjectType()
	{
		return profileObjectType;
	}

	public void setProfileObjectType(int profileObjectType)
	{
		this.profileObjectType = profileObjectType;
	}

	public boolean isErrorBitsAbsent()
	{
		return errorBitsAbsent;
	}

	public void setErrorBitsAbsent(boolean errorBitsAbsent)
	{
		this.errorBitsAbsent = errorBitsAbsent;
	}

	// audio samples (per channel) that the frame decodes to: 1024 per raw data block, 512 for AAC-LD
	public int getSampleCount()
	{
		int perBlock = profileObjectType == AOT_ER_AAC_LD ? SAMPLES_PER_RAW_DATA_BLOCK_LD : SAMPLES_PER_RAW_DATA_BLOCK;
		return perBlock * (rdb + 1);
	}

}
