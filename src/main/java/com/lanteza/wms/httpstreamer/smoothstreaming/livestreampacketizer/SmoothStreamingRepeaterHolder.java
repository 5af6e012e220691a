/*
 * Describes one step of a live packetizer as it is sent to repeater edges, and reads it back from
 * bytes. Each step carries a kind, a track, a fragment id and start and end times. It also
 * carries, depending on the kind, a sample, a fragment header with track info, PlayReady key info
 * or a text message. The sequence number is not part of the bytes; SmoothStreamingRepeaterList
 * sets it when the item is added. deserialize turns any read failure into a logged error and a
 * null result.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragment;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * One step of a live Smooth Streaming packetizer for one track (type 8 audio, 9 video) as the origin keeps it for
 * its repeater edges: fragment start (1), sample (2), fragment header (3), fragment end (4), clear (5),
 * PlayReady key info (6) or a message (100); and its form on the wire.
 */
public class SmoothStreamingRepeaterHolder
{
	public static final int REPEATER_START = 1;
	public static final int REPEATER_MEDIAPACKET = 2;
	public static final int REPEATER_HEADER = 3;
	public static final int REPEATER_END = 4;
	public static final int REPEATER_CLEAR = 5;
	public static final int REPEATER_PLAYREADYKEYINFO = 6;
	public static final int REPEATER_MSG = 100;

	/**
	 * Set by SmoothStreamingRepeaterList.addRepeaterItem, counting from 0 per list.
	 */
	private long sequence = 0;
	private int type = 0;
	private int repeaterType = 0;
	/**
	 * -1 until set, as are the start and end times below.
	 */
	private long fragmentId = -1;
	private long startTime = -1;
	private long endTime = -1;
	private SmoothStreamingMediaPacket mediaPacket = null;
	private SmoothStreamingFragmentHeader fragmentHeader = null;
	private SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	private SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	private PlayReadyKeyInfo playReadyKeyInfo = null;
	private String repeaterMessage = null;

	// null if the bytes are not a whole item
	public static SmoothStreamingRepeaterHolder deserialize(byte[] buf, int offset, int len)
	{
		try
		{
			// Reads are bounded to buf[offset, offset+len), so a short buffer ends in EOFException
			// rather than reading past the item.
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buf, offset, len));
			SmoothStreamingRepeaterHolder ret = new SmoothStreamingRepeaterHolder();
			// A leading byte is read and ignored.
			dis.readByte();
			// Masked, so the kind reads as 0 to 255 and REPEATER_MSG (100) matches; the track type
			// below stays a signed byte.
			ret.repeaterType = dis.readByte() & 0xFF;
			ret.type = dis.readByte();
			// Fragment id, start and end times as 8-byte longs: every item has at least 3 + 24 =
			// 27 bytes.
			ret.fragmentId = dis.readLong();
			ret.startTime = dis.readLong();
			ret.endTime = dis.readLong();
			// START, END, CLEAR and any unknown kind carry only the common fields read above.
			switch (ret.repeaterType)
			{
				case REPEATER_MEDIAPACKET:
					SmoothStreamingMediaPacket packet = new SmoothStreamingMediaPacket();
					packet.setType(dis.readByte());
					packet.setTimecode(dis.readLong());
					packet.setCTTS(dis.readLong());
					packet.setFrameType(dis.readByte());
					// Length-prefixed with a 4-byte int; a negative length gives a sample with no
					// data ranges.
					byte[] data = readBytes(dis);
					if (data != null)
						packet.getFragmentList().addPacketFragment(new PacketFragment(data, 0, data.length));
					ret.mediaPacket = packet;
					break;
				case REPEATER_HEADER:
					byte[] headerBytes = readBytes(dis);
					// A header object is created even when the header bytes are absent.
					ret.fragmentHeader = new SmoothStreamingFragmentHeader();
					if (headerBytes != null)
						ret.fragmentHeader.setHeaderData(new PacketFragment(headerBytes, 0, headerBytes.length));
					byte[] infoBytes = readBytes(dis);
					if (infoBytes != null)
					{
						// Track 8 decodes the info as audio; any other track type decodes it as
						// video.
						if (ret.type == 8)
							ret.mediaInfoAudio = SmoothStreamingMediaInfoAudio.deserialize(infoBytes, 0, infoBytes.length);
						else
							ret.mediaInfoVideo = SmoothStreamingMediaInfoVideo.deserialize(infoBytes, 0, infoBytes.length);
					}
					break;
				case REPEATER_PLAYREADYKEYINFO:
					byte[] keyBytes = readBytes(dis);
					if (keyBytes != null)
						ret.playReadyKeyInfo = deserializeKeyInfo(keyBytes);
					break;
				case REPEATER_MSG:
					// readUTF: a 2-byte length, then modified UTF-8.
					ret.repeaterMessage = dis.readUTF();
					break;
			}
			return ret;
		}
		catch (Exception e)
		{
			// Any failure, including a truncated buffer or a bad nested item, is logged and gives
			// null rather than a partial item.
			WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error("SmoothStreamingRepeaterHolder.deserialize: " + e.toString());
		}
		return null;
	}

	// the form PlayReadyKeyInfo.serialize writes: two version bytes, algorithm id, iv length, then length prefixed
	// (2 bytes) key id, seed, content key, checksum and license URL
	private static PlayReadyKeyInfo deserializeKeyInfo(byte[] buf) throws IOException
	{
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buf));
		PlayReadyKeyInfo ret = new PlayReadyKeyInfo();
		dis.readByte();
		dis.readByte();
		ret.setAlgorithmId(dis.readInt());
		ret.setIvLen(dis.readInt());
		// Each of these fields reads as null when its 2-byte length is 0.
		ret.setKeyId(readShortBytes(dis));
		ret.setSeed(readShortBytes(dis));
		ret.setContentKey(readShortBytes(dis));
		ret.setChecksum(readShortBytes(dis));
		byte[] url = readShortBytes(dis);
		// Decoded with the platform default charset.
		ret.setLicenseURL(url == null ? null : new String(url));
		return ret;
	}

	private static byte[] readShortBytes(DataInputStream dis) throws IOException
	{
		int len = dis.readUnsignedShort();
		// Zero length means absent here, unlike readBytes, where 0 gives an empty array.
		if (len == 0)
			return null;
		// Checked before allocating: a length of 5 with 3 bytes left throws at once instead of
		// allocating and then failing in readFully.
		if (len > dis.available())
			throw new EOFException();
		byte[] ret = new byte[len];
		dis.readFully(ret);
		return ret;
	}

	private static byte[] readBytes(DataInputStream dis) throws IOException
	{
		int len = dis.readInt();
		// Negative length means absent; 0 gives an empty array, so a sample can carry a
		// zero-length data range.
		if (len < 0)
			return null;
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

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public long getFragmentId()
	{
		return fragmentId;
	}

	public void setFragmentId(long fragmentId)
	{
		this.fragmentId = fragmentId;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public long getEndTime()
	{
		return endTime;
	}

	public void setEndTime(long endTime)
	{
		this.endTime = endTime;
	}

	public SmoothStreamingMediaPacket getMediaPacket()
	{
		return mediaPacket;
	}

	public void setMediaPacket(SmoothStreamingMediaPacket mediaPacket)
	{
		this.mediaPacket = mediaPacket;
	}

	public SmoothStreamingFragmentHeader getFragmentHeader()
	{
		return fragmentHeader;
	}

	public void setFragmentHeader(SmoothStreamingFragmentHeader fragmentHeader)
	{
		this.fragmentHeader = fragmentHeader;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}
}
