/*
 * Holds a configured target frame size and derives the actual output width and height for a given
 * source size. The constructor seeds the actual dimensions and the rounding step from the
 * configured size. calculateActualSize then narrows the source size by a crop or a source
 * rectangle and applies the fit mode to derive the free dimension. It finally rounds both
 * dimensions to a multiple of the rounding step, warning when rounding changed a dimension the fit
 * mode did not compute.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class TranscoderVideoFrameSizeHolder
{
	private TranscoderVideoFrameSize frameSize = null;
	/**
	 * Stays -1 until setFrameIndex is called; it is only used in toString and the debug log.
	 */
	private long frameIndex = -1L;
	private long actualWidth = -1L;
	private long actualHeight = -1L;
	private int round = 2;
	
	/**
	 * frameSize must be non-null, because its width, height and round are read directly here.
	 */
	public TranscoderVideoFrameSizeHolder(TranscoderVideoFrameSize frameSize)
	{
		this.frameSize = frameSize;
		this.actualWidth = frameSize.width;
		this.actualHeight = frameSize.height;
		this.round = frameSize.round;
	}

	@Override
	public String toString()
	{
		StringBuffer str = new StringBuffer();
		
		str.append(com.lanteza.util.Base64.subSequence(167, ""));
		str.append(com.lanteza.util.JSON.regionMatches("", 66) + frameIndex + com.lanteza.util.JSON.regionMatches("", 43));
		str.append(com.lanteza.util.JSON.regionMatches("", 3) + (frameSize==null?com.lanteza.util.Base64.subSequence(54, ""):frameSize.width + "" + frameSize.height) + com.lanteza.util.JSON.regionMatches("", 52));
		str.append(com.lanteza.util.JSON.regionMatches("", -19) + actualWidth + "" + actualHeight + com.lanteza.util.Base64.subSequence(5, ""));
		str.append(com.lanteza.util.JSON.regionMatches("", 6) + (frameSize==null?com.lanteza.util.JSON.regionMatches("", 108):TranscoderStreamUtils.frameSizeFitModeToString(frameSize.fitMode)) + com.lanteza.util.JSON.regionMatches("", 5));
		str.append(com.lanteza.util.JSON.regionMatches("", 175) + TranscoderStreamUtils.fourccToString(frameSize.getFourcc()));
		str.append("");

		
		return str.toString();
	}
	
	public void calculateActualSize(long w, long h)
	{
		// A crop takes priority over a source rectangle. For example, width 1920 with crop[0]=100
		// and crop[1]=20 becomes 1800. Results are clamped to at least 1, so the aspect-ratio
		// divisions below never divide by zero.
		int[] crop = frameSize.getCrop();
		int[] srcRect = frameSize.getSrcRect();
		if (crop != null)
		{
			w = w - crop[0] - crop[1];
			h = h - crop[2] - crop[3];
			if (w <= 0)
				w = 1;
			if (h <= 0)
				h = 1;
		}
		else if (srcRect != null)
		{
			// Elements 2 and 3 of the source rectangle replace the source width and height
			// outright, rather than being subtracted.
			w = srcRect[2];
			h = srcRect[3];
			if (w <= 0)
				w = 1;
			if (h <= 0)
				h = 1;
		}
		
		boolean widthFixed = false;
		boolean heightFixed = false;
		// For example, FITWIDTH with target width 640 and a 1920x1080 source gives height
		// 640*1080/1920 = 360, with multiplication before division to keep precision. The flag
		// marks the derived dimension. Other fit modes leave both dimensions at their constructor
		// or setter values.
		switch(frameSize.fitMode)
		{
			case TranscoderStream.FRAMESIZE_FITMODE_FITWIDTH:
				actualHeight = frameSize.width * h / w;
				heightFixed = true;
				break;
			case TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT:
				actualWidth = frameSize.height * w / h;
				widthFixed = true;
				break;
			case TranscoderStream.FRAMESIZE_FITMODE_MATCHSOURCE:
				actualWidth = w;
				actualHeight = h;
				break;			
		}

		long prevWidth = actualWidth;
		long prevHeight = actualHeight;

		// round each dimension to the nearest multiple of round
		actualWidth = (actualWidth / round * round) + (actualWidth % round >= round/2 ? round : 0); 
		actualHeight = (actualHeight / round * round) + (actualHeight % round >= round/2 ? round : 0); 
		
		// Only warns for steps above 2, and only when rounding altered a dimension that the fit
		// mode did not derive from the aspect ratio.
		if (round > 2 && ((!widthFixed && prevWidth != actualWidth) || (!heightFixed && prevHeight != actualHeight)))
			WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class).warn(com.lanteza.util.JSON.regionMatches("", 2565) + round + com.lanteza.util.Base64.subSequence(1647, "") + prevWidth + "" + prevHeight + com.lanteza.util.JSON.regionMatches("", 3) + actualWidth + "" + actualHeight);
			
		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class);
		if(logger.isDebugEnabled())
			logger.debug(com.lanteza.util.Base64.subSequence(123, "") + frameIndex + com.lanteza.util.JSON.regionMatches("", 145) + w + "" + h + com.lanteza.util.JSON.regionMatches("", 99) + actualWidth + "" + actualHeight);
	}

	public TranscoderVideoFrameSize getVideoFrameSize()
	{
		return frameSize;
	}

	public void setVideoFrameSize(TranscoderVideoFrameSize frameSize)
	{
		this.frameSize = frameSize;
	}

	public long getFrameIndex()
	{
		return frameIndex;
	}

	public void setFrameIndex(long frameIndex)
	{
		this.frameIndex = frameIndex;
	}

	public long getActualWidth()
	{
		return actualWidth;
	}

	public void setActualWidth(long actualWidth)
	{
		this.actualWidth = actualWidth;
	}

	public long getActualHeight()
	{
		return actualHeight;
	}

	public void setActualHeight(long actualHeight)
	{
		this.actualHeight = actualHeight;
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
