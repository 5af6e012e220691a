/*
 * Each constructor fills one kind of item, and setRepeaterType can retag a reset as a codec info
 * item whose info is then given by its setter. serialize writes the common fields and then the
 * fields of the item's type into a header block; for TS items it also points at the holder's bytes
 * as a separate data block. deserialize reads a header and data laid end to end back into a
 * holder. Fields that a type does not use keep their defaults across the round trip. Types with no
 * case in either switch travel with the common fields only.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

/**
 * One step of an HLS live packetizer (chunk start, chunk bytes, chunk end, reset, codec info, message), as the origin
 * keeps it for its repeater edges and as it travels to them: a header (two byte length, then the fields) followed by
 * the chunk bytes of a TS item.
 */
public class CupertinoRepeaterHolder
{
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_TS = 3;
	public static final int REPEATER_RESET = 4;
	public static final int REPEATER_SETCODECINFOVIDEO = 5;
	public static final int REPEATER_SETCODECINFOAUDIO = 6;
	/**
	 * The audio start and TS variants share the layout of their counterparts in both switches;
	 * REPEATER_ENDAUDIO, like REPEATER_END and REPEATER_RESET, carries only the common fields.
	 */
	public static final int REPEATER_STARTAUDIO = 11;
	public static final int REPEATER_ENDAUDIO = 12;
	public static final int REPEATER_TSAUDIO = 13;
	public static final int REPEATER_MSG = 100;

	/**
	 * Written right after the length prefix; deserialize reads this byte and skips it without
	 * checking it.
	 */
	private static final int FORMAT_VERSION = 1;

	/**
	 * Every item carries a sequence; messages leave it at 0 and leave chunkId at -1.
	 */
	private long sequence = 0;
	private int repeaterType = 0;
	private int chunkId = -1;
	private int streamMode = 0;
	private int videoCodec = -1;
	private int audioCodec = -1;
	private long timecode = 0;
	private CupertinoTSHolder holder = null;
	private int encMethod = 0;
	private String encUrl = null;
	private byte[] encRepeaterBytes = null;
	private byte[] encIVBytes = null;
	private String encKeyFormat = null;
	private String encKeyFormatVersion = null;
	private String encPlayReadyHeader = null;
	private String repeaterMessage = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;

	/**
	 * Used by the message factory and by deserialize, which then set the fields directly.
	 */
	private CupertinoRepeaterHolder()
	{
	}

	// a stream reset (type may be changed to a codec info item)
	public CupertinoRepeaterHolder(long sequence)
	{
		this.sequence = sequence;
		this.repeaterType = REPEATER_RESET;
	}

