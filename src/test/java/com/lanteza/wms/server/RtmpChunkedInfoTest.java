/*
 * Feeds RtmpChunkedInfo a chunked HTTP body over three reads and checks that it asks for more,
 * needs data, and finishes only at the zero-length chunk.
 */
package com.lanteza.wms.server;

import static org.junit.Assert.assertEquals;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

// An HTTP request body sent in chunks ends at the zero length chunk, across reads
public class RtmpChunkedInfoTest
{
	@Test
	public void chunkedBodyEndsAtTheLastChunk()
	{
		RtmpChunkedInfo info = new RtmpChunkedInfo();
		// The 5-byte chunk is complete, but only "ab" of the 3-byte chunk has arrived, so the
		// result is RESULT_MORE.
		assertEquals(RtmpChunkedInfo.RESULT_MORE, info.processBytes(ByteBuffer.wrap("5\r\nhello\r\n3\r\nab".getBytes()), 0));
		assertEquals(RtmpChunkedInfo.RESULT_NEEDDATA, info.processBytes(ByteBuffer.wrap(new byte[0]), 0));
		// "c" completes the 3-byte chunk, then "0\r\n\r\n" is the last chunk, so the result is
		// RESULT_DONE.
		assertEquals(RtmpChunkedInfo.RESULT_DONE, info.processBytes(ByteBuffer.wrap("c\r\n0\r\n\r\n".getBytes()), 0));
	}
}
