package com.lanteza.wms.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.bootstrap.BootstrapTest;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.module.ModuleFunction;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.server.RtmpRequestDecoder;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.junit.Test;

/**
 * An RTMP session behind ServerHandler's first-message check, fed as ServerHandler feeds it: read bytes decoded by
 * RtmpRequestDecoder and answered by RTMPRequestAdapter.service. Handshake, connect (which stops on hidden strings
 * and the licence: the test goes on from the state an accepted connect leaves), createStream and a call each way.
 */
public class RTMPSessionTest
{
	static final byte[] C1 = new byte[1536];
	static
	{
		new Random(1).nextBytes(C1);
		Arrays.fill(C1, 0, 8, (byte)0); // time and zero version: a plain (not signed) handshake
	}

	/** The vhost of the started server, with the application folder "live" and the output stream class of a vhost config. */
	public static ApplicationInstance application()
	{
		VHost vhost = (VHost)VHostSingleton.getInstance("_defaultVHost_");
		new File(vhost.getHomePath() + "live").mkdir(); // as VHost.applicationExists looks for it (the folder between is hidden)
		vhost.setByteArrayOutputStreamBaseClassPath(FasterByteArrayOutputStream.class.getName()); // its default name is hidden
		return (ApplicationInstance)vhost.getApplication("live").getAppInstance("_definst_");
	}

