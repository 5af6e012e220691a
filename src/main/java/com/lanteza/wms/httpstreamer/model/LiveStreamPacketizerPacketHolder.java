/*
 * Carries one packet with its type, codec, config flag and millisecond timecode, or acts as a
 * group that collects holders through addHolder. A group takes its packet and timecode from its
 * first member and its duration from the latest, while its type, codec and config flag stay as
 * constructed. The key flag and the codec info are set later through setters.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

// one packet on its way into a chunk, or a group of audio packets handed on together
public class LiveStreamPacketizerPacketHolder
{
	private AMFPacket packet = null;
	/**
	 * Null until the first addHolder call, so getHolders returns null for a holder that carries a
	 * single packet.
	 */
	private List<LiveStreamPacketizerPacketHolder> holders = null;
	private int type = 0;
	private int codec = -1;
	private boolean codecConfig = false;
	private boolean key = false;
	private long timecode = 0;
	private int duration = 0;
	private int packetCount = 0;
	private IMediaCodecInfo codecInfo = null;

	// timecode90: the 90kHz time the handler computed; the chunk writer of this handler goes by the millisecond timecode
	public LiveStreamPacketizerPacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long timecode, long timecode90)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.timecode = timecode;
	}

	// the first holder of a group gives the group its packet and start; later ones stretch its duration
	public void addHolder(LiveStreamPacketizerPacketHolder holder)
	{
		if (holders == null)
			holders = new ArrayList<LiveStreamPacketizerPacketHolder>();
		holders.add(holder);

		// Only non-config holders are counted, so a config packet followed by three frames gives a
		// packetCount of 3.
		if (!holder.codecConfig)
			packetCount++;

		// Duration runs from the first member to the latest, e.g. members at 1000, 1023 and 1046
		// ms give 46; members must arrive in time order for it to be positive.
		if (holders.size() == 1)
		{
			packet = holder.packet;
			timecode = holder.timecode;
		}
		else
			duration = (int)(holder.timecode - timecode);
	}

	public List<LiveStreamPacketizerPacketHolder> getHolders()
	{
		return holders;
	}

	public int getPacketCount()
	{
		return packetCount;
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	public int getType()
	{
		return type;
	}

	public int getCodec()
	{
		return codec;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public int getDuration()
	{
		return duration;
	}

	public boolean isKey()
	{
		return key;
	}

	public void setKey(boolean key)
	{
		this.key = key;
	}

	public IMediaCodecInfo getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(IMediaCodecInfo codecInfo)
	{
		this.codecInfo = codecInfo;
	}
}
