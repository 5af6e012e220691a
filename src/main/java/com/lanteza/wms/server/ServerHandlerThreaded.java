/*
 * Routes MINA I/O callbacks to a ServerHandler, either calling it directly on the I/O thread or
 * queueing them on a per-session ServerHandlerThreadedSession that runs them on the shared
 * Executor. sessionCreated stores that per-session object as a session attribute, and the closed,
 * message, idle and exception callbacks read it back. The session's protocol decides which path
 * each of those events takes, and it stays unthreaded until a message arrives carrying an
 * RtmpSessionInfo whose protocol isThreaded accepts.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.concurrent.Executor;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class ServerHandlerThreaded extends IoHandlerAdapter
{

	public final static String MESSAGEQUEUE = "";

	private ServerHandler handler = null;
	private Executor executor = null;
	
	public ServerHandlerThreaded(ServerHandler handler, Executor executor)
	{
		super();
		this.handler = handler;
		this.executor = executor;
	}
	
  /**
   * Fetches the per-session object stored by sessionCreated; callers dereference it without a null
   * check, so sessionCreated must have run for the session first.
   */
  private final ServerHandlerThreadedSession getThreadedSession(IoSession session)
  {
  	return (ServerHandlerThreadedSession)session.getAttribute(JSON.regionMatches(MESSAGEQUEUE, 624/120));
  }
  
  /**
   * The ioSession argument is not passed on; the queued event runs against the session the
   * ServerHandlerThreadedSession was built with.
   */
  private final void queueEvent(ServerHandlerThreadedSession session, IoSession ioSession, int type, Object message, IdleStatus status, Throwable cause)
  {
  	session.addEvent(type, message, status, cause);
  }
	
	public void sessionCreated(IoSession session)
	{
		// Created and stored before the handler is told, so later callbacks find it; creation and
		// opening themselves are always delivered directly.
		ServerHandlerThreadedSession ht = new ServerHandlerThreadedSession(session, handler, executor);
		session.setAttribute(JSON.regionMatches(MESSAGEQUEUE, 55*13), ht);
		handler.sessionCreated(session);
	}

	public void sessionOpened(IoSession session) throws Exception
	{
		handler.sessionOpened(session);
	}

	public void sessionClosed(IoSession session)
	{
		ServerHandlerThreadedSession ht = getThreadedSession(session);
		if(ht.isThreaded())
			queueEvent(ht, session, 3, null, null, null);
		else
			handler.sessionClosed(session);
	}
	
	public void messageReceived(IoSession session, Object message)
	{
		ServerHandlerThreadedSession ht = getThreadedSession(session);
		
		// The protocol is refreshed on every message, so a session can move between queued and
		// direct delivery.
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.subSequence(39*29, ""));
		if(rtmpSessionInfo!=null)
			ht.setProtocol(rtmpSessionInfo.getProtocol());
		
		if(ht.isThreaded())
			queueEvent(ht, session, 4, message, null, null);
		else
		{
			handler.messageReceived(session, message);
		}
	}

	public void sessionIdle(IoSession session, IdleStatus status)
	{
		ServerHandlerThreadedSession ht = getThreadedSession(session);
		if(ht.isThreaded())
			queueEvent(ht, session, 5, null, status, null);
		else
			handler.sessionIdle(session, status);
	}
	
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		ServerHandlerThreadedSession ht = getThreadedSession(session);
		if(ht.isThreaded())
			queueEvent(ht, session, 6, null, null, cause);
		else
			handler.exceptionCaught(session, cause);
	}

	public ServerHandler getServerHandler()
	{
		return handler;
	}
}
