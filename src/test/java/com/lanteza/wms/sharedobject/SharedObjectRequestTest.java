/*
 * Opens an RTMP session on a started server, does the handshake and connect, then sends one AMF0
 * shared object message with a use event and a change event. It checks that the instance's shared
 * object has the slot, its version and its client. It then compares the answer's body with an
 * expected message built the same way, byte for byte.
 */
package com.lanteza.wms.sharedobject;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.bootstrap.BootstrapTest;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.request.RTMPSessionTest;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import org.apache.mina.common.IoSession;
import org.junit.Test;

/**
 * A client's shared object message (use, then a slot change), read on its RTMP session as RTMPSessionTest reads,
 * makes the application instance's shared object, sets the slot, and the answer brings the client the object.
 */
public class SharedObjectRequestTest
{
	@Test
	public void clientUsesAndChangesASharedObject() throws Exception
	{
		Bootstrap.start(BootstrapTest.copyServerHome().getPath(), null);
		try
		{
			ApplicationInstance appInstance = RTMPSessionTest.application();
			IoSession session = RTMPSessionTest.open(appInstance.getVHost());
			RTMPSessionTest.read(session, RTMPSessionTest.handshake());
			Client client = RTMPSessionTest.connect(session, appInstance);

			// AMF0 shared object message: name, version, flags (not persistent), 0; events: use (1), request change (3)
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// DataOutputStream writes big-endian ints and writeUTF strings with a 2-byte length,
			// which is the layout the message needs.
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF("room");
			out.writeInt(0);
			out.writeInt(0);
			out.writeInt(0);
			// Event type 1 (use) with a body length of 0.
			out.writeByte(1);
			out.writeInt(0);
			byte[] value = new AMFDataItem("x").serialize();
			out.writeByte(3);
			// The body length is 3 for writeUTF("a") (2 length bytes + 1) plus the serialized "x",
			// which is 1 + 2 + 1 = 4 bytes, so 7.
			out.writeInt(3 + value.length);
			out.writeUTF("a");
			out.write(value);
			// Sent as message type 0x13 on the connected session; the bytes the server writes back
			// are returned.
			byte[] answer = RTMPSessionTest.read(session, RTMPSessionTest.chunk(0x13, bytes.toByteArray()));

			SharedObject so = (SharedObject)appInstance.getSharedObjects(false).get("room");
			assertEquals("x", so.getProperty("a").getValue());
			// One change on a new object gives version 1.
			assertEquals(1, so.getVersion());
			assertSame(client, so.getClients().get(0).getClient());

			// the answer: the whole object (flags 32), use success (11), clear (8), success of the client's own change (5)
			bytes.reset();
			out.writeUTF("room");
			out.writeInt(1);
			out.writeInt(32);
			out.writeInt(0);
			// Each event is its type byte and a 4-byte length: 11 and 8 with empty bodies, then 5
			// with a 3-byte body, the name "a" written next.
			out.write(new byte[] {11, 0, 0, 0, 0, 8, 0, 0, 0, 0, 5, 0, 0, 0, 3});
			out.writeUTF("a");
			// Byte 7 of the 12-byte type 0 header is the message type, so the answer is a shared
			// object message too.
			assertEquals(0x13, answer[7]);
			// The body is taken from byte 12 to the end, so the whole answer must fit in one
			// chunk.
			assertArrayEquals(bytes.toByteArray(), Arrays.copyOfRange(answer, 12, answer.length));
		}
		finally
		{
			// Stops the server even when an assertion fails.
			Bootstrap.stop();
		}
	}
}