	// the start of a chunk
	public CupertinoRepeaterHolder(long sequence, int chunkId, int streamMode, int videoCodec, int audioCodec, long timecode, int encMethod, String encUrl, byte[] encRepeaterBytes, byte[] encIVBytes, String encKeyFormat, String encKeyFormatVersion, String encPlayReadyHeader)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.timecode = timecode;
		this.encMethod = encMethod;
		this.encUrl = encUrl;
		this.encRepeaterBytes = encRepeaterBytes;
		this.encIVBytes = encIVBytes;
		this.encKeyFormat = encKeyFormat;
		this.encKeyFormatVersion = encKeyFormatVersion;
		this.encPlayReadyHeader = encPlayReadyHeader;
		this.repeaterType = REPEATER_START;
	}

	// the end of a chunk
	public CupertinoRepeaterHolder(long sequence, int chunkId, long timecode)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.timecode = timecode;
		this.repeaterType = REPEATER_END;
	}

	// bytes of a chunk
	public CupertinoRepeaterHolder(long sequence, int chunkId, CupertinoTSHolder holder)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.holder = holder;
		// A TS item takes its timecode from the holder, so the holder must not be null.
		this.timecode = holder.getTimecode();
		this.repeaterType = REPEATER_TS;
	}

	public static CupertinoRepeaterHolder createRepeaterMessage(String msg)
	{
		CupertinoRepeaterHolder ret = new CupertinoRepeaterHolder();
		ret.repeaterType = REPEATER_MSG;
		ret.repeaterMessage = msg;
		return ret;
	}

	/**
	 * Returns null, after logging, if writing fails.
	 */
	public CupertinoRepeaterHolderSerialized serialize()
	{
		CupertinoRepeaterHolderSerialized ret = new CupertinoRepeaterHolderSerialized();
		ret.timecode = timecode;
		// every item travels as a video packet to the repeater edge's receiver
		ret.type = 9;

		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream os = new DataOutputStream(baos);
			// Placeholder for the two-byte header length, filled in once the header is complete.
			os.writeShort(0);
			// Version and type take one byte each, then come the timecode, sequence and chunk id:
			// 22 bytes after the prefix, which is the whole header of an end, reset or end-audio
			// item.
			os.writeByte(FORMAT_VERSION);
			os.writeByte(repeaterType);
			os.writeLong(timecode);
			os.writeLong(sequence);
			os.writeInt(chunkId);
			switch (repeaterType)
			{
				case REPEATER_START:
				case REPEATER_STARTAUDIO:
					os.writeInt(streamMode);
					os.writeInt(videoCodec);
					os.writeInt(audioCodec);
					os.writeInt(encMethod);
					writeString(os, encUrl);
					writeBytes(os, encRepeaterBytes);
					writeBytes(os, encIVBytes);
					writeString(os, encKeyFormat);
					writeString(os, encKeyFormatVersion);
					writeString(os, encPlayReadyHeader);
					break;
				case REPEATER_TS:
				case REPEATER_TSAUDIO:
					// A TS item adds 18 bytes that describe its holder, giving a 40-byte header;
					// the media bytes are not copied, because the data block refers to the
					// holder's array and range.
					os.writeByte(holder.getType());
					os.writeInt(holder.getCodec());
					os.writeLong(holder.getTimecode90());
					os.writeByte(holder.isKey() ? 1 : 0);
					os.writeInt(holder.getDataLen());
					ret.data = holder.getBlock();
					ret.doffset = holder.getOffset();
					ret.dlen = holder.getLen();
					break;
				case REPEATER_SETCODECINFOVIDEO:
					// A missing codec info is written as length -1 and comes back as an empty info
					// object.
					writeBytes(os, codecInfoVideo == null ? null : codecInfoVideo.serialize());
					break;
				case REPEATER_SETCODECINFOAUDIO:
					writeBytes(os, codecInfoAudio == null ? null : codecInfoAudio.serialize());
					break;
				case REPEATER_MSG:
					writeString(os, repeaterMessage);
					break;
			}
			os.flush();
			byte[] header = baos.toByteArray();
			// The prefix counts only what follows it, big-endian: a 40-byte header plus 2 makes 42
			// bytes, with prefix 0x00 0x28.
			int headerLen = header.length - 2;
			header[0] = (byte)((headerLen >> 8) & 0xFF);
			header[1] = (byte)(headerLen & 0xFF);
			// The header block always starts at 0 and includes the prefix.
			ret.header = header;
			ret.hoffset = 0;
			ret.hlen = header.length;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoRepeaterHolder.class).error("CupertinoRepeaterHolder.serialize: " + e.toString());
			ret = null;
		}
		return ret;
	}

	// null if the bytes are not a whole item
	public static CupertinoRepeaterHolder deserialize(byte[] buf, int offset, int len)
	{
		try
		{
			// Fewer than two bytes cannot hold the length prefix.
			if (len < 2)
				return null;
			int headerLen = ((buf[offset] & 0xFF) << 8) | (buf[offset + 1] & 0xFF);
			// A prefix larger than the bytes that follow means the item is cut short, for example
			// prefix 40 with len 30.
			if (headerLen > len - 2)
			{
				WMSLoggerFactory.getLogger(CupertinoRepeaterHolder.class).error("CupertinoRepeaterHolder.deserialize: header length " + headerLen + " is past the item length " + len);
				return null;
			}
			// Everything after the header within len is the data block; only TS items use it.
			int dataOffset = offset + 2 + headerLen;
			int dataLen = len - 2 - headerLen;

			// Reads are bounded by headerLen, so a short header ends in an EOFException, which the
			// catch below turns into null.
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buf, offset + 2, headerLen));
			CupertinoRepeaterHolder ret = new CupertinoRepeaterHolder();
			dis.readByte();
			ret.repeaterType = dis.readByte() & 0xFF;
			ret.timecode = dis.readLong();
			ret.sequence = dis.readLong();
			ret.chunkId = dis.readInt();
			switch (ret.repeaterType)
			{
				case REPEATER_START:
				case REPEATER_STARTAUDIO:
					ret.streamMode = dis.readInt();
					ret.videoCodec = dis.readInt();
					ret.audioCodec = dis.readInt();
					ret.encMethod = dis.readInt();
					ret.encUrl = readString(dis);
					ret.encRepeaterBytes = readBytes(dis);
					ret.encIVBytes = readBytes(dis);
					ret.encKeyFormat = readString(dis);
					ret.encKeyFormatVersion = readString(dis);
					ret.encPlayReadyHeader = readString(dis);
					break;
				case REPEATER_TS:
				case REPEATER_TSAUDIO:
					int type = dis.readByte();
					int codec = dis.readInt();
					long timecode90 = dis.readLong();
					boolean isKey = dis.readByte() != 0;
					int holderDataLen = dis.readInt();
					// The holder refers to buf itself, so buf must not be reused while the holder
					// is in use; the holder's timecode is the item's timecode.
					ret.holder = new CupertinoTSHolder(type, codec, buf, dataOffset, dataLen, ret.timecode, timecode90);
					ret.holder.setKey(isKey);
					ret.holder.setDataLen(holderDataLen);
					break;
				case REPEATER_SETCODECINFOVIDEO:
					byte[] videoBytes = readBytes(dis);
					// An info object is created even when the bytes were null, so these types
					// always come back with non-null codec info.
					ret.codecInfoVideo = new MediaCodecInfoVideo();
					if (videoBytes != null)
						ret.codecInfoVideo.deserialize(videoBytes, 0, videoBytes.length);
					break;
				case REPEATER_SETCODECINFOAUDIO:
					byte[] audioBytes = readBytes(dis);
					ret.codecInfoAudio = new MediaCodecInfoAudio();
					if (audioBytes != null)
						ret.codecInfoAudio.deserialize(audioBytes, 0, audioBytes.length);
					break;
				case REPEATER_MSG:
					ret.repeaterMessage = readString(dis);
					break;
			}
			return ret;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CupertinoRepeaterHolder.class).error("CupertinoRepeaterHolder.deserialize: " + e.toString());
		}
		return null;
	}

	// strings and byte arrays: an int length (-1 for null), then the bytes
	private static void writeString(DataOutputStream os, String value) throws java.io.IOException
	{
		// Strings are sent as UTF-8, so the length counts bytes, not characters.
		writeBytes(os, value == null ? null : value.getBytes("UTF-8"));
	}

	private static String readString(DataInputStream dis) throws java.io.IOException
	{
		byte[] bytes = readBytes(dis);
		return bytes == null ? null : new String(bytes, "UTF-8");
	}

	private static void writeBytes(DataOutputStream os, byte[] value) throws java.io.IOException
	{
		if (value == null)
			os.writeInt(-1);
		else
		{
			os.writeInt(value.length);
			os.write(value);
		}
	}

	private static byte[] readBytes(DataInputStream dis) throws java.io.IOException
	{
		int len = dis.readInt();
		if (len < 0)
			return null;
		// A length longer than the header bytes left is rejected before any array is allocated, so
		// a damaged length cannot request a huge array.
		if (len > dis.available())
			throw new EOFException();
		byte[] ret = new byte[len];
		dis.readFully(ret);
		return ret;
	}

	public long getSequence()
	{
		return sequence;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	/**
	 * Changes only the tag and keeps the fields already set; a retagged reset becomes a codec info
	 * item once the matching info is set.
	 */
	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public int getChunkId()
	{
		return chunkId;
	}

	public int getStreamMode()
	{
		return streamMode;
	}

	public int getVideoCodec()
	{
		return videoCodec;
	}

	public int getAudioCodec()
	{
		return audioCodec;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public CupertinoTSHolder getHolder()
	{
		return holder;
	}

	public int getEncMethod()
	{
		return encMethod;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public byte[] getEncIVBytes()
	{
		return encIVBytes;
	}

	public String getEncKeyFormat()
	{
		return encKeyFormat;
	}

	public String getEncKeyFormatVersion()
	{
		return encKeyFormatVersion;
	}

	public String getEncPlayReadyHeader()
	{
		return encPlayReadyHeader;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		this.codecInfoVideo = codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		this.codecInfoAudio = codecInfoAudio;
	}
}
