package com.lanteza.wms.media.ac3;

/**
 * The header fields of an AC-3 or E-AC-3 sync frame.
 */
public class AC3Frame
{
	boolean enhanced = false;
	int fscod = 0;
	int frmsizecod = 0;
	int bsid = 0;
	int bsmod = 0;
	int acmod = 0;
	int lfeon = 0;
	int numBlocks = 6;

	int sampleRate = 0;
	int channels = 0;
	int frameSize = 0;

	public int getSampleRate()
	{
		return sampleRate;
	}

	public int getChannels()
	{
		return channels;
	}

	// bytes of the whole sync frame
	public int getFrameSize()
	{
		return frameSize;
	}

	// 256 samples an audio block: 1536 for AC-3
	public int getSamplesPerFrame()
	{
		return 256 * numBlocks;
	}
}
