/*
 * Builds one outgoing response from a status code, a protocol string, a header map and a body. The
 * body is written through an output stream taken from the named virtual host or created on demand.
 * Each of the three init methods does nothing once a map exists, so the first one to run decides
 * the header set; setHeader, removeHeader, getHeaders and setContentType fall back to the default
 * set. Listeners are told when writing starts and stops. RtmpResponseEncoder reads sendHeader,
 * sendBody and forcedContentLength to decide what it writes.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class RtmpResponseMessage
{
	public static final String HTTPLEVEL_HTTP10 = "HTTP/1.0";
	public static final String HTTPLEVEL_HTTP11 = "HTTP/1.1";
	public static final int HTTP_STATUS_SUCCESS = 200;
	public static final int HTTP_STATUS_NOT_FOUND = 404;
	public static final int HTTP_STATUS_REDIRECT = 302;
	
	/**
	 * Null until an init method or a header accessor creates it.
	 */
	private Map<String, String> headers = null;
	/**
	 * Null until getOutputStream; the body getters treat null as an empty body.
	 */
	private IFasterByteArrayOutputStream outputStream = null;
	private int responseCode = HTTP_STATUS_SUCCESS;
	/**
	 * Lets isResponseValid accept a response that has no body but an explicitly set status.
	 */
	private boolean responseCodeSet = false;
	private int clientId = -1;
	private IClient client = null;
	private boolean didClose = false;
	private boolean immediateIdle = false;
	private String vhostName = "";
	private List<IResponseListener> responseListeners = new ArrayList<IResponseListener>();
	private boolean sendBody = true;
	private String protocolStr = Base64.subSequence(690 / 133, "");
	private boolean addCRLF = false;
	/**
	 * -1 means not forced; a value of 0 or more replaces the body length in the encoder's
	 * content-length line.
	 */
	private long forcedContentLength = -1;
	private boolean sendHeader = true;
	
	public RtmpResponseMessage(String vhostName)
	{
		this.vhostName = vhostName;
	}
	
	/**
	 * Counts the protocol plus a space, the code plus a space, and the reason text plus CRLF. Each
	 * non-null key adds 2 and each non-null value adds 2 more. A content-length line is added when
	 * the body is sent and a stream exists, plus 4 at the end. Example: an 8-character
	 * protocolStr, code 200 and a 2-character reason text, with no headers and no stream, give 9 +
	 * 4 + 4 + 4 = 21. A null map is skipped here rather than filled with defaults.
	 */
	public int getHeaderSize()
	{
		int size = 0;
		
		size += protocolStr.length() + 1;
		size += String.valueOf(responseCode).length() + 1;
		size += HTTPUtils.statusCodeToStr(responseCode).length() + 2;
			
		if (headers != null)
		{
			Set<String> headerKeys = headers.keySet();
			Iterator<String> iter = headerKeys.iterator();
			while(iter.hasNext())
			{
				String key = iter.next();
				if (key == null)
					continue;
				size += key.length() + 2;
				String value = headers.get(key);
				if (value == null)
					continue;
				size += value.length() + 2;
			}
		}

		if (sendBody && outputStream != null)
		{
			size += Base64.subSequence(38 + 39, "").length();
			size += String.valueOf(outputStream.size()).length() + 2;
		}
		
		size += 4;
		return size;
	}
	
	
	public void addResponseListener(IResponseListener listener)
	{
		// Locks the list itself, the same lock the notify methods take while copying it.
		synchronized(responseListeners)
		{
			responseListeners.add(listener);
		}
	}

	public void removeResponseListener(IResponseListener listener)
	{
		synchronized(responseListeners)
		{
			responseListeners.remove(listener);
		}
	}
	
	/**
	 * Copies the list under its lock and calls each listener outside the lock, so a listener that
	 * adds or removes listeners does not disturb this pass; such a change applies from the next
	 * notification.
	 */
	public void notifyResponseStart()
	{
		List<IResponseListener> listeners = null;
		synchronized(responseListeners)
		{
			listeners = new ArrayList<IResponseListener>(responseListeners);
		}
		
		Iterator<IResponseListener> iter = listeners.iterator();
		while(iter.hasNext())
		{
			IResponseListener listener = iter.next();
			listener.onResponseWriteStart(this);
		}
	}

	public void notifyResponseStop()
	{
		List<IResponseListener> listeners = null;
		synchronized(responseListeners)
		{
			listeners = new ArrayList<IResponseListener>(responseListeners);
		}
		
		Iterator<IResponseListener> iter = listeners.iterator();
		while(iter.hasNext())
		{
			IResponseListener listener = iter.next();
			listener.onResponseWriteStop(this);
		}
	}

	/**
	 * Creates the map with four fixed entries only when none exists. setHeader and the other
	 * accessors use this set, so a caller wanting the HTTP or minimal set must call that init
	 * method before any of them.
	 */
	private final void initDefaultHeaders()
	{
		if (headers == null)
		{
			headers = new HashMap<String, String>();
			headers.put(Base64.subSequence(33 - 7, ""),"no-cache");
			headers.put(Base64.subSequence(-62 - 35, ""),"Keep-Alive");
			headers.put(JSON.regionMatches("", 47 * 55),"FlashCom/3.5.7");
			headers.put(Base64.subSequence(-29 - -63, ""),"application/x-fcs");
		}
	}

	public void initHeadersHTTP()
	{
		if (headers == null)
		{
			headers = new HashMap<String, String>();
			headers.put(Base64.subSequence(48 + 86, ""),"no-cache");
			headers.put(Base64.subSequence(1241 / 253, ""),"Keep-Alive");
			headers.put(JSON.regionMatches("", 52 + 22),"FlashCom/3.5.7");
			headers.put(Base64.subSequence(11 * 49, ""),"text/html");
		}
	}

	public void initHeadersMinimal()
	{
		if (headers == null)
		{
			headers = new HashMap<String, String>();
			headers.put(JSON.regionMatches("", 201 / 41),"FlashCom/3.5.7");
		}		
	}
	
	/**
	 * Uses the virtual host's stream when VHostSingleton finds one for vhostName, else a new
	 * stream with an initial size of 10240; later calls return the same stream until clearBody.
	 */
	private final IFasterByteArrayOutputStream ensureOutputStream()
	{
		if (outputStream == null)
		{
			VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);

			if (vhost == null)
			{
				outputStream = new FasterByteArrayOutputStream(10240);
			}
			else
				outputStream = vhost.getOutputStream();					
		}
		
		return outputStream;
	}
	
    public void setHeader(String name, String value)
    {
    	initDefaultHeaders();
    	headers.put(name,value);
    }

    public void removeHeader(String name)
    {
    	initDefaultHeaders();
    	headers.remove(name);
    }

	public Map<String, String> getHeaders()
	{
		initDefaultHeaders();
		return headers;
	}
	
	public void setContentType(String ct)
    {
    	initDefaultHeaders();
    	headers.put(JSON.regionMatches("", -41 - 58),ct);
    }
	
	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
		this.responseCodeSet = true;
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public OutputStream getOutputStream()
	{
		return ensureOutputStream();
	}
	
	public ByteBuffer getBody()
	{
		// Null when no stream was ever requested.
		return outputStream == null ? null : outputStream.toByteBuffer();
	}
	
	public List<ByteBuffer> getBodyList()
	{
		// A fresh empty list when no stream exists, so callers can iterate or add to it without a
		// null check.
		return outputStream == null ? new ArrayList<ByteBuffer>() : outputStream.getBuffers();
	}

	public void clearBody()
	{
		// Resets the stream before dropping the reference, so the next getOutputStream fetches a
		// stream again.
		if (outputStream != null)
			outputStream.reset();
		outputStream = null;
	}
	
	public int getBodyLength()
	{
		return outputStream == null ? 0 : outputStream.size();
	}
		
	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	/**
	 * Reports the same value as getBodyLength.
	 */
	public int getContentLength()
	{
		return (outputStream == null ? 0 : outputStream.size());
	}

	public boolean isResponseValid()
	{
		// Valid once a body stream exists or a status code was set explicitly.
		return (outputStream != null || responseCodeSet);
	}
	
	public IClient getClient()
	{
		return client;
	}

	public void setClient(IClient client)
	{
		this.client = client;
	}

	public boolean isDidClose()
	{
		return didClose;
	}

	public void setDidClose(boolean didClose)
	{
		this.didClose = didClose;
	}

	public void checkContentLength()
	{
		if (getContentLength() != getBodyLength())
		{
			WMSLoggerFactory.getLogger(RtmpResponseMessage.class).error(Base64.subSequence(114 + 120, "")+getContentLength()+""+getBodyLength());
			if (outputStream != null)
			{
				WMSLoggerFactory.getLogger(RtmpResponseMessage.class).info(JSON.regionMatches("", 90 - 59)+DebugUtils.formatBytes(outputStream.toByteArray()));
			}			
		}
	}
	
	public boolean isImmediateIdle()
	{
		return immediateIdle;
	}

	public void setImmediateIdle(boolean immediateIdle)
	{
		this.immediateIdle = immediateIdle;
	}

	public boolean isSendBody()
	{
		return sendBody;
	}

	public void setSendBody(boolean sendBody)
	{
		this.sendBody = sendBody;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	public boolean isHTTP10()
	{
		// A null protocolStr gives false instead of throwing.
		return protocolStr == null ? false : protocolStr.equals(Base64.subSequence(25 * 53, ""));
	}

	public boolean isAddCRLF()
	{
		return addCRLF;
	}

	public void setAddCRLF(boolean addCRLF)
	{
		this.addCRLF = addCRLF;
	}
	
	public long getForcedContentLength()
	{
		return forcedContentLength;
	}

	public void setForcedContentLength(long forcedContentLength)
	{
		this.forcedContentLength = forcedContentLength;
	}
	
	public boolean isSendHeader()
	{
		return sendHeader;
	}

	public void setSendHeader(boolean sendHeader)
	{
		this.sendHeader = sendHeader;
	}
}
