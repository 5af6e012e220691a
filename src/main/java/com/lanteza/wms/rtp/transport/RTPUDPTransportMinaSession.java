/*
 * Adapts a MINA IoSession to IUDPTransportSession so callers can send a byte range and have it
 * counted on the owning RTPUDPHandler. init must be called first, since without a session write
 * sends nothing.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.BroadcastIoSession;

public class RTPUDPTransportMinaSession implements IUDPTransportSession
{
	public IoSession session = null;
	public RTPUDPHandler udpHandler = null;
	
	public RTPUDPTransportMinaSession()
	{
		
	}
	
	public void init(IoSession session,RTPUDPHandler udpHandler)
	{
		this.session = session;
		this.udpHandler = udpHandler;
	}
	
	@Override
  public void write(byte[] buffer,int off, int len, SocketAddress recipientAddress)
  {
		try
    {
      if (session != null)
      {
      	// A recipient is used only on a BroadcastIoSession; otherwise the data goes to the
      	// session's own remote address and the recipient is ignored.
      	if (recipientAddress != null && 
      			session instanceof BroadcastIoSession)
      		((BroadcastIoSession)session).write(ByteBuffer.wrap(buffer, off, len), recipientAddress);
      	else
      		session.write(ByteBuffer.wrap(buffer, off, len));
      	
      	// Counted only after write returns without throwing; a failed write is logged and not
      	// counted.
      	if (udpHandler != null)
      		udpHandler.incSentPacketCount();
      }
    }
    catch (Exception e)
    {
    	WMSLoggerFactory.getLogger(RTPUDPTransportMinaSession.class).error(Base64.subSequence(34 - -34, "")+e.toString());
    }
  }

}