	/** A MINA session with the session info of ServerHandler.sessionCreated and the client its first message makes. */
	public static IoSession open(IVHost vhost)
	{
		final Map<Object, Object> attributes = new HashMap<Object, Object>();
		IoSession session = (IoSession)Proxy.newProxyInstance(IoSession.class.getClassLoader(), new Class[] {IoSession.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("setAttribute"))
					return attributes.put(args[0], args[1]);
				return method.getName().equals("getAttribute") ? attributes.get(args[0]) : null;
			}
		});
		RtmpSessionInfo info = new RtmpSessionInfo(false, "127.0.0.1");
		info.setServer(Server.getInstance());
		info.setVHost(vhost);
		session.setAttribute("", info); // the attribute's name is hidden
		RtmpRequestMessage open = new RtmpRequestMessage(info, vhost.getName(), 1, false);
		open.setType(1);
		open.setClientId(-1);
		RtmpResponseMessage response = new RtmpResponseMessage(vhost.getName());
		RTMPRequestAdapter.service(open, response);
		info.setClientId(response.getClientId());
		return session;
	}

	/** Bytes read on the session: a message of type 3 (idle, for null) or of the bytes, and the bytes of the answer. */
	public static byte[] read(IoSession session, byte[] bytes) throws Exception
	{
		RtmpSessionInfo info = (RtmpSessionInfo)session.getAttribute("");
		RtmpRequestMessage request = new RtmpRequestMessage(info, info.getVHost().getName(), 1, false);
		request.setType(3);
		if (bytes != null)
		{
			final List<Object> messages = new ArrayList<Object>();
			RtmpRequestDecoder decoder = new RtmpRequestDecoder();
			ByteBuffer in = ByteBuffer.allocate(bytes.length); // as MINA's socket reader allocates it
			in.put(bytes);
			in.flip();
			decoder.decodable(session, in);
			decoder.decode(session, in, new ProtocolDecoderOutput()
			{
				public void write(Object message)
				{
					messages.add(message);
				}

				public void flush()
				{
				}
			});
			request = (RtmpRequestMessage)messages.get(0);
			request.setVHostName(info.getVHost().getName());
		}
		request.setVHost(info.getVHost());
		request.setClientId(info.getClientId());
		RtmpResponseMessage response = new RtmpResponseMessage(info.getVHost().getName());
		RTMPRequestAdapter.service(request, response);
		return bytes(response);
	}

	/** The bytes of an answer, its buffers one after the other. */
	public static byte[] bytes(RtmpResponseMessage response)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (ByteBuffer buffer : response.getBodyList())
		{
			byte[] part = new byte[buffer.remaining()];
			buffer.get(part);
			out.write(part, 0, part.length);
		}
		return out.toByteArray();
	}

	/** A message of the given type on chunk stream 3 and message stream 0 (a type 0 header), cut into 128 byte chunks. */
	public static byte[] chunk(int type, byte[] body)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(3);
		out.write(new byte[] {0, 0, 0, (byte)(body.length >> 16), (byte)(body.length >> 8), (byte)body.length, (byte)type, 0, 0, 0, 0}, 0, 11);
		for (int i = 0; i < body.length; i += 128)
		{
			if (i > 0)
				out.write(0xc3);
			out.write(body, i, Math.min(128, body.length - i));
		}
		return out.toByteArray();
	}

	/** A command (AMF0) of strings, numbers and nulls. */
	public static byte[] command(Object... values)
	{
		AMFDataList list = new AMFDataList();
		for (Object value : values)
			list.add(value == null ? new AMFDataItem() : value instanceof String ? new AMFDataItem((String)value) : new AMFDataItem((Double)value));
		return chunk(0x14, list.serialize());
	}

	/** C0 and C1 of a plain handshake. */
	public static byte[] handshake()
	{
		byte[] c0c1 = new byte[1537];
		c0c1[0] = 3;
		System.arraycopy(C1, 0, c0c1, 1, 1536);
		return c0c1;
	}

	/**
	 * The client's C2 with its connect, as the server's own RTMP client writes it (NetConnection, as the live repeater
	 * connects to its origin); then the state that an accepted connect leaves (ModuleConnect.connect).
	 */
	public static Client connect(IoSession session, ApplicationInstance appInstance) throws Exception
	{
		AMFDataObj commandObject = new AMFDataObj();
		commandObject.put("app", new AMFDataItem("live"));
		NetConnection edge = new NetConnection(null, 1);
		edge.callConnect(null, commandObject);
		ByteArrayOutputStream c2 = new ByteArrayOutputStream();
		c2.write(C1);
		edge.getRespFunctions().output(c2, 128);
		read(session, c2.toByteArray());

		Client client = (Client)appInstance.getVHost().getClient(((RtmpSessionInfo)session.getAttribute("")).getClientId());
		assertFalse(client.isConnected());
		client.init(appInstance);
		client.setIsConnected(true);
		return client;
	}

	/** The list of AMF values of the single chunk message at the start of bytes. */
	static AMFDataList message(byte[] bytes, int type)
	{
		assertEquals(type, bytes[7]);
		return new AMFDataList(bytes, 12, (bytes[4] & 0xff) << 16 | (bytes[5] & 0xff) << 8 | (bytes[6] & 0xff));
	}

	@Test
	public void sessionConnectsCreatesAStreamAndCalls() throws Exception
	{
		Bootstrap.start(BootstrapTest.copyServerHome().getPath(), null);
		final List<AMFDataList> seen = new ArrayList<AMFDataList>();
		IVHostNotify listener = (IVHostNotify)Proxy.newProxyInstance(IVHostNotify.class.getClassLoader(), new Class[] {IVHostNotify.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("onVHostClientConnect"))
					seen.add((AMFDataList)args[3]);
				return method.getName().equals("equals") ? proxy == args[0] : null;
			}
		});
		VHostSingleton.addVHostListener(listener);
		try
		{
			ApplicationInstance appInstance = application();
			// its module list is read from the application's config (hidden names): the module as ModuleUtils.addModuleToApp adds it
			Method createStream = ModuleCore.class.getMethod("createStream", IClient.class, RequestFunction.class, AMFDataList.class);
			appInstance.getModFunctions().add("createStream", new ModuleFunction(ModuleCore.class, createStream, "createStream", null));
			IoSession session = open(appInstance.getVHost());

			// C0 and C1 are answered by S0, S1 and S2, which echoes C1
			byte[] s0s1s2 = read(session, handshake());
			assertEquals(1 + 1536 + 1536, s0s1s2.length);
			assertEquals(3, s0s1s2[0]);
			assertArrayEquals(C1, Arrays.copyOfRange(s0s1s2, 1537, 3073));

			// connect, read with C2, comes to ModuleConnect with its command object (the vhost's listeners are told); it
			// stops there on hidden strings (the app name) and, behind them, the licence check: connect() goes on from there
			Client client = connect(session, appInstance);
			assertEquals(1, seen.size());
			assertEquals("connect", seen.get(0).getString(0));
			assertEquals("live", seen.get(0).getObject(2).getString("app"));

			// createStream: its _result (the name is hidden) carries the transaction and the new stream's id
			AMFDataList result = message(read(session, command("createStream", 2.0, null)), 0x14);
			assertEquals(2.0, result.getDouble(1), 0);
			assertEquals(1.0, result.getDouble(3), 0);
			assertNotNull(appInstance.getStreams().getStream(client, 1));
			assertTrue(appInstance.getClients().contains(client));

			// a call to the client goes out with the next answer, a byte buffer argument as the AMF value it holds from
			// its position on; the client's _result reaches the caller
			final List<AMFDataList> results = new ArrayList<AMFDataList>();
			client.call("ask", new IModuleCallResult()
			{
				public void onResult(IClient client, RequestFunction function, AMFDataList params)
				{
					results.add(params);
				}
			}, "question", java.nio.ByteBuffer.wrap(new byte[] {9, 2, 0, 1, 'y'}, 1, 4));
			AMFDataList call = message(read(session, null), 0x14);
			assertEquals("ask", call.getString(0));
			assertEquals("question", call.getString(3));
			assertEquals("y", call.getString(4));
			read(session, command("_result", call.getDouble(1), null, "answer"));
			assertEquals(1, results.size());
			assertEquals("answer", results.get(0).getString(3));
		}
		finally
		{
			VHostSingleton.removeApplicationListener(listener);
			Bootstrap.stop();
		}
	}

	@Test
	public void requestDataQueuedOnTheClientIsWorkedOffOnAVHostThread() throws Exception
	{
		Bootstrap.start(BootstrapTest.copyServerHome().getPath(), null);
		try
		{
			ApplicationInstance appInstance = application();
			Method createStream = ModuleCore.class.getMethod("createStream", IClient.class, RequestFunction.class, AMFDataList.class);
			appInstance.getModFunctions().add("createStream", new ModuleFunction(ModuleCore.class, createStream, "createStream", null));
			IoSession session = open(appInstance.getVHost());
			read(session, handshake());
			Client client = connect(session, appInstance);

			// a createStream queued on the client is run by its worker: the stream comes to be
			byte[] bytes = command("createStream", 2.0, null);
			client.addRequestData(ByteBuffer.wrap(bytes), 0, bytes.length, null);
			for (int i = 0; i < 50 && appInstance.getStreams().getStream(client, 1) == null; i++)
				Thread.sleep(100);
			assertNotNull(appInstance.getStreams().getStream(client, 1));
			assertEquals(0, client.getRequestDataSize());
		}
		finally
		{
			Bootstrap.stop();
		}
	}
}
