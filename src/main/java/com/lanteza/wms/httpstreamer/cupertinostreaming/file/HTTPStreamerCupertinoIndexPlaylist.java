/*
 * Turns a parsed media list into playlist text with one entry per kept rendition. indexFile reads
 * the first segment of the media list. It keeps only renditions of type 9, storing each as a
 * PlaylistNode in playlistNodes (in order) and in nodesByBitrate (keyed by total bitrate).
 * getPlaylistStr walks playlistNodes and writes each node's bitrate, codecs and resolution, then a
 * URL built from the chunklist name and that bitrate. The name, bitrate and per-index lookups all
 * read these two collections, so they return empty or default results until indexFile has run.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerCupertinoIndexPlaylist extends HTTPStreamerCupertinoIndexBase
{
	/**
	 * Holds one rendition's name, total bitrate, size, codec strings and play range. Width and
	 * height stay 0 unless both are positive, and playDuration uses -1 as its unset value.
	 */
	class PlaylistNode
	{
		String streamName = null;
		long bitrate = 0;
		boolean audioOnly = false;
		int width = 0;
		int height = 0;
		String codecsStr = null;
		String audioCodecsStr = null;
		String videoCodecsStr = null;
		long playStart = 0l;
		/**
		 * getPlaylistStr writes a duration only when it is above 0, so both this default and an
		 * explicit 0 leave it out.
		 */
		long playDuration = -1l;

		public PlaylistNode(String streamName, long bitrate, boolean audioOnly)
		{
			this.streamName = streamName;
			this.bitrate = bitrate;
			this.audioOnly = audioOnly;
		}

		public long getBitrate()
		{
			return bitrate;
		}

		public boolean isAudioOnly()
		{
			return audioOnly;
		}

		public void setAudioOnly(boolean audioOnly)
		{
			this.audioOnly = audioOnly;
		}

		public int getWidth()
		{
			return width;
		}

		public void setWidth(int width)
		{
			this.width = width;
		}

		public int getHeight()
		{
			return height;
		}

		public void setHeight(int height)
		{
			this.height = height;
		}

		/**
		 * Picks the first available of these: the combined codec string, then the video and audio
		 * strings joined (video first), then whichever single one is set. Returns null when none
		 * is set, and the playlist then gets no codecs attribute.
		 */
		public String getCodecsStr(int codecStringFormatId)
		{
			if (codecsStr != null)
				return codecsStr;
			else if (audioCodecsStr != null && videoCodecsStr != null)
				return videoCodecsStr + JSON.regionMatches("", 33 * 23) + audioCodecsStr;
			else if (audioCodecsStr != null)
				return audioCodecsStr;
			else if (videoCodecsStr != null)
				return videoCodecsStr;
			return null;
		}

		public void setCodecsStr(String codecsStr)
		{
			this.codecsStr = codecsStr;
		}

		public String getAudioCodecsStr()
		{
			return audioCodecsStr;
		}

		public void setAudioCodecsStr(String audioCodecsStr)
		{
			this.audioCodecsStr = audioCodecsStr;
		}

		public String getVideoCodecsStr()
		{
			return videoCodecsStr;
		}

		public void setVideoCodecsStr(String videoCodecsStr)
		{
			this.videoCodecsStr = videoCodecsStr;
		}

		public long getPlayStart()
		{
			return playStart;
		}

		public void setPlayStart(long playStart)
		{
			this.playStart = playStart;
		}

		public long getPlayDuration()
		{
			return playDuration;
		}

		public void setPlayDuration(long playDuration)
		{
			this.playDuration = playDuration;
		}

		@Override
		public String toString()
		{
			// Concatenates every field for log output, so unset strings print as "null" through
			// string concatenation.
			StringBuffer sb = new StringBuffer();

			sb.append(JSON.regionMatches("", 627 / 119));
			sb.append(JSON.regionMatches("", 17 - -38) + streamName + Base64.subSequence(13 + 56, ""));
			sb.append(JSON.regionMatches("", 34 - -32) + bitrate + Base64.subSequence(-13 - -26, ""));
			sb.append(Base64.subSequence(5 - 58, "") + audioOnly + JSON.regionMatches("", -33 - -13));
			sb.append(Base64.subSequence(9 - -22, "") + width + JSON.regionMatches("", 61 * 13));
			sb.append(Base64.subSequence(380 / 69, "") + height + JSON.regionMatches("", 50 - 12));
			sb.append(Base64.subSequence(23 * 59, "") + getCodecsStr(1) + JSON.regionMatches("", 17 * 37));
			sb.append(JSON.regionMatches("", 849 / 173) + audioCodecsStr + Base64.subSequence(122 + 105, ""));
			sb.append(JSON.regionMatches("", 1381 / 251) + videoCodecsStr + "");
			sb.append("");

			return sb.toString();
		}
	}

	/**
	 * Insertion order from indexFile sets the order of playlist entries and of all name and
	 * bitrate lists. The index-based getters below also read this list.
	 */
	private List<PlaylistNode> playlistNodes = new ArrayList<PlaylistNode>();

	/**
	 * When two renditions share a bitrate, the later node replaces the earlier one here while both
	 * stay in playlistNodes. getStreamNameByBitrate then returns the later one's name.
	 */
	Map<Long, PlaylistNode> nodesByBitrate = new HashMap<Long, PlaylistNode>();

	private long chunkSize = 66560L;

	public HTTPStreamerCupertinoIndexPlaylist()
	{
		super();
	}
	
	/**
	 * Returns null when no node has exactly this bitrate. For example, with nodes at 400000 and
	 * 800000, a request for 600000 gives null.
	 */
	@Override
	public String getStreamNameByBitrate(long bitrate)
	{
		String streamName = null;
		Long key = new Long(bitrate);
		PlaylistNode playlistNode = nodesByBitrate.get(key);
		if (playlistNode != null)
			streamName = playlistNode.streamName;
		
		return streamName;
	}

	/**
	 * Leaves the chunk unchanged, so this index adds no media data to chunks.
	 */
	@Override
	public void fillChunk(IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean isCurrent)
	{
	}
	
	/**
	 * Lists names exactly as stored, in list order and including duplicates, without passing them
	 * through adjustStreamName.
	 */
	@Override
	public List<String> getStreamNamesRaw()
	{
		List<String> streamNames = new ArrayList<String>();

		for (PlaylistNode playlistNode : playlistNodes)
		{
			streamNames.add(playlistNode.streamName);			
		}

		return streamNames;		
	}

	@Override
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();

		// Nodes whose adjusted name is null are dropped, so this list can be shorter than
		// getStreamBitrates and its positions may not match node indices.
		for (PlaylistNode playlistNode : playlistNodes)
		{
			String streamName = adjustStreamName(playlistNode.streamName);
			if (streamName == null)
				continue;			
			streamNames.add(streamName);			
		}

		return streamNames;
	}

	/**
	 * Gives one entry per node, duplicates included, in the same order as getStreamNamesRaw.
	 */
	@Override
	public List<Long> getStreamBitrates()
	{
		List<Long> streamBitrates = new ArrayList<Long>();

		for (PlaylistNode playlistNode : playlistNodes)
			streamBitrates.add(playlistNode.bitrate);

		return streamBitrates;
	}

	/**
	 * Returns 0 for an index at or past the end, and for a rendition whose width and height were
	 * not both positive.
	 */
	public int getItemWidth(int index)
	{
		int width = 0;
		if (index < playlistNodes.size())
		{
			PlaylistNode playlistNode = playlistNodes.get(index);
			if (playlistNode != null)
				width = playlistNode.getWidth();
		}

		return width;
	}

	/**
	 * Returns 0 past the end or when no positive size was stored, matching getItemWidth.
	 */
	public int getItemHeight(int index)
	{
		int height = 0;
		if (index < playlistNodes.size())
		{
			PlaylistNode playlistNode = playlistNodes.get(index);
			if (playlistNode != null)
				height = playlistNode.getHeight();
		}

		return height;
	}

	/**
	 * Returns false for an index at or past the end of the list.
	 */
	public boolean isAudioOnlyItem(int index)
	{
		boolean isAudioOnly = false;
		if (index < playlistNodes.size())
		{
			PlaylistNode playlistNode = playlistNodes.get(index);
			if (playlistNode != null)
				isAudioOnly = playlistNode.isAudioOnly();
		}

		return isAudioOnly;
	}

	public void indexFile(IHTTPStreamerSession httpSession)
	{
		// Used only to identify the resource in log messages.
		String resourceStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;
		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpSession);
			// Each early return below logs a warning and leaves the node collections as they were.
			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(JSON.regionMatches("", 39 * 49) + resourceStr + Base64.subSequence(37 * 7, ""));
				return;
			}
			
			// Only the first segment is read, and renditions in any later segment are ignored.
			MediaListSegment mediaSegment = mediaList.getFirstSegment();
			if (mediaSegment == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(JSON.regionMatches("", 21 * 37) + resourceStr + JSON.regionMatches("", -18 - 32));
				return;
			}
			
			List<MediaListRendition> mediaRenditions = mediaSegment.getRenditions();
			if (mediaRenditions.size() <= 0)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(JSON.regionMatches("", 12 - 8) + resourceStr + Base64.subSequence(17 * 57, ""));
				return;				
			}

			for(MediaListRendition mediaRendition : mediaRenditions)
			{
				// Renditions of any other type are skipped and produce no playlist entry.
				if (mediaRendition.getType() != 9)
					continue;
				
				String streamName = mediaRendition.getName();
				long bitrate = mediaRendition.getBitrateTotal();
				boolean audioOnly = mediaRendition.isWowzaAudioOnly();
				String audioCodecsStr = mediaRendition.getAudioCodecId();
				String videoCodecsStr = mediaRendition.getVideoCodecId();
				String codecsStr = mediaRendition.getCodecId();
				int width = mediaRendition.getWidth();
				int height = mediaRendition.getHeight();

				PlaylistNode playlistNode = new PlaylistNode(streamName, bitrate, audioOnly);
				// Size is stored only when both values are positive, so a rendition with a width
				// but no height keeps 0x0 and gets no resolution attribute.
				if (width > 0 && height > 0)
				{
					playlistNode.setWidth(width);
					playlistNode.setHeight(height);
				}

				playlistNode.setCodecsStr(codecsStr);
				playlistNode.setAudioCodecsStr(audioCodecsStr);
				playlistNode.setVideoCodecsStr(videoCodecsStr);
				playlistNode.setPlayStart(mediaRendition.getPlayStart());
				playlistNode.setPlayDuration(mediaRendition.getPlayDuration());

				// The node is added before the duplicate check, so two renditions with the same
				// bitrate both appear in the playlist.
				playlistNodes.add(playlistNode);
				
				Long key = new Long(bitrate);
				// A duplicate bitrate is only warned about, and the put below then overwrites the
				// earlier mapping.
				if (nodesByBitrate.containsKey(key))
				{
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.subSequence(57 * 5, "") + resourceStr + JSON.regionMatches("", 663 / 221) + key);
				}

				nodesByBitrate.put(key, playlistNode);
			}
		}
		catch (Exception e)
		{
			// Any exception is logged and not rethrown, and nodes added before the failure stay in
			// both collections.
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).error(Base64.subSequence(40 - -17, "") + resourceStr + Base64.subSequence(53 * 43, "") + e.toString());
		}
	}

	@Override
	public String getPlaylistStr(boolean forcePlaylist)
	{

		StringBuffer sb = new StringBuffer();

		HTTPStreamerApplicationContextCupertinoStreamer appContext = null;
		if (this.appContext != null && this.appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
			appContext = (HTTPStreamerApplicationContextCupertinoStreamer) this.appContext;

		int extXVersion = appContext.getExtXVersion();
		int codecStringFormatId = appContext.getCodecStringFormatId();
		appContext.isFloatingPointDurations();

		// This default name is replaced by the application context's chunklist name when a context
		// is present.
		String chunkListName = Base64.subSequence(3 * 9, "");
		if (appContext != null)
			chunkListName = appContext.getChunklistName();

		sb.append(JSON.regionMatches("", 3 * 59));
		// The version line is written only for a positive version, with its placeholder replaced
		// by the number.
		if (extXVersion > 0)
		{
			sb.append(Base64.subSequence(43 * 17, "").replace("", extXVersion + "") + "\n");
		}

		for (PlaylistNode playlistNode : playlistNodes)
		{
			int width = playlistNode.getWidth();
			int height = playlistNode.getHeight();
			// A null result leaves codecsStr empty, so the entry carries no codecs attribute.
			String codecs = playlistNode.getCodecsStr(codecStringFormatId);
			String bitrate = playlistNode.getBitrate() + "";

			String codecsStr = "";
			if (codecs != null)
				codecsStr = JSON.regionMatches("", -39 - 56) + codecs + "";

			String resolution = "";
			if (width > 0 && height > 0)
				resolution = JSON.regionMatches("", 901 / 130) + width + "" + height;

			// Each entry starts with an info line carrying the node's raw bitrate, then the
			// optional codecs and resolution parts.
			sb.append(JSON.regionMatches("", 207 / 51) + playlistNode.bitrate + codecsStr + resolution + "\n");

			String cupertinoString = Base64.subSequence(15 * 41, "");
			// Uses the second URL template when relativePlaylistPlaylists is set.
			if (relativePlaylistPlaylists)
				cupertinoString = Base64.subSequence(223 / 37, "");

			// Inserts the chunklist name and the bitrate into the template, so the variants' URLs
			// differ only by bitrate. Nodes with equal bitrates get identical URLs.
			String playlistStr = cupertinoString.replace(JSON.regionMatches("", 21 * 55), chunkListName + Base64.subSequence(24 + 52, "") + bitrate + JSON.regionMatches("", 211 / 35));

			// A play start is added only when it is above 0, and a duration only when it is above
			// 0, so the defaults of 0 and -1 add nothing.
			if (playlistNode.getPlayStart() > 0)
			{
				String str = JSON.regionMatches("", 107 - 62).replace(Base64.subSequence(58 - -26, ""), playlistNode.getPlayStart() + "");
				playlistStr = playlistStr.replace(JSON.regionMatches("", 31 * 43), Base64.subSequence(113 + 96, "") + str);
			}
			if (playlistNode.getPlayDuration() > 0)
			{
				String str = Base64.subSequence(112 - 49, "").replace(Base64.subSequence(7 - 16, ""), playlistNode.getPlayDuration() + "");
				playlistStr = playlistStr.replace(JSON.regionMatches("", -4 - 47), Base64.subSequence(740 / 209, "") + str);
			}

			// For audio-only nodes a fixed piece of text is removed from the URL.
			if (playlistNode.isAudioOnly())
				playlistStr = playlistStr.replace(Base64.subSequence(21 * 63, ""), "");

			sb.append(playlistStr + "\n");
		}

		return sb.toString();
	}
}
