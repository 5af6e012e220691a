/*
 * Checks the RTMP chunk output of ResponseFunction.write at a chunk size of 128. A long command
 * must be split behind a 12-byte header, with a one-byte header before each further chunk. A
 * second message on the same chunk stream must get an 8-byte type 1 header that carries a
 * timestamp delta. The expected body is serialized separately through AMFDataList so the chunks
 * can be compared byte for byte.
 */
package com.lanteza.wms.response;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.netconnection.INetConnection;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

// A command is sent as RTMP chunks: a full header, then a one byte header before each further chunk
public class ResponseFunctionTest
{
	@Test
	public void commandIsCutIntoChunks()
	{
		// 257 characters, a to z repeated, so the body needs three chunks of at most 128 bytes.
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < 257; i++)
			text.append((char)('a' + i % 26));

		ResponseFunction function = new ResponseFunction((INetConnection)null);
		function.createDefaultMessage("onStatus", 0);
		function.addBody(new AMFDataItem(text.toString()));
		function.setSrc(1);
		function.setTimecode(0x1234);

		// Rebuilds the expected AMF0 body: 11 bytes for the name, 9 for the number, 1 for the
		// empty item and 3 + 257 = 260 for the text, 281 bytes in all.
		AMFDataList body = new AMFDataList();
		body.add("onStatus");
		body.add(0.0);
		body.add(new AMFDataItem());
		body.add(text.toString());
		byte[] message = body.serialize();
		assertEquals(281, message.length);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int written = function.write(out, 128);
		byte[] chunks = out.toByteArray();
		assertEquals(chunks.length, written);
		// 12 header bytes plus the 281-byte body (128 + 128 + 25) plus one header byte before each
		// of the two later chunks.
		assertEquals(12 + 281 + 2, chunks.length);

		// basic header: type 0 on chunk stream 3; timestamp, length, type 20, stream id 1 (little endian)
		byte[] header = {0x03, 0x00, 0x12, 0x34, 0x00, 0x01, 0x19, 0x14, 0x01, 0x00, 0x00, 0x00};
		// The length field 0x000119 is 281, and 0x14 is message type 20.
		assertArrayEquals(header, Arrays.copyOfRange(chunks, 0, 12));
		assertArrayEquals(Arrays.copyOfRange(message, 0, 128), Arrays.copyOfRange(chunks, 12, 140));
		// 0xc3 is format 3 on chunk stream 3: no fields beyond the basic byte, everything carried
		// over from the previous chunk.
		assertEquals((byte)0xc3, chunks[140]);
		assertArrayEquals(Arrays.copyOfRange(message, 128, 256), Arrays.copyOfRange(chunks, 141, 269));
		assertEquals((byte)0xc3, chunks[269]);
		assertArrayEquals(Arrays.copyOfRange(message, 256, 281), Arrays.copyOfRange(chunks, 270, 295));
	}

	@Test
	public void nextMessageOnTheSameStreamHasADeltaHeader()
	{
		// Both responses share this chunk stream object, so the second sees what the first wrote;
		// the header bytes 0x05 and 0x45 show that it is chunk stream 5.
		AMFObj chunkStream = new AMFObj(5, 0);
		ResponseFunction first = new ResponseFunction((IClient)null, chunkStream);
		first.createPlayStatusMessage("a");
		first.setSrc(1);
		ResponseFunction second = new ResponseFunction((IClient)null, chunkStream);
		second.createPlayStatusMessage("b");
		second.setSrc(1);
		second.setTimecode(40);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		first.write(out, 128);
		int firstLength = out.size();
		second.write(out, 128);
		byte[] bytes = out.toByteArray();

		// The first message on the stream gets a full type 0 header.
		assertEquals(0x05, bytes[0]);
		// type 1 header: chunk stream 5, delta 40, length 4, type 18
		byte[] header = {0x45, 0x00, 0x00, 0x28, 0x00, 0x00, 0x04, 0x12};
		// A type 1 header has no message stream id, so it relies on the second message having the
		// same src as the first.
		assertArrayEquals(header, Arrays.copyOfRange(bytes, firstLength, firstLength + 8));
	}
}
