/*
 * A listener for a VOD HLS index. Its lifecycle hooks receive the index with the application
 * context, session, stream name, base directory and query string. Its chunk hooks receive the
 * index item and chunk being filled and whether the chunk is audio only. onDestroy receives only
 * the index.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

public interface IHTTPStreamerCupertinoVODActionNotify
{
	public void onCreate(IHTTPStreamerCupertinoIndex httpCupertinoIndex, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String name, String baseDir, String queryStr);
	public void onInit(IHTTPStreamerCupertinoIndex httpCupertinoIndex, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String name, String baseDir, String queryStr);
	public void onOpen(IHTTPStreamerCupertinoIndex httpCupertinoIndex, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String name, String baseDir, String queryStr);
	public void onIndex(IHTTPStreamerCupertinoIndex httpCupertinoIndex, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String name, String baseDir, String queryStr);
	public void onFillChunkStart(IHTTPStreamerCupertinoIndex httpCupertinoIndex, IHTTPStreamerCupertinoIndexItem httpCupertinoIndexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean isAudioOnly);
	public void onFillChunkEnd(IHTTPStreamerCupertinoIndex httpCupertinoIndex, IHTTPStreamerCupertinoIndexItem httpCupertinoIndexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean isAudioOnly);
	public void onDestroy(IHTTPStreamerCupertinoIndex httpCupertinoIndex);
}
