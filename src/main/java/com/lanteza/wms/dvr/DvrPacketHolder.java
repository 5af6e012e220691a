/*
 * Wraps either one media packet or a group of child holders, together with timecodes, codec flags,
 * a byte count, a duration and encryption info. A single holder takes its byte count and duration
 * from its packet in the constructor. A group is built through addHolder: the first child's
 * packet, timecodes and metadata packet are copied onto the group, and each later child extends
 * packetCount, dataLen and duration. Static helpers walk nested groups down to a plain holder's
 * packet. Timecodes stay at -1 until set.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

public class DvrPacketHolder
{
	private AMFPacket packet = null;
	private AMFPacket metaDataPacket = null;
	/**
	 * Null until addHolder is first called; isGroup depends only on whether this is non-null.
	 */
	private List<DvrPacketHolder> holders = null;
	private long packetTimecode = -1;
	private long packetTimecode90 = -1;
	private long utcTimecode = -1;
	private int duration = 0;
	private int codec = 0;
	private int type = 0;
	private boolean codecConfig = false;
	private boolean key = false;
	/**
	 * Incremented only by addHolder for non-codec-config children, so a holder built by the
	 * constructor alone keeps 0.
	 */
	private int packetCount = 0;
	/**
	 * Sum of getPacketSize over non-codec-config packets, counting the constructor's packet and
	 * each added child.
	 */
	private int dataLen = 0;
	private IMediaCodecInfo codecInfo = null;
	private DvrEncryptionInfoHolder encryptions = new DvrEncryptionInfoHolder();
	
	public DvrPacketHolder()
	{
	}
	
	public DvrPacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long packetTimecode, long packetTimecode90)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.packetTimecode = packetTimecode;
		this.packetTimecode90 = packetTimecode90;
		
		// Codec-config packets contribute no bytes and no duration; for any other packet the
		// duration starts out as that packet's own timecode.
		if(packet != null && !codecConfig)
		{
			dataLen += getPacketSize(packet);
			duration = (int)packet.getTimecode();
		}
	}

	// audio packets with audio codec 10 get 5 extra bytes
	private final int getPacketSize(AMFPacket packet)
	{
		// For example, a 200-byte type-8 packet whose audio codec is 10 counts as 205, while every
		// other packet counts its plain size.
		int size = packet.getSize();

		if(packet.getType() == 8 && FLVUtils.getAudioCodec(packet) == 10)
			size += 5;
		return size;
	}
		
	public AMFPacket getPacket()
	{
		return packet;
	}

	public void setPacketTimecode(long packetTimecode)
	{
		this.packetTimecode = packetTimecode;
	}

	public long getPacketTimecode()
	{
		return packetTimecode;
	}

	public void setPacketTimecode90(long packetTimecode90)
	{
		this.packetTimecode90 = packetTimecode90;
	}

	public long getPacketTimecode90()
	{
		return packetTimecode90;
	}

	// UTC Time
	public void setUtcTimecode(long utcTimecode)
	{
		this.utcTimecode = utcTimecode;
	}
	
	public long getUtcTimecode()
	{
		return utcTimecode;
	}
	
	public void addHolder(DvrPacketHolder holder)
	{
		if(holders == null)
			holders = new ArrayList<DvrPacketHolder>();
		
		holders.add(holder);
		
		// Codec-config children stay in the list but add to neither packetCount nor dataLen.
		if(!holder.isCodecConfig())
		{
			packetCount++;
			dataLen += getPacketSize(holder.getPacket());
		}
		
		// The first child's packet, timecodes and metadata packet overwrite whatever the group
		// held before.
		if(holders.size() == 1)
		{
			packet = holder.packet;
			packetTimecode = holder.packetTimecode;
			packetTimecode90 = holder.packetTimecode90;
			metaDataPacket = holder.metaDataPacket;
		}
		else if(holders.size() > 1)
		{
			// Duration runs from the first child's timecode to the end of the child just added:
			// with a first child at 1000 and a new child at 1040 lasting 20, the duration becomes
			// 60.
			duration = (int)(holder.packetTimecode - packetTimecode + holder.duration);
		}
	}
		
	public boolean isGroup()
	{
		return (holders != null);
	}
	
	public List<DvrPacketHolder> getHolders()
	{
		return holders;
	}

	public int getPacketCount()
	{
		return packetCount;
	}
	
	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getType()
	{
		return type;
	}
	
	public void setType(int type)
	{
		this.type = type;
	}
	
	public boolean isCodecConfig()
	{
		return codecConfig;
	}

	public void setCodecConfig(boolean codecConfig)
	{
		this.codecConfig = codecConfig;
	}

	public boolean isKey()
	{
		return key;
	}
	
	public void setKey(boolean key)
	{
		this.key = key;
	}
	
	public int getDuration()
	{
		return duration;
	}
	
	public int getDataLen()
	{
		return dataLen;
	}

	public void setDataLen(int dataLen)
	{
		this.dataLen = dataLen;
	}

	public IMediaCodecInfo getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(IMediaCodecInfo codecInfo)
	{
		this.codecInfo = codecInfo;
	}
	
	public AMFPacket getMetaDataPacket()
	{
		return metaDataPacket;
	}

	public void setMetaDataPacket(AMFPacket metaDataPacket)
	{
		this.metaDataPacket = metaDataPacket;
	}
	
	/**
	 * Recurses through the last child until it reaches a plain holder; a group's list always has
	 * at least one entry, because addHolder creates it and adds to it in the same call.
	 */
	public static AMFPacket getLastPacket(DvrPacketHolder holder)
	{
		AMFPacket packet = null;
		
		if(holder.isGroup())
		{
			List<DvrPacketHolder> holders = holder.getHolders();
			packet = getLastPacket(holders.get(holders.size() - 1));
		}
		else
			packet = holder.getPacket();

		return packet;
	}
	
	/**
	 * For a group, this takes the first child and resolves it through getLastPacket, so a plain
	 * first child yields its own packet.
	 */
	public static AMFPacket getFirstPacket(DvrPacketHolder holder)
	{
		AMFPacket packet = null;
		
		if(holder.isGroup())
		{
			packet = getLastPacket(holder.getHolders().get(0));
		}
		else
			packet = holder.getPacket();

		return packet;
	}
		
	public void addEncryption(IDvrEncryptionInfo encryption)
	{
		if (encryptions == null)
		{
			encryptions = new DvrEncryptionInfoHolder();
		}
		encryptions.addEncryption(encryption);
	}
	
	public void addEncryptions(List<IDvrEncryptionInfo> list)
	{
		if (encryptions == null)
		{
			encryptions = new DvrEncryptionInfoHolder();
		}
		encryptions.addEncryptions(list);
	}
	
	public DvrEncryptionInfoHolder getEncryptions()
	{
		return encryptions;
	}
	
	public String toString()
	{
		String p = key ? JSON.regionMatches("", 1252 / 181) : "";
		String cc = codecConfig ? Base64.subSequence(1087 / 230, "") : "";
		
		p = String.format(Base64.subSequence(89 - 84, ""), p, cc);

		String t = (type == 8) ? "" : (type == 9) ? "" : "";
		
		// Calls encryptions.size(); the field is set at construction and only ever replaced when
		// it is null.
		return String.format(Base64.subSequence(125 - 116, ""), t, packetTimecode, utcTimecode, duration, p, codec, packetCount, dataLen, encryptions.size(), packet);
	}
}
