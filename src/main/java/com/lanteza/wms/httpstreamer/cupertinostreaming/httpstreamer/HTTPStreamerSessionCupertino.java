/*
 * Serves one HTTP streaming session and keeps a map from session id string to the per-session
 * media index that reads a file or playlist and cuts it into chunks. getIndex builds an index on
 * first request and notifies the application context's VOD listeners at each stage. Later calls
 * reuse the stored index, and shutdown closes every stored index. The logLiveChunk and logVODChunk
 * methods turn each delivered chunk into a stream position, and logVODChunk also logs a seek when
 * VOD chunks arrive out of sequence. The map is guarded by its own monitor, and stream-position
 * updates are guarded by the base class lock.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexFile;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionCupertino extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{	
	/**
	 * Indexes keyed by the sessionId passed to getIndex; every read and write happens inside
	 * synchronized(indexes).
	 */
	private Map<String, IHTTPStreamerCupertinoIndex> indexes = new HashMap<String, IHTTPStreamerCupertinoIndex>();
	/**
	 * Index of the last VOD chunk seen by logVODChunk; -1 means no chunk yet, so the first chunk
	 * can never count as a seek.
	 */
	private long lastChunkIndex = -1;
	
	public HTTPStreamerSessionCupertino()
	{
		super();
		connectionHolder.setConnectionType(2);
		setSessionProtocol(1);
		setSessionTimeout(20000);
	}

	/**
	 * Copies and empties the map while holding its lock, then closes the indexes outside the lock,
	 * so a slow close does not block getIndex or containsIndex.
	 */
	private final void closeIndexes()
	{
		List<IHTTPStreamerCupertinoIndex> closeList=new ArrayList<IHTTPStreamerCupertinoIndex>();
		synchronized(indexes)
		{
			closeList.addAll(indexes.values());
			indexes.clear();
		}
		
		IHTTPStreamerApplicationContext appContext = appInstance.getHTTPStreamerApplicationContext(getHTTPStreamerAdapter().getAdapterName(), true);

		// Each index is closed even when no application context is found; the destroy notification
		// is sent only when a context exists.
		for(IHTTPStreamerCupertinoIndex index : closeList)
		{
			index.close();
			if (appContext != null)
				((HTTPStreamerApplicationContextCupertinoStreamer)appContext).notifyVODListenerOnDestroy(index);
		}
	}
	
	@Override
	public void shutdown()
	{
		// Indexes are closed before the base shutdown runs, so no index outlives the session
		// teardown.
		closeIndexes();
		
		super.shutdown();
		
		// Logging values are set just for the disconnect entry and cleared right after it, and
		// only for a validated session.
		if (isValidated())
		{
			updateLoggingValues();			
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, com.lanteza.util.Base64.subSequence(51 * 45, ""), "disconnect", 200, getSessionId());
			clearLoggingValues();
		}
	}
	
	public boolean containsIndex(String sessionId)
	{
		boolean bRet=false;
		synchronized(indexes)
		{
			bRet=indexes.containsKey(sessionId);
		}
		return bRet;
	}
	
	/**
	 * Checks that a path can be opened by building a throwaway index, opening it and closing it;
	 * returns true only if init, open and close all succeed, and otherwise logs a warning and
	 * returns false.
	 */
	static public boolean doesFileExist(IHTTPStreamerApplicationContext appContext, String playName, String tsFilePath, String sessionId, IHTTPStreamerSession session)
	{
		boolean bRet=false;
		IHTTPStreamerCupertinoIndex index=null;
		IApplicationInstance appInstance=appContext.getAppInstance();

		try
		{
			int contentType=appInstance.getMediaReaderContentType(tsFilePath);
			
			if (contentType == 2)
				index = new HTTPStreamerCupertinoIndexPlaylist();
			else 
				index = new HTTPStreamerCupertinoIndexFile();

			// A probe index gets chunk duration 0, start offset -1 and no timed-text request, and
			// it is never indexed or stored in any session map.
			index.init(appContext, session, playName, tsFilePath, sessionId, 0, -1, null);
			
			index.open();
			index.close();
			index=null;
			
			bRet=true;
		}
		catch (Exception e)
		{
			WMSLogger logger=WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class);
			logger.warn(JSON.regionMatches("", 45 + 60) + e.toString());
		}
				
		// Reached with a non-null index only when an exception struck after it was created; index
		// is set to null on success, so a successful close is not repeated.
		try
		{
			if (index != null)
				index.close();
		}
		catch(Exception ignore)
		{
			
		}
		index=null;
		
		return bRet;
	}
	
	/**
	 * Returns the index stored under sessionId, or builds one in the order create, init, open,
	 * indexFile under the map lock and stores it. Returns null if any step throws, so callers must
	 * handle null. The chunk, offset and timed-text arguments matter only on first creation,
	 * because a stored index is returned as is.
	 */
	public IHTTPStreamerCupertinoIndex getIndex(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession session, String playName, String tsFilePath, String sessionId, long chunkDuration, long startOffsetMs, TimedTextRequest timedTextRequest)
	{
		IHTTPStreamerCupertinoIndex index=null;
		IApplicationInstance appInstance=appContext.getAppInstance();
		synchronized(indexes)
		{    		
    		index = indexes.get(sessionId);
    		if (index == null)
    		{
    			boolean openFile=false;
				try
				{
					int contentType=appInstance.getMediaReaderContentType(tsFilePath);
					
					// A media reader content type of 2 selects the playlist index; any other value
					// selects the single-file index.
					if (contentType == 2)
						index = new HTTPStreamerCupertinoIndexPlaylist();
					else 
						index = new HTTPStreamerCupertinoIndexFile();

					((HTTPStreamerApplicationContextCupertinoStreamer)appContext).notifyVODListenerOnCreate(index,appContext,session, playName, tsFilePath, sessionId);

					index.init(appContext, session, playName, tsFilePath, sessionId, chunkDuration, startOffsetMs, timedTextRequest);
					
					((HTTPStreamerApplicationContextCupertinoStreamer)appContext).notifyVODListenerOnInit(index,appContext,session, playName, tsFilePath, sessionId);
					index.open();
					((HTTPStreamerApplicationContextCupertinoStreamer)appContext).notifyVODListenerOnOpen(index,appContext,session, playName, tsFilePath, sessionId);
					
					index.indexFile(session);
					// The index enters the map only after indexFile has succeeded, so a failed
					// open or indexing leaves no entry behind.
					indexes.put(sessionId, index);
					
					((HTTPStreamerApplicationContextCupertinoStreamer)appContext).notifyVODListenerOnIndex(index,appContext,session, playName, tsFilePath, sessionId);
					
					openFile=true;
				}
				catch (Exception e)
				{
					WMSLogger logger=WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class);
					logger.warn(JSON.regionMatches("", 11 * 15) + e.toString());
				}
				// On failure the partly built index is closed with errors ignored, and null is
				// returned, so a later call for the same sessionId tries again from scratch.
				if (!openFile)
				{
	    			try
					{
	    				if (index != null)
	    					index.close();
					} 
					catch(Exception ignore)
					{
						
					}
					index=null;
				}
    		}			
		}
		return index;
	}
	
	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
    	WMSLoggerFactory.putGlobalLogValue(com.lanteza.util.Base64.subSequence(3 * 41, ""), "http (cupertino)");
	}

	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}

	/**
	 * For live chunks the position is simply the end time of the chunk; for example, start 30000
	 * plus duration 10000 sets 40000.
	 */
	public void logLiveChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk != null)
		{
			synchronized(super.lock)
			{
				setStreamPosition(chunk.getStartTimecode() + chunk.getDuration());
			}
		}
	}	
	
    /**
     * Advances the stream position to the end of each VOD chunk and logs a seek when a chunk does
     * not follow the previous one. For example, after chunk 5 (start 50000, length 10000) the
     * position is 60000; if chunk 9 then starts at 90000, the position is first set to 90000, a
     * seek is logged, and then the position becomes 100000.
     */
    public void logVODChunk(LiveStreamPacketizerCupertinoChunk chunk)
    {
    	if (chunk != null)
    	{
    		synchronized(super.lock)
			{
				long chunkIndex = chunk.getChunkIndex();
				long chunkStart = chunk.getStartTimecode();
				long chunkDuration = chunk.getDuration();
				
				if (lastChunkIndex >= 0)
				{
					if (chunkIndex != lastChunkIndex + 1)
					{
						setStreamPosition(chunkStart);
		    			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, super.stream, com.lanteza.util.Base64.subSequence(44 - -59, ""), "seek", 200, super.stream.getName());
					}
				}
				
				lastChunkIndex = chunkIndex;
				setStreamPosition(chunkStart + chunkDuration);
			}
    	}
    }
	
   /**
    * The session is cast to this class, so passing any other session type throws
    * ClassCastException.
    */
   public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession session)
    {
    	appInstance.getModFunctions().onHTTPCupertinoStreamingSessionCreate((HTTPStreamerSessionCupertino)session);
    }
    
    public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession session)
    {
    	appInstance.getModFunctions().onHTTPCupertinoStreamingSessionDestroy((HTTPStreamerSessionCupertino)session);
    }
}
