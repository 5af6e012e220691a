/*
 * Reorders and re-chunks incoming RTP payloads carrying MPEG-TS before passing them to a wrapped
 * depacketizer. Every other call goes straight to that depacketizer. handleRTPPacket queues each
 * payload and, once more than maxQueued are waiting, releases one per call. It picks the queued
 * payload that continues the expected 188-byte packet and continuity counter, or else the oldest
 * one if it starts on packet boundaries. A released payload is cut at 188-byte boundaries, and a
 * trailing partial packet is held in remainder until the front of the next released payload
 * completes it.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RTPDePacketizerWrapperReChunkMPEGTSPoorAssumption implements IRTPDePacketizerWrapper
{
	/**
	 * Target of every forwarded call; it must be set through setDePacketizer first, because no
	 * method checks it for null.
	 */
	private IRTPDePacketizer dePacketizer = null;
	
	/**
	 * Queued payload that keeps the caller's array by reference, so its bytes are read only when
	 * it is released, possibly many calls later; handleRTPPacket advances offset and shrinks len
	 * on a released holder.
	 */
	class PacketHolder
	{
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		
		public PacketHolder(byte[] bytes, int offset, int len)
		{
			this.bytes = bytes;
			this.offset = offset;
			this.len = len;
		}
	}
	
	private List<PacketHolder> packets = new ArrayList<PacketHolder>();
	
	/**
	 * Expectation for the next payload: soffset is how many leading bytes complete the previous
	 * payload's split packet, and continuity is the 4-bit counter that isNext compares against.
	 */
	class NextContinuity
	{
		public int soffset = 0;
		public int continuity = 0;

		public NextContinuity(int soffset, int continuity)
		{
			this.soffset = soffset;
			this.continuity = continuity;
		}

		public boolean isSame(NextContinuity next)
		{
			if(this.soffset == next.soffset && this.continuity == next.continuity)
				return true;
			return false;
		}
	}
	
	/**
	 * Null when no expectation is held; the oldest queued payload is then tried as a fresh start.
	 */
	private NextContinuity continuity = null;
	
	/**
	 * Once the queue has filled, exactly one payload is released per call, so the queue settles at
	 * this many entries.
	 */
	private int maxQueued = 40;
	
	/**
	 * 188-byte buffer holding the start of a split TS packet; remainderPad is how many bytes of
	 * the next released payload complete it.
	 */
	private byte[] remainder = null;
	private int remainderPad = 0;
	
	public WMSProperties getProperties()
	{
		return dePacketizer.getProperties();
	}
	
	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}
	
	public boolean canHandle(RTPTrack track)
	{
		return dePacketizer.canHandle(track);
	}
	
	public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack track, byte[] data, int offset, int length)
	{
		dePacketizer.handleRTCPPacket(socketAddress, track, data, offset, length);
	}
	
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		dePacketizer.init(rtpContext, item);
	}
	
	public void setProperties(WMSProperties properties)
	{
		dePacketizer.setProperties(properties);
	}
	
	public void shutdown(RTPTrack track)
	{
		dePacketizer.shutdown(track);
	}
	
	public void startup(RTPTrack track)
	{
		dePacketizer.startup(track);
	}
	
	/**
	 * Accepts a whole number of 188-byte packets outright; otherwise every 188-byte boundary must
	 * hold the TS sync byte 0x47 (71). For example, 400 bytes needs offsets 0 and 188 to be 71.
	 * Anything under 188 bytes is rejected.
	 */
	public boolean isStart(byte[] data, int offset, int length)
	{
		if(length<188)
			return false;
		
		if(length%188==0)
			return true;
		
		if(data[offset] != 71)
			return false;

		int packets = length/188;
		if(packets==0)
			return false;
		
		for(int n=0;n<packets;n++)
		{
			if(data[offset+(n*188)] != 71)
				return false;
		}
		
		return true;
	}
	
	/**
	 * True when the payload is exactly soffset bytes long, meaning it only completes the split
	 * packet, or when it is at least 188 bytes beyond soffset with a sync byte at soffset. For
	 * example, with soffset 164, rem is 24, so the low 4 bits of byte 167 must equal continuity.
	 */
	public boolean isNext(byte[] data, int offset, int length, int soffset, int continuity)
	{
		if(length == soffset)
			return true;
		
		if(length < 188+soffset)
			return false;
		
		if(data[offset+soffset] != 71)
			return false;

		int rem = 188 - soffset;
		if(rem > 3)
		{
			int nextCount = data[offset+soffset+3] & 0x0F;
			if(nextCount != continuity)
				return false;
		}
		else
		{
			int nextCount = data[offset-rem+3] & 0x0F;
			if(nextCount != continuity)
				return false;
		}
		
		return true;
	}
	
	/**
	 * Returns null when the payload is longer than soffset but holds no whole packet past it. For
	 * example, with length 500 and soffset 0 there are two whole packets and rem is 124, so the
	 * next payload must open with 64 completing bytes; the counter is that of the partial packet
	 * plus one, modulo 16.
	 */
	public NextContinuity getNextContinuity(byte[] data, int offset, int length, int soffset, int cc)
	{
		NextContinuity ret = null;

		if(length == soffset)
		{
			int continuity = (cc + 1) % 16;
			ret = new NextContinuity(0, continuity);
		}
		else if(length >= 188+soffset)
		{
			int packetCount = (length - soffset)/188;
			int rem = (length - soffset)%188;
			
			int soffset2 = 188 - rem;
			
			int continuity;
			// With three or fewer bytes left, the partial packet's counter byte is not in this
			// payload, so the last whole packet's counter plus one is used instead.
			if(rem > 3)
				continuity = data[offset+soffset+((packetCount-0)*188)+3] & 0x0F;
			else
				continuity = data[offset+soffset+((packetCount-1)*188)+3] & 0x0F;

			continuity = (continuity + 1) % 16;
			
			ret = new NextContinuity(soffset2, continuity);
		}
		
		return ret;
	}
	
	/**
	 * True when the payload's last 188 - soffset bytes begin with a sync byte carrying counter cc.
	 * When that tail is three bytes or fewer, the packet that begins 188 bytes before it is
	 * checked instead.
	 */
	public boolean isLookingForSame(byte[] data, int offset, int length, int soffset, int cc)
	{
		boolean ret = false;
		
		int neededSize = 188 - soffset;
		
		if(length < neededSize)
			return false;
		
		int prevContinuity = cc - 1;
		int expectedContinuity = cc;
		
		if(expectedContinuity < 0)
			expectedContinuity = 15;
		
		if(neededSize > 3)
		{
			if(data[offset+length-neededSize] != 71)
				return false;
			
			int packetContinuity = data[offset+length-neededSize+3] & 0x0F;
			if(packetContinuity == expectedContinuity)
				return true;
		}
		else
		{
			if(length < neededSize+188)
				return false;
			if(data[offset+length-188-neededSize] != 71)
				return false;
			
			int packetContinuity = data[offset+length-188-neededSize+3] & 0x0F;
			if(packetContinuity == expectedContinuity)
				return true;
		}
		
		return ret;
	}
	
	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack track, byte[] data, int offset, int length)
	{
		// Nothing is released until the queue grows past maxQueued.
		PacketHolder ph  = new PacketHolder(data,offset,length);
		packets.add(ph);

		if(packets.size()>maxQueued)
		{
			PacketHolder sh = null;
			int foundAtIndex = -1;
			
			boolean resetToFirst = true;
			if(continuity!=null)
			{
   			int index = 0;
   			Iterator<PacketHolder> iterator = packets.iterator();
   			System.out.println(Base64.subSequence(37 * 49, ""));
   			// Scans in arrival order; a payload that is not next but satisfies isLookingForSame
   			// ends the scan with nothing found.
   			while(iterator.hasNext())
   			{
   				PacketHolder tph = iterator.next();
   				boolean isNext = isNext(tph.bytes, tph.offset, tph.len, continuity.soffset, continuity.continuity);
   				// Debug output of the scan index and whether that payload matched.
   				System.out.println(Base64.subSequence(35 * 25, "")+index+""+isNext);
   				if(isNext)
   				{
   					foundAtIndex = index;
   					break;
   				}
   				else if(isLookingForSame(tph.bytes, tph.offset, tph.len, continuity.soffset, continuity.continuity)){
   					break;
   				}
   				index++;
   			}
			
   			if(foundAtIndex>=0)
   			{
   				sh = packets.remove(foundAtIndex);
   				continuity = getNextContinuity(sh.bytes, sh.offset, sh.len, continuity.soffset, continuity.continuity);
   				resetToFirst = false;
   			}
   			else
   			{
   				// No queued payload continues the stream, so all carried state is dropped and the
   				// oldest payload is tried as a fresh start.
   				continuity = null;
   				remainder = null;
   				remainderPad = 0;
   			}
			}
			
			if(resetToFirst)
			{
				// Whichever path runs, exactly one payload leaves the queue on this call.
				sh = packets.remove(0);
				if(isStart(sh.bytes, sh.offset, sh.len))
				{
					continuity = getNextContinuity(sh.bytes, sh.offset, sh.len, 0, 0);
				}
				else
				{
					System.out.println(Base64.subSequence(-27 - 39, ""));
					// A dropped payload also discards any pending partial packet, because its
					// completion bytes would have come from this payload.
					sh = null;
					remainder = null;
					remainderPad = 0;
				}
			}

			if(sh!=null)
			{
				int soffset = 0;
				if(remainder!=null)
				{
					// Fills the split packet's tail from the payload's first remainderPad bytes
					// and forwards the completed 188 bytes; the payload must hold at least that
					// many bytes. For example, with remC 24 and pad 164, bytes 0 to 163 go to
					// remainder[24..187].
					System.arraycopy(sh.bytes, sh.offset, remainder, remainder.length-remainderPad, remainderPad);
					dePacketizer.handleRTPPacket(socketAddress, track, remainder, 0, remainder.length);

					soffset += remainderPad;
					sh.offset += soffset;
					sh.len -= soffset;

					remainder = null;
					remainderPad = 0;
				}
				
				if(sh.len>0)
				{
					// For example, 400 bytes give remC 24, so 24 bytes are kept back, remainderPad
					// becomes 164 and 376 bytes are forwarded.
					int remC = sh.len%188;
					if(remC > 0)
					{
						remainder = new byte[188];
						remainderPad = 188-remC;
						System.arraycopy(sh.bytes, (sh.offset+sh.len)-remC, remainder, 0, remC);
						sh.len-=remC;
					}
					
					if(sh.len>0)
						dePacketizer.handleRTPPacket(socketAddress, track, sh.bytes, sh.offset, sh.len);
				}
			}
		}
	}

	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}
}
