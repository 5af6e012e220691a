/*
 * Tracks one client's SanJose HTTP streaming session. It caches the indexes built for each stream
 * key, records the playback position as chunks are served, and remembers which concurrent session
 * ids have made their first ABST request. getIndex and getIndexLive create indexes lazily under
 * the map's lock and keep only those that open and index without error; all of them are closed
 * together at shutdown. Chunk logging updates the stream position under the session lock, and VOD
 * logging also reports a seek when chunk numbers jump.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseLiveIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerSessionSanJose extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{	
	/**
	 * Maps each key to its index; every access synchronizes on the map itself.
	 */
	private Map<String, IHTTPStreamerSanJoseIndex> indexes = new HashMap<String, IHTTPStreamerSanJoseIndex>();
	/**
	 * Stays -1 until the first VOD chunk, so that first chunk is never taken as a seek.
	 */
	private long lastChunkIndex = -1;
	/**
	 * Concurrent session ids already recorded by addFirstABSTRequest; guarded by its own lock.
	 */
	private Set<String> abstRequestIds = new HashSet<String>();

	public HTTPStreamerSessionSanJose()
	{
		super();
		
		// Every session of this kind gets the same connection type, protocol and a timeout of
		// 20000.
		connectionHolder.setConnectionType(4);
		setSessionProtocol(2);
		setSessionTimeout(20000);
	}
	
	private final void closeAllIndexes()
	{
		// Indexes are copied and the map emptied under the lock, then closed outside it, so a slow
		// close does not hold up threads looking up indexes.
		List<IHTTPStreamerSanJoseIndex> list = new ArrayList<IHTTPStreamerSanJoseIndex>();
		synchronized(indexes)
		{
			list.addAll(indexes.values());
			indexes.clear();
		}
		for(IHTTPStreamerSanJoseIndex httpStreamerIndex : list)
		{
			httpStreamerIndex.close();
		}
	}
	
	public void shutdown()
    {
		// Indexes close before the base shutdown. The disconnect entry is logged only for
		// validated sessions, with this class's logging values set just for that entry and cleared
		// after it.
		closeAllIndexes();
		
		super.shutdown();
		
		if (isValidated())
		{
			updateLoggingValues();
	        WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null,null,Base64.subSequence(9 - -3, ""), "disconnect", 200, getSessionId());
	        clearLoggingValues();
		}
    }

	public boolean containsIndex(String key)
	{
		boolean ret = false;
		synchronized(indexes)
		{
			ret = indexes.containsKey(key);
		}
		return ret;
	}	

	/**
	 * Builds a live index with play start 0, play length -1 and no timed text request. If init,
	 * open or indexFile fails, the partial index is closed, any close error is ignored, and null
	 * is returned. Being static, it does not touch any session's map.
	 */
	public static IHTTPStreamerSanJoseIndex createIndexLive(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamName, String streamSessionId, String key)
	{
		IHTTPStreamerSanJoseIndex httpStreamerIndex = null;
		boolean initSuccess = false;
		
		try 
		{
			httpStreamerIndex = new HTTPStreamerSanJoseLiveIndex();
			httpStreamerIndex.init(appContext, httpSession, streamName, streamSessionId, key, 0, -1, null);
			httpStreamerIndex.open();
			httpStreamerIndex.indexFile(httpSession);
			initSuccess = true;
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(Base64.subSequence(28 + 123, "")+e.toString());
		}
		if (!initSuccess)
		{
			try {	if(httpStreamerIndex != null)
						httpStreamerIndex.close();
			}	catch (Exception e){}
			
			httpStreamerIndex = null;
		}
		return httpStreamerIndex;
	}

	public IHTTPStreamerSanJoseIndex getIndexLive(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamName, String streamSessionId, String key)
	{
		IHTTPStreamerSanJoseIndex httpStreamerIndex = null;
	
		// Lookup and creation share one lock, so concurrent requests for the same key build a
		// single index. A failed build is not cached and is attempted again on the next call.
		synchronized(indexes)
		{
			httpStreamerIndex = indexes.get(key);
			if (httpStreamerIndex == null)
			{
				httpStreamerIndex = createIndexLive(appContext, httpSession, streamName, streamSessionId, key);
				if(httpStreamerIndex != null)
					indexes.put(key, httpStreamerIndex);
			}
		}
		return httpStreamerIndex;
	}

	public IHTTPStreamerSanJoseIndex getIndex(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamName, String streamSessionId, String key, long playStart, long playLength, TimedTextRequest timedTextRequest)
	{
		IHTTPStreamerSanJoseIndex httpStreamerIndex = null;
	
		IApplicationInstance appInstance = appContext.getAppInstance();
		synchronized(indexes)
		{
			httpStreamerIndex = indexes.get(key);
			if (httpStreamerIndex == null)
			{
				boolean initSuccess = false;
				try 
				{
					httpStreamerIndex = new HTTPStreamerSanJoseIndex();
					httpStreamerIndex.init(appContext, httpSession, streamName, streamSessionId, key, playStart, playLength, timedTextRequest);
					httpStreamerIndex.open();
					httpStreamerIndex.indexFile(httpSession);
					// The index enters the map only after init, open and indexFile have all
					// completed. If any of them throws, the index is closed and the caller gets
					// null.
					indexes.put(key, httpStreamerIndex);
					initSuccess = true;
				} 
				catch (Exception e) 
				{
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(Base64.subSequence(936 / 143, "")+e.toString());
				}
				if (!initSuccess)
				{
					try {	if(httpStreamerIndex != null)
								httpStreamerIndex.close();
					}	catch (Exception e){}
					
					httpStreamerIndex = null;
				}
			}
		}
		return httpStreamerIndex;
	}	
	
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(643 / 181, ""), "http (sanjose)");
	}
	
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}
	
	public void logLiveChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
    	if(chunk != null)
    	{
	    	synchronized(lock)
	    	{
	    		// The position becomes the chunk's end, its start plus its duration.
	    		setStreamPosition(chunk.getStartTimecode() + chunk.getDuration());
	    	}
    	}
	}
	
	public void logVODChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
    	if(chunk != null)
    	{
	    	synchronized(lock)
	    	{
	    		long chunkIndex = chunk.getChunkIndex();
	    		long chunkStartTime = chunk.getStartTimecode();
	    		long chunkDuration = chunk.getDuration();
	    		
	    		// a chunk that does not follow the previous one means the player seeked
	    		if(lastChunkIndex >= 0 && (chunkIndex != lastChunkIndex + 1))
	    		{
	    			setStreamPosition(chunkStartTime);
	    			WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream,Base64.subSequence(71 + 99, ""), "seek", 200, stream.getName());
	    		}

	    		lastChunkIndex = chunkIndex;
	    		setStreamPosition(chunkStartTime + chunkDuration);
	    	}
    	}
	}
	
	public boolean isFirstABSTRequest(String concurrentSessionId)
	{
		boolean isFirstRequest = false;
		synchronized(abstRequestIds)
		{
			// Only checks membership; the caller records the id with addFirstABSTRequest, and
			// until then every call for that id returns true.
			if(!abstRequestIds.contains(concurrentSessionId))
			{
				isFirstRequest = true;
			}
		}
		return isFirstRequest;
	}

	public void addFirstABSTRequest(String concurrentSessionId)
	{
		synchronized(abstRequestIds)
		{
			abstRequestIds.add(concurrentSessionId);
		}
	}
	
	@Override
	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession) 
	{
		// The cast requires the passed session to be an HTTPStreamerSessionSanJose; any other type
		// throws ClassCastException.
		appInstance.getModFunctions().onHTTPSanJoseStreamingSessionCreate((HTTPStreamerSessionSanJose)httpSession);
	}
	
	@Override
	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession) 
	{
		appInstance.getModFunctions().onHTTPSanJoseStreamingSessionDestroy((HTTPStreamerSessionSanJose)httpSession);
	}
}
