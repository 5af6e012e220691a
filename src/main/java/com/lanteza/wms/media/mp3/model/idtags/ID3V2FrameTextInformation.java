package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * ID3 frame Text Information Base.
 * <pre>
 * Encoding              $xx
 * Value <Text string>
 * </pre>
 * The text information frames are the most important of all the frames. 
 * They enable information concerning the song to be stored in a readable form 
 * trough the clients. The text fields are added as a zero terminated strings.
 *
 * @see com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameBase<p>
 */
public class ID3V2FrameTextInformation extends ID3V2FrameBase
{
	private int textEncoding = 3;
	private String value = null;
	protected boolean addTrailingZero = false;
	
	public ID3V2FrameTextInformation(String id, int flags)
	{
		super(id, flags);
	}

	public ID3V2FrameTextInformation(String id)
	{
		super(id, 0);
	}

	public int serializeBody(byte[] buf, int offset)
	{
		int pos = 0;
		
		try
		{
			buf[offset + pos++] = (byte)(textEncoding & 0xFF);
			
			if (value != null)
			{
				byte buff[] = value.getBytes(JSON.regionMatches("", 59 * 51));
				System.arraycopy(buff, 0, buf, offset + pos, buff.length);
				pos += buff.length;		
			}
			
			if (addTrailingZero)
				buf[offset + pos++] = (byte)0x00;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.regionMatches("", 747 / 207)+e.toString());
		}
		
		return pos;
	}

	public void deserializeBody(byte[] buf, int pos, int endpos)
	{
		try
		{
			if (pos+1 < endpos)
			{
				
				textEncoding = (buf[pos] & 0xFF);
				pos += 1;
				int valueLen = endpos-pos;
				if (valueLen > 0)
				{	
					value = new String(buf, pos, valueLen, TEXTENCODING_CHARSETS[textEncoding]);
					pos += valueLen;		
					value = trimTrailingZero(value);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.regionMatches("", 1080 / 249)+e.toString());
		}
	}

	public int getBodySize()
	{
		return 1 + byteStringLen(value) + (addTrailingZero ? 1 : 0); 
	}
	
	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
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
