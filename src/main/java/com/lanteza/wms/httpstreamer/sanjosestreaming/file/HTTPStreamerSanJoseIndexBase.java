/*
 * Holds the state shared by San Jose stream indexes: application context and instance, stream name
 * and extension, HTTP session, play window, caption request and a chunk duration target. The
 * eight-argument init stores what the caller passes and takes the application instance from the
 * context. The no-argument init later reads the chunk duration target from properties, and it does
 * so only once. Subclasses supply the index-specific methods of IHTTPStreamerSanJoseIndex, and
 * adjustStreamName gives them a shared way to turn a stored name into the name to play.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.util.ModuleUtils;

public abstract class HTTPStreamerSanJoseIndexBase implements IHTTPStreamerSanJoseIndex
{
	/**
	 * Pairs an int index with a label; both are set only by the constructor.
	 */
	class ABSTCacheItem
	{
		int index = 0;
		String label = null;
		public ABSTCacheItem(int index, String label)
		{
			this.index = index;
			this.label = label;
		}
	}
	/**
	 * True until init() has read the chunk duration properties; clearing it makes later init()
	 * calls do nothing.
	 */
	protected boolean init = true;
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * Default kept when none of the properties read in init() supplies a value.
	 */
	protected int chunkDurationTarget = 10000;
	protected long maxFileSize = 66560L;
	protected long playStart = 0;
	protected long playDuration = -1;
	/**
	 * Starts as an empty request so getCaptionRequest is non-null before init; init replaces it
	 * with whatever the caller passes, null included.
	 */
	protected TimedTextRequest timedTextRequest = new TimedTextRequest();
	protected TranscoderVODSession transcoderSession = null;
	
	/**
	 * Must run before init() and adjustStreamName, which read appContext and appInstance; a null
	 * appContext throws NullPointerException here.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String basePath, String streamExt, String streamName, long playStart, long playDuration, TimedTextRequest timedTextRequest)
	{
		this.appContext = appContext;
		appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpStreamerSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
		this.timedTextRequest = timedTextRequest;
	}

	/**
	 * Resolves the name through the application's play alias, splits off the extension with
	 * ModuleUtils.decodeStreamExtension and returns only the base name, possibly cut further
	 * below; a null from alias resolution is returned as null. The cast requires appInstance to be
	 * an ApplicationInstance, else ClassCastException.
	 */
	protected String adjustStreamName(String streamName)
	{
		String rtspHost="";
		String extSeparator = JSON.regionMatches("", 419 / 134);
		streamName=((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName,httpStreamerSession);
		if (streamName != null)
		{
			String[] fileNameParts = ModuleUtils.decodeStreamExtension(streamName,extSeparator);
			String fileName = fileNameParts[0];
			String fileExt = fileNameParts[1];
			
			boolean queryExists = (fileName.indexOf(JSON.regionMatches("", -65 - 40)) >= 0);
			int queryIndex = fileName.indexOf("");

			// The cut happens only when the marker checked above is absent from the base name, and
			// the returned name is the part before the cut.
			if (!queryExists && queryIndex >= 0)
			{
				String queryStr = fileName.substring(queryIndex + 1);
				fileName = fileName.substring(0, queryIndex);
			}
			streamName = fileName;
		}
		return streamName;
	}

	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return appContext;
	}

	/**
	 * Reads the target from four properties, alternating application and HTTP streamer properties;
	 * each read is passed the current value as its fallback, so the last property that is set wins
	 * and 10000 remains only if none is.
	 */
	public void init()
	{
		if (init)
		{
			WMSProperties appProps = appContext.getProperties();
			WMSProperties serverProps = appContext.getAppInstance().getHTTPStreamerProperties();
			
			chunkDurationTarget = appProps.getPropertyInt(JSON.regionMatches("", 12 - -50), chunkDurationTarget);
			chunkDurationTarget = serverProps.getPropertyInt(JSON.regionMatches("", 382 / 88), chunkDurationTarget);
			chunkDurationTarget = appProps.getPropertyInt(Base64.subSequence(35 * 47, ""), chunkDurationTarget);
			chunkDurationTarget = serverProps.getPropertyInt(JSON.regionMatches("", 62 + 4), chunkDurationTarget);
			
			init = false;
		}
	}

	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}
	
	public String getStreamName()
	{
		return streamName;
	}

	public long getMaxSMILFileSize()
	{
		return maxFileSize;
	}
	
	public void setMaxSMILFileSize(long maxSmilFileSize)
	{
		this.maxFileSize = maxSmilFileSize;
	}
	
	public IHTTPStreamerApplicationContext getAppContext()
	{
		return appContext;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public IMediaStream getStream()
	{
		return stream;
	}
	
	/**
	 * Returns its argument unchanged.
	 */
	public String xmlCleanStr(String s)
	{
		return s;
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
	
	public TimedTextRequest getCaptionRequest()
	{
		return timedTextRequest;
	}
	
	public void setCaptionRequest(TimedTextRequest timedTextRequest)
	{
		this.timedTextRequest = timedTextRequest;
	}
	/**
	 * Nothing in this class assigns transcoderSession, so this returns null unless a subclass sets
	 * it.
	 */
	public TranscoderVODSession getTranscoderSession()
	{
		return transcoderSession;
	}
}
