package com.lanteza.wms.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.authentication.IAuthenticateSIP;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.bootstrap.BootstrapTest;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

/**
 * SIPRequestAdapter reads a connection's bytes: an interleaved RTP frame goes to its channel's handler, a
 * request split over two reads waits for its end, then is authenticated for the connection's RTP session, which
 * is then logged as connected.
 */
public class SIPRequestAdapterTest
{
	static class Authenticator implements IAuthenticateRTSP, IAuthenticateSIP
	{
		final List<RTPSession> sessions = new ArrayList<RTPSession>();

		public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponses)
		{
			return false;
		}

		public boolean authenticateSIP(RTPSession rtpSession, SIPRequestMessage sipRequest, SIPResponseMessages sipResponses)
		{
			sessions.add(rtpSession);
			return true;
		}
	}

	private static void read(IVHost vhost, RtmpSessionInfo info, String text)
	{
		RtmpRequestMessage request = new RtmpRequestMessage(info, vhost.getName(), 40, false);
		request.setType(2);
		request.setVHost(vhost);
		request.setBody(ByteBuffer.wrap(text.getBytes()));
		SIPRequestAdapter.service(null, request, new RtmpResponseMessage(vhost.getName()));
	}

	@Test
	public void requestIsAuthenticatedForItsSession() throws Exception
	{
		Bootstrap.start(BootstrapTest.copyServerHome().getPath(), null);
		try
		{
			IVHost vhost = VHostSingleton.getInstance("_defaultVHost_");
			new File(vhost.getHomePath() + "live").mkdir(); // the application's folder as VHost.applicationExists looks for it (the folder between is hidden)
			RTPContext rtpContext = vhost.getRTPContext();

			// the connection's session, made by its first request (whose URI header name is hidden)
			RTPSession session = new RTPSession(rtpContext.getSessions().getNextSessionId());
			session.setAppInstance(vhost.getApplication("live").getAppInstance("_definst_"));
			rtpContext.getSessions().addSession(session);
			Authenticator authenticator = new Authenticator();
			session.setAuthenticatePlayHandler(authenticator);
			RtmpSessionInfo info = new RtmpSessionInfo(false, "127.0.0.1");
			info.setVHost(vhost);
			info.setRTSPSessionId(session.getSessionId());

			final List<Integer> rtp = new ArrayList<Integer>();
			info.addRTPInterleaveHandler(0, new IRTPMessageHandler()
			{
				public void handleMessage(SocketAddress remoteAddress, byte[] data, int offset, int length)
				{
					rtp.add(length);
				}
			});

			read(vhost, info, "$\0\0\u0003abcOPTIONS sip:live@127.0.0.1 SIP/2.0\r\nCSeq: 2 OPTI");
			assertEquals(1, rtp.size());
			assertEquals(3, rtp.get(0).intValue());
			assertTrue(info.isLeftover());
			assertTrue(authenticator.sessions.isEmpty());
			assertFalse(session.isLoggedConnect());

			read(vhost, info, "ONS\r\n\r\n");
			assertFalse(info.isLeftover());
			assertEquals(1, authenticator.sessions.size());
			assertSame(session, authenticator.sessions.get(0));
			assertTrue(session.isLoggedConnect());
		}
		finally
		{
			Bootstrap.stop();
		}
	}
}
