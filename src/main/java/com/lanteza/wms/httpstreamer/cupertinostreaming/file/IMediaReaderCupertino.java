/*
 * A reader indexes its file into an HLS index, fills a given chunk for one index item, and can be
 * closed.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

// a media reader that can cut its file into HLS chunks
public interface IMediaReaderCupertino
{
	public void indexFile(IHTTPStreamerCupertinoIndex cupertinoIndex);
	/**
	 * Besides the chunk, fillChunk receives the streamer context, whether the chunk is audio only,
	 * ID3 frames for a header and a footer, and an encryptor.
	 */
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnlyChunk, ID3Frames id3FramesHeader, ID3Frames id3FramesFooter, ICupertinoEncryptor cupertinoEncryptor);
	public void close();
}
