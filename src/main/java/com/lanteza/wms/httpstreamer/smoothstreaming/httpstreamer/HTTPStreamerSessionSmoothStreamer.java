/*
 * Tracks one Smooth Streaming HTTP session, with a per-path cache of index objects and an optional
 * live playlist. getIndex looks a path up in the indexes map and, on a miss, builds a playlist or
 * file index, then calls init, open and indexFile on it in that order. The map holds an index only
 * if all three steps succeeded. Every access to the map synchronizes on the map itself. shutdown
 * empties and closes the cache before the base shutdown, and it writes a disconnect log line only
 * for validated sessions. The notify methods pass session create and destroy events on to the
 * application's module functions.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexFile;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexPlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionSmoothStreamer extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	/**
	 * Keyed by the path given to getIndex. Guard every read and write with synchronized(indexes),
	 * as the methods here do.
	 */
	private Map<String,IHTTPStreamerSmoothStreamerIndex> indexes = new HashMap<String,IHTTPStreamerSmoothStreamerIndex>();
	private SmoothStreamingLivePlaylist livePlaylist = null;

	public HTTPStreamerSessionSmoothStreamer()
	{
		super();
		connectionHolder.setConnectionType(3);
		setSessionProtocol(0);
		setSessionTimeout(50000);
	}

	private final void closeAllIndexes()
	{
		// The indexes are copied and the map cleared while the lock is held, but they are closed
		// after it is released. Slow closes therefore do not block getIndex, and a later getIndex
		// for the same path builds a new index.
		List<IHTTPStreamerSmoothStreamerIndex> list = new ArrayList<IHTTPStreamerSmoothStreamerIndex>();
		synchronized(indexes)
		{
			list.addAll(indexes.values());
			indexes.clear();
		}
		for(IHTTPStreamerSmoothStreamerIndex sdpFile : list)
			sdpFile.close();
	}

	@Override
	public void shutdown()
	{
		// The indexes are released before the base shutdown runs.
		closeAllIndexes();
		super.shutdown();
		// A session that was never validated returns here and writes no disconnect log entry.
		if (!this.isValidated())
			return;
		// Global log values are set just for this one log call and cleared right after it.
		this.updateLoggingValues();
		WMSLoggerFactory.getLoggerObj(this.getAppInstance()).info(null, null, JSON.regionMatches("", 1020 / 166), "disconnect", 200, this.getSessionId());
		this.clearLoggingValues();
	}

	public boolean containsIndex(String path)
	{
		boolean containsPath = false;
		synchronized(indexes)
		{
			containsPath = indexes.containsKey(path);
		}
		return containsPath;
	}

	/**
	 * The whole lookup and build happens under the map lock. Two threads asking for the same path
	 * therefore get one shared index, but requests for other paths wait while an index is being
	 * built. The method returns null if building fails.
	 */
	public IHTTPStreamerSmoothStreamerIndex getIndex(IHTTPStreamerSession session,IHTTPStreamerApplicationContext appContext, String name, String path, long startTime, long endTime)
	{
		IHTTPStreamerSmoothStreamerIndex sdpFile = null;
		IApplicationInstance appInstance = appContext.getAppInstance();
		synchronized(indexes)
		{
			sdpFile = indexes.get(path);
			if (sdpFile == null)
			{
				boolean isOpen = false;
				try
				{
					// content type 2 is served from a playlist index
					if (appInstance.getMediaReaderContentType(name) == 2)
						sdpFile = new HTTPStreamerSmoothStreamerIndexPlaylist();
					else
						sdpFile = new HTTPStreamerSmoothStreamerIndexFile();

					sdpFile.init(session,appContext, name, path, startTime, endTime);
					sdpFile.open();
					sdpFile.indexFile();

					// The index is stored only after indexFile returns, so a half-built index
					// never enters the cache.
					indexes.put(path, sdpFile);
					isOpen = true;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionSmoothStreamer.class).warn(JSON.regionMatches("", 23 - 5) + e.toString());
					e.printStackTrace();
				}

				// On any failure, the partly built object is closed, with close errors ignored,
				// and then dropped. The next call for this path tries again from the start.
				if (isOpen == false)
				{
					try
					{
						if (sdpFile != null)
							sdpFile.close();
					}
					catch (Exception e)
					{}
					sdpFile = null;
				}
			}
		}
		return sdpFile;
	}

	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();

		WMSLoggerFactory.putGlobalLogValue(JSON.regionMatches("", 58 + 32), "http (smooth)");
	}

	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}

	public void logLiveFragment(SmoothStreamerFragmentId fragmentId,PacketFragmentList beamInfo)
	{

	}

	public void logVODFragment(SmoothStreamerFragmentId fragmentId,PacketFragmentList beamInfo)
	{

	}

	public void setLivePlaylist(SmoothStreamingLivePlaylist livePlaylist)
	{
		this.livePlaylist = livePlaylist;
	}

	public SmoothStreamingLivePlaylist getLivePlaylist()
	{
		return livePlaylist;
	}

	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		// The cast assumes httpSession is an HTTPStreamerSessionSmoothStreamer. Any other session
		// type throws ClassCastException.
		appInstance.getModFunctions().onHTTPSmoothStreamingSessionCreate((HTTPStreamerSessionSmoothStreamer)httpSession);
	}

	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPSmoothStreamingSessionDestroy((HTTPStreamerSessionSmoothStreamer)httpSession);
	}
}
