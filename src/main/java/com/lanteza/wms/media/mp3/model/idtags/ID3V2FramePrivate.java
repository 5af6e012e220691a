/*
 * Holds a private-frame body: a zero-terminated owner identifier followed by opaque data up to the
 * end of the body. serializeBody and deserializeBody use this two-part layout, and getBodySize
 * adds the terminated identifier length to the data length.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FramePrivate  extends ID3V2FrameBase
{
	private String ownerIdentifier = null;
	private byte[] data = null;
	
	public ID3V2FramePrivate(String idStr, int flags)
	{
		super(idStr, flags);
	}

	public ID3V2FramePrivate()
	{
		super(JSON.regionMatches("", -7 - 35), ID3V2FrameBase.FLAGS_DEFAULT);
	}
	
	@Override
	public int serializeBody(byte[] b, int offset)
	{
		int size = 0;
		try
		{
			size += ID3V2FrameBase.serializeString(this.ownerIdentifier, b, offset + size);
			
			if (data != null)
			{
				System.arraycopy(data, 0, b, offset+size, data.length);
				size += data.length;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.regionMatches("", 2 + 90) + e.toString()); 
		}
		
		return(size);
	}
	
	@Override
	public void deserializeBody(byte[] b, int startOffset, int endOffset)
	{
		try
		{
			// There is no minimum-length check: an empty range makes deserializeString return
			// null, so both fields stay unchanged.
			String id; 
			int offset = 0;
			
			id = ID3V2FrameBase.deserializeString(b, startOffset + offset, endOffset);
			if (id != null)
			{
				this.ownerIdentifier = id;
				offset += id.length() + 1;
				
				int propValueOffset = startOffset + offset;
				int propValueLen = endOffset - propValueOffset;
				
				if (propValueLen > 0)
				{
					// Only the bytes after the terminator are copied into a new array; if the
					// terminator ends the body, data keeps its previous value.
					data = new byte[propValueLen];
					System.arraycopy(b, propValueOffset, data, 0, propValueLen);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.regionMatches("", 664 / 135) + e.toString());
		}
	}
	
	@Override
	public int getBodySize()
	{
		// An identifier of 5 encoded bytes plus 2 bytes of data gives 6 + 2 = 8.
		return ID3V2FrameBase.serializeStringLen(this.ownerIdentifier) + (this.data == null ? 0 : this.data.length); 
	}

	public String getOwnerIdentifier()
	{
		return ownerIdentifier;
	}

	public void setOwnerIdentifier(String ownerIdentifier)
	{
		this.ownerIdentifier = ownerIdentifier;
	}

	public byte[] getData()
	{
		return data;
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}
}
