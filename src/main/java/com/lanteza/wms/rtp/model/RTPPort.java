/*
 * Represents one UDP endpoint of an RTP track, holding its in and out addresses and ports, binding
 * them through the stream's UDP transport and carrying traffic both ways. bind gets the transport
 * from the track's stream, configures it from the virtual host and the application properties, and
 * registers this object as the handler. The transport then reports sessionOpened and
 * sessionClosed, which set or clear the session that sendResponse writes to. Incoming datagrams
 * reach handleMessage and are passed on as byte ranges to the current IRTPMessageHandler. setTrack
 * must come before bind or getUDPTransport, since both dereference the track.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMinaSession;
import com.lanteza.wms.transport.udp.IUDPTransportOutgoingConnection;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;

public class RTPPort implements IUDPMessageHandler
{
	private RTPTrack track = null;
	private String inIpAddress = Base64.subSequence(478/93, "");
	private String outIpAddress = Base64.subSequence(37*35, "");
	private int inPort = -1;
	private int outPort = -1;
	private IRTPMessageHandler handler = null;
	private boolean inMulticast = false;
	private boolean outMulticast = false;
	/**
	 * Chooses which UDP transport the stream hands back in getUDPTransport; it is independent of
	 * inMulticast and outMulticast, which are derived from the addresses.
	 */
	private boolean multicast = false;
	private int ttl = 63;
	private int addressCount = 1;
	/**
	 * Non-null only while bound; unbind uses it as the key to release the binding.
	 */
	private InetSocketAddress boundAddress = null;
	private IUDPTransportSession session = null;
	private IUDPTransportOutgoingConnection outgoingConnection = null;
	/**
	 * Decided on the first sendResponse that finds an open session; once it is 1 or -1, nothing in
	 * this class changes it again.
	 */
	private int interleaveMode = 0; // 0 = new, 1 = interleaved, -1 = UDP
	/**
	 * Overwritten from the stream on every bind, so a value set through setBlockUDPOut lasts only
	 * until the next bind.
	 */
	private boolean blockUDPOut = false;
	
	public RTPPort(String inIpAddress, int inPort, String outIpAddress, int outPort, boolean multicast)
	{
		this.inIpAddress = inIpAddress;
		this.inPort = inPort;
		this.outIpAddress = outIpAddress;
		this.outPort = outPort;
		this.multicast = multicast;
		
		// Computed once from the constructor arguments; the addresses cannot change afterwards, so
		// these flags stay valid.
		inMulticast = NetworkUtils.isAddressMulticast(this.inIpAddress);
		outMulticast = NetworkUtils.isAddressMulticast(this.outIpAddress);
	}
	
	public RTPTrack getTrack()
	{
		return track;
	}
	
	public void setTrack(RTPTrack track)
	{
		this.track = track;
	}
	
	public IUDPTransport getUDPTransport()
	{
		return this.track.getRTPStream().getUDPTransport(multicast);
	}
	
	public String getInIpAddress()
	{
		return inIpAddress;
	}
	
	public String getOutIpAddress()
	{
		return outIpAddress;
	}
	
	public int getInPort()
	{
		return inPort;
	}
	
	public int getOutPort()
	{
		return outPort;
	}
	
	/**
	 * Rebinds cleanly by unbinding first. Any exception is logged and swallowed, and because
	 * unbind clears boundAddress, the port is left unbound after a failure without the caller
	 * being told.
	 */
	public void bind(int maxAddressCount)
	{
		try
		{
			if (boundAddress != null)
				unbind();
			IUDPTransport iUDPTransport = getUDPTransport();
			IVHost vhost = track.getVHost();
			iUDPTransport.setRTPContext(vhost.getRTPContext());
			iUDPTransport.setTimeToLive(ttl);
			InetAddress addr = null;
			// A lookup or resolution failure is only a warning: addr stays null, as it also does
			// when there is no application instance or the property is absent, and null is then
			// passed to the transport.
			try { 
				IApplicationInstance app = track.getRTPStream().getAppInstance();
				if (app != null)
				{
					String localOutgoingMulticastAddressStr = app.getRTPProperties().getPropertyStr(JSON.regionMatches("", 11 - -38), null);
					if (localOutgoingMulticastAddressStr != null)
						addr = InetAddress.getByName(localOutgoingMulticastAddressStr);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).warn(Base64.subSequence(34 - 11, "")+e.toString());
			}
			iUDPTransport.setMulticastInterfaceAddress(addr);
			
			RTPUDPDatagramConfig datagramConfig = null;
			// A maxAddressCount of exactly 1 selects the incoming datagram config; any other
			// value, such as 2, selects the outgoing one.
			if (maxAddressCount == 1)
			{
				datagramConfig = vhost.getRTPDatagramConfigIncoming();
			}
			else
			{
				datagramConfig = vhost.getRTPDatagramConfigOutgoing();
			}
			
			RTPStream stream = track.getRTPStream();
			if (stream != null)
			{
				blockUDPOut = stream.isBlockUDPOut();
			}
			
			// Passing this registers the port as the transport's handler, which is how
			// sessionOpened, sessionClosed and handleMessage get called.
			boundAddress = iUDPTransport.bind(datagramConfig, this, inIpAddress, inPort, outIpAddress, outPort, maxAddressCount);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.subSequence(124 - 52, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Safe to call when not bound. The finally block clears boundAddress even if the transport's
	 * unbind throws, so a later bind will not try to release the old address again.
	 */
	public void unbind()
	{
		try
		{
			if (boundAddress != null)
				getUDPTransport().unbind(boundAddress);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(JSON.regionMatches("", 51 - 45)+e.toString());
		}
		finally
		{
			boundAddress = null;
		}
	}
	
	public void shutdown()
	{
		unbind();
	}
	
	public synchronized IRTPMessageHandler getHandler()
	{
		return handler;
	}
	
	public synchronized void setHandler(IRTPMessageHandler handler)
	{
		this.handler = handler;
	}
	
	/**
	 * Does nothing when no outgoing connection has been set.
	 */
	public void sendMessage(byte[] buf, int offsetReturn, int sizeReturn)
	{
		try
		{
			if (outgoingConnection != null)
				outgoingConnection.sendMessage(buf, offsetReturn, sizeReturn);
		}
		catch(Exception e)
		{
			
		}
	}
	
	public void sendResponse(byte[] buf)
	{
		sendResponse(buf,0,buf.length,null);
	}

	public void sendResponse(byte[] buf, int offset, int length)
	{
		sendResponse(buf,offset,length,null);
	}
	
	/**
	 * Handle switching between UDP and TCP interleaved transport.
	 */
	public void sendResponse(byte[] buf, int offset, int length, SocketAddress socketAddress)
	{
		// Locks the same monitor as sessionOpened and sessionClosed, so the session cannot be
		// cleared between the null check and the write.
		synchronized(this)
		{
			if (session == null)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).debug(JSON.regionMatches("", -51 - 3));
				return;
			}

			// interleaved: nothing is sent over UDP
			if (interleaveMode > 0)
				return;

			// On the first send, a playing stream that forces RTSP interleaving switches to mode
			// 1, and this and every later call return without writing. Any other stream gets mode
			// -1 for good.
			if (interleaveMode == 0)
			{
				RTPStream rtpStream = track.getRTPStream();
				if (rtpStream.isModePlay() && rtpStream.isForceRTSPInterleaved())
				{
					interleaveMode = 1;
					return;
				}
				interleaveMode = -1;
				if (blockUDPOut)
				{
					WMSLoggerFactory.getLogger(RTPPort.class).info(Base64.subSequence(59*31, ""));
				}
			}

			byte[] writeBuf = buf;
			int writeOffset = offset;
			int writeLength = length;
			SocketAddress writeAddr = socketAddress;
			
			try
			{
				// By this point the mode is -1, so the write happens only when blockUDPOut is
				// false; with blockUDPOut true, every call is skipped and only the first one logs.
				if (!blockUDPOut || interleaveMode >= 0)
					session.write(writeBuf, writeOffset, writeLength, writeAddr);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.subSequence(-25 - 43, "")+e.toString());
			}
		}
	}

	
	/**
	 * Stores the session, and when the stream's managed delivery delay and count are both
	 * positive, copies them as attributes onto the underlying Mina session. For example, a delay
	 * of 0 or a non-Mina session skips this step.
	 */
	public synchronized void sessionOpened(IUDPTransportSession session)
	{
		this.session = session;
		
		if (this.track != null)
		{
			RTPStream stream = this.track.getRTPStream();
			if (stream != null)
			{
				int managedDeliveryDelay = stream.getUDPManagedDeliveryDelay();
				int managedDeliveryCount = stream.getUDPManagedDeliveryCount();
				if (managedDeliveryDelay > 0 && managedDeliveryCount > 0)
				{
					if (session instanceof RTPUDPTransportMinaSession)
					{
						IApplicationInstance appInstance = stream.getAppInstance();
						if (appInstance != null)
						{
							WMSLoggerFactory.getLogger(RTPPort.class).info(Base64.subSequence(1449/225, "")+appInstance.getContextStr()+""+stream.getStreamName()+Base64.subSequence(548/96, "")+managedDeliveryCount+JSON.regionMatches("", 11*21)+managedDeliveryDelay);
							RTPUDPTransportMinaSession mSession = (RTPUDPTransportMinaSession)session;
							mSession.session.setAttribute(JSON.regionMatches("", 47 - -27), new Integer(managedDeliveryDelay));
							mSession.session.setAttribute(Base64.subSequence(25*55, ""), new Integer(managedDeliveryCount));
						}
					}
				}
			}
		}
	}

	/**
	 * Clears the session whatever argument is passed, so later sendResponse calls log and return
	 * until a new session opens.
	 */
	public synchronized void sessionClosed(IUDPTransportSession session)
	{
		this.session = null;
	}
	
	/**
	 * Expects a Mina ByteBuffer and passes its backing array from index 0 up to limit, ignoring
	 * the buffer's position. A wrong message type causes a ClassCastException, which is logged
	 * here.
	 */
	public void handleMessage(SocketAddress remoteAddress, Object message)
	{
		try
		{
			ByteBuffer buf = (ByteBuffer)message;
			if (handler != null)
			{
				byte[] bytes = buf.array();
				handler.handleMessage(remoteAddress, bytes, 0, buf.limit());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(JSON.regionMatches("", 21 * 47)+e.toString());
			e.printStackTrace();
		}
	}

	public boolean isInMulticast()
	{
		return inMulticast;
	}

	public boolean isOutMulticast()
	{
		return outMulticast;
	}

	public boolean isMulticast()
	{
		return multicast;
	}

	public int getTTL()
	{
		return ttl;
	}
	
	public void setTTL(int ttl)
	{
		this.ttl = ttl;
	}

	public int getAddressCount()
	{
		return addressCount;
	}

	public void setAddressCount(int addressCount)
	{
		this.addressCount = addressCount;
	}

	public boolean isBlockUDPOut()
	{
		return blockUDPOut;
	}

	public void setBlockUDPOut(boolean blockUDPOut)
	{
		this.blockUDPOut = blockUDPOut;
	}

}
