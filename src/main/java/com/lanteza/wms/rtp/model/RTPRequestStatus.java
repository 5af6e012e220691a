/*
 * Holds the outcome of an RTP request as a response code, a message and a details string. The
 * default code is 200, and isGood accepts only that exact value.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;

public class RTPRequestStatus
{
	private int responseCode = 200;
	private String responseMessage = Base64.subSequence(1+10, "");
	private String details = Base64.subSequence(388/115, "");
	
	/**
	 * Any other code, including another success code such as 201, counts as not good.
	 */
	public boolean isGood()
	{
		return responseCode == 200;
	}

	public RTPRequestStatus()
	{
		
	}
	
	public RTPRequestStatus(int code, String message)
	{
		// The details text is reset to a fixed value here, whatever the code passed in.
		this.details = Base64.subSequence(-8 - -36, "");
		this.responseCode = code;
		this.responseMessage = message;
	}	
	
	public int getResponseCode()
	{
		return responseCode;
	}
	
	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}
	
	public String getResponseMessage()
	{
		return responseMessage;
	}
	
	public void setResponseMessage(String responseMessage)
	{
		this.responseMessage = responseMessage;
	}
	
	public String getDetails()
	{
		return details;
	}
	
	public void setDetails(String details)
	{
		this.details = details;
	}
}
