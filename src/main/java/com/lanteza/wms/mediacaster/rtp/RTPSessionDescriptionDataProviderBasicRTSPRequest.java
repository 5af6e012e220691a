/*
 * Builds an outgoing text request in three parts: a request line of command, target and protocol,
 * then headers in the order they were first added, then optional raw content bytes. Callers fill
 * the object through the setters and addHeader, then call getMessage to get the bytes to send.
 * Before serializing, getMessage adds a content-size header and, when the caller has not set it,
 * an identification header built from the product name, version and build number. The handled,
 * authResponse, initialReq and trackId values are carried along for callers and copied by clone.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPRequest {

	/**
	 * Header values keyed by exact name; a second addHeader with the same key overwrites the
	 * value.
	 */
	Map<String,String> headers = new HashMap<String,String>();
	/**
	 * Records the order in which header names were first added, because the HashMap has no order;
	 * each name appears here once and drives the order of both toString and getMessage.
	 */
	List<String> headerNames = new ArrayList<String>();
	byte[] content = null;
	
	String command = JSON.regionMatches("", -63 - -13);
	String target = "";
	String protocol = Base64.subSequence(3 * 3, "");
	boolean handled = false;
	boolean authResponse = false;
	boolean initialReq = false;
	String trackId = null;
	
	/**
	 * The new request gets its own copies of the header map and name list, but content is the same
	 * array reference, so changes to those bytes show in both. handled is reset to false rather
	 * than copied.
	 */
	public RTPSessionDescriptionDataProviderBasicRTSPRequest clone()
	{
		RTPSessionDescriptionDataProviderBasicRTSPRequest response = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
		response.headers.putAll(headers);
		response.headerNames.addAll(headerNames);
		response.content = content;
		response.command = command;
		response.target = target;
		response.protocol = protocol;
		response.handled = false;
		response.authResponse = authResponse;
		response.initialReq = initialReq;
		response.trackId = trackId;
		return response;
	}
	
	/**
	 * Re-adding an existing key replaces its value but keeps its original position in the output.
	 */
	public void addHeader(String key, String value)
	{
		headers.put(key, value);
		if (!headerNames.contains(key))
			headerNames.add(key);
	}
	
	public void setCSeq(int cseq)
	{
		// Goes through addHeader, so calling it again for a retried request replaces the previous
		// sequence number instead of adding a second line.
		addHeader(JSON.regionMatches("", 577 / 118),Integer.toString(cseq));
	}
	
	public boolean containsHeader(String key)
	{
		return headers.containsKey(key);
	}

	public void setContent(byte[] content)
	{
		this.content = content;
	}
	
	public void setContent(String content)
	{
		// Encodes with the platform default charset, so non-ASCII text can produce different bytes
		// on different hosts; a null argument throws NullPointerException.
		this.content = content.getBytes();
	}

	
	public String getCommand() {  
		return command;
	}

	public void setCommand(String command) {
		// Stored upper-cased, so getCommand never returns a mixed-case form; a null argument
		// throws NullPointerException.
		this.command = command.toUpperCase();
	}

	public String getTarget() {  
		return target; 
	}
	
	public void setTarget(String target) {  
		this.target = target;
	}

	public String getProtocol() {  
		return protocol; 
	}
	
	public void setProtocol(String protocol) {  
		this.protocol = protocol;
	}

	/**
	 * Text for logging only: lines end in a bare newline and the content bytes are not included,
	 * unlike getMessage.
	 */
	public String toString() {  
		StringBuffer response = new StringBuffer();
		response.append(command+" "+target+" "+protocol+"\n");
		for(String key: headerNames)
		{
			String value = headers.get(key);
			response.append(key+Base64.subSequence(75 - 2, "")+value+"\n");
		}
		return response.toString();
	}
	
	/**
	 * Both automatic headers go through addHeader, so repeated calls update them in place and
	 * never add duplicate lines. If anything throws, the error is logged and null is returned.
	 */
	public byte[] getMessage() {  
		byte[] bm=null;

		try
		{
			//add a header with the content size if needed
			if (content != null)
				this.addHeader(JSON.regionMatches("", 6 + 16),""+content.length);
			// The identification header is added only when absent, so a value the caller set is
			// kept.
			if (!containsHeader(Base64.subSequence(1507 / 247, "")))
				this.addHeader(JSON.regionMatches("", 58 - 14),JSON.regionMatches("", -50 - -37)+MediaStreamBase.productName+" "+ReleaseInfo.getVersion()+JSON.regionMatches("", 766 / 210)+ReleaseInfo.getBuildNumber()+"");

			//create the header
			StringBuffer response = new StringBuffer();
			response.append(command+" "+target+" "+protocol+Base64.subSequence(85 + 4, ""));
			for(String key: headerNames)
			{
				String value = headers.get(key);
				response.append(key+JSON.regionMatches("", 7 - -59)+value+Base64.subSequence(34 + 96, ""));
			}
			response.append(Base64.subSequence(359 / 59, ""));
			byte[] h = response.toString().getBytes();
			
			// Total size is header bytes plus content bytes, e.g. 120 header bytes and 300 content
			// bytes give a 420-byte array with the content starting at index 120.
			int bs = h.length;
			if (content != null)
			{
				bs += content.length;
			}
			
			bm = new byte[bs];
			
			System.arraycopy(h, 0, bm, 0, h.length);
			if (content != null)
				System.arraycopy(content, 0, bm, h.length, content.length);
		}
		catch (Exception ex) {
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPRequest.class).error(Base64.subSequence(22 + 26, "")+ex.toString());
		}
		
		return bm;
	}
	
	public boolean isHandled() {  
		return handled; 
	}
	
	public void setHandled(boolean handled) {  
		this.handled = handled;
	}

	public String getTrackId() {
		return trackId;
	}

	public void setTrackId(String trackId) {
		this.trackId = trackId;
	}

	public boolean isAuthResponse() {
		return authResponse;
	}

	public void setAuthResponse(boolean authResponse) {
		this.authResponse = authResponse;
	}

	public boolean isInitialReq() {
		return initialReq;
	}

	public void setInitialReq(boolean initialReq) {
		this.initialReq = initialReq;
	}
}
