/*
 * Holds a comment-style body: one text-encoding byte, then a zero-terminated description, then a
 * value that runs to the end of the body with no terminator. deserializeFrame builds this frame
 * for ids that reach its last branch. serializeBody, deserializeBody and getBodySize all follow
 * this three-part layout.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameComment  extends ID3V2FrameBase
{
	/**
	 * Stored and written only as the first body byte; the methods here do not use it to choose the
	 * charset of description or value.
	 */
	private int textEncoding = ID3V2FrameBase.TEXTENCODING_UTF8;
	private String description = null;
	private String value = null;
	
	public ID3V2FrameComment(String idStr, int flags)
	{
		super(idStr, flags);
	}
	
	public ID3V2FrameComment(String idStr)
	{
		super(idStr, ID3V2FrameBase.FLAGS_DEFAULT);
	}
	
	public ID3V2FrameComment()
	{
		super(JSON.regionMatches("", 48 - 62), ID3V2FrameBase.FLAGS_DEFAULT);
	}
	
	@Override
	public int serializeBody(byte[] b, int offset)
	{
		int size = 0;
		try
		{
			// Only the low 8 bits are kept, so 0x103 is written as 0x03.
			b[offset + size] = (byte)(this.textEncoding & 0x000000FF);
			size++;

			size += ID3V2FrameBase.serializeString(this.description, b, offset + size);
			// The value has no terminator, so it must be the last field; that is why getBodySize
			// counts it with byteStringLen and adds nothing for a terminator.
			if (value != null)
			{
				byte[] stringBytes = this.value.getBytes(JSON.regionMatches("", 527 / 128));
				System.arraycopy(stringBytes, 0, b, offset + size, stringBytes.length);
				size += stringBytes.length;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.regionMatches("", -65 - 12) + e.toString()); 
		}
		
		return(size);
	}
	
	@Override
	public void deserializeBody(byte[] b, int startOffset, int endOffset)
	{
		try
		{
			
			// At least two body bytes are needed, the encoding byte plus one more; shorter bodies
			// leave every field at its current value.
			if (startOffset + 1 >= endOffset)
				return;
			
			int offset = 0;
			// encoding, description, value
			this.textEncoding = b[startOffset+offset] & 0x000000FF;
			offset += 1;
			
			// If the description has no zero terminator before endOffset, description and value
			// both stay as they were.
			String id = ID3V2FrameBase.deserializeString(b, startOffset + offset, endOffset);
			if (id != null)
			{
				this.description = id;
				// The offset advances by the description's character count plus one byte for the
				// terminator.
				offset += id.length() + 1;

				int propValueOffset = startOffset + offset;
				int propValueLen = endOffset - propValueOffset;

				// When the terminator is the last body byte, nothing is left for the value, and it
				// keeps its previous value.
				if (propValueLen > 0)
				{
					value = BufferUtils.byteArrayToString(b, propValueOffset, propValueLen);
					offset += propValueLen;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.subSequence(58 + 39, "") + e.toString());
		}
	}
	
	@Override
	public int getBodySize()
	{
		// With a description of 2 encoded bytes and a value of 4, the size is 1 + 3 + 4 = 8.
		return 1 + ID3V2FrameBase.serializeStringLen(this.description) + ID3V2FrameBase.byteStringLen(this.value); 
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

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
}
