/*
 * Subclasses MediaStream only to start as a play stream and to turn publish and trim into calls
 * that do nothing, for readers that open a file without a client.
 */
package com.lanteza.wms.stream;

/**
 * A stream that no client publishes or plays: it carries the name, extension, query and properties of a file
 * that a media reader opens outside of a play (HTTP streaming indexes, file information, DVR stores).
 * It counts as a play stream, so its name is never registered as a published stream of the map.
 */
public class MediaStreamDisconnected extends MediaStream
{
	public MediaStreamDisconnected()
	{
		this.isPlay = true;
	}

	public void publish()
	{
	}

	public void trim()
	{
	}
}
