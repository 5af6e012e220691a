/*
 * Producers call handleMessage from any thread, and items join a FIFO queue. At most one run
 * drains the queue at a time, either on the executor or, when there is none, on the calling
 * thread.
 */
package com.lanteza.wms.transport.udp;

import java.util.LinkedList;
import java.util.concurrent.Executor;

/**
 * Sends queued datagrams on an executor thread, one queue shared by the connections of one connector.
 */
public class UDPSender implements Runnable
{
	private Executor executor = null;
	private LinkedList<SendItem> queue = new LinkedList<SendItem>();
	private boolean scheduled = false;
	private Object lock = new Object();

	class SendItem
	{
		IUDPSender sender = null;
		byte[] buffer = null;

		SendItem(IUDPSender sender, byte[] buffer)
		{
			this.sender = sender;
			this.buffer = buffer;
		}
	}

	public UDPSender(Executor executor)
	{
		this.executor = executor;
	}

	public void handleMessage(IUDPSender sender, byte[] buffer, int offset, int length)
	{
		// the caller may reuse its buffer once this returns
		byte[] data = new byte[length];
		System.arraycopy(buffer, offset, data, 0, length);

		boolean exec = false;
		synchronized(lock)
		{
			queue.add(new SendItem(sender, data));
			// Only the caller that finds no drain in progress starts one; every other caller just
			// enqueues.
			if (!scheduled)
			{
				scheduled = true;
				exec = true;
			}
		}

		if (exec)
		{
			if (executor != null)
				executor.execute(this);
			else
				run();
		}
	}

	public void run()
	{
		while (true)
		{
			SendItem item = null;
			synchronized(lock)
			{
				if (queue.isEmpty())
				{
					// Clearing scheduled under the same lock that handleMessage checks means an
					// item added after this point starts a new drain instead of being left in the
					// queue.
					scheduled = false;
					break;
				}
				item = queue.removeFirst();
			}
			item.sender.handleSendMessage(item.buffer, 0, item.buffer.length);
		}
	}
}
