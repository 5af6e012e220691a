/*
 * A single callback through which a packetizer passes each data packet, with no result returned.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;

// receives the data packets of a live stream that the Smooth Streaming packetizer handles
public interface IHTTPStreamerSmoothLivePacketizerDataHandler
{
	public void onFillChunkDataPacket(AMFPacket packet);
}
