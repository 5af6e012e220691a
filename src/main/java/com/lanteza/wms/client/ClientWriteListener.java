/*
 * Measures how the bytes of a response leave the socket for one client. Before a response is
 * written, getPendingTracker creates a tracker. Each queued write is then counted against it and
 * stored under the MINA write id. Progress and completion callbacks look the tracker up by write
 * id, reduce its remaining bytes and, after the last packet, record when it finished.
 * onResponseWriteStop detaches the pending tracker, so later writes are not counted.
 */
package com.lanteza.wms.client;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseEncoder;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.IWriteListener;
import org.apache.mina.common.support.MinaAdditions;

public class ClientWriteListener implements IWriteListener, IResponseListener
{
	private IClient client = null;
	private ClientResponseTracker pendingTracker = null;
	private ClientResponseTracker lastTracker = null;
	private Map<Long, ClientResponseTracker> trackers = new HashMap<Long, ClientResponseTracker>(); 
	private boolean loggedMismatch = false;
	
	public ClientWriteListener(IClient client)
	{
		this.client = client;
	}
	
	@Override
	public synchronized void onQueWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		// Writes are counted only while a response has a pending tracker.
		if (pendingTracker != null)
		{
			int byteCount = 0;
			boolean addTracker = true;
			
			Object msgObj = writeRequest.getMessage();
			if (msgObj instanceof ByteBuffer)
			{
				ByteBuffer mBuffer = (ByteBuffer)msgObj;
				// For raw buffers the limit is taken as the size to send.
				byteCount = mBuffer.limit();
			}
			else if (msgObj instanceof RtmpResponseMessage)
			{
				RtmpResponseMessage rtmpMsg = (RtmpResponseMessage)msgObj;
				// RTMP messages count the header size that outputHeader reports when given no
				// buffer, plus the body length.
				byteCount = RtmpResponseEncoder.outputHeader(rtmpMsg, null);
				byteCount += rtmpMsg.getBodyLength();
				
				if (rtmpMsg.getClientId() == client.getClientId())
				{
					// The client ID must match.
					MinaAdditions.setClientId(writeRequest, client.getClientId());
				}
				else
				{
					// A message for another client is not counted, and the mismatch is logged only
					// once for the life of this listener.
					addTracker = false;
				
					if (!loggedMismatch)
					{
						WMSLoggerFactory.getLogger(ClientWriteListener.class).debug(Base64.subSequence(-36 - -13, "")+rtmpMsg.getClientId()+JSON.regionMatches("", -66 - 35)+client.getClientId()+Base64.subSequence(39 * 39, "")+client.getProtocol());
						loggedMismatch = true;
					}
				}
            }
			else
			{
				// Other message types are logged and still tracked, with a size of zero.
				WMSLoggerFactory.getLogger(ClientWriteListener.class).warn(Base64.subSequence(200 / 39, ""));				
			}
			
			if (addTracker)
			{
				long remaining = pendingTracker.incTotalSize(byteCount);
				pendingTracker.incPacketCount();
				// The returned count equals this write's size only when nothing was outstanding.
				// With a first write of 400 bytes the timer starts, and a following 300-byte write
				// returns 700, so it does not restart the timer.
				if (remaining == byteCount)
				{
					// start the timer
					pendingTracker.setSendTime(System.currentTimeMillis());
				}
				trackers.put(new Long(MinaAdditions.getWriteId(writeRequest)), pendingTracker);
			}
		}
	}
	
	@Override
	public void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long totalWriteCount)
	{
		long writeId = MinaAdditions.getWriteId(writeRequest);
		// A negative write id means the write was never registered, so it is ignored.
		if (writeId < 0)
			return;
		
		int clientId = MinaAdditions.getClientId(writeRequest);
		// A negative client id means no id was tagged, as with raw buffers, so the write is still
		// accepted.
		if (clientId >= 0 && clientId != client.getClientId())
			return;
		
		ClientResponseTracker rTracker = trackers.get(new Long(writeId));
		if (rTracker != null)
		{
			// This method is not synchronized, unlike the queue and completion callbacks, even
			// though it reads the same tracker map.
			rTracker.decRemaingSize(totalWriteCount);
			lastTracker = rTracker;
		}
	}

	@Override
	synchronized public void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		long writeId = MinaAdditions.getWriteId(writeRequest);
		if (writeId < 0)
			return;
		
		int clientId = MinaAdditions.getClientId(writeRequest);
		if (clientId >= 0 && clientId != client.getClientId())
			return;

		// Removing the entry keeps the map from growing with finished writes.
		ClientResponseTracker rTracker = trackers.remove(new Long(writeId));
		if (rTracker != null)
		{
			rTracker.decPacketCount();
			if (rTracker.getPacketCount() == 0)
			{
				long removed = rTracker.getRemaining();
				// Once every packet is done, any count still left is cleared so the tracker ends
				// at zero remaining.
				if (removed != 0)
					rTracker.decRemaingSize(removed);
				
				// end the timer
				rTracker.setCompleteTime(System.currentTimeMillis());
			}
		}
	}

	@Override
	public synchronized void onResponseWriteStart(RtmpResponseMessage rtmpResponse)
	{
	}

	@Override
	public synchronized void onResponseWriteStop(RtmpResponseMessage rtmpResponse)
	{
		pendingTracker = null;
	}

	public synchronized ClientResponseTracker getLastTracker()
	{
		return lastTracker;
	}
	
	/**
	 * The tracker is created lazily and reused until onResponseWriteStop clears it, so it must be
	 * called before the response's writes are queued.
	 */
	public synchronized ClientResponseTracker getPendingTracker()
	{
		if (pendingTracker == null)
		{
			pendingTracker = new ClientResponseTracker();
		}
		
		return pendingTracker;
	}

}
