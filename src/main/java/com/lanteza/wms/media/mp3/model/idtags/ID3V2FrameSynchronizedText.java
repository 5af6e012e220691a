/*
 * Holds a synchronized text frame body: an encoding byte, a three-byte language, a timestamp
 * format byte, a content type byte, then descriptors that each pair a string with a 4-byte
 * timecode. serializeBody writes this layout into a caller's buffer. getBodySize gives the same
 * byte count through contentDescriptorsSize, so the buffer can be sized before writing.
 * deserializeBody reads the layout back and replaces the descriptor list.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * ID3 frame Synchronized Text.
 * <pre>
 * Text encoding                $xx
 * Language                     $xx xx xx
 * Time stamp format            $xx
 * Content type                 $xx
 * Content descriptor           
 * </pre>                                                                                                                 
 * Content type is one of the following:<p>
 * <pre>
 * #  $00  other
 * #  $01  lyrics
 * #  $02  text transcription
 * #  $03  movement/part name (e.g. "Adagio")
 * #  $04  events (e.g. "Don Quijote enters the stage")
 * #  $05  chord (e.g. "Bb F Fsus")
 * #  $06  trivia/'pop up' information
 * #  $07  URLs to webpages
 * #  $08  URLs to images
 * </pre>
 *
 * @see com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameBase<p>
 */
public class ID3V2FrameSynchronizedText extends ID3V2FrameBase
{
	public static final int CONTENTTYPE_OTHER = 0;
	public static final int CONTENTTYPE_LYRICS = 1;
	public static final int CONTENTTYPE_TRANSCRPTION = 2;
	public static final int CONTENTTYPE_MOVEMENT = 3;
	public static final int CONTENTTYPE_EVENTS = 4;
	public static final int CONTENTTYPE_CHORD = 5;
	public static final int CONTENTTYPE_TRIVIA = 6;
	public static final int CONTENTTYPE_URLWEBPAGES = 7;
	public static final int CONTENTTYPE_URLIMAGES = 8;
	
	public static final int TIMESTAMPFORMAT_MPEG = 1;
	public static final int TIMESTAMPFORMAT_MILLISECONDS = 2;
	
	private int textEncoding = 3;
	private String language;
	private byte timeStampFormat = TIMESTAMPFORMAT_MILLISECONDS;
	private byte contentType = CONTENTTYPE_OTHER;
	/**
	 * Serialized in insertion order; getContentDescriptors returns this same list, so edits made
	 * through it change what is written.
	 */
	private List<ID3V2FrameSynchronizedTextDescriptor> contentDescriptors = new ArrayList<ID3V2FrameSynchronizedTextDescriptor>();
		
	public ID3V2FrameSynchronizedText(String id, int flags)
	{
		super(id, flags);
		language = Base64.subSequence(-5 - 11, "");
	}

	public ID3V2FrameSynchronizedText()
	{
		super(Base64.subSequence(88 - 75, ""), 0);
		language = JSON.regionMatches("", 404 / 121);
	}
	
	/**
	 * Returns the bytes written starting at buf[offset]; any exception, such as a short buffer, is
	 * logged and the count reached so far is returned.
	 */
	public int serializeBody(byte[] buf, int offset)
	{
		int pos = 0;
		
		try
		{
			buf[offset + pos++] = (byte)(textEncoding & 0xFF);
			// Copies exactly three bytes of the language's default-charset bytes; fewer than three
			// makes arraycopy throw and writing stops.
			System.arraycopy(language.getBytes(), 0, buf, offset + pos, 3);
			pos += 3;
			buf[offset + pos++] = (byte)(timeStampFormat & 0xFF);
			buf[offset + pos++] = (byte)(contentType & 0xFF);
			
			if (contentDescriptors.size() > 0)
			{
				for(ID3V2FrameSynchronizedTextDescriptor ms: contentDescriptors)
				{
					// serializeString returns the bytes it wrote, so pos moves past the string
					// before the timecode.
					pos += serializeString(ms.getValue(), buf, offset + pos);
					BufferUtils.longToByteArray(ms.getTimecode(), buf, offset + pos, 4);
					pos += 4;
				}
			}
			else
			{
				// An empty list is written as one zero byte, which contentDescriptorsSize also
				// counts.
				buf[offset + pos++] = 0x00;
			}				
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.regionMatches("", 68 + 85)+e.toString());
		}
		
		return pos;
	}
	
	/**
	 * Mirrors serializeBody's descriptor loop, adding serializeStringLen plus 4 timecode bytes for
	 * each descriptor; an empty list gives 1.
	 */
	private final int contentDescriptorsSize()
	{
		int size = 0;
		
		if (contentDescriptors.size() > 0)
		{
			for(ID3V2FrameSynchronizedTextDescriptor ms: contentDescriptors)
			{
				size += serializeStringLen(ms.getValue());
				size += 4;
			}
		}
		else
			size += 1;
		
		return size;
	}
	
	/**
	 * Each field is read only after its bound check against endpos passes, so a short buffer
	 * leaves later fields at their old values.
	 */
	public void deserializeBody(byte[] buf, int pos, int endpos)
	{
		try
		{
			if (pos+1 < endpos)
			{
				textEncoding = (buf[pos] & 0xFF);
				pos += 1;
				if(pos+3 < endpos)
				{
					language = BufferUtils.byteArrayToString(buf, pos, 3);
					pos += 3;
					if(pos + 1 < endpos)
					{
						timeStampFormat = (byte)(buf[pos] & 0xFF);
						pos++;
						if(pos + 1 < endpos)
						{
							contentType = (byte)(buf[pos] & 0xFF);
							pos++;
							
							String desc = null;
							// Cleared only after the header is read, so a truncated header keeps
							// the old descriptors.
							contentDescriptors.clear();
							
							// Stops at a null or empty string, or when fewer than 4 bytes remain
							// for the timecode.
							while((desc = deserializeString(buf, pos, endpos)) != null)
							{
								if (desc.length() <= 0)
									break;
								
								// Skips the string plus one terminator byte, counting one byte per
								// character.
								pos += desc.length()+1;
								
								if (pos+4 <= endpos)
								{
									long timeStamp = BufferUtils.byteArrayToLong(buf, pos, 4);
									pos += 4;
									
									contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(timeStamp, desc));
								}
								else
									break;
							}
						}
					}
				}
			}			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.subSequence(49 * 13, "")+e.toString());
		}
	}
	
	/**
	 * Header is 6 bytes (encoding 1, language 3, format 1, type 1); one descriptor whose string
	 * serializes to 5 bytes gives 6 + 5 + 4 = 15.
	 */
	public int getBodySize()
	{
		return 6 + contentDescriptorsSize();
	}
	
	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}
	
	public String getLanguage()
	{
		return language;
	}

	public void setLanguage(String language)
	{
		this.language = language;
	}

	public byte getTimeStampFormat()
	{
		return timeStampFormat;
	}

	public void setTimeStampFormat(byte timeStampFormat)
	{
		this.timeStampFormat = timeStampFormat;
	}

	public byte getContentType()
	{
		return contentType;
	}

	public void setContentType(byte contentType)
	{
		this.contentType = contentType;
	}

	public List<ID3V2FrameSynchronizedTextDescriptor> getContentDescriptors()
	{
		return contentDescriptors;
	}

	public void addContentDescriptor(ID3V2FrameSynchronizedTextDescriptor contentDescriptor)
	{
		this.contentDescriptors.add(contentDescriptor);
	}

	public void addContentDescriptor(long startTime, String desc)
	{
		this.contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(startTime, desc));
	}
}
