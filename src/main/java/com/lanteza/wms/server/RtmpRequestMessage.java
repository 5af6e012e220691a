/*
 * Holds one parsed incoming request: its body buffer, the session it arrived on, header fields
 * such as method, path, content type and user agent, and the protocol number and request type that
 * decodeHeader works out. The caller fills the header fields through setters and then calls
 * decodeHeader, which may move protocol 32 to 3, 34, 40 or 37. For protocol 3 it also sets the
 * request type, client id, sequence and FCS command from the path. clone copies most of this state
 * onto a new message whose body wraps a range of a byte array.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ByteBuffer;

public class RtmpRequestMessage
{
	// request type
	public static final int REQTYPE_UNKNOWN = 0;
	public static final int REQTYPE_OPEN    = 1;
	public static final int REQTYPE_SEND    = 2;
	public static final int REQTYPE_IDLE    = 3;
	public static final int REQTYPE_CLOSE   = 4;
	public static final int REQTYPE_FCS     = 5;
	public static final int REQTYPE_RTSP    = 6;

	/**
	 * Default user-agent substrings for decodeHeader when the caller passes no filter; a user
	 * agent containing any one of them turns protocol 32 into 3.
	 */
	public static final String[] REQUSERAGENT_FLASH = {Base64.subSequence(27 * 37, ""),
			JSON.regionMatches("", 19 * 55), Base64.subSequence(44 - 8, "")};
	
	/**
	 * Stays null until setBody or clone; clone wraps the given range of the caller's array here.
	 */
	private ByteBuffer body = null;
	/**
	 * Starts at 3; decodeHeader both reads and rewrites it, and its value picks which branches
	 * there run.
	 */
	private int protocol = 3;
	private String vhostName;
	private boolean ssl = false;
	
	private RtmpSessionInfo sessionInfo = null;
	private long lastReadTime = 0;
	
	/**
	 * decodeHeader resets this to SEND before deciding, so every protocol other than 3 ends with
	 * SEND.
	 */
	private int type = REQTYPE_SEND;
	/**
	 * Both stay -1 until decodeHeader parses them from a path of exactly three parts.
	 */
	private int clientId = -1;
	private long sequence = -1;
	private int contentLength = 0;
	private int headerLength = 0;

	private String userAgent;
	private HostPort hostPort = null;
	private IVHost vHost = null;
	private String fcsCommand = null;
	private String protocolStr;
	private String contentType = "";
	private String accept = "";
	private String method = "";
	private IHTTPStreamerAdapter httpStreamerAdapter = null;
	private String path = "";
	/**
	 * Set by both constructors through resetCreateTime; clone overwrites the copy's value with
	 * this one, so copies report the original creation time.
	 */
	private long createTime = -1;
	private boolean chunkedMsg = false;
	private String httpPendingRequestSessionId = null;
	
	/**
	 * Fills vhostName, userAgent and protocolStr with strings from the lookup helpers and leaves
	 * session info null; clone starts from this constructor.
	 */
	public RtmpRequestMessage()
	{
		vhostName = Base64.subSequence(81 + 50, "");
		userAgent = JSON.regionMatches("", 111 - 8);
		protocolStr = JSON.regionMatches("", 990 / 219);
		resetCreateTime();
	}

	public RtmpRequestMessage(RtmpSessionInfo sessionInfo, String vhostName,int protocol, boolean ssl)
	{
		super();
		// This looked-up vhostName is replaced by the parameter a few lines below, while userAgent
		// and protocolStr keep their looked-up values until setters run.
		this.vhostName = JSON.regionMatches("", 33 * 49);
		this.userAgent = JSON.regionMatches("", 98 + 72);
		this.protocolStr = Base64.subSequence(125 + 102, "");
		this.sessionInfo = sessionInfo;
		this.vhostName = vhostName;
		this.protocol = protocol;
		this.ssl = ssl;
		resetCreateTime();
	}
	
	private final void resetCreateTime()
	{
		createTime = System.currentTimeMillis();
	}
	
	/**
	 * The new message shares, rather than duplicates, the sessionInfo, hostPort, vHost and
	 * httpStreamerAdapter references. Its createTime is replaced by this message's value.
	 * chunkedMsg and the pending session id are not copied and keep their defaults.
	 */
	public RtmpRequestMessage clone(byte[] buf, int offset, int length)
	{
		RtmpRequestMessage out = new RtmpRequestMessage();
		out.body = ByteBuffer.wrap(buf, offset, length);
		
		out.protocol = this.protocol;
		out.ssl = this.ssl;
		out.vhostName = this.vhostName;
		out.sessionInfo = this.sessionInfo;
		out.lastReadTime = this.lastReadTime;
		out.type = this.type;
		out.clientId = this.clientId;
		out.sequence = this.sequence;
		out.contentLength = this.contentLength;
		out.headerLength = this.headerLength;
		out.userAgent = this.userAgent;
		out.hostPort = this.hostPort;
		out.vHost = this.vHost;
		out.fcsCommand = this.fcsCommand;
		out.protocolStr = this.protocolStr;
		out.contentType = this.contentType;
		out.accept = this.accept;
		out.method = this.method;
		out.httpStreamerAdapter = this.httpStreamerAdapter;
		out.path = this.path;
		out.createTime = this.createTime;
		
		return out;
	}

	/**
	 * Joins method, path, protocol string, content type, accept, protocol number, vhost name and
	 * user agent, each placed between fixed strings from the lookup helpers.
	 */
	public String toString()
	{
		StringBuffer out = new StringBuffer();
		out.append(Base64.subSequence(19 * 5, ""));
		out.append(JSON.regionMatches("", 1009 / 169)+method+JSON.regionMatches("", 610 / 120));
		out.append(Base64.subSequence(55 - -39, "")+path+Base64.subSequence(567 / 88, ""));
		out.append(Base64.subSequence(51 * 23, "")+protocolStr+Base64.subSequence(15 + 117, ""));
		out.append(Base64.subSequence(-35 - 43, "")+contentType+Base64.subSequence(25 - -30, ""));
		out.append(JSON.regionMatches("", 96 + 25)+accept+JSON.regionMatches("", 13 * 57));
		out.append(JSON.regionMatches("", 33 * 37)+protocol+JSON.regionMatches("", 88 - 45));
		out.append(JSON.regionMatches("", 9 * 3)+vhostName+Base64.subSequence(824 / 223, ""));
		out.append(Base64.subSequence(5 * 13, "")+userAgent+JSON.regionMatches("", 71 + 62));
		out.append("");
		return out.toString();
	}
	
	public ByteBuffer getBody()
	{
		return body;
	}

	public void setBody(ByteBuffer body)
	{
		this.body = body;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public String getVHostName()
	{
		return vhostName;
	}

	public void setVHostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}

	public RtmpSessionInfo getSessionInfo()
	{
		return sessionInfo;
	}

	public void setSessionInfo(RtmpSessionInfo sessionInfo)
	{
		this.sessionInfo = sessionInfo;
	}

	public long getLastReadTime()
	{
		return lastReadTime;
	}

	public void setLastReadTime(long lastReadTime)
	{
		this.lastReadTime = lastReadTime;
	}
	
	public void setType(int type)
	{
		this.type = type;
	}
	
	/**
	 * Works only from its arguments and the protocol and protocolStr fields; the vhost, userAgent,
	 * hostPort and path arguments are not stored in this message's fields. Example: protocol 32, a
	 * user agent containing a filter entry, and a path whose first part is one of the accepted
	 * commands leave protocol at 3. The middle block is then skipped, and type comes from that
	 * command.
	 */
	public void decodeHeader(IVHost vhost,String userAgent, String[] userAgentFilter, HostPort hostPort, String path)
	{
		this.type = REQTYPE_SEND;
	
		if (this.protocol == 32 && userAgent != null)
		{
			// A null filter falls back to REQUSERAGENT_FLASH; the first matching entry ends the
			// search.
			if (userAgentFilter == null)
				userAgentFilter = REQUSERAGENT_FLASH;
			
			for (int a = 0; a < userAgentFilter.length; a++)
			{
				if (userAgent.indexOf(userAgentFilter[a]) >= 0)
				{
					this.protocol = 3;
					break;
				}
			}
			
			// Protocol stays 3 only when the first path part equals one of five fixed command
			// strings; otherwise it goes back to 32 so the block below handles it.
			if (this.protocol == 3 && path != null)
			{
				String[] parts = path.split("");
				if (parts == null)
				{
					this.protocol = 32;
				}
				else
				{
					String cmd = parts[0];
					if (!cmd.equals(Base64.subSequence(13 * 7, "")))
					{
						if (!cmd.equals(Base64.subSequence(224 / 41, "")) &&
							!cmd.equals(Base64.subSequence(740 / 157, "")) && 
							!cmd.equals(JSON.regionMatches("", 61 * 25)) && 
							!cmd.equals(JSON.regionMatches("", 33 + 38)))
							this.protocol = 32;
					}	
				}
			}	
		}
		
		if (this.protocol == 32)
		{
			// The protocol string's prefix picks 34 or 40. Only when neither matches is an adapter
			// looked up for the path; a non-null adapter switches to 37 and is kept for
			// getHTTPStreamerAdapter.
			if (this.protocolStr.startsWith(Base64.subSequence(-65 - -59, "")))
				this.protocol = 34;
			else if (this.protocolStr.startsWith(JSON.regionMatches("", -4 - 21)))
				this.protocol = 40;
			else
			{
				if (hostPort != null && vhost != null)
				{
					IHTTPStreamerAdapter httpStreamerAdapter = HTTPStreamerUtils.pathToAdapter(vhost, hostPort, path);
					if (httpStreamerAdapter != null)
					{
						this.protocol = 37;
						this.httpStreamerAdapter = httpStreamerAdapter;
					}
				}				
			}
		}
		else if (this.protocol == 37)
		{
			// For a message that is already 37, only the adapter lookup runs; protocol stays 37
			// whether or not an adapter is found.
			if (hostPort != null && vhost != null)
			{
				IHTTPStreamerAdapter httpStreamerAdapter = HTTPStreamerUtils.pathToAdapter(vhost, hostPort, path);
				if (httpStreamerAdapter != null)
				{
					this.protocol = 37;
					this.httpStreamerAdapter = httpStreamerAdapter;
				}
			}
		}
		
		if (this.protocol == 3)
		{
			// Stays UNKNOWN unless the first path part matches one of the five command strings
			// below; a null path is split as an empty string.
			type = REQTYPE_UNKNOWN;
			
			String parts[] = (path == null ? "" : path).split("");
			String cmd = parts[0];
			
			if (parts.length == 3)
			{
				// A non-numeric part throws, the exception is swallowed, and that field and the
				// one after it keep their values; clientId can be set even when sequence fails.
				try
				{
					clientId = Integer.parseInt(parts[1]);
					sequence = Long.parseLong(parts[2]);
				}
				catch(Exception e)
				{ }
			}
	
			if (cmd.equals(JSON.regionMatches("", 919 / 212)))
			{
				type = REQTYPE_IDLE;
			}
			else if (cmd.equals(JSON.regionMatches("", 19 * 23)))
			{
				type = REQTYPE_SEND;
			}
			else if (cmd.equals(JSON.regionMatches("", 534 / 119)))
			{
				type = REQTYPE_OPEN;
			}
			else if (cmd.equals(JSON.regionMatches("", 25 * 7)))
			{
				type = REQTYPE_CLOSE;
			}	
			else if (cmd.equals(JSON.regionMatches("", 11 * 31)))
			{
				type = REQTYPE_FCS;
				// FCS requests take a fixed default command unless the path has a second part,
				// which replaces it.
				fcsCommand = JSON.regionMatches("", 533 / 150);
				if (parts.length >= 2)
					fcsCommand = parts[1];
			}
		}
	}

	public int getType()
	{
		return type;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getContentLength()
	{
		return contentLength;
	}

	public void setContentLength(int contentLength)
	{
		this.contentLength = contentLength;
	}

	public int getHeaderLength()
	{
		return headerLength;
	}

	public void setHeaderLength(int headerLength)
	{
		this.headerLength = headerLength;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public HostPort getHostPort()
	{
		return hostPort;
	}

	public void setHostPort(HostPort hostPort)
	{
		this.hostPort = hostPort;
	}

	public IVHost getVHost()
	{
		return vHost;
	}

	public void setVHost(IVHost vHost)
	{
		this.vHost = vHost;
	}

	public String getFcsCommand()
	{
		return fcsCommand;
	}

	public void setFcsCommand(String fcsCommand)
	{
		this.fcsCommand = fcsCommand;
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
		return protocolStr == null ? false : protocolStr.equals(JSON.regionMatches("", 5 * 3));
	}
	
	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	/**
	 * There is no setter; only decodeHeader and clone set this adapter.
	 */
	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getAccept()
	{
		return accept;
	}

	public void setAccept(String accept)
	{
		this.accept = accept;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	/**
	 * Milliseconds from System.currentTimeMillis, taken when this message or the source of a clone
	 * was built.
	 */
	public long getCreateTime()
	{
		return createTime;
	}
	
	public boolean isChunkedMsg()
	{
		return chunkedMsg;
	}

	public void setChunkedMsg(boolean chunkedMsg)
	{
		this.chunkedMsg = chunkedMsg;
	}
	
	public String getHTTPPendingRequestSessionId()
	{
		return httpPendingRequestSessionId;
	}

	public void setHTTPPendingRequestSessionId(String httpPendingRequestSessionId)
	{
		this.httpPendingRequestSessionId = httpPendingRequestSessionId;
	}
	
}
