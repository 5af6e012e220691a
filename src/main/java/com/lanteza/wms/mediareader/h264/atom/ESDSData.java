/*
 * Holds the esds decoder config values, all starting at zero, and the decoder-specific bytes,
 * which stay null until the parser fills them.
 */
package com.lanteza.wms.mediareader.h264.atom;

/**
 * The esds box of an MPEG-4 audio sample entry: the DecoderConfigDescriptor fields and the
 * DecoderSpecificInfo (for AAC the AudioSpecificConfig).
 */
public class ESDSData
{
	public int objecType = 0;
	public int streamType = 0;
	public int bufferSize = 0;
	public int maxBitRate = 0;
	public int avgBitRate = 0;
	public byte[] specData = null;

	public byte[] getSpecData()
	{
		return specData;
	}
}
