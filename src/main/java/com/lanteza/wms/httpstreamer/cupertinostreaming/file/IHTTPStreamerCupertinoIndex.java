/*
 * Defines the contract for a stream index served over HTTP chunked streaming. init supplies the
 * application context, session, stream name and extension, query string, play range and caption
 * request, and indexFile then fills the index. After that, callers read index items and chunks,
 * playlist text, stream names and bitrates, encryption settings, codec info and ID3 frames.
 * HTTPStreamerCupertinoIndexPlaylist is one implementation, which builds its stream list from a
 * media list.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

import java.util.List;

public interface IHTTPStreamerCupertinoIndex
{
	/**
	 * Gives the index everything it needs before indexFile or any getter is called.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamName, String streamExt, String queryStr, long playStart, long playDuration, TimedTextRequest captionRequest);

	/**
	 * In HTTPStreamerCupertinoIndexPlaylist this fills the stream lists, and failures are logged
	 * rather than thrown.
	 */
	public void indexFile(IHTTPStreamerSession httpSession);

	public void open();

	public void close();

	public int getIndexCount();

	public IHTTPStreamerCupertinoIndexItem getIndexItem(int idx);

	public String getTitleStr();

	public void setTitleStr(String titleStr);

	/**
	 * HTTPStreamerCupertinoIndexPlaylist returns null when no stream has this exact bitrate.
	 */
	public String getStreamNameByBitrate(long bitrate);
	
	/**
	 * HTTPStreamerCupertinoIndexPlaylist adjusts each name and drops those that adjust to null.
	 */
	public List<String> getStreamNames();

	/**
	 * HTTPStreamerCupertinoIndexPlaylist returns every stored name unadjusted, duplicates
	 * included.
	 */
	public List<String> getStreamNamesRaw();
	
	public List<Long> getStreamBitrates();

	public LiveStreamPacketizerCupertinoChunk getChunk(String chunkId, boolean isHLS);

	/**
	 * HTTPStreamerCupertinoIndexPlaylist leaves the chunk unchanged.
	 */
	public void fillChunk(IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean isHLS);

	public String getCodecsStr(int dataFormatId);
	
	public String getCodecsAudioStr(int dataFormatId);

	public String getResolutionStr();

	public double getDuration();
	
	public void setDuration(double duration);

	/**
	 * Returns the complete playlist text. HTTPStreamerCupertinoIndexPlaylist writes one entry per
	 * kept rendition.
	 */
	public String getPlaylistStr(boolean isHLS);

	public String getStreamName();

	public int addIndexItem(IHTTPStreamerCupertinoIndexItem indexItem);
	
	public WMSProperties getProperties();
	
	public boolean isDoEncryption();
	
	public String getEncURL();
	
	public CupertinoEncInfo getEncInfo();
	
	public IHTTPStreamerSession getHttpStreamerSession();

	public IHTTPStreamerApplicationContext getApplicationContext();

	public int getStreamMode();
	public void setStreamMode(int mode);
	
	public int getAudioBitrate();
	public void setAudioBitrate(int bitrate);
	
	public int getVideoBitrate();
	public void setVideoBitrate(int bitrate);
	
	public int getAudioCodec();
	public void setAudioCodec(int codecId);
	
	public long getPlayStart();
	public void setPlayStart(long playStart);
	
	public long getPlayDuration();
	public void setPlayDuration(long playDuration);
	
	public TimedTextRequest getCaptionRequest();
	public void setCaptionRequest(TimedTextRequest captionRequest);

	public int getID3Bitrate(boolean audioTagsOnly);
	public ID3Frames getID3FramesHeader();
	public ID3Frames getID3FramesFooter();
	public ID3Frames getID3FramesHeaderAudio();
	public ID3Frames getID3FramesFooterAudio();
	public MediaCodecInfoVideo getCodecInfoVideo();
	public MediaCodecInfoAudio getCodecInfoAudio();
}
