/*
 * Stand-in for org.apache.mina.transport.socket.nio.FastMinaMessage, an addition that the server's maker bundled
 * into its copy of MINA (not in the released mina-core 1.0.10): a message made of a list of buffers and their total
 * size. The maker's socket writer sent the list as it stands; stock MINA writes one buffer, so here the list is
 * gathered into one.
 */
package org.apache.mina.transport.socket.nio;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

public class FastMinaMessage
{
	private List<?> buffers = null;
	private int size = 0;

	public FastMinaMessage(List<?> buffers, int size)
	{
		this.buffers = buffers;
		this.size = size;
	}

	/**
	 * The buffers' remaining bytes, one after another, in one buffer ready to be written.
	 */
	public ByteBuffer toByteBuffer()
	{
		ByteBuffer out = ByteBuffer.allocate(size, false);
		out.setAutoExpand(true);
		for (Object buffer : buffers)
			out.put(((ByteBuffer)buffer).duplicate());
		out.flip();
		return out;
	}
}
