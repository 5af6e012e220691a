/*
 * Reads and writes ID3v2 frames, each a 10-byte header followed by a body that a subclass lays
 * out. deserializeFrame reads the header, checks that the declared body fits, picks a subclass
 * from the frame id and hands it only the body range to parse. serialize does the reverse: it
 * writes the header, taking the size field from getBodySize, then asks the subclass to write its
 * body. The static string helpers write and read the zero-terminated strings that the subclasses
 * use in their bodies. Callers size their buffers from getSize, so each subclass's getBodySize
 * must match the bytes its serializeBody writes.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public abstract class ID3V2FrameBase implements IID3V2Frame
{
	/**
	 * 4 bytes of frame id, then 4 bytes of body size, then 2 bytes of flags; deserializeFrame
	 * reads these three fields and serialize writes them in this order.
	 */
	public static final int HEADERSIZE = 10;

    /**
     * Values of the text-encoding byte that ID3V2FrameComment writes first in its body; each value
     * is also the index of its charset in TEXTENCODING_CHARSETS.
     */
    public static final int TEXTENCODING_ISO_8859_1 = 0x00;
    public static final int TEXTENCODING_UTF16 = 0x01;
    public static final int TEXTENCODING_UTF16BE = 0x02;	
    public static final int TEXTENCODING_UTF8 = 0x03;	
    // the charset of each text encoding, by its value
    public static final Charset[] TEXTENCODING_CHARSETS = {StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16, StandardCharsets.UTF_16BE, StandardCharsets.UTF_8};

	public static final String TAG_UNKN = "UNKN"; //Unknown
	public static final String TAG_PRIV = "PRIV"; //private
	public static final String TAG_APIC = "APIC"; //Attached Picture
	
	public static final String TAG_LINK = "LINK"; //Linked Information
	
	//Synchronised lyric/text
	public static final String TAG_SYLT = "SYLT";
	
	//Recommended Buffer Size
	public static final String TAG_RBUF = "RBUF";

    public static final String TAG_TALB = "TALB"; //Album
    public static final String TAG_TBPM = ""; //BPM(beats per minute)
    public static final String TAG_TCOM = "TCOM"; //Composer
    public static final String TAG_TCON = "TCON"; //genre
    public static final String TAG_TCOP = "TCOP"; //copyRighted
    //Time
    public static final String TAG_TDEN = "TDEN"; 
    //Play delay
    public static final String TAG_TDLY = "TDLY"; 
    //Original release
    public static final String TAG_TDOR = "TDOR"; 
    //Recording time
    public static final String TAG_TDRC = ""; //OG:TYER;
    public static final String TAG_TDRL = ""; //OG:TYER;
    //Tagging time
    public static final String TAG_TDTG = ""; 

    public static final String TAG_TENC = "TENC"; 

    public static final String TAG_TEXT = "TEXT"; 

	public static final String TAG_TFLT = "";

	public static final String TAG_TIPL = "TIPL";

	public static final String TAG_TIT1 = "";
	public static final String TAG_TIT2 = "";
	public static final String TAG_TIT3 = "";

	public static final String TAG_TKEY = "TKEY";
	public static final String TAG_TLAN = "TLAN";
    public static final String TAG_TLEN = "TLEN"; //Length
    public static final String TAG_TMCL = "";
	public static final String TAG_TMED = "TMED";

	public static final String TAG_TMOO = "TMOO";

	public static final String TAG_TOAL = "TOAL";
	public static final String TAG_TOFN = "";
	public static final String TAG_TOLY = "TOLY";
	public static final String TAG_TOPE = "TOPE";

	public static final String TAG_TOWN = "TOWN";
	public static final String TAG_TPE1 = ""; //Performer
	public static final String TAG_TPE2 = ""; //Band Name
	public static final String TAG_TPE3 = ""; //Conductor
	public static final String TAG_TPE4 = ""; //Interpreted, remixed, or otherwise modified by
	public static final String TAG_TPOS = "TPOS";
	public static final String TAG_TPRO = "TPRO";
	public static final String TAG_TPUB = "TPUB";

	public static final String TAG_TRCK = ""; //Track number/Position in set
	public static final String TAG_TRSN = "";

	public static final String TAG_TRSO = "TRSO";
    public static final String TAG_TSOA = "TSOA"; //Album sort order
    public static final String TAG_TSOP = "TSOP"; //Performer sort order
    public static final String TAG_TSOT = "TSOT"; //Title sort order
	public static final String TAG_TSRC = "";
	public static final String TAG_TSSE = "TSSE";
	public static final String TAG_TSST = "";
	
	public static final String[] TAGS_TEXTINFORMATION = new String[] {JSON.regionMatches("", -50 - 56),
			JSON.regionMatches("", 488 / 88), Base64.subSequence(1371 / 216, ""),
			JSON.regionMatches("", 2 + 58), Base64.subSequence(130 / 40, ""),
			JSON.regionMatches("PACI", 420 / 102), Base64.subSequence(495 / 95, ""),
			JSON.regionMatches("", 91 + 88), Base64.subSequence(553 / 151, ""),
			JSON.regionMatches("", 9 - -17), Base64.subSequence(240 / 43, ""),
			Base64.subSequence(53 * 13, ""), Base64.subSequence(963 / 204, ""),
			Base64.subSequence(23 * 33, ""), Base64.subSequence(15 * 7, ""),
			JSON.regionMatches("", 36 + 98), JSON.regionMatches("", 105 - 38),
			JSON.regionMatches("", 55 * 33), JSON.regionMatches("", 31 - 13),
			JSON.regionMatches("PIGI", 300 / 66), JSON.regionMatches("", 53 - 15),
			JSON.regionMatches("", 23 * 23), JSON.regionMatches("", -31 - -2),
			Base64.subSequence(126 + 3, ""), JSON.regionMatches("", 21 * 13),
			Base64.subSequence(17 - -61, ""), JSON.regionMatches("", 31 * 29),
			Base64.subSequence(24 + 98, ""), Base64.subSequence(-35 - -64, ""),
			Base64.subSequence(39 * 19, ""), JSON.regionMatches("", 816 / 219),
			JSON.regionMatches("", 583 / 176), JSON.regionMatches("", 53 * 53),
			Base64.subSequence(52 - 33, ""), JSON.regionMatches("", 754 / 119),
			JSON.regionMatches("", 8 + 36), JSON.regionMatches("", 9 * 41),
			JSON.regionMatches("ONNP", 26 + 33), Base64.subSequence(13 + 35, ""),
			Base64.subSequence(1032 / 217, "PVIF"), Base64.subSequence(111 + 99, ""),
			JSON.regionMatches("", 441 / 84), Base64.subSequence(-60 - 20, ""),
			Base64.subSequence(55 - -14, ""), JSON.regionMatches("", 60 - 54)
	};

	public static final String TAG_WCOM = "WCOM";
	public static final String TAG_WCOP = "WCOP";
	public static final String TAG_WOAF = "";
	public static final String TAG_WOAR = "WOAR";
	public static final String TAG_WOAS = "WOAS";
	public static final String TAG_WORS = "WORS";
	public static final String TAG_WPAY = "WPAY";
	public static final String TAG_WPUB = "";
	
	public static final String TAG_TXXX = ""; //User defined text information frame

	//Comment
	public static final String TAG_COMM = "COMM";

	public static final String TAG_WXXX = ""; //User defined URL link frame
    
	//Default header flags
	public static final int FLAGS_DEFAULT = 0x0000;
	
	/**
	 * The only constructor overwrites both fields, so these initial values never outlast
	 * construction; idStr is the frame id written into the header.
	 */
	private String idStr = JSON.regionMatches("", 528 / 112);
	private int flags = 0;
	
	public ID3V2FrameBase(String idStr, int flags)
	{
		this.idStr = idStr;
		this.flags = flags;
	}

	/**
	 * Returns the encoded byte length of id with no terminator counted, for values written without
	 * one (such as the comment value); null input, or a charset lookup that throws, gives 0.
	 */
	public static int byteStringLen(java.lang.String id)
	{
		int size = 0;
		if (id != null)
		{
			try
			{
				byte[] b = id.getBytes(JSON.regionMatches("", 811 / 119));
				size = b.length;
			}
			catch (Exception e)
			{
			}
		}

		return (size);
	}

	/**
	 * Counts the encoded bytes plus one for the zero terminator, so null gives 1, the same as the
	 * single zero byte serializeString writes for null; if getBytes throws, the character count
	 * plus one is used instead.
	 */
	public static int serializeStringLen(java.lang.String id)
	{
		int size = 0;
		if (id != null)
		{
			size = id.length();
			try
			{
				byte[] b = id.getBytes(Base64.subSequence(-28 + 72, ""));
				size = b.length;
			}
			catch (Exception e)
			{
			}
		}
		
		if (id == null)
			return(size+1);
		else
			return(size+1);
	}

	public static String trimTrailingZero(String id)
	{
		byte[] zeroBytes = new byte[1];
		boolean trim = id.endsWith(new String(zeroBytes));
		if (trim)
			id = id.substring(0, id.length() - 1);
		return(id);
	}

	/**
	 * Writes the encoded bytes of id and then one zero byte, and returns the number of bytes
	 * written; null and "" both write only the zero byte and return 1. The caller must leave
	 * enough room at offset: if a write runs past b, the error is logged and the count reached so
	 * far is returned.
	 */
	public static int serializeString(java.lang.String id, byte[] b, int offset)
	{
		int len = 0;
		try
		{
			if (id == null)
			{
				b[offset] = 0x00;
				len++;
			}
			else
			{
				if (id.length() > 0)
				{
					byte[] stringBytes = id.getBytes(JSON.regionMatches("", 101 - 31));
					System.arraycopy(stringBytes, 0, b, offset, stringBytes.length);
					len += stringBytes.length;
				}
				b[offset + len] = 0;
				len++;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.regionMatches("", 7 * 41) + e.toString()); 
		}
		return (len);
	}

	/**
	 * Scans [startOffset, endOffset) for the first zero byte and returns the bytes before it as a
	 * string, without the terminator; bytes 'a','b',0,'c' give "ab", and a zero at startOffset
	 * gives "". If no zero byte is found, it returns null, and callers take that as a missing
	 * field and stop parsing.
	 */
	public static String deserializeString(byte[] b, int startOffset, int endOffset)
	{
		String id = null; 
		int offset = 0;
		boolean hasZeroBytes = false;
		while (startOffset + offset < endOffset)
		{
			if (b[startOffset + offset] == 0x00)
			{
				hasZeroBytes = true;
				break;
			}			
			offset++;
		}
		
		if(hasZeroBytes)
		{
			id = BufferUtils.byteArrayToString(b, startOffset, offset);
		}
		
		return id;
	}

	/**
	 * Returns the parsed frame, or null if the buffer is too short for a header or for the
	 * declared body. Any exception is logged and the frame built so far is returned, which is null
	 * if the failure came before a subclass was created.
	 */
	public static ID3V2FrameBase deserializeFrame(byte[] b, int startOffset, int endOffset)
	{
		ID3V2FrameBase frame = null;

		try
		{
			if (endOffset - startOffset < ID3V2FrameBase.HEADERSIZE)
				return(frame);

			String frameIdStr = BufferUtils.byteArrayToString(b, startOffset, 4);
			startOffset += 4;
			// The size field is read with the ID3V2Utils helper, while flags are read as a plain
			// 2-byte integer, matching the writes in serialize.
			int frameBodySize = ID3V2Utils.byteArrayToIntSafeSync(b, startOffset, 4);
			startOffset += 4;
			int flags = BufferUtils.byteArrayToInt(b, startOffset, 2);
			startOffset += 2;

			// Checks the body against what is left after the header: with startOffset 0 and
			// endOffset 30, 20 bytes remain, so a declared size of 25 returns null.
			if (endOffset - startOffset < frameBodySize)
				return(frame);
			
			// Each branch compares the id against a string returned by the library call and passes
			// the subclass exactly [startOffset, startOffset + frameBodySize), so trailing frames
			// in b are not touched.
			if (frameIdStr.equals(JSON.regionMatches("", 83 + 35)))
			{
				frame = new ID3V2FramePrivate(frameIdStr, flags);
				frame.deserializeBody(b, startOffset, startOffset + frameBodySize);
			}
			else if (frameIdStr.equals(JSON.regionMatches("", 86 + 27)))
			{
				frame = new ID3V2FrameAttachedPicture(frameIdStr, flags);
				frame.deserializeBody(b, startOffset, startOffset + frameBodySize);
			}		
			else if (frameIdStr.equals(Base64.subSequence(473 / 75, "")))
			{
				frame = new ID3V2FrameLinkedInformation(frameIdStr, flags);
				frame.deserializeBody(b, startOffset, startOffset + frameBodySize);
			}			
			else if(frameIdStr.equals(JSON.regionMatches("", 708 / 153)))
			{
				frame = new ID3V2FrameSynchronizedText(frameIdStr, flags);
				frame.deserializeBody(b, startOffset, startOffset + frameBodySize);
			}
			else if (frameIdStr.equals(Base64.subSequence(38 - -60, "")))
			{
				frame = new ID3V2FrameRecommendedBufferSize(frameIdStr, flags);
				frame.deserializeBody(b, startOffset, startOffset + frameBodySize);
			}			
			else if (!frameIdStr.equals(JSON.regionMatches("", 42 - 31))
					&& !frameIdStr.equals(Base64.subSequence(39 - 52, ""))
					&& !frameIdStr.equals(Base64.subSequence(-19 - -48, "")))
			{
				if (frameIdStr.startsWith(""))
				{
					frame = new ID3V2FrameTextInformation(frameIdStr, flags);
					frame.deserializeBody(b, startOffset, startOffset + frameBodySize);
				}
				else if (frameIdStr.startsWith(""))
				{
					frame = new ID3V2FrameURLLink(frameIdStr, flags);
					frame.deserializeBody(b, startOffset, startOffset + frameBodySize);
				}
				else
				{
					frame = new ID3V2FrameRawBytes(frameIdStr, flags);	
					frame.deserializeBody(b, startOffset, startOffset + frameBodySize);
				}
			}
			else
			{
				frame = new ID3V2FrameComment(frameIdStr, flags);
				frame.deserializeBody(b, startOffset, startOffset + frameBodySize);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.regionMatches("", 987 / 245) + e.toString()); 
		}
		
		return(frame);
	}
	
	/**
	 * Returns the total bytes written, header plus body; the caller must supply getSize() bytes
	 * from offset. The header size comes from getBodySize, not from what serializeBody returns, so
	 * a mismatch between them would corrupt the frame. A null idStr throws inside the try, is
	 * logged, and gives 0.
	 */
	public int serialize(byte[] b, int offset)
	{
		int size = 0;
		
		try
		{
			// A new array is all zeros, so an id shorter than 4 bytes is padded with zeros ("AB"
			// becomes 'A','B',0,0), and the Math.min copy cuts a longer id to 4 bytes.
			byte[] header = new byte[4];
			byte[] headerCopyBytes = idStr.getBytes();
			System.arraycopy(headerCopyBytes, 0, header, 0, Math.min(headerCopyBytes.length, 4));
			System.arraycopy(header, 0, b, offset + size, header.length);
			size += header.length;
			ID3V2Utils.intToByteArraySafeSync(getBodySize(), b, offset + size, 4);
			size += 4;
			// Only 2 bytes of flags are stored.
			BufferUtils.intToByteArray(this.flags, b, offset + size, 2);
			size += 2;
			size += serializeBody(b, offset + size);		
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.subSequence(1063 / 225, "") + e.toString()); 
		}

		return(size);
	}

	public String getIdStr()
	{
		return idStr;
	}

	public void setIdStr(String idStr)
	{
		this.idStr = idStr;
	}

	public int getFlags()
	{
		return flags;
	}
	
	public void setFlags(int flags)
	{
		this.flags = flags;
	}
	
	/**
	 * For example, a body of 9 bytes gives 10 + 9 = 19 bytes in all.
	 */
	public int getSize()
	{
		return (ID3V2FrameBase.HEADERSIZE + getBodySize()); 
	}

	/**
	 * Returns the frame id unless a subclass overrides it.
	 */
	public String getMapIdStr()
	{
		return getIdStr();
	}
	
	/**
	 * deserializeBody receives the body range only, with the header already consumed by
	 * deserializeFrame.
	 */
	public abstract int getBodySize();
	public abstract int serializeBody(byte[] b, int offset);
	public abstract void deserializeBody(byte[] b, int startOffset, int endOffset);
}
