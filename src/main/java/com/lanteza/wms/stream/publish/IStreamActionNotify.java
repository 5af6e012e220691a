/*
 * Callbacks that receive the Stream and its PlaylistItem when an item starts and when it stops.
 */
package com.lanteza.wms.stream.publish;

/**
 * Listener of the items of a server-side Stream starting and stopping.
 */
public interface IStreamActionNotify
{
	public void onPlaylistItemStart(Stream stream, PlaylistItem item);

	public void onPlaylistItemStop(Stream stream, PlaylistItem item);
}
