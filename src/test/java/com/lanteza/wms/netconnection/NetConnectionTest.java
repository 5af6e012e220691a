package com.lanteza.wms.netconnection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.bootstrap.BootstrapTest;
import com.lanteza.wms.request.RTMPSessionTest;
import com.lanteza.wms.request.RequestFunction;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

// An outgoing RTMP connection matches answers to its calls (connect is transaction 1) and checks the link with pings
public class NetConnectionTest
{
	@Test
	public void connectResultReachesItsCallback()
	{
		NetConnection conn = new NetConnection(null, 7);
		final List<AMFDataList> results = new ArrayList<AMFDataList>();
		conn.callConnect(new INetConnectionCallResult()
		{
			public void onResult(INetConnection c, RequestFunction function, AMFDataList params)
			{
				results.add(params);
			}
		}, new AMFDataObj());
		assertTrue(conn.getRespFunctions().isPending());

		AMFDataList answer = new AMFDataList();
		answer.add("_result");
		answer.add(1.0);
		conn.getCallResults().handleResult(conn, null, answer);
		conn.getCallResults().handleResult(conn, null, answer);
		assertEquals(1, results.size());
		assertSame(answer, results.get(0));
	}

	// the one message that the connection has queued, checked to be a user control message
	private static byte[] userControlMessage(NetConnection conn)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		conn.getRespFunctions().output(out, 128);
		byte[] b = out.toByteArray();
		assertEquals(18, b.length);
		assertEquals(2, b[0]);                      // chunk stream 2, full header
		assertEquals(6, b[6]);                      // 6 byte payload
		assertEquals(4, b[7]);                      // user control message
		return b;
	}

	@Test
	public void pingIsAUserControlPingRequest()
	{
		NetConnection conn = new NetConnection(null, 7);
		int pingId = conn.ping(null);
		byte[] b = userControlMessage(conn);
		assertEquals(0, b[12]);
		assertEquals(6, b[13]);                     // event 6: ping request
		int sent = ((b[14] & 0xff) << 24) | ((b[15] & 0xff) << 16) | ((b[16] & 0xff) << 8) | (b[17] & 0xff);
		assertEquals(pingId, sent);                 // the pong (event 7) echoes it
	}

	@Test
	public void pingRequestIsAnsweredWithItsTimestamp() throws Exception
	{
		Bootstrap.start(BootstrapTest.copyServerHome().getPath(), null);
		try
		{
			NetConnection conn = new NetConnection(RTMPSessionTest.application(), 7);
			// a user control ping request (event 6) with timestamp 0x01020304, as the other server sends it
			byte[] ping = RTMPSessionTest.chunk(4, new byte[] {0, 6, 1, 2, 3, 4});
			NetConnectionProcessData.processNextRequest(conn, ByteBuffer.wrap(ping), 0, ping.length, new ArrayList());
			byte[] b = userControlMessage(conn);
			assertEquals(7, b[13]);                     // event 7: ping response
			assertArrayEquals(new byte[] {1, 2, 3, 4}, Arrays.copyOfRange(b, 14, 18));
		}
		finally
		{
			Bootstrap.stop();
		}
	}
}
