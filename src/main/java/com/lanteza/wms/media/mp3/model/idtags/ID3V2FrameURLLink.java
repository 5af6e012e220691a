/*
 * Holds a URL frame body that is only the URL bytes, with no encoding byte and no terminator
 * written. serializeBody encodes the URL with a charset named by a looked-up string and copies it
 * into the buffer. getBodySize reports byteStringLen of the same URL so the buffer can be sized
 * first. deserializeBody takes every byte from pos to endpos as the URL.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * ID3 frame URL Link Base.
 * <pre>
 * URL  <text string>
 * </pre>                                                                                                                 
 * The 'literal URL' should not contain any parameters and spaces. The frames
 * do not take an encoding byte.
 *
 * @see com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameBase<p>
 */
public class ID3V2FrameURLLink extends ID3V2FrameBase
{
	private int textEncoding = 3;
	private String url = null;
	
	public ID3V2FrameURLLink(String id, int flags)
	{
		super(id, flags);
	}

	public ID3V2FrameURLLink(String id)
	{
		super(id, 0);
	}

	/**
	 * Returns the bytes written; a null URL writes nothing and returns 0.
	 */
	public int serializeBody(byte[] buf, int offset)
	{
		int pos = 0;
		
		try
		{
			if (url != null)
			{
				byte buff[] = url.getBytes(JSON.regionMatches("", 53 - 45));
				System.arraycopy(buff, 0, buf, offset + pos, buff.length);
				pos += buff.length;		
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.subSequence(1213 / 223, "")+e.toString());
		}
		
		return pos;
	}

	public void deserializeBody(byte[] buf, int pos, int endpos)
	{
		try
		{
			// A zero or negative length leaves url unchanged, so an empty body keeps any earlier
			// value.
			int urlLen = endpos-pos;
			if (urlLen > 0)
			{	
				url = BufferUtils.byteArrayToString(buf, pos, urlLen);
				pos += urlLen;		
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.subSequence(39 * 29, "")+e.toString());
		}
	}

	public int getBodySize()
	{
		return byteStringLen(url);
	}
	
	public String getURL()
	{
		return url;
	}

	public void setURL(String url)
	{
		this.url = url;
	}

	public int getTextEncoding()
	{
		return textEncoding;
	}
	
	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}
}
