/*
 * Collects the RTSP responses to one request and writes them together. Handlers add messages, and
 * serialize writes each one to the response's output stream in the order added. Only after that
 * does it set the close flag that was asked for.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The RTSP responses to one request, written in order into the connection's response.
 */
public class RTSPResponseMessages
{
	private RtmpResponseMessage response = null;
	private List<RTSPResponseMessage> messages = new ArrayList<RTSPResponseMessage>();
	private boolean isDidClose = false;

	public RTSPResponseMessages(RtmpResponseMessage response)
	{
		this.response = response;
	}

	public void addMessage(RTSPResponseMessage message)
	{
		messages.add(message);
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	/**
	 * The connection is to be closed once the responses are written.
	 */
	public void setIsDidClose(boolean isDidClose)
	{
		this.isDidClose = isDidClose;
	}

	/**
	 * Every message is written before the close flag is set, so a close never cuts off a response
	 * that is still queued.
	 */
	public void serialize()
	{
		for (RTSPResponseMessage message : messages)
			message.serialize(response.getOutputStream());

		if (isDidClose)
			response.setDidClose(true);
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		// Concatenates each message's text in order, with no separator.
		for (RTSPResponseMessage message : messages)
			sb.append(message.toString());
		return sb.toString();
	}
}
