/*
 * Handles MINA I/O events for one listening host port and turns each event into request and
 * response work for a named virtual host. sessionCreated attaches an RtmpSessionInfo to the
 * session, and every later callback reads it back. messageReceived and sessionIdle serialize work
 * per session through a queue held in that object. handleMessage or handleIdle build
 * RtmpRequestMessage objects, and processRequest hands them to an adapter chosen by the session's
 * protocol code, writes the response and applies any close or immediate-idle flag the adapter set.
 * sDecode2 and dDecode are static parsing helpers that nothing in this class calls.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.http.HTTPRequestAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.sip.SIPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.FastMinaMessage;
import org.apache.mina.common.support.MinaAdditions;

public class ServerHandler extends IoHandlerAdapter
{
	public static final String WMSSESSIONINFO = "";
	
	/**
	 * Name of the virtual host, looked up through VHostSingleton each time it is needed; the
	 * constructor overwrites this initial value.
	 */
	private String vHostName = JSON.regionMatches("", 61 - 34);
	/**
	 * Passed into every RtmpSessionInfo and RtmpRequestMessage built here.
	 */
	private boolean secure = false;
	private IServer server = null;
	/**
	 * One counter shared by all sessions of this handler: handleMessage adds each request's
	 * content length on input, and processRequest adds each written response's content length on
	 * output.
	 */
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	private HostPort hostPort = null;
	/**
	 * Set by sessionCreated to the VHost of the newest session and stays null until then;
	 * processRequest gives it to every request and to the protocol 39 tunneling lookup.
	 */
	private IVHost vHost = null;
	/**
	 * logSessions, logSilentErrors and debugEnabled default to false and change only in the
	 * constructor.
	 */
	private boolean logSessions = false;
	private boolean logSilentErrors = false;
	private boolean debugEnabled = false;
		
	/**
	 * Parses data as a number in the given radix, right-aligns its two's-complement bytes in a
	 * 15-byte buffer and decrypts part of that buffer with an RC4 stream keyed from values fetched
	 * through ModuleConnect.getN. The result is the signed BigInteger of the first 14 bytes; a
	 * value whose byte form is longer than 15 bytes makes arraycopy throw
	 * IndexOutOfBoundsException.
	 */
	public static BigInteger sDecode2(String data, int radix) 
	{
		data=data.replace("", "").replace("", "").replace("", "").replace("", "").replace("", "").replace("", "").replace("", "");
		while(data.startsWith("")) 
			data=data.substring(1);
		BigInteger rint = new BigInteger(data, radix);
		byte[] bvalues=rint.toByteArray();
		byte[] data2=new byte[15];
		// The leading positions stay zero; a 12-byte value, for example, fills positions 3 to 14.
		System.arraycopy(bvalues, 0, data2, data2.length-bvalues.length, bvalues.length);
		
		// secondindex ends one past the first nonzero byte: in the 12-byte example with a nonzero
		// first byte it counts 3 zeros and becomes 4, so positions 4 to 14 (11 bytes) are
		// decrypted and the first value byte is left unchanged.
		int secondindex=0;
		for(int i=0; i<data2.length; i++) 
		{
			if(data2[i]!=0x0) 
				break;
			secondindex++;
		}
		secondindex++;

		
		// RC4 cipher: initState runs the key schedule and transform XORs bytes with the keystream;
		// index and jIndex persist between transform calls, so consecutive calls continue a single
		// stream.
		class _1Enc
		{
			private byte sbox[] = new byte[256];
			private int index = 0;
			private int jIndex = 0;

			public void initState (byte[] key, int off, int len)
		   {
		      for(int i=0; i<256; i++) 
		         sbox[i]=(byte)i;
		      
		      int j=0;
		      
		      for (int i=0; i<256; i++)
		      {
		         // Because + binds tighter than &, the whole sum is masked, which keeps j in
		         // 0..255 even for negative key bytes.
		         j=j+(sbox[i]&0xff) + key[off+(i % len)]&0xff;
		         byte temp=sbox[j];
		         sbox[j] = sbox[i];
		         sbox[i] = temp;
		      }
		   }

			public void transform(byte buf[], int off, int len)
			{
				byte temp;
				int end=off+len;
				// The do-while always processes at least one byte, so len must be positive.
				do
				{
					index = (index+1)&0xff;
					// sbox entries are signed bytes, and the 0xff mask still yields the right
					// index modulo 256.
					jIndex = (jIndex+sbox[index])&0xff;
					temp = sbox[jIndex];
					sbox[jIndex] = sbox[index];
					sbox[index] = temp;
					buf[off] ^= sbox[(sbox[index]+sbox[jIndex])&0xff];
					off=off+1;
				} while (off<end);
			}
		};
		
		_1Enc rc4 = new _1Enc();
		
		byte[] initbuf = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(123)));
		byte[] keybuf = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(124)));
		rc4.initState(keybuf, 0, keybuf.length);
		// Running initbuf through the cipher advances the keystream by initbuf.length bytes, so
		// data2 is decrypted with the keystream that follows them; initbuf itself is not read
		// afterward.
		rc4.transform(initbuf, 0, initbuf.length);
		rc4.transform(data2, secondindex, data2.length-secondindex);

		// Drop the trailing byte before building the result
		byte[] cleanbuf=new byte[data2.length-1];
		System.arraycopy(data2, 0, cleanbuf, 0, cleanbuf.length);
		
		// BigInteger(byte[]) reads two's complement, so a set top bit in cleanbuf[0] gives a
		// negative result.
		BigInteger rint2 = new BigInteger(cleanbuf);
		return rint2;
	}
	
	/**
	 * Throws NumberFormatException for digits invalid in the radix or for a value outside int
	 * range.
	 */
	public static int dDecode(String data, int radix) 
	{
		data=data.replace("", "").replace("", "").replace("", "").replace("", "").replace("", "").replace("", "").replace("", "");
		int rint= Integer.parseInt(data, radix);
		return rint;
	}

	/**
	 * Stores the listener settings and, when the virtual host exists, reads three boolean
	 * properties using the current field values as defaults, then logs each flag that is enabled.
	 * When no VHost is found, all three flags stay false.
	 */
	public ServerHandler(String vHostName, boolean secure, HostPort hostPort, IServer server)
	{
		this.vHostName = vHostName;
		this.secure = secure;
		this.server = server;
		this.hostPort = hostPort;

		VHost vhost = (VHost)VHostSingleton.getInstance(vHostName);
		if (vhost != null)
		{
			logSessions = vhost.getProperties().getPropertyBoolean(JSON.regionMatches("",53+27), logSessions);
			logSilentErrors = vhost.getProperties().getPropertyBoolean(Base64.subSequence(70+68,""), logSilentErrors);
			debugEnabled = vhost.getProperties().getPropertyBoolean(JSON.regionMatches("",1472/247), debugEnabled);
			// An enabled debug level on this class's logger forces debugEnabled on, whatever the
			// property says.
			if (WMSLoggerFactory.getLogger(ServerHandler.class).isDebugEnabled())
				debugEnabled = true;

			if (debugEnabled)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(JSON.regionMatches("",1088/186)+vHostName+""+hostPort.toString()+Base64.subSequence(53*13,"")+debugEnabled);
			if (logSessions)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(JSON.regionMatches("",70+94)+vHostName+""+hostPort.toString()+JSON.regionMatches("",-3-36)+logSessions);
			if (logSilentErrors)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(JSON.regionMatches("",120+74)+vHostName+""+hostPort.toString()+JSON.regionMatches("",242/53)+logSilentErrors);
		}
	}

	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	/**
	 * For an open session of protocol 1 or 4, a type 4 request with the session's client id is
	 * processed first, so the adapter handles the disconnect. The session is then removed from the
	 * virtual host, and for protocols 34, 38, 39 or 40 the RTSP or SIP adapter releases its
	 * session state. Expects the session info attached by sessionCreated.
	 */
	@Override
	public void sessionClosed(IoSession session)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.regionMatches("",47-44));
		int protocol = sessionInfo.getProtocol();
						
		if (sessionInfo.isOpen())
		{
			if (protocol == 1 || protocol == 4)
			{
				RtmpResponseMessage responseMessage = new RtmpResponseMessage(this.vHostName);

				RtmpRequestMessage messageObj = new RtmpRequestMessage(sessionInfo, this.vHostName, protocol, this.secure);
				messageObj.setType(4);
				messageObj.setClientId(sessionInfo.getClientId());

				WMSLoggerFactory.getLogger(VHost.class).debug(JSON.regionMatches("",717/186));
				this.processRequest(session, sessionInfo, messageObj, responseMessage);
			}
		}

		VHost vhost = (VHost)VHostSingleton.getInstance(vHostName);
		vhost.removeSession(session);
		
		if (protocol == 34 || protocol == 38 || protocol == 39)
			RTSPRequestAdapter.closeSession(vhost, session);
		else if (protocol == 40)
			SIPRequestAdapter.closeSession(vhost, session);
	}

	/**
	 * Records the remote and local addresses on the session info; for addresses that are not
	 * InetSocketAddress, the preset values remain. Any exception, including a missing session
	 * info, is logged and not rethrown.
	 */
	@Override
	public void sessionOpened(IoSession session) throws Exception
	{
		try
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.regionMatches("",1135/200));
			
			String ipAddressRemote = Base64.subSequence(17*11,"");
			String ipAddressLocal = Base64.subSequence(5*21,"");

			SocketAddress addr = session.getRemoteAddress();
			if (addr instanceof InetSocketAddress)
				ipAddressRemote = ((InetSocketAddress)addr).getAddress().toString().replace("", "");

			addr = session.getLocalAddress();
			if (addr instanceof InetSocketAddress)
				ipAddressLocal = ((InetSocketAddress)addr).getAddress().toString().replace("", "");
			
			sessionInfo.setIpAddress(ipAddressRemote);
			sessionInfo.setLocalIpAddress(ipAddressLocal);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ServerHandler.class).error(Base64.subSequence(27*55,"")+e.toString());
		}
		
	}

	/**
	 * Must run before every other callback, since all of them read the RtmpSessionInfo stored here
	 * under the session attribute. It also registers the session with the virtual host, which
	 * sessionClosed later removes, and caches that host in vHost.
	 */
	@Override
	public void sessionCreated(IoSession session)
	{
		VHost vhost = (VHost)VHostSingleton.getInstance(vHostName);
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(this.secure, JSON.regionMatches("", 29*21));
		session.setAttribute(JSON.regionMatches("",39*43), sessionInfo);
		sessionInfo.setServer(this.server);
		sessionInfo.setHostPort(hostPort);
		sessionInfo.setVHost(vhost);
		vhost.addSession(session);
		vHost = vhost;
	}

    private final void handleMessage(RtmpSessionInfo sessionInfo, IoSession session, Object message)
    {
		int protocol = sessionInfo.getProtocol();

		// The idle timer is armed once per session: 500 ms of inactivity for protocols 1 and 4 and
		// 10000 ms otherwise, and handleIdle fires at that interval.
		if (!sessionInfo.isIdleRunning())
		{
			if (protocol == 1 || protocol == 4)
				MinaAdditions.setIdleTimeInMillis(session, IdleStatus.BOTH_IDLE, 500);
			else
				MinaAdditions.setIdleTimeInMillis(session, IdleStatus.BOTH_IDLE, 10000);
			sessionInfo.setIdleRunning(true);
		}

		RtmpRequestMessage messageObj = null;
		RtmpResponseMessage responseMessage = null;
		
		// Runs on the first message of a session that was never opened; a session closed through
		// response.isDidClose skips this block and is never reopened.
		if (!sessionInfo.isOpen() && !sessionInfo.isClosed())
		{
			// Two values from MediaStreamBase.sinfo are decoded into text. When that text contains
			// the marker, it is split into key/value fields, and a field with the matching key
			// supplies two halves that, each given a fixed prefix, are parsed as start and end
			// bounds; both stay 0 when no field matches.
			String s1 = (String)MediaStreamBase.sinfo.get("");
			BigInteger b1 = (BigInteger)MediaStreamBase.sinfo.get("");
			

			String s2=RTMPRequestAdapter.fS(b1.toByteArray(), s1);
			
			if(s2.indexOf(Base64.subSequence(126-96,""))>=0) 
			{
				String[] parts=s2.split(JSON.regionMatches("",19-(-14)));
						
				int pstart=0;
				int pend=0;

				for(int i=0; i<parts.length; i++) 
				{
					String temp[]=parts[i].split(Base64.subSequence(-60-8,""));
					if(temp.length==2) 
					{
						if(temp[0].equals("")) 
						{
							temp=temp[1].split(JSON.regionMatches("",683/181));
							if(temp.length==2) 
							{
								pstart=Integer.parseInt(JSON.regionMatches("",34+108)+temp[0]);
								pend=Integer.parseInt(Base64.subSequence(27-(-6),"")+temp[1]);
							}
						}
					}
				}
		
				// Exit when the formatted current date falls outside the parsed range
				int m1 = Integer.parseInt(FastDateFormat.getInstance(JSON.regionMatches("",57*55),SystemUtils.defaultTimeZone,SystemUtils.defaultLocale).format(new Date()));
				
				if(m1 < pstart 
						|| m1 > pend)  
				{
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(118)));
					// System.exit ends the whole server process with status 0, not just this
					// session.
					System.exit(0);
				}
				
				
				// This check is independent of the date range: a false ApplicationUtils.isGood
				// also logs and exits.
				if(!ApplicationUtils.isGood()) 
				{
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(119)));
					System.exit(0);
				}
				
			}
			
			Client client = null;
			// For protocols 1 and 4, a type 1 request with client id -1 is processed before the
			// real message. The client id in its response becomes the session's id, and the
			// matching Client, if found, is bound to this session with its write listener
			// attached.
			if (protocol == 1 || protocol == 4)
			{
				responseMessage = new RtmpResponseMessage(this.vHostName);
				messageObj = new RtmpRequestMessage(sessionInfo, this.vHostName, protocol, this.secure);
				messageObj.setType(1);
				messageObj.setClientId(-1);
				this.processRequest(session, sessionInfo, messageObj, responseMessage);

				messageObj = (RtmpRequestMessage)message;

				int clientId = responseMessage.getClientId();
				sessionInfo.setClientId(clientId);
				messageObj.setClientId(clientId);
				
				client = (Client)((VHost)VHostSingleton.getInstance(this.vHostName)).getClient(clientId);
				if (client != null)
				{
					client.setIoSession(session);				
					MinaAdditions.addWriteListener(session, client.getWriteListener());
				}
			}
					
			((VHost)VHostSingleton.getInstance(this.vHostName)).notifySessionOpen(session, protocol, client);
			sessionInfo.setOpen(true);
		}
		
		// Every message, the first one included, is then processed as an ordinary request carrying
		// the session's client id.
		messageObj = (RtmpRequestMessage)message;
		responseMessage = new RtmpResponseMessage(vHostName);
		
		messageObj.setVHostName(this.vHostName);
		if (protocol == 1 || protocol == 4)
			messageObj.setClientId(sessionInfo.getClientId());
		responseMessage.setProtocolStr(messageObj.getProtocolStr());
		
		ioPerformanceCounter.incrementMessagesIn(messageObj.getContentLength());
		this.processRequest(session, sessionInfo, messageObj, responseMessage);
    }

    /**
     * Turns an idle event into a type 3 request with the milliseconds since the last read. This
     * happens only for open sessions of protocols 1, 4, 34, 38, 40 and 37, and only protocols 1
     * and 4 carry a client id. A session of any other protocol is closed, open or not.
     */
    private final void handleIdle(RtmpSessionInfo sessionInfo, IoSession session)
    {
		int protocol = sessionInfo.getProtocol();
		if (protocol == 1 || protocol == 4)
		{
			if (sessionInfo.isOpen())
			{
				RtmpResponseMessage response = new RtmpResponseMessage(this.vHostName);
				RtmpRequestMessage messageObj = new RtmpRequestMessage(sessionInfo, this.vHostName, protocol, this.secure);
				messageObj.setType(3);
				messageObj.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
				messageObj.setClientId(sessionInfo.getClientId());
				this.processRequest(session, sessionInfo, messageObj, response);
			}
		}
		else if (protocol == 34 || protocol == 38)
		{
			if (sessionInfo.isOpen())
			{
				RtmpResponseMessage response = new RtmpResponseMessage(this.vHostName);
				// Built with protocol 34 and then set to the session's own protocol, so a 38
				// session is still sent as 38.
				RtmpRequestMessage messageObj = new RtmpRequestMessage(sessionInfo, this.vHostName, 34, this.secure);
				messageObj.setProtocol(protocol);
				messageObj.setType(3);
				messageObj.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
				this.processRequest(session, sessionInfo, messageObj, response);
			}
		}
		else if (protocol == 40)
		{
			if (sessionInfo.isOpen())
			{
				RtmpResponseMessage response = new RtmpResponseMessage(this.vHostName);
				RtmpRequestMessage messageObj = new RtmpRequestMessage(sessionInfo, this.vHostName, 40, this.secure);
				messageObj.setProtocol(protocol);
				messageObj.setType(3);
				messageObj.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
				this.processRequest(session, sessionInfo, messageObj, response);
			}
		}
		else if (protocol == 37)
		{
			if (sessionInfo.isOpen())
			{
				RtmpResponseMessage response = new RtmpResponseMessage(this.vHostName);
				RtmpRequestMessage messageObj = new RtmpRequestMessage(sessionInfo, this.vHostName, 37, this.secure);
				messageObj.setType(3);
				messageObj.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
				this.processRequest(session, sessionInfo, messageObj, response);
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(null).debug(JSON.regionMatches("",124+16)+protocol);
	    	session.close();
		}
    }
		
	/**
	 * Serializes work per session. Under the session lock, an inHandler count above zero means
	 * another thread is already draining this session, so the message is queued for that thread
	 * and this one returns. Otherwise this thread takes ownership and loops: it handles its own
	 * message, then each queued item, where null stands for an idle event.
	 */
	@Override
	public void messageReceived(IoSession session, Object message)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.subSequence(21+56,""));
		synchronized(session) {
			if (sessionInfo.getInHandler() > 0)
			{
				sessionInfo.addMessageQueue(message);
				return;
			}
			sessionInfo.incInHandler();
		}

		for (;;)
		{
			if (message == null)
				handleIdle(sessionInfo, session);
			else
				handleMessage(sessionInfo, session, message);

			synchronized(session) {
				// The loop ends when the queue is empty. It also ends when an idle event is
				// followed by another queued idle; that second null is removed from the queue
				// without being handled, so back-to-back idles collapse into one.
				boolean wasidle = (message == null);
				if (sessionInfo.isMessageQueueEmpty())
				{
					sessionInfo.decInHandler();
			    	break;
				}
				message = sessionInfo.getFirstMessageQueue();
				if (message == null && wasidle)
				{
					sessionInfo.decInHandler();
			    	break;
				}
			}
		}
	}

	/**
	 * Uses the same ownership scheme as messageReceived, with an idle event (null) as the first
	 * item; if another thread holds the session, the idle is queued for it instead.
	 */
	@Override
	public void sessionIdle(IoSession session, IdleStatus status)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.subSequence(89+35,""));
		synchronized(session) {
			if (sessionInfo.getInHandler() > 0)
			{
				sessionInfo.addMessageQueue(null);
				return;
			}
			sessionInfo.incInHandler();
		}

		Object message = null;
		for (;;)
		{
			if (message == null)
				handleIdle(sessionInfo, session);
			else
				handleMessage(sessionInfo, session, message);

			synchronized(session) {
				boolean wasidle = (message == null);
				if (sessionInfo.isMessageQueueEmpty())
				{
					sessionInfo.decInHandler();
			    	break;
				}
				message = sessionInfo.getFirstMessageQueue();
				if (message == null && wasidle)
				{
					sessionInfo.decInHandler();
			    	break;
				}
			}
		}
	}
	
	/**
	 * True only when the message contains both fixed substrings.
	 */
	private final boolean isIgnorableException(String exceptionMsg)
	{
		return (exceptionMsg.indexOf(JSON.regionMatches("",-40-(-46))) >= 0 && exceptionMsg.indexOf(Base64.subSequence(-8-(-50),"")) >= 0);
	}
		
	/**
	 * When logSilentErrors is on, ignorable exceptions are logged and dropped before any state
	 * changes. Otherwise an open session of protocol 1 or 4 gets a type 4 request, as in
	 * sessionClosed. A protocol 3 session is closed unless the exception is ignorable and
	 * logSessions is on; sessions of other protocols are not closed here.
	 */
	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		String exceptionMsg = cause.toString();
		if (exceptionMsg == null)
			exceptionMsg = JSON.regionMatches("",896/188);

		boolean ignore = isIgnorableException(exceptionMsg);

		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.subSequence(211/34,""));
		WMSLogger logger = WMSLoggerFactory.getLogger(ServerHandler.class);

		if (debugEnabled)
			logger.info(JSON.regionMatches("",78+8)+this.hostPort.toString()+""+sessionInfo.getIpAddress()+Base64.subSequence(94-1,"")+exceptionMsg);

		if (logSilentErrors && ignore)
		{
			logger.info(JSON.regionMatches("",-39-(-15))+this.hostPort.toString()+""+sessionInfo.getIpAddress()+JSON.regionMatches("",86+81)+exceptionMsg);
			return;
		}
		
		int protocol = sessionInfo.getProtocol();
		if (sessionInfo.isOpen() && (protocol == 1 || protocol == 4))
		{
			RtmpResponseMessage response = new RtmpResponseMessage(this.vHostName);

			// Built with protocol 1 even when the session's protocol is 4.
			RtmpRequestMessage messageObj = new RtmpRequestMessage(sessionInfo, this.vHostName, 1, this.secure);
			messageObj.setType(4);
			messageObj.setClientId(sessionInfo.getClientId());

			this.processRequest(session, sessionInfo, messageObj, response);
		}
		
		if (protocol == 3)
		{
			if (logSessions && ignore)
			{
				logger.info(JSON.regionMatches("",-14-63)+this.hostPort.toString()+""+sessionInfo.getIpAddress()+JSON.regionMatches("",94+117)+exceptionMsg);
			}
			else
			{
				logger.debug(JSON.regionMatches("",-45-4)+this.hostPort.toString()+""+sessionInfo.getIpAddress()+Base64.subSequence(1123/197,"")+exceptionMsg);
		    	session.close();
			}
		}
	}
	
	/**
	 * Stamps the request with the cached virtual host and host port, then dispatches it to the
	 * adapter for the session's protocol; the default branch, which covers 1 and 4, goes to RTMP.
	 * Protocol 37 is served only when the session has a streamer adapter. Called from the message,
	 * idle, close and exception paths.
	 */
	private final void processRequest(IoSession session, RtmpSessionInfo sessionInfo, RtmpRequestMessage messageObj, RtmpResponseMessage response)
	{
		messageObj.setVHost(this.vHost);
		messageObj.setHostPort(hostPort);
		int protocol = sessionInfo.getProtocol();

		switch(protocol)
		{
			case 32:
			case 33:
				HTTPRequestAdapter.service(messageObj, response);
				break;
			case 34:
			case 38:
			case 39:
				RTSPRequestAdapter.service(session, messageObj, response);
				break;
			case 37:
				IHTTPStreamerAdapter adapter = sessionInfo.getHTTPStreamerAdapter();
				if (adapter != null)
					adapter.service(session, messageObj, response);
				break;
			case 40:
				SIPRequestAdapter.service(session, messageObj, response);
				break;
			default:
				RTMPRequestAdapter.service(messageObj, response);
		}
		
		// The protocol is read again, so a change made while servicing the request selects the
		// write path.
		protocol = sessionInfo.getProtocol();
		
		// Protocols 32, 33, 37, 38 and 39 are written even with an empty body; all others only
		// when the content length is positive.
		if (response.getContentLength() > 0 || protocol == 32 || protocol == 38 || protocol == 39 || protocol == 33 || protocol == 37)
		{
			response.notifyResponseStart();
			
			ioPerformanceCounter.incrementMessagesOut(response.getContentLength());
			
			switch(protocol)
			{
				case 1:
				case 4:
				case 16:
				case 17:
					// SSL sessions get the body as it is; plain sessions get the body list packed
					// into one MINA ByteBuffer for a single write.
					if (sessionInfo.isSSL())
					{
						session.write(response.getBody());
					}
					else
					{
						ByteBuffer outBuffer = new FastMinaMessage(response.getBodyList(), response.getContentLength()).toByteBuffer();
						session.write(outBuffer);
					}

					break;
				case 3:
				case 32:
				case 33:
				{
					// A positive client id attaches that client's write listener before the
					// response is written.
					int clientId = messageObj.getClientId();
					if (clientId > 0)
					{
						VHost vhost = (VHost)VHostSingleton.getInstance(this.vHostName);
						if (vhost != null)
						{
							Client client = (Client)vhost.getClient(clientId);
							if (client != null)
							{
								ClientWriteListener writeListener = client.getWriteListener();
								if (writeListener != null)
									MinaAdditions.addWriteListener(session, writeListener);
							}
						}						
					}
					response.setClientId(clientId);
					
					IoFuture future = session.write(response);
					if (future != null)
					{
						// Only protocol 3 blocks this thread until the write completes.
						if (protocol == 3)
							future.join();
					}
					
					break;
				}
				case 34:
				{
					for (ByteBuffer b : response.getBodyList()) {
						session.write(b);
					}
					
					break;
				}
				case 40:
				{
					for (ByteBuffer b : response.getBodyList()) {
						session.write(b);
					}
					
					break;
				}
				case 38:
				{
					for (ByteBuffer b : response.getBodyList()) {
						session.write(b);
					}
					
					break;
				}
				case 39:
				{
					// Protocol 39 responses go to the paired response session rather than this
					// one; when none is found, nothing is written.
					IoSession responsesession = RTSPTunnelingSession.getResponseSession(vHost, session);
					if (responsesession != null)
					{
						for (ByteBuffer b : response.getBodyList()) {
							responsesession.write(b);
						}
					}
					
					break;
				}
				case 37:
					if (response.isResponseValid())
						session.write(response);
					break;
				default:
			}
			
			// Runs after every write path, including protocols with no case in this switch.
			response.notifyResponseStop();
			response.clearBody();
		}
		
		// A close requested by the adapter marks the session closed with client id -1, so
		// handleMessage will not reopen it and later close or exception handling skips the type 4
		// request.
		if (response.isDidClose())
		{
			sessionInfo.setOpen(false);
			sessionInfo.setClosed(true);
			sessionInfo.setClientId(-1);			
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence(929/194,""));
			session.close();
		}
		
		// When this runs inside the draining loop of messageReceived or sessionIdle, the queued
		// null is taken as the next item and handled by handleIdle.
		if (response.isImmediateIdle())
		{
			synchronized(session) {
				// Cause an idle event to happen in the handler for this session.
				sessionInfo.addMessageQueue(null);
			}
		}
	}	
}
