package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * ID3 frame RecommendedBufferSize.
 * <pre>
 * Size       $xx xx xx
 * Reserved   $xx
 * Offset $xx xx xx xx
 * </pre>
 * The "Recommended buffer size" frame could be used as a hint for the media
 * player of badly interleaved media streams. The minimum recommended buffer
 * size for maximum performance is calculated as follows:
 * <pre>
 * [highest bitrate] * [the audio size specified in the field below] * 2
 * </pre>
 * where the highest bitrate is the highest Xing bitrate for VBR or the nominal
 * bitrate for CBR of any of the involved files. The "embedded info" flag,
 * indicates that an ID3v2 frame equal to the tag body of this frame is
 * embedded at the offset specified in the 'Offset to next tag' field. This
 * 'Offset' is calculated from after the last byte of this tag.
 *
 * @see com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameBase<p>
 */
public class ID3V2FrameRecommendedBufferSize extends ID3V2FrameBase
{
	private int bufferSize = 10000;
	private byte embeddedFlag = 0;
	private long offsetToNextTag = 0;
	
	public ID3V2FrameRecommendedBufferSize(String id, int flags)
	{
		super(id, flags);
	}

	public ID3V2FrameRecommendedBufferSize()
	{
		super(Base64.subSequence(-4 + 31, ""), 0);
	}
	
	public int serializeBody(byte[] buf, int offset)
	{
		int pos = 0;
		
		try
		{
			BufferUtils.intToByteArray(bufferSize, buf, offset+pos,3);
			pos += 3;
			buf[offset + pos++] = (byte)(embeddedFlag & 0xFF);
			BufferUtils.longToByteArray(offsetToNextTag, buf, offset + pos,4);
			pos += 4;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.subSequence(22 + 91, "")+e.toString());
		}
		
		return pos;
	}
	
	public void deserializeBody(byte[] buf, int pos, int endpos)
	{
		try
		{
			if (pos+3 < endpos)
			{
				bufferSize = BufferUtils.byteArrayToInt(buf, pos, 3);
				pos += 3;
				
				if (pos + 1 < endpos)
				{
					embeddedFlag = (byte)(buf[pos] & 0xFF);
					pos ++;
					
					if (pos + 4 <= endpos)
					{
						offsetToNextTag = BufferUtils.byteArrayToLong(buf, pos,4);		
						pos += 4;	
					}
					
				}
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.subSequence(-54 - 23, "")+e.toString());
		}
		
	}
	
	public int getBodySize()
	{
		return 8;
	}
	
	public int getBufferSize()
	{
		return bufferSize;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public byte getEmbeddedFlag()
	{
		return embeddedFlag;
	}

	public void setEmbeddedFlag(byte embeddedFlag)
	{
		this.embeddedFlag = embeddedFlag;
	}

	public long getOffsetToNextTag()
	{
		return offsetToNextTag;
	}

	public void setOffsetToNextTag(long offsetToNextTag)
	{
		this.offsetToNextTag = offsetToNextTag;
	}
}
