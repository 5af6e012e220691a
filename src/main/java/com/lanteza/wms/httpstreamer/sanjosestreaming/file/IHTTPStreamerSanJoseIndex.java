/*
 * Contract for a San Jose stream index. init sets it up from the request context; afterwards it
 * answers queries for stream names, bitrates, playlist text, ABST data and chunks. Its play window
 * and caption request can be read and replaced. In the shown implementations init must come first,
 * since the other methods read what it stores.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.List;

public interface IHTTPStreamerSanJoseIndex
{
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String basePath, String streamExt, String streamName, long playStart, long playDuration, TimedTextRequest captionRequest);

	public void indexFile(IHTTPStreamerSession httpSession);

	public void close();

	public void open();

	public LiveStreamPacketizerSanJoseChunk getChunk(int indexGroupIndex, long offset);

	public IHTTPStreamerApplicationContext getApplicationContext();
	
	public IHTTPStreamerSession getHttpStreamerSession();

	public String getStreamName();
	
	/**
	 * In the live index, these are the adjusted names in the order of getStreamNamesRaw, minus any
	 * that resolve to null.
	 */
	public List<String> getStreamNames();
	
	public List<String> getStreamNamesRaw();
	
	public List<Long> getBitrates();
	
	public String getPlaylistStr();
	
	public byte[] getABSTData(String streamName);
	
	/**
	 * Expects a bitrate in the decimal string form of a value from getBitrates.
	 */
	public String bitrateStrToStreamName(String bitrateStr);
	
	public long getPlayStart();

	public void setPlayStart(long playStart);

	public long getPlayDuration();
	
	public void setPlayDuration(long playDuration);
	
	public TimedTextRequest getCaptionRequest();
	
	public void setCaptionRequest(TimedTextRequest captionRequest);
	
	public TranscoderVODSession getTranscoderSession();
	
}
