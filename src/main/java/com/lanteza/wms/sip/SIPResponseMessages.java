/*
 * Collects the SIP response messages for one RTMP response. serialize writes each one to that
 * response's output stream in the order they were added, and toString joins their texts in the
 * same order.
 */
package com.lanteza.wms.sip;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The SIP responses to one request, written in order into the connection's response.
 */
public class SIPResponseMessages
{
	private RtmpResponseMessage response = null;
	private List<SIPResponseMessage> messages = new ArrayList<SIPResponseMessage>();

	public SIPResponseMessages(RtmpResponseMessage response)
	{
		this.response = response;
	}

	public void addMessage(SIPResponseMessage message)
	{
		messages.add(message);
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	/**
	 * Nothing is written until this runs, and with no messages it writes nothing; the list is
	 * never cleared, so a second call writes every message again.
	 */
	public void serialize()
	{
		for (SIPResponseMessage message : messages)
			message.serialize(response.getOutputStream());
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		for (SIPResponseMessage message : messages)
			sb.append(message.toString());
		return sb.toString();
	}
}
