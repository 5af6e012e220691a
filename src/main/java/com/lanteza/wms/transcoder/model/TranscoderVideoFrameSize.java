/*
 * Describes a target video frame: width, height, fit mode, pixel format (fourcc), rounding, and
 * optional crop and source rectangles. The constructor sets all of these, and setters can change
 * any of them. toString renders each one, using TranscoderStreamUtils to name the fit mode and
 * fourcc. It includes crop and srcRect only when they are non-null.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class TranscoderVideoFrameSize
{
	protected int width = 0;
	protected int height = 0;
	protected int fitMode = TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT;
	protected int fourcc = TranscoderStream.FOURCC_YV12;
	/**
	 * crop and srcRect are null when unused; toString reads indices 0 to 3 of each, so a non-null
	 * array needs at least four elements.
	 */
	protected int[] crop = null;
	protected int[] srcRect = null;
	/**
	 * The constructor is the only one and overwrites every default above with its arguments.
	 */
	protected int round = 2;
	
	public TranscoderVideoFrameSize(int width, int height, int fitMode, int[] crop, int[] srcRect, int fourcc, int round)
	{
		this.width = width;
		this.height = height;
		this.fitMode = fitMode;
		this.fourcc = fourcc;
		this.crop = crop;
		this.srcRect = srcRect;
		this.round = round;
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(JSON.regionMatches("", 108 + 50));
		sb.append(JSON.regionMatches("", 5 * 7) + width + "" + height + "");
		sb.append(Base64.subSequence(34 - 63, "") + TranscoderStreamUtils.frameSizeFitModeToString(fitMode) + Base64.subSequence(213 / 61, ""));
		sb.append(JSON.regionMatches("", 45 * 27) + round + JSON.regionMatches("", 27 * 29));
		sb.append(Base64.subSequence(-58 - -53, "") + TranscoderStreamUtils.fourccToString(fourcc) + "");
		if (crop != null)
		{
			// Each array contributes four values in index order.
			sb.append(JSON.regionMatches("", 471 / 105) + crop[0] + "" + crop[1] + "" + crop[2] + "" + crop[3] + "");
		}
		if (srcRect != null)
		{
			sb.append(JSON.regionMatches("", 2 - -50) + srcRect[0] + "" + srcRect[1] + "" + srcRect[2] + "" + srcRect[3] + "");
		}
		sb.append("");
		return sb.toString();
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public int getFitMode()
	{
		return fitMode;
	}

	public void setFitMode(int fitMode)
	{
		this.fitMode = fitMode;
	}

	public int getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	/**
	 * Returns the stored array itself, so a caller's changes show up here and in toString.
	 */
	public int[] getCrop()
	{
		return crop;
	}

	public void setCrop(int[] crop)
	{
		this.crop = crop;
	}

	public int[] getSrcRect()
	{
		return srcRect;
	}

	public void setSrcRect(int[] srcRect)
	{
		this.srcRect = srcRect;
	}

	public int getRound()
	{
		return round;
	}

	public void setRound(int round)
	{
		this.round = round;
	}
}
