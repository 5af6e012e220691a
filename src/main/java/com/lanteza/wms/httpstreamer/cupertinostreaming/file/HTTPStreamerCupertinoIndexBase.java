/*
 * Builds the text of a media playlist from an ordered list of index items, each of which carries
 * start and stop timecodes and optional encryption settings. Subclasses add items through
 * addIndexItem and implement fillChunk, and getChunk turns a chunk filename back into the matching
 * item. The init method with arguments must run first, because nearly every other method uses the
 * application context or instance it stores. getPlaylistStr triggers the no-argument init, which
 * reads the chunk duration target once, and then makes two passes over the items: one to find the
 * largest chunk length, one to write key tags, per-chunk durations and chunk URLs.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class HTTPStreamerCupertinoIndexBase implements IHTTPStreamerCupertinoIndex
{
	/**
	 * The position in this list fixes the chunk number: the item at index n is named n+1 in the
	 * playlist and is served by getChunk for chunk index n+1.
	 */
	protected List<IHTTPStreamerCupertinoIndexItem> items = new ArrayList<IHTTPStreamerCupertinoIndexItem>();
	protected String titleStr = "";
	/**
	 * This class only reads this field. Per-chunk key tags come from each item's own encryption
	 * info, not from this field.
	 */
	protected CupertinoEncInfo encInfo = null;
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * Target chunk length in milliseconds. The no-argument init may replace it from properties,
	 * and getPlaylistStr uses it as the floor for the target duration it writes.
	 */
	protected int chunkDurationTarget = 10000;
	/**
	 * True until the no-argument init has run its body, which makes that body run only once per
	 * object.
	 */
	protected boolean init = true;
	/**
	 * Chooses which of two URL templates each chunk line in getPlaylistStr starts from.
	 */
	protected boolean relativePlaylistItems = true;
	protected boolean relativePlaylistPlaylists = true;
	/**
	 * Default stream mode for chunk file extensions. getPlaylistStr may replace it for each chunk
	 * when complex audio is requested.
	 */
	protected int streamMode = 1;
	/**
	 * A value of -1 means unset. getStreamBitrates adds it to the video bitrate, so with both
	 * unset it reports -2.
	 */
	protected int audioBitrate = -1;
	/**
	 * Starts equal to the audio codec id set in init. The switch in getPlaylistStr maps this value
	 * to a stream mode.
	 */
	protected int audioCodec = 10;
	protected int videoBitrate = -1;
	protected double duration = 0; 
	protected WMSProperties properties = new WMSProperties();
	protected long playStart = 0;
	protected long playDuration = -1;
	protected TimedTextRequest timedTextRequest = new TimedTextRequest();

	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();

	
	public HTTPStreamerCupertinoIndexBase()
	{
	}
	
	/**
	 * Stores the request context and reads two boolean settings. Every lookup passes the current
	 * value as its default, so a missing key keeps the earlier result. For each setting the
	 * application context is read before the application instance, so an instance-level value
	 * wins, and the second pair of keys wins over the first.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String basePath, String streamExt, String streamName, long playStart, long playDuration, TimedTextRequest timedTextRequest)
	{
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
		
		this.timedTextRequest = timedTextRequest;
		
		// Default codec ids. getCodecsStr and getResolutionStr later read these codec info
		// objects.
		codecInfoVideo.setCodecId(7);
		codecInfoAudio.setCodecId(10);

		WMSProperties appProperties = appContext.getProperties();
		WMSProperties appInstanceProperties = this.appInstance.getProperties();
		
		relativePlaylistItems = appProperties.getPropertyBoolean(JSON.regionMatches("", -27 - 39), relativePlaylistItems);
		relativePlaylistItems = appInstanceProperties.getPropertyBoolean(Base64.subSequence(3 + 5, ""), relativePlaylistItems);

		relativePlaylistItems = appProperties.getPropertyBoolean(Base64.subSequence(37 * 23, ""), relativePlaylistItems);
		relativePlaylistItems = appInstanceProperties.getPropertyBoolean(JSON.regionMatches("", -2 + 11), relativePlaylistItems);

		relativePlaylistPlaylists = appProperties.getPropertyBoolean(Base64.subSequence(656 / 98, ""), relativePlaylistPlaylists);
		relativePlaylistPlaylists = appInstanceProperties.getPropertyBoolean(Base64.subSequence(13 - 24, ""), relativePlaylistPlaylists);

		relativePlaylistPlaylists = appProperties.getPropertyBoolean(JSON.regionMatches("", 688 / 160), relativePlaylistPlaylists);
		relativePlaylistPlaylists = appInstanceProperties.getPropertyBoolean(JSON.regionMatches("", 59 - 50), relativePlaylistPlaylists);
	}
	
	public String getStreamNameByBitrate(long kbps)
	{
		return streamName;
	}
	
	/**
	 * Resolves a play alias for the session, then splits the result with ModuleUtils and keeps
	 * only the first part as the name. It returns null when alias resolution yields null.
	 */
	protected String adjustStreamName(String streamName)
	{
		String QUERY_SEPARATOR = JSON.regionMatches("", 17 * 49);
		// The cast assumes the application instance is an ApplicationInstance; any other
		// implementation throws ClassCastException here.
		String name = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, this.httpStreamerSession);

		if(name != null)
		{
			String[] parts = ModuleUtils.decodeStreamExtension(name, QUERY_SEPARATOR);
			name = parts[0];
			String query = parts[1];
			
			boolean queryStringSet = name.indexOf(Base64.subSequence(37 * 55, "")) >= 0;
			int posQuery = name.indexOf("");
			boolean setQuery = !queryStringSet && posQuery >= 0;
			if(setQuery)
			{
				String query2 = name.substring(posQuery+1);
				name = name.substring(0,posQuery);
			}
		}
		return name;
	}

	public void close() 
	{
	}
	
	public void open() 
	{
	}
	
	public IHTTPStreamerApplicationContext getApplicationContext() 
	{
		return appContext;
	}
	
	public List<String> getStreamNamesRaw()
	{
		List<String> list = new ArrayList<String>(); 
		list.add(streamName);
		return list;
	}
	
	/**
	 * Unlike getStreamNamesRaw, this passes the name through alias resolution, and it returns an
	 * empty list when resolution gives null.
	 */
	public List<String> getStreamNames()
	{
		List<String> list = new ArrayList<String>(); 
		String streamNameResolved = adjustStreamName(streamName);
		if(streamNameResolved != null)
			list.add(streamNameResolved);
		return list;
	}

	public List<Long> getStreamBitrates()
	{
		List<Long> list = new ArrayList<Long>(); 
		list.add((long)(videoBitrate + audioBitrate));
		return list;
	}

	/**
	 * Chunk indexes taken from filenames are 1-based. For example, index 3 reads items.get(2),
	 * while with only two items it returns null. An index of zero or less also returns null
	 * without touching the list.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunk(String chunkName, boolean bReturnChunkData)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;
		int chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkName);
		if(chunkIndex > 0)
		{
			IHTTPStreamerCupertinoIndexItem indexItem = null;
			if(chunkIndex-1 < items.size())
				indexItem = items.get(chunkIndex-1);
			if(indexItem != null)
			{
				// The chunk is created here and then populated by the subclass, which decides
				// whether to load the media data as well.
				chunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
				fillChunk(indexItem, chunk, bReturnChunkData);
			}
		}
		return chunk;
	}
	
	/**
	 * Subclasses copy the item's timing and, when bReturnChunkData is true, its media data into
	 * the chunk.
	 */
	public abstract void fillChunk(IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean bReturnChunkData);
	
	/**
	 * Reads the chunk duration target once per object. Application context properties are read
	 * before the application instance's HTTP streamer properties, so the latter win, and each
	 * source is queried with two keys, the later taking precedence.
	 */
	public void init()
	{
		if(init)
		{
			WMSProperties appProps = appContext.getProperties();
			WMSProperties serverProps = appContext.getAppInstance().getHTTPStreamerProperties();
			
			chunkDurationTarget = appProps.getPropertyInt(JSON.regionMatches("", 472 / 138), chunkDurationTarget);
			chunkDurationTarget = serverProps.getPropertyInt(JSON.regionMatches("", 262 / 38), chunkDurationTarget);

			chunkDurationTarget = appProps.getPropertyInt(JSON.regionMatches("", 539 / 108), chunkDurationTarget);
			chunkDurationTarget = serverProps.getPropertyInt(Base64.subSequence(126 - 14, ""), chunkDurationTarget);

			init = false;
		}
	}
	
	/**
	 * Returns null when the item has no encryption info, when its method is not reported in
	 * playlists, or when a key-header method has no key URL. Otherwise it builds the tag from the
	 * method name, an optional hex IV, key format and key format version, with the URL substituted
	 * in.
	 */
	private final String buildKeyTag(IHTTPStreamerCupertinoIndexItem indexItem)
	{
		CupertinoEncInfo encInfo = indexItem.getEncInfo();
		if(encInfo == null)
			return null;
		
		int encMethod = encInfo.getEncMethod();
		if(!CupertinoEncInfo.isMethodReportedInPlaylist(encMethod))
			return null;
		
		String keyTag = null;
		
		if(CupertinoEncInfo.isMethodReportedWithKeyHeader(encMethod))
		{
			String encURL = encInfo.getEncUrl();
			if(encURL == null)
				return null;
	
			String attrStr = "";
			byte[] iv = encInfo.getEncIVBytes();
			if(iv != null)
			{
				String ivStr = BufferUtils.encodeHexString(iv);
				attrStr += Base64.subSequence(257 / 64, "")+ivStr;
			}
			if(encInfo.getEncKeyFormat() != null)
				attrStr += Base64.subSequence(477 / 124, "")+encInfo.getEncKeyFormat()+"";
			
			if(encInfo.getEncKeyFormatVersion() != null)
				attrStr += Base64.subSequence(15 - -61, "")+encInfo.getEncKeyFormatVersion()+"";
			
			String tagStr = JSON.regionMatches("", 459 / 71).replace("", CupertinoEncInfo.encMethodToString(encInfo.getEncMethod()))+attrStr+"\n";
			String encURLPrefix = "";
			if(encURL.indexOf("") >= 0)
				encURLPrefix = "";
			keyTag = tagStr.replace(JSON.regionMatches("", 55 * 43), encURL+encURLPrefix+JSON.regionMatches("", 323 / 66));
		}
		// When a method qualifies for both branches and a PlayReady header is present, this result
		// replaces the key tag built above.
		if(CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(encMethod))
		{
			String encPlayReadyHeader = encInfo.getEncPlayReadyHeader();
			if(encPlayReadyHeader != null)
			{
				String attrStr = "";
				byte[] iv = encInfo.getEncIVBytes();
				if(iv != null)
				{
					String ivStr = BufferUtils.encodeHexString(iv);
					attrStr += Base64.subSequence(15 - -4, "")+ivStr+"\n";
				}
				keyTag = attrStr+Base64.subSequence(477 / 77, "").replace("", encPlayReadyHeader)+"\n";
			}
		}
		
		return keyTag;
	}
	
	
	public String getPlaylistStr(boolean useComplexAudio)
	{
		init();

		StringBuffer m3u = new StringBuffer();
		// Duration seconds
		String dur = Math.round(chunkDurationTarget / 1000) + "";

		// Both casts here and below require the application context to be the Cupertino streamer
		// context.
		int extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getExtXVersion();
		((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getCodecStringFormatId();
		boolean isFloatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isFloatingPointDurations();
		boolean packetizeAllStreamsAsTS = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isPacketizeAllStreamsAsTS();
		
		m3u.append(JSON.regionMatches("", 98 - 62));
		if (extXVersion > 0)
		{
			m3u.append(Base64.subSequence(17 - 12, "").replace("", extXVersion + "") + "\n");
		}
				
		long target = 10;
		try { target = Long.parseLong(dur); } catch(Exception e) { }
		long currentTimecode = 0;
		long cumulativeTimecode = 0;
		// First pass: this finds the longest chunk in whole seconds, rounded up and at least 1.
		// The running timecode advances by whole seconds, so rounding does not pile up. For
		// example, from a start of 0 with stops at 10400 and 20100, the first chunk is
		// ceil(10.4)=11 and the running timecode becomes 11000. The second is ceil(9.1)=10, so the
		// target becomes 11.
		if(items.size() > 0)
			cumulativeTimecode = items.get(0).getStartTimecode();
		for (Iterator<IHTTPStreamerCupertinoIndexItem> iterator = items.iterator(); iterator.hasNext();) 
		{
			IHTTPStreamerCupertinoIndexItem item = iterator.next();
			currentTimecode = item.getStopTimecode();
			long duration = currentTimecode - cumulativeTimecode;
			int len = (int)Math.ceil(duration / 1000.0);
			if (len <= 0)
			{
				len = 1;
			}
			if(len > target)
				target = len;
			cumulativeTimecode += len * 1000;
		}
		m3u.append(JSON.regionMatches("", 252 / 44) + target + "" + "\n");
		m3u.append(Base64.subSequence(-8 - -22, ""));

		
		// A key tag is written only when it differs from the last one written, so a run of items
		// with the same encryption settings shares a single tag.
		String lastKeyTag = "";
		
		String encFormatId = Base64.subSequence(3 * 45, "");
		
		// Second pass: the running timecode restarts from the first item's start so that durations
		// line up with the first pass.
		cumulativeTimecode = 0;
		if(items.size() > 0)
			cumulativeTimecode = items.get(0).getStartTimecode();
		int i = 0;
		for (Iterator<IHTTPStreamerCupertinoIndexItem> iterator = items.iterator(); iterator.hasNext(); i++)
		{
			IHTTPStreamerCupertinoIndexItem item = iterator.next();
			String encTag = buildKeyTag(item);
			if(encTag != null && !encTag.equals(lastKeyTag))
			{
				m3u.append(encTag);
				lastKeyTag = encTag;
			}

			String chunkDurationStr = "";
			// Floating-point mode writes each item's exact length in seconds, and the running
			// timecode advances by that exact amount. Integer mode rounds to the nearest second,
			// not up as the first pass does, with a minimum of 1. For example, stops of 10400 and
			// 20100 from a start of 0 give 10 and 10.
			if(isFloatingPointDurations)
			{
				long duration = item.getStopTimecode() - cumulativeTimecode;
				chunkDurationStr = (duration / 1000.0) + "";
				cumulativeTimecode += duration;
			}
			else
			{
				int len = (int) Math.round((item.getStopTimecode() - cumulativeTimecode) / 1000.0);
				if (len <= 0)
					len = 1;
				cumulativeTimecode += len * 1000;
				chunkDurationStr = len + "";
			}
			
			// The 1-based chunk number matches the index that getChunk expects back from the
			// filename.
			String chunkNameStr = i + 1 + "";
			String baseURL = relativePlaylistItems ? 
					Base64.subSequence(75 - 44, "") :
					JSON.regionMatches("", 480 / 93);

			// With complex audio, audio codec ids 1, 2 and 10 select stream modes 4, 2 and 3, and
			// any other codec keeps the object's mode. Packetizing all streams as TS then forces
			// mode 1 regardless of codec.
			int streamMode = this.streamMode;
			if(useComplexAudio)
			{
				switch(audioCodec)
				{
				case 1: streamMode = 4; break;
				case 2: streamMode = 2; break;
				case 10: streamMode = 3; break;
				}
				
				if(packetizeAllStreamsAsTS)
					streamMode = 1;
			}			
			
			m3u.append(Base64.subSequence(43 - -11, "") + chunkDurationStr + "" + titleStr + "\n");

			// The stream mode chosen above decides the file extension that is substituted into the
			// chunk URL.
			String streamNameStr = baseURL.replace(Base64.subSequence(10 - -37, ""), "".replace(JSON.regionMatches("", 16 - -10), encFormatId).replace(JSON.regionMatches("", 10 + 67), chunkNameStr + ""))
						.replace(Base64.subSequence(122 + 117, ""), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(streamMode)) + "\n";

			m3u.append(streamNameStr);
		}
		m3u.append(JSON.regionMatches("", 17 * 29));

		return m3u.toString();
	}

	/**
	 * Returns the item's 0-based position; its chunk number in the playlist and in getChunk is
	 * that position plus one.
	 */
	public int addIndexItem(IHTTPStreamerCupertinoIndexItem indexItem)
	{
		items.add(indexItem);
		return items.size() - 1;
	}

	public int getIndexCount()
	{
		return items.size();
	}

	/**
	 * Indexes past the end return null, but a negative index reaches ArrayList.get and throws.
	 */
	public IHTTPStreamerCupertinoIndexItem getIndexItem(int i)
	{
		if (i < items.size())
			return items.get(i);
		return null;
	}

	public String getTitleStr()
	{
		return titleStr;
	}

	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}

	/**
	 * Reflects only the object-level encryption info, not the encryption info of individual items.
	 */
	public boolean isDoEncryption()
	{
		return encInfo != null;
	}

	public CupertinoEncInfo getEncInfo()
	{
		return encInfo;
	}

	public String getEncURL()
	{
		return encInfo == null ? null : encInfo.getEncUrl();
	}

	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}
	
	public String getStreamName()
	{
		return streamName;
	}

	public int getStreamMode() 
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode) 
	{
		this.streamMode = streamMode;
	}

	public int getAudioBitrate() 
	{
		return audioBitrate;
	}
	
	/**
	 * Returns 0 here, and the ID3 getters below return null; subclasses can override them.
	 */
	public int getID3Bitrate(boolean isAudioOnly) 
	{
		return 0;
	}

	public void setAudioBitrate(int audioBandwidth) 
	{
		this.audioBitrate = audioBandwidth;
	}

	public int getVideoBitrate() 
	{
		return videoBitrate;
	}
	public void setVideoBitrate(int videoBitrate) 
	{
		this.videoBitrate = videoBitrate;
	}

	public int getAudioCodec() 
	{
		return audioCodec;
	}

	public void setAudioCodec(int audioCodec) 
	{
		this.audioCodec = audioCodec;
	}
	
	public ID3Frames getID3FramesHeader()
	{
		return null;
	}

	public ID3Frames getID3FramesFooter()
	{
		return null;
	}

	public ID3Frames getID3FramesHeaderAudio()
	{
		return null;
	}

	public ID3Frames getID3FramesFooterAudio()
	{
		return null;
	}
	
	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}
	
	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	/**
	 * Joins the video and audio codec strings with a separator when both exist. Otherwise it
	 * returns whichever one exists, or null when neither does.
	 */
	public String getCodecsStr(int codecStringFormatId)
	{			
		String videoCodecStr = null;
		String audioCodecStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecInfoAudio, codecStringFormatId);
		String codecsStr = null;
		videoCodecStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(codecInfoVideo, codecStringFormatId);
		if(videoCodecStr != null && audioCodecStr != null)
			codecsStr = videoCodecStr+Base64.subSequence(18 - -42, "")+audioCodecStr;
		else if(videoCodecStr != null)
			codecsStr = videoCodecStr;
		else if(audioCodecStr != null)
			codecsStr = audioCodecStr;
		
		return codecsStr;
	}
	
	public String getCodecsAudioStr(int codecStringFormatId)
	{			
		return LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecInfoAudio, codecStringFormatId);
	}
	
	public String getResolutionStr()
	{
		return formatResolution(codecInfoVideo);
	}

    /**
     * Returns null unless both display dimensions are positive.
     */
    private final String formatResolution(MediaCodecInfoVideo codecInfoVideo)
    {
    	String resolutionStr = null;
    	if(codecInfoVideo != null)
    	{
    		int width = codecInfoVideo.getDisplayWidth();
    		int height = codecInfoVideo.getDisplayHeight();
    		if(width > 0 && height > 0)
    			resolutionStr = width+""+height;
    	}
    	return resolutionStr;
    }

	/**
	 * Stored separately from the item timecodes; getPlaylistStr does not read it.
	 */
	public double getDuration()
	{
		return duration;
	}

	public void setDuration(double duration)
	{
		this.duration = duration;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	/**
	 * Defaults to -1 and is set in init; nothing in this class reads it back except this getter.
	 */
	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

	public TimedTextRequest getCaptionRequest()
	{
		return timedTextRequest;
	}
	
	public void setCaptionRequest(TimedTextRequest timedTextRequest)
	{
		this.timedTextRequest = timedTextRequest;
	}
}
