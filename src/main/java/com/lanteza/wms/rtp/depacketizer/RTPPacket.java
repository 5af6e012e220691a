/*
 * RTPPacket holds the byte fragments of one depacketized RTP media frame and turns them into a
 * packet on the track's IMediaStream. For H.264 video these are 4-byte-length-prefixed NAL units.
 * write() may repair the length framing, then scans the NAL units to set frameType and collect
 * SPS/PPS. It can drop NAL units by type, update the track's codec config, add a small tag header
 * and push header plus fragments into the stream. getH264CodecConfigInfo runs the same scan
 * without writing, and h264StartCodesToLengths rewrites start-code framing as lengths. size must
 * equal the summed fragment lengths, because every reader here uses it as the packet length.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentListReader;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RTPPacket
{
	/**
	 * Payload pieces in stream order; addFragment and clearFragments keep size in step, but edits
	 * made through getFragments() do not.
	 */
	protected List<IPacketFragment> fragments = new ArrayList<IPacketFragment>();
	protected long seq = 0;
	protected long timecode = 0;
	protected long timecodeMillis = 0;
	protected long timeoffset = 0L;
	protected int size = 0;
	/**
	 * 9 takes the video branch of write, 8 the audio branch, 18 or 15 the data branch; any other
	 * value writes nothing.
	 */
	protected int type = 9;
	/**
	 * With type 9, value 7 enables H.264 NAL parsing in write; the value also forms one nibble of
	 * the first tag header byte.
	 */
	protected int codec = 7;
	/**
	 * write starts video frames at 2, sets 1 for IDR, I-slice or delimiter-signalled key frames
	 * and 3 for slice types 1 or 6.
	 */
	protected int frameType = 0;
	protected boolean debugLog = false;
	protected boolean isRTPPacketDebug = false;
	/**
	 * A positive value N keeps only NAL units with type below N; -1 or 0 disables filtering.
	 */
	protected int nalUnitFilter = -1;
	protected boolean isISliceKey = true;
	protected boolean isAllISliceKey = false;
	/**
	 * Stays true until loadStreamProperties has read the stream properties once.
	 */
	protected boolean getProperties = true;
	protected boolean fixH264WrappingProblems = true;
	/**
	 * When true a changed codec config is also written into the stream, not only stored on the
	 * track.
	 */
	protected boolean sendCodecConfigChanges = false;

	/**
	 * Concatenates the first min(filter, size) payload bytes across fragments, or returns null
	 * when that is 0 or less. Example: fragments of 6 and 4 bytes with filter 8 copy all 6 bytes,
	 * then 2 bytes.
	 */
	public byte[] getBytes(int filter)
	{
		byte[] bytes = null;
		int bufSize = Math.min(filter, size);
		if (bufSize <= 0)
			return bytes;
		bytes = new byte[bufSize];
		int copyPos = 0;
		for (IPacketFragment fragment : fragments)
		{
			int pLen = bufSize - copyPos;
			if (pLen > fragment.getLen())
				pLen = fragment.getLen();
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), bytes, copyPos, pLen);
			copyPos += pLen;
			
			if (copyPos >= filter)
				break;
		}
		return bytes;
	}
	
	public RTPPacket()
	{
	}

	/**
	 * The fragment list is new, but the fragment objects are shared, so changing a fragment's
	 * buffer affects both packets.
	 */
	@Override
	public RTPPacket clone()
	{
		RTPPacket o = new RTPPacket();;
		o.seq = this.seq;
		o.timecode = this.timecode;
		o.timecodeMillis = this.timecodeMillis;
		o.timeoffset = this.timeoffset;
		o.size = this.size;
		o.type = this.type;
		o.codec = this.codec;
		o.frameType = this.frameType;
		o.debugLog = this.debugLog;
		o.isRTPPacketDebug = this.isRTPPacketDebug;
		o.nalUnitFilter = this.nalUnitFilter;
		o.isISliceKey = this.isISliceKey;
		o.isAllISliceKey = this.isAllISliceKey;
		o.getProperties = this.getProperties;
		o.fixH264WrappingProblems = this.fixH264WrappingProblems;
		o.fragments.addAll(this.fragments);
		return o;
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

	public RTPPacket(long seq, long timecode)
	{
		this.seq = seq;
		this.timecode = timecode;
	}

	/**
	 * Returns the live list; adding or removing through it leaves size unchanged.
	 */
	public List<IPacketFragment> getFragments()
	{
		return fragments;
	}

	public IPacketFragment getFirstFragment()
	{
		if (fragments.size() > 0)
			return fragments.get(0);
		return null;
	}

	public IPacketFragment getLastFragment()
	{
		int len = fragments.size();
		if (len > 0)
			return fragments.get(len - 1);
		return null;
	}

	public long getSeq()
	{
		return seq;
	}

	public void setSeq(long seq)
	{
		this.seq = seq;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public void incSize(int size)
	{
		this.size += size;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getFrameType()
	{
		return frameType;
	}

	public void setFrameType(int frameType)
	{
		this.frameType = frameType;
	}

	/**
	 * Both addFragment overloads add the fragment's length to size so that size keeps matching the
	 * list.
	 */
	public void addFragment(PacketFragment packetFragment)
	{
		fragments.add(packetFragment);
		this.size += packetFragment.getLen();
	}

	public void addFragment(int index, PacketFragment packetFragment)
	{
		fragments.add(index, packetFragment);
		this.size += packetFragment.getLen();
	}

	public void clearFragments()
	{
		fragments.clear();
		size = 0;
	}

	public long getTimeoffset()
	{
		return timeoffset;
	}

	public void setTimeoffset(long timeoffset)
	{
		this.timeoffset = timeoffset;
	}

	/**
	 * Convenience form that always writes (isDummy false).
	 */
	public void write(RTPTrack track, long time)
	{
		write(track, time, false);
	}

	/**
	 * Returns null when there are no fragments. A single fragment at offset 0 returns its own
	 * backing array, shared with the caller; otherwise copies size bytes into a new array.
	 */
	public byte[] toArray()
	{
		int fragmentCount = fragments.size();
		if (fragmentCount <= 0)
			return null;

		byte[] bytes = null;
		if(fragmentCount == 1)
		{
			IPacketFragment fragment = fragments.get(0);
			// Any other single fragment, or several fragments, falls through to the copy below.
			if(fragment.getOffset()==0)
				bytes = fragment.getBuffer();
		}
		
		if(bytes==null)
		{
			
			bytes = new byte[size];
			int pos = 0;
			for (IPacketFragment fragment : fragments)
			{
				System.arraycopy(fragment.getBuffer(), fragment.getOffset(), bytes, pos, fragment.getLen());
				pos += fragment.getLen();
			}
			
		}
		return bytes;
	}

	/**
	 * Detects two framing mixes and rewrites the payload into plain length-prefixed units. It
	 * returns true if either case was applied. It consumes up to 8 bytes of pReader, so callers
	 * build a fresh reader afterwards.
	 */
	private final boolean repairWrappedNalUnits(RTPTrack track, PacketFragmentListReader pReader)
	{
		boolean ret = false;
		byte[] bs5 = new byte[5];

		int packetSize = getSize();
		// Needs more than 8 bytes: a 4-byte length and at least 4 bytes more to inspect.
		if (pReader.remaining() > 8)
		{
			try
			{
				// check if the packet is entirely wrapped in another nal_unit
				pReader.get(bs5, 0, 4);
				int nalSize = BufferUtils.byteArrayToInt(bs5, 0, 4);

				pReader.get(bs5, 0, 4);
				// Case one is a single length covering the whole rest of the packet, followed
				// directly by a 00 00 00 01 start code, which means start-code units are wrapped
				// in one length.
				if (nalSize == packetSize - 4 && bs5[0] == 0 && bs5[1] == 0 && bs5[2] == 0 && bs5[3] == 1)	// NAL Unit START CODE ?
				{
					byte[] buf = this.toArray();

					int lastPos = -1;
					// Each start code is overwritten with the length of the unit before the next
					// one. Example: 24 bytes [len 20][SC][6 bytes][SC][6 bytes] has start codes at
					// 4 and 14, so 6 is written at 4 and 24-14-4=6 at 14. Start codes in the last
					// 4 bytes are not detected.
					for (int i = 4; i < buf.length - 4; i++)
					{
						if (buf[i] == 0 && buf[i + 1] == 0 && buf[i + 2] == 0 && buf[i + 3] == 1)	// NAL Unit START CODE ?
						{
							if (lastPos >= 0)
								BufferUtils.intToByteArray(i - lastPos - 4, buf, lastPos, 4);

							lastPos = i;
						}
					}

					if (lastPos >= 0)
						BufferUtils.intToByteArray(buf.length - lastPos - 4, buf, lastPos, 4);

					fragments.clear();
					// Starting at offset 4 drops the outer length, leaving [6][6 bytes][6][6
					// bytes].
					fragments.add(new PacketFragment(buf, 4, buf.length - 4));
					size = buf.length - 4;
					ret = true;
				}

				// bs5 now holds bytes 4 to 7, so bs5[0] is the byte right after the leading
				// length.
				int nal_unit_type = bs5[0] & 31;
				String trackInfo = track.getTrackInfo(Base64.subSequence(23 * 21, ""));
				if (trackInfo == null)
					trackInfo = "";

				// Case two applies when the track info for this key is empty and one length covers
				// the whole packet but its unit is not a slice (type 1 or 5). Embedded start codes
				// are then split into units.
				if (trackInfo.equals("") && nalSize == packetSize - 4 && nal_unit_type != 1 && nal_unit_type != 5)
				{
					byte[] buf = this.toArray();

					// lastPos starts at 0, so the first start code found rewrites the leading
					// length. Example: [len 20][10 bytes][SC][6 bytes] gets 14-0-4=10 at 0 and
					// 24-14-4=6 at 14.
					int lastPos = 0;
					for (int i = 4; i < buf.length - 4; i++)
					{
						if (buf[i] == 0 && buf[i + 1] == 0 && buf[i + 2] == 0 && buf[i + 3] == 1)	// NAL Unit START CODE ?
						{
							if (lastPos >= 0)
								BufferUtils.intToByteArray(i - lastPos - 4, buf, lastPos, 4);

							lastPos = i;
						}
					}

					if (lastPos >= 0)
						BufferUtils.intToByteArray(buf.length - lastPos - 4, buf, lastPos, 4);

					fragments.clear();
					fragments.add(new PacketFragment(buf, 0, buf.length));
					size = buf.length;
					ret = true;
				}
			}
			catch (Exception e)
			{
			}
		}
		return ret;
	}

	/**
	 * Returns the SPS and PPS list found in this packet, with gaps filled from the track, or null
	 * when none was found or either part is still missing. It may also set frameType to 1 and
	 * rewrite fragments through the repair step.
	 */
	public RTPPacketCodecConfigInfo getH264CodecConfigInfo(RTPTrack track)
	{
		RTPPacketCodecConfigInfo codecConfigInfo = null;

		byte[] bs5 = new byte[5];

		int packetSize = getSize();
		PacketFragmentListReader pReader = new PacketFragmentListReader(fragments, packetSize);

		if (fixH264WrappingProblems)
		{
			repairWrappedNalUnits(track, pReader);
			packetSize = getSize();
			pReader = new PacketFragmentListReader(fragments, packetSize);
		}

		int nal_unit_type;
		// Each unit needs at least a 4-byte length and one header byte.
		while (pReader.remaining() >= 5)
		{
			pReader.get(bs5);
			int nalSize = BufferUtils.byteArrayToInt(bs5, 0, 4);
			nal_unit_type = bs5[4] & 31;
			int extraRead = 0;
			// nalSize > 1 ensures there is a body after the header byte.
			if (nalSize > 1 && (nal_unit_type == 7 || nal_unit_type == 8))  // SPS or PPS
			{
				if (pReader.remaining() >= nalSize - 1 - extraRead)
				{
					byte[] nal_buf = new byte[nalSize];
					nal_buf[0] = bs5[4];
					// extraRead records the body bytes already consumed so the skip below moves
					// only past the rest.
					extraRead = nalSize - 1;
					pReader.get(nal_buf, 1, extraRead); // read the rest of the NAL unit
					if (codecConfigInfo == null)
						codecConfigInfo = new RTPPacketCodecConfigInfo();
					if (nal_unit_type == 7)
					{
						codecConfigInfo.sps = nal_buf;
					}
					else if (nal_unit_type == 8)
					{
						if (codecConfigInfo.ppss == null)
							codecConfigInfo.ppss = new ArrayList<byte[]>();
						codecConfigInfo.ppss.add(nal_buf);
					}
				}
			}
			else if (nalSize > 1 && nal_unit_type == 9) // AU (Access Unit Delimiter)
			{
				if (pReader.remaining() >= nalSize - 1 - extraRead)
				{
					byte[] nal_buf = new byte[nalSize];
					nal_buf[0] = bs5[4];
					extraRead += nalSize - 1;
					pReader.get(nal_buf, 1, extraRead); // read the rest of the NAL unit

					// The delimiter body is scanned from 3 bytes in for embedded 3-byte start
					// codes.
					AudDecode audDecode = decodeAud(nal_buf, 3, nal_buf.length - 3);
					if (audDecode.isKeyFrame)
						frameType = 1;
					if (audDecode.codecConfigInfo != null)
						codecConfigInfo = audDecode.codecConfigInfo;
				}
			}

			// A declared length larger than what remains means a truncated unit, so the scan
			// stops.
			if (pReader.remaining() < nalSize - 1 - extraRead)
				break;
			pReader.skip(nalSize - 1 - extraRead);

			if (pReader.remaining() == 0)
				break;
		}

		if (codecConfigInfo != null)
		{
			// Either part missing from the packet is taken from the track, if a track is given.
			if (codecConfigInfo.sps == null && track != null)
				codecConfigInfo.sps = track.getSPS();
			if (codecConfigInfo.ppss == null && track != null)
				codecConfigInfo.ppss = track.getPPS();
			if (codecConfigInfo.sps == null || codecConfigInfo.ppss == null)
				codecConfigInfo = null;

		}

		return codecConfigInfo;
	}

	/**
	 * Result of decodeAud: whether any embedded unit marks a key frame, and any SPS/PPS found.
	 */
	class AudDecode
	{
		public boolean isKeyFrame = false;
		public RTPPacketCodecConfigInfo codecConfigInfo = null;
	}

	/**
	 * Classifies one embedded unit without its start code. Type 5 marks a key frame, type 1 has
	 * its slice header parsed, and types 7 and 8 are copied into codecConfigInfo. Other types are
	 * ignored.
	 */
	public void decodeAudNALUnit(AudDecode audDecode, byte[] bytes, int offset, int len)
	{
		if (len < 1)
			return;
		int nal_unit_type = bytes[offset] & 31;

		if (nal_unit_type == 5)
		{
			audDecode.isKeyFrame = true;
		}
		else if (nal_unit_type != 7 && nal_unit_type != 8)
		{

			if (nal_unit_type == 1)
			{
				int size = 20;

				byte[] buf = new byte[size];
				int bufPos = 0;
				// Takes up to 20 bytes after the header byte and drops each 0x03 that follows two
				// zero bytes (emulation prevention), so the Exp-Golomb fields read correctly.
				for (int i = 1; i < buf.length + 1 && i < len; ++i)
				{
					if (i >= 2 && bytes[offset + i] == 3 && bytes[offset + i - 1] == 0 && bytes[offset + i - 2] == 0)
						continue;

					buf[bufPos++] = bytes[offset + i];
				}

				BitReader bitReader = new BitReader(buf, bufPos);
				// This call is made only to advance the reader past first_mb_in_slice.
				bitReader.readExpGolomb(); // first_mb_in_slice: ue(v)

				int slice_type = bitReader.readExpGolomb();

				if (slice_type == 2 || slice_type == 7)
					audDecode.isKeyFrame = true;
			}
		}
		else
		{
			if (audDecode.codecConfigInfo == null)
				audDecode.codecConfigInfo = new RTPPacketCodecConfigInfo();
			byte[] nal_buf = new byte[len];
			System.arraycopy(bytes, offset, nal_buf, 0, len);
			if (nal_unit_type == 7)
			{
				audDecode.codecConfigInfo.sps = nal_buf;
			}
			else if (nal_unit_type == 8)
			{
				if (audDecode.codecConfigInfo.ppss == null)
					audDecode.codecConfigInfo.ppss = new ArrayList<byte[]>();
				audDecode.codecConfigInfo.ppss.add(nal_buf);
			}
		}
	}

	/**
	 * Splits bytes on 00 00 01 start codes. Each unit is decoded once the next start code is
	 * found, and the last one after the loop. Example: 00 00 01 A B 00 00 01 C gives units [A B]
	 * and [C]. A start code in the last 3 bytes is not detected.
	 */
	public AudDecode decodeAud(byte[] bytes, int offset, int len)
	{
		AudDecode audDecode = new AudDecode();

		int nalStartPos = -1;
		int nalUnitCount = 0;
		for (int i = 0; i < len - 3; i++)
		{
			if (bytes[offset + i + 0] == 0 && bytes[offset + i + 1] == 0 && bytes[offset + i + 2] == 1)
			{
				if (nalStartPos >= 0)
				{
					nalUnitCount++;
					decodeAudNALUnit(audDecode, bytes, offset + nalStartPos, i - nalStartPos);
				}
				nalStartPos = i + 3;
			}
		}

		// nalStartPos is at least 3 once set, so this is true exactly when some start code was
		// found.
		if (nalStartPos > 0)
		{
			nalUnitCount++;
			decodeAudNALUnit(audDecode, bytes, offset + nalStartPos, len - nalStartPos);
		}

		return audDecode;
	}

	/**
	 * Reads five stream properties once per packet instance and ignores calls after the first or
	 * with a null stream. nalUnitFilter defaults to 0, which disables filtering; the other
	 * settings keep their current values as defaults.
	 */
	private final void loadStreamProperties(IMediaStream stream)
	{
		if (!getProperties || stream == null)
			return;

		nalUnitFilter = stream.getProperties().getPropertyInt(Base64.subSequence(799 / 132, ""), 0);
		isISliceKey = stream.getProperties().getPropertyBoolean(Base64.subSequence(49 + 30, ""), isISliceKey);
		isAllISliceKey = stream.getProperties().getPropertyBoolean(JSON.regionMatches("", 39 * 3), isAllISliceKey);
		sendCodecConfigChanges = stream.getProperties().getPropertyBoolean(Base64.subSequence(1 - 17, ""), sendCodecConfigChanges);
		isRTPPacketDebug = stream.getProperties().getPropertyBoolean(Base64.subSequence(47 * 37, ""), isRTPPacketDebug);

		// The packet debug property also turns on debugLog, so the debug messages are logged at
		// info level.
		if (isRTPPacketDebug)
			debugLog = true;

		getProperties = false;
	}
	
	/**
	 * Converts start-code framing into 4-byte length prefixes. A payload shorter than 4 bytes, or
	 * one starting with neither start code form, is left unchanged.
	 */
	public void h264StartCodesToLengths()
	{
		int packetSize = this.getSize();
		byte[] buf = new byte[packetSize];
		int copyPos = 0;
		for (IPacketFragment fragment : fragments)
		{
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), buf, copyPos, fragment.getLen());
			copyPos += fragment.getLen();
		}
		
		if (packetSize < 4)
			return;

		// buffer starts with a 4 byte start code
		if (buf[0] == 0 && buf[1] == 0 && buf[2] == 0 && buf[3] == 1)	// NAL Unit START CODE ?
		{
			// 4-byte start codes are replaced in place, so the size is unchanged. Example: 00 00
			// 00 01 AAA 00 00 00 01 B (12 bytes) gets 3 written at 0 and 12-7-4=1 at 7.
			int lastPos = 0;
			for (int i = 4; i < buf.length - 4; i++)
			{
				if (buf[i] == 0 && buf[i + 1] == 0 && buf[i + 2] == 0 && buf[i + 3] == 1)	// NAL Unit START CODE ?
				{
					if (lastPos >= 0)
						BufferUtils.intToByteArray(i - lastPos - 4, buf, lastPos, 4);
					lastPos = i;
				}
			}

			if (lastPos >= 0)
				BufferUtils.intToByteArray(buf.length - lastPos - 4, buf, lastPos, 4);

			fragments.clear();
			fragments.add(new PacketFragment(buf, 0, buf.length));
			
			size = buf.length;
		}
		else if (buf[0] == 0 && buf[1] == 0 && buf[2] == 1)	// NAL Unit START CODE ?
		{
			// 3-byte start codes cannot hold a 4-byte length, so each unit becomes a new length
			// array plus a slice of buf, and size grows by 1 per unit.
			fragments.clear();
			size = 0;

			int lastPos = 0;
			for (int i = 3; i < buf.length - 3; i++)
			{
				if (buf[i] == 0 && buf[i + 1] == 0 && buf[i + 2] == 1)	// NAL Unit START CODE ?
				{
					if (lastPos >= 0)
					{
						// Example: 00 00 01 XX 00 00 01 Y (9 bytes) gives [len 2][XX] at i=5, then
						// [len 1][Y] after the loop, for a size of 11.
						int nalSize = i - lastPos - 3;
						byte[] bytes = BufferUtils.intToByteArray(nalSize, 4);
						fragments.add(new PacketFragment(bytes, 0, bytes.length));
						fragments.add(new PacketFragment(buf, lastPos + 3, nalSize));
						size += bytes.length + nalSize;
					}
					lastPos = i;
				}
			}

			if (lastPos >= 0)
			{
				int nalSize = buf.length - lastPos - 3;
				byte[] bytes = BufferUtils.intToByteArray(nalSize, 4);
				fragments.add(new PacketFragment(bytes, 0, bytes.length));
				fragments.add(new PacketFragment(buf, lastPos + 3, nalSize));
				size += bytes.length + nalSize;
			}
		}

	}

	/**
	 * Parses and sends one packet into the track's stream at the given time. Nothing is done for
	 * dummy packets, and any exception is logged rather than thrown.
	 */
	public void write(RTPTrack track, long time, boolean isDummy)
	{
		if (isDummy)	// don't add the data
			return;
		try
		{
			byte[] tagHdr = null;
			IMediaStream stream = track.getRTPStream().getStream();
			boolean isFrameData = true;

			// Properties must be loaded before parsing, because the filter and key-frame settings
			// below depend on them.
			loadStreamProperties(stream);

			if (type == 9)
			{
				if (codec == 7)
				{
					// Video frames default to 2 unless a unit below marks them key (1) or type 3.
					frameType = 2;
					byte[] nal_buf5 = new byte[5];
					byte[] bs20 = new byte[20];
					byte[] buf = new byte[20];

					int packetSize = this.getSize();
					PacketFragmentListReader pReader = new PacketFragmentListReader(fragments, packetSize);

					// Repair consumes reader bytes and may replace fragments, so both size and the
					// reader are refreshed.
					if (fixH264WrappingProblems)
					{
						repairWrappedNalUnits(track, pReader);
						packetSize = this.getSize();
						pReader = new PacketFragmentListReader(fragments, packetSize);
					}

					int nal_unit_type = 0;

					RTPPacketCodecConfigInfo codecConfigInfo = null;

					boolean isModified = true;

					int filterPosition = nalUnitFilter >= 0 ? nalUnitFilter : -1;

					byte[] filteredByteBuffer = null;
					// The list of kept units exists only when filtering is enabled.
					List<IPacketFragment> filteredFragments = filterPosition > 0 ? new ArrayList<IPacketFragment>() : null;

					// Stays false unless a slice, delimiter or other unit of type 6 or lower is
					// seen; a packet holding only SPS/PPS is therefore not written as a frame.
					isFrameData = false;

					boolean nonDisplayFilter = false;
					while (true)
					{
						// Too few bytes for another length and header: the fragments are trimmed
						// to the bytes consumed so far and a warning is logged.
						if (pReader.remaining() < 5)
						{
							int newSize = pReader.count();
							if (newSize < 0)
								newSize = 0;
							if (newSize > 0)
								PacketFragmentListReader.trim(fragments, newSize);
							size = newSize;
							if (!isDummy)
								WMSLoggerFactory.getLogger(RTPPacket.class).warn(Base64.subSequence(84 - 62, ""));
							break;
						}

						// Offset of this unit's length prefix within the whole packet, used later
						// to address the filtered copy.
						int fragmentStartPos = pReader.count();

						pReader.get(nal_buf5);
						int nalSize = BufferUtils.byteArrayToInt(nal_buf5, 0, 4);
						int fb = nal_buf5[4];
						nal_unit_type = fb & 31;

						// A negative length, or one larger than the remaining data, stops the scan
						// with the fragments left as they are.
						if (nalSize - 1 > pReader.remaining() || nalSize < 0)
							break;

						int nalPacketSize = nalSize + 4;

						if (debugLog)
						{
							String dbg = JSON.regionMatches("", 19 * 45) + Integer.toHexString(fb & 255) + Base64.subSequence(46 - 30, "") + nalSize + "" + packetSize + JSON.regionMatches("", -61 + 78)
									+ H264Utils.nalUnitTypeToStr(nal_unit_type);

							if (isRTPPacketDebug)
								WMSLoggerFactory.getLogger(RTPPacket.class).info(dbg);
							else
								WMSLoggerFactory.getLogger(RTPPacket.class).debug(dbg);
						}

						int bytesRead = 0;

						switch (nal_unit_type)
						{
							case 5: // coded slice of IDR pic
								frameType = 1;
								isFrameData = true;
								break;
							case 1: // coded slice of non-IDR pic
							{
								isFrameData = true;
								// Reads at most 20 slice-header bytes, capped by the remaining
								// data and the unit body. bytesRead tells the skip below what has
								// already been consumed.
								int readSize = Math.min(bs20.length, pReader.remaining());
								readSize = Math.min(readSize, nalSize - 1);
								pReader.get(bs20, 0, readSize);
								bytesRead = readSize;

								int bufPos = 0;
								for (int i = 0; i < readSize; ++i)
								{
									if (i >= 2 && bs20[i] == 3 && bs20[i - 1] == 0 && bs20[i - 2] == 0)
										continue;

									buf[bufPos++] = bs20[i];
								}

								BitReader bitReader = new BitReader(buf, bufPos);
								int first_mb_in_slice = bitReader.readExpGolomb(); // first_mb_in_slice: ue(v)
								int slice_type = bitReader.readExpGolomb();
								if (slice_type == 2 || slice_type == 7)
									frameType = isISliceKey ? 1 : 2;
								else if (slice_type == 1 || slice_type == 6)
									frameType = 3;
								// isAllISliceKey overrides whatever the slice type gave.
								if (isAllISliceKey)
									frameType = 1;
								if (debugLog)
								{
									String dbg = JSON.regionMatches("", 40 - -42) + slice_type + JSON.regionMatches("", 4 - -10) + frameType + "" + FLVUtils.frameTypeToString(frameType) + JSON.regionMatches("", 934 / 158)
											+ isISliceKey + Base64.subSequence(1285 / 195, "") + isAllISliceKey;

									if (isRTPPacketDebug)
										WMSLoggerFactory.getLogger(RTPPacket.class).info(dbg);
									else
										WMSLoggerFactory.getLogger(RTPPacket.class).debug(dbg);
								}
								break;
							}
							case 12: // filler data
								isModified = true;
								break;
							case 7: //sps
							case 8: //pps
							{
								if (pReader.remaining() >= nalSize - 1 - bytesRead)
								{
									byte[] nal_buf = new byte[nalSize];
									nal_buf[0] = nal_buf5[4];
									bytesRead = nalSize - 1;
									pReader.get(nal_buf, 1, bytesRead); // read the rest of the NAL unit
									isModified = true;
									if (codecConfigInfo == null)
										codecConfigInfo = new RTPPacketCodecConfigInfo();
									if (nal_unit_type == 7)
									{
										codecConfigInfo.sps = nal_buf;
									}
									else if (nal_unit_type == 8)
									{
										if (codecConfigInfo.ppss == null)
											codecConfigInfo.ppss = new ArrayList<byte[]>();
										codecConfigInfo.ppss.add(nal_buf);
									}
								}
								break;
							}
							case 9: // AU (Access Unit Delimiter)
							{
								isFrameData = true;
								if (pReader.remaining() >= nalSize - 1 - bytesRead)
								{
									byte[] nal_buf = new byte[nalSize];
									nal_buf[0] = nal_buf5[4];
									bytesRead += nalSize - 1;
									pReader.get(nal_buf, 1, bytesRead); // read the rest of the NAL unit

									AudDecode audDecode = decodeAud(nal_buf, 3, nal_buf.length - 3);
									if (audDecode.isKeyFrame)
										frameType = 1;
									if (audDecode.codecConfigInfo != null)
										codecConfigInfo = audDecode.codecConfigInfo;
								}
								break;
							}
							default:
							{
								// Types 1 and 5 are handled above, so this counts units of type 0,
								// 2, 3, 4 and 6 as frame data.
								if (nal_unit_type <= 6)
									isFrameData = true;

								break;
							}
						}

						// Example: with nalUnitFilter 6, types 1 to 5 are kept and a type 7 unit
						// is dropped, which sets nonDisplayFilter. Kept fragments store the unit's
						// packet offset with no buffer yet.
						if (filterPosition > 0)
						{
							// keep only NAL units below the filter type
							if (nal_unit_type < filterPosition)
								filteredFragments.add(new PacketFragment(null, fragmentStartPos, nalPacketSize));
							else
								nonDisplayFilter = true;
						}

						// Truncated unit: the packet is trimmed to the data before this unit,
						// which is the consumed count minus the 5-byte prefix and header and minus
						// the bytes read.
						if (pReader.remaining() < nalSize - 1 - bytesRead)
						{
							int newSize = pReader.count() - 5 - bytesRead;
							if (newSize < 0)
								newSize = 0;
							if (newSize > 0)
								PacketFragmentListReader.trim(fragments, newSize);
							size = newSize;
							if (!isDummy)
								WMSLoggerFactory.getLogger(RTPPacket.class).warn(Base64.subSequence(527 / 82, ""));
							break;
						}
						int skipSize = nalSize - 1 - bytesRead;
						pReader.skip(skipSize);

						if (pReader.remaining() == 0)
							break;
					}

					// Rebuilding happens only when a unit was dropped. All fragments are flattened
					// into one array so the stored offsets index into it; each kept fragment then
					// points at that array, and size is recomputed.
					if (filteredFragments != null && nonDisplayFilter && this.getSize() >= 0)
					{
						filteredByteBuffer = new byte[this.getSize()];
						int copyPos = 0;
						for (IPacketFragment fragment : fragments)
						{
							int len = fragment.getLen();
							System.arraycopy(fragment.getBuffer(), fragment.getOffset(), filteredByteBuffer, copyPos, len);
							copyPos += len;
						}
						size = 0;
						for (IPacketFragment fragment : filteredFragments)
						{
							fragment.setBuffer(filteredByteBuffer);
							size += fragment.getLen();
						}
						fragments = filteredFragments;
					}

					// Needs both SPS and PPS; the new config is formatted with the track's
					// profile-level-id bytes and compared with the track's current one.
					if (isModified && codecConfigInfo != null)
					{
						boolean sendCCUpdateNotify = false;
						boolean sendCCUpdatePacket = false;
						byte[] newCodecConfig = null;

						// The do/while(false) lets each check leave early with break.
						do
						{
							if (codecConfigInfo.sps == null || codecConfigInfo.ppss == null)
								break;

							byte[] profileLevelIdBytes = track.getProfileLevelIdBytes();

							newCodecConfig = RTPUtils.formatH264CodecConfig(codecConfigInfo.sps, codecConfigInfo.ppss, profileLevelIdBytes);
							if (newCodecConfig == null)
								break;

							byte[] curCodecConfig = track.getCodecConfig();
							// A track with no config yet gets it stored and also written as a
							// stream packet.
							if (curCodecConfig == null)
							{
								sendCCUpdateNotify = true;
								sendCCUpdatePacket = true;
							}
							else
							{
								if (isRTPPacketDebug)
								{
									byte[] avcc = H264Utils.codecConfigInfoToAVCC(codecConfigInfo);
									H264CodecConfigInfo ci = H264Utils.decodeAVCC(avcc);

									H264CodecConfigParts ccParts = H264Utils.breakApartAVCC(newCodecConfig, 0, newCodecConfig.length);
									String ccpStr = "";
									if (ccParts != null)
									{
										String profileLevelIdStr = ccParts.getProfileLevelIdStr();
										if (profileLevelIdStr.length() > 0)
											ccpStr += Base64.subSequence(-56 - 38, "") + profileLevelIdStr.toUpperCase();

										String spropParameterSetsStr = ccParts.getSpropParameterSetsStr();
										if (spropParameterSetsStr.length() > 0)
											ccpStr += JSON.regionMatches("", -14 - 18) + spropParameterSetsStr;

									}

									WMSLoggerFactory.getLogger(RTPPacket.class).info(JSON.regionMatches("", 33 * 3) + ccpStr);
									WMSLoggerFactory.getLogger(RTPPacket.class).info(JSON.regionMatches("", 182 / 56) + BufferUtils.encodeHexString(codecConfigInfo.sps));
									WMSLoggerFactory.getLogger(RTPPacket.class).info(JSON.regionMatches("", 480 / 79) + BufferUtils.encodeHexString(codecConfigInfo.ppss.get(0)));
									WMSLoggerFactory.getLogger(RTPPacket.class).info(Base64.subSequence(11 - 6, "") + ci.toString());

								}

								// A differing config is always stored on the track; it is written
								// into the stream only when sendCodecConfigChanges is set.
								if (!Arrays.equals(curCodecConfig, newCodecConfig))
									sendCCUpdateNotify = true;

								if (sendCodecConfigChanges && !Arrays.equals(curCodecConfig, newCodecConfig))
									sendCCUpdatePacket = true;
							}

						}
						while (false);

						// The track is updated before the config packet is written.
						if (sendCCUpdateNotify)
							track.setCodecConfig(newCodecConfig);
						if (sendCCUpdatePacket)
							RTPUtils.writeCodecConfig(track, time, newCodecConfig);
					}
				}

				// The first header byte puts codec in the low nibble and frameType in the high
				// nibble. Example: codec 7 with frameType 1 gives 0x17. Codecs 7, 8, 10 and 11 add
				// a byte of 1 and the low 24 bits of timeoffset, big-endian.
				switch (codec)
				{
					case 7:
					case 8:
					case 10:
					case 11:
						tagHdr = new byte[5];
						tagHdr[0] = (byte) (codec + (frameType << 4));
						tagHdr[1] = 1;
						tagHdr[2] = (byte) ((timeoffset >> 16) & 0xff);
						tagHdr[3] = (byte) ((timeoffset >> 8) & 0xff);
						tagHdr[4] = (byte) ((timeoffset) & 0xff);
						break;
					default:
						tagHdr = new byte[1];
						tagHdr[0] = (byte) (codec + (frameType << 4));
						break;
				}
			}
			else if (type == 8)
			{
				// Audio reverses the nibbles: codec high, frameType low; codec 10 adds a second
				// byte of 1.
				switch (codec)
				{
					case 10:
						tagHdr = new byte[2];
						tagHdr[0] = (byte) ((codec << 4) + frameType);
						tagHdr[1] = 1;
						break;
					default:
						tagHdr = new byte[1];
						tagHdr[0] = (byte) ((codec << 4) + frameType);
						break;
				}
			}

			// For data types tagHdr stays null, so length is just the payload size.
			int length = getSize() + (tagHdr == null ? 0 : tagHdr.length);

			// Audio and data keep isFrameData true, so they are written whenever they have a
			// payload.
			if (isFrameData && getSize() > 0)
			{
				if (stream != null)
				{
					// Metadata is checked before the media packet is started.
					track.checkSendMetadata(time);

					if (debugLog)
					{
						String tagType = type == 9 ? JSON.regionMatches("", 496 / 120) : Base64.subSequence(17 * 33, "");

						String dbg = Base64.subSequence(13 * 47, "") + tagType + JSON.regionMatches("", 41 * 63) + length + JSON.regionMatches("", 209 / 65) + time + "" + timecode + ""
								+ System.currentTimeMillis() + "" + timeoffset + (type == 9 ? Base64.subSequence(256 / 72, "") + (frameType == 1) : "");

						if (isRTPPacketDebug)
							WMSLoggerFactory.getLogger(RTPPacket.class).info(dbg);
						else
							WMSLoggerFactory.getLogger(RTPPacket.class).debug(dbg);
					}

					byte[] buf = null;
					int bufPos = 0;
					// Each stream type follows the same order: set time, set total size, start the
					// packet, add the header, then add the fragments below.
					if (type == 9)
					{
						int bufSize = tagHdr.length;
						for (IPacketFragment fragment : fragments)
						{
							bufSize += fragment.getLen();
						}
						stream.setVideoTC(time, true);
						stream.setVideoSize(length);
						stream.startVideoPacket();
						stream.addVideoData(tagHdr, 0, tagHdr.length);
					}
					else if (type == 8)
					{
						stream.setAudioTC(time, true);
						stream.setAudioSize(length);
						stream.startAudioPacket();
						stream.addAudioData(tagHdr, 0, tagHdr.length);
					}
					else if (type == 18 || type == 15)
					{
						stream.setDataType(type);
						stream.setDataTC(time, true);
						stream.setDataSize(length);
						stream.startDataPacket();
						if (tagHdr != null)
							stream.addDataData(tagHdr, 0, tagHdr.length);
					}

					for (IPacketFragment fragment : fragments)
					{
						// Empty fragments are skipped so that only real payload bytes are added.
						if (fragment.getLen() <= 0)
							continue;
						if (type == 9)
						{
							if (buf != null)
							{
								System.arraycopy(fragment.getBuffer(), fragment.getOffset(), buf, bufPos, fragment.getLen());
								bufPos += fragment.getLen();
							}
							stream.addVideoData(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
						}
						else if (type == 8)
						{
							stream.addAudioData(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
						}
						else if (type == 18 || type == 15)
						{
							stream.addDataData(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
						}
					}

					if (buf != null)
					{
						int maxTid = 0;
						int pos = 0;
						int fcount = 0;
						while (buf.length - pos >= 5)
						{
							int nalSize = BufferUtils.byteArrayToInt(buf, pos, 4);
							int fb = buf[pos + 4];
							int nal_unit_type = fb & 31;
							int temporal_id = (fb >> 5) & 7;

							if (temporal_id > maxTid)
								maxTid = temporal_id;

							pos += nalSize + 4;
							fcount++;

							if (pos >= buf.length)
								break;
						}

						if (pos != buf.length)
							return;
					}
				}
			}
		}
		catch (Exception e)
		{
			// Exceptions are logged and swallowed, so a packet may already be partly added to the
			// stream.
			WMSLoggerFactory.getLogger(RTPPacket.class).error(Base64.subSequence(42 - 33, "") + e.toString());
			e.printStackTrace();
		}
	}

	public boolean isFixH264WrappingProblems()
	{
		return fixH264WrappingProblems;
	}

	/**
	 * Set before write or getH264CodecConfigInfo so that it controls whether the repair step runs.
	 */
	public void setFixH264WrappingProblems(boolean fixH264WrappingProblems)
	{
		this.fixH264WrappingProblems = fixH264WrappingProblems;
	}

	public long getTimecodeMillis()
	{
		return timecodeMillis;
	}

	public void setTimecodeMillis(long timecodeMillis)
	{
		this.timecodeMillis = timecodeMillis;
	}
}
