/*
 * Read-only access to a fragment's bounds; the matching setters are in
 * HTTPStreamerSanJoseIndexItemBase.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

// one fragment of a VOD HDS index: its time span in milliseconds
public interface IHTTPStreamerSanJoseIndexItem
{
	public long getStartTimecode();
	public long getStopTimecode();
}
