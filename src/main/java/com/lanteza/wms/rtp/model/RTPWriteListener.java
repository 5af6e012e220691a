/*
 * onQueWriteRequest adds the bytes of each queued ByteBuffer, and onWriteWriteRequest takes off
 * the count it is given. The counting methods lock the listener, and unhook clears the session so
 * that later callbacks do nothing.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseMessage;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.IWriteListener;

/**
 * Watches what is written to an RTSP (or SIP) client's connection: the bytes queued and not yet written.
 * When that backlog grows past the stream's RTSP maximum pending write bytes, the session is marked to
 * have its client shut down, which the connection's next idle event does.
 */
public class RTPWriteListener implements IWriteListener, IResponseListener
{
	private RTPSession rtpSession = null;
	private long pendingBytes = 0;

	public RTPWriteListener(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	public synchronized void unhook()
	{
		rtpSession = null;
		pendingBytes = 0;
	}

	private static int getMessageSize(IoFilter.WriteRequest writeRequest)
	{
		Object message = writeRequest.getMessage();
		// Any message that is not a ByteBuffer counts as zero bytes.
		if (message instanceof ByteBuffer)
			return ((ByteBuffer)message).remaining();
		return 0;
	}

	public synchronized void onQueWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		if (rtpSession == null)
			return;

		// Added before the stream check, so bytes queued while the session has no stream still
		// count toward later limits.
		pendingBytes += getMessageSize(writeRequest);

		RTPStream rtpStream = rtpSession.getRTSPStream();
		if (rtpStream == null)
			return;
		int limit = rtpStream.getRTSPMaximumPendingWriteBytes();
		// A limit of zero or less turns the check off. The flag is set every time the count is
		// over the limit, and nothing here clears it.
		if (limit > 0 && pendingBytes > limit)
			rtpSession.setShutdownClient(true);
	}

	public synchronized void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long totalWriteCount)
	{
		if (rtpSession == null)
			return;
		// The count given is subtracted and the result floored at zero, so pendingBytes never goes
		// negative.
		pendingBytes = Math.max(0, pendingBytes - totalWriteCount);
	}

	public synchronized void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		// the bytes of a completed request were taken off as they were written
	}

	public void onResponseWriteStart(RtmpResponseMessage response)
	{
		// a response's body is written as write requests, which the methods above follow
	}

	public void onResponseWriteStop(RtmpResponseMessage response)
	{
	}
}
