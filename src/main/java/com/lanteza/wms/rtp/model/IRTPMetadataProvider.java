/*
 * Lets a stream ask for a metadata packet to send.
 */
package com.lanteza.wms.rtp.model;

public interface IRTPMetadataProvider
{
	/**
	 * The onMetaData data packet to send on the stream, or null for none.
	 */
	public byte[] getMetadataPacket(RTPStream rtpStream);
}
