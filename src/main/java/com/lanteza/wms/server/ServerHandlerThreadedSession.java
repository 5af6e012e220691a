/*
 * Runs one session's handler events on an Executor one at a time, in arrival order, off the I/O
 * thread. addEvent appends under lock and submits this object only when no run is pending. run
 * drains the queue and clears that flag under the same lock once the queue is empty, so an event
 * added meanwhile is either polled by the running loop or triggers a new submission.
 */
package com.lanteza.wms.server;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.LinkedList;
import java.util.concurrent.Executor;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

public class ServerHandlerThreadedSession implements Runnable
{

	private IoSession session = null;
	private ServerHandler handler = null;
	private Executor executor = null;
	private boolean scheduled = false;
	private Object lock = new Object();

	private int protocol = 0;
	public boolean isThreaded()
	{
		// Only these four protocol codes get queued delivery; 0, the initial value, means no
		// protocol has been set.
		return protocol == 1 || protocol == 4 || protocol == 16 || protocol == 17;
	}
	public boolean isProtocolUnknown()
	{
		return (protocol == 0);
	}
	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}
	
	private LinkedList<ServerHandlerEvent> events = new LinkedList<ServerHandlerEvent>();
	
	public ServerHandlerThreadedSession(IoSession session, ServerHandler handler, Executor executor)
	{
		super();
		this.session = session;
		this.handler = handler;
		this.executor = executor;
	}
	
	public void addEvent(int type, Object message, IdleStatus status, Throwable cause)
	{
		synchronized(lock)
		{
			boolean discardEvent = false;
			
			// an idle event right after another queued idle event is dropped
			if(type == 5)
			{
				if(events.size()>0)
				{
					ServerHandlerEvent lastEvent = events.getLast();
					if(lastEvent.getType()==5)
						discardEvent = true;
				}
			}
			
			if(!discardEvent)
			{
				ServerHandlerEvent event = new ServerHandlerEvent(type, message, status, cause);
				events.add(event);
				if(!scheduled)
				{
					scheduled = true;
					// The scheduled flag keeps at most one run of this session on the executor,
					// which keeps its events in order.
					executor.execute(this);
				}
			}
		}
	}

	public void run()
	{
		while(true)
		{
			ServerHandlerEvent event = null;
			synchronized(lock)
			{
				// The handler is called outside the lock, so addEvent is not blocked while an
				// event runs.
				event = events.poll();
				if(event == null)
				{
					scheduled = false;
					return;
				}
			}
			
			try
			{
				switch(event.getType())
				{
				case 1:
					handler.sessionCreated(session);
					break;
				case 2:
					handler.sessionOpened(session);
					break;
				case 3:
					handler.sessionClosed(session);
					break;
				case 5:
					handler.sessionIdle(session, event.getStatus());
					break;
				case 6:
					handler.exceptionCaught(session, event.getCause());
					break;
				case 4:
					handler.messageReceived(session, event.getMessage());
					break;
				}
			}
			catch(Exception e)
			{
				// A handler call that throws an Exception is logged at debug level and the loop
				// moves on to the next event.
				WMSLoggerFactory.getLogger(ServerHandlerThreadedSession.class).debug(JSON.regionMatches("",-17-(-23)) + e.toString());
			}
		}
	}

}
