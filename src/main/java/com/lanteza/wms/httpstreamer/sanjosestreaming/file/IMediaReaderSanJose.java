/*
 * indexFile works on the file's HTTPStreamerSanJoseIndexItem, fillChunk writes the fragment given
 * by a time span item into a LiveStreamPacketizerSanJoseChunk, and close ends the reader.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;

// a media reader that can cut its file into HDS fragments
public interface IMediaReaderSanJose
{
	public void indexFile(HTTPStreamerSanJoseIndexItem indexItem);
	public void fillChunk(HTTPStreamerSanJoseIndexItem indexItem, IHTTPStreamerSanJoseIndexItem fragmentItem, LiveStreamPacketizerSanJoseChunk chunk);
	public void close();
}
