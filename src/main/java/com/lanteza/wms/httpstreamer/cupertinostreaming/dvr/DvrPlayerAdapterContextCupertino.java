/*
 * Reads its flags once, at construction: data events come from the HLS streamer context, and the
 * rest come from DVR properties, where a missing property keeps the field's default. The
 * package-private flags are read directly by classes of this package, such as the DVR TS
 * packetizer.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

// the HLS settings of DVR playback: playlist type, caching and gzip of playlists from the DVR properties, packetizing from the HLS context
public class DvrPlayerAdapterContextCupertino
{
	boolean forceLivePlaylist = false;
	boolean forceNonLivePlaylist = false;
	boolean allowCaching = false;
	public boolean useGzip = false;
	/**
	 * Read from the properties with the rest; 4000 applies when the property is absent.
	 */
	public int gzipThreshold = 4000;
	boolean forceH264BaselineProfile = false;
	boolean enableDataEvents = false;

	public DvrPlayerAdapterContextCupertino(WMSProperties props, IHTTPStreamerApplicationContext httpContext)
	{
		// Any other kind of context leaves data events off, and no property can change this flag.
		if (httpContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
		{
			HTTPStreamerApplicationContextCupertinoStreamer cupertinoContext = (HTTPStreamerApplicationContextCupertinoStreamer)httpContext;
			enableDataEvents = cupertinoContext.isEnableDataEvents();
		}

		// Null or empty properties keep every default, but data events have already been taken
		// from the context above.
		if (props == null || props.isEmpty())
			return;

		forceLivePlaylist = props.getPropertyBoolean("cupertinoForceLivePlaylist", forceLivePlaylist);
		forceNonLivePlaylist = props.getPropertyBoolean("cupertinoForceNonLivePlaylist", forceNonLivePlaylist);
		allowCaching = props.getPropertyBoolean("cupertinoAllowCaching", allowCaching);
		useGzip = props.getPropertyBoolean("cupertinoPlaylistUseGzip", useGzip);
		gzipThreshold = props.getPropertyInt("cupertinoPlaylistGzipThreshold", gzipThreshold);
		forceH264BaselineProfile = props.getPropertyBoolean("cupertinoForceH264BaselineProfile", forceH264BaselineProfile);
	}
}
