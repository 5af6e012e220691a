package com.lanteza.wms.media.h264;

import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

/**
 * What an AVCDecoderConfigurationRecord (AVCC) and its first sequence parameter set say about the video.
 */
public class H264CodecConfigInfo implements ICodecConfigInfoVideo
{
	public int profileIDC = 0;
	public int levelIDC = 0;
	public int nalUnitLen = 4;

	// coded size (whole macroblocks)
	public int width = 0;
	public int height = 0;

	// size after the frame cropping of the SPS, the width scaled by the sample aspect ratio
	public int displayWidth = 0;
	public int displayHeight = 0;

	public int sarWidth = 0;
	public int sarHeight = 0;

	public double frameRate = 0.0;

	public int getCodec()
	{
		return 7;
	}

	public int getFrameWidth()
	{
		return width;
	}

	public int getFrameHeight()
	{
		return height;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public int getProfile()
	{
		return profileIDC;
	}

	public int getLevel()
	{
		return levelIDC;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	@Override
	public String toString()
	{
		StringBuffer s = new StringBuffer();
		s.append("{H264CodecConfigInfo: profile: ");
		s.append(H264Utils.profileIDCToString(profileIDC));
		s.append(", level: ");
		s.append(H264Utils.levelIDCToString(levelIDC));
		s.append(", frameSize: ");
		s.append(width);
		s.append("x");
		s.append(height);
		s.append(", displaySize: ");
		s.append(displayWidth);
		s.append("x");
		s.append(displayHeight);
		if (sarWidth > 0 && sarHeight > 0)
		{
			s.append(", sar: ");
			s.append(sarWidth);
			s.append(":");
			s.append(sarHeight);
		}
		s.append(", frameRate: ");
		s.append(frameRate);
		s.append(", nalUnitLen: ");
		s.append(nalUnitLen);
		s.append("}");
		return s.toString();
	}
}
