/*
 * Runs received UDP messages one at a time. Producers add messages to a shared queue and, if no
 * run is pending, submit this runner to the executor, which drains the queue and calls each
 * message's handler in arrival order. The scheduled flag, guarded by lock, keeps at most one run
 * queued or running. setExecutor must be called before the first message arrives.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;

public class UDPRunner implements Runnable
{
	private long packetCount = 0;
	private boolean scheduled = false;
	private LinkedList<UDPMessage> queue = new LinkedList<UDPMessage>();
	private Executor executor = null;
	private Object lock = new Object();
	
	public long incPacketCount()
	{
		this.packetCount++;
		return this.packetCount;
	}

	public void handleMessages(List<UDPMessage> messages)
	{
		boolean exec = false;
		synchronized(lock)
		{
			queue.addAll(messages);
			
			if (!scheduled)
			{
				scheduled = true;
				exec = true;
			}
		}
		// Only the call that switched scheduled from false to true submits the runner.
		if (exec)
			executor.execute(this);
	}
	
	
	public void handleMessage(SocketAddress socketAddr, IUDPMessageHandler handler, Object message)
	{
		UDPMessage udpMessage = new UDPMessage(socketAddr,handler,message);

		boolean exec = false;
		synchronized(lock)
		{
			queue.add(udpMessage);
			
			if (!scheduled)
			{
				scheduled = true;
				exec = true;
			}
		}
		if (exec)
			executor.execute(this);
	}

	
	public Executor getExecutor()
	{
		return executor;
	}
	
	public void setExecutor(Executor executor)
	{
	  this.executor = executor;
	}

	public void run()
  {
		int count = 0;
		boolean restart = false;
  	while (true)
  	{
  		UDPMessage message = null;
  		boolean hasMessage = false;
  		
  		// after more than 50 messages the runner is rescheduled to yield the executor thread
  		synchronized(lock)
      {
        if (!queue.isEmpty())
        {
          // count starts at 0 and is checked before each message, so one run handles up to 51
          // messages. scheduled stays true on restart, so producers do not submit a second run
          // while this one resubmits itself.
          if (count <= 50)
          {
            message = queue.remove();
            hasMessage = true;
          }
          else
          {
            restart = true;
          }
        }
        else
        {
        	// The flag is cleared under the same lock as the enqueue, so a message added after
        	// this point schedules a new run.
        	scheduled = false;
        }
      }

  		if (!hasMessage)
  		{
  		  if (restart)
  		    executor.execute(this);
        break;
  		}
  
  		if (message != null)
  		{
  		  // Handlers run outside the lock so producers can keep queueing while a message is
  		  // handled.
  		  message.handler.handleMessage(message.socketAddr,message.message);
  		  count++;
  		}
  	}
  }
	
	public class UDPMessage
  {
  	public SocketAddress socketAddr=null;
  	public Object message=null;
  	private IUDPMessageHandler handler = null;
  	
  	public UDPMessage(SocketAddress socketAddr, IUDPMessageHandler handler, Object message)
  	{
  		this.socketAddr = socketAddr;
  		this.handler = handler;
  		this.message = message;
  	}
  }

}
