/*
 * Dispatches a video codec id to the matching config decoder and returns that decoder's result as
 * an ICodecConfigInfoVideo. Errors thrown by a decoder never escape this method.
 */
package com.lanteza.wms.media.model;

import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;

public class CodecConfigInfoUtils
{
	/**
	 * These ids have the same values that TransportStreamUtils.videoCodecToStreamType maps, so 7
	 * means H.264 there too.
	 */
	public static final int CODEC_VIDEO_H264 = 7;
	public static final int CODEC_VIDEO_MPEG4 = 10;
	public static final int CODEC_VIDEO_MPEG2 = 11;

	// the codec config of a video track (AVCC for H.264, the sequence headers for MPEG-2/4) as width, height, rate
	public static ICodecConfigInfoVideo parseCodecConfigInfoVideo(int videoCodec, byte[] codecConfig)
	{
		if (codecConfig == null || codecConfig.length == 0)
			return null;

		ICodecConfigInfoVideo info = null;
		try
		{
			switch (videoCodec)
			{
			case CODEC_VIDEO_H264:
				info = H264Utils.decodeAVCC(codecConfig, 0);
				break;
			case CODEC_VIDEO_MPEG4:
				info = MPEG4Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
				break;
			case CODEC_VIDEO_MPEG2:
				info = MPEG2Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
				break;
			default:
				break;
			}
		}
		catch (Exception e)
		{
			// Any exception from a decoder, e.g. on a truncated config, gives null, just as an
			// unknown codec or empty input does.
			info = null;
		}
		return info;
	}
}
