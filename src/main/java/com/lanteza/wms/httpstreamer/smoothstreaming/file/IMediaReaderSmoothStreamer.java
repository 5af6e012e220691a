/*
 * Declares the setup calls, the indexing of one entry and the per-track fragment fetches of a
 * Smooth Streaming file reader. In MediaReaderH264SmoothStreamer a fragment can only be fetched
 * after indexEntry has put it in the entry, and only by its exact start time.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaStream;

// a media reader that indexes its file into Smooth Streaming fragments and builds them
public interface IMediaReaderSmoothStreamer
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaExtension, String basePath, String mediaName);
	public void open(String basePath, String mediaName);
	/**
	 * In MediaReaderH264SmoothStreamer a track that is not enabled here is not indexed, and the
	 * entry's flag for it is left as it was.
	 */
	public void setSmoothVideo(boolean smoothVideo);
	public void setSmoothAudio(boolean smoothAudio);
	public void setSmoothStreamingMediaMajorVersion(int majorVersion);
	public void setSmoothStreamingMediaMinorVersion(int minorVersion);
	public void setHttpStreamerSession(IHTTPStreamerSession httpStreamerSession);
	public void indexEntry(HTTPStreamerSmoothStreamerIndexEntry entry);
	/**
	 * Null when the entry has no fragment starting at exactly timecode.
	 */
	public PacketFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry entry, long timecode);
	public PacketFragmentList getVideoFragment(HTTPStreamerSmoothStreamerIndexEntry entry, long timecode);
}
