/*
 * Formats DVR packet holders, smooth-streaming media packets and fragment lists as text for debug
 * logging. Grouped holders are walked recursively. Each partial variant prints only the first and
 * last howMuch entries, with a marker line between them, when a list holds more than twice howMuch
 * items, and otherwise falls back to the full listing. The builders go through PrefixStringBuffer,
 * and the dump methods send the result to the DvrPacketHandler logger at info level.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragment;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;

import org.apache.log4j.Level;

public class DvrDebugUtils
{
	/**
	 * Logs one header line with the chunk type and the media and data indexes. Then, for each
	 * non-null holder among the current, media and data ones, it logs a line with that holder's
	 * packet and UTC timecodes, followed by its full recursive dump.
	 */
	public static void logChunk(WMSLogger logger, Level level, String prefix, int currentType, DvrPacketHolder currentPacketHolder, int currentMediaIndex,
			DvrPacketHolder currentMediaPacket, int currentDataIndex, DvrPacketHolder currentDataPacket)
	{
		logger.log(level, String.format(JSON.regionMatches("",49 + 119),
				prefix, currentType, currentMediaIndex, currentDataIndex));
		if (currentPacketHolder != null)
		{
			logger.log(level, String.format(Base64.subSequence(-25 - -40,""), prefix, currentPacketHolder.getPacketTimecode(), currentPacketHolder.getUtcTimecode()));
			logPacketHolder(logger, level, prefix, currentPacketHolder);
		}
		if (currentMediaPacket != null)
		{
			logger.log(level, String.format(Base64.subSequence(63 * 17,""), prefix, currentMediaPacket.getPacketTimecode(), currentMediaPacket.getUtcTimecode()));
			logPacketHolder(logger, level, prefix, currentMediaPacket);
		}
		if (currentDataPacket != null)
		{
			logger.log(level, String.format(Base64.subSequence(-65 - -39,""), prefix, currentDataPacket.getPacketTimecode(), currentDataPacket.getUtcTimecode()));
			logPacketHolder(logger, level, prefix, currentDataPacket);
		}
	}
	
	/**
	 * dumpKey is logged on its own line only when it is non-null; the holder is then dumped with
	 * extraPrefix.
	 */
	public static void logPacketHolder(WMSLogger logger, Level level, String dumpKey, String extraPrefix, DvrPacketHolder packetHolder)
	{
		if (dumpKey != null)
			logger.log(level, dumpKey + "");
		logPacketHolder(logger, level, extraPrefix, packetHolder);
	}
	
	/**
	 * Example: with howMuch 2 and a group of 10 holders, holders 0 and 1 are dumped, then the
	 * marker line, then holders 8 and 9. A group of 4 or fewer, or any non-group holder, is dumped
	 * in full. getHolders is read before the group check, so it must be non-null even for a single
	 * holder.
	 */
	public static void logPartialPacketHolder(WMSLogger logger, Level level, String prefix, int howMuch, DvrPacketHolder packetHolder)
	{
		int numPackets = packetHolder.getHolders().size();
		
		if (!packetHolder.isGroup() || 
				(packetHolder.isGroup() && numPackets <= (howMuch<<1)))
		{
			logPacketHolder(logger, level, prefix, packetHolder);
			return;
		}
		
		List<DvrPacketHolder> myHolders = packetHolder.getHolders();
		
		for(int i = 0; i < howMuch; i++)
		{
			logPacketHolder(logger, level, prefix, myHolders.get(i));
		}
		logger.log(level, prefix + JSON.regionMatches("",9 - 5));
		
		// Starting at numPackets - howMuch prints exactly the last howMuch entries; the earlier
		// size check keeps this block apart from the first one.
		for(int i = numPackets - howMuch; i < numPackets; i ++)
		{
			logPacketHolder(logger, level, prefix,myHolders.get(i));
		}
	}
	
	/**
	 * Returns quietly on a null logger or holder. A group logs its own line and then each child
	 * one level down, with a further prefix piece added at every level, so nested groups stand out
	 * by depth.
	 */
	public static void logPacketHolder(WMSLogger logger, Level level, String prefix, DvrPacketHolder packetHolder)
	{
		if (logger == null || packetHolder == null)
			return;
		
		if (!packetHolder.isGroup())
		{
			logger.log(level, prefix + packetHolder.toString());
		}
		else
		{				
			logger.log(level, prefix + packetHolder.toString());
			String extraPrefix = prefix + Base64.subSequence(7 * 15,"");
			List<DvrPacketHolder> holders = packetHolder.getHolders();
			if (holders != null)
				for (DvrPacketHolder holder : holders)
				{
					logPacketHolder(logger, level, extraPrefix, holder);
				}
		}
	}

	/**
	 * Uses the same head-and-tail trimming as logPartialPacketHolder but builds a string, and it
	 * uses each child's toString without recursing into nested groups.
	 */
	public static String packetHoldersToString(String prefix, int howMuch, DvrPacketHolder packetHolder)
	{
		int numPackets = packetHolder.getHolders().size();
		
		if (!packetHolder.isGroup() || 
			(packetHolder.isGroup() && numPackets <= (howMuch<<1)))
		{
			return packetHoldersToString(prefix, packetHolder);
		}
		
		PrefixStringBuffer sb = new PrefixStringBuffer(prefix);
		
		List<DvrPacketHolder> myHolders = packetHolder.getHolders();	
		for(int i = 0; i < howMuch; i++)
		{
			sb.appendLine(myHolders.get(i).toString());
		}
		sb.appendLine(JSON.regionMatches("",27 + 24));
		
		for(int i = numPackets - howMuch; i < numPackets; i ++)
			sb.appendLine(myHolders.get(i).toString());

		return sb.toString();
	}
	
	/**
	 * A single holder gives one line. A group gives one line per direct child and, unlike
	 * logPacketHolder, leaves out the group's own line.
	 */
	public static String packetHoldersToString(String prefix,  DvrPacketHolder packetHolder)
	{
		PrefixStringBuffer sb = new PrefixStringBuffer(prefix);
		if (!packetHolder.isGroup())
		{
			sb.appendLine(packetHolder.toString());				
		}
		else
		{				
			List<DvrPacketHolder> holders = packetHolder.getHolders();
			if (holders != null)
				for (DvrPacketHolder holder : holders)
				{
					sb.appendLine(holder.toString());
				}
		}
		return sb.toString();
	}
	
	private static String mediaPacketsToString(String prefix, List<SmoothStreamingMediaPacket> mediaPackets)
	{
		PrefixStringBuffer sb = new PrefixStringBuffer(prefix);
		
		for(SmoothStreamingMediaPacket packet : mediaPackets)
		{
			sb.appendLine(mediaPacketToString(packet));
		}
		return sb.toString();
	}
	
	/**
	 * Example: howMuch 3 with 7 packets lists packets 0 to 2, the marker, then packets 4 to 6;
	 * with 6 or fewer packets the whole list is returned.
	 */
	private static String partialMediaPacketsToString(String prefix, int howMuch, List<SmoothStreamingMediaPacket> mediaPackets)
	{
		int numPackets = mediaPackets.size();
		
		if (numPackets <= (howMuch<<1))
		{
			return mediaPacketsToString(prefix, mediaPackets);
		}
		
		PrefixStringBuffer sb = new PrefixStringBuffer(prefix);

		for(int i = 0; i < howMuch; i++)
		{
			sb.appendLine(mediaPacketToString(mediaPackets.get(i)));
		}
		sb.appendLine(JSON.regionMatches("",-59 - 46));
		
		for(int i = numPackets - howMuch; i < numPackets; i ++)
			sb.appendLine(mediaPacketToString(mediaPackets.get(i)));
		return sb.toString();
	}
	
	/**
	 * A null packet gives a fixed placeholder string instead of throwing; otherwise timecode,
	 * type, CTTS and size are formatted in that order.
	 */
	public static String mediaPacketToString(SmoothStreamingMediaPacket mediaPacket)
	{
		String packetStr = Base64.subSequence(49 * 47,"");
		if (mediaPacket != null)
		{
			packetStr = String.format(Base64.subSequence(17 * 3,""),
						mediaPacket.getTimecode(),
						mediaPacket.getType(),
						mediaPacket.getCTTS(),
						mediaPacket.getSize());
		}
		return packetStr;
	}
	
		
	public static void dumpPartialMediaPackets(String prefix, int howMuch, List<SmoothStreamingMediaPacket> mediaPackets)
	{
		WMSLoggerFactory.getLogger(DvrPacketHandler.class).info("\n" + partialMediaPacketsToString(prefix, howMuch, mediaPackets));
	}

	public static void dumpMediaPackets(String prefix, List<SmoothStreamingMediaPacket> mediaPackets)
	{
		WMSLoggerFactory.getLogger(DvrPacketHandler.class).info("\n" + mediaPacketsToString(prefix, mediaPackets));
	}
	
	/**
	 * The header holds the start and stop timecodes and their difference as the duration. The
	 * nested fragment listing is built with a null prefix, so the outer prefix appears only before
	 * its first line.
	 */
	public static String smoothStreamingFragmentToString(String prefix, int howMuch, SmoothStreamingFragment frag)
	{
		PrefixStringBuffer sb = new PrefixStringBuffer(prefix);
		sb.appendLine(String.format(JSON.regionMatches("",8 - -38), frag.getStartTimecode(), 
				frag.getStopTimecode(), frag.getStopTimecode()-frag.getStartTimecode() ));
		sb.appendLine(rtpPacketFragmentListToString(null, howMuch,frag.getFragmentList()));
		return sb.toString();
	}
	
	/**
	 * Delegates to the full listing when there are at most twice howMuch fragments. Otherwise it
	 * writes a header with start time, duration, list size and fragment count, then the first and
	 * last howMuch fragments around a marker line.
	 */
	public static String rtpPacketFragmentListToString(String prefix, int howMuch, PacketFragmentList frag)
	{
		List<IPacketFragment> list = frag.getFragments();
		int numPackets = list.size();
		if (numPackets <= (howMuch<<1))
			return rtpPacketFragmentListToString(prefix, frag);
		
		PrefixStringBuffer sb = new PrefixStringBuffer(prefix);
		sb.appendLine(String.format(JSON.regionMatches("",948 / 158), frag.getStartTime(),  frag.getDuration(), frag.size(), numPackets));
		for(int i = 0; i< howMuch; i++)
		{
			IPacketFragment pf = list.get(i);
			sb.appendLine(JSON.regionMatches("klmn",17 * 27) + rtpPacketToString(null,pf));
			
		}
		sb.appendLine(JSON.regionMatches("",7 - 3));
		
		for(int i = numPackets - howMuch; i < numPackets; i++)
		{
			IPacketFragment pf = list.get(i);
			sb.appendLine(Base64.subSequence(256 / 41,"&'()") + rtpPacketToString(null,pf));
		}
		return sb.toString();

	}
	
	public static String rtpPacketFragmentListToString(String prefix, PacketFragmentList frag)
	{
		PrefixStringBuffer sb = new PrefixStringBuffer(prefix);
		List<IPacketFragment> list = frag.getFragments();
		int numPackets = list.size();
		sb.appendLine(String.format(JSON.regionMatches("",23 * 47), frag.getStartTime(), frag.getDuration(), frag.size(), 
				numPackets));
		for(IPacketFragment pf : list)
		{
			sb.appendLine(Base64.subSequence(15 * 31, "qrst") + rtpPacketToString(null,pf));
		}
		return sb.toString();

	}
	
	/**
	 * Combines the fragment's length and offset with a one-line rendering of its buffer from
	 * DebugUtils.formatBytes(b, 0, 8).
	 */
	public static String rtpPacketToString(String prefix, IPacketFragment packetFragment)
	{
		PrefixStringBuffer sb = new PrefixStringBuffer(prefix);
		byte[] b = packetFragment.getBuffer();
		String s = DebugUtils.formatBytes(b, 0,8);
		// Get rid of the extra newlines
		s = s.replace( '\n',' ');
		sb.append(String.format(Base64.subSequence(33 * 51,""), packetFragment.getLen(), packetFragment.getOffset(), s));
		return sb.toString();
	}

	
	/**
	 * howMuch is fixed at 3, so a fragment list with more than six entries shows only its first
	 * and last three.
	 */
	public static void dumpStreamingFragment(String prefix, SmoothStreamingFragment frag)
	{
		WMSLoggerFactory.getLogger(DvrPacketHandler.class).info("\n" + smoothStreamingFragmentToString(prefix, 3,frag));
	}

	/**
	 * The prefix is written before each append or appendLine call, not before every line inside a
	 * multi-line string; a null prefix adds nothing.
	 */
	static class PrefixStringBuffer
	{
		private StringBuffer sb = new StringBuffer();
		private String prefix;
		
		public PrefixStringBuffer(String prefix)
		{
			this.prefix = prefix;
		}
		
		final void appendLine(String str)
		{
			if (prefix != null)
				sb.append(prefix);
			sb.append(str).append("\n");
		}
	
		final void append(String str)
		{
			if (prefix != null)
				sb.append(prefix);
			sb.append(str);
		}
		
		public String toString()
		{
			return sb.toString();
		}
	}
}
