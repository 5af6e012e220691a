/*
 * One method, play, gets the connection, the output stream to write to and an array of send buffer
 * sizes.
 */
package com.lanteza.wms.netconnection;

import java.io.OutputStream;

// writes the media packets an outgoing connection sends (a stream published to another server)
public interface INetConnectionPublisher
{
	public void play(INetConnection conn, OutputStream out, long[] sendBufferSizes);
}
