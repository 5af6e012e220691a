/*
 * Stand-in for the members that the server's maker added to its copy of MINA's IoSession, IoFilter.WriteRequest
 * and SocketAcceptor (not in the released mina-core 1.0.10), as static calls on stock MINA 1.0.10:
 * millisecond idle times (whole seconds here), write listeners with write request ids and client ids (kept by a
 * filter on the session's chain), the bytes waiting to be written, a socket read buffer size (kept, not applied:
 * stock MINA sizes its read buffer itself) and suspending an acceptor's address (an unbind here).
 */
package org.apache.mina.common.support;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.IoFilterAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketSessionConfig;

public class MinaAdditions
{
	private static final String FILTER_NAME = MinaAdditions.class.getName();

	// write request -> its id and client id, for the requests that a WriteListenerFilter saw
	private static final Map<IoFilter.WriteRequest, long[]> requestInfo = new IdentityHashMap<IoFilter.WriteRequest, long[]>();

	private static final Map<SocketSessionConfig, Integer> readBufferSizes = new WeakHashMap<SocketSessionConfig, Integer>();

	public static synchronized int getReadBufferSize(SocketSessionConfig config)
	{
		Integer size = readBufferSizes.get(config);
		return size == null ? 1024 : size.intValue();
	}

	public static synchronized void setReadBufferSize(SocketSessionConfig config, int size)
	{
		readBufferSizes.put(config, new Integer(size));
	}

	public static void setIdleTimeInMillis(IoSession session, IdleStatus status, long millis)
	{
		// This stub sets whole seconds, rounding up rather than keeping the milliseconds: 1 ms
		// gives 1 s, 1500 ms gives 2 s, and 0 stays 0.
		session.setIdleTime(status, (int)((millis + 999) / 1000));
	}

	public static long getMessageBytesWaiting(IoSession session)
	{
		return session.getScheduledWriteBytes();
	}

	public static void suspend(SocketAcceptor acceptor, SocketAddress address)
	{
		acceptor.unbind(address);
	}

	public static void addWriteListener(IoSession session, IWriteListener listener)
	{
		WriteListenerFilter filter = getFilter(session, true);
		synchronized(filter)
		{
			if (!filter.listeners.contains(listener))
				filter.listeners.add(listener);
		}
	}

	public static void clearWriteListeners(IoSession session)
	{
		WriteListenerFilter filter = getFilter(session, false);
		if (filter != null)
		{
			synchronized(filter)
			{
				filter.listeners.clear();
			}
		}
	}

	/**
	 * The id of the oldest write request not yet written (the next id when none is waiting); -1 where no write
	 * listener was ever added to the session.
	 */
	public static long getFirstWriteRequestId(IoSession session)
	{
		WriteListenerFilter filter = getFilter(session, false);
		if (filter == null)
			return -1;
		synchronized(filter)
		{
			return filter.pending.isEmpty() ? filter.nextId : getInfo(filter.pending.get(0))[0];
		}
	}

	public static long getWriteId(IoFilter.WriteRequest writeRequest)
	{
		return getInfo(writeRequest)[0];
	}

	public static int getClientId(IoFilter.WriteRequest writeRequest)
	{
		return (int)getInfo(writeRequest)[1];
	}

	public static void setClientId(IoFilter.WriteRequest writeRequest, int clientId)
	{
		synchronized(requestInfo)
		{
			long[] info = requestInfo.get(writeRequest);
			if (info != null)
				info[1] = clientId;
		}
	}

	private static long[] getInfo(IoFilter.WriteRequest writeRequest)
	{
		synchronized(requestInfo)
		{
			long[] info = requestInfo.get(writeRequest);
			return info == null ? new long[] {-1, -1} : info;
		}
	}

	private static synchronized WriteListenerFilter getFilter(IoSession session, boolean create)
	{
		WriteListenerFilter filter = (WriteListenerFilter)session.getFilterChain().get(FILTER_NAME);
		if (filter == null && create)
		{
			filter = new WriteListenerFilter();
			session.getFilterChain().addLast(FILTER_NAME, filter);
		}
		return filter;
	}

	/**
	 * Numbers the session's write requests and tells the listeners when each is queued and when it is written.
	 */
	static class WriteListenerFilter extends IoFilterAdapter
	{
		List<IWriteListener> listeners = new ArrayList<IWriteListener>();
		List<IoFilter.WriteRequest> pending = new ArrayList<IoFilter.WriteRequest>();
		long nextId = 0;

		public void filterWrite(NextFilter nextFilter, IoSession session, IoFilter.WriteRequest writeRequest) throws Exception
		{
			List<IWriteListener> notify;
			synchronized(this)
			{
				synchronized(requestInfo)
				{
					requestInfo.put(writeRequest, new long[] {nextId++, -1});
				}
				pending.add(writeRequest);
				notify = new ArrayList<IWriteListener>(listeners);
			}
			for (IWriteListener listener : notify)
				listener.onQueWriteRequest(writeRequest);
			nextFilter.filterWrite(session, writeRequest);
		}

		public void messageSent(NextFilter nextFilter, IoSession session, Object message) throws Exception
		{
			IoFilter.WriteRequest writeRequest = null;
			List<IWriteListener> notify;
			synchronized(this)
			{
				Iterator<IoFilter.WriteRequest> iter = pending.iterator();
				while (iter.hasNext())
				{
					IoFilter.WriteRequest request = iter.next();
					if (request.getMessage() == message)
					{
						writeRequest = request;
						iter.remove();
						break;
					}
				}
				notify = new ArrayList<IWriteListener>(listeners);
			}
			if (writeRequest != null)
			{
				long size = message instanceof ByteBuffer ? ((ByteBuffer)message).limit() : 0;
				for (IWriteListener listener : notify)
				{
					listener.onWriteWriteRequest(writeRequest, size);
					listener.onCompleteWriteRequest(writeRequest);
				}
				synchronized(requestInfo)
				{
					requestInfo.remove(writeRequest);
				}
			}
			nextFilter.messageSent(session, message);
		}
	}
}
