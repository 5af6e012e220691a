/*
 * Holds one destination part's encoder settings as plain fields. The part is tied to its
 * destination through init, and its codec decides between passing through, dropping and encoding.
 * getAndSetLogStop is the only method with logic beyond get and set.
 */
package com.lanteza.wms.transcoder.model;

/**
 * Base of the destination parts (audio, video, data) of a transcoder template: the destination they belong
 * to, the codec (TranscoderStream.TRANSCODING_PASSTHROUGH passes the source through,
 * TranscoderStream.TRANSCODING_DISABLE drops it), the encoder implementation, the bitrate (or the template's
 * bitrate text when it names a placeholder), the GPU, the sample rate and whether the encoder start was logged.
 */
public abstract class TranscoderStreamDestinationBase
{
	protected TranscoderStreamDestination destination = null;
	/**
	 * Starts as pass-through, so a new part passes the source through until setCodec changes it.
	 */
	protected int codec = TranscoderStream.TRANSCODING_PASSTHROUGH;
	protected int implementation = TranscoderStream.ENCODING_IMPLEMENTATION_DEFAULT;
	protected int bitrate = 0;
	/**
	 * Separate from bitrate; setting one does not change the other.
	 */
	protected String bitrateStr = null;
	/**
	 * Starts at -1, and it is a plain int: nothing here checks it.
	 */
	protected int gpuId = -1;
	protected int sampleRate = 0;
	protected boolean logStop = false;

	public void init(TranscoderStreamDestination destination)
	{
		this.destination = destination;
	}

	public TranscoderStreamDestination getDestination()
	{
		return destination;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	/**
	 * isPassThrough and isDisable never both hold, and both are false for any codec that encodes.
	 */
	public boolean isPassThrough()
	{
		return codec == TranscoderStream.TRANSCODING_PASSTHROUGH;
	}

	public boolean isDisable()
	{
		return codec == TranscoderStream.TRANSCODING_DISABLE;
	}

	public int getImplementation()
	{
		return implementation;
	}

	public void setImplementation(int implementation)
	{
		this.implementation = implementation;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	public String getBitrateStr()
	{
		return bitrateStr;
	}

	public void setBitrateStr(String bitrateStr)
	{
		this.bitrateStr = bitrateStr;
	}

	public int getGPUID()
	{
		return gpuId;
	}

	public void setGPUID(int gpuId)
	{
		this.gpuId = gpuId;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public boolean isLogStop()
	{
		return logStop;
	}

	/**
	 * True if the encoder start was logged already; marks it logged.
	 */
	public boolean getAndSetLogStop()
	{
		// Only the first call after construction returns false; every later call returns true,
		// since nothing in this class clears the flag.
		boolean ret = logStop;
		logStop = true;
		return ret;
	}
}
