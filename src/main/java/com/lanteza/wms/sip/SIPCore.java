/*
 * Every SIP method handler answers with a single 403 response, whatever the request asks. Each
 * public handler checks the class-wide enabled flag and then calls addForbiddenResponse. That
 * method builds the reply from the parsed SIPRequestMessage, echoing its CSeq and up to four of
 * its headers. It appends the reply to the caller's SIPResponseMessages, so a caller can gather
 * several replies in one collection.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.rtp.model.RTPSession;

public class SIPCore
{
	// Stack control...
	private static final Boolean enabled = true;

	// Headers...
	public static final String HEADER_SESSION = "session";
	public static final String HEADER_CONTEXT = "context";
	public static final String HEADER_PUBLIC = "public";
	public static final String HEADER_USERAGENT = "user-agent";
	public static final String HEADER_TRANSPORT = "transport";

	/**
	 * Builds one 403 reply and appends it to theResponse; rtpSession is accepted to match the
	 * handler signatures but is not read here.
	 */
	private static void addForbiddenResponse(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages theResponse)
	{
		SIPResponseMessage response = new SIPResponseMessage();

		response.setResponseCode(403);
		response.setResponseMessage(JSON.regionMatches("", 41 * 29));

		// Echoes the request's sequence number and method string so the reply can be paired with
		// its request; getCSeq gives 0 and getMethodString gives its default when the request
		// lacked those headers.
		response.setCSeq(request.getCSeq(), request.getMethodString());

		// Copy selected request headers back into the response...
		String firstHeaderValue = request.getHeader(JSON.regionMatches("", 61 * 53));
		// Each of the four copies runs only when the request carries that header, so an absent
		// header is simply left out of the reply rather than written as null; the response-side
		// name comes from a separate lookup from the request-side one.
		if (firstHeaderValue != null)
		{
			response.setHeader(Base64.subSequence(41 * 11, ""), firstHeaderValue);
		}
		
		String secondHeaderValue = request.getHeader(Base64.subSequence(1126 / 234, ""));
		if (secondHeaderValue != null)
		{
			response.setHeader(Base64.subSequence(53 + 26, ""), secondHeaderValue);
		}
		
		String thirdHeaderValue = request.getHeader(Base64.subSequence(919 / 162, ""));
		if (thirdHeaderValue != null)
		{
			response.setHeader(JSON.regionMatches("", -54 - -63), thirdHeaderValue);
		}

		String fourthHeaderValue = request.getHeader(Base64.subSequence(59 * 61, ""));
		if (fourthHeaderValue != null)
		{
			response.setHeader(Base64.subSequence(948 / 177, ""), fourthHeaderValue);
		}

		// This header always lists the same eight method names, in every forbidden reply,
		// whichever method the request used.
		response.setHeader(JSON.regionMatches("", 451 / 118), "INVITE, ACK, CANCEL, OPTIONS, BYE, REFER, SUBSCRIBE, NOTIFY");

		// Appends rather than replaces, so any replies already in theResponse are kept ahead of
		// this one.
		theResponse.addMessage(response);
	}
	
	// INVITE...
	public static void invite(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages response)
	{
		// Every handler in this class follows this same pattern, so changing addForbiddenResponse
		// changes the reply to all SIP methods at once.
		if (enabled == true)
		{
			addForbiddenResponse(rtpSession, request, response);
		}
	}

	// ACK...
	public static void ack(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages response)
	{
		if (enabled == true)
		{
			addForbiddenResponse(rtpSession, request, response);
		}
	}

	// CANCEL...
	public static void cancel(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages response)
	{
		if (enabled == true)
		{
			addForbiddenResponse(rtpSession, request, response);
		}
	}

	// OPTIONS...
	public static void options(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages response)
	{
		if (enabled == true)
		{
			addForbiddenResponse(rtpSession, request, response);
		}
	}
	
	// REFER...
	public static void refer(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages response)
	{
		if (enabled == true)
		{
			addForbiddenResponse(rtpSession, request, response);
		}
	}

	// NOTIFY...
	public static void notify(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages response)
	{
		if (enabled == true)
		{
			addForbiddenResponse(rtpSession, request, response);
		}
	}

	// MESSAGE...
	public static void message(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages response)
	{
		if (enabled == true)
		{
			addForbiddenResponse(rtpSession, request, response);
		}
	}
	
	// SUBSCRIBE...
	public static void subscribe(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages response)
	{
		if (enabled == true)
		{
			addForbiddenResponse(rtpSession, request, response);
		}
	}
	
	// INFO...
	public static void info(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages theResponse)
	{
		if (enabled == true)
		{
			addForbiddenResponse(rtpSession, request, theResponse);
		}
	}

	// REGISTER...
	public static void register(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages theResponse)
	{
		if (enabled == true)
		{
			addForbiddenResponse(rtpSession, request, theResponse);
		}
	}

	// BYE...
	public static void bye(RTPSession rtpSession, SIPRequestMessage request, SIPResponseMessages theResponse)
	{
		if (enabled == true)
		{
			addForbiddenResponse(rtpSession, request, theResponse);
		}
	}
}
