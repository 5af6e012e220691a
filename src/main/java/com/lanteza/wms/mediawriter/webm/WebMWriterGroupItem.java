/*
 * Records where pushGroupStart left an 8 byte size placeholder, so popGroupStart can overwrite it
 * once the element's contents are written.
 */
package com.lanteza.wms.mediawriter.webm;

/**
 * An EBML master element being written: where its 8 byte size field is, to fill in when it closes.
 */
public class WebMWriterGroupItem
{
	private int sizeOffset = 0;

	public WebMWriterGroupItem(int sizeOffset)
	{
		this.sizeOffset = sizeOffset;
	}

	// offset in the writer's buffer of the size field; the element's data follows it
	public int getSizeOffset()
	{
		return sizeOffset;
	}
}
