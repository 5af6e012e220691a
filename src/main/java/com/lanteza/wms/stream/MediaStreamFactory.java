/*
 * Resolves a stream type name to a definition, first from the vhost's list and then from a
 * built-in table, and builds the stream and its player by reflection. The stream is initialised
 * with the map, the source and the definition's properties before its player is attached, and any
 * failure is logged rather than thrown.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

/**
 * Makes the streams of a MediaStreamMap from the stream types of the vhost (Streams.xml): the stream class
 * (baseClass), initialised with the type's properties, and its player (playClass) when the type has one.
 */
public class MediaStreamFactory
{
	public static final String DEFAULT_STREAM_TYPE = "default";

	// Stream types used when the vhost's stream types list lacks the type asked for: name, stream class, player class.
	private static final String[][] BUILTIN_STREAM_TYPES = {
		{"default", "com.lanteza.wms.stream.live.MediaStreamLive", "com.lanteza.wms.stream.file.MediaStreamFilePlay"},
		{"file", "com.lanteza.wms.stream.live.MediaStreamLive", "com.lanteza.wms.stream.file.MediaStreamFilePlay"},
		{"live", "com.lanteza.wms.stream.live.MediaStreamLive", "com.lanteza.wms.stream.live.MediaStreamLivePlay"},
		{"record", "com.lanteza.wms.stream.record.MediaStreamRecord", "com.lanteza.wms.stream.file.MediaStreamFilePlay"},
		{"rtp-live", "com.lanteza.wms.stream.live.MediaStreamLive", "com.lanteza.wms.stream.rtp.MediaStreamRTPPlay"},
	};

	/**
	 * Unknown types fall back to the default type with a warning; the result is null only when the
	 * stream class could not be made or is not an IMediaStream.
	 */
	public static IMediaStream createStream(String streamType, MediaStreamMap streams, int src)
	{
		StreamItem streamDef = findStreamDef(streamType, streams);
		if (streamDef == null)
		{
			WMSLoggerFactory.getLogger(MediaStreamFactory.class).warn("MediaStreamFactory.createStream: unknown stream type: " + streamType + ", using " + DEFAULT_STREAM_TYPE);
			// Never null here: when the vhost lacks the default type, the built-in table supplies
			// it.
			streamDef = findStreamDef(DEFAULT_STREAM_TYPE, streams);
		}

		IMediaStream stream = null;
		try
		{
			stream = (IMediaStream)Class.forName(streamDef.getBaseClass()).newInstance();
			stream.init(streams, src, streamDef.getProperties());
			// The name stored is that of the definition found, so a stream asked for an unknown
			// type is tagged as default.
			if (stream instanceof MediaStream)
				((MediaStream)stream).setStreamType(streamDef.getName());

			String playClass = streamDef.getPlayClass();
			// An empty or missing playClass means no player; the player is initialised with the
			// stream before setPlayer attaches it.
			if (playClass != null && playClass.length() > 0 && stream instanceof MediaStream)
			{
				IMediaStreamPlay player = (IMediaStreamPlay)Class.forName(playClass).newInstance();
				player.init(stream, streams);
				((MediaStream)stream).setPlayer(player);
			}
		}
		catch (Exception e)
		{
			// A failure after the stream was made still returns that stream, without a player or
			// only partly initialised.
			WMSLoggerFactory.getLogger(MediaStreamFactory.class).error("MediaStreamFactory.createStream[" + streamType + "]: " + e.toString());
		}
		return stream;
	}

	/**
	 * A null map, instance or vhost goes straight to the built-in table, whose names match exactly
	 * and case-sensitively; a null type skips that table.
	 */
	private static StreamItem findStreamDef(String streamType, MediaStreamMap streams)
	{
		StreamItem streamDef = null;
		IApplicationInstance appInstance = streams == null ? null : streams.getAppInstance();
		IVHost vhost = appInstance == null ? null : appInstance.getVHost();
		if (vhost != null && vhost.getStreamTypes() != null)
			streamDef = vhost.getStreamTypes().getStreamDef(streamType);

		if (streamDef == null && streamType != null)
		{
			for (int i = 0; i < BUILTIN_STREAM_TYPES.length; i++)
			{
				if (BUILTIN_STREAM_TYPES[i][0].equals(streamType))
				{
					streamDef = new StreamItem(BUILTIN_STREAM_TYPES[i][0], BUILTIN_STREAM_TYPES[i][1], BUILTIN_STREAM_TYPES[i][2]);
					break;
				}
			}
		}
		return streamDef;
	}
}
