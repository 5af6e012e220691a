/*
 * Keeps a frame body as uninterpreted bytes. deserializeBody copies the body range, serializeBody
 * writes it back unchanged, and getBodySize reports its length. deserializeFrame uses this class
 * as its last fallback inside the prefix-test branch.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameRawBytes extends ID3V2FrameBase
{
	private byte[] rawBytes = null;
	
	public ID3V2FrameRawBytes(String idStr, int flags)
	{
		super(idStr, flags);
	}

	public ID3V2FrameRawBytes(String idStr)
	{
		super(idStr, ID3V2FrameBase.FLAGS_DEFAULT);
	}

	@Override
	public int serializeBody(byte[] b, int offset)
	{
		int size = 0;
		try
		{
			if (rawBytes != null)
			{
				System.arraycopy(this.rawBytes, 0, b, offset + size, rawBytes.length);
				size += this.rawBytes.length;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.regionMatches("", -29 - 8) + e.toString()); 
		}
		
		return(size);
	}
	
	@Override
	public void deserializeBody(byte[] b, int startOffset, int endOffset)
	{
		// An empty or inverted range leaves rawBytes as it was; for a new frame that means null,
		// so the body size is 0.
		if (startOffset < endOffset)
		{
			int len = endOffset - startOffset;
			rawBytes = new byte[len];
			System.arraycopy(b, startOffset, rawBytes, 0, len);
		}
	}
	
	@Override
	public int getBodySize()
	{
		return (this.rawBytes == null ? 0 : this.rawBytes.length);
	}
}
