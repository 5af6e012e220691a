/*
 * Decodes a client's queued request buffers into function calls and executes them, one request at
 * a time, on whichever thread runs the worker. The running flag and the thread field are guarded
 * by the worker's monitor. run clears both whenever it stops, whether the queue ran dry or an
 * exception ended it.
 */
package com.lanteza.wms.client;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.request.RequestProcessFunctions;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

// turns the RTMP chunk data of a client into calls: decodes the chunks into functions and runs them.
// As a Runnable it works off the request data queued on its client (Client.addRequestData) on a vhost thread.
public class ClientWorker implements Runnable
{
	private Client client = null;
	private boolean running = false;
	private Thread thread = null;

	public ClientWorker(Client client)
	{
		this.client = client;
	}

	public static void processNextReq(IVHost vhost, Client client, ByteBuffer body, int offset, int size)
	{
		// Starts decoding with no partial functions.
		processNextReq(vhost, client, body, offset, size, new ArrayList());
	}

	private static void processNextReq(IVHost vhost, Client client, ByteBuffer body, int offset, int size, List functions)
	{
		// All decoding finishes before any function runs; the client is touched after decoding and
		// again after the functions have run.
		RequestProcessData.processNextRequest(vhost, client, body, offset, size, functions);
		client.touch();
		RequestProcessFunctions.processFunctions(vhost, client, functions);
		client.touch();
	}

	public synchronized boolean isRunning()
	{
		return running;
	}

	public synchronized void setRunning(boolean running)
	{
		this.running = running;
	}

	public synchronized Thread getThread()
	{
		return thread;
	}

	public void run()
	{
		synchronized (this)
		{
			// Recorded so getThread reports the thread executing the loop while it runs.
			thread = Thread.currentThread();
		}
		try
		{
			while (true)
			{
				RequestData requestData = null;
				// The running flag is checked only here, so setRunning(false) stops the loop only
				// after the current request has been fully processed.
				synchronized (this)
				{
					// Client.addRequestData queues under this same lock, so nothing is left behind when the worker stops
					if (!running || (requestData = client.getNextRequestData()) == null)
					{
						running = false;
						thread = null;
						return;
					}
				}
				// Works on a copy of the request's partial functions, leaving the request's own
				// list as it was.
				List functions = requestData.getPartials() == null ? new ArrayList() : new ArrayList(requestData.getPartials());
				processNextReq(client.getVHost(), client, requestData.getBuffer(), requestData.getOffset(), requestData.getLength(), functions);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ClientWorker.class).error("ClientWorker.run[" + client.getClientId() + "]: " + e.toString());
			// Any exception ends this run, and requests still queued on the client are not
			// processed by it.
			synchronized (this)
			{
				running = false;
				thread = null;
			}
		}
	}
}
