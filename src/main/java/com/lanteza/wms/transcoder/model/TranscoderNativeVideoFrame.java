/*
 * A plain data holder with public fields and a few accessors, filled by the caller and read field
 * by field. hasData and isValid are the only logic: isValid checks that the buffer is long enough
 * for the frame that the size fields describe.
 */
package com.lanteza.wms.transcoder.model;

/**
 * A raw video frame passed to and from the native transcoder: an overlay image going in, a grabbed frame
 * coming out. The bytes hold height rows of stride bytes from frameStartOffset on, in the pixel format fourcc
 * (BGRA for overlays and grabs). For an overlay the dst fields place it on the frame: position, size and
 * alignment flags.
 */
public class TranscoderNativeVideoFrame
{
	/**
	 * A long, not an int, and 0 until a caller sets it.
	 */
	public long fourcc = 0;
	public byte[] bytes = null;
	public int stride = 0;
	public int frameStartOffset = 0;
	public int width = 0;
	public int height = 0;
	public int dstX = 0;
	public int dstY = 0;
	/**
	 * Unlike dstX and dstY, which start at 0, the destination size fields start at -1.
	 */
	public int dstWidth = -1;
	public int dstHeight = -1;
	public int dstAlign = 0;
	/**
	 * Has a getter but no setter, so only a direct write to the public field changes it from -1.
	 */
	public long timecode = -1;

	public boolean hasData()
	{
		// An empty array counts as no data, the same as null.
		return bytes != null && bytes.length > 0;
	}

	/**
	 * True when the bytes hold the whole frame that width, height and stride describe.
	 */
	public boolean isValid()
	{
		// Checking hasData first means bytes is non-null on the next line. Zero or negative sizes
		// and a negative offset make the frame invalid rather than trivially valid.
		if (!hasData() || width <= 0 || height <= 0 || stride <= 0 || frameStartOffset < 0)
			return false;
		// Widened to long so that stride times height cannot wrap in int. Stride 65536 and height
		// 32768 give 2^31, which as an int would be negative and would let any buffer pass. For
		// 1920x1080 BGRA with stride 7680 and offset 0, the buffer needs at least 8,294,400 bytes.
		return bytes.length >= frameStartOffset + ((long)stride * height);
	}

	public void setFourcc(long fourcc)
	{
		this.fourcc = fourcc;
	}

	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
	}

	public void setStride(int stride)
	{
		this.stride = stride;
	}

	public void setFrameStartOffset(int frameStartOffset)
	{
		this.frameStartOffset = frameStartOffset;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public int getDstX()
	{
		return dstX;
	}

	public void setDstX(int dstX)
	{
		this.dstX = dstX;
	}

	public int getDstY()
	{
		return dstY;
	}

	public void setDstY(int dstY)
	{
		this.dstY = dstY;
	}

	public int getDstWidth()
	{
		return dstWidth;
	}

	public void setDstWidth(int dstWidth)
	{
		this.dstWidth = dstWidth;
	}

	public int getDstHeight()
	{
		return dstHeight;
	}

	public void setDstHeight(int dstHeight)
	{
		this.dstHeight = dstHeight;
	}

	public int getDstAlign()
	{
		return dstAlign;
	}

	public void setDstAlign(int dstAlign)
	{
		this.dstAlign = dstAlign;
	}

	public long getTimecode()
	{
		return timecode;
	}
}
