/*
 * Extends the VOD listener with one more chunk hook that receives a single data packet.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

// a VOD listener that also turns the data packets of a chunk into ID3 frames
public interface IHTTPStreamerCupertinoVODActionNotify2 extends IHTTPStreamerCupertinoVODActionNotify
{
	/**
	 * Along with the usual chunk arguments, it receives the AMF data packet and an ID3 frames
	 * object.
	 */
	public void onFillChunkDataPacket(IHTTPStreamerCupertinoIndex httpCupertinoIndex, IHTTPStreamerCupertinoIndexItem httpCupertinoIndexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean isAudioOnly, AMFPacket dataPacket, ID3Frames id3Frames);
}
