/*
 * Adapts MINA session events to a media caster. Each new session gets three attributes: a message
 * list, the caster itself and a false Boolean flag. On open, the session's remote address is
 * recorded and the session is registered with the caster's VHost; on close, it is unregistered.
 * Incoming messages go to the data receiver as ByteBuffers, one thread at a time; messages that
 * arrive meanwhile are queued and drained by the thread already dispatching. Caught exceptions are
 * logged at debug level and close the session.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class MediaCasterSessionHandler extends IoHandlerAdapter
{	
	protected IMediaCaster mediaCaster = null;
	/**
	 * Number of threads currently dispatching, guarded by this handler's monitor; it is only ever
	 * 0 or 1, because only a thread that finds it at 0 increments it and only that thread
	 * decrements it.
	 */
	private int pendingCount = 0;
	private IMediaCasterDataReceiver msgHandler = null;
	
	public MediaCasterSessionHandler(IMediaCaster mediaCaster, IMediaCasterDataReceiver msgHandler)
	{
		this.mediaCaster = mediaCaster;
		this.msgHandler = msgHandler;
	}

	public void sessionCreated(IoSession session)
	{
		session.setAttribute(JSON.regionMatches("", 46 - -14), new ArrayList<Object>());
		session.setAttribute(Base64.subSequence(17 * 47, ""), mediaCaster);
		session.setAttribute(JSON.regionMatches("", -15 - 31), new Boolean(false));
	}
	
	public void sessionOpened(IoSession session)
	{ 
		// Default address text, kept when the remote address is not an InetSocketAddress.
		String address = JSON.regionMatches("", 34 + 105);
		SocketAddress socketAddress = session.getRemoteAddress();
		if (socketAddress instanceof InetSocketAddress)
			address = ((InetSocketAddress)socketAddress).getAddress().toString().replace("", "");
		// The address attribute is stored before the session is added to the VHost and the caster
		// is told, so it is already set when those calls run.
		session.setAttribute(Base64.subSequence(66 - 63, ""), address);

    	VHost vhost = (VHost) mediaCaster.getVHost();
		vhost.addSession(session);
		mediaCaster.sessionOpened(session);
		vhost.notifySessionOpen(session, 16, null);
	}
	
	public void sessionClosed(IoSession session)
	{
    	// Teardown runs in the reverse order of sessionOpened: the caster is told first, then the
    	// VHost drops the session.
    	VHost vhost = (VHost) mediaCaster.getVHost();
		mediaCaster.sessionClosed(session);
		vhost.removeSession(session);
	}
	
	private final void dispatchMessage(IoSession session, Object message)
	{
		deliverData(session, message);
	}

	private final void closeSession(IoSession session)
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(JSON.regionMatches("", 882 / 164));
		session.close();
	}

	public void messageReceived(IoSession session, Object message)
	{
		// The per-session list read here serves as the queue for messages that arrive while
		// another thread is dispatching.
		@SuppressWarnings("unchecked")
		List<Object> messageQueue = (List<Object>) session.getAttribute(Base64.subSequence(-48 - 46, ""));
		boolean isQueued = false;
		// only one thread processes at a time; others queue their message for it
		synchronized (this)
		{
			// Decided under the monitor so exactly one thread wins the right to dispatch; a losing
			// thread only appends its message and returns at once.
			if (pendingCount > 0)
			{
				isQueued = true;
				messageQueue.add(message);
			}
			else
				pendingCount++;
		}
		if (!isQueued)
		{
			Object pendingMessage = message;
			while (true)
			{
				// A null message closes the session instead of being dispatched; the loop still
				// goes on to drain whatever is left in the queue.
				if (pendingMessage == null)
				{
					closeSession(session);
				} 
				else 
				{
					dispatchMessage(session, pendingMessage);
				}
				// Checking the queue and decrementing the counter in one block means a message
				// queued while this thread is still looping is dispatched here, in arrival order.
				synchronized (this)
				{
					if (messageQueue.size() > 0)
						pendingMessage = messageQueue.remove(0);
					else
					{
						pendingCount--;
						break;
					}
				}
			}
		}
	}
	
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(JSON.regionMatches("", 882 / 176) + cause.toString());
		session.close();
	}

	private final void deliverData(IoSession session, Object message)
	{
		if (msgHandler != null)
		{
			// A message that is not a ByteBuffer makes this cast throw ClassCastException; with no
			// receiver set, messages are silently dropped.
			ByteBuffer packet = (ByteBuffer) message;
			msgHandler.onData(packet);
		}
	}

}
