/*
 * Holds the avcC record bytes and the profile, compatibility and level values read from it. The
 * three numbers start at -1 and the bytes at null until set, so -1 means the value was not filled.
 */
package com.lanteza.wms.mediareader.h264.atom;

/**
 * The avcC box of an H.264 sample entry: the AVCDecoderConfigurationRecord and its profile and level.
 */
public class AVCCData
{
	private byte[] avccBytes = null;
	private int avcProfile = -1;
	private int avcProfileCompat = -1;
	private int avcLevel = -1;

	public byte[] getAvccBytes()
	{
		return avccBytes;
	}

	public void setAvccBytes(byte[] avccBytes)
	{
		this.avccBytes = avccBytes;
	}

	public int getAvcProfile()
	{
		return avcProfile;
	}

	public void setAvcProfile(int avcProfile)
	{
		this.avcProfile = avcProfile;
	}

	public void setAvcProfileCompat(int avcProfileCompat)
	{
		this.avcProfileCompat = avcProfileCompat;
	}

	public int getAvcLevel()
	{
		return avcLevel;
	}

	public void setAvcLevel(int avcLevel)
	{
		this.avcLevel = avcLevel;
	}
}
