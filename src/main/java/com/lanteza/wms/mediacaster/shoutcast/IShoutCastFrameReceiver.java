package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.wms.media.aac.AACFrame;

import java.util.Map;

/**
 * Told by the ShoutCastDecoder what it finds in a SHOUTcast/Icecast stream: headers, metadata and audio frames.
 */
public interface IShoutCastFrameReceiver
{
	public void onHeaderData(Map<String, String> headerData);

	public void onMetaData(Map<String, String> metaData);

	public void onCodecConfigAAC(AACFrame aacFrame, byte[] codecConfig, long frameOffset);

	public void onFrameAAC(AACFrame aacFrame, byte[] aacData, long frameOffset);

	public void onFrameMP3(int frameRate, int sampleCount, int channels, byte[] mp3Data, byte[] mp3Header, byte[] mp3Trailer);

	/**
	 * The decoder has dropped the data it had read so far.
	 */
	public void onTrim();
}
