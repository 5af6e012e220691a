package com.lanteza.wms.httpstreamer.webmstreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHandler;

/**
 * The packet handler of WebM streaming: the general live packet handler, which takes VP8 and Vorbis codec
 * configuration (WebMUtils) and cuts chunks on key frames for its chunk writer. WebM header building logs under it.
 */
public class WebMStreamingPacketHandler extends LiveStreamPacketizerPacketHandler
{
}
