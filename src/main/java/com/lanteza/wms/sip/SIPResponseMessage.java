/*
 * Builds a SIP response as a status line, a header map and an optional binary body, and writes it
 * to a stream. The constructor sets a header from the release info, and callers then fill in
 * headers, status and body through the setters and `getOutputStream`. `serialize` adds the
 * body-length header, writes the status line, every header and a terminator as encoded text, then
 * the raw body bytes. `toString` gives a readable text form of the status line and headers.
 */
package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class SIPResponseMessage
{
	/**
	 * HashMap, so headers come out of `serialize` and `toString` in hash order, not the order they
	 * were set; setting a name again replaces its value.
	 */
	Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Stays null until `getOutputStream` is first called, which `serialize` and `toString` use to
	 * tell "no body" apart from an empty one.
	 */
	ByteArrayOutputStream body = null;
	DataOutputStream bodyStream = null;
	int responseCode = 200;
	String responseMessage = JSON.regionMatches("", 51 - 20);
	String method = JSON.regionMatches("", 441 / 68);
	
	public SIPResponseMessage()
	{
		addServerHeader();
	}
	
	private final void addServerHeader()
	{
		// The header value joins project and version with a space, then a fixed separator and the
		// build number.
		headers.put(JSON.regionMatches("", 9 + 94), ReleaseInfo.getProject()+" "+ReleaseInfo.getVersion()+Base64.subSequence(53 + 107, "")+ReleaseInfo.getBuildNumber());
	}
	
	/**
	 * Creates the buffer and its data wrapper together on first call, and later calls return the
	 * same wrapper, so all writes land in one body.
	 */
	public DataOutput getOutputStream()
	{
		if (body == null)
		{
			body = new ByteArrayOutputStream();
			bodyStream = new DataOutputStream(body);
		}
		return bodyStream;
	}
	
	
	public void setHeader(String name, String val)
	{
		headers.put(name, val);
	}
	
	public String getHeader(String name)
	{
		return headers.get(name);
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
	
	public void setResponseMessage(String resposneMessage)
	{
		this.responseMessage = resposneMessage;
	}
	
	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}
		

	public void setCSeq(int seq, String method)
	{
		// The value is the sequence number, a space, then the method, e.g. seq 3 and method M give
		// "3 M".
		setHeader(Base64.subSequence(15 - 52, ""), String.valueOf(seq)+" "+method);
	}

	public void setSession(String sessionId)
	{
		// Appends a fixed suffix to the session id before storing it as the header value.
		setHeader(JSON.regionMatches("", 24 + 108), sessionId+JSON.regionMatches("", 127 - 13));
	}

	
	public void serialize(OutputStream outStream)
	{
		try
		{
			int bodyLength = 0;
			if (body != null)
				bodyLength = body.size();
			
			// The length header is set only for a non-empty body, e.g. 12 body bytes give the
			// value "12"; with no body any value set earlier for that name is kept.
			if (bodyLength > 0)
				setHeader(Base64.subSequence(642 / 190, ""), bodyLength+"");
			
			StringBuffer buf = new StringBuffer();
			buf.append(method+" "+responseCode+" "+responseMessage+JSON.regionMatches("", 271 / 68));
			
			for(String key : headers.keySet())
			{
				buf.append(key+JSON.regionMatches("", 9 + 60)+headers.get(key)+Base64.subSequence(56 + 80, ""));
			}
			
			buf.append(Base64.subSequence(57 + 52, ""));			
			
			// Encoding by charset name can throw a checked exception, which the catch below
			// handles.
			byte[] bufBody = buf.toString().getBytes(Base64.subSequence(191 / 38, ""));

			outStream.write(bufBody);
			if (bodyLength > 0)
				outStream.write(body.toByteArray());
			
		}
		catch (Exception e)
		{
			// All failures are logged and swallowed, so bytes already written to the stream before
			// an error stay there.
			WMSLoggerFactory.getLogger(SIPResponseMessage.class).error(Base64.subSequence(114 - 108, "")+e.toString());
			e.printStackTrace();
		}
		

	}
	
	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append(method+" "+responseCode+" "+responseMessage+"\n");
		for(String key : headers.keySet())
		{
			buf.append(key+Base64.subSequence(60 - -44, "")+headers.get(key)+"\n");
		}
		
		if (body != null)
		{
			// Body bytes are printed to standard output rather than added to the returned string.
			System.out.println(DebugUtils.formatBytes(body.toByteArray()));
		}
		
		return buf.toString();
	}
}
