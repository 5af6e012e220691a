package com.lanteza.wms.netconnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.request.RequestFunction;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

// J13: an outgoing RTMP connection matches answers to its calls (connect is transaction 1) and pongs to its pings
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

	@Test
	public void pongAnswersItsPingOnce()
	{
		NetConnection conn = new NetConnection(null, 7);
		final List<Integer> pongs = new ArrayList<Integer>();
		final List<Boolean> valid = new ArrayList<Boolean>();
		int pingId = conn.ping(new INetConnectionPingResult()
		{
			public void onResult(INetConnection c, long pingTime, int id, boolean isValid)
			{
				pongs.add(id);
				valid.add(isValid);
			}
		});
		conn.checkPingTimeout(); // well within the 12 s a ping may take
		assertEquals(0, pongs.size());

		conn.handlePingResult(pingId, true);
		conn.handlePingResult(pingId, true);
		assertEquals(1, pongs.size());
		assertEquals(pingId, pongs.get(0).intValue());
		assertTrue(valid.get(0));
	}
}
